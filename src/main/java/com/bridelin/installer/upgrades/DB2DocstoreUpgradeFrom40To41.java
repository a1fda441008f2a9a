/*
 * Adapts the parent 4.0-to-4.1 docstore upgrade to DB2. Table steps take a DocstoreInfo and hand
 * it to DB2-specific overloads when it is a DB2DocstoreInfoImpl. For XYF_CACHED_PRINCIPALS, those
 * overloads drop the XYF_PERMISSIONS package body before the rename and create it again after the
 * recreate, so the rename has to run first. Index renames swallow failures, and several escaping
 * and version steps do nothing. Two steps mark size-offset tables VOLATILE, each committing on
 * success and rolling back on failure.
 */
package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.installer.DB2DocstoreInfoImpl;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.databases.TableHandler;
import com.bridelin.installer.installers.DB2DocstoreInstaller;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.storageServer.api.installer.DocstoreInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

public class DB2DocstoreUpgradeFrom40To41 extends DocstoreUpgradeFrom40To41
{

	public DB2DocstoreUpgradeFrom40To41(ProgressAnnouncer p_announcer)
	{
		super(p_announcer);
	}


	/**
	 * A failed create, for instance on a rerun where the table exists, is rolled back and
	 * swallowed.
	 */
	protected void step10(Statement p_regStmt, Connection p_filesDBCon) throws SQLException
	{
		try{
			p_regStmt.execute("CREATE TABLE V400_UPGRADE_RESTART (STEP VARCHAR(100))");
			p_filesDBCon.commit();
		}catch(SQLException l_se){
			p_filesDBCon.rollback();
		}
	}


	/**
	 * The cast selects the DB2DocstoreInfoImpl overload at compile time, so the call goes to the
	 * DB2 version rather than back into this method; any other info type gets the parent's rename.
	 */
	protected void stepRenameTable(Connection p_dbcon, Statement p_regStmt, SqlTable p_table,
								 DocstoreInfo p_dbInfo, String p_versionPrefix)
		throws SQLException, NoValueException
	{
		if(p_dbInfo instanceof DB2DocstoreInfoImpl){
			stepRenameTable(p_dbcon, p_regStmt, p_table, (DB2DocstoreInfoImpl)p_dbInfo, p_versionPrefix);
		}else{
			super.stepRenameTable(p_dbcon, p_regStmt, p_table, p_dbInfo, p_versionPrefix);
		}
	}


	/**
	 * Builds RENAME TABLE old TO new, with the new name from truncateTableName and the version
	 * prefix; for XYF_CACHED_PRINCIPALS the drop SQL stored under key XYF_PERMISSIONS runs first.
	 */
	protected void stepRenameTable(Connection p_dbcon, Statement p_regStmt, SqlTable p_table,
								 DB2DocstoreInfoImpl p_dbInfo, String p_versionPrefix)
		throws SQLException, NoValueException
	{
		if(p_table.getName().equals("XYF_CACHED_PRINCIPALS")){
			// Drop the package bodies to make room for the rename
			p_regStmt.execute((String) getDropFilesPackageBodies(p_dbInfo).get("XYF_PERMISSIONS"));
		}

		String l_tableName = p_table.getName();
		p_regStmt.execute(new StringBuffer()
			.append("RENAME TABLE ").append(l_tableName)
			.append(" TO ").append(truncateTableName(l_tableName, p_versionPrefix)).toString());
	}


	/**
	 * Dispatches the same way as stepRenameTable: DB2 info goes through the cast to the overload
	 * below, anything else to the parent.
	 */
	protected void stepRecreateTable(Connection p_filesDBCon, Statement p_regStmt,
						 TableHandler p_tableHandler, SqlTable p_table, DocstoreInfo p_dbInfo)
		throws SQLException, NoValueException
	{
		if(p_dbInfo instanceof DB2DocstoreInfoImpl){
			stepRecreateTable(p_filesDBCon, p_regStmt, p_tableHandler, p_table, (DB2DocstoreInfoImpl)p_dbInfo);
		}else{
			super.stepRecreateTable(p_filesDBCon, p_regStmt, p_tableHandler, p_table, p_dbInfo);
		}
	}


	protected void stepRecreateTable(Connection p_dbcon, Statement p_stmt,
						 TableHandler p_tableHandler, SqlTable p_table, DB2DocstoreInfoImpl p_dbInfo)
		throws SQLException, NoValueException
	{
		// The call goes through super, so the table is rebuilt before the package body is created
		// and the dispatching method above is not re-entered.
		super.stepRecreateTable(p_dbcon, p_stmt, p_tableHandler, p_table, p_dbInfo);

		if(p_table.getName().equals("XYF_CACHED_PRINCIPALS")){
			// Create the package bodies
			p_stmt.execute((String) getCreateFilesPackageBodies(p_dbInfo).get("XYF_PERMISSIONS"));
		}
	}


	/**
	 * Failures never reach the caller: the SQLException is caught and the connection rolled back,
	 * and an error from the rollback is discarded as well.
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

	protected void stepUpgradeXYFFileVersions(Connection p_filesDBCon,
									PreparedStatement p_stmt, ResultSet p_rset)
		throws SQLException
	{
		// No-op for DB2.
	}


    protected String getWebuiCustomNamespaceName()
    {
        return "http://www.bridelin.com/namespaces/custom/";
    }

	/**
	 * Nulling the parameter after the commit means the finally block rolls back only when prepare,
	 * execute or commit threw; that exception still propagates once the statement is closed.
	 */
	protected void stepAddVolatileToDB2(Connection p_filesDBCon) throws SQLException{
		String l_sql = "ALTER TABLE XYF_SIZE_OFFSET VOLATILE";
		PreparedStatement l_pstmt = null;
		try{
			l_pstmt = p_filesDBCon.prepareStatement(l_sql);
			l_pstmt.execute();
			p_filesDBCon.commit();
			p_filesDBCon = null;
		}
		finally{
			if (l_pstmt != null) {
				l_pstmt.close();
				l_pstmt = null;
			}
			if (p_filesDBCon != null) {
				p_filesDBCon.rollback();
				p_filesDBCon = null;
			}
		}
	}
	
	/**
	 * Same commit-or-rollback pattern as stepAddVolatileToDB2, applied to
	 * XYF_SIZE_OFFSET_COMMITTED.
	 */
	protected void stepAddVolatileToSizeOffsetCommitted(Connection p_filesDBCon) throws SQLException{
		String l_sql = "ALTER TABLE XYF_SIZE_OFFSET_COMMITTED VOLATILE";
		PreparedStatement l_pstmt = null;
		try{
			l_pstmt = p_filesDBCon.prepareStatement(l_sql);
			l_pstmt.execute();
			p_filesDBCon.commit();
			p_filesDBCon = null;
		}
		finally{
			if (l_pstmt != null) {
				l_pstmt.close();
				l_pstmt = null;
			}
			if (p_filesDBCon != null) {
				p_filesDBCon.rollback();
				p_filesDBCon = null;
			}
		}
	}

	/**
	 * Builds a fresh DB2DocstoreInstaller on each call from the info and the inherited announcer
	 * and returns its table of drop scripts; callers read the SQL under key XYF_PERMISSIONS.
	 */
	private Hashtable getDropFilesPackageBodies(DB2DocstoreInfoImpl p_dbInfo)
		throws NoValueException
	{
		DB2DocstoreInstaller l_docstoreInstall = new DB2DocstoreInstaller(p_dbInfo, m_announcer);
		return l_docstoreInstall.getDropFilesPackageBodies();
	}

	/**
	 * Same as above, but returns the table of create scripts.
	 */
	private Hashtable getCreateFilesPackageBodies(DB2DocstoreInfoImpl p_dbInfo)
		throws NoValueException
	{
		DB2DocstoreInstaller l_docstoreInstall = new DB2DocstoreInstaller(p_dbInfo, m_announcer);
		return l_docstoreInstall.getCreateFilesPackageBodies();
	}

    /**
     * Registers this class's header string with ClassVersionCache when the class loads.
     */
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/installer/upgrades/DB2DocstoreUpgradeFrom40To41.java,v 1.3 2004/05/16 20:07:38 dev1 Exp $");
}
