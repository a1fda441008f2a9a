/*
 * Holds the settings for one installer database, checks that it can connect, reads the installed
 * schema version from BRIDELIN_VERSION and runs upgrade steps in order. Subclasses supply the JDBC
 * URL, the driver class name, the connection, the installer, the table handler and the code for
 * each upgrade step. Most checks open their own connection with getConnection and roll it back and
 * close it in a finally block. upgrade runs the 3.3→4.0, 4.0→4.1 and 4.1→4.2 steps in that order
 * and re-reads the version before each one. Observers of this object are notified again whenever
 * the password or the readyToInstall flag changes.
 */
package com.bridelin.installer;

import com.bridelin.Version;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.ObservableBoolean;
import com.bridelin.common.api.ObservableString;
import com.bridelin.common.api.BridelinException;
import com.bridelin.installer.application.InstallerException;
import com.bridelin.installer.databases.TableHandler;
import com.bridelin.installer.engine.Installer;
import com.bridelin.storageServer.api.installer.CanNotConnectException;
import com.bridelin.storageServer.api.installer.DatabaseInfo;
import com.bridelin.storageServer.api.installer.InstallModel;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.api.installer.InstallerClassNotFoundException;
import com.bridelin.storageServer.api.installer.InvalidJDBCURLException;
import com.bridelin.storageServer.api.installer.JDBCDriverNotFoundException;
import com.bridelin.storageServer.api.installer.NotReadyException;
import com.bridelin.storageServer.api.installer.UnsupportedVersionException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Observable;
import java.util.Observer;

/**
 * This class contains settings for a database.
 *
 */
public abstract class DatabaseInfoImpl
    extends Observable
    implements DatabaseInfo
{

    /**
     * Links the observable fields to this object's observers; the installed flag starts false.
     */
    DatabaseInfoImpl(InstallModel p_parent)
    {
        m_parent = p_parent;

        //just re-notify my observers when password or readyToInstall change
        Observer l_internalWatcher = new Observer()
        {
            public void update(Observable p_obs, Object p_newValue)
            {
                // Observable.notifyObservers does nothing unless the changed flag is set, so this
                // call is needed for the re-notification to reach anyone.
                setChanged();
                notifyObservers();
            }
        };

        // Only readyToInstall and password are watched; changes to username or driverPath do not
        // notify this object's observers.
        m_readyToInstall.addObserver(l_internalWatcher);
        m_password.addObserver(l_internalWatcher);

        m_isInstalled = false;
    }

    /**
     * Returns true whenever needsUpgrade completes without throwing, whether it returned true or
     * false, so it reports that the version can be read, not that an upgrade is due.
     */
    public boolean isReadyToUpgrade()
    {
        try
        {
            needsUpgrade();
        }
        catch(Exception l_xe)
        {
            return false;
        }
        return true;
    }

    /**
     * Any exception from tryConnect gives false, including a failure to build the JDBC URL before
     * any connection is attempted.
     */
    public boolean isReadyToConnect()
    {
        try
        {
            tryConnect();
        }
        catch (Exception l_xe)
        {
            return false;
        }
        return true;
    }

    /**
     * Unlike isReadyToConnect, this lets the exception reach the caller so the cause of the
     * failure is kept.
     */
    public void validateReadyToInstall() throws BridelinException
    {
       tryConnect();
    }

    public ObservableString getDriverPath() { return m_driverPath; }
    public ObservableString getUsername()
    {
        return m_username;
    }
    public ObservableString getPassword() { return m_password; }

    public abstract String getJDBCURL() throws BridelinException;

    public abstract void setJDBCURL(String p_jdbcURL) throws InvalidJDBCURLException;

    public abstract String getDriverClassName() throws BridelinException;

    /**
     * Opens a connection only to prove it works, then discards it. The attempt message is
     * announced before connecting, so it appears even when the connection fails. Only SQLException
     * becomes CanNotConnectException; other BridelinExceptions from getConnection pass through
     * unchanged.
     */
    public void tryConnect() throws BridelinException
    {
        try
        {
            Connection l_conn = null;
            try
            {
                // The message parameters are the JDBC URL and the username; getJDBCURL can throw
                // here before any connection is tried.
                m_parent.announceShowMessage("ATTEMPTING_TO_CONNECT", new String[]{getJDBCURL(), getUsername().getValue()}, null);
                l_conn = getConnection();
                m_parent.announceShowMessage("CONNECTION_SUCCESSFUL", null);
            }
            finally
            {
                if (l_conn != null)
                {
                    try
                    {
                        // Rolling back first discards any uncommitted work on the connection;
                        // close sits in an inner finally so it still runs if rollback throws.
                        l_conn.rollback();
                    }
                    finally
                    {
                        l_conn.close();
                    }
                }
            }
        }
        catch (SQLException l_sqe)
        {
            // Keeps only the driver's message text, not the SQLException itself.
            throw new CanNotConnectException("DatabaseInfoImpl:143", l_sqe.getMessage());
        }
    }

    /**
     * Once true, the flag is cached and no query runs again; while it is false, every call queries
     * the database again.
     */
    public final boolean isInstalled()
    {
        if(!m_isInstalled)
        {
            try
            {
                // An empty BRIDELIN_VERSION table still succeeds here as 0.0.0. Only a failed query
                // leaves the flag false.
                getInstalledVersion();
                m_isInstalled = true;
            }
            catch(Exception l_xe)
            {
                //don't re-throw
            }
        }
        return m_isInstalled;
    }

    /**
     * tryConnect runs first, so connection failures come out as CanNotConnectException with its
     * messages before the subclass check runs on a fresh connection.
     */
    public final boolean isSchemaInUse() throws BridelinException, InstallModelException, NoValueException
    {
        tryConnect();
        Connection l_conn = getConnection();
        if(isSchemaInUse(l_conn))
            return true;

        return false;
    }

    /**
     * @return true if the schema is in use.
     */
    protected abstract boolean isSchemaInUse(Connection p_conn) throws InstallModelException, NoValueException;

    /**
     * The connection-taking overload never returns null, so a query that succeeds always marks the
     * database as installed.
     */
    public int[] getInstalledVersion() throws BridelinException, CanNotConnectException, NoValueException, InstallModelException
    {
        int[] l_installedVersion;
        try
        {
            Connection l_conn = getConnection();
            try
            {
                l_installedVersion = getInstalledVersion(l_conn);
            }
            finally
            {
                // Rollback then close, as the version checks below do.
                try
                {
                    l_conn.rollback();
                }
                finally
                {
                    l_conn.close();
                }
            }
        }
        catch (SQLException l_sqe)
        {
            // Every SQLException from the query, rollback or close is wrapped in
            // InstallModelException.
            throw new InstallModelException("DatabaseInfoImpl:192", l_sqe);
        }

        if(l_installedVersion != null)
            setInstalled(true);

        return l_installedVersion;
    }

    /**
     * Uses the caller's connection and leaves it open; only the statement and result set are
     * closed here.
     */
    public int[] getInstalledVersion(Connection p_conn) throws InstallModelException
    {
        // Defaults to 0.0.0 when BRIDELIN_VERSION has no row. Only the first row is read.
        int[] l_return = new int[] { 0, 0, 0 };

        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;
        try
        {
            try
            {
                // The query has no WHERE or ORDER BY, so when there are several rows the first one
                // the database returns is used.
                l_stmt = p_conn.prepareStatement("SELECT VERSION1, VERSION2, VERSION3 FROM BRIDELIN_VERSION ");
                l_rset = l_stmt.executeQuery();
                if(l_rset.next())
                {
                    l_return[0] = l_rset.getInt(1);
                    l_return[1] = l_rset.getInt(2);
                    l_return[2] = l_rset.getInt(3);
                }
            }
            finally
            {
                // Both checks guard against prepareStatement or executeQuery having thrown before
                // assignment; the result set is closed before its statement.
                if( l_rset != null )
                    l_rset.close();

                if( l_stmt != null)
                    l_stmt.close();
            }
        }
        catch (SQLException l_sqe)
        {
            throw new InstallModelException("DatabaseInfoImpl:206", l_sqe);
        }

        return l_return;
    }

    /**
     * Any component that differs counts, so a newer installed version, or 0.0.0 from an empty
     * table, also returns true.
     */
    public boolean needsUpgrade() throws BridelinException, NoValueException, InstallModelException
    {
        int[] l_version = getInstalledVersion();

        if( l_version[0] != Version.getV1() ||
            l_version[1] != Version.getV2() ||
            l_version[2] != Version.getV3()
        )
            return true;

        return false;
    }

    /**
     * Each need check re-reads the version, so if one step leaves the database in the next step's
     * range, the next step runs in the same call.
     */
    public void upgrade()
        throws BridelinException, NotReadyException, UnsupportedVersionException, CanNotConnectException, NoValueException, InstallerException, InstallModelException
    {
        if( !isInstalled() )
            throw new NotReadyException("DatabaseInfoImpl:231", "Upgrade can only be called on a previously installed database.");

        // 3.2.0 is rejected before any step runs, so nothing is changed.
        if (needUpgradeFrom320To330())
            throw new UnsupportedVersionException ("DatabaseInfoImpl:244", "To upgrade from 3.2, you must first upgrade to 3.3, then run this upgrade again.");

        if( needUpgradeFrom330To40() )
        {
            m_parent.announceShowMessage("RUNNING_UPGRADE_FORMAT", new String[]{"4.0"}, null);
            upgradeFrom330To40();
        }

        if( needUpgradeFrom40To41() )
        {
            m_parent.announceShowMessage("RUNNING_UPGRADE_FORMAT", new String[]{"4.1"}, null);
            upgradeFrom40To41();
        }

        if( needUpgradeFrom41To42() )
        {
            m_parent.announceShowMessage("RUNNING_UPGRADE_FORMAT", new String[]{"4.2"}, null);
            upgradeFrom41To42();
        }

        // A version that the steps did not bring exactly to Version is rejected here, including a
        // version that no step matched.
        if( needsUpgrade() )
        {
            int[] l_version = getInstalledVersion();
            throw new UnsupportedVersionException(
                "DatabaseInfoImpl:261",
                "This upgrade is not intended for upgrading from version "+l_version[0]+"."+l_version[1]+"."+l_version[2]+"  Please contact support for further assistance."
            );
        }
    }

    public boolean needUpgradeFrom320To330() throws InstallModelException, NoValueException, BridelinException
    {
        if( isCurrentVersion(3, 2, 0) )
        {
            return true;
        }
        return false;
    }

    /**
     * Versions 3.3.0, 4.0.46 and 4.0.47 go to the 4.0 step; each check opens its own connection.
     */
    public boolean needUpgradeFrom330To40() throws InstallModelException, NoValueException, BridelinException
    {
        if( isCurrentVersion(3, 3, 0) )
        {
            return true;
        }
        if( isCurrentVersion(4, 0, 46) )
        {
            return true;
        }
        if( isCurrentVersion(4, 0, 47) )
        {
            return true;
        }
        return false;
    }

    /**
     * Matches 4.0.48, 4.1.0 and 4.1.1 through 4.1.22, since both bounds of the range are strict.
     */
    public boolean needUpgradeFrom40To41() throws InstallModelException, NoValueException, BridelinException
    {
        if( isCurrentVersion(4, 0, 48) )
        {
            return true;
        }
        if( isCurrentVersion(4, 1, 0) )
        {
            return true;
        }
        if( isCurrentVersionGreaterThan(4, 1, 0) &&
            isCurrentVersionLessThan(4, 1, 23)
        )
        {
            return true;
        }
        return false;
    }

    /**
     * Matches 4.1.23, 4.2.0 and any version strictly between 4.2.0 and Version; for example, if
     * Version were 4.2.10, 4.2.5 would match but 4.2.10 would not.
     */
    public boolean needUpgradeFrom41To42() throws InstallModelException, NoValueException, BridelinException
    {
        if( isCurrentVersion(4, 1, 23) )
        {
            return true;
        }
        if( isCurrentVersion(4, 2, 0) )
        {
            return true;
        }
        if( isCurrentVersionGreaterThan(4, 2, 0) &&
            isCurrentVersionLessThan(
                Version.getV1(),
                Version.getV2(),
                Version.getV3()
            )
        )
        {
            return true;
        }
        return false;
    }


    /**
     * Compares the current database version to the three arguments passed
     * in, on the open connection passed in.
     *
     * @param p_v1 - First digit of three-digit version like "1.2.3"
     * @param p_v2 - Second digit
     * @param p_v3 - Third digit
     * @param p_dbcon - An open connection to the database to check version on
     */
    public boolean isCurrentVersion(int p_v1, int p_v2, int p_v3, Connection p_dbcon)
        throws InstallModelException
    {
        // Each call runs the version query again on the given connection.
        int[] l_installedVersion = getInstalledVersion(p_dbcon);

        if( p_v1 == (l_installedVersion[0]) &&
            p_v2 == (l_installedVersion[1]) &&
            p_v3 == (l_installedVersion[2])
        )
        {
            return true;
        }
        return false;
    }

    /**
     * Compares the major numbers first, then the minor, then the patch. Installed 4.0.99 against
     * 4.1.0: the majors are equal and 0 < 1, so true. Installed 4.2.0 against 4.1.23: 2 > 1, so
     * false. Equal versions give false.
     */
    public boolean isCurrentVersionLessThan(int p_v1, int p_v2, int p_v3, Connection p_dbcon)
        throws InstallModelException
    {
        int[] l_installedVersion = getInstalledVersion(p_dbcon);

        if( l_installedVersion[0] < p_v1 )
        {
            return true;
        }
        else if( l_installedVersion[0] == p_v1 )
        {
            if( l_installedVersion[1] < p_v2 )
            {
                return true;
            }
            else if( l_installedVersion[1] == p_v2 )
            {
                if( l_installedVersion[2] < p_v3 )
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Mirrors the less-than check; installed 4.1.5 against 4.1.0: major and minor are equal and 5
     * > 0, so true. Equal versions give false.
     */
    public boolean isCurrentVersionGreaterThan(int p_v1, int p_v2, int p_v3, Connection p_dbcon)
        throws InstallModelException
    {
        int[] l_installedVersion = getInstalledVersion(p_dbcon);

        if( l_installedVersion[0] > p_v1 )
        {
            return true;
        }
        else if( l_installedVersion[0] == p_v1 )
        {
            if( l_installedVersion[1] > p_v2 )
            {
                return true;
            }
            else if( l_installedVersion[1] == p_v2 )
            {
                if( l_installedVersion[2] > p_v3 )
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Each step is called only from upgrade, after its need check has returned true.
     */
    protected abstract void upgradeFrom330To40() throws BridelinException, InstallModelException;

    protected abstract void upgradeFrom40To41() throws BridelinException, InstallModelException;

    protected abstract void upgradeFrom41To42() throws BridelinException, InstallModelException;


    /**
     * Compares the current database version to the three arguments passed
     * in.
     *
     * @param p_v1 - First digit of three-digit version like "1.2.3"
     * @param p_v2 - Second digit
     * @param p_v3 - Third digit
     * @return true if the current database is version p_v1.p_v2.p_v3
     */
    protected boolean isCurrentVersion(int p_v1, int p_v2, int p_v3)
        throws InstallModelException, NoValueException, BridelinException
    {
        // The return value is computed before the finally block rolls back and closes the
        // connection.
        try
        {
            Connection l_conn = null;
            try
            {
                l_conn = getConnection();
                return isCurrentVersion(p_v1, p_v2, p_v3, l_conn);
            }
            finally
            {
                if (l_conn != null)
                {
                    try
                    {
                        l_conn.rollback();
                    }
                    finally
                    {
                        l_conn.close();
                    }
                }
            }
        }
        catch (SQLException l_sqe)
        {
            throw new InstallModelException("DatabaseInfoImpl:345", l_sqe);
        }
    }

    /**
     * Compares the current database version to the three arguments passed
     * in.
     *
     * @param p_v1 - First digit of three-digit version like "1.2.3"
     * @param p_v2 - Second digit
     * @param p_v3 - Third digit
     * @return true if the current database is less than p_v1.p_v2.p_v3
     */
    protected boolean isCurrentVersionLessThan(int p_v1, int p_v2, int p_v3)
        throws InstallModelException, NoValueException, BridelinException
    {
        // Uses the same connection handling as isCurrentVersion, with a strict less-than result.
        try
        {
            Connection l_conn = null;
            try
            {
                l_conn = getConnection();
                return isCurrentVersionLessThan(p_v1, p_v2, p_v3, l_conn);
            }
            finally
            {
                if (l_conn != null)
                {
                    try
                    {
                        l_conn.rollback();
                    }
                    finally
                    {
                        l_conn.close();
                    }
                }
            }
        }
        catch (SQLException l_sqe)
        {
            throw new InstallModelException("DatabaseInfoImpl:476", l_sqe);
        }
    }

    /**
     * Lets subclasses set the cached flag that isInstalled reads.
     */
    protected void setInstalled(boolean p_isInstalled)
    {
        m_isInstalled = p_isInstalled;
    }
    /**
     * Compares the current database version to the three arguments passed
     * in.
     *
     * @param p_v1 - First digit of three-digit version like "1.2.3"
     * @param p_v2 - Second digit
     * @param p_v3 - Third digit
     * @return true if the current database version is greater than p_v1.p_v2.p_v3
     */
    protected boolean isCurrentVersionGreaterThan(int p_v1, int p_v2, int p_v3)
        throws InstallModelException, NoValueException, BridelinException
    {
        // Uses the same connection handling as isCurrentVersion, with a strict greater-than
        // result.
        try
        {
            Connection l_conn = null;
            try
            {
                l_conn = getConnection();
                return isCurrentVersionGreaterThan(p_v1, p_v2, p_v3, l_conn);
            }
            finally
            {
                if (l_conn != null)
                {
                    try
                    {
                        l_conn.rollback();
                    }
                    finally
                    {
                        l_conn.close();
                    }
                }
            }
        }
        catch (SQLException l_sqe)
        {
            throw new InstallModelException("DatabaseInfoImpl:500", l_sqe);
        }
    }


    /**
     * The installer is fetched before the connection, so a failure there opens no connection.
     * Anything dropOld leaves uncommitted is rolled back before close.
     */
    public void dropOldObjects() throws BridelinException
    {
        try
        {
            Installer l_installer = getInstaller();
            Connection l_conn = null;
            try
            {
                l_conn = getConnection();
                l_installer.dropOld(l_conn);
            }
            finally
            {
                if (l_conn != null)
                {
                    try
                    {
                        l_conn.rollback();
                    }
                    finally
                    {
                        l_conn.close();
                    }
                }
            }
        }
        catch (SQLException l_sqe)
        {
            throw new InstallModelException("DatabaseInfoImpl:374", l_sqe);
        }
    }

    public void ensureJDBCDriverLoads() throws BridelinException
    {
        try
        {
            // Class.forName loads and initializes the named driver class on this class's loader.
            Class.forName( getDriverClassName() );
        }
        catch (ClassNotFoundException l_cnfe)
        {
            // getDriverClassName is called again only to name the missing class in the exception.
            throw new JDBCDriverNotFoundException("DatabaseInfoImpl:377", getDriverClassName(), l_cnfe);
        }
    }

    public abstract TableHandler getTableHandler() throws NoValueException;
    public abstract Installer getInstaller() throws NoValueException;


    /**
     * The flag is set only after the installer returns normally; if it throws, the flag keeps its
     * old value.
     */
    public void install(boolean p_overwriteExisting) throws BridelinException
    {
        getInstaller().install(p_overwriteExisting);
        m_isInstalled = true;
    }

    /**
     * SQLException from the subclass analysis is wrapped in InstallModelException.
     */
    public void analyzeDatabase() throws BridelinException
    {
        try
        {
            analyzeDatabase(getConnection());
        }
        catch (SQLException l_sqe)
        {
            throw new InstallModelException("DatabaseInfoImpl:433", l_sqe);
        }
    }

    public abstract void analyzeDatabase(Connection p_conn) throws SQLException;

    public abstract Connection getConnection() throws BridelinException, InstallModelException, NoValueException, InstallerClassNotFoundException;

    /**
     * Two objects are equal when they have the same runtime class and the same hashCode, so each
     * subclass's hashCode decides equality.
     */
    public boolean equals(Object l_object)
    {
        if (
            l_object != null &&
            l_object.getClass() == this.getClass() &&
            this.hashCode() == l_object.hashCode()
           )
        {
            return true;
        }
        return false;
    }

    public abstract int hashCode();
    /**
     * Each of these hooks accepts every SQLException by default; a subclass can override one to
     * reject specific errors.
     */
    public boolean isSQLExceptionOKDuringDropTables(SQLException p_sqe) { return true; }
    public boolean isSQLExceptionOKDuringDropSequences(SQLException p_sqe) { return true; }
    public boolean isSQLExceptionOKDuringDropConstraints(SQLException p_sqe) { return true; }
    public boolean isSQLExceptionOKDuringDropPkgHeaders(SQLException p_sqe) { return true; }
    public boolean isSQLExceptionOKDuringDropPkgBodies(SQLException p_sqe) { return true; }
    public boolean isSQLExceptionOKDuringCreateUpgradeRestartTable(SQLException p_sqe) { return true; }


//-------------------- Properties

    protected ObservableString m_password = new ObservableString();
    /**
     * Receives the progress messages announced during connect and upgrade.
     */
    protected InstallModel m_parent;
    /**
     * Watched by the constructor's observer; a change notifies this object's observers.
     */
    private ObservableBoolean m_readyToInstall = new ObservableBoolean(false);
    private ObservableBoolean m_readyToConnect = new ObservableBoolean(false);
    private ObservableString m_username = new ObservableString();
    private ObservableString m_driverPath = new ObservableString();
    /**
     * Cache for isInstalled, set by install, by setInstalled and by a successful version read.
     */
    private boolean m_isInstalled = false;//default state is that database hasn't been installed/upgraded

    public InstallModel getParent()
    {
        return m_parent;
    }
}
