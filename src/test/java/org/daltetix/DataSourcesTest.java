/*
 * Prepares the local PostgreSQL database test by running two SQL scripts and deleting notes left
 * by earlier runs, then starts the web server. Most tests GET a .src URL through xml(), which adds
 * showXMLSource=true and requires status 200, and then look for fragments of the XML answer.
 * refusedCommitIsAnError calls the two executeAction helpers directly, one with a JDBC pool and
 * one with the Hibernate factory. The class ends by destroying the LEAFManager servlet and
 * checking that the Hibernate factory closed with it.
 */
package org.daltetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.daltetix.util.AbstractManagementSBear;
import org.daltetix.util.ConnectionManagementHelper;
import org.daltetix.xml.DefaultXMLSource;
import org.daltetix.xml.HibernateSource;
import org.daltetix.xml.XMLNode;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The XML sources of src_leaf.conf: class://, script://, hb://, ejb://, gejbhb://, eplsql://.
 */
public class DataSourcesTest {

    @BeforeClass
    public static void startServer() throws Exception {
        String script=new String(Files.readAllBytes(Paths.get("src/main/webapp/WEB-INF/src/src.sql")),"UTF-8");
        try (Connection c=DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test?user=postgres");
             Statement s=c.createStatement()) {
            // The stub script runs before src.sql, so it executes first against the same
            // connection.
            s.execute(new String(Files.readAllBytes(Paths.get("stubs/oraclestub/xmp.sql")),"UTF-8"));
            s.execute(script);
            // Removes the notes the tests write, whose text is a source tag and a number such as
            // "hb 123456", so that repeated runs do not pile them up.
            s.execute("DELETE FROM src_note WHERE text ~ '^(class|hb|gejbhb) [0-9]+$'");
        }
        WebTestSupport.start();
    }

    /** Last, as it destroys the manager: the Hibernate factory of hb:// is closed with it. */
    @AfterClass
    public static void hibernateFactoryIsClosedWithTheManager() throws Exception {
        // The factory is taken before destroy so that the same instance can be checked once the
        // servlet is gone.
        SessionFactory factory=hibernate();
        WebTestSupport.servlet("LEAFManager").destroy();
        assertTrue(factory.isClosed());
    }

    /** The factory of hb://, made by its first request. */
    private static SessionFactory hibernate() throws Exception {
        xml("/src/hbnotes.src?src_limit=1");
        return ((HibernateSource.HibernateSessionHolder)WebTestSupport.servlet("LEAFManager").getServletConfig().getServletContext()
                .getAttribute(HibernateSource.HIBERNATE_SESSION_HOLDER_NAME)).getSessionFactory();
    }

    private static String xml(String path) throws Exception {
        // Adds showXMLSource=true with & when the path already has a query and with ? otherwise.
        // For example, "/src/notes.src" becomes "/src/notes.src?showXMLSource=true", while
        // "/src/hbnotes.src?src_limit=1" becomes
        // "/src/hbnotes.src?src_limit=1&showXMLSource=true".
        String answer=WebTestSupport.request("GET",path+(path.contains("?")?"&":"?")+"showXMLSource=true");
        // The answer begins with the status code on its own line; the whole answer becomes the
        // failure message.
        assertTrue(answer,answer.startsWith("200\n"));
        return answer;
    }

    @Test
    public void classSourceAddsAndListsNotesThroughThePool() throws Exception {
        // System.nanoTime makes the text unique to this run, so the contains check finds this note
        // and not an older one.
        String text="class "+System.nanoTime();
        // Spaces become '+' to form a valid query value, which the server decodes back to a space.
        String answer=xml("/src/notes.src?src_text="+text.replace(' ','+'));
        assertTrue(answer,answer.contains(">"+text+"</NOTE>"));
        // An empty ERRORS element closing NOTES shows that the add and the list raised no error.
        assertTrue(answer,answer.contains("<ERRORS /></NOTES>"));
    }

    @Test
    public void methodThatThrowsForwardsToTheXMLFormatterErrorPage() throws Exception {
        // "many" is not a number, so list throws a NumberFormatException whose message is quoted
        // in the expected error text.
        String answer=xml("/src/notes.src?src_limit=many");
        assertTrue(answer,answer.contains("<ERROR_RESPONSE"));
        assertTrue(answer,answer.contains("Error calling list on class org.daltetix.example.SrcNotes: For input string: &quot;many&quot;"));
        assertTrue(answer,answer.contains("<REQUEST_PARAM Name=\"src_limit\" Value=\"many\" />"));
        assertTrue(answer,answer.contains("<SESSION Id="));
    }

    /** Each action succeeds; the database refuses the commit (a deferred unique constraint). */
    private static final String REFUSED_AT_COMMIT="CREATE TEMP TABLE once (id int UNIQUE DEFERRABLE INITIALLY DEFERRED) ON COMMIT DROP;"
            +" INSERT INTO once VALUES (1), (1)";

    @Test
    public void refusedCommitIsAnError() throws Exception {
        XMLNode errors=new XMLNode("ERRORS");
        // executeAction runs the action on a connection from SRC_POOL and then commits; the commit
        // is the step that raises the error expected below.
        ConnectionManagementHelper.executeAction(Map.of("SRC_POOL",LEAFManager.getPool("SRC_POOL")),"SRC_POOL",
                new ConnectionManagementHelper.SQLAction() {
                    @Override
                    public void perform(Map applicationMap,Connection theConnection,XMLNode parametersXML,XMLNode errorsXML) {
                        try (Statement s=theConnection.createStatement()) {
                            s.execute(REFUSED_AT_COMMIT);
                        } catch (SQLException e) {
                            // An error in the action itself would be recorded as "Unexpected",
                            // which does not match the commit message asserted below.
                            errorsXML.addElement(DefaultXMLSource.getErrorXMLNode("Unexpected",e));
                        }
                    }
                },new XMLNode("NOTES"),errors);
        assertTrue(errors.toString(),errors.toString().contains("Error performing commit of SQL connection"));
        // A fresh ERRORS node, so the next assertion sees only the Hibernate run's errors.
        errors=new XMLNode("ERRORS");
        AbstractManagementSBear.executeAction(new HashMap(),hibernate(),new AbstractManagementSBear.HBAction() {
            @Override
            public void perform(Map paramMap,Session theSession,XMLNode mainXML,XMLNode errorListXML) {
                theSession.createNativeQuery(REFUSED_AT_COMMIT).executeUpdate();
            }
        },new XMLNode("NOTES"),errors);
        assertTrue(errors.toString(),errors.toString().contains("Error performing commit of Hibernate transaction"));
    }

    @Test
    public void scriptSourceCallsTheFunctionAndEvaluatesTheWholeScript() throws Exception {
        String answer=xml("/src/greet.src?src_name=Ana");
        // Newlines are stripped because the answer may break lines between elements. Two GREETING
        // elements are expected because the test name says the whole script is evaluated as well
        // as the function being called.
        assertTrue(answer,answer.replace("\n","").contains("<GREETINGS><GREETING>Hello, Ana!</GREETING><GREETING>Hello, Ana!</GREETING></GREETINGS>"));
    }

    @Test
    public void hibernateSourceAddsAndListsNotes() throws Exception {
        String text="hb "+System.nanoTime();
        assertTrue(xml("/src/hbnotes.src?src_text="+text.replace(' ','+')).contains(">"+text+"</NOTE>"));
        assertTrue(xml("/src/notes.src").contains(">"+text+"</NOTE>"));
    }

    @Test
    public void ejbSourceCallsTheBeanOfTheContainer() throws Exception {
        String answer=xml("/src/env.src?leaf_procedure=pkg.proc");
        assertTrue(answer,answer.contains("<LEAF_PARAMETERS><LEAF_PARAM Name=\"procedure\" Value=\"pkg.proc\" />"));
        assertTrue(answer,answer.contains("<SECURITY_DISABLED />"));
    }

    @Test
    public void genericBeanRunsTheHibernateClass() throws Exception {
        String text="gejbhb "+System.nanoTime();
        assertTrue(xml("/src/ejbnotes.src?src_text="+text.replace(' ','+')).contains(">"+text+"</NOTE>"));
    }

    @Test
    public void genericBeanCallsTheProcedureThroughItsDataSource() throws Exception {
        assertTrue(xml("/src/plsql.src").contains("<NOTE Id=\"1\">First note</NOTE>"));
    }

    @Test
    public void sourceErrorsAreReported() throws Exception {
        assertError("/src/noclass.src","Class not found: org.daltetix.example.NoSuchClass");
        assertError("/src/nomethod.src","Class does not have such method remove(Map)");
        assertError("/src/nobar.src","Invalid URL: eplsql://ejb/SrcGeneric/src_notes?src_");
        assertError("/src/noengine.src","No engine could be found to execute that operation");
    }

    /**
     * Unlike xml(), this sends the path as given and expects status 500 with the message somewhere
     * in the body.
     */
    private static void assertError(String path,String message) throws Exception {
        String answer=WebTestSupport.request("GET",path);
        assertEquals(answer,"500",answer.substring(0,3));
        assertTrue(answer,answer.contains(message));
    }
}
