/*
 * Tests the database example of the webapp: connection pools for PostgreSQL and MariaDB, PL/SQL
 * sources reached over HTTP and called directly, dynamic procedure paths, a JSP tag and a security
 * model whose users come from PL/SQL. createSchema runs two SQL scripts on a local PostgreSQL
 * server before starting the embedded server, so the database objects are in place when the
 * applications open their pools. The xml helper asks for a page's XML source and checks that it
 * holds exactly one BOOKS element; the other tests inspect that XML or the rendered HTML.
 */
package org.daltetix.util.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.daltetix.Application;
import org.daltetix.ApplicationDescriptor;
import org.daltetix.LEAFManager;
import org.daltetix.WebTestSupport;
import org.daltetix.log.Logger;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The database example (WEB-INF/db_leaf.conf): pools on PostgreSQL and MariaDB, and the PL/SQL
 * sources through the Oracle stand-in.
 */
public class DBTest {

    @BeforeClass
    public static void createSchema() throws Exception {
        // Connects as user postgres to the test database on the local default port.
        try (Connection c=DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test?user=postgres");
             Statement s=c.createStatement()) {
            // Each script is sent in a single execute call, xmp.sql first and then the example
            // schema.
            s.execute(new String(Files.readAllBytes(Paths.get("stubs/oraclestub/xmp.sql")),"UTF-8"));
            s.execute(new String(Files.readAllBytes(Paths.get("src/main/webapp/WEB-INF/db/schema.sql")),"UTF-8"));
        }
        // Started after the schema exists, because the pools and sources are used as soon as the
        // applications start.
        WebTestSupport.start();
    }

    private static String xml(String path) throws Exception {
        // Appends &showXMLSource=true, so path must already carry a query string.
        String answer=WebTestSupport.request("GET",path+"&showXMLSource=true");
        assertTrue(answer,answer.startsWith("200\n"));
        // Splitting on <BOOKS gives one more part than there are matches: "x<BOOKS y" yields 2
        // parts, a count of 1.
        assertEquals(answer,1,answer.split("<BOOKS").length-1);
        return answer;
    }

    @Test
    public void poolsStartWithTheirApplication() throws Exception {
        // The three pools configured in the example must all be registered once the server has
        // started.
        for (String name:new String[]{"DBORA","DBPG","DBMARIA"})
            assertNotNull(name,LEAFManager.getPool(name));
        ConnectionPool maria=LEAFManager.getPool("DBMARIA");
        Connection c=maria.getConnection();
        try (Statement s=c.createStatement(); ResultSet rs=s.executeQuery("SELECT VERSION()")) {
            assertTrue(rs.next());
            assertTrue(rs.getString(1),rs.getString(1).contains("MariaDB"));
        } finally {
            // Returning the connection in finally keeps the pool from losing it when an assertion
            // fails.
            maria.giveBackConnection(c);
        }
    }

    @Test
    public void poolClosesWithItsApplication() throws Exception {
        // A minimal WAD declaring a single PostgreSQL pool, DBCLOSE.
        String wad="<WAD NAME=\"close\"><DBPOOL NAME=\"DBCLOSE\" DRIVER_CLASS=\"org.postgresql.Driver\""
                +" CONNECT_STRING=\"jdbc:postgresql://127.0.0.1:5432/test?user=postgres\" CHECK_STRING=\"SELECT 0\""
                +" UNUSED=\"1\" MAXIMUM=\"2\" THRESHOLD=\"1\" INCREMENT=\"1\" REFRESH_RATE=\"10000\" SLEEP_RATE=\"30\"/></WAD>";
        // A context from a new ContextHandler, kept apart from the running webapp, so its
        // attributes come only from this application.
        ServletContext context=new ContextHandler().getServletContext();
        Application application=new Application(new ApplicationDescriptor(DocumentBuilderFactory.newInstance()
                .newDocumentBuilder().parse(new ByteArrayInputStream(wad.getBytes("UTF-8"))).getDocumentElement(),"."),
                context,new Logger());
        // Starting registers the pool with LEAFManager and stores it as a context attribute under
        // its name.
        application.start();
        ConnectionPool pool=LEAFManager.getPool("DBCLOSE");
        assertSame(pool,context.getAttribute("DBCLOSE"));
        // Stopping removes the attribute and leaves the pool unusable.
        application.stop();
        assertNull(context.getAttribute("DBCLOSE"));
        assertFalse(pool.isUsable());
    }

    @Test
    public void poolBreakingItsRulesLeavesTheApplicationOnError() throws Exception {
        // The dbbad application fails to start, and the request gets 500 with this message.
        assertEquals("500\nThe application dbbad could not be started; it will be tried again later.",
                WebTestSupport.request("GET","/books.dbbad").trim());
    }

    @Test
    public void plsqlSourcePassesParametersTablesAndEnvironment() throws Exception {
        // P_ID is sent twice, so it carries two values; the package parameter selects dbdemo. The
        // client attribute holds the caller's address.
        String answer=xml("/books.db?P_ID=1&P_ID=3&OTHER=2&"+PLSQLCall.PACKAGE_XMP_NAME_PARAM+"=dbdemo");
        assertTrue(answer,answer.contains("<BOOKS client=\"127.0.0.1\"><BOOK id=\"1\" author=\"Cervantes\" year=\"1605\">Don Quijote</BOOK>"
                +"<BOOK id=\"3\" author=\"Rojas\" year=\"1499\">La Celestina</BOOK></BOOKS>"));
        // A WAD that is not PROXIED passes the remote address, whatever X-Forwarded-For says.
        HttpURLConnection connection=WebTestSupport.open("/books.db?P_ID=2&showXMLSource=true");
        connection.setRequestProperty("X-Forwarded-For","10.0.0.9");
        // Reads the body directly; a status of 400 or more would make getInputStream throw
        // instead.
        assertTrue(new String(connection.getInputStream().readAllBytes(),"UTF-8").contains("<BOOKS client=\"127.0.0.1\">"));
        // The dbraw extension reaches the same data with a single author parameter.
        answer=xml("/books.dbraw?P_AUTHOR=Galdos");
        assertTrue(answer,answer.contains(">Fortunata y Jacinta</BOOK></BOOKS>"));
    }

    @Test
    public void singleValueForATableIsRetriedAsATable() throws Exception {
        // A single P_ID value still returns the book, although the parameter is a table.
        String answer=xml("/books.db?P_ID=2");
        assertTrue(answer,answer.contains("<BOOKS client=\"127.0.0.1\"><BOOK id=\"2\" author=\"Cervantes\" year=\"1613\">Novelas ejemplares</BOOK></BOOKS>"));
    }

    @Test
    public void cplsqlSourceReturnsTheClob() throws Exception {
        // The CLOB source filters by author and by the listed ids together, so only book 1 comes
        // back.
        String answer=xml("/clob.db?P_AUTHOR=Cervantes&P_ID=1&P_ID=3");
        assertTrue(answer,answer.contains("<BOOKS><BOOK id=\"1\" author=\"Cervantes\" year=\"1605\">Don Quijote</BOOK></BOOKS>"));
        // The XML parameter is URL-encoded; the books come back in the order 3 then 4, not in the
        // order the ids were sent.
        answer=xml("/byxml.dbraw?P_XML="+URLEncoder.encode("<IDS><ID>4</ID><ID>3</ID></IDS>","UTF-8"));
        assertTrue(answer,answer.contains("<BOOKS><BOOK id=\"3\" author=\"Rojas\" year=\"1499\">La Celestina</BOOK>"
                +"<BOOK id=\"4\" author=\"Galdos\" year=\"1887\">Fortunata y Jacinta</BOOK></BOOKS>"));
        // Non-ASCII characters in attributes come back as hexadecimal character references, while
        // the element text keeps them as they are.
        answer=xml("/clob.db?P_ID=5&P_ID=6");
        assertTrue(answer,answer.contains("<BOOK id=\"5\" author=\"P&#xE9;rez Gald&#xF3;s\" year=\"1876\">Doña Perfecta</BOOK>"));
    }

    @Test
    public void callsCloseTheirStatements() throws Exception {
        ConnectionPool pool=LEAFManager.getPool("DBORA");
        Connection c=pool.getConnection();
        List<Statement> statements=new ArrayList<>();
        // Proxy that forwards every call to the pooled connection and records each Statement it
        // returns, so the test can check afterwards whether they were closed.
        Connection watched=(Connection)Proxy.newProxyInstance(getClass().getClassLoader(),new Class[]{Connection.class},(proxy,method,args)->{
            try {
                Object result=method.invoke(c,args);
                if (result instanceof Statement)
                    statements.add((Statement)result);
                return result;
            } catch (InvocationTargetException e) {
                // Rethrowing the cause gives callers the original exception, such as an
                // SQLException, instead of the reflection wrapper.
                throw e.getCause();
            }
        });
        try {
            for (String protocol:new String[]{"plsql://","cplsql://"})
                assertTrue(new String(PLSQLCall.performPLSQLCall(watched,protocol,protocol.equals("plsql://")?"dbdemo.books":"dbdemo.books_clob",
                        new String[0],false,new HashMap(),new HashMap()),"UTF-8").contains(">Don Quijote</BOOK>"));
        } finally {
            // The real connection goes back to the pool before the recorded statements are
            // checked.
            pool.giveBackConnection(c);
        }
        // The two calls together must have created at least three statements, and each of them
        // must be closed.
        assertTrue(statements.toString(),statements.size()>=3);
        for (Statement statement:statements)
            assertTrue(statement.toString(),statement.isClosed());
    }

    @Test
    public void dynaOperationCallsTheProcedureOfThePath() throws Exception {
        // The part of the path after /db/ names the procedure; with an encoded space appended the
        // same request fails with 500.
        assertTrue(xml("/db/dbdemo.books?P_AUTHOR=Rojas").contains(">La Celestina</BOOK></BOOKS>"));
        assertTrue(WebTestSupport.request("GET","/db/dbdemo.books%20?P_AUTHOR=Rojas").startsWith("500\n"));
        String answer=WebTestSupport.request("GET","/db/dbdemo.fail");
        assertTrue(answer,answer.startsWith("500\nThe operation dyna failed: Error getting XML Source:SQL Error while executing procedure dbdemo.fail"));
        // A later call with other parameters still works after the failure.
        assertTrue(xml("/db/dbdemo.books?P_ID=4").contains(">Fortunata y Jacinta</BOOK></BOOKS>"));
    }

    @Test
    public void plxmlTagWritesTheCallIntoThePage() throws Exception {
        // The JSP renders the books that the tag's call returns as a list.
        String answer=WebTestSupport.request("GET","/dbbooks.jsp?author=Galdos");
        assertTrue(answer,answer.startsWith("200\n"));
        assertTrue(answer,answer.contains("<ul>\n<li>Fortunata y Jacinta (Galdos, 1887)</li>\n</ul>"));
    }

    @Test
    public void sourceErrorsAreReportedAndThePoolKeepsServing() throws Exception {
        // A source naming the pool NOPOOL reports that the pool was not found.
        String answer=WebTestSupport.request("GET","/nopool.db");
        assertTrue(answer,answer.startsWith("500\nThe operation nopool failed: Error getting XML Source:Invalid URL: plsql://NOPOOL/dbdemo.books"
                +" -> Connection pool NOPOOL not found"));
        // After eight failing calls in a row, a valid request below must still be answered through
        // the pool.
        for (int i=0;i<8;i++) {
            answer=WebTestSupport.request("GET","/fail.db");
            assertTrue(answer,answer.startsWith("500\nThe operation fail failed: Error getting XML Source:SQL Error while executing procedure dbdemo.fail"));
        }
        assertTrue(xml("/books.db?P_AUTHOR=Galdos").contains(">Fortunata y Jacinta</BOOK></BOOKS>"));
    }

    @Test
    public void securityModelLoadsItsUsersFromPlsql() throws Exception {
        // With the right password the page is served; with a wrong one the answer is 401.
        String answer=WebTestSupport.requestAs("reader","reader","GET","/books.dbsec");
        assertTrue(answer,answer.startsWith("200\n") && answer.contains("<li>Don Quijote (Cervantes, 1605)</li>"));
        answer=WebTestSupport.requestAs("reader","other","GET","/books.dbsec");
        assertTrue(answer,answer.startsWith("401\n"));
    }
}
