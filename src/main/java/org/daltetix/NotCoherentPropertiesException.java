package org.daltetix;

/**
 * Thrown when the properties of an element are missing or contradict each other.
 */
public class NotCoherentPropertiesException extends Exception {

    private static final long serialVersionUID = 4407736466374850532L;

    public NotCoherentPropertiesException(String message) {
        super(message);
    }

    public NotCoherentPropertiesException(String message,Throwable cause) {
        super(message,cause);
    }
}
