/*
 * Caches Namespace objects by name and by numeric ID for the static lookup methods of Namespace.
 * Eight built-in namespaces live in fixed fields and are matched by a chain of comparisons before
 * either table is consulted. Any other namespace enters the tables only through addNamespace,
 * which Namespace calls after reading or inserting a database row. Every method synchronizes on
 * the class, so both tables change together.
 */
package com.bridelin.fileSystem.properties;

import java.util.Hashtable;

public class NamespaceCache
{
	protected static synchronized void addNamespace(Namespace p_namespace)
	{
		// Hashtable.put replaces any earlier entry under the same name or ID.
		m_namespaces.put(p_namespace.getName(), p_namespace);
		m_namespacesInts.put(p_namespace.getID(), p_namespace);
	}

	protected static synchronized Namespace find(String p_namespaceName)
	{
		Namespace l_return = null;

		// Built-in names resolve here even though they are never put into m_namespaces. A null
		// name throws NullPointerException, and a zero-length name returns the -2 entry.
		if (p_namespaceName.equals("DAV:"))
			l_return = m_dav;
		else if (p_namespaceName.equals("http://www.bridelin.com/namespaces/StorageServer"))
			l_return = m_wfs;
		else if (p_namespaceName.equals(Namespace.WEBUI_NS))
			l_return = m_webui;
		else if (p_namespaceName.equals("http://www.bridelin.com/namespaces/StorageServer/acl/"))
			l_return = m_acl;
		else if (p_namespaceName.equals("http://schemas.xmlsoap.org/soap/encoding/"))
			l_return = m_soapEncoding;
		else if (p_namespaceName.equals("http://www.w3.org/2001/XMLSchema"))
			l_return = m_xmlSchema;
		else if (p_namespaceName.equals("http://www.w3.org/2001/XMLSchema-instance"))
			l_return = m_xmlSchemaInst;
		else if (p_namespaceName.length() == 0)
			l_return = m_null;
		else
			l_return = (Namespace)m_namespaces.get(p_namespaceName);

		return l_return;
	}

	protected static synchronized Namespace find(int p_namespaceID)
	{
		Namespace l_return = null;

		// IDs 0 and -1 through -7 map to the built-ins; for example, find(-4) matches WEBUI_ID and
		// returns m_webui. Any other ID returns null unless addNamespace stored it.
		if (p_namespaceID == 0)
			l_return = m_dav;
		else if (p_namespaceID == -1)
			l_return = m_wfs;
		else if (p_namespaceID == Namespace.WEBUI_ID)
			l_return = m_webui;
		else if (p_namespaceID == -3)
			l_return = m_acl;
		else if (p_namespaceID == -2)
			l_return = m_null;
		else if (p_namespaceID == -5)
			l_return = m_soapEncoding;
		else if (p_namespaceID == -6)
			l_return = m_xmlSchema;
		else if (p_namespaceID == -7)
			l_return = m_xmlSchemaInst;
		else
			l_return = (Namespace)m_namespacesInts.get(p_namespaceID);

		return l_return;
	}

	/**
	 * Keyed by name, mirroring m_namespacesInts, which is keyed by ID.
	 */
	private static Hashtable m_namespaces = new Hashtable();
	private static com.bridelin.util.IntHashtable m_namespacesInts = new com.bridelin.util.IntHashtable();

	// default namespaces
	private static Namespace m_dav = new Namespace(0, "DAV:");
	/**
	 * These IDs must agree with the checks in both find methods; findNullNamespace depends on -2.
	 */
	private static Namespace m_wfs = new Namespace(-1,"http://www.bridelin.com/namespaces/StorageServer");
	private static Namespace m_xmlSchema = new Namespace(-6,"http://www.w3.org/2001/XMLSchema");
	private static Namespace m_xmlSchemaInst = new Namespace(-7,"http://www.w3.org/2001/XMLSchema-instance");
	private static Namespace m_soapEncoding = new Namespace(-5,"http://schemas.xmlsoap.org/soap/encoding/");
	private static Namespace m_acl = new Namespace(-3,"http://www.bridelin.com/namespaces/StorageServer/acl/");
	private static Namespace m_webui = new Namespace(Namespace.WEBUI_ID,Namespace.WEBUI_NS);
	private static Namespace m_null = new Namespace(-2,"");

	private static final String RCSVersion = com.bridelin.common.api.ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/properties/NamespaceCache.java,v 42.1 2004/04/13 05:37:42 devuser Exp $");
}
