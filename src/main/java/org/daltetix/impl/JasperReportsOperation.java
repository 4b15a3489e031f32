/*
 * Produces a JasperReports document from an XML request: the operation's XSLT first transforms the
 * request XML into an in-memory buffer, which then either goes back as plain text or feeds a
 * JRXmlDataSource that fills a compiled report. The compiled .jasper file under WEB-INF is rebuilt
 * from the .jrxml whenever it is missing or older, with the compiler classpath pointed at the jar
 * holding JasperCompileManager plus WEB-INF/classes. An exporter chosen by ExportFormat writes the
 * filled report to the servlet response and sets the content type. When showXMLSource or
 * showTXTSource is true, all of this is skipped and the parent class handles the request.
 */
package org.daltetix.impl;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRXmlDataSource;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.export.JRHtmlExporter;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRRtfExporter;
import net.sf.jasperreports.engine.export.JRTextExporter;
import net.sf.jasperreports.engine.export.JRTextExporterParameter;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.engine.util.JRProperties;

import org.daltetix.LEAFManager;
import org.daltetix.OperationException;
import org.daltetix.XMLOperation;
import org.daltetix.XMLOperationDescriptor;
import org.daltetix.util.XMLDocumentLoader;

/**
 * An operation that runs a XSLT to change the input format to the JasperReport input and then generates the report and
 * sends directly to the servlet output stream.<br>
 * The report definition file must be accesible under WEB-INF. If the compiled report (.jasper) does not exist or is older
 * than the definition file (.jrxml), the report is compiled first.<br>
 * The only parameter sent to the JasperReports engine is BaseDir, the directory of the compiled report.<br>
 * It accepts the following parameters:<br>
 * <ul>
 *   <li>ReportName: name of the JRXML file (extension not included) inside the WEB-INF directory of the application. Required.</li>
 *   <li>SelectExpression: select expression for the XML data source. Optional.</li>
 *   <li>ExportFormat: PDF, RTF, XLS, HTML, CSV or any other value for plain text. Defaults to HTML.</li>
 *   <li>showPreJasperSource (request parameter): if true, the output of the XSLT is sent as plain text instead of the report.</li>
 * </ul> 
 */
public class JasperReportsOperation extends XMLOperation {
	private static final long serialVersionUID = -7672827108167327621L;
	/**
	 * A request parameter: when true the XSLT output is returned before any report work.
	 */
	private static final String SHOW_PRE_JASPER_TAG = "showPreJasperSource";
	/**
	 * The three keys below are read from theParameters rather than from the request.
	 */
	private static final String EXPORT_FORMAT_TAG = "ExportFormat";
	private static final String REPORT_NAME_TAG = "ReportName";
	private static final String SELECT_EXPRESSION_TAG = "SelectExpression";
	/**
	 * Used to cut the jar out of a class URL, e.g. "jar:file:/opt/lib/jr.jar!/net/..." gives
	 * the file "/opt/lib/jr.jar".
	 */
	private static final String initialJar = "jar:file:/";
	/**
	 * Its first index in the class URL marks where the jar path ends.
	 */
	private static final String jarSeparator = "!";
	

	/**
	 * Order matters: the XSLT must run first, because both the plain-text preview and the report
	 * data source read the same buffered bytes, and the report must be compiled before JRLoader
	 * can load it.
	 */
	@Override
	protected void _processXML(StreamSource xmlSource,
			XMLOperationDescriptor theXMLOperationDescriptor,
			HttpServletRequest request, HttpServletResponse response,
			ServletContext theContext, Map theParameters, Map theEnvironment)
			throws TransformerException, IOException, OperationException {

		ByteArrayOutputStream theBAOS = null;

		try {
			// Either source-view flag sends the request to XMLOperation._processXML unchanged, so
			// neither the buffered transform nor any report is involved.
			if (!Boolean.valueOf(request.getParameter("showXMLSource")).booleanValue()
					&& !Boolean.valueOf(request.getParameter("showTXTSource")).booleanValue()) {
				theBAOS = new ByteArrayOutputStream();
				XMLDocumentLoader theLoader = LEAFManager
						.getXMLDocumentLoader();
				// The stylesheet root and prefixes come from the descriptor's XSLT source; the
				// transform result goes to theBAOS instead of the response.
				theLoader._processXML(xmlSource,
									_getStylesheetRootName(
													 theXMLOperationDescriptor,
		                                               theXMLOperationDescriptor
														 .getXsltSource(),
														 "XSLT_SOURCE", request,
														 theContext),
		                                               _getStylesheetPreffixes(
														 theXMLOperationDescriptor,
														 theXMLOperationDescriptor
															.getXsltSource(),
														 "XSLT_SOURCE", request),
		                                               theParameters,
		                                               theEnvironment,
		                                               request,
		                                               null,
		                                               theBAOS,
		                                               theContext,
		                                               theLogger);
				// Closing a ByteArrayOutputStream has no effect on its contents, so writeTo and
				// toByteArray below still see every byte.
				theBAOS.close();
				
				if (Boolean.valueOf(request.getParameter(SHOW_PRE_JASPER_TAG)).booleanValue()){
					// Si me piden ver el pre-Jasper, entonces mando la salida tal cual... algo asi como el "showSource"
					response.setContentType("text/plain");					
					theBAOS.writeTo(response.getOutputStream());
				}
				else{
					// Si no, genero el reporte en el formato y con el nombre que me hayan dicho.
					String reportName = (String)theParameters.get(REPORT_NAME_TAG), 
					       selectExpression = (String)theParameters.get(SELECT_EXPRESSION_TAG),
					       exportFormat = (String)theParameters.get(EXPORT_FORMAT_TAG);					
					// A missing format means HTML; an empty string or any unknown value later
					// falls through to plain text.
					if (exportFormat ==null)
						exportFormat = "HTML";
					// Checked before any file is touched, so a blank name such as "  " fails with
					// OperationException.
					if (reportName == null || reportName.trim().length() <=0)						
						throw new OperationException("Error generaring report. JasperReport file has not been specified. Parameter "+REPORT_NAME_TAG+" must be set.");					
					// Compilo antes si no existe el .jasper o si el .jrxml es mas nuevo
					File compiledReportFile = new File(theContext.getRealPath("/WEB-INF/"+reportName+".jasper"));
					File reportFile = new File(theContext.getRealPath("/WEB-INF/"+reportName+".jrxml"));					
					boolean process = true;
					// Compilation is needed when the .jasper is missing, or when both files exist
					// and the .jrxml is newer; if only the .jasper exists it is used as is.
					if (!compiledReportFile.exists() || (reportFile.exists() && reportFile.lastModified() > compiledReportFile.lastModified())){
						// Cleared while compilation is pending and set again once
						// compileReportToFile returns; a compile error throws instead.
						process = false;
						theLogger.logln("LOG_DEBUGGING","Report file compiled version does not exist, report will try to be compiled: ",reportFile.getCanonicalPath());
						if (!reportFile.exists())
							throw new OperationException("Report file does not exist:" + reportFile.getCanonicalPath());
						String className = JasperCompileManager.class.getName().replace('.','/');
						// Example: a URL like "jar:file:/opt/lib/jr.jar!/net/sf/...class" passes
						// the checks because "!" sits after the first 10 characters; the substring
						// between "jar:" and "!" is "file:/opt/lib/jr.jar", which becomes the path
						// "/opt/lib/jr.jar". A class loaded from a directory gives a URL without
						// "!", and the classpath property is then left unchanged.
						String classJar =  JasperCompileManager.class.getResource("/" + className + ".class").toString();
						if (classJar != null && classJar.length()>initialJar.length() && classJar.indexOf(jarSeparator)>initialJar.length()){
							String jarFile = new File(java.net.URI.create(classJar.substring("jar:".length(), classJar.indexOf(jarSeparator)))).getPath();
							// JRProperties settings are static in the JasperReports library, so
							// these values also apply to any other compilation in the same class
							// loader.
							JRProperties.setProperty("net.sf.jasperreports.compiler.classpath", jarFile+System.getProperty("path.separator")+theContext.getRealPath("/WEB-INF/classes/"));	
						}
						// Compiler temporary files go to WEB-INF/tmp under the real path of the
						// web application.
						JRProperties.setProperty("net.sf.jasperreports.compiler.temp.dir", theContext.getRealPath("/WEB-INF/tmp"));
							
						try {  
							// compileReportToFile writes the .jasper next to the .jrxml and
							// returns its name, which replaces the earlier File object.
							String compiledReportFileName = JasperCompileManager.compileReportToFile(reportFile.getCanonicalPath());							
							process = true;      
							compiledReportFile = new File(compiledReportFileName);
							theLogger.logln("LOG_DEBUGGING","Report file compiled successfully to : ",compiledReportFile.getCanonicalPath());
						} 
						catch (JRException e)  
						{  
							theLogger.log("LOG_ERRORS",e, "Error compiling report file ",reportFile.getCanonicalPath());
							throw new OperationException("Error compiling report file "+reportFile.getCanonicalPath(), e);  
						}  
					}
					if (process){
						JasperPrint jasperPrint = null;							
						try {
							Map parameters = new HashMap();
							parameters.put("BaseDir",compiledReportFile.getParentFile());
							JasperReport jasperReport = (JasperReport) JRLoader.loadObject(compiledReportFile.getPath());
							JRXmlDataSource theJRXmlDataSource = null;
							if (selectExpression!=null && selectExpression.trim().length()>0){
								// Each data source reads a fresh copy of the buffered XSLT output;
								// with a select expression only the matching nodes become report
								// records, otherwise the library's default expression applies.
								theJRXmlDataSource = new JRXmlDataSource(new BufferedInputStream(new ByteArrayInputStream(theBAOS.toByteArray())), selectExpression);
							}
							else{
								theJRXmlDataSource = new JRXmlDataSource(new BufferedInputStream(new ByteArrayInputStream(theBAOS.toByteArray())));
							}
							jasperPrint = JasperFillManager.fillReport(jasperReport, parameters, theJRXmlDataSource);
							// A null fill result is turned into OperationException instead of
							// reaching an exporter.
							if (jasperPrint == null)
								throw new OperationException("Report generationg did not return anything: "+compiledReportFile.getCanonicalPath());
							// Format names are compared ignoring case, so "pdf" and "PDF" both
							// pick the PDF exporter.
							if (exportFormat.equalsIgnoreCase("PDF"))
								exportToPDF(response, jasperPrint);
							else if (exportFormat.equalsIgnoreCase("RTF"))
								exportToRTF(response, jasperPrint);
							else if (exportFormat.equalsIgnoreCase("XLS"))
								exportToXLS(response, jasperPrint);
							else if (exportFormat.equalsIgnoreCase("HTML"))
								exportToHTML(response, jasperPrint);
							else if (exportFormat.equalsIgnoreCase("CSV"))
								exportToCSV(response, jasperPrint);
							else   
								exportToTXT(response, jasperPrint);
						}
						catch (JRException e ){							
							theLogger.log("LOG_ERRORS",e, "Error filling report ",compiledReportFile.getCanonicalPath());
							throw new OperationException("Error filling report "+compiledReportFile.getCanonicalPath(), e);  
						}
					}
				}
			}				
			else {
				super._processXML(xmlSource, theXMLOperationDescriptor, request,
						         response, theContext, theParameters, theEnvironment);
			}
		} finally {
			try {
				if (theBAOS != null){
					// reset drops the buffered bytes; close errors are ignored so they cannot hide
					// an exception already thrown from the try.
					theBAOS.reset();							
					theBAOS.close();
				}
			} catch (Exception e) {
			}
		}
	}

	private void exportToStream(JRExporter exporter, JasperPrint jasperPrint, OutputStream theOS)
			throws IOException, JRException {
		// Every exporter gets the filled report and the response stream; exportReport writes
		// straight to the servlet output, so callers set the content type before this runs.
		exporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);
		exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, theOS);
		exporter.exportReport();
	}
	
	private void exportToPDF(HttpServletResponse response, JasperPrint jasperPrint) throws IOException, JRException {
		JRPdfExporter exporter = new JRPdfExporter();
		response.setContentType("application/pdf");
		exportToStream(exporter, jasperPrint, response.getOutputStream());
	}

	private void exportToRTF(HttpServletResponse response, JasperPrint jasperPrint)
			throws IOException, JRException {

		JRRtfExporter exporter = new JRRtfExporter();
		response.setContentType("application/rtf");
		exportToStream(exporter, jasperPrint, response.getOutputStream());
	}

	private void exportToHTML(HttpServletResponse response, JasperPrint jasperPrint)
			throws IOException, JRException  {
		
		JRHtmlExporter exporter = new JRHtmlExporter();
		response.setContentType("text/html");
		exportToStream(exporter, jasperPrint, response.getOutputStream());		
	}

	private void exportToXLS(HttpServletResponse response, JasperPrint jasperPrint) 
			throws IOException, JRException  {
		
		JRXlsExporter exporter = new JRXlsExporter();
		response.setContentType("application/vnd.ms-excel");
		exportToStream(exporter, jasperPrint, response.getOutputStream());		
	}

	private void exportToTXT(HttpServletResponse response, JasperPrint jasperPrint)
			throws IOException, JRException  {
		
		JRTextExporter exporter = new JRTextExporter();
		// Plain-text pages are laid out as 80 characters wide by 120 lines high.
		exporter.setParameter(JRTextExporterParameter.PAGE_WIDTH, new Integer(80));
		exporter.setParameter(JRTextExporterParameter.PAGE_HEIGHT, new Integer(120));
		response.setContentType("text/plain");
		exportToStream(exporter, jasperPrint, response.getOutputStream());		
	}

	private void exportToCSV(HttpServletResponse response, JasperPrint jasperPrint)
			throws IOException, JRException  {
		
		JRCsvExporter exporter = new JRCsvExporter();
		// CSV output is sent as text/plain rather than a CSV-specific type.
		response.setContentType("text/plain");
		exportToStream(exporter, jasperPrint, response.getOutputStream());		
	}

}
