package com.bridelin.fileSystem.properties;

import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.File;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.properties.api.Property;

import java.util.HashSet;

/**
 * Properties of one directory entry at one version, loaded lazily in two steps: plain dead
 * properties, then indexed ones. Both end up in m_properties, keyed by PropertyID.
 */
public class PropertyCache
{
	/**
	 * Find the property with the given ID.  Check the dead properties already
	 * loaded and then load if necessary and re-check.  Returns null if the property
	 * is not found.
	 */
	public DeadProperty find(PropertyID p_propID)
		throws StorageServerException
	{
		// Memory is checked first, then each load is tried once in turn. The flags stop a repeat
		// load, so a missing property costs at most two database loads over the cache's life.
		DeadProperty l_return = internalFind(p_propID);

		if (l_return == null)
		{
			// nothing found, but if properties not loaded don't give
			// up until we've done that
			if (!m_isLoadedFromDB)
			{
				loadPropertiesFromDB();
			}
			l_return = (DeadProperty)m_properties.get(p_propID);
			// if still don't have it, check the indicies
			if (l_return == null)
			{
				if (!m_isIndexedLoaded)
				{
					loadIndexedPropertiesFromDB();
				}
				// make it easy to see if we find the property here
				l_return = (DeadProperty)m_properties.get(p_propID);
			}
		}
		return l_return;
	}

	/**
	 * Get all the properties as an array.  If
	 * p_returnNonReadOutsideAPI is true then all the properties
	 * are returned.  Otherwise only those that are readable from
	 * the remote API are returned.
	 */
	public Property[] getProperties(boolean p_returnNonReadOutsideAPI)
		throws StorageServerException
	{
		if (!m_isLoadedFromDB)
		{
			loadPropertiesFromDB();
		}
		if (!m_isIndexedLoaded)
		{
			loadIndexedPropertiesFromDB();
		}
		if (p_returnNonReadOutsideAPI)
		{
			// True returns everything, including properties not readable outside the API.
			Property[] l_return = new Property[m_properties.size()];
			m_properties.values().toArray(l_return);

			return l_return;
		}
		else
		{
			java.util.Vector l_vec = new java.util.Vector();

			java.util.Enumeration l_e = m_properties.elements();
			while (l_e.hasMoreElements())
			{
				Property l_next = (Property)l_e.nextElement();

				if (l_next.getPropertyDefinition().isReadableOutsideAPI() )
				{
					l_vec.addElement(l_next);
				}
			}
			Property[] l_return = new Property[l_vec.size()];
			l_vec.copyInto(l_return);

			return l_return;
		}
	}


	public HashSet getIndexedProperties()
		throws StorageServerException
	{
		// Only the indexed load is done here; plain dead properties appear only if loaded earlier.
		if (!m_isIndexedLoaded)
		{
			loadIndexedPropertiesFromDB();
		}

		HashSet l_return = new HashSet();

		java.util.Enumeration l_e = m_properties.elements();
		while (l_e.hasMoreElements())
		{
			// Every cached entry is assumed to be a PropertyImpl.
			PropertyImpl l_next = (PropertyImpl)l_e.nextElement();

			if( l_next instanceof IndexedDeadProperty)
			{
				l_return.add( l_next);
			}
		}
		return l_return;
	}

	/**
	 * Create a PropertyCache for the given DirectoryEntry.
	 */
	public PropertyCache(DirectoryEntry p_entry, int p_versionNumber)
	{
		m_dirEnt = p_entry;
		m_versionNumber = p_versionNumber;
		m_properties = new java.util.Hashtable();
		m_indexedProperties = new java.util.Hashtable();
		m_propExternalNamespaces = new java.util.HashSet(10);
		m_isLoadedFromDB = false;

	}

	/**
	 *
	 * Adds a property into the cache. This should only be used when you really know what you're doing.
	 */
	public void addPropertyToCache(DeadProperty p_prop)
	{
		// A property with the same PropertyID replaces the earlier one. Its namespace goes into
		// the external set.
		m_properties.put(((PropertyDefinitionImpl)(p_prop.getPropertyDefinition())).getPropertyID(),p_prop);
		m_propExternalNamespaces.add(((PropertyDefinitionImpl)(p_prop.getPropertyDefinition())).getPropertyID().getNamespace());
	}


	public void removePropertyFromCache(PropertyID p_prop)
	{
		// Only the property map changes; the namespace sets keep their entries.
		m_properties.remove(p_prop);
	}

	/**
	 * Get the version number for the directory entry.
	 */
	public int getVersionNumber()
	{
		return m_versionNumber;
	}

	/**
	 * Return a HashSet with all the namespaces used by dead properties for this resource.
	 * This may require loading all the dead properties just to check the namespaces used.
	 */
	public HashSet getNamespacesUsed()
		throws StorageServerException
	{
		if (!m_isLoadedFromDB)
		{
			loadPropertiesFromDB();
		}
		// Value namespaces are gathered on the first call and kept, so properties added later add
		// only to the external set.
		if (m_propInternalNamespaces == null)
		{
			m_propInternalNamespaces = new java.util.HashSet(10);
			java.util.Enumeration l_enum = m_properties.elements();
			while (l_enum.hasMoreElements())
			{
				PropertyImpl l_prop = (PropertyImpl)l_enum.nextElement();

				m_propInternalNamespaces.addAll(l_prop.getPropertyValueNamespaces());
			}
		}

		// A new set is returned, so callers can change it without touching the cache.
		HashSet l_allNames = new HashSet(m_propInternalNamespaces);

		l_allNames.addAll(m_propExternalNamespaces);

		return l_allNames;
	}

	/**
	 * Go through the dead properties for this resource and call
	 * updateWorkingResource for each property to update its
	 * version number and do any other special processing we
	 * want.
	 */
	public void updateFromWorkingResource(int p_newVersionNumber)
		throws StorageServerException
	{
		// -1 means the entry has no version list.
		if (m_versionNumber == -1)
		{
			// no version list, must be the first version saved in the list
			return;
		}
		if (!(m_dirEnt instanceof File))
		{
			// directories won't get updated, so no need to call this method now
			return;
		}

		DeadProperty.updateWorkingResourceProperties((File)m_dirEnt,p_newVersionNumber);

		// The version moves only after the update returns; if it throws, the old number stays.
		m_versionNumber = p_newVersionNumber;
	}

	/**
	 * Set whether the index properties for this resource have been loaded.
	 */
	public void setIndexLoaded(boolean p_set)
	{
		// Setting false makes the next access load the indexed properties again.
		m_isIndexedLoaded = p_set;
	}

	/**
	 * Return whether the dead properties for this resource have been
	 * loaded from the database.
	 */
	public boolean isDBLoaded()
	{
		return m_isLoadedFromDB;
	}

	/**
	 * Set whether the dead properties for this resource have been
	 * loaded from the database.
	 */
	public void setDBLoaded(boolean p_set)
	{
		m_isLoadedFromDB = p_set;
	}

	/**
	 * Look up the property among those already in the cache.
	 */
	protected DeadProperty internalFind(PropertyID p_propID)
	{
		return (DeadProperty)m_properties.get(p_propID);
	}

	/**
	 * Load the dead properties for this directory entry
	 */
	private void loadPropertiesFromDB()
		throws StorageServerException
	{
		if (!m_isLoadedFromDB)
		{
			if (m_dirEnt.hasDeadProperties())
			{
				DeadProperty.loadDeadProperties(m_dirEnt, this, null);
			}
		}
		// The flag is set even when the entry has no dead properties, so the database is not asked
		// again.
		m_isLoadedFromDB = true;
	}

	/**
	 * Load the indexed dead properties for this directory entry
	 */
	private void loadIndexedPropertiesFromDB()
		throws StorageServerException
	{
		if (!m_isIndexedLoaded)
		{
			if (m_dirEnt.hasDeadProperties())
			{
				// Version -1 has no indexed properties, yet the flag below is still set.
				if (m_versionNumber != -1)
				{
					IndexedDeadProperty.loadDeadProperties(m_dirEnt, this);

				}
				// no version means no index properties
			}
		}
		m_isIndexedLoaded = true;
	}

	private DirectoryEntry m_dirEnt;
	private int m_versionNumber;
	private boolean m_isLoadedFromDB;
	private boolean m_isIndexedLoaded;
	private java.util.Hashtable m_properties;
	private java.util.Hashtable m_indexedProperties;

	/**
	 * A set of the namespaces used by the properties in this set.
	 * These namespaces are from properties not defined in the
	 * storage server so they are not checked currently.  The
	 * namespaces from the set of internal properties has
	 * to be calculated.
	 */
	private HashSet m_propExternalNamespaces;
	private HashSet m_propInternalNamespaces;

	private static final String RCSVersion = com.bridelin.common.api.ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/properties/PropertyCache.java,v 42.6 2004/06/25 20:15:05 devuser Exp $");
}
