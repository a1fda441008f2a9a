/*
 * Gives the notification package static logging calls, all forwarded to one AbstractLog created at
 * class initialisation with the notification error, info and trace categories. The isInfoEnabled
 * and isTraceEnabled checks let callers skip building costly messages, as ListenerBase does before
 * tracing.
 */
package com.bridelin.storageServer.notification;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.notification.log.AbstractLog;
import com.bridelin.util.XSSLog;

public class Log {

	protected static boolean isInfoEnabled() {
		return m_log.isInfoEnabled();
	}

	protected static boolean isTraceEnabled() {
		return m_log.isTraceEnabled();
	}

	/**
	 * The first argument is a location tag naming the call site, such as "ListenerBase:115".
	 */
	protected static void error(String p_strLoc, String p_strMsg) {
		m_log.error(p_strLoc,p_strMsg); 
	}

	protected static void error(String p_strLoc, String p_strMsg, Throwable p_e) {
		m_log.error(p_strLoc,p_strMsg,p_e); 
	}

	protected static void info(String p_strLoc, String p_strMsg) {
		m_log.info(p_strLoc,p_strMsg); 
	}

	protected static void trace(String p_strLoc, String p_strMsg) {
		m_log.trace(p_strLoc,p_strMsg); 
	}

	private static class InternalLog extends AbstractLog {

		public InternalLog() {
			super(XSSLog.NOTIFICATION_ERROR, XSSLog.NOTIFICATION_INFO, XSSLog.NOTIFICATION_TRACE);
		}
	}

	/**
	 * This single shared instance is the one every method above delegates to.
	 */
	private static final AbstractLog m_log = new InternalLog();

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/notification/Log.java,v 42.0 2003/12/05 01:58:31 devuser Exp $");
}
