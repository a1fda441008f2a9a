package com.bridelin.storageServer.smb;

import com.starla.smb.server.SMBSrvFileInfo;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.Directory;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.ContextFactory;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * <p/>
 * Maintains details of a search in progress, such as state and files found to date.</p>
 *
 */
public class SMBSearchContext extends com.starla.smb.server.SearchContext
{
    /**
     * <p/>
     * Construct a search context with the user context from the request.</p>
     *
     * @param m_user The user for this search context.
     * @param p_devctx The device this search context was created against.
     */
    protected SMBSearchContext(com.bridelin.security.api.UserBase m_user, SMBBridelinDeviceContext p_devctx)
    {
        // If context creation fails, the error is only logged and m_context stays null; later path
        // mapping receives that null context.
        ContextImpl l_context = null;

        try
        {
            l_context = (ContextImpl)
                ContextFactory.create(m_user, new java.util.Properties());
        }
        catch(com.bridelin.common.api.BridelinException l_xe)
        {
            XSSLog.logException(XSSLog.ADMIN_ERROR,
                "SMBSearchContext:680", "Failed to create context", l_xe);
        }

        m_context = l_context;
        m_devctx = p_devctx;
    }

    /**
     * <p/>
     * Gets the resume id.  Used by the stateable search context classes.</p>
     *
     * @return Implementation defined resume id.
     */
    public int getResumeId()
    {
        // The resume id is the index of the next list entry to be returned.
        return m_idx;
    }

    /**
     * <p/>
     * Determines if the search is active.</p>
     *
     * @return Returns true if the server is still active, otherwise returns false.
     */
    public boolean hasMoreFiles()
    {
           // if there is only one match for the search, and it has been retrieved,
        // return false.
        if (m_single && (m_idx > 0))
        {
            // A single match is handed out once; nextFileInfo or nextFileName moves m_idx to 1.
            return false;
        }

        // if we have a file list, and we are at the end of it, return false.
        if ((m_list != null) &&
            (m_idx >= m_list.length))
        {
            return false;
        }

        // With no list and no single match this still returns true, and nextFileInfo then returns
        // false.
        return true;
    }

    /**
     * <p/>
     * Initialize the search context with details of the search.</p>
     *
     * <p>Separate the request/device host details from the path.  If a single file has been requested then save the
     * file details, else read the directory based on the search path.</p>
     *
     * @param p_vs The virtual server to search.
     * @param path The search path for the search.
     * @param attr File/directory attributes to match in a directory search.
     * @exception java.io.FileNotFoundException Thrown if check call is failed.
     * @exception com.bridelin.common.api.BridelinException   Thrown if check call is failed.
     */
    public final void initSearch(com.bridelin.common.api.VirtualServer p_vs, String path,
                                 int attr)
        throws java.io.FileNotFoundException, com.bridelin.common.api.BridelinException
    {
        // save the attributes passed in on the init
        m_attr = attr;

        // break the path out into the device id, the file patten.
        String[] pathStr = com.starla.smb.server.FileName.splitPath(path, BRIDELIN_SEPARATOR);

        if (XSSLog.m_bAdminTrace) XSSLog.log(XSSLog.ADMIN_TRACE,
            "SMBSearchContext:106",
            new StringBuffer("initSearch path=[").append(path)
                .append("]").toString()
        );

        /**
         * If the the file pattern is not null store the filespec in the base
         * search class.
         */
        if (pathStr[1] != null)
        {
            setSearchString(pathStr[1]);
        }

        // create a path mapper
        PathMapper l_pm = new PathMapper();

        /**
         * If there is no wildcard, this is a single file search
         */
        if (pathStr[1] != null && !com.starla.util.WildCard.containsWildcards(pathStr[1]))
        {
            // map the name to a fileSystem path
            setSingleFileSearch(true);
            // The pattern has no wildcard, so it is joined back onto the directory part and mapped
            // as one path.
            l_pm.map(p_vs, new StringBuffer().append(pathStr[0])
                  .append(BRIDELIN_SEPARATOR).append(pathStr[1])
                  .toString(),
                  m_context);
            if (!l_pm.isMapped())
            {
                // Unlike the wildcard branch, an unmapped single name fails at once.
                throw new FileNotFoundException(path);
            }
            m_root = l_pm.getMappedEntry();
        }
        else // perform a multiple file search
        {
            // The root of the file to map to
            String l_root = pathStr[0];

            /**
             * Convert the windows backward slashes to forward slashes for Bridelin
             */
            String l_bridelinPath = l_root.replace('\\', BRIDELIN_SEPARATOR);

            /**
             * If the root ends with a ':' i.e. 'c:', append a File.separator to it
             */
            if (l_root.endsWith(":"))
            {
                l_root = new StringBuffer(l_root).append(File.separator).toString();
            }

            // map the name to a fileSystem path
            l_pm.map(p_vs, l_bridelinPath, m_context);

            // An unmapped root is not an error here; isValidSearch reports false instead.
            m_root = l_pm.isMapped() ? l_pm.getMappedEntry() : null;

            /**
             * If the mapped entry is a directory, get the directory contents
             * unless no file pattern was given
             */
            if (l_pm.isMappedDirectory())
            {
                // A directory with no pattern is reported as one entry, the directory itself.
                if(pathStr[1] == null)
                {
                    setSingleFileSearch(true);
                }
                else
                {
                    // Only readable entries are listed. A null result fails, while an empty array
                    // gives a search with no files.
                    m_list = (((FileSystemDirectory)m_root).
                        getReadableDirectoryContents(false));

                    // if we have no matches, throw a filenotfound
                    if (m_list == null)
                    {
                        throw new FileNotFoundException(path);
                    }
                    setSingleFileSearch(false);
                }
            }

        }

        // Reset so every initSearch starts from the first entry.
        m_idx = 0;
    }

    /**
      * <p/>
      * Determine if the file entry is a filesystem directory.</p>
      *
     * @param p_file DirectoryEntry
     * @return           true if this is a directory entry, else false.
     */
    protected final boolean isDirectory(DirectoryEntry p_file)
    {
        if (p_file == null)
        {
            return false;
        }

        if (p_file instanceof Directory)
        {
            return true;
        }
        return false;
    }

    /**
     * <p/>
     * If there is no wildcard in the search, we have a single file to search for.</p>
     *
     * @return boolean     true if there is no wildcard in the search
     */
    protected final boolean isSingleFileSearch()
    {
        return m_single;
    }

    /**
     * <p/>
     * Determines if this is a valid search i.e. directory exists and/or filename is valid.</p>
     *
     * @return boolean True if valid, false if not.
     */
    public final boolean isValidSearch()
    {
        return (m_root != null);
    }

    /**
     * <p/>
     * Fill in the passed sfi structure from the next matching file record.</p>
     *
    * @param  p_info the file information to fill in
     * @return True if the searchInfo is valid, otherwise false.
     */
    public boolean nextFileInfo(SMBSrvFileInfo p_info)
    {
        if (XSSLog.m_bAdminTrace) XSSLog.log(XSSLog.ADMIN_TRACE,
            "SMBSearchContext:221", "nextFileInfo");

        boolean infoValid = false;

        // single file search
        if (isSingleFileSearch())
        {
            // Returns the mapped entry once. m_idx becomes 1, which hasMoreFiles and restartAt
            // rely on.
            if (m_idx == 0)
            {
                // increment the index
                m_idx++;
                // populate the file info from the mapped file system entry
                SMBFileInfoUtil.populate(m_devctx, m_root, p_info);
                infoValid = true;
            }
        }
        else if (m_list != null && m_idx < m_list.length) {

            // get the next match

            // loop variable
            boolean l_foundMatch = false;

            // A directory matches if the search attributes include directories;
            // a regular file always matches. Either must also match the search pattern.
            DirectoryEntry l_curFile = (DirectoryEntry)m_list[m_idx++];

            // loop until a match is found
            while(!l_foundMatch && l_curFile != null)
            {
                // Entries that match neither test are skipped. m_idx ends one past the entry
                // returned.
                boolean l_nameMatches = matchesSearch(l_curFile);
                if(l_nameMatches && com.starla.smb.FileAttribute.hasAttribute(m_attr,
                    SMBFileInfoUtil.ATTR_DIRECTORY) &&
                    isDirectory(l_curFile))
                {
                    l_foundMatch = true;
                }
                else if(l_nameMatches && l_curFile instanceof com.bridelin.fileSystem.File)
                {
                    l_foundMatch = true;
                }
                else if (m_idx < m_list.length)
                {
                    l_curFile = (DirectoryEntry)m_list[m_idx++];
                }
                else
                {
                    l_curFile = null;
                }
            }

            // Null means the list ran out without a match; p_info is left untouched and false is
            // returned.
            if(l_curFile != null)
            {
                // if an active file is found, populate the file info from the file system entry
                SMBFileInfoUtil.populate(m_devctx, l_curFile, p_info);
                infoValid = true;
            }
        }

        if (infoValid && p_info != null && XSSLog.m_bAdminTrace) XSSLog.log(XSSLog.ADMIN_TRACE,
            "SMBSearchContext:324", new StringBuffer("info=[").
                append(p_info.toString()).append("]").toString());

        return infoValid;
    }

    /**
     * <p/>
     * Return the file name from the next matching record for the current search.</p>
     *
     * @return The file name from the next matching record for the current search.
     */
    public String nextFileName()
    {
        // return the next match
        boolean l_dir = (m_root != null && m_root instanceof FileSystemDirectory);

        // A non-directory root gives its own base name once, then null; a null root gives null.
        if(!l_dir)
        {
            if(m_idx == 0 && m_root != null)
            {
                m_idx++;
                return ServletUtil.getBaseName(m_root.getName());
            }
            else
            {
                return null;
            }
        }
        // Directory names that match the search pattern are returned in list order, with no
        // attribute filter.
        while(m_list != null && m_idx < m_list.length)
        {
            if (matchesSearch(m_list[m_idx++]))
            {
                return ServletUtil.getBaseName(m_list[m_idx - 1].getName());
            }
        }
        return null;
    }

    /**
     * <p/>
     * Determines if the entry's name matches the search pattern, in any case: '*' stands for any
     * characters, '?' for one, and "*.*" for every name.</p>
     *
     * @param p_entry The entry to check.
     * @return boolean True if the name matches or there is no pattern, otherwise false.
     */
    private boolean matchesSearch(FileSystemEntry p_entry)
    {
        String l_pattern = getSearchString();
        if (l_pattern == null || l_pattern.equals("*.*"))
        {
            return true;
        }
        StringBuffer l_regex = new StringBuffer();
        for (int i = 0; i < l_pattern.length(); i++)
        {
            char l_char = l_pattern.charAt(i);
            l_regex.append(l_char == '*' ? ".*" : l_char == '?' ? "." : java.util.regex.Pattern.quote(String.valueOf(l_char)));
        }
        return java.util.regex.Pattern.compile(l_regex.toString(),
            java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.UNICODE_CASE)
            .matcher(ServletUtil.getBaseName(p_entry.getName())).matches();
    }

    /**
     * <p/>
     * Checks if the search can be restarted at the requested point.</p>
     *
     * @param resumeId Restart id.
     * @return boolean True if the search can be restarted, otherwise false.
     */
    public boolean restartAt(int resumeId)
    {   
        // An id equal to the list length is rejected, because it points past the last entry.
        if (m_list != null && resumeId < m_list.length)
        {
            m_idx = resumeId;
            return true;
        }
        return false;
    }

    /**
     * <p/>
     * Checks if the search can be restarted at the requested point.</p>
     *
     * @param info File information where to restart the search.
     * @return boolean True if the search can be restarted, otherwise false.
     */
    public boolean restartAt(SMBSrvFileInfo info)
    {
        // check the search can be restarted to that point
        boolean restartOK = false;

        // m_idx is one past the last entry returned, step back to it
        m_idx--;

        // m_list will be null if this is a single file search
        if (m_list != null) // multiple file search
        {
            // Walks back from the last returned entry down to index 0, so the first list
            // entry is compared too. In a single file search m_idx drops from 1 to 0, and the
            // entry is handed out again.
            while (m_idx >= 0 && !restartOK)
            {
                // get the entry at the current idx into m_list and
                // see if the name matches

                if (ServletUtil.getBaseName(m_list[m_idx].getName()).
                    equals(info.getFileName()))
                {
                    // m_idx now points at the matching entry, so the next nextFileInfo returns
                    // that entry again.
                    restartOK = true;
                }
                else
                {
                    m_idx--;
                }
            }
        }

        if (m_idx < 0)
        {
            m_idx = 0;
        }

        return restartOK;
    }

    /**
     * <p/>
     * Sets single file match.</p>
     *
     * @param single, true if the search matches a single file.
     */
    protected final void setSingleFileSearch(boolean single)
    {
        m_single = single;
    }
    
    private FileSystemEntry      m_root;
    private FileSystemEntry[]    m_list;
    /**
     * Index into m_list of the next entry to examine. In a single file search it is 0 before the
     * entry is returned and 1 after.
     */
    private int                  m_idx;
    private int                  m_attr;
    private boolean              m_single;
    private ContextImpl          m_context;
    private SMBBridelinDeviceContext m_devctx;

    /**
     * Used both to split the incoming path and to join it back for mapping.
     */
    private static final char BRIDELIN_SEPARATOR = '/';

    /** 
    * FileSystem CVS Identification.
    */
    private static final String RCSVersion = ClassVersionCache.addClass(
        "$Header: /usr/cvs/wfs42/com/bridelin/storageServer/smb/SMBSearchContext.java,v 42.0 2003/12/05 01:58:34 devuser Exp $");
}
