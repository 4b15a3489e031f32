package org.daltetix.impl.tag;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * This tag will store the name/value parameters defined in the attributes and
 * stored them in the PLXML tag parent
 * 
 */
public class PLXMLParam extends TagSupport {
    static final long serialVersionUID = 1001L;

    private PageContext pageContext;

    private Tag parent;

    private String name;

    private String value;

    /**
     * Constructor
     */
    public PLXMLParam() {
    }

    /**
     * Start custom tag
     * 
     * @return SKIP_BODY
     * @throws JspException
     *             Thrown if there is an error with the jsp code
     */
    public int doStartTag() throws JspException {
        PLXML parentCall;
        Tag myPLXMLParentTag;

        // This finds the nearest enclosing PLXML at any depth, not just the direct parent. If
        // there is none, the parameter is silently ignored.
        myPLXMLParentTag = findAncestorWithClass(this, PLXML.class);

        if (myPLXMLParentTag != null) {
            parentCall = (PLXML) myPLXMLParentTag;

            // An attribute that was not set is passed as null.
            parentCall.addParam(name, value);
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

    /**
     * Property setters and getters
     */
    public void setname(String name) {
        this.name = name;
    }

    public void setvalue(String value) {
        this.value = value;
    }

    public void release() {
    }

    public PageContext getPageContext() {
        return pageContext;
    }
}
