package com.bridelin.storageServer.notification.log;

import com.bridelin.common.api.ClassVersionCache;

/**
 * Class for logging built-in to log messages that are not used often, so that
 * we don't get overwhelmed with the log file.
 */
public class OccasionalLog implements Log {
	/**
	 * Creates an OccasionalLog object that creates an internal Log object
	 * and delegates to it.
	 * @param p_errorIType   The log flag used for error messages
	 * @param p_infoIType    The log flag used for informational messages
	 * @param p_traceIType   The log flag used for tracing
	 * @param p_logIntervalMillis  The minimum time between consecutive
	 *                       log messages.
	 */
	public OccasionalLog(int p_errorIType, int p_infoIType,
							int p_traceIType, int p_logIntervalMillis) {
		// InternalLog is needed because AbstractLog is abstract with a protected constructor, so
		// it cannot be built directly here.
		m_log = new InternalLog(p_errorIType, p_infoIType,
										p_traceIType);
		m_logIntervalMillis = p_logIntervalMillis;
	}
	/**
	 * Creates an OccasionalLog object that delegates to p_log.
	 * @param p_log          The log where actual logging is delegated to.
	 * @param p_logIntervalMillis  The minimum time between consecutive
	 *                       log messages.
	 */
	public OccasionalLog(Log p_log, int p_logIntervalMillis) {
		m_log = p_log;
		m_logIntervalMillis = p_logIntervalMillis;
	}

	/**
	 * Returns whether or not this Log should send log messages if an error
	 * occurs.
	 */
	public boolean isErrorEnabled() {
		// Short-circuit: the delegate is asked only once the interval has elapsed. One timer is
		// shared by error, info and trace, so a message at any level delays all three.
		return isReady() && m_log.isErrorEnabled();
	}
	/**
	 * Returns whether or not this Log should send informational messages.
	 */
	public boolean isInfoEnabled() {
		return isReady() && m_log.isInfoEnabled();
	}
	/**
	 * Returns whether or not this Log should send tracing messages.
	 */
	public boolean isTraceEnabled() {
		return isReady() && m_log.isTraceEnabled();
	}

	/**
	 * If isErrorEnabled returns true, creates an error message and sends it
	 * to the log.
	 * @param p_strLoc  The location (i.e. the class and/or method name) where
	 *                  the message is being sent from.
	 * @param p_strMsg  The actual message to send.
	 */
	public void error(String p_strLoc, String p_strMsg) {
		if (isErrorEnabled()) {
			m_log.error(p_strLoc, p_strMsg);
			// m_now was set by the isReady call inside isErrorEnabled, so this stamps the time of
			// the check that allowed the message.
			m_lastLog = m_now;
		}
	}
	/**
	 * If isErrorEnabled returns true, creates an error message and sends it
	 * to the log with a Throwable.
	 * @param p_strLoc  The location (i.e. the class and/or method name) where
	 *                  the message is being sent from.
	 * @param p_strMsg  The actual message to send.
	 */
	public void error(String p_strLoc, String p_strMsg, Throwable p_e) {
		if (isErrorEnabled()) {
			m_log.error(p_strLoc, p_strMsg, p_e);
			m_lastLog = m_now;
		}
	}
	/**
	 * If isInfoEnabled returns true, creates an informational message and
	 * sends it to the log.
	 * @param p_strLoc  The location (i.e. the class and/or method name) where
	 *                  the message is being sent from.
	 * @param p_strMsg  The actual message to send.
	 */
	public void info(String p_strLoc, String p_strMsg) {
		if (isInfoEnabled()) {
			m_log.info(p_strLoc, p_strMsg);
			m_lastLog = m_now;
		}
	}
	/**
	 * If isTraceEnabled returns true, creates a tracing message and sends it
	 * to the log.
	 * @param p_strLoc  The location (i.e. the class and/or method name) where
	 *                  the message is being sent from.
	 * @param p_strMsg  The actual message to send.
	 */
	public void trace(String p_strLoc, String p_strMsg) {
		if (isTraceEnabled()) {
			m_log.trace(p_strLoc, p_strMsg);
			m_lastLog = m_now;
		}
	}

	/**
	 * Returns whether or not the Log should send a message now.
	 */
	public boolean isReady() {
		m_now = System.currentTimeMillis();
		// Strictly greater. With an interval of 60000 and a last message at 1,000,000, the next
		// one may go at 1,000,001 at the earliest. The first check after construction passes
		// because m_lastLog starts at 0. Any caller of an is*Enabled method also updates m_now.
		return (m_now > m_lastLog + m_logIntervalMillis);
	}
	/**
	 * Ensures that the next available time to send a message is immediately.
	 */
	public void resetReady() {
		// Afterwards isReady passes for any time after the previous message. Repeated calls push
		// the mark back further.
		m_lastLog -= m_logIntervalMillis;
	}
	/**
	 * Resets the log timer as if the last time a message was sent was right
	 * now.
	 */
	public void clearTimer() {
		// The next message now waits a full interval from this moment.
		m_lastLog = m_now = System.currentTimeMillis();
	}

	private class InternalLog extends AbstractLog {
		public InternalLog(int p_errorIType, int p_infoIType,
								int p_traceIType) {
			super(p_errorIType, p_infoIType, p_traceIType);
		}
	}

	private long m_lastLog = 0;
	
	private int m_logIntervalMillis;
	private Log m_log;

	private long m_now;

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/notification/log/OccasionalLog.java,v 42.0 2003/12/05 01:58:32 devuser Exp $");
}
