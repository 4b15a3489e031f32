/*
 * Polls a set of file paths on a daemon thread and reports creations, removals and modifications
 * to registered listeners. Each cycle sleeps for refreshingRate milliseconds. It then compares
 * each file with the last-modified Date kept in fileMap, where null means the file was absent, and
 * updates that map. All changes found in the cycle go out in one FileSentinelEvent to each
 * listener. Each collection is guarded by synchronizing on itself, so files and listeners can be
 * added from other threads while the thread runs, and clear stops the loop.
 */
package org.daltetix.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.daltetix.log.Logger;

public class FileSentinel extends Thread
{
  List listenersList; 
  /**
   * Maps an absolute path to its last-modified Date, or to null when the file was absent at the
   * last check.
   */
  Map fileMap;
  boolean goOn = true;
  long refreshingRate;
  String theName;
//------------------------------------------------------------------------------
  public FileSentinel(String name, long refreshingRate, Logger theLogger)
  {
    super(name);
    theName = name;
    this.refreshingRate = refreshingRate;
    fileMap = new HashMap();
    listenersList = new ArrayList();
    setDaemon(true);
  }
//------------------------------------------------------------------------------
  public void run()
  {
    Iterator fileIterator;
    Iterator listenerIterator;
    while(goOn)
    {
      try
      {
        // An interrupt from clear cuts this sleep short; the catch below swallows it and the loop
        // test then reads goOn.
        sleep(refreshingRate);
        Map eventMap;
        synchronized(fileMap)
        {
          eventMap = new HashMap();
          fileIterator = fileMap.keySet().iterator();
          String fileName;
          Date lastDate;
          File theFile;
          while(fileIterator.hasNext())
          {
            fileName = (String)fileIterator.next();
            lastDate = (Date)fileMap.get(fileName);
            theFile = new File(fileName);
            // Example: a path added while missing holds null; once the file appears it is reported
            // FILE_CREATED and its timestamp stored, so the next cycle sees no change.
            if(lastDate == null && theFile.exists())
            {
              eventMap.put(fileName, FileSentinelListener.FILE_CREATED);
              // Replacing the value of an existing key does not structurally change the HashMap,
              // so the key iteration continues.
              fileMap.put(fileName, new Date(theFile.lastModified()));
            }
            else if(lastDate != null && !theFile.exists())
            {
              eventMap.put(fileName, FileSentinelListener.FILE_REMOVED);
              fileMap.put(fileName, null);
            }
            else if(lastDate != null && theFile.lastModified() != lastDate.getTime())
            {
              // Any change of lastModified, earlier or later, counts as a modification.
              eventMap.put(fileName, FileSentinelListener.FILE_MODIFIED);
              fileMap.put(fileName, new Date(theFile.lastModified()));
            }
          }
        }
        if(!eventMap.isEmpty())
        {
          FileSentinelEvent theEvent = new FileSentinelEvent(theName, eventMap);
          FileSentinelListener theListener;
          synchronized(listenersList)
          {
            listenerIterator = listenersList.iterator();
            while(listenerIterator.hasNext())
            {
              theListener = (FileSentinelListener)listenerIterator.next();
              theListener.fileChanged(theEvent);
            }
          }
        }
      }
      catch(InterruptedException ie)
      {
        //do nothing...
      }
    }
    fileMap.clear();
    listenersList.clear();
  }
//------------------------------------------------------------------------------
  public void addFileSentinelListener(FileSentinelListener aListener)
  {
    synchronized(listenersList)
    {
      listenersList.add(aListener);
    }
  }
//------------------------------------------------------------------------------
  public void addFileToSentinel(File aFile)
  {
    synchronized(fileMap)
    {
      if(aFile.exists())
      {
        fileMap.put(aFile.getAbsolutePath(), new Date(aFile.lastModified()));
      }
      else
      {
        fileMap.put(aFile.getAbsolutePath(), null);
      }
    }
  } 
//------------------------------------------------------------------------------
  public void clear()
  {
    goOn = false;
    interrupt();
  } 
}
