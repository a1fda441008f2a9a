/*
 * Short string column that reports UTF8 encoding, with a size of 50 set by ShortStringColumn.
 * Unlike long string columns, it passes Index's column check.
 */
package com.bridelin.common.dbAbstract;

public class ShortUTF8Column extends ShortStringColumn {

	public ShortUTF8Column(Nullable p_canBeNull, int p_position, DbVersion p_version) {
		super(p_canBeNull, p_position, p_version);
	}

	public ShortUTF8Column(int p_position, DbVersion p_version) {
		super(p_position, p_version);
	}

	/**  Returns whether the short string column is UTF8 encoded */
	public boolean isUTF8() {
		return true;
	}

	private static final String RCSVersion = com.bridelin.common.api.ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/dbAbstract/ShortUTF8Column.java,v 42.1 2004/06/29 19:10:16 dev01 Exp $");
}
