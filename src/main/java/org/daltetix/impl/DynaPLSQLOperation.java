package org.daltetix.impl;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.daltetix.LEAFManager;
import org.daltetix.OperationException;
import org.daltetix.XMLOperation;
import org.daltetix.XMLOperationDescriptor;

/**
 * Operación XML cuyas fuentes terminadas en
 * <code>REPLACE_PLSQL_SOURCE</code> se completan con lo escrito por el
 * usuario después del nombre de la operación (el <i>path info</i> de la
 * petición).
 */

public class DynaPLSQLOperation extends XMLOperation {

	private static final long serialVersionUID = -8610220680222784556L;

	public static final String REPLACE_PLSQL_SOURCE_TAG = "REPLACE_PLSQL_SOURCE";

	/**
	 * Reemplaza el patrón <code>REPLACE_PLSQL_SOURCE</code> al final de las
	 * fuentes XML del descriptor por el <i>path info</i> de la petición y deja
	 * el resultado en el atributo <code>XML_SOURCES</code>.
	 */

	@Override
	protected void _setParameters(XMLOperationDescriptor theDescriptor,HttpServletRequest request, ServletContext theContext)
	throws OperationException{
		String plsqlSource = request.getPathInfo();
		theLogger.logln("LOG_DEBUGGING","plsqlSource:",plsqlSource);
		try {
			
			String tempXMLSources[] = theDescriptor.getXmlSources();
			for(int i=0;i<tempXMLSources.length;i++){
				if( tempXMLSources[i].endsWith(DynaPLSQLOperation.REPLACE_PLSQL_SOURCE_TAG) ){
					// Se elimina también el carácter que precede al patrón
					String temp = tempXMLSources[i].substring(0, tempXMLSources[i].lastIndexOf(
							DynaPLSQLOperation.REPLACE_PLSQL_SOURCE_TAG)-1 );
	
					temp = temp + plsqlSource;
					
					tempXMLSources[i] = temp;
					theLogger.logln("LOG_DEBUGGING"," tempXMLSources[i]:",tempXMLSources[i]);
				}
			}
			request.setAttribute("XML_SOURCES", tempXMLSources );
			
		} catch (Exception e) {
			LEAFManager.getLogger().log("LOG_ERRORS", e, "Error replacing XML source ");
			e.printStackTrace();
		}

		super._setParameters(theDescriptor, request, theContext);
	}
}
