package com.bridelin.fileSystem;

import com.bridelin.common.InternalException;
import com.bridelin.common.VirtualServerImpl;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.fileSystem.sql.DirectoryEntrySql;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.EntryConditionsException;
import com.bridelin.storageServer.api.EntryDeleteException;
import com.bridelin.storageServer.api.EntryLockedException;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.security.api.FileSystemStandardSecurityManager;
import com.bridelin.util.XSSLog;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public abstract class DirectoryEntry implements FileSystemEntry
{
	/**
	 *  Context this object was created with.
	 */
	protected ContextImpl m_context;

	/**
	 * This object's ID in the database.
	 */
	protected int m_ID;

	/**
	 * Set once a lock has been created on this entry and it has been marked for change.
	 */
	protected boolean m_hasLocks;
	

	/**
	 * Shared by all entries and threads, keyed by pool or docstore name plus SQL ID. On a
	 * concurrent miss, both callers may build and store the SQL, and the later put replaces the
	 * earlier.
	 */
	private static Hashtable m_dirEntSqlCache = new Hashtable(30);

	/**
	 * Flag indicating whether this entry has been marked as changed.
	 */
	private boolean m_changed = false;
	
	/**
	 * Key used to find this class's SQL helper on each connection.
	 */
	private static String m_className = "com.bridelin.fileSystem.DirectoryEntry";

	/**
	 * Checks the DirectoryEntry for properties required for delete. If any of these
	 * properties are not present, the appropriate exception is thrown.
	 */
	public void checkAllForDelete() throws EntryDeleteException, EntryLockedException, 
			EntryConditionsException, InvalidRequestException, StorageServerException
	{
		// The checks run in this order, so permission failure is reported before a lock, and a
		// lock before failed conditions.
		if (!m_context.isEntryDeleteable(this))
			throw new EntryDeleteException(getVirtualServer(), getName(), m_context);
		if (!m_context.isEntryUnlocked(this))
			throw new EntryLockedException(getVirtualServer(), getName(), m_context);
		if (!m_context.areConditionsValid(this))
			throw new EntryConditionsException(getVirtualServer(), getName(), m_context);
	}

	/**
	 * Returns whether this directory entry is a working resource; a plain
	 * directory entry never is.
	 */
	public boolean isWorkingResource()
	{
		// Always false here.
		return false;
	}

	/**
	 * Notification that a lock has been created on this entry. If the entry had no
	 * existing locks, it is marked for change (once) and its cached lock flags are cleared.
	 */
	public void notifyLockCreated() throws StorageServerException, InvalidRequestException
	{
		// Only an entry without existing locks is affected. m_hasLocks keeps the mark-for-change
		// to one call, while the cached lock flags are cleared each time.
		if (!hasExistingLocks())
		{
			if (!m_hasLocks)
			{
				lockAndMarkForChange(true);
				m_hasLocks=true;
			}
			clearCachedLockFlags();
		}
	}
	
	/**
	 * DESCRIPTION: take a database lock for this entry in preparation of change,
	 * and take note that this entry has changed
	 */
	public void lockAndMarkForChange(boolean p_changed) throws StorageServerException
	{
		// Only the first switch to changed takes the row lock and registers the entry with the
		// context. A call with false resets the flag, so a later true locks and registers again.
		if (!m_changed && p_changed)
		{
			lockDBRow(1);
			m_context.addChangedDirectoryEntry(this);
		}
		m_changed=p_changed;
	}


	/**
	 * Do a lookup of the file or folder in the database.
	 *
	 * @param p_virtualServer VirtualServer object corresponding to the virtual server this file or folder is in
	 * @param p_fullPath full path of the file or folder
	 * @param p_depth lookup depth
	 * @param p_dbLock 0 for no database row lock, otherwise the rows are locked
	 * @param p_context Context object that provides the user and security manager
	 * @return Vector of DirectoryEntrys
	 */
	public static Vector getDirectoryEntriesFromDepthAndFullPath(VirtualServer p_virtualServer, String p_fullPath, int p_depth, int p_dbLock, ContextImpl p_context)
			throws StorageServerException
	{
		Vector l_return = new Vector(10);
		//check for null connections
		JDBCConnection l_dbcon = getDocumentStoreConnection(p_virtualServer, p_fullPath, p_context);
		// With no connection for the path, the result is an empty Vector rather than null.
		if (l_dbcon != null)
		{
			String l_docStore = getDocumentStoreConnection(p_virtualServer, p_fullPath, p_context).getPoolID();
			getDirectoryEntriesFromDepthAndFullPath(l_docStore, p_virtualServer, p_fullPath, p_depth, "", "", "", null, null, null, -1, p_dbLock, false, p_context, l_return);
		}
		return l_return;
	}

	/**
	 * Do a lookup of the file or folder in the database.
	 *
	 * @param p_docStore document store to query
	 * @param p_virtualServer VirtualServer object corresponding to the virtual server in which this file or folder will reside
	 * @param p_fullPath full path of the file or folder
	 * @param p_depth lookup depth
	 * @param p_from extra tables for the from clause
	 * @param p_where For additional data row filter criteria
	 * @param p_orderBy The optional sort criteria
	 * @param p_inlineViews The optional inline views, otherwise null
	 * @param p_inlineViewsBinds optional binds for the inline views
	 * @param p_binds an optional vector of additional binds for the query
	 * @param p_limit The optional rownum limit to add (the highest row number). Set it to -1 to omit the rownum where clause
	 * @param p_dbLock 0 for no database row lock, otherwise the rows are locked
	 * @param p_readableOnly <code>true</code> to include only items that the context's user can read, <code>false</code> no constraint
	 * @param p_context Context object that provides the user and security manager
	 * @param p_return the Vector the results are added to
	 * @return true if the query could have returned more rows, false otherwise or if there is no connection
	 * @throws StorageServerException
	 */
	public static boolean getDirectoryEntriesFromDepthAndFullPath(String p_docStore, VirtualServer p_virtualServer, String p_fullPath, int p_depth, String p_from, String p_where,
			String p_orderBy, Vector p_inlineViews, Vector p_inlineViewsBinds, Vector p_binds, int p_limit, int p_dbLock, boolean p_readableOnly, ContextImpl p_context, Vector p_return)
			throws StorageServerException
	{
		boolean l_lockDBRow = true;
		// Any non-zero p_dbLock locks the rows.
		if (p_dbLock == 0)
			l_lockDBRow = false;
		boolean l_readableOnly = p_readableOnly; //cleared below when the readable-only filter is done in SQL

		try
		{
			JDBCConnection l_dbcon = p_context.getDBConnection(p_docStore);
			// Without a connection, nothing is added to p_return and false is returned.
			if (l_dbcon == null) return false;

			DirectoryEntrySql l_direntSql = (DirectoryEntrySql) l_dbcon.sqlClassLookup(m_className);

			//create the sql string
			String l_sql;
			int l_sqlID;
			if (XSSLog.m_bSqlReqTrace) XSSLog.log(32, "DirectoryEntrySql:1430", "Performing depth and full path lookup for path " + p_fullPath + ", depth = " + p_depth);

			//a plain lookup uses SQL cached per connection pool and lock mode
			if (p_depth == 0 && (p_inlineViews == null || p_inlineViews.equals("")) && (p_from == null || p_from.equals("")) && (p_where == null || p_where.equals("")) && p_binds == null && p_limit == -1 && p_readableOnly == false)
			{
				String l_lookMeUp = "";
				if (l_lockDBRow)
				{
					l_sqlID = 1;
					// The cache key is the pool ID with the SQL ID appended as text; a pool "ds"
					// gives "ds1" here and "ds2" for the unlocked form.
					l_lookMeUp = l_dbcon.getPoolID() + 1;
				}
				else
				{
					l_sqlID = 2;
					l_lookMeUp = l_dbcon.getPoolID() + 2;
				}
				l_sql = (String) m_dirEntSqlCache.get(l_lookMeUp);
				if (l_sql == null)
				{
					// The cached text is reused for every path, so it relies on the depth-0 where
					// clause not embedding p_fullPath. The path reaches the query only through the
					// binds added below.
					String l_where = l_direntSql.getDepthAndFullPathWhere(0, p_fullPath);
					l_sql = l_direntSql.createDirEntQuerySql(0, null, "", l_where, "", l_lockDBRow, -1, l_dbcon);
					m_dirEntSqlCache.put(l_lookMeUp, l_sql);
				}
			}
			else
			{
				String l_where = l_direntSql.getDepthAndFullPathWhere(p_depth, p_fullPath);
				if (p_readableOnly && p_context.getContextFileSystemSecurityManager() instanceof FileSystemStandardSecurityManager) //the readable-only filter of the standard security manager is done in SQL
				{
					l_where = l_where + l_direntSql.getReadableOnlyWhere();
				}
				//default where at the end
				if (p_where != null) l_where += p_where;

				int l_sqlLimit = p_limit;
				// One extra row is fetched so a full page can be told from a truncated one; a
				// limit of 50 fetches 51.
				if (l_sqlLimit != -1) l_sqlLimit++; //fetch one extra row to tell whether more rows exist

				int l_type = 0;
				// Depths 1 and 2 use query type 1; the depth-infinity children lookup arrives here
				// with depth 2.
				if (p_depth == 2 || p_depth == 1)
					l_type = 1;
				l_sql = l_direntSql.createDirEntQuerySql(l_type, p_inlineViews, p_from, l_where, p_orderBy, l_lockDBRow, l_sqlLimit, l_dbcon);
				l_sqlID = -1;
			}

			UserBase l_accessingUser = p_context.getContextUser();
			// Every bind vector starts with user binds, so a context without a user cannot be
			// queried.
			if (l_accessingUser == null) throw new StorageServerException("DirectoryEntry:1521  Context has null user", p_context);
			// Bind order must follow placeholder order in the SQL: user binds, inline view binds,
			// path binds, readable-only binds, then the caller's binds, matching the caller's
			// where appended last.
			Vector l_binds = createDirEntQuerySqlBindVector(l_dbcon, l_accessingUser, p_context);
			if (p_inlineViewsBinds != null) l_binds.addAll(p_inlineViewsBinds);
			l_direntSql.getDepthAndFullPathBinds(p_depth, l_binds, ((VirtualServerImpl) p_virtualServer).getID(), p_fullPath);

			//only open the principal cache if we're going to use it
			if (p_readableOnly && p_context.getContextFileSystemSecurityManager() instanceof FileSystemStandardSecurityManager) //the readable-only filter of the standard security manager is done in SQL
			{
				int l_user;
				
				try
				{					
					l_user = PrincipalIDCache.getInternalPrincipalID(l_dbcon.getPoolID(), l_accessingUser.getPrincipalID(), p_context);
				}
				catch (BridelinException l_xe)
				{
					throw new StorageServerException("DirectoryEntry:2187", l_xe, p_context);
				}
				l_direntSql.getReadableOnlyBinds(l_binds, l_user);
				// The standard manager's read filter is now in the SQL, so it is not applied again
				// to the results; other managers still get p_readableOnly passed through.
				l_readableOnly = false; //the filter is already part of the SQL
			}
			if (p_binds != null)
			{
				Enumeration l_e = p_binds.elements();
				while (l_e.hasMoreElements()) l_binds.addElement(l_e.nextElement());
			}
			boolean l_queryCouldHaveReturnedMoreRows = bindDirectoryEntryQueryAndRun(l_dbcon, l_direntSql, l_sql, l_sqlID, l_binds, l_accessingUser, p_context, l_readableOnly, p_limit, p_dbLock, p_return);
			if (XSSLog.m_bFileSysEntryTrace) XSSLog.log(17, "DirectoryEntry:1409",
				"Database lookup for entry " + p_fullPath + " on " + p_virtualServer.getName() + " returned " + p_return.size() +
				" results" + (p_return.size() == 1 ? "(revision=" + (((DirectoryEntry) p_return.get(0)).getEntryID()) + ")" : ""));

			return l_queryCouldHaveReturnedMoreRows;
		}
		catch (InternalException l_ie)
		{
			// Internal failures reach callers only as StorageServerException.
			throw new StorageServerException("DirectoryEntry:2203", p_context);
		}
	}


	/**
	 * Returns a pair: element 0 is the SQL ID as an Integer, and element 1 is the SQL text. ID -1
	 * marks SQL built for this call only; ID 4 is cached per docstore.
	 */
	private static Object[] getCachedSql(String p_docStore, DirectoryEntrySql p_direntSql, String p_from, String p_where, Vector p_binds, Context p_context, JDBCConnection p_dbcon)
	{
		String l_sql = null;
		int l_sqlID;
		if ((p_from != null && !p_from.equals("")) || (p_where != null && !p_where.equals("")) || p_binds != null)
		{
			String l_where = p_direntSql.getVersioningPathWhere();
			//default where at the end
			if (p_where != null) l_where += p_where;
			l_sql = p_direntSql.createDirEntQuerySql(0, null, p_from, l_where, "", false, -1, p_dbcon);
			l_sqlID = -1;
		}
		else
		{
			l_sqlID = 4;
			String l_lookMeUp = p_docStore + 4;
			l_sql = (String) m_dirEntSqlCache.get(l_lookMeUp);
			if (l_sql == null)
			{
				String l_where = p_direntSql.getVersioningPathWhere();
				l_sql = p_direntSql.createDirEntQuerySql(0, null, "", l_where, "", false, -1, p_dbcon);
				m_dirEntSqlCache.put(l_lookMeUp, l_sql);
			}
		}
		Object[] l_return = new Object[2];
		l_return[0] = new Integer(l_sqlID);
		l_return[1] = l_sql;
		return l_return;

	}


	/**
	 * Looks up a file or folder by ID, with optional extra tables, where criteria and binds.
	 *
	 * @param p_docStore docstore clue
	 * @param p_fileID ID of file or folder to be returned
	 * @param p_from an optional extra table to include
	 * @param p_where optional additional where criteria
	 * @param p_binds an optional vector of additional binds for the query
	 * @param p_readableOnly <code>true</code> to include only items that the context's user can read, <code>false</code> no constraint
	 * @param p_context Context object that provides the user and security manager
	 * @throws StorageServerException
	 */
	public static DirectoryEntry findFromIDWithExtras(String p_docStore, int p_fileID, String p_from, String p_where, Vector p_binds, boolean p_readableOnly, ContextImpl p_context)
			throws StorageServerException
	{
		Vector l_return = new Vector();
		try
		{
			JDBCConnection l_dbcon = p_context.getDBConnection(p_docStore);
			//create the sql string and cache it
			DirectoryEntrySql l_direntSql = (DirectoryEntrySql) l_dbcon.sqlClassLookup(m_className);
			Object[] l_cachedSql = getCachedSql(p_docStore, l_direntSql, p_from, p_where, p_binds, p_context, l_dbcon);
			int l_sqlID = ((Integer) l_cachedSql[0]).intValue();
			String l_sql = (String) l_cachedSql[1];

			UserBase l_accessingUser = p_context.getContextUser();

			Vector l_binds = createDirEntQuerySqlBindVector(l_dbcon, l_accessingUser, p_context);
			l_direntSql.getVersioningPathBinds(l_binds, p_fileID);
			if (p_binds != null)
			{
				Enumeration l_e = p_binds.elements();
				while (l_e.hasMoreElements()) l_binds.addElement(l_e.nextElement());
			}
			// Lookup by ID never locks rows and has no row limit.
			bindDirectoryEntryQueryAndRun(l_dbcon, l_direntSql, l_sql, l_sqlID, l_binds, l_accessingUser, p_context, p_readableOnly, -1, 0, l_return);

			// Only the first matching row is returned; null means no row, or none that passed the
			// readable filter.
			if (l_return.size() > 0)
			{
				DirectoryEntry l_dirent = (DirectoryEntry) l_return.firstElement();
				return l_dirent;
			}
			return null;
		}
		catch (InternalException l_ie)
		{
			throw new StorageServerException("DirectoryEntry:2203", p_context);
		}
	}

	/**
	 * Returns this file or folder's children.
	 *
	 * @param p_parent parent whose children are to be resolved
	 * @param p_dbLock 0 for no database row lock, otherwise the rows are locked
	 * @param p_depthInfinity Set to true to get everything under this dirent
	 * @param p_context Context object that provides the user and security manager
	 * @throws StorageServerException
	 */
	public static Vector getDirectoryEntriesFromParent(DirectoryEntry p_parent, int p_dbLock, boolean p_depthInfinity, ContextImpl p_context)
			throws StorageServerException
	{
		Vector l_return = new Vector();
		boolean l_lockDBRow = true;
		if (p_dbLock == 0)
			l_lockDBRow = false;
		try
		{
			String l_docStore = p_parent.getDocstoreName();
			JDBCConnection l_dbcon = p_parent.getConnection();
			String l_sql;
			int l_sqlID;

			DirectoryEntrySql l_direntSql = (DirectoryEntrySql) l_dbcon.sqlClassLookup(m_className);

			//the depth infinity query uses a completely different SQL so make a special case
			if (p_depthInfinity)
			{
				Vector l_binds = new Vector(1);
				String l_where = l_direntSql.getChildrenDepthInfinityWhere();
				l_direntSql.getChildrenDepthInfinityBinds(l_binds, p_parent.m_ID);
				// Depth infinity goes through the path lookup with depth 2, the parent's name as
				// the path, and the parent ID bound for the extra where clause.
				getDirectoryEntriesFromDepthAndFullPath(l_docStore, p_parent.getVirtualServer(), p_parent.getName(), 2, "", l_where, "", null, null, l_binds, -1, p_dbLock, false, p_context, l_return);
				return l_return;
			}

			//create the sql string and cache it
			if (l_lockDBRow)
			{
				l_sqlID = 5;
				String l_lookMeUp = l_docStore + 5;
				l_sql = (String) m_dirEntSqlCache.get(l_lookMeUp);
				if (l_sql == null)
				{
					String l_where = l_direntSql.getChildrenWhere();
					String l_orderBy = l_direntSql.getChildrenOrderBy();
					l_sql = l_direntSql.createDirEntQuerySql(0, null, "", l_where, l_orderBy, true, -1, l_dbcon);
					m_dirEntSqlCache.put(l_lookMeUp, l_sql);
				}
			}
			else
			{
				l_sqlID = 6;
				String l_lookMeUp = l_docStore + 6;
				l_sql = (String) m_dirEntSqlCache.get(l_lookMeUp);
				if (l_sql == null)
				{
					String l_where = l_direntSql.getChildrenWhere();
					String l_orderBy = l_direntSql.getChildrenOrderBy();
					l_sql = l_direntSql.createDirEntQuerySql(0, null, "", l_where, l_orderBy, false, -1, l_dbcon);
					m_dirEntSqlCache.put(l_lookMeUp, l_sql);
				}
			}

			UserBase l_accessingUser = p_context.getContextUser();

			Vector l_binds = createDirEntQuerySqlBindVector(l_dbcon, l_accessingUser, p_context);
			// The parent ID follows the user binds, matching the cached children where clause.
			l_binds.addElement(new Integer(p_parent.m_ID));
			bindDirectoryEntryQueryAndRun(l_dbcon, l_direntSql, l_sql, l_sqlID, l_binds, l_accessingUser, p_context, false, -1, p_dbLock, l_return);

			return l_return;
		}
		catch (InternalException l_ie)
		{
			throw new StorageServerException("DirectoryEntry:2203", p_context);
		}
	}

}
