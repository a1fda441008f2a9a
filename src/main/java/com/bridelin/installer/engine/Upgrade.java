package com.bridelin.installer.engine;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.installer.DatabaseInfoImpl;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.databases.TableHandler;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.tables.UPGRADE_RESTART;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;

/**************************************************************************
 *
 * PURPOSE: A base class for a class that defines the operations needed to upgrade from one specific MAJOR.MINOR version to a later MAJOR.MINOR version 
 *           
 **************************************************************************/
public abstract class Upgrade extends VersionChanger
{
	
	/**
	 * The announcer is kept in VersionChanger as m_announcer and is used by setStep to log each
	 * completed step.
	 */
	public Upgrade(ProgressAnnouncer p_announcer)
	{
		super(p_announcer);
	}
		
	/**
	 * Each Upgrade class needs to override this method to specify its list of upgrade steps.
	 */
	public abstract UpgradeStep[] getUpgradeSteps();
	
	/**
	 * This will return the name of the bridelin upgrade restart table associated with this upgrade
	 * @return name of the bridelin upgrade restart table eg: BRIDELIN_UPGRADE_RESTART39GLOBAL
	 */	
	public abstract String getRestartTableName();
	
	/**
	 * This will return the desired major version number for this upgrade class
	 * @return the desired major version number
	 */
	public abstract int getUpgradeMajorVersion();
	
	/**
	 * This will return the desired minor version number for this upgrade class
	 * @return the desired minor version number
	 */
	public abstract int getUpgradeMinorVersion();
		

	/** 
	 * Checks if a certain upgrade step is already complete. 
	 * @param p_stepTable Name of the table that records what steps have been performed.
	 * @param p_stepID The ID of the step to look for
	 * @param p_dbcon A connection to the database
	 * @return true if the step has already been performed
	 * @throws SQLException
	 */
	public boolean isStep(String p_stepTable, String p_stepID, Connection p_dbcon) throws SQLException
	{
		// The restart table name is concatenated into the SQL, so it must be a plain identifier
		// such as the one from getRestartTableName().
		String l_sql = "SELECT STEP FROM "+p_stepTable+" WHERE STEP = ?";
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
		try
		{
			l_stmt = p_dbcon.prepareStatement(l_sql);
			l_stmt.setString(1, p_stepID);
			l_rset = l_stmt.executeQuery();
			// Any matching row counts, so a step ID recorded twice still reads as done.
			if (l_rset.next())
				return true;
			else 
				return false;
		}
		finally
		{
			if (l_rset != null)
				l_rset.close();
			if (l_stmt != null)
				l_stmt.close();
		}
	}
		
	/**
	 * Records that a given step has been performed.  This step will not subsequently be run in future 
	 * upgrades.  Note that the algorithm in the upgrade method assumes that a succeeding step will not 
	 * be recorded as complete before a preceeding step.
	 * @param p_stepTable Name of the table to put the step ID into.
	 * @param p_stepID ID of the step
	 * @param p_dbcon A connection to the database
	 * @param p_stepType A key for the ResourceBundle that has the message written to the install log.
	 * @param p_msgArg A single argument for the message that is written to the install log.
	 * @throws SQLException
	 */
	public void setStep(String p_stepTable, String p_stepID, Connection p_dbcon, String p_stepType, String p_msgArg) 
		throws SQLException
	{
		// Wraps the single argument in a one-element array. A null argument becomes {null}, not a
		// null array.
		setStep(p_stepTable,p_stepID,p_dbcon,p_stepType,new String[]{p_msgArg});
	}
	
	/**
	 * Records that a given step has been performed.  This step will not subsequently be run in future 
	 * upgrades.  Note that the algorithm in the upgrade method assumes that a succeeding step will not 
	 * be recorded as complete before a preceeding step.
	 * @param p_stepTable Name of the table to put the step ID into.
	 * @param p_stepID ID of the step
	 * @param p_dbcon A connection to the database
	 * @param p_stepType A key for the ResourceBundle that has the message written to the install log.
	 * @param p_msgArgs An array of arguments for the message that is written to the install log. May be null.
	 * @throws SQLException
	 */
	public void setStep(String p_stepTable, String p_stepID, Connection p_dbcon, String p_stepType, String[] p_msgArgs) 
		throws SQLException
	{
		String l_sql = "INSERT INTO "+p_stepTable+" VALUES (?)";
		PreparedStatement l_stmt = null;
		try
		{	
			// The commit below also commits any uncommitted work the step left on this connection.
			// The step's changes and its restart marker therefore become durable together.
			l_stmt = p_dbcon.prepareStatement(l_sql);
			l_stmt.setString(1, p_stepID);
			l_stmt.executeUpdate();
			p_dbcon.commit();	
			m_announcer.announceShowMessage(p_stepType, p_msgArgs, p_stepID);
		}
		finally
		{
			if (l_stmt != null)
				l_stmt.close();
		}
	}

	/**
	 * Prefixes a table name with a version prefix. Names that are too long lose as many
	 * leading characters as the prefix has.
	 */
	public String truncateTableName(String p_tableName, String p_verPrefix)
	{
		// The limit is 30 characters. Example with prefix "V4": a 27-character name is kept whole,
		// giving 29. A 28-character name loses its first 2 characters, giving 28, so over-long
		// names keep their original length.
		return p_verPrefix + (p_tableName.length() < 30 - p_verPrefix.length() ? p_tableName : p_tableName.substring(p_verPrefix.length()));
	}

	/**
	 * Prefixes an index name with a version prefix. Names that are too long lose as many
	 * leading characters as the prefix has.
	 */
	public String truncateIndexName(String p_indexName, String p_verPrefix)
	{
		// Same rule with a limit of 18. With prefix "V4", a 15-character name gives 17, and a
		// 16-character name gives 16.
		return p_verPrefix + (p_indexName.length() < 18 - p_verPrefix.length() ? p_indexName : p_indexName.substring(p_verPrefix.length()));
	}
	
	/**
	 * Performs a series of steps in order to upgrade to this version, unless the current version
	 * is already greater than the version specified in a given upgrade step's version.  Note the first 
	 * argument of the {@link UpgradeStep} class.
	 * <p>
	 * Each step is only performed once, regardless of how many times an upgrade is run.  Therefore
	 * each step must exactly preserve the statefulness that is expected at the time the step is 
	 * invoked.
	 * <p>
	 * Once we get to steps whose version is higher than the current version, the current version is incremented 
	 * to equal the version for that step. 
	 * @param p_upgradeContext
	 * @throws InstallModelException
	 * @throws BridelinException
	 */	
	protected void upgrade(UpgradeContext p_upgradeContext)	
		throws InstallModelException, BridelinException
	{	
		// The step list is checked before any database work, so duplicate or misnamed step IDs
		// fail without touching the schema.
		sanityCheckUpgradeSteps();
		
		try
		{
			try
			{
				Connection l_dbcon = p_upgradeContext.getPrimaryDbConnection();
				
				String l_restartTable = getRestartTableName();
				int l_majorVersion = getUpgradeMajorVersion();
				int l_minorVersion = getUpgradeMinorVersion();
			
				// The hook runs before the restart table exists and before any step.
				preupgradehook(p_upgradeContext);
				// This runs on every upgrade attempt. An existing table is tolerated inside
				// createRestartTable.
				createRestartTable(p_upgradeContext);
				UpgradeStep l_steps[] = getUpgradeSteps();
							
				// Find where to begin the upgrade from: set i to first previously-unexecuted step
				int i;
				// Skips every step whose (major, minor, subVersion) is not above the installed
				// version. Those subversions were finished in an earlier run. If the installed
				// version is already at or past the last step, i ends at length, no step runs, and
				// only postupgradehook runs. This relies on the steps being sorted by
				// non-decreasing subVersion.
				for (i = 0; i < l_steps.length; i++) 
					if (isCurrentVersionLessThan(l_majorVersion, l_minorVersion, l_steps[i].m_subVersion, l_dbcon, p_upgradeContext.getDatabaseInfo())) break;
				
				for ( ; i< l_steps.length; i++)
				{
					// Inside a partially finished subversion, steps already recorded in the
					// restart table are skipped, so a rerun resumes after the last committed step.
					if (!(l_steps[i] instanceof NullUpgradeStep) && !isStep(l_restartTable, l_steps[i].m_stepID, l_dbcon))
					{
						try
						{
							l_steps[i].step(p_upgradeContext);
						}
						catch (Exception l_e)
						{
							// throwException must throw. If an override returns, execution falls
							// through and the failed step is recorded as done.
							throwException(l_steps[i].m_stepID, l_e);
						}
						// Releases statements the step registered with the context before the
						// marker is committed, so they do not pile up across steps.
						p_upgradeContext.closePreparedStatements();
						setStep(l_restartTable, l_steps[i].m_stepID, l_dbcon, l_steps[i].m_stepMsg, l_steps[i].m_stepMsgArgs);
					}
					// A NullUpgradeStep still counts here, so a subversion made only of null steps
					// still raises the version. The version is raised only after every step of the
					// subversion has been recorded. setCurrentVersion rejects an equal version,
					// and the skip loop above keeps this from being reached twice.
					if (isLastStepInSubVersion(l_steps, i))
					{
						setCurrentVersion(l_majorVersion, l_minorVersion, l_steps[i].m_subVersion, l_dbcon);
						// Now that we've reached a recovery point, set it. If we fail, we will start from the next step.
						l_dbcon.commit();
					}
				}
				postupgradehook(p_upgradeContext);
			}
			finally
			{
				// Runs even when a step fails. After this the context's connection and upgrade
				// references are null.
				p_upgradeContext.close();
			}
		}
		catch (SQLException l_se)
		{
			// SQL failures from the restart table or the version check are rethrown with the
			// target MAJOR.MINOR in the message.
			l_se.printStackTrace();
			String l_error = "Error upgrading to "+getUpgradeMajorVersion()+"."+getUpgradeMinorVersion();
			throw new InstallModelException("UPGRADE",l_error,l_se);
		}
	}
	
	/**
	 * This is run before any of the steps of the upgrade are executed. Put here any things that
	 * needs to happen before the beginning of the upgrad.
	 */
	protected void preupgradehook(UpgradeContext p_upgradeContext) throws InstallModelException, NoValueException
	{
	}

	/**
	 * Creates the restart table through the shared context Statement, which context.close()
	 * releases.
	 */
	protected void createRestartTable(UpgradeContext p_upgradeContext) 
		throws InstallModelException, NoValueException
	{
		Connection l_dbcon = p_upgradeContext.getPrimaryDbConnection();
		try
		{
			UPGRADE_RESTART l_table = new UPGRADE_RESTART(getRestartTableName());
			Statement l_regStmt = p_upgradeContext.getStatement();
			TableHandler l_tableHandler = ((DatabaseInfoImpl) p_upgradeContext.getDatabaseInfo()).getTableHandler();
			l_tableHandler.getCreateStatement(l_table);
			
			l_regStmt.execute(l_tableHandler.getCreateStatement(l_table));
			l_dbcon.commit();
		}
		catch (SQLException l_se)
		{
			// create table error OK if table already exists, just rollback
			try
			{
				// A failed rollback is ignored. Whether the original error is fatal is decided
				// below either way.
				l_dbcon.rollback();
			}
			catch (SQLException l_se2) {}
			finally
			{
				// DatabaseInfoImpl decides which create errors are acceptable, such as the table
				// already existing. Any other error aborts the upgrade.
				if(!((DatabaseInfoImpl) p_upgradeContext.getDatabaseInfo()).isSQLExceptionOKDuringCreateUpgradeRestartTable(l_se))
					throw new InstallModelException("Upgrade:256", "CREATE_RESTART_TABLE_SQL_EXCEPTION", l_se);
			}
		}
	}

	/**
	 * The statement is registered in the context and closed after the step, so callers must not
	 * close it or use it after the step returns.
	 */
	protected void stepCreateTable( UpgradeContext p_upgradeContext, SqlTable p_table, int p_subVersion )
		throws InstallModelException
	{
		DatabaseInfoImpl l_dbInfo = (DatabaseInfoImpl) p_upgradeContext.getDatabaseInfo();

		try
		{
			TableHandler l_tableHandler = l_dbInfo.getTableHandler();
			// The table handler receives the full target version, including the step's subversion.
			String l_sql = l_tableHandler.getCreateStatement(p_table, getUpgradeMajorVersion(), 
																	getUpgradeMinorVersion(), p_subVersion);
			PreparedStatement l_stmt = p_upgradeContext.getPrimaryDbPreparedStatement(l_sql);
			
			l_stmt.execute();
		}
		catch (SQLException l_sqle)
		{
			throw new InstallModelException("UPGRADE","Illegal create table: '"+p_table.getName()+"'",l_sqle);
		}
		catch (NoValueException l_nve)
		{
			throw new InstallModelException("UPGRADE","Illegal table: '"+p_table.getName()+"'",l_nve);
		}
	}

	/**
	 * Same ownership rule as stepCreateTable: the context closes the statement after the step.
	 */
	protected void stepCreateIndex( UpgradeContext p_upgradeContext, SqlTable p_table, Index p_index, int p_subVersion )
		throws InstallModelException
	{
	
		DatabaseInfoImpl l_dbInfo = (DatabaseInfoImpl) p_upgradeContext.getDatabaseInfo();

		try
		{
			TableHandler l_tableHandler = l_dbInfo.getTableHandler();
			String l_sql = l_tableHandler.getCreateIndexStatement(p_index, p_table, getUpgradeMajorVersion(), 
																			getUpgradeMinorVersion(), p_subVersion);
			PreparedStatement l_stmt = p_upgradeContext.getPrimaryDbPreparedStatement(l_sql);
			
			l_stmt.execute();
		}
		catch (SQLException l_sqle)
		{
			throw new InstallModelException("UPGRADE", "Illegal create index: '"+p_table +"." + p_index.getName()+"'", l_sqle);
		}
		catch (NoValueException l_nve)
		{
			throw new InstallModelException("UPGRADE","Illegal index: '"+p_table.getName() +" . "+ p_index.getName()+"'",l_nve);
		}
	}	

	/**
	 * This is run after all of the steps of the upgrade are executed. Put here any things that
	 * needs to happen at the end of the upgrade.
	 */
	protected void postupgradehook(UpgradeContext p_upgradeContext)
	{
	}

	/**
	 * upgrade() expects this to throw. Overrides must keep throwing, or a failed step is recorded
	 * as done.
	 */
	protected void throwException(String p_stepID, Exception p_e) throws InstallModelException
	{
		throw new InstallModelException("Upgrade:255","An exception occurred in step "+p_stepID,p_e);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	//	Constants for "process string" and similar APIs.
	//////////////////////////////////////////////////////////////////////////////////////////////

	/** * The string "PROCESS_TABLE" */					public static String PROCESS_TABLE = "PROCESS_TABLE";
	/** * The string "CREATE_TABLE" */					public static String CREATE_TABLE = "CREATE_TABLE";
	/** * The string "PROCESS_INDEX" */					public static String PROCESS_INDEX = "PROCESS_INDEX";
	/** * The string "CREATE_INDEX" */					public static String CREATE_INDEX = "CREATE_INDEX";
	/** * The string "DROP_STORED_PROCEDURE" */			public static String DROP_STORED_PROCEDURE = "DROP_STORED_PROCEDURE";
	/** * The string "CREATE_STORED_PROCEDURE" */		public static String CREATE_STORED_PROCEDURE = "CREATE_STORED_PROCEDURE";
	/** * The string "PROCESS_STORED_PROCEDURE" */		public static String PROCESS_STORED_PROCEDURE = "PROCESS_STORED_PROCEDURE";
	/** * The string "PROCESS_COLUMN" */  						public static String PROCESS_COLUMN = "PROCESS_COLUMN";
	/** * The string "MISC_UPGRADE_STEP" */					public static String MISC_UPGRADE_STEP = "MISC_UPGRADE_STEP";
	/** * The string "ADD_PARAMETER" */					public static String ADD_PARAM = "ADD_PARAMETER";
	/** * The string "PROCESS_PARAMETER" */				public static String PROCESS_PARAM = "PROCESS_PARAMETER";
	/** * The string "DROP_INDEX" */						public static String DROP_INDEX="DROP_INDEX";

	/**
		Returns true if the step at index i is the last step with its subversion.
	*/
	private boolean isLastStepInSubVersion(UpgradeStep[] p_steps, int i)
	{
		// Only a higher next subVersion ends a group. This assumes the steps are sorted by
		// non-decreasing subVersion.
		if (i+1 == p_steps.length)
			return true; // The final step is always the last of its subversion.
		else
			if (p_steps[i].m_subVersion < p_steps[i+1].m_subVersion)
				return true; // Last step associated with this subversion
			else
				return false; // More steps coming up with this subversion.
	}
	

	/**
	 * Ensures that step IDs are unique and, from version 4.3 on, start with
	 * "G" or "D" followed by MAJOR#.MINOR#.SUB#, as appropriate for the schema.
	 * For any earlier version, the prefix is not checked.
	 */
	private void sanityCheckUpgradeSteps()
	{
		int l_majorVersion = getUpgradeMajorVersion();
		int l_minorVersion = getUpgradeMinorVersion();
		UpgradeStep[] l_steps = getUpgradeSteps();
		
		// ID uniqueness is enforced for every version, including versions before 4.3.
		// NullUpgradeSteps are ignored.
		HashSet l_stepIDs = new HashSet();
		for (int i=0; i < l_steps.length; i++)
			if (!(l_steps[i] instanceof NullUpgradeStep))
			{
				if (l_stepIDs.contains(l_steps[i].m_stepID))
					throw new IllegalStateException("Duplicate stepID: '"+l_steps[i].m_stepID+"'");
				else
					l_stepIDs.add(l_steps[i].m_stepID);
			}
					
		if (l_majorVersion < 4)
			return;
			
		if (l_majorVersion == 4 && l_minorVersion < 3)
			return;
		

		// Example: a GlobalSchemaUpgrade to 4.3 with subVersion 2 needs IDs starting "G4.3.2". A
		// non-global upgrade needs "D4.3.2".
		String l_schema = (this instanceof GlobalSchemaUpgrade) ? "G" : "D";	
		for (int i = 0; i < l_steps.length; i++) 
			if (!(l_steps[i] instanceof NullUpgradeStep))
			{
				String l_stepID = l_schema + l_majorVersion + "." + l_minorVersion + "." + l_steps[i].m_subVersion;
				if (!l_steps[i].m_stepID.startsWith(l_stepID))
					throw new IllegalStateException("Wrong stepID: found '"+l_steps[i].m_stepID+"' expected '"+l_stepID+"...'");
				// Note that this check does not catch a duplicate step with some other upgrade version.
			}
		
	}
	
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/installer/engine/Upgrade.java,v 1.20 2004/11/22 19:40:28 jdoe Exp $");				 
}
