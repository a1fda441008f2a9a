/*
 * Builds a WAR archive on ArchiveFile, holding back any web.xml met while adding trees so
 * addSpecialEntries can write it under WEB-INF.
 */
package com.bridelin.installer.util;

import java.io.File;
import java.util.jar.Attributes;

/**
 * WarFile contains the code necessary to build a web application WAR file.  It
 * co-ordinates building the WAR file and then adding the entries that comprise
 * the web application.
 * 
 */
public class WarFile extends ArchiveFile {

	public WarFile(File p_dir, String p_name) { super(p_dir, p_name); }

	/**
	 * An unreadable file is ignored and any earlier web.xml kept.
	 */
	public void setWebXml(File p_webXml) {
		if (p_webXml.canRead()) {
			m_webXml = p_webXml;
		}
	}

	public void addTree(File p_root) {
		internalAddTree(p_root, "*", "");
	}

	public void create() throws java.io.IOException, java.io.FileNotFoundException {
		super.create(new java.util.jar.Attributes());
	}

	/**
	 * Class-Path enters the manifest only for a non-empty value; p_classPath must not be null.
	 */
	public void create(String p_classPath) throws java.io.IOException, java.io.FileNotFoundException {
		Attributes l_atts = new Attributes();
		if (p_classPath.length() > 0) {
			l_atts.putValue("Class-Path", p_classPath);
		}
		super.create(l_atts);
	}

	public void addSpecialEntries() throws java.io.IOException {
		if (m_webXml != null) { super.internalAddEntry(m_webXml, "WEB-INF"); }
	}

	/**
	 * Prints a dot on calls 1, 26, 51 and so on, since counter is tested before it increments.
	 */
	public void showProgress() {
		if (counter++ % 25 == 0) {
			InstallerUtil.print(".");
		}
	}

	/**
	 * A file named web.xml is held back instead of archived at its path; if several readable ones
	 * are met, the last wins.
	 */
	protected void internalAddEntry(java.io.File p_file, String p_path) {
		if (p_file.getName().equals("web.xml")) {
			setWebXml(p_file);
		} else {
			super.internalAddEntry(p_file, p_path);
		}
	}

	private File m_webXml;
	private int counter = 0;

	private static final String RCSVersion = com.bridelin.common.api.ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/installer/util/WarFile.java,v 42.2 2004/04/14 13:10:10 bjones Exp $");
}
