/*
 * Signals an unactivated security model through a SecurityModelException subclass.
 */
package org.daltetix.security;

public class SecurityModelNotActivatedException extends SecurityModelException {
	private static final long serialVersionUID = -3953534774358168321L;

	public SecurityModelNotActivatedException(String msg) {
        // The fixed prefix always comes first; a null msg appends "null".
        super("SecurityModel has not been activated. " + msg);
    }
}
