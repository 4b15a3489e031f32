/*
 * Tests logging in two ways. The example web application is started after x_log.sql has been run;
 * its output is then read from log_leaf.log, from the x$log.entries table and from the standard
 * error stream. Standalone Logger instances are built by logger() from LOGGER files that pipe()
 * and param() write into a TemporaryFolder. These check level routing, file rotation and reloading
 * of an edited file. Further tests cover FileSentinel events and MailLogger, the latter against a
 * GreenMail server on dynamic ports.
 */
package org.daltetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.mail.internet.MimeMessage;

import org.daltetix.log.FileLogPipe;
import org.daltetix.log.Logger;
import org.daltetix.log.MailLogger;
import org.daltetix.log.StandardLogPipe;
import org.daltetix.util.FileSentinel;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * The logger.conf pipes, the level tree, the reload and MailLogger; the example (log_leaf.conf,
 * log_logger.conf) on PostgreSQL.
 */
public class LoggingTest {

    /**
     * The local database whose x$log.entries table the PLSQL pipe tests read through lastEntry and
     * entriesAfter.
     */
    static final String DB="jdbc:postgresql://127.0.0.1:5432/test?user=postgres";
    /**
     * A relative path, so the tests must run from the project root, where the example writes this
     * file.
     */
    static final File EXAMPLE_LOG=new File("src/main/webapp/WEB-INF/log/log_leaf.log");

    @Rule
    public TemporaryFolder folder=new TemporaryFolder();

    @BeforeClass
    public static void start() throws Exception {
        try (Connection c=DriverManager.getConnection(DB)) {
            c.createStatement().execute(Files.readString(new File("src/main/webapp/WEB-INF/log/x_log.sql").toPath()));
        }
        WebTestSupport.start();
    }

    /**
     * Wraps the content in a LOGGER root, writes it under the given name and builds a Logger from
     * that single path, with the folder as its second argument. In
     * levelTreeDecidesWhatEachPipeWrites, a pipe without FILE_NAME writes _leaf.log into that
     * folder.
     */
    static Logger logger(File dir,String fileName,String content) throws Exception {
        File file=new File(dir,fileName);
        Files.writeString(file.toPath(),"<LOGGER>"+content+"</LOGGER>");
        Vector names=new Vector();
        names.add(file.getAbsolutePath());
        return new Logger(names,dir.getAbsolutePath());
    }

    static String pipe(String className,String parameters,String levels) {
        // Every pipe built here has LOG="true"; the levels markup follows the Parameters element.
        return "<LOGPIPE LOG=\"true\" CLASS=\""+className+"\"><Parameters>"+parameters+"</Parameters>"+levels+"</LOGPIPE>";
    }

    static String param(String name,String value) {
        return "<Parameter name=\""+name+"\" value=\""+value+"\"/>";
    }

    static String read(File f) throws Exception {
        // ISO-8859-1 maps each byte to one char, so any log bytes can be read without a decoding
        // error.
        return Files.readString(f.toPath(),StandardCharsets.ISO_8859_1);
    }

    static int lastEntry() throws Exception {
        try (Connection c=DriverManager.getConnection(DB)) {
            // coalesce returns 0 on an empty table, so entriesAfter(0) returns every entry.
            ResultSet rs=c.createStatement().executeQuery("SELECT coalesce(max(id),0) FROM x$log.entries");
            rs.next();
            return rs.getInt(1);
        }
    }

    static List<String> entriesAfter(int id) throws Exception {
        List<String> result=new ArrayList<>();
        try (Connection c=DriverManager.getConnection(DB)) {
            java.sql.PreparedStatement ps=c.prepareStatement(
                    "SELECT log_level||':'||message||':'||ends_line||':'||coalesce(trace,'') FROM x$log.entries WHERE id>? ORDER BY id");
            ps.setInt(1,id);
            ResultSet rs=ps.executeQuery();
            while (rs.next())
                result.add(rs.getString(1));
        }
        return result;
    }

    @Test
    public void exampleWritesTheDebuggingLinesOfARequestToTheFilePipe() throws Exception {
        // The file's length before the request marks where the new lines start.
        long before=EXAMPLE_LOG.length();
        assertTrue(WebTestSupport.request("GET","/log/books.log").startsWith("200\n"));
        String written;
        try (RandomAccessFile f=new RandomAccessFile(EXAMPLE_LOG,"r")) {
            // If the file is now shorter than before, it has been replaced or truncated, so it is
            // read from the start instead of seeking past its end.
            f.seek((f.length()>=before)?before:0);
            byte[] b=new byte[(int)(f.length()-f.getFilePointer())];
            f.readFully(b);
            written=new String(b,StandardCharsets.ISO_8859_1);
        }
        // (?s) lets .* span newlines; the expected line is the level, a date and time, a dash and
        // the message.
        assertTrue(written,written.matches("(?s).*LOG_DEBUGGING:\\d{4}-\\d\\d-\\d\\d [\\d:.]+-Operation requested:books.*"));
    }

    @Test
    public void exampleWritesTheTimeOfEachSourceThroughThePlsqlPipe() throws Exception {
        int before=lastEntry();
        assertTrue(WebTestSupport.request("GET","/log/books.log").startsWith("200\n"));
        List<String> entries=entriesAfter(before);
        // The performance entry is the source path, '|' and a number, with ends_line true and an
        // empty trace.
        assertTrue(entries.toString(),entries.stream().anyMatch(e->e.matches("LOG_PERFORMANCE:data/books.xml\\|\\d+:true:")));
    }

    @Test
    public void exampleWritesItsErrorsToTheStandardPipe() throws Exception {
        PrintStream err=System.err;
        ByteArrayOutputStream buffer=new ByteArrayOutputStream();
        // Autoflush on the capturing stream, and the original stream is restored in finally even
        // if the request throws.
        System.setErr(new PrintStream(buffer,true));
        try {
            WebTestSupport.request("GET","/log/missing.log");
        } finally {
            System.setErr(err);
        }
        assertTrue(buffer.toString(),buffer.toString().contains("LOG_PRODUCTION:"));
        assertTrue(buffer.toString(),buffer.toString().contains("-Error executing XML operation:(missing,"));
    }

    @Test
    public void plsqlPipeLogsPartsOfLinesAndExceptions() throws Exception {
        Logger theLogger=logger(folder.getRoot(),"db_logger.conf",
                pipe("org.daltetix.log.PLSQLLogPipe",param("POOL_NAME","LOGPOOL"),"<ACTIVATED LEVELNAME=\"LOG_TEST\"/>"));
        int before=lastEntry();
        // log rather than logln, with two parts, is expected to store one entry "half a line" with
        // ends_line false.
        theLogger.log(Logger.LOG_TEST,"half ","a line");
        theLogger.log(Logger.LOG_TEST,new IllegalStateException("boom"),"failed");
        theLogger.close();
        List<String> entries=entriesAfter(before);
        assertEquals(entries.toString(),2,entries.size());
        assertEquals("LOG_TEST:half a line:false:",entries.get(0));
        // An exception entry stores the message, ends_line true and a trace that begins with the
        // exception's toString.
        assertTrue(entries.get(1),entries.get(1).startsWith("LOG_TEST:failed:true:java.lang.IllegalStateException: boom"));
    }

    /**
     * A file named just logger.conf; a pipe class that is no LogPipe and a LOG="false" pipe are
     * left out.
     */
    @Test
    public void levelTreeDecidesWhatEachPipeWrites() throws Exception {
        File dir=folder.getRoot();
        // The file pipe activates LOG_ALL and LOG_MINE and deactivates LOG_DEBUGGING. LOG_MINE
        // pipes LOG_OWN. The second pipe names java.lang.String, which is no LogPipe, and the
        // third has LOG="false". The DATE_FORMAT quotes 'year ' as literal text ahead of the year.
        Logger theLogger=logger(dir,"logger.conf",
                pipe("org.daltetix.log.FileLogPipe",param("ADD_DATE","true")+param("DATE_FORMAT","'year 'yyyy")
                        +param("TRACE","true")+param("TRACE_STRING_1","needle"),
                        "<ACTIVATED LEVELNAME=\"LOG_ALL\"/><ACTIVATED LEVELNAME=\"LOG_MINE\"/><DEACTIVATED LEVELNAME=\"LOG_DEBUGGING\"/>")
                +"<LOGLEVEL NAME=\"LOG_MINE\"><PIPEDLEVEL NAME=\"LOG_OWN\"/></LOGLEVEL>"
                +pipe("java.lang.String","","<ACTIVATED LEVELNAME=\"LOG_PLSQL_DEBUG\"/>")
                +"<LOGPIPE LOG=\"false\" CLASS=\"org.daltetix.log.StandardLogPipe\"><ACTIVATED LEVELNAME=\"LOG_PRODUCTION\"/></LOGPIPE>");
        try {
            // These levels reach the file pipe: LOG_OWN through LOG_MINE, and the others through
            // LOG_ALL.
            for (String level:new String[]{"LOG_TEST","LOG_OWN","SECURITY_EVENTS_ONLY","LOG_JMS_ERRORS"})
                assertTrue(level,theLogger.getPipe(level) instanceof FileLogPipe);
            // LOG_DEBUGGING is deactivated despite LOG_ALL, while LOG_PRODUCTION and
            // LOG_PLSQL_DEBUG are activated only in pipes that are left out, so none of them logs.
            for (String level:new String[]{"LOG_DEBUGGING","LOG_PRODUCTION","LOG_PLSQL_DEBUG"})
                assertFalse(level,theLogger.checkLog(level));
            // LOG_ERRORS is not routed by this file, yet it still reaches a StandardLogPipe.
            assertTrue(theLogger.getPipe(Logger.LOG_ERRORS) instanceof StandardLogPipe);
            // "needle" matches TRACE_STRING_1, so this line gets a stack trace appended, as
            // asserted below.
            theLogger.log(Logger.LOG_TEST,"a needle ","here");
        } finally {
            theLogger.close();
        }
        String written=read(new File(dir,"_leaf.log"));
        // The literal 'year ' followed by a year beginning with 2.
        assertTrue(written,written.contains("LOG_TEST:year 2"));
        assertTrue(written,written.contains("-a needle here Stack trace:-> "));
    }

    @Test
    public void filePipeRotatesIntoChunks() throws Exception {
        File dir=folder.getRoot();
        Logger theLogger=logger(dir,"rot_logger.conf",
                pipe("org.daltetix.log.FileLogPipe",param("FILE_NAME","out/app.log")+param("MAX_SIZE","1")+param("MAX_CHUNKS","3"),
                        "<ACTIVATED LEVELNAME=\"LOG_TEST\"/>"));
        // Forty lines of over a hundred chars each push the file well past the MAX_SIZE of 1, so
        // rotation must happen.
        String line="x".repeat(100);
        for (int i=0;i<40;i++)
            theLogger.logln(Logger.LOG_TEST,line,Integer.toString(i));
        theLogger.close();
        File out=new File(dir,"out");
        // Rotated chunks are named app.log_ with a suffix, while the live file keeps the name
        // app.log.
        File[] chunks=out.listFiles((d,n)->n.startsWith("app.log_"));
        assertTrue(chunks.length>=1);
        // The total files in out, the live one included, stay within MAX_CHUNKS of 3.
        assertTrue(out.list().length<=3);
        // listFiles returns no fixed order, so whichever chunk comes first must carry the "Log
        // chunked:" marker.
        assertTrue(read(chunks[0]).contains("Log chunked:"));
        String live=read(new File(out,"app.log"));
        // The live file holds only what was written since the last rotation and opens with the
        // "Log continued:" marker.
        assertTrue(live.length()<2048);
        assertTrue(live,live.contains("Log continued:"));
        assertTrue(live,live.contains(line+"39"));
    }

    /**
     * The new file's levels replace the old ones; the pipe of LEAFLogger.xml stays.
     */
    @Test
    public void editedLoggerFileIsReloaded() throws Exception {
        File dir=folder.getRoot();
        Logger theLogger=logger(dir,"r_logger.conf",
                pipe("org.daltetix.log.FileLogPipe",param("FILE_NAME","r.log"),"<ACTIVATED LEVELNAME=\"LOG_MINE\"/>")
                +"<LOGLEVEL NAME=\"LOG_MINE\"><PIPEDLEVEL NAME=\"LOG_TEST\"/></LOGLEVEL>");
        try {
            assertTrue(theLogger.checkLog(Logger.LOG_TEST));
            assertFalse(theLogger.checkLog(Logger.LOG_SECURITY));
            File file=new File(dir,"r_logger.conf");
            // The new content drops the LOGLEVEL element, so LOG_MINE no longer covers LOG_TEST,
            // and it adds LOG_SECURITY.
            Files.writeString(file.toPath(),"<LOGGER>"+pipe("org.daltetix.log.FileLogPipe",param("FILE_NAME","r.log"),
                    "<ACTIVATED LEVELNAME=\"LOG_MINE\"/><ACTIVATED LEVELNAME=\"LOG_SECURITY\"/>")+"</LOGGER>");
            // The modification time is moved two seconds ahead so the change is seen even when the
            // rewrite lands within the same timestamp as the first write.
            file.setLastModified(System.currentTimeMillis()+2000);
            // Polls up to 50 times at 100 ms, about 5 seconds, for the reload to take effect.
            for (int i=0;i<50&&!theLogger.checkLog(Logger.LOG_SECURITY);i++)
                Thread.sleep(100);
            // After the reload, SECURITY_EVENTS_ONLY is active and LOG_TEST is not, so the old
            // levels were replaced rather than merged.
            assertTrue(theLogger.checkLog(Logger.SECURITY_EVENTS_ONLY));
            assertFalse(theLogger.checkLog(Logger.LOG_TEST));
            assertTrue(theLogger.getPipe(Logger.LOG_ERRORS) instanceof StandardLogPipe);
            theLogger.logln(Logger.LOG_SECURITY,"after the reload");
        } finally {
            theLogger.close();
        }
        assertTrue(read(new File(dir,"r.log")).contains("LOG_SECURITY:after the reload"));
    }

    @Test
    public void sentinelReportsEachChangeOnce() throws Exception {
        File file=new File(folder.getRoot(),"watched");
        // A Vector because the listener adds events from the sentinel's own thread.
        List<String> events=new Vector<>();
        FileSentinel sentinel=new FileSentinel("test",50,null);
        sentinel.addFileSentinelListener(e->events.add(e.getChangeFromFile(file.getAbsolutePath())));
        sentinel.addFileToSentinel(file);
        sentinel.start();
        try {
            file.createNewFile();
            // The half-second pauses let the sentinel observe the creation and the removal
            // separately, so exactly one event of each kind is expected, in order.
            Thread.sleep(500);
            file.delete();
            Thread.sleep(500);
        } finally {
            // Stops the sentinel even when an assertion or sleep fails.
            sentinel.clear();
        }
        assertEquals(List.of("FILE_CREATED","FILE_REMOVED"),events);
    }

    static Properties mailProperties() {
        // mail.send, a sender and two recipients, but no mail.host. The host is added only by the
        // test that sends mail.
        Properties p=new Properties();
        p.setProperty("mail.send","true");
        p.setProperty("mail.from","leaf@localhost");
        p.setProperty("mail.to.1","ops@localhost");
        p.setProperty("mail.to.2","dev@localhost");
        return p;
    }

    @Test
    public void mailLoggerMailsTheLinesOfItsEnabledLevelsAfterLoggingIn() throws Exception {
        // Dynamic ports avoid clashes with other servers running on the fixed test ports.
        GreenMail greenMail=new GreenMail(ServerSetup.dynamicPort(new ServerSetup[]{ServerSetupTest.SMTP,ServerSetupTest.POP3}));
        greenMail.start();
        Logger theLogger=logger(folder.getRoot(),"m_logger.conf",
                pipe("org.daltetix.log.FileLogPipe",param("FILE_NAME","m.log"),"<ACTIVATED LEVELNAME=\"LOG_PRODUCTION\"/>"));
        try {
            // The POP3 account matches mail.user and mail.keyword below, which MailLogger uses to
            // log in with protocol pop3 before sending.
            greenMail.setUser("ops@localhost","ops","secret");
            // The ports travel as system properties because the Properties here carry only the
            // host; finally clears them.
            System.setProperty("mail.smtp.port",Integer.toString(greenMail.getSmtp().getPort()));
            System.setProperty("mail.pop3.port",Integer.toString(greenMail.getPop3().getPort()));
            Properties p=mailProperties();
            p.setProperty("mail.host","127.0.0.1");
            p.setProperty("mail.user","ops");
            p.setProperty("mail.keyword","secret");
            p.setProperty("mail.protocol","pop3");
            MailLogger mailLogger=new MailLogger(p,theLogger);
            mailLogger.logln(Logger.LOG_PRODUCTION,"first ","line");
            mailLogger.logln(Logger.LOG_DEBUGGING,"not enabled");
            mailLogger.log(Logger.LOG_ERRORS,new Exception("bad"),"second");
            mailLogger.closeAndSend("nightly run");
            // Two messages are awaited, one for each recipient; m.log becomes the failure message,
            // to show any error the logger wrote.
            assertTrue(read(new File(folder.getRoot(),"m.log")),greenMail.waitForIncomingEmail(5000,2));
            MimeMessage message=greenMail.getReceivedMessages()[0];
            assertEquals("nightly run",message.getSubject());
            String body=GreenMailUtil.getBody(message);
            // Each mailed line starts with '#', and an exception's message follows the text after
            // a colon.
            assertTrue(body,body.contains("#first line") && body.contains("#second:bad"));
            // LOG_DEBUGGING is not enabled, so that line must not be mailed.
            assertFalse(body,body.contains("not enabled"));
        } finally {
            System.clearProperty("mail.smtp.port");
            System.clearProperty("mail.pop3.port");
            theLogger.close();
            greenMail.stop();
        }
    }

    @Test
    public void mailLoggerWithoutHostSendsNothing() throws Exception {
        Logger theLogger=logger(folder.getRoot(),"m_logger.conf",
                pipe("org.daltetix.log.FileLogPipe",param("FILE_NAME","m.log"),"<ACTIVATED LEVELNAME=\"LOG_PRODUCTION\"/>"));
        MailLogger mailLogger=new MailLogger(mailProperties(),theLogger);
        mailLogger.logln(Logger.LOG_PRODUCTION,"a line");
        mailLogger.closeAndSend("no host");
        theLogger.close();
        String written=read(new File(folder.getRoot(),"m.log"));
        // With no mail.host, closeAndSend sends nothing and writes this LOG_ERRORS line to m.log.
        // The recipient count is 2, taken from mail.to.1 and mail.to.2.
        assertTrue(written,written.contains("LOG_ERRORS:MailLogger was not sent, properties are not correct: SMTP-HOST=null, number of recipients=2"));
    }
}
