/*
 * Key names for entries in the data map passed to the listener.
 */
package org.daltetix.impl.uibcentral;

public interface CentralListenerData
{
  public static final String IP_ACCESS_TAG = "IP_ACCESS"; 
  
  public static final String USER_AGENT_TAG = "USER_AGENT"; 
  
  
}
