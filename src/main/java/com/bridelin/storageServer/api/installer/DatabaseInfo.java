package com.bridelin.storageServer.api.installer;

import com.bridelin.common.api.ObservableString;
import com.bridelin.common.api.BridelinException;

/**
 * Gives information about a database connection.
 */

public interface DatabaseInfo
{
	/*
	 * Checks that all the settings that are supposed to be provided in this
	 * info are actually provided and valid.
	 * Throws some kind of exception if a problem is found.
	 */

	public abstract void validateReadyToInstall()
		throws BridelinException;

	/*
	 * Checks to see if the user has the permissions and setup they need for
	 * the upgrade to work.
	 */

	public abstract boolean isReadyToUpgrade();

	/*
	 * Returns true if a connection to the database could be made.
	 */

	public abstract boolean isReadyToConnect();

	/*
	 * Returns the location of the driver (a file or a URL, doesn't matter).
	 */

	public abstract ObservableString getDriverPath();

	/*
	 * Returns the username used to connect to the database.
	 */

	public abstract ObservableString getUsername();

	/**
	* Returns the full classname of the driver class (MUST BE ON THE CLASSPATH).
	*/

	public abstract String getDriverClassName()
		throws BridelinException;

	/**
	 * Observable connection password, paired with getUsername().
	 */
	public abstract ObservableString getPassword();

	/**
	* Attempts to connect to the database, sees if it works, and disconnects.
	* @exception BridelinException if connection fails
	*/

	public abstract void tryConnect()
		throws BridelinException;

	/**
	* Returns true if this database is usable, false otherwise.
	*/

	public abstract boolean isInstalled();

	/*
	 * Returns true if the current connection connects to a Bridelin schema that
	 * has something else in it.
	 */

	public abstract boolean isSchemaInUse()
		throws BridelinException;

	/*
	 * Installs the database objects.
	 */

	public abstract void install(boolean createKeys)
		throws BridelinException;

	/**
	 * Returns the version number of the objects that are currently in this
	 * database.  The three ints in the array map to major.minor.servicepack
	 */

	public abstract int[] getInstalledVersion()
		throws BridelinException;

	/*
	 * Returns true if a DB upgrade is necessary for this instance.
	 */

	public abstract boolean needsUpgrade()
		throws BridelinException;

	/*
	 * Upgrades an installed database.
	 */

	public abstract void upgrade()
		throws BridelinException;

	/*
	 * Drops all of the old copies of functions, indices, etc. that were kept
	 * around for a backup purpose.
	 */

  public abstract void dropOldObjects()
    throws BridelinException;

	/*
	 * Does maintenance on the database to ensure that it is as fast as it can be.
	 */

	public abstract void analyzeDatabase()
		throws BridelinException;

  /**
   * Gets the JDBC URL connect string for connecting to the database.
   */
  public abstract String getJDBCURL() throws BridelinException;

    /**
       Set the JDBC string explicitly by the user.
     */

    public void setJDBCURL(String theURL) throws BridelinException;


        /**
         * Integer database type codes. Each vendor has its own value, except PostgreSQL, which has
         * two names.
         */
        public static final int POSTGRES_TYPE=0;
        /**
         * Alias of POSTGRES_TYPE with the same value 0. A comparison against either name matches
         * both, and a switch cannot use the two as separate case labels.
         */
        public static final int POSTGRESQL_TYPE=0;
        public static final int ORACLE_TYPE=1;
        public static final int MSSQL_TYPE=2;
        public static final int DB2_TYPE=3;
}
