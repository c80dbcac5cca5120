/*
 * Holds one value and fires a "value" property change when it is replaced. The holder also
 * registers itself, reflectively, as a property change listener on the held value and re-fires
 * each event from the value through its own listeners. setValue keeps the order this needs: detach
 * from the old value, look up the add and remove methods when the class changes, attach to the new
 * value, then fire.
 */
package com.nortetix.binding;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.lang.reflect.Method;
import java.util.logging.Logger;

/**
 * Holds a value that can be bound to. Property changes of the held
 * value are passed on to this object's listeners.
 * 
 * This object may fire "value" PropertyChange events
 */
public class ValueHolder<E> implements PropertyChangeListener 
{
    private static final Logger log = Logger.getLogger(ValueHolder.class.getName());

    private PropertyChangeSupport changes = new PropertyChangeSupport(this);
    private E value;
    /**
     * Class whose add and remove methods are cached; the lookup reruns only when a new value's
     * class differs.
     */
    private Class<?> valueClass;
    private Method removeListenerMethod;
    private Method addListenerMethod;
    
    public ValueHolder(E value) {
        setValue(value);
    }
    
    public ValueHolder() {
        this(null);
    }
    
    public E getValue() {
        return value;
    }
    
    public void setValue(E newValue) {
        try {
            if (this.value != null && removeListenerMethod != null) {
                // Uses the methods cached for the old value's class, before a new class can
                // replace them.
                removeListenerMethod.invoke(this.value, this);
            }
            if (newValue != null && newValue.getClass() != valueClass) {
                try {
                    removeListenerMethod = newValue.getClass().getMethod("removePropertyChangeListener", PropertyChangeListener.class);
                    addListenerMethod = newValue.getClass().getMethod("addPropertyChangeListener", PropertyChangeListener.class);
                } catch (NoSuchMethodException e) {
                    log.fine(newValue.getClass()+" does not support PropertyChangeListeners; events will not be fired");
                    // Both methods are cleared so a value without listener support is held without
                    // forwarding.
                    removeListenerMethod = null;
                    addListenerMethod = null;
                }
                valueClass = newValue.getClass();
            }
            if (newValue != null && addListenerMethod != null) {
                addListenerMethod.invoke(newValue, this);
            }

            Object oldValue = value;
            value = newValue;
            changes.firePropertyChange("value", oldValue, newValue);
        } catch (Exception e) {
            // Reflective failures, including exceptions thrown by the value's own methods, are
            // wrapped as unchecked.
            throw new RuntimeException(e);
        }
    }

    public void propertyChange(PropertyChangeEvent evt) {
        // The event is re-fired as is, keeping the held value as its source and keeping its own
        // property name.
        changes.firePropertyChange(evt);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changes.addPropertyChangeListener(listener);
    }

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        changes.addPropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        changes.removePropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        changes.removePropertyChangeListener(propertyName, listener);
    }

}
