/*
 * Parses XML into DOM documents and runs XSLT transformations for servlet requests, using the JAXP
 * DocumentBuilderFactory and TransformerFactory created in the constructor. The getDocument
 * variants choose an InputSource and parse it, turning parser and configuration failures into
 * IOExceptions. _processXML writes either the raw XML or its XSLT result to a stream. It gets a
 * Transformer in one of three ways: built fresh, taken from the pooled TransformerCache stored in
 * the ServletContext, or made from the soft-referenced Templates map in that context. It always
 * passes the transformer back to _returnCachedTransformer once the transform ends.
 */
package org.daltetix.impl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.daltetix.OperationException;
import org.daltetix.XMLOperation;
import org.daltetix.log.Logger;
import org.daltetix.util.XMLDocumentLoader;
import org.daltetix.util.XMLEntityResolver;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Implementation of XMLDocumentLoader that uses Java API for XML Processing (JAXP)
 */
public class TraxLoader extends XMLDocumentLoader {

    /**
     * One factory per loader; getBuilder asks it for a fresh DocumentBuilder on every parse
     * instead of keeping one.
     */
    private DocumentBuilderFactory dFactory;

    /**
     * Compiles stylesheets on the uncached path and in _getTransformer, and is handed to any
     * TransformerCache this loader creates.
     */
    private TransformerFactory theFactory;

    public TraxLoader() throws ParserConfigurationException {
        dFactory = DocumentBuilderFactory.newInstance();
        theFactory = TransformerFactory.newInstance();
    }

    /**
     * Tool method to get a DocumentBuilder
     * 
     * @throws ParserConfigurationException
     */
    private DocumentBuilder getBuilder() throws ParserConfigurationException {
        // A new builder per call means concurrent parses never share one, since a JAXP
        // DocumentBuilder is not thread-safe. Every builder gets an XMLEntityResolver, so each
        // getDocument variant resolves entities the same way.
        DocumentBuilder theBuilder = dFactory.newDocumentBuilder();
        theBuilder.setEntityResolver(new XMLEntityResolver());
        return theBuilder;
    }

    /**
     * Turns the uri into an InputSource and parses it, wrapping every SAX or configuration failure
     * in an IOException whose message names the uri and whose cause is the original exception.
     */
    @Override
    public Document getDocument(String uri, ServletContext theContext, Map theParameters) throws IOException {
        InputSource theIS = null;
        try {
            if (uri.startsWith("plsql://")) {
                theIS = getPLSQLInputSource(uri, theContext, null, true, theParameters, null);
            }
            else if (!uri.startsWith("http://") && !uri.startsWith("https://"))
                theIS = new InputSource(new File(uri).toURI().toURL().toString());
            else
                theIS = new InputSource(uri);
            return getBuilder().parse(theIS);
        } catch (SAXParseException err) {
            // Logging happens only when a context exists and holds a "theLogger" attribute. The
            // line number and system id from the parse error go into the log entry before the
            // IOException is thrown.
            if (theContext != null) {
                Logger theLogger = (Logger) theContext.getAttribute("theLogger");
                if (theLogger != null) {
                    theLogger.log(
                            "LOG_ERRORS",
                            err,
                            "Error parsing XML document(Line number ",
                            Integer.toString(err.getLineNumber()),
                            ", ID=",
                            err.getSystemId(),
                            ")");
                    showError(theIS, theLogger);
                }
            }
            IOException theEx = new IOException("Error parsing XML: " + uri + ": " + err.getMessage());
            theEx.initCause(err);
            throw theEx;
        } catch (SAXException e) {
            // A SAXException may wrap another exception. When it does, the wrapped one is logged,
            // so the log shows the underlying failure rather than the wrapper.
            Exception x = e.getException();
            if (theContext != null) {
                Logger theLogger = (Logger) theContext.getAttribute("theLogger");
                if (theLogger != null)
                    theLogger.log("LOG_ERRORS", ((x == null) ? e : x), "Error processing XML document.");
                showError(theIS, theLogger);
            }
            IOException theEx = new IOException("Error parsing XML: " + uri + ": " + e.getMessage());
            theEx.initCause(e);
            throw theEx;
        } catch (ParserConfigurationException e) {
            // Raised by getBuilder when the factory cannot produce a builder. Nothing is logged
            // here; only the IOException reports it.
            IOException theEx = new IOException("Error configuring XML parser for : " + uri + ": " + e.getMessage());
            theEx.initCause(e);
            throw theEx;
        }
    }

    @Override
    public Document getDocument(InputStream theIS) throws SAXParseException, SAXException, IOException {
        try {
            return getBuilder().parse(new InputSource(theIS));
        } catch (ParserConfigurationException e) {
            IOException theEx = new IOException("Error configuring XML parser: " + e.getMessage());
            theEx.initCause(e);
            throw theEx;
        }
    }

    @Override
    public Document getDocument(InputSource xmlSource) throws SAXParseException, SAXException, IOException {
        try {
            return getBuilder().parse(xmlSource);
        } catch (ParserConfigurationException e) {
            IOException theEx = new IOException("Error configuring XML parser: " + e.getMessage());
            theEx.initCause(e);
            throw theEx;
        }
    }

    /**
     * Writes xmlSource to theOS if given, otherwise to the response body, either unchanged or
     * transformed by the stylesheet named xsltSheetName. Request parameters whose names match
     * preffixes become stylesheet parameters.
     */
    @Override
    public void _processXML(
            StreamSource xmlSource,
            String xsltSheetName,
            String[] preffixes,
            Map theParameters,
            Map theEnvironment,
            HttpServletRequest request,
            HttpServletResponse response,
            OutputStream theOS,
            ServletContext theContext,
            Logger theLogger) throws TransformerException, IOException, OperationException {
        OutputStream outputOS;
        // theOS takes priority over the response. With neither, the method returns without writing
        // or logging anything.
        if (theOS != null)
            outputOS = theOS;
        else {
            if (response == null)
                return;

            outputOS = response.getOutputStream();
        }
        // A null, empty or whitespace-only sheet name means no transformation: the XML is copied
        // as text/xml.
        if (xsltSheetName == null || xsltSheetName.trim().length() == 0) {
            if (response != null)
                response.setContentType("text/xml");
            XMLOperation.showXMLPlain(outputOS, xmlSource);
        } else {
            StreamResult xmlResult = new StreamResult(outputOS);
            // Do we want caching?
            boolean styleSheetCacheDisabled = Boolean.valueOf(
                    (String) request.getAttribute("XSLT_NO_CACHE")).booleanValue();
            Transformer transformer;
            // Boolean.valueOf is true only for the text "true" in any letter case, so a missing
            // XSLT_NO_CACHE attribute (null) or "yes" keeps caching on. The uncached path compiles
            // the sheet on every request and logs the compile time in milliseconds.
            if (styleSheetCacheDisabled) {
                Date initDate = new Date();
                transformer = theFactory.newTransformer(new StreamSource(xsltSheetName));
                Date finishDate = new Date();
                theLogger.logln(
                        "LOG_PERFORMANCE",
                        "Non cached transformer: ",
                        xsltSheetName,
                        " |",
                        Long.toString(finishDate.getTime() - initDate.getTime()));
            } else
                transformer = _getCachedTransformer(xsltSheetName, request, theContext, theLogger);
            // Add parameters
            if (preffixes != null) {
                // CUT_PREFFIX="true" strips the matched prefix from each parameter name before it
                // is passed to the stylesheet.
                boolean cutPreffixes = Boolean.valueOf(
                        (String) request.getAttribute("CUT_PREFFIX")).booleanValue();
                addParamsToTransformer(preffixes, cutPreffixes, theParameters, transformer);
            }
            // Force XML output method if requested by parameter or attribute
            boolean forceXMLresponse = Boolean.valueOf(request.getParameter("forceXMLResult")).booleanValue();
            // Either a "forceXMLResult" request parameter or a request attribute of the same name
            // set to "true" switches the output method to xml.
            forceXMLresponse = forceXMLresponse
                    || Boolean.valueOf((String) request.getAttribute("forceXMLResult")).booleanValue();
            if (forceXMLresponse)
                transformer.setOutputProperty("method", "xml");
            // Set the output mime type
            if (response != null) {
                // Read after any forced method change, so the stylesheet's declared media-type (or
                // text/html when it declares none) sets the response content type.
                String mediaType = transformer.getOutputProperties().getProperty("media-type");
                if (mediaType != null)
                    response.setContentType(mediaType);
                else
                    response.setContentType("text/html");
            }
            Date initDate = new Date();
            try {
                transformer.transform(xmlSource, xmlResult);
            } catch (TransformerException e) {
                throw e;
            } finally {
                // Runs whether or not the transform threw. Passing null to setOutputProperties
                // resets the properties to the stylesheet's own, so a forced xml method does not
                // stay on a transformer that is later reused. The transformer is then handed back
                // to the pool.
                if (forceXMLresponse)
                    transformer.setOutputProperties(null);
                _returnCachedTransformer(xsltSheetName, theContext, transformer, theLogger);
            }
            Date finishDate = new Date();
            theLogger.logln(
                    "LOG_PERFORMANCE",
                    xsltSheetName,
                    " - transforming |",
                    Long.toString(finishDate.getTime() - initDate.getTime()));
        }
    }

    // Returns a XSLT Transformer from a XSL source retrieving the cached one in ServletContext
    // with name "XSLT_CACHE" if it is present
    private synchronized Transformer _getTransformer(
            String tempXsltSource,
            HttpServletRequest request,
            ServletContext theContext,
            Logger theLogger) throws OperationException {
        Templates theTemplates = null;
        try {
            // The Templates map lives in the ServletContext under "XSLT_CACHE" and is created on
            // first use. Because the method is synchronized on this loader, that lazy creation and
            // the map updates do not race between requests using the same loader.
            Map templatesCache = (Map) theContext.getAttribute("XSLT_CACHE");
            if (templatesCache == null) {
                templatesCache = new HashMap();
                theContext.setAttribute("XSLT_CACHE", templatesCache);
            }
            // A "refreshXSLT" request parameter with any value skips the cached entry, so the
            // sheet is recompiled and the map entry replaced.
            if (templatesCache.containsKey(tempXsltSource) && request.getParameter("refreshXSLT") == null) {
                SoftReference reference = (SoftReference) templatesCache.get(tempXsltSource);
                // Entries are SoftReferences, so the garbage collector may clear them under memory
                // pressure. A cleared reference gives null and falls through to recompilation.
                theTemplates = (Templates) reference.get();
                if (theTemplates != null)
                    theLogger.logln("LOG_PERFORMANCE", tempXsltSource, "| FROM-CACHE");
            }
            if (theTemplates == null) {
                Date initDate = new Date();
                theTemplates = theFactory.newTemplates(new StreamSource(tempXsltSource));
                Date finishDate = new Date();
                theLogger.logln(
                        "LOG_PERFORMANCE",
                        tempXsltSource,
                        " - template |",
                        Long.toString(finishDate.getTime() - initDate.getTime()));
                templatesCache.put(tempXsltSource, new SoftReference(theTemplates));
            }
            Date initDate = new Date();
            // Templates are compiled once and shared, but each call builds its own Transformer
            // from them, because a Transformer must not be used by two threads at once.
            Transformer aTransformer = theTemplates.newTransformer();
            Date finishDate = new Date();
            theLogger.logln(
                    "LOG_PERFORMANCE",
                    tempXsltSource,
                    " - transformer |",
                    Long.toString(finishDate.getTime() - initDate.getTime()));
            return aTransformer;
        } catch (TransformerException e) {
            throw new OperationException("Error compiling XSL sheet: " + e.getMessage(), e);
        }
    }

    /**
     * Picks the cache strategy for this request. The size comes from the request attribute
     * XSLT_CACHE_SIZE, which must be an Integer, or defaults to
     * XMLOperation.XSLT_CACHE_SIZE_DEFAULT.
     */
    private Transformer _getCachedTransformer(
            String tempXsltSource,
            HttpServletRequest request,
            ServletContext theContext,
            Logger theLogger) throws OperationException {
        Transformer theTransformer = null;
        TransformerCache aTransformerCache = (TransformerCache) theContext.getAttribute("ADVANCED_XSLT_CACHE");
        Integer xsltCacheSize = (Integer) request.getAttribute("XSLT_CACHE_SIZE");
        int theSize = XMLOperation.XSLT_CACHE_SIZE_DEFAULT;
        if (xsltCacheSize != null)
            theSize = xsltCacheSize.intValue();
        // A size of 0 bypasses the pool and uses the Templates map in _getTransformer. Any other
        // size creates the context's TransformerCache on first use or resizes the existing one to
        // the value from this request.
        if (theSize != 0) {
            if (aTransformerCache == null) {
                aTransformerCache = new TransformerCache(theFactory, theSize);
                theContext.setAttribute("ADVANCED_XSLT_CACHE", aTransformerCache);
            } else
                aTransformerCache.setMaxTransformers(theSize);
            theTransformer = aTransformerCache.getTransformer(tempXsltSource, request, theLogger);
        } else
            theTransformer = _getTransformer(tempXsltSource, request, theContext, theLogger);
        return theTransformer;
    }

    private void _returnCachedTransformer(
            String tempXsltSource,
            ServletContext theContext,
            Transformer transformer,
            Logger theLogger) {
        // Only when an ADVANCED_XSLT_CACHE exists in the context does the transformer go back to
        // it; otherwise it is simply dropped.
        TransformerCache aTransformerCache = (TransformerCache) theContext.getAttribute("ADVANCED_XSLT_CACHE");
        if (aTransformerCache != null)
            aTransformerCache.giveBackTransformer(tempXsltSource, transformer, theLogger);
    }

    /**
     * Clears old parameters first, so a pooled transformer does not carry values from an earlier
     * request. Then each non-null parameter is copied once for every prefix its name starts with.
     * Example: prefixes {"xsl_"}, cutPreffixes true, entry xsl_title="Home" → stylesheet parameter
     * title="Home".
     */
    void addParamsToTransformer(
            String[] prefixesArray,
            boolean cutPreffixes,
            Map theParameters,
            Transformer transformer) {
        // Clear parameters from former running
        transformer.clearParameters();
        // Returning after clearParameters still leaves the transformer with no parameters when
        // either input is null.
        if (prefixesArray == null || theParameters == null) return;
        Iterator paramList = theParameters.entrySet().iterator();
        for (; paramList.hasNext();) {
            Map.Entry paramListEntry = (Map.Entry) paramList.next();
            String paramName = (String) paramListEntry.getKey();
            Object paramValue = paramListEntry.getValue();
            for (int p = 0; p < prefixesArray.length; p++) {
                if (paramName.startsWith(prefixesArray[p]) && paramValue != null) {
                    String passedName;
                    if (cutPreffixes)
                        passedName = paramName.substring(prefixesArray[p].length());
                    else
                        passedName = paramName;
                    // A String[] contributes only its first element, and an empty array
                    // contributes nothing. Values of any other type are skipped silently.
                    if (paramValue instanceof String)
                        transformer.setParameter(passedName, (String) paramValue);
                    else if (paramValue instanceof String[]) {
                        String[] values = (String[]) paramValue;
                        if (values.length > 0)
                            transformer.setParameter(passedName, values[0]);
                    }
                }
            }
        }
    }
}
