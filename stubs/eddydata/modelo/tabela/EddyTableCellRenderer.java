/*
 * Working stand-in for the framework library's eddydata.modelo.tabela.EddyTableCellRenderer,
 * which no registry serves. Written from its callers in package obtanix: paints a cell of an
 * EddyTableModel with its row's colours and its column's alignment.
 */
package eddydata.modelo.tabela;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class EddyTableCellRenderer extends DefaultTableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        if (table.getModel() instanceof EddyTableModel) {
            EddyTableModel modelo = (EddyTableModel) table.getModel();
            int linha = table.convertRowIndexToModel(row);
            setHorizontalAlignment(modelo.getColumn(table.convertColumnIndexToModel(column)).getAlign());
            if (linha < modelo.getRowCount()) {
                EddyTableModel.Row r = modelo.getRow(linha);
                // the row's text colour shows its state (inserting, editing) even when selected
                Color frente = r.getRowForeground();
                if (frente != null) {
                    setForeground(frente);
                } else if (!isSelected) {
                    setForeground(table.getForeground());
                }
                if (!isSelected) {
                    setBackground(r.getRowBackground() != null ? r.getRowBackground() : table.getBackground());
                }
            }
        }
        return this;
    }
}
