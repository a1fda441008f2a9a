package com.bridelin.storageServer.api.installer;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.ObservableString;
import com.bridelin.common.api.BridelinException;
import com.bridelin.installer.InstallModelImpl;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.util.BridelinPropertiesFile;

import java.io.IOException;

/**
* This class contains all the info necessary and functionality related to the installation
* of Bridelin data (i.e., the global schema and the document stores).
*/

public abstract class InstallModel implements ProgressAnnouncer
{
	/**
	 * Each call returns a new InstallModelImpl with nothing read from disk.
	 */
	public static InstallModel getCleanInstallModel()
	{
		return new InstallModelImpl();
	}

	/**
	 * Never throws. If bridelin.properties cannot be read, the caller still gets a model and no
	 * error is reported.
	 */
	public static InstallModel getSavedInstallModel()
	{
		InstallModel tmpModel;

		tmpModel = new InstallModelImpl();

		try
		{
			BridelinPropertiesFile.readFromFile(tmpModel, "bridelin.properties");
		}
		// an unreadable properties file leaves the model as it is
		catch (IOException l_ioe) { }
		catch (BridelinException l_xe) { }

		return tmpModel;
	}

	/*
	* Default constructor, so that people cannot instantiate us directly
	*/

	protected InstallModel()
	{
	}

   /**
    * Sets the schema type for the global schema.
    */
  public abstract GlobalSchemaInfo setGlobalSchemaType(int theType)
    throws BridelinException;

	/**
	* Returns information about the global schema.  This includes information even if the
	* global schema has not been installed yet.
	*/

	public abstract GlobalSchemaInfo getGlobalSchema()
		throws BridelinException;

	/**
	* Returns all of the document stores installed on this entire database.
	*/

	public abstract DocstoreInfo[] getInstalledDocumentStores()
		throws BridelinException;

	/**
	 * Returns all of the document stores that are not yet installed.
	 */

	public abstract DocstoreInfo[] getUninstalledDocumentStores()
		throws BridelinException;

	/**
	 * Returns all of the document stores that are managed by this database.
	 */

	public abstract DocstoreInfo[] getDocumentStores()
		throws BridelinException;

	/**
	 * Creates a new DocstoreInfo object and attaches it to this InstallModel.
	 */

	public abstract DocstoreInfo newDocumentStore(int theDatabaseType)
		throws BridelinException;

	/**
	 * Removes a docstore from this InstallModel's list.
	 */

	public abstract void removeDocumentStore(DocstoreInfo doomedStore)
		throws BridelinException;

	/**
	* Returns information about the version of this code base.  The returned array
	* of ints maps to major.minor.servicepack
	*/

	public abstract int[] getCodeVersion();

	/**
	* Returns access to information about the bundled server
	*/

	public abstract BundledServer getBundledServer();

	public abstract void configureBundledServer()
		throws BridelinException;

	/*
	* Returns information about the target J2EE server
	*/

	public abstract J2EEServer getJ2EEServer();

	public abstract void configureJ2EEServer()
		throws BridelinException, IOException;

	/**
	* Returns an ObservableString that contains the license to send to the
	* global schema
	*/

	public abstract ObservableString getLicense();

	/**
	 * Returns information about the admin server that is configured
	 */

	public abstract AdminServerInfo getAdminServerInfo();

	/**
	 * Writes the license to the database.
	 */

	public void writeLicenseToDB()
		throws BridelinException
	{
		// Delegates entirely to saveLicense, so subclasses change this behaviour by implementing
		// saveLicense.
		saveLicense();
	}

	public abstract void saveLicense()
		throws BridelinException;

	/**
	 * Generates bridelin.properties, given the current model
	 */

	public abstract void generateBridelinPropertiesFile(String propertiesPath)
		throws IOException, BridelinException;

	/**
	* Call when you want to register for progress notifications.
	*/

	public abstract void registerProgressListener(
		com.bridelin.storageServer.api.installer.events.ProgressListener l_progressListener);

	public abstract void announceStoredFunctionDropped(String p_owner, String p_function);

	public abstract void announceStoredFunctionHeaderDropped(String p_owner, String p_function);

	/**
	 * Warnings and messages each come in two forms, with and without an argument array for p_key.
	 */
	public abstract void announceShowWarning(String p_key, String[] p_args, String p_default);

	public abstract void announceShowWarning(String p_key, String p_default);

	public abstract void announceShowMessage(String p_key, String[] p_args, String p_default);

	public abstract void announceShowMessage(String p_key, String p_default);

	public abstract void announceRowFilledIn(String p_owner, String p_table);

	public abstract void announceRowFilledIn(String p_owner, String p_table, String p_row);

	public abstract void announceTableDropped(String p_owner, String p_table);

	public abstract void announceUpdate(String p_owner, String p_message);

	public abstract void announcePercentDone(int p_percent);

	public abstract void announceIndexInstalled(String p_owner, String p_table, String p_index);

	public abstract void announceTableInstalled(String p_owner, String p_table);

	/**
	 * Initializing this field registers the class's revision header with ClassVersionCache when
	 * the class loads. Nothing here reads the field.
	 */
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/api/installer/InstallModel.java,v 1.18 2004/07/27 21:03:39 jdoe Exp $");
}
