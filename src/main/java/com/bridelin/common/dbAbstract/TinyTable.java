/*
 * Abstract SqlTable that adds nothing; its constructor only runs SqlTable's, which reads the
 * concrete subclass's static fields to fill columns, indexes, constraints and version.
 */
package com.bridelin.common.dbAbstract;

import com.bridelin.common.api.ClassVersionCache;

public abstract class TinyTable extends SqlTable
{
	protected TinyTable()
	{
		super();
	}

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/dbAbstract/TinyTable.java,v 42.0 2003/12/05 01:58:15 devuser2 Exp $");
}
