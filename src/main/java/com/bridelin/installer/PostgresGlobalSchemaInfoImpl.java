/*
 * Holds the Postgres global schema settings on top of the inherited database settings, with
 * "bridelin" as the default database name and username. Installer and upgrade objects are each
 * built from the parent install model and given this object to work on. The license comes from the
 * parent model, not from this class. The hash code follows the JDBC URL, so instances that resolve
 * to the same URL hash alike.
 */
package com.bridelin.installer;

import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.ObservableString;
import com.bridelin.common.api.BridelinException;
import com.bridelin.installer.engine.Installer;
import com.bridelin.installer.installers.PostgresGlobalSchemaInstaller;
import com.bridelin.installer.upgrades.PostgresGlobalSchemaUpgradeFrom330To40;
import com.bridelin.installer.upgrades.PostgresGlobalSchemaUpgradeFrom40To41;
import com.bridelin.installer.upgrades.PostgresGlobalSchemaUpgradeFrom41To42;
import com.bridelin.storageServer.api.installer.InstallModel;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.api.installer.PostgresGlobalSchemaInfo;

/**
 * Global schema settings for Postgres, defaulting both the database name and the username to
 * "bridelin".
 */
public class PostgresGlobalSchemaInfoImpl extends PostgresDatabaseInfoImpl
    implements PostgresGlobalSchemaInfo
{
  /**
   * Creates a new <tt>PostgresGlobalSchemaInfoImpl</tt>
   */
  public PostgresGlobalSchemaInfoImpl(final InstallModel p_parent)
  {
    super(p_parent);
    // These defaults can only be set after the base constructor has run, because the observable
    // values come from inherited getters.
    getDatabaseName().setDefault("bridelin");
    getUsername().setDefault("bridelin");
  }

  public ObservableString getVirtualServerName()
  {
    // The virtual server name and its default are the same object, so a change made through either
    // getter shows in both.
    return getDefaultVirtualServerName();
  }

  public ObservableString getDefaultVirtualServerName()
  {
    return m_virtualServerName;
  }

  public Installer getInstaller()
  {
    // A new installer is built on every call, bound to this schema info and the parent model.
    return new PostgresGlobalSchemaInstaller(this, m_parent);
  }

  public ObservableString getLicense()
  {
    return m_parent.getLicense();
  }

  public int hashCode()
  {
    try
    {
      String l_url = getJDBCURL();
      return l_url.hashCode();
    }
    catch(final BridelinException l_xe)
    {
      // If the JDBC URL cannot be built, every instance of this class gets the same hash.
      return this.getClass().hashCode();
    }
  }

  protected void upgradeFrom330To40() throws BridelinException
  {
    // Each upgrade step builds its upgrade object from the parent model and then applies it to
    // this schema info.
    final PostgresGlobalSchemaUpgradeFrom330To40 l_upgrade =
      new PostgresGlobalSchemaUpgradeFrom330To40(m_parent);

    l_upgrade.upgrade(this);
  }

  protected void upgradeFrom40To41()
    throws NoValueException, InstallModelException, BridelinException
  {
    final PostgresGlobalSchemaUpgradeFrom40To41 l_upgrade =
      new PostgresGlobalSchemaUpgradeFrom40To41(m_parent);

    l_upgrade.upgrade(this);
  }

  protected void upgradeFrom41To42()
    throws NoValueException, InstallModelException, BridelinException
  {
    final PostgresGlobalSchemaUpgradeFrom41To42 l_upgrade =
      new PostgresGlobalSchemaUpgradeFrom41To42(m_parent);

    l_upgrade.upgrade(this);
  }

  private ObservableString m_virtualServerName = new ObservableString();
  private ObservableString m_license = new ObservableString();
}
