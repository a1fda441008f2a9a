package com.bridelin.storageServer.admin.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.Directory;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.DuplicateEntryException;
import com.bridelin.storageServer.api.NoSuchParentDirectoryException;
import com.bridelin.storageServer.api.QuotaExceededException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.MessageBundleImpl;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.util.output.CharsetPrintWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletContext;

/**
 * The <code>ContentMigration</code> recursively copies all files and folders from a directory of a client operating system's file system into an existing CMS directory.  A folder is created before the 
 * files it contain.  After the contents of a folder have been migrated, the last modified time of the corresponding CMS folder 
 * is set back to the value it had before the migration of its contents.
 * <p>
 * Log messages, including the errors encountered during the migration process and a report of the total number of errors, are written to the log stream or log file given to the constructor.
 * <p>
 * Each failed attempt of a file creation is logged, and includes a brief explanation why such an error occurred.
 */
public class ContentMigration
	{
	 
	/**
	 * Sets the last modified time of each migrated entry to the last modified time of its source.
	 */  
	public static final int KEEPLASTMODIFIED = 0;
	/**
	 * Leaves the last modified time of each migrated entry at the time it was created.
	 */ 
	public static final int CHANGELASTMODIFIEDTOCURRENT = 1;
	/**
	 * Sets the last modified time of each migrated entry to the time given to the constructor.
	 */ 
	public static final int SETLASTMODIFIEDTOCONSTANT = 2;  

	/**
	 * Creates a <code>ContentMigration</code> object with the specified parameters and ensures that both client
	 * operating system directory and the CMS directory exist.
	 * 
	 * @param p_source The name of the client operating system directory whose contents are copied.
	 * 
	 * @param p_dest The full path of an existing CMS directory into which files from the client operating system are copied.
	 * 
	 * @param p_logMessageOut The OutputStream to which log messages are written.  If a null value is specified, logging 
	 *                        messages are not written to any stream.
	 *
	 * @throws BridelinException NoSuchParentDirectoryException if the source or destination directory does not exist.
	 * @see OutputStream
	 */
	public ContentMigration (String p_source, String p_dest, OutputStream p_logMessageOut, VirtualServer p_virtualServer, Context p_context, ServletContext p_servletContext,
		int p_lastModifiedFlag,long p_lastModifiedTime, boolean p_overWrite) throws BridelinException
		{
		// Both constructors set the same fields. They differ only in where the log goes and in
		// whether this object owns the log writer.
		m_source = p_source;
		m_dest   = p_dest;
		m_sourceDirectory = new File(m_source);
		m_context = p_context;
		m_virtualServer = p_virtualServer;	
		m_servletContext = p_servletContext;
		m_lastModifiedTime = p_lastModifiedTime;
		m_lastModifiedFlag = p_lastModifiedFlag;
		m_overWrite = p_overWrite;
		// With no stream, every logEvent call is dropped and no errors are recorded, so
		// reportNumErrors returns 0.
		m_logOut = (p_logMessageOut == null?null:new CharsetPrintWriter(p_logMessageOut));
		// The caller owns the stream, so migrateTree only flushes it and never closes it.
		m_closeLogOut = false;
		m_messageBundle = MessageBundleImpl.getDefaultAdminMessageBundle();
		if(!m_sourceDirectory.isDirectory()) {
			logEvent(ERROR,m_messageBundle.getString("CONTENTMIGRATION_SOURCE_NOT_DIR"));
			throw new NoSuchParentDirectoryException("Source Directory not Found",p_context);
			}
		m_destDirectory = (Directory)DirectoryEntry.find(p_virtualServer,p_dest,true,(ContextImpl)p_context);
			if(m_destDirectory == null) {
				logEvent(ERROR,m_messageBundle.getString("CONTENTMIGRATION_NO_DEST"));
				throw new NoSuchParentDirectoryException("Destination Directory not Found",p_context);
				}
		}
	
	/**
	 * Creates a <code>ContentMigration</code> object with the specified parameters and ensures that both client
	 * operating system directory and the CMS directory exist.
	 * 
	 * @param p_source The name of the client operating system directory whose contents are copied.
	 * 
	 * @param p_dest The full path of an existing CMS directory into which files from the client operating system are copied.
	 * 
	 * @param p_logFile The full path to the log file which is appended to when this method is called.
	 * @throws StorageServerException if the log file cannot be opened.
	 * @throws NoSuchParentDirectoryException if the source or destination directory does not exist.
	 */
	public ContentMigration (String p_source, String p_dest, String p_logFile, VirtualServer p_virtualServer, Context p_context, ServletContext p_servletContext,
		int p_lastModifiedFlag,long p_lastModifiedTime, boolean p_overWrite) throws StorageServerException, NoSuchParentDirectoryException	
	{
		
		m_source = p_source;
		m_dest   = p_dest;
		m_sourceDirectory = new File(m_source);
		m_context = p_context;
		m_virtualServer = p_virtualServer;
		m_servletContext = p_servletContext;
		m_lastModifiedTime = p_lastModifiedTime;
		m_lastModifiedFlag = p_lastModifiedFlag;
		m_overWrite = p_overWrite;
		m_messageBundle = MessageBundleImpl.getDefaultAdminMessageBundle();
		try
			{
			// The log file is opened in append mode, so repeated migrations add to one file.
			m_logOut = new CharsetPrintWriter(new FileOutputStream(p_logFile,true));
			// This writer wraps a stream opened here, so migrateTree closes it when it finishes.
			m_closeLogOut = true; 
			}
		catch(FileNotFoundException l_fnfe)
			{
			throw new StorageServerException("ContentMigration:64, Log file not found",l_fnfe,m_context);
			}
		
		// The log file is already open at this point, so a missing source is written to it before
		// the exception is thrown.
		if(!m_sourceDirectory.isDirectory()) {
			logEvent(ERROR,m_messageBundle.getString("CONTENTMIGRATION_SOURCE_NOT_DIR"));
			m_logOut.close();
			throw new NoSuchParentDirectoryException("Source Directory not Found",p_context);
			}
		m_destDirectory = (Directory)DirectoryEntry.find(p_virtualServer,p_dest,true,(com.bridelin.security.ContextImpl)p_context);
			if(m_destDirectory == null) {
				logEvent(ERROR,m_messageBundle.getString("CONTENTMIGRATION_NO_DEST"));
				m_logOut.close();
				throw new NoSuchParentDirectoryException("Destination Directory not Found",p_context);
				}
	}
	
	
	/**
	 * Migrates the contents of the specified directory to the repository
	 * @throws StorageServerException if the error report cannot be written.
	 */
	public void migrateTree() throws StorageServerException
		{
		try
			{
			// The finally block flushes, and closes if owned, the log even when migration throws.
			recursiveMigrate(m_source);
			reportErrors();
			}
		finally
			{
			if (m_logOut != null)
				{
				m_logOut.flush();
				if (m_closeLogOut)
					{
					m_logOut.close();
					}
				}
			}
		}
	
	/**
	 * Migrates a single Directory's files into the specified Bridelin Directory.
	 * @param p_rootDir The client operating system directory whose direct entries are migrated.
	 */
	public void migrateLevel(String p_rootDir)
		{
		FileInputStream l_fileInput = null;
		File[] l_fileList = listFiles(p_rootDir);
		String l_mimeType = null;
		
		// For example, with source "C:\data", dest "/site" and p_rootDir "C:\data\a", this is
		// "/site/a".
		String l_rootDirName = convertPath(p_rootDir); //Does not include new directory name or "/"
		
		Directory l_rootDir = null;
		
		try {
			// A failed lookup leaves l_rootDir null, and then the folder's timestamp is not
			// restored.
			l_rootDir = (Directory)DirectoryEntry.find(m_virtualServer,l_rootDirName,true,(com.bridelin.security.ContextImpl) m_context);
		} catch(StorageServerException l_sse) {
		}
		// This is captured before any child is created, because creating children changes the
		// folder's last modified time.
		Timestamp l_rootLastModified = (l_rootDir == null ? null : l_rootDir.getLastUpdateTimestamp());
		
		for(int i=0;i<l_fileList.length;i++)
			{
			try
				{
				try
					{
					if(!l_fileList[i].isDirectory()){
								if (m_servletContext!=null){
									l_mimeType = ServletUtil.getMimeType(m_servletContext,l_fileList[i].getName());
								}if(l_mimeType == null) {
									// This is the fallback when no MIME type is mapped for the
									// file name.
									l_mimeType = "application/octet-stream";
								}
						l_fileInput = new FileInputStream(l_fileList[i]);
						// Each new entry is owned by the owner of the destination root, not by the
						// user in the context.
						com.bridelin.fileSystem.File l_new = com.bridelin.fileSystem.File.create(m_virtualServer, l_rootDirName, l_fileList[i].getName(), (ContextImpl)m_context, l_mimeType,null,null,m_overWrite,0L,m_destDirectory.getOwnerPrincipalID(),false,l_fileInput);
						changeLastModified(l_new,l_fileList[i].lastModified());
						// Committing per entry means a later failure rolls back only the entry
						// that failed.
						m_context.commitContext();
						logEvent(SUCCESS, m_messageBundle.getFormattedString("CONTENTMIGRATION_FILE_CREATION",new StringBuffer().append(l_rootDirName).append("/").append(l_fileList[i].getName()).toString()));
							
							}
					else
							{
							// Only the folder itself is created here. recursiveMigrate fills it
							// after this whole level is done, so its parent always exists first.
							Directory l_new = Directory.create(m_virtualServer, convertPath(p_rootDir), l_fileList[i].getName(), (ContextImpl)m_context,null,false,m_overWrite,m_destDirectory,null,false,false,false,m_destDirectory.getOwnerPrincipalID(),null,0L);
							changeLastModified(l_new,l_fileList[i].lastModified());
							m_context.commitContext();
							logEvent(SUCCESS,m_messageBundle.getFormattedString("CONTENTMIGRATION_DIRECTORY_CREATION",new StringBuffer().append(l_rootDirName).append("/").append(l_fileList[i].getName()).toString()));
							
							}
					}
				catch(FileNotFoundException l_fnfe)
					{
					// Nothing was created yet, so there is nothing to roll back.
					logEvent(ERROR, m_messageBundle.getFormattedString("CONTENTMIGRATION_ERROR_NO_SOURCE",new StringBuffer().append(l_rootDirName).append("/").append(l_fileList[i].getName()).toString()));
					}
				catch(DuplicateEntryException l_dee)
					{
					logEvent(ERROR, m_messageBundle.getFormattedString("CONTENTMIGRATION_ERROR_ENTRY_EXISTS",new StringBuffer().append(l_rootDirName).append("/").append(l_fileList[i].getName()).toString()));
					m_context.rollbackContext();
					}
				catch(NoSuchParentDirectoryException l_nspe)
					{
					logEvent(ERROR, m_messageBundle.getFormattedString("CONTENTMIGRATION_ERROR_NO_PARENT", new StringBuffer().append(l_rootDirName).append("/").append(l_fileList[i].getName()).toString()));
					m_context.rollbackContext();
					}
				catch(QuotaExceededException l_qee)
					{
					logEvent(ERROR, m_messageBundle.getFormattedString("CONTENTMIGRATION_ERROR_QUOTA_EXCEEDED", new StringBuffer().append(l_rootDirName).append("/").append(l_fileList[i].getName()).toString()));
					m_context.rollbackContext();
					}
				}
			catch (BridelinException l_xe)
				{
				// Errors while logging or rolling back are swallowed so the loop goes on with the
				// next entry.
				try
					{
					logEvent(ERROR, m_messageBundle.getFormattedString("CONTENTMIGRATION_ERROR", new String[] {new StringBuffer().append(l_rootDirName).append("/").append(l_fileList[i].getName()).toString(), l_xe.getMessage()}));
					m_context.rollbackContext();
					}
				catch (BridelinException l_xe2)
					{
					}

				}
			}

			// This runs after every child is created, setting the folder back to its pre-migration
			// time.
			try
			{

			if (l_rootDir != null) 
				{
				l_rootDir.changeLastUpdateTimestamp(l_rootLastModified);
				}

			}
			catch (BridelinException l_xe)
			{
				try
				{
				logEvent(ERROR, m_messageBundle.getFormattedString("CONTENTMIGRATION_ERROR_LASTMODIFIED", l_rootDirName));
				}
				catch (BridelinException l_xe2)
					{
					}
			}

		}
	
	/**
	 * Reports the number of errors encountered so far.
	 */
	public int reportNumErrors()
		{
		// Only messages logged as ERROR are counted.
		return m_errors.size(); 
		}
	
	/* Helper Method returns a String array of contained directories to recurse through */
	private String[] getDirectories(String p_rootDir)
		{
		
		// Entry order comes from File.listFiles and is unspecified.
		File[] l_fileList = listFiles(p_rootDir);
		
		Vector l_dirList = new Vector();
		
		int j=0;
		
		for(int i=0;i<l_fileList.length;i++)
			{
			if(l_fileList[i].isDirectory()){
				l_dirList.add(l_fileList[i].getPath());	
				j++;
			}	
		}
		
		String[] l_return = new String[j];
		
		l_dirList.toArray(l_return);
		
		return l_return;
		
		}
		
	/**
	 * The summary goes only to the log. A null log writer means no report at all.
	 */
	private void reportErrors() throws StorageServerException
		{
		if (m_logOut != null)
			{
			if(!m_errors.isEmpty())
				{
				Enumeration l_errors = m_errors.elements();
				m_logOut.print(new StringBuffer().append("\n").append(m_messageBundle.getFormattedString("CONTENTMIGRATION_NUM_ERRORS",Integer.toString(m_errors.size()))).append("\n").toString());
				m_logOut.print(new StringBuffer().append(m_messageBundle.getString("CONTENTMIGRATION_ERROR_SUMMARY")).append("\n").toString());

				while(l_errors.hasMoreElements())
					{
					m_logOut.print(new StringBuffer().append((String) l_errors.nextElement()).append("\n").toString());
					}
				}
			else 
				{
				m_logOut.print(new StringBuffer().append("\n").append(m_messageBundle.getString("CONTENTMIGRATION_NO_ERRORS")).toString());
				}
			}
		}
		
	/*
		Helper method for recursive method call recursion happens in this method
	*/
	private void recursiveMigrate(String p_from) throws StorageServerException
		{
		// The level is migrated before recursing, so each child folder exists in the CMS before
		// its own files are created. The child's migrateLevel then restores the timestamp that
		// those creations changed.
		migrateLevel(p_from);
		
		String[] l_roots = getDirectories(p_from);
		
		for(int i=0;i<l_roots.length;i++)
			{
			recursiveMigrate(l_roots[i]);
			}
		
		}
	
	/* changes the last modified date of the new entry according to the last modified flag */
	private void changeLastModified(DirectoryEntry p_new,long p_time) throws BridelinException
	{

	Timestamp l_lastModifiedTimeStamp  = null;

		// CHANGELASTMODIFIEDTOCURRENT and any unknown flag value leave the creation-time value
		// unchanged.
		if(m_lastModifiedFlag == KEEPLASTMODIFIED) {
			l_lastModifiedTimeStamp = new Timestamp(p_time);
			p_new.changeLastUpdateTimestamp(l_lastModifiedTimeStamp);
				
		} else if (m_lastModifiedFlag == SETLASTMODIFIEDTOCONSTANT) {
			l_lastModifiedTimeStamp = new Timestamp(m_lastModifiedTime); 
			p_new.changeLastUpdateTimestamp(l_lastModifiedTimeStamp);
		}

		/* THIS WILL MAKE SURE CREATION OF A DIRECTORY ENTRY IS NEVER AFTER ITS LASTMODIFIED TIME.
		 */
		if (p_new.getCreationTimestamp().after(p_new.getLastUpdateTimestamp()))
			{
				p_new.changeCreationTimestamp(p_new.getLastUpdateTimestamp());
			}
	}

	/* 
		Helper methods returns the required directory listing if it exists
		or an empty File array if it does not
	 */
	private File[] listFiles(String p_root)
		{
		File l_root = new File(p_root);
		// This is null when the path is not a directory or cannot be read. Callers then get an
		// empty array and simply do nothing.
		File[] l_files = l_root.listFiles();

		return (l_files==null?new File[0]:l_files);
	}
		
	/*
	 Method Converts client perspective to server perspective of file's paths
	 NOTE: This method returns the name of the directory the file is contained in NOT the path of the file itself;
	 to get this it will be nessacary to append a '/' to the end, and the new file's name
	 */
	private String convertPath(String p_clientRoot)
		{
		String l_source = m_source;
		
		// Exactly one trailing separator is dropped. For example, "C:\data\" becomes "C:\data", so
		// "C:\data\a" leaves "\a".
		if(l_source.endsWith("\\") || l_source.endsWith("/")) {
			l_source = l_source.substring(0,l_source.length()-1);
			}
		
		String l_return = p_clientRoot.substring(l_source.length());
		
		// Without this, a source ending in a separator would leave that separator as the relative
		// part for the root itself.
		if(m_source.equals(p_clientRoot)) l_return = "";
		
		int indexOf;
		
		// Windows separators become "/", so "\a\b" turns into "/a/b" before m_dest is prepended.
		while((indexOf=l_return.indexOf("\\")) != -1) {
			l_return = new StringBuffer().append(l_return.substring(0,indexOf)).append("/").append(l_return.substring(indexOf+1)).toString();
			}
		
		return new StringBuffer().append(m_dest).append(l_return).toString();
	}
		
	private void logEvent(int p_type, String p_event) throws StorageServerException
		{
		if (m_logOut != null)
			{
			m_logOut.print(new StringBuffer().append(p_event).append("\n").toString());
			// SUCCESS events are printed but never kept.
			if(p_type==ERROR)
				{
				m_errors.add(p_event);
				}
			}

		}
	
	private static int ERROR = 0;
	private static int SUCCESS = 1;
	
	private boolean m_overWrite;
	private long m_lastModifiedTime;
	private int  m_lastModifiedFlag;
	
	/**
	 * This holds the message texts of logged errors in the order they occurred.
	 */
	private Vector m_errors = new Vector();
	private PrintWriter m_logOut;
	private boolean m_closeLogOut;
	private String m_source;
	private String m_dest;
	private File m_sourceDirectory;
	private Directory m_destDirectory;
	private Context m_context;
	private VirtualServer m_virtualServer;
	private ServletContext m_servletContext;
	private MessageBundle m_messageBundle;
	private static final String m_className="com.bridelin.fileSystem.ContentMigrationImpl";
	private static final String RCSVersion =
		ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/admin/api/ContentMigration.java,v 42.3 2004/07/21 23:10:34 cvsuser1 Exp $");
}
