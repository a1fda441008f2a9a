package com.bridelin.installer.util;

import com.bridelin.common.api.ClassVersionCache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Vector;
import java.util.jar.Attributes;

/**
 * this is used for creating an Enterprise Archive (ear) file for deployment
 */
public class EarFile extends ArchiveFile {
	//
	//  intentionally not globalizable
	//
	/**
	 * used to construct an EarFile object
	 */
	public EarFile(File p_dir, String p_name) {
		super(p_dir, p_name);
	}

	/**
	 *  Adds an application.xml file as a special file
	 */
	public void setApplicationXml(File l_appXml) {
		// An unreadable file is ignored and any earlier value is kept.
		if ( l_appXml.canRead() )
			m_appXml = l_appXml;	//  it'll get added to the entry list in addSpecialEntries
	}
	/**
	 *  adds a module
	 */
	public void addModule(File p_file) {
		internalAddEntry(p_file, "");
	}

	/**
	 * adds a supporting jar file
	 */
	public void addSupportingJar(File p_file) {

		// Only the bare name is recorded, which matches the archive-root entry. .zip files are
		// still added as entries, just not to Class-Path.
		if ( p_file.getName().endsWith(".jar") )				//  don't add .zip files to Class-Path references
			m_depends.add(p_file.getName());
		internalAddEntry(p_file, "");
	}

	/**
	 * adds a supporting tree of jar files
	 */
	public void addSupportingJarTree(File p_dir) {

		File [] l_files = internalAddTree(p_dir, ".jar", "");

		//  make sure we don't create duplicate dependencies

		for ( int i = 0; i < l_files.length; i++ ) {
			String l_fileName = l_files[i].getName();

			if ( !m_depends.contains(l_fileName) )
				m_depends.add(l_fileName);
		}
	}

	/**
	 * adds a supporting class file
	 */
	public void addSupportingClass(File p_file) {
		internalAddEntry(p_file, "");

		// "/" stands for the archive root in Class-Path and is added only once.
		if ( ! m_depends.contains("/") )
			m_depends.add("/");
	}

	/**
	 * adds a supporting class file tree
	 */
	public void addSupportingClassTree(File p_dir) {
		internalAddTree(p_dir, "*", "");

		if ( ! m_depends.contains("/") )
			m_depends.add("/");
	}

	/**
	 * gets the Class-Path used to help locate dependent files
	 */
	public String getClassPath() {

		// Items are space-separated with a trailing space, e.g. ["a.jar", "/"] gives "a.jar / ".
		String l_depends = "";

		for (int i = 0; i < m_depends.size(); i++)
			l_depends = l_depends + m_depends.elementAt(i) + " ";

		return l_depends;
	}

	/**
	 * this actually creates the file
	 */
	public void create() throws FileNotFoundException, IOException {
		// With empty attributes, the manifest holds only Manifest-Version and Created-By.
		super.create(new Attributes());
	}


	/**
	 * used to add special entries into the file
	 * that are needed for each different EAR type
	 */
	public void addSpecialEntries() throws IOException {
		if ( m_appXml != null )
			internalAddEntry(m_appXml, "META-INF");
	}

	/**
	 * outputs progress while a larger amount of data is collected
	 */
	public void showProgress()
	{
		InstallerUtil.print(".");
	}

	private File m_appXml;
	private Vector   m_depends         = new Vector();

	/** for version control... Do not remove or modify */
	private final static String RCSVersion =
	ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/installer/util/EarFile.java,v 42.3 2005/03/10 18:14:18 jdoe Exp $");
}
