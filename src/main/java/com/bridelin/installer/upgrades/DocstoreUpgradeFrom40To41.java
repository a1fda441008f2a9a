/*
 * Upgrades a docstore schema from 4.0 to 4.1 through a chain of version blocks. Each block runs
 * when isCurrentVersion reports its version, and it ends by stamping the next one through
 * VersionChanger, so one call moves a database through all the later blocks in file order. Each
 * change inside a block is guarded by a step id that isStep and setStep keep in the
 * V400_UPGRADE_RESTART table, so an interrupted run can be started again and skips the steps
 * already recorded. The outer upgrade takes the connections and names from the DocstoreInfo, and
 * the inner upgrade runs the chain between the pre- and post-upgrade hooks. The protected step
 * methods issue the SQL, and several are empty in this class so subclasses can fill them in.
 */
package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.LargeTable;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.StringColumn;
import com.bridelin.installer.DatabaseInfoImpl;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.databases.TableHandler;
import com.bridelin.installer.engine.DocstoreInstaller;
import com.bridelin.installer.engine.LegacyDocstoreUpgrade;
import com.bridelin.installer.engine.Upgrade;
import com.bridelin.installer.engine.UpgradeStep;
import com.bridelin.installer.engine.VersionChanger;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.storageServer.api.installer.DocstoreInfo;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.tables.XYF_FILE_VERSIONS;
import com.bridelin.storageServer.tables.XYF_PRINCIPAL_LOOKUPS;
import com.bridelin.storageServer.tables.XYF_SIZE_OFFSET_COMMITTED;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Abstract class encapsulating the steps to upgrade a Docstore from 4.0.x to 4.1.
 */
public abstract class DocstoreUpgradeFrom40To41 extends LegacyDocstoreUpgrade{


    /**
     * Initialize by assigning the given progress announcer to our progress
     * announcer.
     */
    public DocstoreUpgradeFrom40To41(ProgressAnnouncer p_announcer){
        super(p_announcer);
    }


    /**
     * Upgrade the Docstore from version 4.0 to version 4.1 and commit both
     * the docstore and the global connections.
     */
    public void upgrade(DocstoreInfo p_dbInfo) throws InstallModelException, NoValueException, BridelinException{
        // Both connections come from DatabaseInfoImpl casts, so the DocstoreInfo and its global
        // schema info must be DatabaseInfoImpl instances or a ClassCastException is thrown before
        // any SQL runs.
        Connection l_dbCon = ((DatabaseInfoImpl)p_dbInfo).getConnection();
        Connection l_globalDBCon = ((DatabaseInfoImpl)p_dbInfo.getGlobalSchemaInfo()).getConnection();
        String l_username = p_dbInfo.getUsername().getValue();
        String l_docstoreName = p_dbInfo.getDocstoreName().getValue();

        // All schema work happens in the overload below, and the commits that follow run only if
        // the whole chain returns without an exception.
        upgrade(l_dbCon,l_globalDBCon,l_username,l_docstoreName,p_dbInfo);

        try{
            // The files connection is committed before the global one. If the second commit fails,
            // the first has already taken effect, and the SQLException is wrapped in
            // InstallModelException.
            l_dbCon.commit();
            l_globalDBCon.commit();
        }
        catch(SQLException l_e){
            throw new InstallModelException("DocstoreUpgradeFrom40To41:67",l_e);
        }
    }

    /**
     * Runs the version chain on the docstore (files) connection and hands the global connection to
     * the hooks and to the steps that read sequences or storage locations. Any SQLException from a
     * step, from the bookkeeping or from closing is printed and rethrown as InstallModelException.
     */
    public void upgrade(Connection p_filesDBCon,Connection p_bridelinDBCon,String p_filesUsername,String p_docStoreName, DocstoreInfo p_dbInfo) throws InstallModelException, NoValueException, BridelinException{
        try{
            PreparedStatement l_pstmt=null;
            ResultSet l_rset=null;
            // One plain Statement serves the DDL of the chain and is passed to the hooks and
            // steps. It is created before the inner try, so the finally block can close it whether
            // or not a step throws.
            Statement l_regStmt=p_filesDBCon.createStatement();
            String l_step=null;
            // The table handler supplies the database-specific CREATE TABLE and CREATE INDEX text
            // used by the recreate and add steps.
            TableHandler l_tableHandler=((DatabaseInfoImpl)p_dbInfo).getTableHandler();

            try{
                // Called before step10, so on a first run the restart table does not yet exist
                // when this hook runs.
                preupgradehook(p_filesDBCon,l_pstmt,l_regStmt,l_rset,p_bridelinDBCon);
                //---- Create the restart table ----//
                step10(l_regStmt,p_filesDBCon);


                // Versions 4.0.48 and 4.1.0 need no schema change, only their version stamp moved
                // forward, so the chain falls through to the next block at once.
                if(isCurrentVersion(4,0,48,p_filesDBCon,p_dbInfo)){
                    VersionChanger.setCurrentVersion(4,1,0,p_filesDBCon);
                }

                if(isCurrentVersion(4,1,0,p_filesDBCon,p_dbInfo)){
                    VersionChanger.setCurrentVersion(4,1,1,p_filesDBCon);
                }

                // _______________________________________________________________________________

                if(isCurrentVersion(4,1,1,p_filesDBCon,p_dbInfo)){
                    // The 4.1.1 table definitions from the installer drive the rebuild. The
                    // installer must be a DocstoreInstaller or the cast fails.
                    SqlTable[] l_docstoreTables=((DocstoreInstaller)((DatabaseInfoImpl)p_dbInfo).getInstaller()).getFilesTables(4,1,1);
                    SqlTable l_table=null;

                    // Each rebuilt table goes through five steps in order: rename the table,
                    // rename its indexes, create the new table, create its indexes, then copy the
                    // rows back from the renamed table. The copy needs both tables to exist, so it
                    // must come last.
                    for(int i=0;i<l_docstoreTables.length;i++) {

                        l_table=l_docstoreTables[i];
                        //LargeTables and XYF_SIZE_OFFSET_COMMITTED are not rebuilt here
                        if(!(l_table instanceof LargeTable) && !l_table.getName().equals("XYF_SIZE_OFFSET_COMMITTED")){
                            // Step ids embed the table's position in the array, for example
                            // D4.1.2_1_2 for the third table. getFilesTables must therefore return
                            // the same order across restarts, or a rerun would match recorded
                            // steps to the wrong tables.
                            l_step="D4.1.2_1_"+i;
                            // A step is recorded only after its method returns, so a step that
                            // throws is not marked and runs again on the next attempt.
                            if(!isStep(RESTART_TABLE,l_step,p_filesDBCon)){
                                stepRenameTable(p_filesDBCon,l_regStmt,l_table,p_dbInfo);
                                setStep(RESTART_TABLE,l_step,p_filesDBCon,Upgrade.PROCESS_TABLE,l_table.getName());
                            }

                            // The same 4.1.1 index array is walked twice, once to rename and once
                            // to recreate, so j gives the same index position in both sets of step
                            // ids.
                            Index[] l_indexes=l_table.getIndexes(4,1,1);
                            Index l_index;
                            for(int j=0;j<l_indexes.length;j++) {
                                l_index=l_indexes[j];

                                // Index step ids add the index position. Table 2, index 1 gives
                                // D4.1.2_2_2_1 here and D4.1.2_4_2_1 when the index is recreated
                                // below.
                                l_step="D4.1.2_2_"+i+"_"+j;
                                if(!isStep(RESTART_TABLE,l_step,p_filesDBCon)){
                                    stepRenameIndex(p_filesDBCon,l_regStmt,l_table,l_index);
                                    setStep(RESTART_TABLE,l_step,p_filesDBCon,Upgrade.PROCESS_INDEX,new String[]{l_table.getName(),l_index.getName()});
                                }
                            }

                            l_step="D4.1.2_3_"+i;
                            if(!isStep(RESTART_TABLE,l_step,p_filesDBCon)){
                                // The new table is created under the original name, which the
                                // rename above freed, using the handler's 4.1.1 create statement.
                                stepRecreateTable(p_filesDBCon,l_regStmt,l_tableHandler,l_table,p_dbInfo);
                                setStep(RESTART_TABLE,l_step,p_filesDBCon,Upgrade.PROCESS_TABLE,l_table.getName());
                            }

                            for(int j=0;j<l_indexes.length;j++) {
                                l_index=l_indexes[j];

                                l_step="D4.1.2_4_"+i+"_"+j;
                                if(!isStep(RESTART_TABLE,l_step,p_filesDBCon)){
                                    stepRecreateIndex(p_filesDBCon,l_regStmt,l_tableHandler,l_table,l_index);
                                    setStep(RESTART_TABLE,l_step,p_filesDBCon,Upgrade.PROCESS_INDEX,new String[]{l_table.getName(),l_index.getName()});
                                }
                            }

                            l_step="D4.1.2_5_"+i;
                            if(!isStep(RESTART_TABLE,l_step,p_filesDBCon)){
                                // Copies the 4.1.1 columns from the prefixed, renamed table into
                                // the fresh one. The renamed table is not dropped here.
                                stepRepopulateTable(p_filesDBCon,l_regStmt,l_table);
                                setStep(RESTART_TABLE,l_step,p_filesDBCon,Upgrade.PROCESS_TABLE,l_table.getName());
                            }
                        }
                    }

                    // The version is stamped only after every non-large table has passed all five
                    // steps. A restart at 4.1.1 therefore rechecks each step id and skips those
                    // already recorded.
                    VersionChanger.setCurrentVersion(4,1,2,p_filesDBCon);
                }

                if(isCurrentVersion(4,1,2,p_filesDBCon,p_dbInfo)){
                    VersionChanger.setCurrentVersion(4,1,3,p_filesDBCon);
                }


                // _______________________________________________________________________________

                if(isCurrentVersion(4,1,3,p_filesDBCon,p_dbInfo)){
                    VersionChanger.setCurrentVersion(4,1,4,p_filesDBCon);
                }

                if(isCurrentVersion(4,1,4,p_filesDBCon,p_dbInfo)){
                    //Escape PRINCIPAL_ID on XYF_PRINCIPAL_LOOKUPS

                    String l_colName=XYF_PRINCIPAL_LOOKUPS.PRINCIPAL_ID.getName();

                    l_step="D4.1.5_1";
                    if(!isStep(RESTART_TABLE,l_step,p_filesDBCon)){
                        // Each PRINCIPAL_ID is rewritten through string2HttpSafe one row at a
                        // time, keyed by INTERNAL_PRINCIPAL_ID. The D4.1.5_1 record keeps the
                        // rewrite from running a second time on a restart.
                        stepEscapeColumnWithPrimaryKey(p_filesDBCon,
                                                       l_regStmt,
                                                       XYF_PRINCIPAL_LOOKUPS.getInstance(),
                                                       XYF_PRINCIPAL_LOOKUPS.PRINCIPAL_ID,
                                                       XYF_PRINCIPAL_LOOKUPS.INTERNAL_PRINCIPAL_ID);

                        setStep(RESTART_TABLE,
                                l_step,
                                p_filesDBCon,Upgrade.PROCESS_COLUMN,
                                new String[]{"XYF_PRINCIPAL_LOOKUPS",l_colName});
                    }

                    VersionChanger.setCurrentVersion(4,1,5,p_filesDBCon);
                }

                if(isCurrentVersion(4,1,5,p_filesDBCon,p_dbInfo)){
                    //Escape VER_COMMENT on XYF_FILE_VERSIONS

                    String l_colName=XYF_FILE_VERSIONS.VER_COMMENT.getName();

                    l_step="D4.1.6_1";
                    if(!isStep(RESTART_TABLE,l_step,p_filesDBCon)){
                        // The same per-row escape as the step above, applied to VER_COMMENT and
                        // keyed by FILE_VERSION_ID.
                        stepEscapeColumnWithPrimaryKey(p_filesDBCon,l_regStmt,XYF_FILE_VERSIONS.getInstance(),XYF_FILE_VERSIONS.VER_COMMENT,XYF_FILE_VERSIONS.FILE_VERSION_ID);

                        setStep(RESTART_TABLE,
                                l_step,
                                p_filesDBCon,Upgrade.PROCESS_COLUMN,
                                new String[]{"XYF_FILE_VERSIONS",l_colName});
                    }

                    VersionChanger.setCurrentVersion(4,1,6,p_filesDBCon);
                }

                if(isCurrentVersion(4,1,6,p_filesDBCon,p_dbInfo)){
                    // Both namespace steps are recorded against XYF_NAMESPACES. The webui
                    // namespace is moved to -4 first, then the remaining legacy -1 custom
                    // properties are converted.
                    l_step="D4.1.7_1";
                    if(!isStep(RESTART_TABLE,l_step,p_filesDBCon)){
                        stepMakeWebuiNamespaceConstant(p_filesDBCon,l_regStmt);
                        setStep(RESTART_TABLE,l_step,p_filesDBCon,Upgrade.PROCESS_TABLE,"XYF_NAMESPACES");
                    }

                    l_step="D4.1.7_2";
                    if(!isStep(RESTART_TABLE,l_step,p_filesDBCon)){
                        stepConvertCustomPropNamespace(p_filesDBCon,l_regStmt);
                        setStep(RESTART_TABLE,l_step,p_filesDBCon,Upgrade.PROCESS_TABLE,"XYF_NAMESPACES");
                    }

                    VersionChanger.setCurrentVersion(4,1,7,p_filesDBCon);
                }

                if(isCurrentVersion(4,1,7,p_filesDBCon,p_dbInfo)){
                    VersionChanger.setCurrentVersion(4,1,8,p_filesDBCon);
                }

                if(isCurrentVersion(4,1,8,p_filesDBCon,p_dbInfo)){
                    //Drop the old U3 indexes and recreate index XYF_FILE_VERS_N1 on table XYF_FILE_VERSIONS
                    l_step="D4.1.9_1";
                    // Two spellings of the old U3 index name are dropped in turn.
                    // stepDropTableIndex ignores failures, so a name that does not exist is passed
                    // over.
                    String l_indexName="XYF_FILE_VERSIONS_U3";

                    if(!isStep(RESTART_TABLE,l_step,p_filesDBCon)){
                        stepDropTableIndex(p_filesDBCon,l_regStmt,"XYF_FILE_VERSIONS",l_indexName);
                        setStep(RESTART_TABLE,l_step,p_filesDBCon,Upgrade.PROCESS_INDEX,new String[]{"XYF_FILE_VERSIONS",l_indexName});
                    }


                    l_step="D4.1.9_2";
                    l_indexName="XYF_FILE_VERS_U3";
                    if(!isStep(RESTART_TABLE,l_step,p_filesDBCon)){
                        stepDropTableIndex(p_filesDBCon,l_regStmt,"XYF_FILE_VERSIONS",l_indexName);
                        setStep(RESTART_TABLE,l_step,p_filesDBCon,Upgrade.PROCESS_INDEX,new String[]{"XYF_FILE_VERSIONS",l_indexName});
                    }


                    // XYF_FILE_VERS_N1 is dropped and then created in two separate steps, so a
                    // restart that falls between them recreates the index without dropping it
                    // again.
                    l_step="D4.1.9_3";
                    SqlTable l_table=XYF_FILE_VERSIONS.getInstance();
                    Index l_index=XYF_FILE_VERSIONS.XYF_FILE_VERS_N1;

                    if(!isStep(RESTART_TABLE,l_step,p_filesDBCon)){
                        stepDropTableIndex(p_filesDBCon,l_regStmt,l_table.getName(),l_index.getName());
                        setStep(RESTART_TABLE,l_step,p_filesDBCon,Upgrade.PROCESS_INDEX,new String[]{l_table.getName(),l_index.getName()});
                    }


                    l_step="D4.1.9_4";
                    if(!isStep(RESTART_TABLE,l_step,p_filesDBCon)){
                        // The explicit 4.1.8 version asks the handler for the index definition at
                        // that level, instead of the 4.1.1 default used by the shorter overload.
                        stepRecreateIndex(p_filesDBCon,l_regStmt,l_tableHandler,l_table,l_index,4,1,8);
                        setStep(RESTART_TABLE,l_step,p_filesDBCon,Upgrade.PROCESS_INDEX,new String[]{l_table.getName(),l_index.getName()});
                    }

                    VersionChanger.setCurrentVersion(4,1,9,p_filesDBCon);
                }

                if(isCurrentVersion(4,1,9,p_filesDBCon,p_dbInfo)){

                    // Each pair holds the index name and then its table name. Only the index name
                    // reaches the executed DROP INDEX statement.
                    String[][] l_oldIndexes=new String[][]{
                                                {"XYF_BANDWIDTH_USAGE_U1","XYF_BANDWIDTH_USAGE"},
                                                {"XYF_CACHED_PRINCIPALS_U1","XYF_CACHED_PRINCIPALS"},
                                                {"XYF_DELETE_HISTORY_N1","XYF_DELETE_HISTORY"},
                                                {"XYF_DELETE_HISTORY_U1","XYF_DELETE_HISTORY"},
                                                {"XYF_FILE_PROPERTIES_U1","XYF_FILE_PROPERTIES"},
                                                {"XYF_FILE_VERSIONS_U1","XYF_FILE_VERSIONS"},
                                                {"XYF_FILE_VERSIONS_U2","XYF_FILE_VERSIONS"},
                                                {"XYF_PRINCIPAL_LOOKUPS_U1","XYF_PRINCIPAL_LOOKUPS"},
                                                {"XYF_PRINCIPAL_LOOKUPS_U2","XYF_PRINCIPAL_LOOKUPS"},
                                                {"XYF_PROPERTY_NAMESPACES_U1","XYF_PROPERTY_NAMESPACES"},
                                                {"XYF_SUBSCRIPTIONS_N1","XYF_SUBSCRIPTIONS"}
                                            };


                    for(int i=0;i<l_oldIndexes.length;i++) {
                        // The position in l_oldIndexes becomes the step suffix, so inserting a
                        // pair in the middle of the array would shift the ids of all later drops
                        // on a restarted run.
                        l_step="D4.1.10_1_"+i;
                        String l_indexName=l_oldIndexes[i][0];
                        String l_tableName=l_oldIndexes[i][1];

                        if(!isStep(RESTART_TABLE,l_step,p_filesDBCon)){
                            stepDropTableIndex(p_filesDBCon,l_regStmt,l_tableName,l_indexName);
                            setStep(RESTART_TABLE,l_step,p_filesDBCon,Upgrade.PROCESS_INDEX,new String[]{l_tableName,l_indexName});
                        }
                    }

                    // The 4.1.10 table list is used here, and only its LargeTable entries are
                    // touched. These are the same kind of tables that the 4.1.2 rebuild passed
                    // over.
                    SqlTable[] l_docstoreTables2=((DocstoreInstaller)((DatabaseInfoImpl)p_dbInfo).getInstaller()).getFilesTables(4,1,10);

                    //Loop thru LargeTables and Drop/Recreate indexes
                    for(int i=0;i<l_docstoreTables2.length;i++) {
                        SqlTable l_table=l_docstoreTables2[i];

                        if(l_table instanceof LargeTable){
                            // getIndexes is called with no version here, while the recreate call
                            // below asks the handler for the 4.1.10 statement of each index.
                            Index[] l_indexes=l_table.getIndexes();
                            for(int j=0;j<l_indexes.length;j++){

                                Index l_index=l_indexes[j];

                                // Dropping and recreating one index are separate steps,
                                // D4.1.10_2_i_j and D4.1.10_3_i_j, recorded as DROP_INDEX and
                                // CREATE_INDEX, so a restart after the drop goes straight to the
                                // create.
                                l_step="D4.1.10_2_"+i+"_"+j;
                                if(!isStep(RESTART_TABLE,l_step,p_filesDBCon)){
                                    stepDropTableIndex(p_filesDBCon,l_regStmt,l_table.getName(),l_index.getName());
                                    setStep(RESTART_TABLE,l_step,p_filesDBCon,Upgrade.DROP_INDEX,new String[]{l_table.getName(),l_index.getName()});
                                }



                                l_step="D4.1.10_3_"+i+"_"+j;
                                if(!isStep(RESTART_TABLE,l_step,p_filesDBCon)){
                                    stepRecreateIndex(p_filesDBCon,l_regStmt,l_tableHandler,l_table,l_index,4,1,10);
                                    setStep(RESTART_TABLE,l_step,p_filesDBCon,Upgrade.CREATE_INDEX,new String[]{l_table.getName(),l_index.getName()});
                                }
                            }
                        }
                    }

                    VersionChanger.setCurrentVersion(4,1,10,p_filesDBCon);
                }

                if(isCurrentVersion(4,1,10,p_filesDBCon,p_dbInfo)){
                    l_step="D4.1.11_1";
                    if(!isStep(RESTART_TABLE,l_step,p_filesDBCon)){
                        // The global connection is passed because getStorageLocation resolves each
                        // blob's storage location id to a directory through it.
                        stepCreateZeroLengthFile(p_filesDBCon,l_pstmt,l_rset,p_bridelinDBCon);
                        setStep(RESTART_TABLE,l_step,p_filesDBCon,Upgrade.PROCESS_TABLE,"XYF_BLOBS");
                    }

                    VersionChanger.setCurrentVersion(4,1,11,p_filesDBCon);
                }

                if(isCurrentVersion(4,1,11,p_filesDBCon,p_dbInfo)){
                    l_step="D4.1.12_1";
                        if(!isStep(RESTART_TABLE,l_step,p_filesDBCon)){
                        // Empty in this class. The step id is still recorded, so an overriding
                        // subclass runs this step only once.
                        stepCreateTempSearchTable(p_filesDBCon,l_regStmt,l_rset,p_bridelinDBCon);
                        setStep(RESTART_TABLE,l_step,p_filesDBCon,Upgrade.MISC_UPGRADE_STEP,"Create Temp Search Table");
                    }

                    VersionChanger.setCurrentVersion(4,1,12,p_filesDBCon);
                }

                if(isCurrentVersion(4,1,12,p_filesDBCon,p_dbInfo)){
                    l_step="D4.1.13_1";
                    if(!isStep(RESTART_TABLE,l_step,p_filesDBCon)){
                        // Empty in this class as well. Once recorded, D4.1.13_1 keeps an
                        // overriding subclass from running the step again.
                        stepAddVolatileToDB2(p_filesDBCon);
                        setStep(RESTART_TABLE,l_step,p_filesDBCon,Upgrade.MISC_UPGRADE_STEP,"Add Volatile To DB2");
                    }

                    VersionChanger.setCurrentVersion(4,1,13,p_filesDBCon);
                }

                // _______________________________________________________________________________

                if(isCurrentVersion(4,1,13,p_filesDBCon,p_dbInfo)){
                   VersionChanger.setCurrentVersion(4,1,14,p_filesDBCon);
                }

                // _______________________________________________________________________________

                if(isCurrentVersion(4,1,14,p_filesDBCon,p_dbInfo)){
                   VersionChanger.setCurrentVersion(4,1,15,p_filesDBCon);
                }

                if(isCurrentVersion(4,1,15,p_filesDBCon,p_dbInfo)){
                   VersionChanger.setCurrentVersion(4,1,16,p_filesDBCon);
                }

                if(isCurrentVersion(4,1,16,p_filesDBCon,p_dbInfo)){
                   VersionChanger.setCurrentVersion(4,1,17,p_filesDBCon);
                }

                if(isCurrentVersion(4,1,17,p_filesDBCon,p_dbInfo)){
                    l_step="D4.1.18_1";
                    if(!isStep(RESTART_TABLE,l_step,p_filesDBCon)){
                        // Empty in this class. It is recorded under D4.1.18_1 like the other
                        // hooks.
                        stepFixCaselessPaths(p_filesDBCon);
                        setStep(RESTART_TABLE,l_step,p_filesDBCon,Upgrade.MISC_UPGRADE_STEP,"Fix caseless paths on MSSQL");
                    }

                   VersionChanger.setCurrentVersion(4,1,18,p_filesDBCon);
                }

                if(isCurrentVersion(4,1,18,p_filesDBCon,p_dbInfo)){
                    l_step="D4.1.19_1";
                    if(!isStep(RESTART_TABLE,l_step,p_filesDBCon)){
                        // The new table and, in the next step, its indexes are built from the
                        // 4.1.19 definitions.
                        stepAddSizeOffsetCommittedTable(p_filesDBCon,l_regStmt,l_tableHandler,XYF_SIZE_OFFSET_COMMITTED.getInstance(),4,1,19);
                        setStep(RESTART_TABLE,l_step,p_filesDBCon,Upgrade.CREATE_TABLE,"XYF_SIZE_OFFSET_COMMITTED");
                    }

                    l_step="D4.1.19_2";
                    if(!isStep(RESTART_TABLE,l_step,p_filesDBCon)){
                        // The step id is passed in so that each index gets its own sub-step
                        // (D4.1.19_2_0, D4.1.19_2_1, and so on). D4.1.19_2 itself is recorded only
                        // after every index exists.
                        stepAddSizeOffsetCommittedIndexes(p_filesDBCon,l_regStmt,l_tableHandler,XYF_SIZE_OFFSET_COMMITTED.getInstance(),4,1,19,l_step);
                        setStep(RESTART_TABLE,l_step,p_filesDBCon,Upgrade.PROCESS_TABLE,"XYF_SIZE_OFFSET_COMMITTED");
                    }

                    l_step="D4.1.19_3";
                    if(!isStep(RESTART_TABLE,l_step,p_filesDBCon)){
                        stepAddVolatileToSizeOffsetCommitted(p_filesDBCon);
                        setStep(RESTART_TABLE,l_step,p_filesDBCon,Upgrade.PROCESS_TABLE,"XYF_SIZE_OFFSET_COMMITTED");
                    }


                    //!!!Do last!!!
                    l_step="D4.1.19_4";
                    if(!isStep(RESTART_TABLE,l_step,p_filesDBCon)){
                        // Runs after the table, its indexes and the volatile hook, so rows go into
                        // a complete table. It commits the global connection itself after moving
                        // the sequence.
                        stepPopulateSizeOffsetCommitted(p_filesDBCon,p_bridelinDBCon);
                        setStep(RESTART_TABLE,l_step,p_filesDBCon,Upgrade.PROCESS_TABLE,"XYF_SIZE_OFFSET_COMMITTED");
                    }

                    VersionChanger.setCurrentVersion(4,1,19,p_filesDBCon);
                }

                if(isCurrentVersion(4,1,19,p_filesDBCon,p_dbInfo)){
                    l_step="D4.1.20_1";
                    if(!isStep(RESTART_TABLE,l_step,p_filesDBCon)){
                        stepRenameDatabaseStoredProcedures(p_filesDBCon,l_regStmt,p_dbInfo);
                        setStep(RESTART_TABLE,l_step,p_filesDBCon,Upgrade.MISC_UPGRADE_STEP,"Process Database Stored Procedures on MSSQL");
                    }

                    VersionChanger.setCurrentVersion(4,1,20,p_filesDBCon);
                }

                if(isCurrentVersion(4,1,20,p_filesDBCon,p_dbInfo)){

                    l_step="D4.1.21_1";
                    if(!isStep(RESTART_TABLE,l_step,p_filesDBCon)){
                        // Rewrites each non-empty VER_COMMENT through string2HttpSafe, keyed by
                        // FILE_ID and FILE_VERSION_ID.
                        stepUpgradeXYFFileVersions(p_filesDBCon,l_pstmt,l_rset);
                        setStep(RESTART_TABLE,l_step,p_filesDBCon,Upgrade.PROCESS_TABLE,"XYF_FILE_VERSIONS");
                    }

                    VersionChanger.setCurrentVersion(4,1,21,p_filesDBCon);
                }

                if(isCurrentVersion(4,1,21,p_filesDBCon,p_dbInfo)){
                   VersionChanger.setCurrentVersion(4,1,22,p_filesDBCon);
                }

                if(isCurrentVersion(4,1,22,p_filesDBCon,p_dbInfo)){
                   VersionChanger.setCurrentVersion(4,1,23,p_filesDBCon);
                }

                //this one always fires last, regardless of the upgrade path
                postupgradehook(p_filesDBCon,l_pstmt,l_regStmt,l_rset,p_bridelinDBCon,p_dbInfo);
            }
            finally{
                // Closes the result set, the shared statement and the prepared statement even when
                // a step throws. Each is checked for null first.
                if(l_rset!=null){
                    l_rset.close();
                    l_rset=null;
                }
                if(l_regStmt!=null){
                    l_regStmt.close();
                    l_regStmt=null;
                }
                if(l_pstmt!=null){
                    l_pstmt.close();
                    l_pstmt=null;
                }
            }
        }
        catch(SQLException l_se){
            // The stack trace is printed before wrapping, so the SQL error appears on standard
            // error even if a caller drops the InstallModelException.
            l_se.printStackTrace();
            throw new InstallModelException("DocstoreUpgradeFrom40To41:393",l_se);
        }
    }

    /**
     * This upgrade supplies no UpgradeStep objects. Its steps run inside upgrade and are tracked
     * through the restart table.
     */
    public UpgradeStep[] getUpgradeSteps(){
        return null;
    }

    /**
     * Returns the same V400_UPGRADE_RESTART name that every isStep and setStep call in this class
     * uses.
     */
    public String getRestartTableName(){
        return RESTART_TABLE;
    }

    /**
     * Together with getUpgradeMinorVersion, this reports the target of this upgrade as 4.1.
     */
    public int getUpgradeMajorVersion(){
        return 4;
    }

    public int getUpgradeMinorVersion(){
        return 1;
    }

    /**
     * These property names and prefixes are excluded by bindCustomPropWhere when legacy namespace
     * ids are converted. All of them except LAST_SEARCH_PROPERTY_NAME are matched as prefixes.
     */
    protected static final String SHARE_FROM_PROPERTY_NAME="sharefroms";
    protected static final String LAST_SEARCH_PROPERTY_NAME="lastsearch";
    protected static final String BOOKMARKED_SEARCHES_NAME_PREFIX="xy_search_";
    protected static final String SORT_ORDER_PROPERTY="sort";
    protected static final String PORTAL_DIRECTORY_PROPERTY_NAME="selectedPortalDirectory";
    /**
     * step10 creates this table by its literal name, so this constant and that statement must stay
     * identical.
     */
    protected static final String RESTART_TABLE="V400_UPGRADE_RESTART";
    /**
     * This prefix is handed to truncateTableName and truncateIndexName to build the name that a
     * table or index is renamed to before it is rebuilt.
     */
    protected static final String VERSION_PREFIX_400="V400_";

    /**
     * Step Id:  10
     * <br>
     * This method creates a table to actually store Restart information
     *
     */
    protected void step10(Statement p_regStmt,Connection p_filesDBCon) throws SQLException{
        try{
            // The single STEP column holds the recorded step ids. Committing at once keeps the
            // table even if a later step fails and rolls back.
            p_regStmt.execute("CREATE TABLE V400_UPGRADE_RESTART (STEP TEXT)");
            p_filesDBCon.commit();
        }
        catch(SQLException l_se){
            //The table may already exist; roll back and carry on
            p_filesDBCon.rollback();
        }
    }


    /**
     * Step Id: 2 (D4.1.2_1)
     * <br>
     * This method will rename a table from the supplied table object.<p>
     * You should ONLY call this in preparation to recreate the table!
     */
    protected void stepRenameTable(Connection p_filesDBCon,Statement p_regStmt,SqlTable p_table,DocstoreInfo p_dbInfo, String p_versionPrefix) throws SQLException, NoValueException{
        // This overload only forwards to the prefix-based rename. The DocstoreInfo plays no part
        // in the statement.
        stepRenameTable(p_filesDBCon,p_regStmt,p_table,p_versionPrefix);
    }

    protected void stepRenameTable(Connection p_filesDBCon,Statement p_regStmt,SqlTable p_table,DocstoreInfo p_dbInfo) throws NoValueException, SQLException{
        stepRenameTable(p_filesDBCon,p_regStmt,p_table,p_dbInfo,VERSION_PREFIX_400);
    }

    protected void stepRenameTable(Connection p_filesDBCon,Statement p_regStmt,SqlTable p_table, String p_versionPrefix) throws SQLException{
        String l_tableName=p_table.getName();
        // The table is renamed to the truncateTableName result for its name and the prefix, which
        // frees the original name for stepRecreateTable. stepRepopulateTable later reads from the
        // same derived name, so both must be given the same prefix.
        p_regStmt.execute("ALTER TABLE "+l_tableName+" RENAME TO "+truncateTableName(l_tableName,p_versionPrefix));
    }


    /**
     * Step Id: 2 (D4.1.2_2)
     */

    protected void stepRenameIndex(Connection p_filesDBCon,Statement p_regStmt,SqlTable p_table,Index p_index) throws SQLException{
        stepRenameIndex(p_filesDBCon,p_regStmt,p_table,p_index,VERSION_PREFIX_400);
    }

    protected void stepRenameIndex(Connection p_filesDBCon,Statement p_regStmt,SqlTable p_table,Index p_index, String p_versionPrefix) throws SQLException{
        try{
            String l_formerName=p_index.getName();
            p_regStmt.execute("ALTER TABLE "+l_formerName+" RENAME TO "+truncateIndexName(l_formerName,p_versionPrefix));
        }
        catch(SQLException l_sqe){
            // A failed rename is not reported. The transaction is rolled back, a failing rollback
            // is also ignored, and the caller then records the step as done.
            try{
                p_filesDBCon.rollback();
            }
            catch(SQLException l_sqe2){}
        }
    }


    /**
     * Step Id: 2 (D4.1.2_3)
     * <br>
     * Recreates the table with the create statement from the table handler.<p>
     */
    protected void stepRecreateTable(Connection p_filesDBCon,Statement p_regStmt,TableHandler p_tableHandler,SqlTable p_table,DocstoreInfo p_dbInfo) throws SQLException, NoValueException{
        stepRecreateTable(p_filesDBCon,p_regStmt,p_tableHandler,p_table,p_dbInfo,4,1,1);
    }

    protected void stepRecreateTable(Connection p_filesDBCon,Statement p_regStmt,TableHandler p_tableHandler,SqlTable p_table,DocstoreInfo p_dbInfo,int p_major,int p_minor,int p_patch) throws SQLException{
        // Whatever the handler builds for the given version is executed as it is. The
        // five-argument overload fixes the version at 4.1.1.
        p_regStmt.execute(p_tableHandler.getCreateStatement(p_table,p_major,p_minor,p_patch));
    }

    /**
     * Step Id: 2 (D4.1.2_4)
     * <br>
     * Recreates the index with the create statement from the table handler.<p>
     */
    protected void stepRecreateIndex(Connection p_filesDBCon,Statement p_regStmt,TableHandler p_tableHandler,SqlTable p_table, Index p_index) throws SQLException{
        stepRecreateIndex(p_filesDBCon,p_regStmt,p_tableHandler,p_table,p_index,4,1,1);
    }

    protected void stepRecreateIndex(Connection p_filesDBCon,Statement p_regStmt,TableHandler p_tableHandler,SqlTable p_table, Index p_index,int p_major,int p_minor,int p_patch) throws SQLException{
        // Executes the handler's CREATE INDEX text for the given version. The shorter overload
        // fixes the version at 4.1.1.
        p_regStmt.execute(p_tableHandler.getCreateIndexStatement(p_index,p_table,p_major,p_minor,p_patch));
    }

    /**
     * Step Id: 2 (D4.1.2_5)
     * <br>
     * Copies the 4.1.1 columns from the former renamed table into the recreated table
     */
    protected void stepRepopulateTable(Connection p_filesDBCon,Statement p_regStmt,SqlTable p_table) throws SQLException{
        stepRepopulateTable(p_filesDBCon,p_regStmt,p_table,VERSION_PREFIX_400);
    }

    protected void stepRepopulateTable(Connection p_filesDBCon,Statement p_regStmt,SqlTable p_table,String p_versionPrefix) throws SQLException{
        // Builds INSERT INTO T (A,B) SELECT A,B FROM followed by the truncated name. The same list
        // appears on both sides, so the columns line up by position.
        StringBuffer l_sql=new StringBuffer("INSERT INTO ");
        l_sql.append(p_table.getName());
        l_sql.append(" (");
        StringBuffer l_columnList=new StringBuffer();
        // The column list is fixed at 4.1.1, matching the version the table was recreated with in
        // the 4.1.2 block.
        Column[] l_columns=p_table.getColumns(4,1,1);
        for(int i=0;i<l_columns.length;i++){
            l_columnList.append(l_columns[i].getName());
            // A comma is added only between names, so a single column A gives just A. An empty
            // array would give an empty list on both sides.
            if(i+1<l_columns.length) l_columnList.append(",");
        }
        l_sql.append(l_columnList.toString());
        l_sql.append(") SELECT ");
        l_sql.append(l_columnList.toString());
        l_sql.append(" FROM ");
        l_sql.append(truncateTableName(p_table.getName(),p_versionPrefix));
        p_regStmt.execute(l_sql.toString());
    }


    /**
     * Escapes every distinct value of the given string column.
     */
    protected void stepEscapeColumnValue(Connection p_filesDBCon,Statement p_regStmt,SqlTable p_table,Column p_column) throws SQLException{
        // Rows are updated by value rather than by key: all rows sharing one distinct value get
        // its escaped form in a single UPDATE. For a column that is not a StringColumn, the values
        // are read but nothing changes.
        ResultSet l_rset=p_regStmt.executeQuery("SELECT DISTINCT("+p_column.getName()+") FROM "+p_table.getName());
        PreparedStatement l_stmt=p_filesDBCon.prepareStatement("UPDATE "+p_table.getName()+" SET "+p_column.getName()+" = ? WHERE "+p_column.getName()+" = ? ");
        try{
        while(l_rset.next()){

            if(p_column instanceof StringColumn){
                String l_columnValue=l_rset.getString(1);
                // When the escaped form equals the original, the UPDATE writes the same value back
                // and changes nothing.
                l_stmt.setString(1,InstallerUtil.string2HttpSafe(l_columnValue));
                l_stmt.setString(2,l_columnValue);
                l_stmt.execute();
            }
        }
        }
        finally{
            l_stmt.close();
        }
    }

    /**
     * Unlike stepEscapeColumnValue, this updates each row by its key. The key is read with getInt
     * and bound with setInt, so the key column must hold integer values.
     */
    protected void stepEscapeColumnWithPrimaryKey(Connection p_filesDBCon, Statement p_regStmt, SqlTable p_table, Column p_column, Column p_primaryColumn) throws SQLException{
        ResultSet l_rset=p_regStmt.executeQuery("SELECT "+p_primaryColumn.getName()+", "+p_column.getName()+" FROM "+p_table.getName());
        PreparedStatement l_stmt=p_filesDBCon.prepareStatement("UPDATE "+p_table.getName()+" SET "+p_column.getName()+" = ? WHERE "+p_primaryColumn.getName()+" = ? ");
        try{
        while(l_rset.next()){

            if(p_column instanceof StringColumn){
                int l_primaryColumnValue=l_rset.getInt(1);
                String l_columnValue=l_rset.getString(2);
                l_stmt.setString(1,InstallerUtil.string2HttpSafe(l_columnValue));
                l_stmt.setInt(2,l_primaryColumnValue);
                l_stmt.execute();
            }
        }
        }
        finally{
            l_stmt.close();
        }
    }

    /**
     * Moves the file properties of the webui custom namespace to the constant
     * namespace id -4 and deletes that namespace from XYF_NAMESPACES.
     */
    protected void stepMakeWebuiNamespaceConstant(Connection p_db,Statement p_stmt) throws SQLException {
        PreparedStatement l_ps=null;
        ResultSet l_rs=null;
        try {
            // Look up the webui custom namespace
            l_ps=p_db.prepareStatement("SELECT NAMESPACE_ID "+
                                      "FROM XYF_NAMESPACES "+
                                      "WHERE NAMESPACE_NAME = ? ");
            // The namespace name is matched in its escaped form, as getWebuiCustomNamespaceName
            // produces it.
            l_ps.setString(1,getWebuiCustomNamespaceName());
            l_rs=l_ps.executeQuery();
            // If no namespace row matches, the method changes nothing and returns.
            if(l_rs.next()) {
                // Only the first matching NAMESPACE_ID is used.
                int l_id=l_rs.getInt(1);

                // Closed here so that l_ps and l_rs can be reused for the next statements. The
                // finally block closes whatever l_ps and l_rs last hold.
                l_rs.close();
                l_ps.close();

                //
                // First we have to fix the namespace in XYF_FILE_PROPERTIES
                //
                l_ps=p_db.prepareStatement("UPDATE XYF_FILE_PROPERTIES "+
                                          "SET PROPERTY_NAMESPACE_ID = ? "+
                                          " WHERE PROPERTY_NAMESPACE_ID = ? ");
                // Properties are moved off the old id before the namespace is deleted, so no
                // XYF_FILE_PROPERTIES row still points at the removed id.
                l_ps.setInt(1,-4);
                l_ps.setInt(2,l_id);
                l_ps.executeUpdate();
                l_ps.close();

                //
                // Now we can delete the namespace.
                //
                l_ps=p_db.prepareStatement("DELETE FROM XYF_NAMESPACES "+
                                          "WHERE NAMESPACE_ID = ? ");
                l_ps.setInt(1,l_id);
                l_ps.executeUpdate();
            }
        } finally  {
            if(l_rs!=null) l_rs.close();
            if(l_ps!=null) l_ps.close();
        }
    }

    /**
     * The custom namespace URI goes through string2HttpSafe so that the lookup compares against
     * the escaped text the database holds.
     */
    protected String getWebuiCustomNamespaceName() {
        // This string is stored escaped in the database.
        return InstallerUtil.string2HttpSafe("http://www.bridelin.com/namespaces/custom/");
    }

    /**
     * Converts all default custom property namespace ids from legacy -1 to new -4
     */
    protected void stepConvertCustomPropNamespace(Connection p_db, Statement p_regStmt) throws SQLException {
        PreparedStatement l_ps=null;
        ResultSet l_rs=null;
        try {
            // Check to see if we need to convert; if so, convert.
            l_ps=bindCustomPropWhere(p_db,"SELECT PROPERTY_NAME FROM XYF_FILE_PROPERTIES ");
            l_rs=l_ps.executeQuery();
            if(l_rs.next()) {
                l_rs.close();
                l_ps.close();
                // Every matching row is set to -4 in one statement.
                l_ps=bindCustomPropWhere(p_db,"UPDATE XYF_FILE_PROPERTIES SET PROPERTY_NAMESPACE_ID = -4");
                l_ps.executeUpdate();
            }
        } finally  {
            if(l_rs!=null) l_rs.close();
            if(l_ps!=null) l_ps.close();
        }
    }


    protected PreparedStatement bindCustomPropWhere(Connection p_db,String p_stmt) throws SQLException {
        // The caller's statement must end where the WHERE clause can follow. Six placeholders are
        // bound: the namespace id, then five property-name patterns.
        PreparedStatement l_ps=p_db.prepareStatement(p_stmt+" WHERE PROPERTY_NAMESPACE_ID = ? AND "+
                                                     "PROPERTY_NAME NOT LIKE ? AND "+
                                                     "PROPERTY_NAME <> ? AND "+
                                                     "PROPERTY_NAME NOT LIKE ? AND "+
                                                     "PROPERTY_NAME NOT LIKE ? AND "+
                                                     "PROPERTY_NAME NOT LIKE ? ");

        // Legacy namespace id, excluding the built-in property names
        l_ps.setInt(1,-1);
        // For example, the pattern sharefroms% excludes sharefroms and any name that starts with
        // it. lastsearch is compared with <>, so it is excluded only on an exact match.
        l_ps.setString(2,SHARE_FROM_PROPERTY_NAME+"%");
        l_ps.setString(3,LAST_SEARCH_PROPERTY_NAME);
        l_ps.setString(4,BOOKMARKED_SEARCHES_NAME_PREFIX+"%");
        l_ps.setString(5,SORT_ORDER_PROPERTY+"%");
        l_ps.setString(6,PORTAL_DIRECTORY_PROPERTY_NAME+"%");
        return l_ps;
    }

    /**
     * Drops the given index, ignoring failures.
     */
    protected void stepDropTableIndex(Connection p_filesDBCon,Statement p_regStmt,String p_tableName,String p_indexName) throws SQLException{
        // The table name is not part of the SQL. Only DROP INDEX and the index name are executed,
        // through doProtectedDrop.
        doProtectedDrop(p_regStmt,p_filesDBCon,"DROP INDEX "+p_indexName);
    }

    /**
     * Executes the drop statement without throwing exceptions; on failure the
     * transaction is rolled back.
     */
    protected void doProtectedDrop(Statement p_regStmt,Connection p_filesDBCon,String p_dropSql){
        try {
            // The object being dropped may not exist, so any failure here is swallowed and the
            // caller records the step as done.
            p_regStmt.execute(p_dropSql);
        } catch(SQLException l_sqe) {
            // The object being dropped may not exist, so failures are ignored.
            try{
                // The rollback discards all uncommitted work on the files connection, not only the
                // failed drop.
                p_filesDBCon.rollback();
            }
            catch(SQLException l_sqe2){}
        }
    }

    /**
     * Step Id: 11 (D4.1.11_1)
     * <br>
     * Create a zero-lengthed file for any records found in blob with a blobsize of 0
     */
    protected void stepCreateZeroLengthFile(Connection p_filesDBCon, PreparedStatement p_pstmt, ResultSet p_rset, Connection p_bridelinDBCon) throws InstallModelException,SQLException{
        //The select statement of all blobs that have a blobsize of zero bytes
        //Only parses storagelocationid and filename from blob
        String l_sql="SELECT STORAGE_LOCATION, STORAGE_FILENAME ";
                     // Only blob rows of size zero are read. They supply the storage location id
                     // and the file name used to build each path.
                     l_sql+="  FROM XYF_BLOBS ";
                     l_sql+=" WHERE BLOB_SIZE = 0 ";

        p_pstmt=p_filesDBCon.prepareStatement(l_sql);
        p_rset=p_pstmt.executeQuery();
        File l_file=null;

        try{
            while(p_rset.next()){
                int l_storageLocationId=p_rset.getInt(1);
                String l_storageFileName=p_rset.getString(2);

                // Each row costs one lookup query on the global connection.
                String l_storageLocation=getStorageLocation(p_bridelinDBCon,l_storageLocationId);

                // A location id with no XY_STORAGE_LOCATIONS row gives null, and that blob is
                // skipped. The path is plain string concatenation, so a separator must already be
                // in one of the two parts; for example, /store/ and d1/f.bin give /store/d1/f.bin.
                if(l_storageLocation!=null){
                    l_file=new File(l_storageLocation+l_storageFileName);

                    //createNewFile() will fail if there is a sub directory inthe path that does not exist
                    File l_dateDir=l_file.getParentFile();
                    // A missing parent directory is created together with its ancestors. If mkdirs
                    // fails, the step stops with InstallModelException and is not recorded.
                    if(!l_dateDir.exists()){
                        boolean l_created=l_dateDir.mkdirs();
                        if(!l_created){
                            throw new InstallModelException("DocstoreUpgradeFrom40To41:668","Failed to create directory: "+l_dateDir.getAbsolutePath());
                        }
                    }

                    // Existing files are left untouched, so a rerun only creates the files that
                    // are still absent.
                    if(!l_file.exists()){
                        l_file.createNewFile();
                    }
                }
            }
        }
        catch(IOException l_ioe){
           // An IOException from createNewFile is wrapped as InstallModelException. The finally
           // block still closes the query.
           throw new InstallModelException("DocstoreUpgradeFrom40To41:689",l_ioe);
        }
        finally{
            if(p_rset!=null){
                p_rset.close();
                p_rset=null;
            }
            if(p_pstmt!=null){
                p_pstmt.close();
                p_pstmt=null;
            }
        }
    }

    /**
     * Step Id: 11 (D4.1.12_1)
     * <br>
     * Hook to create the temp search table; does nothing in this class.
     */
    protected void stepCreateTempSearchTable(Connection p_filesDBCon, Statement p_regStmt, ResultSet p_rset, Connection p_bridelinDBCon) throws InstallModelException,SQLException{
    }

    /**
     * Step Id: 12 (D4.1.13_1)
     * <br>
     * Hook to add the volatile flag on DB2; does nothing in this class.
     */
    protected void stepAddVolatileToDB2(Connection p_filesDBCon) throws SQLException{
    }

    /**
     * Step Id: NIX (D4.1.18_1)
     * <br>
     * Hook to fix caseless paths on MSSQL; does nothing in this class.
     */
    protected void stepFixCaselessPaths(Connection p_filesDBCon) throws SQLException{
    }


   /**
    * Step Id: 19 (D4.1.19_1)
    * <br/>Add the XYF_SIZE_OFFSET_COMMITTED table
    */
    protected void stepAddSizeOffsetCommittedTable(Connection p_filesDBCon,Statement p_regStmt,TableHandler p_tableHandler,SqlTable p_table,int p_major,int p_minor,int p_patch) throws SQLException{
        // Creates the table from the handler's statement for the given version, which is 4.1.19
        // when called from the chain.
        p_regStmt.execute(p_tableHandler.getCreateStatement(p_table,p_major,p_minor,p_patch));
    }


    /**
     * Step Id: 19 (D4.1.19_2)
     * <br>
     * Creates each index of the table, recording a restart step per index.<p>
     */
    protected void stepAddSizeOffsetCommittedIndexes(Connection p_filesDBCon,Statement p_regStmt,TableHandler p_tableHandler,SqlTable p_table,int p_major,int p_minor,int p_patch, String p_step) throws SQLException{
        // Each index is created at the given version. The caller's step id gets the index position
        // added, so D4.1.19_2 with two indexes records D4.1.19_2_0 and D4.1.19_2_1.
        Index[] l_indexes=p_table.getIndexes(p_major,p_minor,p_patch);

        for(int i=0;i<l_indexes.length;i++) {
            String l_step=p_step+"_"+i;
            if(!isStep(RESTART_TABLE,l_step,p_filesDBCon)){
                String l_create=p_tableHandler.getCreateIndexStatement(l_indexes[i],p_table,p_major,p_minor,p_patch);
                p_regStmt.execute(l_create);
                // Each index is recorded as soon as it exists, so a restart creates only the
                // indexes still missing.
                setStep(RESTART_TABLE,l_step,p_filesDBCon,Upgrade.CREATE_INDEX,new String[]{p_table.getName(),l_indexes[i].getName()});
            }
        }
    }


    /**
     * Step Id: 19 (D4.1.19_3)
     * <br/>
     * Hook to add the VOLATILE flag to XYF_SIZE_OFFSET_COMMITTED; does nothing in this class.
     */
    protected void stepAddVolatileToSizeOffsetCommitted(Connection p_filesDBCon) throws SQLException{
    }


    /**
     * Step Id: 19 (D4.1.19_4)
     * <br/>
     * Copies the used rows of XYF_SIZE_OFFSET into XYF_SIZE_OFFSET_COMMITTED with
     * new offset ids taken from the xyf_size_offset sequence, and advances the sequence.
     *
     */
    protected void stepPopulateSizeOffsetCommitted(Connection p_filesDBCon,Connection p_bridelinDBCon) throws SQLException{
        // The sequence row is read and written through p_bridelinDBCon, while the offset rows live
        // on p_filesDBCon.
        String l_bridelinSelectSql = "SELECT NEXT_VALUE ";
                     l_bridelinSelectSql+= "FROM XY_SEQUENCES ";
                     l_bridelinSelectSql+= "WHERE SEQUENCE_NAME = 'xyf_size_offset' ";

        String l_selectSql = "SELECT OFFSET_ID, FILE_ID, FILE_SIZE ";
                     l_selectSql+= "FROM XYF_SIZE_OFFSET ";
                     // Rows whose USED_FLAG is 'N' are skipped. Rows with a NULL flag are skipped
                     // too, because != against NULL is not true in SQL.
                     l_selectSql+= "WHERE USED_FLAG != 'N' ";

        String l_insertSql = "INSERT INTO XYF_SIZE_OFFSET_COMMITTED (OFFSET_ID, FILE_ID, FILE_SIZE) VALUES (?,?,?) ";

        String l_updateSql = "UPDATE XYF_SIZE_OFFSET SET OFFSET_ID = ? WHERE OFFSET_ID = ? AND FILE_ID = ? ";

        String l_bridelinUpdateSql = "UPDATE XY_SEQUENCES ";
                     l_bridelinUpdateSql+= "   SET NEXT_VALUE = ? ";
                     l_bridelinUpdateSql+= " WHERE SEQUENCE_NAME = 'xyf_size_offset' ";
                     l_bridelinUpdateSql+= "   AND NEXT_VALUE < ? ";

        PreparedStatement l_bridelinSelectPstmt=null;
        PreparedStatement l_selectPstmt=null;
        PreparedStatement l_insertPstmt=null;
        PreparedStatement l_updatePstmt=null;
        PreparedStatement l_bridelinUpdatePstmt=null;

        ResultSet l_rset=null;
        // This starting value is always replaced by the NEXT_VALUE read below before it is used.
        int l_sequence=1;

        try{
         //Offset ids continue from the current value of the xyf_size_offset sequence
          l_bridelinSelectPstmt = p_bridelinDBCon.prepareStatement(l_bridelinSelectSql);
          l_selectPstmt = p_filesDBCon.prepareStatement(l_selectSql);
          l_insertPstmt = p_filesDBCon.prepareStatement(l_insertSql);
          l_updatePstmt = p_filesDBCon.prepareStatement(l_updateSql);
          l_bridelinUpdatePstmt = p_bridelinDBCon.prepareStatement(l_bridelinUpdateSql);


          l_rset=l_bridelinSelectPstmt.executeQuery();

          // The xyf_size_offset sequence row must exist, because the result of next() is not
          // checked before getInt.
          l_rset.next();
          l_sequence=l_rset.getInt(1);
          l_rset.close();

          l_rset=l_selectPstmt.executeQuery();

          // Each used row takes the next number. NEXT_VALUE 100 with three rows gives ids 101, 102
          // and 103, each inserted into XYF_SIZE_OFFSET_COMMITTED and also written back as that
          // row's OFFSET_ID, so the two tables agree.
          while(l_rset.next()){
              l_sequence++;
              int l_offsetID=l_rset.getInt(1);
              int l_fileID=l_rset.getInt(2);
              long l_fileSize=l_rset.getLong(3);

               l_insertPstmt.setInt(1,l_sequence);
               l_insertPstmt.setInt(2,l_fileID);
               l_insertPstmt.setLong(3,l_fileSize);
               l_insertPstmt.executeUpdate();

              // The row is found by its old OFFSET_ID together with FILE_ID, and its OFFSET_ID is
              // replaced by the new number.
              l_updatePstmt.setInt(1,l_sequence);
              l_updatePstmt.setInt(2,l_offsetID);
              l_updatePstmt.setInt(3,l_fileID);
              l_updatePstmt.executeUpdate();
          }

          //Advance the sequence past the offset ids used above
          l_bridelinUpdatePstmt.setInt(1,l_sequence);
          // Both placeholders get the last id used. With 103, NEXT_VALUE becomes 103 only if it is
          // below 103, so the sequence never moves backward. With no used rows, l_sequence equals
          // NEXT_VALUE and nothing changes.
          l_bridelinUpdatePstmt.setInt(2,l_sequence);
          l_bridelinUpdatePstmt.executeUpdate();

          // Only the global connection is committed here. The inserts and offset updates on the
          // files connection stay in its open transaction until the caller commits.
          p_bridelinDBCon.commit();

        }
        finally{
            if(l_rset!=null){
                l_rset.close();
                l_rset=null;
            }
            if(l_bridelinSelectPstmt!=null){
                l_bridelinSelectPstmt.close();
                l_bridelinSelectPstmt=null;
            }
            if(l_selectPstmt!=null){
                l_selectPstmt.close();
                l_selectPstmt=null;
            }
            if(l_insertPstmt!=null){
                l_insertPstmt.close();
                l_insertPstmt=null;
            }
            if(l_updatePstmt!=null){
                l_updatePstmt.close();
                l_updatePstmt=null;
            }
            if(l_bridelinUpdatePstmt!=null){
                l_bridelinUpdatePstmt.close();
                l_bridelinUpdatePstmt=null;
            }
        }
    }

    /**
     * Upgrade Step (D4.1.20_1)
     * <p>
     * Hook to process the MSSQL stored procedures; does nothing in this class.
     */

    protected void stepRenameDatabaseStoredProcedures(Connection p_filesDBCon,Statement p_regStmt, DocstoreInfo p_dbInfo) throws SQLException{
    }


    /**
     * Upgrade Step (D4.1.21_1)
     * <p>
     * Escapes the non-empty VER_COMMENT values of XYF_FILE_VERSIONS.
     *
     */
    protected void stepUpgradeXYFFileVersions(Connection p_filesDBCon, PreparedStatement p_stmt, ResultSet p_rset) throws SQLException{
        // Null and empty comments are filtered out in the SQL, so string2HttpSafe only receives
        // non-empty text.
        p_stmt=p_filesDBCon.prepareStatement("SELECT FILE_ID, FILE_VERSION_ID, VER_COMMENT FROM XYF_FILE_VERSIONS WHERE VER_COMMENT IS NOT NULL AND VER_COMMENT != ''");
        PreparedStatement l_stmt=null;
        try{
        p_rset=p_stmt.executeQuery();
        l_stmt=p_filesDBCon.prepareStatement("UPDATE XYF_FILE_VERSIONS SET VER_COMMENT = ? WHERE FILE_ID = ? AND FILE_VERSION_ID = ?");

        while(p_rset.next()){
            // Column 3 is escaped and written back, and the row is matched on FILE_ID (column 1)
            // plus FILE_VERSION_ID (column 2).
            l_stmt.setString(1, InstallerUtil.string2HttpSafe(p_rset.getString(3)));
            l_stmt.setInt(2,p_rset.getInt(1));
            l_stmt.setInt(3,p_rset.getInt(2));
            l_stmt.executeUpdate();
        }
        }
        finally{
            if(p_rset!=null) p_rset.close();
            if(l_stmt!=null) l_stmt.close();
            // p_stmt is closed without a null check because it is assigned before the try block.
            p_stmt.close();
        }
    }


    /**
     *  Utility Method
     */
    protected String getStorageLocation(Connection p_bridelinDBCon,int p_storageLocationID) throws SQLException{

        // Both platform paths are read, and the one returned depends on the os.name of the running
        // JVM.
        String l_sql="SELECT WINDOWS_STORAGE_LOCATION, UNIX_STORAGE_LOCATION ";
                     l_sql+="  FROM XY_STORAGE_LOCATIONS ";
                     l_sql+=" WHERE STORAGE_LOCATION_ID = ? ";

         PreparedStatement l_pstmt=null;
         ResultSet l_rset=null;
         String l_storageLocation=null;

        try{
          l_pstmt= p_bridelinDBCon.prepareStatement(l_sql);
          l_pstmt.setInt(1,p_storageLocationID);
          l_rset=l_pstmt.executeQuery();

          if(l_rset.next()){
             String l_windowsStorageLocation=l_rset.getString(1);
             String l_unixStorageLocation=l_rset.getString(2);

            //Determine if window or *nix
            if(System.getProperty("os.name").toLowerCase().indexOf("windows")!=-1){
                // An os.name that contains windows in any letter case selects the Windows path.
                // Any other value, such as Linux, selects the Unix path.
                l_storageLocation= l_windowsStorageLocation;
            }
            else{
                l_storageLocation=l_unixStorageLocation;
            }
          }

          // Returns null when the id has no row, or when the chosen column is null.
          return l_storageLocation;
        }
        finally {
          if(l_rset!=null){
            l_rset.close();
            l_rset=null;
          }
          if(l_pstmt!=null){
            l_pstmt.close();
            l_pstmt=null;
          }
        }
  }

  /**
   * Registers this class's version header string with ClassVersionCache when the class is
   * initialized.
   */
  private static final String RCSVersion=ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/installer/upgrades/DocstoreUpgradeFrom40To41.java,v 1.7 2005/01/06 21:37:25 jdoe Exp $");

}
