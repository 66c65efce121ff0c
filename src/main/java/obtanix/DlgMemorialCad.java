/*
 * Reads the requisitions linked to one process item from OBTANIX_MEMORIAL_RCMS and shows them
 * under the item's description and quantity. The answer is left in the public resultado field,
 * which the caller reads once the dialog is closed; both buttons and their hotkeys end in dispose.
 */
package obtanix;

import componente.EddyConnection;
import componente.HotkeyDialog;
import componente.Util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Shown when an item imported from requisitions is edited: lists the requisitions the item came
 * from and asks whether it stays linked to them. resultado is false when the user unlinks it;
 * closing the window keeps the link.
 */
public class DlgMemorialCad extends HotkeyDialog {

    /**
     * Starts true, so closing through the window frame keeps the link; only eventoF5 sets it
     * false.
     */
    public boolean resultado = true;

    public DlgMemorialCad(EddyConnection connection, int id_processo_item, String id_material, String descricao, double quantidade) {
        setTitle("Item importado de requisições");
        Vector<String> requisicoes = new Vector<>();
        try {
            // Ordered by requisition number; on a query failure the error is shown and the dialog
            // opens with an empty list.
            PreparedStatement ps = connection.prepareStatement("select ID_RCMS, QUANTIDADE from OBTANIX_MEMORIAL_RCMS where ID_PROCESSO_ITEM = ? order by ID_RCMS");
            ps.setInt(1, id_processo_item);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                // One line per linked requisition, with the quantity that requisition contributed
                // to this item.
                requisicoes.add("Requisição nº " + rs.getInt(1) + " - quantidade " + Util.formatarDecimal("#,##0.00", rs.getDouble(2)));
            }
            ps.close();
        } catch (SQLException e) {
            Util.erro("Falha ao buscar as requisições do item.", e);
        }
        // The HTML wrapper lets the label break into two lines with the question below the item.
        JLabel lblItem = new JLabel("<html>" + Util.extrairStr(descricao) + " - quantidade " + Util.formatarDecimal("#,##0.00", quantidade)
                + "<br>Este item veio das requisições abaixo. Manter o vínculo com elas?</html>");
        lblItem.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        JScrollPane scroll = new JScrollPane(new JList<>(requisicoes));
        scroll.setPreferredSize(new Dimension(380, 120));
        JButton btnManter = new JButton("F6 - Manter vínculo");
        btnManter.addActionListener(e -> eventoF6());
        JButton btnDesvincular = new JButton("F5 - Desvincular");
        btnDesvincular.addActionListener(e -> eventoF5());
        JPanel pnlBotoes = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        pnlBotoes.add(btnManter);
        pnlBotoes.add(btnDesvincular);
        getContentPane().add(lblItem, BorderLayout.NORTH);
        getContentPane().add(scroll, BorderLayout.CENTER);
        getContentPane().add(pnlBotoes, BorderLayout.SOUTH);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        centralizar();
    }

    /**
     * F5 and the Desvincular button both land here to unlink.
     */
    protected void eventoF5() {
        resultado = false;
        dispose();
    }

    /**
     * F6 and the Manter button both land here to keep the link.
     */
    protected void eventoF6() {
        resultado = true;
        dispose();
    }
}
