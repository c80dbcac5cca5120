/*
 * Extends the Swing button group so the selection can be read and set by button text or through
 * objects tied to models with link. Each selection path ends in setSelected, which clears the
 * group when its selected model is deselected. When a different model becomes selected, it also
 * updates the linked object and notifies the action listeners. setLinkedObject runs the reverse
 * path, and linked object changes reach property listeners as "linkedObject".
 */
package com.nortetix.binding;

import com.nortetix.shared.Bool;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;

/**
 * Like ButtonGroup, but the selection can also be read and set
 * by button title or by an object linked to each button.
 */
public class BindingButtonGroup extends ButtonGroup {
    private static final Logger log = Logger.getLogger(BindingButtonGroup.class.getName());

    private Set<ActionListener> actionListeners = new LinkedHashSet<ActionListener>(3);
    /**
     * Each entry is {linked object, button model}, kept in link order.
     */
    private List<Object[]> links = new LinkedList<Object[]>();
    private Object linkedObject;
    private PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    public void addActionListener(ActionListener listener) {
        actionListeners.add(listener);
    }

    public void removeActionListener(ActionListener listener) {
        actionListeners.remove(listener);
    }

    public String getSelectedButton() {
        if (getSelection() == null)
            return null;

        Enumeration<AbstractButton> en = getElements();
        while (en.hasMoreElements()) {
            AbstractButton eachButton = en.nextElement();
            if (getSelection() == eachButton.getModel())
                return eachButton.getText();
        }
        log.warning("Could not find button matching selected model");
        return null; // this should never happen
    }

    /**
     * Buttons whose text equals the title are selected and the rest deselected. With two matches
     * the later one stays selected, and a null or unmatched title clears the group through
     * setSelected.
     */
    public void setSelectedButton(String buttonTitle) {
        Enumeration<AbstractButton> en = getElements();
        while (en.hasMoreElements()) {
            AbstractButton eachButton = en.nextElement();
            boolean selected = buttonTitle != null && buttonTitle.equals(eachButton.getText());
            setSelected(eachButton.getModel(), selected);
        }
    }

    public void setSelected(ButtonModel m, boolean b) {
        // Read before the super call so a real change can be told apart from a repeat selection.
        ButtonModel oldValue = getSelection();
        super.setSelected(m, b);
        // ButtonGroup itself ignores a deselection, so deselecting the selected model clears
        // the group.
        if (!b && m != null && m == oldValue) {
            super.clearSelection();
        }
        // Reselecting the selected model, or any deselection, leaves the linked object alone and
        // fires no action event.
        if (b) {
            if (m != null && m != oldValue) {
                updateLinkedObject(m);
                ActionEvent evt = new ActionEvent(m, 0, m.getActionCommand());
                for (ActionListener listener : actionListeners) {
                    listener.actionPerformed(evt);
                }
            }
        }
    }

    /**
     * When the passed button is selected, the passed object will be
     * accessible via {@link #getLinkedObject()}
     */
    public BindingButtonGroup link(Object object, ButtonModel buttonModel) {
        links.add(new Object[] {object, buttonModel});
        return this;
    }

    private void updateLinkedObject(ButtonModel newSelection) {
        // The first entry whose model is the new selection wins; with no such entry the linked
        // object becomes null.
        Object foundLink = null;
        for (Object[] pairs : links) {
            if (pairs[1] == newSelection) {
                foundLink = pairs[0];
                break;
            }
        }

        Object oldObject = linkedObject;
        linkedObject = foundLink;
        // PropertyChangeSupport drops the event when old and new values are equal and non-null.
        pcs.firePropertyChange("linkedObject", oldObject, linkedObject);
    }

    /**
     * Each entry whose object matches has its model selected, so the last match stays selected.
     * The object is then stored even when nothing matched, which leaves the selection unchanged.
     */
    public void setLinkedObject(Object object) {
        for (Object[] pairs : links) {
            if (Bool.equals(pairs[0], object)) {
                // Clearing first makes setSelected see no old selection, so listeners fire even if
                // this model was already selected.
                super.clearSelection();
                setSelected((ButtonModel) pairs[1], true);
            }
        }

        Object oldObject = linkedObject;
        linkedObject = object;
        pcs.firePropertyChange("linkedObject", oldObject, linkedObject);
    }

    public Object getLinkedObject() {
        return linkedObject;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(propertyName, listener);
    }

}
