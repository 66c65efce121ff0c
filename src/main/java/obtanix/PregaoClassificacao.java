/*
 * Shows one bidding process, picked by its primary key, and ranks the supplier quotes for each of
 * its items by unit price. The combo box holds the process items, and each selection reloads the
 * table through preencherTabela. That method marks a quote SELECIONADO when it is within 10% of
 * the lowest price, among the first three priced rows, or tied with the last selected price. The
 * two link labels force a supplier out (classificacao 10000) or, on a price tie, to the front
 * (classificacao 1). "Verificar e salvar" clears the earlier negotiation, bids and ranks of every
 * item, writes the ranks shown in the table, and commits the shared transaction; Cancelar rolls it
 * back. Every statement runs on the connection passed to the constructor, so link edits stay
 * pending until one of those two buttons ends the transaction.
 */
package obtanix;

import componente.Acesso;
import componente.Callback;
import componente.EddyConnection;
import componente.EddyLinkLabel;
import componente.EddyStatement;
import componente.Util;

import comum.Funcao;

import eddydata.modelo.ModeloCadastro;
import eddydata.modelo.tabela.EddyTableCellRenderer;
import eddydata.modelo.tabela.EddyTableModel;
import eddydata.sql.Valor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * A ModeloCadastro form bound to table obtanix_processo; the superclass loads the record from the
 * key set in iniciarCadastro, and this class adds the ranking table on top.
 */
public class PregaoClassificacao extends ModeloCadastro {

    /**
     * Set through setCallback and run by fechar after the form closes, whether it closed by saving
     * or by cancelling.
     */
    private Callback callback;
    private TipoOperacao operacao;
    /**
     * Built from the first two primary key values in iniciarCadastro, and read by every query here
     * for ID_PROCESSO and ID_MODALIDADE.
     */
    private DlgBuscaProcesso.Processo processo;

    /**
     * Builds three panels: a title strip at the top, the read-only process fields with the item
     * combo and an empty scroll pane in the centre, and the buttons and links at the bottom. The
     * table itself is put into scrlItem later by iniciarTabela, so this method must run first.
     */
    private void initComponents() {

        pnlTopo = new JPanel();
        jLabel8 = new JLabel();
        jSeparator6 = new JSeparator();
        pnlCentro = new JPanel();
        jLabel3 = new JLabel();
        txtCodigo = new JTextField();
        scrlItem = new JScrollPane();
        txtObjeto = new JTextField();
        jLabel4 = new JLabel();
        txtModalidade = new JTextField();
        jLabel5 = new JLabel();
        cmbItens = new JComboBox<>();
        pnlBaixo = new JPanel();
        jSeparator5 = new JSeparator();
        btnSalvarFechar = new JButton();
        btnCancelar = new JButton();
        lbSeleciona = new EddyLinkLabel();
        lbExclui = new EddyLinkLabel();

        addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent evt) {
                formFocusGained(evt);
            }
        });
        setLayout(new BorderLayout());

        pnlTopo.setBackground(new Color(250, 250, 255));
        pnlTopo.setPreferredSize(new Dimension(100, 23));

        jLabel8.setFont(new Font("Bitstream Vera Sans", 1, 11)); // NOI18N
        jLabel8.setText("Classificação");

        jSeparator6.setBackground(new Color(238, 238, 238));
        jSeparator6.setForeground(new Color(0, 102, 0));

        GroupLayout pnlTopoLayout = new GroupLayout(pnlTopo);
        pnlTopo.setLayout(pnlTopoLayout);
        pnlTopoLayout.setHorizontalGroup(
                pnlTopoLayout.createParallelGroup(GroupLayout.LEADING)
                .add(jSeparator6, GroupLayout.DEFAULT_SIZE, 513, Short.MAX_VALUE)
                .add(pnlTopoLayout.createSequentialGroup()
                .add(jLabel8)
                .addContainerGap()));
        pnlTopoLayout.setVerticalGroup(
                pnlTopoLayout.createParallelGroup(GroupLayout.LEADING)
                .add(GroupLayout.TRAILING, pnlTopoLayout.createSequentialGroup()
                .add(jLabel8)
                .addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(jSeparator6, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)));

        add(pnlTopo, BorderLayout.NORTH);

        pnlCentro.setBackground(new Color(250, 250, 255));

        jLabel3.setFont(new Font("Bitstream Vera Sans", 0, 11)); // NOI18N
        jLabel3.setText("Processo:");

        txtCodigo.setEditable(false);
        txtCodigo.setFont(new Font("Bitstream Vera Sans", 0, 12)); // NOI18N
        txtCodigo.setName(""); // NOI18N
        txtCodigo.setPreferredSize(new Dimension(128, 21));

        scrlItem.setBackground(new Color(250, 250, 250));

        txtObjeto.setEditable(false);
        txtObjeto.setFont(new Font("Bitstream Vera Sans", 0, 12)); // NOI18N
        txtObjeto.setName(""); // NOI18N
        txtObjeto.setPreferredSize(new Dimension(128, 21));

        jLabel4.setFont(new Font("Bitstream Vera Sans", 0, 11)); // NOI18N
        jLabel4.setText("Modalidade:");

        txtModalidade.setEditable(false);
        txtModalidade.setFont(new Font("Bitstream Vera Sans", 0, 12)); // NOI18N
        txtModalidade.setName(""); // NOI18N
        txtModalidade.setPreferredSize(new Dimension(128, 21));

        jLabel5.setFont(new Font("Bitstream Vera Sans", 0, 11)); // NOI18N
        jLabel5.setText("Item:");

        cmbItens.setBackground(new Color(250, 250, 255));
        cmbItens.setFont(new Font("Bitstream Vera Sans", 1, 11)); // NOI18N
        cmbItens.setForeground(new Color(0, 0, 102));
        // Every change of the selected item, including the ones made in code by preencherItens and
        // salvarRegistro, reloads the quote table.
        cmbItens.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                cmbItensActionPerformed(evt);
            }
        });
        cmbItens.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent evt) {
                cmbItensFocusGained(evt);
            }
        });

        GroupLayout pnlCentroLayout = new GroupLayout(pnlCentro);
        pnlCentro.setLayout(pnlCentroLayout);
        pnlCentroLayout.setHorizontalGroup(
                pnlCentroLayout.createParallelGroup(GroupLayout.LEADING)
                .add(GroupLayout.TRAILING, pnlCentroLayout.createSequentialGroup()
                .addContainerGap()
                .add(pnlCentroLayout.createParallelGroup(GroupLayout.TRAILING)
                .add(GroupLayout.LEADING, scrlItem, GroupLayout.DEFAULT_SIZE, 493, Short.MAX_VALUE)
                .add(pnlCentroLayout.createSequentialGroup()
                .add(pnlCentroLayout.createParallelGroup(GroupLayout.TRAILING)
                .add(jLabel5)
                .add(pnlCentroLayout.createParallelGroup(GroupLayout.LEADING, false)
                .add(GroupLayout.TRAILING, jLabel3)
                .add(jLabel4, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(pnlCentroLayout.createParallelGroup(GroupLayout.LEADING)
                .add(pnlCentroLayout.createSequentialGroup()
                .add(txtCodigo, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(txtObjeto, GroupLayout.DEFAULT_SIZE, 336, Short.MAX_VALUE))
                .add(txtModalidade, GroupLayout.DEFAULT_SIZE, 432, Short.MAX_VALUE)
                .add(cmbItens, 0, 432, Short.MAX_VALUE))))
                .addContainerGap()));
        pnlCentroLayout.setVerticalGroup(
                pnlCentroLayout.createParallelGroup(GroupLayout.LEADING)
                .add(pnlCentroLayout.createSequentialGroup()
                .addContainerGap()
                .add(pnlCentroLayout.createParallelGroup(GroupLayout.BASELINE)
                .add(jLabel3)
                .add(txtCodigo, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE)
                .add(txtObjeto, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(pnlCentroLayout.createParallelGroup(GroupLayout.BASELINE)
                .add(jLabel4)
                .add(txtModalidade, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(pnlCentroLayout.createParallelGroup(GroupLayout.BASELINE)
                .add(cmbItens, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .add(jLabel5))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(scrlItem, GroupLayout.DEFAULT_SIZE, 102, Short.MAX_VALUE)
                .addContainerGap()));

        add(pnlCentro, BorderLayout.CENTER);

        pnlBaixo.setBackground(new Color(250, 250, 255));

        jSeparator5.setBackground(new Color(238, 238, 238));
        jSeparator5.setForeground(new Color(0, 102, 0));

        btnSalvarFechar.setBackground(new Color(204, 204, 204));
        btnSalvarFechar.setFont(new Font("Bitstream Vera Sans", 0, 11)); // NOI18N
        btnSalvarFechar.setMnemonic('F');
        btnSalvarFechar.setText("Verificar e salvar");
        btnSalvarFechar.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnSalvarFecharActionPerformed(evt);
            }
        });

        btnCancelar.setBackground(new Color(204, 204, 204));
        btnCancelar.setFont(new Font("Bitstream Vera Sans", 0, 11)); // NOI18N
        btnCancelar.setMnemonic('C');
        btnCancelar.setText("Cancelar");
        btnCancelar.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnCancelarActionPerformed(evt);
            }
        });

        // Both links act on the table row currently selected and on the item selected in the
        // combo; the constructors hide them.
        lbSeleciona.setBackground(new Color(255, 255, 255));
        lbSeleciona.setText("Selecionar Fornecedor");
        lbSeleciona.setFont(new Font("Bitstream Vera Sans", 0, 11)); // NOI18N
        lbSeleciona.setName("FORNECEDOR"); // NOI18N
        lbSeleciona.setOpaque(false);
        lbSeleciona.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                lbSelecionaMouseClicked(evt);
            }
        });

        lbExclui.setBackground(new Color(255, 255, 255));
        lbExclui.setText("Excluir Fornecedor");
        lbExclui.setFont(new Font("Bitstream Vera Sans", 0, 11)); // NOI18N
        lbExclui.setName("FORNECEDOR"); // NOI18N
        lbExclui.setOpaque(false);
        lbExclui.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                lbExcluiMouseClicked(evt);
            }
        });

        GroupLayout pnlBaixoLayout = new GroupLayout(pnlBaixo);
        pnlBaixo.setLayout(pnlBaixoLayout);
        pnlBaixoLayout.setHorizontalGroup(
                pnlBaixoLayout.createParallelGroup(GroupLayout.LEADING)
                .add(jSeparator5, GroupLayout.DEFAULT_SIZE, 513, Short.MAX_VALUE)
                .add(pnlBaixoLayout.createSequentialGroup()
                .addContainerGap()
                .add(pnlBaixoLayout.createParallelGroup(GroupLayout.TRAILING)
                .add(lbSeleciona, GroupLayout.PREFERRED_SIZE, 28, GroupLayout.PREFERRED_SIZE)
                .add(pnlBaixoLayout.createSequentialGroup()
                .add(btnSalvarFechar)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(btnCancelar, GroupLayout.PREFERRED_SIZE, 95, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED, 225, Short.MAX_VALUE)
                .add(lbExclui, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap()));
        pnlBaixoLayout.setVerticalGroup(
                pnlBaixoLayout.createParallelGroup(GroupLayout.LEADING)
                .add(pnlBaixoLayout.createSequentialGroup()
                .add(jSeparator5, GroupLayout.PREFERRED_SIZE, 2, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED, 9, Short.MAX_VALUE)
                .add(pnlBaixoLayout.createParallelGroup(GroupLayout.TRAILING)
                .add(pnlBaixoLayout.createSequentialGroup()
                .add(pnlBaixoLayout.createParallelGroup(GroupLayout.BASELINE)
                .add(btnSalvarFechar)
                .add(btnCancelar))
                .add(14, 14, 14))
                .add(pnlBaixoLayout.createSequentialGroup()
                .add(lbSeleciona, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(lbExclui, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap()))));

        add(pnlBaixo, BorderLayout.SOUTH);
    }

    /**
     * Moves a SELECIONADO supplier out of the ranking by setting its classificacao to 10000, the
     * value preencherTabela lists at the bottom as Desclassificado. The update is not committed
     * here; it waits for the commit in salvarRegistro or the rollback in cancelar.
     */
    private void lbExcluiMouseClicked(MouseEvent evt) {

        // The combo items are Valor objects whose value is the integer item id set in
        // preencherItens.
        int id_item = (Integer) ((Valor) cmbItens.getSelectedItem()).getValor();
        int linha = tblItem.getSelectedRow();

        // Column 3 holds the state text written by preencherTabela: SELECIONADO, Não Selecionado
        // or Desclassificado.
        if (!eddyModel.getValueAt(linha, 3).equals("SELECIONADO")) {
            Util.mensagemAlerta("Somente é possível exluir um fornecedor dentre aqueles selecionados!");
            return;
        }

        // indice_fornecedores is keyed by table row, so the selected row gives the supplier id;
        // only rows marked SELECIONADO have a key there.
        String sql = "update obtanix_cotacao set classificacao = 10000 \n"
                + "where ID_PROCESSO = " + Util.quotarStr(processo.getId_processo()) + "\n"
                + "and ID_MODALIDADE = " + processo.getId_modalidade() + "\n"
                + "and ID_ORGAO = " + Util.quotarStr(Global.Orgao.id) + "\n"
                + "and ID_EXERCICIO = " + Global.exercicio + "\n"
                + "and ID_PROCESSO_ITEM = " + id_item + "\n"
                + "and ID_FORNECEDOR = " + indice_fornecedores.get(linha);

        // After the update the table is rebuilt, so the excluded supplier reappears among the
        // Desclassificado rows at the end.
        try {
            System.out.println(sql);
            EddyStatement s = new EddyStatement(transacao, transacao.getSgbd());
            s.executeUpdate(sql);
            s.close();
            preencherTabela();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Forces an unselected supplier to the head of its price tie by setting classificacao to 1.
     * The query in preencherTabela orders by VL_UNITARIO and then CLASSIFICACAO, so with two
     * quotes at 10.0000 holding 5000 and 1, the one with 1 is listed first.
     */
    private void lbSelecionaMouseClicked(MouseEvent evt) {

        int id_item = (Integer) ((Valor) cmbItens.getSelectedItem()).getValor();
        int linha = tblItem.getSelectedRow();

        // Only rows marked Não Selecionado are accepted, and their supplier ids live in
        // indice_fornecedores_unselected under the same row keys.
        if (eddyModel.getValueAt(linha, 3).equals("SELECIONADO")) {
            Util.mensagemAlerta("Somente é possível selecionar um fornecedor dentre aqueles não selecionados!");
            return;
        }

        // Compares the row with the one just above it. A manual pick is allowed only when both
        // prices are equal. Column 1 holds the price as formatted text, so it is parsed back.
        double d1 = Util.parseBrStrToDouble(Util.extrairStr(eddyModel.getValueAt(linha - 1, 1)));
        double d2 = Util.parseBrStrToDouble(Util.extrairStr(eddyModel.getValueAt(linha, 1)));

        // The doubles come from text with four decimals, so prices that differ only past the
        // fourth decimal count as equal here.
        if (d1 != d2) {
            Util.mensagemAlerta("A seleção manual só é permitida em caso de empate nas propostas dos fornecedores!");
            return;
        }

        // Like the exclude link, this update stays uncommitted inside the shared transaction until
        // the save or cancel button ends it.
        String sql = "update obtanix_cotacao set classificacao = 1\n"
                + "where ID_PROCESSO = " + Util.quotarStr(processo.getId_processo()) + "\n"
                + "and ID_MODALIDADE = " + processo.getId_modalidade() + "\n"
                + "and ID_ORGAO = " + Util.quotarStr(Global.Orgao.id) + "\n"
                + "and ID_EXERCICIO = " + Global.exercicio + "\n"
                + "and ID_PROCESSO_ITEM = " + id_item + "\n"
                + "and ID_FORNECEDOR = " + indice_fornecedores_unselected.get(linha);

        try {
            EddyStatement s = new EddyStatement(transacao, transacao.getSgbd());
            s.executeUpdate(sql);
            s.close();
            preencherTabela();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void cmbItensFocusGained(FocusEvent evt) {

    }

    /**
     * Rebuilds the table for the newly selected item and clears both supplier indexes along with
     * it.
     */
    private void cmbItensActionPerformed(ActionEvent evt) {
        preencherTabela();
    }

    private void formFocusGained(FocusEvent evt) {
    }

    /**
     * Discards every pending update, including those made by the two links, and then closes.
     */
    private void btnCancelarActionPerformed(ActionEvent evt) {
        cancelar();
    }

    /**
     * Passing false makes salvarRegistro close the form after its commit instead of clearing it.
     */
    private void btnSalvarFecharActionPerformed(ActionEvent evt) {
        salvarRegistro(false);
    }

    /**
     * Maps a table row number to the supplier id of a row marked SELECIONADO; filled and cleared
     * by preencherTabela, read by the exclude link and the save loop.
     */
    private Hashtable indice_fornecedores = new Hashtable();
    /**
     * Same mapping for rows marked Não Selecionado; the two maps never share a key because both
     * take their key from one running row counter.
     */
    private Hashtable indice_fornecedores_unselected = new Hashtable();
    /**
     * The one connection used for every read and write here; it is committed only in
     * salvarRegistro and rolled back only in cancelar.
     */
    private EddyConnection transacao;
    private Vector nomes;
    private Vector lista_itens;
    /**
     * Phase filter for the check on existing bids in salvarRegistro; the first constructor leaves
     * it 0, which checks bids of every phase.
     */
    private int fase;
    /**
     * Created in iniciarTabela, not in initComponents, and shown inside scrlItem.
     */
    private JTable tblItem;
    private EddyTableModel eddyModel;

    /**
     * nomes and lista_itens are read in step: name i is paired with the first int of lista_itens
     * entry i as the item id. valorChavePrimaria follows the key order set in iniciarCadastro.
     */
    public PregaoClassificacao(Acesso acesso, EddyConnection transacao, String[] valorChavePrimaria, Vector nomes, Vector<int[]> lista_itens) {

        super(acesso);

        this.transacao = transacao;
        this.nomes = nomes;
        this.lista_itens = lista_itens;

        // initComponents, iniciarTabela and iniciarCadastro must run in this order: the last one
        // fills the combo, which at once calls preencherTabela, and that needs both the widgets
        // and eddyModel.
        initComponents();

        iniciarTabela();
        iniciarCadastro(valorChavePrimaria);
        // Both links start hidden; the fields are public, so the code that creates this panel can
        // show them.
        lbSeleciona.setVisible(false);
        lbExclui.setVisible(false);

    }

    /**
     * Same as the other constructor, except that fase limits the bid check in salvarRegistro to
     * items of that phase.
     */
    public PregaoClassificacao(Acesso acesso, EddyConnection transacao, String[] valorChavePrimaria, Vector nomes, Vector<int[]> lista_itens, int fase) {

        super(acesso);

        this.transacao = transacao;
        this.nomes = nomes;
        this.lista_itens = lista_itens;
        this.fase = fase;

        initComponents();

        iniciarTabela();
        iniciarCadastro(valorChavePrimaria);
        lbSeleciona.setVisible(false);
        lbExclui.setVisible(false);

    }

    /**
     * Refills the combo from the parallel lists. Adding the first item to the empty combo selects
     * it, which fires the action listener and fills the table for that item.
     */
    private void preencherItens() {

        cmbItens.removeAllItems();

        for (int i = 0; i < nomes.size(); i++) {
            Valor v = new Valor();
            v.setAlias((String) nomes.get(i));
            // Only index 0 of each int array is used, as the item id; lista_itens must have at
            // least as many entries as nomes.
            v.setValor(((int[]) lista_itens.get(i))[0]);
            cmbItens.addItem(v);
        }

    }

    /**
     * Reads the process code, its object and "modality id - modality name" into the three
     * read-only fields, then fills the item combo.
     */
    private void exibirProcesso(DlgBuscaProcesso.Processo processo) {

        String sql = "select P.ID_PROCESSO, P.OBJETO, P.ID_MODALIDADE || ' - ' || M.NOME \n"
                + "from OBTANIX_PROCESSO P\n"
                + "inner join OBTANIX_MODALIDADE M on M.ID_MODALIDADE = P.ID_MODALIDADE\n"
                + "where P.ID_PROCESSO = " + Util.quotarStr(processo.getId_processo()) + "\n"
                + "and P.ID_MODALIDADE = " + processo.getId_modalidade();

        try {

            ResultSet rs = transacao.createEddyStatement().executeQuery(sql);
            // When no process matches, the three fields stay as they are, but the combo is still
            // filled.
            if (rs.next()) {
                this.txtCodigo.setText(rs.getString(1));
                this.txtObjeto.setText(rs.getString(2));
                this.txtModalidade.setText(rs.getString(3));
            }
            rs.getStatement().close();
            rs.close();
            // Runs after processo is set by the caller, since filling the combo triggers
            // preencherTabela, which builds its query from processo.
            preencherItens();

        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Declares the four key columns of obtanix_processo, loads the record and rebuilds processo
     * from the key values.
     */
    private void iniciarCadastro(String[] valorChavePrimaria) {
        super.setTabela("obtanix_processo");
        // The order of these addCampo calls fixes the order of valorChavePrimaria: process id,
        // modality id, exercise, organ.
        super.getChavePrimaria().addCampo("id_processo", Types.VARCHAR, null);
        super.getChavePrimaria().addCampo("id_modalidade", Types.INTEGER, null);
        super.getChavePrimaria().addCampo("id_exercicio", Types.INTEGER, null);
        super.getChavePrimaria().addCampo("id_orgao", Types.VARCHAR, null);
        super.setValor(valorChavePrimaria);
        super.addContainer(pnlCentro);
        operacao = TipoOperacao.alteracao;

        // The superclass fills the fields of pnlCentro from the record; the three process fields
        // are then overwritten by exibirProcesso.
        super.preencherCampos(true);

        /* processo montado a partir da chave primária */
        processo = new DlgBuscaProcesso.Processo();
        // getValor()[1] must hold a whole number, or parseInt throws NumberFormatException and the
        // constructor fails.
        processo.setId_modalidade(Integer.parseInt(getValor()[1]));
        processo.setId_processo(getValor()[0]);

        exibirProcesso(processo);

    }

    /**
     * A failed rollback is wrapped in RuntimeException, so the form then stays open.
     */
    private void cancelar() {

        try {
            // Undoes all writes made since the last commit on the shared connection, including
            // those made by the links.
            transacao.rollback();
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }

        fechar();
    }

    /**
     * Closes through the superclass first, then notifies the caller; with no callback set, only
     * the close happens.
     */
    @Override
    public void fechar() {

        super.fechar();

        if (getCallback() != null) {
            getCallback().acao();
        }

    }

    /**
     * @param novo informa se o cadastro será resetado, ou se será fechado
     */
    private void salvarRegistro(boolean novo) {

        // Looks for any bid row of this process, limited to one phase when fase is not 0; a single
        // row is enough to ask the user before the bids are wiped.
        String sql = "select * from OBTANIX_PREGAO_LANCE LPL \n"
                + "INNER JOIN OBTANIX_PROCESSO_ITEM LPI ON LPL.ID_PROCESSO_ITEM = LPI.ID_PROCESSO_ITEM\n"
                + "where LPI.ID_PROCESSO = " + Util.quotarStr(processo.getId_processo()) + "\n"
                + "and LPI.ID_MODALIDADE = " + processo.getId_modalidade() + "\n"
                + "and LPI.ID_ORGAO = " + Util.quotarStr(Global.Orgao.id) + "\n"
                + "and LPI.ID_EXERCICIO = " + Global.exercicio;
        if (fase != 0) {
            sql += "\nand LPI.FASE = " + fase;
        }

        try (EddyStatement st = transacao.createEddyStatement()) {
            ResultSet rs = st.executeQuery(sql);
            // Declining returns before any write; the try-with-resources still closes the
            // statement.
            if (rs.next() && !Util.confirmado("Existem lances para o processo cadastrado. Todos os lances dos itens selecionados serão excluídos! Deseja continuar?")) {
                return;
            }

            // Walks every combo item in turn; the table must show that item before its ranks can
            // be written.
            for (int i = 0; i < cmbItens.getItemCount(); i++) {
                // Selecting the index already fires the action listener and rebuilds the table, so
                // with the call below each item is built twice.
                cmbItens.setSelectedIndex(i);
                String item = ((Valor) cmbItens.getItemAt(i)).getAlias();
                int id_item = ((Integer) ((Valor) cmbItens.getItemAt(i)).getValor());
                // The table is built before the reset below, so its order and states still reflect
                // the ranks stored before this save, including any 1 or 10000 set by the links.
                preencherTabela();

                /* limpar classif anteriores */
                try {
                    EddyStatement s = new EddyStatement(transacao, transacao.getSgbd());
                    // Removes the negotiation rows and then the bid rows of this item; a failure
                    // here is only printed, and the ranking below still runs.
                    sql = "DELETE FROM OBTANIX_PREGAO_NEGOCIACAO WHERE ID_PROCESSO_ITEM = " + id_item;
                    s.executeUpdate(sql);
                    sql = "DELETE FROM OBTANIX_PREGAO_LANCE WHERE ID_PROCESSO_ITEM = " + id_item;
                    s.executeUpdate(sql);
                    // Keeps the 10000 exclusion mark, resets every other rank to 5000 and clears
                    // the winner flag, so only rows written by the loop below get a real rank.
                    sql = "UPDATE OBTANIX_COTACAO SET VENCEDOR = 0, CLASSIFICACAO = CASE WHEN CLASSIFICACAO = 10000 THEN 10000 ELSE 5000 END WHERE ID_PROCESSO_ITEM = " + id_item;
                    s.executeUpdate(sql);
                    // Clears the pregão state of the item, so earlier negotiation results no
                    // longer apply to it.
                    sql = "UPDATE OBTANIX_PROCESSO_ITEM SET PREGAO_STATUS = NULL, PREGAO_NEGOCIADO = NULL WHERE ID_PROCESSO_ITEM = " + id_item;
                    s.executeUpdate(sql);
                    s.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                /*  regravar a classificação */
                for (int j = 0; j < eddyModel.getRowCount(); j++) {

                    // Only SELECIONADO rows get a rank; Não Selecionado and Desclassificado rows
                    // keep the 5000 or 10000 set just above.
                    if (((String) eddyModel.getValueAt(j, 3)).equals("SELECIONADO")) {
                        try {
                            // Looks ahead one row: two SELECIONADO rows in a row with the same
                            // formatted price are a tie that the user must settle.
                            if ((((String) eddyModel.getValueAt(j + 1, 3)) != null) && ((((String) eddyModel.getValueAt(j + 1, 3)).equals("SELECIONADO")))) {
                                String s1 = eddyModel.getValueAt(j + 1, 1).toString();
                                String s2 = eddyModel.getValueAt(j, 1).toString();
                                if (s1.equals(s2)) {
                                    //Tratar o empate
                                    PregaoClassifEmpate prg = new PregaoClassifEmpate(transacao, eddyModel, j, indice_fornecedores, item, id_item, processo.getId_processo(), processo.getId_modalidade());
                                    // The tie dialog gets the model, the start row and the
                                    // row-to-supplier map; once it closes, getIndice gives the row
                                    // the loop continues from after its own increment.
                                    prg.setVisible(true);
                                    // Example: a tie of rows 0 and 1 that the dialog settles and
                                    // answers with 1 resumes at row 2 after j++, so the tied rows
                                    // are not ranked again here.
                                    j = prg.getIndice();
                                    // When the dialog handles a tie, this loop writes no
                                    // classificacao for the tied rows and only marks the item as
                                    // classified.
                                    sql = "update obtanix_processo_item set ja_classificado = 1 where id_processo_item=" + id_item;
                                    System.out.println(sql);
                                    EddyStatement s = new EddyStatement(transacao, transacao.getSgbd());
                                    s.executeUpdate(sql);
                                    s.close();
                                } else {
                                    // The rank is the table position plus one: with rows at 10.00,
                                    // 10.50 and 11.00 all selected and no ties, they get 1, 2 and
                                    // 3.
                                    sql = "update obtanix_cotacao set classificacao = " + (j + 1) + "\n"
                                            + "where ID_PROCESSO = " + Util.quotarStr(processo.getId_processo()) + "\n"
                                            + "and ID_MODALIDADE = " + processo.getId_modalidade() + "\n"
                                            + "and ID_ORGAO = " + Util.quotarStr(Global.Orgao.id) + "\n"
                                            + "and ID_EXERCICIO = " + Global.exercicio + "\n"
                                            + "and ID_PROCESSO_ITEM = " + id_item + "\n"
                                            + "and ID_FORNECEDOR = " + indice_fornecedores.get(j);
                                    EddyStatement s = new EddyStatement(transacao, transacao.getSgbd());
                                    s.executeUpdate(sql);
                                    s.close();
                                    sql = "update obtanix_processo_item set ja_classificado = 1\n"
                                            + "where id_processo_item = " + id_item;
                                    s = new EddyStatement(transacao, transacao.getSgbd());
                                    s.executeUpdate(sql);
                                    s.close();
                                }
                            } else {

                                // The next row is not SELECIONADO, so row j takes rank j+1 with no
                                // tie check.
                                sql = "update obtanix_cotacao set classificacao = " + (j + 1) + "\n"
                                        + "where ID_PROCESSO = " + Util.quotarStr(processo.getId_processo()) + "\n"
                                        + "and ID_MODALIDADE = " + processo.getId_modalidade() + "\n"
                                        + "and ID_ORGAO = " + Util.quotarStr(Global.Orgao.id) + "\n"
                                        + "and ID_EXERCICIO = " + Global.exercicio + "\n"
                                        + "and ID_PROCESSO_ITEM = " + id_item + "\n"
                                        + "and ID_FORNECEDOR = " + indice_fornecedores.get(j);
                                EddyStatement s = new EddyStatement(transacao, transacao.getSgbd());
                                s.executeUpdate(sql);
                                s.close();
                                sql = "update obtanix_processo_item set ja_classificado = 1\n"
                                        + "where id_processo_item = " + id_item;
                                s = new EddyStatement(transacao, transacao.getSgbd());
                                s.executeUpdate(sql);
                                s.close();

                            }
                        } catch (Exception e) {
                            e.printStackTrace();

                            // If the look-ahead or a write above throws, for example when reading
                            // a row past the end of the table, row j is still written with rank
                            // j+1; errors in this retry are ignored.
                            sql = "update obtanix_cotacao set classificacao = " + (j + 1) + "\n"
                                    + "where ID_PROCESSO = " + Util.quotarStr(processo.getId_processo()) + "\n"
                                    + "and ID_MODALIDADE = " + processo.getId_modalidade() + "\n"
                                    + "and ID_ORGAO = " + Util.quotarStr(Global.Orgao.id) + "\n"
                                    + "and ID_EXERCICIO = " + Global.exercicio + "\n"
                                    + "and ID_PROCESSO_ITEM=" + id_item + "\n"
                                    + "and ID_FORNECEDOR=" + indice_fornecedores.get(j);

                            try {
                                EddyStatement s = new EddyStatement(transacao, transacao.getSgbd());
                                s.executeUpdate(sql);
                                s.close();

                                sql = "update obtanix_processo_item set ja_classificado = 1\n"
                                        + "where id_processo_item = " + id_item;
                                s = new EddyStatement(transacao, transacao.getSgbd());
                                s.executeUpdate(sql);
                                s.close();
                            } catch (Exception ex) {
                            }
                        }
                    }
                }
            }

            // A single commit covers the deletes and rank writes of every item and any pending
            // link updates; if it fails, the RuntimeException is caught and printed below, and the
            // form stays open.
            try {
                transacao.commit();
            } catch (SQLException ex) {
                throw new RuntimeException(ex);
            }

            // With novo true the form stays open and empty; with false it closes and runs the
            // callback.
            if (novo) {
                eddyModel.clearRows(true);
                chaveItem.clear();
            } else {
                fechar();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Cleared together with the table rows in preencherTabela and salvarRegistro.
     */
    private List<Integer> chaveItem = new ArrayList<>();
    private JButton btnCancelar;
    private JButton btnSalvarFechar;
    private JComboBox cmbItens;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel8;
    private JSeparator jSeparator5;
    private JSeparator jSeparator6;
    public EddyLinkLabel lbExclui;
    public EddyLinkLabel lbSeleciona;
    private JPanel pnlBaixo;
    private JPanel pnlCentro;
    private JPanel pnlTopo;
    private JScrollPane scrlItem;
    private JTextField txtCodigo;
    private JTextField txtModalidade;
    private JTextField txtObjeto;

    /**
     * Holds a quote set aside during the ranking, a zero price or classificacao 10000, until all
     * ranked rows are added, so that these rows are listed last.
     */
    private static class Info {

        String nome;
        int classificacao;
        double vl_unitario;
    }

    /**
     * Rebuilds the table for the selected combo item. Priced quotes come first in price order,
     * each with its percentage over the lowest price and its state; held quotes follow as
     * Desclassificado. The row keys of both supplier maps equal the table rows added in the loop.
     */
    private void preencherTabela() {
        // Both supplier maps are emptied with the rows, so their keys never point at rows from an
        // earlier item.
        eddyModel.clearRows();
        chaveItem.clear();
        indice_fornecedores.clear();
        indice_fornecedores_unselected.clear();

        // Reads the selection before the try block, so an empty combo throws here instead of in
        // the catch below.
        int id_item = ((Integer) ((Valor) cmbItens.getSelectedItem()).getValor());

        // Ordering by price and then classificacao puts the cheapest quote first and, within a
        // tie, the lower stored rank first; a rank of 1 from the select link therefore wins a tie.
        String sql = "select F.nome, LC.vl_unitario, LC.quantidade, F.ID_FORNECEDOR, LC.CLASSIFICACAO\n"
                + "from obtanix_cotacao LC\n"
                + "inner join fornecedor F on F.ID_FORNECEDOR = LC.ID_FORNECEDOR\n"
                + "where LC.ID_ORGAO = F.ID_ORGAO \n"
                + "and LC.ID_FORNECEDOR = F.ID_FORNECEDOR \n"
                + "and LC.ID_PROCESSO = " + Util.quotarStr(processo.getId_processo()) + "\n"
                + "and LC.ID_MODALIDADE = " + processo.getId_modalidade() + "\n"
                + "and LC.ID_ORGAO = " + Util.quotarStr(Global.Orgao.id) + "\n"
                + "and LC.ID_EXERCICIO = " + Global.exercicio + "\n"
                + "and LC.ID_PROCESSO_ITEM = " + id_item + "\n"
                + "order by LC.VL_UNITARIO, LC.CLASSIFICACAO";

        System.out.println(sql);
        try (EddyStatement st = transacao.createEddyStatement()) {
            ResultSet rs = st.executeQuery(sql);
            EddyTableModel.Row r;
            // Stays 0 until the first accepted row; zero prices are set aside before this test, so
            // only that first row sets it.
            double valor_minimo = 0;
            // Holds the percentage above the minimum for the current row. It is put back to 100
            // after each row, so the first row and any row that skips the division fail the
            // "percentual <= 10.001" test on their own.
            double percentual = 100D;
            // Last price that was marked SELECIONADO; a later row at the same price is also
            // selected, so a tie is never split across the cut.
            double valorAnterior = -1D;
            // Quotes set aside because of classificacao 10000 or a zero price, added after every
            // ranked row.
            List<Info> lista = new ArrayList<>();
            // Counts the rows added in this loop; it is the row key for both maps and drives the
            // "first three" rule.
            int participantes = 0;

            while (rs.next()) {
                boolean hasnext = true;

                // desclassificados vão para o fim da tabela
                while (rs.getInt("CLASSIFICACAO") == 10000) {
                    Info i = new Info();
                    i.nome = rs.getString(1);
                    i.classificacao = rs.getInt(5);
                    i.vl_unitario = rs.getDouble(2);
                    lista.add(i);
                    // When the result set ends while rows are being set aside, hasnext stops the
                    // outer loop as well, so no row is added from a cursor that is past its end.
                    if (!rs.next()) {
                        hasnext = false;
                        break;
                    }
                }
                // The cursor now sits on a row with classificacao other than 10000, which the next
                // loop checks for a zero price.
                if (!hasnext) {
                    break;
                }

                // A zero unit price is treated like a missing quote. The row is held in lista and
                // shown as disqualified, and it never becomes the minimum. A disqualified row right
                // after it is held back here too.
                while (rs.getDouble(2) == 0 || rs.getInt("CLASSIFICACAO") == 10000) {
                    Info i = new Info();
                    i.nome = rs.getString(1);
                    i.classificacao = rs.getInt(5);
                    i.vl_unitario = rs.getDouble(2);
                    lista.add(i);
                    if (!rs.next()) {
                        hasnext = false;
                        break;
                    }
                }

                if (!hasnext) {
                    break;
                }

                // Only rows with a positive price and a normal rank reach this point.
                r = eddyModel.addRow();

                r.setCellData(0, rs.getString(1));

                // The price is stored as formatted text, which is why the links and the save loop
                // parse or compare it as text.
                r.setCellData(1, Util.formatarDecimal("#,##0.0000", rs.getDouble(2)));

                // The first accepted row sets the lowest price and shows 0 as its percentage.
                if (valor_minimo == 0) {
                    r.setCellData(2, 0);

                    valor_minimo = rs.getDouble(2);
                } else {
                    // Example: with a minimum of 10.00, a price of 10.50 gives 5% and one of 11.20
                    // gives 12%.
                    percentual = (rs.getDouble(2) / valor_minimo) * 100 - 100;
                    r.setCellData(2, Util.parseSqlToBrFloat(percentual) + "%");
                }

                // Any one test selects the row. With prices 10, 12, 13 and 14, rows 0 to 2 are
                // selected because fewer than three rows came before, and 14 (40%) is not.
                if ((percentual <= 10.001) || (valor_minimo == rs.getDouble(2)) || (participantes < 3) || (valorAnterior == rs.getDouble(2))) {
                    r.setCellData(3, "SELECIONADO");
                    // The post-increment makes the key equal the row just added, and the
                    // unselected branch below uses the same counter.
                    indice_fornecedores.put(participantes++, rs.getInt(4));
                    valorAnterior = rs.getDouble(2);
                } else {
                    r.setCellData(3, "Não Selecionado");
                    indice_fornecedores_unselected.put(participantes++, rs.getInt(4));
                }
                // Resetting here keeps the next row's percentage from carrying over when that row
                // skips the division.
                percentual = 100D;

                // Total price is the unit price times the quoted quantity, in the Brazilian number
                // format.
                r.setCellData(4, Util.parseSqlToBrFloat(rs.getDouble(2) * rs.getDouble(3)));

                // A supplier for which Funcao.defineTipoFornecedor returns true for this organ is
                // drawn in red.
                if (Funcao.defineTipoFornecedor(getTransacao(), rs.getInt(4), Global.Orgao.id)) {
                    r.setRowForeground(new Color(255, 0, 0));
                }
            }

            // Rows set aside with classificacao 10000 show their raw price and are drawn in teal;
            // the others were set aside for a zero price and show *** in place of price and
            // percentage.
            for (Info retido : lista) {
                if (retido.classificacao == 10000) {
                    r = eddyModel.addRow();
                    r.setCellData(0, retido.nome);
                    r.setCellData(1, retido.vl_unitario);
                    r.setCellData(2, "****");
                    r.setCellData(3, "Desclassificado");
                    r.setCellData(4, "0,00");
                    r.setRowForeground(new Color(0, 153, 153));
                } else {
                    r = eddyModel.addRow();
                    r.setCellData(0, retido.nome);
                    r.setCellData(1, "***");
                    r.setCellData(2, "***");
                    r.setCellData(3, "Desclassificado");
                    r.setCellData(4, "0,00");
                }

            }

            // One event after all rows are added lets the JTable repaint the whole new content at
            // once.
            eddyModel.fireTableDataChanged();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the JTable and its five-column model; scrlItem must already exist, so initComponents
     * runs first.
     */
    private void iniciarTabela() {

        tblItem = new JTable();

        // An edit in column 0 or 3 rewrites column 4 as the product of the numbers parsed from
        // columns 0 and 3, and then the edit itself is stored by super.setValueAt.
        eddyModel = new EddyTableModel() {
            @Override
            public void setValueAt(Object object, int lin, int col) {
                if (col == 0) { /* quantidade vendida */

                    double qtde = Util.parseBrStrToDouble(Util.extrairStr(object));
                    double vlunitario = Util.parseBrStrToDouble(Util.extrairStr(this.getCellAt(lin, 3).getData()));
                    this.getCellAt(lin, 4).setData(Util.parseSqlToBrFloat(qtde * vlunitario));
                    eddyModel.fireTableCellUpdated(lin, 4);
                } else if (col == 3) {
                    double vlunitario = Util.parseBrStrToDouble(Util.extrairStr(object));
                    double qtde = Util.parseBrStrToDouble(Util.extrairStr(this.getCellAt(lin, 0).getData()));
                    this.getCellAt(lin, 4).setData(Util.parseSqlToBrFloat(qtde * vlunitario));
                    eddyModel.fireTableCellUpdated(lin, 4);
                }
                super.setValueAt(object, lin, col);
            }
        };
        tblItem.setFont(new Font("Dialog", Font.PLAIN, 11));
        scrlItem.setViewportView(tblItem);

        EddyTableModel.Column c = new EddyTableModel.Column();
        c.setColumn("Fornecedor");
        c.setAlign(SwingConstants.RIGHT);
        c.setDataType(Types.NUMERIC);
        eddyModel.addColumn(c);

        tblItem.setModel(eddyModel);

        c = new EddyTableModel.Column();
        c.setColumn("Preço Unitário");
        c.setAlign(SwingConstants.LEFT);
        c.setDataType(Types.VARCHAR);
        eddyModel.addColumn(c);

        c = new EddyTableModel.Column();
        c.setColumn("( % )");
        c.setAlign(SwingConstants.LEFT);
        c.setDataType(Types.VARCHAR);
        eddyModel.addColumn(c);

        tblItem.setModel(eddyModel);

        c = new EddyTableModel.Column();
        c.setColumn("Estado");
        c.setAlign(SwingConstants.RIGHT);
        c.setDataType(Types.NUMERIC);
        eddyModel.addColumn(c);

        tblItem.setModel(eddyModel);

        c = new EddyTableModel.Column();
        c.setColumn("Preço Total");
        c.setAlign(SwingConstants.RIGHT);
        c.setDataType(Types.NUMERIC);
        eddyModel.addColumn(c);

        tblItem.setModel(eddyModel);

        // One width per column; adding a column needs another entry here, or the loop below throws
        // ArrayIndexOutOfBoundsException.
        int[] tamanhoColunas = {230, 40, 40, 80, 40};
        for (int i = 0; i < tblItem.getColumnModel().getColumnCount(); i++) {
            tblItem.getColumnModel().getColumn(i).setPreferredWidth(tamanhoColunas[i]);
            tblItem.getColumnModel().getColumn(i).setCellRenderer(new EddyTableCellRenderer());
        }

    }

    /**
     * Read by fechar, which runs the callback only when it is not null.
     */
    public Callback getCallback() {
        return callback;
    }

    /**
     * Set this before the form can close; a callback set later is not run for a close that already
     * happened.
     */
    public void setCallback(Callback callback) {
        this.callback = callback;
    }
}
