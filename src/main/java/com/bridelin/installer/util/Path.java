/*
 * Keeps an ordered list of readable file-system entries, parsed from a string separated by the
 * platform path separator. add removes duplicates by moving re-added entries to the end. toString
 * joins the entries again with the same separator.
 */
package com.bridelin.installer.util;

import com.bridelin.common.api.ClassVersionCache;

import java.io.File;
import java.util.Vector;

public class Path
	{
		/**
		 * Starts with an empty list; toString then returns "" and getPath returns an empty array.
		 */
		public Path ()
			{
			}
		
		public Path (String p_path)
			{
				m_path = parsePath(p_path);
			}
	
		/**
		 * Joins entries with the separator and no separator at the ends; for example, entries a
		 * and b give "a:b" where the separator is a colon.
		 */
		public String toString ()
			{
				String l_return = "";
				
				for (int i=0; i<m_path.size(); i++)
					{
						String l_path = (String)m_path.elementAt(i);
						l_return += (l_return.length()==0)?l_path:(m_pathSeparator + l_path);
					}
				
				return l_return;
			}
		
		/**
		 * Entries in p_path that are already present are removed first and then appended, so with
		 * "a:b" stored, adding "a" gives "b:a". Unreadable entries in p_path are dropped before
		 * this happens.
		 */
		public void add (String p_path)
			{
				Vector l_add = parsePath(p_path);
				m_path.removeAll(l_add);
				m_path.addAll(l_add);
			}
	
		public String[] getPath ()
			{
				String[] l_strings = new String[m_path.size()];
				m_path.copyInto(l_strings);
				return l_strings;
			}
	
		/**
		 * Splits at each separator and trims each piece. Only pieces for which File.canRead is
		 * true are kept, so missing or unreadable entries vanish without any error. A null input
		 * yields an empty list.
		 */
		private Vector parsePath (String p_path)
			{
				Vector l_return = new Vector();
				
				if (p_path != null)
					{
						p_path = p_path.trim();
						int l_index = 0;
						do 
							{
								l_index = p_path.indexOf(m_pathSeparator);
								if (l_index != -1)
									{
										String l_path = p_path.substring(0, l_index).trim();
										File l_file = new File(l_path);
										if (l_file.canRead())
											{
												l_return.add(l_path.trim());
											}
										// Drops the piece just handled and its separator; the loop
										// ends when no separator remains.
										p_path = p_path.substring(l_index+1).trim();
									}
							} while(l_index != -1);
		 
						// Handles the text after the last separator, or the whole string when it
						// had none.
						if (p_path.length() > 0)
							{
								File l_file = new File(p_path);
								if (l_file.canRead())
									{
										l_return.add(p_path);
									}
							}
					}					
				return l_return;
			}
		
		private Vector m_path = new Vector();
		/**
		 * Read from the standard path.separator system property, which is ";" on Windows and ":"
		 * on most other systems.
		 */
		private static final String m_pathSeparator = System.getProperty("path.separator");
		
		private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/installer/util/Path.java,v 42.0 2003/12/05 01:58:23 jsmith Exp $");
	}
