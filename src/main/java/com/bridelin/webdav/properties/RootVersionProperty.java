/*
 * Computes the DAV "root-version" of a versioned file. It scans the file's version numbers, picks
 * the root, and returns an href to that version's constructed path. Errors from the file layer are
 * logged and yield an empty value instead of being thrown.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.File;
import com.bridelin.fileSystem.properties.Namespace;
import com.bridelin.fileSystem.properties.PropertyDefinitionImpl;
import com.bridelin.fileSystem.properties.PropertyID;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.XSSLog;
import com.bridelin.webdav.VHR;
import com.bridelin.webdav.Version;

// The root version is the lowest positive version number of the file
public class RootVersionProperty extends WebdavPropertyImpl {

	public static final PropertyDefinitionImpl ROOT_VERSION = new RootVersionDefinition();

	public RootVersionProperty(VHR p_file) {	super(ROOT_VERSION, p_file); }

	public String getValue() {
		try {
			final int[] l_rgVersions = ((File)getFileSystemEntry()).getFileVersions();
			// The first entry seeds the search and is kept if no entry is positive, so at least
			// one version is expected.
			int l_root = l_rgVersions[0];
			// get the lowest positive version number
			for (int i=0; i < l_rgVersions.length; i++) {
				if (l_rgVersions[i] > 0) {
					// A positive entry replaces l_root when l_root is not yet positive or is
					// larger than the entry. For {-1, 3, 2}, l_root goes from -1 to 3 to 2.
					l_root = (l_root > 0 && l_root <= l_rgVersions[i]) ? l_root : l_rgVersions[i];
				}
			}
			// Build the href from the path of the root version
			String l_path = Version.getConstructedVersionPath((File)getFileSystemEntry(), l_root);
			// WebdavUtil.getHrefElement turns the path and the resource's context into the href
			// element.
			return WebdavUtil.getHrefElement(l_path, m_resource.getContext());
		} catch (BridelinException l_xe) {
			XSSLog.logException(XSSLog.PROPERTY_ERROR, "VersionSetProperty:60", "Unexpected error getting property value", l_xe);
			return "";
		}
	}

	private static class RootVersionDefinition extends PropertyDefinitionImpl {

		public RootVersionDefinition() {super(new PropertyID(Namespace.findDavNamespace(), "root-version"), 0, true, false, false);}

	}

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/properties/RootVersionProperty.java,v 1.4 2004/06/05 01:40:09 jdoe Exp $");
}
