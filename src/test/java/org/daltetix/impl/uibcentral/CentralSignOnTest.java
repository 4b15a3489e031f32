/*
 * Checks the example's central sign-on through its RMI listener and its login pages, on the
 * embedded server that WebTestSupport starts once per JVM. The first test calls the listener
 * through the registry; the others make authenticated HTTP requests and inspect the status line
 * and HTML that come back. The listener's sessions map is seen by every test, and the last test
 * unbinds the listener for a moment, so its finally block must rebind it for the other tests to
 * keep working.
 */
package org.daltetix.impl.uibcentral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.rmi.Naming;
import java.util.HashMap;
import java.util.Map;

import org.daltetix.WebTestSupport;
import org.daltetix.log.Logger;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The example's "central" application: its life cycle binds the listener in the RMI registry.
 */
public class CentralSignOnTest {

    /**
     * With no port in the URL, java.rmi.Naming looks in the registry on its default port 1099.
     */
    private static final String ADDRESS="//127.0.0.1/CentralListenerSCI";

    @BeforeClass
    public static void startServer() throws Exception {
        // start returns at once when the server is already running, so every test class can call
        // it; starting the webapp is what binds the listener looked up below.
        WebTestSupport.start();
    }

    @Test
    public void listenerAnswersForARegisteredSessionThroughTheRegistry() throws Exception {
        // The registry stub is wrapped in CentralListenerProxy together with the address it was
        // found under, and every call below goes through that wrapper.
        CentralListener proxy=new CentralListenerProxy((CentralListener)Naming.lookup(ADDRESS),ADDRESS);
        // A raw Map carrying only the client IP under the listener's IP tag.
        Map data=new HashMap();
        data.put(CentralListenerData.IP_ACCESS_TAG,"127.0.0.1");
        // The user, application and session id are the same in every call, so the sequence traces
        // one session: before initAccess no login is detected.
        assertEquals(CentralListener.DETECTED_NO_LOGIN,proxy.notifyAccess("luis",data,"DEMO","s1"));
        // initAccess registers the session and grants it.
        assertEquals(CentralListener.GRANTED_PERMISSION,proxy.initAccess("luis",data,"DEMO","s1"));
        assertEquals(CentralListener.GRANTED_PERMISSION,proxy.notifyAccess("luis",data,"DEMO","s1"));
        // After the logout the same session is unknown again, so the last notifyAccess reports no
        // login, just as the first one did.
        assertEquals(CentralListener.GRANTED_PERMISSION,proxy.notifyLogout("luis",data,"DEMO","s1"));
        assertEquals(CentralListener.DETECTED_NO_LOGIN,proxy.notifyAccess("luis",data,"DEMO","s1"));
    }

    @Test
    public void loginRegistersTheAccessAndForwardsTheEncodedSessionData() throws Exception {
        // Basic credentials identify the user, and LOGIN_PAGE is where the returned form will
        // post.
        String answer=WebTestSupport.requestAs("ana","secret","GET","/central/login.central?LOGIN_PAGE=/back");
        assertTrue(answer,answer.startsWith("200\n"));
        // The form's action is the LOGIN_PAGE value.
        assertTrue(answer,answer.contains("action=\"/back\""));
        // The session data travels in a hidden field; only the start of its value is checked.
        assertTrue(answer,answer.contains("name=\"leaf_uibcentral_login\" value=\"H4sI"));
        // The login also adds the user name as a key of the listener's sessions map.
        assertTrue(CentralListenerImpl.getListener().getSessionsMap().containsKey("ana"));
    }

    @Test
    public void noLoginIsRenderedByTheStylesheet() throws Exception {
        String answer=WebTestSupport.requestAs("ana","secret","GET","/central/closed.central?LOGIN_PAGE=/back");
        assertTrue(answer,answer.startsWith("200\n"));
        assertTrue(answer,answer.contains("No login: The central sign-on is closed."));
    }

    @Test
    public void loginFailsWithoutLoginPageOrListener() throws Exception {
        // Without LOGIN_PAGE the login fails with 500 before the listener is used.
        String answer=WebTestSupport.requestAs("ana","secret","GET","/central/login.central");
        assertTrue(answer,answer.startsWith("500\n"));
        assertTrue(answer,answer.contains("LOGIN_PAGE parameter is mandatory."));
        Logger theLogger=new Logger();
        String tempPath=System.getProperty("java.io.tmpdir");
        // With the listener unbound, a login that does carry LOGIN_PAGE also fails with 500.
        CentralListenerImpl.unbindListener(theLogger,tempPath);
        try {
            answer=WebTestSupport.requestAs("ana","secret","GET","/central/login.central?LOGIN_PAGE=/back");
            assertTrue(answer,answer.startsWith("500\n"));
            assertTrue(answer,answer.contains("The operation login failed"));
        } finally {
            // Rebinding in finally puts the listener back even when an assertion fails, so later
            // lookups by other tests still find it.
            CentralListenerImpl.bindListener(theLogger,tempPath);
        }
    }
}
