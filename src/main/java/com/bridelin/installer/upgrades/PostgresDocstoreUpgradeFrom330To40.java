/*
 * Passes the announcer to DocstoreUpgradeFrom330To40 and overrides nothing, so every step runs as
 * the superclass defines it on Postgres.
 */
package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.installer.ProgressAnnouncer;

public class PostgresDocstoreUpgradeFrom330To40 extends DocstoreUpgradeFrom330To40
  {
  public PostgresDocstoreUpgradeFrom330To40(ProgressAnnouncer  p_announcer)
    {super(p_announcer);}


  /**
   * Registers this class's revision header with ClassVersionCache when the class loads.
   */
  private static final String RCSVersion =   ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/installer/upgrades/PostgresDocstoreUpgradeFrom330To40.java,v 1.2 2004/08/03 00:21:52 builder2 Exp $");

  }
