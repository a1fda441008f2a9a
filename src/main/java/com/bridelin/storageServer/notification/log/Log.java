package com.bridelin.storageServer.notification.log;

/**
 * A log with error, info and trace levels, each of which can be switched on and off.
 */
public interface Log {
	public boolean isErrorEnabled();
	public boolean isInfoEnabled();
	public boolean isTraceEnabled();

	public void error(String p_strLoc, String p_strMsg);
	public void error(String p_strLoc, String p_strMsg, Throwable p_e);
	public void info(String p_strLoc, String p_strMsg);
	public void trace(String p_strLoc, String p_strMsg);
}
