/*
 * Stand-in for an EJB container's naming service (no container can be had here): an
 * InitialContextFactory whose contexts serve, in the same JVM, the names of the classpath
 * resources "ejb-stub.properties" and whatever is bound at run time. A value of a resource is
 *   bean:<class>        a new instance of the class at each lookup (an EJB 3 style bean),
 *   home:<data source>  a GenericHome whose beans use that data source name,
 *   datasource:<driver class> <url>  a StubDataSource over DriverManager, the driver loaded first.
 * Every name whose entries lie below it (split at '/') is a sub-context.
 */
package ejbstub;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

public class StubContextFactory implements InitialContextFactory {

    private static Map<String,Object> bindings;

    @Override
    public Context getInitialContext(Hashtable<?,?> environment) throws NamingException {
        // This container serves the java: names itself, so no URL context factory may take them.
        environment.remove(Context.URL_PKG_PREFIXES);
        return context("",environment);
    }

    private static synchronized Map<String,Object> bindings() throws NamingException {
        if (bindings==null) {
            Map<String,Object> map=new ConcurrentHashMap<>();
            try {
                Enumeration<URL> resources=Thread.currentThread().getContextClassLoader()
                        .getResources("ejb-stub.properties");
                while (resources.hasMoreElements()) {
                    Properties p=new Properties();
                    try (InputStream in=resources.nextElement().openStream()) {
                        p.load(in);
                    }
                    for (String name:p.stringPropertyNames())
                        map.put(name,p.getProperty(name).trim());
                }
            } catch (IOException e) {
                NamingException ne=new NamingException("Cannot read ejb-stub.properties");
                ne.setRootCause(e);
                throw ne;
            }
            bindings=map;
        }
        return bindings;
    }

    private static Context context(String prefix,Hashtable<?,?> environment) {
        return (Context)Proxy.newProxyInstance(Context.class.getClassLoader(),
                new Class[]{Context.class},new Handler(prefix,environment));
    }

    private static Object resolve(Object value) throws NamingException {
        if (!(value instanceof String))
            return value;
        String text=(String)value;
        try {
            if (text.startsWith("bean:"))
                return Class.forName(text.substring(5),true,
                        Thread.currentThread().getContextClassLoader()).getDeclaredConstructor().newInstance();
            if (text.startsWith("home:"))
                return new GenericHome(text.substring(5));
            if (text.startsWith("datasource:")) {
                String[] driverAndUrl=text.substring(11).trim().split("\\s+",2);
                Class.forName(driverAndUrl[0],true,Thread.currentThread().getContextClassLoader());
                return new StubDataSource(driverAndUrl[1]);
            }
        } catch (ReflectiveOperationException e) {
            NamingException ne=new NamingException("Cannot create "+text);
            ne.setRootCause(e);
            throw ne;
        }
        return text;
    }

    /** The methods of Context that the callers use; the others are not supported. */
    private static class Handler implements InvocationHandler {

        private final String prefix;
        private final Hashtable<?,?> environment;

        Handler(String prefix,Hashtable<?,?> environment) {
            this.prefix=prefix;
            this.environment=environment;
        }

        @Override
        public Object invoke(Object proxy,Method method,Object[] args) throws NamingException {
            String relative=(args!=null&&args.length>0&&args[0]!=null)?args[0].toString():"";
            String name=prefix+relative;
            switch (method.getName()) {
                case "lookup":
                    if (relative.isEmpty())
                        return proxy;
                    Object value=bindings().get(name);
                    if (value!=null)
                        return resolve(value);
                    for (String key:bindings().keySet())
                        if (key.startsWith(name+"/"))
                            return context(name+"/",environment);
                    throw new NameNotFoundException(name);
                case "bind":
                case "rebind":
                    bindings().put(name,args[1]);
                    return null;
                case "unbind":
                    bindings().remove(name);
                    return null;
                case "getEnvironment":
                    return environment;
                case "close":
                    return null;
                case "getNameInNamespace":
                    return prefix;
                case "toString":
                    return "StubContext["+prefix+"]";
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "equals":
                    return proxy==args[0];
                default:
                    throw new OperationNotSupportedException(method.getName());
            }
        }
    }
}
