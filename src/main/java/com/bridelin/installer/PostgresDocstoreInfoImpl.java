/*
 * PostgreSQL settings for a docstore, adding a docstore id and name and a link to the global
 * schema. Install and version-upgrade work is delegated to separate objects built from this
 * instance and the parent model. isUsedByGlobalSchema compares the two URLs to detect a shared
 * database.
 */
package com.bridelin.installer;

import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.ObservableString;
import com.bridelin.common.api.BridelinException;
import com.bridelin.installer.engine.Installer;
import com.bridelin.installer.installers.PostgresDocstoreInstaller;
import com.bridelin.installer.upgrades.PostgresDocstoreUpgradeFrom330To40;
import com.bridelin.installer.upgrades.PostgresDocstoreUpgradeFrom40To41;
import com.bridelin.installer.upgrades.PostgresDocstoreUpgradeFrom41To42;
import com.bridelin.storageServer.api.installer.GlobalSchemaInfo;
import com.bridelin.storageServer.api.installer.InstallModel;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.api.installer.PostgresDocstoreInfo;

public class PostgresDocstoreInfoImpl extends PostgresDatabaseInfoImpl implements PostgresDocstoreInfo,DocstoreInfoInternal
{
	public PostgresDocstoreInfoImpl(InstallModel p_parent, 
			GlobalSchemaInfo p_globalSchemaInfo)
	{
		super(p_parent);
		m_globalSchemaInfo = p_globalSchemaInfo;
		// Defaults only: database "files" and user "bridelin". The docstore is told apart by
		// database rather than by user.
		getDatabaseName().setDefault("files");
		getUsername().setDefault("bridelin");

	}

	public GlobalSchemaInfo getGlobalSchemaInfo() { return m_globalSchemaInfo; }
	public Installer getInstaller() throws NoValueException
	{
		return new PostgresDocstoreInstaller(this,m_parent);
	}

	private ObservableString getDocstoreID(){return m_docstoreId;}
	/**
	 * Hashes by docstore id; if reading the id throws, the class hash is used instead.
	 */
	public int hashCode()
	{
		try {
			String l_name = getDocstoreId().getValue();
			return l_name.hashCode();
		} catch (BridelinException l_xe) {
			return getClass().hashCode();
		}
	}

	/**
	 * Determine whether the JDBC URL of this docstore is the same as that of the global schema.
	 *
	 */
	public boolean isUsedByGlobalSchema() throws BridelinException
	{
		return getJDBCURL().equals(getGlobalSchemaInfo().getJDBCURL());
	}

	protected void upgradeFrom330To40() throws InstallModelException, NoValueException, BridelinException
	{
		// Each upgrade step builds its version-specific upgrader with the parent model and applies
		// it to this docstore.
		PostgresDocstoreUpgradeFrom330To40 l_upgrade = new PostgresDocstoreUpgradeFrom330To40(m_parent);
		l_upgrade.upgrade(this);		
	}
	
	protected void upgradeFrom40To41() throws InstallModelException, NoValueException, BridelinException
	{
		PostgresDocstoreUpgradeFrom40To41 l_upgrade = new PostgresDocstoreUpgradeFrom40To41(m_parent);
		l_upgrade.upgrade(this);		
	}

	protected void upgradeFrom41To42() throws InstallModelException, NoValueException, BridelinException
	{
		PostgresDocstoreUpgradeFrom41To42 l_upgrade = new PostgresDocstoreUpgradeFrom41To42(m_parent);
		l_upgrade.upgrade(this);		
	}
		
	public ObservableString getDocstoreId(){return m_docstoreId;}
	public ObservableString getDocstoreName(){return m_docstoreName;}

	private ObservableString m_docstoreId = new ObservableString();
	private ObservableString m_docstoreName =  new ObservableString();
	
	private GlobalSchemaInfo m_globalSchemaInfo;
}
