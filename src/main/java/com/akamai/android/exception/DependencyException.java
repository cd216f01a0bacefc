/*
 * Unchecked exception that only carries a message; package-private, so extended within this
 * package.
 */
package com.akamai.android.exception;

class DependencyException extends RuntimeException {
    public DependencyException(String message) {
        super(message);
    }
}
