/*
 * Builds a Swing panel that shows a JavaBean object graph as a two-column grid of property labels
 * and editors, nesting further panels for beans and collections. setObjectInstance clears the
 * panel and starts initForInstance with a fresh identity set that every nested panel shares, so an
 * object reached a second time shows only a "Duplicate reference" label. For each readable
 * property, initForInstance picks a component by type: a nested ObjectGraphGUI, a
 * PropertyEditor-backed editor, an enum combo box, an array list or a read-only text field.
 * Editors call the property's setter when they change. Unless the panel is read-only, Create,
 * Nullify, insert and remove buttons change the graph in place and rebuild the affected rows.
 */
package com.nortetix.swing;

import com.nortetix.swing.editors.BigDecimalEditor;
import com.nortetix.swing.editors.BigIntegerEditor;
import com.nortetix.swing.editors.ByteArrayEditor;
import com.nortetix.swing.editors.ColorEditor;
import com.nortetix.swing.editors.FontEditor;
import com.nortetix.swing.editors.IntegerEditor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.text.JTextComponent;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.jetbrains.annotations.Nullable;

/**
 * Each nested bean or collection is its own ObjectGraphGUI, placed inside the parent's grid as a
 * right-column component.
 */
public class ObjectGraphGUI extends JPanel {
    private static final Logger log = Logger.getLogger(ObjectGraphGUI.class.getName());

    /**
     * LEFT_COLUMN holds labels and remove buttons aligned top-right, with a little horizontal
     * padding.
     */
    private static final GridBagConstraints LEFT_COLUMN = new GridBagConstraints();
    /**
     * RIGHT_COLUMN ends the row (REMAINDER) and stretches horizontally, taking all extra width
     * through weightx.
     */
    private static final GridBagConstraints RIGHT_COLUMN = new GridBagConstraints();
    /**
     * BOTH_COLUMNS spans a whole row, for the Create, Nullify and insert buttons and for notice
     * labels.
     */
    private static final GridBagConstraints BOTH_COLUMNS = new GridBagConstraints();

    static {
        LEFT_COLUMN.anchor = GridBagConstraints.NORTHEAST;
        LEFT_COLUMN.ipadx = 3;

        RIGHT_COLUMN.weightx = 1;
        RIGHT_COLUMN.fill = GridBagConstraints.HORIZONTAL;
        RIGHT_COLUMN.anchor = GridBagConstraints.NORTHWEST;
        RIGHT_COLUMN.gridwidth = GridBagConstraints.REMAINDER;

        BOTH_COLUMNS.anchor = GridBagConstraints.NORTHWEST;
        BOTH_COLUMNS.gridwidth = GridBagConstraints.REMAINDER;
        BOTH_COLUMNS.weightx = 1;
        BOTH_COLUMNS.ipadx = 3;

        // Runs once when the class loads, so the custom editors are registered before any panel
        // calls PropertyEditorManager.findEditor.
        initializePropertyEditors();
    }

    /**
     * Set only by setObjectInstance on the top-level panel; nested panels pass their object
     * through initForInstance parameters and leave this null.
     */
    private Object theInstance;

    /**
     * Borrowed from a throwaway JTextField so the text areas made for property editors look like
     * ordinary text fields.
     */
    private Border defaultFieldBorder = new JTextField().getBorder();

    /**
     * Passed down to every nested panel; when true, no Create, Nullify, insert or remove buttons
     * are added, text areas are not editable and enums are shown as plain labels.
     */
    private boolean isReadOnly = false;
    /**
     * Passed down to every nested panel, so it applies at every depth of the graph.
     */
    private PropertyFilter filter;

    /**
     * Returning true from omit hides that property; it is asked once for each readable property
     * whose type is not Class.
     */
    public interface PropertyFilter {
        boolean omit(PropertyDescriptor pd);
    }

    public ObjectGraphGUI() {
        this(false, null);
    }

    public ObjectGraphGUI(boolean readOnly) {
        this(readOnly, null);
    }

    /**
     * A null filter shows every property; the panel stays empty until setObjectInstance is called.
     */
    public ObjectGraphGUI(boolean isReadOnly, @Nullable PropertyFilter filter) {
        this.isReadOnly = isReadOnly;
        this.filter = filter;
    }

    /**
     * Builds a nested panel at once, for a bean-valued property or a collection item; objectClass
     * is the declared or element type, which can differ from the instance's runtime class, and
     * parent is null for collection items.
     */
    private ObjectGraphGUI(Class<?> objectClass, Object instance,
                           Set<Object> graph, Object parent,
                           PropertyDescriptor propertyDesc,
                           boolean isReadOnly, PropertyFilter filter)
            throws IntrospectionException, IllegalAccessException {
        this(isReadOnly, filter);
        initForInstance(objectClass, null, instance, graph, parent, propertyDesc);
    }

    public void setObjectInstance(Object theInstance)
            throws IntrospectionException, IllegalAccessException {
        setObjectInstance(theInstance, null);
    }

    /**
     * Names in propertyOrder are matched case-insensitively and shown first; nested panels always
     * get a null order, so it affects only the top level.
     */
    public void setObjectInstance(Object theInstance, String[] propertyOrder)
            throws IntrospectionException, IllegalAccessException {
        this.theInstance = theInstance;
        // Clears the previous content first; with a null instance the panel is left empty.
        removeAll();
        if (theInstance != null) {
            // An identity-based set, so objects that are equal but distinct are each shown, and
            // equals overrides that fail or recurse are never called here.
            Set<Object> graph = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
            initForInstance(theInstance.getClass(), propertyOrder, theInstance, graph, null,
                    null);
        }
        // Both calls are needed so the replaced children are laid out again and painted.
        repaint();
        revalidate();
    }

    public Object getObjectInstance() {
        return theInstance;
    }

    /**
     * Fills this panel for one object and is called again by the Create and Nullify handlers after
     * removeAll, reusing the same shared graph set.
     */
    private void initForInstance(final Class<?> objectClass, final String[] propertyOrder,
                                 final Object theInstance, final Set<Object> graph,
                                 final Object parent, final PropertyDescriptor propertyDesc)
            throws IntrospectionException, IllegalAccessException {
        setBorder(BorderFactory.createEtchedBorder());
        // A new GridBagLayout on every call, because each component's constraints are registered
        // on this layout object.
        final GridBagLayout layout = new GridBagLayout();
        setLayout(layout);
        // The graph compares by identity, so two distinct but equal objects are both shown. The
        // check runs before the Create/Nullify buttons are built, so a repeated object shows only
        // the label.
        if (graph.contains(theInstance)) {
            final JLabel infiniteLoop = new JLabel("Duplicate reference: " + theInstance);
            layout.setConstraints(infiniteLoop, BOTH_COLUMNS);
            add(infiniteLoop);
            return;
        } else if (theInstance != null) {
            graph.add(theInstance);
        }

        // Create and Nullify buttons appear only on a panel for a property of some parent bean
        // that has a setter; the root panel and collection items (parent null) never get them.
        if (parent != null && propertyDesc.getWriteMethod() != null && !isReadOnly) {
            if (theInstance == null) {
                // Interface types are mapped to a concrete class, so a List property gets a
                // LinkedList and a Set property a HashSet.
                final Class<?> newInstanceClass = findConcreteClass(propertyDesc.getPropertyType());

                try {
                    // Looked up eagerly, so a type with no public no-arg constructor shows an
                    // explanatory label instead of a button that would fail later.
                    final Constructor<?> noArgConstructor =
                            newInstanceClass.getConstructor();

                    final JButton create = new JButton("Create");
                    create.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            try {
                                Object newInstance;
                                // XMLGregorianCalendar is made through DatatypeFactory rather than
                                // the looked-up constructor.
                                if (newInstanceClass == XMLGregorianCalendar.class) {
                                    newInstance = DatatypeFactory.newInstance().newXMLGregorianCalendar();
                                } else {
                                    newInstance = noArgConstructor.newInstance();
                                }
                                // Clear, call the setter, then rebuild with the new object, so the
                                // panel shows its properties and a Nullify button; if the setter
                                // throws, the panel stays empty and the error is logged and shown
                                // in a dialog.
                                ObjectGraphGUI.this.removeAll();
                                propertyDesc.getWriteMethod().invoke(parent, newInstance);
                                initForInstance(objectClass, propertyOrder, newInstance,
                                        graph, parent, propertyDesc);
                                ObjectGraphGUI.this.revalidate();
                            } catch (Exception e1) {
                                String msg = "Could not create new " +
                                        newInstanceClass.getName();
                                log.log(Level.SEVERE, msg, e1);
                                JOptionPane.showMessageDialog(create,
                                        msg + ": " + e1.toString());
                            }
                        }
                    });
                    layout.setConstraints(create, BOTH_COLUMNS);
                    add(create);
                } catch (NoSuchMethodException e) {
                    final JLabel noConstructor =
                            new JLabel("Can't create: Missing no-arg constructor for class " +
                                    objectClass);
                    layout.setConstraints(noConstructor, BOTH_COLUMNS);
                    add(noConstructor);
                    // Nothing else can be shown for a null value, so the panel keeps only this
                    // label.
                    return;
                }

                revalidate();
            } else {
                final JButton delete = new JButton("Nullify");
                delete.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // Clears, sets the property to null, then rebuilds with null so the panel
                        // shows a Create button; failures are rethrown unchecked on the event
                        // thread, and revalidate still runs in finally.
                        removeAll();
                        try {
                            // The null is wrapped in an array so invoke passes one null argument;
                            // a bare null would be read as a null argument array, meaning no
                            // arguments at all.
                            propertyDesc.getWriteMethod().invoke(parent, new Object[]{ null});
                            initForInstance(objectClass, propertyOrder, null,
                                    graph, parent, propertyDesc);
                        } catch (Exception e1) {
                            throw new RuntimeException(e1);
                        } finally {
                            revalidate();
                        }
                    }
                });
                layout.setConstraints(delete, BOTH_COLUMNS);
                add(delete);
            }
        }

        // A null value has no properties or items to show beyond the Create button added above.
        if (theInstance == null) {
            return;
        }

        // For a nested collection panel objectClass is the element class given by the parent, not
        // the collection's own class.
        if (theInstance instanceof Collection) {
            final Collection objects = (Collection) theInstance;

            for (Object eachItem : objects) {
                // Passing getComponentCount() appends each item's remove button and panel after
                // everything added so far, including a Nullify button.
                addCollectionItem(objectClass, graph, propertyDesc, layout, objects,
                        eachItem, getComponentCount());
            }

            if (!isReadOnly) {
                // The element class, mapped like a property type, decides what "insert"
                // constructs.
                Class<?> newInstanceClass = findConcreteClass(objectClass);

                try {
                    final Constructor<?> noArgConstructor =
                            newInstanceClass.getConstructor();

                    final JButton insert = new JButton("insert");
                    insert.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            try {
                                Object newInstance = noArgConstructor.newInstance();
                                // The element is added to the collection before its row is built;
                                // constructor or build failures are rethrown unchecked.
                                objects.add(newInstance);
                                addCollectionItem(objectClass, graph, propertyDesc,
                                        layout, objects, newInstance,
                                        getComponentCount() - 1);
                                revalidate();
                            } catch (Exception e1) {
                                throw new RuntimeException(e1);
                            }
                        }
                    });
                    layout.setConstraints(insert, BOTH_COLUMNS);
                    add(insert);
                } catch (NoSuchMethodException e) {
                    final JLabel noConstructor =
                            new JLabel("Can't create: Missing no-arg constructor for class " +
                                    objectClass);
                    layout.setConstraints(noConstructor, BOTH_COLUMNS);
                    add(noConstructor);
                    return;
                }
            }
        } else {
            // Introspects objectClass, which for a nested bean is the property's declared type, so
            // properties that exist only on the runtime value's subclass are not listed.
            final BeanInfo beanInfo = Introspector.getBeanInfo(objectClass);
            PropertyDescriptor[] properties = beanInfo.getPropertyDescriptors();
            if (propertyOrder != null) {
                properties = resortProperties(properties, propertyOrder);
            }
            for (final PropertyDescriptor desc : properties) {
                // Write-only properties are skipped, and so are Class-typed ones such as the
                // getClass property.
                if (desc.getReadMethod() != null) {
                    Class<?> propertyType = desc.getPropertyType();
                    if (propertyType != Class.class
                            && (filter == null || !filter.omit(desc))) {
                        try {
                            // Looks for a field with exactly the property's name in the class that
                            // declares the getter; if none exists there, the warning is logged and
                            // the property is still shown.
                            Field field = desc.getReadMethod().getDeclaringClass().
                                    getDeclaredField(desc.getName());
                            if (Modifier.isTransient(field.getModifiers())) {
                                continue;
                            }
                        } catch (Exception e) {
                            log.log(Level.WARNING,
                                    "Unable to determine field modifiers for " +
                                            desc + " in " + objectClass.getName(), e);
                        }

                        Object subElementInstance;
                        try {
                            // A getter that throws gets a logged warning and its property is
                            // skipped; any other reflection failure is rethrown unchecked.
                            subElementInstance = desc.getReadMethod().invoke(theInstance);
                            // A property whose value equals the parent object is left out; the
                            // properties after it are still shown.
                            if (parent != null && parent.equals(subElementInstance)) {
                                continue;
                            }
                        } catch (InvocationTargetException e) {
                            log.log(Level.WARNING,
                                    "Could not read the value for property " +
                                            desc.getName(), e);
                            continue;
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }

                        // Stays null in the cases below that cannot be shown, and then neither a
                        // label nor a component is added for the property.
                        Component c = null;
                        if (Collection.class.isAssignableFrom(propertyType)) {
                            Type genericReturnType = desc.getReadMethod().getGenericReturnType();
                            // Only a single type argument can be used as the element class, a
                            // generic one by its raw class; raw, wildcard or multi-argument
                            // collections get no component, so the property is left out of the panel.
                            if (genericReturnType instanceof ParameterizedType) {
                                Type[] types = ((ParameterizedType) genericReturnType).
                                        getActualTypeArguments();
                                // For example List<List<String>> yields List.class as the element
                                // class and List<String> yields String.class, while List<?> gives
                                // a wildcard and is only logged.
                                if (types.length == 1 && types[0] instanceof ParameterizedType) {
                                    types[0] = ((ParameterizedType) types[0]).getRawType();
                                }
                                if (types.length == 1 && types[0] instanceof Class) {
                                    // The collection gets its own panel with this bean as parent,
                                    // so its Create and Nullify buttons set the collection
                                    // property itself.
                                    c = new ObjectGraphGUI((Class) types[0],
                                            subElementInstance, graph, theInstance, desc,
                                            isReadOnly, filter);
                                } else {
                                    log.info("Can't represent the collection for type " +
                                            propertyType + " with " + types.length +
                                            " generic types");
                                }
                            } else {
                                log.info("Can't represent the collection for type " +
                                        propertyType + " with " + genericReturnType +
                                        " generic types");
                            }
                        } else {
                            // The editor lookup comes before the enum and array checks, so a
                            // registered editor wins; byte[] properties therefore use
                            // ByteArrayEditor rather than the array list.
                            final PropertyEditor editor =
                                    PropertyEditorManager.findEditor(propertyType);
                            if (editor != null) {
                                if (editor.supportsCustomEditor()) {
                                    c = editor.getCustomEditor();
                                    // A null value is not passed to the editor, which then shows
                                    // its own initial state.
                                    if (subElementInstance != null) {
                                        editor.setValue(subElementInstance);
                                    }
                                } else {
                                    // The minimum width is forced to 100 so GridBagLayout does not
                                    // shrink the text area to nothing when space is tight.
                                    final JTextArea textArea =
                                            new JTextArea() {
                                                public Dimension getMinimumSize() {
                                                    Dimension result = super.getMinimumSize();
                                                    result.width = 100;
                                                    return result;
                                                }
                                            };
                                    textArea.setBorder(defaultFieldBorder);
                                    textArea.setLineWrap(true);
                                    textArea.setWrapStyleWord(true);
                                    c = textArea;

                                    if (subElementInstance != null) {
                                        editor.setValue(subElementInstance);
                                        textArea.setText(editor.getAsText());
                                    }
                                    if (isReadOnly) {
                                        textArea.setEditable(false);
                                    } else {
                                        // Text is committed only when focus leaves the area; text
                                        // that setAsText rejects with IllegalArgumentException is
                                        // logged and shown in a dialog, and the text area keeps
                                        // the rejected text.
                                        c.addFocusListener(new FocusAdapter() {
                                            public void focusLost(FocusEvent e) {
                                                try {
                                                    editor.setAsText(textArea.getText());
                                                } catch (IllegalArgumentException e1) {
                                                    log.warning(e1.toString());
                                                    JOptionPane.showMessageDialog(
                                                            ObjectGraphGUI.this,
                                                            e1.toString());
                                                }
                                            }
                                        });
                                    }
                                }

                                // Without a setter the value is display-only: text components
                                // become non-editable and anything else is disabled.
                                if (desc.getWriteMethod() == null) {
                                    if (c instanceof JTextComponent) {
                                        ((JTextComponent)c).setEditable(false);
                                    } else {
                                        c.setEnabled(false);
                                    }
                                } else {
                                    // Added after the initial setValue above, so showing the
                                    // current value does not call the setter; later editor
                                    // changes, whether from setAsText or a custom editor, each
                                    // call the setter with the editor's value.
                                    editor.addPropertyChangeListener(
                                        new PropertyChangeListener() {
                                            public void propertyChange(PropertyChangeEvent evt) {
                                                try {
                                                    desc.getWriteMethod().invoke(theInstance,
                                                            editor.getValue());
                                                } catch (Exception e) {
                                                    throw new RuntimeException(e);
                                                }
                                            }
                                        });
                                }
                            } else if (propertyType.isEnum()) {
                                // Read-only enums are shown as a label of their name; a null value
                                // leaves c null, so the property is hidden.
                                if (isReadOnly || desc.getWriteMethod() == null) {
                                    if (subElementInstance != null) {
                                        c = new JLabel(subElementInstance.toString());
                                    }
                                } else {
                                    Object[] constants = propertyType.getEnumConstants();
                                    // The leading null entry allows clearing the property; an enum
                                    // with 3 constants gives 4 items.
                                    Vector enumItems = new Vector(constants.length + 1);
                                    enumItems.add(null);
                                    enumItems.addAll(Arrays.asList(constants));
                                    JComboBox enums = new JComboBox(enumItems);
                                    c = enums;

                                    if (subElementInstance != null) {
                                        // The selection is set before the listener is attached, so
                                        // the initial value is not written back.
                                        enums.setSelectedItem(subElementInstance);
                                    }
                                    // A selection change fires a deselect event for the old item
                                    // and then a select event for the new one; both call the
                                    // setter, and the last call leaves the new constant set.
                                    enums.addItemListener(new ItemListener() {
                                        public void itemStateChanged(ItemEvent e) {
                                            try {
                                                desc.getWriteMethod().invoke(
                                                        theInstance, e.getItem());
                                            } catch (Exception e1) {
                                                throw new RuntimeException(e1);
                                            }
                                        }
                                    });
                                }
                            } else if (propertyType.isArray()) {
                                // Arrays are shown read-only as a list of their elements, with
                                // primitives boxed by Array.get; a null array gives an empty list.
                                Vector<Object> listData = new Vector<Object>();
                                int length = subElementInstance == null ? 0 :
                                        Array.getLength(subElementInstance);
                                for (int i = 0; i < length; i++) {
                                    Object eachArrayValue =
                                            Array.get(subElementInstance, i);
                                    listData.add(eachArrayValue);
                                }
                                c = new JScrollPane(new JList(listData));
                            } else if (propertyType.getName().startsWith("java")) {
                                c = new JTextField(String.valueOf(subElementInstance));
                                ((JTextField)c).setEditable(false);
                            } else {
                                // Any other type is treated as a nested bean using the declared
                                // property type.
                                c = new ObjectGraphGUI(propertyType, subElementInstance,
                                        graph, theInstance, desc, isReadOnly, filter);
                            }
                        }

                        if (c != null) {
                            KeyboardFocusManager focusManager =
                                    KeyboardFocusManager.getCurrentKeyboardFocusManager();

                            // Resets Tab and Shift-Tab to the defaults so that focus moves on from
                            // a text area instead of the key being typed into it.
                            c.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS,
                                    focusManager.getDefaultFocusTraversalKeys(
                                            KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS));

                            c.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS,
                                    focusManager.getDefaultFocusTraversalKeys(
                                            KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS));

                            // Label and component form one grid row: the label in the left column,
                            // then the component, whose REMAINDER constraint ends the row.
                            JLabel propertyLabel = new JLabel(desc.getDisplayName());
                            layout.setConstraints(propertyLabel, LEFT_COLUMN);
                            add(propertyLabel);

                            layout.setConstraints(c, RIGHT_COLUMN);
                            add(c);
                        }
                    }
                }
            }
        }
        revalidate();
    }

    /**
     * Names are matched in lower case; for input [age, name, zip] and order ["Name", "", "foo"],
     * name comes first, the empty entry is ignored, "foo" only logs a warning, then age and zip
     * follow in their original order.
     */
    private PropertyDescriptor[] resortProperties(PropertyDescriptor[] input,
                                                  String[] order) {
        PropertyDescriptor[] result = new PropertyDescriptor[input.length];
        Map<String, PropertyDescriptor> oldOrder =
                new LinkedHashMap<String, PropertyDescriptor>(input.length);
        for (PropertyDescriptor pd : input) {
            oldOrder.put(pd.getName().toLowerCase(), pd);
        }
        int n = 0;
        for (String name : order) {
            if (name.length() != 0) {
                // Removing the entry means a name repeated in the order finds nothing the second
                // time and only logs a warning.
                PropertyDescriptor pd = oldOrder.remove(name.toLowerCase());
                if (pd == null) {
                    log.warning("Property '" + name + "' was specified in the sort order, " +
                            "but does not exist in the list of actual property descriptors.");
                } else {
                    result[n++] = pd;
                }
            }
        }
        for (PropertyDescriptor pd : oldOrder.values()) {
            result[n++] = pd;
        }
        return result;
    }

    /**
     * Adds one collection row at insertIndex: a remove button (only when editable) followed by a
     * nested panel for the item. The panel uses the item's runtime class, or the element class for
     * a null item, and a null parent, so items never get Create or Nullify buttons.
     */
    private void addCollectionItem(final Class<?> objectClass, final Set<Object> graph,
                                   final PropertyDescriptor propertyDesc,
                                   final GridBagLayout layout,
                                   final Collection<Object> objects,
                                   final Object eachItem, int insertIndex)
            throws IntrospectionException, IllegalAccessException {

        final JButton removeButton = new JButton("remove");
        layout.setConstraints(removeButton, LEFT_COLUMN);
        if (!isReadOnly) {
            // The post-increment places the item panel right after the button; in read-only mode
            // the button is built but never added, so the panel takes insertIndex itself.
            add(removeButton, insertIndex++);
        }

        final Component collectionItem = new ObjectGraphGUI(
                eachItem == null ? objectClass : eachItem.getClass(), eachItem, graph, null,
                propertyDesc, isReadOnly, filter);
        layout.setConstraints(collectionItem, RIGHT_COLUMN);
        add(collectionItem, insertIndex);

        removeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Collection.remove matches by equals, so it removes the first element equal to
                // this row's item before both components of the row are dropped.
                objects.remove(eachItem);
                ObjectGraphGUI.this.remove(removeButton);
                ObjectGraphGUI.this.remove(collectionItem);
                ObjectGraphGUI.this.revalidate();
            }
        });
    }

    /**
     * Only List, Set, Collection and Queue are mapped; any other type is returned unchanged, so
     * other interfaces fail the no-arg constructor lookup and show the "Can't create" label.
     */
    private Class findConcreteClass(Class aClass) {
        if (aClass == List.class) {
            return LinkedList.class;
        } else if (aClass == Set.class) {
            return HashSet.class;
        } else if (aClass == Collection.class) {
            return LinkedList.class;
        } else if (aClass == Queue.class) {
            return LinkedList.class;
        }
        return aClass;
    }

    /**
     * PropertyEditorManager registrations are global, so these editors also apply to other code
     * that looks up editors for these types.
     */
    private static void initializePropertyEditors() {
        PropertyEditorManager.registerEditor(Integer.class, IntegerEditor.class);
        PropertyEditorManager.registerEditor(BigDecimal.class, BigDecimalEditor.class);
        PropertyEditorManager.registerEditor(BigInteger.class, BigIntegerEditor.class);
        PropertyEditorManager.registerEditor(byte[].class, ByteArrayEditor.class);
        PropertyEditorManager.registerEditor(Font.class, FontEditor.class);
        PropertyEditorManager.registerEditor(Color.class, ColorEditor.class);
    }
}
