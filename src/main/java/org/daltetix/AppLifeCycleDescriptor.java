package org.daltetix;

import org.w3c.dom.Element;

/**
 * The LIFECYCLE element of a WAD. Without it the class name is null and there is no life cycle.
 */
public class AppLifeCycleDescriptor extends AbstractElementDescriptor {

    private static final long serialVersionUID = -4425530006522003463L;

    public AppLifeCycleDescriptor(String baseDir) {
        super(null,baseDir,null,null);
    }

    public AppLifeCycleDescriptor(Element e,String baseDir) throws AbstractElementException {
        super(e,baseDir,"LIFECYCLE");
    }
}
