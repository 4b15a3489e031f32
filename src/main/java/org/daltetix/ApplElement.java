package org.daltetix;

import javax.servlet.ServletContext;

/**
 * An element that lives as long as its application: activated when the application starts and
 * deactivated when it stops.
 */
public abstract class ApplElement extends AbstractElement {

    private static final long serialVersionUID = 1964373432917414178L;

    private boolean activated=false;

    public void activate(ServletContext theContext) throws NotCoherentPropertiesException {
        activated=true;
    }

    public void deactivate() {
        activated=false;
    }

    public boolean isActivated() {
        return activated;
    }
}
