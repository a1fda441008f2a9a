package com.bridelin.installer.util;

/**
 * This exception indicates a problem with writing configuration files to
 * update to a new version.
 */
public class SetVersionException extends com.bridelin.common.api.BridelinException {

	/**
	 * Registers this class's revision header with ClassVersionCache when the class initializes.
	 */
	private static final String RCSVersion = com.bridelin.common.api.ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/installer/util/SetVersionException.java,v 42.0 2003/12/05 01:58:23 jdoe Exp $");
}
