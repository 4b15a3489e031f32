package org.daltetix;

import java.io.Serializable;
import java.util.List;

import org.w3c.dom.Element;

/**
 * The SECURITY element of a WAD: AUTHENTICATION_MODE, REALM, PROXIED, a SECURITYMODEL and a
 * SECURITYPOLICY. A WAD without it has an empty one, with no model and no policy.
 */
public class SecurityDescriptor implements Serializable {

    private static final long serialVersionUID = 7216232964584870716L;

    private SecurityModelDescriptor theSMDescriptor=null;
    private SecurityPolicyDescriptor theSPDescriptor=null;
    private Constants.AuthMode authenticationMode=null;
    private String securityRealm=null;
    private boolean proxied=false;

    public SecurityDescriptor() {
    }

    public SecurityDescriptor(Element e,String baseDir) throws AbstractElementException {
        authenticationMode=Constants.AuthMode.getFromName(e.getAttribute("AUTHENTICATION_MODE"));
        if (authenticationMode==null)
            throw new AbstractElementException("Unknown AUTHENTICATION_MODE:"+e.getAttribute("AUTHENTICATION_MODE"));
        securityRealm=e.getAttribute("REALM");
        proxied=Boolean.valueOf(e.getAttribute("PROXIED")).booleanValue();
        List list=AbstractElementDescriptor.getChildElements(e,"SECURITYMODEL");
        if (list.size()>0)
            theSMDescriptor=new SecurityModelDescriptor((Element)list.get(0),baseDir);
        list=AbstractElementDescriptor.getChildElements(e,"SECURITYPOLICY");
        if (list.size()>0)
            theSPDescriptor=new SecurityPolicyDescriptor((Element)list.get(0),baseDir);
    }

    public SecurityModelDescriptor getSMDescriptor() {
        return theSMDescriptor;
    }

    public SecurityPolicyDescriptor getSPDescriptor() {
        return theSPDescriptor;
    }

    public Constants.AuthMode getAuthenticationMode() {
        return authenticationMode;
    }

    /** Whether a proxy stands in front, so that the last address of X-Forwarded-For is the client's. */
    public boolean isProxied() {
        return proxied;
    }

    public String getSecurityRealm() {
        return securityRealm;
    }
}
