/*
 * Working stand-in for the framework library's comum.Funcao, which no registry serves. Written
 * from its callers in package obtanix (PregaoCad, JulgamentoCad, PregaoClassificacao): the
 * supplier search and the supplier type test.
 */
package comum;

import componente.EddyConnection;
import componente.Util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Funcao {

    /**
     * Opens a modal search over the suppliers of the organ that satisfy filtroSql (a predicate on
     * FORNECEDOR, e.g. "ATIVO=1"), seeded with textoBusca, which is matched against the name or
     * the code. Returns {id_fornecedor, nome} of the chosen supplier, or null on cancel.
     */
    public static String[] buscarFornecedor(EddyConnection c, String idOrgao, String textoBusca, String tituloJanela, String filtroSql) {
        DlgBuscaFornecedor dlg = new DlgBuscaFornecedor(c, idOrgao, tituloJanela, filtroSql);
        dlg.txtBusca.setText(Util.extrairStr(textoBusca).trim());
        dlg.pesquisar();
        dlg.setVisible(true);
        return dlg.escolhida < 0 ? null : new String[] { (String) dlg.modelo.getValueAt(dlg.escolhida, 0), (String) dlg.modelo.getValueAt(dlg.escolhida, 1) };
    }

    /**
     * True when the supplier is a small business (ME/EPP): it was accredited with EPP_ME = 1 in
     * some process of the organ. The classification grid paints such suppliers red.
     */
    public static boolean defineTipoFornecedor(EddyConnection c, int idFornecedor, String idOrgao) {
        String sql = "select first 1 1 from OBTANIX_PROPONENTE where ID_FORNECEDOR = ? and ID_ORGAO = ? and EPP_ME = 1";
        try {
            PreparedStatement ps = c.prepareStatement(sql);
            ps.setInt(1, idFornecedor);
            ps.setString(2, idOrgao);
            ResultSet rs = ps.executeQuery();
            boolean epp = rs.next();
            ps.close();
            return epp;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    private static class DlgBuscaFornecedor extends DlgBusca {

        private final EddyConnection c;
        private final String idOrgao;
        private final String filtroSql;

        DlgBuscaFornecedor(EddyConnection c, String idOrgao, String titulo, String filtroSql) {
            super(titulo, "Nome ou código:", "Selecione um fornecedor!", new Object[] { "Código", "Nome" }, new int[] { 70, 470 }, 560, 380);
            this.c = c;
            this.idOrgao = idOrgao;
            this.filtroSql = filtroSql;
        }

        @Override
        void pesquisar() {
            String texto = txtBusca.getText().trim();
            boolean codigo = texto.matches("\\d{1,9}");
            String sql = "select ID_FORNECEDOR, NOME from FORNECEDOR where ID_ORGAO = ?";
            if (filtroSql != null && !filtroSql.trim().equals("")) {
                sql += " and " + filtroSql;
            }
            if (!texto.equals("")) {
                sql += codigo ? " and (NOME containing ? or ID_FORNECEDOR = ?)" : " and NOME containing ?";
            }
            sql += " order by NOME";
            modelo.setRowCount(0);
            try {
                PreparedStatement ps = c.prepareStatement(sql);
                ps.setString(1, idOrgao);
                if (!texto.equals("")) {
                    ps.setString(2, texto);
                    if (codigo) {
                        ps.setInt(3, Integer.parseInt(texto));
                    }
                }
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    modelo.addRow(new Object[] { rs.getString(1), rs.getString(2) });
                }
                ps.close();
            } catch (SQLException e) {
                Util.erro("Falha ao buscar os fornecedores.", e);
            }
            selecionarPrimeira();
        }
    }
}
