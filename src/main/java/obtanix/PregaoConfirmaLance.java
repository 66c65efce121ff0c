package obtanix;

import componente.Acesso;
import componente.HotkeyDialog;
import componente.Util;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Modal confirmation of a verbal bid: shows the item, the supplier and the value, both unit and
 * total. The value comes as typed: a unit price when unitario, else the item's total.
 * resultado is true only when confirmed (button or F6); F5, Cancelar or the window X leave it false.
 */
public class PregaoConfirmaLance extends HotkeyDialog {

    /**
     * Read by the caller once the modal dialog has closed.
     */
    public boolean resultado;

    public PregaoConfirmaLance(Acesso acesso, String item, String fornecedor, double valor, boolean unitario, double quantidade) {
        this("Confirmar Lance", "Confirma o lance?", item, fornecedor, valor, unitario, quantidade);
    }

    protected PregaoConfirmaLance(String titulo, String pergunta, String item, String fornecedor, double valor, boolean unitario, double quantidade) {
        super((Frame) null, true);
        setTitle(titulo);
        // Closing with the X runs neither handler, so resultado keeps false.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        // Both figures come from one value. A total of 1000 for quantity 4 gives a unit of 250,
        // and a unit of 250 × 4 gives 1000. With quantidade 0 and a total, the division yields
        // Infinity or NaN and throws nothing.
        double unitarioValor = unitario ? valor : valor / quantidade;
        double total = unitario ? valor * quantidade : valor;

        JPanel pnlCentro = new JPanel(new GridLayout(0, 2, 8, 6));
        pnlCentro.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        pnlCentro.add(new JLabel("Item:"));
        pnlCentro.add(new JLabel(item));
        pnlCentro.add(new JLabel("Fornecedor:"));
        pnlCentro.add(new JLabel(fornecedor));
        pnlCentro.add(new JLabel("Quantidade:"));
        pnlCentro.add(new JLabel(Util.parseSqlToBrFloat(quantidade)));
        pnlCentro.add(new JLabel("Valor Unitário (R$):"));
        JLabel lbUnitario = new JLabel(Util.formatarDecimal("#,##0.0000", unitarioValor));
        pnlCentro.add(lbUnitario);
        pnlCentro.add(new JLabel("Valor Total (R$):"));
        JLabel lbTotal = new JLabel(Util.formatarDecimal("#,##0.0000", total));
        pnlCentro.add(lbTotal);
        // o valor pelo qual o item é julgado aparece em destaque
        (unitario ? lbUnitario : lbTotal).setFont(new Font("Dialog", Font.BOLD, 13));

        JLabel lbPergunta = new JLabel(pergunta);
        lbPergunta.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));

        JButton btnConfirmar = new JButton("F6 - Confirmar");
        btnConfirmar.addActionListener(e -> eventoF6());
        JButton btnCancelar = new JButton("F5 - Cancelar");
        btnCancelar.addActionListener(e -> eventoF5());
        JPanel pnlBaixo = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        pnlBaixo.add(btnConfirmar);
        pnlBaixo.add(btnCancelar);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(lbPergunta, BorderLayout.NORTH);
        getContentPane().add(pnlCentro, BorderLayout.CENTER);
        getContentPane().add(pnlBaixo, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(null);
    }

    @Override
    protected void eventoF5() {
        resultado = false;
        dispose();
    }

    @Override
    protected void eventoF6() {
        // Set before dispose, so the value is in place when the caller resumes.
        resultado = true;
        dispose();
    }
}
