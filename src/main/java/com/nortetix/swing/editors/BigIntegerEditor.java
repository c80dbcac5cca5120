package com.nortetix.swing.editors;

import java.math.BigInteger;

/**
 * Edits a nullable BigInteger as text; text that is no number throws NumberFormatException, an
 * IllegalArgumentException.
 */
public class BigIntegerEditor extends StringEditor
{
    @Override
    protected Object parse(String text)
    {
        return new BigInteger(text.trim());
    }
}
