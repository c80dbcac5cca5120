package com.nortetix.soapclient.schema;

/**
 * Exception thrown during the generation of schema classes.
 */
public class SchemaException extends Exception {
    /**
     * The message carries the tool output or a description of the schema problem.
     */
    public SchemaException(String message) {
        super(message);
    }
}
