package com.bridelin.storageServer.directoryService;

import com.bridelin.common.InternalException;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.directoryService.LdapServer;
import com.bridelin.storageServer.directoryService.sql.LdapServerSql;

import java.util.Vector;

/**
 * One LDAP server row: its database ID, host, port, SSL flag and fail-over sequence. Every setter
 * writes to the database first and changes the in-memory fields only if that write succeeds.
 */
public class LdapServerImpl implements LdapServer {

    /**
     * Get the name of this server
     *
     * @return String The servername
     */
    public String getName() {
        return m_server;
    }

    /**
     * Same as getName().
     */
    public String getServer() {
        return getName();
    }

    /**
     * Change the name of this server.
     *
     * @param p_server The name of the LDAP server.
     * @param p_context Context
     * @exception StorageServerException An exception
     */ 
    public void setServer(String p_server, Context p_context) throws StorageServerException {
        setName(p_server, p_context);        
    }

    /**
     * Change the name of this server.  
     * The same one specified in <code>setServer(String)<code>.
     *
     * @param p_name The server name.
     * @param p_context Context.
     * @exception StorageServerException An exception
     */
    public void setName(String p_name, Context p_context) throws StorageServerException {
        // Each setter passes the other three current values, so a single-field change rewrites the
        // whole row.
        modifyServer(p_name, getPort(), isSSL(), getSequence(), p_context);  
    }

    /**
     * Get the port number the LDAP server is listening on.
     *
     * @return int The port number.
     */
    public int getPort() {
        return m_port;
    }

    /**
     * Set the port number the LDAP server is listening on.
     *
     * @param p_port The port number.
     * @param p_context Context.
     * @exception StorageServerException An exception
     */
    public void setPort(int p_port, Context p_context) throws StorageServerException {
        modifyServer(getName(), p_port, isSSL(), getSequence(), p_context);  
    }

    /**
     * Is the server using SSL or not?
     *
     * @return boolean True if it is, False otherwise.
     */
    public boolean isSSL() {
        return m_ssl;
    }

    /**
     * Set that we're using SSL on this server.
     *
     * @param p_ssl If we are.
     * @param p_context Context.
     * @exception StorageServerException An exception
     */
    public void setSSL(boolean p_ssl, Context p_context) throws StorageServerException {
        modifyServer(getName(), getPort(), p_ssl, getSequence(), p_context);        
    }

    /**
     * Get the id of this server in the database.
     *
     * @return int The id.
     */
    public int getID() {
        return m_id;
    }

    /**
     * Get the sequence number of this server.  This is used to set
     * the order in which fail-over occurs.
     *
     * @return int The sequence number.
     */
    public int getSequence() {
        return m_sequence;
    }

    /**
     * Set the sequence for this server.
     *
     * @param p_sequence The sequence number.
     * @param p_context Context.
     * @exception StorageServerException An exception
     */
    public void setSequence(int p_sequence, Context p_context) throws StorageServerException {
        modifyServer(getName(), getPort(), isSSL(), p_sequence, p_context);
    }

    /**
     * The ID comes from the "xy_ldap_servers" sequence, and the row is inserted before the object
     * is built. Cache reload is left to callers such as LdapServerUtil.addServer.
     */
    public static LdapServer internalCreate(String p_server, int p_port, boolean p_ssl, int p_sequence, Context p_context) 
        throws StorageServerException {
        LdapServer l_server = null;

        try {
            JDBCConnection l_dbConn = ((ContextImpl)p_context).getBaseDBConnection();

            LdapServerSql l_serverSql = (LdapServerSql)l_dbConn.sqlClassLookup(m_className);

            int l_id = SequenceGenerator.getNextval("xy_ldap_servers");

            l_serverSql.createLdapServer(l_dbConn, l_id, p_server, p_port, p_ssl, p_sequence);        

            LdapServer l_newServer = new LdapServerImpl(l_id, p_server, p_port, p_ssl, p_sequence);

            return l_newServer;

        } catch(InternalException l_ie) {
            throw new StorageServerException("LdapServerImpl:99", l_ie, p_context);     
        }
    }

    /**
     * Removes the row by ID only; this object keeps its field values afterwards.
     */
    public void internalDelete(Context p_context) throws StorageServerException {
        try {
            JDBCConnection l_dbConn = ((ContextImpl)p_context).getBaseDBConnection();

            LdapServerSql l_serverSql = (LdapServerSql)l_dbConn.sqlClassLookup(m_className);

            l_serverSql.deleteLdapServer(l_dbConn, getID());
        } catch(InternalException l_ex) {
            throw new StorageServerException("LdapServerImpl:109", l_ex, p_context);
        } 
    }

    public LdapServerImpl(int p_id, String p_server, int p_port, boolean p_ssl, int p_sequence) {
        m_id = p_id;
        m_server = p_server;
        m_port = p_port;
        m_ssl = p_ssl;
        m_sequence = p_sequence;
    }

    /**
     * Result columns are read by position: 1 ID, 2 host, 3 port, 4 SSL flag, 5 sequence. Callers
     * treat the array order as the fail-over order.
     */
    public static LdapServer[] internalGetServers(Context p_context) throws StorageServerException {
        JDBCResultSet l_jdbcRset = null;
        JDBCConnection l_dbConn = null;

        try {
            l_dbConn = ((ContextImpl)p_context).getBaseDBConnection();

            LdapServerSql l_serverSql = (LdapServerSql)l_dbConn.sqlClassLookup(m_className);

            l_jdbcRset = l_serverSql.getLdapServersFromDB(l_dbConn);

            Vector l_serversFromDBVector = new Vector();
            while(l_jdbcRset.next()) {
                int l_id =       l_jdbcRset.getInt(1);
                String l_server = l_jdbcRset.getString(2);
                // A null host becomes "" so that callers such as findServer can call String
                // methods on getName().
                if(l_server ==  null) 
                    l_server = "";

                int l_port = l_jdbcRset.getInt(3);

                boolean l_ssl = false;
                String l_sslString = l_jdbcRset.getString(4);
                // Only an exact "Y" means SSL. Null, lowercase or any other value reads as false.
                if(l_sslString != null && l_sslString.equals("Y"))
                    l_ssl = true;

                int l_sequence = l_jdbcRset.getInt(5);

                LdapServer l_ldapServer = new LdapServerImpl(l_id, l_server, l_port, l_ssl, l_sequence);

                l_serversFromDBVector.add(l_ldapServer);    
            }

            LdapServer[] l_servers = new LdapServer[l_serversFromDBVector.size()];
            l_serversFromDBVector.copyInto(l_servers);

            return l_servers;
        } catch(InternalException l_ex) {
            throw new StorageServerException("LdapServerImpl:158", l_ex, p_context);
        } finally {
            // A failure while closing the result set is ignored, so it cannot replace the returned
            // array or the exception already being thrown.
            try {
                if(l_jdbcRset != null)
                    l_jdbcRset.close();
                l_jdbcRset = null;
                l_dbConn = null;
            } catch(InternalException l_ie) {
            }
        } 
    }

    /**
     * Identity is the database ID alone. Two objects loaded at different times are equal even if
     * host, port or sequence differ, and hashCode() returns that same ID.
     */
    public boolean equals(Object p_obj) {
        if(this ==  p_obj)
            return true;

        if(p_obj == null)
            return false;

        if(p_obj.getClass() !=  this.getClass())
            return false;

        LdapServerImpl l_ldapServerImpl = (LdapServerImpl) p_obj;

        if(l_ldapServerImpl.getID() == this.getID())
            return true;

        return false;
    }

    public int hashCode() {
        return getID();
    }

    public String toString() {
        StringBuffer l_sb = new StringBuffer();

        l_sb.append("[server: ");
        l_sb.append(getName());
        l_sb.append(" port: ");
        l_sb.append(getPort());
        l_sb.append(" isSSL: ");
        l_sb.append(isSSL());
        l_sb.append(" sequence: ");
        l_sb.append(getSequence());
        l_sb.append("]");

        return l_sb.toString();
    }

    /**
     * The SQL class receives the array as given and stores servers in that order.
     */
    public static void dump(LdapServer[] l_newServersInOrder, Context p_context) throws StorageServerException {

        try { 
            JDBCConnection l_dbConn = ((ContextImpl)p_context).getBaseDBConnection();

            LdapServerSql l_serverSql = (LdapServerSql)l_dbConn.sqlClassLookup(m_className);

            l_serverSql.dump(l_newServersInOrder, l_dbConn);
        } catch(InternalException l_ex) {
            throw new StorageServerException("LdapServerImpl:208", l_ex, p_context);
        } 
    }

    /**
     * The fields are assigned only after modifyLdapServer returns. On an InternalException this
     * object keeps its old values.
     */
    private void modifyServer(String p_server, int p_port, boolean p_ssl, int p_sequence, Context p_context) throws StorageServerException {
        try {
            int l_id = getID();

            JDBCConnection l_dbConn = ((ContextImpl)p_context).getBaseDBConnection();

            LdapServerSql l_serverSql = (LdapServerSql)l_dbConn.sqlClassLookup(m_className);

            l_serverSql.modifyLdapServer(l_dbConn, l_id, p_server, p_port, p_ssl, p_sequence);        

            m_server = p_server;
            m_port = p_port;
            m_ssl = p_ssl;
            m_sequence = p_sequence;
        } catch(InternalException l_ex) {
            throw new StorageServerException("LdapServerImpl:169", l_ex, p_context);
        } 
    }

    private String m_server = null;
    private int m_port = -1;
    private boolean m_ssl = false;
    private int m_sequence = -1;
    private int m_id;

    private static String m_className = "com.bridelin.storageServer.directoryService.LdapServerImpl";

    private final static String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/directoryService/LdapServerImpl.java,v 42.3 2004/07/13 23:07:41 rroe Exp $");
}
