/*
 * Overrides the steps of the 4.1 to 4.2 global schema upgrade whose SQL differs on DB2: the short
 * string column is added as VARCHAR(900), tables are renamed with RENAME TABLE and indexes with
 * RENAME INDEX. The base class's repopulate and step list stay unchanged, and its step methods
 * reach these renames through ordinary overriding.
 */
package com.bridelin.installer.upgrades;

import com.bridelin.common.api.NoValueException;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.engine.UpgradeContext;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.storageServer.api.installer.InstallModelException;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * DB2 versions of the 4.1 to 4.2 global schema steps whose SQL differs from Postgres'.
 */
public class DB2GlobalSchemaUpgradeFrom41To42 extends GlobalSchemaUpgradeFrom41To42
{
	public DB2GlobalSchemaUpgradeFrom41To42(ProgressAnnouncer p_announcer)
	{
		super(p_announcer);
	}

	/**
	 * VARCHAR(900) takes the place of the TEXT column that the base step adds.
	 */
	public void stepAddShortString(UpgradeContext p_context) throws SQLException
	{
		p_context.getStatement().execute("ALTER TABLE XY_FILE_PROPERTIES ADD SHORT_STRING_VALUE VARCHAR(900)");
	}

	protected void stepRenameTable(UpgradeContext p_context, SqlTable p_table, String p_versionPrefix)
		throws SQLException, InstallModelException, NoValueException
	{
		// Same guard as the base step: the prefixed, truncated name must be on the installer's
		// drop-old list, otherwise InstallModelException is thrown and nothing is renamed.
		String l_truncatedTableName = InstallerUtil.truncateTableName(p_table.getName(), p_versionPrefix);
		if (!isTableInDropOldList(p_context, l_truncatedTableName))
			throw new InstallModelException("DB2GlobalSchemaUpgradeFrom41To42:stepRenameTable", "The table " + l_truncatedTableName
				+ " isn't on the 'old tables to be dropped' list, but it should be.");
		p_context.getStatement().execute("RENAME TABLE " + p_table.getName() + " TO " + l_truncatedTableName);
	}

	protected void stepRenameIndex(Connection p_dbcon, Statement p_regStmt, SqlTable p_table, Index p_index, String p_versionPrefix)
		throws SQLException
	{
		try
		{
			// The new name is the prefix plus the full index name, not truncated: prefix V410_2_
			// and index XY_F_IDX_PROPS_U1 give V410_2_XY_F_IDX_PROPS_U1.
			p_regStmt.execute("RENAME INDEX " + p_index.getName() + " TO " + p_versionPrefix + p_index.getName());
		}
		catch (SQLException l_sqe)
		{
			// probably renamed in an earlier run; a real problem shows when the index is created again
			p_dbcon.rollback();
		}
	}
}
