/*
 * Checks that a Binding keeps two bean properties equal in both directions from the moment it is
 * installed, follows a dotted path through a ValueHolder and re-targets when the held value
 * changes, lets go of its listener once one end is garbage collected, and converts through a
 * Format; the last test checks BindingButtonGroup selection by button text and by linked object.
 */
package com.nortetix.binding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JRadioButton;

import org.junit.Test;

public class BindingTest {

    /**
     * Target bean with a bound text property; setText fires through the inherited support, so a
     * binding attached here sees edits to the form.
     */
    public static class Form extends BoundBean {
        private final ValueHolder<Person> holder = new ValueHolder<Person>();
        private String text;

        public ValueHolder<Person> getHolder() {
            return holder;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            String old = this.text;
            this.text = text;
            changes.firePropertyChange("text", old, text);
        }
    }

    @Test
    public void beansStayInStepBothWays() {
        Person person = new Person("Ann", 0);
        Form form = new Form();
        // Installing copies the source value across at once, so the form reads Ann before any
        // change.
        new Binding(person, "name", form, "text").install();
        assertEquals("Ann", form.getText());
        person.setName("Bo");
        assertEquals("Bo", form.getText());
        form.setText("Cy");
        assertEquals("Cy", person.getName());
    }

    @Test
    public void dottedPathFollowsTheHeldValue() {
        Form form = new Form();
        Person first = new Person("Ann", 0);
        form.getHolder().setValue(first);
        Person mirror = new Person(null, 0);
        // The path reads getHolder, then getValue, then getName on the form.
        Binding binding = new Binding(form, "holder.value.name", mirror, "name").install();
        assertEquals("Ann", mirror.getName());

        Person second = new Person("Bo", 0);
        form.getHolder().setValue(second);
        assertEquals("Bo", mirror.getName());
        mirror.setName("Cy");
        // Writes from the mirror reach only the currently held person; the replaced one keeps Ann.
        assertEquals("Cy", second.getName());
        assertEquals("Ann", first.getName());

        binding.uninstall();
        // After uninstall the change no longer reaches the mirror, which stays at Cy.
        second.setName("Di");
        assertEquals("Cy", mirror.getName());
    }

    @Test
    public void heldValueOfAnyClassIsFollowed() {
        ValueHolder<Object> holder = new ValueHolder<Object>(new Person("Ann", 0));
        List<Object> names = new ArrayList<Object>();
        // The holder reports a change of its held person's name as its own event, so the list
        // receives Al.
        holder.addPropertyChangeListener(e -> names.add(e.getNewValue()));
        ((Person) holder.getValue()).setName("Al");
        assertEquals(List.of("Al"), names);

        Person mirror = new Person(null, 0);
        new Binding(holder, "value.name", mirror, "name").install();
        holder.setValue(new Thread("Bo")); // a "name" property, and no listener methods
        // The name is read at the moment of the switch even from a bean it cannot listen to.
        assertEquals("Bo", mirror.getName());
        holder.setValue(new Person("Cy", 0));
        assertEquals("Cy", mirror.getName());
    }

    @Test
    public void collectedEndReleasesTheOtherEnd() throws Exception {
        Person person = new Person("Ann", 0);
        new Binding(person, "name", new Form(), "text").install();
        // The form is reachable only through the binding, so after a collection the next setName
        // gives the binding the chance to drop its listener from person; at most 100 rounds,
        // stopping once none is left.
        for (int n = 0; n < 100 && person.changes.getPropertyChangeListeners().length > 0; n++) {
            System.gc();
            Thread.sleep(10);
            person.setName("Bo" + n);
        }
        assertEquals(0, person.changes.getPropertyChangeListeners().length);
    }

    @Test
    public void formatTurnsNumbersIntoTextAndBack() {
        Person person = new Person("Ann", 1200);
        Form form = new Form();
        Binding binding = new Binding(person, "age", form, "text");
        // The US integer format groups thousands, so age 1200 shows as 1,200, and text parsed back
        // is stored in the long age.
        binding.setFormat(NumberFormat.getIntegerInstance(java.util.Locale.US), true);
        binding.install();
        assertEquals("1,200", form.getText());
        form.setText("42");
        assertEquals(42, person.getAge());
        person.setAge(7);
        assertEquals("7", form.getText());
    }

    @Test
    public void buttonGroupSelectsByTitleAndByLinkedObject() {
        BindingButtonGroup group = new BindingButtonGroup();
        JRadioButton red = new JRadioButton("Red");
        JRadioButton blue = new JRadioButton("Blue");
        group.add(red);
        group.add(blue);
        // link returns the group, so calls chain; each pairs a colour with a button model.
        group.link(Color.RED, red.getModel()).link(Color.BLUE, blue.getModel());
        List<String> actions = new ArrayList<String>();
        List<Object> linked = new ArrayList<Object>();
        red.setActionCommand("red");
        blue.setActionCommand("blue");
        group.addActionListener(e -> actions.add(e.getActionCommand()));
        group.addPropertyChangeListener("linkedObject", (PropertyChangeEvent e) -> linked.add(e.getNewValue()));

        group.setSelectedButton("Blue");
        assertEquals("Blue", group.getSelectedButton());
        assertSame(Color.BLUE, group.getLinkedObject());
        group.setLinkedObject(Color.RED);
        assertEquals(true, red.isSelected());
        // The action listener saw each selection's action command in order, and the linkedObject
        // listener each new colour.
        assertEquals(List.of("blue", "red"), actions);
        assertEquals(List.of(Color.BLUE, Color.RED), linked);

        // Null clears the selection.
        group.setSelectedButton(null);
        assertEquals(null, group.getSelectedButton());
    }
}
