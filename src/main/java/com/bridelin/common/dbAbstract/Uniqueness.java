/*
 * Two-valued enumeration: the constructor is private and the class final, so outside code cannot
 * create more, and instances can be compared by reference.
 */
package com.bridelin.common.dbAbstract;

import com.bridelin.common.api.ClassVersionCache;

public final class Uniqueness
{
	/**
	 * Text label given once by the constructor.
	 */
	private String m_value;

	private Uniqueness(String p_value)
	{
		m_value = p_value;
	}

	public static final Uniqueness NOT_UNIQUE = new Uniqueness("NOT UNIQUE");
	public static final Uniqueness UNIQUE = new Uniqueness("UNIQUE");

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/dbAbstract/Uniqueness.java,v 42.0 2003/12/05 01:58:15 devuser2 Exp $");
}
