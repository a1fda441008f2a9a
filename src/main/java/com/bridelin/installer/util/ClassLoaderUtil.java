package com.bridelin.installer.util;

import com.bridelin.Version;
import com.bridelin.common.api.ObservableString;
import com.bridelin.common.api.BridelinException;
import com.bridelin.installer.application.InstallerException;
import com.bridelin.storageServer.api.installer.DatabaseInfo;
import com.bridelin.storageServer.api.installer.InstallModel;
import com.bridelin.storageServer.api.installer.InstallerClassNotFoundException;
import com.bridelin.storageServer.api.installer.requirements.NeedsDriverClassName;
import com.bridelin.util.TextFile;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import unnamed.installxythos;

public class ClassLoaderUtil {
	/**
	 * default ctor
	 */
	public ClassLoaderUtil(InstallModel p_model) {
		m_model = p_model;
	}

	/**
	 * asks the user for path information as well as driver classname. This method attempts to load the
	 * library into the classpath.
	 * <p>
	 * @throws InstallerException	
	 *  if input cannot occur
	 * @throws BridelinException				
	 */
	public void ensureJDBCDriverInPath(DatabaseInfo p_info) throws InstallerException, BridelinException {
		try {
			// Repeats until the driver class loads. The only other exit is an IOException from a
			// prompt, which is rethrown as InstallerException.
			while ( !isClassLoaded(p_info.getDriverClassName()) ) {
				// Only NeedsDriverClassName lets the user correct the class name; otherwise only
				// the path is asked again.
				if ( p_info instanceof NeedsDriverClassName ) {
					ObservableString os = ((NeedsDriverClassName)p_info).getSettableDriverClassName();
					Question l_name = new Question("ENTER_JDBC_DRIVER_MSSQL");
					
					l_name.setDefault(os.getValueOrDefault());
					
					os.setValue(l_name.ask());
				}

				Question q = new Question("ENTER_PATH_FOR_JDBC_DRIVER", p_info.getDriverClassName());
				Path l_path = new Path(q.ask());
	
				// One answer may name several files. Each is copied into custom/lib and then
				// loaded from there.
				String[] l_files = l_path.getPath() ;
				
				for( int i = 0; i < l_files.length; i++) {
					this.copyJarToCustom(l_files[i]);
				}
			}
		}
		catch (IOException l_ie) {
			throw new InstallerException("ClassLoaderUtil:75",
								"INPUT_FAILURE",
								l_ie.toString());
		}
	}

	/**
	 * Copies the library to the proper path and loads it into the loader
	 * @param p_path
	 * @throws IOException
	 */
	public void copyJarToCustom(String p_path) throws IOException {
		
		// Target is <bridelin home>/custom/lib. If it cannot be created, a message is printed and
		// nothing is copied or loaded, with no exception.
		File l_customLibDir = new File(m_model.getBundledServer().getBridelinHome(), "custom/lib");
		
		if(!l_customLibDir.exists()) {		
			
			InstallerUtil.println("ATTEMPT_CREATE", l_customLibDir.getAbsolutePath());
			
			if(!l_customLibDir.mkdirs()) {
				InstallerUtil.println("CREATE_FAILED", l_customLibDir.getAbsolutePath());
				return;
			}
		}
		
		TextFile l_jdbcDriverJar = new TextFile(p_path);
		
		// A source path that does not exist is skipped silently.
		if (l_customLibDir.exists() && l_jdbcDriverJar.exists()) {
			
			File l_jdbcDriverInCustomLibJar = new File(l_customLibDir, l_jdbcDriverJar.getName());
			
			// An existing copy with the same name is removed before copying.
			if(l_jdbcDriverInCustomLibJar.exists())				
				l_jdbcDriverInCustomLibJar.delete();
			
			InstallerUtil.println("COPYING_JDBC_DRIVER_TO_CUSTOM_LIB", 
												new String[] { l_jdbcDriverJar.getAbsolutePath(), 
																		l_jdbcDriverInCustomLibJar.getAbsolutePath() });				
			
			l_jdbcDriverJar.copyTo(l_jdbcDriverInCustomLibJar);
			// The copy in custom/lib is loaded, not the source file.
			this.addLibraryToClassLoader(l_jdbcDriverInCustomLibJar);
		}
	}

	/**
	 * adds a library to the installxythos classloader
	 */
	public boolean addLibraryToClassLoader(File p_library) {
		// Returns true only when the file exists, is readable and the model's class loader is an
		// installxythos. Otherwise nothing is added.
		if ( p_library != null && p_library.exists() && p_library.canRead() ) {
			ClassLoader l_classLoader = m_model.getClass().getClassLoader();
			
			if (l_classLoader instanceof installxythos) {
				((installxythos) l_classLoader).addLibrary(p_library);
				return true;
			}
		}
		return false;
	}

	/**
	 * ensures that the bridelin server will be able to load by making sure
	 * that the correct libraries are in the classpath for loading later
	 */
	public void ensureServerCanLoad() {
		//
		//  Make sure servlet.jar can be found by asking for
		//  a servlet class and catching the ClassNotFoundException
		//
		try {
			Class.forName("javax.servlet.ServletRequest");
		}
		catch ( ClassNotFoundException l_cnfe ) {
			// The path includes the release version, e.g. server-<release>/common/lib/servlet.jar
			// under the bridelin home.
			File l_file = new File(m_model.getBundledServer().getBridelinHome(),"server-" + Version.getReleaseVersion() + "/common/lib/servlet.jar");
			addLibraryToClassLoader(l_file);
		}

		//
		//  if the bridelin resource bundle can't be found through the context class loader,
		//  add the bridelin home to the model's class loader and make it the context class loader
		//
		try {
			ResourceBundle.getBundle("bridelin", Locale.getDefault(), Thread.currentThread().getContextClassLoader());
		}
		catch ( MissingResourceException l_mre ) {
			addLibraryToClassLoader(m_model.getBundledServer().getBridelinHome());
			// The model's loader now includes the bridelin home, so later context-loader lookups of
			// the "bridelin" bundle go through it.
			Thread.currentThread().setContextClassLoader(m_model.getClass().getClassLoader());
		}
		//
		//  jlansrv.jar
		//
		try {
			Class.forName("com.starla.server.NetworkServer");
		}
		catch ( ClassNotFoundException l_cnfe ) {

			File l_file = new File(m_model.getBundledServer().getBridelinHome(),"wfs-" + Version.getReleaseVersion() + "/lib/jlansrv.jar");
			addLibraryToClassLoader(l_file);
		}
	}
	
	/**
	 * This method is called to attempt to find the class in the system.  It is logic that looks like the following:
	 * <p>
	 * if ( the database type from the database in question is not available to this instance )
	 * <pre>
	 *  BEGIN
	 *    success = attemptToLoadClassByAskingRepeatedly()
	 *  END
	 *  else
	 *  BEGIN
	 *   success = attemptToLoadClassInStandardLocation()
	 *   if ( success )
	 *   	OK(success)
	 *   else
	 *   	success = attemptToLoadClassByAskingRepeatedly()
	 *   OK(success)
	 * END
	 * </pre>
	 * 
	 * @param p_icnfe	the previous exception thrown while trying to find the class that is needed. This contains 
	 *  					information about the class itself and the database type.
	 * @return true		if the jar bindings for the given class was found and correctly loaded into the class 
	 *  					loader system
	 */
	public boolean attemptToFindAndLoadClass(InstallerClassNotFoundException p_icnfe) {
		if( p_icnfe.getDatabaseType() == null ) {
			// call this function because we cannot attempt to determine the correct jar for the database if it is 
			// of an unknown type
			return this.attemptToLoadClassByAskingRepeatedly(p_icnfe);
		}
		else {
			if( !attemptToLoadClassInStandardLocation(p_icnfe) ) {
				// so the most likely default place wasn't right so let's ask the user for a path and see if they will
				// cooperate
				return this.attemptToLoadClassByAskingRepeatedly(p_icnfe);
			}
		}

		// assume everything went ok. This doesn't mean the class is present (think of the case where the class is
		// really some misunderstanding of how to identify the class properly, like handing in a resource instead of a
		// fully qualified class name.
		return true;
	}

	/**
	 * this function loops around repeatedly. It asks the user for a directory where all jars that should be loaded
	 * would reside. It loops around until the user chooses to stop or until the correct class is
	 * loaded
	 * <p>
	 * @param p_icnfe
	 * @return true	the correct class was found given what the user input
	 */
	public boolean attemptToLoadClassByAskingRepeatedly(InstallerClassNotFoundException p_icnfe) {
		// Exits with true once the class loads. Exits with false when the user answers "2" or an
		// IOException occurs.
		while(!isClassLoaded(p_icnfe.getClassName())) {
			File l_newLocation = null;

			try {
				// retrieve the directory that a jar can be copied from to the bridelin home custom lib directory
				Question l_question = new Question("GET_JDBC_JAR_DIRECTORY", p_icnfe.getClassName());
				l_newLocation = l_question.askFile();
			}
			catch(Exception l_e) {
				/* continue */
			}

			// Also null when askFile threw, which is then handled like a missing answer.
			if( l_newLocation == null ) {
				Question l_continue = new Question("INVALID_CONTINUE");
				try {
					if( l_continue.askOneTwo("YES_NO").equals("2"))	{
						return false;
					}
				}
				catch(IOException l_ioe) {
					return false;
				}

			}
			else {
		
				try {
					this.copyJarToCustom(l_newLocation.getAbsolutePath());
				}
				catch(IOException l_ioe) {
					InstallerUtil.println(l_ioe.getMessage());
					return false;
				}
				
				if( !isClassLoaded(p_icnfe.getClassName()) ) {
					Question l_continue = new Question("STILL_NOT_FOUND_CONTINUE", p_icnfe.getClassName());
					try {
						if( l_continue.askOneTwo("YES_NO").equals("2") ) {
							return false;
						}
					}
					catch(IOException l_ioe) {
						return false;
					}
				}
			}
		}

		return true;
	}

	/**
	 * this function attempts to put the library in the standard place to load jdbc drivers.
	 * <p>
	 * @param p_icnfe	the exception data that is needed to diagnose the database, class search, etc.
	 * @return true	if the standard location worked
	 */
	private boolean attemptToLoadClassInStandardLocation(InstallerClassNotFoundException p_icnfe) {
		// try to load it by loading the normal default the database jar given the database type
		if( !isClassLoaded(p_icnfe.getClassName()) ) {
			// Builds <bridelin home>/wfs-<release>/lib/xss<database type>.jar with the platform
			// separator.
			String l_dbjar = m_model.getBundledServer().getBridelinHome().getAbsolutePath() 
										+ File.separator 
										+ "wfs-" 
										+ Version.getReleaseVersion() 
										+ File.separator 
										+ "lib" 
										+ File.separator
										+ "xss"
										+ p_icnfe.getDatabaseType()
										+ ".jar";

			addLibraryToClassLoader(new File(l_dbjar));
		}
		
		return isClassLoaded(p_icnfe.getClassName());
	}

	/**
	 * this function checks whether the class can be loaded into the class loading
	 * system
	 * @param p_dbClass
	 * @return true	if the class is loaded
	 */
	private static boolean isClassLoaded(String p_dbClass) {
		Class l_db = null;
		try {
			// Class.forName resolves through the loader that defined this class and runs the
			// class's static initializer on success.
			l_db = Class.forName(p_dbClass);
		}
		catch(ClassNotFoundException l_cnfe) {
			// Goes straight to standard output, not through InstallerUtil.
			System.out.println("["+p_dbClass+"]" + " not loaded");
			return false;
		}

		return true;
	}


	private InstallModel m_model;
}
