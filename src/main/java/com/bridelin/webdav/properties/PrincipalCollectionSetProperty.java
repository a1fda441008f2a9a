/*
 * Produces the DAV "principal-collection-set" value, a single href to the principal servlet's
 * collection. The href is built from the resource's servlet context and the configured prefix.
 * When no href can be made, it yields an empty string rather than failing.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.URL;
import com.bridelin.fileSystem.properties.Namespace;
import com.bridelin.fileSystem.properties.PropertyDefinitionImpl;
import com.bridelin.fileSystem.properties.PropertyID;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.util.WebdavUtil;
import com.bridelin.webdav.WebdavResource;

import java.net.MalformedURLException;

public class PrincipalCollectionSetProperty extends WebdavPropertyImpl {

	public static final PropertyDefinitionImpl PRINCIPAL_COLLECTION_SET = new PrincipalCollectionSetDefinition();

	public PrincipalCollectionSetProperty(WebdavResource p_resource) { super(PRINCIPAL_COLLECTION_SET, p_resource); }

	public String getValue() {
		// The URL constructor needs a BridelinServletContext. Any other context yields an empty
		// value.
		if (!(m_resource.getContext() instanceof BridelinServletContext)) { return ""; }

		try {
			// The path is the prefix from Parameters.getPrincipalServletInPrefix with a trailing
			// slash added, so a prefix P becomes P/. The instanceof check above guarantees that
			// the cast succeeds.
			URL l_url = new URL((BridelinServletContext)m_resource.getContext(), (new StringBuffer()).append(Parameters.getPrincipalServletInPrefix()).append("/").toString());
			return WebdavUtil.getHrefElementForUrl(l_url.toString());
		} catch (MalformedURLException l_mue) {
			return "";
		}
	}

	private static class PrincipalCollectionSetDefinition extends PropertyDefinitionImpl {

		public PrincipalCollectionSetDefinition() { super(new PropertyID(Namespace.findDavNamespace(), "principal-collection-set"), 0, true, false, false); }

	}

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/properties/PrincipalCollectionSetProperty.java,v 1.4 2004/06/05 01:40:09 jdoe Exp $");
}
