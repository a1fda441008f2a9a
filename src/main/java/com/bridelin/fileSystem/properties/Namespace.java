package com.bridelin.fileSystem.properties;

import com.bridelin.common.InternalException;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.fileSystem.properties.sql.NamespaceSql;

/**
 * Identity is the numeric ID: equals compares IDs only and ignores the name.
 */
public class Namespace
{
	public static final String WEBUI_NS = "http://www.bridelin.com/namespaces/custom/";

	/** the WebUI namespace id */
	public static final int WEBUI_ID = -4;


	/**
	 * The registered DAV: namespace
	 * @return dav namespace
	 */
	public static Namespace findDavNamespace()
	{
		return NamespaceCache.find("DAV:");
	}

	/**
	 * Get the Bridelin namespace
	 * @return Bridelin namespace
	 */
	public static Namespace findBridelinNamespace()
	{
		return NamespaceCache.find("http://www.bridelin.com/namespaces/StorageServer");
	}

	/**
	 * Get the ACL namespace
	 * @return ACL namespace
	 */
	public static Namespace findAclNamespace()
	{
		return NamespaceCache.find("http://www.bridelin.com/namespaces/StorageServer/acl/");
	}

	/**
	 * Get the WebUI custom namespace
	 * @return WebUI custom namespace
	 */
	public static Namespace findWebuiCustomNamespace()
	{
		return NamespaceCache.find(Namespace.WEBUI_NS);
	}

	/**
	 * Get the null (empty) namespace
	 * @return null namespace
	 */
	public static Namespace findNullNamespace()
	{
		// Looked up by the reserved ID -2 rather than by name; the cache maps both -2 and the
		// empty name to the same built-in object.
		return NamespaceCache.find(-2);
	}

	public static Namespace findXmlSchemaNamespace()
	{
		return NamespaceCache.find("http://www.w3.org/2001/XMLSchema");
	}

	public static Namespace findXmlSchemaInstanceNamespace()
	{
		return NamespaceCache.find("http://www.w3.org/2001/XMLSchema-instance");
	}

	public static Namespace findSoapEncodingNamespace()
	{
		return NamespaceCache.find("http://schemas.xmlsoap.org/soap/encoding/");
	}

	/**
	 * return a temporary namespace with the given name.
	 * It may not be in the database (yet) and may get a different
	 * namespace ID if saved to the database.
	 */
	public static Namespace getTemporaryNamespace(String p_nsName)
	{
		Namespace l_return = NamespaceCache.find(p_nsName);
		if (l_return == null)
		{
			// Temporary IDs count down from -10, below the reserved built-in IDs 0 to -7, so they
			// never match a fixed one. The result is not cached, so each call for an unknown name
			// makes a new object with a new ID, and two such objects are not equal.
			synchronized (Namespace.class)
			{
				l_return = new Namespace(m_nextTemporaryID--,p_nsName);
			}
		}
		return l_return;
	}

	static public Namespace find(String p_namespace)
		throws InternalException
	{
		// start w cache
		Namespace l_return = NamespaceCache.find(p_namespace);

		// On a cache miss the database is queried; the borrowed connection and result set are
		// released in the finally block.
		if (l_return == null)
		{
			// not in cache, try the database
			JDBCConnection l_dbcon = JDBCConnectionPool.borrowBaseConnection();
			NamespaceSql l_nameSql = (NamespaceSql)l_dbcon.sqlClassLookup(m_className);

			JDBCResultSet l_rset = null;
			try
			{
				l_rset = l_nameSql.findFromName(l_dbcon, p_namespace);

				// Only the first row is read. With no row the method returns null and caches
				// nothing, so the next call queries again.
				if (l_rset.next())
				{
					l_return = new Namespace(l_rset.getInt(1),p_namespace);

					// add to cache
					NamespaceCache.addNamespace(l_return);
				}
			}
			finally
			{
				if( l_rset != null )
					l_rset.close();
				if( l_dbcon != null )
					JDBCConnectionPool.returnConnection(l_dbcon);
			}
		}

		return l_return;
	}

	static public Namespace find(int p_namespaceID)
		throws InternalException
	{
		// start w cache
		Namespace l_return = NamespaceCache.find(p_namespaceID);

		if (l_return == null)
		{
			// not in cache, try the database
			JDBCConnection l_dbcon = JDBCConnectionPool.borrowBaseConnection();
			NamespaceSql l_nameSql = (NamespaceSql)l_dbcon.sqlClassLookup(m_className);

			JDBCResultSet l_rset = null;
			try
			{
				l_rset = l_nameSql.findFromID(l_dbcon, p_namespaceID);

				if (l_rset.next())
				{
					// The name is read as UTF-8.
					String l_nsName = l_rset.getUTF8String(1);
					l_return = new Namespace(p_namespaceID,l_nsName);

					// add to cache
					NamespaceCache.addNamespace(l_return);
				}
			}
			finally
			{
				if( l_rset != null )
					l_rset.close();
				if( l_dbcon != null )
					JDBCConnectionPool.returnConnection(l_dbcon);
			}
		}

		return l_return;
	}

	/**
	 * Create a new namespace when one does not exist
	 */
	static public Namespace create(String p_namespace)
		throws InternalException
	{
		// Looking up first means an existing name keeps its ID instead of getting a second row.
		Namespace l_return = find(p_namespace);
		if (l_return != null)
			return l_return;

		JDBCConnection l_dbcon = null;
		try
		{
			l_dbcon = JDBCConnectionPool.borrowBaseConnection();
			NamespaceSql l_nameSql = (NamespaceSql)l_dbcon.sqlClassLookup(m_className);

			// The ID comes from the "xy_namespaces" sequence before the insert, so the new object
			// and the row share it.
			int l_namespaceID = SequenceGenerator.getNextval("xy_namespaces");
			l_nameSql.create(l_dbcon, l_namespaceID, p_namespace);

			l_return = new Namespace(l_namespaceID,p_namespace);
			// add to cache
			NamespaceCache.addNamespace(l_return);

		}
		finally
		{
			if( l_dbcon != null )
				JDBCConnectionPool.returnConnection(l_dbcon);
		}

		return l_return;
	}

	public int getID()
	{
		return m_ID;
	}

	public String getName()
	{
		return m_name;
	}

	/**
	 * Two namespaces with the same ID are equal even if their names differ.
	 */
	public boolean equals(Object obj)
	{
		boolean l_match = false;

		if( obj instanceof Namespace )
		{
			Namespace l_NS = (Namespace)obj;
			if( l_NS.getID() == m_ID )
				l_match = true;
		}
		return l_match;
	}

	public int hashCode()
	{
		return m_ID;
	}

	// Namespaces are built by the static lookup methods and by NamespaceCache.
	protected Namespace(int p_ID, String p_name)
	{
		m_ID = p_ID;
		m_name = p_name;
	}

	private int m_ID;
	private String m_name;

	/**
	 * Decremented on every temporary namespace: -10, -11, -12 and so on.
	 */
	private static int m_nextTemporaryID = -10;

	private static final String m_className = "com.bridelin.fileSystem.properties.Namespace";

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/properties/Namespace.java,v 42.5 2004/04/13 23:03:04 devuser Exp $");

}
