/*
 * Upgrade step that creates one table: the constructor keeps the table and sub-version and passes
 * the table name to UpgradeStep, and step delegates creation to the context's
 * Upgrade.stepCreateTable along with the sub-version.
 */
package com.bridelin.installer.engine;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.storageServer.api.installer.InstallModelException;

public class CreateTableUpgradeStep  extends UpgradeStep {
    public CreateTableUpgradeStep (int p_subVersion, SqlTable p_table, 
                                   String p_stepID) {
        // p_table must be non-null because its name is read before the superclass constructor
        // runs.
        super(p_subVersion, "not-used", "CREATE_TABLE_STEP",  
              new String[] { p_table.getName() },
              p_stepID);
        m_table = p_table;
        // The sub-version is kept here too so step can hand it to stepCreateTable.
        m_subVersion = p_subVersion;
    }

    private SqlTable m_table = null;
    private int m_subVersion = 0;

    public void step(UpgradeContext p_upgradeContext) 
            throws InstallModelException {
        Upgrade l_upgrade = p_upgradeContext.getUpgrade();
        l_upgrade.stepCreateTable(p_upgradeContext, m_table, m_subVersion);
    }




    /******************************* CLASS INFORMATION *********************************/
    
    private static final String RCSVersion=ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/installer/engine/CreateTableUpgradeStep.java,v 1.3 2004/09/15 20:35:24 devuser Exp $");
}
