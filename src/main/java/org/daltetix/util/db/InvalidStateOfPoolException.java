/*
 * Signals a pool in an invalid state; the pool check thread stops looping when it gets one.
 */
package org.daltetix.util.db;

public class InvalidStateOfPoolException extends ConnectionPoolException {

  private static final long serialVersionUID = 5816189980767725257L;

  public InvalidStateOfPoolException(String message){
    super(message);
  }
}
