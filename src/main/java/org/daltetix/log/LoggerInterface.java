/*
 * Logging contract: level-keyed messages joined from string parts, with an optional exception and
 * a level check.
 */
package org.daltetix.log;

public interface LoggerInterface {
    public void log(String logLevel, String... message);

    public void log(String logLevel, Throwable theException,
                    String... message);

    public void logln(String logLevel, String... message);

    public boolean checkLog(String logLevel);
}
