/*
 * Builds an Application from an inline WAD whose LIFECYCLE class is FailingStop. That hook's stop
 * method counts each call in a static counter and then throws ApplException. One test starts the
 * application and stops it, expecting the ON_ERROR state and exactly one hook call. The other
 * disables the application before stopping it and expects no hook call.
 */
package org.daltetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;

import org.daltetix.log.Logger;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * The stop hook of an application: only a running application gets it, and a failing one leaves
 * the application ON_ERROR.
 */
public class ApplicationLifeCycleTest {

    /**
     * Kept static because the test holds no reference to the hook instance, which the WAD names
     * only by its class.
     */
    static int stops;

    public static class FailingStop extends AppLifeCycle {
        private static final long serialVersionUID = 1L;
        public void onApplicationStart(ServletContext theContext) {
        }
        public void onApplicationRequest(ServletContext theContext,HttpServletRequest theRequest) {
        }
        public void onApplicationStop(ServletContext theContext) throws ApplException {
            stops++;
            throw new ApplException("stop refused",null);
        }
    }

    private static Application application() throws Exception {
        // getName of a nested class returns its binary name with '$', for example
        // org.daltetix.ApplicationLifeCycleTest$FailingStop, which is the form the LIFECYCLE CLASS
        // attribute receives here.
        String wad="<WAD NAME=\"t\"><LIFECYCLE CLASS=\""+FailingStop.class.getName()+"\"/></WAD>";
        Element e=DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(wad.getBytes("UTF-8"))).getDocumentElement();
        return new Application(new ApplicationDescriptor(e,"."),new ContextHandler().getServletContext(),new Logger());
    }

    @Test
    public void failingStopHookLeavesTheApplicationOnError() throws Exception {
        Application application=application();
        application.start();
        // Reset after start so that the count reflects only calls made by stop.
        stops=0;
        application.stop();
        assertSame(Application.ON_ERROR,application.getState());
        assertEquals(1,stops);
    }

    @Test
    public void disabledApplicationGetsNoStopHook() throws Exception {
        Application application=application();
        // The application is disabled without ever being started, so the hook has nothing to stop.
        application.disable();
        stops=0;
        application.stop();
        assertEquals(0,stops);
    }
}
