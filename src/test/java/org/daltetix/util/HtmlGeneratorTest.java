/*
 * Runs the HtmlGenerator command-line tool as a child JVM against the embedded webapp and a
 * GreenMail SMTP server, then checks the files it writes, moves and deletes, the summary mail and
 * its exit codes. Each test gets a fresh directory under target/gen-test from cleanDir and writes
 * a properties file there through properties and store, which fill in the webapp URLs; run and
 * runIn start the child with the test's class path and point it at the SMTP port. The webapp must
 * be started first, because baseURL reads the port the server was given.
 */
package org.daltetix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.internet.MimeMessage;

import org.daltetix.WebTestSupport;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * The command-line HtmlGenerator, run as its own process against the example webapp.
 */
public class HtmlGeneratorTest {

    /**
     * One mail server for the whole class, started before the first test and stopped after the
     * last.
     */
    private static GreenMail smtp;
    private static int smtpPort;

    @BeforeClass
    public static void startServers() throws Exception {
        WebTestSupport.start();
        // Binding port 0 lets the system choose a free port; the socket closes at the end of the
        // try block so GreenMail can bind the same port.
        try (ServerSocket socket=new ServerSocket(0)) {
            smtpPort=socket.getLocalPort();
        }
        smtp=new GreenMail(new ServerSetup(smtpPort,"127.0.0.1","smtp"));
        smtp.start();
    }

    @AfterClass
    public static void stopServers() {
        smtp.stop();
    }

    /** Properties for a run in dir; each pair of keyValues sets a key, or removes it with a null value. */
    public static File properties(File dir,String... keyValues) throws Exception {
        Properties props=new Properties();
        // These paths are relative, so they hold while the child runs in the project directory; a
        // test that changes the working directory overrides them with absolute paths.
        props.setProperty("BASE_DIR","src/main/webapp/WEB-INF");
        props.setProperty("SOURCE_URL","src/main/webapp/WEB-INF/gen/targets.xml");
        props.setProperty("PID_FILE","hg.pid");
        return store(props,new File(dir,"hg.properties"),keyValues);
    }

    /** Stores props with the logger, the URLs of the webapp and ROOT_DIR site beside file, then keyValues. */
    public static File store(Properties props,File file,String... keyValues) throws Exception {
        props.setProperty("LOGGER_FILE","src/main/webapp/WEB-INF/gen/hg_logger.conf");
        props.setProperty("BASE_URL",WebTestSupport.baseURL());
        props.setProperty("CONFIRM_URL_BASE",WebTestSupport.baseURL());
        // ROOT_DIR is the site folder beside the properties file, so every generated page stays
        // inside the test's own directory.
        props.setProperty("ROOT_DIR",new File(file.getParentFile(),"site").getPath());
        for (int i=0; i<keyValues.length; i+=2) {
            // A null value removes the key, which is how the exit-code test provokes each
            // missing-key error.
            if (keyValues[i+1]==null)
                props.remove(keyValues[i]);
            else
                props.setProperty(keyValues[i],keyValues[i+1]);
        }
        // Creates the directory first, so the store below also works for a directory that does not
        // exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out=new FileOutputStream(file)) {
            props.store(out,null);
        }
        return file;
    }

    /**
     * Empties and recreates target/gen-test/name, so a run never sees files left by an earlier
     * one.
     */
    public static File cleanDir(String name) throws Exception {
        File dir=new File("target/gen-test/"+name);
        if (dir.exists())
            try (var paths=Files.walk(dir.toPath())) {
                // Paths are deleted in reverse order, so a file such as dir/site/a is removed
                // before dir/site and dir; a folder that still has entries cannot be deleted.
                paths.sorted((a,b)->b.compareTo(a)).forEach(p->p.toFile().delete());
            }
        dir.mkdirs();
        return dir;
    }

    /** The exit code of java org.daltetix.util.HtmlGenerator args. */
    static int run(File dir,String... args) throws Exception {
        return runIn(null,dir,args);
    }

    /** The same, run in the working directory workDir (the current one when null). */
    static int runIn(File workDir,File dir,String... args) throws Exception {
        // Uses the same java binary and class path as the test, so the child finds the compiled
        // tool and its libraries, and passes the GreenMail port as the mail.smtp.port system
        // property.
        List<String> command=new ArrayList<>(Arrays.asList(System.getProperty("java.home")+"/bin/java",
                "-cp",System.getProperty("java.class.path"),"-Dmail.smtp.port="+smtpPort,HtmlGenerator.class.getName()));
        command.addAll(Arrays.asList(args));
        // A null directory keeps the test's working directory; stderr is merged into stdout and
        // both go to run.log in dir.
        Process process=new ProcessBuilder(command).directory(workDir).redirectErrorStream(true)
                .redirectOutput(new File(dir,"run.log")).start();
        // The byte cast turns the 0..255 process status back into a signed value: a status of 255
        // becomes -1 and 253 becomes -3, the values the exit-code test compares against.
        return (byte)process.waitFor();
    }

    @Test
    public void generatesMovesAndDeletesTheTargetsAndMailsTheSummary() throws Exception {
        File dir=cleanDir("hg");
        // A file planted where the generated site goes; the run must remove it.
        File old=new File(dir,"site/demo/old.html");
        old.getParentFile().mkdirs();
        old.createNewFile();
        // The mail keys make the run send its summary to the GreenMail server.
        File props=properties(dir,"mail.host","127.0.0.1","mail.from","hg@localhost","mail.to.1","web@localhost");
        assertEquals(0,run(dir,props.getPath()));
        assertTrue(Files.readString(new File(dir,"site/demo/list.html").toPath()).contains("<h2>BOOKS</h2>"));
        assertTrue(Files.readString(new File(dir,"site/archive/list.xml").toPath()).contains("<CATALOGUE>"));
        assertFalse(new File(dir,"site/demo/list.xml").exists());
        assertFalse(old.exists());
        // The PID file is gone once the run has finished.
        assertFalse(new File(dir,"hg.pid").exists());
        assertTrue(smtp.waitForIncomingEmail(5000,1));
        MimeMessage mail=smtp.getReceivedMessages()[0];
        // The subject holds the SOURCE_URL in parentheses, followed by 0.
        assertEquals("HtmlGenerator:(src/main/webapp/WEB-INF/gen/targets.xml):0",mail.getSubject());
        assertTrue(GreenMailUtil.getBody(mail).contains("Ficheros correctamente generados: 2"));
    }

    @Test
    public void withoutRootDirTheTargetsAreWrittenInTheWorkingDirectory() throws Exception {
        File dir=cleanDir("hg-noroot").getAbsoluteFile();
        // A list with a single target whose HTML destination is the relative name list.html.
        Files.writeString(new File(dir,"targets.xml").toPath(),"<TARGETS><TARGET URL_SOURCE='/demo/list.do' HTML_DESTINO='list.html'/></TARGETS>");
        // Without ROOT_DIR the target lands in the working directory; SOURCE_URL is given relative
        // to that directory, while BASE_DIR and LOGGER_FILE are made absolute because the child no
        // longer runs in the project directory.
        properties(dir,"ROOT_DIR",null,"SOURCE_URL","targets.xml","BASE_DIR",new File("src/main/webapp/WEB-INF").getAbsolutePath(),
                "LOGGER_FILE",new File("src/main/webapp/WEB-INF/gen/hg_logger.conf").getAbsolutePath());
        assertEquals(0,runIn(dir,dir,"hg.properties"));
        assertTrue(Files.readString(new File(dir,"list.html").toPath()).contains("<h2>BOOKS</h2>"));
    }

    @Test
    public void exitCodes() throws Exception {
        File dir=cleanDir("hg-codes");
        // No argument at all gives -1, and a properties path that does not exist gives -2.
        assertEquals(-1,run(dir));
        assertEquals(-2,run(dir,new File(dir,"missing.properties").getPath()));
        // Each call rewrites the same hg.properties with one key removed: no LOGGER_FILE gives -4,
        // no BASE_URL -6, no PID_FILE -5.
        assertEquals(-4,run(dir,properties(dir,"LOGGER_FILE",null).getPath()));
        assertEquals(-6,run(dir,properties(dir,"BASE_URL",null).getPath()));
        assertEquals(-5,run(dir,properties(dir,"PID_FILE",null).getPath()));
        File props=properties(dir);
        // A serialized Date in hg.pid, as if another run were still going on.
        try (ObjectOutputStream out=new ObjectOutputStream(new FileOutputStream(new File(dir,"hg.pid")))) {
            out.writeObject(new Date());
        }
        // With that PID file present the run ends with -3, leaves the file in place and creates no
        // site folder.
        assertEquals(-3,run(dir,props.getPath()));
        assertTrue(new File(dir,"hg.pid").exists());
        assertFalse(new File(dir,"site").exists());
    }
}
