/*
 * Abstract base for long string columns: after the StringColumn constructor runs, both
 * constructors overwrite m_size with -1. Index throws an Error for any column of this type.
 */
package com.bridelin.common.dbAbstract;

abstract public class LongStringColumn extends StringColumn {

	private static final int LONG_STRING_COLUMN_SIZE = -1;

	public LongStringColumn(int p_position, DbVersion p_version) {
		super(p_position, p_version);
		// Assigned after super, so the value -1 replaces any size the superclass constructor set.
		m_size = LONG_STRING_COLUMN_SIZE;
	}

	public LongStringColumn(Nullable p_canBeNull, int p_position, DbVersion p_version) {
		super(p_canBeNull, p_position, p_version);
		m_size = LONG_STRING_COLUMN_SIZE;
	}

	private static final String RCSVersion = com.bridelin.common.api.ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/dbAbstract/LongStringColumn.java,v 42.1 2004/06/29 19:10:16 dev01 Exp $");

}
