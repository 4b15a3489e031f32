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
        HttpURLConnection connection=(HttpURLConnection)new URL("http://127.0.0.1:"+port+"/leaf"+path).openConnection();
        connection.setRequestMethod(method);
        int status=connection.getResponseCode();
        InputStream in=(status<400)?connection.getInputStream():connection.getErrorStream();
        ByteArrayOutputStream out=new ByteArrayOutputStream();
        if (in!=null)
            in.transferTo(out);
        return status+"\n"+out.toString("UTF-8");
    }

    /**
     * As request(method, path), with request headers given as name, value, name, value...
     */
    public static String request(String method,String path,String... headers) throws Exception {
        HttpURLConnection c=(HttpURLConnection)new URL("http://127.0.0.1:"+port+"/leaf"+path).openConnection();
        c.setRequestMethod(method);
        for (int i=0;i+1<headers.length;i+=2)
            c.setRequestProperty(headers[i],headers[i+1]);
        InputStream in=(c.getResponseCode()<400)?c.getInputStream():c.getErrorStream();
        return c.getResponseCode()+"\n"+((in==null)?"":new String(in.readAllBytes(),"UTF-8"));
    }
}
