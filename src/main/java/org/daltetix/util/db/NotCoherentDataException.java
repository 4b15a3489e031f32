package org.daltetix.util.db;

/**
 * Exception that points out cases when the data of the pool is not coherent.
 */
public class NotCoherentDataException extends ConnectionPoolException {

  public NotCoherentDataException(String message){
    super(message);
  }

  /**
   * Fixed serialVersionUID keeps serialized instances readable after recompiling.
   */
  private static final long serialVersionUID = -25779766653323334L;
}
