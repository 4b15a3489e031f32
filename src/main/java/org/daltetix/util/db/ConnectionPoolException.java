package org.daltetix.util.db;

/**
 * Class that represents a generic connection pool Exception.<br>
 * The specific types of exeptions extends this class.
 */
public class ConnectionPoolException extends Exception{

  private static final long serialVersionUID = -9208493901286229045L;

  public ConnectionPoolException(String message){
    super(message);
  }

  /**
   * Common base type, so callers can catch every pool exception with a single clause.
   */
  public ConnectionPoolException(String message,Throwable cause){
    super(message,cause);
  }
}
