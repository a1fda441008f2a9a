package com.bridelin.storageServer.properties.api;

import com.bridelin.common.api.BridelinException;

import java.sql.Timestamp;

/**
 * A property that contains a Timestamp.
 */
public interface TimestampProperty
	extends Property
{



    /**
     * Returns the property value.
     *
     * @return the property value
     */
    public abstract Timestamp getTimestampValue();



    /**
     * Sets the property value if authorized.  Defaults to a NULL
     * value if the property name is invalid (e.g., an invalid XML name) or
     * the property array value was not set. If the property definition is
     * not writeable via this interface, then a
     * <code>PropertyWriteException</code> will be thrown.
     *
     * @param p_value the property value to set
     * @exception BridelinException if an internal BridelinException occurred
     * @see PropertyWriteException
     */
    public abstract void setTimestampValue(Timestamp p_value,
        boolean p_checkWriteable)
        throws BridelinException;
        

}
