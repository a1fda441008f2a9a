/*
 * Abstract base for an entry's permission failures. It keeps the request context so that
 * subclasses can build a WebDAV need-privileges precondition body for the entry.
 */
package com.bridelin.storageServer.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.URL;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.Xml;
import com.bridelin.fileSystem.properties.Namespace;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.webdav.properties.SupportedPrivilegeSetProperty;

import java.net.MalformedURLException;

/**
 * Abstract superclass for file system permission exceptions
 */
public abstract class EntryPermissionDeniedException extends FileSystemEntryException
{
	/**
	 * Kept so that getEntryPrecondition can tell whether the failure arose inside a servlet
	 * request.
	 */
	private Context m_context;
	
	private VirtualServer m_virtualServer;
	
	public EntryPermissionDeniedException(VirtualServer p_virtualServer, String p_entryName, Context p_context)
	{
		super(p_virtualServer, p_entryName, p_context);
		m_context = p_context;
		m_virtualServer = p_virtualServer;
	}

	/**
	 * Wraps the entry's URL and the privilege element for the given number in a need-privileges
	 * element declared in the ACL namespace. Subclasses pass 1 for write, 5 for delete and 8 for
	 * permission. It returns an empty string outside a servlet context, for a null URL, or on
	 * MalformedURLException.
	 */
	protected String getEntryPrecondition(int p_neededPrivilege)
	{
		if (!(m_context instanceof BridelinServletContext)) return "";		//not in a web context
		try
		{
			// The entry name is made HTTP-safe before being resolved against the servlet context
			// into an absolute URL.
			String l_url = new URL((BridelinServletContext)m_context, ServletUtil.string2HttpSafe(getEntryName())).toString();
			
			if (l_url == null) return "";
		
			return Xml.DavElement("need-privileges", Xml.DavElement("resource", Xml.DavElement("href",  l_url) + SupportedPrivilegeSetProperty.privilege(p_neededPrivilege)), WebdavUtil.getNamespaceDeclaration(Namespace.findAclNamespace()));
		}
		catch (MalformedURLException l_xe) { return ""; }	//should never happen
	}
	
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/api/EntryPermissionDeniedException.java,v 42.1 2004/09/22 20:00:23 rwhite Exp $");
}
