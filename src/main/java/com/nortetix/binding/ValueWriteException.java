/*
 * Exception for a failed property write that keeps the property descriptor and the rejected value.
 * Its message is built from the value's class, the value, the property's declaring class and name,
 * and the cause.
 */
package com.nortetix.binding;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;

public class ValueWriteException extends Exception {
    private PropertyDescriptor property;
    private Object newValue;

    public ValueWriteException(String message, PropertyDescriptor property, Object newValue, Throwable exception) {
        super(message, exception);
        this.property = property;
        this.newValue = newValue;
    }

    public ValueWriteException(PropertyDescriptor property, Object newValue, Throwable exception) {
        // A null value gives an empty class name, so the text reads "Could not write  (null) to
        // property ...".
        this("Could not write "+(newValue == null ? "" : newValue.getClass().getName())+" ("+newValue+") to property "+
             classForProperty(property) +"."+property.getName()+" because of this exception: "+ exception.toString(),
             property, newValue, exception);
    }

    public Class<?> getTargetClass() {
        return classForProperty(property);
    }

    public PropertyDescriptor getProperty() {
        return property;
    }

    public Object getNewValue() {
        return newValue;
    }

    public static Class<?> classForProperty(PropertyDescriptor descriptor) {
        // Prefers the read method's declaring class and falls back to the write method.
        Method method = descriptor.getReadMethod();
        if (method == null) {
            method = descriptor.getWriteMethod();
        }
        return method.getDeclaringClass();
    }

}
