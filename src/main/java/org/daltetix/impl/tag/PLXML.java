/*
 * Gathers parameters while the tag body runs and makes the call at the end tag. doStartTag empties
 * the map, and PLXMLParam children fill it through addParam as the body is evaluated. doEndTag
 * builds the environment from the request, calls PLSQLCall with source and both maps, and writes
 * the returned bytes into the page.
 */
package org.daltetix.impl.tag;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.daltetix.util.db.PLSQLCall;

/**
 * Writes into the page the XML of a <code>plsql://POOL/pkg.proc?prefix1;prefix2</code> call
 * (attribute "source"). Its PLXMLParam children give the parameters; "cutPreffix" removes the
 * prefix from their names. The client's address, host, user and scheme go as environment.
 */
public class PLXML extends BodyTagSupport {
    static final long serialVersionUID = 1001L;

    private String source;

    private String cutPreffix;

    /**
     * Shared by doStartTag, addParam and doEndTag of the same tag use.
     */
    private Map theParameters = new HashMap();

    public int doStartTag() throws JspException {
        // JSP containers may reuse tag handler instances, so clearing stops parameters from a
        // previous use from reaching this call.
        theParameters.clear();
        // Buffering the body lets the child tags run and add their parameters before doEndTag.
        return EVAL_BODY_BUFFERED;
    }

    public int doEndTag() throws JspException {
        HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
        Map theEnvironment = new HashMap();
        theEnvironment.put("REMOTE_ADDR", request.getRemoteAddr());
        theEnvironment.put("REMOTE_HOST", request.getRemoteHost());
        theEnvironment.put("REMOTE_USER", request.getRemoteUser());
        theEnvironment.put("SCHEME", request.getScheme());
        try {
            byte[] xml = PLSQLCall.performPLSQLCall(pageContext.getServletContext(), source,
                    Boolean.valueOf(cutPreffix).booleanValue(), theParameters, theEnvironment);
            // The bytes are turned into text with the platform's default charset.
            pageContext.getOut().write(new String(xml));
        } catch (IOException e) {
            throw new JspException("Error calling " + source + ": " + e.getMessage(), e);
        }
        return EVAL_PAGE;
    }

    public void addParam(String name, String value) {
        theParameters.put(name, value);
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setCutPreffix(String cutPreffix) {
        this.cutPreffix = cutPreffix;
    }
}
