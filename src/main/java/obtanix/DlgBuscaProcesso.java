/*
 * Builds a query over the processes of the session's organ and exercício, appends optional exists
 * or not-exists filters chosen by the two flags, and loads each row into a read-only table and a
 * parallel list of Processo beans. setVisible(true) fills the table and then blocks on the modal
 * dialog until it is disposed. Double-click or Selecionar stores the selected row's bean in
 * escolhido before disposing; Cancelar disposes without touching it. The callback then runs on the
 * thread that called setVisible, after the dialog is gone.
 */
package obtanix;

import componente.EddyConnection;
import componente.Util;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Modal search of the processes of Global's organ and exercício. The chosen process, with raw
 * (unquoted) ids, reaches the callback before setVisible returns; cancelling hands on null.
 * setExibirProcessosComItens(true) lists only processes with items, (false) only those without
 * (a new memorial); setExibirProcessosComProponentes(true) lists only those with bidders.
 */
public class DlgBuscaProcesso extends JDialog {

    /**
     * Receives the chosen process, or null when the dialog was left without a choice.
     */
    public interface Callback {

        void acao(Processo p);
    }

    /**
     * Holds the key and label columns read from OBTANIX_PROCESSO, the first three of the query's
     * select list.
     */
    public static class Processo {

        private String id_processo;
        private int id_modalidade;
        private String processo;

        public String getId_processo() {
            return id_processo;
        }

        public void setId_processo(String id_processo) {
            this.id_processo = id_processo;
        }

        public int getId_modalidade() {
            return id_modalidade;
        }

        public void setId_modalidade(int id_modalidade) {
            this.id_modalidade = id_modalidade;
        }

        public String getProcesso() {
            return processo;
        }

        public void setProcesso(String processo) {
            this.processo = processo;
        }
    }

    private final EddyConnection transacao;
    private final Callback callback;
    /**
     * False by default, so the bidder filter is off unless the setter turns it on.
     */
    private boolean exibirProcessosComProponentes;
    /**
     * Boxed so that null means no item filter at all; only a call to setExibirProcessosComItens
     * adds the exists clause.
     */
    private Boolean exibirProcessosComItens;
    /**
     * Parallel to the table: entry i is the bean of table row i, which escolher relies on.
     */
    private final List<Processo> processos = new ArrayList<Processo>();
    /**
     * No cell can be edited; rows are only ever added by preencher.
     */
    private final DefaultTableModel modelo = new DefaultTableModel(new Object[] { "Processo", "Modalidade", "Objeto" }, 0) {

        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };
    private final JTable tabela = new JTable(modelo);
    /**
     * Stays null unless escolher runs, so Cancelar or the window frame hands null to the callback.
     */
    private Processo escolhido;

    public DlgBuscaProcesso(EddyConnection transacao, Callback callback) {
        this.transacao = transacao;
        this.callback = callback;
        setTitle("Buscar Processo");
        // Modal, so super.setVisible(true) inside setVisible blocks until dispose is called.
        setModal(true);
        setSize(640, 400);
        setLocationRelativeTo(null);
        tabela.setName("tabela");
        tabela.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                // A single click only selects the row; a double click picks it like Selecionar.
                if (e.getClickCount() == 2) {
                    escolher();
                }
            }
        });
        JButton btnOk = new JButton("Selecionar");
        btnOk.addActionListener(e -> escolher());
        JButton btnCancelar = new JButton("Cancelar");
        // Disposes without setting escolhido, which is what makes the callback receive null.
        btnCancelar.addActionListener(e -> dispose());
        JPanel botoes = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        botoes.add(btnOk);
        botoes.add(btnCancelar);
        getContentPane().add(new JScrollPane(tabela), BorderLayout.CENTER);
        getContentPane().add(botoes, BorderLayout.SOUTH);
    }

    public void setExibirProcessosComProponentes(boolean exibir) {
        exibirProcessosComProponentes = exibir;
    }

    public void setExibirProcessosComItens(boolean exibir) {
        exibirProcessosComItens = exibir;
    }

    /**
     * Only the organ and the exercício are bound as parameters; the filter clauses are fixed text
     * picked by the flags.
     */
    private void preencher() {
        String sql = "select P.ID_PROCESSO, P.ID_MODALIDADE, P.PROCESSO, M.NOME, P.OBJETO from OBTANIX_PROCESSO P\n"
                + "left join OBTANIX_MODALIDADE M on M.ID_MODALIDADE = P.ID_MODALIDADE\n"
                + "where P.ID_ORGAO = ? and P.ID_EXERCICIO = ?\n";
        if (exibirProcessosComItens != null) {
            // With the flag false the clause reads "and not exists (...)", keeping processes with
            // no item that matches all four key columns; with true it keeps those with at least
            // one.
            sql += "and " + (exibirProcessosComItens ? "" : "not ") + "exists (select 1 from OBTANIX_PROCESSO_ITEM I where I.ID_PROCESSO = P.ID_PROCESSO and I.ID_MODALIDADE = P.ID_MODALIDADE"
                    + " and I.ID_EXERCICIO = P.ID_EXERCICIO and I.ID_ORGAO = P.ID_ORGAO)\n";
        }
        if (exibirProcessosComProponentes) {
            sql += "and exists (select 1 from OBTANIX_PROPONENTE X where X.ID_PROCESSO = P.ID_PROCESSO and X.ID_MODALIDADE = P.ID_MODALIDADE"
                    + " and X.ID_EXERCICIO = P.ID_EXERCICIO and X.ID_ORGAO = P.ID_ORGAO)\n";
        }
        sql += "order by P.ID_PROCESSO";
        try {
            PreparedStatement ps = transacao.prepareStatement(sql);
            ps.setString(1, Global.Orgao.id);
            ps.setInt(2, Global.exercicio);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                Processo p = new Processo();
                p.setId_processo(rs.getString(1));
                p.setId_modalidade(rs.getInt(2));
                p.setProcesso(rs.getString(3));
                processos.add(p);
                // The left join leaves M.NOME null for a process whose modality row is missing, so
                // the row is still listed, with the name passed through Util.extrairStr.
                modelo.addRow(new Object[] { Util.mascarar("####/####", rs.getString(1)), rs.getInt(2) + " - " + Util.extrairStr(rs.getString(4)), rs.getString(5) });
            }
            ps.close();
        } catch (SQLException e) {
            // After a failure the table keeps the rows read before it and the dialog still opens.
            Util.erro("Falha ao buscar os processos.", e);
        }
    }

    private void escolher() {
        // The view row is used directly as an index into processos; the table has no row sorter,
        // so view and model order match.
        int linha = tabela.getSelectedRow();
        if (linha < 0) {
            Util.mensagemAlerta("Selecione um processo!");
            return;
        }
        escolhido = processos.get(linha);
        dispose();
    }

    /** Showing lists the processes; hiding hands the choice (or null) to the callback. */
    @Override
    public void setVisible(boolean visivel) {
        // Order matters: rows load before showing, the modal call blocks until dispose, and only
        // then does the callback see the choice.
        if (visivel) {
            preencher();
            super.setVisible(true);
            callback.acao(escolhido);
        } else {
            super.setVisible(false);
        }
    }
}
