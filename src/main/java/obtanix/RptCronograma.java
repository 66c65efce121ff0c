/*
 * Builds the bidding schedule report ("Cronograma de Licitações") from a caller-supplied SQL
 * query. getRelatorio turns each row into a Tabela bean, and obterFonteDados wraps those beans in
 * a JasperReports bean data source. parametrosRelatorio reads the organ's name, state and coat of
 * arms from CONTABIL_ORGAO and fills the header parameters from that row and from Global. The
 * constructor only stores its arguments and runs no query.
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

public class RptCronograma extends ModeloAbstratoRelatorio{
    
    /**
     * Connection used only for the organ header query in parametrosRelatorio; the row query goes
     * through acesso instead.
     */
    private EddyConnection transacao;
    /**
     * Columns are read by position in getRelatorio: 1 process, 2 opening date, 3 object, 4
     * envelope opening, 5 requesting sector, 6 value, 7 contract end.
     */
    private String sql = "";
    private String titulo = "Cronograma de Licitações";
    /**
     * Passed unchanged to the report as the periodo parameter.
     */
    private String periodo;
    private boolean encerrados = false;
    private int ordenation = 0;
    private Acesso acesso;
    
    public RptCronograma( Acesso acesso, String sql, String periodo ) {
        // Points the base class at the compiled cronograma layout on the classpath.
        super(1,"/rpt/cronograma.jasper");
        this.acesso = acesso;
        this.transacao = acesso.getEddyConexao();
        this.sql = sql;
        this.periodo = periodo;
    }
    
    private List getRelatorio(){
        List lista = new ArrayList();
        EddyDataSource.Query qry = acesso.newQuery(sql);
        // The row count is given to the base class before the loop, and incrementarProgresso is
        // called once per row after it.
        super.setQuantidadeRegistro(qry.getRowCount());
        while (qry.next()){
            Tabela tab = new Tabela();
            tab.setProcesso( qry.getString(1) );
            tab.setAbertura( Util.parseSqlToBrDate(qry.getDate(2)) );
            // Date.getMonth is zero-based, so the cases run from 0 to 11: an opening in March
            // gives 2 and sets "Março". A null opening date leaves mes null.
            if (qry.getDate(2) != null) {
                switch ( qry.getDate(2).getMonth() ) {
                    case 0:  tab.setMes( "Janeiro" ); break;
                    case 1:  tab.setMes( "Fevereiro" ); break;
                    case 2:  tab.setMes( "Março" ); break;
                    case 3:  tab.setMes( "Abril" ); break;
                    case 4:  tab.setMes( "Maio" ); break;
                    case 5:  tab.setMes( "Junho" ); break;
                    case 6:  tab.setMes( "Julho" ); break;
                    case 7:  tab.setMes( "Agosto" ); break;
                    case 8:  tab.setMes( "Setembro" ); break;
                    case 9:  tab.setMes( "Outubro" ); break;
                    case 10: tab.setMes( "Novembro" ); break;
                    case 11: tab.setMes( "Dezembro" ); break;
                }
            }
            tab.setObjeto( qry.getString(3) );
            tab.setAbtEnvelopes( Util.parseSqlToBrDate( qry.getDate(4) ) );
            tab.setSetorRequisitante( qry.getString(5) );
            tab.setValor( qry.getDouble(6) );
            tab.setFimContrato( Util.parseSqlToBrDate(qry.getDate(7)) );
            lista.add(tab);
            super.incrementarProgresso();
        }
        // An empty result still yields one bean with every field null, so the data source is never
        // empty.
        if ( lista.size() == 0 ){
            lista.add( new Tabela() );
        }
        return lista;
    }

    /**
     * Fills the header parameters and leaves the row data to obterFonteDados.
     */
    protected void parametrosRelatorio( Map parametros ) {
        ResultSet qry = null;
        try {
            String orgao = null;
            String estado = null;
            String setor = "Divisão de Licitações e Compras";
            ImageIcon brasao = new ImageIcon();
            // This local sql shadows the field, so the report query is left untouched. It reads
            // the single organ row keyed by Global.Orgao.id and uses only columns 1, 2 and 4.
            String sql = "SELECT NOME, BRASAO, CIDADE, ESTADO, ENDERECO FROM CONTABIL_ORGAO WHERE ID_ORGAO = " + Util.quotarStr(Global.Orgao.id);
            byte[] brasao_bytes = null;
            qry = transacao.createEddyStatement().executeQuery( sql );
            qry.next();
            orgao = qry.getString(1);
            brasao_bytes = qry.getBytes(2);
            estado = qry.getString(4);
            // With no logo bytes the icon keeps no image, and the logo parameter receives null.
            if ( brasao_bytes != null ){
                brasao.setImage(Toolkit.getDefaultToolkit().createImage( brasao_bytes ));
            }
            parametros.put("orgao", orgao );
            parametros.put("estado", estado );
            parametros.put("setor", setor );
            parametros.put("logo", brasao.getImage() );
            parametros.put("empresa", Global.getRodape() );
            parametros.put("data", Global.getDate() );
            parametros.put("titulo", titulo );
            parametros.put("exercicio", Util.extrairStr(Global.exercicio));
            parametros.put("periodo", periodo);
            // Closing the statement also releases this result set; on an exception the finally
            // below closes it.
            qry.getStatement().close();
        }
        catch ( SQLException ex ){
            // SQL failures are rethrown unchecked because the method declares no checked
            // exception.
            throw new RuntimeException( ex );
        }
        finally {
            // Errors while closing are ignored so that they cannot hide the original outcome.
            try { if ( qry != null ) qry.getStatement().close(); } catch ( SQLException ex ){ }
        }
    }

    protected JRDataSource obterFonteDados() {
        // Each call runs the row query again through getRelatorio.
        return new JRBeanCollectionDataSource(getRelatorio());
    }
    
    /**
     * JRBeanCollectionDataSource reads this row bean through its getters, so each property name
     * must match a field name in the jasper layout. Dates are stored as strings already formatted
     * by Util.parseSqlToBrDate.
     */
    public class Tabela {
        
        private String processo;
        private String abertura;
        private String objeto;
        private String abtEnvelopes;
        private String fimContrato;
        private String setorRequisitante;
        private Double valor;
        private String mes;
        
        public String getProcesso() {
            return processo;
        }

        public void setProcesso(String processo) {
            this.processo = processo;
        }

        public String getAbertura() {
            return abertura;
        }

        public void setAbertura(String abertura) {
            this.abertura = abertura;
        }

        public String getObjeto() {
            return objeto;
        }

        public void setObjeto(String objeto) {
            this.objeto = objeto;
        }

        public String getAbtEnvelopes() {
            return abtEnvelopes;
        }

        public void setAbtEnvelopes(String abtEnvelopes) {
            this.abtEnvelopes = abtEnvelopes;
        }

        public String getFimContrato() {
            return fimContrato;
        }

        public void setFimContrato(String fimContrato) {
            this.fimContrato = fimContrato;
        }

        public String getSetorRequisitante() {
            return setorRequisitante;
        }

        public void setSetorRequisitante(String setorRequisitante) {
            this.setorRequisitante = setorRequisitante;
        }

        public Double getValor() {
            return valor;
        }

        public void setValor(Double valor) {
            this.valor = valor;
        }

        public String getMes() {
            return mes;
        }

        public void setMes(String mes) {
            this.mes = mes;
        }
        
    }
    
}
