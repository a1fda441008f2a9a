package com.bridelin.fileSystem.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemEntryReadEvent;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.util.XSSLog;

/**
 * The event generated when a FileSystem entry is read.
 */
public class FileSystemEntryReadEventImpl 
extends FileSystemAsynchronousEntryEventImpl
implements FileSystemEntryReadEvent
{
	private int m_version;
	private long m_size;

    /**
     * @param p_source the FileSystem entry that was read
     * @param p_version the version of the file to read
     */
	public FileSystemEntryReadEventImpl(FileSystemEntry p_source, int p_version)
    {
		super(p_source);
		m_version = p_version;
		// Size stays 0 for entries that are not files and when the lookup below fails, so a 0
		// cannot tell an empty version from a failure.
		m_size = 0;
		if( p_source instanceof FileSystemFile )
		{
			FileSystemFile l_file = (FileSystemFile)p_source;
			try
			{
				// Targets p_version on the source file itself before asking its size, so the size
				// read next refers to that version.
				l_file.setFileVersionTarget( p_version );
            	m_size = l_file.getSizeOfFileVersion();
			}
			catch( BridelinException l_xe )
			{
				// Failures are logged at level 7 and swallowed; the event is still built with size
				// 0.
				XSSLog.log( XSSLog.EVENT_ERROR, "FileSystemEntryReadEventImpl:10", l_xe.toString() );
			}
		}
    }
    
    /**
     * @return the size of the version read.  Only applies to file versions.
     */ 
    public long getSize()
    {
		return m_size;
    }
    
    /**
     * @return the version read;
     */ 
    public int getVersion()
    {
		return m_version;
    }
    
    /**
     * RCS version info
     */
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/events/FileSystemEntryReadEventImpl.java,v 42.1 2003/12/13 00:05:58 jdoe Exp $");
    
}
