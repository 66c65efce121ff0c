/*
 * Fills the parameters of a Jasper report for a pregão session record and gives it a one-row
 * placeholder data source, so the report's content comes from the parameters. parametrosRelatorio
 * reads the organ header (name, crest, state), stamps the user name and current date, and copies
 * thirteen caller values from param_vet. It then runs the caller's two queries to build three bean
 * lists: proponents, bids per item across the proposal, bid-round and negotiation phases, and a
 * ranking per item with failed items flagged. All queries run on the connection taken from Acesso
 * in the constructor, except the failed-item check, which goes through acesso.newQuery.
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
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.ImageIcon;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

/**
 * Jasper report model whose single detail row is a placeholder; every list shown in the report is
 * passed as a JRBeanCollectionDataSource parameter.
 */
public class RptAtaPregao extends ModeloAbstratoRelatorio
{
    private EddyConnection transacao;
    private String sql = "";
    /**
     * Caller query over the process items: column 4 is the item id that keys every per-item query,
     * column 5 the item number and column 2 its description. After it runs once, this field is
     * reused to hold the per-item query texts.
     */
    private String sql2 = "";
    /**
     * Must hold at least 13 entries, since indices 0 to 12 are copied into report parameters; a
     * shorter array throws ArrayIndexOutOfBoundsException.
     */
    private String[] param_vet;
    private Acesso acesso;

    public RptAtaPregao(Acesso acesso, String sql, String sql2, String[] param_vet, String caminhoRelatorio)
    {
        super(1, caminhoRelatorio);
        this.acesso = acesso;
        this.transacao = acesso.getEddyConexao();
        this.sql = sql;
        this.sql2 = sql2;
        this.param_vet = param_vet;
    }

    /**
     * Returns one bean with fixed text, so the report prints its detail band exactly once.
     */
    private List getRelatorio()
    {
        try
        {
            List lista = new ArrayList();
            Tabela tab = new Tabela();
            tab.setCampo1("ITEM PARA IMPRIMIR RELATORIO");

            lista.add(tab);

            return lista;
        } catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Runs the queries in a fixed order (organ, proponents, items with their three bid phases,
     * then the ranking) and puts each result into the parameter map; any SQLException is rethrown
     * as a RuntimeException.
     */
    protected void parametrosRelatorio(Map parametros)
    {
        try
        {
            List lista_prop = new ArrayList();
            List lista_lances = new ArrayList();
            List lista_classificacao = new ArrayList();

            String estado = null;
            String orgao = null;
            String texto_fracassado = "";


            ImageIcon brasao = new ImageIcon();
            // This local sql hides the field of the same name, which is why the proponent query
            // below is read as this.sql.
            String sql = "SELECT NOME, BRASAO, CIDADE, ESTADO, ENDERECO FROM CONTABIL_ORGAO WHERE ID_ORGAO = " + Util.quotarStr(Global.Orgao.id);
            byte[] brasao_bytes = null;

            ResultSet qry = transacao.createEddyStatement().executeQuery(sql);
            // The result of next() is not checked, so a CONTABIL_ORGAO row for Global.Orgao.id
            // must exist.
            qry.next();
            orgao = qry.getString(1);
            brasao_bytes = qry.getBytes(2);
            estado = qry.getString(4);

            qry.getStatement().close();
            qry.close();

            String usuario_data = Global.Usuario.nome + " - ";
            usuario_data += Util.parseSqlToBrDate(new Date());

            // Without crest bytes the icon keeps no image, and its getImage() value is what goes
            // into "logo".
            if (brasao_bytes != null)
            {
                brasao.setImage(Toolkit.getDefaultToolkit().createImage(brasao_bytes));
            }
            parametros.put("orgao", orgao);
            parametros.put("logo", brasao.getImage());
            parametros.put("estado", estado);
            parametros.put("usuario_data", usuario_data);

            parametros.put("processo", param_vet[0]);
            parametros.put("modalidade", param_vet[1]);
            parametros.put("id_processo", param_vet[2]);
            parametros.put("presidente", param_vet[3]);
            parametros.put("membro1", param_vet[4]);
            parametros.put("membro2", param_vet[5]);
            parametros.put("membro3", param_vet[6]);
            parametros.put("hr_julgamento", param_vet[7]);
            parametros.put("dt_julgamento", param_vet[8]);
            parametros.put("obs_descricao", param_vet[9]);
            parametros.put("obs_habilitacao", param_vet[10]);
            parametros.put("membro4", param_vet[11]);
            parametros.put("membro5", param_vet[12]);
            parametros.put("obtanix_sala", Global.configuracao[5]);

            //QUERY QUE PREENCHE A LISTA DE PROPONENTES
            qry = transacao.createEddyStatement().executeQuery(this.sql);
            while (qry.next())
            {
                Proponente prop = new Proponente();

                prop.setProponentes(qry.getString(1));
                // A null representative is stored as an empty string.
                prop.setRepresentantes( (qry.getString(2) == null ? "" : qry.getString(2)) );

                lista_prop.add(prop);

            }
            qry.getStatement().close();
            qry.close();

            JRBeanCollectionDataSource bcd1 = new JRBeanCollectionDataSource(lista_prop);
            // A bean data source is a cursor that is used up as it is read, so the same list gets
            // a second one, put last as "lista_prop2".
            JRBeanCollectionDataSource bcd1_1 = new JRBeanCollectionDataSource(lista_prop);

            parametros.put("lista_prop", bcd1);

            // Parallel vectors with one entry per item row: the item id and its label. The ranking
            // loop reads them after the bid cursor is closed.
            Vector indices_itens_processo = new Vector();
            Vector descricao_itens_processo = new Vector();

            //query que preenche a lista de lances
            qry = transacao.createEddyStatement().executeQuery(sql2);
            // For each item, bids are appended to lista_lances in phase order: proposals, then
            // each bid round, then negotiation.
            while (qry.next())
            {
                texto_fracassado = "";
                indices_itens_processo.add(qry.getInt(4));
                descricao_itens_processo.add(Util.extrairStr(qry.getInt(5)) + " - " + qry.getString(2));
                String descricao_item = qry.getInt(5) + " - " + qry.getString(2);
                double preco_minimo;
                // An aggregate without GROUP BY returns one row even when the item has no quotes,
                // and a NULL minimum reads as 0. The minimum covers every quote of the item,
                // including those that the next query leaves out.
                sql = "select min(vl_unitario) from obtanix_cotacao where id_processo_item = " + qry.getInt(4);
                ResultSet qry2 = transacao.createEddyStatement().executeQuery(sql);
                preco_minimo = -1.0;
                if (qry2.next())
                {
                    preco_minimo = qry2.getDouble(1);
                }
                qry2.getStatement().close();
                qry2.close();
                //fase 1

                sql = "select f.nome, lc.vl_unitario, lc.hora, lc.classificacao from obtanix_cotacao lc inner join fornecedor f on" +
                      " (f.id_fornecedor=lc.id_fornecedor and f.id_orgao=lc.id_orgao)" +
                      " where lc.id_processo_item = " + qry.getInt(4) + " and lc.id_orgao=" + Util.quotarStr(Global.Orgao.id)+" and vencedor <> 2"+
                      " order by lc.vl_unitario DESC, lc.classificacao DESC";

                qry2 = transacao.createEddyStatement().executeQuery(sql);
                while (qry2.next())
                {
                    Lances lance = new Lances();

                    lance.setEmpresa(qry2.getString(1));
                    lance.setVl_unitario(qry2.getDouble(2));
                    lance.setHora(Util.parseSqlToBrTime(qry2.getTime(3)));
                    
                    double vl = qry2.getDouble(2);
                    
                    // The percentage is the fraction above the lowest proposal: a price of 110
                    // against a minimum of 100 gives 110/100 - 1 = 0.10. Prices of zero or less
                    // get 0.
                    if( vl > 0 )                        
                        lance.setPorcentagem(qry2.getDouble(2) / preco_minimo - 1);
                    else
                        lance.setPorcentagem( 0.0 );
                    
                    // A null classification or 5000 gives "Desclassificado", 10000 gives "Desclas.
                    // Manual", and any other value gives "Classificado".
                    if (qry2.getObject(4) != null && qry2.getInt(4) != 5000)
                    {
                        if(qry2.getInt(4) == 10000)
                            lance.setSituacao("Desclas. Manual");
                        else
                            lance.setSituacao("Classificado");
                    } else
                    {
                        lance.setSituacao("Desclassificado");
                    }
                        

                    lance.setFase("Fase: PROPOSTAS");
                    lance.setDescricao_item(descricao_item);
                    lista_lances.add(lance);
                }
                qry2.getStatement().close();
                qry2.close();

                //FASE 2
                sql2 = "select f.nome, lpl.valor_unitario, lpl.hora, lpl.rodada, lpl.status from fornecedor f " +
                        "inner join obtanix_pregao_lance lpl on (lpl.id_fornecedor=f.id_fornecedor and lpl.id_orgao=f.id_orgao)" +
                        "where lpl.id_processo_item = " + qry.getInt(4) + " and lpl.id_orgao=" + Util.quotarStr(Global.Orgao.id) +
                        " order by lpl.rodada ASC, lpl.valor_unitario DESC, lpl.id_pregao_lance ASC";

                qry2 = transacao.createEddyStatement().executeQuery(sql2);
                // These track the current round, its bid count and the bid's position in the
                // round, so the last bid of each round can be told apart.
                int numero_lances = -1;
                int rodada_atual = -1;
                int lance_atual = 1;

                while (qry2.next())
                {
                    // On each new round, the round's lowest price and bid count are fetched and
                    // the position restarts at 1; every later percentage in that round is measured
                    // against this minimum.
                    if (rodada_atual != qry2.getInt(4))
                    {
                        //montando query para coletar menor preco da respectiva rodada
                        sql2 = "select min(valor_unitario), count(id_pregao_lance) from obtanix_pregao_lance where id_processo_item = " + qry.getInt(4) + " and id_orgao=" + Util.quotarStr(Global.Orgao.id) + " and rodada=" + qry2.getInt(4);
                        ResultSet qry3 = transacao.createEddyStatement().executeQuery(sql2);
                        if (qry3.next())
                        {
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

                    // A round minimum of 0 is shown as 0, as in the proposal phase.
                    lance.setPorcentagem(preco_minimo > 0 ? qry2.getDouble(2) / preco_minimo - 1 : 0);

                    // Status 0 shows "Declinou" except on the round's last row. With 3 bids in a
                    // round, rows 1 and 2 with status 0 show "Declinou", while row 3 shows an
                    // empty situation whatever its status.
                    if (qry2.getInt(5) == 0 && (lance_atual != numero_lances))
                    {
                        lance.setSituacao("Declinou");
                    } else
                    {
                        lance.setSituacao("");
                    }
                    lance_atual++;

                    lance.setDescricao_item(descricao_item);
                    lance.setFase("Fase: " + qry2.getInt(4) + "ª Rodada de Lances");

                    lista_lances.add(lance);

                }
                qry2.getStatement().close();
                qry2.close();

                //FASE 3
                sql2 = "select f.nome, lpn.valor_unitario, lpn.hora, lpn.status from fornecedor f " +
                        "inner join obtanix_pregao_negociacao lpn on (lpn.id_fornecedor=f.id_fornecedor and lpn.id_orgao=f.id_orgao)" +
                        "where lpn.id_processo_item = " + qry.getInt(4) + " and lpn.id_orgao=" + Util.quotarStr(Global.Orgao.id) +
                        " order by lpn.hora";

                qry2 = transacao.createEddyStatement().executeQuery(sql2);
                while (qry2.next())
                {
                    Lances lance = new Lances();
                    lance.setEmpresa(qry2.getString(1));
                    lance.setVl_unitario(qry2.getDouble(2));
                    lance.setHora(Util.parseSqlToBrTime(qry2.getTime(3)));
                    lance.setPorcentagem(0.0);

                    lance.setDescricao_item(descricao_item);

                    lance.setFase("Fase: Negociação");

                    // Statuses 1 to 4 map to the labels below. Status 0 rows are dropped, and any
                    // other status is kept with no situation.
                    if (qry2.getInt(4) == 1)
                    {
                        lance.setSituacao("Preço Inaceitável");
                    } else if (qry2.getInt(4) == 2)
                    {
                        lance.setSituacao("Inabilitado");
                    } else if (qry2.getInt(4) == 3)
                    {
                        lance.setSituacao("Melhor Oferta");
                    } else if (qry2.getInt(4) == 4)
                    {
                        lance.setSituacao("Produto Inaceitável");
                    }
                    if (!(qry2.getInt(4) == 0))
                    {
                        lista_lances.add(lance);
                    }
                }
                qry2.getStatement().close();
            }
            // Closes the item query only after every item's phases have been read, because each
            // inner query keeps reading item columns from it.
            qry.getStatement().close();
            qry.close();

            JRBeanCollectionDataSource bcd2 = new JRBeanCollectionDataSource(lista_lances);

            parametros.put("lista_lances", bcd2);

            //Query que coleta a classificacao de cada item.
            for (int i = 0; i < indices_itens_processo.size(); i++)
            {
                // Status-0 bids of the item, minus any supplier and price pair that matches a
                // negotiation with a status other than 3. Under sqlserver the fornecedor table is
                // joined with INNER JOIN, and under other databases it is listed after a comma;
                // the WHERE clause repeats the join conditions in both forms.
                sql2 =
                "select F.nome, LC.valor_unitario from obtanix_pregao_lance LC" +
                (acesso.getSgbd().equals("sqlserver") ? " inner join fornecedor f on (LC.id_fornecedor = f.id_fornecedor and LC.id_orgao = f.id_orgao)" : ", fornecedor F ")+
                " where LC.ID_ORGAO = F.ID_ORGAO" +
                " AND LC.ID_FORNECEDOR = F.ID_FORNECEDOR"+
                " and LC.ID_PROCESSO_ITEM="+indices_itens_processo.get(i)+
                " and LC.status = 0 and CONCAT(f.nome, '', lc.valor_unitario) not in "+
                "(select CONCAT(f.nome, '', lpn.valor_unitario) from obtanix_pregao_negociacao lpn inner join fornecedor f on"+
                "(lpn.id_fornecedor = f.id_fornecedor and lpn.id_orgao=f.id_orgao) where " +
                "lpn.id_processo_item="+indices_itens_processo.get(i)+" "+
                "and lpn.status<>3) ORDER BY 2";

                // Adds the item's status-3 negotiation prices. UNION drops duplicate name and
                // price pairs, and the trailing ORDER BY 2 sorts the combined rows by price,
                // lowest first.
                sql = "select f.nome, lpn.valor_unitario from obtanix_pregao_negociacao lpn inner join fornecedor f on"+
                "(lpn.id_fornecedor = f.id_fornecedor and lpn.id_orgao=f.id_orgao) where " +
                "lpn.id_processo_item="+indices_itens_processo.get(i)+" "+
                "and lpn.status=3 UNION " + sql2;

                
                // Prints the full ranking query to standard output for each item.
                System.out.println(sql);

                qry = transacao.createEddyStatement().executeQuery(sql);
                // j is the next place to hand out, and empresas lists the suppliers already ranked
                // for this item.
                int j = 1;
                List empresas = new ArrayList();
                while (qry.next())
                {
                    Lances lance = new Lances();

                    // Rows come by price, so a supplier's first row is its lowest price and gives
                    // its place; its later rows are skipped.
                    if (!empresas.contains(qry.getString(1)))
                    {
                        lance.setEmpresa(qry.getString(1));
                        lance.setVl_unitario(qry.getDouble(2));

                        lance.setSituacao((j++) + "º Lugar");
                        lance.setDescricao_item(descricao_itens_processo.get(i) + "");
                        lista_classificacao.add(lance);
                        empresas.add(lance.getEmpresa());
                    }
                }
                // Quotes whose classificacao is NULL or 10000 fail the <> test. An item with no
                // other quote gets an "ITEM FRACASSADO" row after any ranked rows.
                String sql_fracassado = " select f.nome, lc.vl_unitario, lc.hora, lc.classificacao from  obtanix_cotacao lc inner join fornecedor f on " +
                                        " (f.id_fornecedor=lc.id_fornecedor and f.id_orgao=lc.id_orgao) " +
                                        " where lc.id_processo_item = " + indices_itens_processo.get(i) + " and lc.id_orgao=" + Util.quotarStr(Global.Orgao.id)+
                                        " and classificacao <> 10000";

                EddyDataSource.Query qry_fracassado = acesso.newQuery(sql_fracassado);
                if(!qry_fracassado.next())
                {
                    Lances lance = new Lances();
                    lance.setEmpresa("ITEM FRACASSADO");
                    lance.setDescricao_item(descricao_itens_processo.get(i) + "");
                    lista_classificacao.add(lance);
                }


                qry.getStatement().close();
                qry.close();
            }
            JRBeanCollectionDataSource bcd3 = new JRBeanCollectionDataSource(lista_classificacao);

            parametros.put("lista_classificacao", bcd3);

            // The second proponent source is put last, after both bid lists are built.
            parametros.put("lista_prop2", bcd1_1);


        } catch (SQLException ex)
        {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Wraps the one-row placeholder list; the report's data comes from the parameters filled
     * above.
     */
    protected JRDataSource obterFonteDados()
    {
        return new JRBeanCollectionDataSource(getRelatorio());
    }

    public class Tabela
    {
        private String campo1;

        public String getCampo1()
        {
            return campo1;
        }

        public void setCampo1(String campo1)
        {
            this.campo1 = campo1;
        }
    }

    /**
     * Bean read by the Jasper bean data source through its getters; representantes is never null
     * when filled by parametrosRelatorio.
     */
    public class Proponente
    {
        private String proponentes;
        private String representantes;

        public String getProponentes()
        {
            return proponentes;
        }

        public void setProponentes(String proponentes)
        {
            this.proponentes = proponentes;
        }

        public String getRepresentantes()
        {
            return representantes;
        }

        public void setRepresentantes(String representantes)
        {
            this.representantes = representantes;
        }
    }

    /**
     * Shared bean for the bid list and the ranking list. In the ranking, situacao holds the place
     * ("1º Lugar"), hora, fase and porcentagem stay null, and a failed-item row sets only empresa
     * and descricao_item.
     */
    public class Lances
    {
        private String empresa;
        private Double vl_unitario;
        private String hora;
        /**
         * Stored as a fraction, not as a percentage: 0.10 means ten percent above the minimum.
         */
        private Double porcentagem;
        private String situacao;
        private String fase;
        private String descricao_item;

        public String getEmpresa()
        {
            return empresa;
        }

        public void setEmpresa(String empresa)
        {
            this.empresa = empresa;
        }

        public Double getVl_unitario()
        {
            return vl_unitario;
        }

        public void setVl_unitario(Double vl_unitario)
        {
            this.vl_unitario = vl_unitario;
        }

        public String getHora()
        {
            return hora;
        }

        public void setHora(String hora)
        {
            this.hora = hora;
        }

        public Double getPorcentagem()
        {
            return porcentagem;
        }

        public void setPorcentagem(Double porcentagem)
        {
            this.porcentagem = porcentagem;
        }

        public String getSituacao()
        {
            return situacao;
        }

        public void setSituacao(String situacao)
        {
            this.situacao = situacao;
        }

        public String getFase()
        {
            return fase;
        }

        public void setFase(String fase)
        {
            this.fase = fase;
        }

        public String getDescricao_item()
        {
            return descricao_item;
        }

        public void setDescricao_item(String descricao_item)
        {
            this.descricao_item = descricao_item;
        }
    }
}
