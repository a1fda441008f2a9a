package com.bridelin.installer.util;

import com.bridelin.Version;
import com.bridelin.common.api.ClassVersionCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;

/**
 * this is used for creating an archive (jar format) file for deployment
 */
public class ArchiveFile extends File {
	//
	//  intentionally not globalizable
	//
	/**
	 * used to construct an ArchiveFile object
	 */
	ArchiveFile(File p_dir, String p_name) {
		super(p_dir, p_name);
	}

	/**
	 * hook used to add special entries into the file
	 * that are needed for each different archive type
	 */
	public void addSpecialEntries() throws IOException { };

	/**
	 * hook to output progress while a larger amount of data is collected
	 * like all of app-inf for weblogic, etc.
	 */
	public void showProgress() {
	}

	/**
	 * called to show status at the start of creating the entry
	 */
	public void announceCreateStart() {
		InstallerUtil.print("CREATING", new String [] { getAbsolutePath() });
	}

	/**
	 * called to show status at the end of creating the entry
	 */
	public void announceCreateEnd() {
		InstallerUtil.println();
	}

	/**
	 * called to show status a skipping a manifest
	 */
	public void announceDuplicateManifestSkipped() {
		InstallerUtil.logln("");
		InstallerUtil.logln("DUPLICATE_MANIFEST_FOUND");
	}

	public void create(Attributes p_atts) throws IOException, FileNotFoundException {
		// Both keys are written into the caller's Attributes, so any Manifest-Version or
		// Created-By it already held is replaced.
		p_atts.putValue("Manifest-Version","1.0");
		p_atts.putValue("Created-By","WFS " + Version.getReleaseVersion());

		Manifest l_manifest = new Manifest();

		l_manifest.getMainAttributes().putAll(p_atts);

		// JarOutputStream writes this manifest as the first entry. internalAddEntry never queues
		// META-INF/MANIFEST.MF, so this stays the only manifest.
		FileOutputStream l_fos = new FileOutputStream(this);
		try {
		JarOutputStream l_jos = new JarOutputStream(new BufferedOutputStream(l_fos, BUFFER_SIZE), l_manifest);

		create(l_jos);
		} finally {
		// Also releases the file when an entry failed and the jar stream was left open.
		l_fos.close();
		}
	}

	public void create() throws IOException, FileNotFoundException {
		FileOutputStream l_fos = new FileOutputStream(this);
		try {
		JarOutputStream l_jos = new JarOutputStream(new BufferedOutputStream(l_fos, BUFFER_SIZE));

		create(l_jos);
		} finally {
		l_fos.close();
		}
	}


	/**
	 *  this is used to add the passed in file at the appropriate path
	 *  change the path accordingly per entry type as needed
	 */
	protected void internalAddEntry(File p_entry, String p_path) {

		// Unreadable files are dropped without any message.
		if ( p_entry.canRead() ) {
			// Normalizes the directory prefix: adds a trailing slash unless empty, then drops one
			// leading separator. E.g. "/APP-INF/lib" with "a.jar" gives "APP-INF/lib/a.jar", and
			// "" with "a.war" gives "a.war".
			if ( p_path.length() > 0 && !p_path.endsWith("/"))
				p_path = p_path + "/";

			if ( p_path.startsWith("/") || p_path.startsWith("\\") )
				p_path = p_path.substring(1);

			String l_newPath = p_path + p_entry.getName();

			if ( l_newPath.equals("META-INF/MANIFEST.MF") ) {
				announceDuplicateManifestSkipped();
			}
			else
				m_entries.add(new InternalFile(p_entry, l_newPath ));
		}
	}

	/**
	 *  adds the entire tree of files that match the extension found under p_root
	 *  to the path
	 */
	protected File [] internalAddTree(File p_root, String p_extension, String p_path) {

		// The root's path length is cut from each file's parent directory. E.g. root "lib" and
		// file "lib/sub/a.jar" give parent "lib/sub", then "/sub", then "sub".
		int len = p_root.getPath().length();

		File[] l_files = retrieveTree(p_root, p_extension);

		for (int i = 0; i < l_files.length; i++ ) {

			String l_path = l_files[i].getParentFile().getPath();

			if ( l_path.length() >= len )
				l_path = l_path.substring(len);

			if ( l_path.startsWith("\\") || l_path.startsWith("/") )
				l_path = l_path.substring(1);

			// A trailing separator is trimmed so the join below never doubles it. A file directly
			// under the root yields p_path + "/", and internalAddEntry then strips the leading
			// slash.
			if ( p_path.endsWith("\\") || p_path.endsWith("/") )
				p_path = p_path.substring(0, p_path.length() - 1);

			//
			//  we have to use / since that's what the spec for Manifest is
			//
			internalAddEntry(l_files[i], p_path + "/" + l_path );
		}
		return l_files;
	}

    /**
	 * this actually creates the file
	 */
	private void create(JarOutputStream p_jos) throws IOException, FileNotFoundException {

		announceCreateStart();

		// Special entries are appended to m_entries here, so they are written after every entry
		// added earlier.
		addSpecialEntries();

		// STORED entries must carry size, compressed size and CRC before putNextEntry; addEntry
		// sets all three.
		p_jos.setMethod(ZipEntry.STORED);	//  store only, no compress

		for (Enumeration l_entries = m_entries.elements(); l_entries.hasMoreElements(); ) {
			InternalFile l_file = (InternalFile) l_entries.nextElement();

			addEntry(p_jos, l_file.m_file, l_file.m_path);
			showProgress();
		}
		// Closing the jar stream also closes the underlying file stream.
		p_jos.close();

		announceCreateEnd();
	}

	/**
	 * used to add a file item (entry) at the passed in p_path (name)
	 */
	private void addEntry(JarOutputStream p_jos, File p_file, String p_name) throws IOException {

		ZipEntry l_entry = new ZipEntry(p_name);

		// The file is read twice, once for the CRC and once to copy. If its length or content
		// changes in between, the stored-entry check throws ZipException at closeEntry.
		l_entry.setSize(p_file.length());
		l_entry.setCompressedSize(p_file.length());
		l_entry.setTime(p_file.lastModified());

		//  stored entries need the crc before the entry is written
		BufferedInputStream l_bis = new BufferedInputStream(new FileInputStream(p_file), BUFFER_SIZE);

		try {
		CRC32 l_crc = new CRC32();

		int l_byte;

		while ((l_byte = l_bis.read()) != -1)
			l_crc.update(l_byte);

		l_entry.setCrc(l_crc.getValue());

		p_jos.putNextEntry(l_entry);
		} finally {
		l_bis.close();
		}

		l_bis = new BufferedInputStream(new FileInputStream(p_file), BUFFER_SIZE);

		try {
		int l_ch;

		while((l_ch = l_bis.read()) != -1) {
			p_jos.write(l_ch);
		}
		} finally {
		l_bis.close();
		}

		p_jos.closeEntry();
	}

	/**
	 * retrieve a tree of files that match in p_suffixMatch under p_dir
	 */
	private File [] retrieveTree(File p_dir, String p_suffixMatch) {
		ArrayList l_files = new ArrayList();

		File [] l_libs;

		// "*" takes every file; any other value goes through ExtensionFilter. Every directory the
		// listing returns is recursed into.
		if ( "*".equals(p_suffixMatch) )
			l_libs = p_dir.listFiles();
		else
			l_libs = p_dir.listFiles(new ExtensionFilter(p_suffixMatch));

		// listFiles gives null when p_dir is not a readable directory; that case yields an empty
		// array.
		if ( l_libs != null ) {
			for (int i = 0; i < l_libs.length; i++) {
				if ( l_libs[i].isDirectory() )
					l_files.addAll(Arrays.asList(retrieveTree(l_libs[i], p_suffixMatch)));
				else
					l_files.add(l_libs[i]);
			}
		}
		// Only plain files are returned, in depth-first listing order.
		return (File []) l_files.toArray(new File[0]);
	}

	private class InternalFile {

		/**
		 * constructor for entry files
		 */
		InternalFile(File p_file, String p_path) {
			m_file = p_file;
			// Windows separators become '/', so entry names are the same on every platform.
			m_path = p_path.replace('\\', '/');	//  change to Manifest format using '/'
		}

		private File m_file;
		private String m_path;
	}
	/**
	 * Entries are written in the order they were added.
	 */
	private Vector m_entries = new Vector(10);

	private final static int BUFFER_SIZE = 2048;

	/** for version control... Do not remove or modify */
	private final static String RCSVersion =
		ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/installer/util/ArchiveFile.java,v 42.6 2005/03/10 18:14:18 jdoe Exp $");
}
