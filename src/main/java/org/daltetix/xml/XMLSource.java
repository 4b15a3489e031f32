package org.daltetix.xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.daltetix.XMLOperationDescriptor;

/**
 * An XMLSource allows the retrieval of stream or
 * a string to use that as an InputStream to the XML
 * document
 */
public interface XMLSource {

	/**
	 * Returns the XML as an InputStream
	 */
	public InputStream getXMLSource(String xmlSourceURL,
			HttpServletRequest request, ServletContext theContext,
			Map theParameters, Map theEnvironment, XMLOperationDescriptor theDescriptor)
			throws IOException;

	/**
	 * Allows the closing of the InputStream
	 */
	public void closeXMLSource(String xmlSourceURL,
			HttpServletRequest request, ServletContext theContext,
			Map theParameters, Map theEnvironment, XMLOperationDescriptor theDescriptor)
			throws IOException;

}
