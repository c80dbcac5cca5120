/*
 * Converts XMLGregorianCalendar values to and from their XML Schema lexical text, with null or
 * empty text meaning no value.
 */
package com.nortetix.swing.editors;

import java.beans.PropertyEditorSupport;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

public class XmlDateEditor extends PropertyEditorSupport
{
    @Override
    public String getAsText()
    {
        if(getValue() == null) {
            return null;
        } else {
            XMLGregorianCalendar value = (XMLGregorianCalendar) getValue();
            return value.toXMLFormat();
        }
    }

    @Override
    public void setAsText(String text) throws IllegalArgumentException
    {
        // Whitespace-only text is not caught here: it is trimmed to an empty string, fails to
        // parse, and is reported as IllegalArgumentException.
        if( (text == null) || (text.length() == 0) ) {
            setValue(null);
        } else {
            try {
                setValue(DatatypeFactory.newInstance().newXMLGregorianCalendar(text.trim()));
            }
            catch (Exception e) {
                // Keeps the parser's exception as the cause, so the message names the expected
                // formats while the original failure stays available.
                IllegalArgumentException exception = new IllegalArgumentException("Cannot parse " + text + " as a date (YYYY-MM-DD) or timestamp (YYYY-MM-DDThh:mm:ss)");
                exception.initCause(e);
                throw exception;
            }
        }
    }
    
    @Override
    public void setValue(Object value)
    {
        super.setValue(value);
    }
    
    @Override
    public Object getValue()
    {
        return super.getValue();
    }
}
