/*
 * Supplies the DB2 variant of step10 for the parent global-schema upgrade, creating table
 * v330_upgrade_restart with one varchar step column.
 */
package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.installer.ProgressAnnouncer;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * <p>Title: DB2GlobalSchemaUpgradeFrom330To40</p>
 * <p>Description: Call to do DB2 schema upgrade from 330 to 40</p>
 */
public class DB2GlobalSchemaUpgradeFrom330To40 extends GlobalSchemaUpgradeFrom330To40
{
	public DB2GlobalSchemaUpgradeFrom330To40(ProgressAnnouncer p_announcer)
	{
		super(p_announcer);
	}
	/**
	 * A failing create is rolled back and its SQLException swallowed, so a rerun over an existing
	 * table goes on; other exception types propagate.
	 */
	protected void step10(Statement p_regStmt, Connection p_dbcon) throws SQLException
	{
		try{
			p_regStmt.execute("create table v330_upgrade_restart (step varchar(100))");
			p_dbcon.commit();
		}catch(SQLException l_se){
			p_dbcon.rollback();
		}
	}

	/**
	 * Registers this class's header string with ClassVersionCache when the class loads.
	 */
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/installer/upgrades/DB2GlobalSchemaUpgradeFrom330To40.java,v 1.2 2003/12/29 20:47:14 dev2 Exp $");
}
