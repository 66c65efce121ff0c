/*
 * Builds the parameters for a minutes report of a bidding session. It reads the organisation's
 * name, crest and state, then copies eleven process fields from param_vet. It then runs the
 * caller's two queries: one lists bidders and their representatives, and one lists process items.
 * For each item row it collects proposal, round and negotiation bids into one Lances list and
 * winning bids into a LancesVencedor list. A second pass ranks suppliers for each item into a
 * classification list. Each list reaches the template as its own JRBeanCollectionDataSource
 * parameter, while the main data source holds a single placeholder row.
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
 * Report model whose main data source has one row; all real content reaches the template through
 * the parameters filled in parametrosRelatorio.
 */
public class RptAtaSessaoPregao extends ModeloAbstratoRelatorio {    
    /**
     * Connection taken from acesso at construction; every query in parametrosRelatorio runs on it
     * except the failed-item check, which goes through acesso.newQuery.
     */
    private EddyConnection transacao;
    /**
     * Caller's bidder query; its first two columns are read as bidder and representative names.
     */
    private String sql = "";
    /**
     * Caller's item query: column 4 is read as the process item id, column 5 as the item number
     * and column 2 as the description.
     */
    private String sql2="";
    /**
     * Process fields by position: 0 process, 1 modality, 2 process id, 3 chair, 4 to 6 members, 7
     * time and 8 date of judgement, 9 and 10 notes; at least eleven entries are needed, and index
     * 0 is also matched against PROCESSO in the winners query.
     */
    private String param_vet[];
    private Acesso acesso;
    /**
     * Only stores its arguments; no query runs here, and acesso is kept for the database-type
     * check and the failed-item query.
     */
    public RptAtaSessaoPregao(Acesso acesso,String sql, String sql2, String param_vet[], String caminhoRelatorio) {
        super(1, caminhoRelatorio);
        this.acesso = acesso;
        this.transacao = acesso.getEddyConexao();
        this.sql = sql;
        this.sql2 = sql2;
        this.param_vet=param_vet;
    }

    /**
     * Returns one placeholder Tabela, so the main data source has exactly one row; any exception
     * is rethrown wrapped in RuntimeException.
     */
    private List getRelatorio() {
        try {  
            List lista = new ArrayList();
            Tabela tab = new Tabela();
            tab.setCampo1("ITEM PARA IMPRIMIR RELATORIO");            
            lista.add(tab);
            return lista;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Rows from the item query drive a loop of four to five queries per item. The collected lists
     * are put into the map only after that loop and the ranking loop have finished. Any
     * SQLException becomes a RuntimeException.
     */
    @Override
    protected void parametrosRelatorio(Map parametros) {
        // Reused for several result sets in turn; the finally block closes the statement of
        // whichever one it held last.
        ResultSet qry = null;
        try {
            List lista_prop=new ArrayList();
            List lista_lances=new ArrayList();
            List lista_lances_vencedor=new ArrayList();
            List lista_classificacao=new ArrayList();
            String estado = null;
            String orgao = null;
            String texto_fracassado="";
            // Left without an image when the crest column is null.
            ImageIcon brasao = new ImageIcon();
            //capturando a entidade, cidade, estado e o brasão            
            String sql = "SELECT NOME, BRASAO, CIDADE, ESTADO, ENDERECO "
                       + "FROM CONTABIL_ORGAO "
                       + "WHERE ID_ORGAO = " + Util.quotarStr(Global.Orgao.id);
            byte[] brasao_bytes = null;
            qry = transacao.createEddyStatement().executeQuery(sql);
            // Assumes the organisation row exists; with no row the reads below throw, and the
            // SQLException is rethrown as RuntimeException.
            qry.next();
            orgao = qry.getString(1);
            brasao_bytes = qry.getBytes(2);
            estado = qry.getString(4);            
            qry.getStatement().close();
            qry.close();
            String usuario_data = Global.Usuario.nome + " - ";
            usuario_data += Util.parseSqlToBrDate(new Date());
            if (brasao_bytes != null) {
                brasao.setImage(Toolkit.getDefaultToolkit().createImage(brasao_bytes));
            }            
            parametros.put("orgao", orgao);
            parametros.put("logo", brasao.getImage());
            parametros.put("estado", estado);
            parametros.put("usuario_data", usuario_data);
            //parametros referentes ao processo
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
            
            parametros.put("obtanix_sala", Global.configuracao[5]);
            
            // Runs the caller's bidder query from the field, not the local sql built above.
            qry = transacao.createEddyStatement().executeQuery(this.sql);
            while (qry.next()) {                
                Proponente prop = new Proponente();
                prop.setProponentes(qry.getString(1));
                prop.setRepresentantes(qry.getString(2));
                lista_prop.add(prop);
            }
            qry.getStatement().close();
            qry.close();
            // Two separate data sources over the same list, because each keeps its own read
            // position; the second is published as "lista_prop2" only at the end.
            JRBeanCollectionDataSource bcd1 = new JRBeanCollectionDataSource(lista_prop);
            JRBeanCollectionDataSource bcd1_1 = new JRBeanCollectionDataSource(lista_prop);
            parametros.put("lista_prop", bcd1);
            //lances da obtanix
            Vector indices_itens_processo = new Vector();
            Vector descricao_itens_processo = new Vector();
            String descricao_item = "";
            qry = transacao.createEddyStatement().executeQuery(sql2);
            while (qry.next()) {
                texto_fracassado="";
                indices_itens_processo.add(qry.getInt(4));
                // Unlike descricao_item below, the item number here is passed through
                // Util.extrairStr first.
                descricao_itens_processo.add(Util.extrairStr(qry.getInt(5))+ " - " + qry.getString(2));
                
                // Label attached to every bid row built for this item in the phases below.
                descricao_item = qry.getInt(5) + " - " + qry.getString(2);
                //Lances de proposta
                sql = "select min(vl_unitario) from obtanix_cotacao where id_processo_item = " + qry.getInt(4);
                ResultSet qry2 = transacao.createEddyStatement().executeQuery(sql);
                double preco_minimo=-1.0;
                if(qry2.next()){
                    preco_minimo = qry2.getDouble(1);
                }
                qry2.getStatement().close();
                qry2.close();
                
                // Proposals for the item, highest unit price first, with ties ordered by
                // classification descending.
                sql="select f.nome, lc.vl_unitario, lc.hora, lc.classificacao from "
                    + " obtanix_cotacao lc"
                    + " inner join fornecedor f on "
                    + " (f.id_fornecedor=lc.id_fornecedor and f.id_orgao=lc.id_orgao)"
                    + " where lc.id_processo_item = " + qry.getInt(4) + " and lc.id_orgao="+Util.quotarStr(Global.Orgao.id)
                    + " order by lc.vl_unitario DESC, lc.classificacao DESC";
                
                qry2 = transacao.createEddyStatement().executeQuery(sql);
                
                while(qry2.next()){                
                    Lances lance = new Lances();
                    lance.setEmpresa(qry2.getString(1));
                    lance.setVl_unitario(qry2.getDouble(2));
                    lance.setHora(Util.parseSqlToBrTime(qry2.getTime(3)));
                    lance.setRodada("");
                    double vl = qry2.getDouble(2);
                    // Stored as a fraction above the lowest proposal: a price of 110 against a
                    // minimum of 100 gives 0.10. Prices of zero or less get 0.
                    if(vl > 0){
                        lance.setPorcentagem(qry2.getDouble(2) / preco_minimo - 1.0);
                    }else{
                        lance.setPorcentagem(0.0);
                    }                    
                    // Classification codes: null or 5000 means disqualified, 10000 means manually
                    // disqualified, and any other value means classified.
                    if(qry2.getObject(4) == null || qry2.getInt(4) == 5000 ){
                        lance.setSituacao("Desclassificado");
                    }else{ 
                        if(qry2.getInt(4) == 10000){
                            lance.setSituacao("Desclas. Manual");
                        }else{
                            lance.setSituacao("Classificado");
                        }                                                
                    }
                    lance.setFase("Fase: PROPOSTAS");
                    lance.setDescricao_item(descricao_item);
                    lista_lances.add(lance);
                }
                qry2.getStatement().close();
                qry2.close();
               //Lances da fase de lances verbais
                sql2 =" select f.nome, lpl.valor_unitario, lpl.hora, lpl.rodada, lpl.status  from fornecedor f"
                    + " inner join obtanix_pregao_lance lpl on"
                    + " (lpl.id_fornecedor=f.id_fornecedor and lpl.id_orgao=f.id_orgao)"
                    + "where lpl.id_processo_item = " + qry.getInt(4) + " and lpl.id_orgao="+Util.quotarStr(Global.Orgao.id)
                    + " order by lpl.rodada ASC, lpl.valor_unitario DESC, lpl.id_pregao_lance ASC";                                        
                qry2 = transacao.createEddyStatement().executeQuery(sql2);
                // Per-round counters: numero_lances is the bid count of the round and lance_atual
                // is the 1-based position of the current row within it; both reset when the round
                // changes.
                int numero_lances=-1;
                int rodada_atual=-1;
                int lance_atual=1;
                while(qry2.next()){
                    // A change of round triggers a query for that round's minimum and bid count;
                    // this works because the ORDER BY keeps each round's rows together.
                    if(rodada_atual!=qry2.getInt(4)){
                        sql2 = "select min(valor_unitario), count(id_pregao_lance) from obtanix_pregao_lance where id_processo_item = "+qry.getInt(4)+" and id_orgao="+Util.quotarStr(Global.Orgao.id)+" and rodada="+qry2.getInt(4);
                        ResultSet qry3 = transacao.createEddyStatement().executeQuery(sql2);
                        if(qry3.next()){
                            preco_minimo = qry3.getDouble(1);
                            numero_lances=qry3.getInt(2);
                            lance_atual=1;
                        }
                        qry3.getStatement().close();
                        qry3.close();
                        rodada_atual = qry2.getInt(4);
                    }
                    Lances lance = new Lances();
                    lance.setEmpresa(qry2.getString(1));
                    lance.setVl_unitario(qry2.getDouble(2));
                    lance.setHora(Util.parseSqlToBrTime(qry2.getTime(3)));
                    // The percentage is relative to the lowest bid of the same round; a minimum of
                    // zero or less gives 0.
                    lance.setPorcentagem(preco_minimo > 0 ? qry2.getDouble(2) / preco_minimo - 1.0 : 0.0);
                    lance.setRodada(qry2.getInt(4)+"º Rodada");
                    // A status-0 row is shown as declined unless it is the last row of its round.
                    // Example: in a round of 3 bids, rows at positions 1 and 2 with status 0 show
                    // "Declinou", and position 3 shows blank whatever its status.
                    if(qry2.getInt(5) == 0 && lance_atual !=numero_lances){
                        lance.setSituacao("Declinou");
                    }else{
                        lance.setSituacao("");
                    }
                    lance_atual++;
                    lance.setDescricao_item(descricao_item);
                    lance.setFase("Fase: "+qry2.getInt(4)+"ª Rodada de Lances");
                    lista_lances.add(lance);
                }
                qry2.getStatement().close();
                qry2.close();
                //Lances fase de Negociação
                sql2="select f.nome, lpn.valor_unitario, lpn.hora, lpn.status from fornecedor f"
                        +" inner join obtanix_pregao_negociacao lpn on"
                        +" (lpn.id_fornecedor=f.id_fornecedor and lpn.id_orgao=f.id_orgao)"
                        +"where lpn.id_processo_item = " + qry.getInt(4) + " and lpn.id_orgao="+Util.quotarStr(Global.Orgao.id)+" order by lpn.hora";
                qry2 = transacao.createEddyStatement().executeQuery(sql2);
                while(qry2.next()){
                    Lances lance = new Lances();                    
                    lance.setEmpresa(qry2.getString(1));
                    lance.setVl_unitario(qry2.getDouble(2));
                    lance.setHora(Util.parseSqlToBrTime(qry2.getTime(3)));
                    lance.setPorcentagem(0.0);
                    lance.setDescricao_item(descricao_item);            
                    lance.setFase("Fase: Negociação");
                    lance.setRodada("");
                    // Status 1, 2 and 3 map to unacceptable price, disqualified and best offer.
                    // Rows with status 0 are dropped, and any other status is kept with no
                    // situation.
                    if(qry2.getInt(4)==1){
                        lance.setSituacao("Preço Inaceitável");
                    }else{
                        if(qry2.getInt(4)==2){
                            lance.setSituacao("Inabilitado");
                        }else{
                            if(qry2.getInt(4)==3){
                                lance.setSituacao("Melhor Oferta");
                            }
                        }
                    }
                    if(qry2.getInt(4)!=0) lista_lances.add(lance);
                }
                qry2.getStatement().close();
                qry2.close();
                
                //Vencedores
                sql ="select  lpl.rodada, f.nome, lpl.valor_unitario from OBTANIX_PREGAO_NEGOCIACAO n"
                        + " inner join fornecedor f on(f.id_fornecedor=n.id_fornecedor and  f.id_orgao=n.id_orgao)"
                        + " inner join obtanix_pregao_lance lpl on lpl.id_fornecedor = n.id_fornecedor and lpl.id_processo_item = n.id_processo_item"
                        + " inner join obtanix_processo_item i on i.ID_PROCESSO_ITEM = n.id_processo_item"
                        + " inner join OBTANIX_PROCESSO p on p.ID_PROCESSO = i.ID_PROCESSO"
                        + " where n.id_processo_item = " + qry.getInt(4)
                        + " and n.id_orgao= " + Util.quotarStr(Global.Orgao.id)
                        + " and p.PROCESSO = " + Util.quotarStr(param_vet[0])
                        + " and n.status = 3 "
                        + " order by lpl.rodada asc";
                
                qry2 = transacao.createEddyStatement().executeQuery(sql);
                while (qry2.next()){
                    LancesVencedor vencedor = new LancesVencedor();
                    vencedor.setRodada(qry2.getString(1));
                    vencedor.setFornecedor(qry2.getString(2));
                    vencedor.setVl_unitario(qry2.getDouble(3));
                    vencedor.setVencedor("Vencedor");
                    lista_lances_vencedor.add(vencedor);
                }
                
                qry2.getStatement().close();
                qry2.close();
            }
            qry.getStatement().close();
            qry.close();
            // Published after the loop, so each list spans every item in the order of the item
            // query.
            JRBeanCollectionDataSource bcd2 = new JRBeanCollectionDataSource(lista_lances);
            parametros.put("lista_lances", bcd2);
            JRBeanCollectionDataSource bcd3  = new JRBeanCollectionDataSource(lista_lances_vencedor);
            parametros.put("lista_lances_vencedor", bcd3);
            
            //Classificação dos fornecedores
            for(int i=0; i < indices_itens_processo.size(); i++){
                sql2 = "select F.nome, LC.valor_unitario from obtanix_pregao_lance LC";
                // Join syntax depends on the database type: an explicit inner join on SQL Server,
                // a comma join otherwise. The WHERE clause repeats the join keys in both cases.
                if (acesso.getSgbd().equals("sqlserver")) {
                    sql2 += " inner join fornecedor f on (lc.id_fornecedor = f.id_fornecedor and lc.id_orgao = f.id_orgao)";
                } else {
                    sql2 += ", fornecedor F ";
                }
                // Keeps verbal bids with status 0, except those whose supplier name concatenated
                // with value matches a negotiation entry with status other than 3; sorted by
                // value.
                sql2 += " where LC.ID_ORGAO = F.ID_ORGAO"
                        + " AND LC.ID_FORNECEDOR = F.ID_FORNECEDOR"
                        + " and LC.ID_PROCESSO_ITEM=" + indices_itens_processo.get(i)
                        + " and LC.status = 0 and f.nome || lc.valor_unitario not in "
                        + "(select f.nome || lpn.valor_unitario from obtanix_pregao_negociacao lpn inner join fornecedor f on" 
                        +"(lpn.id_fornecedor = f.id_fornecedor and lpn.id_orgao=f.id_orgao) where " 
                        +"lpn.id_processo_item=" + indices_itens_processo.get(i)+" and lpn.status<>3)"
                        + " ORDER BY 2";
                // Best-offer negotiation entries (status 3) united with the filtered bids. UNION
                // drops duplicate name and value pairs, and the trailing ORDER BY 2 sorts the
                // combined rows.
                sql="select f.nome, lpn.valor_unitario from obtanix_pregao_negociacao lpn inner join fornecedor f on"
                        +"(lpn.id_fornecedor = f.id_fornecedor and lpn.id_orgao=f.id_orgao) where "
                        +"lpn.id_processo_item=" + indices_itens_processo.get(i)+" and lpn.status=3 "
                        +"UNION "+ sql2;
                System.out.println(sql);
                qry = transacao.createEddyStatement().executeQuery(sql);
                // Place counter, advanced only when a supplier not seen before is added.
                int j = 1;
                List empresas = new ArrayList();
                while (qry.next()) {
                    Lances lance = new Lances();
                    // ORDER BY 2 sorts by value, so a supplier's first row is its lowest value and
                    // gives its place; its later rows are skipped.
                    if (!empresas.contains(qry.getString(1))) {
                        lance.setEmpresa(qry.getString(1));                                                
                        lance.setVl_unitario(qry.getDouble(2));
                        lance.setSituacao((j++) + "º Lugar");
                        lance.setDescricao_item((String) descricao_itens_processo.get(i));
                        lista_classificacao.add(lance);
                        empresas.add(lance.getEmpresa());
                    }
                }
                // Proposals for the item other than manual disqualification; rows with a null
                // classification also fail the <> test. If none is left, the item gets an "ITEM
                // FRACASSADO" row with no value or place.
                String sql_fracassado =" select f.nome, lc.vl_unitario, lc.hora, lc.classificacao from "
                    + " obtanix_cotacao lc"
                    + " inner join fornecedor f on "
                    + " (f.id_fornecedor=lc.id_fornecedor and f.id_orgao=lc.id_orgao)"
                    + " where lc.id_processo_item = " + indices_itens_processo.get(i) + " and lc.id_orgao="+Util.quotarStr(Global.Orgao.id)+""
                        + " and classificacao <> 10000";
                EddyDataSource.Query qry_fracassado  = acesso.newQuery(sql_fracassado);
                if(!qry_fracassado.next()){
                    Lances lance = new Lances();
                    lance.setEmpresa("ITEM FRACASSADO");
                    lance.setDescricao_item((String) descricao_itens_processo.get(i));
                    lista_classificacao.add(lance);
                }
                qry.getStatement().close();
                qry.close();                           
            }
            JRBeanCollectionDataSource bcd4 = new JRBeanCollectionDataSource(lista_classificacao);
            parametros.put("lista_classificacao", bcd4);            
            // The second data source over the bidder list has not been read before this point.
            parametros.put("lista_prop2", bcd1_1);
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        } finally {
            // Closes only the statement of the last result set held; the earlier ones were closed
            // inline.
            try { if (qry != null) qry.getStatement().close(); } catch (SQLException ex) { }
        }
    }

    /**
     * Main data source: the single placeholder row from getRelatorio.
     */
    protected JRDataSource obterFonteDados() {
        return new JRBeanCollectionDataSource(getRelatorio());
    }

    /**
     * Bean for the placeholder row; campo1 holds a fixed text.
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
     * Bean for one bidder row, filled from columns 1 and 2 of the caller's query; the bean data
     * source reads it through its getters.
     */
    public class Proponente{
        private String proponentes;
        private String representantes;
        public String getProponentes(){
            return proponentes;
        }
        public void setProponentes(String proponentes){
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
     * Bean for one winning bid: round as text, supplier, unit value and the fixed label
     * "Vencedor".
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
     * Shared bean for bid rows and ranking rows; fields a phase does not set stay null. Ranking
     * rows carry only empresa, vl_unitario, situacao and descricao_item, and failed-item rows only
     * empresa and descricao_item.
     */
    public class Lances{
        private String empresa;
        private Double vl_unitario;
        private String hora;
        /**
         * A fraction, not a percentage: 0.05 means 5 % above the minimum.
         */
        private Double porcentagem;
        /**
         * In ranking rows this holds the place text, such as "1º Lugar".
         */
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
