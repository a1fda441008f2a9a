/*
 * Supplies the SQL Server statements for the docstore schema upgrade from 4.0 to 4.1; the
 * inherited DocstoreUpgradeFrom40To41 calls these overrides with its shared connection and
 * statement. Tables and indexes are moved aside to prefixed names through sp_rename, the version
 * comment column is rebuilt as NVARCHAR, and the blob and permission routines are dropped and
 * recreated from bodies supplied by MSSQLDocstoreInstaller. Value escaping does nothing on this
 * database. After the main steps, postupgradehook uppercases object names when the database
 * compares names without case, then grants permissions to the docstore user. Several steps call
 * commit or rollback on the connection themselves instead of leaving that to the caller.
 */
package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.installer.DatabaseInfoImpl;
import com.bridelin.installer.MSSQLDatabaseInfoImpl;
import com.bridelin.installer.MSSQLDocstoreInfoImpl;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.databases.Cleanup;
import com.bridelin.installer.engine.DocstoreInstaller;
import com.bridelin.installer.installers.MSSQLDocstoreInstaller;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.storageServer.api.installer.DatabaseInfo;
import com.bridelin.storageServer.api.installer.DocstoreInfo;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

public class MSSQLDocstoreUpgradeFrom40To41 extends DocstoreUpgradeFrom40To41 {

	public MSSQLDocstoreUpgradeFrom40To41(ProgressAnnouncer p_announcer){
		super(p_announcer);
	}
	
	/**
	 * Creates the restart-tracking table; if creation fails, the failure is rolled back and not
	 * propagated, so this step can run again on a later attempt without stopping the upgrade.
	 */
	protected void step10(Statement p_regStmt, Connection p_filesDBCon) throws SQLException{
		try{ p_regStmt.execute("CREATE TABLE V400_UPGRADE_RESTART (STEP VARCHAR(100))");
			 p_filesDBCon.commit();
		}catch(SQLException l_se){ p_filesDBCon.rollback(); }
	}

	protected void stepRenameTable(Connection p_dbcon,Statement p_regStmt,
		SqlTable p_table, String p_versionPrefix) throws SQLException{
		String l_tableName = p_table.getName();
		// The new name is whatever InstallerUtil.truncateTableName derives from the current name
		// and the version prefix, sent as a JDBC call escape to sp_rename.
		p_regStmt.execute("{CALL sp_rename '"+l_tableName+"', '"+
													InstallerUtil.truncateTableName(l_tableName,p_versionPrefix)+"'}");		
	}
	
	protected void stepRenameIndex(Connection p_dbcon,Statement p_regStmt,
		   SqlTable p_table, Index p_index,String p_versionPrefix) throws SQLException{
		try{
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
	/**
	 * Empty like stepEscapeColumnValue, so rows keyed by a primary column are left untouched here
	 * too.
	 */
	protected void stepEscapeColumnWithPrimaryKey(Connection p_dbcon,Statement p_regStmt,
		SqlTable p_table,Column p_column,Column p_primaryColumn) throws SQLException{
	}
	
	protected void stepDropTableIndex(Connection p_filesDBCon, Statement p_regStmt, 
			String p_tableName, String p_indexName) throws SQLException{
		// Uses the SQL Server table.index form of DROP INDEX, passed through the inherited
		// doProtectedDrop.
		doProtectedDrop(p_regStmt,p_filesDBCon,"DROP INDEX "+p_tableName+"."+p_indexName);
	}
	
	protected void stepFixCaselessPaths(Connection p_filesDBCon) throws SQLException{
		Cleanup.fixCaselessPaths(p_filesDBCon, false);
	}	

	protected void stepUpgradeXYFFileVersions(Connection p_filesDBCon,
			PreparedStatement p_stmt, ResultSet p_rset) throws SQLException{
		// The incoming statement is ignored; the parameter only serves as a holder that each of
		// the four SQL steps below reassigns.
		p_stmt = null;
		try{
		// rename the old VER_COMMENT column as VER_COMMENT_OLD
		p_stmt = p_filesDBCon.prepareStatement("{CALL sp_rename 'XYF_FILE_VERSIONS.[VER_COMMENT]', 'VER_COMMENT_OLD', 'COLUMN'}");
		p_stmt.execute();
		p_stmt.close();
		// add a new column VER_COMMENT
		p_stmt = p_filesDBCon.prepareStatement("ALTER TABLE XYF_FILE_VERSIONS ADD VER_COMMENT NVARCHAR(2000)");
		p_stmt.execute();
		p_stmt.close();
		// copy the old comments from the  VER_COMMENT_OLD column into the new VER_COMMENT
		p_stmt = p_filesDBCon.prepareStatement("UPDATE XYF_FILE_VERSIONS SET VER_COMMENT = VER_COMMENT_OLD,VER_COMMENT_OLD = NULL WHERE VER_COMMENT_OLD IS NOT NULL AND VER_COMMENT_OLD != ''");
		// Rows whose old comment is NULL or empty keep a NULL VER_COMMENT; nulling VER_COMMENT_OLD
		// has no lasting effect because that column is dropped next.
		p_stmt.execute();
		p_stmt.close();
		// drop the old VER_COMMENT_OLD column
		p_stmt = p_filesDBCon.prepareStatement("ALTER TABLE XYF_FILE_VERSIONS DROP COLUMN VER_COMMENT_OLD");
		p_stmt.execute();
		p_stmt.close();
		}finally{
			// Closes the statement still open if one of the steps threw.
			if(p_stmt != null) p_stmt.close();
		}
	}
	
	protected void convertObjectNamesToUppercase(Connection p_filesDBCon, Statement p_regStmt, 
			DatabaseInfo p_dbInfo) throws SQLException,NoValueException{
		// Uppercases the files tables and then the database-specific tables, both listed by the
		// docstore installer, using the static helpers of the global schema upgrade. p_dbInfo must
		// be a DatabaseInfoImpl whose installer is a DocstoreInstaller, or the casts throw
		// ClassCastException.
		MSSQLGlobalSchemaUpgradeFrom40To41.convertToUppercase(p_filesDBCon, p_regStmt,
				p_dbInfo, ((DocstoreInstaller)((DatabaseInfoImpl)p_dbInfo).getInstaller()).getFilesTables());
		MSSQLGlobalSchemaUpgradeFrom40To41.convertToUppercase(p_filesDBCon, p_regStmt,
				p_dbInfo, ((DocstoreInstaller)((DatabaseInfoImpl)p_dbInfo).getInstaller()).getDatabaseSpecificTables());
	}
	
	protected String getWebuiCustomNamespaceName(){
		return "http://www.bridelin.com/namespaces/custom/";
	}

	protected void stepRenamDatabaseStoredProcedures(Connection p_filesDBCon, 
			Statement p_regStmt,DocstoreInfo p_dbInfo) throws SQLException, NoValueException{
		// try to drop existing procedures and functions in either case
		try{ p_regStmt.execute("DROP PROCEDURE xyf_blob_write"); p_filesDBCon.commit(); }catch(SQLException l_se){}
		try{ p_regStmt.execute("DROP PROCEDURE XYF_BLOB_WRITE"); p_filesDBCon.commit(); }catch(SQLException l_se){}
		try{ p_regStmt.execute("DROP FUNCTION XYF_PERMISSIONS"); p_filesDBCon.commit(); }catch(SQLException l_se){}
		try{ p_regStmt.execute("DROP FUNCTION xyf_permissions"); p_filesDBCon.commit(); }catch(SQLException l_se){}
		// The bodies come from a fresh MSSQLDocstoreInstaller. Only the XYF_BLOB_WRITE and
		// XYF_PERMISSIONS entries are used, and both must be present in the table for the
		// recreation below.
		Hashtable l_hash = getCreateFilesPackageBodies(p_dbInfo);
		// re-create functions
		p_regStmt.execute((String)l_hash.get("XYF_BLOB_WRITE"));
		p_regStmt.execute((String)l_hash.get("XYF_PERMISSIONS"));
		p_filesDBCon.commit();
	}
	
	protected void postupgradehook(Connection p_filesDBCon, PreparedStatement p_pstmt, 
			Statement p_regStmt, ResultSet p_rset, Connection p_bridelinDBCon, DocstoreInfo p_dbInfo)
		throws SQLException, NoValueException {
		// if not case sensitive then convert to upper case
		try{
			// p_dbInfo must be an MSSQLDatabaseInfoImpl. An IOException from the case check skips
			// uppercasing silently, but permissions are granted in every case that gets past the
			// check.
			if(!((MSSQLDatabaseInfoImpl)p_dbInfo).isDbCaseSensitive(p_filesDBCon)){
				convertObjectNamesToUppercase(p_filesDBCon, p_regStmt, p_dbInfo);
			}
		}catch(IOException l_ioe){}
		executeGrantPermissions(p_filesDBCon,p_dbInfo);
	}
	
	/**
	 * Grants the database permissions to the docstore user.
	 * @param p_filesDBCon
	 * @param p_dbInfo
	 * @throws NoValueException
	 * @throws SQLException
	 */
	private void executeGrantPermissions(Connection p_filesDBCon, DocstoreInfo p_dbInfo) 
	throws NoValueException, SQLException{
		// A new installer is built for each call from the same info object and the inherited
		// announcer; the info must be an MSSQLDocstoreInfoImpl.
		MSSQLDocstoreInstaller l_installer = new MSSQLDocstoreInstaller(
				(MSSQLDocstoreInfoImpl)p_dbInfo, m_announcer);
		l_installer.executeGrantPermissions(p_filesDBCon,p_dbInfo.getUsername().getValue());
	}
	
	private Hashtable getCreateFilesPackageBodies(DocstoreInfo p_dbInfo) throws NoValueException{
		MSSQLDocstoreInstaller l_installer = new MSSQLDocstoreInstaller(
				(MSSQLDocstoreInfoImpl)p_dbInfo, m_announcer);
		return l_installer.getCreateFilesPackageBodies();
	}
	
	/**
	 * Registers this class's version header with ClassVersionCache when the class loads.
	 */
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/installer/upgrades/MSSQLDocstoreUpgradeFrom40To41.java,v 1.5 2004/06/23 21:31:59 builder1 Exp $");
}
