package org.daltetix.security;

import java.util.Date;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.daltetix.AbstractElement;
import org.daltetix.AbstractElementException;
import org.daltetix.ApplElement;
import org.daltetix.SecurityModelDescriptor;
import org.daltetix.log.Logger;

/**
 * Superclass for security models
 * 
 */
public abstract class SecurityModel extends ApplElement {
    /**
     * Package-private and set by getSecurityModel after the instance is created, so it stays null
     * for instances built any other way.
     */
    SecurityModelDescriptor smDescriptor;    
    
    /**
     * Property indicating if the security model permits access from unauthenticated clients
     */
    public static final String ANONYMOUS_ACCESS_ALLOWED_PROPERTY = "ANONYMOUS_ACCESS_ALLOWED";
    
    /**
     * Creates the SecurityModel denoted by the given descriptor.
     * @param theDescriptor
     * @param theLogger
     * @return the SecurityModel instance
     * @throws AbstractElementException
     */
    public static SecurityModel getSecurityModel(
    		SecurityModelDescriptor theDescriptor,
    		Logger theLogger) throws AbstractElementException {
    	// Establish the init properties
    	Properties smProperties = AbstractElement.prepareProperties(
    			theDescriptor.getPropertyFileName(),
    			theDescriptor.getInitProperties());
    	// Retrieve an instance the SecurityModel denoted by the Descriptor
    	SecurityModel theSM = (SecurityModel) AbstractElement.getAbstractElement(
        		theDescriptor, smProperties, SecurityModel.class, theLogger);
    
    	// Set the SecurityModel and its Descriptor
    	theSM.smDescriptor = theDescriptor;
	
    	// Require authentication if this Security Model
    	// is not transparent
    	if (!(TransparentSecurityModel.class.isInstance(theSM))) {
    		// Every model that is not a TransparentSecurityModel or a subclass of one forces the
    		// descriptor's transparent flag to false. This changes the caller's descriptor object
    		// itself.
    		theSM.smDescriptor.setTransparent(false);
    	}
    	return theSM;
    }

    /**
     *@return smDescriptor.
     */    
    protected final SecurityModelDescriptor getDescriptor(){
    	// Returns null unless the instance came from getSecurityModel.
    	return smDescriptor;
    }
    
    public abstract AccessControlList getACL(ServletContext ctx, Domain domain);
    
    public abstract Domain[] getDomains(ServletContext ctx);
    
    /**
     * Lets callers decide whether domains or ACLs read earlier are out of date.
     */
    public abstract boolean hasBeenUpdatedSince(ServletContext ctx, Date d);
    
}
