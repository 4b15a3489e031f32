/*
 * Schedules HTML generate, rename and delete work as Quartz jobs from an XML_APP request document,
 * before the request goes on through the parent XML operation. The document is parsed once. Each
 * JOBS element, or the root if there are none, gives a batch of TARGET elements, and a
 * MessageGenerator turns each TARGET into Mensaje values. These are flattened into one job's data
 * map under keys numbered from zero, next to settings copied from the operation's properties. The
 * job then gets a one-shot SimpleTrigger in group HtmlGeneratorSendJobs, or an existing trigger
 * with the given id is removed or replaced.
 */
package org.daltetix.util.jms;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

import org.daltetix.LEAFManager;
import org.daltetix.OperationException;
import org.daltetix.XMLOperation;
import org.daltetix.XMLOperationDescriptor;
import org.daltetix.log.LoggerInterface;
import org.daltetix.util.XMLDocumentLoader;
import org.daltetix.xml.DefaultXMLSource;
import org.daltetix.xml.XMLNode;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.impl.StdSchedulerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Subclasses must supply or inherit getMensajes from MessageGenerator. The static scheduling
 * methods also accept any other generator and property set.
 */
public abstract class GenerarNodo extends XMLOperation implements MessageGenerator {
	
	/**
	 * The element name, attribute names and date pattern read from each JOBS element. Date is
	 * parsed as a two-digit day and month, a four-digit year and a 24-hour time.
	 */
	public static final String SCHEDULER_JOB_TAG="JOBS";
	public static final String SCHEDULER_JOB_TRIGGER_ID="TriggerId";
	public static final String SCHEDULER_JOB_DATE="Date";
	public static final String SCHEDULER_JOB_DATE_FORMAT="dd/MM/yyyy HH:mm";
	/**
	 * Fixed middle part of every generated job name, followed by the current milliseconds and the
	 * job number.
	 */
	public static final String SCHEDULER_JOB_NAME="GenerarNodo_at_";
	
	/**
	 * Property whose value is stored in each job's data under TARGETS_ID.
	 */
	public static final String PROP_HTML_GENERATOR_KEY = "HTML_GENERATOR_KEY";
	/**
	 * Numbers the jobs, so two of one millisecond or one date get names of their own.
	 */
	private static final AtomicLong JOB_NUMBER=new AtomicLong();
	
	/**
	 * Pattern for rename paths. Argument 0 is not used, so {"x","news","/a.html"} gives
	 * "/news/a.html".
	 */
	public static final String RENAME_HTML_ORIGEN_DESTINO="/{1}{2}";
	public static final MessageFormat RENAME_HTML_ORIGEN_DESTINO_MF=new MessageFormat(RENAME_HTML_ORIGEN_DESTINO);
	
	
	/**
	 * One unit of work for the scheduled job. Its type decides which of the other fields
	 * addDetailsFromNode copies into the job data.
	 */
	public static final class Mensaje implements Serializable{
		
		private static final long serialVersionUID = 534701389178260516L;
		private String targetType;
		private String urlSourceName;
		private String htmlDestino;
		private String htmlOrigen;
		/**
		 * Extra name/value pairs. The copy into job data casts keys and values to String, so other
		 * types fail there with ClassCastException.
		 */
		private Map paramMap;
		
		public Mensaje(String targetType, String urlSourceName, String htmlDestino, String htmlOrigen){
			this.targetType=targetType;
			this.urlSourceName=urlSourceName;
			this.htmlDestino=htmlDestino;
			this.htmlOrigen=htmlOrigen;
			this.paramMap=new HashMap();
		}
		
		public Mensaje(String targetType, String urlSourceName, String htmlDestino){
			// The origin is set to the empty string.
			this(targetType,urlSourceName,htmlDestino,"");
		}
		
		public String getTargetType(){
			return this.targetType;
		}
		
		public String getUrlSourceName(){
			return this.urlSourceName;
		}
		
		public String getHtmlDestino(){
			return this.htmlDestino;
		}
		
		public String getHtmlOrigen(){
			return this.htmlOrigen;
		}
		
		/**
		 * Returns the map itself, so callers add parameters to it directly.
		 */
		public Map getParamMap(){
			return this.paramMap;
		}
		
		/**
		 * Two messages are equal when their type and destination match. URL source, origin and
		 * parameters are ignored.
		 */
		public boolean equals(Object o){
			if(o instanceof Mensaje){
				Mensaje ro=(Mensaje)o;
				if(ro.targetType.equals(this.targetType) && ro.htmlDestino.equals(this.htmlDestino)){
					return true;
				}
				return false;
			}
			return false;
		}
		 
		/**
		 * Matches equals by hashing the concatenation of the same two fields.
		 */
		public int hashCode(){
			return (this.targetType+this.htmlDestino).hashCode();
		}
			 
		/**
		 * Builds a TARGET_TYPE_RENAME message with an empty URL source. The destination is
		 * formatted from the new node's arguments and the origin from the old node's.
		 */
		public static Mensaje get_RENAME(Object[] paramsNodo, Object[] paramsNodoAntiguo){
			return new Mensaje("TARGET_TYPE_RENAME","",RENAME_HTML_ORIGEN_DESTINO_MF.format(paramsNodo),RENAME_HTML_ORIGEN_DESTINO_MF.format(paramsNodoAntiguo));
		}
		
	}
	
	/**
	 * Scheduling runs first, on the raw request stream. If it fails, OperationException propagates
	 * and the parent processing does not run.
	 */
	protected void _processXML(StreamSource xmlSource, XMLOperationDescriptor theXMLOperationDescriptor, HttpServletRequest request, HttpServletResponse response, ServletContext theContext, Map theParameters, Map theEnvironment) throws TransformerException, IOException, OperationException {
		XMLNode errorListXMLNode = new XMLNode("ERROR_LIST");
		// Copies every property of this operation so the static scheduling code, which has no
		// instance, can read them.
		Properties theProperties=new Properties();
		Enumeration e=this.getPropertiesNames();
		while(e.hasMoreElements()){
			String propName=(String)e.nextElement();
			theProperties.setProperty(propName,this.getProperty(propName));
		}
		scheduleJobsFromXML(xmlSource.getInputStream(),errorListXMLNode,theLogger, theProperties, this);
		// Parsing consumed the stream, so rewinding lets the parent read the document from its
		// start. The stream must support reset, or reset throws IOException.
		xmlSource.getInputStream().reset();
		super._processXML(xmlSource,theXMLOperationDescriptor, request, response, theContext, theParameters, theEnvironment);
		
	}
	
	/**
	 * Only a root named XML_APP, in any letter case, is processed; other roots are ignored without
	 * error. Failures inside one batch's scheduling go into errorListXMLNode. Parse errors and
	 * failures to get the scheduler end the whole call as OperationException.
	 */
	public static void scheduleJobsFromXML(InputStream xmlIS, XMLNode errorListXMLNode,LoggerInterface theLogger, Properties theProperties, MessageGenerator theGenerator) throws OperationException{
		try{
			SimpleDateFormat theSDF=new SimpleDateFormat(SCHEDULER_JOB_DATE_FORMAT);
			XMLDocumentLoader theLoader=LEAFManager.getXMLDocumentLoader();
			Document doc = theLoader.getDocument(xmlIS);	
			Element raiz=doc.getDocumentElement();
			raiz.normalize();
			if(raiz.getNodeName().equalsIgnoreCase("XML_APP")){
				// getElementsByTagName searches all descendants, so JOBS elements at any depth
				// count. Each job's TARGET lookup likewise includes nested TARGETs.
				NodeList jobsList=raiz.getElementsByTagName(SCHEDULER_JOB_TAG);
				if(jobsList.getLength()>0){
					for(int i=0;i<jobsList.getLength();i++){
						String triggerID=null;
						Date triggerScheduledDate=null;
						Element jobElement=(Element)jobsList.item(i);
						// getAttribute returns an empty string for a missing attribute, so a blank
						// id or date stays null here.
						String triggerIDTemp=jobElement.getAttribute(SCHEDULER_JOB_TRIGGER_ID);
						if(triggerIDTemp!=null && triggerIDTemp.trim().length()>0){
							triggerID=triggerIDTemp;
						}
						try{
							String dateString=jobElement.getAttribute(SCHEDULER_JOB_DATE);
							if(dateString!= null && dateString.trim().length()>0){
								triggerScheduledDate=theSDF.parse(dateString);
							}
							NodeList targetList=jobElement.getElementsByTagName("TARGET");
							scheduleTargets(errorListXMLNode, targetList, triggerID, triggerScheduledDate, theLogger, theProperties, theGenerator);
						}catch(ParseException e){
							theLogger.log("LOG_JMS_PRODUCTION",e,"Bad date format for schedule of job");
						}
					}
				}else{
					// Programo directamente la generación
					NodeList targetList=raiz.getElementsByTagName("TARGET");
					scheduleTargets(errorListXMLNode, targetList, null, null, theLogger, theProperties, theGenerator);
				}
			}
		}catch(Exception e){
			theLogger.log("LOG_JMS_PRODUCTION",e,"Node could not be scheduled to be generated");
			throw new OperationException("Error parsing XML or obtaining scheduler.",e);
		}
	}
	
	
	/**
	 * Builds one job holding every target of a batch, then either schedules it or only unschedules
	 * a named trigger. The default scheduler is fetched outside the try, so a failure there
	 * reaches the caller instead of the error list.
	 */
	private static void scheduleTargets(XMLNode errorListXMLNode, NodeList targetList,String triggerID,Date triggerScheduledDate, LoggerInterface theLogger, Properties theProperties, MessageGenerator theGenerator) throws SchedulerException{
		SimpleDateFormat theSDF=new SimpleDateFormat(SCHEDULER_JOB_DATE_FORMAT);
		Scheduler theScheduler=StdSchedulerFactory.getDefaultScheduler();
		Date tempTriggerScheduledDate=triggerScheduledDate;
		String tempTriggerID=triggerID;
		try{
			String jobName=null;
			// Drawn before the branches so the job name and, later, the one-shot trigger id share
			// this number.
			long jobNumber=JOB_NUMBER.incrementAndGet();
			if(tempTriggerID!=null){
				// The name ends in the current time in milliseconds and a number of its own, so the
				// lookup below finds nothing and a new job detail is built.
				jobName="CheckReferencesNow_"+tempTriggerID+SCHEDULER_JOB_NAME+(new Date()).getTime()+"_"+jobNumber;
			}else{
				jobName="CheckReferencesNow_"+SCHEDULER_JOB_NAME+(new Date()).getTime()+"_"+jobNumber;
			}
			JobDetail jobDetail=null;
			jobDetail=theScheduler.getJobDetail(jobName, "HtmlGeneratorSendJobs");
			if(jobDetail==null){
				jobDetail=createGeneratorJobDetail(jobName,theProperties);
			}
			// Running index across all targets, where each message takes the next slot. For two
			// targets giving 2 and 1 messages, keys use indices 0, 1 and 2 and counter ends at 3.
			int counter=0;
			for(int i=0;i<targetList.getLength();i++){
				// Adding generator details
				Element targetElement=(Element)targetList.item(i);
				counter=addDetailsFromNode(targetElement,jobDetail,counter,theLogger, theGenerator);
			}
			// If no message was produced, nothing is scheduled or unscheduled, even when a trigger
			// id is given.
			if(counter>0){
				// Unscheduling or scheduling depending on tempTriggerScheduledDate
				if(tempTriggerID!=null){
					Trigger theTrigger=theScheduler.getTrigger(tempTriggerID,"HtmlGeneratorSendJobs");
					// A trigger id without a date means cancel. The job detail built above is
					// never scheduled in this case.
					if(tempTriggerScheduledDate==null){
						if(theTrigger!=null){
							theLogger.logln("LOG_JMS_PRODUCTION","Job unscheduled: ",tempTriggerID,"-","HtmlGeneratorSendJobs");
							theScheduler.unscheduleJob(tempTriggerID,"HtmlGeneratorSendJobs");
						}else{
							theLogger.logln("LOG_JMS_PRODUCTION","No need to unschedule Job: ",tempTriggerID,"-","HtmlGeneratorSendJobs");
						}
					}else{
						if(theTrigger!=null){
							// The old trigger and its job give way to the new job with the new targets.
							theScheduler.unscheduleJob(tempTriggerID,"HtmlGeneratorSendJobs");
							theLogger.logln("LOG_JMS_PRODUCTION","Job rescheduled: ",tempTriggerID,"-","HtmlGeneratorSendJobs"," to date ",theSDF.format(tempTriggerScheduledDate));
						}
						// Reuses the caller's trigger id, so a later JOBS element with the same id
						// can cancel or move it.
						SimpleTrigger trigger=new SimpleTrigger(tempTriggerID,"HtmlGeneratorSendJobs",tempTriggerScheduledDate);
						theScheduler.scheduleJob(jobDetail,trigger);
						theLogger.logln("LOG_JMS_PRODUCTION","Job scheduled: ",tempTriggerID,"-","HtmlGeneratorSendJobs"," to date ",theSDF.format(tempTriggerScheduledDate));
					}
				}else{
					// Without a trigger id the job runs once, at the given date or else
					// immediately, under an id built from that time and the job's number.
					if(tempTriggerScheduledDate==null){
						tempTriggerScheduledDate=new Date();
					}
					tempTriggerID="OneShotGenerateTrigger_"+tempTriggerScheduledDate.getTime()+"_"+jobNumber;
					SimpleTrigger trigger=new SimpleTrigger(tempTriggerID,"HtmlGeneratorSendJobs",tempTriggerScheduledDate);
					theScheduler.scheduleJob(jobDetail,trigger);
					theLogger.logln("LOG_JMS_PRODUCTION","Job scheduled now: ",tempTriggerID,"-","HtmlGeneratorSendJobs");
				}
			}
		}catch(SchedulerException e){
			theLogger.log("LOG_JMS_PRODUCTION",e,"Error scheduling nodes to be generated");
			errorListXMLNode.addElement(DefaultXMLSource.getErrorXMLNode("Error scheduling nodes to be generated",e));
		}
	}
	
	/**
	 * The job is non-durable, so Quartz drops it once no trigger points to it. It is volatile, so
	 * it is not kept across restarts, and it requests no recovery. Properties that are absent are
	 * stored as null values.
	 */
	private static JobDetail createGeneratorJobDetail(String jobName, Properties theProperties){
		JobDetail jobDetail=new JobDetail(jobName,"HtmlGeneratorSendJobs",HtmlGeneratorSendJob.class);
		jobDetail.setDurability(false);
		jobDetail.setRequestsRecovery(false);
		jobDetail.setVolatility(true);
		jobDetail.getJobDataMap().put("TARGETS_ID",theProperties.getProperty(PROP_HTML_GENERATOR_KEY));
		jobDetail.getJobDataMap().put("JMS_AUTOMATA_COMMAND_EXPIRATION",theProperties.getProperty("JMS_AUTOMATA_COMMAND_EXPIRATION"));
		jobDetail.getJobDataMap().put("CONNECT_RETRY_ATTEMPTS",theProperties.getProperty("CONNECT_RETRY_ATTEMPTS"));
		jobDetail.getJobDataMap().put("CONNECT_RETRY_INTERVAL",theProperties.getProperty("CONNECT_RETRY_INTERVAL"));
		jobDetail.getJobDataMap().put("INITIAL_CONTEXT_FACTORY",theProperties.getProperty("INITIAL_CONTEXT_FACTORY"));
		jobDetail.getJobDataMap().put("JNDI_PROVIDER_URL",theProperties.getProperty("JNDI_PROVIDER_URL"));
		jobDetail.getJobDataMap().put("JNDI_NAME",theProperties.getProperty("JNDI_NAME"));
		jobDetail.getJobDataMap().put("MESSAGE_QUEUE_NAME",theProperties.getProperty("MESSAGE_QUEUE_NAME"));
		return jobDetail;
	}
	
	/**
	 * Appends each message of one TARGET at indices starting from currentIndex, then returns the
	 * first free index so successive calls share one numbering. Codigo and Prefijo are read only
	 * for the log line.
	 */
	private static int addDetailsFromNode(Element targetElement, JobDetail jobDetail, int currentIndex, LoggerInterface theLogger, MessageGenerator theGenerator) {
		int returnIndex=currentIndex;
		String codigoString=targetElement.getAttribute("Codigo");
		String prefijo=targetElement.getAttribute("Prefijo");
		
		theLogger.logln("LOG_JMS_PRODUCTION","Generating node ",codigoString," with preffix ",prefijo);

		Mensaje[] losMensajes=theGenerator.getMensajes(targetElement);
		
		for(int i=0;i<losMensajes.length;i++){
			// Parameters for Jobs
			theLogger.logln("LOG_JMS_PRODUCTION","Adding details: ", Integer.toString(returnIndex)," -> ",losMensajes[i].getTargetType());
			// Every message gets a type entry, and the other keys depend on that type. A type
			// other than the three below stores only its type and parameters.
			jobDetail.getJobDataMap().put("TARGET_TYPE_"+returnIndex,losMensajes[i].getTargetType());
			if(losMensajes[i].getTargetType().equals("TARGET_TYPE_GENERATE")){
				jobDetail.getJobDataMap().put("TARGET_URL_SOURCE_"+returnIndex,losMensajes[i].getUrlSourceName());
				jobDetail.getJobDataMap().put("TARGET_HTML_DESTINO_"+returnIndex,losMensajes[i].getHtmlDestino());
				theLogger.logln("LOG_JMS_PRODUCTION",losMensajes[i].getUrlSourceName()," -> ",losMensajes[i].getHtmlDestino());
			}else if(losMensajes[i].getTargetType().equals("TARGET_TYPE_RENAME")){
				jobDetail.getJobDataMap().put("TARGET_HTML_ORIGEN_"+returnIndex,losMensajes[i].getHtmlOrigen());
				jobDetail.getJobDataMap().put("TARGET_HTML_DESTINO_"+returnIndex,losMensajes[i].getHtmlDestino());
				theLogger.logln("LOG_JMS_PRODUCTION",losMensajes[i].getHtmlOrigen()," -> ",losMensajes[i].getHtmlDestino());
			}else if(losMensajes[i].getTargetType().equals("TARGET_TYPE_DELETE")){
				jobDetail.getJobDataMap().put("TARGET_HTML_DESTINO_"+returnIndex,losMensajes[i].getHtmlDestino());
				theLogger.logln("LOG_JMS_PRODUCTION"," Deleting ",losMensajes[i].getHtmlDestino());
			}
			// Parameter slots restart at 0 for each message, giving keys like
			// TARGET_PARAM_NAME_2_0, in the map's iteration order.
			int counter=0;
			Iterator iter=losMensajes[i].getParamMap().keySet().iterator();
			while(iter.hasNext()){
				String paramName=(String)iter.next();
				String value=(String)losMensajes[i].getParamMap().get(paramName);
				theLogger.logln("LOG_JMS_PRODUCTION","Parameter name ",paramName," value ",value);
				jobDetail.getJobDataMap().put("TARGET_PARAM_NAME_"+returnIndex+"_"+counter,paramName);
				jobDetail.getJobDataMap().put("TARGET_PARAM_VALUE_"+returnIndex+"_"+counter,value);
				counter++;
			}
			returnIndex++;
		}
			
		return returnIndex;
		
	}

}
