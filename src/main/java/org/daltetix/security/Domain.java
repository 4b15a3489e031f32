/*
 * Represents a named security domain whose identity is its name alone. Two domains with the same
 * name are equal and hash alike, even if their descriptions or multipleAccess flags differ.
 */
package org.daltetix.security;

import java.io.Serializable;

public class Domain implements Serializable
{
  private static final long serialVersionUID = 845103004195232358L;
  /**
   * All three predefined domains allow multiple access.
   */
  public static final Domain NO_DOMAIN = new Domain("NO_DOMAIN","Unprotected domain.",true);
  public static final Domain GLOBAL_DOMAIN = new Domain("GLOBAL_DOMAIN","Unrestricted domain.",true);
  public static final Domain FORBIDDEN_DOMAIN = new Domain("FORBIDDEN_DOMAIN","Forbidden domain.",true);
  private final String name;
  private final String description;
  /**
   * Not final, but it is set only in the constructors.
   */
  private boolean multipleAccess;

  @Override
  public boolean equals(Object obj)
  {
    // isAssignableFrom accepts subclasses, so a subclass instance with the same name is equal. A
    // null name makes equals and hashCode throw NullPointerException.
    if (obj != null && Domain.class.isAssignableFrom(obj.getClass()))
    {
      Domain tempDomain = (Domain)obj;
      return getName().equals(tempDomain.getName());
    }
    else
    {
      return false;
    }
  }

  public String getDescription()
  {
    return description;
  }

  public boolean getMultipleAccess()
  {
    return multipleAccess;
  }

  public String getName()
  {
    return name;
  }

  @Override
  public int hashCode()
  {
    return getName().hashCode();
  }

  public Domain(String name, String description, boolean multipleAccess) {
    this.name = name;
    this.description = description;
    this.multipleAccess = multipleAccess;
  }

  /**
   * This form defaults multipleAccess to true and builds the description from the name, e.g.
   * "Domain Sales" for "Sales".
   */
  public Domain(String name)
  {
     this.name = name;
     this.description = "Domain " + name;
     this.multipleAccess = true;
  }
}
