/*
 * Describes one DB2 docstore. It inherits the DB2 connection settings, adds an id and a display
 * name, and keeps the global schema it is compared against. Installation and each version upgrade
 * are handed to separate worker objects, each built with the parent install model and given this
 * object.
 */
package com.bridelin.installer;

import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.ObservableString;
import com.bridelin.common.api.BridelinException;
import com.bridelin.installer.engine.Installer;
import com.bridelin.installer.installers.DB2DocstoreInstaller;
import com.bridelin.installer.upgrades.DB2DocstoreUpgradeFrom330To40;
import com.bridelin.installer.upgrades.DB2DocstoreUpgradeFrom40To41;
import com.bridelin.installer.upgrades.DB2DocstoreUpgradeFrom41To42;
import com.bridelin.storageServer.api.installer.DB2DocstoreInfo;
import com.bridelin.storageServer.api.installer.GlobalSchemaInfo;
import com.bridelin.storageServer.api.installer.InstallModel;
import com.bridelin.storageServer.api.installer.InstallModelException;

/** @see DB2DatabaseInfoImpl **/
/** @see DB2DatabaseInfo **/


public class DB2DocstoreInfoImpl extends DB2DatabaseInfoImpl implements DB2DocstoreInfo, DocstoreInfoInternal
{
	public DB2DocstoreInfoImpl(InstallModel p_parent, GlobalSchemaInfo p_globalSchema) { super(p_parent); m_globalSchema = p_globalSchema; }

	public GlobalSchemaInfo getGlobalSchemaInfo() { return m_globalSchema; }

	/**
	 * Creates a new installer on each call, bound to this docstore and the parent model.
	 */
	public Installer getInstaller() throws NoValueException { return new DB2DocstoreInstaller(this, m_parent); }

	public ObservableString getDocstoreId() { return m_docstoreId; }
	public ObservableString getDocstoreName() { return m_docstoreName; }

	/** @see DocstoreInfo **/
	public int hashCode()
	{
		// Hashes on the docstore id, so docstores with the same id hash alike. If reading the id
		// fails, every docstore of this class shares one fallback hash.
		try
		{
			String l_name = getDocstoreId().getValue();
			return l_name.hashCode();
		}
		catch(BridelinException l_xe) { return getClass().hashCode(); }
	}

	/** @see DocstoreInfoInternal **/
	public boolean isUsedByGlobalSchema() throws BridelinException { return getJDBCURL().equals(getGlobalSchemaInfo().getJDBCURL()); }

	/**
	 * Each upgrade step builds a fresh worker from the parent model and runs it against this
	 * docstore, one step per version jump.
	 */
	protected void upgradeFrom330To40() throws InstallModelException, NoValueException, BridelinException
	{
		DB2DocstoreUpgradeFrom330To40 l_upgrade = new DB2DocstoreUpgradeFrom330To40(m_parent);
		l_upgrade.upgrade(this);
	}
	protected void upgradeFrom40To41() throws BridelinException
	{
		DB2DocstoreUpgradeFrom40To41 l_upgrade = new DB2DocstoreUpgradeFrom40To41(m_parent);
		l_upgrade.upgrade(this);
	}

	protected void upgradeFrom41To42() throws BridelinException
	{
		DB2DocstoreUpgradeFrom41To42 l_upgrade = new DB2DocstoreUpgradeFrom41To42(m_parent);
		l_upgrade.upgrade(this);
	}


	private ObservableString m_docstoreId = new ObservableString();
	private ObservableString m_docstoreName = new ObservableString();
	private GlobalSchemaInfo m_globalSchema;

}
