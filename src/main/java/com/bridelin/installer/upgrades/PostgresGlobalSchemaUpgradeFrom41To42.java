package com.bridelin.installer.upgrades;

import com.bridelin.installer.ProgressAnnouncer;

/**
 * Postgres 4.1 to 4.2 global schema upgrade. The base SQL is Postgres', so every step comes from GlobalSchemaUpgradeFrom41To42.
 */
public class PostgresGlobalSchemaUpgradeFrom41To42 extends GlobalSchemaUpgradeFrom41To42
{
	public PostgresGlobalSchemaUpgradeFrom41To42(ProgressAnnouncer p_announcer)
	{
		super(p_announcer);
	}
}
