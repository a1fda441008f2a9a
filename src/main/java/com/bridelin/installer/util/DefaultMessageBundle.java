package com.bridelin.installer.util;

import com.bridelin.common.api.ClassVersionCache;

/**
 *  This class functions like a ResourceBundle and can be used in place of
 *  a ResourceBundle to get the code unmodified instrumented with MessageBundle-like
 *  strings.
 *
 *  This class is to be used to provide a consistent interface in the case when you
 *  don't have a MessageBundle to work with and don't want to localize strings, such as when
 *  the code in question will be used outside of this code base.
 */
public class DefaultMessageBundle extends MessageBundle {
	public DefaultMessageBundle()
	{
		// No underlying bundle is passed; every lookup below answers with the key itself.
		super(null);
	}
	
	public String getString( String p_messageName )
	{
		return p_messageName;
	}
	
	public synchronized String getFormattedString( String p_messageName, Object[] p_messageArguments )
	{
		// Arguments are ignored, e.g. ("X", {1}) returns "X".
		return p_messageName;
	}
	
	public String getFormattedString( String p_messageName, Object p_messageArgument )
	{
		// Routed through the array form, so an override of that method also covers single-argument
		// calls.
		Object[] l_args = { p_messageArgument };
		
		return getFormattedString( p_messageName, l_args );
	}
	
	
	/** for version control... Do not remove or modify */
	private final static String RCSVersion =
	ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/installer/util/DefaultMessageBundle.java,v 42.0 2003/12/05 01:58:23 asmith Exp $");
}
