/*
 * Upgrade context for docstore upgrades that adds the files database connection, the files
 * username and the docstore name to the base context, which holds the Bridelin connection,
 * database info and table handler. Its primary connection is the files connection rather than the
 * Bridelin one.
 */
package com.bridelin.installer.engine;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.installer.databases.TableHandler;
import com.bridelin.storageServer.api.installer.DocstoreInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class DocstoreUpgradeContext extends UpgradeContext {
    public DocstoreUpgradeContext(Upgrade p_upgrade,
                                  Connection p_filesDBCon,
                                  Connection p_bridelinDBCon,
                                  String p_filesUsername,
                                  String p_docStoreName, 
                                  DocstoreInfo p_dbInfo,
                                  TableHandler p_tableHandler) {
        super(p_upgrade, p_bridelinDBCon, p_dbInfo, p_tableHandler);
        m_filesDBCon = p_filesDBCon;
        m_filesUsername = p_filesUsername;
        m_docStoreName = p_docStoreName;
    }


    private Connection m_filesDBCon;
    private String m_filesUsername;
    private String m_docStoreName;

    /**
     * Returning the files connection here means code that asks the context for its primary
     * connection works on the docstore's files database.
     */
    public Connection getPrimaryDbConnection() {
        return getFilesDbConnection();
    }

    public Connection getFilesDbConnection() {
        return m_filesDBCon;
    }
    /**
     * Prepares the SQL on the files connection through the inherited getPreparedStatement helper.
     */
    public PreparedStatement getFilesDbPreparedStatement(String p_sql) 
            throws SQLException {
        return getPreparedStatement(getFilesDbConnection(), p_sql);
    }

    public String getFilesUsername() {
        return m_filesUsername;
    }
    public String getDocStoreName() {
        return m_docStoreName;
    }



    /**** CLASS INFORMATION ****/
    private static final String RCSVersion=ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/installer/engine/DocstoreUpgradeContext.java,v 1.1 2004/06/23 21:31:58 devuser Exp $");
}
