package org.daltetix.util.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Date;

import org.daltetix.LEAFManager;

/**
 * Worker thread for the ConnectionPool.<br>
 * Creates in the background the connections demanded by the connection pool.
 */
public class ConnectionPoolWorker extends Thread{

  /**
   * Connection pool asociated to the worker.
   */
  ConnectionPool theConnectionPool;

  /**
   * Number of connections that are demanded by the connection pool.
   */
  int numberOfConnections;

  /**
   * Date of the last creation of a connection.
   */
  Date lastCreationDate;


  /**
   * numberOfConnections is how many creation attempts run makes before the worker removes itself.
   */
  public ConnectionPoolWorker(String theName, ConnectionPool theConnectionPool, int numberOfConnections){
    super(theName);
    this.theConnectionPool = theConnectionPool;
    this.numberOfConnections = numberOfConnections;
    lastCreationDate = new Date();
    setDaemon(true);

  }

  public void run(){
    for (int i=0; i<numberOfConnections; i++){
      try{
        // refreshingRate is in milliseconds, so 30000 becomes a 30 s login timeout.
        // DriverManager's timeout applies JVM-wide.
        DriverManager.setLoginTimeout((int)(theConnectionPool.getRefreshingRate()/1000L));
        LEAFManager.getLogger().logln("LOG_POOL","Worker creating connection for the pool",theConnectionPool.poolName,".");
        Connection newConnection = DriverManager.getConnection(theConnectionPool.connectString);
        LEAFManager.getLogger().logln("LOG_POOL","Worker connection for the pool",theConnectionPool.poolName," created: ",theConnectionPool.getConnId(newConnection));
        theConnectionPool.giveBackConnection(newConnection,ConnectionPool.REQUESTED);
      } catch (Exception e){
        String heading = "Error ";
        // interrupted() also clears the thread's interrupt flag.
        if (interrupted()){
          heading = "Interrupted while ";
        }
        // A failed attempt is logged, and the loop continues with the next one.
        LEAFManager.getLogger().log("LOG_POOL",e,heading,"creating new connection for pool ",theConnectionPool.poolName);
        //Damos un null por si la última conexión necesitada se quedó esperando.
        theConnectionPool.giveBackConnection(null,ConnectionPool.REQUESTED);
      }
      // Updated after every attempt, whether it succeeded or failed.
      lastCreationDate = new Date();
    }
    // The worker leaves the pool's worker list only after all attempts are done.
    theConnectionPool.removeWorkerFromList(this);
  }

  protected Date getLastCreationDate(){
    return lastCreationDate;
  }
}
