package com.bridelin.storageServer.api.directoryService;

import com.bridelin.common.StringUtil;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.MessageBundleFactory;
import com.bridelin.common.api.URL;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.fileSystem.properties.PropertyID;
import com.bridelin.security.PropertyNameImpl;
import com.bridelin.security.URLMapImpl;
import com.bridelin.security.api.Group;
import com.bridelin.security.api.GroupArray;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalArray;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.PrincipalManagerBase;
import com.bridelin.security.api.PropertyName;
import com.bridelin.security.api.URLMap;
import com.bridelin.security.api.UserArray;
import com.bridelin.security.api.UserBase;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.directoryService.DirectoryServiceUtil;
import com.bridelin.storageServer.directoryService.DomainImpl;
import com.bridelin.storageServer.directoryService.LdapCaches;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

import java.net.MalformedURLException;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class DirectoryServicePrincipalManager extends PrincipalManagerBase
{
	//kinds of principal searches
	protected static final int KEY_UNKNOWN = 0;
	protected static final int KEY_DISPLAYNAME = 1;
	protected static final int KEY_USERID = 2;

	protected static final String LDAP_URL_SEGMENT = "ldap";

	/** 
	* Always returns false.
	* This functionality cannot be enabled for externally managed systems.
	*/
	public boolean isCreateEnabled()
	{
		return false;
	}
	
	/** 
	* Always returns true.
	*/
	public boolean isContactListEnabled()
	{
		return true;
	}

	/**
	 * Returns true only if no attribute name is configured to store the user's email address
	 */
	public boolean isSetEmailEnabled(){
		String l_attributeName = Parameters.getLdapAttributeNameForUserEmail();
		return l_attributeName.equals("");
	}
	/** 
	* Returns true only if no attribute name is configured to store the user's display names
	*/
	public boolean isSetDisplayNameEnabled(){
		String l_attributeName = Parameters.getLdapAttributeNameForUserDisplayName();
		return l_attributeName.equals("");
	}
	
	/**
	 * Always returns true. 
	 */
	public boolean isSetUserDateTimeFormatEnabled()
	{
		return true;
	}
	/** 
	* Returns true only if no attribute name is configured to store the user's language code
	*/
	public boolean isSetUserLanguageCodeEnabled()
	{
		String l_attributeName = Parameters.getLdapAttributeNameForLanguage();
		return l_attributeName.equals("");
	}

	/** 
	* Returns true only if no attribute name is configured to store the user's timezone code
	*/
	public boolean isSetUserTimezoneCodeEnabled()
	{
		String l_attributeName = Parameters.getLdapAttributeNameForTimezone();
		return l_attributeName.equals("");
	}

	/**
	* Always returns true.
	*/
	public boolean isGlobalGroupEnabled(){
		return true;
	}

	/**
	* Always returns true.
	*/
	public boolean isPrivateGroupEnabled(){
		return true;
	}

	/**
	* Always returns true.
	*/
	public boolean isSearchForUsersEnabled(){
		return true;
	}
	/**
	* Always returns true.
	*/
	public boolean isSearchForGroupsEnabled(){
		return true;
	}

	/**
	* Always returns true.
	*/
	public boolean isSetUserHomeDirectoryEnabled()
	{
		return true;
	}

	/**
	* Always returns false.
	*/
	public boolean isSetUserIDEnabled(){
		return false;
	}

	/**
	* Always returns false.
	* Admin UI should never ask for authenticator for externally managed systems.
	*/
	public boolean isSetAuthenticatorEnabled(){
		return false;
	}

	/**
	* Always returns true.
	*/
	public boolean isWebUICompatibleUser()
	{
		return true;
	}

	public boolean validateEmailUnique(String p_email, String p_location)
		throws com.bridelin.security.api.WFSSecurityException{

		// we shouldn't even be here
		// outputting an xss message so it we know why we are here
		XSSLog.log(XSSLog.BRIDELIN_USER_INFO, "DirectoryServicePrincipalManager.verifyEmailUnique", "We are attempting to verify that the Ldap users email is unique, which we have no idea about. It is suspicious this code is being called.");

		return true;
	}
		
	/** Returns a <code>UserBase</code> given a Principal ID.
	* @param p_principalID The principal ID of the user.
	* @returns A UserBase object or null if no user could be found with
	* the given principal ID.
	*/
	public UserBase findUser(String p_principalID) throws com.bridelin.security.api.WFSSecurityException
	{
		DirectoryServiceUser l_dirSvcUser = null;
		//if it is the unauthenticated user, go to the cached-image base
		if(p_principalID.equals( PrincipalManager.UNAUTHENTICATED_PRINCIPAL_ID ))
			return getUnauthenticatedPrincipal();

		//as a precaution, if the Principal ID is one of the magic values
		//trapped earlier, return null immediately to avoid a ldap search.
		if(isPrincipalIDAbstract(p_principalID))
		{
			return null;
		}
	
		try
		{
			Domain[] l_allDomains = DomainImpl.getUserDomains();

			for(int i=0; i<l_allDomains.length; i++)
			{
				l_dirSvcUser = findDirectoryServiceUserUsingPrincipalID( p_principalID, l_allDomains[i]);

				//if the above returned a user (not null), then no need to continue searching
				if(l_dirSvcUser != null)
				{
					return l_dirSvcUser;
				}

			}
		}
		catch(com.bridelin.common.api.BridelinException l_xe)
		{	//wrap any exceptions as a WFSSecurityException before throwing
			if(l_xe instanceof com.bridelin.security.api.WFSSecurityException)
				throw (com.bridelin.security.api.WFSSecurityException)l_xe;

			throw new com.bridelin.security.api.WFSSecurityException("DirectoryServicePrincipalManager", l_xe);
		}

		return l_dirSvcUser;
	}
	
	/** Returns an array of <code> URLMap </code>'s
	* giving a relative URL.
	* @param p_relativeURL The relative URL of the user or set of users desired.
	*  This must be webdav format as is the one retained by the system.
	* @param p_depthHeader  A flag indicating whether to return URLs for child elements
	* up to the next logical URL level (DEPTH_ONE), child elements all the way down
	* (DEPTH_INFINITY), or just the objects that match the relative URL in question
	* (DEPTH_NONE / no header).
	* @return A <code>URLMap</code> object containing the mapping of the <code>User</code> object array giving the
	* relative URL
	*/
	public URLMap[] mapPrincipalURLSpace(String p_relativeURL, String p_depthHeader, BridelinServletContext p_context )
			throws com.bridelin.security.api.WFSSecurityException, com.bridelin.common.api.BridelinException
	{
		if (p_relativeURL == null || p_context.getContextUser().getPrincipalID().equals(PrincipalManager.UNAUTHENTICATED_PRINCIPAL_ID) )
		{
			//don't redirect unauthenticated user
			return null;
		} 

		MessageBundle p_msgBun = MessageBundleFactory.getPreferredMessageBundle("com.bridelin.storageServer.messages.Common", p_context.getHttpServletRequest());

		//if using CN, we should not be support "users" directory because we don't know what "users" in the top of ldap is.
		boolean l_isActiveDirectory = (Parameters.getLdapType() == 1);

		//get an array of tokens, one token per URL segment
		String[] l_url = tokenizeURL(p_relativeURL);

		//figure out at which level of the URL hierarchy the current URL maps
		//determine how many levels we have to return additional URL's for
		int l_beginLevel = l_url.length;
		/*
		Levels:

			0. other plugin
			1. "ldap" or other service URL
			2. "domain name"
			3. username or groupname if appropriate for that level
			4. users or groups if at domain level 
				
			*/
		
		String l_safeUrl1 = l_url.length > 1 ? StringUtil.escapeSlashes(ServletUtil.string2HttpSafe(l_url[1])) : "";
		if( l_beginLevel < 0 || (l_isActiveDirectory && l_beginLevel > 4) || ( ! l_isActiveDirectory && l_beginLevel > 3))
		{
			throw new com.bridelin.security.api.WFSSecurityException("DirectoryServicePrincipalManager.mapPrincipalURLSpace():299 - Invalid URL: " + p_relativeURL );
		}

		int l_depth;
		try
		{
			l_depth = com.bridelin.util.WebdavUtil.getDepthCode((p_depthHeader == null) ? "INFINITY" : p_depthHeader);
		}
		catch( com.bridelin.common.InternalException l_ie )
		{
			throw new com.bridelin.security.api.WFSSecurityException("Invalid depth header: " + p_depthHeader);
		}
		int l_endLevel = l_beginLevel;
		if( l_depth == 1 )
		{
			l_endLevel++;
		}
		else if( l_depth == 2 )
		{
			l_endLevel = l_isActiveDirectory ? LEVEL_4 : LEVEL_3;
		}

		//determine the URL to which this plugin maps
		URL l_baseURL;
		try
		{
			l_baseURL = new URL(p_context, Parameters.getPrincipalServletOutPrefix());
		}
		catch( MalformedURLException l_mue )
		{
			String l_msg = "DirectoryServicePrincipalManager.mapPrincipalURLSpace():334 - Error forming URL";
			throw new com.bridelin.security.api.WFSSecurityException( l_msg, l_mue );
		}
		String l_base = l_baseURL.toString() + "/";
		
		//add "ldap" and "groups" at level 1 or 2
		Vector l_maps = new Vector();
		if( l_beginLevel == LEVEL_0 )
			l_maps.add( new URLMapImpl( p_context, l_base, p_msgBun.getString("DISPLAYNAME_ROOT") ) );
		if( l_beginLevel <= LEVEL_1 && l_endLevel > LEVEL_0 )
		{
			if( l_beginLevel < LEVEL_1 || l_url[0].equals(LDAP_URL_SEGMENT) )
				l_maps.add( new URLMapImpl( p_context, l_base + LDAP_URL_SEGMENT + "/", p_msgBun.getString("DISPLAYNAME_LDAP") ) );
			if( l_beginLevel < LEVEL_1 || l_url[0].equals(getGroupsUrlSegment()) )
				l_maps.add( new URLMapImpl( p_context, l_base + getGroupsUrlSegment() + "/", p_msgBun.getString("DISPLAYNAME_GLOBAL_GROUP") ) );
		}

		//add in the domains at level 2
		Domain[] l_domains = new Domain[0];
		String[] l_bases = new String[0];
		if( l_endLevel > LEVEL_1 && (l_beginLevel < LEVEL_1 || l_url[0].equals(LDAP_URL_SEGMENT)) )
		{
			l_base += LDAP_URL_SEGMENT + "/";
			if( l_beginLevel >= LEVEL_2 )
			{
				Domain l_domain = Domain.getDomain(l_url[1], p_context);
				if( l_domain != null )
					l_domains = new Domain[]{ l_domain };
			}
			else
				l_domains = Domain.getAllDomains();

			l_bases = new String[l_domains.length];
			for(int i=0; i<l_domains.length; i++)
			{
				l_bases[i] = l_base + StringUtil.escapeSlashes(ServletUtil.string2HttpSafe(l_domains[i].getName())) + "/";
				if( l_beginLevel <= LEVEL_2 )
				{
					l_maps.add( new URLMapImpl( p_context, l_bases[i], l_domains[i].getName() ));
				}
			}
		}

		//figure out if this is a group domain
		boolean l_isGroupDomain = l_domains.length > 0 ? l_domains[0].getType().equals("GROUP_DOMAIN") : false;

		//add users and groups directories at level 3

		if( l_isActiveDirectory ) //this level only exists for Active Directory
		{
			if( l_beginLevel <= LEVEL_3 && l_endLevel > LEVEL_2 && (l_beginLevel < LEVEL_1 || l_url[0].equals(LDAP_URL_SEGMENT)) )
			{
				if( l_beginLevel < LEVEL_3 || l_url[2].equals(getUsersUrlSegment()) )
				{
					for(int i=0; i<l_domains.length; i++)
						if( ! l_domains[i].getType().equals("GROUP_DOMAIN") )
							l_maps.add( new URLMapImpl(p_context, l_bases[i] + getUsersUrlSegment() + "/", p_msgBun.getString("DISPLAYNAME_USERS") ) );
				}
				if( l_beginLevel < LEVEL_3 || l_url[2].equals(getGroupsUrlSegment()) )
				{
					for(int i=0; i<l_domains.length; i++)
						if( ! l_domains[i].getType().equals("GROUP_DOMAIN") )
							l_maps.add( new URLMapImpl(p_context, l_bases[i] + getGroupsUrlSegment()+"/", p_msgBun.getString("DISPLAYNAME_GROUPS") ) );
				}
			}

			//search for users or groups at level 4 based on whether or not users or groups are selected at level 3
			if( l_beginLevel == LEVEL_4 && l_endLevel >= LEVEL_4 && l_url[0].equals(LDAP_URL_SEGMENT) && ! l_isGroupDomain && l_domains.length > 0 && l_domains[0] != null )
			{
				if( l_url[2].equals(getUsersUrlSegment()) )
				{
					DirectoryServiceUser l_user = findDirectoryServiceUserUsingUsername(l_url[3], l_domains[0]);
					if( l_user != null )
					{
						l_maps.add( new URLMapImpl( p_context, l_user, l_base + l_safeUrl1 + "/" + getUsersUrlSegment() + "/" + StringUtil.escapeSlashes(ServletUtil.string2HttpSafe(l_user.getUsername())) ));
					}
				}
				if( l_url[2].equals(getGroupsUrlSegment()) )
				{
					//groups have a displayname
					//add a group if a group with the name in the URL was found
					Group l_group = findDirectoryServiceGroupUsingDisplayName(l_url[3], l_domains[0]);
					if( l_group != null )
					{
						l_maps.add(new URLMapImpl( p_context, l_group, l_base + l_safeUrl1 + "/" + getGroupsUrlSegment() + "/" + StringUtil.escapeSlashes(ServletUtil.string2HttpSafe(l_group.getDisplayName())) ));
					}
				}
			}
		}

		//search for users or groups at level 3 based on the domain type
		if( l_beginLevel == LEVEL_3 && l_endLevel >= LEVEL_3 && l_url[0].equals(LDAP_URL_SEGMENT) && l_domains.length > 0 && l_domains[0] != null )
		{
			if( l_isGroupDomain )
			{
				//groups have a displayname
				//they don't have a username
				//add a group if a group with the name in the URL was found
				Group l_group = findDirectoryServiceGroupUsingDisplayName(l_url[2], l_domains[0]);
				if( l_group != null )
				{
					l_maps.add( new URLMapImpl( p_context, l_group, l_base + l_safeUrl1 + "/" + StringUtil.escapeSlashes(ServletUtil.string2HttpSafe(l_group.getDisplayName())) ));
				}
			}
			else if( ! l_isActiveDirectory )
			{
				DirectoryServiceUser l_user = findDirectoryServiceUserUsingUsername(l_url[2], l_domains[0]);
				if( l_user != null )
				{
					l_maps.add( new URLMapImpl( p_context, l_user, l_base + l_safeUrl1 + "/" + StringUtil.escapeSlashes(ServletUtil.string2HttpSafe(l_user.getUsername())) ));
				}
			}
			// no else -- we would have already called it above if it were active directory
		}
		
		//requesting the local group this corresponds to
		if( l_beginLevel ==  LEVEL_2 && l_endLevel >= LEVEL_2 && l_url[0].equals(getGroupsUrlSegment()) )
		{
			Group[] l_groups = searchForGroups( l_url[1], null, p_context.getVirtualServer().getName(), 1).getGroups();
			if( l_groups != null && l_groups.length > 0 )
				l_maps.add( new URLMapImpl( p_context, l_groups[0] ) );
		}

		URLMap[] l_urlMap = new URLMapImpl[ l_maps.size() ];
		l_maps.copyInto( l_urlMap );

		return l_urlMap;
	}

	/** Returns a <code>UserBase</code> given the base
	* principal ID and location.
	* @param p_UID The base principal ID of the user.
	* @param p_location The location in which to find the base
	* principal ID.
	* @returns A UserBase object or null if no user could be found.
	*/
	public UserBase find(String p_UID, String p_location) throws com.bridelin.security.api.WFSSecurityException
	{
		return findUser(p_UID, p_location);
	}

	/** Returns a <code>UserBase</code> given the base
	* principal ID and location.
	* @param p_UID The base principal ID of the user.
	* @param p_location The location in which to find the base
	* principal ID.
	* @returns A UserBase object or null if no user could be found with
	* the given base principal ID within the given location.
	*/
	public UserBase findUser(String p_UID, String p_location) throws com.bridelin.security.api.WFSSecurityException
	{
		DirectoryServiceUser l_dirSvcUser = null;

		try
		{
			String l_domainName = p_location;

			if( (l_domainName == null) || (l_domainName.equals("")) )
			{
				Domain l_defaultDomain = DomainImpl.getDefaultUserDomain();
				if(l_defaultDomain != null){
					l_domainName = l_defaultDomain.getName();
				}
			}

			Domain l_domain = DomainImpl.getDomain(l_domainName);

			if(l_domain == null)
			{
					if(VirtualServer.find(p_location) != null)
					{
						//the location determined above is a virtual server
						//therefore we search all the user domains
						if(p_UID.indexOf("@") == -1) //we didn't find an @ symbol
						{
							Domain[] l_userDomains = DomainImpl.getUserDomains();
							//if no domain name passed in, use plain userid
							String l_parsedUsername = parseUsernameFromUsernameAtDomain(p_UID);

							for(int i=0; i<l_userDomains.length; i++)
							{
								l_dirSvcUser = findDirectoryServiceUserUsingUsername( l_parsedUsername, l_userDomains[i]);

								//if the above returned a user (not null), then no need to continue searching
								if(l_dirSvcUser != null)
								{
									return l_dirSvcUser;
								}
							}
						}
						else
						{
							//figure out what domain the username was at
							String l_parsedDomainName = parseDomainFromUsernameAtDomain(p_UID);
							String l_parsedUsername = parseUsernameFromUsernameAtDomain(p_UID);
							Domain l_domainFromParse = DomainImpl.getDomain(l_parsedDomainName);
	
							if(l_domainFromParse == null)
							{
								l_dirSvcUser = null;
							}
							else
							{
								l_dirSvcUser = findDirectoryServiceUserUsingUsername( l_parsedUsername, l_domainFromParse);
							}
						}
					}
					else
					{
						//the location determined before was not a domain NOR WAS IT A VIRTUAL SERVER
						//therefore there is no possible way the lookup will work
						l_dirSvcUser = null;
					}
			}
			else
			{
				l_dirSvcUser = findDirectoryServiceUserUsingUsername(p_UID, l_domain);
			}
		}
		catch(com.bridelin.common.api.BridelinException l_xe)
		{	//wrap any exceptions as a WFSSecurityException before throwing
			if(l_xe instanceof com.bridelin.security.api.WFSSecurityException)
				throw (com.bridelin.security.api.WFSSecurityException)l_xe;

			throw new com.bridelin.security.api.WFSSecurityException("DiriectoryServicePrincipalManager:546", l_xe );
		}

		return l_dirSvcUser;
	}
	
	/**
	* Performs a directory service (LDAP) server user search
	* using the specified search attributes.
	* @param p_usernameCriteria The username criteria to be used in the search
	* @param p_fullNameCriteria The full name criteria to be used in the search
	* @param p_location The name of the location to search.
	* @param p_maxResults The maximum number of results to return.
	* 	If more exist and we were limited by maxResults -- use moreExists()
	* @return A UserArray containing all Users found matching
	* @throws com.bridelin.security.api.WFSSecurityException on any error
	*/
	public UserArray searchForUsers(String p_usernameCriteria, String p_location,
		String p_fullNameCriteria, String p_emailCriteria, int p_maxResults ) throws com.bridelin.security.api.WFSSecurityException,
		com.bridelin.common.api.BridelinException
	{
		return searchForDirectoryServiceUsers( p_usernameCriteria, p_location, p_fullNameCriteria,
			p_emailCriteria, p_maxResults);
	}

	/**
	* Performs a global group search using the specified group name,
	* name and description.
	* @param p_nameCriteria The name criteria to be used in the search.
	* @param p_descCriteria The description criteria to be used in the search.
	* @param p_location The name of the location to be searched.
	* @param p_maxResults The maximum number of results to return.
	* If more exist and we were limited by maxResults -- use moreExists()
	*/
	public GroupArray searchForGroups(String p_nameCriteria, String p_descCriteria, String p_location,
		int p_maxResults) throws com.bridelin.security.api.WFSSecurityException
	{
		GroupArray l_result = new GroupArray(); 

		try
		{
			GroupArray l_wfsGlobalGroups =  null;

			if(XSSLog.m_bBridelinUserTrace)
			{
				XSSLog.log(XSSLog.BRIDELIN_USER_TRACE, "DirectoryServicePrincipalManager.searchForGroups():563", "p_nameCriteria: " + p_nameCriteria + "   p_descCriteria: " + p_descCriteria + "   p_location: " + p_location);
			}

			Domain l_domainFromLocation = DomainImpl.getDomain(p_location);
			if(VirtualServer.find(p_location) != null)
			{
				// Let super handle this case, where we find virtual server
				// corresponding to the location and search for groups in it
				l_result = super.searchForGroups(p_nameCriteria, p_descCriteria, p_location, p_maxResults);
			}
			else if(l_domainFromLocation != null)
			{
				l_result = searchDirectoryServiceGroupsInDomain(convertSearchStringForLDAP(p_nameCriteria), l_domainFromLocation, p_maxResults);
			}
			else
			{
				// Neither domain nor virtual server correspond to the location value, so search all virtual servers
				VirtualServer[] l_allVirtServers = VirtualServer.findVirtualServers();
				boolean l_unlimited = p_maxResults == -1;

				l_result = new GroupArray();
				for( int i=0; ! l_result.wasQueryStopped() && i<l_allVirtServers.length; i++)
				{
					GroupArray l_groups = super.searchForGroups(p_nameCriteria, p_descCriteria, l_allVirtServers[i].getName(), p_maxResults);
					if( l_groups != null )
					{
						l_result.mergeGroups( l_groups );
						if( ! l_unlimited )
						{
							p_maxResults -= l_groups.getGroups().length;
							if( p_maxResults < 0 )
							{
								p_maxResults = 0;
							}
						}
					}
				}
			}
		}
		catch(com.bridelin.common.api.BridelinException l_xe)
		{
			if(l_xe instanceof com.bridelin.security.api.WFSSecurityException)
				throw (com.bridelin.security.api.WFSSecurityException)l_xe;

			throw new com.bridelin.security.api.WFSSecurityException("DirectoryServicePrincipalManager:619", l_xe);
		}

		return l_result;
	}
	
	/** Returns a <code>PrincipalArray</code> given the base
	* principal ID and display name search criterias and the location.
	* @param p_IDCriteria The base principal ID search criteria.
	* @param p_displayNameCriteria The display name search criteria.
	* @param p_location The location in which to find the base
	* principal ID.
	* @returns A <code>PrincipalArray</code> containing zero or more storage server
	* principals.
	*/
	public PrincipalArray searchForPrincipals(String p_IDCriteria, String p_displayNameCriteria, String p_location,
		int p_maxResults) throws com.bridelin.security.api.WFSSecurityException, com.bridelin.common.api.BridelinException
	{

		if(XSSLog.m_bBridelinUserTrace)
		{
			XSSLog.log(XSSLog.BRIDELIN_USER_TRACE, "DirectoryServicePrincipalManager.searchForPrincipals():619", "p_IDCriteria: " + p_IDCriteria + "   p_displayNameCriteria: " + p_displayNameCriteria + "   p_location: " + p_location);
		}
	
		UserArray l_userArray = null;
		GroupArray l_DirectoryServiceGroupArray = null;
		GroupArray l_globalGroupArray = null;

		boolean l_unlimited = p_maxResults == -1;
		l_userArray = searchForUsers(p_IDCriteria, p_location, p_displayNameCriteria, "%", p_maxResults);
		if( ! l_unlimited )
		{
			p_maxResults -= l_userArray.getUsers().length;
			if( p_maxResults < 0 )
			{
				p_maxResults = 0;
			}
		}

		if( l_unlimited || p_maxResults > 0 )
		{
			l_DirectoryServiceGroupArray = searchForDirectoryServiceGroups(p_IDCriteria, p_displayNameCriteria, p_location, p_maxResults);
			if( ! l_unlimited )
			{
				p_maxResults -= l_DirectoryServiceGroupArray.getGroups().length;
				if( p_maxResults < 0 )
				{
					p_maxResults = 0;
				}
			}

			if( l_unlimited || p_maxResults > 0 )
			{
				l_globalGroupArray = searchForGroups(p_IDCriteria, p_displayNameCriteria, p_location, p_maxResults);
			}
		}

		PrincipalArray l_principals = new PrincipalArray();
		l_principals.merge(l_userArray);
		l_principals.merge(l_DirectoryServiceGroupArray);
		l_principals.merge(l_globalGroupArray);	

		return l_principals;
	}

	/** Returns a <code>PrincipalArray</code> given the URL from which
	* the search needs to be performed using the <code>PropertyName</code>
	* and search strings which need to be searched on.
	* The search returns the intersection of the results for all properties.
	* @param p_relativeURL The relative URL of the user or set of users desired.
	* @param p_props The set of PropertyName objects on which properties to search on.
	* @param p_keys The set of search strings for the corresponding property names.
	* @param p_maxResults The maximum number of results to send back.
	* If more exist and we were limited by maxResults -- use moreExists()
	* @param p_context The context of the call.
	* @return A PrincipalArray object containing the array of principals matching the search
	*/
	public PrincipalArray searchPrincipalURLSpace(String p_relativeURL, PropertyName[] p_props,
		String[] p_keys, int p_maxResults, BridelinServletContext p_context ) throws com.bridelin.security.api.WFSSecurityException,
		com.bridelin.security.api.InvalidSearchPropertyException, com.bridelin.common.api.BridelinException
	{
		return searchPrincipalURLSpace( p_relativeURL, p_props, p_keys, p_maxResults, p_context, null );
	}

	/** Returns a <code>PrincipalArray</code> given the location from which
	* the search needs to be performed, using the <code>PropertyName</code>
	* and search strings which need to be searched on.
	* The search returns the intersection of the results for all properties.
	* @param p_relativeURL The relative URL of the user or set of users desired.
	* @param p_props The set of PropertyName objects on which properties to search on.
	* @param p_keys The set of search strings for the corresponding property names.
	* @param p_maxResults The maximum number of results to send back.
	* If more exist and we were limited by maxResults -- use moreExists()
	* @param p_context The context of the call.
	* @param p_location The name of the location to be searched.
	* @return A PrincipalArray object containing the array of principals matching the search
	*/
	public PrincipalArray searchPrincipalURLSpace(String p_relativeURL, PropertyName[] p_props,
		String[] p_keys, int p_maxResults, BridelinServletContext p_context, String p_location ) throws com.bridelin.security.api.WFSSecurityException,
		com.bridelin.security.api.InvalidSearchPropertyException, com.bridelin.common.api.BridelinException
	{
		Vector l_matchedPrincipals = new Vector();
	
		// if we have nothing in props or keys, search on user display names
		if(p_props == null)
		{
			p_props = new PropertyNameImpl[1];
			p_props[0] = new PropertyNameImpl(m_displayNamePropID, "PRINCIPAL_LONG_ID");
		}
	
		if(p_keys == null)
		{
			p_keys = new String[1];
			p_keys[0] = new String("");
		}
	
		// if the length of property names is different from keys, throw an exception
		if(p_keys.length != p_props.length )
			throw new com.bridelin.security.api.WFSSecurityException("PrincipalManagerBase:1125 unequal number of property names and search strings");
	
		
		boolean l_unlimited = p_maxResults == -1;
		boolean l_continueSearch = l_unlimited || p_maxResults > 0;

		// search for each parameter one at a time
		for(int i=0; l_continueSearch && i<p_props.length; i++)
		{
			if( ! (p_props[i] instanceof com.bridelin.security.PropertyNameImpl))
			{
				throw new com.bridelin.security.api.WFSSecurityException("PrincipalManagerBase:1130 invalid PropertyName object");
			}
		
			PropertyID l_prop = ((com.bridelin.security.PropertyNameImpl) p_props[i]).getPropertyID();
	
			// display name or login id; if its neither, then throw an exception
			int l_searchType = KEY_UNKNOWN;
	
			if( l_prop.equals(m_displayNamePropID) )
			{
				l_searchType = KEY_DISPLAYNAME;
			}
			else if( l_prop.equals(m_userPropID) )
			{
				l_searchType = KEY_USERID;
			}
			else
			{
				throw new com.bridelin.security.api.InvalidSearchPropertyException(l_prop.getNamespaceName(), l_prop.getPropertyName());
			}
	
			String l_key = p_keys[i];
			PrincipalArray l_principalArray = null;
			if( l_key != null && l_key.length() != 0)
			{
				l_key = "%"+l_key+"%";
			} 
			else
			{
				l_key = "%";
			}

			if( p_location != null && ! p_location.equals("") )
			{
				l_principalArray = scopedSearchForPrincipals(l_searchType == KEY_USERID ? l_key : "%", l_searchType == KEY_DISPLAYNAME ? l_key : "%", p_location, p_relativeURL, p_maxResults);
			}
			else
			{
				l_principalArray = scopedSearchForPrincipals(l_searchType == KEY_USERID ? l_key : "%", l_searchType == KEY_DISPLAYNAME ? l_key : "%", p_relativeURL, p_maxResults);
			}

			Principal[] l_principalsSet = l_principalArray.getPrincipals();
			l_continueSearch = l_unlimited || ! l_principalArray.wasQueryStopped();
			
			if(i==0)
			{
	            for(int j=0;l_principalsSet!=null && j<l_principalsSet.length;j++)
		            l_matchedPrincipals.add( l_principalsSet[j] );
			}
			else 
	        {
	            int l_size = l_principalsSet == null ? 0 : l_principalsSet.length;
	            // retainAll for iteration best performed on 'this' collection
	            Vector l_set = new Vector( l_size );
	            for( int j=0; l_principalsSet != null && j<l_principalsSet.length; j++)
	                l_set.add( l_principalsSet[j] );
				l_matchedPrincipals.retainAll(l_set);
	        }
		}

		Principal[] l_ret = new Principal[l_matchedPrincipals.size()];
		l_matchedPrincipals.copyInto(l_ret);
	
		return new PrincipalArray(l_ret, ! l_continueSearch);
	}
	
	/**
	 * Finds a principal corresponding to the given principal ID.  Depending on
	 * the principal ID passed in, a user or a group will be returned.
	 *
	 * First, see if the principal is in the cache.
	 * If not, look in the directory service.
	 * @param p_principalID The principal ID of the principal to lookup.
	 */
	public Principal findPrincipal(String p_principalID) throws com.bridelin.common.api.BridelinException
	{
		Principal l_principal = null;

	    // See if we find the principal in the cache
		l_principal = LdapCaches.getLdapCaches().getPrincipalFromCache(p_principalID);
	
	    // If principal was not fonnd in the cache, get the principal from the directory service
	    if(l_principal == null)
	    {
			l_principal = findPrincipalFromDirectoryService(p_principalID);
		}
		// Else, principal was found, return it.
	    return l_principal;
	}
	
	/**
	* Finds a principal corresponding to the given principal ID.  Depending on
	* the principal ID passed in, a user or a group will be returned.
	*
	* This method will look in the directory service for the principal.
	* @param p_principalID The principal ID of the principal to lookup.
	*/
	public Principal findPrincipalFromDirectoryService(String p_principalID) throws com.bridelin.common.api.BridelinException
	{
		if( p_principalID == null )
			throw new com.bridelin.security.api.WFSSecurityException("DirectoryServicePrincipalManager:873  Null p_principalID");
	
		Principal l_principal = null;
	
		//if this is the public user, return it statically
		if( p_principalID.equals( PrincipalManager.UNAUTHENTICATED_PRINCIPAL_ID ))
		{
			return getUnauthenticatedPrincipal();
		}
	
		//as a precaution, if the Principal ID is one of the magic values
		//trapped earlier, return null immediately to avoid a ldap search.
		if(isPrincipalIDAbstract(p_principalID))
		{
			return null; // just return null and don't try to look it up being magic values don't exist in ldap
		}
	
		//try looking up a user from the directory service
		if( isAttributeBinary( Parameters.getLdapUniqueValueAttributeName() ) )
		{
			//if p_principalID consists of only hex digits, look up user
			if( isStringHexDigits(p_principalID) )
			{
				l_principal = findUser(p_principalID);
			}
	    }
	    else
	    {
	        if( isAttributeInteger( Parameters.getLdapUniqueValueAttributeName() ) )
	        {
	            //if p_principalID consists of Int values, then look up user
	            if(isStringIntValue(p_principalID))
	            {
	                l_principal = findUser(p_principalID);
	            }
	        }
	    	else
	        {
	            //look up using p_principalID
	            l_principal = findUser(p_principalID);
	        }
	    }
	
	    //If we did not succeed in finding a user, look for a group
	    if( l_principal == null)
	    {
	        //try looking up a group from the directory service
	        l_principal = findGroup(p_principalID);
	    }

		//Wipe this principal from the cache, if its there
		LdapCaches.getLdapCaches().removePrincipalFromCache(p_principalID);
		
		//add principal that was found to the cache
		if(l_principal != null)
		{
			LdapCaches.getLdapCaches().addPrincipalToCache(l_principal);
		}

		return l_principal;
	}
	
	/**
	* Finds a principal corresponding to the principal URL
	* @param p_url Principal URL of the principal to lookup.
	* @return the found <code>Principal</code> object, or null if no object could be found
	*/
	public Principal findPrincipalByURL( String p_url ) throws com.bridelin.common.api.BridelinException
	{
		Principal l_principal = null;
		com.bridelin.common.api.URL l_url;
		
		try
		{
			l_url = new com.bridelin.common.api.URL(p_url);
		}
		catch( MalformedURLException l_mue )
		{
			String l_msg = "DirectoryServicePrincipalManager.findPrincipalByURL():597 - Malformed URL <" + p_url + ">";
			throw new com.bridelin.security.api.WFSSecurityException( l_msg, l_mue );
		}
		String l_filePath = l_url.getFile();
		String l_relativeUrl = null;
		if( l_filePath.startsWith( Parameters.getPrincipalServletInPrefix() ) )
		{
			l_relativeUrl = l_filePath.substring( Parameters.getPrincipalServletInPrefix().length() );

			//get the various parts of the URL in tokens
			String[] l_urls = tokenizeURL(l_relativeUrl);

			if( l_urls.length == 4 && l_urls[0].equals(LDAP_URL_SEGMENT) )
			{
				Domain l_domain = DomainImpl.getDomain( l_urls[1] );
				if( l_domain != null && l_urls[2].equals( getUsersUrlSegment() ) )
				{
					l_principal = (Principal)findDirectoryServiceUserUsingUsername( l_urls[3], l_domain); 
				}
				else if( l_domain != null && l_urls[2].equals( getGroupsUrlSegment() ) )
				{
					l_principal = findDirectoryServiceGroupUsingDisplayName(l_urls[3], l_domain );
				}
			}
			if( l_principal == null )
			{
				l_principal = super.findPrincipalByURL( p_url );
			}
			return l_principal;
		}
		return null;

	}

	/**
	 * Finds a group with the given principal ID.
	 * Looks at all group domains, global groups, and private groups
	 *	until the group is found
	 * @param p_principalID The principal ID of the group to lookup.
	 */
	public Group findGroup(String p_principalID) throws com.bridelin.security.api.WFSSecurityException
	{

		Group l_group = null;
		DirectoryServiceGroup l_DirectoryServiceGroup = null;
		String l_groupDN = ServletUtil.httpSafe2String(p_principalID);

		//First, see if we can find the group domain in p_principalID
		//l_groupDomain will be null if it cannot be found.
		Domain l_groupDomain = DomainImpl.getGroupDomainFromDN(l_groupDN);
		if(l_groupDomain != null)
		{
		    //Found group domain associated with p_principalID
	        l_DirectoryServiceGroup = findDirectoryServiceGroupUsingPrincipalID( p_principalID, l_groupDomain );

		}
	 
	
		Domain[] l_allDomains = DomainImpl.getGroupDomains();
	
		//search thru all group domains to see if this group is resident
		//in one of the domains specified.  
		boolean l_keepLooking = true;
		String l_principalIDNonHTTPSafe = ServletUtil.httpSafe2String(p_principalID);
		for(int l_counter=0;l_keepLooking && l_counter<l_allDomains.length;l_counter++)
		{
			if(l_principalIDNonHTTPSafe.toUpperCase().indexOf(l_allDomains[l_counter].getDN().toUpperCase()) != -1)
			{
				l_DirectoryServiceGroup = findDirectoryServiceGroupUsingPrincipalID( p_principalID, l_allDomains[l_counter] );
				if(l_DirectoryServiceGroup != null)
				{
					//Found a group in a valid domain
					l_keepLooking = false;
				}
			}
		}
	
	
		if(l_DirectoryServiceGroup != null)
		{
			l_group = l_DirectoryServiceGroup;
		}
		else
	    {
			//if we did not find an ldap group, look for a global group
			l_group = findGlobalGroup( p_principalID );
	
			//if we did not find an ldap group or global group, look for a private group.
			if( l_group == null && PrincipalManager.isPrivateGroupEnabled() )
			{
				//try to find a private group
			
				l_group = findPrivateGroup( p_principalID );
			
			}
	    }

		return l_group;
	}
	
	/*
	 * Returns an array of user location names  (Domain names).
	*  @returns The array of user location names (Domain names).
	*/
	public String[] getUserLocations()
	{
		//get all user domains
		Domain[] l_userDomains=  null;
		String[] l_names = new String[0];
		try
		{
			l_userDomains = DomainImpl.getUserDomains();
		}
		catch(com.bridelin.security.api.WFSSecurityException l_wse)
		{
			XSSLog.logException(XSSLog.BRIDELIN_USER_ERROR, "DirectoryServicePrincipalManager:896", "Exception caught, returned zero locations in getUserLocations", l_wse);
		}
		
		if(l_userDomains != null && l_userDomains.length >= 1)
		{
			//add all user domains as possible search locations
			l_names = new String[l_userDomains.length];
			for(int i=0; i < l_userDomains.length; i++)
			{
				l_names[i] =  l_userDomains[i].getName();
			}
			return l_names;
		}
		else
		{
			return l_names;
		}	
	}

	/*
	 * Returns an array of all locations which may
	* be searched using searchForUsers()
	* @returns The array of all locations which may
	* be searched using searchForUsers()
	*/
	public String[] getSearchableUserLocations()
	{
		return getUserLocations();
	}	
	
	/** 
	* Returns an array of all locations which may
	* be searched using searchForGroups()
	* @returns The array of all locations which may
	* be searched using searchForGroups()
	*/	
	public String[] getGroupLocations()
	{
		//start with global groups
		String[] l_gglocs = getGlobalGroupLocations();
		//add all group domains
		Domain[] l_groupDomains = null;
		try
		{
			l_groupDomains = DomainImpl.getGroupDomains();
		}
		catch(com.bridelin.security.api.WFSSecurityException l_wse)
		{
			XSSLog.logException(XSSLog.BRIDELIN_USER_ERROR, "DirectoryServicePrincipalManager:918", "Exception caught, returned zero locations in getGroupLocations", l_wse);
		}
		
		if(l_groupDomains == null)
			l_groupDomains = new Domain[0];
		if(l_gglocs == null)
			l_gglocs = new String[0];

		String[] l_names = new String[l_groupDomains.length + l_gglocs.length];

		//put in global groups
		System.arraycopy(l_gglocs, 0,l_names,0,l_gglocs.length);
		
		for(int i=0; i < l_groupDomains.length; i++)
		{
			l_names[l_gglocs.length + i] =  (l_groupDomains)[i].getName();
		}
		return l_names;
	}
	
	/** 
	* Returns an array of all locations which may
	* be searched using searchForGroups()
	* @returns The array of all locations which may
	* be searched using searchForGroups()
	*/	
	public String[] getSearchableGroupLocations()
	{
		String[] l_gglocs = null;
		Domain[] l_groupDomains = null;
		String[] l_names = null;

		try
		{
			l_gglocs = getSearchableGlobalGroupLocations();
			l_groupDomains = DomainImpl.getGroupDomains();
		}
		catch(com.bridelin.security.api.WFSSecurityException l_wse)
		{
			XSSLog.logException(XSSLog.BRIDELIN_USER_ERROR, "DirectoryServicePrincipalManager:918", "Exception caught, returned zero locations in getGroupLocations", l_wse);
		}

		if(l_groupDomains == null)
			l_groupDomains = new Domain[0];
		if(l_gglocs == null)
			l_gglocs = new String[0];

		l_names = new String[l_groupDomains.length + l_gglocs.length];

		//put in global groups
		System.arraycopy(l_gglocs, 0,l_names,0,l_gglocs.length);

		for(int i=0; i < l_groupDomains.length; i++)
		{
			l_names[l_gglocs.length + i] =  (l_groupDomains)[i].getName();
		}
		return l_names;
	}
	
	/**
	 * Takes a userPrincipal ID and searches all domains to see if the user's
	 * domain matches the principal ID.  If a match is found, the domain
	 * is further queried to return a DirectoryServiceUser object representing
	 * the user found.
	 *
	 */
	protected DirectoryServiceUser findDirectoryServiceUserUsingPrincipalID(String p_userPrincipalID, Domain p_domain) throws com.bridelin.security.api.WFSSecurityException
	{
		String l_userPrincipalIDNonHTTPSafe = ServletUtil.httpSafe2String(p_userPrincipalID);
		//first check to see if the unique value is the DN, or if they are the same, so we can get the object directly from LDAP
		if( ! isUniqueAttributeDN() && ! isPrincipalIDAbstract(l_userPrincipalIDNonHTTPSafe) )
		{
			return findDirectoryServiceUserUsingUniqueID( l_userPrincipalIDNonHTTPSafe, p_domain );
		}

	    if(l_userPrincipalIDNonHTTPSafe.toUpperCase().indexOf(p_domain.getDN().toUpperCase()) != -1)
	    {
	    	//The environment and the domain is such that we consider the DN to be the unique identifier, and the principalID contains the domain's LDAP SearchContext.  This means this is the correct domain to search for the user.
	        //Get all attributes for this user from the Directory Service
	        Attributes l_userAttributes = com.bridelin.storageServer.directoryService.DirectoryServiceUtil.getObjectAttributes( l_userPrincipalIDNonHTTPSafe, getAllAttributeNamesForUser() );
	
	        DirectoryServiceUser l_dirSrcUser = buildDirectoryServiceUser(l_userPrincipalIDNonHTTPSafe, l_userAttributes, p_domain);
	        return l_dirSrcUser;
	    }
	    else
	    {
	        //The user principalID does not correspond to the domain in this domain, try other domains.
	        return null;
	    }
	}
	
	/**
	 *
	 * Find a DirectoryServiceUser associated with the given uersname and domain
	 */
	protected DirectoryServiceUser findDirectoryServiceUserUsingUsername(String p_username, Domain p_domain) throws com.bridelin.security.api.WFSSecurityException
	{
		//Construct an LDAP search filter to find the user
		String l_searchFilter  =  "(& ("
								+ com.bridelin.storageServer.api.Parameters.getLdapObjectClassAttrName()
								+ "="
								+ com.bridelin.storageServer.api.Parameters.getLdapUserObjectClass()
								+ ") "
								+ "("
								+ com.bridelin.storageServer.api.Parameters.getLdapAttributeNameForUserid()
								+ "="
								+ escapeLdapFilterValue(p_username)
								+ ") )";

		return findDirectoryServiceUserUsingSearchFilter(l_searchFilter, p_domain);
	}
	
	/**
	 *
	 * Find a DirectoryServiceUser with the given unique ID in the given Domain
	 */
	protected DirectoryServiceUser findDirectoryServiceUserUsingUniqueID(String p_userUniqueID, Domain p_domain) throws com.bridelin.security.api.WFSSecurityException
	{
		String l_uniqueIDAttr = com.bridelin.storageServer.api.Parameters.getLdapUniqueValueAttributeName();
		String l_objectClassAttributeName = com.bridelin.storageServer.api.Parameters.getLdapObjectClassAttrName();
		String l_userObjectClass = com.bridelin.storageServer.api.Parameters.getLdapUserObjectClass();
		String l_userUniqueID =  p_userUniqueID;

        if( isAttributeBinary( l_uniqueIDAttr ) )
        {
            l_userUniqueID = convertToBinarySearchFormat(p_userUniqueID);
            if(l_userUniqueID == null)
            {
            	return null;
            }
        }
        else if( isAttributeInteger( l_uniqueIDAttr ))
        {
            if( ! isStringIntValue(l_userUniqueID))
            {
                return null; //the integer value is not in the right format
            }
        }
        else
        {
            l_userUniqueID = escapeLdapFilterValue(p_userUniqueID);
        }
		
		//Construct an LDAP search filter to find user
		String l_searchFilter = "(& (" + l_objectClassAttributeName + "=" + l_userObjectClass + ") " + "(" + l_uniqueIDAttr + "=" + l_userUniqueID + ") )";

		return findDirectoryServiceUserUsingSearchFilter(l_searchFilter,p_domain);
	}


	/**
	 *
	 * Finds a DirectoryServiceGroup associated with the given the principal
	 * ID and domain.
	 */
	protected DirectoryServiceGroup findDirectoryServiceGroupUsingPrincipalID(String p_groupPrincipalID, Domain p_domain) throws com.bridelin.security.api.WFSSecurityException
	{

	    DirectoryServiceGroup l_DirectoryServiceGroup = null;
		String l_groupDN = ServletUtil.httpSafe2String(p_groupPrincipalID);

		String[] l_attrsToRetrieve = null; //retrieve all attributes
	
		Attributes l_groupAttributes = com.bridelin.storageServer.directoryService.DirectoryServiceUtil.getObjectAttributes( l_groupDN , l_attrsToRetrieve);
	
		if( l_groupAttributes != null)
		{
			//Group DN was found in the directory service
			l_DirectoryServiceGroup = buildDirectoryServiceGroup( l_groupDN, l_groupAttributes, p_domain );
	    }

		return l_DirectoryServiceGroup;
	}
	
	/**
	 *
	 * Find a DirectoryServiceGroup with the given display name in the given Domain
	 */
	protected DirectoryServiceGroup findDirectoryServiceGroupUsingDisplayName(String p_displayName, Domain p_domain) throws com.bridelin.security.api.WFSSecurityException
	{
		DirectoryServiceGroup l_DirectoryServiceGroup = null;
		NamingEnumeration l_enum = com.bridelin.storageServer.directoryService.DirectoryServiceUtil.findGroupsUsingDisplayName(p_displayName, p_domain, 1);
		if(l_enum != null)
		{
			try
			{
				if( l_enum.hasMoreElements() )
				{
					SearchResult l_result = (SearchResult)l_enum.nextElement();
					String l_groupPrincipalID = l_result.getName()+","+p_domain.getDN();
					Attributes l_groupAttributes = l_result.getAttributes();
					if( l_groupAttributes != null)
					{
						//Group DN was found in the directory service
						l_DirectoryServiceGroup = buildDirectoryServiceGroup( l_groupPrincipalID, l_groupAttributes, p_domain );
					}
				}
			}
			finally
			{
				try
				{
					l_enum.close();
				}
				catch(javax.naming.NamingException l_ne)
				{
					//do nothing.
				}
			}
		}
		return l_DirectoryServiceGroup;
	}

	protected static boolean isUserAttributes( Attributes p_attributes )
										throws com.bridelin.security.api.WFSSecurityException
    {
        boolean l_isUser = false;
        String l_userClass = com.bridelin.storageServer.api.Parameters.getLdapUserObjectClass();
	
        if(l_userClass == null || l_userClass.equals(""))
        {
            throw new com.bridelin.security.api.WFSSecurityException("DirectoryServicePrincipalManager:1203 - User class must not be null.  Check object classes under directory service administration" );
        }
	
	
        //Object Classes
        Attribute l_objectClassAttribute = p_attributes.get( com.bridelin.storageServer.api.Parameters.getLdapObjectClassAttrName() );
	
	
        if(l_objectClassAttribute == null)
        {
			if(XSSLog.m_bBridelinUserTrace)
			{
				XSSLog.log(XSSLog.BRIDELIN_USER_TRACE, "DirectoryServicePrincipalManager:1153", "Unable to get objectClass attribute");
			}
        }
        else
        {
            try
            {
                NamingEnumeration l_objectClassAttributeVals = l_objectClassAttribute.getAll();
		
                if(l_objectClassAttributeVals == null)
                {
		    		if(XSSLog.m_bBridelinUserTrace)
			    	{
				    	XSSLog.log(XSSLog.BRIDELIN_USER_TRACE, "DirectoryServicePrincipalManager:1158", "Unable to get objectClass attribute values");
					}
                }
                else
                {
                    String l_objectClassVal = null;
                    while( l_objectClassAttributeVals.hasMore() && !l_isUser)
                    {
                        l_objectClassVal = (l_objectClassAttributeVals.next()).toString();
                        if( l_userClass.equalsIgnoreCase(l_objectClassVal) )
                        {
                            l_isUser = true;
                        }
                    }
                }
		    }
            catch(javax.naming.NamingException l_ne)
            {
                throw new com.bridelin.security.api.WFSSecurityException("DirectoryServicePrincipalManager:1162", l_ne);
            }
        }
	
		return l_isUser;
	}
	
	protected static String parseSlashFormatUserString( String p_userString )
    {
		if( p_userString.indexOf("\\") == -1)
		{
			return p_userString;
		}
		else
		{
			return p_userString.substring( p_userString.indexOf("\\")+1);
		}
	}
	
	/**
	* Takes a string representing a username and domain name in the format
	* username@domainName and returns the domain name
	* in the string.  If no domain name is specified, the domain name would
	* be empty.  If the format is not username@domainName then the domain name
	* would be empty.
	*/
	protected static String parseDomainFromUsernameAtDomain(String p_usernameAtDomain)
	{
		String l_domainName = "";
		int l_atIndex = p_usernameAtDomain.indexOf("@");
		int l_length = p_usernameAtDomain.length();
		if(l_atIndex != -1)
		{
			l_domainName = p_usernameAtDomain.substring( l_atIndex +1, l_length);
		}
		return l_domainName;
	}

	/**
	* Takes a string representing a username and domain name in the format
	* username@domainName and returns the username contained in the string.
	* If the format is in another format then the full p_usernameAtDomain string
	* would be returned.
	* @return A String representing the username from the p_usernameAtDomain string.
	*/
	protected static String parseUsernameFromUsernameAtDomain(String p_usernameAtDomain)
	{
		String l_username = p_usernameAtDomain;
		int l_atIndex = p_usernameAtDomain.indexOf("@");

		if(l_atIndex != -1)
		{
			l_username = p_usernameAtDomain.substring( 0 , l_atIndex);
		}
		return l_username;
	}
	
	protected static PropertyID getDisplayNamePropertyID()
	{
		return m_displayNamePropID;
	}
	protected static PropertyID getResourceTypePropertyID()
	{
		return m_resourceTypePropID;
	}
	protected static PropertyID getPrincipalPropertyID()
	{
		return m_principalPropID;
	}
	protected static PropertyID getUserPropertyID()
	{
		return m_userPropID;
	}
	
	protected static PropertyID getAlternateURISetPropertyID()
	{
		return m_alternateURIsetPropID;
	}
	
	protected static PropertyID getGroupMemberSetPropertyID()
	{
		return m_groupMemberSetID;
	}
	
	protected static PropertyID getGroupMembershipPropertyID()
	{
		return m_groupMembershipID;
	}
	
	protected static String getUsersUrlSegment()
	{
		return "users";
	}

	protected static String getGroupsUrlSegment()
	{
		return "groups";
	}
	
	protected String[] getAllAttributeNamesForUser()
		throws com.bridelin.security.api.WFSSecurityException
	{
		return DirectoryServiceUser.getAllAttributeNamesForUser();
	}

	
    /**
    * Returns a DirectoryServiceUser has the given LDAP Search Filter
	* in the given Domain
    *
    */
	private DirectoryServiceUser findDirectoryServiceUserUsingSearchFilter(String p_LDAPSearchFilter, Domain p_domain) throws com.bridelin.security.api.WFSSecurityException
	{
		DirectoryServiceUser l_user = null;
		NamingEnumeration l_searchResultsEnum = null;
		SearchResult l_searchResult = null;

		boolean l_userExists = false;

		try
		{
			String l_LDAPsearchContext = p_domain.getDN();

			//Directory Service Initialization (looking for all users)
			SearchControls l_searchControls = new SearchControls();

			l_searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			//We're only looking for 1 entry
			l_searchControls.setCountLimit(1);
			l_searchControls.setDerefLinkFlag(false);
			//Return the following attributes
			String[] l_returningAttributes = getAllAttributeNamesForUser();

			l_searchControls.setReturningAttributes(l_returningAttributes);
			// using value returned in seconds from config file storing the ldap search time limit
			// so multiply it by 1000 to convert it to milliseconds as required for the ldap search time limit
			l_searchControls.setTimeLimit(1000 * com.bridelin.storageServer.api.Parameters.getLdapSearchTimeLimit());

			l_searchResultsEnum = DirectoryServiceUtil.searchDirSvc(p_LDAPSearchFilter, l_LDAPsearchContext, l_searchControls);
		
			if(l_searchResultsEnum != null)
			{
				l_user = getUserFromSearchFilterResults(l_searchResultsEnum, p_domain);
			}
		}
		catch(javax.naming.NamingException l_nex)
		{
			//Errors while using the search filter result in a null user
		}
		catch(NoAccessibleLdapServerException l_nalse)
		{
			throw l_nalse;
		}
		finally
		{
			//clean up the searchresultenumeration
        	try
			{
            	l_searchResultsEnum.close();
        	}
        	catch(Exception l_ex2)
        	{
				//do nothing.
        	}
        	l_searchResultsEnum = null;
		}
		
		return l_user;
	}

	private DirectoryServiceUser getUserFromSearchFilterResults(NamingEnumeration p_searchResultsEnum, Domain p_domain)
		throws com.bridelin.security.api.WFSSecurityException, javax.naming.NamingException
	{
		//use the search results in the passed in NamingEnumeration
		DirectoryServiceUser l_user = null;
		SearchResult l_searchResult = null;
		String l_LDAPsearchContext = p_domain.getDN();
		int l_numResults = 0;
		boolean l_rootFound = false;
		boolean l_areMoreResults = true;

		//iterate through p_searchResultsEnum until we find the results
		//of the "root" of the subtree.  We don't want return results for
		//branches off of the root search domain but want to return the
		//results for the root of the subtree.
		while(!l_rootFound )
		{
			l_areMoreResults = p_searchResultsEnum.hasMoreElements();
			if( l_areMoreResults )
			{
				l_numResults++;
				l_searchResult = (SearchResult)p_searchResultsEnum.next();

				String l_userDN = DirectoryServiceUtil.getDNFromSearchResult(l_searchResult, l_LDAPsearchContext);

				//Get all attributes for this user from the Directory Service
				Attributes l_userAttributes = l_searchResult.getAttributes(); 
		
				if(l_userAttributes != null)
				{
					//user exists
					l_user = buildDirectoryServiceUser(l_userDN, l_userAttributes, p_domain );

					if(!isUserDNInChildDomain(l_userDN, p_domain))
					{
						l_rootFound = true;
	                }
				}
			}
			else
			{
				//exit condition
				if(l_numResults > 1)
				{
					l_user = null;
				}
			
				break;
			}
		}

		return l_user;
	}
	/**
	* Returns true if the user DN lies in a domain other than the given p_domain
	* that appears within the DN, i.e. a child in the directory tree hierarchy.
	* @param p_userDN The User DN to be checked.
	* @param p_domain The root domain of the search.
	* @return whether or not the DN is in a child domain of p_domain.
	*/
	private boolean isUserDNInChildDomain(String p_userDN, Domain p_domain)
											throws com.bridelin.security.api.WFSSecurityException
	{
		Domain[] l_allDomains = DomainImpl.getUserDomains();
		String l_domainDN = null;
		//take out spaces and go lowercase for comparison
		String l_userDN = StringUtil.removeWhitespace(p_userDN).toLowerCase();
		String l_rootDomainDN = StringUtil.removeWhitespace(p_domain.getDN()).toLowerCase();


		for(int i=0;i < l_allDomains.length; i++)
		{
			l_domainDN = StringUtil.removeWhitespace(l_allDomains[i].getDN()).toLowerCase();
			if(!l_domainDN.equals(l_rootDomainDN))
			{
				if( l_userDN.indexOf(l_domainDN) != -1)
				{
					//this DN  IS in a child of the 
					//given domain.
					return true;
				}
			}
		}
		return false;
	}

	private static String attributesToString(Attributes p_attributes)
	{
		StringBuffer l_buff = new StringBuffer("{");
		NamingEnumeration l_enum = p_attributes.getAll();
		while(l_enum.hasMoreElements())
		{
			l_buff.append(l_enum.nextElement().toString());
		}
		l_buff.append("}");
		return l_buff.toString();
	}
	
	/**
	* Construct a user from the given attributes, in the user domain whose DN ends the user's DN.
	* If no domain matches, the last user domain examined is used.
	*/
	protected static DirectoryServiceUser createGroupUser(String p_unsafeDN, Attributes p_attributes)
		throws com.bridelin.security.api.WFSSecurityException
	{
		Domain[] l_allDomains = DomainImpl.getUserDomains();
		Domain l_domain = null;
		boolean l_found = false;
		//take out spaces and go lowercase for comparison
		String l_userDNCompare = StringUtil.removeWhitespace(p_unsafeDN.toLowerCase());
		String l_domainDNCompare = null;
		for(int i=0;!l_found && i < l_allDomains.length; i++)
		{
			l_domain = l_allDomains[i];
			l_domainDNCompare = StringUtil.removeWhitespace(l_domain.getDN().toLowerCase());
			if( l_userDNCompare.endsWith(l_domainDNCompare))
				l_found = true;
		}
		return buildDirectoryServiceUser(p_unsafeDN,p_attributes,l_domain );
	}

	private static DirectoryServiceUser buildDirectoryServiceUser(String p_userDN, Attributes p_attributes, Domain p_domain )
		throws com.bridelin.security.api.WFSSecurityException
	{

		if(p_attributes == null)
		{
			if(XSSLog.m_bBridelinUserTrace)
			{
				XSSLog.log(XSSLog.BRIDELIN_USER_TRACE, "DirectoryServicePrincipalManager:1310", "Attributes p_attributes from directory are null for " + p_userDN + ". Returning null user");
			}
			return null;
		}
		
		try
		{
			String l_userPrincipalIDNonHTTPSafe = null;
			String l_username = null;
			String l_userDisplayName = null;
			String l_userLanguageCode = null;
			String l_userTimezoneCode = null;
			String l_userEmailAddress = null;

			Attribute l_attribute = null;

			// This attribute stores the username
			String l_userNameAttributeName = Parameters.getLdapAttributeNameForUserid();
			l_attribute = p_attributes.get(l_userNameAttributeName);
			if(l_attribute != null){
		 		l_username = (String)l_attribute.get();
			}

			// This attribute stores the display name
			// If an ldap attribute name was not defined, the display name is taken from the stored user below.
			if( ! Parameters.getLdapAttributeNameForUserDisplayName().equals("") )
			{
				l_attribute = p_attributes.get(Parameters.getLdapAttributeNameForUserDisplayName());
				if(l_attribute != null)
					l_userDisplayName = (String)l_attribute.get();
			}

			//Same as above for displayname, for the language code
			if( ! Parameters.getLdapAttributeNameForLanguage().equals("") )
			{
				l_attribute = p_attributes.get(Parameters.getLdapAttributeNameForLanguage());
				if( l_attribute != null )
					l_userLanguageCode = (String)l_attribute.get();
			}

			//Same as above for displayname, for the timezone code
			if( ! Parameters.getLdapAttributeNameForTimezone().equals("") )
			{
				l_attribute = p_attributes.get(Parameters.getLdapAttributeNameForTimezone());
				if( l_attribute != null )
					l_userTimezoneCode = (String)l_attribute.get();
			}

			// This attribute stores the user's email address
			// Same as above for displayname, for the user email.
			if( ! Parameters.getLdapAttributeNameForUserEmail().equals("") )
			{
				l_attribute = p_attributes.get(Parameters.getLdapAttributeNameForUserEmail());
				if( l_attribute != null )
					l_userEmailAddress = (String)l_attribute.get();
			}

			//verify that this is a user in the user list
			if(!isUserAttributes(p_attributes))
			{
				//this is not a user
				if(XSSLog.m_bBridelinUserTrace)
					{
						XSSLog.log(XSSLog.BRIDELIN_USER_TRACE, "DirectoryServicePrincipalManager:1437", "Looking for user, but attributes for (" + p_userDN + " ) do not appear to be those of a user ");
					}
				return null;
			}

			//get the user's unique identifier
			if( ! isUniqueAttributeDN() )
			{
				String l_uniqueAttrName = com.bridelin.storageServer.api.Parameters.getLdapUniqueValueAttributeName();
				l_attribute = p_attributes.get( l_uniqueAttrName );
				if( l_attribute == null )
				{
					return null;
				}
				if( isAttributeBinary( l_uniqueAttrName ) )
				{
					l_userPrincipalIDNonHTTPSafe = com.bridelin.common.api.Hex.bytesToHex( (byte[])l_attribute.get() );
				}
				else
				{
					l_userPrincipalIDNonHTTPSafe = (String)l_attribute.get();
				}
				if( l_userPrincipalIDNonHTTPSafe == null || l_userPrincipalIDNonHTTPSafe.equals("")) //if the uniqueID was blank or null, return null.
				{
					return null;
				}
			}
			else
			{
				l_userPrincipalIDNonHTTPSafe = p_userDN;
			}
			Hashtable l_extraLdapAttrs = buildExtraAttributesHash(p_attributes);

			//construct a user object: the important thing here is the principalID and domainName

			if( l_userPrincipalIDNonHTTPSafe == null )
				throw new com.bridelin.security.api.WFSSecurityException("DirectoryServicePrincipalManager:1573");
			DirectoryServiceUser l_wfsUser = new DirectoryServiceUser( l_userPrincipalIDNonHTTPSafe );
			if( l_wfsUser == null )
				throw new com.bridelin.security.api.WFSSecurityException("DirectoryServicePrincipalManager:1590  Could not construct DirectoryServiceUser for " + l_userPrincipalIDNonHTTPSafe );
			
			VirtualServer l_userHomeDirectoryVirtualServer = l_wfsUser.getHomeDirectoryVirtualServer();
			String l_userHomeDirectoryName = l_wfsUser.getHomeDirectoryName();
			int l_userDateTimeFormatCode  = -1;

			if(Parameters.getLdapAttributeNameForUserDisplayName().equals(""))
				l_userDisplayName = l_wfsUser.getDisplayName();

			if(Parameters.getLdapAttributeNameForLanguage().equals(""))
				l_userLanguageCode = l_wfsUser.getLanguageCode();

			l_userDateTimeFormatCode = l_wfsUser.getDateFormatCode();

			if(Parameters.getLdapAttributeNameForTimezone().equals(""))
				l_userTimezoneCode = l_wfsUser.getTimezoneCode();

			if(Parameters.getLdapAttributeNameForUserEmail().equals(""))
				l_userEmailAddress = l_wfsUser.getEmailAddress();

			DirectoryServiceUser l_returnUser = new DirectoryServiceUser(	l_userPrincipalIDNonHTTPSafe,
													l_username,
													l_userDisplayName,
													p_domain.getName(),
													l_userHomeDirectoryVirtualServer,
													l_userHomeDirectoryName,
													l_userLanguageCode,
													new Integer(l_userDateTimeFormatCode),
													l_userTimezoneCode,
													l_userEmailAddress,
													null,
													"",
													l_wfsUser.getCreationDate(),
													l_wfsUser.getLastUpdateDate(),
													l_wfsUser.getAuthenticator(),
													p_domain,
													p_userDN);

			//  if there are extra ldap attributes, then we need to add them to the userobject.
			if( l_extraLdapAttrs != null )
				 l_returnUser.setExtraAttributes( l_extraLdapAttrs );

			return l_returnUser;
		}
		catch(javax.naming.NamingException l_ne)
		{
			throw new com.bridelin.security.api.WFSSecurityException("DirectoryServicePrincipalManager:1497  " + l_ne.getExplanation(), l_ne);
		}
		catch(com.bridelin.security.api.WFSSecurityException l_wse)
		{
			throw l_wse;
		}
		catch(com.bridelin.common.api.BridelinException l_ex)
		{
			throw new com.bridelin.security.api.WFSSecurityException("DirectoryServicePrincpalManager:1509", l_ex );
		}
	}

	private DirectoryServiceGroup buildDirectoryServiceGroup( String p_groupDN, Attributes p_groupAttributes,
																Domain p_domain )
									throws com.bridelin.security.api.WFSSecurityException
	{
		DirectoryServiceGroup l_DirectoryServiceGroup = null;
		String l_displayName = null;

		try
		{
			// This attribute stores the displayname
			Attribute l_attribute = null;

			l_attribute = p_groupAttributes.get(com.bridelin.storageServer.api.Parameters.getLdapGroupDisplayNameAttrName());
			if( l_attribute != null )
			{
				l_displayName = (String)l_attribute.get();
			}

			//build the DirectoryServiceGroup object
			l_DirectoryServiceGroup = new DirectoryServiceGroup(p_groupDN, l_displayName, p_domain);
		}
		catch(javax.naming.NamingException l_ex)
		{
			throw new com.bridelin.security.api.WFSSecurityException("DirectoryServicePrincipalManager:1487  " + l_ex.getExplanation(), l_ex);
		}
		return l_DirectoryServiceGroup;
	}

	
	private UserArray searchForDirectoryServiceUsers(String p_usernameCriteria,
		String p_location, String p_fullNameCriteria, String p_emailCriteria, int p_maxResults )
		throws com.bridelin.security.api.WFSSecurityException, com.bridelin.common.api.BridelinException
	{
		//convert the search criteria from JDBC format to directory service format
		String l_usernameCriteria = convertSearchStringForLDAP(p_usernameCriteria);
		String l_fullNameCriteria = convertSearchStringForLDAP(p_fullNameCriteria);
		String l_emailCriteria = convertSearchStringForLDAP(p_emailCriteria);
		String l_locationCriteria = p_location == null ? "%" : p_location;

		if(XSSLog.m_bBridelinUserTrace)
		{
			XSSLog.log(XSSLog.BRIDELIN_USER_TRACE, "DirectoryServicePrincipalManager.searchForDirectoryServiceUsers():1421", "p_usernameCriteria: " + p_usernameCriteria + "   p_location: " + p_location + "   p_fullNameCriteria: " +p_fullNameCriteria + "   p_emailCriteria: " +p_emailCriteria + "   (converted for ldap) l_usernameCriteria: " + l_usernameCriteria + "   (converted for ldap) l_fullNameCriteria: " + l_fullNameCriteria + "   (converted for ldap) l_emailCriteria: " + l_emailCriteria);
		}

		UserArray l_searchResults;

		//if location is null or percent, don't restrict location
		if( l_locationCriteria.equals("%") )
		{
			//get all user domains
			Domain[] l_userDomains = null;
			l_userDomains = DomainImpl.getUserDomains();

			boolean l_unlimited = p_maxResults == -1;
	
			l_searchResults = new UserArray();
			for( int i=0; ( l_unlimited || p_maxResults > 0 ) && i < l_userDomains.length; i++)
			{
				UserArray l_usersInDomain = searchDirectoryServiceUsersInDomain(l_usernameCriteria, l_fullNameCriteria, l_emailCriteria, l_userDomains[i], p_maxResults);
				l_searchResults.mergeUsers( l_usersInDomain );
				if( ! l_unlimited )
				{
					p_maxResults -= l_usersInDomain.getUsers().length;
					if(p_maxResults < 0)
					{
						p_maxResults = 0;
					}
				}
			}
		}
		else
		{
			Domain l_domainFromLocation = DomainImpl.getDomain(l_locationCriteria);
			if(l_domainFromLocation == null)
			{
				if(XSSLog.m_bBridelinUserTrace)
				{
					XSSLog.log(XSSLog.BRIDELIN_USER_TRACE, "DirectoryServicePrincipalManager.searchForDirectoryServiceUsers():1682", "Domain not found for location " + l_locationCriteria +".  Returning 0 results.");
				}
				l_searchResults = new UserArray();
			}
			else
			{
				l_searchResults = searchDirectoryServiceUsersInDomain(l_usernameCriteria, l_fullNameCriteria, l_emailCriteria, l_domainFromLocation, p_maxResults);
			}
		}
		return l_searchResults;
	}

	private GroupArray searchForDirectoryServiceGroups(String p_IDCriteria, String p_displayNameCriteria,
						String p_location, int p_maxResults) throws com.bridelin.security.api.WFSSecurityException
	{
		//convert the search criteria from JDBC format to directory service format
		String l_IDCriteria = convertSearchStringForLDAP(p_IDCriteria);
		String l_displayNameCriteria = convertSearchStringForLDAP(p_displayNameCriteria);
		String l_locationCriteria = ( p_location == null ? "%" : p_location );

		if( l_IDCriteria != null && l_IDCriteria.length() > 1 && ( l_displayNameCriteria == null || l_displayNameCriteria.length() <= 1 ) )
		{
			l_displayNameCriteria = l_IDCriteria;
		}

		if(XSSLog.m_bBridelinUserTrace)
		{
			XSSLog.log(XSSLog.BRIDELIN_USER_TRACE, "DirectoryServicePrincipalManager.searchForDirectoryServiceGroups():1469", "p_IDCriteria: "
				+ p_IDCriteria + "   p_displayNameCriteria: " + p_displayNameCriteria + "   p_location: " +
				l_locationCriteria + "   (converted for ldap) l_IDCriteria: " +l_IDCriteria + "   (converted for ldap) l_displayNameCriteria: " +
				l_displayNameCriteria);
		}

		GroupArray l_searchResults = new GroupArray();
		if( l_displayNameCriteria != null )
		{
			//if location is null or percent, don't restrict location
			if( l_locationCriteria.equals("%") )
			{
				//get all group domains
				Domain[] l_groupDomains = null;
				l_groupDomains = DomainImpl.getGroupDomains();

				boolean l_unlimited = p_maxResults == -1;
				for( int i=0; ( l_unlimited || p_maxResults > 0 ) && i < l_groupDomains.length ; i++)
				{
					//find the groups for this group domain and add them to the search results
					GroupArray l_groupsInDomain = searchDirectoryServiceGroupsInDomain(l_displayNameCriteria, l_groupDomains[i], p_maxResults);
		
					l_searchResults.mergeGroups( l_groupsInDomain );
					if( ! l_unlimited )
					{
						p_maxResults -= l_groupsInDomain.getGroups().length;
						if( p_maxResults < 0)
						{
							p_maxResults = 0;
						}
					}
				}
			}
			else
			{
				Domain l_domainFromLocation = DomainImpl.getDomain(l_locationCriteria);
				if(l_domainFromLocation != null)
				{
					l_searchResults.mergeGroups(searchDirectoryServiceGroupsInDomain(l_displayNameCriteria, l_domainFromLocation, p_maxResults) );
				}
			}
		}
		return l_searchResults;
	}

	private UserArray searchDirectoryServiceUsersInDomain(String p_usernameCriteria,
			String p_displayNameCriteria, String p_emailCriteria, Domain p_domain, int p_maxResults) throws com.bridelin.security.api.WFSSecurityException
	{
		Vector l_searchResultsVector = new Vector();
		NamingEnumeration l_searchResultsEnum = null;

		boolean l_unlimited = p_maxResults == -1;
		boolean l_hasMoreResults = false;

		int l_limit = l_unlimited ? p_maxResults : p_maxResults + 1;
		int l_count = 0;
		try
		{
			try
			{
				l_searchResultsEnum = com.bridelin.storageServer.directoryService.DirectoryServiceUtil
					.findUsers(p_usernameCriteria, p_displayNameCriteria, p_emailCriteria, p_domain, l_limit);

				if(l_searchResultsEnum != null)
				{
					SearchResult l_searchResult = null;
					Attributes l_userAttributes = null;
					Attribute l_attribute = null;
					String l_principalID = null;
					String l_DN = null;
					String l_username = null;
					String l_displayName = null;
					DirectoryServiceUser l_dirSvcUser = null;

					while( l_searchResultsEnum.hasMoreElements() )
					{
						l_count++;
						if( ! l_unlimited && l_count > p_maxResults )
						{
							l_hasMoreResults = true;
							break;
						}

						l_userAttributes = null;
						l_attribute = null;
						l_principalID = null;
						l_DN = null;
						l_username = null;
						l_displayName = null;
						l_dirSvcUser = null;

						//Loop through all results and add those that match
						l_searchResult = (SearchResult)l_searchResultsEnum.next();
			
						//Get the DN from the Search Result
						l_DN = DirectoryServiceUtil.getDNFromSearchResult(l_searchResult, p_domain.getDN());

						Domain l_domain = DomainImpl.getUserDomainFromDN(l_DN);
						if(l_domain == null)
						{
							l_domain = p_domain;
						}
						
						//Get all attributes for this user from the Directory Service
						l_userAttributes = l_searchResult.getAttributes();
						l_attribute = null;

						//use DN (distinguished name) if unique value attribute name is set to "dn"
						if( ! isUniqueAttributeDN() )
						{
							String l_uniqueAttrName = com.bridelin.storageServer.api.Parameters.getLdapUniqueValueAttributeName();
							l_attribute = l_userAttributes.get( l_uniqueAttrName );
							if( l_attribute == null )
							{
								continue;
							}
							if( isAttributeBinary(l_uniqueAttrName) )
							{
								l_principalID = com.bridelin.common.api.Hex.bytesToHex((byte[])l_attribute.get());
							}
							else
							{
								l_principalID = (String)l_attribute.get();
							}
							if( l_principalID == null || l_principalID.equals("") )
							{
								continue;
							}
						}
						else
						{
							l_principalID = l_DN;
						}
						//Get userid
						l_attribute = l_userAttributes.get( Parameters.getLdapAttributeNameForUserid() );
						if( l_attribute != null )
						{
							l_username = (String)l_attribute.get();
						}
						//Get Fullname
						l_attribute = l_userAttributes.get( Parameters.getLdapAttributeNameForUserDisplayName() );
						if( l_attribute != null )
						{
							l_displayName = (String)l_attribute.get();
						}

						Hashtable l_extraLdapAttrs = buildExtraAttributesHash( l_userAttributes );

						l_dirSvcUser = new DirectoryServiceUser( l_principalID, l_username, l_displayName , l_domain, l_DN );

						//  if there are extra ldap attributes, then we need to add them to the userobject.
						if( l_extraLdapAttrs != null )
							l_dirSvcUser.setExtraAttributes( l_extraLdapAttrs );

						l_searchResultsVector.add(l_dirSvcUser);
					}
				}
			}
			finally
			{
				//clean up the searchresultenumeration
				if( l_searchResultsEnum != null )
				{
					l_searchResultsEnum.close();
					l_searchResultsEnum = null;
				}
			}
		}
		catch(javax.naming.PartialResultException l_ex)
		{
			if(XSSLog.m_bBridelinUserTrace)
			{
				XSSLog.log(XSSLog.BRIDELIN_USER_TRACE, "DirectoryServicePrincipalManager:1895", "Directory service returning partial results");
			}
			l_hasMoreResults = true;
		}
		catch(javax.naming.CommunicationException l_ce)
		{
			throw new com.bridelin.security.api.WFSSecurityException("DirectoryServicePrincipalManager:1742  Directory Service communication error possibly during referral", l_ce);
		}
		catch(javax.naming.NamingException l_ex)
		{
			//if it is a time limit issue, write out an appropriate message in the log before rethrowing
			if(l_ex instanceof javax.naming.TimeLimitExceededException)
			{
				XSSLog.logException(XSSLog.BRIDELIN_USER_ERROR, "DirectoryServicePrincipalManager:1900","The search time limit was exceeded during a search.  This can be caused by an inadequately indexed LDAP server or having too short a search time limit. It could also be caused by the default search type being set to 'CONTAINS' instead of 'BEGINS WITH'.", 
					l_ex);
			}
			throw new com.bridelin.security.api.WFSSecurityException("DirectoryServicePrincipalManager:1897", l_ex);
		}
		catch(NoAccessibleLdapServerException l_nalse)
		{
			XSSLog.logException(XSSLog.BRIDELIN_USER_ERROR, "DirectoryServicePrincipalManager:2008", "None of the defined LDAP Servers are accessible at the moment.  Fail-over was not possible.  Please check that the LDAP Servers are accessible and try again.", l_nalse );
			throw l_nalse;
		}

		DirectoryServiceUser[] l_users = new DirectoryServiceUser[l_searchResultsVector.size()];
		l_searchResultsVector.copyInto(l_users);

		return new UserArray(l_users, l_hasMoreResults);
	}

	private GroupArray searchDirectoryServiceGroupsInDomain(String p_displayNameSearchString, Domain p_domain, int p_maxResults)
							throws com.bridelin.security.api.WFSSecurityException
	{
		Vector l_searchResultsVector = new Vector();
		NamingEnumeration l_searchResultsEnum = null;

		boolean l_unlimited = p_maxResults == -1;
		boolean l_hasMoreResults = false;

		int l_limit = l_unlimited ? p_maxResults : p_maxResults + 1;
		int l_count = 0;
		try
		{
			try
			{
				l_searchResultsEnum = com.bridelin.storageServer.directoryService.DirectoryServiceUtil
					.findGroupsUsingDisplayName(p_displayNameSearchString, p_domain, l_limit);

				if(l_searchResultsEnum != null)
				{
					SearchResult l_searchResult = null;
					Attributes l_userAttributes = null;
					Attribute l_attribute = null;

					String l_principalID = null;
					String l_displayName = null;
					DirectoryServiceGroup l_DirectoryServiceGroup = null;

					while( l_searchResultsEnum.hasMoreElements() )
					{
						if( ! l_unlimited && ++l_count > p_maxResults )
						{
							l_hasMoreResults = true;
							break;
						}

						l_searchResult = (SearchResult)l_searchResultsEnum.next();

						l_principalID = DirectoryServiceUtil.getDNFromSearchResult(l_searchResult, p_domain.getDN());

						Domain l_domain = DomainImpl.getGroupDomainFromDN(l_principalID);
						if(l_domain == null)
						{
							l_domain = p_domain;
						}

						//Get all attributes for this group from the Directory Service
						l_userAttributes = l_searchResult.getAttributes();
						l_attribute = null;

						//get display name from attributes
		
						l_attribute = l_userAttributes.get( com.bridelin.storageServer.api.Parameters.getLdapGroupDisplayNameAttrName() );
						if( l_attribute != null )
						{
							l_displayName = (String)l_attribute.get();
						}

						l_DirectoryServiceGroup = new DirectoryServiceGroup(l_principalID, l_displayName, l_domain );

						l_searchResultsVector.add(l_DirectoryServiceGroup);
					}
				}
			}
			finally
			{
				//clean up the searchresultenumeration
				if(l_searchResultsEnum != null)
				{
					l_searchResultsEnum.close();
				}
				
				l_searchResultsEnum = null;
			}
		}
		catch(javax.naming.NamingException l_ex)
		{
			throw new com.bridelin.security.api.WFSSecurityException("DirectoryServicePrincipalManager:1786", l_ex);
		}

		DirectoryServiceGroup[] l_groups = new DirectoryServiceGroup[ l_searchResultsVector.size() ];
		l_searchResultsVector.copyInto( l_groups );

		return new GroupArray(l_groups, l_hasMoreResults);
	}

	private String convertSearchStringForLDAP(String p_searchString)
	{
		String l_userSearchString = null;
		if( p_searchString == null)
		{
			l_userSearchString = null;
		}
		else if( p_searchString.trim().equals("") )
		{
			l_userSearchString = null;
		}
		else if( p_searchString.equals("%%") )
		{
			l_userSearchString = "*";
		}
		else
		{
			l_userSearchString = p_searchString.replace( '%' , '*' );
		}
	
		//collapse a search string made only of two or three wildcards into a single wildcard
		if(l_userSearchString != null)
		{
			if( l_userSearchString.equals("**") ||
				l_userSearchString.equals("***")   )
				l_userSearchString = "*";
		}

	
	
		//for search type 1, drop a leading wildcard so the search matches from the beginning
		if(com.bridelin.storageServer.api.Parameters.getLdapSearchType() == 1)
		{
			if( l_userSearchString != null)
			{
		        int l_length = l_userSearchString.length();
		        if( l_length > 1)
		        {
		            if (l_userSearchString.startsWith("*"))
		            {
		                l_userSearchString = l_userSearchString.substring( 1,l_userSearchString.length());
		            }
		        }
		    }
		}

	    return l_userSearchString;
	}

	private PrincipalArray scopedSearchForPrincipals(String p_IDCriteria, String p_displayNameCriteria,
								String p_scopeURL, int p_maxResults ) throws com.bridelin.security.api.WFSSecurityException, com.bridelin.common.api.BridelinException
	{
		String[] l_url = tokenizeURL(p_scopeURL);
		String l_location = "%";
		String l_IDCriteria = p_IDCriteria;

		boolean l_unlimited = p_maxResults == -1;

		UserArray l_userArray = null;
		GroupArray l_DirectoryServiceGroupArray = null;
		GroupArray l_globalGroupArray = null;

		if( l_url.length == 0 || ( l_url[0].equals(LDAP_URL_SEGMENT)
				&& ( l_url.length < 3 || l_url[2].equals( getUsersUrlSegment() ) )))
		{
			if( l_url.length > 1 )
				l_location = l_url[1];
	
			if( l_url.length > 3 )
				l_IDCriteria = l_url[3];
		
			l_userArray = searchForUsers(l_IDCriteria, l_location, p_displayNameCriteria, "%", p_maxResults);
			if( ! l_unlimited )
			{
				p_maxResults -= l_userArray.getUsers().length;
				if( p_maxResults < 0 )
				{
					p_maxResults = 0;
				}
			}
		}

		if( l_unlimited || p_maxResults > 0 )
		{
			if( l_url.length == 0 || ( l_url[0].equals(LDAP_URL_SEGMENT)
					&& ( l_url.length < 3 || l_url[2].equals( getGroupsUrlSegment() ) )))
			{
				if( l_url.length > 1 )
					l_location = l_url[1];
		
				if( l_url.length > 3 )
					l_IDCriteria = l_url[3];
	
				l_DirectoryServiceGroupArray = searchForDirectoryServiceGroups(l_IDCriteria, p_displayNameCriteria, l_location, p_maxResults);
				if( ! l_unlimited)
				{
					p_maxResults -= l_DirectoryServiceGroupArray.getGroups().length;
					if( p_maxResults < 0)
					{
						p_maxResults = 0;
					}
				}
			}
	
			if( l_unlimited || p_maxResults > 0 )
			{
				if( l_url.length == 0 || l_url[0].equals(getGroupsUrlSegment()) )
				{
					if( l_url.length > 1 )
						l_IDCriteria = l_url[1];
	
					l_globalGroupArray = searchForGroups(l_IDCriteria, p_displayNameCriteria, l_location, p_maxResults);
					if( ! l_unlimited)
					{
						p_maxResults -= l_globalGroupArray.getGroups().length;
						if( p_maxResults < 0)
						{
							p_maxResults = 0;
						}
					}
				}
			}
		}

		PrincipalArray l_principals = new PrincipalArray();
		l_principals.merge(l_userArray);
		l_principals.merge(l_DirectoryServiceGroupArray);
		l_principals.merge(l_globalGroupArray);	

		return l_principals;
	}

	private PrincipalArray scopedSearchForPrincipals(String p_IDCriteria, String p_displayNameCriteria,
								String p_location, String p_scopeURL, int p_maxResults )
		throws com.bridelin.security.api.WFSSecurityException, com.bridelin.common.api.BridelinException
	{
		String[] l_url = tokenizeURL(p_scopeURL);
		String l_location = p_location;

		//see if the location we are given is actually a domain or not
		boolean l_isDomain = false;
		if( p_location != null && ! p_location.equals("") )
		{
			if( DomainImpl.getDomain(p_location) != null )
				l_isDomain = true;
		}

		String l_IDCriteria = p_IDCriteria;

		boolean l_unlimited = p_maxResults == -1;

		UserArray l_userArray = null;
		GroupArray l_DirectoryServiceGroupArray = null;
		GroupArray l_globalGroupArray = null;

		if( l_isDomain )
		{
			if( l_url.length == 0 || l_url[0].equals(getUsersUrlSegment()) )
			{
				l_userArray = searchForUsers(l_IDCriteria, l_location, p_displayNameCriteria, "%", p_maxResults);
				if( ! l_unlimited )
				{
					p_maxResults -= l_userArray.getUsers().length;
					if( p_maxResults < 0 )
					{
						p_maxResults = 0;
					}
				}
			}
		
			if( l_unlimited || p_maxResults > 0 )
			{
				if( ( l_url.length == 0 || l_url[0].equals(getGroupsUrlSegment()) ) && l_url.length < 2)
				{
					l_DirectoryServiceGroupArray = searchForDirectoryServiceGroups(l_IDCriteria, p_displayNameCriteria, l_location, p_maxResults);
					if( ! l_unlimited)
					{
						p_maxResults -= l_DirectoryServiceGroupArray.getGroups().length;
						if( p_maxResults < 0)
						{
							p_maxResults = 0;
						}
					}
				}
			}
		}
		if( l_unlimited || p_maxResults > 0 )
		{
			if( l_url.length == 0 || l_url[0].equals(getGroupsUrlSegment()) )
			{
				l_globalGroupArray = searchForGroups(l_IDCriteria, p_displayNameCriteria, l_location, p_maxResults);
				if( ! l_unlimited)
				{
					p_maxResults -= l_globalGroupArray.getGroups().length;
					if( p_maxResults < 0)
					{
						p_maxResults = 0;
					}
				}
			}
		}

		PrincipalArray l_principals = new PrincipalArray();
		l_principals.merge(l_userArray);
		l_principals.merge(l_DirectoryServiceGroupArray);
		l_principals.merge(l_globalGroupArray);	

		return l_principals;
	}

	private static String convertToBinarySearchFormat(String p_s)
	{
		try
		{
            int l_size = p_s.length();

            StringBuffer l_buffer = new StringBuffer();

            int l_start = 0;
            int l_end = 2;

            while(l_end < l_size)
            {
                l_buffer.append("\\");
                l_buffer.append(p_s.substring(l_start, l_end));

                l_start = l_end;
                l_end += 2;
            }
            if( !(l_end == l_size-1) )
            {
                l_buffer.append("\\");
                l_buffer.append(p_s.substring(l_start, l_size));
            }
            return l_buffer.toString();
        }
        catch(StringIndexOutOfBoundsException l_ex)
        {
			//if the exception is thrown, move on
			return null;
        }
	}

	/**
	* Escapes the characters that have special meaning in an LDAP search filter value
	*/
	private static String escapeLdapFilterValue(String p_value)
	{
		if( p_value == null )
			return null;

		StringBuffer l_buffer = new StringBuffer();
		for(int i=0; i<p_value.length(); i++)
		{
			char l_char = p_value.charAt(i);
			switch(l_char)
			{
				case '\\':
					l_buffer.append("\\5c");
					break;
				case '*':
					l_buffer.append("\\2a");
					break;
				case '(':
					l_buffer.append("\\28");
					break;
				case ')':
					l_buffer.append("\\29");
					break;
				case '\0':
					l_buffer.append("\\00");
					break;
				default:
					l_buffer.append(l_char);
			}
		}
		return l_buffer.toString();
	}
	
	/**
	* Indicates whether the specified LDAP attribute is binary or not based on its attribute name
	*/
	private static boolean isAttributeBinary( String p_attributeName)
	{
		return p_attributeName.toLowerCase().equals(OBJECT_GUID_ATTR_NAME);
	}

    /**
    * Indicates whether the specified LDAP attribute is of integer type based on its attribute name
    */
    private static boolean isAttributeInteger(String p_attributeName)
	{
		return p_attributeName.toLowerCase().equals(UID_NUMBER_ATTR_NAME);
	}
	
	/**
	* return true if the uniquely identifying LDAP attribute specified in the config file is our "DN".
	*/
	protected static boolean isUniqueAttributeDN()
	{
		String l_uniqueAttrName = com.bridelin.storageServer.api.Parameters.getLdapUniqueValueAttributeName();
		return l_uniqueAttrName.toLowerCase().equals("dn");
	}
	
    /**
    * Indicates whether a given PrincipalID is one of the known Abstract
	* Realms: Assists in preventing LDAP searches on magic values such as
	* AUTHENTICATED@PUBLIC
    */
	private static boolean isPrincipalIDAbstract(String p_principalID)
	{
		return 	(
					(p_principalID.equals("ALL_PRINCIPALS@PUBLIC")) ||
					(p_principalID.equals("AUTHENTICATED@PUBLIC")) ||
					(p_principalID.equals("NO_USER@PUBLIC")) ||
					(p_principalID.equals("OWNER@PUBLIC")) ||
					(p_principalID.equals(PrincipalManager.UNAUTHENTICATED_PRINCIPAL_ID))
				);
	}
	
    /**
    * Indicates whether the given String consists only of Hexadecimal digits (0-9 and A-F)
    */
	private static boolean isStringHexDigits(String p_String)
	{
	    char[] l_charArray = p_String.toCharArray();
		for(int i=0; i<l_charArray.length; i++)
		{
	        try
			{
	            com.bridelin.common.api.Hex.toInt(l_charArray[i]);
	        }
			catch(Exception l_e)
			{
	            return false;
	        }
	    }
		return true;
	}

    /**
    * Checks whether a given String contains a valid int value
    * by converting the String to an int.
    * If a NumberFormatException is thrown, the passed in value is not valid.
    */
	private static boolean isStringIntValue(String p_attributeValue)
	{
	    try
	    {
	        Integer.parseInt(p_attributeValue);
	    }
	    catch(NumberFormatException l_nfe)
	    {
	        return false;
	    }
	    return true;
	}
	
	/**
    * From the given Attributes from AD/LDAP, will build a
	* Hashtable of attributes whose names have been defined in the
	* config file.  The hashtable will contain the extra attributes
	* found in the Attributes p_attributes.
	*/
	private static Hashtable buildExtraAttributesHash(Attributes p_attributes)
	{
		Attribute l_extraAttr = null;
		String[] l_extraAttrNames = DirectoryServiceUser.getExtraAttributeNames();
		Hashtable l_extraLdapAttrs = null;

        if(l_extraAttrNames.length>0)
			l_extraLdapAttrs	= new Hashtable( l_extraAttrNames.length );

		String l_attrValue = null;
		for(int i=0; i< l_extraAttrNames.length; i++)
		{
			l_extraAttr = p_attributes.get(l_extraAttrNames[i]);
			if(l_extraAttr != null)
			{
				if(XSSLog.m_bBridelinUserTrace)
				{
					XSSLog.log(XSSLog.BRIDELIN_USER_TRACE, "DirectoryServicePrincipalManager.buildExtraAttributesHash():2349", " Putting extra attr for name "+ l_extraAttrNames[i] +" with value "+ l_extraAttr);
				}
				l_extraLdapAttrs.put( l_extraAttrNames[i], l_extraAttr );
			}
			else
			{
				if(XSSLog.m_bBridelinUserTrace)
				{
					XSSLog.log(XSSLog.BRIDELIN_USER_TRACE, "DirectoryServicePrincipalManager.buildExtraAttributesHash():2361", " Unable to put extra attr for name "+ l_extraAttrNames[i] +" becase value is NULL");
				}
			}
		}
		return l_extraLdapAttrs;
	}

	private static UserBase m_unauthenticatedUser = null;

	//various levels in the URL hierarchy
	private static final int LEVEL_0 = 0; //other plugin
	private static final int LEVEL_1 = 1; //"ldap" or other service URL
	private static final int LEVEL_2 = 2; //"domain name"
	private static final int LEVEL_3 = 3; //username or groupname if appropriate for that level
	private static final int LEVEL_4 = 4; //users or groups if at domain level

	//magic LDAP attribute names
	private static final String OBJECT_GUID_ATTR_NAME = "objectguid";
    private static final String UID_NUMBER_ATTR_NAME = "uidnumber";
	
	private static String m_className = "com.bridelin.storageServer.api.directoryService.DirectoryServicePrincipalManager";
	private static final String RCSVersion = com.bridelin.common.api.ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/api/directoryService/DirectoryServicePrincipalManager.java,v 42.14 2004/11/24 19:13:04 builder Exp $");

}
