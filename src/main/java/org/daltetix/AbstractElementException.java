package org.daltetix;

/**
 * Thrown when an element of the configuration (operation, log pipe, security model, ...) cannot
 * be read or built.
 */
public class AbstractElementException extends Exception {

    private static final long serialVersionUID = 8520174386105934531L;

    public AbstractElementException(String message) {
        super(message);
    }

    public AbstractElementException(String message,Throwable cause) {
        super(message,cause);
    }
}
