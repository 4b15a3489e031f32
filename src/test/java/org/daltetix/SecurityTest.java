/*
 * Drives the security example of the shared test server over HTTP and checks form logins with
 * sessions, HTTP Basic logins, per-request Basic checks and an IP filter by the text of their
 * answers. Every request goes through call, which folds status, any WWW-Authenticate challenge and
 * the body into one string for the assertions. A one-element array carries the session cookie from
 * answer to answer, so calls that share an array share a session. Several tests reach into the
 * "sec" application through the LEAFManager servlet's suffix map to clear, age or restart its
 * active-users cache. That cache is shared by all tests in the class, which is why start-up clears
 * it and several tests log out at the end.
 */
package org.daltetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Date;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.daltetix.impl.SimpleFileSecurityModel;
import org.daltetix.security.SecurityPolicy;
import org.daltetix.security.User;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * The security example of WEB-INF/sec_leaf.conf, over HTTP.
 */
public class SecurityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        WebTestSupport.start();
        // Sessions that an earlier run left in the TEMP_CACHE_FILE are not this run's.
        application("sec").getSentinel().getActiveUsersCache().clear();
    }

    /**
     * Finds a running application by the suffix of its URLs ("sec", "seci") in the application map
     * of the servlet registered as LEAFManager.
     */
    private static Application application(String suffix) throws Exception {
        return (Application)((LEAFManager)WebTestSupport.servlet("LEAFManager")).applListBySuffix.get(suffix);
    }

    /**
     * Status, WWW-Authenticate (if any) and body, one per line. A session cookie that the answer
     * sets replaces session[0], which is sent when not null.
     */
    private static String call(String path,String[] session,String form,String... headers) throws Exception {
        HttpURLConnection connection=WebTestSupport.open(path);
        // A null array means no session at all: no cookie is sent and none is kept, as in the
        // Basic and transparent tests.
        if ((session!=null)&&(session[0]!=null))
            connection.setRequestProperty("Cookie",session[0]);
        // headers holds name and value pairs in turn, so its length must be even; an odd count
        // reads past the end of the array.
        for (int i=0;i<headers.length;i+=2)
            connection.setRequestProperty(headers[i],headers[i+1]);
        // With output enabled, HttpURLConnection sends the request as a POST. The fields are
        // written as given, so a user or password must not itself contain '&' or '='.
        if (form!=null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode sends the request, so every request property and the form body must be
        // set before this line.
        int status=connection.getResponseCode();
        String cookie=connection.getHeaderField("Set-Cookie");
        if ((session!=null)&&(cookie!=null))
            session[0]=cookie.split(";")[0];
        String authenticate=connection.getHeaderField("WWW-Authenticate");
        // For 4xx and 5xx answers the body is on the error stream, because getInputStream would
        // throw. The error stream can be null when there is no body, which then gives an empty
        // string.
        InputStream in=(status<400)?connection.getInputStream():connection.getErrorStream();
        String body=(in!=null)?new String(in.readAllBytes(),StandardCharsets.UTF_8):"";
        // A 401 with a challenge and no body gives "401\nBasic realm=\"sech\"\n", which several
        // tests compare whole.
        return status+"\n"+((authenticate!=null)?authenticate+"\n":"")+body;
    }

    /**
     * Builds the Authorization value from "user:password" encoded as ISO-8859-1 and then Base64,
     * so "bob:bob123" becomes "Basic " followed by the Base64 of those ten bytes.
     */
    private static String basic(String userAndPassword) {
        return "Basic "+Base64.getEncoder().encodeToString(userAndPassword.getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * The answer is the page shown after the attempt: the report on success, or the login page
     * with a reason code otherwise.
     */
    private static String login(String[] session,String user,String password) throws Exception {
        return call("/sec/report.sec",session,"username="+user+"&password="+password);
    }

    @Test
    public void sessionLoginReachesTheStylesheetUntilLogout() throws Exception {
        String[] session={null};
        // Without a session the protected page answers 200 with the login form rather than with an
        // error status.
        String answer=call("/sec/report.sec",session,null);
        assertTrue(answer,answer.startsWith("200\n")&&answer.contains("<b>LOGIN_PAGE</b>")&&answer.contains("name=\"password\""));
        answer=login(session,"bob","bob123");
        assertTrue(answer,answer.contains("User <b>bob</b>, action VIEW\n          in domain REPORTS"));
        assertTrue(answer,answer.contains("<li>Sales: 1200</li>"));
        // bob may VIEW in REPORTS but not EDIT in ADMIN, so the same session gets the denied page
        // naming user, domain and action.
        answer=call("/sec/admin.sec",session,null);
        assertTrue(answer,answer.contains("<b>DENIED_ACCESS</b>\n              (user bob, domain ADMIN,\n              action EDIT)"));
        // A denial does not end the session: bob is still logged in for the report.
        assertTrue(call("/sec/report.sec",session,null).contains("User <b>bob</b>"));
        assertTrue(call("/sec/report.sec?logout=1",session,null).contains("You are logged out."));
        assertTrue(call("/sec/report.sec",session,null).contains("<b>LOGIN_PAGE</b>"));
    }

    @Test
    public void wrongPasswordAndUnknownUserAreRefused() throws Exception {
        String[] session={null};
        // A wrong password and an unknown user get different reason codes, and a failed login
        // leaves the session unauthenticated.
        assertTrue(login(session,"bob","bob124").contains("<b>ANSWERED_WRONG_PASSWORD</b>"));
        assertTrue(call("/sec/report.sec",session,null).contains("<b>LOGIN_PAGE</b>"));
        assertTrue(login(session,"mallory","bob123").contains("<b>FOUND_NO_SUCH_USER</b>"));
    }

    @Test
    public void secondSessionNeedsMultipleAccessOfUserAndDomain() throws Exception {
        // Four cookie holders make four sessions. alice is refused a second concurrent session,
        // while carol may hold two at once.
        String[] first={null},second={null},third={null},fourth={null};
        assertTrue(login(first,"alice","secret").contains("User <b>alice</b>"));
        assertTrue(login(second,"alice","secret").contains("<b>DETECTED_MULTIPLE_ACCESS</b>"));
        assertTrue(login(third,"carol","carol123").contains("User <b>carol</b>"));
        assertTrue(login(fourth,"carol","carol123").contains("User <b>carol</b>"));
        // Logging out the three open sessions frees alice's place, so the session that was refused
        // can then log in.
        for (String[] session:new String[][]{first,third,fourth})
            call("/sec/report.sec?logout=1",session,null);
        assertTrue(login(second,"alice","secret").contains("User <b>alice</b>"));
        call("/sec/report.sec?logout=1",second,null);
    }

    @Test
    public void idleSessionTimesOutAfterTheUsersTimeout() throws Exception {
        String[] session={null};
        assertTrue(login(session,"bob","bob123").contains("User <b>bob</b>"));
        // Looks up bob's entries by a User built with the name only. The values are CacheData
        // objects whose private lastAccess field is then set through reflection.
        Map accesses=(Map)application("sec").getSentinel().getActiveUsersCache().getUserAccesses().get(new User("bob",null));
        Field lastAccess=Class.forName("org.daltetix.security.ActiveUsersCache$CacheData").getDeclaredField("lastAccess");
        lastAccess.setAccessible(true);
        // Backdating by 29 minutes keeps the session, and by 31 minutes times it out, which puts
        // bob's idle limit between those two values.
        for (Object access:accesses.values())
            lastAccess.set(access,new Date(System.currentTimeMillis()-29*60000L));
        assertTrue(call("/sec/report.sec",session,null).contains("User <b>bob</b>"));
        for (Object access:accesses.values())
            lastAccess.set(access,new Date(System.currentTimeMillis()-31*60000L));
        assertTrue(call("/sec/report.sec",session,null).contains("<b>DETECTED_TIMED_OUT</b>"));
        // Logout still answers normally after the timeout has been detected.
        assertTrue(call("/sec/report.sec?logout=1",session,null).contains("You are logged out."));
    }

    @Test
    public void loggedInUsersSurviveAnApplicationRestart() throws Exception {
        String[] first={null},second={null};
        assertTrue(login(first,"alice","secret").contains("User <b>alice</b>"));
        Application application=application("sec");
        // Stopping writes the active users to activeUsers.ser under WEB-INF/sec, and starting
        // reads them back: alice's first session stays valid and still blocks a second one.
        application.stop();
        assertTrue(new File("src/main/webapp/WEB-INF/sec/activeUsers.ser").exists());
        application.start();
        assertTrue(login(second,"alice","secret").contains("<b>DETECTED_MULTIPLE_ACCESS</b>"));
        assertTrue(call("/sec/report.sec",first,null).contains("User <b>alice</b>"));
        call("/sec/report.sec?logout=1",first,null);
    }

    @Test
    public void httpBasicLoginAndTwoStepLogout() throws Exception {
        String client="10.4.0.1";
        // No credentials gives a 401 with the realm challenge and an empty body.
        assertEquals("401\nBasic realm=\"sech\"\n",call("/sec/report.sech",null,null,"X-Forwarded-For",client));
        assertTrue(call("/sec/report.sech",null,null,"X-Forwarded-For",client,
                "Authorization",basic("alice:wrong")).startsWith("401\nBasic realm=\"sech\""));
        // The password is all that follows the first colon.
        assertTrue(call("/sec/report.sech",null,null,"X-Forwarded-For",client,
                "Authorization",basic("alice:secret:x")).startsWith("401\nBasic realm=\"sech\""));
        String answer=call("/sec/report.sech",null,null,"X-Forwarded-For",client,"Authorization",basic("alice:secret"));
        assertTrue(answer,answer.startsWith("200\n")&&answer.contains("User <b>alice</b>")&&answer.contains("from "+client));
        // First step: the browser is asked again; the session only takes the logout now.
        assertEquals("401\nBasic realm=\"sech\"\n",call("/sec/report.sech?logout=1",null,null,
                "X-Forwarded-For",client,"Authorization",basic("alice:secret")));
        // Between the two logout steps, the right credentials get a 200 with an empty body instead
        // of the page.
        assertEquals("200\n",call("/sec/report.sech",null,null,"X-Forwarded-For",client,"Authorization",basic("alice:secret")));
        // Second step: the same user with a blank password.
        assertEquals("200\n",call("/sec/report.sech?logout=1",null,null,"X-Forwarded-For",client,"Authorization",basic("alice:")));
        // Once both steps are done, a new Basic login with the right password is served the page
        // again.
        assertTrue(call("/sec/report.sech",null,null,"X-Forwarded-For",client,
                "Authorization",basic("alice:secret")).contains("User <b>alice</b>"));
    }

    @Test
    public void pageKeepsValuesOfTheRealmInHttpMode() throws Exception {
        String[] session={null};
        // The cookie is kept across both calls, so the visit count stored for the page rises from
        // 1 to 2 under the same Basic user.
        String answer=call("/sec/notes.sech",session,null,"X-Forwarded-For","10.4.0.2","Authorization",basic("carol:carol123"));
        assertEquals("200\nUser carol, visits in this session: 1",answer.trim());
        answer=call("/sec/notes.sech",session,null,"X-Forwarded-For","10.4.0.2","Authorization",basic("carol:carol123"));
        assertEquals("200\nUser carol, visits in this session: 2",answer.trim());
    }

    @Test
    public void httpTransparentChecksEveryRequestAgainstTheModel() throws Exception {
        // No session array is passed, so nothing links one call to the next; each request is
        // checked on its own credentials.
        assertEquals("401\nBasic realm=\"sect\"\n",call("/sec/report.sect",null,null));
        assertTrue(call("/sec/report.sect",null,null,"Authorization",basic("bob:bob123")).contains("User <b>bob</b>"));
        assertTrue(call("/sec/report.sect",null,null,"Authorization",basic("bob:bob12")).startsWith("401\n"));
        // Logout takes the same two steps as sech: first a challenge, then the user with a blank
        // password.
        assertEquals("401\nBasic realm=\"sect\"\n",call("/sec/report.sect?logout=1",null,null,"Authorization",basic("bob:bob123")));
        assertEquals("200\n",call("/sec/report.sect?logout=1",null,null,"Authorization",basic("bob:")));
        // Nothing is cached, so the logout leaves no mark.
        assertTrue(call("/sec/report.sect",null,null,"Authorization",basic("bob:bob123")).contains("User <b>bob</b>"));
    }

    @Test
    public void ipFilterLetsThroughOnlyTheAllowedAddresses() throws Exception {
        assertTrue(call("/sec/door.seci",null,null).contains("in domain NO_DOMAIN from 127.0.0.1"));
        // Only a PROXIED WAD believes the header: the others take the remote address.
        assertTrue(call("/sec/report.sect",null,null,"X-Forwarded-For","10.0.0.9","Authorization",basic("bob:bob123")).contains("from 127.0.0.1"));
        // The last address is the one that the nearest proxy added.
        assertTrue(call("/sec/door.seci",null,null,"X-Forwarded-For","10.0.0.1, 127.0.0.5").contains("from 127.0.0.5"));
        assertTrue(call("/sec/door.seci",null,null,"X-Forwarded-For","127.0.0.5, 10.0.0.1").contains("Access is not allowed"));
        String refused=call("/sec/door.seci",null,null,"X-Forwarded-For","10.0.0.7");
        assertTrue(refused,refused.contains("Reason:<BR>Access is not allowed for this user"));
        assertTrue(call("/sec/door.seci",null,null,"X-Forwarded-For","127.0.0.2").contains("Access is not allowed"));
        // The mask 127.0.0.2 has no '*': it is that address only.
        assertTrue(call("/sec/door.seci",null,null,"X-Forwarded-For","127.0.0.20").contains("from 127.0.0.20"));
    }

    @Test
    public void ipFilterPolicyWithoutItsRulesFileIsNotActivated() throws Exception {
        // The policy element is built in memory with XML_FILE_NAME set to a file that is not under
        // WEB-INF. activate must then throw NotCoherentPropertiesException rather than run without
        // rules.
        Element element=DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(
                "<SECURITYPOLICY CLASS=\"org.daltetix.impl.IPFilterSecurityPolicy\"><Parameters>"
                +"<Parameter name=\"XML_FILE_NAME\" value=\"sec/missing.xml\"/></Parameters></SECURITYPOLICY>"))).getDocumentElement();
        SecurityPolicy policy=SecurityPolicy.getSecurityPolicy(new SecurityPolicyDescriptor(element,"src/main/webapp/WEB-INF"),LEAFManager.getLogger());
        try {
            policy.activate(application("seci").getContext());
            fail("activated without its rules");
        } catch (NotCoherentPropertiesException expected) {
        }
    }

    @Test
    public void mainWritesThePasswordHashOfTheUsersFile() throws Exception {
        // main writes its result to temp.txt in the working directory. The text after "Encrypted
        // password: " must equal alice's stored hash, so hashing "secret" gives the same value
        // every time. The file is deleted even when the check fails.
        File temp=new File("temp.txt");
        try {
            SimpleFileSecurityModel.main(new String[]{"secret"});
            String hash=Files.readString(temp.toPath()).split("Encrypted password: ")[1];
            assertTrue(Files.readString(new File("src/main/webapp/WEB-INF/sec/users.xml").toPath())
                    .contains("NAME=\"alice\" PASSWORD=\""+hash+"\""));
        } finally {
            temp.delete();
        }
        // With no arguments, main prints its usage to System.err. The stream is swapped for a
        // buffer and restored in finally, so later tests keep the real one.
        PrintStream err=System.err;
        ByteArrayOutputStream usage=new ByteArrayOutputStream();
        System.setErr(new PrintStream(usage));
        try {
            SimpleFileSecurityModel.main(new String[0]);
        } finally {
            System.setErr(err);
        }
        assertEquals("Usage: java org.daltetix.impl.SimpleFileSecurityModel clearTextPassword",usage.toString().trim());
    }
}
