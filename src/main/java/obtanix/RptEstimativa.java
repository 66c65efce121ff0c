/*
 * Builds a price-estimate report for a purchasing process from a query supplied by the caller. The
 * query returns one row per quote. getRelatorio folds consecutive rows that share an item id into
 * one Tabela, which holds up to eight quote columns and their running average, and then may sort
 * the list. obterFonteDados passes that list to JasperReports as a bean data source.
 * parametrosRelatorio fills the header from the organ record and the three process strings in
 * param_vet. The running sum and quote count are instance fields, so one instance should not build
 * two lists at the same time.
 */
package obtanix;

import componente.Acesso;
import componente.EddyConnection;
import componente.EddyDataSource;
import componente.Util;

import eddydata.modelo.abstrato.ModeloAbstratoRelatorio;

import java.awt.Toolkit;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.ImageIcon;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

/**
 * Supplies the rows and header values for the fixed /rpt/estimativa.jasper template; progress
 * counting is delegated to the superclass.
 */
public class RptEstimativa extends ModeloAbstratoRelatorio {

    /**
     * Used only for the organ header query in parametrosRelatorio; item rows are read through
     * acesso.newQuery instead.
     */
    private EddyConnection transacao;
    private String sql = "";
    /**
     * Header strings sent as processo (index 0), modalidade (index 1) and id_processo (index 2),
     * so the array needs at least three entries.
     */
    private String[] param_vet;
    /**
     * Sort mode for the item list: 4 sorts by average quote, 3 sorts by quantity, and any other
     * value keeps the query's row order.
     */
    private int ordenation;
    private Acesso acesso;

    public RptEstimativa(Acesso acesso, String sql, String[] param_vet, int ordenation) {

        super(1, "/rpt/estimativa.jasper");
        this.acesso = acesso;
        this.transacao = acesso.getEddyConexao();
        this.sql = sql;
        this.param_vet = param_vet;
        this.ordenation = ordenation;
    }
    /**
     * The item row currently being filled; later rows of the same item write their quotes and a
     * new average into this object, which is already in the list.
     */
    private Tabela currentTab = null;
    /**
     * Running total and count of positive quotes for the current item; both are reset whenever the
     * item id in column 4 changes.
     */
    private double sum = 0.0;
    private int quantidade_cotacoes = 0;

    /**
     * Reads columns as 1 unit, 2 description, 3 quantity, 4 item id, 5 quote value, 6 quote number
     * and 7 estimated value. Rows of one item must come next to each other; otherwise the item is
     * listed again as a new entry.
     */
    private List getRelatorio() {
        List lista = new ArrayList();
        EddyDataSource.Query qry = acesso.newQuery(sql);

        // The -1 start makes the first row open a new item, provided no item id is -1. i numbers
        // items 1, 2, 3 in arrival order before any sort, so a sorted list keeps those original
        // numbers.
        int id_processo_item = -1, i = 1;
        int numero_cotacao = 0;

        // Progress is counted per query row, once at the end of the loop.
        super.setQuantidadeRegistro(qry.getRowCount());

        while (qry.next()) {
            // novo item do processo: reinicia a soma e a contagem das cotações
            if (id_processo_item != qry.getInt(4)) {
                sum = 0.0;
                quantidade_cotacoes = 0;
                id_processo_item = qry.getInt(4);

                Tabela tab = new Tabela();

                // A null unit becomes an empty string, so a missing unit prints blank rather than
                // null.
                if (qry.getObject(1) == null) {
                    tab.setUnidade("");
                } else {
                    tab.setUnidade(qry.getString(1));
                }
                tab.setDescricao(qry.getString(2));
                tab.setQuantidade(qry.getDouble(3));
                tab.setVl_estimado(qry.getDouble(7));
                tab.setId_item(i++);

                // Only a quote above zero fills a column and counts toward the average. Column 6
                // picks which of the eight columns gets the value; a number outside 1 to 8 sets no
                // column but still adds to the sum and count.
                if (qry.getDouble(5) > 0) {
                    if (qry.getInt(6) == 1) {
                        tab.setCotacao1(qry.getDouble(5));
                        numero_cotacao = 1;
                    } else if (qry.getInt(6) == 2) {
                        tab.setCotacao2(qry.getDouble(5));
                        numero_cotacao = 2;
                    } else if (qry.getInt(6) == 3) {
                        tab.setCotacao3(qry.getDouble(5));
                        numero_cotacao = 3;
                    } else if (qry.getInt(6) == 4) {
                        tab.setCotacao4(qry.getDouble(5));
                        numero_cotacao = 4;
                    } else if (qry.getInt(6) == 5) {
                        tab.setCotacao5(qry.getDouble(5));
                        numero_cotacao = 5;
                    } else if (qry.getInt(6) == 6) {
                        tab.setCotacao6(qry.getDouble(5));
                        numero_cotacao = 6;
                    } else if (qry.getInt(6) == 7) {
                        tab.setCotacao7(qry.getDouble(5));
                        numero_cotacao = 7;
                    } else if (qry.getInt(6) == 8) {
                        tab.setCotacao8(qry.getDouble(5));
                        numero_cotacao = 8;
                    }
                    sum = sum + qry.getDouble(5);
                    quantidade_cotacoes = quantidade_cotacoes + 1;
                }
                // The new item is added to the list at once, with an average taken from its first
                // row; later rows change the same object.
                currentTab = tab;
                if (currentTab != null) {
                    // If the first row has no positive quote, sum stays 0 and the count stays 0,
                    // so media is set to 0 instead of computing 0/0, which would give NaN.
                    if (sum > 0) {
                        currentTab.setMedia(sum / quantidade_cotacoes);
                    } else {
                        currentTab.setMedia(sum);
                    }
                    lista.add(currentTab);
                }
            } else if (qry.getDouble(5) > 0) {
                
                // A further row of the same item with a positive quote: the value goes into its
                // numbered column on the existing row.
                if (qry.getInt(6) == 1) {
                    currentTab.setCotacao1(qry.getDouble(5));
                    numero_cotacao = 1;
                } else if (qry.getInt(6) == 2) {
                    currentTab.setCotacao2(qry.getDouble(5));
                    numero_cotacao = 2;
                } else if (qry.getInt(6) == 3) {
                    currentTab.setCotacao3(qry.getDouble(5));
                    numero_cotacao = 3;
                } else if (qry.getInt(6) == 4) {
                    currentTab.setCotacao4(qry.getDouble(5));
                    numero_cotacao = 4;
                } else if (qry.getInt(6) == 5) {
                    currentTab.setCotacao5(qry.getDouble(5));
                    numero_cotacao = 5;
                } else if (qry.getInt(6) == 6) {
                    currentTab.setCotacao6(qry.getDouble(5));
                    numero_cotacao = 6;
                } else if (qry.getInt(6) == 7) {
                    currentTab.setCotacao7(qry.getDouble(5));
                    numero_cotacao = 7;
                } else if (qry.getInt(6) == 8) {
                    currentTab.setCotacao8(qry.getDouble(5));
                    numero_cotacao = 8;
                }                
                if (qry.getDouble(5) > 0) {
                    
                    
                    // The average is recomputed after each added quote. Example: quotes 10, 0 and
                    // 14 for one item give a sum of 24 over 2 quotes, so media is 12; the 0 row is
                    // skipped.
                    sum = sum + qry.getDouble(5);
                    quantidade_cotacoes = quantidade_cotacoes + 1;

                    if (sum > 0) {
                        currentTab.setMedia(sum / quantidade_cotacoes);
                    } else {
                        currentTab.setMedia(sum);
                    }
                }
            }
            super.incrementarProgresso();
        }
        // Both sorts are ascending, and Collections.sort is stable, so rows with equal keys keep
        // their query order.
        if (ordenation == 4) {
            Collections.sort(lista, new Order_Average());
        } else if (ordenation == 3) {
            Collections.sort(lista, new Order_Quantity());
        }

        return lista;
    }

    /**
     * Orders rows by ascending quantity; equal boxed values return 0. Example: quantities 5, 2, 5
     * sort to 2, 5, 5, and the two 5s keep their earlier relative order.
     */
    private class Order_Quantity implements Comparator {

        public int compare(Object o1, Object o2) {

            Tabela ob1 = (Tabela) o1;
            Tabela ob2 = (Tabela) o2;

            if (Objects.equals(ob1.getQuantidade(), ob2.getQuantidade())) {
                return 0;
            }

            if (ob1.getQuantidade() > ob2.getQuantidade()) {
                return 1;
            }

            return -1;
        }
    }

    /**
     * Orders rows by ascending average. getRelatorio gives every row an average when the row is
     * created, so the unboxing comparison gets non-null values from that list.
     */
    private class Order_Average implements Comparator {

        public int compare(Object o1, Object o2) {

            Tabela ob1 = (Tabela) o1;
            Tabela ob2 = (Tabela) o2;

            if (Objects.equals(ob1.getMedia(), ob2.getMedia())) {
                return 0;
            }

            if (ob1.getMedia() > ob2.getMedia()) {
                return 1;
            }

            return -1;
        }
    }

    /**
     * Reads the organ row for Global.Orgao.id. It puts the organ name, crest image, state, a
     * place-and-date line, a fixed sector label and the three param_vet entries into the parameter
     * map. A SQLException is rethrown as a RuntimeException.
     */
    protected void parametrosRelatorio(Map parametros) {
        try {
            String estado = null;
            String orgao = null;
            String cidade = null;
            ImageIcon brasao = new ImageIcon();
            String sql = "SELECT NOME, BRASAO, CIDADE, ESTADO, ENDERECO FROM CONTABIL_ORGAO WHERE ID_ORGAO = " + Util.quotarStr(Global.Orgao.id);
            byte[] brasao_bytes = null;

            ResultSet qry = transacao.createEddyStatement().executeQuery(sql);
            // Only the first organ row is read.
            qry.next();

            orgao = qry.getString(1);
            brasao_bytes = qry.getBytes(2);
            estado = qry.getString(4);
            cidade = qry.getString(3);

            // Without crest bytes the ImageIcon has no image, so the logo parameter is null.
            if (brasao_bytes != null) {
                brasao.setImage(Toolkit.getDefaultToolkit().createImage(brasao_bytes));
            }

            parametros.put("orgao", orgao);

            parametros.put("logo", brasao.getImage());

            parametros.put("estado", estado);

            parametros.put("setor", "Divisão de Licitações e Compras");	

            parametros.put("data", formataData(cidade));

            parametros.put("processo", param_vet[0]);

            parametros.put("modalidade", param_vet[1]);

            parametros.put("id_processo", param_vet[2]);


            // Closing the statement also releases its result set once the header values have been
            // copied out.
            qry.getStatement().close();

        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Splits Global.getDate() on '/' and builds a place line with the month name in Portuguese.
     * The middle part must parse as an integer. For example, day d, month 3 and year y give
     * "cidade,  d  de  Março  de  y". A month outside 1 to 12 leaves the month name empty.
     */
    private String formataData(String cidade) {
        String aux2[] = Global.getDate().split("/");
        int i = Integer.parseInt(aux2[1]);
        String mes = "";

        switch (i) {
            case 1:
                mes = "Janeiro";
                break;
            case 2:
                mes = "Fevereiro";
                break;
            case 3:
                mes = "Março";
                break;
            case 4:
                mes = "Abril";
                break;
            case 5:
                mes = "Maio";
                break;
            case 6:
                mes = "Junho";
                break;
            case 7:
                mes = "Julho";
                break;
            case 8:
                mes = "Agosto";
                break;
            case 9:
                mes = "Setembro";
                break;
            case 10:
                mes = "Outubro";
                break;
            case 11:
                mes = "Novembro";
                break;
            case 12:
                mes = "Dezembro";
                break;
        }

        return cidade + ",  " + aux2[0] + "  de  " + mes + "  de  " + aux2[2];
    }

    /**
     * Builds a new item list on each call and wraps it so that report fields are read through
     * Tabela's getters.
     */
    protected JRDataSource obterFonteDados() {
        return new JRBeanCollectionDataSource(getRelatorio());
    }

    /**
     * One report line per item. media, vl_estimado and id_item are set when the row is created.
     * Quote columns that got no positive quote stay null.
     */
    public class Tabela {

        private Integer id_item;
        private String unidade;
        private Double quantidade;
        private String descricao;
        private Double cotacao1, cotacao2, cotacao3, cotacao4, cotacao5, cotacao6, cotacao7, cotacao8, media, vl_estimado;

        public Integer getId_item() {
            return id_item;
        }

        public void setId_item(Integer id_item) {
            this.id_item = id_item;
        }

        public String getUnidade() {
            return unidade;
        }

        public void setUnidade(String unidade) {
            this.unidade = unidade;
        }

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

        public Double getCotacao1() {
            return cotacao1;
        }

        public void setCotacao1(Double cotacao1) {
            this.cotacao1 = cotacao1;
        }

        public Double getCotacao2() {
            return cotacao2;
        }

        public void setCotacao2(Double cotacao2) {
            this.cotacao2 = cotacao2;
        }

        public Double getCotacao3() {
            return cotacao3;
        }

        public void setCotacao3(Double cotacao3) {
            this.cotacao3 = cotacao3;
        }

        public Double getCotacao4() {
            return cotacao4;
        }

        public void setCotacao4(Double cotacao4) {
            this.cotacao4 = cotacao4;
        }

        public Double getCotacao5() {
            return cotacao5;
        }

        public void setCotacao5(Double cotacao5) {
            this.cotacao5 = cotacao5;
        }

        public Double getCotacao6() {
            return cotacao6;
        }

        public void setCotacao6(Double cotacao6) {
            this.cotacao6 = cotacao6;
        }

        public Double getCotacao7() {
            return cotacao7;
        }

        public void setCotacao7(Double cotacao7) {
            this.cotacao7 = cotacao7;
        }

        public Double getCotacao8() {
            return cotacao8;
        }

        public void setCotacao8(Double cotacao8) {
            this.cotacao8 = cotacao8;
        }

        public Double getMedia() {
            return media;
        }

        public void setMedia(Double media) {
            this.media = media;
        }

        public Double getVl_estimado() {
            return vl_estimado;
        }

        public void setVl_estimado(Double vl_estimado) {
            this.vl_estimado = vl_estimado;
        }
    }
}
