/*
 * Tests the form and table classes that show and edit beans. Each test builds a form, table model
 * or binding over a small bean and finds fields with Forms.fieldAfter by the text of the label
 * before them. Edits are committed the way a user would commit them: through a focus-lost event or
 * the field's input verifier. The test then reads the bean to check the result. When text is bad,
 * the commit is queued on the event thread so that the test thread can close the error dialog with
 * Forms.closeDialog and read its message.
 */
package com.nortetix.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nortetix.binding.ComponentBinding;
import com.nortetix.binding.Person;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.JTextComponent;

import org.junit.Test;

/**
 * The forms and tables that show and edit beans.
 */
public class FormsTest {

    /**
     * Bean fixture with a boxed count, so empty text can be written as null; a BigDecimal price,
     * whose equals also compares scale; and a nested Person, which the form shows as a sub-form.
     */
    public static class Order {
        private Integer count;
        private BigDecimal price;
        private Person customer;

        public Integer getCount() {
            return count;
        }

        public void setCount(Integer count) {
            this.count = count;
        }

        public BigDecimal getPrice() {
            return price;
        }

        public void setPrice(BigDecimal price) {
            this.price = price;
        }

        public Person getCustomer() {
            return customer;
        }

        public void setCustomer(Person customer) {
            this.customer = customer;
        }
    }

    /**
     * Fixture for object-graph edge cases: guests and hosts are distinct lists that are equal,
     * members starts with one null element, and nested is an immutable list holding one empty set.
     */
    public static class Team {
        private final Team back;
        private final List<Person> guests = new ArrayList<Person>();
        private final List<Person> hosts = new ArrayList<Person>();
        private final List<Person> members = new ArrayList<Person>(Collections.singleton(null));
        private final List<Set<Person>> nested = List.of(new HashSet<Person>());

        public Team(Team back) {
            this.back = back;
        }

        public Team getBack() {
            return back;
        }

        public List<Person> getGuests() {
            return guests;
        }

        public List<Person> getHosts() {
            return hosts;
        }

        public List<Person> getMembers() {
            return members;
        }

        public List<Set<Person>> getNested() {
            return nested;
        }

        public Team getSub() {
            // The root team, whose back is null, gets a fresh sub-team pointing back at it. That
            // sub-team returns null here, so the graph ends after one level.
            return back == null ? new Team(this) : null;
        }
    }

    /**
     * Searches the whole component tree depth-first for a label starting with the text. Every
     * child, label or not, is cast to Container and searched, which holds for Swing's JComponent
     * children.
     */
    private static boolean shows(Container form, String text) {
        for (Component each : form.getComponents()) {
            if (each instanceof JLabel && ((JLabel) each).getText().startsWith(text) || shows((Container) each, text))
                return true;
        }
        return false;
    }

    @Test
    public void objectGraphShowsEqualValuesBackReferencesAndAnyElements() throws Exception {
        // The root's guests and hosts are equal but distinct lists, so no duplicate-reference
        // label is expected. The sub-form must still list members, one level down.
        ObjectGraphGUI form = new ObjectGraphGUI();
        form.setObjectInstance(new Team(null));
        assertFalse(shows(form, "Duplicate reference"));
        Forms.fieldAfter(form, "nested");
        Forms.fieldAfter((Container) Forms.fieldAfter(form, "sub"), "members");
    }

    @Test
    public void objectGraphFormShowsAndWritesTheBeanAndRefusesBadText() throws Exception {
        Order order = new Order();
        order.setCount(3);
        order.setCustomer(new Person("Ann", 40));
        ObjectGraphGUI form = new ObjectGraphGUI();
        form.setObjectInstance(order);

        JTextComponent count = (JTextComponent) Forms.fieldAfter(form, "count");
        assertEquals("3", count.getText());
        ObjectGraphGUI customerForm = (ObjectGraphGUI) Forms.fieldAfter(form, "customer");
        assertEquals("Ann", ((JTextComponent) Forms.fieldAfter(customerForm, "name")).getText());

        JTextComponent price = (JTextComponent) Forms.fieldAfter(form, "price");
        price.setText("12.50");
        Forms.leave(price);
        // BigDecimal.equals compares scale, so the field must keep "12.50" and not turn it into
        // 12.5.
        assertEquals(new BigDecimal("12.50"), order.getPrice());
        count.setText("");
        Forms.leave(count);
        assertEquals(null, order.getCount());

        count.setText("three");
        // The error dialog is modal and would block, so the commit is queued on the event thread
        // while this thread polls for the dialog and closes it. The count stays null from the
        // empty-text step before.
        EventQueue.invokeLater(() -> Forms.leave(count));
        assertTrue(Forms.closeDialog().contains("NumberFormatException"));
        assertEquals(null, order.getCount());
    }

    @Test
    public void propertyInspectorShowsRowsAndWritesEdits() throws Exception {
        Person bean = new Person("Ann", 40);
        PropertyInspector inspector = new PropertyInspector(bean);
        JTextField age = (JTextField) Forms.fieldAfter(inspector, "age");
        JTextField name = (JTextField) Forms.fieldAfter(inspector, "name");
        // Two rows, name and age, each with a label and a field, give the 4 components.
        assertEquals(4, inspector.getComponentCount());
        assertEquals("40", age.getText());
        inspector.setSize(300, 100);
        inspector.doLayout();
        // Age is laid out as the first row, with name below it. The field's right edge at 297
        // leaves a 3-pixel margin at the 300-pixel width.
        assertEquals(age.getY(), inspector.getComponent(0).getY());
        assertTrue(name.getY() > age.getY());
        assertEquals(300 - 3, age.getX() + age.getWidth());

        age.setText("41");
        age.getInputVerifier().verify(age);
        assertEquals(41, bean.getAge());
        // A property change on the bean must reach the field without any further call.
        bean.setName("Bo");
        assertEquals("Bo", name.getText());

        age.setText("forty");
        EventQueue.invokeLater(() -> age.getInputVerifier().verify(age));
        assertTrue(Forms.closeDialog().contains("NumberFormatException"));
        assertEquals(41, bean.getAge());

        // After the inspector is moved to another bean, changes to the old bean no longer reach
        // the field, so it still shows "Bo".
        inspector.setBean(new Person("Cy", 7));
        bean.setName("Di");
        assertEquals("Bo", name.getText());
    }

    @Test
    public void javaBeanTableModelShowsAndEditsTheList() throws Exception {
        DefaultListModel<Person> customers = new DefaultListModel<Person>();
        customers.addElement(new Person("Ann", 40));
        // The model tracks the list model: a row added after the table was built shows up in the
        // row count.
        JavaBeanTableModel model = new JavaBeanTableModel(Person.class, customers, new String[]{"name", "age"});
        JTable table = new JTable(model);
        assertEquals("Name", table.getColumnName(0));
        assertEquals(Long.class, model.getColumnClass(1));
        customers.addElement(new Person("Bo", 7));
        assertEquals(2, table.getRowCount());
        assertEquals("Bo", table.getValueAt(1, 0));
        table.setValueAt(8L, 1, 1);
        assertEquals(8, customers.get(1).getAge());
        model.setReadOnly(true);
        assertEquals(false, model.isCellEditable(0, 0));
    }

    @Test
    public void propertyColumnsReadAndWriteTheirRows() {
        List<Person> customers = new ArrayList<Person>(List.of(new Person("Ann", 40), new Person("Bo", 7)));
        // The row count is fixed from the list size at construction. Each column carries its
        // title, value class, editable flag, row list and property name.
        ColumnTableModel model = new ColumnTableModel(customers.size(),
                new ColumnTablePropertyColumn<String>("Name", String.class, true, customers, "name"),
                new ColumnTablePropertyColumn<Long>("Age", Long.class, false, customers, "age"));
        JTable table = new JTable(model);
        assertEquals("Age", table.getColumnName(1));
        assertEquals(7L, table.getValueAt(1, 1));
        assertEquals(false, table.isCellEditable(1, 1));
        // Setting a cell writes through the column into the list element in that row.
        table.setValueAt("Cy", 1, 0);
        assertEquals("Cy", customers.get(1).getName());
    }

    @Test
    public void componentBindingKeepsPropertyAndFieldInStep() throws Exception {
        // Run on the event thread because the binding and the text field are Swing objects.
        EventQueue.invokeAndWait(FormsTest::bindNameToField);
    }

    private static void bindNameToField() {
        Person bean = new Person("Ann", 40);
        JTextField field = new JTextField();
        // Recorded before install, so uninstall can be checked to restore exactly this many focus
        // listeners.
        int focusListeners = field.getFocusListeners().length;
        ComponentBinding binding = new ComponentBinding(bean, "name", field, "text");
        binding.install();
        assertEquals("Ann", field.getText());
        bean.setName("Bo");
        assertEquals("Bo", field.getText());
        List<Object> names = new ArrayList<Object>();
        // Added after the earlier steps, so it sees only the events caused by the field edit
        // below.
        bean.addPropertyChangeListener("name", e -> names.add(e.getNewValue()));
        field.setText("Cy");
        assertEquals("Cy", bean.getName());
        // JTextField.setText removes the old text and then inserts the new, yet exactly one change
        // carrying "Cy" must reach the bean.
        assertEquals(List.of("Cy"), names);

        binding.uninstall();
        assertEquals(focusListeners, field.getFocusListeners().length);
        // After uninstall, the test expects no undoable-edit listener to be left on the field's
        // document.
        assertEquals(0, ((AbstractDocument) field.getDocument()).getUndoableEditListeners().length);
    }
}
