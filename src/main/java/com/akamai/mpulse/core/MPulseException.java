package com.akamai.mpulse.core;

/**
 * Unchecked, so callers such as MPContext.sharedInstance need no throws clause.
 */
public class MPulseException extends RuntimeException {
    public MPulseException(String message) {
        super(message);
    }
}
