/*
 * Adapts the parent 4.0-to-4.1 global-schema upgrade to DB2. step10 creates V400_UPGRADE_RESTART.
 * Tables and indexes are moved aside with RENAME TABLE and RENAME INDEX, under names InstallerUtil
 * builds from a version prefix. The two column-escaping steps are overridden to run nothing.
 */
package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.util.InstallerUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class DB2GlobalSchemaUpgradeFrom40To41 extends GlobalSchemaUpgradeFrom40To41 
{

	public DB2GlobalSchemaUpgradeFrom40To41(ProgressAnnouncer p_announcer)
	{
		super(p_announcer);
	}


	/**
	 * A failed create is rolled back and swallowed, so a rerun goes on when the table already
	 * exists.
	 */
	protected void step10(Statement p_regStmt, Connection p_dbcon) throws SQLException
	{
		try{
			p_regStmt.execute("CREATE TABLE V400_UPGRADE_RESTART (STEP VARCHAR(100))");
			p_dbcon.commit();
		}catch(SQLException l_se){
			p_dbcon.rollback();
		}
	}


	/**
	 * Issues RENAME TABLE name TO the truncated prefixed name; any SQLException propagates, unlike
	 * in the index rename below.
	 */
	protected void stepRenameTable(Connection p_dbcon, Statement p_regStmt, SqlTable p_table,
								 String p_versionPrefix)
		throws SQLException
	{
		String l_tableName = p_table.getName();
		p_regStmt.execute(new StringBuffer()
			.append("RENAME TABLE ").append(l_tableName)
			.append(" TO ").append(InstallerUtil.truncateTableName(l_tableName, p_versionPrefix)).toString());
	}

	/**
	 * Never throws on a failed rename: the SQLException is caught and the connection rolled back,
	 * and a failure of the rollback itself is discarded too.
	 */
	protected void stepRenameIndex(Connection p_dbcon, Statement p_regStmt, SqlTable p_table, Index p_index,
								 String p_versionPrefix)
		throws SQLException
	{
		try{
			String l_formerName = p_index.getName();
			p_regStmt.execute(new StringBuffer()
				.append("RENAME INDEX ").append(l_formerName)
				.append(" TO ").append(InstallerUtil.truncateIndexName(l_formerName, p_versionPrefix)).toString());
		}catch(SQLException l_sqe){
			try{
				// A failed rename is rolled back and otherwise ignored.
				p_dbcon.rollback();
			}catch(SQLException l_sqe2){
			}			
		}
	}

	protected void stepEscapeColumnValue(Connection p_dbcon, Statement p_regStmt, SqlTable p_table, Column p_column)
		throws SQLException
	{
		// No-op for DB2.
	}

	protected void stepEscapeColumnWithPrimaryKey(Connection p_dbcon, Statement p_regStmt, SqlTable p_table,
								 Column p_column, Column p_primaryColumn)
		throws SQLException
	{
		// No-op for DB2.
	}

    /**
     * Registers this class's header string with ClassVersionCache when the class loads.
     */
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/installer/upgrades/DB2GlobalSchemaUpgradeFrom40To41.java,v 1.1 2003/12/23 00:18:28 dev1 Exp $");
}
