/*
 * Working stand-in for the framework library's componente.EddyFormattedTextField, which no
 * registry serves. Written from its callers in package obtanix: a text field with an input mask
 * (# is a digit, the blank is the placeholder). With the date mask "##/##/####" its value is the
 * java.util.Date typed (dd/MM/yyyy), else the masked text; an incomplete entry has no value.
 */
package componente;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import javax.swing.JFormattedTextField;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.MaskFormatter;

public class EddyFormattedTextField extends JFormattedTextField {

    private static final String MASCARA_DATA = "##/##/####";

    public void setMask(String mascara) {
        try {
            MaskFormatter formatador = MASCARA_DATA.equals(mascara) ? new FormatadorData() : new MaskFormatter(mascara);
            formatador.setPlaceholderCharacter(' ');
            formatador.setValueClass(String.class);
            setFormatterFactory(new DefaultFormatterFactory(formatador));
        } catch (ParseException e) {
            throw new IllegalArgumentException("Máscara inválida: " + mascara, e);
        }
    }

    /** The value of the text shown now, or null when it is incomplete or invalid. */
    @Override
    public Object getValue() {
        AbstractFormatter formatador = getFormatter();
        if (formatador instanceof MaskFormatter) {
            try {
                return formatador.stringToValue(getText());
            } catch (ParseException e) {
                return null;
            }
        }
        return super.getValue();
    }

    /** Shows the value through the mask; getValue then reads it back from the text. */
    @Override
    public void setValue(Object valor) {
        super.setValue(valor);
        AbstractFormatter formatador = getFormatter();
        if (formatador instanceof MaskFormatter) {
            try {
                setText(formatador.valueToString(valor));
            } catch (ParseException e) {
                setText("");
            }
        }
    }

    private static class FormatadorData extends MaskFormatter {

        FormatadorData() throws ParseException {
            super(MASCARA_DATA);
        }

        private SimpleDateFormat formato() {
            SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy");
            f.setLenient(false);
            return f;
        }

        @Override
        public Object stringToValue(String texto) throws ParseException {
            return formato().parse((String) super.stringToValue(texto));
        }

        @Override
        public String valueToString(Object valor) throws ParseException {
            if (valor instanceof java.util.Date) {
                valor = formato().format((java.util.Date) valor);
            }
            return super.valueToString(valor);
        }
    }
}
