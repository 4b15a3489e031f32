package org.daltetix.impl.uibcentral;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.daltetix.AppLifeCycle;

/**
 * Binds the central listener in the RMI registry while its application runs. The property
 * SESSIONS_TEMP_DIR is the directory of the saved sessions (java.io.tmpdir when absent).
 */
public class CentralListenerLifeCycle extends AppLifeCycle {

	private static final long serialVersionUID = -4809254531474470129L;

	private String getTempPath() {
		String tempPath=getProperty(CentralListener.SESSIONS_TEMP_DIR_TAG);
		return (tempPath!=null)?tempPath:System.getProperty("java.io.tmpdir");
	}

	public void onApplicationStart(ServletContext theContext) {
		CentralListenerImpl.bindListener(theLogger,getTempPath());
	}

	public void onApplicationRequest(ServletContext theContext,HttpServletRequest theRequest) {
	}

	public void onApplicationStop(ServletContext theContext) {
		CentralListenerImpl.unbindListener(theLogger,getTempPath());
	}
}
