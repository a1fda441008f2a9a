package com.bridelin.installer.upgrades;

import com.bridelin.installer.ProgressAnnouncer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * SQL Server steps for the 3.3.0 to 4.0 docstore upgrade: the restart table takes a comparable
 * column type and tables and indexes are renamed through sp_rename.
 */
public class MSSQLDocstoreUpgradeFrom330To40 extends DocstoreUpgradeFrom330To40
{
	public MSSQLDocstoreUpgradeFrom330To40(ProgressAnnouncer p_announcer)
	{
		super(p_announcer);
	}

	protected void step10(Statement p_regStmt, Connection p_filesDBCon) throws SQLException
	{
		try
		{
			p_regStmt.execute("create table v330_upgrade_restart (step varchar(100))");
			p_filesDBCon.commit();
		}
		catch (SQLException l_se)
		{
			p_filesDBCon.rollback();
		}
	}

	protected void step70(Statement p_regStmt, Connection p_dbcon, PreparedStatement p_pstmt) throws SQLException
	{
		p_regStmt.execute("{call sp_rename 'XYF_BLOBS', 'V330_XYF_BLOBS'}");
	}

	protected void step80(Statement p_regStmt, Connection p_dbcon, PreparedStatement p_pstmt) throws SQLException
	{
		renameIndex(p_regStmt, "XYF_BLOBS_U1");
	}

	protected void step90(Statement p_regStmt, Connection p_dbcon, PreparedStatement p_pstmt) throws SQLException
	{
		renameIndex(p_regStmt, "XYF_BLOBS_N1");
	}

	protected void step100(Statement p_regStmt, Connection p_dbcon, PreparedStatement p_pstmt) throws SQLException
	{
		renameIndex(p_regStmt, "XYF_BLOBS_N2");
	}

	protected void step110(Statement p_regStmt, Connection p_dbcon, PreparedStatement p_pstmt) throws SQLException
	{
		renameIndex(p_regStmt, "XYF_BLOBS_N3");
	}

	/**
	 * Renames an index of the renamed V330_XYF_BLOBS table to its V330_ name.
	 */
	private void renameIndex(Statement p_regStmt, String p_index) throws SQLException
	{
		p_regStmt.execute("{call sp_rename 'V330_XYF_BLOBS.[" + p_index + "]', 'V330_" + p_index + "', 'INDEX'}");
	}
}
