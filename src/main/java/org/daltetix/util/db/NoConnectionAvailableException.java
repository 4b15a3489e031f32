package org.daltetix.util.db;

/**
 * Exception that points out cases when there is no connection available in the pool.
 */
public class NoConnectionAvailableException extends ConnectionPoolException {

  private static final long serialVersionUID = 567363700740773371L;

  /**
   * The sentinel treats this exception as the signal that every idle connection has been taken.
   */
  public NoConnectionAvailableException(String message){
    super(message);
  }

  public NoConnectionAvailableException(String message,Throwable cause){
    super(message,cause);
  }
}
