package com.bridelin.webdav.dasl.api.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Vector;

/** A data access object for temp table SQL
*/
public class DaslStatementSql
{
    public DaslStatementSql()
    {
    }

	/** Get a new instance to be used by temp table access
	 *	@return New DaslStatement Sql Object
	 */
    public DaslStatementSql getNewInstance()
    {
        return new DaslStatementSql();
    }

	/** Begin an array insert to the given temp table
	 *
	 *	@param p_tempTableName String with the SQL table name
	 *	@param p_dbcon JDBCConnection to use
	 *  @throws InternalException on error
	 */
    public void beginArrayInsert(String p_tempTableName, JDBCConnection p_dbcon) throws InternalException
    {
        m_dbcon = p_dbcon;
        m_count = 0;
        try {
            // The three placeholders bind query ID, virtual server and entry name by position, so
            // the temp table's columns must be in that order. The table name cannot be a bind and
            // is joined into the SQL text.
            m_stmt = m_dbcon.prepareStatement("INSERT INTO " + p_tempTableName + " VALUES (?,?,?) ");
        }
        catch (SQLException l_sqe) {
            throw new InternalException("DaslStatementSql:46", l_sqe);
        }

    }

	/** Insert a row into the current instance
	 *	@param p_queryID the query ID to use for the row. This should be used to correlate with which basicSearch com.bridelin.command
	 *	@param p_virtualServer the virtualServer this command is associated with (Can be 0 if virtualServers are off)
	 *	@param p_entryName The entry to add to the temp table.
	 *  @throws InternalException on error
	 */
    public void insertRow(int p_queryID, int p_virtualServer, String p_entryName) throws InternalException
    {
        if (m_stmt == null) {
            throw new InternalException("DaslStatementSql:54, Statement not initialized. You must call beginArrayInsert before insertRow");
        }
        try {
            m_stmt.setInt(1, p_queryID);
            m_stmt.setInt(2, p_virtualServer);
            ((JDBCPreparedStatement)m_stmt).setUTF8String(3, p_entryName);
            m_stmt.addBatch();
            m_count++;
            // The batch is flushed every ARRAY_BATCH_SIZE rows. For example, 45 rows execute at 20
            // and 40, and the last 5 wait for endArrayInsert.
            if (m_count >= ARRAY_BATCH_SIZE) {
                doInsert();
            }
        }
        catch (SQLException l_sqe) {
            throw new InternalException("DaslStatementSql:58", l_sqe);
        }
    }

	/** Flush all remaining inserts
	 *  @throws InternalException on error
	 */
    public void endArrayInsert() throws InternalException
    {
        try {
            // Skips executeBatch when the last flush left nothing pending, e.g. exactly 40 rows.
            if (m_count > 0) {
                doInsert();
            }
        }
        finally {
            // The statement is closed even if the final flush throws. After this, insertRow fails
            // until beginArrayInsert is called again.
            cleanup();
        }
    }

	/** Close all statements in this instance (Called by endArray and finalize)
	 *  @throws InternalException on error
     */
    public void cleanup() throws InternalException
    {
        try {
            if (m_stmt != null) {
                m_stmt.close();
                // Nulled so a later cleanup from finalize does not close the statement twice.
                m_stmt = null;
            }
        }
        catch (SQLException l_sqe) {
            throw new InternalException("DaslStatmentSql:79", l_sqe);
        }
    }

	/** Build the container basicSearch SQL
	 *  @param p_canUseJoin true if we can use a join for the temp table
	 *  @param p_from StringBuffer holding the FROM clause, the temp table join is appended to it
	 *  @param p_where WHERE clause with the temp table info
	 *  @param p_whereBinds Vector of additional binds needed by the statement
	 *  @param p_queryID The queryID for this statement i.e. this objects search ID
	 *	@param p_tempTableName this is the current temp table to search this command
	 */
    public void buildContainsSql(boolean p_canUseJoin, StringBuffer p_from, StringBuffer p_where,
                                 Vector p_whereBinds,
                                 int p_queryID, String p_tempTableName)
    {
        // Each query ID gets its own alias, so several temp table conditions in one statement stay
        // distinct; query 7 gives XTEMP7.
        String l_tempAlias = "XTEMP"+p_queryID;
        //add the join condition and appropriate binds
        if ( p_canUseJoin )
        {
            p_from.append( " JOIN "+p_tempTableName+ " " +l_tempAlias + " " );
            p_from.append( " ON (XU.FULL_PATH = "+l_tempAlias+".FULL_PATH " );
            p_from.append( "AND XU.VIRTUAL_SERVER = "+l_tempAlias+".VIRTUAL_SERVER )" );
            // Both branches add exactly one "?" and one bind. Callers must keep p_whereBinds in
            // the same order as the placeholders in p_where.
            p_where.append( l_tempAlias+".QUERY_ID = ? " );
            p_whereBinds.addElement( new Integer(p_queryID) );
        }
        else
        {
            p_where.append("XU.FILE_ID IN (SELECT FILE_ID FROM XYF_URLS XU2, "+ p_tempTableName+" "+l_tempAlias+" WHERE XU2.FULL_PATH = "+l_tempAlias+".FULL_PATH " );
            p_where.append("AND XU2.VIRTUAL_SERVER = "+l_tempAlias+".VIRTUAL_SERVER AND "+l_tempAlias+".QUERY_ID = ? ) " );
            p_whereBinds.addElement( new Integer(p_queryID) );
        }
    }

    /** Insert the current statement in the batch into the DB
     */
    protected void doInsert() throws InternalException
    {
        try {
            m_stmt.executeBatch();
            // The count is only reset on success. After a failed executeBatch it still counts the
            // rows that were not inserted.
            m_count = 0;
        }
        catch (SQLException l_se) {
            throw new InternalException("DaslStatementSql:10", l_se);
        }
    }

    protected void finalize()
    {
        try {
            cleanup();
        }
        catch (InternalException l_ie) {
        }
    }

    protected JDBCConnection m_dbcon;
    protected PreparedStatement m_stmt;
    protected int m_count;
    protected static final int ARRAY_BATCH_SIZE = 20;

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/dasl/api/sql/DaslStatementSql.java,v 42.5 2004/12/28 20:39:38 user1 Exp $");
}
