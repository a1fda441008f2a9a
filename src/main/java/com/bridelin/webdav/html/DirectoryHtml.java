/*
 * Renders a directory listing as one HTML page held in memory: a header row, a ".." row unless the
 * directory is the root, then one row per entry returned by getReadableDirectoryContents, each
 * linking to its URL under the WebDAV out prefix. Every name and URL placed in the markup goes
 * through escapeHtml, which BandwidthExceededHtml in the same package also uses. The page is
 * encoded to UTF-8 before any header is set, so Content-Length counts bytes rather than
 * characters.
 */
package com.bridelin.webdav.html;

import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.Directory;
import com.bridelin.fileSystem.RootDirectory;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerIOException;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.api.ServletUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletResponse;

/**
 * The HTML listing a browser gets for GET on a directory that has no index file.
 */
public class DirectoryHtml
{
	/**
	 * Writes the listing of the readable entries of p_dir to the response (headers only for
	 * HEAD) and returns the status sent.
	 */
	public static int print(Directory p_dir, BridelinServletContext p_context) throws BridelinException
	{
		HttpServletResponse l_res = p_context.getHttpServletResponse();
		// The root is titled "/" and gets no parent row, since it has no parent to link to.
		boolean l_isRoot = (p_dir instanceof RootDirectory);
		String l_dirName = l_isRoot ? "/" : p_dir.getName();
		String l_prefix = Parameters.getWebdavServletOutPrefix();
		FileSystemEntry[] l_entries = p_dir.getReadableDirectoryContents(false);

		StringBuffer l_html = new StringBuffer(1024);
		l_html.append("<html><head><title>Index of ").append(escapeHtml(l_dirName)).append("</title></head><body>\n");
		l_html.append("<h1>Index of ").append(escapeHtml(l_dirName)).append("</h1>\n<table>\n");
		l_html.append("<tr><th align=\"left\">Name</th><th align=\"right\">Size</th><th align=\"left\">Last modified</th></tr>\n");
		if (!l_isRoot)
		{
			String l_parent = FileSystemUtil.getParentFullName(l_dirName);
			// The href is HTML-escaped on top of its URL encoding because it sits inside a quoted
			// attribute; passing true makes the parent link end in "/".
			l_html.append("<tr><td><a href=\"").append(escapeHtml(href(l_prefix, l_parent, true))).append("\">..</a></td><td></td><td></td></tr>\n");
		}
		for (int i = 0; i < l_entries.length; i++)
		{
			FileSystemEntry l_entry = l_entries[i];
			boolean l_isDir = (l_entry instanceof FileSystemDirectory);
			// Directories get a trailing slash in the link text, so an entry named "/docs/a" that
			// is a directory shows as "a/".
			String l_name = FileSystemUtil.getBaseName(l_entry.getName()) + (l_isDir ? "/" : "");
			l_html.append("<tr><td><a href=\"").append(escapeHtml(href(l_prefix, l_entry.getName(), l_isDir))).append("\">");
			l_html.append(escapeHtml(l_name)).append("</a></td><td align=\"right\">");
			// The size cell stays empty for directories, and the date cell stays empty when the
			// entry has no last-update timestamp.
			if (!l_isDir)
				l_html.append(l_entry.getEntrySize());
			l_html.append("</td><td>");
			if (l_entry.getLastUpdateTimestamp() != null)
				l_html.append(WebdavUtil.formatHTTPDate(l_entry.getLastUpdateTimestamp()));
			l_html.append("</td></tr>\n");
		}
		l_html.append("</table></body></html>\n");

		try
		{
			// Encoding first gives the byte length; a name such as "é" adds two bytes but only one
			// character.
			byte[] l_bytes = l_html.toString().getBytes("UTF-8");
			l_res.setStatus(HttpServletResponse.SC_OK);
			l_res.setContentType("text/html; charset=UTF-8");
			l_res.setContentLength(l_bytes.length);
			// HEAD gets the same status, content type and length as GET, but no body.
			if (!p_context.getHttpServletRequest().getMethod().equals("HEAD"))
				l_res.getOutputStream().write(l_bytes);
		}
		catch (UnsupportedEncodingException l_uee)
		{
			throw new StorageServerIOException("DirectoryHtml:78", l_uee, p_context);
		}
		catch (IOException l_ioe)
		{
			throw new StorageServerIOException("DirectoryHtml:82", l_ioe, p_context);
		}
		return HttpServletResponse.SC_OK;
	}

	private static String href(String p_prefix, String p_name, boolean p_isDir)
	{
		// Example: prefix "/dav", name "docs/a b", directory gives the path "/docs/a b/" before
		// encoding; only the path goes through string2HttpSafe, the prefix is prepended as it
		// stands.
		String l_path = p_name.startsWith("/") ? p_name : "/" + p_name;
		if (p_isDir && !l_path.endsWith("/"))
			l_path += "/";
		return p_prefix + ServletUtil.string2HttpSafe(l_path);
	}

	static String escapeHtml(String p_text)
	{
		// Replaces the five characters that are special in HTML text and quoted attributes, so a<b
		// & "c" becomes a&lt;b &amp; &quot;c&quot;; a null argument throws NullPointerException at
		// length().
		StringBuffer l_buf = new StringBuffer(p_text.length() + 16);
		for (int i = 0; i < p_text.length(); i++)
		{
			char l_c = p_text.charAt(i);
			switch (l_c)
			{
			case '<':  l_buf.append("&lt;");   break;
			case '>':  l_buf.append("&gt;");   break;
			case '&':  l_buf.append("&amp;");  break;
			case '"':  l_buf.append("&quot;"); break;
			case '\'': l_buf.append("&#39;");  break;
			default:   l_buf.append(l_c);
			}
		}
		return l_buf.toString();
	}

	private DirectoryHtml() {}
}
