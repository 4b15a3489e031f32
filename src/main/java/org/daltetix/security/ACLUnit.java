/*
 * Holds the set of actions granted to one user, where every stored Action is both the key and the
 * value.
 */
package org.daltetix.security;

import java.util.HashMap;

public class ACLUnit extends HashMap
{

	private static final long serialVersionUID = 403128847438956064L;
	User user;

  public User getUser()
  {
    return user;
  }

  public ACLUnit(User user)
  {
    this.user = user;
  }

  public synchronized Object put(Object key,Object value)
  {
    // The passed key is ignored and only an exact Action class is stored. Subclasses and other
    // types are dropped, returning null, and a null value throws NullPointerException.
    if (value.getClass() == Action.class)
    {
      return super.put(value,value);
    }
    else
    {
      return null;
    }
  }

  public synchronized Object put(Action theAction)
  {
    return put(theAction,theAction);
  }
}
