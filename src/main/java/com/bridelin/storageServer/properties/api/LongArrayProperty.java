package com.bridelin.storageServer.properties.api;

import com.bridelin.common.api.BridelinException;

/**
 * A property that contains an array of Long properties.
 */
public interface LongArrayProperty
	extends Property
{



    /**
     * Returns the property array value.
     *
     * @return the property array value
     */
    public abstract Long[] getLongValues();



    /**
     * Sets the property array value if authorized.  Defaults to a NULL
     * value if the property name is invalid (e.g., an invalid XML name) or
     * the property array value was not set.  If the property definition is
     * not writeable via this interface, then a
     * <code>PropertyWriteException</code> will be thrown.
     *
     * @param p_value the property array value to set
     * @exception BridelinException if an internal BridelinException occurred
     * @see PropertyWriteException
     */
    public abstract void setLongValues(Long[] p_value,
        boolean p_checkWriteable)
        throws BridelinException;
        

}
