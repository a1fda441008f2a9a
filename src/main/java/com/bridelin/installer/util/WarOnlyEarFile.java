package com.bridelin.installer.util;

import java.io.File;
import java.io.IOException;

/**
 * WarOnlyEarFile represents a special standalone .ear file for the WAR-only
 * installation; supporting jars and classes are collected in a separate
 * code zip file.
 * 
 */
public class WarOnlyEarFile extends EarFile {
	public WarOnlyEarFile(File p_dir, String p_name) { 
		super(p_dir, p_name);
		// Supporting jars and classes go into a separate zip in the same directory, named from the
		// release version.
		m_zip = new ArchiveFile(p_dir, "bridelin"+com.bridelin.Version.getReleaseVersion()+"-code.zip");
	}

	public void addSupportingJar(File p_file) {
		m_zip.internalAddEntry(p_file, LIB);
	}

	public void addSupportingJarTree(File p_dir) {
		m_zip.internalAddTree(p_dir, "*", LIB);
	}

	public void addSupportingClass(File p_file) {
		m_zip.internalAddEntry(p_file, CLASSES);
	}

	public void addSupportingClassTree(File p_dir) {
		m_zip.internalAddTree(p_dir, "*", CLASSES);
	}

	/**
	 * The ear carries no class path, since its supporting code is in the separate zip.
	 */
	public String getClassPath() { return(""); }

	public void announceCreationEnd() {
		super.announceCreateEnd();
		InstallerUtil.print("CREATING", new String[] {m_zip.getAbsolutePath()});
	}

	public void create() throws IOException {
		super.create();
		// The ear is written before the code zip.
		m_zip.create();
	}

	private ArchiveFile m_zip;

	private static final String LIB = "lib";
	private static final String CLASSES = "classes";
}
