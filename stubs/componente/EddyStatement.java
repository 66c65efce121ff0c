/*
 * Working stand-in for the framework library's componente.EddyStatement, which no registry
 * serves. Written from its callers: a java.sql.Statement on an EddyConnection.
 */
package componente;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

public class EddyStatement implements Statement {

    private final Statement st;
    private final String sgbd;

    public EddyStatement(Connection conn, String sgbd) throws SQLException {
        this.st = conn.createStatement();
        this.sgbd = sgbd;
    }

    public String getSgbd() {
        return sgbd;
    }

    /** Text that is not a query (one caller passes an UPDATE) is executed and yields no rows. */
    @Override
    public ResultSet executeQuery(String sql) throws SQLException {
        // The JDBC Statement contract has executeQuery throw SQLException for text that yields no
        // single result set. This stub runs such text anyway and returns an empty result from a
        // second statement on the same underlying connection.
        if (st.execute(sql)) {
            return st.getResultSet();
        }
        return st.getConnection().createStatement().executeQuery("select 1 from rdb$database where 1 = 0");
    }

    @Override public int executeUpdate(String sql) throws SQLException { return st.executeUpdate(sql); }
    @Override public void close() throws SQLException { st.close(); }
    @Override public int getMaxFieldSize() throws SQLException { return st.getMaxFieldSize(); }
    @Override public void setMaxFieldSize(int max) throws SQLException { st.setMaxFieldSize(max); }
    @Override public int getMaxRows() throws SQLException { return st.getMaxRows(); }
    @Override public void setMaxRows(int max) throws SQLException { st.setMaxRows(max); }
    @Override public void setEscapeProcessing(boolean enable) throws SQLException { st.setEscapeProcessing(enable); }
    @Override public int getQueryTimeout() throws SQLException { return st.getQueryTimeout(); }
    @Override public void setQueryTimeout(int seconds) throws SQLException { st.setQueryTimeout(seconds); }
    @Override public void cancel() throws SQLException { st.cancel(); }
    @Override public SQLWarning getWarnings() throws SQLException { return st.getWarnings(); }
    @Override public void clearWarnings() throws SQLException { st.clearWarnings(); }
    @Override public void setCursorName(String name) throws SQLException { st.setCursorName(name); }
    @Override public boolean execute(String sql) throws SQLException { return st.execute(sql); }
    @Override public ResultSet getResultSet() throws SQLException { return st.getResultSet(); }
    @Override public int getUpdateCount() throws SQLException { return st.getUpdateCount(); }
    @Override public boolean getMoreResults() throws SQLException { return st.getMoreResults(); }
    @Override public void setFetchDirection(int direction) throws SQLException { st.setFetchDirection(direction); }
    @Override public int getFetchDirection() throws SQLException { return st.getFetchDirection(); }
    @Override public void setFetchSize(int rows) throws SQLException { st.setFetchSize(rows); }
    @Override public int getFetchSize() throws SQLException { return st.getFetchSize(); }
    @Override public int getResultSetConcurrency() throws SQLException { return st.getResultSetConcurrency(); }
    @Override public int getResultSetType() throws SQLException { return st.getResultSetType(); }
    @Override public void addBatch(String sql) throws SQLException { st.addBatch(sql); }
    @Override public void clearBatch() throws SQLException { st.clearBatch(); }
    @Override public int[] executeBatch() throws SQLException { return st.executeBatch(); }
    @Override public Connection getConnection() throws SQLException { return st.getConnection(); }
    @Override public boolean getMoreResults(int current) throws SQLException { return st.getMoreResults(current); }
    @Override public ResultSet getGeneratedKeys() throws SQLException { return st.getGeneratedKeys(); }
    @Override public int executeUpdate(String sql, int keys) throws SQLException { return st.executeUpdate(sql, keys); }
    @Override public int executeUpdate(String sql, int[] cols) throws SQLException { return st.executeUpdate(sql, cols); }
    @Override public int executeUpdate(String sql, String[] cols) throws SQLException { return st.executeUpdate(sql, cols); }
    @Override public boolean execute(String sql, int keys) throws SQLException { return st.execute(sql, keys); }
    @Override public boolean execute(String sql, int[] cols) throws SQLException { return st.execute(sql, cols); }
    @Override public boolean execute(String sql, String[] cols) throws SQLException { return st.execute(sql, cols); }
    @Override public int getResultSetHoldability() throws SQLException { return st.getResultSetHoldability(); }
    @Override public boolean isClosed() throws SQLException { return st.isClosed(); }
    @Override public void setPoolable(boolean poolable) throws SQLException { st.setPoolable(poolable); }
    @Override public boolean isPoolable() throws SQLException { return st.isPoolable(); }
    @Override public void closeOnCompletion() throws SQLException { st.closeOnCompletion(); }
    @Override public boolean isCloseOnCompletion() throws SQLException { return st.isCloseOnCompletion(); }
    @Override public <T> T unwrap(Class<T> iface) throws SQLException { return st.unwrap(iface); }
    @Override public boolean isWrapperFor(Class<?> iface) throws SQLException { return st.isWrapperFor(iface); }
}
