/*
 * Runs one or more SQLAction callbacks in a single transaction on a connection taken either from a
 * JNDI DataSource or from a ConnectionPool stored in the application map. executeAction and
 * executeActions both lead into executeTheActions. That method acquires the connection, hands it
 * to _executeActionWithConnection, and then closes it or gives it back to the pool. The failures
 * caught here are not rethrown; each is appended to the caller's error XMLNode, and that node's
 * contents also decide between commit and rollback.
 */
package org.daltetix.util;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.daltetix.LEAFManager;
import org.daltetix.util.db.ConnectionPool;
import org.daltetix.util.db.InvalidStateOfPoolException;
import org.daltetix.util.db.NoConnectionAvailableException;
import org.daltetix.xml.DefaultXMLSource;
import org.daltetix.xml.XMLNode;

public abstract class ConnectionManagementHelper
{
  /**
   * Unit of work run against the shared connection; an implementation reports problems by adding
   * elements to errorsXML or by throwing, and a commit of its own would escape the helper's later
   * rollback.
   */
  public static abstract class SQLAction
  {
    public abstract void perform(Map applicationMap, Connection theConnection, XMLNode parametersXML, XMLNode errorsXML);
  }
  //--------------------------------------------------------------------------------------------------------------------
  public static void executeAction(Map applicationMap, String connectionPoolName, SQLAction theAction, XMLNode parametersNode, XMLNode errorNode)
  {
    // A list of capacity one lets the single action go through the same path as a batch.
    List actionList = new ArrayList(1);
    actionList.add(theAction);
    executeTheActions(applicationMap, connectionPoolName, actionList, parametersNode, errorNode);
  }
  //--------------------------------------------------------------------------------------------------------------------
  public static void executeActions(Map applicationMap, String connectionPoolName, List actionList, XMLNode parametersNode, XMLNode errorNode)
  {
    executeTheActions(applicationMap, connectionPoolName, actionList, parametersNode, errorNode);
  }
  //--------------------------------------------------------------------------------------------------------------------
  public static void executeTheActions(Map applicationMap, String connectionPoolName, List actionList, XMLNode parametersNode, XMLNode errorNode)
  {
    // Stays null when acquiring fails, and the cleanup blocks check for that before closing or
    // returning it.
    Connection theConnection = null;
    //es un datasource?
    if(connectionPoolName.startsWith("DS:"))
    {
      //es un datasource
      try
      {
        Context ctx = new InitialContext();
        // Names with the "DS:" prefix are JNDI names: substring(3) drops the prefix, so
        // "DS:jdbc/Main" is looked up as "jdbc/Main", and a failed lookup lands in the
        // NamingException handler below.
        javax.sql.DataSource theDataSource = (javax.sql.DataSource)ctx.lookup(connectionPoolName.substring(3));
        try
        {
          //obtain the connection to the datasource
          theConnection = theDataSource.getConnection();
          // A SQLException here can come from getConnection or from setAutoCommit inside the
          // helper, and both are reported with the same "obtaining connection" message.
          _executeActionWithConnection(applicationMap, actionList, parametersNode, errorNode, theConnection);
        }
        catch(SQLException sqle)
        {
          errorNode.addElement(DefaultXMLSource.getErrorXMLNode("Error obtaining connection from pool " + connectionPoolName, sqle));
        }
        finally
        {
          try
          {
            if(theConnection != null)
            {
              theConnection.close();
            }
          }
          catch(Exception ex)
          {
            errorNode.addElement(DefaultXMLSource.getErrorXMLNode("Error closing datasource connection :" + ex.getMessage(), ex));
          }
        }
      }
      catch(NamingException ne)
      {
        //this is a LEAF error
        errorNode.addElement(DefaultXMLSource.getErrorXMLNode("ConnectionManagementHelper.DataSourceAccessProblem", ne));
      }
    }
    else
    {
      //es un pool normal y corriente
      ConnectionPool cPool = (ConnectionPool)applicationMap.get(connectionPoolName);
      if(cPool != null)
      {
        //pool was found
        try
        {
          // The pool's own exceptions for having no free connection or being in an invalid state
          // are both mapped to an SC_BAD_GATEWAY error element.
          theConnection = cPool.getConnection();
          _executeActionWithConnection(applicationMap, actionList, parametersNode, errorNode, theConnection);
        }
        catch(NoConnectionAvailableException ncaex)
        {
          errorNode.addElement(DefaultXMLSource.getErrorXMLNode("SC_BAD_GATEWAY", "No connection available at pool " + connectionPoolName + "."));
        }
        catch(InvalidStateOfPoolException e)
        {
          errorNode.addElement(DefaultXMLSource.getErrorXMLNode("SC_BAD_GATEWAY", "Connection pool " + connectionPoolName + " is in invalid state:" + e.getMessage()));
        }
        catch(SQLException sqle)
        {
          errorNode.addElement(DefaultXMLSource.getErrorXMLNode("Error obtaining connection from pool " + connectionPoolName, sqle));
          try
          {
            theConnection.close();
          }
          catch(Exception ex)
          {
            LEAFManager.getLogger().logln("LOG_ERRORS", "Error while closing a connection due to an error!");
          }
        }
        finally
        {
          try
          {
            if(cPool != null && theConnection != null)
            {
              // Pooled connections are handed back to the pool rather than closed, on success and
              // failure alike.
              cPool.giveBackConnection(theConnection);
            }
          }
          catch(Exception ex)
          {
            errorNode.addElement(DefaultXMLSource.getErrorXMLNode("Error returning connection to the pool:" + ex.getMessage(), ex));
          }
        }
      }
      else
      {
        //pool was not found!
        errorNode.addElement(DefaultXMLSource.getErrorXMLNode("ConnectionManagementHelper.PoolNotFound", "Connection pool was not found: " + connectionPoolName));
      }
    }
  }
  //--------------------------------------------------------------------------------------------------------------------
  private static void _executeActionWithConnection(Map applicationMap, List actionList, XMLNode parametersNode, XMLNode errorNode, Connection theConnection) throws SQLException
  {
    // With auto-commit off, all actions share one transaction, so they are committed or rolled
    // back together.
    theConnection.setAutoCommit(false);
    Iterator iterator = actionList.iterator();
    SQLAction anAction;
    while(iterator.hasNext())
    {
      anAction = (SQLAction)iterator.next();
      try
      {
        // An exception from one action is recorded and the loop goes on, so later actions still
        // run on the same connection before the rollback.
        anAction.perform(applicationMap, theConnection, parametersNode, errorNode);
      }
      catch(Exception ex)
      {
        errorNode.addElement(DefaultXMLSource.getErrorXMLNode("Error executiong action", ex));
      }
    }
    // The test covers every element in errorNode, including ones the caller added before this call
    // and ones actions added without throwing; any of them forces a rollback.
    if(!errorNode.isEmpty())
    {
      try
      {
        theConnection.rollback();
      }
      catch(SQLException sqle)
      {
        // A rollback failure is only logged; the error node already tells the caller of the
        // failure.
        LEAFManager.getLogger().log("LOG_ERRORS", sqle, "Error performing rollback of SQL connection.");
      }
    }
    else
    {
      try
      {
        // Commit runs only when no error was recorded; a commit failure is both logged and added
        // to errorNode so the caller sees it.
        theConnection.commit();
      }
      catch(SQLException sqle)
      {
        LEAFManager.getLogger().log("LOG_ERRORS", sqle, "Error performing commit of SQL connection.");
        errorNode.addElement(DefaultXMLSource.getErrorXMLNode("Error performing commit of SQL connection", sqle));
      }
    }
  }
}
