package org.daltetix.xml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.script.Bindings;
import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.SimpleScriptContext;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.daltetix.BasicOperationDescriptor;
import org.daltetix.FMOperationDescriptor;
import org.daltetix.LEAFManager;
import org.daltetix.XMLOperationDescriptor;
import org.daltetix.util.DataSource;
import org.daltetix.util.HttpUtil;

/**
 * ScriptSource reads a script URL, runs the script
 * and returns its result as the source.
 *
 * A script URL should be in the following form:
 *
 * script://path/to/script.ext/functionName?prefix1;prefix2;prefix3
 *
 * The function name may be empty, in which case the whole
 * script is evaluated.
 */
public class ScriptSource implements XMLSource, DataSource {

	/**
	 * Key read from the merged argument map, so to force an engine it must either pass the prefix
	 * filter, under its name after any prefix cutting, or come from the environment map.
	 */
	private static final String SCRIPT_ENGINE_NAME_PARAM = "SCRIPT_ENGINE_NAME";
	
	/**
	 * Returns a ByteArrayInputStream of the script's String result when the descriptor is an
	 * XMLOperationDescriptor, otherwise the result object itself; a null result and every parse,
	 * lookup or execution failure end as an IOException.
	 */
	public Object getSource(String sourceURL, HttpServletRequest request,
			ServletContext theContext, Map theParameters,
			Map theEnvironment, BasicOperationDescriptor theDescriptor) throws IOException {

		// A non-null answer replaces the URL before parsing; request.getSession(true) creates a
		// session if the request has none.
		String tempString = HttpUtil.getInternationalProp(
				theDescriptor.getInternationalConfig(),
				theDescriptor.getDefaultLanguage(), theDescriptor
						.getDefaultCountry(), theDescriptor.getBrowserConfig(),
				theDescriptor.getBrowserSuffixes(), request.getSession(true), request,
				sourceURL, LEAFManager.getLogger());
		if (tempString != null) {
			sourceURL = tempString;
		}

		final String inicioURL = "script://";

		if (sourceURL.toLowerCase().startsWith(inicioURL)) {
			String functionName;
			String scriptFileName;
			String[] prefixesArray = null; 
			// Boolean.valueOf gives false for a missing attribute, so by default parameter names
			// keep their prefixes.
			final boolean cutPreffixes = Boolean.valueOf((String)request.getAttribute("CUT_PREFFIX")).booleanValue();
			try {
				int finalSlash = sourceURL.lastIndexOf("/");
				scriptFileName = sourceURL.substring(inicioURL.length(), finalSlash);
				scriptFileName = theDescriptor.getRelativePath(scriptFileName, false);
				List prefixesList;
				final int finalCallName = sourceURL.lastIndexOf("?");				
				if (finalCallName != -1) {
					functionName = sourceURL.substring(finalSlash + 1, finalCallName);
					String prefixes = sourceURL.substring(finalCallName + 1);
					// StringTokenizer skips empty tokens, so "a_;;b_" yields two prefixes and a
					// trailing '?' yields none.
					StringTokenizer prefixesST = new StringTokenizer(prefixes , ";");
					prefixesList = new ArrayList(prefixesST.countTokens());
					while(prefixesST.hasMoreTokens()) {
						prefixesList.add(prefixesST.nextToken());
					}
				}
				else {
					// Without '?', only DEFAULT_PREFFIX can add a prefix; with an empty prefix
					// array no request parameter reaches the script.
					prefixesList = new ArrayList();
					functionName = sourceURL.substring(finalSlash + 1);
				}
				// A non-blank default prefix is appended after the URL prefixes, untrimmed.
				String defaultPreffix = (String)request.getAttribute("DEFAULT_PREFFIX");
				if (defaultPreffix != null && defaultPreffix.trim().length() > 0) {
					prefixesList.add((String)request.getAttribute("DEFAULT_PREFFIX"));
				}
				prefixesArray = new String[prefixesList.size()];
				prefixesList.toArray(prefixesArray);
				LEAFManager.getLogger().logln("LOG_DEBUGGING", "ScriptName: ",
						scriptFileName);
				LEAFManager.getLogger().logln("LOG_DEBUGGING", "FunctionName: ",
						functionName);
				LEAFManager.getLogger().logln("LOG_DEBUGGING", "Preffixes: ",
						DefaultXMLSource.arrayToString(prefixesArray));
			}
			catch (Exception e) {
				// Any failure while splitting the URL, including index errors from substring, is
				// reported as an invalid URL with the original exception kept as cause.
				IOException theIOE = new IOException("Invalid URL: " + sourceURL);
				theIOE.initCause(e);
				throw theIOE;
			}

			try {
				File theScriptFile = new File(scriptFileName);
				if (!theScriptFile.exists() || !theScriptFile.isFile()) {
					throw new IOException("Script file not found: " + scriptFileName);
				}

				Map param = new HashMap();
				// Environment entries are copied after the filtered parameters, so an environment
				// key overwrites a parameter of the same name.
				addParameters(prefixesArray, cutPreffixes, theParameters, param);
				// Also add the environment variables
		        param.putAll( theEnvironment );

				// getEngine returns null when no installed engine matches the forced name or the
				// extension.
				ScriptEngine engine = getEngine(scriptFileName, theScriptFile, param);

				if (engine == null) {
					throw new IOException(
							"No engine could be found to execute that operation");
				}
				LEAFManager.getLogger().logln("LOG_DEBUGGING", "Engine: ",
						engine.getFactory().getEngineName(), " -> ",
						engine.getFactory().getLanguageName(), " (",
						engine.getFactory().getLanguageVersion(), ")");

				if (functionName != null && functionName.trim().length() > 0) {
					if (engine instanceof Invocable) {
						Reader reader = null;
						try {
							reader = new FileReader(theScriptFile);
							Invocable inv = (Invocable)engine;
							// The script is evaluated first so its functions exist in the engine
							// before invokeFunction; here the map is passed only as the function's
							// single argument, not bound as "param".
							engine.eval(reader);
							Object theAnswer = inv.invokeFunction(functionName, param);
							Object theResult = null;
							if (theAnswer == null) {
								// This IOException is caught by the catch below and wrapped again,
								// then once more by the outer catch, so messages nest as "Error
								// executing <url>: Error executing script : ...".
								throw new IOException("Error executing function from script : Function returned null");
							}
							else {
								if (theDescriptor instanceof XMLOperationDescriptor) {
									// A non-String result throws ClassCastException, which the
									// catch reports as a script error; getBytes uses the platform
									// default charset.
									theResult = new ByteArrayInputStream(((String)theAnswer).getBytes());
								}
								else {
									theResult = theAnswer;
								}
								return theResult;
							}
						}
						catch (Exception e) {
							IOException theIOE = new IOException("Error executing script : " + e.getMessage());
							theIOE.initCause(e);
							throw theIOE;
						}
						finally {
							if (reader != null) { reader.close(); }
						}
					}
					else {
						throw new IOException("Engine is not invocable: "
								+ engine.getFactory().getEngineName());
					}
				}
				else {
					Reader reader = null;
					try {
						reader = new FileReader(theScriptFile);
						
						// A fresh context keeps each evaluation's bindings apart and exposes the
						// argument map to the script as the variable "param".
						ScriptContext newContext = new SimpleScriptContext();
						Bindings engineScope = newContext.getBindings(ScriptContext.ENGINE_SCOPE);
						engineScope.put("param",param);
						Object theAnswer =engine.eval(reader, newContext);
						Object theResult = null;
						if (theAnswer == null) {
							throw new IOException("Error executing script : Script returned null");
						}
						else {
							if (theDescriptor instanceof XMLOperationDescriptor) {
								theResult = new ByteArrayInputStream(((String)theAnswer).getBytes());
							}
							else {
								theResult = theAnswer;
							}
							return theResult;
						}
					}
					catch (Exception e) {
						IOException theIOE = new IOException("Error executing script : " + e.getMessage());
						theIOE.initCause(e);
						throw theIOE;
					}
					finally {
						if (reader != null) { reader.close(); }
					}
				}
			}
			catch (IOException e) {
				// Every IOException from execution is wrapped once more with the URL prefixed to
				// its message.
				IOException theIOE = new IOException("Error executing "
						+ sourceURL + ": " + e.getMessage());
				theIOE.initCause(e);
				throw theIOE;
			}

		} else {
			throw new IOException(
					"ScriptSource just handles sources starting with 'script://'");			
		}
	}

	/**
	 * A new ScriptEngineManager is built on each call; a forced name takes precedence, otherwise
	 * the text after the last dot of the file name is used, e.g. "report.js" gives "js".
	 */
	private ScriptEngine getEngine(String scriptFileName, File theScriptFile,
			Map param) throws IOException {
	
		// Create a script engine manager
		ScriptEngineManager factory = new ScriptEngineManager();
		ScriptEngine engine = null;
		// Do we have a forced engine to use?
		String engineName = (String)param.get(SCRIPT_ENGINE_NAME_PARAM);
		if(engineName != null) {
			LEAFManager.getLogger().logln("LOG_DEBUGGING", "Engine name: ",engineName);
			// Create the engine using getEngineByName
			engine = factory.getEngineByName(engineName);
		}
		else {
			int lastDot = theScriptFile.getName().lastIndexOf(".");
			if (lastDot == -1) {
				throw new IOException("File must have an extension to determine which script engine to use: " + scriptFileName);
			}
			String extension = theScriptFile.getName().substring(lastDot + 1);
			LEAFManager.getLogger().logln("LOG_DEBUGGING", "Script extension: " , extension);

			// Create the engine using the extension
			engine = factory.getEngineByExtension(extension);
		}
		return engine;
	}

	/**
	 * For each parameter and each prefix, a matching non-null value is put into theArgs, "*"
	 * matching every name and never being cut. Example: prefixes rep_ and cutting on, parameters
	 * {rep_size=5, other=1} give {size=5}. A name matching several prefixes is put once per match,
	 * possibly under different keys after cutting.
	 */
	private void addParameters(final String[] prefixesArray,
			final boolean cutPreffixes, Map theParameters, Map theArgs) {
		if (prefixesArray != null && theParameters != null) {
			Iterator paramList = theParameters.entrySet().iterator();
			while (paramList.hasNext()) {
				Map.Entry anEntry = (Map.Entry)paramList.next();
				String paramName = (String)anEntry.getKey();
				Object paramValue = anEntry.getValue();
				for(int p = 0; p < prefixesArray.length;p++) {
					if (paramName.startsWith(prefixesArray[p])
							|| prefixesArray[p].equals("*")) {
						if (paramValue != null) {
							String passedName;
							if (cutPreffixes && !prefixesArray[p].equals("*")) {
								passedName = paramName.substring(prefixesArray[p]
										.length());
							} else {
								passedName = paramName;
							}
							theArgs.put(passedName, paramValue);
						}
					}
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see org.daltetix.xml.XMLSource#getXMLSource(java.lang.String, javax.servlet.http.HttpServletRequest, javax.servlet.ServletContext, java.util.Map, java.util.Map, org.daltetix.XMLOperationDescriptor)
	 */
	public InputStream getXMLSource(String xmlSourceURL,
			HttpServletRequest request, ServletContext theContext,
			Map theParameters, Map theEnvironment, XMLOperationDescriptor theDescriptor)
			throws IOException {
		// The cast holds because an XMLOperationDescriptor makes getSource wrap the String result
		// in a stream.
		return (InputStream)getSource(xmlSourceURL, request, theContext, theParameters,
				theEnvironment, theDescriptor );
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.daltetix.xml.XMLSource#closeXMLSource(java.lang.String,
	 *      javax.servlet.http.HttpServletRequest, javax.servlet.ServletContext,
	 *      java.util.Map, java.util.Map, org.daltetix.XMLOperationDescriptor)
	 */
	public void closeXMLSource(String xmlSourceURL, HttpServletRequest request,
			ServletContext theContext, Map theParameters, Map theEnvironment,
			XMLOperationDescriptor theDescriptor) throws IOException {
    }

	/**
	 * Returns the script result unchanged unless the descriptor is also an XMLOperationDescriptor.
	 */
	public Object getDataSource(String dataSourceURL,
			HttpServletRequest request, ServletContext theContext,
			Map theParameters, Map theEnvironment, FMOperationDescriptor theDescriptor)
			throws IOException {
		return getSource(dataSourceURL, request, theContext, theParameters, theEnvironment, theDescriptor);
	}

	/**
	 * getSource closes its reader itself and returns an in-memory result, so nothing is left to
	 * release here.
	 */
	public void closeDataSource(String dataSourceURL,
			HttpServletRequest request, ServletContext theContext,
			Map theParameters, Map theEnvironment, FMOperationDescriptor theDescriptor)
			throws IOException {
	}
}
