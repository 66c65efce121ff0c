/*
 * Working stand-in for the framework library's eddydata.modelo.abstrato.ModeloAbstratoRelatorio,
 * which no registry serves. Written from its subclasses (the Rpt* reports): it fills the
 * classpath template with the parameters and rows the hooks give and shows it in a JasperViewer,
 * as the self-running reports (RptJulgamento, RptLancesPregao...) do by hand.
 */
package eddydata.modelo.abstrato;

import componente.Util;

import eddydata.modelo.janela.DlgProgresso;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.view.JasperViewer;

public abstract class ModeloAbstratoRelatorio {

    private final String caminho;
    private DlgProgresso progresso;
    private int maximo;
    private int atual;

    /** caminho: the compiled template on the classpath, e.g. "/rpt/estimativa.jasper". */
    public ModeloAbstratoRelatorio(int tipo, String caminho) {
        this.caminho = caminho;
    }

    protected abstract void parametrosRelatorio(Map parametros);

    protected abstract JRDataSource obterFonteDados();

    /** Fills the template with the hooks' parameters and rows, without showing it. */
    public JasperPrint gerarRelatorio() throws JRException {
        Map parametros = new HashMap();
        parametrosRelatorio(parametros);
        JRDataSource fonte = obterFonteDados();
        InputStream modelo = getClass().getResourceAsStream(caminho);
        if (modelo == null) {
            throw new JRException("Modelo de relatório não encontrado: " + caminho);
        }
        return JasperFillManager.fillReport(modelo, parametros, fonte);
    }

    /** Fills the report under a progress dialog and opens it in a viewer that does not exit. */
    public void exibirRelatorio() {
        progresso = new DlgProgresso(null);
        progresso.getLabel().setText("Preparando relatório...");
        progresso.setMinProgress(0);
        progresso.setVisible(true);
        progresso.update(progresso.getGraphics());
        try {
            JasperPrint impressao = gerarRelatorio();
            progresso.dispose();
            new JasperViewer(impressao, false).setVisible(true);
        } catch (Exception ex) {
            progresso.dispose();
            Util.erro("Falha ao gerar relatório", ex);
        }
        progresso = null;
    }

    protected void setQuantidadeRegistro(int quantidade) {
        maximo = quantidade;
        atual = 0;
        if (progresso != null) {
            progresso.setMaxProgress(quantidade);
            progresso.setProgress(0);
        }
    }

    /** Advances the bar by one; calls past the maximum keep it full. */
    protected void incrementarProgresso() {
        atual++;
        if (progresso != null) {
            progresso.setProgress(Math.min(atual, maximo));
        }
    }
}
