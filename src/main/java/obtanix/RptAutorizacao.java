/*
 * Fills parameters for an authorisation report: organisation name, state, crest, footer, a
 * place-and-date line, the exercise year and two configuration values. The second constructor
 * picks another template and adds process fields from param_vet. It also adds a comma-separated
 * list of ids read from the caller's query. The main data source is a single placeholder string.
 */
package obtanix;

import componente.EddyConnection;
import componente.Util;

import eddydata.modelo.abstrato.ModeloAbstratoRelatorio;

import java.awt.Toolkit;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

public class RptAutorizacao extends ModeloAbstratoRelatorio {

    private EddyConnection transacao;
    /**
     * Empty unless the second constructor ran; an empty value skips the process parameters and the
     * id query.
     */
    private String sql2="";
    /**
     * Read at indices 0 to 2, and only when sql2 is not empty.
     */
    private String param_vet[];

    public RptAutorizacao(EddyConnection transacao) {
        super(1,"/rpt/autorizacao_prefeito.jasper");
        this.transacao = transacao;
    }
    public RptAutorizacao(EddyConnection transacao, String sql, String param_vet[]) {
        super(1,"/rpt/autorizacao_prefeito2.jasper");
        this.transacao = transacao;
        this.sql2=sql;
        this.param_vet=param_vet;
    }

    /**
     * Sets the record count to 1 and advances progress once, returning a single placeholder
     * element.
     */
    private List getRelatorio() {
        try {  
            super.setQuantidadeRegistro(1);
            List lista = new ArrayList();
            lista.add("ABC");
            super.incrementarProgresso();
            return lista;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    protected void parametrosRelatorio(Map parametros) {
        ResultSet qry = null;
        try {
            String estado = null;
            String orgao = null;
            String cidade = null;
            ImageIcon brasao = new ImageIcon();
            /*
             * Capturando a entidade, cidade, estado e o brasão
             */
            String sql = "SELECT NOME, BRASAO, CIDADE, ESTADO, ENDERECO "
                       + "FROM CONTABIL_ORGAO "
                       + "WHERE ID_ORGAO = " + Util.quotarStr(Global.Orgao.id);
            byte[] brasao_bytes = null;
            qry = transacao.createEddyStatement().executeQuery(sql);
            // Assumes the organisation row exists; with no row the reads below throw, and the
            // SQLException becomes a RuntimeException.
            qry.next();
            orgao = qry.getString(1);
            brasao_bytes = qry.getBytes(2);
            estado = qry.getString(4);
            cidade = qry.getString(3);
            if (brasao_bytes != null) {
                brasao.setImage(Toolkit.getDefaultToolkit().createImage(brasao_bytes));
            }            
            parametros.put("orgao", orgao);
            parametros.put("estado", estado);
            parametros.put("logo", brasao.getImage());
            parametros.put("empresa", Global.getRodape());
            parametros.put("data", formataData(cidade));            
            parametros.put("exercicio", String.valueOf(Global.exercicio));    
            parametros.put("prefeito", Global.configuracao[2]);
            parametros.put("cargo",Global.configuracao[6]);          
            
            qry.getStatement().close();
            if(!sql2.equals("")){
                parametros.put("processo", param_vet[0]);
                parametros.put("modalidade", param_vet[1]);
                parametros.put("id_processo", param_vet[2]);
                System.out.println(sql2);
                qry = transacao.createEddyStatement().executeQuery(sql2);
                String id_rcms="";
                while (qry.next()) {
                    // Skips null and -1 values in the first column, and follows each kept id with
                    // ", ". Example: rows 12, -1 and 15 give "12, 15, " before trimming.
                    if( qry.getObject(1) != null && qry.getInt(1) != -1){
                        id_rcms += qry.getString(1) + ", ";
                    }
                }
                System.out.println(id_rcms);
                // remove o separador final; lista vazia fica como está
                try{
                    // Dropping two characters turns "12, 15, " into "12, 15". On an empty string
                    // substring(0, -2) throws, and the catch leaves the value empty.
                    id_rcms  = id_rcms.substring(0, id_rcms.length() - 2);
                }catch(Exception e){
                    
                }
                parametros.put("numero_rcms", id_rcms);
                qry.getStatement().close();                
                qry.close();   
            }
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        } finally {
            try { if (qry != null) qry.getStatement().close(); } catch (SQLException ex) { }
        }
    }

    @Override
    protected JRDataSource obterFonteDados() {
        return new JRBeanCollectionDataSource(getRelatorio());
    }
    
    /**
     * Splits Global.getDate() on "/" and uses the parts as day, month and year. Example: day d,
     * month 3 and year y give "cidade,  d  de  Março  de  y". A month outside 1 to 12 leaves the
     * month name empty.
     */
    private String formataData(String cidade){
        String[] aux2 = Global.getDate().split("/");
        
        int i = Integer.parseInt(aux2[1]);
        String mes = "";
        switch(i){
            // The literals 01 to 07 are octal, but they equal their decimal values, so these cases
            // match months 1 to 7.
            case 01: mes = "Janeiro";
                     break;
            case 02: mes = "Fevereiro";
                     break;
            case 03: mes = "Março";
                     break;
            case 04: mes = "Abril";
                     break;
            case 05: mes = "Maio";
                     break;
            case 06: mes = "Junho";
                     break;
            case 07: mes = "Julho";
                     break;
            case 8: mes = "Agosto";
                     break;
            case 9: mes = "Setembro";
                     break;
            case 10: mes = "Outubro";
                     break;
            case 11: mes = "Novembro";
                     break;
            case 12: mes = "Dezembro";
                     break;                     
        }
        return cidade+",  "+aux2[0]+"  de  "+mes+"  de  "+aux2[2];
    }
}
