/*
 * Upgrade step that inserts one server group parameter into the global schema: the constructor
 * keeps the parameter index and gives its name to UpgradeStep, and step looks the name up again
 * and delegates the insert to GlobalSchemaUpgrade.stepAddParameter.
 */
package com.bridelin.installer.engine;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.storageServer.admin.ParameterData;
import com.bridelin.storageServer.api.installer.InstallModelException;

import java.sql.SQLException;

public class AddParameterUpgradeStep  extends UpgradeStep {
    public AddParameterUpgradeStep (int p_subVersion, int p_paramIndex, String p_stepID) {
        super(p_subVersion, "not-used", "CREATE_PARAMETER",
              new String[] { ParameterData.getParameterName(p_paramIndex) },
              p_stepID);
        m_paramIndex = p_paramIndex;
    }

    public void step(UpgradeContext p_upgradeContext) 
            throws InstallModelException, NoValueException {
        // The cast means this step works only in a context whose upgrade is a GlobalSchemaUpgrade;
        // any other Upgrade throws ClassCastException here.
        GlobalSchemaUpgrade l_upgrade = 
            (GlobalSchemaUpgrade) p_upgradeContext.getUpgrade();
        String l_paramName = ParameterData.getParameterName(m_paramIndex);
        try {
            l_upgrade.stepAddParameter(p_upgradeContext, l_paramName);
        } catch (SQLException l_sqle) {
            l_sqle.printStackTrace();
            // SQL failures are rewrapped with the parameter name, keeping the SQLException as
            // cause.
            throw new InstallModelException("UPGRADE", 
                                        "Illegal parameter: '" + l_paramName + "'",
                                        l_sqle);
        }
    }

    /**
     * Field initializers run before the constructor body, so the constructor's index replaces this
     * -1.
     */
    private int m_paramIndex = -1;


    /******************************* CLASS INFORMATION *********************************/
    
    private static final String RCSVersion=ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/installer/engine/AddParameterUpgradeStep.java,v 1.5 2004/09/15 20:35:24 devuser Exp $");


}
