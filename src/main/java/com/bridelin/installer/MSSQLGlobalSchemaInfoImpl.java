/*
 * Holds the install settings for the SQL Server global schema, reusing the inherited connection
 * handling. It adds a virtual server name, reads the license from the install model and supplies
 * the schema's installer. It also supplies three chained upgrade steps, each delegating to an
 * upgrade class built with the model. Its hash is based on the JDBC URL.
 */
package com.bridelin.installer;

import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.ObservableString;
import com.bridelin.common.api.BridelinException;
import com.bridelin.installer.engine.Installer;
import com.bridelin.installer.installers.MSSQLGlobalSchemaInstaller;
import com.bridelin.installer.upgrades.MSSQLGlobalSchemaUpgradeFrom330To40;
import com.bridelin.installer.upgrades.MSSQLGlobalSchemaUpgradeFrom40To41;
import com.bridelin.installer.upgrades.MSSQLGlobalSchemaUpgradeFrom41To42;
import com.bridelin.storageServer.api.installer.InstallModel;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.api.installer.MSSQLGlobalSchemaInfo;

/**
* MSSQLGlobalSchemaInfo
*/
public class MSSQLGlobalSchemaInfoImpl extends MSSQLDatabaseInfoImpl implements MSSQLGlobalSchemaInfo
{
	public MSSQLGlobalSchemaInfoImpl(InstallModel p_parent)
	{
		super(p_parent);
	}
	
    public ObservableString getVirtualServerName()
	{
		// Returns the same observable as the default, so a value set through either getter is seen
		// by both.
		return getDefaultVirtualServerName();
	}
	
	/**
	* Obtain the default virtual server name.
	*/
	public ObservableString getDefaultVirtualServerName()
	{
		return m_virtualServerName;
	}
	
	/**
  * @see com.bridelin.storageServer.api.installer.MSSQLGlobalSchemaInfo
  */
	public Installer getInstaller()
	{
		// The installer gets this object and the model, reading settings when it runs.
		return new MSSQLGlobalSchemaInstaller(this, m_parent);
	}
	
	public ObservableString getLicense()
	{
		// Comes from the install model rather than from a field of this class.
		return m_parent.getLicense();
	}
	
	public int hashCode()
	{
		try
		{
			String l_url = this.getJDBCURL();
			// The hash follows the JDBC URL, the same string a docstore compares to decide whether
			// it shares this database.
			return l_url.hashCode();
		}
		catch (BridelinException l_xe)
		{
			// When the URL is unset, every instance gets the same class-based hash.
			return getClass().hashCode();
		}
	}

	protected void upgradeFrom330To40() throws BridelinException
	{
		MSSQLGlobalSchemaUpgradeFrom330To40 l_upgrade = new MSSQLGlobalSchemaUpgradeFrom330To40(m_parent);
		l_upgrade.upgrade(this);
	}
		
	protected void upgradeFrom40To41() throws NoValueException, InstallModelException, BridelinException
	{
		MSSQLGlobalSchemaUpgradeFrom40To41 l_upgrade = new MSSQLGlobalSchemaUpgradeFrom40To41(m_parent);
		l_upgrade.upgrade(this);
	}
	
	protected void upgradeFrom41To42() throws NoValueException, InstallModelException, BridelinException
	{
		MSSQLGlobalSchemaUpgradeFrom41To42 upgrade = new MSSQLGlobalSchemaUpgradeFrom41To42(m_parent);
		upgrade.upgrade(this);
	}
	
	private ObservableString m_virtualServerName = new ObservableString();
	private ObservableString m_license = new ObservableString();
}
