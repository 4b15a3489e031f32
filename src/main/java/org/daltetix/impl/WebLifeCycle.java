package org.daltetix.impl;

import java.io.File;
import java.util.Date;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.daltetix.AppLifeCycle;
import org.daltetix.ApplException;

/**
 * The life cycle of the web example. Properties: ATTRIBUTE, the context attribute that holds the
 * start time while the application runs, and the request attribute ATTRIBUTE_requests that counts
 * its requests; REQUIRED_FILE (optional, under WEB-INF), without which the start fails.
 */
public class WebLifeCycle extends AppLifeCycle {

    private static final long serialVersionUID = 3958371646164581447L;

    private int requests=0;

    public void onApplicationStart(ServletContext theContext) throws ApplException {
        String requiredFile=getProperty("REQUIRED_FILE");
        if ((requiredFile!=null)&&!new File(theContext.getRealPath("/WEB-INF"),requiredFile).exists())
            throw new ApplException("Missing file WEB-INF/"+requiredFile,null);
        theLogger.logln("LOG_PRODUCTION","Application start hook:",getProperty("ATTRIBUTE"));
        theContext.setAttribute(getProperty("ATTRIBUTE"),new Date());
    }

    public synchronized void onApplicationRequest(ServletContext theContext,HttpServletRequest theRequest) {
        theRequest.setAttribute(getProperty("ATTRIBUTE")+"_requests",Integer.valueOf(++requests));
    }

    public void onApplicationStop(ServletContext theContext) {
        theLogger.logln("LOG_PRODUCTION","Application stop hook:",getProperty("ATTRIBUTE"));
        theContext.removeAttribute(getProperty("ATTRIBUTE"));
    }
}
