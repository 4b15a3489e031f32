package org.daltetix.security;

public interface TransparentSecurityModel {

	/**
	 * Returns the requested domain
	 * @param domainID
	 * @return the domain
	 */
	public Domain getDomain(String domainID);

	/**
	 * Returns the corresponding User object<br>
	 * The implementation must consider the following cases:<ul>
	 * <li><b>null password</b>
	 * <li><b>wrong password</b>
	 * <li><b>Unknown user</b>
	 * </li></ul>
	 * 
	 * For <i>AuthenticationMode.HTTP</i>, the password check should be delayd until the user asks 
	 * for an application authenticated domain in order to avoid asking unnecessary passwords.
	 * @return User 
	 */
	public User getUser(String theUserName);

	public boolean isUserAllowed(User theUser, Domain theDomain, Action theAction);
}
