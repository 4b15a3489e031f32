/*
 * Writes log entries to standard error as "level:message", and it holds no resources, so close
 * does nothing.
 */
package org.daltetix.log;

public class StandardLogPipe extends LogPipe
{
  private static final long serialVersionUID = -3926470994433867412L;

  public StandardLogPipe()
  {
  }

  public void _log(String logLevel,String message)
  {
    System.err.print(logLevel + ":" + message);
  }

  public void _logln(String logLevel,String message)
  {
    System.err.println(logLevel + ":" + message);
  }

  public void _log(String logLevel,String message,Throwable theException)
  {
    logln(logLevel,message);
    if (theException != null)
    {
      System.err.println("Exception follows:");
      // The stack trace also goes to standard error, after the marker line.
      theException.printStackTrace();
    }
  }

  public void close() {}
}
