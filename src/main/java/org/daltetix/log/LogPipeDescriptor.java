/*
 * Holds the settings of one log pipe: the element description given to AbstractElementDescriptor,
 * the activated and deactivated level names, an active flag, and a base name taken from the log
 * configuration file name. It is built either from explicit values or from a DOM element whose LOG
 * attribute and ACTIVATED and DEACTIVATED children are read.
 */
package org.daltetix.log;

import java.io.File;
import java.io.Serializable;
import java.util.Properties;
import java.util.Vector;

import org.daltetix.AbstractElementDescriptor;
import org.daltetix.AbstractElementException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LogPipeDescriptor extends AbstractElementDescriptor implements Serializable
{
	private static final long serialVersionUID = -8064975828911662307L;
	private Vector activatedLevels;
	private Vector deactivatedLevels;
	boolean isActive;
	String defName;

	/**
	 * isActive stays false here, and the level vectors are stored as given.
	 */
	public LogPipeDescriptor(String operationClassName, String baseDir, String propertiesFileName, Properties operationInitProperties,
			Vector activatedLevels, Vector deactivatedLevels, String logFileName)
	{
		super(operationClassName, baseDir, propertiesFileName, operationInitProperties);
		this.activatedLevels = activatedLevels;
		this.deactivatedLevels = deactivatedLevels;
		this.defName = extractName(logFileName);
	}

	public LogPipeDescriptor(Element logElement, String baseDir, String logFileName) throws AbstractElementException
	{
		super(logElement, baseDir, "LOGPIPE");
		// The level lists are filled only when LOG is "true" in any letter case; otherwise they
		// stay empty.
		isActive = Boolean.valueOf(logElement.getAttribute("LOG")).booleanValue();

		this.activatedLevels = new Vector();
		this.deactivatedLevels = new Vector();

		this.defName = extractName(logFileName);

		if (isActive)
		{
			// getElementsByTagName searches all descendants, not just direct children, and returns
			// them in document order.
			NodeList listaDeNiveles = logElement.getElementsByTagName("ACTIVATED");
			for (int i = 0; i < listaDeNiveles.getLength(); i++)
			{
				activatedLevels.addElement(((Element) listaDeNiveles.item(i)).getAttribute("LEVELNAME"));
			}
			listaDeNiveles = logElement.getElementsByTagName("DEACTIVATED");
			for (int i = 0; i < listaDeNiveles.getLength(); i++)
			{
				deactivatedLevels.addElement(((Element) listaDeNiveles.item(i)).getAttribute("LEVELNAME"));
			}
		}
	}

	/**
	 * Returns the stored vector itself, not a copy.
	 */
	public Vector getActivatedLevels()
	{
		return activatedLevels;
	}

	public Vector getDeactivatedLevels()
	{
		return deactivatedLevels;
	}

	public boolean isActive()
	{
		return isActive;
	}

	public String getDefName()
	{
		return defName;
	}

	// Drops the "logger.conf" suffix and the one character before it from the file name; a file
	// named just "logger.conf" gives ""
	private String extractName(String logFileName)
	{
		File tempFile = new File(logFileName);
		String fileName = tempFile.getName();
		// For "conf/app_logger.conf" the name has 15 characters, and 15 - 11 - 1 = 3 gives "app",
		// which FileLogPipe turns into "app_leaf.log".
		return fileName.substring(0, Math.max(0, fileName.length() - "logger.conf".length() - 1));
	}
}
