package com.bridelin.common.dbAbstract;

/**
 * Uses a trick to enumerate constants
 */
final public class Nullable {

	/**
	 * Require a value for the field, insert will fail if the column is missing
	 */
	public static final Nullable NOT_NULL = new Nullable("NOT NULL");

	// Prevent other classes from creating a Nullable
	private Nullable(String p_value) {
		m_value = p_value;
	}

	private String m_value;

	private static final String RCSVersion = com.bridelin.common.api.ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/dbAbstract/Nullable.java,v 42.0 2003/12/05 01:58:15 dev04 Exp $");

}
