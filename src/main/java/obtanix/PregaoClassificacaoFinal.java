/*
 * Shows a dialog listing the open offers for one bid item, ranked from the lowest unit price, and
 * lets the user choose how the auction goes on. The constructor builds the widgets, sizes and
 * centres the window, defines the four table columns and then loads the rows through the given
 * connection. Each way out (three buttons, or the title-bar close) sets the public flags resultado
 * and encerrado and then disposes the window. Those two flags are the dialog's only output:
 * proceed gives true/true, negotiate-after or close gives false/true, and a confirmed return to
 * bids gives false/false.
 */
package obtanix;

import componente.EddyConnection;
import componente.EddyStatement;
import componente.HotkeyDialog;
import componente.Util;

import eddydata.modelo.tabela.EddyTableCellRenderer;
import eddydata.modelo.tabela.EddyTableModel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;

import org.jdesktop.layout.GroupLayout;

public class PregaoClassificacaoFinal extends HotkeyDialog{

    //INSTANCIANDO OBJETOS
    private Hashtable ht1 = new Hashtable();
    /**
     * True only after the "Prosseguir para Negociações" button; every other exit leaves or sets it
     * false.
     */
    public boolean resultado = false;
    /**
     * True when the user ends the ranking stage (proceed, negotiate after the auction, or window
     * close); stays false when they confirm a return to bids.
     */
    public boolean encerrado = false;
    private ButtonGroup Group;
    private JButton btnProsseguir;
    private JButton btnNegociarAposLeilao;
    private JButton btnVoltaLance;
    private JPanel jPanel1;
    private JSeparator jSeparator3;
    private JLabel labTitulo;
    private JRadioButton rdMarca;
    private JScrollPane scrlItem;
    /**
     * Source of the statement used by preencherTabela, so it must be set before that method runs,
     * which the constructor ensures.
     */
    private EddyConnection transacao;
    /**
     * Joined into the SQL text as the LC.ID_PROCESSO_ITEM filter; being an int, it can only add
     * digits to the query.
     */
    private int id_item;
    private JTable tblItem;
    /**
     * Holds four columns in the fixed order supplier, unit price, total price, rank;
     * preencherTabela writes cells by these indices 0 to 3.
     */
    private EddyTableModel eddyModel;

    /**
     * Empty body, so pressing F7 has no effect in this dialog.
     */
    protected void eventoF7() {
    }

    private void initComponents() {//GEN-BEGIN:initComponents
        Group = new javax.swing.ButtonGroup();
        rdMarca = new javax.swing.JRadioButton();
        jPanel1 = new javax.swing.JPanel();
        jSeparator3 = new javax.swing.JSeparator();
        btnProsseguir = new javax.swing.JButton();
        labTitulo = new javax.swing.JLabel();
        scrlItem = new javax.swing.JScrollPane();
        btnNegociarAposLeilao = new javax.swing.JButton();
        btnVoltaLance = new javax.swing.JButton();

        Group.add(rdMarca);
        rdMarca.setSelected(true);
        rdMarca.setText("Marca");
        rdMarca.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        rdMarca.setMargin(new java.awt.Insets(0, 0, 0, 0));
        rdMarca.setOpaque(false);

        // The windowClosing listener below runs when the title-bar close is used, so the flags are
        // set even on that exit, not only on button clicks.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Classificação");
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jPanel1.setBackground(new java.awt.Color(250, 250, 255));
        jPanel1.setPreferredSize(new java.awt.Dimension(100, 65));

        jSeparator3.setBackground(new java.awt.Color(238, 238, 238));
        jSeparator3.setForeground(new java.awt.Color(183, 206, 228));

        btnProsseguir.setFont(new java.awt.Font("Bitstream Vera Sans",0, 11));
        btnProsseguir.setMnemonic('O');
        btnProsseguir.setText("Prosseguir para Negociações");
        btnProsseguir.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnProsseguirActionPerformed(evt);
            }
        });

        labTitulo.setFont(new java.awt.Font("Bitstream Vera Sans",1, 12));
        labTitulo.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        labTitulo.setText("CLASSIFICAÇÃO DAS OFERTAS");

        scrlItem.setBackground(new java.awt.Color(250, 250, 250));

        btnNegociarAposLeilao.setFont(new java.awt.Font("Bitstream Vera Sans",0, 11));
        btnNegociarAposLeilao.setMnemonic('O');
        btnNegociarAposLeilao.setText("Negociar após Término do Leilão");
        btnNegociarAposLeilao.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnNegociarAposLeilaoActionPerformed(evt);
            }
        });

        btnVoltaLance.setFont(new java.awt.Font("Bitstream Vera Sans",0, 11));
        btnVoltaLance.setMnemonic('O');
        btnVoltaLance.setText("Retornar aos Lances - Item Anterior");
        btnVoltaLance.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnVoltaLanceActionPerformed(evt);
            }
        });

        org.jdesktop.layout.GroupLayout jPanel1Layout = new org.jdesktop.layout.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // Horizontally the panel stacks the title, the 637-wide table indented by 15, the 670-wide
        // separator and one row of the three buttons.
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanel1Layout.createSequentialGroup()
                .add(jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING, false)
                    .add(labTitulo, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(org.jdesktop.layout.GroupLayout.LEADING, jPanel1Layout.createSequentialGroup()
                        .add(18, 18, 18)
                        .add(btnProsseguir, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 183, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .add(29, 29, 29)
                        .add(btnNegociarAposLeilao)
                        .add(28, 28, 28)
                        .add(btnVoltaLance))
                    .add(org.jdesktop.layout.GroupLayout.LEADING, jSeparator3, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 670, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(org.jdesktop.layout.GroupLayout.LEADING, jPanel1Layout.createSequentialGroup()
                        .add(15, 15, 15)
                        .add(scrlItem, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 637, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // Vertically only the table can grow (preferred 206, maximum Short.MAX_VALUE), so extra
        // window height goes to the list of offers.
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanel1Layout.createSequentialGroup()
                .add(7, 7, 7)
                .add(labTitulo)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(scrlItem, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 206, Short.MAX_VALUE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jSeparator3, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 8, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(btnProsseguir)
                    .add(btnNegociarAposLeilao)
                    .add(btnVoltaLance))
                .add(32, 32, 32))
        );

        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanel1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 669, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanel1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 310, Short.MAX_VALUE)
        );
        // pack gives a first size, but the constructor then calls centralizar_form, which fixes it
        // at 710 by 320.
        pack();
    }//GEN-END:initComponents

    /**
     * Closing the window counts as "negotiate after the auction": same flags as btnNegociarAposLeilao.
     */
    private void formWindowClosing(WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        resultado = false;
        encerrado = true;
        fechar();
    }//GEN-LAST:event_formWindowClosing

    private void btnNegociarAposLeilaoActionPerformed(ActionEvent evt) {
        resultado = false;
        encerrado = true;
        fechar();
    }

    /**
     * The only handler that sets resultado to true.
     */
    private void btnProsseguirActionPerformed(ActionEvent evt) {
        resultado = true;
        encerrado = true;
        fechar();
    }

    private void btnVoltaLanceActionPerformed(ActionEvent evt) {
        String[] opcoes = {"SIM","NÃO"};
        // showOptionDialog returns the index of the chosen option, so 0 means "SIM". Choosing
        // "NÃO" or closing the prompt (which returns -1) leaves the dialog open with both flags
        // unchanged.
        if (JOptionPane.showOptionDialog(this,"A rodada atual será reiniciada. Deseja retornar aos lances?","Confirmacao",JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE,null,opcoes,opcoes[0])==0) {
            resultado = false;
            encerrado = false;
            fechar();
        }
    }

    /**
     * Order matters here: initComponents must create scrlItem before iniciarTabela puts the table
     * into it, and id_item must be assigned before preencherTabela puts it into the query.
     */
    public PregaoClassificacaoFinal (EddyConnection transacao, int id_item) {
        this.transacao = transacao;
        initComponents();
        centralizar_form();
        this.id_item = id_item ;
        iniciarTabela();
        preencherTabela();
    }

    private void fechar() {
        dispose();
    }

    /**
     * Centres using the fixed size, not the packed one. For a 1366 by 768 screen: x = (1366 - 710)
     * / 2 = 328 and y = (768 - 320) / 2 = 224.
     */
    public void centralizar_form() {
        setSize(710,320);
        Dimension dimension = getToolkit().getScreenSize();
        int x = (int)(dimension.getWidth()-this.getSize().getWidth())/2;
        int y = (int)(dimension.getHeight()-this.getSize().getHeight())/2;
        setLocation(x,y);

    }

    private void iniciarTabela() {
        tblItem = new JTable();
        eddyModel = new EddyTableModel() {
            @Override
            public void setValueAt(Object object, int lin, int col) {
                super.setValueAt(object, lin, col);
            }
        };
        tblItem.setFont(new Font("Dialog", Font.PLAIN, 11));
        scrlItem.setViewportView(tblItem);
        EddyTableModel.Column c = new EddyTableModel.Column();
        c.setColumn("Fornecedor");
        c.setAlign(JLabel.RIGHT);
        c.setDataType(Types.NUMERIC);
        eddyModel.addColumn(c);
        tblItem.setModel(eddyModel);
        c = new EddyTableModel.Column();
        c.setColumn("Preço Unitário");
        c.setAlign(JLabel.LEFT);
        c.setDataType(Types.VARCHAR);
        eddyModel.addColumn(c);
        c = new EddyTableModel.Column();
        c.setColumn("Preço Total");
        c.setAlign(JLabel.LEFT);
        c.setDataType(Types.VARCHAR);
        eddyModel.addColumn(c);
        tblItem.setModel(eddyModel);
        c = new EddyTableModel.Column();
        c.setColumn("Classificação");
        c.setAlign(JLabel.RIGHT);
        c.setDataType(Types.NUMERIC);
        eddyModel.addColumn(c);
        tblItem.setModel(eddyModel);
        // One width per column, by index, so Fornecedor prefers 230 and Classificação 80. The loop
        // runs to the model's column count, so adding a column needs a matching entry here, or the
        // array index overflows.
        int[] tamanhoColunas = {230,40,40,80};
        for (int i = 0; i < tblItem.getColumnModel().getColumnCount(); i++) {
            tblItem.getColumnModel().getColumn(i).setPreferredWidth(tamanhoColunas[i]);
            // Every column gets its own EddyTableCellRenderer instance, replacing JTable's default
            // rendering.
            tblItem.getColumnModel().getColumn(i).setCellRenderer(new EddyTableCellRenderer());
        }
    }

    /**
     * Replaces the table contents with the offers of status 0 for id_item. The join matches each
     * offer to its supplier on both id_fornecedor and id_orgao. Rows come back in ascending unit
     * price, so the cheapest offer ends up first.
     */
    private void preencherTabela() {
        eddyModel.clearRows();
        String sql = "select F.nome, LC.valor_unitario, LC.valor_total"
                + " from obtanix_pregao_lance LC"
                + " inner join fornecedor f on (lc.id_fornecedor = f.id_fornecedor and lc.id_orgao = f.id_orgao)"
                + " where LC.ID_ORGAO = F.ID_ORGAO AND LC.ID_FORNECEDOR = F.ID_FORNECEDOR"
                + " and LC.ID_PROCESSO_ITEM="+id_item+" and LC.status = 0"
                + " ORDER BY LC.VALOR_UNITARIO";
        // Writes the full query to standard output every time the table is filled.
        System.out.println(sql);
        // try-with-resources closes the statement when the block ends, whether the loop finishes
        // or throws.
        try (EddyStatement s = transacao.createEddyStatement()) {
            ResultSet rs = s.executeQuery(sql);
            EddyTableModel.Row r;
            // Rank counter that starts at 1 and follows the order of rows from the query.
            int aux_classificacao =1;
            while (rs.next()){
                r = eddyModel.addRow();
                r.setCellData(0, rs.getString(1));
                // Both prices are read as doubles and formatted with the "#,##0.000" pattern,
                // which asks for digit grouping and exactly three decimal places.
                r.setCellData(1, Util.formatarDecimal("#,##0.000", rs.getDouble(2)));
                r.setCellData(2, Util.formatarDecimal("#,##0.000", rs.getDouble(3)));
                // Post-increment writes the current rank and then raises it. Offers at 10.0, 12.5
                // and 12.5 show as 1º, 2º and 3º LUGAR, so tied prices still get different ranks,
                // in the order the database returns them.
                r.setCellData(3,  aux_classificacao++ +"º LUGAR");
            }
            rs.getStatement().close();
            // Tells the JTable that the whole model changed, so it redraws with the new rows.
            eddyModel.fireTableDataChanged();
        } catch (SQLException ex) {
            // A database error is rethrown unchecked, so it leaves the constructor and no dialog
            // instance is returned to the caller.
            throw new RuntimeException(ex);
        }
    }
}
