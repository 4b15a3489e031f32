package org.daltetix.security;

import java.io.Serializable;

/**
 * An action that a user may be granted on a domain. Actions are equal when their names are.
 */
public class Action implements Serializable {

    private static final long serialVersionUID = -2926335659047212306L;

    /**
     * Grants every action of a domain.
     */
    public static final Action ALL_ACTIONS=new Action("ALL","All the actions.");

    /**
     * Ends the session of the user.
     */
    public static final Action LOG_OUT=new Action("LOG_OUT","Log out.");

    private String name;
    private String description;

    public Action(String name) {
        this(name,name);
    }

    public Action(String name,String description) {
        this.name=name;
        this.description=description;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public boolean equals(Object o) {
        return (o instanceof Action)&&(((Action)o).name.equals(name));
    }

    public int hashCode() {
        return name.hashCode();
    }

    public String toString() {
        return name;
    }
}
