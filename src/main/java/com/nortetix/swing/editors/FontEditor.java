package com.nortetix.swing.editors;

import java.awt.Font;

/**
 * Edits a Font as text in the form that {@link Font#decode(String)} reads, e.g. "Dialog-BOLD-12".
 */
public class FontEditor extends StringEditor
{
    private static final String[] STYLES = {"PLAIN", "BOLD", "ITALIC", "BOLDITALIC"};

    @Override
    protected Object parse(String text)
    {
        return Font.decode(text.trim());
    }

    @Override
    protected String format(Object value)
    {
        Font font = (Font) value;
        return font.getName() + "-" + STYLES[font.getStyle()] + "-" + font.getSize();
    }
}
