package com.bridelin.fileSystem.properties;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.properties.sql.DaslSql;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.properties.api.DuplicatePropertyDefinitionException;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.webdav.api.BadRequestException;
import com.bridelin.webdav.properties.AccessLoggingProperty;
import com.bridelin.webdav.properties.AclProperty;
import com.bridelin.webdav.properties.AclRestrictionsProperty;
import com.bridelin.webdav.properties.AutoUpdateProperty;
import com.bridelin.webdav.properties.AutoVersionProperty;
import com.bridelin.webdav.properties.AvailableQuotaProperty;
import com.bridelin.webdav.properties.CheckedInProperty;
import com.bridelin.webdav.properties.CheckedOutProperty;
import com.bridelin.webdav.properties.CheckinForkProperty;
import com.bridelin.webdav.properties.CheckoutForkProperty;
import com.bridelin.webdav.properties.CheckoutSetProperty;
import com.bridelin.webdav.properties.ChildInheritOnCreateProperty;
import com.bridelin.webdav.properties.ContentLengthProperty;
import com.bridelin.webdav.properties.CreatedByProperty;
import com.bridelin.webdav.properties.CreationDateProperty;
import com.bridelin.webdav.properties.CreatorDisplayNameProperty;
import com.bridelin.webdav.properties.CurrentUserPrivilegeSetProperty;
import com.bridelin.webdav.properties.DigestProperty;
import com.bridelin.webdav.properties.DisplayNameProperty;
import com.bridelin.webdav.properties.ETagProperty;
import com.bridelin.webdav.properties.GetContentLanguageProperty;
import com.bridelin.webdav.properties.GetContentTypeProperty;
import com.bridelin.webdav.properties.GroupProperty;
import com.bridelin.webdav.properties.InheritedAclSetProperty;
import com.bridelin.webdav.properties.LastModifiedByProperty;
import com.bridelin.webdav.properties.LastModifiedProperty;
import com.bridelin.webdav.properties.LatestVersionProperty;
import com.bridelin.webdav.properties.LockDiscoveryProperty;
import com.bridelin.webdav.properties.MacQuotaProperty;
import com.bridelin.webdav.properties.MacQuotaUsedProperty;
import com.bridelin.webdav.properties.OwnerProperty;
import com.bridelin.webdav.properties.PredecessorSetProperty;
import com.bridelin.webdav.properties.PrincipalCollectionSetProperty;
import com.bridelin.webdav.properties.QuotaAvailableBytesProperty;
import com.bridelin.webdav.properties.QuotaProperty;
import com.bridelin.webdav.properties.QuotaUsedBytesProperty;
import com.bridelin.webdav.properties.ResourceTypeProperty;
import com.bridelin.webdav.properties.RevisionCommentProperty;
import com.bridelin.webdav.properties.RootVersionProperty;
import com.bridelin.webdav.properties.SizeProperty;
import com.bridelin.webdav.properties.SuccessorSetProperty;
import com.bridelin.webdav.properties.SupportedLivePropertySetProperty;
import com.bridelin.webdav.properties.SupportedLockProperty;
import com.bridelin.webdav.properties.SupportedMethodSetProperty;
import com.bridelin.webdav.properties.SupportedPrivilegeSetProperty;
import com.bridelin.webdav.properties.SupportedReportSetProperty;
import com.bridelin.webdav.properties.TicketDiscoveryProperty;
import com.bridelin.webdav.properties.VersionNameProperty;
import com.bridelin.webdav.properties.VersionProperty;
import com.bridelin.webdav.properties.VersionSetProperty;
import com.bridelin.webdav.properties.VersioningProperty;
import com.bridelin.webdav.properties.WebuiResourceUrlProperty;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Vector;

/**
 * This class defines a property.
 */
public abstract class PropertyDefinitionImpl implements PropertyDefinition
{
    /**
     * Not among the codes datatypeLookup returns, so a definition gets this code only when a
     * constructor is passed it directly.
     */
    public static final int DATATYPE_XML = 0;

    protected PropertyID m_propertyID;

    /** counter shared by all searches, wraps around after 5000 */
	private static int m_sqlCounter = 0;

    private int m_datatype;
    private boolean m_isReadableProperty;
    private boolean m_isWriteableProperty;
    private boolean m_isPropertyReturnedByAllprop;

    /**
     * Maps a datatype name and array flag to a datatype code: string gives 1 or 2, long 3 or 4,
     * dateTime 5 or 6, and boolean 7 or 8, the array form always being the larger code. Names are
     * compared case-sensitively, so "String" or "Long" fall through to the string code. On that
     * fallback p_isArray is ignored and the result is 1 even for arrays. A null p_datatype throws
     * NullPointerException. This method never returns DATATYPE_XML.
     */
    static public int datatypeLookup(String p_datatype, boolean p_isArray)
    {
        if(p_datatype.equals("string"))
        {
            if(p_isArray)
            {
                return 2;
            }
            else
            {
                return 1;
            }
        }
        else if(p_datatype.equals("long"))
        {
            if(p_isArray)
            {
                return 4;
            }
            else
            {
                return 3;
            }
        }
        else if(p_datatype.equals("boolean"))
        {
            if(p_isArray)
            {
                return 8;
            }
            else
            {
                return 7;
            }
        }
        else if(p_datatype.equals("dateTime"))
        {
            if(p_isArray)
            {
                return 6;
            }
            else
            {
                return 5;
            }
        }
        else
        {
            // unknown datatypes are treated as string
            return 1;
        }
    }


    /**
     * Looks for a property definition with the specified name and namespace
     * in the live (Webdav) properties, then in the known but unsupported
     * properties, and finally falls back to a dead property definition.
     *
     * @param l_propID id of the property definition
     * @param p_context for context specific manipulation
     */
    public static PropertyDefinitionImpl find(PropertyID l_propID, Context p_context) throws StorageServerException
    {
        // Order matters. A live definition wins over an unsupported one with the same id. Only ids
        // unknown to both of those lookups reach DeadPropertyDefinition.find, which is the only
        // step that uses p_context.
        PropertyDefinitionImpl l_return = getLivePropertyDefinition(l_propID);
        if(l_return == null)
        {
            // no live property definition found
            // see if it is a known but unsupported property
            l_return = UnsupportedPropertyDefinition.find(l_propID);
            if(l_return == null)
            {
                // not known to be unsupported
                // assume it is a dead property
                l_return = DeadPropertyDefinition.find(l_propID, p_context);
            }
        }
        return l_return;
    }

	/**
	 * Returns the PropertyDefinitionImpl for the live property with the
	 * given id (or null if no match is found)
	 *
	 * @param l_propID	id of the property definition
	 */
	public static PropertyDefinitionImpl getLivePropertyDefinition(PropertyID l_propID)
	{
        // Returns null for any id not in the live table; unsupported and dead definitions are not
        // consulted here.
        return (PropertyDefinitionImpl) getWebdavProperties().get(l_propID);
	}

    /**
     * Is p_prop a live or known but unsupported Webdav property?
     */
    public static boolean isWebdavProperty(PropertyID p_prop)
    {
        // Dead properties are not counted, so this is false for an id that find still resolves to
        // a dead definition.
        boolean l_isLive = ((getWebdavProperties().containsKey(p_prop)) || (UnsupportedPropertyDefinition.find(p_prop) != null));
        return l_isLive;
    }

    /**
     * Returns the property id for this property.
     */
    public PropertyID getPropertyID()
    {
        return m_propertyID;
    }

	/**
	 * Return the name of the property
	 */
	public String getPropertyName()
	{
		return m_propertyID.getPropertyName();
	}

    /**
     * Webdav property definitions cannot be renamed, so this always throws.
     *
     * @param p_newName new name of the property definition.
     * @param p_context for context specific manipulation
     * @throws DuplicatePropertyDefinitionException always
     */
    public void setPropertyName(String p_newName, Context p_context) throws DuplicatePropertyDefinitionException, StorageServerException
    {
        // Throws for any p_newName, including the current name.
        throw new DuplicatePropertyDefinitionException("Cannot change Webdav Property Definitions", p_context);
    }

	/**
	 * Return the name of the namespace of the property definition
	 */
	public String getPropertyNamespaceName()
	{
		return m_propertyID.getNamespaceName();
	}

	/**
	 * Return the datatype of the property value
	 */
	public int getDatatype()
	{
		return m_datatype;
	}

    /**
     * Return true if versioning is turned ON for this property (always true here)
     */
    public boolean isVersioned()
    {
        return true;
    }

    /**
     * Return true if the property is to be read-able outside the API
     */
    public boolean isReadableOutsideAPI()
    {
        return m_isReadableProperty;
    }

    /**
     * Return true if the property is to be write-able outside the API
     */
    public boolean isWriteableOutsideAPI()
    {
        return m_isWriteableProperty;
    }


    /**
    *
    * Return a boolean indicating whether or not the property is case
    * sensitive (always true here).
    */
    public boolean isCaseSensitive()
    {
        return true;
    }

	/**
	 * Will be true if p_prop is a custom property, i.e, has been defined for the bridelin API.
	 */
	public boolean isCustomProperty(){
		return false;
	}

    /**
     * Returns true if the property is returned by allprop
     */
    public boolean isPropertyReturnedByAllprop()
    {
        return m_isPropertyReturnedByAllprop;
    }

    /**
     * Returns the namespace object which defines this property.
     */
    public Namespace getPropertyNamespace()
    {
        return m_propertyID.getNamespace();
    }


   /**
   *
   * Return whether the property definition is never defined for any FileSystemEntry.
   *
   *
   */

  public static void isNeverDefinedSql(DaslSql p_daslSql, StringBuffer p_where)
  {
    // Takes no definition, so the condition written cannot depend on which property is asked
    // about.
    p_daslSql.isNeverDefinedSql(p_where);
  }


    /**
     *
     * Return whether the property definition is defined for any FileSystemEntry.
     *
     * @param p_daslSql			DAS-L sql builder
     * @param p_from			SQL FROM tables
     * @param p_where			SQL WHERE conditions
     * @param p_orderBy			SQL ORDER BY columns
     * @param p_whereBinds		SQL WHERE conditions bind variables
     */

    public void isDefinedSql(DaslSql p_daslSql, StringBuffer p_from, StringBuffer p_where,
        StringBuffer p_orderBy, Vector p_whereBinds)
        throws ParseException
    {
        // m_propertyID is not passed to the builder, so unless a subclass overrides this the check
        // is the same for every live property.
        p_daslSql.webdavPropertyIsDefinedSql(p_from, p_where, p_orderBy, p_whereBinds, 0);
    }
    /**
     *
     * Return whether the property definition is not defined for any FileSystemEntry.
     *
     * @param p_daslSql			DAS-L sql builder
     * @param p_from			SQL FROM tables
     * @param p_where			SQL WHERE conditions
     * @param p_orderBy			SQL ORDER BY columns
     * @param p_whereBinds		SQL WHERE conditions bind variables
     */

    public void isNotDefinedSql(DaslSql p_daslSql, StringBuffer p_from, StringBuffer p_where,
        StringBuffer p_orderBy, Vector p_whereBinds)
        throws ParseException
    {
        // NOT is written before the condition that isDefinedSql appends, so it negates that whole
        // condition. p_where must be at a point where a new condition may start.
        p_where.append(" NOT ");
        isDefinedSql(p_daslSql, p_from, p_where, p_orderBy, p_whereBinds);
    }


   /**
   *
   * DAV:orderBy is not supported on this property; delegates to the unsupported ORDER BY handling.
   * @param p_daslSql			DAS-L sql builder
   * @param p_from			SQL FROM tables
   * @param p_where			SQL WHERE conditions
   * @param p_orderBy			SQL ORDER BY columns
   * @param p_isCaseless        boolean which if true, the ORDER BY is caseless
   * @param p_whereBinds		SQL WHERE conditions bind variables
   */

    public void orderBySql(DaslSql p_daslSql, StringBuffer p_from, StringBuffer p_where,
        StringBuffer p_orderBy, boolean p_isCaseless, Vector p_whereBinds)
        throws ParseException, InternalException, BadRequestException
    {
        p_daslSql.unsupportedOrderBySql(p_from, p_where, p_orderBy, p_whereBinds);
    }


   /**
   *
   * Conditions on this property are not supported; delegates to the unsupported WHERE handling.
   *
   * @param p_value                          String representation of property value
   * @param p_operator                       Operator to use in the comparison
   * @param p_isCaseSensitive                Whether or not the value is case sensitive
   * @param p_isNot                          Whether the condition is negated
   */
    public void whereSql(DaslSql p_daslSql, StringBuffer p_from, StringBuffer p_where, StringBuffer p_orderBy,
        Vector p_whereBinds, String p_value, int p_operator, boolean p_isCaseSensitive, boolean p_isNot)
        throws ParseException, BadRequestException, InternalException
    {
        p_daslSql.unsupportedWhereSql(p_from, p_where, p_orderBy, p_whereBinds, p_value, p_operator, p_isCaseSensitive, p_isNot);
    }


    //----------------------------------------------------------------------------
    // protected constructors
    //----------------------------------------------------------------------------

	/**
	 * Creates a property definition without the special security / versioning that a custom property has
	 *
	 * @param p_propID					the property id
	 * @param p_datatype				the datatype of the property value
	 * @param p_isReadableProperty		boolean value
	 * @param p_isWriteableProperty		boolean value
	 * @param p_isPropertyReturnedByAllProp	boolean value
	 */

    protected PropertyDefinitionImpl(PropertyID p_propID, int p_datatype, boolean p_isReadableProperty,
	         boolean p_isWriteableProperty, boolean p_isPropertyReturnedByAllProp)
    {
		// p_datatype is stored as given, without checking it against the datatypeLookup codes or
		// DATATYPE_XML. The three flags are fixed here; nothing in this class changes them later.
		m_propertyID = p_propID;
        m_datatype = p_datatype;
		m_isReadableProperty = p_isReadableProperty;
		m_isWriteableProperty = p_isWriteableProperty;
        m_isPropertyReturnedByAllprop = p_isPropertyReturnedByAllProp;
    }


   /**
   *
   * Returns a unique integer
   */

  protected synchronized static int getNextSqlCounter()
  {
    // Shared by all callers in all threads. The method is synchronized, so each increment and the
    // value returned belong to one caller. Values run from 1 to 5000 and then restart at 0. For
    // example, after a call returns 5000 the next returns 0 and the one after returns 1. A value
    // therefore repeats every 5001 calls and is distinct only among calls closer together than
    // that.
    m_sqlCounter++;

    if(m_sqlCounter > 5000)
    {
      m_sqlCounter = 0;
    }
    return m_sqlCounter;
  }


//======================================================================
// private methods
//======================================================================


    /**
     * The WEBDAV properties known to the API.
     */
    private static HashMap m_webdavProperties = null;
    private synchronized static HashMap getWebdavProperties()
    {
        // Built lazily on the first call. The method is synchronized on the class, so concurrent
        // first callers build the table only once. Later callers share the same HashMap, and no
        // code here changes it after it is built.
        if(m_webdavProperties == null)
        {
            m_webdavProperties = initWebdavProperties();
        }
        return m_webdavProperties;
    }


    private static HashMap initWebdavProperties()
    {
        // Keyed by each definition's own PropertyID, so lookups match on namespace name plus
        // property name. If two definitions share an id, the later put replaces the earlier one. A
        // live property not listed here is not found by getLivePropertyDefinition. find then falls
        // through to the unsupported or dead lookup for it.
        HashMap l_return = new HashMap();
        addToHashMap(l_return, AccessLoggingProperty.ACCESS_LOGGING);
        addToHashMap(l_return, AclProperty.ACL);
        addToHashMap(l_return, AclRestrictionsProperty.ACL_RESTRICTIONS);
        addToHashMap(l_return, AutoUpdateProperty.AUTO_UPDATE);
        addToHashMap(l_return, AutoVersionProperty.AUTO_VERSION);
        addToHashMap(l_return, AvailableQuotaProperty.AVAILABLE_QUOTA);
        addToHashMap(l_return, CheckedInProperty.CHECKED_IN);
        addToHashMap(l_return, CheckedOutProperty.CHECKED_OUT);
        addToHashMap(l_return, CheckinForkProperty.CHECKIN_FORK);
        addToHashMap(l_return, CheckoutForkProperty.CHECKOUT_FORK);
        addToHashMap(l_return, CheckoutSetProperty.CHECKOUT_SET);
        addToHashMap(l_return, ChildInheritOnCreateProperty.CHILD_INHERIT_ON_CREATE);
        addToHashMap(l_return, ContentLengthProperty.CONTENT_LENGTH);
        addToHashMap(l_return, CreatedByProperty.CREATED_BY);
        addToHashMap(l_return, CreationDateProperty.CREATION_DATE);
        addToHashMap(l_return, CreatorDisplayNameProperty.CREATOR_NAME);
        addToHashMap(l_return, CurrentUserPrivilegeSetProperty.CURRENT_USER_PRIVILEGE_SET);
        addToHashMap(l_return, DigestProperty.DIGEST);
        addToHashMap(l_return, DisplayNameProperty.DISPLAY_NAME);
        addToHashMap(l_return, ETagProperty.ETAG);
        addToHashMap(l_return, GetContentLanguageProperty.GET_CONTENT_LANGUAGE);
        addToHashMap(l_return, GetContentTypeProperty.GET_CONTENT_TYPE);
        addToHashMap(l_return, GroupProperty.GROUP);
        addToHashMap(l_return, InheritedAclSetProperty.INHERITED_ACL_SET);
        addToHashMap(l_return, LastModifiedByProperty.LAST_MODIFIED_BY);
        addToHashMap(l_return, LastModifiedProperty.LAST_MODIFIED);
        addToHashMap(l_return, LatestVersionProperty.LATEST_VERSION);
        addToHashMap(l_return, LockDiscoveryProperty.LOCK_DISCOVERY);
        addToHashMap(l_return, MacQuotaProperty.MAC_QUOTA);
        addToHashMap(l_return, MacQuotaUsedProperty.MAC_QUOTA_USED);
        addToHashMap(l_return, OwnerProperty.OWNER);
        addToHashMap(l_return, PredecessorSetProperty.PREDECESSOR_SET);
        addToHashMap(l_return, PrincipalCollectionSetProperty.PRINCIPAL_COLLECTION_SET);
        addToHashMap(l_return, QuotaAvailableBytesProperty.QUOTA_AVAILABLE_BYTES);
        addToHashMap(l_return, QuotaProperty.QUOTA);
        addToHashMap(l_return, QuotaUsedBytesProperty.QUOTA_USED_BYTES);
        addToHashMap(l_return, ResourceTypeProperty.RESOURCE_TYPE);
        addToHashMap(l_return, RevisionCommentProperty.COMMENT);
        addToHashMap(l_return, RootVersionProperty.ROOT_VERSION);
        addToHashMap(l_return, SizeProperty.SIZE);
        addToHashMap(l_return, SuccessorSetProperty.SUCCESSOR_SET);
        addToHashMap(l_return, SupportedLivePropertySetProperty.SUPPORTED_LIVE_PROPERTY_SET);
        addToHashMap(l_return, SupportedLockProperty.SUPPORTED_LOCK);
        addToHashMap(l_return, SupportedMethodSetProperty.SUPPORTED_METHOD_SET);
        addToHashMap(l_return, SupportedPrivilegeSetProperty.SUPPORTED_PRIVILEGE_SET);
        addToHashMap(l_return, SupportedReportSetProperty.SUPPORTED_REPORT_SET);
        addToHashMap(l_return, TicketDiscoveryProperty.TICKET_DISCOVERY);
        addToHashMap(l_return, VersioningProperty.VERSIONING);
        addToHashMap(l_return, VersionNameProperty.VERSION_NAME);
        addToHashMap(l_return, VersionProperty.VERSION);
        addToHashMap(l_return, VersionSetProperty.VERSION_SET);
        addToHashMap(l_return, WebuiResourceUrlProperty.WEBUI_RESOURCE_URL);
        return l_return;
    }

    private static void addToHashMap(HashMap l_map, PropertyDefinitionImpl p_propDef)
    {
        // The key is taken from the definition itself, so each entry's key always matches its
        // value's getPropertyID. A null p_propDef throws NullPointerException here.
        l_map.put(p_propDef.getPropertyID(), p_propDef);
    }

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/properties/PropertyDefinitionImpl.java,v 42.20 2004/11/01 04:42:17 devuser1 Exp $");

}
