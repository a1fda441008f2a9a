/*
 * Computes the DAV current-user-privilege-set value for the caller on a file-system entry.
 * getValue asks the context's security manager for the four direct rights. For a Directory it also
 * reads the child-inherit rights from the current user's access control entry, or from
 * OWNER@PUBLIC's when the user owns the entry. The resulting flags go to one of two genPrivileges
 * overloads, which join privilege elements built by SupportedPrivilegeSetProperty. A
 * BridelinException while gathering rights leaves the remaining flags false, so the value lists
 * fewer privileges instead of failing.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.Directory;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.properties.Namespace;
import com.bridelin.fileSystem.properties.PropertyDefinitionImpl;
import com.bridelin.fileSystem.properties.PropertyID;
import com.bridelin.security.ContextImpl;
import com.bridelin.storageServer.permissions.api.DirectoryAccessControlEntry;
import com.bridelin.storageServer.security.api.FileSystemSecurityManager2;
import com.bridelin.util.XSSLog;
import com.bridelin.webdav.WebdavResource;

public class CurrentUserPrivilegeSetProperty extends WebdavPropertyImpl
{
	public static final PropertyDefinitionImpl CURRENT_USER_PRIVILEGE_SET=new CurrentUserPrivilegeSetDefinition();

	/**
	 * create a new CurrentUserPrivilegeSetProperty
	 * @param p_resource WebdavResource to contain the property 'current-user-privilege-set'
	 */
	public CurrentUserPrivilegeSetProperty(WebdavResource p_resource)
	{
		super(CURRENT_USER_PRIVILEGE_SET, p_resource);
		// Records the ACL namespace in m_valueNamespaces when the property is created, alongside
		// the generated privilege elements.
		m_valueNamespaces.add(Namespace.findAclNamespace());
	}

	public String getValue()
	{
		StringBuffer l_value=new StringBuffer("");
		// The cast and the security-manager lookup run before the try, so an exception from them
		// is not caught below.
		DirectoryEntry l_entry=(DirectoryEntry)getFileSystemEntry();
		FileSystemSecurityManager2 l_secmgr=l_entry.getContext().getContextFileSystemSecurityManager();

		// Every flag starts false, so any right whose check never ran counts as not granted.
		boolean l_read=false;
		boolean l_write=false;
		boolean l_delete=false;
		boolean l_permissions=false;
		boolean l_inheritRead=false;
		boolean l_inheritWrite=false;
		boolean l_inheritDelete=false;
		boolean l_inheritPermissions=false;

		try
		{
			// Checks run in order. If isEntryWriteable throws, read keeps its result, while write,
			// delete, permissions and all inherit flags stay false.
			l_read=l_secmgr.isEntryReadable(l_entry);
			l_write=l_secmgr.isEntryWriteable(l_entry);
			l_delete=l_secmgr.isEntryDeleteable(l_entry);
			l_permissions=l_secmgr.isEntryPermissionable(l_entry);
			if(l_entry instanceof Directory)
			{
				//the owner's inherit rights are read from the OWNER@PUBLIC entry
				String l_principalID=((ContextImpl)(l_entry.getContext())).isEntryOwner(l_entry)?"OWNER@PUBLIC":l_entry.getContext().getContextUser().getPrincipalID();
				// The cast assumes a directory's access control entry is a
				// DirectoryAccessControlEntry.
				DirectoryAccessControlEntry l_dace=(DirectoryAccessControlEntry)l_entry.getAccessControlEntry(l_principalID);
				l_inheritRead=l_dace.isChildInheritReadable();
				l_inheritWrite=l_dace.isChildInheritWriteable();
				l_inheritDelete=l_dace.isChildInheritDeleteable();
				l_inheritPermissions=l_dace.isChildInheritPermissionable();
			}
		}
		catch(BridelinException l_xe)
		{
			((ContextImpl)(l_entry.getContext())).popException();
			// The exception is popped from the context before only its string form is logged. The
			// method then continues with whatever flags were already set.
			XSSLog.log(XSSLog.PROPERTY_ERROR, "CurrentUserPrivilegeSetProperty:10", l_xe.toString());
		}
		// The same instanceof test picks the overload: directories report eight flags, and
		// everything else reports four.
		if(l_entry instanceof Directory)
		{
			return genPrivileges(l_read, l_write, l_delete, l_permissions, l_inheritRead, l_inheritWrite, l_inheritDelete, l_inheritPermissions );
		}
		else
		{
			return genPrivileges(l_read, l_write, l_delete, l_permissions);
		}
	}

	/**
	 * generate a privilege string for files
	 */
	public static String genPrivileges(boolean p_read,boolean p_write,boolean p_delete,boolean p_permissions)
	{
		// Starts empty so that no granted right yields "", and the appends below need no null
		// check.
		String l_returnValue="";
		// When all four rights hold, one combined privilege replaces the list. Otherwise granted
		// rights are appended in the order read, write, delete, permissions. For example, read and
		// write only gives privilege(D_READ) followed by privilege(X_WRITE), and no rights gives "".
		if (p_read && p_write && p_delete && p_permissions )
		{
			l_returnValue=SupportedPrivilegeSetProperty.privilege(SupportedPrivilegeSetProperty.D_ALL);
		}
		else
		{
			if (p_read)
				l_returnValue=SupportedPrivilegeSetProperty.privilege(SupportedPrivilegeSetProperty.D_READ);
			if (p_write)
				l_returnValue+=SupportedPrivilegeSetProperty.privilege(SupportedPrivilegeSetProperty.X_WRITE);
			if (p_delete)
				l_returnValue+=SupportedPrivilegeSetProperty.privilege(SupportedPrivilegeSetProperty.X_DELETE);
			if (p_permissions)
				l_returnValue+=SupportedPrivilegeSetProperty.privilege(SupportedPrivilegeSetProperty.X_PERM);
		}
		return l_returnValue;
	}

	/**
	 * generate a privilege string for directories
	 */
	public static String genPrivileges(boolean p_read,boolean p_write,boolean p_delete,boolean p_permissions,boolean p_inheritRead, boolean p_inheritWrite, boolean p_inheritDelete, boolean p_inheritPermissions)
	{
		// Same scheme as the file overload but with eight flags. D_ALL is used only when all eight
		// hold. Otherwise granted rights are appended in the order read, write, delete,
		// permissions, then the four inherit rights. For example, full direct rights without
		// inherit rights give four separate elements, not D_ALL.
		String l_returnValue="";
		if (p_read && p_write && p_delete && p_permissions && p_inheritRead && p_inheritWrite && p_inheritDelete && p_inheritPermissions)
		{
			l_returnValue=SupportedPrivilegeSetProperty.privilege(SupportedPrivilegeSetProperty.D_ALL);
		}
		else
		{
			// Plain assignment is enough here because l_returnValue is still empty at this point.
			if (p_read)
				l_returnValue=SupportedPrivilegeSetProperty.privilege(SupportedPrivilegeSetProperty.D_READ);
			if (p_write)
				l_returnValue+=SupportedPrivilegeSetProperty.privilege(SupportedPrivilegeSetProperty.X_WRITE);
			if (p_delete)
				l_returnValue+=SupportedPrivilegeSetProperty.privilege(SupportedPrivilegeSetProperty.X_DELETE);
			if (p_permissions)
				l_returnValue+=SupportedPrivilegeSetProperty.privilege(SupportedPrivilegeSetProperty.X_PERM);
			// The inherit privileges always follow the direct ones, so their order in the output
			// is fixed.
			if (p_inheritRead)
				l_returnValue+=SupportedPrivilegeSetProperty.privilege(SupportedPrivilegeSetProperty.X_I_READ);
			if (p_inheritWrite)
				l_returnValue+=SupportedPrivilegeSetProperty.privilege(SupportedPrivilegeSetProperty.X_I_WRITE);
			if (p_inheritDelete)
				l_returnValue+=SupportedPrivilegeSetProperty.privilege(SupportedPrivilegeSetProperty.X_I_DELETE);
			if (p_inheritPermissions)
				l_returnValue+=SupportedPrivilegeSetProperty.privilege(SupportedPrivilegeSetProperty.X_I_PERM);
		}
		return l_returnValue;
	}


	private static class CurrentUserPrivilegeSetDefinition extends PropertyDefinitionImpl
	{
		public CurrentUserPrivilegeSetDefinition()
		{
			super(new PropertyID(Namespace.findDavNamespace(),"current-user-privilege-set"),0,true, false, false);
		}
	}
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/properties/CurrentUserPrivilegeSetProperty.java,v 1.4 2004/06/05 01:40:09 devuser1 Exp $");

}
