/*
 * Drives page generation from a JMS queue through the JMSAutomata base class, which takes the
 * receiver, logger, properties and listener given to the constructor. initTable gives the single
 * state HGA_WAITING a row that maps each command name to an operation, so that state is the only
 * one that accepts commands. GENERATE parses the message text as XML and hands the root element to
 * a new HtmlGenerator built from the stored properties. It returns HGA_WAITING whether or not
 * generation succeeded. STOP moves to HGA_STOPPED, which is final along with
 * HGA_COMMUNICATIONS_ERROR.
 */
package org.daltetix.util.jms.hg;

import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.jms.Message;
import javax.jms.QueueReceiver;
import javax.jms.TextMessage;

import org.daltetix.LEAFManager;
import org.daltetix.log.LoggerInterface;
import org.daltetix.util.HtmlGenerator;
import org.daltetix.util.jms.JMSAutomata;
import org.daltetix.util.jms.JMSAutomataOperation;
import org.daltetix.util.jms.JMSListener;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Automata that generates pages from the queue: each HGA_GENERATE_REQUEST message carries a
 * TARGETS document that is handed to an HtmlGenerator built from the listener's properties
 * (BASE_URL, ROOT_DIR, ...). HGA_STOP_REQUEST ends it.
 */
public class HtmlGeneratorJMSAutomata extends JMSAutomata {

    /**
     * The table built in initTable is keyed by each command's getName(), so two commands with the
     * same name would overwrite each other's entry in the HashMap.
     */
    public static final Command HGA_GENERATE_REQUEST = new Command((byte)1, "HGA_GENERATE_REQUEST", "Generates the targets of the message.");
    public static final Command HGA_STOP_REQUEST = new Command((byte)2, "HGA_STOP_REQUEST", "Stops the automata.");

    /**
     * HGA_WAITING is both the initial state and the only state with a row in the table; the two
     * stopping states have no row and are listed in finalStates.
     */
    public static final State HGA_WAITING = new State((byte)0, "HGA_WAITING", "Waiting for requests.");
    public static final State HGA_STOPPED = new State((byte)1, "HGA_STOPPED", "Stopped on request.");
    public static final State HGA_COMMUNICATIONS_ERROR = new State((byte)-1, "HGA_COMMUNICATIONS_ERROR", "Stopped by a communications error.");

    /**
     * The same Properties object that is passed to the base class, kept here because the static
     * GENERATE operation reaches it only by casting its automata argument.
     */
    private Properties theProperties;

    /**
     * Generates the targets of the message's TARGETS document; a message that is not a text
     * message or not XML is logged and the automata keeps waiting.
     */
    private static final JMSAutomataOperation GENERATE = new JMSAutomataOperation() {
        public State perform(JMSAutomata automata, Message theMessage, LoggerInterface theLogger) {
            try {
                // A message that is not a TextMessage fails on this cast with a
                // ClassCastException, which the catch below logs.
                String text = ((TextMessage)theMessage).getText();
                // The text is parsed straight from memory through a StringReader; malformed XML
                // throws here and is also caught below.
                Document doc = LEAFManager.getXMLDocumentLoader().getDocument(new InputSource(new StringReader(text)));
                theLogger.logln("LOG_JMS_PRODUCTION", "Generating targets ", doc.getDocumentElement().getAttribute("ID"));
                // A new generator is built for each message from this automata's properties. The
                // cast holds because GENERATE is registered only in this class's table.
                new HtmlGenerator(theLogger, ((HtmlGeneratorJMSAutomata)automata).theProperties)
                        .generateFileList(doc.getDocumentElement(), theLogger);
            } catch (Exception e) {
                // Any failure, from the cast, the parse or the generation, is logged rather than
                // thrown, so control still reaches the return of HGA_WAITING and the automata goes
                // on taking messages.
                theLogger.log("LOG_JMS_ERRORS", e, "Targets could not be generated: ", e.getMessage());
            }
            return HGA_WAITING;
        }
    };

    private static final JMSAutomataOperation STOP = new JMSAutomataOperation() {
        // The message content is ignored; receiving the command is enough to reach the final
        // state.
        public State perform(JMSAutomata automata, Message theMessage, LoggerInterface theLogger) {
            return HGA_STOPPED;
        }
    };

    public HtmlGeneratorJMSAutomata(QueueReceiver queueReceiver, LoggerInterface theMailLogger, Properties theProps, JMSListener theJMSListener) {
        super(queueReceiver, theMailLogger, theProps, theJMSListener);
        this.theProperties = theProps;
    }

    /**
     * Builds a two-level map, state to (command name to operation). For example, HGA_WAITING plus
     * the command name HGA_STOP_REQUEST leads to STOP.
     */
    public Map initTable() {
        Map waiting = new HashMap();
        waiting.put(HGA_GENERATE_REQUEST.getName(), GENERATE);
        waiting.put(HGA_STOP_REQUEST.getName(), STOP);
        Map table = new HashMap();
        table.put(HGA_WAITING, waiting);
        return table;
    }

    public List finalStates() {
        return Arrays.asList(HGA_STOPPED, HGA_COMMUNICATIONS_ERROR);
    }

    public State getCommunicationsErrorState() {
        return HGA_COMMUNICATIONS_ERROR;
    }

    /**
     * The properties are not read; every run starts in HGA_WAITING.
     */
    public State initAutomata(Properties theProps) {
        return HGA_WAITING;
    }

    public void closeAutomata() {
        // Uses the logger field inherited from JMSAutomata, which is the logger passed to the
        // constructor.
        theMailLogger.logln("LOG_JMS_PRODUCTION", "HtmlGeneratorJMSAutomata closed.");
    }
}
