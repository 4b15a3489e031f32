package org.daltetix.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;

import org.daltetix.LEAFManager;

/**
 * Thread responsible for working as a intermediary between some kind of input stream and some kind of output stream,
 * but there an intermediate worker will be able to act on the data being transmitted. This way the data transmitted 
 * through the stream will be filtered or adapted in runtime.  
 *
 */

public class StreamHandler extends Thread {
	private PrintWriter theOutPW;
	
	private BufferedReader theInBR= null;
	
	private Worker theSWorker = null;
	
	/**
	 * Constructor that links the thread to the destination stream, the source stream and the
	 * worker which performs the data transformation, it may perform and not perform any action, the only requirement is that
	 * it must be able to implement the Worker interface and that the three data type parameters must be different from null,
	 * which assure that when a valid object is passed to the identifying parameter this object has the required methods, as
	 * it is written in the interface.
	 * @param theOutPW Reference to the destination stream.
	 * @param theInBR Reference to the source stream.
	 * @param theSWorker Reference to the worker.
	 * @throws IOException In case any of the references is null.
	 */
	public StreamHandler(PrintWriter theOutPW, BufferedReader theInBR, Worker theSWorker) throws IOException{
		this.theOutPW = theOutPW;
		this.theInBR = theInBR;
		this.theSWorker = theSWorker;
		// The fields are assigned before this check, but the exception means the handler cannot be
		// used.
		if (theOutPW==null||theInBR==null||theSWorker==null) {
			LEAFManager.getLogger().logln("LOG_ERRORS","Null parameters passes to StreamHandler.Worker! It won't run");
			throw new IOException("Null parameters passes to StreamHandler.Worker! It won't run");
		}
	}
	
	/**
	 * Executes the sending thread.
	 * Each line read from the source is transformed by the Worker object and the results are written to the destination.
	 */
	public void run(){
		// startProcessing runs before the try, so if it throws, the output is not closed and
		// endProcessing is not called.
		theSWorker.startProcessing();
		try {
			try {
				String inputLine;
				String[] theResult;
				while ((inputLine = theInBR.readLine()) != null) {
					theResult = theSWorker.processLine(inputLine);
					// Each returned string becomes its own line, so {"a","b"} writes two lines and
					// an empty array drops the input line.
					for (int i=0;i<theResult.length;i++) {
						theOutPW.println(theResult[i]);
						// Flushing after every line makes each result visible to the reader at
						// once.
						theOutPW.flush();
					}
				}
			} finally {
				// The output is closed before endProcessing, as the Worker contract states. The
				// input reader is not closed here.
				theOutPW.close();
				theSWorker.endProcessing();
			}
		} catch (IOException e) {
			// Only IOExceptions are logged. A runtime exception from the worker ends the thread
			// after the finally block.
			LEAFManager.getLogger().logln("LOG_ERRORS","Error running StreamHandler.Worker! ",e.getMessage());
		}
	}
	
	/**
	 * The Worker interface specifies operations that a class must have in order to be considered as a data filter and modifies the StreamHandler
	 * behavior in runtime.
	 *
	 */
	public interface Worker {
		/**
		 * Method executed before the StreamHandler to run.
		 */
		public void startProcessing();
		
		/**
		 * Method referred to for each data line. The data processing itself is done here.
		 * @param line String with the data to be processed by the thread.
		 * @return String[] with the resulting data.
		 */
		public String[] processLine(String line);
		
		/**
		 * Method referred to just after the StreamHandler concludes and closes the output stream.
		 */
		public void endProcessing();
	}
}
