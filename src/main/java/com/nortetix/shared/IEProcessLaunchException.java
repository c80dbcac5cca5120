package com.nortetix.shared;

/**
 * Thrown when the command that opens a file or URL fails.
 */
public class IEProcessLaunchException extends Exception {
    public IEProcessLaunchException(String message) {
        super(message);
    }
}
