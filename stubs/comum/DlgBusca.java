/*
 * Part of the working stand-ins for the framework library's package comum, which no registry
 * serves: the modal search dialog (text, table, Selecionar / Cancelar) that DlgBuscaMaterial and
 * Funcao.buscarFornecedor share.
 */
package comum;

import componente.Util;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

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

abstract class DlgBusca extends JDialog {

    final JTextField txtBusca = new JTextField(30);
    final DefaultTableModel modelo;
    final JTable tabela;
    /** The row chosen, or -1 when the search was cancelled. */
    int escolhida = -1;
    private final String aviso;

    /** aviso is shown when Selecionar is pressed with no row. */
    DlgBusca(String titulo, String rotulo, String aviso, Object[] colunas, int[] larguras, int largura, int altura) {
        this.aviso = aviso;
        modelo = new DefaultTableModel(colunas, 0) {

            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        tabela = new JTable(modelo);
        setTitle(titulo);
        setModal(true);
        setSize(largura, altura);
        setLocationRelativeTo(null);
        tabela.setName("tabela");
        txtBusca.setName("txtBusca");
        for (int i = 0; i < larguras.length; i++) {
            tabela.getColumnModel().getColumn(i).setPreferredWidth(larguras[i]);
        }
        txtBusca.addActionListener(e -> pesquisar());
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
            public void actionPerformed(ActionEvent e) {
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
        btnBuscar.addActionListener(e -> pesquisar());
        JPanel topo = new JPanel(new FlowLayout(FlowLayout.LEFT));
        topo.add(new JLabel(rotulo));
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

    /** Fills modelo for the text typed, then selects its first row. */
    abstract void pesquisar();

    void selecionarPrimeira() {
        if (modelo.getRowCount() > 0) {
            tabela.setRowSelectionInterval(0, 0);
            tabela.requestFocusInWindow();
        }
    }

    private void escolher() {
        int linha = tabela.getSelectedRow();
        if (linha < 0) {
            Util.mensagemAlerta(aviso);
            return;
        }
        escolhida = linha;
        dispose();
    }
}
