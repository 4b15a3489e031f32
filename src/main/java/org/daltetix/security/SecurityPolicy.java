package org.daltetix.security;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.daltetix.AbstractElement;
import org.daltetix.AbstractElementException;
import org.daltetix.ApplElement;
import org.daltetix.SecurityPolicyDescriptor;
import org.daltetix.log.Logger;

/**
 * Superclass for security policies
 * 
 */

public abstract class SecurityPolicy extends ApplElement implements
    org.daltetix.security.SecurityPolicyInterface {
	
	/**
	 * Set by getSecurityPolicy after the instance is created; null for instances built any other
	 * way.
	 */
	SecurityPolicyDescriptor spDescriptor;
	
	/**
     * Factory for SecurityPolicies. Creates the SecurityPolicy denoted by the given descriptor.
     * 
     * @param theDescriptor
     *            The descriptor of the SecurityPolicy to create.
     * @param theLogger
     *            The logger to pass to the created element.
     * @return SecurityPolicy
     * @throws AbstractElementException 
     */
    public static SecurityPolicy getSecurityPolicy(
    		SecurityPolicyDescriptor theDescriptor, 
    		Logger theLogger) 
    		throws AbstractElementException {
    	// Establish the init properties
    			Properties spProperties = AbstractElement.prepareProperties(
    					theDescriptor.getPropertyFileName(),
    					theDescriptor.getInitProperties());
    			// Retrieve an instance the SecurityPolicy denoted by the Descriptor
    			SecurityPolicy theSP = (SecurityPolicy) AbstractElement.getAbstractElement(
    		    		theDescriptor, spProperties, SecurityPolicy.class, theLogger);
    		    
    			// Set the SecurityPolicy and its Descriptor
    			theSP.spDescriptor = theDescriptor;
    	// Unlike getSecurityModel, nothing on the descriptor is changed here.
    	return theSP;
    }
    
    /**
     * Method to determine if the request is to be allowed. By default every request is allowed.
     * Subclasses of this class may override this method, in order to enforce additional checking
     * beyond the basic <code>Domain</code>-<code>Operation</code> model.
     * @param theServiceRequest
     * @param theRequest
     * @return boolean
     */
    public boolean grantPermission(ServiceRequest theServiceRequest, HttpServletRequest theRequest) {
    	// This two-argument overload is separate from the interface's one-argument
    	// grantPermission. Subclasses must still implement that one, and overriding only this one
    	// leaves it unchanged. The default grants every request.
    	return true;
    }
    
	/**
	 *@return spDescriptor.
	 */
	protected final SecurityPolicyDescriptor getDescriptor() {
		// Returns null unless the instance came from getSecurityPolicy.
		return this.spDescriptor;
	}	    
}
