/*
 * Wraps a remote CentralListener together with the RMI name it was found under. When a call fails
 * because the connection was refused, the proxy looks the listener up again by name and retries
 * once. All three methods follow this pattern, and the recovered reference replaces the stored one
 * for later calls.
 */
package org.daltetix.impl.uibcentral;

import java.io.Serializable;
import java.net.ConnectException;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.util.Map;

public class CentralListenerProxy implements CentralListener,Serializable {
	static final long serialVersionUID = 1001L; 
	
	/**
	 * Written out with the proxy when it is serialized, so the wrapped listener must itself be
	 * serializable.
	 */
	CentralListener theListener=null;
	String centralListenerAddress=null;
	
	public CentralListenerProxy(CentralListener listener,String listenerAddress) {
		theListener=listener;
		centralListenerAddress=listenerAddress;
	}
	public int initAccess(String username, Map mapStatus,
			String applicationCode, String sessionCode) throws RemoteException {
		// This value is returned when a RemoteException is caught whose detail is not a
		// ConnectException, because only the connection case is rethrown or retried.
		int theResponse=DENIED_ACCESS;
		try {
			theResponse = theListener.initAccess(username,mapStatus,applicationCode,sessionCode);
		}
		catch(RemoteException re) {
			if(re.detail instanceof ConnectException) {
				if(recoverListener()) {
					// The retry sits outside the try, so a second failure goes straight to the
					// caller.
					theResponse = theListener.initAccess(username,mapStatus,applicationCode,sessionCode);
				}
				else {
					throw(re);
				}				
			}
		}
		return(theResponse);
	}
	
	public int notifyAccess(String username, Map mapStatus,
			String applicationCode, String sessionCode) throws RemoteException {
		int theResponse=DENIED_ACCESS;
		try {
			theResponse = theListener.notifyAccess(username,mapStatus,applicationCode,sessionCode);
		}
		catch(RemoteException re) {
			if(re.detail instanceof ConnectException) {
				if(recoverListener()) {
					theResponse = theListener.notifyAccess(username,mapStatus,applicationCode,sessionCode);
				}
				else {
					throw(re);
				}				
			}
		}
		return(theResponse);
	}
	
	public int notifyLogout(String username, Map mapStatus,
			String applicationCode, String sessionCode) throws RemoteException {
		int theResponse=DENIED_ACCESS;
		try {
			theResponse = theListener.notifyLogout(username,mapStatus,applicationCode,sessionCode);
		}
		catch(RemoteException re) {
			if(re.detail instanceof ConnectException) {
				if(recoverListener()) {
					theResponse = theListener.notifyLogout(username,mapStatus,applicationCode,sessionCode);
				}
				else {
					throw(re);
				}				
			}
		}
		return(theResponse);
	}	
	
	private boolean recoverListener() {
		try {
			// Any Throwable from the lookup yields false, and the caller then rethrows the
			// original RemoteException rather than the lookup error.
			theListener=(CentralListener) Naming.lookup(centralListenerAddress);
			return(true);
		}
		catch(Throwable t) {
			return(false);
		}
	}

}
