/*
 * Describes the ACL privileges the server supports as a nested supported-privilege XML tree with
 * localized descriptions, and offers static lookups into the same privilege table. The constructor
 * picks a message bundle for the requesting user. getValue then nests calls to supportedPrivilege,
 * each of which reads a row of m_privileges for prefix, name, abstract flag and message key. The
 * int constants are row indexes into that table, so the table order and the constants must stay in
 * step, since privilege, findPrivilege and isAbstract all index by them.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.MessageBundleFactory;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.properties.Namespace;
import com.bridelin.fileSystem.properties.PropertyDefinitionImpl;
import com.bridelin.fileSystem.properties.PropertyID;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.webdav.Collection;
import com.bridelin.webdav.WebdavResource;

public class SupportedPrivilegeSetProperty extends WebdavPropertyImpl
	{
	public static final PropertyDefinitionImpl SUPPORTED_PRIVILEGE_SET = new SupportedPrivilegeSetDefinition();
	/**
	 * Returned by findPrivilege when no row matches; isAbstract treats it as not abstract.
	 */
	public static final int NOT_FOUND = -1;
	public static final int D_WRITE=0;
	public static final int X_WRITE=1;
	public static final int D_WRITE_PROP=2;
	public static final int D_WRITE_CONT=3;
	public static final int D_UNLOCK=4;
	public static final int X_DELETE=5;
	public static final int D_READ=6;
	public static final int D_READ_CUPS=7;
	public static final int X_PERM=8;
	public static final int D_READ_ACL=9;
	public static final int D_WRITE_ACL=10;
	public static final int X_I_READ=11;
	public static final int X_I_WRITE=12;
	public static final int X_I_DELETE=13;
	public static final int X_I_PERM=14;
	public static final int D_ALL=15;
	public static final int D_BIND=16;
	public static final int D_UNBIND=17;

	public SupportedPrivilegeSetProperty(WebdavResource p_resource) throws StorageServerException
		{
		super(SUPPORTED_PRIVILEGE_SET,p_resource);
		m_valueNamespaces.add(Namespace.findAclNamespace());

		// A servlet context takes the locale preference from the HTTP request. Any other context
		// uses the context user's language code, and a failure there is rethrown as
		// StorageServerException, so construction never finishes with m_msgBun null.
		Context l_context = p_resource.getEntry().getContext();
		if (l_context instanceof BridelinServletContext)
			{
			m_msgBun = MessageBundleFactory.getPreferredMessageBundle(BUNDLE,
								((BridelinServletContext)l_context).getHttpServletRequest());
			}
		else
			{
			try
				{
				m_msgBun = MessageBundleFactory.getPreferredMessageBundle(BUNDLE,
								l_context.getContextUser().getLanguageCode());
				}
			catch (BridelinException l_xe)
				{
				throw new StorageServerException("SupportedPrivilegeSetProperty:60", l_xe,l_context);
				}
			}

		}

	public String getValue()
		{
		// Tree: write holds delete (with unbind) and Bridelin write (write-properties,
		// write-content, bind); read holds read-cups, unlock and read-acl; permissions holds
		// write-acl.
		String l_value = new StringBuffer()
				.append(supportedPrivilege(SP1, D_WRITE,
				new StringBuffer()
						.append(supportedPrivilege(SP2, X_DELETE,
								supportedPrivilege(SP3, D_UNBIND)))
						.append(supportedPrivilege(SP2, X_WRITE,
								new StringBuffer()
										.append(supportedPrivilege(SP3, D_WRITE_PROP))
										.append(supportedPrivilege(SP3, D_WRITE_CONT))
										.append(supportedPrivilege(SP2, D_BIND))
										.toString())).toString()))
				.append(supportedPrivilege(SP1, D_READ,
						new StringBuffer()
								.append(supportedPrivilege(SP2, D_READ_CUPS))
								.append(supportedPrivilege(SP2, D_UNLOCK))
								.append(supportedPrivilege(SP2, D_READ_ACL))
								.toString()))
				.append(supportedPrivilege(SP1, X_PERM,
						supportedPrivilege(SP2, D_WRITE_ACL))).toString();
		if (m_resource instanceof Collection)
			{
			l_value +=
				supportedPrivilege(SP1, X_I_READ) +
				supportedPrivilege(SP1, X_I_WRITE) +
				supportedPrivilege(SP1, X_I_DELETE) +
				supportedPrivilege(SP1, X_I_PERM);
			}
		// The whole tree sits inside the all privilege at zero indent; for collections the four
		// inherit privileges become extra children of all, level with write, read and permissions.
		return "\n"+supportedPrivilege("",D_ALL,l_value);
		}

	/**
	 * Callers must pass a row index from 0 to 17; for example privilege(D_READ) returns
	 * "<D:privilege><D:read/></D:privilege>" plus a newline, and X_DELETE gives <XA:delete/>
	 * inside it.
	 */
	public static String privilege(int p_privilege)
		{
		return "<D:privilege><"+ // NOTE: "safe" to hardcode to that prefix because this is ACL namespace and can't be changed
			m_privileges[p_privilege][0] +
			m_privileges[p_privilege][1] +
			"/></D:privilege>\n";
		}

	/**
	 * Matches prefix and name exactly, and the prefix includes its colon:
	 * findPrivilege("XA:","delete") returns 5 (X_DELETE), while ("XA","delete") returns NOT_FOUND.
	 */
	public static int findPrivilege(String p_ns, String p_privilege)
		{
		for (int i=0;i<m_privileges.length;i++)
			if (m_privileges[i][0].equals(p_ns) && m_privileges[i][1].equals(p_privilege))
				return i;
		return NOT_FOUND;
		}

	/**
	 * Out-of-range indexes, NOT_FOUND included, report false instead of failing; D_WRITE gives
	 * true and D_READ gives false.
	 */
	public static boolean isAbstract(int p_privilege)
		{
		if ((p_privilege<0) || p_privilege>=m_privileges.length)
			return false;
		return m_privileges[p_privilege][2].equals(ABSTRACT);
		}

	//
	//	Private classes
	//

	private static class SupportedPrivilegeSetDefinition extends PropertyDefinitionImpl
		{
		public SupportedPrivilegeSetDefinition()
			{
			super(new PropertyID(Namespace.findDavNamespace(),"supported-privilege-set"),0,true,false,false);
			}
		}

	/**
	 * The flags are compared with equals, so the boolean value matters, not the instance.
	 */
	private static final Boolean ABSTRACT = new Boolean(true);
	private static final Boolean CONCRETE = new Boolean(false);
	private static final String SP1="  ";
	private static final String SP2="    ";
	private static final String SP3="      ";
	// namespace prefix, name, abstract flag, description message key
	private static final Object m_privileges[][] = new Object[][]{
			{"D:","write",ABSTRACT,"DAV_WRITE_PRIVILEGE"},
			{"XA:","write",CONCRETE,"BRIDELIN_WRITE_PRIVILEGE"},
			{"D:","write-properties",ABSTRACT,"DAV_WRITE_PROPERTIES_PRIVILEGE"},
			{"D:","write-content",ABSTRACT,"DAV_WRITE_CONTENT_PRIVILEGE"},
			{"D:","unlock", ABSTRACT,"DAV_UNLOCK_PRIVILEGE"},
			{"XA:","delete",CONCRETE, "BRIDELIN_DELETE_PRIVILEGE"}, // WebDAV ACL extension
			{"D:","read",CONCRETE,"DAV_READ_PRIVILEGE"},
			{"D:","read-current-user-privilege-set",ABSTRACT,"DAV_READ_CUPS_PRIVILEGE"},
			{"XA:","permissions",CONCRETE, "BRIDELIN_PERMISSIONS_PRIVILEGE"}, // WebDAV ACL extension
			{"D:","read-acl",ABSTRACT,"DAV_READ_ACL_PRIVILEGE"},
			{"D:","write-acl",ABSTRACT,"DAV_WRITE_ACL_PRIVILEGE"},
			{"XA:","inherit-read",CONCRETE, "BRIDELIN_INHERIT_READ_PRIVILEGE"}, // Bridelin WebDAV extension
			{"XA:","inherit-write",CONCRETE, "BRIDELIN_INHERIT_WRITE_PRIVILEGE"}, // Bridelin WebDAV extension
			{"XA:","inherit-delete",CONCRETE, "BRIDELIN_INHERIT_DELETE_PRIVILEGE"}, // Bridelin WebDAV extension
			{"XA:","inherit-permissions",CONCRETE, "BRIDELIN_INHERIT_PERMISSIONS_PRIVILEGE"}, // Bridelin WebDAV extension
			{"D:","all",CONCRETE,"DAV_ALL_PRIVILEGE"},
			{"D:","bind", ABSTRACT,"DAV_BIND_PRIVILEGE"},
			{"D:","unbind", ABSTRACT,"DAV_UNBIND_PRIVILEGE"}
		};

	/**
	 * Set by the constructor and read by supportedPrivilege for the xml:lang locale and the
	 * description text.
	 */
	private MessageBundle m_msgBun = null;
 
    private String supportedPrivilege(String p_indent,int p_privilege)
    	{
		return supportedPrivilege(p_indent, p_privilege, null);
    	}

    /**
     * Writes the opening tag at p_indent and the privilege two spaces deeper. It adds an abstract
     * marker when the row's flag is ABSTRACT, then a description looked up in m_msgBun by the
     * row's message key. p_child is appended verbatim, so children must carry their own deeper
     * indent; null means a leaf.
     */
    private String supportedPrivilege(String p_indent,int p_privilege,String p_child)
    	{
		StringBuffer l_value = new StringBuffer(p_indent);
		l_value.append("<D:supported-privilege>\n");
		l_value.append(p_indent); l_value.append(SP1);
		l_value.append(privilege(p_privilege));
		if (m_privileges[p_privilege][2].equals(ABSTRACT))
			{
			l_value.append(p_indent); l_value.append("  <D:abstract/>\n");
			}
		l_value.append(p_indent); l_value.append("  <D:description xml:lang=\"");
		l_value.append(m_msgBun.getLocale());
		l_value.append("\">");
		l_value.append(m_msgBun.getString((String)m_privileges[p_privilege][3]));
		l_value.append("</D:description>\n");
		if (p_child!=null)
			{
			l_value.append(p_child);
			}
		l_value.append(p_indent); l_value.append("</D:supported-privilege>\n");
		return l_value.toString();
		}

	/**
	 * Base name of the message bundle passed to MessageBundleFactory for the description strings.
	 */
	private static final String BUNDLE = "com.bridelin.storageServer.messages.Common";

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/properties/SupportedPrivilegeSetProperty.java,v 1.6 2004/10/08 15:35:01 cwhite Exp $");

	}
