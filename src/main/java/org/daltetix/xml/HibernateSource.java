package org.daltetix.xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.hibernate.HibernateException;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.daltetix.BasicOperationDescriptor;
import org.daltetix.FMOperationDescriptor;
import org.daltetix.LEAFManager;
import org.daltetix.XMLOperationDescriptor;
import org.daltetix.util.DataSource;
import org.daltetix.util.Destroyable;

/**
 * Both close methods are empty, so the only cleanup this class performs is the holder's destroy,
 * which releases the shared SessionFactory.
 */
public class HibernateSource implements XMLSource, DataSource {

    /**
     * One key serves as the servlet context attribute name, the JNDI name and the LEAFManager
     * destroyable name, so all three refer to the same holder.
     */
    public static final String HIBERNATE_SESSION_HOLDER_NAME =
            "org.daltetix.xml.HibernateSessionHolder";

    public static final String HIBERNATE_SESSION_HOLDER_JNDI_PREFIX = "";

    /**
     * The factory field is transient, so a deserialized holder has a null factory; getHSH treats
     * that the same as a missing holder and builds a new factory.
     */
    public static final class HibernateSessionHolder implements Serializable,
            Destroyable {

        private static final long serialVersionUID = 4765083566811382729L;

        private transient SessionFactory theSessionFactory = null;

        /**
         * A private constructor means holders are only created inside getHSH.
         */
        private HibernateSessionHolder() {
        }
        
        private void setSessionFactory(SessionFactory theSessionFactory) {
            this.theSessionFactory = theSessionFactory;
        }

        public SessionFactory getSessionFactory() {
            return theSessionFactory;
        }

        @Override
        public void destroy() {
            System.err.println("Closing Hibernate session factory instance.");
            try {
                if (theSessionFactory != null) {
                    theSessionFactory.close();
                    // Nulling the field lets a later getHSH call on this same holder see a missing
                    // factory and rebuild it.
                    theSessionFactory = null;
                    System.err
                            .println("Hibernate session factory closed and removed");
                } else {
                    System.err
                            .println("Hibernate session factory  was not present");
                }
            } catch (Exception e) {
                System.err
                        .println("Error closing Hibernate session factory instance.");
                e.printStackTrace();
            }

            try {
                Context theJNDIContext = new InitialContext();
                theJNDIContext
                        .unbind(HIBERNATE_SESSION_HOLDER_NAME);
            } catch (NamingException e) {
                System.err
                        .println("Error while unbinding the Hibernate session factory from the JNDI context!");
                e.printStackTrace();
            }
        }

        /**
         * Static synchronization lets only one thread at a time check and build the factory, so
         * concurrent first requests do not each create one. configure() reads Hibernate's default
         * configuration resource.
         */
        public static synchronized HibernateSessionHolder getHSH(
                ServletContext theContext) throws IOException {
            HibernateSessionHolder theHSH = (HibernateSessionHolder) theContext
                    .getAttribute(HIBERNATE_SESSION_HOLDER_NAME);
            if ((theHSH == null) || (theHSH.getSessionFactory() == null)) {
                try {
                    SessionFactory factory = new Configuration().configure()
                            .buildSessionFactory();
                    // A holder whose factory was lost is reused rather than replaced, so only a
                    // newly made holder is registered with LEAFManager.
                    if (theHSH == null) {
                        theHSH = new HibernateSessionHolder();
                        LEAFManager.addDestroyable(HIBERNATE_SESSION_HOLDER_NAME,
                                theHSH);
                    }
                    theHSH.setSessionFactory(factory);

                    theContext.setAttribute(HIBERNATE_SESSION_HOLDER_NAME,
                            theHSH);

                    // A JNDI binding failure is only logged; the holder remains reachable through
                    // the servlet context attribute.
                    try {
                        Context theJNDIContext = new InitialContext();
                        theJNDIContext.bind(HIBERNATE_SESSION_HOLDER_NAME,
                                theHSH);
                    } catch (NamingException e) {
                        LEAFManager
                                .getLogger()
                                .log("LOG_ERRORS",
                                        e,
                                        "Error while binding the JNDI context to add the Hibernate session factory!");
                    }

                } catch (HibernateException e) {
                    // The Hibernate failure becomes an IOException with the original as its cause,
                    // matching the IOException-only signature callers expect.
                    IOException theEx = new IOException(
                            "Hibernate session factory could not be initialised: "
                                    + e.getMessage());
                    theEx.initCause(e);
                    throw theEx;
                }
            }
            return theHSH;
        }
    }

    public Object getSource(String sourceURL, HttpServletRequest request,
            ServletContext theContext, Map theParameters, Map theEnvironment,
            BasicOperationDescriptor theDescriptor) throws IOException {

        String inicioURL = "hb://";
        Object theResult = null;

        if (sourceURL.toLowerCase().startsWith(inicioURL)) {
            int finalClassID;
            int finalCallName;
            String[] prefixesArray = null;
            String methodName;
            String className;

            // Boolean.valueOf(null) is false, so when the attribute is absent the prefixes stay on
            // parameter names.
            boolean cutPreffixes = Boolean.valueOf((String) request.getAttribute("CUT_PREFFIX"));

            try {
                // If no '/' follows the scheme, indexOf returns -1 and substring throws; the catch
                // below reports this as "Invalid URL".
                finalClassID = sourceURL.indexOf("/", inicioURL.length());
                className = sourceURL.substring(inicioURL.length(),
                        finalClassID);

                // The method name ends at the last '?'. StringTokenizer skips empty tokens, so
                // "?a;;b" gives prefixes a and b, and a bare trailing '?' gives none.
                finalCallName = sourceURL.lastIndexOf("?");
                List prefixesList;
                if (finalCallName != -1) {
                    methodName = sourceURL.substring(finalClassID + 1,
                            finalCallName);
                    String prefixes = sourceURL.substring(finalCallName + 1);
                    StringTokenizer prefixesST = new StringTokenizer(prefixes,
                            ";");
                    prefixesList = new ArrayList(prefixesST.countTokens());
                    while (prefixesST.hasMoreTokens()) {
                        prefixesList.add(prefixesST.nextToken());
                    }
                } else {
                    prefixesList = new ArrayList();
                    methodName = sourceURL.substring(finalClassID + 1);
                }
                
                
                String defaultPreffix = (String)request.getAttribute("DEFAULT_PREFFIX");
                // The default prefix is appended after the URL prefixes, and only when it is
                // non-blank; the untrimmed value is the one added.
                if (defaultPreffix != null && defaultPreffix.trim().length() > 0) {
                    prefixesList.add((String)request.getAttribute("DEFAULT_PREFFIX"));
                }
                // With no prefixes at all the array is empty, so addParameters copies nothing and
                // the method sees only environment entries.
                prefixesArray = new String[prefixesList.size()];
                prefixesList.toArray(prefixesArray);

            } catch (Exception e) {
                IOException theEx = new IOException("Invalid URL: " + sourceURL);
                theEx.initCause(e);
                throw theEx;
            }

            try {
                // Instances are cached per class name as SoftReferences in the servlet context;
                // the garbage collector may clear one under memory pressure, in which case a fresh
                // instance is built below.
                SoftReference instanceReference = (SoftReference) theContext
                        .getAttribute(className);

                Object classInstance = null;
                if (instanceReference != null) {
                    classInstance = instanceReference.get();
                }

                if (classInstance == null) {
                    Class theClass = Class
                            .forName(className);
                    // newInstance needs an accessible no-argument constructor, and the resulting
                    // instance is shared by every request naming the same class.
                    classInstance = theClass.newInstance();
                    LEAFManager.getLogger().logln("LOG_DEBUGGING",
                            "New instance from Hibernate class ", className,
                            " created");
                    if (instanceReference != null) {
                        instanceReference.clear();
                    }
                    instanceReference = new SoftReference(classInstance);
                    theContext.setAttribute(className, instanceReference);
                    LEAFManager.getLogger().logln("LOG_DEBUGGING",
                            "Instance from Hibernate class ", className,
                            " stored");
                } else {
                    LEAFManager.getLogger().logln("LOG_DEBUGGING",
                            "Instance from Hibernate class ", className,
                            " recovered from cache");
                }
                // The target method takes (Map, SessionFactory)

                Class[] classArgs = new Class[] { Map.class,
                        org.hibernate.SessionFactory.class };
                // getMethod finds only public methods, including inherited ones, whose parameter
                // types are exactly Map and SessionFactory.
                Method execMethod = classInstance.getClass().getMethod(
                        methodName, classArgs);

                Map param = new HashMap();
                addParameters(prefixesArray, cutPreffixes, theParameters, param);
                // The environment is added after the filtered parameters, so an environment entry
                // overwrites a request parameter with the same name.
                param.putAll(theEnvironment);

                // The first request builds the SessionFactory here; later requests reuse it from
                // the context attribute.
                HibernateSessionHolder theHSH = HibernateSessionHolder.getHSH(theContext);
                if ((theHSH == null) || (theHSH.getSessionFactory() == null)) {
                    throw new IOException(
                            "Hibernate session factory could not be initialised: Is null?!?!");
                }
                Object[] args = { param, theHSH.getSessionFactory() };

                if (theDescriptor instanceof XMLOperationDescriptor) {                  

                    // For XML operations the target method must return a String; its bytes are
                    // taken in the platform default charset.
                    String answerString = (String) execMethod.invoke(
                            classInstance, args);
                    theResult = new ByteArrayInputStream(answerString.getBytes());

                } else {
                    theResult = execMethod.invoke(classInstance, args);
                }

                return theResult;
            } catch (ClassNotFoundException e) {
                IOException theIOE = new IOException("Hibernate class not found: "
                            + className + ": " + e.getMessage());
                theIOE.initCause(e);
                throw theIOE;
            } catch (InstantiationException e) {
                IOException theIOE = new IOException(
                            "Error while creating instance from Hibernate class: "
                                    + className + ": " + e.getMessage());
                theIOE.initCause(e);
                throw theIOE;
            } catch (NoSuchMethodException e) {
                IOException theIOE = new IOException("Hibernate class does not have such method "
                            + methodName
                            + "(Map,SessionFactory): " + e.getMessage());
                theIOE.initCause(e);
                throw theIOE;
            } catch (IllegalAccessException e) {
                IOException theIOE = new IOException("Method" + methodName + " cannot be accesed: "
            + e.getMessage());
                theIOE.initCause(e);
                throw theIOE;
            } catch (InvocationTargetException e) {
                // The message comes from the exception thrown inside the invoked method, not from
                // the reflective wrapper.
                IOException theIOE = new IOException("Error calling "
                        + methodName + " on Hibernate class " + className
                        + ": " + e.getTargetException().getMessage());
                theIOE.initCause(e);
                throw theIOE;
            }
        }

        throw new IOException("HibernateSource just handles sources starting with 'hb://'");
    }

    /**
     * Each parameter is checked against every prefix, and every match writes an entry, so one
     * parameter can appear under several names. For example, with cutting on and prefixes
     * ["user_", "*"], "user_id"=5 yields "id"=5 and also "user_id"=5. Null values are skipped, and
     * parameter keys must be Strings.
     */
    private void addParameters(String[] prefixesArray, boolean cutPreffixes,
            Map theParameters, Map theArgs) {

        if ((prefixesArray != null) && (theParameters != null)) {
            Iterator paramList = theParameters.entrySet().iterator();

            while (paramList.hasNext()) {
                Map.Entry anEntry = (Map.Entry) paramList.next();
                String paramName = (String) anEntry.getKey();
                Object paramValue = anEntry.getValue();

                for (int p = 0; p < prefixesArray.length; p++) {
                    if ((paramName.startsWith(prefixesArray[p]) || (prefixesArray[p]
                            .equals("*")))
                            && (paramValue != null)) {
                        String passedName;
                        // The name is kept whole unless cutting is on and the matching prefix is
                        // not "*"; a "*" match never cuts anything.
                        if (!(cutPreffixes && (!prefixesArray[p].equals("*")))) {
                            passedName = paramName;
                        } else {
                            passedName = paramName
                                    .substring(prefixesArray[p].length());
                        }
                        theArgs.put(passedName, paramValue);
                    }
                }
            }
        }
    }
    
    @Override
    public InputStream getXMLSource(String xmlSourceURL,
            HttpServletRequest request, ServletContext theContext,
            Map theParameters, Map theEnvironment,
            XMLOperationDescriptor theDescriptor) throws IOException {

        // The cast holds because getSource takes the XMLOperationDescriptor branch here, which
        // returns a ByteArrayInputStream.
        return (InputStream) getSource(xmlSourceURL, request, theContext,
                theParameters, theEnvironment, theDescriptor);

    }

    @Override
    public Object getDataSource(String dataSourceURL,
            HttpServletRequest request, ServletContext theContext,
            Map theParameters, Map theEnvironment,
            FMOperationDescriptor theDescriptor) throws IOException {

        return getSource(dataSourceURL, request, theContext, theParameters,
                theEnvironment, theDescriptor);

    }

    @Override
    public void closeXMLSource(String xmlSourceURL,
            HttpServletRequest request, ServletContext theContext,
            Map theParameters, Map theEnvironment,
            XMLOperationDescriptor theDescriptor) throws IOException {
    }

    @Override
    public void closeDataSource(String dataSourceURL,
            HttpServletRequest request, ServletContext theContext,
            Map theParameters, Map theEnvironment,
            FMOperationDescriptor theDescriptor) throws IOException {
    }

}
