/*
 * Builds an XML document for a servlet request from one or more configured sources, then sends it
 * either as raw text or transformed through an XSLT stylesheet or through FMOperation with a
 * template name. perform runs the _setParameters hook, may choose a stylesheet from the URI
 * extension, and builds parameter and environment maps that are passed to every source and to the
 * renderer. _getXMLSource writes a single XML declaration, an optional wrapping global tag and the
 * content of every source into a memory buffer. addXMLSources feeds each source through
 * StreamHandler_Worker, which drops that source's own declaration. Request attributes XSLT_SOURCE
 * and XML_SOURCES let earlier steps or other code override the descriptor, and any failure goes
 * through handleException, which sets a status and redirects.
 */
package org.daltetix;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

import org.daltetix.log.Logger;
import org.daltetix.util.HttpUtil;
import org.daltetix.util.StreamHandler;
import org.daltetix.util.XMLDocumentLoader;
import org.daltetix.util.db.PLSQLCall;
import org.daltetix.xml.ClassSource;
import org.daltetix.xml.DefaultXMLSource;
import org.daltetix.xml.EJBSource;
import org.daltetix.xml.GenericEJBHBSource;
import org.daltetix.xml.GenericEJBPlSqlSource;
import org.daltetix.xml.HibernateSource;
import org.daltetix.xml.PLSQLXMLSource;
import org.daltetix.xml.ScriptSource;
import org.daltetix.xml.XMLSource;

/**
 *
 *         This class represents a XML operation in the LEAF system.
 */
public class XMLOperation extends Operation {

    private static final long serialVersionUID = -7176473579568302752L;

    /**
     * Request parameter names read with Boolean.valueOf, so only a value equal to "true", ignoring
     * case, turns them on; an absent parameter gives null and counts as off.
     */
    public static final String SHOW_XML_PARAM = "showXMLSource";

    /**
     * Unlike the other show flags, this one is handled in perform before _processXML is reached.
     */
    public static final String SHOW_PRE_XML_PARAM = "showPreXMLSource";
    
    public static final String FORCE_XML_RESULT = "forceXMLResult";

    public static final String SHOW_TXT_PARAM = "showTXTSource";

    // Request Tag where sources arrays are indicated.
    public static final String XML_SOURCES_TAG = "XML_SOURCES";

    // Request Tag where XSLT source arrays are indicated.
    public static final String XSLT_SOURCE_TAG = "XSLT_SOURCE";

    // Application Tag where XSLT cache is determined.
    public static final String XSLT_CACHE_TAG = "XSLT_CACHE";

    // Application Tag where XSLT cache size is determined.
    public static final String XSLT_CACHE_SIZE_TAG = "XSLT_CACHE_SIZE";

    // Application Tag where XSLT cache type is indicated.
    public static final String ADVANCED_XSLT_CACHE_TAG = "ADVANCED_XSLT_CACHE";

    // Application Tag where XSLT cache should NOT be used.
    public static final String XSLT_NO_CACHE_TAG = "XSLT_NO_CACHE";

    /**
     * Request attribute that must hold the String "true" for a show flag to be obeyed; without it,
     * a request carrying any show flag gets a 403 and the disallowed message.
     */
    public static final String XML_ALLOW_SHOW_TAG = "XML_ALLOW_SHOW";

    public static final String DEFAULT_PREFFIX = "DEFAULT_PREFFIX";

    public static final String DEFAULT_ENCODING = "DEFAULT_ENCODING";

    public static final String CUT_PREFFIX = "CUT_PREFFIX";

    public static final int XSLT_CACHE_SIZE_DEFAULT = 5;

    /**
     * Last fallback for the declared and written encoding in _getXMLSource, used only when neither
     * the application descriptor nor the operation names one.
     */
    public static final String DEFAULT_ENCODING_VALUE = "ISO-8859-1";

    /**
     * Line filter used by addXMLSources, one instance per source, so that each source's content
     * can be pasted under the single declaration written by _getXMLSource. It drops blank lines
     * before the first content and removes an XML declaration found before that content. After the
     * first content line, lines pass through unchanged.
     */
    static final class StreamHandler_Worker implements
            StreamHandler.Worker {
        /** Already processed flag. */
        boolean alreadyProcessed;

        /**
         * Clears the flag so the first-content check starts over for a new stream.
         */
        public void startProcessing() {
            alreadyProcessed = false;
        }

        /**
         * Returns the lines to emit in place of theLine: an empty array drops it, and a
         * one-element array keeps it or keeps only its tail.
         */
        public String[] processLine(String theLine) {
            String theSameString[] = new String[ 1 ];
            theSameString[ 0 ] = theLine;
            // The scan only runs until the first non-blank line or declaration is seen; after that
            // every non-null line is returned as it is.
            if ((!alreadyProcessed) && (theLine != null)) {
                if (theLine.indexOf("<?xml version=") != -1) {
                    alreadyProcessed = true;
                    // The search starts at 15 to skip past "<?xml version=" and find the closing
                    // "?>", and 2 is added to step over it. For "<?xml version='1.0'?><a/>", "?>"
                    // is at 19, so endEncoding is 21 and "<a/>" is kept.
                    int endEncoding = theLine.indexOf("?>", 15) + 2;

                    if (endEncoding < theLine.length()) {
                        return new String[]{theLine.substring(endEncoding)};
                    }

                    // A line that holds only the declaration (endEncoding equal to the length)
                    // produces no output.
                    return new String[ 0 ];
                }

                // Leading blank lines are dropped, since text before the declaration's replacement
                // would end up ahead of the wrapping tag or the next source.
                if (theLine.trim().length() == 0) {
                    return new String[ 0 ];
                }

                // The first real content line ends the scan, so a declaration appearing later in
                // the stream is left alone.
                alreadyProcessed = true;
                return theSameString;
            }

            // A null line yields nothing, whether or not the scan has finished.
            if (theLine == null) {
                return new String[ 0 ];
            }

            return theSameString;
        }

        public void endProcessing() {
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.daltetix.Operation#perform(org.daltetix.BasicOperationDescriptor,
     *      javax.servlet.http.HttpServletRequest,
     *      javax.servlet.http.HttpServletResponse, javax.servlet.ServletContext)
     */
    public final OperationResult perform(BasicOperationDescriptor theDescriptor,
            HttpServletRequest request, HttpServletResponse response,
            ServletContext theContext) {
        OperationResult theResult = null;

        XMLOperationDescriptor theXMLOperationDescriptor;

        theXMLOperationDescriptor = (XMLOperationDescriptor) theDescriptor;

        theResult = new OperationResult();

        try {
            // Hook for subclasses; it is empty here. It runs before anything else reads the
            // descriptor or the request attributes, so values it sets are seen by every later
            // step.
            _setParameters(theXMLOperationDescriptor, request, theContext);

            // Several sources concatenated without a common root would give a document with more
            // than one top-level element, so a non-blank global tag is required to wrap them.
            if ((theXMLOperationDescriptor.getXmlSources().length > 1)
                    && ((theXMLOperationDescriptor.getGlobalTag() == null)
                            || (theXMLOperationDescriptor.getGlobalTag().trim()
                                    .length() == 0))) {
                throw new OperationException(
                        "GLOBAL_TAG is requiered when having more than one XML source.");
            }
            
            //Getting extension to place the appopriate XSLT
            String requestString = request.getRequestURI();
            // The text after the last dot of the URI picks a stylesheet property. For
            // "/app/list.pdf" the suffix is "pdf", and the lookup key becomes "XSLT_SOURCE_pdf".
            int initSuffix = requestString.lastIndexOf(".");
            if (initSuffix == -1 || initSuffix >= requestString.length()){
                //There's no extension, do nothing
            }else{
                String theSuffix = requestString.substring(initSuffix+1);
                String newXsltSource= getProperty(XSLT_SOURCE_TAG+"_"+theSuffix);
                theLogger.logln("LOG_DEBUGGING", "Trying to find property to ",XSLT_SOURCE_TAG + "_", theSuffix," for suffix-based criterium");
                if (newXsltSource != null){
                    theLogger.logln("LOG_DEBUGGING", "Setting stylesheet to ",newXsltSource," for suffix-based criterium");
                    // Stored as the XSLT_SOURCE request attribute, which _getStylesheetRootName
                    // and _getStylesheetPreffixes check before the descriptor's stylesheet.
                    request.setAttribute(XSLT_SOURCE_TAG, newXsltSource);
                }
            }

            // The method getXMLSource could be overwritten, if a different
            // getXMLSource is required.
            Map theParameters = prepareParameters(
                    theXMLOperationDescriptor, request, theContext);

            // Built after the parameters. Both maps are passed unchanged to every XML source and
            // to the renderer.
            Map theEnvironment = prepareEnvironment(
                    theXMLOperationDescriptor, request, theContext);

            // The whole document is assembled in memory here, before any byte is written to the
            // response. A source failure therefore surfaces as an OperationException while the
            // response is still untouched.
            StreamSource xmlSource = _getXMLSource(theXMLOperationDescriptor,
                    request, response, theContext, theParameters,
                    theEnvironment);

            // Proceeds when no show flag is set, or when XML_ALLOW_SHOW is "true". The cast
            // expects a String attribute; any other type would throw ClassCastException, which
            // none of the catches below handle.
            if ((!Boolean.valueOf(request.getParameter(SHOW_XML_PARAM)))
                    && (!Boolean.valueOf(request.getParameter(SHOW_TXT_PARAM)))
                    && (!Boolean.valueOf(request.getParameter(SHOW_PRE_XML_PARAM)))
                    || (Boolean.valueOf((String)request
                            .getAttribute(XML_ALLOW_SHOW_TAG)))) {

                // The pre flag sends the assembled XML as text/xml. The other show flags are
                // handled inside _processXML, so a subclass overriding it also decides how they
                // behave.
                if (Boolean.valueOf(request.getParameter(SHOW_PRE_XML_PARAM))) {
                    response.setContentType("text/xml");
                    showXMLPlain(response.getOutputStream(), xmlSource);
                } else {
                    _processXML(xmlSource, theXMLOperationDescriptor, request,
                            response, theContext, theParameters,
                            theEnvironment);
                }
            } else {
                try {
                    // The 403 is set before the redirect, and the message is looked up in the
                    // default locale's language and country under XMLSHOW_DISALLOWED_message.
                    response.setStatus(HttpServletResponse.SC_FORBIDDEN);

                    Locale defaultLocale = (Locale) request
                            .getAttribute("theDefaultLocale");

                    Locale currentLocale = (Locale) request
                            .getAttribute("theLocale");

                    request.setAttribute("theLocale", currentLocale);

                    Object[] messageArguments = new Object[0];

                    HttpUtil.redirect(null, messageArguments, defaultLocale
                            .getLanguage(), defaultLocale
                            .getCountry(), "XMLSHOW_DISALLOWED_message",
                            theContext, request, response, theLogger);
                } catch (Exception e) {
                    // Wrapped so that the outer catch routes it through handleException like any
                    // other operation failure.
                    throw new OperationException(
                            "Error displaying XML show forbidden message.", e);
                }
            }

            // Reached only when no exception was thrown. Both handled catches replace theResult
            // with the THREW_EXCEPTION result.
            theResult.setCode(WAS_PERFORMED);
        } catch (OperationException e) {
            theResult = handleException(theDescriptor, request, response,
                    theContext, theXMLOperationDescriptor, e);
        } catch (TransformerException e) {
            theResult = handleException(theDescriptor, request, response,
                    theContext, theXMLOperationDescriptor, e);
        } catch (IOException e) {
            // An IOException is only printed, and the result created above is returned without
            // this method having set its code.
            e.printStackTrace();
        }

        // Runs after the catches as well, so this line is logged whichever path was taken.
        theLogger.logln("LOG_DEBUGGING", "Operation performed successfully:(",
                theDescriptor.getName(), ")");

        return theResult;
    }

    /**
     * Builds a THREW_EXCEPTION result and forwards to an error page. The exception's own forward
     * URL takes precedence over the descriptor's error URL. When neither gives a non-blank URL,
     * the status becomes 502 if the message contains "SC_BAD_GATEWAY" and 500 otherwise. Errors
     * raised while forwarding are only logged, and the result is still returned.
     */
    private OperationResult handleException(
            BasicOperationDescriptor theDescriptor,
            HttpServletRequest request, 
            HttpServletResponse response,
            ServletContext theContext,
            XMLOperationDescriptor theXMLOperationDescriptor,
            Exception oe) {        
        OperationResult theResult;
        
        /*
         * In case of an error, forwards to the error page of the operation, or
         * to the forward URL carried by the exception.
         */
        theResult = new OperationResult();

        theResult.setCode(Operation.THREW_EXCEPTION);

        // Published under the standard attribute name that JSP error pages read as the page
        // exception.
        request.setAttribute("javax.servlet.jsp.jspException", oe);

        String redirectURL =
            theXMLOperationDescriptor.getOperationErrorURL(request
                .getSession(true), request, theLogger);

        OperationException opEx = null;

        // Only an OperationException can carry a forward URL. A TransformerException always uses
        // the descriptor's error URL.
        if (OperationException.class.isInstance(oe)) {
            opEx = (OperationException) oe;

            if (opEx.getForwardURL() != null) {
                redirectURL = opEx.getForwardURL();
            }
        }

        try {
            theLogger.log("LOG_PRODUCTION", oe,
                    "Error executing XML operation:(",
                    theDescriptor.getName(), ",", oe.getMessage(), ")");

            Object[] messageArguments = { theXMLOperationDescriptor.getName(),
                    oe.getMessage() };

            // For example, the message "backend SC_BAD_GATEWAY" with no error URL gives status
            // 502, while a null message gives 500.
            if ((redirectURL == null) || (redirectURL.trim().length() == 0)) {
                if ((oe.getMessage() != null)
                        && (oe.getMessage().indexOf("SC_BAD_GATEWAY") != -1)) {

                response.setStatus(HttpServletResponse.SC_BAD_GATEWAY);
                } else {

                    response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                }
            }

            HttpUtil.redirect(redirectURL, messageArguments,
                    theXMLOperationDescriptor.getDefaultLanguage(),
                    theXMLOperationDescriptor.getDefaultCountry(),
                    "OP_OPERATION_ERROR_message", oe, theContext, request,
                    response, theLogger);
        } catch (ServletException se) {
            theLogger.log("LOG_ERRORS", se,
                    "Error forwarding operation:(OPERATION_ERROR,",
                    theDescriptor.getName(), ",", redirectURL, ")");
        } catch (IOException ioe) {
            theLogger.log("LOG_ERRORS", ioe,
                    "Error forwarding operation:(OPERATION_ERROR,",
                    theDescriptor.getName(), ",", redirectURL, ")");
        }
        
        return theResult;
    }

    /**
     * @param theXMLOperationDescriptor
     * @param request
     * @param response
     * @param theContext
     * @param theParameters
     * @param theEnvironment
     * @throws OperationException
     */
    protected StreamSource _getXMLSource(
            XMLOperationDescriptor theXMLOperationDescriptor,
            HttpServletRequest request, HttpServletResponse response,
            ServletContext theContext, Map theParameters, Map theEnvironment)
            throws OperationException {
        try {
            // Everything is written into this buffer, and the returned StreamSource reads from a
            // copy of its bytes, so that source can be consumed only once.
            ByteArrayOutputStream theBAOS = new ByteArrayOutputStream();

            StringBuilder xmlHeaderSB = new StringBuilder(
                    "<?xml version='1.0' encoding='");

            String defaultEncoding = null;            
            // The operation's own encoding wins over the application default, which wins over
            // ISO-8859-1. For example, an application "UTF-8" with a blank operation encoding
            // yields "UTF-8".
            if(theXMLOperationDescriptor.getApplicationDescriptor().getDefaultEncoding()!=null &&
            		theXMLOperationDescriptor.getApplicationDescriptor().getDefaultEncoding().trim().length()>0) {
            	defaultEncoding = theXMLOperationDescriptor.getApplicationDescriptor().getDefaultEncoding();
            }else {
            	defaultEncoding = DEFAULT_ENCODING_VALUE;
            }
            if ((theXMLOperationDescriptor.getEncoding() != null)
                    && (theXMLOperationDescriptor.getEncoding().trim().length() > 0)) {

                defaultEncoding = theXMLOperationDescriptor.getEncoding();
            }            

            xmlHeaderSB.append(defaultEncoding);

            xmlHeaderSB.append("'?>");

            // The bytes are written in the encoding that the declaration names.
            BufferedWriter theBW = new BufferedWriter(
                    new OutputStreamWriter(theBAOS, defaultEncoding));

            // The declaration is written first and only once; each source's own declaration is
            // removed by StreamHandler_Worker.
            theBW.write(xmlHeaderSB.toString());

            theBW.newLine();

            // With the global tag "DATA", the output after the declaration is "<DATA>", the
            // sources, then "</DATA>".
            if ((theXMLOperationDescriptor.getGlobalTag() != null)
                    && (theXMLOperationDescriptor.getGlobalTag().trim()
                            .length() > 0)) {
                theBW.write("<" + theXMLOperationDescriptor.getGlobalTag()
                        + ">");

                addXMLSources(theBW, theXMLOperationDescriptor.getXmlSources(),
                        theXMLOperationDescriptor, request, response,
                        theContext, theParameters, theEnvironment);

                theBW.write("</" + theXMLOperationDescriptor.getGlobalTag()
                        + ">");
            } else {
                addXMLSources(theBW, theXMLOperationDescriptor.getXmlSources(),
                        theXMLOperationDescriptor, request, response,
                        theContext, theParameters, theEnvironment);
            }

            // Closing flushes the BufferedWriter into theBAOS; toByteArray before this point would
            // miss whatever was still buffered.
            theBW.close();

            return new StreamSource(
                    new ByteArrayInputStream(theBAOS.toByteArray()));
        } catch (IOException e) {
            // Writer and encoding failures become OperationException, which perform passes to
            // handleException.
            throw new OperationException("Error getting XML Source:"
                    + e.getMessage(), e);
        }
    }

    /**
     * @param theBW
     * @param xmlSources
     * @param theXMLOperationDescriptor
     * @param request
     * @param response
     * @param theContext
     * @param theParameters
     * @param theEnvironment
     * @throws IOException
     */
    public void addXMLSources(BufferedWriter theBW, String xmlSources[],
            XMLOperationDescriptor theXMLOperationDescriptor,
            HttpServletRequest request, HttpServletResponse response,
            ServletContext theContext, Map theParameters, Map theEnvironment)
            throws IOException {

        // A String[] in the XML_SOURCES request attribute replaces the descriptor's list. An
        // attribute of any other type fails the cast, and the descriptor's list is kept.
        String[] tempXmlSources = xmlSources;

        if (request.getAttribute(XML_SOURCES_TAG) != null) {
            try {
                tempXmlSources = (String[]) request
                        .getAttribute(XML_SOURCES_TAG);
            } catch (Exception e) {
                tempXmlSources = xmlSources;
            }
        }

        // Each source starts on a new line. An empty array writes nothing here, leaving only the
        // declaration and the optional global tag.
        for (int i = 0; i < tempXmlSources.length; i++) {
            theBW.newLine();

            String xmlSource = tempXmlSources[ i ];

            Date initDate = new Date();

            LEAFManager.getLogger().logln("LOG_DEBUGGING", "Starting processing of source:",xmlSource);

            XMLSource theXSource;

            if (xmlSource.toLowerCase().startsWith("plsql://")
                    || xmlSource.toLowerCase().startsWith("cplsql://")) {
                theXSource = new PLSQLXMLSource();
            } else if (xmlSource.toLowerCase().startsWith("ejb://")) {
                theXSource = new EJBSource();
            } else if (xmlSource.toLowerCase().startsWith(
                    GenericEJBHBSource.getPreffix())) {
                theXSource = new GenericEJBHBSource();
            } else if (xmlSource.toLowerCase().startsWith(
                    GenericEJBPlSqlSource.getPreffix())) {
                theXSource = new GenericEJBPlSqlSource();
            } else if (xmlSource.toLowerCase().startsWith("hb://")) {
                theXSource = new HibernateSource();
            } else if (xmlSource.toLowerCase().startsWith("class://")) {
                theXSource = new ClassSource();
            } else if (xmlSource.toLowerCase().startsWith("script://")) {
                theXSource = new ScriptSource();
            } else {
                theXSource = new DefaultXMLSource();
            }           
            
            // A new worker for each source, so the declaration check restarts for every source.
            StreamHandler.Worker theSHW = new StreamHandler_Worker();
            try {
            // The source's bytes are decoded with the platform default charset, while theBW
            // encodes with the declared encoding.
            InputStreamReader theISR = new InputStreamReader(
                    theXSource.getXMLSource(xmlSource, request, theContext, 
                            theParameters, theEnvironment, theXMLOperationDescriptor));
            BufferedReader inBR = new BufferedReader(theISR);

            // Lines from inBR pass through the worker inside StreamHandler and come out of the
            // pipe. Piped streams are meant to be written and read from separate threads, and
            // start() runs before the read loop below begins.
            PipedWriter thePipedW = new PipedWriter();

            PipedReader thePipedR = new PipedReader(thePipedW);

            PrintWriter thePW = new PrintWriter(thePipedW);

            new StreamHandler(thePW, inBR, theSHW).start();

            BufferedReader theBR = new BufferedReader(thePipedR);

            char cbuffer[] = new char[ 4096 ];

            // Copies up to 4096 chars at a time. The loop ends only when read returns -1, which
            // needs the writing side of the pipe to be closed.
            for (int read = theBR.read(cbuffer); read != -1; 
                read = theBR.read(cbuffer)) {
                theBW.write(cbuffer, 0, read);
            }

            theBR.close();
            theISR.close();


            }
            finally {
                // Runs even when getXMLSource or the copy throws, so each source gets its
                // closeXMLSource call.
                theXSource.closeXMLSource(xmlSource, request, theContext, 
                    theParameters, theEnvironment, theXMLOperationDescriptor);
            }

            Date finishDate = new Date();

            theLogger.logln("LOG_PERFORMANCE", xmlSource, "|", Long
                    .toString(finishDate.getTime() - initDate.getTime()));
        }
    }

    /**
     *         Shows the XML read.
     * 
     * @param theOS
     *            Output Stream to render the XML.
     * @param xmlSource
     *            XML source being rendered.
     * @throws IOException
     */
    public static void showXMLPlain(OutputStream theOS,
            StreamSource xmlSource) throws IOException {
        // A StreamSource may carry a byte stream, a Reader or a system id; they are tried in that
        // order, and only the first one present is used.
        InputStream theIS = xmlSource.getInputStream();

        if (theIS != null) {
            // ISO-8859-1 on both sides copies the bytes unchanged, whatever the document's
            // encoding.
            InputStreamReader theISR = new InputStreamReader(theIS, "ISO-8859-1");

            OutputStreamWriter theOSW = new OutputStreamWriter(theOS, "ISO-8859-1");

            BufferedWriter theBW = new BufferedWriter(theOSW);

            char c[] = new char[ 4096 ];

            int length = 0;

            while ((length = theISR.read(c)) != -1) {
                theBW.write(c, 0, length);
            }

            theISR.close();

            // Flushing then closing the writer chain also closes theOS, so nothing more can be
            // written to the response afterwards.
            theBW.flush();

            theBW.close();
        } else {
            // With no byte stream, the chars are encoded with the platform default charset.
            OutputStreamWriter theOSW = new OutputStreamWriter(theOS);

            Reader theR = xmlSource.getReader();

            if (theR != null) {
                char c[] = new char[ 4096 ];

                int length = 0;

                while ((length = theR.read(c)) != -1) {
                    theOSW.write(c, 0, length);
                }

                theR.close();

                theOSW.close();
            } else {
                try {
                    // Last case: the system id is opened as a URL and its bytes are copied
                    // unchanged.
                    URLConnection theUC = new URL(xmlSource.getSystemId())
                            .openConnection();

                    InputStream theUIS = theUC.getInputStream();

                    byte b[] = new byte[ 4096 ];

                    int length = 0;

                    while ((length = theUIS.read(b)) != -1) {
                        theOS.write(b, 0, length);
                    }

                    theUIS.close();

                    theOS.close();
                } catch (Exception e) {
                    // Failures here are only logged, so the caller sees no exception.
                    LEAFManager.getLogger().log("LOG_ERRORS", e,
                            "Error producing plain XML output.");
                }
            }
        }
    }

    /**
     *         Processes XML.
     * 
     * @param xmlSource
     *            XML source to be processed
     * @param theXMLOperationDescriptor
     *            XMLOperationDescriptor.
     * @param request
     *            HttpServletRequest which led to the operation.
     * @param response
     *            HttpServletResponse
     * @param theContext
     *            ServletContext
     * @throws TransformerException
     *             TransformerException.
     * @throws IOException
     *             IOException.
     * @throws OperationException
     *             OperationException.
     */
    protected void _processXML(StreamSource xmlSource,
            XMLOperationDescriptor theXMLOperationDescriptor,
            HttpServletRequest request, HttpServletResponse response,
            ServletContext theContext, Map theParameters, Map theEnvironment)
            throws TransformerException, IOException, OperationException {

        // Both show flags send the same untransformed bytes; only the content type differs.
        // SHOW_XML_PARAM is checked first when both are set.
        if (Boolean.valueOf(request.getParameter(SHOW_XML_PARAM))) {
            response.setContentType("text/xml");
            showXMLPlain(response.getOutputStream(), xmlSource);
        } else if (Boolean.valueOf(request.getParameter(SHOW_TXT_PARAM))) {
            response.setContentType("text/plain");
            showXMLPlain(response.getOutputStream(), xmlSource);
        } else {

            XMLDocumentLoader theLoader = LEAFManager.getXMLDocumentLoader();

            // Computed on every rendering path, even when a template is used instead of a
            // stylesheet.
            String stylesheetRootName =
                _getStylesheetRootName(theXMLOperationDescriptor,
                    theXMLOperationDescriptor.getXsltSource(),
                    XSLT_SOURCE_TAG, request, theContext);

            // A non-blank template name, from the TEMPLATE_SOURCE request attribute or the
            // descriptor, sends the XML to FMOperation. Otherwise the stylesheet and its prefixes
            // go to the document loader.
            String fmTemplateName =
                _getTemplateName(theXMLOperationDescriptor,
                    theXMLOperationDescriptor.getFMTemplateSource(),
                    "TEMPLATE_SOURCE", request, theContext, theLogger);               
            if (fmTemplateName==null || fmTemplateName.trim().length()==0) {
                String[] preffixes =
                    _getStylesheetPreffixes(theXMLOperationDescriptor,
                        theXMLOperationDescriptor.getXsltSource(),
                        XSLT_SOURCE_TAG, request);

                theLoader._processXML(xmlSource, stylesheetRootName, preffixes,
                    theParameters, theEnvironment,
                    request, response, theContext, theLogger);
            } else {
                FMOperation._processXML(xmlSource, request, response,
                    theContext, fmTemplateName, theLogger, theParameters, 
                    theEnvironment);                
            }
        }
    }

    /**
     *         Gets the name of the stylesheet to use in the transformation.
     * 
     * @param theXMLOperationDescriptor
     *            Operation Descriptor which will be used to get the stylesheet.
     * @param defaultXSLTSource
     *            Stylesheet information for SAX
     * @param requestAlternativeTag
     *            Alternative to request.getAttribute ("XSLT_SOURCE") in
     *            multilanguage operation.
     * @param request
     *            HttpServletRequest which leaded to the operation.
     * @param theContext
     *            ServletContext, needed to determine proper resources by
     *            language.
     * @return String with the stylesheet's name.
     * @throws OperationException
     *             Operation Exception.
     */
    protected String _getStylesheetRootName(
            XMLOperationDescriptor theXMLOperationDescriptor,
            String defaultXSLTSource, String requestAlternativeTag,
            HttpServletRequest request, ServletContext theContext)
            throws OperationException {
        // Starting from "" keeps lastIndexOf safe when neither the attribute nor the default is
        // set. A non-String attribute is logged and also leaves "".
        String tempXsltSource = "";

        if (request.getAttribute(requestAlternativeTag) != null) {
            try {
                tempXsltSource = (String) request
                        .getAttribute(requestAlternativeTag);
            } catch (Exception e) {
                LEAFManager.getLogger().log("LOG_ERRORS", e,
                        "request.getAttribute(", requestAlternativeTag,
                        ") is not string.");
            }
        } else if (defaultXSLTSource != null) {
            tempXsltSource = defaultXSLTSource;
        }

        /*
         * In case of having a preffix cut, the ? is used for the prefixes and
         * is not needed for the stylesheet.
         */
        int finalXSLTName = tempXsltSource.lastIndexOf("?");

        if (finalXSLTName != -1) {
            tempXsltSource = tempXsltSource.substring(0, finalXSLTName);
        }

        // A non-null localized value, resolved from language, country and browser configuration,
        // replaces the bare name. A null result keeps it.
        String tempString = HttpUtil.getInternationalProp(theXMLOperationDescriptor
                        .getInternationalConfig(),
                theXMLOperationDescriptor.getDefaultLanguage(),
                theXMLOperationDescriptor.getDefaultCountry(),
                theXMLOperationDescriptor.getBrowserConfig(), 
                theXMLOperationDescriptor.getBrowserSuffixes(),
                request.getSession(true), request, tempXsltSource, theLogger);

        if (tempString != null) {
            tempXsltSource = tempString;
        }

        // Only a non-blank name is turned into a relative path, so "" is returned as it is when no
        // stylesheet is configured.
        if (tempXsltSource != null && tempXsltSource.trim().length() > 0) {
            tempXsltSource = theXMLOperationDescriptor.getRelativePath(tempXsltSource, true);
        }

        return tempXsltSource;
    }

    /**
     *         Get preffixes or who should be handled locally.
     * 
     * @param theXMLOperationDescriptor
     *            Operation Descriptor.
     * @param defaultXSLTSource
     *            Default XSLT Source if no request alternative is set.
     * @param requestAlternativeTag
     *            Alternative to request.getAttribute ("XSLT_SOURCE") in
     *            multilanguage operation.
     * @param request
     *            HttpServletRequest which leaded to the operation.
     * @return String array with the preffixes.
     * @throws OperationException
     *             Operation Exception.
     */
    protected String[] _getStylesheetPreffixes(
            XMLOperationDescriptor theXMLOperationDescriptor,
            String defaultXSLTSource, String requestAlternativeTag,
            HttpServletRequest request) throws OperationException {
        // Reads the same source as _getStylesheetRootName, but keeps only the part after the last
        // "?".
        String tempXsltSource = "";

        if (request.getAttribute(requestAlternativeTag) != null) {
            try {
                tempXsltSource = (String) request
                        .getAttribute(requestAlternativeTag);
            } catch (Exception e) {
                LEAFManager.getLogger().log("LOG_ERRORS", e,
                        "request.getAttribute(this.XSLT_SOURCE_TAG) is not string.");
            }
        } else if (defaultXSLTSource != null) {
            tempXsltSource = defaultXSLTSource;
        }

        /*
         * In case of having a preffix cut, the ? is used for the prefixes and
         * is not needed for the stylesheet.
         */
        int finalXSLTName = tempXsltSource.lastIndexOf("?");

        List prefixesList;

        if (finalXSLTName != -1) {
            // For "page.xsl?a;b", the result is ["a","b"]. StringTokenizer skips empty tokens, so
            // "?a;;b" also gives ["a","b"], and a trailing "?" gives an empty array.
            String prefixes = tempXsltSource.substring(finalXSLTName + 1);

            StringTokenizer prefixesST = new StringTokenizer(prefixes, ";");

            prefixesList = new ArrayList(prefixesST.countTokens());

            while (prefixesST.hasMoreTokens()) {
                prefixesList.add(prefixesST.nextToken());
            }
        } else {
            // With no "?", there are no prefixes and an empty array is returned.
            prefixesList = new ArrayList();
        }

        String[] prefixesArray = new String[ prefixesList.size() ];

        prefixesList.toArray(prefixesArray);

        return prefixesArray;
    }

    /**
     * Merges several sources into one map; later puts overwrite earlier ones. The order is request
     * parameters, request attributes, extra parameters, context attributes, session attributes and
     * finally the descriptor's extras. For example, a session attribute "lang" overrides a request
     * parameter "lang", and a descriptor extra with that key overrides both.
     */
    Map prepareParameters(
            XMLOperationDescriptor theXMLOperationDescriptor,
            HttpServletRequest request, ServletContext theContext) {
        Map theParameters = new HashMap();

        Enumeration paramList = request.getParameterNames();

        while (paramList.hasMoreElements()) {
            String paramName = (String) paramList.nextElement();

            // The PL/SQL interface package is the configuration's, never the client's.
            if (paramName.equals(PLSQLCall.PACKAGE_XMP_NAME_PARAM)) {
                continue;
            }

            String[] values = request.getParameterValues(paramName);

            if (values != null) {
                // A single value is stored as a String and several as a String[]. A zero-length
                // array adds nothing.
                if (values.length == 1) {
                    theParameters.put(paramName, values[0]);
                } else if (values.length > 1) {
                    theParameters.put(paramName, values);
                }
            } else {
                // Falls back to getParameter when getParameterValues gives null for a listed name.
                if (request.getParameter(paramName) != null) {
                    theParameters.put(paramName, request.getParameter(paramName));
                }
            }
        }

        Enumeration attrList = request.getAttributeNames();

        while (attrList.hasMoreElements()) {
            String attrName = (String) attrList.nextElement();

            if (request.getAttribute(attrName) != null) {
                theParameters.put(attrName, request.getAttribute(attrName));
            }
        }

        // Subclasses implementing ExtraInfoInterface add their own entries. Any exception from
        // them is logged and ignored, and the remaining sources are still merged.
        if (this instanceof ExtraInfoInterface) {
            ExtraInfoInterface extraInfo = (ExtraInfoInterface) this;

            try {
                Map extraParams = extraInfo._getExtraParameters(request,
                        theContext, theXMLOperationDescriptor);

                if (extraParams != null) {
                    theParameters.putAll(extraParams);
                }
            } catch (Exception ex) {
                LEAFManager.getLogger().log("LOG_ERRORS", ex,
                        "Error putting extra parameters ");
            }
        }

        Enumeration contextAttrList = theContext.getAttributeNames();

        while (contextAttrList.hasMoreElements()) {
            String attrName = (String) contextAttrList.nextElement();

            if (theContext.getAttribute(attrName) != null) {
                theParameters.put(attrName, theContext.getAttribute(attrName));
            }
        }

        // getSession() without an argument creates a session when there is none; only a session
        // whose id came valid with the request contributes.
        if (request.getSession() != null && request.isRequestedSessionIdValid()) {
            Enumeration sessionAttrList = request.getSession().getAttributeNames();

            while (sessionAttrList.hasMoreElements()) {
                String attrName = (String) sessionAttrList.nextElement();

                if (request.getSession().getAttribute(attrName) != null) {
                    theParameters.put(attrName, request.getSession()
                            .getAttribute(attrName));
                }
            }
        }

        // Applied last, so the descriptor's extra parameters win over every request, context and
        // session value.
        theParameters.putAll(theXMLOperationDescriptor.getExtraParam());

        return theParameters;
    }

    /**
     * Entries are added in this order, each overwriting earlier keys: the subclass's extra
     * environment, DefaultXMLSource.addSpecialParams, then the descriptor's extra environment.
     */
    Map prepareEnvironment(
            XMLOperationDescriptor theXMLOperationDescriptor,
            HttpServletRequest request, ServletContext theContext) {
        Map theEnvironment = new HashMap();

        if (this instanceof ExtraInfoInterface) {
            ExtraInfoInterface extraInfo = (ExtraInfoInterface) this;

            try {
                Map extraEnvs = extraInfo._getExtraEnvironment(request,
                        theContext, theXMLOperationDescriptor);

                // A null map from the subclass makes putAll throw NullPointerException, which the
                // catch logs, leaving the map as it was.
                theEnvironment.putAll(extraEnvs);
            } catch (Exception ex) {
                LEAFManager.getLogger().log("LOG_ERRORS", ex,
                        "Error putting extra environment ");
            }
        }

        DefaultXMLSource.addSpecialParams(request, theEnvironment);

        theEnvironment.putAll(theXMLOperationDescriptor.getExtraEnv());
        
        return theEnvironment;
    }

    /**
     *         Sets extra parameters to the XML Document to be loaded. Note that
     *         most of these parameters can be handled depending on the
     *         ExtraInfoClass implmenetation.
     * 
     * @param request
     *            HttpServletRequest which led to the operation.
     * @param theContext
     *            ServletContext.
     * @throws OperationException
     *             Operation Exception.
     */
    protected void _setParameters(
            XMLOperationDescriptor theDescriptor,
            HttpServletRequest request, ServletContext theContext)
            throws OperationException {
    }

    /**
     * Same lookup as _getStylesheetRootName: the request attribute over the default, text after
     * the last "?" removed, then an optional localized replacement. It does not make the result a
     * relative path. It is static so it can be called without an XMLOperation instance.
     */
    protected static String _getTemplateName(
            BasicOperationDescriptor theFMOperationDescriptor,
            String defaultTemplateSource, String requestAlternativeTag,
            HttpServletRequest request, ServletContext theContext,
            Logger theLogger) throws OperationException {
        // A non-String attribute is logged and leaves "", which _processXML reads as no template.
        String tempTemplateSource = "";

        if (request.getAttribute(requestAlternativeTag) != null) {
            try {
                tempTemplateSource = (String) request
                        .getAttribute(requestAlternativeTag);
            } catch (Exception e) {
                LEAFManager.getLogger().log("LOG_ERRORS", e,
                        "request.getAttribute(TEMPLATE_SOURCE) is not string.");
            }
        } else if (defaultTemplateSource != null) {
            tempTemplateSource = defaultTemplateSource;
        }

        // For "mail.ftl?x", the name becomes "mail.ftl".
        int finalTemplateName = tempTemplateSource.lastIndexOf("?");

        if (finalTemplateName != -1) {
            tempTemplateSource = tempTemplateSource.substring(0, finalTemplateName);
        }

        String tempString = HttpUtil.getInternationalProp(
                theFMOperationDescriptor.getInternationalConfig(),
                theFMOperationDescriptor.getDefaultLanguage(),
                theFMOperationDescriptor.getDefaultCountry(),
                theFMOperationDescriptor.getBrowserConfig(),
                theFMOperationDescriptor.getBrowserSuffixes(),
                request.getSession(true), request,
                tempTemplateSource, theLogger);

        if (tempString != null) {
            tempTemplateSource = tempString;
        }
        
        // May be "" when nothing is configured and no localized value is found; callers test for
        // blank rather than null.
        return tempTemplateSource;
    }
}
