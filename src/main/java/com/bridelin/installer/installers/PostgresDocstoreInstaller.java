/*
 * Installs a PostgreSQL document store with the base DocstoreInstaller maps unchanged. Its only
 * addition is a pre-install step that passes the announcer, the database info and the docstore
 * connection to PostgresUtil.validateDBParameters.
 */
package com.bridelin.installer.installers;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.installer.PostgresDocstoreInfoImpl;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.engine.DocstoreInstaller;
import com.bridelin.installer.util.PostgresUtil;

import java.sql.Connection;

public class PostgresDocstoreInstaller extends DocstoreInstaller {
    
    public PostgresDocstoreInstaller(PostgresDocstoreInfoImpl p_dbInfo, ProgressAnnouncer p_parent) {
        super(p_dbInfo, p_parent);
        createFilesHashtables();
    }
    
    /**
     * The second connection is not used. Any BridelinException from the validation propagates to
     * the caller.
     */
    public void preDocstoreInstallStep(Connection p_filesDBCon, Connection p_bridelinDBCon ) throws BridelinException {
        PostgresUtil.validateDBParameters(m_announcer, m_dbInfo, p_filesDBCon);
    }
 
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/installer/installers/PostgresDocstoreInstaller.java,v 1.1 2004/06/23 21:31:59 devuser Exp $");
}
