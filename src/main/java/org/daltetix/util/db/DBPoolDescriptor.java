/*
 * Holds the settings of one database connection pool read from a DBPOOL XML element, and uses them
 * to build, register and close a ConnectionPool. The constructor only parses attributes. initCPool
 * loads the driver, creates and initialises the pool and publishes it, and closeCPool flushes it
 * and withdraws it from the servlet context. The driver and pool fields are transient, so after
 * deserialisation only the settings remain and closeCPool does nothing until initCPool runs again.
 */
package org.daltetix.util.db;

import java.io.Serializable;
import java.sql.Driver;
import java.sql.SQLException;

import javax.servlet.ServletContext;

import org.daltetix.AbstractElementException;
import org.daltetix.ApplException;
import org.daltetix.LEAFManager;
import org.daltetix.log.Logger;
import org.w3c.dom.Element;

public class DBPoolDescriptor implements Serializable{

  private static final long serialVersionUID = -5283478159072917964L;

  /**
   * Name of the connection pool
   */
  private String cpTag;

  /**
   * The four size settings are bytes, so each attribute must parse within -128 to 127; a value of
   * "200" makes the constructor throw NumberFormatException.
   */
  private byte averageNumberOfUnusedConnections;

  private byte maximumNumberOfConnections;

  private byte securityThreshold;

  private byte capacityIncrement;

  private int refreshingRate;
  
  private int sleepingRate;

  /**
   * String used in the connection to the database (if TNS, specified in oranames, otherwise a jdbc connection string).
   */
  private String connectString;

  /**
   * String used to check the connection (e.g.: "SELECT 0 FROM DUAL" to check the connection to Oracle's DB).
   */
  private String checkString;

  /**
   * Name of the driver class that is needed in order to connect to the database.
   */
  private String driverClassString;

  /**
   * Driver used in order to get the connection to the DBMS.
   */
  transient private Driver dbDriver;

  /**
   * Set by initCPool once the pool object is built; null before that, which closeCPool checks.
   */
  private transient ConnectionPool elGestorCBDD;

  /**
   * Wraps the contents of an XML element with all the parameters required to create a connection pool.
   * @param nodoPool XML element containing the information of the connection pool.
   * @throws AbstractElementException
   */
  public DBPoolDescriptor (Element nodoPool) throws AbstractElementException{
    // The element name is compared ignoring case, so "dbpool" also passes. A size or rate
    // attribute that is not a number fails below with an unchecked NumberFormatException rather
    // than AbstractElementException.
    if (nodoPool.getNodeName().equalsIgnoreCase("DBPOOL")){
      cpTag=nodoPool.getAttribute("NAME");
      driverClassString=nodoPool.getAttribute("DRIVER_CLASS");
      checkString=nodoPool.getAttribute("CHECK_STRING");
      connectString=nodoPool.getAttribute("CONNECT_STRING");
      String tempString=nodoPool.getAttribute("UNUSED");
      averageNumberOfUnusedConnections=Byte.parseByte(tempString);
      tempString=nodoPool.getAttribute("MAXIMUM");
      maximumNumberOfConnections=Byte.parseByte(tempString);
      tempString=nodoPool.getAttribute("THRESHOLD");
      securityThreshold=Byte.parseByte(tempString);
      tempString=nodoPool.getAttribute("INCREMENT");
      capacityIncrement=Byte.parseByte(tempString);
      tempString=nodoPool.getAttribute("REFRESH_RATE");
      refreshingRate=Integer.parseInt(tempString);
      tempString=nodoPool.getAttribute("SLEEP_RATE");
      sleepingRate=Integer.parseInt(tempString);
    } else {
      throw new AbstractElementException("The XML node is not from the proper type:"+nodoPool.getNodeName()+"!=DBPOOL");
    }
  }

  public void initCPool(ServletContext theContext, Logger theLogger) throws ApplException{
    try{
      // The driver class is loaded by name and instantiated with its no-argument constructor;
      // checked failures here go through handleException.
      Class driverClass=Class.forName(driverClassString);
      dbDriver=(Driver)driverClass.newInstance();
      theLogger.logln("LOG_PRODUCTION","Initialising Connection pool ",cpTag," ...");
      theLogger.logln("LOG_DEBUGGING","  averageNumberOfUnusedConnections:",Byte.toString(averageNumberOfUnusedConnections));
      theLogger.logln("LOG_DEBUGGING","  maximumNumberOfConnections:",Byte.toString(maximumNumberOfConnections));
      theLogger.logln("LOG_DEBUGGING","  securityThreshold:",Byte.toString(securityThreshold));
      theLogger.logln("LOG_DEBUGGING","  capacityIncrement:",Byte.toString(capacityIncrement));
      theLogger.logln("LOG_DEBUGGING","  refreshingRate:",Integer.toString(refreshingRate));
      theLogger.logln("LOG_DEBUGGING","  sleepingRate:",Integer.toString(sleepingRate));
      elGestorCBDD= new ConnectionPool (averageNumberOfUnusedConnections,
                                                             maximumNumberOfConnections,
                                                             securityThreshold,
                                                             capacityIncrement,
                                                             refreshingRate,
                                                             sleepingRate,
                                                             dbDriver,
                                                             connectString,
                                                             checkString,
                                                             cpTag);
      elGestorCBDD.setLogger(theLogger);
      boolean initialised = elGestorCBDD.init();
      theContext.setAttribute(cpTag,elGestorCBDD);
      LEAFManager.addPool(cpTag,elGestorCBDD);
      theLogger.logln("LOG_PRODUCTION",cpTag," initialised!: ",Boolean.toString(initialised));
    } catch (SQLException e){handleException(e);
    } catch (ConnectionPoolException e){handleException(e);
    } catch (ClassNotFoundException e){handleException(e);
    } catch (InstantiationException e){handleException(e);
    } catch (IllegalAccessException e){handleException(e);
    }
  }

  /**
   * Always throws, wrapping the checked exception in an ApplException that keeps it as cause.
   * Unchecked exceptions, such as a ClassCastException from a class that is not a Driver, are not
   * caught and pass straight out of initCPool.
   */
  private void handleException(Exception e) throws ApplException{
    throw new ApplException("Error creacreating DB manager: "+e.getMessage(),e);
  }

  public void closeCPool(ServletContext theContext,Logger theLogger){
    // Any exception during flush or removal is logged rather than thrown, so closeCPool never
    // fails its caller; if flushPool throws, the context attribute stays in place.
    try{
      if (elGestorCBDD!=null){
        elGestorCBDD.flushPool();
        theContext.removeAttribute(cpTag);
        theLogger.logln("LOG_PRODUCTION","Cerrado el Connection pool ",cpTag);
      }
    } catch (Exception e){
      theLogger.log("LOG_ERRORS",e,"Error cerrando el Gestor de BDD ",e.getMessage());
    }
  }

  /**
   * Also the servlet context attribute key under which initCPool stores the pool.
   */
  public String getName(){
    return cpTag;
  }

  public byte getAverageNumberOfUnusedConnections(){
     return averageNumberOfUnusedConnections;
  }

  public byte getMaximumNumberOfConnections(){
     return maximumNumberOfConnections;
  }

  public byte getSecurityThreshold(){
     return securityThreshold;
  }

  public byte getCapacityIncrement(){
     return capacityIncrement;
  }

  public int getRefreshingRate(){
     return refreshingRate;
  }

}
