/*
 * Opens XML sources over URLs for operations and holds static helpers that build XML text.
 * getXMLSource swaps the requested path for a language or browser specific one when the
 * descriptor's configuration has one, resolves it against the descriptor, and opens a URL
 * connection on it. addSpecialParams fills an environment map with request, security, session and
 * locale values, taking them from a ServiceRequest attribute when present and from the plain
 * servlet request otherwise. Every printXML overload turns its value into text and ends in
 * printXML(Object, String), which escapes markup characters and then passes the text through
 * utf8Encode.
 */
package org.daltetix.xml;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.sql.Clob;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.daltetix.BasicOperationDescriptor;
import org.daltetix.LEAFManager;
import org.daltetix.OperationResult;
import org.daltetix.XMLOperationDescriptor;
import org.daltetix.security.Action;
import org.daltetix.security.Domain;
import org.daltetix.security.Sentinel;
import org.daltetix.security.ServiceRequest;
import org.daltetix.security.User;
import org.daltetix.util.HttpUtil;

/**The default class responsible for returning an XMLSource.
 * <br>The XML source is read from a URL, resolved for the language and browser
 * of the request and relative to the descriptor.
 * <br>It also holds helper methods to print values escaped for XML.
 * */
public class DefaultXMLSource implements XMLSource{

   /**Returns the XMLSource read from the given URL.
    * <br>The URL is first replaced by its international/browser specific version, if any,
    * and then resolved as a relative path of the descriptor.
    * @param xmlSourceURL url of the source i.e path to a resource.
    * @param request the http request from the browser.
    * @param theContext the servlet context in which LEAF is running.
    * @param theEnvironment servlet 'friendly' enviroment. REMOTE_HOST, USER, etc.
    * @param theDescriptor descriptor of the requested operation.
    * */
   @Override
   public InputStream getXMLSource(String xmlSourceURL,
                        javax.servlet.http.HttpServletRequest request,
                        javax.servlet.ServletContext theContext,
                        Map theParameters,
                        Map theEnvironment,
                        XMLOperationDescriptor theDescriptor) throws java.io.IOException{
      // The URL to open starts as the requested one and is replaced only if an international or
      // browser variant is found.
      String theXMLsourceUrl = xmlSourceURL;
      // getSession(true) creates a session when none exists, so the language lookup always has a
      // session to read from.
      String tempString = HttpUtil.getInternationalProp(theDescriptor.getInternationalConfig(), 
                                 theDescriptor.getDefaultLanguage(), theDescriptor.getDefaultCountry(),
                                 theDescriptor.getBrowserConfig(), theDescriptor.getBrowserSuffixes(),
                                 request.getSession(true), request,
                                 xmlSourceURL, LEAFManager.getLogger());
      if (tempString != null) theXMLsourceUrl = tempString;
      // Resolving against the descriptor happens after the variant lookup, so a variant path is
      // made absolute too.
      theXMLsourceUrl = theDescriptor.getRelativePath(theXMLsourceUrl, true);
      try{
         // Any failure here, whether a malformed URL or a failed connection, is caught as
         // Throwable and rethrown as an IOException that keeps the original as its cause and names
         // the final URL.
         URL theURL = new URL(theXMLsourceUrl);
         return theURL.openConnection().getInputStream();
      }
      catch(Throwable t){
         java.io.IOException theEx = new java.io.IOException("Error accesing xmlsource " + theXMLsourceUrl + ":" + t.getMessage() );
         theEx.initCause(t);
         throw theEx;
      }
   }
   /**
    * Does nothing: the stream opened by getXMLSource is not closed here.
    */
   @Override
   public void closeXMLSource(String xmlSourceURL, javax.servlet.http.HttpServletRequest request,
                              javax.servlet.ServletContext theContext,
                              Map theParameters, Map theEnvironment,
                              XMLOperationDescriptor theDescriptor) throws java.io.IOException{
   }




   /**Adds the special parameters (environment) taken from the request, the security
    * check, the session and the locales.
    * */
   public static void addSpecialParams(HttpServletRequest request, Map theEnvironment){
      // The raw request is stored first, so it is present on both the security and the
      // non-security path.
      theEnvironment.put("LEAF_REQUEST", request); //for applications that needs to directly access to the request
      // A ServiceRequest attribute chooses the path: with it, user, action, domain, host and
      // address come from that object; without it they come from the servlet request itself.
      ServiceRequest theRequest = (ServiceRequest) request.getAttribute("theServiceRequest");
      //seguridad..
      if (theRequest != null){
         Sentinel.Result theResult = (Sentinel.Result) request.getAttribute("LEAF_SECURITY_RESULT");
         // Result codes are stored by name, not as objects, and only when the attribute is set.
         if (theResult != null) theEnvironment.put("LEAF_SECURITY_RESULT", theResult.getName());
         OperationResult.ResultCode theOpResultCode = (OperationResult.ResultCode) request.getAttribute("LEAF_OPERATION_RESULT");
         if (theOpResultCode != null) theEnvironment.put("LEAF_OPERATION_RESULT", theOpResultCode.getName());
         User theUser = theRequest.getUser();
         if (theUser != null) theEnvironment.put("REMOTE_USER", theUser.getName());
         Action theAction = theRequest.getAction();
         if (theAction != null) theEnvironment.put("LEAF_ACTION", theAction.getName());
         Domain theDomain = theRequest.getDomain();
         if (theDomain != null) theEnvironment.put("LEAF_DOMAIN", theDomain.getName());
         // On this path REMOTE_HOST and REMOTE_ADDR are put even when the ServiceRequest returns
         // null for them.
         theEnvironment.put("REMOTE_HOST", theRequest.getUserHostName());
         theEnvironment.put("REMOTE_ADDR", theRequest.getUserIPAddress());

      }
      else{
         //no hay seguridad
         if (request.getRemoteUser() != null) theEnvironment.put("REMOTE_USER", request.getRemoteUser());
         // As in ServiceRequest: the header only where the WAD is PROXIED, and its last address,
         // the one that our proxy added.
         BasicOperationDescriptor theOpDescriptor = (BasicOperationDescriptor) request.getAttribute(LEAFManager.LEAF_DESCRIPTOR_TAG);
         // The proxy header is read only when an operation descriptor is on the request and its
         // application's security descriptor says it is proxied; in every other case userAddress
         // starts as null.
         String userAddress = (theOpDescriptor != null && theOpDescriptor.getApplicationDescriptor().getSecurityDescriptor().isProxied())
               ? request.getHeader(ServiceRequest.PROXIED_HEADER) : null;
         String userHost = "UnknownHost";
         // With no header value the socket's remote address is used; with a comma separated list
         // only the last entry is kept and trimmed, so "a, b" gives "b".
         if (userAddress == null) userAddress = request.getRemoteAddr();
         else if (userAddress.indexOf(",") != -1) userAddress = userAddress.substring(userAddress.lastIndexOf(",") + 1).trim();
         // A reverse lookup gives the host name; if it throws UnknownHostException the host stays
         // "UnknownHost" while REMOTE_ADDR still holds the address.
         try{ userHost = InetAddress.getByName(userAddress).getHostName();
         }catch(UnknownHostException e){};
         theEnvironment.put("REMOTE_HOST", userHost);
         theEnvironment.put("REMOTE_ADDR", userAddress);
      }
      // The port goes in as a boxed Integer, not as text.
      theEnvironment.put("PORT", request.getServerPort());
      theEnvironment.put("SCHEME", request.getScheme());
      //sesion
      HttpSession theSession = request.getSession();
      // The session id and both locales are stored only inside this check; each locale is put as
      // its toString form and only if its attribute is set.
      if (theSession != null){
         theEnvironment.put("SESSION", theSession.getId());
         //las internacionalizaciones
         Locale theLocale = (Locale) request.getAttribute("theLocale");
         if (theLocale != null) theEnvironment.put("theLocale", theLocale.toString());
         theLocale = (Locale) request.getAttribute("theDefaultLocale");
         if (theLocale != null) theEnvironment.put("theDefaultLocale", theLocale.toString());
      }
      // The browser locale needs a descriptor under the "theDescriptor" attribute for its browser
      // suffixes; without one, no "theBrowser" entry is added.
      BasicOperationDescriptor theDescriptor = (BasicOperationDescriptor) request.getAttribute("theDescriptor");
      if (theDescriptor != null){
         Locale browserLocale = HttpUtil.getBrowserLocale(theDescriptor.getBrowserSuffixes(), request, null);
         if (browserLocale != null) theEnvironment.put("theBrowser", browserLocale.toString());
      }

   }


   /**Escapes '<' '&' '>' '"' and ''' then prints in XML format
    * */
   public static String printXML(boolean toPrint){
      // Each primitive overload converts its value with the wrapper's toString and delegates with
      // an empty null string, so a boolean true becomes "true" before escaping.
      return printXML(Boolean.toString(toPrint), "");
   }
   public static String printXML(int toPrint){
      return printXML(Integer.toString(toPrint), "");
   }
   /**
    * Overloads taking a NumberFormat format first and escape afterwards, so any separators or
    * symbols the format adds are escaped too.
    */
   public static String printXML(int toPrint, NumberFormat theNF){
      return printXML(theNF.format(toPrint), "");
   }
   public static String printXML(long toPrint){
      return printXML(Long.toString(toPrint), "");
   }
   public static String printXML(long toPrint, NumberFormat theNF){
      return printXML(theNF.format(toPrint), "");
   }
   public static String printXML(byte toPrint){
      return printXML(Byte.toString(toPrint), "");
   }
   public static String printXML(short toPrint){
      return printXML(Short.toString(toPrint), "");
   }
   public static String printXML(short toPrint, NumberFormat theNF){
      return printXML(theNF.format(toPrint), "");
   }
   public static String printXML(double toPrint){
      return printXML(Double.toString(toPrint), "");
   }
   public static String printXML(double toPrint, NumberFormat theNF){
      return printXML(theNF.format(toPrint), "");
   }
   public static String printXML(float toPrint){
      return printXML(Float.toString(toPrint), "");
   }
   public static String printXML(float toPrint, NumberFormat theNF){
      return printXML(theNF.format(toPrint), "");
   }
   public static String printXML(char toPrint){
      return printXML(Character.toString(toPrint), "");
   }
   /**
    * A null object yields "" because the empty string is passed as the null text.
    */
   public static String printXML(Object objectToPrint){
      return printXML(objectToPrint, "");
   }
   /**
    * The date overloads check for null themselves and return "" without calling the format, which
    * would otherwise be given null.
    */
   public static String printXML(Date objectToPrint, SimpleDateFormat theDF){
      if (objectToPrint != null) return printXML(theDF.format(objectToPrint), "");
      else return "";
   }
   public static String printXML(java.sql.Date objectToPrint, SimpleDateFormat theDF){
      if (objectToPrint != null) return printXML(theDF.format(objectToPrint), "");
      else return "";
   }
   public static String printXML(Timestamp objectToPrint, SimpleDateFormat theDF){
      if (objectToPrint != null) return printXML(theDF.format(objectToPrint), "");
      else return "";
   }
   /**Prints a clob in XML.
    * */
   public static String printXMLClob(Clob objectToPrint){
      // Uses "" for a null Clob and no <BR/> markers.
      return printXMLClob(objectToPrint, "", false);
   }
   /**
    * Reads the Clob line by line, escapes each line with printXML and joins them with the newline
    * character reference "&#xA;", preceded by "<BR/>" when keepNewLines is set; the separators are
    * written raw, not escaped. For "a\nb" with keepNewLines this gives "a<BR/>&#xA;b". readLine
    * drops terminators, so a trailing newline does not appear. On any exception the error is
    * logged and "" is returned; nullString is used only for a null Clob.
    */
   public static String printXMLClob(Clob objectToPrint, String nullString, boolean keepNewLines){
      String result = "";
      if (objectToPrint != null){
         Reader theR = null;
         try{
            theR = objectToPrint.getCharacterStream();
            StringWriter theSW = new StringWriter();
            BufferedWriter theBW = new BufferedWriter(theSW);
            BufferedReader theBR = new BufferedReader(theR);
            String linea = theBR.readLine();
            if (linea != null){
               theBW.write(printXML(linea));
               while( (linea = theBR.readLine()) != null ){
                  if (keepNewLines) theBW.write("<BR/>");
                  // The numeric reference keeps the line break as character data.
                  theBW.write("&#xA;");
                  theBW.write(printXML(linea));
               }
            }
            theBW.flush();
            theSW.close();
            theBR.close();
            result = theSW.toString();
         }
         catch(Exception e){
            LEAFManager.getLogger().log("LOG_PRODUCTION", e, "Error printing Clob");
         }
         finally{
            // The Clob's reader is closed in finally so it is released even when reading fails.
            if (theR != null){
               try{ theR.close(); }
               catch(IOException e){ LEAFManager.getLogger().log("LOG_PRODUCTION", e, "Error closing Clob reader"); }
            }
         }
         return result;
      }
      else return nullString;
   }
   /**Prints a clob in plain text.
    * */
   public static String printClob(Clob objectToPrint, String nullString){
      String result = "";
      if (objectToPrint != null){
         Reader theR = null;
         StringWriter theSW = null;
         try{
            theR = objectToPrint.getCharacterStream();
            theSW = new StringWriter();
            BufferedWriter theBW = new BufferedWriter(theSW);
            BufferedReader theBR = new BufferedReader(theR);
            String linea = theBR.readLine();
            if (linea != null){
               theBW.write(linea);
               while( (linea = theBR.readLine()) != null ){
                  theBW.newLine();
                  theBW.write(linea);
               }
            }
            theBW.flush();
            theBW.close();
            theSW.close();
            theBR.close();
            result = theSW.toString();
         }
         catch(Exception e){
            LEAFManager.getLogger().log("LOG_PRODUCTION", e, "Error printing Clob");
         }
         finally{
            if (theR != null){
               try{ theR.close(); }
               catch(IOException e){ LEAFManager.getLogger().log("LOG_PRODUCTION", e, "Error closing Clob reader"); }
            }
            if (theSW != null){
               try{ theSW.close();}
               catch(IOException e){ LEAFManager.getLogger().log("LOG_PRODUCTION", e, "Error closing Clob writer"); }
            }
         }
         return result;
      }
      else return nullString;
   }



   /**Print an object in xml format against xml injection.
    * This method quote the object and single quote, quotation mark, and "[greaterthan|lessthan]"
    * */
   public static String printXML(Object objectToPrint, String nullString){
      // A null object becomes nullString, or "" if that is null too, and that text is escaped like
      // any other value.
      String result = null;
      if (objectToPrint != null){
         if (objectToPrint instanceof String) result = (String) objectToPrint;
         else result = objectToPrint.toString();
      }
      else{
         if (nullString != null) result = nullString;
         else result = "";
      }
      // '&' must be replaced first: done later, it would turn the '&' of "&lt;" and the other new
      // entities into "&amp;", giving "&amp;lt;".
      result = DefaultXMLSource.replace(result, '&', "&amp;");
      result = DefaultXMLSource.replace(result, '"', "&quot;");
      result = DefaultXMLSource.replace(result, '<', "&lt;");
      result = DefaultXMLSource.replace(result, '>', "&gt;");
      result = DefaultXMLSource.replace(result, '\'', "&apos;");
      // The acute accent is output as the same apostrophe entity as the plain single quote.
      result = DefaultXMLSource.replace(result, '´', "&apos;");
      // Runs last, after all entities are in place; they are pure ASCII and pass through it
      // unchanged.
      result = DefaultXMLSource.utf8Encode(result);
      return result;
   }

   /**Encodes every non ASCII character as a numeric character reference (&amp;#nnn;)
    * */
   public static String utf8Encode(String result) {

       // Walks the string's UTF-8 bytes while j tracks the matching char index in the string. A
       // lead byte below 0xC0 is a one-byte character and the original char is copied; any higher
       // lead byte is decoded together with its continuation bytes into a code point written as
       // "&#n;". For "é", bytes C3 A9 give (195-192)*64 + (169-128) = 233, so "&#233;"; for "€",
       // E2 82 AC give 2*4096 + 2*64 + 44 = 8364.
       StringBuilder resultSB = new StringBuilder(result.length());

       try {
           long decValue = 0;
           // UTF-8 is a charset every Java platform must support, so the catch below is not
           // expected to run.
           byte[] utf8Bytes = result.getBytes("UTF-8");
           int j = -1;
           for (int i=0;i<utf8Bytes.length;i++) {

               j++;
               int value = (utf8Bytes[i] >= 0 ? utf8Bytes[i] : utf8Bytes[i] + 256);

               if (value < 0) value = value + 256;
               // Continuation bytes (0x80 to 0xBF) never reach this test, because the multibyte
               // branches advance i past them.
               if (value < 0xc0) {
                   decValue = value;
                   resultSB.append(result.charAt(j));
               } else {
                   i++;
                   int value2 = (utf8Bytes[i] >= 0 ? utf8Bytes[i] : utf8Bytes[i] + 256);
                   // The lead byte's range tells how many continuation bytes follow; each one adds
                   // six bits, which is why every extra byte multiplies the earlier ones by 64.
                   if (value >= 0xc0 && value <= 0xdf) {
                       decValue = (value - 192)*64 + (value2 - 128);
                   } else {
                       i++;
                       int value3 = (utf8Bytes[i] >= 0 ? utf8Bytes[i] : utf8Bytes[i] + 256);
                       if (value >= 0xe0 && value <= 0xef) {
                           decValue = (value - 224)*64*64 + (value2 - 128)*64 + (value3 - 128);
                       } else {
                           i++;
                           int value4 = (utf8Bytes[i] >= 0 ? utf8Bytes[i] : utf8Bytes[i] + 256);
                           if (value >= 0xf0 && value <= 0xf7) {
                               decValue = (value - 240)*64*64*64 + (value2 - 128)*64*64 + (value3 - 128)*64 + (value4 - 128);
                               // A four-byte character is a surrogate pair in the Java string, so
                               // j skips a second char to stay aligned with the bytes.
                               j++; //a supplementary character takes two chars of the string
                           } else {
                               i++;
                               int value5 = (utf8Bytes[i] >= 0 ? utf8Bytes[i] : utf8Bytes[i] + 256);
                               if (value >= 0xf8 && value <= 0xfb) {
                                   decValue = (value - 248)*64*64*64*64 + (value2 - 128)*64*64*64 + (value3 - 128)*64*64 + (value4 - 128)*64 + (value5 - 128);
                               } else {
                                   i++;
                                   int value6 = (utf8Bytes[i] >= 0 ? utf8Bytes[i] : utf8Bytes[i] + 256);

                                   decValue = (value - 252)*64*64*64*64*64 + (value2 - 128)*64*64*64*64 + (value3 - 128)*64*64*64 + (value4 - 128)*64*64 + (value5 - 128)*64 + (value6 - 128);

                               }
                           }
                       }
                   }
                   resultSB.append("&#"+decValue+";");
               }
           }
       } catch (UnsupportedEncodingException ioe) {
       }
       return(resultSB.toString());
   }

   /**Replaces every occurrence of a char by the replacement string (i.e '<' by &lt;)
    * */
    static String replace(String original, char replaced, String replacement){
      // Searches the unchanged original and edits a copy, so inserted replacement text is never
      // searched again. baseIndex is how far builder positions run ahead of original positions.
      // For "a<b<c" with "&lt;": the first '<' at 1 is replaced and baseIndex becomes 3; the next
      // '<', found at 3 in the original, is at 6 in the builder, giving "a&lt;b&lt;c".
      StringBuilder theSB = new StringBuilder(original);
      int baseIndex = 0;
      int badSignIndex = 0;
      while((badSignIndex = original.indexOf(replaced, badSignIndex)) != -1){
         theSB.deleteCharAt(badSignIndex+baseIndex);
         theSB.insert(badSignIndex+baseIndex, replacement);
         // Each replacement adds its own length and removes the one replaced char.
         baseIndex = baseIndex + replacement.length() - 1; //pone la sustitucion, quita 1
         badSignIndex++;
      }
      return theSB.toString();
   }

   /**Returns a XMLNode representing an Error as:
    * <pre>
    * &lt;ERROR Message='' Description='' /&gt;
    * </pre>
    * */
   public static XMLNode getErrorXMLNode(String errorMsg, String errorDesc){
      // Builds the simple error node whose two attributes are the message and the description.
      return new XMLNode("ERROR").addAttribute("Message", errorMsg).addAttribute("Description", errorDesc);
   }

   /**Returns a XMLNode representing an Error as:
    * <pre>
    * &lt;ERROR Message='' Description=''&gt;
    *  &lt;STACKTRACE&gt;...&lt;/STACKTRACE&gt;
    * &lt;/ERROR&gt;
    * </pre>
    * */
   public static XMLNode getErrorXMLNode(String errorMsg, Throwable errorCause){
      // The description joins the exception's class name and message with ':'; a null message
      // appears as "null".
      XMLNode errorXML = getErrorXMLNode(errorMsg, errorCause.getClass().getName() + ":" + errorCause.getMessage());
      try{
         StringWriter theSW = new StringWriter();
         // The stack trace goes into a STACKTRACE child element; the catch covers the IOException
         // that StringWriter.close declares, and then the element holds a note instead.
         errorCause.printStackTrace(new PrintWriter(theSW));
         theSW.close();
         errorXML.addElement("STACKTRACE", theSW.toString());
      }
      catch(IOException e){
         errorXML.addElement("STACKTRACE", "Stacktrace could not be added due to " + e.getMessage());
      }
      return errorXML;
   }

   /**Formats a String[] with commas.
    * */
   public static String arrayToString(String[] theArray){
      // A null array gives "[NULL]", an empty one "[]", and {"a","b"} gives "[a,b]"; null elements
      // appear as "null".
      StringBuilder theSB = new StringBuilder("[");
      if (theArray != null){
         for(int i=0;i<theArray.length;i++){
            if (i > 0) theSB.append(",");
            theSB.append(theArray[i]);
         }
      }
      else theSB.append("NULL");
      theSB.append("]");
      return theSB.toString();
   }

}
