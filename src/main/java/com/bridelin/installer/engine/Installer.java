/*
 * Abstract base for schema installers, adding to VersionChanger helpers that run SQL statements
 * held in Hashtables keyed by item name and report progress through the inherited announcer. Each
 * helper skips a null or empty table, shows an optional intro message, then runs every statement
 * through executeItemFromHashtable, which commits before and after it; they differ in what is
 * announced per key and whether a failure stops the run. createTablesAndIndexes builds tables and
 * their indexes from SqlTable definitions the same way.
 */
package com.bridelin.installer.engine;

import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.databases.TableHandler;
import com.bridelin.storageServer.api.installer.InstallModelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;

public abstract class Installer extends VersionChanger {
    public Installer(ProgressAnnouncer p_announcer) {
        super(p_announcer);
    }


    /**
     * installs the schema
     */
    public abstract void install(boolean p_verbose) 
            throws BridelinException;


    /**
     * drops the old schema
     */
    public abstract void dropOld(Connection p_connection) 
            throws InstallModelException;
    

    /**
     * checks if the table should be dropped
     */
    public abstract boolean isTableInDropOldList(String p_tableName);

    
    protected void executeGenericHashtable(String p_introMessage, 
                                           String p_lineMessage, 
                                           Hashtable p_execute,
                                           Connection p_connection)
            throws InstallModelException {

        if ((p_execute==null) || (p_execute.size()==0)) {
            return;
        }

        if (p_introMessage!=null)  {
            m_announcer.announceShowMessage(p_introMessage, null);
        }
        
        // Hashtable enumeration order is unspecified, so the statements in one table must not
        // depend on running in a given order.
        Enumeration l_e = p_execute.keys();
        while (l_e.hasMoreElements()) {
            String l_key = (String) l_e.nextElement();

            // A failure stops the loop and propagates; statements already run for earlier keys
            // stay committed.
            executeItemFromHashtable(p_introMessage, p_execute, p_connection,
                                     l_key);
            
            // The line message gets the key as its only argument and is shown only after the
            // statement succeeded.
            m_announcer.announceShowMessage(p_lineMessage, new String[] {l_key}, null);
        }
    }


    protected void executeTableHashtable(String p_introMessage, 
                                           Hashtable p_execute,
                                           Connection p_connection)
            throws InstallModelException {

        if ((p_execute==null) || (p_execute.size()==0)) {
            return;
        }

        if (p_introMessage!=null)  {
            m_announcer.announceShowMessage(p_introMessage, null);
        }
        
        Enumeration l_e = p_execute.keys();
        while (l_e.hasMoreElements()) {
            String l_key = (String) l_e.nextElement();

            executeItemFromHashtable(p_introMessage, p_execute, p_connection,
                                     l_key);
            
            // Reports the key as an installed table once its statement has run.
            m_announcer.announceTableInstalled(l_key, null);
        }
    }


    protected void executeRowHashtable(String p_introMessage, 
                                           String p_lineMessage,
                                           Hashtable p_execute,
                                           Connection p_connection)
            throws InstallModelException {

        if ((p_execute==null) || (p_execute.size()==0)) {
            return;
        }

        if (p_introMessage!=null)  {
            m_announcer.announceShowMessage(p_introMessage, null);
        }
        
        Enumeration l_e = p_execute.keys();
        while (l_e.hasMoreElements()) {
            String l_key = (String) l_e.nextElement();

            executeItemFromHashtable(p_introMessage, p_execute, p_connection,
                                     l_key);
            
            // Reports the key as a filled-in row once its statement has run.
            m_announcer.announceRowFilledIn(l_key, null);
        }
    }

    protected void executeDropHashtable(String p_introMessage, 
                                        String p_lineMessage,
                                        String p_failureWarning,
                                        Hashtable p_execute,
                                        Connection p_connection) 
            throws InstallModelException {

        if ((p_execute==null) || (p_execute.size()==0)) {
            return;
        }

        if (p_introMessage!=null)  {
            m_announcer.announceShowMessage(p_introMessage, null);
        }
        
        Enumeration l_e = p_execute.keys();
        while (l_e.hasMoreElements()) {
            String l_key = (String) l_e.nextElement();

            try {
                // Unlike the other helpers, the line message is shown before the statement runs,
                // so it appears even for a drop that fails.
                m_announcer.announceShowMessage(p_lineMessage, new String[]  {l_key}, null);
                executeItemFromHashtable(p_introMessage, p_execute, p_connection,
                                     l_key);
            } catch (InstallModelException l_ime) {
                // A failed drop does not stop the loop; the key is reported in a warning only when
                // p_failureWarning is non-null, and the next key is then tried.
                if (p_failureWarning != null) {
                    m_announcer.announceShowWarning
                        (p_failureWarning, new String[] {l_key}, null);
                }
            }
        }
    }

    
    protected void createTablesAndIndexes(SqlTable[] p_tables, 
                                          TableHandler p_tableHandler,
                                          Connection p_connection) 
            throws InstallModelException {
        // Declared outside the try and started empty so both catch blocks can see the last table,
        // index and SQL reached, even if the first commit fails before any SQL is built.
        String l_sql = "";
        String l_tableName = "";
        String l_indexName = "";
        Index l_indexes[] = null;

        try {
            // create each table, then its indexes
            for (int i=0; i<p_tables.length; i++) {

                l_tableName = p_tables[i].getName();

                // Progress is announced before the table is created, so a failure follows the name
                // of the table being worked on.
                m_announcer.announceTableInstalled(l_tableName, null);
                // Committing first ends any pending work so the CREATE runs in a transaction of
                // its own.
                p_connection.commit();
                l_sql = p_tableHandler.getCreateStatement(p_tables[i]);
                PreparedStatement l_stmt = p_connection.prepareStatement(l_sql);
                try {
                    l_stmt.execute();
                } finally {
                    // Closing in finally releases the statement even when execute throws; the
                    // exception then goes on to the catch below.
                    l_stmt.close();
                }
                p_connection.commit();

                l_indexes = p_tables[i].getIndexes();
                try {
                    for (int j=0; j<l_indexes.length; j++) {

                        l_indexName = l_indexes[j].getName();
                        
                        m_announcer.announceIndexInstalled(l_tableName, l_indexName, null);
                        
                        p_connection.commit();
                        l_sql = p_tableHandler.getCreateIndexStatement(l_indexes[j], p_tables[i]);
                        PreparedStatement l_stmt2 = p_connection.prepareStatement(l_sql);                            
                        try {
                            l_stmt2.execute();
                        } finally {
                            l_stmt2.close();
                        }
                        p_connection.commit();
                    }
                } catch (SQLException l_sqe) {
                    // Index failures are wrapped here; since InstallModelException is not an
                    // SQLException, the outer catch does not wrap it again.
                    Object[] l_args = new Object[2];
                    l_args[0] = l_indexName;
                    l_args[1] = l_tableName;
                    throw new InstallModelException(
                        "SchemaInstaller:161", l_sqe);
                }
            }
        } catch (SQLException l_sqe) {
            // Prints the SQL last prepared; when a commit failed, that is the statement run just
            // before it.
            System.out.println(l_sql.toString());
            throw new InstallModelException(
                    "SchemaInstaller:166", l_sqe);
        }
    }    


    private void executeItemFromHashtable(String p_exceptionMessage, 
                                          Hashtable p_execute,
                                          Connection p_connection,
                                          String p_key)
            throws InstallModelException {
        try {
            // The commit before the statement ends any open transaction, so the commit after it
            // commits this statement on its own.
            p_connection.commit();            
            // Each caller passes a key taken from this same table, so the lookup finds a stored
            // statement.
            PreparedStatement l_stmt = p_connection.prepareStatement
                ((String) p_execute.get(p_key));
            try {
                l_stmt.execute();
            } finally {
                l_stmt.close();
            }
            p_connection.commit();
        } catch (SQLException l_sqe) {
            // The failure text names the caller's intro message rather than the key.
            throw new InstallModelException
                ("Installer:125 - failed to execute " + p_exceptionMessage, 
                 l_sqe);

        }
    }
}
