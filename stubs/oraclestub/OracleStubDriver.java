// STAND-IN for an Oracle JDBC driver, on PostgreSQL: see the class comment below and the README.
package oraclestub;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for an Oracle JDBC driver (Oracle cannot be had here). URL form:
 * <code>jdbc:oraclestub://host:port/database?user=...</code>, served by the PostgreSQL driver as
 * <code>jdbc:postgresql://host:port/database?user=...</code>. JDBC escapes (<code>{?=call XMP.GET}</code>)
 * and plain SQL go to PostgreSQL as they are; the anonymous PL/SQL blocks that
 * <code>org.daltetix.util.db.StoredCall</code> builds are run as calls of PostgreSQL functions:
 * <code>pkg.AddEnv(?,?)</code> each as <code>SELECT pkg.addenv(?,?)</code>, the index-by tables
 * <code>pvN(i):=?</code> as <code>text[]</code> arrays, <code>XMLType(?)</code> as <code>XMLPARSE</code>,
 * and <code>[? :=] pkg.proc(NAME=>?, T=>pvN)</code> as <code>SELECT pkg.proc(NAME=>?, T=>?)</code>
 * in named notation. A missing or mistyped function answers error code 6550, as Oracle does.
 * The XMP package, DBMS_SESSION.reset_package and the dictionary views are PostgreSQL objects
 * made by <code>xmp.sql</code> beside this file. The driver registers itself when loaded, so a
 * DriverManager-based javax.sql.DataSource can use the same URL.
 */
public class OracleStubDriver implements Driver {

    public static final String URL_PREFIX = "jdbc:oraclestub:";

    private static final Pattern ENV = Pattern.compile("([A-Za-z][\\w.$#]*)\\.AddEnv\\(\\?,\\?\\)");
    private static final Pattern ELEMENT = Pattern.compile("(pv\\d+)\\((\\d+)\\):=\\?");
    private static final Pattern XML_INPUT = Pattern.compile("theXMLType\\s*:=\\s*XMLType\\s*\\(\\?\\)");
    private static final Pattern CALL = Pattern.compile("(\\?\\s*:=\\s*)?([A-Za-z][\\w.$#]*)\\s*(?:\\((.*)\\))?", Pattern.DOTALL);
    private static final Pattern ARGUMENT = Pattern.compile("\\s*([A-Za-z][\\w$#]*)\\s*=>\\s*(\\?|pv\\d+|theXMLType)\\s*");

    static {
        try {
            DriverManager.registerDriver(new OracleStubDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private final Driver postgres = new org.postgresql.Driver();

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(URL_PREFIX);
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url))
            return null;
        Connection pg = postgres.connect("jdbc:postgresql:" + url.substring(URL_PREFIX.length()), info);
        if (pg == null)
            throw new SQLException("Not a PostgreSQL address: " + url);
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
                new Class[] { Connection.class }, (proxy, method, args) -> {
                    // Any prepareCall text that does not start with '{' is parsed into a Block at
                    // once, so an unsupported PL/SQL statement fails here with code 6550. The
                    // Oracle driver, by contrast, hands PL/SQL to the server and reports such
                    // errors when the statement runs.
                    if (method.getName().equals("prepareCall") && !((String) args[0]).trim().startsWith("{"))
                        return new Block(pg, (String) args[0]).statement();
                    if (method.getName().equals("equals"))
                        return proxy == args[0];
                    if (method.getName().equals("hashCode"))
                        return System.identityHashCode(proxy);
                    return invoke(pg, method, args);
                });
    }

    private static Object invoke(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /**
     * One PL/SQL block: its statements, with the bind markers numbered in the order of the text.
     */
    static class Block implements InvocationHandler {
        private final Connection pg;
        private final List<String[]> envCalls = new ArrayList<>();
        private final Map<String, TreeMap<Integer, Integer>> tables = new HashMap<>();
        private final List<String[]> arguments = new ArrayList<>();
        private final Map<Integer, Object> values = new HashMap<>();
        private int xmlMarker, outMarker;
        private String function, result;
        private boolean closed;

        Block(Connection pg, String sql) throws SQLException {
            this.pg = pg;
            Matcher m = Pattern.compile("(?is)^\\s*(?:DECLARE.*?)?BEGIN(.*)END;\\s*$").matcher(sql);
            if (!m.matches())
                throw new SQLException("Not a PL/SQL block: " + sql, "42601", 6550);
            int marker = 0;
            for (String statement : m.group(1).split(";")) {
                statement = statement.trim();
                Matcher s;
                if (statement.isEmpty())
                    continue;
                if ((s = ENV.matcher(statement)).matches()) {
                    envCalls.add(new String[] { s.group(1), Integer.toString(++marker), Integer.toString(++marker) });
                } else if ((s = ELEMENT.matcher(statement)).matches()) {
                    tables.computeIfAbsent(s.group(1), k -> new TreeMap<>()).put(Integer.valueOf(s.group(2)), ++marker);
                } else if (XML_INPUT.matcher(statement).matches()) {
                    xmlMarker = ++marker;
                } else if ((s = CALL.matcher(statement)).matches() && function == null) {
                    if (s.group(1) != null)
                        outMarker = ++marker;
                    function = s.group(2);
                    if (s.group(3) != null)
                        for (String argument : s.group(3).split(",")) {
                            Matcher a = ARGUMENT.matcher(argument);
                            if (!a.matches())
                                throw new SQLException("Unsupported argument: " + argument, "42601", 6550);
                            arguments.add(new String[] { a.group(1), a.group(2).equals("?") ? Integer.toString(++marker) : a.group(2) });
                        }
                } else {
                    throw new SQLException("Unsupported PL/SQL statement: " + statement, "42601", 6550);
                }
            }
            if (function == null)
                throw new SQLException("No call in the PL/SQL block", "42601", 6550);
        }

        CallableStatement statement() {
            return (CallableStatement) Proxy.newProxyInstance(CallableStatement.class.getClassLoader(),
                    new Class[] { CallableStatement.class }, this);
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            switch (method.getName()) {
            case "setString":
            case "setObject":
                values.put((Integer) args[0], args[1]);
                return null;
            case "setNull":
                values.put((Integer) args[0], null);
                return null;
            case "setCharacterStream":
                values.put((Integer) args[0], read((Reader) args[1]));
                return null;
            case "close":
                closed = true;
                return null;
            case "registerOutParameter":
            case "clearParameters":
                return null;
            case "execute":
                run();
                return Boolean.FALSE;
            case "executeUpdate":
                run();
                return 0;
            case "getString":
                return out((Integer) args[0]);
            case "getClob":
                return clob(out((Integer) args[0]));
            case "wasNull":
                return result == null;
            case "isClosed":
                return closed;
            case "getConnection":
                return pg;
            case "toString":
                return "PL/SQL call of " + function;
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == args[0];
            default:
                // Other getters and setters, batches and the remaining statement methods throw
                // here, unlike Oracle's CallableStatement, which supports them.
                throw new SQLFeatureNotSupportedException("Oracle stand-in: " + method.getName());
            }
        }

        private String out(int index) throws SQLException {
            if (index != outMarker)
                throw new SQLException("Parameter " + index + " is not the OUT parameter (" + outMarker + ")");
            return result;
        }

        private void run() throws SQLException {
            // Oracle undoes only the failed statement; PostgreSQL would abort the whole transaction.
            Savepoint savepoint = pg.getAutoCommit() ? null : pg.setSavepoint();
            try {
                for (String[] env : envCalls)
                    try (PreparedStatement ps = pg.prepareStatement("SELECT " + env[0] + ".addenv(?,?)")) {
                        ps.setObject(1, values.get(Integer.valueOf(env[1])));
                        ps.setObject(2, values.get(Integer.valueOf(env[2])));
                        ps.execute();
                    }
                StringBuilder sql = new StringBuilder("SELECT ").append(function).append("(");
                List<Object> binds = new ArrayList<>();
                for (String[] argument : arguments) {
                    if (!binds.isEmpty())
                        sql.append(", ");
                    sql.append(argument[0]).append(" => ");
                    if (argument[1].equals("theXMLType")) {
                        sql.append("XMLPARSE(DOCUMENT ?)");
                        binds.add(values.get(xmlMarker));
                    } else if (argument[1].startsWith("pv")) {
                        sql.append("?");
                        List<Object> elements = new ArrayList<>();
                        for (Integer marker : tables.getOrDefault(argument[1], new TreeMap<>()).values())
                            elements.add(values.get(marker));
                        binds.add(pg.createArrayOf("text", elements.toArray()));
                    } else {
                        sql.append("?");
                        binds.add(values.get(Integer.valueOf(argument[1])));
                    }
                }
                try (PreparedStatement ps = pg.prepareStatement(sql.append(")").toString())) {
                    for (int i = 0; i < binds.size(); i++)
                        ps.setObject(i + 1, binds.get(i));
                    try (ResultSet rs = ps.executeQuery()) {
                        result = (outMarker > 0 && rs.next()) ? rs.getString(1) : null;
                    }
                }
                if (savepoint != null)
                    pg.releaseSavepoint(savepoint);
            } catch (SQLException e) {
                if (savepoint != null)
                    pg.rollback(savepoint);
                // 42883 (no such function for these names and types) is Oracle's PLS-00306/00201.
                throw new SQLException(e.getMessage(), e.getSQLState(), "42883".equals(e.getSQLState()) ? 6550 : 20000);
            }
        }
    }

    static String read(Reader reader) throws SQLException {
        try {
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[2048];
            for (int n; (n = reader.read(buffer)) != -1;)
                text.append(buffer, 0, n);
            return text.toString();
        } catch (IOException e) {
            throw new SQLException(e.getMessage());
        }
    }

    /**
     * A read-only CLOB over a String; its ASCII stream turns other characters into '?'.
     */
    static Clob clob(String text) {
        if (text == null)
            return null;
        return (Clob) Proxy.newProxyInstance(Clob.class.getClassLoader(), new Class[] { Clob.class }, (proxy, method, args) -> {
            switch (method.getName()) {
            case "getAsciiStream":
                return new ByteArrayInputStream(text.getBytes(StandardCharsets.US_ASCII));
            case "getCharacterStream":
                return new StringReader(text);
            case "length":
                return (long) text.length();
            case "getSubString":
                int from = (int) ((Long) args[0] - 1);
                return text.substring(from, Math.min(text.length(), from + (Integer) args[1]));
            case "free":
                return null;
            default:
                throw new SQLFeatureNotSupportedException("Oracle stand-in CLOB: " + method.getName());
            }
        });
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
