/*
 * Supplies the DB2 variant of the parent upgrade's step10, which creates table
 * v330_upgrade_restart with one varchar step column on the files connection.
 */
package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.installer.ProgressAnnouncer;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * <p>Title: DB2DocstoreUpgradeFrom330To40</p>
 * <p>Description: Call to do DB2 docstore upgrade from 330 to 40</p>
 */
public class DB2DocstoreUpgradeFrom330To40 extends DocstoreUpgradeFrom330To40
{
	public DB2DocstoreUpgradeFrom330To40(ProgressAnnouncer p_announcer)
	{
		super(p_announcer);
	}
	/**
	 * A failing create, for instance over a table left by an earlier run, is rolled back and any
	 * exception swallowed, so the step can be repeated.
	 */
	protected void step10(Statement p_regStmt, Connection p_filesDBCon) throws SQLException
	{
		try{
			p_regStmt.execute("create table v330_upgrade_restart (step varchar(100))");
			p_filesDBCon.commit();
		}catch(Exception l_se){
			p_filesDBCon.rollback();
		}
	}
	/**
	 * Registers this class's header string with ClassVersionCache when the class loads.
	 */
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/installer/upgrades/DB2DocstoreUpgradeFrom330To40.java,v 1.4 2004/06/23 21:31:59 dev1 Exp $");
}
