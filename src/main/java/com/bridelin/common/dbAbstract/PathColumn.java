/*
 * UTF8 column whose constructors overwrite m_size with -1 after the UTF8Column constructor
 * returns, giving it the same size value that LongStringColumn uses.
 */
package com.bridelin.common.dbAbstract;

public class PathColumn extends UTF8Column {

	private static final int PATH_COLUMN_SIZE = -1;

	public PathColumn(int p_position, DbVersion p_version) {
		super(p_position, p_version);
		// Assigned after super, so it wins over any size the superclass set.
		m_size = PATH_COLUMN_SIZE;
	}

	public PathColumn(Nullable p_canBeNull, int p_position, DbVersion p_version) {
		super(p_canBeNull, p_position, p_version);
		m_size = PATH_COLUMN_SIZE;
	}

	private static final String RCSVersion = com.bridelin.common.api.ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/dbAbstract/PathColumn.java,v 42.1 2004/06/29 19:10:16 dev01 Exp $");
}
