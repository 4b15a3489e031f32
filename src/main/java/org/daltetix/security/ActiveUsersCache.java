package org.daltetix.security;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.daltetix.Constants;
import org.daltetix.log.Logger;

/**
 * Cache of the active user accesses, keyed by user and then by session ID.
 * It encapsulates a private Map object instead of being a Map-derived class, so that users
 * are only got and put through its own methods.
 */
public final class ActiveUsersCache implements Serializable
{
  private static final long serialVersionUID = 7891030395727925793L;
  /**
   * userMap maps each User to a Map from session ID to CacheData. Removing a user's last session
   * drops the user entry instead of keeping an empty map.
   */
  Map userMap;
  Logger theLogger;

  /**
   * Data of one user access (session) kept in the cache.
   */
  public static final class CacheData implements Serializable
  {
    private static final long serialVersionUID = 6607689371208777078L;
    String theSessionID;
    String theIPAddress;
    private Date lastAccess; // note that we make this private so that external objects cannot access it
    //except for cloning
    private boolean loggingOut = false;

    CacheData(User theUser,String theSessionID,String theIPAddress,Logger theLogger)
    {
      this.theSessionID = theSessionID;
      this.theIPAddress = theIPAddress;
      lastAccess = new Date();
      loggingOut = false;
    }

    /**
     * Updates the last access.
     */
    public void update()
    {
      lastAccess = new Date();
    }

    /**
     * <p>Finds if the cache entry has timed out.</p>
     * <p>Note that it doesn't lock, because the Map is locked in the checkUser method.</p>
     *
     * @return true if user has timed out, false if not
     */
    public boolean isTimedOut(User theUser)
    {
      // The timeout is in minutes. With getTimeout() 30, the entry times out once now is past
      // lastAccess + 1,800,000 ms.
      long timeOutMilli;
      //a 0 timeout means that the user will never time out
      if (theUser.getTimeout() != 0L)
      {
        timeOutMilli = lastAccess.getTime() + (theUser.getTimeout() * 60000L);
        return new Date(timeOutMilli).before(new Date());
      }
      else
        return false;
    }

    public boolean isLoggingOut()
    {
      return loggingOut;
    }

    public void prepareToLogOut()
    {
      loggingOut = true;
    }

    public String getIPAddress()
    {
      return theIPAddress;
    }

    public String getSessionID()
    {
      return theSessionID;
    }

    public Date getLastAccess()
    {
      // Returns a copy, so callers cannot shift the last access through the returned Date.
      return (Date)lastAccess.clone();
    }

    /**
     * Unlike isTimedOut, a zero timeout is not special-cased here: the result equals the last
     * access itself.
     */
    public Date getNextTimeout(User theUser)
    {
      long timeOutMilli;
      timeOutMilli = lastAccess.getTime() + (theUser.getTimeout() * 60000L);
      return new Date(timeOutMilli);
    }
  }

  public ActiveUsersCache(Logger theLogger)
  {
    this.theLogger = theLogger;
    userMap = new HashMap();
  }

  /**
   * <P>Checks a service request against the cached accesses of its user.</P>
   * <P>If there is no user session in the cache, it might be:<BR>
   * (a) the first login<BR>
   * (b) a session without previous login<BR>
   * (c) multiple simultaneous accesses from separate browsers under a session login model<BR>
   * (d) a login after an ill-formed logout (pending user session)
   * </P>
   * <P>If the user has other cached sessions, the access is granted when multiple access is allowed
   * by both the domain and the user, or when all the other sessions have timed out or are logging out.
   * Otherwise a multiple simultaneous access is detected.</P>
   * <P>In the case of session authentication, a logout request performs the final logout.
   * In the case of HTTP authentication, the first logout request marks the access as logging out,
   * and the logout is completed when a logout request arrives without password.</P>
   *
   * @param aServiceRequest a ServiceRequest object defining the user and operation tried
   * @return a Sentinel.Result object representing the result of the security check
   * @see Sentinel.Result
   */
  public synchronized Sentinel.Result checkUser(ServiceRequest aServiceRequest)
  {
    User theUser = aServiceRequest.getUser();
    Action theAction = aServiceRequest.getAction();
    String theSessionID = aServiceRequest.getSessionID();
    boolean multipleAccessAllowed = aServiceRequest.getDomain().getMultipleAccess();
    Map userAccesses = (Map) userMap.get(theUser);
    CacheData userAccess;
    // This stays the result when no branch sets one, e.g. a logout with no cached accesses that is
    // neither HTTP nor session authenticated.
    Sentinel.Result theResult = Sentinel.FOUND_NO_SUCH_USER;
    if (userAccesses == null) //first login or a session without previous login or pending user session
    {
      if (theAction == Action.LOG_OUT)
      {
        if (aServiceRequest.getAuthMode() == Constants.HTTP_AUTHENTICATION && theUser.passwordNotNull())
        {
          theResult = Sentinel.FOUND_INCOMPLETE_LOGOUT; //a session without previous login
        }
        else
          if (aServiceRequest.getAuthMode() == Constants.SESSION_AUTHENTICATION)
        {
          theResult = Sentinel.GRANTED_PERMISSION; //a pending user session
        }
      }
      else
      {
        theResult = Sentinel.FOUND_NO_SUCH_USER;
      }
    }
    else
    {
     		theLogger.logln("SECURITY_DEBUG", "Checking by session ID:(", aServiceRequest.getAuthMode().getName(), ",",
				aServiceRequest.getUser().getName(), ",", aServiceRequest.getDomain().getName(), ",",
				aServiceRequest.getAction().getName(), ",", aServiceRequest.getSessionID(), ",", aServiceRequest.getUserHostName(), "):",theSessionID);
      userAccess = (CacheData) userAccesses.get(theSessionID);
      if (userAccess == null) //multiple access scenario or login after ill-formed logout
      {
        // An empty inner map counts as no login at all, matching updateUser, which replaces such a
        // map.
        if (userAccesses.isEmpty()) //we try to make the user log in without previous logged session
        {
          theResult = Sentinel.FOUND_NO_SUCH_USER;
        }
        else
        {
          // Both the domain and the user must allow multiple access. Otherwise a new session is
          // granted only when every other session is timed out or logging out.
          if (multipleAccessAllowed && theUser.getAllowsMultipleAccess())
          {
            theResult = Sentinel.GRANTED_PERMISSION;
          }
          else
          {
            // The loop does not stop at the first live session, but the result is the same either
            // way.
            boolean allDisabled = true;
            Iterator otherAccesses = userAccesses.values().iterator();
            CacheData anotherAccess;
            while (otherAccesses.hasNext())
            {
              anotherAccess = (CacheData) otherAccesses.next();
              if (!anotherAccess.isTimedOut(theUser) && !anotherAccess.isLoggingOut())
              {
            	allDisabled = false;
              }
            }
            if (allDisabled) //they are disabled for some reason
            {
              theResult = Sentinel.GRANTED_PERMISSION;
            }
            else
            {
              theResult = Sentinel.DETECTED_MULTIPLE_ACCESS;
            }
          }
        }
      }
      else //previous user session existing. We check the activate flag and the last access
      {
        // A session marked as logging out accepts only the logout action. Every other action keeps
        // answering FOUND_INCOMPLETE_LOGOUT.
        if (userAccess.isLoggingOut() && theAction != Action.LOG_OUT)
        {
          theResult = Sentinel.FOUND_INCOMPLETE_LOGOUT;
        }
        else
        {
          if (theAction == Action.LOG_OUT)
          {
            if (aServiceRequest.getAuthMode() == Constants.SESSION_AUTHENTICATION)
            {
              theResult = performFinalLogOut(aServiceRequest);
            }
            else
            if (aServiceRequest.getAuthMode() == Constants.HTTP_AUTHENTICATION)
            {
              // Final removal needs a session already marked by an earlier logout and no password
              // on this request. Any other HTTP logout marks, or re-marks, the session.
              if (userAccess.isLoggingOut() && !theUser.passwordNotNull())
              {
                theResult = performFinalLogOut(aServiceRequest);
              }
              else
              {
                markUserToLogOut(theUser,theSessionID);
                theResult = Sentinel.FOUND_INCOMPLETE_LOGOUT;
              }
            }
          }
          else
          {
            // The timeout is checked only for non-logout actions, so a timed-out session can still
            // log out.
            if (userAccess.isTimedOut(theUser))
            {
              theResult = Sentinel.DETECTED_TIME_OUT;
            }
            else
            {
              theResult = Sentinel.GRANTED_PERMISSION;
            }
          }
        }
      }
    }
    theLogger.logln("SECURITY_DEBUG","Checked active cache user:(",aServiceRequest.getAuthMode().getName(),",",aServiceRequest.getSessionID(),",",aServiceRequest.getUser().getName(),",",aServiceRequest.getDomain().getName(),",",aServiceRequest.getAction().getName(),",",aServiceRequest.getSessionID(),",",aServiceRequest.getUserHostName(),"):",theResult.getName());
    return theResult;
  }

  /**
   *
   *  Cleans the cache.
   *
   */
  public synchronized void clear()
  {
    theLogger.logln("SECURITY_DEBUG","Active cache is being cleaned");
    Map.Entry userEntry;
    Map userAccesses;
    // Inner maps are cleared too, so anyone still holding one sees it empty.
    for (Iterator iter = userMap.entrySet().iterator();iter.hasNext();)
    {
      userEntry = (Map.Entry) iter.next();
      userAccesses = (Map)userEntry.getValue();
      if (userAccesses != null)
      {
        userAccesses.clear();
      }
    }
    userMap.clear();
  }

  /**
   * Walks a copy of the cached users, so that they may be removed from the cache meanwhile.
   */
  public synchronized Iterator getUsers()
  {
    return new ArrayList(userMap.keySet()).iterator();
  }

  /**
   * Returns false when the user or session is not cached. Marking an already marked session
   * succeeds again.
   */
  public synchronized boolean markUserToLogOut(User theUser,String sessionID)
  {
    boolean result = false;
    Map userAccesses = (Map) userMap.get(theUser);
    CacheData userAccess;
    if (userAccesses != null)
    {
      userAccess = (CacheData) userAccesses.get(sessionID);
      if (userAccess != null)
      {
        userAccess.prepareToLogOut();
        result = true;
        theLogger.logln("SECURITY_DEBUG","User access marked to log out (",theUser.getName(),",",sessionID,")");
      }
    }
    return result;
  }

  /**
   * Only called from checkUser with the cache lock held. If the session is already gone, the
   * logout stays FOUND_INCOMPLETE_LOGOUT.
   */
  private final Sentinel.Result performFinalLogOut(
    ServiceRequest aServiceRequest)
  {
    Sentinel.Result theResult = Sentinel.FOUND_INCOMPLETE_LOGOUT;
    if (removeFromCache(aServiceRequest.getUser(),aServiceRequest.getSessionID(),false))
    {
      theLogger.logln("SECURITY_EVENTS_ONLY","Logout successful:(",aServiceRequest.getAuthMode().getName(),",",aServiceRequest.getUser().getName(),",",aServiceRequest.getDomain().getName(),",",aServiceRequest.getAction().getName(),",",aServiceRequest.getUserHostName(),")");
      theResult = Sentinel.GRANTED_PERMISSION;
    }
    return theResult;
  }

  /**
   * Completely removes a login from the cache
   */
  public synchronized boolean removeFromCache(User theUser,String theSessionID,boolean mustBeLoggingOut)
  {
    boolean result = false;
    Map userAccesses = (Map) userMap.get(theUser);
    CacheData userAccess;
    if (userAccesses != null)
    {
      userAccess = (CacheData) userAccesses.get(theSessionID);
      if (userAccess != null && (userAccess.isLoggingOut() || !mustBeLoggingOut))
      {
        if (userAccesses.remove(theSessionID) != null) //logout successful
        {
          theLogger.logln("SECURITY_DEBUG","User removed from cache (",theUser.getName(),",",theSessionID,")");
          if (userAccesses.isEmpty())
          {
            removeFromCache(theUser);
          }
          result = true;
        }
      }
    }
    return result;
  }

  /**
   * Removes all the accesses of a user from the cache.
   * @param theUser a User object of a user to be removed
   */
  protected synchronized void removeFromCache(User theUser)
  {
      Map userAccesses = (Map)userMap.get(theUser);
      if (userAccesses != null)
      {
        userAccesses.clear(); //just in case it is somehow being referenced
        userMap.remove(theUser);
      }
  }

  /**
   * Updates the user log in the cache.
   * If the user has no previous login or this is a multiple access, a new cache entry is created.
   * If the user session exists, it just updates its time stamp.
   * @param theServiceRequest a ServiceRequest object with the user and the session ID
   */
  public synchronized void updateUser(ServiceRequest theServiceRequest)
  {
    User theUser = theServiceRequest.getUser();
    String theSessionID = theServiceRequest.getSessionID();
    Map userAccesses = (Map) userMap.get(theUser);
    CacheData userAccess;
    if (userAccesses == null || userAccesses.isEmpty())
    {
      userAccesses = new HashMap();
      userAccess = new CacheData(theUser,theSessionID,theServiceRequest.getUserIPAddress(),theLogger);
      userAccesses.put(theSessionID,userAccess);
      userMap.put(theUser,userAccesses);
      theLogger.logln("SECURITY_EVENTS_ONLY","New login (",theUser.getName(),",",theSessionID,",",theServiceRequest.getUserHostName(),")");
    }
    else
    {
      userAccess = (CacheData) userAccesses.get(theSessionID);
      if (userAccess == null)
      {
        userAccess = new CacheData(theUser,theSessionID,theServiceRequest.getUserIPAddress(),theLogger);
        userAccesses.put(theSessionID,userAccess);
        theLogger.logln("SECURITY_EVENTS_ONLY","Login in again (",theUser.getName(),",",theSessionID,",",theServiceRequest.getUserHostName(),")");
      }
      else
      {
        userAccess.update();
        theLogger.logln("SECURITY_TRAFFIC","User access updated (",theUser.getName(),",",theSessionID,",",theServiceRequest.getUserHostName(),")");
      }
    }
  }

  /**
   * A null user, an uncached user or an unknown session all give false.
   */
  public synchronized boolean hasPreviousAccess(ServiceRequest theServiceRequest)
  {
    User theUser = theServiceRequest.getUser();
    if (theUser!=null)
    {
      Map userAccesses = (Map)userMap.get(theUser);
      if (userAccesses!=null)
      {
        String theSessionID = theServiceRequest.getSessionID();
        return userAccesses.containsKey(theSessionID);
      }
    }
    return false;
  }

  public synchronized void setLogger(Logger theLogger)
  {
    this.theLogger = theLogger;
  }

  /**
   * The view is read-only only at the outer level. The session maps it returns are the cache's
   * own.
   */
  public Map getUserAccesses()
  {
    return Collections.unmodifiableMap(userMap);
  }
}
