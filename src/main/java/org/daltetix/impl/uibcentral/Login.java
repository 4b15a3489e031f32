/*
 * Handles the XML response of a login operation. When the document holds exactly one LOGIN
 * element, it builds the user's privilege list from it, registers the access with the
 * CentralListener bound on the local host, packs the session data into an encoded token and
 * forwards to a redirect page. A single NO_LOGIN element instead hands the rewound source to the
 * inherited processing. The LOGIN_PAGE request parameter is required up front and becomes the
 * redirect target.
 */
package org.daltetix.impl.uibcentral;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.rmi.Naming;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.mail.internet.MimeUtility;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

import org.daltetix.LEAFManager;
import org.daltetix.OperationException;
import org.daltetix.XMLOperation;
import org.daltetix.XMLOperationDescriptor;
import org.daltetix.security.Action;
import org.daltetix.security.Domain;
import org.daltetix.security.LOPUnit;
import org.daltetix.security.ListOfPrivileges;
import org.daltetix.security.Sentinel;
import org.daltetix.security.ServiceRequest;
import org.daltetix.security.User;
import org.daltetix.util.XMLDocumentLoader;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Login extends XMLOperation {
	private static final long serialVersionUID = -2808758310287155073L;

	protected void _processXML(StreamSource xmlSource,XMLOperationDescriptor theXMLOperationDescriptor,
			HttpServletRequest request,HttpServletResponse response,ServletContext theContext,Map theParameters,Map theEnvironment) throws TransformerException,IOException,OperationException {
		XMLDocumentLoader theLoader=(LEAFManager.getXMLDocumentLoader());
		// Checked outside the try, so a missing parameter surfaces as its own OperationException
		// rather than as the generic XML error.
		String redirectString=request.getParameter(Sentinel.LOGIN_PAGE.getName());
		if(redirectString==null) {
			throw(new OperationException(Sentinel.LOGIN_PAGE.getName()+" parameter is mandatory."));
		}
		try {
			Document doc=theLoader.getDocument(xmlSource.getInputStream());
			Element raiz=doc.getDocumentElement();
			
			NodeList loginList=raiz.getElementsByTagName("LOGIN");
			NodeList nologinList=raiz.getElementsByTagName("NO_LOGIN");
			
			// getElementsByTagName searches all descendants, so a nested LOGIN also counts; zero
			// LOGIN elements, or two, fall through to the NO_LOGIN check.
			if(loginList.getLength()==1) {
				Element loginElement=(Element)loginList.item(0);
				String sessionID=request.getSession().getId();
				String applicationCode=loginElement.getAttribute("ApplicationCode");

				// Only the first ListOfPrivileges is used; if there is none, item(0) is null and
				// the resulting NullPointerException ends in the generic XML error below.
				Element ListOfPrivilegesNode=(Element)loginElement.getElementsByTagName("ListOfPrivileges").item(0);
				User theUser=((ServiceRequest)request.getAttribute("theServiceRequest")).getUser();
				ListOfPrivileges userLOP=new ListOfPrivileges(theUser);
				NodeList lopUnitsList=ListOfPrivilegesNode.getElementsByTagName("LOPUnit");
				for(int i=0;i<lopUnitsList.getLength();i++) {
					Element lopUnitElement=(Element)lopUnitsList.item(i);
					Element domainElement=(Element)lopUnitElement.getElementsByTagName("Domain").item(0);
					// Boolean.valueOf is true only for the text true in any letter case; a missing
					// attribute reads as an empty string and so gives false.
					boolean mAAllowed=(Boolean.valueOf(domainElement.getAttribute("multipleAccess"))).booleanValue();
					
					Domain theDomain=new Domain(domainElement.getAttribute("name"),domainElement.getAttribute("description"),mAAllowed);
					LOPUnit theLOPUnit=new LOPUnit(theDomain);
					NodeList actionList=lopUnitElement.getElementsByTagName("Action");
					for(int j=0;j<actionList.getLength();j++) {
						Element actionElement=(Element)actionList.item(j);
						Action theAction=new Action(actionElement.getAttribute("name"),actionElement.getAttribute("description"));
						// Each Action is its own key, so the unit holds a set of actions.
						theLOPUnit.put(theAction,theAction);
					}
					userLOP.put(theDomain,theLOPUnit);
				}
				
				// The listener is looked up under CentralListenerSCI in the registry at this
				// host's address; the same name is kept in the proxy for later re-lookup.
				String centralListenerAddress="//"+InetAddress.getLocalHost().getHostAddress()+"/"+"CentralListenerSCI";
				CentralListener theListener;
				CentralListenerProxy theListenerProxy;
				try {
					theListener=(CentralListener) Naming.lookup(centralListenerAddress);
					if(theListener==null) {
						throw(new OperationException("No hay ningun CentralListener escuchando en"+centralListenerAddress));
					}
					theListenerProxy=new CentralListenerProxy(theListener,centralListenerAddress);
				}
				catch(Throwable t) {
					throw(new OperationException("No se pudo obtener el CentralListener:",t));
				}
				try {
					Map dataMap=new HashMap();
					dataMap.put("IP_ACCESS",theEnvironment.get("REMOTE_ADDR"));
					dataMap.put("USER_AGENT",request.getHeader("User-Agent"));					
					// The direct reference is called here, not the proxy, so a refused connection
					// at this point is not retried.
					theListener.initAccess(userLOP.getUser().getName(),dataMap,applicationCode,sessionID);
				}
				catch(Throwable t) {
					throw(new OperationException("No se pudo inicializar el acceso:",t));
				}

				// Session data is serialized, gzipped and base64-encoded for the redirect page
				ByteArrayOutputStream theBAOS=(new ByteArrayOutputStream());
				theBAOS.reset();
				OutputStream encodedOS=MimeUtility.encode(theBAOS,"base64");
				GZIPOutputStream theGZOS=new GZIPOutputStream(encodedOS);
				ObjectOutputStream theOOS=new ObjectOutputStream(theGZOS);
				try {
					// Whatever decodes the token must read these four objects in this same order.
					theOOS.writeObject(sessionID);
					theOOS.writeObject(applicationCode);
					theOOS.writeObject(userLOP);
					theOOS.writeObject(theListenerProxy);
				}
				finally {
					// Closing the outermost stream closes the whole chain, which writes the gzip
					// trailer and the final base64 bytes into theBAOS; reading it before this
					// point would give an incomplete token.
					theOOS.close();
				}
				request.setAttribute("leaf_uibcentral_action",redirectString);
				request.setAttribute("leaf_uibcentral_login",theBAOS.toString());
				request.getRequestDispatcher("/jsp/redirect.jsp").forward(request,response);
			}
			else {
				if(nologinList.getLength()==1) {
					// Parsing consumed the stream, so it is rewound for the inherited processing
					// to read it again; this relies on the stream supporting reset.
					xmlSource.getInputStream().reset();
					super._processXML(xmlSource,theXMLOperationDescriptor,request,response,theContext,theParameters,theEnvironment);
				}
				else {
					throw(new OperationException("La respuesta XML es incorrecta. Node does not containt 1 LOGIN node."));
				}
			}
		}
		catch(Exception e) {
			// Every exception raised inside the try, including the OperationExceptions from the
			// listener lookup and the access call, is logged when production logging is on and
			// rewrapped with the incorrect-XML message, keeping the original as its cause.
			if(theLogger.checkLog("LOG_PRODUCTION")) { 
				theLogger.log("LOG_PRODUCTION",e,"No se pudo realizar el Login");
			}
			throw(new OperationException("La respuesta XML es incorrecta.",e));
		}
	}
}
