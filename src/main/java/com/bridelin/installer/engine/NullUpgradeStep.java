/*
 * Upgrade step that changes nothing: it is built with only a sub-version, using the UpgradeStep
 * constructor without a step ID, and its step method returns at once.
 */
package com.bridelin.installer.engine;

import com.bridelin.common.api.ClassVersionCache;

public class NullUpgradeStep  extends UpgradeStep {
    public NullUpgradeStep (int p_subVersion) {
        super(p_subVersion, "no-op", "no-op", null);
    }

    public void step(UpgradeContext p_upgradeContext) {
        return;
    }




    /******************************* CLASS INFORMATION *********************************/
    
    private static final String RCSVersion=ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/installer/engine/NullUpgradeStep.java,v 1.3 2004/01/06 22:00:51 devuser Exp $");
}
