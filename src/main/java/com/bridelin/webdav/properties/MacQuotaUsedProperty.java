/*
 * Reports the collection's size for the DAV "quotaused" property in 512-byte units, rounded up.
 * The size is read fresh from Collection.getSize on every call.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.properties.Namespace;
import com.bridelin.fileSystem.properties.PropertyDefinitionImpl;
import com.bridelin.fileSystem.properties.PropertyID;
import com.bridelin.webdav.Collection;

public class MacQuotaUsedProperty extends WebdavPropertyImpl {

	public static final PropertyDefinitionImpl MAC_QUOTA_USED = new MacQuotaUsedDefinition();

	public MacQuotaUsedProperty(Collection p_collection) {
		super(MAC_QUOTA_USED, p_collection);
	}

	public String getValue() {			
		final long quotaUsedInBytes = ((Collection)m_resource).getSize();
		long quotaUsedForMac = quotaUsedInBytes / 512;
		// A partial unit counts as a whole one: 1000 bytes gives 1 from the division plus 1 for
		// the remainder of 488, so 2, while an exact multiple such as 1024 gives 2 with no
		// increment.
		if((quotaUsedInBytes % 512) != 0) {
			quotaUsedForMac++;
		}
		// Appending the count to an empty buffer yields plain decimal text, the same form
		// Long.toString gives in MacQuotaProperty.
		return (new StringBuffer()).append("").append((new Long(quotaUsedForMac)).longValue()).toString();
	}

	private static class MacQuotaUsedDefinition extends PropertyDefinitionImpl {

		public MacQuotaUsedDefinition() { super(new PropertyID(Namespace.findDavNamespace(), "quotaused"), 1, true, false, false); }

	}

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/properties/MacQuotaUsedProperty.java,v 1.4 2004/06/05 01:40:09 jdoe Exp $");
}
