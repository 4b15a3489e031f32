package org.daltetix.util.db;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;

import org.daltetix.log.Logger;

/** This is a connection pool object.
*/
public class ConnectionPool {

	/**
	 * These are the values for the wasBeing argument of giveBackConnection. USED and REVISITED
	 * connections must be in the used list, while REQUESTED ones come from pool workers and are
	 * not.
	 */
	public static final String USED="USED";
	public static final String REQUESTED="REQUESTED";
	public static final String REVISITED="REVISITED";

	/** Max number of times a connection is being used, after those the connection will be destroyed and replaced 
		by a new connection
	 **/
	public static final int MAX_USES=50; 
	
	/** Flushed
	*/
	boolean flushed=true;

	/** Sleeping
	*/
	boolean sleeping=false;

	/** Sleeping rate in milis
	*/
	int sleepingRate=1;

	/** Average number of unused connections
	*/
	byte averageNumberOfUnusedConnections = 1;

	/** Maximum number of connections
	*/
	byte maximumNumberOfConnections = 1;

	/** Security threshold. This could be seen as the minimum number of 
		unused connections.
	*/
	byte securityThreshold = 0;

	/** Capacity increment of the pool in units we will expand when we add more connections to the pool
	*/
	byte capacityIncrement = 1;

	/** Refreshing rate. How often can we get a new connection from the pool in milis
	*/
	long refreshingRate = 60000;

	/** The DB driver object
	*/
	Driver dbDriver;

	/** The connection string following the JDBC standard
	*/
	String connectString;

	/** This is the check string to validate connections, if set to null it will not be used
	*/
	final String checkString;

	/** Stack with unused connections
	*/
	Stack unusedConnectionStack = null;

	/** List of the used connections 
	*/
	Vector usedConnectionList = null;

	/** Connection use counts
	*/
	Map usedConnectionCount=null;

	/** Check Connections before retrieving them from the pool
	*/
	boolean checkConnections = false;

	/** Date when the last request was done to the pool
	 */
	Date lastRequestDate;

	/** ConnectionPoolCentinel
	 */
	ConnectionPoolCentinel theConnectionPoolCentinel;

	/** ConnectionPoolCentinel thread list, for workers.
	 */
	List poolWorkersList;

	/** Number of connections requested from the workers and not yet given back to the pool
	 */ 
	byte requestConnNumber=0;

	/** Creates a connection pool.
		@param dbDriver Database driver 
		@param connectString Connection String in JDBC format.
		@param checkString Check string to verify the connection, if set to null it is not being used
		@param poolName Name of the pool.
	 */
	public ConnectionPool(Driver dbDriver, String connectString, String checkString, String poolName)
	{
		this.dbDriver=dbDriver;
		this.connectString=connectString;
		this.poolName=poolName;
		
		poolWorkersList=new ArrayList();
		
		// A blank or whitespace-only check string counts as none, so no test query is ever run.
		if(checkString!=null && checkString.trim().length()==0)
			this.checkString=null;
		else
			this.checkString=checkString;

		flushed=true;
		sleeping=false;
		unusedConnectionStack = new Stack();
		usedConnectionList = new Vector();
		usedConnectionCount = new HashMap();
	}

	/** Creates a connection pool.<P>
		The init method must be called after using this constructor.
		@param averageNumberOfUnusedConnections Average number of unused connections that the pool must manege
		@param maximumNumberOfConnections Maximum number of connections of the pool
		@param securityThreshold Number of pool connections that the pool considers bottom level (security)
		@param capacityIncrement Number of connections to increase the pool when we reach the security threshold
		@param refreshingRate Refreshing rate (in milis) of the pool
		@param sleepingRate Rate in milis to refresh the pool while we are sleeping.
		@param dbDriver Database driver 
		@param connectString Connection String in JDBC format.
		@param checkString Check string to verify the connection, if set to null it is not being used
		@param poolName Name of the pool.
		@throws NotCoherentDataException When some data is inconsistent.
	 */
	public ConnectionPool(byte averageNumberOfUnusedConnections,
										byte maximumNumberOfConnections,
										byte securityThreshold,
										byte capacityIncrement,
										int refreshingRate,
										int sleepingRate,
										Driver dbDriver, String connectString, String checkString, String poolName)
		throws NotCoherentDataException
	{
		// The delegated constructor creates the collections. If setParams then rejects the values,
		// construction fails.
		this(dbDriver, connectString, checkString, poolName);

		setParams(averageNumberOfUnusedConnections,
						maximumNumberOfConnections,
						securityThreshold,
						capacityIncrement,
						refreshingRate);
		this.sleepingRate=sleepingRate;
		requestConnNumber=0;
	}

	/** Set the pool parameters.
		@param averageNumberOfUnusedConnections Average number of unused connections that the pool must manege
		@param maximumNumberOfConnections Maximum number of connections of the pool
		@param securityThreshold Number of pool connections that the pool considers bottom level (security)
		@param capacityIncrement Number of connections to increase the pool when we reach the security threshold
		@param refreshingRate Refreshing rate (in milis) of the pool
		@throws NotCoherentDataException When some data is inconsistent.
	 */
	public synchronized void setParams(byte averageNumberOfUnusedConnections,
											byte maximumNumberOfConnections,
											byte securityThreshold,
											byte capacityIncrement,
											int refreshingRate)
		throws NotCoherentDataException
	{
		// These are the rules the parameters must keep: securityThreshold <= average <= maximum,
		// capacityIncrement <= maximum - securityThreshold, and refreshingRate >= 1000 ms. With
		// maximum 10 and threshold 2, the increment may be at most 8.
		if(averageNumberOfUnusedConnections >= securityThreshold &&
			averageNumberOfUnusedConnections <= maximumNumberOfConnections &&
			capacityIncrement <= (maximumNumberOfConnections-securityThreshold) &&
			refreshingRate >= 1000)
		{
			this.averageNumberOfUnusedConnections=averageNumberOfUnusedConnections; 
			this.maximumNumberOfConnections=maximumNumberOfConnections;
			this.securityThreshold=securityThreshold;
			this.capacityIncrement=capacityIncrement;
			this.refreshingRate=refreshingRate; 
		}
		else
		{
				System.err.println("averageNumberOfUnusedConnections:"+averageNumberOfUnusedConnections);
				System.err.println("securityThreshold:"+securityThreshold);
				System.err.println("maximumNumberOfConnections:"+maximumNumberOfConnections);
				System.err.println("capacityIncrement:"+capacityIncrement);
				System.err.println("refreshingRate:"+refreshingRate);

			throw new NotCoherentDataException("Values not correct. Must be:"+
												"averageNumberOfUnusedConnections >= securityThreshold && "+
												"averageNumberOfUnusedConnections <= maximumNumberOfConnections && "+
												"capacityIncrement <= (maximumNumberOfConnections - securityThreshold) && "+
												"refreshingRate >= 1000");
		}
	}

	/** Initialise the pool 
	 */
	public synchronized boolean init()
		throws SQLException,
				InvalidStateOfPoolException
	{
		// Returns true only if a test connection could be opened and closed.
		boolean checked=false; 

		if(theLogger!=null)
			theLogger.logln("LOG_POOL","Pool ",poolName," is being initialised.");

		// init is only allowed on a flushed pool. Calling it again without flushPool throws.
		if(flushed)
		{
			// remove everything
			unusedConnectionStack.removeAllElements();
			usedConnectionList.removeAllElements();
			usedConnectionCount.clear();
			clearWorkersList();

			// Registers the driver so DriverManager.getConnection can resolve connectString.
			// flushPool deregisters it.
			DriverManager.registerDriver(dbDriver);

			// Just in case...
			DriverManager.setLoginTimeout((int)(refreshingRate/1000));

			// Checking pool
			if(theLogger!=null)
				theLogger.logln("LOG_POOL","Pool ",poolName," is being checked...");

            try
            {
				// The login timeout is in whole seconds, derived from refreshingRate by integer
				// division: 60000 ms gives 60 s and 1500 ms gives 1 s.
				DriverManager.setLoginTimeout((int)(refreshingRate/1000));
				Connection newConnection=DriverManager.getConnection(connectString);
				newConnection.close();
                checked=true;
				if(theLogger!=null)
					theLogger.logln("LOG_POOL","Pool ",poolName," checked!.");
            }
            catch(SQLException e)
            {
				if(theLogger!=null)
					theLogger.logln("LOG_ERRORS","Pool ",poolName," is wrong!:",e.getMessage());
            }
			// The pool becomes usable even if the test connection failed. In that case no
			// connections are requested, so a waiting getConnection throws instead of blocking.
			flushed=false;
			lastRequestDate=new java.util.Date();

			// On a fresh pool the idle stack is empty, so this requests
			// averageNumberOfUnusedConnections connections whenever maximumNumberOfConnections is
			// above zero.
			if(checked)
				normalisePool(true);

			// Create and start the centinel thread
			theConnectionPoolCentinel=new ConnectionPoolCentinel("TheCentinel",this);
			theConnectionPoolCentinel.start();
		}
		else
			throw new InvalidStateOfPoolException("Pool already initialized.");

		return checked;
	}

	/** Get a connection from the pool.
		@return The corresponding connection object.
		@exception NoConnectionAvailableException Thrown when the pool doesn't have any king of immediately available connections.
		@exception InvalidStateOfPoolException Pool is Flushed!
	 */
	public synchronized Connection getConnection()
		throws NoConnectionAvailableException,
				InvalidStateOfPoolException
	{
		return getConnection(true,checkConnections,true);
	}

	/** Get a connection from the pool is not flushed
		@param wait If true it will wait until a new connection is available when the pool doesn't have any king of immediately available connections.
		@return The corresponding connection object.
		@exception NoConnectionAvailableException Thrown when the wait parameter is false and the pool doesn't have any connection available . 
		@exception InvalidStateOfPoolException Pool is Flushed!
	 */
	public synchronized Connection getConnection(boolean wait)
		throws NoConnectionAvailableException,
				InvalidStateOfPoolException
	{
		return getConnection(wait,checkConnections);
	}

	/** Get a connection from the pool is not flushed
		@param wait If true it will wait until a new connection is available when the pool doesn't have any king of immediately available connections.
		@param forceTest Force connection to be tested before being supplied by the pool.
		@return The corresponding connection object.
		@exception NoConnectionAvailableException Thrown when the wait parameter is false and the pool doesn't have any connection available . 
		@exception InvalidStateOfPoolException Pool is Flushed!
	 */
	public synchronized Connection getConnection(boolean wait, boolean forceTest)
		throws NoConnectionAvailableException,
				InvalidStateOfPoolException
	{
		return getConnection(wait,forceTest,true);
	}

	/** Get a connection from the pool is not flushed
		@param wait If true it will wait until a new connection is available when the pool doesn't have any king of immediately available connections.
		@param forceTest Force connection to be tested before being supplied by the pool.
		@param testThreshold Normalise the pool after supplying the connection.
		@return The corresponding connection object.
		@exception NoConnectionAvailableException Thrown when the wait parameter is false and the pool doesn't have any connection available . 
		@exception InvalidStateOfPoolException Pool is Flushed!
	 */
	public synchronized Connection getConnection(boolean wait, boolean forceTest, boolean testThreshold)
		throws NoConnectionAvailableException,
				InvalidStateOfPoolException
	{
		return getConnection(wait,forceTest,testThreshold,true);
	}

	/** Get a connection from the pool is not flushed
		@param wait If true it will wait until a new connection is available when the pool doesn't have any king of immediately available connections.
		@param forceTest Force connection to be tested before being supplied by the pool.
		@param testThreshold Normalise the pool after supplying the connection.
		@param affectLastAcces The connection is accesed but this counts as a connection request, set to false when this is not a real
			connection request.
		@return The corresponding connection object.
		@exception NoConnectionAvailableException Thrown when the wait parameter is false and the pool doesn't have any connection available,
			when the DB is not responding or when a new connection could not be created. 
		@exception InvalidStateOfPoolException Pool is Flushed!
	 */
	public synchronized Connection getConnection(boolean wait, boolean forceTest, boolean testThreshold, boolean affectLastAcces)
		throws NoConnectionAvailableException,
				InvalidStateOfPoolException
	{
		Connection theConnection = null;

		if(!flushed)
		{
			if(!sleeping)
			{
				if(theLogger!=null)
					theLogger.logln("LOG_POOL_DEBUG",
										"Connection requested from Pool ",poolName,
										":(UNUSED=",Integer.toString(unusedConnectionStack.size()),
										",US=",Integer.toString(usedConnectionList.size()),
										",REQ=",Byte.toString(requestConnNumber),
										",wait=",Boolean.toString(wait),
										")");

				// controlamos que ha2ya conexiones que suministrar
				while(unusedConnectionStack.empty())
				{
					if(!wait)
						throw new NoConnectionAvailableException("No connection available");
					else
					{
						try
						{
							// Nothing idle, nothing handed out and nothing pending means no
							// connection can ever be returned. The call fails here instead of
							// waiting forever.
							if(unusedConnectionStack.empty() && usedConnectionList.isEmpty() && requestConnNumber == 0)
								throw new NoConnectionAvailableException("No connection available, DB is probably not responding");
							else
								wait(refreshingRate);
						}
						catch(java.lang.InterruptedException e)
						{
						}
					}
				}

				// Si hay conexiones
				boolean returnConn=false;

				// Stops at the first connection that passes the test. Each failing one is closed
				// and forgotten, not put back, until the stack runs out.
				while(!returnConn && !unusedConnectionStack.empty())
				{
					// get Connection
					theConnection=(Connection)unusedConnectionStack.remove(0);
					returnConn=true;

					// See the setting and if we have a check string
					if(forceTest && checkString!=null)
					{
						returnConn=false;

						// Test the connection
						try
						{
							Statement testStatement=theConnection.createStatement();
							testStatement.execute(checkString);
							testStatement.close();
							returnConn=true;
						}
						catch(SQLException e)
						{
							if(theLogger!=null)
								theLogger.logln("LOG_POOL","Connection broken inside the Pool ",poolName,", error:",e.getMessage());
							try
							{
								usedConnectionCount.remove(theConnection);
								theConnection.close();
							}
							catch(SQLException ex)
							{
								// If close fails, the reference is dropped anyway and the loop
								// tries the next idle connection.
								theConnection=null;
							}
						}
					}
				}
 
				// Every idle connection failed its test, so a new one is opened directly with the
				// same login timeout.
				if(!returnConn)
				{
					// create new connection
					try
					{
						DriverManager.setLoginTimeout((int)(refreshingRate/1000));
						theConnection=DriverManager.getConnection(connectString);
					}
					catch(SQLException e)
					{
						throw new NoConnectionAvailableException("Couldn't create a new Connection."+e.getMessage(),e); 
					}
				}
			}
			else
			{
				// A sleeping pool holds no idle connections. The first request opens one directly
				// and wakes the pool.
				try
				{
					DriverManager.setLoginTimeout((int)(refreshingRate/1000));
					theConnection=DriverManager.getConnection(connectString);
					sleeping=false;
				}
				catch(SQLException e)
				{
					throw new NoConnectionAvailableException("Couldn't create a new Connection."+e.getMessage(),e); 
				}
			}

			// now add the connection to the used list
			usedConnectionList.addElement(theConnection);

			// Normalise the pool
			if(testThreshold)
				normalisePool(false);

			// Set the last request date
			if(affectLastAcces)
				lastRequestDate=new java.util.Date();

			if(theLogger!=null)
			{
				String logLevel="LOG_POOL";

				// Requests that do not wait are logged at debug level only.
				if(!wait)
					logLevel="LOG_POOL_DEBUG";

				theLogger.logln(logLevel,
									"Connection returned from Pool ",poolName,
									":(UN=",
										Integer.toString(unusedConnectionStack.size()),
										",US=",Integer.toString(usedConnectionList.size()),
										",REQ=",Byte.toString(requestConnNumber),
									"):",
										getConnId(theConnection));
			}
		}
		else
			throw new InvalidStateOfPoolException("Pool not initialized.");

		return theConnection;
	}

	/** Returns the specified connection to the stack of unused connections.
		@param theConnection Connection to give back.
	 */
	public synchronized void giveBackConnection(Connection theConnection)
	{
		// Callers returning a connection they obtained from getConnection use USED, which also
		// counts the use.
		giveBackConnection(theConnection,USED);
	}

	/** Returns the specified connection to the stack of unused connections.
		@param theConnection Connection to give back.
		@param wasBeing Used for connections that were not used. Never use it otherwise, values: USED, REVISITED, REQUESTED 
	 */
	public synchronized void giveBackConnection(Connection theConnection, String wasBeing)
	{
		Connection tempConnection=theConnection;

		// If it is not null... since null is evil
		if(tempConnection != null)
		{
			if(theLogger!=null)
				theLogger.logln("LOG_POOL_DEBUG",
									"Connection being ",wasBeing," returned to the Pool ",poolName,":(UN=",
									Integer.toString(unusedConnectionStack.size()),
									",US=",Integer.toString(usedConnectionList.size()),
									",REQ=",Byte.toString(requestConnNumber),
									"):",
									getConnId(tempConnection));

			// It must be in the used connections list
			boolean wasRemoved=true;

			// Since the requested ones were not in the used connection list, this is for the dropped ones really.
			if((wasBeing.equals(USED) || wasBeing.equals(REVISITED)) && tempConnection!=null)
			{
				// wasRemoved is false when the connection was not in the used list, for example
				// after it was already returned or after resetUsedConnections. Such a connection
				// is closed below as a duplicate rather than pushed onto the stack a second time.
				wasRemoved=usedConnectionList.removeElement(tempConnection);
		
				// Count the uses of the connection.
				if(wasBeing.equals(USED))
				{
					// Each USED return adds one to this connection's count. The return that brings
					// it to MAX_USES, the 50th, closes it and opens a fresh one that has no count
					// entry yet. If the fresh one cannot be opened, tempConnection is left closed
					// or null and is dropped as broken below.
					Integer usedCount=(Integer)usedConnectionCount.get(tempConnection);
					if(usedCount==null)
						usedCount=1;
					else
						usedCount=usedCount.intValue()+1;

					if(usedCount.intValue() >= MAX_USES)
					{
						// Change the connection
						if(theLogger!=null)
							theLogger.logln("LOG_POOL","Connection has been used too many times, it will be removed and replaced:",getConnId(tempConnection));

						try
						{
							usedConnectionCount.remove(tempConnection);
							tempConnection.close();
						}
						catch(SQLException ex)
						{
							tempConnection=null;
						}

						try
						{
							DriverManager.setLoginTimeout((int)(refreshingRate/1000));
							tempConnection=DriverManager.getConnection(connectString);
						}
						catch(SQLException e)
						{
							if(theLogger!=null)
								theLogger.log("LOG_POOL",e,"Connection could not be replaced.");
						}
					}
					else
						usedConnectionCount.put(tempConnection,usedCount);
				}

				if(theLogger!=null)
					theLogger.logln("LOG_POOL_DEBUG",
										"Connection removed from the used list of the Pool ",poolName,":(UN=",
										Integer.toString(unusedConnectionStack.size()),
										",US=",Integer.toString(usedConnectionList.size()),
										",REQ=",Byte.toString(requestConnNumber),
										"):",
										Boolean.toString(wasRemoved),
										":",
										getConnId(tempConnection));
			}
			else if(wasBeing.equals(REQUESTED))
				requestConnNumber--;

			try
			{
				if(tempConnection!=null && !tempConnection.isClosed())
				{
					// Ok this is only for the CONNECTION_REVISITED situation, here we want to discard some of the connections
					// If the ussage was not CONNECTION_REVISITED this is not used
					if((unusedConnectionStack.size()>=averageNumberOfUnusedConnections && wasBeing.equals(REVISITED)) ||
						flushed)
					{
						if(theLogger!=null)
							theLogger.logln("LOG_POOL","Connection extra discarded from the Pool ",poolName,":(UN=",Integer.toString(unusedConnectionStack.size()),",US=",Integer.toString(usedConnectionList.size()),",REQ=",Byte.toString(requestConnNumber),"):",getConnId(tempConnection));
 
						// Remove it from the number of uses
						usedConnectionCount.remove(tempConnection);
						// we can close it now.
						tempConnection.close();
						// to avoid pushing it again into the stack
						tempConnection=null;
					}
					else
					{
						if(wasRemoved)
						{
							//the connection is fine put it back to the stack
							unusedConnectionStack.push(tempConnection);

							if(theLogger!=null)
								theLogger.logln("LOG_POOL_DEBUG","Connection pushed back to the Pool ",poolName,":(UN=",Integer.toString(unusedConnectionStack.size()),",US=",Integer.toString(usedConnectionList.size()),",REQ=",Byte.toString(requestConnNumber),"):"+getConnId(tempConnection));
						}
						else
						{
							if(theLogger!=null)
								theLogger.logln("LOG_POOL","Duplicate connection discarded from the Pool ",poolName,":(UN=",Integer.toString(unusedConnectionStack.size()),",US=",Integer.toString(usedConnectionList.size()),",REQ=",Byte.toString(requestConnNumber),"):",getConnId(tempConnection));

							// we can close it now.
							tempConnection.close();
							tempConnection=null;
						}
					}
				}
				else
				{
					// the connection is null or closed, discard it
					if(theLogger!=null)
						theLogger.logln("LOG_POOL","Connection broken discarded from the Pool ",poolName,":(UN="+Integer.toString(unusedConnectionStack.size()),",US=",Integer.toString(usedConnectionList.size()),",REQ=",Byte.toString(requestConnNumber),"):",getConnId(tempConnection));

					// Remove it from the number of uses
					if(tempConnection != null)
						usedConnectionCount.remove(tempConnection);

					// forget it
					tempConnection=null;

					// A broken USED or REVISITED connection leaves a gap, so a refill is
					// considered. A REQUESTED one is not refilled here.
					if(!wasBeing.equals(REQUESTED))
						normalisePool(false);
				}
			}
			catch(SQLException e)
			{
				// Any failure here, including a null reference, just drops the connection.
				try
				{
					if(!tempConnection.isClosed())
					{
						usedConnectionCount.remove(tempConnection);
						tempConnection.close();
					}
					tempConnection=null;
				}
				catch(Exception ex)
				{
					tempConnection=null;
				}
			}
			finally
			{
				//wake up a thread waiting for connections
				notify();
			}
		}
		else
		{
			// A worker could not open a requested connection. Decrementing the count lets
			// normalisePool request again and lets getConnection detect an unresponsive database.
			if(tempConnection==null && wasBeing.equals(REQUESTED))
			{
				requestConnNumber--;

				if(theLogger!=null)
					theLogger.logln("LOG_POOL",
									"Requested connection could not be created for Pool ",poolName,
									":(UN=",Integer.toString(unusedConnectionStack.size()),
									",US=",Integer.toString(usedConnectionList.size()),
									",REQ=",Byte.toString(requestConnNumber),
									")");

			}
		}
	}

	/** Flushes the pool. 
		@throws SQLException Something got wrong while closing the unused connections
	 */
	public synchronized void flushPool()
		throws SQLException,
				InvalidStateOfPoolException
	{
		if(!flushed)
		{
			// First remove the Centinel
			theConnectionPoolCentinel.clear();

			// Now remove the connections from the stack
			while(!unusedConnectionStack.isEmpty())
				((Connection)unusedConnectionStack.pop()).close();

			// Now remove the connections from the used list
			usedConnectionList.removeAllElements();
			usedConnectionCount.clear();

			// remove all the workers still working
			clearWorkersList();

			// Deregister the driver
			DriverManager.deregisterDriver(dbDriver); 
			// Only a flushed pool can be initialised again.
			flushed=true;
			if(theLogger!=null)
				theLogger.logln("LOG_POOL","Pool ",poolName," flushed");
		}
		// else nothing, the pool is already flushed
	}

	/** Cleans the worker lis of the connection pool.
	 */
	private void clearWorkersList()
	{
		// Guarded by the list's own monitor, not the pool's, because workers add and remove
		// themselves through this list too.
		synchronized(poolWorkersList)
		{
			if(theLogger!=null)
				theLogger.logln("LOG_POOL","Clearing workers list from the Pool ",poolName,":(Size=",Integer.toString(poolWorkersList.size()),")");
			
			Iterator i=poolWorkersList.iterator();
	
			while(i.hasNext())
			{
				ConnectionPoolWorker aWorker=(ConnectionPoolWorker)i.next();
				aWorker.interrupt();
			}

			poolWorkersList.clear();
		}
	}

	/** Adds a worker to the worker list of the connection pool.
	 */
	protected void addWorkerToList(ConnectionPoolWorker aWorker)
	{
		synchronized(poolWorkersList)
		{
			poolWorkersList.add(aWorker);

			if(theLogger!=null)
				theLogger.logln("LOG_POOL","Added worker to the Pool ",poolName,":(Size=",Integer.toString(poolWorkersList.size()),"):",aWorker.toString());
		}
	}

	/** Removes a worker from the worker list of the connection pool.
	 */
	protected void removeWorkerFromList(ConnectionPoolWorker aWorker)
	{
		synchronized(poolWorkersList)
		{
			poolWorkersList.remove(aWorker);

			if(theLogger!=null)
				theLogger.logln("LOG_POOL","Removed worker from the Pool ",poolName,":(Size=",Integer.toString(poolWorkersList.size()),"):",aWorker.toString());
		}
	}

	/** Check the workers that are still working and interrupts the ones that are not responding.
	 */
	protected void checkWorkersList()
	{
		Date now = new Date();

		if(theLogger!=null)
			theLogger.logln("LOG_POOL","Checking workers list from the Pool ",poolName,":(Size=",Integer.toString(poolWorkersList.size()),")");

		synchronized(poolWorkersList)
		{
			Iterator i=poolWorkersList.iterator();
			while(i.hasNext())
			{
				ConnectionPoolWorker aWorker=(ConnectionPoolWorker)i.next();
	
				// Now check date for all the workers, if exaduced, interrupts them
				if((aWorker.getLastCreationDate().getTime()+refreshingRate) < now.getTime())
				{
					if(theLogger!=null)
						theLogger.logln("LOG_POOL","Interrupting lazy worker from the Pool ",poolName,":(Size=",Integer.toString(poolWorkersList.size()),"):",aWorker.toString());
					aWorker.interrupt();
				}
			}
		}
	}

	/** Gets the pool to sleep!
	 */
	public synchronized void sleep()
	{
		Connection theConnection=null;

		// Closes all the unused connections
		while(!unusedConnectionStack.isEmpty())
		{
			try
			{
				theConnection=(Connection)unusedConnectionStack.pop();
				theConnection.close();
			}
			catch(SQLException e)
			{
				if(theLogger!=null)
					theLogger.logln("LOG_POOL","Error closing a connection when getting to sleep the pool ",poolName,":",getConnId(theConnection),":",e.getMessage());
			}
			finally
			{
				// Remove it from the number of uses
				usedConnectionCount.remove(theConnection);
			}
		}

		// Now the pool is asleep
		sleeping=true;
	}

	/** Reset the used connection list
	 */
	public synchronized void resetUsedConnections()
	{
		// After this, USED or REVISITED returns are not found in the list and are closed as
		// duplicates.
		usedConnectionList.removeAllElements();
	}

	/** Checks if the pool is flushed or not.
		@return Returns a boolean indicating whereas if the pool is flushed or not.
	 */
	public synchronized boolean isUsable()
	{
		return !flushed;
	}

	/** Get the number of unused connections in the pool.
		@return The number of unused connections in the pool
	 */
	public synchronized byte getNumberOfUnusedConnections()
	{
		return (byte)unusedConnectionStack.size();
	}

	/** Get the number of used connections in the pool.
		@return The number of used connections in the pool
	 */
	public synchronized byte getUsedConnections()
	{
		return (byte)usedConnectionList.size();
	}

	/** Get the database driver of the pool.
		@return The driver.
	 */
	public Driver getDBDriver()
	{
		return dbDriver;
	}

	/** Get the check connection boolean.
		@return The flag whereas the connections must be check before being given by the pool.
	 */
	public synchronized boolean areConnectionsCheked()
	{
		return this.checkConnections;
	}

	/** Set check connection boolean.
		@param checkConnections This flag indicates whereas the connections must be check before being given by the pool.
	 */
	public synchronized void setCheckConnections(boolean checkConnections)
	{
		this.checkConnections=checkConnections;
	}

	/** Get the average number of unused connections.
		@return The average number of unused connections.
	 */
	public synchronized byte getAverageNumberOfUnusedConnections()
	{
		return this.averageNumberOfUnusedConnections;
	}

	/** Set the average number of unused connections.
		@param averageNumberOfUnusedConnections The average number of unused connections.
		@throws NotCoherentDataException Indicates that the data we are trying to set-up is not coherent.
	 */
	public synchronized void setAverageNumberOfUnusedConnections(byte averageNumberOfUnusedConnections)
		throws NotCoherentDataException
	{
		// Here the average must be strictly above securityThreshold, whereas setParams also
		// accepts equality.
		if(averageNumberOfUnusedConnections > securityThreshold &&
			averageNumberOfUnusedConnections <= maximumNumberOfConnections)
		{
			this.averageNumberOfUnusedConnections=averageNumberOfUnusedConnections;
		}
		else
			throw new NotCoherentDataException("minimumNumberOfConnections must be smaller than or equal to "+
				"maximumNumberOfConnections and must be bigger than securityThreshold");
	}

	/** Get the maximum number of the connections.
		@return The maximum of unused connections.
	 */
	public synchronized byte getMaximumNumberOfConnections()
	{
		return this.maximumNumberOfConnections;
	}

	/** Set the maximum number of connections.
		@param maximumNumberOfConnections The maximum number of connections
		@throws NotCoherentDataException Indicates that the data we are trying to set-up is not coherent.
	 */
	public synchronized void setMaximumNumberOfConnections(byte maximumNumberOfConnections)
		throws NotCoherentDataException
	{
		if(maximumNumberOfConnections >= averageNumberOfUnusedConnections)
		{
			this.maximumNumberOfConnections=maximumNumberOfConnections;
		}
		else
			throw new NotCoherentDataException("maximumNumberOfConnections must be bigger than or equal to "+
				"averageNumberOfUnusedConnections");
	}

	/** Get the security threshold of the connections.
		@return The security threshold of unused connections.
	 */
	public synchronized byte getSecurityThreshold()
	{
		return this.securityThreshold;
	}

	/** Set the security threshold of the connections.
		@param securityThreshold The security threshold of unused connections.
		@throws NotCoherentDataException Indicates that the data we are trying to set-up is not coherent.
	 */
	public synchronized void setSecurityThreshold(byte securityThreshold)
		throws NotCoherentDataException
	{
		if(securityThreshold < averageNumberOfUnusedConnections)
		{
			this.securityThreshold=securityThreshold;
		}
		else
			throw new NotCoherentDataException("securityThreshold must be smaller than averageNumberOfUnusedConnections");
	}

	/** Get the capacity increment threshold of the connections.
		@return The capacity increment threshold of unused connections.
	 */
	public synchronized byte getCapacityIncrement()
	{
		return this.capacityIncrement;
	}

	/** Set the capacity increment threshold of the connections.
		@param capacityIncrement The capacity increment threshold of unused connections.
		@throws NotCoherentDataException Indicates that the data we are trying to set-up is not coherent.
	 */
	public synchronized void setCapacityIncrement(byte capacityIncrement)
		throws NotCoherentDataException
	{
		// Checked against the current maximum and threshold. Set those first when changing several
		// parameters.
		if(capacityIncrement <= maximumNumberOfConnections-securityThreshold)
		{
			this.capacityIncrement=capacityIncrement;
		}
		else
			throw new NotCoherentDataException("capacityIncrement must be smaller than or equal to maximumNumberOfConnections "+
				"minus securityThreshold");
	}

	/** Get the refreshing rate (in ms.) in which the connections are marked to be used.
		@return The refreshing rate in milis.
	 */
	public synchronized long getRefreshingRate()
	{
		return this.refreshingRate;
	}

	/** getLastRequestDate
	 */
	public synchronized java.util.Date getLastRequestDate()
	{
		// A copy is returned so callers cannot change the pool's date.
		return (java.util.Date)this.lastRequestDate.clone();
	}

	/** isSleeping
	 */
	public synchronized boolean isSleeping()
	{
		return this.sleeping;
	}

	/** getRequestConnNumber
	 */
	public synchronized byte getRequestConnNumber()
	{
		return this.requestConnNumber;
	}

	/** Set the refreshing rate .
		@param refreshingRate The refreshing rate in milis.
	 */
	public synchronized void setRefreshingRate(long refreshingRate)
		throws NotCoherentDataException
	{
		if(refreshingRate >= 1000)
		{
			this.refreshingRate=refreshingRate;
		}
		else
			throw new NotCoherentDataException("refreshingRate must be at least 1000");
	}

	/** toString
	 */
	@Override
	public synchronized String toString()
	{
		StringBuilder theSB=new StringBuilder("ConnectionPool:");

		theSB.append(":checkConnections="+this.checkConnections);
		theSB.append(":usedConnections="+this.usedConnectionList.size());
		theSB.append(":unusedConnections="+this.unusedConnectionStack.size());

		theSB.append(":refreshingRate="+this.refreshingRate);
		theSB.append(":capacityIncrement="+this.capacityIncrement);
		theSB.append(":securityThreshold="+this.securityThreshold);
		theSB.append(":maximumNumberOfConnections="+this.maximumNumberOfConnections);
		theSB.append(":averageNumberOfUnusedConnections="+this.averageNumberOfUnusedConnections);

		theSB.append(":sleepingRate="+this.sleepingRate);
		theSB.append(":sleeping="+this.sleeping);
		theSB.append(":flushed="+this.flushed);

		return theSB.toString();
	}

	/** Normalize the pool.
		@param initalize this indicates whereas it is a pool initialization operation or not.
	 */
	synchronized void normalisePool(boolean initalize)
	{
		if(theLogger!=null)
			theLogger.logln("LOG_POOL_DEBUG",
								"Normalising Pool ",poolName,
								":(UN=",Integer.toString(unusedConnectionStack.size()),
								",US=",Integer.toString(usedConnectionList.size()),
								",REQ=",Byte.toString(requestConnNumber),") ",
								"initalize=",Boolean.toString(initalize));

		// Get the numbers of different connections
		int unusedConnectionsNumber=unusedConnectionStack.size();
		int usedConnectionsNumber=usedConnectionList.size();
		int connectionsNumber=unusedConnectionsNumber+usedConnectionsNumber+requestConnNumber;

		// See if the bottom level is getting to your eye.
		if(unusedConnectionsNumber <= securityThreshold && connectionsNumber < maximumNumberOfConnections)
		{
			// Normalise by a number of connections
			int limit; 
			// At initialisation the full average is requested. setParams keeps that average at or
			// below maximumNumberOfConnections.
			if(initalize)
				limit=averageNumberOfUnusedConnections;
			else
			{
				limit=(maximumNumberOfConnections-connectionsNumber);

				if(capacityIncrement < limit)
					limit=capacityIncrement;
			}

			if(theLogger!=null)
				theLogger.logln("LOG_POOL","Pool ",poolName," requesting ",Integer.toString(limit),
																														" connections.");

			// We add to the request number of connections
			requestConnNumber+=limit;

			if(theLogger!=null)
				theLogger.logln("LOG_POOL",
								"Creating new connections Pool ",poolName,":(UN=",
								Integer.toString(unusedConnectionStack.size()),
								",US=",Integer.toString(usedConnectionList.size()),
								",REQ=",Byte.toString(requestConnNumber),"): ",
								Integer.toString(limit));

			// The worker is started before it is listed. clearWorkersList interrupts only workers
			// already in the list.
			ConnectionPoolWorker aWorker=new ConnectionPoolWorker("Go guy!",this,limit);

			// The worker gets the pool and the number of connections to open.
			aWorker.start();

			// Add the worker to the worker list
			addWorkerToList(aWorker);
		}
	}

	/** Get ready for destroy.
	 */
	public void destroy()
	{
		try
		{
			// Any failure while flushing is ignored here.
			flushPool();
		}
		catch(Exception e)
		{
		}
	}

	/** Set the Logger object.
	 */
	public synchronized void setLogger(Logger theLogger)
	{
		this.theLogger=theLogger;
	}
	
	/** This is the pool Name, just to be able to tell them appart.
	 */
	String poolName;
	
	/** the Logger.
	 */
	Logger theLogger;

	public String getConnId(Connection theConnection)
	{
		String idConn=null;

		if(theConnection!=null)
		{
			idConn=theConnection.toString();
			// Keeps the text after the last '@', so "x@1f3c" gives "1f3c". Without an '@' the
			// whole string is kept, and a null connection gives null.
			idConn=idConn.substring(idConn.lastIndexOf("@")+1);
		}

		return idConn;
	}

}
