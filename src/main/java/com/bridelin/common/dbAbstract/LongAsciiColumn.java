/*
 * Long string column that reports itself as not UTF8. Its size and setup come from
 * LongStringColumn, so Index rejects it as an index column.
 */
package com.bridelin.common.dbAbstract;

public class LongAsciiColumn extends LongStringColumn {

	public LongAsciiColumn(Nullable p_canBeNull, int p_position, DbVersion p_version) {
		super(p_canBeNull, p_position, p_version);
	}

	public LongAsciiColumn(int p_position, DbVersion p_version) {
		super(p_position, p_version);
	}

	/**  Returns whether the long string column is UTF8 encoded */
	public boolean isUTF8() {
		// Fixed answer; LongUTF8Column is the counterpart that returns true.
		return false;
	}

	private static final String RCSVersion = com.bridelin.common.api.ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/dbAbstract/LongAsciiColumn.java,v 42.1 2004/06/29 19:10:16 dev01 Exp $");

}
