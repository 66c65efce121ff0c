/*
 * Drives the pregão session screens through Swing and checks both what they show and the rows they
 * leave in the database. Each test builds a classified process with classificado and may preset
 * bids, negotiations or quotation winners directly in SQL. It then opens PregaoCad through sessao
 * and clicks through Lances, Negociação e Habilitação or Desclassificar Itens. Clicks that raise a
 * message box go through responder, which waits until Teste.mensagens grows, so later steps see
 * the screen after the box is answered. The fechada flag, set by the session's callback, tells
 * tests the session closed; concurrent-write cases hold an uncommitted change on a second
 * connection from Teste.pendente, then roll it back and close it once the screen has reported the
 * failure.
 */
package obtanix;

import static obtanix.PregaoTest.clicar;
import static obtanix.PregaoTest.item;
import static obtanix.PregaoTest.lance;
import static obtanix.PregaoTest.valor;
import static obtanix.Teste.contar;
import static obtanix.Teste.painel;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.sql.Connection;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Issue 6: verbal bids, final ranking, negotiation and disqualification, from the session screen. */
class PregaoLancesTest {

    /**
     * Screen names of bidder 1 and bidder 3. Bidder 3 leads item 1 after its 9,50 bid, and bidder
     * 1 is the one the negotiation moves to next, so waiting for PAPELARIA is how tests tell the
     * first offer was turned down.
     */
    private static final String PAPELARIA = "PAPELARIA CENTRAL LTDA";
    private static final String DISTRIBUIDORA = "DISTRIBUIDORA BOA VISTA LTDA ME";

    /**
     * Set only by the callback that sessao installs. JUnit makes a new instance for each test, so
     * every test starts with it false, and terminada and the Salvar & Fechar steps wait for it to
     * turn true.
     */
    private boolean fechada;

    /**
     * Clearing mensagens matters because responder counts that list and the message checks search
     * it, so entries left by an earlier test would satisfy them too early.
     */
    @BeforeEach
    void limpar() throws Exception {
        Teste.acesso();
        Teste.mensagens.clear();
    }

    /**
     * A classified process: item 1 (10 units by unit price, reduction 0,50) with bidders 1, 2 and
     * 3 ranked at 10, 11 and 12; item 2 (100 units by total, reduction 0,10) with 1 and 2 at 3,00
     * and 3,20. Bidders speak from the last ranked up, so bidder 3 bids first on item 1.
     */
    private static String classificado() throws Exception {
        // Bidder 4 is credentialed but proposes nothing here; tests that need it add its item 1
        // proposal before opening the session. With reduction 0,50 the first bid on item 1 may be
        // at most 10 - 0,50 = 9,50, the R$ 9,5000 the screen shows.
        String processo = PregaoTest.novoProcesso();
        PregaoTest.credenciar(processo, 1, 2, 3, 4);
        PregaoTest.propor(processo, 1, 1, 10, 1);
        PregaoTest.propor(processo, 1, 2, 11, 2);
        PregaoTest.propor(processo, 1, 3, 12, 3);
        PregaoTest.propor(processo, 2, 1, 3, 1);
        PregaoTest.propor(processo, 2, 2, 3.2, 2);
        // Marks every item of the process as already classified, so the session can go straight to
        // bidding.
        Teste.executar("update OBTANIX_PROCESSO_ITEM set JA_CLASSIFICADO = 1 where ID_PROCESSO = ?", processo);
        return processo;
    }

    private PregaoCad sessao(String processo) throws Exception {
        PregaoCad cad = PregaoTest.sessao(processo);
        cad.setCallback(() -> fechada = true);
        return cad;
    }

    private static PregaoLances lances(PregaoCad cad) throws Exception {
        // painel returns the PregaoLances panel this click opened, so callers keep clicking and
        // waiting on that same instance.
        clicar(cad, "Lances");
        return painel(PregaoLances.class);
    }

    /** Clicks and waits until the message box it opens has been answered (with the first button). */
    private static void responder(Container c, String texto) throws Exception {
        // The size is taken before the click so a box opened by it is told apart from earlier
        // messages. Waiting only for growth, not for a text, leaves callers free to check the text
        // afterwards with esperarMensagem.
        int n = Teste.mensagens.size();
        clicar(c, texto);
        Teste.esperar(() -> Teste.mensagens.size() > n);
    }

    /** Bidder 3 bids 9,50 on item 1 and bidders 2 and 1 decline: the final ranking comes next. */
    private static void lanceEDeclinam(PregaoLances lances) throws Exception {
        // Bidder 3, ranked last, bids the 9,50 minimum; the two Declina clicks are bidders 2 and 1
        // in turn, each confirmed by a message box.
        lance(lances, "9,50");
        responder(lances, "Declina");
        responder(lances, "Declina");
    }

    private static void encerrar(PregaoNegociacao negociacao) throws Exception {
        // Encerrar Item opens PregaoEncerrarItem, which must be confirmed with F6 before the
        // negotiation panel goes away; waiting for it to hide keeps the next item's steps from
        // racing the close.
        clicar(negociacao, "Encerrar Item");
        clicar(Teste.janela(PregaoEncerrarItem.class), "F6 - Confirmar");
        Teste.esperar(() -> !negociacao.isShowing());
    }

    private static void sair(PregaoLances lances) throws Exception {
        // Leaving while the item is unfinished must show the incomplete-session warning before the
        // panel hides.
        clicar(lances, "Sair");
        Teste.esperarMensagem("Licitação incompleta!");
        Teste.esperar(() -> !lances.isShowing());
    }

    private static void sairEFechar(PregaoLances lances, PregaoCad cad) throws Exception {
        sair(lances);
        // fechar runs through Teste.agora, as the other direct Swing calls here do.
        Teste.agora(() -> cad.fechar());
    }

    /** Waits for the end of the session and for the screen to close. */
    private void terminada() throws Exception {
        // Both waits are needed: the message comes from ending the session and fechada from the
        // callback, so a session that reports success but does not close still fails here.
        Teste.esperarMensagem("Licitação terminada com sucesso!");
        Teste.esperar(() -> fechada);
    }

    /**
     * Disqualifies the winner of the first row of "Desclassificar Itens", turns its offer down in
     * the negotiation that opens (Item Inaceitável) and closes the item with the next bidder.
     */
    private static void desclassificarPrimeiroItem(DesclassificarItens desclassificar) throws Exception {
        // Row 0 is selected and the table clicked inside one Teste.agora block, so the selection
        // is already in place when the click is handled.
        JTable tabela = Teste.achar(desclassificar, JTable.class);
        Teste.agora(() -> {
            tabela.setRowSelectionInterval(0, 0);
            PregaoTest.clicarAgora(tabela);
        });
        // This opens a negotiation with the current winner, bidder 3. Item Inaceitável turns it
        // down and the panel moves to bidder 1, whose name is awaited before the item is closed
        // with that bidder.
        responder(desclassificar, "Desclassificar Item");
        PregaoNegociacao negociacao = painel(PregaoNegociacao.class);
        responder(negociacao, "Item Inaceitável");
        Teste.esperar(() -> mostra(negociacao, PAPELARIA));
        encerrar(negociacao);
    }

    /** Reclassificar: bidder 4 is brought into the item and bidder 1 left out, and the item's bids start again. */
    private static void reclassificar(PregaoLances lances) throws Exception {
        // Each action is a selection in the dialog's table named tabela followed by its button,
        // and each button raises a message box that responder waits for.
        clicar(lances, "Reclassificar");
        PregaoReclassificarDesconsiderarFornecedor dlg = Teste.janela(PregaoReclassificarDesconsiderarFornecedor.class);
        JTable tabela = Teste.achar(dlg, JTable.class, "tabela");
        PregaoTest.selecionar(tabela, "SUPRIMENTOS NOVA ERA LTDA");
        responder(dlg, "Reclassificar");
        PregaoTest.selecionar(tabela, PAPELARIA);
        responder(dlg, "Desconsiderar");
        clicar(dlg, "F5 - Fechar");
    }

    /** Whether a label or text field of the container shows exactly this text. */
    private static boolean mostra(Container c, String texto) {
        // Both kinds of component are searched because values may sit in labels or in text fields.
        // Equality is exact, so R$ 9,5000 does not match R$ 9,50.
        return Teste.todos(c, JLabel.class).stream().anyMatch(l -> texto.equals(l.getText()))
                || Teste.todos(c, JTextComponent.class).stream().anyMatch(t -> texto.equals(t.getText()));
    }

    private static double vlLicitado(String processo) throws Exception {
        // Read through Number so any numeric type the driver returns works; callers compare it
        // with a tolerance.
        return ((Number) Teste.valor("select VL_LICITADO from OBTANIX_PROCESSO where ID_PROCESSO = ?", processo)).doubleValue();
    }

    /** The item closed as "Encerrar Item" leaves it: the bidder's final negotiation (status 3), PREGAO_STATUS 2. */
    private static void negociado(int item, int fornecedor, double unitario, double total) throws Exception {
        // The new key is the table's max plus one, or 1 when it is empty, computed inside the same
        // insert. The row gets STATUS 3, and the item gets PREGAO_STATUS 2 and negotiated 'S'.
        Teste.executar("insert into OBTANIX_PREGAO_NEGOCIACAO (ID_NEGOCIACAO, ID_FORNECEDOR, ID_ORGAO, ID_PROCESSO_ITEM, VALOR_UNITARIO, VALOR_TOTAL, STATUS)"
                + " select coalesce(max(ID_NEGOCIACAO), 0) + 1, ?, '01', ?, ?, ?, 3 from OBTANIX_PREGAO_NEGOCIACAO", fornecedor, item, unitario, total);
        Teste.executar("update OBTANIX_PROCESSO_ITEM set PREGAO_STATUS = 2, PREGAO_NEGOCIADO = 'S' where ID_PROCESSO_ITEM = ?", item);
    }

    /** Item 1 after its bids (final bids of 3, 1 and 2 at 9,50, 10 and 11), won by 3 in the negotiation. */
    private static int item1Vencido(String processo) throws Exception {
        int item = item(processo, 1);
        // Each row pairs a supplier with a unit value. VALOR_TOTAL is the unit value times the
        // item's 10 units, so 9,5 gives 95; all rows are in round 1 with STATUS 0.
        double[][] finais = { { 3, 9.5 }, { 1, 10 }, { 2, 11 } };
        for (double[] f : finais) {
            Teste.executar("insert into OBTANIX_PREGAO_LANCE (ID_PREGAO_LANCE, ID_PROCESSO_ITEM, ID_FORNECEDOR, ID_ORGAO, VALOR_UNITARIO, VALOR_TOTAL, RODADA, STATUS)"
                    + " select coalesce(max(ID_PREGAO_LANCE), 0) + 1, ?, ?, '01', ?, ?, 1, 0 from OBTANIX_PREGAO_LANCE", item, (int) f[0], f[1], f[1] * 10);
        }
        // Bidder 3 closes at its 9,50 bid, 95 in total.
        negociado(item, 3, 9.5, 95);
        return item;
    }

    /** Item 1 after its bids, left for "Negociação e Habilitação": bidders 3, 1 and 2 in that order. */
    private static int item1Pendente(String processo) throws Exception {
        int item = item1Vencido(processo);
        // The bids stay in place, while removing the negotiation and setting status 1 with 'N'
        // makes Negociação e Habilitação find the item pending, starting with bidder 3 at 9,50.
        Teste.executar("delete from OBTANIX_PREGAO_NEGOCIACAO where ID_PROCESSO_ITEM = ?", item);
        Teste.executar("update OBTANIX_PROCESSO_ITEM set PREGAO_STATUS = 1, PREGAO_NEGOCIADO = 'N' where ID_PROCESSO_ITEM = ?", item);
        return item;
    }

    /** Whether a shown negotiation dialog is that of the item with this label. */
    private static boolean negociando(String item) {
        // Every showing JDialog is checked instead of using painel, since a message box may be up
        // at the same time. The content pane must be a PregaoNegociacao that shows the item label.
        return java.util.Arrays.stream(java.awt.Window.getWindows()).anyMatch(w -> w.isShowing() && w instanceof javax.swing.JDialog
                && ((javax.swing.JDialog) w).getContentPane() instanceof PregaoNegociacao && mostra(((javax.swing.JDialog) w).getContentPane(), item));
    }

    private static int vencedor(String processo, int ordem) throws Exception {
        // contar reads the single integer the query returns, here the id of the supplier whose
        // quotation has VENCEDOR = 2, not a count.
        return contar("select ID_FORNECEDOR from OBTANIX_COTACAO where ID_PROCESSO_ITEM = ? and VENCEDOR = 2", item(processo, ordem));
    }

    @Test
    void sessaoDosLancesAoTerminoComSucesso() throws Exception {
        String processo = classificado();
        PregaoCad cad = sessao(processo);
        PregaoLances lances = lances(cad);
        // Bidder 3 opens item 1, and the minimum is the best proposal, 10, less the 0,50
        // reduction.
        assertTrue(mostra(lances, "R$ 9,5000"));
        // 9,60 is above the 9,50 minimum, so it must be refused with a message before the valid
        // bids are made.
        valor(lances, "9,60");
        clicar(lances, "Confirma Lance");
        Teste.esperarMensagem("O valor do lance deve, necessariamente, ser menor ou igual ao lance mínimo");
        lanceEDeclinam(lances);
        PregaoClassificacaoFinal fim = Teste.janela(PregaoClassificacaoFinal.class);
        // Bidder 3's 9,50 beats bidder 1's 10, so it heads the final ranking.
        assertEquals(DISTRIBUIDORA, Teste.achar(fim, JTable.class).getValueAt(0, 0));
        clicar(fim, "Prosseguir para Negociações");
        PregaoNegociacao negociacao = painel(PregaoNegociacao.class);
        // A negotiated value must be strictly below the current 9,50 offer, so 9,60 is refused and
        // 9,40 is accepted.
        valor(negociacao, "9,60");
        responder(negociacao, "Confirmar Valor Final");
        Teste.esperarMensagem("O valor negociado deve, necessariamente, ser menor que a oferta atual!");
        valor(negociacao, "9,40");
        responder(negociacao, "Confirmar Valor Final");
        encerrar(negociacao);
        // item 2 is judged by total: (3,00 - 0,10) x 100
        Teste.esperar(() -> mostra(lances, "R$ 290,0000"));
        // 291 is above the 290 minimum and draws a message. Bidder 2 then declines, and bidder 1
        // keeps its proposal.
        valor(lances, "291");
        responder(lances, "Confirma Lance");
        responder(lances, "Declina");
        clicar(Teste.janela(PregaoClassificacaoFinal.class), "Prosseguir para Negociações");
        encerrar(painel(PregaoNegociacao.class));
        terminada();
        // 394 is 94 for item 1 (9,40 × 10 negotiated) plus 300 for item 2 (bidder 1's 3,00 × 100,
        // still its proposal).
        assertEquals(394.0, vlLicitado(processo), 0.001);
        assertEquals(3, vencedor(processo, 1));
        assertEquals(2, contar("select count(*) from OBTANIX_PROCESSO_ITEM where ID_PROCESSO = ? and PREGAO_STATUS = 2", processo));
    }

    @Test
    void rodadaReiniciaEVoltaComOLimiteDaRodada() throws Exception {
        PregaoCad cad = sessao(classificado());
        PregaoLances lances = lances(cad);
        // At round 1 with no bids yet, restarting is refused.
        clicar(lances, "Reiniciar Rodada");
        Teste.esperarMensagem("Rodada encontra-se no início. Impossível reiniciar!");
        // Bidder 3 bids 9,50, bidder 2 bids 9 and bidder 1 declines, which opens round 2.
        lance(lances, "9,50");
        lance(lances, "9");
        responder(lances, "Declina");
        Teste.esperar(() -> mostra(lances, "2ª RODADA"));
        // Going back reopens round 1 with the 9,50 minimum again and bidder 3's row back at its
        // 12,0000 proposal, so the round 1 bids were undone.
        responder(lances, "Voltar Rodada");
        Teste.esperar(() -> mostra(lances, "1ª RODADA") && mostra(lances, "R$ 9,5000"));
        assertEquals("12,0000", Teste.achar(lances, JTable.class).getValueAt(2, 1));
        // Restarting after a bid in the round also puts bidder 3's row back at 12,0000.
        lance(lances, "9,50");
        responder(lances, "Reiniciar Rodada");
        Teste.esperar(() -> "12,0000".equals(Teste.achar(lances, JTable.class).getValueAt(2, 1)));
        sairEFechar(lances, cad);
    }

    @Test
    void reiniciarRodadaRepetidaDesfazOsLancesDela() throws Exception {
        PregaoCad cad = sessao(classificado());
        PregaoLances lances = lances(cad);
        // Each pass plays round 1 and bids 8 in round 2. The first pass goes back to round 1; the
        // second only restarts round 2, which undoes that 8.
        for (int vez = 0; vez < 2; vez++) {
            lance(lances, "9,50");
            lance(lances, "9");
            responder(lances, "Declina");
            Teste.esperar(() -> mostra(lances, "2ª RODADA"));
            lance(lances, "8");
            // the first time, round 1 is gone back to and replayed
            responder(lances, vez == 0 ? "Voltar Rodada" : "Reiniciar Rodada");
        }
        // Round 2 is bid again at 8 and 7,50 until round 3 opens.
        lance(lances, "8");
        lance(lances, "7,50");
        Teste.esperar(() -> mostra(lances, "3ª RODADA"));
        // bidders 2 and 3 and the decliner: the restarted round's first bid is gone
        assertEquals(3, Teste.achar(lances, JTable.class).getRowCount());
        sairEFechar(lances, cad);
    }

    @Test
    void lanceNaoGravadoNaoMudaAGrade() throws Exception {
        String processo = classificado();
        PregaoCad cad = sessao(processo);
        PregaoLances lances = lances(cad);
        // another session's bid, not yet committed, holds the next key
        Connection outra = Teste.pendente("insert into OBTANIX_PREGAO_LANCE (ID_PREGAO_LANCE, ID_PROCESSO_ITEM, ID_FORNECEDOR, ID_ORGAO, STATUS)"
                + " select coalesce(max(ID_PREGAO_LANCE), 0) + 1, ?, 1, '01', 1 from OBTANIX_PREGAO_LANCE", item(processo, 2));
        // The screen's bid cannot be written while the other connection holds its row, so the
        // failure message must appear.
        lance(lances, "9,50");
        Teste.esperarMensagem("Falha ao gravar o lance.");
        // Rolling back and closing leaves no row from the other connection in the table.
        outra.rollback();
        outra.close();
        // The grid keeps bidder 3 at 12,0000 and the minimum at 9,50, as if no bid had been made.
        Teste.esperar(() -> "12,0000".equals(Teste.achar(lances, JTable.class).getValueAt(2, 1)));
        assertTrue(mostra(lances, "R$ 9,5000"));
        sairEFechar(lances, cad);
    }

    @Test
    void voltarRodadaRecusadaMantemARodada() throws Exception {
        String processo = classificado();
        // Bidder 4 proposes 13 on item 1 with the last argument 5000, so Reclassificar has a
        // bidder to bring in.
        PregaoTest.propor(processo, 1, 4, 13, 5000);
        PregaoCad cad = sessao(processo);
        PregaoLances lances = lances(cad);
        lance(lances, "9,50");
        lance(lances, "9");
        responder(lances, "Declina");
        Teste.esperar(() -> mostra(lances, "2ª RODADA"));
        // reclassified in round 2: the item is reloaded at round 1, which has no round before it
        reclassificar(lances);
        Teste.esperar(() -> mostra(lances, "1ª RODADA") && Teste.achar(lances, JTable.class).getRowCount() == 3);
        // Going back is refused because the reload put the item at round 1.
        responder(lances, "Voltar Rodada");
        Teste.esperarMensagem("Primeira rodada. Impossível voltar!");
        // Bidding still works afterwards: 5 and 4, then a decline, reach round 2 again.
        lance(lances, "5");
        lance(lances, "4");
        responder(lances, "Declina");
        Teste.esperar(() -> mostra(lances, "2ª RODADA"));
        sairEFechar(lances, cad);
    }

    @Test
    void sairDesfazOsLancesDoItem() throws Exception {
        String processo = classificado();
        PregaoCad cad = sessao(processo);
        PregaoLances lances = lances(cad);
        lance(lances, "9,50");
        // Leaving after one bid undoes that bid.
        sair(lances);
        clicar(cad, "Salvar & Fechar");
        Teste.esperar(() -> fechada);
        // No bid row remains for item 1 once the session is saved and closed.
        assertEquals(0, contar("select count(*) from OBTANIX_PREGAO_LANCE where ID_PROCESSO_ITEM = ?", item(processo, 1)));
    }

    @Test
    void fracassarZeraAsPropostasEPassaAoProximoItem() throws Exception {
        String processo = classificado();
        PregaoCad cad = sessao(processo);
        PregaoLances lances = lances(cad);
        // Fracassar moves the screen on to item 2.
        responder(lances, "Fracassar");
        Teste.esperar(() -> mostra(lances, "2 - CANETA AZUL"));
        // Each of item 1's three quotations ends with VL_UNITARIO 0 and CLASSIFICACAO 5000.
        assertEquals(3, contar("select count(*) from OBTANIX_COTACAO where ID_PROCESSO_ITEM = ? and VL_UNITARIO = 0 and CLASSIFICACAO = 5000",
                item(processo, 1)));
        sairEFechar(lances, cad);
    }

    @Test
    void reclassificarIncluiEDesconsideraFornecedor() throws Exception {
        String processo = classificado();
        PregaoTest.propor(processo, 1, 4, 13, 5000);
        PregaoCad cad = sessao(processo);
        PregaoLances lances = lances(cad);
        reclassificar(lances);
        JTable grade = Teste.achar(lances, JTable.class);
        // The grid reloads with three rows and bidder 4 in the last one, since bidder 1 was left
        // out.
        Teste.esperar(() -> grade.getRowCount() == 3 && "SUPRIMENTOS NOVA ERA LTDA".equals(grade.getValueAt(2, 0)));
        assertEquals("COMERCIAL ALVORADA EIRELI", grade.getValueAt(0, 0));
        sairEFechar(lances, cad);
    }

    @Test
    void reiniciarRodadaAposReclassificarMantemAReclassificacao() throws Exception {
        String processo = classificado();
        PregaoTest.propor(processo, 1, 4, 13, 5000);
        PregaoCad cad = sessao(processo);
        PregaoLances lances = lances(cad);
        // The 9,50 bid is made before Reclassificar. The reload puts the item back at the start of
        // the round, so restarting is then refused and bidder 4 stays in the grid.
        lance(lances, "9,50");
        reclassificar(lances);
        JTable grade = Teste.achar(lances, JTable.class);
        Teste.esperar(() -> grade.getRowCount() == 3 && "SUPRIMENTOS NOVA ERA LTDA".equals(grade.getValueAt(2, 0)));
        responder(lances, "Reiniciar Rodada");
        Teste.esperarMensagem("Rodada encontra-se no início. Impossível reiniciar!");
        assertEquals("SUPRIMENTOS NOVA ERA LTDA", grade.getValueAt(2, 0));
        sairEFechar(lances, cad);
    }

    @Test
    void retornarAosLancesRepeteARodada() throws Exception {
        PregaoCad cad = sessao(classificado());
        PregaoLances lances = lances(cad);
        lanceEDeclinam(lances);
        PregaoClassificacaoFinal fim = Teste.janela(PregaoClassificacaoFinal.class);
        // Returning from the final ranking reopens bidding at round 2, with bidder 3 listed and
        // its first-row status column showing ATIVO.
        responder(fim, "Retornar aos Lances - Item Anterior");
        Teste.esperar(() -> !fim.isShowing() && mostra(lances, "2ª RODADA") && mostra(lances, DISTRIBUIDORA));
        assertEquals("ATIVO", Teste.achar(lances, JTable.class).getValueAt(0, 4));
        sairEFechar(lances, cad);
    }

    @Test
    void negociarAposOTerminoERetomarPelaNegociacao() throws Exception {
        String processo = classificado();
        PregaoCad cad = sessao(processo);
        // Before any bidding nothing is pending, so this button only shows a message.
        responder(cad, "Negociação e Habilitação");
        Teste.esperarMensagem("Não há ítens pendentes para negociação!");
        PregaoLances lances = lances(cad);
        lanceEDeclinam(lances);
        // Choosing to negotiate later moves straight on to item 2 and leaves item 1 pending.
        clicar(Teste.janela(PregaoClassificacaoFinal.class), "Negociar após Término do Leilão");
        Teste.esperar(() -> mostra(lances, "2 - CANETA AZUL"));
        sair(lances);
        clicar(cad, "Negociação e Habilitação");
        PregaoNegociacao negociacao = painel(PregaoNegociacao.class);
        assertTrue(mostra(negociacao, DISTRIBUIDORA));
        // Preço Inaceitável on bidder 3 moves to bidder 1, Fornecedor Inabilitado on bidder 1
        // moves to bidder 2, and closing the item settles it with bidder 2.
        responder(negociacao, "Preço Inaceitável");
        Teste.esperar(() -> mostra(negociacao, PAPELARIA));
        responder(negociacao, "Fornecedor Inabilitado");
        encerrar(negociacao);
        int item = item(processo, 1);
        String sql = "select STATUS from OBTANIX_PREGAO_NEGOCIACAO where ID_PROCESSO_ITEM = ? and ID_FORNECEDOR = ?";
        // Each bidder's negotiation STATUS follows its decision: 1 after the refused price, 2
        // after the inabilitation, 3 for the one that closed the item.
        assertEquals(1, contar(sql, item, 3));
        assertEquals(2, contar(sql, item, 1));
        assertEquals(3, contar(sql, item, 2));
        // 110 is bidder 2's final bid, 11 × 10 units; item 2 has not been settled here.
        assertEquals(110.0, vlLicitado(processo), 0.001);
        Teste.agora(() -> cad.fechar());
    }

    @Test
    void inabilitarOUltimoFornecedorFechaANegociacaoGuardandoAsDecisoes() throws Exception {
        String processo = classificado();
        int item = item1Pendente(processo);
        PregaoCad cad = sessao(processo);
        clicar(cad, "Negociação e Habilitação");
        PregaoNegociacao negociacao = painel(PregaoNegociacao.class);
        // Bidders 3, 1 and 2 are inabilitated in turn. After the last one no bidder is left, and
        // the panel closes by itself.
        responder(negociacao, "Fornecedor Inabilitado");
        Teste.esperar(() -> mostra(negociacao, PAPELARIA));
        responder(negociacao, "Fornecedor Inabilitado");
        responder(negociacao, "Fornecedor Inabilitado");
        Teste.esperarMensagem("Não há fornecedores para negociação!");
        Teste.esperar(() -> !negociacao.isShowing());
        clicar(cad, "Salvar & Fechar");
        Teste.esperar(() -> fechada);
        // The three decisions are kept, each as STATUS 2, even though no bidder closed the item.
        assertEquals(3, contar("select count(*) from OBTANIX_PREGAO_NEGOCIACAO where ID_PROCESSO_ITEM = ? and STATUS = 2", item));
    }

    @Test
    void negociacaoSemFornecedoresAvisaEPassaAoProximoItem() throws Exception {
        String processo = classificado();
        // Both items are left pending. Item 1 has no bids at all, while item 2 gets one bid from
        // bidder 1 at 2,90, 290 in total.
        Teste.executar("update OBTANIX_PROCESSO_ITEM set PREGAO_STATUS = 1, PREGAO_NEGOCIADO = 'N' where ID_PROCESSO = ?", processo);
        Teste.executar("insert into OBTANIX_PREGAO_LANCE (ID_PREGAO_LANCE, ID_PROCESSO_ITEM, ID_FORNECEDOR, ID_ORGAO, VALOR_UNITARIO, VALOR_TOTAL, RODADA, STATUS)"
                + " select coalesce(max(ID_PREGAO_LANCE), 0) + 1, ?, 1, '01', 2.9, 290, 1, 0 from OBTANIX_PREGAO_LANCE", item(processo, 2));
        PregaoCad cad = sessao(processo);
        clicar(cad, "Negociação e Habilitação");
        // Item 1 has no bidder to negotiate with, so the warning shows and item 2's negotiation
        // opens next.
        Teste.esperarMensagem("Não há fornecedores para negociação!");
        Teste.esperar(() -> negociando("2 - CANETA AZUL"));
        clicar(painel(PregaoNegociacao.class), "Cancelar");
        Teste.esperar(() -> !negociando("2 - CANETA AZUL"));
        Teste.agora(() -> cad.fechar());
    }

    @Test
    void negociacaoQueNaoGravaAvisaEMantemOFornecedor() throws Exception {
        String processo = classificado();
        int item = item1Pendente(processo);
        PregaoCad cad = sessao(processo);
        clicar(cad, "Negociação e Habilitação");
        PregaoNegociacao negociacao = painel(PregaoNegociacao.class);
        // another workstation records a negotiation at the same time, with the same new key, unsaved yet
        Connection outra = Teste.pendente("insert into OBTANIX_PREGAO_NEGOCIACAO (ID_NEGOCIACAO, ID_FORNECEDOR, ID_ORGAO,"
                + " ID_PROCESSO_ITEM, STATUS) select coalesce(max(ID_NEGOCIACAO), 0) + 1, 1, '01', ?, 0 from OBTANIX_PREGAO_NEGOCIACAO", item);
        responder(negociacao, "Fornecedor Inabilitado");
        Teste.esperarMensagem("Falha ao gravar a negociação!");
        outra.rollback();
        outra.close();
        // After the failed write bidder 3 is still shown, and its first-row status stays EM
        // NEGOCIAÇÃO, so the panel did not move to the next bidder.
        assertTrue(mostra(negociacao, DISTRIBUIDORA));
        assertEquals("EM NEGOCIAÇÃO", Teste.achar(negociacao, JTable.class).getValueAt(0, 3));
        clicar(negociacao, "Cancelar");
        Teste.esperar(() -> !negociacao.isShowing());
        Teste.agora(() -> cad.fechar());
    }

    @Test
    void desclassificarVencedorRenegociaComOProximo() throws Exception {
        String processo = classificado();
        int item = item1Vencido(processo);
        PregaoCad cad = sessao(processo);
        clicar(cad, "Desclassificar Itens");
        DesclassificarItens desclassificar = painel(DesclassificarItens.class);
        // With no row selected the button only asks for an item.
        responder(desclassificar, "Desclassificar Item");
        Teste.esperarMensagem("Selecione o Item!");
        desclassificarPrimeiroItem(desclassificar);
        String sql = "select count(*) from OBTANIX_PREGAO_NEGOCIACAO where ID_PROCESSO_ITEM = ? and ID_FORNECEDOR = ? and STATUS = ?";
        // Bidder 3 ends with one negotiation at STATUS 2 and one at STATUS 4, and bidder 1 with
        // the closing one at STATUS 3.
        assertEquals(1, contar(sql, item, 3, 2));
        assertEquals(1, contar(sql, item, 3, 4));
        assertEquals(1, contar(sql, item, 1, 3));
        // 100 is bidder 1's final bid, 10 × 10 units, in place of bidder 3's 95; item 2 is not
        // settled here.
        assertEquals(100.0, vlLicitado(processo), 0.001);
        clicar(desclassificar, "Fechar");
        Teste.esperar(() -> !desclassificar.isShowing());
        Teste.agora(() -> cad.fechar());
    }

    /** From item 2 the up arrow moves to item 1, whose negotiation then opens for its disqualification. */
    @Test
    void desclassificarAposASetaAbreOItemDaLinha() throws Exception {
        String processo = classificado();
        int item = item1Vencido(processo);
        // Item 2 is settled as well so the table lists two rows, item 1 first.
        negociado(item(processo, 2), 1, 2.9, 290);
        PregaoCad cad = sessao(processo);
        clicar(cad, "Desclassificar Itens");
        DesclassificarItens desclassificar = painel(DesclassificarItens.class);
        JTable tabela = Teste.achar(desclassificar, JTable.class);
        Teste.agora(() -> {
            // Row 1 is item 2; pressing and releasing the up arrow moves the selection to row 0,
            // and the negotiation that opens must be item 1's.
            tabela.setRowSelectionInterval(1, 1);
            for (int id : new int[] { KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED }) {
                // as the focus manager hands a key to the table that has the focus
                KeyboardFocusManager.getCurrentKeyboardFocusManager().redispatchEvent(tabela,
                        new KeyEvent(tabela, id, System.currentTimeMillis(), 0, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED));
            }
        });
        responder(desclassificar, "Desclassificar Item");
        PregaoNegociacao negociacao = painel(PregaoNegociacao.class);
        assertTrue(mostra(negociacao, "1 - PAPEL A4"));
        responder(negociacao, "Item Inaceitável");
        Teste.esperar(() -> mostra(negociacao, PAPELARIA));
        encerrar(negociacao);
        // Item 1 closes with bidder 1 after bidder 3's offer was turned down.
        assertEquals(1, contar("select count(*) from OBTANIX_PREGAO_NEGOCIACAO where ID_PROCESSO_ITEM = ? and ID_FORNECEDOR = 1 and STATUS = 3", item));
        clicar(desclassificar, "Fechar");
        Teste.esperar(() -> !desclassificar.isShowing());
        Teste.agora(() -> cad.fechar());
    }

    @Test
    void itemFracassadoNaoImpedeOTermino() throws Exception {
        String processo = classificado();
        negociado(item(processo, 2), 1, 2.9, 290);
        PregaoCad cad = sessao(processo);
        // With item 2 already settled, failing item 1 leaves no item open, so the session ends and
        // item 2's winner is bidder 1.
        responder(lances(cad), "Fracassar");
        terminada();
        assertEquals(1, vencedor(processo, 2));
    }

    @Test
    void lancesComOsItensJaNegociadosTerminaEFechaASessao() throws Exception {
        String processo = classificado();
        item1Vencido(processo);
        negociado(item(processo, 2), 1, 2.9, 290);
        PregaoCad cad = sessao(processo);
        // Both items are already settled, so opening Lances ends the session at once and marks
        // bidder 3 as winner of item 1.
        clicar(cad, "Lances");
        terminada();
        assertEquals(3, vencedor(processo, 1));
    }

    @Test
    void ultimoItemSemPropostaTerminaEFechaASessao() throws Exception {
        String processo = classificado();
        item1Vencido(processo);
        // Item 2 has no quotations at all; opening Lances with item 1 settled still ends the
        // session and leaves item 2 at PREGAO_STATUS 2.
        Teste.executar("delete from OBTANIX_COTACAO where ID_PROCESSO_ITEM = ?", item(processo, 2));
        PregaoCad cad = sessao(processo);
        clicar(cad, "Lances");
        terminada();
        assertEquals(2, contar("select PREGAO_STATUS from OBTANIX_PROCESSO_ITEM where ID_PROCESSO_ITEM = ?", item(processo, 2)));
    }

    @Test
    void falhaAoEncerrarNaoTerminaASessao() throws Exception {
        String processo = classificado();
        int item = item1Vencido(processo);
        negociado(item(processo, 2), 1, 2.9, 290);
        // another session holds the item's quotations
        Connection outra = Teste.pendente("update OBTANIX_COTACAO set VENCEDOR = 0 where ID_PROCESSO_ITEM = ?", item);
        PregaoCad cad = sessao(processo);
        // Every item is settled, so opening Lances tries to end the session, which fails while the
        // other connection holds item 1's quotations.
        clicar(cad, "Lances");
        Teste.esperarMensagem("Falha ao encerrar a licitação.");
        outra.rollback();
        outra.close();
        // After the failure neither the success message nor the close callback may have happened.
        assertFalse(Teste.mensagens.stream().anyMatch(m -> m.contains("Licitação terminada com sucesso!")));
        assertFalse(fechada);
        Teste.agora(() -> cad.fechar());
    }

    @Test
    void desclassificarPassaOVencedorDaCotacaoAoProximo() throws Exception {
        String processo = classificado();
        int item = item1Vencido(processo);
        negociado(item(processo, 2), 1, 2.9, 290);
        // as the end of the session marked it
        Teste.executar("update OBTANIX_COTACAO set VENCEDOR = 2, VL_UNITARIO = 9.5 where ID_PROCESSO_ITEM = ? and ID_FORNECEDOR = 3", item);
        PregaoCad cad = sessao(processo);
        clicar(cad, "Desclassificar Itens");
        DesclassificarItens desclassificar = painel(DesclassificarItens.class);
        // Disqualifying bidder 3 after it was marked winner must pass the mark to bidder 1, so
        // when Lances ends the session again item 1 has exactly one winner, bidder 1.
        desclassificarPrimeiroItem(desclassificar);
        clicar(desclassificar, "Fechar");
        Teste.esperar(() -> !desclassificar.isShowing());
        clicar(cad, "Lances");
        terminada();
        assertEquals(1, contar("select count(*) from OBTANIX_COTACAO where ID_PROCESSO_ITEM = ? and VENCEDOR = 2", item));
        assertEquals(1, vencedor(processo, 1));
    }
}
