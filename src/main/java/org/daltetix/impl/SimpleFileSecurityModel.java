package org.daltetix.impl;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.security.MessageDigest;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.daltetix.LEAFManager;
import org.daltetix.NotCoherentPropertiesException;
import org.daltetix.security.ACLUnit;
import org.daltetix.security.AccessControlList;
import org.daltetix.security.Action;
import org.daltetix.security.Domain;
import org.daltetix.security.SecurityModel;
import org.daltetix.security.User;
import org.daltetix.security.UserEncrypter;
import org.daltetix.util.XMLDocumentLoader;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * An implementation of a {@link SecurityModel} using a file with an XML
 * description. This is the XML description for the file.<BR>
 * 
 * Even though this implements {@link SecurityModel} it also implements the
 * {@link UserEncrypter} interface, so objects of this class can be used to
 * encrypt user passwords.
 * 
 * <PRE>
 * &lt;SECURITY_TABLE&gt;
 * 		&lt;SECUREUSER NAME="XXXXX" PASSWORD="XXXXX" TIMEOUT="XXX" DESCRIPTION="XXXXX" MULTIPLEACCESSALLOWED="X"/&gt;
 * 		&lt;SECUREUSER NAME="XXXXX" PASSWORD="XXXXX" TIMEOUT="XXX" DESCRIPTION="XXXXX" MULTIPLEACCESSALLOWED="X"/&gt;
 * 		&lt;TRANSPARENT PASSWORD="XXXXX"/&gt;
 * 		&lt;SECUREACTION NAME="XXXXX" DESCRIPTION="XXXXX"/&gt;
 * 		&lt;SECUREACTION NAME="XXXXXX" DESCRIPTION="XXXXX"/&gt;
 * 		&lt;SECUREDOMAIN NAME="XXXXXXXX" DESCRIPTION="XXXXXXXXXX" MULTIPLEACCESSALLOWED="X"&gt;
 * 			&lt;GRANT USERNAME="XXXXX"&gt;
 * 				&lt;PERMISSION ACTIONNAME="XXXXX"/&gt;
 * 				&lt;PERMISSION ACTIONNAME="XXXXX"/&gt;
 * 			&lt;/GRANT&gt;
 * 		&lt;/SECUREDOMAIN&gt;
 * &lt;/SECURITY_TABLE&gt;
 * </PRE>
 * 
 * Transparent passwords are passwords that are not encrypted when checked.
 * They allow defining a user that represents <B>Every Body</B> or <B>Every
 * User That Hasn't A Session</B>, so that some resources can be sent to users
 * without a logged in session, just as if an anonymous session was provided
 * for them.<BR>
 * 
 * A secure user has the following properties:
 * <UL>
 * <LI><I>NAME</I>:name used by the user to log in.</LI>
 * <LI><I>PASSWORD</I>:encrypted password of the user. It is the hexadecimal
 * SHA digest of the clear text password. It can be generated with the main
 * method of this class, which writes it to the file temp.txt:<BR>
 * <PRE>
 * java org.daltetix.impl.SimpleFileSecurityModel clearTextPassword
 * </PRE>
 * The encrypted password (the second line of the file) is the one that must be
 * put in the PASSWORD attribute.</LI>
 * 
 * <LI><I>TIMEOUT</I>:time in minutes during which the session is alive if
 * the user is not conducting any operation (0: no time out).</LI>
 * <LI><I>DESCRIPTION</I>:text to describe of this user.</LI>
 * <LI><I>MULTIPLEACCESSALLOWED</I>:TRUE allows access from various simultaneous
 * logins.</LI>
 * </UL>
 * 
 * Several actions can be defined. These are the properties that an action has:
 * <UL>
 * <LI><I>NAME</I>:action name.</LI>
 * <LI><I>DESCRIPTION</I>:action description.</LI>
 * </UL>
 * 
 * Several domains can be defined. These are the properties that a domain has:
 * <UL>
 * <LI><I>NAME</I>:name of the domain.</LI>
 * <LI><I>DESCRIPTION</I>:domain description.</LI>
 * <LI><I>MULTIPLEACCESSALLOWED</I>:multiple login.</LI>
 * </UL>
 * Each domain contains one GRANT tag for each user with permissions in it,
 * with the property <I>USERNAME</I> (a previously defined user). Each GRANT
 * contains one PERMISSION tag for each allowed action, with the property
 * <I>ACTIONNAME</I> (a previously defined action).<BR>
 * Each domain can have different access permissions for the same actions for
 * different users.<BR>
 * If you set the actionName to ALL, it will permit access to all actions
 * for the resources of that domain.
 */
public class SimpleFileSecurityModel extends SecurityModel
	implements
		UserEncrypter {

	/** serial version uid */
	private static final long serialVersionUID = -4731134882745868771L;

	/** table of domains */
	Map tableOfDomains = new HashMap();

	/** table of acls */
	Map tableOfACLs = new HashMap();

	/** table of valid passwords for transparent users */
	Map transparentPasswords = new HashMap();

	/** table de usuarios */
	Map tableOfUsers = new HashMap();

	/**
	 * Loads the security model reading the XML file given by the property
	 * XML_FILE_NAME: users (SECUREUSER), transparent passwords (TRANSPARENT),
	 * actions (SECUREACTION) and domains (SECUREDOMAIN) with their access
	 * control lists. Errors while loading the file are logged.
	 * 
	 * @param theContext
	 *        servlet context.
	 * @throws NotCoherentPropertiesException
	 *         if XML_FILE_NAME is not specified.
	 */
	@Override
	public void activate(ServletContext theContext)
		throws NotCoherentPropertiesException {

		super.activate(theContext);

		String fileName = getProperty("XML_FILE_NAME");
		if (fileName == null || fileName.trim().length() == 0) {
			throw new NotCoherentPropertiesException(
				"XML_FILE_NAME must be specified.");
		}

		// Coger el xml que le llega:
		fileName = getDescriptor().getRelativePath(fileName, false);

		try {
			// 0. Obtener el cargador de documentos XML y sus parametros:
			XMLDocumentLoader theLoader = LEAFManager
				.getXMLDocumentLoader();
			Properties theParameters = new Properties();
			Enumeration e = getPropertiesNames();
			while (e.hasMoreElements()) {
				String nombre = (String) e.nextElement();
				theParameters.setProperty(nombre, getProperty(nombre));
			}
			// 1. Cargar el modelo:
			Document doc = theLoader.getDocument(fileName, theContext,
				theParameters);
			// 2. Recuperar la raiz:
			Element raiz = doc.getDocumentElement();
			// 3. Cargar los usuarios:
			NodeList smUsersList = raiz.getElementsByTagName("SECUREUSER");
			Element userElement;
			tableOfUsers = new HashMap(smUsersList.getLength());
			for (int i = 0; i < smUsersList.getLength(); i++) {
				userElement = (Element) smUsersList.item(i);
				long usersTimeout;
				try {
					usersTimeout = Long
						.valueOf(userElement.getAttribute("TIMEOUT"))
						.longValue();
				}
				catch (Exception e1) {
					throw new NotCoherentPropertiesException(
						"User number " + i + " has incorrect timeout value:"
							+ userElement.getAttribute("TIMEOUT"), e1);
				}
				boolean mAAllowed = Boolean.valueOf(
					userElement.getAttribute("MULTIPLEACCESSALLOWED"))
					.booleanValue();
				User theUser = new User(userElement.getAttribute("NAME"),
					userElement.getAttribute("PASSWORD"), usersTimeout,
					userElement.getAttribute("DESCRIPTION"), mAAllowed);
				tableOfUsers.put(userElement.getAttribute("NAME"), theUser);
				theLogger.logln("SECURITY_DEBUG", "User ",
					userElement.getAttribute("NAME"));
			}
			// 4. Cargar los passwords transparentes:
			NodeList transpPasswordsList = raiz
				.getElementsByTagName("TRANSPARENT");
			Element transparentElement;
			transparentPasswords = new HashMap(transpPasswordsList.getLength());
			for (int i = 0; i < transpPasswordsList.getLength(); i++) {
				transparentElement = (Element) transpPasswordsList.item(i);
				transparentPasswords.put(
					transparentElement.getAttribute("PASSWORD"),
					transparentElement.getAttribute("PASSWORD"));
				theLogger.logln("SECURITY_DEBUG",
					"Transparent password defined");
			}
			// 5. Cargar las acciones:
			NodeList smActionsList = raiz.getElementsByTagName("SECUREACTION");
			Element actionElement;
			Map tableOfActions = new HashMap(smActionsList.getLength() + 1);
			tableOfActions.put(Action.ALL_ACTIONS.getName(),
				Action.ALL_ACTIONS);
			for (int i = 0; i < smActionsList.getLength(); i++) {
				actionElement = (Element) smActionsList.item(i);
				tableOfActions.put(actionElement.getAttribute("NAME"),
					new Action(actionElement.getAttribute("NAME"),
						actionElement.getAttribute("DESCRIPTION")));
				theLogger.logln("SECURITY_DEBUG",
					"Action defined:", actionElement.getAttribute("NAME"));
			}
			// 6. Cargar los dominios, asociando a cada dominio su ACL:
			NodeList smDomainsList = raiz.getElementsByTagName("SECUREDOMAIN");
			Element domainElement;
			tableOfDomains = new HashMap(smDomainsList.getLength());
			tableOfACLs = new HashMap(smDomainsList.getLength());
			for (int i = 0; i < smDomainsList.getLength(); i++) {
				domainElement = (Element) smDomainsList.item(i);
				boolean mAAllowed = Boolean.valueOf(
					domainElement.getAttribute("MULTIPLEACCESSALLOWED"))
					.booleanValue();
				Domain theDomain = new Domain(domainElement
					.getAttribute("NAME"), domainElement
					.getAttribute("DESCRIPTION"), mAAllowed);
				tableOfDomains.put(domainElement.getAttribute("NAME"),
					theDomain);
				theLogger.logln("SECURITY_DEBUG",
					"Domain defined:", domainElement.getAttribute("NAME"));
				// Crear la ACL del dominio:
				AccessControlList theACL = new AccessControlList(theDomain);
				NodeList grantsList = domainElement
					.getElementsByTagName("GRANT");
				Element grantElement;
				for (int j = 0; j < grantsList.getLength(); j++) {
					grantElement = (Element) grantsList.item(j);
					User theUser = (User) tableOfUsers.get(grantElement
						.getAttribute("USERNAME"));
					if (theUser == null) {
						throw new NotCoherentPropertiesException("Domain "
							+ domainElement.getAttribute("NAME")
							+ " has specified incorrect user:"
							+ grantElement.getAttribute("USERNAME")
							+ ", who has not been previously defined.");
					}
					theLogger.logln("SECURITY_DEBUG",
						"Adding permissions for user in domain(",
						theUser.getName(), ",", theDomain.getName(), ")");
					ACLUnit theUnit = new ACLUnit(theUser);
					NodeList permissionsList = grantElement
						.getElementsByTagName("PERMISSION");
					Element permissionElement;
					for (int k = 0; k < permissionsList.getLength(); k++) {
						permissionElement = (Element) permissionsList.item(k);
						Action theAction = (Action) tableOfActions.get(permissionElement
							.getAttribute("ACTIONNAME"));
						if (theAction == null) {
							throw new NotCoherentPropertiesException(
								"Domain "
									+ domainElement.getAttribute("NAME")
									+ " has specified incorrect permission for "
									+ "user "
									+ grantElement.getAttribute("USERNAME")
									+ " It allows permission for action "
									+ permissionElement
										.getAttribute("ACTIONNAME")
									+ ", which has not been previously "
									+ "defined.");
						}
						theUnit.put(theAction);
					}
					// Añadir los permisos del usuario a la ACL:
					theACL.put(theUnit);
				}
				// Ya tenemos su acl cargada:
				tableOfACLs.put(domainElement.getAttribute("NAME"), theACL);
			}
		}
		catch (Throwable t) {
			theLogger.log("LOG_ERRORS", t, "Error");
			throw new NotCoherentPropertiesException("The security model of " + fileName + " could not be loaded.", t);
		}
	}

	/**
	 * Get an {@link AccessControlList} for the specified domain. This is use to
	 * get and {@link AccessControlList} from a file with an XML description.
	 * 
	 * @param theContext
	 *        servlet context.
	 * @param aDomain
	 *        domain.
	 * @return {@link AccessControlList} for the domain.
	 */
	@Override
	public AccessControlList getACL(ServletContext theContext, Domain aDomain) {
		return (AccessControlList) tableOfACLs.get(aDomain.getName());
	}

	/**
	 * Get all the domains. This is use to get and {@link AccessControlList}
	 * from a file with an XML description.
	 * 
	 * @param theContext
	 *        servlet context.
	 * @return Array of {@link Domain}.
	 */
	@Override
	public Domain[] getDomains(ServletContext theContext) {
		Domain[] dominios = new Domain[tableOfDomains.size()];
		int i = 0;
		Iterator e = tableOfDomains.values().iterator();
		while (e.hasNext()) {
			dominios[i] = (Domain) e.next();
			i++;
		}
		return dominios;
	}

	/**
	 * Check if the security model has been updated after the date specified as
	 * parameter. This is use to get and {@link AccessControlList} from a file
	 * with an XML description.
	 * 
	 * @param theContext
	 *        servlet context.
	 * @param lastDate
	 *        date to compare with the last updates.
	 * @return TRUE if security model is updated.
	 */
	@Override
	public boolean hasBeenUpdatedSince(ServletContext theContext, Date lastDate) {
		String fileName = getProperty("XML_FILE_NAME");
		if (fileName == null || fileName.trim().length() <= 0) {
			return false;
		}

		// Coger el xml que le llega:
		fileName = getDescriptor().getRelativePath(fileName, false);

		File xmlFile = new File(fileName);
		Date lastModified = new Date(xmlFile.lastModified());
		return lastModified.after(lastDate);
	}

	/**
	 * Encrypt a plain text password using a SHA digest. Transparent passwords
	 * are returned unchanged.
	 * 
	 * @param userPassword
	 *        user password with plain text.
	 * @param transparentPasswords
	 *        map with all the transparent passwords.
	 * @return hexadecimal SHA digest of user's password.
	 */
	public static String _encryptPassword(String userPassword,
		Map transparentPasswords) {
		return _encryptPassword(userPassword, transparentPasswords, false);
	}

	/**
	 * Encrypt a plain text password using a SHA digest. Transparent passwords
	 * are returned unchanged.
	 * 
	 * @param userPassword
	 *        user password with plain text.
	 * @param transparentPasswords
	 *        map with all the transparent passwords.
	 * @param force40digits
	 *        TRUE forzar que el resultado final tenga 40 digitos.
	 * @return hexadecimal SHA digest of user's password.
	 */
	public static String _encryptPassword(String userPassword,
		Map transparentPasswords, boolean force40digits) {
		String newPassword = userPassword;
		StringBuilder encodedNewPassword = new StringBuilder();
		// null and transparent passwords are returned unchanged
		if (userPassword != null
			&& (transparentPasswords == null || !(transparentPasswords
				.containsKey(userPassword)))) {
			try {
				// get a SHA digest:
				java.security.MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(userPassword.getBytes());
				// get the encrypted password:
				byte passBytes[] = md.digest();
				for (int i = 0; i < passBytes.length; i++) {
					//force a positive representation of byte data:
					int theByte = passBytes[i] & 0xff;
					// para tener 40 digitos hay que añadir un 0 delante de
					// cada byte que no tenga dos digitos:
					if (force40digits && theByte < 16) {
						encodedNewPassword.append("0");
					}
					encodedNewPassword.append(Integer.toHexString(theByte));
				}
				newPassword = encodedNewPassword.toString();
			}
			catch (Exception e) {
				LEAFManager.getLogger().log("LOG_ERRORS", e,
					"Error encoding password ");
			}
		}
		return newPassword;
	}

	/**
	 * Encrypt a plain text password using a SHA digest. Transparent passwords
	 * are returned unchanged.
	 * 
	 * @param userPassword
	 *        user password with plain text.
	 * @return hexadecimal SHA digest of user's password.
	 */
	@Override
	public String encryptPassword(String userPassword) {
		return _encryptPassword(userPassword, transparentPasswords);
	}

	/**
	 * Main method of the class. Useful to encode passwords for the XML of the
	 * users. Writes the clear and encrypted password to the file temp.txt.
	 * 
	 * @param args
	 *        The String arguments.
	 */
	public static void main(String[] args)
		throws Exception {
		if (args.length != 1) {
			System.err
				.println("Usage: java org.daltetix.impl.SimpleFileSecurityModel"
					+
					" clearTextPassword");
		}
		else {
			File theFile = new File("temp.txt");
			PrintWriter thePW = new PrintWriter(new FileWriter(theFile));
			thePW.write("Clear text password: " + args[0]);
			thePW.write("\r\n");
			thePW.write("Encrypted password: "
				+ new SimpleFileSecurityModel().encryptPassword(args[0]));
			thePW.close();
		}
	}

}
