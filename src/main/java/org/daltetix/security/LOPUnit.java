package org.daltetix.security;

import java.util.HashMap;

/**
 * <b>List of Privileges Unit</b> groups the privileges that one user has in a certain domain.
 * Basically it is a HashMap with Action objects as keys and as values, representing the
 * operations that the user can perform within that Domain.
 *
 */
public class LOPUnit extends HashMap
{

	private static final long serialVersionUID = -6376982994743025084L;
	Domain domain;

  public Domain getDomain()
  {
    return domain;
  }

  public LOPUnit(Domain domain)
  {
    this.domain = domain;
  }

  /**
   * The key argument is ignored. Only values of exactly class Action are stored, keyed by
   * themselves; subclasses and other values return null unstored.
   */
  public synchronized Object put(Object key,Object value)
  {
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
