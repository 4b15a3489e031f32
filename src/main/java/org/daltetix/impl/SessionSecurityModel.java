package org.daltetix.impl;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

import org.daltetix.security.Action;
import org.daltetix.security.Domain;
import org.daltetix.security.DynamicSecurityModel;
import org.daltetix.security.Sentinel;
import org.daltetix.security.ServiceRequest;
import org.daltetix.security.User;

/**
 * Abstract class to facilitate the task of defining security models based on the HTTP session
 * There is no default unknown value. A given action is allowed if the result is GRANTED_PERMISSION, only.
 * 
 * A user who was authenticated once stays authenticated for the entire life cycle of the HTTP session
 * 
 * @see org.daltetix.security.Sentinel.Result 
 */

public abstract class SessionSecurityModel extends DynamicSecurityModel
{
	private static final long serialVersionUID = 4876571931385871923L;
	/**
	 * Param to track the user_name that was authenticated once
	 */
	private static final String AUTHENTICATED_USER_PARAM="org.daltetix.impl.SessionSecurityModel.AUTHENTICATED_USER_PARAM";
	/**
	 * Allows to validate the user credentials against the password provided. 
	 * @param theContext the servlet context
	 * @param theSession
	 * @param user_name
	 * @param password
	 * @return GRANTED_PERMISSION if the password matches the given credentials
	 * @see org.daltetix.security.Sentinel.Result 
	 */
	public abstract Sentinel.Result checkUserCredentials (ServletContext theContext, HttpSession theSession, String user_name, String password);
	/**
	 * It checks for the permissions that a give user can use
	 * @param theContext
	 * @param theSession
	 * @param user_name
	 * @param DomainName
	 * @param ActionName
	 * @return GRANTED_PERMISSION if the user is authorized to perform the action in the given domain. DETECTED_NO_PERMISION otherwise
	 * @see org.daltetix.security.Sentinel.Result 
	 */
	public abstract Sentinel.Result checkUserPermissions (ServletContext theContext, HttpSession theSession, String user_name, String DomainName, String ActionName);
	/**
	 * Checks the credentials once per session and then the permissions for the requested action
	 */
	@Override
	public Sentinel.Result isUserAllowed(ServiceRequest aServiceRequest, 	String password) 
	{
		Sentinel.Result theResult = Sentinel.DETECTED_NO_LOGIN; //Secure start 
		//Was there a user already authenticated in this session ?
		String authenticatedUser = (String)aServiceRequest.getHttpSession().getAttribute(AUTHENTICATED_USER_PARAM);
		if(aServiceRequest.getAction() == Action.LOG_OUT)  //A log out is always OK
			theResult =Sentinel.GRANTED_PERMISSION;
		else
		{
			if ((authenticatedUser==null) || !authenticatedUser.equals(aServiceRequest.getUser().getName()))//Never authenticated before, or as another user
			{	// Is a user given ?
				if(aServiceRequest.getUser().getName() == null)
					theResult =Sentinel.DETECTED_NO_LOGIN;
				else //Credential checking
				if(password != null && password.trim().length() != 0)
				{
					theResult = checkUserCredentials(aServiceRequest.getServletContext(), aServiceRequest.getHttpSession(), aServiceRequest.getUser().getName(), password);
				}
				else //User given, but no password
				{
					theResult =Sentinel.ANSWERED_NULL_PASSWORD;
				}
			}else//The same authenticated user
				theResult =Sentinel.GRANTED_PERMISSION;
			//Credentials were checked ?
			if(theResult==Sentinel.GRANTED_PERMISSION)
			{
				//Memorize and check permissions
				aServiceRequest.getHttpSession().setAttribute(AUTHENTICATED_USER_PARAM, aServiceRequest.getUser().getName());
				theResult=checkUserPermissions(aServiceRequest.getServletContext(), aServiceRequest.getHttpSession(), aServiceRequest.getUser().getName(), aServiceRequest.getDomain().getName(), aServiceRequest.getAction().getName());
			}
		}
		return(theResult);
	}

	@Override
	public boolean isUserAllowed(User theUser, Domain theDomain, Action theAction)
	{
		//Defaut value. Not used.
		return true;
	}
	@Override
	public Domain getDomain(String domainName) {
		return new Domain(domainName, "", true);
	}
	
	
	@Override
	public User getUser(String userName) {
		return new User(userName,"noPassword", 3000L , "La descripcion", true);
	}
}
