/*
 * Supplies SQL Server statements for numbered steps of the global schema upgrade from 3.3 to 4.0,
 * called by the inherited GlobalSchemaUpgradeFrom330To40. It creates the restart table, renames
 * the file systems table and its unique index to V330_ copies, and adds the display name and
 * primary flag columns.
 */
package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.installer.ProgressAnnouncer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

public class MSSQLGlobalSchemaUpgradeFrom330To40 extends GlobalSchemaUpgradeFrom330To40{

	/**
	 * Matches the table that step10 creates.
	 */
	protected static final String RESTART_TABLE = "v330_upgrade_restart";
	
	public MSSQLGlobalSchemaUpgradeFrom330To40(ProgressAnnouncer p_announcer){
		super(p_announcer);
	}

	protected void step10(Statement p_regStmt, Connection p_dbcon) throws SQLException{
		try{ p_regStmt.execute("create table v330_upgrade_restart (step varchar(100))");
			 p_dbcon.commit();
		}catch(SQLException l_se){ p_dbcon.rollback(); }
	}

	protected void step500(Statement p_regStmt, Connection p_dbcon,
			PreparedStatement p_pstmt) throws SQLException {
		// The caller's statement is replaced by a prepared call that is always closed here;
		// setting it to null afterwards only changes the local parameter.
		p_pstmt = p_dbcon.prepareCall("{call sp_rename 'XY_FILE_SYSTEMS', 'V330_XY_FILE_SYSTEMS'}");
		try{ p_pstmt.execute();
		}finally{ p_pstmt.close(); }
		p_pstmt = null;
	}

	protected void step510(Statement p_regStmt, Connection p_dbcon,
			PreparedStatement p_pstmt) throws SQLException {
		// Addresses the index under the V330_ table name, so it depends on step500 having run
		// first.
		p_pstmt = p_dbcon.prepareCall("{call sp_rename 'V330_XY_FILE_SYSTEMS.[XY_FILE_SYSTEMS_U1]', 'V330_XY_FILE_SYSTEMS_U1', 'INDEX'}");
		try{ p_pstmt.execute();
		}finally{ p_pstmt.close(); }
		p_pstmt = null;
	}
	
	protected void step430(Statement p_regStmt) throws SQLException{
		p_regStmt.execute("alter table xy_file_systems add display_name varchar(100) ");
	}
	
	protected void step820(Statement p_regStmt) throws SQLException{
		p_regStmt.execute("alter table xy_network_address_aliases  add primary_flag VARCHAR(1) ");
	}
	
	/**
	 * Registers this class's version header with ClassVersionCache when the class loads.
	 */
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/installer/upgrades/MSSQLGlobalSchemaUpgradeFrom330To40.java,v 1.4 2004/06/23 21:31:59 builder1 Exp $");
}
