/*
 * Reads UI_URL and ERROR_URL once, when the descriptor is built, and resolves them on every
 * request. Each getter passes the stored value through localise. Localise asks HttpUtil for a
 * language- or browser-specific variant, using this descriptor's configuration and the current
 * session and request.
 */
package org.daltetix;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.daltetix.log.Logger;
import org.daltetix.util.HttpUtil;
import org.w3c.dom.Element;

/**
 * An operation with pages of its own: UI_URL, the page it forwards to, and ERROR_URL, the page
 * shown when it fails. Both are localised through the operation's international and browser
 * configuration. The element is OPERATION.
 */
public class OperationDescriptor extends BasicOperationDescriptor {

    private static final long serialVersionUID = 4606391934850223166L;

    private String uiURL;
    private String errorURL;

    public OperationDescriptor(Element e,String baseDir,ApplicationDescriptor theApplicationDescriptor)
            throws AbstractElementException {
        // Subclasses such as XMLOperationDescriptor call the protected constructor with their own
        // tag name and inherit both URLs.
        this(e,baseDir,"OPERATION",theApplicationDescriptor);
    }

    protected OperationDescriptor(Element e,String baseDir,String tagName,
            ApplicationDescriptor theApplicationDescriptor) throws AbstractElementException {
        super(e,baseDir,tagName,theApplicationDescriptor);
        uiURL=getAttribute(e,"UI_URL");
        errorURL=getAttribute(e,"ERROR_URL");
    }

    public String getUiURL(HttpSession theSession,HttpServletRequest theRequest,Logger theLogger) {
        return localise(uiURL,theSession,theRequest,theLogger);
    }

    public String getOperationErrorURL(HttpSession theSession,HttpServletRequest theRequest,Logger theLogger) {
        return localise(errorURL,theSession,theRequest,theLogger);
    }

    private String localise(String url,HttpSession theSession,HttpServletRequest theRequest,Logger theLogger) {
        // A missing URL stays null, so that JSPOperation can tell that no page is configured.
        if (url==null)
            return null;
        // The configured value itself is the lookup key for the international property.
        String localised=HttpUtil.getInternationalProp(getInternationalConfig(),getDefaultLanguage(),
                getDefaultCountry(),getBrowserConfig(),getBrowserSuffixes(),theSession,theRequest,url,theLogger);
        // When no variant is found, the configured value is used as it is: a UI_URL of "/page.jsp"
        // with no matching property gives "/page.jsp".
        return (localised!=null)?localised:url;
    }
}
