/*
 * Forwards HTTP requests whose URI matches a configured regular expression to an upstream URL and
 * copies the upstream answer back to the client. init groups the init parameters by the name that
 * follows the MATCHING_URL_ prefix. It stores each group's compiled pattern, replacement URL and
 * timeout in patternsValues, and the group names in patternsList. doFilter tries the groups in
 * list order and builds the target from the first match plus the query string. It sends the
 * headers and any POST body upstream, then streams a 2xx response back or sends the upstream
 * status as an error. Requests that match no group, or are not HTTP, continue down the chain.
 */
package org.daltetix.filters;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.daltetix.LEAFManager;
import org.daltetix.util.IOCentinel;

/**
 * Los patrones de URL son como los de Perl 5
 * Ejemplo:
 * 	MATCHING_URL_EXAMPLE_CM = /CM/help/(.*)
 * 	REPLACEMENT_URL_EXAMPLE_CM = http://help-server.example/help/$1
 */

public class ProxyFilter implements Filter {

	//
	//  CONSTANTES
	//
	public final static String MATCHING_URL_PARAM_NAME_PREFFIX =
		"MATCHING_URL_";
	public final static String PROXY_FILTER_DEBUG_LEVEL = "PROXY_FILTER_DEBUG";
	public final static String REPLACEMENT_URL_PARAM_NAME_PREFFIX =
		"REPLACEMENT_URL_";
	public final static String TIMEOUT_URL_PARAM_NAME_PREFFIX = "TIMEOUT_";
	/**
	 * The value is in milliseconds and is used for both the connect and read timeouts of any group
	 * without a valid TIMEOUT_ parameter.
	 */
	public final static Integer DEFAULT_TIMEOUT = 15000;

	//
	// ENCABEZADOS HTTP
	// 
	// ModProxy: "X-Forwarded-For"
	// SQUID: "X-Forwarded-For"
	//
	private static String PROXIED_HEADER = "X-Forwarded-For";

	// Nombre de encabezado HTTP que contiene IP de host remoto
	String proxiedByHeaderName = null;

	//
	// Definiciones
	//
	private FilterConfig filterConfig;
	/**
	 * Group names appear in the order getInitParameterNames gave them. doFilter stops at the first
	 * match, so when patterns overlap this order decides the target.
	 */
	private List patternsList = new LinkedList();
	/**
	 * Holds three entries per group, each keyed by prefix plus group name: "MATCHING_URL_CM" maps
	 * to the Pattern, "REPLACEMENT_URL_CM" to the String and "TIMEOUT_CM" to an Integer.
	 */
	private Map patternsValues = new HashMap();

	public ProxyFilter() {
	}
	
	public void init(FilterConfig filterConfig) {
		this.filterConfig = filterConfig;

		// Encabezado de proxy ¿Cual será?
		proxiedByHeaderName = filterConfig.getInitParameter("PROXIED_BY_HEADER");
		// The header named here is only read to find the client IP. The upstream request always
		// carries that IP under X-Forwarded-For.
		if (proxiedByHeaderName == null)
			proxiedByHeaderName = PROXIED_HEADER;

		// Obtenemos los parámetros relacionados a patrones
		Enumeration namesIt = filterConfig.getInitParameterNames();
		while (namesIt.hasMoreElements()) {
			String paramName = (String) namesIt.nextElement();
			if (paramName.startsWith(ProxyFilter.MATCHING_URL_PARAM_NAME_PREFFIX)) {
				String patternName =
					paramName.substring(
						ProxyFilter.MATCHING_URL_PARAM_NAME_PREFFIX.length());
				String patternURL = filterConfig.getInitParameter(paramName);
				String replacePatternURL =
					filterConfig.getInitParameter(
						ProxyFilter.REPLACEMENT_URL_PARAM_NAME_PREFFIX
							+ patternName);
				// A MATCHING_URL_ entry with no REPLACEMENT_URL_ partner, or whose pattern fails
				// to compile, never enters patternsList, so doFilter ignores it.
				if (replacePatternURL != null) {
					try {
						Pattern matchingPattern = Pattern.compile(patternURL);
						patternsList.add(patternName);
						patternsValues.put(
							ProxyFilter.MATCHING_URL_PARAM_NAME_PREFFIX
								+ patternName,
							matchingPattern);
						LEAFManager.getLogger().logln(
							ProxyFilter.PROXY_FILTER_DEBUG_LEVEL,
							"Preparing Proxy filter for "
								+ patternName
								+ ", matching pattern: "
								+ patternURL);
						patternsValues.put(
							ProxyFilter.REPLACEMENT_URL_PARAM_NAME_PREFFIX
								+ patternName,
							replacePatternURL);
						LEAFManager.getLogger().logln(
							ProxyFilter.PROXY_FILTER_DEBUG_LEVEL,
							"Preparing Proxy filter for "
								+ patternName
								+ ", replacement pattern: "
								+ replacePatternURL);
						// The default is stored before the TIMEOUT_ parameter is read. A numeric
						// value below therefore replaces it, while a non-numeric one is logged and
						// leaves 15000.
						patternsValues.put(
							ProxyFilter.TIMEOUT_URL_PARAM_NAME_PREFFIX
								+ patternName,
							ProxyFilter.DEFAULT_TIMEOUT);
					} catch (Exception e) {
						LEAFManager.getLogger().log(
							"LOG_ERRORS",
							e,
							"Error processing patterns for " + patternName);
					}
				}

				// This step also runs for a skipped group, whose timeout then sits in
				// patternsValues with no pattern that uses it.
				String timeoutString =
					filterConfig.getInitParameter(
						ProxyFilter.TIMEOUT_URL_PARAM_NAME_PREFFIX
							+ patternName);
				if (timeoutString != null) {
					try {
						Integer theTimeout = new Integer(timeoutString);
						patternsValues.put(
							ProxyFilter.TIMEOUT_URL_PARAM_NAME_PREFFIX
								+ patternName,
							theTimeout);
					} catch (Exception e) {
						LEAFManager.getLogger().log(
							"LOG_ERRORS",
							e,
							"Error reading timeout for ",
							patternName);
					}
				}
				LEAFManager.getLogger().logln(
					ProxyFilter.PROXY_FILTER_DEBUG_LEVEL,
					"Preparing Proxy filter for ",
					patternName,
					", timeout: ",
					String.valueOf(patternsValues.get(
						ProxyFilter.TIMEOUT_URL_PARAM_NAME_PREFFIX
							+ patternName)));
			}
		}
	}

	public void destroy() {
		patternsList.clear();
		patternsValues.clear();
	}

	public void doFilter(
		ServletRequest request,
		ServletResponse response,
		FilterChain chain)
		throws IOException, ServletException {
		if (request instanceof HttpServletRequest) {
			HttpServletRequest httpRequest = (HttpServletRequest) request;
			String requestURI = httpRequest.getRequestURI();
			//si estamos en en un include, debemos usar los atributos correctos, los cuales son mas confiables
			if (httpRequest.getAttribute("javax.servlet.include.request_uri")!=null) {
				requestURI=(String)httpRequest.getAttribute("javax.servlet.include.request_uri");
			}
			
			// The URI stays encoded as the client sent it, so the upstream request gets the same
			// path ('+', %20 and escaped reserved characters included).
			LEAFManager.getLogger().logln(
				ProxyFilter.PROXY_FILTER_DEBUG_LEVEL,
				"Request received for ",
				requestURI);

			//verificamos si alguno de los patrones hace match
			StringBuilder resourcePath = null;
			// This value is kept only when no group matches; a match replaces it with that group's
			// timeout.
			int theTimeout = ProxyFilter.DEFAULT_TIMEOUT;
			Iterator patternIt = patternsList.iterator();
			// resourcePath also serves as the "found" flag, so the loop ends at the first group
			// whose pattern matches the whole URI.
			while (patternIt.hasNext() && resourcePath == null) {
				String patternName = (String) patternIt.next();
				Pattern matchingPattern =
					(Pattern) patternsValues.get(
						ProxyFilter.MATCHING_URL_PARAM_NAME_PREFFIX
							+ patternName);
				String replacePatternURL =
					(String) patternsValues.get(
						ProxyFilter.REPLACEMENT_URL_PARAM_NAME_PREFFIX
							+ patternName);
				Integer timeoutObject =
					(Integer) patternsValues.get(
						ProxyFilter.TIMEOUT_URL_PARAM_NAME_PREFFIX
							+ patternName);

				Matcher theMatcher = matchingPattern.matcher(requestURI);
				if (theMatcher.matches()) {
					resourcePath = new StringBuilder(
						theMatcher.replaceAll(replacePatternURL));
					theTimeout = timeoutObject.intValue();
					LEAFManager.getLogger().logln(
						ProxyFilter.PROXY_FILTER_DEBUG_LEVEL,
						"Request matched filter for ",
						patternName);
				}
			}

			if (resourcePath != null) {
				// Encontramos algun patrón que hace match con esta URL
				// debemos reenviar la petición a la URL de reemplazo

				HttpServletResponse httpResponse = (HttpServletResponse) response;
				IOCentinel theIOCentinel = new IOCentinel();
				// One 4 KB buffer serves both the POST upload and the response download.
				byte[] buffer = new byte[4096];
				int read = 0;
				// Hay que agregar el QueryString para no perder información
				if (httpRequest.getQueryString() != null) {
					resourcePath.append("?");
					resourcePath.append(httpRequest.getQueryString());
				}
				LEAFManager.getLogger().logln(
					ProxyFilter.PROXY_FILTER_DEBUG_LEVEL,
					"Request ",
					httpRequest.getServletPath(),
					" -> ",
					resourcePath.toString());

				URL redirectUrl = new URL(resourcePath.toString());
				HttpURLConnection httpURLConn =
					(HttpURLConnection) redirectUrl.openConnection();
				httpURLConn.setConnectTimeout(theTimeout);
				httpURLConn.setReadTimeout(theTimeout);

				String name;

				// Transferimos todos los encabezados al REQUEST
				Enumeration headerNames = httpRequest.getHeaderNames();
				while (headerNames.hasMoreElements()) {
					name = (String) headerNames.nextElement();
					// Host is skipped here and set below to the target's host name without any
					// port, so the upstream server sees its own name.
					if (!name.equalsIgnoreCase("Host")) {
						httpURLConn.setRequestProperty(
							name,
							httpRequest.getHeader(name));
					}
				}
				httpURLConn.setRequestProperty("Host", redirectUrl.getHost());

				// Agregamos el encabezado de IP proxy en el REQUEST
				String requestIP =
					httpRequest.getHeader(proxiedByHeaderName);
				// Falls back to the socket address when the configured header is absent. The
				// setRequestProperty below replaces any X-Forwarded-For copied above rather than
				// appending to it.
				if (requestIP == null) {
					requestIP = request.getRemoteAddr();
				}
				httpURLConn.setRequestProperty(
					ProxyFilter.PROXIED_HEADER,
					requestIP);

				httpURLConn.setInstanceFollowRedirects(true);

				// Si es un POST, debemos transferir los datos
				if (httpRequest.getMethod().equals("POST")) {
					// Only a POST body is copied upstream.
					httpURLConn.setDoOutput(true);
					BufferedOutputStream theServletBOSW =
						new BufferedOutputStream(httpURLConn.getOutputStream());
					// Each stream is registered under a name while in use and removed after it has
					// been closed here.
					theIOCentinel.put("theServletBOSW", theServletBOSW);
					ServletInputStream theSIS = httpRequest.getInputStream();
					theIOCentinel.put("theSIS", theSIS);
					// The copy stops at end of stream (-1) and also on a 0-byte read.
					while ((read = theSIS.read(buffer)) > 0) {
						theServletBOSW.write(buffer, 0, read);
					}
					theServletBOSW.flush();
					theServletBOSW.close();
					theIOCentinel.remove("theServletBOSW");
					theSIS.close();
					theIOCentinel.remove("theSIS");
				}

				// getResponseCode sends the request, after any body written above, and waits for
				// the status line.
				int respuesta = httpURLConn.getResponseCode();
				LEAFManager.getLogger().logln(
					ProxyFilter.PROXY_FILTER_DEBUG_LEVEL,
					"Request ",
					redirectUrl.toString(),
					" responded with -> ",
					Integer.toString(respuesta));

				// Only 2xx bodies are relayed. For any other upstream status, such as 404, the
				// client gets sendError with that same code and no upstream body.
				if (respuesta >= 200 && respuesta < 300) {

					OutputStream theOS = null;
					BufferedOutputStream theBOS = null;
					InputStream theIS = null;
					BufferedInputStream theBIS = null;

					String contentType = httpURLConn.getContentType();
					try {
						theOS = httpResponse.getOutputStream();
						theIOCentinel.put("theOS", theOS);
						theBOS = new BufferedOutputStream(theOS);
						theIOCentinel.put("theBOS", theBOS);
						theIS = httpURLConn.getInputStream();
						theIOCentinel.put("theIS", theIS);
						theBIS = new BufferedInputStream(theIS);
						theIOCentinel.put("theBIS", theBIS);
						response.setContentType(contentType);

						//Enviamos los encabezados HTTP
						Iterator i =
							httpURLConn.getHeaderFields().keySet().iterator();
						while (i.hasNext()) {
							String headerName = (String) i.next();
							// HttpURLConnection keys the status line under null, so it is skipped.
							// Every other header value is added, including repeated values.
							if (headerName != null) {
								List headerValues =
									(List) httpURLConn
										.getHeaderFields()
										.get(
										headerName);
								Iterator listI = headerValues.iterator();
								while (listI.hasNext()) {
									Object theValue = listI.next();
									// The body is copied de-chunked: the container frames it.
									if (!headerName
										.equalsIgnoreCase("Content-Length")
										&& !headerName
										.equalsIgnoreCase("Transfer-Encoding")) {
										httpResponse.addHeader(
											headerName,
											theValue.toString());
									}
								}
							}
						}
						while ((read = theBIS.read(buffer)) > 0) {
							theBOS.write(buffer, 0, read);
						}
						// cerrarES closes in no set order, so theOS may close before theBOS.
						theBOS.flush();
						// flushBuffer commits the response, so the client receives the full body
						// before the streams are closed.
						httpResponse.flushBuffer();
					} catch (Exception e) {
						// A failure while copying becomes a 500 response that carries the
						// exception message.
						httpResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
						LEAFManager.getLogger().log(
							"LOG_ERRORS",
							e,
							"Error error processing request ",
							resourcePath.toString());
					} finally {
						theIOCentinel.cerrarES();
					}
				} else {
					httpResponse.sendError(respuesta);
				}

			} else {
				// No group matched, so the request reaches the rest of the chain unchanged.
				chain.doFilter(request, response);
			}
		} else {
			// Non-HTTP requests are never proxied.
			chain.doFilter(request, response);
		}
	}

	public FilterConfig getFilterConfig() {
		return this.filterConfig;
	}
}
