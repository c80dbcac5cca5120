/*
 * A table column whose cells show a named bean property, read from and written to the row object
 * at the same index of a list. The list is fetched through a Callable on every access. A column
 * built from a Callable therefore sees whatever list it returns at that moment, while a list
 * passed in directly is wrapped so that the same list is always returned.
 */
package com.nortetix.swing;

import com.nortetix.beans.BeanUtils;

import java.beans.IntrospectionException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.jetbrains.annotations.NotNull;

public class ColumnTablePropertyColumn<E> extends ColumnTableColumn<E> {
    private final String propertyName;
    /**
     * Set by the first failed read; after that, getValue returns null without reading again.
     */
    private boolean readsAreBroken;
    private final Callable<List> listCallable;

    public ColumnTablePropertyColumn(String label, Class<E> valueClass, boolean editable, @NotNull List list, String propertyName) {
        this(label, valueClass, editable, new Wrapped<List>(list), propertyName);
    }

    public ColumnTablePropertyColumn(String label,
                                     Class<E> valueClass,
                                     boolean editable,
                                     @NotNull List list,
                                     String propertyName,
                                     int width,
                                     TableCellRenderer tableCellRenderer,
                                     TableCellEditor tableCellEditor) {
        super(label, valueClass, editable, width, tableCellRenderer, tableCellEditor);
        listCallable = new Wrapped<List>(list);
        this.propertyName = propertyName;
    }

    public ColumnTablePropertyColumn(String label, Class<E> valueClass, boolean editable, Callable<List> listCallable, String propertyName) {
        super(label, valueClass, editable);
        this.listCallable = listCallable;
        this.propertyName = propertyName;
    }

    /**
     * The first failure is thrown as a RuntimeException, and later calls for any row return null.
     * rowIndex must be valid for the list current at the time of the call.
     */
    public E getValue(ColumnTableModel tableModel, int rowIndex, int columnIndex) {
        if (readsAreBroken)
            return null;
        try {
            return (E) BeanUtils.readValue(getList().get(rowIndex), propertyName);
        } catch (Exception e) {
            readsAreBroken = true;
            throw new RuntimeException(e);
        }
    }

    private List<?> getList() {
        try {
            return listCallable.call();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes neither check nor set readsAreBroken; reflection failures become a RuntimeException.
     */
    public void setValue(ColumnTableModel tableModel, E value, int rowIndex, int columnIndex) {
        try {
            BeanUtils.writeValue(getList().get(rowIndex), propertyName, value);
        } catch (IntrospectionException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A Callable that hands back the same object on every call.
     */
    private static final class Wrapped<E> implements Callable<E> {
        private final E obj;

        public Wrapped(E obj) {
            this.obj = obj;
        }


        public E call() throws Exception {
            return obj;
        }
    }

}
