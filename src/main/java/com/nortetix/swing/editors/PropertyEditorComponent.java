package com.nortetix.swing.editors;

import java.awt.BorderLayout;
import java.beans.PropertyEditor;

import javax.swing.JPanel;

/**
 * A component showing a property editor's custom editor, so that the editor can be placed in a
 * form.
 */
public class PropertyEditorComponent extends JPanel
{
    private final PropertyEditor propertyEditor;

    public PropertyEditorComponent(PropertyEditor propertyEditor)
    {
        super(new BorderLayout());
        this.propertyEditor = propertyEditor;
        add(propertyEditor.getCustomEditor(), BorderLayout.CENTER);
    }

    public PropertyEditor getPropertyEditor()
    {
        return propertyEditor;
    }
}
