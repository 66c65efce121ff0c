/*
 * Runs the caller's query once, before the inherited list dialog is built, and turns the first
 * column of each row into a "Requisição nº" line; the button closes the dialog like F5 in the
 * parent.
 */
package obtanix;

import componente.EddyConnection;
import componente.Util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/**
 * Lists the requisitions (ID_RCMS, first column) that the given query returns on the given
 * connection.
 */
public class DlgRequisicoes extends DlgImportarLOG {

    public DlgRequisicoes(EddyConnection connection, String sql) {
        super("Requisições do Processo", requisicoes(connection, sql), "F5 - Fechar");
    }

    /**
     * Static because it runs inside the super(...) argument, before the instance exists; a failing
     * query is reported and yields the lines read so far.
     */
    private static Vector<String> requisicoes(EddyConnection connection, String sql) {
        Vector<String> requisicoes = new Vector<>();
        try {
            Statement s = connection.createStatement();
            ResultSet rs = s.executeQuery(sql);
            while (rs.next()) {
                requisicoes.add("Requisição nº " + rs.getInt(1));
            }
            s.close();
        } catch (SQLException e) {
            Util.erro("Falha ao listar as requisições.", e);
        }
        return requisicoes;
    }
}
