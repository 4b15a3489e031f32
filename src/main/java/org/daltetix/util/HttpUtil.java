package org.daltetix.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.daltetix.log.Logger;

/**
 * Utility methods related with HTTP communications.
 * 
 */
public class HttpUtil {
	
	/**
	 * Relative path to the file containing the multilingual messages.
	 */
	public final static String messagesBundleFileName = "org.daltetix.LeafMessages";
	
	/**
	 * Tag that contains the locale in the request.
	 */
	public static final String LOCALE_TAG = "theLocale";
	
	/**
	 * Tag that contains the default locale in the servlet context.
	 */
	public static final String DEFAULT_LOCALE_TAG = "theDefaultLocale";
	
	/**
	 * Tag to accept client needs.
	 */
	public final static String BROWSER_TAG = "theBrowser";
	
	/**
	* Utility method to forward to a given URI a large number of ways. 
	* <br>Takes an alternative message in case we can and want not to forward to the URI.
	* @param redirectUrlString URL to where to forward or redirect the user.
	* @param mensajeAlternativo Alternative message to show when the URI is not to be forwarded.
	* @param laExcepcion Exception that will be written to the alternative message.
	* @param theContext Web context object.
	* @param request HTTP parameters from last client request.
	* @param response Parameters to be sent to the client in the HTTP response.
	* @param theLogger Logger to be referred to.
	* @throws IOException In case we can not reach the client to inform him/her.
	* @throws ServletException Thrown when forwarding to a protected link.
	*/
	public static void redirect(String redirectUrlString, String mensajeAlternativo, Throwable laExcepcion, ServletContext theContext, HttpServletRequest request, HttpServletResponse response, Logger theLogger) throws IOException, ServletException {
		
		//We prepare the output for the response.
		OutputStream theOS;
		// The placeholders are used only for the debug log, so a null URL or message appears there
		// as "none" and is never passed as null.
		String tempURL = "none";
		if (redirectUrlString!=null) {
			tempURL = redirectUrlString;
		}
		String tempMensaje = "none";
		if (mensajeAlternativo!=null) {
			tempMensaje = mensajeAlternativo;
		}
		theLogger.logln("LOG_DEBUGGING", "Redirecting:(URL,Mensaje)->(", tempURL, ",", tempMensaje, ")");
		if (redirectUrlString==null||redirectUrlString.trim().length()==0||redirectUrlString.toLowerCase().startsWith("http://")||redirectUrlString.toLowerCase().startsWith("https://")) {
			theOS = response.getOutputStream();
			// Text and binary copies both end up in theOS: HTML lines go through this writer and
			// other content is written to the stream directly.
			PrintWriter out = new PrintWriter(theOS);
			boolean isHtml = true;
			// HTML is the default content type. It is replaced only when the remote page answers
			// 200.
			response.setContentType("text/html");
		
			//We try to open the source URI.
			boolean messageAlreadyShown = false;
			byte[] b;
			int i;
			if (redirectUrlString!=null&&redirectUrlString.trim().length()!=0) {
				try {
					URL redirectUrl = new URL(redirectUrlString);
					HttpURLConnection httpURLConn;
					httpURLConn = (HttpURLConnection)redirectUrl.openConnection();
					// Only code 200 counts as success. Any other code prints an error text and
					// leaves messageAlreadyShown false, so the alternative message is added after
					// it.
					int respuesta = httpURLConn.getResponseCode();
					if (respuesta==HttpURLConnection.HTTP_OK) { //We check we are retrieving the page successfully => code 200
						String contentType = httpURLConn.getContentType();
						response.setContentType(contentType);
						isHtml = false;
						// The media type before any parameter (e.g. "; charset=UTF-8") is compared,
						// apart from case. A page without a content type is copied as raw bytes.
						if (contentType!=null && contentType.split(";")[0].trim().equalsIgnoreCase("text/html")) {
							isHtml = true;
						}
						//We now check whether it is HTML. => if so, the origin is <base href="URL of source URI">
						InputStream theIS = null;
						InputStreamReader theISR = null;
						BufferedReader aBR = null; //Faster data input stream. Thought for the source.
						try {
							// openStream opens its own connection instead of reading the body of
							// httpURLConn.
							theIS = redirectUrl.openStream();
							// Read and written in the page's charset (the response now has its type).
							theISR = new InputStreamReader(theIS, response.getCharacterEncoding());
							aBR = new BufferedReader(theISR);
							String inputLine;
							int headPos = -1;
							//We read each line until it is null => end of the stream. If we have HTML, and we have yet 
							//NOT found the header, we try to find <HEAD> and copy the whole HTML with the modification
							// needed. If we do not find it we read the stream until it ends.
							if (isHtml) {
								out = new PrintWriter(new OutputStreamWriter(theOS, response.getCharacterEncoding()));
								// headPos is reset to -1 after every insertion, so the loop copies
								// the whole page and adds a base tag after each line that contains
								// <HEAD>.
								while ( (inputLine=aBR.readLine())!=null&&headPos==-1) {
									headPos = inputLine.toUpperCase().indexOf("<HEAD>");
									if (headPos!=-1) {
										headPos += 6; //6 equals the length of "<HEAD>"
										// For the line "<html><head><title>", headPos becomes 6 +
										// 6 = 12. That prints "<html><head>", then the base tag,
										// then "<title>" on three separate lines.
										out.println(inputLine.substring(0, headPos));
										// The URL is escaped so that a quote or an angle bracket
										// in it cannot end the href attribute early.
										out.println("<base href=\""+escapeHtml(redirectUrlString)+"\">"); 
										out.println(inputLine.substring(headPos));
										headPos = -1;
									} else {
										out.println(inputLine);
									}
									out.flush();
								}
								messageAlreadyShown = true;
							} else {
								//Since it is not HTML but binary, we just forward the request to the user's browser. 
								b = new byte[4096];
								// The content is copied in 4096-byte chunks until read returns -1
								// at the end of the stream.
								while ((i=theIS.read(b))!=-1) {
									theOS.write(b, 0, i);
								}
								theOS.flush();
								messageAlreadyShown = true;
								
							}
						} finally {
							// Closing aBR also closes theISR and theIS, so the later close calls
							// only repeat it.
							if (aBR!=null) {
								try {
									aBR.close();
								} catch (Exception e) {
									theLogger.log("LOG_ERRORS", e, "Error closing buffered stream reader: ", e.getMessage());
								}
							}
							if (theISR!=null) {
								try {
									theISR.close();
								} catch (Exception e) {
									theLogger.log("LOG_ERRORS", e, "Error closing stream reader: ", e.getMessage());
								}
							}
						}
						if (theIS!=null) {
							try {
								theIS.close();
							} catch (Exception e) {
								theLogger.log("LOG_ERRORS", e, "Error closing stream: ", e.getMessage());
							}
						}
					} else {
						// The URL is escaped because it is written into an HTML page.
						out.println("No se pudo abrir la pagina "+escapeHtml(redirectUrlString));
						out.println("<BR>Error code = "+respuesta);
					}
					httpURLConn.disconnect();
				} catch (IOException e) {
					out.println("No se pudo abrir la pagina "+escapeHtml(redirectUrlString));
					out.println("<BR>Error = "+escapeHtml(e.getMessage()));
					messageAlreadyShown = false;
				}
			} else {
				response.setContentType("text/html");
				isHtml = true;
			}
			// The alternative message is written as given, so it may hold HTML markup. The
			// exception message is escaped.
			if (!messageAlreadyShown) {
				if (mensajeAlternativo!=null) {
					response.setContentType("text/html");
					out.println(mensajeAlternativo);
				}
				if (laExcepcion!=null) {
					out.println("<BR>"+escapeHtml(laExcepcion.getMessage())+"<BR>");
				}
				
			}
			// Closing the writer closes theOS as well.
			out.close(); //Closing the printer closes what it encloses.
			theOS.close();
		} else {
			theLogger.logln("LOG_DEBUGGING", "Local forwarding to ", redirectUrlString);
			// The path is resolved inside this web context. When the container gives no
			// dispatcher, a 404 is sent.
			RequestDispatcher theRD = theContext.getRequestDispatcher(redirectUrlString);
			if (theRD!=null) {
				// forward needs a response that has not been committed yet.
				theRD.forward(request, response);
			} else {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
			}
		}
	}
	
	/**
	 * Utility method to forward to a given URI a large number of ways. 
	 * <br>Takes an alternative message in case we can and want not to forward to the URI.
	 * @param redirectUrlString URL to where to forward or redirect the user.
	 * @param mensajeAlternativo Alternative message to show when the URI is not to be forwarded.
	 * @param theContext Web context object.
	 * @param request HTTP parameters from last client request.
	 * @param response Parameters to be sent to the client in the HTTP response.
	 * @param theLogger Logger to be referred to.
	 * @throws IOException In case we can not reach the client to inform him/her.
	 * @throws ServletException Thrown when forwarding to a protected link.
	 */
	public static void redirect(String redirectUrlString, String mensajeAlternativo, ServletContext theContext, HttpServletRequest request, HttpServletResponse response, Logger theLogger) throws IOException, ServletException {
		// This is the same call with no exception to print.
		redirect(redirectUrlString, mensajeAlternativo, null, theContext, request, response, theLogger);
	}

	/**
	 * Encodes a plain text so that it is shown literally inside HTML content or attributes.
	 * @param text Text to be encoded.
	 * @return The encoded text, or <b>null</b> when the text is null.
	 */
	private static String escapeHtml(String text) {
		// A null text is returned as null, not as an empty string. For example, a<"b" becomes
		// a&lt;&quot;b&quot;.
		if (text==null) {
			return null;
		}
		// The initial capacity is only the input length. The buffer grows as entities are added.
		StringBuffer sb = new StringBuffer(text.length());
		for (int i=0;i<text.length();i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Utility method to redirect or forward to a given URI a large number of ways.
	 * <br>
	 * <br> Translates a message template, taking into account the locale defined.
	 * @param redirectUrlString URL to where to forward or redirect the user.
	 * @param mensajes Objects that will substitute the pattern placeholders in the message template. 
	 * @param defaultLanguage The two letter ISO (ISO 639-1) code of the language of the page that consumes the JSP. This parameter indicates the default language the Javascript will be shown in.
	 * @param defaultCountry The two letter ISO (ISO 3166) code of the page country the JSP is consumed from. This parameter indicates the default country Javascript will be shown dedicated to.	 
	 * @param etiquetaMensaje Tag pointing to the message template to be used in the message translation.
	 * @param theContext Web context object.
	 * @param request Client request to be analyzed.
	 * @param response Server response to be sent once the analysis is done.
	 * @param theLogger Logger to be referred to.
	 * @see HttpUtil#redirect(String, String, ServletContext, HttpServletRequest, HttpServletResponse, Logger)
	 * @throws IOException In case the user can not be reached in order to be informed.
	 * @throws ServletException Thrown when forwarding to a protected link.
	 */
	public static void redirect(String redirectUrlString, Object[] mensajes, String defaultLanguage, String defaultCountry, String etiquetaMensaje, ServletContext theContext, HttpServletRequest request, HttpServletResponse response, Logger theLogger) throws IOException, ServletException {
		// This is the same call with no exception to print.
		redirect(redirectUrlString, mensajes, defaultLanguage, defaultCountry, etiquetaMensaje, null, theContext, request, response, theLogger);
	}
	
	/**
	 * Utility method to redirect or forward to a given URI a large number of ways.
	 * <br>
	 * <br> Translates a message template, taking into account the locale defined.
	 * @param redirectUrlString URL to where to forward or redirect the user.
	 * @param mensajes Objects that will substitute the pattern placeholders in the message template. 
	 * @param defaultLanguage The two letter ISO (ISO 639-1) code of the language of the page that consumes the JSP. This parameter indicates the default language the Javascript will be shown in.
	 * @param defaultCountry The two letter ISO (ISO 3166) code of the page country the JSP is consumed from. This parameter indicates the default country Javascript will be shown dedicated to.
	 * @param etiquetaMensaje Tag pointing to the message template to be used in the message translation.
	 * @param laExcepcion Exception that will be written to the alternative message.
	 * @param theContext Web context object.
	 * @param request Client request to be analyzed.
	 * @param response Server response to be sent once the analysis is done.
	 * @param theLogger Logger to be referred to.
	 * @see HttpUtil#redirect(String, Object[], String, String, String, ServletContext, HttpServletRequest, HttpServletResponse, Logger)
	 * @throws IOException In case the user can not be reached in order to be informed.
	 * @throws ServletException Thrown when forwarding to a protected link.
	 */
	public static void redirect(String redirectUrlString, Object[] mensajes, String defaultLanguage, String defaultCountry, String etiquetaMensaje, Throwable laExcepcion, ServletContext theContext, HttpServletRequest request, HttpServletResponse response, Logger theLogger) throws IOException, ServletException {
		//We translate the message
		Locale theLocale = getLocale(defaultLanguage, defaultCountry, request);
		ResourceBundle messagesBundle;
		if (theLocale==null) {
			// getBundle throws MissingResourceException when no bundle is found for the name.
			messagesBundle = ResourceBundle.getBundle(messagesBundleFileName);
		} else {
			messagesBundle = ResourceBundle.getBundle(messagesBundleFileName, theLocale);
		}
		MessageFormat formatter = new MessageFormat("");
		// getString throws MissingResourceException when the tag is absent. In the pattern, {0},
		// {1}… take mensajes in order, and a literal apostrophe must be written twice.
		formatter.applyPattern(messagesBundle.getString(etiquetaMensaje));

		// For example, the pattern "File {0} not found" with mensajes {"a.txt"} gives "File a.txt
		// not found".
		String mensajeAlternativo = formatter.format(mensajes);
		theLogger.logln("LOG_DEBUGGING", "Translating:", etiquetaMensaje, " -> ", mensajeAlternativo);

		//We call the redirect fired with the locale already converted into a message.
		redirect(redirectUrlString, mensajeAlternativo, laExcepcion, theContext, request, response, theLogger);
	}
	
	/**
	 * Tries to return the locale stored in the request, in case there is no such object saved a default locale is returned.
	 * @param defaultLanguage The lowercase two letter ISO (ISO 639-1) code of the language of the page that gets consumed from the JSP. This parameter indicates the default language the Javascript will be shown in.
	 * @param defaultCountry The uppercase two letter ISO (ISO 3166) code of the page country the JSP is consumed from. This parameter indicates the default country Javascript will be shown dedicated to.
	 * @param theRequest Client request to be analyzed.
	 * @return The declared locale and if it does not exist, return an equivalent to the default (which is returned by {@link HttpUtil#getDefaultLocale(String, String, HttpServletRequest) getDefaultLocale}).
	 * @see HttpUtil#getDefaultLocale(String, String, HttpServletRequest)
	 */
	public static Locale getLocale(String defaultLanguage, String defaultCountry, HttpServletRequest theRequest) {
		// A locale stored in the request under LOCALE_TAG takes precedence over the defaults. The
		// attribute must be a Locale, or the cast fails.
		Locale theLocale = (Locale)theRequest.getAttribute(HttpUtil.LOCALE_TAG);
		Locale defaultLeafLocale = getDefaultLocale(defaultLanguage,  defaultCountry,  theRequest);
		if (theLocale==null&&defaultLeafLocale!=null) {
			theLocale = defaultLeafLocale;
		}
		return theLocale;
	}
	
	/**
	 * Returns the default locale built from the given language and country, in case no language is given, the default system locale is returned.
	 * @param defaultLanguage The two letter ISO (ISO 639-1) code of the language of the page that gets consumed from the JSP. This parameter indicates the default language the Javascript will be shown in.
	 * @param defaultCountry The two letter ISO (ISO 3166) code of the page country the JSP is consumed from. This parameter indicates the default country Javascript will be shown dedicated to.
	 * @param theRequest Client request to be analyzed.
	 * @return The declared default locale and if it does not exist, returns the system default locale.
	 * @see HttpUtil#getLocale(String, String, HttpServletRequest)
	 */
	public static Locale getDefaultLocale(String defaultLanguage, String defaultCountry, HttpServletRequest theRequest) {
		//Locale to return and the defaults object are the same, but it is clearer to be used this way.
		Locale defaultLeafLocale = Locale.getDefault();
		// A blank or null language gives the JVM default locale. A null country becomes an empty
		// country.
		if (defaultLanguage!=null&&defaultLanguage.trim().length()>0) {
			if (defaultCountry!=null) {
				// For example, "es" and "ES" give the locale es_ES.
				defaultLeafLocale =new Locale(defaultLanguage,  defaultCountry);
			} else {
				defaultLeafLocale =new Locale(defaultLanguage,  "");
			}
		}
		return defaultLeafLocale;
	}
	
	/**
	 * Retrieves an internationalized property, both depending on the locale and on the language and type of to the client browser.
	 * @param internationalConfig Configuration file name and relative path containing the internationalized messages.
	 * @param defaultLanguage The two letter ISO (ISO 639-1) code of the language of the page that gets consumed from the JSP. This parameter indicates the default language the Javascript will be shown in.
	 * @param defaultCountry The two letter ISO (ISO 3166) code of the page country the JSP is consumed from. This parameter indicates the default country Javascript will be shown dedicated to.
	 * @param browserConfig Configuration file name and relative path containing the properties depending on the browser.
	 * @param browserSuffixes Rows of locale, User-Agent fragment and Accept fragment used to choose the browser locale.
	 * @param theSession Client session object.
	 * @param theRequest Client request to be analyzed.
	 * @param soughtProp The desired property.
	 * @param theLogger Logger to be referred to.
	 * @return The required property in an internationalized way.
	 */
	public static String getInternationalProp(String internationalConfig, String defaultLanguage, String defaultCountry, String browserConfig, String[][] browserSuffixes, HttpSession theSession, HttpServletRequest theRequest, String soughtProp , Logger theLogger) {
		String theResult = null;
		// The international lookup runs only when both a session and a config name are given. The
		// session is not used otherwise.
		if (theSession!=null&&internationalConfig!=null) {
			//We go for the locale object.
			Locale theLocale = getLocale(defaultLanguage, defaultCountry, theRequest);
			// The default locale is used here only in the log line below.
			Locale defaultLeafLocale = getDefaultLocale(defaultLanguage,  defaultCountry,  theRequest);
			try {
				ResourceBundle messagesBundle;
				if (theLocale==null) {
					messagesBundle = ResourceBundle.getBundle(internationalConfig);
				} else {
					theLogger.logln("LOG_DEBUGGING", "Internationalizing:", " using locale ", theLocale.toString(), " and with default locale ", defaultLeafLocale.toString());
					messagesBundle = ResourceBundle.getBundle(internationalConfig, theLocale);
				}
				// A missing key throws, is logged below, and leaves theResult null.
				theResult = messagesBundle.getString(soughtProp);
				theLogger.logln("LOG_DEBUGGING", "Internationalizing:", soughtProp, " -> ", theResult, " with locale ", messagesBundle.getLocale().toString());
			} catch (Exception e) {
				theLogger.logln("LOG_DEBUGGING", "Internationalizing:", soughtProp, " was not found using locale ", theLocale.toString());
			}
		}
		//Then we check browser-depending properties.
		if (browserConfig!=null) {
			ResourceBundle messagesBundle;
			// A null locale, when no row matches, selects the base browser bundle.
			Locale theLocale = getBrowserLocale(browserSuffixes, theRequest, theLogger);
			try {
				String localeMessage = "";
				if (theLocale==null) {
					messagesBundle = ResourceBundle.getBundle(browserConfig);
				} else {
					messagesBundle = ResourceBundle.getBundle(browserConfig, theLocale);
					localeMessage = theLocale.toString();
				}
				if (theResult!=null) {
					// The international value is used as the key in the browser bundle. For
					// example, "title" may become "title.main", and the browser bundle is then
					// searched for "title.main".
					theResult = messagesBundle.getString(theResult);
				} else {
					theResult = messagesBundle.getString(soughtProp);
				}
				theLogger.logln("LOG_DEBUGGING", "Browserizing:", soughtProp, " -> ", theResult, " for browser ", localeMessage);
			} catch (Exception e) {
				theLogger.logln("LOG_DEBUGGING", "Browserizing:", soughtProp, " was not found for browser ", String.valueOf(theLocale));
			}
		}
		return theResult;
	}
		
	/**
	 * Returns the suitable locale depending on the client browser.
	 * <br>
	 * <b>Important note:</b> there are no guaranties about the locale to be returned whenever there are several eligible.
	 * @param browserSuffixes String composed of the locale and the browser string, which is used to identify it. A specific locale can be homologated to several same type browsers.
	 * @param theRequest Client request to be analyzed.
	 * @param theLogger Logger to be referred to.
	 * @return The locale matching the browser, or none suitable.
	 */
	public static Locale getBrowserLocale(String[][] browserSuffixes, HttpServletRequest theRequest, Logger theLogger) {
		// Each row needs at least three entries: [0] the language, [1] a User-Agent fragment and
		// [2] an Accept fragment. A null or empty fragment matches any header, and the first
		// matching row wins.
		Locale theLocale = null;
		String navigatorString = theRequest.getHeader("User-Agent");
		String acceptString = theRequest.getHeader("Accept");
		if (theLogger!=null) {
			theLogger.logln("LOG_DEBUGGING", "User-Agent property:", navigatorString);
			theLogger.logln("LOG_DEBUGGING", "Accept property:", acceptString);
		}
		//We prepare the strings to avoid an application crash whenever a header is not present in the request.
		if (navigatorString==null) {
			// These placeholders let indexOf run when a header is missing.
			navigatorString = "unknownBrowser";
		}
		if (acceptString==null) {
			acceptString = "nothing";
		}
		//We run throughout the list of internationalized browsers and choose the suitable one.
		for (int i=0;i<browserSuffixes.length&&theLocale==null;i++) {
			// Matching is a case-sensitive substring test on both headers.
			if ((browserSuffixes[i][1]==null||browserSuffixes[i][1].length()==0||navigatorString.indexOf(browserSuffixes[i][1])!=-1)&&
					(browserSuffixes[i][2]==null||browserSuffixes[i][2].length()==0||acceptString.indexOf(browserSuffixes[i][2])!=-1)) {
				// Only the language is set. The row {"en","Mozilla",""} gives the locale "en" for
				// any User-Agent that contains "Mozilla".
				theLocale = new Locale(browserSuffixes[i][0], "");
				break;
			}
		}
		return theLocale;
	}

	/**
	 * Returns the current method stack, skipping the leading frames that contain a given text.
	 * <br> In case every remaining frame contains that text, only the last of them is returned.
	 * @param toJump Text identifying the stack frames to be skipped.
	 * @return String with the desired information.
	 */
	public static String getStackTrace(String toJump) {
		String inputLine = "";
		try {
			// The new Throwable records the stack at this point. It is never thrown.
			Throwable t = new Throwable();
			ByteArrayOutputStream theBAOS = new ByteArrayOutputStream();
			// The stack text is written and read back with the platform default charset, so the
			// decoding matches the encoding.
			t.printStackTrace(new PrintStream(theBAOS));
			theBAOS.close();
			ByteArrayInputStream theBIS = new ByteArrayInputStream(theBAOS.toByteArray());
			BufferedReader aBR = new BufferedReader(new InputStreamReader(theBIS));
			ByteArrayOutputStream endBAOS = new ByteArrayOutputStream();
			BufferedWriter aBW = new BufferedWriter(new OutputStreamWriter(endBAOS));
			String lastLine = null;
			// The header line and this method's own frame are discarded. The third read gives the
			// caller's frame, which is the first frame tested against toJump.
			inputLine=aBR.readLine(); // Throwable
			inputLine=aBR.readLine(); // Not this
			inputLine=aBR.readLine(); // Neither this
			lastLine = inputLine;
			// For example, with the frames Logger.log, Logger.logln and App.run and toJump
			// "Logger", the output starts at App.run.
			while (inputLine!=null&&inputLine.indexOf(toJump)!=-1) {
				lastLine = inputLine;
				inputLine=aBR.readLine();
			}
			if (inputLine!=null) {
				while (inputLine!=null) {
					aBW.write(inputLine);
					aBW.newLine();
					inputLine=aBR.readLine();
				}
			} else {
				//We return only the last written line.
				if (lastLine!=null) {
					aBW.write(lastLine);
					aBW.newLine();
				}
			}
			aBR.close();
			aBW.close();
			return endBAOS.toString();
		} catch (Exception e) {
			// Any failure returns this fixed text instead of throwing.
			return "Information not available.";
		}
	}	
}
