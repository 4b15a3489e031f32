package org.daltetix.util.jms;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.daltetix.log.LoggerInterface;
import org.daltetix.log.MailLogger;
import org.daltetix.util.ApplicationLauncher;

/**
 * JMSListener is a generic class that can be used to listen to messages in a queue. It adapts to the server configuration (ACK usage, connection retries,
 * message retries, etc.) by getting the corresponding properties used when setting up the JMS objects to send and receive the messages from the queue.
 * <br/>
 * <br/>
 * JMSListener class supports three basic commands (start, send, stop) which can be chosen when creating a new instance of the class, and internally executes
 * JMSAutomata class or any class extending it so that the automata receives, validates a process the incoming messages. JMSAutomata implementation class
 * needs to be passed in properties when the server is started.
 */

public class JMSListener
extends ApplicationLauncher
{
	/**
	 * Name in the properties array of a property specifying the fully qualified name of the JMSAutomata implementation class in case this server
	 * is to be started
	 */
	public static final String PROP_JMS_AUTOMATA_IMPL_CLASS="JMS_AUTOMATA_IMPL_CLASS";

	/**
	 * Name in the properties array of a property specifying the <messageCommand> to be sent to the queue so that the JMS server (if running) stops
	 * at the next check for stop commands
	 */
	public static final String PROP_JMS_AUTOMATA_STOP_COMMAND="JMS_AUTOMATA_STOP_COMMAND";

	/**
	 * Name in the properties array of a property specifying the <messageCommand> to be sent to the queue
	 */
	public static final String PROP_JMS_AUTOMATA_SEND_COMMAND="JMS_AUTOMATA_SEND_COMMAND";

	/**
	 * Name in the properties array of an optional property specifying the expiration time for the sent message in the queue
	 */
	public static final String PROP_JMS_AUTOMATA_COMMAND_EXPIRATION="JMS_AUTOMATA_COMMAND_EXPIRATION";

	/**
	 * Name in the properties array of an optional property specifying the <content> to be sent to the queue.
	 */
	public static final String PROP_JMS_AUTOMATA_MESSAGE_CONTENT="JMS_AUTOMATA_MESSAGE_CONTENT";

	/**
	 * <b>Required</b> Name in the properties array of a property specifying the name of the queue to listen for messages from
	 */
	public static final String PROP_MESSAGE_QUEUE_NAME="MESSAGE_QUEUE_NAME";

	/**
	 * <b> Optional </b>Name in the properties array of a property specifying the session ACK mode for receiving the message. Predefined values are:
	 * <ul>
	 * <li>AUTO_ACKNOWLEDGE *</li>
	 * <li>CLIENT_ACKNOWLEDGE</li>
	 * <li>DUPS_OK_ACKNOWLEDGE</li>
	 * <li>NO_ACKNOWLEDGE</li>
	 * </ul>
	 * If not specified the default is AUTO_ACKNOWLEDGE
	 */
	public static final String PROP_ACK_MODE="ACK_MODE";

	/**
	 * <b>Required</b> Name in the properties array of a property specifying where to find the provider of the
	 * factory used to obtain the JMS objects to send and receive
	 */
	public static final String PROP_JNDI_PROVIDER_URL="JNDI_PROVIDER_URL";

	/**
	 * <b>Required</b> Name in the properties array of a property specifying how to find the factory to obtain the JMS objects to send and receive
	 */
	public static final String PROP_JNDI_NAME="JNDI_NAME";

	/**
	 * <b>Required</b> Name in the properties array of a property specifying the name of the initial factory to connect to the provider
	 */
	public static final String PROP_JNDI_INITIAL="INITIAL_CONTEXT_FACTORY";

	/**
	 * Name in the properties array of an property specifying the time to wait for the next message in ms
	 */
	public static final String PROP_MESSAGE_WAITING_PAUSE="MESSAGE_WAITING_PAUSE";

	/**
	 * Name in the properties array of an <b>optional</b> property specifying the time to wait in ms before retrying to receive the message from the queue
	 */
	public static final String PROP_MESSAGE_RETRY_INTERVAL="MESSAGE_RETRY_INTERVAL";

	/**
	 * Name in the properties array of an <b>optional</b> property specifying how many times to retry to receive the message after failure
	 */
	public static final String PROP_MESSAGE_RETRY_ATTEMPTS="MESSAGE_RETRY_ATTEMPTS";

	/**
	 * Name in the properties array of an <b>optional</b> property specifying the time to wait in ms before retrying to connect to the queue provider
	 */
	public static final String PROP_CONNECT_RETRY_INTERVAL="CONNECT_RETRY_INTERVAL";

	/**
	 * Name in the properties array of an <b>optional</b> property specifying how many times to retry to connect to the queue provider
	 */
	public static final String PROP_CONNECT_RETRY_ATTEMPTS="CONNECT_RETRY_ATTEMPTS";

	/**
	 * Value specifying the command to start a new server
	 */
	public static final int CMD_START=0;

	/**
	 * Value specifying the command to send a message to the queue
	 */
	public static final int CMD_SEND=1;

	/**
	 * Value specifying the command to stop a running server
	 */
	public static final int CMD_STOP=-1;

	private int command=CMD_START;
	private InitialContext jndiContext=null;
	private QueueConnectionFactory queueConnectionFactory=null;
	private QueueConnection queueConnection=null;
	private QueueSession queueSession=null;
	private Queue queue=null;
	private QueueReceiver queueReceiver=null;

	private String jndiProviderUrl=null;
	private String jndiName=null;
	private String queueName=null;
	private String jndiFactoryInitial=null;
	private String jmsAckModeString=null;
	private int jmsAckMode=QueueSession.AUTO_ACKNOWLEDGE;
	/**
	 * Set at the start of each executeMethod. The getters and closeCommunications log through it,
	 * so they must not run before it is set.
	 */
	private LoggerInterface theMailLogger=null;
	private long messageRetryInterval=30000;
	private byte messageRetryAttempts=10;
	private long connectRetryInterval=30000;
	private byte connectRetryAttempts=10;
	private JMSAutomata theJMSAutomata=null;

	/**
	 * Holds JMSL_PROCESSING's code (1) until executeMethod finishes.
	 */
	private int lastReturnCode=JMSL_PROCESSING.getCode();

	/**
	 * Class for the possible return codes of the JMSListener
	 */
	public static final class Result
	{
		/**
		 * Every Result made by getResult is registered here under its code, so getResultFromCode
		 * maps a returned int back to its constant. A later Result with the same code replaces the
		 * earlier entry.
		 */
		private static Map theAllowedResults;
		private byte code;
		private String name;
		private String description;

		/**
		 * Constructors are private, so constants come only from getResult, which registers them.
		 */
		private Result()
		{
		}

		private static Result getResult(byte code, String name, String description)
		{
			Result newResult=new Result(code, name, description);
			addAllowedResult(newResult);
			return newResult;
		}

		private Result(byte code, String name, String description)
		{
			this.code=code;
			this.name=name;
			this.description=description;
		}

		public byte getCode()
		{
			return code;
		}

		public String getName()
		{
			return name;
		}

		public String getDescription()
		{
			return description;
		}

		/**
		 * Equality uses code and name but not description. hashCode hashes the same two fields
		 * joined, for example "-2JMSL_INCORRECT_PROPERTIES".
		 */
		public boolean equals(Object o)
		{
			if (o instanceof Result)
			{
				Result s=(Result)o;
				return (code==s.code)
				&&
				(name.equals(s.name));
			}

			return false;
		}

		public int hashCode()
		{
			return (code+name).hashCode();
		}

		private static void addAllowedResult(Result theAddedResult)
		{
			if (theAllowedResults==null)
			{
				theAllowedResults=new HashMap();
			}

			theAllowedResults.put((int)theAddedResult.getCode(), theAddedResult);
		}

		/**
		 * The int is boxed to an Integer to match the keys stored by addAllowedResult. -2 gives
		 * JMSL_INCORRECT_PROPERTIES, and a code with no constant gives null.
		 */
		public static Result getResultFromCode(int theCode)
		{
			return (Result)theAllowedResults.get(theCode);
		}
	}

	/**
	 * Predefined return value for when the JMSListener is executing the requested operation
	 */
	public static final Result JMSL_PROCESSING=Result.getResult((byte)1, "JMSL_PROCESSING", "JMSListener is currently executing the requested operation.");

	/**
	 * Predefined return value for when the JMSListener executed the requested operation successfully
	 */
	public static final Result JMSL_SUCCESSFUL=Result.getResult((byte)0, "JMSL_SUCCESSFUL", "JMSListener executed the operation successfully.");

	/**
	 * Predefined return value for when the JMSListener failed executing the requested operation
	 */
	public static final Result JMSL_UNKNOWN_ERROR=Result.getResult((byte)-1, "JMSL_UNKNOWN_ERROR", "JMSListener could not execute the operation due to an unexpected error.");

	/**
	 * Predefined return value for when the JMSListener did not perform any action because some of the parameters were missing from the properties handed to
	 * the execute method
	 */
	public static final Result JMSL_INCORRECT_PROPERTIES=Result.getResult((byte)-2, "JMSL_INCORRECT_PROPERTIES", "JMSListener did nothing as the operation's properties were not correctly specified.");

	/**
	 * Predefined return value for when the JMSListener could not create an automata when the requested opearation was to start
	 */
	public static final Result JMSL_ERROR_CREATING_AUTOMATA=Result.getResult((byte)-3, "JMSL_ERROR_CREATING_AUTOMATA", "JMSListener could not create an automata to receive the messages due to an unexpected error.");

	/**
	 * Predefined return value for when the JMSListener could not perform the requested operation due to errors in the communications
	 */
	public static final Result JMSL_COMMUNICATIONS_ERROR=Result.getResult((byte)-4, "JMSL_COMMUNICATIONS_ERROR", "JMSListener could not perform the requested operation due to a communications error.");

	/**
	 * Predefined return value for when the JMSListener's automata aborted execution due to unpredicted errors
	 */
	public static final Result JMSL_ABORTED_ERROR=Result.getResult((byte)-5, "JMSL_ABORTED_ERROR", "JMSListener automata was aborted due to an unexpected error.");

	/**
	 * Execute method invoked by the <code>ApplicationLauncher</code> execute method
	 *
	 * @param theProps
	 *            properties to set up the JMSListener to send messages to the queue or listen for them if starting the server
	 */
	public int executeMethod(Properties theProps, LoggerInterface theMailLogger)
	{
		Result returnCode=JMSL_PROCESSING;
		this.theMailLogger=theMailLogger;

		printSeparator(theMailLogger, "LOG_JMS_PRODUCTION");

		theMailLogger.logln("LOG_JMS_PRODUCTION", "Starting JMSListener");

		String temp=null;

		queueName=theProps.getProperty(PROP_MESSAGE_QUEUE_NAME);
		if (queueName==null)
		{
			theMailLogger.logln("LOG_JMS_ERRORS", PROP_MESSAGE_QUEUE_NAME, " was not specified, doing nothing.");
			returnCode=JMSL_INCORRECT_PROPERTIES;
		}
		else
		{
			theMailLogger.logln("LOG_JMS_DEBUGGING", PROP_MESSAGE_QUEUE_NAME, " = ", queueName);
		}

		jndiProviderUrl=theProps.getProperty(PROP_JNDI_PROVIDER_URL);
		if (jndiProviderUrl==null)
		{
			theMailLogger.logln("LOG_JMS_ERRORS", PROP_JNDI_PROVIDER_URL, " was not specified, doing nothing.");
			returnCode=JMSL_INCORRECT_PROPERTIES;
		}
		else
		{
			theMailLogger.logln("LOG_JMS_DEBUGGING", PROP_JNDI_PROVIDER_URL, " = ", jndiProviderUrl);
		}

		jndiName=theProps.getProperty(PROP_JNDI_NAME);
		if (jndiName==null)
		{
			theMailLogger.logln("LOG_JMS_ERRORS", PROP_JNDI_NAME, " was not specified, doing nothing.");
			returnCode=JMSL_INCORRECT_PROPERTIES;
		}
		else
		{
			theMailLogger.logln("LOG_JMS_DEBUGGING", PROP_JNDI_NAME, " = ", jndiName);
		}

		jndiFactoryInitial=theProps.getProperty(PROP_JNDI_INITIAL);
		if (jndiFactoryInitial==null)
		{
			theMailLogger.logln("LOG_JMS_ERRORS", PROP_JNDI_INITIAL, " was not specified, doing nothing.");
			returnCode=JMSL_INCORRECT_PROPERTIES;
		}
		else
		{
			theMailLogger.logln("LOG_JMS_DEBUGGING", PROP_JNDI_INITIAL, " = ", jndiFactoryInitial);
		}

		// optional parameters also get a chance
		jmsAckModeString=theProps.getProperty(PROP_ACK_MODE);

		if (jmsAckModeString==null)
		{
			theMailLogger.logln("LOG_JMS_DEBUGGING", PROP_ACK_MODE, " was not specified, reverting to default: AUTO_ACKNOWLEDGE");
			jmsAckMode=QueueSession.AUTO_ACKNOWLEDGE;
		}
		else if (jmsAckModeString.equals("AUTO_ACKNOWLEDGE"))
		{
			jmsAckMode=QueueSession.AUTO_ACKNOWLEDGE;
			theMailLogger.logln("LOG_JMS_DEBUGGING", PROP_ACK_MODE, " = AUTO_ACKNOWLEDGE");
		}
		else if (jmsAckModeString.equals("DUPS_OK_ACKNOWLEDGE"))
		{
			jmsAckMode=QueueSession.DUPS_OK_ACKNOWLEDGE;
			theMailLogger.logln("LOG_JMS_DEBUGGING", PROP_ACK_MODE, " = DUPS_OK_ACKNOWLEDGE");
		}
		else if (jmsAckModeString.equals("CLIENT_ACKNOWLEDGE"))
		{
			jmsAckMode=QueueSession.CLIENT_ACKNOWLEDGE;
			theMailLogger.logln("LOG_JMS_DEBUGGING", PROP_ACK_MODE, " = CLIENT_ACKNOWLEDGE");
		}
		else
		{
			// Any other value, "NO_ACKNOWLEDGE" or a misspelling alike, maps to -1. Matching is
			// case-sensitive.
			jmsAckMode=-1;
			theMailLogger.logln("LOG_JMS_DEBUGGING", PROP_ACK_MODE, " = NO_ACKNOWLEDGE");
		}

		theMailLogger.logln("LOG_JMS_DEBUGGING", PROP_ACK_MODE, ", code = ", Integer.toString(jmsAckMode));

		temp=theProps.getProperty(PROP_MESSAGE_RETRY_INTERVAL);
		if (temp!=null)
		{
			try
			{
				// A value that is not a long is logged and the default of 30000 ms is kept.
				this.messageRetryInterval=Long.parseLong(temp);
			}
			catch (Exception e)
			{
				theMailLogger.logln("LOG_JMS_ERRORS", "Error reading ", PROP_MESSAGE_RETRY_INTERVAL);
				theMailLogger.logln("LOG_JMS_ERRORS", "Error: ", e.getMessage());
			}
		}

		theMailLogger.logln("LOG_JMS_DEBUGGING", PROP_MESSAGE_RETRY_INTERVAL, " = ", Long.toString(this.messageRetryInterval));

		temp=theProps.getProperty(PROP_MESSAGE_RETRY_ATTEMPTS);
		if (temp!=null)
		{
			try
			{
				// Byte.parseByte accepts only -128 to 127, so "200" or "ten" is logged and the
				// default of 10 is kept.
				this.messageRetryAttempts=Byte.parseByte(temp);
			}
			catch (Exception e)
			{
				theMailLogger.logln("LOG_JMS_ERRORS", "Error reading ", PROP_MESSAGE_RETRY_ATTEMPTS);
				theMailLogger.logln("LOG_JMS_ERRORS", "Error: ", e.getMessage());
			}
		}

		theMailLogger.logln("LOG_JMS_DEBUGGING", PROP_MESSAGE_RETRY_ATTEMPTS, " = ", Long.toString(this.messageRetryAttempts));

		// These replace the field defaults of 30000 and 10 on every run. The static readers
		// default to 15000 ms and 0 attempts, and 0 attempts still gives one connection try.
		this.connectRetryInterval=getConnectRetryInterval(theProps, theMailLogger);

		theMailLogger.logln("LOG_JMS_DEBUGGING", PROP_CONNECT_RETRY_INTERVAL, " = ", Long.toString(this.connectRetryInterval));

		this.connectRetryAttempts=getConnectRetryAttempts(theProps, theMailLogger);

		theMailLogger.logln("LOG_JMS_DEBUGGING", PROP_CONNECT_RETRY_ATTEMPTS, " = ", Long.toString(this.connectRetryAttempts));

		long commandExpiration=-1;
		String implClassName=null;
		String implStopCommand=null;
		String implSendCommand=null;

		String messageContent=theProps.getProperty(PROP_JMS_AUTOMATA_MESSAGE_CONTENT);

		switch (command)
		{
			case CMD_STOP:
				implStopCommand=theProps.getProperty(PROP_JMS_AUTOMATA_STOP_COMMAND);
				if (implStopCommand==null)
				{
					theMailLogger.logln("LOG_JMS_ERRORS", PROP_JMS_AUTOMATA_STOP_COMMAND, " was not specified, doing nothing.");
					returnCode=JMSL_INCORRECT_PROPERTIES;
				}
				else
				{
					theMailLogger.logln("LOG_JMS_DEBUGGING", PROP_JMS_AUTOMATA_STOP_COMMAND, " = ", implStopCommand);
				}
				// Stop and send default to expiration 0. Start never reads this property.
				commandExpiration=getExpirationTime(theProps, 0, theMailLogger);
				break;

			case CMD_START:
				implClassName=theProps.getProperty(PROP_JMS_AUTOMATA_IMPL_CLASS);
				if (implClassName==null)
				{
					theMailLogger.logln("LOG_JMS_ERRORS", PROP_JMS_AUTOMATA_IMPL_CLASS, " was not specified, doing nothing.");
					returnCode=JMSL_INCORRECT_PROPERTIES;
				}
				else
				{
					theMailLogger.logln("LOG_JMS_DEBUGGING", PROP_JMS_AUTOMATA_IMPL_CLASS, " = ", implClassName);
				}
				break;

			case CMD_SEND:
				implSendCommand=theProps.getProperty(PROP_JMS_AUTOMATA_SEND_COMMAND);
				if (implSendCommand==null)
				{
					theMailLogger.logln("LOG_JMS_ERRORS", PROP_JMS_AUTOMATA_SEND_COMMAND, " was not specified, doing nothing.");
					returnCode=JMSL_INCORRECT_PROPERTIES;
				}
				else
				{
					theMailLogger.logln("LOG_JMS_DEBUGGING", PROP_JMS_AUTOMATA_SEND_COMMAND, " = ", implSendCommand);
				}
				commandExpiration=getExpirationTime(theProps, 0, theMailLogger);
				break;

			default:
				theMailLogger.logln("LOG_JMS_ERRORS", "Unknown command, nothing will be done");
				returnCode=JMSL_INCORRECT_PROPERTIES;
				break;
		}

		// Every required property is read and logged before this test, so one run reports all the
		// missing ones, not just the first.
		if (!returnCode.equals(JMSL_INCORRECT_PROPERTIES))
		{
			printSeparator(theMailLogger, "LOG_JMS_PRODUCTION");

			try
			{
				switch (command)
				{
					case CMD_STOP:
						theMailLogger.logln("LOG_JMS_PRODUCTION", "Stopping server");
						// Send stop message
						sendMessage(getQueueSession(), getQueue(), implStopCommand, commandExpiration, messageContent);
						returnCode=JMSL_SUCCESSFUL;
						break;

					case CMD_START:
						theMailLogger.logln("LOG_JMS_PRODUCTION", "Starting a new server");
						// Start server
						QueueReceiver theQueueReceiver=getQueueReceiver(); // create receiver before letting automata start
						// Failures from Class.forName, from the constructor and from process()
						// itself all end up here and give JMSL_ERROR_CREATING_AUTOMATA. JMS and
						// naming errors from getQueueReceiver above are outside this try and give
						// JMSL_COMMUNICATIONS_ERROR.
						try
						{
							Class implClass=Class.forName(implClassName);
							if (JMSAutomata.class.isAssignableFrom(implClass))
							{
								Class constructorArgTypes[]={QueueReceiver.class, LoggerInterface.class, Properties.class, JMSListener.class};
								// getConstructor finds only a public constructor taking exactly
								// these four types, in this order.
								Constructor implConstructor=implClass.getConstructor(constructorArgTypes);

								Object constructorArgs[]={theQueueReceiver, theMailLogger, theProps, this};
								theJMSAutomata=(JMSAutomata)implConstructor.newInstance(constructorArgs);

								// A MailLogger sends what it has logged so far as soon as the
								// automata is built. It is then initialised again before process()
								// runs.
								if (theMailLogger instanceof MailLogger)
								{
									MailLogger theML=(MailLogger)theMailLogger;
									theML.closeAndSend("JMSAutomata("+implClassName+") started.");
									theML.init();
								}

								JMSAutomata.State automataState=theJMSAutomata.process();

								// Only the automata's communications-error state maps to
								// JMSL_ABORTED_ERROR. Any other final state counts as success.
								if (automataState.equals(theJMSAutomata.getCommunicationsErrorState()))
								{
									returnCode=JMSL_ABORTED_ERROR;
								}
								else
								{
									returnCode=JMSL_SUCCESSFUL;
								}

								// Cleared only after a normal return from process(). If process()
								// throws, the reference is kept.
								theJMSAutomata=null;
							}
							else
							{
								theMailLogger.logln("LOG_JMS_ERRORS", " Error instantiating JMSAutomata implementation(", implClassName, ") : It does not extend ", JMSAutomata.class.getName());
								returnCode=JMSL_INCORRECT_PROPERTIES;
							}
						}
						catch (Exception e)
						{
							theMailLogger.logln("LOG_JMS_ERRORS", " Error instantiating JMSAutomata implementation(", implClassName, ") :", e.getClass().getName(), " :", e.getMessage());
							e.printStackTrace();
							returnCode=JMSL_ERROR_CREATING_AUTOMATA;
						}
						break;

					case CMD_SEND:
						theMailLogger.logln("LOG_JMS_PRODUCTION", "Sending a message");
						// Send message
						sendMessage(getQueueSession(), getQueue(), implSendCommand, commandExpiration, messageContent);
						returnCode=JMSL_SUCCESSFUL;
						break;

					default:
						theMailLogger.logln("LOG_JMS_ERRORS", "Unknown command, nothing will be done");
						returnCode=JMSL_INCORRECT_PROPERTIES;
						break;
				}
			}
			catch (NamingException e)
			{
				theMailLogger.log("LOG_JMS_ERRORS", e, " Could not create initial context (", e.getClass().getName(), "):", e.getMessage());
				returnCode=JMSL_COMMUNICATIONS_ERROR;
			}
			catch (JMSException e)
			{
				theMailLogger.log("LOG_JMS_ERRORS", e, " Error connecting to the queue:", e.getMessage());
				returnCode=JMSL_COMMUNICATIONS_ERROR;
			}
			finally
			{
				// Runs on every path past the property checks, so the receiver and connection are
				// closed even after an error. It also drops every cached object, so a later run
				// looks them all up again.
				closeCommunications();
			}
		}

		printSeparator(theMailLogger, "LOG_JMS_PRODUCTION");
		theMailLogger.logln("LOG_JMS_PRODUCTION", "JMSListener finished...");
		printSeparator(theMailLogger, "LOG_JMS_PRODUCTION");
		// The byte code is widened to int, so callers see 0 for success and negatives for
		// failures, for example -4 for a communications error.
		this.lastReturnCode=returnCode.getCode();
		return lastReturnCode;
	}

	/**
	 * Get the time to wait for connection retry from the properties passed
	 *
	 * @param theProps
	 * @param theLogger
	 * @return the time to wait for connection retry from the properties passed or a default time if not specified there
	 */
	public static final long getConnectRetryInterval(Properties theProps, LoggerInterface theLogger)
	{
		String temp;
		// Returned when the property is absent or is not a long.
		long connectRetryInterval=15000;

		temp=theProps.getProperty(PROP_CONNECT_RETRY_INTERVAL);
		if (temp!=null)
		{
			try
			{
				connectRetryInterval=Long.parseLong(temp);
			}
			catch (Exception e)
			{
				theLogger.logln("LOG_JMS_ERRORS", "Error reading ", PROP_CONNECT_RETRY_INTERVAL);
				theLogger.logln("LOG_JMS_ERRORS", "Error: ", e.getMessage());
			}
		}

		return connectRetryInterval;
	}

	/**
	 * Get the number of retry attempts at connecting to the queue from the properties passed
	 *
	 * @param theProps
	 * @param theLogger
	 * @return the number of retry attempts at connecting to the queue from the properties passed or a default number if not specified there
	 */
	public static final byte getConnectRetryAttempts(Properties theProps, LoggerInterface theLogger)
	{
		String temp;
		// With the default of 0, getJndiContext tries once and does not retry. An unreadable or
		// out-of-byte-range value also leaves 0.
		byte connectRetryAttempts=0;

		temp=theProps.getProperty(PROP_CONNECT_RETRY_ATTEMPTS);
		if (temp!=null)
		{
			try
			{
				connectRetryAttempts=Byte.parseByte(temp);
			}
			catch (Exception e)
			{
				theLogger.logln("LOG_JMS_ERRORS", "Error reading ", PROP_CONNECT_RETRY_ATTEMPTS);
				theLogger.logln("LOG_JMS_ERRORS", "Error: ", e.getMessage());
			}
		}

		return connectRetryAttempts;
	}

	/**
	 * Get the expiration time of the messages sent to the queue from the properties passed
	 *
	 * @param theProps
	 * @param defaultCommandExpiration
	 * @param theLogger
	 * @return the expiration time of the messages sent to the queue from the properties passed or a default time if not specified there
	 */
	public static final long getExpirationTime(Properties theProps, long defaultCommandExpiration, LoggerInterface theLogger)
	{
		String temp;
		// defaultCommandExpiration is returned when the property is absent or is not a long.
		long commandExpiration=defaultCommandExpiration;

		temp=theProps.getProperty(PROP_JMS_AUTOMATA_COMMAND_EXPIRATION);
		if (temp!=null)
		{
			try
			{
				commandExpiration=Long.parseLong(temp);
			}
			catch (Exception e)
			{
				theLogger.logln("LOG_JMS_ERRORS", "Error reading ", PROP_JMS_AUTOMATA_COMMAND_EXPIRATION);
				theLogger.logln("LOG_JMS_ERRORS", "Error: ", e.getMessage());
			}
		}

		return commandExpiration;
	}

	/**
	 * Send a message to the queue
	 *
	 * @param queueSession
	 * @param queue
	 * @param messageCommand
	 * @param commandExpiration
	 * @param messageContent
	 * @throws JMSException
	 */
	private void sendMessage(QueueSession queueSession, Queue queue, String messageCommand, long commandExpiration, String messageContent)
	throws JMSException
	{
		QueueSender queueSender=queueSession.createSender(queue);
		Message theMessage=null;

		if (messageContent!=null)
		{
			theMailLogger.logln("LOG_JMS_DEBUGGING", " Message content: ", messageContent);
			String fileTagString="file://";

			if (messageContent.startsWith(fileTagString))
			{
				FileReader aFR=null;
				BufferedReader aBR=null;
				try
				{
					aFR=new FileReader(messageContent.substring(fileTagString.length()));
					aBR=new BufferedReader(aFR);

					StringBuilder messageText=new StringBuilder();
					String line=null;

					// readLine drops line terminators and nothing is put in their place, so a file
					// holding "a" and "b" on two lines is sent as "ab".
					while ((line=aBR.readLine())!=null)
					{
						messageText.append(line);
					}

					theMessage=queueSession.createTextMessage(messageText.toString());
				}
				catch (Exception e)
				{
					theMailLogger.logln("LOG_JMS_ERRORS", " Error reading message content from file ", messageContent, ". Ignoring it due to: ", e.getMessage());
					// If the file cannot be read, a message with no body is still sent, carrying
					// only its command.
					theMessage=queueSession.createMessage();
				}
				finally
				{
					if (aFR!=null)
					{
						try
						{
							aFR.close();
						}
						catch (IOException e)
						{
						}

						aFR=null;
					}

					if (aBR!=null)
					{
						try
						{
							aBR.close();
						}
						catch (IOException e)
						{
						}

						aBR=null;
					}
				}
			}
			else
			{
				theMessage=queueSession.createTextMessage(messageContent);
			}
		}
		else
		{
			theMailLogger.logln("LOG_JMS_DEBUGGING", " Blank message");
			theMessage=queueSession.createMessage();
		}

		// The command travels as the JMS type, not in the body.
		theMessage.setJMSType(messageCommand);
		theMailLogger.logln("LOG_JMS_DEBUGGING", " Sending message (", messageCommand, "), it will time out after ", Long.toString(commandExpiration), " milliseconds...");
		// Delivery is persistent at default priority. In JMS a time to live of 0 means the message
		// never expires.
		queueSender.send(theMessage, DeliveryMode.PERSISTENT, Message.DEFAULT_PRIORITY, commandExpiration);
		theMailLogger.logln("LOG_JMS_DEBUGGING", "Message sent");
	}

	/**
	 * JMSListener constructor
	 *
	 * @param command
	 *            method to be invoked by the ApplicationLauncher, it can be CMD_START, CMD_SEND or CMD_STOP
	 */
	public JMSListener(int command)
	{
		this.command=command;
	}

	/**
	 * Entry point
	 *
	 * @param args
	 */
	public static void main(String args[])
	{
		int cmd;

		// args[0] is not read here. With at most one argument, or a second one that is neither
		// "stop" nor "send" in any case, the listener starts.
		if (args.length<=1)
		{
			cmd=CMD_START;
		}
		else
		{
			if (args[1].equalsIgnoreCase("stop"))
			{
				cmd=CMD_STOP;
			}
			else if (args[1].equalsIgnoreCase("send"))
			{
				cmd=CMD_SEND;
			}
			else
			{
				cmd=CMD_START;
			}
		}

		JMSListener aJMSListener=new JMSListener(cmd);
		ApplicationLauncher.execute(args, aJMSListener);
	}

	public Queue getQueue()
	throws NamingException
	{
		if (queue==null)
		{
			queue=(Queue)getJndiContext().lookup(queueName);
			theMailLogger.logln("LOG_JMS_DEBUGGING", "Queue looked up successfully.");
		}

		return queue;
	}

	public QueueConnection getQueueConnection()
	throws JMSException, NamingException
	{
		if (queueConnection==null)
		{
			queueConnection=getQueueConnectionFactory().createQueueConnection();
			// The field is already set, so this getter call returns the new connection instead of
			// recursing. A connection must be started before its receivers are given any messages.
			getQueueConnection().start();

			theMailLogger.logln("LOG_JMS_DEBUGGING", "JMS Connection created and started successfully.");
		}

		return queueConnection;
	}

	public QueueConnectionFactory getQueueConnectionFactory()
	throws NamingException
	{
		return getQueueConnectionFactory(true);
	}

	public QueueConnectionFactory getQueueConnectionFactory(boolean withRetry)
	throws NamingException
	{
		if (queueConnectionFactory==null)
		{
			queueConnectionFactory=(QueueConnectionFactory)getJndiContext().lookup(jndiName);

			theMailLogger.logln("LOG_JMS_DEBUGGING", "QueueConnectionFactory looked up successfully.");
		}

		return queueConnectionFactory;
	}

	/**
	 * The first call builds the whole chain: JNDI context, factory, started connection, session,
	 * queue, then receiver. Each stays cached until closeCommunications.
	 */
	public QueueReceiver getQueueReceiver()
	throws JMSException, NamingException
	{
		if (queueReceiver==null)
		{
			queueReceiver=getQueueSession().createReceiver(getQueue());
			theMailLogger.logln("LOG_JMS_DEBUGGING", "JMS receiver created at the queue.");
		}

		return queueReceiver;
	}

	public QueueSession getQueueSession()
	throws JMSException, NamingException
	{
		if (queueSession==null)
		{
			// The session is non-transacted, with the ACK_MODE read by executeMethod.
			queueSession=getQueueConnection().createQueueSession(false, jmsAckMode);

			theMailLogger.logln("LOG_JMS_DEBUGGING", "JMS Session created successfully.");
		}

		return queueSession;
	}

	public InitialContext getJndiContext()
	throws NamingException
	{
		if (jndiContext==null)
		{
			// Uses the retry settings read by executeMethod, so it must not run before they are
			// read.
			this.jndiContext=getJndiContext(this.connectRetryAttempts, this.connectRetryInterval, jndiFactoryInitial, jndiProviderUrl, theMailLogger);
		}

		return jndiContext;
	}

	/**
	 * Builds the JNDI context, trying up to attempts times and sleeping retryInterval ms after
	 * every failure, the last one included. With attempts 3 and retryInterval 15000, a provider
	 * that never answers costs three tries and 45 s of sleep before the NamingException. Zero or a
	 * negative count still makes one try, because the loop body runs before the test.
	 */
	public static InitialContext getJndiContext(byte attempts, long retryInterval, String theJndiFactoryInitial, String theJndiProviderUrl, LoggerInterface theLogger)
	throws NamingException
	{
		byte tempAttempts=attempts;
		InitialContext theJndiContext=null;

		Hashtable props=new Hashtable();
		props.put("java.naming.factory.initial", theJndiFactoryInitial);
		props.put("java.naming.provider.url", theJndiProviderUrl);
		String lastMessage="Connection successful";

		do
		{
			try
			{
				theJndiContext=new InitialContext(props);
				theLogger.logln("LOG_JMS_DEBUGGING", "Successfully connected to URL provider");
			}
			catch (NamingException e)
			{
				tempAttempts--;
				theJndiContext=null;
				theLogger.log("LOG_JMS_ERRORS", e, "Could not create initial context (", e.getClass().getName(), "):", e.getMessage());
				lastMessage=e.getMessage();
				try
				{
					// The pause is logged in whole seconds by integer division, so 15000 shows as
					// 15 and 1500 as 1.
					theLogger.logln("LOG_JMS_ERRORS", "Retrying connection to provider URL in ", Long.toString(retryInterval/1000), " seconds (", Byte.toString(tempAttempts), ")");
					// An interrupt during the pause is swallowed, and the loop goes on to the next
					// try or ends.
					Thread.sleep(retryInterval);
				}
				catch (InterruptedException ie)
				{
				}
				theLogger.logln("LOG_JMS_ERRORS", "Retrying connection to provider URL...");
			}
		}
		while (tempAttempts>0 && theJndiContext==null);

		if (theJndiContext==null)
		{
			throw new NamingException("Could not connect to URL provider due to:"+lastMessage);
		}

		return theJndiContext;
	}

	private void clearObjects()
	{
		jndiContext=null;
		queueConnectionFactory=null;
		queueConnection=null;
		queueSession=null;
		queue=null;
		queueReceiver=null;
	}

	protected void closeCommunications()
	{
		theMailLogger.logln("LOG_JMS_DEBUGGING", "Closing communications...");

		if (queueReceiver!=null)
		{
			try
			{
				theMailLogger.logln("LOG_JMS_DEBUGGING", "Closing receiver...");
				queueReceiver.close();
				theMailLogger.logln("LOG_JMS_DEBUGGING", "Receiver closed...");
			}
			catch (javax.jms.JMSException e)
			{
				theMailLogger.logln("LOG_JMS_ERRORS", "Error closing receiver:", e.getMessage());
			}
		}

		// Closing a JMS connection also closes its sessions, so the session is not closed on its
		// own.
		if (queueConnection!=null)
		{
			try
			{
				theMailLogger.logln("LOG_JMS_DEBUGGING", "Closing connection...");
				queueConnection.close();
				theMailLogger.logln("LOG_JMS_DEBUGGING", "Connection closed...");
			}
			catch (javax.jms.JMSException e)
			{
				theMailLogger.logln("LOG_JMS_ERRORS", "Error closing connection:", e.getMessage());
			}
		}

		theMailLogger.logln("LOG_JMS_DEBUGGING", "Communications closed");
		clearObjects();
	}

	public byte getMessageRetryAttempts()
	{
		return messageRetryAttempts;
	}

	public long getMessageRetryInterval()
	{
		return messageRetryInterval;
	}

	final static void printSeparator(LoggerInterface theLogger, String logLevel)
	{
		theLogger.logln(logLevel, "------------------------------------------");
	}

	public JMSAutomata getTheJMSAutomata()
	{
		return theJMSAutomata;
	}

	public int getLastReturnCode()
	{
		return lastReturnCode;
	}
}
