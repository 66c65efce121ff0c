/*
 * Shows a delivery schedule report for a contract in its own viewer window, without a report base
 * class. The constructor shows a progress dialog at once. exibirRelatorio then loads the organ
 * header, builds Tabela beans from the caller's query through getRelatorio, fills the compiled
 * cronograma_entrega layout and opens the result. Both the query and the dialog are tied to the
 * instance, so exibirRelatorio is the call that completes the work the constructor starts.
 */
package obtanix;

import componente.Acesso;
import componente.EddyConnection;
import componente.EddyDataSource;
import componente.Util;

import eddydata.modelo.janela.DlgProgresso;

import java.awt.Toolkit;
import java.io.InputStream;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.view.JasperViewer;

public class RptCronogramaEntrega {
    
    private EddyConnection transacao;
    private String sql = "";
    private String titulo = "Cronograma de Licitações";
    private boolean encerrados = false;
    private int ordenation = 0;
    private Acesso acesso;
    /**
     * Created with no owner frame each time a report object is built; the constructor makes it
     * visible.
     */
    private DlgProgresso progress = new DlgProgresso(null);
    private String contrato;
    
    public RptCronogramaEntrega( Acesso acesso, String sql, String contrato ) {
        progress.getLabel().setText("Preparando relatório...");
        progress.setMinProgress(0);
        progress.setVisible( true );
        // Calling update with the dialog's own Graphics paints the label immediately instead of
        // waiting for a later repaint.
        progress.update( progress.getGraphics() );
        this.acesso = acesso;
        this.transacao = acesso.getEddyConexao();
        this.sql = sql;
        this.contrato = contrato;
    }
    
    /**
     * Columns are read by position: 1 code, 2 description and 3 initial quantity.
     */
    private List getRelatorio(){
        List lista = new ArrayList();
        EddyDataSource.Query qry = acesso.newQuery(sql);
        while (qry.next()){
            Tabela tab = new Tabela();
            tab.setCodigo(qry.getString(1));
            tab.setDescricao(qry.getString(2));
            tab.setQtd_inicial(qry.getDouble(3));
            // Column 4 is the value; delivered quantity comes from column 5.
            tab.setEntregues(qry.getDouble(5));
            tab.setValor(qry.getDouble(4));
            lista.add(tab);
        }
        // An empty result still yields one all-null bean, so the filled report has a row source.
        if ( lista.size() == 0 ){
            lista.add( new Tabela() );
        }
        return lista;
    }

    /**
     * Steps run in this order: header query, parameter map, closing the statement, row query,
     * fill, hiding the dialog, then the viewer. A failure at any step skips the remaining steps.
     */
    public void exibirRelatorio(){
        ResultSet qry = null;
        try {
            String setor = "Divisão de Licitações e Compras";
            String estado = null;
            String orgao = null;
            ImageIcon brasao = new ImageIcon();
            String sql = "SELECT NOME, BRASAO, CIDADE, ESTADO, ENDERECO FROM CONTABIL_ORGAO WHERE ID_ORGAO = " + Util.quotarStr(Global.Orgao.id);
            byte[] brasao_bytes = null;
            qry = transacao.createEddyStatement().executeQuery( sql );
            qry.next();
            orgao = qry.getString(1);
            brasao_bytes = qry.getBytes(2);
            estado = qry.getString(4);
            // This map holds only estado, orgao, setor, logo and titulo; titulo carries the
            // contrato text rather than the titulo field.
            Map parametros = new HashMap();
            parametros.put("estado", estado );
            if ( brasao_bytes != null ){
                brasao.setImage(Toolkit.getDefaultToolkit().createImage( brasao_bytes ));
            }
            parametros.put("orgao", orgao );
            parametros.put("setor", setor );
            parametros.put("logo", brasao.getImage() );
            parametros.put("titulo", contrato );
            // The header statement is closed before the row query and the fill run, so it is not
            // held open during the slower work.
            qry.getStatement().close();

            JRBeanCollectionDataSource ds = new JRBeanCollectionDataSource(getRelatorio());
            // The compiled layout is read from the classpath, and its stream is closed after the
            // fill has consumed it.
            InputStream input = getClass().getResourceAsStream("/rpt/cronograma_entrega.jasper");
            JasperPrint impressao = null;
            impressao = JasperFillManager.fillReport(input, parametros, ds);
            input.close();
            progress.setVisible( false );
            // The false flag stops the application from exiting when the viewer is closed.
            JasperViewer viewer = new JasperViewer( impressao, false );
            viewer.setVisible(true);
        } catch ( Exception ex ){
            // Any exception, whether from SQL, the resource or the fill, disposes the dialog and
            // is reported through Util.erro instead of propagating.
            progress.dispose();
            Util.erro("Falha ao gerar relatório", ex);
        } finally {
            // Repeats the close on the exception path and ignores any error it raises.
            try { if ( qry != null ) qry.getStatement().close(); } catch ( Exception ex ){ }
        }
    }

    protected JRDataSource obterFonteDados() {
        // Builds a fresh bean data source by running the row query again.
        return new JRBeanCollectionDataSource(getRelatorio());
    }
    
    /**
     * JasperReports reads this row bean by getter name, so the property names (including
     * qtd_inicial) must match the layout's field names.
     */
    public class Tabela {
        
        private String codigo;
        private String descricao;
        private Double qtd_inicial;
        private Double entregues;
        private Double valor;

        public String getCodigo() {
            return codigo;
        }

        public void setCodigo(String codigo) {
            this.codigo = codigo;
        }

        public String getDescricao() {
            return descricao;
        }

        public void setDescricao(String descricao) {
            this.descricao = descricao;
        }

        public Double getQtd_inicial() {
            return qtd_inicial;
        }

        public void setQtd_inicial(Double qtd_inicial) {
            this.qtd_inicial = qtd_inicial;
        }

        public Double getEntregues() {
            return entregues;
        }

        public void setEntregues(Double entregues) {
            this.entregues = entregues;
        }

        public Double getValor() {
            return valor;
        }

        public void setValor(Double valor) {
            this.valor = valor;
        }
        
    }
    
}
