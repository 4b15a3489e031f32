/*
 * Rewrites every file in one directory whose name ends with a given extension, passing each line
 * through DefaultXMLSource.utf8Encode. main reads up to two arguments and hands them to process,
 * which lists the matching files. For each file it writes a converted copy beside it, moves the
 * original to a backup and puts the copy in its place. A failure on one file is reported on
 * standard error and the loop moves on to the next.
 */
package org.daltetix.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;

import org.daltetix.xml.DefaultXMLSource;

public class UTFFileEncoder {

  public static final String DEFAULT_EXTENSION = ".xml";

  void process(String[] args) throws Exception{
    String extension;
    // With no arguments the extension is ".xml"; a "*" accepts every entry the directory lists.
    if (args.length>0) extension=args[0];
    else extension = DEFAULT_EXTENSION;
    FilenameFilter xmlFileFilter = new FilenameFilter(){
      public boolean accept(File dir,String name){
        if (name.endsWith(extension) || extension.equals("*")) return true;
        else return false;
      }
    };
    File processingDirectory = null;
    if (args.length>1){
      processingDirectory=new File(args[1]);
      if (!processingDirectory.exists()){
        throw new IOException ("Badly specifed directory for processing: "+args[1]+" -> Directory does not exist");
      }
      if (!processingDirectory.isDirectory()){
       throw new IOException ("Badly specifed directory for processing: "+args[1]+" -> It's not a directory.");
      }
    } else {
      processingDirectory = new File (".");
    }
    System.err.println ("Processing files at directory: "+processingDirectory.getCanonicalPath());
    System.err.println ("Processing files ending with: "+extension);
    // Only names are filtered, and listFiles does not descend into subdirectories.
    File[] fileList=processingDirectory.listFiles(xmlFileFilter);
    System.err.println ("Processing "+fileList.length+" files.");
    for (int i=0;i<fileList.length;i++){
      try {
        System.err.println ("Processing file "+fileList[i].getCanonicalPath()+"...");
        final File originalFile = fileList[i];
        // The copy goes to the original canonical path plus ".new", e.g. a.xml is written to
        // a.xml.new.
        File newFile=new File(originalFile.getCanonicalFile()+".new");
        // FileReader decodes with the platform default charset. Both files are closed also when
        // a read or write fails.
        try (BufferedReader theBR = new BufferedReader(new FileReader(originalFile));
            BufferedWriter theBW = new BufferedWriter(new FileWriter(newFile))) {
          String line;
          while ((line=theBR.readLine())!=null){
            theBW.write(DefaultXMLSource.utf8Encode(line));
            theBW.newLine();
          }
          theBR.close();
          theBW.flush();
          theBW.close();
        }
        System.err.println ("Finished processing file "+fileList[i].getCanonicalPath()+"!!!");
        File oldConfigFile=new File(fileList[i].getCanonicalPath()+".bck");
        // An old backup that cannot be deleted leaves the original untouched and the converted
        // copy under its .new name.
        if (oldConfigFile.exists() && !oldConfigFile.delete()){
          System.err.println ("Old backup file could not be deleted");
        } else {
          // The original moves to .bck first to free its name; if the second rename then fails,
          // the data sits in the .bck and .new files.
          if (originalFile.renameTo(oldConfigFile)){
            if (newFile.renameTo(fileList[i]))
              System.err.println ("New file renamed correctly");
            else
              System.err.println ("New file could not be renamed to original name");
          } else {
            System.err.println ("Original file could not be renamed to backup");
          }
        }
      } catch (IOException e){
        System.err.println ("Error processing file "+fileList[i].getCanonicalPath()+" - > "+e.getMessage());
      }
    }

  }

  public static void main (String[] args) throws Exception{
    // A lone "?" prints usage; arguments after the second are ignored.
    if (args.length == 1 && args[0].equals("?")){
      System.err.println ("Usage: java "+UTFFileEncoder.class.getName()+" [extension [directory]]  (defaults to \""+DEFAULT_EXTENSION+"\" and current directory");
    } else {
      UTFFileEncoder theUTFFE = new UTFFileEncoder();
      theUTFFE.process(args);
    }
  }
}
