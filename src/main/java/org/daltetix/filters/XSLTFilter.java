package org.daltetix.filters;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.ref.SoftReference;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
* XSLT Interceptor Filter. Performs XSLT transform if a
* .XSL file with the same servlet name (in the same path level)
* is found. Outputs plain text or XML if of the proper flags
* are sent. This all depends on <em>XML_ALLOW_SHOW</em> request
* attribute. If no file is found, the output is also plain;
* assuming the client is not expecting XML.
*/

public class XSLTFilter implements Filter {

  private FilterConfig filterConfig; //Almacen de los parametros de configuracion definidos en web.xml
  public static final String XSLT_CACHE_DISABLED_PARAM = "XSLT_CACHE_DISABLED"; //Si el valor es "true" no se utiliza la cache de XSLT
  public static final String XSLT_DIR_PARAM = "XSLT_DIR"; //Permite especificar un subdirectorio donde buscar las template de XSLT
  public static final String XSLT_SHEET_PARAM = "XSLT_SHEET"; //Permite especificar una template XSLT concreta
  boolean styleSheetCacheDisabled;
  Map templatesCache; //Cache de las templates XSLT
  private TransformerFactory theFactory;

  /**
   * Performs the filtering.
   *
   * @param request   The servlet request
   * @param response  The servlet response
   * @param chain     The filter chain
   *
   * @exception IOException       If an input or output error occurs
   * @exception ServletException  If a servlet error occurs
   */

  public void doFilter(ServletRequest request, ServletResponse response,
                       FilterChain chain) throws IOException, ServletException {

		/**
		Fase 1: Recepcion del objeto response
		*/

		OutputStream theOS=response.getOutputStream();

		/**
		Fase 2: Envio del manejador de recepcion generico
		*/
		if(!(response instanceof HttpServletResponse )  )
			throw new ServletException("This filter only supports HTTP");
		GenericHttpResponseWrapper responseWrapper = new GenericHttpResponseWrapper((HttpServletResponse)response );

		/**
		Fase 3: Llamada al siguiente objeto de la cadena de filtros. Importante: Debe passarse el objeto generico
		*/
		chain.doFilter(request,responseWrapper);

		/**
		Fase 4: Si existe la cabecera del tipo MIME , se comprueba si es "text/xml"
				y se procesa el XSL correspondiente al caso
		*/
		String contentType = responseWrapper.getContentType();

		if(	( contentType!=null && 
				contentType.equals("text/xml") ) && 
			!Boolean.valueOf(request.getParameter("showXMLSource")).booleanValue() && 
			!Boolean.valueOf(request.getParameter("showTXTSource")).booleanValue()
		  )
		{

			/**
			Fase 5: Se supone que el XML debe ser procesado
			*/
			try {
				String xsltSheetName; //Se construye el nombre de la plantilla
				HttpServletRequest httpRequest = (HttpServletRequest)request;
				if(filterConfig.getInitParameter(XSLT_SHEET_PARAM)!=null)
					xsltSheetName=filterConfig.getInitParameter(XSLT_SHEET_PARAM);
				else{
					xsltSheetName=httpRequest.getServletPath();
					// A path without an extension (e.g. a servlet mapped to /xml) gets ".xsl" added to it whole.
					if(xsltSheetName.lastIndexOf(".")>=0)
						xsltSheetName=xsltSheetName.substring(0,xsltSheetName.lastIndexOf("."));
					xsltSheetName=xsltSheetName+".xsl";
				}
				if(filterConfig.getInitParameter(XSLT_DIR_PARAM)!=null)
					xsltSheetName=filterConfig.getInitParameter(XSLT_DIR_PARAM)+xsltSheetName;
				xsltSheetName=filterConfig.getServletContext().getRealPath(xsltSheetName);
				if( (new File(xsltSheetName) ).exists() ){
					Transformer transformer=_getTransformer(xsltSheetName,httpRequest);
					Date initDate = new Date();
					
					StreamResult xmlResult=new StreamResult(theOS);
					String mediaType=transformer.getOutputProperties().getProperty("media-type");
					if(mediaType!=null)
						response.setContentType(mediaType);
					else
						response.setContentType(contentType);
					transformer.transform(new StreamSource(new ByteArrayInputStream(responseWrapper.getData() ) ),
						xmlResult);
					Date finishDate = new Date();
					System.err.println("Transformed: " + xsltSheetName + " |" + ( finishDate.getTime() - initDate.getTime() ) );
				}else{
					System.err.println("File not found:"+new File(xsltSheetName).getAbsolutePath() );
					showPlain(response, responseWrapper, contentType, theOS);
				}
			} catch (TransformerException e) {
				System.err.println("Error processing XML!");
				e.printStackTrace();
				response.setContentType("text/html");
				PrintWriter errorWriter = new PrintWriter(new OutputStreamWriter(theOS) );
				e.printStackTrace(errorWriter);
				errorWriter.flush();
				response.flushBuffer(); //Fuerza la escritura inmediata
			}
 		}else if (!Boolean.valueOf((String)request.getAttribute("XML_ALLOW_SHOW")).booleanValue()){
			HttpServletResponse httpResponse=(HttpServletResponse)response;
			httpResponse.sendError(HttpServletResponse.SC_FORBIDDEN,"XML display disallowed");
		}else{
			/**
			Fase 6: Muestra el XML o el source en el navegador
			*/
			if(Boolean.valueOf(request.getParameter("showTXTSource")).booleanValue()){
				System.err.println("TXT Source requested");
				contentType="text/plain";
			}else if(Boolean.valueOf(request.getParameter("showXMLSource")).booleanValue()){
				System.err.println("XML Source requested");
				contentType="text/xml";
			}else{
				System.err.println("Wrong content type:"+responseWrapper.getContentType() );
			}
			showPlain(response, responseWrapper, contentType, theOS);
		}
	}
	public void showPlain(ServletResponse response,GenericHttpResponseWrapper responseWrapper,String contentType,OutputStream theOS)
		throws IOException, ServletException {
		response.setContentLength(responseWrapper.getContentLength());
		if( contentType!=null)
			response.setContentType(contentType);
		theOS.write(responseWrapper.getData());
		response.flushBuffer(); //Fuerza la escritura inmediata
	}


	/**
	* Inicializa el filtro
	*/

	public void init(FilterConfig filterConfig)throws ServletException{
		this.filterConfig = filterConfig;
		styleSheetCacheDisabled=Boolean.valueOf(this.filterConfig.getInitParameter(XSLT_CACHE_DISABLED_PARAM)).booleanValue();
		templatesCache=new HashMap();
		theFactory=TransformerFactory.newInstance() ;
	}

	/**
	 * Inicializa o destruye el filtro, según se especifique un
	 * <code>FilterConfig</code> o <code>null</code>.
	 * @param filterConfig
	 */

 	public void setFilterConfig(FilterConfig filterConfig) throws ServletException {
		if(filterConfig != null)
			init(filterConfig);
		else
			destroy();
  	}

	/**
	 * Devuelve la configuración del filtro.
	 */

 	public FilterConfig getFilterConfig() {
    	return(filterConfig);
  	}

	/**
	* Destruye el filtro
	*/

 	public synchronized void destroy(){
		/*Limpieza de todos los objetos y variables*/
		filterConfig = null;
		templatesCache.clear();
		templatesCache=null;
		theFactory=null;
	}

	/**
	* Busca un <em>Transformer</em> en la cache y lo obtiene. Si no lo
	* encuentra, compila la plantilla de nuevo y la guarda en cache.
	*
	*/

	private synchronized Transformer _getTransformer(String tempXsltSource,HttpServletRequest request)throws TransformerException{
		Templates theTemplates; //Plantillas XSL
		
		/*Comprobacion de la cache*/
		if(styleSheetCacheDisabled) //Si no se utiliza la cache se compila y se termina
			return(theFactory.newTransformer( new StreamSource(tempXsltSource ) ) );
		theTemplates=null;
		
		if(templatesCache==null)
			templatesCache=new HashMap();
		
		if(templatesCache.containsKey(tempXsltSource) && request.getParameter("refreshXSLT")==null ){ //Se comprueba si ya existe la plantilla                                          
			SoftReference reference=(SoftReference)templatesCache.get(tempXsltSource);
			theTemplates=(Templates)reference.get(); //Obtiene la template compilada de la cache
		}
		
		if(theTemplates==null){ //No esta en cache o ha sido liberada
			theTemplates=theFactory.newTemplates(new StreamSource(tempXsltSource) ); //Compilacion inicial...
			templatesCache.put(tempXsltSource,new SoftReference(theTemplates) );
		}

		return(theTemplates.newTransformer() );
	}
}
