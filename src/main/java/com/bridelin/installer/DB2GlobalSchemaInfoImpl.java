/*
 * Describes the DB2 global schema. It inherits the DB2 connection settings and adds a virtual
 * server name, while the license is read from the parent install model. Installation and each
 * upgrade step are delegated to worker objects created with the parent model.
 */
package com.bridelin.installer;

import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.ObservableString;
import com.bridelin.common.api.BridelinException;
import com.bridelin.installer.engine.Installer;
import com.bridelin.installer.installers.DB2GlobalSchemaInstaller;
import com.bridelin.installer.upgrades.DB2GlobalSchemaUpgradeFrom330To40;
import com.bridelin.installer.upgrades.DB2GlobalSchemaUpgradeFrom40To41;
import com.bridelin.installer.upgrades.DB2GlobalSchemaUpgradeFrom41To42;
import com.bridelin.storageServer.api.installer.DB2GlobalSchemaInfo;
import com.bridelin.storageServer.api.installer.InstallModel;
import com.bridelin.storageServer.api.installer.InstallModelException;

/** @see DatabaseInfoImpl **/
/** @see DB2GlobalSchemaInfo **/

public class DB2GlobalSchemaInfoImpl extends DB2DatabaseInfoImpl implements DB2GlobalSchemaInfo
{
	public DB2GlobalSchemaInfoImpl(InstallModel p_parent) { super(p_parent); }

	/**
	 * Returns the same object as the default, so a change made through either getter is seen by
	 * both.
	 */
	public ObservableString getVirtualServerName() { return getDefaultVirtualServerName(); }
	public ObservableString getDefaultVirtualServerName() { return m_virtualServerName; }
	public Installer getInstaller() throws NoValueException { return new DB2GlobalSchemaInstaller(this, m_parent); }
	public ObservableString getLicense() { return m_parent.getLicense(); }

   public int hashCode()
   {
      // Hashes on the rebuilt JDBC URL, so two global schema objects that name the same server,
      // port and database hash alike. If any part of the URL cannot be read, the class hash is
      // used instead.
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

	/**
	 * Each call builds a new upgrade worker for one version step and applies it to this schema.
	 */
	protected void upgradeFrom330To40() throws BridelinException
	{
		DB2GlobalSchemaUpgradeFrom330To40 l_upgrade = new DB2GlobalSchemaUpgradeFrom330To40(m_parent);
		l_upgrade.upgrade(this);
	}

	protected void upgradeFrom40To41() throws NoValueException, InstallModelException, BridelinException
	{
		DB2GlobalSchemaUpgradeFrom40To41 l_upgrade = new DB2GlobalSchemaUpgradeFrom40To41(m_parent);
		l_upgrade.upgrade(this);
	}

	protected void upgradeFrom41To42() throws NoValueException, InstallModelException, BridelinException
	{
		DB2GlobalSchemaUpgradeFrom41To42 l_upgrade = new DB2GlobalSchemaUpgradeFrom41To42(m_parent);
		l_upgrade.upgrade(this);
	}

	private ObservableString m_virtualServerName = new ObservableString();
	private ObservableString m_license           = new ObservableString();
}
