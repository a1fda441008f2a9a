package com.bridelin.storageServer.properties.api;

import com.bridelin.common.api.BridelinException;

/**
 * A property that contains an array of Boolean values.
 */
public interface BooleanArrayProperty
	extends Property
{



    /**
     * Returns the property value.
     *
     * @return the property value
     */
    public abstract Boolean[] getBooleanValues();



    /**
     * Sets the property value if authorized. If the property definition is not
     * writeable via this interface, then a
     * <code>PropertyWriteException</code> will be thrown.
     *
     * @param p_value the property value to set
     * @param p_checkWriteable whether to check to make sure the property
     * 	        definition is writeable
     * @exception BridelinException if an internal BridelinException occurred
     * @see PropertyWriteException
     */
    public abstract void setBooleanValues(Boolean[] p_value,
        boolean p_checkWriteable)
        throws BridelinException;
        

}
