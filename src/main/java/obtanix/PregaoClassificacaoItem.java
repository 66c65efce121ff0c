/*
 * Shows a modal dialog where the user picks, from one process, modality, organ and exercise (and
 * optionally one phase), the items to classify next. preencherListas fills two source lists from
 * obtanix_processo_item joined with obtanix_cotacao, splitting items by their quotations'
 * classification. The two arrow labels move selected entries into listaResultado, each tagged with
 * the list it came from, and the Delete key sends them back. The button resets the quotations of
 * items that came from the already-classified list to 5000, sets resultado_final and disposes the
 * dialog. Every display Vector has a parallel id Vector, and each move touches both at the same
 * index so they stay aligned.
 */
package obtanix;

import componente.EddyConnection;
import componente.EddyLinkLabel;
import componente.EddyStatement;
import componente.HotkeyDialog;
import componente.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.WindowConstants;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Modal dialog with no owner frame; both constructors build the widgets, size and center the
 * window, and then query the database, so the lists are filled before the dialog is shown.
 */
public class PregaoClassificacaoItem extends HotkeyDialog {

    private Hashtable ht1 = new Hashtable();
    private ButtonGroup Group;
    private JButton btnClassificar;
    private JLabel jLabel10;
    private JLabel jLabel2;
    private JLabel jLabel8;
    private JLabel jLabel9;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel4;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JScrollPane jScrollPane3;
    private JSeparator jSeparator1;
    private JSeparator jSeparator3;
    private JLabel labTitulo;
    public EddyLinkLabel lbDireita;
    public EddyLinkLabel lbDireitaJaClassificados;
    private JList listaJaClassificados;
    private JList listaNaoClassificados;
    private JList listaResultado;
    private JPanel pnlCorpo;
    private JRadioButton rdMarca;
    /**
     * Connection used both by the two load queries and by the updates run from the classification
     * button.
     */
    private EddyConnection transacao;
    /**
     * Process key, quoted through Util.quotarStr when it is placed into both load queries.
     */
    private String id_processo = "";
    /**
     * Modality key, concatenated unquoted into both load queries.
     */
    private int id_modalidade = 0;

    protected void eventoF7() {
    }

    /**
     * Builds three regions on the content pane: a title header (NORTH), the three lists with their
     * arrow labels (CENTER) and the button bar (SOUTH); pack() at the end sizes the window from
     * them, and centralizar_form then sets a fixed size over it.
     */
    private void initComponents() {
        Group = new ButtonGroup();
        rdMarca = new JRadioButton();
        jPanel1 = new JPanel();
        labTitulo = new JLabel();
        jLabel2 = new JLabel();
        jPanel2 = new JPanel();
        jPanel4 = new JPanel();
        btnClassificar = new JButton();
        jSeparator3 = new JSeparator();
        pnlCorpo = new JPanel();
        jSeparator1 = new JSeparator();
        jLabel8 = new JLabel();
        jScrollPane1 = new JScrollPane();
        listaResultado = new JList();
        jScrollPane2 = new JScrollPane();
        listaJaClassificados = new JList();
        jLabel10 = new JLabel();
        jScrollPane3 = new JScrollPane();
        listaNaoClassificados = new JList();
        jLabel9 = new JLabel();
        lbDireita = new EddyLinkLabel();
        lbDireitaJaClassificados = new EddyLinkLabel();

        Group.add(rdMarca);
        rdMarca.setSelected(true);
        rdMarca.setText("Marca");
        rdMarca.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        rdMarca.setMargin(new Insets(0, 0, 0, 0));
        rdMarca.setOpaque(false);

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Imprimir");
        jPanel1.setBackground(new Color(250, 250, 255));
        jPanel1.setPreferredSize(new Dimension(100, 65));
        labTitulo.setFont(new Font("Bitstream Vera Sans", 1, 12));
        labTitulo.setText("ITENS A SEREM CLASSIFICADOS");

        jLabel2.setFont(new Font("Bitstream Vera Sans", 0, 11));
        jLabel2.setText("Selecione os itens a serem classificados no momento");

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
                .add(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
                .add(jLabel2)
                .add(GroupLayout.TRAILING, labTitulo, GroupLayout.DEFAULT_SIZE, 740, Short.MAX_VALUE))
                .addContainerGap()));
        jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
                .add(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .add(labTitulo, GroupLayout.PREFERRED_SIZE, 26, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jLabel2)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
        getContentPane().add(jPanel1, BorderLayout.NORTH);

        jPanel2.setPreferredSize(new Dimension(100, 50));
        jPanel2.setLayout(new BorderLayout());

        jPanel4.setBackground(new Color(237, 237, 237));
        jPanel4.setOpaque(false);
        btnClassificar.setFont(new Font("Bitstream Vera Sans", 0, 11));
        btnClassificar.setMnemonic('O');
        btnClassificar.setText("Módulo de classificação");
        // The button only delegates; all of its work, including the database updates, is in
        // btnClassificarActionPerformed.
        btnClassificar.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                btnClassificarActionPerformed(evt);
            }
        });

        jSeparator3.setBackground(new Color(238, 238, 238));
        jSeparator3.setForeground(new Color(183, 206, 228));
        GroupLayout jPanel4Layout = new GroupLayout(jPanel4);
        jPanel4.setLayout(jPanel4Layout);
        jPanel4Layout.setHorizontalGroup(
                jPanel4Layout.createParallelGroup(GroupLayout.LEADING)
                .add(jPanel4Layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel4Layout.createParallelGroup(GroupLayout.LEADING)
                .add(jSeparator3, GroupLayout.DEFAULT_SIZE, 752, Short.MAX_VALUE)
                .add(jPanel4Layout.createSequentialGroup()
                .add(btnClassificar)
                .addContainerGap(583, Short.MAX_VALUE)))));
        jPanel4Layout.setVerticalGroup(
                jPanel4Layout.createParallelGroup(GroupLayout.LEADING)
                .add(jPanel4Layout.createSequentialGroup()
                .add(jSeparator3, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(btnClassificar, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(10, 10, 10)));
        jPanel2.add(jPanel4, BorderLayout.CENTER);

        getContentPane().add(jPanel2, BorderLayout.SOUTH);

        pnlCorpo.setBackground(new Color(250, 250, 255));
        jSeparator1.setBackground(new Color(239, 243, 231));
        jSeparator1.setForeground(new Color(183, 206, 228));
        jLabel8.setFont(new Font("Bitstream Vera Sans", 0, 11));
        jLabel8.setText("Itens não classificados:");

        listaResultado.setFont(new Font("Bitstream Vera Sans", 0, 12));
        // Only listaResultado listens for keys, so Delete works in that list alone; the two source
        // lists can only be emptied through the arrow labels.
        listaResultado.addKeyListener(new KeyAdapter() {

            public void keyReleased(KeyEvent evt) {
                listaResultadoKeyReleased(evt);
            }
        });

        jScrollPane1.setViewportView(listaResultado);

        listaJaClassificados.setFont(new Font("Bitstream Vera Sans", 0, 12));
        jScrollPane2.setViewportView(listaJaClassificados);

        jLabel10.setFont(new Font("Bitstream Vera Sans", 0, 11));
        jLabel10.setText("Itens já classificados:");

        listaNaoClassificados.setFont(new Font("Bitstream Vera Sans", 0, 12));
        jScrollPane3.setViewportView(listaNaoClassificados);

        jLabel9.setFont(new Font("Bitstream Vera Sans", 0, 11));
        jLabel9.setText("Itens a serem classificados:");

        lbDireita.setBackground(new Color(255, 255, 255));
        // getResource is given an absolute classpath path, so the image must be packaged at
        // /img/rightArrow.gif for the ImageIcon to load.
        lbDireita.setIcon(new ImageIcon(getClass().getResource("/img/rightArrow.gif")));
        lbDireita.setFont(new Font("Dialog", 1, 11));
        lbDireita.setName("FORNECEDOR");
        lbDireita.setOpaque(false);
        // The upper arrow moves entries from listaNaoClassificados; the lower one
        // (lbDireitaJaClassificados) moves entries from listaJaClassificados.
        lbDireita.addMouseListener(new MouseAdapter() {

            public void mouseClicked(MouseEvent evt) {
                lbDireitaMouseClicked(evt);
            }
        });

        lbDireitaJaClassificados.setBackground(new Color(255, 255, 255));
        lbDireitaJaClassificados.setIcon(new ImageIcon(getClass().getResource("/img/rightArrow.gif")));
        lbDireitaJaClassificados.setFont(new Font("Dialog", 1, 11));
        lbDireitaJaClassificados.setName("FORNECEDOR");
        lbDireitaJaClassificados.setOpaque(false);
        lbDireitaJaClassificados.addMouseListener(new MouseAdapter() {

            public void mouseClicked(MouseEvent evt) {
                lbDireitaJaClassificadosMouseClicked(evt);
            }
        });

        GroupLayout pnlCorpoLayout = new GroupLayout(pnlCorpo);
        pnlCorpo.setLayout(pnlCorpoLayout);
        pnlCorpoLayout.setHorizontalGroup(
                pnlCorpoLayout.createParallelGroup(GroupLayout.LEADING)
                .add(pnlCorpoLayout.createSequentialGroup()
                .add(pnlCorpoLayout.createParallelGroup(GroupLayout.LEADING)
                .add(pnlCorpoLayout.createSequentialGroup()
                .addContainerGap()
                .add(jLabel8)
                .add(222, 222, 222))
                .add(pnlCorpoLayout.createSequentialGroup()
                .addContainerGap()
                .add(pnlCorpoLayout.createParallelGroup(GroupLayout.LEADING)
                .add(pnlCorpoLayout.createSequentialGroup()
                .add(jLabel10)
                .add(224, 224, 224))
                .add(jScrollPane3, GroupLayout.DEFAULT_SIZE, 353, Short.MAX_VALUE)
                .add(jScrollPane2, GroupLayout.DEFAULT_SIZE, 353, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(pnlCorpoLayout.createParallelGroup(GroupLayout.TRAILING, false)
                .add(lbDireita, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .add(lbDireitaJaClassificados, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .add(8, 8, 8)))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(pnlCorpoLayout.createParallelGroup(GroupLayout.LEADING)
                .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 352, Short.MAX_VALUE)
                .add(jLabel9))
                .addContainerGap())
                .add(jSeparator1, GroupLayout.DEFAULT_SIZE, 764, Short.MAX_VALUE));
        pnlCorpoLayout.setVerticalGroup(
                pnlCorpoLayout.createParallelGroup(GroupLayout.LEADING)
                .add(pnlCorpoLayout.createSequentialGroup()
                .add(jSeparator1, GroupLayout.PREFERRED_SIZE, 2, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(pnlCorpoLayout.createParallelGroup(GroupLayout.BASELINE)
                .add(jLabel8)
                .add(jLabel9))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(pnlCorpoLayout.createParallelGroup(GroupLayout.LEADING)
                .add(GroupLayout.TRAILING, pnlCorpoLayout.createSequentialGroup()
                .add(lbDireita, GroupLayout.DEFAULT_SIZE, 117, Short.MAX_VALUE)
                .add(26, 26, 26)
                .add(lbDireitaJaClassificados, GroupLayout.DEFAULT_SIZE, 117, Short.MAX_VALUE))
                .add(pnlCorpoLayout.createSequentialGroup()
                .add(jScrollPane3, GroupLayout.DEFAULT_SIZE, 117, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jLabel10)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jScrollPane2, GroupLayout.DEFAULT_SIZE, 117, Short.MAX_VALUE))
                .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 260, Short.MAX_VALUE))
                .add(20, 20, 20)));
        getContentPane().add(pnlCorpo, BorderLayout.CENTER);

        pack();
    }

    // Delete devolve os itens selecionados para a lista de origem
    private void listaResultadoKeyReleased(KeyEvent evt) {
        // Moves each selected result entry back to the list its flag names, appending it at the
        // end, not at its earlier position.
        if (evt.getKeyCode() == KeyEvent.VK_DELETE) {
            int indices[] = listaResultado.getSelectedIndices();

            // getSelectedIndices returns ascending indices, and each removal shifts the later
            // entries down by one, so indices[i] - i is where the i-th selected entry now sits;
            // for the selection [1, 3, 4] the removals hit 1, 2 and 2.
            for (int i = 0; i < indices.length; i++) {
                int[] aux_vet = htResultado.get(indices[i] - i);
                // Flag 1 means the entry came from listaJaClassificados and flag 0 means it came
                // from listaNaoClassificados; the id in slot 0 goes back into the matching id
                // Vector.
                if (aux_vet[1] == 1) {
                    jaClassificados.add(resultado.get(indices[i] - i));
                    htJaClassificados.add(htResultado.get(indices[i] - i)[0]);
                } else {
                    naoClassificados.add(resultado.get(indices[i] - i));
                    htNaoClassificados.add(htResultado.get(indices[i] - i)[0]);
                }
                // Both removals come after the copies, because once they run, the same index names
                // the next entry.
                resultado.remove(indices[i] - i);
                htResultado.remove(indices[i] - i);
            }

            // All three JLists are given the changed Vectors again, because changing a Vector does
            // not refresh a JList built from it.
            listaNaoClassificados.setListData(naoClassificados);
            listaJaClassificados.setListData(jaClassificados);
            listaResultado.setListData(resultado);
        }
    }

    /**
     * Appends each selected entry and its id to the end of the result Vectors, so the result list
     * shows entries in the order they were moved.
     */
    private void lbDireitaJaClassificadosMouseClicked(MouseEvent evt) {
        int[] indices = listaJaClassificados.getSelectedIndices();

        for (int i = 0; i < indices.length; i++) {
            resultado.add(jaClassificados.get(indices[i]));
            int[] aux_vet = new int[2];
            aux_vet[0] = (Integer) htJaClassificados.get(indices[i]);
            // A flag of 1 makes btnClassificarActionPerformed reset this item's quotations to
            // classification 5000, and it makes Delete return the item to listaJaClassificados.
            aux_vet[1] = 1; // marca tipo do item (ja classificados ou nao classificados)
            htResultado.add(aux_vet);
        }
        // Refreshed before the removals below; the result list does not depend on them.
        listaResultado.setListData(resultado);

        // Removal waits until every selected entry has been copied, because the copy loop reads
        // with the original indices; each removal shifts the later entries down, hence indices[i]
        // - i, for example selections 0 and 2 become removals at 0 and 1.
        for (int i = 0; i < indices.length; i++) {
            jaClassificados.remove(indices[i] - i);
            htJaClassificados.remove(indices[i] - i);

        }
        listaJaClassificados.setListData(jaClassificados);
    }

    /**
     * Same flow as the already-classified arrow, but it reads from listaNaoClassificados and tags
     * each entry with flag 0, so the classification button issues no update for it.
     */
    private void lbDireitaMouseClicked(MouseEvent evt) {
        int[] indices = listaNaoClassificados.getSelectedIndices();

        for (int i = 0; i < indices.length; i++) {
            resultado.add(naoClassificados.get(indices[i]));
            int[] aux_vet = new int[2];
            aux_vet[0] = (Integer) htNaoClassificados.get(indices[i]);
            aux_vet[1] = 0; // marca tipo do item (ja classificados ou nao classificados)
            htResultado.add(aux_vet);
        }
        listaResultado.setListData(resultado);

        // This follows the same shift-by-i removal as lbDireitaJaClassificadosMouseClicked. Copying
        // and removing must stay in separate loops.
        for (int i = 0; i < indices.length; i++) {
            naoClassificados.remove(indices[i] - i);
            htNaoClassificados.remove(indices[i] - i);

        }
        listaNaoClassificados.setListData(naoClassificados);
    }


    /**
     * With an empty result list it only shows an error and keeps the dialog open.
     */
    private void btnClassificarActionPerformed(ActionEvent evt) {
        if (htResultado.size() > 0) {
            // Set before the updates so it is already true if none fails; a failure sets it back
            // to false.
            resultado_final = true;

            for (int i = 0; i < htResultado.size(); i++) {
                // Only flag-1 items, the ones moved from the already-classified list, are written;
                // flag-0 items pass through with no database change.
                if (htResultado.get(i)[1] == 1) {
                    // Puts every quotation of the item back to 5000 unless it is at 10000; the
                    // load query counts an item with such quotations as not yet classified.
                    String sql = "update obtanix_cotacao set classificacao = 5000 \n" +
                            "where id_processo_item = " + htResultado.get(i)[0] + "\n" +
                            "and classificacao <> 10000 ";
                    // Each update runs in its own statement. A failure is shown and the dialog
                    // stays open, without a result.
                    try (EddyStatement s = new EddyStatement(transacao, transacao.getSgbd())) {
                        s.executeUpdate(sql);
                        s.close();
                    } catch (Exception e) {
                        Util.erro("Falha ao preparar os itens para classificação!", e);
                        resultado_final = false;
                        return;
                    }
                }
            }
            // Reached only when every update succeeded, or when no item needed one.
            fechar();
        } else {
            Util.mensagemErro("Nenhum item selecionado para classificação!");
        }
    }

    /**
     * F5 closes without classifying; resultado_final keeps whatever value it had, which is false
     * unless the button already ran without a failure.
     */
    protected void eventoF5() {
        fechar();
    }

    protected void eventoF6() {
    }
    /**
     * Display text ("ordem - descricao") of the items not yet classified; htNaoClassificados holds
     * each one's id at the same index.
     */
    private Vector naoClassificados = new Vector();
    /**
     * Display text of the already-classified items; htJaClassificados holds their ids at the same
     * index.
     */
    private Vector jaClassificados = new Vector();
    /**
     * Display text of the chosen items, in the order they were moved; it lines up by index with
     * htResultado.
     */
    public Vector resultado = new Vector();
    private Vector htNaoClassificados = new Vector();
    private Vector htJaClassificados = new Vector();
    /**
     * One int[2] per entry of resultado: slot 0 is the id of the process item, slot 1 is the
     * source flag (1 from the already-classified list, 0 from the other one).
     */
    public Vector<int[]> htResultado = new Vector();
    /**
     * True only after the classification button has run its updates with no failure.
     */
    public boolean resultado_final = false;
    public JComboBox cmbItens = new JComboBox();
    /**
     * Left at 0 by the three-argument constructor, and a value of 0 adds no phase filter to the
     * queries.
     */
    private int fase;

    /**
     * fase: quando diferente de zero, filtra os itens pela fase
     */
    public PregaoClassificacaoItem(EddyConnection transacao, String id_processo, int id_modalidade) {
        // The null owner makes the dialog ownerless, and the true argument makes it modal.
        super((Frame) null, true);
        this.transacao = transacao;
        this.id_processo = id_processo;
        this.id_modalidade = id_modalidade;
        // initComponents must come first, since centralizar_form and preencherListas both use the
        // widgets it creates.
        initComponents();
        centralizar_form();
        preencherListas();
    }

    public PregaoClassificacaoItem(EddyConnection transacao, String id_processo, int id_modalidade, int fase) {
        super((Frame) null, true);
        this.transacao = transacao;
        this.id_processo = id_processo;
        this.id_modalidade = id_modalidade;
        this.fase = fase;
        initComponents();
        centralizar_form();
        preencherListas();
    }

    /**
     * Rebuilds both source lists from the database; clearing first keeps a second call from adding
     * every row twice.
     */
    private void preencherListas() {

        naoClassificados.clear();
        htNaoClassificados.clear();

        String and_fase = "";
        // For example, a fase of 2 adds the line "and lpi.fase = 2" to both queries, just before
        // their order by.
        if (fase != 0) {
            and_fase = "\nand lpi.fase = " + fase;

        }

        // An item is not yet classified when ja_classificado is null and at least one of its
        // quotations is at 5000 or 10000; the join repeats items, and the distinct over id and
        // text removes the repeats.
        String sql = "select distinct(lpi.id_processo_item), lpi.ordem||' - '||lpi.descricao \n" +
                "from obtanix_processo_item lpi \n" +
                "inner join obtanix_cotacao lc on (lpi.id_processo_item = lc.id_processo_item) \n" +
                "where lpi.id_processo = " + Util.quotarStr(id_processo) +
                "\nand lpi.id_modalidade = " + id_modalidade +
                "\nand lpi.id_orgao = " + Util.quotarStr(Global.Orgao.id) +
                "\nand lpi.id_exercicio = " + Global.exercicio +
                "\nand lpi.ja_classificado is null " +
                "\nand lc.classificacao in (5000,10000) " +
                and_fase +
                "\norder by 2, 1";


        try (EddyStatement s = transacao.createEddyStatement()) {
            ResultSet qry = s.executeQuery(sql);
            int i = 0;

            // Text (column 2) and id (column 1) are added together, so each item's id lands at the
            // same index as its text.
            while (qry.next()) {
                naoClassificados.add(qry.getString(2));
                htNaoClassificados.add(qry.getInt(1));
            }
            qry.getStatement().close();
        } catch (Exception e) {
            Util.erro("Falha ao carregar os itens não classificados!", e);

        }

        jaClassificados.clear();
        htJaClassificados.clear();

        // Takes items with a quotation outside 5000 and 10000, without the ja_classificado filter;
        // an item whose quotations hold both kinds of value matches both queries and so shows in
        // both lists.
        sql = "select distinct(lpi.id_processo_item), lpi.ordem||' - '||lpi.descricao \n" +
                "from obtanix_processo_item lpi\n" +
                "inner join obtanix_cotacao lc on (lpi.id_processo_item = lc.id_processo_item) \n" +
                "where lpi.id_processo = " + Util.quotarStr(id_processo) +
                "\nand lpi.id_modalidade = " + id_modalidade +
                "\nand lpi.id_orgao = " + Util.quotarStr(Global.Orgao.id) +
                "\nand lpi.id_exercicio = " + Global.exercicio +
                "\nand lc.classificacao not in (5000,10000) " +
                and_fase +
                "\norder by 2, 1";



        try (EddyStatement s = transacao.createEddyStatement()) {
            ResultSet qry = s.executeQuery(sql);
            int i = 0;

            while (qry.next()) {
                jaClassificados.add(qry.getString(2));
                htJaClassificados.add(qry.getInt(1));
            }
            qry.getStatement().close();  
        } catch (Exception e) {
            Util.erro("Falha ao carregar os itens já classificados!", e);

        }

        // The JLists are only given their data here, after both queries, so a failure in either
        // still shows whatever was loaded.
        listaNaoClassificados.setListData(naoClassificados);
        listaJaClassificados.setListData(jaClassificados);


    }

    private void fechar() {
        this.dispose();
    }

    /**
     * Sets a fixed 800 by 500 size and centers the window on the screen; for a 1920 by 1080 screen
     * x = (1920 - 800) / 2 = 560 and y = (1080 - 500) / 2 = 290.
     */
    public void centralizar_form() {
        setSize(800, 500);

        Dimension dimension = getToolkit().getScreenSize();
        // The cast applies to the difference, and the division that follows is integer division,
        // so an odd gap rounds down: 1366 - 800 = 566 gives 283.
        int x = (int) (dimension.getWidth() - getSize().getWidth()) / 2;
        int y = (int) (dimension.getHeight() - getSize().getHeight()) / 2;

        setLocation(x, y);
    }
}
