/*
 * Builds XML text with XMLNode for three kinds of response: the leaf_ entries of a parameter map,
 * a security result, and an error report. The error report dumps the request URL data, the map
 * entries, request parameters and attributes, session data and attributes, context attributes, and
 * any JSP exception with its whole cause chain. Array-valued entries go through arrayToString,
 * which prints them as bracketed, comma-separated lists. formatErrorResponse logs the XML it
 * builds through LEAFManager's logger before returning it, and any failure yields a single
 * FORMATING_ERROR element instead.
 */
package org.daltetix.impl;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.daltetix.LEAFManager;
import org.daltetix.xml.XMLNode;

/**
 * This class provides response format utilities for different type of responses
 */
public class XMLFormatter {

    /**
    * 
    * @param parametros
    * @return String
    * 
    *         This method formats the leaf_ environment variables
    *         sent in the request. Leaf_ variables are those ones
    *         used to tell leaf to execute a procedure or return information
    */
    public String formatLeafEnvironment(Map parametros) {
        // Only keys starting with "leaf_" are copied, with that prefix removed. Example:
        // leaf_procedure=run becomes LEAF_PARAM Name="procedure" Value="run". Every key must be a
        // String or the cast throws.
        XMLNode theMainXML = new XMLNode("LEAF_PARAMETERS");
        String preffix = "leaf_";
        int preffix_length = preffix.length();
        Iterator i = parametros.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry anEntry = (Map.Entry) i.next();
            String theKey = (String) anEntry.getKey();
            if (theKey.startsWith(preffix)) {
                XMLNode paramXML = new XMLNode("LEAF_PARAM");
                paramXML.addAttribute("Name", theKey.substring(preffix_length));
                paramXML.addAttribute("Value", anEntry.getValue());
                theMainXML.addElement(paramXML);
            }
        }
        return theMainXML.toString(true);
    }

    public static XMLNode getSecurityResponseXML(Map parametros) {
        XMLNode theXML = null;
        // The cast happens before the try, so a non-String LEAF_SECURITY_RESULT throws out of the
        // method rather than producing FORMATING_ERROR. Only errors raised while building the
        // nodes are caught.
        String theResult = (String) parametros.get("LEAF_SECURITY_RESULT");
        try {
            if (theResult != null) {
                theXML = new XMLNode("SECURITY_RESPONSE");
                theXML.addAttribute("User", parametros.get("REMOTE_USER"));
                theXML.addAttribute("Result", theResult);
            } else
                // Security disabled
                theXML = new XMLNode("SECURITY_DISABLED");
        } catch (Exception e) {
            theXML = new XMLNode("FORMATING_ERROR");
            theXML.addAttribute("Message", e.getMessage());
        }
        return theXML;
    }

    public String formatSecurityResponse(Map parametros) {
        return getSecurityResponseXML(parametros).toString();
    }

    public String formatErrorResponse(Map parametros) {
        try {

            // Without a LEAF_REQUEST entry the result is an empty ERROR_RESPONSE element, which is
            // still logged and returned.
            XMLNode theXML = new XMLNode("ERROR_RESPONSE");
            HttpServletRequest theRequest
                    = (HttpServletRequest) parametros.get("LEAF_REQUEST");
            if (theRequest != null) {
                theXML.addAttribute("Date", new Date());
                theXML.addAttribute("RequestURI", theRequest.getRequestURI());
                theXML.addAttribute("RequestURL", theRequest.getRequestURL());
                theXML.addAttribute("QueryString", theRequest.getQueryString());
                theXML.addAttribute("ContextPath", theRequest.getContextPath());
                theXML.addAttribute("CharacterEncoding", theRequest.getCharacterEncoding());
                theXML.addAttribute("PathInfo", theRequest.getPathInfo());
                theXML.addAttribute("PathTranslated", theRequest.getPathTranslated());
                theXML.addAttribute("Locale", theRequest.getLocale());
                //Parameters present in the parameter map
                XMLNode paramListXML = new XMLNode("PARAM_LIST");
                theXML.addElement(paramListXML);
                Iterator i = parametros.entrySet().iterator();
                while (i.hasNext()) {
                    Map.Entry anEntry = (Map.Entry) i.next();
                    // Values are tested with getClass(), so a null value in the map throws, and
                    // the outer catch returns the FORMATING_ERROR string instead. The same holds
                    // for null attribute values in the request, session and context loops below.
                    // Non-array values, collections included, are written through XMLNode as they
                    // are.
                    if (!anEntry.getValue().getClass().isArray())
                        paramListXML.addElement(
                                new XMLNode("PARAM")
                                    .addAttribute("Name", anEntry.getKey())
                                    .addAttribute(
                                            "Value",
                                            anEntry.getValue()));
                    else
                        paramListXML.addElement(
                                new XMLNode("PARAM")
                                    .addAttribute("Name", anEntry.getKey())
                                    .addAttribute(
                                            "Value",
                                            arrayToString(anEntry.getValue())));
                }
                //Parameters present in request
                XMLNode requestParamListXML = new XMLNode("REQUEST_PARAM_LIST");
                theXML.addElement(requestParamListXML);
                for (Enumeration e = theRequest.getParameterNames(); e.hasMoreElements();) {
                    String name = (String) e.nextElement();
                    // A parameter sent once is shown as a plain value. Sent more than once, it is
                    // shown as a list, e.g. a=1&a=2 gives Value "[1, 2]".
                    if (theRequest.getParameterValues(name).length == 1)
                        requestParamListXML.addElement(
                                new XMLNode("REQUEST_PARAM")
                                    .addAttribute("Name", name)
                                    .addAttribute(
                                            "Value",
                                            theRequest.getParameter(name)));
                    else
                        requestParamListXML.addElement(
                                new XMLNode("REQUEST_PARAM")
                                    .addAttribute("Name", name)
                                    .addAttribute(
                                            "Value",
                                            arrayToString(theRequest.getParameterValues(name))));
                }
                //Atributtes in request
                XMLNode requestAttributesListXML
                        = new XMLNode("REQUEST_ATTRIBUTE_LIST");
                theXML.addElement(requestAttributesListXML);
                for (Enumeration e1 = theRequest.getAttributeNames();
                        e1.hasMoreElements();) {
                    String name = (String) e1.nextElement();
                    if (!theRequest.getAttribute(name).getClass().isArray())
                        requestAttributesListXML.addElement(
                                new XMLNode("REQUEST_ATTRIBUTE")
                                    .addAttribute("Name", name)
                                    .addAttribute(
                                            "Value",
                                            theRequest.getAttribute(name)));
                    else
                        requestAttributesListXML.addElement(
                                new XMLNode("REQUEST_ATTRIBUTE")
                                    .addAttribute("Name", name)
                                    .addAttribute(
                                            "Value",
                                            arrayToString(theRequest.getAttribute(name))));
                }
                //Session
                HttpSession theSession = theRequest.getSession();
                if (theSession != null) {
                    XMLNode sessionXML = new XMLNode("SESSION");
                    theXML.addElement(sessionXML);
                    sessionXML.addAttribute("Id", theSession.getId());
                    sessionXML.addAttribute(
                            "CreationTime",
                            new Date(theSession.getCreationTime()));
                    sessionXML.addAttribute(
                            "LastAccessedTime",
                            new Date(theSession.getLastAccessedTime()));
                    sessionXML.addAttribute(
                            "RequestedSessionIdValid",
                            theRequest.isRequestedSessionIdValid());
                    //Atributos de session
                    XMLNode sessionAttributesListXML
                            = new XMLNode("SESSION_ATTRIBUTE_LIST");
                    sessionXML.addElement(sessionAttributesListXML);
                    for (Enumeration e2 = theRequest.getSession().getAttributeNames();
                            e2.hasMoreElements();) {
                        String name = (String) e2.nextElement();
                        if (!theRequest.getSession().getAttribute(name).getClass().isArray())
                            sessionAttributesListXML.addElement(
                                    new XMLNode("SESSION_ATTRIBUTE")
                                        .addAttribute("Name", name)
                                        .addAttribute(
                                                "Value",
                                                theRequest.getSession()
                                                    .getAttribute(name)));
                        else
                            sessionAttributesListXML.addElement(
                                    new XMLNode("SESSION_ATTRIBUTE")
                                        .addAttribute("Name", name)
                                        .addAttribute(
                                                "Value",
                                                arrayToString(theRequest.getSession().getAttribute(name))));
                    }
                }
                //ServletContext attributes
                ServletContext theSC
                        = theRequest.getSession(true).getServletContext();
                XMLNode contextAttributesListXML
                        = new XMLNode("CONTEXT_ATTRIBUTE_LIST");
                theXML.addElement(contextAttributesListXML);
                for (Enumeration e2 = theSC.getAttributeNames();
                        e2.hasMoreElements();) {
                    String name = (String) e2.nextElement();
                    if (!theSC.getAttribute(name).getClass().isArray())
                        contextAttributesListXML.addElement(
                                new XMLNode("CONTEXT_ATTRIBUTE")
                                    .addAttribute("Name", name)
                                    .addAttribute(
                                            "Value",
                                            theSC.getAttribute(name)));
                    else
                        contextAttributesListXML.addElement(
                                new XMLNode("CONTEXT_ATTRIBUTE")
                                    .addAttribute("Name", name)
                                    .addAttribute(
                                            "Value",
                                            arrayToString(theSC.getAttribute(name))));
                }

                // Check if exception is in request
                if (theRequest.getAttribute("javax.servlet.jsp.jspException") != null) {
                    // The standard JSP error-page attribute. When it holds an exception, fillError
                    // appends its message, stack trace and causes.
                    Throwable ex = (Throwable) theRequest.getAttribute("javax.servlet.jsp.jspException");
                    fillError(theXML, ex);
                }

            }
            String message = theXML.toString();
            LEAFManager.getLogger().logln("XMLFormatter.ERROR_RESPONSE", message);
            return message;
        } catch (Exception e) {
            // The message is placed between the quotes exactly as it comes, and a null message
            // prints as "null".
            return "<FORMATING_ERROR Message=\"" + e.getMessage() + "\"/>";
        }
    }

    /**
     * Adds an EXCEPTION node holding the message and one LINE per stack frame. Each cause is
     * nested inside its parent's EXCEPTION node rather than beside it. Example: a wrapper with one
     * cause gives ERROR_RESPONSE/EXCEPTION/EXCEPTION.
     */
    void fillError(XMLNode theXML, Throwable ex) throws IOException {
        XMLNode exceptionXML = new XMLNode("EXCEPTION");
        theXML.addElement(exceptionXML);
        exceptionXML.addAttribute("Message", ex.getMessage());
        XMLNode traceXML = new XMLNode("STACKTRACE");
        exceptionXML.addElement(traceXML);
        StackTraceElement[] theSTList = ex.getStackTrace();
        for (int i = 0; i < theSTList.length; i++) {
            StackTraceElement theST = theSTList[i];
            traceXML.addElement(new XMLNode("LINE").setContent(theST.toString()));
        }
        if (ex.getCause() != null)
            fillError(exceptionXML, ex.getCause());
    }

    /**
     * Accepts null, a Map, a Collection or a Java array of any element type. Maps become their
     * entry sets, and collections become arrays, before the elements are read reflectively.
     * Example: {"a", null, "b"} gives "[a, [NULL], b]", an empty array gives "[]", and null gives
     * "[NULL]". Any other object makes Array.getLength throw IllegalArgumentException.
     */
    public static String arrayToString(Object array) {
        if (array == null)
            return "[NULL]";
        Object obj = null;
        Object tempArray = array;
        if (array instanceof Map)
            tempArray = ((Map) array).entrySet().toArray();
        else if (array instanceof HashSet)
            tempArray = ((HashSet) array).toArray();
        else if (array instanceof Collection)
            tempArray = ((Collection) array).toArray();
        int length = Array.getLength(tempArray);
        int lastItem = length - 1;
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < length; i++) {
            obj = Array.get(tempArray, i);
            if (obj != null)
                sb.append(obj);
            else
                sb.append("[NULL]");
            // The separator goes after every element but the last, so no trailing ", " appears.
            if (i < lastItem)
                sb.append(", ");
        }
        sb.append("]");
        return sb.toString();
    }

}
