/*
 * Maps each user to that user's ACLUnit within one domain.
 */
package org.daltetix.security;

import java.util.HashMap;

public class AccessControlList extends HashMap
{

	private static final long serialVersionUID = -5728309640960431009L;
	Domain domain;

  public Domain getDomain()
  {
    return domain;
  }

  public AccessControlList(Domain domain,ACLUnit[] initACLUnits)
  {
    this.domain = domain;
    // If two units share a user, the later one replaces the earlier.
    for (int i = 0; i < initACLUnits.length; i++)
    {
      put(initACLUnits[i].getUser(),initACLUnits[i]);
    }
  }

  public AccessControlList(Domain domain)
  {
    this.domain = domain;
  }

  public synchronized Object put(Object key,Object value)
  {
    // The key is always taken from the unit's own user, whatever key is passed. Only an exact
    // ACLUnit class is stored, and a null value throws NullPointerException.
    if (value.getClass() == ACLUnit.class)
    {
      return super.put(((ACLUnit)value).getUser(),value);
    }
    else
    {
      return null;
    }
  }

  public synchronized Object put(ACLUnit theACLUnit)
  {
    return put(theACLUnit,theACLUnit);
  }
}
