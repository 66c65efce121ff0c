/*
 * Working stand-in for the framework library's comum.DlgBuscaMaterial, which no registry serves.
 * Written from its callers in package obtanix (MemorialCad, AtaRegistroCad): a modal search over
 * the active materials of ESTOQUE_MATERIAL that hands the chosen one (or null on cancel) to the
 * callback before it returns.
 */
package comum;

import componente.EddyConnection;
import componente.Util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DlgBuscaMaterial extends DlgBusca {

    public interface Callback {

        void acao(Material m);
    }

    public static class Material {

        private String id_material;
        private String nome;
        private String descricao;
        private String unidade;

        /** The code without its ###.#### mask. */
        public String getId_material() {
            return id_material;
        }

        public String getNome() {
            return nome;
        }

        public String getDescricao() {
            return descricao;
        }

        public String getUnidade() {
            return unidade;
        }
    }

    private final EddyConnection c;
    private final int idEstoque;
    private final boolean usarDescricao;
    private final Callback callback;
    private final int exercicio;
    private final String idOrgao;
    private final String processo;
    private final List<Material> materiais = new ArrayList<Material>();

    /**
     * Lists the materials of the stock idEstoque, by NOME or, when usarDescricao, by DESCRICAO.
     * With processo (OBTANIX_PROCESSO.PROCESSO, quoted or not) only the materials of that
     * process's items of the organ and exercício are listed. The int and boolean arguments the
     * callers always pass as -1 and false select nothing here.
     */
    public DlgBuscaMaterial(EddyConnection c, int idEstoque, int p3, boolean usarDescricao, Callback callback, int exercicio,
            String idOrgao, boolean p8, boolean p9, String processo, boolean p11, boolean p12) {
        super("Busca de Materiais", (usarDescricao ? "Descrição" : "Nome") + " ou código:", "Selecione um material!",
                new Object[] { "Código", usarDescricao ? "Descrição" : "Nome", "Unidade" }, new int[] { 80, 520, 100 }, 700, 420);
        this.c = c;
        this.idEstoque = idEstoque;
        this.usarDescricao = usarDescricao;
        this.callback = callback;
        this.exercicio = exercicio;
        this.idOrgao = idOrgao;
        this.processo = processo == null ? null : processo.replace("'", "");
    }

    /** Searches with the given text and shows the dialog; the callback runs before it returns. */
    public void buscar(String texto) {
        txtBusca.setText(Util.extrairStr(texto).trim());
        setVisible(true);
    }

    @Override
    public void setVisible(boolean visivel) {
        if (visivel) {
            escolhida = -1;
            pesquisar();
            super.setVisible(true);
            callback.acao(escolhida < 0 ? null : materiais.get(escolhida));
        } else {
            super.setVisible(false);
        }
    }

    @Override
    void pesquisar() {
        String coluna = usarDescricao ? "EM.DESCRICAO" : "EM.NOME";
        String texto = txtBusca.getText().trim();
        String codigo = texto.replace(".", "");
        boolean porCodigo = codigo.matches("\\d+");
        String sql = "select EM.ID_MATERIAL, EM.NOME, EM.DESCRICAO, EM.UNIDADE from ESTOQUE_MATERIAL EM\n"
                + "where (EM.INATIVO <> 'S' or EM.INATIVO is null) and EM.ID_ESTOQUE = ?\n";
        if (processo != null) {
            sql += "and exists (select 1 from OBTANIX_PROCESSO_ITEM I inner join OBTANIX_PROCESSO P on P.ID_PROCESSO = I.ID_PROCESSO"
                    + " and P.ID_MODALIDADE = I.ID_MODALIDADE and P.ID_EXERCICIO = I.ID_EXERCICIO and P.ID_ORGAO = I.ID_ORGAO"
                    + " where P.PROCESSO = ? and P.ID_ORGAO = ? and P.ID_EXERCICIO = ? and I.ID_MATERIAL = EM.ID_MATERIAL)\n";
        }
        if (!texto.equals("")) {
            sql += porCodigo ? "and (" + coluna + " containing ? or EM.ID_MATERIAL starting with ?)\n" : "and " + coluna + " containing ?\n";
        }
        sql += "order by " + coluna;
        modelo.setRowCount(0);
        materiais.clear();
        try {
            PreparedStatement ps = c.prepareStatement(sql);
            int i = 1;
            ps.setInt(i++, idEstoque);
            if (processo != null) {
                ps.setString(i++, processo);
                ps.setString(i++, idOrgao);
                ps.setInt(i++, exercicio);
            }
            if (!texto.equals("")) {
                ps.setString(i++, texto);
                if (porCodigo) {
                    ps.setString(i++, codigo);
                }
            }
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                Material m = new Material();
                m.id_material = rs.getString(1);
                m.nome = rs.getString(2);
                m.descricao = rs.getString(3);
                m.unidade = rs.getString(4);
                materiais.add(m);
                modelo.addRow(new Object[] { Util.mascarar("###.####", m.id_material), usarDescricao ? m.descricao : m.nome, m.unidade });
            }
            ps.close();
        } catch (SQLException e) {
            Util.erro("Falha ao buscar os materiais.", e);
        }
        selecionarPrimeira();
    }
}
