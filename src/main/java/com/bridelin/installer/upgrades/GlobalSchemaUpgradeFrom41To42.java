/*
 * Upgrades a global schema from 4.1 to 4.2 by handing an ordered list of upgrade steps to the
 * GlobalSchemaUpgrade base, which also uses the restart table name and target version given here.
 * Each step carries the 4.2 sub-version it belongs to and a string id; steps built with a method
 * name point at the public step methods below, while table and index steps are built from the
 * table classes and NullUpgradeStep entries fill sub-versions with no work. The protected helpers
 * hold the database-specific SQL, which subclasses such as the DB2 one override while keeping this
 * step order.
 */
package com.bridelin.installer.upgrades;

import com.bridelin.common.api.NoValueException;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.installer.DatabaseInfoImpl;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.engine.CreateIndexUpgradeStep;
import com.bridelin.installer.engine.CreateTableUpgradeStep;
import com.bridelin.installer.engine.GlobalSchemaInstaller;
import com.bridelin.installer.engine.GlobalSchemaUpgrade;
import com.bridelin.installer.engine.NullUpgradeStep;
import com.bridelin.installer.engine.UpgradeContext;
import com.bridelin.installer.engine.UpgradeStep;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.tables.XY_FILE_INDEXED_PROPS;
import com.bridelin.storageServer.tables.XY_FILE_PROPERTIES;
import com.bridelin.storageServer.tables.XY_FILE_SYSTEMS;
import com.bridelin.storageServer.tables.XY_LDAP_SERVERS;
import com.bridelin.storageServer.tables.XY_NAMESPACES;
import com.bridelin.storageServer.tables.XY_PRIVATE_GROUPS;
import com.bridelin.storageServer.tables.XY_PROPERTY_DEFINITIONS;
import com.bridelin.storageServer.tables.XY_PROPERTY_NAMESPACES;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Upgrades a global schema from 4.1 (4.1.23) to 4.2.33 through the step engine. The steps follow
 * the 4.2 tables, columns and indexes that the table classes' DbVersion marks; the SQL here is
 * PostgreSQL's and the database types override the steps that differ.
 */
public class GlobalSchemaUpgradeFrom41To42 extends GlobalSchemaUpgrade
{
	/** The prefix of the renamed copies. */
	protected static final String VERSION_PREFIX = "V410_";
	/**
	 * Name returned by getRestartTableName for the upgrade's restart table.
	 */
	protected static final String RESTART_TABLE = "V410_UPGRADE_RESTART";

	public GlobalSchemaUpgradeFrom41To42(ProgressAnnouncer p_announcer)
	{
		super(p_announcer);
	}

	public UpgradeStep[] getUpgradeSteps()
	{
		// Order matters within a sub-version; in 31 the old index is renamed first so its name is
		// free, then the table is renamed, the new table and index are created, and finally rows
		// are copied back from the renamed copy, which must exist by then. In 33 the N1 index is
		// dropped and created again, so it ends with the definition the table class gives.
		UpgradeStep[] l_steps = {
			new NullUpgradeStep(0),
			new UpgradeStep(1, "stepAddMissingSequences", "PROCESS_TABLE", "XY_SEQUENCES", "G4.2.1_0"),
			new UpgradeStep(1, "stepAddMissingParameters", "PROCESS_TABLE", "XY_SERVER_GROUP_PARAMETERS", "G4.2.1_1"),
			new NullUpgradeStep(2),
			new NullUpgradeStep(3),
			new CreateTableUpgradeStep(4, XY_PRIVATE_GROUPS.getInstance(), "G4.2.4_0"),
			new CreateIndexUpgradeStep(4, XY_PRIVATE_GROUPS.getInstance(), XY_PRIVATE_GROUPS.XY_PR_GRPS_U1, "G4.2.4_1"),
			new CreateIndexUpgradeStep(4, XY_PRIVATE_GROUPS.getInstance(), XY_PRIVATE_GROUPS.XY_PR_GRPS_U2, "G4.2.4_2"),
			new CreateIndexUpgradeStep(4, XY_PRIVATE_GROUPS.getInstance(), XY_PRIVATE_GROUPS.XY_PR_GRPS_U3, "G4.2.4_3"),
			new CreateIndexUpgradeStep(4, XY_PRIVATE_GROUPS.getInstance(), XY_PRIVATE_GROUPS.XY_PR_GRPS_N1, "G4.2.4_4"),
			new NullUpgradeStep(5),
			new NullUpgradeStep(6),
			new NullUpgradeStep(7),
			new NullUpgradeStep(8),
			new NullUpgradeStep(9),
			new CreateTableUpgradeStep(10, XY_NAMESPACES.getInstance(), "G4.2.10_0"),
			new CreateIndexUpgradeStep(10, XY_NAMESPACES.getInstance(), XY_NAMESPACES.XY_NAMESPACES_U1, "G4.2.10_1"),
			new CreateIndexUpgradeStep(10, XY_NAMESPACES.getInstance(), XY_NAMESPACES.XY_NAMESPACES_U2, "G4.2.10_2"),
			new UpgradeStep(11, "stepAddFilterClass", "PROCESS_COLUMN", "XY_FILE_SYSTEMS", "G4.2.11_0"),
			new CreateTableUpgradeStep(12, XY_PROPERTY_DEFINITIONS.getInstance(), "G4.2.12_0"),
			new CreateIndexUpgradeStep(12, XY_PROPERTY_DEFINITIONS.getInstance(), XY_PROPERTY_DEFINITIONS.XY_PROP_DEF_U1, "G4.2.12_1"),
			new CreateIndexUpgradeStep(12, XY_PROPERTY_DEFINITIONS.getInstance(), XY_PROPERTY_DEFINITIONS.XY_PROP_DEF_U2, "G4.2.12_2"),
			new CreateTableUpgradeStep(13, XY_LDAP_SERVERS.getInstance(), "G4.2.13_0"),
			new CreateIndexUpgradeStep(13, XY_LDAP_SERVERS.getInstance(), XY_LDAP_SERVERS.XY_LDAP_SVRS_U1, "G4.2.13_1"),
			new CreateIndexUpgradeStep(13, XY_LDAP_SERVERS.getInstance(), XY_LDAP_SERVERS.XY_LDAP_SVRS_U2, "G4.2.13_2"),
			new CreateIndexUpgradeStep(13, XY_LDAP_SERVERS.getInstance(), XY_LDAP_SERVERS.XY_LDAP_SVRS_U3, "G4.2.13_3"),
			new UpgradeStep(14, "stepUnHttpSafePrivateGroupNames", "PROCESS_TABLE", "XY_PRIVATE_GROUPS", "G4.2.14_0"),
			new NullUpgradeStep(15),
			new NullUpgradeStep(16),
			new NullUpgradeStep(17),
			new NullUpgradeStep(18),
			new NullUpgradeStep(19),
			new CreateTableUpgradeStep(20, XY_FILE_PROPERTIES.getInstance(), "G4.2.20_0"),
			new CreateIndexUpgradeStep(20, XY_FILE_PROPERTIES.getInstance(), XY_FILE_PROPERTIES.XY_FILE_PROPS_U1, "G4.2.20_1"),
			new CreateTableUpgradeStep(21, XY_PROPERTY_NAMESPACES.getInstance(), "G4.2.21_0"),
			new CreateIndexUpgradeStep(21, XY_PROPERTY_NAMESPACES.getInstance(), XY_PROPERTY_NAMESPACES.XY_PROP_NSPACE_U1, "G4.2.21_1"),
			new NullUpgradeStep(22),
			new CreateTableUpgradeStep(23, XY_FILE_INDEXED_PROPS.getInstance(), "G4.2.23_0"),
			new CreateIndexUpgradeStep(23, XY_FILE_INDEXED_PROPS.getInstance(), XY_FILE_INDEXED_PROPS.XY_F_IDX_PROPS_U1, "G4.2.23_1"),
			new NullUpgradeStep(24),
			new NullUpgradeStep(25),
			new NullUpgradeStep(26),
			new UpgradeStep(27, "stepAddShortString", "PROCESS_TABLE", "XY_FILE_PROPERTIES", "G4.2.27_0"),
			new CreateIndexUpgradeStep(27, XY_FILE_PROPERTIES.getInstance(), XY_FILE_PROPERTIES.XY_FILE_PROPS_N1, "G4.2.27_1"),
			new NullUpgradeStep(28),
			new NullUpgradeStep(29),
			new NullUpgradeStep(30),
			new UpgradeStep(31, "stepRenameIndexedPropsIndex", "RENAME_INDEX",
				new String[] { "XY_FILE_INDEXED_PROPS", "XY_F_IDX_PROPS_U1" }, "G4.2.31_0"),
			new UpgradeStep(31, "stepRenameIndexedPropsTable", "RENAME_TABLE_STEP", "XY_FILE_INDEXED_PROPS", "G4.2.31_1"),
			new CreateTableUpgradeStep(31, XY_FILE_INDEXED_PROPS.getInstance(), "G4.2.31_2"),
			new CreateIndexUpgradeStep(31, XY_FILE_INDEXED_PROPS.getInstance(), XY_FILE_INDEXED_PROPS.XY_F_IDX_PROPS_U1, "G4.2.31_3"),
			new UpgradeStep(31, "stepRepopulateIndexedPropsTable", "REPOPULATE_TABLE_STEP", "XY_FILE_INDEXED_PROPS", "G4.2.31_4"),
			new NullUpgradeStep(32),
			new UpgradeStep(33, "stepDropPropValueIndex", "DROP_INDEX", "XY_FILE_PROPERTIES", "G4.2.33_0"),
			new CreateIndexUpgradeStep(33, XY_FILE_PROPERTIES.getInstance(), XY_FILE_PROPERTIES.XY_FILE_PROPS_N1, "G4.2.33_1"),
			new CreateIndexUpgradeStep(33, XY_FILE_PROPERTIES.getInstance(), XY_FILE_PROPERTIES.XY_FILE_PROPS_N2, "G4.2.33_2"),
			new CreateIndexUpgradeStep(33, XY_FILE_PROPERTIES.getInstance(), XY_FILE_PROPERTIES.XY_FILE_PROPS_N3, "G4.2.33_3")
		};
		return l_steps;
	}

	public String getRestartTableName()
	{
		return RESTART_TABLE;
	}

	/**
	 * Together with getUpgradeMinorVersion this gives the target version 4.2.
	 */
	public int getUpgradeMajorVersion()
	{
		return 4;
	}

	public int getUpgradeMinorVersion()
	{
		return 2;
	}

	/**
	 * Inserts the XY_SEQUENCES rows of the installer that the schema does not hold yet, so the
	 * sequences of the 4.2 tables exist.
	 */
	public void stepAddMissingSequences(UpgradeContext p_context) throws SQLException, NoValueException
	{
		// A key such as "XY_SEQUENCES/NAME" is checked as sequence NAME; only when no row with
		// that name exists is the stored insert run.
		addMissingRows(p_context, "XY_SEQUENCES/", "SELECT SEQUENCE_NAME FROM XY_SEQUENCES WHERE SEQUENCE_NAME = ?");
	}

	/**
	 * Adds the server group parameters that the default group does not hold yet.
	 */
	public void stepAddMissingParameters(UpgradeContext p_context) throws SQLException, NoValueException
	{
		// Only rows of the 'default' group count, so a parameter held by another group alone is
		// still inserted.
		addMissingRows(p_context, "XY_SERVER_GROUP_PARAMETERS/",
			"SELECT PARAMETER_NAME FROM XY_SERVER_GROUP_PARAMETERS WHERE GROUP_NAME = 'default' AND PARAMETER_NAME = ?");
	}

	/**
	 * The column type comes from the context's table handler, so each database gets its own type
	 * for the same FILTER_CLASS column.
	 */
	public void stepAddFilterClass(UpgradeContext p_context) throws SQLException
	{
		p_context.getStatement().execute("ALTER TABLE XY_FILE_SYSTEMS ADD " + XY_FILE_SYSTEMS.FILTER_CLASS.getName() + " "
			+ p_context.getTableHandler().getColumnTypeString(XY_FILE_SYSTEMS.FILTER_CLASS));
	}

	/**
	 * TEXT is the PostgreSQL column type; database types whose type differs override this step.
	 */
	public void stepAddShortString(UpgradeContext p_context) throws SQLException
	{
		p_context.getStatement().execute("ALTER TABLE XY_FILE_PROPERTIES ADD SHORT_STRING_VALUE TEXT");
	}

	/**
	 * Decodes the HTTP-safe encoding of private group display names. Names that do not decode
	 * keep their old value.
	 */
	public void stepUnHttpSafePrivateGroupNames(UpgradeContext p_context) throws SQLException
	{
		Connection l_dbcon = p_context.getBridelinDbConnection();
		// With '^' as escape, the pattern '%^%%' matches names that contain a literal '%', so only
		// those are read and decoded.
		PreparedStatement l_select = p_context.getPreparedStatement(l_dbcon,
			"SELECT GROUP_PRINCIPAL_ID, DISPLAY_NAME FROM XY_PRIVATE_GROUPS WHERE DISPLAY_NAME LIKE '%^%%' ESCAPE '^'");
		// The WHERE matches the old display name as well as the group id, so a row whose name no
		// longer equals the one read is left as it is.
		PreparedStatement l_update = p_context.getPreparedStatement(l_dbcon,
			"UPDATE XY_PRIVATE_GROUPS SET DISPLAY_NAME = ? WHERE DISPLAY_NAME = ? AND GROUP_PRINCIPAL_ID = ?");
		ResultSet l_rset = l_select.executeQuery();
		while (l_rset.next())
		{
			String l_displayName = l_rset.getString(2);
			String l_newName;
			try
			{
				l_newName = InstallerUtil.httpSafe2String(l_displayName);
			}
			catch (IllegalArgumentException l_iae)
			{
				continue; // names that cannot be decoded are left unchanged
			}
			// The new name is bound first and the old name second, matching the SET and WHERE
			// placeholders; binding goes through setUTF8String so subclasses can bind
			// national-character data.
			setUTF8String(l_update, 1, l_newName);
			setUTF8String(l_update, 2, l_displayName);
			setUTF8String(l_update, 3, l_rset.getString(1));
			// Each row is updated on its own, and nothing is committed here.
			l_update.executeUpdate();
		}
		l_rset.close();
	}

	public void stepRenameIndexedPropsIndex(UpgradeContext p_context) throws SQLException
	{
		// All three sub-version 31 helpers use the same prefix V410_2_, since repopulating reads
		// from the table name the rename produced.
		stepRenameIndex(p_context.getBridelinDbConnection(), p_context.getStatement(), XY_FILE_INDEXED_PROPS.getInstance(),
			XY_FILE_INDEXED_PROPS.XY_F_IDX_PROPS_U1, VERSION_PREFIX + "2_");
	}

	public void stepRenameIndexedPropsTable(UpgradeContext p_context) throws SQLException, InstallModelException, NoValueException
	{
		stepRenameTable(p_context, XY_FILE_INDEXED_PROPS.getInstance(), VERSION_PREFIX + "2_");
	}

	public void stepRepopulateIndexedPropsTable(UpgradeContext p_context) throws SQLException
	{
		stepRepopulateTable(p_context.getBridelinDbConnection(), p_context.getStatement(), XY_FILE_INDEXED_PROPS.getInstance(),
			VERSION_PREFIX + "2_");
	}

	/**
	 * Drops N1 so the following step can create it again.
	 */
	public void stepDropPropValueIndex(UpgradeContext p_context) throws InstallModelException
	{
		stepDropIndex(p_context, XY_FILE_PROPERTIES.getInstance(), XY_FILE_PROPERTIES.XY_FILE_PROPS_N1);
	}

	/**
	 * Renames the table to its prefixed name, which must be on the installer's drop-old list.
	 */
	protected void stepRenameTable(UpgradeContext p_context, SqlTable p_table, String p_versionPrefix)
		throws SQLException, InstallModelException, NoValueException
	{
		String l_tableName = p_table.getName();
		// The prefixed name goes through truncateTableName, so a long table name may be shortened;
		// the drop-old check uses that shortened name.
		String l_truncatedTableName = InstallerUtil.truncateTableName(l_tableName, p_versionPrefix);
		if (!isTableInDropOldList(p_context, l_truncatedTableName))
			throw new InstallModelException("GlobalSchemaUpgradeFrom41To42:stepRenameTable", "The table " + l_truncatedTableName
				+ " isn't on the 'old tables to be dropped' list, but it should be.");
		// PostgreSQL's ALTER TABLE ... RENAME TO form; the DB2 subclass uses RENAME TABLE instead.
		p_context.getStatement().execute("ALTER TABLE " + l_tableName + " RENAME TO " + l_truncatedTableName);
	}

	/**
	 * Renames the index to its prefixed name. A failed rename (e.g. done in an earlier run) is
	 * rolled back; a real problem shows when the index is created again.
	 */
	protected void stepRenameIndex(Connection p_dbcon, Statement p_regStmt, SqlTable p_table, Index p_index, String p_versionPrefix)
		throws SQLException
	{
		try
		{
			// The new index name is the prefix plus the full index name, with no truncation.
			p_regStmt.execute("ALTER INDEX " + p_index.getName() + " RENAME TO " + p_versionPrefix + p_index.getName());
		}
		catch (SQLException l_sqe)
		{
			// The rollback clears the failed statement; in PostgreSQL a failed statement leaves
			// the transaction unusable until it is rolled back, so later steps would fail without
			// it.
			p_dbcon.rollback();
		}
	}

	/**
	 * Drops the index; a missing index is rolled back and ignored.
	 */
	protected void stepDropIndex(UpgradeContext p_context, SqlTable p_table, Index p_index) throws InstallModelException
	{
		// A failed DROP INDEX is rolled back and ignored; only a failing rollback becomes an
		// InstallModelException.
		Statement l_stmt = null;
		try
		{
			l_stmt = p_context.getStatement();
			l_stmt.execute("DROP INDEX " + p_index.getName());
		}
		catch (SQLException l_sqe)
		{
			try
			{
				p_context.getBridelinDbConnection().rollback();
			}
			catch (SQLException l_se)
			{
				throw new InstallModelException("GlobalSchemaUpgradeFrom41To42:stepDropIndex", l_se);
			}
		}
	}

	/**
	 * Copies the rows of the prefixed copy into the new table, for the columns the copy has (the
	 * table as it was just before the upgrade's version 4.2.31).
	 */
	protected void stepRepopulateTable(Connection p_dbcon, Statement p_regStmt, SqlTable p_table, String p_versionPrefix)
		throws SQLException
	{
		// Takes only the columns the table had at version 4.2.30, since the renamed copy was made
		// before 4.2.31 and has no later columns; columns added since are left to the new table's
		// defaults.
		Column[] l_columns = p_table.getColumns(4, 2, 30);
		StringBuffer l_columnList = new StringBuffer();
		for (int i = 0; i < l_columns.length; i++)
		{
			if (i > 0)
				l_columnList.append(",");
			l_columnList.append(l_columns[i].getName());
		}
		// Example: columns A and B give "INSERT INTO T (A,B) SELECT A,B FROM " followed by the
		// prefixed, truncated name of T, the same name stepRenameTable renamed T to.
		p_regStmt.execute("INSERT INTO " + p_table.getName() + " (" + l_columnList + ") SELECT " + l_columnList + " FROM "
			+ InstallerUtil.truncateTableName(p_table.getName(), p_versionPrefix));
	}

	/**
	 * Binds a string; a database type overrides it to bind national-character data.
	 */
	protected void setUTF8String(PreparedStatement p_stmt, int p_parameterIndex, String p_string) throws SQLException
	{
		p_stmt.setString(p_parameterIndex, p_string);
	}

	protected boolean isTableInDropOldList(UpgradeContext p_context, String p_truncatedTableName) throws NoValueException
	{
		// The context's database info must be a DatabaseInfoImpl, otherwise the cast throws
		// ClassCastException.
		return ((DatabaseInfoImpl) p_context.getDatabaseInfo()).getInstaller().isTableInDropOldList(p_truncatedTableName);
	}

	/**
	 * Runs each installer insert whose key starts with p_prefix and whose name (the rest of the
	 * key) p_checkSql does not find.
	 */
	private void addMissingRows(UpgradeContext p_context, String p_prefix, String p_checkSql) throws SQLException, NoValueException
	{
		// The installer's insert rows are a table from a key to the SQL text of one insert, which
		// is run as is when its row is missing.
		Hashtable l_rows = ((GlobalSchemaInstaller) ((DatabaseInfoImpl) p_context.getDatabaseInfo()).getInstaller()).getInsertBridelinRows();
		Connection l_dbcon = p_context.getBridelinDbConnection();
		PreparedStatement l_check = p_context.getPreparedStatement(l_dbcon, p_checkSql);
		// A Hashtable enumerates keys in no defined order, so the missing inserts run in no
		// particular order.
		for (Enumeration l_keys = l_rows.keys(); l_keys.hasMoreElements();)
		{
			String l_key = (String) l_keys.nextElement();
			if (!l_key.startsWith(p_prefix))
				continue;
			// The name checked is the key after the prefix, bound as the single parameter of the
			// check query.
			l_check.setString(1, l_key.substring(p_prefix.length()));
			ResultSet l_rset = l_check.executeQuery();
			// Any returned row counts as existing; the result set is closed before the insert
			// runs.
			boolean l_exists = l_rset.next();
			l_rset.close();
			if (!l_exists)
				p_context.getStatement().execute((String) l_rows.get(l_key));
		}
	}
}
