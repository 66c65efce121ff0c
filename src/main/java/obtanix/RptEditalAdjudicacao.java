/*
 * Builds the adjudication notice report, whose layout path the caller supplies. getRelatorio maps
 * each row of the caller's query to a Tabela bean holding the supplier, the final value and, in
 * model 2, the item. parametrosRelatorio fills the header from the organ row and from param_vet by
 * fixed index. formataData turns param_vet[5] into a long-form date introduced by the city name.
 * modelo decides both the extra row column that is read and which signatory parameters are set.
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

public class RptEditalAdjudicacao extends ModeloAbstratoRelatorio{
    
    private EddyConnection transacao;
    private String sql = "";
    /**
     * Indexes used: 0 processo, 1 modalidade, 2 id_processo, 3 objeto, 4 codigo_comissao, 5 a
     * d/m/y date, then 6 to 9 as four committee members when modelo is 1, or 6 to 7 as mayor and
     * cargo otherwise.
     */
    private String[] param_vet;
    /**
     * Value 2 adds the item column to each row; value 1 switches the signatories to the
     * commission.
     */
    private int modelo;
    private Acesso acesso;
    
    public RptEditalAdjudicacao( Acesso acesso, String sql, String[] param_vet, int modelo, String caminho ) {
        // The caller chooses the compiled layout, which must match the chosen modelo.
        super(1, caminho);
        this.acesso = acesso;
        this.transacao = acesso.getEddyConexao();
        this.sql = sql;
        this.param_vet = param_vet;
        this.modelo = modelo;
    }
    
    private List getRelatorio(){
        List lista = new ArrayList();
        EddyDataSource.Query qry = acesso.newQuery(sql);
        super.setQuantidadeRegistro(qry.getRowCount());
        while (qry.next()){
            Tabela tab = new Tabela();
            tab.setFornecedor(qry.getString(1));
            tab.setValor_final(qry.getDouble(2));
            // In model 2 column 3 is the item. If reading it throws, the item is left null and the
            // row is still kept.
            if ( modelo == 2 ){
                try{ tab.setItem(qry.getString(3)); }catch( Exception e ){ tab.setItem(null); }
            }
            
            lista.add(tab);
            super.incrementarProgresso();
        }
        
        // An empty result gives an empty list, because no blank bean is added here.
        return lista;
    }

    protected void parametrosRelatorio( Map parametros ) {
        ResultSet qry = null;
        try {
            String estado = null;
            String orgao = null;
            String cidade = null;
            ImageIcon brasao = new ImageIcon();
            // This local sql shadows the field. Its result supplies name, logo, city and state
            // from columns 1 to 4.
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
            parametros.put("codigo_comissao", param_vet[4] );
            // If the date in param_vet[5] is malformed, data becomes an empty string and the rest
            // of the header is still filled.
            try {
                parametros.put("data",formataData( cidade ));
            } catch ( Exception e ){ parametros.put("data", ""); }
            
            // With modelo 1 param_vet needs at least 10 entries; any other value needs at least 8.
            if( modelo == 1 ){
                parametros.put("presidente", param_vet[6]);
                parametros.put("membro1", param_vet[7]);
                parametros.put("membro2", param_vet[8]);
                parametros.put("membro3", param_vet[9]);
            }
            else {
                parametros.put("prefeito", param_vet[6]);
                parametros.put("cargo", param_vet[7]);
            }
            qry.getStatement().close();
        }
        catch ( SQLException ex ){
            throw new RuntimeException( ex );
        }
        finally {
            try { if ( qry != null ) qry.getStatement().close(); } catch ( SQLException ex ){ }
        }
    }

    /**
     * Splits param_vet[5] on "/": for the pieces "15", "03" and a year, the month parses to 3 and
     * the result is "<cidade>,  15  de  Março  de  <year>", keeping the doubled spaces.
     */
    private String formataData( String cidade ){
        String[] aux2 = param_vet[5].split("/");
        int i = Integer.parseInt( aux2[1] );
        String mes = "";

        // A month outside 1 to 12 leaves mes empty. A non-numeric month or a missing piece throws,
        // and the caller catches it.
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
     * JasperReports reads this bean through its getters. item stays null unless modelo is 2.
     */
    public class Tabela {
        
        private String fornecedor;
        private Double valor_final;
        private String item;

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

        public String getItem() {
            return item;
        }

        public void setItem(String item) {
            this.item = item;
        }
        
    }
    
}
