/*
 * Runs JMSListener end to end against an ActiveMQ broker started once for the class, alongside the
 * web test server, and checks both the pages it generates and its exit codes. Each test writes
 * listener properties into a fresh directory and drives JMSListener through
 * ApplicationLauncher.justExecute. The start command runs in its own thread and is expected to end
 * only after a stop command, sent by a second run, reaches the same queue. Because generation
 * happens on the listener's side, its output files are awaited by polling. Other tests work
 * directly on the JVM's default Quartz scheduler, through GenerarNodo.scheduleJobsFromXML and the
 * stored job definitions.
 */
package org.daltetix.util.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

import javax.jms.Message;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.daltetix.LEAFManager;
import org.daltetix.WebTestSupport;
import org.daltetix.util.ApplicationLauncher;
import org.daltetix.util.HtmlGeneratorTest;
import org.daltetix.xml.XMLNode;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.quartz.impl.StdSchedulerFactory;

/**
 * JMSListener with HtmlGeneratorJMSAutomata on an embedded ActiveMQ broker at 127.0.0.1:61616 (the
 * address of gen_leaf.conf), GenerarNodo's operation and the Quartz jobs of the example webapp.
 */
public class PageGenerationTest {

    /**
     * Used both as the broker's connector and as JNDI_PROVIDER_URL, so every listener run connects
     * to the embedded broker.
     */
    private static final String BROKER="tcp://127.0.0.1:61616";
    /**
     * Shared by all tests, so queues and their messages outlive a single test; tests that must not
     * see each other's leftovers use their own queue names.
     */
    private static BrokerService broker;

    @BeforeClass
    public static void startServers() throws Exception {
        WebTestSupport.start();
        broker=new BrokerService();
        // Not persistent, so queued messages live only in memory and are gone once the broker
        // stops.
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.addConnector(BROKER);
        broker.start();
    }

    @AfterClass
    public static void stopBroker() throws Exception {
        broker.stop();
    }

    /** Listener properties in dir; each pair of keyValues sets a key, or removes it with a null value. */
    private static String properties(File dir,String name,String... keyValues) throws Exception {
        Properties props=new Properties();
        props.setProperty("BASE_DIR",dir.getPath());
        props.setProperty("PID_FILE",name+".pid");
        props.setProperty("INITIAL_CONTEXT_FACTORY","org.apache.activemq.jndi.ActiveMQInitialContextFactory");
        props.setProperty("JNDI_PROVIDER_URL",BROKER);
        props.setProperty("JNDI_NAME","ConnectionFactory");
        // ActiveMQ's JNDI factory creates the queue named after the dynamicQueues/ prefix, so the
        // physical queue is leaf.gen; the direct receive in the acknowledge test relies on this
        // naming.
        props.setProperty("MESSAGE_QUEUE_NAME","dynamicQueues/leaf.gen");
        props.setProperty("JMS_AUTOMATA_IMPL_CLASS","org.daltetix.util.jms.hg.HtmlGeneratorJMSAutomata");
        props.setProperty("JMS_AUTOMATA_SEND_COMMAND","HGA_GENERATE_REQUEST");
        props.setProperty("JMS_AUTOMATA_STOP_COMMAND","HGA_STOP_REQUEST");
        props.setProperty("MESSAGE_WAITING_PAUSE","1000");
        // Returns the path of the written file, which is the single argument that a JMSListener
        // run takes.
        return HtmlGeneratorTest.store(props,new File(dir,name+".properties"),keyValues).getPath();
    }

    /** What send and stop answer once the message is sent. */
    private static final int SENT=JMSListener.JMSL_SUCCESSFUL.getCode();

    private static int execute(int command,String propertiesFile) {
        // The properties path is the only program argument; the exit code of the run comes back as
        // the result.
        return ApplicationLauncher.justExecute(new String[]{propertiesFile},new JMSListener(command));
    }

    /** Runs JMSListener start in a thread; its exit code goes to result[0]. */
    private static Thread start(String propertiesFile,int[] result) {
        // The one-element array lets the lambda hand its exit code out. The join in stop makes
        // that write visible to the test thread.
        Thread listener=new Thread(()->result[0]=execute(JMSListener.CMD_START,propertiesFile));
        listener.start();
        return listener;
    }

    private static void waitFor(File file) throws Exception {
        // Checks at most 100 times, 200 ms apart, so it gives up after about 20 seconds; the
        // assertion then reports the missing path.
        for (int i=0; i<100 && !file.exists(); i++)
            Thread.sleep(200);
        assertTrue(file.getPath(),file.exists());
    }

    private static void stop(String propertiesFile,Thread listener,int[] result) throws Exception {
        // The stop command is sent by a separate run that only posts the message. The listener
        // thread must then end within 20 s with code 0. A thread that never assigned result[0]
        // leaves the initial 1 there, so this check fails.
        assertEquals(SENT,execute(JMSListener.CMD_STOP,propertiesFile));
        listener.join(20000);
        assertFalse(listener.isAlive());
        assertEquals(0,result[0]);
    }

    @Test
    public void listenerGeneratesTheTargetsSentToItUntilStopped() throws Exception {
        File dir=HtmlGeneratorTest.cleanDir("listener");
        int[] result={1};
        Thread listener=start(properties(dir,"start"),result);
        // A message whose content is not XML is still accepted for sending. Because the next
        // message must still produce pages, the listener is expected to survive the bad one.
        assertEquals(SENT,execute(JMSListener.CMD_SEND,properties(dir,"bad","JMS_AUTOMATA_MESSAGE_CONTENT","not XML")));
        String send=properties(dir,"send","JMS_AUTOMATA_MESSAGE_CONTENT","file://src/main/webapp/WEB-INF/gen/targets.xml");
        assertEquals(SENT,execute(JMSListener.CMD_SEND,send));
        // list.html is read as soon as list.xml appears, so the test expects list.html to be
        // written no later than list.xml.
        waitFor(new File(dir,"site/archive/list.xml"));
        assertTrue(Files.readString(new File(dir,"site/demo/list.html").toPath()).contains("<h2>BOOKS</h2>"));
        // Any properties file naming the same queue can carry the stop command; here the send file
        // is reused.
        stop(send,listener,result);
    }

    @Test
    public void scheduleOperationHasItsTargetsGeneratedThroughQuartzAndTheQueue() throws Exception {
        File dir=HtmlGeneratorTest.cleanDir("schedule");
        int[] result={1};
        String props=properties(dir,"start");
        Thread listener=start(props,result);
        // The answer is expected to start with the status code and a newline, followed by the body
        // that lists the scheduled targets.
        String answer=WebTestSupport.request("GET","/gen/schedule.gen");
        assertTrue(answer,answer.startsWith("200\n") && answer.contains("<li>demo/list.html</li>"));
        waitFor(new File(dir,"site/demo/list.html"));
        stop(properties(dir,"stop"),listener,result);
    }

    @Test
    public void startJobOfTheJobsFileRunsItsGeneratorProperties() throws Exception {
        File dir=HtmlGeneratorTest.cleanDir("startjob");
        // Quartz's default scheduler is one instance per JVM, so this test sees the jobs that the
        // webapp loaded from its jobs file.
        Scheduler scheduler=StdSchedulerFactory.getDefaultScheduler();
        JobDetail job=scheduler.getJobDetail("pages","HtmlGeneratorStartJobs");
        job.getJobDataMap().put("Generator_Properties",HtmlGeneratorTest.properties(dir).getPath());
        // With replace set to true, the existing job is overwritten with the changed data map.
        // Without it, Quartz refuses to add a job whose name is already stored.
        scheduler.addJob(job,true);
        scheduler.triggerJob("pages","HtmlGeneratorStartJobs");
        waitFor(new File(dir,"site/archive/list.xml"));
    }

    @Test
    public void aTriggerIdIsRescheduledWithTheNewTargetsAndUnscheduledWithoutDate() throws Exception {
        // Turns each TARGET element into one message whose destination is its Codigo plus ".html";
        // for example, Codigo='second' gives second.html.
        MessageGenerator generator=e->new GenerarNodo.Mensaje[]{
            new GenerarNodo.Mensaje("TARGET_TYPE_GENERATE","/demo/list.do",e.getAttribute("Codigo")+".html")};
        Properties props=new Properties();
        Scheduler scheduler=StdSchedulerFactory.getDefaultScheduler();
        // Both runs use the same TriggerId and a date in 2099, so the trigger never fires during
        // the test. The second run is expected to replace the first, leaving destination
        // second.html.
        for (String code:new String[]{"first","second"})
            GenerarNodo.scheduleJobsFromXML(new ByteArrayInputStream(("<XML_APP><JOBS TriggerId='later' Date='01/01/2099 10:00'>"
                    +"<TARGET Codigo='"+code+"'/></JOBS></XML_APP>").getBytes()),new XMLNode("ERRORS"),LEAFManager.getLogger(),props,generator);
        Trigger trigger=scheduler.getTrigger("later","HtmlGeneratorSendJobs");
        assertNotNull(trigger);
        JobDetail job=scheduler.getJobDetail(trigger.getJobName(),trigger.getJobGroup());
        assertEquals("second.html",job.getJobDataMap().get("TARGET_HTML_DESTINO_0"));
        // The same TriggerId without a Date is expected to remove the trigger rather than
        // reschedule it.
        GenerarNodo.scheduleJobsFromXML(new ByteArrayInputStream("<XML_APP><JOBS TriggerId='later'><TARGET Codigo='x'/></JOBS></XML_APP>"
                .getBytes()),new XMLNode("ERRORS"),LEAFManager.getLogger(),props,generator);
        assertNull(scheduler.getTrigger("later","HtmlGeneratorSendJobs"));
    }

    @Test
    public void twoJobsOfOneDateWithoutTriggerIdAreBothScheduled() throws Exception {
        MessageGenerator generator=e->new GenerarNodo.Mensaje[]{new GenerarNodo.Mensaje("TARGET_TYPE_GENERATE","/demo/list.do","x.html")};
        String job="<JOBS Date='01/01/2098 10:00'><TARGET Codigo='x'/></JOBS>";
        GenerarNodo.scheduleJobsFromXML(new ByteArrayInputStream(("<XML_APP>"+job+job+"</XML_APP>").getBytes()),
                new XMLNode("ERRORS"),LEAFManager.getLogger(),new Properties(),generator);
        Scheduler scheduler=StdSchedulerFactory.getDefaultScheduler();
        // The date is parsed in the JVM's default time zone to epoch milliseconds, as a trigger
        // name prefix such as OneShotGenerateTrigger_ followed by that number. Two matching names
        // mean that identical jobs got distinct triggers.
        String prefix="OneShotGenerateTrigger_"+new SimpleDateFormat("dd/MM/yyyy HH:mm").parse("01/01/2098 10:00").getTime();
        assertEquals(2,Arrays.stream(scheduler.getTriggerNames("HtmlGeneratorSendJobs")).filter(name->name.startsWith(prefix)).count());
    }

    @Test
    public void clientAcknowledgeLeavesTheReceivedCommandsOnTheQueue() throws Exception {
        File dir=HtmlGeneratorTest.cleanDir("ack");
        int[] result={1};
        // Uses its own queue, so the unacknowledged messages it leaves cannot reach listeners of
        // the other tests.
        String props=properties(dir,"start","ACK_MODE","CLIENT_ACKNOWLEDGE","MESSAGE_QUEUE_NAME","dynamicQueues/leaf.gen.ack");
        Thread listener=start(props,result);
        stop(properties(dir,"stop","MESSAGE_QUEUE_NAME","dynamicQueues/leaf.gen.ack"),listener,result);
        QueueConnection connection=new ActiveMQConnectionFactory(BROKER).createQueueConnection();
        try {
            connection.start();
            // This session acknowledges automatically, so the message it receives is taken off the
            // queue.
            QueueSession session=connection.createQueueSession(false,QueueSession.AUTO_ACKNOWLEDGE);
            // If nothing arrives within 5 s, receive gives null, and the next line then ends the
            // test with an exception instead of an assertion failure.
            Message left=session.createReceiver(session.createQueue("leaf.gen.ack")).receive(5000);
            assertEquals("HGA_STOP_REQUEST",left.getJMSType());
        } finally {
            connection.close();
        }
    }

    @Test
    public void listenerExitCodes() throws Exception {
        File dir=HtmlGeneratorTest.cleanDir("listener-codes");
        // Without a properties argument, the run ends with -1.
        assertEquals(-1,ApplicationLauncher.justExecute(new String[0],new JMSListener(JMSListener.CMD_START)));
        assertEquals(-2,execute(JMSListener.CMD_START,properties(dir,"noclass","JMS_AUTOMATA_IMPL_CLASS",null)));
        assertEquals(-2,execute(JMSListener.CMD_SEND,properties(dir,"noqueue","MESSAGE_QUEUE_NAME",null)));
        // No broker listens on port 1, so the connection fails and the run answers -4.
        assertEquals(-4,execute(JMSListener.CMD_SEND,properties(dir,"nobroker","JNDI_PROVIDER_URL","tcp://127.0.0.1:1")));
        // Without BASE_DIR the PID file is taken in the working directory.
        assertEquals(SENT,execute(JMSListener.CMD_SEND,properties(dir,"nobasedir","BASE_DIR",null,
                "PID_FILE","nobasedir.pid","MESSAGE_QUEUE_NAME","dynamicQueues/leaf.gen.none")));
        String busy=properties(dir,"busy");
        // A PID file that already holds a serialized Date marks the listener as busy, and stop is
        // then expected to answer -3.
        try (ObjectOutputStream out=new ObjectOutputStream(new FileOutputStream(new File(dir,"busy.pid")))) {
            out.writeObject(new Date());
        }
        assertEquals(-3,execute(JMSListener.CMD_STOP,busy));
        // A queue where the factory should be: the run ends with an error and frees its PID file.
        assertEquals(-1,execute(JMSListener.CMD_SEND,properties(dir,"swapped","JNDI_NAME","dynamicQueues/leaf.gen.none")));
        assertFalse(new File(dir,"swapped.pid").exists());
    }
}
