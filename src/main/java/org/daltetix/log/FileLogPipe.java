/*
 * Writes log records to a file that rotates by size. Each _log call gets a writer from
 * getBufferedWriter, writes, closes it again with close(false), and then calls checkFile, so
 * between calls the writer is normally closed. When the file reaches maxSize kilobytes, checkFile
 * renames it to a timestamped chunk, trimFiles first deletes the oldest chunks, and a fresh file
 * is opened. wasClosedNormally decides whether the next open writes a "Log started" header. The
 * file location and the limits are resolved from properties on the first open only.
 */
package org.daltetix.log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class FileLogPipe extends LogPipe implements Serializable
{
	private static final long serialVersionUID = 7501187817468360451L;
	/**
	 * Used only for the suffix of rotated chunk names; headers use the inherited formatter, under
	 * its lock as LogPipe.log does.
	 */
	final SimpleDateFormat theSDF;
	/**
	 * Number of files kept, counting the active one. It is parsed from MAX_CHUNKS as a byte, so a
	 * value above 127 fails to parse and keeps the default, and a value below 1 becomes 1.
	 */
	byte maxChuncks = 5;
	/**
	 * Rotation threshold in kilobytes, read from MAX_SIZE; the default 1024 rotates at 1 MB.
	 */
	int maxSize = 1024;
	int chunk = 0;

	/**
	 * Starts true, is set true by close() and false by close(false); getBufferedWriter writes a
	 * "Log started" header only when it is true, so the reopen inside each _log adds no header.
	 */
	boolean wasClosedNormally = true;
	boolean propertiesProcessed = false;

	/**
	 * Both transient fields are null after deserialization, so the next write resolves the file
	 * and rereads the properties.
	 */
	transient BufferedWriter theBW;
	transient File theFile = null;

	public FileLogPipe()
	{
		theSDF = new SimpleDateFormat("yyyyMMdd_HHmmss");
	}

	/**
	 * The writer is closed before checkFile so that the text is on disk when the file length is
	 * measured.
	 */
	public synchronized void _log(String logLevel, String message)
	{
		try
		{
			BufferedWriter theBW = getBufferedWriter();
			theBW.write(logLevel + ":" + message);
			close(false);
			checkFile();
		}
		catch (IOException e)
		{
			// On failure the message goes to standard error without its level.
			e.printStackTrace();

			System.err.print(message);
		}
	}
	public synchronized void _logln(String logLevel, String message)
	{
		try
		{
			BufferedWriter theBW = getBufferedWriter();
			theBW.write(logLevel + ":" + message);
			theBW.newLine();
			close(false);
			checkFile();
		}
		catch (IOException e)
		{
			e.printStackTrace();

			System.err.print(message);
		}
	}

	/**
	 * logln writes the message line, with the date prefix if it is enabled. The exception details
	 * are then appended in a second open-write-close cycle, which may come after a rotation
	 * triggered by the first.
	 */
	public synchronized void _log(String logLevel, String message, Throwable theException)
	{
		logln(logLevel, message);

		if (theException != null)
		{
			try
			{
				BufferedWriter theBW = getBufferedWriter();
				theBW.write("Exception follows:");
				theBW.newLine();
				theBW.write("Reason:" + theException.getMessage());
				theBW.newLine();
				theBW.write("StackTrace:");
				theBW.newLine();
				// The PrintWriter writes through to theBW, and close(false) below flushes it.
				theException.printStackTrace(new PrintWriter(theBW));
				theBW.newLine();
				close(false);
				checkFile();
			}
			catch (Exception e)
			{
				// Any failure here, including a runtime exception, sends the exception to standard
				// error instead.
				System.err.println("Exception follows:");
				theException.printStackTrace();
			}
		}
	}

	/**
	 * Returns the open writer and opens it in append mode if needed. Only the open that finds
	 * theFile null resolves the path and reads MAX_CHUNKS and MAX_SIZE; later opens reuse theFile.
	 */
	synchronized BufferedWriter getBufferedWriter() throws IOException
	{
		try
		{
			if (theBW == null)
			{
				if (theFile == null)
				{
					String tempFileName = getProperty("FILE_NAME");
					if (tempFileName == null)
					{
						// Without FILE_NAME the log is <defName>_leaf.log, resolved by the
						// descriptor's getRelativePath.
						theFile = new File(getDescriptor().getRelativePath(getDescriptor().getDefName() + "_leaf.log", false));
					}
					else
					{
						// A FILE_NAME ending in .log is the file path itself. Any other value is a
						// prefix: "logs/" with defName "app" gives "logs/app_leaf.log".
						if(tempFileName.endsWith(".log"))
						{
							tempFileName = getDescriptor().getRelativePath(tempFileName, false);
						}
						else
						{
							tempFileName = getDescriptor().getRelativePath(tempFileName + getDescriptor().getDefName() + "_leaf.log", false);
						}
						File tempFile = new File(tempFileName);
						// If the resolved path is an existing directory, the default file name is
						// placed inside it.
						if(tempFile.isDirectory())
						{
							theFile = new File(tempFile, getDescriptor().getDefName() + "_leaf.log");
						}
						else
						{
							theFile = tempFile;
						}
					}
					File theDirectory = theFile.getParentFile();
					if(!theDirectory.exists() || !theDirectory.isDirectory())
					{
						// Missing parent directories are created so that the FileWriter can create
						// the file.
						theDirectory.mkdirs();
					}
					String maxChunksString = getProperty("MAX_CHUNKS");
					if (maxChunksString != null)
					{
						try
						{
							maxChuncks = Byte.parseByte(maxChunksString);
							if (maxChuncks < 1)
							{
								System.err.println("Wrong MAX_CHUNKS (must be greater than 0), value reset to 1");
								maxChuncks = 1;
							}
						}
						catch (Exception e)
						{
							// An unparsable value keeps the previous maxChuncks.
							System.err.println("Wrong MAX_CHUNKS format");
						}
					}
					String maxSizeString = getProperty("MAX_SIZE");
					if (maxSizeString != null)
					{
						try
						{
							maxSize = Integer.parseInt(maxSizeString);
						}
						catch (Exception e)
						{
							System.err.println("Wrong MAX_SIZE format");
						}
					}
				}
				// Append mode keeps earlier records across the per-call reopen.
				theBW = new BufferedWriter(new FileWriter(theFile.getAbsolutePath(), true));
				if (wasClosedNormally)
				{
					synchronized (formatter)
					{
						theBW.write("Log started:" + formatter.format(new Date()));
					}
					theBW.newLine();

					theBW.flush();
				}
			}
		}
		catch (IOException e)
		{
			// The original failure is kept as the cause.
			IOException theEx = new IOException("Error getting file writer for logger");
			theEx.initCause(e);
			throw theEx;
		}
		return theBW;
	}

	/**
	 * Rotates when the file length, truncated to whole kilobytes, reaches maxSize. With maxSize
	 * 1024, 1,048,575 bytes gives 1023 and the file is kept, while 1,048,576 bytes gives 1024 and
	 * it rotates.
	 */
	synchronized void checkFile()
	{
		if (theFile != null)
		{
			long length = theFile.length() / 1024;
			if (length >= maxSize)
			{
				String theName = theFile.getAbsolutePath();
				File tempFile;

				if (maxChuncks > 1)
				{
					// The chunk name is the absolute path plus "_" and a timestamp to the second;
					// trimFiles finds chunks by this prefix.
					String tempName = theName + "_" + theSDF.format(new Date());
					tempFile = new File(tempName);
				}
				else
					tempFile = new File(theName);

				// Trimming runs before the rename, so the chunk made below is neither counted nor
				// deleted.
				trimFiles();

				try
				{
					if (maxChuncks > 1)
					{
						// Two rotations in the same second produce the same name, so the earlier
						// chunk is deleted to free the rename target.
						if (tempFile.exists())
						{
							tempFile.delete();
						}
						// Each caller calls close(false) before checkFile, so this call reopens
						// the file. No header is written because wasClosedNormally is false.
						BufferedWriter theBW = getBufferedWriter();
						synchronized (formatter)
						{
							theBW.write("Log chunked:" + formatter.format(new Date()));
						}
						theBW.newLine();
						theBW.close();
						theFile.renameTo(tempFile);
					}
					else
					{
						// When only one chunk is allowed, the full file is deleted and restarted.
						if (theBW != null)
							theBW.close();
						tempFile.delete();
					}

					theFile = new File(theName);
					// The new file stays open with an unflushed "Log continued" line. The next
					// write reuses this writer, and its close(false) flushes the line.
					theBW = new BufferedWriter(new FileWriter(theName, true));
					synchronized (formatter)
					{
						theBW.write("Log continued:" + formatter.format(new Date()));
					}
					theBW.newLine();
				}
				catch (Exception e)
				{
					e.printStackTrace();
					// Clearing the writer makes the next write reopen the file through
					// getBufferedWriter.
					theBW = null;
				}
			}
		}
	}

	/**
	 * Deletes chunks, oldest by last-modified time, until at most maxChuncks - 2 remain. The chunk
	 * that checkFile then adds leaves maxChuncks - 1 chunks plus the active file: with 5, three
	 * old chunks are kept, and with 1 or 2, all are deleted.
	 */
	private void trimFiles()
	{
		final String namePattern = theFile.getName() + "_";
		FilenameFilter logFilter = new FilenameFilter()
		{
			public boolean accept(File dir, String name)
			{
				if (name.startsWith(namePattern))
					return true;
				else
					return false;
			}
		};
		File[] filesList = theFile.getParentFile().listFiles(logFilter);
		if (filesList.length > 0 && filesList.length > maxChuncks - 2)
		{
			List fileList = new LinkedList();
			for (int i = 0; i < filesList.length; i++)
			{
				fileList.add(filesList[i]);
			}
			while (!fileList.isEmpty() && fileList.size() > maxChuncks - 2)
			{
				// Each pass scans the remaining files for the oldest one.
				File toBeDeleted = (File) fileList.get(0);
				for (Iterator i = fileList.iterator(); i.hasNext();)
				{
					File otherFile = (File) i.next();
					if (toBeDeleted.lastModified() > otherFile.lastModified())
						toBeDeleted = otherFile;
				}
				fileList.remove(toBeDeleted);
				toBeDeleted.delete();
			}
			fileList.clear();
		}
	}

	public synchronized void close()
	{
		close(true);
	}

	/**
	 * Flushes and closes the writer, and clears it even if that fails. A normal close writes "Log
	 * closed" and a blank line and sets wasClosedNormally, so the next open starts with "Log
	 * started"; close(false) writes nothing extra.
	 */
	public synchronized void close(boolean closeNormally)
	{
		try
		{
			if (theBW != null)
			{
				if (closeNormally)
				{
					synchronized (formatter)
					{
						theBW.write("Log closed:" + formatter.format(new Date()));
					}
					theBW.newLine();
					theBW.newLine();
					wasClosedNormally = true;
				}
				else
					wasClosedNormally = false;

				theBW.flush();
				theBW.close();
			}
		}
		catch (Exception e)
		{
			System.err.println("Error closing log file");
			e.printStackTrace();
		}
		finally
		{
			theBW = null;
		}
	}
	
	/**
	 * The writer is transient, so it is flushed and closed before the fields are written;
	 * wasClosedNormally is saved as false.
	 */
	private void writeObject(ObjectOutputStream s) throws IOException
	{
		close(false);
		s.defaultWriteObject();
	}
}
