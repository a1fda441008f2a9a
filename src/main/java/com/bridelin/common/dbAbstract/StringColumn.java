package com.bridelin.common.dbAbstract;

import com.bridelin.common.api.ClassVersionCache;

/**
 * Base for character columns. Each subclass states whether its values are UTF8.
 */
public abstract class StringColumn extends Column
{
	/**************************************************************************
	 * StringColumn constructor
	 * @param p_position   The position of the Column in the Table
	 * @param p_version    The version of the Column
	 */
	public StringColumn(int p_position,
					    DbVersion p_version)
	{
		// m_size already holds the default here, because field initializers run before the
		// constructor body.
		init(p_position, p_version);
	}

	/**************************************************************************
	 * StringColumn constructor
	 * @param p_canBeNull  Indicates if this Column can contain a null value
	 * @param p_position   The position of the Column in the Table
	 * @param p_version    The version of the Column
	 */
	public StringColumn(Nullable p_canBeNull,
						int p_position,
					    DbVersion p_version)
	{
		init(p_canBeNull, p_position, p_version);
	}

	public int getSize()
	{
		return m_size;
	}

	public abstract boolean isUTF8();

	/**
	 * The size of this column in its specific type.  The default is 200.
	 */
	protected int m_size = DEFAULT_STRING_SIZE;

	/**
	 * 200 applies unless a subclass assigns m_size.
	 */
	private static final int DEFAULT_STRING_SIZE = 200;

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/dbAbstract/StringColumn.java,v 42.1 2004/06/29 19:10:16 devuser1 Exp $");
}
