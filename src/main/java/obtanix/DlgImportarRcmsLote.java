/*
 * Asks for a single RCMS code and reports it through the public resultado field once the dialog is
 * disposed. Import (button or eventoF6) reads the field as a number, truncates it to an int and
 * stores it, falling back to -1 on failure. Cancel (button or eventoF5) disposes without touching
 * resultado, which therefore stays -1. The field's action handler does nothing, so the code is
 * read only on import. After pack, the constructor forces a fixed 250 by 175 size and centres the
 * dialog on the screen.
 */
package obtanix;

import componente.Acesso;
import componente.HotkeyDialog;

import java.awt.Dimension;
import java.util.Vector;

public class DlgImportarRcmsLote extends HotkeyDialog {

    public Vector selectedRCMS = new Vector();
    private javax.swing.ButtonGroup Group;
    private javax.swing.JButton btnCancelar;
    private javax.swing.JButton btnImportar;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JSeparator jSeparator3;
    private javax.swing.JLabel labTitulo;
    private javax.swing.JLabel labTitulo1;
    private javax.swing.JPanel pnlCorpo;
    private javax.swing.JRadioButton rdMarca;
    private componente.EddyNumericField txtCodigoRcms;
    // End of variables declaration

    private Acesso acesso;

    /**
     * Builds a button row in the south of the content pane and a body holding the title, code
     * label, field and icon in the centre; pack here picks a size from those, which
     * centralizar_form later replaces with 250 by 175.
     */
    private void initComponents() {

        Group = new javax.swing.ButtonGroup();
        rdMarca = new javax.swing.JRadioButton();
        jPanel2 = new javax.swing.JPanel();
        jPanel4 = new javax.swing.JPanel();
        btnCancelar = new javax.swing.JButton();
        btnImportar = new javax.swing.JButton();
        jSeparator3 = new javax.swing.JSeparator();
        pnlCorpo = new javax.swing.JPanel();
        labTitulo = new javax.swing.JLabel();
        jLabel1 = new javax.swing.JLabel();
        txtCodigoRcms = new componente.EddyNumericField();
        labTitulo1 = new javax.swing.JLabel();

        Group.add(rdMarca);
        rdMarca.setSelected(true);
        rdMarca.setText("Marca");
        rdMarca.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        rdMarca.setMargin(new java.awt.Insets(0, 0, 0, 0));
        rdMarca.setOpaque(false);

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Importar RCMSs");
        jPanel2.setPreferredSize(new Dimension(100, 50));

        jPanel4.setBackground(new java.awt.Color(237, 237, 237));
        jPanel4.setOpaque(false);

        btnCancelar.setFont(new java.awt.Font("Bitstream Vera Sans", 0, 11));
        btnCancelar.setMnemonic('C');
        btnCancelar.setText("F5 - Cancelar");
        btnCancelar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCancelarActionPerformed(evt);
            }
        });

        btnImportar.setFont(new java.awt.Font("Bitstream Vera Sans", 0, 11));
        btnImportar.setMnemonic('O');
        btnImportar.setText("F6 - Importar");
        btnImportar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnImportarActionPerformed(evt);
            }
        });

        jSeparator3.setBackground(new java.awt.Color(238, 238, 238));
        jSeparator3.setForeground(new java.awt.Color(183, 206, 228));

        org.jdesktop.layout.GroupLayout jPanel4Layout = new org.jdesktop.layout.GroupLayout(jPanel4);
        jPanel4.setLayout(jPanel4Layout);
        // The separator stretches across while Importar and Cancelar sit side by side; the
        // trailing alignment keeps the button pair against the right edge when the row is wider
        // than the buttons.
        jPanel4Layout.setHorizontalGroup(
                jPanel4Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                        .add(org.jdesktop.layout.GroupLayout.TRAILING, jPanel4Layout.createSequentialGroup()
                                .addContainerGap()
                                .add(jPanel4Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                                        .add(org.jdesktop.layout.GroupLayout.LEADING, jSeparator3, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 223, Short.MAX_VALUE)
                                        .add(jPanel4Layout.createSequentialGroup()
                                                .add(btnImportar)
                                                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                                                .add(btnCancelar)))
                                .addContainerGap())
        );
        // Vertically: a 10-pixel separator, 3 pixels of space, then both buttons on one baseline,
        // with Cancelar fixed at 25 pixels.
        jPanel4Layout.setVerticalGroup(
                jPanel4Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                        .add(jPanel4Layout.createSequentialGroup()
                                .add(jSeparator3, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 10, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                                .add(3, 3, 3)
                                .add(jPanel4Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                                        .add(btnImportar, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .add(btnCancelar, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 25, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                                .addContainerGap())
        );

        org.jdesktop.layout.GroupLayout jPanel2Layout = new org.jdesktop.layout.GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
                jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                        .add(jPanel4, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        jPanel2Layout.setVerticalGroup(
                jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                        .add(jPanel2Layout.createSequentialGroup()
                                .add(jPanel4, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        getContentPane().add(jPanel2, java.awt.BorderLayout.SOUTH);

        pnlCorpo.setBackground(new java.awt.Color(255, 255, 255));

        labTitulo.setFont(new java.awt.Font("Bitstream Vera Sans", 1, 12));
        labTitulo.setText("IMPORTAR REQUISI\u00c7\u00d5ES");

        jLabel1.setFont(new java.awt.Font("Bitstream Vera Sans", 0, 11));
        jLabel1.setText("C\u00f3digo RCMS:");

        txtCodigoRcms.setText("eddyNumericField1");
        txtCodigoRcms.setDecimalFormat("");
        txtCodigoRcms.setFont(new java.awt.Font("Bitstream Vera Sans", 0, 12));
        // btnImportarActionPerformed reads the value back through getDoubleValue and converts it
        // to int.
        txtCodigoRcms.setIntegerOnly(true);
        txtCodigoRcms.setName("VALOR");
        txtCodigoRcms.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                txtCodigoRcmsActionPerformed(evt);
            }
        });

        labTitulo1.setFont(new java.awt.Font("Dialog", 1, 14));
        // The icon must be on the classpath at /img/ic_importExport.gif: getResource returns null
        // otherwise and new ImageIcon(null) throws, so the dialog can't be built.
        labTitulo1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/img/ic_importExport.gif")));

        org.jdesktop.layout.GroupLayout pnlCorpoLayout = new org.jdesktop.layout.GroupLayout(pnlCorpo);
        pnlCorpo.setLayout(pnlCorpoLayout);
        // The field column grows from 164 pixels with no upper cap beside the icon, and a fixed
        // 27-pixel right margin closes the row.
        pnlCorpoLayout.setHorizontalGroup(
                pnlCorpoLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                        .add(pnlCorpoLayout.createSequentialGroup()
                                .addContainerGap()
                                .add(pnlCorpoLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                                        .add(pnlCorpoLayout.createSequentialGroup()
                                                .add(pnlCorpoLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                                                        .add(jLabel1)
                                                        .add(txtCodigoRcms, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 164, Short.MAX_VALUE))
                                                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                                                .add(labTitulo1))
                                        .add(labTitulo))
                                .add(27, 27, 27))
        );
        // The false flag keeps the field-and-icon row at its preferred height; the bottom gap of
        // 24 pixels, which can grow, takes any extra height.
        pnlCorpoLayout.setVerticalGroup(
                pnlCorpoLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                        .add(pnlCorpoLayout.createSequentialGroup()
                                .addContainerGap()
                                .add(labTitulo, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 26, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                                .add(pnlCorpoLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING, false)
                                        .add(pnlCorpoLayout.createSequentialGroup()
                                                .add(jLabel1)
                                                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                                                .add(txtCodigoRcms, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                                        .add(labTitulo1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                .addContainerGap(24, Short.MAX_VALUE))
        );
        getContentPane().add(pnlCorpo, java.awt.BorderLayout.CENTER);

        pack();
    }

    /**
     * The field's action has no effect here; the typed code is read only when importing.
     */
    private void txtCodigoRcmsActionPerformed(java.awt.event.ActionEvent evt) {
        
    }

    /**
     * Disposes without touching resultado, so a caller sees the initial -1.
     */
    private void btnCancelarActionPerformed(java.awt.event.ActionEvent evt) {
        fechar();
    }

    private void btnImportarActionPerformed(java.awt.event.ActionEvent evt) {

        try {

            // intValue truncates toward zero and saturates at the int range: 12.0 gives 12 and 5e9
            // gives 2147483647. Any exception while reading the field, including a null value
            // whose intValue call throws, lands in the catch as -1.
            resultado = txtCodigoRcms.getDoubleValue().intValue();

        } catch (Exception e) {
            resultado = -1;
        }

        fechar();
    }

    /**
     * Same as the Cancelar button: dispose and leave resultado as it is.
     */
    protected void eventoF5() {
        fechar();
    }

    protected void eventoF6() {
        // The handler never reads its event, so null is accepted.
        btnImportarActionPerformed(null);
    }
    /**
     * Holds the imported code, or -1 when nothing was imported or the field couldn't be read;
     * callers read it after the dialog is disposed.
     */
    public int resultado = -1;

    /**
     * Creates new form DlgImportarRcmsLote
     */
    public DlgImportarRcmsLote(Acesso acesso) {
        this.acesso = acesso;

        initComponents();
        // The fixed size set here replaces the one pack chose, so this must follow initComponents.
        centralizar_form();

        // txtCodigoRcms exists only after initComponents, so this focus request comes last.
        txtCodigoRcms.requestFocus();

    }

    private void fechar() {

        this.dispose();
    }

    public void centralizar_form() {

        // The size is set first because the centring below reads getSize.
        this.setSize(250,175);
        
        // On a 1920 by 1080 screen, x = (1920 - 250) / 2 = 835 and y = (1080 - 175) / 2 = 452. The
        // cast applies to the difference before the int division, so an odd gap such as 1365 - 250
        // = 1115 gives 557. A screen smaller than the dialog gives negative coordinates, placing
        // it partly off-screen.
        Dimension dimension = this.getToolkit().getScreenSize();
        int x = (int) (dimension.getWidth() - this.getSize().getWidth()) / 2;
        int y = (int) (dimension.getHeight() - this.getSize().getHeight()) / 2;
        this.setLocation(x, y);

    }
}
