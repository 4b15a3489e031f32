/*
 * Buffers its body, then, depending on request parameters, request attributes and tag attributes,
 * either transforms the body as XML with a stylesheet, passes it to a PostProcessInterface class,
 * or echoes it raw as XML or plain text. The stylesheet name first goes through getXsltName, which
 * applies a request override, localisation through the request's descriptor and path resolution.
 * processXML then either compiles that stylesheet for the one request or gets it from
 * _getTemplates. _getTemplates keeps compiled Templates in an application-scope map of soft
 * references that all requests share. The container must call setPageContext before doAfterBody,
 * because every step reads the request, response and application from it.
 */
package org.daltetix.impl.tag;

import java.io.File;
import java.io.StringReader;
import java.lang.ref.SoftReference;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.daltetix.OperationDescriptor;
import org.daltetix.OperationException;
import org.daltetix.log.Logger;
import org.daltetix.util.HttpUtil;

/**
 * Custom XSL Evaluation Tag This tag will use the transform sheet name defined
 * in the "xsltSheetName" attribute of this tag and apply it to the value of the
 * body.
 *
 */
public class XSLEval extends BodyTagSupport {
    /** application attribute name, holding the template cache */
    public static final String XSLT_CACHE_TAG = "XSLT_CACHE";

    /**
     * Request attribute whose value, when present, replaces the sheet name given on the tag before
     * localisation and path resolution.
     */
    public static final String XSLT_SOURCE_TAG = "XSLT_SOURCE";

    /**
     * Request attribute that, when "true", makes processXML compile the stylesheet for this
     * request instead of using the shared cache; processXML spells out the same string literally.
     */
    public static final String XSLT_NO_CACHE_TAG = "XSLT_NO_CACHE";

    /**
     * Request parameter that, when "true", makes _getTemplates skip the cached entry, recompile
     * the stylesheet and overwrite the cache slot.
     */
    public static final String XSLT_REFRESH_PARAM = "refreshXSLT";

    static final long serialVersionUID = 1001L;

    /**
     * Set by setPageContext; doAfterBody and the helpers read the request, response and servlet
     * context from it.
     */
    private PageContext pageContext;

    private Tag parent;

    /**
     * Sheet name from the tag attribute; it is only the starting point for getXsltName.
     */
    private String xsltSheetName;

    /**
     * Fully qualified name of a PostProcessInterface class; null or blank means the built-in
     * transform is used.
     */
    private String postProcess;

    /**
     * showXML and showTXT are read with Boolean.valueOf, so only "true" in any letter case
     * switches them on; null or any other text means off.
     */
    private String showXML;

    private String showTXT;

    /**
     * Constructor Creates a new instance of XSLEval
     */
    public XSLEval() {
    }

    /**
     * Start custom tag
     *
     * @return EVAL_BODY_BUFFERED
     * @throws JspException
     *             Thrown if there is an error with the jsp code Handle the start
     *             tag.
     */
    public int doStartTag() throws JspException {
        // Buffering the body lets doAfterBody read it whole from bodyContent.
        return EVAL_BODY_BUFFERED;
    }


    public int doAfterBody() throws JspException {
        // Stays false unless a post-processor handles the body; while false, the stylesheet
        // transform runs.
        boolean procesado = false;

        // Any show flag, whether a request parameter or a tag attribute, takes effect only when
        // the request attribute XML_ALLOW_SHOW is "true"; otherwise the final else prints a notice
        // instead of the body.
        HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();

        // showing the raw source is only done if it is allowed
        if ((!Boolean.valueOf(request.getParameter("showXMLSource")) && !Boolean.valueOf(showXML)
                && !Boolean.valueOf(request.getParameter("showTXTSource")) && !Boolean.valueOf(showTXT))
                || Boolean.valueOf((String) request.getAttribute("XML_ALLOW_SHOW"))) {
            // if I am asked to, just write out the raw XML or text data
            if ((!Boolean.valueOf(request.getParameter("showXMLSource")) && !Boolean.valueOf(showXML))) {
                // The XML flag is checked first, so when both flags are set the raw XML branch
                // wins: showXMLSource=true together with showTXTSource=true serves text/xml.
                if (!Boolean.valueOf(request.getParameter("showTXTSource")) && !Boolean.valueOf(showTXT)) {
                    // if postProcess is set, I have to post process the XML file with the interface
                    procesado = false;

                    // A class name made only of whitespace counts as unset.
                    if ((postProcess != null) && (postProcess.trim().length() > 0)) {
                        try {
                            // The class is loaded and instantiated on every evaluation of the tag,
                            // so it needs a public no-argument constructor.
                            Class theClass = Class.forName(postProcess);
                            Object theInstance = theClass.newInstance();
                            // An instance that does not implement PostProcessInterface is dropped
                            // without notice, and the transform runs instead.
                            if (PostProcessInterface.class.isInstance(theInstance)) {
                                PostProcessInterface theInterface = (PostProcessInterface) theInstance;

                                // Whatever boolean the post-processor returns, the built-in
                                // transform is skipped once it returns; a JspException it throws
                                // propagates.
                                theInterface.processXML(pageContext, bodyContent);
                                procesado = true;
                            }
                        } catch (ClassNotFoundException e) {
                            // Load and instantiation failures are only printed; procesado stays
                            // false, so the body still gets the default transform.
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (InstantiationException e) {
                            e.printStackTrace();
                        }
                    }

                    if (!procesado) {
                        processXML();
                    }
                } else {
                    try {
                        JspWriter theJW = bodyContent.getEnclosingWriter();

                        // The content type is set before the body is written, so the raw body is
                        // served as plain text.
                        pageContext.getResponse().setContentType("text/plain");

                        bodyContent.writeOut(theJW);
                    } catch (Exception e) {
                        throw new JspException("Exception Error: " + e.getMessage(), e);
                    }
                }
            } else {
                try {
                    JspWriter theJW = bodyContent.getEnclosingWriter();

                    // Same as the text branch, except that the body is served as XML.
                    pageContext.getResponse().setContentType("text/xml");

                    bodyContent.writeOut(theJW);
                } catch (Exception e) {
                    throw new JspException("Exception Error: " + e.getMessage(), e);
                }
            }
        } else {
            // disallow XML display
            try {
                // The notice goes to the enclosing writer, so it appears in the page where the
                // body would have been written.
                bodyContent.getEnclosingWriter().println("XML display disallowed");
            } catch (Exception e) {
                throw new JspException("Exception Error: " + e.getMessage(), e);
            }
        }

        return EVAL_PAGE;
    }

    public void setPageContext(PageContext pageContext) {
        this.pageContext = pageContext;
    }

    public void setParent(Tag parent) {
        this.parent = parent;
    }

    public Tag getParent() {
        return this.parent;
    }

    /**
     * Property setters and getters
     */
    public void setxsltSheetName(String xsltSheetName) {
        // Each attribute has a lower-case and a camel-case setter, and both setters of a pair
        // assign the same field.
        this.xsltSheetName = xsltSheetName;
    }

    public void setshowXML(String showXML) {
        this.showXML = showXML;
    }

    public void setshowTXT(String showTXT) {
        this.showTXT = showTXT;
    }

    public void setpostProcess(String postProcess) {
        this.postProcess = postProcess;
    }

    public void setXsltSheetName(String xsltSheetName) {
        this.xsltSheetName = xsltSheetName;
    }

    public void setShowXML(String showXML) {
        this.showXML = showXML;
    }

    public void setShowTXT(String showTXT) {
        this.showTXT = showTXT;
    }

    public void setPostProcess(String postProcess) {
        this.postProcess = postProcess;
    }

    /** Methods from the tag */

    public void release() {
    }

    /**
     * get a Templates object Get the compiled template from the application cache,
     * the cache is only refreshed manually through the refreshXSLT request
     * parameter
     */
    private synchronized Templates _getTemplates(String xsltSheetName, HttpServletRequest request,
            ServletContext theContext, Logger theLogger) throws OperationException {
        Templates theTemplates = null;

        try {
            // The cache is stored in application scope, so every request and tag instance shares
            // it; keys are resolved sheet names and values are SoftReferences to compiled
            // Templates.
            Map templatesCache = (Map) theContext.getAttribute(XSLT_CACHE_TAG);

            // The first call creates the map; Hashtable synchronises each individual get and put.
            if (templatesCache == null) {
                templatesCache = new Hashtable();

                theContext.setAttribute(XSLT_CACHE_TAG, templatesCache);
            }

            // A cached entry is used only when refreshXSLT is not "true"; with that parameter set,
            // the lookup is skipped and the sheet is recompiled.
            if (templatesCache.containsKey(xsltSheetName) && !Boolean.valueOf(request.getParameter(XSLT_REFRESH_PARAM))) {
                SoftReference reference = (SoftReference) templatesCache.get(xsltSheetName);

                // The garbage collector may clear a soft reference under memory pressure, which
                // gives null here and leads to recompilation below.
                theTemplates = (Templates) reference.get();

                if ((theTemplates != null) && (theLogger != null) && theLogger.checkLog("LOG_PERFORMANCE")) {
                    theLogger.logln("LOG_PERFORMANCE", xsltSheetName + "| " + "FROM-CACHE");
                }
            }

            // Reached on the first use of a name, on a refresh request, or after a reference has
            // been cleared.
            if (theTemplates == null) {
                Date initDate = new Date();

                TransformerFactory theFactory = TransformerFactory.newInstance();

                // The name is used as a system id, so it may be a file path or a URL, as returned
                // by getXsltName.
                theTemplates = theFactory.newTemplates(new StreamSource(xsltSheetName));

                if ((theLogger != null) && theLogger.checkLog("LOG_PERFORMANCE")) {
                    Date finishDate = new Date();

                    // Logs the compile time in milliseconds, for example "/WEB-INF/a.xsl|42".
                    theLogger.logln("LOG_PERFORMANCE", xsltSheetName + "|" + (finishDate.getTime() - initDate.getTime()));
                }

                // Replaces any stale or cleared entry under the same key.
                templatesCache.put(xsltSheetName, new SoftReference(theTemplates));
            }

            return theTemplates;
        } catch (TransformerException e) {
            // Compile errors surface as OperationException, which processXML wraps in a
            // JspException.
            throw new OperationException("Error compiling XSL sheet: " + e.getMessage(), e);
        }
    }

    public void processXML() throws JspException {
        try {
            // The logger comes from application scope, or from the request if it is not there; it
            // may still be null, and each use checks for that.
            Logger theLogger = (Logger) pageContext.getServletContext().getAttribute("theLogger");

            if (theLogger == null) {
                theLogger = (Logger) pageContext.getRequest().getAttribute("theLogger");
            }

            // With no buffered body, nothing is transformed and nothing is written.
            if (bodyContent != null) {
                // The result goes to the writer that encloses the body buffer, that is, to the
                // page output around the tag.
                StreamResult xmlResult = new StreamResult(bodyContent.getEnclosingWriter());

                Transformer transformer;

                // Only the string "true", in any letter case, disables the cache.
                boolean styleSheetCacheDisabled = Boolean.valueOf((String) pageContext.getRequest().getAttribute(
                        "XSLT_NO_CACHE"));

                TransformerFactory theFactory = TransformerFactory.newInstance();

                String theXSLTName = getXsltName(xsltSheetName, theLogger);

                /* if the XSLT_NO_CACHE request attribute is set, compile the stylesheet without the cache */
                if (styleSheetCacheDisabled) {
                    // This path compiles the sheet for this request only and leaves the shared
                    // cache untouched.
                    transformer = theFactory.newTransformer(new StreamSource(theXSLTName));
                } else {
                    Templates theTemplates = _getTemplates(theXSLTName, (HttpServletRequest) pageContext.getRequest(),
                            pageContext.getServletContext(), theLogger);

                    // The Templates object is shared, but each call gets its own Transformer,
                    // because a JAXP Transformer is not meant for concurrent use.
                    transformer = theTemplates.newTransformer();
                }

                // A media-type declared in the sheet's xsl:output element sets the response
                // content type; without one, the response is text/html.
                String mediaType = transformer.getOutputProperties().getProperty(OutputKeys.MEDIA_TYPE);

                if (mediaType != null) {
                    pageContext.getResponse().setContentType(mediaType);
                } else {
                    pageContext.getResponse().setContentType("text/html");
                }

                Date initDate = new Date();

                // The body is trimmed because an XML declaration must come first in a document,
                // and leading whitespace from the JSP would make parsing fail.
                transformer.transform(new StreamSource(new StringReader(bodyContent.getString().trim())), xmlResult);

                if ((theLogger != null) && theLogger.checkLog("LOG_PERFORMANCE")) {
                    Date finishDate = new Date();

                    // Logs the servlet path and the transform time in milliseconds.
                    theLogger.logln("LOG_PERFORMANCE", "Transforming: "
                            + ((HttpServletRequest) pageContext.getRequest()).getServletPath() + " |"
                            + (finishDate.getTime() - initDate.getTime()));
                }
            }
        } catch (TransformerException se) {
            throw new JspException("TransformerException Error: " + se.getMessage(), se);
        } catch (Exception e) {
            // Other failures, including an OperationException from _getTemplates, are wrapped with
            // their cause but without their message text.
            throw new JspException("Exception Error: ", e);
        }
    }

    /**
     * Get the XSL name, it is done like this so if it is a different language it
     * can be added to the stylesheet bit
     */
    String getXsltName(String xsltSheetName, Logger theLogger) {
        // The name is resolved in this order: tag attribute, then the XSLT_SOURCE override, then
        // the localised name, then path resolution.
        String tempXsltSource = xsltSheetName;

        /* if XSLT_SOURCE attribute was set, try to get it to the name of the stylesheet to be used */
        if (pageContext.getRequest().getAttribute(XSLT_SOURCE_TAG) != null) {
            try {
                // A value that is not a String fails the cast here; the error is printed and the
                // name from the tag is kept.
                tempXsltSource = (String) pageContext.getRequest().getAttribute(XSLT_SOURCE_TAG);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        OperationDescriptor theDescriptor = (OperationDescriptor) pageContext.getRequest().getAttribute("theDescriptor");

        String tempString = null;

        if (theDescriptor != null) {
            // Looks up the name in the descriptor's international and browser settings for this
            // request, creating a session if none exists; a null result keeps the current name.
            tempString = HttpUtil.getInternationalProp(theDescriptor.getInternationalConfig(),
                    theDescriptor.getDefaultLanguage(), theDescriptor.getDefaultCountry(),
                    theDescriptor.getBrowserConfig(), theDescriptor.getBrowserSuffixes(),
                    ((HttpServletRequest) pageContext.getRequest()).getSession(true),
                    (HttpServletRequest) pageContext.getRequest(), tempXsltSource, theLogger);

            if (tempString != null) {
                tempXsltSource = tempString;
            }

            // A blank name skips path resolution and is returned as it is.
            if ((tempXsltSource != null) && (tempXsltSource.trim().length() > 0)) {
                tempXsltSource = theDescriptor.getRelativePath(tempXsltSource, true);
            }
        } else {
            // Without a descriptor, relative names that are not http(s) URLs resolve under /WEB-INF/.
            // For example, "a.xsl" becomes "<webroot>/WEB-INF/a.xsl".
            if (!tempXsltSource.startsWith("http://") && !tempXsltSource.startsWith("https://") && !new File(tempXsltSource).isAbsolute()) {
                tempXsltSource = new File(pageContext.getServletContext().getRealPath("/WEB-INF/"), tempXsltSource).getAbsolutePath();
            }
        }

        // The result is both the compile source and the cache key in _getTemplates, so tags whose
        // names resolve to the same path share one cache entry.
        return tempXsltSource;
    }
}
