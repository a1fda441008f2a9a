/*
 * Implements SQL Server steps for the global schema upgrade from 4.0 to 4.1 and holds the static
 * name-uppercasing helpers that the docstore upgrade also calls. Renames are sp_rename calls on
 * the shared statement. Uppercasing handles a table first, then each of its columns, then each of
 * its indexes, and each name passes through a TMP_RENAME_ intermediate. A rename failure is
 * printed and skipped, so the walk continues past it. postupgradehook starts uppercasing only when
 * the database compares names without case, and BridelinInstaller then drops and re-adds the
 * constraints.
 */
package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.installer.DatabaseInfoImpl;
import com.bridelin.installer.MSSQLDatabaseInfoImpl;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.application.BridelinInstaller;
import com.bridelin.installer.engine.GlobalSchemaInstaller;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.storageServer.api.installer.DatabaseInfo;
import com.bridelin.storageServer.api.installer.GlobalSchemaInfo;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class MSSQLGlobalSchemaUpgradeFrom40To41 extends GlobalSchemaUpgradeFrom40To41{

	public MSSQLGlobalSchemaUpgradeFrom40To41(ProgressAnnouncer p_announcer){
		super(p_announcer);
	}

	protected void step10(Statement p_regStmt, Connection p_dbcon) throws SQLException{
		try{ p_regStmt.execute("CREATE TABLE V400_UPGRADE_RESTART (STEP VARCHAR(100))");
			 p_dbcon.commit();
		}catch(SQLException l_se){ p_dbcon.rollback(); }
	}
	
	protected void stepRenameTable(Connection p_dbcon,Statement p_regStmt,
													  SqlTable p_table, String p_versionPrefix) throws SQLException{
		String l_tableName = p_table.getName();
		p_regStmt.execute("{CALL sp_rename '"+l_tableName+"', '"+
													InstallerUtil.truncateTableName(l_tableName,p_versionPrefix)+"'}");		
	}
	
	protected void stepRenameIndex(Connection p_dbcon,Statement p_regStmt,
		   SqlTable p_table, Index p_index,String p_versionPrefix) throws SQLException{
		try{
		// The index is addressed under the prefixed table name, so the table rename must come
		// first. A failure is rolled back and swallowed.
		p_regStmt.execute("{CALL sp_rename '"+p_versionPrefix+p_table.getName()+"."+
												  "["+p_index.getName()+"]', '"
												  +p_versionPrefix+p_index.getName()+"', 'INDEX'}");
		}catch(SQLException l_sqe){
			try{
				p_dbcon.rollback();
			}catch(SQLException l_sqe2){}
		}
	}
	
	// nothing to escape for this database
	protected void stepEscapeColumnValue(Connection p_dbcon,Statement p_regStmt,
			SqlTable p_table,Column p_column) throws SQLException{
	}
	protected void stepEscapeColumnWithPrimaryKey(Connection p_dbcon,Statement p_regStmt,
		SqlTable p_table,Column p_column,Column p_primaryColumn) throws SQLException{
	}

	
	protected void convertObjectNamesToUppercase(Connection p_dbcon, Statement p_regStmt, 
			GlobalSchemaInfo p_dbInfo) throws SQLException,NoValueException{
		convertToUppercase(p_dbcon, p_regStmt, p_dbInfo,
				((GlobalSchemaInstaller)((DatabaseInfoImpl)p_dbInfo).getInstaller()).getBridelinTables(4,1,23));
		try{
			BridelinInstaller.dropConstraints();
			BridelinInstaller.addConstraints();
		}catch(Exception e){
				throw new SQLException(e.toString());
		}
	}
	
	protected static void convertToUppercase(Connection p_dbcon, Statement p_regStmt,
			DatabaseInfo p_dbInfo, SqlTable[] p_tables){
		for(int i=0; i<p_tables.length; i++){
			convertToUppercase(p_dbcon, p_regStmt, p_dbInfo,p_tables[i]);
		}
	}
	
	protected static void convertToUppercase(Connection p_dbcon, Statement p_regStmt,
			DatabaseInfo p_dbInfo, SqlTable p_table){
		// first the table
		String l_oldName = p_table.getName().toLowerCase();
		// The old name is assumed to be the lowercase form of the model name; e.g. table Xy_T goes
		// xy_t to TMP_RENAME_XY_T to XY_T.
		String l_newName = p_table.getName().toUpperCase();
		String l_tmpName = "TMP_RENAME_"+l_newName;
		// two step process to avoid name collision
		renameTable(p_dbcon, p_regStmt, l_oldName, l_tmpName);
		renameTable(p_dbcon, p_regStmt, l_tmpName, l_newName);
		
		// Columns and indexes are renamed using p_table.getName(), which still resolves after the
		// table rename because this path runs on a database that compares names without case when
		// reached from postupgradehook.
		Column[] l_columns = p_table.getColumns();
		for(int i=0; i<l_columns.length; i++){
			convertToUppercase(p_dbcon, p_regStmt, p_dbInfo, p_table, l_columns[i]);
		}
		
		Index[] l_indexes = p_table.getIndexes();
		for(int i=0; i<l_indexes.length; i++){
			convertToUppercase(p_dbcon, p_regStmt, p_dbInfo, p_table, l_indexes[i]);
		}
	}
	
	protected static void convertToUppercase(Connection p_dbcon, Statement p_regStmt,
			DatabaseInfo p_dbInfo,SqlTable p_table,Column p_column){
		// the column
		String l_oldName = p_column.getName().toLowerCase();
		String l_newName = p_column.getName().toUpperCase();
		String l_tmpName = "TMP_RENAME_"+l_newName;
		// two step process to avoid name collision
		renameColumn(p_dbcon, p_regStmt, p_table, l_oldName, l_tmpName);
		renameColumn(p_dbcon, p_regStmt, p_table, l_tmpName, l_newName);
	}
	
	protected static void convertToUppercase(Connection p_dbcon, Statement p_regStmt,
			DatabaseInfo p_dbInfo,SqlTable p_table,Index p_index){
		// the index
		String l_oldName = p_index.getName().toLowerCase();
		String l_newName = p_index.getName().toUpperCase();
		String l_tmpName = "TMP_RENAME_"+l_newName;
		// two step process to avoid name collision
		renameIndex(p_dbcon, p_regStmt, p_table, l_oldName, l_tmpName);
		renameIndex(p_dbcon, p_regStmt, p_table, l_tmpName, l_newName);
	}
	
	protected static void renameTable(Connection p_dbcon,Statement p_regStmt,
		String p_from, String p_to){
		try{
			// A failure is printed to standard output and swallowed, so an object that does not
			// exist under the expected name leaves the remaining renames unaffected.
			p_regStmt.execute("{CALL sp_rename '"+p_from+"', '"+p_to+"'}");
		}catch(SQLException l_sqe){
			System.out.println("Error renaming "+p_from+": "+l_sqe.toString());
		}
	}
	
	protected static void renameColumn(Connection p_dbcon,Statement p_regStmt,
			SqlTable p_table, String p_from, String p_to){
		try{
			// Columns are addressed as table.[column] with the COLUMN object type, as sp_rename
			// requires.
			p_regStmt.execute("{CALL sp_rename '"+p_table.getName()+".["+p_from+"]', '"+p_to+"', 'COLUMN'}");
		}catch(SQLException l_sqe){
			System.out.println("Error renaming "+p_from+": "+l_sqe.toString());
		}
	}		
	
	protected static void renameIndex(Connection p_dbcon,Statement p_regStmt,
			SqlTable p_table, String p_from, String p_to){
		try{
			// Indexes use the same table.[name] form with the INDEX object type.
			p_regStmt.execute("{CALL sp_rename '"+p_table.getName()+".["+p_from+"]', '"+p_to+"', 'INDEX'}");
		}catch(SQLException l_sqe){
			System.out.println("Error renaming "+p_from+": "+l_sqe.toString());
		}
	}

	protected void postupgradehook(Connection p_dbcon, PreparedStatement p_pstmt, 
			Statement p_regStmt, ResultSet p_rset, GlobalSchemaInfo p_dbInfo)
		throws SQLException {
		// if not case sensitive then convert to upper case
		try{
			// p_dbInfo must be an MSSQLDatabaseInfoImpl; an IOException or NoValueException from
			// the check or the conversion is swallowed, which leaves the names as they were.
			if(!((MSSQLDatabaseInfoImpl)p_dbInfo).isDbCaseSensitive(p_dbcon)){
				convertObjectNamesToUppercase(p_dbcon, p_regStmt, p_dbInfo);
			}
		}catch(IOException l_ioe){
		}catch(NoValueException l_nve){}
	}
	
	/**
	 * Registers this class's version header with ClassVersionCache when the class loads.
	 */
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/installer/upgrades/MSSQLGlobalSchemaUpgradeFrom40To41.java,v 1.7 2004/07/05 19:13:11 builder2 Exp $");
}
