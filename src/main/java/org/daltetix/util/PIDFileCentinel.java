package org.daltetix.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

import org.daltetix.log.Logger;

/**
 * File handler assigned to make sure various instances of the same application are not sharing the same private space, 
 * this way you can share parts of the code among various instances using different <i>User Private Spaces</i> of 
 * all the operating system users. 
 * <br> 
 * You can instantiate this class by stating the desired PID file and using the {@link PIDFileCentinel#checkFeasibility() checkFeasibility} 
 * method to find out whether the private space is in use, which is very useful whenever there is a latest created PID file.
 * <br>
 * Once no other application is using the private space, you can "take" the PID file using the {@link PIDFileCentinel#start() start} 
 * method and "leaving" it back with the {@link PIDFileCentinel#clear() clear} method.
 *
 */
public class PIDFileCentinel extends Thread {
	File thePIDFile;
	volatile boolean goOn = true;
	long pause;
	Logger theLogger;
	
	/**
	 * Constructor only takes the reference to the PID control file and explains the pause of the updates.
	 * The feasibility of it, as well as the existence and access permissions of the PID file, should be checked before.
	 * @param theName The name of the thread itself.
	 * @param thePIDFile The reference to the PID control file.
	 * @param pause The milliseconds elapsed on every iteration. <br> It should coincide with the pause given to the target application. 
	 * @param theLogger The Leaf application logger.
	 */
	public PIDFileCentinel(String theName, File thePIDFile, long pause, Logger theLogger) {
		super(theName);
		this.thePIDFile = thePIDFile;
		this.goOn = true;
		this.pause = pause;
		this.theLogger = theLogger;
		// The thread is a daemon, so it does not keep the JVM alive.
		this.setDaemon(true);
	}
	
	/**
	 * Responsible of updating the contents of the PID file on periodical basis.
	 */
	public void run() {
		FileOutputStream theFOS = null;
		ObjectOutputStream theOOS = null;
		Date now = null;
		while (goOn) {
			try {
				//We sleep
				if (now!=null) { //First time now is null. Run updates now.
					sleep(pause);
				}
				//We update the PID file. 
				if (!thePIDFile.exists()) {
					throw new IOException("PID file not found");
				}
				// The file is truncated on every pass and holds only the latest serialized Date.
				theFOS = new FileOutputStream(thePIDFile);
				theOOS = new ObjectOutputStream(theFOS);
				now = new Date();
				theOOS.writeObject(now);
				if (theLogger!=null) theLogger.logln("LOG_DEBUGGING","PID updated! ", thePIDFile.getAbsolutePath());
			} catch (InterruptedException e) {
				if (theLogger!=null) theLogger.logln("LOG_DEBUGGING","Interrupted! this.goOn:", Boolean.toString(this.goOn));
			} catch (IOException ioe) {
				//The PID file can no longer be updated, so the thread stops.
				goOn = false;
			} finally {
				// Closing theOOS also closes theFOS, so the second close only repeats it.
				if (theOOS!=null) {
					try {
						theOOS.close();
					} catch (Exception e) {
						//No exception because the only cause to the closing might be that the file was already closed.
					}
					theOOS = null;
				}
				if (theFOS!=null) {
					try {
						theFOS.close();
					} catch (Exception e) {
						//No exception because the only cause to the closing might be that the file was already closed.
					}
					theFOS = null;
				}
			}
			if (theLogger!=null) theLogger.logln("LOG_DEBUGGING","Going on: ",Boolean.toString(goOn));
		}
	}
	
	/**
	 * Returns <b>true</b> in case it is feasible to link the PID file to this thread.
	 * The feasibility requires the PID file does not exist or there is a PID file that has not been updated 3 times in a row.
	 * @return <b>true</b> in case the private space some operating-system user has access to its not being actually used by any other application.
	 */
	public boolean checkFeasibility() {
		if (theLogger!=null) theLogger.logln("LOG_DEBUGGING","Checking feasibility");
		FileInputStream theFIS = null;
		ObjectInputStream theOIS = null;
		boolean isFeasible = false;
		
		// A missing file always means the space is free.
		if (!thePIDFile.exists()) {
			isFeasible = true;
		} else {
			// lastModified is the fallback when the file cannot be read as a Date.
			long pidMillis = thePIDFile.lastModified();
			try {
				theFIS = new FileInputStream(thePIDFile);
				theOIS = new ObjectInputStream(theFIS);
				Date pidDate = (Date)theOIS.readObject();
				pidMillis = pidDate.getTime();
			} catch (Exception e) {
				if (theLogger!=null) theLogger.log("LOG_ERRORS",e,"Error checking PID file, consider it corrupted and use lastModified:");
			} finally {
				if (theOIS!=null) {
					try {
						theOIS.close();
					} catch (Exception e) {
						//No exception because the only cause to the closing might be that the file was already closed.
					}
					theOIS = null;
				}
				// The staleness test is inside finally, so it runs whether or not the read
				// succeeded.
				long nowMillis = (new Date()).getTime();
				// The file is considered stale after more than 3 pauses without an update. For
				// example, with a pause of 1000 and a date of 10000, the space becomes free once
				// the time passes 13000. pause must match the writing instance's pause.
				if (((pidMillis + (3*pause)) < nowMillis)) {
					isFeasible = true;
				}				
			}
			if (theFIS!=null) {
				try {
					theFIS.close();
				} catch (Exception e) {
					//No exception because the only cause to the closing might be that the file was already closed.
				}
				theFIS = null;
			}				
		}
		return isFeasible;
	}
	
	/**
	 * Deletes the object from update the PID file, leaving the system free to link the PID file to any other instance.
	 */
	public void clear() {
		if (theLogger!=null) theLogger.logln("LOG_DEBUGGING","Cleared");		
		// If the thread is asleep, it wakes after the pause, writes once more, and then exits. The
		// PID file is not deleted.
		goOn = false;
	}
	
	/**
	 * Stops the thread in case it was sleeping or working and deletes this object from updating the PID file.
	 */
	public void clearAndStop() {
		this.clear();
		// The flag is set before the interrupt, so the woken loop sees goOn false and exits
		// without another write.
		this.interrupt();
	}
}
