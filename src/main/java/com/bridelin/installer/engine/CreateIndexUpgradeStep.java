/*
 * Upgrade step that creates one index on one table: the constructor keeps the table, index and
 * sub-version and passes their names to UpgradeStep, and step hands them to the context's
 * Upgrade.stepCreateIndex, so the SQL comes from whichever Upgrade subclass is running.
 */
package com.bridelin.installer.engine;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.storageServer.api.installer.InstallModelException;

public class CreateIndexUpgradeStep  extends UpgradeStep {
    public CreateIndexUpgradeStep (int p_subVersion, SqlTable p_table, 
                                   Index p_index, 
                                   String p_stepID) {
        // Table and index must both be non-null, since their names are read while building the
        // superclass arguments.
        super(p_subVersion, "not-used", "CREATE_INDEX",  
              new String[] { p_table.getName(), p_index.getName() },
              p_stepID);
        m_table = p_table;
        m_index = p_index;
        m_subVersion = p_subVersion;
    }

    private SqlTable m_table = null;
    private Index m_index = null;
    private int m_subVersion = 0;

    public void step(UpgradeContext p_upgradeContext) 
            throws InstallModelException {
        Upgrade l_upgrade = p_upgradeContext.getUpgrade();
        l_upgrade.stepCreateIndex(p_upgradeContext, m_table, m_index, 
                                  m_subVersion);
    }




    /******************************* CLASS INFORMATION *********************************/
    
    private static final String RCSVersion=ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/installer/engine/CreateIndexUpgradeStep.java,v 1.3 2004/09/15 20:35:24 devuser Exp $");
}
