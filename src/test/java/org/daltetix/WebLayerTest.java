/*
 * Checks the web example over HTTP: start-up states of applications, the manager page, language
 * and browser choice of stylesheets, JSP operations and tags, a session state handler, and the
 * remote-host and encoding filters. Requests go through WebTestSupport.requestURL, whose answer
 * begins with the status line, and headers are passed as "Name: value" strings. A new default
 * CookieManager before each test gives it a session of its own, and removing it afterwards leaves
 * the other test classes without automatic cookies.
 */
package org.daltetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.CookieHandler;
import java.net.CookieManager;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web example (WEB-INF/web_leaf.conf, web_manager.conf): life cycle, managers, locales, JSP
 * operations, tags and the filters of web.xml, over HTTP. Each test has a session of its own.
 */
public class WebLayerTest {

    @BeforeClass
    public static void startServer() throws Exception {
        WebTestSupport.start();
    }

    @Before
    public void newSession() {
        // HttpURLConnection stores and sends cookies through the default CookieHandler, so a fresh
        // manager drops any session made by an earlier test.
        CookieHandler.setDefault(new CookieManager());
    }

    @After
    public void noSession() {
        // Unset so that classes which send cookies by hand, as SecurityTest's call does, do not
        // get a stored cookie added as well.
        CookieHandler.setDefault(null);
    }

    private static String get(String path,String... headers) throws Exception {
        // Prefixes the server's base URL and sends no body.
        return WebTestSupport.requestURL("GET",WebTestSupport.baseURL()+path,null,headers);
    }

    @Test
    public void lifeCycleHooksAndInitModesGiveTheirPages() throws Exception {
        String page=get("/hello.web");
        assertTrue(page,page.startsWith("200\n") && page.contains("started=true"));
        // The counter is only required to be at least 1, because earlier tests on the same server
        // may already have raised it.
        assertTrue(page,page.matches("(?s).*requests=[1-9].*"));
        // A disabled application and one whose start failed answer 500 with a message instead of
        // their pages.
        assertEquals("500\nThe application web-disabled is disabled.",get("/web/hello.web").trim());
        assertEquals("500\nThe application manager-broken could not be started; it will be tried again later.",
                get("/other.mgr").trim());
    }

    @Test
    public void managersComeFirstAndGetTheApplicationLists() throws Exception {
        String page=get("/manager/hello.web");
        assertTrue(page,page.startsWith("200\n"));
        // The manager page lists the other applications with their states, including those that
        // are not running.
        assertTrue(page,page.contains("<li>web-disabled: DISABLED</li>"));
        assertTrue(page,page.contains("<li>manager-broken: ON_ERROR</li>"));
    }

    @Test
    public void languageFromThePathOrTheParameterLocalisesTheSheetAndTheTags() throws Exception {
        assertTrue(get("/es/page.web").contains("<p class=\"page_es\">"));
        assertTrue(get("/en/page.web").contains("<p class=\"page\">"));
        String page=get("/hello.web?leaf_Language=es");
        // leaf_Language=es localises both the sheet and the tag, and the next plain request is
        // still Spanish, so the choice stays with the session.
        assertTrue(page,page.contains("<h1>Hola") && page.contains("<b class=\"xsleval\">Hola\n (es)</b>"));
        assertTrue(get("/hello.web").contains("<h1>Hola"));
    }

    @Test
    public void browserBundleChoosesTheSheetByUserAgent() throws Exception {
        // The User-Agent header alone switches the Spanish page to its mobile sheet.
        assertTrue(get("/es/page.web","User-Agent: Mobile Safari").contains("<p class=\"page_mobile\">"));
    }

    @Test
    public void setConfigSetsTheSessionLocaleAndForwardsWithItsResult() throws Exception {
        String page=get("/config.web?Language=es&Country=ES");
        assertTrue(page,page.startsWith("200\n") && page.contains("result=WAS_PERFORMED"));
        page=get("/hello.web");
        // The locale es_ES stays in the session for later pages, while the result shows only on
        // the forward of the request that set it.
        assertTrue(page,page.contains("<h1>Hola") && page.contains("(es_ES)") && page.contains("result= "));
        assertTrue(get("/config.web").contains("result= "));
    }

    @Test
    public void sessionStateHandlerKeepsAndDropsParameters() throws Exception {
        // A keep_ parameter is stored in the session and shown again without it; a new value
        // replaces it, and forget.web removes it.
        assertEquals("200\ncolour=red",get("/state.web?keep_colour=red").trim());
        assertEquals("200\ncolour=red",get("/state.web").trim());
        assertEquals("200\ncolour=blue",get("/state.web?keep_colour=blue").trim());
        assertEquals("200\ncolour=",get("/forget.web").trim());
        assertEquals("200\ncolour=",get("/state.web").trim());
    }

    @Test
    public void xslEvalSharesTheStylesheetCacheOfTheLoader() throws Exception {
        get("/page.web");
        assertTrue(get("/hello.web").contains("<b class=\"xsleval\">Hello"));
    }

    @Test
    public void xslEvalHandsItsBodyToThePostProcessor() throws Exception {
        assertTrue(get("/hello.web").contains("<pre>&lt;SOURCE file=\"hello.jsp\"/&gt;</pre>"));
    }

    @Test
    public void xslEvalShowsItsSourceOnlyWhereAllowed() throws Exception {
        assertTrue(get("/hello.web?showXMLSource=true").contains("<?xml version=\"1.0\"?><GREETING"));
        String page=get("/web/hello.jsp?showTXTSource=true");
        // On the JSP reached directly, the source request is refused with a message, and none of
        // the XML appears.
        assertTrue(page,page.contains("XML display disallowed") && !page.contains("GREETING"));
    }

    @Test
    public void xsltFilterTransformsTheXmlOfAnOperation() throws Exception {
        assertEquals("200\n<h1>LEAF web example</h1>",get("/raw.web").trim());
        // showTXTSource shows the XML the operation produced, before the XSLT filter transforms
        // it.
        assertTrue(get("/raw.web?showTXTSource=true").contains("<PAGE><TITLE>LEAF web example"));
    }

    @Test
    public void remoteHostFilterRefusesHostsOutsideItsRanges() throws Exception {
        assertTrue(get("/hello.web","X-Forwarded-For: 10.1.2.3").startsWith("403\n"));
        assertTrue(get("/hello.web","X-Forwarded-For: 127.0.0.66").startsWith("403\n"));
        assertTrue(get("/hello.web","X-Forwarded-For: 127.0.0.9").startsWith("200\n"));
    }

    @Test
    public void characterEncodingFilterSetsTheEncodingOfTheRequest() throws Exception {
        assertTrue(get("/hello.web").contains("encoding=UTF-8"));
    }

    @Test
    public void remoteHostFilterTakesTheAddressThatTheProxyAdded() throws Exception {
        assertTrue(get("/hello.web","X-Forwarded-For: 127.0.0.9, 10.1.2.3").startsWith("403\n"));
        assertTrue(get("/hello.web","X-Forwarded-For: 10.1.2.3, 127.0.0.9").startsWith("200\n"));
    }
}
