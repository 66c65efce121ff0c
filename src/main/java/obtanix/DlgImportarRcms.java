/*
 * Collects a list of RCMS codes in a small dialog and hands it back through public fields once the
 * dialog is disposed. Enter in the code field appends the typed text to selectedRCMS, which also
 * feeds the JList, and Delete in the list removes the selected entries after a confirmation.
 * Import (button or eventoF6) adds any code still left in the field, parsed as an int, then
 * disposes. Cancel (button or eventoF5) empties selectedRCMS first, so callers see no codes. The
 * vector is shared by the list display and the caller, and each change to it is followed by
 * setListData so the list shows it.
 */
package obtanix;

import componente.Acesso;
import componente.EddyNumericField;
import componente.HotkeyDialog;
import componente.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.border.TitledBorder;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class DlgImportarRcms extends HotkeyDialog {

    /**
     * Holds the codes as the raw text typed in txtCodigoRcms, in entry order. No check rejects
     * duplicates. Callers read it after the dialog is disposed.
     */
    public Vector selectedRCMS = new Vector();
    private ButtonGroup Group;
    private JButton btnCancelar;
    private JButton btnImportar;
    private JLabel jLabel1;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel4;
    private JScrollPane jScrollPane1;
    private JSeparator jSeparator3;
    private JLabel labTitulo;
    private JLabel labTitulo1;
    private JList listRCMS;
    private JPanel pnlCorpo;
    private JRadioButton rdMarca;
    private EddyNumericField txtCodigoRcms;
    // End of variables declaration

    private Acesso acesso;

    /**
     * Builds the widgets and lays them out, with a button row (jPanel4 inside jPanel2) in the
     * south of the content pane and the white body (pnlCorpo) in the centre; pack then sizes the
     * dialog to their preferred sizes. The listeners wired here route the field's action, the
     * list's key presses and both buttons to the handlers below.
     */
    private void initComponents() {
        Group = new ButtonGroup();
        rdMarca = new JRadioButton();
        jPanel2 = new JPanel();
        jPanel4 = new JPanel();
        btnCancelar = new JButton();
        btnImportar = new JButton();
        jSeparator3 = new JSeparator();
        pnlCorpo = new JPanel();
        labTitulo = new JLabel();
        jLabel1 = new JLabel();
        txtCodigoRcms = new EddyNumericField();
        labTitulo1 = new JLabel();
        jPanel1 = new JPanel();
        jScrollPane1 = new JScrollPane();
        listRCMS = new JList();

        Group.add(rdMarca);
        rdMarca.setSelected(true);
        rdMarca.setText("Marca");
        rdMarca.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

        // The window's close button disposes the dialog directly, skipping both button handlers,
        // so selectedRCMS keeps whatever was entered.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Importar RCMSs");
        jPanel2.setPreferredSize(new Dimension(100, 50));

        jPanel4.setBackground(new Color(237, 237, 237));
        jPanel4.setOpaque(false);

        btnCancelar.setFont(new Font("Bitstream Vera Sans", 0, 11));
        btnCancelar.setMnemonic('C');
        btnCancelar.setText("F5 - Cancelar");
        btnCancelar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnCancelarActionPerformed(evt);
            }
        });

        btnImportar.setFont(new Font("Bitstream Vera Sans", 0, 11));
        btnImportar.setMnemonic('O');
        btnImportar.setText("F6 - Importar");
        btnImportar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnImportarActionPerformed(evt);
            }
        });

        jSeparator3.setBackground(new Color(238, 238, 238));
        jSeparator3.setForeground(new Color(183, 206, 228));

        GroupLayout jPanel4Layout = new GroupLayout(jPanel4);
        jPanel4.setLayout(jPanel4Layout);
        // The separator spans the width above a row holding Importar then Cancelar; its preferred
        // width of 223 plus the container gaps sets how wide this row asks to be.
        jPanel4Layout.setHorizontalGroup(
                jPanel4Layout.createParallelGroup(GroupLayout.LEADING)
                        .add(jPanel4Layout.createSequentialGroup()
                                .addContainerGap()
                                .add(jPanel4Layout.createParallelGroup(GroupLayout.LEADING)
                                        .add(GroupLayout.TRAILING, jSeparator3, GroupLayout.DEFAULT_SIZE, 223, Short.MAX_VALUE)
                                        .add(jPanel4Layout.createSequentialGroup()
                                                .add(btnImportar)
                                                .addPreferredGap(LayoutStyle.RELATED)
                                                .add(btnCancelar)))
                                .addContainerGap())
        );
        // Vertically: a 10-pixel separator, a fixed 3-pixel gap, then both buttons on one
        // baseline, with Cancelar fixed at 25 pixels high.
        jPanel4Layout.setVerticalGroup(
                jPanel4Layout.createParallelGroup(GroupLayout.LEADING)
                        .add(jPanel4Layout.createSequentialGroup()
                                .add(jSeparator3, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                                .add(3, 3, 3)
                                .add(jPanel4Layout.createParallelGroup(GroupLayout.BASELINE)
                                        .add(btnImportar, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .add(btnCancelar, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE))
                                .addContainerGap())
        );

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
                jPanel2Layout.createParallelGroup(GroupLayout.LEADING)
                        .add(jPanel4, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        jPanel2Layout.setVerticalGroup(
                jPanel2Layout.createParallelGroup(GroupLayout.LEADING)
                        .add(jPanel2Layout.createSequentialGroup()
                                .add(jPanel4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // BorderLayout's south slot uses jPanel2's preferred height, the 50 set above.
        getContentPane().add(jPanel2, BorderLayout.SOUTH);

        pnlCorpo.setBackground(new Color(255, 255, 255));

        labTitulo.setFont(new Font("Bitstream Vera Sans", 1, 12));
        labTitulo.setText("IMPORTAR REQUISI\u00c7\u00d5ES:");

        jLabel1.setFont(new Font("Bitstream Vera Sans", 0, 11));
        jLabel1.setText("C\u00f3digo RCMS:");

        txtCodigoRcms.setText("eddyNumericField1");
        txtCodigoRcms.setDecimalFormat("");
        txtCodigoRcms.setFont(new Font("Bitstream Vera Sans", 0, 12));
        // The import handler still parses the field's text itself and falls back to -1 when that
        // fails.
        txtCodigoRcms.setIntegerOnly(true);
        txtCodigoRcms.setName("VALOR");
        txtCodigoRcms.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                txtCodigoRcmsActionPerformed(evt);
            }
        });

        labTitulo1.setFont(new Font("Dialog", 1, 14));
        // The icon must be on the classpath at /img/ic_importExport.gif: getResource returns null
        // otherwise and new ImageIcon(null) throws, so the dialog can't be built.
        labTitulo1.setIcon(new ImageIcon(getClass().getResource("/img/ic_importExport.gif")));

        jPanel1.setBackground(new Color(247, 250, 255));
        jPanel1.setBorder(BorderFactory.createTitledBorder(null, "RCMSs Selecionadas", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Bitstream Vera Sans", 1, 11)));

        listRCMS.setFont(new Font("Bitstream Vera Sans", 0, 12));
        listRCMS.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                listRCMSKeyPressed(evt);
            }
        });

        jScrollPane1.setViewportView(listRCMS);

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
                        .add(jPanel1Layout.createSequentialGroup()
                                .addContainerGap()
                                .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 178, Short.MAX_VALUE)
                                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
                        .add(jPanel1Layout.createSequentialGroup()
                                .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 148, Short.MAX_VALUE)
                                .addContainerGap())
        );

        GroupLayout pnlCorpoLayout = new GroupLayout(pnlCorpo);
        pnlCorpo.setLayout(pnlCorpoLayout);
        // The list panel stretches to the full body width, while the title and the
        // label-over-field column sit left-aligned, with the icon 37 pixels right of the field and
        // a fixed 21-pixel right margin.
        pnlCorpoLayout.setHorizontalGroup(
                pnlCorpoLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(GroupLayout.TRAILING, pnlCorpoLayout.createSequentialGroup()
                                .addContainerGap()
                                .add(pnlCorpoLayout.createParallelGroup(GroupLayout.TRAILING)
                                        .add(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .add(GroupLayout.LEADING, labTitulo)
                                        .add(GroupLayout.LEADING, pnlCorpoLayout.createSequentialGroup()
                                                .add(pnlCorpoLayout.createParallelGroup(GroupLayout.LEADING)
                                                        .add(jLabel1)
                                                        .add(txtCodigoRcms, GroupLayout.DEFAULT_SIZE, 145, Short.MAX_VALUE))
                                                .add(37, 37, 37)
                                                .add(labTitulo1, GroupLayout.PREFERRED_SIZE, 32, GroupLayout.PREFERRED_SIZE)))
                                .add(21, 21, 21))
        );
        // The false flag keeps the field-and-icon row at its preferred height, so the list panel,
        // whose maximum is unbounded, takes any extra height.
        pnlCorpoLayout.setVerticalGroup(
                pnlCorpoLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(pnlCorpoLayout.createSequentialGroup()
                                .addContainerGap()
                                .add(labTitulo, GroupLayout.PREFERRED_SIZE, 26, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(pnlCorpoLayout.createParallelGroup(GroupLayout.LEADING, false)
                                        .add(pnlCorpoLayout.createSequentialGroup()
                                                .add(jLabel1)
                                                .addPreferredGap(LayoutStyle.RELATED)
                                                .add(txtCodigoRcms, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                        .add(labTitulo1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addContainerGap())
        );
        getContentPane().add(pnlCorpo, BorderLayout.CENTER);

        // pack sizes the dialog from the preferred sizes set above; the constructor centres it
        // only after this.
        pack();
    }

    /**
     * Only Delete is handled; the listener consumes nothing, so other keys keep the list's normal
     * behaviour.
     */
    private void listRCMSKeyPressed(java.awt.event.KeyEvent evt) {

        if (evt.getKeyCode() == evt.VK_DELETE && Util.confirmado("Deseja remover as requisições selecionadas da lista?")) {
            // With entries A B C D and B, D selected, aux is {1, 3}: D goes first, then B, leaving
            // A C. An empty selection gives an empty array, so only the refresh below runs.
            int aux[] = listRCMS.getSelectedIndices();
            // removes from the end so the remaining indices stay valid
            for (int i = aux.length - 1; i >= 0; i--) {
                selectedRCMS.remove(aux[i]);
            }
            // setListData installs a new model, which also clears the selection, so the list shows
            // the shortened vector with nothing selected.
            listRCMS.setListData(selectedRCMS);
        }

    }

    /**
     * Enter in the code field appends its current text to the list and clears the field for the
     * next code. An empty field appends nothing.
     */
    private void txtCodigoRcmsActionPerformed(ActionEvent evt) {
        // Whitespace-only text counts as empty, but non-empty text is stored untrimmed.
        if (!txtCodigoRcms.getText().trim().equals("")) {
            selectedRCMS.add(txtCodigoRcms.getText());
        }
        listRCMS.setListData(selectedRCMS);
        // Clearing the field matters for import: an empty field makes btnImportarActionPerformed
        // add nothing, so a code just entered isn't added a second time.
        txtCodigoRcms.setText("");
    }

    /**
     * Emptying the vector before disposing means a caller reading selectedRCMS afterwards gets no
     * codes; resultado stays -1.
     */
    private void btnCancelarActionPerformed(ActionEvent evt) {
        selectedRCMS.clear();
        fechar();
    }

    private void btnImportarActionPerformed(ActionEvent evt) {

        try {

            // Null or empty text maps to "-1", which parses to the no-code value; text that isn't
            // an int, including a code beyond int range such as 3000000000, throws and is caught
            // as -1.
            resultado = Integer.parseInt(txtCodigoRcms.getText() != null && !txtCodigoRcms.getText().equals("") ? txtCodigoRcms.getText() : "-1");

        } catch (Exception e) {
            resultado = -1;
        }
        // a code typed without Enter is imported with the list
        if (resultado != -1) {
            // The stored string is the parsed int, not the raw text: 0042 left in the field adds
            // "42", whereas Enter would have stored "0042".
            selectedRCMS.add(String.valueOf(resultado));
        }

        fechar();
    }

    /**
     * Same steps as the Cancelar button: clear the codes, then dispose.
     */
    protected void eventoF5() {
        selectedRCMS.clear();
        fechar();
    }

    protected void eventoF6() {
        // The handler never reads its event, so null is accepted.
        btnImportarActionPerformed(null);
    }
    /**
     * Set only by btnImportarActionPerformed, to the code left in the field at import or -1 when
     * the field was empty or didn't parse; it stays -1 when the dialog is cancelled or closed.
     */
    public int resultado = -1;

    /**
     * Creates new form DlgImportarRcms
     */
    public DlgImportarRcms(Acesso acesso) {
        this.acesso = acesso;

        // initComponents must run first because it creates txtCodigoRcms, which the focus request
        // below would otherwise find null.
        initComponents();
        centralizar();

        txtCodigoRcms.requestFocus();

    }

    private void fechar() {

        this.dispose();
    }
}
