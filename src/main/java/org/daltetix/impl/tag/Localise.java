package org.daltetix.impl.tag;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;

import org.daltetix.OperationDescriptor;
import org.daltetix.log.Logger;
import org.daltetix.util.HttpUtil;

/**
 * Custom Localisation Tag This tag will look up the localised value of its
 * body and either write it out or store it in the page attribute named by the
 * tag id.
 * 
 */
public class Localise extends BodyTagSupport {
    /**
     * Define a serialVersion UID, to ensure that this class is
     * firmly-identifiable when saving/reading it to/from X
     */
    private static final long serialVersionUID = 728510288438454054L;

    /**
     * doAfterBody reads this field rather than the inherited one, so setPageContext must have run
     * before the body is processed.
     */
    private PageContext pageContext;

    private Tag parent;

    /**
     * Store the string that needs to be localised this string is retrieved from
     * the tags body
     */
    private String toBeLocalised;

    /* the name of the bean that will be stored */
    private String varName = null;

    /**
     * Constructor Creates a new instance of Localise
     */
    public Localise() {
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
        return EVAL_BODY_BUFFERED;
    }

    public int doAfterBody() throws JspException {
        // The buffered body text is the lookup key, and it is also what gets output when no
        // localised value is found.
        toBeLocalised = bodyContent.getString();

        HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
        ServletContext theContext = pageContext.getServletContext();

        try {
            // Without a descriptor in the request, nothing is written or stored, so the body is
            // silently dropped.
            OperationDescriptor theDescriptor = (OperationDescriptor) request.getAttribute("theDescriptor");

            if (theDescriptor != null) {
                Logger theLogger = (Logger) theContext.getAttribute("theLogger");

                // getSession(true) creates a session if the request has none.
                String tempString = HttpUtil.getInternationalProp(theDescriptor.getInternationalConfig(), theDescriptor.getDefaultLanguage(), theDescriptor.getDefaultCountry(), theDescriptor.getBrowserConfig(), theDescriptor.getBrowserSuffixes(), request.getSession(true), request, toBeLocalised, theLogger);

                JspWriter theJW = bodyContent.getEnclosingWriter();

                if (tempString != null) {
                    toBeLocalised = tempString;
                }

                // When the tag has an id, the value goes into a page attribute of that name and
                // nothing is printed.
                if (getId() != null) {
                    pageContext.setAttribute(getId(), toBeLocalised);
                } else {
                    theJW.println(toBeLocalised);
                }
            }
        } catch (Exception e) {
            // Any failure, including one from the lookup, is rethrown as a JspException that keeps
            // the cause.
            throw new JspException("Exception Error: " + e.getMessage(), e);
        }

        return SKIP_BODY;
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

    /** Methods from the tag */

    public void setvarName(String varName) {
        this.varName = varName;
    }

    public String getVarName() {
        return varName;
    }

    public void release() {
    }
}
