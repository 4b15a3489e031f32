package org.daltetix.security;

import java.util.Date;

import javax.servlet.ServletContext;

/**
 * Subclasses decide access per request through isUserAllowed. The model-wide lookups below return
 * fixed, empty results.
 */
public abstract class DynamicSecurityModel extends SecurityModel implements TransparentSecurityModel
{
  /**
   *
   * @param theServiceRequest a ServiceRequest object with user, domain and action
   * @param theSessionID a String object with the session ID if we are in a servlet environment. In other environments use "".
   * @return a Result object with the result of the security check
   */
  public abstract Sentinel.Result isUserAllowed(ServiceRequest theServiceRequest,String theSessionID);

  /**
   * In the case of the dynamic security models, they won't ever ask for the full model each time hence always return true.
   * @param theContext a ServletContext object containing the model file as an Attribute. It will only be used in the servlet environment.
   * @param lastDate a Date object giving the date of the last update of the model in the application
   * @return true always
   */
  public boolean hasBeenUpdatedSince(ServletContext theContext, Date lastDate)
  {
    return true;
  }

  /**
   * A dynamic security model does not support getDomains. The result is an empty array.
   * @param theContext a ServletContext object
   * @return an empty Domain array
   */
  public Domain[] getDomains(ServletContext theContext)
  {
    return new Domain[0];
  }

  /**
   * This method should not be used. A dynamic model will never implement this method.
   *
   * @param theContext a ServletContext object
   * @param aDomain a Domain object that we want to get the ACL for
   * @return an empty AccessControlList object. Note that it won't return null if the domain doesn't exist
   */
  public AccessControlList getACL(ServletContext theContext, Domain aDomain)
  {
    // Every call returns a new empty list for aDomain, so entries added to it are not kept
    // anywhere.
    return new AccessControlList(aDomain);
  }

}
