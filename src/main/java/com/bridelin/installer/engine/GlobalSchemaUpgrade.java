/*
 * Base for upgrades of the global schema database. The GlobalSchemaInfo entry point pulls out the
 * connection and table handler, a plain UpgradeContext is built around them, and the inherited
 * upgrade(UpgradeContext) runs the steps; AddParameterUpgradeStep calls back into stepAddParameter
 * to insert a parameter row.
 */
package com.bridelin.installer.engine;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.BridelinException;
import com.bridelin.installer.DatabaseInfoImpl;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.application.InstallerException;
import com.bridelin.installer.databases.TableHandler;
import com.bridelin.storageServer.api.installer.DatabaseInfo;
import com.bridelin.storageServer.api.installer.GlobalSchemaInfo;
import com.bridelin.storageServer.api.installer.InstallModelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public abstract class GlobalSchemaUpgrade extends Upgrade {
    public GlobalSchemaUpgrade(ProgressAnnouncer p_announcer) {
        super(p_announcer);
    }


    public void upgrade(GlobalSchemaInfo p_dbInfo)
            throws BridelinException {
        // p_dbInfo must be a DatabaseInfoImpl, since both values come from that class.
        Connection l_connection = ((DatabaseInfoImpl) p_dbInfo).getConnection();
        TableHandler l_tableHandler = ((DatabaseInfoImpl) p_dbInfo).getTableHandler();
        upgrade(l_connection, p_dbInfo, l_tableHandler);
    }

    public void upgrade(Connection p_bridelinDBCon, 
                        GlobalSchemaInfo p_globalSchemaInfo, TableHandler p_tableHandler)
            throws InstallerException, InstallModelException, NoValueException,
                   BridelinException {
        UpgradeContext l_upgradeContext = new UpgradeContext
            (this, p_bridelinDBCon, p_globalSchemaInfo, p_tableHandler);
        upgrade(l_upgradeContext);
    }

    protected void stepAddParameter(UpgradeContext p_context, String p_paramName) 
            throws SQLException, NoValueException {
        DatabaseInfo l_dbInfo = p_context.getDatabaseInfo();
        // The insert SQL is not built here but taken from the installer's table of row inserts,
        // under a key made from a table prefix and the parameter name; for a parameter named FOO
        // the key is XY_SERVER_GROUP_PARAMETERS/FOO. The installer must be a
        // GlobalSchemaInstaller.
        String l_sql = ((String) ((GlobalSchemaInstaller)
                                  ((DatabaseInfoImpl) l_dbInfo).getInstaller())
                        .getInsertBridelinRows()
                        .get("XY_SERVER_GROUP_PARAMETERS/" + p_paramName));
        PreparedStatement l_stmt = 
            p_context.getBridelinDbPreparedStatement(l_sql);

        // Runs on the Bridelin connection; an SQLException goes back to the calling step to be
        // wrapped.
        l_stmt.execute();
    }



    /**** CLASS INFORMATION ****/
    private static final String RCSVersion=ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/installer/engine/GlobalSchemaUpgrade.java,v 1.1 2004/06/23 21:31:58 devuser Exp $");
}
