/* Stand-in for the outside JLAN SMB server library (com.starla.*, jlansrv.jar), which no registry serves:
 * only the members the project calls, written from those callers. It takes the configuration, shares,
 * authenticator and disk driver, starts and stops, and hands a caller the shares' driver and
 * authenticator; it serves no SMB protocol on the network. */
package com.starla.smb.server;

public final class FileName
{
	private FileName()
	{
	}

	/**
	 * Splits a path at its last separator: [0] = the directory part (the separator itself for the
	 * root), [1] = the last name or pattern, null when the path ends with the separator.
	 */
	public static String[] splitPath(String p_path, char p_sep)
	{
		String[] l_parts = new String[2];
		int l_pos = p_path.lastIndexOf(p_sep);
		if (l_pos < 0) {
			l_parts[0] = "";
			l_parts[1] = p_path.length() > 0 ? p_path : null;
		} else {
			l_parts[0] = l_pos == 0 ? String.valueOf(p_sep) : p_path.substring(0, l_pos);
			l_parts[1] = l_pos == p_path.length() - 1 ? null : p_path.substring(l_pos + 1);
		}
		return l_parts;
	}
}
