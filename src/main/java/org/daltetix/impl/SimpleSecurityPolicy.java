package org.daltetix.impl;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.daltetix.security.Action;
import org.daltetix.security.Domain;
import org.daltetix.security.SecurityPolicy;
import org.daltetix.security.ServiceRequest;

/**
 * Simple class which obtains {@link Domain} and {@link Action} values from its
 * configuration properties. Domain value can be obtained from property
 * "DOMAIN", if the property does not exist {@link Domain#GLOBAL_DOMAIN} will be
 * used. Action value can be obtained from property "ACTION", if the property
 * does not exist {@link Action#ALL_ACTIONS} will be used.
 */
public class SimpleSecurityPolicy extends SecurityPolicy {

	/** Serial version uid */
	private static final long serialVersionUID = -2614655399040020532L;

	/**
	 * Get and {@link Action} object. The action is obtained from the property
	 * "ACTION", if it does not exist {@link Action#ALL_ACTIONS} action will be
	 * used. This method ignores the request being processed.
	 * 
	 * @param theContext
	 *        ServletContext.
	 * @param request
	 *        HttpServletRequest.
	 * @return {@link Action}.
	 */
	@Override
	public Action _getAction(ServletContext theContext,
		HttpServletRequest request) {
		if (getProperty("ACTION") != null) {
			return new Action(getProperty("ACTION"));
		}
		return Action.ALL_ACTIONS;
	}

	/**
	 * Get and {@link Domain} object. The domain is obtained from the property
	 * "DOMAIN", if it does not exist {@link Domain#GLOBAL_DOMAIN} domain will
	 * be used. This method ignores the request being processed.
	 * 
	 * @param theContext
	 *        ServletContext.
	 * @param request
	 *        HttpServletRequest.
	 * @return {@link Domain}.
	 */
	@Override
	public Domain _getDomain(ServletContext theContext,
		HttpServletRequest request) {
		if (getProperty("DOMAIN") != null) {
			return new Domain(getProperty("DOMAIN"));
		}
		return Domain.GLOBAL_DOMAIN;
	}

	/**
	 * Check if an user has access to a {@link ServiceRequest}. This
	 * method returns always TRUE.
	 * 
	 * @param theServiceRequest
	 *        {@link ServiceRequest}.
	 * @return if user has permission return true, otherwise return false.
	 */
	@Override
	public boolean grantPermission(ServiceRequest theServiceRequest) {
		return true;
	}

}
