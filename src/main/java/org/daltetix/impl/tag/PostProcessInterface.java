/*
 * Hook that XSLEval loads by class name to handle its buffered body instead of running its own
 * XSLT transform.
 */
package org.daltetix.impl.tag;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;

public interface PostProcessInterface {
    public boolean processXML(PageContext context, BodyContent content) throws JspException;
}
