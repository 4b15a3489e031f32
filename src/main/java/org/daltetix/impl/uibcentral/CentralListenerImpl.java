/*
 * Keeps an in-memory registry of user sessions and the applications used in each, and serves it
 * over Java RMI as a single instance bound under TAG. bindListener locates or creates the registry
 * on RMI_PORT, builds the instance, reloads the map from a cache file in the given temp directory,
 * and binds it. initAccess creates user, session and application entries; notifyAccess only checks
 * them and refreshes timestamps; notifyLogout removes a session. unbindListener writes the map
 * back to the cache file, unbinds and empties it. The static fields are guarded by the class lock
 * and the map by the instance lock.
 */
package org.daltetix.impl.uibcentral;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.daltetix.log.Logger;
import org.daltetix.security.Sentinel;

public class CentralListenerImpl extends UnicastRemoteObject
	implements CentralListener
{
  private static final long serialVersionUID = 7002392418527006740L;
  /**
   * Name under which the listener is bound in, and unbound from, the registry.
   */
  static final String TAG = "CentralListenerSCI";
  /**
   * The standard RMI registry port, used both to locate an existing registry and to create one.
   */
  static final int RMI_PORT = 1099;
  
  //Tags de los mapas
  public static final String USER_NAME_TAG = "USER_NAME";
  /**
   * Keys of the nested maps: sessionsMap maps a user name to a user map, whose SESSION_ID_TAG
   * entry maps session ids to session data. Session data holds APPLICATION_CODE_TAG (application
   * code to a map with APPL_LAST_ACCESS_TAG), STATUS_CODE_TAG (a Sentinel.Result),
   * LAST_ACCESS_TAG, SESSION_IP_TAG and SESSION_USER_AGENT_TAG.
   */
  public static final String SESSION_IP_TAG = "SESSION_IP";
  public static final String SESSION_USER_AGENT_TAG= "SESSION_USER_AGENT";
  public static final  String APPLICATION_CODE_TAG = "APPLICATION_CODE";  
  public static final String SESSION_ID_TAG = "SESSION_ID"; 
  public static final String STATUS_CODE_TAG = "STATUS_CODE"; 
  public static final String LAST_ACCESS_TAG = "LAST_ACCESS"; 
  public static final String APPL_LAST_ACCESS_TAG = "APPL_LAST_ACCESS"; 

  /**
   * Set only by bindListener and reset by unbindListener or a failed bind; all three static
   * methods touching it are synchronized on the class.
   */
  private static CentralListenerImpl theListener = null;
  /**
   * unbindListener does not reset this, but the next bindListener reassigns it before use.
   */
  private static Registry theRegistry = null;
  
  private Logger theLogger = null;
  
  /**
   * Cache de información de sesiones
   */
  private Map sessionsMap = null;
  

	/**
	 * Private, so instances come only from bindListener; super() exports the object for remote
	 * calls, and sessionsMap stays null until loadSessionsCache runs.
	 */
	private CentralListenerImpl(Logger theLogger) throws RemoteException
	{
		super();
		 this.theLogger = theLogger;
	}
	


  /**
   * Does nothing when a listener already exists, so repeated calls are harmless. First tries an
   * existing registry, then creates one in this JVM; the listener is bound only if one of the two
   * succeeds.
   */
  public static synchronized void bindListener(Logger theLogger, String tempPath)
  {
  	if(theListener == null)
  	{
  	  try
  	  {
  	  	//Obtiene el registry de la máquina
	  	  try
	  	  {
				if(theLogger.checkLog("LOG_TEST"))
					theLogger.logln("LOG_TEST", "Locating registry...");
				// getRegistry returns a local stub without contacting the port, so the list() call
				// that follows is what makes a missing registry throw and fall through to
				// creation.
				theRegistry = LocateRegistry.getRegistry(RMI_PORT);
				theRegistry.list();   //Sirve para verificar si está arriba el registry.
				if(theLogger.checkLog("LOG_TEST"))
					theLogger.logln("LOG_TEST", "Registry located!");
	  	  }
		  catch(Exception e)
		  {
		    try
		    {
		  	  if(theLogger.checkLog("LOG_TEST"))
		  	  {
				  theLogger.logln("LOG_TEST", "Registry not located.");
		  	  	theLogger.logln("LOG_TEST", "Creating registry...");
		  	  }
		  	  
				// Creates the registry inside this JVM on the same port; this fails, for example,
				// when another process holds the port without serving a registry.
				theRegistry = LocateRegistry.createRegistry(RMI_PORT);
				theRegistry.list();   //Sirve también para verificar que el registry está arriba.
				if(theLogger.checkLog("LOG_TEST"))
					theLogger.logln("LOG_TEST", "Registry created!");
		    }
		    catch(Exception e2)
		    {
		      theLogger.log("LOG_ERRORS", e2, new StringBuffer("Error creating registry:")
		        .append(e2.getMessage()).toString());
		      // A null registry routes control to the error branch below instead of binding.
		      theRegistry = null;
	  	    }
		  }
		  if(theRegistry != null)
		  {
		  	if(theLogger.checkLog("LOG_TEST"))
				theLogger.logln("LOG_TEST", "Binding CentralListenerImpl to registry...");

		  	// The cache is loaded before rebind so that clients looking up TAG never reach a
		  	// listener whose sessionsMap is still null.
		  	theListener = new CentralListenerImpl(theLogger);
		  	theListener.loadSessionsCache(tempPath);
		  	// rebind replaces any object already bound under TAG rather than failing as bind
		  	// would.
		  	theRegistry.rebind(TAG, theListener);
		  	
		  	if(theLogger.checkLog("LOG_TEST"))
		  		theLogger.logln("LOG_TEST", "CentralListenerImpl bound!");
		  }
		  else  //No pudo crear el registry
		  {
		    theLogger.logln("LOG_ERRORS", "CentralListenerImpl could not be bound: Registry not present.");
		  }
  	  }
  	  catch(Throwable t)
  	  {
  	    theLogger.log("LOG_ERRORS", t, new StringBuffer("Error!:")
  	      .append(t.getMessage()).toString());
  	    // Any failure during construction, loading or binding drops the instance, so a later
  	    // bindListener call will try again.
  	    theListener = null;
  	  }
  	  
  	  
  	}
  }
  
  public static synchronized CentralListenerImpl getListener()
  {
  	return theListener;
  }
  
  /**
   * Requires a prior successful bindListener; otherwise it only prints to standard error. The
   * cache is written before unbinding and is kept even if unbind fails.
   */
  public static synchronized void unbindListener(Logger theLogger, String tempPath)
  {
  	if(theRegistry != null)
  	{
  	  if(theListener != null)
  	  {
  	    theListener.storeSessionsCache(tempPath);
  	    
	  	  try
	  	  {
	  	  	if(theLogger.checkLog("LOG_TEST"))
				theLogger.logln("LOG_TEST", "Unbinding CentralListenerImpl to registry...");

	  	  	theRegistry.unbind(TAG);
	  	  	
	  	  	if(theLogger.checkLog("LOG_TEST"))
	  	  		theLogger.logln("LOG_TEST", "CentralListenerImpl unbound!");
	  	  	
	  	  	
	  	  }
	  	  catch(Throwable t)
	  	  {
	  	    theLogger.log("LOG_ERRORS", t, new StringBuffer("Error unbinding listener!:")
	  	      .append(t.getMessage()).toString());
	  	  }
	  	  // clearCache empties the nested maps in place, so it must follow storeSessionsCache; in
	  	  // the reverse order an empty map would be persisted.
	  	  theListener.clearCache();
	  	  theListener = null;
  	  }
  	  else
  	  {
  	    System.err.println("theListener is null");
  	  }
  	}
  	else
  	{
  		System.err.println("theRegistry is null");
  	}
  }

	/**
	 * Result depends on what is already stored: an unknown user, an unknown session, or a new
	 * application in a granted session creates the entries and grants. For example, a first call
	 * for user u, session s, application A builds u -> s -> A and returns 0; a second call with
	 * application B adds B and also returns 0. The default DENIED_ACCESS remains when the user has
	 * no session map or a granted session has no application map.
	 */
	public synchronized int initAccess(String nombreUsuario, Map dataMap,
			String codigoAplicacion, String sessionID) throws RemoteException
	{
		String direccionIP = null;
		String userAgent = null;
		int theResult = DENIED_ACCESS;  //Código por default.
		
		//Obtiene la información de la llamada y del navegador.
		direccionIP = (String)dataMap.get(CentralListenerData.IP_ACCESS_TAG);
		userAgent = (String)dataMap.get(CentralListenerData.USER_AGENT_TAG);
		
		if(theLogger.checkLog("LOG_TEST"))
		{
			theLogger.logln("LOG_TEST", new StringBuffer("Initial contact from ")
			  .append(nombreUsuario)
			  .append(" at ").append(direccionIP)
			  .append(" with browser ").append(userAgent)
			  .append(" using session ").append(sessionID)
			  .append(" for application ").append(codigoAplicacion).toString());
		}
		
		//Obtiene el map del usuario.
		Map userMap = (Map)sessionsMap.get(nombreUsuario);
		if(userMap != null)
		{
			//Obtiene el map de las sesiones del usuario
			Map userSessionsMap = (Map)userMap.get(SESSION_ID_TAG);
			if(userSessionsMap != null)
			{
				if(theLogger.checkLog("LOG_TEST"))
				  theLogger.logln("LOG_TEST", new StringBuffer(String.valueOf(nombreUsuario))
				    .append(" has already sessions opened. ").toString());
	  		// Only an existing session is judged by its stored status; otherwise the session is
	  		// created below.
	  		if(userSessionsMap.containsKey(sessionID) == true)
	  		{
	  			if(theLogger.checkLog("LOG_TEST"))
	  				theLogger.logln("LOG_TEST", new StringBuffer(String.valueOf(nombreUsuario))
	  				  .append(". Session already exists:")
	  				  .append(sessionID).toString());
	  				  
	        //Obtiene la información del usuario.
	  			Map sessionData = (Map)userSessionsMap.get(sessionID);
	  			// In this class only Sentinel.GRANTED_PERMISSION is ever stored; other statuses
	  			// reach here through the map returned by getSessionsMap or a reloaded cache.
	  			Sentinel.Result theStatus = (Sentinel.Result)sessionData.get(STATUS_CODE_TAG);
          //Actualiza la fecha de último acceso.
					sessionData.put(LAST_ACCESS_TAG, new Date());	
					
					// Each Sentinel status is translated into the listener's own integer code; any
					// status other than the three tested yields DENIED_ACCESS.
					if(theStatus.equals(Sentinel.GRANTED_PERMISSION))
					{

						//Obtiene la lista de aplicaciones
						Map applicationsMap = (Map)sessionData.get(APPLICATION_CODE_TAG);
						if(applicationsMap != null)
						{
							if(theLogger.checkLog("LOG_TEST"))
								theLogger.logln("LOG_TEST", new StringBuffer(String.valueOf(nombreUsuario))
								  .append(" using session ").append(sessionID)
								  .append(" has logged in to applications already").toString());
								  
							if(applicationsMap.containsKey(codigoAplicacion) == true)
							{
								//Ya existe la aplicación, por lo que únicamente *contacta*.
							  if(theLogger.checkLog("LOG_TEST"))
							  	theLogger.logln("LOG_TEST", new StringBuffer(String.valueOf(nombreUsuario))
							  	  .append(" using session ")
							  	  .append(sessionID).append(" for application ")
							  	  .append(codigoAplicacion).append(" had already contacted us")
							  	  .toString());
								Map applicationData = (Map)applicationsMap.get(codigoAplicacion);
								applicationData.put(APPL_LAST_ACCESS_TAG, new Date());
								theResult = GRANTED_PERMISSION;
							}
							else  //La aplicación no está registrada en la sesión
							{
							  if(theLogger.checkLog("LOG_TEST"))
							  	theLogger.logln("LOG_TEST", new StringBuffer(String.valueOf(nombreUsuario))
							  	  .append(" using session ").append(sessionID).
							  	  append(", added application ").append(codigoAplicacion).toString());
								  
					  		Map applicationData = new HashMap();
					  		applicationData.put(APPL_LAST_ACCESS_TAG, new Date());
								// Registering a new application in a granted session needs no
								// further check, so any application code is accepted here.
								applicationsMap.put(codigoAplicacion, applicationData);
								//Autoriza el acceso.
								theResult = GRANTED_PERMISSION;
							}
						}
						else  //si no existe el mapa de las aplicaciones es que está mal la entrada a la central
						{
					    if(theLogger.checkLog("LOG_TEST"))
					    	theLogger.logln("LOG_TEST", new StringBuffer(String.valueOf(nombreUsuario))
					    	  .append(" using session ").append(sessionID)
					    	  .append(", application list does not exist, denying access.").toString());  
						}
					}
					else if(theStatus.equals(Sentinel.DETECTED_TIME_OUT))
					{
					  if(theLogger.checkLog("LOG_TEST"))
					  	theLogger.logln("LOG_TEST", new StringBuffer(String.valueOf(nombreUsuario))
					  	  .append(", session ")
					  	  .append(sessionID).append(" has timed out.").toString());
					  theResult = DETECTED_TIME_OUT; 
					}
					else if(theStatus.equals(Sentinel.DENIED_ACCESS))
					{
					  if(theLogger.checkLog("LOG_TEST"))
					  	theLogger.logln("LOG_TEST", new StringBuffer(String.valueOf(nombreUsuario))
					  	  .append(", session ").append(sessionID)
					  	  .append(" has been denied access.").toString());
					  theResult = DENIED_ACCESS;
					}
					else  //No debe ocurrir 
					{
					  if(theLogger.checkLog("LOG_TEST"))
					  	theLogger.logln("LOG_TEST", new StringBuffer(String.valueOf(nombreUsuario))
					  	  .append(", session ")
					  	  .append(sessionID).append(" has unknown status:")
					  	  .append(theResult).toString());
					  theResult = DENIED_ACCESS;
					}
				}
				else   //No existe la sessión, por lo que se agrega usando la aplicación declarada
				{
					if(theLogger.checkLog("LOG_TEST"))
						theLogger.logln("LOG_TEST", new StringBuffer(String.valueOf(nombreUsuario))
						  .append(",adding session ").append(sessionID).toString());
					
					//Crea la lista de aplicaciones usando un mapa.
		  		Map applicationsMap = new HashMap();
		  		Map applicationData = new HashMap();
		  		//Registra la hora de acceso a la aplicación.
		  		applicationData.put(APPL_LAST_ACCESS_TAG, new Date());
					applicationsMap.put(codigoAplicacion, applicationData);
					
					//Crea los datos de la sessión.
					Map sessionData = new HashMap();
					sessionData.put(APPLICATION_CODE_TAG, applicationsMap);
					sessionData.put(STATUS_CODE_TAG, Sentinel.GRANTED_PERMISSION);
					sessionData.put(LAST_ACCESS_TAG, new Date());
					// IP and user agent are recorded only when a session is created; later calls
					// for the same session do not change them.
					sessionData.put(SESSION_IP_TAG, direccionIP);
					sessionData.put(SESSION_USER_AGENT_TAG, userAgent);
					
					//Agrega la sesión.
					userSessionsMap.put(sessionID, sessionData);			
					theResult = GRANTED_PERMISSION;
				}
			}
			else  //No hay datos en el mapa de las sesiones, por lo que el login está mal hecho
			{
        // The result stays at the default DENIED_ACCESS.
        if(theLogger.checkLog("LOG_TEST"))
        	theLogger.logln("LOG_TEST", new StringBuffer(String.valueOf(nombreUsuario))
        	  .append(", session list does not exist, denying access.").toString());			    
			}
		}
		else   //El mapa de usuarios no existe, puede ser error login, se agrega.
		{
      if(theLogger.checkLog("LOG_TEST"))
      	theLogger.logln("LOG_TEST", new StringBuffer(String.valueOf(nombreUsuario)).append(" being added.").toString());
      	
      //Crea una entrada para el usuario.
      userMap = new HashMap();
  		Map applicationsMap = new HashMap();
  		Map applicationData = new HashMap();
  		//Registra la hora de acceso a la aplicación.
  		applicationData.put(APPL_LAST_ACCESS_TAG, new Date());
			applicationsMap.put(codigoAplicacion, applicationData);
			//Crea los datos de la sessión.
			Map sessionData = new HashMap();
			sessionData.put(APPLICATION_CODE_TAG, applicationsMap);
			sessionData.put(STATUS_CODE_TAG, Sentinel.GRANTED_PERMISSION);
			sessionData.put(LAST_ACCESS_TAG, new Date());
			sessionData.put(SESSION_IP_TAG, direccionIP);
			sessionData.put(SESSION_USER_AGENT_TAG, userAgent);

    	Map userSessionsMap = new HashMap();
			userSessionsMap.put(sessionID, sessionData);
  		userMap.put(SESSION_ID_TAG, userSessionsMap);
  		sessionsMap.put(nombreUsuario, userMap);
  		theResult = GRANTED_PERMISSION;
		}
		
		return theResult;
	}

	/**
	 * Unlike initAccess, never creates entries; a missing user, session or application gives
	 * DETECTED_NO_LOGIN. For example, after initAccess(u, ..., A, s), notifyAccess for application
	 * A and session s returns 0, while application B returns -1. A user without a session map, or
	 * a granted session without an application map, leaves the default DENIED_ACCESS.
	 */
	public synchronized int notifyAccess(String nombreUsuario, Map dataMap,
			String codigoAplicacion, String sessionID) throws RemoteException
	{
	  String direccionIP, userAgent;
	  
	  //Obtiene datos de información del acceso (usando el mapa de datos)
		direccionIP = (String)dataMap.get(CentralListenerData.IP_ACCESS_TAG);
		userAgent = (String)dataMap.get(CentralListenerData.USER_AGENT_TAG);
		
		if(theLogger.checkLog("LOG_TEST"))
		{
			theLogger.logln("LOG_TEST", new StringBuffer("Notification ")
			  .append(nombreUsuario)
			  .append(" at ").append(direccionIP)
			  .append(" with browser ").append(userAgent)
			  .append(" using session ").append(sessionID)
			  .append(" for application ").append(codigoAplicacion).toString());
		}
		
		int theResult = DENIED_ACCESS;

		//Obtiene el mapa del usuario
		Map userMap = (Map)sessionsMap.get(nombreUsuario);
		if(userMap != null)
		{
			//Obtiene el mapa de las sessiones del usuario
			Map userSessionsMap = (Map)userMap.get(SESSION_ID_TAG);
  		if(userSessionsMap != null)
  		{
  			if(userSessionsMap.containsKey(sessionID) == true)
  			{
    			//Obtiene la información de la sessión.
    			Map sessionData = (Map)userSessionsMap.get(sessionID);
    			// The session's last access is refreshed for every stored status, as in
    			// initAccess.
    			Sentinel.Result theStatus = (Sentinel.Result)sessionData.get(STATUS_CODE_TAG);
    			//Actualiza la fecha y la hora del último acceso.
					sessionData.put(LAST_ACCESS_TAG, new Date());	
							
					if(theStatus.equals(Sentinel.GRANTED_PERMISSION))
					{
						//Obtiene las aplicaciones
						Map applicationsMap = (Map)sessionData.get(APPLICATION_CODE_TAG);
						if(applicationsMap != null)
						{
							if(applicationsMap.containsKey(codigoAplicacion) == true)
							{
								if(theLogger.checkLog("LOG_TEST"))
							  	theLogger.logln("LOG_TEST", new StringBuffer(String.valueOf(nombreUsuario))
							  	  .append(" using session ")
							  	  .append(sessionID).append(" for application ")
							  	  .append(codigoAplicacion).append(" has a good contact.").toString());
								//Aplicación encontrada, actualiza fecha de acceso
								Map applicationData = (Map)applicationsMap.get(codigoAplicacion);
								applicationData.put(APPL_LAST_ACCESS_TAG, new Date());
								theResult = GRANTED_PERMISSION;
							}
							else  //No se ha informado de la logueo de la aplicación
							{
							  theLogger.logln("LOG_TEST", new StringBuffer(String.valueOf(nombreUsuario))
							    .append(" using session ").append(sessionID)
							    .append(" has not previously contacted for application ")
							    .append(codigoAplicacion).toString());
							  // The session is valid, but this application never called initAccess
							  // for it.
							  theResult = DETECTED_NO_LOGIN;
							}
						}
						else  //si no existe el mapa de las aplicaciones es que está mal la entrada a la central
						{
					    theLogger.logln("LOG_TEST", new StringBuffer(String.valueOf(nombreUsuario))
					      .append(" using session ").append(sessionID)
					      .append(" has no application list").append(codigoAplicacion).toString());
						}
					}
					else if(theStatus.equals(Sentinel.DETECTED_TIME_OUT))
					{
					  if(theLogger.checkLog("LOG_TEST"))
					  theLogger.logln("LOG_TEST", new StringBuffer(String.valueOf(nombreUsuario))
					    .append(", session ").append(sessionID)
					    .append(" has timed out.").toString());
					  theResult = DETECTED_TIME_OUT; 
					}
					else if(theStatus.equals(Sentinel.DENIED_ACCESS))
					{
					  if(theLogger.checkLog("LOG_TEST"))
					  	theLogger.logln("LOG_TEST", new StringBuffer(String.valueOf(nombreUsuario))
					  	  .append(", session ").append(sessionID)
					  	  .append(" has been denied access.").toString());
					  theResult = DENIED_ACCESS;
					}
					else  //No debe ocurrir 
					{
					  if(theLogger.checkLog("LOG_TEST"))
					  	theLogger.logln("LOG_TEST", new StringBuffer(String.valueOf(nombreUsuario))
					  	  .append(", session ").append(sessionID)
					  	  .append(" has unknown status: ").append(theStatus.getName())
					  	  .append(" : ").append(theResult).toString());
					  theResult = DENIED_ACCESS;
					}
  			}
  			else  //No existe la sessión, indica que se debe de loguear, hay errores de login.
  			{
  			  // The user is known but this session id is not, which the caller should treat as a
  			  // missing login.
  			  theResult = DETECTED_NO_LOGIN;
  			  if(theLogger.checkLog("LOG_TEST"))
  			  	theLogger.logln("LOG_TEST", new StringBuffer(String.valueOf(nombreUsuario))
  			  	  .append(" had no such session:").append(sessionID).toString());
    		}
  		}
		}
		else  //No existe el mapa del usuario, por lo que debe loguearse
		{
      if(theLogger.checkLog("LOG_TEST"))
      	theLogger.logln("LOG_TEST", new StringBuffer(String.valueOf(nombreUsuario))
      	  .append(" was not in the session list.").toString());
      theResult = DETECTED_NO_LOGIN;
		}
		
		return theResult;
	}

	/**
	 * Removes the whole session, with every application in it, but only when the calling
	 * application is registered in that session; the stored status is not checked. When the last
	 * session goes, the user entry is removed too. For example, with sessions s1 and s2, logging
	 * out s1 keeps the user and logging out s2 then removes it. Results: 0 on removal,
	 * DETECTED_NO_LOGIN for an unknown user or missing session map, and DENIED_ACCESS for an
	 * unknown session id, an unregistered application or a missing application map.
	 */
	public synchronized int notifyLogout(String nombreUsuario, Map dataMap,
			String codigoAplicacion, String sessionID) throws RemoteException
	{
	  String direccionIP, userAgent;
	  
	  //Obtiene datos de información del acceso (usando el mapa de datos)
		direccionIP = (String)dataMap.get(CentralListenerData.IP_ACCESS_TAG);
		userAgent = (String)dataMap.get(CentralListenerData.USER_AGENT_TAG);
		
		if(theLogger.checkLog("LOG_TEST"))
		{
			theLogger.logln("LOG_TEST", new StringBuffer("Notification of logout ")
			  .append(nombreUsuario)
			  .append(" at ").append(direccionIP)
			  .append(" with browser ").append(userAgent)
			  .append(" using session ").append(sessionID)
			  .append(" for application ").append(codigoAplicacion).toString());
		}
		
		int theResult = DENIED_ACCESS;

		//Obtiene el mapa del usuario
		Map userMap = (Map)sessionsMap.get(nombreUsuario);
		if(userMap != null)
		{
			//Obtiene el mapa de las sessiones del usuario
			Map userSessionsMap = (Map)userMap.get(SESSION_ID_TAG);
  		if(userSessionsMap != null)
  		{
  			if(userSessionsMap.containsKey(sessionID) == true)
  			{
    			//Obtiene la información de la sessión.
    			Map sessionData = (Map)userSessionsMap.get(sessionID);
    			
					// Obtiene las aplicaciones
					Map applicationsMap = (Map)sessionData.get(APPLICATION_CODE_TAG);
					if(applicationsMap != null)
					{
						if(applicationsMap.containsKey(codigoAplicacion) == true)
						{
							if(theLogger.checkLog("LOG_TEST"))
						  	theLogger.logln("LOG_TEST", new StringBuffer(String.valueOf(nombreUsuario))
						  	  .append(" using session ")
						  	  .append(sessionID).append(" for application ")
						  	  .append(codigoAplicacion).append(" is to be logged out.").toString());
							  	
							//Aplicación encontrada, proceder a eliminar la sesión.
							//Elimina todo el contenido 
							applicationsMap.clear();
							sessionData.clear();
							userSessionsMap.remove(sessionID);
							//Si no quedan sesiones, quiere decir que el usuario ya salió
							if(userSessionsMap.isEmpty())
							{
								userSessionsMap.clear();
								userMap.clear();
								// Removing the user here means the user's next initAccess takes
								// the new-user branch again.
								sessionsMap.remove(nombreUsuario);
							}

							theResult = GRANTED_PERMISSION;							
						}
						else  //No se ha informado de la logueo de la aplicación
						{
						  theLogger.logln("LOG_TEST", new StringBuffer(String.valueOf(nombreUsuario))
						    .append(" using session ").append(sessionID)
						    .append(" has not previously contacted for application ")
						    .append(codigoAplicacion).toString());
						}
					}
					else  //si no existe el mapa de las aplicaciones es que está mal la entrada a la central
					{
				    theLogger.logln("LOG_TEST", new StringBuffer(String.valueOf(nombreUsuario))
				      .append(" using session ").append(sessionID)
				      .append(" has no application list").append(codigoAplicacion).toString());
					}
  			}
  		}
  		else  //No existe la lista de sesiones, indica que se debe de loguear, hay errores de login.
  		{
  			// Only this branch and the unknown-user branch return DETECTED_NO_LOGIN; an unknown
  			// session id under an existing session map keeps DENIED_ACCESS.
  			theResult = DETECTED_NO_LOGIN;
  			if(theLogger.checkLog("LOG_TEST"))
  				theLogger.logln("LOG_TEST", new StringBuffer(String.valueOf(nombreUsuario))
  				  .append(" had no such session:").append(sessionID).toString());
  		}
		}
		else  //No existe el mapa del usuario, por lo que debe loguearse
		{
      if(theLogger.checkLog("LOG_TEST"))
      	theLogger.logln("LOG_TEST", new StringBuffer(String.valueOf(nombreUsuario))
      	  .append(" was not in the session list.").toString());
      	
      theResult = DETECTED_NO_LOGIN;
		}
		
		return theResult;
		
	}

  /**
   * Restores the map that storeSessionsCache wrote at the last unbind. The file is deleted in the
   * finally block whether or not reading worked, so an unreadable cache is discarded rather than
   * read again at the next bind.
   */
  private void loadSessionsCache(String tempPath)
  {
  	File filedSessionsCache = new File(tempPath, SESSIONS_CACHE_FILE_NAME);
  	if(filedSessionsCache.exists() == true)
  	{
  		if(theLogger.checkLog("LOG_TEST"))
  			theLogger.logln("LOG_TEST", new StringBuffer("Loading sessions cache from ")
  			  .append(filedSessionsCache.getAbsolutePath()).toString());
  		  	  
	  	FileInputStream theFIS = null;
	  	ObjectInputStream theOIS = null;
	  	
	  	try
	  	{
	  		theFIS = new FileInputStream(filedSessionsCache);
	  		theOIS = new ObjectInputStream(theFIS);
		  	this.sessionsMap = (Map)theOIS.readObject();
	  		if(theLogger.checkLog("LOG_TEST"))
	  			theLogger.logln("LOG_TEST", new StringBuffer("Sessions cache loaded. Sessions loaded: ")
	  			  .append(sessionsMap.size()).toString());
	  		  
	  	}
	  	catch(Exception ex)
	  	{
	  		if(theLogger.checkLog("LOG_ERRORS"))
	  			theLogger.log("LOG_ERRORS", ex, "Error loading sessions cache,");
	  	}
	  	finally
	  	{
	  		if(theOIS != null)
	  		{
	  			try
	  			{
	  				// Closing the object stream also closes the file stream under it.
	  				theOIS.close();
	  			}
	  			catch(IOException e)
	  			{
	  				if(theLogger.checkLog("LOG_ERRORS"))
	  					theLogger.log("LOG_ERRORS", e, "Error while closing sessions cache OIS,");
	  			}
	  		}
	  		//El archivo siempre se elimina
	  		filedSessionsCache.delete();
	  	}
  	}
  	
  	// Whether the file was absent or reading failed, sessionsMap ends up non-null, which every
  	// access method relies on.
  	if(this.sessionsMap == null)
  	{
  		this.sessionsMap = new HashMap();
  	}
  }
  
  /**
   * Returns the live map, not a copy; changes made through it bypass this instance's lock unless
   * the caller synchronizes on the listener.
   */
  public synchronized Map getSessionsMap()
  {
  	return(sessionsMap);
  }
  

  /**
   * Serializes the whole nested map into the cache file in tempPath, replacing any file already
   * there. Every stored value must be serializable; otherwise writeObject throws an IOException,
   * which is only logged.
   */
  private synchronized void storeSessionsCache(String tempPath)
  {
  	File filedSessionsCache = new File(tempPath, SESSIONS_CACHE_FILE_NAME);
  	if(theLogger.checkLog("LOG_TEST"))
  		theLogger.logln("LOG_TEST", new StringBuffer("Saving cache at ")
  		  .append(filedSessionsCache.getAbsolutePath()).toString());
  	  
  	FileOutputStream theFOS = null;
  	ObjectOutputStream theOOS = null;
  	
  	try
  	{
  		theFOS = new FileOutputStream(filedSessionsCache);
  		theOOS = new ObjectOutputStream(theFOS);
  		theOOS.writeObject(sessionsMap);
  		
  	}
  	catch(IOException ex)
  	{
  		if(theLogger.checkLog("LOG_ERRORS"))
  			theLogger.log("LOG_ERRORS", ex, "Error saving sessions cache,");
  	}
  	finally
  	{
  		if(theOOS != null)
  		{
  			try
  			{
  				theOOS.close();
  			}
  			catch(IOException e)
  			{
  				if(theLogger.checkLog("LOG_ERRORS"))
  					theLogger.log("LOG_ERRORS", e, "Error while closing sessions cache OOS,");
  			}
  		}
  	}
  }
  
  /**
   * Empties every level from the inside out: application data, application maps, session data,
   * session maps, user maps, then the top map. It expects every user entry to hold a session map
   * and every session an application map, as the entries built by initAccess do; a null at either
   * level throws NullPointerException.
   */
  private synchronized void clearCache()
  {
    Map userMap = null;
    Map sessionData = null;
    Map applicationsMap = null;
    Map applicationData = null;
    Map userSessionsMap = null;
    
  	if(sessionsMap != null)
  	{
  		for(Iterator i = sessionsMap.keySet().iterator(); i.hasNext(); )
  		{
  			userMap = (Map)sessionsMap.get(i.next());
  			userSessionsMap = (Map)userMap.get(SESSION_ID_TAG);
	  		for(Iterator j = userSessionsMap.keySet().iterator(); j.hasNext(); )
    		{
    			sessionData = (Map)userSessionsMap.get(j.next());
    			applicationsMap = (Map)sessionData.get(APPLICATION_CODE_TAG);
		  		for(Iterator k = applicationsMap.keySet().iterator(); k.hasNext(); )
	    		{
	    			applicationData = (Map)applicationsMap.get(k.next());
	    			applicationData.clear();
	    		}
	    		applicationsMap.clear();
	    		sessionData.clear();
    		}
    		userSessionsMap.clear();
    		userMap.clear();
  		}
  	}
  	// sessionsMap is non-null for any listener created by bindListener, because loadSessionsCache
  	// always sets it.
  	sessionsMap.clear();
  }
  
  
}
