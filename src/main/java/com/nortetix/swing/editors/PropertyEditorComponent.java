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
    public PropertyEditorComponent(PropertyEditor propertyEditor)
    {
        super(new BorderLayout());
        add(propertyEditor.getCustomEditor(), BorderLayout.CENTER);
    }
}
