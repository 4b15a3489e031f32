package org.daltetix;

/**
 * Information about the LEAF framework, shown when the manager starts.
 */
public class LEAFCommand {

    /**
     * Prints the name and version of the framework, to the error stream when toErr is true.
     */
    public static void showInfo(boolean toErr) {
        String version=LEAFCommand.class.getPackage().getImplementationVersion();
        String info="LEAF Manager"+(version!=null?" "+version:"")
            +" (Java "+System.getProperty("java.version")+")";
        if (toErr)
            System.err.println(info);
        else
            System.out.println(info);
    }
}
