/*
 * Decides whether a remote host passes by matching its IP address and host name against the RANGE
 * masks of an ALLOW or DENY element. The constructor builds a chain of engines of alternating
 * kind. letsIPPass lets an inner engine override the outer verdict only for hosts that the outer
 * masks matched.
 */
package org.daltetix.filters;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RemoteHostFilterEngine {
	String[] masks;
	// Máscaras sin '*': la dirección o el nombre deben ser iguales
	boolean[] exact;
	RemoteHostFilterEngine subEngine;
	boolean returnValue;
	
	public RemoteHostFilterEngine(Element filterElement,boolean isDebugOn) {
		if( filterElement.getNodeName().equals("ALLOW") ){
			if( isDebugOn )
				System.err.println("RemoteHostFilterEngine: Allowing access to:");
			this.returnValue = true;
		}else{
			if( isDebugOn )
				System.err.println("RemoteHostFilterEngine: Denying access to:");
			this.returnValue = false;
		}
		
		// getElementsByTagName also returns nested RANGEs, so exact is sized for all of them. Only
		// direct children fill it, at index maskVector.size(), which keeps masks and exact
		// aligned.
		NodeList rangesList = filterElement.getElementsByTagName("RANGE");
		Vector maskVector = new Vector(rangesList.getLength() );
		this.exact = new boolean[rangesList.getLength()];
		for(int i=0;i<rangesList.getLength();i++){
			Element rangeElement = (Element) rangesList.item(i);
			if( rangeElement.getParentNode()==filterElement ){
				String mask = rangeElement.getAttribute("IP_MASK");
				// Only the first '*' counts: "192.168.*" keeps "192.168." and "*.example.org"
				// keeps ".example.org". Either kind is then tried both as an IP prefix and as a
				// host-name suffix.
				int wheresTheMark = mask.indexOf("*");
				String submask;
				if( wheresTheMark==-1 )
					submask = mask;
				else if( wheresTheMark==0 )
					submask = mask.substring(1);
				else
					submask = mask.substring(0,wheresTheMark);
				
				exact[maskVector.size()] = (wheresTheMark==-1);
				maskVector.addElement(submask);
				if(isDebugOn)
					System.err.println("RemoteHostFilterEngine: Mask: " + submask);
			}
		}
		this.masks = new String[maskVector.size() ];
		maskVector.copyInto(this.masks);
		if( filterElement.getElementsByTagName("DENY").getLength() > 0 ||
			filterElement.getElementsByTagName("ALLOW").getLength() > 0
		){
			if( filterElement.getNodeName().equals("ALLOW") )
				this.subEngine = new RemoteHostFilterEngine(
					((Element)filterElement.getElementsByTagName("DENY").item(0)),isDebugOn);
			else
				this.subEngine = new RemoteHostFilterEngine(
					((Element)filterElement.getElementsByTagName("ALLOW").item(0)),isDebugOn);
		}else
			this.subEngine = null;
	}
	
	public final boolean letsIPPass(String ipAddress,String hostName,boolean isDebugOn){
		boolean theResult = !returnValue;
		for( int i=0;i<masks.length;i++ ){
			if( exact[i] ? (ipAddress.equals(masks[i]) || hostName.equals(masks[i]))
					: (ipAddress.startsWith(masks[i]) || hostName.endsWith(masks[i])) ){
				if( isDebugOn )
					System.err.println("RemoteHostFilterEngine: Filtered by mask: " + masks[i]);
				theResult = returnValue;
				break;
			}
		}
		if( subEngine!=null && theResult==returnValue )
			theResult = subEngine.letsIPPass(ipAddress,hostName,isDebugOn);
		return(theResult);
	}
	
	public void clean(){
		// With no masks, letsIPPass returns !returnValue for every host.
		masks = new String[0];
		if(subEngine!=null){
			subEngine.clean();
			subEngine = null;
		}
	}
}
