/*
 * Builds a report of contracts that started within a date range, showing each process's estimated
 * and contracted values, and either displays it or prints it. The constructor opens a progress
 * dialog right away. exibirRelatorio reads the organ name and crest, then calls getRelatorio,
 * which collects the rows and advances the dialog. It then fills the contrato_preco_referencia
 * template and disposes the dialog at the end. The two dates are passed to Util.parseSqlDate for
 * the query filter and are shown unchanged in the period header.
 */
package obtanix;

import componente.Acesso;
import componente.EddyDataSource;
import componente.Util;

import eddydata.modelo.janela.DlgProgresso;

import java.awt.Dialog;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperPrintManager;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.view.JasperViewer;

public class RptEstimativaContrato {

    private Acesso acesso;
    private DlgProgresso progress;
    private boolean ver_tela = true;
    private String dtInicio, dtFim;

    /**
     * visualizar picks the on-screen viewer over direct printing; dtInicio and dtFim serve both
     * the query filter and the header text.
     */
    public RptEstimativaContrato(Acesso a, boolean visualizar, Dialog dlg, String dtInicio, String dtFim) {
        acesso = a;
        this.ver_tela = visualizar;
        this.dtInicio = dtInicio;
        this.dtFim = dtFim;

        progress = new DlgProgresso(dlg, 0, 0);
        progress.getLabel().setText("Preparando relatório...");
        progress.setMinProgress(0);
        progress.setVisible(true);
        // Forces the dialog to paint now rather than on a later repaint, so the message is visible
        // before the report work begins.
        progress.update(progress.getGraphics());
    }

    public void exibirRelatorio() {

        String orgao = null;

        String sql = "SELECT NOME, BRASAO, CIDADE, ESTADO, ENDERECO FROM CONTABIL_ORGAO \n"
                + "WHERE ID_ORGAO = " + Util.quotarStr(Global.Orgao.id);
        ResultSet qry = acesso.getQuery(sql);

        byte[] brasao_bytes = null;

        // A failure here is only logged; the report still runs, with a null organ name and no
        // crest.
        try {

            qry.next();

            orgao = qry.getString(1);
            brasao_bytes = qry.getBytes(2);

        } catch (SQLException e) {
            System.out.println("Falha ao obter orgao. " + e);
        }

        ImageIcon brasao = new ImageIcon();

        if (brasao_bytes != null) {
            brasao.setImage(Toolkit.getDefaultToolkit().createImage(brasao_bytes));
        }

        JRBeanCollectionDataSource ds = new JRBeanCollectionDataSource(getRelatorio());

        Map parametros = new HashMap();

        parametros.put("orgao", orgao);

        parametros.put("brasao", brasao.getImage());

        parametros.put("periodo", "De " + dtInicio + " à " + dtFim);

        JasperPrint impressao = null;

        try {

            // The dialog is hidden before filling and disposed only after the viewer or print call
            // returns.
            progress.setVisible(false);

            InputStream input = getClass().getResourceAsStream("/rpt/contrato_preco_referencia.jasper");  
            
            impressao = JasperFillManager.fillReport(input, parametros, ds);
            input.close();

            if (ver_tela) {

                // Passing false means closing the viewer window does not exit the application.
                JasperViewer viewer = new JasperViewer(impressao, false);

                viewer.setVisible(true);

            } else {

                // Passing false sends the report to the printer without showing a print dialog.
                JasperPrintManager.printReport(impressao, false);
            }
        } catch (JRException | IOException e) {

            // Template or fill errors show an error box and are logged; the progress dialog is
            // still disposed afterwards.
            JOptionPane.showMessageDialog(null, "Falha ao gerar relatório!", "Erro", JOptionPane.ERROR_MESSAGE);

            System.out.println("Falha ao gerar relatorio. " + e);
        }

        progress.dispose();

    }

    /**
     * Returns one Tabela per contract of the current organ whose start date falls in the range and
     * whose process has a positive contracted or estimated value, ordered by start date and then
     * contract id. The progress maximum is the row count, and an empty result returns the empty
     * list at once.
     */
    public List getRelatorio() {

        List lista = new ArrayList();

        String sql = "SELECT C.DT_INICIO, C.ID_CONTRATO, F.NOME AS FORNECEDOR, \n"
                + "P.VL_LICITADO AS VL_CONTRATO, P.VL_ESTIMADO\n"
                + "FROM CONTABIL_CONTRATO C \n"
                + "INNER JOIN OBTANIX_PROCESSO P ON P.PROCESSO = C.ID_PROCESSO\n"
                + "INNER JOIN FORNECEDOR F ON F.ID_FORNECEDOR = C.ID_FORNECEDOR\n"
                + "WHERE C.ID_ORGAO = " + Util.quotarStr(Global.Orgao.id) + "\n"
                + "AND (P.VL_LICITADO > 0 OR P.VL_ESTIMADO > 0)" 
                + "\nAND C.DT_INICIO BETWEEN " + Util.parseSqlDate(dtInicio, acesso.getSgbd()) 
                + " AND " + Util.parseSqlDate(dtFim, acesso.getSgbd())
                + "\nORDER BY C.DT_INICIO, C.ID_CONTRATO";
        
        EddyDataSource.Query qry = acesso.newQuery(sql);
        
        progress.setMaxProgress(qry.getRowCount());
        
        if (qry.getRowCount() == 0) {
            return lista;
        }
        
        int i = 0;
        
        while (qry.next()) {
            
            // Progress is set before the counter moves, so the last row reports the row count
            // minus one.
            progress.setProgress(i);
            i++;
            
            Tabela tab = new Tabela();
            
            // Start dates are converted to Brazilian format, and contract ids are masked as
            // ####/#### for display.
            tab.setData(Util.parseSqlToBrDate(qry.getString("DT_INICIO")));
            tab.setContrato(Util.mascarar("####/####", qry.getString("ID_CONTRATO")));
            tab.setFornecedor(qry.getString("FORNECEDOR"));
            tab.setVl_estimado(qry.getDouble("VL_ESTIMADO"));
            tab.setVl_contrato(qry.getDouble("VL_CONTRATO"));
            
            lista.add(tab);
        }
        return lista;
    }

    /**
     * Bean read by the JasperReports data source through its getters; the two values are primitive
     * doubles.
     */
    public class Tabela {

        private String data;
        private String contrato;
        private String fornecedor;
        private double vl_estimado;
        private double vl_contrato;

        public String getData() {
            return data;
        }

        public void setData(String data) {
            this.data = data;
        }

        public String getContrato() {
            return contrato;
        }

        public void setContrato(String contrato) {
            this.contrato = contrato;
        }

        public String getFornecedor() {
            return fornecedor;
        }

        public void setFornecedor(String fornecedor) {
            this.fornecedor = fornecedor;
        }

        public double getVl_estimado() {
            return vl_estimado;
        }

        public void setVl_estimado(double vl_estimado) {
            this.vl_estimado = vl_estimado;
        }

        public double getVl_contrato() {
            return vl_contrato;
        }

        public void setVl_contrato(double vl_contrato) {
            this.vl_contrato = vl_contrato;
        }
    }
    
}
