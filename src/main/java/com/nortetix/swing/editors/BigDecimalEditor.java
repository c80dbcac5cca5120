package com.nortetix.swing.editors;

import java.math.BigDecimal;

/**
 * Edits a nullable BigDecimal as text; text that is no number throws NumberFormatException, an
 * IllegalArgumentException.
 */
public class BigDecimalEditor extends StringEditor
{
    @Override
    protected Object parse(String text)
    {
        return new BigDecimal(text.trim());
    }
}
