package com.bridelin.storageServer.smb;

import com.bridelin.common.FreshCache;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.TopLevelDirectory;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.ContextFactory;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.FileSystemTopLevelDirectory;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.util.XSSLog;

import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Maps SMB path names to WSSS path names.
 *
 */

public class PathMapper
{

    /**
     * Maps given UNC path to a WFS path.
     *
     * @param p_vs VirtualServer to get path relative to
     * @param p_path UNC path
     * @param p_user UserBase to get context from
     */
    public void map( VirtualServer p_vs, String p_path, UserBase p_user )
    {
        // Maps under a temporary context for p_user. If the context cannot be created, the mapper
        // is left unmapped.
        try
        {
            Context l_context = ContextFactory.create( p_user, new Properties() );
            try
            {
                internalMap( p_vs, p_path, l_context );
            }
            finally
            {
                // The temporary context is rolled back whether or not the mapping completes.
                if ( l_context != null ) l_context.rollbackContext();
            }
        }
        catch ( BridelinException l_xe )
        {
            XSSLog.logException(XSSLog.ADMIN_ERROR, "PathMapper:31", l_xe);
            m_valid = false;
            return;
        }
    }

    /**
     * Maps given UNC path to a WFS path.
     *
     * @param p_vs VirtualServer to get path relative to
     * @param p_path UNC path
     * @param p_context Context to map the path under
     */
    public void map( VirtualServer p_vs, String p_path, Context p_context )
    {
        // The caller owns p_context; it is not rolled back here.
        internalMap( p_vs, p_path, p_context );
    }


    /**
     * Returns true if given path name was mapped.
     *
     * @return boolean
     */
    public boolean isMapped()
    {
        return m_valid;
    }

    /**
     * Returns true if mapped path corresponds
     * to an existing entry and that entry is a directory.
     *
     * @return boolean
     */
    public boolean isMappedDirectory()
    {
        return m_valid && m_mappedEntry instanceof FileSystemDirectory;
    }

    /**
     * Returns true if mapped path corresponds
     * to an existing entry and that entry is a file.
     *
     * @return boolean
     */
    public boolean isMappedFile()
    {
        return m_valid && m_mappedEntry instanceof FileSystemFile;
    }

    /**
     * Returns the name of the mapped entry
     *
     * @return String
     */
    public String getMappedEntryName()
    {
        // Throws NullPointerException when nothing was resolved. After a failed walk it may name a
        // partially matched directory even though isMapped is false.
        return m_mappedEntry.getName();
    }

    /**
     * Returns the mapped entry
     *
     * @return FileSystemEntry
     */
    public FileSystemEntry getMappedEntry()
    {
        return m_mappedEntry;
    }


    private void internalMap( VirtualServer p_vs, String p_path, Context p_context )
    {
        // Cleared first so a failed mapping never reports a previous result.
        m_valid = false;
        m_mappedEntry = null;

        // check for an translated path
        String l_wfsPath = (String) m_cache.get( p_path );
        // A cached value is the entry name from an earlier walk. Otherwise backslashes become
        // slashes, e.g. \Docs\a.txt becomes /Docs/a.txt.
        if ( l_wfsPath == null )
        {
            l_wfsPath = p_path.replace('\\', '/');
        }

        // look it up
        try
        {
            // An exact lookup is tried first; entries found this way are not cached.
            if ((m_mappedEntry = FileSystem.findEntry(p_vs, l_wfsPath, false, p_context)) == null)
            {
                // no exact match.  Fall through for progressive map
            }
            else
            {
                // exact match
                if (XSSLog.m_bAdminTrace) XSSLog.log(XSSLog.ADMIN_TRACE, "PathMapper:110", "Successfully mapped to exact match [" + m_mappedEntry.getName() + "]");
                m_valid = true;
                return;
            }
        }
        catch ( BridelinException l_xe )
        {
            XSSLog.logException(XSSLog.ADMIN_ERROR, "PathMapper:116", l_xe);
            // A lookup error falls through to the case-insensitive walk instead of ending the
            // mapping.
            m_valid = false;
        }

        // Splits the original path, not the cached one, on both separators; empty segments from
        // doubled separators are skipped.
        StringTokenizer l_tokenizer = new StringTokenizer( p_path, "\\/" );

        if ( !l_tokenizer.hasMoreTokens() ) return; // this path has no pieces

        try
        {
            String l_segment = "/" + l_tokenizer.nextToken();
            String l_wildcard = l_segment;
            // Only the listing pattern has '%' changed to '_'; the match below still compares the
            // original segment.
            l_wildcard = l_wildcard.replace('%', '_');
            String l_tlds[] = TopLevelDirectory.getTopLevelDirectories( p_vs, l_wildcard, p_context );

            // do a case insensitive match to find the matching tld
            int i = 0;
            // The first top-level directory equal to the segment, ignoring case, wins; none means
            // unmapped.
            for (; i < l_tlds.length && !l_segment.equalsIgnoreCase(l_tlds[i]); ++i );
            if ( i == l_tlds.length ) return;

            // valid top level directory, make sure it exists
            FileSystemTopLevelDirectory l_tld = FileSystem.findTopLevelDirectoryEntry( p_vs, l_tlds[i], p_context );
            if ( l_tld == null )
            {
                XSSLog.log(XSSLog.ADMIN_ERROR, "PathMapper:52", "Error finding top level directory " + l_tlds[i]);
                return;
            }

            // point root directory
            m_mappedEntry = l_tld.getFileSystemDirectory( false, p_context );


            // Ends when the segments run out or the current entry is not a directory.
            while ( l_tokenizer.hasMoreTokens() && m_mappedEntry instanceof FileSystemDirectory )
            {
                // get a listing of the current directory
                FileSystemEntry[] l_children = ((FileSystemDirectory)m_mappedEntry).getReadableDirectoryContents(false);

                l_segment = l_tokenizer.nextToken();

                // do a case insensitive compare; intermediate segments must match directories
                for ( i = 0; i < l_children.length; ++i )
                {
                    // Compares only the base name, ignoring case. A non-final segment must match a
                    // directory, so the walk never descends into a file. Only readable children
                    // are listed, so others can never match.
                    if ( l_segment.equalsIgnoreCase( FileSystemUtil.getBaseName( l_children[i].getName() ).toUpperCase() )
                        && ( !( l_tokenizer.hasMoreTokens() && !( l_children[i] instanceof FileSystemDirectory )) ) ) break;
                }
                // On failure m_valid stays false, but m_mappedEntry is left at the last matched
                // directory.
                if ( i == l_children.length ) return; // nothing found

                // found a match
                m_mappedEntry = l_children[ i ];
            }

            // if we made it this far then we have a valid mapping
            m_valid = true;
            // Stores the resolved name under the raw path, so the next map of that path succeeds
            // at the exact lookup. The cache is static and shared by all instances.
            m_cache.put( p_path, m_mappedEntry.getName() );
            if (XSSLog.m_bAdminTrace) XSSLog.log(XSSLog.ADMIN_TRACE, "PathMapper:123", "Successfully mapped to [" + m_mappedEntry.getName() + "]");
        }
        catch ( BridelinException l_xe )
        {
            XSSLog.logException(XSSLog.ADMIN_ERROR, "PathMapper:31", l_xe);
            m_valid = false;
            return;
        }
    }


    /** flag indicating whether or not the current path is valid */
    private boolean m_valid = false;

    /** the result of the mapping is stored here */
    private FileSystemEntry m_mappedEntry;

    /** cache used to cache path mappings */
    private static int FIVE_MINUTES_IN_MILLIS = 300000;
    /**
     * Built with 300000 ms, which is five minutes.
     */
    private static FreshCache m_cache = new FreshCache( FIVE_MINUTES_IN_MILLIS );


    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/smb/PathMapper.java,v 42.0 2003/12/05 01:58:34 devuser2 Exp $");
}
