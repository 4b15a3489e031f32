package org.daltetix;

/**
 * Thrown when an operation fails. It may carry the URL that the request is forwarded to instead
 * of the operation's error URL.
 */
public class OperationException extends Exception {

    private static final long serialVersionUID = -1870329117536092516L;

    private String forwardURL=null;

    public OperationException(String message) {
        super(message);
    }

    public OperationException(String message,Throwable cause) {
        super(message,cause);
    }

    public OperationException(String message,String forwardURL) {
        super(message);
        this.forwardURL=forwardURL;
    }

    public String getForwardURL() {
        return forwardURL;
    }
}
