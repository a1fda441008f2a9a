package com.bridelin.installer.upgrades;

import com.bridelin.installer.ProgressAnnouncer;

/**
 * Postgres 4.1 to 4.2 docstore upgrade. The base SQL is Postgres', so every step comes from DocstoreUpgradeFrom41To42.
 */
public class PostgresDocstoreUpgradeFrom41To42 extends DocstoreUpgradeFrom41To42
{
	public PostgresDocstoreUpgradeFrom41To42(ProgressAnnouncer p_announcer)
	{
		super(p_announcer);
	}
}
