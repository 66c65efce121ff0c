/*
 * Swing form that creates or edits one price-registration record in OBTANIX_ATAREGISTRO for a
 * chosen process and supplier, together with its material items in OBTANIX_ATAREGISTRO_ITEM. The
 * constructor builds the widgets, the item grid and the prazo list, then iniciarCadastro either
 * opens a process search for a new record or loads the process of the existing key, the supplier
 * list, the items and the header fields. Item edits go through a ModeloTeclas state machine
 * (insert, alter, save, cancel, remove) whose save and remove handlers write straight to the
 * database on the form's transaction, using the chave_tabela map from grid row index to item id.
 * For a new record the first saved item also inserts and commits the header row and sets
 * temporaryCommit, so cancelling rolls back pending item work and deletes that header. Salvar &
 * Fechar moves the items to a changed ata number, runs the base class's update SQL and commits.
 */
package obtanix.ataRegistro;

import componente.Acesso;
import componente.Callback;
import componente.EddyFormattedTextField;
import componente.EddyNumericField;
import componente.EddyStatement;
import componente.Util;

import comum.DlgBuscaMaterial;

import eddydata.modelo.ModeloCadastro;
import eddydata.modelo.tabela.CorTabela;
import eddydata.modelo.tabela.EddyTableCellRenderer;
import eddydata.modelo.tabela.EddyTableModel;
import eddydata.modelo.tabela.EddyTableModel.Column;
import eddydata.modelo.tabela.EddyTableModel.Row;
import eddydata.modelo.tabela.ModeloTeclas;
import eddydata.modelo.tabela.StatusTabela;
import eddydata.sql.CampoValor;
import eddydata.sql.Valor;

import java.awt.event.KeyEvent;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultCellEditor;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;

import obtanix.DlgBuscaProcesso;
import obtanix.DlgBuscaProcesso.Processo;
import obtanix.Global;

/**
 * Holds the state the handlers below share: the selected process, the rows under edit, the
 * row-to-item-id map and the temporaryCommit flag. The header key itself is kept by the base class
 * and read through getValor().
 */
public class AtaRegistroCad extends ModeloCadastro {

    private String id_ataregistro;
    /**
     * Process picked in the search dialog or loaded for an existing record; its processo and
     * id_processo fields hold quoted SQL literals, so queries concatenate them as they are. Null
     * means no process yet, which blocks both item insert and item save.
     */
    private Processo processo;
    /**
     * Notified from fechar() after the base close, so it fires on both the Salvar & Fechar path
     * and the cancel path.
     */
    private Callback callback;

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {
        // Builds three BorderLayout bands: the title strip (north), the header fields with item
        // grid and observations (center), and the Salvar & Fechar / Cancelar buttons (south). The
        // item JTable is not created here; iniciarTabela creates it later and places it in
        // scrlItem.
        pnlTopo = new javax.swing.JPanel();
        jLabel8 = new javax.swing.JLabel();
        jSeparator6 = new javax.swing.JSeparator();
        pnlCentro = new javax.swing.JPanel();
        scrlItem = new javax.swing.JScrollPane();
        txtObjeto = new javax.swing.JTextField();
        jLabel16 = new javax.swing.JLabel();
        txtInicio = new componente.EddyFormattedTextField();
        jLabel17 = new javax.swing.JLabel();
        txtTermino = new componente.EddyFormattedTextField();
        txtAtaRegistro = new componente.EddyFormattedTextField();
        jLabel18 = new javax.swing.JLabel();
        jLabel19 = new javax.swing.JLabel();
        jLabel20 = new javax.swing.JLabel();
        txtCodProcesso = new componente.EddyFormattedTextField();
        lblInserir = new componente.EddyLinkLabel();
        lblAlterar = new componente.EddyLinkLabel();
        lblSalvar = new componente.EddyLinkLabel();
        lblCancelar = new componente.EddyLinkLabel();
        txtProponente = new javax.swing.JComboBox();
        lblRemover = new componente.EddyLinkLabel();
        txtCodPrazo = new javax.swing.JTextField();
        txtPrazo = new javax.swing.JComboBox();
        jLabel13 = new javax.swing.JLabel();
        jLabel21 = new javax.swing.JLabel();
        jScrollPane1 = new javax.swing.JScrollPane();
        txtObservacao = new javax.swing.JTextArea();
        pnlBaixo = new javax.swing.JPanel();
        jSeparator5 = new javax.swing.JSeparator();
        btnSalvarFechar = new javax.swing.JButton();
        btnCancelar = new javax.swing.JButton();
        
        
        // Whenever the form panel itself gains focus, formFocusGained passes it on to the ata
        // number field.
        addFocusListener(new java.awt.event.FocusAdapter()
        {
            public void focusGained(java.awt.event.FocusEvent evt)
            {
                formFocusGained(evt);
            }
        });
        setLayout(new java.awt.BorderLayout());
        
        
        pnlTopo.setBackground(new java.awt.Color(255, 255, 255));
        pnlTopo.setPreferredSize(new java.awt.Dimension(100, 23));
        
        
        jLabel8.setFont(new java.awt.Font("Bitstream Vera Sans", 1, 11));
        jLabel8.setText("Ata de Registro de Preços");
        
        jSeparator6.setBackground(new java.awt.Color(238, 238, 238));
        jSeparator6.setForeground(new java.awt.Color(0, 102, 0));
        
        
        org.jdesktop.layout.GroupLayout pnlTopoLayout = new org.jdesktop.layout.GroupLayout(pnlTopo);
        pnlTopo.setLayout(pnlTopoLayout);
        pnlTopoLayout.setHorizontalGroup(
            pnlTopoLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jSeparator6, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 706, Short.MAX_VALUE)
            .add(pnlTopoLayout.createSequentialGroup()
                .add(jLabel8)
                .addContainerGap(562, Short.MAX_VALUE))
        );
        pnlTopoLayout.setVerticalGroup(
            pnlTopoLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, pnlTopoLayout.createSequentialGroup()
                .add(jLabel8)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(jSeparator6, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
        );
        
        add(pnlTopo, java.awt.BorderLayout.NORTH);
        
        pnlCentro.setBackground(new java.awt.Color(255, 255, 255));
        
        scrlItem.setBackground(new java.awt.Color(250, 250, 250));
        scrlItem.setName(""); // NOI18N
        
        // Display only: exibirProcesso writes the process's OBJETO text here, and the user cannot
        // type into it.
        txtObjeto.setEditable(false);
        txtObjeto.setFont(new java.awt.Font("Bitstream Vera Sans", 0, 12));
        txtObjeto.setDisabledTextColor(new java.awt.Color(51, 51, 51));
        txtObjeto.setEnabled(false);
        txtObjeto.setName(""); // NOI18N
        txtObjeto.setPreferredSize(new java.awt.Dimension(128, 21));
        
        jLabel16.setFont(new java.awt.Font("Dialog", 1, 11));
        jLabel16.setForeground(new java.awt.Color(0, 51, 255));
        jLabel16.setText("Início:");
        
        txtInicio.setBackground(new java.awt.Color(250, 250, 250));
        txtInicio.setForeground(new java.awt.Color(0, 51, 255));
        txtInicio.setFont(new java.awt.Font("Dialog", 1, 11));
        // Two-two-four digit date mask; salvarItem reads getValue() as a Date and reformats it as
        // yyyy-MM-dd for the header INSERT, using null when no Date can be read.
        txtInicio.setMask("##/##/####");
        // Component names such as INICIO, TERMINO, ID_ATAREGISTRO, ID_PROCESSO, ID_FORNECEDOR,
        // ID_PRAZO and OBSERVACAO are upper-case column names of OBTANIX_ATAREGISTRO. The INSERT
        // in salvarItem writes INICIO, TERMINO, ID_ATAREGISTRO, ID_PROCESSO and ID_FORNECEDOR;
        // ID_PRAZO and OBSERVACAO are not part of that INSERT.
        txtInicio.setName("INICIO"); // NOI18N
        
        jLabel17.setFont(new java.awt.Font("Dialog", 1, 11));
        jLabel17.setForeground(new java.awt.Color(0, 51, 255));
        jLabel17.setText("Término:");
        
        txtTermino.setBackground(new java.awt.Color(250, 250, 250));
        txtTermino.setForeground(new java.awt.Color(0, 51, 255));
        txtTermino.setFont(new java.awt.Font("Dialog", 1, 11));
        txtTermino.setMask("##/##/####");
        txtTermino.setName("TERMINO"); // NOI18N
        
        txtAtaRegistro.setFont(new java.awt.Font("Bitstream Vera Sans", 0, 12));
        // The ####/#### mask is the same pattern passed to Util.desmascarar wherever the ata
        // number is read. With no digits typed the text is '    /    ', which salvarItem treats as
        // a missing number.
        txtAtaRegistro.setMask("####/####");
        txtAtaRegistro.setName("ID_ATAREGISTRO"); // NOI18N
        
        jLabel18.setFont(new java.awt.Font("Dialog", 1, 11));
        jLabel18.setText("Nro Ata:");
        
        jLabel19.setFont(new java.awt.Font("Dialog", 1, 11));
        jLabel19.setText("Fornecedor:");
        
        jLabel20.setFont(new java.awt.Font("Dialog", 1, 11));
        jLabel20.setText("Processo:");
        
        txtCodProcesso.setBackground(new java.awt.Color(240, 240, 240));
        txtCodProcesso.setDisabledTextColor(new java.awt.Color(51, 51, 51));
        // Disabled so the user cannot type a process; exibirProcesso fills it from P.PROCESSO, and
        // the process is changed through the search dialog that buscarProcesso opens.
        txtCodProcesso.setEnabled(false);
        txtCodProcesso.setFont(new java.awt.Font("Bitstream Vera Sans", 0, 12));
        txtCodProcesso.setName("ID_PROCESSO"); // NOI18N
        
        lblInserir.setBackground(new java.awt.Color(255, 255, 255));
        lblInserir.setIcon(new javax.swing.ImageIcon(getClass().getResource("/img/alterar_16.png"))); // NOI18N
        lblInserir.setText("Inserir");
        lblInserir.setFont(new java.awt.Font("Bitstream Vera Sans", 0, 11));
        lblInserir.setName(""); // NOI18N
        lblInserir.setOpaque(false);
        lblInserir.addMouseListener(new java.awt.event.MouseAdapter()
        {
            public void mouseEntered(java.awt.event.MouseEvent evt)
            {
                lblInserirMouseEntered(evt);
            }
            public void mouseClicked(java.awt.event.MouseEvent evt)
            {
                lblInserirMouseClicked(evt);
            }
        });
        
        lblAlterar.setBackground(new java.awt.Color(255, 255, 255));
        lblAlterar.setIcon(new javax.swing.ImageIcon(getClass().getResource("/img/alterar_16.png"))); // NOI18N
        lblAlterar.setText("Alterar");
        lblAlterar.setFont(new java.awt.Font("Bitstream Vera Sans", 0, 11));
        lblAlterar.setName(""); // NOI18N
        lblAlterar.setOpaque(false);
        lblAlterar.addMouseListener(new java.awt.event.MouseAdapter()
        {
            public void mouseClicked(java.awt.event.MouseEvent evt)
            {
                lblAlterarMouseClicked(evt);
            }
        });
        
        lblSalvar.setBackground(new java.awt.Color(255, 255, 255));
        lblSalvar.setIcon(new javax.swing.ImageIcon(getClass().getResource("/img/salvar_16.png"))); // NOI18N
        lblSalvar.setText("Salvar");
        lblSalvar.setFont(new java.awt.Font("Bitstream Vera Sans", 0, 11));
        lblSalvar.setName(""); // NOI18N
        lblSalvar.setOpaque(false);
        lblSalvar.addMouseListener(new java.awt.event.MouseAdapter()
        {
            public void mouseClicked(java.awt.event.MouseEvent evt)
            {
                lblSalvarMouseClicked(evt);
            }
        });
        
        lblCancelar.setBackground(new java.awt.Color(255, 255, 255));
        lblCancelar.setIcon(new javax.swing.ImageIcon(getClass().getResource("/img/cancelar_16.png"))); // NOI18N
        lblCancelar.setText("Cancelar");
        lblCancelar.setFont(new java.awt.Font("Bitstream Vera Sans", 0, 11));
        lblCancelar.setName(""); // NOI18N
        lblCancelar.setOpaque(false);
        lblCancelar.addMouseListener(new java.awt.event.MouseAdapter()
        {
            public void mouseClicked(java.awt.event.MouseEvent evt)
            {
                lblCancelarMouseClicked(evt);
            }
        });
        lblCancelar.addKeyListener(new java.awt.event.KeyAdapter()
        {
            public void keyPressed(java.awt.event.KeyEvent evt)
            {
                lblCancelarKeyPressed(evt);
            }
        });
        
        txtProponente.setBackground(new java.awt.Color(250, 250, 255));
        txtProponente.setFont(new java.awt.Font("Bitstream Vera Sans", 1, 11));
        txtProponente.setForeground(new java.awt.Color(0, 0, 102));
        // Supplier combo: preencherProponentes fills it with Valor items whose value is the
        // integer supplier id. salvarItem reads that value for the header's ID_FORNECEDOR and for
        // key slot 3, and procurarMaterial refuses to open the material search while nothing is
        // selected.
        txtProponente.setName("ID_FORNECEDOR"); // NOI18N
        txtProponente.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                txtProponenteActionPerformed(evt);
            }
        });
        txtProponente.addFocusListener(new java.awt.event.FocusAdapter()
        {
            public void focusGained(java.awt.event.FocusEvent evt)
            {
                txtProponenteFocusGained(evt);
            }
        });
        
        lblRemover.setBackground(new java.awt.Color(255, 255, 255));
        lblRemover.setIcon(new javax.swing.ImageIcon(getClass().getResource("/img/excluir_16.png"))); // NOI18N
        lblRemover.setText("Remover");
        lblRemover.setFont(new java.awt.Font("Bitstream Vera Sans", 0, 11));
        lblRemover.setName(""); // NOI18N
        lblRemover.setOpaque(false);
        lblRemover.addMouseListener(new java.awt.event.MouseAdapter()
        {
            public void mouseClicked(java.awt.event.MouseEvent evt)
            {
                lblRemoverMouseClicked(evt);
            }
        });
        
        txtCodPrazo.setFont(new java.awt.Font("Dialog", 0, 11));
        txtCodPrazo.setName(""); // NOI18N
        txtCodPrazo.addFocusListener(new java.awt.event.FocusAdapter()
        {
            public void focusLost(java.awt.event.FocusEvent evt)
            {
                txtCodPrazoFocusLost(evt);
            }
        });
        txtCodPrazo.addKeyListener(new java.awt.event.KeyAdapter()
        {
            public void keyPressed(java.awt.event.KeyEvent evt)
            {
                txtCodPrazoKeyPressed(evt);
            }
        });
        
        txtPrazo.setFont(new java.awt.Font("Dialog", 0, 11));
        // Prazo combo filled by preencherPrazo with Valor items (integer id, description).
        // txtPrazoActionPerformed copies the selection into the small txtCodPrazo box, and
        // txtCodPrazoFocusLost goes the other way.
        txtPrazo.setName("ID_PRAZO"); // NOI18N
        txtPrazo.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                txtPrazoActionPerformed(evt);
            }
        });
        
        jLabel13.setFont(new java.awt.Font("Dialog", 0, 11));
        jLabel13.setText("Prazo:");
        
        jLabel21.setFont(new java.awt.Font("Dialog", 1, 11));
        jLabel21.setText("Observações:");
        
        txtObservacao.setColumns(20);
        txtObservacao.setRows(5);
        txtObservacao.setName("OBSERVACAO"); // NOI18N
        jScrollPane1.setViewportView(txtObservacao);
        
        org.jdesktop.layout.GroupLayout pnlCentroLayout = new org.jdesktop.layout.GroupLayout(pnlCentro);
        pnlCentro.setLayout(pnlCentroLayout);
        pnlCentroLayout.setHorizontalGroup(
            pnlCentroLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(pnlCentroLayout.createSequentialGroup()
                .addContainerGap()
                .add(pnlCentroLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(scrlItem)
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, pnlCentroLayout.createSequentialGroup()
                        .add(pnlCentroLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING, false)
                            .add(jLabel20, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .add(org.jdesktop.layout.GroupLayout.TRAILING, jLabel18, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .add(org.jdesktop.layout.GroupLayout.TRAILING, jLabel19, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(pnlCentroLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(pnlCentroLayout.createSequentialGroup()
                                .add(pnlCentroLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING, false)
                                    .add(txtCodProcesso, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 78, Short.MAX_VALUE)
                                    .add(org.jdesktop.layout.GroupLayout.TRAILING, txtAtaRegistro, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 78, Short.MAX_VALUE))
                                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                                .add(pnlCentroLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                                    .add(txtObjeto, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .add(pnlCentroLayout.createSequentialGroup()
                                        .add(jLabel16, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 39, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                                        .add(txtInicio, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 85, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                                        .add(jLabel17)
                                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                                        .add(txtTermino, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 87, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                                        .add(jLabel13)
                                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                                        .add(txtCodPrazo, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 23, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                                        .add(txtPrazo, 0, 190, Short.MAX_VALUE))))
                            .add(txtProponente, 0, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                    .add(pnlCentroLayout.createSequentialGroup()
                        .add(lblInserir, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(lblAlterar, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(lblSalvar, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(lblCancelar, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(lblRemover, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .add(0, 0, Short.MAX_VALUE))
                    .add(pnlCentroLayout.createSequentialGroup()
                        .add(jLabel21, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 84, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(jScrollPane1)))
                .addContainerGap())
        );
        pnlCentroLayout.setVerticalGroup(
            pnlCentroLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(pnlCentroLayout.createSequentialGroup()
                .addContainerGap()
                .add(pnlCentroLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(pnlCentroLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                        .add(jLabel13)
                        .add(txtCodPrazo, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 21, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .add(txtPrazo, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 22, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                    .add(pnlCentroLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                        .add(jLabel18)
                        .add(txtAtaRegistro, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .add(jLabel16)
                        .add(txtInicio, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 21, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .add(jLabel17)
                        .add(txtTermino, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 21, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(pnlCentroLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                    .add(jLabel19)
                    .add(txtProponente, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(pnlCentroLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(txtObjeto, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 21, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(pnlCentroLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                        .add(jLabel20)
                        .add(txtCodProcesso, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 21, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(scrlItem, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 205, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(pnlCentroLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(pnlCentroLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                        .add(lblAlterar, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 15, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .add(lblSalvar, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .add(lblCancelar, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .add(lblRemover, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                    .add(lblInserir, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(pnlCentroLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(jLabel21)
                    .add(jScrollPane1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(45, Short.MAX_VALUE))
        );
        
        add(pnlCentro, java.awt.BorderLayout.CENTER);
        
        pnlBaixo.setBackground(new java.awt.Color(255, 255, 255));
        
        jSeparator5.setBackground(new java.awt.Color(238, 238, 238));
        jSeparator5.setForeground(new java.awt.Color(0, 102, 0));
        
        btnSalvarFechar.setBackground(new java.awt.Color(204, 204, 204));
        btnSalvarFechar.setFont(new java.awt.Font("Bitstream Vera Sans", 0, 11));
        btnSalvarFechar.setMnemonic('F');
        btnSalvarFechar.setText("Salvar & Fechar");
        btnSalvarFechar.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                btnSalvarFecharActionPerformed(evt);
            }
        });
        
        btnCancelar.setBackground(new java.awt.Color(204, 204, 204));
        btnCancelar.setFont(new java.awt.Font("Bitstream Vera Sans", 0, 11));
        btnCancelar.setMnemonic('C');
        btnCancelar.setText("Cancelar");
        btnCancelar.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                btnCancelarActionPerformed(evt);
            }
        });
        
        org.jdesktop.layout.GroupLayout pnlBaixoLayout = new org.jdesktop.layout.GroupLayout(pnlBaixo);
        pnlBaixo.setLayout(pnlBaixoLayout);
        pnlBaixoLayout.setHorizontalGroup(
            pnlBaixoLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jSeparator5, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 706, Short.MAX_VALUE)
            .add(pnlBaixoLayout.createSequentialGroup()
                .addContainerGap()
                .add(btnSalvarFechar)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(btnCancelar, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 95, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(484, Short.MAX_VALUE))
        );
        pnlBaixoLayout.setVerticalGroup(
            pnlBaixoLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(pnlBaixoLayout.createSequentialGroup()
                .add(jSeparator5, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 2, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(pnlBaixoLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(btnSalvarFechar)
                    .add(btnCancelar))
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        
        add(pnlBaixo, java.awt.BorderLayout.SOUTH);
        
    }// </editor-fold>//GEN-END:initComponents

    private void formFocusGained(java.awt.event.FocusEvent evt) {//GEN-FIRST:event_formFocusGained
        txtAtaRegistro.requestFocus();
    }//GEN-LAST:event_formFocusGained

    private void btnCancelarActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCancelarActionPerformed
        // Delegates to cancelar(), which rolls back the transaction and may delete a header
        // committed earlier in this session.
        cancelar();
    }//GEN-LAST:event_btnCancelarActionPerformed

    private void btnSalvarFecharActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnSalvarFecharActionPerformed
        try
        {
            // The typed ata number without mask characters is the candidate new key; novaChave
            // puts it in the same quoted form that getValor()[0] holds, so the comparison below
            // detects a renumbering.
            String novaAta = Util.desmascarar("####/####", txtAtaRegistro.getText());
            String novaChave = Util.quotarStr(novaAta);
            // Runs only when a key exists and its number differs from the typed one: first refuse
            // a number already used in the same órgão and exercício, then move this record's items
            // to the new number before the header update. An unchanged number, or no key yet,
            // skips both steps.
            if (super.getValor() != null && super.getValor().length > 0 && !super.getValor()[0].equals(novaChave))
            {
                String sql = "SELECT COUNT(*) FROM OBTANIX_ATAREGISTRO AR WHERE AR.ID_ATAREGISTRO=?\n"
                        + " AND AR.ID_ORGAO=" + super.getValor()[1] + "\n"
                        + " AND AR.ID_EXERCICIO=" + super.getValor()[2];
                PreparedStatement psAta = getTransacao().prepareStatement(sql);
                psAta.setString(1, novaAta);
                ResultSet rs = psAta.executeQuery();
                // A count above zero means another ata in the same órgão and exercício already has
                // this number; the form stays open and nothing is written or committed.
                if (rs.next() && rs.getInt(1) > 0)
                {
                    Util.mensagemAlerta("Já existe uma ata cadastrada com esse número! Favor escolha outro.");
                    rs.getStatement().close();
                    rs.close();
                    return;
                }
                rs.getStatement().close();
                rs.close();

                // Items are matched by the old quoted key getValor()[0] plus órgão and exercício
                // and receive the new number as a bound parameter. This runs on the same
                // transaction as the header update, so the single commit below applies both
                // together.
                sql = "UPDATE OBTANIX_ATAREGISTRO_ITEM SET ID_ATAREGISTRO=?\n"
                        + " WHERE ID_ORGAO=" + super.getValor()[1]
                        + " AND ID_EXERCICIO=" + super.getValor()[2]
                        + " AND ID_ATAREGISTRO=" + super.getValor()[0];
                PreparedStatement psItens = getTransacao().prepareStatement(sql);
                psItens.setString(1, novaAta);
                psItens.executeUpdate();
                psItens.close();
            }

            // gerarSqlAlteracao comes from ModeloCadastro; its UPDATE runs through an
            // EddyStatement on the form's transaction. The commit that follows also makes
            // permanent every item insert, update and delete done earlier on that transaction.
            String sql = super.gerarSqlAlteracao();
            EddyStatement s = new EddyStatement(getTransacao(), getTransacao().getSgbd());
            s.executeUpdate(sql);
            s.close();
            getTransacao().commit();
            // Tells the caller the record was saved; cancelar never sets it.
            result = true;
            fechar();
        } catch (Exception e)
        {
            // Any exception raised before the commit leaves the transaction uncommitted and the
            // form open, with the error reported to the user.
            Util.erro("Falha ao salvar a ata de registro.", e);
        }
    }//GEN-LAST:event_btnSalvarFecharActionPerformed

    private void lblAlterarMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_lblAlterarMouseClicked
        // The link labels go through modeloTeclas instead of calling the item methods directly, so
        // the table status and the enabled state of the labels change together with the action.
        modeloTeclas.invocarAlterar();
    }//GEN-LAST:event_lblAlterarMouseClicked

    private void lblSalvarMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_lblSalvarMouseClicked
        modeloTeclas.invocarSalvar();
    }//GEN-LAST:event_lblSalvarMouseClicked

    private void txtProponenteActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_txtProponenteActionPerformed
    }//GEN-LAST:event_txtProponenteActionPerformed

    private void txtProponenteFocusGained(java.awt.event.FocusEvent evt) {//GEN-FIRST:event_txtProponenteFocusGained
    }//GEN-LAST:event_txtProponenteFocusGained

    private void lblInserirMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_lblInserirMouseClicked
        modeloTeclas.invocarInserir();
    }//GEN-LAST:event_lblInserirMouseClicked

    private void lblInserirMouseEntered(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_lblInserirMouseEntered
    }//GEN-LAST:event_lblInserirMouseEntered

    private void lblRemoverMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_lblRemoverMouseClicked
        String[] opcoes =
        {
            "Sim",
            "Não"
        };
        // Option index 0 is 'Sim'. Confirmation is asked here once, which is why the removerItem
        // calls below pass false and ask nothing more.
        if (JOptionPane.showOptionDialog(this, "Deseja remover o(s) item(s) selecionado(s)?",
                                         "Confirmacao",
                                         JOptionPane.YES_NO_OPTION,
                                         JOptionPane.QUESTION_MESSAGE, null,
                                         opcoes, opcoes[0]) == 0)
        {
            // A single selected row goes through modeloTeclas, whose remover() calls
            // removerItem(false); several rows are removed one at a time by reselecting each in
            // turn. An empty selection falls into the loop branch and removes nothing.
            if (tblItem.getSelectedRows().length == 1)
                modeloTeclas.invocarRemover();
            else
            {
                int[] aux_index = tblItem.getSelectedRows();
                for (int i = 0; i < aux_index.length; i++)
                {
                    // Each earlier removal shifts the later rows up by one, hence aux_index[i] -
                    // i. Example: rows 1, 3 and 4 selected; i=0 selects row 1, i=1 selects 3-1=2
                    // (formerly row 3), i=2 selects 4-2=2 (formerly row 4).
                    tblItem.setRowSelectionInterval(aux_index[i] - i, aux_index[i] - i);
                    removerItem(false);
                }
            }
        }
    }//GEN-LAST:event_lblRemoverMouseClicked

    private void lblCancelarKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_lblCancelarKeyPressed
    }//GEN-LAST:event_lblCancelarKeyPressed

    private void lblCancelarMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_lblCancelarMouseClicked
        modeloTeclas.invocarCancelar();
    }//GEN-LAST:event_lblCancelarMouseClicked

    private void txtCodPrazoFocusLost(java.awt.event.FocusEvent evt) {//GEN-FIRST:event_txtCodPrazoFocusLost
        // When the code box loses focus, its text and the prazo combo are handed to
        // Util.buscarItemCombo; txtPrazoActionPerformed handles the combo-to-code direction.
        Util.buscarItemCombo(txtCodPrazo.getText(), txtPrazo);
    }//GEN-LAST:event_txtCodPrazoFocusLost

    private void txtCodPrazoKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_txtCodPrazoKeyPressed
    }//GEN-LAST:event_txtCodPrazoKeyPressed

    private void txtPrazoActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_txtPrazoActionPerformed
        // Only a selection that is a CampoValor is read, cast to Valor, and its value shown as the
        // code; a null or any other selection blanks the code box.
        if (txtPrazo.getSelectedItem() != null && txtPrazo.getSelectedItem() instanceof CampoValor)
        {
            Valor cv = (Valor)txtPrazo.getSelectedItem();
            txtCodPrazo.setText(cv.getValor().toString());
        } else
        {
            txtCodPrazo.setText("");
        }
    }//GEN-LAST:event_txtPrazoActionPerformed
    /**
     * Starts false and is set true only by btnSalvarFecharActionPerformed after its commit;
     * nothing here resets it.
     */
    public boolean result = false;
    private Acesso acesso;
    /**
     * Item-grid state machine built in iniciarTabela. Its status (INSERCAO, ALTERACAO or
     * NAVEGACAO) decides whether salvarItem inserts or updates and whether cancelarItem drops or
     * restores the row.
     */
    private ModeloTeclas modeloTeclas;
    /**
     * Row currently being inserted or altered; salvarItem and cancelarItem set it back to null
     * when the edit ends.
     */
    private Row linhaEdicao;
    /**
     * Cell-by-cell copy of linhaEdicao taken by alterarItem; desfazerEdicaoLinha copies it back
     * when an alteration is cancelled.
     */
    private Row linhaAntiga;
    /**
     * Integer-only editor installed on the quantity column.
     */
    private EddyNumericField edtQuantidade;
    private JTable tblItem;
    private EddyFormattedTextField edtCodMaterial;
    private javax.swing.JTextField edtMaterial;
    private javax.swing.JTextField edtUnidade;
    /**
     * Six-column grid: 0 material code masked ###.####, 1 name or description, 2 initial quantity,
     * 3 unit, 4 current balance, 5 unit value. Its setValueAt is overridden in iniciarTabela to
     * look up materials.
     */
    private EddyTableModel eddyModel;

    /**
     * Creates new form AtaRegistroCad
     */
    public AtaRegistroCad(Acesso acesso, String[] valorChavePrimaria)
    {
        super(acesso);
        this.acesso = acesso;
        initComponents();
        // Order matters: the model and modeloTeclas must exist before iniciarCadastro, because
        // loading an existing record calls preencherTabela and may open an insert row.
        // preencherPrazo runs before it too, so the prazo combo already holds its items when
        // preencherCampos(true) runs.
        iniciarTabela();
        preencherPrazo();
        iniciarCadastro(valorChavePrimaria);
    }

    private void preencherPrazo()
    {
        // Prazos of the current órgão are loaded once per form; each becomes a Valor whose value
        // is the integer ID_PRAZO and whose alias is its description.
        String sql = "select ID_PRAZO, DESCRICAO from CONTABIL_CONTRATO_PRAZO where ID_ORGAO = " + Util.quotarStr(Global.Orgao.id);
        Vector<Object[]> v = acesso.getVector(sql);
        for (Object[] o : v)
        {
            int id_prazo = Util.extrairInteiro(o[0]);
            String descricao = Util.extrairStr(o[1]);

            Valor cv = new Valor();
            cv.setValor(id_prazo);
            cv.setAlias(descricao);
            txtPrazo.addItem(cv);
        }
    }

    private void buscarProcesso()
    {
        // The callback receives the chosen process; a null result leaves the form's current
        // process and fields unchanged.
        DlgBuscaProcesso dlg = new DlgBuscaProcesso(getTransacao(), new DlgBuscaProcesso.Callback()
        {
            public void acao(Processo processo)
            {
                if (processo != null)
                {
                    AtaRegistroCad.this.processo = processo;
                    // The dialog's object is stored and then changed in place: id_processo and
                    // processo are replaced by their quoted forms, so exibirProcesso and later
                    // queries can concatenate them straight into SQL. Setting id_modalidade to its
                    // own value leaves it as it was.
                    AtaRegistroCad.this.processo.setId_processo(Util.quotarStr(processo.getId_processo()));
                    AtaRegistroCad.this.processo.setId_modalidade(processo.getId_modalidade());
                    AtaRegistroCad.this.processo.setProcesso(Util.quotarStr(processo.getProcesso()));
                    exibirProcesso(processo);
                    tblItem.requestFocus();
                }
            }
        });
        dlg.setExibirProcessosComItens(true);
        dlg.setVisible(true);
    }

    private void exibirProcesso(Processo processo)
    {
        // Looks the process up by its quoted PROCESSO value. Only the first two columns (number
        // and object) are read; the modality text in the third is not used. With no matching row
        // the two fields keep their old text, but suppliers and items are still reloaded.
        String sql = "select P.PROCESSO, P.OBJETO, P.ID_MODALIDADE || ' - ' || M.NOME from OBTANIX_PROCESSO P\n"
                     + "inner join OBTANIX_MODALIDADE M on M.ID_MODALIDADE = P.ID_MODALIDADE\n"
                     + "where P.PROCESSO = " + processo.getProcesso();
        try
        {
            ResultSet rs = getTransacao().createEddyStatement().executeQuery(sql);
            if (rs.next())
            {
                txtCodProcesso.setText(rs.getString(1));
                txtObjeto.setText(rs.getString(2));
            }
            rs.getStatement().close();
            // preencherProponentes reads the field this.processo rather than the parameter; both
            // callers set that field to the same object beforehand.
            preencherProponentes();
            preencherTabela();
        } catch (SQLException ex)
        {
            // SQL failures are rethrown unchecked, so they reach the Swing caller instead of being
            // reported in a dialog here.
            throw new RuntimeException(ex);
        }
    }

    private void preencherProponentes()
    {
        // Emptying first means suppliers of a previous process never stay in the list.
        txtProponente.removeAllItems();

        // Suppliers are the proponents of this process and modality, joined to FORNECEDOR on both
        // supplier id and órgão, limited to the current órgão and exercício and sorted by name.
        String sql = "select F.ID_FORNECEDOR, F.NOME from OBTANIX_PROPONENTE P\n"
                     + "inner join FORNECEDOR F on F.ID_FORNECEDOR = P.ID_FORNECEDOR and F.ID_ORGAO = P.ID_ORGAO\n"
                     + "where P.ID_PROCESSO = " + processo.getId_processo()
                     + " and P.ID_MODALIDADE = " + processo.getId_modalidade()
                     + " and P.ID_ORGAO = " + Util.quotarStr(Global.Orgao.id)
                     + " and P.ID_EXERCICIO = " + Global.exercicio + "\n"
                     + "order by F.NOME";
        try
        {
            ResultSet rs = getTransacao().createEddyStatement().executeQuery(sql);
            while (rs.next())
            {
                Valor v = new Valor();
                // The alias pads the id to five digits: supplier 42 named N is shown as '00042 -
                // N', while the stored value is the plain int 42.
                v.setAlias(Util.formatarDecimal("00000", rs.getInt(1)) + " - " + rs.getString(2));
                v.setValor(rs.getInt(1));
                txtProponente.addItem(v);
            }
            rs.getStatement().close();

        } catch (SQLException ex)
        {
            throw new RuntimeException(ex);
        }
    }

    private int getIdFornecedor()
    {
        // -1 stands for no supplier selected; otherwise the int that preencherProponentes stored
        // in the Valor is returned.
        if (txtProponente.getSelectedItem() == null)
            return -1;

        return (Integer)((Valor)txtProponente.getSelectedItem()).getValor();
    }

    private void novoRegistro()
    {
        try
        {
            // JTable.getCellEditor() returns null when no cell is being edited, and the exception
            // from that case is swallowed; otherwise the pending edit is committed before the
            // fields are cleared.
            tblItem.getCellEditor().stopCellEditing();
        } catch (Exception e)
        {
        }

        // Clears the header fields, the supplier list and the process, then asks for a new process
        // right away.
        Util.limparCampos(pnlCentro);
        txtProponente.removeAllItems();
        processo = null;
        buscarProcesso();
    }

    private void iniciarCadastro(String[] valorChavePrimaria)
    {
        // The four key fields are declared in this order, which is the order of getValor(): [0]
        // id_ataregistro, [1] id_orgao, [2] id_exercicio, [3] id_fornecedor. Those values are
        // concatenated into SQL as literals, so the string ones are kept quoted.
        super.setTabela("obtanix_ataregistro");
        super.getChavePrimaria().addCampo("id_ataregistro", Types.VARCHAR, null);
        super.getChavePrimaria().addCampo("id_orgao", Types.VARCHAR, null);
        super.getChavePrimaria().addCampo("id_exercicio", Types.INTEGER, null);
        super.getChavePrimaria().addCampo("id_fornecedor", Types.INTEGER, null);
        super.setValor(valorChavePrimaria);
        super.addContainer(pnlCentro);

        // A null key means a new record: no header row exists until the first item is saved, so
        // only the process search runs here.
        if (valorChavePrimaria == null)
        {
            buscarProcesso();
        } else
        {
            try
            {
                processo = new Processo();
                // Finds the existing record's process by joining AR.ID_PROCESSO to P.PROCESSO with
                // all four key values, which are already SQL literals. The key must match a row,
                // because the result of rs.next() is not checked before the columns are read.
                String sql = "SELECT P.PROCESSO, P.ID_PROCESSO, P.ID_MODALIDADE FROM OBTANIX_ATAREGISTRO AR\n"
                             + " INNER JOIN OBTANIX_PROCESSO P ON AR.ID_PROCESSO=P.PROCESSO \n"
                             + " WHERE AR.ID_ATAREGISTRO=" + getValor()[0]
                             + " AND AR.ID_ORGAO=" + getValor()[1]
                             + " AND AR.ID_EXERCICIO=" + getValor()[2]
                             + " AND AR.ID_FORNECEDOR=" + getValor()[3];
                PreparedStatement ps = acesso.getEddyConexao().prepareStatement(sql);
                ResultSet rs = ps.executeQuery();
                rs.next();
                processo.setProcesso(Util.quotarStr(rs.getString(1)));
                processo.setId_processo(Util.quotarStr(rs.getString(2)));
                processo.setId_modalidade(rs.getInt(3));
                exibirProcesso(processo);
                // An existing record with no items opens straight into insert mode;
                // setStatusTabela also switches the link labels to match.
                if (eddyModel.getRowCount() == 0)
                    modeloTeclas.setStatusTabela(inserirItem());
                super.preencherCampos(true);
            } catch (SQLException ex)
            {
                // A failed lookup is only logged; the form stays open with whatever had been
                // loaded.
                Logger.getLogger(AtaRegistroCad.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    private void cancelar()
    {
        try
        {
            // The rollback discards every uncommitted item insert, update and delete made on the
            // form's transaction.
            getTransacao().rollback();
            // temporaryCommit is true when salvarItem inserted and committed a new header during
            // this session. That header is then deleted by its key and the current órgão and
            // exercício, and the delete is committed on its own.
            if (temporaryCommit)
            {
                String sql = "DELETE FROM OBTANIX_ATAREGISTRO WHERE ID_ATAREGISTRO=" + super.getValor()[0] + " AND ID_ORGAO=? AND ID_EXERCICIO=?";
                PreparedStatement ps = getTransacao().prepareStatement(sql);
                ps.setString(1, Global.Orgao.id);
                ps.setInt(2, Global.exercicio);
                ps.executeUpdate();
                ps.close();
                getTransacao().commit();
            }
        } catch (SQLException ex)
        {
            throw new RuntimeException(ex);
        }
        // Reached only when no SQLException was thrown above; in that case the exception
        // propagates and the form stays open.
        fechar();
    }

    @Override
    public void fechar()
    {
        // The callback runs after super.fechar(), and both cancelar and Salvar & Fechar close
        // through this method.
        super.fechar();
        if (getCallback() != null)
            getCallback().acao();
    }

    private void preencherTabela()
    {
        // No key means a new record with no saved items, so the grid is left as it is.
        if (super.getValor() == null || super.getValor().length == 0)
            return;

        eddyModel.clearRows();
        // SALDO is the item quantity minus the quantities bought in purchases of the same process
        // and material that are not excluded and have ID_COMPRA above zero; for example 100
        // registered with purchases of 30 and 20 gives 50. With no such purchase SUM yields NULL,
        // which makes the whole subtraction NULL.
        String sql = "select ARI.ID_MATERIAL, EM.NOME, ARI.QUANTIDADE, ARI.UNIDADE, (ARI.QUANTIDADE - \n"
                     + " (SELECT SUM(CI.QUANTIDADE) FROM COMPRA_ITEM CI INNER JOIN COMPRA C ON (CI.ID_COMPRA=C.ID_COMPRA AND CI.ID_ORGAO = C.ID_ORGAO AND CI.ID_EXERCICIO = C.ID_EXERCICIO AND CI.ID_MATERIAL = ARI.ID_MATERIAL)\n"
                     + " WHERE C.ID_PROCESSO = AR.ID_PROCESSO AND (C.EXCLUIDA IS NULL OR C.EXCLUIDA = 'N') AND C.ID_COMPRA>0)) AS SALDO, ARI.ID_ATAREGISTRO_ITEM, ARI.VALOR \n"
                     + " FROM OBTANIX_ATAREGISTRO_ITEM ARI\n"
                     + " INNER JOIN OBTANIX_ATAREGISTRO AR ON (ARI.ID_ATAREGISTRO = AR.ID_ATAREGISTRO AND ARI.ID_ORGAO=AR.ID_ORGAO AND ARI.ID_EXERCICIO=AR.ID_EXERCICIO)\n"
                     + " INNER JOIN ESTOQUE_MATERIAL EM ON ARI.ID_MATERIAL=EM.ID_MATERIAL\n"
                     + " where ARI.ID_ORGAO = " + super.getValor()[1] + "\n"
                     + " AND ARI.ID_EXERCICIO=" + super.getValor()[2] + "\n"
                     + " AND ARI.ID_ATAREGISTRO=" + super.getValor()[0] + "\n"
                     + " ORDER BY EM.NOME, ARI.ID_MATERIAL";
        try
        {
            ResultSet rs = getTransacao().createEddyStatement().executeQuery(sql);
            int i = 0;
            String current_material = "";
            while (rs.next())
            {
                // Rows are appended in query order after clearRows, so grid row i lines up with
                // the key i stored in chave_tabela below.
                Row r = eddyModel.addRow();
                if (rs.getObject(1) != null)
                {
                    // Material ids are shown with the ###.#### mask, the same pattern that
                    // setValueAt and salvarItem strip with Util.desmascarar; a null id shows as an
                    // empty cell.
                    current_material = Util.mascarar("###.####", rs.getString(1));
                } else
                {
                    current_material = "";
                }
                r.setCellData(0, current_material);
                r.setCellData(1, rs.getString(2));
                r.setCellData(2, Util.parseSqlToBrFloat(rs.getDouble(3)));
                r.setCellData(3, rs.getString(4));
                // sem compras no processo o saldo é a própria quantidade inicial
                if (rs.getObject(5) == null)
                    r.setCellData(4, Util.parseSqlToBrFloat(rs.getDouble(3)));
                else
                    r.setCellData(4, Util.parseSqlToBrFloat(rs.getDouble(5)));
                r.setCellData(5, Util.parseSqlToBrFloat(rs.getDouble(7)));
                // Grid row index to ID_ATAREGISTRO_ITEM; salvarItem reads it to decide between a
                // known id and a new one, and removerItem reads it to pick the row to delete.
                chave_tabela.put(i++, rs.getInt(6));
            }
            rs.getStatement().close();
            eddyModel.fireTableDataChanged();
        } catch (SQLException ex)
        {
            throw new RuntimeException(ex);
        }
    }

    private String getDescricaoMaterial(String id_material, int linha)
    {
        // Global.configuracao[13] picks the returned column: 0 gives NOME, any other value gives
        // DESCRICAO. Only active materials match (INATIVO not 'S', or null).
        int usarDescricao = Util.extrairInteiro(Global.configuracao[13]);
        String sql = "";
        if (usarDescricao == 0)
        {
            sql = "select first 1 NOME, unidade from ESTOQUE_MATERIAL where (INATIVO <> 'S' or INATIVO is null) AND ID_MATERIAL = ?";
        } else
        {
            sql = "select first 1 DESCRICAO, unidade from ESTOQUE_MATERIAL where (INATIVO <> 'S' or INATIVO is null) AND ID_MATERIAL = ?";
        }
        ResultSet rs = null;
        try
        {
            PreparedStatement ps = getTransacao().prepareStatement(sql);
            ps.setString(1, id_material);
            rs = ps.executeQuery();
            String saida;

            // When a row is found, the unit is written into column 3 of the given grid row as a
            // side effect; this passes through the plain branch of the overridden setValueAt. No
            // active material makes the method return null, which setValueAt turns into an empty
            // code cell.
            if (rs.next())
            {
                saida = rs.getString(1);
                eddyModel.setValueAt(rs.getString(2), linha, 3);

            } else
                saida = null;
            rs.getStatement().close();
            rs.close();

            //buscar preço de compra do item
            sql = "select ci.vl_unitario from compra_item ci where ci.id_itemcompra=(select max(id_itemcompra) from compra_item where id_material=?)";
            // Last purchase price: the vl_unitario of the compra_item with the highest
            // id_itemcompra for this material.
            ps = getTransacao().prepareStatement(sql);
            ps.setString(1, id_material);
            rs = ps.executeQuery();
            // The price goes into column 5 as a double only when a purchase exists and the model
            // has that column; otherwise the value cell keeps what it had.
            if (rs.next() && eddyModel.getColumnCount() > 5)
            {
                eddyModel.setValueAt(rs.getDouble(1), linha, 5);
            }
            rs.getStatement().close();

            return saida;

        } catch (SQLException ex)
        {
            throw new RuntimeException(ex);
        }
    }

    private void procurarMaterial(String descricao, final int linha, final int coluna)
    {
        final int x = linha, y = coluna;
        // Only a setting of 1 turns on description search in the dialog, while the callback below
        // shows DESCRICAO for any non-zero setting.
        final int usarDescricao = Util.extrairInteiro(Global.configuracao[13]);
        boolean usarDesc = false;
        if (usarDescricao == 1)
        {
            usarDesc = true;
        }



        // Without a selected supplier the user is warned and no search opens; since setValueAt
        // does not store column-1 text in this branch, the typed text is dropped.
        if (this.txtProponente.getSelectedIndex() == -1)
        {
            Util.mensagemAlerta("Favor, escolha o proponente!");
            return;
        }

        // The dialog is scoped to the current stock, exercício, órgão and this.processo's quoted
        // PROCESSO value; its callback writes into row x captured above.
        DlgBuscaMaterial dlg = new DlgBuscaMaterial(getTransacao(), Global.id_estoque, -1, usarDesc, new DlgBuscaMaterial.Callback()
        {
            public void acao(DlgBuscaMaterial.Material m)
            {
                if (m == null)
                {
                    // A null material clears the code and unit cells of the row, leaving the name
                    // cell as it was.
                    eddyModel.getCellAt(x, 0).setData(null);
                    eddyModel.getCellAt(x, 3).setData(null);
                    eddyModel.fireTableRowsUpdated(x, x);
                    return;
                } else
                {
                    int usarDescricao = Util.extrairInteiro(Global.configuracao[13]);
                    // Cells are set directly through getCellAt, bypassing the overridden
                    // setValueAt, so no second database lookup runs and no purchase price is
                    // filled into column 5 here.
                    eddyModel.getCellAt(x, 0).setData(Util.mascarar("###.####", m.getId_material()));
                    if (usarDescricao == 0)
                    {
                        eddyModel.getCellAt(x, 1).setData(m.getNome());
                    } else
                    {
                        eddyModel.getCellAt(x, 1).setData(m.getDescricao());
                    }
                    eddyModel.getCellAt(x, 3).setData(m.getUnidade());
                    eddyModel.fireTableRowsUpdated(x, x);

                }
            }
        }, Global.exercicio,
                                                                 Global.Orgao.id, false, false, this.processo.getProcesso(), false, false);
        // Starts the search with the text typed into the name cell.
        dlg.buscar(descricao);
    }
    /**
     * Maps Integer row index to Integer item id; filled by preencherTabela and by inserts in
     * salvarItem, and shifted down by removerItem after each deleted row.
     */
    private Hashtable chave_tabela = new Hashtable<Integer, Integer>();
    /**
     * Set by the table's key listener when Enter is pressed while column 1 is selected, and
     * cleared by the next column-1 setValueAt, which then opens the material search instead of
     * storing the text.
     */
    private boolean enter_pressed = false;

    private void iniciarTabela()
    {
        tblItem = new JTable();
        eddyModel = new EddyTableModel()
        {

            @Override
            public void setValueAt(Object object, int linha, int coluna)
            {
                // Column 0: the typed code is unmasked and looked up. The description is written
                // to column 1 before the code is stored, and an unknown code stores null in both
                // cells.
                if (coluna == 0)
                {
                    String id_material = Util.desmascarar("###.####", Util.extrairStr(object));
                    String descricao = getDescricaoMaterial(id_material, linha);
                    if (descricao == null)
                    {
                        object = null;
                    }
                    // super.setValueAt writes column 1 directly, so this write cannot fall into
                    // the column-1 search branch of this override.
                    super.setValueAt(descricao, linha, 1);
                    eddyModel.fireTableRowsUpdated(linha, linha);
                    super.setValueAt(object, linha, coluna);
                } else if (coluna == 1 && enter_pressed)
                {
                    String descricao = Util.extrairStr(object);
                    procurarMaterial(descricao, linha, coluna);
                    // Cleared after the search is opened, so a later column-1 edit without Enter
                    // is stored as typed.
                    enter_pressed = false;
                } else
                {
                    super.setValueAt(object, linha, coluna);
                }
            }
        };
        tblItem.addKeyListener(new java.awt.event.KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent evt)
            {
                if (tblItem.getSelectedColumn() == 1 && evt.getKeyCode() == KeyEvent.VK_ENTER)
                {
                    enter_pressed = true;
                }
            }
        });
        tblItem.setFont(new java.awt.Font("Dialog", 0, 11)); // NOI18N
        scrlItem.setViewportView(tblItem);

        edtQuantidade = new EddyNumericField();
        // Quantity edits accept integers only, although loaded quantities are displayed through
        // Util.parseSqlToBrFloat.
        edtQuantidade.setIntegerOnly(true);
        edtQuantidade.setDecimalFormat(null);
        edtQuantidade.setFont(new java.awt.Font("Dialog", 0, 11));

        Column c = new Column();
        c.setColumn("Cód. material");
        c.setAlign(JLabel.LEFT);
        c.setDataType(Types.VARCHAR);
        eddyModel.addColumn(c);


        c = new Column();
        c.setColumn("Material");
        c.setAlign(JLabel.LEFT);
        c.setDataType(Types.VARCHAR);
        eddyModel.addColumn(c);

        c = new Column();
        c.setColumn("Quantidade Inicial");
        c.setAlign(JLabel.LEFT);
        c.setDataType(Types.VARCHAR);
        eddyModel.addColumn(c);

        c = new Column();
        c.setColumn("Unidade");
        c.setAlign(JLabel.LEFT);
        c.setDataType(Types.VARCHAR);
        eddyModel.addColumn(c);
        tblItem.setModel(eddyModel);

        c = new Column();
        c.setColumn("Saldo Atual");
        c.setAlign(JLabel.LEFT);
        c.setDataType(Types.VARCHAR);
        eddyModel.addColumn(c);

        c = new Column();
        c.setColumn("Valor Unitário");
        c.setAlign(JLabel.LEFT);
        c.setDataType(Types.VARCHAR);
        eddyModel.addColumn(c);

        // Only column 2 receives the integer editor; the other columns keep the table's default
        // editors.
        tblItem.getColumnModel().getColumn(2).setCellEditor(new DefaultCellEditor(edtQuantidade));

        // One preferred width per column in model order; the loop indexes this array by column
        // number, so a seventh column would need a seventh entry here.
        int[] tamanhoColunas =
        {
            15, 220, 10, 5, 10, 20
        };
        for (int i = 0; i < tblItem.getColumnModel().getColumnCount(); i++)
        {
            tblItem.getColumnModel().getColumn(i).setCellRenderer(new EddyTableCellRenderer());
            tblItem.getColumnModel().getColumn(i).setPreferredWidth(tamanhoColunas[i]);
        }



        modeloTeclas = new ModeloTeclas()
        {
            @Override
            public StatusTabela salvar()
            {
                return AtaRegistroCad.this.salvarItem();
            }

            public StatusTabela cancelar()
            {
                return AtaRegistroCad.this.cancelarItem();
            }

            @Override
            public StatusTabela alterar()
            {
                return AtaRegistroCad.this.alterarItem();
            }

            @Override
            public void setStatusTabela(StatusTabela statusTabela)
            {
                // Labels change only on a real status change: INSERCAO and ALTERACAO enable Salvar
                // and Cancelar and disable Alterar, NAVEGACAO does the reverse. Any other status
                // leaves the labels alone but is still passed to the base class.
                if (statusTabela != getStatusTabela())
                {
                    switch (statusTabela)
                    {
                        case INSERCAO:
                        case ALTERACAO:
                            lblAlterar.setEnabled(false);
                            lblCancelar.setEnabled(true);
                            lblSalvar.setEnabled(true);
                            break;
                        case NAVEGACAO:
                            lblAlterar.setEnabled(true);
                            lblCancelar.setEnabled(false);
                            lblSalvar.setEnabled(false);
                            break;
                    }
                    super.setStatusTabela(statusTabela);
                }
            }

            public StatusTabela inserir()
            {
                return AtaRegistroCad.this.inserirItem();
            }

            public StatusTabela remover()
            {
                return AtaRegistroCad.this.removerItem(false);
            }
        };
        modeloTeclas.instalar(tblItem);
    }

    private StatusTabela inserirItem()
    {
        // Without a process no item row can be added; the current status is returned unchanged.
        if (processo == null)
        {
            Util.mensagemAlerta("Selecione um processo!");
            return modeloTeclas.getStatusTabela();
        }

        // The new row is appended at the end, painted in the insertion colour, selected and made
        // editable. It has no chave_tabela entry, which is how salvarItem later knows to generate
        // a new item id.
        linhaEdicao = eddyModel.addRow();
        final int posicao = eddyModel.getRowIndex(linhaEdicao);
        linhaEdicao.setRowForeground(CorTabela.CorInsercao);
        eddyModel.fireTableRowsInserted(posicao, posicao);
        tblItem.setRowSelectionInterval(posicao, posicao);
        tblItem.setEditingRow(posicao);
        linhaEdicao.setRowEditable(true);
        eddyModel.fireTableRowsUpdated(posicao, posicao);
        return StatusTabela.INSERCAO;
    }

    private StatusTabela alterarItem()
    {
        if (tblItem.getSelectedRow() != -1)
        {
            // Every cell is copied into linhaAntiga before anything changes, so cancelarItem can
            // restore the row.
            tblItem.setEditingRow(tblItem.getSelectedRow());
            linhaEdicao = eddyModel.getRow(tblItem.getEditingRow());
            linhaAntiga = new Row(linhaEdicao.getCellCount());

            for (int i = 0; i < linhaEdicao.getCellCount(); i++)
                linhaAntiga.setCellData(i, linhaEdicao.getCell(i).getData());

            linhaEdicao.setRowForeground(CorTabela.CorAlteracao);
            final int i = eddyModel.getRowIndex(linhaEdicao);
            // When the unit column (3) is selected its cell is blanked for retyping; this happens
            // after the snapshot, so cancelling brings the old unit back.
            if (tblItem.getSelectedColumn() == 3)
                linhaEdicao.setCellData(tblItem.getSelectedColumn(), "");

            linhaEdicao.setRowEditable(true);
            // The material code is locked while altering; the other cells keep the editability set
            // by setRowEditable(true).
            linhaEdicao.getCell(0).setEditable(false);
            eddyModel.fireTableRowsUpdated(i, i);
            return StatusTabela.ALTERACAO;
        } else
        {
            Util.mensagemAlerta("Selecione um item!");
            return modeloTeclas.getStatusTabela();
        }
    }

    private void desfazerEdicaoLinha()
    {
        // Requires the snapshot from alterarItem; copies it back into linhaEdicao cell by cell.
        for (int i = 0; i < linhaAntiga.getCellCount(); i++)
        {
            linhaEdicao.setCellData(i, linhaAntiga.getCell(i).getData());
        }
    }

    private StatusTabela cancelarItem()
    {
        if (linhaEdicao != null)
        {
            // editCellAt(-1, -1) stops any active cell edit before the row is dropped or restored,
            // then returns without starting a new one.
            tblItem.editCellAt(-1, -1);
            // Any status other than ALTERACAO is treated as an insert and the unsaved new row is
            // removed; neither case writes to the database.
            if (modeloTeclas.getStatusTabela() != StatusTabela.ALTERACAO)
            {
                int idx = eddyModel.getRowIndex(linhaEdicao);
                if (idx != -1)
                    eddyModel.removeRow(idx);
            } else
            {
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

    private boolean podeSalvarItem()
    {
        // A row needs a material code, and the form a process, before it can be saved.
        if (Util.extrairStr(linhaEdicao.getCell(0).getData()).equals(""))
        {
            Util.mensagemAlerta("Selecione um material ou serviço!");
            return false;
        }

        if (processo == null)
        {
            Util.mensagemAlerta("Selecione um processo!");
            return false;
        }

        return true;
    }
    /**
     * Becomes true once salvarItem has inserted and committed a new header row; cancelar then
     * deletes that header again.
     */
    private boolean temporaryCommit = false;

    private StatusTabela salvarItem()
    {
        try
        {
            // Commits the pending cell edit into the model first so the values read below are
            // current; the exception raised when no editor is active is ignored.
            tblItem.getCellEditor().stopCellEditing();
        } catch (Exception e)
        {
        }

        try
        {
            if (!podeSalvarItem())
                return modeloTeclas.getStatusTabela();

            int idx_edicao = eddyModel.getRowIndex(linhaEdicao);
            String idAta = null;
            // An existing key supplies the quoted ata id; otherwise this is the first item of a
            // new record and the header row is created here.
            if (getValor() != null && getValor().length > 0)
            {
                idAta = getValor()[0];
            } else
            {
                String ata = "";
                // '    /    ' is the masked text when no digits were typed.
                if (txtAtaRegistro.getText().equals("    /    "))
                {
                    Util.mensagemAlerta("Favor, informe o número da ata!");
                    return modeloTeclas.getStatusTabela();
                }
                // Same duplicate check as in Salvar & Fechar, limited to the current órgão and
                // exercício.
                String sql = "SELECT COUNT(*) FROM OBTANIX_ATAREGISTRO AR WHERE AR.ID_ATAREGISTRO=?\n"
                             + " AND AR.ID_ORGAO=?\n"
                             + " AND AR.ID_EXERCICIO=" + Global.exercicio;
                PreparedStatement psAta = getTransacao().prepareStatement(sql);
                psAta.setString(1, Util.desmascarar("####/####", txtAtaRegistro.getText()));
                psAta.setString(2, Global.Orgao.id);
                ResultSet rs = psAta.executeQuery();
                if (rs.next() && rs.getInt(1) > 0)
                {
                    Util.mensagemAlerta("Já existe uma ata cadastrada com esse número! Favor escolha outro.");
                    rs.getStatement().close();
                    rs.close();
                    return modeloTeclas.getStatusTabela();
                }
                rs.getStatement().close();
                rs.close();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                String d1, d2;
                // When the field holds no Date the cast or the format throws, and the date becomes
                // null before it is passed to Util.quotarStr.
                try
                {
                    d1 = sdf.format((Date)txtInicio.getValue());
                } catch (Exception e)
                {
                    d1 = null;
                }
                try
                {
                    d2 = sdf.format((Date)txtTermino.getValue());
                } catch (Exception e)
                {
                    d2 = null;
                }
                // Only the ata number is bound as a parameter; órgão, exercício, supplier and the
                // quoted process value are concatenated. With no supplier selected, string
                // concatenation places the text null in the supplier position.
                sql = "INSERT INTO OBTANIX_ATAREGISTRO (ID_ATAREGISTRO, ID_ORGAO, ID_EXERCICIO, ID_FORNECEDOR, ID_PROCESSO, INICIO, TERMINO) VALUES ("
                      + "?, "
                      + Util.quotarStr(Global.Orgao.id) + ", "
                      + Global.exercicio + ", "
                      + ((txtProponente.getSelectedItem() != null) ? ((Valor)txtProponente.getSelectedItem()).getValor() : null) + ", "
                      + processo.getProcesso() + ", "
                      + Util.quotarStr(d1) + ", "
                      + Util.quotarStr(d2)
                      + ")";
                PreparedStatement ps = getTransacao().prepareStatement(sql);
                ps.setString(1, Util.desmascarar("####/####", txtAtaRegistro.getText()));
                ps.executeUpdate();
                ps.close();
                // The key array is rebuilt in iniciarCadastro's order with quoted strings for the
                // ata id and órgão; slot 3 stays null when no supplier is selected.
                setValor(new String[4]);
                getValor()[0] = Util.quotarStr(Util.desmascarar("####/####", txtAtaRegistro.getText()));
                idAta = getValor()[0];
                getValor()[1] = Util.quotarStr(Global.Orgao.id);
                getValor()[2] = Global.exercicio + "";
                if (txtProponente.getSelectedItem() != null)
                    getValor()[3] = ((Valor)txtProponente.getSelectedItem()).getValor().toString();
                // The header becomes permanent here on its own, while item writes stay uncommitted
                // until Salvar & Fechar; temporaryCommit lets cancelar remove this header again.
                getTransacao().commit();
                temporaryCommit = true;
            }
            Integer idAtaRegistroItem = null;
            try
            {
                // An existing row has its item id in chave_tabela under its row index; a new row
                // has none and gets null here.
                idAtaRegistroItem = (Integer)chave_tabela.get(idx_edicao);
            } catch (Exception e)
            {
            }

            if (idAtaRegistroItem == null)
                idAtaRegistroItem = Acesso.generator(acesso.novaTransacao(), "GEN_ID_ATAREGISTRO_ITEM");
            String id_material = Util.desmascarar("###.####", Util.extrairStr(linhaEdicao.getCell(0).getData()));
            if (id_material.trim().equals(""))
                id_material = null;

            // A quantity that does not parse falls back to 1 and the cell is rewritten with the
            // '#,##0.00' pattern; the unit value below falls back to 0 the same way.
            double quantidade = 1D;
            try
            {
                quantidade = Util.parseBrStrToDouble(Util.extrairStr(linhaEdicao.getCell(2).getData()));
            } catch (Exception e)
            {
                linhaEdicao.setCellData(2, Util.formatarDecimal("#,##0.00", quantidade));
            }

            double valorProduto = 0D;
            try
            {
                valorProduto = Util.parseBrStrToDouble(Util.extrairStr(linhaEdicao.getCell(5).getData()));
            } catch (Exception e)
            {
                linhaEdicao.setCellData(5, Util.formatarDecimal("#,##0.00", valorProduto));
            }

            // Name and unit fall back to empty strings when their cells hold null.
            String descricao = "";
            try
            {
                descricao = linhaEdicao.getCell(1).getData().toString();
            } catch (Exception e)
            {
            }
            String unidade = "";
            try
            {
                unidade = linhaEdicao.getCell(3).getData().toString();
            } catch (Exception e)
            {
            }

            String sql = "";
            // INSERCAO inserts and ALTERACAO updates; any other status writes nothing but still
            // ends the edit below.
            if (modeloTeclas.getStatusTabela() == StatusTabela.INSERCAO)
            {
                // Rejects a material that is already an item of this ata in the current órgão and
                // exercício, leaving the row in edit mode.
                sql = "SELECT COUNT(ID_ATAREGISTRO_ITEM) FROM OBTANIX_ATAREGISTRO_ITEM WHERE id_ataregistro =" + idAta
                      + " and id_material=? and id_orgao=? and id_exercicio=?";
                PreparedStatement psCount = getTransacao().prepareStatement(sql);
                psCount.setString(1, id_material);
                psCount.setString(2, Global.Orgao.id);
                psCount.setInt(3, Global.exercicio);
                ResultSet qry = psCount.executeQuery();
                qry.next();
                if ((qry.getInt(1) != 0) && (!id_material.equals("")))
                {
                    Util.mensagemErro("Item já está presente na tabela atual! Verifique.");
                    qry.getStatement().close();
                    qry.close();
                    return modeloTeclas.getStatusTabela();
                }
                qry.getStatement().close();
                qry.close();

                // quantidade and valorProduto are concatenated as Java double text, for example
                // 3.0 and 12.5; the material id and the unit are bound as parameters.
                sql = "INSERT INTO OBTANIX_ATAREGISTRO_ITEM (ID_ATAREGISTRO_ITEM, ID_ATAREGISTRO,ID_ORGAO, ID_EXERCICIO, ID_MATERIAL, QUANTIDADE, VALOR, UNIDADE) VALUES ("
                      + idAtaRegistroItem + ", "
                      + idAta + ", "
                      + Util.quotarStr(Global.Orgao.id) + ", "
                      + Global.exercicio + ", "
                      + "?, "
                      + quantidade + ","
                      + (valorProduto) + ","
                      + "?"
                      + ")";
                PreparedStatement psItem = getTransacao().prepareStatement(sql);
                psItem.setString(1, id_material);
                psItem.setString(2, unidade);
                psItem.executeUpdate();
                psItem.close();
                // Stores the new id under this row's index, so a later alteration of the row
                // updates it instead of inserting again.
                chave_tabela.put(idx_edicao, idAtaRegistroItem);
            } else if (modeloTeclas.getStatusTabela() == StatusTabela.ALTERACAO)
            {
                // The update is keyed only by ID_ATAREGISTRO_ITEM and rewrites ata, órgão and
                // exercício with the current values. VALOR is sent as a four-decimal string with
                // any comma turned into a dot, so a value formatted as 12,5000 is written as
                // 12.5000.
                sql = "update OBTANIX_ATAREGISTRO_ITEM set "
                      + "ID_ATAREGISTRO = " + idAta + ", "
                      + " ID_MATERIAL = ?, "
                      + " ID_ORGAO = " + Util.quotarStr(Global.Orgao.id) + ", "
                      + " ID_EXERCICIO = " + Global.exercicio + ", "
                      + " QUANTIDADE=" + quantidade + ", "
                      + " VALOR='" + Util.formatarDecimal("0.0000", valorProduto).replace(",", ".") + "',"
                      + " UNIDADE=?"
                      + " where ID_ATAREGISTRO_ITEM = " + idAtaRegistroItem;
                PreparedStatement psItem = getTransacao().prepareStatement(sql);
                psItem.setString(1, id_material);
                psItem.setString(2, unidade);
                psItem.executeUpdate();
                psItem.close();
            }
            System.out.println(sql);

            // Back to navigation: the row is locked again and its insertion or alteration colour
            // is cleared.
            Row row = eddyModel.getRow(idx_edicao);
            row.setRowEditable(false);
            row.setRowForeground(null);
            eddyModel.fireTableRowsUpdated(idx_edicao, idx_edicao);
            linhaEdicao = null;
            return StatusTabela.NAVEGACAO;
        } catch (SQLException ex)
        {
            throw new RuntimeException(ex);
        }
    }

    private StatusTabela removerItem(boolean question)
    {
        // With no selection the user is warned and the status is unchanged.
        if (tblItem.getSelectedRow() == -1)
        {
            Util.mensagemAlerta("Selecione um item!");
            return modeloTeclas.getStatusTabela();
        }

        // question=false skips the confirmation; every call in this class passes false, and
        // lblRemoverMouseClicked confirms before calling.
        if (!question || Util.confirmado("Deseja remover o(s) item(s) selecionado(s)?"))
        {
            int aux_index[] = tblItem.getSelectedRows();
            int itensAfetados = 0;

            for (int j = 0; j < aux_index.length; j++)
            {
                // Same shift as in lblRemoverMouseClicked: after j removals, the row selected at
                // aux_index[j] now sits at aux_index[j] - j.
                Integer idAtaRegistroItem = (Integer)chave_tabela.get(aux_index[j] - j);

                try
                {
                    String sql = "delete from OBTANIX_ATAREGISTRO_ITEM where ID_ATAREGISTRO_ITEM = " + idAtaRegistroItem;
                    // The delete runs on the form's transaction, so it becomes permanent at a
                    // later commit on that transaction and is undone by cancelar's rollback.
                    itensAfetados = acesso.executarUpdate(getTransacao(), sql);
                } catch (Exception ex)
                {
                    ex.printStackTrace();
                }

                // Exactly one deleted row is expected; zero or more than one stops the loop with
                // an error, leaving the remaining selected rows in place.
                if (itensAfetados == 0)
                {
                    Util.mensagemErro("Nenhum item removido!");
                    return modeloTeclas.getStatusTabela();
                } else if (itensAfetados > 1)
                {
                    Util.mensagemErro("Múltiplos itens afetados!");
                    return modeloTeclas.getStatusTabela();
                }

                // reindexa as chaves das linhas seguintes à removida
                chave_tabela.remove(aux_index[j] - j);
                // Example: keys 0 to 4 and row 2 removed; after the remove the map holds 0, 1, 3,
                // 4 (size 4), i=2 moves key 3 to 2, i=3 moves key 4 to 3, and i=4 ends the loop
                // with keys 0 to 3.
                for (int i = aux_index[j] - j; i < chave_tabela.size(); i++)
                {
                    Object aux_key = chave_tabela.get(i + 1);
                    chave_tabela.put(i, aux_key);
                    chave_tabela.remove(i + 1);
                }
                eddyModel.removeRow(aux_index[j] - j);
            }
            // With question=true a single deleted range is announced; the false path refreshes the
            // whole table instead.
            if (question)
            {
                eddyModel.fireTableRowsDeleted(aux_index[0], aux_index[aux_index.length - 1]);
            }
        }
        if (!question)
        {
            eddyModel.fireTableDataChanged();
        }
        return modeloTeclas.getStatusTabela();
    }

    public Callback getCallback()
    {
        return callback;
    }

    public void setCallback(Callback callback)
    {
        this.callback = callback;
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnCancelar;
    private javax.swing.JButton btnSalvarFechar;
    private javax.swing.JLabel jLabel13;
    private javax.swing.JLabel jLabel16;
    private javax.swing.JLabel jLabel17;
    private javax.swing.JLabel jLabel18;
    private javax.swing.JLabel jLabel19;
    private javax.swing.JLabel jLabel20;
    private javax.swing.JLabel jLabel21;
    private javax.swing.JLabel jLabel8;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JSeparator jSeparator5;
    private javax.swing.JSeparator jSeparator6;
    private componente.EddyLinkLabel lblAlterar;
    public componente.EddyLinkLabel lblInserir;
    public componente.EddyLinkLabel lblCancelar;
    public componente.EddyLinkLabel lblRemover;
    public componente.EddyLinkLabel lblSalvar;
    private javax.swing.JPanel pnlBaixo;
    private javax.swing.JPanel pnlCentro;
    private javax.swing.JPanel pnlTopo;
    private javax.swing.JScrollPane scrlItem;
    private componente.EddyFormattedTextField txtAtaRegistro;
    private javax.swing.JTextField txtCodPrazo;
    private componente.EddyFormattedTextField txtCodProcesso;
    private componente.EddyFormattedTextField txtInicio;
    private componente.EddyFormattedTextField txtTermino;
    private javax.swing.JTextField txtObjeto;
    private javax.swing.JTextArea txtObservacao;
    private javax.swing.JComboBox txtPrazo;
    private javax.swing.JComboBox txtProponente;
    // End of variables declaration//GEN-END:variables
}
