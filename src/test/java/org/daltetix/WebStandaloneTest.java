package org.daltetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import javax.net.ssl.SSLException;
import javax.servlet.DispatcherType;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.daltetix.filters.LocaleSetterFilter;
import org.daltetix.filters.ProxyFilter;
import org.daltetix.filters.RemoteHostFilter;
import org.daltetix.filters.XSLTFilter;
import org.daltetix.util.AutoConfigurer;
import org.daltetix.util.HttpUtil;
import org.daltetix.util.JDBCDeregisterDriversListener;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;

/**
 * Filters, the AutoConfigurer and the driver listener in a second local server, whose settings
 * (ports, a webapp folder of its own) the example's web.xml cannot know.
 */
public class WebStandaloneTest {

    /**
     * No port is set on the connector, so it binds a free one at start; callers read it with
     * getLocalPort only after start.
     */
    private static Server start(ServletContextHandler context) throws Exception {
        Server server=new Server();
        ServerConnector connector=new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        server.setHandler(context);
        server.start();
        return server;
    }

    private static String get(Server server,String path) throws Exception {
        return WebTestSupport.requestURL("GET","http://127.0.0.1:"+((ServerConnector)server.getConnectors()[0])
                .getLocalPort()+path,null);
    }

    @Test
    public void proxyFilterAnswersWithTheSecondUrlAndBadLocalePatternIsIgnored() throws Exception {
        // The example server is the proxy's backend, so it must be running before the first
        // request.
        WebTestSupport.start();
        ServletContextHandler context=new ServletContextHandler();
        FilterHolder proxy=context.addFilter(ProxyFilter.class,"/proxy/*",EnumSet.of(DispatcherType.REQUEST));
        // Rules come in pairs sharing a suffix: MATCHING_URL_x matches the request path and
        // REPLACEMENT_URL_x builds the target. So /proxy/es/hello.web goes to the base URL plus
        // /es/hello.web.
        proxy.setInitParameter("MATCHING_URL_EXAMPLE","/proxy/(.*)");
        proxy.setInitParameter("REPLACEMENT_URL_EXAMPLE",WebTestSupport.baseURL()+"/$1");
        // a backend that takes the connection and never answers
        java.net.ServerSocket stalled=new java.net.ServerSocket(0,1,java.net.InetAddress.getLoopbackAddress());
        // The same FilterHolder is mapped to a second path, so one filter carries both rule sets.
        context.addFilter(proxy,"/stalled/*",EnumSet.of(DispatcherType.REQUEST));
        proxy.setInitParameter("MATCHING_URL_STALLED","/stalled/(.*)");
        proxy.setInitParameter("REPLACEMENT_URL_STALLED","http://127.0.0.1:"+stalled.getLocalPort()+"/$1");
        // The client below waits up to 10000 ms, so a 500 within that window comes from the
        // filter's own timeout for this rule and not from the client.
        proxy.setInitParameter("TIMEOUT_STALLED","1000");
        // The pattern has an unclosed group and is not a valid regular expression. The filter must
        // go on without setting leaf_Language, which the servlet prints as null at /es/page.
        context.addFilter(LocaleSetterFilter.class,"/*",EnumSet.of(DispatcherType.REQUEST))
                .setInitParameter("LOCALE_PATTERN","/([a-z]+/.*");
        context.addServlet(new ServletHolder(new HttpServlet() {
            protected void doGet(HttpServletRequest request,HttpServletResponse response) throws IOException {
                response.getWriter().print("language="+request.getAttribute("leaf_Language"));
            }
        }),"/*");
        Server server=start(context);
        try {
            String answer=get(server,"/proxy/es/hello.web");
            assertTrue(answer,answer.startsWith("200\n") && answer.contains("<h1>Hola"));
            assertTrue(get(server,"/proxy/missing.jsp").startsWith("404\n"));
            assertTrue(get(server,"/proxy/a+b/hello.web").startsWith("200\n"));
            java.net.HttpURLConnection connection=(java.net.HttpURLConnection)new java.net.URL("http://127.0.0.1:"
                    +((ServerConnector)server.getConnectors()[0]).getLocalPort()+"/stalled/x").openConnection();
            connection.setReadTimeout(10000);
            assertEquals(500,connection.getResponseCode());
            assertEquals("200\nlanguage=null",get(server,"/es/page"));
        } finally {
            server.stop();
            stalled.close();
        }
    }

    @Test
    public void xsltFilterTakesTheSheetOfAPathWithoutExtension() throws Exception {
        ServletContextHandler context=new ServletContextHandler();
        // No example server is needed: the servlet writes the XML itself, and XSLT_DIR points at
        // the example's sheets under src/main/webapp.
        context.setResourceBase("src/main/webapp");
        context.addFilter(XSLTFilter.class,"/raw",EnumSet.of(DispatcherType.REQUEST)).setInitParameter("XSLT_DIR","/WEB-INF/web");
        context.addServlet(new ServletHolder(new HttpServlet() {
            protected void doGet(HttpServletRequest request,HttpServletResponse response) throws IOException {
                response.setContentType("text/xml");
                response.getWriter().print("<PAGE><TITLE>LEAF web example</TITLE></PAGE>");
            }
        }),"/raw");
        Server server=start(context);
        try {
            // The request path /raw has no extension, yet the filter finds a sheet for it and
            // answers with the transformed heading.
            assertEquals("200\n<h1>LEAF web example</h1>",get(server,"/raw").trim());
        } finally {
            server.stop();
        }
    }

    @Test
    public void remotePagesAndDocumentsAreFetchedOverHttpAndHttps() throws Exception {
        WebTestSupport.start();
        ServletContextHandler context=new ServletContextHandler();
        // One servlet serves /typed with an HTML content type and charset, and /bare with none, so
        // both cases of redirect can be compared.
        ServletHolder page=new ServletHolder(new HttpServlet() {
            protected void doGet(HttpServletRequest request,HttpServletResponse response) throws IOException {
                if (request.getServletPath().equals("/typed"))
                    response.setContentType("text/html; charset=UTF-8");
                response.getOutputStream().write("<html><head><title>t</title></head></html>\n".getBytes("UTF-8"));
            }
        });
        context.addServlet(page,"/typed");
        context.addServlet(page,"/bare");
        context.addServlet(new ServletHolder(new HttpServlet() {
            protected void doGet(HttpServletRequest request,HttpServletResponse response) throws IOException, ServletException {
                HttpUtil.redirect(request.getParameter("url"),"alternative",null,getServletContext(),request,response,LEAFManager.getLogger());
            }
        }),"/go");
        Server server=start(context);
        String base="127.0.0.1:"+((ServerConnector)server.getConnectors()[0]).getLocalPort();
        try {
            // For /typed, the answer gains a base element with the fetched URL right after <head>,
            // while /bare comes back as written.
            assertTrue(get(server,"/go?url=http://"+base+"/typed").contains("<head>\n<base href=\"http://"+base+"/typed\">"));
            assertTrue(get(server,"/go?url=http://"+base+"/bare").startsWith("200\n<html><head><title>t</title>"));
            // a plain HTTP port: the TLS handshake fails, but it is tried
            assertTrue(get(server,"/go?url=https://"+base+"/typed").contains("No se pudo abrir la pagina https://"));
            try {
                // The document loader, given the same HTTPS URL, throws the handshake's
                // SSLException as its IOException.
                LEAFManager.getXMLDocumentLoader().getDocument("https://"+base+"/typed",null,null);
                fail();
            } catch (IOException e) {
                assertTrue(e.toString(),e instanceof SSLException);
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void autoConfigurerRewritesPathsAndListenerDeregistersDrivers() throws Exception {
        // The webapp folder is a fresh temporary directory, so the assertions show HOSTS_FILE's
        // /old/place prefix replaced by its canonical path. PATTERN.1 splits a value at /WEB-INF/
        // and FORMAT.1 rebuilds it; OTHER has no /WEB-INF/ and stays as it was.
        File base=Files.createTempDirectory("webapp").toFile();
        File properties=new File(base,"WEB-INF/web/deploy.properties");
        properties.getParentFile().mkdirs();
        Files.write(properties.toPath(),"HOSTS_FILE=/old/place/WEB-INF/web/hosts.xml\nOTHER=/var/x\n".getBytes("UTF-8"));
        ServletContextHandler context=new ServletContextHandler();
        context.setResourceBase(base.getAbsolutePath());
        ServletHolder configurer=context.addServlet(AutoConfigurer.class,"/configurer");
        configurer.setInitParameter("FILE_NAME.1","WEB-INF/web/deploy.properties");
        configurer.setInitParameter("NODES_NAME.1","*");
        configurer.setInitParameter("PATTERN.1","(.*)(?:/WEB-INF/)(.*)");
        configurer.setInitParameter("FORMAT.1","{0}/WEB-INF/{1}");
        // Init order 1 loads the servlet when the server starts, so the file is rewritten before
        // the assertions read it, with no request made.
        configurer.setInitOrder(1);
        context.addEventListener(new JDBCDeregisterDriversListener());
        // Loading the class registers the driver. The list taken next is registered again after
        // the stop, because the listener is expected to deregister drivers when the context ends.
        Class.forName("org.postgresql.Driver");
        List<Driver> drivers=Collections.list(DriverManager.getDrivers());
        Server server=start(context);
        try {
            String text=new String(Files.readAllBytes(properties.toPath()),"UTF-8");
            assertTrue(text,text.contains("HOSTS_FILE="+new File(base,"WEB-INF/web/hosts.xml").getCanonicalPath()));
            assertTrue(text,text.contains("OTHER=/var/x"));
            assertTrue(new File(base,"WEB-INF/web/deploy.properties.old").exists());
        } finally {
            server.stop();
            // left is read before registering again, so it shows only what the listener removed.
            List<Driver> left=Collections.list(DriverManager.getDrivers());
            for (Driver driver:drivers)
                DriverManager.registerDriver(driver);
            assertFalse(left.toString(),left.stream().anyMatch(d -> d.getClass().getName().equals("org.postgresql.Driver")));
        }
    }

    @Test
    public void remoteHostFilterMatchesAMaskWithoutStarWholeAndRefusesAllWithoutItsRules() throws Exception {
        File rules=File.createTempFile("hosts",".xml");
        Files.write(rules.toPath(),"<HOSTS><ALLOW><RANGE IP_MASK=\"127.0.0.1\"/></ALLOW></HOSTS>".getBytes("UTF-8"));
        ServletContextHandler context=new ServletContextHandler();
        for (String[] filter:new String[][]{{"/rules/*",rules.getPath()},{"/missing/*",rules.getPath()+".missing"}}) {
            FilterHolder holder=context.addFilter(RemoteHostFilter.class,filter[0],EnumSet.of(DispatcherType.REQUEST));
            holder.setInitParameter("XML_SOURCE_NAME",filter[1]);
            holder.setInitParameter("PROXIED","true");
        }
        context.addServlet(new ServletHolder(new HttpServlet() {
            protected void doGet(HttpServletRequest request,HttpServletResponse response) throws IOException {
                response.getWriter().print("passed");
            }
        }),"/*");
        Server server=start(context);
        try {
            String url="http://127.0.0.1:"+((ServerConnector)server.getConnectors()[0]).getLocalPort();
            assertEquals("200\npassed",WebTestSupport.requestURL("GET",url+"/rules/a",null,"X-Forwarded-For: 127.0.0.1"));
            assertTrue(WebTestSupport.requestURL("GET",url+"/rules/a",null,"X-Forwarded-For: 127.0.0.12").startsWith("403\n"));
            assertTrue(WebTestSupport.requestURL("GET",url+"/missing/a",null,"X-Forwarded-For: 127.0.0.1").startsWith("403\n"));
        } finally {
            server.stop();
            rules.delete();
        }
    }
}
