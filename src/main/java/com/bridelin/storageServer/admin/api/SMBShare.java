package com.bridelin.storageServer.admin.api;

import com.bridelin.common.InternalException;
import com.bridelin.common.VirtualServerImpl;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.smb.sql.SMBShareSql;

import java.util.ArrayList;
import java.util.Collection;

/**
 * An SMB share row read from the database: share name, owning virtual server, exported directory
 * and comment. Instances are built only from query results; addShare writes a row but returns
 * nothing.
 */
public class SMBShare
 {

	private String m_shareName;
	private VirtualServer m_virtualServer;
	private String m_directoryName;
	private String m_comment;
	/**
	 * Return the text associated with this SMB Share.
	 * 
	 * @return String the comment.
	 */
	public String getComment() 			{ return m_comment; }
	/**
	 * Return the SMB Share name.  
	 * 
	 * @return String
	 */
	public String getName() 			{ return m_shareName; }
	public VirtualServer getVirtualServer() 	{ return m_virtualServer; }
	public String getDirectory() 		{ return m_directoryName; }
	/**
	 * Delete this SMB Share from the database.
	 * 
	 * @param 	p_context	User context
	 */
	public void delete(Context p_context)
			throws BridelinException
	{
		try
		{
			JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
			SMBShareSql l_sql =
				(SMBShareSql) l_dbcon.sqlClassLookup(m_className);
			// Passes the name as read back from the database. addShare stored it upper-cased, so
			// no case conversion is needed here.
			l_sql.deleteShare(l_dbcon, m_shareName, m_virtualServer);
		}
		catch (InternalException l_ie)
		{
			throw new StorageServerException("SMBShare:95", l_ie, p_context);
		}
	}
	/**
	 * Return an array with all of the SMB shares defined in this storage server.
	 * 
	 * @return 	<code>SMBShare[]</code>
	 */
	public static SMBShare[] getAllShares()
			throws BridelinException
	{
		JDBCConnection l_dbcon = null;
		try
		{
			// Borrows its own pooled connection instead of using a context, so the outer finally
			// must hand it back on every path.
			l_dbcon = JDBCConnectionPool.borrowBaseConnection();
			JDBCResultSet l_rset = null;
			try
			{
				SMBShareSql l_sql =
					(SMBShareSql) l_dbcon.sqlClassLookup(m_className);
				l_rset = l_sql.getAllShares(l_dbcon);
				Collection l_ret = new ArrayList();
				while (l_rset.next()) {
					l_ret.add(
						new SMBShare(
							l_rset.getString(1),
							VirtualServerImpl.find(l_rset.getInt(2)),
							l_rset.getUTF8String(3),
					        l_rset.getString(4)));
				}
				// An empty table gives a zero-length array, never null.
				return (SMBShare[])(l_ret.toArray(new SMBShare[0]));
			}
			finally
			{
				// The inner finally runs first, so the result set is closed before the connection
				// goes back to the pool.
				if (l_rset != null)
				{
					l_rset.close();
				}
			}
		}
		finally
		{
			if (l_dbcon != null)
			{
				JDBCConnectionPool.returnConnection(l_dbcon);
			}
		}
	}
	/**
	 * Return the specified share of the given virtual server.
	 * 
	 * @param 	p_context 		Server connection information 
	 * @param 	p_shareName 	Share name
	 * @param 	p_virtualServer Virtual Server
	 * @return 					<code>SMBShare</code>, or null if not found
	 */
	public static SMBShare findShare(Context p_context, String p_shareName, 
		 VirtualServer p_virtualServer)
			throws BridelinException
	{
		JDBCResultSet l_rset = null;
		try
		{
			JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
			SMBShareSql l_sql =
				(SMBShareSql) l_dbcon.sqlClassLookup(m_className);
			// Upper-casing matches the form addShare stores, so lookups ignore the caller's case.
			// A null name throws NullPointerException.
			l_rset = l_sql.findShare(l_dbcon, p_shareName.toUpperCase(),p_virtualServer);
			if (l_rset.next())
			{
				// Columns are 1 name, 2 virtual server id, 3 directory read as UTF-8, 4 comment. A
				// null comment is turned into "" here.
				return new SMBShare(
					l_rset.getString(1),
					VirtualServerImpl.find(l_rset.getInt(2)),
					l_rset.getUTF8String(3),
					l_rset.getString(4) == null ? "" : l_rset.getString(4));
			}
			else
			{
				return null;
			}
		}
		catch (InternalException l_ie)
		{
			throw new StorageServerException("SMBShare:162", l_ie, p_context);
		}
		finally
		{
			if (l_rset != null)
			{
				l_rset.close();
			}
		}
	}
	/**
	 * Add an SMB share of the given virtual server to the database.
	 *
	 * 
	 * @param p_context 		Server connection information 
	 * @param p_shareName 		Share name
	 * @param p_virtualServer 	Virtual Server
	 * @param p_directoryName 	Actual directory from this storage server's
	 * 							file system that will be exported as an 
	 * 							SMB share.
	 * @param p_comment			Text that will be associated with this SMB 
	 * 							share.
	 */
	public static void addShare(Context p_context, String p_shareName, 
		 VirtualServer p_virtualServer, 
		 String p_directoryName,
		 String p_comment)
			throws BridelinException
	{
		try
		{
			JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
			SMBShareSql l_sql =
				(SMBShareSql) l_dbcon.sqlClassLookup(m_className);
			// A false result from the SQL layer is reported as "SMBShare:185". A lower-level
			// InternalException is reported as "SMBShare:187".
			if (!l_sql.addShare(l_dbcon, p_shareName.toUpperCase(), 
				p_virtualServer, p_directoryName, p_comment)) 
				{
					throw new StorageServerException("SMBShare:185", p_context);
				}
		}
		catch (InternalException l_ie)
		{
			throw new StorageServerException("SMBShare:187", l_ie, p_context);
		}
	}
	/* ------------ Public Methods ------------ */
	/** equals method override */
	public boolean equals(Object p_obj)
	{
		boolean l_eq = false;
		// The class is loaded by name on first use and cached in shareClass. The test passes only
		// when the argument's runtime class is SMBShare or one of its subtypes. After that, all
		// four fields must match.
		if (p_obj != null && (shareClass == null ? (shareClass = classForName(m_className)) : shareClass).isAssignableFrom(p_obj.getClass()))
		{
			SMBShare l_share = (SMBShare)p_obj;
			l_eq = (l_share.getName().equals(this.getName()) &&
			l_share.getVirtualServer().equals(this.getVirtualServer()) &&
			l_share.getDirectory().equals(this.getDirectory()) &&
			l_share.getComment().equals(this.getComment()));
			}
		return l_eq;
	}
	/** hashCode method override */
	public int hashCode()
	{
		return m_shareName == null ? 0 : m_shareName.hashCode();
	}
	/****************************************
	*          Internal Methods
	****************************************/
	private SMBShare(String p_shareName, VirtualServer p_virtualServer, 
		 String p_directoryName, String p_comment)
	{
		m_shareName = p_shareName;
		m_virtualServer = p_virtualServer;
		m_directoryName = p_directoryName;
		m_comment = p_comment;
	}
    /****************************************
     *           Static Variables
     ****************************************/
    private static final String m_className = "com.bridelin.storageServer.admin.api.SMBShare";
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/admin/api/SMBShare.java,v 42.1 2003/12/12 00:34:34 jdoe Exp $");
    static Class shareClass;
	static Class classForName(String className) 
	{
		try 
		{
			return Class.forName(className);
		} 
		catch (ClassNotFoundException e)
		{
			// Turns the checked exception into an unchecked error, so equals need not declare it.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
