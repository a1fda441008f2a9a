/*
 * Represents a directory-service (LDAP) group as a security Group. Its identity is the group's DN
 * made HTTP-safe, and equals and hashCode use that identity. The display name and Domain feed the
 * principal URL, the member search and the translated name. getProperties assembles the group's
 * WebDAV principal properties by calling getPrincipalURL for the group and for each member that
 * getMembers returns. getMembers queries the directory for the group's member attribute and
 * resolves each member DN to a user or group principal.
 */
package com.bridelin.storageServer.api.directoryService;

import com.bridelin.common.StringUtil;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.PlugInException;
import com.bridelin.common.api.URL;
import com.bridelin.common.api.Xml;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.PropertyImpl;
import com.bridelin.security.api.Group;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.Property;
import com.bridelin.security.api.WFSSecurityException;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.directoryService.DirectoryServiceUtil;
import com.bridelin.util.MessageBundleImpl;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class DirectoryServiceGroup implements Group
{
	
	/**
	 * The ID is the display name plus a fixed suffix, so "Sales" gives "Sales (ldap group)";
	 * getTranslatedDisplayName falls back to it when the display name is empty.
	 */
	public DirectoryServiceGroup(String p_groupDN, String p_displayName, Domain p_domain) 
	{
		m_principalID = ServletUtil.string2HttpSafe(p_groupDN);
		m_ID = p_displayName + " (ldap group)";
		m_displayName = p_displayName;
		m_domain = p_domain;
	}
	
	public String getPrincipalID() throws PlugInException
	{ return m_principalID; }
		
	public String getPrincipalURL(BridelinServletContext p_context)
	throws BridelinException
	{
		String l_principalURL = null;
		try
		{
			String l_principalID = getPrincipalID();
			// The built-in pseudo principals for everyone, authenticated users and unauthenticated
			// users have no URL, so null is returned for them.
			if (l_principalID.equals("ALL_PRINCIPALS@PUBLIC") ||
				l_principalID.equals("AUTHENTICATED@PUBLIC") ||
				l_principalID.equals(PrincipalManager.UNAUTHENTICATED_PRINCIPAL_ID))
			{
				return null;
			}
			else
			{
				URL l_baseURL = null;
				try      
				{
					l_baseURL = new URL(p_context, Parameters.getPrincipalServletOutPrefix());
				}
				catch( MalformedURLException l_mue)
				{
					String l_msg = "DirectoryServiceGroup.getPrincipalURL():334 - Error forming URL";
					XSSLog.logException(XSSLog.ERROR, l_msg, l_mue );
					throw new com.bridelin.common.api.PlugInException(l_msg, l_mue);
				}
				String l_base = l_baseURL.toString();
				String l_intermediate = "";
				// Group domains hold only groups, so no groups segment is inserted; other domains
				// get the segment from DirectoryServicePrincipalManager followed by a slash.
				if (getDomain().getType().equals(Domain.GROUP_DOMAIN))
				{
					l_intermediate = "";
				}
				else
				{
					l_intermediate = DirectoryServicePrincipalManager.getGroupsUrlSegment() + "/";
				}
						
						
				// The domain and display name are made HTTP-safe and slash-escaped so that a slash
				// in either cannot add a path level; for display name Sales in a non-group domain
				// named corp, the result is the base, then ldap, corp, the groups segment and
				// Sales, joined by slashes.
				l_principalURL = l_base
					+ "/"
					+ "ldap"
					+ "/"
					+ StringUtil.escapeSlashes(ServletUtil.string2HttpSafe(getDomain().getName()))
					+ "/"
					+ l_intermediate
					+ StringUtil.escapeSlashes(ServletUtil.string2HttpSafe(getDisplayName()));
						
			}
			return l_principalURL;
		}
		catch (Exception l_ex)
		{
			String l_msg = "DirectoryServiceGroup.getPrincipalURL():155 ";
			XSSLog.logException(XSSLog.ERROR, l_msg, l_ex );
			// Any failure, including the PlugInException from the malformed URL branch, is logged
			// here and wrapped in a new PlugInException.
			throw new PlugInException(l_msg, l_ex);

		}
	}

	public String getDisplayName() throws BridelinException
	{ return m_displayName; }

	/** Returns the group's "name", formatted with the language-specific GROUP_FORMAT message */
	public final String getTranslatedDisplayName(String p_languageCode) throws BridelinException 
	{
		// be sure to internationalize group names
		String l_name = getDisplayName();
		if(l_name == null || l_name.equals("")) l_name = getID();
		MessageBundle l_msgBun = MessageBundleImpl.getDefaultStorageServerMessageBundle();
		// A null or blank language code keeps the default storage server bundle.
		if(p_languageCode != null && !p_languageCode.equals("")) l_msgBun = MessageBundleImpl.getStorageServerMessageBundle(p_languageCode);
		return l_msgBun.getFormattedString("GROUP_FORMAT", l_name);					
	}

	public String getID() throws BridelinException
	{ return m_ID; }
	
	public Property[] getProperties(BridelinServletContext p_context)
	throws BridelinException
	{
		Property[] l_properties = null;
		Collection l_props = new ArrayList();

		// DisplayName
		l_props.add(new PropertyImpl(
			DirectoryServicePrincipalManager.getDisplayNamePropertyID(), getDisplayName()));

		// ResourceType
		String l_resType = "<D:principal/><D:collection/>";
		// The resource type marks the group as both a DAV principal and a collection.
		l_props.add(new PropertyImpl(
			DirectoryServicePrincipalManager.getResourceTypePropertyID(), 
			l_resType));
	
		// Principal URL wrapped in an href
		l_props.add(new PropertyImpl(
			DirectoryServicePrincipalManager.getPrincipalPropertyID(), 
			Xml.DavElement("href", getPrincipalURL(p_context))));
		
		l_props.add(new PropertyImpl(
			DirectoryServicePrincipalManager.getUserPropertyID(), 
			getDisplayName()));
		// The alternate URI set and, further down, the group membership are always reported empty.
		l_props.add(new PropertyImpl(
			DirectoryServicePrincipalManager.getAlternateURISetPropertyID(),
			""));

		// group-member-set
		Principal[] l_members = getMembers();
		String l_children = "";
		// A null member array yields an empty member set; each member's URL is wrapped in a DAV
		// href on its own line.
		for (int i=0; l_members != null && i < l_members.length; i++)
		{
			l_children = l_children
				+ Xml.DavElement("href", l_members[i].getPrincipalURL(p_context))
				+ "\n";
		}
		l_props.add(new PropertyImpl(
			DirectoryServicePrincipalManager.getGroupMemberSetPropertyID(),
			l_children));

		// group-membership
		l_props.add(new PropertyImpl(
			DirectoryServicePrincipalManager.getGroupMembershipPropertyID(),
			""));

		l_properties = (Property[]) l_props.toArray(new Property[0]);

		return l_properties;
	}

	public Principal[] getMembers() throws WFSSecurityException 
	{
		Vector l_members = new Vector(); // this will contain Users and Groups
		NamingEnumeration l_searchResultsEnum = null; // this will contain SearchResults
		SearchResult l_searchResult = null; // the search result currently being processed
		try {

		/* call LDAP to find the group and return only its attribute
		 * containing the users assigned to this group
		 */
		String[] l_memberAtt = { Parameters.getLdapGroupMemberAttrName() };
		// The default search controls are narrowed so only the configured member attribute is
		// returned.
		SearchControls l_searchControls = DirectoryServiceUtil.getDefaultSearchControls();
		l_searchControls.setReturningAttributes( l_memberAtt );

		// The group is found by its display name beneath its domain's DN, not by its own DN.
		String l_searchFilter = DirectoryServiceUtil.getGroupDisplayNameSearchFilter(getDisplayName());
		String l_searchContext = getDomain().getDN();

		l_searchResultsEnum = DirectoryServiceUtil.searchDirSvc(
				l_searchFilter, l_searchContext, l_searchControls );		

		// iterate over the search results to retrieve User/Group objects
		while( l_searchResultsEnum != null && l_searchResultsEnum.hasMore()) {
			l_searchResult = (SearchResult)l_searchResultsEnum.next();
			Attribute l_att = l_searchResult.getAttributes().get( Parameters.getLdapGroupMemberAttrName());
			// A match without the member attribute is treated as a misconfigured attribute name
			// and aborts the whole lookup.
			if(l_att == null) {
				throw new WFSSecurityException("DirectoryServiceGroup:266  " +
						"Search result was not null, but returned no attribute for group membership.  " +
						"Please check that '" + Parameters.getLdapGroupMemberAttrName() + "' is the correct attribute name for group membership.");
			}
			NamingEnumeration l_enum = l_att.getAll();
			while( l_enum != null && l_enum.hasMore()) {

				String l_dnNoSafe = (String)l_enum.nextElement();
				Principal l_principal = null;
				// When DNs are not unique identifying attributes, the member's attributes are
				// fetched and tested to tell a user from a group; otherwise the HTTP-safe DN is
				// looked up directly as a principal.
				if (DirectoryServicePrincipalManager.isUniqueAttributeDN() == false)
				{
					// look up the member's attributes to tell users from groups
					Attributes l_userAttributes = DirectoryServiceUtil.getObjectAttributes(l_dnNoSafe, DirectoryServiceUser.getAllAttributeNamesForUser());
					if (DirectoryServicePrincipalManager.isUserAttributes(l_userAttributes))
					{
						l_principal = DirectoryServicePrincipalManager.createGroupUser(l_dnNoSafe, l_userAttributes);
					}
					else
					{
						// A member that is not a user is looked up as a group by its HTTP-safe DN.
						l_principal = PrincipalManager.findGroup(ServletUtil.string2HttpSafe(l_dnNoSafe));
					}
				}
				else
				{
					l_principal = PrincipalManager.findPrincipal(ServletUtil.string2HttpSafe(l_dnNoSafe));
				}
				// Members that resolve to no principal are dropped without any error.
				if( l_principal != null ) {
					l_members.add(l_principal);
				}
			}
		}
        }
        catch (NamingException l_nex) {
        	// Directory errors are wrapped in a WFSSecurityException that carries a location tag.
        	throw new WFSSecurityException("DirectoryServiceGroup:277", l_nex);
        }
        catch (WFSSecurityException l_wse) {
        	// Rethrown as is, so security errors raised during the lookup are not wrapped again.
        	throw l_wse;
        }
        catch (BridelinException l_xe) {
        	throw new WFSSecurityException("DirectoryServiceGroup:281", l_xe);
        }
        finally {
        	// The enumeration is closed on every path, success or failure, to release the
        	// directory search.
        	if (l_searchResultsEnum != null) {
        		try {
        			l_searchResultsEnum.close();
        		}
        		catch (NamingException l_cex) {
        			// nothing more can be done with a search that will not close
        		}
        	}
        }

		// Iterate over vector and copy into Principal array
		Principal[] l_return = new Principal[l_members.size()];
		l_members.copyInto( l_return);
        return l_return;
	
    }

	public com.bridelin.storageServer.api.directoryService.Domain getDomain()
	{
		return m_domain;
	}

	/* 
	 * If principalIDs match two groups are equals
	 */ 
	public boolean equals(Object p_compareObject)
	{
		if (p_compareObject instanceof DirectoryServiceGroup)
		{
			try
			{
				DirectoryServiceGroup l_compareGroup = (DirectoryServiceGroup) p_compareObject;
				// Groups compare by principal ID, the HTTP-safe DN; a lookup failure counts as no
				// match.
				return getPrincipalID().equals(l_compareGroup.getPrincipalID());
			}
			catch (BridelinException l_xe)
			{
                return false;  // nope, not a match.
			}
		}
		return false;
	}
	
	public int hashCode()
	{
		// Uses the same principal ID that equals compares, so equal groups produce equal hashes.
		return(m_principalID.hashCode());
	}
	
	// Group variables
	private String m_principalID = null;
	private String m_displayName = null;
	private String m_ID = null;
	private Domain m_domain = null;
	
    public static String m_className = 
			"com.bridelin.storageServer.api.directoryService.DirectoryServiceGroup";

    private static final String RCSVersion = 
        ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/api/directoryService/DirectoryServiceGroup.java,v 42.1 2004/09/23 21:18:00 bjones Exp $");
}
