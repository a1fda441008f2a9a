/*
 * Builds the deployable EAR for a bundled-server install from settings held in the install model.
 * Three observable settings, the EAR type, the WebDAV context and the admin role, start with
 * defaults and are read only by createEARFile. That method writes bridelin.properties and picks an
 * EAR builder by type. It adds jar and class trees, fills two templates with token properties, and
 * builds four WARs against the EAR's class path. It then adds each WAR as a module and writes the
 * EAR last.
 */
package com.bridelin.installer;

import com.bridelin.Version;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.ObservableInteger;
import com.bridelin.common.api.ObservableString;
import com.bridelin.common.api.BridelinException;
import com.bridelin.installer.util.BEA81EarFile;
import com.bridelin.installer.util.EarFile;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.installer.util.WarFile;
import com.bridelin.installer.util.WarOnlyEarFile;
import com.bridelin.installer.util.BridelinPropertiesFile;
import com.bridelin.storageServer.api.installer.InstallModel;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.api.installer.J2EEServer;
import com.bridelin.util.TextFile;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

public class J2EEServerImpl implements J2EEServer
{
    public J2EEServerImpl(InstallModel p_model)
    {
        // The model supplies the Bridelin home, the server group, the properties content and the
        // warning channel used by createEARFile.
        m_model = p_model;
    }
    
    public ObservableString getWebDAVContext()
    {
        return m_davContext;
    }
    
    public ObservableInteger getEARType()
    {
        return m_earType;
    }
    
    public ObservableString getAdminRole()
    {
        return m_adminRole;
    }
    
    /**
     * If bridelin.properties cannot be written, a warning is announced and the method returns with
     * no WAR or EAR built; other failures propagate as the declared exceptions.
     */
    public void createEARFile() throws IOException, InstallModelException, NoValueException
    {
        // Every input path hangs off wfs-<release> under the Bridelin home, so the release version
        // must match the unpacked directories.
        File l_wfsDir = new File(m_model.getBundledServer().getBridelinHome().getAbsolutePath(), "wfs-" + Version.getReleaseVersion());
        File l_webappDir = new File(l_wfsDir, "webapps");
        File l_j2eeDir = new File(l_wfsDir, "j2ee/multiWar");
        // bridelin.properties sits in the Bridelin home, beside wfs-<release>, not inside it.
        File l_bridelinProps = new File(l_wfsDir.getParentFile(), "bridelin.properties");
        
        try
        {
            BridelinPropertiesFile.writeToFileForInstaller(m_model, l_bridelinProps.getPath());
        }
        catch (BridelinException xe)
        {
            // The empty argument array means the warning message takes no substitutions.
            m_model.announceShowWarning("CANNOT_READ_PROPERTY_FILE", new String [] { }, null);
            return;
        }
            
        EarFile l_ear = null;
        
        //get the server group, so that it can be used in the ear file name.
        //if they are using the default server group, then we don't add it
        ObservableString l_group = m_model.getAdminServerInfo().getServerGroup();
        String l_suffix = "";
        // Example: release 4.2 with group "east" gives bridelin4.2-east.ear; the "default" group
        // gives bridelin4.2.ear.
        if (!l_group.getValueOrDefault().equals("default"))
            {
                l_suffix = "-" + l_group.getValueOrDefault();
            }
        String l_earName = "bridelin" + Version.getReleaseVersion() + l_suffix + ".ear";
        
    	// BEA_81_EAR builds a BEA81EarFile, STANDARD_EAR an EarFile and STANDARD_EAR_NO_CODE a
    	// WarOnlyEarFile, all with the same directory and name.
    	switch(getEARType().getValue())
		{
	    	case BEA_81_EAR:
	    		l_ear = new BEA81EarFile(l_wfsDir, l_earName);
	    		break;
				
	    	case STANDARD_EAR:
					l_ear = new EarFile(l_wfsDir, l_earName);
					break;
					
	    	case STANDARD_EAR_NO_CODE:
					l_ear = new WarOnlyEarFile(l_wfsDir, l_earName);
	    		break;
		}

		//points to the server directory in the installer
        File l_tomcatShared = new File(m_model.getBundledServer().getBridelinHome().getAbsolutePath(), "server-" + Version.getReleaseVersion() + "/shared");
        
        // add the libs - custom then tomcat then core
        l_ear.addSupportingJarTree(new File(l_wfsDir, "../custom/lib"));
        // The custom tree is reached through "..", so it is a sibling of wfs-<release> rather than
        // inside it.
        l_ear.addSupportingJarTree(new File(l_tomcatShared, "lib"));
        l_ear.addSupportingJarTree(new File(l_wfsDir, "lib"));
        
        // add the classes - custom then tomcat, then the properties file
        l_ear.addSupportingClassTree(new File(l_wfsDir, "../custom/classes"));
        l_ear.addSupportingClassTree(new File(l_tomcatShared, "classes"));
        l_ear.addSupportingClass(l_bridelinProps);

        // add the token replacement properties
        Properties l_props = new Properties();
        String l_webdavContext = getWebDAVContext().getValueOrDefault();
        // A context of "/" becomes ROOT.war, and any other value gets ".war" appended, so "webdav"
        // gives "webdav.war"; the same name is used for the WAR built below.
        String l_webdavName = l_webdavContext.equals("/") ? "ROOT.war" : l_webdavContext + ".war";
        l_props.setProperty("webdav-name", l_webdavName);
        l_props.setProperty("webdav-path", l_webdavContext);
        l_props.setProperty("admin-role", getAdminRole().getValueOrDefault());

        // update the application.xml file
        TextFile l_applicationXml = new TextFile(l_j2eeDir, ".template/application.xml");
        // The template under .template is filled from the token properties; the EAR's
        // application.xml is later taken from the j2ee/multiWar directory itself.
        InstallerUtil.updateConfig(l_applicationXml, l_j2eeDir, l_props);
        
        // update the xythosadmin web.xml file
        File l_admin = new File(l_j2eeDir, "xythosadmin");
        TextFile l_adminServerXml = new TextFile(l_admin, ".template/web.xml");
        // The filled web.xml is later read from the xythosadmin directory as the admin WAR's
        // deployment descriptor.
        InstallerUtil.updateConfig(l_adminServerXml, l_admin, l_props);
        
        // create the wars
        String l_classPath = l_ear.getClassPath();

        // build the webdav war
        WarFile l_war = new WarFile(l_webappDir, l_webdavName);
        // Content comes from webapps/ROOT whatever the WebDAV context is; only the file name
        // follows the context.
        l_war.addTree(new File(l_webappDir, "ROOT"));
        l_war.setWebXml(new File(l_j2eeDir, "ROOT/web.xml"));
        l_war.create(l_classPath);
        l_ear.addModule(l_war);

        // build the xythoswfs war
        l_war = new WarFile(l_webappDir, "xythoswfs.war");
        l_war.addTree(new File(l_webappDir, "xythoswfs"));
        // No web.xml is set here or for the remote admin WAR, unlike the WebDAV and admin WARs.
        l_war.create(l_classPath);
        l_ear.addModule(l_war);

        // build the xythosadmin.war
        l_war = new WarFile(l_webappDir, "xythosadmin.war");
        l_war.addTree(new File(l_webappDir, "xythosadmin"));
        l_war.setWebXml(new File(l_admin, "web.xml"));
        l_war.create(l_classPath);
        l_ear.addModule(l_war);
        
        // build the xythosremoteadmin.war
        l_war = new WarFile(l_webappDir, "xythosremoteadmin.war");
        l_war.addTree(new File(l_webappDir, "xythosremoteadmin"));
        l_war.create(l_classPath);
        l_ear.addModule(l_war);
        
        // create the ear file
        l_ear.setApplicationXml(new File(l_j2eeDir, "application.xml"));
        // Runs last, once all four modules and application.xml are attached.
        l_ear.create();
    }
    
    /**
     * Defaults are a standard EAR, a root WebDAV context and the "admin" role, used until the
     * installer sets other values.
     */
    private ObservableInteger m_earType = new ObservableInteger(STANDARD_EAR);
    private ObservableString m_davContext = new ObservableString("/");
    private ObservableString m_serverGroup = new ObservableString("default");
	private ObservableString m_adminRole = new ObservableString("admin");

    private InstallModel m_model;
    
}
