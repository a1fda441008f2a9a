/*
 * Forwards error, info and trace messages to XSSLog, with each level using its own type code fixed
 * at construction. Every message method first calls the matching isXxxEnabled method, which asks
 * XSSLog about that code. A subclass that overrides an isXxxEnabled method therefore also controls
 * whether the messages are sent.
 */
package com.bridelin.storageServer.notification.log;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.util.XSSLog;

public abstract class AbstractLog implements Log {
	private int m_errorIType, m_infoIType, m_traceIType;

	public boolean isErrorEnabled() {
		return XSSLog.isEnabled(m_errorIType);
	}
	public boolean isInfoEnabled() {
		return XSSLog.isEnabled(m_infoIType);
	}
	public boolean isTraceEnabled() {
		return XSSLog.isEnabled(m_traceIType);
	}

	public void error(String p_strLoc, String p_strMsg) {
		if (isErrorEnabled())
			XSSLog.log(m_errorIType, p_strLoc, p_strMsg);
	}
	/**
	 * Uses the same check as the two-argument error, but passes the throwable to
	 * XSSLog.logException so it is logged along with the message.
	 */
	public void error(String p_strLoc, String p_strMsg, Throwable p_e) {
		if (isErrorEnabled())
			XSSLog.logException(m_errorIType, p_strLoc, p_strMsg, p_e);
	}
	public void info(String p_strLoc, String p_strMsg) {
		if (isInfoEnabled())
			XSSLog.log(m_infoIType, p_strLoc, p_strMsg);
	}
	public void trace(String p_strLoc, String p_strMsg) {
		if (isTraceEnabled())
			XSSLog.log(m_traceIType, p_strLoc, p_strMsg);
	}

	protected AbstractLog(int p_errorIType, int p_infoIType, int p_traceIType) {
		m_errorIType = p_errorIType;
		m_infoIType = p_infoIType;
		m_traceIType = p_traceIType;
	}

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/notification/log/AbstractLog.java,v 42.0 2003/12/05 01:58:32 devuser Exp $");
}
