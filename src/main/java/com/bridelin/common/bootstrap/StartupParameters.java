/*
 * Builds one process-wide set of startup settings the first time any static getter runs. These
 * settings are the install name, server group, base database connection details, server address
 * and netmask, and license. Values come first from system properties. Any still missing are read
 * from a properties bundle named after the install, and built-in defaults fill keys absent from
 * that bundle. After loading, most values are trimmed, and the server address may be replaced by a
 * local interface address on the same network under the netmask. Problems that do not stop startup
 * are collected as messages that getStartupMessages returns.
 */
package com.bridelin.common.bootstrap;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.util.DatabasePasswordUtil;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

public class StartupParameters
{
    /**
     * Notes gathered while loading, such as decryption errors, a missing bundle or the address
     * resolution outcome; all appends happen on the constructor path, and getStartupMessages reads
     * them.
     */
    private Vector m_messages = new Vector();

    private String m_serverIPAddress;
    private String m_serverNetmask;
    private String m_install;
    private String m_serverGroupName;
    private String m_license;
    private String m_baseDBUserName;
    private String m_baseDBPassword;
    private String m_baseDBType;
    private String m_baseJDBCConnectionURL;
    private String m_baseJDBCDriverName;

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/bootstrap/StartupParameters.java,v 42.1 2004/04/14 13:06:43 builder Exp $");

    /**
     * Holds the instance once construction succeeds; volatile so the unsynchronized first check in
     * getInstance sees a fully built object.
     */
    private static volatile StartupParameters m_singleton = null;

    public static StartupParameters getInstance()
    {
        // Double-checked locking: the outer test skips the lock after the first load, and the
        // inner test stops two threads that both saw null from each building an instance.
        if (m_singleton==null)
        {
            // Locks on the Class object found by name and cached in startupParametersClass;
            // classForName raises NoClassDefFoundError instead of a checked exception, so it can
            // be used inside this expression.
            synchronized (startupParametersClass == null ? (startupParametersClass = classForName("com.bridelin.common.bootstrap.StartupParameters")) : startupParametersClass)
            {
                // If the constructor throws, m_singleton stays null and the IllegalStateException
                // reaches the caller, so a later call attempts the whole load again.
                if (m_singleton==null)
                    m_singleton = new StartupParameters();
            }
        }
        return m_singleton;
    }

    public static String getStartupMessages()
    {
        // Calling this forces the load. Each message is followed by a newline, so messages "a" and
        // "b" give "a\nb\n", and no messages give an empty string.
        Vector l_messages = getInstance().m_messages;
        StringBuffer l_sb = new StringBuffer();
        for (int i=0; i < l_messages.size(); i++)
        {
            l_sb.append((String)l_messages.get(i));
            l_sb.append('\n');
        }
        return l_sb.toString();
    }

    public static String getBaseDBType()
    {
        return getInstance().m_baseDBType;
    }

    public static String getBaseDBUserName()
    {
        return getInstance().m_baseDBUserName;
    }

    public static String getBaseDBPassword()
    {
        return getInstance().m_baseDBPassword;
    }

    public static String getBaseJDBCConnectionURL()
    {
        return getInstance().m_baseJDBCConnectionURL;
    }

    public static String getBaseJDBCDriverName()
    {
        return getInstance().m_baseJDBCDriverName;
    }

    public static String getInstall()
    {
        return getInstance().m_install;
    }

    public static String getLicense()
    {
        return getInstance().m_license;
    }

    public static String getServerGroupName()
    {
        return getInstance().m_serverGroupName;
    }

    public static String getServerIPAddress()
    {
        return getInstance().m_serverIPAddress;
    }

    public static String getServerNetmask()
    {
        return getInstance().m_serverNetmask;
    }

    private StartupParameters()
    {
        /* System properties (-D parameters) are read first; anything still missing is taken
           from bridelin.properties (or bridelin_<install>.properties for a non-default install). */

        try
        {
            // Order matters: system properties are read first so the file only fills gaps, and
            // trimming must follow both loads because the file supplies the defaults that make the
            // trimmed fields non-null.
            loadStartupParametersFromCommand();
            loadStartupParametersFromFile();

            trimStartupParameters();

            // Runs last so it matches against the already trimmed address and netmask.
            resolveAdminIPAddress();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Any failure, including a missing properties bundle rethrown below, makes
            // construction fail; the new exception keeps only the cause's toString text.
            throw new IllegalStateException("StartupParameters failed to load: " + e.toString());
        }
    }

    /** This tries to resolve the "admin address" dynamically by matching the addresses of the
        local network interfaces against the configured address under the configured netmask. */
    private void resolveAdminIPAddress() {
        if (m_serverNetmask == null || m_serverNetmask.equals("255.255.255.255") ||
                                        m_serverIPAddress == null) {
            return;
        }

        try {
            // NetworkInterface is accessed through reflection.
            Class ni               = Class.forName("java.net.NetworkInterface");
            // Both strings go through InetAddress.getByName, so a value that cannot be resolved
            // throws and is handled by the catch below as a failed resolution.
            byte[] ip              = InetAddress.getByName(m_serverIPAddress).getAddress();
            byte[] mask            = InetAddress.getByName(m_serverNetmask).getAddress();
            Method getNetworkInterfaces = ni.getMethod("getNetworkInterfaces",null);
            Method getInetAddresses     = ni.getMethod("getInetAddresses",null);

            // getNetworkInterfaces is static, so it is invoked with a null target; the enumeration
            // covers the local interfaces.
            Enumeration nis = (Enumeration)getNetworkInterfaces.invoke(null,null);

            while (nis.hasMoreElements()) {
                Object     obj = nis.nextElement();
                Enumeration ias = (Enumeration)getInetAddresses.invoke(obj,null);

                while (ias.hasMoreElements()) {
                    InetAddress ia = (InetAddress)ias.nextElement();

                    //--- get the matching ip address (using only the bits set in the netmask)
                    byte[] canidate = ia.getAddress();

                    boolean l_matched = true;
                    for (int i=0;i<ip.length && i<mask.length && i<canidate.length;i++) {
                        if ((ip[i] & mask[i]) != (canidate[i] & mask[i])) {
                            l_matched = false;
                            break;
                        }
                    }

                    // The loops continue after a match, so when several interface addresses match,
                    // each replaces the previous one and adds its own message, leaving the last
                    // one enumerated.
                    if (l_matched) {
                        m_serverIPAddress = ia.getHostAddress();
                        m_messages.add("Dynamically configured admin address as '" + m_serverIPAddress + "'.");
                    }
                }
            }

        } catch (Throwable l_exception) {
            // Catches Throwable so any reflection, lookup or resolution failure keeps the
            // configured address and only records a message instead of failing startup.
            m_messages.add("Unable to dynamically configure admin address.");
        }
    }

    private void loadStartupParametersFromCommand()
    {
        // Defaulting to "default" selects the plain bridelin bundle later and keeps m_install
        // non-null for trimming.
        m_install = System.getProperty("Bridelin.Install");
        if (m_install == null)
            m_install = "default";

        m_serverGroupName = System.getProperty("Bridelin.ServerGroup");
        m_baseDBType = System.getProperty("Bridelin.BaseDBType");
        m_baseDBUserName = System.getProperty("Bridelin.BaseDBUserName");

        // Bridelin.BaseSafeDBPassword is passed through decryptHexPassword and takes precedence. If
        // it is absent or decryption fails, Bridelin.BaseDBPassword is read instead, and the error
        // is recorded.
        m_baseDBPassword = System.getProperty("Bridelin.BaseSafeDBPassword");
        if (m_baseDBPassword != null)
        {
            try
            {
                m_baseDBPassword = DatabasePasswordUtil.decryptHexPassword(m_baseDBPassword);
            }
            catch (Exception l_e)
            {
                m_baseDBPassword = null;
                m_messages.add("Error in system property Bridelin.BaseSafeDBPassword: " + l_e.toString());
            }
        }
        // Covers both an absent safe property and a failed decryption, since the catch above
        // resets the value to null.
        if (m_baseDBPassword == null)
            m_baseDBPassword = System.getProperty("Bridelin.BaseDBPassword");

        m_baseJDBCConnectionURL = System.getProperty("Bridelin.BaseJDBCConnectionURL");
        m_serverIPAddress = System.getProperty("Bridelin.ServerIPAddress");
        m_serverNetmask = System.getProperty("Bridelin.ServerNetmask");
        m_baseJDBCDriverName = System.getProperty("Bridelin.BaseJDBCDriverName");
        m_license = System.getProperty("Bridelin.License");
    }

    /**
     * Runs after the file load, when every field trimmed unconditionally here is known to be
     * non-null; m_serverGroupName is left untrimmed.
     */
    private void trimStartupParameters()
    {
        m_install = m_install.trim();
        m_baseDBUserName = m_baseDBUserName.trim();
        m_baseDBPassword = m_baseDBPassword.trim();
        m_baseDBType = m_baseDBType.trim();
        m_baseJDBCConnectionURL = m_baseJDBCConnectionURL.trim();
        if (m_baseJDBCDriverName != null)	// can be null for DBs other than MSSQL
            m_baseJDBCDriverName = m_baseJDBCDriverName.trim();
        m_serverIPAddress = m_serverIPAddress.trim();
        m_serverNetmask = m_serverNetmask.trim();
		//the license key can be null
        if (m_license != null)
            m_license = m_license.trim();
    }

    private void loadStartupParametersFromFile()
    {
        // The bundle is opened only when a required value is still missing; the driver name counts
        // only for mssql. If everything came from system properties the file is never read and
        // m_license can remain null.
        if (m_serverGroupName==null || m_baseDBUserName==null || m_baseDBPassword==null || m_baseDBType==null ||
            m_baseJDBCConnectionURL==null || m_serverIPAddress==null || m_serverNetmask==null ||
            (m_baseDBType.equals("mssql") && m_baseJDBCDriverName==null))
        {
            String l_bundleName;
            ResourceBundle l_systemProp=null;

            // Example: install "test" loads bridelin_test.properties, and "default" loads
            // bridelin.properties.
            if (m_install==null || m_install.equals("default"))
                l_bundleName = "bridelin";
            else
                l_bundleName = "bridelin_" + m_install;

            try
            {
                // load from the current thread's class loader
                ClassLoader cl = Thread.currentThread().getContextClassLoader();
                // Without a context loader the plain getBundle lookup is used. The default locale
                // brings the usual ResourceBundle fallback, e.g. install "test" under locale fr_FR
                // tries bridelin_test_fr_FR and bridelin_test_fr before bridelin_test.
                l_systemProp = (cl == null) ? ResourceBundle.getBundle(l_bundleName, Locale.getDefault())
                                            : ResourceBundle.getBundle(l_bundleName, Locale.getDefault(), cl);
            }
            catch (MissingResourceException l_mre)
            {
                m_messages.add("Can't load properties file (" + l_bundleName + ".properties) from classpath");
                // Rethrown so the constructor fails, after the message naming the bundle that was
                // looked for has been recorded.
                throw l_mre;
            }

            // Each block below fills only a field that is still null, and a key missing from the
            // bundle falls back to a fixed default, so afterwards every field handled here is
            // non-null except a non-mssql driver name.
            if (m_serverGroupName==null)
            {
                try
                {
                    m_serverGroupName = l_systemProp.getString("Bridelin.ServerGroup");
                }
                catch (MissingResourceException l_mre)
                {
                    m_serverGroupName = "default";
                }
            }

            if (m_baseDBUserName==null)
            {
                try
                {
                    m_baseDBUserName = l_systemProp.getString("Bridelin.BaseDBUserName");
                }
                catch (MissingResourceException l_mre)
                {
                    m_baseDBUserName = "bridelin";
                }
            }

            // Mirrors the system property order: the safe key is decrypted first, and a missing
            // key or failed decryption leaves null so the plain key below is consulted.
            if (m_baseDBPassword==null)
            {
                try
                {
                    // This key is checked before Bridelin.BaseDBPassword, which is read only when no
                    // value was found or decrypted here.
                    m_baseDBPassword = l_systemProp.getString("Bridelin.BaseSafeDBPassword");
                    if (m_baseDBPassword != null)
                    {
                        try
                        {
                            m_baseDBPassword = DatabasePasswordUtil.decryptHexPassword(m_baseDBPassword);
                        }
                        catch (Exception l_e)
                        {
                            m_baseDBPassword = null;
                            m_messages.add("Error in bridelin.properties, key Bridelin.BaseSafeDBPassword: " + l_e.toString());
                        }
                    }
                }
                catch (MissingResourceException l_mve)
                {
                    m_baseDBPassword = null;
                }
            }

            if (m_baseDBPassword==null)
            {
                try
                {
                    m_baseDBPassword = l_systemProp.getString("Bridelin.BaseDBPassword");
                }
                catch (MissingResourceException l_mre)
                {
                    // Reached only when neither password key yields a value from the bundle.
                    m_baseDBPassword = "bridelin";
                }
            }

            if (m_baseDBType==null)
            {
                try
                {
                    m_baseDBType = l_systemProp.getString("Bridelin.BaseDBType");
                }
                catch (MissingResourceException l_mre)
                {
                    m_baseDBType = "postgresql";
                }
            }

            if (m_baseJDBCConnectionURL==null)
            {
                try
                {
                    m_baseJDBCConnectionURL = l_systemProp.getString("Bridelin.BaseJDBCConnectionURL");
                }
                catch (MissingResourceException l_mre)
                {
                    m_baseJDBCConnectionURL = "jdbc:postgresql://<hostname>:5432:<database>";
                }
            }

            if (m_serverIPAddress==null)
            {
                try
                {
                    m_serverIPAddress = l_systemProp.getString("Bridelin.ServerIPAddress");
                }
                catch (MissingResourceException l_mre)
                {
                    m_serverIPAddress = "127.0.0.1";
                }
            }

            if (m_serverNetmask==null)
            {
                try
                {
                    m_serverNetmask = l_systemProp.getString("Bridelin.ServerNetmask");
                }
                catch (MissingResourceException l_mre)
                {
                    m_serverNetmask = "255.255.255.255";
                }
            }

            // m_baseDBType is non-null here because the block above set it or gave it a default.
            // The driver name is looked up only for mssql and falls back to an empty string when
            // the key is missing.
            if (m_baseDBType.equals("mssql") && m_baseJDBCDriverName==null)
            {
                try
                {
                    m_baseJDBCDriverName = l_systemProp.getString("Bridelin.BaseJDBCDriverName");
                }
                catch (MissingResourceException l_mre)
                {
                    m_baseJDBCDriverName = "";
                }
            }

            // the license was not given as a system property, so get it from the properties file.
            // If it can't be found there either, it defaults to an empty string
            if ( m_license == null )
            {
    		    try
                {
                    m_license = l_systemProp.getString("Bridelin.License");
                }
                catch (MissingResourceException l_mre)
                {
                    m_license = "";
                }

            }

        }
    }

    static Class startupParametersClass;
    /**
     * Converts the checked ClassNotFoundException into NoClassDefFoundError so callers need no try
     * block.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
