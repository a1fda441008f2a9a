/*
 * Reads and writes the version comment of a file resource as the DAV "comment" property. Reads
 * pass straight through to FileResource.getVersionComment, and writes to setVersionComment.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.properties.Namespace;
import com.bridelin.fileSystem.properties.PropertyDefinitionImpl;
import com.bridelin.fileSystem.properties.PropertyID;
import com.bridelin.storageServer.api.EntryConditionsException;
import com.bridelin.storageServer.api.EntryLockedException;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.properties.api.PropertyWriteException;
import com.bridelin.webdav.FileResource;

import java.util.HashSet;

/**
* Represents the DAV comment property of a file version
*/
public class RevisionCommentProperty extends WebdavPropertyImpl {

	public static final PropertyDefinitionImpl COMMENT = new CommentDefinition();

	public RevisionCommentProperty(FileResource p_revision) { super(COMMENT, p_revision); }

	public String getValue() { 
		String l_value = ((FileResource)m_resource).getVersionComment();
		// A missing comment reads as an empty string, so callers never get null from this method.
		return (l_value != null) ? l_value : "";
	}

	/**
	 * The text is stored exactly as given, with no trimming or parsing, unlike QuotaProperty's
	 * setter. This method adds no format check of its own.
	 */
	protected void internalSetPropertyValue(String p_value, String p_xmlLang, HashSet p_valueNamespaces) throws EntryLockedException, StorageServerException, PropertyWriteException, InvalidRequestException, EntryConditionsException { ((FileResource)m_resource).setVersionComment(p_value); }

	private static class CommentDefinition extends PropertyDefinitionImpl {
		/**
		 * Uses the same argument pattern as QuotaDefinition, the other definition here with a
		 * setter.
		 */
		public CommentDefinition() { super(new PropertyID(Namespace.findDavNamespace(), "comment"), 1, true, true, false); }
	}

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/properties/RevisionCommentProperty.java,v 1.5 2004/06/05 01:40:09 jdoe Exp $");
}
