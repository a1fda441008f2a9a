package com.bridelin.common.dbAbstract;

public class RawColumn extends Column {

	public RawColumn(int p_size, int p_position, DbVersion p_version) {
		init(p_position, p_version);
		// The size argument replaces the 2000 default set by the field initializer.
		m_size = p_size;
	}

	/**
	 * Create a column of the given size and nullability
	 */
	public RawColumn(Nullable p_canBeNull, int p_size, int p_position, DbVersion p_version) {
		init(p_canBeNull, p_position, p_version);
		m_size = p_size;
	}

	public int getSize() {
		return m_size;
	}

	/** Default size if no field size is specified */
	protected static final int DEFAULT_RAW_SIZE = 2000;
	protected int m_size = DEFAULT_RAW_SIZE;

	private static final String RCSVersion = com.bridelin.common.api.ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/dbAbstract/RawColumn.java,v 42.1 2004/06/29 19:10:16 dev01 Exp $");
}
