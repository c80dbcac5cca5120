package com.nortetix.swing.editors;

import java.awt.Color;
import java.awt.Font;
import java.beans.PropertyEditorManager;
import java.math.BigDecimal;
import java.math.BigInteger;

import javax.xml.datatype.XMLGregorianCalendar;

public class PropertyEditorUtils
{
    /**
     * Registers this package's editors with the PropertyEditorManager for their types.
     */
    public static void registerAll()
    {
        PropertyEditorManager.registerEditor(String.class, StringEditor.class);
        PropertyEditorManager.registerEditor(Integer.class, IntegerEditor.class);
        PropertyEditorManager.registerEditor(BigDecimal.class, BigDecimalEditor.class);
        PropertyEditorManager.registerEditor(BigInteger.class, BigIntegerEditor.class);
        PropertyEditorManager.registerEditor(byte[].class, ByteArrayEditor.class);
        PropertyEditorManager.registerEditor(Font.class, FontEditor.class);
        PropertyEditorManager.registerEditor(Color.class, ColorEditor.class);
        PropertyEditorManager.registerEditor(XMLGregorianCalendar.class, XmlDateEditor.class);
    }
}
