/*
 * Passes the announcer to DocstoreUpgradeFrom40To41 and overrides nothing, so every step runs as
 * the superclass defines it on Postgres.
 */
package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.installer.ProgressAnnouncer;

public class PostgresDocstoreUpgradeFrom40To41 extends DocstoreUpgradeFrom40To41
  {
  public PostgresDocstoreUpgradeFrom40To41(ProgressAnnouncer  p_announcer)
    {super(p_announcer);}


  /**
   * Registers this class's revision header with ClassVersionCache when the class loads.
   */
  private static final String RCSVersion =   ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/installer/upgrades/PostgresDocstoreUpgradeFrom40To41.java,v 1.2 2004/08/03 00:21:52 builder2 Exp $");

  }
