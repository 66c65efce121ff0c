/*
 * Working stand-in for the framework library's eddydata.modelo.tabela.EddyTableModel, which no
 * registry serves. Written from its callers in package obtanix: a table model of rows of cells,
 * with per-cell editability, per-row colours and columns described by Column.
 */
package eddydata.modelo.tabela;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

public class EddyTableModel extends AbstractTableModel {

    private final List<Column> colunas = new ArrayList<Column>();
    /* Vector: some screens fill the model on a background thread while the table paints. */
    private final Vector<Row> linhas = new Vector<Row>();

    /** Appends a column; the table rebuilds its columns at once. */
    public void addColumn(Column c) {
        colunas.add(c);
        fireTableStructureChanged();
    }

    Column getColumn(int coluna) {
        return colunas.get(coluna);
    }

    /** Appends an empty row with one cell per column. Does not notify: callers fire. */
    public Row addRow() {
        Row r = new Row(getColumnCount());
        linhas.add(r);
        return r;
    }

    /** Inserts an existing row at the index. Does not notify: callers fire. */
    public void addRow(int indice, Row r) {
        linhas.add(indice, r);
    }

    public Row getRow(int indice) {
        return linhas.get(indice);
    }

    /** Index of this very row object, or -1. */
    public int getRowIndex(Row r) {
        for (int i = 0; i < linhas.size(); i++) {
            if (linhas.get(i) == r) {
                return i;
            }
        }
        return -1;
    }

    public void removeRow(int indice) {
        linhas.remove(indice);
        fireTableRowsDeleted(indice, indice);
    }

    /** Removes this very row object. Does not notify: callers fire. */
    public void removeRow(Row r) {
        int i = getRowIndex(r);
        if (i != -1) {
            linhas.remove(i);
        }
    }

    /** Removes every row without notifying. */
    public void clearRows() {
        linhas.clear();
    }

    /** Removes every row and, when asked, tells the table. */
    public void clearRows(boolean notificar) {
        linhas.clear();
        if (notificar) {
            fireTableDataChanged();
        }
    }

    public boolean isEmpty() {
        return getRowCount() == 0;
    }

    public Cell getCellAt(int linha, int coluna) {
        return getRow(linha).getCell(coluna);
    }

    @Override
    public int getRowCount() {
        return linhas.size();
    }

    @Override
    public int getColumnCount() {
        return colunas.size();
    }

    @Override
    public String getColumnName(int coluna) {
        return colunas.get(coluna).getColumn();
    }

    /** The stored object as is; null for a row past the end. */
    @Override
    public Object getValueAt(int linha, int coluna) {
        if (linha < 0 || linha >= linhas.size()) {
            return null;
        }
        return getCellAt(linha, coluna).getData();
    }

    @Override
    public void setValueAt(Object valor, int linha, int coluna) {
        getCellAt(linha, coluna).setData(valor);
        fireTableCellUpdated(linha, coluna);
    }

    @Override
    public boolean isCellEditable(int linha, int coluna) {
        if (linha < 0 || linha >= linhas.size()) {
            return false;
        }
        return getCellAt(linha, coluna).isEditable();
    }

    /** A display transform for a cell's value. */
    public interface ExternalFilter {

        Object filter(EddyTableModel eddyModel, Object val, int row, int col);
    }

    public static class Cell {

        private Object data;
        private boolean editable;

        public Object getData() {
            return data;
        }

        public void setData(Object data) {
            this.data = data;
        }

        public void setEditable(boolean editable) {
            this.editable = editable;
        }

        boolean isEditable() {
            return editable;
        }
    }

    public static class Row {

        private final List<Cell> celulas = new ArrayList<Cell>();
        private Color foreground;
        private Color background;
        private boolean editavel;

        public Row(int quantidade) {
            for (int i = 0; i < quantidade; i++) {
                celulas.add(new Cell());
            }
        }

        public int getCellCount() {
            return celulas.size();
        }

        /** The cell at the index; a row made before a column was added grows to reach it. */
        public Cell getCell(int indice) {
            while (celulas.size() <= indice) {
                Cell c = new Cell();
                c.setEditable(editavel);
                celulas.add(c);
            }
            return celulas.get(indice);
        }

        public void setCellData(int indice, Object data) {
            getCell(indice).setData(data);
        }

        /** Text colour of the row; null is the table's. */
        public void setRowForeground(Color cor) {
            foreground = cor;
        }

        /** Background of the row; null is the table's. */
        public void setRowBackground(Color cor) {
            background = cor;
        }

        /** Makes every cell of the row editable or read-only. */
        public void setRowEditable(boolean editavel) {
            this.editavel = editavel;
            for (Cell c : celulas) {
                c.setEditable(editavel);
            }
        }

        Color getRowForeground() {
            return foreground;
        }

        Color getRowBackground() {
            return background;
        }
    }

    public static class Column {

        private String column = "";
        private int align = SwingConstants.LEFT;
        private int dataType;

        /** Header text. */
        public void setColumn(String column) {
            this.column = column;
        }

        /** SwingConstants LEFT, CENTER or RIGHT. */
        public void setAlign(int align) {
            this.align = align;
        }

        /** A java.sql.Types value; descriptive only, the cells keep what is stored in them. */
        public void setDataType(int dataType) {
            this.dataType = dataType;
        }

        String getColumn() {
            return column;
        }

        int getAlign() {
            return align;
        }
    }
}
