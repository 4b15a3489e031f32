package org.daltetix;

import java.io.Serializable;

/**
 * Semi enumerate base class and the constants shared by the LEAF subsystems.
 */
public class Constants {

    /**
     * Base of the semi enumerate classes. Each value is a single shared instance, so values are
     * compared by reference.
     */
    public static class Mode implements Serializable {

        private static final long serialVersionUID = 2312548374920934163L;

        private String name;
        private String description;

        protected Mode(String aName,String aDescription) {
            name=aName;
            description=aDescription;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public String toString() {
            return name;
        }
    }

    /**
     * Authentication mode of the SECURITY element of an application.
     */
    public static final class AuthMode extends Mode {

        private static final long serialVersionUID = -6617446186356432816L;

        private AuthMode(String aName,String aDescription) {
            super(aName,aDescription);
        }

        /**
         * Name match ignores case. Any other name gives null.
         */
        public static AuthMode getFromName(String aName) {
            if (SESSION_AUTHENTICATION.getName().equalsIgnoreCase(aName)) {
                return SESSION_AUTHENTICATION;
            } else if (HTTP_AUTHENTICATION.getName().equalsIgnoreCase(aName)) {
                return HTTP_AUTHENTICATION;
            } else if (HTTP_TRANSPARENT.getName().equalsIgnoreCase(aName)) {
                return HTTP_TRANSPARENT;
            }
            return null;
        }
    }

    /**
     * The user logs in with the username and password request parameters, kept in the session.
     */
    public static final AuthMode SESSION_AUTHENTICATION=
        new AuthMode("SESSION_AUTHENTICATION","Login form, the user is kept in the session.");

    /**
     * The user logs in with HTTP Basic authentication.
     */
    public static final AuthMode HTTP_AUTHENTICATION=
        new AuthMode("HTTP_AUTHENTICATION","HTTP Basic authentication.");

    /**
     * The HTTP Basic credentials are taken as they come, for transparent security models.
     */
    public static final AuthMode HTTP_TRANSPARENT=
        new AuthMode("HTTP_TRANSPARENT","HTTP Basic authentication, transparent to the security model.");
}
