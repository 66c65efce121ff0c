/*
 * Builds the list of items won by one supplier in a purchasing process, using a query and a
 * template path supplied by the caller. getRelatorio turns each query row into a Tabela with a
 * computed line total, and obterFonteDados passes that list to JasperReports. parametrosRelatorio
 * fills the header from the organ record, the param_vet strings and a contract lookup by process
 * and supplier.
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

public class RptItensPorVencedor extends ModeloAbstratoRelatorio {

    private EddyConnection transacao;
    private String sql = "";
    /**
     * Indexes used: 0 the process (slashes removed, then masked), 1 the modality, 2 shown after
     * "Numero: ", 3 the fornecedor parameter, and 4 a numeric supplier id for getContrato. Five
     * entries are needed.
     */
    private String[] param_vet;
    private Acesso acesso;

    public RptItensPorVencedor(Acesso acesso, String sql, String[] param_vet, String caminho_relatorio) {
        super(1, caminho_relatorio);
        this.acesso = acesso;
        this.transacao = acesso.getEddyConexao();
        this.sql = sql;
        this.param_vet = param_vet;
    }

    /**
     * Reads columns as 1 and 4 quantity, 2 description, 3 unit, 5 unit price, 6 item number, 7
     * brand and 8 code. Column 4 is written last, so it is the quantity used for the total and
     * shown in the report.
     */
    private List getRelatorio() {

        List lista = new ArrayList();
        EddyDataSource.Query qry = acesso.newQuery(sql);

        super.setQuantidadeRegistro(qry.getRowCount());

        System.out.println(sql);

        while (qry.next()) {

            Tabela tab = new Tabela();

            if (qry.getObject(1) != null) {
                tab.setQuantidade(qry.getDouble(1));
            }

            // A nonzero code is put before the description, so code 123 gives "Código: 123 "
            // followed by the description; code 0 leaves the description as it is.
            tab.setDescricao((qry.getInt(8) != 0 ? "Código: " + qry.getInt(8) + " " : "") + qry.getString(2));

            tab.setUnidade(qry.getString(3));

            tab.setQuantidade(qry.getDouble(4));

            tab.setVl_unitario(qry.getDouble(5));

            if (tab.getQuantidade() != null && tab.getVl_unitario() != null) {
                // 0.0050 is added before truncarValor to two places, so a third decimal of 5 or
                // more moves up one cent; for example, a product of 0.125 becomes 0.13 rather than
                // 0.12.
                tab.setVl_total(Util.truncarValor(qry.getDouble(5) * tab.getQuantidade() + 0.0050, 2));
            } else {
                tab.setVl_total(0.0);
            }

            tab.setItem(qry.getInt(6));

            tab.setMarca(qry.getString(7));

            lista.add(tab);

            super.incrementarProgresso();
        }

        return lista;
    }

    /**
     * Fills the header parameters and turns a SQLException into a RuntimeException. The finally
     * block also closes the statement when reading stopped before the close inside the try.
     */
    protected void parametrosRelatorio(Map parametros) {
        ResultSet qry = null;
        try {
            String estado = null;
            String orgao = null;
            String cidade = null;
            ImageIcon brasao = new ImageIcon();
            String sql = "SELECT NOME, BRASAO, CIDADE, ESTADO, ENDERECO FROM CONTABIL_ORGAO WHERE ID_ORGAO = " + Util.quotarStr(Global.Orgao.id);
            byte[] brasao_bytes = null;

            qry = transacao.createEddyStatement().executeQuery(sql);
            qry.next();

            orgao = qry.getString(1);
            brasao_bytes = qry.getBytes(2);
            estado = qry.getString(4);
            cidade = qry.getString(3);

            if (brasao_bytes != null) {
                brasao.setImage(Toolkit.getDefaultToolkit().createImage(brasao_bytes));
            }

            parametros.put("orgao", orgao);

            parametros.put("setor", "Divisão de Licitações e Compras");
            parametros.put("logo", brasao.getImage());

            parametros.put("estado", estado);

            parametros.put("data", formataData(cidade));

            parametros.put("titulo", "Itens Por Vencedor");

            // Slashes are stripped before masking, so the ####/#### mask is applied to digits
            // only.
            parametros.put("processo", "Processo: " + Util.mascarar("####/####", param_vet[0].replace("/", "")));

            parametros.put("modalidade", "Modalidade: " + param_vet[1]);

            parametros.put("id_processo", "Numero: " + param_vet[2]);

            parametros.put("fornecedor", param_vet[3]);

            // The contract text comes from its own query and is null when the supplier has no
            // contract in this process.
            parametros.put("contrato", getContrato(param_vet[0], param_vet[4]));

            qry.getStatement().close();

        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        } finally {
            try { if (qry != null) qry.getStatement().close(); } catch (SQLException ex) { }
        }
    }

    /**
     * Same place-and-date line as the estimate report: the middle '/' part maps to its Portuguese
     * month name, and a value outside 1 to 12 gives a blank name.
     */
    private String formataData(String cidade) {
        String aux2[] = Global.getDate().split("/");
        int i = Integer.parseInt(aux2[1]);
        String mes = "";

        switch (i) {
            case 1:
                mes = "Janeiro";
                break;
            case 2:
                mes = "Fevereiro";
                break;
            case 3:
                mes = "Março";
                break;
            case 4:
                mes = "Abril";
                break;
            case 5:
                mes = "Maio";
                break;
            case 6:
                mes = "Junho";
                break;
            case 7:
                mes = "Julho";
                break;
            case 8:
                mes = "Agosto";
                break;
            case 9:
                mes = "Setembro";
                break;
            case 10:
                mes = "Outubro";
                break;
            case 11:
                mes = "Novembro";
                break;
            case 12:
                mes = "Dezembro";
                break;
        }

        return cidade + ",  " + aux2[0] + "  de  " + mes + "  de  " + aux2[2];
    }

    protected JRDataSource obterFonteDados() {
        return new JRBeanCollectionDataSource(getRelatorio());
    }

    /**
     * Returns "Contrato: ####/#### - Início: start - Vigência: end" from the first matching
     * contract, or null when there is none. The supplier string is trimmed and parsed as a long,
     * so a non-numeric value throws NumberFormatException before any query runs.
     */
    public String getContrato(String processo, String fornecedor) {

        String sql = "SELECT C.ID_CONTRATO, C.DT_INICIO, C.DT_TERMINO \n"
                + "FROM CONTABIL_CONTRATO C \n"
                + "WHERE C.ID_FORNECEDOR = " + Long.parseLong(fornecedor.trim()) + '\n'
                + "AND C.ID_PROCESSO = " + Util.quotarStr(processo);

        EddyDataSource.Query qry = acesso.newQuery(sql);

        return qry.next() ? "Contrato: " + Util.mascarar("####/####", qry.getString(1)) + " - Início: "
                + Util.parseSqlToBrDate(qry.getString(2))
                + " - Vigência: " + Util.parseSqlToBrDate(qry.getString(3)) : null;
    }

    /**
     * One report line per item; getRelatorio sets vl_total on every row.
     */
    public class Tabela {

        private int item;
        private String descricao;
        private String marca;
        private Double quantidade;
        private String unidade;
        private Double vl_unitario;
        private Double vl_total;

        public int getItem() {
            return item;
        }

        public void setItem(int item) {
            this.item = item;
        }

        public String getDescricao() {
            return descricao;
        }

        public void setDescricao(String descricao) {
            this.descricao = descricao;
        }

        public String getMarca() {
            return marca;
        }

        public void setMarca(String marca) {
            this.marca = marca;
        }

        public Double getQuantidade() {
            return quantidade;
        }

        public void setQuantidade(Double quantidade) {
            this.quantidade = quantidade;
        }

        public String getUnidade() {
            return unidade;
        }

        public void setUnidade(String unidade) {
            this.unidade = unidade;
        }

        public Double getVl_unitario() {
            return vl_unitario;
        }

        public void setVl_unitario(Double vl_unitario) {
            this.vl_unitario = vl_unitario;
        }

        public Double getVl_total() {
            return vl_total;
        }

        public void setVl_total(Double vl_total) {
            this.vl_total = vl_total;
        }

    }
}
