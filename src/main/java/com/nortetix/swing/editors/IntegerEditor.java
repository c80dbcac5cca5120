package com.nortetix.swing.editors;

/**
 * Edits a nullable Integer as text; text that is no number throws NumberFormatException, an
 * IllegalArgumentException.
 */
public class IntegerEditor extends StringEditor
{
    @Override
    protected Object parse(String text)
    {
        return Integer.valueOf(text.trim());
    }
}
