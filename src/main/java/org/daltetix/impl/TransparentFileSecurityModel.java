package org.daltetix.impl;

import org.daltetix.security.ACLUnit;
import org.daltetix.security.AccessControlList;
import org.daltetix.security.Action;
import org.daltetix.security.Domain;
import org.daltetix.security.TransparentSecurityModel;
import org.daltetix.security.User;

/**
 * An implementation of a {@link TransparentSecurityModel} that behaves like a
 * {@link SimpleFileSecurityModel} using a file with an XML description.
 */
public class TransparentFileSecurityModel extends SimpleFileSecurityModel
	implements
		TransparentSecurityModel {

	/** serial version uid */
	private static final long serialVersionUID = 64994667895845679L;

	/**
	 * Get the loaded domain via its name. This is use to get and
	 * {@link AccessControlList} from a file with an XML description.
	 * 
	 * @param domainName
	 *        domain name.
	 * @return {@link Domain}.
	 */
	@Override
	public Domain getDomain(String domainName) {
		return (Domain) tableOfDomains.get(domainName);
	}

	/**
	 * Get the loaded user via its name. This is use to get and
	 * {@link AccessControlList} from a file with an XML description.
	 * 
	 * @param userName
	 *        user name.
	 * @return {@link User}.
	 */
	@Override
	public User getUser(String userName) {
		return (User) tableOfUsers.get(userName);
	}

	/**
	 * Check if an user can be used to log in in a specific {@link Domain} doing
	 * an specific {@link Action}. This is use to get and
	 * {@link AccessControlList} from a file with an XML description.
	 * 
	 * @param theUser
	 *        {@link User}.
	 * @param theDomain
	 *        {@link Domain}.
	 * @param theAction
	 *        {@link Action}.
	 * @return if user has access return true, otherwise return false.
	 */
	@Override
	public boolean isUserAllowed(User theUser, Domain theDomain,
		Action theAction) {
		boolean allow = false;
		// El dominio global y el log out se permiten siempre.
		if (theDomain.equals(Domain.GLOBAL_DOMAIN)
			|| theAction == Action.LOG_OUT) {
			allow = true;
		}
		else if (theDomain.equals(Domain.FORBIDDEN_DOMAIN)) {
			allow = false;
		}
		else {
			// Cargo la ACL del dominio
			AccessControlList domainACL = (AccessControlList) tableOfACLs
				.get(theDomain.getName());
			if (domainACL != null) {
				ACLUnit theUserACL = (ACLUnit) domainACL.get(theUser);
				if (theUserACL != null) {
					// Tengo el ACLUnit del usuario: Ya puedo buscar el
					// permiso en su ACLUnit y si no lo encuentro ahi, en
					// Action.ALL:
					if (theUserACL.get(Action.ALL_ACTIONS) != null
						|| theUserACL.get(theAction) != null) {
						allow = true;
					}
				}
				else {
					allow = false;
				}
			}
			else {
				allow = false;
			}
		}
		return allow;
	}

}
