package org.daltetix.xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.daltetix.BasicOperationDescriptor;
import org.daltetix.FMOperationDescriptor;
import org.daltetix.LEAFManager;
import org.daltetix.OperationException;
import org.daltetix.XMLOperationDescriptor;
import org.daltetix.util.DataSource;

/** Generates XML by a remote call to an EJB.
* Note that the EJB must be a Session, and that it must implement the method named
* in the URL with a parameter being a Map. This map can be filled with parameters
* from the URL or the Environment (for example session attributes)
* For example, an external EAR project called simple can implement
* a class like 
* <pre>
* public class SimpleSessionBean implements SessionBean {
*	private String theName;
*	public SimpleSessionBean(){ }
*	public void ejbCreate() throws CreateException {
*		this.theName = "Simple Session Object";
*	}
*	public String getXMLString(Map params) {
*		StringBuffer outS = new StringBuffer();
*		outS.append("&lt;" + this.theName + "&gt;\n");
*		Set keyS = params.keySet();
*		outS.append("&lt;parameters&gt;\n");
*
*		for (Iterator i = keyS.iterator(); i.hasNext();) {
*			Object key = i.next();
*			Object value = params.get(key);
*			outS.append("&lt;parameter id='"+key+"'&gt;"+value+ "&lt;/parameter&gt;\n");
*		}
*		outS.append("&lt;/parameters&gt;\n");
*		
*		outS.append("&lt;/" + this.theName + "&gt;\n");
*		return outS.toString();
*	}
*	
*}
* </pre>
*   It must be bound in JNDI as 'simple'
*
*<p> It may be called like this:
* <code> &lt;XMLOperationDescriptor theSource="ejb://simple.getXMLString?param1;param2"&gt;
*   &lt;parameter name="param1" datatype="java.lang.String"&gt;RandomValue1&lt;/parameter&gt;
*  &lt;parameter name="param2" datatype="java.lang.String"&gt;RandomValue2&lt;/parameter&gt;
* &lt;/XMLOperationDescriptor&gt; </code>
* The parameters whose names start with one of the ';' separated prefixes after the '?'
* are passed to the bean, together with the environment.
* <p>
* Note that this EJB source checks first for a session stored EJB before regenerating it
* <h2> Naming </h2>
*  The JNDI Context must be supplied with one or more of the following parameters
*  in the Configuration file:<ul>
* <li>Context.INITIAL_CONTEXT_FACTORY</li>
* <li>Context.PROVIDER_URL</li>
* </ul>
* <b>Warning</b> Those parameters can be altered during runtime, but you must make sure, that
* if you alter any of them you pass <b>all at once</b>
*  
 */
 public class EJBSource implements org.daltetix.xml.XMLSource, DataSource {
    /**Utility <code>HttpSessionBindingListener</code> to store in the session
	* the EJBs already initialised
	*/
    public static final class EjbHolder implements HttpSessionBindingListener, Serializable {
        private static final long serialVersionUID = -6745322421771373456L;
        /**
         * Transient, so after a session is serialized and restored this is null. getSource treats
         * a null bean as a cache miss and looks it up through JNDI again.
         */
        private transient Object theSessionBean;// The holded SessionBean
        private String beanName;// The used name for the holding

        private EjbHolder() {
        }

        private EjbHolder(String beanName, Object theSessionBean) {
            this.beanName = beanName;
            this.theSessionBean = theSessionBean;
        }

        public Object getSessionBean() {
            return this.theSessionBean;
        }

        public void valueBound(HttpSessionBindingEvent event) {
            LEAFManager.getLogger().logln("LOG_DEBUGGING", "Session bean ", this.beanName, " stored in session");
        }

        public void valueUnbound(HttpSessionBindingEvent event) {
            // Clearing the bean means any code still holding this object sees a miss rather than a
            // bean from an ended session.
            this.theSessionBean = null;
            LEAFManager.getLogger().logln("LOG_DEBUGGING", "Session bean ", this.beanName, " removed");
        }
    }

    /**
	* Calls a remote EJB and gives it a Map with relevant information
	*
	* @param sourceURL The URL, in the form prefix + jndiName.methodName?prefix1;prefix2
	* @param request The Http Servlet Request
	* @param theContext The servlet context
	* @param theParameters The parameters given to this URL
	* @param theEnvironment More information sent to this URL
	* @param theDescriptor The operation being executing (usually an XMLOperationDescriptor)
	* @throws IOException If there is any problem evaluating the source of the URL
	* @return The result of the bean call; for an XMLOperationDescriptor, an InputStream
	* over the returned String
	*/
    public Object getSource(String sourceURL, HttpServletRequest request, ServletContext theContext, Map theParameters, Map theEnvironment, BasicOperationDescriptor theDescriptor) throws IOException {
        Context theInitialContext = null;
        String inicioURL = this.getPreffix();// ejb:// or ejbhb://

        // Only the scheme is compared case-insensitively. The rest is parsed from the URL as
        // given.
        if (!sourceURL.toLowerCase().startsWith(inicioURL)) {
            throw new IOException("EJBSource just handles sources starting with '" + inicioURL + "'");
        } else {
            String jndiName, ejbMethodName;
            String[] prefixesArray = null;
            // Boolean.valueOf gives false for a missing attribute or any text but "true" in any
            // case.
            boolean cutPreffixes = Boolean.valueOf((String)request.getAttribute("CUT_PREFFIX"));
            int finalJndiID, initJndiID;

            try {
                finalJndiID = sourceURL.lastIndexOf(".");
                initJndiID = inicioURL.length();
                if (finalJndiID < initJndiID)
                    throw new OperationException(
                        "Bad source URL: " + sourceURL + "(finalJndiID < initJndiID): (" + finalJndiID + " < " + initJndiID + ")");
                jndiName = sourceURL.substring(inicioURL.length(), finalJndiID);
                initJndiID = finalJndiID + 1; // The beginning of the ejbMethodName

                LEAFManager.getLogger().logln("LOG_DEBUGGING", "jndiName: ", jndiName);
                List prefixesList;
                int finalCallName = sourceURL.lastIndexOf("?");

                //The ? is optional. If it does not exist,
                //the method name runs to the end of the string
                if (finalCallName != -1) {
                    String prefixes = sourceURL.substring(finalCallName + 1);
                    // StringTokenizer skips empty tokens, so "?p1;;p2" yields two prefixes and a
                    // bare trailing '?' yields none.
                    StringTokenizer prefixesST = new StringTokenizer(prefixes, ";");
                    prefixesList = new ArrayList(prefixesST.countTokens());

                    while (prefixesST.hasMoreTokens())
                        prefixesList.add(prefixesST.nextToken());
                    ejbMethodName = sourceURL.substring(finalJndiID + 1, finalCallName);
                } else {
                    prefixesList = new ArrayList();
                    ejbMethodName = sourceURL.substring(finalJndiID + 1);
                }

                LEAFManager.getLogger().logln("LOG_DEBUGGING", "ejbMethodName: ", ejbMethodName);

                // The check uses the trimmed value, but the value is added untrimmed, so
                // surrounding spaces become part of the prefix.
                if (request.getAttribute("DEFAULT_PREFFIX") != null
                        && ((String)request.getAttribute("DEFAULT_PREFFIX")).trim().length() > 0)
                    prefixesList.add((String)request.getAttribute("DEFAULT_PREFFIX"));

                prefixesArray = new String[prefixesList.size()];
                prefixesList.toArray(prefixesArray);
            } catch (Exception e) {
                IOException theEx = new IOException("Invalid URL: " + sourceURL);
                theEx.initCause(e);
                throw theEx;
            }

            try {
                // Passing true creates a session when none exists, so the bean can be cached from
                // the first call onward.
                HttpSession theSession = request.getSession(true);
                EjbHolder theHolder = null;
                //The name of the holding session object is exacly the jndiName
                String holderName = jndiName;

                // A cached bean is read only from a session that is new or whose requested id is
                // still valid. The same test guards the store below.
                if (theSession != null && (theSession.isNew() || request.isRequestedSessionIdValid()))
                    theHolder = (EjbHolder)theSession.getAttribute(holderName);

                Object ejbInstance;

                if (theHolder != null && theHolder.getSessionBean() != null) {
                    ejbInstance = theHolder.getSessionBean();
                    LEAFManager.getLogger().logln("LOG_DEBUGGING", "Session bean ", holderName, " recovered from session");
                } else {
                    // Setting the holder to null also discards a holder whose bean was cleared, so
                    // the store after the call replaces it with a fresh one.
                    theHolder = null;
                    // A copy of the system properties, so that the values of one operation reach
                    // only its own lookup, not the JVM's nor another request's.
                    Properties theProperties = (Properties) System.getProperties().clone();

                    //Set the properties from the theParameters table
                    if (theParameters.get("Context.INITIAL_CONTEXT_FACTORY") != null) {
                        theProperties.put(Context.INITIAL_CONTEXT_FACTORY, theParameters.get("Context.INITIAL_CONTEXT_FACTORY"));
                        LEAFManager.getLogger().logln("LOG_DEBUGGING", "Context.INITIAL_CONTEXT_FACTORY: ", theParameters.get("Context.INITIAL_CONTEXT_FACTORY").toString());
                    }

                    if (theParameters.get("Context.PROVIDER_URL") != null) {
                        theProperties.put(Context.PROVIDER_URL, theParameters.get("Context.PROVIDER_URL"));
                        LEAFManager.getLogger().logln("LOG_DEBUGGING", "Context.PROVIDER_URL: ", theParameters.get("Context.PROVIDER_URL").toString());
                    }

                    theInitialContext = new InitialContext(theProperties);

                    if (theInitialContext == null)
                        throw new IOException("Initial context not found when accesing source:" + sourceURL);

                    ejbInstance = theInitialContext.lookup(jndiName);
                    theInitialContext.close();

                    if (ejbInstance == null)
                        throw new IOException("EJB not found (" + jndiName + ") when accesing source:" + sourceURL);

                    LEAFManager.getLogger().logln("LOG_DEBUGGING", "Session bean ", holderName, " accessed through JNDI");
                }

                //signature is java.util.Map by default
                //or java.util.Map and SessionFactory for EJBHibernateSource
                Class[] classArgs = this.getArgumentsClasses();
                //The method name will be ejbMethodName
                Method execMethod = ejbInstance.getClass().getMethod(ejbMethodName, classArgs);

                Map param = new HashMap();

                // Environment entries are added after the prefixed parameters, so an environment
                // key replaces a parameter passed under the same name.
                this.addParameters(prefixesArray, cutPreffixes, theParameters, param);
                param.putAll(theEnvironment);

                //In EJBSource it is just the Map
                //In EJBHibernateSource it´s first Map and then SessionFactory
                Object[] args = this.getArguments(param, request, theContext, theParameters, theEnvironment, theDescriptor);
                Object theResult = null;

                if (theDescriptor instanceof XMLOperationDescriptor) {
                    // For XML descriptors the bean method must return a String. It is turned into
                    // bytes with the platform default charset.
                    String answerString = (String)execMethod.invoke(ejbInstance, args);

                    theResult = new ByteArrayInputStream(answerString.getBytes());
                } else // with a FMOperationDescriptor, doesn´t get back a String, but an Object
                    theResult = execMethod.invoke(ejbInstance, args);

                // The bean is stored only after a successful call, and only when no cached holder
                // was reused. A lookup whose call throws is never cached.
                if (theHolder == null && theSession != null && (theSession.isNew() || request.isRequestedSessionIdValid()))
                    theSession.setAttribute(holderName, new EjbHolder(holderName, ejbInstance));

                return theResult;
            } catch (NamingException ne) {
                IOException theEx = new IOException("Error accesing bean at " + jndiName + ": " + ne.getMessage());
                theEx.initCause(ne);
                throw theEx;
            } catch (NoSuchMethodException nsm) {
                IOException theEx = new IOException("Bean does not have such method " + ejbMethodName + "(Map): " + nsm.getMessage());
                theEx.initCause(nsm);
                throw theEx;
            } catch (IllegalAccessException nam) {
                IOException theEx = new IOException("Method" + ejbMethodName + " cannot be accesed: " + nam.getMessage());
                theEx.initCause(nam);
                throw theEx;
            } catch (InvocationTargetException inm) {
                IOException theEx = new IOException("Error calling " + ejbMethodName + " on bean " + jndiName + ": " +
                                                                      inm.getTargetException().getMessage());
                theEx.initCause(inm);
                throw theEx;
            }
        }
    }

    /** Utility to from the table of parameters passed to the EJB Source, transfers to an args
	* map those paramaters that match the prefixesArray
	*/
    private void addParameters(String[] prefixesArray, boolean cutPreffixes, Map theParameters, Map theArgs) {
        if ((prefixesArray != null) && (theParameters != null)) {
            //Get the parameters referred to on the running process
            Iterator paramList = theParameters.entrySet().iterator();

            while (paramList.hasNext()) {
                Map.Entry anEntry = (Map.Entry)paramList.next();
                // Parameter keys must be Strings; any other key type fails the cast.
                String paramName = (String)anEntry.getKey();
                Object paramValue = anEntry.getValue();

                // A parameter is copied once for each matching prefix. With cutting, overlapping
                // prefixes such as "a" and "ab" put "abx" in twice, as "bx" and "x".
                for (int p = 0; p < prefixesArray.length; p++) {
                    // "*" matches every name, and entries with null values are never passed.
                    if ((paramName.startsWith(prefixesArray[p]) || prefixesArray[p].equals("*")) && paramValue != null) {
                        String passedName;

                        // "*" is never cut. With prefix "ord_", the parameter "ord_id" is passed
                        // as "id" when cutting and as "ord_id" otherwise.
                        if (cutPreffixes && !prefixesArray[p].equals("*"))
                            passedName = paramName.substring(prefixesArray[p].length());
                        else
                            passedName = paramName;

                        theArgs.put(passedName, paramValue);
                    }
                }
            }
        }
    }

    /** Accesses a remote EJB to get the XML document
	* @param xmlSourceURL The URL of the bean and method to call
	* @param request The Http Servlet Request
	* @param theContext The servlet context
	* @param theParameters The parameters given to this URL
	* @param theEnvironment More information sent to this URL
	* @param theDescriptor The operation being executing (usually an XMLOperationDescriptor)
	* @throws IOException If there is any problem evaluating the source of the URL
	* @return A stream over the String returned by the bean
	*/
    public InputStream getXMLSource(String xmlSourceURL, HttpServletRequest request, ServletContext theContext, Map theParameters, Map theEnvironment, XMLOperationDescriptor theDescriptor) throws IOException {
        // The cast holds because an XMLOperationDescriptor makes getSource return a
        // ByteArrayInputStream.
        return (InputStream)this.getSource(xmlSourceURL, request, theContext, theParameters, theEnvironment, theDescriptor);
    }
    
    /** Accesses a remote EJB to get a data object
	* @param dataSourceURL The URL of the bean and method to call
	* @param request The Http Servlet Request
	* @param theContext The servlet context
	* @param theParameters The parameters given to this URL
	* @param theEnvironment More information sent to this URL
	* @param theDescriptor The operation being executing
	* @throws IOException If there is any problem evaluating the source of the URL
	* @return The object returned by the bean
	*/
    public Object getDataSource(String dataSourceURL, HttpServletRequest request, ServletContext theContext, Map theParameters, Map theEnvironment, FMOperationDescriptor theDescriptor) throws IOException {
        return this.getSource(dataSourceURL, request, theContext, theParameters, theEnvironment, theDescriptor);
    }
    

    /** Nothing to close, do nothing */
    public void closeXMLSource(String xmlSourceURL, HttpServletRequest request, ServletContext theContext, Map theParameters, Map theEnvironment, XMLOperationDescriptor theDescriptor) throws IOException {
        // Nothing to close
    }

    /** Nothing to close, do nothing */
    public void closeDataSource(String dataSourceURL, HttpServletRequest request, ServletContext theContext, Map theParameters, Map theEnvironment, FMOperationDescriptor theDescriptor) throws IOException {
        // Nothing to close
    }
    
    
    /**@return ejb://
      */
    protected String getPreffix(){
        return "ejb://";
    }
    
    /**@return an array with a single java.util.Map in it. 
    * <b>NOTE</b><i> It follows that this call does not need
    * an ServletContext (or Hibernate Session Factory)</i> */
    protected Class[] getArgumentsClasses(){
        // Subclasses overriding this must override getArguments to match in count and order.
        return new Class[] {java.util.Map.class};
    }
    
    /** @return The parameters to pass to the method, a single Map.
    * <b>NOTE</b><i> It follows that this call does not need
    * an ServletContext (or Hibernate Session Factory)</i> */
    protected Object[] getArguments(Map param, HttpServletRequest request, ServletContext theContext, Map theParameters, Map theEnvironment, BasicOperationDescriptor theDescriptor) throws java.io.IOException {
        // The single element must line up with getArgumentsClasses.
        return new Object[] {param};
    }
}
