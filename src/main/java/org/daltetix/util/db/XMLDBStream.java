/*
 * Streams a procedure's output by calling the interface package's GET function again and again on
 * one connection. Each returned string is turned into bytes of the platform charset and handed out
 * one byte at a time. A null from GET ends the stream. close resets the session's package state
 * and commits, so it must be called while the connection is still held.
 */
package org.daltetix.util.db;

import java.io.IOException;
import java.io.InputStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

public class XMLDBStream extends InputStream {

	private String packageXMPName = StoredCall.DEFAULT_INTERFACE_PACKAGE; 
    public byte[] buffer;

    public int current = 0;

    /**
     * Only sets the size of the initial buffer; later buffers take the length of each fetched
     * string.
     */
    public static final int maxElements = 32768; //32k

    /**
     * Starts at zero, so the first read fetches a chunk.
     */
    public int lastElement = 0;

    private Connection conexio;

    public XMLDBStream(Connection conexio) {
        this.buffer = new byte[maxElements];
        this.lastElement = 0;
        this.current = 0;
        this.conexio = conexio;
    }

    public XMLDBStream(Connection conexio, String packageXMPName) {
        this(conexio);
        this.packageXMPName = packageXMPName;
    	
    }

    /**
     * Serves buffered bytes as values from 0 to 255. When the buffer is used up, it fetches the
     * next string and reads again; an empty string simply leads to another fetch.
     */
    public int read() throws IOException {
        int value = -1;

        if (current >= lastElement) {
            try {
                CallableStatement stmt = conexio.prepareCall("{?=call "+getPackageXMPName() +".GET}");
                String cadena;
                try {
                    stmt.registerOutParameter(1, Types.VARCHAR);
                    stmt.execute();

                    cadena = stmt.getString(1);
                } finally {
                    stmt.close();
                }

                if (cadena == null) {
                    value = -1;
                    return value;
                } else {
                    buffer = cadena.getBytes();
                    lastElement = buffer.length;
                    current = 0;
                    return this.read(); //Intentem de nou amb el nou buffer
                }
            } catch (SQLException e) {
                value = -1;
                IOException theEx = new IOException(e.getMessage());
                theEx.initCause(e);
                throw (theEx);
            }
        } else {
            value = buffer[current] & 0xFF;
            current++;
            return value;
        }
    }

	public String getPackageXMPName() {
		return packageXMPName;
	}

	public void setPackageXMPName(String packageXMPName) {
		this.packageXMPName = packageXMPName;
	}	

    /**
     * Resets package state on the connection and commits unless it auto-commits, so the next user of the connection
     * starts clean. Afterwards the stream holds no connection, and closing it again does nothing.
     */
    public void close() throws IOException {
        if (conexio == null) {
            return;
        }
        try {
            CallableStatement stmt = conexio.prepareCall("{call DBMS_SESSION.reset_package}");
            stmt.execute();
            stmt.close();
            // A connection in auto-commit mode has already committed, so commit is only called
            // otherwise.
            if (!conexio.getAutoCommit())
                conexio.commit();
            conexio = null; //Ens carreguem la referencia al pool de connexions

        } catch (SQLException e) {
            IOException theEx = new IOException(e.getMessage());
            theEx.initCause(e);
            throw(theEx);
        }
    }
}
