/*
 * Working stand-in for the framework library's eddydata.modelo.ModeloCadastro, which no registry
 * serves. Written from its callers (the nine edit panels of package obtanix): a JPanel form for one
 * row of a table. The subclass lays the panel out itself; the base binds the components whose
 * name is a column of the table, loads the row of the key into them and builds the insert and
 * update SQL from them. Each panel owns one transaction (not auto-commit), opened on first use.
 *
 * Key values (setValor) are SQL literals as the callers build them: a quoted text stays as it is,
 * a raw value of a key declared as text is quoted.
 */
package eddydata.modelo;

import componente.Acesso;
import componente.EddyConnection;
import componente.Util;

import eddydata.sql.Valor;

import java.awt.Component;
import java.awt.Container;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;
import javax.swing.text.MaskFormatter;

public abstract class ModeloCadastro extends JPanel {

    public static enum TipoOperacao {
        insercao, alteracao
    }

    /** The key columns, in the order of the values given to setValor. */
    public static class ChavePrimaria {

        private final List<String> nomes = new ArrayList<String>();
        private final List<Integer> tipos = new ArrayList<Integer>();

        /** tipo is a java.sql.Types constant; valor is not used (every caller passes null). */
        public void addCampo(String nome, int tipo, Object valor) {
            nomes.add(nome);
            tipos.add(tipo);
        }
    }

    private final Acesso acesso;
    private EddyConnection transacao;
    private String tabela;
    private final ChavePrimaria chavePrimaria = new ChavePrimaria();
    private String[] valor;
    /** Column name (upper case) to java.sql.Types, read from the table. */
    private Map<String, Integer> colunas;
    /** Bound components by column name, in the order they were found. */
    private final Map<String, Component> campos = new LinkedHashMap<String, Component>();

    public ModeloCadastro(Acesso acesso) {
        this.acesso = acesso;
    }

    protected void setTabela(String tabela) {
        this.tabela = tabela;
        this.colunas = null;
    }

    protected ChavePrimaria getChavePrimaria() {
        return chavePrimaria;
    }

    /** null means a new row. The array is kept as given, so callers may fill it later. */
    protected void setValor(String[] valor) {
        this.valor = valor;
    }

    protected String[] getValor() {
        return valor;
    }

    /** Binds every component inside c whose name is a column of the table. */
    protected void addContainer(Container c) {
        if (colunas == null) {
            colunas = lerColunas();
        }
        vincular(c);
    }

    private void vincular(Container c) {
        for (Component comp : c.getComponents()) {
            String nome = comp.getName();
            if (nome != null && colunas.containsKey(nome.toUpperCase())
                    && (comp instanceof JTextComponent || comp instanceof JComboBox)) {
                campos.put(nome.toUpperCase(), comp);
            } else if (comp instanceof Container) {
                vincular((Container) comp);
            }
        }
    }

    private Map<String, Integer> lerColunas() {
        Map<String, Integer> m = new LinkedHashMap<String, Integer>();
        try {
            PreparedStatement ps = getTransacao().prepareStatement("select * from " + tabela + " where 1 = 0");
            ResultSetMetaData md = ps.executeQuery().getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                m.put(md.getColumnName(i).toUpperCase(), md.getColumnType(i));
            }
            ps.close();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return m;
    }

    /** Loads the row of the current key into the bound components. */
    protected void preencherCampos(boolean preencher) {
        if (valor == null || campos.isEmpty()) {
            return;
        }
        List<String> parametros = new ArrayList<String>();
        String sql = "select " + String.join(", ", campos.keySet()) + " from " + tabela
                + " where " + condicaoChave(parametros);
        try {
            PreparedStatement ps = getTransacao().prepareStatement(sql);
            for (int i = 0; i < parametros.size(); i++) {
                ps.setString(i + 1, parametros.get(i));
            }
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                int i = 1;
                for (Component comp : campos.values()) {
                    exibir(comp, rs.getObject(i++));
                }
            }
            ps.close();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /** The key condition: with parametros it uses ? and collects the values, else literals. */
    private String condicaoChave(List<String> parametros) {
        if (valor == null) {
            throw new IllegalStateException("Registro sem chave.");
        }
        List<String> partes = new ArrayList<String>();
        for (int i = 0; i < chavePrimaria.nomes.size(); i++) {
            String v = valor[i];
            String nome = chavePrimaria.nomes.get(i);
            if (v == null) {
                partes.add(nome + " is null");
            } else if (parametros != null) {
                partes.add(nome + " = ?");
                parametros.add(v.length() >= 2 && v.startsWith("'") && v.endsWith("'")
                        ? v.substring(1, v.length() - 1).replace("''", "'") : v);
            } else {
                partes.add(nome + " = " + (texto(chavePrimaria.tipos.get(i)) ? Util.quotarStr(v) : v));
            }
        }
        return String.join(" and ", partes);
    }

    private void exibir(Component comp, Object v) {
        if (comp instanceof JComboBox) {
            JComboBox<?> combo = (JComboBox<?>) comp;
            combo.setSelectedIndex(-1);
            if (v != null) {
                Util.buscarItemCombo(v.toString(), combo);
            }
            return;
        }
        String mascara = mascara(comp);
        String s;
        if (v == null) {
            s = "";
        } else if (v instanceof java.util.Date) {
            s = Util.parseSqlToBrDate((java.util.Date) v);
        } else if (mascara != null) {
            s = Util.mascarar(mascara, v.toString());
        } else {
            s = v.toString();
        }
        ((JTextComponent) comp).setText(s);
    }

    private static String mascara(Component comp) {
        if (comp instanceof JFormattedTextField
                && ((JFormattedTextField) comp).getFormatter() instanceof MaskFormatter) {
            return ((MaskFormatter) ((JFormattedTextField) comp).getFormatter()).getMask();
        }
        return null;
    }

    /** Hook run at the start of gerarSqlInsercao. */
    protected void antesInserir() {
    }

    protected String gerarSqlInsercao() {
        antesInserir();
        List<String> valores = new ArrayList<String>();
        for (Map.Entry<String, Component> e : campos.entrySet()) {
            valores.add(literal(e.getKey(), e.getValue()));
        }
        return "insert into " + tabela + " (" + String.join(", ", campos.keySet()) + ") values ("
                + String.join(", ", valores) + ")";
    }

    protected String gerarSqlAlteracao() {
        List<String> atribuicoes = new ArrayList<String>();
        for (Map.Entry<String, Component> e : campos.entrySet()) {
            atribuicoes.add(e.getKey() + " = " + literal(e.getKey(), e.getValue()));
        }
        return "update " + tabela + " set " + String.join(", ", atribuicoes) + " where " + condicaoChave(null);
    }

    /** The component's value as a SQL literal of the column's type; empty is null. */
    private String literal(String coluna, Component comp) {
        String s;
        if (comp instanceof JComboBox) {
            Object item = ((JComboBox<?>) comp).getSelectedItem();
            if (item instanceof Valor) {
                item = ((Valor) item).getValor();
            }
            s = item == null ? "" : item.toString();
        } else {
            s = ((JTextComponent) comp).getText();
            String mascara = mascara(comp);
            if (mascara != null) {
                s = Util.desmascarar(mascara, s).trim();
            }
        }
        int tipo = colunas.get(coluna);
        if (texto(tipo)) {
            return s.length() == 0 ? "null" : Util.quotarStr(s);
        }
        if (s.trim().length() == 0) {
            return "null";
        }
        switch (tipo) {
            case Types.DATE:
            case Types.TIMESTAMP:
                // the dd/MM/yyyy text as shown, not the digits left by the mask
                return Util.parseSqlDate(((JTextComponent) comp).getText(), getTransacao().getSgbd());
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
                return Long.toString(Long.parseLong(s.trim()));
            case Types.NUMERIC:
            case Types.DECIMAL:
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
                return BigDecimal.valueOf(Util.parseBrStrToDouble(s)).toPlainString();
            default:
                return Util.quotarStr(s);
        }
    }

    private static boolean texto(int tipo) {
        return tipo == Types.CHAR || tipo == Types.VARCHAR || tipo == Types.LONGVARCHAR
                || tipo == Types.NCHAR || tipo == Types.NVARCHAR || tipo == Types.LONGNVARCHAR
                || tipo == Types.CLOB;
    }

    /** The panel's own transaction, opened with acesso.novaTransacao() on first use. */
    protected EddyConnection getTransacao() {
        if (transacao == null) {
            transacao = acesso.novaTransacao();
        }
        return transacao;
    }

    /** Ends the current transaction (rolling back what was not committed) and opens a fresh one. */
    protected void novaTransacao() {
        liberarTransacao();
        transacao = acesso.novaTransacao();
    }

    private void liberarTransacao() {
        if (transacao == null) {
            return;
        }
        try {
            transacao.rollback();
            transacao.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        transacao = null;
    }

    /** Hides the panel and releases its transaction; the container removes it in its callback. */
    public void fechar() {
        setVisible(false);
        liberarTransacao();
    }
}
