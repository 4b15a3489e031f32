package org.daltetix.util.jms;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.QueueReceiver;

import org.daltetix.log.LoggerInterface;

/**
 * This abstract class represents a JMSAutomata. It includes a method
 * for performing the necessary events received from the queue and
 * processing them when it is in a specific state and then moving
 * to another state.
 */
public abstract class JMSAutomata {
    /**
     * Current state. It is set by initAutomata in the constructor and by each operation, and is
     * compared with finalStates() to end process().
     */
    private State automatState = null;
    private Properties theProperties = null;
    //Waiting to refresh the queue
    private long refreshingRate = 60 * 1000;
    //The Map containing the states, commands and operations
    //This is constant and it is created once
    private Map stateOperationsTable = initTable();
    protected LoggerInterface theMailLogger = null;
    private JMSListener parentJMSListener;
    private long numMessages;
    
    /**
     * States are equal when code and name match; the description is ignored. States are the keys
     * of the operations table and are matched against finalStates(), so a separately built State
     * with the same code and name is still found.
     */
    public static final class State {
        private byte code;
        private String name;
        private String description;
        
        /**
         * Constructs a state for the automata
         * @param code
         * @param name
         * @param description
         */
        public State(byte code, String name, String description) {
            this.code = code;
            this.name = name;
            this.description = description;
        }
        
        public byte getCode() {
            return this.code;
        }
        
        public String getName() {
            return this.name;
        }
        
        public String getDescription() {
            return this.description;
        }
        
        public boolean equals(Object o) {
            if(o instanceof State) {
                State s = (State)o;
                return code == s.code && name.equals(s.name);
            } else {
                return false;
            }
        }
        
        /**
         * Consistent with equals: code 3 and name "IDLE" hash the string "3IDLE".
         */
        public int hashCode() {
            return (code + name).hashCode();
        }
    }
    
    /**
     * Command defines no equals or hashCode, so two instances compare by identity only.
     */
    public static final class Command {
        private byte code;
        private String name;
        private String description;
        
        public Command(byte code, String name, String description) {
            this.code = code;
            this.name = name;
            this.description = description;
        }
        
        public byte getCode() {
            return this.code;
        }
        
        public String getName() {
            return this.name;
        }
        
        public String getDescription() {
            return this.description;
        }
    }
    
    /**
     * Field initializers, including the call to initTable(), run before this body and before any
     * subclass field or constructor code. initTable() and initAutomata() must therefore not rely
     * on subclass state.
     */
    public JMSAutomata(QueueReceiver queueReceiver,
                LoggerInterface theMailLogger, Properties theProps, JMSListener theJMSListener) {
        this.theMailLogger = theMailLogger;
        this.theProperties = theProps;
        this.parentJMSListener = theJMSListener;
        //Customizing waiting for messages rate
        String pauseString = theProps.getProperty("MESSAGE_WAITING_PAUSE");
        if(pauseString != null) {
            try {
                refreshingRate = Long.parseLong(pauseString);
            } 
            catch(Exception e) {
                theMailLogger.logln("LOG_JMS_ERRORS", "Error reading ", "MESSAGE_WAITING_PAUSE");
                theMailLogger.logln("LOG_JMS_ERRORS", "Error: ", e.getMessage());
            }
        }
        this.automatState = initAutomata(this.theProperties);
    }
    
    /**
     * This method follows and includes the main functionality of the automata.
     * The queue containing messages is listened. Then using the operations map
     * (Map state-Map (message, Operation), the corresponding event and state
     * corresponds to a certain operation (performed by the automata) and then
     * we move to the next processing state. An important thing is that the automata
     * always is closed (using the closeAutomata method) even if the flow didn't
     * finish in a designed final state. This is necessary as JMS resources should
     * be freed in any case
     * @return The state in which the automata finished
     */
    public State process() {
        theMailLogger.logln("LOG_JMS_PRODUCTION", "JMSAutomata being initialised");
        List theFinalStates = this.finalStates();
        this.numMessages = 0;
        //Starting message processing
        while(!theFinalStates.contains(this.automatState)) {
            try {
                theMailLogger.logln("LOG_JMS_DEBUGGING", "JMSAutomata(", this.getAutomatState().getName(), ") waiting for messages...");
                
                // Null means the receive timed out after refreshingRate milliseconds, and the
                // state is left unchanged.
                Message m = getNextMessage();
                if(m != null) {
                	// Counts every message received, including ones with no matching operation. It
                	// is reset at each process() call.
                	this.numMessages++;
	                theMailLogger.logln("LOG_JMS_DEBUGGING", "JMSAutomata(", this.getAutomatState().getName(), ") received message:", m.getJMSType());
					//Finding operation map once state and message are known
	                Map operationsTable = (Map)stateOperationsTable.get(this.automatState);
					//Now getting the operation beased on message type
					JMSAutomataOperation theJMSOp = ((JMSAutomataOperation)operationsTable.get(m.getJMSType()));
					// A message of unknown type is logged and consumed, and the state stays the
					// same.
					if(theJMSOp != null) {
						theMailLogger.logln("LOG_JMS_DEBUGGING", "JMSAutomata(", this.getAutomatState().getName(),
						                ") performing operation ", theJMSOp.getClass().getName(), "...");
						//Performing operation
					    this.automatState = theJMSOp.perform(this, m, theMailLogger);
					    theMailLogger.logln("LOG_JMS_DEBUGGING", "JMSAutomata(", this.getAutomatState().getName(),
					                ") performed operation.");
					}
					else {
					    theMailLogger.logln("LOG_JMS_ERRORS",
					    		"No operation defined for this state and command(", this.getAutomatState().getName(), ",",
					    					   m.getJMSType(), ")");
					}
                }
                else {
                    theMailLogger.logln("LOG_JMS_DEBUGGING", "JMSAutomata(", this.getAutomatState().getName(),
                    		") timed out waiting for messages at ", Long.toString(this.refreshingRate), " milliseconds.");
                }
            }
            catch(JMSException e) {
                theMailLogger.logln("LOG_JMS_ERRORS", "JMSAutomata(", this.getAutomatState().getName(), "): Error reading messages:", e.getMessage());
                this.automatState = getCommunicationsErrorState();
            }
            catch(RuntimeException e) {
                // An operation that fails, or a state with no operations, closes the automata too.
                closeAutomata();
                throw e;
            }
        }
        //The finishing of the process should always come with the closing of the automat
        theMailLogger.logln("LOG_JMS_PRODUCTION", "JMSAutomata(", this.getAutomatState().getName(), ") is being closed...");
        closeAutomata();
        theMailLogger.logln("LOG_JMS_DEBUGGING", "JMSAutomata closed!");
        return this.automatState;
    }
    
    
    /**
     * Tries to receive up to getMessageRetryAttempts() times. With 3 attempts that all fail, there
     * are three receives and three sleeps of retryInterval, then a JMSException. With 1 or less,
     * there is a single try.
     */
    private Message getNextMessage() throws JMSException {
    	Message m = null;
    	
    	byte attempts = this.parentJMSListener.getMessageRetryAttempts();
    	long retryInterval = this.parentJMSListener.getMessageRetryInterval();
    	
    	boolean error = true;
    	String lastMessage = "No error";
    	
    	do {
    	    try {
    	        m = parentJMSListener.getQueueReceiver().receive(this.refreshingRate);
    	        error = false;
    	    } catch(Exception e) {
    	        attempts--;
    	        error = true;
    	        m = null;
    	        theMailLogger.logln("LOG_JMS_ERRORS", "Error listening to incoming messages:", e.getMessage());
    	        lastMessage = e.getMessage();
    	        try {
    	            theMailLogger.logln("LOG_JMS_ERRORS", "Retrying listening to messages in ",
    	                    Long.toString(retryInterval / 1000),
    	                                                                 " seconds (", Byte.toString(attempts), ")");
    	            // An interrupt ends the wait early and is not restored, and the retry
    	            // continues.
    	            Thread.sleep(retryInterval);
    	        } catch(InterruptedException ie) {
    	            //No problem for sleep interrupt
    	        }
    	        theMailLogger.logln("LOG_JMS_ERRORS", "Retrying connection to listen to messages...");
    	        // After a failure, communications are closed so the next attempt calls
    	        // getQueueReceiver() again.
    	        parentJMSListener.closeCommunications();
    	    }
    	} while(attempts > 0 && error);
    	
    	if(error) {
    	    throw new JMSException("Error listening to messages. Specific error is:", lastMessage);
    	}
    	return m;
    }
    
	/**
	 * This method creates the required states, commands and operations for the automata.
	 * @return A map from each state to a map of message types and operations
	 */
	public abstract Map initTable();
	
    /**
     * This method should return a list of final states.
     * @return The final states of the automata
     */
    public abstract List finalStates();
    
    /**
     * This method should return the corresponding state when a
     * communications error happened. State should be final
     * so the automata is closed completely
     * @return An error state, close to finish the automata and
     * immediately retry to open another automata again
     */
    public abstract State getCommunicationsErrorState();
    
    /**
     * Initialises the automata, setting the first state, required to start
     * @param theProps The specific properties of the automata, needed to
     * init all the possible different types of automata depending on
     * its properties and state
     * @return The first state, to start the process
     */
    public abstract State initAutomata(Properties theProps);
    
    /**
     * This method is called when the automata has finished or when error
     * ocurred. If any connection or resource should be freed, this
     * should happen in this method.
     */
    public abstract void closeAutomata();
    
    /**
     * Number of messages received during the last process() run.
     */
    public long getNumMessages() {
    	return this.numMessages;
    }
    
    protected State getAutomatState() {
    	return this.automatState;
    }
}
