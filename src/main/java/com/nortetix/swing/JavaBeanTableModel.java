/*
 * Presents the elements of a Swing ListModel as table rows and named JavaBean properties as
 * columns. Cells are read and written through each property's getter and setter, found by
 * reflection. Each constructor settles the property names, given or all introspected ones except
 * class, and init builds headers, types and accessor arrays indexed by column. The ListModel is
 * observed through a weak wrapper that turns its additions, removals and content changes into
 * table events.
 */
package com.nortetix.swing;

import com.nortetix.beans.BeanUtils;
import com.nortetix.shared.StringUtils;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

public class JavaBeanTableModel extends AbstractTableModel
{

  private String[] propertyNames;
  private Class[] propertyTypes;
  private String[] columnHeaders;

  private Method[] getters;
  private Method[] setters;
  private ListModel data;

  private int columnCount;
  private ListDataListener dataListener;
  boolean readOnly;

  /**
   * Create a table model that will contain the columns specified
   * in a list of property names.  The column names will be generated
   * using {@link com.nortetix.shared.StringUtils#beautifyAttributeName(String)}.
   */
  public JavaBeanTableModel(Class beanClass, ListModel data, String[] propertyNames) throws IntrospectionException
  {
    // All three arguments are required; the columns follow propertyNames in its order.
    if (beanClass == null || propertyNames == null || data == null) throw new IllegalArgumentException("You cannot pass a null as a parameter.");
    this.propertyNames = propertyNames;
    init(beanClass, data);
  }

  /**
   * Create a table model that will contain all the JavaBean properties.
   */
  public JavaBeanTableModel(Class beanClass, ListModel data)
  {
    try {
      if (beanClass == null || data == null) throw new IllegalArgumentException("You cannot pass a null as a parameter.");
      // The introspected list includes the class property from getClass, which is skipped below.
      PropertyDescriptor[] properties = Introspector.getBeanInfo(beanClass).getPropertyDescriptors();
      String[] names = new String[properties.length];
      int nameIndex = 0;
      for (int n = 0; n < properties.length; n++) {
        if (! "class".equals(properties[n].getName())) {
          // The property name, which later must resolve through BeanUtils.getPropertyNamed.
          names[nameIndex] = properties[n].getName();
          nameIndex++;
        }
      }
      // names was sized for every descriptor; this trims it to the count kept, e.g. 5 descriptors
      // with class among them leave 4 names.
      propertyNames = Arrays.copyOf(names, nameIndex);
      init(beanClass, data);
    }
    catch (IntrospectionException e) {
      // This constructor declares no checked exception, so introspection failures are rethrown
      // unchecked.
      throw new RuntimeException(e);
    }
  }

  private void init(Class beanClass, ListModel data) throws IntrospectionException
  {
    columnHeaders = new String[propertyNames.length];
    for (int i = 0; i < propertyNames.length; i++) {
      String propertyName = propertyNames[i];
      columnHeaders[i] = StringUtils.beautifyAttributeName(propertyName);
    }

    columnCount = propertyNames.length;
    getters = new Method[columnCount];
    setters = new Method[columnCount];
    propertyTypes = new Class[columnCount];
    for (int n = 0; n < columnCount; n++) {
      String eachPropertyName = propertyNames[n];
      PropertyDescriptor descriptor = BeanUtils.getPropertyNamed(beanClass, eachPropertyName);
      propertyTypes[n] = descriptor.getPropertyType();
      // Either accessor is null when the property lacks that method, which makes a column read as
      // null or non-editable.
      getters[n] = descriptor.getReadMethod();
      setters[n] = descriptor.getWriteMethod();
    }

    this.data = data;
    // The inner listener is also stored in dataListener, and that strong reference keeps it alive
    // as long as this model. The ListModel reaches it only weakly through the wrapper, so a
    // discarded table model does not stay reachable from the list.
    data.addListDataListener(new WeakListDataListener(dataListener = new ListDataListener()
    {
      public void intervalAdded(ListDataEvent e)
      {
        fireTableRowsInserted(e.getIndex0(), e.getIndex1());
      }

      public void intervalRemoved(ListDataEvent e)
      {
        fireTableRowsDeleted(e.getIndex0(), e.getIndex1());
      }

      public void contentsChanged(ListDataEvent e)
      {
        fireTableDataChanged();
      }
    }, data));
  }

  public int getRowCount()
  {
    return data.getSize();
  }

  public int getColumnCount()
  {
    return columnCount;
  }

  public Object getValueForRow(int rowIndex)
  {
    return data.getElementAt(rowIndex);
  }

  public Object getValueAt(int rowIndex, int columnIndex)
  {
    Object whichObject = data.getElementAt(rowIndex);
    Method getter = getters[columnIndex];

    try {
      // A column without a getter shows null in every row.
      return getter == null ? null : getter.invoke(whichObject);
    }
    catch (Exception e) {
      // After one failure the getter is dropped, so that column reads as null from then on and the
      // exception is thrown only once.
      getters[columnIndex] = null;
      throw new RuntimeException("Unable to invoke " + getter + " on " + whichObject, e);
    }
  }

  public String getColumnName(int column)
  {
    if (columnHeaders != null) return columnHeaders[column];
    return propertyNames[column];
  }

  public Class getColumnClass(int columnIndex)
  {
    Class type = propertyTypes[columnIndex];
    // Primitive property types are reported as their wrapper classes, e.g. an int property gives
    // Integer.class, matching the boxed values reflection returns.
    if (type.isPrimitive()) {
      if (type == Boolean.TYPE) type = Boolean.class;
      else if (type == Byte.TYPE) type = Byte.class;
      else if (type == Character.TYPE) type = Character.class;
      else if (type == Short.TYPE) type = Short.class;
      else if (type == Integer.TYPE) type = Integer.class;
      else if (type == Float.TYPE) type = Float.class;
      else if (type == Double.TYPE) type = Double.class;
      else if (type == Long.TYPE) type = Long.class;
    }
    return type;
  }

  public boolean isCellEditable(int rowIndex, int columnIndex)
  {
    // The read-only flag overrides the setters, making every cell non-editable.
    if (readOnly) return false;
    return setters[columnIndex] != null;
  }

  public void setColumnHeaders(String[] columnHeaders)
  {
    // Headers must match the columns one to one, e.g. a 4-column model needs exactly 4 headers.
    if (columnHeaders.length != columnCount) throw new IllegalStateException("columnHeaders array has " + columnHeaders.length + " elements; expected " + columnCount);
    this.columnHeaders = columnHeaders;
  }

  public void setValueAt(Object aValue, int rowIndex, int columnIndex)
  {
    if (readOnly) return;

    Object whichObject = data.getElementAt(rowIndex);
    Method setter = setters[columnIndex];
    try {
      // Reflection unboxes aValue for a primitive setter; any failure is wrapped with the setter,
      // row object and value in the message.
      setter.invoke(whichObject, aValue);
    }
    catch (Exception e) {
      throw new RuntimeException("Unable to invoke " + setter + " on " + whichObject + " with value " + aValue, e);
    }
  }

  public ListModel getData()
  {
    return data;
  }

  public void removeTableModelListener(TableModelListener l)
  {
    super.removeTableModelListener(l);
  }

  /**
   * Assists in the creation of weak listeners so that data-bound JavaBeans
   * can fire events. However, an anonymous inner class should be instantiated
   * only while holding a strong reference to the bean that it is calling to.
   * If the inner class could be garbage-collected ahead of the bean, then the
   * "weak" reference won't work anyway.
   */
  private static final class WeakListDataListener implements ListDataListener
  {
    /**
     * Held weakly so this wrapper, which the ListModel references strongly, does not keep the
     * table model's listener alive.
     */
    final WeakReference<ListDataListener> ref;
    final ListModel data;

    public WeakListDataListener(ListDataListener listDataListener, ListModel data)
    {
      ref = new WeakReference<ListDataListener>(listDataListener);
      this.data = data;
    }

    public void intervalAdded(ListDataEvent e)
    {
      ListDataListener l = getListenerOrNull();
      if (l != null) l.intervalAdded(e);
    }

    public void intervalRemoved(ListDataEvent e)
    {
      ListDataListener l = getListenerOrNull();
      if (l != null) l.intervalRemoved(e);
    }

    public void contentsChanged(ListDataEvent e)
    {
      ListDataListener l = getListenerOrNull();
      if (l != null) l.contentsChanged(e);
    }

    /**
     * Once the target has been collected, the wrapper removes itself from the ListModel and
     * returns null, so the event is dropped. Cleanup therefore happens only on the next list
     * event.
     */
    public ListDataListener getListenerOrNull()
    {
      ListDataListener listener = ref.get();

      if (listener == null) {
        removeListener();
      }

      return listener;
    }

    private void removeListener()
    {
      data.removeListDataListener(this);
    }
  }

  public boolean isReadOnly()
  {
    return readOnly;
  }

  /**
   * Checked on each isCellEditable and setValueAt call; no table event is fired when it changes.
   */
  public void setReadOnly(boolean readOnly)
  {
    this.readOnly = readOnly;
  }

}
