/*
 * Maintains the XY_LDAP_SERVERS table, one row per LDAP server keyed by ID, with SSL stored as "Y"
 * or "N" and list order kept in SEQUENCE_NUMBER. The single-row methods each prepare a statement
 * on the caller's JDBCConnection, bind values, run it and close the statement in a finally block.
 * Failures are logged through XSSLog before being passed on as InternalException. dump replaces
 * the whole table: it deletes every row, then calls createLdapServer once per server, numbering
 * them from 1 in array order. getLdapServersFromDB reads them back in that order.
 */
package com.bridelin.storageServer.directoryService.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.storageServer.api.directoryService.LdapServer;
import com.bridelin.storageServer.directoryService.LdapServerImpl;
import com.bridelin.util.XSSLog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Table of LDAP servers.  One row per server.
 * SSL_ENABLED_FLAG can have values of Y or N.
 *
 */
public class LdapServerSql
{

/**
 * p_sequence sets the server's place in the order that getLdapServersFromDB returns. Nothing here
 * checks that the ID or the sequence value is unused.
 */
public void createLdapServer(JDBCConnection p_dbConn,
                             int p_id,
                             String p_server,
                             int p_port,
                             boolean p_ssl,
                             int p_sequence) throws InternalException
    {
    PreparedStatement l_stmt = null;
    try
        {
        try
            {
            String l_sql = "INSERT INTO XY_LDAP_SERVERS " +
                            " (ID, SERVER, PORT, SSL_ENABLED_FLAG, SEQUENCE_NUMBER) " +
                            " VALUES (?,?,?,?,?)";
            // The boolean is stored as a one-letter flag: true becomes "Y", false stays "N".
            String l_sslString = "N";
            if (p_ssl)
                l_sslString = "Y";

            l_stmt = p_dbConn.prepareStatement(l_sql);
            l_stmt.setInt(1, p_id);
            l_stmt.setString(2, p_server);
            l_stmt.setInt(3, p_port);
            l_stmt.setString(4, l_sslString);
            l_stmt.setInt(5, p_sequence);
            l_stmt.executeUpdate();
            }

        finally
            {
            if (l_stmt != null)
                {
                l_stmt.close();
                l_stmt = null;
                }
            }
        }
    catch (Exception l_ex)
        {
        XSSLog.logException(XSSLog.BRIDELIN_USER_ERROR, "LdapServerSql.createLdapServer():92", l_ex);
        // An InternalException is rethrown as it is. Any other exception, such as an SQLException
        // from the insert or from the close, is wrapped in a new one.
        if (l_ex instanceof InternalException)
            throw (InternalException)l_ex;
        throw new InternalException("LdapServerSql.createLdapServer():93", l_ex);
        }
    }


public void modifyLdapServer(JDBCConnection p_dbConn,
                             int p_id,
                             String p_server,
                             int p_port,
                             boolean p_ssl,
                             int p_sequence) throws InternalException
    {
    PreparedStatement l_stmt = null;
    try
        {
        try
            {
            // Traces every argument before any database work, so the values appear in the log even
            // when the update then fails.
            XSSLog.log(XSSLog.BRIDELIN_USER_TRACE,
                       "LdapServerSql.modifyLdapServer():117",
                        " p_id: " + p_id +
                        " p_server: " + p_server +
                        " port: " + p_port +
                        " ssl: " + p_ssl +
                        " sequence: " + p_sequence);

            // Matches on ID only. An ID with no row updates nothing and raises no error.
            String l_sql = "UPDATE XY_LDAP_SERVERS SET " +
                        "  SERVER = ?, " +
                        " PORT = ?, " +
                        " SSL_ENABLED_FLAG = ?, " +
                        " SEQUENCE_NUMBER	= ? " +
                        " WHERE ID = ?";
            String l_sslString = "N";
            if (p_ssl)
                l_sslString = "Y";

            l_stmt = p_dbConn.prepareStatement(l_sql);

            // The 5th parameter is the id of the record to update.
            l_stmt.setString(1, p_server);
            l_stmt.setInt(2, p_port);
            l_stmt.setString(3, l_sslString);
            l_stmt.setInt(4, p_sequence);
            l_stmt.setInt(5, p_id);
            l_stmt.executeUpdate();
            }

        finally
            {
            if (l_stmt != null)
                {
                l_stmt.close();
                l_stmt = null;
                }
            }
        }
    catch (Exception l_ex)
        {
        // Unlike createLdapServer, every exception here, InternalException included, is logged and
        // then wrapped in a new InternalException.
        XSSLog.logException(XSSLog.BRIDELIN_USER_ERROR, "LdapServerSql.modifyLdapServer():134", l_ex);
        throw new InternalException("LdapServerSql.modifyLdapServer():158", l_ex);
        }
    }



/**
 *  Delete an LdapServer
 */
public void deleteLdapServer (JDBCConnection p_dbConn, int p_id) throws InternalException
    {
    PreparedStatement l_stmt = null;

    try
        {
        try
            {
            // Deleting an ID that has no row changes nothing and is not reported.
            String l_sql = "DELETE FROM XY_LDAP_SERVERS " +
                            " WHERE ID = ?";

            l_stmt = p_dbConn.prepareStatement(l_sql);
            l_stmt.setInt(1, p_id);
            l_stmt.executeUpdate();
            }

        finally
            {
            if (l_stmt != null)
                {
                l_stmt.close();
                l_stmt = null;
                }
            }
        }
    catch (Exception l_ex)
        {
        XSSLog.logException(XSSLog.BRIDELIN_USER_ERROR, "LdapServerSql.deleteLdapServer():217", l_ex);
        throw new InternalException("LdapServerSql.deleteLdapServer():214", l_ex);
        }
    }

/**
 * Returns a JDBCResultSet with the list of current LDAP servers.  Each row in the resulting
 * JDBCResultSet contains with the following information :
 *
 *  <b>Row Contents</b><br>
 *  <li>ID   				(int)
 *  <li>SERVER   			(String)
 *  <li>PORT 				(int)
 *  <li>SSL_ENABLED_FLAG	(String Y or N)
 *  <li> SEQUENCE_NUMBER   (int)
 *
 *  The SEQUENCE_NUMBER column can have values from 1..n.
 *
 * @param p_dbConn Database connection to be used for this operation
 * @return  JDBCResultSet with current LDAP servers
 * @exception InternalException When an internal error occurs
*/
public JDBCResultSet getLdapServersFromDB(JDBCConnection p_dbConn) throws InternalException
	{
	PreparedStatement l_stmt = null;
	ResultSet l_rset = null;
    JDBCResultSet l_jdbcRset = null;

	try
        {
        // Rows are ordered by SEQUENCE_NUMBER, which dump assigns as 1..n. On success the
        // statement and result set stay open inside the returned wrapper. They are closed here
        // only when an SQLException occurs, and any error from closing is ignored.
        String l_sql = "SELECT ID, SERVER, PORT, " +
                        "SSL_ENABLED_FLAG, SEQUENCE_NUMBER " +
                        "FROM XY_LDAP_SERVERS" +
                        " ORDER BY SEQUENCE_NUMBER";

        l_stmt = p_dbConn.prepareStatement(l_sql);
        l_rset = l_stmt.executeQuery();

        l_jdbcRset = p_dbConn.getJDBCResultSet(l_stmt, l_rset);
        return l_jdbcRset;
		}
	catch (SQLException l_sqlEx)
		{
        try
            {
            if (l_rset != null)
                {
                l_rset.close();
                l_rset = null;
                }

            if (l_stmt != null)
                {
                l_stmt.close();
                l_stmt = null;
                }
            }
        catch (SQLException l_sqlEx2)
            {
            // do nothing.  it's a close.
            }
		throw new InternalException("LdapServerSql.getServersFromDB():86", l_sqlEx);
		}
	}


/**
 * Delete all servers and recreate them
 */
public void dump (LdapServer[] p_newServersInOrder, JDBCConnection p_dbConn)
    throws InternalException
    {
    PreparedStatement l_stmt = null;
    String l_sql;
    try
        {
        //Delete all the existing rows
        try
            {
            // Empties the table before any insert. An empty array therefore leaves no servers, and
            // a null array fails only after this delete has already run.
            l_sql = "DELETE FROM XY_LDAP_SERVERS";
            l_stmt = p_dbConn.prepareStatement(l_sql);
            l_stmt.executeUpdate();
            }
        finally
            {
            if (l_stmt != null)
                {
                l_stmt.close();
                l_stmt = null;
                }
            }
        }
    catch (Exception l_ex)
        {
        XSSLog.logException(XSSLog.BRIDELIN_USER_ERROR, "LdapServerSql.deleteLdapServer():227", l_ex);
        throw new InternalException("LdapServerSql.deleteLdapServer():228", l_ex);
        }

    // Recreate them
    int l_sequenceNumber =1;
    // Each element must be an LdapServerImpl for the ID cast. Sequence numbers follow array
    // position, so three servers are stored as 1, 2 and 3. This method neither commits nor rolls
    // back, so if one insert throws, the rows already deleted and inserted are not restored here.
    for (int i = 0; i < p_newServersInOrder.length; i++)
        {
        createLdapServer(
                        p_dbConn,
                        ((LdapServerImpl)p_newServersInOrder[i]).getID(),
                        p_newServersInOrder[i].getName(),
                        p_newServersInOrder[i].getPort(),
                        p_newServersInOrder[i].isSSL(),
                        l_sequenceNumber);
        l_sequenceNumber++;
        }
    }

private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/directoryService/sql/LdapServerSql.java,v 1.3 2004/07/13 23:07:41 builduser Exp $");

}
