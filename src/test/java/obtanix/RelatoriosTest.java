/*
 * Seeds one pregão in the database before any test runs, then fills each report from it and checks
 * the report's text. Every key comes from N, so each run writes its own rows, and apagar deletes
 * them after the last test. Reports that return a JasperPrint are flattened by textos. Reports
 * that only open a viewer go through exibido, which finds the JasperViewer window and reads the
 * print it shows. The tests share acesso and processo and leave the seeded rows unchanged; only
 * the rows of item 3 are added and then removed inside their own test.
 */
package obtanix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import componente.Acesso;

import java.lang.reflect.Field;
import java.sql.Date;
import java.sql.Time;
import java.text.DecimalFormat;
import java.util.List;

import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintFrame;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.swing.JRViewer;
import net.sf.jasperreports.swing.JRViewerController;
import net.sf.jasperreports.view.JasperViewer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Fills each report through its Rpt class, with the SQL MenuRelatorios builds, on a pregão the
 * test inserts (two items, two suppliers, bids, negotiation, winners, a contract, a purchase, an
 * ata and a purchase request with quotes) and checks names and figures of that data.
 */
class RelatoriosTest {

    /**
     * Seconds since the epoch modulo 100000, so N is in the range 0 to 99999 and changes every
     * second. For example, N = 12345 gives ITEM1 = 900123450 and ITEM2 = 900123451.
     */
    static final int N = (int) (System.currentTimeMillis() / 1000 % 100000);
    /**
     * %06d pads N to six digits, giving eight-character keys: N = 12345 gives PROCESSO "98012345",
     * which the tests show as "9801/2345".
     */
    static final String ID_PROCESSO = String.format("97%06d", N), PROCESSO = String.format("98%06d", N);
    static final String CONTRATO = String.format("96%06d", N), ATA = String.format("95%06d", N);
    /**
     * The item and supplier bases are N × 10, leaving room after them: the classification test
     * uses ITEM2 + 1 as its third item.
     */
    static final int ITEM1 = 900000000 + N * 10, ITEM2 = ITEM1 + 1, ALFA = 910000000 + N * 10, BETA = ALFA + 1;
    /**
     * RCMS + 1 is also taken, for the second purchase request, which has no quotes.
     */
    static final int RCMS = 920000000 + N, REGRCMS = 930000000 + N, COMPRA = 940000000 + N;
    static final String NOME_ALFA = "ALFA RELATORIO " + N, NOME_BETA = "BETA RELATORIO " + N;
    static final String ORGAO = "PREFEITURA MUNICIPAL DE SANTA ESPERANÇA";
    /**
     * Groups thousands and keeps two decimals, using the JVM's default locale symbols, so the
     * expected figures are written the way the reports print them.
     */
    static final DecimalFormat VALOR = new DecimalFormat("#,##0.00");
    static Acesso acesso;
    /**
     * Only the key, modality and number are set, matching the OBTANIX_PROCESSO row inserted below;
     * the MenuRelatorios factories take this object.
     */
    static DlgBuscaProcesso.Processo processo = new DlgBuscaProcesso.Processo();

    @BeforeAll
    static void inserir() throws Exception {
        // Loads the session once and starts the watcher that answers message boxes.
        acesso = Teste.acesso();
        processo.setId_processo(ID_PROCESSO);
        processo.setId_modalidade(7);
        processo.setProcesso(PROCESSO);
        // sessao is the date of the bids and negotiations (the ata shows "10/03/2031"); inicio and
        // termino bound the contract and the ata, so the March 2031 window of the cronograma finds
        // them.
        Date sessao = Date.valueOf("2031-03-10"), inicio = Date.valueOf("2031-03-15"), termino = Date.valueOf("2032-03-14");
        // VL_LICITADO 92 equals the winners' total, 10 × 2,00 + 4 × 18,00; VL_ESTIMADO 110 is the
        // figure the contract estimate must show.
        Teste.executar("insert into OBTANIX_PROCESSO (ID_PROCESSO, ID_MODALIDADE, ID_EXERCICIO, ID_ORGAO, PROCESSO, OBJETO, VL_LICITADO, VL_ESTIMADO, TIPO_JULGAMENTO, INICIADO)"
                + " values (?, 7, 2026, '01', ?, ?, 92, 110, 0, 'S')", ID_PROCESSO, PROCESSO, "OBJETO RELATORIO " + N);
        for (Object[] f : new Object[][] { { ALFA, NOME_ALFA }, { BETA, NOME_BETA } }) {
            // f is passed as the whole varargs array, so its id and its name bind to the two
            // markers.
            Teste.executar("insert into FORNECEDOR (ID_FORNECEDOR, ID_ORGAO, NOME, ATIVO) values (?, '01', ?, 0)", f);
            Teste.executar("insert into OBTANIX_PROPONENTE (ID_FORNECEDOR, ID_ORGAO, ID_EXERCICIO, ID_MODALIDADE, ID_PROCESSO, PRESENCA) values (?, '01', 2026, 7, ?, 'S')", f[0], ID_PROCESSO);
        }
        // Item 1 is 10 units with reference 2,50; item 2 is 4 units with reference 20,00.
        Teste.executar("insert into OBTANIX_PROCESSO_ITEM (ID_PROCESSO_ITEM, ID_PROCESSO, ID_MODALIDADE, ID_EXERCICIO, ID_ORGAO, ID_MATERIAL, ORDEM, DESCRICAO, UNIDADE, QUANTIDADE, REFERENCIA)"
                + " values (?, ?, 7, 2026, '01', '1010002', 1, 'CANETA RELATORIO', 'UN', 10, 2.5)", ITEM1, ID_PROCESSO);
        Teste.executar("insert into OBTANIX_PROCESSO_ITEM (ID_PROCESSO_ITEM, ID_PROCESSO, ID_MODALIDADE, ID_EXERCICIO, ID_ORGAO, ID_MATERIAL, ORDEM, DESCRICAO, UNIDADE, QUANTIDADE, REFERENCIA)"
                + " values (?, ?, 7, 2026, '01', '1010001', 2, 'PAPEL RELATORIO', 'RESMA', 4, 20)", ITEM2, ID_PROCESSO);
        // item 1: ALFA wins at 2,00 (BETA 3,00); item 2: BETA wins at 18,00 (ALFA 21,00)
        for (Object[] c : new Object[][] { { ITEM1, ALFA, 2.0, 1, 2 }, { ITEM1, BETA, 3.0, 2, 1 }, { ITEM2, BETA, 18.0, 1, 2 }, { ITEM2, ALFA, 21.0, 2, 1 } }) {
            // The fourth value of each row goes to CLASSIFICACAO and the fifth to VENCEDOR; each
            // quote has quantity 1.
            Teste.executar("insert into OBTANIX_COTACAO (ID_PROCESSO_ITEM, ID_FORNECEDOR, ID_PROCESSO, ID_MODALIDADE, ID_EXERCICIO, ID_ORGAO, VL_UNITARIO, QUANTIDADE, CLASSIFICACAO, VENCEDOR, HORA)"
                    + " values (?, ?, ?, 7, 2026, '01', ?, 1, ?, ?, '09:00:00')", c[0], c[1], ID_PROCESSO, c[2], c[3], c[4]);
        }
        // BETA's round-1 bid on item 1, at 2,80 a unit and 28 for 10 units at 09:30:00; the lances
        // report must show it. Its id uses offset 0, and the classification test uses offsets 2 to
        // 4.
        Teste.executar("insert into OBTANIX_PREGAO_LANCE (ID_PREGAO_LANCE, ID_PROCESSO_ITEM, ID_FORNECEDOR, ID_ORGAO, DATA, HORA, VALOR_TOTAL, VALOR_UNITARIO, RODADA, STATUS)"
                + " values (?, ?, ?, '01', ?, ?, 28, 2.8, 1, 1)", 970000000 + N * 10, ITEM1, BETA, sessao, Time.valueOf("09:30:00"));
        // ALFA's lower bid of 2,00 a unit, one minute later, with id offset 1.
        Teste.executar("insert into OBTANIX_PREGAO_LANCE (ID_PREGAO_LANCE, ID_PROCESSO_ITEM, ID_FORNECEDOR, ID_ORGAO, DATA, HORA, VALOR_TOTAL, VALOR_UNITARIO, RODADA, STATUS)"
                + " values (?, ?, ?, '01', ?, ?, 20, 2, 1, 1)", 970000001 + N * 10, ITEM1, ALFA, sessao, Time.valueOf("09:31:00"));
        // The negotiated totals, 20 = 10 × 2 here and 72 = 4 × 18 below, are the values the
        // editais and the itens-por-vencedor report must show.
        Teste.executar("insert into OBTANIX_PREGAO_NEGOCIACAO (ID_NEGOCIACAO, ID_FORNECEDOR, ID_ORGAO, ID_PROCESSO_ITEM, DATA, HORA, VALOR_UNITARIO, VALOR_TOTAL, STATUS)"
                + " values (?, ?, '01', ?, ?, '09:40:00', 2, 20, 3)", 980000000 + N * 10, ALFA, ITEM1, sessao);
        Teste.executar("insert into OBTANIX_PREGAO_NEGOCIACAO (ID_NEGOCIACAO, ID_FORNECEDOR, ID_ORGAO, ID_PROCESSO_ITEM, DATA, HORA, VALOR_UNITARIO, VALOR_TOTAL, STATUS)"
                + " values (?, ?, '01', ?, ?, '09:50:00', 18, 72, 3)", 980000001 + N * 10, BETA, ITEM2, sessao);
        // purchase request of item 1 quoted at 25,00 and 35,00 for 10 units: 2,50 and 3,50 a unit; a second one without quotes
        Teste.executar("insert into OBTANIX_MEMORIAL_RCMS (ID_PROCESSO_ITEM, ID_RCMS, QUANTIDADE) values (?, ?, 10)", ITEM1, RCMS);
        // This request has no RCMS_ITEM and no quotes, so the estimate must not give it a quote
        // column.
        Teste.executar("insert into OBTANIX_MEMORIAL_RCMS (ID_PROCESSO_ITEM, ID_RCMS, QUANTIDADE) values (?, ?, 5)", ITEM1, RCMS + 1);
        // Same material as item 1, so the quotes of request RCMS apply to the pen.
        Teste.executar("insert into RCMS_ITEM (ID_REGRCMS, ID_RCMS, ID_ORGAO, ID_EXERCICIO, ID_MATERIAL, QUANTIDADE) values (?, ?, '01', 2026, '1010002', 10)", REGRCMS, RCMS);
        for (Object[] q : new Object[][] { { ALFA, 25.0 }, { BETA, 35.0 } }) {
            // The quotes are totals for 10 units: 25 / 10 = 2,50 and 35 / 10 = 3,50.
            Teste.executar("insert into RCMS_FORNECE_ITEM (ID_REGRCMS, ID_FORNECEDOR, ID_RCMS, ID_ORGAO, ID_EXERCICIO, VALOR) values (?, ?, ?, '01', 2026, ?)", REGRCMS, q[0], RCMS, q[1]);
        }
        // ALFA's contract and price-registration ata, with 3 of its 10 pens already bought
        Teste.executar("insert into CONTABIL_CONTRATO (ID_CONTRATO, ID_ORGAO, ID_PROCESSO, ID_FORNECEDOR, DT_INICIO, DT_TERMINO) values (?, '01', ?, ?, ?, ?)", CONTRATO, PROCESSO, ALFA, inicio, termino);
        // The purchase, like the contract and the ata, refers to the process by PROCESSO, not by
        // ID_PROCESSO.
        Teste.executar("insert into COMPRA (ID_COMPRA, ID_ORGAO, ID_EXERCICIO, ID_PROCESSO, EXCLUIDA) values (?, '01', 2026, ?, 'N')", COMPRA, PROCESSO);
        // COMPRA's value is reused as the item id; 3 pens at 2,00 are the "3" and the 2,00 the
        // delivery schedule must list.
        Teste.executar("insert into COMPRA_ITEM (ID_ITEMCOMPRA, ID_COMPRA, ID_ORGAO, ID_EXERCICIO, ID_MATERIAL, QUANTIDADE, VL_UNITARIO) values (?, ?, '01', 2026, '1010002', 3, 2)", COMPRA, COMPRA);
        Teste.executar("insert into OBTANIX_ATAREGISTRO (ID_ATAREGISTRO, ID_ORGAO, ID_EXERCICIO, ID_FORNECEDOR, ID_PROCESSO, INICIO, TERMINO) values (?, '01', 2026, ?, ?, ?, ?)", ATA, ALFA, PROCESSO, inicio, termino);
        // The ata item also reuses COMPRA's value as its id: 10 pens at 2,00.
        Teste.executar("insert into OBTANIX_ATAREGISTRO_ITEM (ID_ATAREGISTRO_ITEM, ID_ATAREGISTRO, ID_ORGAO, ID_EXERCICIO, ID_MATERIAL, QUANTIDADE, VALOR, UNIDADE) values (?, ?, '01', 2026, '1010002', 10, 2, 'UN')", COMPRA, ATA);
    }

    @AfterAll
    static void apagar() throws Exception {
        // A suffix such as " in (900123450, 900123451)", appended to each delete that filters by
        // item.
        String itens = " in (" + ITEM1 + ", " + ITEM2 + ")";
        // Rows that refer to an item, a request or the process are deleted before the rows they
        // refer to. The keys are numbers or fixed-digit strings, so they are concatenated rather
        // than bound.
        for (String sql : new String[] { "delete from OBTANIX_PREGAO_LANCE where ID_PROCESSO_ITEM" + itens, "delete from OBTANIX_PREGAO_NEGOCIACAO where ID_PROCESSO_ITEM" + itens,
            "delete from OBTANIX_MEMORIAL_RCMS where ID_PROCESSO_ITEM" + itens, "delete from RCMS_FORNECE_ITEM where ID_REGRCMS = " + REGRCMS,
            "delete from RCMS_ITEM where ID_REGRCMS = " + REGRCMS, "delete from OBTANIX_COTACAO where ID_PROCESSO_ITEM" + itens,
            "delete from OBTANIX_PROCESSO_ITEM where ID_PROCESSO_ITEM" + itens, "delete from OBTANIX_PROPONENTE where ID_PROCESSO = '" + ID_PROCESSO + "'",
            "delete from OBTANIX_PROCESSO where ID_PROCESSO = '" + ID_PROCESSO + "'", "delete from FORNECEDOR where ID_FORNECEDOR in (" + ALFA + ", " + BETA + ")",
            "delete from CONTABIL_CONTRATO where ID_CONTRATO = '" + CONTRATO + "'", "delete from COMPRA_ITEM where ID_ITEMCOMPRA = " + COMPRA,
            "delete from COMPRA where ID_COMPRA = " + COMPRA, "delete from OBTANIX_ATAREGISTRO_ITEM where ID_ATAREGISTRO_ITEM = " + COMPRA,
            "delete from OBTANIX_ATAREGISTRO where ID_ATAREGISTRO = '" + ATA + "'" }) {
            // Each delete commits in its own transaction.
            Teste.executar(sql);
        }
    }

    /** The texts of the filled report, one a line, subreports included. */
    static String textos(JasperPrint impressao) {
        // Pages are walked in order, so the texts come out in page order.
        StringBuilder sb = new StringBuilder();
        for (JRPrintPage pagina : impressao.getPages()) {
            juntar(pagina.getElements(), sb);
        }
        return sb.toString();
    }

    /**
     * Appends each text element and descends into frames, where subreport content sits; lines,
     * images and other elements add nothing.
     */
    private static void juntar(List<JRPrintElement> elementos, StringBuilder sb) {
        for (JRPrintElement e : elementos) {
            if (e instanceof JRPrintText) {
                // getFullText gives the whole value, even where the field cut it off on the page.
                sb.append(((JRPrintText) e).getFullText()).append('\n');
            } else if (e instanceof JRPrintFrame) {
                juntar(((JRPrintFrame) e).getElements(), sb);
            }
        }
    }

    /** Runs a self-showing report as the menu does and returns the texts of the viewer it opens. */
    static String exibido(Runnable relatorio) throws Exception {
        // Runs the report on the event thread and waits; the viewer then appears as a separate
        // window.
        Teste.agora(relatorio);
        JasperViewer janela = Teste.janela(JasperViewer.class);
        // JRViewer keeps its controller in the private field viewerContext, and reflection reads
        // the JasperPrint from that controller.
        Field contexto = JRViewer.class.getDeclaredField("viewerContext");
        contexto.setAccessible(true);
        JasperPrint impressao = ((JRViewerController) contexto.get(Teste.achar(janela, JRViewer.class))).getJasperPrint();
        // Disposing the window matters because janela returns the first showing JasperViewer, so a
        // leftover viewer would be read by the next call.
        Teste.agora(janela::dispose);
        return textos(impressao);
    }

    static void contem(String texto, String... partes) {
        for (String parte : partes) {
            // Each part is checked separately, and a failure prints the whole report text.
            assertTrue(texto.contains(parte), "falta \"" + parte + "\" em:\n" + texto);
        }
    }

    @Test
    void atasELancesDoPregao() throws Exception {
        // ataPregao must list both suppliers, item 1 with its order prefix, the place, the round
        // and the session date.
        String ata = textos(MenuRelatorios.ataPregao(acesso, processo).gerarRelatorio());
        contem(ata, ORGAO, NOME_ALFA, NOME_BETA, "1 - CANETA RELATORIO", "1º Lugar", "Fase: 1ª Rodada de Lances", "Melhor Oferta", "10/03/2031");
        String sessao = textos(MenuRelatorios.ataSessao(acesso, processo).gerarRelatorio());
        contem(sessao, ORGAO, NOME_ALFA, "2 - PAPEL RELATORIO", "Melhor Oferta");
        // only ALFA's bid on item 1 backs a winner: BETA bid on item 1 but won item 2
        assertEquals(1, sessao.split("\nVencedor\n", -1).length - 1, sessao);
        // The bids report only opens a viewer, so its text is read from that window.
        String lances = exibido(() -> MenuRelatorios.lances(acesso, processo).exibirRelatorio());
        contem(lances, ORGAO, NOME_BETA, "1ª Rodada", VALOR.format(2.8), "09:30:00");
    }

    @Test
    void classificacaoDasAtasUmLugarPorFornecedor() throws Exception {
        // item 3: ALFA bid 7,00 and 5,00, BETA 6,00 between them: ALFA 1º and BETA 2º, no 3º place
        int item3 = ITEM2 + 1;
        // This item is not in apagar's list, so the finally block below removes it.
        Teste.executar("insert into OBTANIX_PROCESSO_ITEM (ID_PROCESSO_ITEM, ID_PROCESSO, ID_MODALIDADE, ID_EXERCICIO, ID_ORGAO, ID_MATERIAL, ORDEM, DESCRICAO, UNIDADE, QUANTIDADE, REFERENCIA)"
                + " values (?, ?, 7, 2026, '01', '1010002', 3, 'CLIPE RELATORIO', 'UN', 1, 8)", item3, ID_PROCESSO);
        try {
            // The three bids have ids at offsets 2 to 4, a total equal to the unit price, and
            // STATUS 0. ALFA's two bids must still give it one place.
            for (Object[] l : new Object[][] { { 2, ALFA, 7.0, 1 }, { 3, BETA, 6.0, 1 }, { 4, ALFA, 5.0, 2 } }) {
                Teste.executar("insert into OBTANIX_PREGAO_LANCE (ID_PREGAO_LANCE, ID_PROCESSO_ITEM, ID_FORNECEDOR, ID_ORGAO, DATA, HORA, VALOR_TOTAL, VALOR_UNITARIO, RODADA, STATUS)"
                        + " values (?, ?, ?, '01', ?, '09:30:00', ?, ?, ?, 0)", 970000000 + N * 10 + (int) l[0], item3, l[1], Date.valueOf("2031-03-10"), l[2], l[2], l[3]);
            }
            // Both atas are checked on the same data.
            for (String ata : new String[] { textos(MenuRelatorios.ataPregao(acesso, processo).gerarRelatorio()), textos(MenuRelatorios.ataSessao(acesso, processo).gerarRelatorio()) }) {
                contem(ata, "3 - CLIPE RELATORIO", "2º Lugar");
                assertTrue(!ata.contains("3º Lugar"), ata);
            }
        } finally {
            // Runs even when an assertion fails, so the other tests never see item 3.
            Teste.executar("delete from OBTANIX_PREGAO_LANCE where ID_PROCESSO_ITEM = ?", item3);
            Teste.executar("delete from OBTANIX_PROCESSO_ITEM where ID_PROCESSO_ITEM = ?", item3);
        }
    }

    @Test
    void ataDaSessaoFechaSeusCursores() throws Exception {
        // the statements the report leaves open on the shared connection, as Firebird lists them
        java.sql.ResultSet rs = acesso.getEddyConexao().createStatement().executeQuery("select current_connection from rdb$database");
        rs.next();
        int conexao = rs.getInt(1);
        // The query's own statement is closed first, so it is not part of the count.
        rs.getStatement().close();
        String abertos = "select count(*) from mon$statements where mon$attachment_id = ?";
        // Teste.contar runs on a new transaction, but it filters by the shared connection's
        // attachment, so it counts only that connection's statements.
        int antes = Teste.contar(abertos, conexao);
        MenuRelatorios.ataSessao(acesso, processo).gerarRelatorio();
        // Equal counts mean every statement the fill opened was closed again.
        assertEquals(antes, Teste.contar(abertos, conexao));
    }

    @Test
    void mapasDeJulgamento() throws Exception {
        // Each model is checked against the same winners and total.
        for (int modelo : new int[] { 3, 4, 6 }) {
            String mapa = exibido(() -> MenuRelatorios.julgamento(acesso, processo, modelo).exibirRelatorio());
            // the winners: 10 × 2,00 + 4 × 18,00
            contem(mapa, ORGAO, "1º " + NOME_ALFA, "2º " + NOME_BETA, "Total geral: " + VALOR.format(92));
            // Model 3 is not required to show the purchase request number.
            if (modelo != 3) {
                contem(mapa, String.valueOf(RCMS));
            }
        }
    }

    @Test
    void ataDeRegistroEAutorizacoes() throws Exception {
        // The material description and the code "101.0002" must come from material 1010002, not
        // from the item's description. "\n7\n" matches only a text that is exactly 7. The process
        // is shown masked, as "9801/2345".
        String ata = textos(MenuRelatorios.ataRegistro(acesso, ATA).gerarRelatorio());
        contem(ata, ORGAO, NOME_ALFA, "CANETA ESFEROGRÁFICA AZUL", "101.0002", "15/03/2031", "\n7\n", PROCESSO.substring(0, 4) + "/" + PROCESSO.substring(4));
        // RptAutorizacao is built from the connection alone, with no process.
        contem(textos(new RptAutorizacao(acesso.getEddyConexao()).gerarRelatorio()), ORGAO, Global.configuracao[2]);
        // For the process, the authorisation must list the purchase request.
        contem(textos(MenuRelatorios.autorizacao(acesso, processo).gerarRelatorio()), ORGAO, String.valueOf(RCMS));
    }

    @Test
    void cronogramasEEstimativaPorContrato() throws Exception {
        // The March 2031 window contains the session date and shows the contract end, 14/03/2032.
        contem(textos(MenuRelatorios.cronograma(acesso, "01/03/2031", "31/03/2031").gerarRelatorio()), ORGAO, "Cronograma de Licitações", "OBJETO RELATORIO " + N, "10/03/2031", "14/03/2032");
        // A window with no processes still prints the header with the organ's name, but no rows.
        String vazio = textos(MenuRelatorios.cronograma(acesso, "01/01/1990", "31/01/1990").gerarRelatorio());
        contem(vazio, ORGAO);
        assertTrue(!vazio.contains("OBJETO RELATORIO"), vazio);
        // The schedule is read by contract: the pen, its masked code, 2,00 a unit and the 3 units
        // bought.
        String entrega = exibido(() -> MenuRelatorios.cronogramaEntrega(acesso, CONTRATO).exibirRelatorio());
        contem(entrega, ORGAO, "CANETA RELATORIO", "101.0002", VALOR.format(2), "\n3\n");
        // Both of the process's values must appear, the estimate 110 and the bid 92, next to ALFA
        // and the masked contract.
        String contratos = exibido(() -> new RptEstimativaContrato(acesso, true, null, "01/03/2031", "31/03/2031").exibirRelatorio());
        contem(contratos, ORGAO, NOME_ALFA, CONTRATO.substring(0, 4) + "/" + CONTRATO.substring(4), VALOR.format(110), VALOR.format(92));
    }

    @Test
    void editais() throws Exception {
        // With the argument 1, both winners appear with their negotiated totals; with 2, item 2
        // and its total must appear.
        contem(textos(MenuRelatorios.editalAdjudicacao(acesso, processo, 1).gerarRelatorio()), ORGAO, NOME_ALFA, VALOR.format(20), NOME_BETA, VALOR.format(72));
        contem(textos(MenuRelatorios.editalAdjudicacao(acesso, processo, 2).gerarRelatorio()), ORGAO, "2 - PAPEL RELATORIO", VALOR.format(72));
        // The homologation must name the winner of item 2 and its total of 72,00.
        contem(textos(MenuRelatorios.editalHomologacao(acesso, processo).gerarRelatorio()), ORGAO, "pelo pregoeiro nomeado", NOME_BETA, VALOR.format(72));
    }

    @Test
    void estimativaEItensPorVencedor() throws Exception {
        // quotes 2,50 and 3,50: average 3,00; estimated 10 × 2,50
        contem(textos(MenuRelatorios.estimativa(acesso, processo).gerarRelatorio()), ORGAO, "CANETA RELATORIO", VALOR.format(2.5), VALOR.format(3.5), VALOR.format(3), VALOR.format(25));
        // the request without quotes takes no quote column: the quotes start at Cotação 1
        RptEstimativa.Tabela caneta = (RptEstimativa.Tabela) ((JRBeanCollectionDataSource) MenuRelatorios.estimativa(acesso, processo).obterFonteDados()).getData().iterator().next();
        assertEquals(2.5, caneta.getCotacao1());
        assertEquals(3.5, caneta.getCotacao2());
        // Only two suppliers quoted, so the third column stays empty.
        assertEquals(null, caneta.getCotacao3());
        // Filtered by ALFA's id, so the report must show ALFA's pen at 20,00 and its contract.
        String itens = textos(MenuRelatorios.itensPorVencedor(acesso, processo, ALFA, NOME_ALFA).gerarRelatorio());
        contem(itens, ORGAO, "Itens Por Vencedor", NOME_ALFA, "CANETA RELATORIO", VALOR.format(20), "Contrato: " + CONTRATO.substring(0, 4) + "/" + CONTRATO.substring(4));
        // Item 2 was won by BETA, so it must be left out.
        assertTrue(!itens.contains("PAPEL RELATORIO"), itens);
    }
}
