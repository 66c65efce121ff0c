/*
 * Working stand-in for the framework library's comum.Funcao, which no registry serves. Written
 * from its callers in package obtanix (PregaoCad, JulgamentoCad, PregaoClassificacao): the
 * supplier search and the supplier type test.
 */
package comum;

import componente.EddyConnection;
import componente.Util;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.table.DefaultTableModel;

public class Funcao {

    /**
     * Opens a modal search over the suppliers of the organ that satisfy filtroSql (a predicate on
     * FORNECEDOR, e.g. "ATIVO=1"), seeded with textoBusca, which is matched against the name or
     * the code. Returns {id_fornecedor, nome} of the chosen supplier, or null on cancel.
     */
    public static String[] buscarFornecedor(EddyConnection c, String idOrgao, String textoBusca, String tituloJanela, String filtroSql) {
        DlgBuscaFornecedor dlg = new DlgBuscaFornecedor(c, idOrgao, tituloJanela, filtroSql);
        dlg.txtBusca.setText(Util.extrairStr(textoBusca).trim());
        dlg.buscar();
        dlg.setVisible(true);
        return dlg.escolhido;
    }

    /**
     * True when the supplier is a small business (ME/EPP): it was accredited with EPP_ME = 1 in
     * some process of the organ. The classification grid paints such suppliers red.
     */
    public static boolean defineTipoFornecedor(EddyConnection c, int idFornecedor, String idOrgao) {
        String sql = "select first 1 1 from OBTANIX_PROPONENTE where ID_FORNECEDOR = ? and ID_ORGAO = ? and EPP_ME = 1";
        try {
            PreparedStatement ps = c.prepareStatement(sql);
            ps.setInt(1, idFornecedor);
            ps.setString(2, idOrgao);
            ResultSet rs = ps.executeQuery();
            boolean epp = rs.next();
            ps.close();
            return epp;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    private static class DlgBuscaFornecedor extends JDialog {

        private final EddyConnection c;
        private final String idOrgao;
        private final String filtroSql;
        private final JTextField txtBusca = new JTextField(30);
        private final DefaultTableModel modelo = new DefaultTableModel(new Object[] { "Código", "Nome" }, 0) {

            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        private final JTable tabela = new JTable(modelo);
        private String[] escolhido;

        DlgBuscaFornecedor(EddyConnection c, String idOrgao, String titulo, String filtroSql) {
            this.c = c;
            this.idOrgao = idOrgao;
            this.filtroSql = filtroSql;
            setTitle(titulo);
            setModal(true);
            setSize(560, 380);
            setLocationRelativeTo(null);
            tabela.setName("tabela");
            txtBusca.setName("txtBusca");
            tabela.getColumnModel().getColumn(0).setPreferredWidth(70);
            tabela.getColumnModel().getColumn(1).setPreferredWidth(470);
            txtBusca.addActionListener(e -> buscar());
            tabela.addMouseListener(new MouseAdapter() {

                @Override
                public void mouseClicked(MouseEvent e) {
                    if (e.getClickCount() == 2) {
                        escolher();
                    }
                }
            });
            tabela.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "escolher");
            tabela.getActionMap().put("escolher", new AbstractAction() {

                @Override
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    escolher();
                }
            });
            addWindowListener(new WindowAdapter() {

                @Override
                public void windowOpened(WindowEvent e) {
                    if (modelo.getRowCount() > 0) {
                        tabela.requestFocusInWindow();
                    }
                }
            });
            getRootPane().registerKeyboardAction(e -> dispose(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
            JButton btnBuscar = new JButton("Buscar");
            btnBuscar.addActionListener(e -> buscar());
            JPanel topo = new JPanel(new FlowLayout(FlowLayout.LEFT));
            topo.add(new JLabel("Nome ou código:"));
            topo.add(txtBusca);
            topo.add(btnBuscar);
            JButton btnOk = new JButton("Selecionar");
            btnOk.addActionListener(e -> escolher());
            JButton btnCancelar = new JButton("Cancelar");
            btnCancelar.addActionListener(e -> dispose());
            JPanel botoes = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            botoes.add(btnOk);
            botoes.add(btnCancelar);
            getContentPane().add(topo, BorderLayout.NORTH);
            getContentPane().add(new JScrollPane(tabela), BorderLayout.CENTER);
            getContentPane().add(botoes, BorderLayout.SOUTH);
        }

        void buscar() {
            String texto = txtBusca.getText().trim();
            boolean codigo = texto.matches("\\d{1,9}");
            String sql = "select ID_FORNECEDOR, NOME from FORNECEDOR where ID_ORGAO = ?";
            if (filtroSql != null && !filtroSql.trim().equals("")) {
                sql += " and " + filtroSql;
            }
            if (!texto.equals("")) {
                sql += codigo ? " and (NOME containing ? or ID_FORNECEDOR = ?)" : " and NOME containing ?";
            }
            sql += " order by NOME";
            modelo.setRowCount(0);
            try {
                PreparedStatement ps = c.prepareStatement(sql);
                ps.setString(1, idOrgao);
                if (!texto.equals("")) {
                    ps.setString(2, texto);
                    if (codigo) {
                        ps.setInt(3, Integer.parseInt(texto));
                    }
                }
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    modelo.addRow(new Object[] { rs.getString(1), rs.getString(2) });
                }
                ps.close();
            } catch (SQLException e) {
                Util.erro("Falha ao buscar os fornecedores.", e);
            }
            if (modelo.getRowCount() > 0) {
                tabela.setRowSelectionInterval(0, 0);
                tabela.requestFocusInWindow();
            }
        }

        private void escolher() {
            int linha = tabela.getSelectedRow();
            if (linha < 0) {
                Util.mensagemAlerta("Selecione um fornecedor!");
                return;
            }
            escolhido = new String[] { (String) modelo.getValueAt(linha, 0), (String) modelo.getValueAt(linha, 1) };
            dispose();
        }
    }
}
