package org.daltetix.security;

import java.util.HashMap;

/**
 * <b>List of Privileges</b> groups the privileges that one user has in every domain.
 * Basically it is a HashMap with Domain keys and (values) a LOPUnits object that is composed
 * by Actions that represents the operations that you can perform within that Domain.
 *
 */
public class ListOfPrivileges extends HashMap
{

	private static final long serialVersionUID = 3372173242813460461L;
	User user;

  public User getUser()
  {
    return user;
  }

  public ListOfPrivileges(User user,LOPUnit[] initLOPUnits)
  {
    this.user = user;
    // A later unit for the same domain replaces an earlier one.
    for (int i = 0; i < initLOPUnits.length; i++)
    {
      put(initLOPUnits[i].getDomain(),initLOPUnits[i]);
    }
  }

  public ListOfPrivileges(User user)
  {
    this.user = user;
  }

  /**
   * The key argument is ignored. Only values of exactly class LOPUnit are stored, under their own
   * domain. Domains match by name, so a unit for a same-named domain replaces the first.
   */
  public synchronized Object put(Object key,Object value)
  {
    if (value.getClass() == LOPUnit.class)
    {
      return super.put(((LOPUnit)value).getDomain(),value);
    }
    else
    {
      return null;
    }
  }

  public synchronized Object put(LOPUnit theLOPUnit)
  {
    return put(theLOPUnit,theLOPUnit);
  }
}
