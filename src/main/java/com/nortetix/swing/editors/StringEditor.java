package com.nortetix.swing.editors;

import java.beans.PropertyEditorSupport;

/**
 * Edits a value as text. Empty text clears the value to null; subclasses turn other text into
 * their type with {@link #parse(String)} and back with {@link #format(Object)}.
 */
public class StringEditor extends PropertyEditorSupport
{
    @Override
    public String getAsText()
    {
        return getValue() == null ? "" : format(getValue());
    }

    @Override
    public void setAsText(String text) throws IllegalArgumentException
    {
        setValue(text == null || text.length() == 0 ? null : parse(text));
    }

    /**
     * @throws IllegalArgumentException if the text does not give a value of this editor's type
     */
    protected Object parse(String text)
    {
        return text;
    }

    protected String format(Object value)
    {
        return value.toString();
    }
}
