/*
 * Abstract base for short string columns: each constructor runs the StringColumn setup, then sets
 * m_size to 50. ShortAsciiColumn and ShortUTF8Column add only isUTF8.
 */
package com.bridelin.common.dbAbstract;

abstract public class ShortStringColumn extends StringColumn {

	private static final int SHORT_STRING_COLUMN_SIZE = 50;

	public ShortStringColumn(int p_position, DbVersion p_version) {
		super(p_position, p_version);
		// Assigned after super, so 50 replaces any size the superclass constructor set.
		m_size = SHORT_STRING_COLUMN_SIZE;
	}

	public ShortStringColumn(Nullable p_canBeNull, int p_position, DbVersion p_version) {
		super(p_canBeNull, p_position, p_version);
		m_size = SHORT_STRING_COLUMN_SIZE;
	}

	private static final String RCSVersion = com.bridelin.common.api.ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/dbAbstract/ShortStringColumn.java,v 42.1 2004/06/29 19:10:16 dev01 Exp $");
}
