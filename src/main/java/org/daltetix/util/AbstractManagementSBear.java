package org.daltetix.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.daltetix.LEAFManager;
import org.daltetix.xml.DefaultXMLSource;
import org.daltetix.xml.XMLNode;

/***
 * Carries out the desired actions on the subjacent database through Hibernate.
 */
public abstract class AbstractManagementSBear {
	/**
	 * This abstract class represents a specific action that must be carried out
	 *  with a session of Hibernate.
	 */
	public abstract static class HBAction {
		/**
		 * Carries out the necessary operations, use of Hibernate session,
		 * and adds messages of success to the first XMLNode, and error messages by the second.
		 * @param paramMap - Parameters that are necessary to carry out the specific operation.
		 * @param theSession - Hibernate session
		 * @param mainXML - XMLNode where the messages of success can be placed.
		 * @param errorListXML - XMLNode where the error messages can be placed.
		 */
		public abstract void perform(Map paramMap,Session theSession,XMLNode mainXML,XMLNode errorListXML);
	}
	/**
	 * Method that carries out a single action.<br>
	 * It creates a Hibernate session and carries out the operation, ending the transaction
	 * with rollback (in case error nodes were added) or commit (in the opposite case).
	 * @param paramMap - Original parameters of the request (case they can be used
	 *   with some  action)
	 * @param theSF - SessionFactory that allows to obtain, then, the Session.
	 * @param theAction - Specific action to carry out.
	 * @param mainXML - XMLNode where the messages of success can be placed.
	 * @param errorListXML - XMLNode where the error messages can be placed.
	 */
	public static void executeAction(Map paramMap,SessionFactory theSF,HBAction theAction,XMLNode mainXML,XMLNode errorListXML) {
		// A one-element list lets the single action take the same path as executeActions.
		List actionsList=new ArrayList(1);
		actionsList.add(theAction);
		executeTheActions(paramMap,theSF,actionsList,mainXML,errorListXML);
	}
	/**
	 * Method that carries out several actions in the same session.<br>
	 * It creates a Hibernate session and carries out the operations, ending the transaction
	 * with rollback (in case error nodes were added) or commit (in the opposite case).
	 * @param paramMap - Original parameters of the request (case they can be used
	 *   with some  action)
	 * @param theSF - SessionFactory that allows to obtain, then, the Session.
	 * @param actionsList List with several actions to carry out.
	 * @param mainXML - XMLNode where the messages of success can be placed.
	 * @param errorListXML - XMLNode where the error messages can be placed.
	 */
	public static void executeActions(Map paramMap,SessionFactory theSF,List actionsList,XMLNode mainXML,XMLNode errorListXML) {
		executeTheActions(paramMap,theSF,actionsList,mainXML,errorListXML);
	}
	/**
	 * Runs all actions in one session and one transaction. An exception from one action becomes an
	 * error node and the following actions still run; afterwards any error node rolls back the
	 * work of every action.
	 */
	public static void executeTheActions(Map paramMap,SessionFactory theSF,List actionsList,XMLNode mainXML,XMLNode errorListXML) {
		// Obtain a Session.
		Session theSession=null;
		Transaction theTX=null;
		try {
			theSession=theSF.openSession();
			theTX=theSession.beginTransaction();
			Iterator actionsIterator=actionsList.iterator();
			while(actionsIterator.hasNext()) {
				HBAction anAction=(HBAction)actionsIterator.next();
				try {
					anAction.perform(paramMap,theSession,mainXML,errorListXML);
				} catch (Exception e) {
					errorListXML.addElement(DefaultXMLSource.getErrorXMLNode("Error executing action",e));
					LEAFManager.getLogger().log("LOG_ERRORS",e,"Error executing action.");
				}
			}
			// SEE IF ERROR NODES HAVE BEEN ADDED.
			if(errorListXML.isEmpty()==false && theTX!=null) {
				try {
					theTX.rollback();
				} catch (HibernateException he) {
					LEAFManager.getLogger().log("LOG_ERRORS",he,"Error performing rollback of Hibernate transaction.");
				}
			} else if(theTX!=null) {
				try {
					theTX.commit();
				} catch (HibernateException he) {
					LEAFManager.getLogger().log("LOG_ERRORS",he,"Error performing commit of Hibernate transaction.");
					errorListXML.addElement(DefaultXMLSource.getErrorXMLNode("Error performing commit of Hibernate transaction",he));
				}
			}
		} catch (HibernateException e) {
			// Reached when openSession() or beginTransaction() fails; action exceptions and commit
			// or rollback failures are caught above.
			errorListXML.addElement(DefaultXMLSource.getErrorXMLNode("Error obtaining Hibernate session",e));
		} finally {
			// Null only when openSession() failed; otherwise the session is closed on every path.
			if(theSession!=null) {
				try {
					theSession.close();
				} catch (HibernateException e) {
					errorListXML.addElement(DefaultXMLSource.getErrorXMLNode("Error closing Hibernate session",e));
				}
			}
		}
	}	
}
