/*
 * Edits the item list of one procurement process. Items live in OBTANIX_PROCESSO_ITEM and are
 * shown in a JTable. Every read and write goes through a single transaction that the constructor
 * opens, salvarRegistro commits and cancelar rolls back. Each table row index is tied to a
 * database id through chave_tabela and to a material code through current_itens, so any method
 * that adds, moves, removes or reloads rows must keep both maps in step with the model. Row
 * editing follows the ModeloTeclas states: inserirItem or alterarItem opens a row, salvarItem
 * writes it, cancelarItem undoes it and removerItem deletes the selected rows. Requisitions are
 * imported on a worker thread, each under its own savepoint, and their quantities are merged into
 * rows whose material is already listed.
 */
package obtanix;

import componente.Acesso;
import componente.Callback;
import componente.EddyConnection;
import componente.EddyDataSource;
import componente.EddyFormattedTextField;
import componente.EddyLinkLabel;
import componente.EddyNumericField;
import componente.EddyStatement;
import componente.Util;

import comum.DlgBuscaMaterial;

import eddydata.modelo.ModeloCadastro;
import eddydata.modelo.janela.DlgProgresso;
import eddydata.modelo.tabela.CorTabela;
import eddydata.modelo.tabela.EddyTableCellRenderer;
import eddydata.modelo.tabela.EddyTableModel;
import eddydata.modelo.tabela.ModeloTeclas;
import eddydata.modelo.tabela.StatusTabela;
import eddydata.sql.Valor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Types;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Registration screen keyed on obtanix_processo by id_processo, id_modalidade, id_exercicio and
 * id_orgao, in that order. iniciarCadastro relies on that order when it reads getValor()[0] as the
 * process id and getValor()[1] as the modality. salvarRegistro passes all four values, in the same
 * order, to reordenarItens. A process must be chosen before iniciarTabela builds the table,
 * because modality 7 adds three bid columns, and iniciarTabela must run before preencherTabela
 * loads the rows.
 */
public class MemorialCad extends ModeloCadastro
{

    /**
     * Maps a material code, as stored in ID_MATERIAL without the display mask, to the table row
     * that holds it. The import thread asks it whether a requisition line can be merged into an
     * existing row: a missing key returns null, unboxing that null into an int throws, and the
     * catch block then creates a new item instead. preencherTabela rebuilds the map from scratch,
     * moverParaCima and moverParaBaixo swap the two affected indices, and salvarItem and the
     * import add entries for the rows they create.
     */
    private Hashtable<String,Integer> current_itens = new Hashtable();
    /**
     * Worker built by importRCMS and started once by lbImportarRcmsMouseClicked. A new Thread is
     * created for every import because a Java thread can only be started once.
     */
    private Thread t1;
    /**
     * Progress window shared between the click handler and the import thread. The thread disposes
     * it before asking about an already imported requisition, creates a new one if the user
     * chooses to go on, and disposes it again when the loop ends.
     */
    private DlgProgresso dlgProgress;
    /**
     * Optional action run by fechar after the screen closes; when it is null, nothing runs.
     */
    private Callback callback;
    private Acesso acesso;
    /**
     * Set by iniciarCadastro and novoRegistro. In insertion mode rows can be moved or sorted, and
     * every preencherTabela rewrites ORDEM. In alteration mode moves are refused, and gaps that
     * removals leave in ORDEM are closed by reordenarItens when the screen is saved.
     */
    private TipoOperacao operacao;
    /**
     * Process being edited; it stays null until the search callback or iniciarCadastro fills it.
     * Its id is spliced directly into SQL text, so it must already be in literal form. A modality
     * of 7 switches on the reduction, criterion and reference price columns and the defaults that
     * go with them.
     */
    private DlgBuscaProcesso.Processo processo;

    /**
     * Builds three panels. The header holds the process search link. The centre holds the
     * read-only process fields, the item scroll pane, the observation area and the action links.
     * The bottom bar holds the save and cancel buttons. Each listener only forwards its event to a
     * handler method. The item table itself is not created here: iniciarTabela creates it later
     * and places it into scrlItem.
     */
    private void initComponents() {

        pnlTopo = new JPanel();
        jLabel8 = new JLabel();
        jSeparator6 = new JSeparator();
        lblBuscarProcesso = new EddyLinkLabel();
        pnlCentro = new JPanel();
        jLabel3 = new JLabel();
        txtCodigo = new JTextField();
        scrlItem = new JScrollPane();
        txtObjeto = new JTextField();
        jLabel4 = new JLabel();
        txtModalidade = new JTextField();
        lblInserir = new EddyLinkLabel();
        lblAlterar = new EddyLinkLabel();
        lblSalvar = new EddyLinkLabel();
        lblCancelar = new EddyLinkLabel();
        lblRemover = new EddyLinkLabel();
        lblUp = new JToggleButton();
        lblDown = new JToggleButton();
        jScrollPane1 = new JScrollPane();
        txtObservacao = new JTextArea();
        lbImportarRcms = new EddyLinkLabel();
        lblDefinirLote = new EddyLinkLabel();
        lblAlteraValores = new EddyLinkLabel();
        txtFase = new JComboBox<>();
        lbFase = new JLabel();
        pnlBaixo = new JPanel();
        jSeparator5 = new JSeparator();
        btnSalvarFechar = new JButton();
        btnCancelar = new JButton();
        btnSalvarNovo = new JButton();
        lblListarRequisicoes = new EddyLinkLabel();
        lblAlphabetical = new EddyLinkLabel();

        addFocusListener(new FocusAdapter() {

            public void focusGained(FocusEvent evt) {
                formFocusGained(evt);
            }
        });
        setLayout(new BorderLayout());

        pnlTopo.setBackground(new Color(255, 255, 255));
        pnlTopo.setPreferredSize(new Dimension(100, 23));

        jLabel8.setFont(new Font("Bitstream Vera Sans", 1, 11));
        jLabel8.setText("Memorial Descritivo");

        jSeparator6.setBackground(new Color(238, 238, 238));
        jSeparator6.setForeground(new Color(0, 102, 0));

        lblBuscarProcesso.setIcon(new ImageIcon(getClass().getResource("/img/lupa_16.png")));
        lblBuscarProcesso.setText("Buscar processo");
        lblBuscarProcesso.setFont(new Font("Bitstream Vera Sans", 0, 11));
        lblBuscarProcesso.setOpaque(false);
        lblBuscarProcesso.addMouseListener(new MouseAdapter() {

            public void mouseClicked(MouseEvent evt) {
                lblBuscarProcessoMouseClicked(evt);
            }
        });

        GroupLayout pnlTopoLayout = new GroupLayout(pnlTopo);
        pnlTopo.setLayout(pnlTopoLayout);
        pnlTopoLayout.setHorizontalGroup(
                pnlTopoLayout.createParallelGroup(GroupLayout.LEADING).add(jSeparator6, GroupLayout.DEFAULT_SIZE, 727, Short.MAX_VALUE).add(pnlTopoLayout.createSequentialGroup().add(jLabel8).addPreferredGap(LayoutStyle.RELATED, 503, Short.MAX_VALUE).add(lblBuscarProcesso, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE).addContainerGap()));
        pnlTopoLayout.setVerticalGroup(
                pnlTopoLayout.createParallelGroup(GroupLayout.LEADING).add(2, pnlTopoLayout.createSequentialGroup().add(pnlTopoLayout.createParallelGroup(GroupLayout.BASELINE).add(jLabel8).add(lblBuscarProcesso, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.RELATED, -1, Short.MAX_VALUE).add(jSeparator6, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)));
        add(pnlTopo, BorderLayout.NORTH);
        pnlCentro.setBackground(new Color(255, 255, 255));
        jLabel3.setFont(new Font("Bitstream Vera Sans", 0, 11));
        jLabel3.setText("N\u00ba. Processo:");

        txtCodigo.setEditable(false);
        txtCodigo.setFont(new Font("Bitstream Vera Sans", 0, 12));
        txtCodigo.setName("");
        txtCodigo.setPreferredSize(new Dimension(128, 21));
        txtCodigo.addKeyListener(new KeyAdapter() {

            public void keyPressed(KeyEvent evt) {
                txtCodigoKeyPressed(evt);
            }
        });
        scrlItem.setBackground(new Color(250, 250, 250));
        scrlItem.addMouseListener(new MouseAdapter() {

            public void mouseClicked(MouseEvent evt) {
                scrlItemMouseClicked(evt);
            }
        });
        scrlItem.addKeyListener(new KeyAdapter() {

            public void keyPressed(KeyEvent evt) {
                scrlItemKeyPressed(evt);
            }

            public void keyTyped(KeyEvent evt) {
                scrlItemKeyTyped(evt);
            }
        });
        txtObjeto.setEditable(false);
        txtObjeto.setFont(new Font("Bitstream Vera Sans", 0, 12));
        txtObjeto.setName("");
        txtObjeto.setPreferredSize(new Dimension(128, 21));

        jLabel4.setFont(new Font("Bitstream Vera Sans", 0, 11));
        jLabel4.setText("Modalidade:");

        txtModalidade.setEditable(false);
        txtModalidade.setFont(new Font("Bitstream Vera Sans", 0, 12));
        txtModalidade.setName("");
        txtModalidade.setPreferredSize(new Dimension(128, 21));
        lblInserir.setBackground(new Color(255, 255, 255));
        lblInserir.setIcon(new ImageIcon(getClass().getResource("/img/incluir_16.png")));
        lblInserir.setText("Inserir");
        lblInserir.setFont(new Font("Bitstream Vera Sans", 0, 11));
        lblInserir.setName("");
        lblInserir.setOpaque(false);
        lblInserir.addMouseListener(new MouseAdapter() {

            public void mouseClicked(MouseEvent evt) {
                lblInserirMouseClicked(evt);
            }
        });
        lblAlterar.setBackground(new Color(255, 255, 255));
        lblAlterar.setIcon(new ImageIcon(getClass().getResource("/img/alterar_16.png")));
        lblAlterar.setText("Alterar");
        lblAlterar.setFont(new Font("Bitstream Vera Sans", 0, 11));
        lblAlterar.setName("");
        lblAlterar.setOpaque(false);
        lblAlterar.addMouseListener(new MouseAdapter() {

            public void mouseClicked(MouseEvent evt) {
                lblAlterarMouseClicked(evt);
            }
        });
        lblSalvar.setBackground(new Color(255, 255, 255));
        lblSalvar.setIcon(new ImageIcon(getClass().getResource("/img/salvar_16.png")));
        lblSalvar.setText("Salvar");
        lblSalvar.setFont(new Font("Bitstream Vera Sans", 0, 11));
        lblSalvar.setName("");
        lblSalvar.setOpaque(false);
        lblSalvar.addMouseListener(new MouseAdapter() {

            public void mouseClicked(MouseEvent evt) {
                lblSalvarMouseClicked(evt);
            }
        });
        lblCancelar.setBackground(new Color(255, 255, 255));
        lblCancelar.setIcon(new ImageIcon(getClass().getResource("/img/cancelar_16.png")));
        lblCancelar.setText("Cancelar");
        lblCancelar.setFont(new Font("Bitstream Vera Sans", 0, 11));
        lblCancelar.setName("");
        lblCancelar.setOpaque(false);
        lblCancelar.addMouseListener(new MouseAdapter() {

            public void mouseClicked(MouseEvent evt) {
                lblCancelarMouseClicked(evt);
            }
        });
        lblRemover.setBackground(new Color(255, 255, 255));
        lblRemover.setIcon(new ImageIcon(getClass().getResource("/img/excluir_16.png")));
        lblRemover.setText("Remover");
        lblRemover.setFont(new Font("Bitstream Vera Sans", 0, 11));
        lblRemover.setName("");
        lblRemover.setOpaque(false);
        lblRemover.addMouseListener(new MouseAdapter() {

            public void mouseClicked(MouseEvent evt) {
                lblRemoverMouseClicked(evt);
            }
        });
        lblUp.setIcon(new ImageIcon(getClass().getResource("/img/seta_acima_16.png")));
        lblUp.setBorderPainted(false);
        lblUp.setContentAreaFilled(false);
        lblUp.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                lblUpActionPerformed(evt);
            }
        });
        lblDown.setIcon(new ImageIcon(getClass().getResource("/img/seta_baixo_16.png")));
        lblDown.setBorderPainted(false);
        lblDown.setContentAreaFilled(false);
        lblDown.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                lblDownActionPerformed(evt);
            }
        });
        txtObservacao.setColumns(20);
        txtObservacao.setRows(5);
        txtObservacao.setName("");
        txtObservacao.addFocusListener(new FocusAdapter() {

            public void focusGained(FocusEvent evt) {
                txtObservacaoFocusGained(evt);
            }

            public void focusLost(FocusEvent evt) {
                txtObservacaoFocusLost(evt);
            }
        });
        jScrollPane1.setViewportView(txtObservacao);
        lbImportarRcms.setBackground(new Color(255, 255, 255));
        lbImportarRcms.setIcon(new ImageIcon(getClass().getResource("/img/requisicao.gif")));
        lbImportarRcms.setText("Importar Requisi\u00e7\u00e3o");
        lbImportarRcms.setFont(new Font("Bitstream Vera Sans", 0, 11));
        lbImportarRcms.setName("");
        lbImportarRcms.setOpaque(false);
        lbImportarRcms.addMouseListener(new MouseAdapter() {

            public void mouseClicked(MouseEvent evt) {
                lbImportarRcmsMouseClicked(evt);
            }
        });
        lblDefinirLote.setBackground(new Color(255, 255, 255));
        lblDefinirLote.setIcon(new ImageIcon(getClass().getResource("/img/books_preferences.jpg")));
        lblDefinirLote.setText("Definir Lote");
        lblDefinirLote.setFont(new Font("Bitstream Vera Sans", 0, 11));
        lblDefinirLote.setName("");
        lblDefinirLote.setOpaque(false);
        lblDefinirLote.addMouseListener(new MouseAdapter() {

            public void mouseClicked(MouseEvent evt) {
                lblDefinirLoteMouseClicked(evt);
            }
        });
        lblAlteraValores.setBackground(new Color(255, 255, 255));
        lblAlteraValores.setText("Alterar todos lances e crit\u00e9rios");
        lblAlteraValores.setFont(new Font("Bitstream Vera Sans", 0, 11));
        lblAlteraValores.setName("");
        lblAlteraValores.setOpaque(false);
        lblAlteraValores.addMouseListener(new MouseAdapter() {

            public void mouseClicked(MouseEvent evt) {
                lblAlteraValoresMouseClicked(evt);
            }
        });
        txtFase.setFont(new Font("Dialog", 0, 11));
        // The two options are phases; the selected index plus 1 is the FASE value used when rows
        // are filtered and saved.
        txtFase.setModel(new DefaultComboBoxModel<>(new String[] {
            "1", "2"
        }));
        txtFase.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                txtFaseActionPerformed(evt);
            }
        });
        lbFase.setFont(new Font("Bitstream Vera Sans", 0, 11));
        lbFase.setText("Fase:");

        GroupLayout pnlCentroLayout = new GroupLayout(pnlCentro);
        pnlCentro.setLayout(pnlCentroLayout);
        pnlCentroLayout.setHorizontalGroup(
                pnlCentroLayout.createParallelGroup(GroupLayout.LEADING).add(pnlCentroLayout.createSequentialGroup().addContainerGap().add(pnlCentroLayout.createParallelGroup(GroupLayout.LEADING).add(pnlCentroLayout.createSequentialGroup().add(lblInserir, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.RELATED).add(lblAlterar, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.RELATED).add(lblSalvar, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.RELATED).add(lblCancelar, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.RELATED).add(lblRemover, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.RELATED, 19, Short.MAX_VALUE).add(lblAlteraValores, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.RELATED).add(lbImportarRcms, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.RELATED).add(lblDefinirLote, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE).add(28, 28, 28)).add(2, pnlCentroLayout.createSequentialGroup().add(pnlCentroLayout.createParallelGroup(GroupLayout.TRAILING).add(1, jScrollPane1).add(1, pnlCentroLayout.createSequentialGroup().add(pnlCentroLayout.createParallelGroup(GroupLayout.TRAILING).add(jLabel3).add(jLabel4).add(lbFase)).addPreferredGap(LayoutStyle.RELATED).add(pnlCentroLayout.createParallelGroup(GroupLayout.LEADING).add(pnlCentroLayout.createSequentialGroup().add(txtCodigo, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.RELATED).add(txtObjeto, GroupLayout.DEFAULT_SIZE, -1, Short.MAX_VALUE)).add(pnlCentroLayout.createSequentialGroup().add(txtFase, GroupLayout.PREFERRED_SIZE, 84, GroupLayout.PREFERRED_SIZE).add(0, 0, Short.MAX_VALUE)).add(txtModalidade, GroupLayout.DEFAULT_SIZE, -1, Short.MAX_VALUE))).add(1, scrlItem)).addPreferredGap(LayoutStyle.RELATED).add(pnlCentroLayout.createParallelGroup(GroupLayout.LEADING).add(lblDown, GroupLayout.PREFERRED_SIZE, 19, GroupLayout.PREFERRED_SIZE).add(lblUp, GroupLayout.PREFERRED_SIZE, 19, GroupLayout.PREFERRED_SIZE)))).addContainerGap()));
        pnlCentroLayout.setVerticalGroup(
                pnlCentroLayout.createParallelGroup(GroupLayout.LEADING).add(pnlCentroLayout.createSequentialGroup().addContainerGap().add(pnlCentroLayout.createParallelGroup(GroupLayout.BASELINE).add(txtCodigo, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE).add(jLabel3).add(txtObjeto, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.RELATED).add(pnlCentroLayout.createParallelGroup(GroupLayout.BASELINE).add(jLabel4).add(txtModalidade, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.RELATED).add(pnlCentroLayout.createParallelGroup(GroupLayout.BASELINE).add(txtFase, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE).add(lbFase)).add(10, 10, 10).add(pnlCentroLayout.createParallelGroup(GroupLayout.LEADING).add(pnlCentroLayout.createSequentialGroup().add(scrlItem, GroupLayout.DEFAULT_SIZE, 149, Short.MAX_VALUE).addPreferredGap(LayoutStyle.RELATED).add(jScrollPane1, GroupLayout.PREFERRED_SIZE, 68, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.RELATED).add(pnlCentroLayout.createParallelGroup(GroupLayout.BASELINE).add(lblInserir, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE).add(lblAlterar, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE).add(lblSalvar, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE).add(lblCancelar, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE).add(lblRemover, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE).add(lbImportarRcms, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE).add(lblDefinirLote, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE).add(lblAlteraValores, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))).add(pnlCentroLayout.createSequentialGroup().add(lblUp).addPreferredGap(LayoutStyle.RELATED).add(lblDown).add(0, 0, Short.MAX_VALUE))).addContainerGap()));

        add(pnlCentro, BorderLayout.CENTER);
        pnlBaixo.setBackground(new Color(255, 255, 255));

        jSeparator5.setBackground(new Color(238, 238, 238));
        jSeparator5.setForeground(new Color(0, 102, 0));

        btnSalvarFechar.setBackground(new Color(204, 204, 204));
        btnSalvarFechar.setFont(new Font("Bitstream Vera Sans", 0, 11));
        btnSalvarFechar.setMnemonic('F');
        btnSalvarFechar.setText("Salvar & Fechar");
        btnSalvarFechar.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                btnSalvarFecharActionPerformed(evt);
            }
        });
        btnCancelar.setBackground(new Color(204, 204, 204));
        btnCancelar.setFont(new Font("Bitstream Vera Sans", 0, 11));
        btnCancelar.setMnemonic('C');
        btnCancelar.setText("Cancelar");
        btnCancelar.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                btnCancelarActionPerformed(evt);
            }
        });
        btnSalvarNovo.setBackground(new Color(204, 204, 204));
        btnSalvarNovo.setFont(new Font("Bitstream Vera Sans", 0, 11));
        btnSalvarNovo.setMnemonic('O');
        btnSalvarNovo.setText("Salvar & Novo");
        btnSalvarNovo.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                btnSalvarNovoActionPerformed(evt);
            }
        });
        lblListarRequisicoes.setBackground(new Color(255, 255, 255));
        lblListarRequisicoes.setIcon(new ImageIcon(getClass().getResource("/img/show-list.gif")));
        lblListarRequisicoes.setText("Listar Requisi\u00e7\u00f5es");
        lblListarRequisicoes.setFont(new Font("Bitstream Vera Sans", 0, 11));
        lblListarRequisicoes.setName("");
        lblListarRequisicoes.setOpaque(false);
        lblListarRequisicoes.addMouseListener(new MouseAdapter() {

            public void mouseClicked(MouseEvent evt) {
                lblListarRequisicoesMouseClicked(evt);
            }
        });
        lblAlphabetical.setBackground(new Color(255, 255, 255));
        lblAlphabetical.setIcon(new ImageIcon(getClass().getResource("/img/order_alphabetical_asc.gif")));
        lblAlphabetical.setText("Ordem Alfab\u00e9tica");
        lblAlphabetical.setFont(new Font("Bitstream Vera Sans", 0, 11));
        lblAlphabetical.setName("");
        lblAlphabetical.setOpaque(false);
        lblAlphabetical.addMouseListener(new MouseAdapter() {

            public void mouseClicked(MouseEvent evt) {
                lblAlphabeticalMouseClicked(evt);
            }
        });

        GroupLayout pnlBaixoLayout = new GroupLayout(pnlBaixo);
        pnlBaixo.setLayout(pnlBaixoLayout);
        pnlBaixoLayout.setHorizontalGroup(
                pnlBaixoLayout.createParallelGroup(GroupLayout.LEADING).add(jSeparator5).add(pnlBaixoLayout.createSequentialGroup().addContainerGap().add(btnSalvarNovo).addPreferredGap(LayoutStyle.RELATED).add(btnSalvarFechar).addPreferredGap(LayoutStyle.RELATED).add(btnCancelar, GroupLayout.PREFERRED_SIZE, 95, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.RELATED, 145, Short.MAX_VALUE).add(lblAlphabetical, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.RELATED).add(lblListarRequisicoes, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE).add(34, 34, 34)));
        pnlBaixoLayout.setVerticalGroup(
                pnlBaixoLayout.createParallelGroup(GroupLayout.LEADING).add(pnlBaixoLayout.createSequentialGroup().add(jSeparator5, GroupLayout.PREFERRED_SIZE, 2, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.RELATED).add(pnlBaixoLayout.createParallelGroup(GroupLayout.LEADING).add(pnlBaixoLayout.createParallelGroup(GroupLayout.BASELINE).add(lblAlphabetical, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE).add(lblListarRequisicoes, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)).add(pnlBaixoLayout.createParallelGroup(GroupLayout.BASELINE).add(btnSalvarFechar).add(btnCancelar).add(btnSalvarNovo))).addContainerGap(-1, Short.MAX_VALUE)));
        add(pnlBaixo, BorderLayout.SOUTH);

    }

    private void lblAlphabeticalMouseClicked(MouseEvent evt) {
        // Sorting, like the arrow moves, is refused in alteration mode. The insertion save warns
        // that the order of the items cannot be changed once it is confirmed.
        if (operacao == TipoOperacao.insercao) {
            if (modeloTeclas.getStatusTabela() != StatusTabela.NAVEGACAO) {
                // A row still being inserted or edited is written first, because preencherTabela
                // clears the model and would otherwise drop that row.
                salvarItem(-1);
            }
            // An enabled up arrow means the rows are in stored order, so this click loads them by
            // DESCRICAO (1). A disabled arrow means the alphabetical view is showing, so the click
            // goes back to ORDEM (0). In insertion mode preencherTabela writes ORDEM 1..n in the
            // order it reads the rows. The alphabetical load therefore also renumbers the stored
            // order, and switching back shows the same sequence.
            int alphabetical = 0;
            if (lblUp.isEnabled()) {
                alphabetical = 1;
            }
            preencherTabela(alphabetical);
            // Flipped only after the load. The arrows are disabled while the alphabetical view is
            // showing, and the link text names the order that the next click will apply.
            SwapOrderButton();
        } else {
            Util.mensagemAlerta("Operação não pode ser realizada em modo de alteração!");
        }
    }

    private void lblListarRequisicoesMouseClicked(MouseEvent evt) {
        // Lists the distinct requisitions tied to any item of this process, either directly
        // through OBTANIX_MEMORIAL_RCMS or through lots in OBTANIX_LOTE_RCMS. The UNION also drops
        // ids that appear in both tables. The query is handed to DlgRequisicoes together with this
        // screen's connection, which still holds the uncommitted imports.
        String sql = "select distinct(lmr.id_rcms) from obtanix_memorial_rcms lmr "
                + " where lmr.id_processo_item in (select lpi.id_processo_item from obtanix_processo_item lpi "
                + " where lpi.id_processo=" + processo.getId_processo() + " and lpi.id_modalidade=" + processo.getId_modalidade()
                + " and lpi.id_orgao=" + Util.quotarStr(Global.Orgao.id) + " and lpi.id_exercicio=" + Global.exercicio + ")"
                + " " + " UNION " + " select distinct(LLR.id_rcms) from OBTANIX_LOTE_RCMS LLR "
                + " where LLR.id_processo_item in (select lpi.id_processo_item from obtanix_processo_item lpi "
                + " where lpi.id_processo=" + processo.getId_processo() + " and lpi.id_modalidade=" + processo.getId_modalidade()
                + " and lpi.id_orgao=" + Util.quotarStr(Global.Orgao.id) + " and lpi.id_exercicio=" + Global.exercicio + ")"
                + " order by 1 asc";
        DlgRequisicoes dlg = new DlgRequisicoes(connection, sql);
        dlg.setVisible(true);
    }

    private void lblDefinirLoteMouseClicked(MouseEvent evt) {
        // Opens the lot editor for the selected item in a modal 620 by 500 dialog centred on the
        // screen. On a 1366 by 768 screen, x is (1366 - 620) / 2 = 373 and y is (768 - 500) / 2 =
        // 134.
        JDialog dlg = new JDialog();
        dlg.setModal(true);
        dlg.setTitle("Gerenciamento de Lotes");
        dlg.setSize(620, 500);
        Dimension dimension = dlg.getToolkit().getScreenSize();
        int x = (int) (dimension.getWidth() - dlg.getSize().getWidth()) / 2;
        int y = (int) (dimension.getHeight() - dlg.getSize().getHeight()) / 2;
        try {
            // Autocommit is turned off and a savepoint is taken on the shared connection. The
            // callback can then undo only the work MemorialLoteCad does, without discarding the
            // rest of this screen's transaction.
            connection.setAutoCommit(false);
            sav = connection.setSavepoint();
            int id_processo_item = 0;
            try {
                // With no row selected, getSelectedRow returns -1 and chave_tabela has no key -1.
                // Unboxing the resulting null into an int throws the NullPointerException caught
                // here, and the method returns. The savepoint taken just above is left in place.
                id_processo_item = (Integer) chave_tabela.get(tblItem.getSelectedRow());
            } catch (NullPointerException eN) {
                Util.mensagemErro("Escolha um item para definição do Lote!");
                return;
            }
            // The item text shown in column 2 is passed to the lot editor along with the item id.
            String descricao_item = eddyModel.getCellAt(tblItem.getSelectedRow(), 2).getData().toString();
            mlc = new MemorialLoteCad(acesso, connection, id_processo_item, descricao_item);
            // Handed to MemorialLoteCad through setCallback. A result above -1 is written as the
            // item's id_lote on the same connection; any other result rolls back to sav. Failures
            // in either step are only printed, so the dialog still closes.
            Callback callback = new Callback() {

                public void acao() {
                    dlg.dispose();
                    if (mlc.getResultado() > -1) {
                        String sql = "update obtanix_processo_item set id_lote=" + mlc.getResultado() + " where id_processo_item=" + mlc.getIdProcessoItem();
                        try {
                            Statement s = connection.createEddyStatement();
                            s.executeUpdate(sql);
                            s.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // lote não definido: desfaz o que foi feito desde o savepoint
                        try {
                            connection.rollback(sav);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            mlc.setCallback(callback);
            mlc.setThisDialog(dlg);
            dlg.setContentPane(mlc);
            dlg.setLocation(x, y);
            // Closing the dialog from its title bar is routed to mlc.cancelar().
            dlg.addWindowListener(new WindowAdapter() {

                public void windowClosing(WindowEvent evt) {
                    mlc.cancelar();
                }
            });
            // The dialog is modal, so this call blocks until the callback disposes it.
            dlg.setVisible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void lbImportarRcmsMouseClicked(MouseEvent evt) {
        // The chosen requisitions are read from dlg.selectedRCMS once setVisible returns.
        // importRCMS only builds t1 and does not start it. The thread reads dlgProgress, so the
        // progress window is assigned here before t1.start() hands control to the thread.
        DlgImportarRcms dlg = new DlgImportarRcms(acesso);
        dlg.setVisible(true);
        Vector selectedRCMS = dlg.selectedRCMS;
        dlg.dispose();
        importRCMS(selectedRCMS);
        dlgProgress = new DlgProgresso(null, 0, 0);
        dlgProgress.setIndeterminado(true);
        dlgProgress.setVisible(true);
        dlgProgress.getLabel().setText("IMPORTANDO REQUISIÇÃO");
        t1.start();
    }

    private void scrlItemKeyPressed(KeyEvent evt) {
    }

    private void scrlItemKeyTyped(KeyEvent evt) {
    }

    private void txtObservacaoFocusLost(FocusEvent evt) {
        // Leaving the observation area saves the open row through ModeloTeclas; salvarItem's
        // UPDATE writes the text as OBSERVACAO. The stored text of the selected row is then
        // reloaded.
        if (modeloTeclas.getStatusTabela() != StatusTabela.NAVEGACAO) {
            modeloTeclas.setStatusTabela(modeloTeclas.salvar());
        }
        atualizaObservacao(0);
    }

    private void txtObservacaoFocusGained(FocusEvent evt) {
        // Entering the observation area puts the selected row into alteration, so the typed text
        // is saved with that row. alterarItem sees the text area as the focus owner and therefore
        // does not blank the quantity cell, even when column 3 is selected.
        modeloTeclas.setStatusTabela(modeloTeclas.alterar());
    }

    private void scrlItemMouseClicked(MouseEvent evt) {
    }

    private void lblDownActionPerformed(ActionEvent evt) {
        // Moving a row down is refused in alteration mode.
        if (operacao == TipoOperacao.insercao) {
            moverParaBaixo();
        } else {
            Util.mensagemAlerta("Operação não pode ser realizada em modo de alteração!");
        }
    }

    private void lblUpActionPerformed(ActionEvent evt) {
        // Moving a row up is refused in alteration mode.
        if (operacao == TipoOperacao.insercao) {
            moverParaCima();
        } else {
            Util.mensagemAlerta("Operação não pode ser realizada em modo de alteração!");
        }

    }

    private void lblBuscarProcessoMouseClicked(MouseEvent evt) {
        // The table is rebuilt after the search so its columns follow the modality of the process
        // just chosen.
        buscarProcesso();
        iniciarTabela();
    }

    private void lblRemoverMouseClicked(MouseEvent evt) {
        String[] opcoes = {"Sim", "Não"};
        // showOptionDialog returns the index of the chosen option. "Sim" at index 0 equals
        // YES_OPTION; "Não" gives 1 and closing the dialog gives -1.
        if (JOptionPane.showOptionDialog(this, "Deseja remover o(s) item(s) selecionado(s)?", "Confirmacao",
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, opcoes, opcoes[0]) == JOptionPane.YES_OPTION) {
            // A single row goes through ModeloTeclas to removerItem(true), which asks for
            // confirmation again. Several rows are removed one at a time with removerItem(false),
            // which does not ask.
            if (tblItem.getSelectedRows().length == 1) {
                modeloTeclas.invocarRemover();
            } else {
                int[] aux_index = tblItem.getSelectedRows();
                for (int i = 0; i < aux_index.length; i++) {
                    // Each removal reloads the table and moves the later rows up by one, so the
                    // i-th saved index is reduced by i. Selected rows 2, 5 and 7 are therefore
                    // picked in turn as 2, 4 and 5. This relies on getSelectedRows returning
                    // indices in ascending order.
                    tblItem.setRowSelectionInterval(aux_index[i] - i, aux_index[i] - i);
                    removerItem(false);
                }
            }
        }
    }

    private void lblCancelarMouseClicked(MouseEvent evt) {
        modeloTeclas.invocarCancelar();
    }

    private void lblSalvarMouseClicked(MouseEvent evt) {
        modeloTeclas.invocarSalvar();
    }

    private void lblAlterarMouseClicked(MouseEvent evt) {
        modeloTeclas.invocarAlterar();
    }

    private void lblInserirMouseClicked(MouseEvent evt) {
        modeloTeclas.invocarInserir();
    }

    private void formFocusGained(FocusEvent evt) {
        txtCodigo.requestFocus();
    }

    private void btnSalvarNovoActionPerformed(ActionEvent evt) {
        salvarRegistro(true);
    }

    private void btnCancelarActionPerformed(ActionEvent evt) {
        cancelar();
    }

    private void btnSalvarFecharActionPerformed(ActionEvent evt) {
        // lblSalvar is enabled only while a row is open for insertion or alteration. That row is
        // written first, and then salvarRegistro commits and closes the screen.
        if (lblSalvar.isEnabled()) {
            modeloTeclas.invocarSalvar();
        }
        salvarRegistro(false);
    }

    private void txtCodigoKeyPressed(KeyEvent evt) {
    }

    private void lblAlteraValoresMouseClicked(MouseEvent evt) {
        // The bulk change of bids and criteria needs at least one row. The values from the modal
        // DlgPrecoLance are applied only when it reports isAtualizar.
        if (eddyModel.isEmpty()) {
            Util.mensagemAlerta("Lista Vazia!");
        } else {
            DlgPrecoLance dlgPrecoLance = new DlgPrecoLance(null);
            dlgPrecoLance.setModal(true);
            dlgPrecoLance.setVisible(true);
            if (dlgPrecoLance.isAtualizar()) {
                atualizarLista(dlgPrecoLance.getLance(), dlgPrecoLance.getCriterio());
            }
        }

    }

    private void txtFaseActionPerformed(ActionEvent evt) {
        // Index 0 is phase 1 and index 1 is phase 2. An item saved in phase 1 already gets a
        // phase-2 twin with quantity 0 from salvarItem, and inserting is disabled while phase 2 is
        // shown. The table is then reloaded for the chosen phase.
        if (txtFase.getSelectedIndex() == 1) {
            lblInserir.setEnabled(false);
        } else {
            lblInserir.setEnabled(true);
        }
        this.preencherTabela(0);
    }
    /**
     * Set when Enter is pressed in the Material column or its editor. The model's setValueAt reads
     * and clears it for column 2, and then opens the material search instead of storing the typed
     * text.
     */
    private boolean enter_pressed = false;
    /**
     * Set by removerItem once an item row is confirmed gone. salvarRegistro checks it only in
     * alteration mode, where it renumbers ORDEM before committing.
     */
    private boolean reordenaItens = false;
    /**
     * Lot editor of the latest Definir Lote click. It is kept in a field because the dialog
     * callback reads its result and its item id.
     */
    private MemorialLoteCad mlc;
    /**
     * Savepoint taken before the lot editor opens. The callback rolls back to it when no lot was
     * chosen.
     */
    private Savepoint sav;
    /**
     * Transaction obtained from acesso.novaTransacao(). This screen's reads and writes go through
     * it, so rows written but not yet committed are seen by later queries here. salvarRegistro
     * commits and closes it, cancelar rolls it back and closes it, and novoRegistro opens the next
     * one.
     */
    private EddyConnection connection;
    /**
     * Recreated, together with its model and editors, by each call to iniciarTabela.
     */
    private JTable tblItem;
    private EddyFormattedTextField edtCodMaterial;
    private EddyNumericField edtQuantidade;
    private EddyNumericField edtReducao;
    private EddyNumericField edtReferencia;
    private JComboBox edtCriterio;
    private JTextField edtMaterial;
    private JTextField edtUnidade;
    /**
     * Column positions are fixed and used throughout: 0 Ordem, 1 masked material code, 2 material
     * text, 3 quantity as formatted text and 4 unit. With modality 7 there are also 5 minimum bid
     * reduction, 6 criterion label and 7 reference price. Several methods detect the modality-7
     * columns by checking for a getColumnCount above 5.
     */
    private EddyTableModel eddyModel;
    /**
     * Holds the row state (NAVEGACAO, INSERCAO or ALTERACAO). Its hooks call inserirItem,
     * salvarItem, cancelarItem, removerItem and alterarItem and take each return value as the next
     * state.
     */
    private ModeloTeclas modeloTeclas;
    /**
     * Row open for insertion or alteration. inserirItem and alterarItem set it, salvarItem and
     * cancelarItem clear it, so it is null while navigating.
     */
    private EddyTableModel.Row linhaEdicao;
    /**
     * Copy of the cell values that alterarItem takes before editing. cancelarItem restores the row
     * from it, and salvarItem reads the old material code from it.
     */
    private EddyTableModel.Row linhaAntiga;

    /**
     * The phase controls and the bulk bid link start hidden. The transaction is opened before
     * iniciarCadastro because loading the process and its rows already queries the connection.
     */
    public MemorialCad(Acesso acesso, String[] valorChavePrimaria) {
        super(acesso);
        this.acesso = acesso;
        initComponents();
        lbFase.setVisible(false);
        txtFase.setVisible(false);
        lblAlteraValores.setVisible(false);
        connection = acesso.novaTransacao();
        iniciarCadastro(valorChavePrimaria);
    }

    /**
     * Reads the EXCLUIDA flag of the requisition for the current órgão and exercício. "S" means
     * removed and returns true; any other value, or no row at all, returns false. SQL failures are
     * rethrown unchecked. Because the import thread calls this outside any try, such an exception
     * leaves its run method.
     */
    private boolean checkRemovedRCMS(int id_rcms) {
        String sql = "select EXCLUIDA from RCMS where ID_RCMS = " + id_rcms + " and " + "ID_ORGAO = " + Util.quotarStr(Global.Orgao.id) + " and ID_EXERCICIO = " + Global.exercicio;
        ResultSet rs;
        try {
            rs = connection.createEddyStatement().executeQuery(sql);
            try {
                if (rs.next()) {
                    return Util.extrairStr(rs.getString(1)).equals("S");
                }
                return false;
            } finally {
                rs.getStatement().close();
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Same lookup for the BAIXA flag. The import sets it to 'S', and removerItem sets it back to
     * 'N' when the requisition has no item links left.
     */
    private boolean checkImportedRCMS(int id_rcms) {
        String sql = "select BAIXA from RCMS where ID_RCMS = " + id_rcms + " and " + "ID_ORGAO = " + Util.quotarStr(Global.Orgao.id) + " and ID_EXERCICIO = " + Global.exercicio;
        ResultSet rs;
        try {
            rs = connection.createEddyStatement().executeQuery(sql);
            try {
                if (rs.next()) {
                    return Util.extrairStr(rs.getString(1)).equals("S");
                }
                return false;
            } finally {
                rs.getStatement().close();
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Writes the same reduction text into column 5 and the same criterion label into column 6 of
     * every row. It then stores both values in the item rows found through chave_tabela, one
     * UPDATE per row.
     */
    private void atualizarLista(String lance, int criterio) {
        for (int i = 0; i < eddyModel.getRowCount(); i++) {
            eddyModel.setValueAt(lance, i, 5);
            // The combo holds its four Valor entries in code order 0 to 3, so each code is also
            // its index. For example, criterio 2 selects "Pço Unit/Red Porcentagem".
            eddyModel.setValueAt(edtCriterio.getItemAt(criterio), i, 6);
            eddyModel.fireTableRowsUpdated(i, i);
            int id_processo_item = (Integer) chave_tabela.get(i);
            try {
                // The text is trimmed and passed through BigDecimal so it is written as a plain
                // decimal; for example, "0.0100" stays 0.0100. A null bid writes SQL null. Text
                // that BigDecimal rejects throws NumberFormatException, which is printed and skips
                // that row's UPDATE.
                String valorLance = lance == null ? "null" : new BigDecimal(lance.trim()).toPlainString();
                String sql = "update OBTANIX_PROCESSO_ITEM set REDUCAO =" + valorLance + "," + " CRITERIO=" + criterio + " where ID_PROCESSO_ITEM = " + id_processo_item;
                Statement s = connection.createEddyStatement();
                s.executeUpdate(sql);
                s.close();
            } catch (SQLException | NumberFormatException ex) {
                ex.printStackTrace();
            }
        }
        Util.mensagemInformacao("Lista Atualizada!");
    }

    // desfaz a requisição importada pela metade e volta a tabela ao que ficou gravado
    private void desfazerImportacao(Savepoint inicio, int id_rcms, Exception e) {
        // Only the work done since inicio is undone, so requisitions finished earlier in the same
        // run, and the screen's other edits, remain. The model may already hold rows and keys for
        // lines the rollback discarded. preencherTabela(0) rebuilds the rows, chave_tabela and
        // current_itens from what is left.
        try {
            connection.rollback(inicio);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        preencherTabela(0);
        Util.mensagemErro("Falha ao importar a requisição " + id_rcms + "!\n" + e.getMessage());
    }

    /**
     * Builds, without starting it, the thread that imports the selected requisitions one by one.
     * Removed requisitions are only logged. Already imported ones are imported again only after
     * the user confirms. Ones whose lines are all already in this process are skipped, and the
     * rest are imported. Each outcome adds one line to the log shown at the end.
     */
    private void importRCMS(Vector selectedRCMS) {
        Vector auxSelectedRCMS = selectedRCMS;
        t1 = new Thread() {

            public void run() {
                // Holds one text line per requisition, such as "123 - OK!", and DlgImportarLOG
                // shows it when the loop ends.
                Vector resultLog = new Vector();
                for (int i = 0; i < auxSelectedRCMS.size(); i++) {
                    // Declared once per requisition. The value -1 means "not set" and is stored as
                    // it is. Once a new modality-7 item sets these values, later new items of the
                    // same requisition keep them.
                    int criterio = -1;
                    double reducao = -1;
                    // Vector entries are read through toString, so both the text "123" and an
                    // Integer 123 give 123.
                    int id_rcms = Integer.parseInt(auxSelectedRCMS.get(i).toString());
                    if (checkRemovedRCMS(id_rcms)) {
                        resultLog.add(auxSelectedRCMS.get(i) + " - Removida!");
                    }
                    else if (checkImportedRCMS(id_rcms)) {
                        // The progress window is closed before the confirmation. A new one is
                        // shown only when the user agrees to import the requisition again.
                        dlgProgress.dispose();
                        if (Util.confirmado("Rcms Nº. " + id_rcms + " já importada, deseja importá-la novamente?")) {
                            dlgProgress = new DlgProgresso(null, 0, 0);
                            dlgProgress.setIndeterminado(true);
                            dlgProgress.setVisible(true);
                            dlgProgress.getLabel().setText("IMPORTANDO REQUISIÇÃO");
                            String sql = "select id_material, descricao, unidade, quantidade \n"
                                    + "FROM RCMS_ITEM WHERE ID_RCMS = " + auxSelectedRCMS.get(i) + "\n"
                                    + "AND ID_EXERCICIO = " + Global.exercicio + "\n"
                                    + "AND ID_ORGAO = " + Util.quotarStr(Global.Orgao.id) + "\n"
                                    + "ORDER BY ID_REGRCMS";
                            System.out.println(sql);
                            Savepoint inicio = null;
                            try {
                                // Each requisition gets its own savepoint, so a failure rolls back
                                // only that requisition's writes.
                                inicio = connection.setSavepoint();
                                ResultSet qry = connection.createEddyStatement().executeQuery(sql);
                                while (qry.next()) {
                                    // material já presente na tabela: soma a quantidade; senão cai no catch e insere um item novo
                                    try {
                                        // Merge path for a material already in the table. A link
                                        // row records this requisition's share, and the item's
                                        // quantity becomes the old cell value plus that share. For
                                        // example, 20 plus 5 gives 25 in both the cell and
                                        // QUANTIDADE.
                                        int line = current_itens.get(qry.getString(1));
                                        double old_quantity = Util.parseBrStrToDouble(eddyModel.getValueAt(line, 3).toString());
                                        int id_processo_item = (Integer) chave_tabela.get(line);
                                        sql = "insert into obtanix_memorial_rcms (id_processo_item, id_rcms, quantidade) values (" + id_processo_item + ", " + auxSelectedRCMS.get(i) + ", " + qry.getDouble(4) + ")";
                                        System.out.println(sql);
                                        Statement s = connection.createEddyStatement();
                                        s.executeUpdate(sql);
                                        s.close();
                                        eddyModel.setValueAt(Util.formatarDecimal("#,##0.00", qry.getDouble(4) + old_quantity), line, 3);
                                        sql = "update OBTANIX_PROCESSO_ITEM set QUANTIDADE=" + (qry.getDouble(4) + old_quantity) + " where ID_PROCESSO_ITEM = " + id_processo_item;
                                        s = connection.createEddyStatement();
                                        s.executeUpdate(sql);
                                        s.close();
                                        eddyModel.fireTableDataChanged();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        String id_material = null;
                                        String descricao = null;
                                        String unidade = null;
                                        String id_material_quot = null;
                                        Double quantidade = null;
                                        if (qry.getObject(1) != null) {
                                            id_material = qry.getString(1);
                                            id_material_quot = Util.quotarStr(id_material);
                                        }
                                        if (qry.getObject(2) != null) {
                                            descricao = qry.getString(2);
                                        }
                                        // When configuration entry 13 equals 1, the requisition's
                                        // text is replaced by the stock material's DESCRICAO.
                                        // getDescricaoMaterial and procurarMaterial use the same
                                        // switch.
                                        int usarDescricao = Util.extrairInteiro(Global.configuracao[13]);
                                        if (usarDescricao == 1) {
                                            String sql_desc = "SELECT DESCRICAO FROM ESTOQUE_MATERIAL WHERE ID_MATERIAL = " + Util.quotarStr(qry.getString(1));
                                            EddyDataSource.Query qry_desc = acesso.newQuery(sql_desc);
                                            if (qry_desc.next()) {
                                                descricao = qry_desc.getString(1);
                                            }
                                        }
                                        if (qry.getObject(3) != null) {
                                            unidade = qry.getString(3);
                                        }
                                        if (qry.getObject(4) != null) {
                                            quantidade = qry.getDouble(4);
                                        }
                                        EddyTableModel.Row r = eddyModel.addRow();
                                        r.getCell(0).setEditable(false);
                                        // Read after addRow, so it is the 1-based position of the
                                        // new last row. With 4 rows it is 5, and the key goes to
                                        // chave_tabela index 4.
                                        int ordem = eddyModel.getRowCount();
                                        r.setCellData(0, ordem);
                                        r.getCell(0).setEditable(false);
                                        if (id_material != null) {
                                            r.setCellData(1, Util.mascarar("###.####", id_material));
                                        } else {
                                            r.setCellData(1, null);
                                        }
                                        r.setCellData(2, descricao);
                                        r.setCellData(3, Util.formatarDecimal("#,##0.00", quantidade));
                                        r.setCellData(4, unidade);
                                        // The next id is the highest stored ID_PROCESSO_ITEM plus
                                        // 1, read inside this transaction so items inserted
                                        // earlier in the run count. With a highest id of 57 the
                                        // item gets 58, and in phase mode its twin gets 59.
                                        sql = "select coalesce(max(ID_PROCESSO_ITEM), 0) + 1 from OBTANIX_PROCESSO_ITEM";
                                        ResultSet rs = connection.createEddyStatement().executeQuery(sql);
                                        rs.next();
                                        int id_processo_item = rs.getInt(1);
                                        rs.getStatement().close();
                                        // Modality-7 items start with criterion 0, which is the
                                        // first combo label, and a reduction of 0.01.
                                        if (processo.getId_modalidade() == 7) {
                                            criterio = 0;
                                            reducao = 0.01;
                                            r.setCellData(6, edtCriterio.getItemAt(0).toString());
                                            r.setCellData(5, reducao);
                                        }
                                        double referencia = -1;
                                        // More than 5 columns means the modality-7 columns exist.
                                        // If configuration entry 15 is "0" or "null", the price is
                                        // the unit price of the material's most recent purchase
                                        // item, the one with the highest id_itemcompra. Otherwise
                                        // the average quoted VALOR of this requisition line is
                                        // divided by the line's QUANTIDADE, and 0.005 is added
                                        // before Util.truncarValor with 4 places; 100 over 3 gives
                                        // 33.3383… before that call. With no matching row the
                                        // price stays -1.
                                        if (eddyModel.getColumnCount() > 5) {
                                            if (Global.configuracao[15].equals("0") || Global.configuracao[15].equals("null")) {
                                                sql = "select ci.vl_unitario from compra_item ci where ci.id_itemcompra=(select max(id_itemcompra) from compra_item where id_material=" + id_material_quot + ")";
                                                rs = connection.createEddyStatement().executeQuery(sql);
                                                if (rs.next()) {
                                                    referencia = rs.getDouble(1);
                                                }
                                                rs.getStatement().close();
                                                rs.close();
                                            } else {
                                                sql = "select RI.ID_MATERIAL, AVG(RFI.VALOR), RI.QUANTIDADE FROM RCMS_ITEM RI INNER JOIN RCMS_FORNECE_ITEM RFI ON\n"
                                                        + " (RI.ID_REGRCMS = RFI.ID_REGRCMS)\n"
                                                        + " AND RFI.ID_RCMS=" + id_rcms + "\n"
                                                        + " AND RI.ID_MATERIAL=" + id_material_quot + "\n"
                                                        + " and RFI.ID_ORGAO=" + Util.quotarStr(Global.Orgao.id) + "\n"
                                                        + " AND RFI.ID_EXERCICIO=" + Global.exercicio + "\n"
                                                        + " GROUP BY 1, 3";
                                                rs = connection.createEddyStatement().executeQuery(sql);
                                                if (rs.next()) {
                                                    referencia = Util.truncarValor((rs.getDouble(2) / rs.getDouble(3)) + 0.005, 4);
                                                }
                                                rs.getStatement().close();
                                                rs.close();
                                            }
                                            r.setCellData(7, referencia);
                                        }
                                        // Single quotes inside the description and unit are
                                        // doubled so each literal stays closed; D'água becomes
                                        // D''água.
                                        sql = "insert into OBTANIX_PROCESSO_ITEM (ID_PROCESSO_ITEM, ID_PROCESSO, ID_MODALIDADE, ID_MATERIAL, ID_EXERCICIO, ID_ORGAO, ORDEM, QUANTIDADE, REDUCAO, CRITERIO, REFERENCIA, DESCRICAO, UNIDADE) VALUES ("
                                                + id_processo_item + ", "
                                                + processo.getId_processo() + ", "
                                                + processo.getId_modalidade() + ", "
                                                + id_material_quot + ", "
                                                + Global.exercicio + ", "
                                                + Util.quotarStr(Global.Orgao.id) + ", "
                                                + ordem + ", "
                                                + quantidade + ","
                                                + reducao + ","
                                                + criterio + ","
                                                + referencia + ", "
                                                + "'" + String.valueOf(descricao).replace("'", "''") + "', "
                                                + "'" + String.valueOf(unidade).replace("'", "''") + "')";
                                        // With the phase selector visible, the item is written
                                        // right away for the selected phase (index + 1). The
                                        // statement left in sql for the shared execution below
                                        // becomes its twin, with id + 1, quantity 0 and the next
                                        // phase.
                                        if (txtFase.isVisible()) {
                                            sql = "insert into OBTANIX_PROCESSO_ITEM (ID_PROCESSO_ITEM, ID_PROCESSO, ID_MODALIDADE, ID_MATERIAL, ID_EXERCICIO, ID_ORGAO, ORDEM, QUANTIDADE, REDUCAO, CRITERIO, REFERENCIA, DESCRICAO, UNIDADE, FASE) VALUES ("
                                                    + id_processo_item + ", "
                                                    + processo.getId_processo() + ", "
                                                    + processo.getId_modalidade() + ", "
                                                    + id_material_quot + ", "
                                                    + Global.exercicio + ", "
                                                    + Util.quotarStr(Global.Orgao.id) + ", "
                                                    + ordem + ", "
                                                    + quantidade + ","
                                                    + reducao + ","
                                                    + criterio + ","
                                                    + referencia + ", "
                                                    + "'" + String.valueOf(descricao).replace("'", "''") + "', "
                                                    + "'" + String.valueOf(unidade).replace("'", "''") + "', "
                                                    + (txtFase.getSelectedIndex() + 1) + ")";
                                            Statement s = connection.createEddyStatement();
                                            s.executeUpdate(sql);
                                            s = new EddyStatement(acesso.getEddyConexao(), acesso.getSgbd());
                                            s.executeUpdate(sql);
                                            s.close();
                                            sql = "insert into OBTANIX_PROCESSO_ITEM (ID_PROCESSO_ITEM, ID_PROCESSO, ID_MODALIDADE, ID_MATERIAL, ID_EXERCICIO, ID_ORGAO, ORDEM, QUANTIDADE, REDUCAO, CRITERIO, REFERENCIA, DESCRICAO, UNIDADE, FASE) VALUES ("
                                                    + (id_processo_item + 1) + ", "
                                                    + processo.getId_processo() + ", "
                                                    + processo.getId_modalidade() + ", "
                                                    + id_material_quot + ", "
                                                    + Global.exercicio + ", "
                                                    + Util.quotarStr(Global.Orgao.id) + ", "
                                                    + ordem + ", "
                                                    + "0, "
                                                    + reducao + ","
                                                    + criterio + ","
                                                    + referencia + ", "
                                                    + "'" + String.valueOf(descricao).replace("'", "''") + "', "
                                                    + "'" + String.valueOf(unidade).replace("'", "''") + "', "
                                                    + (txtFase.getSelectedIndex() + 2) + ")";
                                        }
                                        System.out.println(sql);
                                        Statement s = connection.createEddyStatement();
                                        s.executeUpdate(sql);
                                        s.close();
                                        // Links the new item to this requisition with the line's
                                        // quantity. removerItem later reads these links to decide
                                        // whether to reset BAIXA.
                                        sql = "INSERT INTO OBTANIX_MEMORIAL_RCMS (ID_PROCESSO_ITEM, ID_RCMS, quantidade) VALUES (" + id_processo_item + ", " + id_rcms + ", " + quantidade + ")";
                                        s = connection.createEddyStatement();
                                        s.executeUpdate(sql);
                                        s.close();
                                        // The key and the code are registered at once. A later
                                        // line with the same material, in this requisition or a
                                        // later one, then merges into this row instead of creating
                                        // another item.
                                        chave_tabela.put(ordem - 1, id_processo_item);
                                        if (id_material != null) {
                                            current_itens.put(id_material, eddyModel.getRowCount() - 1);
                                        }
                                        eddyModel.fireTableRowsInserted(ordem - 1, ordem - 1);
                                    }
                                }
                                qry.getStatement().close();
                                // Both flags are set only after every line has succeeded, and
                                // still inside the savepoint, so a failure in either update rolls
                                // them back along with the lines. checkImportedRCMS reads BAIXA =
                                // 'S' on the next import.
                                sql = "update RCMS set BAIXA = 'S' where ID_RCMS = " + auxSelectedRCMS.get(i) + " and ID_ORGAO = " + Util.quotarStr(Global.Orgao.id) + " and ID_EXERCICIO = " + Global.exercicio;
                                Statement s = connection.createEddyStatement();
                                s.executeUpdate(sql);
                                s.close();
                                String sql_atualiza = "update RCMS set VIROU_OBTANIX = 'S' where ID_RCMS = " + auxSelectedRCMS.get(i) + " AND ID_ORGAO = " + Util.quotarStr(Global.Orgao.id) + " AND ID_EXERCICIO = " + Global.exercicio;
                                s = connection.createEddyStatement();
                                s.executeUpdate(sql_atualiza);
                                s.close();
                            } catch (Exception e) {
                                // After the rollback and reload, the requisition is logged as not
                                // imported and the loop moves on to the next id.
                                e.printStackTrace();
                                desfazerImportacao(inicio, id_rcms, e);
                                resultLog.add(auxSelectedRCMS.get(i) + " - Não importada!");
                                continue;
                            }
                            resultLog.add(auxSelectedRCMS.get(i) + " - Importada novamente!");
                        } else {
                            resultLog.add(auxSelectedRCMS.get(i) + " - Já importada!");
                        }
                    }
                    else if (!checkDuplicatedRCMS(id_rcms)) {
                        String sql = "select id_material, descricao, unidade, quantidade \n"
                                + "FROM RCMS_ITEM WHERE ID_RCMS = " + auxSelectedRCMS.get(i) + "\n"
                                + "AND ID_EXERCICIO = " + Global.exercicio + "\n"
                                + "AND ID_ORGAO = " + Util.quotarStr(Global.Orgao.id) + "\n"
                                + "ORDER BY ID_REGRCMS";
                        System.out.println(sql);
                        Savepoint inicio = null;
                        try {
                            inicio = connection.setSavepoint();
                            ResultSet qry = connection.createEddyStatement().executeQuery(sql);
                            while (qry.next()) {
                                // material já presente na tabela: soma a quantidade; senão cai no catch e insere um item novo
                                try {
                                    // Same merge as in the reimport branch. The cell and
                                    // QUANTIDADE get the sum, while the link row records only this
                                    // line's share.
                                    int line = current_itens.get(qry.getString(1));
                                    double old_quantity = Util.parseBrStrToDouble(eddyModel.getValueAt(line, 3).toString());
                                    int id_processo_item = (Integer) chave_tabela.get(line);
                                    sql = "insert into obtanix_memorial_rcms (id_processo_item, id_rcms, quantidade) values (" + id_processo_item + ", " + auxSelectedRCMS.get(i) + ", " + qry.getDouble(4) + ")";
                                    System.out.println(sql);
                                    Statement s = connection.createEddyStatement();
                                    s.executeUpdate(sql);
                                    s.close();
                                    eddyModel.setValueAt(Util.formatarDecimal("#,##0.00", qry.getDouble(4) + old_quantity), line, 3);
                                    sql = "update OBTANIX_PROCESSO_ITEM set QUANTIDADE=" + (qry.getDouble(4) + old_quantity) + " where ID_PROCESSO_ITEM = " + id_processo_item;
                                    s = connection.createEddyStatement();
                                    s.executeUpdate(sql);
                                    s.close();
                                    eddyModel.fireTableDataChanged();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    String id_material = null;
                                    String descricao = null;
                                    String unidade = null;
                                    String id_material_quot = null;
                                    Double quantidade = null;
                                    if (qry.getObject(1) != null) {
                                        id_material = qry.getString(1);
                                        id_material_quot = Util.quotarStr(id_material);
                                    }
                                    if (qry.getObject(2) != null) {
                                        descricao = qry.getString(2);
                                    }
                                    int usarDescricao = Util.extrairInteiro(Global.configuracao[13]);
                                    if (usarDescricao == 1) {
                                        String sql_desc = "SELECT DESCRICAO FROM ESTOQUE_MATERIAL WHERE ID_MATERIAL = " + Util.quotarStr(qry.getString(1));
                                        EddyDataSource.Query qry_desc = acesso.newQuery(sql_desc);
                                        if (qry_desc.next()) {
                                            descricao = qry_desc.getString(1);
                                        }
                                    }
                                    if (qry.getObject(3) != null) {
                                        unidade = qry.getString(3);
                                    }
                                    if (qry.getObject(4) != null) {
                                        quantidade = qry.getDouble(4);
                                    }
                                    EddyTableModel.Row r = eddyModel.addRow();
                                    // Same 1-based position of the new last row as in the reimport
                                    // branch; its key goes to index ordem - 1.
                                    int ordem = eddyModel.getRowCount();
                                    r.setCellData(0, ordem);
                                    if (id_material != null) {
                                        r.setCellData(1, Util.mascarar("###.####", id_material));
                                    } else {
                                        r.setCellData(1, null);
                                    }
                                    r.setCellData(2, descricao);
                                    r.setCellData(3, Util.formatarDecimal("#,##0.00", quantidade));
                                    r.setCellData(4, unidade);
                                    sql = "select coalesce(max(ID_PROCESSO_ITEM), 0) + 1 from OBTANIX_PROCESSO_ITEM";
                                    ResultSet rs = connection.createEddyStatement().executeQuery(sql);
                                    rs.next();
                                    int id_processo_item = rs.getInt(1);
                                    rs.getStatement().close();
                                    double referencia = -1;
                                    // For modality 7 the reduction is also shown in Brazilian
                                    // format in column 5, the criterion label in column 6, and the
                                    // reference price in column 7. For other modalities these stay
                                    // at -1.
                                    if (processo.getId_modalidade() == 7) {
                                        criterio = 0;
                                        reducao = 0.0001;
                                        r.setCellData(5, Util.parseSqlToBrFloat(reducao));
                                        r.setCellData(6, edtCriterio.getItemAt(0).toString());
                                        if (Global.configuracao[15].equals("0") || Global.configuracao[15].equals("null")) {
                                            sql = "select ci.vl_unitario from compra_item ci where ci.id_itemcompra=(select max(id_itemcompra) from compra_item where id_material=" + id_material_quot + ")";
                                            rs = connection.createEddyStatement().executeQuery(sql);
                                            if (rs.next()) {
                                                referencia = rs.getDouble(1);
                                            }
                                            rs.getStatement().close();
                                            rs.close();
                                        } else {
                                            // Zero quotes are left out of the average. For
                                            // example, quotes of 0, 90 and 110 average 100 rather
                                            // than about 66.67. The average is divided by the
                                            // line's QUANTIDADE without adding 0.005.
                                            sql = "select RI.ID_MATERIAL, AVG(RFI.VALOR), RI.QUANTIDADE FROM RCMS_ITEM RI INNER JOIN RCMS_FORNECE_ITEM RFI ON\n"
                                                    + " (RI.ID_REGRCMS = RFI.ID_REGRCMS)\n"
                                                    + " AND RFI.ID_RCMS=" + id_rcms + "\n"
                                                    + " AND RI.ID_MATERIAL=" + id_material_quot + "\n"
                                                    + " and RFI.ID_ORGAO=" + Util.quotarStr(Global.Orgao.id) + "\n"
                                                    + " AND RFI.ID_EXERCICIO=" + Global.exercicio + "\n"
                                                    + " AND RFI.VALOR > 0 "
                                                    + "\n GROUP BY 1, 3";
                                            rs = connection.createEddyStatement().executeQuery(sql);
                                            if (rs.next()) {
                                                referencia = Util.truncarValor((rs.getDouble(2) / rs.getDouble(3)), 4);
                                            }
                                            rs.getStatement().close();
                                            rs.close();
                                        }
                                        r.setCellData(7, referencia);
                                    }
                                    // Same columns as salvarItem's insert. A reduction and
                                    // criterion of -1 mark values that are not set for processes
                                    // outside modality 7.
                                    sql = "insert into OBTANIX_PROCESSO_ITEM (ID_PROCESSO_ITEM, ID_PROCESSO, ID_MODALIDADE, ID_MATERIAL, ID_EXERCICIO, ID_ORGAO, ORDEM, QUANTIDADE, REDUCAO, CRITERIO, REFERENCIA, DESCRICAO, UNIDADE) VALUES ("
                                            + id_processo_item + ", "
                                            + processo.getId_processo() + ", "
                                            + processo.getId_modalidade() + ", "
                                            + id_material_quot + ", "
                                            + Global.exercicio + ", "
                                            + Util.quotarStr(Global.Orgao.id) + ", "
                                            + ordem + ", "
                                            + quantidade + ","
                                            + reducao + ","
                                            + criterio + ","
                                            + referencia + ", "
                                            + "'" + String.valueOf(descricao).replace("'", "''") + "', "
                                            + "'" + String.valueOf(unidade).replace("'", "''") + "')";
                                    if (txtFase.isVisible()) {
                                        sql = "insert into OBTANIX_PROCESSO_ITEM (ID_PROCESSO_ITEM, ID_PROCESSO, ID_MODALIDADE, ID_MATERIAL, ID_EXERCICIO, ID_ORGAO, ORDEM, QUANTIDADE, REDUCAO, CRITERIO, REFERENCIA, DESCRICAO, UNIDADE, FASE) VALUES ("
                                                + id_processo_item + ", "
                                                + processo.getId_processo() + ", "
                                                + processo.getId_modalidade() + ", "
                                                + id_material_quot + ", "
                                                + Global.exercicio + ", "
                                                + Util.quotarStr(Global.Orgao.id) + ", "
                                                + ordem + ", "
                                                + quantidade + ","
                                                + reducao + ","
                                                + criterio + ","
                                                + referencia + ", "
                                                + "'" + String.valueOf(descricao).replace("'", "''") + "', "
                                                + "'" + String.valueOf(unidade).replace("'", "''") + "', "
                                                + (txtFase.getSelectedIndex() + 1) + ")";
                                        Statement s = connection.createEddyStatement();
                                        s.executeUpdate(sql);
                                        s.close();
                                        sql = "insert into OBTANIX_PROCESSO_ITEM (ID_PROCESSO_ITEM, ID_PROCESSO, ID_MODALIDADE, ID_MATERIAL, ID_EXERCICIO, ID_ORGAO, ORDEM, QUANTIDADE, REDUCAO, CRITERIO, REFERENCIA, DESCRICAO, UNIDADE, FASE) VALUES ("
                                                + (id_processo_item + 1) + ", "
                                                + processo.getId_processo() + ", "
                                                + processo.getId_modalidade() + ", "
                                                + id_material_quot + ", "
                                                + Global.exercicio + ", "
                                                + Util.quotarStr(Global.Orgao.id) + ", "
                                                + ordem + ", "
                                                + "0, "
                                                + reducao + ","
                                                + criterio + ","
                                                + referencia + ", "
                                                + "'" + String.valueOf(descricao).replace("'", "''") + "', "
                                                + "'" + String.valueOf(unidade).replace("'", "''") + "', "
                                                + (txtFase.getSelectedIndex() + 2) + ")";
                                    }
                                    System.out.println(sql);
                                    Statement s = connection.createEddyStatement();
                                    s.executeUpdate(sql);
                                    s.close();
                                    sql = "INSERT INTO OBTANIX_MEMORIAL_RCMS (ID_PROCESSO_ITEM, ID_RCMS, quantidade) VALUES (" + id_processo_item + ", " + id_rcms + ", " + quantidade + ")";
                                    s = connection.createEddyStatement();
                                    s.executeUpdate(sql);
                                    s.close();
                                    // As in the reimport branch, registering the key and the code
                                    // lets later lines of the same material merge into this row.
                                    chave_tabela.put(ordem - 1, id_processo_item);
                                    if (id_material != null) {
                                        current_itens.put(id_material, eddyModel.getRowCount() - 1);
                                    }
                                    eddyModel.fireTableRowsInserted(ordem - 1, ordem - 1);
                                }
                            }
                            // The line query is closed before the requisition is marked as
                            // imported; both flag updates stay inside this requisition's
                            // savepoint.
                            qry.getStatement().close();
                            sql = "update RCMS set BAIXA = 'S' where ID_RCMS = " + auxSelectedRCMS.get(i) + " and ID_ORGAO = " + Util.quotarStr(Global.Orgao.id) + " and ID_EXERCICIO = " + Global.exercicio;
                            Statement s = connection.createEddyStatement();
                            s.executeUpdate(sql);
                            s.close();
                            String sql_atualiza = "update RCMS set VIROU_OBTANIX = 'S' where ID_RCMS = " + auxSelectedRCMS.get(i) + " AND ID_ORGAO = " + Util.quotarStr(Global.Orgao.id) + " AND ID_EXERCICIO = " + Global.exercicio;
                            s = connection.createEddyStatement();
                            s.executeUpdate(sql_atualiza);
                            s.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                            desfazerImportacao(inicio, id_rcms, e);
                            resultLog.add(auxSelectedRCMS.get(i) + " - Não importada!");
                            continue;
                        }
                        resultLog.add(auxSelectedRCMS.get(i) + " - OK!");
                    } else {
                        resultLog.add(auxSelectedRCMS.get(i) + " - Já Inclusa!");
                    }
                }
                // The log lists every requisition of the run, whatever its outcome, in selection
                // order.
                dlgProgress.dispose();
                DlgImportarLOG log = new DlgImportarLOG(resultLog);
                log.setVisible(true);
            }
        };
    }

    // verdadeiro quando todos os itens da requisição já estão no memorial ou em lotes do processo
    private boolean checkDuplicatedRCMS(int rcms) {
        // A requisition with 5 lines, 3 linked in the memorial and 2 in lots of this process,
        // gives 5 = 3 + 2 and counts as included. One with no lines gives 0 = 0 + 0 and is also
        // skipped. Any exception returns false, which lets the import go ahead.
        try {
            String sql = "select count(id_regrcms) from rcms_item where ID_RCMS=" + rcms + " AND ID_EXERCICIO=" + Global.exercicio + " AND ID_ORGAO=" + Util.quotarStr(Global.Orgao.id);
            ResultSet qry1 = connection.createEddyStatement().executeQuery(sql);
            sql = "select count(id_processo_item) from obtanix_memorial_rcms where id_rcms=" + rcms + " and ID_PROCESSO_ITEM IN"
                    + " (SELECT ID_PROCESSO_ITEM FROM OBTANIX_PROCESSO_ITEM "
                    + " WHERE ID_PROCESSO=" + processo.getId_processo()
                    + " AND ID_MODALIDADE=" + processo.getId_modalidade()
                    + " AND ID_ORGAO=" + Util.quotarStr(Global.Orgao.id)
                    + " AND ID_EXERCICIO=" + Global.exercicio + ")";
            System.out.println(sql);
            ResultSet qry2 = connection.createEddyStatement().executeQuery(sql);
            sql = "select count(id_lote_item) from obtanix_lote_rcms where id_rcms=" + rcms
                    + " and id_processo_item in (SELECT ID_PROCESSO_ITEM FROM OBTANIX_PROCESSO_ITEM "
                    + " where ID_PROCESSO=" + processo.getId_processo()
                    + " AND ID_MODALIDADE=" + processo.getId_modalidade()
                    + " AND ID_ORGAO=" + Util.quotarStr(Global.Orgao.id)
                    + " AND ID_EXERCICIO=" + Global.exercicio + ")";
            System.out.println(sql);
            ResultSet qry3 = connection.createEddyStatement().executeQuery(sql);
            qry1.next();
            qry2.next();
            qry3.next();
            if (qry1.getInt(1) == (qry2.getInt(1) + qry3.getInt(1))) {
                qry1.getStatement().close();
                qry2.getStatement().close();
                qry3.getStatement().close();
                return true;
            } else {
                qry1.getStatement().close();
                qry2.getStatement().close();
                qry3.getStatement().close();
                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Alternates between two views. In the stored-order view the arrows work and the link offers
     * alphabetical order. In the alphabetical view the arrows are disabled and the link offers the
     * requisition order back.
     */
    private void SwapOrderButton() {
        if (!lblUp.isEnabled()) {
            lblAlphabetical.setText("Ordem Alfabética");
            lblUp.setEnabled(true);
            lblDown.setEnabled(true);
        } else {
            lblAlphabetical.setText("Ordem RCMS");
            lblUp.setEnabled(false);
            lblDown.setEnabled(false);
        }
    }

    private void tblItemMouseClicked(MouseEvent evt) {
        atualizaObservacao(0);
    }

    /**
     * Loads OBSERVACAO for the row at the selected index plus indice. A missing key is
     * concatenated as null, so the query compares with null, returns no row and leaves the text as
     * it was.
     */
    private void atualizaObservacao(int indice) {
        try {
            ResultSet qry = connection.createEddyStatement().executeQuery("select observacao from obtanix_processo_item where id_processo_item=" + chave_tabela.get(tblItem.getSelectedRow() + indice));
            if (qry.next()) {
                txtObservacao.setText(qry.getString(1));
            }
            qry.getStatement().close();
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    private void tblItemKeyReleased(KeyEvent evt) {
        if (modeloTeclas.getStatusTabela() == StatusTabela.NAVEGACAO) {
            if (evt.getKeyCode() == KeyEvent.VK_DOWN) {
                atualizaObservacao(1);
            } else if (evt.getKeyCode() == KeyEvent.VK_UP) {
                atualizaObservacao(-1);
            }
        }
    }

    /**
     * Works only while navigating, and only when a row other than the first is selected. The two
     * rows' keys, current_itens indices, stored ORDEM, Ordem cells and model positions are all
     * swapped together, so every structure keeps the same row order.
     */
    private void moverParaCima() {
        if (modeloTeclas.getStatusTabela() == StatusTabela.NAVEGACAO
                && tblItem.getSelectedRow() != -1 && tblItem.getSelectedRow() != 0) {
            EddyTableModel.Row linhaAcima = eddyModel.getRow(tblItem.getSelectedRow() - 1);
            EddyTableModel.Row linhaSelecao = eddyModel.getRow(tblItem.getSelectedRow());
            int chaveSelecao = (Integer) chave_tabela.get(eddyModel.getRowIndex(linhaSelecao));
            int chaveAcima = (Integer) chave_tabela.get(eddyModel.getRowIndex(linhaAcima));
            chave_tabela.put(eddyModel.getRowIndex(linhaSelecao) - 1, chaveSelecao);
            chave_tabela.put(eddyModel.getRowIndex(linhaSelecao), chaveAcima);
            int s = eddyModel.getRowIndex(linhaSelecao);
            current_itens.replaceAll((m, l) -> l == s ? s - 1 : l == s - 1 ? s : l);
            // ORDEM is 1-based. Moving the 4th row (index 3) up gives it ORDEM 3 and gives the row
            // above ORDEM 4.
            String sql = "update OBTANIX_PROCESSO_ITEM set ORDEM = " + tblItem.getSelectedRow() + " where ID_PROCESSO_ITEM = " + chaveSelecao;
            acesso.executarUpdate(connection, sql);
            sql = "update OBTANIX_PROCESSO_ITEM set ORDEM = " + (tblItem.getSelectedRow() + 1) + " where ID_PROCESSO_ITEM = " + chaveAcima;
            acesso.executarUpdate(connection, sql);
            Integer aux = (Integer) linhaSelecao.getCell(0).getData();
            linhaSelecao.setCellData(0, linhaAcima.getCell(0).getData());
            linhaAcima.setCellData(0, aux);
            // Removing the upper row puts the selected row at the previous index. Adding the upper
            // row back at the old selected index places it just below. The selection then follows
            // the moved row.
            eddyModel.removeRow(linhaAcima);
            eddyModel.addRow(tblItem.getSelectedRow(), linhaAcima);
            eddyModel.fireTableRowsUpdated(tblItem.getSelectedRow() - 1, tblItem.getSelectedRow());
            int idx = tblItem.getSelectedRow() - 1;
            tblItem.getSelectionModel().setSelectionInterval(idx, idx);
        }
    }

    /**
     * Mirror of moverParaCima for the row below. It works only while navigating and never on the
     * last row.
     */
    private void moverParaBaixo() {
        if (modeloTeclas.getStatusTabela() == StatusTabela.NAVEGACAO
                && tblItem.getSelectedRow() != -1 && tblItem.getSelectedRow() < tblItem.getRowCount() - 1) {

            EddyTableModel.Row linhaAbaixo = eddyModel.getRow(tblItem.getSelectedRow() + 1);
            EddyTableModel.Row linhaSelecao = eddyModel.getRow(tblItem.getSelectedRow());
            int chaveSelecao = (Integer) chave_tabela.get(eddyModel.getRowIndex(linhaSelecao));
            int chaveAbaixo = (Integer) chave_tabela.get(eddyModel.getRowIndex(linhaAbaixo));
            chave_tabela.put(eddyModel.getRowIndex(linhaSelecao) + 1, chaveSelecao);
            chave_tabela.put(eddyModel.getRowIndex(linhaSelecao), chaveAbaixo);
            int s = eddyModel.getRowIndex(linhaSelecao);
            current_itens.replaceAll((m, l) -> l == s ? s + 1 : l == s + 1 ? s : l);
            // ORDEM é 1-based: a linha abaixo passa a ocupar a posição atual
            int linha = tblItem.getSelectedRow();
            linha++;
            // For example, moving the 3rd row (index 2) down makes linha 3; the selected item gets
            // ORDEM 4 and the one below gets ORDEM 3.
            String sql = "update OBTANIX_PROCESSO_ITEM set ORDEM = " + (linha + 1) + " where ID_PROCESSO_ITEM = " + chaveSelecao;
            acesso.executarUpdate(connection, sql);
            sql = "update OBTANIX_PROCESSO_ITEM set ORDEM = " + (linha) + " where ID_PROCESSO_ITEM = " + chaveAbaixo;
            acesso.executarUpdate(connection, sql);
            Integer aux = (Integer) linhaSelecao.getCell(0).getData();
            linhaSelecao.setCellData(0, linhaAbaixo.getCell(0).getData());
            linhaAbaixo.setCellData(0, aux);
            eddyModel.removeRow(linhaAbaixo);
            eddyModel.addRow(tblItem.getSelectedRow(), linhaAbaixo);
            eddyModel.fireTableRowsUpdated(tblItem.getSelectedRow(), tblItem.getSelectedRow() + 1);
            int idx = tblItem.getSelectedRow() + 1;
            tblItem.getSelectionModel().setSelectionInterval(idx, idx);
        }
    }

    /**
     * Opens the process search. A chosen process replaces the field, has its id quoted for direct
     * use in SQL, and is displayed. A null result leaves the current process untouched.
     */
    private void buscarProcesso() {
        DlgBuscaProcesso dlg = new DlgBuscaProcesso(connection, new DlgBuscaProcesso.Callback() {

            public void acao(DlgBuscaProcesso.Processo processo) {
                if (processo != null) {
                    MemorialCad.this.processo = processo;
                    processo.setId_processo(Util.quotarStr(processo.getId_processo()));
                    exibirProcesso(processo);
                }
            }
        });
        dlg.setExibirProcessosComItens(false);
        dlg.setVisible(true);
    }

    /**
     * Fills the process number, object and "modality id - name", built by SQL concatenation, and
     * disables the search link. When no row matches, the fields stay as they were. SQL errors are
     * rethrown unchecked.
     */
    private void exibirProcesso(DlgBuscaProcesso.Processo processo) {
        String sql = "select P.PROCESSO, P.OBJETO, P.ID_MODALIDADE || ' - ' || M.NOME, NULL as APLICAR_LEI from OBTANIX_PROCESSO P\n"
                + "inner join OBTANIX_MODALIDADE M on M.ID_MODALIDADE = P.ID_MODALIDADE\n"
                + "where P.ID_PROCESSO = " + processo.getId_processo()
                + " and P.ID_MODALIDADE = " + processo.getId_modalidade();
        try {
            ResultSet rs = connection.createEddyStatement().executeQuery(sql);
            if (rs.next()) {
                txtCodigo.setText(rs.getString(1));
                txtObjeto.setText(rs.getString(2));
                txtModalidade.setText(rs.getString(3));
                lblBuscarProcesso.setEnabled(false);
                if (rs.getString(4) != null && rs.getString(4).equals("S")) {
                    lbFase.setVisible(true);
                    txtFase.setVisible(true);
                }
            }
            rs.getStatement().close();
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Without a key the screen starts in insertion mode, asks for a process and builds an empty
     * table. With a key it starts in alteration mode and rebuilds the process from key parts 0
     * (process) and 1 (modality). It then shows the process and loads its rows in stored order.
     */
    private void iniciarCadastro(String[] valorChavePrimaria) {
        setTabela("obtanix_processo");
        getChavePrimaria().addCampo("id_processo", Types.VARCHAR, null);
        getChavePrimaria().addCampo("id_modalidade", Types.INTEGER, null);
        getChavePrimaria().addCampo("id_exercicio", Types.INTEGER, null);
        getChavePrimaria().addCampo("id_orgao", Types.VARCHAR, null);

        setValor(valorChavePrimaria);
        addContainer(pnlCentro);

        if (valorChavePrimaria == null) {
            operacao = TipoOperacao.insercao;
            buscarProcesso();
            iniciarTabela();
        } else {
            operacao = TipoOperacao.alteracao;
            lblBuscarProcesso.setEnabled(false);
            super.preencherCampos(true);
            processo = new DlgBuscaProcesso.Processo();
            processo.setId_modalidade(Integer.parseInt(getValor()[1]));
            processo.setId_processo(getValor()[0]);
            exibirProcesso(processo);
            iniciarTabela();
            preencherTabela(0);
        }
    }

    /**
     * The rollback discards everything this screen wrote since the last commit, including imports
     * and lot choices. SQL errors are ignored, so the screen always closes.
     */
    private void cancelar() {
        try {
            connection.rollback();
            connection.close();
        } catch (SQLException ex) {
        }

        fechar();
    }

    @Override
    public void fechar() {
        // The parent's closing runs before the optional callback.
        super.fechar();
        if (getCallback() != null) {
            getCallback().acao();
        }
    }

    /**
     * Insertion mode commits only after the user accepts that the item order becomes final;
     * declining leaves both the transaction and the screen open. Alteration mode commits without
     * asking, after first closing ORDEM gaps if items were removed. Insertion mode needs no
     * renumbering here, because removerItem reloads with preencherTabela(0), which rewrites ORDEM
     * as 1..n in that mode. After the commit, novo clears rows and keys and starts a new process;
     * otherwise the screen closes.
     */
    private void salvarRegistro(boolean novo) {
        if (operacao == TipoOperacao.insercao) {
            if (Util.confirmado("Atenção! Confirmando a ordem dos itens não é mais possível alterar! \nConfirma assim mesmo?")) {
                try {
                    connection.commit();
                    connection.close();
                } catch (SQLException ex) {
                    throw new RuntimeException(ex);
                }
                if (novo) {
                    eddyModel.clearRows(true);
                    chave_tabela.clear();
                    novoRegistro();
                } else {
                    fechar();
                }
            }
        } else {
            try {
                if (reordenaItens) {
                    reordenarItens(getValor()[0], getValor()[1], getValor()[2], getValor()[3]);
                }
                connection.commit();
                connection.close();
            } catch (SQLException ex) {
                throw new RuntimeException(ex);
            }
            if (novo) {
                eddyModel.clearRows(true);
                chave_tabela.clear();
                novoRegistro();
            } else {
                fechar();
            }
        }
    }
    /**
     * Maps each table row index to its ID_PROCESSO_ITEM. The keys must run 0..n-1 in model order.
     * Callers cast get to Integer, so a missing key ends as a NullPointerException once the value
     * is unboxed.
     */
    private Hashtable chave_tabela = new Hashtable();
    private JButton btnCancelar;
    private JButton btnSalvarFechar;
    private JButton btnSalvarNovo;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel8;
    private JScrollPane jScrollPane1;
    private JSeparator jSeparator5;
    private JSeparator jSeparator6;
    private JLabel lbFase;
    public EddyLinkLabel lbImportarRcms;
    public EddyLinkLabel lblListarRequisicoes;
    public EddyLinkLabel lblAlphabetical;
    public EddyLinkLabel lblAlteraValores;
    public EddyLinkLabel lblAlterar;
    private EddyLinkLabel lblBuscarProcesso;
    public EddyLinkLabel lblCancelar;
    public EddyLinkLabel lblDefinirLote;
    private JToggleButton lblDown;
    public EddyLinkLabel lblInserir;
    public EddyLinkLabel lblRemover;
    public EddyLinkLabel lblSalvar;
    private JToggleButton lblUp;
    private JPanel pnlBaixo;
    private JPanel pnlCentro;
    private JPanel pnlTopo;
    private JScrollPane scrlItem;
    private JTextField txtCodigo;
    private JComboBox txtFase;
    private JTextField txtModalidade;
    private JTextField txtObjeto;
    private JTextArea txtObservacao;

    /**
     * Without a process nothing is added and the state stays the same. Otherwise a new row is
     * appended, selected, made editable and coloured for insertion, and the state becomes
     * INSERCAO. Nothing is written to the database until salvarItem runs.
     */
    private StatusTabela inserirItem() {
        if (processo == null) {
            Util.mensagemAlerta("Selecione um processo!");
            return modeloTeclas.getStatusTabela();
        }
        linhaEdicao = eddyModel.addRow();
        int posicao = eddyModel.getRowIndex(linhaEdicao);
        linhaEdicao.setRowForeground(CorTabela.CorInsercao);
        eddyModel.fireTableRowsInserted(posicao, posicao);
        tblItem.setRowSelectionInterval(posicao, posicao);
        tblItem.setEditingRow(posicao);
        linhaEdicao.setRowEditable(true);
        // The new Ordem is the previous row's value plus 1, so a row after one showing 7 gets 8,
        // and an empty table starts at 1. The cell is locked because positions come from the row's
        // place in the model.
        if (posicao > 0) {
            linhaEdicao.setCellData(0, (Integer) eddyModel.getValueAt(posicao - 1, 0) + 1);
        } else {
            linhaEdicao.setCellData(0, 1);
        }
        linhaEdicao.getCell(0).setEditable(false);

        // Modality-7 rows start with the first criterion and a reduction of 0.01, and the bulk
        // change link becomes visible.
        if (processo.getId_modalidade() == 7) {
            linhaEdicao.setCellData(6, edtCriterio.getItemAt(0).toString());
            linhaEdicao.setCellData(5, Util.parseSqlToBrFloat(0.01));
            lblAlteraValores.setVisible(true);
        }
        eddyModel.fireTableRowsUpdated(posicao, posicao);

        return StatusTabela.INSERCAO;

    }

    /**
     * Opens the selected row for editing. A copy of its values is kept in linhaAntiga, every cell
     * except Ordem becomes editable, and the state becomes ALTERACAO. With no selection it shows
     * an alert and keeps the current state.
     */
    private StatusTabela alterarItem() {
        if (tblItem.getSelectedRow() != -1) {
            tblItem.setEditingRow(tblItem.getSelectedRow());
            linhaEdicao = eddyModel.getRow(tblItem.getEditingRow());
            linhaAntiga = new EddyTableModel.Row(linhaEdicao.getCellCount());
            for (int i = 0; i < linhaEdicao.getCellCount(); i++) {
                linhaAntiga.setCellData(i, linhaEdicao.getCell(i).getData());
            }
            linhaEdicao.setRowForeground(CorTabela.CorAlteracao);
            int i = eddyModel.getRowIndex(linhaEdicao);
            // When editing starts on the quantity column, the cell is emptied for new input. This
            // does not happen when editing was started from the observation area.
            if (tblItem.getSelectedColumn() == 3 && !txtObservacao.isFocusOwner()) {
                linhaEdicao.setCellData(tblItem.getSelectedColumn(), "");
            }
            linhaEdicao.setRowEditable(true);
            linhaEdicao.getCell(0).setEditable(false);
            eddyModel.fireTableRowsUpdated(i, i);
            return StatusTabela.ALTERACAO;
        } else {
            Util.mensagemAlerta("Selecione um item!");
        }
        return modeloTeclas.getStatusTabela();
    }

    /**
     * Copies linhaAntiga back into the row cell by cell; alterarItem must have taken that snapshot
     * first.
     */
    private void desfazerEdicaoLinha() {
        for (int i = 0; i < linhaAntiga.getCellCount(); i++) {
            linhaEdicao.setCellData(i, linhaAntiga.getCell(i).getData());
        }
    }

    /**
     * An inserted row is simply removed, since it was never written. An altered row gets its saved
     * values back and loses its edit colours. editCellAt(-1, -1) first ends any active cell
     * editor. The state always returns to NAVEGACAO.
     */
    private StatusTabela cancelarItem() {
        if (linhaEdicao != null) {
            tblItem.editCellAt(-1, -1);
            if (modeloTeclas.getStatusTabela() != StatusTabela.ALTERACAO) {
                int idx = eddyModel.getRowIndex(linhaEdicao);
                if (idx != -1) {
                    eddyModel.removeRow(idx);
                }
            } else {
                desfazerEdicaoLinha();
                eddyModel.fireTableDataChanged();
                linhaEdicao.setRowEditable(false);
                linhaEdicao.setRowBackground(null);
                linhaEdicao.setRowForeground(null);
                int idx_edicao = eddyModel.getRowIndex(linhaEdicao);
                eddyModel.fireTableRowsUpdated(idx_edicao, idx_edicao);
            }
            linhaEdicao = null;
        }
        return StatusTabela.NAVEGACAO;
    }

    /**
     * A row needs material text, a chosen process and, for modality 7, a criterion. Each missing
     * value shows an alert and blocks the save.
     */
    private boolean podeSalvarItem() {
        if (Util.extrairStr(linhaEdicao.getCell(2).getData()).equals("")) {
            Util.mensagemAlerta("Selecione um material ou serviço!");
            return false;
        }
        if (processo == null) {
            Util.mensagemAlerta("Selecione um processo!");
            return false;
        }
        if (processo.getId_modalidade() == 7) {
            if (Util.extrairStr(linhaEdicao.getCell(6).getData()).equals("")) {
                Util.mensagemAlerta("Selecione o critério de julgamento!");
                return false;
            }
        }
        return true;
    }

    /**
     * Writes the open row and returns NAVEGACAO. On any validation failure it shows an alert and
     * returns the current state, keeping the row open. Values are read from the row's cells.
     * Unreadable optional values fall back to -1 for reduction, criterion and reference, or to
     * empty text for description and unit. SQL errors are rethrown unchecked.
     */
    private StatusTabela salvarItem(int id_rcms) {
        try {
            // Ends the active cell editor so the value being typed reaches the model before the
            // cells are read. With no active editor, getCellEditor returns null and the resulting
            // exception is ignored.
            tblItem.getCellEditor().stopCellEditing();
        } catch (Exception e) {
        }
        try {
            if (!podeSalvarItem()) {
                return modeloTeclas.getStatusTabela();
            }
            // Computed on every save but used only by insertion; alteration takes the id from
            // chave_tabela instead.
            String sql = "select coalesce(max(ID_PROCESSO_ITEM), 0) + 1 from OBTANIX_PROCESSO_ITEM";
            ResultSet rs = connection.createEddyStatement().executeQuery(sql);
            rs.next();
            int id_processo_item = rs.getInt(1);
            rs.getStatement().close();
            // The displayed code has its mask removed. A blank code becomes the SQL keyword null,
            // and any other code is quoted for direct use in SQL.
            String id_material = Util.desmascarar("###.####", Util.extrairStr(linhaEdicao.getCell(1).getData()));
            if (id_material.trim().equals("")) {
                id_material = null;
            } else {
                id_material = Util.quotarStr(id_material);
            }
            // An unparseable quantity keeps the value 1, which is also written back to the cell. A
            // quantity of exactly 0 blocks the save.
            double quantidade = 1;
            try {
                quantidade = Util.parseBrStrToDouble(Util.extrairStr(linhaEdicao.getCell(3).getData()));
            } catch (Exception e) {
                linhaEdicao.setCellData(3, Util.formatarDecimal("#,##0.00", quantidade));
            }
            if (quantidade == 0) {
                Util.mensagemAlerta("Informe a quantidade!");
                return modeloTeclas.getStatusTabela();
            }
            double reducao = -1;
            try {
                reducao = Util.parseBrStrToDouble(Util.extrairStr(linhaEdicao.getCell(5).getData()));
            } catch (Exception e) {
            }
            int criterio = -1;
            try {
                // Maps the criterion label to its code. A label starting with "Pço Unit" and
                // ending with "Absoluta" gives 0; any other "Pço Unit" label gives 2. Other labels
                // ending with "Absoluta" give 1, and the rest give 3, so "Pço Total / Red
                // Porcentagem" gives 3. Both the combo labels and the labels written by
                // preencherTabela pass these tests. An empty cell throws, and the combo's selected
                // code is used instead.
                if (linhaEdicao.getCell(6).getData().toString().startsWith("Pço Unit")) {
                    if (linhaEdicao.getCell(6).getData().toString().endsWith("Absoluta")) {
                        criterio = 0;
                    } else {
                        criterio = 2;
                    }
                } else {
                    if (linhaEdicao.getCell(6).getData().toString().endsWith("Absoluta")) {
                        criterio = 1;
                    } else {
                        criterio = 3;
                    }
                }
            } catch (Exception ex) {
                try {
                    criterio = (Integer) ((Valor) edtCriterio.getSelectedItem()).getValor();
                } catch (Exception e) {
                }
            }
            double referencia = -1;
            try {
                referencia = Util.parseBrStrToDouble(Util.extrairStr(linhaEdicao.getCell(7).getData()));
            } catch (Exception e) {
            }
            String descricao = "";
            try {
                descricao = linhaEdicao.getCell(2).getData().toString();
            } catch (Exception e) {
            }
            String unidade = "";
            try {
                unidade = linhaEdicao.getCell(4).getData().toString();
            } catch (Exception e) {
            }
            int idx_edicao = eddyModel.getRowIndex(linhaEdicao);
            int ordem = idx_edicao + 1;
            // Before an inserted row is saved, the code checks whether the process already has an
            // item with this material; in phase mode the check covers only the shown phase.
            if (modeloTeclas.getStatusTabela() == StatusTabela.INSERCAO) {

                String and_fase = "";

                if (txtFase.isVisible()) {
                    and_fase = "\nand fase = " + (txtFase.getSelectedIndex() + 1);
                }

                sql = "select count(id_processo_item) from obtanix_processo_item \n"
                        + "where id_processo = " + processo.getId_processo() + "\n"
                        + "and id_modalidade = " + processo.getId_modalidade() + "\n"
                        + "and id_material = " + id_material + and_fase;

                ResultSet qry = connection.createEddyStatement().executeQuery(sql);
                qry.next();

                // If configuration entry 12 is 0 or missing, a repeated material is rejected; any
                // other value allows it. A null material is written as "= null" in the query,
                // which matches no row, so the count is 0.
                int liberaMemorial = 0;
                if (Global.configuracao[12] != null) {
                    liberaMemorial = Util.extrairInteiro(Global.configuracao[12]);
                }

                if (qry.getInt(1) != 0 && !id_material.equals("") && liberaMemorial == 0) {
                    Util.mensagemErro("Item já está presente na tabela atual! Verifique.");
                    qry.getStatement().close();
                    qry.close();
                    return modeloTeclas.getStatusTabela();
                } else {
                    qry.getStatement().close();
                    qry.close();

                    // On insertion a modality-7 item never keeps criterion -1; 0 is stored
                    // instead.
                    if (processo.getId_modalidade() == 7 && criterio == -1) {
                        criterio = 0;
                    }
                    sql = "insert into OBTANIX_PROCESSO_ITEM (ID_PROCESSO_ITEM, ID_PROCESSO, ID_MODALIDADE, ID_MATERIAL, ID_EXERCICIO, ID_ORGAO, ORDEM, QUANTIDADE, REDUCAO, CRITERIO, REFERENCIA, DESCRICAO, UNIDADE) VALUES ("
                            + id_processo_item + ", "
                            + processo.getId_processo() + ", "
                            + processo.getId_modalidade() + ", "
                            + id_material + ", "
                            + Global.exercicio + ", "
                            + Util.quotarStr(Global.Orgao.id) + ", "
                            + ordem + ", "
                            + quantidade + ","
                            + reducao + ","
                            + criterio + ","
                            + referencia + ", "
                            + "'" + descricao.replace("'", "''") + "', "
                            + "'" + unidade.replace("'", "''") + "')";
                    // com fase, o item também é gravado na fase seguinte com quantidade zero
                    if (txtFase.isVisible()) {
                        sql = "insert into OBTANIX_PROCESSO_ITEM (ID_PROCESSO_ITEM, ID_PROCESSO, ID_MODALIDADE, ID_MATERIAL, ID_EXERCICIO, ID_ORGAO, ORDEM, QUANTIDADE, REDUCAO, CRITERIO, REFERENCIA, DESCRICAO, UNIDADE, FASE) VALUES ("
                                + id_processo_item + ", "
                                + processo.getId_processo() + ", "
                                + processo.getId_modalidade() + ", "
                                + id_material + ", "
                                + Global.exercicio + ", "
                                + Util.quotarStr(Global.Orgao.id) + ", "
                                + ordem + ", "
                                + quantidade + ","
                                + reducao + ","
                                + criterio + ","
                                + referencia + ", "
                                + "'" + descricao.replace("'", "''") + "', "
                                + "'" + unidade.replace("'", "''") + "', "
                                + (txtFase.getSelectedIndex() + 1) + ")";

                        Statement s = connection.createEddyStatement();
                        s.executeUpdate(sql);
                        s.close();
                        sql = "insert into OBTANIX_PROCESSO_ITEM (ID_PROCESSO_ITEM, ID_PROCESSO, ID_MODALIDADE, ID_MATERIAL, ID_EXERCICIO, ID_ORGAO, ORDEM, QUANTIDADE, REDUCAO, CRITERIO, REFERENCIA, DESCRICAO, UNIDADE, FASE) VALUES ("
                                + (id_processo_item + 1) + ", "
                                + processo.getId_processo() + ", "
                                + processo.getId_modalidade() + ", "
                                + id_material + ", "
                                + Global.exercicio + ", "
                                + Util.quotarStr(Global.Orgao.id) + ", "
                                + ordem + ", "
                                + "0, "
                                + reducao + ","
                                + criterio + ","
                                + referencia + ", "
                                + "'" + descricao.replace("'", "''") + "', "
                                + "'" + unidade.replace("'", "''") + "', "
                                + (txtFase.getSelectedIndex() + 2) + ")";
                    }
                    Statement s = connection.createEddyStatement();
                    s.executeUpdate(sql);
                    s.close();
                    // The key goes to the row's current index, which equals ordem - 1.
                    chave_tabela.put(idx_edicao, id_processo_item);
                    if (id_material != null) {
                        // Here id_material is in quoted form, so substring(1, 8) takes the 7
                        // characters after the opening quote. That gives the same unquoted form
                        // that preencherTabela and the import use as keys: '1234567' gives
                        // 1234567.
                        current_itens.put(id_material.substring(1, 8), eddyModel.getRowCount() - 1);
                    }
                }
            } else if (modeloTeclas.getStatusTabela() == StatusTabela.ALTERACAO) {
                // Alteration keeps the item's id and rewrites its fields in place.
                id_processo_item = (Integer) chave_tabela.get(idx_edicao);
                try {
                    String id_material_antigo = Util.desmascarar("###.####", Util.extrairStr(linhaAntiga.getCell(1).getData()));
                    if (id_material_antigo.trim().equals("")) {
                        id_material_antigo = null;
                    }
                    sql = "select count(id_processo_item) from obtanix_memorial_rcms where id_processo_item=" + id_processo_item;
                    ResultSet qry = connection.createEddyStatement().executeQuery(sql);
                    qry.next();
                    System.out.println(sql);
                    // For an item fed by requisitions, an edit in one of the first five columns
                    // opens DlgMemorialCad. When that dialog reports no result, the item loses its
                    // requisition links and the old material leaves current_itens, so later
                    // imports no longer merge into this row. Failures here are printed, and the
                    // UPDATE below still runs.
                    if (qry.getInt(1) > 0 && tblItem.getSelectedColumn() < 5) {
                        DlgMemorialCad dlg_memorial = new DlgMemorialCad(connection, id_processo_item, id_material, descricao, quantidade);
                        dlg_memorial.setVisible(true);
                        if (!dlg_memorial.resultado && current_itens.get(id_material_antigo) != -1) {
                            current_itens.remove(id_material_antigo);
                            sql = "delete from obtanix_memorial_rcms "
                                    + " where id_processo_item=" + id_processo_item;
                            Statement s = connection.createEddyStatement();
                            s.executeUpdate(sql);
                            s.close();
                        }
                    }
                    qry.getStatement().close();
                    qry.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The observation text is saved together with the row, which is why entering the
                // observation area opens the row for alteration.
                sql = "update OBTANIX_PROCESSO_ITEM set ID_MATERIAL = " + id_material + ", "
                        + " QUANTIDADE=" + quantidade + ", "
                        + " OBSERVACAO=" + Util.quotarStr(txtObservacao.getText()) + ","
                        + " REDUCAO =" + reducao + ","
                        + " CRITERIO=" + criterio + ","
                        + " REFERENCIA=" + referencia + ","
                        + " DESCRICAO='" + descricao.replace("'", "''") + "',"
                        + " UNIDADE='" + unidade.replace("'", "''") + "'"
                        + " where ID_PROCESSO_ITEM = " + id_processo_item;
                Statement s = connection.createEddyStatement();
                s.executeUpdate(sql);
                s.close();
                // The item's cotation rows also receive the new quantity, so they follow the
                // item's quantity.
                sql = "UPDATE OBTANIX_COTACAO SET  QUANTIDADE = " + quantidade + " where ID_PROCESSO_ITEM = " + id_processo_item;
                s = connection.createEddyStatement();
                s.executeUpdate(sql);
                s.close();
                // a linha passa a ser a do material novo para a importação de requisições
                current_itens.values().remove(idx_edicao);
                if (id_material != null) {
                    current_itens.put(id_material.substring(1, 8), idx_edicao);
                }

            }
            System.out.println(sql);
            // The row is locked and its colours cleared. Setting linhaEdicao to null marks that no
            // row is open.
            EddyTableModel.Row row = eddyModel.getRow(idx_edicao);
            row.setRowEditable(false);
            row.setRowForeground(null);
            eddyModel.fireTableRowsUpdated(idx_edicao, idx_edicao);
            linhaEdicao = null;
            return StatusTabela.NAVEGACAO;
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }

    }

    /**
     * Reloads the process rows, filtered by phase when the selector is visible. ordering 0 sorts
     * by stored ORDEM and any other value by description. chave_tabela and current_itens are
     * rebuilt from scratch, and SQL errors are rethrown unchecked.
     */
    private void preencherTabela(int ordering) {
        eddyModel.clearRows();
        chave_tabela.clear();
        current_itens.clear();

        String and_fase = "";
        if (txtFase.isVisible()) {
            and_fase = "\nand PI.FASE = " + (txtFase.getSelectedIndex() + 1);
        }

        String sql = "select PI.ID_MATERIAL, PI.DESCRICAO, PI.ID_PROCESSO_ITEM, PI.QUANTIDADE, PI.REDUCAO, PI.CRITERIO, PI.REFERENCIA, PI.UNIDADE \n"
                + "from OBTANIX_PROCESSO_ITEM PI \n"
                + "where PI.ID_PROCESSO = " + processo.getId_processo() + "\n"
                + "and PI.ID_MODALIDADE = " + processo.getId_modalidade() + "\n"
                + "and PI.ID_ORGAO = " + Util.quotarStr(Global.Orgao.id) + "\n"
                + "and PI.ID_EXERCICIO = " + Global.exercicio
                + and_fase + "\n"
                + "order by ";
        if (ordering == 0) {
            sql += "ORDEM";
        } else {
            sql += "DESCRICAO";
        }
        try {
            ResultSet rs = connection.createEddyStatement().executeQuery(sql);
            int i = 0;
            String current_material = "";
            int order_index = 1;
            int j = 1;
            while (rs.next()) {
                EddyTableModel.Row r = eddyModel.addRow();
                if (rs.getObject(1) != null) {
                    current_material = Util.mascarar("###.####", rs.getString(1));
                } else {
                    current_material = "";
                }
                // Ordem shows the running position 1, 2, 3… rather than the stored ORDEM.
                r.setCellData(0, j++);
                r.setCellData(1, current_material);
                r.setCellData(2, rs.getString(2));
                r.setCellData(3, Util.parseSqlToBrFloat(rs.getDouble(4)));
                r.setCellData(4, rs.getString(8));
                // In insertion mode the stored ORDEM is rewritten to the position just read, on
                // the same connection, so loading by description makes that order the stored one.
                if (operacao == TipoOperacao.insercao) {
                    sql = "update obtanix_processo_item set ordem = " + (order_index++) + " where id_processo_item=" + rs.getInt(3);
                    System.out.println(sql);
                    Statement s = connection.createEddyStatement();
                    s.executeUpdate(sql);
                    s.close();
                }
                if (processo.getId_modalidade() == 7) {
                    r.setCellData(5, Util.parseSqlToBrFloat(rs.getDouble(5)));
                    // Stored criterion codes become labels. Both 0 and -1 show the first label,
                    // and an unknown code leaves the cell empty.
                    if (rs.getInt(6) == 0 || rs.getInt(6) == -1) {
                        r.setCellData(6, "Pço Unit / Red Absoluta");
                    } else {
                        if (rs.getInt(6) == 1) {
                            r.setCellData(6, "Pço Total / Red Absoluta");
                        } else if (rs.getInt(6) == 2) {
                            r.setCellData(6, "Pço Unit / Red Porcentagem");
                        } else if (rs.getInt(6) == 3) {
                            r.setCellData(6, "Pço Total / Red Porcentagem");
                        }
                    }
                    r.setCellData(7, rs.getString(7));
                }
                // i counts rows from 0, so the keys follow model indices. Blank or null material
                // codes get no current_itens entry and therefore never take part in merges.
                chave_tabela.put(i++, rs.getInt(3));
                if (rs.getObject(1) != null) {
                    if (!rs.getString(1).equals("")) {
                        current_itens.put(rs.getString(1), eddyModel.getRowCount() - 1);
                    }
                }
            }
            rs.getStatement().close();
            eddyModel.fireTableDataChanged();
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Removes the selected rows one by one, asking first when question is true. For each item it
     * offers to delete the item's cotation and estimate, then deletes its requisition links and
     * the item itself. It reopens a requisition for import when no links to it remain. Finally the
     * table is reloaded in stored order.
     */
    private StatusTabela removerItem(boolean question) {
        if (tblItem.getSelectedRow() == -1) {
            Util.mensagemAlerta("Selecione um item!");
            return modeloTeclas.getStatusTabela();
        } else if (!question || Util.confirmado("Deseja remover o(s) item(s) selecionado(s)?")) {
            int[] aux_index = tblItem.getSelectedRows();
            int posicaoEdicao = -1;
            int itensAfetados = 0;
            for (int j = 0; j < aux_index.length; j++) {
                // Each removed row shifts the following rows up, so the j-th saved index is
                // reduced by j.
                int id_processo_item = (Integer) chave_tabela.get(posicaoEdicao = aux_index[j] - j);
                try {
                    String sql_busca = "select * from OBTANIX_COTACAO where ID_PROCESSO_ITEM = " + id_processo_item;
                    ResultSet rs_busca = connection.createEddyStatement().executeQuery(sql_busca);
                    // Cotation and estimate rows are deleted only when they exist and the user
                    // agrees; declining leaves them in place, and the removal of the item
                    // continues.
                    if (rs_busca.next() && Util.confirmado("Atenção, já foi inserido preço para este item. Remover cotação?")) {
                        String sql = "delete from OBTANIX_COTACAO WHERE ID_PROCESSO_ITEM=" + id_processo_item;
                        itensAfetados = acesso.executarUpdate(connection, sql);
                    }
                    sql_busca = "select * from OBTANIX_ESTIMATIVA where ID_PROCESSO_ITEM = " + id_processo_item;
                    rs_busca = connection.createEddyStatement().executeQuery(sql_busca);
                    if (rs_busca.next() && Util.confirmado("Atenção, já foi realizada estimativa para este item. Remover estimativa?")) {
                        String sql = "delete from OBTANIX_ESTIMATIVA WHERE ID_PROCESSO_ITEM=" + id_processo_item;
                        itensAfetados = acesso.executarUpdate(connection, sql);
                    }
                    rs_busca.getStatement().close();
                    // Only the first linked requisition is kept for the check below, while every
                    // link row of the item is deleted.
                    String sql = "select ID_RCMS from OBTANIX_MEMORIAL_RCMS where ID_PROCESSO_ITEM = " + id_processo_item;
                    ResultSet rs = connection.createEddyStatement().executeQuery(sql);
                    Integer id_rcms;
                    if (rs.next()) {
                        id_rcms = rs.getInt(1);
                    } else {
                        id_rcms = null;
                    }
                    sql = "delete from OBTANIX_MEMORIAL_RCMS WHERE ID_PROCESSO_ITEM=" + id_processo_item;
                    itensAfetados = acesso.executarUpdate(connection, sql);
                    sql = "delete from OBTANIX_PROCESSO_ITEM where ID_PROCESSO_ITEM = " + id_processo_item;
                    itensAfetados = acesso.executarUpdate(connection, sql);
                    rs.getStatement().close();
                    // requisição sem mais itens no memorial volta a ficar disponível
                    if (id_rcms != null) {
                        // The count covers links from any process of the órgão and exercício, so
                        // the requisition is reopened only when no item anywhere still links to
                        // it.
                        sql = "select count(*) from OBTANIX_MEMORIAL_RCMS L\n"
                                + "inner join OBTANIX_PROCESSO_ITEM P on L.ID_PROCESSO_ITEM = P.ID_PROCESSO_ITEM\n"
                                + "where L.ID_RCMS = " + id_rcms + " and P.ID_ORGAO = " + Util.quotarStr(Global.Orgao.id) + " and P.ID_EXERCICIO = " + Global.exercicio;
                        ResultSet rs2 = connection.createEddyStatement().executeQuery(sql);
                        rs2.next();
                        int qtde = rs2.getInt(1);
                        rs2.getStatement().close();
                        if (qtde == 0) {
                            sql = "update RCMS set BAIXA = 'N' where ID_RCMS = " + id_rcms + " and " + "ID_ORGAO = " + Util.quotarStr(Global.Orgao.id) + " and id_exercicio = " + Global.exercicio;
                            Statement s = connection.createEddyStatement();
                            s.executeUpdate(sql);
                            s.close();
                        }
                    }
                    // If the item row is gone, the stored ORDEM now has a gap; reordenaItens tells
                    // salvarRegistro to close it in alteration mode.
                    sql = "SELECT * FROM OBTANIX_PROCESSO_ITEM WHERE ID_PROCESSO_ITEM = " + id_processo_item;
                    rs = connection.createEddyStatement().executeQuery(sql);
                    if (!rs.next()) {
                        this.reordenaItens = true;
                    }
                    rs.getStatement().close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
                // itensAfetados holds the result of the last delete, the one on the item row. A
                // value of 0, or more than 1, stops the method before the model is touched, and
                // any remaining selected rows are left as they are.
                if (itensAfetados == 0) {
                    Util.mensagemErro("Nenhum item removido!");
                    return modeloTeclas.getStatusTabela();
                } else if (itensAfetados > 1) {
                    Util.mensagemErro("Múltiplos itens afetados!");
                    return modeloTeclas.getStatusTabela();
                }
                chave_tabela.remove(posicaoEdicao);
                // Keys after the removed one move down by one, and their Ordem cells drop by one.
                // With keys 0 to 4 and row 2 removed, key 3 moves to 2 and key 4 moves to 3,
                // leaving keys 0 to 3.
                for (int i = posicaoEdicao; i < chave_tabela.size(); i++) {
                    Object aux_key = chave_tabela.get(i + 1);
                    chave_tabela.put(i, aux_key);
                    chave_tabela.remove(i + 1);
                    eddyModel.setValueAt((Integer) eddyModel.getValueAt(i + 1, 0) - 1, i + 1, 0);
                }
                eddyModel.removeRow(posicaoEdicao);
            }
            if (question) {
                eddyModel.fireTableRowsDeleted(posicaoEdicao, posicaoEdicao);
            }
            // The reload rebuilds the rows, keys and current_itens from the database, whatever the
            // incremental updates above did. In insertion mode it also renumbers ORDEM.
            preencherTabela(0);
        }
        if (!question) {
            eddyModel.fireTableDataChanged();
        }
        return modeloTeclas.getStatusTabela();
    }

    private void pesquisarMaterial() {
    }

    /**
     * Renumbers the stored ORDEM of the process items as 1..n in their current order, closing the
     * gaps removals leave; 1, 2, 4, 5 become 1, 2, 3, 4. A failed UPDATE is printed and the
     * numbering continues. The four key values are spliced directly into the SQL.
     */
    private void reordenarItens(String id_processo, String id_modalidade, String id_exercicio, String id_orgao) throws SQLException {
        String sql = "SELECT ID_PROCESSO_ITEM, ORDEM FROM OBTANIX_PROCESSO_ITEM "
                + " WHERE ID_PROCESSO = " + id_processo
                + " AND ID_ORGAO = " + id_orgao
                + " AND ID_MODALIDADE = " + id_modalidade
                + " AND ID_EXERCICIO = " + id_exercicio
                + " ORDER BY ORDEM ";
        // read in this screen's transaction, which holds the removals and new items not yet committed
        Statement consulta = connection.createEddyStatement();
        EddyDataSource.Query qry = new EddyDataSource.Query(consulta.executeQuery(sql));
        consulta.close();
        qry.getRowCount();
        int ordem = 1;
        while (qry.next()) {
            sql = "update OBTANIX_PROCESSO_ITEM set ORDEM = " + ordem + " where ID_PROCESSO_ITEM = " + qry.getInt(1);
            try {
                Statement s = connection.createEddyStatement();
                s.executeUpdate(sql);
                s.close();
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
            ordem++;
        }
    }

    /**
     * Opens the material search with the text typed in the Material column and fills row linha
     * from the chosen material through the callback below.
     */
    private void procurarMaterial(String descricao, int linha, int coluna) {
        final int x = linha;
        final int y = coluna;
        int usarDescricao = Util.extrairInteiro(Global.configuracao[13]);
        boolean usarDesc = false;
        if (usarDescricao == 1) {
            usarDesc = true;
        }

        DlgBuscaMaterial dlg = new DlgBuscaMaterial(acesso.getEddyConexao(), Global.id_estoque, -1, usarDesc, new DlgBuscaMaterial.Callback() {

            public void acao(DlgBuscaMaterial.Material m) {
                // With no material chosen, the code, the unit and, if the modality-7 columns
                // exist, the reference price are cleared. Otherwise the code is written, then the
                // name if configuration entry 13 is 0 or the description if not, then the unit,
                // the latest purchase price and the first criterion. Cells are set through
                // getCellAt(...).setData rather than the model's setValueAt, because that override
                // would look the material up again for column 1.
                if (m == null) {
                    eddyModel.getCellAt(x, 1).setData(null);
                    eddyModel.getCellAt(x, 4).setData(null);
                    if (eddyModel.getColumnCount() > 5) {
                        eddyModel.getCellAt(x, 7).setData(null);
                    }
                    eddyModel.fireTableRowsUpdated(x, x);
                } else {
                    int usarDescricao = Util.extrairInteiro(Global.configuracao[13]);
                    eddyModel.getCellAt(x, 1).setData(Util.mascarar("###.####", m.getId_material()));
                    if (usarDescricao == 0) {
                        eddyModel.getCellAt(x, 2).setData(m.getNome());
                    } else {
                        eddyModel.getCellAt(x, 2).setData(m.getDescricao());
                    }
                    eddyModel.getCellAt(x, 4).setData(m.getUnidade());
                    try {
                        String sql = "select ci.vl_unitario from compra_item ci where ci.id_itemcompra=(select max(id_itemcompra) from compra_item where id_material=" + Util.quotarStr(m.getId_material()) + ")";
                        ResultSet rs = connection.createEddyStatement().executeQuery(sql);
                        if (eddyModel.getColumnCount() > 5) {
                            if (rs.next()) {
                                eddyModel.getCellAt(x, 7).setData(rs.getDouble(1));
                            }
                            edtCriterio.setSelectedIndex(0);
                            eddyModel.getCellAt(x, 6).setData(edtCriterio.getSelectedItem().toString());
                        }
                        rs.getStatement().close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    eddyModel.fireTableRowsUpdated(x, x);
                }
            }
        }, Global.exercicio, Global.Orgao.id, false, false, null, false, false);
        dlg.buscar(descricao);
    }

    /**
     * Looks up the active material's name (when configuration entry 13 is 0) or its description,
     * writes the unit into column 4, and returns null when no active material matches. With the
     * modality-7 columns it also writes the unit price of the material's latest purchase item into
     * column 7, or null when there is none.
     */
    private String getDescricaoMaterial(String id_material, int linha) {
        int usarDescricao = Util.extrairInteiro(Global.configuracao[13]);
        String sql = "";
        if (usarDescricao == 0) {
            sql = "select first 1 NOME, unidade from ESTOQUE_MATERIAL " + "where (INATIVO <> 'S' or INATIVO is null) AND ID_MATERIAL = " + Util.quotarStr(id_material);
        } else {
            sql = "select first 1 DESCRICAO, unidade from ESTOQUE_MATERIAL " + "where (INATIVO <> 'S' or INATIVO is null) AND ID_MATERIAL = " + Util.quotarStr(id_material);
        }
        ResultSet rs = null;
        try {
            rs = connection.createEddyStatement().executeQuery(sql);
            String saida;
            if (rs.next()) {
                saida = rs.getString(1);
                eddyModel.setValueAt(rs.getString(2), linha, 4);
            } else {
                saida = null;

            }
            rs.getStatement().close();
            rs.close();

            sql = "select ci.vl_unitario from compra_item ci where ci.id_itemcompra=(select max(id_itemcompra) from compra_item where id_material=" + Util.quotarStr(id_material) + ")";
            rs = connection.createEddyStatement().executeQuery(sql);
            if (eddyModel.getColumnCount() > 5) {
                eddyModel.setValueAt(rs.next() ? rs.getDouble(1) : null, linha, 7);
            }
            rs.getStatement().close();

            return saida;
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Creates a new table and model on every call, so the modality of the current processo decides
     * the columns. Callers fill the rows afterwards, either with preencherTabela or through the
     * import.
     */
    private void iniciarTabela() {
        tblItem = new JTable();
        eddyModel = new EddyTableModel() {

            public void setValueAt(Object object, int linha, int coluna) {
                // código digitado: busca a descrição; Enter na descrição: abre a busca de material
                if (coluna == 1) {
                    // A typed code fills the description, and through getDescricaoMaterial the
                    // unit and price. An unknown code stores null in both the code and the
                    // description. Column 2 is written through super so the Enter search branch
                    // below is not triggered.
                    String id_material = Util.desmascarar("###.####", Util.extrairStr(object));
                    String descricao = getDescricaoMaterial(id_material, linha);
                    if (descricao == null) {
                        object = null;
                    }
                    super.setValueAt(descricao, linha, 2);
                    eddyModel.fireTableRowsUpdated(linha, linha);
                    super.setValueAt(object, linha, coluna);
                } else if (coluna == 2 && enter_pressed) {
                    String descricao = Util.extrairStr(object);
                    procurarMaterial(descricao, linha, coluna);
                    enter_pressed = false;
                } else {
                    super.setValueAt(object, linha, coluna);
                }
            }
        };

        tblItem.addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent evt) {
                // Enter only counts while the Material column is selected.
                if (tblItem.getSelectedColumn() == 2) {
                    if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
                        enter_pressed = true;
                    }
                }
            }
        });

        tblItem.setFont(new Font("Dialog", 0, 11));
        // While navigating, every selection change clears the observation area and loads the
        // selected row's text. During editing the area is left alone, so typed text is not
        // replaced.
        tblItem.getSelectionModel().addListSelectionListener(e -> { if (modeloTeclas.getStatusTabela() == StatusTabela.NAVEGACAO) { txtObservacao.setText(""); if (tblItem.getSelectedRow() != -1) atualizaObservacao(0); } });
        scrlItem.setViewportView(tblItem);
        edtMaterial = new JTextField();
        edtUnidade = new JTextField();
        edtCodMaterial = new EddyFormattedTextField();
        edtQuantidade = new EddyNumericField();
        edtMaterial.setFont(new Font("Dialog", 0, 11));
        edtUnidade.setFont(new Font("Dialog", 0, 11));
        edtCodMaterial.setFont(new Font("Dialog", 0, 11));
        edtQuantidade.setFont(new Font("Dialog", 0, 11));
        edtQuantidade.setMaximumFractionDigits(4);

        edtCodMaterial.setMask("###.####");
        edtMaterial.addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent evt) {
                if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
                    enter_pressed = true;
                }
            }
        });
        EddyTableModel.Column c = null;

        // The five base columns are always added in this order, and their positions are the fixed
        // indices the rest of the class uses.
        c = new EddyTableModel.Column();
        c.setColumn("Ordem");
        c.setAlign(SwingConstants.LEFT);
        c.setDataType(Types.INTEGER);
        eddyModel.addColumn(c);
        c = new EddyTableModel.Column();
        c.setColumn("Cód. material");
        c.setAlign(SwingConstants.LEFT);
        c.setDataType(Types.VARCHAR);
        eddyModel.addColumn(c);
        c = new EddyTableModel.Column();
        c.setColumn("Material");
        c.setAlign(SwingConstants.LEFT);
        c.setDataType(Types.VARCHAR);
        eddyModel.addColumn(c);
        c = new EddyTableModel.Column();
        c.setColumn("Quantidade");
        c.setAlign(SwingConstants.LEFT);
        c.setDataType(Types.VARCHAR);
        eddyModel.addColumn(c);
        c = new EddyTableModel.Column();
        c.setColumn("Unidade");
        c.setAlign(SwingConstants.LEFT);
        c.setDataType(Types.VARCHAR);
        eddyModel.addColumn(c);

        tblItem.setModel(eddyModel);

        if (processo != null) {
            // Modality 7 adds the reduction, criterion and reference price columns at positions 5,
            // 6 and 7, each number editor set to four decimals, and shows the bulk change link.
            if (processo.getId_modalidade() == 7) {
                lblAlteraValores.setVisible(true);
                edtReducao = new EddyNumericField();
                edtReducao.setFont(new Font("Dialog", 0, 11));
                edtReducao.setMaximumFractionDigits(4);
                edtReducao.setDecimalFormat("#,##0.0000");
                edtReferencia = new EddyNumericField();
                edtReferencia.setFont(new Font("Dialog", 0, 11));
                edtReferencia.setMaximumFractionDigits(4);
                edtReferencia.setDecimalFormat("#,##0.0000");

                c = new EddyTableModel.Column();
                c.setColumn("R. Min. Lances");
                c.setAlign(SwingConstants.LEFT);
                c.setDataType(Types.VARCHAR);
                eddyModel.addColumn(c);
                // Items are added in code order, so each index equals its code; atualizarLista and
                // the fallback in salvarItem rely on that.
                edtCriterio = new JComboBox();
                edtCriterio.setFont(new Font("Dialog", 0, 11));
                Valor v = null;
                v = new Valor();
                v.setAlias("Pço Unit/Red Absoluta");
                v.setValor(0);
                edtCriterio.addItem(v);
                Valor v1 = new Valor();
                v1.setAlias("Pço Total/Red Absoluta");
                v1.setValor(1);
                edtCriterio.addItem(v1);
                Valor v2 = new Valor();
                v2.setAlias("Pço Unit/Red Porcentagem");
                v2.setValor(2);
                edtCriterio.addItem(v2);
                Valor v3 = new Valor();
                v3.setAlias("Pço Total/Red Porcentagem");
                v3.setValor(3);
                edtCriterio.addItem(v3);
                c = new EddyTableModel.Column();
                c.setColumn("Crit. de julg.");
                c.setAlign(SwingConstants.LEFT);
                c.setDataType(Types.VARCHAR);
                eddyModel.addColumn(c);
                c = new EddyTableModel.Column();
                c.setColumn("Pr. Referência");
                c.setAlign(SwingConstants.LEFT);
                c.setDataType(Types.VARCHAR);
                eddyModel.addColumn(c);
            }
        }
        // Columns 1 to 4 get editors that match their content: a masked field for the code, text
        // fields for material and unit, and a numeric field with 4 decimals for the quantity.
        tblItem.getColumnModel().getColumn(1).setCellEditor(new javax.swing.DefaultCellEditor(edtCodMaterial));
        tblItem.getColumnModel().getColumn(2).setCellEditor(new javax.swing.DefaultCellEditor(edtMaterial));
        tblItem.getColumnModel().getColumn(3).setCellEditor(new javax.swing.DefaultCellEditor(edtQuantidade));
        tblItem.getColumnModel().getColumn(4).setCellEditor(new javax.swing.DefaultCellEditor(edtUnidade));
        if (processo != null && processo.getId_modalidade() == 7) {
            tblItem.getColumnModel().getColumn(5).setCellEditor(new javax.swing.DefaultCellEditor(edtReducao));
            tblItem.getColumnModel().getColumn(6).setCellEditor(new javax.swing.DefaultCellEditor(edtCriterio));
            tblItem.getColumnModel().getColumn(7).setCellEditor(new javax.swing.DefaultCellEditor(edtReferencia));
            tblItem.getColumnModel().getColumn(5).setCellRenderer(new EddyTableCellRenderer());
            tblItem.getColumnModel().getColumn(6).setCellRenderer(new EddyTableCellRenderer());
            tblItem.getColumnModel().getColumn(7).setCellRenderer(new EddyTableCellRenderer());
        }
        if (processo != null && processo.getId_modalidade() == 7) {
            // Holds one width per column, so each array must match the column count: 8 entries for
            // modality 7, 5 otherwise.
            int tamanhoColunas[] = {3, 35, 180, 20, 5, 25, 150, 10};
            for (int i = 0; i < tblItem.getColumnModel().getColumnCount(); i++) {
                tblItem.getColumnModel().getColumn(i).setCellRenderer(new EddyTableCellRenderer());
                tblItem.getColumnModel().getColumn(i).setPreferredWidth(tamanhoColunas[i]);
            }
        } else {
            int tamanhoColunas[] = {3, 35, 180, 20, 5};
            for (int i = 0; i < tblItem.getColumnModel().getColumnCount(); i++) {
                tblItem.getColumnModel().getColumn(i).setCellRenderer(new EddyTableCellRenderer());
                tblItem.getColumnModel().getColumn(i).setPreferredWidth(tamanhoColunas[i]);
            }
        }

        // Each hook returns the state the table moves to next.
        modeloTeclas = new ModeloTeclas() {

            public StatusTabela inserir() {
                return inserirItem();
            }

            public StatusTabela salvar() {
                return salvarItem(-1);
            }

            public StatusTabela cancelar() {
                return cancelarItem();
            }

            public StatusTabela remover() {
                return removerItem(true);
            }

            public StatusTabela alterar() {
                return alterarItem();
            }

            public StatusTabela personalizado(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_F9) {
                    if (modeloTeclas.getStatusTabela() != StatusTabela.NAVEGACAO) {
                        pesquisarMaterial();
                    }
                }
                return getStatusTabela();
            }

            // Link availability follows the state. While a row is open only Salvar and Cancelar
            // work; while navigating only Inserir, Alterar and Remover work. Setting the current
            // state again changes nothing.
            public void setStatusTabela(StatusTabela statusTabela) {
                if (statusTabela != getStatusTabela()) {
                    switch (statusTabela) {
                        case INSERCAO:
                        case ALTERACAO:
                            lblInserir.setEnabled(false);
                            lblAlterar.setEnabled(false);
                            lblRemover.setEnabled(false);
                            lblCancelar.setEnabled(true);
                            lblSalvar.setEnabled(true);
                            break;
                        case NAVEGACAO:
                            lblInserir.setEnabled(true);
                            lblAlterar.setEnabled(true);
                            lblRemover.setEnabled(true);
                            lblCancelar.setEnabled(false);
                            lblSalvar.setEnabled(false);
                            break;
                    }
                    super.setStatusTabela(statusTabela);
                }
            }
        };
        modeloTeclas.instalar(tblItem);
    }

    /**
     * Adds the three modality-7 columns, their editors and their widths to a table built without
     * them. The widths {10, 150, 10} are indexed from column 5, so the loop expects exactly 8
     * columns.
     */
    public void completaTabela() {
        if (processo.getId_modalidade() == 7) {
            edtReducao = new EddyNumericField();
            edtReducao.setFont(new Font("Dialog", 0, 11));
            edtReducao.setMaximumFractionDigits(4);
            edtReducao.setDecimalFormat("#,##0.0000");
            edtReferencia = new EddyNumericField();
            edtReferencia.setFont(new Font("Dialog", 0, 11));
            edtReferencia.setMaximumFractionDigits(4);
            edtReferencia.setDecimalFormat("#,##0.0000");

            EddyTableModel.Column c = new EddyTableModel.Column();
            c.setColumn("R. Min. Lances");
            c.setAlign(SwingConstants.LEFT);
            c.setDataType(Types.VARCHAR);
            eddyModel.addColumn(c);
            edtCriterio = new JComboBox();
            edtCriterio.setFont(new Font("Dialog", 0, 11));
            Valor v = null;
            v = new Valor();
            v.setAlias("Pço Unit/Red Absoluta");
            v.setValor(0);
            edtCriterio.addItem(v);
            Valor v1 = new Valor();
            v1.setAlias("Pço Total/Red Absoluta");
            v1.setValor(1);
            edtCriterio.addItem(v1);
            Valor v2 = new Valor();
            v2.setAlias("Pço Unit/Red Porcentagem");
            v2.setValor(2);
            edtCriterio.addItem(v2);
            Valor v3 = new Valor();
            v3.setAlias("Pço Total/Red Porcentagem");
            v3.setValor(3);
            edtCriterio.addItem(v3);

            c = new EddyTableModel.Column();
            c.setColumn("Crit. de julg.");
            c.setAlign(SwingConstants.LEFT);
            c.setDataType(Types.VARCHAR);
            eddyModel.addColumn(c);
            c = new EddyTableModel.Column();
            c.setColumn("Pr. Referência");
            c.setAlign(SwingConstants.LEFT);
            c.setDataType(Types.VARCHAR);
            eddyModel.addColumn(c);
            tblItem.getColumnModel().getColumn(5).setCellEditor(new javax.swing.DefaultCellEditor(edtReducao));
            tblItem.getColumnModel().getColumn(6).setCellEditor(new javax.swing.DefaultCellEditor(edtCriterio));
            tblItem.getColumnModel().getColumn(7).setCellEditor(new javax.swing.DefaultCellEditor(edtReferencia));
            tblItem.getColumnModel().getColumn(5).setCellRenderer(new EddyTableCellRenderer());
            tblItem.getColumnModel().getColumn(6).setCellRenderer(new EddyTableCellRenderer());
            tblItem.getColumnModel().getColumn(7).setCellRenderer(new EddyTableCellRenderer());

            int tamanhoColunas[] = {10, 150, 10};
            for (int i = 5; i < tblItem.getColumnModel().getColumnCount(); i++) {
                tblItem.getColumnModel().getColumn(i).setPreferredWidth(tamanhoColunas[i - 5]);
            }
        }
    }

    public Callback getCallback() {
        return callback;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Starts over after a save made with novo. A new transaction replaces the closed one, the mode
     * returns to insertion, and the fields and process are cleared. The user then picks the next
     * process before the table is rebuilt.
     */
    private void novoRegistro() {

        try {
            tblItem.getCellEditor().stopCellEditing();
        } catch (Exception e) {
        }
        connection = acesso.novaTransacao();
        operacao = TipoOperacao.insercao;
        Util.limparCampos(pnlCentro);
        lblBuscarProcesso.setEnabled(true);
        processo = null;
        buscarProcesso();
        iniciarTabela();
    }
}
