package com.bridelin.storageServer.smb;

import com.starla.smb.info.FileInfo;
import com.starla.smb.server.NetworkFile;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.File;
import com.bridelin.fileSystem.Revision;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.util.XSSLog;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Read-only SMB view of one mapped entry. Create, write and truncate always throw IOException. The
 * revision is opened lazily on the first position, end-of-file, read or seek call. The per-file
 * security context is owned here and rolled back on close.
 */
public class SMBNetworkFile extends NetworkFile
{

    /**
     * <p/>
     * Construct a read only network file for the mapped entry.</p>
     *
     * @param p_ctx           device context
     * @param p_vs            virtual server
     * @param p_localFileName localFileName
     * @param p_remoteName    remoteName
     * @param p_user          user
     */
    public SMBNetworkFile(
        SMBBridelinDeviceContext p_ctx, VirtualServer p_vs,
        String p_localFileName, String p_remoteName, UserBase p_user
    )
        throws BridelinException, IOException
    {
        super(p_remoteName);
        // Mode 0 is passed straight through to setGrantedAccess in init.
        init(p_ctx, p_vs, p_localFileName, p_remoteName, p_user, 0);
    }

    /**
     * <p/>
     * Close the file.</p>
     *
     * @exception  java.io.IOException
     */
    public final void closeFile()
        throws IOException
    {
        if (XSSLog.m_bAdminTrace) XSSLog.log(XSSLog.ADMIN_TRACE,
            "SMBNetworkFile:84",
            new StringBuffer("closeFile [").append(m_file.getName())
                .append("]").toString()
        );

        try
        {
            // With the revision cleared, a later read or seek reopens the latest revision through
            // openFile instead of reusing the old one.
            m_revision = null;
            m_context.rollbackContext();
        }
        catch(BridelinException l_xe)
        {
            // Errors are rethrown as IOException because the NetworkFile methods only declare
            // IOException; the stack trace text goes into the message.
            throw new IOException(l_xe.getStackTraceAsString());
        }
    }

    /**
     * <p/>
     * Return the current file pointer position.</p>
     *
     * @return The current file pointer position.
     * @exception  java.io.IOException The exception description.
     */
    public final long currentPosition()
        throws IOException
    {
        if (XSSLog.m_bAdminTrace) XSSLog.log(XSSLog.ADMIN_TRACE,
            "SMBNetworkFile:103",
            new StringBuffer("currentPosition [").append(m_file.getName())
                .append("] = ").append(m_position).toString()
        );

        // The revision is opened lazily, so asking for the position is enough to open the file.
        if(m_revision == null)
        {
            openFile(false);
        }
        return m_position;
    }

    /**
     * <p/>
     * Flush any buffered data for this file.</p>
     */
    public final void flushFile()
    {
        if (XSSLog.m_bAdminTrace) XSSLog.log(XSSLog.ADMIN_TRACE,
            "SMBNetworkFile:116",
            new StringBuffer("flushFile [").append(m_file.getName())
                .append("]").toString()
        );
    }

    /**
     * <p/>
     * Returns if the file pointer is at the end of file.</p>
     *
     * @return Returns true if the file pointer is at the end of file, else false.
     * @exception  java.io.IOException
     */
    public final boolean isEndOfFile()
        throws IOException
    {
        if (XSSLog.m_bAdminTrace) XSSLog.log(XSSLog.ADMIN_TRACE,
            "SMBNetworkFile:127",
            new StringBuffer("isEndOfFile [").append(m_file.getName())
                .append("]").toString()
        );

        if(m_revision == null)
        {
            openFile(false);
        }

        // Uses exact equality with the open revision's size; seekFile never moves past that size.
        return (m_position == getSize());
    }

    /**
     * <p/>
     * Open the latest revision of the file for reading.</p>
     *
     * @param   p_create         If true then create a new file else open an existing one.
     * @exception               java.io.IOException if creation is requested, the file is already open or the revision cannot be read.
     */
    public void openFile(boolean p_create)
        throws IOException
    {
        if (XSSLog.m_bAdminTrace) XSSLog.log(XSSLog.ADMIN_TRACE,
            "SMBNetworkFile:151",
            new StringBuffer("openFile [").append(m_file.getName())
                .append("]").toString()
        );

        if (p_create)
        {
            throw new IOException("Unable to create file");
        }

        // Callers check m_revision before calling, so a second open only happens when openFile is
        // called directly.
        if(m_revision != null)
        {
            throw new IOException("File already open");
        }

        try
        {
            // Entries that are not a File leave m_revision null. Reads then return zero bytes, and
            // getSize falls back to the entry size.
            if(m_file instanceof File &&
                m_revision == null)
            {
                m_revision = ((File)m_file).getRevision(
                    -1);
            }
        }
        catch(BridelinException l_xe)
        {
            throw new IOException(l_xe.getStackTraceAsString());
        }
    }

    protected void openFileForWrite()
        throws IOException
    {
        if (XSSLog.m_bAdminTrace) XSSLog.log(XSSLog.ADMIN_TRACE,
            "SMBNetworkFile:175",
            new StringBuffer("openFileForWrite [").append(m_file.getName())
                .append("]").toString()
        );
        throw new IOException("Unable to open file for write");
    }

    /**
     * <p/>
     * Read a block of data from the file, returns the actual number of bytes read.</p>
     *
     * @param buf      The buffer of bytes to read the data into.
     * @param len      The number of bytes to read.
     * @param arrayPos The position in the byte buffer to place the data.
     * @param filePos  The offset in the file to read the data.
     * @return         Returns the actual number of bytes read
     * @exception      java.io.IOException Thrown if there is an error reading the data.
     */
    public final int readFile(byte[] buf, int len, int arrayPos, long filePos)
        throws IOException
    {
        if (XSSLog.m_bAdminTrace) XSSLog.log(XSSLog.ADMIN_TRACE,
            "SMBNetworkFile:194",
            new StringBuffer("readFile len=").append(len)
                .append(" arraypos=").append(arrayPos)
                .append(" filepos=").append(filePos).toString()
        );

        if(m_revision == null)
        {
            openFile(false);
        }

        // Stays 0 when no revision could be opened, so the read reports 0 bytes and the position
        // becomes filePos.
        long l_readLength = 0L;

        if(m_revision != null)
        {
            l_readLength = len;
            int bufLength = buf.length;

            long l_size = getSize();

            // do not read past the end of the file
            if ((filePos + len) > l_size)
            {
                // Clamps the read to the end of the revision. For example, size 100, filePos 90
                // and len 20 read 10 bytes; a read starting past the end reads 0 bytes.
                l_readLength = Math.max(0L, l_size - filePos);
            }            
     
            // XXX may not be an int
            ByteArrayOutputStream l_stream =
                new ByteArrayOutputStream((int) l_readLength);

            if (l_readLength > 0) try
            {
                m_revision.getBytes(
                    l_stream, filePos, l_readLength, false, false, true,
                    false);
            }
            catch(BridelinException l_xe)
            {
                throw new IOException(l_xe.getStackTraceAsString());
            }

            // The caller's buffer must hold l_readLength bytes from arrayPos. Otherwise
            // System.arraycopy throws IndexOutOfBoundsException.
            System.arraycopy(
                l_stream.toByteArray(), 
                0,
                buf,
                arrayPos,
                (int) l_readLength);
        }

        // The position is absolute, not added to the previous one. Reading 10 bytes at filePos 90
        // leaves it at 100, which isEndOfFile reports as the end for a 100-byte file.
        m_position = filePos + l_readLength;

        if (XSSLog.m_bAdminTrace) XSSLog.log(XSSLog.ADMIN_TRACE,
            "SMBNetworkFile:222", new StringBuffer("readFile [").
                append(m_file.getName()).append("] read length ").
                append(l_readLength).append(", newPos=").
                append(m_position).toString());

        return (int)l_readLength;
    }

    /**
     * <p/>
     * Seek to a new file position.</p>
     *
     * @param pos        The file position.
     * @param typ        The file seek type, relative to start, end or current position.
     * @return           The new file position.
     * @exception        java.io.IOException
     */
    public final long seekFile(long pos, int typ)
        throws IOException
    {
        if (XSSLog.m_bAdminTrace) XSSLog.log(XSSLog.ADMIN_TRACE,
            "SMBNetworkFile:237",
            new StringBuffer("seekFile [").append(m_file.getName())
                .append("] pos=").append(pos).append(", type=")
                .append(typ).toString()
        );

        // Opens first so getSize reports the revision's size, not the entry size.
        if(m_revision == null)
        {
            openFile(false);
        }
        
        long l_currentLength = getSize();

        if (XSSLog.m_bAdminTrace) XSSLog.log(XSSLog.ADMIN_TRACE,
            "SMBNetworkFile:238", new StringBuffer("seekFile curlen=[").
                append(l_currentLength).append("] curpos=[").
                append(m_position).append("], pos=[").append(pos).
                append("]").toString());

        // Types 0, 1 and 2 are start, current and end. A target outside 0..size, or any other
        // type, leaves the position unchanged without an error.
        switch(typ)
        {
            // relative to the start of the file
            case 0:
            {
                if(pos <= l_currentLength &&
                    pos >= 0)
                {
                    m_position = pos;
                }
                break;
            }
            // relative to the current position
            case 1:
            {
                // Position 40 with pos -50 gives -10 and is ignored. Position 40 with pos 10 gives
                // 50 and is accepted if the size is at least 50.
                if(currentPosition() + pos >= 0 &&
                    currentPosition() + pos <= l_currentLength)
                {
                    m_position = m_position + pos;
                }
                break;
            }
            // relative to the end of the file
            case 2:
            {
                // Only zero or negative offsets pass. With size 100, pos -30 moves to 70, and pos
                // 5 is ignored.
                if (l_currentLength + pos >= 0 &&
                    l_currentLength + pos <= l_currentLength)
                {
                    m_position = l_currentLength + pos;
                }
                break;
            }
        }

        // Returns the resulting position, which is the old one when the seek was rejected.
        return currentPosition();
    }

    /**
     * <p/>
     * Truncate the file to a new size.</p>
     *
     * @param siz        The size to truncate the file to.
     * @exception        java.io.IOException
     */
    public final void truncateFile(long siz)
        throws IOException
    {
        if (XSSLog.m_bAdminTrace) XSSLog.log(XSSLog.ADMIN_TRACE,
            "SMBNetworkFile:285",
            new StringBuffer("truncateFile [")
                .append(m_file.getName()).append("]").toString()
        );

        throw new IOException("Unable to truncate file");
    }

    /**
     * <p/>
     * Writes a block of data to the file.</p>
     *
     * @param buf        The buffer of data to write.
     * @param len        The length of data to write.
     * @param pos        The offset within the buffer to write the data.
     * @param offset     The offset within in the file to write the data.
     * @exception        java.io.IOException
     */
    public final void writeFile(byte[] buf, int len, int pos, long offset)
        throws IOException
    {
        if (XSSLog.m_bAdminTrace) XSSLog.log(XSSLog.ADMIN_TRACE,
            "SMBNetworkFile:302",
            new StringBuffer("writeFile [").append(m_file.getName())
                .append("]").toString()
        );

        throw new IOException("Unable to write to file");
    }

    /**
     * <p/>
     * Complete object construction</p>
     *
     * @param  p_localFileName localFileName
     * @param  p_remoteName    remoteName
     * @param  p_user          user
     * @param  p_mode          open mode
     * @exception               BridelinException, FileNotFoundException
     */
    private void init(
        SMBBridelinDeviceContext p_ctx, VirtualServer p_vs,
        String p_localFileName, String p_remoteName, UserBase p_user,
        int p_mode
    ) throws BridelinException, FileNotFoundException
    {
        FileSystemEntry l_file = null;
        ContextImpl l_context = null;
        FileInfo l_info = null;
        PathMapper l_pm;

        try
        {
            // create the context
            l_context = (ContextImpl) com.bridelin.security.api.ContextFactory.create(p_user,
                                                        new java.util.Properties());

            // Map the device path to a Bridelin path etc.
            l_pm = new PathMapper();
            l_pm.map(p_vs, p_localFileName, l_context);

            if (!l_pm.isMapped())
            {
                // An unmapped path fails before any field is set. The finally block rolls back the
                // context.
                throw new FileNotFoundException();
            }

            l_file = l_pm.getMappedEntry();

            // Set the network file details from the file information
            l_info = SMBFileInfoUtil.newFileInfo(p_ctx, l_file);

            setAttributes(l_info.getFileAttributes());

            if(l_info.hasCreationDateTime())
            {
                setCreationDate(l_info.getCreationDateTime());
            }

            setFileId(l_info.getFileId());
            setFileSize(l_info.getSize());
            setFullName(l_info.getPath());
            setName(l_info.getFileName());
            // Granted access is whatever mode the caller passed; the public constructor always
            // passes 0.
            setGrantedAccess(p_mode);

            if(l_info.hasModifyDateTime())
            {
                setModifyDate(l_info.getModifyDateTime());
            }

            // Assigned only after every setter above succeeded, so a failure part-way never leaves
            // a half-owned context.
            m_context = l_context;
            m_file = l_file;
            // null out l_context so it is not rolled back
            l_context = null;

            if (XSSLog.m_bAdminTrace)
            {
                XSSLog.log(XSSLog.ADMIN_TRACE,
                   "SMBNetworkFile:349",
                   new StringBuffer("constructor: fullname=[").
                   append(getFullName()).append("], ").
                   append("name=[").append(getName()).
                   append("], ").append("localname=[").
                   append(l_file.getName()).append("]").toString());
            }
        }
        finally
        {
            if(l_context != null)
            {
                l_context.rollbackContext();
            }
        }
    }

    /**
     * Returns the size of the file from the correct revision
     */
    private long getSize()
        throws IOException
    {
        long l_size = 0;

        try
        {
            // Before the file is opened the size comes from the entry; afterwards it comes from
            // the opened revision.
            if(m_revision != null)
            {
                l_size = m_revision.getSize();
            }
            else
            {
                l_size = m_file.getEntrySize();
            }
        }
        catch(BridelinException l_xe)
        {
            throw new IOException(l_xe.getStackTraceAsString());
        }
            
        return l_size;    
    }

    /**
     * Absolute byte offset, kept within 0..size by seekFile and set to the end of the last read by
     * readFile.
     */
    private long             m_position = 0L;
    private FileSystemEntry  m_file;
    private ContextImpl      m_context;
    private Revision         m_revision;
    /** 
    * FileSystem CVS Identification.
    */
    private static final String RCSVersion = ClassVersionCache.addClass(
        "$Header: /usr/cvs/wfs42/com/bridelin/storageServer/smb/SMBNetworkFile.java,v 42.0 2003/12/05 01:58:34 devuser Exp $");

}
