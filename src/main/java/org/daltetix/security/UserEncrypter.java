package org.daltetix.security;

/**
 * Implements a method to encrypt a password
 */
public interface UserEncrypter {

	/**
	 * Encrypts password before storing it in User object
	 * @param passwd passwd to encrypt
	 * @return the encrypted passwd
	 */
	public String encryptPassword(String passwd);
}
