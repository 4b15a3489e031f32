package org.daltetix;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.FragmentConfiguration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.MetaInfConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;

/**
 * Runs the example webapp (src/main/webapp) in an embedded Jetty on a loopback port, once for
 * all the tests of the JVM.
 */
public class WebTestSupport {

    private static Server server;
    private static int port;

    public static synchronized void start() throws Exception {
        if (server!=null)
            return;
        server=new Server();
        ServerConnector connector=new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        WebAppContext context=new WebAppContext("src/main/webapp","/leaf");
        context.setParentLoaderPriority(true);
        // JSPs: the annotation configuration starts apache-jsp's initializer.
        context.setConfigurations(new Configuration[]{new WebInfConfiguration(),
            new WebXmlConfiguration(),new MetaInfConfiguration(),new FragmentConfiguration(),
            new AnnotationConfiguration(),new JettyWebXmlConfiguration()});
        server.setHandler(context);
        server.start();
        port=connector.getLocalPort();
    }

    /**
     * Status code, a newline, then the body.
     */
    public static String request(String method,String path) throws Exception {
        return requestAs(null,null,method,path);
    }

    /**
     * As request, with HTTP Basic credentials unless user is null.
     */
    public static String requestAs(String user,String password,String method,String path) throws Exception {
        HttpURLConnection connection=open(path);
        connection.setRequestMethod(method);
        if (user!=null)
            connection.setRequestProperty("Authorization","Basic "
                    +java.util.Base64.getEncoder().encodeToString((user+":"+password).getBytes("UTF-8")));
        int status=connection.getResponseCode();
        return status+"\n"+body(connection,status,"UTF-8");
    }

    /**
     * A connection to a path of the example, for requests with their own headers or body.
     */
    public static HttpURLConnection open(String path) throws Exception {
        return (HttpURLConnection)new URL("http://127.0.0.1:"+port+"/leaf"+path).openConnection();
    }

    /**
     * The servlet that web.xml names so.
     */
    public static javax.servlet.Servlet servlet(String name) throws Exception {
        javax.servlet.Servlet servlet=((WebAppContext)server.getHandler()).getServletHandler().getServlet(name).getServlet();
        while (servlet instanceof org.eclipse.jetty.servlet.ServletHolder.Wrapper)
            servlet=((org.eclipse.jetty.servlet.ServletHolder.Wrapper)servlet).getWrapped();
        return servlet;
    }

    /**
     * Status code, content type and body (one char a byte, ISO-8859-1), each after a newline.
     */
    public static String requestTyped(String path) throws Exception {
        HttpURLConnection connection=open(path);
        int status=connection.getResponseCode();
        return status+"\n"+connection.getContentType()+"\n"+body(connection,status,"ISO-8859-1");
    }

    private static String body(HttpURLConnection connection,int status,String charset) throws Exception {
        InputStream in=(status<400)?connection.getInputStream():connection.getErrorStream();
        ByteArrayOutputStream out=new ByteArrayOutputStream();
        if (in!=null)
            in.transferTo(out);
        return out.toString(charset);
    }

    /**
     * As request, for a whole URL, with request headers ("Name: value") and a body (when not null).
     */
    public static String requestURL(String method,String url,String body,String... headers) throws Exception {
        HttpURLConnection connection=(HttpURLConnection)new URL(url).openConnection();
        connection.setRequestMethod(method);
        for (String header:headers)
            connection.setRequestProperty(header.substring(0,header.indexOf(':')),header.substring(header.indexOf(':')+1).trim());
        if (body!=null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.getBytes("UTF-8"));
        }
        int status=connection.getResponseCode();
        return status+"\n"+body(connection,status,"UTF-8");
    }

    /**
     * http://127.0.0.1:port/leaf, the base of the webapp's URLs.
     */
    public static String baseURL() {
        return "http://127.0.0.1:"+port+"/leaf";
    }
}
