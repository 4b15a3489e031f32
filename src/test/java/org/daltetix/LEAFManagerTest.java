/*
 * Starts the example server once and checks answers of the form "status\nbody". It covers a
 * rendered operation and 400 answers for URLs without an application or operation. It also covers
 * refusals by method, by secure connection and by SECURITY element, and whether each application
 * lets showXMLSource reveal the XML.
 */
package org.daltetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class LEAFManagerTest {

    @BeforeClass
    public static void startServer() throws Exception {
        WebTestSupport.start();
    }

    @Test
    public void xmlOperationRendersBothSourcesWithItsStylesheet() throws Exception {
        String answer=WebTestSupport.request("GET","/demo/list.do");
        assertTrue(answer,answer.startsWith("200\n"));
        assertTrue(answer,answer.contains("<h2>BOOKS</h2>"));
        // The non-ASCII letter appears as an HTML entity in the rendered output.
        assertTrue(answer,answer.contains("<li>Entre dos aguas (Paco de Luc&iacute;a)</li>"));
    }

    @Test
    public void urlWithoutApplicationIsRefused() throws Exception {
        // The request path omits the /leaf prefix that the message reports, so the error shows the
        // full path including it.
        assertEquals("400\nNo application (WAD) serves the URL /leaf/nothing.txt.",
                WebTestSupport.request("GET","/nothing.txt").trim());
    }

    @Test
    public void unknownOperationIsRefused() throws Exception {
        assertEquals("400\nThe application has no operation for the URL /leaf/demo/nothing.do.",
                WebTestSupport.request("GET","/demo/nothing.do").trim());
    }

    @Test
    public void requestsThatTheOperationDoesNotAllowAreRefused() throws Exception {
        assertEquals("400\nThe operation list does not accept the method POST.",
                WebTestSupport.request("POST","/demo/list.do").trim());
        assertEquals("403\nThe operation secure must be requested over a secure connection (HTTPS).",
                WebTestSupport.request("GET","/demo/secure.do").trim());
        String answer=WebTestSupport.request("GET","/demo/guarded.do");
        // Only the status and a fragment of the error text are checked, since the rest of the 500
        // body is not fixed here.
        assertTrue(answer,answer.startsWith("500\n")&&answer.contains("Elemento SECURITY no existe"));
    }

    @Test
    public void xmlSourceIsShownOnlyWhereTheApplicationAllowsIt() throws Exception {
        String answer=WebTestSupport.request("GET","/demo/list.do?showXMLSource=true");
        assertTrue(answer,answer.startsWith("200\n<?xml"));
        // The XML source keeps a newline between the CATALOGUE and BOOKS elements.
        assertTrue(answer,answer.contains("<CATALOGUE>\n<BOOKS>"));
        String forbidden=WebTestSupport.request("GET","/private/books.do?showXMLSource=true");
        // The same parameter that the demo application accepts is refused with 403 by the private
        // application.
        assertEquals("403\nShowing the XML source is not allowed in this application.",forbidden.trim());
        // No DEFAULT_ENCODING: the XML is declared and written in ISO-8859-1.
        assertTrue(WebTestSupport.request("GET","/private/books.do").contains("La Regenta (Clar&iacute;n)"));
    }
}
