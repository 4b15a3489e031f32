package org.daltetix;

import org.w3c.dom.Element;

/**
 * The SECURITYMODEL element of a SECURITY element. DYNAMIC="true" is for models that check the
 * password themselves (DynamicSecurityModel), TRANSPARENT="true" for transparent ones.
 */
public class SecurityModelDescriptor extends AbstractElementDescriptor {

    private static final long serialVersionUID = -1410785806018467127L;

    private boolean dynamic;
    private boolean transparent;

    public SecurityModelDescriptor(Element e,String baseDir) throws AbstractElementException {
        super(e,baseDir,"SECURITYMODEL");
        dynamic=Boolean.valueOf(e.getAttribute("DYNAMIC")).booleanValue();
        transparent=Boolean.valueOf(e.getAttribute("TRANSPARENT")).booleanValue();
    }

    public boolean isDynamic() {
        return dynamic;
    }

    public boolean isTransparent() {
        return transparent;
    }

    public void setTransparent(boolean transparent) {
        this.transparent=transparent;
    }
}
