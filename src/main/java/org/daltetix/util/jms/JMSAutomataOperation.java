/*
 * Handles one received message in the automata's current state and returns the next state.
 */
package org.daltetix.util.jms;

import javax.jms.Message;

import org.daltetix.log.LoggerInterface;

public interface JMSAutomataOperation
{	
	public JMSAutomata.State perform(JMSAutomata automata, Message theMessage, LoggerInterface theLogger);
}
