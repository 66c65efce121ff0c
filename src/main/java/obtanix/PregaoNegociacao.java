/*
 * Runs one bidding item through price negotiation, one supplier at a time, and records each
 * outcome. Construction fills the header from obtanix_processo. It then loads the table and the
 * supplier queue from two queries, bids with status 0 first and then eligible quotations, and
 * selects the first supplier. Each link action records a row through salvarLance with a status
 * code. It then either updates the current supplier's figures in place or drops that supplier and
 * moves on through proximoFornecedor. Table rows and vetor_fornecedores share one order, and
 * linha_fornecedor ties them together. Closing the item marks it as negotiated and stores the
 * process total; cancelling rolls back to the caller's savepoint.
 */
package obtanix;

import componente.Acesso;
import componente.Callback;
import componente.EddyConnection;
import componente.EddyLinkLabel;
import componente.EddyNumericField;
import componente.EddyStatement;
import componente.Util;

import eddydata.modelo.ModeloCadastro;
import eddydata.modelo.tabela.EddyTableCellRenderer;
import eddydata.modelo.tabela.EddyTableModel;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Screen for negotiating one pregão item with each supplier in turn, cheapest first. Every action
 * writes to obtanix_pregao_negociacao through the caller's transaction; only closing the item
 * commits it.
 */
public class PregaoNegociacao extends ModeloCadastro {

    /**
     * Told through acao() by fechar once the screen has closed; when it is null, closing notifies
     * nobody.
     */
    private Callback callback;
    /**
     * Given to the superclass and to PregaoEncerrarItem; its getSgbd() picks the date literal
     * format that salvarLance writes.
     */
    private Acesso acesso;
    private TipoOperacao operacao;
    /**
     * Built in iniciarCadastro from the first two primary-key values; its process id and modality
     * filter the header, quotation and process-total queries.
     */
    private DlgBuscaProcesso.Processo processo;
    /**
     * The caller's connection. Every query and insert here runs on it, so rows inserted earlier in
     * this screen are seen by later queries before any commit. The total computed when closing the
     * item counts on this to include the row it has just inserted.
     */
    private EddyConnection transacao;
    /**
     * One supplier under negotiation, queued in vetor_fornecedores in table-row order. proposta
     * holds a unit price, and salvarLance overwrites it with the unit value it records. Both
     * places that build one here pass false for declinou.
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
   * Builds the layout: a header strip, the read-only process fields, the table scroll area, and a
   * bottom panel. The bottom panel holds the bid field, the current-offer and lowest-price labels,
   * and four link labels wired to click handlers. It must run before iniciarTabela, which places
   * the table inside scrlItem, and before the constructor sets any label text.
   */
  private void initComponents() {//GEN-BEGIN:initComponents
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
    lbItem = new JLabel();
    pnlBaixo = new JPanel();
    jSeparator5 = new JSeparator();
    btnCancelar = new JButton();
    jPanel2 = new JPanel();
    lblConfirmarValorFinal = new EddyLinkLabel();
    lblInaceitavel = new EddyLinkLabel();
    jPanel1 = new JPanel();
    txtLance = new EddyNumericField();
    lbProposta = new JLabel();
    lbPrecoMinimo = new JLabel();
    jSeparator2 = new JSeparator();
    jSeparator3 = new JSeparator();
    jLabel11 = new JLabel();
    jLabel12 = new JLabel();
    jLabel13 = new JLabel();
    jSeparator1 = new JSeparator();
    lbCriterio = new JLabel();
    jLabel7 = new JLabel();
    lbFornecedor = new JLabel();
    jPanel3 = new JPanel();
    lblFornecedorInabilitado = new EddyLinkLabel();
    lblEncerrarItem = new EddyLinkLabel();
    jLabel9 = new JLabel();

    // Focus events go to formFocusGained, whose body is empty.
    addFocusListener(new java.awt.event.FocusAdapter() {
      public void focusGained(java.awt.event.FocusEvent evt) {
        formFocusGained(evt);
      }
    });

    setLayout(new java.awt.BorderLayout());

    pnlTopo.setBackground(new java.awt.Color(250, 250, 255));
    pnlTopo.setPreferredSize(new java.awt.Dimension(100, 23));
    jLabel8.setFont(new java.awt.Font("Bitstream Vera Sans", 1, 11));
    jLabel8.setText("Negociações e Habilitação");

    jSeparator6.setBackground(new java.awt.Color(238, 238, 238));
    jSeparator6.setForeground(new java.awt.Color(0, 102, 0));
    GroupLayout pnlTopoLayout = new GroupLayout(pnlTopo);
    pnlTopo.setLayout(pnlTopoLayout);
    pnlTopoLayout.setHorizontalGroup(
      pnlTopoLayout.createParallelGroup(GroupLayout.LEADING)
      .add(jSeparator6, GroupLayout.DEFAULT_SIZE, 1072, Short.MAX_VALUE)
      .add(pnlTopoLayout.createSequentialGroup()
        .add(jLabel8)
        .addContainerGap()
      )
    );
    pnlTopoLayout.setVerticalGroup(
      pnlTopoLayout.createParallelGroup(GroupLayout.LEADING)
      .add(2, pnlTopoLayout.createSequentialGroup()
        .add(jLabel8)
        .addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        .add(jSeparator6, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
      )
    );

    add(pnlTopo, java.awt.BorderLayout.NORTH);

    pnlCentro.setBackground(new java.awt.Color(250, 250, 255));
    jLabel3.setFont(new java.awt.Font("Bitstream Vera Sans", 0, 11));
    jLabel3.setText("Processo:");

    txtCodigo.setEditable(false);
    txtCodigo.setFont(new java.awt.Font("Bitstream Vera Sans", 0, 12));
    txtCodigo.setName("");
    txtCodigo.setPreferredSize(new java.awt.Dimension(128, 21));

    scrlItem.setBackground(new Color(250, 250, 250));
    txtObjeto.setEditable(false);
    txtObjeto.setFont(new java.awt.Font("Bitstream Vera Sans", 0, 12));
    txtObjeto.setName("");
    txtObjeto.setPreferredSize(new java.awt.Dimension(128, 21));

    jLabel4.setFont(new java.awt.Font("Bitstream Vera Sans", 0, 11));
    jLabel4.setText("Modalidade:");

    txtModalidade.setEditable(false);
    txtModalidade.setFont(new java.awt.Font("Bitstream Vera Sans", 0, 12));
    txtModalidade.setName("");
    txtModalidade.setPreferredSize(new java.awt.Dimension(128, 21));

    jLabel5.setFont(new java.awt.Font("Bitstream Vera Sans", 0, 11));
    jLabel5.setText("Item:");

    lbItem.setFont(new java.awt.Font("Bitstream Vera Sans", 1, 12));
    lbItem.setForeground(new java.awt.Color(102, 0, 0));
    lbItem.setText("Item:");
    lbItem.setName("");

    pnlBaixo.setBackground(new java.awt.Color(250, 250, 255));
    jSeparator5.setBackground(new java.awt.Color(238, 238, 238));
    jSeparator5.setForeground(new java.awt.Color(0, 102, 0));

    btnCancelar.setBackground(new java.awt.Color(204, 204, 204));
    btnCancelar.setFont(new java.awt.Font("Bitstream Vera Sans", 0, 11));
    btnCancelar.setMnemonic('C');
    btnCancelar.setText("Cancelar");
    // Cancelling goes through btnCancelarActionPerformed, which rolls back to the savepoint before
    // closing.
    btnCancelar.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        btnCancelarActionPerformed(evt);
      }
    });

    jPanel2.setBackground(new java.awt.Color(255, 255, 255));
    jPanel2.setBorder(BorderFactory.createTitledBorder(null, "Negociações", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new java.awt.Font("Bitstream Vera Sans", 1, 11)));
    lblConfirmarValorFinal.setBackground(new java.awt.Color(255, 255, 255));
    lblConfirmarValorFinal.setIcon(new ImageIcon(getClass().getResource("/img/Confirmar.png")));
    lblConfirmarValorFinal.setText("Confirmar Valor Final");
    lblConfirmarValorFinal.setFont(new java.awt.Font("Bitstream Vera Sans", 1, 11));
    lblConfirmarValorFinal.setName("");
    lblConfirmarValorFinal.setOpaque(false);
    // Confirming a negotiated value keeps the current supplier. Of the other three actions, two
    // remove the supplier from the queue and the third closes the item.
    lblConfirmarValorFinal.addMouseListener(new java.awt.event.MouseAdapter() {
      public void mouseClicked(java.awt.event.MouseEvent evt) {
        lblConfirmarValorFinalMouseClicked(evt);
      }
    });

    lblInaceitavel.setBackground(new java.awt.Color(255, 255, 255));
    lblInaceitavel.setIcon(new ImageIcon(getClass().getResource("/img/dollar_green.gif")));
    lblInaceitavel.setText("Preço Inaceitável");
    lblInaceitavel.setFont(new java.awt.Font("Bitstream Vera Sans", 1, 11));
    lblInaceitavel.setName("");
    lblInaceitavel.setOpaque(false);
    lblInaceitavel.addMouseListener(new java.awt.event.MouseAdapter() {
      public void mouseClicked(java.awt.event.MouseEvent evt) {
        lblInaceitavelMouseClicked(evt);
      }
    });

    GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
    jPanel2.setLayout(jPanel2Layout);
    jPanel2Layout.setHorizontalGroup(
      jPanel2Layout.createParallelGroup(GroupLayout.LEADING)
      .add(jPanel2Layout.createSequentialGroup()
        .addContainerGap()
        .add(lblConfirmarValorFinal, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        .add(18, 18, 18)
        .add(lblInaceitavel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        .addContainerGap()
      )
    );
    jPanel2Layout.setVerticalGroup(
      jPanel2Layout.createParallelGroup(GroupLayout.LEADING)
      .add(jPanel2Layout.createSequentialGroup()
        .add(jPanel2Layout.createParallelGroup(GroupLayout.BASELINE)
          .add(lblConfirmarValorFinal, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
          .add(lblInaceitavel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        )
        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
      )
    );

    jPanel1.setBackground(new java.awt.Color(250, 250, 255));
    jPanel1.setBorder(new LineBorder(new java.awt.Color(0, 0, 102), 1, true));
    // Four decimals, matching the #,##0.0000 pattern used for the table cells and labels. The
    // value typed here is a total for global items (julgar_total) and a unit price otherwise.
    txtLance.setDecimalFormat("#,##0.0000");
    txtLance.setMaximumFractionDigits(4);
    txtLance.setName("");

    // lbProposta shows the current supplier's offer and lbPrecoMinimo shows preco_minimo.
    // proximoFornecedor sets both, multiplied by quantity for global items, so the "Item:" text
    // here is replaced once a supplier is selected.
    lbProposta.setFont(new java.awt.Font("Bitstream Vera Sans", 1, 12));
    lbProposta.setForeground(new java.awt.Color(0, 0, 102));
    lbProposta.setHorizontalAlignment(SwingConstants.CENTER);
    lbProposta.setText("Item:");
    lbProposta.setName("");

    lbPrecoMinimo.setFont(new java.awt.Font("Bitstream Vera Sans", 1, 12));
    lbPrecoMinimo.setForeground(new java.awt.Color(0, 0, 102));
    lbPrecoMinimo.setHorizontalAlignment(SwingConstants.CENTER);
    lbPrecoMinimo.setText("Item:");
    lbPrecoMinimo.setName("");

    jSeparator2.setForeground(new java.awt.Color(0, 51, 102));
    jSeparator2.setOrientation(JSeparator.VERTICAL);
    jSeparator2.setPreferredSize(new java.awt.Dimension(60, 20));

    jSeparator3.setForeground(new java.awt.Color(0, 51, 102));
    jSeparator3.setOrientation(JSeparator.VERTICAL);

    GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
    jPanel1.setLayout(jPanel1Layout);
    jPanel1Layout.setHorizontalGroup(
      jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
      .add(jPanel1Layout.createSequentialGroup()
        .addContainerGap()
        .add(txtLance, GroupLayout.DEFAULT_SIZE, 394, Short.MAX_VALUE)
        .add(25, 25, 25)
        .add(jSeparator2, GroupLayout.PREFERRED_SIZE, 8, GroupLayout.PREFERRED_SIZE)
        .addPreferredGap(LayoutStyle.RELATED)
        .add(lbProposta, GroupLayout.DEFAULT_SIZE, 317, Short.MAX_VALUE)
        .addPreferredGap(LayoutStyle.RELATED)
        .add(jSeparator3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        .add(3, 3, 3)
        .add(lbPrecoMinimo, GroupLayout.PREFERRED_SIZE, 237, GroupLayout.PREFERRED_SIZE)
        .addContainerGap()
      )
    );
    jPanel1Layout.setVerticalGroup(
      jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
      .add(jSeparator2, GroupLayout.DEFAULT_SIZE, 45, Short.MAX_VALUE)
      .add(jSeparator3, GroupLayout.DEFAULT_SIZE, 45, Short.MAX_VALUE)
      .add(jPanel1Layout.createSequentialGroup()
        .addContainerGap()
        .add(jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
          .add(jPanel1Layout.createSequentialGroup()
            .add(txtLance, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .add(0, 8, Short.MAX_VALUE)
          )
          .add(2, jPanel1Layout.createSequentialGroup()
            .add(0, 0, Short.MAX_VALUE)
            .add(jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
              .add(2, lbProposta)
              .add(2, lbPrecoMinimo)
            )
          )
        )
        .addContainerGap()
      )
    );

    jLabel11.setFont(new java.awt.Font("Bitstream Vera Sans", 0, 11));
    jLabel11.setHorizontalAlignment(SwingConstants.CENTER);
    jLabel11.setText("Valor Final Negociado (R$):");

    jLabel12.setFont(new java.awt.Font("Bitstream Vera Sans", 0, 11));
    jLabel12.setHorizontalAlignment(SwingConstants.CENTER);
    jLabel12.setText("Valor Atual da Proposta:");

    jLabel13.setFont(new java.awt.Font("Bitstream Vera Sans", 0, 11));
    jLabel13.setHorizontalAlignment(SwingConstants.CENTER);
    jLabel13.setText("Menor Preço:");

    lbCriterio.setFont(new java.awt.Font("Bitstream Vera Sans", 0, 11));
    lbCriterio.setHorizontalAlignment(SwingConstants.CENTER);
    // The constructor overwrites this text according to item_atual.julgar_total.
    lbCriterio.setText("ITEM");

    jLabel7.setFont(new java.awt.Font("Bitstream Vera Sans", 0, 11));
    jLabel7.setText("FORNECEDOR:");

    lbFornecedor.setFont(new java.awt.Font("Bitstream Vera Sans", 1, 12));
    lbFornecedor.setForeground(new java.awt.Color(0, 0, 102));
    // proximoFornecedor replaces this text with the current supplier's name.
    lbFornecedor.setText("Item:");
    lbFornecedor.setName("");

    jPanel3.setBackground(new java.awt.Color(255, 255, 255));
    jPanel3.setBorder(BorderFactory.createTitledBorder(null, "Habilitação", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new java.awt.Font("Bitstream Vera Sans", 1, 11)));
    lblFornecedorInabilitado.setBackground(new java.awt.Color(255, 255, 255));
    lblFornecedorInabilitado.setIcon(new ImageIcon(getClass().getResource("/img/not_ok.gif")));
    lblFornecedorInabilitado.setText("Fornecedor Inabilitado");
    lblFornecedorInabilitado.setFont(new java.awt.Font("Bitstream Vera Sans", 1, 11));
    lblFornecedorInabilitado.setName("");
    lblFornecedorInabilitado.setOpaque(false);
    lblFornecedorInabilitado.addMouseListener(new java.awt.event.MouseAdapter() {
      public void mouseClicked(java.awt.event.MouseEvent evt) {
        lblFornecedorInabilitadoMouseClicked(evt);
      }
    });

    lblEncerrarItem.setBackground(new java.awt.Color(255, 255, 255));
    lblEncerrarItem.setIcon(new ImageIcon(getClass().getResource("/img/symbol_ok.gif")));
    lblEncerrarItem.setText("Encerrar Item");
    lblEncerrarItem.setFont(new java.awt.Font("Bitstream Vera Sans", 1, 11));
    lblEncerrarItem.setName("");
    lblEncerrarItem.setOpaque(false);
    lblEncerrarItem.addMouseListener(new java.awt.event.MouseAdapter() {
      public void mouseClicked(java.awt.event.MouseEvent evt) {
        lblEncerrarItemMouseClicked(evt);
      }
    });

    GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
    jPanel3.setLayout(jPanel3Layout);
    jPanel3Layout.setHorizontalGroup(
      jPanel3Layout.createParallelGroup(GroupLayout.LEADING)
      .add(jPanel3Layout.createSequentialGroup()
        .addContainerGap()
        .add(lblFornecedorInabilitado, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        .add(9, 9, 9)
        .add(lblEncerrarItem, GroupLayout.PREFERRED_SIZE, 118, GroupLayout.PREFERRED_SIZE)
        .addContainerGap()
      )
    );
    jPanel3Layout.setVerticalGroup(
      jPanel3Layout.createParallelGroup(GroupLayout.LEADING)
      .add(jPanel3Layout.createSequentialGroup()
        .add(jPanel3Layout.createParallelGroup(GroupLayout.BASELINE, false)
          .add(lblFornecedorInabilitado, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
          .add(lblEncerrarItem, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
        )
        .addContainerGap()
      )
    );

    GroupLayout pnlBaixoLayout = new GroupLayout(pnlBaixo);
    pnlBaixo.setLayout(pnlBaixoLayout);
    pnlBaixoLayout.setHorizontalGroup(
      pnlBaixoLayout.createParallelGroup(GroupLayout.LEADING)
      .add(pnlBaixoLayout.createSequentialGroup()
        .add(jSeparator5)
        .addContainerGap()
      )
      .add(pnlBaixoLayout.createSequentialGroup()
        .addContainerGap()
        .add(pnlBaixoLayout.createParallelGroup(GroupLayout.LEADING)
          .add(jSeparator1)
          .add(pnlBaixoLayout.createSequentialGroup()
            .add(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addContainerGap()
          )
          .add(pnlBaixoLayout.createSequentialGroup()
            .add(jLabel11, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addPreferredGap(LayoutStyle.RELATED)
            .add(jLabel12, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addPreferredGap(LayoutStyle.RELATED)
            .add(jLabel13, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .add(8, 8, 8)
          )
          .add(2, pnlBaixoLayout.createSequentialGroup()
            .add(0, 0, Short.MAX_VALUE)
            .add(lbCriterio, GroupLayout.PREFERRED_SIZE, 180, GroupLayout.PREFERRED_SIZE)
            .add(24, 24, 24)
          )
          .add(pnlBaixoLayout.createSequentialGroup()
            .add(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addPreferredGap(LayoutStyle.RELATED)
            .add(jPanel3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addContainerGap()
          )
          .add(pnlBaixoLayout.createSequentialGroup()
            .add(pnlBaixoLayout.createParallelGroup(GroupLayout.LEADING)
              .add(btnCancelar, GroupLayout.PREFERRED_SIZE, 95, GroupLayout.PREFERRED_SIZE)
              .add(pnlBaixoLayout.createSequentialGroup()
                .add(jLabel7)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(lbFornecedor)
              )
            )
            .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
          )
        )
      )
    );
    pnlBaixoLayout.setVerticalGroup(
      pnlBaixoLayout.createParallelGroup(GroupLayout.LEADING)
      .add(pnlBaixoLayout.createSequentialGroup()
        .add(lbCriterio)
        .add(4, 4, 4)
        .add(pnlBaixoLayout.createParallelGroup(GroupLayout.BASELINE)
          .add(jLabel7)
          .add(lbFornecedor)
        )
        .addPreferredGap(LayoutStyle.RELATED)
        .add(jSeparator1, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
        .addPreferredGap(LayoutStyle.RELATED)
        .add(pnlBaixoLayout.createParallelGroup(GroupLayout.BASELINE)
          .add(jLabel11)
          .add(jLabel12)
          .add(jLabel13)
        )
        .addPreferredGap(LayoutStyle.RELATED)
        .add(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        .add(23, 23, 23)
        .add(pnlBaixoLayout.createParallelGroup(GroupLayout.LEADING, false)
          .add(jPanel3, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
          .add(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        )
        .add(19, 19, 19)
        .add(jSeparator5, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        .addPreferredGap(LayoutStyle.UNRELATED)
        .add(btnCancelar)
      )
    );

    jLabel9.setFont(new java.awt.Font("Bitstream Vera Sans", 1, 10));
    jLabel9.setHorizontalAlignment(SwingConstants.CENTER);
    jLabel9.setText("Critério de Julgamento");

    GroupLayout pnlCentroLayout = new GroupLayout(pnlCentro);
    pnlCentro.setLayout(pnlCentroLayout);
    pnlCentroLayout.setHorizontalGroup(
      pnlCentroLayout.createParallelGroup(GroupLayout.LEADING)
      .add(pnlCentroLayout.createSequentialGroup()
        .addContainerGap()
        .add(pnlCentroLayout.createParallelGroup(GroupLayout.LEADING)
          .add(pnlBaixo, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
          .add(pnlCentroLayout.createSequentialGroup()
            .add(pnlCentroLayout.createParallelGroup(GroupLayout.LEADING)
              .add(pnlCentroLayout.createSequentialGroup()
                .add(pnlCentroLayout.createParallelGroup(GroupLayout.TRAILING)
                  .add(jLabel5)
                  .add(pnlCentroLayout.createParallelGroup(GroupLayout.LEADING, false)
                    .add(2, jLabel3)
                    .add(jLabel4, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                  )
                )
                .addPreferredGap(LayoutStyle.RELATED)
                .add(pnlCentroLayout.createParallelGroup(GroupLayout.LEADING)
                  .add(pnlCentroLayout.createSequentialGroup()
                    .add(txtCodigo, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(LayoutStyle.RELATED)
                    .add(txtObjeto, GroupLayout.DEFAULT_SIZE, 872, Short.MAX_VALUE)
                  )
                  .add(txtModalidade, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                  .add(lbItem, GroupLayout.PREFERRED_SIZE, 635, GroupLayout.PREFERRED_SIZE)
                )
              )
              .add(scrlItem)
              .add(2, jLabel9, GroupLayout.PREFERRED_SIZE, 190, GroupLayout.PREFERRED_SIZE)
            )
            .addContainerGap()
          )
        )
      )
    );
    pnlCentroLayout.setVerticalGroup(
      pnlCentroLayout.createParallelGroup(GroupLayout.LEADING)
      .add(pnlCentroLayout.createSequentialGroup()
        .addContainerGap()
        .add(pnlCentroLayout.createParallelGroup(GroupLayout.BASELINE)
          .add(jLabel3)
          .add(txtCodigo, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE)
          .add(txtObjeto, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE)
        )
        .addPreferredGap(LayoutStyle.RELATED)
        .add(pnlCentroLayout.createParallelGroup(GroupLayout.BASELINE)
          .add(jLabel4)
          .add(txtModalidade, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE)
        )
        .addPreferredGap(LayoutStyle.RELATED)
        .add(pnlCentroLayout.createParallelGroup(GroupLayout.BASELINE)
          .add(jLabel5)
          .add(lbItem)
        )
        .addPreferredGap(LayoutStyle.RELATED)
        .add(scrlItem, GroupLayout.DEFAULT_SIZE, 23, Short.MAX_VALUE)
        .addPreferredGap(LayoutStyle.RELATED)
        .add(jLabel9)
        .addPreferredGap(LayoutStyle.RELATED)
        .add(pnlBaixo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        .addContainerGap()
      )
    );

    add(pnlCentro, java.awt.BorderLayout.CENTER);

  }//GEN-END:initComponents

    /**
     * Closes the item with the current supplier as winner. It warns about EPP/ME preference
     * rights, resets the value to the supplier's latest offer, and asks PregaoEncerrarItem for
     * confirmation. It then records a status 3 row, marks the item negotiated, recomputes the
     * process total, commits and closes.
     */
    private void lblEncerrarItemMouseClicked(MouseEvent evt) {
        try {
            // Checks column 4 (EPP/ME) of every table row, including suppliers already rejected. A
            // null cell counts as false.
            boolean found = false;
            for (int i = 0; i < eddyModel.getRowCount(); i++) {
                if (eddyModel.getValueAt(i, 4) != null && (Boolean) eddyModel.getValueAt(i, 4)) {
                    found = true;
                    break;
                }
            }
            // The warning appears only when at least one row is flagged; declining it returns
            // before anything is written.
            if (found && !Util.confirmado("Atenção! Existem empresas EPP / ME no processo. Ao prosseguir, esteja ciente de que elas podem utilizar seu\n"
                    + "direito de preferência de acordo com a Lei 123/2006. Deseja continuar?")) {
                return;
            }

            // The closing value is the supplier's current offer, not whatever was typed. For
            // example, a unit offer of 12.5 on a global item with quantity 10 becomes 125.
            if (item_atual.julgar_total) {
                txtLance.setValue(fornecedor_atual.proposta * item_atual.quantidade);
            } else {
                txtLance.setValue(fornecedor_atual.proposta);
            }

            // The last two arguments tell the dialog whether the value is a unit price and give
            // the quantity. The code reads resultado right after setVisible returns, and only true
            // goes on to save.
            PregaoEncerrarItem prg = new PregaoEncerrarItem(this.acesso, item_atual.nome, this.fornecedor_atual.nome, txtLance.getDoubleValue(),
                    !this.item_atual.julgar_total, this.item_atual.quantidade);
            prg.setVisible(true);
            if (prg.resultado) {
                // The status 3 row is inserted before the item update and the sum, so the sum
                // below includes it. If the insert fails, the method returns with nothing else
                // changed and nothing committed.
                if (!salvarLance(3)) {
                    return;
                }
                EddyStatement s = new EddyStatement(transacao, transacao.getSgbd());
                // pregao_status 2 and pregao_negociado 'S' mark this item as closed.
                String sql = "update obtanix_processo_item \nset pregao_status = 2, \npregao_negociado = 'S' \nwhere id_processo_item = " + item_atual.id_item;
                s.executeUpdate(sql);

                // Adds valor_total over the status 3 negotiation rows of every item in this
                // process, for the same modality, exercise and organ. For example, items closed at
                // 125 and 80 give 205. The row inserted a moment ago counts because the query runs
                // on the same uncommitted transaction.
                sql = "select coalesce(sum(lpn.valor_total), 0) \n"
                        + "from obtanix_pregao_negociacao lpn\n"
                        + "inner join obtanix_processo_item lpi on lpn.id_processo_item = lpi.id_processo_item \n"
                        + "where lpi.id_processo = " + processo.getId_processo() + "\n"
                        + "and lpi.id_modalidade = " + processo.getId_modalidade() + "\n"
                        + "and lpi.id_exercicio = " + Global.exercicio + "\n"
                        + "and lpi.id_orgao = " + Util.quotarStr(Global.Orgao.id) + "\n"
                        + "and lpn.status = 3";

                // If the sum query throws, the trace is printed and 0.0 stays here, which is the
                // value then written to the process.
                double vl_licitado = 0.0;
                try {
                    ResultSet qry2 = transacao.createEddyStatement().executeQuery(sql);
                    qry2.next();
                    vl_licitado = qry2.getDouble(1);
                    qry2.getStatement().close();
                } catch (SQLException ex) {
                    ex.printStackTrace();

                }


                // Stores the recomputed total on the process row that matches the current organ
                // and exercise.
                String sql2 = "update obtanix_processo \n"
                        + "set vl_licitado = " + vl_licitado + "\n"
                        + "where id_processo=" + processo.getId_processo() + "\n"
                        + "and id_modalidade=" + processo.getId_modalidade() + "\n"
                        + "and id_orgao=" + Util.quotarStr(Global.Orgao.id) + "\n"
                        + "and id_exercicio=" + Global.exercicio;

                s.executeUpdate(sql2);
                s.close();
                // Commits everything written on transacao, including the status 0, 1, 2 and 4 rows
                // recorded earlier in this screen.
                transacao.commit();
                fechar();
            }

        } catch (Exception e) {
            // Any failure in this handler is only printed. The screen stays open and nothing is
            // rolled back here.
            e.printStackTrace();
        }
    }

    /**
     * Rejects the current supplier and advances to the next one. When desclassificarItem is set,
     * the product is rejected with status 4; otherwise the price is rejected with status 1. The
     * two branches differ only in the prompt, the status code and the row text.
     */
    private void lblInaceitavelMouseClicked(MouseEvent evt) {
        String[] opcoes = {"SIM", "NÃO"};
        if (desclassificarItem) {
            if (JOptionPane.showOptionDialog(this, "Produto considerado inaceitável. Confirma?",
                    "Confirmação", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                    null, opcoes, opcoes[0]) == JOptionPane.YES_OPTION) {

                // The supplier's current offer is put back in the field so the rejection row
                // carries the offer being rejected, scaled to a total for global items.
                if (item_atual.julgar_total) {
                    txtLance.setValue(fornecedor_atual.proposta * item_atual.quantidade);
                } else {
                    txtLance.setValue(fornecedor_atual.proposta);
                }

                // If saving fails, the supplier stays current and both the queue and the table are
                // unchanged.
                if (!salvarLance(4)) {
                    return;
                }
                // Order matters here. The row is marked using the old linha_fornecedor, then the
                // queue head is removed. After that, proximoFornecedor increments the row index
                // and reads the new head, so element 0 lines up with the row again.
                eddyModel.setValueAt("PRODUTO INACEITÁVEL", linha_fornecedor, 3);
                vetor_fornecedores.removeElementAt(0);
                eddyModel.fireTableDataChanged();
                proximoFornecedor();
            }
        } else {
            if (JOptionPane.showOptionDialog(this, "Preço considerado inaceitável. Confirma?",
                    "Confirmação", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                    null, opcoes, opcoes[0]) == JOptionPane.YES_OPTION) {

                if (item_atual.julgar_total) {
                    txtLance.setValue(fornecedor_atual.proposta * item_atual.quantidade);
                } else {
                    txtLance.setValue(fornecedor_atual.proposta);
                }

                // Same sequence as the product branch, with status 1 and price-specific row text.
                if (!salvarLance(1)) {
                    return;
                }
                eddyModel.setValueAt("PREÇO INACEITÁVEL", linha_fornecedor, 3);
                vetor_fornecedores.removeElementAt(0);
                eddyModel.fireTableDataChanged();
                proximoFornecedor();
            }
        }


    }

    /**
     * Records a lower value for the current supplier and keeps negotiating with them. The typed
     * value is compared on the same scale as the field: a total for global items, a unit price
     * otherwise.
     */
    private void lblConfirmarValorFinalMouseClicked(MouseEvent evt) {

        try {
            double lance_minimo = preco_minimo;
            // Example for a global item with unit offer 12.5 and quantity 10: proposta becomes
            // 125. Typing 130 is refused; 125 or less passes, because the check is a strict
            // greater-than.
            double proposta = fornecedor_atual.proposta;
            if (item_atual.julgar_total) {
                lance_minimo = preco_minimo * item_atual.quantidade;
                proposta = fornecedor_atual.proposta * item_atual.quantidade;
            }
            if (txtLance.getDoubleValue() > proposta) {
                Util.mensagemAlerta("O valor negociado deve, necessariamente, ser menor que a oferta atual!");
                return;
            }
            String[] opcoes = {"SIM", "NÃO"};
            if (JOptionPane.showOptionDialog(this, "Confirma o novo valor negociado?",
                    "Confirmação", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                    null, opcoes, opcoes[0]) == JOptionPane.YES_OPTION) {

                // The in-memory offer is replaced before saving. salvarLance then overwrites it
                // with the unit value it derives, so after a successful save it holds a unit
                // price. If saving fails, the value assigned here remains.
                if (item_atual.julgar_total) {
                    fornecedor_atual.proposta = txtLance.getDoubleValue();
                } else {
                    fornecedor_atual.proposta = txtLance.getDoubleValue() / item_atual.quantidade;
                }
                // The label copies the field's text as typed rather than reformatting the stored
                // number.
                lbProposta.setText(txtLance.getText());
                if (!salvarLance(0)) {
                    return;
                }

                // Refreshes columns 1 and 2 of the current row from the unit value salvarLance
                // left. For example, unit 12 with quantity 10 shows 12.0000 and 120.0000. The
                // supplier stays current, so further rounds can follow.
                eddyModel.setValueAt(Util.formatarDecimal("#,##0.0000", fornecedor_atual.proposta), linha_fornecedor, 1);
                eddyModel.setValueAt(Util.formatarDecimal("#,##0.0000", fornecedor_atual.proposta * item_atual.quantidade), linha_fornecedor, 2);
                eddyModel.fireTableDataChanged();

            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any exception in this block is reported to the user as a missing negotiated value.
            Util.mensagemErro("Informe o valor negociado!");
        }

        // Reached when the confirmation is declined, after a successful save, or after an
        // exception. The early returns for a value that is too high or a failed save keep the
        // typed text.
        txtLance.setText("");
        txtLance.requestFocus();


    }

    /**
     * Disqualifies the current supplier with status 2 and moves to the next one, using the same
     * order of steps as the rejection handler.
     */
    private void lblFornecedorInabilitadoMouseClicked(MouseEvent evt) {
        String[] opcoes = {"SIM", "NÃO"};
        if (JOptionPane.showOptionDialog(this, "O fornecedor será inabilitado. Confirma?",
                "Confirmação", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                null, opcoes, opcoes[0]) == JOptionPane.YES_OPTION) {

            // Records the supplier's current offer, scaled to a total for global items, as the
            // value of the disqualification row.
            if (item_atual.julgar_total) {
                txtLance.setValue(fornecedor_atual.proposta * item_atual.quantidade);
            } else {
                txtLance.setValue(fornecedor_atual.proposta);
            }

            if (!salvarLance(2)) {
                return;
            }
            // The row is marked before the queue head is removed, so linha_fornecedor still points
            // at this supplier's row.
            eddyModel.setValueAt("INABILITADO", linha_fornecedor, 3);
            vetor_fornecedores.removeElementAt(0);
            eddyModel.fireTableDataChanged();
            proximoFornecedor();
        }

    }

    private void formFocusGained(FocusEvent evt) {
    }

    private void btnCancelarActionPerformed(ActionEvent evt) {
        try {
            // Undoes what was written since the caller's savepoint. A failure here is only
            // printed, and cancelar still runs. cancelar rolls back the transaction returned by
            // getTransacao and closes the screen.
            transacao.rollback(save_before_negotiation);
        } catch (Exception e) {
            e.printStackTrace();
        }
        cancelar();
    }
    /**
     * Queue of suppliers still to negotiate; element 0 is the current supplier. It holds
     * FORNECEDOR objects in the same order as the table rows at load time.
     */
    private Vector vetor_fornecedores = new Vector();
    /**
     * Table row of the current supplier. It stays -1 until proximoFornecedor selects the first
     * one.
     */
    private int linha_fornecedor = -1;
    /**
     * Lowest unit price among bid rows. It starts at 1e35 so the first bid replaces it. Quotation
     * rows do not lower it, and if the bid query returns no rows, 1e35 is the value the
     * lowest-price label shows.
     */
    private double preco_minimo = 1e35;
    /**
     * Savepoint created by the caller; the cancel button rolls back to it.
     */
    private Savepoint save_before_negotiation;
    /**
     * Chooses between the product rejection (status 4) and the price rejection (status 1) in
     * lblInaceitavelMouseClicked.
     */
    private boolean desclassificarItem = false;
    private PregaoNegociacao.FORNECEDOR fornecedor_atual;
    private PregaoItem item_atual;
    private javax.swing.JTable tblItem;
    /**
     * Six columns: 0 name, 1 unit price, 2 total, 3 status text, 4 EPP/ME flag, 5 percent above
     * the lowest bid. The handlers address cells by these indexes.
     */
    private EddyTableModel eddyModel;
  private JButton btnCancelar;
  private JLabel jLabel11;
  private JLabel jLabel12;
  private JLabel jLabel13;
  private JLabel jLabel3;
  private JLabel jLabel4;
  private JLabel jLabel5;
  private JLabel jLabel7;
  private JLabel jLabel8;
  private JLabel jLabel9;
  private JPanel jPanel1;
  private JPanel jPanel2;
  private JPanel jPanel3;
  private JSeparator jSeparator1;
  private JSeparator jSeparator2;
  private JSeparator jSeparator3;
  private JSeparator jSeparator5;
  private JSeparator jSeparator6;
  public EddyLinkLabel lblFornecedorInabilitado;
  public EddyLinkLabel lblConfirmarValorFinal;
  public EddyLinkLabel lblInaceitavel;
  public EddyLinkLabel lblEncerrarItem;
  private JLabel lbCriterio;
  private JLabel lbFornecedor;
  private JLabel lbItem;
  private JLabel lbPrecoMinimo;
  private JLabel lbProposta;
  private JPanel pnlBaixo;
  private JPanel pnlCentro;
  private JPanel pnlTopo;
  private JScrollPane scrlItem;
  private JTextField txtCodigo;
  private EddyNumericField txtLance;
  private JTextField txtModalidade;
  private JTextField txtObjeto;

  /**
   * valorChavePrimaria must follow the key order declared in iniciarCadastro: process, modality,
   * exercise, organ. initComponents must come before the label settings and before iniciarTabela,
   * which must come before iniciarCadastro because that step fills eddyModel. desclassificarItem
   * is assigned last; only the rejection handler reads it, so none of the setup calls depend on
   * it.
   */
  public PregaoNegociacao(Acesso acesso, EddyConnection transacao, String[] valorChavePrimaria, PregaoItem item_atual, Savepoint save_before_negotiation,
            boolean desclassificarItem) {
        super(acesso);
        this.item_atual = item_atual;
        this.transacao = transacao;
        this.save_before_negotiation = save_before_negotiation;
        this.acesso = acesso;
      initComponents();


        // Only the criterion label changes here; the scaling by quantity happens in the handlers
        // and in proximoFornecedor.
        if (item_atual.julgar_total) {
            lbCriterio.setText("Menor preço global do item");
        } else {
            lbCriterio.setText("Menor preço unitário do item");

        }
        lbItem.setText(item_atual.ordem + " - " + item_atual.nome);
        // Only the link text changes; the status code is chosen later from the desclassificarItem
        // field.
        if (desclassificarItem) {
            lblInaceitavel.setText("Item Inaceitável");

        }


        iniciarTabela();
        iniciarCadastro(valorChavePrimaria);
        this.desclassificarItem = desclassificarItem;


    }

    /**
     * Advances to the next supplier. Rows are removed from the head of vetor_fornecedores while
     * linha_fornecedor counts up through the table, so element 0 of the vector always matches
     * table row linha_fornecedor. Because the counter starts at -1, the first call points at row
     * 0. When no suppliers remain, the user is told and the screen closes.
     */
    private void proximoFornecedor() {
        // fechar is deferred with invokeLater, so the screen closes after the current event
        // handling finishes. When the queue is already empty during construction, this also means
        // the close happens only after the constructor has returned.
        if (vetor_fornecedores.isEmpty()) {
            Util.mensagemAlerta("Não há fornecedores para negociação!");
            javax.swing.SwingUtilities.invokeLater(this::fechar);
            return;
        }
        // Incremented before the head is read, so the first call moves from -1 to row 0.
        linha_fornecedor++;
        fornecedor_atual = (FORNECEDOR) vetor_fornecedores.get(0);
        lbFornecedor.setText(fornecedor_atual.nome);

        // Unit items show the unit offer and the unit minimum. Global items multiply both by
        // quantity; for example, an offer of 12.5 with quantity 10 is shown as 125.
        if (!item_atual.julgar_total) {
            lbProposta.setText("R$" + Util.formatarDecimal("#,##0.0000", fornecedor_atual.proposta));
            lbPrecoMinimo.setText("R$" + Util.formatarDecimal("#,##0.0000", preco_minimo));
        } else {
            lbProposta.setText("R$" + Util.formatarDecimal("#,##0.0000", fornecedor_atual.proposta * item_atual.quantidade));
            lbPrecoMinimo.setText("R$" + Util.formatarDecimal("#,##0.0000", preco_minimo * item_atual.quantidade));
        }
        txtLance.setText("");
        // preencherTabela already marked row 0 this way, so the first call writes the same text
        // again.
        eddyModel.setValueAt("EM NEGOCIAÇÃO", linha_fornecedor, 3);
    }

    /**
     * Fills the three header fields from the process and modality. A missing row leaves them
     * empty, but the table and the first supplier are still loaded. An SQLException becomes a
     * RuntimeException, which escapes the constructor.
     */
    private void exibirProcesso(DlgBuscaProcesso.Processo processo) {
        String sql = "select P.ID_PROCESSO, P.OBJETO, P.ID_MODALIDADE || ' - ' || M.NOME \n"
                + "from OBTANIX_PROCESSO P\n"
                + "inner join OBTANIX_MODALIDADE M on M.ID_MODALIDADE = P.ID_MODALIDADE\n"
                + "where P.ID_PROCESSO = " + processo.getId_processo()
                + "\nand P.ID_MODALIDADE = " + processo.getId_modalidade();

        try {
            ResultSet rs = transacao.createEddyStatement().executeQuery(sql);
            if (rs.next()) {
                txtCodigo.setText(rs.getString(1));
                txtObjeto.setText(rs.getString(2));
                txtModalidade.setText(rs.getString(3));
            }
            rs.getStatement().close();
            rs.close();
            // The table and queue must be filled before proximoFornecedor reads the queue head.
            preencherTabela();
            proximoFornecedor();

        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Declares the four key fields in the order valorChavePrimaria is expected to follow. It loads
     * the record into pnlCentro's fields through the superclass and builds processo from the first
     * two values. A non-numeric modality value makes Integer.parseInt throw NumberFormatException.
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
        processo = new DlgBuscaProcesso.Processo();
        // Index 1 is the modality and index 0 is the process id, following the addCampo order
        // above.
        processo.setId_modalidade(Integer.parseInt(getValor()[1]));
        processo.setId_processo(getValor()[0]);
        this.exibirProcesso(processo);
    }

    private void cancelar() {
        try {
            // A rollback failure becomes a RuntimeException, and fechar is then skipped.
            this.getTransacao().rollback();
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
        fechar();
    }

    @Override
    public void fechar() {
        super.fechar();
        if (getCallback() != null) {
            getCallback().acao();
        }
    }

    private void salvarRegistro(boolean novo) {
        try {
            transacao.commit();
        } catch (Exception e) {
        }
    }

    /**
     * Resets the queue and the table, then loads bids followed by quotations. Each loaded row gets
     * a matching FORNECEDOR appended to vetor_fornecedores at the same position. Finally it marks
     * row 0 as in negotiation.
     */
    private void preencherTabela() {
        vetor_fornecedores.removeAllElements();
        eddyModel.clearRows();
        // Bids with status 0 for this item and organ, joined to the supplier for its name and to
        // the proponent for the EPP/ME flag. Ascending unit price puts the lowest bid first.
        String sql = "select F.nome, lpl.valor_unitario, lpl.valor_total, lpl.id_fornecedor, LP.EPP_ME \n"
                + "from obtanix_pregao_lance LPL \n"
                + "INNER JOIN fornecedor F ON LPL.ID_FORNECEDOR = F.ID_FORNECEDOR AND LPL.ID_ORGAO = F.ID_ORGAO \n"
                + "INNER JOIN OBTANIX_PROCESSO_ITEM LPI ON LPL.ID_PROCESSO_ITEM = LPI.ID_PROCESSO_ITEM \n"
                + "INNER JOIN OBTANIX_PROPONENTE LP ON LPL.ID_FORNECEDOR = LP.ID_FORNECEDOR AND LPI.ID_ORGAO = LP.ID_ORGAO AND LPI.ID_EXERCICIO = LP.ID_EXERCICIO AND LPI.ID_PROCESSO = LP.ID_PROCESSO AND LPI.ID_MODALIDADE=LP.ID_MODALIDADE\n"
                + "WHERE LPL.ID_ORGAO = " + Util.quotarStr(Global.Orgao.id) + "\n"
                + "AND LPL.ID_PROCESSO_ITEM = " + item_atual.id_item + "\n"
                + "AND LPL.STATUS = 0 ";
        sql += "\n"
                + "ORDER BY LPL.VALOR_UNITARIO";
        // Prints the query to standard output before running it.
        System.out.println(sql);
        try {
            ResultSet rs = transacao.createEddyStatement().executeQuery(sql);
            boolean primeiro = true;
            // Taken from the first row, which is the lowest bid because of the ORDER BY; it is the
            // base for column 5.
            double menorValor = 0;
            while (rs.next()) {
                if (primeiro) {
                    primeiro = false;
                    menorValor = rs.getDouble(2);
                }
                EddyTableModel.Row r = eddyModel.addRow();
                r.setCellData(0, rs.getString(1));
                r.setCellData(1, Util.formatarDecimal("#,##0.0000", rs.getDouble(2)));
                // Keeps the smallest unit price seen among bid rows.
                if (rs.getDouble(2) < preco_minimo) {
                    preco_minimo = rs.getDouble(2);
                }
                r.setCellData(2, Util.formatarDecimal("#,##0.0000", rs.getDouble(3)));
                boolean eppME = false;
                // Only a non-null value equal to 1 sets the flag; null or any other number leaves
                // it false.
                if (rs.getObject(5) != null && rs.getInt(5) == 1) {
                    eppME = true;
                }
                r.setCellData(4, eppME);
                // Percent above the lowest bid. For example, a bid of 12.5 against a lowest bid of
                // 10 gives (2.5 × 100) / 10 = 25.0000.
                r.setCellData(5, Util.formatarDecimal("#,##0.0000", ((rs.getDouble(2) - menorValor) * 100) / menorValor));
                // The queue entry is added in the same iteration as its table row, so row index
                // and queue position match.
                FORNECEDOR F = new FORNECEDOR(rs.getInt(4), rs.getString(1), rs.getDouble(2), false);



                vetor_fornecedores.add(F);
            }
            rs.getStatement().close();
            rs.close();

            // Quotations for the same item whose classification is null or 5000 and whose unit
            // price is positive, cheapest first. They are appended after all bids, so they come up
            // only once the bidders are exhausted.
            sql = "select F.nome, LC.vl_unitario, LC.quantidade, F.ID_FORNECEDOR, LP.EPP_ME \n"
                    + "from obtanix_cotacao LC \n"
                    + "INNER JOIN fornecedor F ON LC.ID_ORGAO = F.ID_ORGAO AND LC.ID_FORNECEDOR = F.ID_FORNECEDOR \n"
                    + "INNER JOIN OBTANIX_PROPONENTE LP ON LC.ID_FORNECEDOR = LP.ID_FORNECEDOR AND LC.ID_ORGAO = LP.ID_ORGAO AND LC.ID_EXERCICIO = LP.ID_EXERCICIO AND LC.ID_PROCESSO = LP.ID_PROCESSO AND LC.ID_MODALIDADE=LP.ID_MODALIDADE\n"
                    + "where LC.ID_PROCESSO = " + processo.getId_processo() + "\n"
                    + "and LC.ID_MODALIDADE = " + processo.getId_modalidade() + "\n"
                    + "and LC.ID_ORGAO = " + Util.quotarStr(Global.Orgao.id) + "\n"
                    + "and LC.ID_EXERCICIO = " + Global.exercicio + "\n"
                    + "and LC.ID_PROCESSO_ITEM = " + item_atual.id_item + "\n"
                    + "and (LC.CLASSIFICACAO IS NULL or lc.classificacao = 5000)"
                    + "\nand LC.VL_UNITARIO > 0 ";
            sql += "\norder by LC.VL_UNITARIO";
            rs = transacao.createEddyStatement().executeQuery(sql);
            while (rs.next()) {
                EddyTableModel.Row r = eddyModel.addRow();
                r.setCellData(0, rs.getString(1));
                r.setCellData(1, Util.formatarDecimal("#,##0.0000", rs.getDouble(2)));
                // The total is computed here as unit price times quoted quantity. For example, 8 ×
                // 15 gives 120.0000. Column 5 is left unset and preco_minimo is not touched for
                // these rows.
                r.setCellData(2, Util.formatarDecimal("#,##0.0000", rs.getDouble(2) * rs.getDouble(3)));
                boolean eppME = false;
                if (rs.getObject(5) != null && rs.getInt(5) == 1) {
                    eppME = true;
                }
                r.setCellData(4, eppME);
                FORNECEDOR F = new FORNECEDOR(rs.getInt(4), rs.getString(1), rs.getDouble(2), false);
                vetor_fornecedores.add(F);
            }
            rs.getStatement().close();
            rs.close();

            // Notifies the table once, after both queries have added their rows.
            eddyModel.fireTableDataChanged();


        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }

        // Row 0 is marked when either query returned a row.
        if (eddyModel.getRowCount() > 0) {
            eddyModel.setValueAt("EM NEGOCIAÇÃO", 0, 3);
        }

    }

    /**
     * Creates the table inside scrlItem and defines the six model columns. It gives columns 0 to 3
     * widths and EddyTableCellRenderer, and column 4 a checkbox.
     */
    private void iniciarTabela() {
        tblItem = new javax.swing.JTable();
        eddyModel = new EddyTableModel() {

            @Override
            public void setValueAt(Object object, int lin, int col) {
                super.setValueAt(object, lin, col);
            }

        };
        tblItem.setFont(new java.awt.Font("Dialog", 0, 11));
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
        c.setColumn("Preço Total");
        c.setAlign(SwingConstants.RIGHT);
        c.setDataType(Types.NUMERIC);
        eddyModel.addColumn(c);

        c = new EddyTableModel.Column();
        c.setColumn("Estado atual");
        c.setAlign(SwingConstants.RIGHT);
        c.setDataType(Types.NUMERIC);
        eddyModel.addColumn(c);
        c = new EddyTableModel.Column();
        c.setColumn("EPP/ME");
        c.setAlign(SwingConstants.CENTER);
        c.setDataType(Types.BOOLEAN);
        eddyModel.addColumn(c);
        
        c = new EddyTableModel.Column();
        c.setColumn("%");
        c.setAlign(SwingConstants.CENTER);
        c.setDataType(Types.VARCHAR);
        eddyModel.addColumn(c);
        


        tblItem.setModel(eddyModel);


        // Five widths are defined. The loop below applies only the first four; column 4 gets its
        // own width and column 5 keeps the JTable defaults.
        int[] tamanhoColunas = new int[]{230, 40, 40, 80, 80};


        for (int i = 0; i < 4; i++) {
            tblItem.getColumnModel().getColumn(i).setPreferredWidth(tamanhoColunas[i]);
            tblItem.getColumnModel().getColumn(i).setCellRenderer(new EddyTableCellRenderer());
        }
        // The Boolean renderer and editor from JTable's defaults display column 4 as a checkbox.
        tblItem.getColumnModel().getColumn(4).setCellRenderer(tblItem.getDefaultRenderer(Boolean.class));
        tblItem.getColumnModel().getColumn(4).setCellEditor(tblItem.getDefaultEditor(Boolean.class));
        tblItem.getColumnModel().getColumn(4).setPreferredWidth(10);


    }
    
    public Callback getCallback() {
        return callback;
    }

    /**
     * Must be set before the screen closes for fechar to notify the owner.
     */
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    // status: 0 = valor negociado, 1 = preço inaceitável, 2 = inabilitado, 3 = item encerrado, 4 = produto inaceitável
    private boolean salvarLance(int status) {

        // The next id is the current maximum plus one. On an empty table MAX yields SQL NULL,
        // getInt returns 0, and the key becomes 1. If the query throws, the trace is printed and
        // the key also stays 1.
        String sql = "select max(id_negociacao) from obtanix_pregao_negociacao";

        int chave = 1;
        try {
            ResultSet qry = transacao.createEddyStatement().executeQuery(sql);
            qry.next();
            chave = qry.getInt(1) + 1;
            qry.getStatement().close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Double lance_total = 0d;
        Double lance_unitario = 0d;
        try {
            // If reading the field throws, the trace is printed and 0 is recorded as the value.
            lance_total = txtLance.getDoubleValue();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Global items treat the typed value as a total: 125 with quantity 10 gives unit 12.5 and
        // total 125. Unit items treat it as a unit price: 12.5 gives total 125.
        if (item_atual.julgar_total) {
            lance_unitario = lance_total / item_atual.quantidade;
        } else {
            lance_unitario = lance_total;
            lance_total = lance_unitario * item_atual.quantidade;
        }
        // The time is stored as HH:mm:ss text in HORA, while DATA gets a date literal built by
        // Util.parseSqlDate for acesso's database.
        SimpleDateFormat d = new SimpleDateFormat("HH:mm:ss");
        sql = "insert into OBTANIX_PREGAO_NEGOCIACAO (ID_NEGOCIACAO, ID_FORNECEDOR, ID_ORGAO, ID_PROCESSO_ITEM, \n"
                + "DATA, HORA, VALOR_UNITARIO, VALOR_TOTAL, STATUS)\n"
                + "VALUES ("
                + chave + ", "
                + fornecedor_atual.id_fornecedor + ", "
                + Util.quotarStr(Global.Orgao.id) + ", "
                + item_atual.id_item + ", "
                + Util.parseSqlDate(new Date(), acesso.getSgbd()) + ", "
                + Util.quotarStr(d.format(new Date())) + ", "
                + lance_unitario + ", "
                + lance_total + ", "
                + status + ")";
        // Assigned before the insert runs, so the in-memory offer changes even when the insert
        // then fails.
        fornecedor_atual.proposta = lance_unitario;
        System.out.println(sql);
        try {
            // The insert is not committed here; it stays pending on transacao until the item is
            // closed or the screen is cancelled.
            EddyStatement s = new EddyStatement(this.transacao, transacao.getSgbd());
            s.executeUpdate(sql);
            s.close();
        } catch (SQLException e) {
            // Shows the error and returns false, so each caller stops before touching the table,
            // the labels or the queue.
            Util.erro("Falha ao gravar a negociação!", e);
            return false;
        }
        return true;
    }
}
