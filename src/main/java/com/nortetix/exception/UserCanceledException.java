package com.nortetix.exception;

/**
 * Thrown when the user cancels a task before it is done.
 */
public class UserCanceledException extends Exception {
    public UserCanceledException() {
        super("Canceled by the user");
    }
}
