/*
 * Builds the homologation notice report from a caller-supplied layout. getRelatorio maps each row
 * of the caller's query to a supplier and final-value bean, and obterFonteDados wraps those beans
 * for JasperReports. parametrosRelatorio combines the organ row from CONTABIL_ORGAO, fixed indexes
 * of param_vet and fixed slots of Global.configuracao into the header parameters. formataData
 * renders param_vet[5] as a long-form date introduced by the city.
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
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

public class RptEditalHomologacao extends ModeloAbstratoRelatorio {
    
    private EddyConnection transacao;
    private String sql = "";
    /**
     * Indexes used: 0 processo, 1 modalidade, 2 id_processo, 3 objeto, 5 a d/m/y date, 6 portaria,
     * 7 the commission kind; the array must reach index 7.
     */
    private String[] param_vet;
    private Acesso acesso;
    
    public RptEditalHomologacao( Acesso acesso, String sql, String[] param_vet, String caminho ) {
        super(1, caminho);
        this.acesso = acesso;
        this.transacao = acesso.getEddyConexao();
        this.sql = sql;
        this.param_vet = param_vet;
    }
    
    private List getRelatorio(){
        List lista = new ArrayList();
        EddyDataSource.Query qry = acesso.newQuery(sql);
        // The row count is given to the base class before iterating, and progress advances once
        // per row.
        super.setQuantidadeRegistro(qry.getRowCount());
        while (qry.next()){
            Tabela tab = new Tabela();
            // If reading either column throws, the row keeps an empty supplier and 0.0 instead of
            // being dropped.
            try{
                tab.setFornecedor(qry.getString(1));
                tab.setValor_final(qry.getDouble(2));
            }catch( Exception e ){
                tab.setFornecedor("");
                tab.setValor_final(0.0);
            }
            lista.add(tab);
            super.incrementarProgresso();
        }
        
        // An empty result gives an empty list with no placeholder bean.
        return lista;
    }

    protected void parametrosRelatorio( Map parametros ) {
        ResultSet qry = null;
        try {
            String estado = null;
            String orgao = null;
            String cidade = null;
            ImageIcon brasao = new ImageIcon();
            // This local sql shadows the field; only columns 1 to 4 of the organ row are read.
            String sql = "SELECT NOME, BRASAO, CIDADE, ESTADO, ENDERECO FROM CONTABIL_ORGAO WHERE ID_ORGAO = " + Util.quotarStr(Global.Orgao.id);
            byte[] brasao_bytes = null;
            qry = transacao.createEddyStatement().executeQuery( sql );
            qry.next();
            orgao = qry.getString(1);
            brasao_bytes = qry.getBytes(2);
            cidade = qry.getString(3);
            estado = qry.getString(4);
            if ( brasao_bytes != null ){
                brasao.setImage(Toolkit.getDefaultToolkit().createImage( brasao_bytes ));
            }
            parametros.put("orgao", orgao );
            parametros.put("estado", estado );
            parametros.put("setor", "Divisão de Licitações e Compras" );
            parametros.put("logo", brasao.getImage() );
            parametros.put("empresa", Global.getRodape() );
            parametros.put("exercicio", String.valueOf(Global.exercicio) );
            parametros.put("processo", param_vet[0] );
            parametros.put("modalidade",param_vet[1] );
            parametros.put("id_processo",param_vet[2] );
            parametros.put("objeto", param_vet[3] );
            parametros.put("portaria", param_vet[6]);
            String comissao = param_vet[7];
            // Only the exact value "P" selects the pregoeiro wording; any other value gets the
            // commission wording.
            if( comissao.equals("P") ){
                parametros.put("comissao", "pelo pregoeiro nomeado");
            } else {
                parametros.put("comissao", "pela comissão de licitações nomeada");
            }
            // Signatory titles and names come from slots 6, 9, 10 and, below, 2 of
            // Global.configuracao.
            parametros.put("cargo",Global.configuracao[6]);
            parametros.put("cargo_secretario", Global.configuracao[9]);
            parametros.put("secretario", Global.configuracao[10]);
            // If the date is malformed, data becomes an empty string instead of stopping the
            // header.
            try {
                parametros.put("data",formataData( cidade ));
            } catch ( Exception e ){ parametros.put("data", ""); }
            
            parametros.put("prefeito",Global.configuracao[2]);

            qry.getStatement().close();
        }
        catch ( SQLException ex ){
            // SQL failures are rethrown unchecked because the method declares no checked
            // exception.
            throw new RuntimeException( ex );
        }
        finally {
            try { if ( qry != null ) qry.getStatement().close(); } catch ( SQLException ex ){ }
        }
    }

    /**
     * The month piece selects the name: for "15", "03" and a year the result is "<cidade>,  15  de
     * Março  de  <year>". A month outside 1 to 12 leaves the name empty, and a missing piece
     * throws.
     */
    private String formataData( String cidade ){
        String[] aux2 = param_vet[5].split("/");
        int i = Integer.parseInt( aux2[1] );
        String mes = "";

        switch (i) {
            case 1:  mes = "Janeiro"; break;
            case 2:  mes = "Fevereiro"; break;
            case 3:  mes = "Março"; break;
            case 4:  mes = "Abril"; break;
            case 5:  mes = "Maio"; break;
            case 6:  mes = "Junho"; break;
            case 7:  mes = "Julho"; break;
            case 8:  mes = "Agosto"; break;
            case 9:  mes = "Setembro"; break;
            case 10: mes = "Outubro"; break;
            case 11: mes = "Novembro"; break;
            case 12: mes = "Dezembro"; break;
        }
        return cidade + ",  " + aux2[0]+"  de  "+mes+"  de  "+aux2[2] ;

    }

    protected JRDataSource obterFonteDados() {
        return new JRBeanCollectionDataSource(getRelatorio());
    }
    
    /**
     * The report reads this bean through getFornecedor and getValor_final, so these names must
     * match the layout fields.
     */
    public class Tabela {
        
        private String fornecedor;
        private Double valor_final;

        public String getFornecedor() {
            return fornecedor;
        }

        public void setFornecedor(String fornecedor) {
            this.fornecedor = fornecedor;
        }

        public Double getValor_final() {
            return valor_final;
        }

        public void setValor_final(Double valor_final) {
            this.valor_final = valor_final;
        }
        
    }
    
}
