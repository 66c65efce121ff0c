/*
 * Drives the judgment screen end to end through Swing. processo inserts a process with three
 * bidders and one quote per item and bidder, and abrir builds the screen and answers its process
 * search. Each test then reads the winners grid, works the Ajuste Manual tab or clicks the bottom
 * buttons, and checks VENCEDOR, FRUSTADO and VL_LICITADO in the database. limpar prepares the
 * connection reached through Teste.acesso() and clears the recorded messages. fechar disposes the
 * frames collected in janelas and then rolls that connection back. Steps that may open a modal
 * dialog are posted with Teste.executar; reads and direct edits go through Teste.agora.
 */
package obtanix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * JulgamentoCad opened as the menu does (no key: the process search comes up), on processes made
 * here. Suppliers 1-3 come from db/exemplo.sql.
 */
class JulgamentoCadTest {

    /**
     * Counter folded into each new process id, so processes made within the same second still get
     * different ids.
     */
    private static int serie;
    /** Per item: CAFE ties suppliers 2 and 3, BOLO goes to 1 (3 quoted 0), ARROZ to 2. */
    private static final double[][] POR_ITEM = { { 10, 5, 4.5, 4.5 }, { 4, 2, 3, 0 }, { 2, 100, 90, 95 } };
    /** Global: totals 20 (supplier 1) and 24 (2); 3 is cheapest on CAFE but did not quote BOLO. */
    private static final double[][] GLOBAL = { { 10, 1, 0.9, 0.5 }, { 5, 2, 3, 0 } };
    /**
     * Item descriptions by row of the price tables; processo reads DESCRICOES[i] for row i, so a
     * price table can have at most three rows.
     */
    private static final String[] DESCRICOES = { "CAFE", "BOLO", "ARROZ" };
    /**
     * Frames opened by abrir; fechar disposes each of them after every test.
     */
    private final List<JFrame> janelas = new ArrayList<JFrame>();

    /**
     * Teste.acesso() runs before any helper reads Global.exercicio or Global.Orgao.id, and the
     * recorded messages are emptied so message checks only see what this test produced.
     */
    @BeforeEach
    void limpar() throws Exception {
        Teste.acesso();
        Teste.mensagens.clear();
    }

    /**
     * Frames are disposed first, then the shared connection is rolled back, discarding what the
     * test left uncommitted on it.
     */
    @AfterEach
    void fechar() throws Exception {
        Teste.agora(() -> janelas.forEach(JFrame::dispose));
        Teste.acesso().getEddyConexao().rollback();
    }

    /** A process with items and bidders 1-3 quoting precos[item] = {quantity, price 1, 2, 3}. */
    private static String processo(int tipoJulgamento, double[][] precos) throws Exception {
        // The id is 7, then five digits of epoch seconds, then two of serie: at a second ending in
        // 12345 with serie 3 it is 71234503. The same text is stored as ID_PROCESSO and PROCESSO,
        // and the leading 7 keeps it apart from the 6-prefixed ids of MemorialCadTest.
        String id = String.format("7%05d%02d", System.currentTimeMillis() / 1000 % 100000, serie++ % 100);
        Teste.executar("insert into OBTANIX_PROCESSO (ID_PROCESSO, ID_MODALIDADE, ID_EXERCICIO, ID_ORGAO, PROCESSO, OBJETO, TIPO_JULGAMENTO) "
                + "values (?, 7, ?, ?, ?, 'TESTE JULGAMENTO', ?)", id, Global.exercicio, Global.Orgao.id, id, tipoJulgamento);
        // Each of the three suppliers is registered as a bidder of the new process.
        for (int f = 1; f <= 3; f++) {
            Teste.executar("insert into OBTANIX_PROPONENTE (ID_FORNECEDOR, ID_ORGAO, ID_EXERCICIO, ID_MODALIDADE, ID_PROCESSO) values (?, ?, ?, 7, ?)",
                    f, Global.Orgao.id, Global.exercicio, id);
        }
        for (int i = 0; i < precos.length; i++) {
            // Item id is the process id times ten plus the row, e.g. 712345030 for the first item
            // of 71234503; the largest possible, 799999992, still fits an int.
            int item = Integer.parseInt(id) * 10 + i;
            Teste.executar("insert into OBTANIX_PROCESSO_ITEM (ID_PROCESSO_ITEM, ID_PROCESSO, ID_MODALIDADE, ID_EXERCICIO, ID_ORGAO, ORDEM, DESCRICAO, QUANTIDADE) "
                    + "values (?, ?, 7, ?, ?, ?, ?, ?)", item, id, Global.exercicio, Global.Orgao.id, i + 1, DESCRICOES[i], precos[i][0]);
            // Each supplier gets one quote per item with precos[i][f] as unit price and the item's
            // quantity, and VENCEDOR starts at 0 so nothing counts as judged yet.
            for (int f = 1; f <= 3; f++) {
                Teste.executar("insert into OBTANIX_COTACAO (ID_PROCESSO_ITEM, ID_FORNECEDOR, ID_PROCESSO, ID_MODALIDADE, ID_EXERCICIO, ID_ORGAO, "
                        + "VL_UNITARIO, QUANTIDADE, CLASSIFICACAO, VENCEDOR) values (?, ?, ?, 7, ?, ?, ?, ?, 5000, 0)",
                        item, f, id, Global.exercicio, Global.Orgao.id, precos[i][f], precos[i][0]);
            }
        }
        return id;
    }

    /** Opens the screen in a window and picks the process in the search that comes up. */
    private JulgamentoCad abrir(String id) throws Exception {
        // One-element array lets the posted lambda hand the screen back to this thread.
        JulgamentoCad[] tela = new JulgamentoCad[1];
        // Posted rather than run at once, because the constructor with a null key brings up the
        // modal process search; escolherProcesso answers it, and only then does the constructor
        // return and fill tela[0], which esperar waits for.
        Teste.executar(() -> {
            try {
                JulgamentoCad t = new JulgamentoCad(Teste.acesso(), null);
                janelas.add(Teste.emJanela(t, 900, 600));
                tela[0] = t;
            } catch (Exception e) {
                // A Runnable cannot throw checked exceptions, so construction failures are
                // rethrown unchecked.
                throw new RuntimeException(e);
            }
        });
        Teste.escolherProcesso(id);
        Teste.esperar(() -> tela[0] != null);
        return tela[0];
    }

    private static JTable tabela(JulgamentoCad tela, int i) {
        return Teste.todos(tela, JTable.class).get(i);
    }

    /** Shows the Ajuste Manual tab and returns its grid. */
    private static JTable ajusteManual(JulgamentoCad tela) throws Exception {
        // Ajuste Manual is tab 1 of the tabbed pane; tab 0 holds the winners grid.
        Teste.agora(() -> Teste.achar(tela, JTabbedPane.class).setSelectedIndex(1));
        return tabela(tela, 1);
    }

    /** Waits for the winners grid to hold n rows and returns them as "supplier|item|description". */
    private static List<String> vencedores(JulgamentoCad tela, int n) throws Exception {
        // Waiting for the exact count lets the judgment fill the grid before it is read; a tie
        // adds a row, so POR_ITEM gives 4 rows for 3 items.
        Teste.esperar(() -> tabela(tela, 0).getRowCount() == n);
        List<String> l = new ArrayList<String>();
        Teste.agora(() -> {
            JTable t = tabela(tela, 0);
            for (int i = 0; i < n; i++) {
                // Columns 0 to 2 are supplier name, item order and description, joined with a bar.
                l.add(t.getValueAt(i, 0) + "|" + t.getValueAt(i, 1) + "|" + t.getValueAt(i, 2));
            }
        });
        return l;
    }

    private static String nome(int fornecedor) throws Exception {
        // Tests compare grid text with names read here, not with literals, so they follow whatever
        // names the sample data holds.
        return (String) Teste.valor("select NOME from FORNECEDOR where ID_FORNECEDOR = ? and ID_ORGAO = ?", fornecedor, Global.Orgao.id);
    }

    private static void link(JulgamentoCad tela, String texto) throws Exception {
        JLabel l = Teste.achar(tela, JLabel.class, texto);
        // A synthetic single left-button click, posted with Teste.executar since a link may open a
        // modal dialog.
        Teste.executar(() -> l.dispatchEvent(new MouseEvent(l, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1)));
    }

    private static void botao(JulgamentoCad tela, String texto) throws Exception {
        JButton b = Teste.achar(tela, JButton.class, texto);
        // doClick is posted rather than run in place, as Salvar & Fechar may ask a question in a
        // modal dialog.
        Teste.executar(b::doClick);
    }

    /** Ajuste Manual: selects the row, Alterar, clicks the check box of the column, Salvar. */
    private static void ajustar(JulgamentoCad tela, int linha, int coluna) throws Exception {
        JTable t = ajusteManual(tela);
        // The grid fills after the tab is shown, so the row must exist before it is selected.
        Teste.esperar(() -> t.getRowCount() > linha);
        Teste.agora(() -> t.setRowSelectionInterval(linha, linha));
        link(tela, "Alterar");
        Teste.agora(() -> {
            // The cell editor is a button, so doClick toggles the check box of that column on the
            // row.
            t.editCellAt(linha, coluna);
            ((AbstractButton) t.getEditorComponent()).doClick();
        });
        link(tela, "Salvar");
        // The save has finished once editing has stopped and the Salvar link is disabled again.
        Teste.esperar(() -> !t.isEditing() && !Teste.achar(tela, JLabel.class, "Salvar").isEnabled());
    }

    /** Picks the supplier in the Proponente combo. */
    private static void proponente(JulgamentoCad tela, int fornecedor) throws Exception {
        JComboBox<?> cmb = Teste.achar(tela, JComboBox.class);
        String nome = nome(fornecedor);
        Teste.agora(() -> {
            // Combo entries end with the supplier name, so a suffix match is used; the loop never
            // breaks, so with several matches the last one is selected, and with none the
            // selection stays as it was.
            for (int i = 0; i < cmb.getItemCount(); i++) {
                if (cmb.getItemAt(i).toString().endsWith(nome)) {
                    cmb.setSelectedIndex(i);
                }
            }
        });
    }

    private static int vencedor(String id, String descricao, int fornecedor) throws Exception {
        // VENCEDOR of one supplier's quote on the item with that description: the tests read 0
        // before any save, 2 for a stored winner and 1 for a quote that lost.
        return ((Number) Teste.valor("select C.VENCEDOR from OBTANIX_COTACAO C join OBTANIX_PROCESSO_ITEM I on I.ID_PROCESSO_ITEM = C.ID_PROCESSO_ITEM "
                + "where C.ID_PROCESSO = ? and I.DESCRICAO = ? and C.ID_FORNECEDOR = ?", id, descricao, fornecedor)).intValue();
    }

    private static Number licitado(String id) throws Exception {
        // Null until a judgment is saved, as the Cancelar test and the declined save assert.
        return (Number) Teste.valor("select VL_LICITADO from OBTANIX_PROCESSO where ID_PROCESSO = ?", id);
    }

    private static void salvarEFechar(JulgamentoCad tela) throws Exception {
        botao(tela, "Salvar & Fechar");
        Teste.esperar(() -> !tela.isVisible());
    }

    /**
     * POR_ITEM winners: ARROZ to supplier 2 at 90, BOLO to 1 at 2, and CAFE tied at 4.5 between 2
     * and 3, giving four rows listed from item 3 down to item 1; the two CAFE rows have no fixed
     * order, hence containsAll.
     */
    @Test
    void vencedoresPorItemComEmpate() throws Exception {
        JulgamentoCad tela = abrir(processo(0, POR_ITEM));
        List<String> l = vencedores(tela, 4);
        assertEquals(nome(2) + "|3|ARROZ", l.get(0));
        assertEquals(nome(1) + "|2|BOLO", l.get(1));
        assertTrue(l.subList(2, 4).containsAll(List.of(nome(2) + "|1|CAFE", nome(3) + "|1|CAFE")), l.toString());
        botao(tela, "Cancelar");
    }

    /**
     * Global winner: supplier 1 with 10*1 + 5*2 = 20 beats supplier 2 with 10*0.9 + 5*3 = 24;
     * supplier 3 quoted 0 for BOLO, so it gets no Ajuste Manual row although its CAFE price is
     * lowest. Column 2 of that grid is the winner mark.
     */
    @Test
    void vencedorGlobalEOMenorTotalDeQuemCotouTudo() throws Exception {
        JulgamentoCad tela = abrir(processo(1, GLOBAL));
        assertEquals(List.of(nome(1) + "|2|BOLO", nome(1) + "|1|CAFE"), vencedores(tela, 2));
        // Ajuste Manual: one row per supplier that quoted every item, with its total
        JTable t = ajusteManual(tela);
        Teste.esperar(() -> t.getRowCount() == 2);
        assertEquals(List.of(nome(1), 20.0, true), List.of(t.getValueAt(0, 0), t.getValueAt(0, 1), t.getValueAt(0, 2)));
        assertEquals(List.of(nome(2), 24.0), List.of(t.getValueAt(1, 0), t.getValueAt(1, 1)));
        botao(tela, "Cancelar");
    }

    /**
     * Item sorts by item order ascending (1 first, 3 last), Fornecedor puts the alphabetically
     * first supplier name on top, and Descrição puts ARROZ first. The listener records, for each
     * model change, whether it ran on the event dispatch thread; at least one change must be seen
     * and none off that thread.
     */
    @Test
    void linksOrdenamPorItemFornecedorEDescricao() throws Exception {
        JulgamentoCad tela = abrir(processo(0, POR_ITEM));
        vencedores(tela, 4);
        // the winners grid is changed on the event thread only
        List<Boolean> naThreadDeEventos = Collections.synchronizedList(new ArrayList<Boolean>());
        Teste.agora(() -> tabela(tela, 0).getModel().addTableModelListener(e -> naThreadDeEventos.add(SwingUtilities.isEventDispatchThread())));
        link(tela, "Item");
        Teste.esperar(() -> tabela(tela, 0).getRowCount() == 4 && tabela(tela, 0).getValueAt(0, 1).equals(1)
                && tabela(tela, 0).getValueAt(3, 1).equals(3));
        link(tela, "Fornecedor");
        // The expected first row is the smallest of the three names in String order.
        String primeiro = List.of(nome(1), nome(2), nome(3)).stream().sorted().findFirst().get();
        Teste.esperar(() -> tabela(tela, 0).getRowCount() == 4 && primeiro.equals(tabela(tela, 0).getValueAt(0, 0)));
        link(tela, "Descrição");
        Teste.esperar(() -> tabela(tela, 0).getRowCount() == 4 && "ARROZ".equals(tabela(tela, 0).getValueAt(0, 2)));
        assertFalse(naThreadDeEventos.isEmpty());
        assertFalse(naThreadDeEventos.contains(false));
        botao(tela, "Cancelar");
    }

    /**
     * Stored winners (supplier 2 on every item) make the screen ask whether to judge again. Answer
     * 1 keeps them: three rows, all for supplier 2, and the save stores VL_LICITADO 10*4.5 + 4*3 +
     * 2*90 = 237. On the next visit, answer 0 judges afresh, giving four rows again, led by
     * supplier 2 on ARROZ.
     */
    @Test
    void segundaVisitaPerguntaSeJulgaDeNovo() throws Exception {
        String id = processo(0, POR_ITEM);
        // as a pregão leaves it: supplier 2 won every item, the losers' rows (read first) stay at 0
        Teste.executar("update OBTANIX_COTACAO set VENCEDOR = case when ID_FORNECEDOR = 2 then 2 else 0 end where ID_PROCESSO = ?", id);
        Teste.responder(1);
        JulgamentoCad tela = abrir(id);
        Teste.esperarMensagem("Deseja julgar os itens novamente?");
        String vencedor = nome(2) + "|";
        assertEquals(3, vencedores(tela, 3).stream().filter(v -> v.startsWith(vencedor)).count());
        salvarEFechar(tela);
        assertEquals(2, vencedor(id, "BOLO", 2));
        assertEquals(237.0, licitado(id).doubleValue(), 0.001);
        Teste.responder(0);
        tela = abrir(id);
        assertEquals(nome(2) + "|3|ARROZ", vencedores(tela, 4).get(0));
        botao(tela, "Cancelar");
    }

    /**
     * Alterar with no row selected in the Ajuste Manual grid warns instead of editing.
     */
    @Test
    void ajusteManualSemLinhaPedeItem() throws Exception {
        JulgamentoCad tela = abrir(processo(0, POR_ITEM));
        vencedores(tela, 4);
        ajusteManual(tela);
        link(tela, "Alterar");
        Teste.esperarMensagem("Selecione um item!");
        botao(tela, "Cancelar");
    }

    /**
     * In the per-item Ajuste Manual grid, column 5 is the winner mark and column 6 the failed
     * mark, both for the supplier picked in Proponente. After saving, CAFE's VENCEDOR is 2 for
     * supplier 1 and 1 for the former tied winners 2 and 3. Supplier 1's ARROZ quote keeps
     * FRUSTADO 2 even after supplier 3 takes ARROZ.
     */
    @Test
    void ajusteManualPorItemGravaVencedorEFrustado() throws Exception {
        String id = processo(0, POR_ITEM);
        JulgamentoCad tela = abrir(id);
        vencedores(tela, 4);
        proponente(tela, 1);
        // rows by description: ARROZ, BOLO, CAFE; supplier 1 wins CAFE, then ARROZ is marked failed
        ajustar(tela, 2, 5);
        ajustar(tela, 0, 6);
        // marking a non-winner failed keeps the item's winner
        Teste.agora(() -> Teste.achar(tela, JTabbedPane.class).setSelectedIndex(0));
        assertTrue(vencedores(tela, 3).contains(nome(2) + "|3|ARROZ"));
        // supplier 3 wins ARROZ: supplier 1 stays failed on it
        proponente(tela, 3);
        ajustar(tela, 0, 5);
        salvarEFechar(tela);
        assertEquals(2, vencedor(id, "CAFE", 1));
        assertEquals(1, vencedor(id, "CAFE", 2));
        assertEquals(1, vencedor(id, "CAFE", 3));
        assertEquals(2, ((Number) Teste.valor("select C.FRUSTADO from OBTANIX_COTACAO C join OBTANIX_PROCESSO_ITEM I on I.ID_PROCESSO_ITEM = C.ID_PROCESSO_ITEM "
                + "where C.ID_PROCESSO = ? and I.DESCRICAO = 'ARROZ' and C.ID_FORNECEDOR = 1", id)).intValue());
    }

    /**
     * Supplier 2 is stored as winner and kept by answering 1, so its row shows total 24 and the
     * winner mark. Column 3 marks supplier 1 failed and leaves supplier 2 winning. Ticking column
     * 2 on supplier 1's row then moves the win, so the save stores 2 on supplier 1's quotes, 1 on
     * supplier 2's and VL_LICITADO 20.
     */
    @Test
    void ajusteManualGlobalMostraOVencedorGravadoETrocaOVencedor() throws Exception {
        String id = processo(1, GLOBAL);
        Teste.executar("update OBTANIX_COTACAO set VENCEDOR = case when ID_FORNECEDOR = 2 then 2 else 1 end where ID_PROCESSO = ?", id);
        Teste.responder(1);
        JulgamentoCad tela = abrir(id);
        vencedores(tela, 2);
        JTable t = ajusteManual(tela);
        Teste.esperar(() -> t.getRowCount() == 2);
        // Rows have no fixed order here, so supplier 2's row is found by name and supplier 1's is
        // the other one.
        int linha2 = nome(2).equals(t.getValueAt(0, 0)) ? 0 : 1;
        assertEquals(24.0, (Double) t.getValueAt(linha2, 1), 0.001);
        assertEquals(true, t.getValueAt(linha2, 2));
        // marking supplier 1 failed keeps supplier 2 the winner
        ajustar(tela, 1 - linha2, 3);
        Teste.agora(() -> Teste.achar(tela, JTabbedPane.class).setSelectedIndex(0));
        assertTrue(vencedores(tela, 2).get(0).startsWith(nome(2) + "|"));
        ajusteManual(tela);
        Teste.esperar(() -> Boolean.TRUE.equals(t.getValueAt(linha2, 2)));
        ajustar(tela, 1 - linha2, 2);
        salvarEFechar(tela);
        assertEquals(2, vencedor(id, "BOLO", 1));
        assertEquals(1, vencedor(id, "CAFE", 2));
        assertEquals(20.0, licitado(id).doubleValue(), 0.001);
    }

    /**
     * CAFE's tie makes Salvar & Fechar ask before saving, and answering 1 leaves the screen open
     * with nothing stored. The next Salvar & Fechar stores 278, the sum over all four winning
     * quotes: 10*4.5 twice for CAFE, 4*2 for BOLO and 2*90 for ARROZ. Supplier 3 is also stored as
     * a CAFE winner.
     */
    @Test
    void salvarPerguntaQuandoHaMaisDeUmVencedor() throws Exception {
        String id = processo(0, POR_ITEM);
        JulgamentoCad tela = abrir(id);
        vencedores(tela, 4);
        Teste.responder(1);
        botao(tela, "Salvar & Fechar");
        Teste.esperarMensagem("Há mais de um vencedor para um mesmo item, deseja continuar?");
        assertTrue(tela.isVisible());
        assertNull(licitado(id));
        salvarEFechar(tela);
        assertEquals(278.0, licitado(id).doubleValue(), 0.001);
        assertEquals(2, vencedor(id, "CAFE", 3));
    }

    /**
     * Salvar & Novo stores this judgment (278) and brings up the process search again; the same
     * screen then judges the global process, whose save stores 20.
     */
    @Test
    void salvarENovoGravaEJulgaOProximoProcesso() throws Exception {
        String id = processo(0, POR_ITEM);
        String global = processo(1, GLOBAL);
        JulgamentoCad tela = abrir(id);
        vencedores(tela, 4);
        botao(tela, "Salvar & Novo");
        Teste.escolherProcesso(global);
        assertEquals(278.0, licitado(id).doubleValue(), 0.001);
        assertEquals(List.of(nome(1) + "|2|BOLO", nome(1) + "|1|CAFE"), vencedores(tela, 2));
        salvarEFechar(tela);
        assertEquals(20.0, licitado(global).doubleValue(), 0.001);
    }

    /**
     * Cancelar closes without storing: VENCEDOR stays at the 0 that processo inserted and
     * VL_LICITADO stays null.
     */
    @Test
    void cancelarDesfazOJulgamento() throws Exception {
        String id = processo(1, GLOBAL);
        JulgamentoCad tela = abrir(id);
        vencedores(tela, 2);
        botao(tela, "Cancelar");
        Teste.esperar(() -> !tela.isVisible());
        assertEquals(0, vencedor(id, "CAFE", 1));
        assertNull(licitado(id));
        assertFalse(tela.isVisible());
    }
}
