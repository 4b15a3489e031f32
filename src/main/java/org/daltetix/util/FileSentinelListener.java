/*
 * Callback for FileSentinel change reports; the three constants are the change kinds stored as
 * values in each event's map.
 */
package org.daltetix.util;

public interface FileSentinelListener
{
  public static final String FILE_CREATED = "FILE_CREATED";
  public static final String FILE_REMOVED = "FILE_REMOVED";
  public static final String FILE_MODIFIED = "FILE_MODIFIED";
//------------------------------------------------------------------------------
  public void fileChanged(FileSentinelEvent theEvent);
}
