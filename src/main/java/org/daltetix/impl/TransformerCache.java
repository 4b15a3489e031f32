package org.daltetix.impl;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.servlet.http.HttpServletRequest;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import org.daltetix.OperationException;
import org.daltetix.log.Logger;

/**
 * Builds a cache of {@link Transformer}s for each xsl sheet.
 */
public class TransformerCache {
	private static final String TEMPLATE_TAG = "T";
	private static final String TRANSFORMER_NUMBER_TAG = "N";
	private static final String TRANSFORMERS_TAG = "R";
	private static final String BORROWED_TRANSFORMERS_TAG = "B";

	/** Maximum number of transformers held in cache for each xsl sheet. */
	private int maxTransformers;

	/** Transformer factory */
	private TransformerFactory theFactory;

	/** Cache of transformers managed by this class */
	private Map transformerCache = null;

	/**
	 * Constructor
	 * 
	 * @param theFactory
	 *        Transformer factory used to create transformers.
	 * @param maxTransformers
	 *        number of transformers to hold in cache.
	 */
	public TransformerCache(TransformerFactory theFactory,
		int maxTransformers) {
		this.transformerCache = new HashMap();
		this.theFactory = theFactory;
		this.maxTransformers = maxTransformers;
	}

	/**
	 * Get a transformer for an specific xsl sheet.
	 * 
	 * @param xsltSourceName
	 *        file to be used to obtain {@link Transformer}.
	 * @param request
	 *        {@link HttpServletRequest} with refresh parameter, if the request
	 *        have "refreshXSLT" parameter all the cache information is
	 *        discarded and a new {@link Transformer} is returned.
	 * @param theLogger
	 *        {@link Logger} with the information of the performance.
	 * @return new {@link Transformer} constructed from {@link Templates}.
	 * @throws OperationException
	 *         if an error occurs while compiling the xsl sheet.
	 */
	public synchronized Transformer getTransformer(String xsltSourceName,
		HttpServletRequest request, Logger theLogger)
		throws OperationException {
		Transformer theTransformer = null;
		Templates theTemplates = null;
		// If refresh is asked for we have to clear the cache.
		if (request.getParameter("refreshXSLT") != null) {
			clearCache(theLogger);
		}
		try {
			Map templateCache = null;
			Stack transformersStack = null;
			List borrowedTransformers = null;
			if (transformerCache.containsKey(xsltSourceName)) {
				templateCache = (Map) transformerCache.get(xsltSourceName);
				// Ya se tiene una plantilla para este fichero. Cojo esa plantilla,
				// los transformers prestados y el numero de transformers.
				theTemplates = (Templates) templateCache.get(TEMPLATE_TAG);
				borrowedTransformers = (List) templateCache
					.get(BORROWED_TRANSFORMERS_TAG);
				int numberOfTransformers = ((Integer) templateCache
					.get(TRANSFORMER_NUMBER_TAG)).intValue();
				transformersStack = (Stack) templateCache
					.get(TRANSFORMERS_TAG);
				if (transformersStack.isEmpty()) {
					// No hay ninguno libre al momento de hacer la peticion:
					// se crea uno nuevo a partir de la plantilla.
					theTransformer = getTransformerFromTemplate(theLogger,
						xsltSourceName, theTemplates);
					if (numberOfTransformers < maxTransformers) {
						templateCache.put(TRANSFORMER_NUMBER_TAG,
							numberOfTransformers + 1);
						theLogger
							.logln(
								"LOG_PERFORMANCE",
								xsltSourceName,
								" - transformer | ADDED TO CACHE:",
								Integer.toString(numberOfTransformers + 1));
						// Se acepta este transformer para la pila de transformers
						// que se crearan:
						borrowedTransformers.add(theTransformer);
					}
				}
				else {
					theLogger.logln("LOG_PERFORMANCE",
						xsltSourceName, " - transformer | FROM CACHE");
					theTransformer = (Transformer) transformersStack.pop();
					borrowedTransformers.add(theTransformer);
				}
			}
			else {
				//creating cache and fill it:
				templateCache = new HashMap();
				transformersStack = new Stack();
				borrowedTransformers = new LinkedList();
				// 1. Obtener la plantilla:
				theTemplates = getTemplate(theLogger, xsltSourceName);
				templateCache.put(TEMPLATE_TAG, theTemplates);
				// 2. A partir de esa plantilla, obtener un transformer:
				theTransformer = getTransformerFromTemplate(theLogger,
					xsltSourceName, theTemplates);
				borrowedTransformers.add(theTransformer);
				templateCache.put(TRANSFORMERS_TAG, transformersStack);
				templateCache.put(BORROWED_TRANSFORMERS_TAG, borrowedTransformers);
				templateCache.put(TRANSFORMER_NUMBER_TAG, Integer.valueOf(1));
				// Finalmente crear y poner en caché:
				transformerCache.put(xsltSourceName, templateCache);
			}
		}
		catch (TransformerException e) {
			throw new OperationException("Error compiling XSL sheet: "
				+ e.getMessage(), e);
		}
		return theTransformer;
	}

	/**
	 * Return a {@link Transformer} to the pool.
	 * 
	 * @param xsltSourceName
	 *        file used to obtain {@link Transformer}.
	 * @param theTransformer
	 *        {@link Transformer} to be returned.
	 * @param theLogger
	 *        {@link Logger} with the information of the performance.
	 */
	public synchronized void giveBackTransformer(String xsltSourceName,
		Transformer theTransformer,
		Logger theLogger) {
		Map templateCache = null;
		Stack transformersStack = null;
		List borrowedTransformers = null;
		if (transformerCache.containsKey(xsltSourceName)) {
			templateCache = (Map) transformerCache.get(xsltSourceName);
			transformersStack = (Stack) templateCache.get(TRANSFORMERS_TAG);
			borrowedTransformers = (List) templateCache
				.get(BORROWED_TRANSFORMERS_TAG);
			// only return if the cache is not full and it was borrowed from it
			if ((transformersStack.size() < maxTransformers)
				&& borrowedTransformers.contains(theTransformer)) {
				theLogger
					.logln("LOG_PERFORMANCE", xsltSourceName,
						" - transformer | RETURNED TO CACHE: ",
						Integer.toString(transformersStack.size()));
				transformersStack.push(theTransformer);
				borrowedTransformers.remove(theTransformer);
			}
			else {
				theLogger.logln("LOG_PERFORMANCE", xsltSourceName,
					" - transformer | DISCARDED");
			}
		}
	}

	/**
	 * Get a new {@link Templates}.
	 * 
	 * @param theLogger
	 *        {@link Logger} with the information of the performance.
	 * @param xsltSourceName
	 *        file used to obtain {@link Templates}.
	 * @return new {@link Templates}.
	 * @throws TransformerConfigurationException
	 *         if the {@link Templates} can not be created.
	 */
	private Templates getTemplate(Logger theLogger, String xsltSourceName)
		throws TransformerConfigurationException {
		Date initDate = new Date();
		Templates theTemplates = theFactory.newTemplates(new StreamSource(
			xsltSourceName));
		Date finishDate = new Date();
		theLogger.logln("LOG_PERFORMANCE", xsltSourceName,
			" - template |", Long.toString(finishDate.getTime()
				- initDate.getTime()));
		return theTemplates;
	}

	/**
	 * Get a new {@link Transformer}.
	 * 
	 * @param theLogger
	 *        {@link Logger} with the information of the performance.
	 * @param xsltSourceName
	 *        file used to obtain {@link Templates}.
	 * @param theTemplates
	 *        {@link Templates}.
	 * @return new {@link Transformer} constructed from {@link Templates}.
	 * @throws TransformerConfigurationException
	 *         if an error occurs while creating the {@link Transformer}.
	 */
	private Transformer getTransformerFromTemplate(Logger theLogger,
		String xsltSourceName, Templates theTemplates)
		throws TransformerConfigurationException {
		Date initDate = new Date();
		Transformer theTransformer = theTemplates.newTransformer();
		Date finishDate = new Date();
		theLogger.logln("LOG_PERFORMANCE", xsltSourceName,
			" - transformer |", Long.toString(finishDate.getTime()
				- initDate.getTime()));
		return theTransformer;
	}

	/**
	 * Return the maximum number of {@link Transformer}s in cache.
	 * 
	 * @return number of {@link Transformer}s.
	 */
	public int getMaxTransformers() {
		return maxTransformers;
	}

	/**
	 * Set the maximum number of {@link Transformer}s in cache.
	 * 
	 * @param maxTransformers
	 *        number of {@link Transformer}s.
	 */
	public void setMaxTransformers(int maxTransformers) {
		this.maxTransformers = maxTransformers;
	}

	/**
	 * Clear the entire cache.
	 * 
	 * @param theLogger
	 *        {@link Logger} with the information of the performance.
	 */
	private synchronized void clearCache(Logger theLogger) {
		if (transformerCache != null) {
			Iterator i = transformerCache.keySet().iterator();
			String xsltSourceName;
			Map templateCache;
			Stack transformersStack;
			List borrowedTransformers;
			while (i.hasNext()) {
				xsltSourceName = (String) i.next();
				templateCache = (Map) transformerCache.get(xsltSourceName);
				transformersStack = (Stack) templateCache
					.get(TRANSFORMERS_TAG);
				transformersStack.clear();
				borrowedTransformers = (List) templateCache.get(BORROWED_TRANSFORMERS_TAG);
				borrowedTransformers.clear();
				templateCache.clear();
			}
			transformerCache.clear();
			theLogger.logln("LOG_PERFORMANCE",
				"TransformerCache: CACHE CLEARED");
		}
	}

}
