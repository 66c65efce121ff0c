/*
 * Builds the data rows and header parameters of the "/rpt/ata_registro.jasper" report.
 * getRelatorio turns each row of the caller's query into a Tabela bean, formatting ids with
 * Util.mascarar and dates as dd/MM/yyyy, and parametrosRelatorio fills the organ name, crest image
 * and state, plus three caller values from param_vet.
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

/**
 * Report model for registered price records: one detail row per query row, with an organ header.
 */
public class RptAtaRegistro extends ModeloAbstratoRelatorio
{
    private EddyConnection transacao;
    /**
     * Caller query that must expose ID_ATAREGISTRO, ID_MATERIAL, INICIO, TERMINO, UNIDADE and
     * VALOR by name, plus supplier at position 3, material at 7, initial quantity at 8 and current
     * balance at 10.
     */
    private String sql = "";
    /**
     * Must hold at least 3 entries: process, number and modality.
     */
    private String[] param_vet;
    private Acesso acesso;

    public RptAtaRegistro(Acesso acesso, String sql, String[] param_vet)
    {
        super(1, "/rpt/ata_registro.jasper");
        this.acesso = acesso;
        this.transacao = acesso.getEddyConexao();
        this.sql = sql;
        this.param_vet = param_vet;
    };



    /**
     * Reads every query row into a bean. Any failure, including a missing column, is rethrown as a
     * RuntimeException.
     */
    private List getRelatorio()
    {
        try
        {
            List lista = new ArrayList();
            EddyDataSource.Query qry = acesso.newQuery(sql);
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            while (qry.next())
            {
                Tabela tab = new Tabela();

                // Optional values are formatted only when present; otherwise the bean field stays
                // null.
                if (qry.getObject("ID_ATAREGISTRO") != null)
                {
                    tab.setAta(Util.mascarar("####/####", qry.getString("ID_ATAREGISTRO")));
                }

                if (qry.getObject("ID_MATERIAL") != null)
                {
                    tab.setCodMaterial(Util.mascarar("###.####", qry.getString("ID_MATERIAL")));
                }

                if (qry.getDate("INICIO") != null)
                {
                    tab.setDtInicio(sdf.format(qry.getDate("INICIO")));
                }

                if (qry.getDate("TERMINO") != null)
                {
                    tab.setDtTermino(sdf.format(qry.getDate("TERMINO")));
                }

                tab.setFornecedor(qry.getString(3));
                tab.setMaterial(qry.getString(7));
                tab.setQtdInicial(qry.getDouble(8));
                tab.setUnidade(qry.getString("UNIDADE"));
                tab.setVl_unitario(qry.getDouble("VALOR"));
                // A null balance falls back to the initial quantity: with 50 initially and no
                // balance, the report shows 50.
                if (qry.getObject(10) != null)
                    tab.setSaldoAtual(qry.getDouble(10));
                else
                    tab.setSaldoAtual(qry.getDouble(8));

                lista.add(tab);
            }
            // An empty result still yields one all-null bean, so the report renders a single blank
            // row.
            if (lista.isEmpty())
            {
                lista.add(new Tabela());
            }

            return lista;

        } catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }

    protected void parametrosRelatorio(Map parametros)
    {
        // Declared outside the try block so that finally can still reach the statement if a read
        // fails.
        ResultSet qry = null;
        try
        {
            String estado = null;
            String orgao = null;

            ImageIcon brasao = new ImageIcon();
            // This local sql hides the field that holds the caller's query.
            String sql = "SELECT NOME, BRASAO, CIDADE, ESTADO, ENDERECO FROM CONTABIL_ORGAO WHERE ID_ORGAO = " + Util.quotarStr(Global.Orgao.id);
            byte[] brasao_bytes = null;

            qry = transacao.createEddyStatement().executeQuery(sql);
            // The result of next() is not checked, so a CONTABIL_ORGAO row for Global.Orgao.id
            // must exist.
            qry.next();
            orgao = qry.getString(1);
            brasao_bytes = qry.getBytes(2);
            estado = qry.getString(4);

            qry.getStatement().close();
            qry.close();

            // Without crest bytes the icon keeps no image, and its getImage() value is what goes
            // into "logo".
            if (brasao_bytes != null)
            {
                brasao.setImage(Toolkit.getDefaultToolkit().createImage(brasao_bytes));
            }
            parametros.put("orgao", orgao);
            parametros.put("logo", brasao.getImage());
            parametros.put("estado", estado);

            parametros.put("processo", param_vet[0]);
            parametros.put("numero", param_vet[1]);
            parametros.put("modalidade", param_vet[2]);

        } catch (SQLException ex)
        {
            throw new RuntimeException(ex);
        }
        finally
        {
            // Runs on every path, so the statement gets closed even when a read above throws;
            // exceptions from this close are ignored.
            try { if (qry != null) qry.getStatement().close(); } catch (SQLException ex) { }
        }
    }

    protected JRDataSource obterFonteDados()
    {
        return new JRBeanCollectionDataSource(getRelatorio());
    }




    /**
     * Bean for one report row; the Jasper bean data source reads each field through its getter.
     */
    public class Tabela
    {
        private String ata;
        private String fornecedor;
        private String dtInicio;
        private String dtTermino;
        private String codMaterial;
        private String material;
        private Double qtdInicial;
        private String unidade;
        private Double saldoAtual;
        private Double vl_unitario;

        public String getAta()
        {
            return ata;
        }

        public void setAta(String ata)
        {
            this.ata = ata;
        }

        public String getFornecedor()
        {
            return fornecedor;
        }

        public void setFornecedor(String fornecedor)
        {
            this.fornecedor = fornecedor;
        }

        public String getDtInicio()
        {
            return dtInicio;
        }

        public void setDtInicio(String dtInicio)
        {
            this.dtInicio = dtInicio;
        }

        public String getDtTermino()
        {
            return dtTermino;
        }

        public void setDtTermino(String dtTermino)
        {
            this.dtTermino = dtTermino;
        }

        public String getCodMaterial()
        {
            return codMaterial;
        }

        public void setCodMaterial(String codMaterial)
        {
            this.codMaterial = codMaterial;
        }

        public String getMaterial()
        {
            return material;
        }

        public void setMaterial(String material)
        {
            this.material = material;
        }

        public Double getQtdInicial()
        {
            return qtdInicial;
        }

        public void setQtdInicial(Double qtdInicial)
        {
            this.qtdInicial = qtdInicial;
        }

        public String getUnidade()
        {
            return unidade;
        }

        public void setUnidade(String unidade)
        {
            this.unidade = unidade;
        }

        public Double getSaldoAtual()
        {
            return saldoAtual;
        }

        public void setSaldoAtual(Double saldoAtual)
        {
            this.saldoAtual = saldoAtual;
        }
        
        public Double getVl_unitario() {
            return vl_unitario;
        }

        public void setVl_unitario(Double vl_unitario) {
            this.vl_unitario = vl_unitario;
        }
    }

    public class Proponente
    {
        private String proponentes;


        public String getProponentes()
        {
            return proponentes;
        }

        public void setProponentes(String proponentes)
        {
            this.proponentes = proponentes;
        }

    }

    public class Vencedor
    {
        private String vencedores;

        public String getVencedores()
        {
            return vencedores;
        }

        public void setVencedores(String vencedores)
        {
            this.vencedores = vencedores;
        }
    }
}
