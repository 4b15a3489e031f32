package org.daltetix.impl;

import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.daltetix.LEAFManager;
import org.daltetix.NotCoherentPropertiesException;
import org.daltetix.security.Domain;
import org.daltetix.security.ServiceRequest;
import org.daltetix.util.XMLDocumentLoader;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A security policy that grants or denies access depending on the IP address of the user.
 * The filter rules are read from an XML file with ALLOW/DENY elements.<br>
 * It accepts the following properties:
 * <Parameters>
 *   <Parameter name="XML_FILE_NAME" value="/WEB-INF/leafIPFilterSecurityFile.xml" /> &lt;- XML file with the filter rules (required)
 *   <Parameter name="DEFAULT_RETURN" value="TRUE" /> &lt;- IF there is no filter specified this is the retVal for grantPermission()
 *   <Parameter name="DOMAIN" value="IP_FILTERED" /> &lt;- optional, defaults to "IP_FILTERED"
 * </Parameters>
 */
public class IPFilterSecurityPolicy extends SimpleSecurityPolicy{
	private static final long serialVersionUID = -8587229112902158284L;

	IPFilter theFilter;

	@Override
	public void activate(ServletContext theContext)
			throws NotCoherentPropertiesException {
		super.activate(theContext);
		String fileName = getProperty("XML_FILE_NAME");
		if (fileName != null && fileName.trim().length()!= 0){
			// The file name is resolved relative to the descriptor before loading.
			fileName = getDescriptor().getRelativePath(fileName, false);
			String nombre;			
			try {
				XMLDocumentLoader theLoader = LEAFManager.getXMLDocumentLoader();
				Properties theParameters = new Properties();
				// Every policy property is passed to the document loader as a parameter.
				for (Enumeration e = getPropertiesNames(); e.hasMoreElements(); ){
					nombre = (String) e.nextElement();
					theParameters.setProperty(nombre , getProperty(nombre)); 
				}
				Document doc = theLoader.getDocument(fileName, theContext, theParameters);
				Element raiz = doc.getDocumentElement();
				Element theFilterElement;
				// The first ALLOW anywhere in the document wins over any DENY. DENY is used only
				// when there is no ALLOW.
				if (raiz.getElementsByTagName("ALLOW").getLength() > 0 )
					theFilterElement = (Element) raiz.getElementsByTagName("ALLOW").item(0);
				else
					theFilterElement = (Element) raiz.getElementsByTagName("DENY").item(0);
				// A file without ALLOW or DENY gives no filter: DEFAULT_RETURN decides.
				if (theFilterElement != null)
					theFilter = new IPFilter(theFilterElement, theLogger, theContext);
			} catch (Throwable t) {
				theLogger.log("LOG_ERRORS", t, "Error");
				throw new NotCoherentPropertiesException("The IP filter rules of " + fileName + " could not be read.", t);
			}
		}
		else
			throw new NotCoherentPropertiesException("XML_FILE_NAME must be specified.");
	}

	@Override
	public Domain _getDomain(ServletContext theContext,
			HttpServletRequest request) {
		// Without a DOMAIN property, every request gets the domain "IP_FILTERED".
		if (getProperty("DOMAIN") != null)
			return new Domain(getProperty("DOMAIN"));
		else
			return new Domain("IP_FILTERED");
	}

	/**
	 * Grants the permission. The IP of the User is checked against the IP Filter of this security policy.
	 */
	@Override
	public boolean grantPermission(ServiceRequest theServiceRequest) {
		// With no filter, Boolean.valueOf yields true only for "true" in any case. A missing or
		// other DEFAULT_RETURN value denies access.
		if (theFilter != null)
			return theFilter.letsIPPass(theServiceRequest.getUserIPAddress(), theLogger);
		else
			return Boolean.valueOf(getProperty("DEFAULT_RETURN")).booleanValue();
	}

}
