/*
 * Shows the quotes of one item in a modal dialog and lets the user change a supplier's
 * classification, writing through the given transaction. preencher reloads the table and two
 * parallel lists, keeping row i of the table, fornecedores and classificacoes in step.
 * reclassificar and desconsiderar check the selected row against those lists and then call
 * alterar, which updates the quote, deletes the item's bids and refills the table. alterado
 * records that a write happened, so the window-closed listener fires the callback once.
 */
package obtanix;

import componente.Acesso;
import componente.Callback;
import componente.EddyConnection;
import componente.HotkeyDialog;
import componente.Util;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * The written proposals of the item in bidding (OBTANIX_COTACAO) with their classification.
 * "Desconsiderar" takes a classified bidder out of the bidding (CLASSIFICACAO 10000, manual
 * disqualification); "Reclassificar" brings a bidder left out (5000 or 10000) back, after the last
 * classified one. Either change clears the item's bids, since the bids screen restarts the item
 * from its first round when it reloads. The writes go to the given transaction, which the bids
 * screen commits; on closing after a change the callback reloads that screen.
 */
public class PregaoReclassificarDesconsiderarFornecedor extends HotkeyDialog {

    /**
     * Every read and write here uses this one connection, so preencher sees the updates alterar
     * made, even before the commit.
     */
    private final EddyConnection transacao;
    private final int id_item;
    private final Callback callback;
    /**
     * Cells are read-only; changes are made only through the buttons.
     */
    private final DefaultTableModel modelo = new DefaultTableModel(new Object[] { "Fornecedor", "Proposta (R$)", "Classificação" }, 0) {

        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };
    private final JTable tabela = new JTable(modelo);
    /** id_fornecedor and classificacao of each table row. */
    private final List<Integer> fornecedores = new ArrayList<>();
    private final List<Integer> classificacoes = new ArrayList<>();
    /**
     * Set by alterar only after both statements succeed, and cleared before the callback runs.
     */
    private boolean alterado;

    public PregaoReclassificarDesconsiderarFornecedor(Acesso acesso, EddyConnection transacao, String[] chave, String item, int id_item,
            DlgBuscaProcesso.Processo processo, Vector fornecedoresAtivos, Callback callback) {
        super((Frame) null, true);
        this.transacao = transacao;
        this.id_item = id_item;
        this.callback = callback;
        setTitle("Reclassificar / Desconsiderar Fornecedor");
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {

            @Override
            public void windowClosed(java.awt.event.WindowEvent e) {
                // Closing without a change leaves the bids screen untouched. After a change, the
                // flag is cleared first and then the callback runs.
                if (alterado && PregaoReclassificarDesconsiderarFornecedor.this.callback != null) {
                    alterado = false;
                    PregaoReclassificarDesconsiderarFornecedor.this.callback.acao();
                }
            }
        });

        JLabel lbItem = new JLabel("Item: " + item);
        lbItem.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        tabela.setName("tabela");
        tabela.getColumnModel().getColumn(0).setPreferredWidth(300);

        JButton btnReclassificar = new JButton("Reclassificar");
        btnReclassificar.addActionListener(e -> reclassificar());
        JButton btnDesconsiderar = new JButton("Desconsiderar");
        btnDesconsiderar.addActionListener(e -> desconsiderar());
        JButton btnFechar = new JButton("F5 - Fechar");
        btnFechar.addActionListener(e -> eventoF5());
        JPanel pnlBaixo = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        pnlBaixo.add(btnReclassificar);
        pnlBaixo.add(btnDesconsiderar);
        pnlBaixo.add(btnFechar);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(lbItem, BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(tabela), BorderLayout.CENTER);
        getContentPane().add(pnlBaixo, BorderLayout.SOUTH);
        setSize(560, 320);
        setLocationRelativeTo(null);
        // Filled last, once the table and buttons exist.
        preencher();
    }

    private void preencher() {
        modelo.setRowCount(0);
        fornecedores.clear();
        classificacoes.clear();
        try {
            // Ordering by classification and then price puts the classified suppliers first (1, 2,
            // 3…), followed by 5000 and then 10000.
            PreparedStatement ps = transacao.prepareStatement("select LC.ID_FORNECEDOR, F.NOME, LC.VL_UNITARIO, LC.CLASSIFICACAO from OBTANIX_COTACAO LC\n"
                    + "inner join FORNECEDOR F on F.ID_FORNECEDOR = LC.ID_FORNECEDOR and F.ID_ORGAO = LC.ID_ORGAO\n"
                    + "where LC.ID_PROCESSO_ITEM = ?\n"
                    + "order by LC.CLASSIFICACAO, LC.VL_UNITARIO");
            ps.setInt(1, id_item);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                int classificacao = rs.getInt(4);
                fornecedores.add(rs.getInt(1));
                classificacoes.add(classificacao);
                // 10000 shows as Desconsiderado, any other value of 5000 or more as Não
                // classificado, and lower values as their ordinal, e.g. 2 becomes 2º.
                String situacao = classificacao == 10000 ? "Desconsiderado" : classificacao >= 5000 ? "Não classificado" : classificacao + "º";
                modelo.addRow(new Object[] { rs.getString(2), Util.formatarDecimal("#,##0.0000", rs.getDouble(3)), situacao });
            }
            ps.close();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    private void reclassificar() {
        // The view row indexes the lists directly. No row sorter is set here, so view rows and
        // model rows coincide.
        int linha = tabela.getSelectedRow();
        if (linha < 0) {
            Util.mensagemAlerta("Selecione um fornecedor!");
            return;
        }
        // A value below 5000 counts as classified; only values of 5000 or more can be brought
        // back.
        if (classificacoes.get(linha) < 5000) {
            Util.mensagemAlerta("O fornecedor já está classificado!");
            return;
        }
        if (!Util.confirmado("O fornecedor voltará aos lances e os lances do item serão reiniciados. Confirma?")) {
            return;
        }
        // The new place is one past the highest classification below 5000. For example,
        // classifications 1, 2, 5000 and 10000 give 3; with no classified supplier the result is
        // 1.
        int ultima = 0;
        for (int c : classificacoes) {
            if (c < 5000 && c > ultima) {
                ultima = c;
            }
        }
        alterar(linha, ultima + 1);
    }

    private void desconsiderar() {
        int linha = tabela.getSelectedRow();
        if (linha < 0) {
            Util.mensagemAlerta("Selecione um fornecedor!");
            return;
        }
        // Only a classified supplier (below 5000) can be taken out.
        if (classificacoes.get(linha) >= 5000) {
            Util.mensagemAlerta("O fornecedor não está classificado!");
            return;
        }
        if (!Util.confirmado("O fornecedor será desconsiderado e os lances do item serão reiniciados. Confirma?")) {
            return;
        }
        alterar(linha, 10000);
    }

    /**
     * Updates the selected supplier's quote, then deletes the item's bids, both in the shared
     * transaction. On an SQLException it shows the error and returns before alterado is set, so
     * the table is not refilled and no reload is requested.
     */
    private void alterar(int linha, int classificacao) {
        try {
            PreparedStatement ps = transacao.prepareStatement("update OBTANIX_COTACAO set CLASSIFICACAO = ? where ID_PROCESSO_ITEM = ? and ID_FORNECEDOR = ?");
            ps.setInt(1, classificacao);
            ps.setInt(2, id_item);
            ps.setInt(3, fornecedores.get(linha));
            ps.executeUpdate();
            ps.close();
            // Removes the bids of every supplier on the item, not only those of the changed
            // supplier.
            ps = transacao.prepareStatement("delete from OBTANIX_PREGAO_LANCE where ID_PROCESSO_ITEM = ?");
            ps.setInt(1, id_item);
            ps.executeUpdate();
            ps.close();
        } catch (SQLException e) {
            Util.erro("Falha ao alterar a classificação.", e);
            return;
        }
        alterado = true;
        // Refilling updates the situation column and both lists, so the next button press checks
        // the new classification.
        preencher();
    }

    @Override
    protected void eventoF5() {
        // dispose fires windowClosed, where the callback runs if anything changed.
        dispose();
    }
}
