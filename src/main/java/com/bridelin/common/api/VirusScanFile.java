package com.bridelin.common.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A File implementation that wraps a StorageFilter.  The primary purpose
 * of this class is so that scanners can make copies of content that they
 * are scanning for viruses when that content is stored filtered in the
 * system, as well as creating unfiltered copies.
 */

public class VirusScanFile extends File
{
    /**
     * Constructor with a path and storage filter to apply to the file.
     * @param p_path file path
     * @param p_storageFilter storage filter to apply to the file
     */
    public VirusScanFile( String p_path, StorageFilter p_storageFilter )
    {
        super( p_path );
        // May be null. makeFilteredCopy then copies the bytes unchanged.
        m_storageFilter = p_storageFilter;
    }

    /**
     * Constructor with a parent and child with storage filter to apply to the file.
     * @param p_parent parent
     * @param p_child child name
     * @param p_storageFilter storage filter to apply to the file
     */
    public VirusScanFile( File p_parent, String p_child, StorageFilter p_storageFilter )
    {
        super( p_parent, p_child );
        m_storageFilter = p_storageFilter;
    }


    /**
     * Return the storage filter on this file.
     * @return storage filter for this file
     */
    public StorageFilter getStorageFilter()
    {
        return m_storageFilter;
    }


    /**
     * Make an unfiltered byte copy of this file, keeping the same storage filter.
     */
    public VirusScanFile makeCopy( File p_parentForCopy, String p_copyName )
        throws PlugInException
    {
        try
        {
            // Copies the stored bytes as they are, without the filter. The copy gets the same
            // filter, so it is read the same way as this file. Any IOException, including one from
            // closing the input, becomes a PlugInException.
            FileInputStream l_in = null;
            VirusScanFile l_copy = null;
            try
            {
                l_in = new FileInputStream( this );
                l_copy = copyFromInputStream( l_in, p_parentForCopy, p_copyName, getStorageFilter() );
            }
            finally
            {
                if ( l_in != null )
                {
                    l_in.close();
                }
            }
            return l_copy;
        }
        catch ( IOException l_ioe )
        {
            throw new PlugInException( "VirusScanFile:68 - Error making a copy of " + getName(), l_ioe );
        }
    }

    /**
     * Make a new filtered copy in the system.  Throws an exception if it fails.
     * @param p_parentForCopy parent for the File instance for the copy
     * @param p_copyName name for the File instance for the copy
     * @return file created for the copy of this file
     * @precon p_parentForCopy != null, p_copyName != null
     */
    public VirusScanFile makeFilteredCopy( File p_parentForCopy, String p_copyName )
        throws PlugInException
    {
        try
        {
            InputStream l_in = null;
            FileInputStream l_originalIn = null;
            VirusScanFile l_copy = null;
            try
            {
                // Reads through the filter's input stream when there is one, so the copy holds the
                // filtered content. The copy carries no filter.
                l_originalIn = new FileInputStream( this );

                StorageFilter l_storageFilter = getStorageFilter();
                if( l_storageFilter != null )
                {
                    l_in = l_storageFilter.getFilterInputStream( l_originalIn );
                }
                else
                {
                    l_in = l_originalIn;
                }

                l_copy = copyFromInputStream( l_in, p_parentForCopy, p_copyName, null );
            }
            finally
            {
                if ( l_in != null )
                {
                    l_in.close();
                }
                else if ( l_originalIn != null )
                {
                    l_originalIn.close();
                }
            }
            return l_copy;
        }
        catch ( IOException l_ioe )
        {
            throw new PlugInException( "VirusScanFile:91 - Error making a filtered copy of " + getName(), l_ioe );
        }
    }


    /**
     * The caller owns and closes p_in. Only the output stream is closed here. An existing file of
     * that name is overwritten, and a failed copy leaves a partial file behind.
     */
    private VirusScanFile copyFromInputStream( InputStream p_in,
                                               File p_parent,
                                               String p_name,
                                               StorageFilter p_filter )
        throws IOException
    {
        VirusScanFile l_newFile = null;
        FileOutputStream l_outStream = null;
        try
        {
            l_newFile = new VirusScanFile( p_parent, p_name, p_filter );
            l_outStream = new FileOutputStream( l_newFile );
            byte[] l_buffer = new byte[4096];
            // Writes exactly the count read each time, so a short last read adds no stale buffer
            // bytes.
            for ( int read ; (read = p_in.read( l_buffer )) != -1 ; )
            {
                l_outStream.write( l_buffer, 0, read );
            }
            l_outStream.flush();
            return l_newFile;
        }
        finally
        {
            if ( l_outStream != null )
            {
                l_outStream.close();
            }
        }
    }


    private StorageFilter m_storageFilter;
}
