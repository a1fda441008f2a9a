package com.bridelin.common.api;

import java.util.Locale;

/**
 * A localized set of messages (see MessageBundleImpl and MessageBundleFactory).
 */
public interface MessageBundle
{
    String getString(String p_messageName);
    String getFormattedString(String p_messageName, Object[] p_messageArguments);
    String getFormattedString(String p_messageName, Object p_messageArgument);
    Locale getLocale();
    Locale getBundleLocale();
}
