package com.bridelin.installer.util;

import java.io.File;

/**
 * used to create an ear file targeted to weblogic
 */
public class BEA81EarFile extends EarFile {

	/**
	 *  intentionally not globalizable
	 */
	public BEA81EarFile(File p_dir, String p_name) {
		super(p_dir, p_name);
	}

	/**
	 * adds a supporting jar file
	 */
	public void addSupportingJar(File p_file) {
		internalAddEntry(p_file, LIB_LOCATION);
	}

	/**
	 * adds a supporting tree of jar files
	 */
	public void addSupportingJarTree(File p_dir) {
		internalAddTree(p_dir, ".jar", LIB_LOCATION);
	}

	/**
	 * adds a supporting class file
	 */
	public void addSupportingClass(File p_file) {
		internalAddEntry(p_file, CLASS_LOCATION);
	}

	/**
	 * adds a supporting class file tree
	 */
	public void addSupportingClassTree(File p_dir) {
		// "*" takes every file under the tree, not only class files.
		internalAddTree(p_dir, "*", CLASS_LOCATION);
	}

	/**
	 * gets the Class-Path used to help locate dependent files
	 * not used for BEA
	 */
	public String getClassPath() {
		// Supporting files go under APP-INF, so no Class-Path list is built here.
		return "";
	}

	/**
	 * internalAddEntry drops the leading slash, so entries land at APP-INF/lib and APP-INF/classes
	 * inside the ear.
	 */
	private final static String LIB_LOCATION = "/APP-INF/lib";
	private final static String CLASS_LOCATION = "/APP-INF/classes";
}
