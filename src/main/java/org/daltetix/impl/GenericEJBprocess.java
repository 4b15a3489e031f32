/*
 * Two static helpers turn outside work into a return value or an IOException. processPlSqlRequest
 * finds a DataSource by JNDI name, runs a procedure through PLSQLCall and copies its whole output
 * into memory, so the connection can be closed before returning. processHBRequest finds or creates
 * an instance of a named class, caches it in the caller's sources map, and calls its (Map,
 * SessionFactory) method by reflection. Naming, SQL and reflection failures are rethrown as
 * IOException with the original as cause.
 */
package org.daltetix.impl;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.hibernate.SessionFactory;
import org.daltetix.LEAFManager;
import org.daltetix.util.db.PLSQLCall;

/**
 * Generic methods to use in EJB calls.
 */
public class GenericEJBprocess{
	static public final String EJB_METHOD_GENERIC = "executeClass";

	/**
	 * Process a PLSQL request
	 * @param jndiDatasourceName JNDI name of the datasource
	 * @param plsqlProcedureName name of the procedure
	 * @param params
	 * @param prefixesArray
	 * @param cutPreffixes
	 * @param theEnvironment
	 * @return the procedure output, or null if it could not be read
	 * @throws IOException on naming, SQL or IO errors
	 */
	static public InputStream processPlSqlRequest(String jndiDatasourceName,
			                                      String plsqlProcedureName, Hashtable params, String[] prefixesArray, Boolean cutPreffixes,
			                                      Hashtable theEnvironment) throws IOException {
		// Declared outside the try so the outer finally can close it on every path, including
		// failures after the connection was obtained.
		Connection theConnection = null;
		InputStream theStream;
		ByteArrayInputStream bais = null;
		try {
			Context initContext = new InitialContext();
			DataSource ds = null;
			// Names that already start with "java:/" are looked up as given; any other name, such
			// as "jdbc/Orders", is resolved inside the "java:/comp/env" context.
			if (jndiDatasourceName.startsWith("java:/"))
				ds = (DataSource) initContext.lookup(jndiDatasourceName);
			else {
				Context envContext = (Context) initContext
						.lookup("java:/comp/env");
				ds = (DataSource) envContext.lookup(jndiDatasourceName);
			}
			theConnection = ds.getConnection();
			theConnection.setAutoCommit(false);
			try {
				// PLSQLCall runs the procedure on this connection; SQL and IO errors thrown by
				// this call are rethrown as IOException naming the procedure, unlike the
				// datasource errors handled by the outer catches.
				theStream = PLSQLCall.getPLSQLCall(theConnection, "plsql://",
						plsqlProcedureName, prefixesArray, cutPreffixes,
						params, theEnvironment);
				BufferedInputStream bis = null;
				ByteArrayOutputStream baos = null;
				try {
					bis = new BufferedInputStream(theStream);
					baos = new ByteArrayOutputStream();

					// Copies the whole output in 4096-byte chunks until read returns -1, so memory
					// use grows with the size of the procedure output.
					byte[] buffer = new byte[4096];
					int read;
					while ((read = bis.read(buffer)) != -1) {
						baos.write(buffer, 0, read);
					}
					baos.flush();
					// The bytes are held in memory because the source stream and the connection
					// are closed in the finally blocks before the caller reads the result.
					bais = new ByteArrayInputStream(baos.toByteArray());
				} catch (IOException e) { // just in case
					// A read failure during the copy is not rethrown; the method then returns
					// null.
					bais = null;
				} finally {					
					// Each close has its own try so a failure in one still lets the others run;
					// close errors are only logged.
					try {
						if (baos != null) {
							baos.close();
						}				
					} catch (Exception e) {
						LEAFManager.getLogger().logln(
								"LOG_ERRORS",
								"Error while closing ByteArrayOutputStream due to an error!"
										+ e.getMessage());
					}
					try {
						if (bis != null) {
							bis.close();
						}				
					} catch (Exception e) {
						LEAFManager.getLogger().logln(
								"LOG_ERRORS",
								"Error while closing BufferedInputStream due to an error!"
										+ e.getMessage());
					}
					try {
						if (theStream != null) {
							theStream.close();
						}
					} catch (Exception e) {
						LEAFManager.getLogger().logln(
								"LOG_ERRORS",
								"Error while closing InputStream due to an error!"
										+ e.getMessage());
					}
				}
			} catch (SQLException e) {
				IOException theIOE = new IOException(
						"SQL Error while executing procedure "
								+ plsqlProcedureName);
				theIOE.initCause(e);
				throw theIOE;
			} catch (IOException e) {
				IOException theIOE = new IOException("IO Error while executing procedure "
								+ plsqlProcedureName);
				theIOE.initCause(e);
				throw theIOE;				
			}
		} catch (SQLException e) {
			IOException theIOE = new IOException(
					"SQL Error while obtaining connection from datasource "
							+ jndiDatasourceName);
			theIOE.initCause(e);
			throw theIOE;
		} catch (NamingException e) {
			IOException theIOE = new IOException(
					"Naming exception while accessing datasource "
							+ jndiDatasourceName);
			theIOE.initCause(e);
			throw theIOE;
		} finally {
			try {
				// Runs on success and on every exception, after the output has already been
				// copied.
				if (theConnection != null)
					theConnection.close();
			} catch (Exception e2) {
				LEAFManager.getLogger().logln("LOG_ERRORS",
						"Error while closing a connection due to an error!");
			}
		}
		return bais;
	}

	/**
	 * Processes a HB query
	 * @param className
	 * @param methodName
	 * @param paramMap
	 * @param factory
	 * @param sources
	 * @return the String returned by the invoked method
	 * @throws IOException
	 */
	static public String processHBRequest(String className,
							              String methodName, Map paramMap,
							              SessionFactory factory, Map sources) throws IOException {		
		Class theClass;
		Object classInstance;
		Method execMethod;
		Class[] classArgs;
		Object[] args;

		try {
			// sources works as a cache keyed by class name: the first call creates an instance
			// through the public no-argument constructor and stores it, and later calls reuse that
			// same instance, so any fields it keeps persist across requests sharing the map.
			classInstance = sources.get(className);
			if (classInstance == null) {
				theClass = Class.forName(className);
				classInstance = theClass.newInstance();
				LEAFManager.getLogger().logln("LOG_DEBUGGING",
						"New instance from Hibernate class ", className,
						" created");
				if (classInstance != null)
					sources.put(className, classInstance);
			}
			else{
				LEAFManager.getLogger().logln("LOG_DEBUGGING",
						"Instance from Hibernate class ", className,
						" recovered from session");				
			}
			classArgs = new Class[2];
			classArgs[0] = Map.class;
			classArgs[1] = SessionFactory.class;
			// getMethod matches only public methods whose parameters are declared exactly as (Map,
			// SessionFactory); a method taking HashMap, for instance, ends in
			// NoSuchMethodException.
			execMethod = classInstance.getClass().getMethod(methodName,
					classArgs);
			args = new Object[2];
			args[0] = paramMap;
			args[1] = factory;
			// A return value that is not a String raises ClassCastException, which is not wrapped
			// in IOException.
			return (String) execMethod.invoke(classInstance, args);

		} catch (ClassNotFoundException e) {
			IOException theIOE = new IOException("Hibernate class not found: "
					+ className + ": " + e.getMessage());
			theIOE.initCause(e);
			throw theIOE;
		} catch (InstantiationException e) {
			IOException theIOE = new IOException(
					"Error while creating instance from Hibernate class: "
							+ className + ": " + e.getMessage());
			theIOE.initCause(e);
			throw theIOE;
		} catch (NoSuchMethodException e) {
			IOException theIOE = new IOException(
					"Hibernate class does not have such method " + methodName
							+ "(Map,SessionFactory): " + e.getMessage());
			theIOE.initCause(e);
			throw theIOE;
		} catch (IllegalAccessException e) {
			IOException theIOE = new IOException("Method" + methodName
					+ " cannot be accesed: " + e.getMessage());
			theIOE.initCause(e);
			throw theIOE;
		} catch (InvocationTargetException e) {
			IOException theIOE = new IOException("Error calling "
					+ methodName + " on Hibernate class " + className + ": "
					+ e.getTargetException().getMessage());
			theIOE.initCause(e);
			throw theIOE;
		}

	}

	
}
