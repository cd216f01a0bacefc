/*
 * Public subtype of the package-private DependencyException, so outside code can catch it.
 */
package com.akamai.android.exception;

public class MissingDependencyException extends DependencyException {
    public MissingDependencyException(String message) {
        super(message);
    }
}
