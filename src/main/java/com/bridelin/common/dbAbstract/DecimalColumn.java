/*
 * Column subclass that adds no state of its own; both constructors pass the position, the version
 * and, in the second form, the nullability straight to the inherited init.
 */
package com.bridelin.common.dbAbstract;

public class DecimalColumn extends Column {

	public DecimalColumn(int p_position, DbVersion p_version) {
		init(p_position, p_version);
	}

	/**
	 * Create a column of the given nullability
	 */
	public DecimalColumn(Nullable p_canBeNull, int p_position, DbVersion p_version) {
		init(p_canBeNull, p_position, p_version);
	}

	private static final String RCSVersion = com.bridelin.common.api.ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/dbAbstract/DecimalColumn.java,v 1.2 2004/06/29 19:10:16 dev01 Exp $");
}
