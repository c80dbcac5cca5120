/*
 * Implements the JavaBeans PropertyEditor contract by hand for byte arrays. setValue stores the
 * array, tries to show it as an image on one shared label, and then notifies the registered
 * listeners. setAsText decodes MIME Base64 text and hands the array to setValue, so text edits and
 * direct edits follow the same path. getCustomEditor returns that same label, so it reflects every
 * later setValue.
 */
package com.nortetix.swing.editors;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyEditor;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class ByteArrayEditor
implements PropertyEditor 
{
    /**
     * A set, so adding the same listener twice still delivers each event to it once, and removing
     * a listener that was never added does nothing.
     */
    private Set listeners = new HashSet(1);
    
    private JLabel label = new JLabel();
    
    private byte[] bytes;

    public ByteArrayEditor()
    {
    }

    public void setValue(Object value)
    {
        // A null value fails the instanceof test too, so null is rejected with
        // IllegalArgumentException rather than stored.
        if(!(value instanceof byte[]))
            throw new IllegalArgumentException("You can only use byte arrays with the ByteArrayEditor");

        Object oldValue = this.bytes;
        this.bytes = (byte[])value;
        
        try {
            // If ImageIcon throws, the same label shows the bytes as text instead.
            label.setIcon(new ImageIcon(bytes));
        } catch(Exception e) {
            label.setIcon(null);
            label.setText(getAsText());
        }

        // The property name is null, which in the PropertyChangeEvent convention means an
        // unspecified change; the old value is null on the first set.
        PropertyChangeEvent evt = new PropertyChangeEvent(this, null, oldValue, this.bytes);
        firePropertyChangeEvent(evt);
    }

    public Object getValue()
    {
        return bytes;
    }

    public boolean isPaintable()
    {
        return false;
    }

    public void paintValue(Graphics gfx, Rectangle box)
    {
        // isPaintable returns false, so callers that check it before painting never reach this.
        throw new AbstractMethodError("This feature has not been implemented yet.");
    }

    public String getJavaInitializationString()
    {
        return null;
    }

    public String getAsText()
    {
        // Base64 text form of the bytes, in MIME lines; null before any value is set.
        return bytes == null ? null : Base64.getMimeEncoder().encodeToString(bytes);
    }

    public void setAsText(String text)
    throws IllegalArgumentException
    {
        // The MIME decoder skips line separators, so text produced by getAsText decodes back to
        // the same bytes; malformed Base64 throws IllegalArgumentException before any state
        // changes.
        byte[] array = Base64.getMimeDecoder().decode(text);
        setValue(array);
    }

    public String[] getTags()
    {
        return null;
    }

    public Component getCustomEditor()
    {
        return label;
    }

    public boolean supportsCustomEditor()
    {
        return true;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener)
    {
        listeners.add(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener)
    {
        listeners.remove(listener);
    }
    
    protected void firePropertyChangeEvent(PropertyChangeEvent evt)
    {
        Iterator it = listeners.iterator();

        // Listeners are called in the set's iteration order, which is unspecified.
        while(it.hasNext()) {
            ((PropertyChangeListener)it.next()).propertyChange(evt);
        }
    }
}
