/*
 * Oracle settings for the global schema, with the user defaulting to bridelin. It reads the
 * license from the parent install model and exposes an observable virtual server name. It also
 * builds its installer and a table handler with no BLOB tablespace, and delegates each version
 * upgrade step to its own upgrader object.
 */
package com.bridelin.installer;

import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.ObservableString;
import com.bridelin.common.api.BridelinException;
import com.bridelin.installer.databases.TableHandler;
import com.bridelin.installer.databases.oracle.OracleTableHandler;
import com.bridelin.installer.engine.Installer;
import com.bridelin.installer.installers.OracleGlobalSchemaInstaller;
import com.bridelin.installer.upgrades.OracleGlobalSchemaUpgradeFrom330To40;
import com.bridelin.installer.upgrades.OracleGlobalSchemaUpgradeFrom40To41;
import com.bridelin.installer.upgrades.OracleGlobalSchemaUpgradeFrom41To42;
import com.bridelin.storageServer.api.installer.InstallModel;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.api.installer.OracleGlobalSchemaInfo;

/**
 * Oracle global schema. The user defaults to "bridelin", and no BLOB tablespace is used.
 */
public class OracleGlobalSchemaInfoImpl extends OracleDatabaseInfoImpl implements OracleGlobalSchemaInfo
{
	public OracleGlobalSchemaInfoImpl(InstallModel p_parent)
	{
		super(p_parent);
		getUsername().setValue("bridelin");
	}
	
	public ObservableString getLicense() {return m_parent.getLicense();}


	/**
	 * Both virtual-server-name getters return the same field, so a change made through either is
	 * seen by both.
	 */
	public ObservableString getVirtualServerName() {return getDefaultVirtualServerName();}

	public ObservableString getDefaultVirtualServerName() {return m_virtualServerName;}
	

	public Installer getInstaller() throws NoValueException
	{
		return new OracleGlobalSchemaInstaller(this,m_parent);
	}
	public TableHandler getTableHandler() throws NoValueException
	{
		return new OracleTableHandler(getTableTablespace().getValue(),getIndexTablespace().getValue(),null);
	}
	/**
	 * Hashes by JDBC URL, so instances on the same server, port and database hash alike whatever
	 * their user; if building the URL throws, the class hash is used.
	 */
	public int hashCode()
	{
		try
		{
			String l_url = getJDBCURL();
			return l_url.hashCode();
		}
		catch (BridelinException l_xe)
		{
			return getClass().hashCode();
		}
	}
	
	protected void upgradeFrom330To40() throws BridelinException
	{
		// Each upgrade step builds its version-specific upgrader with the parent model and applies
		// it to this schema.
		OracleGlobalSchemaUpgradeFrom330To40 l_upgrade = new OracleGlobalSchemaUpgradeFrom330To40(m_parent);
		l_upgrade.upgrade(this);
	}
	
	protected void upgradeFrom40To41() throws NoValueException, InstallModelException, BridelinException
	{
		OracleGlobalSchemaUpgradeFrom40To41 l_upgrade = new OracleGlobalSchemaUpgradeFrom40To41(m_parent);
		l_upgrade.upgrade(this);
	}

	protected void upgradeFrom41To42() throws NoValueException, InstallModelException, BridelinException
	{
		OracleGlobalSchemaUpgradeFrom41To42 l_upgrade = new OracleGlobalSchemaUpgradeFrom41To42(m_parent);
		l_upgrade.upgrade(this);
	}
	
	private ObservableString m_license = new ObservableString();

	private ObservableString m_virtualServerName = new ObservableString();
}
