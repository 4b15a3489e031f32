/*
 * Routes every GET and POST to a configured application and operation, and reloads the whole
 * configuration when a watched configuration file is modified. On init, configure resolves a base
 * directory, builds a Logger from files ending in logger.conf, and parses files ending in
 * manager.conf or leaf.conf into Application objects. These are indexed by URL prefix and suffix
 * in two parallel groups, managers and ordinary applications. Each request first resolves its
 * application, managers first and prefix before suffix, then the operation factory, then the
 * method, SSL and security checks, and finally runs the operation. A monitor gate lets
 * reconfiguration wait until in-flight requests finish while new requests wait for it. Static
 * registries hold connection pools, objects to destroy on shutdown, the shared logger and the XML
 * loader.
 */
package org.daltetix;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.daltetix.impl.TraxLoader;
import org.daltetix.log.Logger;
import org.daltetix.security.Action;
import org.daltetix.security.Sentinel;
import org.daltetix.security.ServiceRequest;
import org.daltetix.util.Destroyable;
import org.daltetix.util.FileSentinel;
import org.daltetix.util.FileSentinelEvent;
import org.daltetix.util.FileSentinelListener;
import org.daltetix.util.HttpUtil;
import org.daltetix.util.XMLDocumentLoader;
import org.daltetix.util.db.ConnectionPool;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Implements FileSentinelListener so the sentinel created in configure can call fileChanged;
 * configure registers this instance with every new sentinel it builds.
 */
public class LEAFManager extends HttpServlet implements FileSentinelListener {
	private static final long serialVersionUID = 2689147432022444335L;

	/**
	 * Static and created lazily by addPool, so getPool returns null until the first pool is added.
	 * destroy never clears it, so pools outlive a reconfiguration.
	 */
	private static Map poolList;
	
	/**
	 * Rebuilt by every configure call. It is also published as a servlet context attribute and as
	 * a request attribute, and it is handed to each Application and Operation.
	 */
	Logger theLogger;
	/**
	 * Set from configure through setLogger; getLogger creates a default Logger if nothing has set
	 * it yet.
	 */
	static Logger staticLogger;
	
	/**
	 * Ordinary applications from leaf.conf files, in the order their WAD elements were read;
	 * startUpAllApplications and stopAllApplications handle them after the managers.
	 */
	Vector applList;
	/**
	 * Suffix key to Application. A later WAD that declares the same key replaces the earlier
	 * entry, so the file listing order decides the winner.
	 */
	Map applListBySuffix;
	Map applListByPrefix;
	
	/**
	 * Applications from manager.conf files; whenever one of these handles a request, both lists
	 * are exposed to it as request attributes.
	 */
	Vector managerList;
	Map managerListBySuffix;
	Map managerListByPrefix;

	/**
	 * Static registry of objects destroyed by destroy(). destroy also runs on every
	 * reconfiguration and clears the map afterwards, so registrations must be renewed after each
	 * reload.
	 */
	private static Map destroyableObjets;
	
	/**
	 * Resolved in configure; WAD descriptors and getRelativePath resolve relative paths against
	 * it.
	 */
	private String baseDir;
	transient FileSentinel theFS;

    public static final String SERVICE_REQUEST_NAME="theServiceRequest";
    public static final String LEAF_LOGGER_SPEC_NAME="logger.conf";
    public static final String LEAF_APPLICATION_SPEC_NAME="leaf.conf";
    public static final String LEAF_MANAGER_SPEC_NAME="manager.conf";
    public static final String LEAF_BASE_DIR_SPEC_NAME="base.dir";

    public static final String LEAF_APPLICATIONS_TAG="aplicacionesManager";
    public static final String LEAF_MANAGERS_TAG="listaDeAplicaciones";
    public static final String LEAF_DESCRIPTOR_TAG="theDescriptor";
    public static final String LEAF_LOGGER_TAG="theLogger";    
    
    public static final String CENTRAL_ACTION_TAG="leaf_uibcentral_action";
    public static final String CENTRAL_LOGIN_TAG="leaf_uibcentral_login";
    public static final String CENTRAL_REDIRECT_TAG="leaf_uibcentral_redirect";
    public static final String CENTRAL_APPLICATION_TAG="w_CodigoAplicacion";

    public static final String LOGOUT_REASON_TAG="leaf_logout_reason";
    public static final String LOGOUT_DOUBLE_LOGIN_REASON_TAG="double_login";

    public static final String LANGUAGE_TAG="leaf_Language";
    public static final String COUNTRY_TAG="leaf_Country";
    public static final String CONTEXT_TAG="leaf_Context";

    public static final String LEAF_REMOTE_USER="REMOTE_USER";
    public static final String LEAF_REMOTE_HOST="REMOTE_HOST";
    public static final String LEAF_REMOTE_ADDR="REMOTE_ADDR";
    public static final String LEAF_SCHEME="SCHEME";
    public static final String LEAF_PORT="PORT";
    public static final String LEAF_SESSION="SESSION";
    public static final String LEAF_DOMAIN="LEAF_DOMAIN";
    public static final String LEAF_ACTION="LEAF_ACTION";
    public static final String LEAF_OPERATION_RESULT="LEAF_OPERATION_RESULT";
    public static final String LEAF_SECURITY_RESULT="LEAF_SECURITY_RESULT";
    public static final String LEAF_REQUEST="LEAF_REQUEST";

    /**
     * Monitor for the request/reconfiguration gate. executingThreads counts requests in progress,
     * and waitingForInit blocks new requests while a reload waits or runs; both are read and
     * written only while holding theToken.
     */
    private Object theToken=new Object();
    private int executingThreads=0;
    private boolean waitingForInit=false;
    
    /** 
     * Loads the configuration, starts the applications and the configuration file sentinel.
     */
    public void init(ServletConfig config) throws ServletException
    {
        // Must run first so that getInitParameter and getServletContext, used by configure, can
        // reach the stored config.
        super.init(config);
        LEAFCommand.showInfo(true);
        try
        {
        	// Called only to create the static TraxLoader before initializeWADs needs it; the
        	// returned value is not used here.
        	getXMLDocumentLoader(); 
        	configure(config);
        	// Runs after configure because that is where the manager and application lists are
        	// filled.
        	startUpAllApplications();
        	// The sentinel is started last, so no change notification arrives before the maps are
        	// complete.
        	theFS.start();
        }
        catch(Exception e)
        {
            // The failure is printed and not rethrown, so the container still puts the servlet in
            // service with whatever configure had built by then.
            System.err.println("Error initializing WebLeaf Manager:"+e.getMessage());
        }
    }
    
    /* 
     * Handles GET requests.
     */
    public void doGet(HttpServletRequest request,HttpServletResponse response) throws ServletException,IOException
    {
        try
        {
            // Blocks while a reconfiguration is pending. The matching returnExecPermission sits in
            // finally, so the running count stays balanced even when doOperacion throws.
            checkExecPermission();
            // true marks a GET request; doOperacion checks it against the descriptor's isGetable.
            doOperacion(request, response, true);
        }
        finally
        {
            returnExecPermission();
        }
    }

    /**
     * Same gate as doGet; false marks POST, which is checked against isPostable.
     */
    public void doPost(HttpServletRequest request,HttpServletResponse response) throws ServletException,IOException
    {
		try
        {
            checkExecPermission();
            doOperacion(request, response, false);
        }
        finally
        {
            returnExecPermission();
        }
    }

    /**
     * Used both at container shutdown and by fileChanged before it calls init again. Applications
     * are stopped before the lists are cleared, because stopping walks those lists.
     */
    public void destroy()
    {
        log("Stopping WebLeaf: "+(new Date()));
        System.err.println("--------------------------------------------------------");
        System.err.println("Stopping WebLeaf: "+(new Date()));
        // Stops managers first, then ordinary applications.
        stopAllApplications();
        applList.clear();
        applListBySuffix.clear();
        applListByPrefix.clear();
        managerList.clear();
        managerListBySuffix.clear();
        managerListByPrefix.clear();
        // Closed only after the applications are stopped, since each Application was built with
        // this logger.
        theLogger.close();
        theFS.clear();
        // Each Destroyable is destroyed inside its own try, so one failure does not skip the rest.
        // The map is emptied afterwards.
        if(destroyableObjets!=null)
        {
            System.err.println("Destroying objects that asked for it");
            Iterator i=destroyableObjets.keySet().iterator();
            while(i.hasNext())
            {
                String theKey=(String)i.next();
                Destroyable theD=(Destroyable)destroyableObjets.get(theKey);
                try
                {
                    System.err.println("Destroying "+theKey+", an instance of: "+theD.getClass().getName());
                    theD.destroy();
                }
                catch(Exception e)
                {
                    System.err.println("An error ocurred while destroying "+theKey+": "+e.getMessage());
                    e.printStackTrace();
                }
            }
            destroyableObjets.clear();
        }
        System.err.println("--------------------------------------------------------");
    }
    
    /**
     * Creates the map on first use. Registering under an existing name replaces the earlier
     * object, which will then not be destroyed.
     */
    public static void addDestroyable(String theName,Destroyable theD)
    {
        if(destroyableObjets==null)
            destroyableObjets=new HashMap();
        destroyableObjets.put(theName,theD);
    }
    
    /**
     * Does nothing when the map was never created or the name is absent.
     */
    public static void removeDestroyable(String theName)
    {
        if(destroyableObjets!=null)
            destroyableObjets.remove(theName);
    }
    
    /**
     * Resolves the handling application in this order: manager by prefix, manager "/", application
     * by prefix, application "/", then by suffix (managers before applications) only if all of
     * those failed. Example: context "/app" and URI "/app/shop/list.do" give the path
     * "/shop/list.do" and the prefix "shop"; if nothing matches, the suffix "do" is tried. A
     * manager registered under "/" catches every request whose prefix matches no manager, so
     * application prefixes are never consulted in that case.
     */
    Application getApplicationFromRequest(HttpServletRequest request)
    {
    	// Etapa 1: Desentrañar los componentes de la URL.
    	// --- Lo primero y mas importante es conseguir la aplicacion y operacion.
    	Application theAppl=null;
        String requestString=request.getRequestURI();
        String contextPath=request.getContextPath();
        // The context path is stored on the request here because this is the first step of every
        // request.
        request.setAttribute(LEAFManager.CONTEXT_TAG,contextPath);
        requestString=requestString.substring(contextPath.length());
        // Searching from index 1 skips the leading slash. A path with no second slash, such as
        // "/index.jsp", gets the prefix "/".
        int prefInit=requestString.indexOf("/",1);
        String thePrefix=null;
        if(prefInit!=-1)
        	thePrefix=requestString.substring(1,prefInit);
        else
        	thePrefix="/";
        theLogger.logln("LOG_DEBUGGING","Prefix of the request:",thePrefix);
        
        theAppl=(Application)managerListByPrefix.get(thePrefix);
        if(theAppl==null)
        	theAppl=(Application)managerListByPrefix.get("/");
        
        if(theAppl!=null)
        {
            // Only requests handled by a manager receive both application lists.
            request.setAttribute(LEAF_APPLICATIONS_TAG,applList);
            request.setAttribute(LEAF_MANAGERS_TAG,managerList);
        }
        else
        {        	
            theAppl=(Application)applListByPrefix.get(thePrefix);
            if(theAppl==null)
            	theAppl=(Application)applListByPrefix.get("/");
        }        
        
        // The suffix is whatever follows the last dot anywhere in the path; it is used only when
        // no prefix lookup succeeded.
        int inicioSufijo=requestString.lastIndexOf(".");
        // No se encontro un WAD para preffix
        if(inicioSufijo!=-1 && theAppl==null)
        {
        	String sufijoAplicacion=requestString.substring(inicioSufijo+1);
	        
	        //Aplicacion comprobada para el sufijo.
	        theAppl=(Application)managerListBySuffix.get(sufijoAplicacion);
	        if(theAppl!=null)
	        {
	            request.setAttribute(LEAF_APPLICATIONS_TAG,applList);
	            request.setAttribute(LEAF_MANAGERS_TAG,managerList);
	        }
	        else
	        {
	        	theAppl=(Application)applListBySuffix.get(sufijoAplicacion);
	        }
        }
        return theAppl;
    }

    /**
     * Uses the same prefix rule as getApplicationFromRequest, but in theAppl's own maps, so
     * theAppl must not be null. The suffix map is two-level: suffix to a Map of operation name to
     * factory. Example: for "/shop/list.do" with no "shop" or "/" prefix factory, the suffix "do"
     * selects the inner map and "list", the text between the last slash and the last dot, selects
     * the factory. It returns null when nothing matches.
     */
    OperationFactory getOperationFactory(HttpServletRequest request,Application theAppl)
    {
        OperationFactory theFactory=null;
        String requestString=request.getRequestURI();
        String contextPath=request.getContextPath();
        requestString=requestString.substring(contextPath.length());

        int nextIndex=requestString.indexOf("/",1);
        // A path without a second slash skips the prefix lookup and goes straight to the "/"
        // fallback.
        if(nextIndex!=-1)
        {
            String thePrefix=requestString.substring(1,nextIndex);
            theFactory=(OperationFactory)theAppl.getOperationFactoriesMapByPrefix().get(thePrefix);
        }

        if(theFactory==null)
            theFactory=(OperationFactory)theAppl.getOperationFactoriesMapByPrefix().get("/");
        
        int inicioSufijo=requestString.lastIndexOf(".");
        // No se encontro un WOD para preffix
        if(inicioSufijo!=-1 && theFactory==null)
        {
            String sufijoAplicacion=requestString.substring(inicioSufijo+1);

            //Operacion comprobada para el sufijo.
            int inicioOperacion=requestString.lastIndexOf("/");
            String nombreOperacion=requestString.substring(inicioOperacion+1,inicioSufijo);

            Map operationMap=(Map)theAppl.getOperationFactoriesMapBySuffix().get(sufijoAplicacion);
            if(operationMap!=null)
                theFactory=(OperationFactory)operationMap.get(nombreOperacion);
        }        
        return theFactory;
    }

    /**
     * Builds one Application per WAD element and indexes it under every suffix and prefix key of
     * its operation descriptors, in the manager maps or the application maps depending on
     * areManager. An AbstractElementException skips only that WAD. Any other Throwable ends the
     * rest of the file and is logged here, so callers never see it.
     */
    private void initializeWADs(String wadFileName,boolean areManager)
    {
        try
        {
        	XMLDocumentLoader theLoader=getXMLDocumentLoader();
            Document doc=theLoader.getDocument(wadFileName,getServletContext(),null);
            Element raiz=doc.getDocumentElement();
            NodeList listaDeWADs=raiz.getElementsByTagName("WAD");
            for(int i=0;i<listaDeWADs.getLength();i++)
            {
                Element unElementoWAD=(Element)listaDeWADs.item(i);
                try
                {
                    ApplicationDescriptor unDescriptor=new ApplicationDescriptor(unElementoWAD,baseDir);
                    Application anApplication=new Application(unDescriptor,getServletContext(),theLogger);
                    // Only the keys of the descriptor's suffix map are used here; operation lookup
                    // by suffix happens later in getOperationFactory.
                    Iterator iter=unDescriptor.getOperationDescriptorSufixesMap().entrySet().iterator();
                    // Manejando bien los suffixes
                    while(iter.hasNext())
                    {
                        Map.Entry opDescSufEntry=(Map.Entry)iter.next();
                        String unSufijo=(String)opDescSufEntry.getKey();
                        theLogger.logln("LOG_DEBUGGING","Adding application to suffix:(",unDescriptor.getName(),",",unSufijo,")");
                        if(areManager)
                            managerListBySuffix.put(unSufijo,anApplication);
                        else
                            applListBySuffix.put(unSufijo,anApplication);
                    }
                    // Manejando bien los preffixes
                    Iterator prefixIter=unDescriptor.getOperationDescriptorPrefixesMap().entrySet().iterator();
                    while(prefixIter.hasNext())
                    {
                        Map.Entry opDescPrefEntry=(Map.Entry)prefixIter.next();
                        String unPrefijo=(String)opDescPrefEntry.getKey();
                        theLogger.logln("LOG_DEBUGGING","Adding application to preffix:(",unDescriptor.getName(),",",unPrefijo,")");
                        if(areManager)
                            managerListByPrefix.put(unPrefijo,anApplication);
                        else
                            applListByPrefix.put(unPrefijo,anApplication);
                    }
                    // Added to the list even when the descriptor declared no keys. Such an
                    // application is still started and stopped, but no URL reaches it.
                    if(areManager)
                        managerList.add(anApplication);
                    else
                    	applList.add(anApplication);
                }
                catch(AbstractElementException aee)
                {
                    theLogger.log("LOG_ERRORS",aee,"Error creating application from WAD(Appl name ",unElementoWAD.getAttribute("NAME"),", filename=",wadFileName,")");
                }
            }
        }
        catch(Throwable t)
        {
            theLogger.log("LOG_ERRORS",t,"Error initializing WADs.");
        }
    }
    
    /**
     * Creates fresh collections on every call, so a reconfiguration drops every earlier
     * registration before reading the files again.
     */
    void configure(ServletConfig config)
    {
    	applList=new Vector();
    	applListBySuffix=new HashMap();
    	applListByPrefix=new HashMap();
        
        managerList=new Vector();
        managerListBySuffix=new HashMap();
        managerListByPrefix=new HashMap();

        // Reads the servlet init-param named base.dir.
        String baseDirParam=getInitParameter(LEAF_BASE_DIR_SPEC_NAME);
        
        // A relative base.dir is resolved against the web application's real root. Example: root
        // "/srv/app" with base.dir "conf" gives "/srv/app/conf"; with no parameter the result is
        // "/srv/app/WEB-INF".
        baseDir=config.getServletContext().getRealPath("/");
        if(baseDirParam!=null)
        {
        	if(new File(baseDirParam).isAbsolute())
        		baseDir=baseDirParam;
        	else
        		baseDir=new File(baseDir,baseDirParam).getAbsolutePath();
        }
        else
        	baseDir=new File(baseDir,"WEB-INF").getAbsolutePath();
        System.err.println("Base directory for WebLeaf:"+baseDir);

        try
        {
            //Inicializo el logger.
            Vector loggerDefFileNames=new Vector();

            // Matches by name ending, so any file whose name ends in logger.conf contributes, and
            // all matches go to one Logger.
            FilenameFilter loggerFilter=new FilenameFilter(){
                public boolean accept(File dir,String name)
                {
                    if(name.endsWith(LEAFManager.LEAF_LOGGER_SPEC_NAME))
                        return true;
                    return false;
                }};
            // File.listFiles returns null when baseDir is not a readable directory; the resulting
            // exception lands in the catch below and the default Logger is used.
            File filesList[]=(new File(baseDir)).listFiles(loggerFilter);
            for(int f=0;f<filesList.length;f++)
            {
                String loggerFileName=filesList[f].getAbsolutePath();
		System.err.println("Configuring Logger from "+loggerFileName);
                loggerDefFileNames.addElement(loggerFileName);
            }
            theLogger=new Logger(loggerDefFileNames,baseDir);
            // Also makes this logger the static one returned by getLogger.
            setLogger(theLogger);
        }
        catch(Exception e)
        {
            System.err.println("Logger couldn't be initialized");
            e.printStackTrace();
            // In this fallback setLogger is not called, so getLogger keeps returning whatever
            // static logger was set before.
            theLogger=new Logger();
        }
        getServletContext().setAttribute(LEAF_LOGGER_TAG,theLogger);
        // A new sentinel is built on every configure; the previous one was cleared by destroy.
        theFS=new FileSentinel("WADSentinel",30000,theLogger);
        theFS.addFileSentinelListener(this);
        
        // Matches both manager and application descriptor files. File.listFiles guarantees no
        // order, so when two files declare the same key, the file listed later wins.
        FilenameFilter appFilter=new FilenameFilter(){
            public boolean accept(File dir,String name)
            {
                if(name.endsWith(LEAFManager.LEAF_MANAGER_SPEC_NAME)||
                	name.endsWith(LEAFManager.LEAF_APPLICATION_SPEC_NAME))
                    return true;
                return false;
            }};
        File filesList[]=(new File(baseDir)).listFiles(appFilter);
        for(int f=0;f<filesList.length;f++)
        {
            String wadFileName=filesList[f].getAbsolutePath();
            if(wadFileName.endsWith(LEAFManager.LEAF_MANAGER_SPEC_NAME))
            {
                theLogger.logln("LOG_PRODUCTION","Initializing managers from file:",wadFileName);
                try
                {
                    initializeWADs(wadFileName,true);
                    // initializeWADs handles its own errors, so the file is watched even when
                    // parsing failed, and editing it triggers a new reload.
                    theFS.addFileToSentinel(filesList[f]);
                }
                catch(Exception e)
                {
                    theLogger.log("LOG_ERRORS",e,"Error initializing managers from file:",wadFileName);
                }
            }
            else
            	if(wadFileName.endsWith(LEAFManager.LEAF_APPLICATION_SPEC_NAME))
            	{
            		theLogger.logln("LOG_PRODUCTION","Initializing application from file:",wadFileName);
            		try
            		{
            			initializeWADs(wadFileName,false);
            			theFS.addFileToSentinel(filesList[f]);
            		}	
            		catch (Exception e)
            		{
            			theLogger.log("LOG_ERRORS",e,"Error initializing managers from file:",wadFileName);
            		}
            	}
        }
    }

    /**
     * Request pipeline: resolve the application, start it if needed, check its state, find the
     * operation factory, check the HTTP method and SSL, set request attributes and locale, run the
     * application step, check security, then run the operation. Each failure branch sets a status
     * and redirects with a message key instead of throwing.
     */
    public void doOperacion(HttpServletRequest request,HttpServletResponse response,boolean getNoPost)
            throws ServletException,IOException
    {
    	// Etapa 1: Desentrañar los componentes de la URL.
    	// --- Lo primero y mas importante es conseguir la aplicacion y operacion.
    	Application theAppl=getApplicationFromRequest(request);
        OperationFactory opFactory;
        if(theAppl!=null)
        {
            theLogger.logln("LOG_DEBUGGING","Request for the application:",theAppl.getDescriptor().getName());
            // The state is read right after start, so the branches below reflect whatever start
            // left, including applications not started at startup.
            theAppl.start(); // Starts it, just in case.
            if(theAppl.getState()==Application.UP_N_RUNNING)
            {
            	opFactory=getOperationFactory(request,theAppl);
            	if(opFactory!=null)
                {    
                	theLogger.logln("LOG_DEBUGGING","Operation requested:",opFactory.getDescriptor().getName());
                    try
                    {
                        // A GET needs a getable descriptor and a POST a postable one; anything
                        // else gets 400 and NO_METHOD_message.
                        if((getNoPost && opFactory.getDescriptor().isGetable()) || (!getNoPost && opFactory.getDescriptor().isPostable()))
                        {
                            // Passes when SSL is not enforced or the request arrived over a secure
                            // channel; otherwise 403 and ENFORCE_SSL_message.
                            if(!opFactory.getDescriptor().isSSLEnforced() || request.isSecure())
                            {
								request.setAttribute(LEAF_DESCRIPTOR_TAG,opFactory.getDescriptor());
								request.setAttribute(LEAFManager.LEAF_LOGGER_TAG,theLogger);
								
                                request.setAttribute("DEFAULT_PREFFIX",theAppl.getDescriptor().getDefaultPreffix());
                                request.setAttribute("CUT_PREFFIX",theAppl.getDescriptor().getCutPreffix());
                                
                                if(theAppl.getDescriptor().getStyleSheetCacheDisabled())
                                    request.setAttribute("XSLT_NO_CACHE","true");

                                request.setAttribute("XML_ALLOW_SHOW", Boolean.toString(theAppl.getDescriptor().getXmlShowEnabled()));
                                request.setAttribute("XSLT_CACHE_SIZE",theAppl.getDescriptor().getXsltCacheSize());
                                request.setAttribute("FM_TEMPLATES_DIR",theAppl.getDescriptor().getFmTemplatesDir());
                                
                                // Runs before theAppl.perform, so both the application step and
                                // the operation see the resolved locale attributes.
                                setLocales(request,theAppl);
                                
								// The operation runs only if the application step leaves the
								// application UP_N_RUNNING; otherwise nothing more is written
								// here.
								if(theAppl.perform(request)==Application.UP_N_RUNNING) // Perform the application specific actions.
								{
                                	// A new Operation is obtained for each request. When access is
                                	// denied, checkService or the sentinel has already written the
                                	// response.
                                	Operation laOperacion=opFactory.getOperation(theLogger);
                                	if(checkService(request,response,opFactory.getDescriptor(),laOperacion,theAppl))
                                		laOperacion.perform(opFactory.getDescriptor(),request,response,theAppl.getContext());
								}
                            }
                            else
                            {
                                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                                Object messageArguments[]={
                                    opFactory.getDescriptor().getName()};
                                HttpUtil.redirect(null,messageArguments,opFactory.getDescriptor().getDefaultLanguage(),
                                        opFactory.getDescriptor().getDefaultCountry(),"ENFORCE_SSL_message",getServletContext(),request,response,theLogger);
                            }
                        }
                        else
                        {                      
                            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                            Object messageArguments[]={
                                opFactory.getDescriptor().getName(),
                                request.getMethod()
                            };
                            HttpUtil.redirect(null,messageArguments,opFactory.getDescriptor().getDefaultLanguage(),
                                    opFactory.getDescriptor().getDefaultCountry(),"NO_METHOD_message",getServletContext(),request,response,theLogger);
                        }
                    }
                    catch(AbstractElementException aee)
                    {
                        // Only logged; no status or redirect is sent for this failure.
                        theLogger.log("LOG_ERRORS",aee,"Error creating operation instance from(Appl name ",theAppl.getDescriptor().getName(),", operation=",opFactory.getDescriptor().getName(),")");
                    }
                }
                else
                {
                    // An application was found but none of its operations matched the URL: 400,
                    // with the original URI kept for the redirect target.
                    response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    request.setAttribute("OriginalPath",request.getRequestURI());
                    Object messageArguments[]={
                        request.getRequestURI()
						};
                    HttpUtil.redirect(theAppl.getDescriptor().getNoOpURL(),messageArguments,theAppl.getDescriptor().getDefaultLanguage(),
                            theAppl.getDescriptor().getDefaultCountry(),"NO_OP_message",getServletContext(),request,response,theLogger);
                }
            }
            else
                if(theAppl.getState()==Application.ON_ERROR)
                {
                    // Application in ON_ERROR: 500 and redirect to the application's error URL.
                    response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    request.setAttribute("Application",theAppl);
                    Object messageArguments[]={
                        theAppl.getDescriptor().getName()
					};
                    HttpUtil.redirect(theAppl.getDescriptor().getWadOnErrorURL(),messageArguments,theAppl.getDescriptor().getDefaultLanguage(),
                            theAppl.getDescriptor().getDefaultCountry(),"WAD_ERROR_message",getServletContext(),request,response,theLogger);                
                }
                else // Any other state is treated as disabled
                {
                    // Every state other than UP_N_RUNNING and ON_ERROR is answered as disabled.
                    response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    request.setAttribute("Application",theAppl);
                    Object messageArguments[]={
                        theAppl.getDescriptor().getName()
					};
                    HttpUtil.redirect(theAppl.getDescriptor().getWadDisabledURL(),messageArguments,theAppl.getDescriptor().getDefaultLanguage(),
                            theAppl.getDescriptor().getDefaultCountry(),"WAD_DISABLED_message",getServletContext(),request,response,theLogger);   
                }
        }
        else
        {
            //Wad not foud for the URL
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            request.setAttribute("OriginalPath",request.getRequestURI());

            Object messageArguments[]={
                request.getRequestURI()
			};
            HttpUtil.redirect(null,messageArguments,null,null,"NO_WAD_message",getServletContext(),request,response,theLogger);
        }
    }

    /**
     * Only FILE_MODIFIED changes trigger a reload; other change kinds are ignored. Each modified
     * file in the event causes its own full destroy and init.
     */
    public void fileChanged(FileSentinelEvent event)
    {
        Iterator it=event.getChangedFiles();
        while(it.hasNext())
        {
            String fileName=(String)it.next();
            if(event.getChangeFromFile(fileName).equals("FILE_MODIFIED"))
            {
                theLogger.logln("LOG_PRODUCTION","Configuration file modified:",fileName);
                try
                {
                	// Waits until in-flight requests finish and blocks new ones;
                	// returnInitPermission in finally reopens the gate even if the reload fails.
                	checkInitPermission();
                	System.err.println("--------------------------------------------------------");
                	System.err.println("LEAF Manager: Config files modified -> Reconfiguring....");
                	System.err.println("--------------------------------------------------------");
                	// Reuses the container lifecycle methods: destroy tears down applications,
                	// logger, sentinel and destroyables, and init rebuilds them from the files.
                	destroy();
                	init(getServletConfig());
                }
                catch(Throwable t)
                {
                	theLogger.log("LOG_ERRORS",t,"Error re-initializing WebLeaf Manager:");
                }
                finally
                {
                	returnInitPermission();
                }
            }
        }
    }
    
    /**
     * Managers start before ordinary applications.
     */
    synchronized void startUpAllApplications()
    {
        startUpApplications(managerList);
        startUpApplications(applList);
    }
    
    /**
     * INITS_ON_START_UP applications are started and MUST_BE_MANUALLY_ENABLED ones are disabled.
     * Any other mode is left alone, and doOperacion's start call handles it on the first request.
     */
    synchronized void startUpApplications(Vector listaAppl)
    {
        Enumeration e=listaAppl.elements();
        while(e.hasMoreElements())
        {
            Application anApplication=(Application)e.nextElement();
            ApplicationDescriptor theDescriptor=anApplication.getDescriptor();
            if(theDescriptor.getInitMode()==Application.INITS_ON_START_UP)
                anApplication.start();
            else if(theDescriptor.getInitMode()==Application.MUST_BE_MANUALLY_ENABLED)
                anApplication.disable();
        }
    }
    
    /**
     * Managers stop before ordinary applications, in the same order as start-up.
     */
    synchronized void stopAllApplications()
    {
        stopApplications(managerList);
        stopApplications(applList);
    }

    synchronized void stopApplications(Vector listaAppl)
    {
        Enumeration e=listaAppl.elements();
        while(e.hasMoreElements())
        {
            Application anApplication=(Application)e.nextElement();
            anApplication.stop();                
        }
    }

    /**
     * Returns true when the operation is not secure, or when the application's Sentinel grants it
     * and the action is not LOG_OUT. The ServiceRequest is stored on the request before the
     * decision, so the cancel path and the operation can both read it. On denial the Sentinel's
     * cancel writes the response.
     */
    final boolean checkService(HttpServletRequest request,HttpServletResponse response,
            BasicOperationDescriptor opDesc,Operation laOperacion,Application theAppl) throws ServletException,IOException
    {
        boolean allow=false;

        if(opDesc.isSecure())
        {
            if(theAppl.getSentinel()!=null)
            {
                ServiceRequest theServiceRequest=new ServiceRequest(request,opDesc,laOperacion,theAppl);
                Sentinel.Result theResult=theAppl.getSentinel().grantPermit(theServiceRequest);
                request.setAttribute(SERVICE_REQUEST_NAME,theServiceRequest);
                // A granted LOG_OUT action still goes to cancel, so logout is completed by the
                // Sentinel and the operation is not run.
                if(theResult==Sentinel.GRANTED_PERMISSION && theServiceRequest.getAction()!=Action.LOG_OUT)
                	allow=true;
                else
                	theAppl.getSentinel().cancel(theServiceRequest,request,this,response,theResult,theAppl.getSecurityPolicy());
            }
            else
            {
                // A secure operation in an application without a Sentinel always gets 500 and a
                // fixed message.
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                HttpUtil.redirect(null,"La operacion especifica proteccion(protect = true)" +
                        "  pero la aplicacion no esta asegurada(Elemento SECURITY no existe). "+request.getRequestURI(),
                        getServletContext(),request,response,theLogger);
                allow=false;
            }
        }
        else
            allow=true;
        return allow;
    }
    
    // Esta es una especie de factory que fabrica los XMLDocumentLoaders. Si no hay uno,
    // fabrica TraxLoader y si ya hay uno anterior, lo reutiliza.
    public static XMLDocumentLoader getXMLDocumentLoader()
    {
        if(theLoader==null)
        {
        	try
        	{
        		theLoader=new TraxLoader();
        	}
        	catch (Exception e)
        	{
	           System.err.println("Error initializing TraxLoader." + e.getMessage());
	           e.printStackTrace();
        	}
        }
        return theLoader;
    }

    public String getRelativePath(String thePath,boolean addProtocol)
    {
    	try
    	{
    		File tempFile=new File(thePath);
    		// The first else pairs with the inner if; the second else belongs to the outer test
    		// for URL or absolute path.
    		if(thePath.indexOf("://")!=-1 || tempFile.isAbsolute())
    			if(addProtocol && thePath.indexOf("://")==-1 && !thePath.startsWith("file:///"))
    				return "file:///"+thePath;
    			else
    				return thePath;
    		else
    		{
                String temp=new File(baseDir,thePath).getAbsolutePath();
                if(addProtocol)
                    temp="file:///"+temp;
                
                return temp;
    		}
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    		return thePath;
    	}
    }

    /**
     * Static and never reset by destroy, so the same loader serves every reconfiguration.
     */
    private static XMLDocumentLoader theLoader=null;
    
    /**
     * Creates the map on first use; a pool added under an existing name replaces the earlier one.
     */
    public static void addPool(String poolName,ConnectionPool thePool)
    {
        if(poolList==null)
            poolList=new HashMap();
        
        poolList.put(poolName,thePool);
    }

    public static ConnectionPool getPool(String poolName)
    {
        if(poolList!=null)
            return (ConnectionPool)poolList.get(poolName);
        else
            return null;
    }

    /**
     * Before configure has set a logger, this creates a default Logger and keeps it until
     * setLogger replaces it.
     */
    public static Logger getLogger()
    {
        if(staticLogger==null)
            staticLogger=new Logger();
    	return staticLogger;
    }
    
    public static void setLogger(Logger aLogger)
    {
    	staticLogger=aLogger;
    }
    
    //********************* Handles the multilanguage request operations. ****************************
    private void setLocales(HttpServletRequest request,Application theAppl)
    {
        String newLanguage=request.getParameter(LEAFManager.LANGUAGE_TAG);
        String newCountry=request.getParameter(LEAFManager.COUNTRY_TAG);

        String defaultLanguage=theAppl.getDescriptor().getDefaultLanguage();
        String defaultCountry=theAppl.getDescriptor().getDefaultCountry();
        Locale defaultLocale=null;

        if(defaultLanguage!=null && defaultLanguage.trim().length()>0)
            if(defaultCountry!=null)
                defaultLocale=new Locale(defaultLanguage,defaultCountry);
            else
                defaultLocale=new Locale(defaultLanguage,"");
        else
            defaultLocale=Locale.getDefault();
        
        if(newLanguage==null)
            newLanguage=(String)request.getAttribute(LEAFManager.LANGUAGE_TAG);

        if(newCountry==null)
            newCountry=(String)request.getAttribute(LEAFManager.COUNTRY_TAG);
        
        Locale currentLocale=null;
        // The no-argument getSession creates a session when none exists, so every request reaching
        // this method has one afterwards.
        if(request.getSession()!=null && request.getSession().getAttribute("theLocale")!=null)
            currentLocale=(Locale)request.getSession().getAttribute("theLocale");
        
        if(newLanguage!=null)
        {
            if(currentLocale!=null)
                currentLocale=new Locale(newLanguage,currentLocale.getCountry());
            else
                currentLocale=new Locale(newLanguage,"");
        }
        
        if(newCountry!=null)
        {
            if(currentLocale!=null)
                currentLocale=new Locale(currentLocale.getLanguage(),newCountry);
            else
                currentLocale=new Locale("",newCountry);
        }
        
        HttpSession theSession=request.getSession();
        if(theSession!=null)
        {        
            // Set only once per session, so later changes to the descriptor default do not reach
            // existing sessions.
            if(theSession.getAttribute("theDefaultLocale")==null)
                theSession.setAttribute("theDefaultLocale",defaultLocale);
            
            // The session locale is written only when this request asked for a language or country
            // change.
            if((newLanguage!=null || newCountry!=null) && currentLocale!=null)
                theSession.setAttribute("theLocale",currentLocale);
        }        
        
        request.setAttribute("theDefaultLocale",defaultLocale);
        // theLocale stays unset on the request when nothing was requested and the session held no
        // locale.
        if(newLanguage!=null || newCountry!=null || currentLocale!=null)
            request.setAttribute("theLocale",currentLocale);
    }

    /**
     * Waits while a reconfiguration is pending, then counts this request as running. Interrupts
     * are ignored and the wait resumes.
     */
    private void checkExecPermission()
    {
        synchronized(theToken)
        {
            while(waitingForInit)
            {
                try
                {
                    theToken.wait();
                }
                catch(InterruptedException e)
                {}
            }
            executingThreads++;
        }
    }
    
    private void returnExecPermission()
    {
        synchronized(theToken)
        {
            executingThreads--;
            // Wakes a waiting reconfiguration so it can check whether the count has reached zero.
            theToken.notifyAll();
        }
    }
    
    /**
     * The flag is raised before waiting, so new requests block while the ones already running
     * drain to zero. On return no request is running and none can enter until
     * returnInitPermission.
     */
    private void checkInitPermission()
    {
        synchronized(theToken)
        {
            waitingForInit=true;            
            while(executingThreads>0)
            {
                try
                {
                    theToken.wait();
                }
                catch(InterruptedException e)
                {}
                
            }
        }
    }
    
    private void returnInitPermission()
    {
        synchronized(theToken)
        {
            // Clears the flag and wakes the request threads blocked in checkExecPermission.
            waitingForInit=false;
            theToken.notifyAll();
        }
    }
}
