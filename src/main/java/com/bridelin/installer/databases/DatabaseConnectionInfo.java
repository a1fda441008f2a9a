package com.bridelin.installer.databases;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.Hex;
import com.bridelin.installer.application.InstallerException;
import com.bridelin.util.DatabasePasswordUtil;

import java.util.Properties;

/**
 * Responsible for obtaining and setting the database connection, and authentication information needed for an Bridelin Installation.
 */
public class DatabaseConnectionInfo {

    /**
     * Database type
     */
    public static final String ORACLE_TYPE = "oracle";

    public static final String MSSQL_TYPE = "mssql";

    public static final String POSTGRESQL_TYPE = "postgresql";

    /**
     * Selects the default database name "bridelin". Any other schema type, not only
     * DOCSTORE_SCHEMA_TYPE, gets "files".
     */
    public static final int GLOBAL_SCHEMA_TYPE = 0;

    public static final int DOCSTORE_SCHEMA_TYPE = 1;

    /**
     * Initializes all values to their defaults for the given schema type.
     */
    public DatabaseConnectionInfo(int p_schemaType) {
        // Must be set before setProperties, which picks the default database name from it.
        m_schemaType = p_schemaType;
        Properties l_props = new Properties();
        try {
            // Empty properties never reach the hex parse, so the catch cannot fire here. Every
            // field gets its default, and the saved-URL mode is switched on.
            setProperties(l_props);
        } catch (InstallerException l_ie) {
        }

    }

    /**
     * Return the JDBC driver name
     *
     * @return the fully qualified JDBC driver name
     */
    public String getJDBCDriverName() {
        return m_jdbcDriverName;
    }

    /**
     * Set the JDBC driver name
     *
     * @param p_jdbcDriverName - the fully qualified JDBC driver name
     */
    public void setJDBCDriverName(String p_jdbcDriverName) {
        m_jdbcDriverName = p_jdbcDriverName;
    }

    /**
     * The database machine
     */
    public String getDatabaseMachine() {
        return m_databaseMachine;
    }

    /**
     * Set the database machine
     */
    public void setDatabaseMachine(String p_databaseMachine) {
        m_databaseMachine = p_databaseMachine;
    }

    /**
     * Gets the database port
     */
    public String getDatabasePort() {
        return m_databasePort;
    }

    /**
     * Set the database port
     *
     * @param p_databasePort
     */
    public void setDatabasePort(String p_databasePort) {
        m_databasePort = p_databasePort;
    }

    /**
     * Sets the JDBC connection URL for database connections.  If the last value to get the connection URL was set either by <code>getSavedJDBCConnectionURL()</code>,
     * <code>setJDBCConnectionURL()</code>, or <code>setProperties</code>, the saved connection URL will be returned.
     */
    public void setJDBCConnectionURL(String p_jdbcConnectionURL) {
        m_bLastUsedSavedURL = true;
        m_jdbcConnectionURL = p_jdbcConnectionURL;
    }

    /**
     * Gets the JDBC connection URL.  If the last call was on the saved URL, the previous value set by <code>setJDBCConnectionURL()</code> or <code>setProperties()</code>
     * will be returned.
     */
    public String getJDBCConnectionURL() {
        // Which URL comes back depends on the last getter or setter that touched the flag. Right
        // after construction this is the saved URL, which defaults to "".
        if (m_bLastUsedSavedURL) return getSavedJDBCConnectionURL();
        else return getConstructedJDBCConnectionURL();
    }

    /**
     * Gets the JDBC connection URL that was set previously, by the call to <code>setJDBCConnectionURL</code>
     * If no call to setJDBCConnectionURL was ever made, it might be null.
     */
    public String getSavedJDBCConnectionURL() {
        // Reading the saved URL also switches getJDBCConnectionURL back to saved mode.
        m_bLastUsedSavedURL = true;
        return m_jdbcConnectionURL;
    }

    /**
     * Gets the URL for a jdbc connection, constructed from the host machine, the port, and the database name.
     */
    public String getConstructedJDBCConnectionURL() {
        m_bLastUsedSavedURL = false;
        StringBuffer l_return = new StringBuffer("jdbc:postgresql://");
        // A null field is appended as the text "null".
        l_return.append(m_databaseMachine);
        l_return.append(":");
        l_return.append(m_databasePort);
        l_return.append("/");
        l_return.append(m_databaseName);


        return l_return.toString();
    }

    /**
     * Gets the username that will be used to connect to the database
     */
    public String getDBUsername() {
        return m_username;
    }

    /**
     * Sets the username that will be used to connect to the database
     */
    public void setDBUsername(String p_username) {
        m_username = p_username;
    }

    /**
     * Gets the password that will be used to connect to the database
     */
    public String getDBPassword() {
        // The password is held only in encrypted form, and is decrypted on every call.
        return DatabasePasswordUtil.decryptPassword(m_password);
    }

    public String getEncryptedDBPassword() {
        // The hex text written to DATABASE_PASSWORD_PROP. setProperties reads the same form back
        // through Hex.hexToBytes.
        return Hex.bytesToHex(m_password);
    }

    public void setEncryptedDBPassword(byte[] p_password) {
        // Keeps the array reference as given, with no copy.
        m_password = p_password;
    }

    /**
     * Sets the password that will be used to connect to the database
     */
    public void setDBPassword(String p_password) {
        m_password = DatabasePasswordUtil.encryptPassword(p_password);
    }

    /**
     * Get the name of the database to connect to
     */
    public String getDatabaseName() {
        return m_databaseName;
    }

    /**
     * Set the name of the database to connect to.
     */
    public void setDatabaseName(String p_databaseName) {
        m_databaseName = p_databaseName;
    }

    /**
     * Gets the properties associated with this DatabaseConnectionInfo
     */
    public Properties getProperties() {
        Properties l_props = new Properties();
        // Properties rejects null values with NullPointerException. Only the database name is
        // checked, so the other getters must return non-null.
        l_props.setProperty(DATABASE_USERNAME_PROP, getDBUsername());
        l_props.setProperty(DATABASE_PASSWORD_PROP, this.getEncryptedDBPassword());
        l_props.setProperty(DATABASE_MACHINE_PROP, getDatabaseMachine());
        l_props.setProperty(DATABASE_PORT_PROP, getDatabasePort());
        if (getDatabaseName() != null)
            l_props.setProperty(DATABASE_NAME_PROP, getDatabaseName());
        l_props.setProperty(JDBC_DRIVER_NAME_PROP, getJDBCDriverName());
        // Follows the current saved/constructed mode, so the stored URL depends on earlier getter
        // calls.
        l_props.setProperty(JDBC_URL_PROP, getJDBCConnectionURL());
        return l_props;
    }

    /**
     * Sets the properties for this DatabaseConnectionInfo
     * @param p_props - the properties to obtain the database information from
     */
    public void setProperties(Properties p_props) throws InstallerException {
        // Fields are set in order. If the hex parse below throws, the username is already replaced
        // and the rest are not.
        setDBUsername(p_props.getProperty(DATABASE_USERNAME_PROP, DATABASE_USERNAME_DEFAULT));

        String l_encpw = p_props.getProperty(DATABASE_PASSWORD_PROP);
        byte[] l_encpwb = null;
        if (l_encpw != null) {
            try {
                l_encpwb = Hex.hexToBytes(l_encpw);
            } catch (Exception l_xe) {
                // Any failure from hexToBytes is reported as PROPERTY_INVALID_HEX, and the cause
                // is not kept.
                throw new InstallerException("DatabaseConnectionInfo:156", "PROPERTY_INVALID_HEX", "");
            }
        }

        // An encrypted password takes precedence. The clear-text property is read only when the
        // encrypted one is absent, and missing both gives the default.
        if (l_encpwb != null) {
            setEncryptedDBPassword(l_encpwb);
        } else {
            String l_clearpw = p_props.getProperty(CLEAR_DATABASE_PASSWORD_PROP);
            setDBPassword(l_clearpw == null ? DATABASE_PASSWORD_DEFAULT : l_clearpw);
        }

        setDatabaseMachine(p_props.getProperty(DATABASE_MACHINE_PROP, DATABASE_MACHINE_DEFAULT));
        setDatabasePort(p_props.getProperty(DATABASE_PORT_PROP, DATABASE_PORT_DEFAULT));

        // GLOBAL_SCHEMA_TYPE defaults to "bridelin". Every other schema type defaults to "files".
        if (m_schemaType == GLOBAL_SCHEMA_TYPE) {
            setDatabaseName(p_props.getProperty(DATABASE_NAME_PROP, POSTGRES_GLOBAL_DATABASE_NAME_DEFAULT));
        } else {
            setDatabaseName(p_props.getProperty(DATABASE_NAME_PROP, POSTGRES_DOCSTORE_DATABASE_NAME_DEFAULT));
        }
        setJDBCDriverName(p_props.getProperty(JDBC_DRIVER_NAME_PROP, JDBC_DRIVER_NAME_DEFAULT));
        // Sets saved-URL mode, so getJDBCConnectionURL returns this value until a constructed URL
        // is requested.
        setJDBCConnectionURL(p_props.getProperty(JDBC_URL_PROP, JDBC_URL_DEFAULT));
    }

    public void setUnsavedQuestionsAnswered(boolean p_correctly) {
        m_bUnsavedQuestionsAnsweredCorrectly = p_correctly;
    }

    public boolean unsavedQuestionsAnsweredCorrectly() {
        return m_bUnsavedQuestionsAnsweredCorrectly;
    }

    //private to prevent construction
    private DatabaseConnectionInfo() {
    }

    // The property that gives the database user
    protected final static String DATABASE_USERNAME_PROP = "Bridelin.BaseDBUserName";
    // The default username
    protected static String DATABASE_USERNAME_DEFAULT = "bridelin";

    /**
     * The property that gives the database password in clear text.  It is only read when no encrypted password
     * property is given.
     */
    protected final static String CLEAR_DATABASE_PASSWORD_PROP = "Bridelin.BaseDBPassword";

    // The property the gives the encrypted database password used to connect to the database.
    protected final static String DATABASE_PASSWORD_PROP = "Bridelin.BaseSafeDBPassword";
    // The default database password to use
    protected static String DATABASE_PASSWORD_DEFAULT = "";

    // The property giving the database machine name
    protected final static String DATABASE_MACHINE_PROP = "Bridelin.Installer.DBMachineName";
    // The default machine name
    protected static String DATABASE_MACHINE_DEFAULT = "localhost";

    // The property giving the database port
    protected final static String DATABASE_PORT_PROP = "Bridelin.Installer.DBPort";
    // The default port
    protected static String DATABASE_PORT_DEFAULT = "5432";

    // The property giving the jdbc drive name
    protected final static String JDBC_DRIVER_NAME_PROP = "Bridelin.BaseJDBCDriverName";
    // the default JDBC driver name
    protected static String JDBC_DRIVER_NAME_DEFAULT = "org.postgresql.Driver";

    // The property giving the jdbc URL
    protected final static String JDBC_URL_PROP = "Bridelin.BaseJDBCConnectionURL";
    // The default jdbc connection url
    protected static String JDBC_URL_DEFAULT = "";

    protected final static String DATABASE_NAME_PROP = "Bridelin.Installer.DBName";
    protected final static String POSTGRES_GLOBAL_DATABASE_NAME_DEFAULT = "bridelin";
    protected final static String POSTGRES_DOCSTORE_DATABASE_NAME_DEFAULT = "files";

    // The saved connection URL
    protected String m_jdbcConnectionURL = null;
    private String m_jdbcDriverName = null;

    private String m_databaseMachine = null;
    private String m_databasePort = null;

    private String m_username = null;
    private byte[] m_password = null;

    private String m_databaseName = null;

    private int m_schemaType;

    /**
     * Starts false, but every public construction turns it true through setProperties.
     */
    private boolean m_bLastUsedSavedURL = false;
    private boolean m_bUnsavedQuestionsAnsweredCorrectly = false;
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/installer/databases/DatabaseConnectionInfo.java,v 42.3 2004/08/03 00:21:52 devone Exp $");
}
