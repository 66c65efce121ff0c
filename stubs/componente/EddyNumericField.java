/*
 * Working stand-in for the framework library's componente.EddyNumericField, which no registry
 * serves. Written from its callers in package obtanix: a text field for numbers in pt-BR form
 * ("1.234,5600"), optionally whole numbers only, with a display pattern and a limit on the
 * decimals that can be typed.
 */
package componente;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTextField;

public class EddyNumericField extends JTextField {

    private boolean somenteInteiros;
    private String formato;
    private int casasDecimais = -1;

    public EddyNumericField() {
        setHorizontalAlignment(RIGHT);
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                if (!aceita(e.getKeyChar())) {
                    e.consume();
                }
            }
        });
    }

    public void setIntegerOnly(boolean somenteInteiros) {
        this.somenteInteiros = somenteInteiros;
        limparTextoInvalido();
    }

    /** A java.text.DecimalFormat pattern for setValue; null or "" is no pattern. */
    public void setDecimalFormat(String formato) {
        this.formato = (formato == null || formato.equals("")) ? null : formato;
        limparTextoInvalido();
    }

    /** The most decimals that can be typed. */
    public void setMaximumFractionDigits(int casasDecimais) {
        this.casasDecimais = casasDecimais;
    }

    /** The typed number; an empty or non-numeric field throws NumberFormatException. */
    public Double getDoubleValue() {
        String texto = getText().trim();
        if (texto.equals("")) {
            throw new NumberFormatException("Campo numérico vazio");
        }
        return Util.parseBrStrToDouble(texto);
    }

    /** Shows the number with the field's pattern. */
    public void setValue(double valor) {
        String padrao = formato != null ? formato : somenteInteiros ? "0" : "0.##########";
        setText(Util.formatarDecimal(padrao, valor));
    }

    private boolean aceita(char c) {
        if (Character.isISOControl(c)) {
            return true;
        }
        if (Character.isDigit(c)) {
            String texto = getText();
            String depois = texto.substring(0, getSelectionStart()) + c + texto.substring(getSelectionEnd());
            int separador = depois.indexOf(',') >= 0 ? depois.indexOf(',') : depois.indexOf('.');
            return casasDecimais < 0 || separador < 0 || depois.length() - separador - 1 <= casasDecimais;
        }
        return !somenteInteiros && (c == ',' || c == '.');
    }

    /* Text put in before the field became numeric (a form designer's placeholder) is dropped. */
    private void limparTextoInvalido() {
        String texto = getText().trim();
        if (texto.equals("")) {
            return;
        }
        try {
            Util.parseBrStrToDouble(texto);
        } catch (NumberFormatException e) {
            setText("");
        }
    }
}
