/*
 * Base for the test beans: subclasses fire on the shared support, and the four methods forward to
 * it, so listeners added for all properties or for one name receive those events.
 */
package com.nortetix.binding;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * A bean base whose properties are bound: subclasses fire changes through {@link #changes}.
 */
public class BoundBean {
    /**
     * The bean itself is the event source; firing with equal non-null old and new values sends
     * nothing.
     */
    protected final PropertyChangeSupport changes = new PropertyChangeSupport(this);

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changes.addPropertyChangeListener(listener);
    }

    public void addPropertyChangeListener(String property, PropertyChangeListener listener) {
        changes.addPropertyChangeListener(property, listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        changes.removePropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(String property, PropertyChangeListener listener) {
        changes.removePropertyChangeListener(property, listener);
    }
}
