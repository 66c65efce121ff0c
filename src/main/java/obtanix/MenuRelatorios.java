/*
 * Builds the reports menu and, for each entry, gathers what the report needs through a dialog
 * before building and showing a report object. Entries take one of three input paths: porProcesso
 * opens DlgBuscaProcesso and passes on the picked process, porPeriodo asks for two validated
 * dates, and escolher runs a lookup query and lets the user pick a row by its second column. Most
 * static builders first call dados to load the process header. They compose SQL with doProcesso,
 * so every query filters on the same four-part process key of the current Global.exercicio and
 * Global.Orgao.id. consultar is the shared helper that turns a parameterised select into rows of
 * column objects.
 */
package obtanix;

import componente.Acesso;
import componente.Util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import obtanix.DlgBuscaProcesso.Processo;

/**
 * The "Relatórios" menu: one entry a report. Each entry asks what its report needs (the process,
 * a period, a contract, an ata, a supplier) and runs it. The static methods build each report
 * with the SQL that returns the columns its class reads, in the order it reads them; the values
 * go into that SQL through Util.quotarStr, as each class takes it as a finished string.
 */
public class MenuRelatorios extends JMenu {

    /**
     * Used by the instance helpers porProcesso and escolher; the static builders take the
     * connection as an argument instead.
     */
    private final Acesso acesso;

    public MenuRelatorios(Acesso acesso) {
        super("Relatórios");
        this.acesso = acesso;
        // The constructor does not run the lambdas passed here; each one is handed to item as that
        // entry's action.
        porProcesso("Ata do pregão", p -> ataPregao(acesso, p).exibirRelatorio());
        porProcesso("Ata da sessão", p -> ataSessao(acesso, p).exibirRelatorio());
        porProcesso("Lances", p -> lances(acesso, p).exibirRelatorio());
        // Each iteration's modelo is captured by its own lambda, so the entry labelled 4 always
        // builds julgamento with 4.
        for (int modelo : new int[] { 3, 4, 6 }) {
            porProcesso("Mapa de julgamento (modelo " + modelo + ")", p -> julgamento(acesso, p, modelo).exibirRelatorio());
        }
        item("Ata de registro", () -> {
            // The label shows the ata id as its first four characters, a slash and the rest (e.g.
            // 00120003 becomes 0012/0003), then the supplier name, or an empty string when the
            // left join finds no supplier. Column 1 is the raw id that is passed on.
            Object[] ata = escolher("Ata de registro:", "select AR.ID_ATAREGISTRO, substring(AR.ID_ATAREGISTRO from 1 for 4) || '/' || substring(AR.ID_ATAREGISTRO from 5)"
                    + " || ' - ' || coalesce(F.NOME, '') from OBTANIX_ATAREGISTRO AR\n"
                    + "left join FORNECEDOR F on F.ID_FORNECEDOR = AR.ID_FORNECEDOR and F.ID_ORGAO = AR.ID_ORGAO\n"
                    + "where AR.ID_ORGAO = ? and AR.ID_EXERCICIO = ? order by AR.ID_ATAREGISTRO", Global.Orgao.id, Global.exercicio);
            // A null result means either no rows or a cancelled choice; escolher has already
            // warned about the empty case.
            if (ata != null) {
                ataRegistro(acesso, (String) ata[0]).exibirRelatorio();
            }
        });
        // This entry gives the report only the connection, whereas autorizacao below also passes a
        // query and a header for one process.
        item("Autorização", () -> new RptAutorizacao(acesso.getEddyConexao()).exibirRelatorio());
        porProcesso("Autorização com requisições", p -> autorizacao(acesso, p).exibirRelatorio());
        porPeriodo("Cronograma de licitações", (inicio, fim) -> cronograma(acesso, inicio, fim).exibirRelatorio());
        item("Cronograma de entrega", () -> {
            // Contracts are filtered by orgão only, with no exercicio condition, so the list spans
            // every year of the orgão.
            Object[] contrato = escolher("Contrato:", "select K.ID_CONTRATO, substring(K.ID_CONTRATO from 1 for 4) || '/' || substring(K.ID_CONTRATO from 5)"
                    + " || ' - ' || coalesce(F.NOME, '') from CONTABIL_CONTRATO K\n"
                    + "left join FORNECEDOR F on F.ID_FORNECEDOR = K.ID_FORNECEDOR and F.ID_ORGAO = K.ID_ORGAO\n"
                    + "where K.ID_ORGAO = ? order by K.ID_CONTRATO", Global.Orgao.id);
            if (contrato != null) {
                cronogramaEntrega(acesso, (String) contrato[0]).exibirRelatorio();
            }
        });
        // Same per-iteration capture as the julgamento loop, here for layouts 1 and 2.
        for (int modelo : new int[] { 1, 2 }) {
            porProcesso("Edital de adjudicação (modelo " + modelo + ")", p -> editalAdjudicacao(acesso, p, modelo).exibirRelatorio());
        }
        porProcesso("Edital de homologação", p -> editalHomologacao(acesso, p).exibirRelatorio());
        porProcesso("Estimativa de preços", p -> estimativa(acesso, p).exibirRelatorio());
        // The two period texts go directly to RptEstimativaContrato; this entry asks for no
        // process.
        porPeriodo("Estimativa × contrato", (inicio, fim) -> new RptEstimativaContrato(acesso, true, null, inicio, fim).exibirRelatorio());
        porProcesso("Itens por vencedor", p -> {
            // The supplier list runs only after a process has been picked. It holds only suppliers
            // with a winning quote (VENCEDOR = 2) on that process, ordered by name.
            Object[] fornecedor = escolher("Fornecedor vencedor:", "select distinct F.ID_FORNECEDOR, F.NOME from OBTANIX_COTACAO C\n"
                    + "inner join FORNECEDOR F on F.ID_FORNECEDOR = C.ID_FORNECEDOR and F.ID_ORGAO = C.ID_ORGAO\n"
                    + "where C.ID_PROCESSO = ? and C.ID_MODALIDADE = ? and C.ID_EXERCICIO = ? and C.ID_ORGAO = ? and C.VENCEDOR = 2 order by 2",
                    p.getId_processo(), p.getId_modalidade(), Global.exercicio, Global.Orgao.id);
            if (fornecedor != null) {
                // Column 0 arrives as whatever numeric type the driver maps the id to, so it is
                // read through Number instead of being cast to Integer.
                itensPorVencedor(acesso, p, ((Number) fornecedor[0]).intValue(), (String) fornecedor[1]).exibirRelatorio();
            }
        });
    }

    private void item(String titulo, Runnable acao) {
        Principal.item(this, titulo, acao);
    }

    /** An entry that first asks the process. */
    private void porProcesso(String titulo, Consumer<Processo> acao) {
        item(titulo, () -> {
            // The callback cannot assign to a plain local variable, so a one-element array holds
            // the pick. It stays null when the dialog closes without a choice.
            final Processo[] escolhido = new Processo[1];
            DlgBuscaProcesso dlg = new DlgBuscaProcesso(acesso.getEddyConexao(), p -> escolhido[0] = p);
            dlg.setExibirProcessosComItens(true);
            // The pick is read right after setVisible returns; if it is still null, no report
            // runs.
            dlg.setVisible(true);
            if (escolhido[0] != null) {
                acao.accept(escolhido[0]);
            }
        });
    }

    /** An entry that first asks a period as two dd/MM/yyyy texts. */
    private void porPeriodo(String titulo, BiConsumer<String, String> acao) {
        item(titulo, () -> {
            // The defaults cover the whole current exercicio, from 01/01 to 31/12 of that year.
            JTextField inicio = new JTextField("01/01/" + Global.exercicio);
            JTextField fim = new JTextField("31/12/" + Global.exercicio);
            Object[] campos = { "Data inicial (dd/mm/aaaa):", inicio, "Data final (dd/mm/aaaa):", fim };
            // Any answer other than OK, including closing the dialog, ends the entry without a
            // message.
            if (JOptionPane.showConfirmDialog(null, campos, titulo, JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
                return;
            }
            // Both texts must pass data. Either one failing shows a single alert, and nothing
            // runs.
            if (!data(inicio.getText()) || !data(fim.getText())) {
                Util.mensagemAlerta("Informe as datas no formato dd/mm/aaaa.");
                return;
            }
            // The values are trimmed before being passed on, matching what data checked.
            acao.accept(inicio.getText().trim(), fim.getText().trim());
        });
    }

    /**
     * True only for a real date written as dd/MM/yyyy. Non-lenient parsing rejects a day 32 or a
     * month 13. Because parse may accept text that is not in full form, the length check adds a
     * second rule: exactly 10 characters. So a one-digit day or month, which parses but is
     * shorter, returns false, and so does trailing text.
     */
    private static boolean data(String texto) {
        SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yyyy");
        formato.setLenient(false);
        try {
            formato.parse(texto.trim());
            return texto.trim().length() == 10;
        } catch (ParseException e) {
            return false;
        }
    }

    /** Lists column 2 of the rows and returns the chosen row, or null. */
    private Object[] escolher(String titulo, String sql, Object... parametros) {
        // Column 0 of the returned row is the key that callers use; column 1 is only the label
        // shown to the user.
        List<Object[]> linhas = consultar(acesso, sql, parametros);
        if (linhas.isEmpty()) {
            Util.mensagemAlerta("Nenhum registro encontrado.");
            return null;
        }
        String[] opcoes = new String[linhas.size()];
        for (int i = 0; i < opcoes.length; i++) {
            opcoes[i] = Util.extrairStr(linhas.get(i)[1]);
        }
        // The dialog title is this menu's text, and the first label is preselected.
        Object escolha = JOptionPane.showInputDialog(null, titulo, getText(), JOptionPane.QUESTION_MESSAGE, null, opcoes, opcoes[0]);
        // The chosen label is mapped back with indexOf, which returns the first equal label. If
        // two rows share the same text, both map to the earlier row.
        return escolha == null ? null : linhas.get(Arrays.asList(opcoes).indexOf(escolha));
    }

    /**
     * Binds parametros in order to the ? marks with setObject. Copies every column of every row
     * into an Object[] in result-set order and returns the rows; an empty list means no match. The
     * statement closes with the try block. Any SQLException is rethrown unchecked, so callers such
     * as dados and the menu actions handle no checked error.
     */
    static List<Object[]> consultar(Acesso acesso, String sql, Object... parametros) {
        List<Object[]> linhas = new ArrayList<Object[]>();
        try (PreparedStatement ps = acesso.getEddyConexao().prepareStatement(sql)) {
            for (int i = 0; i < parametros.length; i++) {
                ps.setObject(i + 1, parametros[i]);
            }
            ResultSet rs = ps.executeQuery();
            // The column count is read once and sizes every row array.
            int colunas = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Object[] linha = new Object[colunas];
                for (int i = 0; i < colunas; i++) {
                    linha[i] = rs.getObject(i + 1);
                }
                linhas.add(linha);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return linhas;
    }

    /**
     * The process header: [0] número (####/####), [1] modalidade, [2] id (####/####), [3] objeto,
     * [4] date and [5] time of its first bid ("" without bids), [6] número as stored.
     */
    static String[] dados(Acesso acesso, Processo p) {
        // get(0) expects the process row to exist; an empty result throws
        // IndexOutOfBoundsException. The subquery takes the smallest DATA || ' ' || HORA cast to a
        // timestamp over all bids on the process's items, and returns null when there are no bids.
        Object[] r = consultar(acesso, "select P.PROCESSO, P.ID_MODALIDADE || ' - ' || coalesce(M.NOME, ''), P.OBJETO,\n"
                + "(select min(cast(L.DATA || ' ' || L.HORA as timestamp)) from OBTANIX_PREGAO_LANCE L\n"
                + " inner join OBTANIX_PROCESSO_ITEM I on I.ID_PROCESSO_ITEM = L.ID_PROCESSO_ITEM\n"
                + " where I.ID_PROCESSO = P.ID_PROCESSO and I.ID_MODALIDADE = P.ID_MODALIDADE and I.ID_EXERCICIO = P.ID_EXERCICIO and I.ID_ORGAO = P.ID_ORGAO)\n"
                + "from OBTANIX_PROCESSO P left join OBTANIX_MODALIDADE M on M.ID_MODALIDADE = P.ID_MODALIDADE\n"
                + "where P.ID_PROCESSO = ? and P.ID_MODALIDADE = ? and P.ID_EXERCICIO = ? and P.ID_ORGAO = ?",
                p.getId_processo(), p.getId_modalidade(), Global.exercicio, Global.Orgao.id).get(0);
        // The timestamp column is read as a java.util.Date, which java.sql.Timestamp extends. A
        // null value leaves slots [4] and [5] as empty strings.
        Date sessao = (Date) r[3];
        return new String[] { Util.mascarar("####/####", (String) r[0]), (String) r[1], Util.mascarar("####/####", p.getId_processo()), Util.extrairStr(r[2]),
            sessao == null ? "" : new SimpleDateFormat("dd/MM/yyyy").format(sessao), sessao == null ? "" : new SimpleDateFormat("HH:mm").format(sessao),
            Util.extrairStr(r[0]) };
    }

    /** The key of the process on the table alias, as finished SQL. */
    private static String doProcesso(String alias, Processo p) {
        // String values go through quotarStr, while modalidade and exercicio are concatenated as
        // numbers. The result is meant to follow a where or an and, for example: I.ID_PROCESSO = …
        // and I.ID_MODALIDADE = … and I.ID_EXERCICIO = … and I.ID_ORGAO = ….
        return alias + ".ID_PROCESSO = " + Util.quotarStr(p.getId_processo()) + " and " + alias + ".ID_MODALIDADE = " + p.getId_modalidade()
                + " and " + alias + ".ID_EXERCICIO = " + Global.exercicio + " and " + alias + ".ID_ORGAO = " + Util.quotarStr(Global.Orgao.id);
    }

    /** Bidders: name, representative (no column holds one). */
    static String sqlProponentes(Processo p) {
        // The typed null fills the representative column, so the report still gets its two
        // columns.
        return "select F.NOME, cast(null as varchar(150)) from OBTANIX_PROPONENTE X\n"
                + "inner join FORNECEDOR F on F.ID_FORNECEDOR = X.ID_FORNECEDOR and F.ID_ORGAO = X.ID_ORGAO\n"
                + "where " + doProcesso("X", p) + "\norder by F.NOME";
    }

    /** Items: quantity, description, unit, item id, item number. */
    static String sqlItens(Processo p) {
        // Rows come ordered by ORDEM, so the report lists items in their process order.
        return "select I.QUANTIDADE, I.DESCRICAO, I.UNIDADE, I.ID_PROCESSO_ITEM, I.ORDEM from OBTANIX_PROCESSO_ITEM I\n"
                + "where " + doProcesso("I", p) + "\norder by I.ORDEM";
    }

    /** The session's param_vet: processo, modalidade, número, pregoeiro, members, time, date, notes. */
    private static String[] sessao(String[] d, String processo) {
        // Of the 13 entries, [3] is the logged-in user's name, [7] the first-bid time and [8] its
        // date. Every other slot after [2] is an empty string, so a process with no bids leaves
        // the time and date blank as well.
        return new String[] { processo, d[1], d[2], Global.Usuario.nome, "", "", "", d[5], d[4], "", "", "", "" };
    }

    static RptAtaPregao ataPregao(Acesso acesso, Processo p) {
        String[] d = dados(acesso, p);
        // Uses the masked número d[0], unlike ataSessao.
        return new RptAtaPregao(acesso, sqlProponentes(p), sqlItens(p), sessao(d, d[0]), "/rpt/ata_pregao.jasper");
    }

    /** The winners' query of this report compares param_vet[0] with PROCESSO, so it goes as stored. */
    static RptAtaSessaoPregao ataSessao(Acesso acesso, Processo p) {
        String[] d = dados(acesso, p);
        return new RptAtaSessaoPregao(acesso, sqlProponentes(p), sqlItens(p), sessao(d, d[6]), "/rpt/ata_sessao_pregao.jasper");
    }

    static RptLancesPregao lances(Acesso acesso, Processo p) {
        String[] d = dados(acesso, p);
        return new RptLancesPregao(acesso, true, sqlProponentes(p), sqlItens(p), sessao(d, d[0]), "/rpt/lances_pregao.jasper");
    }

    /**
     * Proposals by item, the winner first, then by price: quantity, description, supplier, its id,
     * unit price, item number, then classification and unit (layout 3) or the first purchase
     * request and null (layouts 4 and 6). The second query lists the items without a proposal.
     */
    static RptJulgamento julgamento(Acesso acesso, Processo p, int modelo) {
        String[] d = dados(acesso, p);
        // Both branches yield 8 columns, so the report reads the same positions for every modelo.
        // Only modelo 3 adds classification and unit; any other modelo gets the first purchase
        // request and a typed null. Quotes at 0 or below are excluded. Within each item, the case
        // expression sorts the VENCEDOR = 2 quote first (0 before 1), and the rest follow by
        // rising price.
        String sqlSum = "select I.QUANTIDADE, I.DESCRICAO, F.NOME, F.ID_FORNECEDOR, C.VL_UNITARIO, I.ORDEM, "
                + (modelo == 3 ? "C.CLASSIFICACAO, I.UNIDADE" : "(select min(MR.ID_RCMS) from OBTANIX_MEMORIAL_RCMS MR where MR.ID_PROCESSO_ITEM = I.ID_PROCESSO_ITEM), cast(null as varchar(1))")
                + "\nfrom OBTANIX_COTACAO C\n"
                + "inner join OBTANIX_PROCESSO_ITEM I on I.ID_PROCESSO_ITEM = C.ID_PROCESSO_ITEM\n"
                + "inner join FORNECEDOR F on F.ID_FORNECEDOR = C.ID_FORNECEDOR and F.ID_ORGAO = C.ID_ORGAO\n"
                + "where " + doProcesso("C", p) + " and C.VL_UNITARIO > 0\n"
                + "order by I.ORDEM, case when C.VENCEDOR = 2 then 0 else 1 end, C.VL_UNITARIO";
        // Uses the same VL_UNITARIO > 0 test as sqlSum, so an item whose quotes are all zero or
        // negative appears here rather than in the main query.
        String sql2 = "select I.QUANTIDADE, I.DESCRICAO, I.ORDEM from OBTANIX_PROCESSO_ITEM I\n"
                + "where " + doProcesso("I", p) + "\n"
                + "and not exists (select 1 from OBTANIX_COTACAO C where C.ID_PROCESSO_ITEM = I.ID_PROCESSO_ITEM and C.VL_UNITARIO > 0)\n"
                + "order by I.ORDEM";
        // The header takes d[0], d[1] and d[2]; the process id and modalidade are passed
        // separately as raw values.
        RptJulgamento rpt = new RptJulgamento(acesso.getEddyConexao(), true, sqlSum, sql2, new String[] { d[0], d[1], d[2] },
                "/rpt/julgamento" + modelo + ".jasper", p.getId_processo(), p.getId_modalidade(), false);
        rpt.setAnd_fase("");
        return rpt;
    }

    /** Price-registration ata: the columns by name and position that RptAtaRegistro reads. */
    static RptAtaRegistro ataRegistro(Acesso acesso, String idAta) {
        // The process is joined on P.PROCESSO, the stored número, against the ata's ID_PROCESSO,
        // and limited to the same orgão.
        List<Object[]> processo = consultar(acesso, "select P.PROCESSO, P.ID_PROCESSO, P.ID_MODALIDADE || ' - ' || coalesce(M.NOME, '') from OBTANIX_ATAREGISTRO AR\n"
                + "left join OBTANIX_PROCESSO P on P.PROCESSO = AR.ID_PROCESSO and P.ID_ORGAO = AR.ID_ORGAO\n"
                + "left join OBTANIX_MODALIDADE M on M.ID_MODALIDADE = P.ID_MODALIDADE\n"
                + "where AR.ID_ATAREGISTRO = ? and AR.ID_ORGAO = ? and AR.ID_EXERCICIO = ?", idAta, Global.Orgao.id, Global.exercicio);
        // When no ata row matches, an array of three nulls feeds the header, so get(0) is never
        // called on an empty list.
        Object[] r = processo.isEmpty() ? new Object[3] : processo.get(0);
        // SALDO is the registered quantity minus the quantity bought in purchases of the same
        // process and material that are not excluded (EXCLUIDA null or 'N', ID_COMPRA above 0).
        // For example, 100 registered with purchases of 30 and 20 gives 50. With no purchases the
        // sum is null, so SALDO is null, not the full quantity.
        String sql = "select AR.ID_ATAREGISTRO, ARI.ID_MATERIAL, F.NOME, AR.INICIO, AR.TERMINO, ARI.UNIDADE, EM.NOME as MATERIAL, ARI.QUANTIDADE, ARI.VALOR,\n"
                + "ARI.QUANTIDADE - (select sum(CI.QUANTIDADE) from COMPRA_ITEM CI\n"
                + " inner join COMPRA CO on CO.ID_COMPRA = CI.ID_COMPRA and CO.ID_ORGAO = CI.ID_ORGAO and CO.ID_EXERCICIO = CI.ID_EXERCICIO\n"
                + " where CO.ID_PROCESSO = AR.ID_PROCESSO and CO.ID_ORGAO = AR.ID_ORGAO and CI.ID_MATERIAL = ARI.ID_MATERIAL\n"
                + " and (CO.EXCLUIDA is null or CO.EXCLUIDA = 'N') and CO.ID_COMPRA > 0) as SALDO\n"
                + "from OBTANIX_ATAREGISTRO AR\n"
                + "inner join OBTANIX_ATAREGISTRO_ITEM ARI on ARI.ID_ATAREGISTRO = AR.ID_ATAREGISTRO and ARI.ID_ORGAO = AR.ID_ORGAO and ARI.ID_EXERCICIO = AR.ID_EXERCICIO\n"
                + "left join FORNECEDOR F on F.ID_FORNECEDOR = AR.ID_FORNECEDOR and F.ID_ORGAO = AR.ID_ORGAO\n"
                + "left join ESTOQUE_MATERIAL EM on EM.ID_MATERIAL = ARI.ID_MATERIAL\n"
                + "where AR.ID_ATAREGISTRO = " + Util.quotarStr(idAta) + " and AR.ID_ORGAO = " + Util.quotarStr(Global.Orgao.id) + " and AR.ID_EXERCICIO = " + Global.exercicio + "\n"
                + "order by EM.NOME, ARI.ID_MATERIAL";
        // Header order: masked número, masked process id, then modalidade text.
        return new RptAtaRegistro(acesso, sql, new String[] { Util.mascarar("####/####", (String) r[0]), Util.mascarar("####/####", (String) r[1]), (String) r[2] });
    }

    /** The purchase requests of the process's items. */
    static RptAutorizacao autorizacao(Acesso acesso, Processo p) {
        String[] d = dados(acesso, p);
        // The item subquery appears in both branches. union removes duplicates across the two
        // tables, so a request linked through both memorial and lote appears once, ordered by its
        // id.
        String itens = "(select I.ID_PROCESSO_ITEM from OBTANIX_PROCESSO_ITEM I where " + doProcesso("I", p) + ")";
        String sql = "select distinct MR.ID_RCMS from OBTANIX_MEMORIAL_RCMS MR where MR.ID_PROCESSO_ITEM in " + itens + "\n"
                + "union\n"
                + "select distinct LR.ID_RCMS from OBTANIX_LOTE_RCMS LR where LR.ID_PROCESSO_ITEM in " + itens + "\n"
                + "order by 1";
        return new RptAutorizacao(acesso.getEddyConexao(), sql, new String[] { d[0], d[1], d[2] });
    }

    /**
     * Processes whose session (first bid) falls in the period: número, session date, objeto,
     * envelope opening and requesting sector (no column holds them), estimated value, contract end.
     */
    static RptCronograma cronograma(Acesso acesso, String inicio, String fim) {
        // The inner select sets ABERTURA for each process of the orgão, with no exercicio filter,
        // to the date of its earliest bid. Processes without bids get null, and the between filter
        // drops them. Both ends of between are inclusive. The period texts go through
        // Util.parseSqlDate with the database kind from acesso. The contract end is the latest
        // DT_TERMINO among contracts for that process.
        String sql = "select substring(X.PROCESSO from 1 for 4) || '/' || substring(X.PROCESSO from 5), X.ABERTURA, X.OBJETO, cast(null as date),\n"
                + "cast(null as varchar(100)), X.VL_ESTIMADO,\n"
                + "(select max(K.DT_TERMINO) from CONTABIL_CONTRATO K where K.ID_PROCESSO = X.PROCESSO and K.ID_ORGAO = X.ID_ORGAO)\n"
                + "from (select P.PROCESSO, P.OBJETO, P.VL_ESTIMADO, P.ID_ORGAO,\n"
                + " (select min(L.DATA) from OBTANIX_PREGAO_LANCE L inner join OBTANIX_PROCESSO_ITEM I on I.ID_PROCESSO_ITEM = L.ID_PROCESSO_ITEM\n"
                + "  where I.ID_PROCESSO = P.ID_PROCESSO and I.ID_MODALIDADE = P.ID_MODALIDADE and I.ID_EXERCICIO = P.ID_EXERCICIO and I.ID_ORGAO = P.ID_ORGAO) as ABERTURA\n"
                + " from OBTANIX_PROCESSO P where P.ID_ORGAO = " + Util.quotarStr(Global.Orgao.id) + ") X\n"
                + "where X.ABERTURA between " + Util.parseSqlDate(inicio, acesso.getSgbd()) + " and " + Util.parseSqlDate(fim, acesso.getSgbd()) + "\n"
                + "order by X.ABERTURA, X.PROCESSO";
        // The subtitle joins the two texts, e.g. 01/01/… a 31/12/….
        return new RptCronograma(acesso, sql, inicio + " a " + fim);
    }

    /** The items the contract's supplier won: code, description, quantity, unit price, delivered. */
    static RptCronogramaEntrega cronogramaEntrega(Acesso acesso, String idContrato) {
        // The material code is shown as its first three characters, a dot and the rest (e.g.
        // 0012345 becomes 001.2345). Only items whose winning quote belongs to the contract's
        // supplier are joined. The delivered column uses the same non-excluded purchase sum as
        // SALDO in ataRegistro and is null when nothing was bought.
        String sql = "select substring(I.ID_MATERIAL from 1 for 3) || '.' || substring(I.ID_MATERIAL from 4), I.DESCRICAO, I.QUANTIDADE, C.VL_UNITARIO,\n"
                + "(select sum(CI.QUANTIDADE) from COMPRA_ITEM CI\n"
                + " inner join COMPRA CO on CO.ID_COMPRA = CI.ID_COMPRA and CO.ID_ORGAO = CI.ID_ORGAO and CO.ID_EXERCICIO = CI.ID_EXERCICIO\n"
                + " where CO.ID_PROCESSO = K.ID_PROCESSO and CO.ID_ORGAO = K.ID_ORGAO and CI.ID_MATERIAL = I.ID_MATERIAL\n"
                + " and (CO.EXCLUIDA is null or CO.EXCLUIDA = 'N') and CO.ID_COMPRA > 0)\n"
                + "from CONTABIL_CONTRATO K\n"
                + "inner join OBTANIX_PROCESSO P on P.PROCESSO = K.ID_PROCESSO and P.ID_ORGAO = K.ID_ORGAO\n"
                + "inner join OBTANIX_PROCESSO_ITEM I on I.ID_PROCESSO = P.ID_PROCESSO and I.ID_MODALIDADE = P.ID_MODALIDADE"
                + " and I.ID_EXERCICIO = P.ID_EXERCICIO and I.ID_ORGAO = P.ID_ORGAO\n"
                + "inner join OBTANIX_COTACAO C on C.ID_PROCESSO_ITEM = I.ID_PROCESSO_ITEM and C.ID_FORNECEDOR = K.ID_FORNECEDOR and C.VENCEDOR = 2\n"
                + "where K.ID_CONTRATO = " + Util.quotarStr(idContrato) + " and K.ID_ORGAO = " + Util.quotarStr(Global.Orgao.id) + "\n"
                + "order by I.ORDEM";
        // The subtitle shows the contract id through the ####/#### mask.
        return new RptCronogramaEntrega(acesso, sql, "Contrato: " + Util.mascarar("####/####", idContrato));
    }

    /** Winners: supplier and total (model 1), or one row per won item with its text (model 2). */
    static RptEditalAdjudicacao editalAdjudicacao(Acesso acesso, Processo p, int modelo) {
        String[] d = dados(acesso, p);
        // Both arrays start with d[0] to d[3]. Modelo 1 ends with the user's name and three empty
        // strings (10 entries); any other modelo ends with two configuracao values (8 entries).
        String[] pv = modelo == 1
                ? new String[] { d[0], d[1], d[2], d[3], "", Global.getDate(), Global.Usuario.nome, "", "", "" }
                : new String[] { d[0], d[1], d[2], d[3], "", Global.getDate(), Global.configuracao[2], Global.configuracao[6] };
        // Any modelo other than 1 lists each won item's value as unit price × quantity (e.g. 2.50
        // × 40 = 100.00) next to ORDEM - DESCRICAO, ordered by supplier and then by item.
        String sql = modelo == 1 ? sqlVencedores(p)
                : "select F.NOME, C.VL_UNITARIO * I.QUANTIDADE, I.ORDEM || ' - ' || I.DESCRICAO from OBTANIX_COTACAO C\n"
                + "inner join OBTANIX_PROCESSO_ITEM I on I.ID_PROCESSO_ITEM = C.ID_PROCESSO_ITEM\n"
                + "inner join FORNECEDOR F on F.ID_FORNECEDOR = C.ID_FORNECEDOR and F.ID_ORGAO = C.ID_ORGAO\n"
                + "where " + doProcesso("C", p) + " and C.VENCEDOR = 2\n"
                + "order by F.NOME, I.ORDEM";
        return new RptEditalAdjudicacao(acesso, sql, pv, modelo, "/rpt/edital_adjudicacao" + modelo + ".jasper");
    }

    static RptEditalHomologacao editalHomologacao(Acesso acesso, Processo p) {
        String[] d = dados(acesso, p);
        // pv[7] is "P" only when the modalidade is 7, and "C" for every other modalidade.
        String[] pv = { d[0], d[1], d[2], d[3], "", Global.getDate(), "", p.getId_modalidade() == 7 ? "P" : "C" };
        return new RptEditalHomologacao(acesso, sqlVencedores(p), pv, "/rpt/edital_homologacao.jasper");
    }

    /** Each winning supplier with the total of its won items (the pregão writes the final price on the winning quote). */
    private static String sqlVencedores(Processo p) {
        // For example, a supplier winning 10 units at 3.00 and 5 at 4.00 gets 50.00. Grouping is
        // by NOME, so suppliers sharing a name are summed into one row.
        return "select F.NOME, sum(C.VL_UNITARIO * I.QUANTIDADE) from OBTANIX_COTACAO C\n"
                + "inner join OBTANIX_PROCESSO_ITEM I on I.ID_PROCESSO_ITEM = C.ID_PROCESSO_ITEM\n"
                + "inner join FORNECEDOR F on F.ID_FORNECEDOR = C.ID_FORNECEDOR and F.ID_ORGAO = C.ID_ORGAO\n"
                + "where " + doProcesso("C", p) + " and C.VENCEDOR = 2\n"
                + "group by F.NOME order by F.NOME";
    }

    /**
     * One row per item and supplier quote of its purchase requests: unit, description, quantity,
     * item id, unit price quoted, quote number, estimated value (reference price × quantity).
     */
    static RptEstimativa estimativa(Acesso acesso, Processo p) {
        String[] d = dados(acesso, p);
        // Rows are grouped per item and per quoting supplier, so the average is that supplier's
        // VALOR divided by the requested quantity across the item's requests; nullif turns a zero
        // quantity into null, which avoids division by zero. row_number numbers the suppliers 1,
        // 2, … within each item, with a null supplier last. Through the left joins, an item with
        // no quotes still appears once with a null price. The estimate is REFERENCIA × QUANTIDADE
        // only when REFERENCIA is positive.
        String sql = "select I.UNIDADE, I.DESCRICAO, I.QUANTIDADE, I.ID_PROCESSO_ITEM, avg(RFI.VALOR / nullif(RI.QUANTIDADE, 0)),\n"
                + "row_number() over (partition by I.ID_PROCESSO_ITEM order by RFI.ID_FORNECEDOR nulls last),\n"
                + "case when I.REFERENCIA > 0 then I.REFERENCIA * I.QUANTIDADE end\n"
                + "from OBTANIX_PROCESSO_ITEM I\n"
                + "left join OBTANIX_MEMORIAL_RCMS MR on MR.ID_PROCESSO_ITEM = I.ID_PROCESSO_ITEM\n"
                + "left join RCMS_ITEM RI on RI.ID_RCMS = MR.ID_RCMS and RI.ID_ORGAO = I.ID_ORGAO and RI.ID_EXERCICIO = I.ID_EXERCICIO and RI.ID_MATERIAL = I.ID_MATERIAL\n"
                + "left join RCMS_FORNECE_ITEM RFI on RFI.ID_REGRCMS = RI.ID_REGRCMS\n"
                + "where " + doProcesso("I", p) + "\n"
                + "group by I.ORDEM, I.ID_PROCESSO_ITEM, I.UNIDADE, I.DESCRICAO, I.QUANTIDADE, I.REFERENCIA, RFI.ID_FORNECEDOR\n"
                + "order by I.ORDEM, I.ID_PROCESSO_ITEM, 6";
        return new RptEstimativa(acesso, sql, new String[] { d[0], d[1], d[2] }, 0);
    }

    /** The items the supplier won: quantity, description, unit, quantity, unit price, item, brand (none), material code. */
    static RptItensPorVencedor itensPorVencedor(Acesso acesso, Processo p, int idFornecedor, String fornecedor) {
        String[] d = dados(acesso, p);
        // QUANTIDADE appears twice because the report reads it in both the first and the fourth
        // column. ID_MATERIAL is cast to integer for the last column. The supplier id is
        // concatenated as a number and restricts the rows to that supplier's VENCEDOR = 2 quotes.
        String sql = "select I.QUANTIDADE, I.DESCRICAO, I.UNIDADE, I.QUANTIDADE, C.VL_UNITARIO, I.ORDEM, cast(null as varchar(1)), cast(I.ID_MATERIAL as integer)\n"
                + "from OBTANIX_COTACAO C\n"
                + "inner join OBTANIX_PROCESSO_ITEM I on I.ID_PROCESSO_ITEM = C.ID_PROCESSO_ITEM\n"
                + "where " + doProcesso("C", p) + " and C.ID_FORNECEDOR = " + idFornecedor + " and C.VENCEDOR = 2\n"
                + "order by I.ORDEM";
        // The header uses d[6], the número as stored, not the masked d[0], and it carries the
        // supplier id as text.
        return new RptItensPorVencedor(acesso, sql, new String[] { d[6], d[1], d[2], fornecedor, String.valueOf(idFornecedor) }, "/rpt/itens_vencedor.jasper");
    }
}
