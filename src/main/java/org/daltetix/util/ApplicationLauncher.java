package org.daltetix.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Properties;
import java.util.Vector;

import org.daltetix.LEAFManager;
import org.daltetix.log.Logger;
import org.daltetix.log.LoggerInterface;
import org.daltetix.log.MailLogger;

/***
 * This class is useful to launch task process.	
 */
public abstract class ApplicationLauncher {
	/**
	 * Property from which the parameter is obtained PID_PAUSE or what it is the same,
	 * the size of pause between the writings of PID file
	 */
	public static final String PROP_PID_PAUSE="PID_PAUSE";
	/**
	 * Property from which the parameter is obtained PID_FILE, or what it is identical, the name from of the
	 * file to use	
	 */
	public static final String PROP_PID_FILE="PID_FILE";
	/**
	 * Property from which the parameter is obtained SUBJECT or what it is the same,
	 * subject that will have the resulting mails of the execution.
	 */
	public static final String PROP_SUBJECT="SUBJECT";
	/**
	 * Property from which the parameter COMES_FROM is obtained that represents the user
	 * that sends the mail. 
	 */
	public static final String PROP_COMES_FROM="COMES_FROM";
	/**
	 * Carries out the task itself.
	 * @return the exit code of the task.
	 */
	abstract public int executeMethod(Properties theProps,LoggerInterface theML);
	/**
	 * Method that carries out the procedure and closes the JVM at the end with its exit code.
	 * If a log file is given with -Dlog.file, System.err is redirected to it.
	 * @param args Contains the name of the properties file.
	 * @param classInstance Instance at which one to call <code>executeMethod<code> method
	 */
	public static void execute(String[] args,ApplicationLauncher classInstance) {
		// System.exit ends the JVM with the returned code; callers that must keep running use
		// justExecute instead.
		System.exit(justExecute(args,classInstance));
	}
	/**
	 * Method that carries out the procedure and, if a log file is given with -Dlog.file,
	 *  redirects System.err to it.
	 * @param args Contains the name of the properties file. The following parameters are expected in it,
	 * <br>
	 * Indispensable,
	 * <ul>
	 *   <li>
	 *   BASE_DIR, to specify the base directory at which to write the files.
	 *   </li>
	 * </ul>
	 * <br>
	 * Optional,
	 * <ul>
	 *   <li>
	 *    LOGGER_FILE, to specify the log file
	 *   </li>
	 * </ul>
	 * @param classInstance - Instance at which one to call <code>executeMethod<code> method
	 * @return int 0 if everything was correct, different if there were errors.
	 */
	public static int justExecute(String[] args,ApplicationLauncher classInstance) {
		int exitCode=0;
		if(args.length<1) {
			System.err.println("Usage: java [-Dlog.file=logFileName] "+classInstance.getClass().getName()+" propertiesFileName ...");
			exitCode=-1;
		} else {
			// 0. Check logFileName, in order to redirect stderr.
			if(System.getProperty("log.file")!=null) {
				try {
					File logFile=new File(System.getProperty("log.file"));
					File logDir=logFile.getParentFile();
					// logDir is null for a bare file name, which is then opened in the working
					// directory.
					if(logDir!=null && logDir.exists()==false && logDir.mkdirs()==false) {
						System.err.println("No se pudo redireccionar la salida");
					} else {
						// Opening without append truncates a log left by an earlier run.
						System.setErr(new PrintStream(new FileOutputStream(logFile)));
					}
				} catch (IOException e) {
					System.err.println("No se pudo redireccionar la salida");
					e.printStackTrace();
				}
				
			}
			// 1. Loads properties file.
			Properties theProps=new Properties();
			String nombreFichero=args[0];
			FileInputStream theFIS=null;
			try {
				theFIS = new FileInputStream(nombreFichero);
				theProps.load(theFIS);
			} catch (Exception e) {
				System.err.println("Error loading properties:"+e.getMessage());
				exitCode=-2;
			} finally {
				// Close open file anyway.
				if(theFIS!=null) {
					try {
						theFIS.close();
					} catch (IOException e) {
						System.err.println("Error closing stream from properties file:"+e.getMessage());
					}
				}
			}
			// executeMethod is reached only when the properties loaded; a load failure returns -2.
			if(exitCode==0) {
				exitCode=justExecute(theProps,classInstance);
			}
		}
		return exitCode;
	}
	/**
	 * Method that carries out the procedure.
	 * @param theProps The following parameters are expected in Properties,
	 * <br>
	 * Indispensable,
	 * <ul>
	 *   <li>
	 *   BASE_DIR, to specify the base directory at which to write the files.
	 *   </li>
	 *   <li>
	 *    PID_FILE, to specify the PID file; without it the application is not executed.
	 *   </li>
	 * </ul>
	 * <br>
	 * Optional,
	 * <ul>
	 *   <li>
	 *    LOGGER_FILE, to specify the log file
	 *   </li>
	 *   <li>
	 *    PID_PAUSE, to specify the pause between writings of the PID file, if it is not
	 *     specified 15 seconds are used.
	 *   </li>
	 * </ul>
	 * <br>
	 * Except the specified values, it is possible to specify values that are necessary
	 * in the implementation of <code>executeMethod</code>
	 * @param classInstance - Instance at which one to call <code>executeMethod<code> method
	 * @return int 0 if everything was correct, different if there were errors.
	 */
	public static int justExecute(Properties theProps,ApplicationLauncher classInstance) {
		Logger theLogger=null;
		// Codes set here: -2 logger setup failed, -3 PID file in use, -5 PID_FILE missing, -1 an
		// exception from the PID file or executeMethod; otherwise the value returned by
		// executeMethod.
		int exitCode=0;
		boolean isSystemLogger=true;
		// 2. Loads product mail logger.
		MailLogger theML=null;
		Vector theFileNames=new Vector(1);
		try {
			// A dedicated Logger is built only when both LOGGER_FILE and BASE_DIR are set;
			// otherwise the shared LEAFManager logger is used and, through isSystemLogger, left
			// open at the end.
			if(theProps.getProperty("LOGGER_FILE")!=null && theProps.getProperty("BASE_DIR")!=null) {
				theFileNames.addElement(theProps.getProperty("LOGGER_FILE"));
				theLogger = new Logger(theFileNames,theProps.getProperty("BASE_DIR"));
				isSystemLogger=false;
			} else {
				theLogger=LEAFManager.getLogger();
			}
			theML=new MailLogger(theProps,theLogger);
		} catch (Exception e) {
			System.err.println("Error creating Logger:"+e.getMessage());
			exitCode=-2;
		}
		if(exitCode==0) {
			// Kept when PID_PAUSE is absent or not a valid long; a bad value is only logged.
			long pause=15000;
			String pauseString=theProps.getProperty(PROP_PID_PAUSE);
			if(pauseString!=null) {
				try {
					pause=Long.parseLong(pauseString);
				} catch (Exception e) {
					theML.logln("LOG_PRODUCTION","Error reading ",PROP_PID_PAUSE);
					theML.logln("LOG_PRODUCTION","Error: ",e.getMessage());
				}
			}
			theML.logln("LOG_DEBUGGING","Pause for PID checking=",Long.toString(pause));
			try {
				// 3. Check if the user wants that we make control by PID file.
				String nombreFicheroPID=theProps.getProperty(PROP_PID_FILE);
				File pidFILE=null;
				if(nombreFicheroPID!=null) {
					// With BASE_DIR unset, File(null, name) resolves the name alone, relative to
					// the working directory.
					pidFILE=new File(theProps.getProperty("BASE_DIR"),nombreFicheroPID);
					theML.logln("LOG_DEBUGGING","PID File:",pidFILE.getAbsolutePath());
					pidFILE.getAbsoluteFile().getParentFile().mkdirs();
					// 4. Creates file and continues, otherwise we abort process by using
					//  this file (it is surely already running and we do not want to execute
					// two instances of the same process). 
					boolean pidCurrentlyUpdated=true;
					PIDFileCentinel thePFC=new PIDFileCentinel("ThePFC",pidFILE,pause,theLogger);
					// createNewFile is atomic and returns true only for the caller that created
					// the file, so two launchers cannot both pass here. An existing file is reused
					// only when checkFeasibility() returns true.
					if(pidFILE.createNewFile()) {
						pidCurrentlyUpdated=false;
					} else if (pidFILE.exists() && thePFC.checkFeasibility()) {
						theML.logln("LOG_DEBUGGING","PID file existed, but it is outdated so going on...");
						pidCurrentlyUpdated=false;
					}
					if(pidCurrentlyUpdated==false) {
						// deleteOnExit removes the file on normal JVM termination, even if
						// executeMethod calls System.exit before the delete below.
						pidFILE.deleteOnExit();
						thePFC.start();
						try {
							// 1. Execute method
							exitCode=classInstance.executeMethod(theProps,theML);
						} finally {
							// 2. Finish task centinel, also when the method throws, and wait for its
							// last write so that the file stays deleted.
							thePFC.clearAndStop();
							thePFC.join();
							pidFILE.delete();
						}
					} else {
						// The file belongs to another run, so it is left in place and the sentinel
						// is never started.
						thePFC.clear();
						thePFC=null;
						theML.logln("LOG_ERRORS","PID File already exists, execution aborted.",pidFILE.getAbsolutePath());
						exitCode=-3;
					}
				} else {
					theML.logln("LOG_ERRORS","PID_FILE"," not specified.");
					theML.logln("LOG_ERRORS","Application won't be executed.");
					exitCode=-5;
				}
			} catch (Exception e) {
				theML.logln("LOG_ERRORS","Error creating/executing application:",e.getMessage());
				e.printStackTrace();
				exitCode=-1;
			} finally {
				// Every outcome is mailed once the logger exists, including -3 and -5; the subject
				// ends with the code, so SUBJECT "Nightly load" gives "Nightly load: -3".
				String logSubject=theProps.getProperty(PROP_SUBJECT);
				if(logSubject==null) {
					logSubject=classInstance.getClass().getName()+" execution";
				}
				theML.logln("LOG_DEBUGGING","Closing mail logger.");
				try {
					theML.closeAndSend(logSubject+": "+exitCode);
				} catch(Exception e) {
					theLogger.log("LOG_ERRORS",e,"Error sending mail:",e.getMessage());
				}
				if(isSystemLogger==false) {
					theLogger.close();
				}
			}
		}
		return exitCode;
	}
}
