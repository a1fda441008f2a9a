package com.bridelin.security.api;

import com.bridelin.common.InternalException;
import com.bridelin.common.RandomUtil;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.StringUtil;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.Xml;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.security.PropertyImpl;
import com.bridelin.security.api.sql.PrivateGroupSql;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.util.MessageBundleImpl;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A Group owned by a single user and stored in the database.
 */
public class PrivateGroup
  implements Group
  {

  public static final String GROUP_KEY_PREFIX = "t";
  public static final String SHORT_ID_PREFIX = "s";

  /**
   * Gets this group's display name.
   *
   * @return The group display name 
   */

  public String getDisplayName() throws BridelinException { return m_displayName; }


  /**
   * [Not part of the public API]  <b>Description:</b>
   * Returns a display name that has been made to look "friendlier" to display in the UI.
   * There are locales with a right-to-left reading direction, which need special accomodations.  The
   * MessageBundle has methods to handle most of this automagically (i.e puts in the necessary directional characters for
   * rendering correctly).  Therefore, you should call this method instead of
   * getDisplayName whenever you are dealing with UI-related displays.
   * @param p_languageCode if you need a specific language then just use this, otherwise, just pass in "" for the default language code.
   */
  public final String getTranslatedDisplayName (String p_languageCode) throws BridelinException
    {
    String l_name = getDisplayName ();
    if (l_name == null || l_name.equals (""))
        l_name = getID ();
    MessageBundle l_msgBun = MessageBundleImpl.getDefaultStorageServerMessageBundle ();
    if (p_languageCode != null && !p_languageCode.equals (""))
        l_msgBun = MessageBundleImpl.getStorageServerMessageBundle (p_languageCode);
    return l_msgBun.getFormattedString ("PRIVATE_GROUP_FORMAT", l_name);
    }


  /**
   * Gets this group's principal ID.
   *
   * @return The group principal-name 
   */
  
  public String getPrincipalID() throws BridelinException { return m_principalID; }


  /**
   * Gets this group's ID, which is its display name.
   *
   * @return The group id
   */

  public String getID() throws BridelinException { return m_displayName; }


  /**
   * Gets the group's principal URL.
   *
   * @return The group's principal URL
   */
  
  public String getPrincipalURL( BridelinServletContext p_context ) throws BridelinException
    {
    VirtualServer l_server = VirtualServer.find( m_owner.getLocation() );
    String l_url = new StringBuffer().append(ServletUtil.getCommonHost(l_server, p_context)).append(Parameters.getPrincipalServletOutPrefix()).append ("/").append ("users").append ("/").append (StringUtil.escapeSlashes (ServletUtil.string2HttpSafe(m_owner.getID()))).append ("/").append (StringUtil.escapeSlashes (ServletUtil.string2HttpSafe(this.getID()))).append ("/").toString();
    return l_url;
    }


  /**
   * @return the DAV principal properties of this group
   */
  
  public Property[] getProperties (BridelinServletContext p_context)
    throws BridelinException
    {
    Collection l_props = new ArrayList();
    l_props.add (new PropertyImpl (PrincipalManagerBase.m_displayNamePropID, getDisplayName ()));
    String l_resType = "<D:principal/><D:collection/>";
    l_props.add (new PropertyImpl (PrincipalManagerBase.m_resourceTypePropID, l_resType));
    l_props.add (new PropertyImpl (PrincipalManagerBase.m_principalPropID, Xml.DavElement("href", getPrincipalURL( p_context) ) ));
    l_props.add (new PropertyImpl (PrincipalManagerBase.m_userPropID, getID ()));
    l_props.add (new PropertyImpl (PrincipalManagerBase.m_alternateURIsetPropID, ""));
    Principal[] l_members = getMembers ();
    String l_children = "";
    for (int i = 0; i < l_members.length; ++i)
    {
      l_children = new StringBuffer().append(l_children).append(Xml.DavElement("href", l_members[i].getPrincipalURL( p_context) )).append("\n").toString();
      }
    l_props.add (new PropertyImpl (PrincipalManagerBase.m_groupMemberSetID, l_children));
    l_props.add (new PropertyImpl (PrincipalManagerBase.m_groupMembershipID, ""));
    return (Property[])l_props.toArray(new Property[0]);
    }


  /**
   * @return the users that are members of this group
   */

  public Principal[] getMembers()
    throws BridelinException
    {
    JDBCConnection l_dbcon = null;
    JDBCResultSet l_rset = null;
    Collection l_users = new ArrayList();
    try
      {
      l_dbcon = JDBCConnectionPool.borrowBaseConnection();
      PrivateGroupSql l_privateGroupSql = (PrivateGroupSql) l_dbcon.sqlClassLookup(m_className);
      l_rset = l_privateGroupSql.getMembers(l_dbcon, m_principalID);
      while(l_rset.next())
        {
        Object l_user = PrincipalManager.findUser(l_rset.getUTF8String(1));
        if (l_user == null)
          {
          // the member no longer exists as a user
          l_privateGroupSql.removeMember(l_dbcon, m_principalID, l_rset.getUTF8String(1)); // lets clean this up as we go
          continue;
          }
        l_users.add (l_user);
        }
      return (Principal[]) l_users.toArray(new Principal[0]);
      }
    catch (InternalException l_ie)
      {
      throw new WFSSecurityException("PrivateGroup:101", l_ie);
      }
    finally
      {
      cleanUpConnection(l_rset,l_dbcon);
      }
    }

  /** Does the same thing as getMembers(), only instead of returning the users
   *  that belong to the group, it returns their principal IDs.
   */
  public ArrayList getMemberPrincipalIDs()
    throws BridelinException
    {
    JDBCConnection l_dbcon = null;
    JDBCResultSet l_rset = null;
    ArrayList l_memberPrincipals = new ArrayList();
    try
      {
      l_dbcon = JDBCConnectionPool.borrowBaseConnection();
      PrivateGroupSql l_privateGroupSql = (PrivateGroupSql) l_dbcon.sqlClassLookup(m_className);
      l_rset = l_privateGroupSql.getMembers(l_dbcon, m_principalID);
      while(l_rset.next())
        {
        String l_principalID = l_rset.getUTF8String(1);
        l_memberPrincipals.add (l_principalID);
        }
      return l_memberPrincipals;
      }
    catch (InternalException l_ie)
      {
      throw new WFSSecurityException("PrivateGroup:246", l_ie);
      }
    finally
      {
      cleanUpConnection(l_rset,l_dbcon);
      }
    }

  /**
   * Gets the principal ID of the user that owns this group.
   *
   * @return The owner's principal ID
   */
  public String getOwnerID() { return m_owner.getPrincipalID(); }

  public String getGroupKey() { return m_groupKey; }
  
  public String getShortID() { return m_shortID; }
  
  public Timestamp getExpiration() { return m_expirationDate; }

  public void setExpiration( Timestamp p_expirationDate ) throws BridelinException 
    {
    JDBCConnection l_dbcon = null;
    try
      {
      l_dbcon = JDBCConnectionPool.borrowBaseConnection();
      PrivateGroupSql l_privateGroupSql = (PrivateGroupSql) l_dbcon.sqlClassLookup(m_className);
      l_privateGroupSql.setExpiration(l_dbcon, m_principalID, p_expirationDate);
      l_dbcon.commit();
      m_expirationDate = p_expirationDate;
      }
    catch (InternalException l_ie)
      {
      throw new WFSSecurityException("PrivateGroup:321", l_ie);
      }
    catch (SQLException l_esql)
      {
      throw new WFSSecurityException("PrivateGroup:323", l_esql);
      }
    finally
      {
      cleanUpConnection(null, l_dbcon);
      }
    }
  
  /**
   * Determines if an entered password matches the group's password.  
   * Either no password is set (always allows a match) or an exact
   * match must be made.
   * 
   * @param p_enteredPassword the password to compare to the group's password
   * @return true if it matches, false otherwise
   */
  public boolean validatePassword( String p_enteredPassword ) throws BridelinException 
  {
    return m_password == null ? true : m_password.equals( p_enteredPassword );
  }

  /**
   * Determines if password protection for this Private Group is set ON or OFF.
   * @return true if the Private Group has a password
   */
  public boolean isPasswordSet() throws BridelinException
  {
    return m_password != null;
  }

  /**
   * Sets the password for this private group
   * @param p_password new password for this group
   */
  public void setPassword( String p_password ) throws BridelinException 
  {
    JDBCConnection l_dbcon = null;
    String l_groupKey = createGroupKey( m_displayName, p_password );
    try
    {
      l_dbcon = JDBCConnectionPool.borrowBaseConnection();
      PrivateGroupSql l_privateGroupSql = (PrivateGroupSql) l_dbcon.sqlClassLookup(m_className);
      boolean done = false;
      int l_numberOfRetries = TIMES_TO_RETRY_CREATE; // we're gonna TRY to make our changes but DO NOT GUARANTEE IT.
      int l_rowCount = 0;
// the idea here is that we'll give a UNIQUE constraint violation a few chances to clear up
// if necessary.  if the problem persists beyond that then we jump out and simply throw an exception.
      while ( !done )
      {
        l_rowCount = l_privateGroupSql.setGroupKey(l_dbcon, m_principalID, l_groupKey);
        if ( l_rowCount == 1 || l_numberOfRetries < 1 )
        {
// it would appear we were successful in setting in the exclusive key or we've run out of retries...
          done = true;
        }
        l_numberOfRetries--;
        if ( !done )
          l_groupKey = createGroupKey( m_displayName, p_password );
      }
      if ( l_rowCount == 0 )
      {
        throw new WFSSecurityException("PrivateGroup:159 Could not change PrivateGroup password");
      }
      l_privateGroupSql.setPassword(l_dbcon, m_principalID, p_password );
      l_dbcon.commit();
      m_password = p_password;
      m_groupKey = l_groupKey;
    }
    catch (InternalException l_ie)
    {
      throw new WFSSecurityException("PrivateGroup:101", l_ie);
    }
    catch (SQLException l_esql)
    {
      throw new WFSSecurityException("PrivateGroup:103", l_esql);
    }
    finally
    {
      cleanUpConnection(null, l_dbcon);
    }
  }

  /**
   * Adds a user to this group.
   *
   * @param p_user The user to add
   */
  public void addMember(UserBase p_user) throws BridelinException
    {
    JDBCConnection l_dbcon = null;
    if( p_user == null )
      {
      throw new WFSSecurityException( "PrivateGroup:139 - null user cannot be added to a group");
      }
    try
      {
      l_dbcon = JDBCConnectionPool.borrowBaseConnection();
      String l_createdBy = p_user.getPrincipalID();
      PrivateGroupSql l_privateGroupSql = (PrivateGroupSql) l_dbcon.sqlClassLookup(m_className);
      l_privateGroupSql.addMember(l_dbcon, m_principalID, p_user.getPrincipalID(), ServletUtil.getGMT(), l_createdBy);
      }
    catch (InternalException l_ie)
      {
      throw new WFSSecurityException("PrivateGroup:144", l_ie);
      }
    finally
      {
      cleanUpConnection(null, l_dbcon);
      }
    }


  /**
   * Removes a user or group (by principal name) from this group.
   *
   * @param p_entryPrincipalID The user or group to remove
   */
  public void removeMember(String p_entryPrincipalID) throws BridelinException
    {
    JDBCConnection l_dbcon = null;
    if( p_entryPrincipalID == null || p_entryPrincipalID.equals(""))
      {
      throw new WFSSecurityException("PrivateGroup:166 - can't remove null user");
      }
    try
      {
      l_dbcon = JDBCConnectionPool.borrowBaseConnection();
      PrivateGroupSql l_privateGroupSql = (PrivateGroupSql) l_dbcon.sqlClassLookup(m_className);
      l_privateGroupSql.removeMember(l_dbcon, m_principalID, p_entryPrincipalID);
      }
    catch (InternalException l_ie)
      {
      throw new WFSSecurityException("PrivateGroup:163", l_ie);
      }
    finally
      {
      cleanUpConnection(null, l_dbcon);
      }
    }


  /**
   * Equality is based entirely on the PrincipalID
   */
  public boolean equals(Object p_obj){
    if(this == p_obj) return true;
    if(p_obj == null) return false;
    if(p_obj.getClass() != this.getClass()) return false;
    PrivateGroup p = (PrivateGroup) p_obj;
    
    try {
      return p.getPrincipalID().equals(this.getPrincipalID());
    } catch (BridelinException l_xe) {
      return false;
    }
  }
  
  /**
   * HashCode is based entirely on the PrincipalID
   */
  public int hashCode(){
    try {
      return this.getPrincipalID().hashCode();
    } catch (BridelinException l_xe) {
      return 0;
    }
  }



  //////////////////////////////////////////
  // Static Methods
  //////////////////////////////////////////

 /**
  * Finds a PrivateGroup using a principalID 
  * @param p_principalID a string the represents a PrivateGroup's unique principalID
  * @return the PrivateGroup that matches the key, or null if none is found
  */ 
  protected static PrivateGroup findPrivateGroupByPrincipalID(String p_principalID) throws BridelinException 
  {
    PrivateGroup[] l_groups = findPrivateGroupByQuery(GROUP_PRINCIPALID, p_principalID);
    return l_groups == null ? null : l_groups[0];
  }
  
 /**
  * Finds a PrivateGroup using a ShortID
  * @param p_shortID a string the represents a PrivateGroup's unique shortID
  * @return the PrivateGroup that matches the key, or null if none is found
  */ 
  protected static PrivateGroup findPrivateGroupByShortID( String p_shortID ) throws BridelinException 
  {
    PrivateGroup[] l_groups = findPrivateGroupByQuery(SHORTID, p_shortID);
    return l_groups == null ? null : l_groups[0];
  }
  
  /**
   * Finds a PrivateGroup using an exclusive GroupKey
   * @param p_groupKey the Private Group's unique group key
   * @return the PrivateGroup that matches the key, or null if none is found
   */ 
  protected static PrivateGroup findPrivateGroupByGroupKey(String p_groupKey) throws BridelinException 
  {
    PrivateGroup[] l_groups = findPrivateGroupByQuery(GROUPKEY, p_groupKey);
    return l_groups == null ? null : l_groups[0];
  }
  
 /**
  * find all the private goups owned by a Subscriber
  * @param p_ownerPrincipalID is the id of the subscriber
  * @return an array of Private Group Objects, or null if none is found
  */
  protected static PrivateGroup[] findPrivateGroupsByOwner(String p_ownerPrincipalID) throws BridelinException
  {
   PrivateGroup[] l_groups = findPrivateGroupByQuery(OWNER_PRINCIPALID, p_ownerPrincipalID);
   return l_groups;
  }
 
  /**
   * Creates a new PrivateGroup for a user
   *
   * @param p_owner the User that owns this PrivateGroup
   * @param p_displayName the PrivateGroup's common name
   * @param p_password a password to protect access, or null
   * @param p_expirationDate when the group expires, or null
   * @return a PrivateGroup
   */
  protected static PrivateGroup create( UserBase p_owner, String p_displayName, String p_password, Timestamp p_expirationDate) throws WFSSecurityException
    {
    String l_shortID = createShortID( p_displayName );
    String l_groupKey = createGroupKey(p_displayName, p_password);
    Timestamp l_createdDate = ServletUtil.getGMT();
    JDBCConnection l_dbcon = null;
    try
      {
      String l_groupPrincipalID = createGroupPrincipalID(p_owner,p_displayName);
      try
        {
        l_dbcon = JDBCConnectionPool.borrowBaseConnection();
        PrivateGroupSql l_privateGroupSql = (PrivateGroupSql) l_dbcon.sqlClassLookup(m_className);
        boolean done = false;
        int l_numberOfRetries = TIMES_TO_RETRY_CREATE; // we're gonna TRY to create a thing but DO NOT GUARANTEE IT.
        int l_rowCount = 0;
// the idea here is that we'll give a UNIQUE constraint violation a few chances to clear up
// if necessary.  if the problem persists beyond that then we jump out and simply throw an exception.
        while ( !done )
        {
          if (XSSLog.m_bBridelinUserTrace)
            XSSLog.log(XSSLog.BRIDELIN_USER_TRACE, "PrivateGroup:452", new StringBuffer().append("About to try to create a Private Group. ShortID=").append(l_shortID).toString());
          l_rowCount = l_privateGroupSql.create(l_dbcon, l_shortID, l_groupPrincipalID,p_displayName,p_owner.getPrincipalID(),l_createdDate,p_password, l_groupKey,p_expirationDate);
          if ( l_rowCount == 1 || l_numberOfRetries < 1 )
          {
// it would appear we were successful in setting in the exclusive key or we've run out of retries...
            done = true;
          }
          l_numberOfRetries--;
// we probably failed because our supposedly unique shortID is NOT unique (gasp).  try again.
          if ( !done )
          {
            l_shortID = createShortID( p_displayName );
            l_groupKey = createGroupKey(p_displayName, p_password);
          }
        }
        if ( l_rowCount != 1 )
        {
          throw new WFSSecurityException("PrivateGroup:159 Could not create DB row when creating Private Group");
        }
        l_dbcon.commit();
        if (XSSLog.m_bBridelinUserTrace)
          XSSLog.log(XSSLog.BRIDELIN_USER_TRACE, "PrivateGroup:474", new StringBuffer().append("Successfully created Private Group ").append(l_groupPrincipalID).toString());
        return new PrivateGroup( l_shortID, l_groupPrincipalID,p_displayName,p_owner,l_createdDate,p_password, l_groupKey,p_expirationDate);
        }
      catch (SQLException l_sql)
        {
        throw new WFSSecurityException("PrivateGroup:442", l_sql);
        }
      finally
        {
        if(l_dbcon != null)
          {
          try { l_dbcon.rollback(); } // undo anything that was not committed
          finally { JDBCConnectionPool.returnConnection (l_dbcon); }
          }
        }
      }
    catch (SQLException l_sql)
      {
      throw new WFSSecurityException("PrivateGroup:446", l_sql);
      }
    catch (InternalException l_pe)
      {
      throw new WFSSecurityException("PrivateGroup:448", l_pe);
      }
    catch (BridelinException l_xe)
      {
      if(l_xe instanceof WFSSecurityException)
        throw ((WFSSecurityException)l_xe);
      throw new WFSSecurityException("PrivateGroup:453", l_xe);
      }
    }


 /**
  * Builds a PrivateGroup object from its stored values.
  */
  private PrivateGroup (String p_groupShortID, String p_groupPrincipalID, String p_groupName, UserBase p_owner, Timestamp p_createdDate, String p_password, String p_groupKey, Timestamp p_expirationDate) throws BridelinException
    {
    m_displayName = p_groupName;
    m_owner = p_owner;
    m_shortID = p_groupShortID;
    m_principalID = p_groupPrincipalID;
    m_createdDate = p_createdDate;
    m_password = p_password;
    m_groupKey = p_groupKey;
    m_expirationDate = p_expirationDate;
    }

  private static String createShortID( String p_groupName )
  {
    // a random URL-safe ID; the group name is not used
    String l_shortID = RandomUtil.generateURLSafeRandomID( SHORT_ID_SIZE );
    return l_shortID;
  }
  
  private static String createGroupKey( String p_name, String p_password )
  {
    // a random URL-safe ID; the name and password are not used
    String l_groupKey = RandomUtil.generateURLSafeRandomID( GROUP_KEY_SIZE );
    return l_groupKey;
  }
  
  private static String createGroupPrincipalID(UserBase p_owner,String p_groupName) throws InternalException
    {
    return new StringBuffer().append(PRIVATE_GROUP_PID_PREFIX).append(SequenceGenerator.getNextval("xy_private_groups")).append(":").append(p_owner.getPrincipalID()).toString();
    }

  private static String SHORTID = "SHORT_ID";
  private static String GROUPKEY = "GROUP_KEY";
  private static String GROUP_PRINCIPALID = "GROUP_PRINCIPAL_ID";
  private static String OWNER_PRINCIPALID = "OWNER_PRINCIPAL_ID";
  private static String PRIVATE_GROUP_PID_PREFIX="XY_PG_";
  private String m_shortID;
  private String m_principalID;
  private String m_displayName;
  private UserBase m_owner;
  private Timestamp m_createdDate;
  private String m_password;
  private String m_groupKey;
  private Timestamp m_expirationDate;
  private static final int GROUP_KEY_SIZE = 8;
  private static final int SHORT_ID_SIZE = 8; // size of the sharable short id for a private group.



  private static PrivateGroup[] findPrivateGroupByQuery(String p_columnName, String p_searchString) throws BridelinException
    {
    JDBCConnection l_dbcon = null;
    JDBCResultSet l_rset = null;
    boolean l_isUTF8Column;
    if(p_columnName.equals(SHORTID) || p_columnName.equals(GROUPKEY))
      l_isUTF8Column = NONUTF8COLUMN;
    else if(p_columnName.equals(GROUP_PRINCIPALID) || p_columnName.equals(OWNER_PRINCIPALID))
      l_isUTF8Column = UTF8COLUMN;
    else
      throw new WFSSecurityException("PrivateGroup:400 Bad Column Name in PrivateGroup search");
    try
      {
      l_dbcon = JDBCConnectionPool.borrowBaseConnection();
      PrivateGroupSql l_privateGroupSql = (PrivateGroupSql) l_dbcon.sqlClassLookup(m_className);
      l_rset = l_privateGroupSql.findGroup(l_dbcon, p_columnName, p_searchString,l_isUTF8Column);
      ArrayList l_groupList = new ArrayList();
      // collects the matching, unexpired PrivateGroup objects
      while(l_rset.next())
        {
        Timestamp l_expiration = l_rset.getTimestamp(8);
        if (l_expiration == null || !l_expiration.before( ServletUtil.getGMT() ) )
        {
// the expiration date is null, or not before now...so we'll add it to the list.  Otherwise, we do not.
          l_groupList.add(new PrivateGroup(l_rset.getString(1), l_rset.getUTF8String(2), l_rset.getUTF8String(3), PrincipalManager.findUser (l_rset.getUTF8String(4)), l_rset.getTimestamp(5), l_rset.getUTF8String(6), l_rset.getString(7), l_expiration));
        }
// am I expired or not?  if I am, let's go ahead and delete ALL expired groups.
// the idea behind doing this is that we don't need to spawn a cleaner thread, it's an intangible
// that we only do when we try and use a private group that's expired.
        else
        {
          l_privateGroupSql.deleteExpiredPrivateGroups( l_dbcon );
        }
        }
      if (l_groupList.isEmpty())
      	return null;
      else
      {
        PrivateGroup[] l_privateGroups = new PrivateGroup[l_groupList.size()];
        // convert the arraylist to an array that we can return
        l_privateGroups = (PrivateGroup[]) l_groupList.toArray(l_privateGroups);
        return l_privateGroups;
      }
    }
      catch(InternalException l_ie)
        {
        throw new WFSSecurityException("PrivateGroup:430 - database error finding private group",l_ie);
        }
      catch(BridelinException l_xe)
      	{
		if(l_xe instanceof WFSSecurityException)
      		throw ((WFSSecurityException)l_xe);
      	else
			throw new WFSSecurityException("PrivateGroup:440", l_xe);      		
      	}
      finally
      	{
      	if(l_rset != null)
      		l_rset.close();
      	if(l_dbcon != null)
			JDBCConnectionPool.returnConnection(l_dbcon);      		
        }
      }


  private void cleanUpConnection(JDBCResultSet p_rset, JDBCConnection p_dbcon)
    {
      try
      {
        if (p_rset != null)
          p_rset.close();

        if(p_dbcon != null)
          JDBCConnectionPool.returnConnection(p_dbcon);
      }
      catch (InternalException l_ie) {}

    }

  private static String m_className = "com.bridelin.security.api.PrivateGroup";
  private static final int TIMES_TO_RETRY_CREATE = 2;
  private static boolean NONUTF8COLUMN = false;
  private static boolean UTF8COLUMN = true;

  private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/security/api/PrivateGroup.java,v 42.22 2004/11/08 17:00:00 estlawrence Exp $");
}
