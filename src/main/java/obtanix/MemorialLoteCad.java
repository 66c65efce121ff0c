/*
 * The constructor reads the item's current lot number, or proposes the next free one for its
 * process, then lists the requisitions already tied to the item. Adding and removing write
 * OBTANIX_LOTE_RCMS at once on the shared connection and then reload the list from the database.
 * Salvar and Cancelar only set resultado and run the callback, which setCallback must have
 * supplied before either button is used; committing or rolling back is left to the caller.
 */
package obtanix;

import componente.Acesso;
import componente.Callback;
import componente.EddyConnection;
import componente.EddyNumericField;
import componente.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Lot of one process item: the lot number (OBTANIX_PROCESSO_ITEM.ID_LOTE, written by the caller)
 * and the requisitions that make up the lot (OBTANIX_LOTE_RCMS, one row per requisition item).
 * Works on the caller's connection, inside the caller's savepoint; getResultado() is the lot
 * number, or -1 when the user cancelled (the caller then rolls back to the savepoint).
 */
public class MemorialLoteCad extends JPanel {

    private Acesso acesso;
    private EddyConnection connection;
    private int id_processo_item;
    /**
     * -1 until salvar stores a positive lot number.
     */
    private int resultado = -1;
    private Callback callback;
    private JDialog thisDialog;
    private EddyNumericField txtLote;
    private JList<String> lstRequisicoes;
    private JButton btnSalvar;
    /**
     * Parallel to the list lines: entry i is the requisition id shown on line i, which
     * removerRequisicao uses.
     */
    private List<Integer> requisicoes = new ArrayList<>();

    public MemorialLoteCad(Acesso acesso, EddyConnection connection, int id_processo_item, String descricao) {
        this.acesso = acesso;
        this.connection = connection;
        this.id_processo_item = id_processo_item;
        initComponents(descricao);
        try {
            // The subquery gives the highest lot of the item's process plus one: lots 1 and 3 give
            // 4, and a process with no lot gives 1.
            PreparedStatement ps = connection.prepareStatement("select I.ID_LOTE, (select coalesce(max(L.ID_LOTE), 0) + 1 from OBTANIX_PROCESSO_ITEM L"
                    + " where L.ID_PROCESSO = I.ID_PROCESSO and L.ID_MODALIDADE = I.ID_MODALIDADE and L.ID_EXERCICIO = I.ID_EXERCICIO and L.ID_ORGAO = I.ID_ORGAO)"
                    + " from OBTANIX_PROCESSO_ITEM I where I.ID_PROCESSO_ITEM = ?");
            ps.setInt(1, id_processo_item);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                // An item already in a lot shows its own number, and a null ID_LOTE shows the
                // proposed one; getObject is checked because getInt returns 0 for SQL null.
                txtLote.setText(String.valueOf(rs.getObject(1) != null ? rs.getInt(1) : rs.getInt(2)));
            }
            ps.close();
        } catch (SQLException e) {
            Util.erro("Falha ao buscar o lote do item.", e);
        }
        preencherRequisicoes();
    }

    private void initComponents(String descricao) {
        setLayout(new BorderLayout());
        setBackground(Color.WHITE);
        JPanel pnlTopo = new JPanel(new FlowLayout(FlowLayout.LEFT));
        pnlTopo.setOpaque(false);
        JLabel lblItem = new JLabel("Item: " + Util.extrairStr(descricao));
        lblItem.setFont(new Font("Bitstream Vera Sans", 1, 11));
        txtLote = new EddyNumericField();
        txtLote.setName("txtLote");
        txtLote.setDecimalFormat("");
        txtLote.setIntegerOnly(true);
        txtLote.setColumns(6);
        pnlTopo.add(lblItem);
        pnlTopo.add(new JLabel("   Nº do Lote:"));
        pnlTopo.add(txtLote);

        lstRequisicoes = new JList<>();
        lstRequisicoes.setName("lstRequisicoes");
        JScrollPane scroll = new JScrollPane(lstRequisicoes);
        scroll.setBorder(BorderFactory.createTitledBorder("Requisições do Lote"));

        JButton btnAdicionar = new JButton("Adicionar Requisição");
        btnAdicionar.addActionListener(e -> adicionarRequisicao());
        JButton btnRemover = new JButton("Remover Requisição");
        btnRemover.addActionListener(e -> removerRequisicao());
        btnSalvar = new JButton("Salvar");
        btnSalvar.addActionListener(e -> salvar());
        JButton btnCancelar = new JButton("Cancelar");
        btnCancelar.addActionListener(e -> cancelar());
        JPanel pnlBaixo = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        pnlBaixo.setOpaque(false);
        pnlBaixo.add(btnAdicionar);
        pnlBaixo.add(btnRemover);
        pnlBaixo.add(btnSalvar);
        pnlBaixo.add(btnCancelar);

        add(pnlTopo, BorderLayout.NORTH);
        add(scroll, BorderLayout.CENTER);
        add(pnlBaixo, BorderLayout.SOUTH);
    }

    private void preencherRequisicoes() {
        // Cleared first so the ids match the lines rebuilt below, even when the query fails.
        requisicoes.clear();
        Vector<String> linhas = new Vector<>();
        try {
            // One line per requisition, with the count of its rows for this item.
            PreparedStatement ps = connection.prepareStatement("select ID_RCMS, count(*) from OBTANIX_LOTE_RCMS where ID_PROCESSO_ITEM = ? group by ID_RCMS order by ID_RCMS");
            ps.setInt(1, id_processo_item);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                requisicoes.add(rs.getInt(1));
                linhas.add("Requisição nº " + rs.getInt(1) + " (" + rs.getInt(2) + " itens)");
            }
            ps.close();
        } catch (SQLException e) {
            Util.erro("Falha ao buscar as requisições do lote.", e);
        }
        // Set even after a failure, so the list shows only what was read.
        lstRequisicoes.setListData(linhas);
    }

    /** Asks a requisition code (DlgImportarRcmsLote) and adds its items to the lot. */
    private void adicionarRequisicao() {
        DlgImportarRcmsLote dlg = new DlgImportarRcmsLote(acesso);
        dlg.setVisible(true);
        int id_rcms = dlg.resultado;
        // Zero or a negative result is treated as no requisition chosen.
        if (id_rcms <= 0) {
            return;
        }
        // Duplicates are checked per requisition, against the ids loaded by the last reload.
        if (requisicoes.contains(id_rcms)) {
            Util.mensagemAlerta("Requisição já incluída no lote!");
            return;
        }
        try {
            // Takes the item rows of the requisition in the session's organ and exercício; a
            // requisition with EXCLUIDA 'S' is skipped, and a null EXCLUIDA counts as not deleted.
            PreparedStatement ps = connection.prepareStatement("select I.ID_REGRCMS from RCMS_ITEM I inner join RCMS R on R.ID_RCMS = I.ID_RCMS"
                    + " and R.ID_ORGAO = I.ID_ORGAO and R.ID_EXERCICIO = I.ID_EXERCICIO"
                    + " where I.ID_RCMS = ? and I.ID_ORGAO = ? and I.ID_EXERCICIO = ? and coalesce(R.EXCLUIDA, 'N') <> 'S'");
            ps.setInt(1, id_rcms);
            ps.setString(2, Global.Orgao.id);
            ps.setInt(3, Global.exercicio);
            ResultSet rs = ps.executeQuery();
            // Counts the inserted rows so an unknown or empty requisition gets a message.
            int itens = 0;
            while (rs.next()) {
                // The new ID_LOTE_ITEM is the whole table's maximum plus one, read at each insert,
                // so consecutive inserts in this loop give 7 then 8 when the maximum was 6.
                PreparedStatement ins = connection.prepareStatement("insert into OBTANIX_LOTE_RCMS (ID_LOTE_ITEM, ID_RCMS, ID_PROCESSO_ITEM)"
                        + " select coalesce(max(ID_LOTE_ITEM), 0) + 1, ?, ? from OBTANIX_LOTE_RCMS");
                ins.setInt(1, id_rcms);
                ins.setInt(2, id_processo_item);
                ins.executeUpdate();
                ins.close();
                itens++;
            }
            ps.close();
            if (itens == 0) {
                Util.mensagemAlerta("Requisição não encontrada!");
            }
        } catch (SQLException e) {
            // Rows inserted before a failure stay on the connection; the list is reloaded either
            // way.
            Util.erro("Falha ao adicionar a requisição ao lote.", e);
        }
        preencherRequisicoes();
    }

    private void removerRequisicao() {
        int linha = lstRequisicoes.getSelectedIndex();
        if (linha == -1) {
            Util.mensagemAlerta("Selecione uma requisição!");
            return;
        }
        try {
            PreparedStatement ps = connection.prepareStatement("delete from OBTANIX_LOTE_RCMS where ID_PROCESSO_ITEM = ? and ID_RCMS = ?");
            ps.setInt(1, id_processo_item);
            // Deletes every row of the selected requisition for this item, using the id kept at
            // the same index as the chosen line.
            ps.setInt(2, requisicoes.get(linha));
            ps.executeUpdate();
            ps.close();
        } catch (SQLException e) {
            Util.erro("Falha ao remover a requisição do lote.", e);
        }
        preencherRequisicoes();
    }

    private void salvar() {
        // Starts at 0, so a field that cannot be read fails the check below just like a zero or
        // negative lot.
        int lote = 0;
        try {
            lote = txtLote.getDoubleValue().intValue();
        } catch (Exception e) {
        }
        if (lote <= 0) {
            Util.mensagemAlerta("Informe o número do lote!");
            return;
        }
        resultado = lote;
        // The callback must already be set, since it is called without a null check.
        callback.acao();
    }

    /** Leaves without a lot: getResultado() is -1. */
    public void cancelar() {
        resultado = -1;
        callback.acao();
    }

    public int getResultado() {
        return resultado;
    }

    public int getIdProcessoItem() {
        return id_processo_item;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /** The dialog that shows this panel; Enter in it saves. */
    public void setThisDialog(JDialog thisDialog) {
        this.thisDialog = thisDialog;
        thisDialog.getRootPane().setDefaultButton(btnSalvar);
    }
}
