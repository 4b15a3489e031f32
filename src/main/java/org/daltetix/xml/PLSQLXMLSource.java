package org.daltetix.xml;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.daltetix.LEAFManager;
import org.daltetix.OperationException;
import org.daltetix.XMLOperationDescriptor;
import org.daltetix.util.db.ConnectionPool;
import org.daltetix.util.db.InvalidStateOfPoolException;
import org.daltetix.util.db.NoConnectionAvailableException;
import org.daltetix.util.db.PLSQLCall;

public class PLSQLXMLSource implements XMLSource {
    /**
     * The matched protocol string is passed on to PLSQLCall, so the scheme chooses how the
     * procedure result is read.
     */
    public static final String PLSQL_TABLE_PROTOCOL = "plsql://";

    public static final String PLSQL_CLOB_PROTOCOL = "cplsql://";

    /**
     * Both fields are written by getXMLSource and read by closeXMLSource, and they hold only the
     * most recent call's pool and connection.
     */
    ConnectionPool cPool = null;
    Connection theConnection = null;
    public PLSQLXMLSource() {

    }


    @Override
    public InputStream getXMLSource(String xmlSourceURL,
            HttpServletRequest request, ServletContext theContext,
            Map theParameters, Map theEnvironment,
            XMLOperationDescriptor theDescriptor) throws IOException {

        String protocol = null;
        if (xmlSourceURL.toLowerCase().startsWith(PLSQL_TABLE_PROTOCOL)) {
            protocol = PLSQL_TABLE_PROTOCOL;
        } else if (xmlSourceURL.toLowerCase().startsWith(PLSQL_CLOB_PROTOCOL)) {
            protocol = PLSQL_CLOB_PROTOCOL;
        }

        // plsql://connPool/package.procedure?prefix1;prefix2;prefix3
        if (protocol != null) {

            int finalProcedureName;
            int finalCPoolID;
            String plsqlProcedureName = null;
            String connectionPoolID = null;
            String[] prefixesArray = null;

            // A missing attribute gives false, so the prefixes stay on parameter names.
            boolean cutPreffixes = Boolean.valueOf((String) request.getAttribute("CUT_PREFFIX"));

            try {
                finalCPoolID = xmlSourceURL.indexOf("/", protocol.length());
                connectionPoolID = xmlSourceURL.substring(protocol.length(),
                        finalCPoolID);
                finalProcedureName = xmlSourceURL.lastIndexOf("?");
                List prefixesList;
                if (finalProcedureName != -1) {
                    plsqlProcedureName = xmlSourceURL.substring(
                            finalCPoolID + 1, finalProcedureName);
                    String prefixes = xmlSourceURL
                            .substring(finalProcedureName + 1);
                    StringTokenizer prefixesST = new StringTokenizer(prefixes,
                            ";");
                    prefixesList = new ArrayList(prefixesST.countTokens());
                    while (prefixesST.hasMoreTokens()) {
                        prefixesList.add(prefixesST.nextToken());
                    }
                } else {
                    prefixesList = new ArrayList();
                    plsqlProcedureName = xmlSourceURL.substring(finalCPoolID + 1);
                }
                
                String defaultPreffix = (String)request.getAttribute("DEFAULT_PREFFIX");
                if (defaultPreffix != null && defaultPreffix.trim().length() > 0) {
                    prefixesList.add((String)request.getAttribute("DEFAULT_PREFFIX"));
                }
                prefixesArray = new String[prefixesList.size()];
                prefixesList.toArray(prefixesArray);

                cPool = (ConnectionPool) theContext
                        .getAttribute(connectionPoolID);

                if (cPool == null) {
                    // A missing pool, like a malformed URL or a context attribute of the wrong
                    // type, ends up as an "Invalid URL" IOException carrying the inner message.
                    throw new OperationException("Connection pool "
                            + connectionPoolID + " not found for accesing source:"+xmlSourceURL);
                }

            } catch (Exception e) {
                IOException theEx = new IOException("Invalid URL: "
                        + xmlSourceURL + " -> " + e.getMessage());
                theEx.initCause(e);
                throw theEx;
            }

            try {

                 // The connection goes into the field before the call, so after a successful call
                 // closeXMLSource can give it back.
                 theConnection = cPool.getConnection();
                 return PLSQLCall.getPLSQLCall(
                        theConnection, protocol, plsqlProcedureName,
                        prefixesArray, cutPreffixes, theParameters,
                        theEnvironment);
            } catch (NoConnectionAvailableException e) {
                // Both pool failures produce messages starting with "SC_BAD_GATEWAY:", unlike the
                // SQL and IO failures below.
                IOException theEx = new IOException("SC_BAD_GATEWAY:No connection available at pool "
                        + connectionPoolID + ".");
                theEx.initCause(e);
                throw theEx;
            } catch (InvalidStateOfPoolException e) {
                IOException theEx = new IOException("SC_BAD_GATEWAY:Connection pool "
                        + connectionPoolID + " is in invalid state:"+e.getMessage());
                theEx.initCause(e);
                throw theEx;

            } catch (SQLException e) {

                try {

                    // A failure to close is only logged, so the SQL error below is still the one
                    // that reaches the caller.
                    theConnection.close();

                } catch (Exception e2) {

                    LEAFManager
                            .getLogger()
                            .logln(
                                    "LOG_ERRORS",
                                    "Error while closing a connection due to an error!");

                }

                IOException theIOE = new IOException(
                        "SQL Error while executing procedure "
                                + plsqlProcedureName);
                theIOE.initCause(e);
                throw theIOE;
            } catch (IOException e) {

                // IOExceptions from PLSQLCall are wrapped again with the procedure name; the
                // connection is not closed on this path.
                IOException theIOE = new IOException(
                        "IO Error while executing procedure "
                                + plsqlProcedureName);
                theIOE.initCause(e);
                throw theIOE;
            }
        }

        throw new IOException(
                "PLSQLXMLSource just handles sources starting with 'plsql://' or 'cplsql://'");

    }

	
	@Override
	public void closeXMLSource(String xmlSourceURL,
            HttpServletRequest request, ServletContext theContext,
            Map theParameters, Map theEnvironment,
            XMLOperationDescriptor theDescriptor) throws IOException {

            try {
                // The connection is returned only when getXMLSource has set both fields; any pool
                // error is rethrown as an IOException with the original as its cause.
                if ((cPool != null)&&(theConnection!=null)) {
                    cPool.giveBackConnection(theConnection);
                }
            } catch (Exception e) {
                IOException theIOE = new IOException("Error returning connection to the pool:"+e.getMessage());
				theIOE.initCause(e);
                throw theIOE;
			}

    }

}
