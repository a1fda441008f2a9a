/*
 * Publishes a file's digest as a WebDAV property value and supplies the definition that DASL
 * search SQL uses for it. getValue fetches the digest from the wrapped resource on each call, and
 * the shared definition adds only an is-defined test limited to files.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.properties.Namespace;
import com.bridelin.fileSystem.properties.PropertyDefinitionImpl;
import com.bridelin.fileSystem.properties.PropertyID;
import com.bridelin.fileSystem.properties.sql.DaslSql;
import com.bridelin.webdav.FileResource;

import java.text.ParseException;
import java.util.Vector;

/**
 * Exposes a file's digest as a property in the Bridelin namespace. The constructor takes only a
 * FileResource, which the cast in getValue relies on.
 */
public class DigestProperty extends WebdavPropertyImpl
{
	/**
	 * One definition instance shared by every DigestProperty; it is passed to the superclass so
	 * all digest properties report the same property ID.
	 */
	public static final PropertyDefinitionImpl DIGEST=new DigestDefinition();

	public DigestProperty(FileResource p_file)
	{
		super(DIGEST, p_file);
	}

	public String getValue()
	{
		return ((FileResource)m_resource).getDigest();
	}

	private static class DigestDefinition extends PropertyDefinitionImpl
	{
		public DigestDefinition()
		{
			super(new PropertyID(Namespace.findBridelinNamespace(), "digest"), 1, true, false, false);
		}

		/**
		 * Restricts the is-defined test to file rows via DEFINED_FILES_ONLY, which matches the
		 * FileResource-only constructor; where and order-by clauses keep the inherited definition
		 * behavior.
		 */
		public void isDefinedSql(DaslSql p_daslSql, StringBuffer p_from, StringBuffer p_where, StringBuffer p_orderBy, Vector p_whereBinds) throws ParseException
		{
			p_daslSql.webdavPropertyIsDefinedSql(p_from, p_where, p_orderBy, p_whereBinds, DaslSql.DEFINED_FILES_ONLY);
		}
		
	}

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/properties/DigestProperty.java,v 1.4 2004/06/05 01:40:09 devuser Exp $");
}
