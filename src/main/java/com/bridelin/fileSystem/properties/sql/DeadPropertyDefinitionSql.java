/*
 * Runs JDBC statements against the XY_PROPERTY_DEFINITIONS table. The lookup methods hand their
 * open statement and result set to p_dbcon.getJDBCResultSet and do not close them on success. The
 * write methods close their statement in a finally block. Boolean flags are stored as the strings
 * "Y" or "N" through setBoolean, which the IS_INDEXED = 'Y' filter in getAllIndexedProperties
 * relies on. Every SQLException is rethrown as InternalException.
 */
package com.bridelin.fileSystem.properties.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSet;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DeadPropertyDefinitionSql
{
    /**
     * The trailing space is required because the callers append their WHERE clause directly to
     * this string.
     */
    private static final String SELECT_SQL =
    "SELECT ID, NAMESPACE_ID, PROPERTY_NAME, DATATYPE, IS_VERSIONED, IS_READABLE, IS_WRITEABLE, CASE_SENSITIVE, "
    +"IS_INDEXED, COLUMN_INDEX "
    +"FROM XY_PROPERTY_DEFINITIONS ";


    /**
     * finds a dead-property definition from its namespace and property name
     */
    public JDBCResultSet findFromName(JDBCConnection p_dbcon, int p_namespaceID, String p_propertyName) throws InternalException
    {
        PreparedStatement l_stmt=null;
        ResultSet l_rset=null;
        try {
            // The property name is bound with setUTF8String, which works only when
            // prepareStatement returns a JDBCPreparedStatement, because the cast fails otherwise.
            String l_sql=SELECT_SQL + "WHERE NAMESPACE_ID = ? AND PROPERTY_NAME = ? ";
            l_stmt=p_dbcon.prepareStatement(l_sql);
            l_stmt.setInt(1, p_namespaceID);
            ((JDBCPreparedStatement)l_stmt).setUTF8String(2, p_propertyName);
            l_rset=l_stmt.executeQuery();
            // On success the statement and result set stay open, and their ownership passes to the
            // returned JDBCResultSet.
            return p_dbcon.getJDBCResultSet(l_stmt, l_rset);
        } catch(SQLException l_sqe) {
            // On failure, whichever resources were opened are closed here. Errors while closing
            // are swallowed, so the original SQLException is the one reported.
            try {
                if(l_rset!=null) { l_rset.close(); }
                if(l_stmt!=null) { l_stmt.close(); }
            } catch(SQLException l_sqe2) { }

            throw new InternalException("DeadPropertyDefinitionSql:67", l_sqe);
        }
    }

    public JDBCResultSet findFromID(JDBCConnection p_dbcon, int p_definitionID) throws InternalException
    {
        PreparedStatement l_stmt=null;
        ResultSet l_rset=null;
        try {
            // Relies on the trailing space in SELECT_SQL, which gives "... XY_PROPERTY_DEFINITIONS
            // WHERE ID = ?".
            l_stmt=p_dbcon.prepareStatement(SELECT_SQL + "WHERE ID = ?");
            l_stmt.setInt(1, p_definitionID);
            l_rset=l_stmt.executeQuery();
            return p_dbcon.getJDBCResultSet(l_stmt, l_rset);
        } catch(SQLException l_sqe) {
            try {
                if(l_rset!=null) { l_rset.close(); }
                if(l_stmt!=null) { l_stmt.close(); }
            } catch(SQLException l_sqe2) { }

            throw new InternalException("DeadPropertyDefinitionSql:67", l_sqe);
        }
    }

    /**
     * The ten parameters map in order to the ten listed columns, and p_columnNumber is stored as
     * COLUMN_INDEX. A failure while closing the statement is also wrapped as InternalException.
     */
    public void create(JDBCConnection p_dbcon, int p_definitionID, int p_namespaceID, String p_propertyName, int p_datatype, boolean p_isVersioned, boolean p_isReadable, boolean p_isWriteable, boolean p_caseSensitive, boolean p_isIndexed, int p_columnNumber) throws InternalException
    {
        PreparedStatement l_stmt=null;
        try {
            try {
                l_stmt=p_dbcon.prepareStatement("INSERT INTO XY_PROPERTY_DEFINITIONS (ID, NAMESPACE_ID, PROPERTY_NAME, "
                    +"DATATYPE, IS_VERSIONED, IS_READABLE, IS_WRITEABLE, CASE_SENSITIVE, IS_INDEXED, COLUMN_INDEX) "
                    +"VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
                l_stmt.setInt(1, p_definitionID);
                l_stmt.setInt(2, p_namespaceID);
                ((JDBCPreparedStatement)l_stmt).setUTF8String(3, p_propertyName);
                l_stmt.setInt(4, p_datatype);
                setBoolean(l_stmt, 5, p_isVersioned);
                setBoolean(l_stmt, 6, p_isReadable);
                setBoolean(l_stmt, 7, p_isWriteable);
                setBoolean(l_stmt, 8, p_caseSensitive);
                setBoolean(l_stmt, 9, p_isIndexed);
                l_stmt.setInt(10, p_columnNumber);
                l_stmt.execute();
            } finally {
                if(l_stmt!=null) { l_stmt.close(); l_stmt=null; }
            }
        } catch(SQLException l_sqe) {
            throw new InternalException("DeadPropertyDefinitionSql:130", l_sqe);
        }
    }

    /**
     * The updated row count is ignored, so an unknown p_definitionID changes nothing and raises no
     * error.
     */
    public void setPropertyName(JDBCConnection p_dbcon, int p_definitionID, String p_newPropertyName) throws InternalException
    {
        PreparedStatement l_stmt=null;
        try {
            try {
                l_stmt=p_dbcon.prepareStatement("UPDATE XY_PROPERTY_DEFINITIONS SET PROPERTY_NAME = ? WHERE ID = ?");
                ((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_newPropertyName);
                l_stmt.setInt(2, p_definitionID);
                l_stmt.executeUpdate();
            } finally {
                if(l_stmt!=null) { l_stmt.close(); l_stmt=null; }
            }
        } catch(SQLException l_sqe) {
            throw new InternalException("DeadPropertyDefinitionSql:130", l_sqe);
        }
    }

    public JDBCResultSet getAllIndexedProperties(JDBCConnection p_dbcon) throws InternalException
    {
        PreparedStatement l_stmt=null;
        ResultSet l_rset=null;
        try {
            // Lists the same columns in the same order as SELECT_SQL, and selects only rows whose
            // IS_INDEXED flag was stored as "Y".
            l_stmt=p_dbcon.prepareStatement("SELECT ID, NAMESPACE_ID, PROPERTY_NAME, DATATYPE, IS_VERSIONED, IS_READABLE, IS_WRITEABLE, CASE_SENSITIVE, IS_INDEXED, COLUMN_INDEX FROM XY_PROPERTY_DEFINITIONS WHERE IS_INDEXED = 'Y'");
            l_rset=l_stmt.executeQuery();
            return p_dbcon.getJDBCResultSet(l_stmt, l_rset);
        } catch(SQLException l_sqe) {
            try {
                if(l_rset!=null) { l_rset.close(); }
                if(l_stmt!=null) { l_stmt.close(); }
            } catch(SQLException l_sqe2) { }

            throw new InternalException("DeadPropertyDefinitionSql:67", l_sqe);
        }
    }

    /**
     * Writes true as "Y" and false as "N" rather than using a database boolean type.
     */
    private static void setBoolean(PreparedStatement p_stmt, int p_columnNumber, boolean p_value) throws SQLException
    {
        if(p_value) {
            p_stmt.setString(p_columnNumber, "Y");
        } else {
            p_stmt.setString(p_columnNumber, "N");
        }
    }

   // registers the class version with the version cache
   private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/properties/sql/DeadPropertyDefinitionSql.java,v 42.4 2004/09/14 00:21:25 jdoe Exp $");
}
