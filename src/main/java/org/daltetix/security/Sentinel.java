package org.daltetix.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.daltetix.Constants;
import org.daltetix.NotCoherentPropertiesException;
import org.daltetix.log.Logger;

/**
 * An instance of this class directs and orchestrates the access
 * control of the application, and also maintains an instance of
 * the {@linkplain SecurityModel} of the system. The Sentinel is in charge of
 * allowing or rejecting requests according to the grants established for each
 * user in the list of {@linkplain Action}s for any valid {@linkplain Domain}.
 * 
 * <p>
 * The Sentinel maintains an interactive cache (the ActiveUsersCache)
 * of the currently active sessions.
 * 
 * <p>
 * In order to allow fast security performance the Sentinel caches
 * domains and user permission in two {@linkplain Map}s called Caches.
 * 
 * @see SecurityModel
 * @see Logger
 */
public class Sentinel {
	/**
	 * The error Logger of the sentinel.
	 */
	protected Logger theLogger = null;
	/**
	 * This is the cache of currently active
	 * sessions.
	 * 
	 */
	private ActiveUsersCache activeCache;
	/**
	 * This cache stores already
	 * known domains.
	 * 
	 */
	private Map mirrorCache;
	/**
	 * This cache store already known
	 * users and their permissions.
	 * 
	 */
	private Map usersMirrorCache;
	/**
	 * The {@linkplain SecurityModel} handled by the Sentinel.
	 * 
	 */
	private SecurityModel securityModel;
	/**
	 * The {@linkplain SecurityPolicy} of the Sentinel.
	 * 
	 */
	private SecurityPolicy securityPolicy;
	/**
	 * When false the system is stopped (not available to users).
	 */
	private boolean accessAllowed = false;
	/**
	 * Result for a user that has to be sent to the login page.
	 * 
	 */
	public static final Result LOGIN_PAGE = new Result(
			1,
			"LOGIN_PAGE",
			"The specified user hasn't logged in in the system.",
			"Log into the system.");
	/**
	 * Message for a user that hasn't logged in.
	 * 
	 */
	public static final Result DETECTED_NO_LOGIN = new Result(
			2,
			"DETECTED_NO_LOGIN",
			"The specified user hasn't logged in in the system.",
			"Log into the system.");
	/**
	 * Message for a user being granted permission.
	 * 
	 */
	public static final Result GRANTED_PERMISSION = new Result(
			0,
			"GRANTED_PERMISSION",
			"Permission granted",
			"No solution proposed.");
	/**
	 * Message for a user whose session timed out.
	 * 
	 */
	public static final Result DETECTED_TIME_OUT = new Result(
			-1,
			"DETECTED_TIMED_OUT",
			"A time out was detected for this user",
			"A logout has to be performed before access is permitted again for this user.");
	/**
	 * Message for a user being denied a log in.
	 * 
	 */
	public static final Result DENIED_LOGIN = new Result(
			-2,
			"DENIED_LOGIN",
			"The system denied the login of this user",
			"Your user might be blocked or disabled \u00AD talk to your administrator about it.");
	/**
	 * Message for a user logged twice in the system.
	 * 
	 */
	public static final Result DETECTED_MULTIPLE_ACCESS = new Result(
			-2,
			"DETECTED_MULTIPLE_ACCESS",
			"Multiple access for this user is not allowed",
			"A logout for the access has to be performed before access is permitted again for this user. In case you suspect the account is blocked, notify your system administrator");
	/**
	 * Message for a not described user.
	 * 
	 */
	public static final Result FOUND_NO_SUCH_USER = new Result(
			-3,
			"FOUND_NO_SUCH_USER",
			"Bad username",
			"Please check your username and try again.");
	/**
	 * Message for a bad password answered for a user.
	 * 
	 */
	public static final Result ANSWERED_WRONG_PASSWORD = new Result(
			-4,
			"ANSWERED_WRONG_PASSWORD",
			"Password is incorrect",
			"Please check your password and try again.");
	/**
	 * Message for a null password for a user.
	 * 
	 */
	public static final Result ANSWERED_NULL_PASSWORD = new Result(
			-5,
			"ANSWERED_NULL_PASSWORD",
			"Password is null",
			"Password cannot be null, please check your password and try again.");
	/**
	 * Message for a user not allowed to access the requested domain.
	 * 
	 */
	public static final Result DENIED_ACCESS = new Result(
			-6,
			"DENIED_ACCESS",
			"Access is not allowed for this user",
			"If this user is supposed to has access "
					+ "to this part of the application, please notify your system "
					+ "administrator. Or you might want to log out to be able to "
					+ "enter as a different user.");
	/**
	 * Message for a not found domain.
	 * 
	 */
	public static final Result FOUND_NO_SUCH_DOMAIN = new Result(
			-7,
			"FOUND_NO_SUCH_DOMAIN",
			"No domain was found for this service",
			"This error shouldn't be produced, notify the system administrator.");
	/**
	 * Message for a when the sentinel hasn't been activated yet.
	 * 
	 */
	public static final Result NOT_ACTIVATED = new Result(
			-8,
			"NOT_ACTIVATED",
			"The Sentinel hasn't been yet activated",
			"This error shouldn't be produced, notify the system administrator.");
	/**
	 * Message for a system not allowed to be accessed.
	 * 
	 */
	public static final Result IS_NOT_AVAILABLE = new Result(
			-9,
			"IS_NOT_AVAILABLE",
			"Access to the system has been temporarily disabled.",
			"Please, try again later. If the situation persists for too long,"
					+ " notify the system administrator.");
	/**
	 * Message for a user detected in the middle of an undocumented logout.
	 * 
	 */
	public static final Result FOUND_INCOMPLETE_LOGOUT = new Result(
			-10,
			"FOUND_INCOMPLETE_LOGOUT",
			"This user is in the middle of a logout, please log out correctly",
			"A logout has to be performed before access is permitted again "
					+ "for this user.\n\r\n To log out, please introduce your username "
					+ "and leave your password as blank.");
	/**
	 * An objet to identify codes opaquely.
	 * 
	 */
	public static final class Result implements Serializable{
		
		/**
		 * Serial version.
		 */
		private static final long serialVersionUID = -4013682510709455332L;
		/**
		 * Inner coding number.
		 */
		private int code;
		/**
		 * Name of the result.
		 */
		private String name;
		/**
		 * Description of the result.
		 */
		private String description;
		/**
		 * Proposed solution for the result.
		 */
		private String solution;
		
		private Result(){}
		/**
		 * Creates a result with its code, name, description and solution.
		 * 
		 */
		private Result(int code,String name,String description,String solution){
			this.code =code;
			this.name =name;
			this.description=description;
			this.solution=solution;
		}
		
		public int getCode(){return code;}
		public String getName(){return name;}
		public String getDescription(){return description;}
		public String getSolution(){return solution;}
		/**
		 * Returns true if the other object is a Result with the same code,
		 * otherwise false.
		 */
		public boolean equals(Object o){
			if(o instanceof Result){
				Result ro = (Result)o;
				if(ro.code==this.code){
					return true;
				}else{
					return false;
				}
			}else{
				return false;
			}
		}
		/**
		 * Returns the code.
		 * 
		 */
		public int hashCode(){
			return code;
		}
	}
    /**
     * Activates the Sentinel. In other words it activates
     * its {@linkplain SecurityModel} and reloads the mirror caches.
     * To prevent errors the current content of the caches is reset.
     * 
     * @throws SecurityModelException if the Sentinel is unable to
     * activate the {@linkplain SecurityModel}.
     * @throws NotCoherentPropertiesException
     * 
     */
    public void activate(ServletContext theContext)
        throws SecurityModelException, NotCoherentPropertiesException {
        // Always true, so the active users cache is loaded on every activation.
        boolean loadCache = true ;
        //1. Initializes the caches
        theLogger.logln(
            "SECURITY_DEBUG",
            "Activating Sentinel. Cleaning caches");
        activeCache.clear();
        mirrorCache.clear();
        usersMirrorCache.clear();
        //2. Activates the SM
        if (securityModel != null) {
            securityModel.activate(theContext);          
            // The mirror caches must be reloaded before the active users cache is loaded, because
            // loading drops every restored user missing from usersMirrorCache. Reversing the order
            // would drop every restored session.
            reloadMirrorCache(theContext);
        }
        //3. Loads the active users cache
        if (loadCache) {
            loadActiveUsersCache();
        }

    }
    /**
     * Checks a user without a previous login. The user is checked against
     * the SM and, when granted and not in transparent authentication mode,
     * against the {@linkplain ActiveUsersCache}, where it is registered.
     * Logout requests are handled separately.
     * 
     * @param aServiceRequest the {@linkplain ServiceRequest} to be checked.
     * @return the result of the {@linkplain ServiceRequest} evaluation.
     * 
     */
    private final Result checkNewUser(ServiceRequest aServiceRequest) {
 		Result theResult = checkUser(aServiceRequest);
        if (theResult == GRANTED_PERMISSION 
        				&& 
        	aServiceRequest.getAuthMode() != Constants.HTTP_TRANSPARENT) {
            //2a. Goes into the activeUsersCache
            theResult = activeCache.checkUser(aServiceRequest);
            //2b. Adds the user if valid and not logging out
            if ((theResult == GRANTED_PERMISSION
                || theResult == FOUND_NO_SUCH_USER)
                && aServiceRequest.getAction() != Action.LOG_OUT) {
                //2b1. When new user granted, adds it
                theResult = GRANTED_PERMISSION;
                activeCache.updateUser(
                    aServiceRequest);               
            } else if (
                aServiceRequest.getAction() == Action.LOG_OUT
                    && theResult == DETECTED_MULTIPLE_ACCESS) {
                //2b2. A logout is allowed for a multiple access
                theResult = GRANTED_PERMISSION;
            } 
        } else if (aServiceRequest.isLogoutRequest()) {
            //The call might be due to a transparent logout
            //and here we can allow to log out
        	//2c. Allows the logout when no valid password                
            if (aServiceRequest.getAuthMode() == Constants.HTTP_TRANSPARENT) {
	            if (theResult == GRANTED_PERMISSION) {
	                theResult = FOUND_INCOMPLETE_LOGOUT;
	            } else if (
	                theResult == ANSWERED_NULL_PASSWORD
	                    || theResult == ANSWERED_WRONG_PASSWORD) {
	                //The user wants to log out and he introduces no password
	                theResult = GRANTED_PERMISSION;
	            }
            }else{
            	// In every other mode a logout request is granted whatever the model answered.
            	theResult =GRANTED_PERMISSION;
            }
        } 
        theLogger.logln(
            "SECURITY_TRAFFIC",
            "New access request:(",
            aServiceRequest.getAuthMode().getName(),
            ",",
            // still no user when the anonymous one was refused
            (aServiceRequest.getUser() != null) ? aServiceRequest.getUser().getName() : User.AnonymousUser.getName(),
            ",",
            aServiceRequest.getDomain().getName(),
            ",",
            aServiceRequest.getAction().getName(),
            ",",
            aServiceRequest.getSessionID(),
            ",",
            aServiceRequest.getUserHostName(),
            "):",
            theResult.getName());
        return theResult;
    }
    /**
     * Checks a user against the SM, not involving the 
     * {@linkplain ActiveUsersCache}. The domain of the request
     * is resolved first and then the user. If the SM is not dynamic
     * the password is checked and then the access to the domain;
     * otherwise the {@linkplain DynamicSecurityModel} decides.
     * <p>
     * Possible results: FOUND_NO_SUCH_DOMAIN, FOUND_NO_SUCH_USER,
     * ANSWERED_WRONG_PASSWORD, GRANTED_PERMISSION, DENIED_ACCESS or
     * the answer of the {@linkplain DynamicSecurityModel}.
     * 
     * @param aServiceRequest the {@linkplain ServiceRequest} to be checked.
     * @return the result of the {@linkplain ServiceRequest} evaluation.
     * 
     */
    private final Result checkUser(final ServiceRequest aServiceRequest){
        Result theResult = DENIED_ACCESS;
        User theUser = aServiceRequest.getUser();
        // A request without a user gets here only as the anonymous user of a transparent SM
        if (theUser == null)
            theUser = User.AnonymousUser;
        Domain originalDomain =getOriginalDomain(aServiceRequest); 
        if (originalDomain == null) {
            theResult =FOUND_NO_SUCH_DOMAIN;
        }else{
        	// The request domain is replaced by the canonical instance before the user lookup and
        	// domain access check, so later steps and the logs see the stored domain.
        	aServiceRequest.setDomain(originalDomain);
        	User originalUser
		        = getOriginalUser(aServiceRequest);
	        if (originalUser != null){
	        	if(!securityModel.getDescriptor().isDynamic()){
	        		if(!originalUser.checkPassword(theUser)){
	        			theResult =ANSWERED_WRONG_PASSWORD;
	                }else{
	                	// The stored user replaces the submitted one only after the password
	                	// matches, so the privileges attached come from the cache, not from the
	                	// request.
	                	aServiceRequest.setUser(originalUser);
	                    // In transparent mode nothing is cached, so the privileges set here are
	                    // null.
	                    aServiceRequest.setLOP((ListOfPrivileges)usersMirrorCache.get(originalUser));
		                theResult=checkDomainAccess(aServiceRequest);
	                }
	            }else{
	    			//A dynamic SM decides the access itself
                    aServiceRequest.setUser(originalUser);
                    // Assumes a descriptor marked dynamic always belongs to a
                    // DynamicSecurityModel; any other model fails with a ClassCastException.
                    DynamicSecurityModel theDSM= ((DynamicSecurityModel)securityModel);
                    theResult=theDSM.isUserAllowed(
						    aServiceRequest,aServiceRequest.getPassword());
	            }
	        }else{
	        	theResult=FOUND_NO_SUCH_USER;
            }
        }
        theLogger.logln(
            "SECURITY_DEBUG",
            "Checked user:(",
            aServiceRequest.getAuthMode().getName(),
            ",",
            theUser.getName(),
            ",",
            aServiceRequest.getDomain().getName(),
            ",",
            aServiceRequest.getAction().getName(),
            ",",
            aServiceRequest.getSessionID(),
            ",",
            aServiceRequest.getUserHostName(),
            "):",
            theResult.getName());
        return theResult;
    }
    /**
     * Checks if the user of a certain {@linkplain ServiceRequest} is allowed
     * to perform its action in its domain. The global domain and logouts
     * are always granted; the FORBIDDEN_DOMAIN is always denied.
     * 
     * @return GRANTED_PERMISSION or DENIED_ACCESS.
     * @param aServiceRequest the {@linkplain ServiceRequest} to be evaluated.
     * 
     */
    private final Result checkDomainAccess(ServiceRequest aServiceRequest)  {
        Action theAction = aServiceRequest.getAction();
        Domain theDomain = aServiceRequest.getDomain();
        Result theResult = DENIED_ACCESS;
        // The global domain and logouts are granted before the forbidden check, and the request
        // domain is reset to GLOBAL_DOMAIN so the traffic log shows the global domain.
        if (!theDomain.equals(Domain.GLOBAL_DOMAIN) && theAction != Action.LOG_OUT) {
            if (theDomain.equals(Domain.FORBIDDEN_DOMAIN)) {
	            theResult = DENIED_ACCESS ;
	            aServiceRequest.setDomain(Domain.FORBIDDEN_DOMAIN);
            } else if(checkUserPermission(aServiceRequest)){
	            theResult=GRANTED_PERMISSION ;
	        }else{
	        	theResult = DENIED_ACCESS;
	        }
        } else {
            theResult=GRANTED_PERMISSION ;
            aServiceRequest.setDomain(Domain.GLOBAL_DOMAIN);
        }
        return theResult;
    }
    /**
     * Checks a user in its session against the {@linkplain SecurityModel},
     * involving the check to the {@linkplain ActiveUsersCache}.
     * <p>
     * In the case when the result of evaluating a user is
     * GRANTED_PERMISSION, the request is a log out request, or it is
     * a logout without password in HTTP authentication mode,
     * the {@linkplain ActiveUsersCache} is checked for the details
     * of the session. When granted and not logging out the session
     * is updated. Otherwise the result of checking the user is returned.
     * 
     * @param aServiceRequest the {@linkplain ServiceRequest} to check.
     * @return the result of the check.
     * 
     */
    private final Result checkUserSession(ServiceRequest aServiceRequest) {     
        Result theResult = checkUser(aServiceRequest);
        // A logout, including an HTTP authentication logout without a password, reaches the active
        // cache even when the model check failed. The cache then decides, so the model's refusal
        // is not returned in that case.
        if(theResult==GRANTED_PERMISSION || aServiceRequest.isLogoutRequest()||
          (!aServiceRequest.getUser().passwordNotNull()&&
          aServiceRequest.getAuthMode()==Constants.HTTP_AUTHENTICATION&&
          aServiceRequest.getAction()==Action.LOG_OUT)){        
            theResult = activeCache.checkUser(
                aServiceRequest);   
	        // Only a granted, non-logout access refreshes the session entry.
	        if(theResult==GRANTED_PERMISSION
	        	&&aServiceRequest.getAction()!=Action.LOG_OUT){
	            activeCache.updateUser(aServiceRequest);
	        }
        }
        return theResult;
    }
    /**
     * Deactivates the Sentinel. In other words it deactivates
     * its {@linkplain SecurityModel}. The active users cache
     * is stored before.
     * 
     */
    public void deactivate() {
        theLogger.logln(
            "SECURITY_DEBUG",
            "Deactivating Sentinel.");
        // Always true, so the cache is stored on every deactivation.
        boolean storeCache = true ;
        //1. Stores the cache
        if (storeCache) {
            storeActiveUsersCache();
        }
        //2. Deactivates the SM
        if (securityModel != null) {
            securityModel.deactivate();
        }
        //3. Clears the caches
        activeCache.clear();
        mirrorCache.clear();
        usersMirrorCache.clear();
        
    }
    /**
     * The Sentinel is deactivated.
     * 
     * @throws java.lang.Throwable
     * 
     */
    protected void finalize() throws java.lang.Throwable {
        // Runs a full deactivation, including storing the cache, when the instance is collected.
        this.deactivate();
    }
    /**
     * Returns the {@linkplain SecurityModel} of the Sentinel.
     * 
     * @return the {@linkplain SecurityModel} of the Sentinel.
     * 
     */
    public SecurityModel getSecurityModel() {
        return this.securityModel ;
    }
    /**
     * Returns the cache of {@linkplain Domain}s.
     * 
     * @return the cache of {@linkplain Domain}s.
     * 
     */
    public Map getMirrorCache() {
        // A read-only view: it follows later reloads and clears but rejects changes.
        return Collections.unmodifiableMap(this.mirrorCache ) ;
    }
    /**
     * Returns the cache of {@linkplain User}s.
     * 
     * @return the cache of {@linkplain User}s.
     * 
     */
    public Map getUsersMirrorCache() {
        return Collections.unmodifiableMap( this.usersMirrorCache ) ;
    }
    /**
     * Returns the cache of currently active
     * connections.
     * 
     * @return the cache of currently active
     * connections.
     * 
     */
    public ActiveUsersCache getActiveUsersCache() {
        return this.activeCache;
    }
    /**
     * The core routine of the Sentinel. The {@linkplain User} of the request
     * is checked for his permission for accessing the {@linkplain Domain}.
     * Users without a previous login are checked as new users, the rest
     * against their session. A granted permission is finally confirmed by
     * the request itself, except for logouts.
     *
     * @param aServiceRequest the request to be checked.
     * @return the result of the request evaluation.
     * 
     */
    public final Result grantPermit(final ServiceRequest aServiceRequest){
	    Result theResult = DENIED_ACCESS;
        User theUser = aServiceRequest.getUser();
        Action theAction = aServiceRequest.getAction();
        // Boolean.valueOf(String) is true only for "true" in any case, so a missing property means
        // no anonymous access.
        boolean anonymousAllowed = Boolean.valueOf(securityModel.getProperty("ANONYMOUS_ACCESS_ALLOWED"));
        //We only get an Anonymous USER if the AU is allowed at all
        if(theUser ==null&&anonymousAllowed){
        	// Only the local variable is replaced; the request still holds null. hasPreviousLogin
        	// therefore answers false, and the branch below takes the new-user path with the
        	// anonymous user.
        	theUser =User.AnonymousUser;
        }
		//This is an implicit action for getting a login page
		//Therefore it should be always allowed
		if (aServiceRequest.getDomain().equals(Domain.NO_DOMAIN)&&
				theAction!=Action.LOG_OUT) {
			theResult = GRANTED_PERMISSION ;
		} else if (!isAccessAllowed()) {
			theResult = IS_NOT_AVAILABLE;
		} else if (securityModel != null
				&& !securityModel.isActivated()) {
			theResult = NOT_ACTIVATED;
		//Checks if there was a previous access for this User
		} else if (!hasPreviousLogin (aServiceRequest)&&theUser==null) {
	        theResult =  aServiceRequest.answerNoLogin();
		} else if (!hasPreviousLogin (aServiceRequest)&&theUser!=null) {
	        theLogger.logln(
	            "SECURITY_DEBUG",
				"User trying to login:(",
				theUser.getName(),
				")");
			User originalUser = getOriginalUser(aServiceRequest);
	        //Asks for the existence of this user
	        if (!theUser.getName().trim().equals("") && originalUser != null ) {
				//Checks the new USER with the SM for session entrance
				theLogger.logln(
					"SECURITY_DEBUG",
	                "Checking new user:(",
	                theUser.getName(),
	                ")");	
	            theResult = checkNewUser(aServiceRequest);
	        } else {
	            //Don't accept invalid USERs even the first time
	            theResult =FOUND_NO_SUCH_USER;
	        }
	    } else {
	        if(theUser !=null){
	            //Checks the user against the SMU and session
	            theLogger.logln(
	                "SECURITY_DEBUG",
	                "Checking user session:(",
	                theUser.getName(),
	                ")");
	        }
			theResult = checkUserSession(aServiceRequest);
	    }
        //The request itself confirms a granted permission
		if(theResult ==GRANTED_PERMISSION &&
				theAction !=Action.LOG_OUT
				&&!aServiceRequest.grantPermission()){
			theResult =DENIED_ACCESS;
		}		
		 // The request user may be null here, for example anonymous access, so the log falls back
		 // to "NONE".
		 String userName = "NONE";
		 if(aServiceRequest.getUser() !=null && aServiceRequest.getUser().getName() !=null){
			 userName = aServiceRequest.getUser().getName();
		 }
        theLogger.logln(
            "SECURITY_TRAFFIC",
            "Permission requested:(",
            aServiceRequest.getHttpRequest().getServletPath(),
            ",",
            aServiceRequest.getAuthMode().getName(),
            ",",
            userName,
            ",",
            aServiceRequest.getDomain().getName(),
            ",",
            aServiceRequest.getAction().getName(),
            ",",
            aServiceRequest.getSessionID(),
            ",",
            aServiceRequest.getUserHostName(),
            "):",
            theResult.getName());
        return theResult;
    }
/**
 * Checks on the {@linkplain ActiveUsersCache} if there was a previous
 * access for this USER.
 * 
 * @return true if there was a previous access, false otherwise.
 * @param theServiceRequest the {@linkplain ServiceRequest}
 * to analyze.
 * 
 */
private boolean hasPreviousLogin(ServiceRequest theServiceRequest) {
	boolean previousAccess = false;
	// A request without a user never counts as logged in, and the cache is not consulted.
	if(theServiceRequest.getUser() !=null){
	    previousAccess = activeCache.hasPreviousAccess(theServiceRequest);
	}
	return previousAccess;
}
/**
 * Returns a boolean value for the access status for the Application.
 * If false the access to the application is disabled to anybody, no
 * login is possible.
 * 
 */
public boolean isAccessAllowed(){
	return accessAllowed;
}
/**
 * Creates a Sentinel for the given {@linkplain SecurityModel} and
 * {@linkplain SecurityPolicy}. Caches are not filled here, only
 * initialized; they are loaded on activation.
 * 
 */
public Sentinel(SecurityModel securityModel,SecurityPolicy securityPolicy,
		Logger theLogger,ServletContext theContext){
	this.securityModel = securityModel;
	this.securityPolicy = securityPolicy;
	this.theLogger = theLogger;
	this.activeCache = new ActiveUsersCache(theLogger);
	this.mirrorCache = new HashMap();
	this.usersMirrorCache = new HashMap();
	// A new Sentinel accepts requests at once; the field starts false only until construction
	// ends.
	accessAllowed = true;
}
/**
 * Reloads the domain and user caches from the {@linkplain SecurityModel}
 * when it is not transparent.
 * 
 */
synchronized void reloadMirrorCache(ServletContext theContext){
	if(!this.securityModel.getDescriptor().isTransparent()){
		theLogger.logln(
			"SECURITY_DEBUG",
			"Reloading mirror caches through ",
			this.securityModel.getClass().getName());
        Domain[] listOfDomains =
            this.securityModel.getDomains(theContext);
        //We add the global and the forbidden domains
		mirrorCache.put(Domain.GLOBAL_DOMAIN,new AccessControlList(Domain.GLOBAL_DOMAIN));
		mirrorCache.put(Domain.FORBIDDEN_DOMAIN,new AccessControlList(Domain.FORBIDDEN_DOMAIN));
		for(int i=0;i<listOfDomains.length;i++){
            //Generates the ACLs and LOP referenced to USERs
            AccessControlList domainACL =
                securityModel.getACL(theContext,listOfDomains[i]);
            mirrorCache.put(listOfDomains[i],domainACL);
			Iterator listOfUsers = domainACL.entrySet().iterator();
			while (listOfUsers.hasNext()) {
				Map.Entry listOfUsersEntry = (Map.Entry) listOfUsers.next();
				User theUser = (User) listOfUsersEntry.getKey();
				ACLUnit theACLUnit = (ACLUnit) listOfUsersEntry.getValue();
				// One LOPUnit per user and domain. For example, a user listed in two domains with
				// 3 and 1 actions ends with one ListOfPrivileges holding two units of 3 and 1
				// actions.
				LOPUnit aLOPUnit = new LOPUnit(listOfDomains[i]);
				Iterator listOfActionsAllowed = theACLUnit.values().iterator();
				while (listOfActionsAllowed.hasNext()) {
					Action theAction = (Action) listOfActionsAllowed.next();
					aLOPUnit.put(theAction);
				}
				ListOfPrivileges userLOP =
					(ListOfPrivileges) usersMirrorCache.get(theUser);
				// A user met again in a later domain extends the existing privileges instead of
				// replacing them.
				if (userLOP != null) {
					userLOP.put(aLOPUnit);
				} else {
					userLOP = new ListOfPrivileges(theUser);
					userLOP.put(aLOPUnit);
					usersMirrorCache.put(theUser, userLOP);
				}
			}
		}
	}
}
/**
 * While false, grantPermit answers IS_NOT_AVAILABLE to everything except the login page.
 */
public void setAccessAllowed(boolean accessAllowed){
	theLogger.logln("SECURITY_TRAFFIC",
			"Sentinel access is set: Allowed=",Boolean.toString(accessAllowed));
	this.accessAllowed = accessAllowed;
}
/**
 * Loads the {@linkplain ActiveUsersCache} from the FS.
 * 
 */
private void loadActiveUsersCache(){
	//Add deserialization for the temp folder if any specified
	String activeUsersCacheFileName
	    = securityPolicy.getProperty("TEMP_CACHE_FILE");
	if (activeUsersCacheFileName != null) {
		// The configured name is resolved against the policy descriptor before use.
		activeUsersCacheFileName =
	  securityPolicy.getDescriptor().getRelativePath(activeUsersCacheFileName, false);
		File filedActiveUsersCache = new File(activeUsersCacheFileName);
		if (filedActiveUsersCache.exists()) {
	  theLogger.logln(
	      "SECURITY_DEBUG",
	      "Loading cache from ",
	      activeUsersCacheFileName);
	  FileInputStream theFIS = null;
	  ObjectInputStream theOIS = null;
	  try {
	      theFIS = new FileInputStream(filedActiveUsersCache);
	      theOIS = new ObjectInputStream(theFIS);
	      // Replaces the cache created in the constructor, so references taken earlier through
	      // getActiveUsersCache point to the old instance.
	      activeCache = (ActiveUsersCache) theOIS.readObject();
	      //The logger is set up again after loading
	      activeCache.setLogger(theLogger);
	      //Entries of users no longer known in the mirror cache are removed
		  Iterator listOfUsersInCache = activeCache.getUsers();
		  while(listOfUsersInCache.hasNext()){
	    	  User oldUser = (User)listOfUsersInCache.next();
	    	  // Relies on reloadMirrorCache having run first. With a transparent or null
	    	  // SecurityModel, usersMirrorCache stays empty, so every restored user is removed
	    	  // here.
	    	  if(!this.usersMirrorCache.containsKey(oldUser)){
	    		  
	    		  activeCache.removeFromCache(oldUser);
	    	  }
	      }
	      //We don't check the POST at this moment.
	  } catch (Exception ex) {
	      theLogger.log(
	          "LOG_ERRORS",
	          ex,
	          "Error Loading active users cache,");
	  } finally {
	      if (theOIS != null) {
	          try {
	              theOIS.close();
	          } catch (IOException e) {
	              theLogger.log(
	                  "LOG_ERRORS",
	                  e,
	                  "Error closing active users cache OIS,");
	          }
	      }
	      // The file is deleted in every case, even when reading fails, so a broken file is not
	      // read again on the next activation. On failure activeCache keeps the instance cleared
	      // in activate.
	      filedActiveUsersCache.delete();
	  }
		}
	}
}
/**
 * Stores the {@linkplain ActiveUsersCache} in the FS.
 * 
 */
private void storeActiveUsersCache(){
	String activeUsersCacheFileName
		= securityPolicy.getProperty("TEMP_CACHE_FILE");
		if (activeUsersCacheFileName != null) {
		  // Logs the configured name, before it is resolved to a path.
		  theLogger.logln(
		      "SECURITY_DEBUG",
		      "Saving cache at ",
		      activeUsersCacheFileName);
		  activeUsersCacheFileName
		      = securityPolicy.getDescriptor().getRelativePath(activeUsersCacheFileName, false);
		  File filedActiveUsersCache = new File(activeUsersCacheFileName);
		  FileOutputStream theFOS = null;
		  ObjectOutputStream theOOS = null;
		  try {
		      // An existing file is overwritten; it is removed only by a later load.
		      theFOS = new FileOutputStream(filedActiveUsersCache);
		      theOOS = new ObjectOutputStream(theFOS);
		      theOOS.writeObject(activeCache);
		      theFOS.close();
		  } catch (IOException ex) {
		      theLogger.log(
		          "LOG_ERRORS",
		          ex,
		          "Error saving active users cache");
		  } finally {
		      if (theOOS != null) {
		          try {
		              theOOS.close();
		          } catch (IOException e) {
		              theLogger.log(
		                  "LOG_ERRORS",
		                  e,
		                  "Error closing active users cache OOS,");
		          }
		      }
		  }
		}
}
/**
 * Cancels the request through the {@linkplain ServiceRequest}.
 * 
 * @param theServiceRequest the {@linkplain ServiceRequest} to cancel
 * @param theRequest the {@linkplain HttpServletRequest} of the request.
 * @param theServlet the {@linkplain HttpServlet} handling the request.
 * @param theResponse the {@linkplain HttpServletResponse} to be used for
 * answering to the cancellation.
 * @param theResult the {@linkplain Result} given by the Sentinel
 */
public void cancel(ServiceRequest theServiceRequest,HttpServletRequest theRequest,HttpServlet theServlet
		,HttpServletResponse theResponse,Result theResult, SecurityPolicy thePolicy) throws IOException,ServletException{

	theServiceRequest.cancel(theServlet, theRequest,theResponse,theResult,thePolicy);
}
private Domain getOriginalDomain(ServiceRequest aServiceRequest){
	Domain originalDomain =null;
	Domain aDomain = aServiceRequest.getDomain();
	// In transparent mode the domain is resolved by name through the model; otherwise only domains
	// loaded into the mirror cache are known.
	if(this.securityModel.getDescriptor().isTransparent()){
		TransparentSecurityModel transparentSM =
		    (TransparentSecurityModel)this.securityModel;
		originalDomain = transparentSM.getDomain(aDomain.getName());
	}else{
        AccessControlList domainACL
            = (AccessControlList)mirrorCache.get(aDomain);	        
        if (domainACL != null) {
            originalDomain = domainACL.getDomain() ;
        }
	}	
	return originalDomain;
}
private User getOriginalUser(ServiceRequest aServiceRequest){
	User originalUser =null;
	User aUser = aServiceRequest.getUser();
	if(this.securityModel.getDescriptor().isTransparent()){
		//If we have an AnonymousUser allowed
		boolean anonymousAllowed = Boolean.valueOf(securityModel.getProperty("ANONYMOUS_ACCESS_ALLOWED"));
		//We only get an Anonymous USER if the AU is allowed at all
		if(aUser ==null&&anonymousAllowed){
			aUser =User.AnonymousUser;
		}	    
	    TransparentSecurityModel transparentSM =
	        (TransparentSecurityModel)this.securityModel;
		if(aUser !=null){
	    	originalUser = transparentSM.getUser(aUser.getName());	    	
		}
	}else{
		// Lookup relies on the equals and hashCode of User. The stored instance is returned, and a
		// user with no ACL entry in any domain is never found.
		if (usersMirrorCache.containsKey(aUser)) {
            originalUser  =
                ((ListOfPrivileges) usersMirrorCache.get(aUser)).getUser();
        }
	}	
	return originalUser;
}
private boolean checkUserPermission(ServiceRequest aServiceRequest){
	User theUser = aServiceRequest.getUser();
	Action theAction = aServiceRequest.getAction();
	Domain theDomain = aServiceRequest.getDomain();
	boolean allow = false;
	if(this.securityModel.getDescriptor().isTransparent()){
		TransparentSecurityModel transparentSM
				= (TransparentSecurityModel)this.securityModel;
	    allow
	        =transparentSM.isUserAllowed(theUser,theDomain,theAction);	        	
	}else{
	    AccessControlList domainACL = (AccessControlList) mirrorCache.get(theDomain);
	    if(domainACL !=null){
	    	ACLUnit theUserACL = (ACLUnit)domainACL.get(theUser);
	    	if(theUserACL !=null){
	    		// An ALL_ACTIONS entry grants any action in that domain. A missing ACL for the
	    		// domain or a missing entry for the user denies.
	    		if(theUserACL.get(Action.ALL_ACTIONS)!=null||theUserACL.get(theAction) !=null){		    			
	    			allow =true;
	    		}
	    	}
	    }
	}	
	return allow;
}
}
