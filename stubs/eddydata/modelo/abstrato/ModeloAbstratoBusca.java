/*
 * Working stand-in for the framework library's eddydata.modelo.abstrato.ModeloAbstratoBusca, which
 * no registry serves. Written from its two subclasses (obtanix.Pregao, obtanix.ataRegistro.AtaRegistro):
 * a JPanel search grid with a menu (F2 - Inserir, F3 - Alterar, F5 - Excluir, Esc - Fechar), a
 * filter and an order choice. The grid runs getGridSql() + " where " + condicoesSqlGrid(), plus the
 * filter and the order, and shows the first getGridColunas().length columns. The edit form a
 * subclass add()s takes the grid's place while exibirGrid(false).
 *
 * getChaveSelecao() gives the getChavePrimaria() columns of the selected row as SQL literals:
 * numbers as they are, text quoted ('00012026'), null as null. That is the form both subclasses'
 * remover, PregaoCad and AtaRegistroCad use the key in.
 */
package eddydata.modelo.abstrato;

import componente.Acesso;
import componente.EddyConnection;
import componente.Util;

import eddydata.modelo.tabela.EddyTableModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;

public abstract class ModeloAbstratoBusca extends JPanel {

    protected JPanel pnlMenuPrincipal;
    /** The delete action's label; hiding it also turns off F5. */
    protected JLabel lblExcluir;

    private final Acesso acesso;
    private final JPanel pnlGrid;
    private final JComboBox<String> cmbFiltrar = new JComboBox<String>();
    private final JTextField txtFiltro = new JTextField(25);
    private final JComboBox<String> cmbOrdenar = new JComboBox<String>();
    private final JTable tabela = new JTable();
    private final EddyTableModel modelo = new EddyTableModel();
    private final List<EddyTableModel.ExternalFilter> filtros = new ArrayList<EddyTableModel.ExternalFilter>();
    /** The key literals of each grid row, by row index. */
    private final List<String[]> chaves = new ArrayList<String[]>();
    private boolean iniciada;

    /** Builds the menu and an empty grid; the subclass fills it with preencherGrid(). */
    public ModeloAbstratoBusca(Acesso acesso, String titulo) {
        this.acesso = acesso;
        setLayout(new BorderLayout());

        JLabel lblTitulo = new JLabel(titulo);
        lblTitulo.setFont(lblTitulo.getFont().deriveFont(Font.BOLD, 14f));
        JLabel lblInserir = link("F2 - Inserir", this::inserir);
        JLabel lblAlterar = link("F3 - Alterar", this::alterar);
        lblExcluir = link("F5 - Excluir", this::excluir);
        JLabel lblFechar = link("Esc - Fechar", this::aoFechar);
        JPanel pnlAcoes = new JPanel(new FlowLayout(FlowLayout.RIGHT, 12, 2));
        pnlAcoes.setOpaque(false);
        pnlAcoes.add(lblInserir);
        pnlAcoes.add(lblAlterar);
        pnlAcoes.add(lblExcluir);
        pnlAcoes.add(lblFechar);
        pnlMenuPrincipal = new JPanel(new BorderLayout());
        pnlMenuPrincipal.setBackground(new Color(250, 250, 255));
        pnlMenuPrincipal.add(lblTitulo, BorderLayout.WEST);
        pnlMenuPrincipal.add(pnlAcoes, BorderLayout.EAST);
        add(pnlMenuPrincipal, BorderLayout.NORTH);

        JPanel pnlFiltro = new JPanel(new FlowLayout(FlowLayout.LEFT));
        pnlFiltro.add(new JLabel("Filtrar por:"));
        pnlFiltro.add(cmbFiltrar);
        pnlFiltro.add(txtFiltro);
        pnlFiltro.add(new JLabel("Ordenar por:"));
        pnlFiltro.add(cmbOrdenar);
        JButton btnBuscar = new JButton("Buscar");
        pnlFiltro.add(btnBuscar);
        btnBuscar.addActionListener(e -> preencherGrid());
        txtFiltro.addActionListener(e -> preencherGrid());
        cmbOrdenar.addActionListener(e -> {
            if (iniciada) {
                preencherGrid();
            }
        });

        tabela.setName("tabela");
        txtFiltro.setName("txtFiltro");
        tabela.setModel(modelo);
        tabela.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tabela.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    alterar();
                }
            }
        });
        pnlGrid = new JPanel(new BorderLayout());
        pnlGrid.add(pnlFiltro, BorderLayout.NORTH);
        pnlGrid.add(new JScrollPane(tabela), BorderLayout.CENTER);
        add(pnlGrid, BorderLayout.CENTER);

        tecla(KeyEvent.VK_F2, lblInserir, this::inserir);
        tecla(KeyEvent.VK_F3, lblAlterar, this::alterar);
        tecla(KeyEvent.VK_F5, lblExcluir, this::excluir);
        tecla(KeyEvent.VK_ESCAPE, lblFechar, this::aoFechar);
    }

    private JLabel link(String texto, Runnable acao) {
        JLabel l = new JLabel(texto);
        l.setForeground(new Color(0, 0, 153));
        l.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        l.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                if (pnlGrid.isVisible()) {
                    acao.run();
                }
            }
        });
        return l;
    }

    /** The key works only while the grid is shown and its label is visible; otherwise it is left to the form. */
    private void tecla(int codigo, JLabel rotulo, Runnable acao) {
        String nome = "acao" + codigo;
        getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(codigo, 0), nome);
        getActionMap().put(nome, new AbstractAction() {

            @Override
            public boolean isEnabled() {
                return pnlGrid.isVisible() && rotulo.isVisible();
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                acao.run();
            }
        });
    }

    // Hooks

    /** A SELECT without WHERE; its first getGridColunas().length columns are shown. */
    protected abstract String getGridSql();

    /** The predicate (without WHERE) that always applies. */
    protected abstract String condicoesSqlGrid();

    /** The table the grid lists; declared for the subclasses, not used by this stand-in. */
    protected abstract String getTabela();

    protected abstract String[] getGridColunas();

    protected abstract int[] getGridColunasTamanho();

    protected abstract String[] getFiltrarNomes();

    protected abstract String[] getFiltrarCampos();

    /** java.sql.Types of each filter field (VARCHAR or DATE); null filters every field as text. */
    protected abstract int[] getFiltrarTipo();

    protected abstract String[] getOrdenarNomes();

    protected abstract String[] getOrdenarCampos();

    /** Names of the result columns that make the key, in order. */
    protected abstract String[] getChavePrimaria();

    protected abstract void inserir();

    protected abstract void alterar();

    /** Deletes the row of the key; false means it was handled, true makes the grid refill. */
    protected abstract boolean remover(String[] chave);

    protected abstract void aoFechar();

    // Members for the subclasses

    /** The session's shared connection (not auto-commit). */
    protected EddyConnection getTransacao() {
        return acesso.getEddyConexao();
    }

    /** Registers a transform of the shown values (not of the key values). */
    protected void addExternalFilter(EddyTableModel.ExternalFilter filtro) {
        filtros.add(filtro);
    }

    /** Shows the grid, or hides it so that a component added to this panel takes its place. */
    protected void exibirGrid(boolean exibir) {
        if (exibir) {
            add(pnlGrid, BorderLayout.CENTER);
        }
        pnlGrid.setVisible(exibir);
        revalidate();
        repaint();
    }

    /** The key literals of the selected row, or null with no row selected. */
    protected String[] getChaveSelecao() {
        int linha = tabela.getSelectedRow();
        if (linha < 0 || linha >= chaves.size()) {
            return null;
        }
        return chaves.get(linha).clone();
    }

    /** Runs the grid query with the current filter and order and shows the rows. */
    protected void preencherGrid() {
        iniciar();
        String sql = getGridSql();
        String condicoes = condicoesSqlGrid();
        if (condicoes != null && !condicoes.trim().equals("")) {
            sql += " where (" + condicoes + ")";
        } else {
            sql += " where 1 = 1";
        }
        String texto = txtFiltro.getText().trim();
        int f = cmbFiltrar.getSelectedIndex();
        int tipo = Types.VARCHAR;
        java.sql.Date data = null;
        if (!texto.equals("") && f >= 0) {
            if (getFiltrarTipo() != null) {
                tipo = getFiltrarTipo()[f];
            }
            if (tipo == Types.DATE) {
                try {
                    SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy");
                    fmt.setLenient(false);
                    data = new java.sql.Date(fmt.parse(texto).getTime());
                } catch (ParseException e) {
                    Util.mensagemAlerta("Informe a data como dd/mm/aaaa!");
                    return;
                }
                sql += " and " + getFiltrarCampos()[f] + " = ?";
            } else {
                sql += " and " + getFiltrarCampos()[f] + " containing ?";
            }
        }
        int o = cmbOrdenar.getSelectedIndex();
        if (o >= 0) {
            sql += " order by " + getOrdenarCampos()[o];
        }

        String[] colunas = getGridColunas();
        String[] nomesChave = getChavePrimaria();
        modelo.clearRows();
        chaves.clear();
        try {
            PreparedStatement ps = getTransacao().prepareStatement(sql);
            if (data != null) {
                ps.setDate(1, data);
            } else if (!texto.equals("") && f >= 0) {
                ps.setString(1, texto);
            }
            ResultSet rs = ps.executeQuery();
            int[] posicaoChave = posicoes(rs.getMetaData(), nomesChave);
            while (rs.next()) {
                int linha = modelo.getRowCount();
                EddyTableModel.Row r = modelo.addRow();
                for (int i = 0; i < colunas.length; i++) {
                    Object val = rs.getObject(i + 1);
                    for (EddyTableModel.ExternalFilter filtro : filtros) {
                        if (val != null) {
                            val = filtro.filter(modelo, val, linha, i);
                        }
                    }
                    if (val instanceof java.util.Date) {
                        val = Util.parseSqlToBrDate((java.util.Date) val);
                    }
                    r.setCellData(i, val);
                }
                String[] chave = new String[nomesChave.length];
                for (int i = 0; i < chave.length; i++) {
                    chave[i] = literal(rs.getObject(posicaoChave[i]));
                }
                chaves.add(chave);
            }
            ps.close();
        } catch (SQLException e) {
            Util.erro("Falha ao buscar os registros.", e);
        }
        modelo.fireTableDataChanged();
        if (modelo.getRowCount() > 0) {
            tabela.setRowSelectionInterval(0, 0);
        }
    }

    /** On the first fill: the grid columns and the filter and order choices. */
    private void iniciar() {
        if (iniciada) {
            return;
        }
        String[] colunas = getGridColunas();
        for (String c : colunas) {
            EddyTableModel.Column coluna = new EddyTableModel.Column();
            coluna.setColumn(c);
            modelo.addColumn(coluna);
        }
        int[] tamanhos = getGridColunasTamanho();
        for (int i = 0; tamanhos != null && i < tamanhos.length && i < colunas.length; i++) {
            tabela.getColumnModel().getColumn(i).setPreferredWidth(tamanhos[i]);
        }
        for (String n : getFiltrarNomes()) {
            cmbFiltrar.addItem(n);
        }
        for (String n : getOrdenarNomes()) {
            cmbOrdenar.addItem(n);
        }
        iniciada = true;
    }

    private static int[] posicoes(ResultSetMetaData md, String[] nomes) throws SQLException {
        int[] p = new int[nomes.length];
        for (int i = 0; i < nomes.length; i++) {
            for (int c = md.getColumnCount(); c >= 1; c--) {
                if (md.getColumnLabel(c).equalsIgnoreCase(nomes[i])) {
                    p[i] = c;
                }
            }
            if (p[i] == 0) {
                throw new SQLException("Coluna da chave ausente da consulta da grade: " + nomes[i]);
            }
        }
        return p;
    }

    private static String literal(Object v) {
        if (v == null) {
            return "null";
        }
        if (v instanceof Number) {
            return v instanceof java.math.BigDecimal ? ((java.math.BigDecimal) v).toPlainString() : v.toString();
        }
        return Util.quotarStr(v.toString());
    }

    private void excluir() {
        String[] chave = getChaveSelecao();
        if (chave == null) {
            Util.mensagemInformacao("Selecione um item!");
        } else if (remover(chave)) {
            preencherGrid();
        }
    }
}
