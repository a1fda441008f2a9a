package com.bridelin.storageServer.properties.api;

import com.bridelin.common.api.BridelinException;
import com.bridelin.storageServer.api.FileSystemEntry;

/**
 * A property represents an arbitrary piece of information that is associated with a
 * file node. It is a medium through which developers can make use of the power that
 * the Bridelin WFS provides.
 * <p>
 * Conceptually, they are similar to HTTP headers in that they contain a name and a value,
 * but differ in that properties are stored and processed by the WFS. For instance, certain
 * properties can force objects of a certain type, such as folders, documents, or filters,
 * under particular sub-trees of the hierarchical namespace. Another example is the
 * built-in properties defined by each file node type. The creation-time and
 * creation-userid properties for instance contain values that are set by the WFS, not by API clients.
 * <p>
 * Each property consists of a property definition and a value. The definition determines things
 * such as the property's XML namespace name, the datatype of the property value, access
 * restrictions for the property, and whether the property is part of the node's version history.
 * <pre><code>
 *            -------------------------
 *  file node | name                  |
 *            | parent                |
 *            | properties            |
 *            | ...                   |
 *            -------------------------
 *               |
 *               |       -------------------------
 *               +------&gt;| value                 |
 *               |       -------------------------
 *               |
 *               |       ---------------------------------
 *               +------&gt;| definition                    |
 *                       | namespace name                |
 *                       | value datatype                |
 *                       | XML syntax required           |
 *                       | part of the version history   |
 *                       | read/write access restrictions|
 *                       | uniqueness of the name        |
 *                       | case sensitivity of the value |
 *                       ---------------------------------
 * </code></pre>
 */
public interface Property {



   /**
    * Returns the property definition that this property is associated with.
    *
    * @return the property definition
    */
   public abstract PropertyDefinition getPropertyDefinition();



    /**
     * Returns the property's name.
     *
     * @return the property's name
     */
    public abstract String getName();



    /**
     * Returns the property's value.
     *
     * @return the property's value
     */
    public abstract String getValue();



    /**
     * Returns the property's value in a format suitable for XML.
     *
     * @return the property's value in XML format
     */
    public abstract String getValueForXML();



    /**
     * Sets the property's value if authorized. If the property definition is not
     * writeable via this interface, then a
     * <code>PropertyWriteException</code> will be thrown.
     *
     * @param p_value the property's value to set the property to
     * @exception PropertyWriteException if the property is not authorized to be modified
     * @exception BridelinException if an internal BridelinException occurred
     * @see PropertyWriteException
     */
    public abstract void setPropertyValue(String p_value)
        throws BridelinException;



    /**
     * Sets the property's value if authorized. If the property definition is not
     * writeable via this interface, then a
     * <code>PropertyWriteException</code> will be thrown.
     *
     * @param p_value the value to set the property to
     * @param p_checkWriteable whether to check to make sure the property
     * 	        definition is writeable
     * @exception PropertyWriteException if the property is not authorized to be modified
     * @exception BridelinException if an internal BridelinException occurred
     * @see PropertyWriteException
     */
    public abstract void setPropertyValue(String p_value,
        boolean p_checkWriteable)
        throws BridelinException;



	/**
	 * Returns the XML namespace name for this property.
	 *
	 * @return the namespace name
	 */
	public abstract String getNamespaceName();



    /**
     * Returns whether this property is readable via the property APIs.
     *
     * @return <code>true</code> if the property is readable via the
     * 	        property APIs; <code>false</code> otherwise
     */
    public abstract boolean isReadableProperty();



    /**
     * Returns whether this property is writeable via the property APIs.
     *
     * @return <code>true</code> if the property is writeable via the
     * 	        property APIs; <code>false</code> otherwise
     */
    public abstract boolean isWriteableProperty();



	/**
	 * Returns whether this property contains an arbitrary custom property value.
	 *
	 * @return <code>true</code> if the property contains an arbitrary custom
	 *		property value; <code>false</code> if the property contains a
	 *		regular (not arbitrary custom) property value
	 */
	public abstract boolean isCustomProperty();



	/**
	 * Returns the file system entry to which this property is applied.
	 *
	 * @return the file system entry to which this property is applied
	 */
	public abstract FileSystemEntry getFileSystemEntry();

}
