package org.daltetix.impl;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.daltetix.OperationException;
import org.daltetix.XMLOperation;
import org.daltetix.XMLOperationDescriptor;

/**
 * This operation keeps and removes parameters in a status map attached to the HttpSession.<BR/>
 * It uses the properties:
 * <UL>
 *    <LI><TT>PREFIXES_TO_STORE</TT> prefixes (separated by ';') of request parameters that must be kept in the session </LI>
 *    <LI><TT>PREFIXES_TO_DELETE</TT> prefixes (separated by ';') of attributes that must be removed from the session </LI>
 * </UL>
 * All values kept in the status map are added to the request as attributes (if they are not already request parameters) so they are available for the following operation to be used.
 *
 */
public class SessionStateHandler extends XMLOperation
{
	/**
	 * Property that holds the prefixes to be stored in the session map after processing parameters.
	 * Use ';' to separate multiple prefixes
	 */
	public static final String PREFIXES_TO_STORE_PROPERTY="PREFIXES_TO_STORE";
	/**
	 * Property that holds the prefixes to be removed from the session map before processing parameters.
	 * Use ';' to separate multiple prefixes
	 */
	public static final String PREFIXES_TO_DELETE_PROPERTY="PREFIXES_TO_DELETE";
	/**
	 * This is the name of the Map paramater as stored in the <CODE>HttpSession</CODE> object 
	 */
	private static final String STATUS_MAP_NAME="org.daltetix.impl.SessionStateHandler.StatusMap";
	private static final long serialVersionUID = 1263429737686374142L;

	@Override
	protected void _setParameters(
			XMLOperationDescriptor theDescriptor,
			HttpServletRequest request, ServletContext theContext)
			throws OperationException 
	{
		super._setParameters(theDescriptor, request, theContext);
		HttpSession theSession=request.getSession();
		theLogger.logln("LOG_TEST", "SessionStateHandler: Processing status. ");
		synchronized(theSession)
		{
			//Check for the status parameter map within the session. If it does not exist it must be created and set as a param in the session.
			Map statusMap=(Map)theSession.getAttribute(STATUS_MAP_NAME);
			if(statusMap==null)
			{
				statusMap=new HashMap();
				theSession.setAttribute(STATUS_MAP_NAME, statusMap);
			}
			/***************************************************************************************/
			/* 1- First REMOVE information from the Status Map that shall be removed               */
			/***************************************************************************************/
			//Check for the attributes names to be removed from the Status Map      
			//The keys are copied to an array so the map can be modified while iterating
			Object [] theKeys=statusMap.keySet().toArray();
			String preffixesToRemoveProp=getProperty(PREFIXES_TO_DELETE_PROPERTY);
			if(preffixesToRemoveProp!=null)
			{
				String [] thePreffixes=preffixesToRemoveProp.split(";");
				for(int k=0; k<theKeys.length; k++)
				{
					String name=(String)theKeys[k];
					for(int i=0; i<thePreffixes.length; i++)
					{
						if(name.startsWith(thePreffixes[i])||thePreffixes[i].equals("*"))
						{
							theLogger.logln("LOG_TEST", "SessionStateHandler: Removing attribute from status: ", name);
							statusMap.remove(name);
							break;
						}
					}
				}
			}

			/***************************************************************************************/
			/* 2- Add the parameters to the request which has been already set                     */
			/***************************************************************************************/
			//2.1- Take every keySet element of the Status Map and add to the ServletRequest if it was not informed in the current request.
			theKeys=statusMap.keySet().toArray();
			for(int k=0; k<theKeys.length; k++)
			{
				String keyName=(String)theKeys[k];
				boolean includeIt=true;
				java.util.Enumeration e=request.getParameterNames();
				while(e.hasMoreElements()) //TODO This is O(n*m). For large m-> It must be optimized. e.g. Map instead of Enumeration
				{
					String paramName=(String)e.nextElement();
					if(paramName.equals(keyName))
						includeIt=false; //we have a parameter already set in the current request
				}
				if(includeIt)
				{
					theLogger.logln("LOG_TEST", "SessionStateHandler: Adding atribute to request: ", keyName);
					request.setAttribute(keyName, statusMap.get(keyName));
				}
			}
			
			/***************************************************************************************/
			/* 3- Save the parameters from the current request                                     */
			/***************************************************************************************/
			//3.1- Check if the session must keep values from the Request
			String preffixesToAddProp=getProperty(PREFIXES_TO_STORE_PROPERTY);
			if(preffixesToAddProp!=null)
			{
				String [] thePreffixes=preffixesToAddProp.split(";");
				//In HttpServletRequest any parameter name is a String, so no casting problem
				java.util.Enumeration e=request.getParameterNames();
				while(e.hasMoreElements())
				{
					String name=(String)e.nextElement();
					for(int i=0; i<thePreffixes.length; i++)
					{
						if(name.startsWith(thePreffixes[i])||thePreffixes[i].equals("*"))
						{
							theLogger.logln("LOG_TEST", "SessionStateHandler: Adding attribute from status: ", name);
							statusMap.put(name, request.getParameter(name));
							break;
						}
					}
				}
			}
		}
	}
}
