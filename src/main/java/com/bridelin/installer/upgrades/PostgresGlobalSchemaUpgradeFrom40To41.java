package com.bridelin.installer.upgrades;

import com.bridelin.installer.ProgressAnnouncer;

/**
 * Postgres 4.0 to 4.1 global schema upgrade. The base SQL is Postgres', so every step comes from GlobalSchemaUpgradeFrom40To41.
 */
public class PostgresGlobalSchemaUpgradeFrom40To41 extends GlobalSchemaUpgradeFrom40To41
{
	public PostgresGlobalSchemaUpgradeFrom40To41(ProgressAnnouncer p_announcer)
	{
		super(p_announcer);
	}
}
