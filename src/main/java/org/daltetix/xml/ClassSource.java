package org.daltetix.xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.daltetix.BasicOperationDescriptor;
import org.daltetix.FMOperationDescriptor;
import org.daltetix.LEAFManager;
import org.daltetix.XMLOperationDescriptor;
import org.daltetix.util.DataSource;

/**This class is used to call methods of java classes as if they were an XML or data source.
 * <br>The source URL must have the following format:
 * <br>class://&lt;class name&gt;/&lt;method name&gt;?prefix1;prefix2;...prefixN
 * <br>An instance of the class is created (it must have a public default constructor), cached
 * in the servlet context, and a Map is sent as the only parameter to the method "method name".
 * <br>The parameters whose names start with one of the prefixes (or the request attribute
 * DEFAULT_PREFFIX) are put in the Map, without the prefix if the request attribute CUT_PREFFIX is true.
 * <br>If the prefix is '*' all the parameters are put in the Map and none of them is "reduced".
 * */
public class ClassSource implements XMLSource,DataSource{


   /**Gets the object source specified in the sourceURL by invoking the method of the class.
    * <br>For XML operations the method must return a String, which is returned as an InputStream;
    * otherwise the object returned by the method is returned as is.
    *
    * @param sourceURL url of the source, starting with class://
    * @param request the http request from the browser.
    * @param theContext the servlet context in which LEAF is running.
    * @param theParameters parameters send by the browser (could be null or empty if none)
    * @param theEnvironment servlet 'friendly' environment. REMOTE_HOST, USER, etc.
    * @param theDescriptor descriptor of the requested operation.
    * @return Object requested
    * */
   public Object getSource(String sourceURL,
                            HttpServletRequest request,
                            ServletContext theContext,
                            Map theParameters,
                            Map theEnvironment,
                            BasicOperationDescriptor theDescriptor) throws IOException{

      String inicioURL = "class://";
      if (sourceURL.toLowerCase().startsWith(inicioURL)) {
         String className = null;
         String methodName = null;
         String[] prefixesArray = null;
         //hay que cortar todos los prefijos (o no) antes de enviar a la clase del metodo.
         //esto se obtiene del request.
         boolean cutPreffixes = Boolean.valueOf((String) request.getAttribute("CUT_PREFFIX")).booleanValue();
         try{
            int finalClassID = sourceURL.indexOf("/", inicioURL.length());
            className = sourceURL.substring(inicioURL.length(), finalClassID);
            List prefixesList;
            int finalCallName = sourceURL.lastIndexOf("?");
            if (finalCallName != -1){
               methodName = sourceURL.substring(finalClassID + 1, finalCallName);
               String prefixes = sourceURL.substring(finalCallName + 1);
               StringTokenizer prefixesST = new StringTokenizer(prefixes, ";");
               prefixesList = new ArrayList(prefixesST.countTokens());
               while (prefixesST.hasMoreTokens()) prefixesList.add(prefixesST.nextToken());
            }
            else{
               prefixesList = new ArrayList();
               methodName = sourceURL.substring(finalClassID + 1);
            }
            String defaultPreffix = (String) request.getAttribute("DEFAULT_PREFFIX");
            if (defaultPreffix != null && defaultPreffix.trim().length() > 0) prefixesList.add((String) request.getAttribute("DEFAULT_PREFFIX"));
            prefixesArray = new String[prefixesList.size()];
            prefixesList.toArray(prefixesArray);
         }
         catch(Exception e){
            IOException theEx = new IOException("Invalid URL: " + sourceURL);
            theEx.initCause(e);
            throw theEx;
         }
         try{
            SoftReference instanceReference = (SoftReference) theContext.getAttribute(className);
            Object classInstance = null;
            if (instanceReference != null) classInstance = instanceReference.get();
            if (classInstance == null) {
               Class theClass = Class.forName(className);
               classInstance = theClass.newInstance();
               LEAFManager.getLogger().logln("LOG_DEBUGGING", "New instance from class ", className, " created");
               if (instanceReference != null) instanceReference.clear();
               instanceReference = new SoftReference(classInstance);
               theContext.setAttribute(className, instanceReference);
               LEAFManager.getLogger().logln("LOG_DEBUGGING", "Instance from class ", className, " stored");
            }
            else LEAFManager.getLogger().logln("LOG_DEBUGGING", "Instance from class ", className, " recovered from cache");
            Class[] classArgs = {Map.class};
            Method execMethod = classInstance.getClass().getMethod(methodName, classArgs);
            Map param = new HashMap();
            addParameters(prefixesArray, cutPreffixes, theParameters, param);
            param.putAll(theEnvironment);
            Object[] args = {param};
            Object theResult = null;
            if (theDescriptor instanceof XMLOperationDescriptor){
               java.lang.String answerString = (java.lang.String) execMethod.invoke(classInstance, args);
               theResult = new ByteArrayInputStream(answerString.getBytes());
            }
            else{
               //FM and other descriptors
               theResult = execMethod.invoke(classInstance, args);
            }
            return theResult;
         }
         catch(ClassNotFoundException e){
            IOException theIOE = new IOException("Class not found: " + className + ": " + e.getMessage());
            theIOE.initCause(e);
            throw theIOE;
         }
         catch(InstantiationException e){
            IOException theIOE = new IOException("Error while creating instance from class: " + className + ": " + e.getMessage());
            theIOE.initCause(e);
            throw theIOE;
         }
         catch(NoSuchMethodException e){
            IOException theIOE = new IOException("Class does not have such method " + methodName + "(Map): " + e.getMessage());
            theIOE.initCause(e);
            throw theIOE;
         }
         catch(IllegalAccessException e){
            IOException theIOE = new IOException("Method" + methodName + " cannot be accesed: " + e.getMessage());
            theIOE.initCause(e);
            throw theIOE;
         }
         catch(InvocationTargetException e){
            IOException theIOE = new IOException("Error calling " + methodName + " on class " + className + ": " + e.getTargetException().getMessage());
            theIOE.initCause(e);
            throw theIOE;
         }
      }
      else{
         throw new IOException("ClassSource just handles sources starting with 'class://'");
      }
   }
   /**Adds the parameters starting with the specified prefixes or all if * is required
    * */
   private void addParameters(String[] prefixesArray, boolean cutPreffixes, Map theParameters, Map theArgs) {
      if (prefixesArray != null && theParameters != null){
         Iterator paramList = theParameters.entrySet().iterator();
         String paramName;
         Object paramValue;
         while(paramList.hasNext()){
            Map.Entry anEntry = (Map.Entry) paramList.next();
            paramName = (String) anEntry.getKey();
            paramValue = anEntry.getValue();
            for (int p = 0; p < prefixesArray.length; p++){
               if ((paramName.startsWith(prefixesArray[p]) || prefixesArray[p].equals("*")) && paramValue != null){
                  String passedName;
                  if (cutPreffixes && ! prefixesArray[p].equals("*")) passedName = paramName.substring(prefixesArray[p].length());
                  else passedName = paramName;
                  theArgs.put(passedName, paramValue);
               }
            }
         }
      }
   }
   /**Returns the XMLSource as InputStream. Handles URLs starting with class://.
    * */
   @Override
   public InputStream getXMLSource(java.lang.String xmlSourceURL,
                        javax.servlet.http.HttpServletRequest request,
                        javax.servlet.ServletContext theContext,
                        java.util.Map theParameters,
                        java.util.Map theEnvironment,
                        XMLOperationDescriptor theDescriptor) throws java.io.IOException{
      return (InputStream) getSource(xmlSourceURL, request, theContext, theParameters, theEnvironment, theDescriptor);
   }
   /**Returns the object returned by the method specified in the URL, to be used as the
    * DataSource of the operation.
    * @param dataSourceURL URL of the data source, starting with class://
    * @param request the request coming from the browser with the client related data.
    * @param theContext the servlet context in which the class instances are cached.
    * @param theParameters parameters to the operation
    * @param theEnvironment other values related to the environment in wich the framework operates
    * @param theDescriptor the parameters descriptor for the operation to run.
    * */
   @Override
   public Object getDataSource(String dataSourceURL,
                            HttpServletRequest request,
                            ServletContext theContext,
                            Map theParameters,
                            Map theEnvironment,
                            FMOperationDescriptor theDescriptor) throws IOException{
      return getSource(dataSourceURL, request, theContext, theParameters, theEnvironment, theDescriptor);
   }
   @Override
   public void closeXMLSource(String xmlSourceURL,
                        javax.servlet.http.HttpServletRequest request,
                        javax.servlet.ServletContext theContext,
                        java.util.Map theParameters,
                        java.util.Map theEnvironment,
                        XMLOperationDescriptor theDescriptor) throws java.io.IOException{
   }
   @Override
   public void closeDataSource(String dataSourceURL,
                            HttpServletRequest request,
                            ServletContext theContext,
                            Map theParameters,
                            Map theEnvironment,
                            FMOperationDescriptor theDescriptor) throws IOException{
   }

}
