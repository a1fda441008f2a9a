package com.bridelin.installer;

import com.bridelin.Version;
import com.bridelin.common.api.Hex;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.ObservableBoolean;
import com.bridelin.common.api.ObservableInteger;
import com.bridelin.common.api.ObservableString;
import com.bridelin.common.api.BridelinException;
import com.bridelin.installer.application.InstallerException;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.installer.util.ServerXmlFile;
import com.bridelin.installer.util.WebXmlFile;
import com.bridelin.storageServer.api.installer.BundledServer;
import com.bridelin.storageServer.api.installer.InstallModel;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.api.installer.NotReadyException;
import com.bridelin.util.TextFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Properties;

/**
 * Tomcat settings for the bundled server. Values are gathered through observable fields and
 * written out to the Tomcat config files by update().
 */
public class TomcatInfoImpl implements BundledServer
{
  private ServerXmlFile m_serverXml;
  private boolean m_discardChanges;

  /**
   * Creates a new <tt>TomcatInfoImpl</tt>
   */
  public TomcatInfoImpl(final InstallModel p_parent)
  {
    m_parent = p_parent;
    getJDKHome().setValue(learnDefaultJDKHome());

    try
    {
      // The starting credentials are "admin" in realm "WFSAdmin@<host>" with an empty password, so
      // isAdminPasswordBlank() is true until they are replaced.
      setAdminCredentialsTextPassword(DEFAULT_REALM_PREFIX + InstallerUtil.getHostName(),
                                      ADMIN_USERNAME_DEFAULT,
                                      "");
    }
    catch(final InstallModelException l_ime)
    {

    }

    // "TC_DEFAULT" means no -Xmx option, and getCatalinaOptions() then returns "".
    getMaximumJavaHeapSize().setValue("TC_DEFAULT");
  }

  /**
   * Attempts to set the location of the primary Bridelin WFS install directory.  This
   * is the directory that contains dynamic Web pages.  Don't confuse this with the
   * location of the base Tomcat installation that hosts the Bridelin WFS installation
   * under the directory PATH/bridelin/Bridelin.CurrentVersion.WebFileServer_x_y.
   * In this example the setting would be PATH/bridelin
   * where PATH is the installation location of Tomcat.
   */
  public void setBridelinHome(final File p_bridelinHome) throws FileNotFoundException
  {
    m_bridelinHome = p_bridelinHome;
    // The home is marked valid up front and only cleared when the default server.xml cannot be
    // copied in.
    m_isValidBridelinHome = true;

    final File l_serverXml = new File(m_bridelinHome,
                                      "server-" +
                                      com.bridelin.Version.getReleaseVersion() +
                                      "/conf/server.xml");
    boolean l_isDefault = false;

    if(!l_serverXml.exists())
    {
      final TextFile l_defaultServerXml = new TextFile(m_bridelinHome,
                                                       "server-" +
                                                       com.bridelin.Version.getReleaseVersion() +
                                                       "/conf/.default/server.xml");
      try
      {
        l_defaultServerXml.copyTo(l_serverXml);
        l_isDefault = true;
      }
      catch(final IOException l_ioe)
      {
        m_isValidBridelinHome = false;
        throw new FileNotFoundException(l_ioe.getMessage());
      }
    }

    m_serverXml = new ServerXmlFile(l_serverXml, this);

    // Only a freshly copied default file on Windows that still listens on 8080 is moved to port
    // 80. An existing server.xml keeps its port.
    if(l_isDefault && m_isWindows &&
       (m_serverXml.getPrimaryHttpPort() == 8080))
    {
      m_serverXml.changePrimaryHttpPort(8080, 80);
    }

    // The port and remote-admin flag are read back from the file, so the model starts from what
    // server.xml holds.
    m_HTTPPort.setValue(m_serverXml.getPrimaryHttpPort());
    m_autoReloadChangesFromOtherServers.setValue(m_serverXml.isRemoteAdminEnabled());
  }

  /**
   * Answers the location of the primary Bridelin WFS install directory.  This
   * is the directory that contains dynamic Web pages.  Don't confuse this with the
   * location of the base Tomcat installation that hosts the Bridelin WFS installation
   * under the directory PATH/bridelin/Bridelin.CurrentVersion.WebFileServer_x_y.
   * In this example the setting would be PATH/bridelin
   * where PATH is the installation location of Tomcat.
   */
  public File getBridelinHome()
  {
    return m_bridelinHome;
  }


  /**
   * The JDK home is the directory containing the JRE directory.  It is typically
   * the value of System.getProperty("java.home") - "jre"
   */
  public ObservableString getJDKHome()
  {
    return m_JDKHome;
  }

  /**
   * Determines if the Bridelin Admin acocunt has a blank initial password.
   *
   * @return true if the password is blank, false otherwise
   */
  public boolean isAdminPasswordBlank()
    throws NoValueException, InstallModelException
  {
    // This must use the same "username:realm:password" order as setAdminCredentialsTextPassword,
    // with an empty password, so that equal inputs give equal digests.
    final String l_blank = md5Digest(m_adminUsername.getValue()+":"+
                                     m_adminRealm.getValue()+":");

    return l_blank.equals(m_MD5OfAdminPassword.getValue());
  }

  /**
   * Sets the account credentials which should be used by the WFS admin tool.
   * These credentials apply to the Bridelin Admin Tool which permits Bridelin
   * administators to perform maintenance tasks on WFS system accounts.
   *
   * @param p_adminRealm is the realm that should receive the credentials
   * @param p_adminUsername is the username of the credential
   * @param p_MD5Digest is the password that has already had the MD5 digest applied
   */
  public void setAdminCredentialsMD5Digest(final String p_adminRealm,
                                           final String p_adminUsername,
                                           final String p_MD5Digest)
  {
    m_MD5OfAdminPassword.setValue(p_MD5Digest);
    m_adminRealm.setValue(p_adminRealm);
    m_adminUsername.setValue(p_adminUsername);
  }

  /**
   * <p>
   * Sets the account credentials which should be used by the WFS admin tool.
   * These credentials apply to the Bridelin Admin Tool which permits Bridelin
   * administators to perform maintenance tasks on WFS system accounts.
   * </p><p>
   * This is the same as the setAdminCredentialsMD5Digest() method, however
   * this call accepts a clear text password and performs an MD5 digest on
   * it as is required by the implementation of session authentication
   * used by the Bridelin WFS Admin Tool.
   * </p>
   *
   * @param p_adminRealm is the realm that should receive the credentials
   * @param p_adminUsername is the username of the credential
   * @param p_clearTextPassword is the password which hasn't been digested
   */
  public void setAdminCredentialsTextPassword(final String p_adminRealm,
                                              final String p_adminUsername,
                                              final String p_clearTextPassword)
    throws InstallModelException
  {
    // The stored value is the lower-case hex MD5 of "username:realm:password". Example:
    // "admin:WFSAdmin@host:" for the default blank password.
    m_MD5OfAdminPassword.setValue(md5Digest(p_adminUsername + ":" +
                                             p_adminRealm + ":" +
                                             p_clearTextPassword));
    m_adminRealm.setValue(p_adminRealm);
    m_adminUsername.setValue(p_adminUsername);
  }

  /**
   * Answers the primary HTTP port of the server.
   */
  public ObservableInteger getHTTPPort()
  {
    return m_HTTPPort;
  }

  /**
   * Answers whether the server will be enabled to learn about changes made to the
   * database by other WFS Servers.
   */
  public ObservableBoolean getAutoReloadOfChanges()
  {
    return m_autoReloadChangesFromOtherServers;
  }

  /**
   * Answers the maximum size, in megabytes, that the Java Virtual Machine should
   * be permitted to use for its heap storage.
   */
  public ObservableString getMaximumJavaHeapSize()
  {
    return m_maximumJavaHeapSize;
  }

  /**
   * Answers the user name that should be authenticated against by the admistator
   * of the Bridelin Admin Tool.
   */
  public String getAdminUsername() throws NoValueException
  {
    return m_adminUsername.getValue();
  }

  /**
   * Answers the realm that should be used by the administrator of the
   * Bridelin Admin Tool (which is a special case of auth.)
   */
  public String getAdminRealm() throws NoValueException
  {
    return m_adminRealm.getValue();
  }

  /**
   * Answers the password of the administator which has been MD5 digested.
   */
  public String getMD5DigestPasscode() throws NoValueException
  {
    return m_MD5OfAdminPassword.getValue();
  }

  /**
   * Writes the configuration information to the
   * application server configuration files.
   */
  public void update() throws BridelinException
  {
    // setBridelinHome must have succeeded before this call. Otherwise the call stops here before any
    // file is written.
    if(!m_isValidBridelinHome)
    {
      throw new NotReadyException("TomcatInfoImpl:184",
                                  "This location is not a valid Bridelin WFS distribution: " +
                                  m_bridelinHome.getAbsolutePath());
    }

    // Templates are expanded first, then server.xml and the admin web.xml are edited in place.
    tokenizeTemplateFiles();

    // modify the WFS Admin
    try
    {
      // A fresh ServerXmlFile is built when none is held, so the edit still reaches
      // conf/server.xml.
      if(m_serverXml == null)
      {
        final ServerXmlFile l_serverXml = new ServerXmlFile(new File(m_bridelinHome,
                                                 "server-" +
                                                 com.bridelin.Version.getReleaseVersion() +
                                                 "/conf/server.xml"),
                                        this);
        l_serverXml.update();
      }
      else
      {
        m_serverXml.update();
      }

      // update the admin realm in web.xml

      final WebXmlFile l_adminWebXml =
        new WebXmlFile(new File(m_bridelinHome,
                                "wfs-" +
                                com.bridelin.Version.getReleaseVersion() +
                                ADMIN_WEB_XML));

      l_adminWebXml.setAuthRealm(getAdminRealm());

      // web.xml is rewritten only when the realm actually changed.
      if(l_adminWebXml.hasChanged())
      {
        l_adminWebXml.update();
      }
    }
    catch(final FileNotFoundException l_fnfe)
    {
      throw new InstallerException("TomcatInfo:158",
                                   "CONFIG_TOMCAT",
                                   l_fnfe.getMessage());
    }
    catch(final IOException l_ioe)
    {
      throw new InstallerException("TomcatInfo:115",
                                   "CONFIG_TOMCAT",
                                   l_ioe.getMessage());
    }
  }

  /**
   * Replaces the same-named file in p_targetDir with a copy of p_source and fills in its tokens
   * from p_props. The template itself is not changed.
   */
  public static void updateConfig(final TextFile p_source,
                                  final File p_targetDir,
                                  final Properties p_props)
    throws IOException
  {
    final String l_name = p_source.getName();
    final TextFile l_dest = new TextFile(p_targetDir.getAbsolutePath(), l_name);
    final File l_destOld = new File(l_dest.getAbsolutePath() + ".old");

    // If there's already an "<l_name>", rename it to "<l_name>.old".
    if (l_dest.exists())
    {
      // Any earlier ".old" is deleted first so it cannot block the rename. Only the most recent
      // previous copy is kept.
      l_destOld.delete();
      l_dest.renameTo(l_destOld);
    }

    p_source.copyTo(l_dest);     // Copy the file from template

    l_dest.replaceTokens(p_props);       // Replace tokens
  }

  /**
   * Pulls the heap size from the first "-Xmx<n>m". Example: "-server -Xmx512m -Xms64m" leaves
   * "512m -Xms64m" after "-Xmx", the first "m" is at index 3, and the size is 512. Without "-Xmx",
   * without an "m", or when the number does not parse, the value becomes "TC_DEFAULT".
   */
  public void parseCatalinaOptions(String p_catalinaOpts) {
    int l_size = HEAP_SIZE_DEFAULT;
    int l_Xmx = -1;

    if(p_catalinaOpts != null && (l_Xmx = p_catalinaOpts.indexOf("-Xmx")) > -1) {
      p_catalinaOpts = p_catalinaOpts.substring(l_Xmx + 4);
      final int l_m = p_catalinaOpts.indexOf("m");

      if (l_m > -1) {
        try {
          l_size = Integer.parseInt(p_catalinaOpts.substring(0,l_m));

        } catch (final NumberFormatException l_nfe) { // Edge case err condition
        }
      }
    }

    if (l_size == HEAP_SIZE_DEFAULT) {
      getMaximumJavaHeapSize().setValue("TC_DEFAULT");
    } else {
      getMaximumJavaHeapSize().setValue(""+l_size);
    }
  }

  /**
   * Inverse of parseCatalinaOptions. "512" becomes "-Xmx512m", and "TC_DEFAULT" becomes an empty
   * string.
   */
  public String getCatalinaOptions() throws NoValueException {
    final String l_javaHeapSize = getMaximumJavaHeapSize().getValue();

    if (l_javaHeapSize.equals("TC_DEFAULT")) {
      return "";
    } else {
      return "-Xmx"+l_javaHeapSize+"m";
    }
  }

  /**
   * Commits changes made to the configuration file buffer to the file system.  This
   * method is used so that the modifications made are atomic: if a failure occurs
   * before this is called then no part of the change will be committed, if this is
   * called before a failure occurs then all pieces of the change will be committed.
   */
  public void applyChanges()
  {
    m_serverXml.applyChanges();
  }

  private String learnDefaultJDKHome()
  {
    // JAVA_HOME wins. The JVM's own java.home is used only when it is unset or empty, and ""
    // results when both are missing.
    String l_defaultJavaHome = InstallerUtil.getEnv("JAVA_HOME");

    if(l_defaultJavaHome == null || l_defaultJavaHome.length() == 0)
    {
      l_defaultJavaHome = System.getProperty("java.home", "");
    }

    final String l_commonMistake =
      System.getProperty("file.separator") + "jre";

    // A path that points at the JRE inside a JDK is cut back to the JDK. Example: "/opt/jdk/jre"
    // becomes "/opt/jdk".
    if(l_defaultJavaHome.endsWith(l_commonMistake))
    {
      l_defaultJavaHome = l_defaultJavaHome.substring(0,
        l_defaultJavaHome.length() - l_commonMistake.length());
    }

    return l_defaultJavaHome;
  }

  /**
   * Expands every file in each template directory into that directory's parent, which is the live
   * conf, bin and bin/init.d. A missing or unwritable directory only raises a warning and the loop
   * continues.
   */
  private void tokenizeTemplateFiles() throws BridelinException
  {
    m_parent.announceShowMessage("UPDATING_APP_SERVER_CONFIG", null);

    final String l_templateDirs[] = {"/conf/.template", "/bin/.template",
                                     "/bin/init.d/.template"};
    final File l_serverHome =
      new File(m_bridelinHome, "server-"+Version.getReleaseVersion());
    final File l_serverBin = new File(l_serverHome, l_templateDirs[1]);
    final File l_serverInitd = new File(l_serverHome, l_templateDirs[2]);

    // These three scripts are copied with mode "755". Every other template file uses the plain
    // TextFile defaults.
    final TextFile l_specialPerms[] = {new TextFile(l_serverBin, "catalina.sh", "755"),
                                       new TextFile(l_serverBin, "catalina.bat", "755"),
                                       new TextFile(l_serverInitd, "wfs", "755")
                                      };

    boolean l_errorShown = false;
    // This is built once before the loop and throws if any credential or JDK value has not been
    // set.
    final Properties l_props = getSubstitutionProperties();

    for (int i = 0; i < l_templateDirs.length; i++)
    {
      final File l_templateDir = new File(l_serverHome, l_templateDirs[i]);

      if (l_templateDir.exists())
      {
        final File l_targetDir = new File(l_templateDir, "/..");


        if(l_targetDir.exists() && l_targetDir.canWrite())
        {
          // Copy and fill in all files from template directory.
          final File l_files[] = l_templateDir.listFiles();

          for (int j = 0; j < l_files.length; j++)
          {
            TextFile l_source = null;

            for (int k = 0; k < l_specialPerms.length; k++)
            {
              if (l_specialPerms[k].equals(l_files[j]))
              {
                l_source = l_specialPerms[k];
                break;
              }
            }

            if (l_source == null)
            {
              l_source = new TextFile(l_files[j].getAbsolutePath());
            }

            try
            {
              updateConfig(l_source, l_targetDir, l_props);
            }
            catch(final IOException l_ioe)
            {
              // The general heading warning is shown once. Each failing file then adds its own
              // message, and the remaining files are still processed.
              if(!l_errorShown)
              {
                m_parent.announceShowWarning("UPDATING_APP_SERVER_CONFIG_ERROR", null);
                l_errorShown = true;
              }

              m_parent.announceShowWarning("ERROR", new String[] {l_ioe.getMessage()}, null);
            }
          }
        }
        else
        {
          m_parent.announceShowWarning("ERROR_COPYING_FILE",
            new String[]{l_templateDir.getAbsolutePath()}, null);
        }
      }
      else
      {
        m_parent.announceShowWarning("ERROR_COPYING_FILE",
          new String[]{l_templateDir.getAbsolutePath()}, null);
      }
    }
  }

  private Properties getSubstitutionProperties() throws BridelinException
  {
    final Properties l_props = new Properties();
    // The keys are the token names expected in the template files.
    l_props.setProperty("Bridelin.TomcatPath", m_bridelinHome.getAbsolutePath() +
                                             System.getProperty("file.separator") +
                                             "server-" + Version.getReleaseVersion());
    l_props.setProperty("Java.Home", getJDKHome().getValue());

    l_props.setProperty("Bridelin.AdminUser", getAdminUsername());
    l_props.setProperty("Bridelin.AdminMD5Pass", getMD5DigestPasscode());
    l_props.setProperty("Catalina.Opts", getCatalinaOptions());

    return l_props;
  }

  private String md5Digest(final String p_in) throws InstallModelException
  {
    try
    {
      final MessageDigest l_digest = MessageDigest.getInstance("MD5");

      l_digest.update(p_in.getBytes("UTF8"));

      final byte l_result[] = l_digest.digest();

      // The result is lower-case hex, 32 characters for MD5, matching the format stored by
      // setAdminCredentialsMD5Digest callers.
      return Hex.bytesToHex(l_result).toLowerCase();
    }
    catch(final Exception l_e)
    {
      // the input may contain a clear text password, so it is kept out of the message
      throw new InstallModelException("TomcatInfoImpl:79",
                                      "Unable to MD5 Digest the passed in string",
                                      l_e);
    }
  }

  private boolean m_isWindows =
    (System.getProperty("os.name", "").toUpperCase().indexOf("WINDOWS") > -1);

  private final int HEAP_SIZE_DEFAULT = -1;
  private final String ADMIN_WEB_XML = "/webapps/xythosadmin/WEB-INF/web.xml";
  private ObservableString m_JDKHome = new ObservableString();
  private ObservableString m_adminUsername = new ObservableString();
  private ObservableString m_adminRealm = new ObservableString();
  private ObservableString m_MD5OfAdminPassword = new ObservableString();
  private ObservableInteger m_HTTPPort = new ObservableInteger();
  private ObservableBoolean m_autoReloadChangesFromOtherServers = new ObservableBoolean();
  private ObservableString m_maximumJavaHeapSize = new ObservableString();
  private ObservableString m_catalinaOpts = new ObservableString();
  private File m_bridelinHome;
  private boolean m_isValidBridelinHome = false;
  private InstallModel m_parent;

  private static final String DEFAULT_REALM_PREFIX = "WFSAdmin@";
  private static final String ADMIN_USERNAME_DEFAULT = "admin";
}
