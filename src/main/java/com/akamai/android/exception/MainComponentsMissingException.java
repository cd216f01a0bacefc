/*
 * Public unchecked exception that only passes its message to RuntimeException.
 */
package com.akamai.android.exception;

public class MainComponentsMissingException extends RuntimeException {
    public MainComponentsMissingException(String message) {
        super(message);
    }
}
