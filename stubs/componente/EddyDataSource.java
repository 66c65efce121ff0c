/*
 * Working stand-in for the framework library's componente.EddyDataSource, which no registry
 * serves. Written from its callers: only the buffered cursor Query is used.
 */
package componente;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class EddyDataSource {

    /** A fully read result: rows are kept in memory, columns 1-based, labels in upper case. */
    public static class Query {

        private final List<Object[]> linhas = new ArrayList<Object[]>();
        private final List<String> nomes = new ArrayList<String>();
        private int atual = -1;

        public Query(ResultSet rs) throws SQLException {
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                nomes.add(md.getColumnLabel(i).toUpperCase());
            }
            while (rs.next()) {
                Object[] linha = new Object[nomes.size()];
                for (int i = 0; i < linha.length; i++) {
                    linha[i] = rs.getObject(i + 1);
                }
                linhas.add(linha);
            }
        }

        public boolean next() {
            if (atual < linhas.size()) {
                atual++;
            }
            return atual < linhas.size();
        }

        public int getRowCount() {
            return linhas.size();
        }

        public Object getObject(int coluna) {
            return linhas.get(atual)[coluna - 1];
        }

        public Object getObject(String nome) {
            int i = nomes.indexOf(nome.toUpperCase());
            if (i < 0) {
                throw new IllegalArgumentException("Coluna inexistente: " + nome);
            }
            return getObject(i + 1);
        }

        public String getString(int coluna) {
            Object o = getObject(coluna);
            return o == null ? null : o.toString();
        }

        public String getString(String nome) {
            Object o = getObject(nome);
            return o == null ? null : o.toString();
        }

        public int getInt(int coluna) {
            Object o = getObject(coluna);
            return o == null ? 0 : ((Number) o).intValue();
        }

        public double getDouble(int coluna) {
            return numero(getObject(coluna));
        }

        public double getDouble(String nome) {
            return numero(getObject(nome));
        }

        public java.util.Date getDate(int coluna) {
            return (java.util.Date) getObject(coluna);
        }

        public java.util.Date getDate(String nome) {
            return (java.util.Date) getObject(nome);
        }

        private static double numero(Object o) {
            if (o == null) {
                return 0;
            }
            return o instanceof Number ? ((Number) o).doubleValue() : Double.parseDouble(o.toString());
        }
    }
}
