package com.bridelin.installer.upgrades;

import com.bridelin.installer.ProgressAnnouncer;

/**
 * Postgres 3.3 to 4.0 global schema upgrade. The base SQL is Postgres', so every step comes from GlobalSchemaUpgradeFrom330To40.
 */
public class PostgresGlobalSchemaUpgradeFrom330To40 extends GlobalSchemaUpgradeFrom330To40
{
	public PostgresGlobalSchemaUpgradeFrom330To40(ProgressAnnouncer p_announcer)
	{
		super(p_announcer);
	}
}
