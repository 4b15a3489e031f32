/*
 * Declares the remote contract through which applications report a user's session activity to a
 * central listener. Each call takes a user name, a data map, an application code and a session id,
 * and returns one of the integer result codes below.
 */
package org.daltetix.impl.uibcentral;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;

public interface CentralListener
  extends Remote
{
  public static final String SESSIONS_TEMP_DIR_TAG = "SESSIONS_TEMP_DIR";
  public static final String SESSIONS_CACHE_FILE_NAME = "CentralSessions.temp";
  
  /** 
   * Códigos de resultado devueltos por el listener.
   */
  public static final int GRANTED_PERMISSION = 0;
  /**
   * Zero is the only granting code; every negative value reports a refusal or a condition the
   * caller must handle.
   */
  public static final int DETECTED_NO_LOGIN = -1;
  public static final int DETECTED_TIME_OUT = -2;
  public static final int DETECTED_MULTIPLE_ACCESS = -3;
  public static final int DENIED_ACCESS = -4;
  public static final int NOT_ACTIVATED = -5;
  public static final int IS_NOT_AVAILABLE = -6;

  public int initAccess(String nombreUsuario, Map dataMap, String codigoAplicacion, String sessionId )
	throws RemoteException;

  public int notifyAccess(String nombreUsuario, Map dataMap, String codigoAplicacion, String sessionId )
	throws RemoteException;

  public int notifyLogout(String nombreUsuario, Map dataMap, String codigoAplicacion, String sessionId )
	throws RemoteException;
	
  
}
