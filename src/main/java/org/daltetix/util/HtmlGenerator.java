/*
 * Runs a batch job driven by a properties file: it loads an XML list of targets from a URL and,
 * for each one, downloads a page over HTTP into a file, renames a file, or deletes a file or
 * directory tree, optionally confined to a root directory. main guards the run with a PID file,
 * builds a MailLogger from the same properties, then constructs the generator, whose constructor
 * reads the retry count, pause and timeout. generateFromPropsFile optionally requests start and
 * end marker URLs around generateFileList, which dispatches each TARGET and updates per-instance
 * counters. The counters are reported and mailed when the run ends, and main turns each setup
 * failure into its own negative exit code.
 */
package org.daltetix.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import org.daltetix.LEAFManager;
import org.daltetix.log.Logger;
import org.daltetix.log.LoggerInterface;
import org.daltetix.log.MailLogger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class HtmlGenerator {

	/**
	 * Element and attribute names read from the target list XML; the TYPE attribute selects the
	 * action, and PAST_TARGET is the value that requests a deletion.
	 */
	public static final String PARAM_VALUE_TAG="VALUE";
	public static final String PARAM_NAME_TAG="NAME";
	public static final String PARAM_TAG="PARAM";
	
	/**
	 * Sent as the User-Agent header on every download request made by generarFichero.
	 */
	public static final String USER_AGENT_TAG="HTML_GENERATOR";

	public static final String CONFIRM_URL_BASE_TAG="CONFIRM_URL_BASE";
	public static final String URL_CONFIRM_TAG="URL_CONFIRM";
	public static final String HTML_ORIGEN_TAG="HTML_ORIGEN";
	public static final String URL_SOURCE_TAG="URL_SOURCE";
	public static final String HTML_DESTINO_TAG="HTML_DESTINO";
	public static final String DELETE_TARGET_TAG="PAST_TARGET";
	public static final String TARGET_TAG="TARGET";
	public static final String TARGET_TYPE_TAG="TYPE";
	public static final String GENERATE_TARGET_TAG="GENERATE_TARGET";
	public static final String MOVE_TARGET_TAG="MOVE_TARGET";
	
	/**
	 * Keys looked up in the Properties passed to the constructor and loaded by main.
	 */
	public static final String PROP_INIT_URL="INIT_URL";
	public static final String PROP_END_URL="END_URL";
	public static final String PROP_TARGET_TYPE = "SOURCE_URL";
	public static final String PROP_SOURCE_URL = "SOURCE_URL";
	public static final String PROP_BASE_URL = "BASE_URL";
	public static final String PROP_ROOT_DIR = "ROOT_DIR";
	public static final String PROP_NUM_INTENTOS = "NUMERO_INTENTOS";
	public static final String PROP_SLEEPING_TIME = "SLEEPING_TIME";
	public static final String PROP_TIMEOUT = "TIMEOUT";
	public static final String PROP_PID_PAUSE = "PID_PAUSE";
	public static final String PROP_PID_FILE = "PID_FILE";

	private LoggerInterface theLogger;

	private String baseSource;
	private String baseDir;
	/**
	 * These initial values are overwritten by the constructor, which falls back to 3 attempts,
	 * 2000 ms between attempts and a 15000 ms connect timeout when a property is absent or not a
	 * number.
	 */
	int numIntentos;
	long sleepingTime = 2000;
	int timeout = 15000;
	
	Properties theProps;
	
	/**
	 * Run totals updated by generateFileList and reported by generateFromPropsFile; they are never
	 * reset, so a second call on the same instance adds to the earlier totals.
	 */
	int numeroFicherosGeneradosCorrectamente=0;
	int numeroFicherosGeneradosErroneos=0;
	int numeroFicherosEliminados=0;
	int numeroFicherosNoEliminados=0;
	int numeroFicherosMovidos=0;
	int numeroFicherosNoMovidos=0;

	/**
	 * BASE_URL and ROOT_DIR may be null here; without ROOT_DIR, target paths are resolved against
	 * the working directory instead of through fileInBase.
	 */
	public HtmlGenerator(LoggerInterface theLogger, Properties theProps) {
		this.theLogger = theLogger;
		this.theProps = theProps;
		this.baseSource = theProps.getProperty(PROP_BASE_URL);
        this.baseDir = theProps.getProperty(PROP_ROOT_DIR);
		theLogger.logln("LOG_PRODUCTION", "Generando html: ", new Date().toString());
		numIntentos = 3;
		String numIntentosString = theProps.getProperty(PROP_NUM_INTENTOS);
		if (numIntentosString != null) {
			// A value that does not parse is logged and the default kept; for example,
			// NUMERO_INTENTOS=abc leaves 3 attempts.
			try {
				numIntentos = Integer.parseInt(numIntentosString);
			} catch (Exception e) {
                theLogger.logln("LOG_PRODUCTION", "Error leyendo ",PROP_NUM_INTENTOS);
				theLogger.logln("LOG_PRODUCTION", "Error: ",e.getMessage());
			}
		}
		theLogger.logln("LOG_PRODUCTION", "HtmlGenerator: Numero de Intentos=", Integer.toString(numIntentos));
		String sleepTimeString = theProps.getProperty(PROP_SLEEPING_TIME);
		sleepingTime = 2000;
		if (sleepTimeString != null) {
			try {
				sleepingTime = Long.parseLong(sleepTimeString);
			} catch (Exception e) {
                theLogger.logln("LOG_PRODUCTION", "Error leyendo ",PROP_SLEEPING_TIME);
				theLogger.logln("LOG_PRODUCTION", "Error: ",e.getMessage());
			}
		}
        theLogger.logln("LOG_PRODUCTION", "HtmlGenerator: Sleeping time=", Long.toString(sleepingTime));
		String timeoutString = theProps.getProperty(PROP_TIMEOUT);
		timeout = 15000;
		if (timeoutString != null) {
			try {
				timeout = Integer.parseInt(timeoutString);
			} catch (Exception e) {
                theLogger.logln("LOG_PRODUCTION", "Error leyendo ",PROP_TIMEOUT);
				theLogger.logln("LOG_PRODUCTION", "Error: ",e.getMessage());
			}
		}
		theLogger.logln("LOG_PRODUCTION", "HtmlGenerator: Timeout=", Integer.toString(timeout));
	}


	/**
	 * Any Throwable while loading or processing the target list is caught, so the summary and the
	 * mail in the finally block go out on every exit path.
	 */
	public void generateFromPropsFile(MailLogger theML) {

		String sourceURL = theProps.getProperty(PROP_SOURCE_URL);
		Date initDate = new Date();
		theML.logln("LOG_PRODUCTION", "Generando ficheros en ", baseDir, " a las ", initDate.toString());
		// Creates the root directory and any missing parents up front, before any target is
		// processed.
		if (baseDir != null) {
			File root = new File(baseDir);
			root.mkdirs();
		}

		String initURL = theProps.getProperty(PROP_INIT_URL);
		String endURL = theProps.getProperty(PROP_END_URL);


		try {
			XMLDocumentLoader theLoader = LEAFManager.getXMLDocumentLoader();
			Document doc;
			// The start marker is only a request made through the XML loader, and its document is
			// discarded; if it fails, the failure is logged and the run goes on.
			if (initURL!=null)
				try {
					doc = theLoader.getDocument(new InputSource(initURL));
					theML.logln("LOG_PRODUCTION", "Marcado el inicio de la generacion ", new Date().toString());
				} catch (Exception e) {
					theML.log("LOG_PRODUCTION", e, "Error marcando el inicio de la generacion (", initURL, ")",e.getMessage());
				}

			doc = theLoader.getDocument(new InputSource(sourceURL));
			Element raiz = doc.getDocumentElement();
			// All counters change inside this call; a failing target does not stop the ones after
			// it.
			generateFileList(raiz,theML);
			// The end marker is reached only when the target list loaded and was processed without
			// throwing.
			if (endURL!=null)
				try {
					doc = theLoader.getDocument(new InputSource(endURL));
					theML.logln("LOG_PRODUCTION", "Marcando el fin de la generacion ", new Date().toString());
				} catch (Exception e) {
					theML.log("LOG_PRODUCTION", e, "Error marcando el fin de la generacion (", endURL, ")",e.getMessage());
				}
		} catch (Throwable e) {
			theML.logln("LOG_ERRORS", "Parsing Error");
			e.printStackTrace();
		} finally {
			Date finishDate = new Date();
			theML.logln("LOG_PRODUCTION", " Acabando generacion de HTML a las ",finishDate.toString());
			theML.logln("LOG_PRODUCTION", "-----------------------------------------");
			theML.logln("LOG_PRODUCTION", "Ficheros correctamente generados: ",Integer.toString(numeroFicherosGeneradosCorrectamente));
			theML.logln("LOG_PRODUCTION", "Ficheros con errores: ",Integer.toString(numeroFicherosGeneradosErroneos));
			theML.logln("LOG_PRODUCTION", "Ficheros eliminados: ",Integer.toString(numeroFicherosEliminados));
			theML.logln("LOG_PRODUCTION", "Ficheros no eliminados: ",Integer.toString(numeroFicherosNoEliminados));
			theML.logln("LOG_PRODUCTION", "Ficheros renombrados: ",Integer.toString(numeroFicherosMovidos));
			theML.logln("LOG_PRODUCTION", "Ficheros no renombrados: ",Integer.toString(numeroFicherosNoMovidos));
			theML.logln("LOG_PRODUCTION", "-----------------------------------------");

			try {
				// The mail subject ends with the number of failed generations, so a run with two
				// failed downloads produces a subject ending in ':2'.
				theML.closeAndSend("HtmlGenerator:(" + sourceURL + "):" + numeroFicherosGeneradosErroneos);
			} catch (Exception e) {
				e.printStackTrace();
				theLogger.logln("LOG_PRODUCTION", "Error enviando notificacion: ",e.getMessage());
			}


		}
    	theLogger.logln("LOG_PRODUCTION", "Acabando a las ",new Date().toString());
	}

	/**
	 * Visits every TARGET element under raiz in document order, nested ones included, because
	 * getElementsByTagName searches all descendants. A TYPE that matches none of the three handled
	 * values is skipped and not counted.
	 */
	public void generateFileList(Element raiz, LoggerInterface theML) {
		// Suponemos que el XML es:
		//<ROOT>
		//   <TARGET TYPE='GENERATE_TARGET' URL_SOURCE='/servlet/HTMLGenerator' HTML_DESTINO='todo.html' URL_CONFIRM='/servlet/Confirmar'>
		//	 <PARAM NAME='P0' VALUE='CarpetaPrueba'/>
		//   </TARGET>
		//   <TARGET TYPE='MOVE_TARGET' HTML_ORIGEN='pagina.html' HTML_DESTINO='carpeta1/otracarpeta/otra pagina.html'/>
		//   <TARGET TYPE='PAST_TARGET' HTML_DESTINO='subFolder/MiPagina.html'/>
		//</ROOT>
		// Un TARGET sin TYPE se genera como GENERATE_TARGET.

		NodeList targetList = raiz.getElementsByTagName(TARGET_TAG);
		for (int i=0; i<targetList.getLength(); i++) {
			Element targetElement = (Element) targetList.item(i);
			String targetType = targetElement.getAttribute(TARGET_TYPE_TAG).trim();
			if (targetType.length()==0 || targetType.equals(GENERATE_TARGET_TAG)) {
				StringBuilder tempURLOrigen = new StringBuilder(targetElement.getAttribute(URL_SOURCE_TAG).trim());
				
				// An empty URL_CONFIRM yields null, which makes generarFichero skip confirmation;
				// otherwise the CONFIRM_URL_BASE property is prefixed.
				String urlConfirmacion=targetElement.getAttribute(URL_CONFIRM_TAG).trim();
				if (urlConfirmacion.trim().length()>0)
					urlConfirmacion = theProps.getProperty(CONFIRM_URL_BASE_TAG) + urlConfirmacion;
				else
					urlConfirmacion=null;
				
				// Builds the query string: names are appended as written, and only values are
				// URL-encoded, so NAME='P0' VALUE='Carpeta Prueba' gives '?P0=Carpeta+Prueba'.
				// PARAM elements nested deeper inside the target are included too.
				NodeList paramList = targetElement.getElementsByTagName(PARAM_TAG);
				if (paramList.getLength()>0) {
					tempURLOrigen.append("?");
					StringBuilder paramSB = new StringBuilder();
					for (int j=0; j<paramList.getLength(); j++) {
						Element paramElement = (Element)paramList.item(j);
						String nombre = paramElement.getAttribute(PARAM_NAME_TAG).trim();
						String valor = paramElement.getAttribute(PARAM_VALUE_TAG).trim();
						if (j>0)
							paramSB.append("&");
						paramSB.append(nombre);
						paramSB.append("=");
						try {
							// UTF-8 is an encoding every Java platform must support, so this catch
							// is not expected to run; if it did, the name would be left with an
							// empty value.
							paramSB.append(URLEncoder.encode(valor,"UTF-8"));
						} catch (UnsupportedEncodingException uee) {
							theML.logln("LOG_ERRORS", "Error encoding value",valor,": ",uee.getMessage());
						}
					}
					tempURLOrigen.append(paramSB.toString());
				}
				String urlOrigen = tempURLOrigen.toString();
				String destino = targetElement.getAttribute(HTML_DESTINO_TAG).trim();
				theML.logln("LOG_DEBUGGING","Generating file ",destino, " from ", baseSource, urlOrigen);
				// BASE_URL and the source path are joined by plain concatenation, so URL_SOURCE
				// must continue exactly where BASE_URL ends, for example a base ending in the host
				// name and a source starting with '/servlet/'.
				if (generarFichero(baseSource+urlOrigen,urlConfirmacion,destino,baseDir,theML)) {
					numeroFicherosGeneradosCorrectamente++;
				} else {
					numeroFicherosGeneradosErroneos++;
				}
			} else if ((targetType.length()==0) || (targetType.equals(MOVE_TARGET_TAG))) {
				// Unlike the values in the generate branch, these attribute values are not
				// trimmed.
				String origen = targetElement.getAttribute(HTML_ORIGEN_TAG);
				String destino = targetElement.getAttribute(HTML_DESTINO_TAG);

				File originFile;
				File targetFile;
				
				if (baseDir == null) {
					originFile = new File(origen);
					targetFile = new File(destino);					
				} else {
					// A path that resolves outside ROOT_DIR, or cannot be canonicalised, counts as
					// not moved, and the loop goes on to the next target.
					try {
						originFile = fileInBase(baseDir, origen);
						targetFile = fileInBase(baseDir, destino);
					} catch (IOException e) {
						theML.logln("LOG_ERRORS", "Could not rename file ", origen, " to ", destino, ": ", e.getMessage());
						numeroFicherosNoMovidos++;
						continue;
					}
				}
				
				theML.logln("LOG_DEBUGGING","Renaming file ",origen, " to ", destino);
				// Parent directories of the destination are created first, because renameTo does
				// not create them.
				targetFile.getAbsoluteFile().getParentFile().mkdirs();
				// renameTo signals failure through its return value rather than an exception, so
				// this result alone decides which counter moves.
				if (originFile.renameTo(targetFile)) {
					theML.logln("LOG_DEBUGGING", "Renamed file ",origen, " to ", destino);
					numeroFicherosMovidos++;
				} else {
					theML.logln("LOG_ERRORS", "Could not rename file ", origen, " to ", destino);
					numeroFicherosNoMovidos++;
				}
			} else if ((targetType.length()==0) || (targetType.equals(DELETE_TARGET_TAG))) {
				String destino = targetElement.getAttribute(HTML_DESTINO_TAG);
				File targetFile;
				if (baseDir != null) {
					try {
						targetFile = fileInBase(baseDir, destino);
					} catch (IOException e) {
						theML.logln("LOG_ERRORS", "Could not remove file ", destino, ": ", e.getMessage());
						numeroFicherosNoEliminados++;
						continue;
					}
				} else
					targetFile = new File(destino);
				theML.logln("LOG_DEBUGGING","Removing file ",destino);
				// A missing file is counted as removed, so listing a path that is already gone is
				// not an error.
				if (targetFile.exists()) {
					if (delete(targetFile)) {
						theML.logln("LOG_DEBUGGING", "Removed file ",targetFile.getAbsolutePath());
						numeroFicherosEliminados++;
					} else {
						theML.logln("LOG_ERRORS", "Could not remove file ", targetFile.getAbsolutePath());
						numeroFicherosNoEliminados++;
					}
				} else {
					theML.logln("LOG_DEBUGGING", "File did not exist: ",targetFile.getAbsolutePath());
					numeroFicherosEliminados++;
				}
			}
		}
	}

	/**
	 * Resolves name against baseDir and throws IOException when the canonical result, with '..'
	 * and symbolic links resolved, lies outside the canonical base. The separator is appended
	 * before the prefix test so that '/data/site2/x' does not pass for base '/data/site'. With
	 * that base, '../other/x.html' canonicalises to '/data/other/x.html' and is rejected. The base
	 * itself is accepted, and the File returned is the uncanonicalised one.
	 */
	private static File fileInBase(String baseDir, String name) throws IOException {
		File file = new File(baseDir, name);
		File base = new File(baseDir, ".").getCanonicalFile();
		String basePath = base.getPath();
		if (!basePath.endsWith(File.separator))
			basePath = basePath + File.separator;
		String path = file.getCanonicalPath();
		if (!path.equals(base.getPath()) && !path.startsWith(basePath))
			throw new IOException("Path outside " + base.getPath() + ": " + name);
		return file;
	}

	/**
	 * Deletes a directory only after recursively deleting its contents. Results of child deletions
	 * are ignored, so the final delete decides the result, and it fails if any child remains. A
	 * path that does not exist yields true.
	 */
	private static boolean delete(File toDelete) {
			boolean result = false;
			if (toDelete.exists()) {
				if (toDelete.isDirectory()) {
					File[] childrenFiles = toDelete.listFiles();
					for (int i=0; i < childrenFiles.length; i++) {
						delete(childrenFiles[i]);
					}
				}
				result = toDelete.delete();
			} else {
				// File does not exist, we consider deletion correct
				result = true;
			}
			return result;
	}


	/**
	 *
	 * @return if url was correctly generated
	 */
	boolean generarFichero(String urlOrigenString, String urlConfirmacion, String destino, String baseDir, LoggerInterface theML) {
		// Makes at most numIntentos attempts; with zero or fewer, no request is made and false is
		// returned. The result is true only when a status-200 body was fully written to the file,
		// and the later confirmation does not change it. Failures are logged only on the last
		// attempt, so earlier ones are silent.
		boolean correctamente = false;
		int i=0;
		boolean urlCorrecto=false;

		HttpURLConnection httpURLConn = null;
		try {
			URL urlOrigen = new URL(urlOrigenString);
			// urlCorrecto ends the loop after a success. With 3 attempts that all fail, the
			// sequence is failure, pause, failure, pause, then failure and log, with no pause
			// after the third.
			while (i<numIntentos && !urlCorrecto) try {
				i++;
				httpURLConn = (HttpURLConnection) urlOrigen.openConnection();
				httpURLConn.setConnectTimeout(timeout);

				theLogger.logln("LOG_DEBUGGING", "Openning connection (",urlOrigenString,")...");
				httpURLConn.setRequestProperty("User-Agent",USER_AGENT_TAG);
				// A status of 400 or above makes getInputStream throw an IOException, which the
				// outer handler treats as a failed attempt; other statuses besides 200 reach the
				// else branch below.
				int respuesta = httpURLConn.getResponseCode();
				theLogger.logln("LOG_DEBUGGING", "ResponseCode: ",Integer.toString(respuesta));
				InputStream theIS = httpURLConn.getInputStream();
				if (respuesta == HttpURLConnection.HTTP_OK){
					try {
						// The whole body is buffered in memory before the target file is opened,
						// so a download that breaks midway leaves any existing file untouched.
						ByteArrayOutputStream theBAOS = new ByteArrayOutputStream();
						byte[] buffer = new byte[16384];
						int b;
						while ( (b=theIS.read(buffer)) > -1) {
							theBAOS.write(buffer,0,b);
						}
						theBAOS.close();
						File targetFile;
						if (baseDir==null)
							targetFile = new File(destino);
						else
							targetFile = fileInBase(baseDir,destino);
					
						targetFile.getAbsoluteFile().getParentFile().mkdirs();
						FileOutputStream theFOS = new FileOutputStream(targetFile);
						try {
							theBAOS.writeTo(theFOS);
						} finally {
							theFOS.close();
						}
						urlCorrecto=true;
						correctamente=true;
						if (theML!=null)
							theML.logln("LOG_DEBUGGING", "File ", targetFile.getAbsolutePath(), " created from ",urlOrigenString);
					} catch (Exception e) {
						if (i==numIntentos)
							if (theML!=null)
								theML.logln("LOG_ERRORS", "URL (",urlOrigenString,") dio error mientras se almacenaba:",e.getClass().getName(),",",e.getMessage());
					}
				} else {
					if (i == numIntentos)
						if (theML != null)
							theML.logln("LOG_ERRORS", "URL (",urlOrigenString,") dio error: Respuesta incorrecta ->",Integer.toString(respuesta));
				}
                theIS.close();
			} catch (IOException e) {
				if (i == numIntentos)
					if (theML != null)
						theML.logln("LOG_ERRORS", "URL (",urlOrigenString,") dio error:",e.getClass().getName(),",",e.getMessage());
			} finally {
				// httpURLConn is still null when openConnection itself threw, so such an attempt
				// is retried without the pause.
				if (httpURLConn != null){
					httpURLConn.disconnect();				
					httpURLConn=null;
					// The pause is skipped after a success and after the last attempt.
					if (!urlCorrecto && (i<numIntentos) )
						try {Thread.sleep(sleepingTime);} catch (Exception e) {theLogger.log("LOG_ERRORS", e,"Interrupted!");}
				}
			}
			
			XMLDocumentLoader theLoader = LEAFManager.getXMLDocumentLoader();
			// The confirmation is requested once, only after a successful write; its failure is
			// logged at debugging level and does not affect the result.
			if (urlConfirmacion!=null && correctamente) {
				try {
					Document doc = theLoader.getDocument(new InputSource(urlConfirmacion));
					theLogger.logln("LOG_DEBUGGING", "Confirmada la generacion:", urlConfirmacion, ", ", doc.getLocalName());
				} catch (Exception e) {
					theLogger.log("LOG_DEBUGGING", e, "Error confirmando la generacion (", urlConfirmacion, ")",e.getMessage());
				}
			}
		} catch (MalformedURLException e) {
			theLogger.logln("LOG_DEBUGGING", "URL is incorrect (",urlOrigenString,"): ",e.getMessage());
		} 

		return correctamente;
	}




	/**
	 * Exit codes: 0 on success, -1 for wrong arguments, -2 for an unreadable properties file, -4
	 * for a logger creation failure, -6 when SOURCE_URL or BASE_URL is missing, -5 when PID_FILE
	 * is missing, and -3 when another run holds the PID file.
	 */
	public static void main(String args[]) {
		int errorNumber = 0 ;
		if (args.length!=1) {
			System.err.println("Usage: java -Dlog.file=logFileName org.daltetix.util.HtmlGenerator propertiesFileName");
			errorNumber = -1;
		} else {
			// When log.file is set, stderr goes to that file, including the stack traces printed
			// elsewhere in this class.
			if (System.getProperty("log.file")!=null) {
				try {
					System.setErr(new PrintStream(new FileOutputStream(System.getProperty("log.file"))));
				} catch (IOException e) {
					System.err.println("Output could not be redirected");
					e.printStackTrace();
				}
			}
			Properties theProps = new Properties();
			String nombreFichero = args[0];
			Logger theLogger = null;
			MailLogger theML = null;
			try {

				theProps.load(new FileInputStream(nombreFichero));

				try {
					theML = getMailLoggerFromProperties(theProps);
					theLogger = theML.getTheLogger();

					try {

						long pause = 15000;
						String pauseString = theProps.getProperty(PROP_PID_PAUSE);

						if (pauseString != null) {
							try {
								pause = Long.parseLong(pauseString);
							} catch (Exception e) {
								theML.logln("LOG_PRODUCTION", "Error reading PID_PAUSE");
								theML.logln("LOG_PRODUCTION", "Error: ",e.getMessage());
							}
						}
						theML.logln("LOG_DEBUGGING", "Pause for PID checking=", Long.toString(pause));

                        String sourceURL = theProps.getProperty(PROP_SOURCE_URL);
                        String baseURL = theProps.getProperty(PROP_BASE_URL);
                        theML.logln("LOG_DEBUGGING", "Generating html files indicated by source:",sourceURL," with base URL ",baseURL);
						if ((sourceURL == null) || (baseURL == null)) {
							theML.logln("LOG_ERRORS", "Property not specified: ",PROP_SOURCE_URL, " or ", PROP_BASE_URL," -> Files cannot be generated.");
							sendMLError(theML, theLogger);
							errorNumber = -6;
						}  else {

                            String nombreFicheroPID = theProps.getProperty(PROP_PID_FILE);
                            if (nombreFicheroPID == null) {
                                theML.logln("LOG_ERRORS", "Property not specified: ", PROP_PID_FILE, " -> Files cannot be generated.");
                                sendMLError(theML, theLogger);
                                errorNumber = -5;
                            } else {
                                // PID_FILE is resolved against the directory of the properties
                                // file; when that file name has no directory part, the parent is
                                // null and the PID name is used as given.
                                File pidFILE = new File((new File(nombreFichero)).getParent(), nombreFicheroPID);
                                theLogger.logln("LOG_DEBUGGING", "PID File:", pidFILE.getAbsolutePath());

                                pidFILE.getAbsoluteFile().getParentFile().mkdirs();
                                boolean pidCurrentlyUpdated = true;
                                PIDFileCentinel thePFC = new PIDFileCentinel("ThePFC", pidFILE, pause, theLogger);
                                // createNewFile creates the file atomically only if it is absent,
                                // so success means no other run holds it. If the file already
                                // exists, the run goes ahead only when checkFeasibility returns
                                // true; otherwise it is aborted.
                                if (pidFILE.createNewFile()) {
                                    pidCurrentlyUpdated = false;
                                } else {
                                    if (pidFILE.exists()) {
                                        if (thePFC.checkFeasibility()) {
                                            theML.logln("LOG_PRODUCTION", "PID file existed, but it is outdated so going on...");
                                            pidCurrentlyUpdated = false;
                                        }
                                    }
                                }

                                // The centinel starts before generation and is stopped in finally.
                                // The PID file is deleted both there and by deleteOnExit, so it is
                                // removed even if generation throws.
                                if (!pidCurrentlyUpdated) {
                                    pidFILE.deleteOnExit();
                                    thePFC.start();

                                    try {
                                        HtmlGenerator elHG = new HtmlGenerator(theLogger, theProps);
                                        elHG.generateFromPropsFile(theML);
                                    } finally {
                                        theLogger.logln("LOG_PRODUCTION", "PFC being cleared.");
                                        thePFC.clearAndStop();
                                        pidFILE.delete();
                                    }
                                } else {
                                    // The centinel was built but never started, so it is only
                                    // cleared.
                                    thePFC.clear();
                                    thePFC = null;
                                    theML.logln("LOG_ERRORS", "PID File exists and it is being updated. Another process is still running. So aborting execution. PID file: ", pidFILE.getAbsolutePath());
                                    sendMLError(theML, theLogger);
                                    errorNumber = -3;
                                }
                            }
                        }
					} catch (IOException e) {
						System.err.println("Error creating/executing HTMLGenerator:" + e.getMessage());
						e.printStackTrace();
					}

				} catch (IOException e) {
					System.err.println("Error creating Logger:" + e.getMessage());
					errorNumber = -4;
				} finally {
					// theLogger is still null when the MailLogger could not be built, and then
					// nothing is closed.
					if (theLogger != null) {
						try {
							theLogger.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				
			} catch (IOException e) {
				System.err.println("Error reading properties:" + e.getMessage());
				errorNumber = -2;
			}
		}

		System.exit(errorNumber);
	}
	
	/**
	 * Used by main before each early abort; a failure to send is printed and logged rather than
	 * thrown, so the caller still sets its exit code.
	 */
	public static void sendMLError(MailLogger theML, Logger theLogger){
		try {
			theML.closeAndSend("HtmlGenerator aborted!",true);
		} catch (Exception e) {
			e.printStackTrace();
			theLogger.logln("LOG_ERRORS", "Error enviando notificacion", e.getMessage());
		}		
	}

	/**
	 * Builds a file Logger from LOGGER_FILE under BASE_DIR and throws IOException if either
	 * property is missing. Recipients are counted as mail.to.1, mail.to.2 and so on up to the
	 * first missing number: with mail.to.1 and mail.to.2 set, i ends at 3 and mail is enabled,
	 * while mail.to.2 alone leaves i at 1. The flag is written into the caller's Properties object
	 * itself.
	 */
	static MailLogger getMailLoggerFromProperties(Properties theProps) throws IOException {
		Logger theLogger=null;
		Vector theFileNames = new Vector(1);
		if ((theProps.getProperty("LOGGER_FILE")==null)||(theProps.getProperty("BASE_DIR")==null))
				throw new IOException("Properties LOGGER_FILE & BASE_DIR are mandatory");
		theFileNames.addElement(theProps.getProperty("LOGGER_FILE"));
		theLogger = new Logger(theFileNames,theProps.getProperty("BASE_DIR"));
		
		String elHost=theProps.getProperty("mail.host");
		String elOrigen=theProps.getProperty("mail.from");
		if (elHost!=null && elOrigen!=null) {
			String direccion=null;
			// Primero, comprobamos si hay destinos de correo
			String nombrePropiedad="mail.to.";
			int i=1;
			direccion = theProps.getProperty(nombrePropiedad+i);
			while (direccion!=null){
				i=i+1;
				direccion = theProps.getProperty(nombrePropiedad+i);
			}
			// Solo pondremos notificaciones por correo, si hay algun "mail.to.N"
			if (i>1) {
				// mail.send is set only when mail.host, mail.from and at least one recipient are
				// all present, before the MailLogger reads it.
				theProps.setProperty(MailLogger.PROP_MAIL_SEND,"true");
				theLogger.logln("LOG_DEBUGGING", "Mails will be sent");
			}
		}
		return new MailLogger(theProps,theLogger);
	}
}
