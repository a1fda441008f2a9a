/*
 * Rate-limited log built on OccasionalLog, with fixed XSSLog type codes and an interval supplied
 * by the caller; tracing is switched off, so trace calls never reach XSSLog.
 */
package com.bridelin.storageServer.notification.log;

import com.bridelin.common.api.ClassVersionCache;

public class GenericOccasionalLog extends OccasionalLog {
	/**
	 * @see OccasionalLog( int, int, int, int )
	 */
	public GenericOccasionalLog(int p_logErrorIntervalMillis) {
		super(0, 1, 0, p_logErrorIntervalMillis);
	}

	/**
	 * Returning false skips isReady, so trace calls never update the last-logged time.
	 */
	public boolean isTraceEnabled() {
		return false;
	}

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/notification/log/GenericOccasionalLog.java,v 42.0 2003/12/05 01:58:32 devuser Exp $");
}
