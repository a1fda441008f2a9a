package com.bridelin.common.dbAbstract;

import com.bridelin.common.api.ClassVersionCache;

/**
 * Stores date-time values. It adds nothing beyond Column's position, version and nullability.
 */
public class TimestampColumn extends Column
{
	/**************************************************************************
	 * TimestampColumn constructor
	 * @param p_position   The position of the Column in the Table
	 * @param p_version    The version of the Column
	 */

	public TimestampColumn(int p_position,
						   DbVersion p_version)
	{
		// Without a Nullable argument, nullability is left to Column's init default.
		init(p_position, p_version);
	}

	/**************************************************************************
	 * TimestampColumn constructor
	 * @param p_canBeNull  Indicates if this Column can contain a null value (a value of
	 *					   NOT_NULL indicates it cannot)
	 * @param p_position   The position of the Column in the Table
	 * @param p_version    The version of the Column
	 */
	public TimestampColumn(Nullable p_canBeNull,
						   int p_position,
					       DbVersion p_version)
	{
		init(p_canBeNull, p_position, p_version);
	}

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/dbAbstract/TimestampColumn.java,v 42.1 2004/06/29 19:10:16 devuser1 Exp $");
}
