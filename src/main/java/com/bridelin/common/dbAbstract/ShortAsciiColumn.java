/*
 * Short string column that reports itself as not UTF8; its size of 50 and all its setup come from
 * ShortStringColumn.
 */
package com.bridelin.common.dbAbstract;

public class ShortAsciiColumn extends ShortStringColumn {

	public ShortAsciiColumn(Nullable p_canBeNull, int p_position, DbVersion p_version) {
		super(p_canBeNull, p_position, p_version);
	}

	public ShortAsciiColumn(int p_position, DbVersion p_version) {
		super(p_position, p_version);
	}

	/**  Returns whether the short string column is UTF8 encoded */
	public boolean isUTF8() {
		// Fixed answer; ShortUTF8Column is the counterpart that returns true.
		return false;
	}

	private static final String RCSVersion = com.bridelin.common.api.ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/dbAbstract/ShortAsciiColumn.java,v 42.1 2004/06/29 19:10:16 dev01 Exp $");
}
