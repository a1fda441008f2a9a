/*
 * Oracle settings for a docstore schema. It adds a docstore id and name, a BLOB tablespace, and a
 * link to the global schema whose URL and user it is compared against. Install, table-handler and
 * version-upgrade work is handed to separate objects built from this instance and the parent
 * model.
 */
package com.bridelin.installer;

import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.ObservableString;
import com.bridelin.common.api.BridelinException;
import com.bridelin.installer.databases.TableHandler;
import com.bridelin.installer.databases.oracle.OracleTableHandler;
import com.bridelin.installer.engine.Installer;
import com.bridelin.installer.installers.OracleDocstoreInstaller;
import com.bridelin.installer.upgrades.OracleDocstoreUpgradeFrom330To40;
import com.bridelin.installer.upgrades.OracleDocstoreUpgradeFrom40To41;
import com.bridelin.installer.upgrades.OracleDocstoreUpgradeFrom41To42;
import com.bridelin.storageServer.api.installer.GlobalSchemaInfo;
import com.bridelin.storageServer.api.installer.InstallModel;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.api.installer.OracleDocstoreInfo;

public class OracleDocstoreInfoImpl extends OracleDatabaseInfoImpl implements OracleDocstoreInfo,DocstoreInfoInternal
{
	public OracleDocstoreInfoImpl(InstallModel p_parent, GlobalSchemaInfo p_globalSchema)
	{
		super(p_parent);
		m_globalSchema = p_globalSchema;
		// Set as a value, not just a default, so a docstore's user starts as files while the
		// global schema's starts as bridelin.
		getUsername().setValue("files");
	}
	
	public GlobalSchemaInfo getGlobalSchemaInfo() { return m_globalSchema; }
	public ObservableString getDocstoreId(){return m_docstoreId;}
	public ObservableString getDocstoreName(){return m_docstoreName;}

	public ObservableString getBLOBTablespace() { return m_BLOBTablespace;}
	
	public Installer getInstaller()
	{
		return new OracleDocstoreInstaller(this,m_parent);
	}
	public TableHandler getTableHandler() throws NoValueException
	{
		// The BLOB tablespace is passed third, after the table and index tablespaces; a
		// NoValueException from any of the three is passed on.
		return new OracleTableHandler(getTableTablespace().getValue(),getIndexTablespace().getValue(),m_BLOBTablespace.getValue());
	}
	/**
	 * Hashes by docstore id; if reading the id throws, the class hash is used instead, so all such
	 * instances hash alike.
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

	//conceptually a docstore can't use the same schema information as the global schema so test to see if
	//the two DB URL's and user names are the same.
	public boolean isUsedByGlobalSchema() throws BridelinException
	{		
		// Example: both on jdbc:oracle:thin:@localhost:1521:ORCL but with users files and bridelin
		// returns false, since one Oracle database holds a separate schema per user; only an equal
		// URL and an equal username give true.
		if (getJDBCURL().equals(getGlobalSchemaInfo().getJDBCURL()))
		{
			if (getUsername().getValue().equals(getGlobalSchemaInfo().getUsername().getValue()))
			{
				return true;
			}
		}
		return false;
	}
	
	protected void upgradeFrom330To40() throws InstallModelException, NoValueException, BridelinException
	{
		// Each upgrade step builds its version-specific upgrader with the parent model and runs it
		// against this docstore.
		OracleDocstoreUpgradeFrom330To40 l_upgrade = new OracleDocstoreUpgradeFrom330To40(m_parent);
		l_upgrade.upgrade(this);
	}

	protected void upgradeFrom40To41() throws InstallModelException, NoValueException, BridelinException
	{
		OracleDocstoreUpgradeFrom40To41 l_upgrade = new OracleDocstoreUpgradeFrom40To41(m_parent);
		l_upgrade.upgrade(this);
	}
	
	protected void upgradeFrom41To42() throws InstallModelException, NoValueException, BridelinException
	{
		OracleDocstoreUpgradeFrom41To42 l_upgrade = new OracleDocstoreUpgradeFrom41To42(m_parent);
		l_upgrade.upgrade(this);
	}	
	
	private ObservableString m_docstoreId = new ObservableString();
	private ObservableString m_docstoreName = new ObservableString();
	
	private GlobalSchemaInfo m_globalSchema;

	/**
	 * Shares the USERS default with the table tablespace.
	 */
	private ObservableString m_BLOBTablespace = new ObservableString("USERS");
}
