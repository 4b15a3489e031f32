package org.daltetix.impl.tag;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;

/**
 * A post processor for XSLEval (postProcess="org.daltetix.impl.tag.EscapedXML"): the body is
 * written as text of the page, in a PRE element, instead of being transformed.
 */
public class EscapedXML implements PostProcessInterface {

    public boolean processXML(PageContext context,BodyContent content) throws JspException {
        try {
            content.getEnclosingWriter().print("<pre>"+content.getString().trim().replace("&","&amp;")
                    .replace("<","&lt;").replace(">","&gt;")+"</pre>");
            return true;
        } catch (IOException e) {
            throw new JspException("Error writing the XML: "+e.getMessage(),e);
        }
    }
}
