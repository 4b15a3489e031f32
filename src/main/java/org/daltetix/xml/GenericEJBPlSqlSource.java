package org.daltetix.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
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

import org.daltetix.BasicOperationDescriptor;
import org.daltetix.LEAFManager;
import org.daltetix.OperationException;
import org.daltetix.XMLOperationDescriptor;
import org.daltetix.security.Sentinel;
import org.daltetix.security.ServiceRequest;

/**
 * An XMLSource implementation to access EJB session beans, that in turn
 * use PlSql (directly) to manage access to databases.
 * <p>Sources are given with URLs like this:
 * <p><i>eplsql://jndiHome/ejbJndiName|functionToCall?prefix1;prefix2</i>
 * <p>That URL is used in the following way:
 *<p><ul>
 *<li><i>jndiHome</i> -> looked up under java:comp/env/ to obtain the JNDI context</li>
 *<li><i>ejbJndiName</i> -> the name of the EJB home within that context. Its create() method is used to obtain the session bean</li>
 *<li><i>functionToCall</i> -> the function name passed to the executeClass method of the bean</li>
 *<li><i>prefix1;prefix2</i> -> the prefixes passed to the bean. The request attribute DEFAULT_PREFFIX adds one more prefix, and the request attribute CUT_PREFFIX is passed to the bean as the cutPreffixes flag</li>
 *</ul>
 *<p>The session bean should implement: <br>
 * public Object executeClass(String functionCalled, String[] prefixes, Boolean cutPreffixes, Map parameters, Map environment);<br>
 *<p>When available in the request, theServiceRequest and LEAF_SECURITY_RESULT are added to the parameters Map.
 *<p>The parameters 'Context.INITIAL_CONTEXT_FACTORY' and 'Context.PROVIDER_URL', when given, are put into a copy of the System properties used to build the InitialContext. If not, the values already in the System properties are used.
 *<p>The created bean is kept in the HTTP session and removed when it is unbound from it.
 *
 *@see org.daltetix.xml.GenericEJBHBSource
 */
public class GenericEJBPlSqlSource implements XMLSource {

    /*
     * Keeps the session bean in the HTTP session and removes it when unbound
     */
    public static final class EjbHolder implements HttpSessionBindingListener,
            Serializable {
        private static final long serialVersionUID = -4039914813197861307L;
        /**
         * Transient: a holder restored from a serialized session has a null bean, so getSource
         * creates a new one and stores a fresh holder.
         */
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

        /*
         * (non-Javadoc)
         * 
         * @see javax.servlet.http.HttpSessionBindingListener#valueBound(javax.servlet.http.HttpSessionBindingEvent)
         */
        @Override
        public void valueBound(HttpSessionBindingEvent event) {
            LEAFManager.getLogger().logln("LOG_DEBUGGING",
                    "Session bean ", this.beanName, " stored in session");
        }

        /*
         * (non-Javadoc)
         * 
         * @see javax.servlet.http.HttpSessionBindingListener#valueUnbound(javax.servlet.http.HttpSessionBindingEvent)
         */
        @Override
        public void valueUnbound(HttpSessionBindingEvent event) {
            try {
                // A holder whose bean is already null only logs.
                if (theSessionBean != null) {
                    // The bean must be an EJBLocalObject or an EJBObject. Any other type fails the
                    // cast, and the catch below logs that failure.
                    if (EJBLocalObject.class.isInstance(theSessionBean)) {
                        ((EJBLocalObject) theSessionBean).remove();
                    } else {
                        ((EJBObject) theSessionBean).remove();
                    }
                }
                LEAFManager.getLogger().logln("LOG_DEBUGGING",
                        "Session bean ", this.beanName, " removed");
            } catch (Exception e) {
                LEAFManager.getLogger()
                        .log("LOG_ERRORS", e,
                                "Error removing session bean instance (",
                                this.beanName, ")");
            } finally {
                // Cleared even when remove fails, so a later unbind never removes the same
                // instance again.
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
     * @return the Object returned by the session bean.
     * @throws IOException while opening the given URL.
     */
    public Object getSource(String sourceURL, HttpServletRequest request,
            ServletContext theContext, Map theParameters, Map theEnvironment,
            BasicOperationDescriptor theDescriptor) throws IOException {
        Context theInitialContext = null;
        String inicioURL = getPreffix();
        // Only the prefix is matched ignoring case. The offsets below rely on the prefix length,
        // which lowercasing does not change.
        if (!sourceURL.toLowerCase().startsWith(inicioURL)) {
            throw new IOException("EJBSource just handles sources starting with '" + inicioURL + "'");
        }
        String ejbMethodName = "executeClass"; // method you SHOULD implement
        String[] prefixesArray = null;
        // The flag is not applied here but passed to the bean, and a missing attribute gives
        // false.
        boolean cutPreffixes = Boolean.valueOf((String) request.getAttribute("CUT_PREFFIX"))
                .booleanValue();
        String jndiHome, ejbHomeName, plsqlMethodName;
        try {
            // Here we start the process of guessing
            int finalJndiID = sourceURL.indexOf("/", inicioURL.length());
            // jndiName
            int initEJBHomeName = inicioURL.length();
            if (finalJndiID != -1) {
                jndiHome = "java:comp/env/"
                        + sourceURL.substring(inicioURL.length(), finalJndiID);
                initEJBHomeName = finalJndiID + 1;
            } else {
                // Without a '/', the JNDI lookup uses an empty name, which returns a context for
                // the initial context itself.
                jndiHome = "";
            }
            LEAFManager.getLogger().logln("LOG_DEBUGGING", "jndiHome: ", jndiHome);
            //EJB HomeName
            int finalEjbClass = sourceURL.lastIndexOf("|");
            if (finalEjbClass == -1) {
                throw new OperationException("Ejb separator '|' not specified in source:", sourceURL);
            }
            // The last '|' ends the home name. A '?' before it makes substring throw, which is
            // reported as an invalid URL.
            ejbHomeName = sourceURL.substring(initEJBHomeName, finalEjbClass);
            LEAFManager.getLogger().logln("LOG_DEBUGGING", "EjbHomeName: ", ejbHomeName);
            // FunctionCalled for EJB Execution Class
            int finalCallName = sourceURL.lastIndexOf("?");
            List prefixesList;
            if (finalCallName != -1) {
                plsqlMethodName = sourceURL.substring(finalEjbClass + 1, finalCallName);
                // Set the prefixesList
                String prefixes = sourceURL.substring(finalCallName + 1);
                // StringTokenizer drops empty tokens, so the bean never receives an empty prefix
                // from the URL.
                StringTokenizer prefixesST = new StringTokenizer(prefixes, ";");
                prefixesList = new ArrayList(prefixesST.countTokens());
                while (prefixesST.hasMoreTokens()) {
                    prefixesList.add(prefixesST.nextToken());
                }
            } else {
                prefixesList = new ArrayList();
                plsqlMethodName = sourceURL.substring(finalEjbClass + 1);
            }
            LEAFManager.getLogger().logln("LOG_DEBUGGING", "PlSqlMethodName: ", plsqlMethodName);
            String defaultPreffix = (String) request.getAttribute("DEFAULT_PREFFIX");
            // A blank default prefix is ignored, and a non-blank one is added untrimmed.
            if ((defaultPreffix != null)
                    && (defaultPreffix.trim().length() > 0)) {
                prefixesList.add((String) request
                        .getAttribute("DEFAULT_PREFFIX"));
            }
            prefixesArray = new String[prefixesList.size()];
            prefixesList.toArray(prefixesArray);
        } catch (Exception e) {
            IOException theEx = new IOException("Invalid URL: " + sourceURL);
            theEx.initCause(e);
            throw theEx;
        }
        // end of URL unpacking data gathering or guessing
        try {
            /*
             * Here we start two modes of execution (session or not, volatile)
             */
            // Check if session bean is available
            HttpSession theSession = request.getSession(true);
            EjbHolder theHolder = null;
            // One cached bean per JNDI home and EJB home pair, shared by every function called
            // through that pair in the session.
            String holderName = jndiHome + "/" + ejbHomeName;
            // Reuse is limited to a new session or one whose requested ID is valid.
            if ((theSession != null)
                    && (theSession.isNew() || request.isRequestedSessionIdValid())) { // recovering the previous bean if found on session
                theHolder = (EjbHolder) theSession.getAttribute(holderName);
            }
            Object ejbInstance = null;
            if ((theHolder != null) && (theHolder.getSessionBean() != null)) {
                ejbInstance = theHolder.getSessionBean();
                LEAFManager.getLogger().logln("LOG_DEBUGGING",
                        "Session bean ", holderName, " recovered from session");
            } else {
                // Get EJB instance for execution (general URL using jndi home)
                theHolder = null;
                // A copy of the System properties, so that the values of one operation reach only
                // its own InitialContext, not the JVM's nor another request's.
                Properties theProperties = (Properties) System.getProperties().clone();
                if (theParameters.get("Context.INITIAL_CONTEXT_FACTORY") != null) {
                    theProperties.put(Context.INITIAL_CONTEXT_FACTORY, theParameters.get("Context.INITIAL_CONTEXT_FACTORY"));
                    LEAFManager.getLogger().logln("LOG_DEBUGGING",
                            "Context.INITIAL_CONTEXT_FACTORY: ",
                            (String) theParameters
                                    .get("Context.INITIAL_CONTEXT_FACTORY"));
                }
                if (theParameters.get("Context.PROVIDER_URL") != null) {
                    theProperties.put(Context.PROVIDER_URL, theParameters.get("Context.PROVIDER_URL"));
                    LEAFManager.getLogger().logln("LOG_DEBUGGING",
                            "Context.PROVIDER_URL: ",
                            (String) theParameters
                                    .get("Context.PROVIDER_URL"));
                }
                InitialContext theRootContext = new InitialContext(theProperties);
                theInitialContext = (Context) theRootContext.lookup(jndiHome);
                if (theInitialContext == null) {
                    throw new IOException("Initial context not found ("
                            + jndiHome + ") when accesing source:" + sourceURL);
                }
                // Get EJB Home
                Object theHome = theInitialContext.lookup(ejbHomeName);
                theInitialContext.close();
                theRootContext.close();
                if (theHome == null) {
                    throw new IOException("EJB home not found (" + ejbHomeName
                            + ") when accesing source:" + sourceURL);
                }
                // EJB creation
                Object ejbHome = PortableRemoteObject.narrow(theHome,
                        Object.class);
                if (ejbHome == null) {
                    throw new IOException(
                            "Object found at ("
                                    + ejbHomeName
                                    + ") could not be narrowed to a java.lang.Object, when accesing source:"
                                    + sourceURL);
                }
                // create is found by reflection and must be public with no arguments.
                Method createMethod = ejbHome.getClass().getMethod("create",
                        (Class[]) null);
                ejbInstance = createMethod.invoke(ejbHome);
                StringBuffer theMessage = new StringBuffer("Session bean");
                if (EJBLocalObject.class.isInstance(ejbInstance)) {
                    theMessage.insert(0, "Local ");
                } else {
                    theMessage.insert(0, "Remote ");
                }
                LEAFManager.getLogger().logln("LOG_DEBUGGING",
                        "New ", theMessage.toString(), holderName, " created");
            }
            // getMethod needs a public executeClass whose declared parameter types are exactly
            // these, in this order.
            Class[] classArgs = getArgumentsClasses();
            Method execMethod = ejbInstance.getClass().getMethod(ejbMethodName,
                    classArgs);
            // And added the ServiceRequest and SentinelResult(in case there is
            // one) in the Map
            ServiceRequest theServiceRequest = (ServiceRequest) request
                    .getAttribute("theServiceRequest");
            if (theServiceRequest != null) {
                // Put into the caller's theParameters map itself, so these entries stay there
                // after this call and are seen by the bean in the same map.
                theParameters.put("theServiceRequest", theServiceRequest);
            }
            Sentinel.Result theSentinelResult = (Sentinel.Result) request
                    .getAttribute("LEAF_SECURITY_RESULT");
            if (theSentinelResult != null) {
                theParameters.put("LEAF_SECURITY_RESULT", theSentinelResult);
            }
            // Some other call args
            Object[] args = getArguments(request, theContext, theParameters,
                    prefixesArray, cutPreffixes, theEnvironment,
                    theDescriptor, plsqlMethodName);

            // Execute call and return its result
            // The bean's result is returned unchanged. getXMLSource casts it, so for XML
            // operations the bean must return an InputStream.
            Object theResult = execMethod.invoke(ejbInstance, args);
            // Stored only after a successful call. A recovered bean is not set again, since
            // replacing its holder would fire valueUnbound and remove that bean.
            if ((theHolder == null) && (theSession != null)
                    && (theSession.isNew() || request.isRequestedSessionIdValid())) { // adding the bean to the session
                theSession.setAttribute(holderName, new EjbHolder(holderName,
                        ejbInstance));
            }
            return theResult;
        } catch (NamingException e) {
            // The messages wrap the original exception as the cause. For InvocationTargetException
            // the text comes from the bean method itself.
            IOException theEx = new IOException("Error accesing bean home at "
                    + ejbHomeName + ": " + e.getMessage());
            theEx.initCause(e);
            throw theEx;
        } catch (NoSuchMethodException e) {
            IOException theEx = new IOException(
                    "Bean does not have such method " + ejbMethodName
                            + "(Map): " + e.getMessage());
            theEx.initCause(e);
            throw theEx;
        } catch (IllegalAccessException e) {
            IOException theEx = new IOException("Method" + ejbMethodName
                    + " cannot be accesed: " + e.getMessage());
            theEx.initCause(e);
            throw theEx;
        } catch (InvocationTargetException e) {
            IOException theEx = new IOException("Error calling "
                    + ejbMethodName + " on bean " + ejbHomeName + ": "
                    + e.getTargetException().getMessage());
            theEx.initCause(e);
            throw theEx;
        }
    }

    @Override
    public void closeXMLSource(String xmlSourceURL,
            HttpServletRequest request, ServletContext theContext,
            Map theParameters, Map theEnvironment,
            XMLOperationDescriptor theDescriptor) throws IOException {
    }

    public static String getPreffix() {
        // Kept lowercase because getSource compares it with the lower-cased URL.
        return "eplsql://";
    }

    @Override
    public InputStream getXMLSource(String xmlSourceURL,
            HttpServletRequest request, ServletContext theContext,
            Map theParameters, Map theEnvironment,
            XMLOperationDescriptor theDescriptor) throws IOException {
        // The cast holds only when the bean returned an InputStream.
        return (InputStream) getSource(xmlSourceURL, request, theContext,
                theParameters, theEnvironment, theDescriptor);
    }

    protected Object[] getArguments(HttpServletRequest request,
            ServletContext theContext, Map theParameters,
            String[] prefixesArray, Boolean cutPreffixes, Map theEnvironment,
            BasicOperationDescriptor theDescriptor, String functionCalled)
            throws IOException {
        // The whole parameter and environment maps are passed, leaving prefix selection and
        // cutting to the bean. cutPreffixes arrives as a boolean and is boxed to Boolean.
        return new Object[] { functionCalled, prefixesArray, cutPreffixes,
                theParameters, theEnvironment };
    }

    protected Class[] getArgumentsClasses() {
        // Must match the bean's executeClass parameter types and the order of the array built in
        // getArguments, so an override of one needs the other.
        return new Class[] { java.lang.String.class, java.lang.String[].class,
                Boolean.class, java.util.Map.class, java.util.Map.class };
    }
}
