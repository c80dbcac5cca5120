package com.nortetix.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nortetix.binding.BoundBean;
import com.nortetix.binding.ComponentBinding;

import java.awt.EventQueue;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.junit.Test;

/**
 * The forms and tables that show and edit beans.
 */
public class FormsTest {

    public static class Customer extends BoundBean {
        private String name;
        private int age;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            String old = this.name;
            this.name = name;
            changes.firePropertyChange("name", old, name);
        }

        public int getAge() {
            return age;
        }

        public void setAge(int age) {
            this.age = age;
        }
    }

    public static class Order {
        private Integer count;
        private BigDecimal price;
        private Customer customer;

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

        public Customer getCustomer() {
            return customer;
        }

        public void setCustomer(Customer customer) {
            this.customer = customer;
        }
    }

    private static Customer customer(String name, int age) {
        Customer result = new Customer();
        result.setName(name);
        result.setAge(age);
        return result;
    }

    @Test
    public void objectGraphFormShowsAndWritesTheBeanAndRefusesBadText() throws Exception {
        Order order = new Order();
        order.setCount(3);
        order.setCustomer(customer("Ann", 40));
        ObjectGraphGUI form = new ObjectGraphGUI();
        form.setObjectInstance(order);

        JTextComponent count = (JTextComponent) Forms.fieldAfter(form, "count");
        assertEquals("3", count.getText());
        ObjectGraphGUI customerForm = (ObjectGraphGUI) Forms.fieldAfter(form, "customer");
        assertEquals("Ann", ((JTextComponent) Forms.fieldAfter(customerForm, "name")).getText());

        JTextComponent price = (JTextComponent) Forms.fieldAfter(form, "price");
        price.setText("12.50");
        Forms.leave(price);
        assertEquals(new BigDecimal("12.50"), order.getPrice());
        count.setText("");
        Forms.leave(count);
        assertEquals(null, order.getCount());

        count.setText("three");
        EventQueue.invokeLater(() -> Forms.leave(count));
        assertTrue(Forms.closeDialog().contains("NumberFormatException"));
        assertEquals(null, order.getCount());
    }

    @Test
    public void propertyInspectorShowsRowsAndWritesEdits() throws Exception {
        Customer bean = customer("Ann", 40);
        PropertyInspector inspector = new PropertyInspector(bean);
        JTextField age = (JTextField) Forms.fieldAfter(inspector, "age");
        JTextField name = (JTextField) Forms.fieldAfter(inspector, "name");
        assertEquals(4, inspector.getComponentCount());
        assertEquals("40", age.getText());

        age.setText("41");
        age.getInputVerifier().verify(age);
        assertEquals(41, bean.getAge());
        bean.setName("Bo");
        assertEquals("Bo", name.getText());
    }

    @Test
    public void javaBeanTableModelShowsAndEditsTheList() throws Exception {
        DefaultListModel<Customer> customers = new DefaultListModel<Customer>();
        customers.addElement(customer("Ann", 40));
        JavaBeanTableModel model = new JavaBeanTableModel(Customer.class, customers, new String[]{"name", "age"});
        JTable table = new JTable(model);
        assertEquals("Name", table.getColumnName(0));
        assertEquals(Integer.class, model.getColumnClass(1));
        customers.addElement(customer("Bo", 7));
        assertEquals(2, table.getRowCount());
        assertEquals("Bo", table.getValueAt(1, 0));
        table.setValueAt(8, 1, 1);
        assertEquals(8, customers.get(1).getAge());
        model.setReadOnly(true);
        assertEquals(false, model.isCellEditable(0, 0));
    }

    @Test
    public void propertyColumnsReadAndWriteTheirRows() {
        List<Customer> customers = new ArrayList<Customer>(List.of(customer("Ann", 40), customer("Bo", 7)));
        ColumnTableModel model = new ColumnTableModel(customers.size(),
                new ColumnTablePropertyColumn<String>("Name", String.class, true, customers, "name"),
                new ColumnTablePropertyColumn<Integer>("Age", Integer.class, false, customers, "age"));
        JTable table = new JTable(model);
        assertEquals("Age", table.getColumnName(1));
        assertEquals(7, table.getValueAt(1, 1));
        assertEquals(false, table.isCellEditable(1, 1));
        table.setValueAt("Cy", 1, 0);
        assertEquals("Cy", customers.get(1).getName());
    }

    @Test
    public void componentBindingKeepsPropertyAndFieldInStep() {
        Customer bean = customer("Ann", 40);
        JTextField field = new JTextField();
        new ComponentBinding(bean, "name", field, "text").install();
        assertEquals("Ann", field.getText());
        bean.setName("Bo");
        assertEquals("Bo", field.getText());
        field.setText("Cy");
        assertEquals("Cy", bean.getName());
    }
}
