/*
 * Base class for log outputs built from a LogPipeDescriptor. getLogPipe creates the concrete
 * subclass through AbstractElement and then sets up date prefixing and trace strings from its
 * properties. log and logln add an optional date prefix and pass the text to the subclass's _log
 * or _logln. log also writes a stack trace when the message contains a configured trace string.
 */
package org.daltetix.log;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.daltetix.AbstractElement;
import org.daltetix.AbstractElementException;
import org.daltetix.util.HttpUtil;

public abstract class LogPipe extends AbstractElement implements Serializable
{
	/**
	 * Set by getLogPipe after construction; getDescriptor returns it.
	 */
	LogPipeDescriptor theDescriptor;

	boolean addDate = false;
	boolean trace = false;
	String traceStrings[];

	/**
	 * Used for date prefixes and for FileLogPipe headers, always under its own lock. DATE_FORMAT
	 * is read only when ADD_DATE is on, so otherwise this default pattern stays in use.
	 */
	SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy'-'HH:mm:ss");

	public static LogPipe getLogPipe(LogPipeDescriptor theDescriptor) throws AbstractElementException
	{
		Properties lpProperties = AbstractElement.prepareProperties(theDescriptor.getPropertyFileName(),
				theDescriptor.getInitProperties());

		LogPipe theLP = (LogPipe) AbstractElement.getAbstractElement(theDescriptor, lpProperties, LogPipe.class, new Logger());
		theLP.theDescriptor = theDescriptor;
		// Boolean.valueOf is true only for "true" in any letter case, so a missing property gives
		// false.
		theLP.addDate = Boolean.valueOf(theLP.getProperty("ADD_DATE")).booleanValue();
		if (theLP.addDate)
		{

			String formatString = "dd/MM/yyyy'-'HH:mm:ss";
			String tempFormat;

			if ((tempFormat = theLP.getProperty("DATE_FORMAT")) != null)
			{
				try
				{
					// An invalid pattern makes SimpleDateFormat throw, and the default pattern is
					// used instead.
					theLP.formatter = new SimpleDateFormat(tempFormat);
				}
				catch (Exception e)
				{
					theLP.formatter = new SimpleDateFormat(formatString);
				}
			}
			else
			{
				theLP.formatter = new SimpleDateFormat(formatString);
			}
		}

		theLP.trace = Boolean.valueOf(theLP.getProperty("TRACE")).booleanValue();
		if (theLP.trace)
		{
			List traceList = new ArrayList();
			int i = 1;
			String aTraceString;
			// Reads TRACE_STRING_1, TRACE_STRING_2 and so on, stopping at the first missing
			// number, so a gap hides every later entry.
			while ((aTraceString = theLP.getProperty("TRACE_STRING_" + i++)) != null)
			{
				traceList.add(aTraceString);
			}
			// traceStrings is set only when TRACE is on, and log reads it only under the same
			// flag.
			theLP.traceStrings = new String[traceList.size()];
			traceList.toArray(theLP.traceStrings);
		}

		return theLP;
	}

	public abstract void _log(String logLevel, String message);

	public void logln(String logLevel, String message)
	{
		String toLog;

		if (addDate)
			// The formatter is shared by the threads that log through this pipe.
			synchronized (formatter)
			{
				toLog = formatter.format(new Date()) + "-" + message;
			}
		else
			toLog = message;

		_logln(logLevel, toLog);
	}

	/**
	 * By default writes without a line break; FileLogPipe overrides this to end the line.
	 */
	public void _logln(String logLevel, String message)
	{
		_log(logLevel, message);
	}

	public void log(String logLevel, String message)
	{
		String toLog;

		if (addDate)
			// The formatter is shared by the threads that log through this pipe.
			synchronized (formatter)
			{
				toLog = formatter.format(new Date()) + "-" + message;
			}
		else
			toLog = message;

		_log(logLevel, toLog);

		if (trace)
		{
			for (int i = 0; i < traceStrings.length; i++)
			{
				// Matching uses the undated message, and the return stops at the first match, so
				// each record gets at most one stack trace.
				if (message.indexOf(traceStrings[i]) != -1)
				{
					_log(" Stack trace", "-> \n" + HttpUtil.getStackTrace("org.daltetix.log"));
					return;
				}
			}
		}
	}

	/**
	 * No date prefix is added here; the subclass's three-argument _log decides how the message is
	 * written.
	 */
	public void log(String logLevel, String message, Throwable theException)
	{
		_log(logLevel, message, theException);

		if (trace)
		{
			for (int i = 0; i < traceStrings.length; i++)
			{
				if (message.indexOf(traceStrings[i]) != -1)
				{
					_log(" Stack trace", "-> \n" + HttpUtil.getStackTrace("org.daltetix.log"));
					return;
				}
			}
		}
	}

	public abstract void _log(String logLevel, String message, Throwable theException);

	public abstract void close();

	public LogPipeDescriptor getDescriptor()
	{
		return theDescriptor;
	}
}
