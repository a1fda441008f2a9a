package com.bridelin.common.dbConnect;

import com.bridelin.common.BinaryObjectStorage;
import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;

/**
 * A BinaryObjectStorage that is connected to the database.
 */
public abstract class DBBinaryObjectStorage extends BinaryObjectStorage
{
	/**
	 * Constructor.
	 */
	public DBBinaryObjectStorage()
	{
	}

	/*
	 * Get a name for this binary object for use to perform
	 * a virus scan.
	 * For DBBinaryObjectStorage this returns null.
	 */
	public String getFileForVirusScan(){ return null; } 

	/**
	 * Returns true if this object exists, false if it doesn't.  For
	 * DBBinaryObjectStorage we return true always.
	 */
	public boolean exists() throws InternalException{ return true; }
	/**
	 * For use by subclasses. This class itself never assigns it. Instances report that they always
	 * exist and give no file for a virus scan.
	 */
	protected JDBCConnection m_dbcon;

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/dbConnect/DBBinaryObjectStorage.java,v 42.2 2004/08/03 15:39:10 devuser1 Exp $");
}
