/*
 * A StringColumn that always reports UTF8; both constructors hand nullability, position and
 * version unchanged to StringColumn, which records them through init, and the inherited default
 * size of 200 applies.
 */
package com.bridelin.common.dbAbstract;

import com.bridelin.common.api.ClassVersionCache;

/**
 * A UTF8 character column.
 */
public class UTF8Column extends StringColumn
{
	public UTF8Column(Nullable p_canBeNull,
						int p_position,
					    DbVersion p_version)
	{
		super(p_canBeNull, p_position, p_version);
	}

	public UTF8Column(int p_position,
					    DbVersion p_version)
	{
		super(p_position, p_version);
	}

	/**
	 * Fixed at true for every instance, whatever arguments built it.
	 */
	public boolean isUTF8()
	{
		return true;
	}

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/dbAbstract/UTF8Column.java,v 42.1 2004/06/29 19:10:16 devuser1 Exp $");
}
