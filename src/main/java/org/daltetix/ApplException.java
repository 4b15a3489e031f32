package org.daltetix;

/**
 * Thrown when an application cannot be started, requested or stopped.
 */
public class ApplException extends Exception {

    private static final long serialVersionUID = -2279516405917306742L;

    public ApplException(String message) {
        super(message);
    }

    public ApplException(String message,Throwable cause) {
        super(message,cause);
    }
}
