package org.daltetix.security;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.daltetix.log.Logger;

/**
 * In order to work safely under multiple simultaneous user accesses (with distinct sessions)
 * in the same application, we need to store the user in the session.
 * Session attribute would be used for that.
 */
public class ApplicationSessionCache implements HttpSessionBindingListener, Serializable
{
  private static final long serialVersionUID = 1473338685648753796L;
  /**
   * Maps realm name to a Map from attribute name to value. The user is kept under the name
   * "theUser".
   */
  Map theSessionsList;
  ActiveUsersCache theCache;
  Logger theLogger; //for logging application user-based events

  public ApplicationSessionCache(ActiveUsersCache theCache,Logger theLogger)
  {
    this.theCache = theCache;
    theSessionsList = new HashMap();
    this.theLogger = theLogger;
  }

  public synchronized User getUser(String theRealm)
  {
    User theUser = null;
    Map theSession = (Map)theSessionsList.get(theRealm);
    if (theSession!=null)
    {
      theUser = (User)theSession.get("theUser");
    }
    return theUser;
  }

  /**
   * Creates the realm's attribute map on first use. A later call replaces the user.
   */
  public synchronized void putUser(String theRealm,User theUser)
  {
    Map theSession = (Map)theSessionsList.get(theRealm);
    if (theSession == null)
    {
      theSession = new HashMap();
      theSessionsList.put(theRealm,theSession);
    }
    theSession.put("theUser",theUser);
  }

  /**
   * Imitates a session invalidation, calling the unbind listeners of attributes
   * @param theRealm a String with the realm whose cached session is invalidated
   * @param theSession an HttpSession object used for the unbinding events
   * @return true if the session was found and invalidated ok, false if not
   */
  public synchronized boolean invalidate(String theRealm, HttpSession theSession)
  {
    // Each HttpSessionBindingListener value gets valueUnbound with theSession; theSession may be
    // null, and then, since no event can carry it, the values are dropped without notice.
    // The realm is removed only after all listeners have run.
    boolean removed = false;
    Map theCachedSession = (Map) theSessionsList.get(theRealm);
    if (theCachedSession != null)
    {
      for (Iterator cachedSessionEntries = theCachedSession.entrySet().iterator(); cachedSessionEntries.hasNext(); )
      {
        Map.Entry cachedSessionEntry = (Map.Entry) cachedSessionEntries.next();
        String objectName = (String) cachedSessionEntry.getKey();
        Object object = cachedSessionEntry.getValue();
        if ((theSession != null) && HttpSessionBindingListener.class.isInstance(object))
        {
          HttpSessionBindingEvent theEvent = new HttpSessionBindingEvent(theSession,objectName);
          HttpSessionBindingListener theListener = (HttpSessionBindingListener) object;
          theListener.valueUnbound(theEvent);
        }
      }
      theSessionsList.remove(theRealm);
      removed = true;
    }
    String sessionID = "No session";
    if (theSession!=null)
    {
      sessionID = theSession.getId();
    }
    theLogger.logln("SECURITY_DEBUG","Invalidating cached session for realm inside user session:(",theRealm,",",sessionID,"):",Boolean.toString(removed));
    return removed;
  }

  public boolean isEmpty()
  {
    return theSessionsList.isEmpty();
  }

  public void valueBound(HttpSessionBindingEvent event)
  {
    //does nothing
  }

  /**
   * Called by the container when this object leaves the HTTP session. It is not synchronized
   * itself; getUser and invalidate each take the lock.
   */
  public void valueUnbound(HttpSessionBindingEvent event)
  {
    theLogger.logln("SECURITY_DEBUG","ApplicationSessionCache is being unbound");
    if (!theSessionsList.isEmpty())
    {
      //iterate over a copy, since invalidate removes the realm from theSessionsList
      for (Iterator sessionEntryList = new HashMap(theSessionsList).entrySet().iterator(); sessionEntryList.hasNext();)
      {
        Map.Entry sessionEntry = (Map.Entry) sessionEntryList.next();
        String realmName = (String) sessionEntry.getKey();
        String theSessionID = event.getSession().getId();
        // The user must be read before invalidate, which drops the realm and the user stored in
        // it.
        User theUser = getUser(realmName);
        invalidate(realmName, event.getSession());
        if (theUser != null && theSessionID != null)
        {
          // Passing false removes the access for this session ID even when it was never marked as
          // logging out.
          theCache.removeFromCache(theUser,theSessionID,false); //clean the login pending from logout
          theLogger.logln("SECURITY_DEBUG","Cleaning pending access (",theSessionID,",",theUser.getName());
        }
      }
    }
  }

  /**
   * Values are stored only when theSession is non-null. A listener value is then notified through
   * valueBound.
   */
  public synchronized void putValue(String theRealm,String theName,Object theObject,HttpSession theSession)
  {
    Map theTable = (Map)theSessionsList.get(theRealm);
    if (theSession != null)
    {
      if (theTable == null)
      {
        theTable = new HashMap();
        theSessionsList.put(theRealm,theTable);
      }
      theTable.put(theName,theObject);
      if (HttpSessionBindingListener.class.isInstance(theObject))
      {
        HttpSessionBindingEvent theEvent = new HttpSessionBindingEvent(theSession,theName);
        HttpSessionBindingListener theListener = (HttpSessionBindingListener)theObject;
        theListener.valueBound(theEvent);
      }
    }
  }

  public synchronized Object getValue(String theRealm,String theName)
  {
    Map theSession = (Map)theSessionsList.get(theRealm);
    Object theObject = null;
    if (theSession != null)
    {
      theObject = theSession.get(theName);
    }
    return theObject;
  }

}
