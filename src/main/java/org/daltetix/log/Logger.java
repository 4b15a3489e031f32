/*
 * Routes log messages to output pipes by level name, using XML definitions from a bundled
 * LEAFLogger.xml resource plus any configured files. init() closes the current pipes and parses
 * pipe descriptors and level hierarchies. For each pipe it expands the activated levels through
 * their sublevels, removes the deactivated ones, and maps every remaining level name to that pipe
 * in tableOfLogPipes. The log methods look a level up in that shared table under its lock and pass
 * the joined message to the pipe, doing nothing when no pipe is mapped. A change to a watched file
 * calls fileChanged, which reruns init() and rebuilds the whole table from the cached base
 * definitions plus a fresh read of the configured files.
 */
package org.daltetix.log;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.daltetix.AbstractElementException;
import org.daltetix.LEAFManager;
import org.daltetix.util.FileSentinel;
import org.daltetix.util.FileSentinelEvent;
import org.daltetix.util.FileSentinelListener;
import org.daltetix.util.XMLDocumentLoader;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class Logger implements Serializable, FileSentinelListener,LoggerInterface {

	private static final long serialVersionUID = 103108129892402678L;
	public static final String LOG_DEF_FILE_NAME = "LEAFLogger.xml";
	/**
	 * Level names used as keys in tableOfLogPipes; they match NAME attributes in the XML only by
	 * exact string equality, so a level that no pipe ends up with is silently not logged.
	 */
	public static final String LOG_ALL = "LOG_ALL";
	public static final String LOG_THREAD = "LOG_THREAD";
	public static final String LOG_POOL = "LOG_POOL";
	public static final String LOG_POOL_DEBUG = "LOG_POOL_DEBUG";
	public static final String LOG_TEST = "LOG_TEST";
	public static final String LOG_DEBUGGING = "LOG_DEBUGGING";
	public static final String LOG_PLSQL_DEBUG = "LOG_PLSQL_DEBUG";
	public static final String LOG_PRODUCTION = "LOG_PRODUCTION";
	public static final String LOG_ERRORS = "LOG_ERRORS";
	public static final String LOG_SECURITY = "LOG_SECURITY";
	public static final String SECURITY_EVENTS_ONLY = "SECURITY_EVENTS_ONLY";
	public static final String SECURITY_TRAFFIC = "SECURITY_TRAFFIC";
	public static final String SECURITY_DEBUG = "SECURITY_DEBUG";
	public static final String LOG_PERFORMANCE = "LOG_PERFORMANCE";
	public static final String LOG_JMS_PRODUCTION = "LOG_JMS_PRODUCTION";
	public static final String LOG_JMS_ERRORS = "LOG_JMS_ERRORS";
	public static final String LOG_JMS_DEBUGGING = "LOG_JMS_DEBUGGING";

	public static final String LOG_GENERATOR_PRODUCTION = "LOG_GENERATOR_PRODUCTION";
	public static final String LOG_GENERATOR_ERRORS = "LOG_GENERATOR_ERRORS";
	public static final String LOG_GENERATOR_DETAILS = "LOG_GENERATOR_DETAILS";
	public static final String LOG_GENERATOR_DEBUGGING = "LOG_GENERATOR_DEBUGGING";
	/**
	 * Maps a level name to the pipe that writes it, and several levels may share one pipe object.
	 * It is also the lock held for each rebuild and for the lookups in the log methods, so those
	 * methods never see a half-built table.
	 */
	Map tableOfLogPipes = new HashMap();
	/**
	 * Holds the level definitions of LEAFLogger.xml (level name to a map of its sublevel names).
	 */
	Map initialLevelDefinitions;
	/**
	 * The pipes of LEAFLogger.xml, built again on every reload.
	 */
	Vector initialPipeDefinitions = new Vector();
	/**
	 * Paths of extra XML definition files, read after the bundled resource on every init() run and
	 * added to the sentinel's watch list; null or empty means only the resource is used.
	 */
	Vector fileNames;
	/**
	 * Created with this logger as its listener; being transient, it is not serialized and is null
	 * in a deserialized Logger.
	 */
	transient FileSentinel theFS = new FileSentinel("LoggerSentinel", 1000, this);

	/**
	 * Creates a new Logger object.
	 */
	public Logger() {

		// The no-argument form neither loads definitions nor starts the sentinel, so the table
		// stays empty and every level is ignored until init() runs.
		this.theFS.addFileSentinelListener(this);
	}

	/**
	 * Creates a new Logger object.
	 */
	public Logger(Vector fileNames, String baseDir) {
		this();
		// init() needs fileNames and baseDir set first; baseDir is passed to each pipe descriptor
		// it builds.
		this.fileNames = fileNames;
		this.baseDir = baseDir;
		init();
		// The sentinel starts only after the first load, which is also the point where the
		// configured files are added to it.
		this.theFS.start();
	}
	String baseDir;

	/**
	 * Order matters: pipes are parsed first, then this element's levels are merged into
	 * logLevelDefinitions, so activatePipes can expand levels defined in the same file as well as
	 * those already in the map. Returns only the active pipe descriptors.
	 */
	Vector addLogger(Element raiz, Map logLevelDefinitions, String logFileName) throws SAXException, AbstractElementException {
		Vector logPipeDefinitions = initializePipes(raiz, logFileName);
		addLevels(raiz, logLevelDefinitions);
		activatePipes(
		this.tableOfLogPipes, logPipeDefinitions,
			logLevelDefinitions);
		return logPipeDefinitions;
	}

	Vector initializePipes(Element nodoLogger, String logFileName) throws AbstractElementException {

		// getElementsByTagName searches all descendants in document order, so LOGPIPE elements at
		// any depth are found.
		NodeList logPipeList = nodoLogger.getElementsByTagName("LOGPIPE");

		Vector logPipeDefinitions = new Vector();

		for (int i = 0; i < logPipeList.getLength(); i++) {
			LogPipeDescriptor anLPD = new LogPipeDescriptor((Element) logPipeList.item(i), this.baseDir, logFileName);
			// Inactive descriptors are dropped here and never reach activatePipes.
			if (anLPD.isActive()) {
				logPipeDefinitions.addElement(anLPD);
			}
		}

		return logPipeDefinitions;
	}

	void addLevels(Element nodoLogger, Map tableOfLevels) throws AbstractElementException {
		// The search covers the whole subtree, so a LOGLEVEL nested inside another is also
		// registered as a level in its own right.
		NodeList logLevelList = nodoLogger.getElementsByTagName("LOGLEVEL");

		Element levelElement;
		NodeList logSublevelList;
		Element sublevelElement;
		String name;
		String sublevelName;
		Map tableOfSublevels;
		for (int i = 0; i < logLevelList.getLength(); i++) {
			levelElement = (Element) logLevelList.item(i);
			name = levelElement.getAttribute("NAME");
			tableOfSublevels = new HashMap();

			//Subniveles directos
			logSublevelList = levelElement.getElementsByTagName("LOGLEVEL");
			// getElementsByTagName on levelElement returns nested LOGLEVEL elements at every
			// depth, so grandchildren also become sublevels of this level.
			for (int j = 0; j < logSublevelList.getLength(); j++) {
				sublevelElement = (Element) logSublevelList.item(j);
				sublevelName = sublevelElement.getAttribute("NAME");
				// Key and value are the same name, so the map acts as a set and a repeated name
				// collapses to one entry.
				tableOfSublevels.put(sublevelName, sublevelName);
			}

			//Niveles por pipe
			logSublevelList = levelElement.getElementsByTagName("PIPEDLEVEL");
			// PIPEDLEVEL children feed the same set, so expansion treats them exactly like nested
			// levels.
			for (int j = 0; j < logSublevelList.getLength(); j++) {
				sublevelElement = (Element) logSublevelList.item(j);
				sublevelName = sublevelElement.getAttribute("NAME");
				tableOfSublevels.put(sublevelName, sublevelName);
			}
			// A later LOGLEVEL with the same NAME replaces the earlier sublevel set, including one
			// merged in from an earlier file.
			tableOfLevels.put(name, tableOfSublevels);
		}
	}

	/**
	 * Writes into thePipes and returns that same map; a level already mapped by an earlier pipe or
	 * an earlier call is overwritten by the later pipe.
	 */
	Map activatePipes(Map thePipes, Vector logPipeDefinitions, Map logLevelDefinitions) {

		Enumeration e = logPipeDefinitions.elements();
		Enumeration levelList;
		LogPipeDescriptor lpDesc;
		Map levelsForThePipe;
		String levelName;
		LogPipe thePipe = null;

		while (e.hasMoreElements()) {
			try {
				lpDesc = (LogPipeDescriptor) e.nextElement();
				levelsForThePipe = new HashMap();
				levelList = lpDesc.getActivatedLevels().elements();
				while (levelList.hasMoreElements()) {
					levelName = (String) levelList.nextElement();
					addLevel(levelName, logLevelDefinitions, levelsForThePipe);
				}
				// Deactivation runs after activation and wins. Example: with LOG_ALL defined over
				// LOG_ERRORS and LOG_DEBUGGING, a pipe that activates LOG_ALL and deactivates
				// LOG_DEBUGGING gets {LOG_ALL, LOG_ERRORS}.
				levelList = lpDesc.getDeactivatedLevels().elements();
				while (levelList.hasMoreElements()) {
					levelName = (String) levelList.nextElement();
					removeLevel(levelName, logLevelDefinitions, levelsForThePipe);
				}
				// A pipe left with no levels is never requested from LogPipe.getLogPipe.
				if (!levelsForThePipe.isEmpty()) {
					thePipe = LogPipe.getLogPipe(lpDesc);
					Iterator levels = levelsForThePipe.values().iterator();
					while (levels.hasNext()) {
						levelName = (String) levels.next();
						thePipes.put(levelName, thePipe);
					}
				}
			} catch (AbstractElementException aee) {
				// A failing descriptor is reported and skipped, and the remaining pipes are still
				// activated.
				System.err.println(
					"LogPipe couldn't be instantiated:" + aee.getMessage());
				aee.printStackTrace();

			}
			
		}
	
		return thePipes;
	}

	/**
	 * Adds the level and, recursively, every sublevel its definition lists, to any depth; a name
	 * without a definition is added as a leaf.
	 */
	void addLevel(String levelName, Map logLevelDefinitions, Map levelList) {

		levelList.put(levelName, levelName);

		if (logLevelDefinitions.containsKey(levelName)) {
			String subLevelName;
			Map logSubLevelDefs = (Map) logLevelDefinitions.get(levelName);
			for (Iterator logSubLevels = logSubLevelDefs.values().iterator(); logSubLevels.hasNext(); ) {
				subLevelName = (String) logSubLevels.next();
				addLevel(subLevelName, logLevelDefinitions, levelList);

			}
		}
	}

	/**
	 * Mirrors addLevel: removes the level and its whole subtree, including names that another
	 * activated level also brought in.
	 */
	void removeLevel(String levelName, Map logLevelDefinitions, Map levelList) {

		levelList.remove(levelName);
		if (logLevelDefinitions.containsKey(levelName)) {
			String subLevelName;
			Map logSubLevelDefs = (Map) logLevelDefinitions.get(levelName);
			for (Iterator logSubLevels = logSubLevelDefs.values().iterator(); logSubLevels.hasNext(); ) {
				subLevelName = (String) logSubLevels.next();
				removeLevel(subLevelName, logLevelDefinitions, levelList);
			}
		}
	}

	/**
	 * True exactly when some pipe is mapped to the level, which lets callers skip building
	 * messages that would be discarded.
	 */
	public boolean checkLog(String logLevel) {
		return (this.tableOfLogPipes.get(logLevel) != null);
	}

	public void log(String logLevel, String... message) {
		LogPipe thePipe = null;
		// Only the lookup holds the lock; the pipe write happens after it is released, so a slow
		// pipe does not hold up a reload.
		synchronized (this.tableOfLogPipes) {
			thePipe = (LogPipe) this.tableOfLogPipes.get(logLevel);
		}

		if (thePipe != null) {
			StringBuilder theSB = new StringBuilder();
			// Parts are joined with no separator: log(L, "count=", "3") writes "count=3", and no
			// parts gives an empty message.
			for (String anObject : message) {
				theSB.append(anObject);
			}
			
			
			thePipe.log(logLevel, theSB.toString());
		}

	}

	public void logln(String logLevel, String... message) {
		LogPipe thePipe = null;

		synchronized (this.tableOfLogPipes) {
			thePipe = (LogPipe) this.tableOfLogPipes.get(logLevel);
		}

		if (thePipe != null) {
			StringBuilder theSB = new StringBuilder();
			for (String anObject : message) {
				theSB.append(anObject);
			}
			// Same lookup and joining as log, but the text goes to the pipe's logln.
			thePipe.logln(logLevel, theSB.toString());

		}
	}

	public void log(String logLevel, Throwable theException, String... message) {
		LogPipe thePipe = null;

		synchronized (this.tableOfLogPipes) {
			thePipe = (LogPipe) this.tableOfLogPipes.get(logLevel);
		
		}

		if (thePipe != null) {
			StringBuilder theSB = new StringBuilder();
			for (String anObject : message) {
				theSB.append(anObject);
			}

			// The exception goes to the pipe separately from the joined text.
			thePipe.log(logLevel, theSB.toString(), theException);
		}
	}

	/**
	 * Returns null when no pipe is mapped to the level.
	 */
	public LogPipe getPipe(String logLevel) {
		return (LogPipe) this.tableOfLogPipes.get(logLevel);
	}

	/**
	 * Clears the sentinel, then closes and unmaps every pipe; after this every level is ignored
	 * unless init() runs again.
	 */
	public void close() {
		this.theFS.clear();
		this.clear();
		
	}

	/**
	 * Any watched file change reloads everything, not only the changed file.
	 */
	public void fileChanged(FileSentinelEvent event) {
		init();
	}

	/**
	 * close() is called once per mapped level, so a pipe shared by several levels receives several
	 * calls. The lock is taken here too; when init() already holds it, Java's reentrant monitors
	 * let the call proceed.
	 */
	void clear() {
		synchronized (this.tableOfLogPipes) {
			Iterator e = this.tableOfLogPipes.values().iterator();
			LogPipe thePipe;
			while (e.hasNext()) {
				thePipe = (LogPipe) e.next();
				thePipe.close();
			}
			this.tableOfLogPipes.clear();
		}
	}

	/**
	 * Holds both this object's monitor and the table's lock for the whole rebuild, so concurrent
	 * log calls wait instead of finding a partly filled table.
	 */
	synchronized void init() {

		synchronized (this.tableOfLogPipes) {
			// Old pipes are closed and unmapped first, and every pipe is rebuilt below.
			clear();
			Document doc;
			Map logLevelDefinitions = new HashMap();
			
			try {
				XMLDocumentLoader theLoader = LEAFManager.getXMLDocumentLoader();
				//Para no tener que buscar y analizar reiteradamente el LEAFLogger.xml
				
				if (this.initialLevelDefinitions == null) {
					// Only the first call reads the resource. Later calls reuse its level
					// definitions and build its pipes, closed by clear(), again.
					this.initialLevelDefinitions = new HashMap();
					// A relative name resolves against the org/daltetix/log package on the classpath.
					InputStream theStream = org.daltetix.log.Logger.class.getResourceAsStream(Logger.LOG_DEF_FILE_NAME);
					// Without the resource, the base definitions stay empty but non-null, so later
					// reloads skip the lookup and only the configured files define pipes.
					if (theStream != null) {
						doc = theLoader.getDocument(theStream);
						theStream.close();
						Element raiz = doc.getDocumentElement();
						// This one call both fills initialLevelDefinitions and activates the base
						// pipes into the table.
						this.initialPipeDefinitions = addLogger(raiz, this.initialLevelDefinitions, Logger.LOG_DEF_FILE_NAME);
					} else {
						System.err.println("Logging deactivated, " + Logger.LOG_DEF_FILE_NAME + " not found");
					}

				} else {
					// clear() emptied the table, so the cached base pipes are activated again
					// against the cached level definitions.
					activatePipes(this.tableOfLogPipes, this.initialPipeDefinitions, this.initialLevelDefinitions);
				}

				if ((this.fileNames != null) && (this.fileNames.size() >
						0)) {
					logLevelDefinitions.putAll(this.initialLevelDefinitions);

					Enumeration fileNamesList = this.fileNames.elements();
					String fileName;
					while (fileNamesList.hasMoreElements()) {
						
						fileName = (String) fileNamesList.nextElement();
						
						// A parse or I/O failure here jumps to the catch blocks below and skips
						// the remaining files, while the pipes already activated stay in the
						// table.
						doc = theLoader.getDocument(fileName, null, null);
						
						Element raiz = doc.getDocumentElement();
						
						// Each file's levels are added to a copy of the base definitions, so later
						// files can use levels from earlier ones and a reload starts from the base.
						this.addLogger(raiz, logLevelDefinitions, fileName);
						// Added to the sentinel only after the file has loaded, and again on every
						// init() run.
						this.theFS.addFileToSentinel(new File(fileName));
					}
					
				} else {
					// The message includes the vector itself, which prints as null or [] for the
					// two cases.
					System.err.println("No log files" + this.fileNames);
				}
			} catch (org.xml.sax.SAXParseException err) {
				// Caught before SAXException because it is a subclass; it carries the line and
				// system id of the parse error.
				System.err.println("** Error procesando documento XML, linea " +
					err.getLineNumber() + ", uri " + err.getSystemId());
				System.err.println("   " + err.getMessage());
				err.printStackTrace();
			} catch (org.xml.sax.SAXException e) {
				// A SAXException may wrap another exception; when one is present, its stack trace
				// is printed instead.
				Exception x = e.getException();
				System.err.println("Error SAX: " + e.getMessage());
				((x == null) ? e : x).printStackTrace();
			} catch (Throwable t) {
				// Any other failure, unchecked ones included, is only printed, so a bad reload
				// leaves logging partly configured rather than failing the caller.
				System.err.println("Error: " + t.getMessage());
				t.printStackTrace();
			}
			
		}
		

	}
	
}
