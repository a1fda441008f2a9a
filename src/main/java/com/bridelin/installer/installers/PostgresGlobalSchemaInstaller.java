/*
 * Installs the PostgreSQL global schema with the base behaviour, adding a pre-install step that
 * runs PostgresUtil.validateDBParameters on the given connection.
 */
package com.bridelin.installer.installers;

import com.bridelin.common.api.NoValueException;
import com.bridelin.installer.PostgresGlobalSchemaInfoImpl;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.engine.GlobalSchemaInstaller;
import com.bridelin.installer.util.PostgresUtil;
import com.bridelin.storageServer.api.installer.GlobalSchemaInfo;
import com.bridelin.storageServer.api.installer.InstallModelException;

import java.sql.Connection;

public class PostgresGlobalSchemaInstaller extends GlobalSchemaInstaller {

    public PostgresGlobalSchemaInstaller(PostgresGlobalSchemaInfoImpl p_dbInfo, ProgressAnnouncer p_announcer) {
        super(p_dbInfo, p_announcer);
    }
    
    /**
     * Validates the p_dbInfo argument rather than the info given to the constructor, and
     * exceptions from the check propagate to the caller.
     */
    public void preGlobalSchemaInstallStep(GlobalSchemaInfo p_dbInfo, Connection p_filesDBCon ) throws InstallModelException, NoValueException {
        PostgresUtil.validateDBParameters(m_announcer, p_dbInfo, p_filesDBCon);
    }

}
