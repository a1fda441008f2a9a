package com.bridelin.installer.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the files whose names end with a given extension (given with or without its dot, e.g.
 * "jar" or ".jar"), and every directory, so that a tree can be walked through the filter.
 */
public class ExtensionFilter implements FilenameFilter
{
	private String m_extension;

	public ExtensionFilter(String p_extension)
	{
		m_extension = p_extension.startsWith(".") ? p_extension : "." + p_extension;
	}

	public boolean accept(File p_dir, String p_name)
	{
		return p_name.endsWith(m_extension) || new File(p_dir, p_name).isDirectory();
	}
}
