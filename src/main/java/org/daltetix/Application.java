/*
 * Models one web application's life cycle as a small state machine over NOT_INITIALISED,
 * UP_N_RUNNING, ON_ERROR and DISABLED, all held in the shared state field. The constructor builds
 * the security sentinel and policy, the optional life-cycle hook and the operation factory maps
 * from the descriptor. start opens the database pools, runs the start hook and activates security
 * before moving to UP_N_RUNNING. stop, setError and disable tear those pieces down again. perform
 * passes requests to the hook only while running, and after a failure start retries only once
 * timeToWait minutes have passed since the last error.
 */
package org.daltetix;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.daltetix.log.Logger;
import org.daltetix.security.SecurityModel;
import org.daltetix.security.SecurityModelException;
import org.daltetix.security.SecurityPolicy;
import org.daltetix.security.Sentinel;
import org.daltetix.util.db.DBPoolDescriptor;

/**
 *  This class handles the concept of an Application.
 *  <BR><BR>It is the main object, with all the requests manager
 *  will pass through. It is in charge of handling the operations related with the
 *  application as a whole (like init, perform, stop, enable, etc) and also it is the main
 *  access to the other subsystems of each application (security, security model,
 *  application operations ...).
 *
 */

public class Application {

    /**
     * Used by every method below and replaceable through setLogger, so each call reads the current
     * field value.
     */
    protected Logger theLogger=null;

    /**
     * Semi enumerate class with the available
     * state of an Application.    
     *     
     */
    public static final class State extends Constants.Mode {                
        
        private static final long serialVersionUID = -3466707622204609114L;

        private State(String aName,String aDescription) {    
            super(aName,aDescription);            
        }                
        
        /**
         * Matches names case-insensitively and returns null for any other name, DISABLED included;
         * a null name throws NullPointerException because the method is called on it.
         */
        public static State getFromName(String aName) {
            if (aName.equalsIgnoreCase("NOT_INITIALISED")) {
                return NOT_INITIALISED;
            } else if (aName.equalsIgnoreCase("UP_N_RUNNING")) {
                return UP_N_RUNNING;
            } else if (aName.equalsIgnoreCase("ON_ERROR")) {
                return ON_ERROR;
            } 
            return null;
        }
        
    }
        
    /**
     * The application is just created, but never has
     * been initialized.
    */
    public static final State NOT_INITIALISED=new State("NOT_INITIALISED","Application has not been initialized yet.");


    /**
     * The application has been succesfully initialized
    */
    public static final State UP_N_RUNNING=new State("UP_N_RUNNING","Application has been successfully initialized.");

    /**
     * The application couldn't be initialized
    */
    public static final State ON_ERROR=new State("ON_ERROR","Application couldn't be initialized.");

    /**
     * The application is disabled
    */
    public static final State DISABLED=new State("DISABLED","Application is temporarily disabled.");


    /**
     * Mode of initialisation of an application.
     */
    public static final class InitMode extends Constants.Mode {
        
        private static final long serialVersionUID = 6782260167301004445L;

        private InitMode(String aName,String aDescription) {    
            super(aName,aDescription);            
        }                
        
        /**
         * Unlike State.getFromName, an unknown name falls back to INITS_ON_START_UP instead of
         * null; a null name still throws NullPointerException.
         */
        public static InitMode getFromName(String aName) {
            if (aName.equalsIgnoreCase("MUST_BE_MANUALLY_ENABLED")) {
                return MUST_BE_MANUALLY_ENABLED;
            } else if (aName.equalsIgnoreCase("INITS_ON_START_UP")) {
                return INITS_ON_START_UP;
            } else if (aName.equalsIgnoreCase("INITS_ON_FIRST_REQUEST")) {
                return INITS_ON_FIRST_REQUEST;
            } 
            return INITS_ON_START_UP;
        }
    }    
    
    
    /**
     * The application must be manually enabled after being disabled.
    */
    public static final InitMode MUST_BE_MANUALLY_ENABLED=
    	new InitMode("MUST_BE_MANUALLY_ENABLED","The application will be disabled as soon as the environment is started.");

    /**
     * The application is started as soon as the environment is started.
    */
    public static final InitMode INITS_ON_START_UP=
    	new InitMode("INITS_ON_START_UP","The application will be started as soon as the environment is started.");

    /**
     * The application is started when the first request is received.
    */
    public static final InitMode INITS_ON_FIRST_REQUEST=
    	new InitMode("INITS_ON_FIRST_REQUEST","The application will be started when the first request is received.");

    /**
     * The associated application descriptor.
     *
     */
    private ApplicationDescriptor theApplicationDescriptor;

    /**
     * The associated Sentinel.
     *
     */
    private Sentinel theSentinel;

    /**
     * The associated security policy.
     *
     */
    private SecurityPolicy theSecurityPolicy;

    /**
     * The application life cycle.
     *
     */
    private AppLifeCycle theAppLifeCycle;

    /**
     * The associated servlet context.
     *
     */
    private ServletContext theContext;

    /**
     * Suffix maps to an inner map of operation name to OperationFactory, while prefix maps
     * straight to a single OperationFactory; both are filled once in the constructor.
     */
    private Map operationFactoriesMapBySuffix;
    private Map operationFactoriesMapByPrefix;

    /**
     * Changed only through setState; start, stop, setError, disable and enable all branch on it.
     */
    private State state=NOT_INITIALISED;

    /**
     * Holds the construction time, then the time of the latest switch into ON_ERROR;
     * isErrorTimedOut measures the retry delay from it.
     */
    private Date lastTimeChecked=null;

    /**
     * Counted in minutes and turned into milliseconds in isErrorTimedOut, so 5 becomes 5 * 60 *
     * 1000 = 300000 ms.
     */
    private long timeToWait=5;  // 5 minutos


    /**
     * Only builds objects here; pools and security are not opened until start.
     */
    public Application(ApplicationDescriptor theDescriptor,ServletContext theContext,Logger theLogger)
                                   throws AbstractElementException {

        theApplicationDescriptor=theDescriptor;
        this.theContext=theContext;
        this.theLogger=theLogger;
        lastTimeChecked=new Date();
        theLogger.logln("LOG_DEBUGGING","Creating application:",theApplicationDescriptor.getName());

        // Security
        SecurityDescriptor theSecurityDescriptor=theDescriptor.getSecurityDescriptor();
        SecurityModel theSM=null;
        
        // Without a model descriptor theSM stays null, and the sentinel below is then skipped.
        if (theSecurityDescriptor.getSMDescriptor()!=null)
            theSM=SecurityModel.getSecurityModel(theSecurityDescriptor.getSMDescriptor(),theLogger);
            
        theSecurityPolicy=null;
        if (theSecurityDescriptor.getSPDescriptor()!=null)
            theSecurityPolicy=SecurityPolicy.getSecurityPolicy(theSecurityDescriptor.getSPDescriptor(),theLogger);

        // The sentinel needs both model and policy; if either is missing the policy is dropped
        // too, so getSecurityPolicy returns null and start and stop skip security entirely.
        if ((theSecurityPolicy!=null)&&(theSM!=null))
            theSentinel=new Sentinel(theSM,theSecurityPolicy,theLogger,theContext);
        else {
        	theSentinel=null;
        	theSecurityPolicy=null;
        }
        
        // App life cycle
        AppLifeCycleDescriptor theAppLifeCycleDescriptor=theDescriptor.getLCDescriptor();
		// A class name of only whitespace counts as absent, so no hook is loaded and every hook
		// call below is skipped.
		if ((theAppLifeCycleDescriptor.getClassName()!=null)
			&&(theAppLifeCycleDescriptor.getClassName().trim().length()>0)) {
        	theAppLifeCycle=AppLifeCycle.getAppLifeCycle(theAppLifeCycleDescriptor,theLogger);
            theAppLifeCycle.setLogger(theLogger);
        }
        else {
        	theAppLifeCycle=null;        	
        }


        // Inner maps are keyed by opDesc.getName(), not by the descriptor map's own key, so two
        // descriptors with the same name under one suffix leave only the later factory.
        Map mapaSufijos=theDescriptor.getOperationDescriptorSufixesMap();
        operationFactoriesMapBySuffix=new HashMap(mapaSufijos.size());
        Iterator sufijosIter=mapaSufijos.entrySet().iterator();
        while (sufijosIter.hasNext()) {
            Map.Entry sufijoEntry = (Map.Entry)sufijosIter.next();
            String sufijo=(String)sufijoEntry.getKey();
            Map opDescriptorMap=(Map)sufijoEntry.getValue();
            Map factoryMap=new HashMap(opDescriptorMap.size());
            Iterator iter=opDescriptorMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry element=(Map.Entry)iter.next();
                BasicOperationDescriptor opDesc=(BasicOperationDescriptor)element.getValue();
                OperationFactory aFactory=new OperationFactory(opDesc);
                theLogger.logln("LOG_DEBUGGING","Adding operation:(",
                        theApplicationDescriptor.getName(),",",opDesc.getName(),",",sufijo,")");
                factoryMap.put(opDesc.getName(),aFactory);
            }
            operationFactoriesMapBySuffix.put(sufijo,factoryMap);
        }
        // Prefixes map to one factory each, so each prefix keeps a single operation.
        Map mapaPrefijos=theDescriptor.getOperationDescriptorPrefixesMap();
        operationFactoriesMapByPrefix=new HashMap(mapaPrefijos.size());
        Iterator iter=mapaPrefijos.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry element=(Map.Entry)iter.next();
            String prefijo=(String)element.getKey();
            BasicOperationDescriptor opDescriptor=(BasicOperationDescriptor)element.getValue();
            OperationFactory aFactory=new OperationFactory(opDescriptor);
            theLogger.logln("LOG_DEBUGGING","Adding operation:(",
                    theApplicationDescriptor.getName(),",",opDescriptor.getName(),",/",prefijo,"/)");
            operationFactoriesMapByPrefix.put(prefijo,aFactory);
        }
    }

    /**
     * The request hook runs only in UP_N_RUNNING; any other state is returned as is, for example
     * DISABLED. A hook failure returns ON_ERROR for this call only, while the stored state stays
     * UP_N_RUNNING.
     */
    public State perform(HttpServletRequest theRequest) {

		if (getState().equals(UP_N_RUNNING)) {
	        try {
                if (theAppLifeCycle!=null)
                    theAppLifeCycle.onApplicationRequest(theContext,theRequest);                	
	        } catch (ApplException e) {
				theLogger.log("LOG_ERRORS", e,
					"Error performing on_request_event in the application:",
					theApplicationDescriptor.getName());
	            return ON_ERROR;
	        }        	
        }
        
        return getState();    
    }
    
    /**
     * Only a move into ON_ERROR refreshes lastTimeChecked, so the retry delay always counts from
     * the most recent error.
     */
    public void setState(State newState) {
        this.state=newState;
        if (newState==ON_ERROR)
            lastTimeChecked=new Date();
    }
    
    /**
     * Does nothing in UP_N_RUNNING or DISABLED. After an error it waits out the timeout: with
     * timeToWait 5, a call 3 minutes after the error returns at once, and a call 6 minutes after
     * retries.
     */
    public void start() {
        if ((getState()==NOT_INITIALISED)||((getState()==ON_ERROR)&&isErrorTimedOut())) {
            // Leaving ON_ERROR first lets setError in the catch blocks run stop again and record a
            // fresh error time if this retry also fails.
            if (getState()==ON_ERROR)
                setState(NOT_INITIALISED);
            theLogger.logln("LOG_DEBUGGING", "Starting application:",
                    theApplicationDescriptor.getName());
            try {
                theLogger.logln("LOG_DEBUGGING", "Inicialising DBPools:",
                    Integer.toString(getDescriptor().getCPoolDescriptors().size()));
                // Pools are opened before the start hook runs, so the hook can already use them.
                Iterator iter=getDescriptor().getCPoolDescriptors().entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry cpoolEntry = (Map.Entry) iter.next();
                    DBPoolDescriptor cPoolDesc=(DBPoolDescriptor)cpoolEntry.getValue();
                    cPoolDesc.initCPool(theContext,theLogger);
                }
                
                if (theAppLifeCycle!=null)
                    theAppLifeCycle.onApplicationStart(theContext);
                // Security is activated last, only after pools and the hook have succeeded.
                if ((theSentinel!=null)&&(theSecurityPolicy!=null)) {
                    theSentinel.activate(theContext);
                    theSecurityPolicy.activate(theContext);
                }
                // Reached only when every step above finished without an exception.
                setState(UP_N_RUNNING);
            } catch (ApplException e) {
                theLogger.log("LOG_ERRORS", e,
                    "Error starting application:",
                    theApplicationDescriptor.getName());
                // setError runs stop, which closes any pools already opened; the state is still
                // NOT_INITIALISED here, so the stop hook is not called.
                setError();
            } catch (SecurityModelException e) {
                theLogger.log("LOG_ERRORS", e,
                    "Error starting application:",
                    theApplicationDescriptor.getName());
                setError();
            } catch (NotCoherentPropertiesException e) {
                theLogger.log("LOG_ERRORS", e,
                    "Error starting application:",
                    theApplicationDescriptor.getName());
                setError();
            }
        }
    }
    
    /**
     * On success it always ends in NOT_INITIALISED, whatever state it started from.
     */
    public void stop() {
        theLogger.logln("LOG_DEBUGGING", "Stopping application:",
                theApplicationDescriptor.getName());
        try {
            // Only a running application gets the stop hook: not one that never started, failed
            // to start or was disabled. Pools, security and the stylesheet cache are released in
            // every state.
            if (getState()==UP_N_RUNNING)
                if (theAppLifeCycle!=null) 
                    theAppLifeCycle.onApplicationStop(theContext);
            if ((theSentinel!=null)&&(theSecurityPolicy!=null)) {
                theSentinel.deactivate();
                theSecurityPolicy.deactivate();
            }
            Iterator iter=getDescriptor().getCPoolDescriptors().entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry cpoolEntry = (Map.Entry)iter.next();
                DBPoolDescriptor cPoolDesc=(DBPoolDescriptor)cpoolEntry.getValue();
                cPoolDesc.closeCPool(theContext,theLogger);
            }
            
            // Stylesheets cached in the servlet context are cleared and the attribute removed, so
            // the next start begins with an empty cache.
            Map styleSheetCache=(Map)theContext.getAttribute("XSLT_CACHE");
            if (styleSheetCache!=null) {
                theLogger.logln("LOG_DEBUGGING", "Cleaning styleSheetCache.");
                styleSheetCache.clear();
                theContext.removeAttribute("XSLT_CACHE");
            }
            
            setState(NOT_INITIALISED);  
        } catch (ApplException e) {
            theLogger.log("LOG_ERRORS", e,
                    "Error stopping application:",
                    theApplicationDescriptor.getName());
            // Leaving UP_N_RUNNING first keeps the stop of setError from calling the hook again.
            setState(NOT_INITIALISED);
            setError();
        }
    }
    
    /**
     * The guard makes repeated calls harmless. stop leaves the state NOT_INITIALISED and only then
     * is ON_ERROR set, which also stamps lastTimeChecked.
     */
    public void setError() {
        if (getState()!=ON_ERROR) {
            theLogger.logln("LOG_DEBUGGING", "Setting on error application:",
                theApplicationDescriptor.getName());
            stop();
            setState (ON_ERROR);
        }
    }
    
    /**
     * stop runs first and DISABLED is set after it; start ignores DISABLED, so only enable leaves
     * this state.
     */
    public void disable() {
        if (getState()!=DISABLED) {
            theLogger.logln("LOG_DEBUGGING", "Disabling application:",
                    theApplicationDescriptor.getName());
            stop();
            setState(DISABLED);
        }
    }
    /**
     * Acts only from DISABLED. Only INITS_ON_START_UP restarts at once; other modes stay
     * NOT_INITIALISED until start is called.
     */
    public void enable() {
        if (getState()==DISABLED) {
            theLogger.logln("LOG_DEBUGGING", "Enabling application:",
                theApplicationDescriptor.getName());
            setState(NOT_INITIALISED);
            
            if (theApplicationDescriptor.getInitMode()==Application.INITS_ON_START_UP)
            	start();
        }
    }
    public ServletContext getContext() {
        return theContext;
    }
    public ApplicationDescriptor getDescriptor() {
        return theApplicationDescriptor;
    }
    /**
     * Returns the field itself, so changes made by callers affect the lookups of this application.
     */
    public Map getOperationFactoriesMapBySuffix() {
        return operationFactoriesMapBySuffix;
    }
    public Map getOperationFactoriesMapByPrefix() {
        return operationFactoriesMapByPrefix;
    }
    public SecurityPolicy getSecurityPolicy() {
        return theSecurityPolicy;
    }
    public Sentinel getSentinel() {
        return theSentinel;
    }

    public State getState() {
        return state;        
    }
    public void setLogger(Logger theLogger) {
        this.theLogger=theLogger;
    }
    public Logger getLogger(){
        return theLogger;
    }
    /**
     * Adds timeToWait minutes to lastTimeChecked and compares it strictly with now. For example,
     * an error at t gives true once more than t + 300000 ms has passed.
     */
    public boolean isErrorTimedOut() {
        long timeOutMilli=lastTimeChecked.getTime() + (timeToWait * 60 * 1000);
        return new Date(timeOutMilli).before(new Date());
    }
}
