/*
 * Serves the admin request handlers with message translation, request-field parsing, owner and
 * home-directory checks, self-written HTML pages, and a reload broadcast. Translation picks a
 * message bundle from the request's preferred language or an explicit language code, and falls
 * back to returning the key itself, so a missing bundle or key never fails a page. The page
 * writers write straight to the response writer, run titles, messages and form values through
 * html(), and log an IOException instead of throwing it. The reload sends one "reload"
 * ServerRequest to every registered server, either in the caller's context or in one it opens and
 * commits itself.
 */
package com.bridelin.storageServer.admin;

import com.bridelin.common.api.BridelinException;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.MessageBundleFactory;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.ContextFactory;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.Server;
import com.bridelin.storageServer.api.EntryPermissionException;
import com.bridelin.storageServer.api.EntryReadException;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.XSSLog;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Helpers of the admin request handlers: translation of admin messages, request fields, the pages
 * written by the handlers themselves, and the reload of all running servers.
 */
public class InternalAdminUtil
{
	/**
	 * Bundle base name shared by every translation overload, both the request-based ones and the
	 * language-code ones.
	 */
	private static final String ADMIN_MESSAGES = "com.bridelin.storageServer.messages.Admin";

	/**
	 * Only static helpers live here, so the class is never instantiated.
	 */
	private InternalAdminUtil()
	{
	}

	/* ---------------------------------------------------------------- translation */

	public static String translateAdminString(HttpServletRequest p_req, String p_key)
	{
		// getBundle returns null when the factory fails, and translate then returns the key
		// unchanged.
		return translate(getBundle(p_req), p_key, null);
	}

	/**
	 * The single argument is wrapped in a one-element array, so the formatted lookup is used even
	 * when p_arg is null, because the array itself is not null.
	 */
	public static String translateAdminString(HttpServletRequest p_req, String p_key, String p_arg)
	{
		return translate(getBundle(p_req), p_key, new Object[] { p_arg });
	}

	/**
	 * A null p_args selects the plain getString lookup inside translate, not the formatted one.
	 */
	public static String translateAdminString(HttpServletRequest p_req, String p_key, String[] p_args)
	{
		return translate(getBundle(p_req), p_key, p_args);
	}

	public static String translateAdminString(String p_languageCode, String p_key)
	{
		// Passes no arguments, so translate performs a plain lookup without formatting.
		return translateAdminString(p_languageCode, p_key, (String[]) null);
	}

	/**
	 * Never throws: an unknown key comes back as the key itself.
	 */
	public static String translateAdminString(String p_languageCode, String p_key, String[] p_args)
	{
		// Stays null when the factory throws, which makes translate return the key.
		MessageBundle l_bundle = null;
		try {
			// A null or empty language code falls back to the "en" bundle; any other code is
			// handed to the factory as it stands.
			l_bundle = (p_languageCode == null || p_languageCode.length() == 0)
				? MessageBundleFactory.getMessageBundle(ADMIN_MESSAGES, "en")
				: MessageBundleFactory.getMessageBundle(ADMIN_MESSAGES, p_languageCode);
		}
		catch (RuntimeException l_re) {
			// no bundle: the key is shown as it is
		}
		return translate(l_bundle, p_key, p_args);
	}

	/**
	 * Turns a factory RuntimeException into null, so the request-based overloads degrade to
	 * showing the key.
	 */
	private static MessageBundle getBundle(HttpServletRequest p_req)
	{
		try {
			return MessageBundleFactory.getPreferredMessageBundle(ADMIN_MESSAGES, p_req);
		}
		catch (RuntimeException l_re) {
			return null;
		}
	}

	private static String translate(MessageBundle p_bundle, String p_key, Object[] p_args)
	{
		// Checked before the bundle, so a null key gives "" even when no bundle could be loaded;
		// no path of translate returns null.
		if (p_key == null)
			return "";
		if (p_bundle == null)
			return p_key;
		try {
			// Any RuntimeException raised by the lookup or the formatting is caught below and
			// answered with the key.
			return (p_args == null) ? p_bundle.getString(p_key) : p_bundle.getFormattedString(p_key, p_args);
		}
		catch (RuntimeException l_re) {
			return p_key;
		}
	}

	/* ---------------------------------------------------------------- request fields */

	/**
	 * True for "T", "TRUE", "Y", "YES", "ON" and "1" (any case); p_default when the field is absent.
	 */
	public static boolean getBooleanParameter(HttpServletRequest p_req, String p_name, Boolean p_default)
	{
		// A field that is missing, empty or only whitespace counts as absent, and a null p_default
		// then yields false.
		String l_value = p_req.getParameter(p_name);
		if (l_value == null || l_value.trim().length() == 0)
			return p_default != null && p_default.booleanValue();
		l_value = l_value.trim();
		// The value is trimmed first, so " yes " is true; "2" or "no" is false, and "1" needs only
		// equals because a digit has no case.
		return l_value.equalsIgnoreCase("T") || l_value.equalsIgnoreCase("TRUE") || l_value.equalsIgnoreCase("Y")
			|| l_value.equalsIgnoreCase("YES") || l_value.equalsIgnoreCase("ON") || l_value.equals("1");
	}

	/**
	 * The principal ID of the owner named by the request fields "owner" (a user ID, or a full
	 * principal ID "id@location") and "ownerlocation". Null if no owner is given or no such user
	 * exists.
	 */
	public static String findOwnerPID(HttpServletRequest p_req, Context p_context) throws StorageServerException
	{
		// A blank owner field means no owner, and no lookup is made.
		String l_owner = p_req.getParameter("owner");
		if (l_owner == null || l_owner.trim().length() == 0)
			return null;
		l_owner = l_owner.trim();
		String l_location = p_req.getParameter("ownerlocation");
		try {
			// With a blank "ownerlocation" the user is looked up by the owner text alone;
			// otherwise the trimmed location is passed as well.
			UserBase l_user = (l_location == null || l_location.trim().length() == 0)
				? PrincipalManager.findUser(l_owner)
				: PrincipalManager.findUser(l_owner, l_location.trim());
			return (l_user == null) ? null : l_user.getPrincipalID();
		}
		catch (BridelinException l_xe) {
			// A failed lookup is logged only while admin tracing is on, and is then answered as if
			// no owner had been given.
			if (XSSLog.m_bAdminTrace)
				XSSLog.log(XSSLog.ADMIN_TRACE, "InternalAdminUtil:findOwnerPID", "No owner " + l_owner + ": " + l_xe.toString());
			return null;
		}
	}

	/**
	 * Throws an EntryPermissionDeniedException (read or permission) when the user can't both read and administer the new
	 * home directory (or, when it is still to be created, its parent directory).
	 */
	public static void checkUserHomeDirectoryPermissions(UserBase p_user, VirtualServer p_vserver, String p_newHomeDir, boolean p_createNewHome)
		throws BridelinException
	{
		String l_path = p_newHomeDir;
		// When the home is still to be created its parent is checked: "/home/ann" becomes "/home";
		// "/ann" (slash at 0) and "ann" (no slash, -1) both become "/".
		if (p_createNewHome) {
			int l_slash = l_path.lastIndexOf('/');
			l_path = (l_slash <= 0) ? "/" : l_path.substring(0, l_slash);
		}
		// A context built for the user, so the checks judge that user's rights and not the
		// administrator's.
		Context l_userContext = ContextFactory.create(p_user, null);
		try {
			FileSystemEntry l_entry = FileSystem.findEntry(p_vserver, l_path, false, l_userContext);
			// A path with no entry passes without error.
			if (l_entry == null)
				return;
			// Read access is tested first, so a user who can neither read nor administer the entry
			// gets the read exception.
			if (!l_userContext.isEntryReadable(l_entry))
				throw new EntryReadException(p_vserver, l_path, l_userContext);
			if (!l_userContext.isEntryPermissionable(l_entry))
				throw new EntryPermissionException(p_vserver, l_path, l_userContext);
		}
		finally {
			// Rolled back in finally whether the checks pass or throw; the context is used only
			// for these checks.
			l_userContext.rollbackContext();
		}
	}

	/* ---------------------------------------------------------------- pages */

	/**
	 * Writes a page that asks the administrator to confirm. OK posts the pass-through values,
	 * "action" and force=T to p_okTarget; Cancel goes to p_cancelTarget.
	 */
	public static void showConfirmPage(HttpServletRequest p_req, HttpServletResponse p_res, String p_titleOrErrorKey,
		String p_messageKey, String[] p_messageArgs, String p_okButtonKey, String p_cancelButtonKey,
		String p_okTarget, String p_cancelTarget, HashMap p_passThrough, String p_categoryKey,
		String p_subcategoryKey, String p_itemKeyOrIconPath, String p_action)
	{
		try {
			// The content type is set before getWriter so the writer encodes in UTF-8.
			p_res.setContentType("text/html; charset=UTF-8");
			PrintWriter l_out = p_res.getWriter();
			l_out.println("<html><head><title>" + html(translateAdminString(p_req, p_okButtonKey)) + "</title></head><body>");
			String l_crumbs = "";
			if (p_categoryKey != null)
				l_crumbs = translateAdminString(p_req, p_categoryKey);
			if (p_subcategoryKey != null)
				l_crumbs += " &gt; " + translateAdminString(p_req, p_subcategoryKey);
			// The item is translated as a key only when it holds neither '/' nor '.': "USERS" is
			// added to the crumbs, "images/user.gif" is not.
			if (p_itemKeyOrIconPath != null && p_itemKeyOrIconPath.indexOf('/') < 0 && p_itemKeyOrIconPath.indexOf('.') < 0)
				l_crumbs += " &gt; " + translateAdminString(p_req, p_itemKeyOrIconPath);
			l_out.println("<p class=\"category\">" + l_crumbs + "</p>");
			if (p_titleOrErrorKey != null)
				l_out.println("<h2>" + html(translateAdminString(p_req, p_titleOrErrorKey)) + "</h2>");
			if (p_messageKey != null) {
				String l_msg = (p_messageArgs == null) ? translateAdminString(p_req, p_messageKey)
					: translateAdminString(p_req, p_messageKey, p_messageArgs);
				l_out.println("<p class=\"message\">" + html(l_msg) + "</p>");
			}
			l_out.println("<form method=\"post\" action=\"" + html(p_okTarget) + "\">");
			if (p_passThrough != null) {
				for (Iterator l_it = p_passThrough.entrySet().iterator(); l_it.hasNext();) {
					Map.Entry l_e = (Map.Entry) l_it.next();
					// Pass-through "action" and "force" entries are skipped so the form carries
					// each only once, with p_action and "T" written below.
					if (!"action".equals(l_e.getKey()) && !"force".equals(l_e.getKey()))
						l_out.println(hidden(String.valueOf(l_e.getKey()), l_e.getValue()));
				}
			}
			l_out.println(hidden("action", p_action));
			l_out.println(hidden("force", "T"));
			l_out.println("<input type=\"submit\" value=\"" + html(translateAdminString(p_req, p_okButtonKey)) + "\"/>");
			l_out.println("</form>");
			// Cancel is a separate GET form with no hidden fields, so none of the pass-through
			// values reach p_cancelTarget.
			l_out.println("<form method=\"get\" action=\"" + html(p_cancelTarget) + "\">");
			l_out.println("<input type=\"submit\" value=\"" + html(translateAdminString(p_req, p_cancelButtonKey)) + "\"/>");
			l_out.println("</form></body></html>");
			l_out.flush();
		}
		catch (IOException l_ioe) {
			// An IOException is only logged; the page may already be partly written.
			XSSLog.log(XSSLog.ADMIN_TRACE, "InternalAdminUtil:showConfirmPage", l_ioe.toString());
		}
	}

	/**
	 * Shows p_target with p_params as request fields: a form that posts itself to the target.
	 */
	public static void showPage(HttpServletResponse p_res, HashMap p_params, String p_target)
	{
		try {
			p_res.setContentType("text/html; charset=UTF-8");
			PrintWriter l_out = p_res.getWriter();
			// The onload handler submits the form at once; the noscript button below lets a
			// browser without scripts submit it by hand.
			l_out.println("<html><body onload=\"document.forms[0].submit()\">");
			l_out.println("<form method=\"post\" action=\"" + html(p_target) + "\">");
			if (p_params != null) {
				for (Iterator l_it = p_params.entrySet().iterator(); l_it.hasNext();) {
					Map.Entry l_e = (Map.Entry) l_it.next();
					l_out.println(hidden(String.valueOf(l_e.getKey()), l_e.getValue()));
				}
			}
			l_out.println("<noscript><input type=\"submit\" value=\"OK\"/></noscript>");
			l_out.println("</form></body></html>");
			l_out.flush();
		}
		catch (IOException l_ioe) {
			XSSLog.log(XSSLog.ADMIN_TRACE, "InternalAdminUtil:showPage", l_ioe.toString());
		}
	}

	private static String hidden(String p_name, Object p_value)
	{
		// A null value becomes an empty attribute; any other value is written through its
		// toString, escaped.
		return "<input type=\"hidden\" name=\"" + html(p_name) + "\" value=\"" + html(p_value == null ? "" : p_value.toString()) + "\"/>";
	}

	private static String html(String p_text)
	{
		// Null is written as empty text so callers need no null checks.
		if (p_text == null)
			return "";
		StringBuffer l_buf = new StringBuffer();
		for (int i = 0; i < p_text.length(); i++) {
			char c = p_text.charAt(i);
			// Escapes the four characters that could close a double-quoted attribute or open a
			// tag: a"b<c becomes a&quot;b&lt;c.
			switch (c) {
				case '<': l_buf.append("&lt;"); break;
				case '>': l_buf.append("&gt;"); break;
				case '&': l_buf.append("&amp;"); break;
				case '"': l_buf.append("&quot;"); break;
				default: l_buf.append(c);
			}
		}
		return l_buf.toString();
	}

	/* ---------------------------------------------------------------- reload */

	/**
	 * Sends a "reload" request with p_reloadProps to all registered servers, in a context of its own.
	 */
	public static void reloadAllServers(Properties p_reloadProps) throws StorageServerException
	{
		Context l_context = null;
		try {
			l_context = AdminUtil.getContextForAdmin("reloadAllServers");
			reloadAllServers(l_context, p_reloadProps);
			l_context.commitContext();
			// Cleared after a successful commit so the finally block does not roll back a
			// committed context; any exception before this leaves it set, and it is rolled back.
			l_context = null;
		}
		catch (BridelinException l_xe) {
			// A StorageServerException is rethrown as it is; any other BridelinException is
			// wrapped to fit the declared throws clause.
			if (l_xe instanceof StorageServerException)
				throw (StorageServerException) l_xe;
			throw new StorageServerException("InternalAdminUtil:reloadAllServers", l_xe, null);
		}
		finally {
			if (l_context != null) {
				try {
					l_context.rollbackContext();
				}
				catch (BridelinException l_xe) {
					// A failed rollback is only logged, so it does not replace the exception
					// already on its way out.
					XSSLog.logException(XSSLog.ADMIN_TRACE, "InternalAdminUtil:reloadAllServers", l_xe);
				}
			}
		}
	}

	public static void reloadAllServers(Context p_context, Properties p_reloadProps) throws BridelinException
	{
		ServerRequest l_request = new ServerRequest("reload");
		// Name/value pairs are attached only when properties are given; with null the request goes
		// out carrying only "reload".
		if (p_reloadProps != null)
			l_request.setNameValues(p_reloadProps);
		// The server list is read through the caller's context; committing or rolling it back is
		// left to the caller.
		l_request.sendRequest(Server.getServers(p_context));
	}
}
