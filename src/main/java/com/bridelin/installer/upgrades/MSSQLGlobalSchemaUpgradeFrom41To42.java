/*
 * Supplies the SQL Server statements for steps of the 4.1 to 4.2 global schema upgrade. These
 * steps add a short string column to XY_FILE_PROPERTIES, rename a versioned table to its truncated
 * name with sp_rename, rename indexes under a version prefix and drop indexes. Each step runs its
 * SQL through the statement or connection it is given. A failing index rename or drop is rolled
 * back on that connection instead of being passed on to the caller.
 */
package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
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

public class MSSQLGlobalSchemaUpgradeFrom41To42 extends GlobalSchemaUpgradeFrom41To42 {

    public MSSQLGlobalSchemaUpgradeFrom41To42(ProgressAnnouncer p_announcer) {
        super(p_announcer);
    }

    public void stepAddShortString(UpgradeContext p_context)
        throws SQLException {
        Statement stmt = p_context.getStatement();
        // The column is added as NULL, so existing rows need no value and the ALTER succeeds on a
        // populated table.
        stmt.execute("ALTER TABLE XY_FILE_PROPERTIES ADD SHORT_STRING_VALUE NVARCHAR(400) NULL");
    }

    protected void stepRenameTable(UpgradeContext p_context, SqlTable p_table,
                                   String p_versionPrefix)
        throws SQLException, InstallModelException, NoValueException {

        String l_tableName = p_table.getName();
        String l_truncatedTableName = InstallerUtil.truncateTableName(l_tableName, p_versionPrefix);
        // The truncated name must already be recorded for dropping; otherwise the upgrade stops
        // with InstallModelException before anything is renamed.
        if (!isTableInDropOldList(p_context, l_truncatedTableName)) {
            throw new InstallModelException(
                    "MSSQLGlobalSchemaUpgradeFrom41To42:54",
                    "The table " + l_truncatedTableName +
                    " isn't on the 'old tables to be dropped' list, but it should be."
            );
        }
        // sp_rename is called through the JDBC escape syntax and moves the table from its full
        // name to the truncated one.
        p_context.getStatement().execute("{CALL sp_rename '" + l_tableName + "', '" + l_truncatedTableName + "'}");
    }


    protected void stepRenameIndex(Connection p_dbcon, Statement p_regStmt, SqlTable p_table,
                                   Index p_index, String p_versionPrefix)
        throws SQLException {
        try {
            p_regStmt.execute("{CALL sp_rename '" +
                              p_versionPrefix + p_table.getName() + ".[" + p_index.getName() + "]', " +
                              "'" + p_versionPrefix + p_index.getName() + "', 'INDEX'}");
        }
        catch (SQLException l_sqe) {
            // It's probably already been renamed
            try {
                // Rolls back the failed rename and ignores a failing rollback, so an SQL error
                // here never reaches the caller.
                p_dbcon.rollback();
            }
            catch (SQLException l_sqe2) {
            }
        }
    }

    protected void stepDropIndex(UpgradeContext p_context, SqlTable p_table, Index p_index)
    throws InstallModelException {
        Statement l_stmt = null;
        try {
            l_stmt = p_context.getStatement();
            l_stmt.execute("DROP INDEX " + p_table.getName() + "." + p_index.getName());
        }
        catch (SQLException l_sqe) {
            try {
                // A failed DROP is only rolled back; just a failure of that rollback is reported,
                // as InstallModelException.
                l_stmt.getConnection().rollback();
            }
            catch (SQLException l_se) {
                throw new InstallModelException(
                        "MSSQLGlobalSchemaUpgradeFrom41To42:93", l_se);
            }
        }
    }

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/installer/upgrades/MSSQLGlobalSchemaUpgradeFrom41To42.java,v 1.13 2004/10/01 23:44:45 devuser Exp $");


}
