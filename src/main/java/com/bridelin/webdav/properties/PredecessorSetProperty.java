package com.bridelin.webdav.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.File;
import com.bridelin.fileSystem.properties.Namespace;
import com.bridelin.fileSystem.properties.PropertyDefinitionImpl;
import com.bridelin.fileSystem.properties.PropertyID;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.XSSLog;
import com.bridelin.webdav.FileResource;
import com.bridelin.webdav.VCR;
import com.bridelin.webdav.Version;

/* 

   This property is calculated as follows:
	- Iterate over all the versions of the file
	- Build predecessor-set entries for each version number that is less than this version

*/
public class PredecessorSetProperty extends WebdavPropertyImpl {

	public static final PropertyDefinitionImpl PREDECESSOR_SET = new PredecessorSetDefinition();

	public PredecessorSetProperty(Version p_revision) {	super(PREDECESSOR_SET, p_revision);	}

	public PredecessorSetProperty(VCR p_vcr) { super(PREDECESSOR_SET, p_vcr); }

	/**
	 * Lists an href for every version whose number is below this one. A Version uses its own
	 * number. A VCR uses the latest version, so all earlier versions are listed.
	 */
	public String getValue() {
		try {
			int l_thisVersion;
			if (m_resource instanceof Version) {
				l_thisVersion = ((Version)m_resource).getVersionNumber();
			} else {
				l_thisVersion = ((FileResource)m_resource).getLatestVersion();
			}

			// Get all of the version numbers
			int[] l_verIDs = ((FileResource)m_resource).getVersionNumbers();

			// Determine the file that this resource corresponds to
			File l_file = (File) m_resource.getEntry();

			// For each version number, create a predecessor set string
			String l_return = "";
			for (int i=0; i<l_verIDs.length; i++) {
				// only get versions before this one
				if (l_verIDs[i] < l_thisVersion) {
					// For each version number, create a version and use its URL
					// instead of using the current resource
					Version l_version = Version.getWebdavVersion(l_file, l_verIDs[i]);
					// Elements are joined with no separator, in the order getVersionNumbers
					// returns them.
					l_return += WebdavUtil.getVersionHrefElement(l_version);
				}
			}

			return l_return;
		} catch (BridelinException l_xe) {
			// Any failure is logged and the property comes out empty instead of failing the whole
			// request.
			XSSLog.logException(XSSLog.PROPERTY_ERROR, "PredecessorSet:76", "Unexpected error getting property value", l_xe);
			return "";
		}
	}

	private static class PredecessorSetDefinition extends PropertyDefinitionImpl {

		public PredecessorSetDefinition() { super(new PropertyID(Namespace.findDavNamespace(), "predecessor-set"), 0, true, false, false); }

	}

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/properties/PredecessorSetProperty.java,v 1.4 2004/06/05 01:40:09 jdoe Exp $");
}
