package com.nortetix.swing;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * One column of a {@link ColumnTableModel}: its header, value class and editability, and the
 * reading and writing of its cells.
 */
public abstract class ColumnTableColumn<E> {
    private final String label;
    private final Class<E> valueClass;
    private final boolean editable;
    private final int width;
    private final TableCellRenderer cellRenderer;
    private final TableCellEditor cellEditor;

    public ColumnTableColumn(String label, Class<E> valueClass, boolean editable) {
        this(label, valueClass, editable, -1, null, null);
    }

    /**
     * @param width the preferred width in pixels, or -1 for the table's default
     */
    public ColumnTableColumn(String label, Class<E> valueClass, boolean editable, int width,
                             TableCellRenderer cellRenderer, TableCellEditor cellEditor) {
        this.label = label;
        this.valueClass = valueClass;
        this.editable = editable;
        this.width = width;
        this.cellRenderer = cellRenderer;
        this.cellEditor = cellEditor;
    }

    public abstract E getValue(ColumnTableModel tableModel, int rowIndex, int columnIndex);

    public abstract void setValue(ColumnTableModel tableModel, E value, int rowIndex, int columnIndex);

    public String getLabel() {
        return label;
    }

    public Class<E> getValueClass() {
        return valueClass;
    }

    public boolean isEditable() {
        return editable;
    }

    public int getWidth() {
        return width;
    }

    public TableCellRenderer getCellRenderer() {
        return cellRenderer;
    }

    public TableCellEditor getCellEditor() {
        return cellEditor;
    }
}
