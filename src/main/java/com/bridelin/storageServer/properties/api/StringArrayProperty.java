package com.bridelin.storageServer.properties.api;

import com.bridelin.common.api.BridelinException;

/**
 * A property that contains an array of Strings.
 */
public interface StringArrayProperty
	extends Property
{



    /**
     * Returns the property array value.
     *
     * @return the property array value
     */
    public abstract String[] getStringValues();



    /**
     * Sets the property array value if authorized.  Defaults to a NULL
     * value if the property name is invalid (e.g., an invalid XML name),
     * not authorized to be modified, or the property array value was not set.
     *
     * @param p_value the property array value to set
     * @exception BridelinException if an internal BridelinException occurred
     * @see PropertyWriteException
     */
    public abstract void setStringValues(String[] p_value,
        boolean p_checkWriteable)
        throws BridelinException;
        

}
