/*
 * Holds the Oracle versions of steps in the 4.0 to 4.1 docstore upgrade. Tables are refilled from
 * their prefixed old copies, with TRANSLATE used to carry UTF-8 string columns into the national
 * character set. VER_COMMENT is converted to NVARCHAR2 by way of a temporary column. Properties in
 * the custom web UI namespace are moved to a fixed id. The steps also build a filtered statement
 * for custom properties and create a global temporary search table. Both escape steps are empty
 * here, and only the namespace lookups bind strings as NCHAR.
 */
package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.StringColumn;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.storageServer.api.installer.InstallModelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.jdbc.OraclePreparedStatement;

public class OracleDocstoreUpgradeFrom40To41
    extends DocstoreUpgradeFrom40To41 {

    public OracleDocstoreUpgradeFrom40To41(ProgressAnnouncer p_announcer) {

        super(p_announcer);

    }

    /**
     * Creates the upgrade restart table; a failure is rolled back and ignored.
     */
    protected void step10(Statement p_regStmt, Connection p_filesDBCon)
        throws SQLException {


        // Any SQLException, such as the table already existing, is rolled back and ignored, so the
        // step can be run again.
        try {
            p_regStmt.execute(
                "CREATE TABLE V400_UPGRADE_RESTART (STEP VARCHAR2(100))");
            p_filesDBCon.commit();
        }
        catch (SQLException l_se) {

            p_filesDBCon.rollback();
        }

    }

    /**
     * Renames the index by prefixing its name with the version prefix.
     */
    protected void stepRenameIndex(Connection p_dbcon, Statement p_regStmt, SqlTable p_table,
                                   Index p_index, String p_versionPrefix)
        throws SQLException {

        try {
            // With prefix V400_ and index XYF_A_U1 this runs ALTER INDEX XYF_A_U1 RENAME TO
            // V400_XYF_A_U1.
            p_regStmt.execute("ALTER INDEX " + p_index.getName() + " RENAME TO " +
                              p_versionPrefix + p_index.getName());

        }
        catch (SQLException l_sqe) {
            // It's probably already been renamed
            try {
                // A failed rename is rolled back, and a failing rollback is ignored too, so SQL
                // errors never leave this method.
                p_dbcon.rollback();
            }
            catch (SQLException l_sqe2) {
            }
        }
    }

    protected void stepRepopulateTable(Connection p_dbcon, Statement p_regStmt,
                                       SqlTable p_table, String p_versionPrefix)
        throws SQLException {
        StringBuffer l_sql = new StringBuffer("INSERT INTO ");
        l_sql.append(p_table.getName());
        l_sql.append(" (");
        StringBuffer l_valuesSql = new StringBuffer();
        // One column array feeds both the INSERT list and the SELECT list, so the column positions
        // line up.
        Column[] l_columns = p_table.getColumns(4, 1, 1);
        // Iterate through the columns.  Add a comma to ALL but the LAST column name.
        for (int i = 0; i < l_columns.length; i++) {
            l_sql.append(l_columns[i].getName());
            if ((i + 1) < l_columns.length) {
                l_sql.append(",");
            }
        }


        l_sql.append(") SELECT ");

        boolean l_isUTF8 = false;
        for (int i = 0; i < l_columns.length; i++) {
            // The flag is reset for each column so a TRANSLATE wrapper never carries over to the
            // next one; a UTF-8 column NAME becomes TRANSLATE(NAME USING NCHAR_CS).
            l_isUTF8 = false;
            // Wrap UTF-8 string columns in TRANSLATE(... USING NCHAR_CS)
            if (l_columns[i] instanceof StringColumn) {
                if (((StringColumn)l_columns[i]).isUTF8()) {
                    l_isUTF8 = true;
                    l_sql.append("TRANSLATE(");
                }
            }
            l_sql.append(l_columns[i].getName());
            if (l_isUTF8) {
                l_sql.append(" USING NCHAR_CS)");
            }
            if ((i + 1) < l_columns.length) {
                l_sql.append(",");
            }
        }
        // add the from clause
        l_sql.append(" FROM ");
        // Rows come from the table named by InstallerUtil.truncateTableName for this table and
        // prefix.
        l_sql.append(InstallerUtil.truncateTableName(p_table.getName(),
            p_versionPrefix));

            // Runs without a commit, so the caller decides when the copy is committed.
            p_regStmt.execute(l_sql.toString());
    }

    /**
     * No escaping is done in this Oracle implementation, and the same holds for the primary-key
     * variant below.
     */
    protected void stepEscapeColumnValue(Connection p_dbcon, Statement p_regStmt,
                                         SqlTable p_table, Column p_column) throws SQLException {

    }

    protected void stepEscapeColumnWithPrimaryKey(Connection p_dbcon, Statement p_regStmt,
                                        SqlTable p_table, Column p_column, Column p_primaryColumn)
        throws SQLException {

    }



    /**
     * Converts VER_COMMENT to NVARCHAR2 by copying the values through a
     * temporary column.
     */
    protected void stepUpgradeXYFFileVersions(Connection p_filesDBCon,
        PreparedStatement p_stmt, ResultSet p_rset) throws SQLException {

        int l_rows = 0;
        // The caller's statement is not used; the parameter only holds each statement prepared
        // here, so the finally block can close the last one.
        p_stmt = null;
        try {

        p_stmt = p_filesDBCon.prepareStatement(
            "ALTER TABLE XYF_FILE_VERSIONS ADD VER_COMMENT_OLD NVARCHAR2(2000)");
        p_stmt.execute();
        p_stmt.close();

        // Converted values are parked in VER_COMMENT_OLD and the originals set to NULL, so
        // VER_COMMENT holds no data when its type is changed below.
        p_stmt = p_filesDBCon.prepareStatement(
            "UPDATE XYF_FILE_VERSIONS SET VER_COMMENT_OLD = TRANSLATE(VER_COMMENT USING NCHAR_CS), "
            + "VER_COMMENT = NULL WHERE VER_COMMENT IS NOT NULL");
        l_rows = p_stmt.executeUpdate();
        p_stmt.close();

        p_filesDBCon.commit();

        p_stmt = p_filesDBCon.prepareStatement(
            "ALTER TABLE XYF_FILE_VERSIONS MODIFY VER_COMMENT NVARCHAR2(2000)");
        p_stmt.execute();
        p_stmt.close();

        // The copy back runs only if some row had a comment; the temporary column is dropped
        // either way.
        if (l_rows != 0) {

            p_stmt = p_filesDBCon.prepareStatement(
                "UPDATE XYF_FILE_VERSIONS SET VER_COMMENT = VER_COMMENT_OLD, "
                + "VER_COMMENT_OLD = NULL WHERE VER_COMMENT_OLD IS NOT NULL");
            p_stmt.executeUpdate();
            p_stmt.close();

            p_filesDBCon.commit();

        }

        p_stmt = p_filesDBCon.prepareStatement(
            "ALTER TABLE XYF_FILE_VERSIONS DROP COLUMN VER_COMMENT_OLD");
        p_stmt.execute();
        p_stmt.close();
        }
        finally {
            if (p_stmt != null) {
                p_stmt.close();
            }
        }

    }


    protected String getWebuiCustomNamespaceName() {
        return "http://www.bridelin.com/namespaces/custom/";
    }

    protected void stepMakeWebuiNamespaceConstant(Connection p_db, Statement p_stmt) throws SQLException {

        OraclePreparedStatement l_ps = null;
        ResultSet l_rs = null;

        try {

            l_ps = (OraclePreparedStatement) p_db.prepareStatement(
                "SELECT NAMESPACE_ID FROM XYF_NAMESPACES WHERE NAMESPACE_NAME = ? ");
            // The namespace name is bound as NCHAR so the comparison is made in the national
            // character set.
            l_ps.setFormOfUse(1, OraclePreparedStatement.FORM_NCHAR);
            l_ps.setString(1, this.getWebuiCustomNamespaceName());
            l_rs = l_ps.executeQuery();

            // If the custom namespace is absent nothing changes. Otherwise its properties move to
            // the fixed id -4 before the namespace row is deleted, so no property is left pointing
            // at a deleted id.
            if (l_rs.next()) {

                int l_id = l_rs.getInt(1);

                // Closed early so l_ps can be reused; closing them again in finally does no harm.
                l_rs.close();
                l_ps.close();

                l_ps = (OraclePreparedStatement) p_db.prepareStatement(
                    "UPDATE XYF_FILE_PROPERTIES SET PROPERTY_NAMESPACE_ID = ? " +
                    " WHERE PROPERTY_NAMESPACE_ID = ? ");

                l_ps.setInt(1, -4);
                l_ps.setInt(2, l_id);
                l_ps.executeUpdate();
                l_ps.close();

                l_ps = (OraclePreparedStatement) p_db.prepareStatement(
                    "DELETE FROM XYF_NAMESPACES WHERE NAMESPACE_ID = ? ");
                l_ps.setFormOfUse(1, OraclePreparedStatement.FORM_NCHAR);
                l_ps.setInt(1, l_id);
                l_ps.executeUpdate();

            }

        }
        finally {

            if (l_rs != null) {
                l_rs.close();
            }
            if (l_ps != null) {
                l_ps.close();
            }

        }


    }

    /**
     * Prepares the given statement with a WHERE clause selecting custom
     * properties, binding the string parameters as NCHAR.
     */
    protected PreparedStatement bindCustomPropWhere(Connection p_db, String p_stmt)
        throws SQLException {

        OraclePreparedStatement l_ps = (OraclePreparedStatement) p_db.prepareStatement(
            p_stmt + " WHERE PROPERTY_NAMESPACE_ID = ? AND " +
            "PROPERTY_NAME NOT LIKE ? AND " +
            "PROPERTY_NAME <> ? AND " +
            "PROPERTY_NAME NOT LIKE ? AND " +
            "PROPERTY_NAME NOT LIKE ? AND " +
            "PROPERTY_NAME NOT LIKE ? ");
        // Keeps namespace -1 properties except those matching the patterns. In LIKE, % matches any
        // run of characters and _ any single one, so xy_search_% also matches other characters
        // where its underscores stand.
        l_ps.setInt(1, -1);
        l_ps.setFormOfUse(2, OraclePreparedStatement.FORM_NCHAR);
        l_ps.setString(2, "sharefroms%");
        l_ps.setFormOfUse(3, OraclePreparedStatement.FORM_NCHAR);
        l_ps.setString(3, "lastsearch");
        l_ps.setFormOfUse(4, OraclePreparedStatement.FORM_NCHAR);
        l_ps.setString(4, "xy_search_%");
        l_ps.setFormOfUse(5, OraclePreparedStatement.FORM_NCHAR);
        l_ps.setString(5, "sort%");
        l_ps.setFormOfUse(6, OraclePreparedStatement.FORM_NCHAR);
        l_ps.setString(6, "selectedPortalDirectory%");
        // The caller owns the returned statement and must close it; the WHERE clause is appended
        // to whatever SQL prefix is passed, e.g. DELETE FROM T.
        return l_ps;

    }

    protected void stepCreateTempSearchTable(Connection p_filesDBCon, Statement p_regStmt,
        ResultSet p_rset, Connection p_bridelinDBCon) throws InstallModelException, SQLException {

        doProtectedDrop(p_regStmt, p_filesDBCon, "DROP TABLE XYF_FULL_TEXT_SEARCH_TEMP");


        // In a global temporary table each session sees only its own rows, and ON COMMIT DELETE
        // ROWS empties them at every commit.
        String l_sql =
            "CREATE GLOBAL TEMPORARY TABLE XYF_FULL_TEXT_SEARCH_TEMP "
            +
            "(QUERY_ID               NUMBER          NOT NULL, " +
            " VIRTUAL_SERVER         NUMBER          NOT NULL, " +
            " FULL_PATH              NVARCHAR2(2000) NOT NULL ) " +
            "ON COMMIT DELETE ROWS";

        PreparedStatement l_pstmt = p_filesDBCon.prepareStatement(l_sql);
        try {
            l_pstmt.execute();
        }
        finally {
            // Closed even when the CREATE fails.
            l_pstmt.close();
        }

    }


    private static final String RCSVersion = ClassVersionCache.addClass(
        "$Header: /usr/cvs/wfs42/com/bridelin/installer/upgrades/OracleDocstoreUpgradeFrom40To41.java,v 1.3 2004/05/16 20:07:39 builduser Exp $");

}
