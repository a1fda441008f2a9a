/*
 * Signals a request naming a property ID the server does not support. The exception keeps the ID
 * for callers and puts its string form in the message.
 */
package com.bridelin.fileSystem.properties;

import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.InvalidRequestException;

public class UnsupportedPropertyException extends InvalidRequestException
{
    private PropertyID m_qName;

    public UnsupportedPropertyException(final PropertyID p_qName, final Context p_context)
    {
        super("Property ID " + p_qName + " not supported", p_context);
        this.m_qName=p_qName;
    }

    public PropertyID getUnsupportedProperty()
    {
        return this.m_qName;
    }
}
