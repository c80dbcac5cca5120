package com.nortetix.binding;

/**
 * Signals that a property on one side of a binding has not been found
 */
public class BindingMissingException extends Exception {
    /**
     * The message should name the property that could not be found.
     */
    public BindingMissingException(String s) {
        super(s);
    }
}
