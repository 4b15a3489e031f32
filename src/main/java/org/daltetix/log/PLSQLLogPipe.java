/*
 * Sends each log entry to a database stored procedure over a JDBC connection borrowed from the
 * pool named by the POOL_NAME property. Every log call follows the same steps: borrow a
 * connection, prepare and run the call, then close the statement and return the connection in a
 * finally block. When any step fails, the stack trace and the message go to standard error
 * instead, so logging never throws to its caller. All the log methods are synchronized, so one
 * instance runs only one database call at a time.
 */
package org.daltetix.log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Serializable;
import java.sql.CallableStatement;
import java.sql.Connection;

import org.daltetix.LEAFManager;
import org.daltetix.util.db.ConnectionPool;

/**
 * Log pipe that writes the log through PL/SQL procedures, using a connection from the pool
 * named by the POOL_NAME property.
 */
public class PLSQLLogPipe extends LogPipe implements Serializable
{
  private static final long serialVersionUID = 268540739725554423L;
  static final String logProcedure = "{call X$Log.Log(?,?)}";
  static final String loglnProcedure = "{call X$Log.Logln(?,?)}";
  /**
   * The exception variant takes a third parameter, which carries the rendered stack trace.
   */
  static final String loglnExcepProcedure = "{call X$Log.Logln(?,?,?)}";

  @Override
  public synchronized void close(){}

  @Override
  public synchronized void _log(String logLevel,String message)
  {
    Connection theConnection = null;
    CallableStatement theStatement = null;
    try
    {
    	theConnection = getConnection();
    	theStatement = theConnection.prepareCall(logProcedure);
    	theStatement.setString(1,logLevel);
    	theStatement.setString(2,message);
    	theStatement.execute();
    	theStatement.close();
    }
    catch (Exception e)
    {
    	//if the log failed we show it in standard error
    	e.printStackTrace();
    	// The message is printed without an added newline, even when it came through _logln.
    	System.err.print(message);
    }
    finally
    {
    	// This runs on both success and failure, and the connection is returned only if one was
    	// actually borrowed.
    	closeStatement(theStatement);
    	if (theConnection != null) giveBackConnection(theConnection);
    }
  }

  @Override
  public synchronized void _logln(String logLevel,String message)
  {
    Connection theConnection = null;
    CallableStatement theStatement = null;
    try
    {
    	theConnection = getConnection();
    	theStatement = theConnection.prepareCall(loglnProcedure);
    	theStatement.setString(1,logLevel);
    	theStatement.setString(2,message);
    	theStatement.execute();
    	theStatement.close();
    }
    catch (Exception e)
    {
    	//if the log failed we show it in standard error
    	e.printStackTrace();
    	System.err.print(message);
    }
    finally
    {
    	closeStatement(theStatement);
    	if (theConnection != null) giveBackConnection(theConnection);
    }
  }

  @Override
  public synchronized void _log(String logLevel,String message,Throwable theException)
  {
    Connection theConnection = null;
    CallableStatement theStatement = null;
    try
	{
    	// The stack trace is rendered to text before a connection is borrowed, so a null
    	// theException throws here, and that failure is caught with no connection held.
    	ByteArrayOutputStream theBAOS = new ByteArrayOutputStream();
    	theException.printStackTrace(new PrintStream(theBAOS));
    	theBAOS.close();
    	theConnection = getConnection();
    	theStatement = theConnection.prepareCall(loglnExcepProcedure);
    	theStatement.setString(1,logLevel);
    	theStatement.setString(2,message);
    	// The stack trace text starts with the exception and its message.
    	theStatement.setString(3,theBAOS.toString());
    	theStatement.execute();
    	theStatement.close();
	}
    catch (Exception e)
    {
    	//if the log failed we show it in standard error
    	e.printStackTrace();
    	System.err.print(message);
    }
    finally
    {
    	closeStatement(theStatement);
    	if (theConnection != null) giveBackConnection(theConnection);
    }
  }

  /**
   * Closes the statement that a failed call left open; closing it again is harmless.
   */
  static void closeStatement(CallableStatement theStatement)
  {
    try
    {
    	if (theStatement != null) theStatement.close();
    }
    catch (Exception e)
    {
    	e.printStackTrace();
    }
  }

  /**
   * A missing POOL_NAME throws IllegalArgumentException directly. A missing pool or a pool failure
   * is wrapped in an IOException that carries the original as its cause.
   */
  synchronized Connection getConnection() throws IOException, IllegalArgumentException
  {
	Connection theConnection = null;
    String poolName = getProperty("POOL_NAME");
    ConnectionPool cPool = null;
    if (poolName == null)
    {
    	throw new IllegalArgumentException("POOL_NAME property is mandatory");
    }
    else
    {
    	try
		{
			cPool = LEAFManager.getPool(poolName);
			if (cPool == null)
			{
				// This IOException is caught by the block below and rewrapped, so the
				// pool-not-found text ends up as the cause.
				throw new IOException("Connection pool " + poolName + " not found.");
			}
			else
			{
				theConnection = cPool.getConnection();
			}
		}
		catch (Exception e)
		{
	    	IOException theEx = new IOException("Error getting connection for logger");
	    	theEx.initCause(e);
			throw theEx;
		}
    }
    return theConnection;
  }
  
  synchronized void giveBackConnection(Connection theConnection)
  {
    // The pool is looked up by name again on every return. If POOL_NAME has been removed or the
    // pool no longer exists, the connection is not given back to any pool.
    String poolName = getProperty("POOL_NAME");
    ConnectionPool cPool = null;
    if (poolName == null)
    {
      System.err.println("POOL_NAME property is mandatory");
    }
    else
    {
        cPool = LEAFManager.getPool(poolName);
        if (cPool != null && theConnection != null) 
          cPool.giveBackConnection(theConnection);
    }
  }
  
}
