package com.bridelin.security;

import com.bridelin.common.CacheMaster;
import com.bridelin.common.CacheReloadFlagSet;
import com.bridelin.common.InternalException;
import com.bridelin.common.VirtualServerImpl;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NetworkAddress;
import com.bridelin.common.api.StorageLocation;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.TopLevelDirectory;
import com.bridelin.fileSystem.events.StorageServerEventBrokerImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.UserBase;
import com.bridelin.security.sql.ContextImplSql;
import com.bridelin.storageServer.admin.InternalAdminUtil;
import com.bridelin.storageServer.admin.api.BandwidthAdministrator;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemEvent;
import com.bridelin.storageServer.api.FileSystemTopLevelDirectory;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.LockEntry;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.VetoEventException;
import com.bridelin.storageServer.security.api.FileSystemSecurityManager2;
import com.bridelin.storageServer.security.api.FileSystemSecurityManager3;
import com.bridelin.util.XSSLog;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.EmptyStackException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Properties;
import java.util.Stack;
import java.util.Vector;

/**
 * Context is the way that internal server users manage their interactions with
 * Bridelin server
 * framework.
 * <p>
 * {@link Context Context} objects contain all the information needed to access a
 * specific Storage Server item, including:
 * <ul>
 * <li>The current user or {@link UserBase UserBase} object</li>
 * <li>The {@link FileSystemSecurityManager2 FileSystemSecurityManager2}
 * object</li>
 * <li>General {@link Context Context} properties</li>
 * </ul>
 *
 */
public class ContextImpl extends Observable implements Context
{
    
// constructors
    /**
     * Creates a context for the unauthenticated principal
     */
    protected ContextImpl(Properties p_prop) throws StorageServerException
    {
    	// Call this constructor and go unauthenticated
    	m_user2 = PrincipalManager.getUnauthenticatedPrincipal();

    	// if the properties is null, start off with a blank set
        if (p_prop == null)
        {
            // A null argument gets a fresh empty set. A supplied Properties object is kept by
            // reference, so later changes made by either side are seen by both.
            m_prop = new Properties();
        }
        else
        {
         m_prop = p_prop;
        }
    }

    /**
     * Creates a context for the given user
     */
    public ContextImpl(UserBase p_user, Properties p_prop)
    {
        // save the user information
        m_user2 = p_user;

        // if the properties is null, start off with a blank set
        if (p_prop == null)
        {
            m_prop = new Properties();
        }
        else
        {
         m_prop = p_prop;
        }
    }
    
    
// public methods
    
    /**
     * Get the current user in the context
     * @return the current user
     */
    public UserBase getContextUser()
    {
        return m_user2;
    }

    /**
     * Get the properties associated with the context
     * @return the properties
     */
    public Properties getProperties()
    {
        return m_prop;
    }
    
    /**
     * Set the user in the context
     * @param p_user user object
     */
    public void setUser(UserBase p_user)
    {
        m_user2 = p_user;
    }

    /**
     * Set the properties
     * @param p_prop properties
     */
    public void setProperties(Properties p_prop)
    {
        // Unlike the constructors, this accepts null, after which getProperties returns null.
        m_prop = p_prop;
    }

    /**
     * Gets the FileSystemSecurityManager associated with this context
     * @return FileSystemSecurityManager2
     */
    public FileSystemSecurityManager2 getContextFileSystemSecurityManager()
    {
        return m_securityManager2;
    }

    /**
     * Set the FileSystemSecurityManager into the context
     * @param p_manager - Manager for permission control
     */
    public void setFileSystemSecurityManager(FileSystemSecurityManager2 p_manager)
    {
        m_securityManager2 = p_manager;
    }
    
    public boolean isEntryReadable(FileSystemEntry p_entry) throws StorageServerException
    {
        checkCorrectContext(p_entry);
        try
        {
        return m_securityManager2.isEntryReadable(p_entry);
    }
        catch( BridelinException l_xe )
        {
            // A StorageServerException from the manager passes through unchanged; any other
            // BridelinException is wrapped, with this context attached.
            if ( l_xe instanceof StorageServerException
            )
                throw ( StorageServerException )l_xe;
            else
                throw new StorageServerException("ContextImpl:174", l_xe, this);
        }
    }

    /**
     * 
     * @param p_entry a file system entry 
     * @return whether the entry is writable 
     */
    public boolean isEntryWriteable(FileSystemEntry p_entry) throws StorageServerException
    {
        checkCorrectContext(p_entry);
        try {
        return m_securityManager2.isEntryWriteable(p_entry);
        } catch( BridelinException l_xe ) {
            if (l_xe instanceof StorageServerException)
                throw (StorageServerException) l_xe;
            else
                throw new StorageServerException("ContextImpl:174 - permissions denied to user " 
                        + getContextUser().getPrincipalID(), l_xe, this);
        }
    }

    /**
     * 
     * @param p_entry a file system entry 
     * @return whether the entry is deletable 
     */
    public boolean isEntryDeleteable(FileSystemEntry p_entry) throws StorageServerException
    {
        checkCorrectContext(p_entry);
        try
        {
        return m_securityManager2.isEntryDeleteable(p_entry);
    }
        catch( BridelinException l_xe )
        {
            if ( l_xe instanceof StorageServerException
            )
                throw ( StorageServerException )l_xe;
            else
                throw new StorageServerException("ContextImpl:182", l_xe, this);
        }
    }
    
    /**
     * 
     * @param p_entry a file system entry 
     * @return whether the permissions of the entry may be changed 
     */
    public boolean isEntryPermissionable(FileSystemEntry p_entry) throws StorageServerException
    {
        checkCorrectContext(p_entry);
        try {
        return m_securityManager2.isEntryPermissionable(p_entry);
        } catch( BridelinException l_xe ) {
            if (l_xe instanceof StorageServerException)
                throw (StorageServerException) l_xe;
            else
                throw new StorageServerException("ContextImpl:174", l_xe, this);
        }
    }

    public boolean isEntryOwner(FileSystemEntry p_entry) throws StorageServerException
    {
        checkCorrectContext(p_entry);
        try
        {
        return m_securityManager2.isEntryOwner(p_entry);
    }
        catch( BridelinException l_xe )
        {
            if ( l_xe instanceof StorageServerException
            )
                throw ( StorageServerException )l_xe;
            else
                throw new StorageServerException("ContextImpl:207", l_xe, this);
        }
    }

    public boolean isEntryUnlocked(FileSystemEntry p_entry) throws StorageServerException
    {
        checkCorrectContext(p_entry);
        try
        {
        return m_securityManager2.isEntryUnlocked(p_entry);
    }
        catch( BridelinException l_xe )
        {
            if ( l_xe instanceof StorageServerException
            )
                throw ( StorageServerException )l_xe;
            else
                throw new StorageServerException("ContextImpl:208", l_xe, this);
        }
    }

    public boolean verifyConditions(FileSystemEntry p_entry)
        throws BridelinException
    {
        // perform checks only if p_entry is not null.
        if (p_entry != null)
       checkCorrectContext(p_entry);

       return areConditionsValid(p_entry);
    }

    public String checkConditions(FileSystemEntry p_entry)
        throws BridelinException
    {
        checkCorrectContext(p_entry);

        boolean p_isValid = areConditionsValid(p_entry);
        return ( p_isValid ? "CONDITIONS_OK" : "CONDITIONS_FAILED" );
    }

    public boolean verifyBandwidth(VirtualServer p_fileVirtualServer, String p_path, Context p_context)
        throws StorageServerException
    {
        try
        {
        return m_securityManager2.verifyBandwidth(p_fileVirtualServer, p_path, p_context);
        }
        catch ( BridelinException l_xe )
        {
            if ( l_xe instanceof StorageServerException )
                throw ( StorageServerException )l_xe;
            else
                throw new StorageServerException("ContextImpl:240", l_xe, this);
        }
    }

    public boolean doesUserMatchContext( UserBase p_user, Context p_context ) throws StorageServerException
    {
        try
        {
            return m_securityManager2.doesUserMatchContext( p_user, p_context );
        }
        catch( BridelinException l_xe )
        {
            if ( l_xe instanceof StorageServerException )
                throw ( StorageServerException )l_xe;
            else
                throw new StorageServerException("ContextImpl:259", l_xe, this); }
    }

    public boolean isAdminSecurityManager()
    throws BridelinException {
        try {
            // Only a FileSystemSecurityManager3 can report itself as an admin manager; any other
            // manager counts as non-admin.
            if (m_securityManager2 instanceof FileSystemSecurityManager3) {
                FileSystemSecurityManager3 l_manager3 = (FileSystemSecurityManager3) m_securityManager2; 
                return l_manager3.isAdminSecurityManager();
            }
            return false;
        } catch( BridelinException l_xe )
        {
            if ( l_xe instanceof StorageServerException
            )
                throw ( StorageServerException )l_xe;
            else
                throw new StorageServerException("ContextImpl:224", l_xe, this);
        }
    }

    /**
     * return whether the transaction has been aborted
     */
    public boolean isTransactionAborted()
    {
        // The transaction counts as aborted while at least one recorded exception is left on the
        // stack.
        return (!m_exceptions.empty());
    }

    /**
     * abort the transaction
     * @param p_e exception thrown that caused the transaction to abort
     */
    public void abortTransaction(Exception p_e)
    {
        m_exceptions.push(p_e);
    }

    public Exception popException()
    {
        try
        {
            // Returns null instead of throwing when no exception has been recorded.
            return (Exception) m_exceptions.pop();
        }
        catch (EmptyStackException l_ese)
        {
            return null;
        }
    }

    /**
     * commit the context and perform the db inserts, updates, deletes, &amp; ddl
     * statements executed on the context
     */
    public void commitContext() throws StorageServerException
    {
    	
        // A nested call on the thread already committing returns at once, so a trigger that
        // commits from inside an event handler does not run the commit twice. Only the current
        // thread is compared; another thread is not held back here.
        if (m_inCommit == Thread.currentThread())
            return;
        
        try
        {
            m_inCommit = Thread.currentThread();
            // Any exception recorded through abortTransaction turns the commit into a rollback.
            // performAbortCleanup always throws, so the caller sees the commit fail.
            if (!m_exceptions.empty())
            {
                performAbortCleanup();
            }
            else
            {
                // copy the events so that a recursive commitContext() called
                // by a trigger cannot alter them
                Vector l_events = new Vector();
                l_events.addAll(m_events);
                
                if (l_events.size() != 0)
                {
                    try
                    {
                        // Synchronous events are raised before the database commit so that a
                        // listener can still veto. On any failure the transaction is rolled back
                        // and the original exception is rethrown. A VetoEventException or
                        // StorageServerException keeps its type; anything else is wrapped.
                        StorageServerEventBrokerImpl.raiseSetOfSyncEvents(l_events, this);
                    }
                    catch (Exception l_e)
                    {
                        try
                        {
                            // roll back the transaction; the original exception is rethrown below
                            performAbortCleanup();
                        }
                        catch (StorageServerException l_ignore)
                        {
                            // ignored
                        }

                        if (l_e instanceof VetoEventException)
                        {
                            throw (VetoEventException)l_e;
                        }
                        else if ( l_e instanceof StorageServerException )
                            throw (StorageServerException) l_e;
                        else
                            throw new StorageServerException("ContextImpl:280", l_e, this);
                    }
                }

                // no exceptions then finish the transaction
                endTransaction(true);

                // Asynchronous events are raised only after endTransaction(true) returns. They go
                // out from the copy, so they still fire even though m_events is cleared in the
                // finally block.
                if (l_events.size() != 0)
                    StorageServerEventBrokerImpl.raiseSetOfAsyncEvents(l_events, this);
            }
        }
        finally
        {
            // This runs on success and on failure, so queued events never carry over into the next
            // transaction and the re-entrancy guard is always released.
            m_events.clear();
            m_inCommit = null;
        }
    }

    /**
     * rollback the context to the beginning of the transaction so any db inserts,
     * updates, deletes, &amp; ddl statements executed on the context are not
     * committed to the db
     */
    public void rollbackContext() throws StorageServerException
    {
        // Events and recorded exceptions are cleared only after endTransaction succeeds. If it
        // throws, they remain.
        endTransaction(false);
        m_events.clear();
        m_exceptions.clear();
    }

    /**
     * Return a database connection to the xythosbase database
     * @return JDBCConnection to xythosbase
     */
    public JDBCConnection getBaseDBConnection() throws StorageServerException {
        // Admin contexts always get the admin base connection instead of the regular base
        // connection.
        if (m_bAdmin)
            return getAdminBaseDBConnection();
        synchronized ( m_usedConnections )
        {

            try
            {

                JDBCConnection l_return;
                // Each database name maps to one borrowed connection per context. Repeated calls
                // share it, so all work goes into one transaction until endTransaction returns it.
                if ( ( l_return = ( JDBCConnection ) m_usedConnections.get( "XYTHOSBASE" ) ) != null )
                {
                    return l_return;
                }

                JDBCConnection l_dbcon = JDBCConnectionPool.borrowBaseConnection();
                m_usedConnections.put( "XYTHOSBASE", l_dbcon );
                return l_dbcon;

            }
            catch ( InternalException l_ie )
            {
                throw new StorageServerException( "ContextImpl:20", l_ie, this);
            }
        }

    }

    /**
     * return a Database connection
     *
     * @param p_DBName name of the database
     * @return JDBCConnection to the database
     */
    public JDBCConnection getDBConnection( String p_DBName ) throws StorageServerException
    {

        synchronized ( m_usedConnections )
        {
            try
            {

                JDBCConnection l_return;
                // The name is used as given as the cache key, so the same database under two
                // spellings would borrow two connections.
                if ( ( l_return = ( JDBCConnection ) m_usedConnections.get( p_DBName ) ) != null )
                {
                    return l_return;
                }

                JDBCConnection l_dbcon = JDBCConnectionPool.borrowConnection( p_DBName );
                m_usedConnections.put( p_DBName, l_dbcon );
                return l_dbcon;

            }
            catch ( InternalException l_ie )
            {
                StorageServerException l_sse = new StorageServerException( "ContextImpl:30 ", l_ie, this);
                if ( XSSLog.m_bBridelinSessionTrace )
                    XSSLog.logException( XSSLog.BRIDELIN_SESSION_TRACE, "ContextImpl:30 DB Connect failed", l_sse );
                throw l_sse;
            }
        }

    }

    /**
     * return the StorageLocation of the database by p_DBName
     *
     * @param p_DBName name of the database
     * @return StorageLocation of the database
     */
    public StorageLocation getStorageLocation(String p_DBName) throws StorageServerException
    {
        try
        {
            JDBCConnectionPool l_pool = JDBCConnectionPool.getJDBCConnectionPool(p_DBName);

            return l_pool.getPoolParameters().getStorageLocation();
        }
        catch (BridelinException l_xe)
        {
            // Every BridelinException is wrapped here, including a StorageServerException.
            throw new StorageServerException("ContextImpl:3434", l_xe, this);
        }
    }

    public StorageLocation getTemporaryStorageLocation(String p_DBName) throws StorageServerException
    {
        try
        {
            JDBCConnectionPool l_pool = JDBCConnectionPool.getJDBCConnectionPool(p_DBName);

            return l_pool.getPoolParameters().getTemporaryStorageLocation();
        }
        catch (BridelinException l_xe)
        {
            throw new StorageServerException("ContextImpl:3434", l_xe, this);
        }
    }

    /**
     *
     * Looks up an uncommitted directory entry in the context's cache
     */
    public DirectoryEntry getDirectoryEntryFromCache(VirtualServer p_virtualServer,
            String p_fullName,
            boolean [] p_valueContainedInCache)
    throws StorageServerException
    {
        // first, combine the vserver name and fullname of the entry
        String l_hash = (p_virtualServer.getName() + p_fullName);
        // get the object from the cache
        Object l_obj = m_directoryEntries.get( l_hash );

        // if it isn't found, report that it is not cached
        if ( l_obj == null )
        {
            // The flag tells a caller apart two cases: "not cached" (false) and "cached as not
            // existing" (true with a null return).
            p_valueContainedInCache[0] = false;
            return null;
            // don't search for the directoryentry until the transaction is committed

        }
        else
        {

            // if we found a directory entry then return it
            if ( l_obj instanceof DirectoryEntry )
            {
                p_valueContainedInCache[0] = true;
                return ( DirectoryEntry )l_obj;
            }

            // if its not a directory entry then we dont have a directory entry
            else
            {
                // A Boolean.FALSE marker means the entry was recorded as absent in this
                // transaction, so null is returned with the flag set.
                p_valueContainedInCache[0] = true;
                return null;
            }
        }
    }


    /**
     *
     * Returns a enumeration of the uncommited direcetory entries
     */
    public Enumeration getDirectoryEntryEnumerationFromCache()
    {
        // Returns a snapshot that holds only real entries; absence markers are left out.
        Enumeration l_e = m_directoryEntries.elements();
        Vector l_return = new Vector( 25 );
        while ( l_e.hasMoreElements() )
        {
            Object l_obj = l_e.nextElement();
            if ( l_obj instanceof DirectoryEntry )
                l_return.addElement( l_obj );

        }
        return l_return.elements();
    }

    /**
     *
     * Adds a direcetory entry to the hash table
     */
    public void putDirectoryEntryIntoCache(VirtualServer p_virtualServer, String p_fullName, DirectoryEntry p_dirent )
    {

        String l_hash = (p_virtualServer.getName() + p_fullName);

        // A null entry is stored as Boolean.FALSE, because a Hashtable cannot hold null values.
        // getDirectoryEntryFromCache reads that marker as a known absence.
        if ( p_dirent == null )
        {
            m_directoryEntries.put( l_hash, Boolean.FALSE );
        }
        else
        {
            m_directoryEntries.put( l_hash, p_dirent );
        }
    }

    /**
     *
     * Removes a direcetory entry from the hash table
     */
    public void removeDirectoryEntryFromCache( DirectoryEntry p_dirent )
    {
        m_directoryEntries.remove( (p_dirent.getVirtualServer().getName() + p_dirent.getName()) );
    }

    /**
     * returns true if there is bandwidth left under the virtual server and
     * the toplevel directory (p_directory)
     *
     */
    public boolean isBandwidthAvailable(VirtualServer p_virtualServer, String p_directory)
        throws StorageServerException
    {

        long[] l_cachedBandwidth = (long[])m_bandwidthAvailable.get( (p_virtualServer + p_directory));
        boolean l_return = false;

        // On a cache miss the figures are read from the database and cached. Every later lookup in
        // the same transaction reuses that first reading.
        if (l_cachedBandwidth == null)
        {
            l_cachedBandwidth = setBandwidthInfo(p_virtualServer, p_directory);
        }

        if (l_cachedBandwidth[0] == 1)
        {
            l_return = true;
        }

        return l_return;
    }

    /*
     * returns the TimeStamp of the start of the current bandwidth period
     */
    public Timestamp getBandwidthPeriodStart(VirtualServer p_virtualServer, String p_topLevelDirectory)
        throws StorageServerException
    {
        long[] l_cachedBandwidth = (long[])m_bandwidthAvailable.get( (p_virtualServer + p_topLevelDirectory));

        if (l_cachedBandwidth == null)
        {
            l_cachedBandwidth = setBandwidthInfo(p_virtualServer, p_topLevelDirectory);
        }

        return(new Timestamp(l_cachedBandwidth[1]));
    }

    /*
     * returns the number of bytes transferred by the toplevel directory 
     * within the given bandwidth period 
     */
    public long getBandwidthUsedThisPeriod(VirtualServer p_virtualServer, String p_topLevelDirectory)
        throws StorageServerException
    {
        long[] l_cachedBandwidth = (long[])m_bandwidthAvailable.get( (p_virtualServer + p_topLevelDirectory));

        if (l_cachedBandwidth == null)
        {
            l_cachedBandwidth = setBandwidthInfo(p_virtualServer, p_topLevelDirectory);
        }

        return(l_cachedBandwidth[2]);
    }

    /*
     * returns the number of bytes transferred by the toplevel directory 
     * since creation
     */
    public long getBandwidthUsedTotal(VirtualServer p_virtualServer, String p_topLevelDirectory)
        throws StorageServerException
    {
        long[] l_cachedBandwidth = (long[])m_bandwidthAvailable.get( (p_virtualServer + p_topLevelDirectory));

        if (l_cachedBandwidth == null)
        {
            l_cachedBandwidth = setBandwidthInfo(p_virtualServer, p_topLevelDirectory);
        }

        return(l_cachedBandwidth[3]);
    }

    /**
     * A wrapper for populateBandwidthInfo. This call reads the bandwidth record
     * from the database and passes its values to populateBandwidthInfo
     *
     * returns an array w/ 0 = isAvailable, 1 = periodStart, 2 = bytesUsedThisPeriod, 3 = bytesUsedTotal
     *
     */
    public long[] setBandwidthInfo(VirtualServer p_virtualServer, String p_directory )
        throws StorageServerException
    {

        // This needs a connection to the document store of the directory's top-level directory. A
        // missing top-level directory or store name gives null here, which is reported as an
        // error.
        JDBCConnection l_dbcon = getFileSystemConnection( p_virtualServer, FileSystemUtil.getTopLevelDirectory( p_directory ) );
        if ( l_dbcon == null )
        {
            throw new StorageServerException( "ContextImpl:40", this );
        }


        ContextImplSql l_contextImplSql;
        try
        {
            l_contextImplSql = ( ContextImplSql )l_dbcon.sqlClassLookup( m_className );
            // the record is looked up by the top level, second level and full directory name
            JDBCResultSet l_rset = null;
            long[] l_return;
            try
            {
                l_rset = l_contextImplSql.isBandwidthAvailable( l_dbcon,
                        FileSystemUtil.getTopLevelDirectory( p_directory ),
                        FileSystemUtil.getSecondLevelDirectory( p_directory ),
                        p_directory,
                        ( ( VirtualServerImpl )p_virtualServer ).getID() );
                // Exactly the first row is used. No row is an error, not a sign of unlimited
                // bandwidth.
                if ( !l_rset.next() )
                {
                    throw new StorageServerException( "ContextImpl:50 No bandwidth record for " + p_virtualServer + p_directory, this );
                }

                long l_periodStart = l_rset.getTimestamp( 1 ).getTime();
                long l_bytesUsedThisPeriod = l_rset.getLong( 2 );
                long l_bytesUsedTotal = l_rset.getLong( 3 );

                l_return = populateBandwidthInfo(p_virtualServer, p_directory, l_periodStart, l_bytesUsedThisPeriod, l_bytesUsedTotal);

            }
            finally
            {
                // The result set is closed even when reading a column or populating the cache
                // throws.
                if ( l_rset != null )
                {
                    l_rset.close();
                }
            }

            return l_return;

        }
        catch ( InternalException l_ie )
        {
            throw new StorageServerException( "ContextImpl:55", l_ie, this );
        }

    }



    /**
     * populateBandwidthInfo
     *
     * fills the m_bandwidthAvailable hashtable with the given array of bandwidth
     * info
     *
     * @param p_periodStart the start time given in millisecs
     * @param p_bytesUsedThisPeriod  number of bytes used during this time period
     * @param p_bytesUsedTotal number of bytes used total
     *
     * returns an array w/ 0 = isAvailable, 1 = periodStart, 2 = bytesUsedThisPeriod, 3 = bytesUsedTotal
     *
     */
    public long[] populateBandwidthInfo (VirtualServer p_virtualServer, String p_directory, long p_periodStart,
            long p_bytesUsedThisPeriod, long p_bytesUsedTotal )
    throws StorageServerException
    {

        long[] l_return = new long[4];
        l_return[1]=p_periodStart;
        l_return[2]=p_bytesUsedThisPeriod;
        l_return[3]=p_bytesUsedTotal;
        // in this bandwidth limits mode the bytes used are reported as zero
        if (Parameters.getBandwidthLimitsEnabled() == Parameters.BANDWIDTH_OFF )
        {
            l_return[2] = 0;
            l_return[3] = 0;
        }


        // now check whether the transfers are over the limits
        long l_now = System.currentTimeMillis();
        int l_interval = Parameters.getBandwidthQuotaIntervalHours();

        // default to -1 (unlimited) if the quota cannot be retrieved
        long l_bandwidthQuota = -1;
        // If the entry or its quota cannot be read, the quota stays at -1 and the directory is
        // treated as unlimited.
        try
        {
            FileSystemEntry l_dir = FileSystem.findEntry( p_virtualServer,
                    p_directory,
                    false,
                    this );
            l_bandwidthQuota = BandwidthAdministrator.getApplicableBandwidthQuota( l_dir, this );
        }
        catch ( BridelinException l_xe )
        {
            XSSLog.logException( XSSLog.BRIDELIN_SESSION_ERROR, "ContextImpl:558", "Can not retrieve assigned bandwidth quota.  Assuming unlimited.", l_xe );
        }

        // the if statements have to be in this order
        if ( l_bandwidthQuota == -1 )
        {   //folder has unlimited bandwidth
            l_return[0] = 1;

            //l_return[2] is used in calculating the space available which is
            //used to update the bandwidth record
            l_return[2] = 0;
            l_return[3] = 0;
        }

        else if ( (l_now - ((l_interval*60L*60L*1000L)+l_return[1])) > 0)
        {
            // the current bandwidth period has expired, so bandwidth is available again
            l_return[0] = 1;
        }
        else if ( l_return[2] > l_bandwidthQuota )
        {
            // last time we checked we exceeded bandwidth for this time period.
            // We still don't have bandwidth available
            l_return[0] = 0;
        }
        else
        {
            // we're not over the limit so we're good to go.
            l_return[0] = 1;
        }

        // The array is cached under the string form of the virtual server followed by the
        // directory. The four getters use this same key, and endTransaction clears it.
        m_bandwidthAvailable.put( (p_virtualServer + p_directory), l_return);

        return l_return;
    }


    /**
     * addEvent
     * Add an event to the event list
     *
     * @param p_event the event to add
     * @param p_isTransactional
     */
    public void addEvent(FileSystemEvent p_event, boolean p_isTransactional)
    {

        // Transactional events wait in m_events until commitContext, and are dropped on rollback.
        // Other events are raised asynchronously at once.
        if (p_isTransactional)
        {
            m_events.add( p_event );
        }
        else
        {
            // actually raise the event if the event is not transactional
            StorageServerEventBrokerImpl.raiseAsyncEvent(p_event, this);
        }
    }

    /**
     * Add a directory entry to the list of resources which have changed and will
     * need to be 'posted' at the end of the session.
     *
     * @param p_dirent
     */
    public void addChangedDirectoryEntry( DirectoryEntry p_dirent )
    {
        synchronized ( m_changedDirectoryEntries )
        {
            m_changedDirectoryEntries.addElement( p_dirent );
        }
    }

    /**
     * Removes a resource from the list of resources which have changed.
     *
     * @param p_dirent the directory entry to remove
     */
    public void removeChangedDirectoryEntry( DirectoryEntry p_dirent )
    {
        synchronized ( m_changedDirectoryEntries )
        {
            m_changedDirectoryEntries.removeElement( p_dirent );
        }
    }


    /**
     * getFileSystemConnection
     * get a connection from the xfsbase database that is associated with the
     * toplevel directory record
     *
     * @param p_virtualServer the virtual server the level directory exists in
     * @param p_topLevelDirectory top level directory name
     * @return the JDBCConnection
     * @throws StorageServerException
     */
    public JDBCConnection getFileSystemConnection( VirtualServer p_virtualServer, String p_topLevelDirectory )
    throws StorageServerException
    {
        // first, get the toplevel directory
        FileSystemTopLevelDirectory l_rd = TopLevelDirectory.find( p_virtualServer, p_topLevelDirectory, this );
        if ( l_rd == null )
        {
            return null;
        }

        String l_schemaName = l_rd.getDocumentStoreName();
        if ( l_schemaName != null )
        {
            return getDBConnection( l_schemaName );
        }
        return null;
    }





    /** checks the changedDirectoryEntries array and posts the changes to the
     * content area
     *
     * @throws StorageServerException
     */
    public void postChanges()
    throws StorageServerException
    {

        // iterate through the changed directory entries list and update them
        synchronized ( m_changedDirectoryEntries )
        {

            // go through all the changed resources and post changes
            int i;
            // Entries are posted in the order they were added. If one throws, the list is not
            // cleared, so the remaining entries stay pending.
            for ( i = 0; i < m_changedDirectoryEntries.size(); i++ )
            {
                ( ( DirectoryEntry )m_changedDirectoryEntries.elementAt( i ) ).postChanges();
            }

            // remove all the elements which have been posted
            m_changedDirectoryEntries.clear();

        }

    }

    public void setAdminContext()
    {
        m_bAdmin = true;
    }

    /**
     * Controls whether this Context has ownership over a lock
     *
     * @param p_entry the entry whose locks are checked
     */
    public boolean doesUserOwnALock(DirectoryEntry p_entry)
        throws StorageServerException, InvalidRequestException
    {
        Enumeration l_lockse = p_entry.internalGetLocks().elements();
        boolean l_hasLock = false;

        // look for a lock owned by the context user
        while ( l_lockse.hasMoreElements() )
        {
            LockEntry l_lock = ( LockEntry )l_lockse.nextElement();
            try
            {
                // Locks owned by other principals are skipped. The loop stops at the first lock
                // owned by the context user.
                if (!l_lock.getLockOwnerPrincipalID().equals( getContextUser().getPrincipalID() ) )
                    continue;

                l_hasLock = true;
            }
            catch (BridelinException l_xe)
            {
                if (l_xe instanceof StorageServerException)
                    throw (StorageServerException) l_xe;
                else
                    throw new StorageServerException("FileSystemStandardSecurityManager:515", l_xe, this);
            }
            break;
        }
        return l_hasLock;

    }

    /**
     * Returns whether this Context can unlock the specified FileSystemEntry
     *
     * @param p_entry the entry
     * @return true if the entry has no locks or the context user owns one
     */
    public boolean canUnlock( FileSystemEntry p_entry ) throws BridelinException
    {
        if ( p_entry.hasExistingLocks() )
        {
            // An entry that has locks must be a DirectoryEntry, otherwise the cast throws
            // ClassCastException. Without locks, anyone may unlock.
            return doesUserOwnALock( (DirectoryEntry) p_entry );
        }
        else
        {
            return true;
        }
    }

    /**
     * Checks conditions
     *
     * @param p_entry entry with conditions
     */
    public boolean areConditionsValid( FileSystemEntry p_entry ) throws StorageServerException, InvalidRequestException
    {

        // Conditions are always reported valid here.
        return true;

    }

    /**
     * get the default url to the storage server
     *
     * @return the url
     */
    public String getBaseResourceURL() throws StorageServerException
    {

        // grab the default virtual server
        int l_vServerID = Parameters.getDefaultVirtualServerID();
        VirtualServerImpl l_defaultVServer = (VirtualServerImpl)VirtualServerImpl.find( l_vServerID );

        try
        {
            NetworkAddress[] l_networkAddresses = l_defaultVServer.findAllNetworkAddresses();
            // An empty list and a list holding only protocol 2 addresses are each reported with
            // their own message.
            if (l_networkAddresses.length < 1)
            {
                throw new StorageServerException("ContextImpl:760 - The default virtual server needs at least one http network address configured to construct URLS",this);
            }
            int i;
            // skip addresses with protocol 2
            for (i=0; i<l_networkAddresses.length; i++)
                if (l_networkAddresses[i].getProtocol()!=NetworkAddress.SMB_PROTOCOL)
                    break;

            if (l_networkAddresses.length==i)
                throw new StorageServerException("ContextImpl:696 - The default virtual server needs at least one http network address configured to construct URLS",this);

            String l_host = l_networkAddresses[i].getHost();
            int l_port = l_networkAddresses[i].getPort();

            String l_protocol;
            if (l_networkAddresses[i].getProtocol()==NetworkAddress.HTTP_PROTOCOL)
                l_protocol = "http";
            else
                l_protocol = "https";

            StringBuffer l_strBuf = new StringBuffer(l_protocol + "://" + l_host);

            if (l_port>-1 && l_port!=80)
            {
                l_strBuf.append(":");
                l_strBuf.append(l_port);
            }

            return l_strBuf.toString();
        }
        catch ( BridelinException p_xe )
        {
            if ( p_xe instanceof StorageServerException )
                throw ( StorageServerException )p_xe;
            throw new StorageServerException( "ContextImpl:780", p_xe, this );
        }
    }

	public Principal findPrincipal(String p_internalID) throws BridelinException {
		//First look it up in the cache
		if (m_principalCache.containsKey(p_internalID))
			return (Principal)(m_principalCache.get(p_internalID));

		Principal l_pr = PrincipalManager.findPrincipal(p_internalID);
		
		// Only principals that were found are cached, so a missing principal is looked up again on
		// every call. The cache is cleared at each endTransaction.
		if (l_pr != null)
			m_principalCache.put(p_internalID, l_pr);
		
		return l_pr;
	}
	
    /**
     * Returns the CacheReloadFlagSet
     */
    public CacheReloadFlagSet getCacheReloadFlagSet()
    {
        return m_cacheReloadFlagSet;
    }

    /**
     * Disassociates a lock from a request; this implementation does nothing.
     */
    public void removeLockFromRequest( String p_lockToken )
    {

    }

    /**
     * Finallize this class
     */
    protected void finalize() throws Throwable
    {
        try
        {
            // if this is garbage collected roll back what is waiting in the transaction
            endTransaction( false );
        }
        catch ( StorageServerException l_ide )
        {
            XSSLog.log( XSSLog.ERROR, "ContextImpl:90", l_ide.getStackTraceAsString() );
        }

        super.finalize();
    }

// private methods
    /**
     * return the database connection to the xythosadminbase database
     */
    private JDBCConnection getAdminBaseDBConnection() throws StorageServerException
    {
        synchronized ( m_usedConnections )
        {
            try
            {
                JDBCConnection l_return;
                // The admin connection has its own key, so a context can hold both the admin and
                // the regular base connection at once.
                if ( ( l_return = ( JDBCConnection ) m_usedConnections.get( "ADMINXYTHOSBASE" ) ) != null )
                {
                    return l_return;
                }

                JDBCConnection l_dbcon = JDBCConnectionPool.borrowAdminBaseConnection();
                m_usedConnections.put( "ADMINXYTHOSBASE", l_dbcon );
                return l_dbcon;
            }
            catch ( InternalException l_ie )
            {
                throw new StorageServerException("ContextImpl:759", l_ie, this);
            }
        }
    }

    /**
     * Posts the changed entries, then commits or rolls back and returns every borrowed connection.
     * It then clears the per-transaction caches. Observers are told the outcome even when a step
     * throws.
     */
    private synchronized void endTransaction(boolean p_commit) throws StorageServerException
    {

        try
        {

            // If posting throws, the connections are still committed or rolled back and returned
            // in the finally block. After that the posting exception propagates.
            try
            {
                // commit what ever we can recover
                postChanges();
            }
            finally
            {
                // the connections are returned even if posting the changes failed
                synchronized ( m_usedConnections )
                {

                    Exception l_error = null;
                    // returns the connections

                    Enumeration l_e = m_usedConnections.keys();

                    while ( l_e.hasMoreElements() )
                    {
                        String l_connectionName = ( String ) l_e.nextElement();
                        JDBCConnection l_dbcon = ( JDBCConnection ) m_usedConnections.get( l_connectionName );
                        m_usedConnections.remove( l_connectionName );

                        try
                        {
                            if ( !l_dbcon.isClosed() )
                            {
                                // A closed connection is neither committed nor rolled back, but it
                                // is still handed back to the pool below.
                                if ( p_commit )
                                {
                                    l_dbcon.commit();
                                }
                                else
                                {
                                    l_dbcon.rollback();
                                }
                            }
                        }
                        catch ( SQLException l_se )
                        {
                            // The loop keeps going after a failure so that every connection is
                            // returned. If several fail, only the last error is reported in the
                            // exception thrown after cleanup.
                            l_error = l_se;
                        }

                        try
                        {
                            JDBCConnectionPool.returnConnection( l_dbcon );
                        }
                        catch ( InternalException l_ie )
                        {
                            l_error = l_ie;
                            if ( XSSLog.m_bJdbcConnPoolTrace )
                                XSSLog.log( XSSLog.JDBC_CONN_POOL_TRACE, "ContextImpl:800", "Problem returning connection '" + l_dbcon + "' to pool");
                            l_dbcon = null;
                            System.gc();
                        }
                    }

                    // The reload runs after the connections are committed or rolled back, on both
                    // paths. A fresh flag set is made so that later transactions start with no
                    // reload pending.
                    if (m_cacheReloadFlagSet.isReloadNeeded())
                    {
                        InternalAdminUtil.reloadAllServers( CacheMaster.getReloadProperties(this) );
                        m_cacheReloadFlagSet = new CacheReloadFlagSet();
                    }


                    // clear the directory entries
                    m_directoryEntries.clear();
                    // Cached bandwidth figures and principals live for one transaction only. The
                    // next transaction reads them again from the database.
                    m_bandwidthAvailable.clear();

					//Reset the principal Cache
					m_principalCache.clear();
                
                    if ( l_error != null )
                    {
                        throw new StorageServerException( "ContextImpl:100", l_error, this );
                    }

                }
            }
        }
        finally
        {
            // This runs in the outer finally, so observers receive OBSERVERED_COMMIT or
            // OBSERVERED_ROLLBACK even when posting or returning a connection failed.
            setChanged();
            notifyObservers(p_commit ? OBSERVERED_COMMIT : OBSERVERED_ROLLBACK);
        }
    }



    private void performAbortCleanup() throws StorageServerException
    {
        // The rollback happens before the exceptions are gathered, so the connections are returned
        // even though this method always ends by throwing.
        endTransaction(false);
        m_events.clear();

        Exception l_e = null;
        StringBuffer l_exceptions = new StringBuffer();

        for (;;)
        {
            try
            {
                // Drains the whole stack, newest exception first. Afterwards isTransactionAborted
                // reports false.
                l_e = ( Exception ) m_exceptions.pop();
            }
            catch (EmptyStackException l_ese)
            {
                break;
            }

            ByteArrayOutputStream l_baos = new ByteArrayOutputStream();
            PrintWriter l_pw = new PrintWriter(l_baos, true);
            l_e.printStackTrace(l_pw);
            String l_excStr = l_baos.toString();

            l_exceptions.append(l_excStr).append( "\n" );
        }

        // The message embeds the full stack trace of every recorded exception, each followed by a
        // newline.
        StorageServerException l_sse = new StorageServerException( "ContextImpl:199 Transaction Aborted \n(" + l_exceptions.toString() + ")\n", this);
        if (XSSLog.m_bBridelinSessionTrace)
            XSSLog.logException( XSSLog.BRIDELIN_SESSION_TRACE, "ContextImpl:201 Transaction Aborted", l_sse );
        throw l_sse;
    }

    private static FileSystemSecurityManager2 initManager2()
    {
        FileSystemSecurityManager2 l_mgr = null;

        try
        {
            // The manager class is named by global parameter 17 and must have a public no-argument
            // constructor.
            String l_className = Parameters.getGlobalParameter( Parameters.FILE_SYSTEM_SECURITY_MANAGER_CLASS ).getValue();
            l_mgr = ( FileSystemSecurityManager2 ) Class.forName( l_className )
            .newInstance();
        }
        catch ( Exception l_e )
        {
            XSSLog.logException( XSSLog.ERROR, "ERROR: Failed to load FileSystemSecurityManager class", l_e );
            // When the configured class loads but is not a FileSystemSecurityManager2, no fallback
            // is tried and the default manager stays null.
            if ( l_e instanceof ClassCastException )
            {
                // the configured class is not a FileSystemSecurityManager2;
                // no manager is set
            }
            else
            {
                try
                {
                    // For any other failure the standard manager is loaded instead. If that also
                    // fails, the RuntimeException escapes the static initializer and the class
                    // cannot be initialized.
                    l_mgr = ( FileSystemSecurityManager2 ) Class.forName( "com.bridelin.storageServer.security.api.FileSystemStandardSecurityManager" )
                    .newInstance();
                }
                catch ( Exception l_e2 )
                {
                    XSSLog.logException(
                            XSSLog.ERROR, "ERROR: Failed to load default FileSystemSecurityManager class", l_e2 );
                    throw new RuntimeException();
                }
            }
        }
        return l_mgr;
    }


    /**
     * This method assures that the context passed to the objects being acted on
     * is consistent with that in the FileSystemEntry.  This will prevent a user
     * who has obtained a result set which contains FileSystemEntries from passing
     * in his/her Context and doing a permissions check which makes sure he/she
     * can do what he/she wants.
     */
    private void checkCorrectContext( FileSystemEntry p_entry ) throws StorageServerException
    {
        // Permission checks require the entry to have been looked up through this same context. A
        // null entry or an entry without a context is rejected before comparing.
        if ( p_entry == null )
            throw new StorageServerException( "ContextImpl:871", this);
        ContextImpl l_entryContext = ( ContextImpl )p_entry.getContext();
        if ( l_entryContext == null )
            throw new StorageServerException( "ContextImpl:873", this);
        // With equals inherited from Object, this is an identity test: a different context holding
        // the same user is still refused.
        if (!equals(l_entryContext))
            throw new StorageServerException( "ContextImpl:879  The context which is " +
                    "being used to  check permission is not the same context which was " +
                    "used to get the entry. If the context users or security management " +
                    "modules are different,  consistent results cannot be returned.  Look up" +
                    " the entry with the  same context that is used to check permission.", this );
    }

    /**
     * These values are passed to observers after each transaction ends, to tell a commit from a
     * rollback.
     */
    public static final Integer OBSERVERED_COMMIT = new Integer(0);
    public static final Integer OBSERVERED_ROLLBACK = new Integer(1);
    
// private fields
    
    private CacheReloadFlagSet m_cacheReloadFlagSet = new CacheReloadFlagSet();

    /**
     * connections that have been given to the user
     *
     * m_usedConnections Hashtable containing connection objects that the user currently
     * has. The key is the name of the db
     */
    private Hashtable m_usedConnections = new Hashtable( 5 );

    /**
     * directoryEntries Hashtable containing the directory entries that reside in this
     * context all connections are associated with this transaction
     */
    private Hashtable m_directoryEntries=new Hashtable(10);

    /**
     * for performance, a hashtable containing the information associated with the local
     * bandwidth hit counter
     * The array values are a long[] of 0 = isBandwidthAvailable, 1 = periodStart,
     * 2 = bytesTransferredThisPeriod, 3 = bytesTransferredTotal
     */
    private Hashtable m_bandwidthAvailable = new Hashtable(5);

	
	//A cache of the principals for this context
	private Hashtable m_principalCache = new Hashtable(5);

    /**
     * list of events that should be posted if this is transactional
     */
    private Vector m_events = new Vector(5);

    /**
     * changedDirectoryEntries Vector containing the directory entries that need to be
     * posted
     *
     */
    private Vector m_changedDirectoryEntries = new Vector( 5 );

    private Properties m_prop;

    private UserBase m_user2;

    private Stack m_exceptions = new Stack();

    private Thread m_inCommit = null;

    /**
     * holds the private instance of the security manager used to check
     * permissions.
     */
    private FileSystemSecurityManager2 m_securityManager2 = m_defaultSecurityManager2;

    /**
     * This static is set when the class is initialized, before any instance exists, so each new
     * context starts with this manager unless setFileSystemSecurityManager replaces it.
     */
    private static FileSystemSecurityManager2 m_defaultSecurityManager2 = initManager2();

    private boolean m_bAdmin = false;

    private static String m_className = "com.bridelin.security.ContextImpl";

    private static final String RCSVersion = ClassVersionCache.addClass( "$Header: /usr/cvs/wfs42/com/bridelin/security/ContextImpl.java,v 42.14 2005/03/10 01:25:05 builduser Exp $");
}
