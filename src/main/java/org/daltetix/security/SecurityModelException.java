/*
 * Checked exception carrying only a message; SecurityModelNotActivatedException extends it.
 */
package org.daltetix.security;

public class SecurityModelException extends Exception {
	private static final long serialVersionUID = -3785169694371916084L;

	public SecurityModelException(String msg) {
        super(msg);
    }
}
