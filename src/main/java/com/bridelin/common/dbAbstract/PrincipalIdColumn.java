/*
 * UTF8 column with a fixed size of 300: both constructors let UTF8Column set up the position,
 * version and nullability, then overwrite m_size.
 */
package com.bridelin.common.dbAbstract;

public class PrincipalIdColumn extends UTF8Column {

	private static final int PRINCIPAL_ID_COLUMN_SIZE = 300;

	public PrincipalIdColumn(int p_position, DbVersion p_version) {
		super(p_position, p_version);
		// Assigned after super, so 300 replaces any size the superclass constructor set.
		m_size = PRINCIPAL_ID_COLUMN_SIZE;
	}

	public PrincipalIdColumn(Nullable p_canBeNull, int p_position, DbVersion p_version) {
		super(p_canBeNull, p_position, p_version);
		m_size = PRINCIPAL_ID_COLUMN_SIZE;
	}

	private static final String RCSVersion = com.bridelin.common.api.ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/dbAbstract/PrincipalIdColumn.java,v 42.1 2004/06/29 19:10:16 dev01 Exp $");
}
