package obtanix;

import componente.EddyConnection;
import componente.HotkeyDialog;
import componente.Util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Lists the requisitions (ID_RCMS, first column) that the given query returns on the given
 * connection.
 */
public class DlgRequisicoes extends HotkeyDialog {

    public DlgRequisicoes(EddyConnection connection, String sql) {
        setTitle("Requisições do Processo");
        Vector<String> requisicoes = new Vector<>();
        try {
            Statement s = connection.createStatement();
            ResultSet rs = s.executeQuery(sql);
            while (rs.next()) {
                requisicoes.add("Requisição nº " + rs.getInt(1));
            }
            s.close();
        } catch (SQLException e) {
            Util.erro("Falha ao listar as requisições.", e);
        }
        JList<String> lista = new JList<>(requisicoes);
        lista.setName("lista");
        JScrollPane scroll = new JScrollPane(lista);
        scroll.setPreferredSize(new Dimension(280, 220));
        JButton btnFechar = new JButton("F5 - Fechar");
        btnFechar.addActionListener(e -> dispose());
        JPanel pnlBotoes = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        pnlBotoes.add(btnFechar);
        getContentPane().add(scroll, BorderLayout.CENTER);
        getContentPane().add(pnlBotoes, BorderLayout.SOUTH);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        centralizar();
    }

    protected void eventoF5() {
        dispose();
    }
}
