/*
 * Builds a bid-judgement report for one process. The constructor stores the queries, parameters
 * and layout path, and shows a progress dialog at once. exibirRelatorio reads the organ's name,
 * crest and state, sums the grand total from sqlSum, asks getRelatorio for the detail rows and
 * fills the Jasper layout. getRelatorio runs sqlSum again to rank suppliers per item, appends
 * sql2's items without proposals, then appends items its own query marks as having no winner.
 * Failures dispose the dialog and show an error instead of throwing.
 */
package obtanix;

import componente.EddyConnection;
import componente.Util;

import eddydata.modelo.janela.DlgProgresso;

import java.awt.Toolkit;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;

import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperPrintManager;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.view.JasperViewer;

public class RptJulgamento {

    private EddyConnection transacao;
    /**
     * Header values by index: 0 process, 1 modality, 2 process id; at least three entries are
     * read.
     */
    private String[] param_vet;
    /**
     * Read twice, once for the grand total and once for the ranked rows. Columns used: 1 quantity,
     * 2 item text, 3 supplier name, 4 supplier id, 5 unit price, 6 item order, plus 7 and 8 for
     * some layouts. Rows of one item must be adjacent and in rank order.
     */
    private String sqlSum = "";
    /**
     * Items without proposals: column 1 quantity, 2 description, 3 item order.
     */
    private String sql2 = "";
    private String idProcesso = "";
    private int idModalidade;
    /**
     * True only for the julgamento4 and julgamento6 layouts; then getRelatorio fills the rcms
     * field from columns 7 and 8.
     */
    private boolean rcmsRelat = false;
    private boolean visualizar;
    private String relatorio;
    private DlgProgresso progress;
    /**
     * When true, each ranked row gets a marca taken from column 8; it comes from the caller, not
     * from the layout path.
     */
    private boolean relatorio5;
    /**
     * Raw SQL fragment inserted among the conditions of the no-winner query. Empty adds nothing;
     * otherwise it must start with whitespace and an and clause.
     */
    private String and_fase = "";

    /**
     * The progress dialog is shown and painted through update before any query runs, so it appears
     * while the calling thread keeps working. exibirRelatorio hides it on success and disposes it
     * on failure.
     */
    public RptJulgamento(EddyConnection transacao, boolean visualizar, String sqlSum, String sql2, String[] param_vet, String relatorio, String idProcesso, int idModalidade, boolean relatorio5) {
        if (relatorio.equals("/rpt/julgamento4.jasper") || relatorio.equals("/rpt/julgamento6.jasper")) {
            rcmsRelat = true;
        }
        this.transacao = transacao;
        this.param_vet = param_vet;
        this.relatorio = relatorio;
        this.visualizar = visualizar;
        this.sqlSum = sqlSum;
        this.sql2 = sql2;
        this.idProcesso = idProcesso;
        this.idModalidade = idModalidade;
        this.relatorio5 = relatorio5;
        progress = new DlgProgresso(null);
        progress.getLabel().setText("Preparando relatório...");
        progress.setMinProgress(0);
        progress.setVisible(true);
        progress.update(progress.getGraphics());
    }

    public void exibirRelatorio() {


        try {
            String estado = null;
            String orgao = null;
            ImageIcon brasao = new ImageIcon();
            // The organ row for Global.Orgao.id must exist: next is not checked, so without it the
            // first read throws into the catch below.
            String sql = "SELECT NOME, BRASAO, CIDADE, ESTADO, ENDERECO FROM CONTABIL_ORGAO WHERE ID_ORGAO = " + Util.quotarStr(Global.Orgao.id);
            byte[] brasao_bytes = null;
            ResultSet qry;
            qry = transacao.createEddyStatement().executeQuery(sql);
            qry.next();
            orgao = qry.getString(1);
            brasao_bytes = qry.getBytes(2);
            estado = qry.getString(4);
            qry.getStatement().close();

            // Without stored crest bytes the icon keeps no image, so the logo parameter is null.
            if (brasao_bytes != null) {
                brasao.setImage(Toolkit.getDefaultToolkit().createImage(brasao_bytes));
            }

            Map parametros = new HashMap();
            parametros.put("orgao", orgao);
            parametros.put("logo", brasao.getImage());
            parametros.put("estado", estado);
            parametros.put("processo", param_vet[0]);
            parametros.put("modalidade", param_vet[1]);
            parametros.put("id_processo", param_vet[2]);

            qry = transacao.createEddyStatement().executeQuery(sqlSum);
            double total_geral = 0;
            // Starts at -1 so the first row always counts. Example: rows with orders 1, 1, 2 and
            // quantity × price of 2×10, 2×12 and 3×5 give 20 + 15 = 35.
            int ordem = -1;
            while (qry.next()) {

                // The total adds the first (1º) row of each item (column 6), as quantity times unit
                // price; column 7 is the RCMS in layouts 4 and 6, so it cannot tell the rank.
                if (qry.getInt(6) != ordem) {
                    total_geral += qry.getDouble(5) * qry.getDouble(1);
                    ordem = qry.getInt(6);
                }
            }

            parametros.put("total_geral", total_geral);
            qry.getStatement().close();


            List<Tabela> lista;
            // getRelatorio returns null after an SQL failure, which it has already shown.
            lista = getRelatorio();
            if (lista == null) return;
            JRBeanCollectionDataSource ds = new JRBeanCollectionDataSource(lista);
            // The layout path is a classpath resource; JasperFillManager reads the compiled report
            // from this stream.
            InputStream input = getClass().getResourceAsStream(relatorio);
            JasperPrint impressao = null;
            impressao = JasperFillManager.fillReport(input, parametros, ds);
            input.close();

            progress.setVisible(false);

            // The viewer opens with exit-on-close off, so closing it leaves the application
            // running. Printing passes false for the print dialog and sends the report straight to
            // the default printer.
            if (visualizar) {
                JasperViewer viewer = new JasperViewer(impressao, false);
                viewer.setVisible(true);
            } else {
                JasperPrintManager.printReport(impressao, false);
            }
        } catch (Exception ex) {
            // Any failure, including loading the layout or printing, closes the dialog and shows
            // the message with the exception.
            progress.dispose();
            Util.erro("Falha ao gerar relatório", ex);
        }
    }

    /**
     * Builds the rows in three passes, in this order: ranked proposals from sqlSum, items without
     * proposals from sql2, then items without a winner. On an SQLException it disposes the dialog,
     * shows the error and returns null. Other runtime exceptions reach exibirRelatorio's catch.
     */
    private List getRelatorio() {
        try {
            List<Tabela> lista = new ArrayList<Tabela>();
            ResultSet qry = transacao.createEddyStatement().executeQuery(sqlSum);
            System.out.println(sqlSum);
            // Rank within the current item; ordemClassificao 0 means no item seen yet. Trace:
            // orders 1, 1, 2 give 1º, 2º, then the change to 2 resets the rank and gives 1º.
            int classificacao = 1;
            int ordemClassificao = 0;
            while (qry.next()) {
                if (ordemClassificao == 0) {
                    ordemClassificao = qry.getInt(6);

                }
                // A new item order restarts the rank at 1.
                if (ordemClassificao != qry.getInt(6)) {
                    classificacao = 1;
                    ordemClassificao = 0;
                }

                Tabela tab = new Tabela();
                tab.setQuantidade(qry.getDouble(1));
                // Item text is order and description. Layout julgamento3 appends column 8 unless
                // the modality id is 7.
                tab.setDescricao(qry.getInt(6) + " - " + qry.getString(2) + (relatorio.equals("/rpt/julgamento3.jasper") && idModalidade != 7 ? " - " + qry.getString(8) : "" ));
                tab.setDescricao_fornecedor(classificacao + "º " + qry.getString(3));
                tab.setId_fornecedor(qry.getInt(4));
                tab.setP_unitario(qry.getDouble(5));
                // Row total is unit price times quantity, e.g. 12.5 × 4 = 50.
                tab.setP_total(qry.getDouble(5) * qry.getDouble(1));

                if (rcmsRelat) {
                    // RCMS text is column 7, followed by column 8 when that is not null.
                    tab.setRcms(qry.getInt(7) + (qry.getString(8) != null ? " - " + qry.getString(8) : ""));
                }
                if (relatorio5) {
                    // Apostrophes become spaces before trimming and upper-casing, so "tipo'a "
                    // becomes "TIPO A". Column 8 is read with no null check, so this option
                    // expects it filled.
                    tab.setMarca(qry.getString(8).replaceAll("'", " ").trim().toUpperCase());
                }

                lista.add(tab);
                // Remembers this row's order so the next row can detect an item change.
                ordemClassificao = qry.getInt(6);
                classificacao++;
            }
            qry.getStatement().close();
            qry.close();
            System.out.println(sql2);
            qry = transacao.createEddyStatement().executeQuery(sql2);
            while (qry.next()) {
                Tabela tab = new Tabela();
                tab.setQuantidade(qry.getDouble(1));
                tab.setDescricao(qry.getInt(3) + " - " + qry.getString(2));
                tab.setDescricao_fornecedor("Itens sem Proposta");
                // Supplier id -2 marks rows without a proposal; zero prices keep them out of any
                // sum.
                tab.setId_fornecedor(-2);
                tab.setP_unitario(0D);
                tab.setP_total(0D);

                lista.add(tab);
            }
            qry.getStatement().close();
            qry.close();
            // Finds items of this process, modality, exercise and organ, within the and_fase
            // filter, that have more than one nonzero-priced quotation with vencedor = 1 for the
            // same item order.
            String sql3 = " select lc.id_PROCESSO_ITEM, LC.VENCEDOR, lpi.ordem \n"
                    + "from obtanix_cotacao lc \n"
                    + "LEFT join obtanix_processo_item lpi on lpi.id_processo_item = lc.id_processo_item \n"
                    + "where lc.id_processo=" + Util.quotarStr(idProcesso)
                    + "\nand lc.id_modalidade=" + idModalidade
                    + "\nand lc.id_exercicio=" + Global.exercicio
                    + "\nand lc.id_orgao=" + Util.quotarStr(Global.Orgao.id)
                    + "\nand lc.vl_unitario IS NOT NULL  "
                    + "\nand lc.vl_unitario <> 0 "
                    + and_fase
                    + "\ngroup by 1,2,3 "
                    + "\nhaving count(lpi.ordem) > 1 and lc.vencedor = 1";
            System.out.println(sql3);
            qry = transacao.createEddyStatement().executeQuery(sql3);
            while (qry.next()) {

                // The item is listed as having no winner only if none of its quotations has
                // vencedor = 2.
                String loc_item = " select distinct lpi.quantidade, lpi.descricao, lpi.ordem " 
                                + "  from obtanix_cotacao lc INNER JOIN fornecedor f ON f.id_fornecedor = lc.id_fornecedor \n"
                                + "INNER JOIN obtanix_processo_item lpi  ON lpi.id_processo_item  = lc.id_processo_item where lc.vencedor = 2 and lc.id_processo_item=" + qry.getInt(1);
                ResultSet qry_loc_item = transacao.createEddyStatement().executeQuery(loc_item);
                if (!qry_loc_item.next()) {
                    String item = " select distinct lpi.quantidade, lpi.descricao, lpi.ordem " 
                            + "  from obtanix_cotacao lc INNER JOIN fornecedor f ON f.id_fornecedor = lc.id_fornecedor \n"
                            + "INNER JOIN obtanix_processo_item lpi  ON lpi.id_processo_item  = lc.id_processo_item where lc.id_processo_item=" + qry.getInt(1);
                    ResultSet qry_item = transacao.createEddyStatement().executeQuery(item);
                    while (qry_item.next()) {
                        Tabela tab = new Tabela();
                        tab.setQuantidade(qry_item.getDouble(1));
                        tab.setDescricao(qry_item.getInt(3) + " - " + qry_item.getString(2));
                        tab.setDescricao_fornecedor("Itens sem vencedores");
                        // Supplier id -3 marks the no-winner rows.
                        tab.setId_fornecedor(-3);
                        tab.setP_unitario(0D);
                        tab.setP_total(0D);

                        lista.add(tab);
                    }
                    qry_item.getStatement().close();
                    qry_item.close();
                }
                qry_loc_item.getStatement().close();
                qry_loc_item.close();
            }

            qry.getStatement().close();
            qry.close();

            // An empty result still yields one blank bean, so the data source is never empty when
            // the layout is filled.
            if (lista.isEmpty()) {
                lista.add(new Tabela());
            }
            return lista;
        } catch (SQLException ex) {
            progress.dispose();
            Util.erro("Falha ao gerar relatório", ex);
            return null;
        }
    }

    /**
     * Affects only the no-winner query, so it must be set before exibirRelatorio runs.
     */
    public void setAnd_fase(String and_fase) {
        this.and_fase = and_fase;
    }

    /**
     * Bean for one detail row; the Jasper layout reads its values through these getters.
     * id_fornecedor holds the supplier id, or -2 and -3 for the two kinds of filler rows.
     */
    public class Tabela {

        private Double quantidade;
        private String descricao;
        private int id_fornecedor;
        private String descricao_fornecedor;
        private Double p_unitario;
        private Double p_total;
        private String rcms;
        private String marca;

        public Double getQuantidade() {
            return quantidade;
        }

        public void setQuantidade(Double quantidade) {
            this.quantidade = quantidade;
        }

        public String getDescricao() {
            return descricao;
        }

        public void setDescricao(String descricao) {
            this.descricao = descricao;
        }

        public int getId_fornecedor() {
            return id_fornecedor;
        }

        public void setId_fornecedor(int id_fornecedor) {
            this.id_fornecedor = id_fornecedor;
        }

        public String getDescricao_fornecedor() {
            return descricao_fornecedor;
        }

        public void setDescricao_fornecedor(String descricao_fornecedor) {
            this.descricao_fornecedor = descricao_fornecedor;
        }

        public Double getP_unitario() {
            return p_unitario;
        }

        public void setP_unitario(Double p_unitario) {
            this.p_unitario = p_unitario;
        }

        public Double getP_total() {
            return p_total;
        }

        public void setP_total(Double p_total) {
            this.p_total = p_total;
        }

        public String getRcms() {
            return rcms;
        }

        public void setRcms(String rcms) {
            this.rcms = rcms;
        }

        public String getMarca() {
            return marca;
        }

        public void setMarca(String marca) {
            this.marca = marca;
        }
    }
}
