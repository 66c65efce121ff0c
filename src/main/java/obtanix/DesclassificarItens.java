/*
 * A Swing panel that lists the items of one process whose negotiations have status 3 (the header
 * reads "Desclassificação de itens já negociados") and lets the user set the selected negotiation
 * to status 2. The constructor reads the process key, shows the process header and fills the
 * table. Selecting a row by click or arrow key loads that row's supplier name and item. The link
 * then clears the quotation winner, commits, marks the item open for negotiation again, and opens
 * a modal negotiation dialog before reloading the table. Every query runs on the connection passed
 * in, and a nonzero fase adds a phase filter to each one.
 */
package obtanix;

import componente.Acesso;
import componente.Callback;
import componente.EddyConnection;
import componente.EddyLinkLabel;
import componente.EddyStatement;
import componente.Util;

import eddydata.modelo.ModeloCadastro;
import eddydata.modelo.tabela.EddyTableCellRenderer;
import eddydata.modelo.tabela.EddyTableModel;

import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Builds on ModeloCadastro: iniciarCadastro uses the base class's table name, primary key, value
 * array, container registration and field filling, and fechar extends the base close.
 */
public class DesclassificarItens extends ModeloCadastro {

    /**
     * Negotiation ids in table row order. Element i belongs to row i of tblItem and to element i
     * of vetor_fornecedores, so all three are cleared and refilled together by preencherTabela.
     * The index matches the table only while the table's view row equals its model row.
     */
    private ArrayList<Integer> listNegociacao = new ArrayList<Integer>();
    private Callback callback;
    private Acesso acesso;
    private TipoOperacao operacao;
    private DlgBuscaProcesso.Processo processo;
    /**
     * Connection shared with the caller. This panel commits on it after a disqualification and
     * calls rollback on it when Fechar is pressed.
     */
    private EddyConnection transacao;

    /**
     * Holder for one table row's supplier id, name, proposal price and a flag. preencherTabela
     * creates each one with the flag false and adds it to vetor_fornecedores.
     */
    public class FORNECEDOR {
        public int id_fornecedor;
        public String nome;
        public double proposta;
        public boolean declinou;

        public FORNECEDOR(int id_fornecedor, String nome, double proposta, boolean declinou) {
            this.id_fornecedor = id_fornecedor;
            this.nome = nome;
            this.proposta = proposta;
            this.declinou = declinou;
        }
    }

    /**
     * Creates and lays out the header, process fields, scroll pane, supplier line and bottom
     * buttons. It must run before iniciarTabela and iniciarCadastro, because they use scrlItem and
     * pnlCentro, which are created here.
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
        pnlBaixo = new JPanel();
        jSeparator5 = new JSeparator();
        jSeparator1 = new JSeparator();
        lblDesclassificarItem = new EddyLinkLabel();
        btnFechar = new JButton();
        jLabel7 = new JLabel();
        lbFornecedor = new JLabel();

        // Forwards focus events to formFocusGained, which is empty, so gaining focus changes
        // nothing.
        addFocusListener(new java.awt.event.FocusAdapter() {

            @Override
            public void focusGained(java.awt.event.FocusEvent evt) {
                formFocusGained(evt);
            }
        });
        setLayout(new java.awt.BorderLayout());

        pnlTopo.setBackground(new java.awt.Color(250, 250, 255));
        pnlTopo.setPreferredSize(new Dimension(100, 23));

        jLabel8.setFont(new java.awt.Font("Bitstream Vera Sans", 1, 11));
        jLabel8.setText("Desclassificação de itens já negociados");

        jSeparator6.setBackground(new java.awt.Color(238, 238, 238));
        jSeparator6.setForeground(new java.awt.Color(0, 102, 0));

        org.jdesktop.layout.GroupLayout pnlTopoLayout = new org.jdesktop.layout.GroupLayout(pnlTopo);
        pnlTopo.setLayout(pnlTopoLayout);
        pnlTopoLayout.setHorizontalGroup(
                pnlTopoLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(jSeparator6, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 792, Short.MAX_VALUE).add(pnlTopoLayout.createSequentialGroup()
                .add(jLabel8)
                .add(0, 0, Short.MAX_VALUE)));
        pnlTopoLayout.setVerticalGroup(
                pnlTopoLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(2, pnlTopoLayout.createSequentialGroup()
                .add(jLabel8)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(jSeparator6, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)));

        add(pnlTopo, java.awt.BorderLayout.NORTH);

        pnlCentro.setBackground(new java.awt.Color(250, 250, 255));

        jLabel3.setFont(new java.awt.Font("Bitstream Vera Sans", 0, 11));
        jLabel3.setText("Processo:");

        txtCodigo.setEditable(false);
        txtCodigo.setFont(new java.awt.Font("Bitstream Vera Sans", 0, 12));
        txtCodigo.setName("");
        txtCodigo.setPreferredSize(new Dimension(128, 21));

        scrlItem.setBackground(new java.awt.Color(250, 250, 250));
        // This listener is on the scroll pane, not on the table. It reads the table's current
        // selection and refreshes only the supplier label.
        scrlItem.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent evt) {
                scrlItemMouseClicked(evt);
            }
        });
        scrlItem.addKeyListener(new java.awt.event.KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent evt) {
                scrlItemKeyPressed(evt);
            }

            @Override
            public void keyReleased(KeyEvent evt) {
                scrlItemKeyReleased(evt);
            }
        });

        txtObjeto.setEditable(false);
        txtObjeto.setFont(new java.awt.Font("Bitstream Vera Sans", 0, 12));
        txtObjeto.setName("");
        txtObjeto.setPreferredSize(new Dimension(128, 21));

        jLabel4.setFont(new java.awt.Font("Bitstream Vera Sans", 0, 11));
        jLabel4.setText("Modalidade:");

        txtModalidade.setEditable(false);
        txtModalidade.setFont(new java.awt.Font("Bitstream Vera Sans", 0, 12));
        txtModalidade.setName("");
        txtModalidade.setPreferredSize(new Dimension(128, 21));

        pnlBaixo.setBackground(new java.awt.Color(250, 250, 255));

        jSeparator5.setBackground(new java.awt.Color(238, 238, 238));
        jSeparator5.setForeground(new java.awt.Color(0, 102, 0));

        lblDesclassificarItem.setBackground(new java.awt.Color(255, 255, 255));
        // The icon is loaded from the classpath; if the resource is missing, getResource returns
        // null and building the ImageIcon fails.
        lblDesclassificarItem.setIcon(new javax.swing.ImageIcon(getClass().getResource("/img/not_ok.gif"))); // NOI18N
        lblDesclassificarItem.setText("Desclassificar Item");
        lblDesclassificarItem.setFont(new java.awt.Font("Bitstream Vera Sans", 1, 11));
        lblDesclassificarItem.setName("");
        lblDesclassificarItem.setOpaque(false);
        // A click on the link starts the whole disqualification flow in desabilitarItem.
        lblDesclassificarItem.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent evt) {
                lblDesclassificarItemMouseClicked(evt);
            }
        });

        btnFechar.setText("Fechar");
        // Fechar does not just close: cancelar first rolls back the shared connection.
        btnFechar.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnFecharActionPerformed(evt);
            }
        });

        org.jdesktop.layout.GroupLayout pnlBaixoLayout = new org.jdesktop.layout.GroupLayout(pnlBaixo);
        pnlBaixo.setLayout(pnlBaixoLayout);
        pnlBaixoLayout.setHorizontalGroup(
                pnlBaixoLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(pnlBaixoLayout.createSequentialGroup().addContainerGap().add(pnlBaixoLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(jSeparator1).add(pnlBaixoLayout.createSequentialGroup()
                .add(jSeparator5)
                .add(10, 10, 10)).add(pnlBaixoLayout.createSequentialGroup().add(pnlBaixoLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(lblDesclassificarItem, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 203, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE).add(btnFechar)).add(0, 0, Short.MAX_VALUE)))));
        pnlBaixoLayout.setVerticalGroup(
                pnlBaixoLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(pnlBaixoLayout.createSequentialGroup().add(41, 41, 41).add(jSeparator1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 10, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED).add(lblDesclassificarItem, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 30, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 17, Short.MAX_VALUE).add(jSeparator5, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED).add(btnFechar).add(4, 4, 4)));

        jLabel7.setFont(new java.awt.Font("Bitstream Vera Sans", 0, 11));
        jLabel7.setText("FORNECEDOR:");

        lbFornecedor.setFont(new java.awt.Font("Bitstream Vera Sans", 1, 12));
        lbFornecedor.setForeground(new java.awt.Color(0, 0, 102));
        // Placeholder text; at construction it is replaced by the result of atualizaFornecedor(0).
        lbFornecedor.setText("Item:");
        lbFornecedor.setName("");

        org.jdesktop.layout.GroupLayout pnlCentroLayout = new org.jdesktop.layout.GroupLayout(pnlCentro);
        pnlCentro.setLayout(pnlCentroLayout);
        pnlCentroLayout.setHorizontalGroup(
                pnlCentroLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(pnlCentroLayout.createSequentialGroup().addContainerGap().add(pnlCentroLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(pnlBaixo, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).add(pnlCentroLayout.createSequentialGroup().add(pnlCentroLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(pnlCentroLayout.createSequentialGroup().add(pnlCentroLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING, false).add(2, jLabel3).add(jLabel4, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED).add(pnlCentroLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(pnlCentroLayout.createSequentialGroup().add(txtCodigo, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 90, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED).add(txtObjeto, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 592, Short.MAX_VALUE)).add(txtModalidade, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))).add(scrlItem)).addContainerGap()).add(pnlCentroLayout.createSequentialGroup().add(jLabel7).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED).add(lbFornecedor).add(0, 0, Short.MAX_VALUE)))));
        pnlCentroLayout.setVerticalGroup(
                pnlCentroLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(pnlCentroLayout.createSequentialGroup().addContainerGap().add(pnlCentroLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE).add(jLabel3).add(txtCodigo, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 21, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE).add(txtObjeto, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 21, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED).add(pnlCentroLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE).add(jLabel4).add(txtModalidade, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 21, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED).add(scrlItem, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 196, Short.MAX_VALUE).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED).add(pnlCentroLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE).add(jLabel7).add(lbFornecedor)).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED).add(pnlBaixo, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE).addContainerGap()));

        add(pnlCentro, java.awt.BorderLayout.CENTER);
    }

    private void formFocusGained(java.awt.event.FocusEvent evt) {

    }

    private void lblDesclassificarItemMouseClicked(MouseEvent evt) {
        desabilitarItem();
    }

    private void scrlItemKeyReleased(KeyEvent evt) {

    }

    private void scrlItemKeyPressed(KeyEvent evt) {
    }

    /**
     * With no selection, getSelectedRow returns -1 and the user is asked to pick an item.
     * Otherwise the row index is used to look up its negotiation id.
     */
    private void scrlItemMouseClicked(MouseEvent evt) {
        System.out.println("ok");
        int linha = tblItem.getSelectedRow();
        if (linha == -1) {
            Util.mensagemInformacao("Selecione o Item!");
        } else {
            int id_negociacao = listNegociacao.get(linha);
            atualizaFornecedor(id_negociacao);
        }
    }

    private void btnFecharActionPerformed(java.awt.event.ActionEvent evt) {
        cancelar();
    }

    /**
     * The rollback undoes only work done since the last commit, so a disqualification already
     * committed by desabilitarItem stays. If the rollback throws, the RuntimeException skips
     * fechar and the panel stays open.
     */
    private void cancelar() {
        //desfaz todas operacoes feitas no banco
        try {
            getTransacao().rollback();
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }

        fechar();
    }
    /**
     * Raw Vector holding FORNECEDOR objects, so each read needs a cast. It runs parallel to
     * listNegociacao.
     */
    private Vector vetor_fornecedores = new Vector();
    /**
     * Starts at -1 and is raised by one on each proximoFornecedor call. That method itself always
     * reads element 0.
     */
    private int linha_fornecedor = -1;
    private Double preco_minimo = 1e35;
    private Savepoint save_before_negotiation;
    /**
     * Set from vetor_fornecedores at the selected index whenever a row is clicked or chosen with
     * the arrow keys.
     */
    private FORNECEDOR fornecedor_atual;
    /**
     * Starts as the constructor's item and is replaced by atualizaItemSelecionado on row
     * selection. abrirNegociacoes reads its id_item to choose which process item row to reopen, so
     * that row is the one last selected.
     */
    private PregaoItem item_atual;
    /**
     * Written only by itemSelected.
     */
    public int idItemSelecionado;
    /**
     * Key values in the order iniciarCadastro declares them: id_processo, id_modalidade,
     * id_exercicio, id_orgao. Index 0 and index 1 are read back directly.
     */
    private String[] valorChavePrimaria;
    /**
     * 0 means no phase filter. Any other value appends "and ... fase = value" to each query in
     * this panel and is passed to no other object.
     */
    private int fase;
    // Variables declaration - do not modify
    private JTable tblItem;
    private EddyTableModel eddyModel;
    private JButton btnFechar;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel7;
    private JLabel jLabel8;
    private JSeparator jSeparator1;
    private JSeparator jSeparator5;
    private JSeparator jSeparator6;
    public EddyLinkLabel lblDesclassificarItem;
    private JLabel lbFornecedor;
    private JPanel pnlBaixo;
    private JPanel pnlCentro;
    private JPanel pnlTopo;
    private JScrollPane scrlItem;
    private JTextField txtCodigo;
    private JTextField txtModalidade;
    private JTextField txtObjeto;

    // End of variables declaration

    public DesclassificarItens(Acesso acesso, EddyConnection transacao, String[] valorChavePrimaria, PregaoItem item_atual, Savepoint save_before_negotiation) {
        // Both constructors keep this order. initComponents builds the widgets, iniciarTabela
        // creates eddyModel, and only then can iniciarCadastro fill the table through
        // exibirProcesso.
        super(acesso);
        this.acesso = acesso;
        this.item_atual = item_atual;
        this.transacao = transacao;
        this.save_before_negotiation = save_before_negotiation;
        this.valorChavePrimaria = valorChavePrimaria;
        initComponents();
        iniciarTabela();
        iniciarCadastro(valorChavePrimaria);
        // Looks up negotiation id 0. Unless a negotiation has that id, the supplier label ends
        // blank, so no supplier is shown until a row is selected.
        atualizaFornecedor(0);
    }

    public DesclassificarItens(Acesso acesso, EddyConnection transacao, String[] valorChavePrimaria, PregaoItem item_atual, Savepoint save_before_negotiation, int fase) {
        super(acesso);
        this.acesso = acesso;
        this.item_atual = item_atual;
        this.transacao = transacao;
        this.save_before_negotiation = save_before_negotiation;
        this.valorChavePrimaria = valorChavePrimaria;
        // fase is assigned before iniciarCadastro, so the first table fill already applies the
        // phase filter. The other constructor leaves it at 0, which means unfiltered.
        this.fase = fase;
        initComponents();
        iniciarTabela();
        iniciarCadastro(valorChavePrimaria);
        atualizaFornecedor(0);
    }

    /**
     * Joins the negotiation to its supplier and shows the supplier name. When nothing matches (for
     * example an id that does not exist, or a negotiation in another phase), the label is set to
     * "". SQL errors are reported to the user and the label is left as it was.
     */
    private void atualizaFornecedor(int id_negociacao) {
        String sql = "select f.nome from obtanix_pregao_negociacao n \n"
                + "inner join fornecedor f on f.id_fornecedor = n.id_fornecedor \n"
                + "where n.id_negociacao = " + id_negociacao;

        if (fase != 0) {
            sql += "\nand n.fase = " + fase;
        }
        try (EddyStatement s = transacao.createEddyStatement()) {
            ResultSet rs = s.executeQuery(sql);
            if (rs.next()) {
                lbFornecedor.setText(rs.getString(1));
            } else {
                lbFornecedor.setText("");
            }
        } catch (SQLException ex) {
            Util.erro("Falha ao atualizar Fornecedor!", ex);
        }
    }

    /**
     * Asks for a selection and a confirmation, then sets the negotiation's status to 2 and resets
     * the item's winning quotation in the same connection.
     */
    private void desabilitarItem() {
        int linha = tblItem.getSelectedRow();
        if (linha == -1) {
            Util.mensagemInformacao("Selecione o Item!");
        } else {
            if (Util.confirmado("O item selecionado será desclassificado. Confirma?")) {
                try {
                    // The row index is turned into a negotiation id through listNegociacao; the
                    // table itself holds no id column.
                    int id_negociacao = listNegociacao.get(linha);
                    String sql = "update obtanix_pregao_negociacao \n"
                            + "set status = 2 \n"
                            + "where id_negociacao = " + id_negociacao;

                    if (fase != 0) {
                        sql += "\nand fase = " + fase;
                    }

                    try (EddyStatement s = transacao.createEddyStatement()) {
                        s.executeQuery(sql);
                    }
                    // The item's winner in the quotations (VENCEDOR 2, marked when the session
                    // ended) is the one disqualified: it is reset, so the next end marks the new one.
                    PreparedStatement ps = transacao.prepareStatement("update obtanix_cotacao set vencedor = 0 where vencedor = 2 and id_processo_item = "
                            + "(select id_processo_item from obtanix_pregao_negociacao where id_negociacao = ?)");
                    ps.setInt(1, id_negociacao);
                    ps.executeUpdate();
                    ps.close();
                    // Commits the status change and the winner reset together, so a later Fechar
                    // (rollback) cannot undo them. Only after this is the item reopened.
                    transacao.commit();
                    // Runs only when both updates and the commit succeeded. A SQLException jumps
                    // to the error message and skips reopening.
                    abrirNegociacoes();
                } catch (SQLException ex) {
                    Util.erro("Falha ao desabilitar item!", ex);
                }
            }
        }
    }

    /**
     * Sets pregao_status to 1 and pregao_negociado to 'N' for item_atual's process item. It then
     * opens PregaoNegociacao for that item in a modal dialog and finally reloads this table.
     */
    private void abrirNegociacoes() {
        try {
            EddyStatement s = new EddyStatement(transacao, transacao.getSgbd());

            String sql = "update obtanix_processo_item set pregao_status = 1,  pregao_negociado = 'N' \n"
                    + "where id_processo_item = " + item_atual.id_item;

            if (fase != 0) {
                sql += "\nand fase = " + fase;
            }

            s.executeUpdate(sql);
            s.close();
            // A new savepoint taken after the reopen update is what the negotiation panel
            // receives; the one given to this panel's constructor is not passed on.
            Savepoint sav_before_negotiation = transacao.setSavepoint();

            final JDialog dlg = new JDialog();
            dlg.setModal(true);
            dlg.setTitle("Etapa de Negociações");
            dlg.setSize(850, 600);
            Dimension dimension = dlg.getToolkit().getScreenSize();
            // Centers the dialog on screen. For example, on a 1920x1080 screen with the dialog at
            // 850x600, x = (1920-850)/2 = 535 and y = (1080-600)/2 = 240.
            int x = (int) (dimension.getWidth() - dlg.getSize().getWidth()) / 2;
            int y = (int) (dimension.getHeight() - dlg.getSize().getHeight()) / 2;
            dlg.setLocation(x, y);

            // The negotiation panel calls this callback to close itself; disposing the dialog ends
            // the modal wait below.
            Callback callback = new Callback() {
                @Override
                public void acao() {
                    dlg.dispose();
                }
            };

            PregaoNegociacao pnl = new PregaoNegociacao(acesso, transacao, valorChavePrimaria, item_atual, sav_before_negotiation, true);
            pnl.setCallback(callback);
            dlg.setContentPane(pnl);
            // Because the dialog is modal, setVisible blocks until the dialog is disposed. So
            // preencherTabela runs only after the negotiation step ends.
            dlg.setVisible(true);
        } catch (Exception e) {
            // Any failure here, including a SQL error from the reopen update, is printed only. The
            // table is still reloaded afterwards.
            e.printStackTrace();
        }
        preencherTabela();
    }

    /**
     * Reloads item_atual from the process item behind the given negotiation, so a later reopen
     * targets that item. When no row matches, item_atual keeps its previous value. SQL errors are
     * only logged.
     */
    private void atualizaItemSelecionado(int id_negociacao) {
        String sql = "select i.id_processo_item, i.descricao, i.reducao, i.criterio, i.quantidade, i.ordem \n"
                + "from obtanix_pregao_negociacao n \n"
                + "inner join obtanix_processo_item i on n.id_processo_item = i.id_processo_item \n"
                + "where n.id_negociacao = " + id_negociacao;

        if (fase != 0) {
            sql += "\nand n.fase = " + fase;
        }

        try (EddyStatement s = transacao.createEddyStatement()) {
            ResultSet rs = s.executeQuery(sql);

            if (rs.next()) {
                item_atual = new PregaoItem(rs.getInt(1), rs.getString(2), rs.getDouble(3), rs.getInt(4), rs.getDouble(5), rs.getInt(6), true);
            }
        } catch (SQLException ex) {
            Logger.getLogger(DesclassificarItens.class.getName()).log(Level.SEVERE, null, ex);
        }


    }

    /**
     * Advances the counter but always takes the first element of vetor_fornecedores, or null when
     * the list is empty. The label becomes that object's name, or "" for null.
     */
    private void proximoFornecedor() {
        linha_fornecedor++;
        fornecedor_atual = vetor_fornecedores.isEmpty() ? null : (FORNECEDOR) vetor_fornecedores.get(0);
        lbFornecedor.setText(fornecedor_atual == null ? "" : fornecedor_atual.nome);
    }

    /**
     * Reads the process code, its object and "modalidade id - name" into the three read-only
     * fields. If no row is found, the fields keep their text. It then fills the table and sets the
     * first supplier. SQL errors are rethrown unchecked.
     */
    private void exibirProcesso(DlgBuscaProcesso.Processo processo) {
        String sql = "select P.ID_PROCESSO, P.OBJETO, P.ID_MODALIDADE || ' - ' || M.NOME \n"
                + "from OBTANIX_PROCESSO P \n"
                + "inner join OBTANIX_MODALIDADE M on M.ID_MODALIDADE = P.ID_MODALIDADE \n"
                + "where P.ID_PROCESSO = " + Util.quotarStr(processo.getId_processo()) + "\n"
                + "and P.ID_MODALIDADE = " + processo.getId_modalidade();
        try {
            ResultSet rs = transacao.createEddyStatement().executeQuery(sql);
            if (rs.next()) {
                txtCodigo.setText(rs.getString(1));
                txtObjeto.setText(rs.getString(2));
                txtModalidade.setText(rs.getString(3));
            }

            rs.getStatement().close();
            rs.close();

            // The table must be filled before proximoFornecedor, since that method reads the
            // vetor_fornecedores the fill just built. preencherTabela also clears the label, which
            // proximoFornecedor then overwrites.
            preencherTabela();
            proximoFornecedor();
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Declares the four-column key of obtanix_processo, loads the given values and fills the
     * registered fields of pnlCentro in alteration mode. It then builds the lookup object from key
     * positions 0 and 1.
     */
    private void iniciarCadastro(String[] valorChavePrimaria) {
        super.setTabela("obtanix_processo");
        super.getChavePrimaria().addCampo("id_processo", Types.VARCHAR, null);
        super.getChavePrimaria().addCampo("id_modalidade", Types.INTEGER, null);
        super.getChavePrimaria().addCampo("id_exercicio", Types.INTEGER, null);
        super.getChavePrimaria().addCampo("id_orgao", Types.VARCHAR, null);
        super.setValor(valorChavePrimaria);

        super.addContainer(pnlCentro);
        operacao = TipoOperacao.alteracao;
        super.preencherCampos(true);

        //mostrar processo
        processo = new DlgBuscaProcesso.Processo();
        // Key position 1 must hold an integer string; otherwise Integer.parseInt throws
        // NumberFormatException and construction fails.
        processo.setId_modalidade(Integer.parseInt(getValor()[1]));
        processo.setId_processo(getValor()[0]);
        exibirProcesso(processo);
    }

    /**
     * After the base close, the owner's callback, if one was set with setCallback, is told the
     * panel has closed. Both Fechar and any other caller of fechar reach it.
     */
    @Override
    public void fechar() {
        super.fechar();
        if (getCallback() != null) {
            getCallback().acao();
        }
    }

    /**
     * Rebuilds the table with one row per negotiation with status 3 for this process, limited to
     * the global exercise and organ. Each row needs a matching supplier and quotation, and rows
     * come in item order. The two parallel lists are rebuilt in the same loop.
     */
    private void preencherTabela() {
        // Both lists and the model rows are cleared together, so row indexes keep matching list
        // positions after each reload.
        vetor_fornecedores.removeAllElements();
        listNegociacao.clear();

        eddyModel.clearRows();

        String sql = "select lpi.descricao, lpn.valor_unitario, lpn.valor_total, lpn.id_fornecedor, lpn.id_negociacao, lpi.ordem, lpi.id_processo_item \n"
                + "from obtanix_pregao_negociacao lpn \n"
                + "inner join obtanix_processo_item lpi on lpn.id_processo_item = lpi.id_processo_item \n"
                + "inner join fornecedor f on (lpn.id_fornecedor = f.id_fornecedor and lpn.id_orgao=f.id_orgao) \n"
                + "INNER JOIN OBTANIX_COTACAO LC ON (LC.ID_PROCESSO_ITEM = LPI.ID_PROCESSO_ITEM AND LC.ID_FORNECEDOR=LPN.ID_FORNECEDOR AND LC.ID_ORGAO=LPN.ID_ORGAO) \n"
                + "where lpi.id_processo = " + Util.quotarStr(processo.getId_processo()) + "\n"
                + "and lpi.id_modalidade = " + processo.getId_modalidade() + "\n"
                + "and lpi.id_exercicio = " + Global.exercicio + "\n"
                + "and lpi.id_orgao = " + Util.quotarStr(Global.Orgao.id) + "\n"
                + "and lpn.status = 3";

        if (fase != 0) {
            sql += "\nand lpi.fase = " + fase;
        }

        sql += "\norder by lpi.ordem";
        System.out.println(sql);
        try {
            ResultSet rs = transacao.createEddyStatement().executeQuery(sql);
            while (rs.next()) {
                EddyTableModel.Row r = eddyModel.addRow();

                //ordem
                r.setCellData(0, rs.getString(6));
                //item
                r.setCellData(1, rs.getString(7) + " - " + rs.getString(1));

                //valor
                r.setCellData(2, Util.formatarDecimal("#,##0.0000", rs.getDouble(2)));
                r.setCellData(3, Util.formatarDecimal("#,##0.0000", rs.getDouble(3)));
                // The object's name field gets column 1 of the query and its price gets the unit
                // value. It goes in at the same index as the negotiation id added next.
                FORNECEDOR F = new FORNECEDOR(rs.getInt(4), rs.getString(1), rs.getDouble(2), false);
                listNegociacao.add(rs.getInt(5));
                vetor_fornecedores.add(F);
            }

            rs.getStatement().close();
            rs.close();

            eddyModel.fireTableDataChanged();
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }

        // The selection is gone after a reload, so the supplier shown before no longer belongs to
        // any row.
        lbFornecedor.setText("");
    }

    /**
     * Creates the four-column table inside scrlItem (which initComponents must have created) and
     * wires click and arrow-key handlers. Every handler maps the selected row to listNegociacao
     * and vetor_fornecedores.
     */
    private void iniciarTabela() {
        tblItem = new JTable();
        eddyModel = new EddyTableModel() {

            @Override
            public void setValueAt(Object object, int lin, int col) {
                super.setValueAt(object, lin, col);
            }
        };

        tblItem.setFont(new java.awt.Font("Dialog", 0, 11));
        scrlItem.setViewportView(tblItem);

        EddyTableModel.Column c = new EddyTableModel.Column();

        //Ordem
        c.setColumn("Ordem");
        c.setAlign(SwingConstants.CENTER);
        c.setDataType(Types.NUMERIC);
        eddyModel.addColumn(c);

        //Item
        c = new EddyTableModel.Column();
        c.setColumn("Item");
        c.setAlign(SwingConstants.LEFT);
        c.setDataType(Types.NUMERIC);
        eddyModel.addColumn(c);

        //Preço unitário
        c = new EddyTableModel.Column();
        c.setColumn("Preço Unitário");
        c.setAlign(SwingConstants.CENTER);
        c.setDataType(Types.VARCHAR);
        eddyModel.addColumn(c);

        //Preço total
        c = new EddyTableModel.Column();
        c.setColumn("Preço Total");
        c.setAlign(SwingConstants.CENTER);
        c.setDataType(Types.VARCHAR);
        eddyModel.addColumn(c);

        tblItem.setModel(eddyModel);

        // Preferred widths for Ordem, Item, Preço Unitário and Preço Total. With 20, 230, 40 and
        // 40, the Item column starts at about 230 of 330 width units before the table resizes.
        int[] tamanhoColunas = {20, 230, 40, 40};

        // The bound 4 must equal the number of columns added above; a fifth width with no fifth
        // column would make getColumn fail.
        for (int i = 0; i < 4; i++) {
            tblItem.getColumnModel().getColumn(i).setPreferredWidth(tamanhoColunas[i]);
            tblItem.getColumnModel().getColumn(i).setCellRenderer(new EddyTableCellRenderer());
        }

        // A click with a selected row refreshes the supplier label, reloads item_atual and sets
        // fornecedor_atual from the same index. This is what chooses the item that a later
        // disqualification reopens.
        tblItem.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent evt) {
                int linha = tblItem.getSelectedRow();
                if (linha != -1) {
                    atualizaFornecedor(listNegociacao.get(linha));
                    atualizaItemSelecionado(listNegociacao.get(linha));
                    fornecedor_atual = (FORNECEDOR) vetor_fornecedores.get(linha);
                }
            }
        });

        tblItem.addKeyListener(new KeyListener() {

            @Override
            public void keyTyped(KeyEvent e) {
            }

            @Override
            public void keyPressed(KeyEvent e) {
                // Arrow keys refresh the same state as a click, once the table has moved the
                // selection (it does so after this listener).
                if (e.getKeyCode() == KeyEvent.VK_DOWN || e.getKeyCode() == KeyEvent.VK_UP) {
                    SwingUtilities.invokeLater(() -> {
                        int linha = tblItem.getSelectedRow();
                        if (linha != -1) {
                            atualizaFornecedor(listNegociacao.get(linha));
                            atualizaItemSelecionado(listNegociacao.get(linha));
                            fornecedor_atual = (FORNECEDOR) vetor_fornecedores.get(linha);
                        }
                    });
                }
            }

            @Override
            public void keyReleased(KeyEvent e) {
                // On release of an arrow key, the supplier label is refreshed again for the row
                // selected by then. The item and the current supplier are updated only in the
                // keyPressed path.
                if (e.getKeyCode() == KeyEvent.VK_DOWN || e.getKeyCode() == KeyEvent.VK_UP) {
                    int linha = tblItem.getSelectedRow();
                    if (linha != -1) {
                        int id_negociacao = listNegociacao.get(linha);
                        atualizaFornecedor(id_negociacao);
                    }
                }
            }
        });
    }

    /**
     * Stores the given number in the public idItemSelecionado; nothing else in this panel reads
     * it.
     */
    public void itemSelected(int item) {
        idItemSelecionado = item;
    }

    /**
     * @return the callback
     */
    public Callback getCallback() {
        return callback;
    }

    /**
     * @param callback the callback to set
     */
    public void setCallback(Callback callback) {
        // fechar reads this callback; a null value means closing notifies no one.
        this.callback = callback;
    }
}
