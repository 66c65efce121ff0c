/*
 * Picks the winning supplier quotes of a process, lets them be adjusted by hand, and saves the
 * result. A process chosen in DlgBuscaProcesso decides the data; its winners live as VENCEDOR
 * flags in OBTANIX_COTACAO, where 2 means set, 1 means cleared and 0 means never judged. The
 * winners tab lists the quotes flagged 2. The manual tab edits flags either item by item for one
 * proponent, or supplier by supplier when the process's tipo_julgamento is 1. The constructor must
 * run initComponents, then iniciarCadastro (which sets processo), then iniciarTabela (which builds
 * both table models and the key handler), and only then any fill, because every query reads
 * processo and writes into those models. The class's own SQL runs on transacao, which
 * salvarRegistro commits after storing the winners' total in vl_licitado and which cancelar rolls
 * back.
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
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Extends ModeloCadastro, which supplies the table and primary-key binding set in iniciarCadastro,
 * getTransacao, preencherCampos and fechar. The fields below carry the state of the process being
 * judged from one fill to the next edit or save.
 */
public class JulgamentoCad extends ModeloCadastro {

    /**
     * Run by fechar after the screen closes, when one has been set; with null, nothing is
     * notified.
     */
    private Callback callback;
    private Acesso acesso;
    /**
     * insercao when the screen is built without a key, alteracao when it is opened with one; set
     * in iniciarCadastro.
     */
    private TipoOperacao operacao;
    /**
     * Process being judged. Its id_processo is kept already passed through Util.quotarStr, so it
     * can go into concatenated SQL as is. It is null before a search picks a process and after
     * novoRegistro clears it, while every fill and save dereferences it.
     */
    private DlgBuscaProcesso.Processo processo;

    /**
     * Builds the header, the read-only process fields, a tabbed pane with the winners tab and two
     * manual-adjustment tabs, the edit and ordering links for the manual table, and the bottom
     * buttons. Each listener only forwards to a handler method further down.
     */
    private void initComponents() {
        pnlCentro = new JPanel();
        jLabel3 = new JLabel();
        txtCodigo = new JTextField();
        jTabbedPane1 = new JTabbedPane();
        scrlItem = new JScrollPane();
        scrlItem1 = new JScrollPane();
        jPanel1 = new JPanel();
        jScrollPane1 = new JScrollPane();
        jTableManual = new JTable();
        jPanel3 = new JPanel();
        cmbProponente = new JComboBox<>();
        jLabel1 = new JLabel();
        jScrollPane2 = new JScrollPane();
        jTableManualGlobal = new JTable();
        txtObjeto = new JTextField();
        jLabel4 = new JLabel();
        txtModalidade = new JTextField();
        lblBuscarProcesso = new EddyLinkLabel();
        lblInserir = new EddyLinkLabel();
        lblAlterar = new EddyLinkLabel();
        lblSalvar = new EddyLinkLabel();
        lblCancelar = new EddyLinkLabel();
        lblRemover = new EddyLinkLabel();
        lblOrdenarItem = new EddyLinkLabel();
        lblOrdenarFornecedor = new EddyLinkLabel();
        lblOrdenarDescricao = new EddyLinkLabel();
        jLabel5 = new JLabel();
        pnlTopo = new JPanel();
        jLabel8 = new JLabel();
        jSeparator6 = new JSeparator();
        pnlBaixo = new JPanel();
        jSeparator5 = new JSeparator();
        btnSalvarFechar = new JButton();
        btnCancelar = new JButton();
        btnSalvarNovo = new JButton();

        // Focus on the panel itself is passed on to the process number field.
        addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent evt) {
                formFocusGained(evt);
            }
        });
        setLayout(new BorderLayout());

        pnlCentro.setBackground(new Color(255, 255, 255));
        pnlCentro.setFont(new Font("Bitstream Vera Sans", 0, 11)); // NOI18N

        jLabel3.setFont(new Font("Bitstream Vera Sans", 0, 11)); // NOI18N
        jLabel3.setText("Nº. Processo:");

        txtCodigo.setEditable(false);
        txtCodigo.setFont(new Font("Bitstream Vera Sans", 0, 12)); // NOI18N
        txtCodigo.setName(""); // NOI18N
        txtCodigo.setPreferredSize(new Dimension(128, 21));

        scrlItem.setBackground(new Color(250, 250, 250));
        // Showing the winners tab saves a pending manual edit and reloads both tables; see
        // scrlItemComponentShown.
        scrlItem.addComponentListener(new ComponentAdapter() {
            public void componentShown(ComponentEvent evt) {
                scrlItemComponentShown(evt);
            }
        });
        // Tab 0. The two tabs added below have the same title; iniciarTabela removes whichever one
        // does not match the process's judgment type, so only one manual tab remains.
        jTabbedPane1.addTab("Vencedores", scrlItem);

        scrlItem1.setBackground(new Color(250, 250, 250));

        // Placeholder model; in per-item mode instalarTableManual replaces it with
        // eddyModelManual.
        jTableManual.setModel(new DefaultTableModel(
            new Object [][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "Título 1", "Título 2", "Título 3", "Título 4"
            }
        ));
        jScrollPane1.setViewportView(jTableManual);

        cmbProponente.setBackground(new Color(250, 250, 255));
        cmbProponente.setFont(new Font("Bitstream Vera Sans", 1, 11)); // NOI18N
        cmbProponente.setForeground(new Color(0, 0, 102));
        // A change of proponent refills the per-item manual table, guarded by inicializado in the
        // handler.
        cmbProponente.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cmbProponenteActionPerformed(evt);
            }
        });

        jLabel1.setFont(new Font("Bitstream Vera Sans", 0, 11)); // NOI18N
        jLabel1.setText("Proponente:");

        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel3Layout.createSequentialGroup()
                .add(10, 10, 10)
                .add(jLabel1)
                .add(6, 6, 6)
                .add(cmbProponente, GroupLayout.PREFERRED_SIZE, 512, GroupLayout.PREFERRED_SIZE)
                .add(163, 163, 163))
        );
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel3Layout.createSequentialGroup()
                .add(10, 10, 10)
                .add(jPanel3Layout.createParallelGroup(GroupLayout.LEADING)
                    .add(cmbProponente, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jLabel1))
                .addContainerGap())
        );

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel3, GroupLayout.DEFAULT_SIZE, 760, Short.MAX_VALUE)
            .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 760, Short.MAX_VALUE)
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel1Layout.createSequentialGroup()
                .add(jPanel3, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 232, Short.MAX_VALUE))
        );

        scrlItem1.setViewportView(jPanel1);

        // Tab 1: per-item manual table, with the proponent combo above it.
        jTabbedPane1.addTab("Ajuste Manual", scrlItem1);

        // Showing the global manual tab refills it from the database.
        jScrollPane2.addComponentListener(new ComponentAdapter() {
            public void componentShown(ComponentEvent evt) {
                jScrollPane2ComponentShown(evt);
            }
        });

        // Placeholder model; in global mode instalarTableManual replaces it with eddyModelManual.
        jTableManualGlobal.setModel(new DefaultTableModel(
            new Object [][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "Título 1", "Título 2", "Título 3", "Título 4"
            }
        ));
        jScrollPane2.setViewportView(jTableManualGlobal);

        // Tab 2: global manual table, one row per supplier.
        jTabbedPane1.addTab("Ajuste Manual", jScrollPane2);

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

        // Opens the process search. exibirProcesso disables this link once a process is shown, and
        // novoRegistro enables it again.
        lblBuscarProcesso.setIcon(new ImageIcon(getClass().getResource("/img/lupa_16.png"))); // NOI18N
        lblBuscarProcesso.setText("Buscar processo");
        lblBuscarProcesso.setFont(new Font("Bitstream Vera Sans", 0, 11));
        lblBuscarProcesso.setOpaque(false);
        lblBuscarProcesso.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                lblBuscarProcessoMouseClicked(evt);
            }
        });

        // The five edit links act through modeloTeclasManual. Its setStatusTabela enables Inserir,
        // Alterar and Remover while browsing, and enables Salvar and Cancelar while a row is being
        // edited.
        lblInserir.setBackground(new Color(255, 255, 255));
        lblInserir.setIcon(new ImageIcon(getClass().getResource("/img/incluir_16.png"))); // NOI18N
        lblInserir.setText("Inserir");
        lblInserir.setFont(new Font("Bitstream Vera Sans", 0, 11));
        lblInserir.setName(""); // NOI18N
        lblInserir.setOpaque(false);
        lblInserir.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                lblInserirMouseClicked(evt);
            }
        });

        lblAlterar.setBackground(new Color(255, 255, 255));
        lblAlterar.setIcon(new ImageIcon(getClass().getResource("/img/alterar_16.png"))); // NOI18N
        lblAlterar.setText("Alterar");
        lblAlterar.setFont(new Font("Bitstream Vera Sans", 0, 11));
        lblAlterar.setName(""); // NOI18N
        lblAlterar.setOpaque(false);
        lblAlterar.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                lblAlterarMouseClicked(evt);
            }
        });

        lblSalvar.setBackground(new Color(255, 255, 255));
        lblSalvar.setIcon(new ImageIcon(getClass().getResource("/img/salvar_16.png"))); // NOI18N
        lblSalvar.setText("Salvar");
        lblSalvar.setFont(new Font("Bitstream Vera Sans", 0, 11));
        lblSalvar.setName(""); // NOI18N
        lblSalvar.setOpaque(false);
        lblSalvar.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                lblSalvarMouseClicked(evt);
            }
        });

        lblCancelar.setBackground(new Color(255, 255, 255));
        lblCancelar.setIcon(new ImageIcon(getClass().getResource("/img/cancelar_16.png"))); // NOI18N
        lblCancelar.setText("Cancelar");
        lblCancelar.setFont(new Font("Bitstream Vera Sans", 0, 11));
        lblCancelar.setName(""); // NOI18N
        lblCancelar.setOpaque(false);
        lblCancelar.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                lblCancelarMouseClicked(evt);
            }
        });

        lblRemover.setBackground(new Color(255, 255, 255));
        lblRemover.setIcon(new ImageIcon(getClass().getResource("/img/excluir_16.png"))); // NOI18N
        lblRemover.setText("Remover");
        lblRemover.setFont(new Font("Bitstream Vera Sans", 0, 11));
        lblRemover.setName(""); // NOI18N
        lblRemover.setOpaque(false);
        lblRemover.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                lblRemoverMouseClicked(evt);
            }
        });

        // The ordering links pass column positions of the winners query to preencherItens: Item
        // passes 7, Descrição passes 2 and Fornecedor passes 3.
        lblOrdenarItem.setIcon(new ImageIcon(getClass().getResource("/img/ordenar.gif"))); // NOI18N
        lblOrdenarItem.setText("Item");
        lblOrdenarItem.setFont(new Font("Bitstream Vera Sans", 0, 11));
        lblOrdenarItem.setOpaque(false);
        lblOrdenarItem.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                lblOrdenarItemMouseClicked(evt);
            }
        });

        lblOrdenarFornecedor.setIcon(new ImageIcon(getClass().getResource("/img/ordenar.gif"))); // NOI18N
        lblOrdenarFornecedor.setText("Fornecedor");
        lblOrdenarFornecedor.setFont(new Font("Bitstream Vera Sans", 0, 11));
        lblOrdenarFornecedor.setOpaque(false);
        lblOrdenarFornecedor.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                lblOrdenarFornecedorMouseClicked(evt);
            }
        });

        lblOrdenarDescricao.setIcon(new ImageIcon(getClass().getResource("/img/ordenar.gif"))); // NOI18N
        lblOrdenarDescricao.setText("Descrição");
        lblOrdenarDescricao.setFont(new Font("Bitstream Vera Sans", 0, 11));
        lblOrdenarDescricao.setOpaque(false);
        lblOrdenarDescricao.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                lblOrdenarDescricaoMouseClicked(evt);
            }
        });

        jLabel5.setFont(new Font("Bitstream Vera Sans", 0, 11)); // NOI18N
        jLabel5.setText("Ordenar por:");

        GroupLayout pnlCentroLayout = new GroupLayout(pnlCentro);
        pnlCentro.setLayout(pnlCentroLayout);
        pnlCentroLayout.setHorizontalGroup(
            pnlCentroLayout.createParallelGroup(GroupLayout.LEADING)
            .add(pnlCentroLayout.createSequentialGroup()
                .addContainerGap()
                .add(pnlCentroLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(GroupLayout.TRAILING, jTabbedPane1, GroupLayout.DEFAULT_SIZE, 782, Short.MAX_VALUE)
                    .add(GroupLayout.TRAILING, pnlCentroLayout.createSequentialGroup()
                        .add(pnlCentroLayout.createParallelGroup(GroupLayout.TRAILING)
                            .add(jLabel3)
                            .add(jLabel4))
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(pnlCentroLayout.createParallelGroup(GroupLayout.LEADING)
                            .add(pnlCentroLayout.createSequentialGroup()
                                .add(txtCodigo, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(txtObjeto, GroupLayout.DEFAULT_SIZE, 615, Short.MAX_VALUE))
                            .add(txtModalidade, GroupLayout.DEFAULT_SIZE, 711, Short.MAX_VALUE)))
                    .add(pnlCentroLayout.createSequentialGroup()
                        .add(lblInserir, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(lblAlterar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(lblSalvar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(lblCancelar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(lblRemover, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .add(36, 36, 36)
                        .add(jLabel5)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(lblOrdenarItem, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(lblOrdenarDescricao, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(lblOrdenarFornecedor, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.RELATED, 74, Short.MAX_VALUE)
                        .add(lblBuscarProcesso, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        pnlCentroLayout.setVerticalGroup(
            pnlCentroLayout.createParallelGroup(GroupLayout.LEADING)
            .add(pnlCentroLayout.createSequentialGroup()
                .addContainerGap()
                .add(pnlCentroLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(txtCodigo, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE)
                    .add(jLabel3)
                    .add(txtObjeto, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(pnlCentroLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabel4)
                    .add(txtModalidade, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jTabbedPane1, GroupLayout.DEFAULT_SIZE, 253, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(pnlCentroLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(lblInserir, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(lblAlterar, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE)
                    .add(lblSalvar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(lblCancelar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(lblRemover, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(lblBuscarProcesso, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(lblOrdenarItem, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jLabel5)
                    .add(lblOrdenarDescricao, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(lblOrdenarFornecedor, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );

        add(pnlCentro, BorderLayout.CENTER);

        pnlTopo.setBackground(new Color(255, 255, 255));
        pnlTopo.setPreferredSize(new Dimension(100, 23));

        jLabel8.setFont(new Font("Bitstream Vera Sans", 1, 11)); // NOI18N
        jLabel8.setText("Julgamento");

        jSeparator6.setBackground(new Color(238, 238, 238));
        jSeparator6.setForeground(new Color(0, 102, 0));

        GroupLayout pnlTopoLayout = new GroupLayout(pnlTopo);
        pnlTopo.setLayout(pnlTopoLayout);
        pnlTopoLayout.setHorizontalGroup(
            pnlTopoLayout.createParallelGroup(GroupLayout.LEADING)
            .add(jSeparator6, GroupLayout.DEFAULT_SIZE, 802, Short.MAX_VALUE)
            .add(pnlTopoLayout.createSequentialGroup()
                .add(jLabel8)
                .addContainerGap())
        );
        pnlTopoLayout.setVerticalGroup(
            pnlTopoLayout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, pnlTopoLayout.createSequentialGroup()
                .add(jLabel8)
                .addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(jSeparator6, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        );

        add(pnlTopo, BorderLayout.NORTH);

        pnlBaixo.setBackground(new Color(255, 255, 255));

        jSeparator5.setBackground(new Color(238, 238, 238));
        jSeparator5.setForeground(new Color(0, 102, 0));
        jSeparator5.setFont(new Font("Bitstream Vera Sans", 0, 11)); // NOI18N

        // Both save buttons call salvarRegistro. Salvar & Novo then clears the screen and opens a
        // new search; Salvar & Fechar closes the screen.
        btnSalvarFechar.setBackground(new Color(204, 204, 204));
        btnSalvarFechar.setFont(new Font("Bitstream Vera Sans", 0, 11)); // NOI18N
        btnSalvarFechar.setMnemonic('F');
        btnSalvarFechar.setText("Salvar & Fechar");
        btnSalvarFechar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnSalvarFecharActionPerformed(evt);
            }
        });

        btnCancelar.setBackground(new Color(204, 204, 204));
        btnCancelar.setFont(new Font("Bitstream Vera Sans", 0, 11)); // NOI18N
        btnCancelar.setMnemonic('C');
        btnCancelar.setText("Cancelar");
        btnCancelar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnCancelarActionPerformed(evt);
            }
        });

        btnSalvarNovo.setBackground(new Color(204, 204, 204));
        btnSalvarNovo.setFont(new Font("Bitstream Vera Sans", 0, 11)); // NOI18N
        btnSalvarNovo.setMnemonic('O');
        btnSalvarNovo.setText("Salvar & Novo");
        btnSalvarNovo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnSalvarNovoActionPerformed(evt);
            }
        });

        GroupLayout pnlBaixoLayout = new GroupLayout(pnlBaixo);
        pnlBaixo.setLayout(pnlBaixoLayout);
        pnlBaixoLayout.setHorizontalGroup(
            pnlBaixoLayout.createParallelGroup(GroupLayout.LEADING)
            .add(jSeparator5, GroupLayout.DEFAULT_SIZE, 802, Short.MAX_VALUE)
            .add(pnlBaixoLayout.createSequentialGroup()
                .addContainerGap()
                .add(btnSalvarNovo)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(btnSalvarFechar)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(btnCancelar, GroupLayout.PREFERRED_SIZE, 95, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(473, Short.MAX_VALUE))
        );
        pnlBaixoLayout.setVerticalGroup(
            pnlBaixoLayout.createParallelGroup(GroupLayout.LEADING)
            .add(pnlBaixoLayout.createSequentialGroup()
                .add(jSeparator5, GroupLayout.PREFERRED_SIZE, 2, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(pnlBaixoLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(btnSalvarFechar)
                    .add(btnCancelar)
                    .add(btnSalvarNovo))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        add(pnlBaixo, BorderLayout.SOUTH);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * 3 is F.NOME in the winners select; preencherItens adds ORDEM as a second key for this case
     * only.
     */
    private void lblOrdenarFornecedorMouseClicked(MouseEvent evt) {//GEN-FIRST:event_lblOrdenarFornecedorMouseClicked
        preencherItens(3);
    }//GEN-LAST:event_lblOrdenarFornecedorMouseClicked

    /**
     * 7 is I.ORDEM in the winners select; the manual table maps it to its own ORDEM position, 8.
     */
    private void lblOrdenarItemMouseClicked(MouseEvent evt) {//GEN-FIRST:event_lblOrdenarItemMouseClicked
       preencherItens(7);
    }//GEN-LAST:event_lblOrdenarItemMouseClicked

    /**
     * Only the manual table is refilled here; the winners table and the stored judgment flags are
     * left as they are.
     */
    private void jScrollPane2ComponentShown(ComponentEvent evt) {//GEN-FIRST:event_jScrollPane2ComponentShown
            preencherTabelaManual();
    }//GEN-LAST:event_jScrollPane2ComponentShown

    /**
     * Returns early until iniciarTabela has built modeloTeclasManual and a process is loaded,
     * because both are used below.
     */
    private void scrlItemComponentShown(ComponentEvent evt) {//GEN-FIRST:event_scrlItemComponentShown
        if (modeloTeclasManual == null || processo == null) {
            return;
        }
        // setStatusTabela enables lblSalvar for the editing statuses and disables it for
        // NAVEGACAO. An edit still pending in the manual table is therefore written to the
        // database before the reload, so the winners table reflects it.
        if (lblSalvar.isEnabled()) {
            modeloTeclasManual.invocarSalvar();
        }
        preencherTabela();        
    }//GEN-LAST:event_scrlItemComponentShown

   /**
    * Set by preencherCombos once the combo is filled, and cleared by novoRegistro before a
    * rebuild. JComboBox fires ActionEvents while items are removed and added, and this flag keeps
    * those events from starting a manual fill of a half-built table.
    */
   private boolean inicializado = false; 
    
    private void cmbProponenteActionPerformed(ActionEvent evt) {//GEN-FIRST:event_cmbProponenteActionPerformed
        if (inicializado) {
            preencherTabelaManual();
        }
    }//GEN-LAST:event_cmbProponenteActionPerformed

    private void lblBuscarProcessoMouseClicked(MouseEvent evt) {//GEN-FIRST:event_lblBuscarProcessoMouseClicked
        buscarProcesso();
    }//GEN-LAST:event_lblBuscarProcessoMouseClicked

    /**
     * Both ModeloTeclas implementations answer remover with the current status, so this leaves the
     * rows unchanged.
     */
    private void lblRemoverMouseClicked(MouseEvent evt) {//GEN-FIRST:event_lblRemoverMouseClicked
        modeloTeclasManual.invocarRemover();
    }//GEN-LAST:event_lblRemoverMouseClicked

    /**
     * Restores or drops the edited row through cancelarItem.
     */
    private void lblCancelarMouseClicked(MouseEvent evt) {//GEN-FIRST:event_lblCancelarMouseClicked
        modeloTeclasManual.invocarCancelar();
    }//GEN-LAST:event_lblCancelarMouseClicked

    /**
     * Ends an edit through salvarItem, which writes the row's checkboxes to OBTANIX_COTACAO.
     */
    private void lblSalvarMouseClicked(MouseEvent evt) {//GEN-FIRST:event_lblSalvarMouseClicked
        modeloTeclasManual.invocarSalvar();
    }//GEN-LAST:event_lblSalvarMouseClicked

    /**
     * Starts editing the selected manual row through alterarItem.
     */
    private void lblAlterarMouseClicked(MouseEvent evt) {//GEN-FIRST:event_lblAlterarMouseClicked
        modeloTeclasManual.invocarAlterar();
    }//GEN-LAST:event_lblAlterarMouseClicked

    /**
     * inserir also just returns the current status, so no row is added.
     */
    private void lblInserirMouseClicked(MouseEvent evt) {//GEN-FIRST:event_lblInserirMouseClicked
        modeloTeclasManual.invocarInserir();
    }//GEN-LAST:event_lblInserirMouseClicked

    private void formFocusGained(FocusEvent evt) {//GEN-FIRST:event_formFocusGained
        txtCodigo.requestFocus();
    }//GEN-LAST:event_formFocusGained

    /**
     * true: after saving, the screen is cleared and a new process search opens.
     */
    private void btnSalvarNovoActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSalvarNovoActionPerformed
        salvarRegistro(true);
    }//GEN-LAST:event_btnSalvarNovoActionPerformed

    /**
     * Rolls back every change not yet committed and closes the screen.
     */
    private void btnCancelarActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCancelarActionPerformed
        cancelar();
    }//GEN-LAST:event_btnCancelarActionPerformed

    /**
     * false: the screen closes after saving.
     */
    private void btnSalvarFecharActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSalvarFecharActionPerformed
        salvarRegistro(false);
    }//GEN-LAST:event_btnSalvarFecharActionPerformed

    /**
     * 2 is I.DESCRICAO in the winners select; the manual table maps it to its own DESCRICAO
     * position, 3.
     */
    private void lblOrdenarDescricaoMouseClicked(MouseEvent evt) {//GEN-FIRST:event_lblOrdenarDescricaoMouseClicked
       preencherItens(2);
    }//GEN-LAST:event_lblOrdenarDescricaoMouseClicked

    /**
     * ht1 maps a manual-table row index to the key behind that row: the process item id in
     * per-item mode, the supplier id in global mode. salvarItem reads it with the selected row, so
     * it must be rebuilt whenever the table order changes. ht2 maps a process item id to the index
     * of its first row in the winners table.
     */
    private Hashtable ht1 = new Hashtable(), ht2 = new Hashtable();
    /**
     * Connection taken from acesso. Its flag updates stay uncommitted until salvarRegistro commits
     * them or cancelar rolls them back.
     */
    private EddyConnection transacao;
    /**
     * False when obtanix_processo.tipo_julgamento is 1. It decides which manual tab, which
     * columns, which queries and which branch of salvarItem are used.
     */
    private boolean julgamento_por_item = true;
    /**
     * Flat list built by the global-mode fills. For each supplier that priced every item, it holds
     * three entries in a row: supplier id, total value and frustado flag.
     */
    private Vector vetor = new Vector();
    /**
     * Winning supplier in global mode, -1 for none. It is set by defineVencedores, by the stored
     * VENCEDOR=2 row read in preencherTabela, or by salvarItem. The global manual table ticks the
     * Vencedor box of this supplier's row.
     */
    private int id_fornecedor = -1;
    /**
     * Sum of quantity times unit price over the winners table, recomputed by each winners fill.
     * salvarRegistro stores it as vl_licitado.
     */
    private double mainTotal = 0d;
    
    /**
     * A null key opens a new judgment: iniciarCadastro runs the process search and the tables are
     * filled right away. With a key, the process comes from the key and no fill happens here; the
     * tab-show handlers and the ordering links fill the tables later.
     */
    public JulgamentoCad(Acesso acesso, String[] valorChavePrimaria) throws SQLException {
        super(acesso);
        this.acesso = acesso;
        transacao = acesso.getEddyConexao();
        initComponents();
        iniciarCadastro(valorChavePrimaria);
        // Needs processo, set by iniciarCadastro, to read tipo_julgamento. It also creates
        // eddyModel, eddyModelManual and modeloTeclasManual, which preencherTabela writes into.
        iniciarTabela();
        if (valorChavePrimaria == null) {
            preencherTabela();
        }
    }

    /**
     * Returns the supplier id held in the selected Valor. preencherCombos stores that id as an
     * Integer, so the cast holds. Returns -1 when the combo is empty or nothing is selected.
     */
    private int getIdFornecedor() {
        if (cmbProponente.getSelectedItem() == null) {
            return -1;
        } else {
            return (Integer) ((Valor) cmbProponente.getSelectedItem()).getValor();
        }
    }

    /**
     * Refills eddyModelManual for the current mode and rebuilds ht1 row by row alongside it. Per
     * item, it lists every process item for the proponent in the combo, ordered by description.
     * Globally, it lists each supplier that priced every item, together with its total.
     */
    private void preencherTabelaManual() {
        eddyModelManual.clearRows();
        chaveItem.clear();
        if (julgamento_por_item) {
            // This local variable hides the field: here it is the combo's supplier, not the global
            // winner. With -1 nothing is queried and the table stays empty.
            int id_fornecedor = getIdFornecedor();
            if (id_fornecedor != -1) {
                // The left join keeps items this supplier did not quote. Their null price and
                // flags read as 0 through getDouble and getInt, so those rows show 0.0000 and 0.00
                // with both boxes unchecked.
                String sql = "select I.QUANTIDADE, I.ID_MATERIAL, I.DESCRICAO, C.VL_UNITARIO, I.ID_PROCESSO_ITEM, c.vencedor, c.frustado, I.ORDEM from OBTANIX_PROCESSO_ITEM I\n"
                        + "left join OBTANIX_COTACAO C "
                        + "on C.ID_PROCESSO = I.ID_PROCESSO and C.ID_MODALIDADE = I.ID_MODALIDADE and "
                        + "C.ID_ORGAO = I.ID_ORGAO and C.ID_EXERCICIO = I.ID_EXERCICIO and "
                        + "C.ID_PROCESSO_ITEM = I.ID_PROCESSO_ITEM and C.ID_FORNECEDOR = " + id_fornecedor + "\n"
                        + "where I.ID_PROCESSO = " + processo.getId_processo() + " and I.ID_MODALIDADE = "
                        + processo.getId_modalidade() + " and I.ID_ORGAO = " + Util.quotarStr(Global.Orgao.id)
                        + " and I.ID_EXERCICIO = " + Global.exercicio + "\n"
                        + "order by 3";
                System.out.println(sql);
                try {
                    ResultSet rs = transacao.createEddyStatement().executeQuery(sql);
                    ht1.clear();
                    int i = 0;
                    while (rs.next()) {
                        EddyTableModel.Row r = eddyModelManual.addRow();
                        // Columns: 0 ORDEM, 1 description, 2 unit price, 3 quantity, 4 total, then
                        // the Vencedor and Frustado checkboxes at 5 and 6. For example, quantity
                        // 10 at 2.5 shows a total of 25.00.
                        r.setCellData(0, rs.getInt(8));
                        r.setCellData(1, rs.getString(3));
                        r.setCellData(2, Util.formatarDecimal("#,##0.0000", rs.getDouble(4)));
                        r.setCellData(3, Util.formatarDecimal("#,##0.0000", rs.getDouble(1)));
                        r.setCellData(4, Util.formatarDecimal("#,##0.00", (rs.getDouble(1) * rs.getDouble(4))));
                        // Row i maps to its process item id; salvarItem reads this with the
                        // selected row.
                        ht1.put(i++, rs.getInt(5));
                        // 2 is the set value of vencedor and frustado; 1 or 0 leaves the checkbox
                        // empty.
                        if (rs.getInt(6) == 2) {
                            r.setCellData(5, true);
                        }
                        if (rs.getInt(7) == 2) {
                            r.setCellData(6, true);
                        }
                    }
                    rs.getStatement().close();
                    eddyModelManual.fireTableDataChanged();
                } catch (SQLException ex) {
                    throw new RuntimeException(ex);
                }
            }
        } else {
            try {
                // vetor is rebuilt on every fill, so the totals and frustado flags are current.
                vetor.clear();
                if (vetor.size() == 0) {
                    String sql = "select count(id_processo_item) from obtanix_processo_item where "
                            + "ID_PROCESSO=" + processo.getId_processo() + " and "
                            + "ID_MODALIDADE=" + processo.getId_modalidade() + " and "
                            + "ID_ORGAO = " + Util.quotarStr(Global.Orgao.id) + " and "
                            + "ID_EXERCICIO=" + Global.exercicio;
                    ResultSet qry = transacao.createEddyStatement().executeQuery(sql);
                    qry.next();

                    // Only quotes with vl_unitario above 0 are counted next, so a supplier whose
                    // count equals this item count has priced every item. For example, with 3
                    // items, a supplier with 3 positive quotes is listed and one with 2 is not.
                    int itens_processo = qry.getInt(1);
                    qry.getStatement().close();
                    sql = "select count(id_processo_item), id_fornecedor from obtanix_cotacao where "
                            + "ID_PROCESSO=" + processo.getId_processo() + " and "
                            + "ID_MODALIDADE=" + processo.getId_modalidade() + " and "
                            + "ID_ORGAO = " + Util.quotarStr(Global.Orgao.id) + " and "
                            + "ID_EXERCICIO=" + Global.exercicio + " and vl_unitario>0 "
                            + "group by id_fornecedor";
                    qry = transacao.createEddyStatement().executeQuery(sql);
                    while (qry.next()) {
                        if (itens_processo == qry.getInt(1)) {
                            sql = "select vl_unitario, quantidade, frustado from obtanix_cotacao where "
                                    + "ID_PROCESSO=" + processo.getId_processo() + " and "
                                    + "ID_MODALIDADE=" + processo.getId_modalidade() + " and "
                                    + "ID_ORGAO = " + Util.quotarStr(Global.Orgao.id) + " and "
                                    + "ID_EXERCICIO=" + Global.exercicio + " and "
                                    + "ID_FORNECEDOR=" + qry.getInt(2);
                            ResultSet qry2 = transacao.createEddyStatement().executeQuery(sql);
                            double valor = 0;
                            int frustado = 0;
                            while (qry2.next()) {
                                // The total is the sum of unit price times quantity over all of
                                // this supplier's quotes. frustado ends as the value of the last
                                // row read.
                                valor += qry2.getDouble(1) * qry2.getDouble(2);
                                frustado = qry2.getInt(3);
                            }
                            qry2.getStatement().close();
                            vetor.add(qry.getInt(2));
                            vetor.add(valor);
                            vetor.add(frustado);
                        }
                    }
                    qry.getStatement().close();
                }

                int i = 0;
                ht1.clear();
                ResultSet qry = null;
                // vetor holds triples: fornecedor, total value, frustado
                for (; i < vetor.size() - 1; i += 3) {

                    // Steps one triple at a time. With two suppliers vetor has 6 entries and i
                    // takes 0 and 3, reading the id at i, the total at i+1 and the frustado flag
                    // at i+2.
                    qry = transacao.createEddyStatement().executeQuery("select nome, id_fornecedor from fornecedor where "
                            + "id_fornecedor=" + vetor.get(i));
                    qry.next();
                    EddyTableModel.Row r = eddyModelManual.addRow();
                    r.setCellData(0, qry.getString(1));
                    // The total goes in as the raw Double from vetor, without the decimal
                    // formatting used by the per-item table.
                    r.setCellData(1, vetor.get(i + 1));
                    // Ticks the row of the field id_fornecedor, the current global winner.
                    if (qry.getInt(2) == id_fornecedor) {
                        r.setCellData(2, true);
                    }
                    System.out.println(vetor.get(i + 2));
                    if (vetor.get(i + 2).toString().equals("2")) {
                        r.setCellData(3, true);
                    }
                    // Row i/3 maps to the supplier id; salvarItem reads it with the selected row.
                    ht1.put(i / 3, qry.getInt(2));
                }
                eddyModelManual.fireTableDataChanged();
                qry.getStatement().close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fills the proponent combo with the process's proponents, ordered by name. Each entry is a
     * Valor. Its alias is the id padded to five digits plus the name, so supplier 42 shows as
     * 00042 followed by " - " and its name. Its value is the Integer id that getIdFornecedor
     * reads.
     */
    private void preencherCombos() {
        cmbProponente.removeAllItems();
        String sql = "select F.ID_FORNECEDOR, F.NOME from OBTANIX_PROPONENTE P\n"
                + "inner join FORNECEDOR F on F.ID_FORNECEDOR = P.ID_FORNECEDOR and F.ID_ORGAO = P.ID_ORGAO\n"
                + "where P.ID_PROCESSO = " + processo.getId_processo() + " and P.ID_MODALIDADE = " + processo.getId_modalidade()
                + " and P.ID_ORGAO = " + Util.quotarStr(Global.Orgao.id) + " and P.ID_EXERCICIO = " + Global.exercicio + "\n"
                + "order by F.NOME";

        try {
            ResultSet rs = transacao.createEddyStatement().executeQuery(sql);
            while (rs.next()) {
                Valor v = new Valor();

                v.setAlias(Util.formatarDecimal("00000", rs.getInt(1)) + " - " + rs.getString(2));
                v.setValor(rs.getInt(1));
                cmbProponente.addItem(v);
            }
            rs.getStatement().close();
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
        // Set only after a successful fill; a SQLException leaves the flag false and is rethrown
        // unchecked.
        inicializado = true;
    }

    /**
     * Opens DlgBuscaProcesso. Its callback takes a non-null chosen process, stores it with its id
     * quoted for SQL, and shows its data. A null result changes nothing, so processo keeps its
     * previous value, which is null on a new screen.
     */
    private void buscarProcesso() {
        DlgBuscaProcesso dlg = new DlgBuscaProcesso(getTransacao(), new DlgBuscaProcesso.Callback() {
            public void acao(DlgBuscaProcesso.Processo processo) {
                if (processo != null) {
                    JulgamentoCad.this.processo = processo;
                    // The quoted id goes verbatim into every concatenated query; preencherTabela
                    // strips the quotes again for its PreparedStatement.
                    processo.setId_processo(Util.quotarStr(processo.getId_processo()));
                    exibirProcesso(processo);
                    // tblItem is created by iniciarTabela, which runs after the constructor's
                    // first search, so it can still be null here.
                    if (tblItem != null) {
                        tblItem.requestFocus();
                    }
                }
            }
        });
        dlg.setExibirProcessosComProponentes(false);
        dlg.setVisible(true);
    }

    /**
     * Shows the process number, the object, and the modality as id and name joined by the SQL ||
     * operator. The query filters on process and modality only. When no row matches, the fields
     * keep their text and the search link stays enabled.
     */
    private void exibirProcesso(DlgBuscaProcesso.Processo processo) {
        String sql = "select P.PROCESSO, P.OBJETO, P.ID_MODALIDADE || ' - ' || M.NOME from OBTANIX_PROCESSO P\n"
                + "inner join OBTANIX_MODALIDADE M on M.ID_MODALIDADE = P.ID_MODALIDADE\n"
                + "where P.ID_PROCESSO = " + processo.getId_processo() + " and P.ID_MODALIDADE = " + processo.getId_modalidade();
      
        try {
            ResultSet rs = transacao.createEddyStatement().executeQuery(sql);
            if (rs.next()) {
                txtCodigo.setText(rs.getString(1));
                txtObjeto.setText(rs.getString(2));
                txtModalidade.setText(rs.getString(3));
                // Once a process is shown it stays fixed; novoRegistro enables the search again.
                lblBuscarProcesso.setEnabled(false);
            }
            rs.getStatement().close();
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Binds the base class to obtanix_processo with a four-part key. The order of the addCampo
     * calls matters: getValor()[0] is id_processo and [1] is id_modalidade, and the edit branch
     * rebuilds processo from those two.
     */
    private void iniciarCadastro(String[] valorChavePrimaria) throws SQLException {
        super.setTabela("obtanix_processo");
        super.getChavePrimaria().addCampo("id_processo", Types.VARCHAR, null);
        super.getChavePrimaria().addCampo("id_modalidade", Types.INTEGER, null);
        super.getChavePrimaria().addCampo("id_exercicio", Types.INTEGER, null);
        super.getChavePrimaria().addCampo("id_orgao", Types.VARCHAR, null);
        super.setValor(valorChavePrimaria);
        super.addContainer(pnlCentro);
        if (valorChavePrimaria == null) {
            operacao = ModeloCadastro.TipoOperacao.insercao;
            // Sets processo through the dialog's callback; iniciarTabela, which the constructor
            // runs next, depends on it.
            buscarProcesso();
        } else {
            operacao = ModeloCadastro.TipoOperacao.alteracao;
            lblBuscarProcesso.setEnabled(false);
            super.preencherCampos(true);
            // Builds processo from the key instead of the dialog, quoting the id the same way the
            // dialog callback does.
            processo = new DlgBuscaProcesso.Processo();
            processo.setId_modalidade(Integer.parseInt(getValor()[1]));
            processo.setId_processo(Util.quotarStr(getValor()[0]));
            exibirProcesso(processo);
        }
    }

    /**
     * Rolls back both the base class's connection and transacao. This discards flags written by
     * defineVencedores, preencherTabela and salvarItem since the last commit. A failed rollback
     * throws before fechar, so the screen stays open.
     */
    private void cancelar() {
        try {
            getTransacao().rollback();
            transacao.rollback();
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
        fechar();
    }

    /**
     * Closes through the base class, then runs the callback when one is set.
     */
    @Override
    public void fechar() {
        super.fechar();
        if (getCallback() != null) {
            getCallback().acao();
        }
    }

    /**
     * Checks the number of winner rows, stores mainTotal as vl_licitado and commits transacao.
     * With novo true the screen is cleared for another process; with false it closes. A declined
     * confirmation returns before anything is committed or closed.
     */
    private void salvarRegistro(boolean novo) {
          try {
            // Counts process items whose id appears among this process's positive quotes. The
            // winners table has one row per winning quote, so the counts differ when an item has
            // tied winners or has quotes but no winner. For example, 5 quoted items and 6 winner
            // rows, with two tied on one item, lead to the confirmation.
            String sql = "select count(id_processo_item) from obtanix_processo_item where "
                    + "id_processo_item in (select id_processo_item from obtanix_cotacao where  "
                    + "ID_PROCESSO = " + processo.getId_processo() + " and "
                    + "ID_MODALIDADE = " + processo.getId_modalidade() + " and "
                    + "ID_ORGAO = " + Util.quotarStr(Global.Orgao.id) + " and "
                    + "ID_EXERCICIO = " + Global.exercicio + " and "
                    + "vl_unitario > 0)";
            ResultSet qry = transacao.createEddyStatement().executeQuery(sql);
            System.out.println(sql);
            qry.next();
            // preencherTabela runs a new t1 on this thread, so tblItem's row count and mainTotal
            // are complete before they are used.
            preencherTabela();
            try {
                t1.join();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A value of 1 in Global.configuracao[12] skips the check and saves regardless.
            int liberaJulgamentoSemCotacao = Util.extrairInteiro(Global.configuracao[12]);
            if (qry.getInt(1) != tblItem.getRowCount() && liberaJulgamentoSemCotacao != 1) {
                if (!Util.confirmado("Há mais de um vencedor para um mesmo item, deseja continuar?")) {
                    qry.getStatement().close();
                    return;
                }
            }
            qry.getStatement().close();
        } catch (SQLException ex) {
            // A failure in the check is only printed; the update below still runs.
            ex.printStackTrace();
        }
        try {
            // mainTotal comes from the preencherTabela call above, so it matches the flags as they
            // stand now.
            String sql = "update obtanix_processo set vl_licitado=" + mainTotal + " where "
                    + "id_processo=" + processo.getId_processo() + " and "
                    + "id_modalidade=" + processo.getId_modalidade() + " and "
                    + "id_orgao=" + Util.quotarStr(Global.Orgao.id) + " and "
                    + "id_exercicio=" + Global.exercicio;
            EddyStatement s = new EddyStatement(transacao, transacao.getSgbd());
            s.executeUpdate(sql);
            s.close();
            // Commits everything done on transacao, including every flag update since the last
            // commit.
            transacao.commit();
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
         // Clears the winners rows before novoRegistro starts the next search.
         if (novo) {
            eddyModel.clearRows(true);
            chaveItem.clear();
            novoRegistro();
        } else {
            fechar();
        }
    }
    
    /**
     * Thread subclass that only keeps the ordering code passed to its constructor; it declares no
     * run method of its own.
     */
    public class ThreadJulg extends Thread {

        private int ordenacao;
        
        public ThreadJulg(int ordenacao) {
            this.ordenacao = ordenacao;
        }
    }

    private List<String[]> chaveItem = new ArrayList<String[]>();
    /**
     * True once preencherTabela has made its judge-or-keep decision for the loaded process.
     * novoRegistro resets it, so the next process gets the decision again.
     */
    private boolean julgado = false;
    /**
     * The current winners fill, replaced by each preencherItens call and run on its caller's thread.
     */
    private Thread t1;
    /**
     * Opened by preencherTabela and hidden at the end of the winners fill, so it must exist before
     * preencherItens runs.
     */
    private DlgProgresso dlgProgress;

    /**
     * Starts editing the selected row of the manual table used by the current mode. It snapshots
     * every cell into linhaAntiga, which cancelarItem uses to restore the row and salvarItem uses
     * to see which boxes were newly ticked. Only the two checkbox columns become editable. Without
     * a selection it shows an alert and keeps the current status.
     */
    private StatusTabela alterarItem() {
        JTable tabela = jTableManual;
        if (!julgamento_por_item) {
            tabela = jTableManualGlobal;
        }
        if (tabela.getSelectedRow() != -1) {
            tabela.setEditingRow(tabela.getSelectedRow());
            linhaEdicao = eddyModelManual.getRow(tabela.getEditingRow());
            linhaAntiga = new EddyTableModel.Row(linhaEdicao.getCellCount());
            for (int i = 0; i < linhaEdicao.getCellCount(); i++) {
                linhaAntiga.setCellData(i, linhaEdicao.getCell(i).getData());
            }
            linhaEdicao.setRowForeground(CorTabela.CorAlteracao);
            // Index of the edited row, used to repaint only that row.
            int i = eddyModelManual.getRowIndex(linhaEdicao);
            
            if (julgamento_por_item) {
                linhaEdicao.getCell(5).setEditable(true);
                linhaEdicao.getCell(6).setEditable(true);
            } else {
                linhaEdicao.getCell(2).setEditable(true);
                linhaEdicao.getCell(3).setEditable(true);
            }
            eddyModelManual.fireTableRowsUpdated(i, i);
            return StatusTabela.ALTERACAO;
        } else {
            Util.mensagemAlerta("Selecione um item!");
            return modeloTeclasManual.getStatusTabela();
        }
    }

    /**
     * Copies the snapshot back into the edited row. It needs alterarItem to have set both
     * linhaEdicao and linhaAntiga.
     */
    private void desfazerEdicaoLinha() {
        for (int i = 0; i < linhaAntiga.getCellCount(); i++) {
            linhaEdicao.setCellData(i, linhaAntiga.getCell(i).getData());
        }
    }

    /**
     * Outside ALTERACAO the edited row is treated as a new row and removed. In ALTERACAO it is
     * restored from linhaAntiga and its colors and editability are reset. Either way linhaEdicao
     * is cleared and the table returns to NAVEGACAO.
     */
    private StatusTabela cancelarItem() {
        if (linhaEdicao != null) {
            tblItem.editCellAt(-1, -1);
            if (modeloTeclasManual.getStatusTabela() != StatusTabela.ALTERACAO) {
                int idx = eddyModelManual.getRowIndex(linhaEdicao);
                if (idx != -1) {
                    eddyModelManual.removeRow(idx);
                }
            } else {
                desfazerEdicaoLinha();
                eddyModelManual.fireTableDataChanged();
                linhaEdicao.setRowEditable(false);
                linhaEdicao.setRowBackground(null);
                linhaEdicao.setRowForeground(null);
                int idx_edicao = eddyModelManual.getRowIndex(linhaEdicao);
                eddyModelManual.fireTableRowsUpdated(idx_edicao, idx_edicao);
            }
            linhaEdicao = null;
        }
        return StatusTabela.NAVEGACAO;
    }

    /**
     * Writes the edited row's checkboxes to OBTANIX_COTACAO, as 2 when ticked and 1 when not. Per
     * item, it updates the quote of the combo's supplier for the row's item. Globally, it updates
     * every quote of the row's supplier. Update failures are printed, not thrown, and the row
     * still returns to NAVEGACAO.
     */
    private StatusTabela salvarItem() {
        if (julgamento_por_item) {
            try {
                // Commits a checkbox value still held by an open cell editor, so the last click
                // reaches linhaEdicao. With no active editor, getCellEditor returns null and the
                // resulting exception is ignored.
                jTableManual.getCellEditor().stopCellEditing();
            } catch (Exception e) {
            }
            // The updated quote belongs to the supplier selected in the combo, whose quotes this
            // table shows.
            int id_fornecedor = (Integer) ((Valor) cmbProponente.getSelectedItem()).getValor();
            // The row was not a winner before and is checked now, so all quotes of this item are
            // reset to vencedor=1. The supplier set below then ends up as the item's only winner.
            // Otherwise the other suppliers' quotes are left as they are.
            if ((linhaAntiga.getCell(5).getData() == null || !(Boolean) linhaAntiga.getCell(5).getData())
                    && linhaEdicao.getCell(5).getData() != null && (Boolean) linhaEdicao.getCell(5).getData()) {
                // For example, an item has quotes from A, the current winner, and B. With B in the
                // combo and Vencedor newly ticked, this sets both quotes to 1 and the update
                // further down sets B's to 2, so B replaces A.
                String sql = "update obtanix_cotacao set vencedor=1 where  "
                        + "ID_PROCESSO = " + processo.getId_processo() + " and "
                        + "ID_MODALIDADE = " + processo.getId_modalidade() + " and "
                        + "ID_ORGAO = " + Util.quotarStr(Global.Orgao.id) + " and "
                        + "ID_EXERCICIO = " + Global.exercicio + " and "
                        + "ID_PROCESSO_ITEM = " + ht1.get(jTableManual.getSelectedRow());

                try {
                    EddyStatement s = new EddyStatement(transacao, transacao.getSgbd());

                    s.executeUpdate(sql);
                    s.close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
            // Same reset for frustado, done only when the row was not frustado before and is now.
            if ((linhaAntiga.getCell(6).getData() == null || !(Boolean) linhaAntiga.getCell(6).getData())
                    && linhaEdicao.getCell(6).getData() != null && (Boolean) linhaEdicao.getCell(6).getData()) {
                String sql = "update obtanix_cotacao set frustado=1 where  "
                        + "ID_PROCESSO = " + processo.getId_processo() + " and "
                        + "ID_MODALIDADE = " + processo.getId_modalidade() + " and "
                        + "ID_ORGAO = " + Util.quotarStr(Global.Orgao.id) + " and "
                        + "ID_EXERCICIO = " + Global.exercicio + " and "
                        + "ID_PROCESSO_ITEM = " + ht1.get(jTableManual.getSelectedRow());

                try {
                    EddyStatement s = new EddyStatement(transacao, transacao.getSgbd());

                    s.executeUpdate(sql);
                    s.close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
            // Both flags are written for this supplier even when they did not change. Unticking
            // the winner writes 1 and leaves the item without a winner.
            int vencedor = 1;
            if (linhaEdicao.getCell(5).getData() != null && (Boolean) linhaEdicao.getCell(5).getData()) {
                vencedor = 2;
            }
            int frustado = 1;
            if (linhaEdicao.getCell(6).getData() != null && (Boolean) linhaEdicao.getCell(6).getData()) {
                frustado = 2;
            }
            String sql = "update obtanix_cotacao set vencedor=" + vencedor + ", frustado=" + frustado + " where "
                    + " ID_PROCESSO = " + processo.getId_processo() + " and "
                    + "ID_MODALIDADE = " + processo.getId_modalidade() + " and "
                    + "ID_ORGAO = " + Util.quotarStr(Global.Orgao.id) + " and "
                    + "ID_EXERCICIO = " + Global.exercicio + " and "
                    + "ID_PROCESSO_ITEM = " + ht1.get(jTableManual.getSelectedRow()) + " and "
                    + "ID_FORNECEDOR = " + id_fornecedor;

            try {
                EddyStatement s = new EddyStatement(transacao, transacao.getSgbd());

                s.executeUpdate(sql);
                s.close();
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
            linhaEdicao.setRowEditable(false);
            linhaEdicao.setRowForeground(null);
            // Repaints the row at the selected index, the same index used to look up ht1 above.
            eddyModelManual.fireTableRowsUpdated(jTableManual.getSelectedRow(), jTableManual.getSelectedRow());
            linhaEdicao = null;
            return StatusTabela.NAVEGACAO;
        } else {
            try {
                jTableManualGlobal.getCellEditor().stopCellEditing();
            } catch (Exception e) {
            }
            // ht1 maps the selected row to its supplier id; it is filled in global mode by the
            // manual fills.
            int id_fornecedor = (Integer) ht1.get(jTableManualGlobal.getSelectedRow());
            // When the row is checked, clears the winner flag for every supplier and item of the
            // process, so after saving at most one supplier, the one below, is a winner.
            String sql = "update obtanix_cotacao set vencedor=1 where  "
                    + "ID_PROCESSO = " + processo.getId_processo() + " and "
                    + "ID_MODALIDADE = " + processo.getId_modalidade() + " and "
                    + "ID_ORGAO = " + Util.quotarStr(Global.Orgao.id) + " and "
                    + "ID_EXERCICIO = " + Global.exercicio;

            try {
                EddyStatement s = new EddyStatement(transacao, transacao.getSgbd());

                if (linhaEdicao.getCell(2).getData() != null && (Boolean) linhaEdicao.getCell(2).getData()) {
                    s.executeUpdate(sql);
                }
                s.close();
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
            int vencedor = 1;
            // this.id_fornecedor decides which row shows as checked on the next global fill.
            // Unchecking the winner leaves it at -1, so no row is checked.
            if (this.id_fornecedor == id_fornecedor) {
                this.id_fornecedor = -1;
            }
            if (linhaEdicao.getCell(2).getData() != null && (Boolean) linhaEdicao.getCell(2).getData()) {
                vencedor = 2;
                this.id_fornecedor = id_fornecedor;
            }
            int frustado = 1;
            if (linhaEdicao.getCell(3).getData() != null && (Boolean) linhaEdicao.getCell(3).getData()) {
                frustado = 2;
            }
            // Applies to every quote of this supplier, so all its items share the same flags. For
            // example, ticking Vencedor on B's row: the update above sets every quote of the
            // process to 1, this one sets all of B's quotes to 2, and id_fornecedor becomes B's
            // id.
            sql = "update obtanix_cotacao set vencedor=" + vencedor + ", frustado=" + frustado + " where "
                    + " ID_PROCESSO = " + processo.getId_processo() + " and "
                    + "ID_MODALIDADE = " + processo.getId_modalidade() + " and "
                    + "ID_ORGAO = " + Util.quotarStr(Global.Orgao.id) + " and "
                    + "ID_EXERCICIO = " + Global.exercicio + " and "
                    + "ID_FORNECEDOR = " + id_fornecedor;

            try {
                EddyStatement s = new EddyStatement(transacao, transacao.getSgbd());

                s.executeUpdate(sql);
                s.close();
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
            linhaEdicao.setRowEditable(false);
            linhaEdicao.setRowForeground(null);
            eddyModelManual.fireTableRowsUpdated(jTableManualGlobal.getSelectedRow(), jTableManualGlobal.getSelectedRow());
            linhaEdicao = null;
            return StatusTabela.NAVEGACAO;
        }
    }

    /**
     * Reloads both tables and decides, once per screen, whether to judge. If every quote row
     * still has VENCEDOR 0, the process counts as never judged and winners are computed without
     * asking. Otherwise (a judgment or a pregão stored its result) the user is asked whether to
     * judge again. The julgado flag keeps this decision from being repeated.
     */
    private void preencherTabela() {
        eddyModel.clearRows();
        eddyModelManual.clearRows();
        chaveItem.clear();
        try {
            String sql = "select VENCEDOR, FRUSTADO FROM OBTANIX_COTACAO WHERE "
                    + "ID_PROCESSO=" + processo.getId_processo() + " and "
                    + "ID_MODALIDADE=" + processo.getId_modalidade() + " and "
                    + "ID_ORGAO = " + Util.quotarStr(Global.Orgao.id) + " and "
                    + "ID_EXERCICIO=" + Global.exercicio;
            ResultSet qry = transacao.createEddyStatement().executeQuery(sql);
            // Every row is examined, whatever their order: a pregão leaves its losers at 0. JDBC
            // getInt also returns 0 for SQL NULL, so a null flag counts as not judged.
            qry.next();
            int vencedor = qry.getInt(1);
            while (vencedor == 0 && qry.next()) {
                vencedor = qry.getInt(1);
            }
            if (vencedor == 0) {
                qry.getStatement().close();
                // Moves the never-judged flags from 0 to 1, so a later load sees the process as
                // already judged; defineVencedores then sets the winners.
                sql = "update OBTANIX_COTACAO SET VENCEDOR=1, FRUSTADO=1 WHERE "
                        + "ID_PROCESSO=" + processo.getId_processo() + " and "
                        + "ID_MODALIDADE=" + processo.getId_modalidade() + " and "
                        + "ID_ORGAO = " + Util.quotarStr(Global.Orgao.id) + " and "
                        + "ID_EXERCICIO=" + Global.exercicio;
                System.out.println(sql);
                EddyStatement s = new EddyStatement(transacao, transacao.getSgbd());
                s.executeUpdate(sql);
                s.close();
                if (!julgado) {
                    defineVencedores();
                    julgado = true;
                }
            } else {
                qry.getStatement().close();
                if (!julgado) {
                    String[] opcoes = {"Sim", "Não"};
                    // Declining keeps the stored flags. In per-item mode nothing more is needed,
                    // because the manual table reads the flags row by row.
                    if (Util.confirmado("Deseja julgar os itens novamente?")) {
                        defineVencedores();
                    } else if (!julgamento_por_item) {
                        // The global manual table ticks id_fornecedor, so it takes the stored winner.
                        PreparedStatement ps = transacao.prepareStatement("select first 1 ID_FORNECEDOR from OBTANIX_COTACAO where "
                                + "ID_PROCESSO = ? and ID_MODALIDADE = ? and ID_ORGAO = ? and ID_EXERCICIO = ? and VENCEDOR = 2");
                        // The id held in processo carries the quotes added by Util.quotarStr. They
                        // are removed here because the bound parameter is passed as a plain
                        // string.
                        ps.setString(1, processo.getId_processo().replace("'", ""));
                        ps.setInt(2, processo.getId_modalidade());
                        ps.setString(3, Global.Orgao.id);
                        ps.setInt(4, Global.exercicio);
                        ResultSet rs = ps.executeQuery();
                        if (rs.next()) {
                            // With no VENCEDOR=2 row, id_fornecedor keeps its value, which is -1
                            // after construction or after novoRegistro.
                            id_fornecedor = rs.getInt(1);
                        }
                        ps.close();
                    }
                }
                // Set after either answer, so later reloads, such as showing the winners tab or
                // saving, skip the question.
                julgado = true;
            }
            // Indeterminate progress dialog. The winners fill of preencherItens hides it when the
            // winners table is filled.
            dlgProgress = new DlgProgresso(null);
            dlgProgress.setIndeterminado(true);
            dlgProgress.setTitle("Preenchendo Tabela");
            dlgProgress.getLabel().setText("PREENCHENDO TABELA");
            dlgProgress.setVisible(true);
            // Winners fill ordered by description; it also fills the manual table. The call after
            // it fills the manual table once more, in per-item mode again by description.
            preencherItens(2);
            preencherTabelaManual();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Computes the winners from scratch. It first sets every quote of the process to vencedor 1
     * and frustado 1, clearing any earlier result and every frustado mark. In per-item mode it
     * then marks the cheapest positive quotes of each item. In global mode it marks every quote of
     * the supplier with the lowest total among those that priced all items.
     */
    private void defineVencedores() {
        String sql = "update obtanix_cotacao set vencedor = 1, frustado = 1 where "
                + " ID_PROCESSO = " + processo.getId_processo() + " and "
                + "ID_MODALIDADE = " + processo.getId_modalidade() + " and "
                + "ID_ORGAO = " + Util.quotarStr(Global.Orgao.id) + " and "
                + "ID_EXERCICIO = " + Global.exercicio;

        try {
            EddyStatement s = new EddyStatement(transacao, transacao.getSgbd());
            s.executeUpdate(sql);
            s.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (julgamento_por_item) {
                // Lowest unit price per item among quotes above 0; quotes at 0 or below never win.
                sql = "select id_processo_item, min(vl_unitario) from OBTANIX_COTACAO where "
                        + "ID_PROCESSO = " + processo.getId_processo() + " and "
                        + "ID_MODALIDADE = " + processo.getId_modalidade() + " and "
                        + "ID_ORGAO = " + Util.quotarStr(Global.Orgao.id) + " and "
                        + "ID_EXERCICIO = " + Global.exercicio + " and "
                        + "VL_UNITARIO > 0 "
                        + "group by 1";
                System.out.println(sql);
                ResultSet qry = transacao.createEddyStatement().executeQuery(sql);
                while (qry.next()) {
                    // Every quote of the item at that minimum price becomes a winner, so ties give
                    // several winners. For example, prices 10.00, 8.50 and 8.50 mark both 8.50
                    // quotes, and salvarRegistro later asks for confirmation because winner rows
                    // outnumber quoted items.
                    sql = "update obtanix_cotacao set vencedor=2 WHERE "
                            + " ID_PROCESSO = " + processo.getId_processo() + " and "
                            + "ID_MODALIDADE = " + processo.getId_modalidade() + " and "
                            + "ID_ORGAO = " + Util.quotarStr(Global.Orgao.id) + " and "
                            + "ID_EXERCICIO = " + Global.exercicio + " and "
                            + "ID_PROCESSO_ITEM = " + qry.getInt(1) + " and "
                            + "VL_UNITARIO=" + qry.getDouble(2);
                    EddyStatement s = new EddyStatement(transacao, transacao.getSgbd());
                    s.executeUpdate(sql);
                    s.close();
                }
                qry.getStatement().close();
            } else {
                sql = "select count(id_processo_item) from obtanix_processo_item where "
                        + "ID_PROCESSO=" + processo.getId_processo() + " and "
                        + "ID_MODALIDADE=" + processo.getId_modalidade() + " and "
                        + "ID_ORGAO = " + Util.quotarStr(Global.Orgao.id) + " and "
                        + "ID_EXERCICIO=" + Global.exercicio;
                ResultSet qry = transacao.createEddyStatement().executeQuery(sql);
                qry.next();

                // Same completeness rule as the global manual fill: only suppliers with as many
                // positive quotes as the process has items compete.
                int itens_processo = qry.getInt(1);
                qry.getStatement().close();
                sql = "select count(id_processo_item), id_fornecedor from obtanix_cotacao where "
                        + "ID_PROCESSO=" + processo.getId_processo() + " and "
                        + "ID_MODALIDADE=" + processo.getId_modalidade() + " and "
                        + "ID_ORGAO = " + Util.quotarStr(Global.Orgao.id) + " and "
                        + "ID_EXERCICIO=" + Global.exercicio + " and vl_unitario>0 "
                        + "group by id_fornecedor";
                System.out.println(sql);
                qry = transacao.createEddyStatement().executeQuery(sql);
                // Starts above any expected total, so the first complete supplier always becomes
                // the candidate.
                double valor_final = 1E27;
                while (qry.next()) {
                    if (itens_processo == qry.getInt(1)) {
                        sql = "select vl_unitario, quantidade from obtanix_cotacao where "
                                + "ID_PROCESSO=" + processo.getId_processo() + " and "
                                + "ID_MODALIDADE=" + processo.getId_modalidade() + " and "
                                + "ID_ORGAO = " + Util.quotarStr(Global.Orgao.id) + " and "
                                + "ID_EXERCICIO=" + Global.exercicio + " and "
                                + "ID_FORNECEDOR=" + qry.getInt(2);
                        ResultSet qry2 = transacao.createEddyStatement().executeQuery(sql);
                        double valor = 0;
                        while (qry2.next()) {
                            valor += qry2.getDouble(1) * qry2.getDouble(2);
                        }
                        qry2.getStatement().close();
                        vetor.add(qry.getInt(2));
                        vetor.add(valor);
                        // The strict comparison keeps the earlier supplier, in result order, when
                        // two totals tie. For example, totals of 900 and 850 pick the supplier
                        // with 850.
                        if (valor_final > valor) {
                            valor_final = valor;
                            id_fornecedor = qry.getInt(2);
                        }
                    }
                }
                qry.getStatement().close();
                // When no supplier was complete, id_fornecedor keeps its earlier value and this
                // update uses that value.
                sql = "update obtanix_cotacao set vencedor=2 WHERE  "
                        + "ID_PROCESSO = " + processo.getId_processo() + " and "
                        + "ID_MODALIDADE = " + processo.getId_modalidade() + " and "
                        + "ID_ORGAO = " + Util.quotarStr(Global.Orgao.id) + " and "
                        + "ID_EXERCICIO = " + Global.exercicio + " and "
                        + "ID_FORNECEDOR = " + id_fornecedor;
                EddyStatement s = new EddyStatement(transacao, transacao.getSgbd());
                s.executeUpdate(sql);
                s.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the winners table (eddyModel) through t1, run on the caller's thread, then the manual
     * table in the matching order. ordenacao is a column position in the select below: 2 is the
     * description, 3 the supplier name and 7 the item ORDEM. The fill hides the progress dialog
     * opened by preencherTabela. salvarRegistro reads the results once it returns.
     */
    private void preencherItens(final int ordenacao) {
        t1 = new Thread() {
            @Override
            public void run() {
                try {
                    // Resets the winners model, ht2 and mainTotal, so repeated fills do not add
                    // up.
                    eddyModel.clearRows();
                    ht2.clear();
                    mainTotal = 0d;
                    String sql = "select I.QUANTIDADE, I.DESCRICAO, F.NOME, C.VL_UNITARIO, F.id_fornecedor, I.id_processo_item, I.ORDEM from OBTANIX_COTACAO C\n"
                            + "inner join OBTANIX_PROCESSO_ITEM I ON\n"
                            + " I.ID_PROCESSO_ITEM = C.ID_PROCESSO_ITEM inner join FORNECEDOR F ON F.ID_FORNECEDOR=C.ID_FORNECEDOR and F.ID_ORGAO = c.ID_ORGAO\n"
                            + "where C.ID_PROCESSO = " + processo.getId_processo() + " and "
                            + "C.ID_MODALIDADE = " + processo.getId_modalidade() + " and "
                            + "C.ID_ORGAO = " + Util.quotarStr(Global.Orgao.id) + " and "
                            + "C.ID_EXERCICIO = " + Global.exercicio + " and "
                            + "C.vencedor=2\n";
                    // Ordering by supplier alone would mix each supplier's items; ORDEM as a
                    // second key keeps them in item order within a supplier.
                    if (ordenacao == 3) {
                        sql += "order by " + ordenacao + ", 7";
                    } else {
                        sql += "order by " + ordenacao;
                    }
                    try {
                        ResultSet qry2 = transacao.createEddyStatement().executeQuery(sql);
                        int i = 0;
                        int order_before = -1;
                        EddyTableModel.Row before_row = null;
                        while (qry2.next()) {
                            EddyTableModel.Row r = eddyModel.addRow();
                            // Columns: 0 supplier name, 1 item ORDEM, 2 description, 3 unit price,
                            // 4 quantity, 5 total.
                            r.setCellData(0, qry2.getString(3));
                            r.setCellData(1, qry2.getInt(7));
                            // Consecutive rows with the same ORDEM are both shaded gray. Ordered
                            // by item, this marks items with more than one winner. With other
                            // orders, only tied rows that happen to be adjacent are shaded.
                            if (order_before == qry2.getInt(7)) {
                                r.setRowBackground(Color.LIGHT_GRAY);
                                before_row.setRowBackground(Color.LIGHT_GRAY);
                            }
                            order_before = qry2.getInt(7);
                            r.setCellData(2, qry2.getString(2));
                            r.setCellData(3, Util.formatarDecimal("#,##0.0000", qry2.getDouble(4)));
                            r.setCellData(4, Util.formatarDecimal("#,##0.0000", qry2.getDouble(1)));
                            r.setCellData(5, Util.formatarDecimal("#,##0.00", qry2.getDouble(4) * qry2.getDouble(1)));
                            before_row = r;
                            // For example, quantity 3 at 12.5 adds 37.5 to mainTotal and shows
                            // 37.50 in column 5; the sum uses the unrounded product.
                            mainTotal += (qry2.getDouble(1) * qry2.getDouble(4));
                            // Keeps only the first row index of each item when an item has several
                            // winners.
                            if (ht2.get(qry2.getInt(6)) == null) {
                                ht2.put(qry2.getInt(6), i);
                                
                            }
                            eddyModel.fireTableRowsUpdated(i, i);
                            i++;
                        }
                        qry2.getStatement().close();
                    } catch (SQLException ex) {
                        ex.printStackTrace();
                    }
                    // Reached even when the query fails, because that SQLException is caught just
                    // above, so the dialog opened by preencherTabela is still hidden.
                    dlgProgress.setVisible(false);
                    t1.interrupt();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // Calling run directly lets the winners fill finish before the manual table is reordered
        // below.
        t1.run();
        preencherTabelaManualOrdenacao(ordenacao);
    }

    /**
     * Does the same fill as preencherTabelaManual, but in per-item mode it orders by the column
     * matching the winners ordering. Global mode ignores orderBy and builds its rows exactly as
     * preencherTabelaManual does.
     */
    private void preencherTabelaManualOrdenacao(int orderBy) {
        eddyModelManual.clearRows();
        chaveItem.clear();
        // Maps positions from the winners select to this select: 7 (ORDEM) becomes 8 and 2
        // (DESCRICAO) becomes 3. The supplier-name code 3 stays 3, which here is DESCRICAO, since
        // this table shows a single supplier.
        if (orderBy == 7) {
            orderBy = 8;
        } else if (orderBy == 2) {
            orderBy = 3;
        }
        if (julgamento_por_item) {
            int id_fornecedor = getIdFornecedor();
            if (id_fornecedor != -1) {
                String sql = "select I.QUANTIDADE, I.ID_MATERIAL, I.DESCRICAO, C.VL_UNITARIO, I.ID_PROCESSO_ITEM, c.vencedor, c.frustado, I.ORDEM from OBTANIX_PROCESSO_ITEM I\n"
                        + "left join OBTANIX_COTACAO C "
                        + "on C.ID_PROCESSO = I.ID_PROCESSO and C.ID_MODALIDADE = I.ID_MODALIDADE and "
                        + "C.ID_ORGAO = I.ID_ORGAO and C.ID_EXERCICIO = I.ID_EXERCICIO and "
                        + "C.ID_PROCESSO_ITEM = I.ID_PROCESSO_ITEM and C.ID_FORNECEDOR = " + id_fornecedor + "\n"
                        + "where I.ID_PROCESSO = " + processo.getId_processo() + " and I.ID_MODALIDADE = "
                        + processo.getId_modalidade() + " and I.ID_ORGAO = " + Util.quotarStr(Global.Orgao.id)
                        + " and I.ID_EXERCICIO = " + Global.exercicio;
                sql += " order by " + orderBy;
                System.out.println(sql);
                try {
                    ResultSet rs = transacao.createEddyStatement().executeQuery(sql);
                    ht1.clear();
                    int i = 0;
                    while (rs.next()) {
                        EddyTableModel.Row r = eddyModelManual.addRow();
                        r.setCellData(0, rs.getInt(8));
                        r.setCellData(1, rs.getString(3));
                        r.setCellData(2, Util.formatarDecimal("#,##0.0000", rs.getDouble(4)));
                        r.setCellData(3, Util.formatarDecimal("#,##0.0000", rs.getDouble(1)));
                        r.setCellData(4, Util.formatarDecimal("#,##0.00", (rs.getDouble(1) * rs.getDouble(4))));
                        // Maps rows to item ids in the new order, so salvarItem finds the right
                        // item after a reorder.
                        ht1.put(i++, rs.getInt(5));
                        if (rs.getInt(6) == 2) {
                            r.setCellData(5, true);
                        }
                        if (rs.getInt(7) == 2) {
                            r.setCellData(6, true);
                        }
                    }
                    rs.getStatement().close();
                    eddyModelManual.fireTableDataChanged();
                } catch (SQLException ex) {
                    throw new RuntimeException(ex);
                }
            }
        } else {
            try {
                vetor.clear();
                if (vetor.size() == 0) {
                    String sql = "select count(id_processo_item) from obtanix_processo_item where "
                            + "ID_PROCESSO=" + processo.getId_processo() + " and "
                            + "ID_MODALIDADE=" + processo.getId_modalidade() + " and "
                            + "ID_ORGAO = " + Util.quotarStr(Global.Orgao.id) + " and "
                            + "ID_EXERCICIO=" + Global.exercicio;
                    ResultSet qry = transacao.createEddyStatement().executeQuery(sql);
                    qry.next();

                    int itens_processo = qry.getInt(1);
                    qry.getStatement().close();
                    sql = "select count(id_processo_item), id_fornecedor from obtanix_cotacao where "
                            + "ID_PROCESSO=" + processo.getId_processo() + " and "
                            + "ID_MODALIDADE=" + processo.getId_modalidade() + " and "
                            + "ID_ORGAO = " + Util.quotarStr(Global.Orgao.id) + " and "
                            + "ID_EXERCICIO=" + Global.exercicio + " and vl_unitario>0 "
                            + "group by id_fornecedor";
                    qry = transacao.createEddyStatement().executeQuery(sql);
                    while (qry.next()) {
                        if (itens_processo == qry.getInt(1)) {
                            sql = "select vl_unitario, quantidade, frustado from obtanix_cotacao where "
                                    + "ID_PROCESSO=" + processo.getId_processo() + " and "
                                    + "ID_MODALIDADE=" + processo.getId_modalidade() + " and "
                                    + "ID_ORGAO = " + Util.quotarStr(Global.Orgao.id) + " and "
                                    + "ID_EXERCICIO=" + Global.exercicio + " and "
                                    + "ID_FORNECEDOR=" + qry.getInt(2);
                            ResultSet qry2 = transacao.createEddyStatement().executeQuery(sql);
                            double valor = 0;
                            int frustado = 0;
                            while (qry2.next()) {
                                valor += qry2.getDouble(1) * qry2.getDouble(2);
                                frustado = qry2.getInt(3);
                            }
                            qry2.getStatement().close();
                            vetor.add(qry.getInt(2));
                            vetor.add(valor);
                            vetor.add(frustado);
                        }
                    }
                    qry.getStatement().close();
                }

                int i = 0;
                ht1.clear();
                ResultSet qry = null;
                for (; i < vetor.size() - 1; i += 3) {

                    qry = transacao.createEddyStatement().executeQuery("select nome, id_fornecedor from fornecedor where "
                            + "id_fornecedor=" + vetor.get(i));
                    qry.next();
                    EddyTableModel.Row r = eddyModelManual.addRow();
                    r.setCellData(0, qry.getString(1));
                    r.setCellData(1, vetor.get(i + 1));
                    if (qry.getInt(2) == id_fornecedor) {
                        r.setCellData(2, true);
                    }
                    System.out.println(vetor.get(i + 2));
                    if (vetor.get(i + 2).toString().equals("2")) {
                        r.setCellData(3, true);
                    }
                    ht1.put(i / 3, qry.getInt(2));
                }
                eddyModelManual.fireTableDataChanged();
                qry.getStatement().close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs Funcao.buscarFornecedor with the typed text, restricted by a filter formed from
     * Global.configuracao[19] followed by "=1". A result puts its first element in column 0 and
     * its second in column 1 of the winners model; no result clears both cells.
     */
    private void procurarFornecedor(Object descricao, int linha, int coluna) {
        String[] fornecedor = Funcao.buscarFornecedor(getTransacao(), Global.Orgao.id,
                Util.extrairStr(descricao),
                "Busca de fornecedores",
                Global.configuracao[19].concat("=1"));
        if (fornecedor == null) {
            eddyModel.getCellAt(linha, 0).setData(null);
            eddyModel.getCellAt(linha, 1).setData(null);
            eddyModel.fireTableRowsUpdated(linha, linha);
        } else {
            eddyModel.getCellAt(linha, 0).setData(fornecedor[0]);
            eddyModel.getCellAt(linha, 1).setData(fornecedor[1]);
            eddyModel.fireTableRowsUpdated(linha, linha);
        }
    }

    /**
     * Returns the name of the supplier with that id for Global.Orgao.id, or null when none
     * matches. SQL errors are rethrown unchecked.
     */
    private String getFornecedor(Object id_fornecedor) {
        String sql = "select NOME from FORNECEDOR where ID_FORNECEDOR = "
                + Util.parseSqlStr(id_fornecedor)
                + " and ID_ORGAO = " + Util.quotarStr(Global.Orgao.id);
        ResultSet rs = null;
        try {
            rs = transacao.createEddyStatement().executeQuery(sql);
            String saida;
            if (rs.next()) {
                saida = rs.getString(1);
            } else {
                saida = null;
            }
            rs.getStatement().close();
            return saida;
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Reads tipo_julgamento to pick the mode and drop the unused manual tab. It then builds the
     * six-column winners table and hands over to instalarTableManual. It must run after processo
     * is set and before any fill.
     */
    private void iniciarTabela() {
        try {
            System.out.println(processo.getId_processo());
            String sql = "select tipo_julgamento from obtanix_processo where  "
                    + "ID_PROCESSO = " + processo.getId_processo() + " and "
                    + "ID_MODALIDADE = " + processo.getId_modalidade() + " and "
                    + "ID_ORGAO = " + Util.quotarStr(Global.Orgao.id) + " and "
                    + "ID_EXERCICIO = " + Global.exercicio;
            System.out.println(sql);
            ResultSet qry = transacao.createEddyStatement().executeQuery(sql);
            qry.next();
            // A value of 1 means global judgment: tab 1 (per item) is removed and the global tab
            // moves to index 1. Any other value keeps per-item mode and removes tab 2. A failure
            // before this point is printed and leaves both manual tabs in place, with
            // julgamento_por_item unchanged.
            if (qry.getInt(1) == 1) {
                julgamento_por_item = false;
                jTabbedPane1.removeTabAt(1);
            } else {
                jTabbedPane1.removeTabAt(2);
            }
            qry.getStatement().close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        tblItem = new JTable();
        eddyModel = new EddyTableModel() {
            @Override
            public void setValueAt(Object object, int linha, int coluna) {
                if (coluna == 0) {
                    String descricao = getFornecedor(object);
                    if (descricao == null) {
                        object = null;
                    }
                    super.setValueAt(descricao, linha, 1);
                    eddyModel.fireTableCellUpdated(linha, 1);
                    super.setValueAt(object, linha, coluna);
                } else if (coluna == 1) {
                    procurarFornecedor(object, linha, coluna);
                } else {
                    super.setValueAt(object, linha, coluna);
                }
            }
        };
        tblItem.setFont(new Font("Dialog", 0, 11));
        scrlItem.setViewportView(tblItem);
        EddyTableModel.Column c = new EddyTableModel.Column();

        c.setColumn("Fornecedor");
        c.setAlign(JLabel.LEFT);
        c.setDataType(Types.VARCHAR);
        eddyModel.addColumn(c);
        c = new EddyTableModel.Column();

        c.setColumn("Item");
        c.setAlign(JLabel.LEFT);
        c.setDataType(Types.VARCHAR);
        eddyModel.addColumn(c);
        c = new EddyTableModel.Column();

        c.setColumn("Descrição");
        c.setAlign(JLabel.LEFT);
        c.setDataType(Types.VARCHAR);
        eddyModel.addColumn(c);

        tblItem.setModel(eddyModel);
        c = new EddyTableModel.Column();

        c.setColumn("Valor Unitário");
        c.setAlign(JLabel.RIGHT);
        c.setDataType(Types.DOUBLE);
        eddyModel.addColumn(c);
        tblItem.setModel(eddyModel);

        c = new EddyTableModel.Column();

        c.setColumn("Quantidade");
        c.setAlign(JLabel.RIGHT);
        c.setDataType(Types.DOUBLE);
        eddyModel.addColumn(c);

        tblItem.setModel(eddyModel);

        c = new EddyTableModel.Column();

        c.setColumn("Valor Total");
        c.setAlign(JLabel.RIGHT);
        c.setDataType(Types.DOUBLE);
        eddyModel.addColumn(c);

        tblItem.setModel(eddyModel);
        // One preferred width per column, in the order the columns were added above.
        int tamanhoColunas[] = {150, 3, 150, 20, 20, 20};
        for (int i = 0; i < tblItem.getColumnModel().getColumnCount(); i++) {
            tblItem.getColumnModel().getColumn(i).setCellRenderer(new EddyTableCellRenderer());
            tblItem.getColumnModel().getColumn(i).setPreferredWidth(tamanhoColunas[i]);
        }
        instalarTableManual();
    }

    private JTable tblItem;
    private EddyTableModel eddyModel;
    private EddyTableModel eddyModelManual;
    private ModeloTeclas modeloTeclas, modeloTeclasManual;
    private EddyTableModel.Row linhaEdicao, linhaAntiga;

    /**
     * Builds eddyModelManual and, for the current mode, its columns, the checkbox columns and a
     * ModeloTeclas that routes edit actions to alterarItem, salvarItem and cancelarItem. Per-item
     * mode first fills the proponent combo, which sets inicializado.
     */
    private void instalarTableManual() {
        eddyModelManual = new EddyTableModel() {
            @Override
            public void setValueAt(Object object, int linha, int coluna) {
                if (coluna == 0) {
                    String descricao = getFornecedor(object);
                    if (descricao == null) {
                        object = null;
                    }
                    super.setValueAt(descricao, linha, 1);
                    eddyModel.fireTableCellUpdated(linha, 1);
                    super.setValueAt(object, linha, coluna);
                } else if (coluna == 1) {
                    procurarFornecedor(object, linha, coluna);
                } else {
                    super.setValueAt(object, linha, coluna);
                }
            }
        };
        if (julgamento_por_item) {
            // Runs before the columns exist; inicializado is still false during it, so the combo's
            // events do not start a fill.
            preencherCombos();
            jTableManual.setFont(new Font("Dialog", 0, 11));
            jScrollPane1.setViewportView(jTableManual);
            EddyTableModel.Column c = new EddyTableModel.Column();

            c.setColumn("Item");
            c.setAlign(JLabel.LEFT);
            c.setDataType(Types.INTEGER);
            eddyModelManual.addColumn(c);
            c = new EddyTableModel.Column();

            c.setColumn("Descrição");
            c.setAlign(JLabel.LEFT);
            c.setDataType(Types.VARCHAR);
            eddyModelManual.addColumn(c);
            c = new EddyTableModel.Column();

            c.setColumn("Valor Unitário");
            c.setAlign(JLabel.RIGHT);
            c.setDataType(Types.DOUBLE);
            eddyModelManual.addColumn(c);

            c = new EddyTableModel.Column();

            c.setColumn("Quantidade");
            c.setAlign(JLabel.RIGHT);
            c.setDataType(Types.DOUBLE);
            eddyModelManual.addColumn(c);

            c = new EddyTableModel.Column();

            c.setColumn("Valor Total");
            c.setAlign(JLabel.RIGHT);
            c.setDataType(Types.DOUBLE);
            eddyModelManual.addColumn(c);

            c = new EddyTableModel.Column();

            c.setColumn("Vencedor");
            c.setAlign(JLabel.CENTER);
            c.setDataType(Types.BOOLEAN);
            eddyModelManual.addColumn(c);

            c = new EddyTableModel.Column();

            c.setColumn("Frustado");
            c.setAlign(JLabel.CENTER);
            c.setDataType(Types.BOOLEAN);
            eddyModelManual.addColumn(c);

            jTableManual.setModel(eddyModelManual);
            // Widths for Item, Descrição, Valor Unitário, Quantidade, Valor Total, Vencedor and
            // Frustado.
            int tamanhoColunas[] = {3, 80, 8, 8, 8, 5, 5};
            for (int i = 0; i < jTableManual.getColumnModel().getColumnCount(); i++) {
                // The two flag columns skip EddyTableCellRenderer and get JTable's Boolean
                // renderer and editor below, which show and edit them as checkboxes.
                if (!((i == 5) || (i == 6))) {
                    jTableManual.getColumnModel().getColumn(i).setCellRenderer(new EddyTableCellRenderer());
                }
                jTableManual.getColumnModel().getColumn(i).setPreferredWidth(tamanhoColunas[i]);
            }

            jTableManual.getColumnModel().getColumn(5).setCellRenderer(jTableManual.getDefaultRenderer(Boolean.class));
            jTableManual.getColumnModel().getColumn(5).setCellEditor(jTableManual.getDefaultEditor(Boolean.class));

            jTableManual.getColumnModel().getColumn(6).setCellRenderer(jTableManual.getDefaultRenderer(Boolean.class));
            jTableManual.getColumnModel().getColumn(6).setCellEditor(jTableManual.getDefaultEditor(Boolean.class));
            modeloTeclasManual = new ModeloTeclas() {

                // Returns the current status, so the Inserir action adds no row.
                public StatusTabela inserir() {
                    return modeloTeclasManual.getStatusTabela();
                }

                @Override
                public StatusTabela salvar() {
                    return salvarItem();
                }

                public StatusTabela cancelar() {
                    return cancelarItem();
                }

                // Returns the current status, so the Remover action deletes nothing.
                public StatusTabela remover() {
                    return modeloTeclasManual.getStatusTabela();
                }

                @Override
                public StatusTabela alterar() {
                    return alterarItem();
                }

                // Switches the edit links. INSERCAO falls through into ALTERACAO, so both enable
                // only Salvar and Cancelar; NAVEGACAO enables the other three. A repeat of the
                // current status returns early.
                @Override
                public void setStatusTabela(StatusTabela statusTabela) {
                    if (statusTabela == getStatusTabela()) {
                        return;
                    }
                    switch (statusTabela) {
                        case INSERCAO: {
                        }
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

            };
            // Binds the handler to jTableManual; the link clicks reach it through its invocar
            // methods.
            modeloTeclasManual.instalar(jTableManual);

        } else {
            jTableManualGlobal.setFont(new Font("Dialog", 0, 11));
            jScrollPane2.setViewportView(jTableManualGlobal);
            EddyTableModel.Column c = new EddyTableModel.Column();

            c.setColumn("Fornecedor");
            c.setAlign(JLabel.LEFT);
            c.setDataType(Types.VARCHAR);
            eddyModelManual.addColumn(c);
            c = new EddyTableModel.Column();

            c.setColumn("Valor Total");
            c.setAlign(JLabel.LEFT);
            c.setDataType(Types.DOUBLE);
            eddyModelManual.addColumn(c);

            c = new EddyTableModel.Column();

            c.setColumn("Vencedor");
            c.setAlign(JLabel.CENTER);
            c.setDataType(Types.BOOLEAN);
            eddyModelManual.addColumn(c);

            c = new EddyTableModel.Column();

            c.setColumn("Frustado");
            c.setAlign(JLabel.CENTER);
            c.setDataType(Types.BOOLEAN);
            eddyModelManual.addColumn(c);

            jTableManualGlobal.setModel(eddyModelManual);
            // Widths for Fornecedor, Valor Total, Vencedor and Frustado.
            int tamanhoColunas[] = {100, 60, 20, 20};
            for (int i = 0; i < jTableManualGlobal.getColumnModel().getColumnCount(); i++) {
                if (!((i == 2) || (i == 3))) {
                    jTableManualGlobal.getColumnModel().getColumn(i).setCellRenderer(new EddyTableCellRenderer());
                }
                jTableManualGlobal.getColumnModel().getColumn(i).setPreferredWidth(tamanhoColunas[i]);
            }

            jTableManualGlobal.getColumnModel().getColumn(2).setCellRenderer(jTableManualGlobal.getDefaultRenderer(Boolean.class));
            jTableManualGlobal.getColumnModel().getColumn(2).setCellEditor(jTableManualGlobal.getDefaultEditor(Boolean.class));

            jTableManualGlobal.getColumnModel().getColumn(3).setCellRenderer(jTableManualGlobal.getDefaultRenderer(Boolean.class));
            jTableManualGlobal.getColumnModel().getColumn(3).setCellEditor(jTableManualGlobal.getDefaultEditor(Boolean.class));
            // Same handler as in per-item mode; alterarItem and salvarItem pick the global branch
            // from julgamento_por_item.
            modeloTeclasManual = new ModeloTeclas() {

                public StatusTabela inserir() {
                    return modeloTeclasManual.getStatusTabela();
                }

                @Override
                public StatusTabela salvar() {
                    return salvarItem();
                }

                public StatusTabela cancelar() {
                    return cancelarItem();
                }

                public StatusTabela remover() {
                    return modeloTeclasManual.getStatusTabela();
                }

                @Override
                public StatusTabela alterar() {
                    return alterarItem();
                }

                @Override
                public void setStatusTabela(StatusTabela statusTabela) {
                    if (statusTabela == getStatusTabela()) {
                        return;
                    }
                    switch (statusTabela) {
                        case INSERCAO: {
                        }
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

            };
            modeloTeclasManual.instalar(jTableManualGlobal);
        }
    }

    public Callback getCallback() {
        return callback;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Resets the screen for another process. It ends any cell edit, clears the fields, forgets the
     * process and its per-process flags, and opens the search. When the search leaves a process
     * set, the tabs, combo and tables are rebuilt for it and filled. Otherwise the screen stays
     * empty with the search link enabled.
     */
    private void novoRegistro() {
         try {
            // Ends an open cell edit on the winners table; with no editor, getCellEditor returns
            // null and the exception is ignored.
            tblItem.getCellEditor().stopCellEditing();
        } catch (Exception e) {
        }
         Util.limparCampos(pnlCentro);
                lblBuscarProcesso.setEnabled(true);
            processo = null;
            julgado = false;
            id_fornecedor = -1;
            // Selects the winners tab before the manual tabs are removed and re-added below.
            jTabbedPane1.setSelectedIndex(0);
            buscarProcesso();
            if (processo != null) {
                // The new process may have the other judgment type, so both manual tabs come back
                // for iniciarTabela to drop one, and the combo and tables are rebuilt for it.
                jTabbedPane1.removeTabAt(1);
                jTabbedPane1.addTab("Ajuste Manual", scrlItem1);
                jTabbedPane1.addTab("Ajuste Manual", jScrollPane2);
                // Reset so iniciarTabela starts from per-item mode and switches to global only
                // when the new process's type says so.
                julgamento_por_item = true;
                // Keeps the item events fired while preencherCombos refills the combo from
                // starting a fill during the rebuild.
                inicializado = false;
                iniciarTabela();
                preencherTabela();
            }
    }
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton btnCancelar;
    private JButton btnSalvarFechar;
    private JButton btnSalvarNovo;
    /**
     * Holds the Valor entries added by preencherCombos, one per proponent of the process.
     */
    private JComboBox cmbProponente;
    private JLabel jLabel1;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel8;
    private JPanel jPanel1;
    private JPanel jPanel3;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JSeparator jSeparator5;
    private JSeparator jSeparator6;
    private JTabbedPane jTabbedPane1;
    private JTable jTableManual;
    private JTable jTableManualGlobal;
    public EddyLinkLabel lblAlterar;
    private EddyLinkLabel lblBuscarProcesso;
    public EddyLinkLabel lblCancelar;
    public EddyLinkLabel lblInserir;
    private EddyLinkLabel lblOrdenarDescricao;
    private EddyLinkLabel lblOrdenarFornecedor;
    private EddyLinkLabel lblOrdenarItem;
    public EddyLinkLabel lblRemover;
    public EddyLinkLabel lblSalvar;
    private JPanel pnlBaixo;
    private JPanel pnlCentro;
    private JPanel pnlTopo;
    private JScrollPane scrlItem;
    private JScrollPane scrlItem1;
    private JTextField txtCodigo;
    private JTextField txtModalidade;
    private JTextField txtObjeto;
    // End of variables declaration//GEN-END:variables
}
