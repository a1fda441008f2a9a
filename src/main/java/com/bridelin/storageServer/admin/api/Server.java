package com.bridelin.storageServer.admin.api;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.InternalAdminUtil;
import com.bridelin.storageServer.admin.ServerRequest;
import com.bridelin.storageServer.admin.ServerResponse;
import com.bridelin.storageServer.admin.sql.ServerSql;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.api.ServletUtil;

import java.sql.Timestamp;
import java.util.Vector;

/**
 *  This class represents a Bridelin Storage Server.  Each storage server makes registration information available
 *  in the database.  The class provides utilities to
 *  retrieve information about the servers available, and to send registered servers commands.
 *  <p><font color="#FF0000"><i>NOT FOR EXTERNAL USE</i></font>
 *
 * 
 */
public class Server
{
    /* ------------ Constants ------------ */

    /** Status code indicating that the server status is not known */
    public static final int UNKNOWN = 0;

    /** Status code indicating that the server is up and responding to ping messages */
    public static final int LIVE = 1;

    /** Status code indicating that the server is in the server table but is not responding */
    public static final int NOT_RESPONDING = 2;

    /** Status code indicating the server has not registered for over a day and is not responding */
    public static final int TIMED_OUT = 3;

    /* ------------ Public Methods ------------ */

    /**
     *  Find a registered server.
     *
     *  @param p_ipAddress IP Address of server to find
     *  @param p_adminPort Port number to identify admin server
     *  @param p_context Context of user
     *  @return Server object (or null if specified server could not be found)
     *  @exception BridelinException error communicating with SQL
     */
    public static Server findServer(String p_ipAddress, int p_adminPort,
                                    Context p_context)
        throws BridelinException
    {
        try
        {
            // lookup the server in the registration table
            JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
            ServerSql l_serverSql =
                    (ServerSql) l_dbcon.sqlClassLookup(m_className);

            JDBCResultSet l_rset = null;
            try
            {
                // get the data from the database
                l_rset = l_serverSql.find(l_dbcon, p_ipAddress, p_adminPort);
                if (l_rset.next())
                {
                    // Columns are 1 IP address, 2 admin port, 3 server group name, 4 last
                    // registration time. A new object starts with UNKNOWN status.
                    return new Server(l_rset.getString( 1), l_rset.getInt(2),
                                              l_rset.getString( 3),l_rset.getTimestamp(4));
                }
                else
                {
                    // No matching registration row gives null, not an exception.
                    return null;
                }
            }
            finally
            {
                // Closing in finally releases the result set on both the found and the not-found
                // return paths.
                if (l_rset != null)
                {
                    l_rset.close();
                }
            }
        }
        catch (InternalException l_ie)
        {
            throw new StorageServerException("Server:30", l_ie, p_context);
        }
    }

    /**
     *  Get the server IP address
     *
     *  @return IP Address
     */
    public String getIpAddress() 	{ return m_ipAddress; }

    /**
     *  Get the registration port number
     *
     *  @return port #
     */
    public int getPort() 			{ return m_port; }

    /**
     *  Return the status of the specified server.  While the status is UNKNOWN, the server
     *  is sent a "ping" request and the status becomes LIVE, NOT_RESPONDING or TIMED_OUT. <br>
     *
     *  @param p_context user's context
     *  @return current status of the server (from constants in this class)
     *  @exception BridelinException error communicating with the server
     */
    public int getServerStatus(Context p_context)
        throws BridelinException
    {
        try
        {
            // The status is computed only once per object. After the first call it is never
            // UNKNOWN again, so later calls return the cached value without pinging. Fresh objects
            // from findServer or getServers are needed to check again.
            if (m_status == UNKNOWN)
            {
                // ping the server with the "ping" request
                ServerRequest l_req = new ServerRequest("ping");
                ServerResponse l_resp = l_req.sendRequest(this);
                if (l_resp.isErrored() == ServerResponse.ERROR)
                {
                    // check the last register time against the current time
                     // if it is over 24 hours, status should be TIMED_OUT
                     long l_currentTimeSecs =  ServletUtil.getGMT().getTime()/1000;
                     long l_lastRegisterTimeSecs = m_lastRegisterTime.getTime()/1000;
                     // A failed ping becomes TIMED_OUT only when the last registration is more
                     // than 24 * 60 * 60 = 86400 seconds old, compared in whole seconds. For
                     // example, registered at 1,000,000 s and now 1,086,401 s gives TIMED_OUT. Now
                     // 1,086,400 s is not strictly later, so it gives NOT_RESPONDING.
                     if ((l_lastRegisterTimeSecs + (24 * 60 * 60)) < l_currentTimeSecs)
                     {
                         m_status = TIMED_OUT;
                     }
                     else
                     {
                         m_status = NOT_RESPONDING;
                     }

                }
                else
                {
                    // Any response not flagged ERROR counts as LIVE.
                    m_status = LIVE;
                }
            }
            return m_status;
        }
        catch (InternalException l_ie)
        {
            throw new StorageServerException("Server:20", l_ie, p_context);
        }
    }

    /**
     *  Return the ServerGroup of this Server from the database.
     *
     *  @return ServerGroup object of ServerGroup this Server is in
     *  @exception StorageServerException if a problem occurs retrieving the ServerGroup object for this Server
     */
    public ServerGroup getServerGroupOfServer(Context p_context)
        throws BridelinException
    {
        try
        {
            return ServerGroup.find(m_serverGroup,p_context);
        }
        catch (BridelinException l_xe)
        {
            // A StorageServerException passes through unchanged, and any other BridelinException is
            // wrapped as "Server:194". A group no longer in the database yields null.
            if(l_xe instanceof StorageServerException)
            {
                throw (StorageServerException)l_xe;
            }
            throw new StorageServerException("Server:194",l_xe,p_context);
        }
    }

    /**
     *  Return the server statistics.
     * 
     *  @param p_context the session context
     *  @return statistics
     */
    public String getServerStatistics( Context p_context )
        throws BridelinException
    {
        // Uses the default language for the fallback message.
        return getServerStatistics(Parameters.getDefaultLanguage(), p_context);
    }

    /**
     *  Return the server statistics.
     *
     *  @param p_languageCode the language to use for any error messages
     *  @param p_context the session context
     *  @return statistics
     */
    public String getServerStatistics(String p_languageCode, Context p_context)
        throws BridelinException
    {
        try
        {
            // setup the request
            ServerRequest l_request = new ServerRequest("statistics");
            l_request.setNameValue("language",p_languageCode);

            // send/receive the command
            Server l_target = Server.findServer(
                m_ipAddress, m_port, p_context);
            // The target is looked up again by IP address and port, so the request uses the
            // registration currently in the database rather than this object.
            ServerResponse l_response = l_request.sendRequest(l_target);

            // A missing or errored response gives a translated "no statistics" string instead of
            // an exception.
            if (l_response != null && (l_response.isErrored() != ServerResponse.ERROR))
            {
                return (String)l_response.getNameValuePairs().get("statistics");
            }
            else
            {
                return InternalAdminUtil.translateAdminString(p_languageCode,
                                                              "STATISTICS_NONE_FROM_SERVER");
            }
        }
        catch (InternalException l_ie)
        {
            throw new StorageServerException("Server:30", l_ie, p_context);
        }
    }

    /**
     *  Get all the registered servers
     *
     *  @param  p_context the session context
     *  @return Server[] array of registered servers
     *  @exception BridelinException error getting servers
     */
    public static Server[] getServers(Context p_context)
        throws BridelinException
    {
        // get the vector of servers
        Vector l_serverVector = getAllServersVector(p_context);

        // put it in an array.
        Server[] l_serverArray = new Server[l_serverVector.size()];
        // Returns every registered server without pinging. An empty table gives a zero-length
        // array.
        l_serverVector.copyInto(l_serverArray);
        return l_serverArray;
    }

    /**
     *  Get the registered servers that have not timed out.  Each server is pinged;
     *  servers that have timed out (not responding and not registered for more
     *  than 24 hours) are removed from the registration table and left out of the result.
     *
     *  @param  p_context the session context
     *  @return Server[] array of registered servers (can be zero length array if no servers are in the table)
     *  @exception BridelinException error getting servers
     */
    public static Server[] getAllLiveServers(Context p_context)
        throws BridelinException
    {
        // get the vector of servers
        Vector l_servers = getAllServersVector(p_context);

        // iterate over the array, pinging each server and removing those that have timed out
        int j = 0;
        // Every server in the list is a fresh object with UNKNOWN status, so each call pings all
        // of them.
        while (j < l_servers.size())
        {
             Server l_server = (Server)l_servers.get(j);

             // Timed-out servers are deleted from the registration table as a side effect, not
             // just left out of the result.
             if (l_server.getServerStatus(p_context) == TIMED_OUT)
             {
                 // if the server has timed out, remove the entry from
                 // the table
                 Server.deleteServer(l_server.getIpAddress(), l_server.getPort(), p_context);
                 // Removing shifts later entries down one place, so j stays put to examine the
                 // element that moved into slot j. j advances only when nothing was removed.
                 l_servers.remove(j);
             }
             else
             {
                j++;
             }
        }


        // put it in an array.
        Server[] l_serverArray = new Server[l_servers.size()];
        l_servers.copyInto(l_serverArray);
        return l_serverArray;

    }

    /**
     *  Delete the specified entry from the server registration table.
     *
     *  @param p_ipAddress Server ipAddress
     *  @param p_port server admin port (identifies server)
     *  @param p_context the session context
     *  @exception BridelinException error deleting server
     */
    public static void deleteServer(String p_ipAddress, int p_port,
                                    Context p_context)
        throws BridelinException
    {
        try
        {
            // lookup the server in the registration table
            JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
            ServerSql l_serverSql =
                    (ServerSql) l_dbcon.sqlClassLookup(m_className);

            // hit the database
            l_serverSql.removeServer(l_dbcon, p_ipAddress, p_port);
        }
        catch (InternalException l_ie)
        {
            throw new StorageServerException("Server:10", l_ie, p_context);
        }
    }

    /**
     *  <code>equals()</code> method override.
     *
     *  @param p_obj Other object to compare for equality
     *  @return true if the two Servers are equal
     */
    public boolean equals(Object p_obj)
    {
        if (this == p_obj) return true;
        if (p_obj == null) return false;
        // Requires the exact same class. Identity is IP address plus admin port; server group,
        // registration time and status are ignored.
        if (p_obj.getClass() != this.getClass()) return false;
        Server p_server = (Server) p_obj;
        return ( p_server.getIpAddress().equals(this.getIpAddress()) &&
                 (p_server.getPort() == this.getPort()) );
    }

    /**
     * <code>hashCode()</code> method override.
     *
     * @return hash code (sum of IP address + port)
     */
    public int hashCode()
    {
        // Consistent with equals, because servers with the same IP address and port give the same
        // sum. Overflow simply wraps.
        return getIpAddress().hashCode() + getPort();
    }

    /* ------------ Internal Methods ------------ */

    /**
     *  Constructor.
     * 
     *  @param p_ipAddress the server IP address
     *  @param p_adminPort the server admin port #
     *  @param p_serverGroup ServerGroup this server was registered as
     *  @param p_lastRegisterTime Timestamp of the last time the server sent a registration request
     */
    private Server(String p_ipAddress, int p_adminPort,String p_serverGroup,Timestamp p_lastRegisterTime)
    {
        m_ipAddress = p_ipAddress;
        m_port = p_adminPort;
        m_serverGroup = p_serverGroup;
        m_lastRegisterTime = p_lastRegisterTime;
        // Starting at UNKNOWN makes the first getServerStatus call send a ping.
        m_status = UNKNOWN;
    }

    /**
     *  Internal method.  Returns a vector of registered servers.
     *
     *  @param p_context DatabaseContext of user
     *  @return Vector of registered servers
     */
    private static Vector getAllServersVector(Context p_context)
        throws StorageServerException
    {

        try
        {
            // lookup the servers in the registration table
            JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();

            // collects the registered servers
            Vector l_servers = new Vector(10);

            ServerSql l_serverSql =
                    (ServerSql) l_dbcon.sqlClassLookup(m_className);
            JDBCResultSet l_rset = null;
            try
            {
                // hit the database
                l_rset = l_serverSql.getServers(l_dbcon);
                while (l_rset.next())
                {
                    // The capacity of 10 is only an initial size; the vector grows as rows are
                    // read.
                    l_servers.addElement(new Server(l_rset.getString( 1),
                            l_rset.getInt(2),l_rset.getString( 3),l_rset.getTimestamp(4)));
                }
            }
            finally
            {
                if (l_rset != null)
                {
                    l_rset.close();
                }
            }
            return l_servers;
        }
        catch (InternalException l_ie)
        {
            throw new StorageServerException("Server:30", l_ie, p_context);
        }
    }

    /**
     *  Private instance variables.
     */
    private String m_ipAddress;
    private int m_port;
    private int m_status;
    private String m_serverGroup;
    private Timestamp m_lastRegisterTime;

    /********************************
     * Static Variables
     ********************************/

    private static final String m_className = ("com.bridelin.storageServer.admin.api.Server");
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/admin/api/Server.java,v 42.1 2004/07/21 23:10:34 asmith Exp $");
}
