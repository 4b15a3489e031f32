package org.daltetix.impl;

import java.io.Serializable;
import java.util.Vector;

import javax.servlet.ServletContext;

import org.daltetix.log.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Defines a set of rules to filter by IP.
 */
public class IPFilter implements Serializable{
	
	private static final long serialVersionUID = 3347126570030183846L;

	/**
	 * Prefixes: the text before the first '*' of each IP_MASK, e.g. "192.168.*" becomes
	 * "192.168.". A mask without '*' is kept whole and matches that address only.
	 */
	String[] ipMasks;

	/**
	 * True for the masks without '*'.
	 */
	boolean[] exactMasks;

	/**
	 * If an IP is filtered by any mask, then should be returned this
	 * (TRUE for ALLOW behavior and FALSE for DENY behavior)
	 */
	boolean returnValue;

	/**
	 * If a sub filter is present and an IP is filtered by a mask on this node, then the result of the sub filter is used.
	 */
	IPFilter subFilter;

	final static String LOG_LEVEL = "IP_FILTER_DEBUG";
	
	/**
	 * Create a new IPFilter from a XML Element ALLOW or DENY element.
	 * A ALLOW node will act as follows:
	 * 
	 * If IP is filtered by a sub mask (subtree DENY node)<br>
	 *     return false<br>
	 * If IP is filtered<br>
	 *     return true
	 * return false
	 */
	public IPFilter(Element ipFilterElement, Logger theLogger, ServletContext theContext) {
		NodeList rangesList;
		Element rangeElement;
		Vector maskVector;
		String mask, submask;
		int wheresTheMark;
		
		// Any element name other than ALLOW is treated as DENY.
		if (ipFilterElement.getNodeName().equals("ALLOW")){
			theLogger.logln(LOG_LEVEL, "Allowing access to:");
			returnValue = true;
		} else {
			theLogger.logln(LOG_LEVEL, "Denying access to:");
			returnValue = false;
		}
		rangesList = ipFilterElement.getElementsByTagName("RANGE");
		maskVector = new Vector(rangesList.getLength());
		exactMasks = new boolean[rangesList.getLength()];
		for (int i=0; i< rangesList.getLength(); i++){
			rangeElement = (Element)rangesList.item(i);
			// getElementsByTagName returns all descendants, so this keeps only ranges that are
			// direct children and leaves nested ranges to the sub-filter.
			if (rangeElement.getParentNode() == ipFilterElement){
				mask = rangeElement.getAttribute("IP_MASK");
				wheresTheMark = mask.indexOf("*");
				if (wheresTheMark !=-1)
					submask = mask.substring(0, wheresTheMark);
				else
					submask = mask;
				exactMasks[maskVector.size()] = (wheresTheMark == -1);
				maskVector.addElement(submask);
				theLogger.logln(LOG_LEVEL, "Mask: ", submask);
			}
		}

		ipMasks = new String[maskVector.size()];
		maskVector.copyInto(ipMasks);
		// The sub-filter is built from the first descendant of the opposite kind, and it recurses
		// the same way.
		if (ipFilterElement.getElementsByTagName("DENY").getLength()>0 || ipFilterElement.getElementsByTagName("ALLOW").getLength()>0){
			if (ipFilterElement.getNodeName().equals("ALLOW"))
				subFilter = new IPFilter((Element)ipFilterElement.getElementsByTagName("DENY").item(0), theLogger, theContext);
			else
				subFilter = new IPFilter((Element)ipFilterElement.getElementsByTagName("ALLOW").item(0), theLogger, theContext);
		} else {
			subFilter = null;
		}		
	}

	/**
	 * If no mask of this filter matches the given IP, returns the opposite of this.returnValue.
	 * If a mask matches and there is a subfilter, the result of the subfilter is returned;
	 * otherwise this.returnValue (TRUE for ALLOW, FALSE for DENY).
	 * @param ipAddress an IP address
	 * @param theLogger 
	 * @return TRUE if the specified address is passed by the Filter, false if not.
	 */
	public final boolean letsIPPass(String ipAddress, Logger theLogger){
		// If no mask matches, the result is the opposite of this node's behavior.
		boolean theResult = !returnValue;
		for (int i = 0; i< ipMasks.length ; i++){
			if (exactMasks[i] ? ipAddress.equals(ipMasks[i]) : ipAddress.startsWith(ipMasks[i])){
				theLogger.logln(LOG_LEVEL, "Filtered by mask:", ipMasks[i], "*");
				theResult = returnValue;
				break;
			}
		}
		// The sub-filter is consulted only when one of this node's masks matched.
		if (subFilter != null && theResult == returnValue)
			theResult = subFilter.letsIPPass(ipAddress, theLogger);				
		return theResult;
	}
		
}
