/*
 * Represents an account by name, with its password kept as a SHA digest held in a String, plus a
 * timeout, a description and a flag for multiple access. Identity rests on the name alone, because
 * equals and hashCode ignore every other field. Users with the same name therefore collide in
 * hash-based collections. checkPassword compares two stored digests, so both users must come from
 * the hashing constructor.
 */
package org.daltetix.security;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.daltetix.LEAFManager;

public class User implements Serializable{

	private static final long serialVersionUID = -8011999851912095645L;
	public static final User AnonymousUser=new User("ANONYMOUS","",0,"The anonymous user",true);
    
    private String name;
    private String password;
    private long timeout;
    private String description;
   	private boolean allowsMultipleAccess;
    
    /**
     * Both sides already hold digests, so a plain string compare suffices; a null password matches
     * only another null password.
     */
    public boolean checkPassword(User theUser) {
    	if(password==null)
    		return(theUser.password==null);
    	else
    		return(password.equals(theUser.password));
    }
    public boolean equals(Object obj) {
        // Subclasses also pass the isAssignableFrom test; only the names are compared.
        if ((obj != null) && User.class.isAssignableFrom(obj.getClass())) {
            User tempUser = (User)obj;
            return this.getName().equals(tempUser.getName());
        }
        return false;
    }

    /**
     * Getter for property allowsMultipleAccess.
     * @return Value of property allowsMultipleAccess.
     *  
     */
    public boolean getAllowsMultipleAccess() {
        return allowsMultipleAccess;
    }

    /**
     * Getter for property description.
     * @return Value of property description.
     *  
     */
    public String getDescription() {
        return description;
    }

    /**
     * Getter for property name.
     * @return Value of property name.
     *  
     */
    public String getName() {
        return name;
    }

    /**
     * Getter for property timeout.
     * @return Value of property timeout.
     *  
     */
    public long getTimeout() {
        return timeout;
    }

    public int hashCode() {
        return this.getName().hashCode();
    }

    public User(String name, String password, long timeout, String description,boolean allowsMultipleAccess) {
        // Delegates so the password is hashed first, then overwrites the defaults that constructor
        // set.
        this(name,password);
        this.timeout=timeout;
        this.description=description;
        this.allowsMultipleAccess=allowsMultipleAccess;
    }
    
    public User(String name, String password) {
        this.name=name;
        this.password=password;
		try {
			// A null password stays null instead of being hashed, so checkPassword and
			// passwordNotNull can still tell a missing password apart.
			if(password!=null) {
				MessageDigest md=MessageDigest.getInstance("SHA");
				md.update(password.getBytes());
				this.password=new String(md.digest());
			}
		} catch (NoSuchAlgorithmException e) {
			// If SHA is unavailable, the password field keeps the clear text assigned above.
			LEAFManager.getLogger().log("LOG_ERRORS",e, "Error encripting password for user ",e.getMessage());
		}
        this.timeout=0;
        this.description="";
        this.allowsMultipleAccess=false;
    }
	/**
	 * Returns whether the stored password is present and not blank.
	 */
	public boolean passwordNotNull() {
		// Checks the stored digest, not the clear text; a null password gives false.
		return ((password!=null)&&(!password.trim().equals("")));
	}

	public void setTimeout(long timeout) {
		this.timeout=timeout;
	}
}
