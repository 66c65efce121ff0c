/*
 * Loads the items of one process into the table and three parallel lists, then the accredited
 * bidders into the combo; choosing a bidder loads that bidder's stored prices from
 * OBTANIX_COTACAO. Typed prices stay in the table until gravar compares each row with the stored
 * value and runs only the needed delete or upsert, all on this screen's transaction. Row i of
 * modelo matches index i of itens, quantidades and gravados, and fornecedor tracks whose prices
 * are shown, so a bidder switch writes before it reloads.
 */
package obtanix;

import componente.Acesso;
import componente.Callback;
import componente.Util;

import eddydata.modelo.ModeloCadastro;
import eddydata.sql.Valor;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * "Proposta escrita": the unit price each accredited bidder wrote for each item of the process,
 * kept in OBTANIX_COTACAO unranked (CLASSIFICACAO 5000, VENCEDOR 0) for the classification. The
 * prices of the bidder chosen in the combo are edited in the table; changing bidder writes them
 * to this screen's transaction, "Salvar & Fechar" commits, "Cancelar" rolls back. A blank price
 * removes the bidder's proposal for the item.
 */
public class MapaPrecoCad extends ModeloCadastro {

    /**
     * Optional; fechar runs it after the transaction has been released.
     */
    private Callback callback;
    /**
     * Kept without quotes because it is bound as a statement parameter.
     */
    private final String id_processo;
    private final int id_modalidade;
    private final JComboBox<Valor> cmbFornecedor = new JComboBox<>();
    /**
     * Only the price column is editable; order, description and quantity are display only.
     */
    private final DefaultTableModel modelo = new DefaultTableModel(new Object[] { "Ordem", "Item", "Quantidade", "Valor Unitário (R$)" }, 0) {

        @Override
        public boolean isCellEditable(int row, int column) {
            return column == 3;
        }
    };
    private final JTable tblItem = new JTable(modelo);
    /** id_processo_item, quantidade and the stored price (null = no proposal) of each table row. */
    private final List<Integer> itens = new ArrayList<>();
    private final List<Double> quantidades = new ArrayList<>();
    private final List<Double> gravados = new ArrayList<>();
    /** The bidder whose prices the table shows. */
    private Valor fornecedor;

    /** chave: id_processo, id_modalidade, id_exercicio, id_orgao as PregaoCad builds it. */
    public MapaPrecoCad(Acesso acesso, String[] chave) {
        super(acesso);
        // The quotes in chave[0] are stripped so the id can be bound with setString.
        this.id_processo = chave[0].replace("'", "");
        // chave[1] must be a plain integer; any other text throws NumberFormatException and the
        // screen is not built.
        this.id_modalidade = Integer.parseInt(chave[1]);
        initComponents();
        // Items must load before bidders: adding the first bidder to the empty combo selects it
        // and fires trocarFornecedor, which needs itens filled.
        preencherItens();
        preencherFornecedores();
    }

    public MapaPrecoCad(Acesso acesso, String[] chave, int fase) {
        this(acesso, chave);
    }

    private void initComponents() {
        setLayout(new BorderLayout());
        JLabel lbTitulo = new JLabel("Proposta escrita");
        lbTitulo.setFont(new Font("Bitstream Vera Sans", 1, 11));
        lbTitulo.setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));

        JPanel pnlFornecedor = new JPanel(new FlowLayout(FlowLayout.LEFT));
        pnlFornecedor.add(new JLabel("Fornecedor:"));
        cmbFornecedor.setName("cmbFornecedor");
        pnlFornecedor.add(cmbFornecedor);
        cmbFornecedor.addActionListener(e -> trocarFornecedor());

        JPanel pnlTopo = new JPanel(new BorderLayout());
        pnlTopo.add(lbTitulo, BorderLayout.NORTH);
        pnlTopo.add(pnlFornecedor, BorderLayout.CENTER);
        add(pnlTopo, BorderLayout.NORTH);

        tblItem.setName("tblItem");
        tblItem.setFont(new Font("Dialog", 0, 11));
        // Clicking a button while a price is being typed ends the edit, so the typed text reaches
        // the model.
        tblItem.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        // Preferred widths for Ordem, Item, Quantidade and Valor Unitário, in that order.
        int[] tamanhoColunas = { 40, 300, 70, 100 };
        for (int i = 0; i < tamanhoColunas.length; i++) {
            tblItem.getColumnModel().getColumn(i).setPreferredWidth(tamanhoColunas[i]);
        }
        add(new JScrollPane(tblItem), BorderLayout.CENTER);

        JButton btnSalvarFechar = new JButton("Salvar & Fechar");
        btnSalvarFechar.setMnemonic('F');
        btnSalvarFechar.addActionListener(e -> salvar());
        JButton btnCancelar = new JButton("Cancelar");
        btnCancelar.setMnemonic('C');
        btnCancelar.addActionListener(e -> cancelar());
        JPanel pnlBaixo = new JPanel(new FlowLayout(FlowLayout.LEFT));
        pnlBaixo.add(btnSalvarFechar);
        pnlBaixo.add(btnCancelar);
        add(pnlBaixo, BorderLayout.SOUTH);
    }

    /**
     * Binds process, modality, exercício and organ as parameters 1 to 4, so any query passed here
     * must have exactly those placeholders in that order.
     */
    private PreparedStatement prepararProcesso(String sql) throws SQLException {
        PreparedStatement ps = getTransacao().prepareStatement(sql);
        ps.setString(1, id_processo);
        ps.setInt(2, id_modalidade);
        ps.setInt(3, Global.exercicio);
        ps.setString(4, Global.Orgao.id);
        return ps;
    }

    private void preencherItens() {
        try {
            PreparedStatement ps = prepararProcesso("select ID_PROCESSO_ITEM, ORDEM, DESCRICAO, QUANTIDADE from OBTANIX_PROCESSO_ITEM\n"
                    + "where ID_PROCESSO = ? and ID_MODALIDADE = ? and ID_EXERCICIO = ? and ID_ORGAO = ?\n"
                    + "order by ORDEM");
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                itens.add(rs.getInt(1));
                quantidades.add(rs.getDouble(4));
                // null marks "no stored proposal" until a bidder's prices are loaded.
                gravados.add(null);
                // The price cell starts empty, which gravar reads as no price.
                modelo.addRow(new Object[] { rs.getInt(2), rs.getString(3), Util.parseSqlToBrFloat(rs.getDouble(4)), "" });
            }
            ps.close();
        } catch (SQLException e) {
            // A failing load throws out of the constructor, so the screen is never shown half
            // filled.
            throw new RuntimeException(e);
        }
    }

    private void preencherFornecedores() {
        try {
            PreparedStatement ps = prepararProcesso("select P.ID_FORNECEDOR, F.NOME from OBTANIX_PROPONENTE P\n"
                    + "inner join FORNECEDOR F on F.ID_FORNECEDOR = P.ID_FORNECEDOR and F.ID_ORGAO = P.ID_ORGAO\n"
                    + "where P.ID_PROCESSO = ? and P.ID_MODALIDADE = ? and P.ID_EXERCICIO = ? and P.ID_ORGAO = ?\n"
                    + "order by F.NOME");
            ResultSet rs = ps.executeQuery();
            // Collected first and added after the statement closes, because the first addItem
            // fires trocarFornecedor, which runs its own query.
            List<Valor> lista = new ArrayList<>();
            while (rs.next()) {
                Valor v = new Valor();
                v.setValor(rs.getInt(1));
                v.setAlias(rs.getInt(1) + " - " + rs.getString(2));
                lista.add(v);
            }
            ps.close();
            for (Valor v : lista) {
                cmbFornecedor.addItem(v);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        // With no bidders, fornecedor stays null and gravar has nothing to write.
        if (cmbFornecedor.getItemCount() == 0) {
            Util.mensagemAlerta("Nenhum proponente credenciado para o processo!");
        }
    }

    /** Writes the prices of the bidder shown, then shows those of the one chosen. */
    private void trocarFornecedor() {
        Valor escolhido = (Valor) cmbFornecedor.getSelectedItem();
        // Also stops the recursion when setSelectedItem below puts the combo back on the current
        // bidder and fires the listener again.
        if (escolhido == fornecedor) {
            return;
        }
        // If the shown prices cannot be written, the combo returns to their bidder, so the table
        // and fornecedor stay in step.
        if (fornecedor != null && !gravar()) {
            cmbFornecedor.setSelectedItem(fornecedor);
            return;
        }
        fornecedor = escolhido;
        // Clears every row first, so items this bidder has no row for show blank.
        for (int i = 0; i < itens.size(); i++) {
            gravados.set(i, null);
            modelo.setValueAt("", i, 3);
        }
        try {
            PreparedStatement ps = getTransacao().prepareStatement("select ID_PROCESSO_ITEM, VL_UNITARIO from OBTANIX_COTACAO\n"
                    + "where ID_FORNECEDOR = ? and ID_PROCESSO = ? and ID_MODALIDADE = ? and ID_EXERCICIO = ? and ID_ORGAO = ?");
            ps.setInt(1, (Integer) fornecedor.getValor());
            ps.setString(2, id_processo);
            ps.setInt(3, id_modalidade);
            ps.setInt(4, Global.exercicio);
            ps.setString(5, Global.Orgao.id);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                // Finds the row by item id with a linear search; a price for an item outside this
                // process's list is ignored.
                int i = itens.indexOf(rs.getInt(1));
                if (i >= 0) {
                    gravados.set(i, rs.getDouble(2));
                    modelo.setValueAt(Util.parseSqlToBrFloat(rs.getDouble(2)), i, 3);
                }
            }
            ps.close();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /** Writes the changed prices of the bidder shown; false (with a message) on a bad value. */
    private boolean gravar() {
        // Ends any edit in progress so the cell text read below includes what was just typed.
        if (tblItem.isEditing()) {
            tblItem.getCellEditor().stopCellEditing();
        }
        if (fornecedor == null) {
            return true;
        }
        Double[] valores = new Double[itens.size()];
        for (int i = 0; i < itens.size(); i++) {
            // A blank cell becomes null, meaning no proposal; any text parseBrStrToDouble rejects
            // stops the whole write before any SQL runs.
            String texto = Util.extrairStr(modelo.getValueAt(i, 3)).trim();
            try {
                valores[i] = texto.equals("") ? null : Util.parseBrStrToDouble(texto);
            } catch (NumberFormatException e) {
                Util.mensagemAlerta("Valor inválido para o item " + modelo.getValueAt(i, 0) + ": " + texto);
                return false;
            }
        }
        try {
            for (int i = 0; i < itens.size(); i++) {
                // Skips unchanged rows: null matches null, and a Double matches the stored one
                // only at the same value, so retyping the same price writes nothing.
                if (valores[i] == null ? gravados.get(i) == null : valores[i].equals(gravados.get(i))) {
                    continue;
                }
                PreparedStatement ps;
                if (valores[i] == null) {
                    // A price cleared to blank removes this bidder's row for the item.
                    ps = getTransacao().prepareStatement("delete from OBTANIX_COTACAO where ID_PROCESSO_ITEM = ? and ID_FORNECEDOR = ?");
                    ps.setInt(1, itens.get(i));
                    ps.setInt(2, (Integer) fornecedor.getValor());
                } else {
                    // The statement updates the row matching the item and bidder pair, or inserts
                    // one, so a first price and a changed price take the same path; each write
                    // sets CLASSIFICACAO back to 5000 and VENCEDOR to 0.
                    ps = getTransacao().prepareStatement("update or insert into OBTANIX_COTACAO (ID_PROCESSO_ITEM, ID_FORNECEDOR, ID_PROCESSO, ID_MODALIDADE,"
                            + " ID_EXERCICIO, ID_ORGAO, VL_UNITARIO, QUANTIDADE, CLASSIFICACAO, VENCEDOR)\n"
                            + "values (?, ?, ?, ?, ?, ?, ?, ?, 5000, 0) matching (ID_PROCESSO_ITEM, ID_FORNECEDOR)");
                    ps.setInt(1, itens.get(i));
                    ps.setInt(2, (Integer) fornecedor.getValor());
                    ps.setString(3, id_processo);
                    ps.setInt(4, id_modalidade);
                    ps.setInt(5, Global.exercicio);
                    ps.setString(6, Global.Orgao.id);
                    ps.setDouble(7, valores[i]);
                    // The item's quantity is copied into the proposal row.
                    ps.setDouble(8, quantidades.get(i));
                }
                ps.executeUpdate();
                ps.close();
                // Updated only after the statement succeeds, so after a failure the rows not yet
                // written still count as changed on the next try.
                gravados.set(i, valores[i]);
            }
        } catch (SQLException e) {
            // Rows written before the failure stay in the uncommitted transaction.
            Util.erro("Falha ao gravar a proposta.", e);
            return false;
        }
        return true;
    }

    private void salvar() {
        // A bad value or failed write keeps the screen open with nothing committed.
        if (!gravar()) {
            return;
        }
        try {
            getTransacao().commit();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        fechar();
    }

    private void cancelar() {
        String[] opcoes = { "SIM", "NÃO" };
        // Option 0 is SIM; NÃO or closing the prompt returns another value and keeps the screen.
        if (JOptionPane.showOptionDialog(this, "As propostas não salvas serão perdidas. Confirma operação?", "Confirmação",
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, opcoes, opcoes[0]) == 0) {
            fechar();
        }
    }

    /** Releases the transaction (rolling back what was not committed) and calls back. */
    @Override
    public void fechar() {
        // The superclass releases the transaction first; the callback runs after.
        super.fechar();
        if (callback != null) {
            callback.acao();
        }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }
}
