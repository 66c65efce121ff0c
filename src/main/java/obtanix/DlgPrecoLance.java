/*
 * Modal dialog on the given frame that reads a reduction with up to four decimals and a criterion
 * chosen by position. Confirming turns the reduction into a plain decimal string and sets
 * atualizar; cancelling or closing the window leaves atualizar false. The caller reads
 * isAtualizar, getLance and getCriterio after the dialog closes.
 */
package obtanix;

import componente.EddyNumericField;
import componente.HotkeyDialog;
import componente.Util;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.math.BigDecimal;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Asks one minimum bid reduction and one judgment criterion (0 unit/absolute, 1 total/absolute,
 * 2 unit/percent, 3 total/percent) that MemorialCad writes on every item of the list.
 */
public class DlgPrecoLance extends HotkeyDialog {

    private EddyNumericField txtReducao;
    private JComboBox<String> cmbCriterio;
    /**
     * False until a confirm with a readable reduction, so any other way out tells the caller to
     * change nothing.
     */
    private boolean atualizar;
    private String lance;

    public DlgPrecoLance(Frame owner) {
        super(owner, true);
        setTitle("Alterar todos lances e critérios");
        txtReducao = new EddyNumericField();
        txtReducao.setName("txtReducao");
        // Four fraction digits, matching the #,##0.0000 display format.
        txtReducao.setMaximumFractionDigits(4);
        txtReducao.setDecimalFormat("#,##0.0000");
        // The order of these items defines the criterion codes: getCriterio returns the position,
        // 0 to 3.
        cmbCriterio = new JComboBox<>(new String[] {
            "Pço Unit/Red Absoluta", "Pço Total/Red Absoluta", "Pço Unit/Red Porcentagem", "Pço Total/Red Porcentagem"
        });
        cmbCriterio.setName("cmbCriterio");

        JPanel pnlCorpo = new JPanel(new GridLayout(2, 2, 6, 6));
        pnlCorpo.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        pnlCorpo.add(new JLabel("R. Min. Lances:"));
        pnlCorpo.add(txtReducao);
        pnlCorpo.add(new JLabel("Crit. de julg.:"));
        pnlCorpo.add(cmbCriterio);

        JButton btnConfirmar = new JButton("F6 - Confirmar");
        btnConfirmar.addActionListener(e -> eventoF6());
        JButton btnCancelar = new JButton("F5 - Cancelar");
        btnCancelar.addActionListener(e -> eventoF5());
        JPanel pnlBotoes = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        pnlBotoes.add(btnConfirmar);
        pnlBotoes.add(btnCancelar);

        getContentPane().add(pnlCorpo, BorderLayout.CENTER);
        getContentPane().add(pnlBotoes, BorderLayout.SOUTH);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        centralizar();
    }

    protected void eventoF5() {
        atualizar = false;
        dispose();
    }

    protected void eventoF6() {
        try {
            // BigDecimal.valueOf goes through Double.toString and toPlainString drops the
            // exponent, so 0.0001 gives "0.00010" rather than "1.0E-4"; any exception while
            // reading the field keeps the dialog open.
            lance = BigDecimal.valueOf(txtReducao.getDoubleValue()).toPlainString();
        } catch (Exception e) {
            Util.mensagemAlerta("Informe a redução mínima dos lances!");
            return;
        }
        atualizar = true;
        dispose();
    }

    public boolean isAtualizar() {
        return atualizar;
    }

    /** The reduction as a plain decimal with a dot, e.g. "0.05". */
    public String getLance() {
        return lance;
    }

    public int getCriterio() {
        // The combo selects its first item when filled, so this returns 0 unless the user picks
        // another.
        return cmbCriterio.getSelectedIndex();
    }
}
