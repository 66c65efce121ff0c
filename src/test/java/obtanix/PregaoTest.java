/*
 * Runs the pregão module's screens end to end against the database: opening or resuming a session
 * from the grid, resetting it, credentialing bidders, entering written proposals, ranking them
 * with tie-breaking, and saving or cancelling a session. Static helpers seed a fresh process with
 * two items, bidders and proposals straight through SQL. Other helpers drive the Swing screens by
 * finding components by text or name, clicking them and waiting on the resulting messages or
 * windows. Each test then checks the rows the screens left in the tables. The helpers are shared
 * with PregaoLancesTest, so changing their seeded values changes those tests as well.
 */
package obtanix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import componente.EddyNumericField;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Issue 5: the session grid, the session screen, bidders, written proposals and classification. */
class PregaoTest {

    /**
     * Emptying the collected messages before each test means esperarMensagem and the final
     * anyMatch in salvarGuardaECancelarDesfazOQueASessaoFez only see messages raised by the
     * current test.
     */
    @BeforeEach
    void limpar() throws Exception {
        Teste.acesso();
        Teste.mensagens.clear();
    }

    // ---- data and screen helpers, also used by PregaoLancesTest ----

    /**
     * A new pregão process of the organ with two items: ordem 1, 10 units judged by unit price
     * with a reduction of 0,50; ordem 2, 100 units judged by total with 0,10. Returns its id.
     */
    static String novoProcesso() throws Exception {
        // Test processes take ids in the 95… range, one above the largest there. With none yet,
        // coalesce yields 95000000, so the first id is 95000001, which formatado shows as
        // 9500/0001.
        long n = ((Number) Teste.valor("select coalesce(max(cast(ID_PROCESSO as bigint)), 95000000) + 1 from OBTANIX_PROCESSO"
                + " where ID_PROCESSO starting with '95'")).longValue();
        String id = String.valueOf(n);
        // The id doubles as the process number, and the object text "PREGAO " + id is what
        // iniciaSessaoPeloMenuEscolhendoOProcesso reads back in the second field.
        Teste.executar("insert into OBTANIX_PROCESSO (ID_PROCESSO, ID_MODALIDADE, ID_EXERCICIO, ID_ORGAO, PROCESSO, OBJETO, TIPO_JULGAMENTO)"
                + " values (?, 7, 2026, '01', ?, ?, 0)", id, id, "PREGAO " + id);
        // Columns are ordem, description, quantity, reduction and criterio. The item quantity of
        // 100 is what the proposal screen copies into a quotation of item 2.
        Object[][] itens = { { 1, "PAPEL A4", 10, 0.5, 0 }, { 2, "CANETA AZUL", 100, 0.1, 1 } };
        for (Object[] i : itens) {
            // The item id is the largest in the whole table plus one, not per process, so item ids
            // never repeat across processes. Tests therefore look them up through item() rather
            // than assuming a value.
            Teste.executar("insert into OBTANIX_PROCESSO_ITEM (ID_PROCESSO_ITEM, ID_PROCESSO, ID_MODALIDADE, ID_EXERCICIO, ID_ORGAO, ORDEM,"
                    + " DESCRICAO, QUANTIDADE, REDUCAO, CRITERIO) select coalesce(max(ID_PROCESSO_ITEM), 0) + 1, ?, 7, 2026, '01', ?, ?, ?, ?, ?"
                    + " from OBTANIX_PROCESSO_ITEM", id, i[0], i[1], i[2], i[3], i[4]);
        }
        return id;
    }

    /** The id_processo_item of the item of the given ordem. */
    static int item(String processo, int ordem) throws Exception {
        // The query returns one row because novoProcesso gives each ordem once per process. The
        // Number cast accepts whatever numeric type the driver returns.
        return ((Number) Teste.valor("select ID_PROCESSO_ITEM from OBTANIX_PROCESSO_ITEM where ID_PROCESSO = ? and ORDEM = ?", processo, ordem)).intValue();
    }

    /**
     * Credentials each bidder for the process in organ '01', exercise 2026 and modality 7.
     * Proposal screens only offer the bidders inserted here.
     */
    static void credenciar(String processo, int... fornecedores) throws Exception {
        for (int f : fornecedores) {
            Teste.executar("insert into OBTANIX_PROPONENTE (ID_FORNECEDOR, ID_ORGAO, ID_EXERCICIO, ID_MODALIDADE, ID_PROCESSO) values (?, '01', 2026, 7, ?)", f, processo);
        }
    }

    /** A written proposal of the bidder for the item of the given ordem, with its classification. */
    static void propor(String processo, int ordem, int fornecedor, double valor, int classificacao) throws Exception {
        // Quantity is always stored as 1 and VENCEDOR as 0. The classification argument is written
        // as given, so callers pass 5000 for an unranked proposal or a final rank such as 1 or 2.
        Teste.executar("insert into OBTANIX_COTACAO (ID_PROCESSO_ITEM, ID_FORNECEDOR, ID_PROCESSO, ID_MODALIDADE, ID_EXERCICIO, ID_ORGAO,"
                + " VL_UNITARIO, QUANTIDADE, CLASSIFICACAO, VENCEDOR) values (?, ?, ?, 7, 2026, '01', ?, 1, ?, 0)",
                item(processo, ordem), fornecedor, processo, valor, classificacao);
    }

    /** The key Pregao gives PregaoCad: SQL literals. */
    private static String[] chave(String processo) {
        // Text keys are quoted and numbers are not. For "95000001" the key is {"'95000001'", "7",
        // "2026", "'01'"}.
        return new String[] { "'" + processo + "'", "7", "2026", "'01'" };
    }

    /** The session screen of the process, as Pregao opens it for a grid row. */
    static PregaoCad sessao(String processo) throws Exception {
        componente.Acesso acesso = Teste.acesso();
        PregaoCad[] cad = new PregaoCad[1];
        // The screen is built inside agora and handed out through a one-slot array, because a
        // lambda cannot assign a local variable.
        Teste.agora(() -> cad[0] = new PregaoCad(acesso, chave(processo), false));
        return cad[0];
    }

    /** Clicks the link label or button of that text as the mouse does, without waiting (it may open a modal dialog). */
    static void clicar(Container c, String texto) {
        Teste.executar(() -> clicarAgora(Teste.achar(c, Component.class, texto)));
    }

    static void clicarAgora(Component c) {
        // Buttons go through doClick so their action listeners fire. Any other component, such as
        // a link label, gets the press, release and click events at (2,2) with the left button and
        // a click count of 1, so that mouse listeners reacting to any of the three events run.
        if (c instanceof AbstractButton) {
            ((AbstractButton) c).doClick();
            return;
        }
        for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED }) {
            c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), 0, 2, 2, 1, false, MouseEvent.BUTTON1));
        }
    }

    /** Types the value in the panel's number field. */
    static void valor(Container c, String valor) throws Exception {
        Teste.agora(() -> Teste.achar(c, EddyNumericField.class).setText(valor));
    }

    /** A bid of that value in the bid panel, confirmed. */
    static void lance(PregaoLances lances, String valor) throws Exception {
        valor(lances, valor);
        clicar(lances, "Confirma Lance");
        clicar(Teste.janela(PregaoConfirmaLance.class), "F6 - Confirmar");
    }

    private static void fecharJanela(Component c) throws Exception {
        // Sending WINDOW_CLOSING goes through the window's own close handling, as the title bar's
        // close button would, instead of disposing it directly. The wait then holds until the
        // panel is no longer on screen.
        Teste.executar(() -> {
            Window w = javax.swing.SwingUtilities.getWindowAncestor(c);
            w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
        });
        Teste.esperar(() -> !c.isShowing());
    }

    static void selecionar(JTable t, String texto) throws Exception {
        Teste.agora(() -> {
            // Compares the text of column 0 with the given text. If several rows match, the last
            // one stays selected; if none match, the selection is left unchanged.
            for (int i = 0; i < t.getRowCount(); i++) {
                if (String.valueOf(t.getValueAt(i, 0)).equals(texto)) {
                    t.setRowSelectionInterval(i, i);
                }
            }
        });
    }

    /** The session grid opened from the menu of the main window, as a user starts. */
    private static Pregao abrirPeloMenu(Principal janela) throws Exception {
        Teste.agora(() -> Teste.clicarMenu(janela, "Abertura de Sessão"));
        return Teste.achar(janela.getContentPane(), Pregao.class);
    }

    private static String formatado(String processo) {
        // Splits the id after four digits to match how the grid shows the number: "95000001"
        // becomes "9500/0001".
        return processo.substring(0, 4) + "/" + processo.substring(4);
    }

    // ---- jobs ----

    @Test
    void iniciaSessaoPeloMenuEscolhendoOProcesso() throws Exception {
        String processo = novoProcesso();
        Principal janela = Teste.principal();
        Pregao pregao = abrirPeloMenu(janela);
        // F2 opens the process search. After the pick, the session screen is placed inside the
        // grid's panel, which is why it is searched for under pregao.
        clicar(pregao, "F2 - Inserir");
        Teste.escolherProcesso(processo);
        Teste.esperar(() -> Teste.achar(pregao, PregaoCad.class) != null && Teste.achar(pregao, PregaoCad.class).isShowing());
        List<JTextField> campos = Teste.todos(Teste.achar(pregao, PregaoCad.class), JTextField.class);
        assertEquals(processo, campos.get(0).getText());
        assertEquals("PREGAO " + processo, campos.get(1).getText());
        // The third field joins modality 7 with its name as stored for that modality.
        assertEquals("7 - PREGÃO", campos.get(2).getText());
        Teste.agora(() -> janela.dispose());
    }

    @Test
    void retomaSessaoPelaLinhaEAvisaSemLinha() throws Exception {
        String processo = novoProcesso();
        Principal janela = Teste.principal();
        Pregao pregao = abrirPeloMenu(janela);
        JTable grade = Teste.achar(pregao, JTable.class, "tabela");
        // With no row selected, F3 must only warn. Selecting the process's row afterwards lets the
        // same button open its session.
        Teste.agora(() -> grade.clearSelection());
        clicar(pregao, "F3 - Alterar");
        Teste.esperarMensagem("Selecione um item!");
        selecionar(grade, formatado(processo));
        clicar(pregao, "F3 - Alterar");
        Teste.esperar(() -> Teste.achar(pregao, PregaoCad.class) != null);
        PregaoCad cad = Teste.achar(pregao, PregaoCad.class);
        assertEquals(processo, Teste.todos(cad, JTextField.class).get(0).getText());
        clicar(cad, "Salvar & Fechar");
        // Salvar & Fechar must both remove the session screen from the panel and bring the grid
        // back into view.
        Teste.esperar(() -> Teste.achar(pregao, PregaoCad.class) == null && grade.isShowing());
        Teste.agora(() -> janela.dispose());
    }

    @Test
    void reiniciarApagaLancesNegociacoesPropostasEProponentes() throws Exception {
        String processo = novoProcesso();
        credenciar(processo, 1, 2);
        propor(processo, 1, 1, 10, 1);
        propor(processo, 1, 2, 11, 2);
        int item = item(processo, 1);
        // Marks item 1 as classified and adds one bid and one negotiation, so that every kind of
        // row the reset removes exists before it runs.
        Teste.executar("update OBTANIX_PROCESSO_ITEM set JA_CLASSIFICADO = 1, PREGAO_STATUS = 2 where ID_PROCESSO_ITEM = ?", item);
        Teste.executar("insert into OBTANIX_PREGAO_LANCE (ID_PREGAO_LANCE, ID_PROCESSO_ITEM, ID_FORNECEDOR, ID_ORGAO, RODADA, STATUS)"
                + " select coalesce(max(ID_PREGAO_LANCE), 0) + 1, ?, 1, '01', 1, 0 from OBTANIX_PREGAO_LANCE", item);
        Teste.executar("insert into OBTANIX_PREGAO_NEGOCIACAO (ID_NEGOCIACAO, ID_FORNECEDOR, ID_ORGAO, ID_PROCESSO_ITEM, STATUS)"
                + " select coalesce(max(ID_NEGOCIACAO), 0) + 1, 1, '01', ?, 3 from OBTANIX_PREGAO_NEGOCIACAO", item);
        Principal janela = Teste.principal();
        Pregao pregao = abrirPeloMenu(janela);
        selecionar(Teste.achar(pregao, JTable.class, "tabela"), formatado(processo));
        clicar(pregao, "F5 - Reiniciar");
        Teste.esperarMensagem("Deseja exluir os dados do pregão?");
        // The wait polls until the proponents are gone. A failing query counts as not yet done, so
        // the poll retries instead of ending the test.
        Teste.esperar(() -> {
            try {
                return Teste.contar("select count(*) from OBTANIX_PROPONENTE where ID_PROCESSO = ?", processo) == 0;
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals(0, Teste.contar("select count(*) from OBTANIX_COTACAO where ID_PROCESSO = ?", processo));
        assertEquals(0, Teste.contar("select count(*) from OBTANIX_PREGAO_LANCE where ID_PROCESSO_ITEM = ?", item));
        assertEquals(0, Teste.contar("select count(*) from OBTANIX_PREGAO_NEGOCIACAO where ID_PROCESSO_ITEM = ?", item));
        // The reset leaves JA_CLASSIFICADO null, not 0.
        assertNull(Teste.valor("select JA_CLASSIFICADO from OBTANIX_PROCESSO_ITEM where ID_PROCESSO_ITEM = ?", item));
        Teste.agora(() -> janela.dispose());
    }

    /** Selects the process in the grid opened from the menu and answers Reiniciar's question with Sim. */
    private static Principal reiniciar(String processo) throws Exception {
        Principal janela = Teste.principal();
        Pregao pregao = abrirPeloMenu(janela);
        selecionar(Teste.achar(pregao, JTable.class, "tabela"), formatado(processo));
        clicar(pregao, "F5 - Reiniciar");
        Teste.esperarMensagem("Deseja exluir os dados do pregão?");
        return janela;
    }

    @Test
    void reiniciarPoupaOProcessoDeMesmoNumeroDeOutroExercicio() throws Exception {
        String processo = novoProcesso();
        credenciar(processo, 1);
        // Adds a process with the same number in exercise 2025, with a classified item and a
        // proponent. The reset must match on exercise too and leave all of these rows untouched.
        Teste.executar("insert into OBTANIX_PROCESSO (ID_PROCESSO, ID_MODALIDADE, ID_EXERCICIO, ID_ORGAO, OBJETO) values (?, 7, 2025, '01', 'ANTERIOR')", processo);
        Teste.executar("insert into OBTANIX_PROCESSO_ITEM (ID_PROCESSO_ITEM, ID_PROCESSO, ID_MODALIDADE, ID_EXERCICIO, ID_ORGAO, ORDEM, JA_CLASSIFICADO, PREGAO_STATUS)"
                + " select coalesce(max(ID_PROCESSO_ITEM), 0) + 1, ?, 7, 2025, '01', 1, 1, 2 from OBTANIX_PROCESSO_ITEM", processo);
        Teste.executar("insert into OBTANIX_PROPONENTE (ID_FORNECEDOR, ID_ORGAO, ID_EXERCICIO, ID_MODALIDADE, ID_PROCESSO) values (1, '01', 2025, 7, ?)", processo);
        Principal janela = reiniciar(processo);
        Teste.esperar(() -> {
            try {
                return Teste.contar("select count(*) from OBTANIX_PROPONENTE where ID_PROCESSO = ? and ID_EXERCICIO = 2026", processo) == 0;
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals(1, Teste.contar("select count(*) from OBTANIX_PROPONENTE where ID_PROCESSO = ? and ID_EXERCICIO = 2025", processo));
        assertEquals(1, Teste.contar("select count(*) from OBTANIX_PROCESSO_ITEM where ID_PROCESSO = ? and ID_EXERCICIO = 2025"
                + " and JA_CLASSIFICADO = 1 and PREGAO_STATUS = 2", processo));
        Teste.agora(() -> janela.dispose());
    }

    @Test
    void reiniciarQueFalhaAvisaEDesfaz() throws Exception {
        String processo = novoProcesso();
        credenciar(processo, 1);
        propor(processo, 1, 1, 10, 1);
        // the session screen of another workstation holds the bidder unsaved
        java.sql.Connection outra = Teste.pendente("update OBTANIX_PROPONENTE set PRESENCA = 'S' where ID_PROCESSO = ?", processo);
        Principal janela = reiniciar(processo);
        Teste.esperarMensagem("Falha ao reiniciar o pregão!");
        outra.rollback();
        outra.close();
        // Only after the other connection rolls back and closes, and the shared connection's
        // transaction ends, is the proposal counted. A count of 1 shows the reset undid its
        // partial work.
        Teste.acesso().getEddyConexao().commit();
        assertEquals(1, Teste.contar("select count(*) from OBTANIX_COTACAO where ID_PROCESSO = ?", processo));
        Teste.agora(() -> janela.dispose());
    }

    @Test
    void credenciamentoRegistraTresProponentes() throws Exception {
        String processo = novoProcesso();
        PregaoCad cad = sessao(processo);
        clicar(cad, "Credenciamento");
        ProponenteCad credenciamento = Teste.painel(ProponenteCad.class);
        JTable tabela = credenciamento.tblItem;
        // Code 999 is expected to match no supplier, so Salvar must refuse the row.
        Teste.agora(() -> tabela.setValueAt("999", 0, 0));
        clicar(credenciamento, "Salvar");
        Teste.esperarMensagem("Selecione um fornecedor!");
        for (int f = 1; f <= 3; f++) {
            int linha = f - 1;
            String codigo = String.valueOf(f);
            Teste.agora(() -> tabela.setValueAt(codigo, linha, 0));
            // Typing a supplier code must fill column 1 with the supplier's name, here checked
            // only as longer than three characters.
            assertTrue(String.valueOf(tabela.getValueAt(linha, 1)).length() > 3);
            clicar(credenciamento, "Salvar");
            if (f < 3) {
                clicar(credenciamento, "Inserir");
            }
            // Running an empty block through agora waits until the clicks queued above have been
            // handled, before the next row is edited.
            Teste.agora(() -> { });
        }
        clicar(credenciamento, "Salvar & Fechar");
        Teste.esperar(() -> !credenciamento.isShowing());
        assertEquals(3, Teste.contar("select count(*) from OBTANIX_PROPONENTE where ID_PROCESSO = ? and ID_FORNECEDOR in (1, 2, 3)", processo));
        Teste.agora(() -> cad.fechar());
    }

    @Test
    void propostaEscritaGravaPrecoPorItemEFornecedorSemClassificar() throws Exception {
        String processo = novoProcesso();
        credenciar(processo, 1, 2);
        PregaoCad cad = sessao(processo);
        clicar(cad, "Proposta escrita");
        MapaPrecoCad proposta = Teste.painel(MapaPrecoCad.class);
        JTable tabela = Teste.achar(proposta, JTable.class, "tblItem");
        JComboBox<?> fornecedor = Teste.achar(proposta, JComboBox.class, "cmbFornecedor");
        // The combo lists only the two credentialed bidders.
        assertEquals(2, fornecedor.getItemCount());
        Teste.agora(() -> {
            tabela.setValueAt("12,50", 0, 3);
            tabela.setValueAt("abc", 1, 3);
        });
        // Switching supplier validates the prices typed so far. "abc" on row 1, which is item 2,
        // raises the message naming the item and the text.
        Teste.executar(() -> fornecedor.setSelectedIndex(1));
        Teste.esperarMensagem("Valor inválido para o item 2: abc");
        // After the fix, the second supplier is selected again and gets 13 for item 1. The first
        // supplier's 12,50 and 3 are kept from before the switch.
        Teste.agora(() -> {
            tabela.setValueAt("3", 1, 3);
            fornecedor.setSelectedIndex(1);
            tabela.setValueAt("13", 0, 3);
        });
        clicar(proposta, "Salvar & Fechar");
        Teste.esperar(() -> !proposta.isShowing());
        int item1 = item(processo, 1);
        // Both item 1 quotations are saved unranked (5000) and not winners. Item 2 has only the
        // first supplier's quotation, which gives 3 rows in all, and its quantity of 100 comes
        // from the item instead of propor's 1.
        assertEquals(2, Teste.contar("select count(*) from OBTANIX_COTACAO where ID_PROCESSO_ITEM = ? and CLASSIFICACAO = 5000 and VENCEDOR = 0", item1));
        assertEquals(3, Teste.contar("select count(*) from OBTANIX_COTACAO where ID_PROCESSO = ?", processo));
        assertEquals(100.0, ((Number) Teste.valor("select QUANTIDADE from OBTANIX_COTACAO where ID_PROCESSO_ITEM = ?", item(processo, 2))).doubleValue());
        Teste.agora(() -> cad.fechar());
    }

    @Test
    void classificacaoPedeItensOrdenaEDesempata() throws Exception {
        String processo = novoProcesso();
        credenciar(processo, 1, 2, 3, 4);
        double[] precos1 = { 24.90, 25, 25, 30 };
        // A price of 0 means supplier 4 gets no proposal for item 2, so item 2 ranks three
        // suppliers: 2,70, 2,90 and 3,10.
        double[] precos2 = { 2.70, 2.90, 3.10, 0 };
        for (int f = 1; f <= 4; f++) {
            propor(processo, 1, f, precos1[f - 1], 5000);
            if (precos2[f - 1] > 0) {
                propor(processo, 2, f, precos2[f - 1], 5000);
            }
        }
        PregaoCad cad = sessao(processo);
        clicar(cad, "Classificação");
        PregaoClassificacaoItem itens = Teste.janela(PregaoClassificacaoItem.class);
        clicar(itens, "Módulo de classificação");
        // With nothing moved to the right-hand list, the module refuses to open. Both items are
        // then moved across.
        Teste.esperarMensagem("Nenhum item selecionado para classificação!");
        Teste.agora(() -> {
            Teste.todos(itens, JList.class).get(0).setSelectedIndices(new int[] { 0, 1 });
            clicarAgora(itens.lbDireita);
        });
        clicar(itens, "Módulo de classificação");
        PregaoClassificacao classificacao = Teste.painel(PregaoClassificacao.class);
        // a manual pick of the unselected 30,00 under a 25,00 is refused
        Teste.agora(() -> {
            // Row 3 holds supplier 4's 30,00.
            Teste.achar(classificacao, JTable.class).setRowSelectionInterval(3, 3);
            clicarAgora(classificacao.lbSeleciona);
        });
        Teste.esperarMensagem("A seleção manual só é permitida em caso de empate");
        clicar(classificacao, "Verificar e salvar");
        PregaoClassifEmpate empate = Teste.janela(PregaoClassifEmpate.class);
        Teste.agora(() -> {
            // moving down with no supplier chosen does nothing
            clicarAgora(empate.lblDown);
            Teste.achar(empate, JList.class).setSelectedIndex(1);
            clicarAgora(empate.lblUp);
        });
        clicar(empate, "F6 - Salvar e sair");
        Teste.esperar(() -> !classificacao.isShowing());
        String sql = "select CLASSIFICACAO from OBTANIX_COTACAO where ID_PROCESSO_ITEM = ? and ID_FORNECEDOR = ?";
        int item1 = item(processo, 1);
        // Item 1 ends as supplier 1 (24,90) first, then 3 and 2 in the order set in the tie
        // dialog, while supplier 4's 30,00 stays at 5000. On item 2, supplier 3 has the highest
        // price and comes third, and both items are flagged classified.
        assertEquals(1, Teste.contar(sql, item1, 1));
        assertEquals(2, Teste.contar(sql, item1, 3));
        assertEquals(3, Teste.contar(sql, item1, 2));
        assertEquals(5000, Teste.contar(sql, item1, 4));
        assertEquals(3, Teste.contar(sql, item(processo, 2), 3));
        assertEquals(2, Teste.contar("select count(*) from OBTANIX_PROCESSO_ITEM where ID_PROCESSO = ? and JA_CLASSIFICADO = 1", processo));
        Teste.agora(() -> cad.fechar());
    }

    /** Item 1 with a zero price (3) and a disqualified bid (4) under the lowest valid one: neither is ranked, 4 stays disqualified. */
    @Test
    void classificacaoDeixaForaPrecoZeroEDesclassificado() throws Exception {
        String processo = novoProcesso();
        credenciar(processo, 1, 2, 3, 4);
        propor(processo, 1, 1, 10, 5000);
        propor(processo, 1, 2, 11, 5000);
        propor(processo, 1, 3, 0, 5000);
        // Supplier 4's 9 is below every valid price but starts at 10000, the disqualified mark.
        // Supplier 3's price is 0.
        propor(processo, 1, 4, 9, 10000);
        PregaoCad cad = sessao(processo);
        PregaoClassificacao classificacao = classificar(cad);
        clicar(classificacao, "Verificar e salvar");
        Teste.esperar(() -> !classificacao.isShowing());
        String sql = "select CLASSIFICACAO from OBTANIX_COTACAO where ID_PROCESSO_ITEM = ? and ID_FORNECEDOR = ?";
        int item1 = item(processo, 1);
        // Ranks are given only to the two valid prices: 10 comes first and 11 second.
        assertEquals(1, Teste.contar(sql, item1, 1));
        assertEquals(2, Teste.contar(sql, item1, 2));
        assertEquals(10000, Teste.contar(sql, item1, 4));
        Teste.agora(() -> cad.fechar());
    }

    /** A tie the database refuses to save (its quotation held by another session) is shown, and the dialog stays to save again. */
    @Test
    void empateQueNaoGravaAvisaEFicaAberto() throws Exception {
        String processo = novoProcesso();
        credenciar(processo, 1, 2);
        propor(processo, 1, 1, 10, 5000);
        // Equal prices of 10 force the tie dialog. The other connection's uncommitted update on
        // supplier 2's quotation blocks the first save.
        propor(processo, 1, 2, 10, 5000);
        int item1 = item(processo, 1);
        java.sql.Connection outra = Teste.pendente("update OBTANIX_COTACAO set VENCEDOR = 0 where ID_PROCESSO_ITEM = ? and ID_FORNECEDOR = 2", item1);
        PregaoCad cad = sessao(processo);
        PregaoClassificacao classificacao = classificar(cad);
        clicar(classificacao, "Verificar e salvar");
        PregaoClassifEmpate empate = Teste.janela(PregaoClassifEmpate.class);
        clicar(empate, "F6 - Salvar e sair");
        Teste.esperarMensagem("Falha ao salvar a classificação!");
        outra.rollback();
        outra.close();
        assertTrue(empate.isShowing());
        clicar(empate, "F6 - Salvar e sair");
        Teste.esperar(() -> !classificacao.isShowing());
        // After the retry, ranks 1 and 2 are saved, and their sum is 3.
        assertEquals(3, Teste.contar("select sum(CLASSIFICACAO) from OBTANIX_COTACAO where ID_PROCESSO_ITEM = ?", item1));
        Teste.agora(() -> cad.fechar());
    }

    /** Opens the classification of the first item not classified. */
    private static PregaoClassificacao classificar(PregaoCad cad) throws Exception {
        clicar(cad, "Classificação");
        PregaoClassificacaoItem itens = Teste.janela(PregaoClassificacaoItem.class);
        Teste.agora(() -> {
            // Only the first item in the left-hand list is moved across, so just that item gets
            // classified.
            Teste.todos(itens, JList.class).get(0).setSelectedIndex(0);
            clicarAgora(itens.lbDireita);
        });
        clicar(itens, "Módulo de classificação");
        return Teste.painel(PregaoClassificacao.class);
    }

    @Test
    void lancesAntesDeClassificarAvisa() throws Exception {
        String processo = novoProcesso();
        credenciar(processo, 1, 2);
        propor(processo, 1, 1, 10, 5000);
        PregaoCad cad = sessao(processo);
        clicar(cad, "Lances");
        // Item 1 has a proposal but no JA_CLASSIFICADO flag, so Lances refuses to open.
        Teste.esperarMensagem("Processo não classificado. Acesse o módulo de classificação!");
        Teste.agora(() -> cad.fechar());
    }

    /** A bid left in the session's transaction is kept by Salvar & Fechar and dropped by Cancelar. */
    @Test
    void salvarGuardaECancelarDesfazOQueASessaoFez() throws Exception {
        // The same session runs twice on fresh processes, first saved and then cancelled. Messages
        // from both runs build up in one list, so the final check covers the cancel warning.
        for (boolean salvar : new boolean[] { true, false }) {
            String processo = novoProcesso();
            credenciar(processo, 1, 2);
            propor(processo, 1, 1, 10, 1);
            propor(processo, 1, 2, 11, 2);
            // Flagging item 1 as classified lets Lances open. Proposals ranked 1 and 2 give the
            // bid panel its bidders.
            Teste.executar("update OBTANIX_PROCESSO_ITEM set JA_CLASSIFICADO = 1 where ID_PROCESSO = ? and ORDEM = 1", processo);
            PregaoCad cad = sessao(processo);
            boolean[] fechada = new boolean[1];
            // The callback runs when the session screen closes, and the wait below depends on it.
            cad.setCallback(() -> fechada[0] = true);
            clicar(cad, "Lances");
            PregaoLances lances = Teste.painel(PregaoLances.class);
            lance(lances, "9");
            // The bid appears in row 1, column 1 with four decimal places before the panel is
            // closed.
            Teste.esperar(() -> Teste.achar(lances, JTable.class).getValueAt(1, 1).equals("9,0000"));
            fecharJanela(lances);
            clicar(cad, salvar ? "Salvar & Fechar" : "Cancelar");
            Teste.esperar(() -> fechada[0]);
            // Salvar & Fechar keeps the bid row and Cancelar leaves none.
            assertEquals(salvar ? 1 : 0, Teste.contar("select count(*) from OBTANIX_PREGAO_LANCE where ID_PROCESSO_ITEM = ?", item(processo, 1)));
        }
        assertTrue(Teste.mensagens.stream().anyMatch(m -> m.startsWith("ATENÇÃO! VOCÊ PERDERÁ AS INFORMAÇÕES")));
    }

    @Test
    void salvarENovoAbreABuscaDeOutroProcesso() throws Exception {
        String processo = novoProcesso();
        String outro = novoProcesso();
        PregaoCad cad = sessao(processo);
        // Salvar & Novo opens the process search. Picking another process reloads the same screen,
        // so its first field changes to the new id.
        clicar(cad, "Salvar & Novo");
        Teste.escolherProcesso(outro);
        Teste.esperar(() -> Teste.todos(cad, JTextField.class).get(0).getText().equals(outro));
        Teste.agora(() -> cad.fechar());
    }
}
