package com.bridelin.common.api;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This abstract class is the definition for all classes which are
 * used as filters to process data as it is being read/written from/to 
 * the storage server.
 *
 */

public abstract class StorageFilter {
	
	/**
	 * getFilterInputStream
	 * Returns a FilterInputStream object that filters the contents of a StorageFile.
	 * @param p_inputStream InputStream for the data which needs to be filtered.
	 * @return FilterInputStream object that supports the retrieval the decoded data
	 */
	public abstract FilterInputStream getFilterInputStream(InputStream p_inputStream) throws PlugInException;

    /**
     * getFilterOutputStream
     * Returns a FilterOutputStream object that filters the contents of a StorageFile.
     * @param p_outputStream OutputStream for the data which needs to be filtered.
     * @return FilterOutputStream object that supports the retrieval the encoded data
     */
    public abstract FilterOutputStream getFilterOutputStream(OutputStream p_outputStream) throws PlugInException;

				/**
    				* equals(Object p_obj)
    				* Compares two StorageFilter objects by class name.
    				**/
				public boolean equals(Object p_storageFilter) {					
    			// Filters are equal when their class names match, regardless of any state they
    			// hold. A null argument is never equal.
    			return p_storageFilter != null && (getClass().getName().equals(p_storageFilter.getClass().getName()));
				}

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/api/StorageFilter.java,v 42.3 2004/07/08 19:28:02 builder4 Exp $"); 
}
