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

import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.hibernate.SessionFactory;
import org.daltetix.BasicOperationDescriptor;
import org.daltetix.LEAFManager;
import org.daltetix.OperationException;
import org.daltetix.XMLOperationDescriptor;
import org.daltetix.security.Sentinel;
import org.daltetix.security.ServiceRequest;

/**
 * An XMLSource implementation to access EJB session beans, that in turn
 * use Hibernate to manage access to databases.
 * <p>Sources are given with URLs like this:
 * <p><i>gejbhb://jndiHome/ejbJndiName|className.methodName?prefix1;prefix2</i>
 * <p>That URL is used in the following way:
 *<p><ul>
 *<li><i>jndiHome</i> -> looked up under java:comp/env/ to obtain the JNDI context</li>
 *<li><i>ejbJndiName</i> -> the name of the EJB home within that context. Its create() method is used to obtain the session bean</li>
 *<li><i>className.methodName</i> -> the class name and method name passed to the executeClass method of the bean</li>
 *<li><i>prefix1;prefix2</i> -> the prefixes selecting the parameters passed to the bean ("*" selects all of them). The request attribute DEFAULT_PREFFIX adds one more prefix, and the request attribute CUT_PREFFIX set to "true" strips the prefix from the passed names</li>
 *</ul>
 *<p>The session bean should implement: <br>
 * public Object executeClass(Map parameters, SessionFactory factory, String className, String methodName);<br>
 * When the operation descriptor is an XMLOperationDescriptor that method must return a String.
 *<p>The Map passed holds the selected parameters, all the values of theEnvironment and, when available in the request, theServiceRequest and LEAF_SECURITY_RESULT.
 *<p>The parameters 'Context.INITIAL_CONTEXT_FACTORY' and 'Context.PROVIDER_URL', when given, are put into a copy of the System properties used to build the InitialContext. If not, the values already in the System properties are used.
 *<p>The created bean is kept in the HTTP session and removed when it is unbound from it.
 *
 *@see org.daltetix.xml.GenericEJBPlSqlSource
 */
public class GenericEJBHBSource implements XMLSource {
    
    /*
     * Keeps the session bean in the HTTP session and removes it when unbound
     */
    public static final class EjbHolder implements HttpSessionBindingListener, Serializable {
        private static final long serialVersionUID = -4039914813197861307L;
        private transient Object theSessionBean;
        private String beanName;
        
        /**
         * private no-argument constructor
         */
        private EjbHolder() {
        }
        
        /**
         * the holder constructor
         * 
         * @param name
         * @param theSessionBean
         */
        private EjbHolder(String name, Object theSessionBean) {
            this.beanName = name;
            this.theSessionBean = theSessionBean;
        }
        
        public Object getSessionBean() {
            return theSessionBean;
        }
        
        /* (non-Javadoc)
         * @see javax.servlet.http.HttpSessionBindingListener#valueBound(javax.servlet.http.HttpSessionBindingEvent)
         */
        @Override
        public void valueBound(HttpSessionBindingEvent event) {
            LEAFManager.getLogger().logln("LOG_DEBUGGING", "Session bean ", this.beanName, " stored in session");
        }
        
        /* (non-Javadoc)
         * @see javax.servlet.http.HttpSessionBindingListener#valueUnbound(javax.servlet.http.HttpSessionBindingEvent)
         */
        @Override
        public void valueUnbound(HttpSessionBindingEvent event) {
            try {
                if (theSessionBean != null) {
                    if (EJBLocalObject.class.isInstance(theSessionBean)) {
                        ((EJBLocalObject) theSessionBean).remove();
                    } else {
                        ((EJBObject) theSessionBean).remove();
                    }
                }
                LEAFManager.getLogger().logln("LOG_DEBUGGING", "Session bean ", this.beanName, " removed");
            } catch (Exception e) {
                LEAFManager.getLogger().log("LOG_ERRORS", e, "Error removing session bean instance (", this.beanName, ")");
            } finally {
                theSessionBean = null;
            }
        }
    }
    
    /**
     * Connects to the source specified and returns the data obtained from there
     * @param sourceURL URL to guess what to access
     * @param request HttpServletRequest object for the request calling for this source (in case you need special handling based on web parameters)
     * @param theContext the ServletContext object for this web application
     * @param theParameters the Map of Strings containing system parameters to pass to the data sources handlers.
     * @param theEnvironment the Map of Strings containing utility or inner application parameters to pass to the data sources handlers.
     * @param theDescriptor the BasicOperationDescriptor describing the operation requesting the source
     * @return the Object that actually represents the data to use. For an XMLOperationDescriptor it is an InputStream.
     * @throws IOException while opening the given URL.
     */
    public Object getSource(String sourceURL, HttpServletRequest request, ServletContext theContext, Map theParameters, Map theEnvironment, BasicOperationDescriptor theDescriptor) throws IOException {
        Context theInitialContext = null;
        String inicioURL = getPreffix();
        // Only the prefix is compared case-insensitively, and the rest of the URL keeps its case.
        // The offsets below use the prefix length, which is the same in either case.
        if (!sourceURL.toLowerCase().startsWith(inicioURL)) {
            throw new IOException("EJBSource just handles sources starting with '" + inicioURL + "'");
        }
        String ejbMethodName = "executeClass"; //method you SHOULD implement
        String[] prefixesArray = null;
        // Boolean.valueOf gives true only for "true", ignoring case. A missing attribute gives
        // false.
        boolean cutPreffixes = Boolean.valueOf((String) request.getAttribute("CUT_PREFFIX")).booleanValue();
        String jndiHome, ejbHomeName, hbMethodName;
        try {
            //Here we start the process of guessing 
            int finalJndiID = sourceURL.indexOf("/", inicioURL.length());
            // jndiName
            int initEJBHomeName = inicioURL.length();
            // Only the first '/' after the prefix splits, so further slashes stay in the EJB home
            // name.
            if (finalJndiID != -1) {
                jndiHome = "java:comp/env/" + sourceURL.substring(inicioURL.length(), finalJndiID);
                initEJBHomeName = finalJndiID + 1;
            } else {
                // Without a '/', the home name starts right after the prefix and the JNDI lookup
                // uses an empty name, which returns a context for the initial context itself.
                jndiHome = "";
            }
            LEAFManager.getLogger().logln("LOG_DEBUGGING", "jndiHome: ", jndiHome);
            //EJB HomeName
            int finalEjbClass = sourceURL.lastIndexOf("|");
            // The last '|' splits, so a '|' inside the home name is kept.
            if (finalEjbClass == -1) {
                throw new OperationException("Ejb separator '|' not specified in source:" + sourceURL);
            }
            ejbHomeName = sourceURL.substring(initEJBHomeName, finalEjbClass);
            LEAFManager.getLogger().logln("LOG_DEBUGGING", "EjbHomeName: ", ejbHomeName);
            //FunctionCalled for EJB Execution Class
            int finalCallName = sourceURL.lastIndexOf("?");
            List prefixesList; 
            // A '?' placed before the '|' makes substring throw, which is reported as an invalid
            // URL.
            if (finalCallName != -1) {
                hbMethodName = sourceURL.substring(finalEjbClass+1, finalCallName);
                //Set the prefixesList
                String prefixes = sourceURL.substring(finalCallName+1);
                // StringTokenizer skips empty tokens, so "a;;b" or a trailing ';' adds no empty
                // prefix. An empty prefix would match every parameter.
                StringTokenizer prefixesST = new StringTokenizer(prefixes,";");
                prefixesList = new ArrayList(prefixesST.countTokens());
                while (prefixesST.hasMoreTokens()) {
                    prefixesList.add(prefixesST.nextToken());
                }
            } else {
                // With no '?', only the default prefix, if any, selects parameters. With neither,
                // no entry of theParameters reaches the bean.
                prefixesList = new ArrayList();
                hbMethodName = sourceURL.substring(finalEjbClass+1);
            }
            LEAFManager.getLogger().logln("LOG_DEBUGGING", "HibernateMethodName: ", hbMethodName);
            String defaultPreffix = (String) request.getAttribute("DEFAULT_PREFFIX");
            // A blank default prefix is ignored, and a non-blank one is added untrimmed.
            if ((defaultPreffix != null) && (defaultPreffix.trim().length() > 0)) {
                prefixesList.add((String) request.getAttribute("DEFAULT_PREFFIX"));
            }
            prefixesArray = new String[prefixesList.size()];
            prefixesList.toArray(prefixesArray);            
        } catch (Exception e) {
            IOException theEx = new IOException("Invalid URL: " + sourceURL);
            theEx.initCause(e);
            throw theEx;
        }
        //end of  URL unpacking data gathering or guessing
        try {
            /*
             * Here we start two modes of execution (session or not, volatile)
             */
            //Check if session bean is available
            HttpSession theSession = request.getSession(true);
            EjbHolder theHolder = null;
            // One cached bean per JNDI home and EJB home pair, so URLs naming different classes or
            // methods on the same bean share one instance.
            String holderName = jndiHome + "/" + ejbHomeName;
            // Reuse is limited to a new session or one whose requested ID is valid.
            if ((theSession != null) && (theSession.isNew() || request.isRequestedSessionIdValid())) { //recovering the previous bean if found on session
                theHolder = (EjbHolder) theSession.getAttribute(holderName);
            }
            Object ejbInstance = null;
            // theHolder stays non-null only when a live bean was recovered. A null theHolder is
            // what makes the bean get stored at the end.
            if ((theHolder!=null) && (theHolder.getSessionBean() != null)) {
                ejbInstance = theHolder.getSessionBean();
                LEAFManager.getLogger().logln("LOG_DEBUGGING", "Session bean ", holderName, " recovered from session");
            } else {
                //Get EJB instance for execution (general URL using jndi home)
                theHolder = null;
                // A copy of the System properties, so that the values of one operation reach only
                // its own InitialContext, not the JVM's nor another request's.
                Properties theProperties = (Properties) System.getProperties().clone();
                if (theParameters.get("Context.INITIAL_CONTEXT_FACTORY") != null) {
                    theProperties.put(Context.INITIAL_CONTEXT_FACTORY, theParameters.get("Context.INITIAL_CONTEXT_FACTORY"));
                    LEAFManager.getLogger().logln("LOG_DEBUGGING", "Context.INITIAL_CONTEXT_FACTORY: ", (String) theParameters.get("Context.INITIAL_CONTEXT_FACTORY"));
                }
                if (theParameters.get("Context.PROVIDER_URL") != null) {
                    theProperties.put(Context.PROVIDER_URL, theParameters.get("Context.PROVIDER_URL"));
                    LEAFManager.getLogger().logln("LOG_DEBUGGING", "Context.PROVIDER_URL: ", (String) theParameters.get("Context.PROVIDER_URL"));
                }
                InitialContext theRootContext = new InitialContext(theProperties);
                theInitialContext = (Context) theRootContext.lookup(jndiHome);
                if (theInitialContext == null) {
                    throw new IOException("Initial context not found (" + jndiHome + ") when accesing source:" + sourceURL);
                }
                //Get EJB Home
                Object theHome = theInitialContext.lookup(ejbHomeName);
                theInitialContext.close();
                theRootContext.close();
                if (theHome == null) {
                    throw new IOException("EJB home not found (" + ejbHomeName + ") when accesing source:" + sourceURL);
                }
                //EJB creation
                Object ejbHome = PortableRemoteObject.narrow(theHome, Object.class);
                // create is then found by reflection, so no home interface type is needed here.
                if (ejbHome == null) {
                    throw new IOException("Object found at (" + ejbHomeName + ") could not be narrowed to a java.lang.Object, when accesing source:" + sourceURL);
                }
                // The home must have a public create method with no arguments.
                Method createMethod = ejbHome.getClass().getMethod("create", (Class[]) null);
                ejbInstance = createMethod.invoke(ejbHome);
                StringBuffer theMessage = new StringBuffer("Session bean");
                if (EJBLocalObject.class.isInstance(ejbInstance)) {
                    theMessage.insert(0, "Local ");
                } else {
                    theMessage.insert(0, "Remote ");
                }
                LEAFManager.getLogger().logln("LOG_DEBUGGING", "New ",theMessage.toString(), holderName, " created");
            }
            
            // getMethod needs a public method whose declared parameter types are exactly these, in
            // this order.
            Class[] classArgs = getArgumentsClasses();
            Method execMethod = ejbInstance.getClass().getMethod(ejbMethodName, classArgs);
            // Construir la Map con los parametros eligiendo el prefijo adecuado. 
            Map param = new HashMap();
    		// Order sets precedence on equal keys: selected parameters first, then theEnvironment
    		// overrides them, then theServiceRequest and LEAF_SECURITY_RESULT override both.
    		addParameters(prefixesArray, cutPreffixes, theParameters, param);
    		//And added the Environment
            param.putAll(theEnvironment); //adding all values to parameters
            //And added the ServiceRequest and SentinelResult(in case there is one) in the Map
            ServiceRequest theServiceRequest = (ServiceRequest) request.getAttribute("theServiceRequest");
            if (theServiceRequest != null) {
            	param.put("theServiceRequest", theServiceRequest);
            }
            Sentinel.Result theSentinelResult = (Sentinel.Result) request.getAttribute("LEAF_SECURITY_RESULT");
            if (theSentinelResult != null) {
            	param.put("LEAF_SECURITY_RESULT", theSentinelResult);
            }
            Object[] args = getArguments(param,request, theContext, theParameters, theEnvironment, theDescriptor, hbMethodName);
    			    		
    		Object theResult = null;
            if (theDescriptor instanceof XMLOperationDescriptor) {
                String answerString = (String) execMethod.invoke(ejbInstance, args);
                // The bean must return a non-null String here. Its bytes use the platform default
                // charset.
                theResult = new ByteArrayInputStream(answerString.getBytes());
            } else { 
                theResult = execMethod.invoke(ejbInstance, args);
            }
            
            // Stored only after the call succeeds, so a failed lookup, create or call leaves no
            // holder in the session. A recovered bean is not set again, since replacing its holder
            // would fire valueUnbound and remove that bean.
            if ((theHolder == null) && (theSession != null) && (theSession.isNew() || request.isRequestedSessionIdValid())) { //adding the bean to the session
                theSession.setAttribute(holderName, new EjbHolder(holderName, ejbInstance));
            }
            return theResult;
        } catch (NamingException e) {
            // Each checked failure becomes an IOException that keeps the original as its cause.
            // For InvocationTargetException the message is the one thrown inside the bean method.
            IOException theEx = new IOException("Error accesing bean home at " + ejbHomeName + ": " + e.getMessage());
            theEx.initCause(e);
            throw theEx;
        } catch (NoSuchMethodException e) {
            IOException theEx = new IOException("Bean does not have such method " + ejbMethodName + "(Map): " + e.getMessage());
            theEx.initCause(e);
            throw theEx;
        } catch (IllegalAccessException e) {
            IOException theEx = new IOException("Method" + ejbMethodName + " cannot be accesed: " + e.getMessage());
            theEx.initCause(e);
            throw theEx;
        } catch (InvocationTargetException e) {
            IOException theEx = new IOException("Error calling " + ejbMethodName + " on bean " + ejbHomeName + ": " + e.getTargetException().getMessage());
            theEx.initCause(e);
            throw theEx;
        }
    }
    
    /**
     *  
     * Puts the prefixesArray-selected parameters contained in theParameters map
     * into theArgs Map. 
     * 
     * @param prefixesArray
     * @param cutPreffixes
     * @param theParameters
     * @param theArgs
     */
    private void addParameters(String[] prefixesArray, boolean cutPreffixes, Map theParameters, Map theArgs) {
        // A null prefixes array or parameter map adds nothing.
        if ((prefixesArray != null) && (theParameters != null)) {
        	Iterator paramList = theParameters.entrySet().iterator();
            Map.Entry theParamEntry;
            String paramName;
            Object theO;
        	while (paramList.hasNext()) {
        	    theParamEntry = (Map.Entry) paramList.next();
                paramName = (String) theParamEntry.getKey();
                for (int p = 0; p<prefixesArray.length; p++) {
                    // Each entry is tested against every prefix, and "*" takes all. Entries with a
                    // null value are always skipped.
                    if ((paramName.startsWith(prefixesArray[p]) || prefixesArray[p].equals("*")) && (theParameters.get(paramName) != null)) { //added parameteres that correspond to selected prefixesArray
                        theO = theParamEntry.getValue();
                        String passedName;
                        // Example: with cutting, prefix "ord_" turns "ord_id" into "id", while "*"
                        // never cuts. Two parameters that cut to the same name overwrite each
                        // other in theParameters' iteration order.
                        if (cutPreffixes && (!prefixesArray[p].equals("*"))) {
                            passedName = paramName.substring(prefixesArray[p].length());
                        } else {
                            passedName = paramName; //full name is passsed
                        }
                        theArgs.put(passedName, theO);
                    }
                }
        	}
        }
    }
    
    @Override
    public void closeXMLSource(String xmlSourceURL, HttpServletRequest request, ServletContext theContext, Map theParameters, Map theEnvironment, XMLOperationDescriptor theDescriptor) throws IOException {
    }
    
    /**
     * Kept lowercase because getSource compares it with the lower-cased URL.
     */
    public static String getPreffix() {
        return "gejbhb://";
    }

    @Override
    public InputStream getXMLSource(String xmlSourceURL, HttpServletRequest request, ServletContext theContext, Map theParameters, Map theEnvironment, XMLOperationDescriptor theDescriptor) throws IOException {
        // For an XMLOperationDescriptor, getSource returns a ByteArrayInputStream, so this cast
        // holds.
        return (InputStream) getSource(xmlSourceURL, request, theContext, theParameters, theEnvironment, theDescriptor);
    }
    
    protected Object[] getArguments(Map param, HttpServletRequest request, 
    		ServletContext theContext, Map theParameters, Map theEnvironment, BasicOperationDescriptor theDescriptor, String functionCalled) throws IOException {
        // Obtain the SessionFactory
        org.daltetix.xml.HibernateSource.HibernateSessionHolder theHSH = HibernateSource.HibernateSessionHolder.getHSH(theContext);
        // Without a SessionFactory the call fails before the bean method runs, and the bean just
        // created is not kept in the session.
        if ((theHSH != null) && (theHSH.getSessionFactory() != null)) {
        	// The last '.' separates class from method: "com.x.Loader.load" gives "com.x.Loader"
        	// and "load". Without any '.', substring throws StringIndexOutOfBoundsException
        	// instead of an IOException.
        	int methodNamePos = functionCalled.lastIndexOf('.');
        	String className = functionCalled.substring(0, methodNamePos);
        	String functionName = functionCalled.substring(methodNamePos+1);
            // Element order must match getArgumentsClasses.
            return new Object[] { param , theHSH.getSessionFactory(), className, functionName};
        } else {
            throw new IOException("Hibernate session factory could not be initialised: Is null?!?!");
        }
    }
    
    /**
     * Must match the bean's executeClass parameter types and the order of the array built in
     * getArguments, so an override of one needs the other.
     */
    protected Class[] getArgumentsClasses() {
    	return new Class[]{java.util.Map.class, SessionFactory.class, String.class, String.class};
    }
}
