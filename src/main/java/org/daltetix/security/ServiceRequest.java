package org.daltetix.security;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.daltetix.Application;
import org.daltetix.BasicOperationDescriptor;
import org.daltetix.Constants;
import org.daltetix.LEAFManager;
import org.daltetix.Operation;
import org.daltetix.SecurityDescriptor;
import org.daltetix.util.HttpUtil;
import org.daltetix.util.Util64;

/**
 * Gathers the security related data of a request: user, domain, action,
 * session and the application session cache.
 */
public class ServiceRequest {
	HttpServletRequest httpRequest;
	String requestRealm;
	HttpSession httpSession;
	ServletContext theContext;
	ApplicationSessionCache theASC;
	private User user;
	private SecurityPolicyInterface theSecurityPolicy;
	private SecurityModel theSecurityModel;
	private ListOfPrivileges userLOP;
	private Domain domain;
	private Action action;

	private String userAddress;
	private String userHost;

	private Constants.AuthMode theAuthMode;
	public static final String PROXIED_HEADER = "X-Forwarded-For";

	public static final String SESSION_ID_TAG = "leaf.SESSION_ID";

	/**
	 * Every request must belongs to an apllication
	 * 
	 * @param laOperacion:
	 *            option extracted from the HttpRequest. Includes the operation
	 */
	public ServiceRequest(HttpServletRequest theRequest,
			BasicOperationDescriptor opDesc, Operation laOperacion,
			Application theApplication) {

		httpRequest = theRequest;
		theContext = theApplication.getContext();

		SecurityDescriptor secDesc = theApplication.getDescriptor().getSecurityDescriptor();
		theSecurityPolicy = theApplication.getSecurityPolicy();
		theSecurityModel = theApplication.getSentinel().getSecurityModel();
		theAuthMode = secDesc.getAuthenticationMode();

		requestRealm = secDesc.getSecurityRealm();

		// The header is believed only where the WAD says that a proxy stands in front (PROXIED)
		userAddress = secDesc.isProxied() ? httpRequest.getHeader(PROXIED_HEADER) : null;
		if (userAddress == null)
			userAddress = httpRequest.getRemoteAddr();
		else
			// Client behind proxy(es), take just the last one: the address that our proxy added
			if (userAddress.indexOf(",") != -1)
				userAddress = userAddress.substring(userAddress.lastIndexOf(",") + 1).trim();
		try {
			userHost = InetAddress.getByName(userAddress).getHostName();
		} catch (UnknownHostException e) {
			userHost = "UnknownHost";
		}

		try {
			if ((laOperacion != null)
					&& SecurityPolicyInterface.class.isAssignableFrom(laOperacion
							.getClass()))
				theSecurityPolicy = (SecurityPolicyInterface) laOperacion;
		} catch (Exception e) {
			LEAFManager.getLogger().log("LOG_ERRORS",e,"Error casting SecurityPolicyInterface ");
		}

		if ((httpRequest.getParameter("logout") != null)
				|| (httpRequest.getParameter("Logout") != null))
			action = Action.LOG_OUT;
		else if ((opDesc.getAction() != null)
				&& (opDesc.getAction().length() > 0))
			action = new Action(opDesc.getAction());
		else
			action = theSecurityPolicy._getAction(theContext, theRequest);

		if ((opDesc.getDomain() != null) && (opDesc.getDomain().length() > 0))
			domain = new Domain(opDesc.getDomain());
		else
			domain = theSecurityPolicy._getDomain(theContext, theRequest);

		/*
		 * We must refresh the session, if the cookie has expired
		 */
		httpSession = httpRequest.getSession(false);
		if ((httpSession != null)
				&& (httpSession.isNew()
						|| (httpRequest.getRequestedSessionId() == null) || (!httpRequest
						.isRequestedSessionIdValid()))) {
			httpSession.invalidate(); 
			httpSession = null;
		}
		if (httpSession == null)
			httpSession = httpRequest.getSession(true);

		// The ASC (Application Session Cache) is removed when session is
		// invalidated.
		theASC = (ApplicationSessionCache) httpSession
				.getAttribute("ApplicationSessionCache");

		if (theASC == null) {
			theASC = new ApplicationSessionCache(theApplication.getSentinel()
					.getActiveUsersCache(), theApplication.getLogger());
			httpSession.setAttribute(
					"ApplicationSessionCache", theASC);
		}

		if (domain != Domain.NO_DOMAIN) {
			if (theAuthMode == Constants.SESSION_AUTHENTICATION) {
				User aUser = theASC.getUser(requestRealm);
				if ((theRequest.getParameter("username") != null)
						&& (aUser != null)) {
					// Avoids logging in again to the same application and
					// realm from the same session.
					LEAFManager
							.getLogger()
							.logln("SECURITY_TRAFFIC", "User ", aUser.getName(),
							" is alredy logged in, session will be logged out.");
					user = theASC.getUser(requestRealm);
					action = Action.LOG_OUT;
					httpRequest.setAttribute("leaf_logout_reason",
							"double_login");
				} else
					user =
							extractSessionUser(httpRequest, httpSession, theSecurityModel);
			} else if ((theAuthMode == Constants.HTTP_AUTHENTICATION)
					|| (theAuthMode == Constants.HTTP_TRANSPARENT)) {
				user = extractHttpUser(httpRequest, theSecurityModel);
			} else
				user = null;
		} else
			user = null;
	}

	Sentinel.Result answerNoLogin() {
		Sentinel.Result theResult = null;
		if (theAuthMode == Constants.SESSION_AUTHENTICATION)
			theResult = Sentinel.LOGIN_PAGE;
		else
			theResult = Sentinel.DETECTED_NO_LOGIN;
		return theResult;
	}

	void cancel(HttpServlet theServlet, HttpServletRequest theRequest,
			HttpServletResponse theResponse, Sentinel.Result theResult,
			SecurityPolicy thePolicy) throws IOException, ServletException {
		if ((theAuthMode == Constants.HTTP_AUTHENTICATION)
				|| (theAuthMode == Constants.HTTP_TRANSPARENT)) {
			if ((theResult == Sentinel.ANSWERED_NULL_PASSWORD)
					|| (theResult == Sentinel.ANSWERED_WRONG_PASSWORD)
					|| (((theResult == Sentinel.FOUND_INCOMPLETE_LOGOUT)
							&& (action == Action.LOG_OUT)) || (theResult == Sentinel.DETECTED_NO_LOGIN))
					|| (theResult == Sentinel.FOUND_NO_SUCH_USER)) {
				theResponse.setHeader("WWW-Authenticate", "Basic realm=\""
						+ requestRealm + "\"");
				theResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			}
		} else {
			showErrorMessage(theServlet, theRequest, theResponse, theResult,
					thePolicy);
			if ((theResult != Sentinel.DENIED_ACCESS)
					&& (theResult != Sentinel.FOUND_NO_SUCH_DOMAIN)
					&& (theResult != Sentinel.FOUND_INCOMPLETE_LOGOUT)
					&& (theResult != Sentinel.DETECTED_TIME_OUT)
					&& (theResult != Sentinel.IS_NOT_AVAILABLE)
					&& (theResult != Sentinel.NOT_ACTIVATED))
				invalidateASC(theResult);

		}
	}

	/**
	 * Logs out from a realm. If there are no more realms logged in AND the
	 * result is GRANTED_PERMISSION, the session is invalidated.
	 * 
	 * @param theResult
	 */
	private void invalidateASC(Sentinel.Result theResult) {
		theASC.invalidate(requestRealm, httpSession);
		if (theASC.isEmpty() && (theResult == Sentinel.GRANTED_PERMISSION))
			if ((httpSession != null)
					&& (httpSession.isNew() || (httpRequest
							.isRequestedSessionIdValid())))
				httpSession.invalidate();
	}

	private User extractHttpUser(HttpServletRequest theRequest,
			SecurityModel theSM) {
		User theUser = null;
		String authorizationInfo = theRequest.getHeader("Authorization");
		String userName = null;
		String userPasswd = null;
		if (authorizationInfo != null) {
			authorizationInfo = authorizationInfo.substring(6);
			try {
				authorizationInfo = Util64.decode(authorizationInfo);
				// The name ends at the first colon; the password, which may hold colons, follows it
				int colon = authorizationInfo.indexOf(':');
				if (authorizationInfo.length() > 0) {
					userName = (colon != -1) ? authorizationInfo.substring(0, colon) : authorizationInfo;
					if ((colon != -1) && (colon + 1 < authorizationInfo.length())) {
						userPasswd = authorizationInfo.substring(colon + 1);
					}
					// Only password is encrypted, as username must be already
					// so.
					if ((userPasswd != null)
							&& UserEncrypter.class.isInstance(theSM)) {
						userPasswd =
								((UserEncrypter) theSM)
										.encryptPassword(userPasswd);
					}
					theUser = new User(userName, userPasswd);
				}
			} catch (IOException ioe) {
				LEAFManager.getLogger().log("LOG_ERRORS",ioe, "Error decripting data from encoded info ",ioe.getMessage());
			}
		}
		return theUser;
	}

	private User extractSessionUser(HttpServletRequest theRequest,
			HttpSession theSession, SecurityModel theSM) {
		User theUser = null;
		try {
			String theUsername = theRequest.getParameter("username");
			if (theUsername == null)
				theUsername = (String) theRequest.getAttribute("username");

			String thePassword = theRequest.getParameter("password");
			if (thePassword == null)
				thePassword = (String) theRequest.getAttribute("password");

			if ((theUsername != null) && (theASC.getUser(requestRealm) == null)) {
				if ((thePassword != null)
						&& UserEncrypter.class.isInstance(theSM)) {
					thePassword =
							((UserEncrypter) theSM).encryptPassword(thePassword);
				}
				theUser = new User(theUsername, thePassword);
				thePassword = null;
				theASC.putUser(requestRealm, theUser);
			} else
				theUser = theASC.getUser(requestRealm);
		} catch (Exception e) {
			theUser = null;
		}
		return theUser;
	}

	/**
	 * Getter for property action.
	 * 
	 * @return Value of property action.
	 *  
	 */
	public Action getAction() {
		return action;
	}

	public Constants.AuthMode getAuthMode() {
		return theAuthMode;
	}

	/**
	 * Getter for property domain.
	 * 
	 * @return Value of property domain.
	 *  
	 */
	public Domain getDomain() {
		return domain;
	}

	/**
	 * Getter for property httpSession.
	 * 
	 * @return Value of property httpSession.
	 *  
	 */
	public HttpSession getHttpSession() {
		return httpSession;
	}

	/**
	 * Getter for property httpRequest.
	 * 
	 * @return Value of property httpRequest.
	 *  
	 */
	public HttpServletRequest getHttpRequest() {
		return httpRequest;
	}

	/**
	 * Returns context
	 * @return ServletContext
	 */
	public ServletContext getServletContext() {
		return theContext;
	}

	/**
	 * @return SecurityModel
	 */
	public SecurityModel getSecurityModel() {
		return theSecurityModel;
	}

	/**
	 * Getter for SessionID. If Session-Based security is used, the HTTPSession
	 * ID is returned. Otherwise the IP address of the user's host is used
	 * as SessionID.
	 */
	public String getSessionID() {
		if ((theAuthMode == Constants.SESSION_AUTHENTICATION)
				&& (httpSession != null))
			return ((httpSession.isNew() || (httpRequest
					.isRequestedSessionIdValid())) ? (httpSession.getId())
					: getUserIPAddress()); // If there is no valid session, the user
		// IP address is returned.
		else
			return getUserIPAddress();
	}

	/**
	 * Getter for property userAddress.
	 * 
	 * @return Value of property userAddress.
	 *  
	 */
	public String getUserIPAddress() {
		return userAddress;
	}

	/**
	 * userHost getter
	 * 
	 * @return String
	 */
	public String getUserHostName() {
		return userHost;
	}

	/**
	 * requestRealm getter
	 * 
	 * @return String
	 */
	public String getRequestRealm() {
		return requestRealm;
	}

	/**
	 * Getter for property user.
	 * 
	 * @return Value of property user.
	 *  
	 */
	public User getUser() {
		return user;
	}

	/**
	 * Returns User's password (not encoded).
	 * 
	 * @return User's password (not encoded) if present in request, otherwise
	 *         null
	 */
	String getPassword() {
		String thePasswd = null;
		if ((theAuthMode == Constants.HTTP_AUTHENTICATION)
				|| (theAuthMode == Constants.HTTP_TRANSPARENT)) {
			String authorizationInfo =
					getHttpRequest().getHeader("Authorization");
			if (authorizationInfo != null) {
				authorizationInfo = authorizationInfo.substring(6);
				try {
					authorizationInfo = Util64.decode(authorizationInfo);
					// Skips the user name, up to the first colon
					int colon = authorizationInfo.indexOf(':');
					if ((colon != -1) && (colon + 1 < authorizationInfo.length())) {
						thePasswd = authorizationInfo.substring(colon + 1);
					}
				} catch (IOException ioe) {
					LEAFManager.getLogger().log("LOG_ERRORS",ioe, "Error decripting data from encoded info ",ioe.getMessage());
				}
			}
		} else if (theAuthMode == Constants.SESSION_AUTHENTICATION) {
			thePasswd = getHttpRequest().getParameter("password");
			if (thePasswd == null)
				thePasswd =
						(String) getHttpRequest().getAttribute("password");

		}
		return thePasswd;
	}

	/**
	 * Setter for property <code>domain</code>
	 * 
	 * @param domain
	 */
	void setDomain(Domain domain) {
		this.domain = domain;
	}

	public synchronized boolean isUserAllowed(String domainName,
			String actionName) {
		boolean isAllowed = false;
		if (userLOP == null)
			return false;

		Domain checkedDomain;
		Action checkedAction;
		if (domainName == null)
			checkedDomain = getDomain();
		else
			checkedDomain = new Domain(domainName);
		if (actionName == null)
			checkedAction = Action.ALL_ACTIONS;
		else
			checkedAction = new Action(actionName);			

		if (checkedDomain.equals(Domain.GLOBAL_DOMAIN)
				|| (checkedAction == Action.LOG_OUT)) {
			isAllowed = true;
		} else if (checkedDomain.equals(Domain.FORBIDDEN_DOMAIN)) {
			isAllowed = false;
		} else {
			LOPUnit userUnit = (LOPUnit) userLOP.get(checkedDomain);
			if ((userUnit != null)
					&& ((userUnit.containsKey(checkedAction)) || (userUnit
							.containsKey(Action.ALL_ACTIONS)))) {
				isAllowed = true;
			}
		}
		return isAllowed;
	}

	void setHttpSession(HttpSession httpSession) {
		this.httpSession = httpSession;
	}

	/**
	 * Setter for property user.
	 * 
	 * @param user
	 *            New value of property user.
	 *  
	 */
	public void setUser(User user) {
		this.user = user;
	}

	/**
	 * Converts result into a message to show to the user.
	 * 
	 * @pre: theResponse != null
	 * @post: theResponse contents
	 */
	private void showErrorMessage(HttpServlet theServlet,
			HttpServletRequest request, HttpServletResponse response,
			Sentinel.Result theResult, SecurityPolicy thePolicy)
			throws IOException, ServletException {

		String propertyName = "leaf.redirect."
				+ theResult.getName();
		String defaultRedirectUrl =
				thePolicy.getProperty(httpSession, request, "leaf.redirect.DEFAULT");
		String redirectUrlString =
				thePolicy.getProperty(httpSession, request, propertyName);
		String alternativeMessage;

		if (redirectUrlString == null) {
			redirectUrlString = defaultRedirectUrl;
		}

		if (theResult == Sentinel.GRANTED_PERMISSION)
			alternativeMessage = "You succesfully logged out!!!";
		else
			alternativeMessage =
					"You are not allowed to perform this request<BR>"
							+ "Reason:<BR>" + theResult.getDescription()
							+ "<BR>Proposed solution:<BR>"
							+ theResult.getSolution();

		// We put the ServiceRequest and the request result to
		// allow smarter reactions

		httpRequest.setAttribute("theServiceRequest", this);
		httpRequest.setAttribute("LEAF_SECURITY_RESULT",
				theResult);
		HttpUtil.redirect(redirectUrlString, alternativeMessage, theServlet.getServletContext(), 
				httpRequest, response, thePolicy.getLogger());
	}

	/**
	 * Returns if current request is a logout request
	 */
	public boolean isLogoutRequest() {
		if ((action == Action.LOG_OUT)
				&& ((theAuthMode == Constants.SESSION_AUTHENTICATION)
						|| (theAuthMode == Constants.HTTP_TRANSPARENT) || ((theAuthMode == Constants.HTTP_AUTHENTICATION) && ((user == null) || !user
						.passwordNotNull()))))
			return true;
		return false;
	}

	public void putApplicationValue(String objectName, Object theObject) {
		theASC.putValue(requestRealm, objectName, theObject, httpSession);
	}

	public Object getApplicationValue(String objectName) {
		return theASC.getValue(requestRealm, objectName);
	}

	/**
	 * Setter for property <code>userLOP</code>
	 */
	synchronized void setLOP(ListOfPrivileges userLOP) {
		this.userLOP = userLOP;
	}

	/**
	 * Getter for property <code>userLOP</code>
	 */
	synchronized ListOfPrivileges getLOP() {
		return userLOP;
	}

	public boolean grantPermission() {
		return (theSecurityPolicy.grantPermission(this));
	}
}
