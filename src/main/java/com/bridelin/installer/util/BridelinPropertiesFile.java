/*
 * Converts an InstallModel to a Java properties file and loads one back into the model. Both
 * writers follow one sequence: database-schema lines first, then (for the installer) the bundled
 * server's admin lines, then commonWriteToFile. commonWriteToFile adds license and admin-server
 * lines, closes the writer and chmods the file to 600, so it must be the last step. readFromFile
 * reverses this: it loads the file as a class-path resource and uses legacy values from
 * appserver.properties as fallbacks. It then selects the schema type from Bridelin.BaseDBType and
 * passes every key to setGlobalSchemaProps. Shared key constants and the m_dbs type table keep the
 * reader and the writers aligned.
 */
package com.bridelin.installer.util;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.Hex;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.ObservableInteger;
import com.bridelin.common.api.ObservableString;
import com.bridelin.common.api.BridelinException;
import com.bridelin.installer.DB2DatabaseInfoImpl;
import com.bridelin.installer.OracleDatabaseInfoImpl;
import com.bridelin.installer.PostgresDatabaseInfoImpl;
import com.bridelin.installer.TomcatInfoImpl;
import com.bridelin.installer.application.InstallerException;
import com.bridelin.storageServer.api.installer.AdminServerInfo;
import com.bridelin.storageServer.api.installer.BundledServer;
import com.bridelin.storageServer.api.installer.DB2GlobalSchemaInfo;
import com.bridelin.storageServer.api.installer.GlobalSchemaInfo;
import com.bridelin.storageServer.api.installer.InstallModel;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.api.installer.InstallerClassNotFoundException;
import com.bridelin.storageServer.api.installer.MSSQLGlobalSchemaInfo;
import com.bridelin.storageServer.api.installer.OracleGlobalSchemaInfo;
import com.bridelin.storageServer.api.installer.PostgresGlobalSchemaInfo;
import com.bridelin.storageServer.api.installer.requirements.CanGenerateJDBCURL;
import com.bridelin.storageServer.api.installer.requirements.NeedsDriverClassName;
import com.bridelin.storageServer.api.installer.requirements.NeedsJDBCURL;
import com.bridelin.storageServer.api.installer.requirements.NeedsStandardFilegroups;
import com.bridelin.storageServer.api.installer.requirements.NeedsStandardTablespaces;
import com.bridelin.util.DatabasePasswordUtil;
import com.bridelin.util.TextFile;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.StringTokenizer;

/**
 * Takes an InstallModel object and writes the value of its properties to the
 * Bridelin properties file.
 *
 * @bridelinAlgorithm The class knows how to interpret InstallModel to know which properties to write out and how to write out "WFSAdmin" password if bundled server.
 */
public class BridelinPropertiesFile {
    /**
     * readFromFile requires this key and rejects a file without it as corrupt. Its value only has
     * an effect when it exactly equals one of the names in m_dbs.
     */
    static public String DB_TYPE_PROP = "Bridelin.BaseDBType";
    static public String DB_TYPE_DEFAULT = "postgresql";

    /**
     * The server group, IP and netmask keys are written by commonWriteToFile. On read, a missing
     * key gets its default; e.g. a file with no Bridelin.ServerIPAddress yields 127.0.0.1.
     */
    static public String SERVER_GROUP_PROP = "Bridelin.ServerGroup";
    static public String SERVER_GROUP_DEFAULT = "default";

    static public String SERVER_IP_PROP = "Bridelin.ServerIPAddress";
    static public String SERVER_IP_DEFAULT = "127.0.0.1";

    static public String SERVER_NETMASK_PROP = "Bridelin.ServerNetmask";
    static public String SERVER_NETMASK_DEFAULT = "255.255.255.255";

    static public String LICENSE_PROP = "Bridelin.License";
    static public String LICENSE_DEFAULT = "";

    /**
     * The admin username comes from this key first, then from the legacy Bridelin.AdminUser in
     * appserver.properties, and only then from this default.
     */
    static public String ADMIN_USERNAME_PROP = "Bridelin.Installer.AdminUsername";
    static public String ADMIN_USERNAME_DEFAULT = "admin";

    /**
     * When this key is absent, readFromFile picks the realm itself: LEGACY_REALM if a digest
     * password key exists, otherwise DEFAULT_REALM_PREFIX followed by the host name.
     */
    static public String ADMIN_REALM_PROP = "Bridelin.Installer.AdminRealm";

    /**
     * Previous password property
     */
    static public String ADMIN_FORMER_PASSWORD_PROP = "Bridelin.Installer.AdminPassword";

    /**
     * MD5 digest password property
     */
    static public String ADMIN_PASSWORD_PROP = "Bridelin.Installer.AdminMD5Password";
    /**
     * Used as the clear-text admin password only when the file has no digest key and
     * appserver.properties gave no legacy password.
     */
    static public String ADMIN_PASSWORD_DEFAULT = "";

    /**
     * Optional. When neither this key nor a non-empty legacy Java.Home is found, the bundled
     * server's JDK home is left as it was.
     */
    static public String JAVA_HOME_PROP = "Bridelin.Installer.JavaHome";

    /**
     * Holds a path list that Path splits into entries; each entry is copied with copyJarToCustom
     * every time the file is read.
     */
    static public String JDBC_DRIVER_PATH_PROP = "Bridelin.BaseJDBCDriverPath";

    /**
     * On read the whole value goes to TomcatInfoImpl.parseCatalinaOptions; on write it comes back
     * from getCatalinaOptions.
     */
    static public String CATALINA_OPTS_PROP = "Catalina.Opts";
    static public String CATALINA_OPTS_DEFAULT = "";

    /**
     * In 3.3, administrator properties were in appserver.properties
     */
    static public String ADMIN_USERNAME_PROP_33 = "Bridelin.AdminUser";
    /**
     * These legacy keys are looked up only in appserver.properties, serve only as fallbacks for
     * the newer keys, and are never written out.
     */
    static public String ADMIN_PASSWORD_PROP_33 = "Bridelin.AdminPass";
    static public String JAVA_HOME_PROP_33 = "Java.Home";
    static public String JDBC_DRIVER_PATH_PROP_33 = "Bridelin.JDBCDriverPath";

    /**
     * Writes the properties from a customer runtime environment
     * (public global schema information)
     */
    public static void writeToFileForRunning(InstallModel p_model,
                                             String p_filePath)
        throws IOException, BridelinException {
        // The same TextFile is the FileWriter target and is later passed to commonWriteToFile for
        // its permission change.
        TextFile l_file = new TextFile(p_filePath);

        // FileWriter truncates an existing file, so each call rebuilds the whole file from the
        // model.
        PrintWriter l_printWriter = new PrintWriter(new FileWriter(l_file));
        try {
            // The runtime file gets only the public schema lines (type, user, encrypted password,
            // URL, driver); host, port, database name and tablespaces are left out.
            writePublicGlobalSchemaProps(p_model.getGlobalSchema(),
                                         l_printWriter);
            // Must come last, because it appends the license and server lines and then closes the
            // writer.
            commonWriteToFile(p_model, l_printWriter, l_file);
        } finally {
            // Closing an already closed PrintWriter has no effect, so this is harmless after
            // commonWriteToFile; it still closes the writer if an earlier write threw.
            l_printWriter.close();
        }
    }

    /**
     * Writes properties from the installer environment
     * (all global schema information)
     */
    public static void writeToFileForInstaller(InstallModel p_model,
                                               String p_filePath)
        throws IOException, BridelinException {
        TextFile l_file = new TextFile(p_filePath);
        PrintWriter l_printWriter = new PrintWriter(new FileWriter(l_file));
        try {
            // Adds the fields a JDBC URL can be rebuilt from, so the installer can reopen the file
            // with every field filled in.
            writeAllGlobalSchemaProps(p_model.getGlobalSchema(),
                                      l_printWriter);
            // The bundled-server block stops at its first unset field, so its later lines can be
            // missing from the file.
            writeBundledServerProps(p_model.getBundledServer(), l_printWriter);
            commonWriteToFile(p_model, l_printWriter, l_file);
        } finally {
            l_printWriter.close();
        }
    }

    /**
     * The file is read as a class-path resource through the model's class loader, not from the
     * file system, so p_fileName must resolve on that loader.
     */
    public static void readFromFile(InstallModel p_model, String p_fileName)
        throws IOException, BridelinException {
        ClassLoader l_classLoader = p_model.getClass().getClassLoader();
        InputStream l_in = l_classLoader.getResourceAsStream(p_fileName);
        // A missing file leaves the model unchanged; no defaults are applied at all.
        if (l_in == null) {
            // Ok. No properties file.
            return;
        }

        PropertyResourceBundle l_systemProp;
        try {
            l_systemProp = new PropertyResourceBundle(l_in);
        } finally {
            // The bundle reads the whole stream in its constructor, so the stream can be closed
            // before any lookups.
            l_in.close();
        }

        AdminServerInfo l_info = p_model.getAdminServerInfo();
        // Each missing key falls back to its _DEFAULT constant, so once this point is reached
        // these three server fields and the license get a non-null value.
        l_info.getServerGroup().setValue
            (getSystemPropString(l_systemProp, SERVER_GROUP_PROP,
                                 SERVER_GROUP_DEFAULT));
        l_info.getServerIPAddress().setValue
            (getSystemPropString(l_systemProp, SERVER_IP_PROP,
                                 SERVER_IP_DEFAULT));
        l_info.getServerNetmask().setValue
            (getSystemPropString(l_systemProp, SERVER_NETMASK_PROP,
                                 SERVER_NETMASK_DEFAULT));

        p_model.getLicense().setValue
            (getSystemPropString(l_systemProp, LICENSE_PROP,
                                 LICENSE_DEFAULT));
        //extract legacy administrator properties, if they are present
        String l_defaultAdminUsername = ADMIN_USERNAME_DEFAULT;
        String l_defaultAdminPassword = ADMIN_PASSWORD_DEFAULT;
        String l_defaultJdbcDriverPath = "";
        String l_33JavaHome = "";
        InputStream l_33appserverPropsIn =
            l_classLoader.getResourceAsStream(APPSERVER_PROPS);

        // Values found in the legacy file become the defaults for the newer keys read below, so
        // values in the main file still take precedence.
        if (l_33appserverPropsIn != null) {
            PropertyResourceBundle l_appserverProp = new PropertyResourceBundle(l_33appserverPropsIn);
            l_defaultAdminUsername = getSystemPropString(l_appserverProp,
                                                         ADMIN_USERNAME_PROP_33,
                                                         l_defaultAdminUsername);
            l_defaultAdminPassword = getSystemPropString(l_appserverProp,
                                                         ADMIN_PASSWORD_PROP_33,
                                                         l_defaultAdminPassword);
            l_33JavaHome = getSystemPropString(l_appserverProp, JAVA_HOME_PROP_33,
                                               l_33JavaHome);
            l_defaultJdbcDriverPath = getSystemPropString(l_appserverProp,
                                                          JDBC_DRIVER_PATH_PROP_33,
                                                          l_defaultJdbcDriverPath);

            l_33appserverPropsIn.close();
            //Clean legacy appserver properties file
            File l_pf = new File ("..", APPSERVER_PROPS);
            // The legacy file is found on the class path but renamed to appserver.properties.old
            // in the working directory's parent. The two refer to the same file only when the
            // class path includes that directory.
            if(l_pf.exists()){
                l_pf.renameTo(new File("..", APPSERVER_PROPS + ".old"));
            }
        }

        BundledServer l_server = p_model.getBundledServer();
        //new properties override the legacy properties
        String l_adminUsername = getSystemPropString(l_systemProp,
                                                     ADMIN_USERNAME_PROP,
                                                     l_defaultAdminUsername);
        //if existing MD5 password, keep the legacy realm
        boolean l_existingMD5Password = getSystemPropString(l_systemProp,
                                                            ADMIN_PASSWORD_PROP,
                                                            null) != null;
        // An explicit realm key always wins. Otherwise the realm depends on whether a digest
        // password exists; e.g. with no digest on host build01 the realm is DEFAULT_REALM_PREFIX +
        // "build01".
        String l_adminRealm = getSystemPropString(l_systemProp, ADMIN_REALM_PROP,
                                                  null);
        if (l_adminRealm == null) {
            if (l_existingMD5Password) {
                l_adminRealm = LEGACY_REALM;
            } else { //use a host-specific default realm
                l_adminRealm = DEFAULT_REALM_PREFIX;
                l_adminRealm += InstallerUtil.getHostName();
            }
        }

        // The digest branch below casts the bundled server to TomcatInfoImpl, so any other
        // BundledServer implementation fails there with ClassCastException. The
        // parseCatalinaOptions call does the same.
        String l_md5AdminPassword = getSystemPropString(l_systemProp,
                                                        ADMIN_PASSWORD_PROP,
                                                        null);

        //if MD5 password is present, use it
        if (l_md5AdminPassword != null) {
            ((TomcatInfoImpl) l_server).setAdminCredentialsMD5Digest(
                l_adminRealm, l_adminUsername, l_md5AdminPassword);
        } else {
            // This fallback uses the legacy appserver.properties password when one was found, and
            // otherwise the empty default.
            l_server.setAdminCredentialsTextPassword(l_adminRealm,
                                                     l_adminUsername,
                                                     l_defaultAdminPassword);
        }
        // An empty legacy value becomes null. With no new key either, the JDK home is then left
        // alone rather than set to an empty string.
        String l_javaHome = getSystemPropString(l_systemProp, JAVA_HOME_PROP,
                                                l_33JavaHome.length() > 0 ?
                                                l_33JavaHome : null);
        if (l_javaHome != null) {
            l_server.getJDKHome().setValue(l_javaHome);
        }

        // With neither the new nor the legacy key present the path string is empty. Otherwise each
        // entry is copied in order; e.g. a two-entry path makes two copyJarToCustom calls.
        Path l_jdbcDriverPath = new Path(getSystemPropString(l_systemProp,
            JDBC_DRIVER_PATH_PROP, l_defaultJdbcDriverPath));
        String[] l_jdbcDrivers = l_jdbcDriverPath.getPath();
        ClassLoaderUtil l_clu = new ClassLoaderUtil(p_model);
        for (int i = 0; i < l_jdbcDrivers.length; i++) {
            l_clu.copyJarToCustom(l_jdbcDrivers[i]);
        }

        ((TomcatInfoImpl) l_server).parseCatalinaOptions(
            getSystemPropString(l_systemProp, CATALINA_OPTS_PROP,
                                CATALINA_OPTS_DEFAULT));

        // A MissingResourceException for the database type becomes an InstallerException. An
        // unknown name is not an error and keeps the current type. The global schema is fetched
        // only after this call, so the properties go to whatever schema the model holds once the
        // type is set.
        try { setGlobalDatabaseType(p_model,
                             l_systemProp.getString(DB_TYPE_PROP),
                             l_classLoader); }
        catch (MissingResourceException l_pve) {
            throw new InstallerException("BridelinPropertiesFile:91",
                                         "CORRUPT_PROPERTY_FILE", null);
        }

        // Every key is copied, including the admin and server keys already used above;
        // setGlobalSchemaProps picks out only the schema keys it knows.
        Enumeration l_propNames      = l_systemProp.getKeys();
        Properties  l_props          = new Properties();
        while (l_propNames.hasMoreElements()) {
            String l_propName  = (String) l_propNames.nextElement();
            String l_propValue =
            getSystemPropString(l_systemProp, l_propName, null);
            if (l_propValue != null) {
                l_props.setProperty(l_propName, l_propValue);
            }
        }
        setGlobalSchemaProps(p_model.getGlobalSchema(), l_props);
    }

    /**
     * Each readParamValue call leaves a field unchanged when its key is absent, so values already
     * in the schema act as defaults.
     */
    public static void setGlobalSchemaProps(GlobalSchemaInfo p_globalSchema,
                                            Properties p_props)
        throws InstallModelException, BridelinException
    {
        readParamValue(p_globalSchema.getUsername(),
                       DATABASE_USERNAME_PROP,
                       p_props);

        // Prefer the encrypted password; fall back to the clear one.
        String l_encpw = p_props.getProperty(DATABASE_PASSWORD_PROP);
        byte[] l_encpwb = null;
        if (l_encpw != null) {
            try {
                // Hex text is decoded to bytes and then decrypted. Malformed hex raises
                // InstallModelException, and the clear-text key is then not consulted.
                l_encpwb = Hex.hexToBytes(l_encpw);
            }
            catch (Exception l_e) {
                throw new InstallModelException("DatabaseConnectionInfo:156",
                                           "PROPERTY_INVALID_HEX",
                                           l_e);
            }
        }
        // The clear key is read only when the encrypted key is absent; the writers in this class
        // never emit the clear key.
        if (l_encpwb != null) {
            p_globalSchema.getPassword().setValue(DatabasePasswordUtil.
                                                  decryptPassword(l_encpwb));
        }
        else {
            readParamValue(p_globalSchema.getPassword(),
                           CLEAR_DATABASE_PASSWORD_PROP,
                           p_props);
        }

        // The other fields can come in either as fields to assemble
        // the JDBC URL from (hostname; port), or just the JDBC URL.
        // This is because everything can have a JDBC URL, but not
        // everything can generate a JDBC URL.
        if (p_globalSchema instanceof CanGenerateJDBCURL) {
            CanGenerateJDBCURL l_info = (CanGenerateJDBCURL) p_globalSchema;
            String l_value = p_props.getProperty(JDBC_URL_PROP, null);
            boolean l_isURLValid = false;

            // There are no guarantees that we can parse the saved JDBC
            // URL, and in particular we sometimes return a URL corresponding
            // to an entirely different database type (when the type is
            // switched but not saved, for example).

            if (l_value != null) {
                try {
                    // Only these three implementations parse the URL. For any other
                    // CanGenerateJDBCURL with a URL present, the flag below is still set to true,
                    // so server, name and port are not read. A BridelinException from a parser is
                    // swallowed and leads to the field-by-field path.
                    if (l_info instanceof PostgresDatabaseInfoImpl)
                        ((PostgresDatabaseInfoImpl) l_info).parseSavedJDBCURL(l_value);
                    else if (l_info instanceof DB2DatabaseInfoImpl)
                        ((DB2DatabaseInfoImpl) l_info).parseSavedJDBCURL(l_value);
                    else if (l_info instanceof OracleDatabaseInfoImpl)
                        ((OracleDatabaseInfoImpl) l_info).parseSavedJDBCURL(l_value);
                    l_isURLValid = true;
                }
                catch (BridelinException l_xe) {
                }
            }

            // Used when the URL is missing or could not be parsed. A non-numeric port value throws
            // NumberFormatException from the integer readParamValue.
            if (l_isURLValid == false) {
                readParamValue(l_info.getServerName(),
                               DATABASE_MACHINE_PROP,
                               p_props);
                readParamValue(l_info.getDatabaseName(),
                               DATABASE_NAME_PROP,
                               p_props);
                readParamValue(l_info.getServerPort(),
                               DATABASE_PORT_PROP,
                               p_props);
            }
        }
        else {
            // A schema that cannot build a URL is cast to NeedsJDBCURL, so every GlobalSchemaInfo
            // reaching here must implement one of the two interfaces.
            readParamValue(((NeedsJDBCURL)p_globalSchema).getEnteredJDBCURL(),
                           JDBC_URL_PROP,
                           p_props);
        }

        // If the global schema needs the JDBC driver name, read it from
        // the Properties.
        if (p_globalSchema instanceof NeedsDriverClassName) {
            readParamValue
                ((((NeedsDriverClassName)p_globalSchema).getSettableDriverClassName()),
                 JDBC_DRIVER_NAME_PROP,
                 p_props);
        }

        if (p_globalSchema instanceof NeedsStandardTablespaces) {
            NeedsStandardTablespaces l_info = (NeedsStandardTablespaces) p_globalSchema;
            readParamValue(l_info.getTableTablespace(),
                           TABLE_TABLESPACE_PROP,
                           p_props);
            readParamValue(l_info.getIndexTablespace(),
                           INDEX_TABLESPACE_PROP,
                           p_props);
        }

        // MSSQL_FILEGROUP
        if (p_globalSchema instanceof NeedsStandardFilegroups) {
            // Filegroups share the tablespace keys with NeedsStandardTablespaces. The writer uses
            // the same keys, so the values round-trip, but a schema implementing both interfaces
            // would get both pairs from the same two values.
            NeedsStandardFilegroups l_info = (NeedsStandardFilegroups) p_globalSchema;
            readParamValue(l_info.getTableFilegroup(),
                           TABLE_TABLESPACE_PROP,
                           p_props);
            readParamValue(l_info.getIndexFilegroup(),
                           INDEX_TABLESPACE_PROP,
                           p_props);
        }
    }

    /**
     * Turns the bundle's MissingResourceException into the given default, which may be null;
     * callers pass null to test whether a key is present.
     */
    public static String getSystemPropString(PropertyResourceBundle p_systemProp,
                                             String p_propName, String p_default) {
        try {
            return p_systemProp.getString(p_propName);
        }
        catch (MissingResourceException l_pve) {
            return p_default;
        }
    }

    /**
     * An absent key keeps the parameter's current value instead of clearing it.
     */
    private static void readParamValue(ObservableString p_param, String p_propName,
                                       Properties p_props) {
        String l_value = p_props.getProperty(p_propName, null);
        if (l_value != null) {
            p_param.setValue(l_value);
        }
    }

    /**
     * Integer.parseInt throws NumberFormatException for text such as "54 32", and it is not caught
     * here.
     */
    private static void readParamValue(ObservableInteger p_param, String p_propName,
                                       Properties p_props) {
        String l_value = p_props.getProperty(p_propName, null);
        if (l_value != null) {
            p_param.setValue(Integer.parseInt(l_value));
        }
    }

    /**
     * Closes the caller's writer before changing permissions, so nothing can be written after this
     * call and the chmod to 600 applies to the finished file.
     */
    private static void commonWriteToFile(InstallModel p_model, PrintWriter p_writer,
                                          TextFile p_file)
        throws IOException, BridelinException {

        writeParamValue(p_model.getLicense(), LICENSE_PROP, p_writer);
        AdminServerInfo l_info = p_model.getAdminServerInfo();
        writeParamValue(l_info.getServerIPAddress(), SERVER_IP_PROP, p_writer);
        writeParamValue(l_info.getServerNetmask(), SERVER_NETMASK_PROP, p_writer);
        writeParamValue(l_info.getServerGroup(), SERVER_GROUP_PROP, p_writer);

        p_writer.close();
        p_file.chmod("600");
    }

    private static void writeBundledServerProps(BundledServer p_bundledServer,
                                                PrintWriter p_writer)
        throws IOException, BridelinException {
        // One try covers all five writes, so the first NoValueException skips every later line;
        // e.g. an unset JDK home also drops the Catalina options line.
        try {
            writeParamValue(p_bundledServer.getAdminUsername(),
                            ADMIN_USERNAME_PROP, p_writer);
            writeParamValue(p_bundledServer.getAdminRealm(),
                            ADMIN_REALM_PROP, p_writer);
            // Casts to TomcatInfoImpl, so the bundled server must be that implementation here as
            // well.
            writeParamValue(((TomcatInfoImpl) p_bundledServer).getMD5DigestPasscode(),
                            ADMIN_PASSWORD_PROP, p_writer);
            writeParamValue(p_bundledServer.getJDKHome(),
                            JAVA_HOME_PROP, p_writer);
            writeParamValue(((TomcatInfoImpl) p_bundledServer).getCatalinaOptions(),
                            CATALINA_OPTS_PROP, p_writer);
        }
        catch (NoValueException l_nve) {
            // Ok.  The fields aren't set yet.
        }
    }

    private static void writePublicGlobalSchemaProps(GlobalSchemaInfo p_globalSchema,
                                                     PrintWriter p_writer)
        throws IOException, InstallModelException, BridelinException {
        // Writes Bridelin.BaseDBType, the one key readFromFile requires.
        writeGlobalSchemaDatabaseType(p_globalSchema, p_writer);
        writeParamValue(p_globalSchema.getUsername(),
                        DATABASE_USERNAME_PROP, p_writer);

        // The file gets only the encrypted bytes as hex text; setGlobalSchemaProps reverses this
        // with hexToBytes and decryptPassword.
        String l_pw = p_globalSchema.getPassword().getValue();
        byte[] l_encpwb = DatabasePasswordUtil.encryptPassword(l_pw);
        writeParamValue(Hex.bytesToHex(l_encpwb), DATABASE_PASSWORD_PROP,
                        p_writer);

        // The URL is written even for schemas that can generate it. On read it is tried first, and
        // the separate fields are the fallback.
        writeParamValue(p_globalSchema.getJDBCURL(),
                        JDBC_URL_PROP, p_writer);
        if (p_globalSchema instanceof NeedsDriverClassName) {
            writeParamValue(((NeedsDriverClassName)p_globalSchema).getSettableDriverClassName(),
                            JDBC_DRIVER_NAME_PROP, p_writer);
        }
    }

    private static void writeAllGlobalSchemaProps(GlobalSchemaInfo p_globalSchema,
                                                  PrintWriter p_writer)
        throws IOException, InstallModelException, BridelinException {
        writePublicGlobalSchemaProps(p_globalSchema, p_writer);

        // The host, database name and port lines are the fallback the reader uses when the saved
        // URL cannot be parsed.
        if (p_globalSchema instanceof CanGenerateJDBCURL) {
            CanGenerateJDBCURL l_info = (CanGenerateJDBCURL) p_globalSchema;
            writeParamValue(l_info.getServerName(),
                            DATABASE_MACHINE_PROP, p_writer);
            writeParamValue(l_info.getDatabaseName(),
                            DATABASE_NAME_PROP, p_writer);
            writeParamValue(l_info.getServerPort(),
                            DATABASE_PORT_PROP, p_writer);
        }

        if (p_globalSchema instanceof NeedsStandardTablespaces) {
            NeedsStandardTablespaces l_info = (NeedsStandardTablespaces) p_globalSchema;
            writeParamValue(l_info.getTableTablespace(),
                            TABLE_TABLESPACE_PROP, p_writer);
            writeParamValue(l_info.getIndexTablespace(),
                            INDEX_TABLESPACE_PROP, p_writer);
        }

        // MSSQL_FILEGROUP
        if (p_globalSchema instanceof NeedsStandardFilegroups) {
            NeedsStandardFilegroups l_info = (NeedsStandardFilegroups) p_globalSchema;
            writeParamValue(l_info.getTableFilegroup(),
                            TABLE_TABLESPACE_PROP, p_writer);
            writeParamValue(l_info.getIndexFilegroup(),
                            INDEX_TABLESPACE_PROP, p_writer);
        }
    }

    /**
     * Matches by exact, case-sensitive name and passes the array index as the type code; e.g.
     * "oracle" selects 1. No match changes nothing and raises no error.
     */
    private static void setGlobalDatabaseType(InstallModel p_model,
                                              String p_databaseType,
                                              ClassLoader p_classLoader)
        throws BridelinException {
        for (int i = 0; i < m_dbs.length; i++) {
            if (m_dbs[i].equals(p_databaseType)) {
                try { p_model.setGlobalSchemaType(i); }
                catch (InstallerClassNotFoundException l_cnfe) {
                    throw l_cnfe;
                }
            }
        }
    }

    /**
     * A null value is written as the text "null" through string concatenation.
     */
    private static void writeParamValue(String p_value, String p_name,
                                        PrintWriter p_printWriter)
        throws IOException {
        String l_goodValue = escapeBackslashCharacters(p_value);
        p_printWriter.println(p_name + "=" + l_goodValue);
    }

    /**
     * An unset variable writes no line, so on read the key is absent and readParamValue keeps the
     * existing value.
     */
    private static void writeParamValue(ObservableString p_variable, String p_name,
                                        PrintWriter p_printWriter)
        throws IOException {

        try {
            String l_goodValue =
                escapeBackslashCharacters(p_variable.getValue());
            p_printWriter.println(p_name + "=" + l_goodValue);
        } catch(NoValueException l_nve) { }
    }

    /**
     * The integer is written as decimal text, which the integer readParamValue parses back with
     * Integer.parseInt.
     */
    private static void writeParamValue(ObservableInteger p_variable, String p_name,
                                        PrintWriter p_printWriter)
        throws IOException {

        try {
            String l_goodValue =
                escapeBackslashCharacters(Integer.toString(p_variable.getValue()));
            p_printWriter.println(p_name + "=" + l_goodValue);
        } catch(NoValueException l_nve) { }
    }

    /**
     * Doubles each backslash because PropertyResourceBundle treats backslash as an escape when
     * reading; e.g. C:\jdk is stored as C:\\jdk and read back as C:\jdk.
     */
    private static String escapeBackslashCharacters(String p_value) {

        if(p_value == null) {
            return null;
        }

        // Escape backslash characters
        if(p_value.indexOf("\\") < 0) {
            // Text with no backslash is returned unchanged without building a new string.
            return p_value;
        }

        // Returning delimiters as tokens makes each backslash its own token, so a run of two
        // backslashes becomes four.
        StringTokenizer l_tokens =
            new StringTokenizer(p_value, "\\",true);
        StringBuffer l_escaped = new StringBuffer("");

        while(l_tokens.hasMoreTokens()) {
            String l_nextToken = l_tokens.nextToken();
            if(l_nextToken.equals("\\")) {
                l_escaped.append("\\\\");
            } else {
                l_escaped.append(l_nextToken);
            }
        }

        return l_escaped.toString();

    }

    /**
     * The checks run in order and a later match overwrites an earlier one. The indices must match
     * m_dbs so setGlobalDatabaseType maps the name back to the same type.
     */
    public static void writeGlobalSchemaDatabaseType(GlobalSchemaInfo p_globalSchema,
                                                     PrintWriter p_writer)
        throws IOException {
        // If the schema matches none of these classes the value stays null and the line reads
        // Bridelin.BaseDBType=null, which setGlobalDatabaseType matches against no entry, leaving
        // the schema type unchanged.
        String p_value = null;
        if (p_globalSchema instanceof PostgresGlobalSchemaInfo) {
            p_value = m_dbs[0];
        }
        if (p_globalSchema instanceof OracleGlobalSchemaInfo) {
            p_value = m_dbs[1];
        }
        if (p_globalSchema instanceof MSSQLGlobalSchemaInfo) {
            p_value = m_dbs[2];
        }
        if (p_globalSchema instanceof DB2GlobalSchemaInfo) {
            p_value = m_dbs[3];
        }
        writeParamValue(p_value, DB_TYPE_PROP, p_writer);
    }

    /**
     * A name's position in this array is the type code passed to setGlobalSchemaType, so
     * reordering it changes which type every saved file selects.
     */
    private static final String[] m_dbs = {"postgresql","oracle","mssql","db2"};
    private static final String APPSERVER_PROPS = "appserver.properties";
    /**
     * Realm given to an existing digest password when the file names no realm.
     */
    private static final String LEGACY_REALM = "WFSAdmin";
    /**
     * The host name from InstallerUtil is appended to this prefix when there is neither a realm
     * key nor a digest.
     */
    private static final String DEFAULT_REALM_PREFIX = "WFSAdmin@";

    private static final String DATABASE_USERNAME_PROP = "Bridelin.BaseDBUserName";
    /**
     * Clear-text password key, used only as a read fallback.
     */
    private static final String CLEAR_DATABASE_PASSWORD_PROP = "Bridelin.BaseDBPassword";
    /**
     * Holds the encrypted database password as hex text; on read it is preferred over the clear
     * key.
     */
    private static final String DATABASE_PASSWORD_PROP = "Bridelin.BaseSafeDBPassword";
    /**
     * The machine, port and database name keys are written only by writeToFileForInstaller.
     */
    private static final String DATABASE_MACHINE_PROP = "Bridelin.Installer.DBMachineName";
    private static final String DATABASE_PORT_PROP = "Bridelin.Installer.DBPort";
    private static final String JDBC_DRIVER_NAME_PROP = "Bridelin.BaseJDBCDriverName";
    private static final String JDBC_URL_PROP = "Bridelin.BaseJDBCConnectionURL";

    private static final String DATABASE_NAME_PROP = "Bridelin.Installer.DBName";
    private static final String TABLE_TABLESPACE_PROP = "Bridelin.Installer.TableTablespace";
    private static final String INDEX_TABLESPACE_PROP = "Bridelin.Installer.IndexTablespace";
    private static final String BLOB_TABLESPACE_PROP = "Bridelin.Installer.BlobTablespace";
    private static final String BLOB_INDEX_TABLESPACE_PROP = "Bridelin.Installer.BlobIndexTablespace";
    /**
     * Registers this class's header text with ClassVersionCache when the class is initialized.
     */
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/installer/util/BridelinPropertiesFile.java,v 42.15 2004/08/03 00:21:52 devuser Exp $");

}
