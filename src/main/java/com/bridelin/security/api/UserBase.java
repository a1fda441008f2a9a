package com.bridelin.security.api;

import com.bridelin.common.InternalException;
import com.bridelin.common.VirtualServerImpl;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.DateFormatCode;
import com.bridelin.common.api.Hex;
import com.bridelin.common.api.Language;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.Timezone;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.Xml;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.security.PropertyImpl;
import com.bridelin.security.api.sql.UserBaseSql;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.util.MessageBundleImpl;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Vector;

public class UserBase implements Principal
	{
	private static final String DIGEST_ALGORITHM="SHA";
	private static final String CHARACTER_ENCODING="UTF8";
	
    public String getPrincipalURL(BridelinServletContext p_context)
    	throws BridelinException
        {
        String l_principalID = getPrincipalID();
        if(l_principalID.equals("ALL_PRINCIPALS@PUBLIC") ||
           l_principalID.equals("AUTHENTICATED@PUBLIC") ||
           l_principalID.equals(PrincipalManager.UNAUTHENTICATED_PRINCIPAL_ID))
           return null;

        VirtualServer l_server = VirtualServer.find(getLocation());
        String l_url = ServletUtil.getCommonHost(l_server, p_context).concat(ServletUtil.string2HttpSafe(Parameters.getPrincipalServletOutPrefix() +"/"+  "users"  + "/" + getID()));
        return l_url;
        }

	public String getLocation()
		throws BridelinException
		{
		if (m_location==null && !m_populated)
			populateFromDB();
		return m_location;
		}

	public byte[] getAuthenticator()
		throws BridelinException
		{
		if (m_authenticator==null && !m_populated)
			populateFromDB();
		return m_authenticator;
		}

	public DateFormat getDateFormat()
		throws BridelinException
		{
		return new DateFormatCode(getDateFormatCode()).getDateFormat(getLanguageCode(), getTimezoneCode());	
		}

	public String getPrincipalID()
		{
		return m_principalID;
		}

	public String[] getGroupMembership()
		throws BridelinException
		{
		if(m_groups == null)
			m_groups = getGroupsFromDB();

		return m_groups;
		}

	public String getGroupMembershipDigest()
		throws BridelinException
		{
		if(m_groupDigest == null)
			{
			try
				{
				MessageDigest l_digest = MessageDigest.getInstance(DIGEST_ALGORITHM);		
				String[] l_groups = ServletUtil.removeDuplicates(getGroupMembership());

				if(l_groups != null)
					{
					Arrays.sort(l_groups);

					for(int i = 0; i < l_groups.length; i++)
						l_digest.update(l_groups[i].getBytes(CHARACTER_ENCODING));
					}

				byte[] l_result = l_digest.digest();
				m_groupDigest = Hex.bytesToHex(l_result);
				}
			catch(NoSuchAlgorithmException l_nsae)
				{
				throw new WFSSecurityException("UserBase:280 - " + "invalid digest algorithm " + DIGEST_ALGORITHM, l_nsae);
				}
			catch(UnsupportedEncodingException l_uee)
				//		this should never happen
				{
				throw new WFSSecurityException("UserBase:293 - " + "unsupported character encoding " + CHARACTER_ENCODING,l_uee);
				}
			}

		return m_groupDigest;
		}

	/**
	* This method forces a recalculation of the group digest.
	* 
	* @return	the digest hex-encoded as per com.bridelin.common.api.Hex.bytesToHex.
	*/	
	public String recalculateGroupMembershipDigest()
		throws BridelinException
		{
		m_groupDigest = null;
		m_groups = null;
		
		//		populate group data
		return getGroupMembershipDigest();
		}

	public Timestamp getCreationDate()
		{
		if(m_creationDate == null)
			{
			return new Timestamp(0);
			}
		return m_creationDate;
		}

 	/**
    Returns this user's home directory, or null if none is set or the entry found is not a directory.
    */
	public FileSystemDirectory getHomeDirectory(Context p_context)
		throws BridelinException
		{
		if (getHomeDirectoryName()==null || getHomeDirectoryVirtualServer()==null)
			return null;

		FileSystemEntry l_entry =
			FileSystem.findEntry(getHomeDirectoryVirtualServer(), getHomeDirectoryName(), false, p_context);

		if (l_entry==null || !(l_entry instanceof FileSystemDirectory))
			return null;		//makes code easier at call site
		else
			return (FileSystemDirectory) l_entry;
		}

	public String getHomeDirectoryName()
		throws BridelinException
		{
		if (m_homeDirectoryName==null && !m_populated)
			populateFromDB();
		return m_homeDirectoryName;
		}

	public VirtualServer getHomeDirectoryVirtualServer()
		throws BridelinException
		{
		if (m_homeDirectoryVirtualServer==null && !m_populated)
			populateFromDB();
		return m_homeDirectoryVirtualServer;
		}

	public int getDateFormatCode()
		throws BridelinException
		{
		if (m_dateTimeFormatCode==null && !m_populated)
			populateFromDB();
		if (m_dateTimeFormatCode==null)
			m_dateTimeFormatCode = new Integer(3);
		return m_dateTimeFormatCode.intValue();
		}

	public String getTimezoneCode()
		throws BridelinException
		{
		if (m_timezoneCode==null && !m_populated)
			populateFromDB();
		if (m_timezoneCode==null)
			m_timezoneCode = Parameters.getDefaultTimezone();
		return m_timezoneCode;
		}

	public Timestamp getLastUpdateDate()
		throws BridelinException
		{
		if (m_lastUpdateDate == null && !m_populated)
			populateFromDB();
		return m_lastUpdateDate;
		}

	public String getLanguageCode()
		throws BridelinException
		{
		if (m_languageCode == null && !m_populated)
			populateFromDB();
		if (m_languageCode==null)
			m_languageCode = Parameters.getDefaultLanguage();
		return m_languageCode;
		}

	public String getID()
		throws BridelinException
		{
		if (m_id==null && !m_populated)
			populateFromDB();
		return m_id;
		}

	public String getDisplayName()
		throws BridelinException
		{
		if (m_displayName==null && !m_populated)
			populateFromDB();
		return m_displayName;
		}

	public final String getTranslatedDisplayName(String p_languageCode)
		throws BridelinException
		{
		// get the correct language bundle
		MessageBundle l_msgBun = MessageBundleImpl.getDefaultStorageServerMessageBundle();
		if(p_languageCode != null && !p_languageCode.equals(""))
			l_msgBun = MessageBundleImpl.getStorageServerMessageBundle(p_languageCode);

		// translate certain principal-id's, ex: guest user
		if(getPrincipalID().equals(PrincipalManager.UNAUTHENTICATED_PRINCIPAL_ID))
			return l_msgBun.getString("USER_GUEST_USER");
		if(getPrincipalID().equals("NO_USER@PUBLIC"))
			return l_msgBun.getString("USER_NO_USER");

		String l_allegedDisplayName = getDisplayName();		
		if( (l_allegedDisplayName != null) && (!l_allegedDisplayName.equals("")))
			return l_allegedDisplayName;
		else
			return getID();
		}

	public String getEmailAddress()
		throws BridelinException
		{
		if (m_emailAddress==null && !m_populated)
			populateFromDB();
		return m_emailAddress;	//note that this may be zero length
		}

	public String getRegisterUserToken()
		throws BridelinException
		{
		if (m_registrationToken==null && !m_populated)
			populateFromDB();
		return m_registrationToken;
		}

	public boolean isRegistered()
		throws BridelinException
		{
		return getRegisterUserToken()==null;
		}
	
	public Property[] getProperties(BridelinServletContext p_context)
		throws BridelinException
		{
		Collection l_props = new ArrayList();
		l_props.add(new PropertyImpl(PrincipalManagerBase.m_displayNamePropID, getDisplayName()));
		String l_resType = "<D:principal/><D:collection/>";
		l_props.add(new PropertyImpl(PrincipalManagerBase.m_resourceTypePropID, l_resType));
		l_props.add(new PropertyImpl(PrincipalManagerBase.m_principalPropID, Xml.DavElement("href", getPrincipalURL(p_context))));
		l_props.add(new PropertyImpl(PrincipalManagerBase.m_userPropID, getID()));		
		l_props.add(new PropertyImpl(PrincipalManagerBase.m_alternateURIsetPropID, ""));
		l_props.add(new PropertyImpl(PrincipalManagerBase.m_groupMemberSetID, ""));
		String[] l_associations = getGroupMembership();
		String l_membership = "";
		for(int i = 0; i < l_associations.length; i++)
			{
			Principal l_principal = PrincipalManager.findPrincipal(l_associations[i]);
			if(l_principal != null)
				l_membership = l_membership + Xml.DavElement("href", l_principal.getPrincipalURL(p_context)) + "\n";
			}
		l_props.add(new PropertyImpl(PrincipalManagerBase.m_groupMembershipID, l_membership));

		return (Property[])l_props.toArray(new Property[0]);
		}

	/**
		Sets a User's authenticator in the user model. The given bytes are stored as passed.
		@param p_password The authenticator to set for the User.
		@throws WFSSecurityException Thrown if the user model does not support it or a database error occurs saving the authenticator.  
		@see UserBase#validateAuthenticator
		@see Parameters#getEncryptionRoutine
		@see EncryptionRoutine
	*/
	public void setAuthenticator(byte[] p_password)
		throws BridelinException
		{
		if(!PrincipalManager.isSetAuthenticatorEnabled())
			throw new WFSSecurityException("UserBase:510 - method not supported by custom user model.");

		JDBCConnection l_dbcon=null;
		try
			{
			l_dbcon = JDBCConnectionPool.borrowBaseConnection();
			UserBaseSql l_userImplSql = (UserBaseSql)l_dbcon.sqlClassLookup(m_className);
			l_userImplSql.setPassword(l_dbcon, p_password, ServletUtil.getGMT(), getPrincipalID());
			m_authenticator = p_password;
			}
		catch(InternalException l_ie)
			{
			throw new WFSSecurityException("UserBase:540 - error in database setting user password", l_ie);
			}
		finally
			{
			if(l_dbcon != null)
			    JDBCConnectionPool.returnConnection(l_dbcon);
		    } //finally
		}
		
		/**
		Set the id of this User. If the PrincipalManager#isSetUserIDEnabled method indicates that
		the current user model does not support user id changes, this method will throw a WFSSecurityException.  
		@param p_id An id for this user.
		@throws WFSSecurityException Thrown when the user model does not support setting of user ids, and for all database errors. This is
		a security exception with the intention of preventing users from changing their identity
		InvalidIDException When the id is invalid (contains invalid characters, etc)
		@see UserBase#getID
		@see PrincipalManager#isSetUserIDEnabled
	*/
	public void setID(String p_id) 
		throws BridelinException
		{
		if(!PrincipalManager.isSetUserIDEnabled())
			throw new WFSSecurityException("UserBase:634 - method not supported by user model.");

		if(p_id == null || p_id.equals(""))
			throw new InvalidIDException(p_id, "UserBase:624");

		if(!PrincipalManagerBase.isUIDOK(p_id))
			throw new InvalidIDException(p_id, "UserBase:624");

		JDBCConnection l_dbcon=null;
		try
			{
			l_dbcon =  JDBCConnectionPool.borrowBaseConnection();

			UserBaseSql l_userBaseSql = (UserBaseSql)l_dbcon.sqlClassLookup(m_className);

			l_userBaseSql.setID(l_dbcon, p_id, ServletUtil.getGMT(), getPrincipalID());
			m_id = p_id;
			}
		catch(InternalException l_ie)
			{
			throw new WFSSecurityException("UserBase:650 - " + "error in database setting user name and virtual server", l_ie);	
			}
		finally
			{
			if(l_dbcon != null)
			    JDBCConnectionPool.returnConnection(l_dbcon);
			} //finally
		}

	/**
	Sets the display name of a User. If the current user model does not support setting the display name,
	a WFSSecurityException will be thrown. If null or a zero length string is passed, the m_id field will be used.
	@throws WFSSecurityException Thrown when the user is not authorized to set the display name, or another security error occurs.
	@see UserBase#getDisplayName
	@see PrincipalManager#isSetDisplayNameEnabled
	*/
	public void setDisplayName(String p_displayName)
		throws BridelinException
		{
		if(!PrincipalManager.isSetDisplayNameEnabled())
			throw new WFSSecurityException("UserBase:559 - method not supported by custom user model.");

		//		displayName is assigned to ID if null or zero length name passed
		String l_setTo = p_displayName;
		if(p_displayName == null || p_displayName.equals(""))
			l_setTo = getID();
		
		JDBCConnection l_dbcon=null;
		try
			{
			l_dbcon = JDBCConnectionPool.borrowBaseConnection();
			UserBaseSql l_userImplSql = (UserBaseSql)l_dbcon.sqlClassLookup(m_className);
			l_userImplSql.setDisplayName(l_dbcon, l_setTo, ServletUtil.getGMT(), getPrincipalID());
			m_displayName = l_setTo;
			}
		catch(InternalException l_ie)
			{
			throw new WFSSecurityException("UserBase:581 - error in database setting user display name", l_ie);		
			}
		finally
			{
			if(l_dbcon != null)
			    JDBCConnectionPool.returnConnection(l_dbcon);
			} //finally
		}

	public void setHomeDirectory(String p_homeDirectoryName, VirtualServer p_homeDirectoryVirtualServer)
		throws BridelinException
		{
		if(!PrincipalManager.isSetUserHomeDirectoryEnabled())
			throw new WFSSecurityException("UserBase:581 - method not supported by custom user model.");

		JDBCConnection l_dbcon=null;
		try
			{
			l_dbcon = JDBCConnectionPool.borrowBaseConnection();
			UserBaseSql l_userImplSql = (UserBaseSql)l_dbcon.sqlClassLookup(m_className);
			l_userImplSql.setHomeDirectory(l_dbcon, p_homeDirectoryName, ServletUtil.getGMT(), getPrincipalID());
			int l_serverID = ((VirtualServerImpl) p_homeDirectoryVirtualServer).getID();
			l_userImplSql.setHomeDirectoryVirtualServer(l_dbcon, l_serverID, ServletUtil.getGMT(), getPrincipalID());
			m_homeDirectoryName = p_homeDirectoryName;
			m_homeDirectoryVirtualServer = p_homeDirectoryVirtualServer;
			}
		catch(InternalException l_ie)
			{
			throw new WFSSecurityException("UserBase:532 - " + "error saving home directory information", l_ie);
			}
		finally
			{
			if(l_dbcon != null)
			    JDBCConnectionPool.returnConnection(l_dbcon);
			}
		}
		
	public void setUserDateTimeFormat(int p_formatCode)
		throws BridelinException
		{
		if(! PrincipalManager.isSetUserDateTimeFormatEnabled())
			throw new WFSSecurityException("UserBase:624 - method not supported by custom user model.");
		if (!DateFormatCode.isDateFormatValid(p_formatCode))
			throw new java.lang.IllegalArgumentException("Format value isn't valid.");	
			
		JDBCConnection l_dbcon=null;
		try
			{
			l_dbcon = JDBCConnectionPool.borrowBaseConnection();
			UserBaseSql l_userImplSql = (UserBaseSql)l_dbcon.sqlClassLookup(m_className);
			l_userImplSql.setDateTimeFormatMask(l_dbcon, p_formatCode, ServletUtil.getGMT(), getPrincipalID());
			m_dateTimeFormatCode = new Integer(p_formatCode);
			}
		catch(InternalException l_ie)
			{
			throw new WFSSecurityException("UserBase:676 - error in database setting date/time format", l_ie);		
			}
		finally
			{
			if(l_dbcon != null)
			    JDBCConnectionPool.returnConnection(l_dbcon);
			}	
		}

	public void setUserTimezoneCode(String p_timezoneCode, Context p_context)
		throws BridelinException
		{
		if (!PrincipalManager.isSetUserTimezoneCodeEnabled())
			throw new WFSSecurityException("UserBase:696 - method not supported by custom user model.");
		if (Timezone.findTimezone(p_timezoneCode)==null)
			throw new java.lang.IllegalArgumentException("Invalide time zone code.");

		JDBCConnection l_dbcon=null;
		try
			{
			l_dbcon = JDBCConnectionPool.borrowBaseConnection();
			UserBaseSql l_userImplSql = (UserBaseSql)l_dbcon.sqlClassLookup(m_className);
			l_userImplSql.setTimezoneCode(l_dbcon, p_timezoneCode, ServletUtil.getGMT(), getPrincipalID());
			m_timezoneCode = p_timezoneCode;
			}
		catch(InternalException l_ie)
			{
			throw new WFSSecurityException("UserBase:717 - error in database setting timezone code", l_ie);		
			}
		finally
			{
			if(l_dbcon != null)
			    JDBCConnectionPool.returnConnection(l_dbcon);
			}	
		}

	public void setUserLanguageCode(String p_languageCode, Context p_context)
		throws BridelinException
		{
		if (!PrincipalManager.isSetUserLanguageCodeEnabled())
			throw new WFSSecurityException("UserBase:736 - method not supported by custom user model.");
		if (Language.find(p_languageCode, p_context)==null)
			throw new java.lang.IllegalArgumentException("Invalid language code.");

		JDBCConnection l_dbcon=null;
		try
			{
			l_dbcon = JDBCConnectionPool.borrowBaseConnection();
			UserBaseSql l_userImplSql = (UserBaseSql)l_dbcon.sqlClassLookup(m_className);
			l_userImplSql.setLanguageCode(l_dbcon, p_languageCode, ServletUtil.getGMT(), getPrincipalID());
			m_languageCode = p_languageCode;
			}
		catch(InternalException l_ie)
			{
			throw new WFSSecurityException("UserBase:757 - error in database setting language code", l_ie);		
			}
		finally
			{
			if(l_dbcon != null)
			    JDBCConnectionPool.returnConnection(l_dbcon);
			}	
		}

	/**
		Sets the user's email address, stored in lower case
	*/
	public void setEmailAddress(String p_emailAddress)
	    throws BridelinException
	    {
	    if(!PrincipalManager.isSetEmailEnabled())
		throw new WFSSecurityException("UserBase:781 - method not supported by custom user model.");

	    JDBCConnection l_dbcon = null;

	    try
		{
		l_dbcon = JDBCConnectionPool.borrowBaseConnection();

		UserBaseSql l_userImplSql = (UserBaseSql) l_dbcon.sqlClassLookup(m_className);
		l_userImplSql.setEmailAddress(l_dbcon, p_emailAddress.toLowerCase(), ServletUtil.getGMT(), getPrincipalID());
		m_emailAddress = p_emailAddress.toLowerCase();
		}
	    catch(InternalException l_ie)
		{
		throw new WFSSecurityException("UserBase:799 - error in user database setting email ", l_ie);
		}
	    finally
		{
		if(l_dbcon != null)
		    JDBCConnectionPool.returnConnection(l_dbcon);
		} //finally
	    }
	
	/**
	Returns all the Principals who are on this User's contact list, including the private groups the User owns.
	@return An array of Principals representing this User's contact list. The array may be zero-length if the User's
	contact list is empty.
	*/
	public Principal[] getContactList()
		throws BridelinException
		{
		if(!PrincipalManager.isContactListEnabled())
			throw new WFSSecurityException("UserBase:952 - method not supported by custom user model.");

		//		the results will be a list of principals. Make a vector of them
		Vector l_results = new Vector();
		JDBCConnection l_dbcon=null;
		JDBCResultSet l_rset = null;
		try
			{
			try
				{
				l_dbcon = JDBCConnectionPool.borrowBaseConnection();
				UserBaseSql l_user2Sql = (UserBaseSql)l_dbcon.sqlClassLookup(m_className);
				l_rset = l_user2Sql.getMyUsersList(l_dbcon, m_principalID);
				l_results.addAll(getPrincipalsFromResultSet(l_rset));
				PrivateGroup l_privateGroups[] = PrivateGroup.findPrivateGroupsByOwner(m_principalID);
				if(l_privateGroups != null)
					l_results.addAll(Arrays.asList(l_privateGroups));
				}
			finally
				{
				if(l_rset != null)
					l_rset.close();
				}
			}
		catch(InternalException l_ie)
			{
			throw new WFSSecurityException("UserBase:761" ,l_ie);
			}
		finally
			{
			if(l_dbcon != null)
			    JDBCConnectionPool.returnConnection(l_dbcon);
			}

		Principal[] l_return = new Principal[l_results.size()];
		l_results.copyInto(l_return);
		return l_return;
		}
		
	private Collection getPrincipalsFromResultSet(JDBCResultSet p_rset)
		throws BridelinException, InternalException
		{
		Vector l_principals = new Vector();
		JDBCConnection l_dbcon=null;

		while(p_rset.next())
			{
			String l_entryPrincipalID = p_rset.getUTF8String(1);
			Principal l_result = PrincipalManager.findPrincipal(l_entryPrincipalID);

			if(l_result == null)
				{
				if(XSSLog.m_bBridelinUserTrace)
					XSSLog.log(XSSLog.BRIDELIN_USER_TRACE, "UserBase:984", l_entryPrincipalID + " no longer exists, removing from contact list of " + getPrincipalID());

				try
					{
					l_dbcon = JDBCConnectionPool.borrowBaseConnection();
					UserBaseSql l_user2Sql = (UserBaseSql)l_dbcon.sqlClassLookup(m_className);
					l_user2Sql.removeContact(l_dbcon, m_principalID, l_entryPrincipalID);
					}
				finally
					{
					if(l_dbcon != null)
					    JDBCConnectionPool.returnConnection(l_dbcon);
					}
				}
			else
				l_principals.addElement(l_result);
			} //while

		return l_principals;
		}

	public void addContact(Principal p_contact)
		throws BridelinException
		{
		if(!PrincipalManager.isContactListEnabled())
			throw new WFSSecurityException("UserBase:776 - method not supported by custom user model.");

		JDBCConnection l_dbcon=null;
		String l_principalID = p_contact.getPrincipalID();		
		try
			{
			l_dbcon = JDBCConnectionPool.borrowBaseConnection();
			UserBaseSql l_user2Sql = (UserBaseSql)l_dbcon.sqlClassLookup(m_className);
			l_user2Sql.addContact(l_dbcon, m_principalID, l_principalID, l_principalID, ServletUtil.getGMT());	
			}
		catch(InternalException l_ie)
			{
			throw new WFSSecurityException("UserBase:779", l_ie);
			}
		finally
			{
			if(l_dbcon != null)
			    JDBCConnectionPool.returnConnection(l_dbcon);
			} //finally
		}

	/**
	* Removes a contact from this User's contact list. If the contact is a private group,
	* its members are removed from the group as well.
	*/	
	public void removeContact(Principal p_contact)
		throws BridelinException
		{
		if(!PrincipalManager.isContactListEnabled())
			throw new WFSSecurityException("UserBase:836 - method not supported by custom user model.");

		Principal l_kids[] = null;

		if(p_contact instanceof PrivateGroup)
			{
			if(!PrincipalManager.isPrivateGroupEnabled())
				throw new WFSSecurityException("UserBase:896 - method not supported by custom user model.");

			l_kids = ((PrivateGroup)p_contact).getMembers();
			}
		JDBCConnection l_dbcon=null;
		try
			{
			try
				{
				l_dbcon = JDBCConnectionPool.borrowBaseConnection();
				UserBaseSql l_user2Sql = (UserBaseSql)l_dbcon.sqlClassLookup(m_className);
				l_user2Sql.removeContact(l_dbcon, m_principalID, p_contact.getPrincipalID());	
				}
			finally
				{
				if(l_dbcon != null)
				    JDBCConnectionPool.returnConnection(l_dbcon);
				} //finally

			//	for a private group, also remove each of its members from the group
			if(l_kids != null)
				{
				for(int i = 0; i < l_kids.length; i++)
					{
					((PrivateGroup)p_contact).removeMember(l_kids[i].getPrincipalID());
					}
				}
			}
		catch(InternalException l_ie)
			{
			throw new WFSSecurityException("UserBase:849", l_ie);
			}
		}

	public int hashCode()
		{
		return m_principalID.hashCode();
		}

	public boolean equals(Object p_obj)
		{
		boolean test = false;
		if(p_obj != null && p_obj.getClass().equals(this.getClass()))
			{
			test = ((UserBase)p_obj).getPrincipalID().equals(this.getPrincipalID());
			}
		return test;
		}

	public void validateAuthenticator(byte[] p_authenticator)
		throws AuthenticationException, WFSSecurityException
		{
		//		check if registered
		try
			{
			if(!isRegistered())
				{
				if (XSSLog.m_bInfo)
					XSSLog.log(XSSLog.BRIDELIN_USER_INFO,"UserBase:968", 
						"Attempt by unregistered user " + getPrincipalID() + " to log in.");
				throw new AuthenticationException("UserBase:970 - unregistered user may not log in");
				}
			}
		catch(BridelinException l_xe)
			{
			if(l_xe instanceof WFSSecurityException)
				throw (WFSSecurityException)l_xe;
			throw new WFSSecurityException("UserBase:975 - can't verify if user is registered", l_xe);
			}
		
		if (p_authenticator==null)
			throw new AuthenticationException("UserBase:941 - null authenticator");
		byte[] l_authenticator = m_encryptionRoutine.encrypt(p_authenticator);

		//		check authenticator
		byte[] l_userAuthenticator = null;
		try
			{
			l_userAuthenticator = getAuthenticator();
			}
		catch(BridelinException l_xe)
			{
			if(l_xe instanceof WFSSecurityException)
				throw (WFSSecurityException)l_xe;
			throw new WFSSecurityException("UserBase:952 - can't check user password", l_xe);
			}

		if(l_userAuthenticator == null)
			throw new AuthenticationException("UserBase:953 - login failed");		// The user has no authentication info set.

		if(l_authenticator.length != l_userAuthenticator.length)
			throw new AuthenticationException("UserBase:955 - login failed");

		for(int i = 0; i < l_userAuthenticator.length; i++)
			{
			if(l_authenticator[i] != l_userAuthenticator[i])
				throw new AuthenticationException("UserBase:959 - login failed");
			}
		}
	
	// No default constructor.
	protected UserBase(String p_principalID)
		{
		// Constructor for minimum information needed
		m_principalID = p_principalID;
		}

	protected UserBase(String p_principalID, String p_ID, String p_displayName, String p_location, VirtualServer p_homeDirVServer, String p_homeDirName, String p_languageCode, Integer p_dateTimeFormatCode, String p_timezoneCode, String p_emailAddress, String p_groupDigest, String p_registrationToken, Timestamp p_creationDate, Timestamp p_lastUpdateDate, byte[] p_authenticator)
		{
		m_principalID = p_principalID;
		m_id = p_ID;
		m_displayName = p_displayName;
		m_location = p_location;
		m_homeDirectoryName = p_homeDirName;
		m_homeDirectoryVirtualServer = p_homeDirVServer;
		m_languageCode = p_languageCode;
		m_dateTimeFormatCode = p_dateTimeFormatCode;
		m_timezoneCode = ensureValidTimezoneCode(p_timezoneCode);
		m_emailAddress = ((p_emailAddress==null) ? "" : p_emailAddress);
		m_groupDigest = p_groupDigest;
		m_registrationToken = p_registrationToken;
		m_creationDate = p_creationDate;
		m_lastUpdateDate = p_lastUpdateDate;
		m_authenticator = p_authenticator;
		m_populated = true;
		}

	private String[] getGroupsFromDB()
		throws WFSSecurityException
		{
		JDBCConnection l_dbcon = null;
		JDBCResultSet l_rset=null;

		try
			{
			try
				{
				try
					{
					m_groupDigest = null;

					//		these will automatically expand as necessary
					Vector l_groups = new Vector(10);

					l_dbcon = JDBCConnectionPool.borrowBaseConnection();
					UserBaseSql l_userImplSql = (UserBaseSql)l_dbcon.sqlClassLookup(m_className);
					l_rset = l_userImplSql.getGroupMembership(l_dbcon, m_principalID);

					while(l_rset.next())
						{
						//		groups are not checked for existence here; a group may have been deleted
						String l_groupID = l_rset.getUTF8String(1);

						l_groups.addElement(l_groupID);
						}

					//		make array the exact right size
					String[] l_return = new String[l_groups.size()];
					l_groups.copyInto(l_return);
					return l_return;
					}
				finally
					{
					if(l_rset != null)
						l_rset.close();
					}
				}
			finally
				{
				if(l_dbcon != null)
					JDBCConnectionPool.returnConnection(l_dbcon);
				}
			}
		catch(InternalException l_ie)
			{
			throw new WFSSecurityException("UserBase:261 - error loading user groups", l_ie);
			}
		}

	/**
		Loads this user's fields from the global user table. A missing user record is not treated as an error;
		the fields are left as they are and the user is marked as populated.
	*/
	private void populateFromDB()
		throws WFSSecurityException
		{
		if(m_principalID == null)
			throw new WFSSecurityException("UserBase:1168  Cannot populate user properties from global schema if m_principalID is null" );

		//		Don't hit DB for guest user
		if(m_principalID.equals(PrincipalManager.UNAUTHENTICATED_PRINCIPAL_ID))
			{
			//		populated so we don't search database every time	
			m_populated = true;
			return;
			}

		JDBCResultSet l_rset=null;
		JDBCConnection l_dbcon = null;
		try
			{
			try
				{
				l_dbcon =  JDBCConnectionPool.borrowBaseConnection();
				UserBaseSql l_userImplSql = (UserBaseSql)l_dbcon.sqlClassLookup(m_className);
				l_rset = l_userImplSql.populateFromDB(l_dbcon, getPrincipalID());

				if (l_rset.next())
					{
					m_id = l_rset.getString(1);
				
					VirtualServer l_vServer = VirtualServerImpl.find(l_rset.getInt(2));
					
					if(l_vServer != null)
						m_location = l_vServer.getName();
												
					m_authenticator = l_rset.getBytes(3);

					//		column 4 is read but not used
					l_rset.getString(4);
											
					m_registrationToken = l_rset.getString(5);
					m_creationDate = l_rset.getTimestamp(6);
					m_lastUpdateDate = l_rset.getTimestamp(7);
					m_dateTimeFormatCode = new Integer(l_rset.getInt(8));
					m_displayName = l_rset.getUTF8String(9);
					m_homeDirectoryName =  l_rset.getUTF8String(10);
					m_homeDirectoryVirtualServer = VirtualServerImpl.find(l_rset.getInt(11));
					m_timezoneCode = l_rset.getUTF8String(12);
					m_languageCode = l_rset.getUTF8String(13);
					m_emailAddress = l_rset.getUTF8String(14);
					
					// Making sure that the m_emailAddress is not a null
			    	if (m_emailAddress==null) {
					    m_emailAddress = "";
					}
					
		    		m_populated = true;
		    			
					if(XSSLog.m_bBridelinUserTrace)				
						{
						XSSLog.log(XSSLog.BRIDELIN_USER_TRACE, "UserBase:900", "Populated user record for " + m_principalID);
						}
					}
				else
					{
					//	No record in the user table: the user does not exist or has not registered.
					//	No fields are changed, so the ID info stays correct.
					if(XSSLog.m_bBridelinUserTrace)				
						XSSLog.log(XSSLog.BRIDELIN_USER_TRACE, "UserBase:774", "Populate could not find user.");
					}
				m_populated = true;
				}
			finally
				{
				if(l_rset!=null)
					l_rset.close();
				}
			
			}
		catch(InternalException l_ie)
			{
			throw new WFSSecurityException("UserBase:925 - database error populating user record for " + m_principalID, l_ie);
			}
		finally
			{
			if(l_dbcon != null)
			    try { JDBCConnectionPool.returnConnection(l_dbcon); } catch (InternalException l_fe) { XSSLog.logException(XSSLog.SQL_REQ_ERROR, "UserBase:948", l_fe); }
			}
		}

	//	Returns the given time zone code if it is valid, otherwise the default time zone.
	private String ensureValidTimezoneCode(String p_timezoneCode)
		{
		//		if this is the default just pass it through, don't do a db hit
		if(Parameters.getDefaultTimezone().equals(p_timezoneCode))
			return p_timezoneCode;

		//		check timezone cache table for valid timezone
		Timezone l_tz=null;
		try
			{
			l_tz = Timezone.findTimezone(p_timezoneCode);
			}
		catch(BridelinException l_xe)
			{
			//		something wrong happened, log it but continue. We'll return the default
			//		time zone below
			XSSLog.logException(XSSLog.BRIDELIN_USER_ERROR, "UserBase:1247", l_xe);
			}

		if(l_tz != null)
			return p_timezoneCode;
		else
			{
			//		this timezone no longer exists, return default
			return Parameters.getDefaultTimezone();	
			}
		}

	private boolean m_populated = false; //true once the fields have been loaded or supplied

	//		class name
	protected static String m_className = "com.bridelin.security.api.UserBase";

	private String m_id;
	private byte[] m_authenticator;
	private String m_displayName;
	private String m_location;
	private String m_homeDirectoryName;
	private VirtualServer m_homeDirectoryVirtualServer;
	private Integer m_dateTimeFormatCode;
	private String m_languageCode;
	private String m_timezoneCode;
	private String m_emailAddress;

	private String m_registrationToken;
	private Timestamp m_creationDate;
	private Timestamp m_lastUpdateDate;

		private String m_groupDigest=null;
		private String m_principalID=null;
		private String[] m_groups=null;

	private static final String RCSVersion =
		ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/security/api/UserBase.java,v 42.6 2004/09/20 16:16:54 devuser Exp $");

		//		used to encrypt an authenticator before comparing it with the stored one
		private EncryptionRoutine m_encryptionRoutine = Parameters.getEncryptionRoutine();
	}
