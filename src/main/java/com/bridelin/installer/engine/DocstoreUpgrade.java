/*
 * Base for upgrades of a docstore's files database, which also needs the global schema database.
 * Callers either pass a DocstoreInfo, from which both connections, the files username, the
 * docstore name and the table handler are taken, or supply those values directly; both paths build
 * a DocstoreUpgradeContext and run the inherited upgrade(UpgradeContext) with it.
 */
package com.bridelin.installer.engine;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.BridelinException;
import com.bridelin.installer.DatabaseInfoImpl;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.databases.TableHandler;
import com.bridelin.storageServer.api.installer.DocstoreInfo;
import com.bridelin.storageServer.api.installer.InstallModelException;

import java.sql.Connection;

public abstract class DocstoreUpgrade extends Upgrade {
    protected DocstoreUpgrade(ProgressAnnouncer p_announcer) {
        super(p_announcer);
    }

    public void upgrade(DocstoreInfo p_dbInfo)
            throws BridelinException {
        // Both the DocstoreInfo and its global schema info must be DatabaseInfoImpl instances, or
        // these casts throw ClassCastException.
        Connection l_filesDBCon = ((DatabaseInfoImpl) p_dbInfo).getConnection();
        Connection l_bridelinDBCon = ((DatabaseInfoImpl) 
                                   p_dbInfo.getGlobalSchemaInfo()).getConnection();

        String l_docstoreName = p_dbInfo.getDocstoreName().getValue();
        String l_filesUsername = p_dbInfo.getUsername().getValue();
        TableHandler l_tableHandler = 
            ((DatabaseInfoImpl) p_dbInfo).getTableHandler();
        upgrade(l_filesDBCon, l_bridelinDBCon, l_filesUsername, l_docstoreName,
                p_dbInfo, l_tableHandler);
    }
    
    public void upgrade(Connection p_filesDBCon, Connection p_bridelinDBCon, 
                        String p_filesUsername, String p_docStoreName, 
                        DocstoreInfo p_dbInfo, TableHandler p_tableHandler) 
            throws InstallModelException, NoValueException, BridelinException {
        // The files connection becomes the context's primary connection, while the Bridelin
        // connection goes to the base UpgradeContext.
        UpgradeContext l_upgradeContext = new DocstoreUpgradeContext
            (this, p_filesDBCon, p_bridelinDBCon, p_filesUsername, p_docStoreName,
             p_dbInfo, p_tableHandler);
        upgrade(l_upgradeContext);
    }
    
    private static final String RCSVersion=ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/installer/engine/DocstoreUpgrade.java,v 1.1 2004/06/23 21:31:58 devuser Exp $");
}
