package com.bridelin.installer.engine;

import com.bridelin.common.api.NoValueException;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.storageServer.api.installer.GlobalSchemaInfo;
import com.bridelin.storageServer.api.installer.InstallModelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Base for the hand-written global schema upgrades, which drive isStep/setStep themselves on their
 * own restart table instead of running a list of UpgradeSteps. Subclasses call the hooks before
 * the first and after the last step; a database type overrides them for its own work.
 */
public abstract class LegacyGlobalSchemaUpgrade extends GlobalSchemaUpgrade
{
	public LegacyGlobalSchemaUpgrade(ProgressAnnouncer p_announcer)
	{
		super(p_announcer);
	}

	/**
	 * Runs before the restart table is created and before any step. Does nothing here.
	 */
	protected void preupgradehook(Connection p_dbcon, PreparedStatement p_pstmt, Statement p_regStmt,
			ResultSet p_rset, GlobalSchemaInfo p_dbInfo)
		throws SQLException, InstallModelException, NoValueException
	{
	}

	/**
	 * Runs after the last step, before the final commit. Does nothing here.
	 */
	protected void postupgradehook(Connection p_dbcon, PreparedStatement p_pstmt, Statement p_regStmt,
			ResultSet p_rset, GlobalSchemaInfo p_dbInfo)
		throws SQLException, InstallModelException, NoValueException
	{
	}
}
