package org.daltetix.util.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import org.daltetix.LEAFManager;

/**
 * Thread that validates that the connection pool is correctly working.
 */
public class ConnectionPoolCentinel extends Thread{

  /**
   * Connection pool manager where the connections are stored.
   */
  ConnectionPool theConnectionPool;

  /**
   * Existance control of the thread. If it turns false, the thread finishes it's execution.
   */
  boolean goOn = true;

  /**
   * Constructor that initialize the main fields.
   * @param theName Name of the thread
   * @param theConnectionPool Asociated pool to the thread.
   */
  public ConnectionPoolCentinel(String theName, ConnectionPool theConnectionPool){
    super(theName);
    this.theConnectionPool = theConnectionPool;
    this.goOn = true;
    // Daemon, so this thread does not keep the JVM alive on its own.
    setDaemon(true);
  }

  /**
   * Main method of the thread. Checks, at every refreshing rate interval, the connections of the pool.
   */
  public void run(){
    while (goOn){
      try{
        //Comprobar los estados
        sleep(theConnectionPool.getRefreshingRate());
        // While the pool is sleeping, only checkWorkersList runs in each cycle.
        if (!theConnectionPool.isSleeping()){
          LEAFManager.getLogger().logln("LOG_POOL","Checking pool ",theConnectionPool.poolName,".");
          Vector checkedConnectionsVector = new Vector();
          boolean moreConnections = true;
          while (moreConnections){
            try {
              //Si la comprobación va bien porque llega hasta el final, seguirá intentando comprobar more connections.
              checkedConnectionsVector.addElement(theConnectionPool.getConnection(false,true,false,false));
            } catch (NoConnectionAvailableException e){
              moreConnections = false;
            } catch (InvalidStateOfPoolException e){
              moreConnections = false;
              // An invalid pool stops this thread once the current cycle finishes.
              goOn = false;
            }
          }
          Enumeration theCheckedConnections = checkedConnectionsVector.elements();
          while (theCheckedConnections.hasMoreElements()){
            theConnectionPool.giveBackConnection((Connection)theCheckedConnections.nextElement(),ConnectionPool.REVISITED);
          }
          synchronized(theConnectionPool.usedConnectionList){
            // A copy, as removing from the list while walking it would skip the next connection.
            Enumeration theUsedConnections = ((Vector)theConnectionPool.usedConnectionList.clone()).elements();
            while (theUsedConnections.hasMoreElements()){
              Connection usedConnection = (Connection)theUsedConnections.nextElement();
              boolean isClosedOrBroken = false;
              try{
                isClosedOrBroken = usedConnection.isClosed();
              } catch (SQLException e){
                // A connection whose isClosed() throws is treated as closed and dropped from the
                // used list.
                isClosedOrBroken = true;
              }
              if (isClosedOrBroken){
                theConnectionPool.usedConnectionList.removeElement(usedConnection);
              }
            }
          }

          // sleepingRate is in minutes. With sleepingRate 5, the pool is put to sleep 300000 ms
          // after its last request.
          Date timeOutDate = new Date(theConnectionPool.getLastRequestDate().getTime() + (theConnectionPool.sleepingRate * 60000L));
          if (timeOutDate.before(new Date())){
            theConnectionPool.sleep();
          }
          // When the pool has no idle connections, no used connections and no pending requests, it
          // is rebuilt.
          if (theConnectionPool.unusedConnectionStack.empty() && theConnectionPool.usedConnectionList.isEmpty() && theConnectionPool.getRequestConnNumber()==0){
            LEAFManager.getLogger().logln("LOG_POOL","Pool ",theConnectionPool.poolName," ran out of resources, trying to normalise.");
            theConnectionPool.normalisePool(true);
          }
        }
        // Runs every cycle, even while the pool is sleeping.
        theConnectionPool.checkWorkersList();
      } catch (InterruptedException e){
      }
    }
  }

  /**
   * Resets the goOn field so that the thread ends it's execution.
   */
  public void clear(){
    // Takes effect at the next loop check, which may be up to one refreshing-rate sleep later. An
    // interrupt only shortens the current sleep.
    goOn = false;
  }
}
