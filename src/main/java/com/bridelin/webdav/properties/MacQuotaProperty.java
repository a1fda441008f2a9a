/*
 * Reports the collection's quota for the DAV "quota" property as a count of 512-byte units. The
 * quota is taken from Collection.getQuota each time the value is read.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.properties.Namespace;
import com.bridelin.fileSystem.properties.PropertyDefinitionImpl;
import com.bridelin.fileSystem.properties.PropertyID;
import com.bridelin.webdav.Collection;

public class MacQuotaProperty extends WebdavPropertyImpl {

	public static final PropertyDefinitionImpl MAC_QUOTA = new MacQuotaDefinition();

	public MacQuotaProperty(Collection p_collection) {
		super(MAC_QUOTA, p_collection);
	}

	public String getValue() {
		final long quotaInBytes = ((Collection)m_resource).getQuota();
		long quotaForMac = 0L;
		// Only -1 passes through unchanged; any other value is divided by 512 with truncation, so
		// 1,000,000 becomes 1953 (1953 × 512 = 999,936), whereas MacQuotaUsedProperty rounds up.
		if(quotaInBytes == -1L) { quotaForMac = -1L; }
		else { quotaForMac = quotaInBytes/512L; }
		return Long.toString(quotaForMac);
	}

	private static class MacQuotaDefinition extends PropertyDefinitionImpl {

		public MacQuotaDefinition() { super(new PropertyID(Namespace.findDavNamespace(), "quota"), 1, true, false, false); }

	}

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/properties/MacQuotaProperty.java,v 1.4 2004/06/05 01:40:09 jdoe Exp $");
}
