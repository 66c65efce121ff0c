/*
 * Shows one process, picked through DlgBuscaProcesso or loaded from a given key, and turns its
 * link labels into entry points that open modal dialogs hosting ProponenteCad, MapaPrecoCad,
 * PregaoClassificacao, PregaoLances, PregaoNegociacao and DesclassificarItens. These are fed the
 * shared key array chave, the cadastro's transaction and, when the phase combo is visible, the
 * chosen phase. A proponent table driven by ModeloTeclas key actions writes inserts, updates and
 * deletes to OBTANIX_PROPONENTE on that same transaction, while chaveItem keeps each row's
 * database key at the row's index. Auto-commit is switched off in the constructor, so this work
 * stays pending until a save button commits it or Cancel rolls it back. The handlers and the table
 * read processo and chave, so a process must be set before they run.
 */
package obtanix;

import componente.Acesso;
import componente.Callback;
import componente.EddyLinkLabel;
import componente.EddyNumericField;
import componente.EddyStatement;
import componente.Util;

import comum.Funcao;

import eddydata.modelo.ModeloCadastro;
import eddydata.modelo.tabela.CorTabela;
import eddydata.modelo.tabela.EddyTableCellRenderer;
import eddydata.modelo.tabela.EddyTableModel;
import eddydata.modelo.tabela.ModeloTeclas;
import eddydata.modelo.tabela.StatusTabela;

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
import java.sql.Savepoint;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;

/**
 * Cadastro bound to obtanix_processo whose screen is a launcher for the session steps plus a
 * supplier table; all database work shares the transaction returned by getTransacao().
 */
public class PregaoCad extends ModeloCadastro {

    /**
     * Run by fechar after the base class has closed, so whoever opened this panel can dispose its
     * window.
     */
    private Callback callback;
    /**
     * Indica o tipo de operação de cadastro. Valores possíveis: inserção ou
     * alteração.
     */
    private TipoOperacao operacao;

    /**
     * Processo selecionado
     */
    private DlgBuscaProcesso.Processo processo;

    /**
     * Key handed to every step panel; exibirProcesso fills it in primary-key order: quoted process
     * id, modality id, exercise, quoted organ id, so chave[1] must hold a number for the
     * Integer.parseInt in lbClassificacaoMouseClicked.
     */
    private String[] chave;

    /**
     * Builds three stacked panels (header, center with read-only process fields and the step
     * links, bottom with the save and cancel buttons) and wires each link and button to its
     * handler.
     */
    private void initComponents() {

        pnlTopo = new JPanel();
        jLabel8 = new JLabel();
        jSeparator6 = new JSeparator();
        pnlCentro = new JPanel();
        jLabel3 = new JLabel();
        txtCodigo = new JTextField();
        txtObjeto = new JTextField();
        jLabel4 = new JLabel();
        txtModalidade = new JTextField();
        jLabel5 = new JLabel();
        lbCredenciamento = new EddyLinkLabel();
        lbProposta = new EddyLinkLabel();
        jLabel6 = new JLabel();
        lbClassificacao = new EddyLinkLabel();
        jLabel7 = new JLabel();
        jLabel9 = new JLabel();
        lbLances = new EddyLinkLabel();
        jLabel10 = new JLabel();
        lblNegociacao = new EddyLinkLabel();
        jLabel11 = new JLabel();
        lblDesclassificarItens = new EddyLinkLabel();
        txtFase = new JComboBox<>();
        lbFase = new JLabel();
        pnlBaixo = new JPanel();
        jSeparator5 = new JSeparator();
        btnSalvarFechar = new JButton();
        btnCancelar = new JButton();
        btnSalvarNovo = new JButton();

        // When the panel itself gets focus, it passes it on to the process number field.
        addFocusListener(new FocusAdapter() {

            @Override
            public void focusGained(FocusEvent evt) {
                formFocusGained(evt);
            }
        });
        setLayout(new BorderLayout());

        pnlTopo.setBackground(new Color(255, 255, 255));
        pnlTopo.setPreferredSize(new Dimension(100, 23));

        jLabel8.setFont(new Font("Bitstream Vera Sans", 1, 11));
        jLabel8.setText("Sessão");

        jSeparator6.setBackground(new Color(238, 238, 238));
        jSeparator6.setForeground(new Color(0, 102, 0));

        // Header: the bold caption sits above a separator that stretches across the full width.
        org.jdesktop.layout.GroupLayout pnlTopoLayout = new org.jdesktop.layout.GroupLayout(pnlTopo);
        pnlTopo.setLayout(pnlTopoLayout);
        pnlTopoLayout.setHorizontalGroup(
                pnlTopoLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(jSeparator6, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 526, Short.MAX_VALUE)
                .add(pnlTopoLayout.createSequentialGroup()
                .add(jLabel8)
                .addContainerGap()));
        pnlTopoLayout.setVerticalGroup(
                pnlTopoLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(org.jdesktop.layout.GroupLayout.TRAILING,pnlTopoLayout.createSequentialGroup()
                .add(jLabel8)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(jSeparator6, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)));

        add(pnlTopo, BorderLayout.NORTH);

        pnlCentro.setBackground(new Color(255, 255, 255));

        jLabel3.setFont(new Font("Bitstream Vera Sans", 0, 11));
        jLabel3.setText("Nº. Processo:");

        // The three process fields are read-only; only exibirProcesso writes them, and
        // novoRegistro clears them.
        txtCodigo.setEditable(false);
        txtCodigo.setFont(new Font("Bitstream Vera Sans", 0, 12));
        txtCodigo.setName(""); // NOI18N
        txtCodigo.setPreferredSize(new Dimension(128, 21));

        txtObjeto.setEditable(false);
        txtObjeto.setFont(new Font("Bitstream Vera Sans", 0, 12));
        txtObjeto.setName(""); // NOI18N
        txtObjeto.setPreferredSize(new Dimension(128, 21));

        jLabel4.setFont(new Font("Bitstream Vera Sans", 0, 11));
        jLabel4.setText("Modalidade:");

        txtModalidade.setEditable(false);
        txtModalidade.setFont(new Font("Bitstream Vera Sans", 0, 12));
        txtModalidade.setName(""); // NOI18N
        txtModalidade.setPreferredSize(new Dimension(128, 21));

        // Each step link is paired with an icon label whose image is loaded from /img on the
        // classpath.
        jLabel5.setIcon(new ImageIcon(getClass().getResource("/img/proponente.png"))); // NOI18N

        lbCredenciamento.setBackground(new Color(255, 255, 255));
        lbCredenciamento.setText("Credenciamento");
        lbCredenciamento.setFont(new Font("Bitstream Vera Sans", 1, 11));
        lbCredenciamento.setName(""); // NOI18N
        lbCredenciamento.setOpaque(false);
        // A mouse click on a link label starts that step's handler; EddyLinkLabel has no action
        // listener wired here.
        lbCredenciamento.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent evt) {
                lbCredenciamentoMouseClicked(evt);
            }
        });

        lbProposta.setBackground(new Color(255, 255, 255));
        lbProposta.setText("Proposta escrita");
        lbProposta.setFont(new Font("Bitstream Vera Sans", 1, 11));
        lbProposta.setName(""); // NOI18N
        lbProposta.setOpaque(false);
        lbProposta.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent evt) {
                lbPropostaMouseClicked(evt);
            }
        });

        jLabel6.setIcon(new ImageIcon(getClass().getResource("/img/mapa.png"))); // NOI18N

        lbClassificacao.setBackground(new Color(255, 255, 255));
        lbClassificacao.setText("Classificação");
        lbClassificacao.setFont(new Font("Bitstream Vera Sans", 1, 11));
        lbClassificacao.setName(""); // NOI18N
        lbClassificacao.setOpaque(false);
        lbClassificacao.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent evt) {
                lbClassificacaoMouseClicked(evt);
            }
        });

        jLabel7.setIcon(new ImageIcon(getClass().getResource("/img/iClassificacao.gif"))); // NOI18N

        jLabel9.setIcon(new ImageIcon(getClass().getResource("/img/hammer.jpg"))); // NOI18N

        lbLances.setBackground(new Color(255, 255, 255));
        lbLances.setText("Lances");
        lbLances.setFont(new Font("Bitstream Vera Sans", 1, 11));
        lbLances.setName(""); // NOI18N
        lbLances.setOpaque(false);
        lbLances.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent evt) {
                lbLancesMouseClicked(evt);
            }
        });

        jLabel10.setIcon(new ImageIcon(getClass().getResource("/img/Handshake.gif"))); // NOI18N

        lblNegociacao.setBackground(new Color(255, 255, 255));
        lblNegociacao.setText("Negociação e Habilitação");
        lblNegociacao.setFont(new Font("Bitstream Vera Sans", 1, 11));
        lblNegociacao.setName(""); // NOI18N
        lblNegociacao.setOpaque(false);
        lblNegociacao.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent evt) {
                lblNegociacaoMouseClicked(evt);
            }
        });

        jLabel11.setIcon(new ImageIcon(getClass().getResource("/img/media_playlist_clear.png"))); // NOI18N

        // The disqualification link and its icon can be hidden by iniciarCadastro, depending on a
        // configuration entry.
        lblDesclassificarItens.setBackground(new Color(255, 255, 255));
        lblDesclassificarItens.setText("Desclassificar Itens");
        lblDesclassificarItens.setFont(new Font("Bitstream Vera Sans", 1, 11));
        lblDesclassificarItens.setName(""); // NOI18N
        lblDesclassificarItens.setOpaque(false);
        lblDesclassificarItens.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent evt) {
                lblDesclassificarItensMouseClicked(evt);
            }
        });

        txtFase.setFont(new Font("Dialog", 0, 11));
        // The phase combo holds "1" and "2"; every handler sends getSelectedIndex() + 1, so index
        // 0 becomes phase 1 and index 1 becomes phase 2.
        txtFase.setModel(new DefaultComboBoxModel<>(new String[]{"1", "2"}));

        lbFase.setFont(new Font("Bitstream Vera Sans", 0, 11));
        lbFase.setText("Fase:");

        org.jdesktop.layout.GroupLayout pnlCentroLayout = new org.jdesktop.layout.GroupLayout(pnlCentro);
        pnlCentro.setLayout(pnlCentroLayout);
        // Horizontal layout: the process number and object share a row, the modality has the next
        // row, the icon+link pairs form two columns, and the phase label and combo are on the last
        // row.
        pnlCentroLayout.setHorizontalGroup(
                pnlCentroLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(pnlCentroLayout.createSequentialGroup()
                .addContainerGap()
                .add(pnlCentroLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(pnlCentroLayout.createSequentialGroup()
                .add(pnlCentroLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                .add(jLabel3)
                .add(jLabel4))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(pnlCentroLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(pnlCentroLayout.createSequentialGroup()
                .add(txtCodigo, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 90, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(txtObjeto, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .add(txtModalidade, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                .add(pnlCentroLayout.createSequentialGroup()
                .add(pnlCentroLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                .add(org.jdesktop.layout.GroupLayout.LEADING, pnlCentroLayout.createSequentialGroup()
                .add(jLabel7)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(lbClassificacao, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .add(org.jdesktop.layout.GroupLayout.LEADING, pnlCentroLayout.createSequentialGroup()
                .add(jLabel5)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(lbCredenciamento, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 149, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .add(0, 0, Short.MAX_VALUE))
                .add(pnlCentroLayout.createSequentialGroup()
                .add(jLabel6)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(lbProposta, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 182, Short.MAX_VALUE)))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(pnlCentroLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(pnlCentroLayout.createSequentialGroup()
                .add(jLabel9)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(lbLances, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 77, Short.MAX_VALUE)
                .add(117, 117, 117))
                .add(pnlCentroLayout.createSequentialGroup()
                .add(pnlCentroLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING, false)
                .add(jLabel11, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(jLabel10, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(pnlCentroLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(lblNegociacao, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(lblDesclassificarItens, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))))
                .add(14, 14, 14)))
                .addContainerGap())
                .add(pnlCentroLayout.createSequentialGroup()
                .add(48, 48, 48)
                .add(lbFase)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(txtFase, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 84, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
        // Vertical layout: the field rows come first, then the phase row, then the link pairs,
        // with fixed gaps that line the two columns up.
        pnlCentroLayout.setVerticalGroup(
                pnlCentroLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(pnlCentroLayout.createSequentialGroup()
                .addContainerGap()
                .add(pnlCentroLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                .add(txtCodigo, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 21, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .add(jLabel3)
                .add(txtObjeto, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 21, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(pnlCentroLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                .add(jLabel4)
                .add(txtModalidade, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 21, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .add(pnlCentroLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING, false)
                .add(pnlCentroLayout.createSequentialGroup()
                .add(6, 6, 6)
                .add(pnlCentroLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                .add(txtFase, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .add(lbFase))
                .add(pnlCentroLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(pnlCentroLayout.createSequentialGroup()
                .add(12, 12, 12)
                .add(pnlCentroLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                .add(jLabel9, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 41, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .add(jLabel5)))
                .add(pnlCentroLayout.createSequentialGroup()
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(lbCredenciamento, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .add(17, 17, 17)))
                .add(pnlCentroLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING, false)
                .add(pnlCentroLayout.createSequentialGroup()
                .add(16, 16, 16)
                .add(lbProposta, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .add(36, 36, 36)
                .add(lbClassificacao, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .add(pnlCentroLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING, false)
                .add(pnlCentroLayout.createSequentialGroup()
                .add(jLabel10)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(jLabel11, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 47, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .add(pnlCentroLayout.createSequentialGroup()
                .add(jLabel6)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jLabel7, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 47, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))))
                .add(13, 13, 13))
                .add(org.jdesktop.layout.GroupLayout.TRAILING, pnlCentroLayout.createSequentialGroup()
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(lbLances, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .add(32, 32, 32)
                .add(lblNegociacao, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .add(37, 37, 37)
                .add(lblDesclassificarItens, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .add(31, 31, 31)))));

        add(pnlCentro, BorderLayout.CENTER);

        pnlBaixo.setBackground(new Color(255, 255, 255));

        jSeparator5.setBackground(new Color(238, 238, 238));
        jSeparator5.setForeground(new Color(0, 102, 0));

        btnSalvarFechar.setBackground(new Color(204, 204, 204));
        btnSalvarFechar.setFont(new Font("Bitstream Vera Sans", 0, 11));
        btnSalvarFechar.setMnemonic('F');
        btnSalvarFechar.setText("Salvar & Fechar");
        // Commits and closes; see salvarRegistro(false).
        btnSalvarFechar.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                btnSalvarFecharActionPerformed(evt);
            }
        });

        btnCancelar.setBackground(new Color(204, 204, 204));
        btnCancelar.setFont(new Font("Bitstream Vera Sans", 0, 11));
        btnCancelar.setMnemonic('C');
        btnCancelar.setText("Cancelar");
        btnCancelar.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                btnCancelarActionPerformed(evt);
            }
        });

        // Commits and then starts over with a new process search; see salvarRegistro(true).
        btnSalvarNovo.setBackground(new Color(204, 204, 204));
        btnSalvarNovo.setFont(new Font("Bitstream Vera Sans", 0, 11));
        btnSalvarNovo.setMnemonic('O');
        btnSalvarNovo.setText("Salvar & Novo");
        btnSalvarNovo.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                btnSalvarNovoActionPerformed(evt);
            }
        });

        // Bottom bar: a 2-pixel separator above the three buttons, laid out left to right.
        org.jdesktop.layout.GroupLayout pnlBaixoLayout = new org.jdesktop.layout.GroupLayout(pnlBaixo);
        pnlBaixo.setLayout(pnlBaixoLayout);
        pnlBaixoLayout.setHorizontalGroup(
                pnlBaixoLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(jSeparator5, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 526, Short.MAX_VALUE)
                .add(pnlBaixoLayout.createSequentialGroup()
                .addContainerGap()
                .add(btnSalvarNovo)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(btnSalvarFechar)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(btnCancelar, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 95, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(165, Short.MAX_VALUE)));
        pnlBaixoLayout.setVerticalGroup(
                pnlBaixoLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(pnlBaixoLayout.createSequentialGroup()
                .add(jSeparator5, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 2, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(pnlBaixoLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                .add(btnSalvarFechar)
                .add(btnCancelar)
                .add(btnSalvarNovo))
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

        add(pnlBaixo, BorderLayout.SOUTH);
    }// </editor-fold>//GEN-END:initComponents

	/**
	 * Loads the current process's items that have pregao_status 1 and PREGAO_NEGOCIADO 'N',
	 * ordered by ORDEM, into vetor_itens, then opens one modal PregaoNegociacao dialog per item in
	 * that order; for example, three pending items give three dialogs one after another.
	 */
	private void lblNegociacaoMouseClicked(MouseEvent evt) {//GEN-FIRST:event_lblNegociacaoMouseClicked

        String sql = "select id_processo_item, descricao, reducao, criterio, quantidade, ordem  \n"
                + "from obtanix_processo_item P \n"
                + "where P.ID_PROCESSO = " + processo.getId_processo()
                + "\nand P.ID_MODALIDADE = " + processo.getId_modalidade()
                + "\nand P.ID_ORGAO = " + Util.quotarStr(Global.Orgao.id)
                + "\nand P.ID_EXERCICIO = " + Global.exercicio
                + "\nand P.pregao_status=1 "
                + "\nand P.PREGAO_NEGOCIADO = 'N'";

        // The phase filter is added only when the phase combo is shown, so a process without
        // phases gets all its pending items.
        if (txtFase.isVisible()) {
            sql += "\nand P.FASE = " + (txtFase.getSelectedIndex() + 1);
        }
        sql += "\norder by P.ORDEM";

        System.out.println("------------->" + sql);

        try {
            // The query runs on the cadastro's own transaction, so it sees rows this session wrote
            // but has not yet committed.
            ResultSet rs = getTransacao().createEddyStatement().executeQuery(sql);

            while (rs.next()) {
                // Columns map in order to id, description, reducao, criterio, quantity and ORDEM
                // of the PregaoItem.
                PregaoItem I = new PregaoItem(rs.getInt(1), rs.getString(2), rs.getDouble(3), rs.getInt(4), rs.getDouble(5), rs.getInt(6), true);
                vetor_itens.add(I);
            }
            // Closing the statement also closes its ResultSet under JDBC.
            rs.getStatement().close();

            // With no pending items only an alert is shown and no dialog opens.
            if (vetor_itens.size() == 0) {
                Util.mensagemAlerta("Não há ítens pendentes para negociação!");
            }
            else {

                // Drains the queue head first; because each dialog is modal, setVisible blocks
                // until the panel's callback disposes it, so the next item waits for the previous
                // one to finish.
                while (vetor_itens.size() > 0) {

                    // A fresh savepoint per item is handed to the panel, which gives the work on
                    // that item its own point in the shared transaction.
                    Savepoint sav = getTransacao().setSavepoint();

                    final JDialog dlg = new JDialog();
                dlg.setModal(true);
                    dlg.setTitle("Etapa de Negociações");
                    dlg.setSize(710, 600);
                    // Centers the dialog: on a 1920x1080 screen a 710x600 dialog lands at x =
                    // (1920 - 710) / 2 = 605 and y = (1080 - 600) / 2 = 240.
                    Dimension dimension = dlg.getToolkit().getScreenSize();
                    int x = (int) (dimension.getWidth() - dlg.getSize().getWidth()) / 2;
                    int y = (int) (dimension.getHeight() - dlg.getSize().getHeight()) / 2;
                    dlg.setLocation(x, y);

                    // The panel calls this callback to dispose the dialog, which ends the blocking
                    // setVisible call below.
                    Callback callback = new Callback() {
                        @Override
                        public void acao() {
                            dlg.dispose();
                        }
                };

                    PregaoNegociacao pnl = new PregaoNegociacao(acesso, getTransacao(), chave, (PregaoItem) vetor_itens.get(0), sav, false);
                    pnl.setCallback(callback);

                    dlg.setContentPane(pnl);
                    dlg.setVisible(true);

                    // The finished item is removed only after its dialog closes, so the loop ends
                    // once every loaded item has had its dialog.
                    vetor_itens.removeElementAt(0);
                }
            }

        } catch (SQLException ex) {
            // SQL errors are wrapped unchecked and reach the Swing event thread; items already
            // queued stay in vetor_itens.
            throw new RuntimeException(ex);
        }

	}//GEN-LAST:event_lblNegociacaoMouseClicked

	/**
	 * Opens PregaoLances only if the process is classified, meaning obtanix_cotacao has a row with
	 * CLASSIFICACAO = 1 for this process (and phase, when shown). Its outcome then decides whether
	 * the negotiation link is enabled or the whole screen closes.
	 */
	private void lbLancesMouseClicked(MouseEvent evt) {//GEN-FIRST:event_lbLancesMouseClicked
		try {
			// This check uses a statement built from acesso's connection and database type, not
			// from getTransacao(); it is closed on both exit paths below.
			EddyStatement s = new EddyStatement(acesso.getEddyConexao(),
					acesso.getSgbd());

			String sql = "select classificacao from obtanix_cotacao \n"
					+ "where ID_PROCESSO = " + processo.getId_processo()
					+ "\nand ID_MODALIDADE = " + processo.getId_modalidade()
					+ "\nand ID_ORGAO = " + Util.quotarStr(Global.Orgao.id)
					+ "\nand ID_EXERCICIO = " + Global.exercicio
					+ "\nand CLASSIFICACAO = 1";

			if (txtFase.isVisible()) {
				sql += "\nand FASE = " + (txtFase.getSelectedIndex() + 1);
			}

			ResultSet qry = s.executeQuery(sql);
			// With no classified quotation the user is sent to classification and nothing opens.
			if (!qry.next()) {
				Util.mensagemAlerta("Processo não classificado. Acesse o módulo de classificação!");
				s.close();
				qry.close();
				return;
			}

			final JDialog dlg = new JDialog();
			dlg.setModal(true);
			dlg.setTitle("Lances Verbais");
			dlg.setSize(710, 600);
			Dimension dimension = dlg.getToolkit().getScreenSize();
			int x = (int) (dimension.getWidth() - dlg.getSize().getWidth()) / 2;
			int y = (int) (dimension.getHeight() - dlg.getSize().getHeight()) / 2;
			dlg.setLocation(x, y);

			Callback callback = new Callback() {
				@Override
				public void acao() {
					dlg.dispose();
				}
			};

			PregaoLances pnl;

			// The phase-aware constructor is used only when the phase combo is visible.
			if (txtFase.isVisible()) {
				pnl = new PregaoLances(acesso, getTransacao(), chave, true,
						txtFase.getSelectedIndex() + 1);
			} else {
				pnl = new PregaoLances(acesso, getTransacao(), chave, true);
			}

			pnl.setCallback(callback);

			dlg.setContentPane(pnl);
			dlg.setVisible(true);

			s.close();
			qry.close();
			// After the modal dialog closes, a false pnl.resultado enables the negotiation icon
			// and link; a true one closes this cadastro through fechar, which also runs the
			// owner's callback.
			if (!pnl.resultado) {
				jLabel10.setEnabled(true);
				lblNegociacao.setEnabled(true);
			} else {
				fechar();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Util.mensagemErro("Falha ao abrir os lances!\n" + e.getMessage());
		}
	}

	/**
	 * Two-stage classification: PregaoClassificacaoItem runs first, and only when its
	 * resultado_final is true does a PregaoClassificacao dialog open, fed with its resultado and
	 * htResultado.
	 */
	private void lbClassificacaoMouseClicked(MouseEvent evt) {//GEN-FIRST:event_lbClassificacaoMouseClicked

        PregaoClassificacaoItem prg;
        if (txtFase.isVisible()) {
            // chave[0] is the quoted process id and chave[1] the modality id as text, which is
            // parsed back to int here.
            prg = new PregaoClassificacaoItem(getTransacao(), chave[0], Integer.parseInt(chave[1]), (txtFase.getSelectedIndex() + 1));
        } else {
            prg = new PregaoClassificacaoItem(getTransacao(), chave[0], Integer.parseInt(chave[1]));
        }

        prg.setVisible(true);

        // The result fields are read right after setVisible returns; when resultado_final is false
        // the step ends here.
        if (prg.resultado_final) {

            final JDialog dlg = new JDialog();
            dlg.setModal(true);
            dlg.setTitle("Classificação");
            dlg.setSize(670, 600);
            Dimension dimension = dlg.getToolkit().getScreenSize();
            int x = (int) (dimension.getWidth() - dlg.getSize().getWidth()) / 2;
            int y = (int) (dimension.getHeight() - dlg.getSize().getHeight()) / 2;
            dlg.setLocation(x, y);

            Callback callback = new Callback() {
                @Override
                public void acao() {
                    dlg.dispose();
                }
            };

            PregaoClassificacao pnl;
            if (txtFase.isVisible()) {
                pnl = new PregaoClassificacao(acesso, getTransacao(), chave, prg.resultado, prg.htResultado, txtFase.getSelectedIndex() + 1);
            } else {
                pnl = new PregaoClassificacao(acesso, getTransacao(), chave, prg.resultado, prg.htResultado);
            }
            pnl.setCallback(callback);
            dlg.setContentPane(pnl);
            dlg.setVisible(true);
        }
	}//GEN-LAST:event_lbClassificacaoMouseClicked

	/**
	 * Opens MapaPrecoCad in a modal dialog; unlike the other steps it gets acesso and chave but
	 * not the cadastro's transaction.
	 */
	private void lbPropostaMouseClicked(MouseEvent evt) {//GEN-FIRST:event_lbPropostaMouseClicked

        final JDialog dlg = new JDialog();
        dlg.setModal(true);
        dlg.setTitle("Proponentes");
        dlg.setSize(620, 500);
        Dimension dimension = dlg.getToolkit().getScreenSize();
        int x = (int) (dimension.getWidth() - dlg.getSize().getWidth()) / 2;
        int y = (int) (dimension.getHeight() - dlg.getSize().getHeight()) / 2;
        dlg.setLocation(x, y);

        Callback callback = new Callback() {
            @Override
            public void acao() {
                dlg.dispose();
            }
        };

        MapaPrecoCad pnl;
        if (txtFase.isVisible()) {
            pnl = new MapaPrecoCad(acesso, chave, txtFase.getSelectedIndex() + 1);
        } else {
            pnl = new MapaPrecoCad(acesso, chave);
        }
        pnl.setCallback(callback);

        dlg.setContentPane(pnl);
        dlg.setVisible(true);

	}//GEN-LAST:event_lbPropostaMouseClicked

	/**
	 * Opens ProponenteCad in a modal dialog; like MapaPrecoCad it gets acesso and chave, plus the
	 * phase when the combo is shown.
	 */
	private void lbCredenciamentoMouseClicked(MouseEvent evt) {//GEN-FIRST:event_lbCredenciamentoMouseClicked

        final JDialog dlg = new JDialog();
        dlg.setModal(true);
        dlg.setTitle("Proponentes");
        dlg.setSize(720, 500);
        Dimension dimension = dlg.getToolkit().getScreenSize();
        int x = (int) (dimension.getWidth() - dlg.getSize().getWidth()) / 2;
        int y = (int) (dimension.getHeight() - dlg.getSize().getHeight()) / 2;
        dlg.setLocation(x, y);

        Callback callback = new Callback() {
            @Override
            public void acao() {
                dlg.dispose();
            }
        };

        ProponenteCad pnl;
        if (txtFase.isVisible()) {
            pnl = new ProponenteCad(acesso, chave, txtFase.getSelectedIndex() + 1);
        } else {
            pnl = new ProponenteCad(acesso, chave);
        }
        pnl.setCallback(callback);

        dlg.setContentPane(pnl);
        dlg.setVisible(true);
	}//GEN-LAST:event_lbCredenciamentoMouseClicked

	private void formFocusGained(FocusEvent evt) {//GEN-FIRST:event_formFocusGained
        txtCodigo.requestFocus();
	}//GEN-LAST:event_formFocusGained

	private void btnSalvarNovoActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSalvarNovoActionPerformed
        salvarRegistro(true);
	}//GEN-LAST:event_btnSalvarNovoActionPerformed

	/**
	 * Asks for confirmation before discarding; answer 0 is the first option, "SIM", so closing the
	 * dialog (-1) or picking "NÃO" (1) keeps the session open.
	 */
	private void btnCancelarActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCancelarActionPerformed
        String[] opcoes = {"SIM", "NÃO"};
        int resposta = JOptionPane.showOptionDialog(this,
                "ATENÇÃO! VOCÊ PERDERÁ AS INFORMAÇÕES CADASTRADAS NESSA SESSÃO. Confirma operação?", "Confirmação",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null,
                opcoes,
                opcoes[0]);
        if (resposta == 0) {
            cancelar();
        }
	}//GEN-LAST:event_btnCancelarActionPerformed

	private void btnSalvarFecharActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSalvarFecharActionPerformed
        salvarRegistro(false);
	}//GEN-LAST:event_btnSalvarFecharActionPerformed

	/**
	 * Loads items already negotiated (PREGAO_NEGOCIADO 'S') that have a negotiation row with
	 * status 3, ordered by ORDEM, and opens a DesclassificarItens dialog for them.
	 */
	private void lblDesclassificarItensMouseClicked(MouseEvent evt) {//GEN-FIRST:event_lblDesclassificarItensMouseClicked

        // The query has no phase filter; the phase is only passed on to the panel below.
        String sql = "select p.id_processo_item, p.descricao, p.reducao, p.criterio, p.quantidade, p.ordem  \n"
                + "from obtanix_pregao_negociacao n \n"
                + "inner join obtanix_processo_item P on p.id_processo_item = n.id_processo_item \n"
                + "where P.ID_PROCESSO = " + processo.getId_processo()
                + "\nand P.ID_MODALIDADE = " + processo.getId_modalidade()
                + "\nand P.ID_ORGAO = " + Util.quotarStr(Global.Orgao.id)
                + "\nand P.ID_EXERCICIO = " + Global.exercicio
                + "\nand n.status = 3 "
                + "\nAND P.PREGAO_NEGOCIADO = 'S'"
                + "\norder by P.ORDEM";

        System.out.println("------------->" + sql);

        try {
            ResultSet rs = getTransacao().createEddyStatement().executeQuery(sql);

            while (rs.next()) {
                PregaoItem I = new PregaoItem(rs.getInt(1), rs.getString(2), rs.getDouble(3), rs.getInt(4), rs.getDouble(5), rs.getInt(6), true);
                vetor_itens.add(I);
            }
            rs.getStatement().close();

            // An empty result shows an alert and opens nothing.
            if (vetor_itens.size() == 0) {
                Util.mensagemAlerta("Nenhum vencedor encontrado!");
            }
            else {

                while (vetor_itens.size() > 0) {

                    // As with negotiation, the panel gets its own savepoint in the shared
                    // transaction.
                    Savepoint sav = getTransacao().setSavepoint();

                    final JDialog dlg = new JDialog();
                dlg.setModal(true);
                    dlg.setTitle("Desclassificar Itens");
                    dlg.setSize(770, 600);
                    Dimension dimension = dlg.getToolkit().getScreenSize();
                    int x = (int) (dimension.getWidth() - dlg.getSize().getWidth()) / 2;
                    int y = (int) (dimension.getHeight() - dlg.getSize().getHeight()) / 2;
                    dlg.setLocation(x, y);

                    Callback callback = new Callback() {
                        @Override
                        public void acao() {
                            dlg.dispose();
                        }
                };

                    DesclassificarItens pnl;
                    if (txtFase.isVisible()) {
                        // The phase-aware constructor is used only when the phase combo is
                        // visible.
                        pnl = new DesclassificarItens(acesso, getTransacao(), chave, (PregaoItem) vetor_itens.get(0), sav, (txtFase.getSelectedIndex() + 1));
                    } else {
                        pnl = new DesclassificarItens(acesso, getTransacao(), chave, (PregaoItem) vetor_itens.get(0), sav);
                    }

                    pnl.setCallback(callback);

                    dlg.setContentPane(pnl);
                    dlg.setVisible(true);

                    // removeAllElements empties the whole queue after the first dialog closes, so
                    // each click opens one dialog, for the first item by ORDEM.
                    vetor_itens.removeAllElements();
                }
            }

        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }

	}//GEN-LAST:event_lblDesclassificarItensMouseClicked

    /**
     * Raw Vector used as a FIFO queue of PregaoItem by the negotiation and disqualification
     * handlers; each handler appends to it and then drains it.
     */
    private Vector vetor_itens = new Vector();

    // <editor-fold defaultstate="collapsed" desc=" PROPRIEDADES ">
    private boolean retomada;
    /**
     * Supplies the connection for the step panels and runs the proponent table's writes through
     * executarUpdate.
     */
    private Acesso acesso;
    /**
     * Proponent table created by iniciarTabela; its row indexes line up with chaveItem.
     */
    protected JTable tblItem;
    private EddyNumericField edtCodFornecedor;
    private JTextField edtFornecedor;
    private EddyTableModel eddyModel;
    protected ModeloTeclas modeloTeclas;
    /**
     * Row currently being inserted or edited, or null when the table is only being browsed;
     * salvarItem and cancelarItem reset it to null.
     */
    private EddyTableModel.Row linhaEdicao;
    /**
     * Copy of the edited row's cell values taken by alterarItem, which desfazerEdicaoLinha
     * restores when an edit is cancelled.
     */
    private EddyTableModel.Row linhaAntiga;
    // </editor-fold>

    public PregaoCad(Acesso acesso, String[] valorChavePrimaria, boolean retomada) {
        // Order matters: the components must exist before the phase controls are hidden, and
        // iniciarTabela must run before iniciarCadastro, because iniciarCadastro can call
        // preencherTabela and inserirItem, which use eddyModel, tblItem and modeloTeclas.
        super(acesso);
        this.acesso = acesso;
        this.chave = valorChavePrimaria;
        this.retomada = retomada;

        initComponents();
        // ocultar campo fase
        txtFase.setVisible(false);
        lbFase.setVisible(false);
        //rotinas internas
        iniciarTabela();
        // A null key opens the process search from inside the constructor; a non-null key loads
        // that process straight away.
        iniciarCadastro(valorChavePrimaria);

        try {
            // With auto-commit off, the proponent writes and the step panels' work on this
            // transaction stay pending until salvarRegistro commits them or cancelar rolls them
            // back; an exception here is caught and ignored.
            getTransacao().setAutoCommit(false);
        } catch (Exception e) {
        }
    }

    private void buscarProcesso() {
        // The search dialog reports the chosen process through this callback, and null means
        // nothing was chosen; the flag set below is passed before the dialog is shown.
        DlgBuscaProcesso dlg = new DlgBuscaProcesso(getTransacao(), new DlgBuscaProcesso.Callback() {
            @Override
            public void acao(DlgBuscaProcesso.Processo processo) {
                if (processo != null) {
                    PregaoCad.this.processo = processo;
                    // The id is quoted in place once; every query here concatenates
                    // getId_processo() directly as an SQL literal, so it must not be quoted again.
                    processo.setId_processo(Util.quotarStr(processo.getId_processo()));
                    exibirProcesso(processo);
                    // Selecting a process starts a new editable supplier row and gives the table
                    // focus.
                    modeloTeclas.setStatusTabela(inserirItem());
                    tblItem.requestFocus();
                }
            }
        });
        dlg.setExibirProcessosComProponentes(false);
        dlg.setVisible(true);
    }

    /**
     * Reads the process number, object and "modality id - modality name" (modality 5 named X shows
     * "5 - X") and rebuilds chave from the process; if no row matches, the fields and chave are
     * left as they were.
     */
    private void exibirProcesso(DlgBuscaProcesso.Processo processo) {
        String sql = "select P.PROCESSO, P.OBJETO, P.ID_MODALIDADE || ' - ' || M.NOME, NULL as APLICAR_LEI \n"
                + "from OBTANIX_PROCESSO P \n"
                + "inner join OBTANIX_MODALIDADE M on M.ID_MODALIDADE = P.ID_MODALIDADE\n"
                + "where P.ID_PROCESSO = " + processo.getId_processo() + "\n"
                + "and P.ID_MODALIDADE = " + processo.getId_modalidade();
        try {
            ResultSet rs = getTransacao().createEddyStatement().executeQuery(sql);
            if (rs.next()) {
                txtCodigo.setText(rs.getString(1));
                txtObjeto.setText(rs.getString(2));
                txtModalidade.setText(rs.getString(3));
                // The phase controls are made visible only for "S"; any other value, or null,
                // leaves them as they are.
                if ((rs.getString(4) != null) && (rs.getString(4).equals("S"))) {
                    txtFase.setVisible(true);
                    lbFase.setVisible(true);
                }

                // The entry order matches the primary key declared in iniciarCadastro: process,
                // modality, exercise, organ.
                chave = new String[4];
                chave[0] = processo.getId_processo();
                chave[1] = processo.getId_modalidade() + "";
                chave[2] = Global.exercicio + "";
                chave[3] = Util.quotarStr(Global.Orgao.id);
            }
            // The statement is closed first; closing the ResultSet afterwards is then a no-op
            // under JDBC.
            rs.getStatement().close();
            rs.close();
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Declares the four-column primary key of obtanix_processo in the same order chave uses, then
     * picks insert or edit mode from whether a key was given.
     */
    private void iniciarCadastro(String[] valorChavePrimaria) {
        super.setTabela("obtanix_processo");
        super.getChavePrimaria().addCampo("id_processo", Types.VARCHAR, null);
        super.getChavePrimaria().addCampo("id_modalidade", Types.INTEGER, null);
        super.getChavePrimaria().addCampo("id_exercicio", Types.INTEGER, null);
        super.getChavePrimaria().addCampo("id_orgao", Types.VARCHAR, null);

        // The key values are stored before the container is registered and are read back through
        // getValor() in edit mode.
        this.setValor(valorChavePrimaria);

        super.addContainer(this.pnlCentro);

        if (valorChavePrimaria == null) {
            this.operacao = TipoOperacao.insercao;
            buscarProcesso();
        } else {
            // Edit mode rebuilds processo from the key: entry 1 is parsed as the modality id and
            // entry 0 is quoted as the process id, the same form the search callback produces.
            this.operacao = TipoOperacao.alteracao;
            processo = new DlgBuscaProcesso.Processo();
            processo.setId_modalidade(Integer.parseInt(getValor()[1]));
            processo.setId_processo(Util.quotarStr(getValor()[0]));
            exibirProcesso(processo);
            preencherTabela();
            // An edit with no proponents yet starts straight away with a new editable row.
            if (eddyModel.getRowCount() == 0) {
                modeloTeclas.setStatusTabela(inserirItem());
            }
        }
        // ocultar botão de desclassificação
        if ((Global.configuracao[18] != null) && (Global.configuracao[18].equals("0"))) {
            lblDesclassificarItens.setVisible(false);
            jLabel11.setVisible(false);
        }
    }

    /**
     * Discards all pending work of the session by rolling back the transaction; if the rollback
     * fails, the exception is thrown and the screen stays open.
     */
    private void cancelar() {
        try {
            getTransacao().rollback();
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
        fechar();
    }

    /**
     * Closes through the base class first and then tells the owner through its callback, if one
     * was set.
     */
    @Override
    public void fechar() {
        super.fechar();
        if (getCallback() != null) {
            getCallback().acao();
        }
    }

    /**
     * Commits the whole session first, so a failed commit is thrown before the screen changes.
     * With novo true it clears the table and the row keys and asks for the next process; otherwise
     * it closes.
     */
    private void salvarRegistro(boolean novo) {
        try {
            getTransacao().commit();
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
        if (novo) {
            eddyModel.clearRows(true);
            chaveItem.clear();
            novoRegistro();
        } else {
            fechar();
        }
    }
    /**
     * Database key per table row, at the same index as the row: supplier id, quoted organ,
     * exercise, modality, quoted process id. Loading appends, inserting adds at the row's index,
     * and removal deletes at the same index, which keeps the two aligned.
     */
    private List<String[]> chaveItem = new ArrayList<>();
    private JButton btnCancelar;
    private JButton btnSalvarFechar;
    private JButton btnSalvarNovo;
    private JLabel jLabel10;
    private JLabel jLabel11;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JLabel jLabel7;
    private JLabel jLabel8;
    private JLabel jLabel9;
    private JSeparator jSeparator5;
    private JSeparator jSeparator6;
    public EddyLinkLabel lblNegociacao;
    public EddyLinkLabel lblDesclassificarItens;
    public EddyLinkLabel lbClassificacao;
    public EddyLinkLabel lbCredenciamento;
    private JLabel lbFase;
    public EddyLinkLabel lbLances;
    public EddyLinkLabel lbProposta;
    private JPanel pnlBaixo;
    private JPanel pnlCentro;
    private JPanel pnlTopo;
    private JTextField txtCodigo;
    /**
     * Raw combo whose selected index, plus one, is the phase number sent to queries and panels.
     */
    private JComboBox txtFase;
    private JTextField txtModalidade;
    private JTextField txtObjeto;
    // End of variables declaration//GEN-END:variables

    /**
     * Método utilitário que cria uma nova linha para edição na tabela de acordo
     * com o status atual da tabela.
     *
     * @return O status da tabela após a execução do método.
     */
    private StatusTabela inserirItem() {
        // Without a process no row is added and the table status stays the same.
        if (processo == null) {
            Util.mensagemAlerta("Selecione um processo!");
            return modeloTeclas.getStatusTabela();
        }
        // The new row is appended, painted in the insertion color, selected and made editable, so
        // the key actions and salvarItem work on it through linhaEdicao.
        linhaEdicao = eddyModel.addRow();
        int posicao = eddyModel.getRowIndex(linhaEdicao);
        linhaEdicao.setRowForeground(CorTabela.CorInsercao);
        eddyModel.fireTableRowsInserted(posicao, posicao);
        tblItem.setRowSelectionInterval(posicao, posicao);
        tblItem.setEditingRow(posicao);
        linhaEdicao.setRowEditable(true);
        eddyModel.fireTableRowsUpdated(posicao, posicao);
        return StatusTabela.INSERCAO;
    }

    /**
     * Método utilitário que prepara um item da tabela para alteração.
     *
     * @return StatusTabela - O status atual da tabela depois que o item que
     * está sendo alterado.
     */
    private StatusTabela alterarItem() {
        // Edits only the selected row; with no selection it alerts and leaves the status
        // unchanged.
        if (tblItem.getSelectedRow() != -1) {
            tblItem.setEditingRow(tblItem.getSelectedRow());
            linhaEdicao = eddyModel.getRow(tblItem.getEditingRow());
            // salvar valores da linha para um posível desfaz de edição
            linhaAntiga = new EddyTableModel.Row(linhaEdicao.getCellCount());
            // Copies every cell's data into linhaAntiga before anything changes, so a cancel can
            // restore the row exactly.
            for (int i = 0; i < linhaEdicao.getCellCount(); i++) {
                linhaAntiga.setCellData(i, linhaEdicao.getCell(i).getData());
            }
            linhaEdicao.setRowForeground(CorTabela.CorAlteracao);
            int i = eddyModel.getRowIndex(linhaEdicao);
            linhaEdicao.setRowEditable(true);
            eddyModel.fireTableRowsUpdated(i, i);
            return StatusTabela.ALTERACAO;
        } else {
            Util.mensagemAlerta("Selecione um item!");
            return modeloTeclas.getStatusTabela();
        }
    }

    /**
     * Método utilitário que desfaz modificações feitas em uma linha onde se está
     * editando.
     */
    private void desfazerEdicaoLinha() {
        // Needs linhaAntiga from alterarItem and writes each saved value back into the row being
        // edited.
        for (int i = 0; i < linhaAntiga.getCellCount(); i++) {
            linhaEdicao.setCellData(i, linhaAntiga.getCell(i).getData());
        }
    }

    /**
     * Método utilitário que cancela a edição de um item da tabela de acordo com
     * o status atual da tabela.
     */
    private StatusTabela cancelarItem() {
        // With no row being edited this does nothing and returns the browsing status.
        if (linhaEdicao != null) {
            // Editing an invalid cell makes JTable stop any active cell editor (which pushes its
            // value through setValueAt) and start no new one.
            tblItem.editCellAt(-1, -1);

            // In any status other than editing, the row was new and has no key in chaveItem yet,
            // so it is simply removed from the model.
            if (modeloTeclas.getStatusTabela() != StatusTabela.ALTERACAO) {
                int idx = eddyModel.getRowIndex(linhaEdicao);
                if (idx != -1) {
                    eddyModel.removeRow(idx);
                }
            } else {
                // For an edited row the old values are restored, editing is turned off and the
                // colors are reset.
                desfazerEdicaoLinha();
                eddyModel.fireTableDataChanged();
                linhaEdicao.setRowEditable(false);
                linhaEdicao.setRowBackground(null);
                linhaEdicao.setRowForeground(null);
                int idx_edicao = eddyModel.getRowIndex(linhaEdicao);
                eddyModel.fireTableRowsUpdated(idx_edicao, idx_edicao);
            }
            linhaEdicao = null;

            // If the table ends up empty, a new editable row is started so there is always a row
            // to type into.
            if (eddyModel.getRowCount() == 0) {
                return inserirItem();
            }
        }
        return StatusTabela.NAVEGACAO;
    }

    /**
     * Método utilitário que testa se um item da tabela pode ser salvo.
     */
    private boolean podeSalvarItem() {
        // Column 0 holds the supplier code; a blank code stops the save with an alert.
        if (Util.extrairStr(linhaEdicao.getCell(0).getData()).trim().equals("")) {
            Util.mensagemAlerta("Selecione um fornecedor!");
            return false;
        }
        if (processo == null) {
            Util.mensagemAlerta("Selecione um processo!");
            return false;
        }
        return true;
    }

    /**
     * Método utilitário que salva um item da tabela de acordo com seu status
     * atual.
     *
     * @return StatusTabela - o status atual da tabela após a execução do
     * método.
     */
    private StatusTabela salvarItem() {
        try {
            // Pushes any value still in the cell editor into the model; with no active editor
            // getCellEditor() returns null and the exception is caught, so this step is skipped.
            tblItem.getCellEditor().stopCellEditing();
        } catch (Exception ex) {
        }

        // A failed check keeps the current status, so the row stays in edit mode.
        if (!podeSalvarItem()) {
            return modeloTeclas.getStatusTabela();
        }

        int id_fornecedor = Util.extrairInteiro(linhaEdicao.getCell(0).getData());
        int idx_edicao = eddyModel.getRowIndex(linhaEdicao);

        // Cells 2 and 3 are read as Boolean; null or false become "N" and true becomes "S".
        String presenca = ((linhaEdicao.getCell(2).getData() != null) && (Boolean) linhaEdicao.getCell(2).getData()) ? "S" : "N";
        String habilitado = ((linhaEdicao.getCell(3).getData() != null) && (Boolean) linhaEdicao.getCell(3).getData()) ? "S" : "N";

        String sql = null;

        // Insert mode writes the row and records its key at the row's own index; new rows are
        // appended at the end, so that index is the next free position in chaveItem.
        if (modeloTeclas.getStatusTabela() == StatusTabela.INSERCAO) {
            sql = "insert into OBTANIX_PROPONENTE (ID_FORNECEDOR, ID_ORGAO, ID_EXERCICIO, ID_MODALIDADE, ID_PROCESSO, PRESENCA, HABILITADO) VALUES ("
                    + id_fornecedor + ","
                    + " " + Util.quotarStr(Global.Orgao.id) + ","
                    + " " + Global.exercicio + ","
                    + " " + processo.getId_modalidade() + ","
                    + " " + processo.getId_processo() + ","
                    + " " + Util.quotarStr(presenca) + ","
                    + " " + Util.quotarStr(habilitado) + ")";

            String[] chave = new String[5];
            chave[0] = id_fornecedor + "";
            chave[1] = Util.quotarStr(Global.Orgao.id);
            chave[2] = Global.exercicio + "";
            chave[3] = processo.getId_modalidade() + "";
            chave[4] = processo.getId_processo();
            chaveItem.add(idx_edicao, chave);
        } else if (modeloTeclas.getStatusTabela() == StatusTabela.ALTERACAO) {
            // Update mode matches the stored old key in the WHERE clause and then moves the key to
            // the new supplier id; for example, changing supplier 10 to 12 updates WHERE
            // ID_FORNECEDOR = 10 and leaves chave[0] = "12" for later updates or deletes.
            String[] chave = chaveItem.get(idx_edicao);
            sql = "update OBTANIX_PROPONENTE set "
                    + "ID_FORNECEDOR = " + id_fornecedor + ","
                    + " PRESENCA = " + Util.quotarStr(presenca) + ","
                    + " HABILITADO = " + Util.quotarStr(habilitado)
                    + " where "
                    + "ID_FORNECEDOR = " + chave[0]
                    + " and ID_ORGAO = " + chave[1]
                    + " and ID_EXERCICIO = " + chave[2]
                    + " and ID_MODALIDADE = " + chave[3]
                    + " and ID_PROCESSO = " + chave[4];

            chave[0] = id_fornecedor + "";
        }
        System.out.println(sql);

        // The write runs on the session transaction; anything other than exactly one affected row
        // shows an error and keeps the row in its current mode.
        int itensAfetados = acesso.executarUpdate(getTransacao(), sql);

        if (itensAfetados == 0) {
            Util.mensagemErro("Nenhum item inserido.");
            return modeloTeclas.getStatusTabela();
        } else if (itensAfetados > 1) {
            Util.mensagemErro("Múltiplos itens afetados.");
            return modeloTeclas.getStatusTabela();
        }
        // On success the row is locked, its color reset and linhaEdicao cleared, returning the
        // table to browsing.
        EddyTableModel.Row row = eddyModel.getRow(idx_edicao);
        row.setRowEditable(false);
        row.setRowForeground(null);
        eddyModel.fireTableRowsUpdated(idx_edicao, idx_edicao);
        linhaEdicao = null;
        return StatusTabela.NAVEGACAO;
    }

    /**
     * Método utilitário para preencher a tabela de itens.
     */
    private void preencherTabela() {
        // Reloads the suppliers of the current process with their names (joined on supplier and
        // organ), building one key per row in the same order as the rows.
        eddyModel.clearRows();
        chaveItem.clear();

        String sql = "select PI.ID_FORNECEDOR, F.NOME from OBTANIX_PROPONENTE PI\n"
                + "inner join FORNECEDOR F on F.ID_FORNECEDOR = PI.ID_FORNECEDOR and F.ID_ORGAO = PI.ID_ORGAO\n"
                + "where PI.ID_PROCESSO = " + processo.getId_processo() + " and "
                + "PI.ID_MODALIDADE = " + processo.getId_modalidade() + " and PI.ID_ORGAO = " + Util.quotarStr(Global.Orgao.id) + " and PI.ID_EXERCICIO = " + Global.exercicio;


        try {
            ResultSet rs = getTransacao().createEddyStatement().executeQuery(sql);
            while (rs.next()) {
                EddyTableModel.Row r = eddyModel.addRow();

                r.setCellData(0, rs.getString(1));
                r.setCellData(1, rs.getString(2));

                String[] chave = new String[5];
                chave[0] = rs.getString(1);
                chave[1] = Util.quotarStr(Global.Orgao.id);
                chave[2] = Global.exercicio + "";
                chave[3] = processo.getId_modalidade() + "";
                chave[4] = processo.getId_processo();

                chaveItem.add(chave);
            }
            rs.getStatement().close();
            // One data-changed event after the loop repaints the whole table instead of one event
            // per row.
            eddyModel.fireTableDataChanged();
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Método utilitário para remover um item do banco de dados.
     *
     * @return StatusTabela - o status atual da tabela após a execução do
     * método.
     */
    private StatusTabela removerItem() {
        // Deletes the selected supplier by its stored key after confirmation, then removes the key
        // and the row at the same index so the two lists stay aligned.
        if (tblItem.getSelectedRow() == -1) {
            Util.mensagemAlerta("Selecione um item!");
            return modeloTeclas.getStatusTabela();
        }

        if (Util.confirmado("Deseja remover o item selecionado?")) {
            int posicaoEdicao;
            String[] chave = chaveItem.get(posicaoEdicao = tblItem.getSelectedRow());

            String sql = "delete from OBTANIX_PROPONENTE where "
                    + "ID_FORNECEDOR = " + chave[0]
                    + " and ID_ORGAO = " + chave[1]
                    + " and ID_EXERCICIO = " + chave[2]
                    + " and ID_MODALIDADE = " + chave[3]
                    + " and ID_PROCESSO = " + chave[4];

            // Anything other than exactly one deleted row shows an error and leaves both the table
            // and chaveItem untouched.
            int itensAfetados = acesso.executarUpdate(getTransacao(), sql);

            if (itensAfetados == 0) {
                Util.mensagemErro("Nenhum item removido!");
                return modeloTeclas.getStatusTabela();
            } else if (itensAfetados > 1) {
                Util.mensagemErro("Múltiplos itens afetados!");
                return modeloTeclas.getStatusTabela();
            }
            chaveItem.remove(posicaoEdicao);
            eddyModel.removeRow(posicaoEdicao);
            eddyModel.fireTableRowsDeleted(posicaoEdicao, posicaoEdicao);

            // Removing the last row starts a new editable one, and the status it sets is what this
            // method returns.
            if (eddyModel.isEmpty()) {
                modeloTeclas.setStatusTabela(inserirItem());
            }
        }
        // When the user declines the confirmation, nothing is deleted and the current status is
        // returned.
        return modeloTeclas.getStatusTabela();
    }

    private void procurarFornecedor(Object descricao, int linha, int coluna) {
        // Opens the supplier search with the typed text; the last argument is configuration entry
        // 19 with "=1" appended. The result is read as [0] = code and [1] = name.
        String[] fornecedor = Funcao.buscarFornecedor(getTransacao(), Global.Orgao.id, Util.extrairStr(descricao), "Busca de fornecedores", Global.configuracao[19].concat("=1"));

        // If no supplier is chosen, both cells of the row are cleared; otherwise both are filled
        // from the result.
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
     * Método utilitário para procurar o nome do fornecedor pelo seu código.
     *
     * @param id_fornecedor - O código do fornecedor cujo nome se deseja
     * consultar.
     * @return O nome do fornecedor cujo código foi informado. Se nenhum
     * fornecedor foi encontrado para o código informado, retorna null.
     */
    private String getFornecedor(Object id_fornecedor) {
        // Looks the name up by code within the current organ; no match returns null, and the
        // statement is closed before returning on both paths.
        String sql = "select NOME from FORNECEDOR where ID_FORNECEDOR = " + Util.parseSqlStr(id_fornecedor) + " "
                + "and ID_ORGAO = " + Util.quotarStr(Global.Orgao.id);

        ResultSet rs = null;
        try {
            rs = getTransacao().createEddyStatement().executeQuery(sql);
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
     * Método utilitário que inicializa a tabela de fornecedores proponentes.
     */
    private void iniciarTabela() {
        tblItem = new JTable();

        // Typing in column 0 looks up the name; if the code is unknown the code itself is cleared
        // too. For example, 42 with a known name fills both cells, while an unknown 999 leaves
        // both null. Typing in column 1 opens the search dialog instead of storing the text.
        eddyModel = new EddyTableModel() {
            @Override
            public void setValueAt(Object object, int linha, int coluna) {
                if (coluna == 0) {
                    String descricao = getFornecedor(object);
                    if (descricao == null) {
                        object = null;
                    }
                    // Column 1 is written through super so that it does not re-enter this override
                    // and open the search dialog.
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

        edtFornecedor = new JTextField();
        edtCodFornecedor = new EddyNumericField();
        // The code editor accepts integers only and uses no decimal format.
        edtCodFornecedor.setIntegerOnly(true);
        edtCodFornecedor.setDecimalFormat(null);

        edtFornecedor.setFont(new Font("Dialog", 0, 11));
        edtCodFornecedor.setFont(new Font("Dialog", 0, 11));

        EddyTableModel.Column c = new EddyTableModel.Column();
        c.setColumn("Cód. fornecedor");
        c.setAlign(JLabel.RIGHT);
        c.setDataType(Types.VARCHAR);
        eddyModel.addColumn(c);

        c = new EddyTableModel.Column();
        c.setColumn("Fornecedor");
        c.setAlign(JLabel.LEFT);
        c.setDataType(Types.VARCHAR);
        eddyModel.addColumn(c);

        tblItem.setModel(eddyModel);
        tblItem.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(edtCodFornecedor));
        tblItem.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(edtFornecedor));

        // One width per column, 60 for the code and 200 for the name; its length must match the
        // two columns added above.
        int[] tamanhoColunas = {60, 200};

        for (int i = 0; i < tblItem.getColumnModel().getColumnCount(); i++) {
            tblItem.getColumnModel().getColumn(i).setCellRenderer(new EddyTableCellRenderer());
            tblItem.getColumnModel().getColumn(i).setPreferredWidth(tamanhoColunas[i]);
        }

        // Maps the table's key actions to the item methods; each returns the new table status,
        // which ModeloTeclas stores.
        modeloTeclas = new ModeloTeclas() {
            public StatusTabela inserir() {
                return inserirItem();
            }

            @Override
            public StatusTabela salvar() {
                return salvarItem();
            }

            public StatusTabela cancelar() {
                return cancelarItem();
            }

            public StatusTabela remover() {
                return removerItem();
            }

            @Override
            public StatusTabela alterar() {
                return alterarItem();
            }

            @Override
            public void setStatusTabela(StatusTabela statusTabela) {
                // The status is forwarded to the base class only when it actually changes.
                if (statusTabela != this.getStatusTabela()) {
                    super.setStatusTabela(statusTabela);
                }
            }
        };
        // Binds the key handling to tblItem.
        modeloTeclas.instalar(tblItem);
    }

    public Callback getCallback() {
        return callback;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    private void novoRegistro() {
        try {
            // Ends any cell editing first; when nothing is being edited the null editor's
            // exception is caught.
            tblItem.getCellEditor().stopCellEditing();
        } catch (Exception ex) {
        }
        Util.limparCampos(pnlCentro);
        // Clearing processo before the search means inserirItem and podeSalvarItem refuse to work
        // until a new process is chosen.
        processo = null;
        buscarProcesso();
    }
}
