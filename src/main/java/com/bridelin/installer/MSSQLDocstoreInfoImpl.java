/*
 * Holds the install settings for one SQL Server docstore, a separate content database tied to a
 * global schema. Beyond the inherited connection settings it keeps an id, a name and two BLOB
 * filegroups that default to "DEFAULT". It hands out an installer and three chained upgrade steps
 * (3.3.0 to 4.0, 4.0 to 4.1, 4.1 to 4.2). Each step builds the matching upgrade object with the
 * install model and passes this docstore to it. Its hash follows the docstore id.
 */
package com.bridelin.installer;

import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.ObservableString;
import com.bridelin.common.api.BridelinException;
import com.bridelin.installer.engine.Installer;
import com.bridelin.installer.installers.MSSQLDocstoreInstaller;
import com.bridelin.installer.upgrades.MSSQLDocstoreUpgradeFrom330To40;
import com.bridelin.installer.upgrades.MSSQLDocstoreUpgradeFrom40To41;
import com.bridelin.installer.upgrades.MSSQLDocstoreUpgradeFrom41To42;
import com.bridelin.storageServer.api.installer.GlobalSchemaInfo;
import com.bridelin.storageServer.api.installer.InstallModel;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.api.installer.MSSQLDocstoreInfo;

/**
* MSSQLDocstoreInfo
*/
public class MSSQLDocstoreInfoImpl extends MSSQLDatabaseInfoImpl implements MSSQLDocstoreInfo, DocstoreInfoInternal
{
	/**
	* Construct a DocstoreInfo object.
	*
	* @param p_globalSchema <CODE>GlobalSchemaInfo</CODE> object corresponding to the global
	*           schema for this DocstoreInfo object.
	*/
	public MSSQLDocstoreInfoImpl(InstallModel p_parent, GlobalSchemaInfo p_globalSchema)
	{
		super(p_parent);
		// The global schema is kept only by reference and is compared against in
		// isUsedByGlobalSchema.
		m_globalSchema = p_globalSchema;
	}
	

	/**
	* Obtain the global schema object for this docstore.
	*/
	public GlobalSchemaInfo getGlobalSchemaInfo()
	{
		return m_globalSchema;
	}
	
	public ObservableString getBLOBFilegroup()
	{
		return m_BLOBFilegroup;
	}
	
	public ObservableString getBLOBIndexFilegroup()
	{
		return m_BLOBIndexFilegroup;
	}

	public ObservableString getDocstoreId()
	{
		return m_docstoreId;
	}
	
	public ObservableString getDocstoreName()
	{
		return m_docstoreName;
	}
	

	public Installer getInstaller() throws NoValueException
	{
		// The installer receives this object and the model, so it reads the settings current at
		// install time.
		return new MSSQLDocstoreInstaller(this, m_parent);
	}

	public int hashCode()
	{
		try
		{
			// Throws when no id is set, which sends control to the class-based fallback hash.
			String l_name = this.getDocstoreId().getValue();
			return l_name.hashCode();   
		}
		catch (BridelinException l_xe)
		{
			// Every docstore with no id set hashes alike.
			return getClass().hashCode(); 
		}
	}

	/**
	 * Whether this docstore uses the same JDBC URL as the global schema.
	 */
	public boolean isUsedByGlobalSchema() throws BridelinException
	{
		// Compares the two URL strings exactly, so URLs that differ only in case or spacing count
		// as different; an unset URL on either side throws.
		return this.getJDBCURL().equals(this.getGlobalSchemaInfo().getJDBCURL());
	}

	protected void upgradeFrom330To40() throws InstallModelException, NoValueException, BridelinException
	{
		MSSQLDocstoreUpgradeFrom330To40 l_upgrade = new MSSQLDocstoreUpgradeFrom330To40(m_parent);
		// Each upgrade class works on this docstore's settings and reports through the model.
		l_upgrade.upgrade(this);
	}

	
	protected void upgradeFrom40To41() throws InstallModelException, NoValueException, BridelinException
	{
		MSSQLDocstoreUpgradeFrom40To41 l_upgrade = new MSSQLDocstoreUpgradeFrom40To41(m_parent);
		l_upgrade.upgrade(this);
	}
	
	protected void upgradeFrom41To42() throws InstallModelException, NoValueException, BridelinException
	{
		MSSQLDocstoreUpgradeFrom41To42 upgrade = new MSSQLDocstoreUpgradeFrom41To42(m_parent);
		upgrade.upgrade(this);
	}
	
	private ObservableString m_docstoreId = new ObservableString();
	private ObservableString m_docstoreName = new ObservableString();
	private GlobalSchemaInfo m_globalSchema;
	/**
	 * The BLOB filegroups are separate from the inherited table and index filegroups.
	 */
	private ObservableString m_BLOBFilegroup = new ObservableString("DEFAULT");
	private ObservableString m_BLOBIndexFilegroup = new ObservableString("DEFAULT");

}
