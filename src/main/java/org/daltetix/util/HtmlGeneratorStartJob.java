/*
 * Quartz job that runs an HtmlGenerator configured from a properties file or URL named in the
 * job's data map. execute wraps its work in separator lines in the production log and builds a
 * display label from the optional generator name. It then loads the properties, creates the
 * generator and its mail logger, and runs the generation. Failures are logged rather than thrown
 * to Quartz, and the mail logger's underlying logger is closed at the end if one was obtained.
 */
package org.daltetix.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import org.daltetix.LEAFManager;
import org.daltetix.log.Logger;
import org.daltetix.log.MailLogger;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.StatefulJob;

public class HtmlGeneratorStartJob implements StatefulJob
{
  /**
   * Keys read from the job data map in execute.
   */
  public static final String SCHEDULER_GENERATOR_NAME = "Generator_Name";
  public static final String SCHEDULER_GENERATOR_PROPERTIES = "Generator_Properties";
  public static final String SCHEDULER_GROUP = "HtmlGeneratorStartJobs";
  
  public HtmlGeneratorStartJob()
  {
  }
//------------------------------------------------------------------------------
  public void execute(JobExecutionContext theJExContext) throws JobExecutionException
  {
    printSeparator(LEAFManager.getLogger(), "LOG_PRODUCTION");
    printSeparator(LEAFManager.getLogger(), "LOG_PRODUCTION");
    
    StringBuilder theNameSB = new StringBuilder("HtmlGeneratorJob");
    String jobName = (String)theJExContext.getJobDetail().getJobDataMap().get(HtmlGeneratorStartJob.SCHEDULER_GENERATOR_NAME);
    // Example: a generator name "daily" gives the label "HtmlGeneratorJob(daily)"; without one it
    // stays "HtmlGeneratorJob".
    if(jobName != null)
    {
      theNameSB.append("(");
      theNameSB.append(jobName);
      theNameSB.append(")");
    }
    LEAFManager.getLogger().logln("LOG_PRODUCTION", theNameSB.toString(), " being executed.");
    
    printSeparator(LEAFManager.getLogger(), "LOG_PRODUCTION");
    printSeparator(LEAFManager.getLogger(), "LOG_PRODUCTION");
    
    String propertiesFileName = (String)theJExContext.getJobDetail().getJobDataMap().get(HtmlGeneratorStartJob.SCHEDULER_GENERATOR_PROPERTIES);
    
    // A missing or blank location skips generation, leaving only the separators and the start and
    // finish lines in the log.
    if(propertiesFileName != null && propertiesFileName.trim().length() > 0)
    {
      MailLogger theML = null;
      Logger theLog = null;
      try
      {
        Properties theProps = getProperties(propertiesFileName);
        HtmlGenerator theHG  = new HtmlGenerator(LEAFManager.getLogger(), theProps);
    
        theML = HtmlGenerator.getMailLoggerFromProperties(theProps);
        theLog = theML.getTheLogger();
      
        try
        {
          theHG.generateFromPropsFile(theML);
        }
        catch(Exception ex)
        {
          // Generation errors are written to the job's mail logger rather than the application
          // logger, then handed to sendMLError.
          theML.logln("LOG_ERRORS", "Error executing HTMLGenerator: ", ex.getMessage());
          HtmlGenerator.sendMLError(theML, LEAFManager.getLogger());
        }
      }
      catch(Exception ex)
      {
        // Reached when reading the properties or building the generator or mail logger fails; the
        // message names the location and the exception class.
        LEAFManager.getLogger().logln("LOG_ERRORS", "Error loading properties for target: ", propertiesFileName, ": ", ex.getClass().getName(), ": ", ex.getMessage());
      }
      finally
      {
        // theLog stays null when setup failed before the mail logger was obtained, so nothing is
        // closed then.
        if(theLog != null)
        {
          try
          {
            theLog.close();
          }
          catch(Exception ex)
          {
            ex.printStackTrace();
          }
        }
      }
    }
    
    printSeparator(LEAFManager.getLogger(), "LOG_PRODUCTION");
    printSeparator(LEAFManager.getLogger(), "LOG_PRODUCTION");
    LEAFManager.getLogger().logln("LOG_PRODUCTION", theNameSB.toString(), " finished.");
    printSeparator(LEAFManager.getLogger(), "LOG_PRODUCTION");
    printSeparator(LEAFManager.getLogger(), "LOG_PRODUCTION");
  }
//------------------------------------------------------------------------------
  static void printSeparator(Logger theLogger, String logLevel)
  {
    theLogger.logln(logLevel, "------------------------------------------");
  }
//--------------------------------------------------------------------------------------------------  
  private Properties getProperties(String propertiesSourceURI) throws IOException
  {
    Properties theProperties = new Properties();
    InputStream theIS = null;
    try
    {
      if(propertiesSourceURI.toLowerCase().startsWith("http"))
      {
        theIS = new URL(propertiesSourceURI).openStream();
      }
      else
      {
        theIS = new FileInputStream(propertiesSourceURI);
      }
      theProperties.load(theIS);
    }
    finally
    {
      if(theIS != null)
      {
        try
        {
          // A close failure is only logged, so the loaded properties are still returned.
          theIS.close();
        }
        catch(Exception ex)
        {
          LEAFManager.getLogger().log("LOG_ERRORS", ex, "Error closing properties source from URI: ", propertiesSourceURI, ": ", ex.getMessage());
        }
      }
    }
    return theProperties;
  }
}
