/*
 * Represents a group of users stored in a database, together with the static methods that create,
 * find, delete and search such groups. Every database method borrows a pooled base connection and
 * resolves a GlobalGroupSql helper from it using m_className. It then makes one or more helper
 * calls and returns the connection in a finally block. Each instance keeps the principal ID, name,
 * location and description it was built with. Member lists are read fresh from the database on
 * each call, and reading them also removes members whose user can no longer be found.
 */
package com.bridelin.security.api;

import com.bridelin.common.InternalException;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.StringUtil;
import com.bridelin.common.VirtualServerImpl;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.Xml;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.security.PropertyImpl;
import com.bridelin.security.api.sql.GlobalGroupSql;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.util.MessageBundleImpl;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Vector;

/**
* GlobalGroup is an access control group whose members are Bridelin users.
**/
public class GlobalGroup implements Group
{

	/**
	 * Inserted between the escaped group name and the virtual-server part of each principal ID
	 * that create builds.
	 */
	protected static final String GLOBAL_GROUP_PID_SEGMENT = ":XY_GLOBAL_GROUP";

	// Instance Variables
	private String m_principalID;
	/**
	 * Serves as the group's ID, its UID and the last path segment of its principal URL.
	 */
	private String m_name;
	/**
	 * May be null; getDisplayName and getDescription fall back when it is.
	 */
	private String m_description;
	/**
	 * Virtual server name; getPrincipalURL resolves it to find the host.
	 */
	private String m_location;

	/**
	 * Uses the description when it is non-empty, otherwise the name, so a group with no
	 * description shows its bare name.
	 */
	public String getDisplayName() 
	{
		if (m_description == null || m_description.length()==0)
	    return m_name;
		else
	    return m_description;
	}

	/**
	 * Falls back to getID when the display name is empty, and uses the default bundle unless a
	 * non-empty language code is given. The chosen name is then formatted with the GROUP_FORMAT
	 * message.
	 */
	public final String getTranslatedDisplayName(String p_languageCode) throws BridelinException
	{
		String l_name=getDisplayName();
		if(l_name==null || l_name.equals(""))
			l_name=getID();
		MessageBundle l_msgBun=MessageBundleImpl.getDefaultStorageServerMessageBundle();
		if(p_languageCode!=null && !(p_languageCode.equals("")))
			l_msgBun=MessageBundleImpl.getStorageServerMessageBundle(p_languageCode);
		return l_msgBun.getFormattedString("GROUP_FORMAT", l_name);
	}
 
	public String getID() 
	{
		return m_name;
	}
 
	public String getPrincipalID() 
	{
		return m_principalID;
	}

	public String getPrincipalURL(BridelinServletContext p_context) throws BridelinException
	{
		// The result has the form host + servlet prefix + "/groups/" + name. The name is made
		// HTTP-safe and its slashes are escaped, so a name with a slash stays one path segment.
		String l_url=new StringBuffer().append( ServletUtil.getCommonHost(VirtualServer.find(this.getLocation()),p_context) ).append( Parameters.getPrincipalServletOutPrefix() ).append("/").append("groups").append("/").append(StringUtil.escapeSlashes( ServletUtil.string2HttpSafe(m_name) )).toString();
		return l_url;
	}
	
	/**
	 * The member-set property runs getMembers, so building it queries the database and can prune
	 * missing users. The membership and alternate-URI properties are always empty strings.
	 */
	public Property[] getProperties(BridelinServletContext p_context) throws BridelinException
	{
		Collection l_props=new ArrayList();
		l_props.add(new PropertyImpl(PrincipalManagerBase.m_displayNamePropID, this.getDisplayName()));
		String l_resType="<D:principal/><D:collection/>";
		l_props.add(new PropertyImpl(PrincipalManagerBase.m_resourceTypePropID, l_resType));
		l_props.add(new PropertyImpl(PrincipalManagerBase.m_principalPropID, Xml.DavElement("href",this.getPrincipalURL(p_context))));
		l_props.add(new PropertyImpl(PrincipalManagerBase.m_userPropID, this.getUID()));
		l_props.add(new PropertyImpl(PrincipalManagerBase.m_alternateURIsetPropID, ""));
		Principal[] l_members=this.getMembers();
		String l_children="";
		// The null check covers getMembers returning null for a group with no members, which
		// leaves the member set empty.
		for(int i=0; (l_members!=null && i<l_members.length); i++)
			l_children+=Xml.DavElement("href",l_members[i].getPrincipalURL(p_context))+"\n";
		l_props.add(new PropertyImpl(PrincipalManagerBase.m_groupMemberSetID, l_children));
		l_props.add(new PropertyImpl(PrincipalManagerBase.m_groupMembershipID, ""));
		return (Property[]) l_props.toArray(new Property[0]);
	}
	
	/**
	 * Get the members of the group, not recursively
	 * @return array of 1 or more users, or null if no members
	 **/
	public Principal[] getMembers() throws BridelinException 
	{
		// Stays null when no live member is found, so callers get null rather than an empty array.
		Principal[] l_return = null;
		JDBCConnection l_dbcon = null;
		Collection l_users = new ArrayList();
		// The borrow happens before the try block, so if it fails there is no connection to
		// return.
		l_dbcon=JDBCConnectionPool.borrowBaseConnection();
		JDBCResultSet l_rset=null;
		try
		{
			GlobalGroupSql l_globalGroupSql = (GlobalGroupSql)(l_dbcon.sqlClassLookup( m_className ));
			l_rset = l_globalGroupSql.getMembers(l_dbcon, this.getPrincipalID());
			String l_entryPrincipalID = null;
			while (l_rset.next()) 
			{
				l_entryPrincipalID = l_rset.getUTF8String(1);
				// A principal ID that findUser cannot resolve is taken as a deleted user. It is
				// removed from the group and left out of the result.
				UserBase l_user = PrincipalManager.findUser(l_entryPrincipalID);
				if(l_user != null) 
				{
					l_users.add(l_user);
				} 
				else  //the user doesn't exist anymore --- remove from group
				{
					if (XSSLog.m_bBridelinUserTrace) XSSLog.log(XSSLog.BRIDELIN_USER_TRACE, "GlobalGroup:161", l_entryPrincipalID+" no longer exists, removing from member list of "+this.getPrincipalID());
					removeMember(l_entryPrincipalID);
				}
			}
			if (!l_users.isEmpty()) 
			{
				l_return = (Principal[]) l_users.toArray(new Principal[0]);
			}
		}
		finally
		{
			// Closes the result set and returns the connection even when the loop or a removal
			// throws.
			cleanUpConnection(l_rset, l_dbcon);
		}
		return l_return;
	}

	public String getLocation() 
	{
		return m_location;
	}

	public String getName() 
	{
		return m_name;
	}

	public String getDescription() 
	{
		// Never returns null, unlike getDisplayName, which can return a null name.
		if (m_description == null) return "";
		else return m_description;
	}

	/**
	 * Writes only to the database. m_description on this instance keeps the old value, so
	 * getDisplayName still shows it.
	 */
	public void setDescription(String p_newDescription) throws BridelinException
	{
		JDBCConnection l_dbcon = null;
		try 
		{
			l_dbcon=JDBCConnectionPool.borrowBaseConnection();
			GlobalGroupSql l_globalGroupSql = (GlobalGroupSql)(l_dbcon.sqlClassLookup( m_className ));
			l_globalGroupSql.setDescription(l_dbcon, m_principalID, p_newDescription);
		} 
		finally 
		{
			cleanUpConnection(null, l_dbcon);
		}
	}

	public int hashCode() 
	{
		// Equality and hashing both use the principal ID alone, so two instances loaded separately
		// for the same group merge as duplicates in GroupArray.
		return m_principalID.hashCode();
	}

	public boolean equals(Object p_obj) 
	{
		boolean test=false;
		// Requires exactly the same runtime class, so a subclass instance with the same ID is
		// never equal.
		if( p_obj!=null && p_obj.getClass().equals(this.getClass()) ) 
		{
			test=((GlobalGroup)p_obj).getPrincipalID().equals(this.getPrincipalID());
		}
		return test;
	}


	/**
	 * Add a user to this Group.
	 */
	public void addMember(UserBase p_newMember) throws BridelinException 
	{
		JDBCConnection l_dbcon = null;
		try
		{
			l_dbcon=JDBCConnectionPool.borrowBaseConnection();
			GlobalGroupSql l_globalGroupSql = (GlobalGroupSql)(l_dbcon.sqlClassLookup( m_className ));
			// The group's principal ID is passed twice, and the current GMT time from ServletUtil
			// is the timestamp.
			l_globalGroupSql.addMember(l_dbcon, this.getPrincipalID(), p_newMember.getPrincipalID(), this.getPrincipalID(), ServletUtil.getGMT());
		}
		finally 
		{
			cleanUpConnection(null, l_dbcon);
		}
	}

	/**
	 * Remove a user from this group.  The user still exists.
	 */
	public void removeMember(String p_entryPrincipalID) throws BridelinException
	{
		// A null or empty ID throws WFSSecurityException without touching the database.
		if(p_entryPrincipalID != null && !p_entryPrincipalID.equals(""))
		{
			JDBCConnection l_dbcon=null;
			try
			{
				l_dbcon=JDBCConnectionPool.borrowBaseConnection();
				GlobalGroupSql l_globalGroupSql = (GlobalGroupSql)(l_dbcon.sqlClassLookup( m_className ));
				l_globalGroupSql.removeMember(l_dbcon, this.getPrincipalID(), p_entryPrincipalID);
			}
			finally
			{
				cleanUpConnection(null, l_dbcon);
			}
		}
		else
		throw new WFSSecurityException("GlobalGroup:231 - invalid principalID to remove");
	}

	/**
	 * Return the group name as the UID.
	 */
	protected String getUID()
	{
		return this.getName();
	}

	/**
	 * Method create.
	 * @param p_vserver
	 * @param p_name
	 * @param p_location
	 * @param p_description
	 * @param p_creatorID
	 * @return GlobalGroup
	 * @throws BridelinException
	 */
	protected static GlobalGroup create(VirtualServer p_vserver,String p_name,String p_location,String p_description,String p_creatorID) throws BridelinException
	{
		JDBCConnection l_dbcon=null;
		try
		{
			l_dbcon=JDBCConnectionPool.borrowBaseConnection();
			int l_vsID=p_vserver.getID();
			// Builds the principal ID from the HTTP-safe name, the segment, "@", the virtual
			// server ID, ":" and the next value of the idg_users sequence. For example, a name the
			// escaping leaves unchanged, "sales", on server 3 with sequence 17 gives
			// "sales:XY_GLOBAL_GROUP@3:17". The sequence number keeps IDs distinct when names
			// repeat.
			String l_principalID=new StringBuffer().append(ServletUtil.string2HttpSafe(p_name)).append(GLOBAL_GROUP_PID_SEGMENT).append("@").append(l_vsID).append(":").append( SequenceGenerator.getNextval( "idg_users" )).toString();
			GlobalGroupSql l_globalGroupSql = (GlobalGroupSql)(l_dbcon.sqlClassLookup( m_className ));
			// The row is inserted before the object is built, so a failed insert returns no group.
			l_globalGroupSql.create(l_dbcon,l_principalID,p_name,l_vsID,p_description,p_creatorID,ServletUtil.getGMT());
			GlobalGroup l_group=new GlobalGroup(l_principalID,p_name,p_location,p_description);
			if (XSSLog.m_bBridelinUserTrace) XSSLog.log(XSSLog.BRIDELIN_USER_TRACE, "GlobalGroup:341", "Successfully created Global Group "+l_group.getPrincipalID());
			return l_group;
		}
		finally
		{
			if(l_dbcon!=null)
				JDBCConnectionPool.returnConnection(l_dbcon);
		}
	}

	/**
	 * Method findGlobalGroup.
	 * @param p_principalID
	 * @return GlobalGroup, or null if not found
	 * @throws WFSSecurityException
	 */
	protected static GlobalGroup findGlobalGroup(String p_principalID) throws WFSSecurityException
	{
		JDBCResultSet l_rset=null;
		JDBCConnection l_dbcon = null;
		try
		{
			try
			{
				l_dbcon=JDBCConnectionPool.borrowBaseConnection();
				try
				{
					GlobalGroupSql l_globalGroupSql = (GlobalGroupSql)(l_dbcon.sqlClassLookup( m_className ));
					l_rset = l_globalGroupSql.find(l_dbcon, p_principalID);
					if (l_rset.next()) 
					{
						// Row columns are principal ID, name, virtual server number and
						// description. The number is turned into the server name through
						// VirtualServerImpl.
						return(new GlobalGroup(
							l_rset.getUTF8String(1),
							l_rset.getUTF8String(2),
							VirtualServerImpl.find(l_rset.getInt(3)).getName(),
							l_rset.getUTF8String(4)
							)
						);

					} 
					else 
					{
						// A missing row gives null rather than an exception.
						return(null);
					}
				}
				finally
				{
					// The inner finally closes the result set before the outer finally returns the
					// connection.
					if(l_rset!=null) l_rset.close();
				}
			}
			finally 
			{
				if(l_dbcon!=null)JDBCConnectionPool.returnConnection(l_dbcon);
			}
		} 
		catch (InternalException l_ie) 
		{
			// Connection and result-set errors are wrapped as a WFSSecurityException.
			throw new WFSSecurityException("GlobalGroup:400",l_ie);
		} 
	}

	/**
	* remove the specified global group from the system
	*/
	protected static void removeGlobalGroup(GlobalGroup p_group) throws WFSSecurityException {
		JDBCConnection l_dbcon=null;
		try
		{
			try
			{
				l_dbcon=JDBCConnectionPool.borrowBaseConnection();
				GlobalGroupSql l_globalGroupSql = (GlobalGroupSql)(l_dbcon.sqlClassLookup( m_className ));
				// Deletes by principal ID only, so any GlobalGroup with the same ID works as the
				// argument.
				l_globalGroupSql.delete(l_dbcon, p_group.getPrincipalID());
			}
			finally
			{
				if(l_dbcon!=null)
					JDBCConnectionPool.returnConnection(l_dbcon);
			}
		} 
		catch( InternalException l_ie )
		{
			throw new WFSSecurityException("GlobalGroup:430", l_ie);
		}
	}


	/**
	 * Method getSearchableGlobalGroupLocations.  Returns the locations that can be searched for global groups.
	 * @return String[]
	 * @throws WFSSecurityException
	 */
	protected static String[] getSearchableGlobalGroupLocations() throws WFSSecurityException 
	{
		JDBCResultSet l_rset=null;
		JDBCConnection l_dbcon=null;
		try
		{
			try
			{
				l_dbcon=JDBCConnectionPool.borrowBaseConnection();
				try
				{
					GlobalGroupSql l_globalGroupSql = (GlobalGroupSql)(l_dbcon.sqlClassLookup( m_className ));
					l_rset = l_globalGroupSql.getSearchableGlobalGroupLocations(l_dbcon);
					Vector l_locations = new Vector(10);
					while (l_rset.next()) 
					{
						l_locations.addElement(l_rset.getString(1));
					}
					// With no rows this returns an empty array, never null.
					String[] l_return = new String[l_locations.size()];
					l_locations.copyInto(l_return);
					return (l_return);
				}
				finally
				{
					if(l_rset!=null) l_rset.close();
				}
			}
			finally 
			{
				if(l_dbcon!=null)JDBCConnectionPool.returnConnection(l_dbcon);
			}
		} 
		catch (InternalException l_ie) 
		{
			throw new WFSSecurityException("GlobalGroup:472", l_ie);
		} 
	}


	/**
	 * Method searchGroups
	 * @param p_nameCriteria
	 * @param p_descCriteria
	 * @param p_location
	 * @param p_maxResults
	 * @param p_unlimited
	 * @param p_stop
	 * @return GroupArray specifying whether a query was stopped
	 * @throws WFSSecurityException
	 */
	protected static GroupArray searchGroups(String p_nameCriteria, String p_descCriteria, String p_location,int p_maxResults, boolean p_unlimited, boolean p_stop) throws WFSSecurityException 
	{
		JDBCConnection l_dbcon = null;
		JDBCResultSet l_rset = null;
		Vector l_results = new Vector(10);
		try 
		{
			l_dbcon=JDBCConnectionPool.borrowBaseConnection();
			try
			{
				try
				{
					GlobalGroupSql l_globalGroupSql = (GlobalGroupSql)(l_dbcon.sqlClassLookup( m_className ));
					// The location name is resolved to a virtual server ID. p_maxResults goes to
					// the SQL search as well as bounding the loop below.
					l_rset = l_globalGroupSql.search(l_dbcon, p_nameCriteria, p_descCriteria ,((VirtualServerImpl)VirtualServer.find(p_location)).getID(), p_maxResults);
					// If p_stop is already true on entry, no rows are read and the result is
					// empty, with the flag true.
					while(!p_stop && l_rset.next()) 
					{
						l_results.add(
							new GlobalGroup(
								l_rset.getUTF8String(1),
								l_rset.getUTF8String(2),
								p_location,
								l_rset.getUTF8String(3)
							)

						);
						// Counts down the remaining quota. For example, with p_maxResults 2 and
						// p_unlimited false, the first row leaves 1 and the loop continues, and
						// the second leaves 0 and sets the stop flag. If rows run out first, the
						// flag stays false. With p_unlimited the flag is always reset to false, so
						// every row is read.
						p_maxResults--;
						p_stop = p_unlimited ? false : (p_maxResults<=0);
					}
					// The flag returned is the loop's final p_stop, which tells callers whether
					// the quota cut the result short.
					return(new GroupArray((Group[]) l_results.toArray(new GlobalGroup[0]), p_stop));
				}
				finally
				{
					if(l_rset!=null) l_rset.close();
				}
			}
			finally 
			{
				if(l_dbcon!=null)JDBCConnectionPool.returnConnection(l_dbcon);
			}
		} 
		catch (InternalException l_ie) 
		{
			throw new WFSSecurityException("PrincipalManagerBase:1454",l_ie);
		} 
	}

	////////////////////////Private Functions//////////////////

	/**
	 * Constructor
	 * @param p_principalID
	 * @param p_name
	 * @param p_location
	 * @param p_description
	 */
	private GlobalGroup(String p_principalID,String p_name,String p_location,String p_description)
	{
		// Only stores the values and does no database access; instances come from create,
		// findGlobalGroup and searchGroups.
		m_name=p_name;
		m_location=p_location;
		m_description=p_description;
		m_principalID=p_principalID;
	}

	/**
	 * The nested try/finally returns the connection even if closing the result set throws.
	 * InternalException from either step is swallowed, so cleanup never hides the caller's own
	 * exception. Either argument may be null.
	 */
	private void cleanUpConnection(JDBCResultSet p_rset,JDBCConnection p_dbcon)
	{
		try
		{
			try {if (p_rset!=null) {p_rset.close();}} catch(InternalException l_ie){}
		}
		finally
		{
			try {if(p_dbcon!=null) JDBCConnectionPool.returnConnection(p_dbcon);} catch(InternalException l_ie){}
		}
	}

	/**
	 * The key that sqlClassLookup uses to choose the database-specific GlobalGroupSql
	 * implementation.
	 */
	private static String m_className = "com.bridelin.security.api.GlobalGroup";

	/**
	 * Registers the class's header string with ClassVersionCache when the class is loaded.
	 */
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/security/api/GlobalGroup.java,v 42.4 2004/09/23 21:18:00 author1 Exp $");
}
