/*
 * Looks up message text by name in a ResourceBundle and formats it with a MessageFormat built for
 * the given locale. getString falls back to the name itself when the bundle is null or lacks the
 * key. getFormattedString relies on that fallback to skip formatting. One MessageFormat is reused
 * for every call on an instance. The static helpers fetch bundles from MessageBundleFactory under
 * fixed base names.
 */
package com.bridelin.util;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.MessageBundleFactory;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class MessageBundleImpl implements MessageBundle
	{
	public MessageBundleImpl(ResourceBundle p_resourceBundle, Locale p_locale)
		{
		m_resourceBundle=p_resourceBundle;
		m_locale=p_locale;
		// Starts with an empty pattern; getFormattedString replaces it on each call.
		m_formatter = new MessageFormat("", p_locale);
		}
	
	public String getString(String p_messageName)
		{
		String l_message=p_messageName;

		if (m_resourceBundle!=null)
			{
			try
				{
				l_message=m_resourceBundle.getString(p_messageName);
				}
			catch(MissingResourceException l_mre)
				{
				// l_message still holds the requested name here, and it becomes the returned
				// value.
				if (XSSLog.m_bInfo)
					XSSLog.log(XSSLog.INFO, "MessageBundleImpl:52", "MissingResourceException named '" + l_message + "' for locale '" + m_resourceBundle.getLocale() + "'");
				}
			}
		return l_message;
		}

	// THREAD SAFE! (it synchronizes on itself)
	public synchronized String getFormattedString(String p_messageName, Object[] p_messageArguments)
		{
		String l_format;
		l_format=getString(p_messageName);
		// When the lookup returns the name itself, the arguments are ignored. For example, a
		// missing key "X" returns "X" unformatted.
		if (p_messageName.equals(l_format))
			return p_messageName;		
		// applyPattern changes the shared formatter, which is why this method is synchronized.
		m_formatter.applyPattern(l_format);
		return m_formatter.format(p_messageArguments);
		}

	public String getFormattedString(String p_messageName, Object p_messageArgument)
		{
		// Wraps the single argument so that {0} in the pattern refers to it.
		Object l_args[] = {p_messageArgument};
		return getFormattedString(p_messageName, l_args);
		}

	public Locale getLocale()
		{
		return m_locale;
		}
	
	public Locale getBundleLocale()
		{
		// Needs a non-null bundle. The result can differ from getLocale, which returns the locale
		// passed in.
		return m_resourceBundle.getLocale();
		}

	public static MessageBundle getStorageServerMessageBundle(String p_languageCode)
		{
		return MessageBundleFactory.getMessageBundle("com.bridelin.storageServer.messages.Common", p_languageCode);
		}

	public static MessageBundle getDefaultStorageServerMessageBundle()
		{
		return MessageBundleFactory.getDefaultMessageBundle("com.bridelin.storageServer.messages.Common");
		}

	public static MessageBundle getDefaultAdminMessageBundle()
		{
		return MessageBundleFactory.getDefaultMessageBundle("com.bridelin.storageServer.messages.Admin");
		}

	private ResourceBundle m_resourceBundle;
	private Locale m_locale;
	private MessageFormat m_formatter;
	private static final String  RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/util/MessageBundleImpl.java,v 42.1 2004/01/13 00:03:57 devuser Exp $");
	}
