/*
 * Keeps a String property and a JPasswordField in step in both directions. Each edit to the
 * field's document calls processChanges, which copies the field text into the value. While it does
 * so, ignoreUpdates is set, so setValue does not write the text back into the field it was just
 * read from. Calls to setValue from outside write the new text into the field.
 */
package com.nortetix.swing.editors;

import java.awt.Component;
import java.beans.PropertyEditorSupport;
import java.util.logging.Logger;

import javax.swing.JPasswordField;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;

/**
 * Property editor that edits a string value in a password field.
 */
public class PasswordEditor extends PropertyEditorSupport 
{
	private static final Logger log = Logger.getLogger(PasswordEditor.class.getName());
	
    protected JPasswordField textField = new JPasswordField(16);
    private boolean ignoreUpdates = false;
	
	public PasswordEditor()
	{
        textField.getDocument().addUndoableEditListener(new UndoableEditListener()
        {
            public void undoableEditHappened(UndoableEditEvent e)
            {
                processChanges();
            }
        });
	}
	
    private void processChanges()
    {
        ignoreUpdates = true;
        try	{
            this.setValue(textField.getText());
        } catch (Exception e) { 
            throw new RuntimeException(e);
        } finally {
            ignoreUpdates = false;
        }
    }
    
    @Override
    public void setValue(Object value)
    {
        super.setValue(value);
        if(!ignoreUpdates) {
	        // Writing the field triggers document edits, which call processChanges and then
	        // setValue again with ignoreUpdates set, so the round trip stops there.
	        textField.setText(value == null ? null : getAsText());
        }
    }

    @Override
	public boolean supportsCustomEditor()
	{
		return true;
	}

	@Override
	public Component getCustomEditor()
	{
		return textField;
	}
}
