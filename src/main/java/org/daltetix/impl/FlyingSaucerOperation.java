/*
 * Turns the XML of an operation into a PDF. The XML is first transformed into an in-memory buffer,
 * with XSLT or, when a template is configured, FreeMarker. The buffer is then parsed as XHTML and
 * rendered by ITextRenderer straight to the response. Request flags can instead return the source
 * XML, or the transformed markup before rendering. The source XML is refused with a 403 unless the
 * XML_ALLOW_SHOW attribute is "true".
 */
package org.daltetix.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

import org.daltetix.FMOperation;
import org.daltetix.LEAFManager;
import org.daltetix.OperationException;
import org.daltetix.XMLOperation;
import org.daltetix.XMLOperationDescriptor;
import org.daltetix.util.HttpUtil;
import org.daltetix.util.XMLDocumentLoader;
import org.w3c.dom.Document;
import org.xhtmlrenderer.pdf.ITextRenderer;

public class FlyingSaucerOperation extends XMLOperation {
	private static final long serialVersionUID = 968057199507673449L;
	/**
	 * Named like the request parameters, which _processXML reads as literal strings.
	 */
	public static final String SHOW_XHTML_TAG = "showXHTMLSource";
	public static final String SHOW_HTML_TAG = "showHTMLSource";

	/**
	 * Realiza la transformación y genera un PDF a partir del XHTML
	 * resultante. Con <em>showXMLSource</em> o <em>showTXTSource</em> se
	 * envía el XML fuente; con <em>showXHTMLSource</em> o
	 * <em>showHTMLSource</em> se envía el resultado de la transformación.
	 */

	@Override
	protected void _processXML(StreamSource xmlSource,
			XMLOperationDescriptor theXMLOperationDescriptor,
			HttpServletRequest request, HttpServletResponse response,
			ServletContext theContext, Map theParameters, Map theEnvironment)
	throws TransformerException, IOException, OperationException{
		ByteArrayOutputStream theBAOS=null;

		try {
			// Source display is refused only when one of the show flags is "true" and
			// XML_ALLOW_SHOW is not. Boolean.valueOf treats null or any other text as false.
			if((Boolean.valueOf(request.getParameter("showXMLSource")).booleanValue() ||
					Boolean.valueOf(request.getParameter("showTXTSource")).booleanValue())
					&& !Boolean.valueOf((String)request.getAttribute("XML_ALLOW_SHOW"))
					.booleanValue()){
				try{
					response.setStatus(HttpServletResponse.SC_FORBIDDEN);

					Locale defaultLocale=(Locale)request.getAttribute("theDefaultLocale");
					Locale currentLocale=(Locale)request.getAttribute("theLocale");
					request.setAttribute("theLocale",currentLocale);

					Object[] messageArguments=new Object[0];
					// A null theDefaultLocale fails here and, like any redirect failure, is
					// rethrown wrapped in OperationException after the 403 status was set.
					HttpUtil.redirect(null,
							messageArguments,
							defaultLocale.getLanguage(),
							defaultLocale.getCountry(),
							"XMLSHOW_DISALLOWED_message",
							theContext,
							request,
							response,
							theLogger
							);
				}catch(Exception e){
					throw new OperationException("Error displaying XML show forbidden message.",e);
				}
				return;
			}
			
			// showXMLSource is checked first, so with both flags set the XML is sent as text/xml.
			if(Boolean.valueOf(request.getParameter("showXMLSource")).booleanValue()){
				response.setContentType("text/xml");
				showXMLPlain(response.getOutputStream(), xmlSource);
			}else if(Boolean.valueOf(request.getParameter("showTXTSource")).booleanValue()){
				response.setContentType("text/plain");
				showXMLPlain(response.getOutputStream(), xmlSource);
			}else{
				theBAOS = new ByteArrayOutputStream();
				XMLDocumentLoader theLoader=LEAFManager.getXMLDocumentLoader();

				/**
				 * Salvo que se pida el HTML, se fuerza un resultado XML.
				 */
				if(!Boolean.valueOf(request.getParameter("showHTMLSource")).booleanValue()) request.setAttribute("forceXMLResult",Boolean.TRUE.toString());

				String stylesheetRootName = _getStylesheetRootName(
						theXMLOperationDescriptor, theXMLOperationDescriptor
						.getXsltSource(),
						"XSLT_SOURCE", request,
						theContext);

				String fmTemplateName = _getTemplateName(
						theXMLOperationDescriptor,
						theXMLOperationDescriptor.getFMTemplateSource(),
						"TEMPLATE_SOURCE", request,
						theContext, theLogger);

				// A null or blank template name selects the XSLT path with the stylesheet
				// prefixes. Otherwise FreeMarker writes the buffer in UTF-8.
				if (fmTemplateName == null || fmTemplateName.trim().length() == 0){
					String[] preffixes = _getStylesheetPreffixes(
							theXMLOperationDescriptor,
							theXMLOperationDescriptor.getXsltSource(),
							"XSLT_SOURCE", request);

					theLoader._processXML(xmlSource,
							stylesheetRootName,
							preffixes, theParameters,theEnvironment,
							request,
							null, theBAOS,
							theContext, theLogger);
				} else
					FMOperation._processXML(xmlSource, request, theBAOS,
							theContext, fmTemplateName, theLogger,
							theParameters, theEnvironment,"UTF-8");
				// Closing a ByteArrayOutputStream has no effect, so its bytes stay readable by
				// writeTo and toByteArray below.
				theBAOS.close();

				// The XHTML and HTML flags return the buffered markup unrendered. Without
				// showHTMLSource that markup was produced with forceXMLResult set.
				if(Boolean.valueOf(request.getParameter("showXHTMLSource")).booleanValue() ||
						Boolean.valueOf(request.getParameter("showHTMLSource")).booleanValue()){
					theBAOS.writeTo(response.getOutputStream() );
				}else{
					ByteArrayInputStream theBAIS = null;
					try{
						/*Content type for flying saucer is fixed.*/
						response.setContentType("application/pdf");
						ITextRenderer renderer = new ITextRenderer();
						theBAIS = new ByteArrayInputStream(theBAOS.toByteArray());
						// The buffer is parsed to a DOM before rendering. The renderer then needs
						// setDocument, layout and createPDF in that order, here with no base URL.
						Document theXHTML = theLoader.getDocument(theBAIS);
						renderer.setDocument(theXHTML, null);
						renderer.layout();
						renderer.createPDF(response.getOutputStream());
					}catch(Exception e){
						// Parsing or rendering errors are wrapped in OperationException with the
						// cause's message appended.
						throw new OperationException(
								"Image could not be created."
								+ e.getMessage(), e);
					}finally{
						if(theBAIS!=null){
							try{
								theBAIS.reset();
								theBAIS.close();
							}catch(Exception e){
								theLogger.log("LOG_ERRORS", e, "Error closing ByteArrayInputStream while performing FlyingSaucerOperation. Garbage might have been left");
							}
						}
					}
				}
			}
		}finally{
			// Runs on every path, including the early 403 return where theBAOS is still null.
			// reset empties the buffer before close, and a failure here is only logged.
			if(theBAOS!=null){
				try{
					theBAOS.reset();
					theBAOS.close();
				}catch(Exception e){
					theLogger.log("LOG_ERRORS", e, "Error closing ByteArrayOutputStream while performing FlyingSaucerOperation. Garbage might have been left");
				}
			}
		}
	}
}
