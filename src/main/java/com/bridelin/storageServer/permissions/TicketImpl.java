/*
 * Issues, looks up, uses up and deletes access tickets that grant read or write access to a single
 * non-directory entry on a virtual server, with every ticket stored as a database row reached
 * through a TicketImplSql helper obtained from the entry's own JDBC connection. The static create
 * method checks the caller's rights, writes a new row and returns an instance, while the two find
 * methods rebuild instances from rows keyed by server ID and path. Each instance keeps the row's
 * values plus the Context it was built with, and useTicket and delete use that context to locate
 * the entry again before touching the row. isExpired and getTicketDiscoveryValue work only on the
 * values held in memory, so they reflect the row as it was when the instance was built.
 */
package com.bridelin.storageServer.permissions;

import com.bridelin.common.InternalException;
import com.bridelin.common.RandomUtil;
import com.bridelin.common.VirtualServerImpl;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.PrincipalIDCache;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.storageServer.api.EntryReadException;
import com.bridelin.storageServer.api.EntryWriteException;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.permissions.api.Ticket;
import com.bridelin.storageServer.permissions.sql.TicketImplSql;
import com.bridelin.util.api.ServletUtil;

import java.sql.Timestamp;
import java.util.Hashtable;

public class TicketImpl implements Ticket{

    /**
     * Returns null rather than throwing when tickets are switched off, so callers must handle a
     * null result. The order is: validate the arguments, check rights, purge expired rows, resolve
     * the owner's internal ID, insert the row, and build the instance with zero visits used.
     */
    public static TicketImpl create(DirectoryEntry p_dirent, boolean p_readAccess, boolean p_writeAccess, int p_duration, int p_maxVisits, Context p_context) throws StorageServerException, InvalidRequestException, EntryReadException, EntryWriteException {

		//ticket creation is disabled
		if(!Parameters.getTicketsEnabledFlag()){
			return null;
		}

        // Make sure the user has ability to read/write the file/directory
        if(p_dirent!=null && p_duration >=0) {

            // Read access is required for every ticket, even a write-only one, while write access
            // is checked only when it is requested; a directory is rejected only after the read
            // check has passed.
            try{
                if(!p_context.isEntryReadable(p_dirent))
                    throw new EntryReadException(p_dirent.getVirtualServer(), p_dirent.getName(), p_context);

                if(p_dirent instanceof FileSystemDirectory)
                    throw new InvalidRequestException("TicketImpl:81 - Bad ticket request", p_context);

                if(p_writeAccess && !p_context.isEntryWriteable(p_dirent))
                    throw new EntryWriteException(p_dirent.getVirtualServer(), p_dirent.getName(), p_context);


            }catch (BridelinException l_xe){
                // The declared exception types are rethrown unchanged so callers see the specific
                // failure; any other BridelinException is wrapped.
                if(l_xe instanceof EntryReadException){
                    throw (EntryReadException)l_xe;
                }else if(l_xe instanceof EntryWriteException){
                    throw (EntryWriteException)l_xe;
                }else if(l_xe instanceof InvalidRequestException){
                    throw (InvalidRequestException)l_xe;
                }else if (l_xe instanceof StorageServerException){
                    throw (StorageServerException) l_xe;
                }
                // A BridelinException that is none of the four declared types is wrapped, so the
                // caller sees only types listed in the throws clause.
                throw new StorageServerException("TicketImpl:100 - Unexpected error occurred creating ticket.", l_xe, p_context);
            }
        }else{
            // A null entry or a negative duration ends up here; a duration of zero passes and
            // produces a ticket that expires almost at once.
            throw new InvalidRequestException("TicketImpl:62 - Bad ticket request", p_context);
        }

        //create the ticket ID
        String l_ticketID = RandomUtil.generateURLSafeRandomID(TICKET_SIZE);
        VirtualServer l_server = p_dirent.getVirtualServer();
        int l_serverID = ((VirtualServerImpl)l_server).getID();
        String l_path = p_dirent.getName();


        // All database work for the ticket runs on the entry's own connection, so the ticket rows
        // live alongside the entry's data.
        JDBCConnection l_dbcon = p_dirent.getConnection();
        try {

            TicketImplSql l_ticketImplSql = (TicketImplSql)l_dbcon.sqlClassLookup(m_className);

            //update the table so that expired tickets go away
            l_ticketImplSql.deleteExpiredTickets(l_dbcon);

            //get the principal IDs for database querying
            String l_ownerPrincipalID;
            // The database stores the owner as an internal integer ID, while the returned instance
            // keeps the string principal ID of the current user.
            int l_ownerInternalID;
            try{
                l_ownerPrincipalID = p_context.getContextUser().getPrincipalID();
          		l_ownerInternalID = PrincipalIDCache.getInternalPrincipalID(p_dirent.getDocstoreName(), l_ownerPrincipalID, p_context);
            }catch (BridelinException l_xe){
                if(l_xe instanceof StorageServerException){
                    throw (StorageServerException) l_xe;
                }
                throw new StorageServerException("TicketImpl:53", l_xe, p_context);
            }

            //add the server ticket creation time to the duration for the expires value
            Timestamp l_expiration = new Timestamp( System.currentTimeMillis() + (p_duration * 1000L));
            // The last argument sets the visits used on the new row to 0, which matches the value
            // passed to the constructor below.
            l_ticketImplSql.addTicket(l_dbcon, l_ticketID, l_serverID, l_path, l_ownerInternalID, p_readAccess, p_writeAccess, l_expiration, p_maxVisits, 0);

            //create the ticket
            TicketImpl l_ticket = new TicketImpl(l_ticketID, l_serverID, l_path, l_ownerPrincipalID, p_readAccess, p_writeAccess, l_expiration, p_maxVisits, 0, (ContextImpl)p_context);
            return l_ticket;

        }catch (InternalException l_ie){
            // Any InternalException from the SQL layer comes back as a StorageServerException that
            // keeps the original as its cause.
            throw new StorageServerException("TicketImpl:77", l_ie, p_context);
        }

    }

    /**
     * Returns null when no row matches this ticket ID together with the entry's server ID and
     * path, so a ticket issued for another entry is not found.
     */
    public static TicketImpl find(String p_ticketID, DirectoryEntry p_entry, Context p_context) throws StorageServerException{

        //get the server and path data for this entry
        TicketImpl l_ticket = null;
        VirtualServer l_entryServer = p_entry.getVirtualServer();
        int l_entryServerID = ((VirtualServerImpl)l_entryServer).getID();
        String l_entryPath = p_entry.getName();

        JDBCConnection l_dbcon = p_entry.getConnection();
        try {
            TicketImplSql l_ticketImplSql = (TicketImplSql)l_dbcon.sqlClassLookup(m_className);
            JDBCResultSet l_rset = null;
            try{

                // Columns are read by position: 1 ticket ID, 2 server ID, 3 path, 4 owner internal
                // ID, 5 and 6 read and write flags, 7 expiration, 8 maximum visits, 9 visits used.
                l_rset = l_ticketImplSql.find(l_dbcon, p_ticketID, l_entryServerID, l_entryPath);

                //convert the JDBC values into corresponding Ticket Object values
                if(l_rset.next()){

                    //convert the Y characters to readAccess/writeAccess booleans
                    boolean l_readAccess = false;
                    // Any flag value other than exactly "Y" counts as false.
                    if(l_rset.getString(5).equals("Y")){
                        l_readAccess = true;
                    }
                    boolean l_writeAccess = false;
                    if(l_rset.getString(6).equals("Y")){
                        l_writeAccess = true;
                    }

                    //convert the internalID to the String principalID
               		int l_ownerInternalID = l_rset.getInt(4);
               		int l_vServerID = l_rset.getInt(2);
               		VirtualServerImpl.find(l_vServerID);
               		String l_path = l_rset.getUTF8String(3);

                    String l_ownerPrincipalID = PrincipalIDCache.getPrincipalID(p_entry.getDocstoreName(), l_ownerInternalID, p_context);
                    l_ticket = new TicketImpl(p_ticketID, l_vServerID, l_path,
                                l_ownerPrincipalID, l_readAccess, l_writeAccess, l_rset.getTimestamp(7), l_rset.getInt(8), l_rset.getInt(9), (ContextImpl)p_context);
                }

            }finally{
                if(l_rset!=null)
                    l_rset.close();
            }
            return l_ticket;
        } catch (InternalException l_ie){
            throw new StorageServerException("TicketImpl:115", l_ie, p_context);
        }

    }

    /**
     * Builds a Hashtable that maps ticket ID to ticket for every unexpired ticket on this entry;
     * expired rows met during the scan are deleted from the database instead of being returned.
     */
    public static Hashtable find(DirectoryEntry p_entry, Context p_context, boolean p_findAllTickets) throws StorageServerException, InvalidRequestException {

    	Hashtable l_tickets = new Hashtable();
        JDBCConnection l_dbcon = p_entry.getConnection();
        VirtualServer l_server = p_entry.getVirtualServer();
        int l_serverID = ((VirtualServerImpl)l_server).getID();
        String l_path = p_entry.getName();

        // When p_findAllTickets is true this stays -1 and is passed to the query in that form;
        // otherwise it holds the current user's internal ID.
        int l_ownerInternalID = -1;
        String l_ownerPrincipalID;
        if(!p_findAllTickets){
			try{
				l_ownerPrincipalID = p_context.getContextUser().getPrincipalID();
				l_ownerInternalID = PrincipalIDCache.getInternalPrincipalID(p_entry.getDocstoreName(), l_ownerPrincipalID, p_context);
			}catch (BridelinException l_xe){
			    if(l_xe instanceof StorageServerException){
			        throw (StorageServerException) l_xe;
			    }
			    throw new StorageServerException("TicketImpl:181", l_xe, p_context);
			}
		}

        try {
            TicketImplSql l_ticketImplSql = (TicketImplSql)l_dbcon.sqlClassLookup(m_className);
            JDBCResultSet l_rset = null;
        	TicketImpl l_ticket = null;

            try{

                l_rset = l_ticketImplSql.find(l_dbcon, l_serverID, l_path, l_ownerInternalID);

                //convert all columns in l_rset into a Hashtable of Ticket object values
                //make a new ticket with the returned data, put it in the set to returned
                while(l_rset.next()) {

                	//convert the Y characters to readAccess/writeAccess booleans
                	boolean l_readAccess = false;
                	if(l_rset.getString(5).equals("Y")){
                	    l_readAccess = true;
                	}
                	boolean l_writeAccess = false;
                	if(l_rset.getString(6).equals("Y")){
                	    l_writeAccess = true;
                	}

                	//convert the internalID to the String principalID
                	l_ownerInternalID = l_rset.getInt(4);
               		l_ownerPrincipalID = PrincipalIDCache.getPrincipalID(p_entry.getDocstoreName(), l_ownerInternalID, p_context);
               		l_ticket = new TicketImpl(l_rset.getString(1), l_rset.getInt(2), l_rset.getUTF8String(3), l_ownerPrincipalID,
               		l_readAccess, l_writeAccess, l_rset.getTimestamp(7), l_rset.getInt(8), l_rset.getInt(9), (ContextImpl)p_context);

               		// Each ticket is removed through delete(), which looks the entry up again for
               		// every expired row found.
               		if(l_ticket.isExpired()){
               				try{
               					l_ticket.delete();
               				}catch (BridelinException l_xe){
        					    if(l_xe instanceof StorageServerException){
        					        throw (StorageServerException) l_xe;
        					    }
        					    throw new StorageServerException("TicketImpl:181", l_xe, p_context);
               				}
               		}else
               			l_tickets.put(l_ticket.getTicketID(), l_ticket);
                }
            }finally{
                if(l_rset!=null)
                    l_rset.close();
            }
        	return l_tickets;
        } catch (InternalException l_ie){
            throw new StorageServerException("TicketImpl:115", l_ie, p_context);
        }

    }

    /**
     * m_isInstanceUsed allows only one database visit per instance, and it is set only after the
     * update succeeds, so a failed call can be retried. The in-memory m_visitsUsed is not changed
     * here.
     */
    public void useTicket() throws BridelinException {

		if(!m_isInstanceUsed) {

			VirtualServer l_vServer = VirtualServerImpl.find(m_server);
			// The entry is looked up again from the stored server ID and path because only the
			// entry supplies the database connection.
			DirectoryEntry l_entry = DirectoryEntry.find(l_vServer, m_path, false, m_context);

			try{
				JDBCConnection l_dbcon = l_entry.getConnection();
				TicketImplSql l_ticketImplSql = (TicketImplSql)l_dbcon.sqlClassLookup(m_className);
				l_ticketImplSql.useTicket(l_dbcon, m_ticketID);
				m_isInstanceUsed = true;
			}catch (InternalException l_ie){
				throw new StorageServerException("TicketImpl: 262", l_ie, m_context);
			}

		}

    }

    /**
     * Expiry by time is checked first. Otherwise, for example, a maximum of 3 with 3 visits used
     * is expired, 2 used is not, and a maximum of -1 never expires by visits.
     */
    public boolean isExpired() {
	    if(m_expires.getTime() < System.currentTimeMillis()){
			return true;
		}else{
			//all allowed visits have been used; a negative limit means unlimited visits
			return m_visitsValid >= 0 && m_visitsUsed >= m_visitsValid;
		}
    }

    public String getTicketID() {
	    return m_ticketID;
    }

    public String getTicketOwnerPrincipalID() {
    	return m_ownerPrincipalID;
    }

    /**
     * Removes the row by ticket ID alone, using the connection of the entry found from the stored
     * server ID and path.
     */
    public void delete() throws StorageServerException {

		VirtualServer l_vServer = VirtualServerImpl.find(m_server);
		DirectoryEntry l_entry = DirectoryEntry.find(l_vServer, m_path, false, m_context);

		try{
			JDBCConnection l_dbcon = l_entry.getConnection();
			TicketImplSql l_ticketImplSql = (TicketImplSql)l_dbcon.sqlClassLookup(m_className);
			l_ticketImplSql.deleteTicket(l_dbcon, m_ticketID);
		}catch (InternalException l_ie){
			throw new StorageServerException("TicketImpl: 262", l_ie, m_context);
		}

	}

    public boolean isReadTicket() {
    	return m_readAccess;
    }

    public boolean isWriteTicket() {
    	return m_writeAccess;
    }

    public Timestamp getExpiration() {
    	return m_expires;
    }

    public int getMaxVisits() {
    	return m_visitsValid;
    }

    public int getVisits() {
    	return m_visitsUsed;
    }

	/**
	 * Builds the ticket discovery XML value for this ticket.
	 */

	 public String getTicketDiscoveryValue(Context p_context) throws BridelinException {

		// The XML is built by string concatenation, and the values inserted below are not escaped.
		String l_returnValue ="<ticket xmlns=\"http://www.bridelin.com/namespaces/StorageServer\">";

		//if the ticket expires in less than lockLatencySeconds, do not prune lockLatencySeconds from the
		//ticket expiration time before displaying it to the user.  This way the user sees exactly the ticket
		//expiration time.  If the ticket expires in more than lockLatencySeconds the time is pruned as usual.
		int l_lockLatency = Parameters.getLockRefreshLatencySeconds();
		// Seconds remaining, truncated toward zero, measured against ServletUtil.getGMT() rather
		// than the clock used in create.
		int l_ticketExpires = (int)((getExpiration().getTime() - ServletUtil.getGMT().getTime())/1000);

		int l_timeout;
		// For example, with a latency of 30, a ticket with 100 seconds left shows 70, while one
		// with 20 seconds left shows 20.
		if(l_ticketExpires < l_lockLatency){
			l_timeout = l_ticketExpires;
		}else{
			l_timeout = l_ticketExpires - l_lockLatency;
		}

		//get the user's principal URL, only when running in a servlet context
		String l_userURL = null;

		// Outside a servlet context no principal URL can be built, so the principal-URL element is
		// left out.
		if (p_context instanceof BridelinServletContext) {
			Principal l_owner;
			// A ContextImpl resolves the owner through its own lookup; any other servlet context
			// falls back to PrincipalManager.
			if (p_context instanceof ContextImpl) {
				l_owner = ((ContextImpl)p_context).findPrincipal(getTicketOwnerPrincipalID());
			} else {
				l_owner = PrincipalManager.findPrincipal(getTicketOwnerPrincipalID());
			}

			l_userURL = l_owner.getPrincipalURL((BridelinServletContext)p_context);
		}

		//id
		l_returnValue += "<id>" + getTicketID() + "</id>";

		//principal-URL
		if (l_userURL != null) {
			l_returnValue += "<principal-URL><href>" + l_userURL + "</href>" +
									"</principal-URL>";
		}

		//timeout
		l_returnValue += "<timeout>Second-" + l_timeout + "</timeout>";

		//number of visits left
		l_returnValue += "<visits>";
		// Only -1 is shown as infinity; otherwise the count is maximum minus used, for example 5 -
		// 2 = 3.
		if(getMaxVisits() == -1){
			l_returnValue += "infinity";
		}else{
			l_returnValue += (getMaxVisits() - getVisits());
		}
		l_returnValue += "</visits>";

		//privileges
		l_returnValue += "<privilege>";
		// A ticket with neither flag set still gets an empty privilege element.
		if(isReadTicket()){
			l_returnValue += "<read/>";
		}
		if(isWriteTicket()){
			l_returnValue += "<write/>";
		}
		l_returnValue += "</privilege>";

		//end ticket XML value
		l_returnValue += "</ticket>\r\n";

	    return l_returnValue;

	}

	//constructor may be used by either create or find, depending on the information available
	protected TicketImpl(String p_ticketID, int p_server, String p_path, String p_ownerPrincipalID, boolean p_readAccess, boolean p_writeAccess,
		Timestamp p_expires, int p_visitsValid, int p_visitsUsed, ContextImpl p_context){

		m_ticketID = p_ticketID;
		m_server = p_server;
		m_path = p_path;
		m_ownerPrincipalID = p_ownerPrincipalID;
		m_writeAccess = p_writeAccess;
		m_readAccess = p_readAccess;
		m_expires = p_expires;
		// Maximum visits; create and find store the value as given, and isExpired treats any
		// negative value as no limit.
		m_visitsValid = p_visitsValid;
		m_visitsUsed = p_visitsUsed;
		m_context = p_context;

	}


	protected String m_ticketID;
	protected int m_server;
	protected String m_path;
	protected String m_ownerPrincipalID;
	protected boolean m_writeAccess;
	protected boolean m_readAccess;
	protected Timestamp m_expires;
	protected int m_visitsValid;
	protected int m_visitsUsed;
	/**
	 * Kept for the later entry lookups and exception wrapping in useTicket and delete.
	 */
	protected ContextImpl m_context;

	/**
	 * Set by useTicket so that the same instance counts at most one visit.
	 */
	protected boolean m_isInstanceUsed = false;

    /**
     * Passed to RandomUtil.generateURLSafeRandomID when a new ticket ID is generated.
     */
    private static final int TICKET_SIZE = 8;

    /**
     * Key given to sqlClassLookup to obtain the TicketImplSql helper for this class.
     */
    private static final String m_className = "com.bridelin.storageServer.permissions.TicketImpl";
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/permissions/TicketImpl.java,v 42.2 2004/12/07 22:02:37 devuser Exp $");

}
