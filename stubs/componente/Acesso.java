/*
 * Working stand-in for the framework library's componente.Acesso, which no registry serves.
 * Written from its callers: the session's database access over Jaybird. The session keeps one
 * physical connection (not auto-commit) that getEddyConexao() hands out; novaTransacao() opens a
 * separate one.
 */
package componente;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.Vector;

public class Acesso {

    private final String url;
    private final Properties propriedades = new Properties();
    private final Connection conexao;

    public Acesso(String url, String usuario, String senha) throws SQLException {
        this.url = url;
        propriedades.setProperty("user", usuario);
        propriedades.setProperty("password", senha);
        propriedades.setProperty("charSet", "UTF-8");
        // a row locked by another open transaction fails after a while instead of waiting forever
        propriedades.setProperty("TRANSACTION_READ_COMMITTED",
                "isc_tpb_read_committed,isc_tpb_rec_version,isc_tpb_write,isc_tpb_wait,isc_tpb_lock_timeout=10");
        conexao = conectar();
    }

    private Connection conectar() throws SQLException {
        Connection c = DriverManager.getConnection(url, propriedades);
        c.setAutoCommit(false);
        return c;
    }

    public String getSgbd() {
        return "firebird";
    }

    public EddyConnection getEddyConexao() {
        return new EddyConnection(conexao, getSgbd(), true);
    }

    public EddyConnection novaTransacao() {
        try {
            return new EddyConnection(conectar(), getSgbd(), false);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs the command on c without committing; returns the rows affected, 0 on error. */
    public int executarUpdate(EddyConnection c, String sql) {
        try {
            Statement s = c.createStatement();
            int n = s.executeUpdate(sql);
            s.close();
            return n;
        } catch (SQLException e) {
            Util.erro("Falha ao executar o comando.", e);
            return 0;
        }
    }

    public Vector<Object[]> getVector(String sql) {
        Vector<Object[]> linhas = new Vector<Object[]>();
        try {
            Statement s = conexao.createStatement();
            ResultSet rs = s.executeQuery(sql);
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Object[] linha = new Object[n];
                for (int i = 0; i < n; i++) {
                    linha[i] = rs.getObject(i + 1);
                }
                linhas.add(linha);
            }
            s.close();
        } catch (SQLException e) {
            Util.erro("Falha na consulta.", e);
        }
        return linhas;
    }

    public EddyDataSource.Query newQuery(String sql) {
        try {
            Statement s = conexao.createStatement();
            EddyDataSource.Query q = new EddyDataSource.Query(s.executeQuery(sql));
            s.close();
            return q;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public ResultSet getQuery(String sql) {
        try {
            return conexao.createStatement().executeQuery(sql);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static int generator(EddyConnection c, String nome) throws SQLException {
        Statement s = c.createStatement();
        ResultSet rs = s.executeQuery("select gen_id(" + nome + ", 1) from rdb$database");
        rs.next();
        int valor = rs.getInt(1);
        s.close();
        return valor;
    }
}
