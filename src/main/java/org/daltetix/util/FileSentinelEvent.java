/*
 * Carries the sentinel's name and a map from absolute file path to change kind, one of the
 * FileSentinelListener constants, gathered in one polling cycle.
 */
package org.daltetix.util;

import java.util.Iterator;
import java.util.Map;

public class FileSentinelEvent
{
  String sourceName;
  Map changesMap;
//------------------------------------------------------------------------------
  public FileSentinelEvent(String sourceName, Map changesMap)
  {
    this.sourceName = sourceName;
    this.changesMap = changesMap;
  }
//------------------------------------------------------------------------------
  public String getSourceName()
  {
    return sourceName;
  }
//------------------------------------------------------------------------------
  public Iterator getChangedFiles()
  {
    return changesMap.keySet().iterator();
  }
//------------------------------------------------------------------------------
  public String getChangeFromFile(String absolutePath)
  {
    // Keys are the absolute paths FileSentinel stores, and a path with no change in this cycle
    // gives null.
    return (String)changesMap.get(absolutePath);
  }
}
