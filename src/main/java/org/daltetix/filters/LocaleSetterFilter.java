/*
 * Takes a language code from the servlet path and stores it as the request attribute
 * "leaf_Language" before continuing the chain. init compiles the pattern once, from the
 * LOCALE_PATTERN init parameter or from the default. doFilter then matches it against each
 * request's servlet path and uses capture group 1 as the code. A request whose path does not match
 * goes on without the attribute.
 */
package org.daltetix.filters;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.daltetix.LEAFManager;

/**
 * Este filtro asigna el locale de la aplicación 
 * a su atributo correspondiente.
 * 
 */

public class LocaleSetterFilter implements Filter {

	private FilterConfig filterConfig;
	Pattern localePattern = null;
	/**
	 * Group 1 is the first path segment: "/es/index.jsp" yields "es", while "/index.jsp" has no
	 * second slash and does not match.
	 */
	public final static String DEFAULT_LOCALE_PATTERN = "/([^/]*)/.*";
	public final static String LOCALE_PATTERN_TAG = "LOCALE_PATTERN";

	public void init(FilterConfig filterConfig) {

		this.filterConfig = filterConfig;
		if (filterConfig.getInitParameter(LOCALE_PATTERN_TAG) != null) {
			try {
				// If the configured pattern fails to compile, the error is logged and
				// localePattern stays null, so doFilter sets no attribute on any request.
				localePattern =
					Pattern.compile(
						filterConfig.getInitParameter(LOCALE_PATTERN_TAG));
			} catch (Exception e) {
				LEAFManager.getLogger().log("LOG_ERRORS", e,
				"Error processing ",
				  LOCALE_PATTERN_TAG,
				  ": ",
				  filterConfig.getInitParameter(LOCALE_PATTERN_TAG));
			}
		} else {
			localePattern = Pattern.compile(DEFAULT_LOCALE_PATTERN);
		}
	}

	public void destroy() {

	}

	public void doFilter(
		ServletRequest request,
		ServletResponse response,
		FilterChain chain)
		throws IOException, ServletException {

		LEAFManager.getLogger().logln(
		  "LOG_DEBUGGING",
		  "LocaleSetterFilter being applied!");
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		String path = httpRequest.getServletPath();
		if (localePattern != null) {
			Matcher localeMatcher = localePattern.matcher(path);
			// matches() needs the whole path to fit the pattern. A configured pattern also needs
			// at least one capturing group, because group(1) is read here.
			if (localeMatcher.matches()) {
				LEAFManager.getLogger().logln(
				  "LOG_DEBUGGING",
				  "LocaleSetterFilter setting new Locale to: ",
				  localeMatcher.group(1));
				request.setAttribute("leaf_Language", localeMatcher.group(1));
			} else {
				LEAFManager.getLogger().logln(
				  "LOG_DEBUGGING",
				  "LocaleSetterFilter did not match: ",
				  localePattern.pattern());
			}
		}
		chain.doFilter(request, response);
	}

	public FilterConfig getFilterConfig() {
		return this.filterConfig;
	}
}
