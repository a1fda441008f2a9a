/*
 * Looks up localized messages in a ResourceBundle and can fill MessageFormat placeholders in them.
 * When there is no bundle or the key is missing, the key itself is returned, so callers always get
 * a string.
 */
package com.bridelin.installer.util;

import com.bridelin.common.api.ClassVersionCache;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class MessageBundle
{
    private ResourceBundle m_resourceBundle;
	private MessageFormat m_formatter;
    
    public MessageBundle(ResourceBundle p_resourceBundle)
    {
        m_resourceBundle = p_resourceBundle;
		m_formatter = new MessageFormat("");
    }
    
    /**
     * With a null bundle, or a key absent from it, the result is the key itself; for example, a
     * missing "FOO" returns "FOO".
     */
    public String getString(String p_messageName)
    {
		String l_message = p_messageName;
		
		if (m_resourceBundle != null)
		{
	        try
	        {
                l_message = m_resourceBundle.getString(p_messageName);
	        }
        	catch(MissingResourceException l_mre)
        	{
				//Ignore the exception and return the message ID
        	}
		}
        
        return l_message;
    }
	
	/**
	 * Synchronized because one MessageFormat is shared and its pattern is replaced on every call.
	 * When the lookup returns the key itself, the arguments are not applied and the key comes back
	 * unchanged.
	 */
	public synchronized String getFormattedString(String p_messageName, Object[] p_messageArguments)
	{
		String l_format = getString(p_messageName);		
		if (p_messageName.equals(l_format)) return p_messageName;
		
		m_formatter.applyPattern(l_format);
		return m_formatter.format(p_messageArguments);
	}
	
	/**
	 * Wraps a single argument in an array so it can be used as placeholder {0}.
	 */
	public String getFormattedString(String p_messageName, Object p_messageArgument)
	{
		Object[] l_args = {p_messageArgument};
		return getFormattedString(p_messageName, l_args);
	}
    
    /**
     * Needs a non-null bundle; a MessageBundle built with null throws NullPointerException here.
     */
    public String getLocale()
    {
        return m_resourceBundle.getLocale().toString();
    }
    
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/installer/util/MessageBundle.java,v 42.0 2003/12/05 01:58:23 jsmith Exp $");
}
