/*
 * Holds a SECURITYPOLICY element; the base descriptor does all the parsing, and this class only
 * fixes the tag name.
 */
package org.daltetix;

import org.w3c.dom.Element;

/**
 * The SECURITYPOLICY element of a SECURITY element.
 */
public class SecurityPolicyDescriptor extends AbstractElementDescriptor {

    private static final long serialVersionUID = 5023442318227396213L;

    public SecurityPolicyDescriptor(Element e,String baseDir) throws AbstractElementException {
        super(e,baseDir,"SECURITYPOLICY");
    }
}
