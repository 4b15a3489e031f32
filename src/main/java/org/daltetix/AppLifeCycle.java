/*
 * Builds an application's life cycle object from its descriptor and declares the three hooks that
 * object must supply. getAppLifeCycle merges the descriptor's property file with its init
 * properties, then has the base class load the named class and check that it is an AppLifeCycle.
 */
package org.daltetix;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.daltetix.log.Logger;

/**
 * The hooks of an application's life cycle, in the class that the WAD's LIFECYCLE element names.
 */
public abstract class AppLifeCycle extends AbstractElement {

    private static final long serialVersionUID = -3297707744637716521L;

    public static AppLifeCycle getAppLifeCycle(AppLifeCycleDescriptor theDescriptor,Logger theLogger)
            throws AbstractElementException {
        // A missing or unreadable property file, or a class that cannot be loaded or is not an
        // AppLifeCycle, ends in AbstractElementException.
        return (AppLifeCycle)AbstractElement.getAbstractElement(theDescriptor,
                AbstractElement.prepareProperties(theDescriptor.getPropertyFileName(),
                        theDescriptor.getInitProperties()),AppLifeCycle.class,theLogger);
    }

    public abstract void onApplicationStart(ServletContext theContext) throws ApplException;

    public abstract void onApplicationRequest(ServletContext theContext,HttpServletRequest theRequest)
            throws ApplException;

    public abstract void onApplicationStop(ServletContext theContext) throws ApplException;
}
