package com.bridelin.storageServer.properties.api;

import com.bridelin.common.api.BridelinException;

/**
 * A property that contains an array of Strings, length is suitable for use with basic indexes
 */
public interface ShortStringArrayProperty
	extends Property
{



    /**
     * Returns the property array value.
     *
     * @return the property array value
     */
    public abstract String[] getStringValues();



    /**
     * Sets the property array value if authorized.  If the property definition is
     * not writeable via this interface, then a
     * <code>PropertyWriteException</code> will be thrown.
     *
     * @param p_value the property array value to set
     * @exception BridelinException if an internal BridelinException occurred
     * @see PropertyWriteException
     */
    public abstract void setStringValues(String[] p_value,
        boolean p_checkWriteable)
        throws BridelinException;
        

}
