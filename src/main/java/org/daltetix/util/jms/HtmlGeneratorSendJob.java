/*
 * Quartz job that turns numbered target entries in its job data map into one TARGETS XML document
 * and sends it as a persistent JMS text message. execute first checks that TARGETS_ID is set and
 * builds the XML, keeping only targets whose type and locations pass the check. It then copies the
 * whole job data map into Properties. JMSListener helpers read the expiration and connect retry
 * settings from those Properties, and the JNDI and queue names are read from them too. sendMessage
 * opens a connection, sends the XML, and closes the session and connection in its finally block.
 */
package org.daltetix.util.jms;

import java.util.Iterator;
import java.util.Properties;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.daltetix.LEAFManager;
import org.daltetix.log.Logger;
import org.daltetix.util.jms.hg.HtmlGeneratorJMSAutomata;
import org.daltetix.xml.XMLNode;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.StatefulJob;

/**
 * As a StatefulJob, Quartz keeps its job data map between runs and does not run two executions of
 * the same job detail at the same time.
 */
public class HtmlGeneratorSendJob implements StatefulJob {
    
    /**
     * Job data keys built from this prefix carry "_" and the target index, for example
     * TARGET_TYPE_0, and the same holds for the URL source, destination and origin keys.
     */
    public static final String SCHEDULER_TARGET_TYPE_NAME = "TARGET_TYPE";
    /**
     * Allowed values of a TARGET_TYPE_i entry; any other value makes that target be skipped with
     * an error log.
     */
    public static final String SCHEDULER_TARGET_TYPE_GENERATE = "TARGET_TYPE_GENERATE";
    public static final String SCHEDULER_TARGET_TYPE_DELETE = "TARGET_TYPE_DELETE";
    public static final String SCHEDULER_TARGET_TYPE_RENAME = "TARGET_TYPE_RENAME";
	public static final String SCHEDULER_TARGET_URL_SOURCE_NAME		= "TARGET_URL_SOURCE";
    public static final String SCHEDULER_CHECK_REF_JOB_NAME			= "CheckReferencesNow_";
	public static final String SCHEDULER_TARGET_HTML_DESTINO_NAME	= "TARGET_HTML_DESTINO";
	public static final String SCHEDULER_TARGET_HTML_ORIGEN_NAME	= "TARGET_HTML_ORIGEN";
	/**
	 * Parameter keys add both indexes, as TARGET_PARAM_NAME_i_j with the matching
	 * TARGET_PARAM_VALUE_i_j, so TARGET_PARAM_NAME_0_1 is the second parameter of the first
	 * target.
	 */
	public static final String SCHEDULER_TARGET_PARAM_NAME			= "TARGET_PARAM_NAME";
	public static final String SCHEDULER_TARGET_PARAM_VALUE			= "TARGET_PARAM_VALUE";
	public static final String SCHEDULER_TARGETS_ID					= "TARGETS_ID";
	public static final String SCHEDULER_GROUP 						= "HtmlGeneratorSendJobs";
	
	public HtmlGeneratorSendJob()
	{
	}

	public void execute(JobExecutionContext theJExContext) throws JobExecutionException {
        printSeparator(LEAFManager.getLogger(), "LOG_JMS_PRODUCTION");
        LEAFManager.getLogger().logln("LOG_JMS_PRODUCTION", "HtmlGeneratorSendJob being executed.");
        printSeparator(LEAFManager.getLogger(), "LOG_JMS_PRODUCTION");
        
        // The value is cast to String, so a non-String entry under this key ends the job with a
        // ClassCastException.
        String targetID = (String)theJExContext.getJobDetail().getJobDataMap().get(SCHEDULER_TARGETS_ID);
        
        // A null, empty or whitespace-only id skips all work and only logs an error.
        if(targetID != null && targetID.trim().length() > 0 ) 
        {
	        XMLNode targetListXML = new XMLNode("TARGETS").addAttribute("ID", targetID);
	        
	        String tipo = null;
	        String urlSource = null;
	        String htmlDestino = null; 
	        String htmlOrigen = null;
	        
	        // Indexes are read from 0 upward and the loop stops at the first missing type, so with
	        // TARGET_TYPE_0 and TARGET_TYPE_2 set but TARGET_TYPE_1 absent, only target 0 is
	        // processed.
	        for(int i=0; (tipo = (String)theJExContext.getJobDetail().getJobDataMap().get(SCHEDULER_TARGET_TYPE_NAME+"_"+i)) != null; i++) 
	        {
	        	urlSource = (String)theJExContext.getJobDetail().getJobDataMap().get(SCHEDULER_TARGET_URL_SOURCE_NAME+"_"+i);
	        	htmlDestino = (String)theJExContext.getJobDetail().getJobDataMap().get(SCHEDULER_TARGET_HTML_DESTINO_NAME+"_"+i);
	        	htmlOrigen = (String)theJExContext.getJobDetail().getJobDataMap().get(SCHEDULER_TARGET_HTML_ORIGEN_NAME+"_"+i);
	            
	        	boolean exec = true;
	            // A target is dropped when its type is none of the three, or when every location it
	            // could use is blank. GENERATE is kept if either the URL source or the destination is
	            // given, and RENAME if either the origin or the destination is given. DELETE is kept
	            // only with a destination.
	            if((!tipo.equals(SCHEDULER_TARGET_TYPE_GENERATE) && !tipo.equals(SCHEDULER_TARGET_TYPE_DELETE) && !tipo.equals(SCHEDULER_TARGET_TYPE_RENAME)) ||
	               (tipo.equals(SCHEDULER_TARGET_TYPE_GENERATE) && (urlSource == null || urlSource.trim().length() == 0) && (htmlDestino == null || htmlDestino.trim().length() == 0)) ||
	    		   (tipo.equals(SCHEDULER_TARGET_TYPE_DELETE) && (htmlDestino == null || htmlDestino.trim().length() == 0)) ||
	    	       (tipo.equals(SCHEDULER_TARGET_TYPE_RENAME) && (htmlOrigen == null || htmlOrigen.trim().length() == 0) && (htmlDestino == null || htmlDestino.trim().length() == 0)))
	            {
	                exec = false;
	                LEAFManager.getLogger().logln("LOG_JMS_ERRORS", "Error scheduling Sentinel: Wrong properties specified for ",
	                                                SCHEDULER_TARGET_TYPE_GENERATE, "_", Integer.toString(i) );
	            }
	            
	            if(exec) 
	            {
	                LEAFManager.getLogger().logln("LOG_JMS_DEBUGGING", "Adding command to generate: ", htmlDestino, " from ", urlSource);
	                XMLNode aTarget = null;
	                
	                // Scheduler types map to TARGET TYPE values: GENERATE becomes GENERATE_TARGET,
	                // DELETE becomes PAST_TARGET, and RENAME becomes MOVE_TARGET. The exec check
	                // guarantees one branch matches, so aTarget is set below.
	                if(tipo.equals(SCHEDULER_TARGET_TYPE_GENERATE)) {
	                	aTarget = new XMLNode("TARGET")
	                				.addAttribute("TYPE", "GENERATE_TARGET")
	                				.addAttribute("URL_SOURCE", urlSource)
	                                .addAttribute("HTML_DESTINO", htmlDestino);
	                } else if(tipo.equals(SCHEDULER_TARGET_TYPE_DELETE)) {
	                	aTarget = new XMLNode("TARGET")
	                				.addAttribute("TYPE", "PAST_TARGET")
	                				.addAttribute("HTML_DESTINO", htmlDestino);
	                } else if(tipo.equals(SCHEDULER_TARGET_TYPE_RENAME)) {
	                	aTarget = new XMLNode("TARGET")
	                				.addAttribute("TYPE", "MOVE_TARGET")
									.addAttribute("HTML_ORIGEN", htmlOrigen)
									.addAttribute("HTML_DESTINO", htmlDestino);
	                }
	                //Compruebo si hay algún parámetro
	                String paramName = null;
	                
	                // Parameters of target i are scanned from j = 0 until the first missing name.
	                // A name whose value is missing adds no PARAM but does not stop the scan.
	                for(int j=0; (paramName = (String)theJExContext.getJobDetail().getJobDataMap().get(SCHEDULER_TARGET_PARAM_NAME+"_"+i+"_"+j)) != null; j++) {
	                	String paramValue = (String)theJExContext.getJobDetail().getJobDataMap().get(SCHEDULER_TARGET_PARAM_VALUE+"_"+i+"_"+j);
	                	
	                	//Añadimos los parámetros de la plantilla, si se especificaron
	                	if(paramValue != null) {
		                	aTarget.addElement(new XMLNode("PARAM")
    		        			  .addAttribute("NAME", paramName)
    		        			  .addAttribute("VALUE", paramValue));
	                	}
	                }
	                
	                //Ok, añadimos el nodo.
	                targetListXML.addElement(aTarget);
	            } else {
	                LEAFManager.getLogger().logln("LOG_JMS_ERRORS", "Url source not added");
	            }
	        }
	        
	        // Every job data entry, including the target keys, is copied so the JMSListener
	        // helpers and the connection settings all read from one Properties. Each value is cast
	        // to String, so a non-String entry ends the job with a ClassCastException; null
	        // values (properties the operation does not set) are left out.
	        Properties theProps = new Properties();
	        
	        // Keys are cast to String as they are read, so a non-String key also ends the job with
	        // a ClassCastException.
	        Iterator propIter = theJExContext.getJobDetail().getJobDataMap().keySet().iterator();
	        
	        while(propIter.hasNext()) {
	            String propKey = (String)propIter.next();
	            String propValue = (String)theJExContext.getJobDetail().getJobDataMap().get(propKey);
	            if(propValue != null)
	                theProps.setProperty(propKey, propValue);
	        }
	        try {
	            // 0L is the fallback handed to the helper. In JMS, a time to live of 0 means the
	            // sent message never expires.
	            long commandExpiration = JMSListener.getExpirationTime(theProps, 0L, LEAFManager.getLogger());
	            LEAFManager.getLogger().logln("LOG_JMS_DEBUGGING", "JMS_AUTOMATA_COMMAND_EXPIRATION = " + commandExpiration);
	            byte connectRetryAttempts = JMSListener.getConnectRetryAttempts(theProps, LEAFManager.getLogger());
	            LEAFManager.getLogger().logln("LOG_JMS_DEBUGGING", "CONNECT_RETRY_ATTEMPTS", " = ", Byte.toString(connectRetryAttempts));
	            long connectRetryInterval = JMSListener.getConnectRetryInterval(theProps, LEAFManager.getLogger());
	            LEAFManager.getLogger().logln("LOG_JMS_DEBUGGING", "CONNECT_RETRY_INTERVAL", " = ", Long.toString(connectRetryInterval));
	        	
	            // The four connection settings are plain job data entries. If any is null the
	            // message is not sent, as checked below.
	            String jndiFactoryInitial = theProps.getProperty("INITIAL_CONTEXT_FACTORY");
	            LEAFManager.getLogger().logln("LOG_JMS_DEBUGGING", "INITIAL_CONTEXT_FACTORY", " = " , jndiFactoryInitial);
	            String jndiProviderUrl = theProps.getProperty("JNDI_PROVIDER_URL");
	            LEAFManager.getLogger().logln("LOG_JMS_DEBUGGING", "JNDI_PROVIDER_URL", " = " , jndiProviderUrl);
	            String jndiName = theProps.getProperty("JNDI_NAME");
	            LEAFManager.getLogger().logln("LOG_JMS_DEBUGGING", "JNDI_NAME", " = " , jndiName);
	            String queueName = theProps.getProperty("MESSAGE_QUEUE_NAME");
	            LEAFManager.getLogger().logln("LOG_JMS_DEBUGGING", "MESSAGE_QUEUE_NAME", " = " , queueName);
	            
	            
	            if(jndiFactoryInitial != null &&
	                    jndiProviderUrl != null &&
	                    jndiName != null && queueName != null) {
	                // The XML is sent even if no target passed the checks, in which case only the
	                // bare TARGETS element with its ID goes out.
	                sendMessage(commandExpiration, targetListXML.toString(true),
	                        LEAFManager.getLogger(),
	                        jndiFactoryInitial, jndiProviderUrl, jndiName, queueName, 
	                        connectRetryAttempts, connectRetryInterval);
	            }
	            else {
	                LEAFManager.getLogger().logln("LOG_JMS_ERRORS", "The following properties are mandatory: (", "INITIAL_CONTEXT_FACTORY", ",", "JNDI_PROVIDER_URL", ",", "MESSAGE_QUEUE_NAME", ",", "JNDI_NAME", ")");
	            }
	        }
	        catch (JMSException e) {
	            LEAFManager.getLogger().log("LOG_ERRORS", e, "Error sending message");
	        }
	        catch (NamingException e) {
	            LEAFManager.getLogger().log("LOG_ERRORS", e, "Error sending message");
	        }
        } else {
            // Reached when TARGETS_ID is missing or blank; nothing is built or sent.
            LEAFManager.getLogger().logln("LOG_JMS_ERRORS", "Error scheduling Sentinel: Specifying ", SCHEDULER_TARGETS_ID, " is mandatory.");
            LEAFManager.getLogger().logln("LOG_JMS_ERRORS", "Doing nothing");
        }
        
        printSeparator(LEAFManager.getLogger(), "LOG_JMS_PRODUCTION");
        LEAFManager.getLogger().logln("LOG_JMS_PRODUCTION", "HtmlGeneratorSendJob finished.");
        printSeparator(LEAFManager.getLogger(), "LOG_JMS_PRODUCTION");
	}

    static void printSeparator(Logger theLogger, String logLevel) {
        theLogger.logln(logLevel, "---------------------------------");
    }
    
    /**
     * Sends the given content as a text message to the JMS queue looked up
     * through JNDI, and closes the session and connection afterwards.
     * @param commandExpiration time to live of the message, in milliseconds
     * @param messageContent the text of the message; nothing is sent if null
     * @param theLogger
     * @throws JMSException
     * @throws NamingException 
     */
    private void sendMessage(long commandExpiration, String messageContent,
            Logger theLogger, String jndiFactoryInitial, String jndiProviderUrl, String jndiName, String queueName,
            byte connectRetryAttempts, long connectRetryInterval) throws JMSException, NamingException {
        // The resources start as null so that the finally block closes only those that were
        // actually created before any failure.
        QueueConnectionFactory queueConnectionFactory = null;
        QueueConnection queueConnection = null;
        QueueSession queueSession = null;
        Queue queue = null;
        
        try {
            // The connect retry count and interval are passed on, so the lookup of the JNDI
            // context uses those settings.
            InitialContext theInitialContext = JMSListener.getJndiContext(connectRetryAttempts, connectRetryInterval, jndiFactoryInitial, jndiProviderUrl, theLogger);
            theLogger.logln("LOG_JMS_DEBUGGING", "InitialContext created successfully.");
            queueConnectionFactory = (QueueConnectionFactory) theInitialContext.lookup(jndiName);
            theLogger.logln("LOG_JMS_DEBUGGING", "QueueConnectionFactory looked up successfully.");
            queueConnection = queueConnectionFactory.createQueueConnection();
            queueConnection.start();
            theLogger.logln("LOG_JMS_DEBUGGING", "JMS Connection created and started successfully.");
            // The session is non-transacted with AUTO_ACKNOWLEDGE, so the send takes effect
            // without a commit.
            queueSession = queueConnection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            theLogger.logln("LOG_JMS_DEBUGGING", "JMS Session created successfully.");
            // The queue is found by looking up its name as a JNDI name in the same context that
            // supplied the factory.
            queue = (Queue) theInitialContext.lookup(queueName) ;
            theLogger.logln("LOG_JMS_DEBUGGING", "Queue looked up successfully.");	
            // The sender is not closed on its own. Closing the session in the finally block also
            // closes the producers it created.
            QueueSender queueSender = queueSession.createSender(queue);

            Message theMessage = null;
            // With null content no message is sent, but the connection is still opened and then
            // closed.
            if(messageContent != null) {
                theLogger.logln("LOG_JMS_DEBUGGING", " Message content: ", messageContent);
                theMessage = queueSession.createTextMessage(messageContent);
                // The JMSType carries the generate request name, which a receiving JMSAutomata
                // uses to pick the operation for its current state.
                theMessage.setJMSType(HtmlGeneratorJMSAutomata.HGA_GENERATE_REQUEST.getName());
                
                //Persistent message with default priority, expiring after commandExpiration milliseconds
                queueSender.send(theMessage, DeliveryMode.PERSISTENT, Message.DEFAULT_PRIORITY, commandExpiration);
                theLogger.logln("LOG_JMS_PRODUCTION", "Message successfully sent");
            }
        }
        finally {
            theLogger.logln("LOG_JMS_DEBUGGING", "Closing communications...");
            //Close communications
            if(queueSession != null) {
                try {
                    theLogger.logln("LOG_JMS_DEBUGGING", "Closing session...");
                    queueSession.close();
                    theLogger.logln("LOG_JMS_DEBUGGING", "Session closed...");
                } catch (JMSException e) {
                    theLogger.logln("LOG_JMS_ERRORS", "Error closing session:", e.getMessage());
                }
            }
            if(queueConnection != null) {
                try {
                    theLogger.logln("LOG_JMS_DEBUGGING", "Closing connection...");
                    queueConnection.close();
                    theLogger.logln("LOG_JMS_DEBUGGING", "Connection closed...");
                } catch (JMSException e) {
                    theLogger.logln("LOG_JMS_ERRORS", "Error closing connection:", e.getMessage());
                }
            }
            // "Communications closed" is logged whenever a session was created, even if closing it
            // failed.
            if(queueSession != null) {
                theLogger.logln("LOG_JMS_PRODUCTION", "Communications closed");
            }
        }
    }
}
