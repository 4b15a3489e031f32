package org.daltetix.security;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Interface to SecurityPolicy classes
 * 
 */
public interface SecurityPolicyInterface {
	/**
	 * Resolves which Domain the incoming request targets.
	 */
	public abstract Domain _getDomain(ServletContext ctx,
			HttpServletRequest req);

	/**
	 * Resolves which Action the request asks for within that domain.
	 */
	public abstract Action _getAction(ServletContext ctx,
			HttpServletRequest req);

	/**
	 * Method that executes policy-specific logic to decide if a particular
	 * service request is to be granted.
	 * @param theServiceRequest
	 * @return boolean
	 */
	public abstract boolean grantPermission(ServiceRequest theServiceRequest);


}
