package org.daltetix.filters;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.daltetix.util.XMLEntityResolver;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Este filtro permite restringir el acceso a un rango de
 * direcciones IP, según las reglas ALLOW o DENY del XML
 * indicado en XML_SOURCE_NAME.
 * 
 * <CM DEBUG='TRUE' PROXIED='FALSE'
 * REDIRECT_URL='no_private4jsp.servlet'>
 *
 *
 * PROXIED (false por defecto).  Se debe definir como TRUE
 * si el servidor de aplicaciones está siendo protegido 
 * por un Proxy-HTTP Inverso que oculta información importante, 
 * como la IP del host que hizo el request.
 * 
 * PROXIED_BY_HEADER ("X-Forwarded-For" por defecto)
 * Especifica el header HTTP a usar como la IP real.
 *
 * REDIRECT_URL (no definido por defecto)
 *  <=> no definido => sendError(403)
 *  <=> 'http://.*' o 'https://.*' => se aplica un sendRedirect a REDIRECT_URL
 *  <=> '/.*'     => se aplica un forward a REDIRECT_URL
 *
 * DEBUG: TRUE para mostrar mensajes de depuración (false por defecto).
 */


public class RemoteHostFilter implements Filter {

	private FilterConfig filterConfig;
	RemoteHostFilterEngine theRHFEngine;
	boolean isDebugOn = false;
	// Las reglas de XML_SOURCE_NAME no se pudieron leer: no pasa nadie
	boolean isEngineBroken = false;

	//
	//  CONSTANTES
	//
	// ModProxy: "X-Forwarded-For"
	// SQUID: "X-Forwarded-For"
	private static String PROXIED_HEADER = "X-Forwarded-For";
	
	// Nombre de encabezado HTTP que contiene IP de host remoto
	String proxiedByHeaderName = null;

	// URL a redirigir, si no se redirecciona, se da 403
	// http://host.example/page.jsp
	String redirectUrlString = null;


	public RemoteHostFilter() {
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
	   throws IOException, ServletException {

		boolean isFilterPassed = false;

		if (theRHFEngine != null) {
			HttpServletRequest httpRequest = (HttpServletRequest) request;
			String requestIP = null;
			String requestHost = null;
			if (proxiedByHeaderName != null) {
				// Actuamos como Proxy: IP real está en encabezado proxiedByHeaderName de la petición
				requestIP = httpRequest.getHeader(proxiedByHeaderName);
				requestHost = "";
				if (requestIP == null) {
					if (isDebugOn) {
						System.err.println("RemoteHostFilter: Proxied header not found, reverting to normal IP");
					}
					requestIP = httpRequest.getRemoteAddr();
					requestHost = httpRequest.getRemoteHost();
				} else {
					// Trato especial para el caso cuando la 
					// cabecera contiene más direcciones IPs que la original:
					// la última es la que añadió nuestro proxy
					if (requestIP.indexOf(",") != -1) {
						requestIP = requestIP.substring(requestIP.lastIndexOf(",") + 1).trim();
					}
				}
			} else {
				// Sin proxy: usamos la IP de la conexión
				requestIP = httpRequest.getRemoteAddr();
				requestHost = httpRequest.getRemoteHost();
			} 
			// Revisamos si se pasa el Filter
			isFilterPassed = theRHFEngine.letsIPPass(requestIP, requestHost, isDebugOn);
			if (isDebugOn) {
				System.err.println("RemoteHostFilter: Filter pass:(IP,HOSTNAME,PASSED)=(" + requestIP
				   + "," + requestHost + "," + isFilterPassed + ")");

			}
		} else if (!isEngineBroken) {
			// Sin XML_SOURCE_NAME no aplicamos el Filter
			System.err.println("RemoteHostFilter: Not configured properly so not Filtering");
			isFilterPassed = true;
		}
		if (isFilterPassed) {
			// Todo OK, deje pasar
			chain.doFilter(request, response);
		} else if (redirectUrlString == null) {
			// Acceso prohibido, 403
			((HttpServletResponse) response).sendError(HttpServletResponse.SC_FORBIDDEN);
		} else if (redirectUrlString.toLowerCase().startsWith("http://")
				|| redirectUrlString.toLowerCase().startsWith("https://")) {
				// Redirijo request a URL
				((HttpServletResponse) response).sendRedirect(redirectUrlString);
		} else {
			// Redirijo request a URL dentro del mismo servidor de Web Apps
			(filterConfig.getServletContext().getRequestDispatcher(redirectUrlString)).forward(
			  request,
			  response);
		}
	}
	public void setFilterConfig(FilterConfig filterConfig) {
		if (filterConfig != null) {
			// Debug desactivado por defecto
			isDebugOn = Boolean.valueOf(filterConfig.getInitParameter("DEBUG")).booleanValue(); 

			// Se puede especificar una URL especial si la IP no pasa el filtro
			// LOGICA:
			// (redirectUrlString == null)  ==> e.SendError(HttpServletResponse.SC_FORBIDDEN)
			// (redirectUrlString Ej. 'http://.*') ==> se aplica un sendRedirect
			// (redirectUrlString Ej. '/.*') ==> se aplica un forward
			redirectUrlString = filterConfig.getInitParameter("REDIRECT_URL");

			// Estamos siendo usados por un proxy inverso 
			boolean isProxied = Boolean.valueOf(filterConfig.getInitParameter("PROXIED")).booleanValue(); 

			// Encabezado de proxy a usar?
			if (isProxied) {
				proxiedByHeaderName = filterConfig.getInitParameter("PROXIED_BY_HEADER");
				if (proxiedByHeaderName == null)
					proxiedByHeaderName = PROXIED_HEADER;
			} 

			// Inicializamos el motor de filtrado basados en reglas de la configuración
			if (isDebugOn) {
				System.err.println("We are being initialised");
			}
			this.filterConfig = filterConfig;
			String xmlSourceName = filterConfig.getInitParameter("XML_SOURCE_NAME");
			if (xmlSourceName == null || xmlSourceName.trim().length() == 0) {
				System.err.println("XML_SOURCE_NAME was not specified. Filter won't be applied!!");
				theRHFEngine = null;
			} else {
				theRHFEngine = initRHFEngine(xmlSourceName);
				isEngineBroken = (theRHFEngine == null);
				if (isDebugOn) {
					System.err.println("Filter was properly configured!!");
				}
			}
		} else {
			destroy();
		}

	}

	public FilterConfig getFilterConfig() {
		return this.filterConfig;
	}

	private RemoteHostFilterEngine initRHFEngine(String xmlSourceName) {

		RemoteHostFilterEngine tempRHFEngine = null;
		try {
			DocumentBuilderFactory dFactory = DocumentBuilderFactory.newInstance();
			// No se resuelven entidades externas
			dFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder theBuilder = dFactory.newDocumentBuilder();
			
			theBuilder.setEntityResolver(new org.daltetix.util.XMLEntityResolver());
			org.w3c.dom.Document doc = theBuilder.parse(xmlSourceName);
			Element theEngineElement;
			Element raiz = doc.getDocumentElement(); // <Root>
			if (raiz.getElementsByTagName("ALLOW").getLength() > 0) {
				// Si hay reglas ALLOW se usan; si no, se usan las de DENY
				theEngineElement = (Element) raiz.getElementsByTagName("ALLOW").item(0);
			} else {
				// DENY
				theEngineElement = (Element) raiz.getElementsByTagName("DENY").item(0);
			}
			tempRHFEngine = new RemoteHostFilterEngine(theEngineElement, isDebugOn);
		} catch (Exception e) {
			tempRHFEngine = null;
			System.err.println("Error ocurred while initialising filter from " + xmlSourceName);
			e.printStackTrace();
			System.err.println("No request will pass the filter!!");
		}
		return tempRHFEngine;
	}

	public void destroy() {
		System.err.println("Filter being destroyed!!");
		if (theRHFEngine != null) {
			theRHFEngine.clean();
			theRHFEngine = null;
			if (isDebugOn) {
				System.err.println("Filter cleaned up!!");
			}
		}

	}
	public void init(FilterConfig filterConfig) {
		setFilterConfig(filterConfig);
	}
}
