/*
 * Reads the attributes that every operation element shares. The base class has already read CLASS,
 * PROPERTY_FILE and the init parameters and checked the tag name. The descriptor keeps a link to
 * its application descriptor, and its default language and country getters fall back to that
 * application's values when the operation leaves them out. The constructor ends by rejecting an
 * element whose CLASS is blank.
 */
package org.daltetix;

import java.util.List;

import org.w3c.dom.Element;

/**
 * An operation element of a WAD. Attributes: NAME, CLASS, PROPERTY_FILE, SUFFIX and/or PREFIX
 * (how URLs reach it), GET, POST (allowed methods, true when absent), SSL_ENFORCED, PROTECT,
 * ACTION, DOMAIN, DEFAULT_LANGUAGE, DEFAULT_COUNTRY (the WAD's when absent),
 * INTERNATIONAL_CONFIG, BROWSER_CONFIG; BROWSER children (LANGUAGE, USER_AGENT, ACCEPT).
 */
public class BasicOperationDescriptor extends AbstractElementDescriptor {

    private static final long serialVersionUID = -2218096604981316096L;

    private ApplicationDescriptor theApplicationDescriptor;
    private String name;
    private String suffix;
    private String prefix;
    private boolean getable;
    private boolean postable;
    private boolean sslEnforced;
    private boolean secure;
    private String action;
    private String domain;
    private String defaultLanguage;
    private String defaultCountry;
    private String internationalConfig;
    private String browserConfig;
    private String[][] browserSuffixes;

    public BasicOperationDescriptor(Element e,String baseDir,String tagName,
            ApplicationDescriptor theApplicationDescriptor) throws AbstractElementException {
        super(e,baseDir,tagName);
        this.theApplicationDescriptor=theApplicationDescriptor;
        name=e.getAttribute("NAME");
        suffix=getAttribute(e,"SUFFIX");
        prefix=getAttribute(e,"PREFIX");
        // GET and POST default to allowed: only the text "false", in any case, turns them off. A
        // missing attribute, an empty value or "no" still allows the method.
        getable=!"false".equalsIgnoreCase(e.getAttribute("GET"));
        postable=!"false".equalsIgnoreCase(e.getAttribute("POST"));
        // SSL_ENFORCED and PROTECT work the other way round: only "true", in any case, turns them
        // on, and a missing attribute leaves them off.
        sslEnforced=Boolean.valueOf(e.getAttribute("SSL_ENFORCED")).booleanValue();
        secure=Boolean.valueOf(e.getAttribute("PROTECT")).booleanValue();
        action=getAttribute(e,"ACTION");
        domain=getAttribute(e,"DOMAIN");
        defaultLanguage=getAttribute(e,"DEFAULT_LANGUAGE");
        defaultCountry=getAttribute(e,"DEFAULT_COUNTRY");
        internationalConfig=getAttribute(e,"INTERNATIONAL_CONFIG");
        browserConfig=getAttribute(e,"BROWSER_CONFIG");
        List list=getChildElements(e,"BROWSER");
        // One row per BROWSER child, holding LANGUAGE, USER_AGENT and ACCEPT in that order; an
        // absent attribute is stored as an empty string.
        browserSuffixes=new String[list.size()][];
        for (int i=0;i<list.size();i++) {
            Element browser=(Element)list.get(i);
            browserSuffixes[i]=new String[]{browser.getAttribute("LANGUAGE"),
                browser.getAttribute("USER_AGENT"),browser.getAttribute("ACCEPT")};
        }
        // Checked after every attribute is read. The class name is the trimmed CLASS attribute, so
        // a missing or all-blank CLASS fails here with the operation's NAME in the message.
        if ((getClassName()==null)||(getClassName().length()==0))
            throw new AbstractElementException("The operation "+name+" names no CLASS");
    }

    public ApplicationDescriptor getApplicationDescriptor() {
        return theApplicationDescriptor;
    }

    public String getName() {
        return name;
    }

    public String getSuffix() {
        return suffix;
    }

    public String getPrefix() {
        return prefix;
    }

    public boolean isGetable() {
        return getable;
    }

    public boolean isPostable() {
        return postable;
    }

    public boolean isSSLEnforced() {
        return sslEnforced;
    }

    public boolean isSecure() {
        return secure;
    }

    public String getAction() {
        return action;
    }

    public String getDomain() {
        return domain;
    }

    /**
     * The operation's own DEFAULT_LANGUAGE wins; otherwise the WAD's value is returned, which may
     * itself be null.
     */
    public String getDefaultLanguage() {
        return (defaultLanguage!=null)?defaultLanguage:theApplicationDescriptor.getDefaultLanguage();
    }

    public String getDefaultCountry() {
        return (defaultCountry!=null)?defaultCountry:theApplicationDescriptor.getDefaultCountry();
    }

    public String getInternationalConfig() {
        return internationalConfig;
    }

    public String getBrowserConfig() {
        return browserConfig;
    }

    /**
     * The field itself is returned, so a caller that changes the array changes this descriptor.
     */
    public String[][] getBrowserSuffixes() {
        return browserSuffixes;
    }
}
