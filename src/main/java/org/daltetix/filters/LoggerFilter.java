/*
 * Builds one shared Logger at init from every file in the web application's /WEB-INF/ directory
 * whose name ends in "logger.conf". Each request gets that Logger as the attribute "theLogger",
 * and destroy closes it. createLogger does the directory scan and returns null when no file
 * matches or any step fails. In that case requests pass through without the attribute.
 */
package org.daltetix.filters;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Vector;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.daltetix.log.Logger;

/**
 * Este filtro pone el Logger de LEAF a disposición de cada petición
 * como atributo "theLogger".
 */

public class LoggerFilter implements Filter{

	private FilterConfig filterConfig;
	Logger theLogger;

	/**
	 * Filtro de nombres de archivo: acepta los que terminan en "logger.conf",
	 * que son los archivos de configuración de los Logger de LEAF.
	 * @see LoggerFilter
	 */

	static final class loggerFilenameFilter implements java.io.FilenameFilter{
		/**
		 * The check is case-sensitive and applies to the end of the name, so "logger.conf" and
		 * "app-logger.conf" pass but "Logger.conf" does not.
		 */
		public boolean accept(File dir, String name){
			if (name.endsWith("logger.conf")) {
				return true;
			}else{
				return false;
			}
		}
	}


	public LoggerFilter(){
	}

	public void init(FilterConfig filterConfig){
		this.filterConfig=filterConfig;
		if (filterConfig!=null) {
			theLogger=createLogger(filterConfig.getServletContext());
		}
	}

	public void destroy(){
		if (theLogger!=null) {
			theLogger.close();
		}
	}
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
	  throws IOException, ServletException{
		if (theLogger!=null) {
			request.setAttribute("theLogger",theLogger);
		}
		chain.doFilter(request, response);
	}
	public FilterConfig getFilterConfig(){
		return this.filterConfig;
	}

	public Logger createLogger(ServletContext theServletContext){
		Logger aLogger=null;
		try {
			Vector loggerDefFileNames=new Vector();
			FilenameFilter loggerFilter=new loggerFilenameFilter();
			// If getRealPath or listFiles returns null, the exception that follows is caught
			// below, and createLogger prints a message and returns null.
			String baseDir=theServletContext.getRealPath("/WEB-INF/");
			File[] filesList=new File(baseDir).listFiles(loggerFilter);
			if (filesList.length>0) {
				for (int f=0;f<filesList.length;f++){
 				  String loggerFileName=filesList[f].getAbsolutePath();
 				  loggerDefFileNames.addElement(loggerFileName);
 				}
 				// All matching files go to a single Logger, with the WEB-INF path as its base
 				// directory.
 				aLogger=new Logger(loggerDefFileNames,baseDir);
	  		}
		} catch (Exception e) {
			System.err.println("Logger couldn't be initialized");
			e.printStackTrace();
		}

		return aLogger;
	}
}
