package com.bridelin.storageServer.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.util.XSSLog;

import java.util.Vector;

/**
 * provides utility functions for dealing with file system entries. Currently,
 * this will contain static methods for getting the base name and parent
 * full name of a file system entry. This is analagous to java.io.File. 
 *
 */
public class FileSystemUtil
{
  /**
   * return the base name of a FileSystemEntry, given its full name.
   * The base name is the part of the full name after the last '/'.
   * This method is analogous to the Unix 'basename' utility.
   *
   * @param p_entryName the full name of a FileSystemEntry
   * @return the base name
   */
  public static String getBaseName(String p_entryName)
  {
	if (p_entryName == null) {
		XSSLog.log(XSSLog.ERROR,"FileSystemUtil:445","getBaseName must never be called with null entry");
	}
    // lastIndexOf gives -1 when there is no '/', and +1 turns that into 0, so the whole name comes
    // back. Examples: "a.txt" gives "a.txt", "/d/a.txt" gives "a.txt", and "/d/" gives "".
    return p_entryName.substring(p_entryName.lastIndexOf("/") + 1);
  }

  /**
   * return the full name of a FileSystemEntry's parent, given its full name.
   * This is the full name of the directory containing the FileSystemEntry
   * i.e. the full name without the FileSystemEntry's base name.
   * This method is analogous to the Unix 'dirname' utility.
   *
   * @param p_entryName the full name of a FileSystemEntry
   * @return the full name of what's probably a FileSystemDirectory,
   * which is the root directory if the entry is a top level entry
   * or an empty String ""
   * if the entry is the root directory.
   *
   * An input with a ending slash (/mydirectory/mysubdirectory/) will return
   * an incorrect result.
   *
   * @exception IllegalArgumentException If p_entryName is not the empty
   * string and does not begin with a slash.
   */
  public static String getParentFullName(String p_entryName)
  {
    // Empty input and the root both map to "", which stands for the parent of the root.
    if (p_entryName.equals("") || p_entryName.equals("/")) {
      return "";
    }

    if (!p_entryName.startsWith("/")) {
      throw new IllegalArgumentException("FileSystemUtil:454 Path of entry name must " +
                                         "start with '/', entry name is " +
                                         p_entryName);
    }

    // Example: "/d/e/f.txt" gives "/d/e". "/f.txt" gives "", which the next check turns into "/".
    String l_return = p_entryName.substring(0, p_entryName.lastIndexOf("/"));

    // Empty here means the entry sits directly under the root directory
    if (l_return.equals("")) {
      return "/";
    }

    return l_return;
  }

  /**
   * Gets top level directory in path.
   */
  public static String getTopLevelDirectory(String p_entryName)
  {
    // The search starts at index 1 to skip the leading '/'. "/top/a/b" gives "/top", and "/top"
    // has no further '/' so it is returned whole.
    int l_slashIndex = p_entryName.indexOf('/' , 1);
    if (l_slashIndex == -1) {
      return p_entryName;
    }

    return p_entryName.substring(0, l_slashIndex);
  }

  /**
   * Gets second level directory in path.
   */
  public static String getSecondLevelDirectory(String p_entryName)
  {
    int l_firstSlashIndex = p_entryName.indexOf('/' , 1);
    if (l_firstSlashIndex == -1) {
      return p_entryName;
    }

    // "/top/sub/x" gives "/top/sub". Paths with fewer than two levels come back unchanged.
    int l_secondSlashIndex = p_entryName.indexOf('/', l_firstSlashIndex + 1);
    if (l_secondSlashIndex == -1) {
      return p_entryName;
    }

    return p_entryName.substring(0, l_secondSlashIndex);
  }

  /**
   * Parses a path name, it's string of '/' delimited directory names.
   */
  public static String[] parseName(String p_entryName)
  {
    Vector l_parsedName          = new Vector();
    int    i                     = 0; // Current start index
    int    j                     = 0; // Current '/' position
    String l_name                = "";   

    // Each pass takes the text after position i up to the next '/'. A leading '/' is assumed.
    // Examples: "/a/b" gives {"a","b"}, "/a//b/" gives {"a","","b",""}, "/" gives {""}, and ""
    // gives an empty array.
    while (p_entryName.length() > i) { // Loop till full path is parsed
      j = p_entryName.indexOf('/', i + 1); // Start after last '/'
      if (j != -1) {
        l_name = p_entryName.substring(i + 1, j);
      } else {
        l_name = p_entryName.substring(i + 1);
        j = p_entryName.length(); // Set position to last character
      }
      l_parsedName.addElement(l_name); // Add directory name
      i = j; // Increment Start
    }

    // Convert Vector to String array
    String[] l_return = new String[l_parsedName.size()];
    for (int k = 0; k < l_return.length; k++) {
      l_return[k] = (String) l_parsedName.elementAt(k);
    }
    return l_return;
  }

  /**
   * Strips trailing '/' off of p_str, if it has it.
   */
  public static String stripTrailingSlash(String p_str)
  {
    if (p_str == null) {
      return null;
    }

    // Only one slash is removed: "//" becomes "/", and "/" becomes "".
    if (p_str.endsWith("/")) {
      p_str = p_str.substring(0, p_str.length() - 1);
    }

    return p_str;
  }

  /**
   * Holds static helpers only and is never instantiated.
   */
  private FileSystemUtil() { }

  private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/api/FileSystemUtil.java,v 42.2 2004/06/25 23:09:49 awoodward Exp $");
}
