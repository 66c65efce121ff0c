/*
 * Builds a report of each item's proposals, bidding rounds and negotiation entries.
 * exibirRelatorio loads the organ's name, crest and state, turns param_vet into header parameters,
 * runs the proponents query held in sql into a sub-list, then calls getRelatorio and fills the
 * Jasper layout. getRelatorio walks the items from sql2 and, for each, emits Lances rows for
 * proposals, round bids and negotiation, in that order. Each row carries a percentage above the
 * relevant minimum and a situation label. getRelatorio overwrites the sql and sql2 fields, so the
 * proponents query must run before it.
 */
package obtanix;

import componente.Acesso;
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

public class RptLancesPregao {

    private EddyConnection transacao;
    /**
     * Holds the proponents query, read by exibirRelatorio as this.sql. getRelatorio reuses this
     * field for its own queries, which overwrites it.
     */
    private String sql = "";
    /**
     * Item query; columns 2 description, 4 item id and 5 item order are read. getRelatorio
     * overwrites the field after running it.
     */
    private String sql2 = "";
    /**
     * Header values by index: 0 process, 1 modality, 2 process id, 3 president, 4 to 6 members, 7
     * time, 8 date, 9 and 10 observations. At least eleven entries are read.
     */
    private String[] param_vet;
    private Acesso acesso;
    private String relatorio;
    private boolean visualizar;
    private DlgProgresso progress;

    /**
     * The connection comes from acesso. The progress dialog is shown and painted before any work
     * runs, and later hidden on success or disposed on failure.
     */
    public RptLancesPregao(Acesso acesso, boolean visualizar, String sql, String sql2, String[] param_vet, String caminhoRelatorio) {
        this.acesso = acesso;
        this.transacao = acesso.getEddyConexao();
        this.sql = sql;
        this.sql2 = sql2;
        this.param_vet = param_vet;
        this.relatorio = caminhoRelatorio;
        this.visualizar = visualizar;
        progress = new DlgProgresso(null);
        progress.getLabel().setText("Preparando relatório...");
        progress.setMinProgress(0);
        progress.setVisible(true);
        progress.update(progress.getGraphics());
    }

    /**
     * For each item from sql2, adds proposal rows ordered by hora, then round bids ordered by
     * hora, then negotiation rows with a non-zero status. On an SQLException it disposes the
     * dialog, shows the error and returns null.
     */
    private List getRelatorio() {
        try {
            List<Lances> lista_lances = new ArrayList<Lances>();
            ResultSet qry = transacao.createEddyStatement().executeQuery(sql2);

            while (qry.next()) {
                ResultSet qry2;
                // Every row for this item carries this label; order 3 and description "Papel" give
                // "3 - Papel".
                String descricao_item = qry.getInt(5) + " - " + qry.getString(2);

                // Lowest unit price among all quotations of the item, used as the base of the
                // proposal percentage. The -1 stays only if the query returns no row.
                sql = "select min(vl_unitario) from obtanix_cotacao where id_processo_item = " + qry.getInt(4);
                qry2 = transacao.createEddyStatement().executeQuery(sql);
                double preco_minimo = -1D;

                if (qry2.next()) {
                    preco_minimo = qry2.getDouble(1);
                }

                qry2.getStatement().close();
                qry2.close();

                sql = "select f.nome, lc.vl_unitario, lc.hora, lc.classificacao \n"
                        + "from obtanix_cotacao lc \n"
                        + "inner join fornecedor f on f.id_fornecedor=lc.id_fornecedor and f.id_orgao = lc.id_orgao \n"
                        + "where lc.id_processo_item = " + qry.getInt(4) + "\n"
                        + "and lc.id_orgao = " + Util.quotarStr(Global.Orgao.id) + "\n"
                        + "order by lc.hora";

                qry2 = transacao.createEddyStatement().executeQuery(sql);
                while (qry2.next()) {

                    Lances lance = new Lances();

                    lance.setEmpresa(qry2.getString(1));
                    lance.setVl_unitario(qry2.getDouble(2));
                    lance.setHora(Util.parseSqlToBrTime(qry2.getTime(3)));
                    lance.setRodada("");

                    double vl = qry2.getDouble(2);
                    // Percentage is price over the minimum, minus one: 110 against a minimum of
                    // 100 gives 0.10. Zero or negative prices get 0.
                    if (vl > 0) {
                        lance.setPorcentagem((qry2.getDouble(2) / preco_minimo) - 1D);
                    } else {
                        lance.setPorcentagem(0D);
                    }
                    // The null test comes first because getInt returns 0 for SQL NULL, which would
                    // otherwise fall through to Classificado.
                    if ((qry2.getObject(4) == null || qry2.getInt(4) == 5000)) {
                        lance.setSituacao("Desclassificado");

                    } else if (qry2.getInt(4) == 10000) {
                        lance.setSituacao("Desclas. Manual");
                    } else {
                        lance.setSituacao("Classificado");
                    }
                    lance.setFase("Fase: PROPOSTAS");
                    lance.setDescricao_item(descricao_item);
                    lista_lances.add(lance);
                }

                qry2.getStatement().close();
                qry2.close();

                // Round bids for the item, ordered by time; column 4 is the round number and
                // column 5 the status.
                sql2 = "select f.nome, lpl.valor_unitario, lpl.hora, lpl.rodada, lpl.status from fornecedor f \n"
                        + "inner join obtanix_pregao_lance lpl on lpl.id_fornecedor = f.id_fornecedor and lpl.id_orgao = f.id_orgao \n"
                        + "where lpl.id_processo_item = " + qry.getInt(4) + "\n"
                        + "and lpl.id_orgao=" + Util.quotarStr(Global.Orgao.id) + "\n"
                        + "order by lpl.hora";

                qry2 = transacao.createEddyStatement().executeQuery(sql2);
                // numero_lances is the bid count of the current round and lance_atual the 1-based
                // position of the row within it; both are set when the round changes.
                int numero_lances = -1;
                int rodada_atual = -1;
                int lance_atual = 1;
                while (qry2.next()) {
                    // A new round number re-queries that round's minimum and bid count. Rounds are
                    // detected by a change from the previous row, so each round's bids must come
                    // as one contiguous run in time order.
                    if (rodada_atual != qry2.getInt(4)) {
                        sql2 = "select min(valor_unitario), count(id_pregao_lance) from obtanix_pregao_lance where id_processo_item = " + qry.getInt(4) + " and id_orgao=" + Util.quotarStr(Global.Orgao.id) + " and rodada=" + qry2.getInt(4);
                        ResultSet qry3 = transacao.createEddyStatement().executeQuery(sql2);
                        if (qry3.next()) {
                            preco_minimo = qry3.getDouble(1);
                            numero_lances = qry3.getInt(2);
                            lance_atual = 1;
                        }
                        qry3.getStatement().close();
                        qry3.close();
                        rodada_atual = qry2.getInt(4);
                    }

                    Lances lance = new Lances();
                    lance.setEmpresa(qry2.getString(1));
                    lance.setVl_unitario(qry2.getDouble(2));
                    lance.setHora(Util.parseSqlToBrTime(qry2.getTime(3)));
                    // A zero round minimum is shown as 0, as in the proposal phase.
                    lance.setPorcentagem(preco_minimo > 0 ? (qry2.getDouble(2) / preco_minimo) - 1D : 0D);
                    lance.setRodada(qry2.getInt(4) + "º Rodada");
                    // Status 0 shows as Declinou except on the round's last counted bid. Example:
                    // a round of 3 bids with statuses 1, 0, 0 gives "", Declinou, "", since the
                    // third has lance_atual equal to 3.
                    if (qry2.getInt(5) == 0 && lance_atual != numero_lances) {
                        lance.setSituacao("Declinou");

                    } else {
                        lance.setSituacao("");
                    }
                    lance_atual++;
                    lance.setDescricao_item(descricao_item);
                    lance.setFase("Fase: " + qry2.getInt(4) + "ª Rodada de Lances");

                    lista_lances.add(lance);
                }

                qry2.getStatement().close();
                qry2.close();

                // Negotiation entries for the item, ordered by time; column 4 is the status and no
                // percentage is computed.
                sql2 = "select f.nome, lpn.valor_unitario, lpn.hora, lpn.status \n"
                        + "from fornecedor f \n"
                        + "inner join obtanix_pregao_negociacao lpn on lpn.id_fornecedor = f.id_fornecedor and lpn.id_orgao = f.id_orgao \n"
                        + "where lpn.id_processo_item = " + qry.getInt(4) + "\n"
                        + "and lpn.id_orgao=" + Util.quotarStr(Global.Orgao.id) + "\n"
                        + "order by lpn.hora";
                qry2 = transacao.createEddyStatement().executeQuery(sql2);

                while (qry2.next()) {
                    Lances lance = new Lances();
                    lance.setEmpresa(qry2.getString(1));
                    lance.setVl_unitario(qry2.getDouble(2));
                    lance.setHora(Util.parseSqlToBrTime(qry2.getTime(3)));
                    lance.setPorcentagem(0D);
                    lance.setDescricao_item(descricao_item);
                    lance.setRodada("");
                    lance.setFase("Fase: Negociação");


                    // Statuses 1, 2 and 3 get a label. Status 0 rows are dropped below, and any
                    // other non-zero status is kept with no situation.
                    if (qry2.getInt(4) == 1) {
                        lance.setSituacao("Preço Inaceitável");
                    } else if (qry2.getInt(4) == 2) {
                        lance.setSituacao("Inabilitado");
                    } else if (qry2.getInt(4) == 3) {
                        lance.setSituacao("Melhor Oferta");
                    }
                    if (qry2.getInt(4) != 0) {
                        lista_lances.add(lance);
                    }

                }
                qry2.getStatement().close();
                qry2.close();
            }
            qry.getStatement().close();
            qry.close();
            return lista_lances;
        } catch (SQLException ex) {
            progress.dispose();
            Util.erro("Falha ao gerar relatório", ex);
        }
        return null;
    }

    /**
     * Order matters: the proponents query in this.sql must run before getRelatorio, which
     * overwrites that field. A null list from getRelatorio ends the method silently, since its
     * error was already shown.
     */
    public void exibirRelatorio() {
        try {
            String estado = null;
            String orgao = null;
            ImageIcon brasao = new ImageIcon();
            // This local sql shadows the field, which is why the proponents query below is read as
            // this.sql. next is not checked, so the organ row for Global.Orgao.id must exist.
            String sql = "SELECT NOME, BRASAO, CIDADE, ESTADO, ENDERECO FROM CONTABIL_ORGAO WHERE ID_ORGAO = " + Util.quotarStr(Global.Orgao.id);
            byte[] brasao_bytes = null;
            ResultSet qry;
            qry = transacao.createEddyStatement().executeQuery(sql);
            qry.next();
            orgao = qry.getString(1);
            brasao_bytes = qry.getBytes(2);
            estado = qry.getString(4);
            qry.getStatement().close();

            // Without crest bytes the logo parameter is null.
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
            parametros.put("presidente", param_vet[3]);
            parametros.put("membro1", param_vet[4]);
            parametros.put("membro2", param_vet[5]);
            parametros.put("membro3", param_vet[6]);
            // A missing time or date becomes an empty string; the other entries are passed as they
            // are.
            parametros.put("hr_julgamento", (param_vet[7] != null ? param_vet[7] : ""));
            parametros.put("dt_julgamento", (param_vet[8] != null ? param_vet[8] : ""));
            parametros.put("obs_descricao", param_vet[9]);
            parametros.put("obs_habilitacao", param_vet[10]);
            // The room text comes from position 5 of Global.configuracao.
            parametros.put("obtanix_sala", Global.configuracao[5]);

//Lista usada no subreport
            List<Proponente> lista_prop = new ArrayList<Proponente>();
            // Column 1 is the proponent and column 2 the representatives text.
            qry = transacao.createEddyStatement().executeQuery(this.sql);

            while (qry.next()) {
                Proponente prop = new Proponente();
                prop.setProponentes(qry.getString(1));
                prop.setRepresentantes(qry.getString(2));
                lista_prop.add(prop);
            }
            qry.getStatement().close();
            qry.close();
            JRBeanCollectionDataSource bcd1 = new JRBeanCollectionDataSource(lista_prop);
            // The proponents reach the layout only through this parameter, not as the main data
            // source.
            parametros.put("lista_prop2", bcd1);

            List<Lances> lista;
            lista = getRelatorio();
            if (lista == null) return;
            JRBeanCollectionDataSource ds = new JRBeanCollectionDataSource(lista);
            // The bid list serves both as the main data source and as the lista_lances parameter.
            parametros.put("lista_lances", ds);


            InputStream input = getClass().getResourceAsStream(relatorio);
            JasperPrint impressao = null;
            impressao = JasperFillManager.fillReport(input, parametros, ds);
            input.close();

            progress.setVisible(false);

            // The viewer opens with exit-on-close off; printing skips the print dialog and uses
            // the default printer.
            if (visualizar) {
                JasperViewer viewer = new JasperViewer(impressao, false);
                viewer.setVisible(true);
            } else {
                JasperPrintManager.printReport(impressao, false);
            }
        } catch (Exception ex) {
            // Any failure, including loading the layout or printing, closes the dialog and shows
            // the error.
            progress.dispose();
            Util.erro("Falha ao gerar relatório", ex);
        }
    }

    /**
     * Bean with a single text property.
     */
    public class Tabela {

        private String campo1;

        public String getCampo1() {
            return campo1;
        }

        public void setCampo1(String campo1) {
            this.campo1 = campo1;
        }
    }

    /**
     * Row of the proponents sub-list: a proponent name and its representatives text.
     */
    public class Proponente {

        private String proponentes;
        private String representantes;

        public String getProponentes() {
            return proponentes;
        }

        public void setProponentes(String proponentes) {
            this.proponentes = proponentes;
        }

        public String getRepresentantes() {
            return representantes;
        }

        public void setRepresentantes(String representantes) {
            this.representantes = representantes;
        }
    }

    /**
     * Bean with round, supplier, unit price and winner text for one bid.
     */
    public class LancesVencedor {

        private String rodada;
        private String fornecedor;
        private Double vl_unitario;
        private String vencedor;

        public String getRodada() {
            return rodada;
        }

        public void setRodada(String rodada) {
            this.rodada = rodada;
        }

        public String getFornecedor() {
            return fornecedor;
        }

        public void setFornecedor(String fornecedor) {
            this.fornecedor = fornecedor;
        }

        public Double getVl_unitario() {
            return vl_unitario;
        }

        public void setVl_unitario(Double vl_unitario) {
            this.vl_unitario = vl_unitario;
        }

        public String getVencedor() {
            return vencedor;
        }

        public void setVencedor(String vencedor) {
            this.vencedor = vencedor;
        }
    }

    /**
     * One report row: a proposal, a round bid or a negotiation entry, told apart by fase and
     * rodada. porcentagem is a fraction, so 0.10 means ten percent above the minimum.
     */
    public class Lances {

        private String empresa;
        private Double vl_unitario;
        private String hora;
        private Double porcentagem;
        private String situacao;
        private String fase;
        private String descricao_item;
        private String rodada;

        public String getEmpresa() {
            return empresa;
        }

        public void setEmpresa(String empresa) {
            this.empresa = empresa;
        }

        public Double getVl_unitario() {
            return vl_unitario;
        }

        public void setVl_unitario(Double vl_unitario) {
            this.vl_unitario = vl_unitario;
        }

        public String getHora() {
            return hora;
        }

        public void setHora(String hora) {
            this.hora = hora;
        }

        public Double getPorcentagem() {
            return porcentagem;
        }

        public void setPorcentagem(Double porcentagem) {
            this.porcentagem = porcentagem;
        }

        public String getSituacao() {
            return situacao;
        }

        public void setSituacao(String situacao) {
            this.situacao = situacao;
        }

        public String getFase() {
            return fase;
        }

        public void setFase(String fase) {
            this.fase = fase;
        }

        public String getDescricao_item() {
            return descricao_item;
        }

        public void setDescricao_item(String descricao_item) {
            this.descricao_item = descricao_item;
        }

        public String getRodada() {
            return rodada;
        }

        public void setRodada(String rodada) {
            this.rodada = rodada;
        }
    }
}
