/*
 * Runs a stored PL/SQL procedure and returns everything it produces as a byte array. The URL
 * overload parses the pool id, the procedure name and the parameter prefixes. It borrows a
 * connection from a ConnectionPool kept as a servlet context attribute and hands it to the
 * Connection overloads. Those drain the InputStream from getPLSQLCall into memory. getPLSQLCall
 * decides which request parameters become arguments and which environment entries are passed, then
 * runs a StoredCall. The connection goes back to the pool only after the stream has been fully
 * read and closed, because the result is pulled through that same connection.
 */
package org.daltetix.util.db;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;

/**
 * Call to single procedures as:<br>
 * <br>
 * URL Format:<br>
 *  plsql://connection_pool_id/procedure_name or<br>
 *  plsql://connection_pool_id/procedure_name?prefix1;prefix2;...<br>
 * <br>
 * Only parameters whose names start with prefix1, prefix2... are passed to the procedure;<br>
 * if cutPreffixes is set, the prefix is removed from the name before passing it<br>
 * <br>
 * Session (environment) parameters and request parameters are passed<br>
 * if a requested prefix matches. Otherwise, only XML Environment parameters are passed<br>
 */
public class PLSQLCall {

	/**
	 * Key looked up in the parameter map; its value replaces the interface package name for one
	 * call.
	 */
	public static final String PACKAGE_XMP_NAME_PARAM = "LEAF_PACKAGE_XMP_NAME_PARAM";
	/**
	 * Interface package name used when the parameter map has no override.
	 */
	public static final String PACKAGE_XMP_NAME = "XMP";
	
	public static byte[] performPLSQLCall(ServletContext theContext,
			                      String plsqlProcedureURI,
				                  boolean cutPreffixes,
				                  Map theParameters,
				                  Map theEnvironment) throws IOException {
		
		String inicioURL = "plsql://";
		String plsqlProcedureName = null;
		String connectionPoolID = null;	
		String prefixesArray[] = null;
		ConnectionPool cPool = null;
		Connection theConnection = null;

		
		try {
			// The pool id ends at the first "/" after the scheme. If there is none, indexOf gives
			// -1, substring throws, and the outer catch reports an invalid URL.
			int finalCPoolID = plsqlProcedureURI.indexOf("/", inicioURL.length());
			connectionPoolID = plsqlProcedureURI.substring(inicioURL.length(), finalCPoolID );
			List prefixesList;
			// The last "?" separates the name from the prefixes, so a prefix can never contain
			// "?".
			int finalProcedureName = plsqlProcedureURI.lastIndexOf("?");
			
			if (finalProcedureName!=-1) {
			   plsqlProcedureName = plsqlProcedureURI.substring(finalCPoolID+1, finalProcedureName);
			   String prefixes = plsqlProcedureURI.substring(finalProcedureName+1);
			   // StringTokenizer skips empty tokens, so "?P_;;X_" yields two prefixes.
			   StringTokenizer prefixesST = new StringTokenizer(prefixes, ";");
			   prefixesList = new ArrayList<String>(prefixesST.countTokens());
			   while (prefixesST.hasMoreTokens()) {
			     prefixesList.add(prefixesST.nextToken());
			   }
			} else {
			   prefixesList = new ArrayList<String>();
			   plsqlProcedureName = plsqlProcedureURI.substring(finalCPoolID+1);
			}
			prefixesArray = new String[prefixesList.size()];
			prefixesList.toArray(prefixesArray);
			// The pool must have been stored as a context attribute under this id. A missing pool
			// becomes an IOException, which the outer catch wraps again.
			cPool = (ConnectionPool) theContext.getAttribute(connectionPoolID);
			if (cPool == null ) {
				throw (new IOException("Connection pool "+connectionPoolID+" not found."));
			}
			try {
				theConnection = cPool.getConnection();
				// The result is read completely here, before the finally below returns the
				// connection to the pool.
				return performPLSQLCall(theConnection, plsqlProcedureName, prefixesArray, cutPreffixes, theParameters, theEnvironment);
			} catch (NoConnectionAvailableException e) {
				IOException theEx = new IOException("No connection available at pool "+connectionPoolID +" while executing procedure " + plsqlProcedureName);
				theEx.initCause(e);
				throw (theEx);
			} catch (InvalidStateOfPoolException e) {
				IOException theEx = new IOException("Connection pool "+connectionPoolID +" is in invalid state while executing procedure " + plsqlProcedureName);
				theEx.initCause(e);
				throw (theEx);
			} catch (Exception e) {
				IOException theEx = new IOException("Error while executing procedure " + plsqlProcedureName);
				theEx.initCause(e);
				throw theEx;
			}
			finally {
			   if ( (cPool != null) && (theConnection != null) ) {	
				   cPool.giveBackConnection(theConnection);
			   } 
			}
		} catch (Exception e) {
			IOException theEx = new IOException("Invalid URL: "+plsqlProcedureURI);
			theEx.initCause(e);
			throw theEx;
		}
	}
	
	public static byte[] performPLSQLCall(Connection theConnection,
            String plsqlProcedureName,
      	    String[] prefixesArray, 
            boolean cutPreffixes,
            Map theParameters,
            Map theEnvironment) throws IOException {
		return performPLSQLCall(theConnection, "plsql://", plsqlProcedureName, prefixesArray, cutPreffixes, theParameters, theEnvironment);
	}

	/**
	 * Copies the stream from getPLSQLCall into memory in 4096-byte chunks and then closes it. For
	 * an XMLDBStream, closing resets the package state and commits, so it has to happen before the
	 * connection is reused.
	 */
	public static byte[] performPLSQLCall(Connection theConnection,
			                              String protocol,
			                              String plsqlProcedureName,
				                          String []prefixesArray, 
				                          boolean cutPreffixes,
				                          Map theParameters,
				                          Map theEnvironment) throws IOException {
		try {			
			InputStream theIS = getPLSQLCall(theConnection, protocol, plsqlProcedureName, prefixesArray, cutPreffixes, theParameters, theEnvironment);
			ByteArrayOutputStream theBOS = new ByteArrayOutputStream();
			theBOS.reset();
	    	byte b[] = new byte[4096];
	    	int i;
	    	try {
	    		while ((i=theIS.read(b))!=-1) {
	    			theBOS.write(b,0,i);
	    		}
	    	} finally {
	    		theIS.close();
	    	}
	    	theBOS.close();
			return theBOS.toByteArray();
		} catch (SQLException e) {
			try {
				theConnection.close();
			} catch (Exception e2) {}
			IOException theIOE = new IOException("SQL Error while executing procedure " + plsqlProcedureName);
			theIOE.initCause(e);
			throw theIOE;
		} catch (IOException e) {
			IOException theIOE = new IOException("IO Error while executing procedure " + plsqlProcedureName);
			theIOE.initCause(e);
			throw theIOE;
		}
	}	

	
	/**
	 * Static and synchronized, so calls from all threads are serialised on the class; the lock
	 * covers running the call but not reading the stream it returns. Request parameters become
	 * arguments only when a prefix array is given. Each parameter whose name starts with a prefix
	 * and whose value is a String or String[] is added, with the prefix cut off when cutPreffixes
	 * is set; for example, "P_NAME" with prefix "P_" is passed as NAME.
	 */
	public static synchronized InputStream getPLSQLCall(Connection theConnection,
			                                            String protocol,
			                                            String plsqlProcedureName,
			                                            String[] prefixesArray, 
			                                            boolean cutPreffixes,
			                                            Map theParameters,
			                                            Map theEnvironment) throws SQLException, IOException {
		String packageXMPName = PACKAGE_XMP_NAME; 
		// The configuration (not a request parameter: XMLOperation.prepareParameters leaves it out)
		// can override the interface package name; otherwise "XMP" is used.
		if (theParameters!=null && theParameters.get(PACKAGE_XMP_NAME_PARAM) != null) {
			packageXMPName = (String) theParameters.get(PACKAGE_XMP_NAME_PARAM);
		}
		StoredCall sc = new StoredCall(protocol, packageXMPName, plsqlProcedureName, theConnection);
		if (prefixesArray!=null && theParameters!=null) {
			Iterator paramList = theParameters.entrySet().iterator();
		    while(paramList.hasNext()) {
		      String passedName;
		      Map.Entry paramListEntry = (Map.Entry) paramList.next();
		      String paramName = (String) paramListEntry.getKey();
		      Object theO = paramListEntry.getValue();
		      // Every matching prefix adds an argument. StoredCall keys arguments by upper-cased
		      // name, so when two results collide only the last one added is kept.
		      for (int p=0; p<prefixesArray.length; p++) {
			       if (paramName.startsWith(prefixesArray[p]) && 
					   theParameters.get(paramName)!=null) {
			    	   if (cutPreffixes) {
			    		   passedName = paramName.substring(prefixesArray[p].length());
			    	   } else {
			    		   passedName = paramName;
			    	   }
			    	   if (theO instanceof String) {
			    	        sc.addArgument (new Argument(passedName, (String) theO));
			    	   } else if (theO instanceof String[]) {
				    	    sc.addArgument (new Argument(passedName, (String[])theO));
			    	   }
			       }
		       }
		    }
		}
		
		
		
		// A fixed set of entry names, and any name beginning with "LEAF_", is sent under its full
		// name when the value is a String. Entries that match a prefix are sent too, so one entry
		// can be added twice, once under each rule.
		if (theEnvironment!=null) {
			Iterator envList = theEnvironment.entrySet().iterator();
		    while(envList.hasNext()) {
		      String passedEnvName;
		      Map.Entry envListEntry = (Map.Entry) envList.next();
		      String envName = (String) envListEntry.getKey();
		      if (envName.equals("REMOTE_USER") ||
		          envName.equals("REMOTE_HOST") ||
		          envName.equals("REMOTE_ADDR") ||
		          envName.equals("SCHEME") ||
		          envName.equals("SESSION") ||
		          envName.equals("theLocale") ||
		          envName.equals("theDefaultLocale") ||
		          envName.equals("theBrowser") ||
		          envName.startsWith("LEAF_")) {
		    	  Object theO = envListEntry.getValue();
		  	      if (theO instanceof String) {
		  	    	  sc.addEnv(envName, (String) theO);
		  	      }
		      }
		      if (prefixesArray!=null) {
			      for (int p=0; p<prefixesArray.length; p++) {
				       Object theO = envListEntry.getValue();
					   if (envName.startsWith(prefixesArray[p])) {
					       if (theO == null) {  
					    	   // Environment parameters with a null value are skipped
					       } else {
					    	   if (cutPreffixes) {
					    		   passedEnvName = envName.substring(prefixesArray[p].length());
					    	   } else {
					    		   passedEnvName = envName;
					    	   }
					    	   if (theO instanceof String) {
					    	        sc.addEnv(passedEnvName, (String) theO);

					    	   }
					       }
					   }
				  }
		      }
 		    }
	    }
		return sc.execute();
	}
}
