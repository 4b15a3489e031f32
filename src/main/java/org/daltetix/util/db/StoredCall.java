package org.daltetix.util.db;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Pattern;

import org.daltetix.LEAFManager;

public class StoredCall {

    /**
     * Table type name appended to the package name to form the default type for multiple
     * arguments, e.g. "XMP.d_parameter".
     */
    public static final String DEFAULT_XMP_MULTIPLE_PARAMETER_TYPE = "d_parameter";
    public static final String DEFAULT_INTERFACE_PACKAGE = "XMP";
    public static final String DEFAULT_CLOB_PARAMETER_NAME = "P_XML";
    /**
     * A simple identifier: a letter followed by letters, digits, "_", "$" or "#". Used for
     * argument names.
     */
    private static final Pattern PLSQL_IDENTIFIER = Pattern.compile("[A-Za-z][A-Za-z0-9_$#]*");
    /**
     * Dot-separated identifiers such as "pkg.proc". Used for the procedure, package and type
     * names, which are pasted into the block text.
     */
    private static final Pattern PLSQL_QUALIFIED_NAME = Pattern.compile("[A-Za-z][A-Za-z0-9_$#]*(\\.[A-Za-z][A-Za-z0-9_$#]*)*");
    private String procedure;
    private String protocol;
    /**
     * Keyed by upper-cased argument name in a HashMap. Its iteration order decides both the block
     * text and the bind order, so the map must not change between building the block and binding
     * it.
     */
    private Map arguments;
    private Connection conexio;
    /**
     * Environment pairs in insertion order; duplicates are kept, and each one sends its own
     * AddEnv.
     */
    private Vector env;
    static class Env {
        public String value;
        public String name;

        public Env(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }
    private String packageXMPName = DEFAULT_INTERFACE_PACKAGE;
    /**
     * PL/SQL table type used to declare each pv variable.
     */
    private String taulaPl;
    /**
     * Position of the CLOB out parameter. It is set while binding and read back in execute.
     */
    private int clobIndex;

    public StoredCall(String protocol, String packageXMPName, String procedure, Connection conexio) {
        // Derives the table type from the package; for example, package "XMP" gives
        // "XMP.d_parameter".
        this(protocol, packageXMPName, procedure, conexio, packageXMPName + "." + DEFAULT_XMP_MULTIPLE_PARAMETER_TYPE);
    }

    public StoredCall(String protocol, String packageXMPName, String procedure, Connection conexio, String taulaPl) {
        this.protocol = protocol;
        this.procedure = procedure;
        this.arguments = new HashMap();
        this.conexio = conexio;
        this.env = new Vector();
        this.packageXMPName = packageXMPName;
        this.taulaPl = taulaPl;
    }

    public void setProcedure(String procedure) {
        this.procedure = procedure;
    }

    public void addEnv(String name, String value) {
        env.addElement(new Env(name, value));
    }

    public void addArgument(Argument argument) {
        // Upper-casing means names that differ only in case replace each other. It also lets
        // dictionary names found later match existing entries.
        arguments.put(argument.getName().toUpperCase(), argument);
    }

    public String getProcedure() {
        return procedure;
    }

    public Iterator getArguments() {
        return arguments.values().iterator();
    }

    /**
     * Rejects null, or any name that does not wholly match the pattern, with an SQLException
     * before anything is prepared.
     */
    private static void checkIdentifier(String name, Pattern pattern) throws SQLException {
        if (name == null || !pattern.matcher(name).matches()) {
            throw new SQLException("Invalid PL/SQL identifier: " + name);
        }
    }

    private String crearCridada() throws SQLException {
        StringBuilder plsqlBlock = new StringBuilder();
        checkIdentifier(getProcedure(), PLSQL_QUALIFIED_NAME);
        if (!protocol.equals("cplsql://")) {
            checkIdentifier(getPackageXMPName(), PLSQL_QUALIFIED_NAME);
        }
        boolean primerArgument = true;
        String variable;
        int index = 0;
        boolean primer = true;

        // The first pass declares one table variable per multiple argument, numbered in map order.
        for (Iterator arguments = getArguments(); arguments.hasNext();) {
            Argument argument = (Argument) arguments.next();
            if (argument.isMultiple()) {
                index++;

                variable = "pv" + index;
                if (primer) {
                    plsqlBlock.append("DECLARE \n");
                    primer = false;
                }

                checkIdentifier(taulaPl, PLSQL_QUALIFIED_NAME);
                plsqlBlock.append("pv").append(index).append(" ");
                plsqlBlock.append(taulaPl).append("; \n");
            }
        }
        if (protocol.equals("cplsql://")
                && (this.arguments.size() == 1)
                && (this.arguments.containsKey(DEFAULT_CLOB_PARAMETER_NAME))) {
            plsqlBlock.append("DECLARE \n");
            plsqlBlock.append("theXMLType XMLType;\n");
        }
        plsqlBlock.append("BEGIN \n");
        // Restarts the numbering so that the second pass gives each multiple argument the pv name
        // it was declared with.
        if (!primer) {
            index = 0;
        }
        if (!protocol.equals("cplsql://")) {
            // One AddEnv(?,?) per entry; preparePLSQLStatement binds each name and value to them
            // in the same order.
            for (Enumeration envVars = env.elements(); envVars.hasMoreElements();) {
                Env en = (Env) envVars.nextElement();
                plsqlBlock.append(getPackageXMPName()).append(".AddEnv(?,?); \n");
            }
        }

        // Special form: placeholder 1 takes the XML text, which is converted to XMLType and passed
        // as P_XML, and placeholder 2 receives the function result.
        if (protocol.equals("cplsql://")
                && (this.arguments.size() == 1)
                && (this.arguments.containsKey(DEFAULT_CLOB_PARAMETER_NAME))) {
            plsqlBlock.append("theXMLType := XMLType (?); \n");
            plsqlBlock.append("? := ").append(getProcedure()).append("\n");
            plsqlBlock.append("(");
            plsqlBlock.append(DEFAULT_CLOB_PARAMETER_NAME).append("=>theXMLType");

            plsqlBlock.append(");\n");
        } else {

            for (Iterator arguments = getArguments(); arguments.hasNext();) {
                Argument argument = (Argument) arguments.next();
                if (argument.isMultiple()) {
                    index++;

                    variable = "pv" + index;

                    // An empty multiple argument gets no element assignments, so its variable is
                    // passed as an empty table.
                    if (!argument.isEmpty()) {
                        for (int i = 0; i < argument.getValue().length; i++) {
                            plsqlBlock.append(variable).append("(").append(i + 1).append("):=?; \n");
                        }
                    }
                    argument.setVariable(variable);
                }
            }

            if (protocol.equals("plsql://")) {
                plsqlBlock.append(getProcedure());
            } else {
                plsqlBlock.append("? := ").append(getProcedure());
            }

            plsqlBlock.append("\n");

            // Each argument is written as "NAME=>?, \n" or "NAME=>pvN, \n" after one opening
            // parenthesis.
            for (Iterator arguments = getArguments(); arguments.hasNext();) {
                if (primerArgument) {
                    plsqlBlock.append("(");
                    primerArgument = false;
                }
                Argument argument = (Argument) arguments.next();
                checkIdentifier(argument.getName(), PLSQL_IDENTIFIER);
                if (argument.isMultiple()) {
                    plsqlBlock.append(argument.getName()).append("=>").append(argument.getVariable()).append(", \n");
                } else {
                    plsqlBlock.append(argument.getName()).append("=>?, \n");
                }
            }

            // With no arguments the call ends as "proc\n;". Otherwise the trailing ", \n" of the
            // last argument, which is three characters, becomes " ); \n"; StringBuilder.replace
            // clamps an end index beyond the length.
            if (primerArgument) {
                plsqlBlock.append(";");
            } else {
                plsqlBlock.replace(plsqlBlock.length() - 3, plsqlBlock.length() + 3, " ); \n");
            }
        }

        plsqlBlock.append(" END; \n");

        // Only the block text is logged; bind values are not part of it.
        LEAFManager.getLogger().logln("LOG_PLSQL_DEBUG", "Calling PLSQL:\n" + plsqlBlock.toString());

        return plsqlBlock.toString();
    }

    public InputStream execute() throws SQLException {

        CallableStatement stmt = null;

        try {
            stmt = preparePLSQLStatement();
            stmt.execute();
        } catch (SQLException se) {

            IOException ioe = new IOException("Error on StoredCall: \n");
            se.initCause(ioe);

            try {
                stmt.close();
            } catch (Exception e) {
                stmt = null;
            }
            // Only this error code leads to the retry; any other is thrown unchanged.
            if (se.getErrorCode() != 6550) {
                throw se; // re-throw the exception just captured
            }

            try {
                findMultiValuedArguments(); // get all multi valued parameters in the call
                LEAFManager.getLogger().logln("LOG_PLSQL_DEBUG", "PLSQL call failed due to bad parameters, trying with multiple types set...");
                stmt = preparePLSQLStatement();
                stmt.execute();
            } catch (SQLException see) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    stmt = null;
                }
                see.initCause(ioe);
                throw see;
            }

        }


        // clobIndex was set by preparePLSQLStatement for this same statement.
        if (protocol.equals("cplsql://")) {
            BufferedReader theBIS = null;
            ByteArrayOutputStream theBAOS = null;
            try {

                // The CLOB's characters are copied into memory in 2048-char chunks before
                // returning, as bytes of the platform charset, as XMLDBStream gives its text.
                theBIS = new BufferedReader(stmt.getClob(clobIndex).getCharacterStream());
                theBAOS = new ByteArrayOutputStream();
                Writer theW = new OutputStreamWriter(theBAOS);
                char buffer[] = new char[2048];
                int read;

                while ((read = theBIS.read(buffer)) != -1) {
                    theW.write(buffer, 0, read);
                }
                theW.close();
                theBIS.close();
                theBAOS.close();
                return new ByteArrayInputStream(theBAOS.toByteArray());
            } catch (IOException e) {
                SQLException theSQLE = new SQLException("IO Error while retrieving clob from procedure " + procedure);
                theSQLE.initCause(e);
                throw theSQLE;
            } finally {
                if (theBIS != null) {
                    try {
                        theBIS.close();
                    } catch (IOException e) {
                        LEAFManager.getLogger().log("LOG_ERRORS", "Error closing CLOB stream from procedure " + procedure);
                    }
                }
                if (theBAOS != null) {
                    try {
                        theBAOS.close();
                    } catch (IOException e) {
                        LEAFManager.getLogger().log("LOG_ERRORS", "Error closing output stream to write CLOB from procedure ", procedure);
                    }
                }
                stmt.close();
            }
        } else {
            // The output is not held in the statement: XMLDBStream fetches it afterwards from the
            // interface package over the same connection.
            stmt.close();
            return new XMLDBStream(conexio, getPackageXMPName());
        }
    }

    /**
     * Bind order must mirror the block text: env name/value pairs (plsql://) or the XML input,
     * then every element of each multiple argument, then the CLOB result (cplsql://), then the
     * single arguments in map order.
     */
    private CallableStatement preparePLSQLStatement() throws SQLException {
        // Rebuilds the block text on every call, so changes made by findMultiValuedArguments take
        // effect on the retry. Bind positions start at 1, and numeroParametre always points at the
        // next free one.
        CallableStatement stmt = conexio.prepareCall(crearCridada());
        int numeroParametre = 1;
        boolean addParameters = true;


        if (protocol.equals("cplsql://")) {
            LEAFManager.getLogger().logln("LOG_PLSQL_DEBUG", "Call will be retrieved through a CLOB");
            // In the P_XML form the text is bound as a character stream with its length. The
            // argument loops below are skipped, because the block has no other placeholders.
            if (arguments.size() == 1 && arguments.containsKey(DEFAULT_CLOB_PARAMETER_NAME)) {
                // Only the first value of P_XML is sent.
                String content = ((Argument) this.arguments.get(DEFAULT_CLOB_PARAMETER_NAME)).getValue()[0];
                StringReader theSR = new StringReader(content);
                stmt.setCharacterStream(numeroParametre, theSR, content.length());
                numeroParametre++;
                addParameters = false;
            }
        } else {
            for (Enumeration e = env.elements(); e.hasMoreElements();) {
                Env environmentVar = (Env) e.nextElement();
                stmt.setString(numeroParametre, environmentVar.name);
                numeroParametre++;
                stmt.setString(numeroParametre, environmentVar.value);
                numeroParametre++;
            }
        }

        if (addParameters) {
            for (Iterator arguments = getArguments(); arguments.hasNext();) {
                Argument argument = (Argument) arguments.next();
                // Multiple arguments bind each value in order, matching the pvN(i):=? lines in the
                // block.
                if (argument.isMultiple() && !argument.isEmpty()) {
                    for (int i = 0; i < argument.getValue().length; i++) {
                        stmt.setString(numeroParametre, argument.getValue()[i]);
                        numeroParametre++;
                    }
                }
            }
        }
        if (protocol.equals("cplsql://")) {
            clobIndex = numeroParametre;
            stmt.registerOutParameter(numeroParametre, java.sql.Types.CLOB);
            numeroParametre++;
        }
        if (addParameters) {

            for (Iterator arguments = getArguments(); arguments.hasNext();) {
                Argument argument = (Argument) arguments.next();
                // Single arguments bind only their first value.
                if (!argument.isMultiple()) {
                    stmt.setString(numeroParametre, argument.getValue()[0]);
                    numeroParametre++;
                }
            }
        }
        return stmt;
    }

    /**
     * Queries the data dictionary for arguments of type PL/SQL TABLE and marks them as multiple. A
     * name like "pkg.proc" is searched by package and object, and "proc" by object alone. Both
     * queries combine objects reached through the user's synonyms with the user's own objects.
     * Names are upper-cased to match the dictionary, and any other number of dot-separated parts
     * is rejected.
     */
    private void findMultiValuedArguments() throws SQLException {

        StringTokenizer stProcedure = new StringTokenizer(procedure, ".");

        ResultSet rset = null;
        PreparedStatement giveTypes = null;

        try {

            if (stProcedure.countTokens() == 2) {

                String pack = stProcedure.nextToken();
                String proc = stProcedure.nextToken();

                giveTypes = conexio.prepareStatement(" SELECT ARG.ARGUMENT_NAME "
                        + "  FROM ALL_ARGUMENTS ARG, USER_SYNONYMS SYN "
                        + "  WHERE "
                        + "  SYN.SYNONYM_NAME = ARG.PACKAGE_NAME "
                        + "  AND ARG.PACKAGE_NAME = ? "
                        + "  AND ARG.OBJECT_NAME = ? "
                        + "  AND ARG.OWNER=SYN.TABLE_OWNER "
                        + "  AND DATA_TYPE='PL/SQL TABLE' "
                        + " UNION "
                        + " SELECT ARGUMENT_NAME "
                        + "  FROM USER_ARGUMENTS "
                        + "  WHERE "
                        + "  PACKAGE_NAME = ? "
                        + "  AND OBJECT_NAME = ? "
                        + "  AND DATA_TYPE='PL/SQL TABLE'");

                giveTypes.setString(1, pack.toUpperCase());
                giveTypes.setString(3, pack.toUpperCase());

                giveTypes.setString(2, proc.toUpperCase());
                giveTypes.setString(4, proc.toUpperCase());

                rset = giveTypes.executeQuery();

            } else if (stProcedure.countTokens() == 1) {

                String proc = stProcedure.nextToken();

                giveTypes = conexio.prepareStatement(" SELECT ARG.ARGUMENT_NAME "
                        + "  FROM ALL_ARGUMENTS ARG, USER_SYNONYMS SYN "
                        + "  WHERE "
                        + "  SYN.SYNONYM_NAME = ARG.OBJECT_NAME "
                        + "  AND ARG.OBJECT_NAME = ? "
                        + "  AND ARG.OWNER=SYN.TABLE_OWNER "
                        + "  AND DATA_TYPE='PL/SQL TABLE' "
                        + " UNION "
                        + " SELECT ARGUMENT_NAME "
                        + "  FROM USER_ARGUMENTS "
                        + "  WHERE "
                        + "  OBJECT_NAME = ? "
                        + "  AND DATA_TYPE='PL/SQL TABLE'");


                giveTypes.setString(1, proc.toUpperCase());
                giveTypes.setString(2, proc.toUpperCase());

                rset = giveTypes.executeQuery();

            } else {
                throw new SQLException("Procedure name error"); // procedure must be "package.procedure" or "procedure"
            }

            while (rset.next()) {
                String argName = rset.getString(1);
                if (argName!=null) {
	                Argument theArgument = (Argument) arguments.get(argName.toUpperCase());
	                // A passed argument that turns out to be table-typed is from now on bound
	                // element by element into a pv variable.
	                if (theArgument != null) {
	                    theArgument.setMultiple(true);
	                } else {
	                    // argument did not appear on the list of arguments passed on the URL,
	                    // it must be included anyway.
	                	
	                    theArgument = new Argument(argName);
	                    theArgument.setValue(null, true);
	                    arguments.put(argName.toUpperCase(), theArgument);
	                }
                }
            }
        } catch (SQLException se) {
            throw se;
        } finally {
            // Either may be null if the query was never prepared; the resulting exceptions from
            // closing are ignored.
            try {
                rset.close();
            } catch (Exception e) {
                rset = null;
            }

            try {
                giveTypes.close();
            } catch (Exception e) {
                giveTypes = null;
            }
        }
    }

    public String getPackageXMPName() {
        return packageXMPName;
    }

    public void setPackageXMPName(String packageXMPName) {
        this.packageXMPName = packageXMPName;
    }
}
