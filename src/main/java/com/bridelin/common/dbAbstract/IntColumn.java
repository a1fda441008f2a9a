/*
 * Column subclass with no extra state: each constructor forwards the position, the version and, in
 * the second form, the Nullable setting to the matching inherited init overload.
 */
package com.bridelin.common.dbAbstract;

public class IntColumn extends Column {

	public IntColumn(int p_position, DbVersion p_version) {
		init(p_position, p_version);
	}

	/**
	 * Create a column of the given nullability
	 */
	public IntColumn(Nullable p_canBeNull, int p_position, DbVersion p_version) {
		init(p_canBeNull, p_position, p_version);
	}

	private static final String RCSVersion = com.bridelin.common.api.ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/dbAbstract/IntColumn.java,v 42.1 2004/06/29 19:10:16 dev01 Exp $");
}
