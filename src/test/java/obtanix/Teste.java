package obtanix;

import componente.Acesso;
import componente.Util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * Test helpers: the session of the settings file, and a watcher that answers the program's
 * message boxes (recording their text) so that screens can be driven as a user would.
 */
public class Teste {

    /**
     * Loaded once and shared by every test in the JVM.
     */
    private static Acesso acesso;
    /** Texts of the message boxes shown so far. */
    public static final List<String> mensagens = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Button indexes, taken one per message box in the order the boxes appear. The queue is never
     * cleared, so an unused answer carries over to a later test.
     */
    private static final ConcurrentLinkedQueue<Integer> respostas = new ConcurrentLinkedQueue<Integer>();
    private static final ConcurrentLinkedQueue<String> escolhas = new ConcurrentLinkedQueue<String>();
    private static Thread vigia;

    static {
        // MouseEvent's class set-up takes the toolkit lock: done here, with no window shown, it cannot
        // deadlock with the toolkit thread handling a window's first pointer event
        try {
            Class.forName("java.awt.event.MouseEvent");
        } catch (ClassNotFoundException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Synchronized so the settings load and the watcher start happen only once.
     */
    public static synchronized Acesso acesso() throws Exception {
        if (acesso == null) {
            acesso = Principal.carregar("obtanix.properties");
            vigiar();
        }
        return acesso;
    }

    /** The next message boxes are answered with these buttons (0 = first: OK / Yes); then 0. */
    public static void responder(Integer... botoes) {
        Collections.addAll(respostas, botoes);
    }

    /** The next input dialog with a list of options takes this one (else it keeps its first). */
    public static void escolher(String opcao) {
        escolhas.add(opcao);
    }

    private static void vigiar() {
        // Checks the open boxes on the event thread every 50 ms. Any exception ends the loop for
        // good, including an interrupt or an answer index the box has no button for; later boxes
        // then stay open.
        vigia = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(50);
                    SwingUtilities.invokeAndWait(Teste::responderAbertos);
                } catch (Exception e) {
                    return;
                }
            }
        });
        // A daemon, so it never keeps the JVM alive after the tests.
        vigia.setDaemon(true);
        vigia.start();
    }

    private static void responderAbertos() {
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isShowing()) {
                JOptionPane pane = achar(w, JOptionPane.class);
                if (pane != null) {
                    // The text is recorded before clicking, once for each box answered.
                    mensagens.add(String.valueOf(pane.getMessage()));
                    List<AbstractButton> botoes = todos(pane, AbstractButton.class);
                    // the options only, not the arrows of an input dialog's list
                    botoes.removeIf(b -> SwingUtilities.getAncestorOfClass(javax.swing.JComboBox.class, b) != null
                            || SwingUtilities.getAncestorOfClass(JScrollPane.class, b) != null);
                    // An input dialog offers its options either in a combo box or in a list,
                    // depending on how many there are.
                    JComboBox<?> opcoes = achar(pane, JComboBox.class);
                    JList<?> lista = achar(pane, JList.class);
                    if (opcoes != null && !escolhas.isEmpty()) {
                        opcoes.setSelectedItem(escolhas.poll());
                    } else if (lista != null && !escolhas.isEmpty()) {
                        lista.setSelectedValue(escolhas.poll(), true);
                    }
                    Integer r = respostas.poll();
                    // With no queued answer, the first button is clicked (OK or Yes).
                    botoes.get(r == null ? 0 : r).doClick();
                }
            }
        }
    }

    /** Runs on the event thread without waiting (the action may open a modal dialog). */
    public static void executar(Runnable r) {
        SwingUtilities.invokeLater(r);
    }

    /** Runs on the event thread and waits for it. */
    public static void agora(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    public static void esperar(BooleanSupplier condicao) throws Exception {
        // After 15 s the failure lists the boxes seen so far, which often explain the cause.
        long fim = System.currentTimeMillis() + 15000;
        while (true) {
            final boolean[] ok = new boolean[1];
            // Evaluated on the event thread, since the conditions read Swing state.
            SwingUtilities.invokeAndWait(() -> ok[0] = condicao.getAsBoolean());
            if (ok[0]) {
                return;
            }
            if (System.currentTimeMillis() > fim) {
                throw new AssertionError("condição não atingida; mensagens: " + mensagens);
            }
            Thread.sleep(50);
        }
    }

    /** Waits for a showing window of the type and returns it. */
    public static <T extends Window> T janela(Class<T> tipo) throws Exception {
        final List<T> achada = new ArrayList<T>();
        esperar(() -> {
            for (Window w : Window.getWindows()) {
                if (tipo.isInstance(w) && w.isShowing()) {
                    achada.add(tipo.cast(w));
                    return true;
                }
            }
            return false;
        });
        // With several such windows, this is the first in Window.getWindows order.
        return achada.get(0);
    }

    /** Waits for the shown dialog whose content is a panel of the type and returns the panel. */
    public static <T extends Container> T painel(Class<T> tipo) throws Exception {
        Object[] achado = new Object[1];
        esperar(() -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w instanceof JDialog && tipo.isInstance(((JDialog) w).getContentPane())) {
                    achado[0] = ((JDialog) w).getContentPane();
                    return true;
                }
            }
            return false;
        });
        return tipo.cast(achado[0]);
    }

    /** The program's main window, shown. */
    public static Principal principal() throws Exception {
        Acesso a = acesso();
        Principal[] janela = new Principal[1];
        agora(() -> {
            janela[0] = new Principal(a);
            janela[0].setVisible(true);
        });
        return janela[0];
    }

    /** Clicks the item of that text in the first menu of the main window (on the event thread). */
    public static void clicarMenu(Principal janela, String texto) {
        // Only the first menu is searched. Separators come back as null items, and every item with
        // the text is clicked, not just the first.
        JMenu menu = janela.getJMenuBar().getMenu(0);
        for (int i = 0; i < menu.getItemCount(); i++) {
            JMenuItem item = menu.getItem(i);
            if (item != null && item.getText().equals(texto)) {
                item.doClick();
            }
        }
    }

    /** Selects the process in the process search (DlgBuscaProcesso) that comes up, and clicks Selecionar. */
    public static void escolherProcesso(String id) throws Exception {
        DlgBuscaProcesso busca = janela(DlgBuscaProcesso.class);
        agora(() -> {
            JTable t = achar(busca, JTable.class, "tabela");
            String processo = Util.mascarar("####/####", id);
            boolean achado = false;
            for (int i = 0; i < t.getRowCount(); i++) {
                // setRowSelectionInterval replaces the selection, so with duplicate rows the last
                // match is the one selected.
                if (t.getValueAt(i, 0).equals(processo)) {
                    t.setRowSelectionInterval(i, i);
                    achado = true;
                }
            }
            if (!achado) {
                throw new AssertionError("processo não achado na busca: " + processo);
            }
            achar(busca, JButton.class, "Selecionar").doClick();
        });
    }

    /** Shows the screen in a window of that size (on the event thread) and returns the window. */
    public static JFrame emJanela(Component tela, int largura, int altura) {
        JFrame f = new JFrame();
        f.add(tela);
        f.setSize(largura, altura);
        f.setVisible(true);
        return f;
    }

    /** Waits until a message box containing the text has been shown. */
    public static void esperarMensagem(String texto) throws Exception {
        esperar(() -> {
            // A synchronized list must be locked by hand while it is streamed, or a box recorded
            // meanwhile can break the iteration.
            synchronized (mensagens) {
                return mensagens.stream().anyMatch(m -> m.contains(texto));
            }
        });
    }

    public static <T extends Component> T achar(Container c, Class<T> tipo) {
        List<T> l = todos(c, tipo);
        return l.isEmpty() ? null : l.get(0);
    }

    /** The component of the type whose name or text is the given one. */
    public static <T extends Component> T achar(Container c, Class<T> tipo, String nomeOuTexto) {
        for (T t : todos(c, tipo)) {
            // Components other than buttons and labels match by name only.
            if (nomeOuTexto.equals(t.getName()) || texto(t).equals(nomeOuTexto)) {
                return t;
            }
        }
        // Unlike the two-argument achar, a miss here fails the test instead of returning null.
        throw new AssertionError("componente não achado: " + nomeOuTexto);
    }

    private static String texto(Component c) {
        if (c instanceof AbstractButton) {
            return String.valueOf(((AbstractButton) c).getText());
        }
        if (c instanceof javax.swing.JLabel) {
            return String.valueOf(((javax.swing.JLabel) c).getText());
        }
        return "";
    }

    public static <T extends Component> List<T> todos(Container c, Class<T> tipo) {
        List<T> l = new ArrayList<T>();
        // Depth first, each parent before its children; only this container's tree is searched.
        for (Component filho : c.getComponents()) {
            if (tipo.isInstance(filho)) {
                l.add(tipo.cast(filho));
            }
            if (filho instanceof Container) {
                l.addAll(todos((Container) filho, tipo));
            }
        }
        return l;
    }

    /** First column of the first row of a query with parameters, or null. */
    public static Object valor(String sql, Object... parametros) throws Exception {
        // Each query gets a new transaction whose connection is closed after reading, so no
        // statement stays open.
        PreparedStatement ps = preparar(acesso().novaTransacao(), sql, parametros);
        ResultSet rs = ps.executeQuery();
        // Null when no row matches, which the tests use to assert that a record was not saved.
        Object v = rs.next() ? rs.getObject(1) : null;
        ps.getConnection().close();
        return v;
    }

    /** First column of the first row of a query with parameters, as an int (a count, a status, an id). */
    public static int contar(String sql, Object... parametros) throws Exception {
        return ((Number) valor(sql, parametros)).intValue();
    }

    /** Runs a command with parameters in its own committed transaction. */
    public static int executar(String sql, Object... parametros) throws Exception {
        // Committed at once so the program's own connections see the row.
        java.sql.Connection c = acesso().novaTransacao();
        int n = preparar(c, sql, parametros).executeUpdate();
        c.commit();
        c.close();
        return n;
    }

    /** Runs a command with parameters in a transaction of its own left open: another workstation's unsaved change. */
    public static java.sql.Connection pendente(String sql, Object... parametros) throws Exception {
        // The caller must commit or roll back this transaction and close it; until then other
        // transactions don't see the change.
        java.sql.Connection c = acesso().novaTransacao();
        preparar(c, sql, parametros).executeUpdate();
        return c;
    }

    private static PreparedStatement preparar(java.sql.Connection c, String sql, Object... parametros) throws Exception {
        PreparedStatement ps = c.prepareStatement(sql);
        for (int i = 0; i < parametros.length; i++) {
            // Parameters are bound in order from index 1, and setObject leaves the SQL type to the
            // driver.
            ps.setObject(i + 1, parametros[i]);
        }
        return ps;
    }
}
