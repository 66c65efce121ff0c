/*
 * Exercises the Memorial Descritivo screen through the main window. processo and requisicao insert
 * fresh rows, and abrir opens the screen from the menu and answers its process search. The helpers
 * then drive the item grid, its links and the import, lot and price dialogs, and the tests read
 * OBTANIX_PROCESSO_ITEM, OBTANIX_MEMORIAL_RCMS, OBTANIX_LOTE_RCMS and RCMS back. The fields
 * principal, memorial and tabela carry the open screen from abrir to the helpers and to
 * fecharJanelas. fecharJanelas cancels a still visible screen and disposes every window. Ids come
 * from one shared sequence seeded from the clock, so each test works on its own process and
 * requisitions.
 */
package obtanix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import componente.EddyLinkLabel;
import componente.EddyNumericField;
import componente.Util;

import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Memorial Descritivo (MemorialCad) opened from the menu, on processes and requisitions each test
 * makes for itself.
 */
class MemorialCadTest {

    /* ids of this run: processes 6nnnnnnn, requisitions 6nnnnnnnn, requisition items 7nnnnnnnn */
    private static final AtomicInteger seq = new AtomicInteger((int) (System.currentTimeMillis() / 1000 % 1000000) * 10);

    /**
     * Main window that hosts the screen; set by abrirPeloMenu.
     */
    private Principal principal;
    /**
     * The open screen, found inside the main window's content pane; fecharJanelas cancels it if it
     * is still visible.
     */
    private MemorialCad memorial;
    /**
     * Item grid of memorial; it is looked up again whenever the screen is reopened or switches
     * process.
     */
    private JTable tabela;

    @AfterEach
    void fecharJanelas() throws Exception {
        // Cancelar runs first, so a still open screen undoes its items before every window,
        // leftover dialogs included, is disposed.
        Teste.agora(() -> {
            if (memorial != null && memorial.isVisible()) {
                Teste.achar(memorial, JButton.class, "Cancelar").doClick();
            }
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
        // Messages are cleared after each test, so the next one starts with an empty record.
        Teste.mensagens.clear();
    }

    private static String processo(int modalidade) throws Exception {
        Teste.acesso();
        // The process id is 6 followed by seven digits of the sequence, e.g. 61234571.
        // TIPO_JULGAMENTO is always 0 here; only the modality varies between tests.
        String id = String.format("6%07d", seq.incrementAndGet() % 10000000);
        Teste.executar("insert into OBTANIX_PROCESSO (ID_PROCESSO, ID_MODALIDADE, ID_EXERCICIO, ID_ORGAO, PROCESSO, OBJETO, TIPO_JULGAMENTO)"
                + " values (?, ?, ?, ?, ?, 'TESTE DO MEMORIAL', 0)", id, modalidade, Global.exercicio, Global.Orgao.id, id);
        return id;
    }

    /** A requisition with the given (material, quantity) pairs. */
    private static int requisicao(Object... itens) throws Exception {
        int n = seq.incrementAndGet();
        // Requisition id is 600000000 + n, e.g. 612345672 for n 12345672; the same n also builds
        // the ids of its items.
        int id = 600000000 + n;
        Teste.executar("insert into RCMS (ID_RCMS, ID_ORGAO, ID_EXERCICIO, EXCLUIDA, BAIXA, VIROU_OBTANIX) values (?, ?, ?, 'N', 'N', 'N')",
                id, Global.Orgao.id, Global.exercicio);
        // itens alternate material and quantity, and the pair at index i gets item id 700000000 +
        // n*10 + i. Because i steps 0, 2, 4, the last digit stays unique for up to five pairs.
        // Description and unit are copied from ESTOQUE_MATERIAL by subquery.
        for (int i = 0; i < itens.length; i += 2) {
            Teste.executar("insert into RCMS_ITEM (ID_REGRCMS, ID_RCMS, ID_ORGAO, ID_EXERCICIO, ID_MATERIAL, DESCRICAO, UNIDADE, QUANTIDADE) values (?, ?, ?, ?, ?,"
                    + " (select NOME from ESTOQUE_MATERIAL where ID_MATERIAL = ?), (select UNIDADE from ESTOQUE_MATERIAL where ID_MATERIAL = ?), ?)",
                    700000000 + n * 10 + i, id, Global.Orgao.id, Global.exercicio, itens[i], itens[i], itens[i], itens[i + 1]);
        }
        return id;
    }

    /** Opens "Memorial Descritivo" from the menu and picks the process in the search. */
    private void abrir(String id) throws Exception {
        abrirPeloMenu();
        Teste.escolherProcesso(id);
        // memorial is assigned inside the wait, so it is set as soon as the screen appears in the
        // content pane.
        Teste.esperar(() -> (memorial = Teste.achar(principal.getContentPane(), MemorialCad.class)) != null);
        tabela = Teste.achar(memorial, JTable.class);
    }

    /** The main window, then "Memorial Descritivo" in its menu (later, since the process search is modal). */
    private void abrirPeloMenu() throws Exception {
        principal = Teste.principal();
        Teste.executar(() -> Teste.clicarMenu(principal, "Memorial Descritivo"));
    }

    /** Clicks a link of the screen (later, since it may open a modal dialog). */
    private void clicar(String link) {
        // The link is looked up now and only the click is posted.
        EddyLinkLabel l = Teste.achar(memorial, EddyLinkLabel.class, link);
        Teste.executar(() -> clique(l));
    }

    private static void clique(EddyLinkLabel l) {
        // MOUSE_CLICKED at (5, 5) with click count 1, delivered straight to the label's listeners.
        l.dispatchEvent(new MouseEvent(l, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false));
    }

    /** Inserts a row with the material code and quantity typed, and saves it. */
    private void inserir(String codigo, String quantidade) throws Exception {
        Teste.agora(() -> {
            // The row index is taken before Inserir, so it addresses the row that Inserir appends.
            // Column 1 takes the masked material code (101.0001 is stored as 1010001). Column 3
            // takes the quantity with a decimal comma, so 10,5 is stored as 10.5.
            int linha = tabela.getRowCount();
            clique(Teste.achar(memorial, EddyLinkLabel.class, "Inserir"));
            tabela.setValueAt(codigo, linha, 1);
            tabela.setValueAt(quantidade, linha, 3);
        });
        // Salvar goes through clicar, because a refused row opens a warning dialog.
        clicar("Salvar");
    }

    private void selecionar(int linha) throws Exception {
        // Selects the row through column 0 with neither toggle nor extend, replacing any earlier
        // selection.
        Teste.agora(() -> tabela.changeSelection(linha, 0, false, false));
    }

    private void salvarEFechar() throws Exception {
        // The click is posted because saving shows the ordering confirmation; the save is done
        // once the screen has left the content pane.
        Teste.executar(() -> Teste.achar(memorial, JButton.class, "Salvar & Fechar").doClick());
        Teste.esperarMensagem("Confirmando a ordem dos itens");
        Teste.esperar(() -> Teste.achar(principal.getContentPane(), MemorialCad.class) == null);
    }

    private static Object item(String coluna, String processo, String material) throws Exception {
        // Null when the process has no item of that material, which the removal tests assert.
        return Teste.valor("select " + coluna + " from OBTANIX_PROCESSO_ITEM where ID_PROCESSO = ? and ID_MATERIAL = ?", processo, material);
    }

    private static int itensDoProcesso(String processo) throws Exception {
        return Teste.contar("select count(*) from OBTANIX_PROCESSO_ITEM where ID_PROCESSO = ?", processo);
    }

    private static double numero(Object o) {
        // Brings any Number from the database to double, so it can be compared with a tolerance.
        return ((Number) o).doubleValue();
    }

    private static List<String> linhas(JList<?> lista) {
        List<String> l = new ArrayList<String>();
        // List entries as text, so tests compare them with plain strings.
        for (int i = 0; i < lista.getModel().getSize(); i++) {
            l.add(String.valueOf(lista.getModel().getElementAt(i)));
        }
        return l;
    }

    /** Types the requisitions in DlgImportarRcms, leaves it with the button and returns the log lines. */
    private List<String> importar(String botao, int... requisicoes) throws Exception {
        clicar("Importar Requisição");
        DlgImportarRcms dlg = Teste.janela(DlgImportarRcms.class);
        Teste.agora(() -> {
            EddyNumericField campo = Teste.achar(dlg, EddyNumericField.class);
            // Each number is typed and committed with an action event before the next one, so
            // several requisitions queue in one dialog.
            for (int r : requisicoes) {
                campo.setText(String.valueOf(r));
                campo.postActionEvent();
            }
            // F6 - Importar imports and F5 - Cancelar leaves without importing; either way a log
            // dialog follows, and it is empty after a cancel.
            Teste.achar(dlg, JButton.class, botao).doClick();
        });
        DlgImportarLOG log = Teste.janela(DlgImportarLOG.class);
        // The log lines are read before OK closes the log.
        List<String> linhas = linhas(Teste.achar(log, JList.class));
        Teste.agora(() -> Teste.achar(log, JButton.class, "OK").doClick());
        return linhas;
    }

    /** Waits for the warning, cancels the row and leaves with Salvar & Fechar. */
    private void cancelarAposOAviso(String aviso) throws Exception {
        Teste.esperarMensagem(aviso);
        // Cancelar drops the refused row edit, so only rows saved earlier reach the database.
        clicar("Cancelar");
        salvarEFechar();
    }

    /**
     * Saving stores the material's name and unit, the typed quantity, REDUCAO 0.01 and CRITERIO 0.
     * REFERENCIA equals the unit price of the newest COMPRA_ITEM row (highest ID_ITEMCOMPRA) of
     * that material. ORDEM follows the insertion order, so the second item gets 2.
     */
    @Test
    void insereItensPeloCodigoESalvarEFecharGrava() throws Exception {
        String p = processo(7);
        abrir(p);
        inserir("101.0001", "10,5");
        inserir("101.0002", "3");
        salvarEFechar();
        assertEquals(2, itensDoProcesso(p));
        assertEquals("PAPEL SULFITE A4", item("DESCRICAO", p, "1010001"));
        assertEquals("RESMA", item("UNIDADE", p, "1010001"));
        assertEquals(10.5, numero(item("QUANTIDADE", p, "1010001")), 1e-9);
        assertEquals(0.01, numero(item("REDUCAO", p, "1010001")), 1e-9);
        assertEquals(0, numero(item("CRITERIO", p, "1010001")));
        Object ultimaCompra = Teste.valor("select VL_UNITARIO from COMPRA_ITEM where ID_ITEMCOMPRA = (select max(ID_ITEMCOMPRA) from COMPRA_ITEM where ID_MATERIAL = ?)", "1010001");
        assertEquals(numero(ultimaCompra), numero(item("REFERENCIA", p, "1010001")), 1e-9);
        assertEquals(2, numero(item("ORDEM", p, "1010002")));
    }

    /**
     * A material already in the grid is refused; the duplicate row is cancelled and only the first
     * one is stored.
     */
    @Test
    void materialRepetidoAvisaENaoGrava() throws Exception {
        String p = processo(7);
        abrir(p);
        inserir("101.0001", "1");
        inserir("101.0001", "2");
        cancelarAposOAviso("Item já está presente na tabela atual! Verifique.");
        assertEquals(1, itensDoProcesso(p));
    }

    /**
     * A code that matches no material leaves the row without one, so saving it is refused and
     * nothing is stored.
     */
    @Test
    void codigoInexistenteNaoTrazMaterialENaoGrava() throws Exception {
        String p = processo(7);
        abrir(p);
        inserir("999.9999", "2");
        cancelarAposOAviso("Selecione um material ou serviço!");
        assertEquals(0, itensDoProcesso(p));
    }

    /**
     * A zero quantity is refused when the row is saved.
     */
    @Test
    void quantidadeZeroAvisaENaoGrava() throws Exception {
        String p = processo(7);
        abrir(p);
        inserir("101.0001", "0");
        cancelarAposOAviso("Informe a quantidade!");
        assertEquals(0, itensDoProcesso(p));
    }

    /**
     * Alterar edits the selected row in place: quantity 1 becomes 20.
     */
    @Test
    void alteraQuantidade() throws Exception {
        String p = processo(7);
        abrir(p);
        inserir("101.0001", "1");
        Teste.agora(() -> tabela.changeSelection(0, 2, false, false));
        clicar("Alterar");
        Teste.agora(() -> tabela.setValueAt("20", 0, 3));
        clicar("Salvar");
        salvarEFechar();
        assertEquals(20, numero(item("QUANTIDADE", p, "1010001")), 1e-9);
    }

    /**
     * Import matches on a row's current material. The row changed to 101.0002 keeps quantity 1,
     * and the requisition's 5 of 1010001 becomes a new row rather than adding to the changed one.
     */
    @Test
    void importarDepoisDeTrocarOMaterialNaoSomaNoItemAlterado() throws Exception {
        String p = processo(1);
        abrir(p);
        inserir("101.0001", "1");
        Teste.agora(() -> tabela.changeSelection(0, 1, false, false));
        clicar("Alterar");
        Teste.agora(() -> tabela.setValueAt("101.0002", 0, 1));
        clicar("Salvar");
        int r = requisicao("1010001", 5);
        assertEquals(List.of(r + " - OK!"), importar("F6 - Importar", r));
        salvarEFechar();
        assertEquals(1, numero(item("QUANTIDADE", p, "1010002")), 1e-9);
        assertEquals(5, numero(item("QUANTIDADE", p, "1010001")), 1e-9);
    }

    /**
     * Removing the first of three rows renumbers the others to 1 and 2, both in the grid and in
     * ORDEM, and leaves no row for the removed material.
     */
    @Test
    void removeItemERenumeraAOrdem() throws Exception {
        String p = processo(7);
        abrir(p);
        inserir("101.0001", "1");
        inserir("101.0002", "1");
        inserir("101.0003", "1");
        selecionar(0);
        clicar("Remover");
        Teste.esperar(() -> tabela.getRowCount() == 2);
        assertEquals(1, tabela.getValueAt(0, 0));
        assertEquals(2, tabela.getValueAt(1, 0));
        salvarEFechar();
        assertNull(item("ORDEM", p, "1010001"));
        assertEquals(1, numero(item("ORDEM", p, "1010002")));
        assertEquals(2, numero(item("ORDEM", p, "1010003")));
    }

    /**
     * The up-arrow toggle, found by its icon's text containing seta_acima, moves the selected
     * second row above the first, so their ORDEM values swap.
     */
    @Test
    void setaParaCimaTrocaAOrdem() throws Exception {
        String p = processo(7);
        abrir(p);
        inserir("101.0001", "1");
        inserir("101.0002", "1");
        selecionar(1);
        Teste.agora(() -> {
            for (JToggleButton b : Teste.todos(memorial, JToggleButton.class)) {
                if (String.valueOf(b.getIcon()).contains("seta_acima")) {
                    b.doClick();
                }
            }
        });
        salvarEFechar();
        assertEquals(2, numero(item("ORDEM", p, "1010001")));
        assertEquals(1, numero(item("ORDEM", p, "1010002")));
    }

    /**
     * After the swap, 1010001 is the second row, and the import still adds its 5 there: 1 + 5 = 6.
     */
    @Test
    void importarDepoisDeSubirUmItemSomaNoMesmoMaterial() throws Exception {
        String p = processo(1);
        abrir(p);
        inserir("101.0001", "1");
        inserir("101.0002", "1");
        selecionar(1);
        Teste.agora(() -> {
            for (JToggleButton b : Teste.todos(memorial, JToggleButton.class)) {
                if (String.valueOf(b.getIcon()).contains("seta_acima")) {
                    b.doClick();
                }
            }
        });
        int r = requisicao("1010001", 5);
        assertEquals(List.of(r + " - OK!"), importar("F6 - Importar", r));
        salvarEFechar();
        assertEquals(6, numero(item("QUANTIDADE", p, "1010001")), 1e-9);
        assertEquals(1, numero(item("QUANTIDADE", p, "1010002")), 1e-9);
    }

    /**
     * Ordem Alfabética renumbers by description, so 1010003 gets 1 and 1020001 gets 2 although
     * 102.0001 was inserted first. The link's text changing to Ordem RCMS shows that the reorder
     * took place.
     */
    @Test
    void ordemAlfabeticaRenumeraPelaDescricao() throws Exception {
        String p = processo(7);
        abrir(p);
        inserir("102.0001", "1");
        inserir("101.0003", "1");
        clicar("Ordem Alfabética");
        Teste.esperar(() -> Teste.todos(memorial, EddyLinkLabel.class).stream().anyMatch(l -> "Ordem RCMS".equals(l.getText())));
        salvarEFechar();
        assertEquals(1, numero(item("ORDEM", p, "1010003")));
        assertEquals(2, numero(item("ORDEM", p, "1020001")));
    }

    /**
     * Reopening a saved memorial loads its three rows. Removing 1010001, setting 1010002 to 20 and
     * importing 4 more of it plus 3 of 1020001 gives 24, 2 and 3, with ORDEM renumbered 1, 2, 3.
     */
    @Test
    void memorialSalvoReabrePeloMenuComOsItens() throws Exception {
        String p = processo(7);
        abrir(p);
        inserir("101.0001", "10");
        inserir("101.0002", "5");
        inserir("101.0003", "2");
        salvarEFechar();
        int r = requisicao("1010002", 4, "1020001", 3);
        // Queued before the menu opens, so it answers the search with the masked process number
        // followed by the object.
        Teste.escolher(Util.mascarar("####/####", p) + " - TESTE DO MEMORIAL");
        abrirPeloMenu();
        Teste.esperar(() -> (memorial = Teste.achar(principal.getContentPane(), MemorialCad.class)) != null);
        tabela = Teste.achar(memorial, JTable.class);
        Teste.esperar(() -> tabela.getRowCount() == 3);
        selecionar(0);
        clicar("Remover");
        Teste.esperar(() -> tabela.getRowCount() == 2);
        Teste.agora(() -> tabela.changeSelection(0, 2, false, false));
        clicar("Alterar");
        Teste.agora(() -> tabela.setValueAt("20", 0, 3));
        clicar("Salvar");
        assertEquals(List.of(r + " - OK!"), importar("F6 - Importar", r));
        Teste.executar(() -> Teste.achar(memorial, JButton.class, "Salvar & Fechar").doClick());
        Teste.esperar(() -> Teste.achar(principal.getContentPane(), MemorialCad.class) == null);
        assertEquals(3, itensDoProcesso(p));
        assertNull(item("QUANTIDADE", p, "1010001"));
        assertEquals(24, numero(item("QUANTIDADE", p, "1010002")), 1e-9);
        assertEquals(2, numero(item("QUANTIDADE", p, "1010003")), 1e-9);
        assertEquals(3, numero(item("QUANTIDADE", p, "1020001")), 1e-9);
        assertEquals("1,2,3", Teste.valor("select list(ORDEM, ',') from (select ORDEM from OBTANIX_PROCESSO_ITEM where ID_PROCESSO = ? order by ORDEM)", p));
    }

    /**
     * r1 and r2 both carry 1010001, so its quantities add up to 5 + 4 = 9 in one row. Each of the
     * three requisition items gets an OBTANIX_MEMORIAL_RCMS row. r1 ends with BAIXA S and r2 with
     * VIROU_OBTANIX S.
     */
    @Test
    void importaRequisicoesSomandoOMesmoMaterial() throws Exception {
        String p = processo(7);
        int r1 = requisicao("1010001", 5, "1010002", 7);
        int r2 = requisicao("1010001", 4);
        abrir(p);
        assertEquals(List.of(r1 + " - OK!", r2 + " - OK!"), importar("F6 - Importar", r1, r2));
        salvarEFechar();
        assertEquals(2, itensDoProcesso(p));
        assertEquals(9, numero(item("QUANTIDADE", p, "1010001")), 1e-9);
        assertEquals(7, numero(item("QUANTIDADE", p, "1010002")), 1e-9);
        assertEquals(3, Teste.contar("select count(*) from OBTANIX_MEMORIAL_RCMS where ID_RCMS in (?, ?)", r1, r2));
        assertEquals("S", Teste.valor("select BAIXA from RCMS where ID_RCMS = ?", r1));
        assertEquals("S", Teste.valor("select VIROU_OBTANIX from RCMS where ID_RCMS = ?", r2));
    }

    /**
     * The import meets a concurrent change to the requisition: it reports Não importada, warns,
     * removes the two rows it had put in the grid and stores nothing. The other connection is
     * closed only after the save.
     */
    @Test
    void falhaAoImportarAvisaEDesfazARequisicao() throws Exception {
        String p = processo(1);
        int r = requisicao("1010001", 5, "1010002", 7);
        abrir(p);
        // another session marks the same requisition as imported and commits while this import is under way
        Connection outra = Teste.pendente("update RCMS set BAIXA = 'S' where ID_RCMS = ?", r);
        new Thread(() -> {
            try {
                // The grid reaching two rows shows the import is under way; the commit follows
                // half a second later.
                Teste.esperar(() -> tabela.getRowCount() == 2);
                Thread.sleep(500);
                outra.commit();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
        assertEquals(List.of(r + " - Não importada!"), importar("F6 - Importar", r));
        Teste.esperarMensagem("Falha ao importar a requisição " + r + "!");
        assertEquals(0, tabela.getRowCount());
        salvarEFechar();
        outra.close();
        assertEquals(0, itensDoProcesso(p));
        assertEquals(0, Teste.contar("select count(*) from OBTANIX_MEMORIAL_RCMS where ID_RCMS = ?", r));
    }

    /**
     * A second import of the same requisition asks first. Answering 1 declines, so the log says Já
     * importada and the quantity stays 10 rather than 20.
     */
    @Test
    void importarDeNovoPerguntaAntes() throws Exception {
        String p = processo(7);
        int r = requisicao("1010003", 10);
        abrir(p);
        importar("F6 - Importar", r);
        Teste.responder(1);
        assertEquals(List.of(r + " - Já importada!"), importar("F6 - Importar", r));
        assertTrue(Teste.mensagens.contains("Rcms Nº. " + r + " já importada, deseja importá-la novamente?"), Teste.mensagens.toString());
        salvarEFechar();
        assertEquals(10, numero(item("QUANTIDADE", p, "1010003")), 1e-9);
    }

    /**
     * F5 - Cancelar imports nothing and yields an empty log, so BAIXA stays N.
     */
    @Test
    void cancelarAImportacaoNaoImporta() throws Exception {
        String p = processo(7);
        int r = requisicao("1010003", 10);
        abrir(p);
        assertEquals(List.of(), importar("F5 - Cancelar", r));
        salvarEFechar();
        assertEquals("N", Teste.valor("select BAIXA from RCMS where ID_RCMS = ?", r));
    }

    /**
     * Listar Requisições shows each imported requisition as Requisição nº followed by its id.
     */
    @Test
    void listaAsRequisicoesImportadas() throws Exception {
        String p = processo(7);
        int r = requisicao("1010002", 1);
        abrir(p);
        importar("F6 - Importar", r);
        clicar("Listar Requisições");
        DlgRequisicoes dlg = Teste.janela(DlgRequisicoes.class);
        assertEquals(List.of("Requisição nº " + r), linhas(Teste.achar(dlg, JList.class)));
    }

    /** Opens the process, inserts 5 of 103.0001, clicks "Definir Lote" on it and returns the lot dialog. */
    private MemorialLoteCad definirLote(String p) throws Exception {
        abrir(p);
        inserir("103.0001", "5");
        selecionar(0);
        clicar("Definir Lote");
        return Teste.painel(MemorialLoteCad.class);
    }

    /** Adds the requisition to the lot through DlgImportarRcmsLote. */
    private void adicionarAoLote(MemorialLoteCad lote, int r) throws Exception {
        Teste.executar(() -> Teste.achar(lote, JButton.class, "Adicionar Requisição").doClick());
        DlgImportarRcmsLote dlg = Teste.janela(DlgImportarRcmsLote.class);
        Teste.agora(() -> {
            Teste.achar(dlg, EddyNumericField.class).setText(String.valueOf(r));
            Teste.achar(dlg, JButton.class, "F6 - Importar").doClick();
        });
        // Waits for the list entry that carries the item count; the fixed text (2 itens) fits the
        // two-item requisitions both lot tests use.
        Teste.esperar(() -> linhas(Teste.achar(lote, JList.class)).contains("Requisição nº " + r + " (2 itens)"));
    }

    /**
     * Lot 3 typed in txtLote is stored as ID_LOTE of the selected item, and each of the
     * requisition's two items gets an OBTANIX_LOTE_RCMS row.
     */
    @Test
    void defineLoteComRequisicao() throws Exception {
        String p = processo(7);
        int r = requisicao("1030001", 2, "1030002", 3);
        MemorialLoteCad lote = definirLote(p);
        Teste.agora(() -> Teste.achar(lote, JTextField.class, "txtLote").setText("3"));
        adicionarAoLote(lote, r);
        Teste.agora(() -> Teste.achar(lote, JButton.class, "Salvar").doClick());
        salvarEFechar();
        assertEquals(3, numero(item("ID_LOTE", p, "1030001")));
        assertEquals(2, Teste.contar("select count(*) from OBTANIX_LOTE_RCMS where ID_RCMS = ?", r));
    }

    /**
     * Cancelling the lot screen leaves the item without a lot and the requisition without lot
     * rows, while the item itself stays.
     */
    @Test
    void loteCanceladoDesfazAsRequisicoesDoLote() throws Exception {
        String p = processo(7);
        int r = requisicao("1030001", 2, "1030002", 3);
        MemorialLoteCad lote = definirLote(p);
        adicionarAoLote(lote, r);
        Teste.agora(() -> Teste.achar(lote, JButton.class, "Cancelar").doClick());
        salvarEFechar();
        assertNull(item("ID_LOTE", p, "1030001"));
        assertEquals(0, Teste.contar("select count(*) from OBTANIX_LOTE_RCMS where ID_RCMS = ?", r));
        assertEquals(1, itensDoProcesso(p));
    }

    /**
     * Definir Lote needs a selected item; with an empty grid it warns.
     */
    @Test
    void definirLoteSemItemAvisa() throws Exception {
        abrir(processo(7));
        clicar("Definir Lote");
        Teste.esperarMensagem("Escolha um item para definição do Lote!");
    }

    /**
     * The dialog applies one reduction and one criterion to every row: 0,5 and combo index 3 are
     * stored as REDUCAO 0.5 and CRITERIO 3 on both items.
     */
    @Test
    void alteraTodosLancesECriterios() throws Exception {
        String p = processo(7);
        abrir(p);
        inserir("101.0001", "1");
        inserir("101.0002", "1");
        clicar("Alterar todos lances e critérios");
        DlgPrecoLance dlg = Teste.janela(DlgPrecoLance.class);
        Teste.agora(() -> {
            Teste.achar(dlg, EddyNumericField.class, "txtReducao").setText("0,5");
            Teste.achar(dlg, JComboBox.class, "cmbCriterio").setSelectedIndex(3);
            Teste.achar(dlg, JButton.class, "F6 - Confirmar").doClick();
        });
        Teste.esperarMensagem("Lista Atualizada!");
        salvarEFechar();
        assertEquals(2, Teste.contar("select count(*) from OBTANIX_PROCESSO_ITEM where ID_PROCESSO = ? and REDUCAO = 0.5 and CRITERIO = 3", p));
    }

    /**
     * On an empty grid the action warns Lista Vazia.
     */
    @Test
    void alterarTodosComListaVaziaAvisa() throws Exception {
        abrir(processo(7));
        clicar("Alterar todos lances e critérios");
        Teste.esperarMensagem("Lista Vazia!");
    }

    /**
     * The note belongs to the selected row. It is kept when the area loses focus, the area is
     * blank while row 1 is selected, and the note shows again for row 0. Only 1010001 gets
     * OBSERVACAO, and storing it leaves the quantity untouched.
     */
    @Test
    void observacaoDoItemEGravadaEMostradaSoNele() throws Exception {
        String p = processo(7);
        abrir(p);
        inserir("101.0001", "1");
        inserir("101.0002", "1");
        JTextArea obs = Teste.achar(memorial, JTextArea.class);
        selecionar(0);
        Teste.agora(() -> {
            focar(obs, FocusEvent.FOCUS_GAINED);
            obs.setText("Entrega em 10 dias");
            focar(obs, FocusEvent.FOCUS_LOST);
        });
        selecionar(1);
        assertEquals("", obs.getText());
        selecionar(0);
        assertEquals("Entrega em 10 dias", obs.getText());
        salvarEFechar();
        assertEquals("Entrega em 10 dias", item("OBSERVACAO", p, "1010001"));
        assertNull(item("OBSERVACAO", p, "1010002"));
        assertEquals(1, numero(item("QUANTIDADE", p, "1010001")), 1e-9);
    }

    /**
     * Leaving the area with no row selected warns; the item saved before keeps its quantity.
     */
    @Test
    void observacaoSemItemSelecionadoNaoSalvaItem() throws Exception {
        String p = processo(7);
        abrir(p);
        inserir("101.0001", "1");
        JTextArea obs = Teste.achar(memorial, JTextArea.class);
        Teste.agora(() -> {
            tabela.clearSelection();
            focar(obs, FocusEvent.FOCUS_GAINED);
            focar(obs, FocusEvent.FOCUS_LOST);
        });
        assertTrue(Teste.mensagens.contains("Selecione um item!"), Teste.mensagens.toString());
        salvarEFechar();
        assertEquals(1, numero(item("QUANTIDADE", p, "1010001")), 1e-9);
    }

    /** Runs the screen's own focus listeners of the area, as focusing it with the mouse does. */
    private static void focar(JTextArea area, int id) {
        // Only listeners whose class is in package obtanix are called, leaving Swing's own focus
        // handling out. The events are built directly, so the area never needs real keyboard
        // focus.
        for (FocusListener l : area.getFocusListeners()) {
            if (l.getClass().getName().startsWith("obtanix.")) {
                if (id == FocusEvent.FOCUS_GAINED) {
                    l.focusGained(new FocusEvent(area, id));
                } else {
                    l.focusLost(new FocusEvent(area, id));
                }
            }
        }
    }

    /**
     * Salvar & Novo stores p1's item and brings the search up again, and the same screen then
     * loads p2, detected by its id showing in a text field. Modality 1 gives a five-column grid,
     * and inserir's columns 1 and 3 still take code and quantity there.
     */
    @Test
    void salvarENovoGravaEAbreOProximoProcesso() throws Exception {
        String p1 = processo(7);
        String p2 = processo(1);
        abrir(p1);
        inserir("101.0001", "1");
        Teste.executar(() -> Teste.achar(memorial, JButton.class, "Salvar & Novo").doClick());
        Teste.escolherProcesso(p2);
        Teste.esperar(() -> Teste.todos(memorial, JTextField.class).stream().anyMatch(t -> p2.equals(t.getText())));
        assertEquals(1, itensDoProcesso(p1));
        tabela = Teste.achar(memorial, JTable.class);
        assertEquals(5, tabela.getColumnCount());
        inserir("101.0002", "4");
        salvarEFechar();
        assertEquals(4, numero(item("QUANTIDADE", p2, "1010002")), 1e-9);
    }

    /**
     * Cancelling the search still leaves an empty screen open, and Buscar processo brings the
     * search back. The grid reaching eight columns shows the modality 7 process has loaded.
     */
    @Test
    void pesquisaCanceladaDepoisBuscarProcesso() throws Exception {
        String p = processo(7);
        abrirPeloMenu();
        DlgBuscaProcesso busca = Teste.janela(DlgBuscaProcesso.class);
        Teste.agora(() -> Teste.achar(busca, JButton.class, "Cancelar").doClick());
        Teste.esperar(() -> (memorial = Teste.achar(principal.getContentPane(), MemorialCad.class)) != null);
        clicar("Buscar processo");
        Teste.escolherProcesso(p);
        Teste.esperar(() -> Teste.achar(memorial, JTable.class).getColumnCount() == 8);
        tabela = Teste.achar(memorial, JTable.class);
        inserir("101.0001", "2");
        salvarEFechar();
        assertEquals(2, numero(item("QUANTIDADE", p, "1010001")), 1e-9);
    }

    /**
     * Cancelar closes the screen at once and undoes the saved row, so the process ends with no
     * items.
     */
    @Test
    void cancelarDesfazOsItens() throws Exception {
        String p = processo(7);
        abrir(p);
        inserir("101.0001", "1");
        Teste.agora(() -> Teste.achar(memorial, JButton.class, "Cancelar").doClick());
        assertNull(Teste.achar(principal.getContentPane(), MemorialCad.class));
        assertEquals(0, itensDoProcesso(p));
    }
}
