package com.bridelin.common.dbConnect;

import com.bridelin.common.ExternalStorageLocationImpl;
import com.bridelin.common.InternalException;
import com.bridelin.common.ParameterMaster;
import com.bridelin.common.StorageLocationImpl;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.ExternalStorageLocation;
import com.bridelin.common.api.StorageFilter;
import com.bridelin.common.api.StorageLocation;
import com.bridelin.common.dbConnect.sql.JDBCConnectionPoolSql;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.util.XSSLog;

import java.sql.SQLException;

/**
 * A data object class that reads PoolParameters from the database global schema
 * and holds them internally.
 */
public class PoolParameters
	{

	/**
	 * Key passed to sqlClassLookup to get the JDBCConnectionPoolSql used by every query and update
	 * in this class, so it must stay equal to this class's fully qualified name.
	 */
	private static final String m_className="com.bridelin.common.dbConnect.PoolParameters";

    /**
     * Registers this class's version header with ClassVersionCache when the class loads.
     */
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/dbConnect/PoolParameters.java,v 42.5 2004/07/16 00:06:06 devuser Exp $");


    /**
     * Every constructor overwrites these initial values, so they never reach a built object.
     */
    private String
        m_poolID="BRIDELIN_POOL",
        m_poolType="BRIDELIN_POOL",
        m_dbType="postgresql",
        m_dbUserName="dbuser",
        m_dbPassword="PASSWORD_PLACEHOLDER",
        m_JDBCConnectionURL="jdbc:oracle:thin:@dbhost.example:1521:ORCL";

    private int
        m_connectionExpirationMinutes=3600000,
        m_connectionDeadSeconds=300,
        m_maxConnections=20,
        m_minConnections=5;

    private StorageLocation
        m_storageLocation=null,
        m_temporaryStorageLocation=null;

    private int m_temporaryStorageDeleteDays=0;
    private int m_systemDeleteAuditDays=0;
    /**
     * No constructor except the row-based one sets this, so other pools keep "" and getDisplayName
     * falls back to a name built from the pool type.
     */
    private String m_poolDisplayName="";

    private StorageFilter m_storageFilter=null;

    /**
     * Stored filter class name that could not be loaded, kept so that a save writes it back.
     */
    private String m_unloadedStorageFilterClass=null;


    /**
     * Creates a new PoolParameters from the values of a pool row
     * read from the Global Schema
     */
    private PoolParameters
        (String p_poolID, String p_poolType,
         String p_DBUsername, String p_DBPassword, String p_DBType,
         String p_JDBCConnectionURL, int p_connectionExpirationMinutes, int p_maxConnections, int p_minConnections,
         int p_connectionDeadSeconds, StorageLocation p_storageLocation, StorageLocation p_temporaryStorageLocation,
         int p_temporaryStorageDeleteDays, int p_systemDeleteAuditDays, String p_poolDisplayName, String p_storageFilterClass)
        {
        m_poolID=p_poolID;
        m_poolDisplayName=p_poolDisplayName;
        m_dbType=p_DBType;
        m_dbUserName=p_DBUsername;
        m_dbPassword=p_DBPassword;
        m_JDBCConnectionURL=p_JDBCConnectionURL;
        m_connectionExpirationMinutes=p_connectionExpirationMinutes;
        m_maxConnections=p_maxConnections;
        m_connectionDeadSeconds=p_connectionDeadSeconds;
        m_minConnections=p_minConnections;
        m_storageLocation=p_storageLocation;
        m_temporaryStorageLocation=p_temporaryStorageLocation;
        m_temporaryStorageDeleteDays=p_temporaryStorageDeleteDays;
        m_systemDeleteAuditDays=p_systemDeleteAuditDays;
        m_poolType=p_poolType;
        // A filter class that cannot be loaded is logged and left null, so the pool is still
        // built, with no storage filter.
        try
        	{
        	m_storageFilter=getStorageFilterFromClassName(p_storageFilterClass);
        	}
    	catch(InternalException l_ie)
    		{
    		XSSLog.logException(XSSLog.JDBC_CONN_POOL_ERROR,"PoolParamters:150","Error loading storage filter class.",l_ie);
    		m_unloadedStorageFilterClass=p_storageFilterClass;
    		}
        // m_temporaryStorageDeleteDays is already set above to the same value.
        m_temporaryStorageDeleteDays=p_temporaryStorageDeleteDays;
        }

    /**
     * Create a temporary PoolParamters Object from the parameters passed in
     *
     */
    public PoolParameters(String p_poolID, String p_DBType, String p_DBUsername, String p_DBPassword, String p_JDBCConnectionURL, int p_connectionExpirationMinutes, int p_maxConnections, int p_minConnections, int p_connectionDeadSeconds, String p_storageFilterClass)
        {
        m_poolID=p_poolID;
        m_dbType=p_DBType;
        m_dbUserName=p_DBUsername;
        m_dbPassword=p_DBPassword;
        m_JDBCConnectionURL=p_JDBCConnectionURL;
        m_connectionExpirationMinutes=p_connectionExpirationMinutes;
        m_maxConnections=p_maxConnections;
        m_connectionDeadSeconds=p_connectionDeadSeconds;
        m_minConnections=p_minConnections;
        m_storageLocation=null;
        m_temporaryStorageLocation=null;
        m_temporaryStorageDeleteDays=0;
        m_systemDeleteAuditDays=0;
        // TEMP_POOL is not one of the types getDisplayName knows, so for this object it logs an
        // unknown type and returns "Unknown pool type".
        m_poolType="TEMP_POOL";
        try
        	{
        	m_storageFilter=getStorageFilterFromClassName(p_storageFilterClass);
        	}
    	catch(InternalException l_ie)
    		{
    		XSSLog.logException(XSSLog.JDBC_CONN_POOL_ERROR,"PoolParamters:150","Error loading storage filter class.",l_ie);
    		}
        }

    /**
     *Default Constructor
     */
    public PoolParameters()
        {
        m_poolID="BRIDELIN_POOL";

        m_dbType=ParameterMaster.getBaseDBType();
        m_dbUserName=ParameterMaster.getBaseDBUserName();
        m_dbPassword=ParameterMaster.getBaseDBPassword();

        m_JDBCConnectionURL=ParameterMaster.getBaseJDBCConnectionURL();

        m_connectionExpirationMinutes=Parameters.getBaseConnectionExpirationMinutes();

        m_maxConnections=Parameters.getBaseMaxConnections();

        // The run mode defaults to "server" when the system property is unset. Any other value
        // forces min connections to 0, so nothing outside a server opens idle connections ahead of
        // use.
        if(System.getProperty("Bridelin.RunMode","server").equals("server"))   //if this is not a server, dont allow minConnections to be > 0
            {
            m_minConnections=Parameters.getBaseMinConnections();
            }
        else
            {
            m_minConnections=0;
            }
        // This check only logs. The object is still built with the bad values, so callers that
        // need valid limits must test them again.
        if(m_maxConnections==0 || m_maxConnections<m_minConnections)
            {
            XSSLog.log(XSSLog.JDBC_CONN_POOL_ERROR,"PoolParameters:61","Pool "+m_poolID+": Max connections must be greater than zero, and not smaller than min connections.");
            }

        m_connectionDeadSeconds=Parameters.getBaseConnectionDeadSeconds();

        m_storageLocation=null;
        m_temporaryStorageLocation=null;
        m_temporaryStorageDeleteDays=0;
        m_systemDeleteAuditDays=0;
        m_poolType="BRIDELIN_POOL";
        m_storageFilter=null;
        }

    /**
     *Search for an already created PoolParameters object already defined within the global schema
     *@param JDBCConnection p_baseDBCon The JDBCConnection to be used when calling sql
     *@param p_poolID The ID of the PoolParameters being looked for
     *@param p_poolType The type of pool that is being asked for.
     *@return A PoolParameters object.
     */
    public static PoolParameters findPoolByID(JDBCConnection p_baseDBCon, String p_poolID, String p_poolType) throws InternalException
        {
        JDBCResultSet l_rset=null;
        PoolParameters l_poolParams=null;

        try
            {
            // The result set is closed in the finally block even when no pool matches, but the
            // connection is neither committed nor rolled back here; that is left to the caller.
            JDBCConnectionPoolSql l_poolSql=(JDBCConnectionPoolSql)p_baseDBCon.sqlClassLookup(m_className);

            l_rset=l_poolSql.getConnectionPoolByID(p_baseDBCon, p_poolType, p_poolID);

            if(l_rset.next())
                {
                // Column 1 holds the pool ID, and a row for a different ID is treated the same as
                // no row at all.
                if(p_poolID.equals(l_rset.getString(1)))
                    {
                    l_poolParams=internalCreatePool(l_rset);
                    }
                else
                    {
                    throw(new InternalException(" PoolParameters:176 No pool found: "+p_poolType+" "+p_poolID+" not equal to "+l_rset.getString(1)));
                    }
                }
            else
                {
                throw(new InternalException(" PoolParameters:176 No pool found: "+p_poolType+" "+p_poolID));
                }
            }
        finally
            {
            if(l_rset!=null)
                {
                l_rset.close();
                }
            }
        return l_poolParams;
        }
    /**
     *Search for an already created PoolParameters object already defined within the global schema
     *searching on the poolDisplayName
     *@param JDBCConnection p_baseDBCon The JDBCConnection to be used when calling sql
     *@param p_poolDisplayName The display name of the PoolParameters being looked for
     *@param p_poolType The type of pool that is being asked for.
     *@return A PoolParameters object.
     */
    public static PoolParameters findPoolByDisplayName(JDBCConnection p_baseDBCon, String p_poolDisplayName, String p_poolType) throws InternalException
        {
        JDBCResultSet l_rset = null;
        PoolParameters l_poolParams = null;

        try
            {
            JDBCConnectionPoolSql l_poolSql = (JDBCConnectionPoolSql)p_baseDBCon.sqlClassLookup(m_className);

            l_rset = l_poolSql.getConnectionPoolByDisplayName(p_baseDBCon, p_poolType, p_poolDisplayName);

            if(l_rset.next())
                {
                // Column 15 holds the display name and is read as UTF-8, the same way
                // internalCreatePool reads it.
                if(p_poolDisplayName.equals(l_rset.getUTF8String(15)))
                    {
                    l_poolParams = internalCreatePool(l_rset);
                    }
                else
                    {
                    throw(new InternalException(" PoolParameters:198 No pool found: "+p_poolType+" "+p_poolDisplayName));
                    }
                }
            else
                {
                throw(new InternalException(" PoolParameters:198 No pool found: "+p_poolType+" "+p_poolDisplayName));
                }
            }
        finally
            {
            if(l_rset!=null)
                {
                l_rset.close();
                }
            }
        return l_poolParams;
        }
    /**
     *A convienience way of looking up pools outside of multiple transactions
     */
    protected static PoolParameters newPoolParameters(String p_poolID, String p_type) throws InternalException
        {
        PoolParameters l_poolInfo=null;
        // "BRIDELIN_POOL" is built from the base settings with no database call. Any other ID is
        // looked up through a borrowed base connection.
        if(!p_poolID.equals("BRIDELIN_POOL"))
            {
            try
                {
                JDBCConnection l_conn=null;
                try
                    {
                    l_conn=JDBCConnectionPool.borrowBaseConnection();
                    try
                        {
                        // A failed lookup rolls back and returns null. If the rollback or commit
                        // throws SQLException, the outer catch wraps it in an InternalException.
                        // The finally block still returns the connection to the pool.
                        l_poolInfo=findPoolByID(l_conn, p_poolID, p_type);
                        }
                    catch(InternalException l_ie)
                        {
                        l_conn.rollback();
                        return null;
                        }
                    l_conn.commit();
                    }
                finally
                    {
                    if(l_conn!=null)
                        {
                        JDBCConnectionPool.returnConnection(l_conn);
                        }
                    }
                }
            catch(InternalException l_ie)
                {
                // An InternalException from borrowing or committing is logged and turned into a
                // null result, so callers must handle null both here and for a missing pool.
                XSSLog.logException(XSSLog.JDBC_CONN_POOL_ERROR,"PoolParameters:909",l_ie);
                return null;
                }
            catch(SQLException l_se)
                {
                throw(new InternalException("PoolParameters:240",l_se));
                }
            }
        else
            {
            l_poolInfo=new PoolParameters();
            }
        return l_poolInfo;
        }

    /**
     *get the Pool ID
     */
    public String getPoolID()
        {
        return m_poolID;
        }

    /**
     *get the type of this pool
    */
    public String getPoolType()
        {
        return m_poolType;
        }

    /**
     *get the Database type
     */
    public String getDBType()
        {
        return m_dbType;
        }

    /**
     *get the Username used to connect to the DB
     */
    public String getDBUserName()
        {
        return m_dbUserName;
        }

    /**
     *get the Password used to connect to the DB.
     */
    public String getDBPassword()
        {
        return m_dbPassword;
        }

    /**
     *get the JDBC URL used to connect to the DB.
     */
    public String getJDBCConnectionURL()
        {
        return m_JDBCConnectionURL;
        }

    /**
     *get the maximum # of connections allowed for this pool
     */
    public int getMaxConnections()
        {
        return m_maxConnections;
        }

    /**
     *get the minimum # of connections allowed for this pool
     */
    public int getMinConnections()
        {
        return m_minConnections;
        }

    /**
     *get the number of minutes that it takes a connection in this pool to expire
     */
    public int getConnectionExpirationMinutes()
        {
        return m_connectionExpirationMinutes;
        }

    /**
     *get the number of seconds that a connection in this pool can be gone for before it is teminated
     */
    public int getConnectionDeadSeconds()
        {
        return m_connectionDeadSeconds;
        }

     /**
     *Get the StorageFilter associated with this pool.
     *For information on storage filters, see StorageFilter.
     */
    public StorageFilter getStorageFilter()
    	{
    	return m_storageFilter;
    	}

    /**
     *get the StorageLocation associated with this pool
     *
     */
    public StorageLocation getStorageLocation()
        {
        return m_storageLocation;
        }
    /**
     *get the StorageLocation associated with this pool for temporary files.
     *
     */
    public StorageLocation getTemporaryStorageLocation()
        {
        return m_temporaryStorageLocation;
        }
    /**
     *get the frequency of deletion for temporary files
     *
     */
    public int getTemporaryStorageDeleteDays()
        {
        return m_temporaryStorageDeleteDays;
        }

    /**
     *get the frequency of deletion for system delete audit rows
     *
     */
    public int getSystemDeleteAuditDays()
        {
        return m_systemDeleteAuditDays;
        }

    /**
     * this method returns a constructed name that contains
     * the storage location information to display
     */
    public String getDisplayName()
        {
        // A null or empty stored name falls back to a name built from the pool type; for example,
        // a DOCUMENT_STORE pool with ID "7" shows as "Document store 7".
        if(m_poolDisplayName==null || m_poolDisplayName.equals(""))
            {
            if(m_poolType.equals("DOCUMENT_STORE"))
                {
                return "Document store "+m_poolID;
                }
            else if(m_poolType.equals("BRIDELIN_POOL"))
                {
                return "Global Schema";
                }
            else if(m_poolType.equals("CUSTOM_POOL"))
                {
                return "Custom Pool ("+m_poolID+")";
                }
            else
                {
                XSSLog.log(XSSLog.JDBC_CONN_POOL_ERROR,"PoolParameters:230","Unknown connection pool type: "+m_poolType,"Pool ID is "+m_poolID);
                return"Unknown pool type"; // simply return something
                }
            }
        else
            {
            return m_poolDisplayName;
            }
        }

    /**
     *Set the DBType, and then tell the GlobalSchema to update itself.
     *@param JDBCConnection p_baseDBCon the connection to save this PoolParamter against
     *@param String p_dbType The DBType
     */
    public void setDBType(JDBCConnection p_baseDBCon, String p_dbType) throws InternalException
        {
        // Each setter saves, and so commits, only when the value really changes. The new value
        // must not be null, because equals is called on it.
        if(p_dbType.equals(m_dbType)==false)
            {
            m_dbType=p_dbType;
            saveParameters(p_baseDBCon);
            }
        }
    /**
     *set the display name of the pool
     */
    public void setDisplayName(JDBCConnection p_baseDBCon, String p_displayName) throws InternalException
        {
        // A name read from the database can be null; any non-null new name then differs and is
        // saved.
        if(p_displayName.equals(m_poolDisplayName)==false)
            {
            m_poolDisplayName=p_displayName;
            saveParameters(p_baseDBCon);
            }
        }

    /**
     *Set the DBUsername, and then tell the GlobalSchema to update itself.
     *@param JDBCConnection p_baseDBCon the connection to save this PoolParamter against
     *@param String p_dbUserName The DBUsername
     */
    public void setDBUserName(JDBCConnection p_baseDBCon, String p_dbUserName) throws InternalException
        {
        if(p_dbUserName.equals(m_dbUserName)==false)
            {
            m_dbUserName=p_dbUserName;
            saveParameters(p_baseDBCon);
            }
        }

    /**
     *Set the DBPassword, and then tell the GlobalSchema to update itself.
     *@param JDBCConnection p_baseDBCon the connection to save this PoolParamter against
     *@param String p_dbPassword The DBPassword
     */
    public void setDBPassword(JDBCConnection p_baseDBCon, String p_dbPassword) throws InternalException
        {
        if(p_dbPassword.equals(m_dbPassword)==false)
            {
            m_dbPassword=p_dbPassword;
            saveParameters(p_baseDBCon);
            }
        }

    /**
     *Set the JDBCConnectionURL, and then tell the GlobalSchema to update itself.
     *@param JDBCConnection p_baseDBCon the connection to save this PoolParamter against
     *@param String p_url The JDBCConnectionURL for this StorageLocation
     */
    public void setJDBCConnectionURL(JDBCConnection p_baseDBCon, String p_url) throws InternalException
        {
        if(p_url.equals(m_JDBCConnectionURL)==false)
            {
            m_JDBCConnectionURL=p_url;
            saveParameters(p_baseDBCon);
            }
        }

    /**
     *Set the minimum number of connections that this pool must have, and then tell the GlobalSchema to update itself.
     *@param JDBCConnection p_baseDBCon the connection to save this PoolParamter against
     *@param int p_minConnections minimum number of connections that this pool must have
     */
    public void setMinConnections(JDBCConnection p_baseDBCon, int p_minConnections) throws InternalException
        {
        if(p_minConnections!=m_minConnections)
            {
            m_minConnections=p_minConnections;
            saveParameters(p_baseDBCon);
            }
        }

    /**
     *Set the maximum number of connections that this pool must have, and then tell the GlobalSchema to update itself.
     *@param JDBCConnection p_baseDBCon the connection to save this PoolParamter against
     *@param int p_maxConnections maximum number of connections that this pool must have
     */
    public void setMaxConnections(JDBCConnection p_baseDBCon, int p_maxConnections) throws InternalException
        {
        if(p_maxConnections!=m_maxConnections)
            {
            m_maxConnections=p_maxConnections;
            saveParameters(p_baseDBCon);
            }
        }

    /**
     *Set the number of minutes that a connection within this pool is allocated, and then tell the GlobalSchema to update itself.
     *@param JDBCConnection p_baseDBCon the connection to save this PoolParamter against
     *@param int p_expireMinutes number of minutes that a connection within this pool is allocated
     */
    public void setConnectionExpirationMinutes(JDBCConnection p_baseDBCon, int p_expireMinutes) throws InternalException
        {
        if(p_expireMinutes!=m_connectionExpirationMinutes)
            {
            m_connectionExpirationMinutes=p_expireMinutes;
            saveParameters(p_baseDBCon);
            }
        }

    /**
     *Set the number of seconds that a connection within this pool can be dead before it is terminated, and then tell the GlobalSchema to update itself.
     *@param JDBCConnection p_baseDBCon the connection to save this PoolParamter against
     *@param int p_sec number of seconds that a connection within this pool can be dead before it is terminated
     */
    public void setConnectionDeadSeconds(JDBCConnection p_baseDBCon, int p_sec) throws InternalException
        {
        if(p_sec!=m_connectionDeadSeconds)
            {
            m_connectionDeadSeconds=p_sec;
            saveParameters(p_baseDBCon);
            }
        }
    /**
     *Set the number of days to use to delete temporary files
     *@param JDBCConnection p_baseDBCon the connection to save this PoolParamter against
     *@param int p_days days to use to delete temporary files
     */
    public void setTemporaryStorageDeleteDays(JDBCConnection p_baseDBCon, int p_days) throws InternalException
        {
        if(m_temporaryStorageDeleteDays!=p_days)
            {
            m_temporaryStorageDeleteDays=p_days;
            saveParameters(p_baseDBCon);
            }
        }
    /**
     *Set the number of days to use to delete system delete audit rows
     *@param JDBCConnection p_baseDBCon the connection to save this PoolParamter against
     *@param int p_days days to use to delete system delete audit rows
     */
    public void setSystemDeleteAuditDays(JDBCConnection p_baseDBCon, int p_days) throws InternalException
        {
        if(m_systemDeleteAuditDays!=p_days)
            {
            m_systemDeleteAuditDays=p_days;
            saveParameters(p_baseDBCon);
            }
        }
    /**
     *Check to see if you can set the storage filter of this PoolParameter object or not.
     *You can only set the storage filter if the pool is empty
     *and this PoolParameter is a document store pool.
     */
    public boolean canSetStorageFilter(JDBCConnection p_baseDBCon) throws InternalException
        {
		// Only DOCUMENT_STORE pools can take a filter, and only while isEmpty reports no content
		// for this pool ID.
		if(!m_poolType.equals("DOCUMENT_STORE"))
			{
			return false;
			}

        JDBCConnectionPoolSql l_poolSql=(JDBCConnectionPoolSql)p_baseDBCon.sqlClassLookup(m_className);
        return l_poolSql.isEmpty(p_baseDBCon,m_poolID);
        }

    /**
     * Sets the storage filter used for pools of this type, and then tells the GlobalSchema
     * to update itself. Set a storage filter to null to have no storage filter.
     *
     *@throws InternalException - If this PoolParameter object isnt a Document Store pool, or there are already Files associated with this Pool.
     */
    public void setStorageFilter(JDBCConnection p_baseDBCon,StorageFilter p_storageFilter) throws InternalException
    	{
    	// The same check also fails for a pool type other than DOCUMENT_STORE, even though the
    	// message speaks only of the pool not being empty.
    	if(!canSetStorageFilter(p_baseDBCon))
    		{
    		throw new InternalException("PoolParmeters-387:You can not change this Connection pools Storage Filter, it is not empty.");
    		}

    	// A null filter clears the field and saves the change when a filter was set.
    	if(p_storageFilter==null)
    		{
    		if(m_storageFilter!=null || m_unloadedStorageFilterClass!=null)
    			{
    			m_storageFilter=null;
    			m_unloadedStorageFilterClass=null;
    			saveParameters(p_baseDBCon);
    			}
    		}
    	else if(m_storageFilter==null || !m_storageFilter.equals(p_storageFilter))
			{
			m_storageFilter=p_storageFilter;
			m_unloadedStorageFilterClass=null;
			saveParameters(p_baseDBCon);
			}
		}

    /**
     *set the temp and real StorageLocation associated with this pool
     *
     */
    public void setStorageLocations(
        JDBCConnection p_baseDBCon,
        StorageLocation p_storLocation,
        StorageLocation p_tempStorLocation) throws InternalException
        {
        // p_storLocation must not be null, because equals is called on it. The main and temporary
        // locations must differ, and both are saved together.
        if(p_storLocation.equals(p_tempStorLocation))
            {
            throw new InternalException("PoolParameters:45 - StorageLocations cannot equal");
            }
        m_storageLocation=p_storLocation;
        m_temporaryStorageLocation=p_tempStorLocation;
        saveParameters(p_baseDBCon);
        }
    /**
     *Internal Method used to actually save the parameters to the global schema
     */
    private void saveParameters(JDBCConnection p_baseDBCon) throws InternalException
        {
        // Only ExternalStorageLocation instances give a stored ID, and they must be
        // ExternalStorageLocationImpl for the cast to work. Any other main location is stored as
        // 0, a null temporary location as -1, and any other temporary location as 0.
        int l_storageLocation=0;
        int l_temporaryStorageLocation=0;

        if(m_storageLocation instanceof ExternalStorageLocation)
            {
            l_storageLocation=((ExternalStorageLocationImpl)m_storageLocation).getID();
            }
        if(m_temporaryStorageLocation==null)
            {
            l_temporaryStorageLocation=-1;
            }
        else if(m_temporaryStorageLocation instanceof ExternalStorageLocation)
            {
            l_temporaryStorageLocation=((ExternalStorageLocationImpl)m_temporaryStorageLocation).getID();
            }

        // Only the filter's class name is stored. Loading rebuilds the filter through its
        // no-argument constructor, so any state set on the instance is lost after a reload.
        String l_filterClassName=m_unloadedStorageFilterClass;
        if(m_storageFilter!=null)
        	{
        	l_filterClassName=m_storageFilter.getClass().getName();
        	}
        JDBCConnectionPoolSql l_jcps=(JDBCConnectionPoolSql)p_baseDBCon.sqlClassLookup(m_className);
        l_jcps.setPoolParameters(
                                 p_baseDBCon,
                                 m_dbUserName,
                                 m_dbPassword,
                                 m_dbType,
                                 m_JDBCConnectionURL,
                                 m_connectionExpirationMinutes, m_maxConnections, m_minConnections, m_connectionDeadSeconds,
                                 l_storageLocation, l_temporaryStorageLocation, m_temporaryStorageDeleteDays, m_systemDeleteAuditDays,
                                 m_poolID, m_poolDisplayName, l_filterClassName);

        try
            {
            // The commit covers all pending work on p_baseDBCon, not just this update.
            p_baseDBCon.commit();
            }
        catch(SQLException l_sqle)
            {
            throw new InternalException("PoolParameters:301: cannot store pool info",l_sqle);
            }
        // Logged only when connection pool tracing is on.
        if(XSSLog.m_bJdbcConnPoolTrace)
            {
            XSSLog.log(XSSLog.JDBC_CONN_POOL_TRACE, "PoolParameters:304", "Saved new settings for \'"+m_poolID+"\' at "+m_JDBCConnectionURL);
            }
        }

    /**
     *Internal method for creating a PoolParameter object from a JDBCResultSet
     */
    private static PoolParameters internalCreatePool(JDBCResultSet p_rset) throws InternalException
        {
        // The column order (1 ID, 2-4 user, password and type, 5 URL, 6-9 connection limits, 10-11
        // location IDs, 12-13 retention days, 14 type, 15 display name, 16 filter class) must
        // match the query in JDBCConnectionPoolSql.
        String l_poolID=p_rset.getString(1);

        String l_dbUserName=p_rset.getString(2);
        String l_dbPassword=p_rset.getString(3);
        String l_dbType=p_rset.getString(4);

        String l_JDBCConnectionURL=p_rset.getString(5);

        // Numeric settings are read as strings and parsed, so a null or non-numeric value in these
        // columns throws NumberFormatException instead of an InternalException.
        int l_connectionExpirationMinutes=Integer.parseInt(p_rset.getString(6));
        int l_maxConnections=Integer.parseInt(p_rset.getString(7));
        int l_minConnections=0;

        // This is the same run-mode rule as in the default constructor: outside server mode the
        // stored minimum is ignored and 0 is used.
        if(System.getProperty("Bridelin.RunMode","server").equals("server"))   //if this is not a server, dont allow minConnections to be > 0
            {
            l_minConnections=Integer.parseInt(p_rset.getString(8));
            }

        int l_connectionDeadSeconds=Integer.parseInt(p_rset.getString(9));
        // Location IDs are resolved through StorageLocationImpl.find, so the stored values for a
        // null temporary location (-1) and a non-external location (0) go through the same lookup.
        StorageLocation l_storageLocation=StorageLocationImpl.find(p_rset.getInt(10));
        StorageLocation l_temporaryStorageLocation=StorageLocationImpl.find(p_rset.getInt(11));
        int l_temporaryStorageDeleteDays=Integer.parseInt(p_rset.getString(12));
        int l_systemDeleteAuditDays=Integer.parseInt(p_rset.getString(13));
        String l_poolType=p_rset.getString(14);
        // A row with no type is treated as the global schema pool.
        if(l_poolType==null)
            {
            l_poolType="BRIDELIN_POOL";
            }
        String l_poolDisplayName=p_rset.getUTF8String(15);
        String l_storageFilterClassName=p_rset.getString(16);
        return new PoolParameters(l_poolID, l_poolType, l_dbUserName, l_dbPassword, l_dbType, l_JDBCConnectionURL, l_connectionExpirationMinutes, l_maxConnections, l_minConnections, l_connectionDeadSeconds, l_storageLocation, l_temporaryStorageLocation, l_temporaryStorageDeleteDays, l_systemDeleteAuditDays, l_poolDisplayName, l_storageFilterClassName);
        }

    /**
     *Internal method used to instanciate the StorageFilter from a String classpath
     */
    private static StorageFilter getStorageFilterFromClassName(String p_storageFilterClass) throws InternalException
    	{
    	StorageFilter l_return=null;
		// A null or empty name means no filter, and null is returned without an error.
		if(p_storageFilterClass!=null && !p_storageFilterClass.equals(""))
			{
			Class l_filterClass=null;
			try
				{
				l_filterClass=Class.forName(p_storageFilterClass);
				}
			catch(ClassNotFoundException l_cnfe)
				{
				throw new InternalException("PoolParameters:430 Couldnt Find StorageFilter Class "+p_storageFilterClass,l_cnfe);
				}
			try
				{
				// The class needs an accessible no-argument constructor and must implement
				// StorageFilter. A failed cast is thrown inside this try, so it is also reported
				// as an InternalException.
				l_return=(StorageFilter)l_filterClass.newInstance();
				}
			catch(Exception l_e)
				{
				throw new InternalException("PoolParameters:440 Couldnt Create StorageFilter Class "+p_storageFilterClass,l_e);
				}
			}
		return l_return;
    	}
	}
