/*
 * Moves a global schema database from version 4.0.48 through every patch level up to 4.1.23 on one
 * JDBC connection, one guarded block per version. A block runs only when isCurrentVersion reports
 * its exact version, and it ends by calling VersionChanger.setCurrentVersion for the next version,
 * so the blocks chain in source order within a single call. Inside a block, each unit of work has
 * a step id. That id is checked with isStep against the V400_UPGRADE_RESTART table and recorded
 * with setStep only after the work returns, so a rerun after a failure skips finished units.
 * Tables are rebuilt in a fixed order: rename the table and its indexes under a prefix, create the
 * new structure and indexes, then copy the rows back with INSERT ... SELECT. Other steps insert
 * prepared parameter rows, escape principal columns, rewrite boolean flags, and drop or recreate
 * indexes.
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
import com.bridelin.installer.engine.GlobalSchemaInstaller;
import com.bridelin.installer.engine.LegacyGlobalSchemaUpgrade;
import com.bridelin.installer.engine.Upgrade;
import com.bridelin.installer.engine.UpgradeStep;
import com.bridelin.installer.engine.VersionChanger;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.storageServer.admin.ParameterData;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.installer.DatabaseInfo;
import com.bridelin.storageServer.api.installer.GlobalSchemaInfo;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.tables.IDG_ADDRESS_BOOK_ENTRIES;
import com.bridelin.storageServer.tables.IDG_GLOBAL_GROUPS;
import com.bridelin.storageServer.tables.IDG_GROUP_MEMBERS;
import com.bridelin.storageServer.tables.IDG_SESSIONS;
import com.bridelin.storageServer.tables.IDG_USERS;
import com.bridelin.storageServer.tables.XY_ACL_CFG;
import com.bridelin.storageServer.tables.XY_DIR_CFG;
import com.bridelin.storageServer.tables.XY_FILE_SYSTEMS;
import com.bridelin.storageServer.tables.XY_LANGUAGES;
import com.bridelin.storageServer.tables.XY_NOTIFICATIONS;
import com.bridelin.storageServer.tables.XY_ROOT_DIRECTORIES;
import com.bridelin.storageServer.tables.XY_SMB_SHARES;
import com.bridelin.storageServer.tables.XY_TIMEZONES;
import com.bridelin.storageServer.tables.XY_USER_TEMPLATE;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * <P>This is the upgrade from Global Schema 4.0 to 4.1.  
 * This is used when upgrading a 4.0 system rather than by new 4.1 installs.
 */
abstract public class GlobalSchemaUpgradeFrom40To41 extends LegacyGlobalSchemaUpgrade {
    
    /**
     * Name of the table that records completed step ids; step10 creates it with a single STEP TEXT
     * column, every isStep and setStep call in this class passes it, and getRestartTableName
     * returns it.
     */
    protected static final String RESTART_TABLE="V400_UPGRADE_RESTART";
    /**
     * Default prefix used by the shorter rename and repopulate overloads, so the table moved aside
     * and the table copied back from are both named by truncateTableName with this same prefix.
     */
    protected static final String VERSION_PREFIX_400="V400_";
    protected static final String VERSION="4.1";
    

    /**
     * Passes the announcer to the superclass; the only fields this class declares are static
     * constants.
     */
    public GlobalSchemaUpgradeFrom40To41(ProgressAnnouncer p_announcer) {
       super( p_announcer );
    }


    /** 
     * <P>This is used to launch an upgrade from the current system version to GlobalSchemaImpl 4.1.</P>
     */
    public void upgrade( GlobalSchemaInfo p_dbInfo )
           throws BridelinException, NoValueException, InstallModelException {
        
       // The cast means this entry point works only with a DatabaseInfoImpl; any other
       // GlobalSchemaInfo fails here with a ClassCastException before any SQL runs.
       Connection l_conn=((DatabaseInfoImpl) p_dbInfo).getConnection();
       // Every version block runs through the two-argument overload on this one connection, which
       // is also the connection committed below.
       upgrade( l_conn, p_dbInfo );
       
       // do a final commit, just to make sure we don't leave a transaction open
       try {
           // Commits whatever the last step left pending; if the inner upgrade throws, this line
           // is never reached and nothing extra is committed here.
           l_conn.commit();
       }
       catch( SQLException l_e ) {
           // A failed commit is wrapped with the SQLException as its cause, so callers only ever
           // see InstallModelException from this method.
           throw new InstallModelException( "GlobalSchemaUpgradeFrom40To41:58", l_e );
       }
    }
  

    /**
     * Steps the schema up version by version from 4.0.48 to 4.1.23, skipping steps
     * already recorded in the restart table.
     */
    public void upgrade(Connection p_dbcon, GlobalSchemaInfo p_dbInfo)
           throws InstallModelException, NoValueException {      
       
       // Every SQLException from the steps below, and from closing statements in the finally
       // block, reaches the outer catch and is rethrown as InstallModelException.
       try {
          // Java passes these references by value, so the pre and post hooks cannot assign them;
          // they stay null in this method and the null checks in the finally block skip them.
          PreparedStatement l_pstmt=null;
          ResultSet l_rset=null;
       
          // One shared Statement serves nearly every step below and is closed only in the finally
          // block, so the step methods work on it without closing it.
          Statement l_regStmt=p_dbcon.createStatement();
          String l_step=null;
          // The table handler supplies the database-specific CREATE TABLE, CREATE INDEX and DROP
          // statements used by the rebuild and drop steps.
          TableHandler l_tableHandler=((DatabaseInfoImpl) p_dbInfo).getTableHandler();

          try {
              // Runs before the restart table is created below, so whatever it does is not tracked
              // as a step.
              preupgradehook( p_dbcon, l_pstmt, l_regStmt, l_rset, p_dbInfo );

              // ------- Begin Upgrade Steps for 4.0.48 -----------------

              // create the restart table if it doesn't yet exist
              step10( l_regStmt, p_dbcon );


              // Only a database at exactly 4.0.48 enters this block; a database already at a later
              // version fails this check and falls through to whichever block matches its version.
              if (isCurrentVersion(4,0,48,p_dbcon,p_dbInfo)) {
                 // Used only as the label recorded with the step, not in any SQL here.
                 String l_tableName=XY_SMB_SHARES.getInstance().getName();
              
                 l_step="G4.1.0_1";
                 // Typical guard: if G4.1.0_1 is already in the restart table the work is skipped,
                 // but the version is still advanced below.
                 if (!isStep(RESTART_TABLE,l_step,p_dbcon)) {
                     step20( p_dbcon, l_regStmt, p_dbInfo, l_tableHandler );
                     // Recorded only after step20 returns normally; if it throws, the step stays
                     // unrecorded and a rerun repeats the whole create-and-insert.
                     setStep(RESTART_TABLE,l_step,p_dbcon,Upgrade.CREATE_TABLE,l_tableName);
                 }
      
                 // Advancing the version before the next isCurrentVersion check is what lets the
                 // following block run in the same call.
                 VersionChanger.setCurrentVersion(4, 1, 0, p_dbcon);
              }


              // ------- Begin Upgrade Steps for 4.1.0 -----------------


              if (isCurrentVersion(4,1,0,p_dbcon,p_dbInfo))
                  VersionChanger.setCurrentVersion( 4, 1, 1, p_dbcon );

              // Each table's step ids use its position i in the array from getBridelinTables(4,1,1),
              // and each index step adds the index position j. A restarted run only matches the
              // restart table if these arrays come back in the same order. LargeTables still take
              // up an i value even though they are skipped.
              if (isCurrentVersion(4,1,1,p_dbcon,p_dbInfo)) {
                  // steps to handle renaming and recreating indexes and rebuilding tables

                  SqlTable[] l_globalTables = ((GlobalSchemaInstaller) ((DatabaseInfoImpl) p_dbInfo).
                                               getInstaller()).getBridelinTables( 4, 1, 1 );
                  SqlTable l_table = null;
                  // Example: with three tables where the second is a LargeTable, work runs only
                  // for i=0 and i=2, giving ids such as G4.1.2_1_0 and G4.1.2_1_2 and none
                  // containing 1.
                  for( int i=0; i<l_globalTables.length; i++ ) {
                      l_table = l_globalTables[i];

                      // don't mess with LargeTables
                      if (!(l_table instanceof LargeTable)) {
                          // step 1 and 2 -- indexes and table rename
                          l_step = "G4.1.2_1_" + i;
                          // Step 1 moves the old table aside first, so the create in step 3 can
                          // reuse the original name without a clash.
                          if( !isStep(RESTART_TABLE,l_step,p_dbcon) ) {
                              // RENAME TABLE table_name RENAME TO V400_table_name
                              stepRenameTable( p_dbcon, l_regStmt, l_table );
                              setStep(RESTART_TABLE,l_step,p_dbcon,Upgrade.PROCESS_TABLE,
                                      l_table.getName());
                          }

                          // rename existing indexes prepending with V400_
                          Index[] l_indexes = l_table.getIndexes( 4, 1, 1 );
                          // One index list drives both the renames and the recreates, so a given j
                          // names the same index in the G4.1.2_2 and G4.1.2_4 ids.
                          Index l_index;
                          for( int j = 0; j<l_indexes.length; j++ ) {
                              l_index = l_indexes[j];
                              l_step = "G4.1.2_2_" + i + "_" + j;
                              // Each index rename is recorded separately, so a restart resumes at
                              // the first index not yet renamed.
                              if( !isStep(RESTART_TABLE,l_step,p_dbcon) ) {
                                  stepRenameIndex( p_dbcon, l_regStmt, l_table, l_index );
                                  setStep(RESTART_TABLE,l_step,p_dbcon,Upgrade.PROCESS_INDEX,
                                          new String[]{ l_table.getName(), l_index.getName()});
                              }
                          }

                          // create table and indexes
                          // step 3 -- create table
                          l_step = "G4.1.2_3_" + i;
                          // Step 3 creates the 4.1.1 structure under the original name, using the
                          // shorter overload that defaults to version 4.1.1.
                          if( !isStep(RESTART_TABLE,l_step,p_dbcon) ) {
                              stepRecreateTable( p_dbcon, l_regStmt, l_tableHandler, l_table );
                              setStep(RESTART_TABLE,l_step,p_dbcon,Upgrade.PROCESS_TABLE,
                                      l_table.getName());
                          }
                          
                          // step 4 -- create indexes
                          for( int j = 0; j<l_indexes.length; j++ ) {
                              l_index = l_indexes[j];
                              // Indexes are created only after their table exists; example id:
                              // index 0 of table 2 is G4.1.2_4_2_0.
                              l_step = "G4.1.2_4_" + i + "_" + j;
                              if( !isStep(RESTART_TABLE,l_step,p_dbcon) ) {
                                  stepRecreateIndex( p_dbcon, l_regStmt, 
                                                     l_tableHandler, l_table, l_index );
                                  setStep(RESTART_TABLE,l_step,p_dbcon,Upgrade.PROCESS_INDEX,
                                          new String[]{ l_table.getName(), l_index.getName()});
                              }
                          }

                          // step 5 -- repopulate tables from V400_table_name
                          l_step = "G4.1.2_5_" + i;
                          // Step 5 copies rows last, into a table whose indexes already exist,
                          // reading the 4.1.1 column list from the V400_ copy.
                          if( !isStep(RESTART_TABLE,l_step,p_dbcon) ) {
                              stepRepopulateTable( p_dbcon, l_regStmt, l_table );
                              setStep(RESTART_TABLE,l_step,p_dbcon,Upgrade.PROCESS_TABLE,
                                      l_table.getName());
                          }
                      }
                  }
                  // Reached only after every non-large table has finished all five steps; an
                  // exception leaves the version at 4.1.1, so the next run re-enters this loop and
                  // skips the recorded steps.
                  VersionChanger.setCurrentVersion( 4, 1, 2, p_dbcon );
              }

              // -------- Begin Upgrade Steps for 4.1.2 ----------------

              if (isCurrentVersion(4,1,2,p_dbcon,p_dbInfo)) {
                  // The parameter name is only the label stored with the step; step40 looks up the
                  // same parameter itself.
                  String l_paramName=ParameterData.getParameterName( Parameters.DOES_SERVER_AUTO_CHUNK );
                  l_step="G4.1.3_1";
                  if (!isStep(RESTART_TABLE,l_step,p_dbcon)) {
                      // Executes the installer's prepared INSERT for the auto-chunk parameter row.
                      step40( p_dbcon, l_regStmt, p_dbInfo, l_tableHandler );
                      setStep(RESTART_TABLE,l_step,p_dbcon,Upgrade.ADD_PARAM,l_paramName);
                  }
                  VersionChanger.setCurrentVersion(4, 1, 3, p_dbcon);
              }


              if (isCurrentVersion(4,1,3,p_dbcon,p_dbInfo)) {
                  String l_paramName=ParameterData.getParameterName( Parameters.MULTIPLE_USER_LOCATION_SEARCH );
                  l_step="G4.1.4_1";
                  if (!isStep(RESTART_TABLE,l_step,p_dbcon)) {
                      // Same pattern as the block above, for the multiple-user-location-search
                      // parameter.
                      step50( p_dbcon, l_regStmt, p_dbInfo, l_tableHandler );
                      setStep(RESTART_TABLE,l_step,p_dbcon,Upgrade.ADD_PARAM,l_paramName);
                  }
                  VersionChanger.setCurrentVersion(4, 1, 4, p_dbcon);
              }
                
                
              if (isCurrentVersion(4,1,4,p_dbcon,p_dbInfo)) {
                  String l_tableName=IDG_SESSIONS.getInstance().getName();
                  String l_colName=IDG_SESSIONS.PRINCIPAL_ID.getName();
                  l_step="G4.1.5_1";
                  
                  // Rewrites each distinct PRINCIPAL_ID value in IDG_SESSIONS through
                  // InstallerUtil.string2HttpSafe.
                  if (!isStep(RESTART_TABLE,l_step,p_dbcon)) {
                      stepEscapeColumnValue( p_dbcon, l_regStmt, IDG_SESSIONS.getInstance(),
                                             IDG_SESSIONS.PRINCIPAL_ID );
                      setStep(RESTART_TABLE,l_step,p_dbcon,Upgrade.PROCESS_COLUMN,
                              new String[]{l_colName,l_tableName});
                  }
                  VersionChanger.setCurrentVersion(4, 1, 5, p_dbcon);
              }

              // This block escapes nineteen principal and audit columns, each under its own id
              // from G4.1.6_1 to G4.1.6_19, so a failure partway resumes at the first unrecorded
              // column.
              if (isCurrentVersion(4,1,5,p_dbcon,p_dbInfo)) {

                  String l_tableName=IDG_USERS.getInstance().getName();
                  String l_colName=IDG_USERS.PRINCIPAL_ID.getName();
                  
                  // escape IDG_USERS.PRINCIPAL_ID
                  l_step="G4.1.6_1";
                  // The restart record is what keeps a rerun from passing values this step already
                  // rewrote through string2HttpSafe a second time.
                  if (!isStep(RESTART_TABLE,l_step,p_dbcon)) {
                      stepEscapeColumnValue( p_dbcon, l_regStmt, IDG_USERS.getInstance(),
                                             IDG_USERS.PRINCIPAL_ID );
                      setStep(RESTART_TABLE,l_step,p_dbcon,Upgrade.PROCESS_COLUMN,
                              new String[]{IDG_USERS.getInstance().getName(),
                              l_tableName});
                  }

                  l_step="G4.1.6_2";
                  // escape IDG_USERS.CREATED_BY
                  l_tableName=IDG_USERS.getInstance().getName();
                  l_colName=IDG_USERS.CREATED_BY.getName();
                  // Columns of the same table are handled one at a time, each with its own SELECT
                  // DISTINCT pass and its own UPDATE statement.
                  if (!isStep(RESTART_TABLE,l_step,p_dbcon)) {
                      stepEscapeColumnValue( p_dbcon, l_regStmt, IDG_USERS.getInstance(),
                                             IDG_USERS.CREATED_BY );
                      setStep(RESTART_TABLE,l_step,p_dbcon,Upgrade.PROCESS_COLUMN,
                              new String[]{IDG_USERS.getInstance().getName(),
                              l_tableName});
                  }

                  l_step="G4.1.6_3";
                  // Escape IDG_USERS.LAST_UPDATED_BY
                  l_tableName=IDG_USERS.getInstance().getName();
                  l_colName=IDG_USERS.LAST_UPDATED_BY.getName();
                  if (!isStep(RESTART_TABLE,l_step,p_dbcon)) {
                      stepEscapeColumnValue( p_dbcon, l_regStmt, IDG_USERS.getInstance(),
                                             IDG_USERS.LAST_UPDATED_BY );
                      setStep(RESTART_TABLE,l_step,p_dbcon,Upgrade.PROCESS_COLUMN,
                              new String[]{IDG_USERS.getInstance().getName(),
                              l_tableName});
                  }


                  // Escape IDG_ADDRESS_BOOK_ENTRIES.PRINCIPAL_ID
                  l_step="G4.1.6_4";
                  l_tableName=IDG_ADDRESS_BOOK_ENTRIES.getInstance().getName();
                  l_colName=IDG_ADDRESS_BOOK_ENTRIES.PRINCIPAL_ID.getName();
                  // Address book entries hold two principal columns, and each is escaped in its
                  // own step, so a value present in both is rewritten in each column.
                  if (!isStep(RESTART_TABLE,l_step,p_dbcon)) {
                      stepEscapeColumnValue( p_dbcon, l_regStmt, IDG_ADDRESS_BOOK_ENTRIES.getInstance(),
                                             IDG_ADDRESS_BOOK_ENTRIES.PRINCIPAL_ID );
                      setStep(RESTART_TABLE,l_step,p_dbcon,Upgrade.PROCESS_COLUMN,
                              new String[]{IDG_USERS.getInstance().getName(),
                              l_tableName});
                  }

                  // Escape IDG_ADDRESS_BOOK_ENTRIES.ENTRY_PRINCIPAL_ID
                  l_step="G4.1.6_5";
                  l_tableName=IDG_ADDRESS_BOOK_ENTRIES.getInstance().getName();
                  l_colName=IDG_ADDRESS_BOOK_ENTRIES.ENTRY_PRINCIPAL_ID.getName();
                  if (!isStep(RESTART_TABLE,l_step,p_dbcon)) {
                      stepEscapeColumnValue( p_dbcon, l_regStmt, IDG_ADDRESS_BOOK_ENTRIES.getInstance(),
                                             IDG_ADDRESS_BOOK_ENTRIES.ENTRY_PRINCIPAL_ID );
                      setStep(RESTART_TABLE,l_step,p_dbcon,Upgrade.PROCESS_COLUMN,
                              new String[]{IDG_USERS.getInstance().getName(),
                              l_tableName});
                  }

                  // Escape IDG_ADDRESS_BOOK_ENTRIES.CREATED_BY
                  l_step="G4.1.6_6";
                  l_tableName=IDG_ADDRESS_BOOK_ENTRIES.getInstance().getName();
                  l_colName=IDG_ADDRESS_BOOK_ENTRIES.CREATED_BY.getName();
                  if (!isStep(RESTART_TABLE,l_step,p_dbcon)) {
                      stepEscapeColumnValue( p_dbcon, l_regStmt, IDG_ADDRESS_BOOK_ENTRIES.getInstance(),
                                             IDG_ADDRESS_BOOK_ENTRIES.CREATED_BY );
                      setStep(RESTART_TABLE,l_step,p_dbcon,Upgrade.PROCESS_COLUMN,
                              new String[]{IDG_USERS.getInstance().getName(),
                              l_tableName});
                  }

                  // Escape IDG_GROUP_MEMBERS.GROUP_PRINCIPAL_ID
                  l_step="G4.1.6_7";
                  l_tableName=IDG_GROUP_MEMBERS.getInstance().getName();
                  l_colName=IDG_GROUP_MEMBERS.GROUP_PRINCIPAL_ID.getName();
                  // Group membership rows carry both a group and a member principal, escaped in
                  // steps 7 and 8.
                  if (!isStep(RESTART_TABLE,l_step,p_dbcon)) {
                      stepEscapeColumnValue( p_dbcon, l_regStmt, IDG_GROUP_MEMBERS.getInstance(),
                                             IDG_GROUP_MEMBERS.GROUP_PRINCIPAL_ID );
                      setStep(RESTART_TABLE,l_step,p_dbcon,Upgrade.PROCESS_COLUMN,
                              new String[]{IDG_USERS.getInstance().getName(),
                              l_tableName});
                  }

                  // Escape IDG_GROUP_MEMBERS.MEMBER_PRINCIPAL_ID
                  l_step="G4.1.6_8";
                  l_tableName=IDG_GROUP_MEMBERS.getInstance().getName();
                  l_colName=IDG_GROUP_MEMBERS.MEMBER_PRINCIPAL_ID.getName();
                  if (!isStep(RESTART_TABLE,l_step,p_dbcon)) {
                      stepEscapeColumnValue( p_dbcon, l_regStmt, IDG_GROUP_MEMBERS.getInstance(),
                                             IDG_GROUP_MEMBERS.MEMBER_PRINCIPAL_ID );
                      setStep(RESTART_TABLE,l_step,p_dbcon,Upgrade.PROCESS_COLUMN,
                              new String[]{IDG_USERS.getInstance().getName(),
                              l_tableName});
                  }

                  // Escape IDG_GROUP_MEMBERS.CREATED_BY
                  l_step="G4.1.6_9";
                  l_tableName=IDG_GROUP_MEMBERS.getInstance().getName();
                  l_colName=IDG_GROUP_MEMBERS.CREATED_BY.getName();
                  if (!isStep(RESTART_TABLE,l_step,p_dbcon)) {
                      stepEscapeColumnValue( p_dbcon, l_regStmt, IDG_GROUP_MEMBERS.getInstance(),
                                             IDG_GROUP_MEMBERS.CREATED_BY );
                      setStep(RESTART_TABLE,l_step,p_dbcon,Upgrade.PROCESS_COLUMN,
                              new String[]{IDG_USERS.getInstance().getName(),
                              l_tableName});
                  }

                  // Escape IDG_GLOBAL_GROUPS.PRINCIPAL_ID
                  l_step="G4.1.6_10";
                  l_tableName=IDG_GLOBAL_GROUPS.getInstance().getName();
                  l_colName=IDG_GLOBAL_GROUPS.PRINCIPAL_ID.getName();
                  if (!isStep(RESTART_TABLE,l_step,p_dbcon)) {
                      stepEscapeColumnValue( p_dbcon, l_regStmt, IDG_GLOBAL_GROUPS.getInstance(),
                                             IDG_GLOBAL_GROUPS.PRINCIPAL_ID );
                      setStep(RESTART_TABLE,l_step,p_dbcon,Upgrade.PROCESS_COLUMN,
                              new String[]{IDG_USERS.getInstance().getName(),
                              l_tableName});
                  }

                  // Escape IDG_GLOBAL_GROUPS.CREATED_BY
                  l_step="G4.1.6_11";
                  l_tableName=IDG_GLOBAL_GROUPS.getInstance().getName();
                  l_colName=IDG_GLOBAL_GROUPS.CREATED_BY.getName();
                  if (!isStep(RESTART_TABLE,l_step,p_dbcon)) {
                      stepEscapeColumnValue( p_dbcon, l_regStmt, IDG_GLOBAL_GROUPS.getInstance(),
                                             IDG_GLOBAL_GROUPS.CREATED_BY );
                      setStep(RESTART_TABLE,l_step,p_dbcon,Upgrade.PROCESS_COLUMN,
                              new String[]{IDG_USERS.getInstance().getName(),
                              l_tableName});
                  }

                  // Escape XY_ROOT_DIRECTORIES.CREATED_BY
                  l_step="G4.1.6_12";
                  l_tableName=XY_ROOT_DIRECTORIES.getInstance().getName();
                  l_colName=XY_ROOT_DIRECTORIES.CREATED_BY.getName();
                  // For the root directory, timezone and language tables, only the CREATED_BY and
                  // LAST_UPDATED_BY columns are escaped.
                  if (!isStep(RESTART_TABLE,l_step,p_dbcon)) {
                      stepEscapeColumnValue( p_dbcon, l_regStmt, XY_ROOT_DIRECTORIES.getInstance(),
                                             XY_ROOT_DIRECTORIES.CREATED_BY );
                      setStep(RESTART_TABLE,l_step,p_dbcon,Upgrade.PROCESS_COLUMN,
                              new String[]{IDG_USERS.getInstance().getName(),
                              l_tableName});
                  }


                  // Escape XY_ROOT_DIRECTORIES.LAST_UPDATED_BY
                  l_step="G4.1.6_13";
                  l_tableName=XY_ROOT_DIRECTORIES.getInstance().getName();
                  l_colName=XY_ROOT_DIRECTORIES.LAST_UPDATED_BY.getName();
                  if (!isStep(RESTART_TABLE,l_step,p_dbcon)) {
                      stepEscapeColumnValue( p_dbcon, l_regStmt, XY_ROOT_DIRECTORIES.getInstance(),
                                             XY_ROOT_DIRECTORIES.LAST_UPDATED_BY );
                      setStep(RESTART_TABLE,l_step,p_dbcon,Upgrade.PROCESS_COLUMN,
                              new String[]{IDG_USERS.getInstance().getName(),
                              l_tableName});
                  }


                  // Escape XY_TIMEZONES.CREATED_BY
                  l_step="G4.1.6_14";
                  l_tableName=XY_TIMEZONES.getInstance().getName();
                  l_colName=XY_TIMEZONES.CREATED_BY.getName();
                  if (!isStep(RESTART_TABLE,l_step,p_dbcon)) {
                      stepEscapeColumnValue( p_dbcon, l_regStmt, XY_TIMEZONES.getInstance(),
                                             XY_TIMEZONES.CREATED_BY );
                      setStep(RESTART_TABLE,l_step,p_dbcon,Upgrade.PROCESS_COLUMN,
                              new String[]{IDG_USERS.getInstance().getName(),
                              l_tableName});
                  }


                  // Escape XY_TIMEZONES.LAST_UPDATED_BY
                  l_step="G4.1.6_15";
                  l_tableName=XY_TIMEZONES.getInstance().getName();
                  l_colName=XY_TIMEZONES.LAST_UPDATED_BY.getName();
                  if (!isStep(RESTART_TABLE,l_step,p_dbcon)) {
                      stepEscapeColumnValue( p_dbcon, l_regStmt, XY_TIMEZONES.getInstance(),
                                             XY_TIMEZONES.LAST_UPDATED_BY );
                      setStep(RESTART_TABLE,l_step,p_dbcon,Upgrade.PROCESS_COLUMN,
                              new String[]{IDG_USERS.getInstance().getName(),
                              l_tableName});
                  }

                  // Escape XY_LANGUAGES.CREATED_BY
                  l_step="G4.1.6_16";
                  l_tableName=XY_LANGUAGES.getInstance().getName();
                  l_colName=XY_LANGUAGES.CREATED_BY.getName();
                  if (!isStep(RESTART_TABLE,l_step,p_dbcon)) {
                      stepEscapeColumnValue( p_dbcon, l_regStmt, XY_LANGUAGES.getInstance(),
                                             XY_LANGUAGES.CREATED_BY );
                      setStep(RESTART_TABLE,l_step,p_dbcon,Upgrade.PROCESS_COLUMN,
                              new String[]{IDG_USERS.getInstance().getName(),
                              l_tableName});
                  }

                  // Escape XY_LANGUAGES.LAST_UPDATED_BY
                  l_step="G4.1.6_17";
                  l_tableName=XY_LANGUAGES.getInstance().getName();
                  l_colName=XY_LANGUAGES.LAST_UPDATED_BY.getName();
                  if (!isStep(RESTART_TABLE,l_step,p_dbcon)) {
                      stepEscapeColumnValue( p_dbcon, l_regStmt, XY_LANGUAGES.getInstance(),
                                             XY_LANGUAGES.LAST_UPDATED_BY );
                      setStep(RESTART_TABLE,l_step,p_dbcon,Upgrade.PROCESS_COLUMN,
                              new String[]{IDG_USERS.getInstance().getName(),
                              l_tableName});
                  }

                  // Escape XY_NOTIFICATIONS.SUBSCRIBER_PRINCIPAL_ID
                  l_step="G4.1.6_18";
                  l_tableName=XY_NOTIFICATIONS.getInstance().getName();
                  l_colName=XY_NOTIFICATIONS.SUBSCRIBER_PRINCIPAL_ID.getName();
                  if (!isStep(RESTART_TABLE,l_step,p_dbcon)) {
                      // Notification subscriber principals are escaped as well.
                      stepEscapeColumnValue( p_dbcon, l_regStmt, XY_NOTIFICATIONS.getInstance(),
                                             XY_NOTIFICATIONS.SUBSCRIBER_PRINCIPAL_ID );
                      setStep(RESTART_TABLE,l_step,p_dbcon,Upgrade.PROCESS_COLUMN,
                              new String[]{IDG_USERS.getInstance().getName(),
                              l_tableName});
                  }

                  // Escape XY_ACL_CFG.PRINCIPAL_ID
                  l_step="G4.1.6_19";
                  l_tableName=XY_ACL_CFG.getInstance().getName();
                  l_colName=XY_ACL_CFG.PRINCIPAL_ID.getName();
                  if (!isStep(RESTART_TABLE,l_step,p_dbcon)) {
                      // The last column in this block is the ACL principal.
                      stepEscapeColumnValue( p_dbcon, l_regStmt, XY_ACL_CFG.getInstance(),
                                             XY_ACL_CFG.PRINCIPAL_ID );
                      setStep(RESTART_TABLE,l_step,p_dbcon,Upgrade.PROCESS_COLUMN,
                              new String[]{IDG_USERS.getInstance().getName(),
                              l_tableName});
                  }


                  // Set only after all nineteen column steps have returned; a failure leaves the
                  // database at 4.1.5, so the block runs again with finished columns skipped.
                  VersionChanger.setCurrentVersion(4, 1, 6, p_dbcon);
              }

              if (isCurrentVersion(4,1,6,p_dbcon,p_dbInfo)) {
                  // No work is done between 4.1.6 and 4.1.7; only the version is advanced.
                  VersionChanger.setCurrentVersion(4, 1, 7, p_dbcon);
              }

              // -------- Begin Upgrade Steps for 4.1.7 ----------------

              if (isCurrentVersion(4,1,7,p_dbcon,p_dbInfo)) {
                  l_step="G4.1.8_1";
                  String l_tableName=XY_SMB_SHARES.getInstance().getName();
                  // The shares table is dropped and then created again, with the drop first so the
                  // create does not collide with the existing name.
                  if (!isStep(RESTART_TABLE,l_step,p_dbcon)) {
                      // drop table XY_SMB_SHARES
                      stepDropXY_SMB_SHARES( p_dbcon, l_regStmt, p_dbInfo, l_tableHandler );
                      // The drop goes through doProtectedDrop, so a failure that the database info
                      // accepts returns normally and this step is still recorded.
                      setStep(RESTART_TABLE,l_step,p_dbcon,Upgrade.PROCESS_TABLE,l_tableName );
                  }
                  l_step="G4.1.8_2";
                  if (!isStep(RESTART_TABLE,l_step,p_dbcon)) {
                      // create table XY_SMB_SHARES
                      stepRecreateXY_SMB_SHARES( p_dbcon, l_regStmt, p_dbInfo, l_tableHandler );
                      // Both steps record the same table label, but under different step ids.
                      setStep(RESTART_TABLE,l_step,p_dbcon,Upgrade.PROCESS_TABLE,l_tableName );
                  }
                  
                  VersionChanger.setCurrentVersion( 4, 1, 8, p_dbcon );
              }

              // -------- Begin Upgrade Steps for 4.1.8 ----------------

              if (isCurrentVersion(4,1,8,p_dbcon,p_dbInfo)) {

                  // Only XY_FILE_SYSTEMS is rebuilt here. It uses its own prefix rather than
                  // V400_, and that same prefix is passed to both the rename and the repopulate
                  // calls, so the copy-back reads the table that was renamed.
                  SqlTable l_table = XY_FILE_SYSTEMS.getInstance();
                  String l_versionPrefix="v418_";

                  // step 1 and 2 -- table and index renaming
                  l_step = "G4.1.9_1";
                  if( !isStep(RESTART_TABLE,l_step,p_dbcon) ) {
                      stepRenameTable( p_dbcon, l_regStmt, l_table, l_versionPrefix );
                      setStep(RESTART_TABLE,l_step,p_dbcon,Upgrade.PROCESS_TABLE,
                              l_table.getName());
                  }
                  
                  // rename existing indexes prepending with correct version prefix
                  Index[] l_indexes = l_table.getIndexes( 4, 1, 8 );
                  Index l_index;
                  // Indexes are taken at version 4.1.8 and reused for both rename and recreate,
                  // under ids G4.1.9_2_j and G4.1.9_4_j.
                  for( int j = 0; j<l_indexes.length; j++ ) {
                      l_index = l_indexes[j];
                      l_step = "G4.1.9_2_" + j;
                      if( !isStep(RESTART_TABLE,l_step,p_dbcon) ) {
                          stepRenameIndex( p_dbcon, l_regStmt, l_table, l_index, l_versionPrefix );
                          setStep(RESTART_TABLE,l_step,p_dbcon,Upgrade.PROCESS_INDEX,
                                  new String[]{ l_table.getName(), 
                                                l_index.getName()});
                      }
                  }
                  
                  // create table and indexes
                  // step 3 -- create table
                  l_step = "G4.1.9_3";
                  if( !isStep(RESTART_TABLE,l_step,p_dbcon) ) {
                      // The new table is created from the 4.1.7 definition, passed explicitly
                      // instead of the 4.1.1 default.
                      stepRecreateTable( p_dbcon, l_regStmt, l_tableHandler, l_table, 4, 1, 7 );
                      setStep(RESTART_TABLE,l_step,p_dbcon,Upgrade.PROCESS_TABLE,
                              l_table.getName());
                  }
                  
                  // step 4 -- create indexes
                  for( int j = 0; j<l_indexes.length; j++ ) {
                      l_index = l_indexes[j];
                      l_step = "G4.1.9_4_" + j;
                      if( !isStep(RESTART_TABLE,l_step,p_dbcon) ) {
                          // Indexes are likewise created from their 4.1.7 definition.
                          stepRecreateIndex( p_dbcon, l_regStmt, 
                                             l_tableHandler, l_table, l_index, 4, 1, 7 );
                          setStep(RESTART_TABLE,l_step,p_dbcon,Upgrade.PROCESS_INDEX,
                                  new String[]{ l_table.getName(), l_index.getName()});
                      }
                  }
                  
                  
                  // step 5 -- repopulate table from v418_table_name
                  l_step = "G4.1.9_5";
                  if( !isStep(RESTART_TABLE,l_step,p_dbcon) ) {
                      // stepRepopulateTable builds its column list from the 4.1.1 definition
                      // whatever version the table was created at, so the v418_ copy must hold
                      // every one of those columns.
                      stepRepopulateTable( p_dbcon, l_regStmt, l_table, l_versionPrefix );
                      setStep(RESTART_TABLE,l_step,p_dbcon,Upgrade.PROCESS_TABLE,
                              l_table.getName());
                  }
                  VersionChanger.setCurrentVersion( 4, 1, 9, p_dbcon );
              }

              // Drops twelve named legacy indexes, then drops and recreates every index of each
              // LargeTable at the 4.1.10 definition.
              if (isCurrentVersion(4,1,9,p_dbcon,p_dbInfo)) {

                  // -------- Begin Upgrade Steps for 4.1.9 ----------------
                  String[][] l_oldIndexes={{"XY_NETWORK_ADDRESS_ALIASES_U1",
                                             "XY_NETWORK_ADDRESS_ALIASES"},
                                           {"XY_NOTIFICATIONS_N1",
                                            "XY_NOTIFICATIONS"},
                                           {"XY_NOTIFICATIONS_N2",
                                            "XY_NOTIFICATIONS"},
                                           {"XY_NOTIFICATIONS_N3",
                                            "XY_NOTIFICATIONS"},
                                           { "XY_NOTIFICATIONS_N4",
                                             "XY_NOTIFICATIONS"},
                                           {"XY_ROOT_DIRECTORIES_U1",
                                            "XY_ROOT_DIRECTORIES"},
                                           {"XY_RUNNING_SERVERS_U1",
                                            "XY_RUNNING_SERVERS"},
                                           {"XY_SERVER_GROUP_PARAMETERS_U1",
                                            "XY_SERVER_GROUP_PARAMETERS"},
                                           {"XY_SERVER_GROUPS_U1",
                                            "XY_SERVER_GROUPS"},
                                           {"XY_STORAGE_LOCATIONS_U1",
                                            "XY_STORAGE_LOCATIONS"},
                                           {"XY_VIRTUAL_SERVERS_U1",
                                            "XY_VIRTUAL_SERVERS"},
                                           {"XY_VIRTUAL_SERVERS_U2",
                                            "XY_VIRTUAL_SERVERS"}};
                  
                  // Each pair is an index name followed by its table name, and position i sets the
                  // step id, so the fifth pair is G4.1.10_1_4; reordering the array would make a
                  // restarted run match the wrong records.
                  for( int i=0; i<l_oldIndexes.length; i++ ) {
                      l_step="G4.1.10_1_" + i;
                      String l_indexName=l_oldIndexes[i][0];
                      String l_tableName=l_oldIndexes[i][1];
                      if (!isStep(RESTART_TABLE,l_step,p_dbcon)) {
                          // Runs through the connection overload of doProtectedDrop, which rolls
                          // back and ignores any failure, so the step is recorded even when the
                          // index was already gone.
                          stepDropTableIndex( p_dbcon, l_regStmt, l_tableName, l_indexName );
                          setStep(RESTART_TABLE,l_step,p_dbcon,Upgrade.DROP_INDEX,
                                  new String[]{ l_tableName, l_indexName });
                      }
                  }

                  // for any table that is a LargeTable, drop and recreate its indexes

                  SqlTable[] l_globalTables = ((GlobalSchemaInstaller) ((DatabaseInfoImpl) p_dbInfo).
                                               getInstaller()).getBridelinTables( 4, 1, 10 );
                  // Unlike the 4.1.1 loop, this one handles only LargeTables, and it takes their
                  // indexes from getIndexes() with no version argument.
                  for( int j = 0; j<l_globalTables.length; j++ ) {
                      SqlTable l_table = l_globalTables[j];
                      // only LargeTables are handled here
                      if (l_table instanceof LargeTable) {
                          // drop and recreate each index
                          Index[] l_indexes = l_table.getIndexes( );
                          Index l_index;
                          for( int k = 0; k<l_indexes.length; k++ ) {
                              l_index = l_indexes[k];
                              // Drop and recreate share one step id, so a failure between them
                              // leaves the step unrecorded and both run again; the repeated drop
                              // tolerates an index that is already missing.
                              l_step = "G4.1.10_2_" + j + "_" + k;
                              String[] l_msgArgs={l_table.getName(),l_index.getName()};
                              if( !isStep(RESTART_TABLE,l_step,p_dbcon) ) {
                                  stepDropTableIndex( p_dbcon, l_regStmt, l_table.getName(), 
                                                      l_index.getName() );
                                  // The index is created from its 4.1.10 definition right after
                                  // its drop.
                                  stepRecreateIndex( p_dbcon, l_regStmt, 
                                                     l_tableHandler, l_table, l_index, 4, 1, 10 );
                                  setStep(RESTART_TABLE,l_step,p_dbcon,
                                          Upgrade.PROCESS_INDEX,
                                          l_msgArgs);
                              }
                          }
                      }
                  }
                  
                  // Set only after every LargeTable index has been rebuilt.
                  VersionChanger.setCurrentVersion( 4, 1, 10, p_dbcon );
              }

              // No upgrade steps for 4.1.10 to 4.1.11
              if (isCurrentVersion(4,1,10,p_dbcon,p_dbInfo))
                  VersionChanger.setCurrentVersion( 4, 1, 11, p_dbcon );

              // No upgrade steps for 4.1.11 to 4.1.12
              if (isCurrentVersion(4,1,11,p_dbcon,p_dbInfo))
                  VersionChanger.setCurrentVersion( 4, 1, 12, p_dbcon );

              // No upgrade steps for 4.1.12 to 4.1.13
              if (isCurrentVersion(4,1,12,p_dbcon,p_dbInfo))
                  VersionChanger.setCurrentVersion( 4, 1, 13, p_dbcon );

              // Upgrade steps for 4.1.13 to 4.1.14
              if (isCurrentVersion(4,1,13,p_dbcon,p_dbInfo)) {
                l_step="G4.1.14_1";
                if(!isStep(RESTART_TABLE,l_step,p_dbcon)) {
                    // Changes '1' and '0' to 'TRUE' and 'FALSE' for two LDAP flag parameters; the
                    // step label names the parameters table by literal.
                    stepBooleanParameterFlags(l_regStmt);
                    setStep(RESTART_TABLE,l_step,p_dbcon,Upgrade.PROCESS_TABLE,"XY_SERVER_GROUP_PARAMETERS");
                }
              
                  VersionChanger.setCurrentVersion( 4, 1, 14, p_dbcon );
              }
          
              if (isCurrentVersion(4,1,14,p_dbcon,p_dbInfo)) {
                  String l_paramName=ParameterData.getParameterName(Parameters.MSSQL_DRIVER_NAME);
                  l_step="G4.1.15_1";
                  if (!isStep(RESTART_TABLE,l_step,p_dbcon)) {
                      // stepAddParameter takes the parameter name, so this one method serves the
                      // 4.1.15, 4.1.16 and 4.1.17 parameter steps.
                      stepAddParameter(p_dbcon, l_regStmt, p_dbInfo, l_tableHandler, l_paramName);
                      setStep(RESTART_TABLE,l_step,p_dbcon,Upgrade.ADD_PARAM,l_paramName);
                  }
                  VersionChanger.setCurrentVersion(4, 1, 15, p_dbcon);
              }

              // Upgrade steps for 4.1.15 to 4.1.16
              if (isCurrentVersion(4,1,15,p_dbcon,p_dbInfo)) {
                  String l_paramName=ParameterData.getParameterName(Parameters.DEFAULT_CHARSET);
                  l_step="G4.1.16_1";
                  if (!isStep(RESTART_TABLE,l_step,p_dbcon)) {
                      stepAddParameter(p_dbcon, l_regStmt, p_dbInfo, l_tableHandler, l_paramName);
                      setStep(RESTART_TABLE,l_step,p_dbcon,Upgrade.ADD_PARAM,l_paramName);
                  }
                  VersionChanger.setCurrentVersion( 4, 1, 16, p_dbcon );
              }

              // Upgrade steps for 4.1.16 to 4.1.17
              if (isCurrentVersion(4,1,16,p_dbcon,p_dbInfo)) {
                  String l_paramName=ParameterData.getParameterName(Parameters.VIRUSSCAN_ENABLED);
                  l_step="G4.1.17_1";
                  if (!isStep(RESTART_TABLE,l_step,p_dbcon)) {
                      stepAddParameter(p_dbcon, l_regStmt, p_dbInfo, l_tableHandler, l_paramName);
                      setStep(RESTART_TABLE,l_step,p_dbcon,Upgrade.ADD_PARAM,l_paramName);
                  }
                  VersionChanger.setCurrentVersion( 4, 1, 17, p_dbcon );
              }

              // Upgrade steps for 4.1.17 to 4.1.18
              if (isCurrentVersion(4,1,17,p_dbcon,p_dbInfo)) {
                  l_step="G4.1.18_1";
                  if (!isStep(RESTART_TABLE,l_step,p_dbcon)) {
                      // Calls a hook whose body is empty in this class; because the step is
                      // recorded afterwards, a subclass override runs only on databases where this
                      // step has not yet been recorded.
                      stepFixCaselessPaths(p_dbcon);
                      setStep(RESTART_TABLE,l_step,p_dbcon,Upgrade.MISC_UPGRADE_STEP,"Fix caseless paths on MSSQL");
                  }
                  VersionChanger.setCurrentVersion( 4, 1, 18, p_dbcon );
              }

              // Upgrade steps for 4.1.18 to 4.1.19
              if (isCurrentVersion(4,1,18,p_dbcon,p_dbInfo)) {
                  // currently no upgrade steps
                  VersionChanger.setCurrentVersion( 4, 1, 19, p_dbcon );
              }

              // Upgrade steps for 4.1.19 to 4.1.20
              if (isCurrentVersion(4,1,19,p_dbcon,p_dbInfo)) {
                  // currently no upgrade steps
                  VersionChanger.setCurrentVersion( 4, 1, 20, p_dbcon );
              }

              // Upgrade steps for 4.1.20 to 4.1.21
              if (isCurrentVersion(4,1,20,p_dbcon,p_dbInfo)) {
                  // currently no upgrade steps
                  VersionChanger.setCurrentVersion( 4, 1, 21, p_dbcon );
              }

              // Upgrade steps for 4.1.21 to 4.1.22
              if (isCurrentVersion(4,1,21,p_dbcon,p_dbInfo)) {
                  // Modifier "2" moves IDG_USERS aside under the prefix V400_2_ and records ids
                  // G4.1.22_1, G4.1.22_2_j, G4.1.22_3, G4.1.22_4_j and G4.1.22_5.
                  upgradeTable(p_dbcon,l_regStmt,IDG_USERS.getInstance(), l_tableHandler,
                               "2", "G4.1.22");
                  VersionChanger.setCurrentVersion( 4, 1, 22, p_dbcon );
              }


              // Upgrade steps for 4.1.22 to 4.1.23
              if (isCurrentVersion(4,1,22,p_dbcon,p_dbInfo)) {

                  // XY_USER_TEMPLATE
                  upgradeTable(p_dbcon,l_regStmt,XY_USER_TEMPLATE.getInstance(),l_tableHandler,
                               "2", "G4.1.23_1");

                  // XY_DIR_CFG
                  upgradeTable(p_dbcon,l_regStmt,XY_DIR_CFG.getInstance(),l_tableHandler,
                               "2", "G4.1.23_2");

                  // Set after both tables are rebuilt. They share modifier "2" but have distinct
                  // version ids G4.1.23_1 and G4.1.23_2, so step ids such as G4.1.23_1_3 and
                  // G4.1.23_2_3 never collide.
                  VersionChanger.setCurrentVersion( 4, 1, 23, p_dbcon );
              }
              // Runs whatever version the database has reached, including when no block matched
              // its version.
              postupgradehook( p_dbcon, l_pstmt, l_regStmt, l_rset, p_dbInfo );            
          }
          finally {
              // A SQLException thrown by any close here replaces an exception already propagating
              // from the try block.
              if( l_rset != null ) {
                  l_rset.close();
                  l_rset = null;
              }
              if( l_regStmt != null ) {
                  l_regStmt.close();
                  l_regStmt = null;
              }
              if( l_pstmt != null ) {
                  l_pstmt.close();
                  l_pstmt = null;
              }
          }
       } catch( SQLException l_se ) {
           // Wraps every SQLException from the upgrade in an InstallModelException, with the
           // SQLException as its cause.
           throw new InstallModelException( "GlobalSchemaUpgrade:506", l_se );
       }
    }

    /**
     * This upgrade defines no separate upgrade steps; always returns null.
     */
    public UpgradeStep[] getUpgradeSteps() {
        return null;
    }

    /**
     * Returns the same table name used by every isStep and setStep call in this class.
     */
    public String getRestartTableName() {
        return RESTART_TABLE;
    }

    /**
     * Together with getUpgradeMinorVersion, identifies 4.1 as the target version of this upgrade.
     */
    public int getUpgradeMajorVersion() {
       return 4;
    }

    public int getUpgradeMinorVersion() {
       return 1;
    }

    /**
     * restart table creation
     */
    protected void step10( Statement p_regStmt, Connection p_dbcon ) throws SQLException {
        // We attempt to create the restart table, but trap any exception because 
        // the restart table may already be there.
        try {
            // Any SQLException is taken to mean the table already exists; the rollback clears the
            // failed statement so later steps begin on a clean transaction.
            p_regStmt.execute("CREATE TABLE "+RESTART_TABLE+" (STEP TEXT)");
            // Committing right away makes the restart table exist before any step is recorded in
            // it.
            p_dbcon.commit();
        } catch( SQLException l_se ) {
            p_dbcon.rollback();
        }
    }

    /**
     * create XY_SMB_SHARES and insert the new parameter rows
     */
    protected void step20( Connection p_dbcon, Statement p_regStmt, DatabaseInfo p_dbInfo,
                         TableHandler p_tableHandler ) 
    throws SQLException, NoValueException {
        // create the XY_SMB_SHARES table
        p_regStmt.execute(p_tableHandler.getCreateStatement(XY_SMB_SHARES.getInstance()));

        // insert values for initial parameters
        int[] l_newParams = {Parameters.SMB_ENABLED, Parameters.SMB_BIND_ADDRESS, Parameters.SMB_NETMASK, Parameters.SMB_WORKGROUP, Parameters.SMB_DEBUG_LEVEL};
        
        // Each row's INSERT text is looked up in the installer's map under
        // XY_SERVER_GROUP_PARAMETERS/ followed by the parameter name, and the five rows are
        // executed in array order.
        for( int i=0; i<l_newParams.length; i++ ) {
            p_regStmt.execute((String) ((GlobalSchemaInstaller) ((DatabaseInfoImpl) p_dbInfo).
                                        getInstaller()).getInsertBridelinRows().
                              get( "XY_SERVER_GROUP_PARAMETERS/" + 
                                   ParameterData.getParameterName(l_newParams[i])));
        }
        
    }

    /**
     * insert new parameter 
     */
    protected void step40( Connection p_dbcon, Statement p_regStmt, DatabaseInfo p_dbInfo,
                         TableHandler p_tableHandler ) 
    throws SQLException, NoValueException {
        // insert values for initial parameters
        p_regStmt.execute((String) ((GlobalSchemaInstaller) ((DatabaseInfoImpl) p_dbInfo).
                                    getInstaller()).getInsertBridelinRows().
                          get( "XY_SERVER_GROUP_PARAMETERS/" + 
                               ParameterData.getParameterName(Parameters.DOES_SERVER_AUTO_CHUNK)));
    }


    /**
     * insert new parameter 
     */
    protected void step50( Connection p_dbcon, Statement p_regStmt, DatabaseInfo p_dbInfo,
                           TableHandler p_tableHandler ) 
    throws SQLException, NoValueException {
        // insert values for initial parameters
        p_regStmt.execute((String) ((GlobalSchemaInstaller) ((DatabaseInfoImpl) p_dbInfo).
                                    getInstaller()).getInsertBridelinRows().
                          get( "XY_SERVER_GROUP_PARAMETERS/" + 
                               ParameterData.getParameterName(Parameters.MULTIPLE_USER_LOCATION_SEARCH)));
    }

    /**
     * Looks up the prepared INSERT stored under XY_SERVER_GROUP_PARAMETERS/ plus p_paramName in
     * the installer's row map and executes it on the shared statement; the 4.1.15 to 4.1.17 steps
     * pass their own parameter names.
     */
    protected void stepAddParameter(Connection p_dbcon, Statement p_regStmt, DatabaseInfo p_dbInfo,
                                     TableHandler p_tableHandler, String p_paramName )
        throws SQLException, NoValueException {
        // insert values for initial parameters
        p_regStmt.execute((String) ((GlobalSchemaInstaller) ((DatabaseInfoImpl) p_dbInfo).
                                    getInstaller()).getInsertBridelinRows().
                          get( "XY_SERVER_GROUP_PARAMETERS/" +
                               p_paramName));

    }


    /**
     * Rename table
     */
    protected void stepRenameTable( Connection p_dbcon, Statement p_regStmt, 
                                    SqlTable p_table ) throws SQLException {
        // The 4.1.1 rebuild uses this form, so the moved-aside name is whatever truncateTableName
        // builds from the table name and V400_.
        stepRenameTable( p_dbcon, p_regStmt, p_table, VERSION_PREFIX_400 ); 
    }

    /**
     * Rename table
     */
    protected void stepRenameTable( Connection p_dbcon, Statement p_regStmt, 
                                    SqlTable p_table, String p_versionPrefix ) throws SQLException {
        String l_tableName=p_table.getName();
        // stepRepopulateTable calls truncateTableName with the same arguments to find its source
        // table, so a rename and its copy-back must pass the same prefix.
        p_regStmt.execute("ALTER TABLE "+l_tableName+" RENAME TO "+
                          truncateTableName(l_tableName, p_versionPrefix));
    }

    /**
     * Rename index associated with specified table
     */
    protected void stepRenameIndex( Connection p_dbcon, Statement p_regStmt, 
                                    SqlTable p_table, Index p_index ) throws SQLException {
        // Delegates with the V400_ prefix for the 4.1.1 rebuild loop.
        stepRenameIndex( p_dbcon, p_regStmt, p_table, p_index, VERSION_PREFIX_400 );
    }

    /**
     * Rename index associated with specified table
     */
    protected void stepRenameIndex( Connection p_dbcon, Statement p_regStmt, 
                                    SqlTable p_table, Index p_index, 
                                    String p_versionPrefix ) 
    throws SQLException {
        try {
            String l_formerName = p_index.getName();
            p_regStmt.execute("ALTER TABLE "+l_formerName+" RENAME TO "+
                              truncateIndexName(l_formerName, p_versionPrefix));
        }
        catch( SQLException l_sqe ) {
            // A failed rename is rolled back and swallowed, so the caller records the step whether
            // or not the index was renamed.
            try {p_dbcon.rollback();} catch( SQLException l_sqe2 ){}
        }
    }
    
    /**
     * Creates the table from its 4.1.1 definition; both the 4.1.1 loop and upgradeTable use this
     * form.
     */
    protected void stepRecreateTable( Connection p_dbcon, Statement p_regStmt,
                                    TableHandler p_tableHandler,  SqlTable p_table ) 
    throws SQLException {
        stepRecreateTable( p_dbcon, p_regStmt, p_tableHandler, p_table, 4, 1, 1 );
    }

    /**
     * Executes the handler's CREATE statement for the given version, which lets callers such as
     * the 4.1.8 block choose a definition other than 4.1.1.
     */
    protected void stepRecreateTable( Connection p_dbcon, Statement p_regStmt,
                                    TableHandler p_tableHandler, 
                                    SqlTable p_table, int p_majorVersion, 
                                    int p_minorVersion, int p_patchVersion ) 
    throws SQLException {
        p_regStmt.execute(p_tableHandler.getCreateStatement(p_table, p_majorVersion, 
                                                            p_minorVersion, p_patchVersion));
    }


    /**
     * Creates the index from its 4.1.1 definition.
     */
    protected void stepRecreateIndex( Connection p_dbcon, Statement p_regStmt, 
                                      TableHandler p_tableHandler, 
                                      SqlTable p_table, Index p_index ) throws SQLException {
        stepRecreateIndex( p_dbcon, p_regStmt, p_tableHandler, p_table, p_index, 4, 1, 1 );
    }
 
    /**
     * Executes the handler's CREATE INDEX for this index on this table at the given version;
     * nothing is caught, so a failure propagates and the caller leaves the step unrecorded.
     */
    protected void stepRecreateIndex( Connection p_dbcon, Statement p_regStmt, 
                                      TableHandler p_tableHandler, 
                                      SqlTable p_table, Index p_index, 
                                      int p_majorVersion, int p_minorVersion, 
                                      int p_patchVersion ) 
    throws SQLException {
        p_regStmt.execute(p_tableHandler.getCreateIndexStatement( p_index, p_table, 
                                                                  p_majorVersion, 
                                                                  p_minorVersion, 
                                                                  p_patchVersion));
    }

    /**
     * Copy data from V400_table_name into the created table
     */
    protected void stepRepopulateTable( Connection p_dbcon, Statement p_regStmt,
                                      SqlTable p_table ) throws SQLException {
        // Copies back from the V400_ table renamed by the matching stepRenameTable overload.
        stepRepopulateTable( p_dbcon, p_regStmt, p_table, VERSION_PREFIX_400 );
    }


    /**
     * Copy data from the prefixed table into the created table
     */
    protected void stepRepopulateTable( Connection p_dbcon, Statement p_regStmt,
                                        SqlTable p_table, 
                                        String p_versionPrefix ) throws SQLException {
        // construct an INSERT/SELECT sql command that copies the columns in the same order
        
        StringBuffer l_sql=new StringBuffer( "INSERT INTO " );
        // generate table_name here
        l_sql.append( p_table.getName() );
        // Example: for table T with columns A, B and C, the statement becomes INSERT INTO T
        // (A,B,C) SELECT A,B,C FROM followed by the name truncateTableName returns for T and the
        // prefix.
        l_sql.append( " (" );
        
        // generate list of columns, then repeat it after the SELECT

        StringBuffer l_columnList=new StringBuffer();
        // The columns come from the 4.1.1 definition whatever prefix is passed, so the old table
        // must contain every one of them.
        Column[] l_columns=p_table.getColumns( 4, 1, 1 );
        for( int i=0; i<l_columns.length; i++ ) {
            l_columnList.append( l_columns[i].getName() );
            // A comma goes only between names, so a single column gives just its name with no
            // trailing comma.
            if (i+1 < l_columns.length)
                l_columnList.append( "," );
        }
        l_sql.append( l_columnList.toString() );
        l_sql.append( ") SELECT " );
        // The same list on both sides matches source and target columns by position.
        l_sql.append( l_columnList.toString() );
        l_sql.append( " FROM " );
        l_sql.append( truncateTableName( p_table.getName(), p_versionPrefix ) );

        // run the INSERT statement
        p_regStmt.execute( l_sql.toString() );
    }

    /**
     * This step goes through each distinct value of the specified column and escapes it, updating the 
     * table with this escaped value.
     */
    protected void stepEscapeColumnValue( Connection p_dbcon, Statement p_regStmt, 
                                          SqlTable p_table, Column p_column ) 
    throws SQLException {
        // Each value is read once; each UPDATE then rewrites every row holding that value, so
        // duplicate values cost only one update.
        ResultSet l_rset=p_regStmt.executeQuery("SELECT DISTINCT("+p_column.getName()+") FROM "+
                                                p_table.getName());
        PreparedStatement l_stmt=p_dbcon.prepareStatement(
            "UPDATE "+p_table.getName()+" SET "+p_column.getName()+" = ? WHERE "+
            p_column.getName()+" = ? ");
        try {

        // If this table is large, memory could be a problem doing this select.

        while (l_rset.next()) {
            // Non-string columns are walked through but never updated.
            if (p_column instanceof StringColumn) {
                String l_columnValue = l_rset.getString(1);
                // Parameter 1 is the escaped new value and parameter 2 the original, so rows are
                // matched by their unescaped value.
                l_stmt.setString(1,InstallerUtil.string2HttpSafe(l_columnValue));
                l_stmt.setString(2,l_columnValue);
                l_stmt.execute();
            }
        }
        }
        finally {
            // Only the prepared statement is closed here; under JDBC, the result set belongs to
            // the shared statement and closes when that statement is re-executed or closed.
            l_stmt.close();
        }

    }

    /**
     * This step goes through each value of the specified column and escapes it, updating the 
     * table with this escaped value.  This requires the specification of the primary key column
     * which is used to unambiguously update the correct rows
     */
    protected void stepEscapeColumnWithPrimaryKey( Connection p_dbcon, Statement p_regStmt, 
                                                   SqlTable p_table, Column p_column, 
                                                   Column p_primaryColumn ) 
    throws SQLException {
        // Selects every row rather than distinct values, pairing the key with the column so each
        // row is updated by its own key.
        ResultSet l_rset=p_regStmt.executeQuery("SELECT "+p_primaryColumn.getName()+", "+
                                                p_column.getName()+" FROM "+p_table.getName());
        PreparedStatement l_stmt=p_dbcon.prepareStatement(
            "UPDATE "+p_table.getName()+" SET "+p_column.getName()+" = ? WHERE "+
            p_primaryColumn.getName()+" = ? ");
        try {

        while (l_rset.next()) {
            if (p_column instanceof StringColumn) {
                // The key is read with getInt, so this fits only tables whose key column holds
                // integers.
                int l_primaryColumnValue=l_rset.getInt(1);
                String l_columnValue = l_rset.getString(2);
                l_stmt.setString(1,InstallerUtil.string2HttpSafe(l_columnValue));
                // Rows are matched on the key alone, so rows sharing a column value are updated
                // one by one.
                l_stmt.setInt(2,l_primaryColumnValue);
                l_stmt.execute();
            }
        }
        }
        finally {
            l_stmt.close();
        }

    }


    /**
     * This drops XY_SMB_SHARES table
     */
    protected void stepDropXY_SMB_SHARES( Connection p_dbcon, 
                                          Statement p_regStmt, 
                                          DatabaseInfo p_dbInfo, 
                                          TableHandler p_tableHandler ) 
        throws SQLException, InstallModelException {
        // Uses the private overload, which asks the database info whether the failure is
        // acceptable, rather than the connection overload that ignores every failure.
        doProtectedDrop( p_regStmt, p_dbInfo, 
                         p_tableHandler.getDropStatement(XY_SMB_SHARES.getInstance()) );
    }


    /**
     * recreate XY_SMB_SHARES table
     */
    protected void stepRecreateXY_SMB_SHARES( Connection p_dbcon, 
                                              Statement p_regStmt, 
                                              DatabaseInfo p_dbInfo, 
                                              TableHandler p_tableHandler ) 
    throws SQLException {
        // create the new table
        p_regStmt.execute(p_tableHandler.getCreateStatement(XY_SMB_SHARES.getInstance()));
    }



    /**
     * DROP INDEX index_name
     */
    protected void stepDropTableIndex( Connection p_dbcon, Statement p_regStmt, 
                                       String p_tableName, String p_indexName ) 
    throws SQLException {
        // The table name does not appear in the SQL; only DROP INDEX with the index name runs,
        // through the overload that rolls back and ignores any failure.
        doProtectedDrop( p_regStmt, p_dbcon, "DROP INDEX "+p_indexName);
    }


    /**
     * 4.1.14 change boolean values of string parameters in 
     * XY_SERVER_GROUP_PARAMETERS rows
     */
    protected void stepBooleanParameterFlags( Statement p_regStmt ) throws SQLException {
        // Only rows holding exactly '1' or '0' change; any other value, including 'TRUE' or
        // 'FALSE', is left alone, so running these updates again changes nothing.
        p_regStmt.execute("UPDATE XY_SERVER_GROUP_PARAMETERS SET VALUE='TRUE' WHERE "+
                          "PARAMETER_NAME='Bridelin.Ldap.MemberOfInclusiveFlag' AND VALUE='1'");
        p_regStmt.execute("UPDATE XY_SERVER_GROUP_PARAMETERS SET VALUE='FALSE' WHERE "+
                          "PARAMETER_NAME='Bridelin.Ldap.MemberOfInclusiveFlag' AND VALUE='0'");
        p_regStmt.execute("UPDATE XY_SERVER_GROUP_PARAMETERS SET VALUE='TRUE' WHERE "+
                          "PARAMETER_NAME='Bridelin.Ldap.SSLFlag' AND VALUE='1'");
        p_regStmt.execute("UPDATE XY_SERVER_GROUP_PARAMETERS SET VALUE='FALSE' WHERE "+
                          "PARAMETER_NAME='Bridelin.Ldap.SSLFlag' AND VALUE='0'");
    }    


    /**
     * 4.1.18 caseless path fix; performs no work here.
     */
    protected void stepFixCaselessPaths( Connection p_dbcon ) throws SQLException {
    }


    // needed by several steps above
    protected void doProtectedDrop( Statement p_regStmt, Connection p_dbcon, 
                                    String p_dropSql ) {
       // Every SQLException is swallowed after a rollback, so callers cannot tell a dropped object
       // from one that was never there.
       try {
           p_regStmt.execute(p_dropSql);
       }
       catch( SQLException l_sqe ) {
           // a failed drop is not an error here; roll back and go on
           try {p_dbcon.rollback(); } catch( SQLException l_sqe2 ) {}
       }
    }


    /**
     * <P>This is a convenience routine useful for doing a simple table upgrade of renaming the table and
     * its indexes, and readding the table with its new structure and reindexing. 
     */
    protected void upgradeTable(Connection p_dbcon,Statement p_regStmt, 
                                SqlTable p_table, TableHandler p_tableHandler,
                                String p_versionID )
        throws SQLException {
        // An empty modifier makes the prefix plain V400_, with no extra part.
        upgradeTable( p_dbcon, p_regStmt, p_table, p_tableHandler, "", p_versionID );
    }

    /**
     * <P>This is a convenience routine useful for doing a simple table upgrade of renaming the table and
     * its indexes, and readding the table with its new structure and reindexing. 
     */
    protected void upgradeTable(Connection p_dbcon,Statement p_regStmt, 
                                SqlTable p_table, TableHandler p_tableHandler,
                                String p_stepModifier, String p_versionID )
        throws SQLException {
        // steps named with this version id so this method can be used more than
        // once in an upgrade file

        String l_prefixString=(p_stepModifier.equals(""))? VERSION_PREFIX_400 :
            VERSION_PREFIX_400 + p_stepModifier + "_";

        // step 1 and 2 -- indexes and table rename
        String l_step = p_versionID+"_1";
        // Example: modifier "2" with id G4.1.22 gives prefix V400_2_ and step ids G4.1.22_1,
        // G4.1.22_2_j, G4.1.22_3, G4.1.22_4_j and G4.1.22_5.
        if( !isStep(RESTART_TABLE,l_step,p_dbcon) ) {
            // RENAME TABLE table_name RENAME TO prefix_table_name
            stepRenameTable( p_dbcon, p_regStmt, p_table, l_prefixString );
            // The label appends the modifier to the table name, as in IDG_USERS2; only the label
            // carries it, not the step id.
            setStep(RESTART_TABLE,l_step,p_dbcon,Upgrade.PROCESS_TABLE,
                    p_table.getName()+p_stepModifier );
        }
        
        // rename existing indexes prepending with the prefix
        Index[] l_indexes = p_table.getIndexes( 4, 1, 1 );
        Index l_index;
        // Indexes come from the 4.1.1 definition, and the same array drives both renames and
        // recreates, so each j names one index in both step ids.
        for( int j = 0; j<l_indexes.length; j++ ) {
            l_index = l_indexes[j];
            l_step = p_versionID+"_2_" + j;
            if( !isStep(RESTART_TABLE,l_step,p_dbcon) ) {
              stepRenameIndex( p_dbcon, p_regStmt, p_table, l_index, l_prefixString);
              setStep(RESTART_TABLE,l_step,p_dbcon,Upgrade.PROCESS_INDEX,
                      new String[]{ p_table.getName(), l_index.getName()});
            }
        }
        
        // create table and indexes
        // step 3 -- create table
        l_step = p_versionID+"_3";
        if( !isStep(RESTART_TABLE,l_step,p_dbcon) ) {
            // Uses the 4.1.1 create overload, so the table is built from its 4.1.1 definition.
            stepRecreateTable( p_dbcon, p_regStmt, p_tableHandler, p_table );
            setStep(RESTART_TABLE,l_step,p_dbcon,Upgrade.PROCESS_TABLE,
                    p_table.getName());
        }
        
        // step 4 -- create indexes
        for( int j = 0; j<l_indexes.length; j++ ) {
            l_index = l_indexes[j];
            l_step = p_versionID+"_4_" + j;
            if( !isStep(RESTART_TABLE,l_step,p_dbcon) ) {
                // Each index is recreated at 4.1.1 after the table exists.
                stepRecreateIndex( p_dbcon, p_regStmt, 
                                   p_tableHandler, p_table, l_index );
                setStep(RESTART_TABLE,l_step,p_dbcon,Upgrade.PROCESS_INDEX,
                        new String[]{ p_table.getName(), l_index.getName()});
            }
        }

        // step 5 -- repopulate table from the prefixed table
        l_step = p_versionID+"_5";
        if( !isStep(RESTART_TABLE,l_step,p_dbcon) ) {
            // Copies back from the table renamed in step 1, because both calls pass the same
            // prefix.
            stepRepopulateTable( p_dbcon, p_regStmt, p_table, l_prefixString);
            setStep(RESTART_TABLE,l_step,p_dbcon,Upgrade.PROCESS_TABLE,
                    p_table.getName());
        }
    }

    // needed by stepDropXY_SMB_SHARES
    private void doProtectedDrop( Statement p_regStmt, DatabaseInfo p_dbInfo, 
                               String p_dropSql ) throws InstallModelException {
       // Any failure goes to isSQLExceptionOKDuringDropTables. An accepted failure is rolled back
       // through the statement's own connection and the method returns normally; anything else is
       // rethrown.
       try {
           p_regStmt.execute(p_dropSql);
       }
       catch( SQLException l_sqe ) {
           // the database decides whether a failed drop is acceptable
           boolean isOk=((DatabaseInfoImpl) p_dbInfo).isSQLExceptionOKDuringDropTables(l_sqe);

           // if the sql exception was ok, roll back the failed statement
           if (isOk) {
               // If this rollback itself fails, that error is wrapped and thrown in place of the
               // original drop failure.
               try {p_regStmt.getConnection().rollback();}catch (SQLException l_se){        
                   // this exception, which implies a problem with the connection, is not ok.  rethrow
                     throw new InstallModelException("GlobalSchemaUpgradeFrom40To41:890",l_se);
               }
           }
           else {
               // this exception isn't ok -- rethrow
               throw new InstallModelException("GlobalSchemaUpgradeFrom40To41:738",l_sqe);
           }
       }
    }



    /**
     * The string is registered with ClassVersionCache when the class is initialized, and the
     * returned value is kept in this field.
     */
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/installer/upgrades/GlobalSchemaUpgradeFrom40To41.java,v 1.7 2004/06/23 21:31:59 devuser Exp $");

}
