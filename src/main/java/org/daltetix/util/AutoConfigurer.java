/*
 * Rewrites path values inside configuration files of an unpacked web application at servlet
 * startup, so that they point at the directory where it is deployed. init reads numbered sets of
 * init parameters (FILE_NAME.n, NODES_NAME.n, PATTERN.n, FORMAT.n) from 1 upward and passes each
 * complete set to processFile, which picks properties or XML handling by the file's extension.
 * Both handlers match each selected value against the pattern and treat group 1 as the base
 * directory. When that directory differs from the real one, a new value is built from the format,
 * and the changed file replaces the original while the previous content is kept as ".old".
 */
package org.daltetix.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.daltetix.LEAFManager;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/***
 * Use this servlet if you create a .war file in order to autoconfigure the paths in its
 * configuration files. To do so, use the following code in web.xml file:<br><br>
 * 
 * <i>
 * <pre>
 * &lt;servlet&gt;
 *   &lt;servlet-name&gt;
 *   AutoConfigurer
 *   &lt;/servlet-name&gt;
 *   &lt;servlet-class&gt;
 *    org.daltetix.util.AutoConfigurer
 *   &lt;/servlet-class&gt;
 *   &lt;init-param&gt;
 *     &lt;param-name&gt;DEBUG&lt;/param-name&gt;
 *     &lt;param-value&gt;true&lt;/param-value&gt;
 *   &lt;/init-param&gt;
 *   &lt;init-param&gt;
 *     &lt;param-name&gt;FILE_NAME.1&lt;/param-name&gt;
 *     &lt;param-value&gt;WEB-INF/db-resources.xml&lt;/param-value&gt;
 *   &lt;/init-param&gt;
 *   &lt;init-param&gt;
 *     &lt;param-name&gt;NODES_NAME.1&lt;/param-name&gt;
 *     &lt;param-value&gt;param/@value&lt;/param-value&gt;
 *   &lt;/init-param&gt;
 *   &lt;init-param&gt;
 *     &lt;param-name&gt;PATTERN.1&lt;/param-name&gt;
 *     &lt;param-value&gt;(.*)(?:almacenAd)(.*)&lt;/param-value&gt;
 *   &lt;/init-param&gt;
 *   &lt;init-param&gt;
 *     &lt;param-name&gt;FORMAT.1&lt;/param-name&gt;
 *     &lt;param-value&gt;{0}alamacenAd{1}&lt;/param-value&gt;
 *   &lt;/init-param&gt;
 *   &lt;init-param&gt;
 *     &lt;param-name&gt;FILE_NAME.2&lt;/param-name&gt;
 *     &lt;param-value&gt;WEB-INF/classes/global.properties&lt;/param-value&gt;
 *   &lt;/init-param&gt;
 *   &lt;init-param&gt;
 *     &lt;param-name&gt;NODES_NAME.2&lt;/param-name&gt;
 *     &lt;param-value&gt;GLOBAL_CREDENTIALS_FILE&lt;/param-value&gt;
 *   &lt;/init-param&gt;
 *   &lt;init-param&gt;
 *     &lt;param-name&gt;PATTERN.2&lt;/param-name&gt;
 *     &lt;param-value&gt;(.*)(?:almacenAd)(.*)&lt;/param-value&gt;
 *   &lt;/init-param&gt;
 *   &lt;init-param&gt;
 *     &lt;param-name&gt;FORMAT.2&lt;/param-name&gt;
 *     &lt;param-value&gt;{0}alamacenAd{1}&lt;/param-value&gt;
 *   &lt;/init-param&gt;
 *   &lt;init-param&gt;
 *     &lt;param-name&gt;FILE_NAME.3&lt;/param-name&gt;
 *     &lt;param-value&gt;WEB-INF/classes/global.properties&lt;/param-value&gt;
 *   &lt;/init-param&gt;
 *   &lt;init-param&gt;
 *     &lt;param-name&gt;NODES_NAME.3&lt;/param-name&gt;
 *     &lt;param-value&gt;LOG_FILE&lt;/param-value&gt;
 *   &lt;/init-param&gt;
 *   &lt;init-param&gt;
 *     &lt;param-name&gt;PATTERN.3&lt;/param-name&gt;
 *     &lt;param-value&gt;(.*)(?:alamacenAd)(.*)&lt;/param-value&gt;
 *   &lt;/init-param&gt;
 *   &lt;init-param&gt;
 *     &lt;param-name&gt;FORMAT.3&lt;/param-name&gt;
 *     &lt;param-value&gt;{0}alamacenAd{1}&lt;/param-value&gt;
 *   &lt;/init-param&gt;
 *   &lt;load-on-startup&gt;1&lt;/load-on-startup&gt;
 * &lt;/servlet&gt;
 * </pre>
 * </i><br><br>
 * This utility allows you to deploy an application on several Servers
 * such as Tomcat or BEA Weblogic without having to modify by hand the configuration
 * files contained in a .war file: the paths found in them are rewritten to point to the
 * directory where the application has been deployed.
 * <br>
 * Files ending in .properties are processed as properties files; any other file as XML.
 * <br>
 * This servlet cannot be used when the container of servlets does not unpack the .war file,
 * as in this case getServletContext()&nbsp;.getRealPath(&quot;/&quot;) is null and
 * initialization fails.
 */
public class AutoConfigurer  extends HttpServlet {
	private static final long serialVersionUID = -6577246042587041828L;

	/**
	 * Runs once when the container initializes the servlet; with load-on-startup it runs before
	 * other requests, so the rewritten files are in place early.
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {
        super.init(config);
        // Boolean.valueOf gives false for a missing parameter or any text other than "true" in any
        // letter case, so diagnostics are off by default.
        boolean debug=Boolean.valueOf(config.getInitParameter("DEBUG")).booleanValue();
        int paramIndex=1;
        String nodesName=null;
        String pattern=null;
        String format=null;
        XMLDocumentLoader theLoader=LEAFManager.getXMLDocumentLoader();
        // The real path of the web root is the directory every rewritten value will point to;
        // throwing here makes the servlet's initialization fail instead of writing bad paths.
        String configDirectory=config.getServletContext().getRealPath("/");
        if(configDirectory==null) {
        	StringBuilder theSB=new StringBuilder();
        	theSB.append("ERROR: getServletContext().getRealPath(\"/\") returns null.");
        	theSB.append(" That means we cannot use this utility in this environment ");
        	theSB.append("(probably inside a war file in a servlet container that returns null from that call)");
        	System.err.println(theSB.toString());
        	throw new ServletException("ERROR: AutoConfigurer cannot be used when getServletContext().getRealPath(\"/\") returns null");
        }
        // Windows separators are turned into forward slashes so that the value inserted as {0} and
        // the paths compared below use one separator form.
        configDirectory=configDirectory.replace('\\','/');
        if(debug) {
        	System.err.println("Base directory located at  :"+configDirectory);
        }
        // Reading stops at the first missing FILE_NAME index, so numbering must be contiguous:
        // with only FILE_NAME.1 and FILE_NAME.3, set 3 is never read.
        String fileName=config.getInitParameter("FILE_NAME."+paramIndex);
        while(fileName!=null) {
        	nodesName=config.getInitParameter("NODES_NAME."+paramIndex);
        	pattern=config.getInitParameter("PATTERN."+paramIndex);
        	format=config.getInitParameter("FORMAT."+paramIndex);
        	// An incomplete set is skipped, but the index still advances, so later sets are still
        	// processed.
        	if(nodesName==null || pattern==null || format==null) {
        		if(debug) {
        			System.err.println("Error processing param set : "+paramIndex+", some parameters are null(NODES_NAME,PATTERN,FORMAT)");
        		}
        	} else {
        		if(debug) {
        			System.err.println("Processing file  :"+fileName);
        		}
        		processFile(config, fileName, nodesName, pattern, format, theLoader, configDirectory,debug);
        	}
        	paramIndex++;
        	fileName=config.getInitParameter("FILE_NAME."+paramIndex);
        }
    }

	/**
	 * Any exception from either handler, including a PatternSyntaxException from an invalid
	 * PATTERN, is caught and printed here, so one bad set does not stop the later sets or fail
	 * init.
	 */
	private void processFile(ServletConfig config, String fileName,
			String nodesName, String pattern, String format,
			XMLDocumentLoader theLoader, String configDirectory, boolean debug) throws TransformerFactoryConfigurationError {
		try {
			Pattern pathPattern=Pattern.compile(pattern);
			// Searches and updates the paths of the configuration file.
			File theFile=new File(configDirectory,fileName);
			if(theFile.exists()) {
				if(theFile.getName().endsWith(".properties")) {
					processPropertiesFile(nodesName, format, theLoader, configDirectory, debug, pathPattern, theFile);
				} else {
					processXMLFile(nodesName, format, theLoader, configDirectory, debug, pathPattern, theFile);
				}
			} else {
				if(debug) {
					System.err.println("Configuration file not located at "+theFile.getAbsolutePath());
				}
			}
		} catch (Exception e) {
			System.err.println("Error trying to autonconfigure application"+e.getMessage());
				e.printStackTrace();
		}
	}
	/**
	 * NODES_NAME is an element tag name, optionally followed by "/@" and an attribute name;
	 * without an attribute, the value of each element's first child node is rewritten instead.
	 */
	private void processXMLFile(String nodesName, String format,
			XMLDocumentLoader theLoader, String configDirectory, boolean debug,
			Pattern pathPattern, File theFile) throws SAXParseException,
			SAXException, IOException, FileNotFoundException,
			TransformerFactoryConfigurationError,
			TransformerConfigurationException, TransformerException {
		boolean allMatch=true;
		String tempNodesName=nodesName;
		Document poolDef=theLoader.getDocument(new FileInputStream(theFile));
		String attributeName=null;
		// For "param/@value" the attribute becomes "value" and the tag "param".
		if(tempNodesName.indexOf("/@")!=-1) {
			attributeName=tempNodesName.substring(tempNodesName.indexOf("/@")+2);
			tempNodesName=tempNodesName.substring(0,tempNodesName.indexOf("/@"));
		}
		// getElementsByTagName returns every descendant element with that tag in document order,
		// so all matching elements in the file are checked, not just the first.
		NodeList dbURLNodeList=poolDef.getElementsByTagName(tempNodesName);
		Element dbURLElement=null;
		String currentPath=null;
		for(int j=0;j<dbURLNodeList.getLength();j++) {
			dbURLElement=(Element)dbURLNodeList.item(j);
			currentPath=null;
			if(attributeName!=null) {
				currentPath=dbURLElement.getAttribute(attributeName);
			} else {
				currentPath=dbURLElement.getFirstChild().getNodeValue();
			}
			if(currentPath!=null) {
				Matcher pathMatcher=pathPattern.matcher(currentPath);
				// matches() needs the whole value to fit the pattern; e.g. "(.*)(?:almacenAd)(.*)"
				// on "/old/app/almacenAd/data" gives group 1 "/old/app/" and group 2 "/data".
				if(pathMatcher.matches()) {
					if(debug) {
						System.err.println("URL based on directory: "+pathMatcher.group(1));
					}
					// Comparing File objects rather than strings ignores a trailing separator, so
					// "/old/app/" and "/old/app" count as the same directory and such a value is
					// left unchanged.
					if(new File(pathMatcher.group(1)).equals(new File(configDirectory))==false) {
						// Update and store it.
						if(debug) {
							System.err.println("URL is wrong: Autoconfiguring...");
						}
						// {0} receives the deployment root and {1} group 2; with root "/srv/web/"
						// and format "{0}almacenAd{1}" the example above becomes
						// "/srv/web/almacenAd/data". MessageFormat treats single quotes as
						// escapes, so an apostrophe in FORMAT must be doubled.
						MessageFormat form = new MessageFormat(format);
						String newURL=form.format(
							    new Object[] {configDirectory,pathMatcher.group(2)}
						).replace('\\','/');
						if(debug) {
							System.err.println("Setting new URL to : "+newURL);
						}
						if(attributeName!=null) {
							dbURLElement.setAttribute(attributeName,newURL);
						} else {
							dbURLElement.getFirstChild().setNodeValue(newURL);
						}
						// Set when at least one value was changed, which is the only case in which
						// the file is written back.
						allMatch=false;
					}
				}
			}
		}
		if(allMatch==false) {
			// A Transformer made without a stylesheet copies the DOM unchanged to the output
			// stream, serializing the edited document.
			TransformerFactory theTransformerFactory = TransformerFactory.newInstance();
			Transformer theTransformer = theTransformerFactory.newTransformer();
			// Creates a new file.
			File theNewPoolConfig=new File(theFile.getAbsolutePath()+".new");
			FileOutputStream theFOS=new FileOutputStream(theNewPoolConfig);
			StreamResult target = new StreamResult(theFOS);
			theTransformer.transform(new DOMSource(poolDef),target);
			theFOS.close();
			File oldConfigFile=new File(theFile.getAbsolutePath()+".old");
			oldConfigFile.delete();
			theFile.renameTo(oldConfigFile);
			theNewPoolConfig.renameTo(theFile);
		} else {
			if(debug) {
				System.err.println("All URLs match base directory, nothing to do.");
			}
		}
	}
	/**
	 * NODES_NAME is either one property key or "*" to test every key in the file.
	 */
	private void processPropertiesFile(String nodesName, String format,
			XMLDocumentLoader theLoader, String configDirectory, boolean debug,
			Pattern pathPattern, File theFile) {
		boolean allMatch=true;
		Properties theProperties=new Properties();
		FileInputStream theFIS=null;
		try {
			theFIS=new FileInputStream(theFile);
			theProperties.load(theFIS);
		} catch (Exception e) {
			// On a load failure the properties stay empty or partly loaded, so the loop below
			// finds fewer or no keys and nothing may be written.
			System.err.println("Error loading properties file.");
			e.printStackTrace();
		} finally {
			if(theFIS!=null) {
				try {
					theFIS.close();
				} catch (Exception e) {
					if(debug) {
						System.err.println("Error closing stream.");
						e.printStackTrace();
					}
				}
			}
		}
		String attributeName=null;
		String currentPath=null;
		Enumeration theKeys=theProperties.keys();
		while(theKeys.hasMoreElements()) {
			attributeName = (String)theKeys.nextElement();
			if(nodesName.equals("*") || attributeName.equals(nodesName)) {
				currentPath=theProperties.getProperty(attributeName);
				if(currentPath!=null) {
					Matcher pathMatcher=pathPattern.matcher(currentPath);
					if(pathMatcher.matches()) {
						if(debug) {
							System.err.println("URL based on directory: "+pathMatcher.group(1));
						}
						if(new File(pathMatcher.group(1)).equals(new File(configDirectory))==false) {
							// Update and store it.
							if(debug) {
								System.err.println("URL is wrong: Autoconfiguring...");
							}
							MessageFormat form = new MessageFormat(format);
							Object[] params=null;
							// With a single capturing group only the root is passed; a {1} left in
							// FORMAT is then written out literally as "{1}" by MessageFormat.
							if(pathMatcher.groupCount()>1) {
								params = new Object[] {configDirectory,pathMatcher.group(2)};
							} else {
								params = new Object[] {configDirectory};
							}
							String newURL=form.format(params).replace('\\','/');
							if(debug) {
								System.err.println("Setting new URL to : "+newURL);
							}
							// Only the value of an existing key is replaced, so the set of keys
							// being enumerated does not change during the loop.
							theProperties.setProperty(attributeName,newURL);
							allMatch=false;
						}
					}
				}
			}
		}
		if(allMatch==false) {
			// Creates a new file.
			FileOutputStream theFOS=null;
			try {
				File theNewPoolConfig=new File(theFile.getAbsolutePath()+".new");
				theFOS=new FileOutputStream(theNewPoolConfig);
				// Properties.store writes the given comment plus a timestamp line, in its own key
				// order and without the original file's comments or layout.
				theProperties.store(theFOS,"Updated by "+getClass().getName());
				theFOS.close();
				// Clearing the reference after a successful close keeps the finally block from
				// closing it again; that block only closes the stream when an exception came
				// first.
				theFOS=null;
				File oldConfigFile=new File(theFile.getAbsolutePath()+".old");
				oldConfigFile.delete();
				theFile.renameTo(oldConfigFile);
				theNewPoolConfig.renameTo(theFile);
			} catch (Exception e) {
				System.err.println("Error writing new properties file.");
				e.printStackTrace();
			} finally {
				if(theFOS!=null) {
					try {
						theFOS.close();
					} catch (Exception e) {
						if(debug) {
							System.err.println("Error closing stream.");
							e.printStackTrace();
						}
					}
				}
			}
		} else {
			if(debug) {
				System.err.println("All URLs match base directory, nothing to do.");
			}
		}
	}
}
