package com.bridelin.fileSystem.virusScan;

import com.bridelin.common.InternalException;
import com.bridelin.common.ParameterMaster;
import com.bridelin.common.StringUtil;
import com.bridelin.common.VirusScanResultImpl;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.PlugInException;
import com.bridelin.common.api.VirusScan;
import com.bridelin.common.api.VirusScanFile;
import com.bridelin.common.api.VirusScanResult;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.fileSystem.BinaryObject;
import com.bridelin.fileSystem.Revision;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.Server;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.sql.Timestamp;

public class VirusScanInternal
{
	public static void main(String[] args)
	{
	    // the licence check gates the start: without parameters loaded past it no scan runs
	    ParameterMaster.init();
	    if (!ParameterMaster.isReady())
	        System.exit(1);
	    try
	    {
	        // Usage: args[0] is the scanner class name and an optional args[1] of "--rescan"
	        // selects a rescan. Missing arguments and all other exceptions are only printed.
	        if (args.length > 1 && args[1].equals("--rescan"))
	        {
	            rescanAll(Class.forName(args[0]));
	        }
	        else
	        {
	            performScan(Class.forName(args[0]));
	        }
	    }
	    catch (Exception p_e) { p_e.printStackTrace(); }
	}

    
    /**
     * Retrievs the classname of the plugin from the server parameter and 
     * rescans all the BLOBs for all the filesystems to check against new virus
     * signatures
     * 
     * @return true iff the scan was successfully started
     * @throws BridelinException if an error occurs while trying to set up the scan
     */
    public static boolean rescanAll() throws BridelinException
	{
        try
        {
            // Only a missing class or a plug-in error turns into false; other BridelinExceptions
            // still propagate.
            rescanAll(Class.forName(Parameters.getVirusScanningClass()));
        }
        catch (ClassNotFoundException p_cnfe)
        {
            XSSLog.logException(XSSLog.VIRUSSCAN_ERROR, "VirusScanInternal:76", "Virus Scanner couldn't start.  Please reconfigure.", p_cnfe);
            return false;
        }
        catch (PlugInException p_pie)
        {
            XSSLog.logException(XSSLog.VIRUSSCAN_ERROR, "VirusScanInternal:78", "Virus Scanner couldn't start.  Please reconfigure.", p_pie);
            return false;
        }
        
        return true;
	}
	
    
    /**
     * Rescans all the files on the storage server to see if any of them 
     * are now infected.
     * @param p_class   The class of the VirusScan plugin to use
     * 
     * @throws PlugInException if any errors occur when loading the plugin
     * @throws BridelinException if some other error occurs
     */
    public static void rescanAll(Class p_class) throws PlugInException, BridelinException
	{
	    Context l_context = null;
        try
        {
            l_context = AdminUtil.getContextForAdmin("VirusScan Thread");

            m_scannerClass = p_class;
            m_maxSimultaneousScans = Parameters.getMaximumSimulatenousVirusScans();

            // Taken once, before the first file system, so every file system uses the same cutoff
            // in getNextBlobToRescan.
            Timestamp l_rescanDate = ServletUtil.getGMT();

            String[] l_fileSystems = getFileSystemsToScan();
            for (int i = 0; i < l_fileSystems.length; i++)
            {
                rescanFileSystem(l_fileSystems[i], l_rescanDate);
            }

            if (XSSLog.m_bVirusScanTrace)
            {
                XSSLog.log(XSSLog.VIRUSSCAN_TRACE, "VirusScanInternal:96", "Virus rescan complete.");
            }      
            // Cleared after the commit so the finally block rolls back only when an exception
            // skipped it.
            l_context.commitContext();
            l_context = null;
        }
        finally
        {
            // if the context is left around, rollback
            if (l_context != null)
            {
                l_context.rollbackContext();
            }          
        }	    
	}

    
    /**
     * Retrievs the classname of the plugin from the server parameter and checks all BinaryObjects in all filesystems 
     * @throws BridelinException if an error occurs while trying to set up the scan
     */
    public static void performScan() throws BridelinException
    {
        try
        {
            // Errors here are logged, not rethrown, so callers cannot tell a failed start from a
            // completed scan.
            performScan(Class.forName(Parameters.getVirusScanningClass()));
        }
        catch (ClassNotFoundException p_cnfe)
        {
            XSSLog.logException(XSSLog.VIRUSSCAN_ERROR, "VirusScanControlThread:97",
                        "Virus Scanner couldn't start - Virus Scan class: " + Parameters.getVirusScanningClass() +
                        " isn't in the classpath or doesn't exist.  Please reconfigure.", p_cnfe);
            
        }
        catch (PlugInException p_pie)
        {
            XSSLog.logException(XSSLog.VIRUSSCAN_ERROR, "VirusScanControlThread:48", "Virus Scanner couldn't start.  Please reconfigure.", p_pie);
        }
    }

	/**
	 * Scans all <code>BinaryObject</code>s which have not yet been scanned
	 * for viruses.
     * 
	 * @param p_class   The class of the VirusScan plugin to use
     * @throws PlugInException if any errors occur when loading the plugin
     * @throws BridelinException if some other error occurs
	 */	
	public static void performScan(Class p_class) throws PlugInException, BridelinException
	{
	    Context l_context = null;
        try
        {
            l_context = AdminUtil.getContextForAdmin("scanAll");

            // save the class we were given to instantiate scanners
            m_scannerClass = p_class;
            // getNewScanner and canScanMoreBlobsSimultaneously read these statics, so they are set
            // before the first scan is started.
            m_maxSimultaneousScans = 
                                    Parameters.getMaximumSimulatenousVirusScans();
            
            resetCounterAndTimer();

            String[] l_fileSystems = getFileSystemsToScan();
            for (int i = 0; i < l_fileSystems.length; i++)
            {
                try
                {
                    scanFileSystem(l_fileSystems[i]);
                }
                catch (Exception p_e)
                {
                    p_e.printStackTrace();
                    // A PlugInException is rethrown unchanged; anything else is wrapped with the
                    // file system's name. Either way the remaining file systems are skipped and
                    // the context is rolled back.
                    if (p_e instanceof PlugInException)
                    {
                        throw (PlugInException) p_e;
                    }
                    else
                    {
                        throw new PlugInException(
                                 "Unable to scan file system " + l_fileSystems[i], p_e);
                    }
                }
            }

            l_context.commitContext();
            l_context = null;
        }
        finally
        {
            // if the context is left around, rollback
            if (l_context != null)
            {
                l_context.rollbackContext();
            }          
        }
	}

    /**
     * Returns true if the Virus-Scanning server parameters indicate that no 
     * server should perform the virus-scan.
     */
    public static boolean noServerShouldVirusScan() throws BridelinException
    {
        // virus scanning is turned off 
		if (!Parameters.isVirusScanningEnabled())
		{
			return true;
		}
		//Make sure it is enabled for at least some ServerGroups
        String l_paramString = Parameters.getGlobalParameter(Parameters.VIRUSSCAN_SERVER_GROUPS).
                                                                getValue();
        // Unlike doesAnyServerVirusScan, this only tests for an empty value.
        if (l_paramString.equals(""))
        {
            return true;
        }
        
        return false;
        
    }
    
    /**
     * Checks to see if any server is live which should perform the virus-scan
     */
    public static boolean doesAnyServerVirusScan() throws BridelinException
    {
        String l_paramString = Parameters.getGlobalParameter(Parameters.VIRUSSCAN_SERVER_GROUPS).
                                                                getValue();
        // A null or empty value for VIRUSSCAN_SERVER_GROUPS means no server group is listed.
        if (l_paramString == null ||
            l_paramString.equals(""))
        {
            return false;
        }
            
        // The value is a comma-separated list of server-group names. The match is exact and
        // case-sensitive, and the method returns true on the first live server whose group is
        // listed.
        String[] l_vscanGroupNames = StringUtil.commaListToArray(l_paramString);
        
        // need context for serverGroup and Server
        Context l_context = AdminUtil.getContextForAdmin("doservergroupscan");
        try
        {
        ServerGroup l_serverGroup = null;
        Server[] l_liveServers = Server.getAllLiveServers(l_context);
        for (int i = 0; i < l_liveServers.length; i++)
        {
            l_serverGroup = l_liveServers[i].getServerGroupOfServer(l_context);
            for (int j = 0; j < l_vscanGroupNames.length; j++)
            {
                if (l_serverGroup.getName().equals(l_vscanGroupNames[j]))
                {
                    return true;
                }
            }                
        }
        
        
        return false;
        }
        finally
        {
            // the context is only read, so it is rolled back
            l_context.rollbackContext();
        }
    }
	

	// called by VirusScanThread to tell us that scanCompleted()
	public static void scanCompleted(VirusScanResult p_result, BinaryObject p_blob,
                                            String p_docstoreName, Context p_context)
    {
	    VirusScanResultImpl l_result = (VirusScanResultImpl)p_result;
	    
        int l_resultVal = l_result.m_returnCode;

        try
        {
            // Return code 1 replaces the blob with the fixed file and 2 deletes it. Every other
            // code, including unknown ones, marks the blob clean.
            switch (l_resultVal)
            {
            case VirusScanResultImpl.FIXED:
                replaceBlob(p_blob, p_context, p_docstoreName, l_result.m_newFile, l_result.m_info);
                break;
                
            case VirusScanResultImpl.UNFIXABLE:
                deleteUnfixableBlob(p_blob, p_context, p_docstoreName, l_result.m_info);
                break;
                
            default:
                markBlobClean(p_blob, p_context, p_docstoreName);
                break;
            }
            
            p_context.commitContext();
            // Cleared so the catch block below never rolls back work that has already been
            // committed.
            p_context = null;
        }
        catch (BridelinException l_xe)
        {
            XSSLog.logException(XSSLog.VIRUSSCAN_ERROR,  "VirusScanInternal:363", l_xe);
            try
            {
                if (p_context != null)
                {
                    p_context.rollbackContext();
                }
            }
            catch (BridelinException l_xe2)
            {
                XSSLog.logException(XSSLog.VIRUSSCAN_ERROR,  "VirusScanInternal:364 - unable to roll back context!", l_xe2);
            }
        }
        finally
        {
            // The slot is released only after the blob's state has been handled, so
            // canScanMoreBlobsSimultaneously keeps counting this scan until then.
            synchronized(m_blobsBeingScannedLock)
            {
                --m_blobsBeingScanned;
            }
        }
    }
	
	
	// called by VirusScanThread to tell us that scanFailed()
	public static void scanFailed(BinaryObject p_blob, Context p_context,
                            String p_docstoreName, PlugInException p_pie)
        throws StorageServerException
     {
        try
        {
            errorScanningBlob(p_blob, p_docstoreName, p_context, p_pie);
        }
        finally
        {
            // The state change comes first. If errorScanningBlob throws, the exception propagates
            // from here, with the slot given back.
            synchronized(m_blobsBeingScannedLock)
            {
                --m_blobsBeingScanned;
            }
        }
    }
    
 
	
	//**** private methods ******



    private static void resetCounterAndTimer()
    {
        m_numScansPerformed = 0;
        m_scanStartTimeMillis = System.currentTimeMillis();        
    }
    private static void incrementCounter()
    {
        ++m_numScansPerformed;
    }

	private static void scanFileSystem(String p_fileSystem) throws Exception
	{
	    Context l_context = null;
        try
        {
            l_context = AdminUtil.getContextForAdmin("VirusScan");
	        
            if (XSSLog.m_bVirusScanTrace)
            {
                XSSLog.log(XSSLog.VIRUSSCAN_TRACE, "VirusScanInternal:169", 
                                    "Starting to scan more BLOBS from file-system " +
                                    p_fileSystem);
            }
            // The inner loop sleeps 500 ms while all scan slots are taken. It leaves the file
            // system when scanNextUnscannedBlob reports that nothing could be started. An
            // InterruptedException from the sleep propagates and is wrapped by performScan.
            while(shouldScanMoreBlobs())
            {
                // don't start any more scans if too many scans are being 
                // performed simultaneously
                if (!canScanMoreBlobsSimultaneously())
                {
                    Thread.sleep(MINIMUM_DELAY_MILLISECS);
                }
                else
                {
                    // if there was nothing to scan, go to the next file system
                    boolean l_successfullyScannedBlob = scanNextUnscannedBlob(p_fileSystem);
                    if (!l_successfullyScannedBlob)
                    {
                        break;
                    }
                }
            }

            if (XSSLog.m_bVirusScanTrace)
            {
                XSSLog.log(XSSLog.VIRUSSCAN_TRACE, "VirusScanInternal:182", "Scanned " + 
                                    m_numScansPerformed +
                                    " more BLOBS from file-system " + p_fileSystem);
            }
            l_context.commitContext();
            l_context = null;
        }
        finally
        {
            if (l_context != null)
            {
                l_context.rollbackContext();
            }
        }
	}


	// called during a rescan
	private static void rescanFileSystem(String p_fileSystem, Timestamp p_rescanDate)
                                                            throws BridelinException
	{
    	Context l_context = null;
        try
        {
            l_context = AdminUtil.getContextForAdmin("VirusRescan");

            // rescan all blobs
            boolean l_somethingLeftToDo = true;
            // The loop runs until a call starts no scans. It waits 500 ms after every batch,
            // including the last, and an interrupt only cuts that wait short.
            while (l_somethingLeftToDo)
            {
                l_somethingLeftToDo = rescanMoreBlobs(p_fileSystem, p_rescanDate);
                
                    // have a break between bunches of scans 
                try
                {
                    Thread.sleep(MINIMUM_DELAY_MILLISECS);
                }
                catch (InterruptedException l_ie) {}
            }
            l_context.commitContext();
            l_context = null;
        }
        finally
        {
            if (l_context != null)
            {
                l_context.rollbackContext();
            }
        }
	}
	
	
	// returns:
	//      true on successfully starting a scan
	//      false if no more BLOBS can be scanned
	private static boolean scanNextUnscannedBlob(String p_docstoreName) throws InternalException, PlugInException, SQLException, StorageServerException, BridelinException
	{
	    BinaryObject l_blobToScan = getNextUnscannedBlob(p_docstoreName);
	    
        if (l_blobToScan == null)
        {
            return false;
        }
        
        else
        {
            // The counter used by shouldScanMoreBlobs counts only scans that actually started.
            // False is returned both when nothing is left and when the scan could not start.
            if (scanBlob(l_blobToScan, p_docstoreName))
            {
                incrementCounter();
                return true;
            }
        }
        
        return false;
	}
	
	
	private static boolean rescanMoreBlobs(String p_docstoreName, Timestamp p_rescanStart)
                                throws InternalException, 
                                        PlugInException,
                                        StorageServerException,
                                        BridelinException
	{
	    JDBCConnection l_dbcon = null;
	    boolean l_startedSomeScans = false;
	    
	    BinaryObject l_blobToScan;
	    boolean l_bScanStarted;
	    // The limit is checked only after a scan has started, so each call tries at least one
	    // blob. The loop returns early when no blob is left or a scan could not be started. The
	    // result is true if any scan started during this call.
	    do
        {
        	l_blobToScan = getNextBlobToRescan(p_docstoreName, p_rescanStart);
            
            if (l_blobToScan == null)
            {
                return l_startedSomeScans;
            }
            else
            {                
    			
    				l_bScanStarted = rescanBlob(l_blobToScan, p_docstoreName);
                
                if (!l_bScanStarted)
                {
                    return l_startedSomeScans;
                }
            }
            l_startedSomeScans = true;
        }
	    while (canScanMoreBlobsSimultaneously());
	    
	    return l_startedSomeScans;
	}

	
	private static String[] getFileSystemsToScan() throws PlugInException
	{
	    try
	    {
	        JDBCConnection l_baseDBCon = null;
	        try
	        {
	            l_baseDBCon = JDBCConnectionPool.borrowBaseConnection();
	            // Returns the IDs of every connection pool of type DOCUMENT_STORE. These IDs are
	            // the docstore names passed to the scan methods.
	            String[] l_fileSystems = JDBCConnectionPool.getConnectionPoolIDs(l_baseDBCon,
	                                                                    "DOCUMENT_STORE");
	            return l_fileSystems;
	        }
	        finally
	        {
	            // The base connection is only read, so it is rolled back and returned to the pool
	            // even when the lookup fails.
	            if (l_baseDBCon != null)
	            {          
				    try { l_baseDBCon.rollback(); }
	                finally { JDBCConnectionPool.returnConnection(l_baseDBCon); }
	            }
	        }
	    }	        
	    catch (SQLException p_sqe)
	    {
	        // SQL and internal errors are both reported as PlugInException, so performScan can
	        // treat them like a plug-in failure.
	        throw new PlugInException("Unable to get list of file systems.", p_sqe);
	    }
	    catch (InternalException p_ie)
	    {
	        throw new PlugInException("Unable to get list of file systems.", p_ie);
	    }
	}
	
	
	// looks for a BLOB that needs to be rescanned (whose virus-scan state
	//  is known to have been scanned, but whose timestamp is older than the 
	//  logged date at which this entire rescan began.
	private static BinaryObject getNextBlobToRescan(String p_docstoreName,
                                               Timestamp p_beforeDate) throws InternalException, StorageServerException
	{
	    JDBCConnection l_dbcon = null;
	    BinaryObject l_blob = null;
	    try
	    {
	        // Get DBConnection
	        try
	        {
	            l_dbcon = JDBCConnectionPool.borrowConnection(p_docstoreName);
	        }
	        catch (InternalException l_ie)
	        {
	            throw new InternalException("VirusScanInternal:314 - Cannot access document store; check configuration", l_ie);
	        }
	        //Set to commit manually
	        l_dbcon.setNeedToCommit(true);

			l_blob = BinaryObject.getBinaryObjectForVirusRescan(l_dbcon, p_beforeDate);
			if (l_blob == null)
			{
				return null;
			}
			
    		// we got a blob to scan - mark it as being scanned by updating 
    		// its state
    		setVirusScanInProcess(l_blob.getStorageState(), l_blob, l_dbcon);
			
			// need to commit before we start the scan.  otherwise the 
			// other thread might reset the state before we set it
			try
			{
			    l_dbcon.commit();
			}
			catch (SQLException l_sqe)
			{
			    throw new InternalException("VirusScanInternal:268", l_sqe);
			}
	    }
        finally
        {
            if (l_dbcon != null)
            {
				// rollback; never commit
				//  since this jdbccon was prepared in getNextBlobToRescan
            	try
            	{
            	    // Same pattern as getNextUnscannedBlob: the in-process mark is already
            	    // committed, so this rollback only clears leftovers before the connection is
            	    // returned.
            	    l_dbcon.rollback();
            	}
            	catch (SQLException l_sqe)
            	{
            	    throw new InternalException("VirusScanInternal:646", l_sqe);
            	}
                JDBCConnectionPool.returnConnection(l_dbcon);
            }
        }
        
        return l_blob;
	}
	

	// returns true on successfully starting a scan
	private static boolean scanBlob(BinaryObject p_blob, String p_docstoreName) throws PlugInException, InternalException, StorageServerException
	{
	    VirusScan l_scanner = getNewScanner();	    
	    // This instance is created only to test its type; commonScanBlob creates a separate
	    // scanner for the thread. First scans always complete with state 48.
	    if (l_scanner instanceof NoVirusScanner)
	    {
	        // with a NoVirusScanner nothing is scanned; just set the new state
	        return independentlySetNewVirusScanState(BinaryObject.BO_VIRUS_SCAN_COMPLETE, p_blob, p_docstoreName);
	    }
	    else
	    {
	        return commonScanBlob(BinaryObject.BO_VIRUS_SCAN_COMPLETE, p_blob, p_docstoreName);
	    }
	}

	
	private static boolean rescanBlob(BinaryObject p_blob, String p_docstoreName) 
	                        throws PlugInException,
									InternalException, StorageServerException
	{
		// getNextBlobToRescan has set the in-process state (43 from 48, 44 from 60); its end
		// state is the NoVirusScanner end state and the completion state passed to commonScanBlob.
		int l_currentState = (p_blob.getStorageState() == BinaryObject.BO_VIRUS_RESCAN_FROM_TEMPDEL_COMPLETE_INPROCESS) ? BinaryObject.BO_TEMPORARY_DELETE_COMPLETE : BinaryObject.BO_VIRUS_SCAN_COMPLETE;

	    VirusScan l_scanner = getNewScanner();	    
	    if (l_scanner instanceof NoVirusScanner)
	    {
	        // if we have a NoVirusScanner, our state after it is our current state
	        return independentlySetNewVirusScanState(l_currentState, p_blob, p_docstoreName);
	    }
	    else
	    {
	        return commonScanBlob(l_currentState, p_blob, p_docstoreName);
	    }
	}

	
	// starts a scan thread for the blob, or just sets its state if its content isn't in a file-system
	private static boolean commonScanBlob(int p_completionState, BinaryObject p_blob, String p_docstoreName)
		                    throws PlugInException,
								InternalException, StorageServerException
	{
		VirusScanFile l_vsFile = p_blob.getFileForVirusScan();
		// A null file means the content is not in a file-system. The state is still set and true
		// is returned, so scanFileSystem moves on to the next blob instead of leaving this file
		// system.
		if (l_vsFile == null)
		{
			XSSLog.log(XSSLog.VIRUSSCAN_INFO, "VirusScanInternal:300", 
					"The file associated with blob# " + p_blob.getBlobID() +
					" couldn't be scanned because its primary storage "
					+ " location is in a database and not in a file-system.\n"
					+ "   To ensure that this file is scanned for viruses:\n "
					+ "   1)ensure that its document store uses a file-system storage "
					+ "location as its primary storage location"
					+ "   2)migrate the content into the new storage location "
					+ "   3)and rescan from the virus scan parameters admin page."
					);

			// officially set the new state - we say we've checked it so the next one can run
			independentlySetNewVirusScanState(p_completionState, p_blob, p_docstoreName);

			return true;
		}
		VirusScan l_scanner = getNewScanner();

		VirusScanThread l_virusScan = new VirusScanThread( l_scanner, l_vsFile,
                                                            p_docstoreName, p_blob);
		
		// The counter goes up before the thread starts. Otherwise the thread's scanCompleted or
		// scanFailed could decrement it first and briefly leave it one lower than the number of
		// running scans.
		synchronized(m_blobsBeingScannedLock)
		{
			m_blobsBeingScanned++;
		}
		
		l_virusScan.start();
		
		return true;
	}
	

	private static BinaryObject getNextUnscannedBlob(String p_docstoreName) throws InternalException, StorageServerException
	{
	    JDBCConnection l_dbcon = null;
	    BinaryObject l_blob = null;
	    try
	    {
	        // Get DBConnection
	        try
	        {
	            l_dbcon = JDBCConnectionPool.borrowConnection(p_docstoreName);
	        }
	        catch (InternalException l_ie)
	        {
	            throw new InternalException("VirusScanInternal:314 - Cannot access document store; check configuration", l_ie);
	        }
	        //Set to commit manually
	        l_dbcon.setNeedToCommit(true);

			l_blob = BinaryObject.getBinaryObjectForVirusScan(l_dbcon);
			if (l_blob == null)
			{
				return null;
			}
			
    		// we got a blob to scan - mark it as being scanned by updating 
    		// its state
    		setVirusScanInProcess(l_blob.getStorageState(), l_blob, l_dbcon);
			
			// need to commit before we start the scan.  otherwise the 
			// other thread might reset the state before we set it
			try
			{
			    l_dbcon.commit();
			}
			catch (SQLException l_sqe)
			{
			    throw new InternalException("VirusScanInternal:646", l_sqe);
			}
	    }
        finally
        {
            if (l_dbcon != null)
            {
				// rollback; never commit /* DO NOT REMOVE THIS COMMENT */
				//  since this jdbccon was prepared in getNextUnscannedBlob
            	try
            	{
            	    // After the commit above, this rollback only discards work left uncommitted,
            	    // for example when setVirusScanInProcess throws. The connection then goes back
            	    // to the pool without an open transaction.
            	    l_dbcon.rollback();
            	}
            	catch (SQLException l_sqe)
            	{
            	    throw new InternalException("VirusScanInternal:646", l_sqe);
            	}
                JDBCConnectionPool.returnConnection(l_dbcon);
            }
        }
        
        return l_blob;
	}
	

	private static boolean canScanMoreBlobsSimultaneously()
	{
		// if there are too many other scans, hold off until one finishes
		synchronized( m_blobsBeingScannedLock)
		{
			return  m_blobsBeingScanned < m_maxSimultaneousScans;
		}	
	}

	private static boolean shouldScanMoreBlobs()
	{
		// The limits are 100 started scans or 60 * 1000 = 60000 ms since resetCounterAndTimer.
		// They are reset only in performScan, so all file systems in one run share them. Once
		// either limit is hit, every later file system's loop ends at once.
		return (m_numScansPerformed < MAX_SCANS) 
					&& (System.currentTimeMillis() - m_scanStartTimeMillis 
									< (MAX_SCAN_SECONDS * 1000));
	}

	// sets state and logs success
	private static void markBlobClean(BinaryObject p_blob, Context p_context, String p_docstoreName) throws BridelinException
	{
		// set the new state
		int l_currentState = p_blob.getStorageState();
		try
		{
			boolean l_success = setVirusScanComplete(l_currentState, p_blob, p_docstoreName, p_context);
			if (!l_success) 
			{
				XSSLog.log(XSSLog.VIRUSSCAN_ERROR, "VirusScanInternal:460", 
								"Unable to set virus-scan state to clean for BinaryObject #"
								+ p_blob.getBlobID());

				// in order to propagate the context back in the exception
				throw new StorageServerException(
								"VirusScanInternal:460 - Unable to set virus-scan state to clean for BinaryObject #"
								+ p_blob.getBlobID(), p_context);
			}
		}		
		catch (BridelinException p_xe)
		{
			XSSLog.logException(XSSLog.VIRUSSCAN_ERROR, "VirusScanInternal:464", 
						"Unable to set virus-scan state to clean for BinaryObject #"
						+ p_blob.getBlobID(), p_xe);
			// do not propagate it, since this might be getting called from 
			// a thread and nothing will ever check for it
			return;
		}
		
		if (XSSLog.m_bVirusScanTrace)
		{
			XSSLog.log(XSSLog.VIRUSSCAN_TRACE, "VirusScanInternal:440", 
						"Virus Scanner marked blob " + p_blob.getBlobID()
								+ " clean");
		}
	}
	

	// sets state to failed and log the error
	private static void errorScanningBlob(BinaryObject p_blob, String p_docstoreName, Context p_context, Exception p_e) throws StorageServerException
	{
		XSSLog.logException(XSSLog.VIRUSSCAN_ERROR, "VirusScanInternal:412",
						"Error while scanning " + p_blob.getBlobID(), p_e);

		try
		{
			setVirusScanFailed(p_blob.getStorageState(), p_blob, p_docstoreName, p_context);
		}
		catch (InternalException p_ie)
		{
			throw new StorageServerException("VirusScanInternal:426", p_ie, p_context);
		}
	}
	

    ////////////////    helper methods for 'perform...' methods \\\\\\\\\\\\\


	private static void replaceBlob(BinaryObject p_blob, Context p_context,
                                        String p_docstoreName, File p_file,
                                        String p_info) throws BridelinException
	{
		
		XSSLog.log(XSSLog.VIRUSSCAN_INFO, "VirusScanInternal:420", 
						"Virus scanner fixed blob: " + p_blob.getBlobID(), p_info);
		
		// A null file means the scanner fixed the content in place: nothing to replace.
		if (p_file != null) try
		{
			// The fixed file is read into a new blob before any state change. If the file is
			// missing, this becomes a PlugInException and the state is left as it was.
			FileInputStream l_inStream = new FileInputStream(p_file);
			try
			{
				replaceBlobFromStream(p_blob, l_inStream, p_context, p_docstoreName);
			}
			finally
			{
				try
				{
					l_inStream.close();
				}
				catch (IOException l_ioe) {}
			}
		}
		catch (FileNotFoundException p_fnfe)
		{
			XSSLog.logException(XSSLog.VIRUSSCAN_ERROR, "VirusScanInternal:463", 
									"Can't find the fixed file.", p_fnfe);
			
			throw new PlugInException("VirusScanInternal:463 - Can't find the fixed file.", p_fnfe);
		}
		catch (InternalException p_ie)
		{
			XSSLog.logException(XSSLog.VIRUSSCAN_ERROR, "VirusScanInternal:471", 
									"Error while replacing fixed file.", p_ie);
			throw p_ie;
		}


		// set the new state
		int l_currentState = p_blob.getStorageState();
		try
		{
			boolean l_success = setVirusScanComplete(l_currentState, p_blob, p_docstoreName, p_context);
			if (!l_success) 
			{
				XSSLog.log(XSSLog.VIRUSSCAN_ERROR, "VirusScanInternal:452", 
								"Unable to set virus-scan state to clean for BinaryObject #"
								+ p_blob.getBlobID());

				// in order to propagate the context back in the exception
				throw new StorageServerException(
								"VirusScanInternal: 452 - Unable to set virus-scan state to clean for BinaryObject #"
								+ p_blob.getBlobID(), p_context);
			}
		}		
		catch (BridelinException p_xe)
		{
			XSSLog.logException(XSSLog.VIRUSSCAN_ERROR, "VirusScanInternal:464", 
						"Unable to set virus-scan state to clean for BinaryObject #"
						+ p_blob.getBlobID(), p_xe);
			// Unlike markBlobClean, this propagates the error so scanCompleted rolls back the
			// replacement along with the state.
			throw p_xe;
		}
	}
	

	private static void deleteUnfixableBlob(BinaryObject p_blob, Context p_context, String p_docstoreName, String p_info) throws BridelinException
	{
		try
		{
			XSSLog.log(XSSLog.VIRUSSCAN_INFO, "VirusScanInternal:433", 
							"VirusScanner deleted blob: " + p_blob.getBlobID(), p_info);

			Revision[] l_revisions = Revision.findAssociatedRevisions(p_blob.getBlobID(), p_context, p_docstoreName);
			
			long l_size = p_blob.getSize();
			// A revisionable file with more than one version loses only the version that points at
			// this blob. Otherwise the whole file is deleted and its quota is reduced by the
			// blob's size; for a 2048-byte blob, allocateQuota receives -2048.
			for (int i = 0; i < l_revisions.length; i++)
			{
				com.bridelin.fileSystem.File l_file = l_revisions[i].getFile();
				int l_ver = l_revisions[i].getVersion();
				// The version is targeted first so that the delete below acts on this revision's
				// version.
				l_file.setFileVersionTarget(l_ver);
				if (l_file.isRevisionable() && l_file.getFileVersionIDs().length > 1)
				{
					l_file.deleteFileVersion();
				}
				else
				{
					l_file.delete(true);
					l_file.allocateQuota(0-l_size,null);
				}
			}
		}
		catch (BridelinException p_xe)
		{
			XSSLog.logException(XSSLog.VIRUSSCAN_ERROR, "VirusScanInternal:492", 
						"Error while deleting unfixable virus-infected file", p_xe);
			throw p_xe;
		}

		// set the new state
		int l_currentState = p_blob.getStorageState();
		try
		{
			boolean l_success = setVirusScanComplete(l_currentState, p_blob, p_docstoreName, p_context);
			if (!l_success) 
			{
				XSSLog.log(XSSLog.VIRUSSCAN_ERROR, "VirusScanInternal:460", 
								"Unable to set virus-scan state to clean for BinaryObject #"
								+ p_blob.getBlobID());

				// in order to propagate the context back in the exception
				throw new StorageServerException(
								"VirusScanInternal:460 - Unable to set virus-scan state to clean for BinaryObject #"
								+ p_blob.getBlobID(), p_context);
			}
		}		
		catch (BridelinException p_xe)
		{
			XSSLog.logException(XSSLog.VIRUSSCAN_ERROR, "VirusScanInternal:464", 
						"Unable to set virus-scan state to clean for BinaryObject #"
						+ p_blob.getBlobID(), p_xe);
			throw p_xe;
		}
		
	}

	// throws InternalException on error
	private static void replaceBlobFromStream(BinaryObject p_oldBlob, 
											InputStream p_inStream, 
											Context p_context,
											String p_docstoreName) throws InternalException
	{
		try
		{
			JDBCConnection l_dbcon = ((ContextImpl)p_context).
												getDBConnection(p_docstoreName);

			BinaryObject l_newBlob = BinaryObject.createBinaryObject(l_dbcon,
									p_context, p_inStream, Long.MAX_VALUE);

			Revision[] l_revisions = Revision.findAssociatedRevisions(p_oldBlob.getBlobID(), p_context, p_docstoreName);

			long l_oldSize = p_oldBlob.getSize();
			long l_newSize = l_newBlob.getSize();

			// The delta is applied once per revision, for example old 1000 and new 900 gives -100
			// on each file. A blob shared by three revisions therefore changes quota three times.
			long l_changeSize = l_newSize - l_oldSize;

			for (int i = 0; i < l_revisions.length; i++)
			{
				com.bridelin.fileSystem.File l_file = l_revisions[i].getFile(); 
				// Every revision that referenced the old blob is repointed to the new one on the
				// context's connection, so the change is committed with the state update.
				l_revisions[i].setBlobID(l_newBlob.getBlobID(), l_dbcon);
				l_file.allocateQuota(l_changeSize,null);
				if (p_inStream instanceof ByteArrayInputStream)
				{
					// in-memory replacement content is marked as plain text
					l_file.setFileContentType("text/plain");	
				}
			}
		}
		catch (BridelinException p_xe)
		{
			if (p_xe instanceof InternalException)
			{
				throw (InternalException) p_xe;
			}
			else
			{
				throw new InternalException("VirusScanInternal:594", p_xe);
			}
		}
	}

	private static VirusScan getNewScanner() throws PlugInException
	{
		try
		{
			// A fresh scanner is created on every call through the public no-argument constructor.
			// Any reflective failure, including a failing constructor, becomes a PlugInException.
			VirusScan l_scanner = (VirusScan)m_scannerClass.getConstructor().newInstance();
			return l_scanner;
		}
		catch (Exception p_e)
		{
			throw new PlugInException("Exception: can't load virus scanner class: "
							+ m_scannerClass.getName(), p_e);
		}
	}
	
	// does error logging - returns false if there was an error
	private static boolean setNewVirusScanState(int p_newState, BinaryObject p_blob, JDBCConnection p_dbcon) throws StorageServerException
	{
		if (XSSLog.m_bVirusScanTrace)
		{
			XSSLog.log(XSSLog.VIRUSSCAN_TRACE, "VirusScanInternal:535", 
				"Setting blob " + p_blob.getBlobID() + " to state: " + p_newState);
		}

		try
		{
			p_blob.setNewVirusScanState(p_newState, p_dbcon);
			// This commits on whatever connection it is given. In the dependent path that is the
			// context's connection for the docstore, so the state change is committed together
			// with anything else already done on that connection.
			p_dbcon.commit();
		}
		catch (InternalException l_ie)
		{
			XSSLog.logException(XSSLog.VIRUSSCAN_ERROR, "VirusScanInternal:513", 
								"Error while updating Binary Object's storage state", l_ie);
			return false;
		}
		catch (SQLException l_sqe)
		{
			XSSLog.logException(XSSLog.VIRUSSCAN_ERROR, "VirusScanInternal:516", 
								"Error while updating Binary Object's storage state", l_sqe);
			return false;
		}

		if (XSSLog.m_bVirusScanTrace)
		{
			XSSLog.log(XSSLog.VIRUSSCAN_TRACE, "VirusScanInternal:557", 
					"Set blob " + p_blob.getBlobID() + " to state: " + p_newState);
		}

		return true;
	}
	

	private static boolean setVirusScanFailed(int p_previousState, BinaryObject p_blob, String p_docstoreName, Context p_context) 
					throws InternalException, StorageServerException
	{
		// On failure, 45 drops back to 40, which setVirusScanInProcess accepts again. The states
		// 43 and 44 end the same as on success, 48 and 60.
		if (p_previousState == BinaryObject.BO_VIRUS_SCAN_INPROCESS)
		{
			return dependentlySetNewVirusScanState(BinaryObject.BO_CHK_DUPLICATE_COMPLETE, p_blob, p_docstoreName, p_context);
		}
		else if (p_previousState == BinaryObject.BO_VIRUS_RESCAN_FROM_VIRUSSCAN_COMPLETE_INPROCESS)
		{
			return dependentlySetNewVirusScanState(BinaryObject.BO_VIRUS_SCAN_COMPLETE, p_blob, p_docstoreName, p_context);
		}
		else if (p_previousState == BinaryObject.BO_VIRUS_RESCAN_FROM_TEMPDEL_COMPLETE_INPROCESS)
		{
			return dependentlySetNewVirusScanState(BinaryObject.BO_TEMPORARY_DELETE_COMPLETE, p_blob, p_docstoreName, p_context);
		}
		else
		{
			throw new InternalException(
				"VirusScanInternal:597 - Invalid previous state for virus rescan failed: "
				+ p_previousState);
		}
	}
	

	private static boolean setVirusScanInProcess(int p_previousState, 
				BinaryObject p_blob, JDBCConnection p_dbcon) 
					throws InternalException, StorageServerException
	{
		// Maps the stored state to its in-process state. Each in-process state also maps to
		// itself, so a blob already marked in-process can be marked again. Any state outside these
		// six throws InternalException, which ends the caller's commit before it happens.
		switch(p_previousState)
		{
		case BinaryObject.BO_CHK_DUPLICATE_COMPLETE:
		case BinaryObject.BO_VIRUS_SCAN_INPROCESS:
			return setNewVirusScanState(BinaryObject.BO_VIRUS_SCAN_INPROCESS, p_blob, p_dbcon);

		case BinaryObject.BO_VIRUS_RESCAN_FROM_VIRUSSCAN_COMPLETE_INPROCESS:
		case BinaryObject.BO_VIRUS_SCAN_COMPLETE:
			return setNewVirusScanState(BinaryObject.BO_VIRUS_RESCAN_FROM_VIRUSSCAN_COMPLETE_INPROCESS,
												p_blob, p_dbcon);

		case BinaryObject.BO_VIRUS_RESCAN_FROM_TEMPDEL_COMPLETE_INPROCESS:
		case BinaryObject.BO_TEMPORARY_DELETE_COMPLETE:
			return setNewVirusScanState(BinaryObject.BO_VIRUS_RESCAN_FROM_TEMPDEL_COMPLETE_INPROCESS,
												p_blob, p_dbcon);

		default:
			throw new InternalException(
						"VirusScanInternal:612 - Invalid previous state for virus rescan start: "
						+ p_previousState);
		}
	}
	

	private static boolean setVirusScanComplete(int p_previousState, BinaryObject p_blob, String p_docstoreName, Context p_context)
		 	throws InternalException, StorageServerException
	{
		// Both 45 and 43 finish as 48, and 44 finishes as 60. Any other previous state throws
		// instead of returning false, so callers get an exception rather than a logged failure.
		if (p_previousState == BinaryObject.BO_VIRUS_SCAN_INPROCESS)
		{
			return dependentlySetNewVirusScanState(BinaryObject.BO_VIRUS_SCAN_COMPLETE, p_blob, p_docstoreName, p_context);
		}
		else if (p_previousState == BinaryObject.BO_VIRUS_RESCAN_FROM_VIRUSSCAN_COMPLETE_INPROCESS)
		{
			return dependentlySetNewVirusScanState(BinaryObject.BO_VIRUS_SCAN_COMPLETE, p_blob, p_docstoreName, p_context);
		}
		else if (p_previousState == BinaryObject.BO_VIRUS_RESCAN_FROM_TEMPDEL_COMPLETE_INPROCESS)
		{
			return dependentlySetNewVirusScanState(BinaryObject.BO_TEMPORARY_DELETE_COMPLETE, p_blob, p_docstoreName, p_context);
		}
		else
		{
			throw new InternalException(
						"VirusScanInternal:651 - Invalid previous state for virus rescan complete: "
						+ p_previousState);
		}
	
	}
	

	private static boolean dependentlySetNewVirusScanState(int p_newState,
										BinaryObject p_blob,
										String p_docstoreName,
										Context p_context) throws StorageServerException
	{		
		// Uses the context's connection, so the change commits or rolls back together with the
		// context's other work on this docstore.
		JDBCConnection l_dbcon = ((ContextImpl)p_context).
											getDBConnection(p_docstoreName);
		return setNewVirusScanState(p_newState, p_blob, l_dbcon);
	}
	

	private static boolean independentlySetNewVirusScanState(int p_newState,
										BinaryObject p_blob,
										String p_docstoreName)
								throws InternalException, StorageServerException
	{		
	    // Borrows its own pooled connection, so the state is written without any context.
	    JDBCConnection l_dbcon = null;
	    boolean        result;
	    try
	    {	        
	        try
	        {
	            l_dbcon = JDBCConnectionPool.borrowConnection(p_docstoreName);
	        }
	        catch (InternalException l_ie)
	        {
	            throw new InternalException("VirusScanInternal:645 - Cannot access document store; check configuration", l_ie);
	        }
	        //Set to commit manually
	        l_dbcon.setNeedToCommit(true);

	        result = setNewVirusScanState(p_newState, p_blob, l_dbcon);
	        
	        return result;
	    }
	    finally
	    {
	        if (l_dbcon != null)
	        {
				// rollback; never commit
            	try
            	{
            	    // setNewVirusScanState has already committed on success, so this only clears a
            	    // failed update before returning the connection.
            	    l_dbcon.rollback();
            	}
            	catch (SQLException l_sqe)
            	{
            	    throw new InternalException("VirusScanInternal:646", l_sqe);
            	}
	            JDBCConnectionPool.returnConnection(l_dbcon);
	        }
	    }
	}
	
	


                //////////////  private static data ////////////////


	private static Class m_scannerClass = null;
	
	/**
	 * Counts scan threads that were started but have not yet reported back through scanCompleted
	 * or scanFailed. It is read and written only while holding m_blobsBeingScannedLock.
	 */
	private static int m_blobsBeingScanned = 0;
	private static Object m_blobsBeingScannedLock = new Object();

	private static int m_numScansPerformed;

	private static long m_scanStartTimeMillis;
	
	private static int m_maxSimultaneousScans;

	private static final long MINIMUM_DELAY_MILLISECS = 500;
	private static final int MAX_SCANS = 100;
	private static final int MAX_SCAN_SECONDS = 60;


	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/virusScan/VirusScanInternal.java,v 42.12 2005/03/10 16:32:51 devuser Exp $");

}
