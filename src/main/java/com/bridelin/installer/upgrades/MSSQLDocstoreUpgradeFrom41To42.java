/*
 * Provides the SQL Server overrides for the docstore upgrade from 4.1 to 4.2, each taking its
 * statement from the UpgradeContext that the inherited DocstoreUpgradeFrom41To42 passes in. It
 * renames the namespace table and other tables and indexes with sp_rename, adds the short string
 * property column, builds TOP-limited DISTINCT queries, and drops indexes, rolling back a failed
 * drop.
 */
package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.engine.UpgradeContext;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.storageServer.api.installer.InstallModelException;

import java.sql.SQLException;
import java.sql.Statement;

public class MSSQLDocstoreUpgradeFrom41To42 extends DocstoreUpgradeFrom41To42{
	
	public MSSQLDocstoreUpgradeFrom41To42(ProgressAnnouncer p_announcer){
		super(p_announcer);
	}
	
	public void stepRenameNamespaceTable(UpgradeContext p_context) throws Exception{
		String l_tableName = "XYF_NAMESPACES";
		// The prefix is fixed at V410_, and the target name is what
		// InstallerUtil.truncateTableName returns for XYF_NAMESPACES.
		p_context.getStatement().execute("{CALL sp_rename '"+l_tableName+"', '"+
								InstallerUtil.truncateTableName(l_tableName,"V410_")+"'}");
	}

	public void stepAddShortString(UpgradeContext p_context) throws SQLException{
		// Declared NULL so existing property rows need no value.
		p_context.getStatement().execute("ALTER TABLE XYF_FILE_PROPERTIES ADD SHORT_STRING_VALUE NVARCHAR(400) NULL");
	}

	protected void stepRenameTable(UpgradeContext p_context, SqlTable p_table, String p_versionPrefix) 
	throws SQLException{
		String l_tableName = p_table.getName();
		p_context.getStatement().execute("{CALL sp_rename '"+l_tableName+"', '"+
				InstallerUtil.truncateTableName(l_tableName,p_versionPrefix)+"'}");		
	}
	
	protected void stepRenameIndex(UpgradeContext p_context, SqlTable p_table, 
			Index p_index, String p_versionPrefix) throws SQLException{
		// Unlike the 4.0 to 4.1 variant, a rename failure here is not caught and reaches the
		// caller.
		p_context.getStatement().execute("{CALL sp_rename '"+p_versionPrefix+p_table.getName()+"."+
				  "["+p_index.getName()+"]', '"
				  +p_versionPrefix+p_index.getName()+"', 'INDEX'}");
	}

	protected String getSelectDistinctWithLimit(String p_column, String p_table, String p_where, int p_limit){
		// A null clause becomes empty, and p_where must carry its own WHERE keyword; e.g. column
		// ID, table T, null where, limit 5 gives "SELECT DISTINCT TOP 5 ID FROM T ".
		if(p_where == null) p_where = "";
		return "SELECT DISTINCT TOP "+p_limit+" "+p_column+" FROM "+p_table+" "+p_where;
	}
	
	protected void stepDropIndex(UpgradeContext p_context, SqlTable p_table, Index p_index)
		throws InstallModelException{
		Statement l_stmt = null;
		try{
			l_stmt = p_context.getStatement();
			l_stmt.execute("DROP INDEX "+p_table.getName()+"."+p_index.getName());
		}catch(SQLException l_sqe){
			// A failed drop is rolled back and swallowed so the upgrade continues; only a failing
			// rollback surfaces, wrapped in InstallModelException.
			try{ l_stmt.getConnection().rollback(); }
			 catch(SQLException l_se){
				 throw new InstallModelException(
						 "MSSQLDocstoreUpgradeFrom41To42:93", l_se);
			 }
		}
	}

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/installer/upgrades/MSSQLDocstoreUpgradeFrom41To42.java,v 1.14 2004/09/27 19:34:24 builder1 Exp $");
}
