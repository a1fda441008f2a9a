package com.bridelin.storageServer.properties.api;

import com.bridelin.common.api.BridelinException;

/**
 * A property that contains a boolean.
 */
public interface BooleanProperty
	extends Property
{

	/**
	 * Lowercase text forms of a boolean value. They equal what Boolean.toString returns, so a
	 * string value can be compared to them with equals.
	 */
	public static final String TRUE = "true";
	public static final String FALSE = "false";
	

    /**
     * Returns the property value.
     *
     * @return the property value
     */
    public abstract Boolean getBooleanValue();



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
    public abstract void setBooleanValue(Boolean p_value,
        boolean p_checkWriteable)
        throws BridelinException;
        

}
