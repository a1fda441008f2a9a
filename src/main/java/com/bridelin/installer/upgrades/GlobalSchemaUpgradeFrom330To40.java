/*
 * Upgrades a global schema database from version 3.3.0 to the 4.0 line through an ordered chain of
 * numbered step methods, most of which run one SQL statement. That statement is a TableHandler
 * create, index or drop statement, a literal ALTER, UPDATE or INSERT, or an insert fetched by key
 * from the installer's row table. The two-argument upgrade method drives the chain over one shared
 * Statement and Connection. It runs each step only when its key is absent from the restart table
 * and records the key right after, so a run that stops part way can be restarted without repeating
 * finished steps. The chain runs only when the stored version is 3.3.0; afterwards the version is
 * set to 4.0.47 and then moved on to 4.0.48, and a 4.0.46 database is carried forward the same
 * way. Step10 must run before any step check because it creates the restart table the checks read,
 * and step30 stops the whole upgrade when the license key is not valid to install.
 */
package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.BridelinException;
import com.bridelin.installer.DatabaseInfoImpl;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.databases.TableHandler;
import com.bridelin.installer.engine.GlobalSchemaInstaller;
import com.bridelin.installer.engine.LegacyGlobalSchemaUpgrade;
import com.bridelin.installer.engine.Upgrade;
import com.bridelin.installer.engine.UpgradeStep;
import com.bridelin.installer.engine.VersionChanger;
import com.bridelin.license.LicenseKey;
import com.bridelin.license.LicenseManager;
import com.bridelin.storageServer.api.installer.DatabaseInfo;
import com.bridelin.storageServer.api.installer.GlobalSchemaInfo;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.api.installer.NotReadyException;
import com.bridelin.storageServer.tables.IDG_SESSIONS;
import com.bridelin.storageServer.tables.XY_ACL_CFG;
import com.bridelin.storageServer.tables.XY_DIR_CFG;
import com.bridelin.storageServer.tables.XY_FILE_SYSTEMS;
import com.bridelin.storageServer.tables.XY_LDAP_DOMAINS;
import com.bridelin.storageServer.tables.XY_MANAGER;
import com.bridelin.storageServer.tables.XY_NOTIFICATIONS;
import com.bridelin.storageServer.tables.XY_USER_TEMPLATE;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

/*************************************************************************
 *  <b>The upgrade model for upgrading global schema from
 *  3.3.0 to 4.0.0.</b><br>
 *
 *
 *  The upgrade model for upgrading global schema from 3.3.0 to 4.0.0.
 *
 *
 *  @see com.bridelin.installer.databases.TableHandler
 *  @see com.bridelin.installer.engine.Upgrade
 *
 *************************************************************************/


public abstract class GlobalSchemaUpgradeFrom330To40
    extends LegacyGlobalSchemaUpgrade
{
    /**
     * Evaluated once, when the class is initialized, by passing this file's revision header string
     * to ClassVersionCache.addClass; no other code in this class reads the field.
     */
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/installer/upgrades/GlobalSchemaUpgradeFrom330To40.java,v 1.7 2004/07/02 18:43:35 builder Exp $");

    /**
     *  Constructor
     *
     *********************************************************************/

    public GlobalSchemaUpgradeFrom330To40( ProgressAnnouncer p_announcer )
    {
        // Hands the progress announcer to LegacyGlobalSchemaUpgrade; this class declares no
        // instance fields of its own, so every step method works only on the arguments it is
        // given.
        super( p_announcer );

    }

    /**
     *  Method to do the legacy global schema upgrade for 3.3.0 to 4.0.0.
     *
     *  @param  p_dbInfo    - global db infomation including Connections etc.
     *
     *  @exception com.bridelin.common.api.BridelinException
     *
     *********************************************************************/

    public void upgrade( GlobalSchemaInfo p_dbInfo )
        throws BridelinException
    {
        // Create connection:
        Connection l_conn = ((DatabaseInfoImpl) p_dbInfo).getConnection();
        // Runs the whole chain on the connection taken from DatabaseInfoImpl; the cast means
        // p_dbInfo must be a DatabaseInfoImpl, or a ClassCastException escapes before any SQL is
        // run.
        upgrade( p_dbInfo, l_conn );
        try
        {
            // Commits again after the two-argument overload, which has already committed its own
            // work before returning; a commit failure here comes back as InstallModelException
            // tagged GlobalSchemaUpgradeFrom330To40:64.
            l_conn.commit();
        }
        catch( SQLException l_e )
        {
            throw new InstallModelException("GlobalSchemaUpgradeFrom330To40:64", l_e);

        }
    }
    /**
     * Drives the restartable chain on p_dbcon. SQLExceptions from any step, hook, commit or close
     * in the finally block reach the outer catch and are rethrown as InstallModelException.
     * NotReadyException from step30 and NoValueException from the lookups pass through without
     * being wrapped.
     */
    public void upgrade( GlobalSchemaInfo p_dbInfo, Connection p_dbcon )
        throws InstallModelException, NoValueException
    {
        try
        {
            PreparedStatement l_pstmt  = null;
            ResultSet         l_rset   = null;
            // One Statement is created here and shared by every step that takes p_regStmt; it is
            // closed in the finally block below, so step methods must not close it themselves.
            Statement         l_regStmt = p_dbcon.createStatement();
            // Holds the current restart key. Most blocks set it to a fixed key such as G4.0C_20,
            // while the 1000 and 1070 groups set a prefix and append a digit to it.
            String l_step = null;


            // Supplies the CREATE TABLE, CREATE INDEX and DROP text that the table and index steps
            // execute; like the connection, it comes from the DatabaseInfoImpl cast.
            TableHandler l_tableHandler = ((DatabaseInfoImpl) p_dbInfo).getTableHandler();



        // The inner try ties the closes to the statement's life, and the outer try turns any
        // SQLException, including one thrown while closing, into InstallModelException.
        try
        {

            // To do any custom things before the actual schema upgrade begins:
            preupgradehook( p_dbcon, l_pstmt, l_regStmt, l_rset,p_dbInfo ) ;

            // Step10 must always go first!!!!!!!!!!!!!!!!!!!!:
            step10(l_regStmt, p_dbcon);







            /*********************************************
             * Check if the upgrade version is current
             * the process is stateful - each finished step
             * is recorded in the restart table.
             *******************************************/
            if ( isCurrentVersion(3,3,0, p_dbcon, p_dbInfo) )
            {



                // Steps for initial installation


                l_step = "G4.0C_20";
                // A rerun skips step20 when G4.0C_20 is already recorded. Because the key is
                // written only after step20 returns, a failure inside step20 leaves the key absent
                // and the create is tried again on the next run.
                if ( ! isStep(RESTART_TABLE, l_step, p_dbcon) )
                {
                    step20(l_regStmt, l_tableHandler );
                    // The kind and name arguments travel with the key; which SQL runs is decided
                    // only by the step method called just above.
                    setStep(RESTART_TABLE, l_step, p_dbcon, Upgrade.CREATE_TABLE, "XY_MANAGER" );
                }

                l_step = "G4.0C_30";
                if ( ! isStep(RESTART_TABLE, l_step, p_dbcon) )
                {
                    // step30 validates and stores the license. If the key is not valid to install
                    // it throws NotReadyException, so G4.0C_30 is never recorded and none of the
                    // later steps runs in this pass.
                    step30( p_dbInfo, p_dbcon );
                    setStep(RESTART_TABLE, l_step, p_dbcon, Upgrade.PROCESS_TABLE, "XY_MANAGER" );
                }

                l_step = "G4.0C_40";
                if ( ! isStep(RESTART_TABLE, l_step, p_dbcon) )
                {
                    // step40 and the other sequence and parameter steps run insert SQL held by the
                    // GlobalSchemaInstaller, looked up by a TABLE/name key such as
                    // XY_SEQUENCES/xyf_comments.
                    step40(l_regStmt, p_dbInfo );
                    setStep(RESTART_TABLE, l_step, p_dbcon, Upgrade.PROCESS_TABLE, "XYF_COMMENTS" );
                }

                l_step = "G4.0C_50";
                if ( ! isStep(RESTART_TABLE, l_step, p_dbcon) )
                {
                    // XY_ACL_CFG is created through TableHandler, like every other new table in
                    // this chain.
                    step50(l_regStmt, l_tableHandler );
                    setStep(RESTART_TABLE, l_step, p_dbcon, Upgrade.CREATE_TABLE, "XY_ACL_CFG" );
                }

                l_step = "G4.0C_60";
                if ( ! isStep(RESTART_TABLE, l_step, p_dbcon) )
                {
                    // Steps 60, 70 and 80 insert sequence rows only; the XY_LDAP_DOMAINS and
                    // XY_DIR_CFG tables themselves are created later, by step550 and step570.
                    step60(l_regStmt, p_dbInfo );
                    setStep(RESTART_TABLE, l_step, p_dbcon, Upgrade.PROCESS_TABLE, "XY_LDAP_DOMAINS" );
                }

                l_step = "G4.0C_70";
                if ( ! isStep(RESTART_TABLE, l_step, p_dbcon) )
                {
                    step70(l_regStmt, p_dbInfo );
                    setStep(RESTART_TABLE, l_step, p_dbcon, Upgrade.PROCESS_TABLE, "XY_HOME_CFG" );
                }

                l_step = "G4.0C_80";
                if ( ! isStep(RESTART_TABLE, l_step, p_dbcon) )
                {
                    step80(l_regStmt, p_dbInfo );
                    setStep(RESTART_TABLE, l_step, p_dbcon, Upgrade.PROCESS_TABLE, "XY_DIR_CFG" );
                }

                l_step = "G4.0C_160";
                if ( ! isStep(RESTART_TABLE, l_step, p_dbcon) )
                {
                    // Steps 160 to 340 each insert one LDAP server group parameter row under its
                    // own key. A rerun therefore inserts only the rows whose keys were not yet
                    // recorded.
                    step160(l_regStmt, p_dbInfo );
                    setStep(RESTART_TABLE, l_step, p_dbcon, Upgrade.ADD_PARAM, "Bridelin.Ldap.AppUserDN" );
                }

                l_step = "G4.0C_170";
                if ( ! isStep(RESTART_TABLE, l_step, p_dbcon) )
                {
                    step170(l_regStmt, p_dbInfo );
                    setStep(RESTART_TABLE, l_step, p_dbcon, Upgrade.ADD_PARAM, "Bridelin.Ldap.AppPassword" );
                }

                l_step = "G4.0C_260";
                if ( ! isStep(RESTART_TABLE, l_step, p_dbcon) )
                {
                    step260(l_regStmt, p_dbInfo );
                    setStep(RESTART_TABLE, l_step, p_dbcon, Upgrade.ADD_PARAM, "Bridelin.Ldap.ObjectClassAttrName" );
                }

                l_step = "G4.0C_270";
                if ( ! isStep(RESTART_TABLE, l_step, p_dbcon) )
                {
                    step270(l_regStmt, p_dbInfo );
                    setStep(RESTART_TABLE, l_step, p_dbcon, Upgrade.ADD_PARAM, "Bridelin.Ldap.UserObjectClassAttrValue" );
                }

                l_step = "G4.0C_280";
                if ( ! isStep(RESTART_TABLE, l_step, p_dbcon) )
                {
                    step280(l_regStmt, p_dbInfo );
                    setStep(RESTART_TABLE, l_step, p_dbcon, Upgrade.ADD_PARAM, "Bridelin.Ldap.GroupObjectClassAttrValue" );
                }

                l_step = "G4.0C_310";
                if ( ! isStep(RESTART_TABLE, l_step, p_dbcon) )
                {
                    step310(l_regStmt, p_dbInfo );
                    setStep(RESTART_TABLE, l_step, p_dbcon, Upgrade.ADD_PARAM, "Bridelin.Ldap.GroupMemberAttrName" );
                }

                l_step = "G4.0C_320";
                if ( ! isStep(RESTART_TABLE, l_step, p_dbcon) )
                {
                    step320(l_regStmt, p_dbInfo );
                    setStep(RESTART_TABLE, l_step, p_dbcon, Upgrade.ADD_PARAM, "Bridelin.Ldap.Type" );
                }

                l_step = "G4.0C_330";
                if ( ! isStep(RESTART_TABLE, l_step, p_dbcon) )
                {
                    step330(l_regStmt, p_dbInfo );
                    setStep(RESTART_TABLE, l_step, p_dbcon, Upgrade.ADD_PARAM, "Bridelin.Ldap.SearchTimeLimit" );
                }

                l_step = "G4.0C_340";
                if ( ! isStep(RESTART_TABLE, l_step, p_dbcon) )
                {
                    step340(l_regStmt, p_dbInfo );
                    setStep(RESTART_TABLE, l_step, p_dbcon, Upgrade.ADD_PARAM, "Bridelin.Ldap.GroupDisplayNameAttrName" );
                }

                l_step = "G4.0C_400";
                if ( ! isStep(RESTART_TABLE, l_step, p_dbcon) )
                {
                    // XY_NOTIFICATIONS is created at G4.0C_400, ahead of its indexes: N1 in
                    // step490 and N2 to N4 in steps 1110 to 1130, all of which need the table to
                    // exist.
                    step400(l_regStmt, l_tableHandler );
                    setStep(RESTART_TABLE, l_step, p_dbcon, Upgrade.CREATE_TABLE, "XY_NOTIFICATIONS" );
                }

                l_step = "G4.0C_410";
                if ( ! isStep(RESTART_TABLE, l_step, p_dbcon) )
                {
                    step410(l_regStmt, p_dbInfo );
                    setStep(RESTART_TABLE, l_step, p_dbcon, Upgrade.MISC_UPGRADE_STEP, "add the sequence for Notification IDs" );
                }

                l_step = "G4.0C_420";
                if ( ! isStep(RESTART_TABLE, l_step, p_dbcon) )
                {
                    step420(l_regStmt, p_dbInfo );
                    setStep(RESTART_TABLE, l_step, p_dbcon, Upgrade.MISC_UPGRADE_STEP, "add the sequence for Subscription IDs" );
                }

                l_step = "G4.0C_430";
                if ( ! isStep(RESTART_TABLE, l_step, p_dbcon) )
                {
                    // Adds display_name to the 3.3.0 xy_file_systems while it still has its old
                    // name. step530 later reads DISPLAY_NAME from the renamed copy, so this step
                    // has to stay ahead of step500.
                    step430(l_regStmt );
                    setStep(RESTART_TABLE, l_step, p_dbcon, Upgrade.PROCESS_TABLE, "XY_FILE_SYSTEMS" );
                }

                l_step = "G4.0C_440";
                if ( ! isStep(RESTART_TABLE, l_step, p_dbcon) )
                {
                    // Steps 440 to 470 each insert one StorageServer parameter row fetched from
                    // the installer's row table.
                    step440(l_regStmt, p_dbInfo );
                    setStep(RESTART_TABLE, l_step, p_dbcon, Upgrade.ADD_PARAM, "Bridelin.StorageServer.NotificationsEnabled" );
                }

                l_step = "G4.0C_450";
                if ( ! isStep(RESTART_TABLE, l_step, p_dbcon) )
                {
                    step450(l_regStmt, p_dbInfo );
                    setStep(RESTART_TABLE, l_step, p_dbcon, Upgrade.ADD_PARAM, "Bridelin.StorageServer.NotificationsEmailSender" );
                }

                l_step = "G4.0C_460";
                if ( ! isStep(RESTART_TABLE, l_step, p_dbcon) )
                {
                    step460(l_regStmt, p_dbInfo );
                    setStep(RESTART_TABLE, l_step, p_dbcon, Upgrade.ADD_PARAM, "Bridelin.StorageServer.NotificationsPerResourceDelay" );
                }

                l_step = "G4.0C_470";
                if ( ! isStep(RESTART_TABLE, l_step, p_dbcon) )
                {
                    step470(l_regStmt, p_dbInfo );
                    setStep(RESTART_TABLE, l_step, p_dbcon, Upgrade.ADD_PARAM, "Bridelin.StorageServer.SubscriptionsDefaultExpiration" );
                }

                l_step = "G4.0C_480";
                if ( ! isStep(RESTART_TABLE, l_step, p_dbcon) )
                {
                    step480(l_regStmt, p_dbInfo );
                    setStep(RESTART_TABLE, l_step, p_dbcon, Upgrade.MISC_UPGRADE_STEP, "add the sequence for Subscription groups" );
                }

                l_step = "G4.0C_490";
                if ( ! isStep(RESTART_TABLE, l_step, p_dbcon) )
                {
                    step490(l_regStmt, l_tableHandler );
                    setStep(RESTART_TABLE, l_step, p_dbcon, Upgrade.CREATE_INDEX, new String[]{"XY_NOTIFICATIONS", "XY_NOTICES_N1"} );
                }

                l_step = "G4.0C_500";
                if ( ! isStep(RESTART_TABLE, l_step, p_dbcon) )
                {
                    // Steps 500 to 540 rebuild XY_FILE_SYSTEMS. They rename the old table and its
                    // U1 index out of the way, create the new table, copy the rows across and
                    // create U1 again under its original name. The renames must come first because
                    // the new table and index reuse those names.
                    step500(l_regStmt, p_dbcon, l_pstmt );
                    setStep(RESTART_TABLE, l_step, p_dbcon, Upgrade.PROCESS_TABLE, "XY_FILE_SYSTEMS" );
                }

                l_step = "G4.0C_510";
                if ( ! isStep(RESTART_TABLE, l_step, p_dbcon) )
                {
                    // Renaming the index frees the XY_FILE_SYSTEMS_U1 name that step540 creates
                    // again on the new table.
                    step510(l_regStmt, p_dbcon, l_pstmt );
                    setStep(RESTART_TABLE, l_step, p_dbcon, Upgrade.PROCESS_INDEX, new String[]{"XY_FILE_SYSTEMS", "XY_FILE_SYSTEMS_U1"} );
                }

                l_step = "G4.0C_520";
                if ( ! isStep(RESTART_TABLE, l_step, p_dbcon) )
                {
                    // Creates the 4.0 table under the name step500 has just freed.
                    step520(l_regStmt, l_tableHandler );
                    setStep(RESTART_TABLE, l_step, p_dbcon, Upgrade.PROCESS_TABLE, "XY_FILE_SYSTEMS" );
                }

                l_step = "G4.0C_530";
                if ( ! isStep(RESTART_TABLE, l_step, p_dbcon) )
                {
                    // The copy needs both the renamed source from step500 and the new target from
                    // step520, which is why it is recorded only after both of them.
                    step530(l_regStmt );
                    setStep(RESTART_TABLE, l_step, p_dbcon, Upgrade.PROCESS_TABLE, "XY_FILE_SYSTEMS" );
                }

                l_step = "G4.0C_540";
                if ( ! isStep(RESTART_TABLE, l_step, p_dbcon) )
                {
                    // The index is built after the copy, so it covers the rows already moved
                    // across.
                    step540(l_regStmt, l_tableHandler );
                    setStep(RESTART_TABLE, l_step, p_dbcon, Upgrade.PROCESS_INDEX, new String[]{"XY_FILE_SYSTEMS", "XY_FILE_SYSTEMS_U1"} );
                }

                l_step = "G4.0C_550";
                if ( ! isStep(RESTART_TABLE, l_step, p_dbcon) )
                {
                    // Steps 550, 560 and 570 create tables that had no 3.3.0 counterpart touched
                    // by this chain.
                    step550(l_regStmt, l_tableHandler );
                    setStep(RESTART_TABLE, l_step, p_dbcon, Upgrade.CREATE_TABLE, "XY_LDAP_DOMAINS" );
                }

                l_step = "G4.0C_560";
                if ( ! isStep(RESTART_TABLE, l_step, p_dbcon) )
                {
                    step560(l_regStmt, l_tableHandler );
                    setStep(RESTART_TABLE, l_step, p_dbcon, Upgrade.CREATE_TABLE, "XY_USER_TEMPLATE" );
                }

                l_step = "G4.0C_570";
                if ( ! isStep(RESTART_TABLE, l_step, p_dbcon) )
                {
                    step570(l_regStmt, l_tableHandler );
                    setStep(RESTART_TABLE, l_step, p_dbcon, Upgrade.CREATE_TABLE, "XY_DIR_CFG" );
                }

                l_step = "G4.0C_650";
                if ( ! isStep(RESTART_TABLE, l_step, p_dbcon) )
                {
                    // Steps 650 to 790 add logging, web UI, virus scan, subscription and LDAP
                    // parameter rows, one key each.
                    step650(l_regStmt, p_dbInfo );
                    setStep(RESTART_TABLE, l_step, p_dbcon, Upgrade.ADD_PARAM, "Bridelin.Log.NotificationsTrace" );
                }

                l_step = "G4.0C_660";
                if ( ! isStep(RESTART_TABLE, l_step, p_dbcon) )
                {
                    step660(l_regStmt, p_dbInfo );
                    setStep(RESTART_TABLE, l_step, p_dbcon, Upgrade.ADD_PARAM, "Bridelin.StorageServer.SubscriptionsReportOffset" );
                }

                l_step = "G4.0C_670";
                if ( ! isStep(RESTART_TABLE, l_step, p_dbcon) )
                {
                    step670(l_regStmt, p_dbInfo );
                    setStep(RESTART_TABLE, l_step, p_dbcon, Upgrade.ADD_PARAM, "Bridelin.WebUI.WebUIEnabled" );
                }

                l_step = "G4.0C_680";
                if ( ! isStep(RESTART_TABLE, l_step, p_dbcon) )
                {
                    step680(l_regStmt, p_dbInfo );
                    setStep(RESTART_TABLE, l_step, p_dbcon, Upgrade.ADD_PARAM, "Bridelin.Log.VirusScanTrace" );
                }

                l_step = "G4.0C_700";
                if ( ! isStep(RESTART_TABLE, l_step, p_dbcon) )
                {
                    step700(l_regStmt, p_dbInfo );
                    setStep(RESTART_TABLE, l_step, p_dbcon, Upgrade.ADD_PARAM, "Bridelin.VirusScan.Class" );
                }

                l_step = "G4.0C_720";
                if ( ! isStep(RESTART_TABLE, l_step, p_dbcon) )
                {
                    step720(l_regStmt, p_dbInfo );
                    setStep(RESTART_TABLE, l_step, p_dbcon, Upgrade.ADD_PARAM, "Bridelin.VirusScan.MaxSimultaneous" );
                }

                l_step = "G4.0C_740";
                if ( ! isStep(RESTART_TABLE, l_step, p_dbcon) )
                {
                    step740(l_regStmt, p_dbInfo );
                    setStep(RESTART_TABLE, l_step, p_dbcon, Upgrade.ADD_PARAM, "Bridelin.StorageServer.SubscriptionsReportFrequency" );
                }

                l_step = "G4.0C_750";
                if ( ! isStep(RESTART_TABLE, l_step, p_dbcon) )
                {
                    step750(l_regStmt, p_dbInfo );
                    setStep(RESTART_TABLE, l_step, p_dbcon, Upgrade.ADD_PARAM, "Bridelin.Ldap.MemberOfInclusiveFlag" );
                }

                l_step = "G4.0C_790";
                if ( ! isStep(RESTART_TABLE, l_step, p_dbcon) )
                {
                    step790(l_regStmt, p_dbInfo );
                    setStep(RESTART_TABLE, l_step, p_dbcon, Upgrade.ADD_PARAM, "Bridelin.Ldap.SearchType" );
                }

                l_step = "G4.0C_810";
                if ( ! isStep(RESTART_TABLE, l_step, p_dbcon) )
                {
                    // Steps 810, 860, 870 and 920 each insert one sequence row by its XY_SEQUENCES
                    // key.
                    step810(l_regStmt, p_dbInfo );
                    setStep(RESTART_TABLE, l_step, p_dbcon, Upgrade.MISC_UPGRADE_STEP, "add size offset sequence" );
                }

                l_step = "G4.0C_820";
                if ( ! isStep(RESTART_TABLE, l_step, p_dbcon) )
                {
                    // Adds primary_flag to xy_network_address_aliases; step830 then sets it to 'N'
                    // on every row present at that moment.
                    step820(l_regStmt );
                    setStep(RESTART_TABLE, l_step, p_dbcon, Upgrade.PROCESS_TABLE, "XY_NETWORK_ADDRESS_ALIASES" );
                }

                l_step = "G4.0C_830";
                if ( ! isStep(RESTART_TABLE, l_step, p_dbcon) )
                {
                    step830(l_regStmt );
                    setStep(RESTART_TABLE, l_step, p_dbcon, Upgrade.PROCESS_TABLE, "XY_NETWORK_ADDRESS_ALIASES" );
                }

                l_step = "G4.0C_840";
                if ( ! isStep(RESTART_TABLE, l_step, p_dbcon) )
                {
                    step840(l_regStmt, p_dbInfo );
                    setStep(RESTART_TABLE, l_step, p_dbcon, Upgrade.ADD_PARAM, "Bridelin.Internal.MaxPrincipalSearchResults" );
                }

                l_step = "G4.0C_850";
                if ( ! isStep(RESTART_TABLE, l_step, p_dbcon) )
                {
                    step850(l_regStmt, p_dbInfo );
                    setStep(RESTART_TABLE, l_step, p_dbcon, Upgrade.ADD_PARAM, "Bridelin.Ldap.Enabled" );
                }

                l_step = "G4.0C_860";
                if ( ! isStep(RESTART_TABLE, l_step, p_dbcon) )
                {
                    step860(l_regStmt, p_dbInfo );
                    setStep(RESTART_TABLE, l_step, p_dbcon, Upgrade.MISC_UPGRADE_STEP, "add xyf_urls sequence" );
                }

                l_step = "G4.0C_870";
                if ( ! isStep(RESTART_TABLE, l_step, p_dbcon) )
                {
                    step870(l_regStmt, p_dbInfo );
                    setStep(RESTART_TABLE, l_step, p_dbcon, Upgrade.MISC_UPGRADE_STEP, "add xy_file_systems sequence" );
                }

                l_step = "G4.0C_880";
                if ( ! isStep(RESTART_TABLE, l_step, p_dbcon) )
                {
                    // IDG_SESSIONS is dropped and created again rather than altered, so session
                    // rows stored before the upgrade are not carried over. step890 creates the new
                    // layout, and steps 900 and 910 add its U1 and U2 indexes.
                    step880(l_regStmt, l_tableHandler );
                    setStep(RESTART_TABLE, l_step, p_dbcon, Upgrade.PROCESS_TABLE, "IDG_SESSIONS" );
                }

                l_step = "G4.0C_890";
                if ( ! isStep(RESTART_TABLE, l_step, p_dbcon) )
                {
                    step890(l_regStmt, l_tableHandler );
                    setStep(RESTART_TABLE, l_step, p_dbcon, Upgrade.PROCESS_TABLE, "IDG_SESSIONS" );
                }

                l_step = "G4.0C_900";
                if ( ! isStep(RESTART_TABLE, l_step, p_dbcon) )
                {
                    step900(l_regStmt, l_tableHandler );
                    setStep(RESTART_TABLE, l_step, p_dbcon, Upgrade.CREATE_INDEX, new String[]{"IDG_SESSIONS", "IDG_SESSIONS_U1"} );
                }

                l_step = "G4.0C_910";
                if ( ! isStep(RESTART_TABLE, l_step, p_dbcon) )
                {
                    step910(l_regStmt, l_tableHandler );
                    setStep(RESTART_TABLE, l_step, p_dbcon, Upgrade.CREATE_INDEX, new String[]{"IDG_SESSIONS", "IDG_SESSIONS_U2"} );
                }

                l_step = "G4.0C_920";
                if ( ! isStep(RESTART_TABLE, l_step, p_dbcon) )
                {
                    step920(l_regStmt, p_dbInfo );
                    setStep(RESTART_TABLE, l_step, p_dbcon, Upgrade.MISC_UPGRADE_STEP, "add the sequence for the deliverer" );
                }

                l_step = "G4.0C_1000_";
                // The key is the prefix plus a digit; for example G4.0C_1000_ plus 1 gives
                // G4.0C_1000_1. The seven LDAP attribute-name parameters of steps 1000 to 1060 are
                // tracked as G4.0C_1000_1 to G4.0C_1000_7, and each one is still checked and
                // recorded on its own.
                if ( ! isStep(RESTART_TABLE, l_step+"1", p_dbcon) )
                {
                    step1000(l_regStmt, p_dbInfo );
                    setStep(RESTART_TABLE, l_step+"1", p_dbcon, Upgrade.ADD_PARAM, "Bridelin.Ldap.UseridAttributeName" );
                }
                if ( ! isStep(RESTART_TABLE, l_step+"2", p_dbcon) )
                {
                    step1010(l_regStmt, p_dbInfo );
                    setStep(RESTART_TABLE, l_step+"2", p_dbcon, Upgrade.ADD_PARAM, "Bridelin.Ldap.UserDisplaynameAttributeName" );
                }
                if ( ! isStep(RESTART_TABLE, l_step+"3", p_dbcon) )
                {
                    step1020(l_regStmt, p_dbInfo );
                    setStep(RESTART_TABLE, l_step+"3", p_dbcon, Upgrade.ADD_PARAM, "Bridelin.Ldap.UserEmailAttributeName" );
                }
                if ( ! isStep(RESTART_TABLE, l_step+"4", p_dbcon) )
                {
                    step1030(l_regStmt, p_dbInfo );
                    setStep(RESTART_TABLE, l_step+"4", p_dbcon, Upgrade.ADD_PARAM, "Bridelin.Ldap.UserLanguageAttributeName" );
                }
                if ( ! isStep(RESTART_TABLE, l_step+"5", p_dbcon) )
                {
                    step1040(l_regStmt, p_dbInfo );
                    setStep(RESTART_TABLE, l_step+"5", p_dbcon, Upgrade.ADD_PARAM, "Bridelin.Ldap.UserTimezoneAttributeName" );
                }
                if ( ! isStep(RESTART_TABLE, l_step+"6", p_dbcon) )
                {
                    step1050(l_regStmt, p_dbInfo );
                    setStep(RESTART_TABLE, l_step+"6", p_dbcon, Upgrade.ADD_PARAM, "Bridelin.Ldap.UserUniqueIDAttributeName" );
                }
                if ( ! isStep(RESTART_TABLE, l_step+"7", p_dbcon) )
                {
                    step1060(l_regStmt, p_dbInfo );
                    setStep(RESTART_TABLE, l_step+"7", p_dbcon, Upgrade.ADD_PARAM, "Bridelin.Ldap.UserMemberOfAttributeName" );
                }

                l_step = "G4.0C_1070_";
                // The same suffix scheme gives G4.0C_1070_1 and G4.0C_1070_2 for the two virus
                // scan copying parameters of steps 1070 and 1080.
                if ( ! isStep(RESTART_TABLE, l_step+"1", p_dbcon) )
                {
                    step1070(l_regStmt, p_dbInfo );
                    setStep(RESTART_TABLE, l_step+"1", p_dbcon, Upgrade.ADD_PARAM, "Bridelin.VirusScan.CopyingCommandLineDirectory" );
                }
                if ( ! isStep(RESTART_TABLE, l_step+"2", p_dbcon) )
                {
                    step1080(l_regStmt, p_dbInfo );
                    setStep(RESTART_TABLE, l_step+"2", p_dbcon, Upgrade.ADD_PARAM, "Bridelin.VirusScan.CopyingCommandLineTemplate" );
                }

                l_step = "G4.0C_1090";
                if ( ! isStep(RESTART_TABLE, l_step, p_dbcon) )
                {
                    step1090(l_regStmt, p_dbInfo );
                    setStep(RESTART_TABLE, l_step, p_dbcon, Upgrade.ADD_PARAM, "Bridelin.VirusScan.ServerGroups" );
                }

                l_step = "G4.0C_1100";
                if ( ! isStep(RESTART_TABLE, l_step, p_dbcon) )
                {
                    step1100(l_regStmt, p_dbInfo );
                    setStep(RESTART_TABLE, l_step, p_dbcon, Upgrade.ADD_PARAM, "Bridelin.StorageServer.DefaultTimezone" );
                }

                l_step = "G4.0C_1110";
                if ( ! isStep(RESTART_TABLE, l_step, p_dbcon) )
                {
                    // Steps 1110 to 1130 add the remaining XY_NOTIFICATIONS indexes, N2 to N4,
                    // each under its own key.
                    step1110(l_regStmt, l_tableHandler );
                    setStep(RESTART_TABLE, l_step, p_dbcon, Upgrade.CREATE_INDEX, new String[]{"XY_NOTIFICATIONS", "XY_NOTICES_N2"} );
                }

                l_step = "G4.0C_1120";
                if ( ! isStep(RESTART_TABLE, l_step, p_dbcon) )
                {
                    step1120(l_regStmt, l_tableHandler );
                    setStep(RESTART_TABLE, l_step, p_dbcon, Upgrade.CREATE_INDEX, new String[]{"XY_NOTIFICATIONS", "XY_NOTICES_N3"} );
                }

                l_step = "G4.0C_1130";
                if ( ! isStep(RESTART_TABLE, l_step, p_dbcon) )
                {
                    step1130(l_regStmt, l_tableHandler );
                    setStep(RESTART_TABLE, l_step, p_dbcon, Upgrade.CREATE_INDEX, new String[]{"XY_NOTIFICATIONS", "XY_NOTICES_N4"} );
                }

                //  set current version so subsequent upgrades will run:
                VersionChanger.setCurrentVersion(4,0,47, p_dbcon);

            } //isCurrentVersion

            /*********************************************
             * Check if the upgrade version is current
             *******************************************/

            if ( isCurrentVersion(4,0,46, p_dbcon, p_dbInfo) )
            {
                // A database already at 4.0.46 skips the 3.3.0 chain and is moved to 4.0.47 here;
                // the next check then takes it on to 4.0.48 in the same run.
                VersionChanger.setCurrentVersion(4,0,47, p_dbcon);

            } //isCurrentVersion

            /*********************************************
             * Check if the upgrade version is current
             *******************************************/
            if ( isCurrentVersion(4,0,47, p_dbcon, p_dbInfo) )
            {
                // Every path that gets here ends at 4.0.48: a 3.3.0 database set to 4.0.47 by the
                // chain above, or a 4.0.46 database moved on by the previous block, matches this
                // check in the same run. A database at none of these versions gets only step10 and
                // the hooks.
                VersionChanger.setCurrentVersion(4,0,48, p_dbcon);

            } //isCurrentVersion

            // To do any custom things after all of the steps in the upgrade is finished:
            postupgradehook( p_dbcon, l_pstmt, l_regStmt, l_rset, p_dbInfo );

            // Commit changes
            p_dbcon.commit();

        }  // try
        finally
        {
            // These closes run whether the steps finished or threw. A close that throws
            // SQLException skips the closes after it and is turned into InstallModelException by
            // the outer catch.
            if (l_rset       != null) { l_rset.close();                l_rset       = null; }
            if (l_regStmt    != null) { l_regStmt.close();             l_regStmt    = null; }
            if (l_pstmt      != null) { l_pstmt.close();               l_pstmt      = null; }
        }


        }  // top Try
        catch ( SQLException l_se )
        {
             // Only SQLException is wrapped here, with the tag GlobalSchemaUpgradeFrom330To40:586;
             // the other declared exceptions propagate as thrown.
             throw new InstallModelException("GlobalSchemaUpgradeFrom330To40:586", l_se);
        };

    }

    /*************************************************************************
     * Need to implement this to pass a UpgradeStep list for
     * the final part of upgrade where Upgrade listener is being used
     *
     * @return UpgradeStep[], the list of UpgradeSteps for the current Upgrade
     * @exception none
     **********************************************************************/
    public UpgradeStep[] getUpgradeSteps()
    {
        // Returns null, so no UpgradeStep list comes from this class; its steps are run and
        // tracked only by the two-argument upgrade method through the restart table.
        return null;
    }


    /*************************************************************************
     * Need to implement this to pass a String for
     * the final part of upgrade where that string is used
     *
     * @return String, name of the restart table for the xml file
     * @exception none
     **********************************************************************/
    public String getRestartTableName()
    {
        // Returns the same constant that every isStep and setStep call in upgrade passes, so a
        // caller looks at the table the chain records into.
        return RESTART_TABLE;
    }

    /*************************************************************************
     * Returns the major version of this upgrade.
     *
     *  @return int, the major version of the upgrade
     *
     * @exception none
    *****end****/
    public int getUpgradeMajorVersion()
    {
        // Together with getUpgradeMinorVersion this reports 4.0, while the schema version that
        // upgrade stores ends at 4.0.48.
        return 4;
    }

    /*********************************
     * Returns the minor version of this upgrade.
     *
     *  @return int, the minor version of the upgrade
     *
     * @exception none
     *****end****/
    public int getUpgradeMinorVersion()
    {
        return 0;
    }




    /*******************************************************
     *  Protected steps for initial installation
     ********************************************************/

// Step 10 -- create v330_upgrade_restart table
protected void step10(Statement p_regStmt, Connection p_dbcon)
    throws SQLException
{
    // Creates the restart table with one text column, step, and commits at once, so the table
    // survives even if a later step fails and is rolled back.
    try
    {
        p_regStmt.execute(SQLSTATEMENT_CREATE_RESTART_TABLE );
        p_dbcon.commit();
    }
    catch( SQLException l_se )
    {
        // A SQLException, such as the one a rerun gets when the table already exists, is rolled
        // back and not rethrown, so the chain still starts. With autocommit off, this rollback
        // also discards anything left uncommitted on p_dbcon, including work done by
        // preupgradehook.
        p_dbcon.rollback();
    }
} // step10


// Step 20 -- create xy_manager
protected void step20(Statement p_regStmt, TableHandler p_tableHandler)
    throws SQLException
{
  // Executes the TableHandler's CREATE TABLE text for XY_MANAGER; every create and create-index
  // call in this class passes the same 4, 1, 0 arguments.
  p_regStmt.execute(p_tableHandler.
                    getCreateStatement(XY_MANAGER.getInstance(),
                                       4,
                                       1,
                                       0));

} // step20


// Step 30 -- process xy_manager
protected void step30(GlobalSchemaInfo p_dbInfo, Connection p_dbCon )
    throws InstallModelException, NoValueException
{
    // Takes the license string from the parent of the install model, which again requires p_dbInfo
    // to be a DatabaseInfoImpl.
    String l_license = ((DatabaseInfoImpl)p_dbInfo).getParent().getLicense().getValue();

    //validate the license key
    LicenseKey l_key = new LicenseKey( l_license );
    boolean    l_valid = false;

    // Any exception from isValidToInstall is swallowed and leaves l_valid false, so a key that
    // cannot be checked is treated the same as an invalid one.
    try
    { l_valid = l_key.isValidToInstall(); }
    catch (Exception l_e) {}

    // Throwing here stops the step before anything is written, so G4.0C_30 stays unrecorded and
    // the next run checks the license again.
    if (l_valid == false)
    { throw new NotReadyException("GlobalSchemaUpgradeFrom330To40:632", "No valid license key was entered or found."); }

    //write the license key out to the database
    writeLicenseToDB(l_license, p_dbCon);

} // step30


// Step 40 -- process xyf_comments
protected void step40(Statement p_regStmt, DatabaseInfo p_dbInfo )
    throws SQLException, NoValueException
{
    // The installer returned by getInstaller must be a GlobalSchemaInstaller and the table entry
    // must be a String, or the casts throw ClassCastException. Hashtable.get returns null for a
    // key that is absent, and that null is handed straight to execute.
    p_regStmt.execute((String)((GlobalSchemaInstaller)(((DatabaseInfoImpl)p_dbInfo).getInstaller())).getInsertBridelinRows().get("XY_SEQUENCES/xyf_comments")); // add xyf_comments sequence
} // step40


// Step 50 -- create xy_acl_cfg
protected void step50(Statement p_regStmt, TableHandler p_tableHandler)
    throws SQLException
{
  p_regStmt.execute(p_tableHandler.getCreateStatement(XY_ACL_CFG.getInstance(),
                    4,
                    1,
                    0) );
} // step50


// Step 60 -- process xy_ldap_domains
protected void step60(Statement p_regStmt, DatabaseInfo p_dbInfo )
    throws SQLException, NoValueException
{
    // Only the sequence row is inserted here; the XY_LDAP_DOMAINS table itself is created later,
    // by step550.
    p_regStmt.execute((String)((GlobalSchemaInstaller)(((DatabaseInfoImpl)p_dbInfo).getInstaller())).getInsertBridelinRows().get("XY_SEQUENCES/xy_ldap_domains")); // add xy_ldap_domains sequence
} // step60


// Step 70 -- process xy_home_cfg
protected void step70(Statement p_regStmt, DatabaseInfo p_dbInfo )
    throws SQLException, NoValueException
{
    p_regStmt.execute((String)((GlobalSchemaInstaller)(((DatabaseInfoImpl)p_dbInfo).getInstaller())).getInsertBridelinRows().get("XY_SEQUENCES/xy_home_cfg"));   // add xy_home_cfg sequence
} // step70


// Step 80 -- process xy_dir_cfg
protected void step80(Statement p_regStmt, DatabaseInfo p_dbInfo )
    throws SQLException, NoValueException
{
   // Only the sequence row is inserted here; the XY_DIR_CFG table itself is created later, by
   // step570.
   p_regStmt.execute((String)((GlobalSchemaInstaller)(((DatabaseInfoImpl)p_dbInfo).getInstaller())).getInsertBridelinRows().get("XY_SEQUENCES/xy_dir_cfg"));   // add xy_dir_cfg sequence
} // step80


// Step 160 -- process Bridelin.Ldap.AppUserDN
protected void step160(Statement p_regStmt, DatabaseInfo p_dbInfo )
    throws SQLException, NoValueException
{
  // Server group parameter steps look up keys of the form XY_SERVER_GROUP_PARAMETERS followed by a
  // slash and the parameter name; each executes whatever insert text the installer holds under
  // that key.
  p_regStmt.execute((String)((GlobalSchemaInstaller)(((DatabaseInfoImpl)p_dbInfo).getInstaller())).getInsertBridelinRows().get("XY_SERVER_GROUP_PARAMETERS/Bridelin.Ldap.AppUserDN")); // add Bridelin.Ldap.AppUserDN server group paramter
} // step160


// Step 170 -- process Bridelin.Ldap.AppPassword
protected void step170(Statement p_regStmt, DatabaseInfo p_dbInfo )
    throws SQLException, NoValueException
{
  p_regStmt.execute((String)((GlobalSchemaInstaller)(((DatabaseInfoImpl)p_dbInfo).getInstaller())).getInsertBridelinRows().get("XY_SERVER_GROUP_PARAMETERS/Bridelin.Ldap.AppPassword")); // add Bridelin.Ldap.AppPassword server group parameter
} // step170


// Step 260 -- process Bridelin.Ldap.ObjectClassAttrName
protected void step260(Statement p_regStmt, DatabaseInfo p_dbInfo )
    throws SQLException, NoValueException
{
  p_regStmt.execute((String)((GlobalSchemaInstaller)(((DatabaseInfoImpl)p_dbInfo).getInstaller())).getInsertBridelinRows().get("XY_SERVER_GROUP_PARAMETERS/Bridelin.Ldap.ObjectClassAttrName")); // add Bridelin.Ldap.ObjectClassAttrName server group parameter
} // step260


// Step 270 -- process Bridelin.Ldap.UserObjectClassAttrValue
protected void step270(Statement p_regStmt, DatabaseInfo p_dbInfo )
    throws SQLException, NoValueException
{
  p_regStmt.execute((String)((GlobalSchemaInstaller)(((DatabaseInfoImpl)p_dbInfo).getInstaller())).getInsertBridelinRows().get("XY_SERVER_GROUP_PARAMETERS/Bridelin.Ldap.UserObjectClassAttrValue")); // add Bridelin.Ldap.UserObjectClassAttrValue server group parameter
} // step270


// Step 280 -- process Bridelin.Ldap.GroupObjectClassAttrValue
protected void step280(Statement p_regStmt, DatabaseInfo p_dbInfo )
    throws SQLException, NoValueException
{
  p_regStmt.execute((String)((GlobalSchemaInstaller)(((DatabaseInfoImpl)p_dbInfo).getInstaller())).getInsertBridelinRows().get("XY_SERVER_GROUP_PARAMETERS/Bridelin.Ldap.GroupObjectClassAttrValue")); // add Bridelin.Ldap.GroupObjectClassAttrValue server group parameter
} // step280


// Step 310 -- process Bridelin.Ldap.GroupMemberAttrName
protected void step310(Statement p_regStmt, DatabaseInfo p_dbInfo )
    throws SQLException, NoValueException
{
  p_regStmt.execute((String)((GlobalSchemaInstaller)(((DatabaseInfoImpl)p_dbInfo).getInstaller())).getInsertBridelinRows().get("XY_SERVER_GROUP_PARAMETERS/Bridelin.Ldap.GroupMemberAttrName")); // add Bridelin.Ldap.GroupMemberAttrName server group parameter
} // step310


// Step 320 -- process Bridelin.Ldap.Type
protected void step320(Statement p_regStmt, DatabaseInfo p_dbInfo )
    throws SQLException, NoValueException
{
  p_regStmt.execute((String)((GlobalSchemaInstaller)(((DatabaseInfoImpl)p_dbInfo).getInstaller())).getInsertBridelinRows().get("XY_SERVER_GROUP_PARAMETERS/Bridelin.Ldap.Type")); // add Bridelin.Ldap.Type server group parameter
} // step320


// Step 330 -- process Bridelin.Ldap.SearchTimeLimit
protected void step330(Statement p_regStmt, DatabaseInfo p_dbInfo )
    throws SQLException, NoValueException
{
  p_regStmt.execute((String)((GlobalSchemaInstaller)(((DatabaseInfoImpl)p_dbInfo).getInstaller())).getInsertBridelinRows().get("XY_SERVER_GROUP_PARAMETERS/Bridelin.Ldap.SearchTimeLimit")); // add Bridelin.Ldap.SearchTimeLimit server group parameter
} // step330


// Step 340 -- process Bridelin.Ldap.GroupDisplayNameAttrName
protected void step340(Statement p_regStmt, DatabaseInfo p_dbInfo )
    throws SQLException, NoValueException
{
  p_regStmt.execute((String)((GlobalSchemaInstaller)(((DatabaseInfoImpl)p_dbInfo).getInstaller())).getInsertBridelinRows().get("XY_SERVER_GROUP_PARAMETERS/Bridelin.Ldap.GroupDisplayNameAttrName")); // add Bridelin.Ldap.GroupDisplayNameAttrName server group parameter
} // step340


// Step 400 -- create XY_NOTIFICATIONS
protected void step400(Statement p_regStmt, TableHandler p_tableHandler)
    throws SQLException
{
  // The notifications table is built from the XY_NOTIFICATIONS description, which also holds the
  // N1 to N4 index definitions used by the later index steps.
  p_regStmt.execute(p_tableHandler.getCreateStatement(XY_NOTIFICATIONS.getInstance(),
					   4,
                    1,
                    0));
} // step400


// Step 410 -- add the sequence for Notification IDs.
protected void step410(Statement p_regStmt, DatabaseInfo p_dbInfo )
    throws SQLException, NoValueException
{
   p_regStmt.execute((String)((GlobalSchemaInstaller)(((DatabaseInfoImpl)p_dbInfo).getInstaller())).getInsertBridelinRows().get("XY_SEQUENCES/xy_notifications")); // add xy_notifications sequence
} // step410


// Step 420 -- add the sequence for Subscription IDs.
protected void step420(Statement p_regStmt, DatabaseInfo p_dbInfo )
    throws SQLException, NoValueException
{
   p_regStmt.execute((String)((GlobalSchemaInstaller)(((DatabaseInfoImpl)p_dbInfo).getInstaller())).getInsertBridelinRows().get("XY_SEQUENCES/xyf_subscriptions")); // add xyf_subscriptions sequence
} // step420


// Step 430 -- process xy_file_systems
protected void step430(Statement p_regStmt )
    throws SQLException
{
  // Uses literal SQL instead of TableHandler output, adding display_name as a text column to the
  // 3.3.0 table before it is renamed.
  p_regStmt.execute("alter table xy_file_systems add display_name text ");
} // step430


// Step 440 -- process Bridelin.StorageServer.NotificationsEnabled
protected void step440(Statement p_regStmt, DatabaseInfo p_dbInfo )
    throws SQLException, NoValueException
{
  p_regStmt.execute((String)((GlobalSchemaInstaller)(((DatabaseInfoImpl)p_dbInfo).getInstaller())).getInsertBridelinRows().get("XY_SERVER_GROUP_PARAMETERS/Bridelin.StorageServer.SubscriptionsEnabled")); // add Bridelin.StorageServer.SubscriptionsEnabled server group parameter
} // step440


// Step 450 -- process Bridelin.StorageServer.NotificationsEmailSender
protected void step450(Statement p_regStmt, DatabaseInfo p_dbInfo )
    throws SQLException, NoValueException
{
  p_regStmt.execute((String)((GlobalSchemaInstaller)(((DatabaseInfoImpl)p_dbInfo).getInstaller())).getInsertBridelinRows().get("XY_SERVER_GROUP_PARAMETERS/Bridelin.StorageServer.NotificationSenderEmail")); // add Bridelin.StorageServer.NotificationSenderEmail server group parameter
} // step450


// Step 460 -- process Bridelin.StorageServer.NotificationsPerResourceDelay
protected void step460(Statement p_regStmt, DatabaseInfo p_dbInfo )
    throws SQLException, NoValueException
{
  p_regStmt.execute((String)((GlobalSchemaInstaller)(((DatabaseInfoImpl)p_dbInfo).getInstaller())).getInsertBridelinRows().get("XY_SERVER_GROUP_PARAMETERS/Bridelin.StorageServer.NotificationMinimumDelaySeconds")); // add Bridelin.StorageServer.NotificationMinimumDelaySeconds server group parameter
} // step460


// Step 470 -- process Bridelin.StorageServer.SubscriptionsDefaultExpiration
protected void step470(Statement p_regStmt, DatabaseInfo p_dbInfo )
    throws SQLException, NoValueException
{
  p_regStmt.execute((String)((GlobalSchemaInstaller)(((DatabaseInfoImpl)p_dbInfo).getInstaller())).getInsertBridelinRows().get("XY_SERVER_GROUP_PARAMETERS/Bridelin.StorageServer.SubscriptionsDefaultExpirationSeconds")); // add Bridelin.StorageServer.SubscriptionsDefaultExpirationSeconds server group parameter
} // step470


// Step 480 -- add the sequence for Subscription groups.
protected void step480(Statement p_regStmt, DatabaseInfo p_dbInfo )
    throws SQLException, NoValueException
{
   p_regStmt.execute((String)((GlobalSchemaInstaller)(((DatabaseInfoImpl)p_dbInfo).getInstaller())).getInsertBridelinRows().get("XY_SEQUENCES/xyf_subscription_groups")); // add xyf_subscription_groups sequence
} // step480


// Step 490 -- create xy_notices_n1
protected void step490(Statement p_regStmt, TableHandler p_tableHandler)
    throws SQLException
{
  // Builds the CREATE INDEX text for XY_NOTICES_N1 from the XY_NOTIFICATIONS description, so
  // step400 must have created the table first.
  p_regStmt.execute(p_tableHandler.getCreateIndexStatement( XY_NOTIFICATIONS.XY_NOTICES_N1,
                      XY_NOTIFICATIONS.getInstance(),
                    4,
                    1,
                    0));
} // step490


// Step 500 -- rename xy_file_systems
protected void step500(Statement p_regStmt, Connection p_dbcon, PreparedStatement p_pstmt )
    throws SQLException
{

    // The old table is kept under the V330_ prefix rather than dropped, so step530 can still copy
    // its rows.
    p_regStmt.execute("ALTER TABLE XY_FILE_SYSTEMS RENAME TO V330_XY_FILE_SYSTEMS");

} // step500


// Step 510 -- rename xy_file_systems_u1
protected void step510(Statement p_regStmt, Connection p_dbcon, PreparedStatement p_pstmt )
    throws SQLException
{

    // Frees the XY_FILE_SYSTEMS_U1 name so that step540 can create an index of that name on the
    // new table.
    p_regStmt.execute("ALTER TABLE XY_FILE_SYSTEMS_U1 RENAME TO V330_XY_FILE_SYSTEMS_U1");

} // step510


// Step 520 -- create xy_file_systems
protected void step520(Statement p_regStmt, TableHandler p_tableHandler)
    throws SQLException
{
  // Creates the new XY_FILE_SYSTEMS layout that step530 fills from V330_XY_FILE_SYSTEMS.
  p_regStmt.execute(p_tableHandler.getCreateStatement(XY_FILE_SYSTEMS.getInstance(),
                    4,
                   1,
                    0));
} // step520


// Step 530 -- copy the old xy_file_systems rows into the new table
protected void step530(Statement p_regStmt )
    throws SQLException
{
   // Copies each old row across column for column, with three mappings. When
   // EXTERNAL_STORAGE_ENABLED is 'Y', STORAGE_LOCATION takes EXTERNAL_STORAGE_ID and
   // TEMPORARY_STORAGE_LOCATION gets 0; otherwise STORAGE_LOCATION is 0 and
   // TEMPORARY_STORAGE_LOCATION is -1. DATABASE_DELETE_DAYS becomes TEMPORARY_DELETE_DAYS. For
   // example, a row with flag 'Y' and external id 7 becomes 7 and 0, while a row with flag 'N' or
   // null becomes 0 and -1.
   p_regStmt.execute("INSERT INTO XY_FILE_SYSTEMS "
                              + "(NAME, TYPE, DB_USERNAME, DB_PASSWORD, DATABASE_TYPE, "
                              + "JDBC_CONNECTION_URL,  CONNECTION_EXPIRATION_MINUTES, MAX_CONNECTIONS, MIN_CONNECTIONS,  "
                              + "CONNECTION_DEAD_SECONDS, STORAGE_LOCATION, TEMPORARY_STORAGE_LOCATION,  "
                              + "TEMPORARY_DELETE_DAYS, SYSTEM_DELETE_AUDIT_DAYS, DISPLAY_NAME) "
                              + "SELECT  NAME, TYPE, DB_USERNAME, DB_PASSWORD, DATABASE_TYPE, "
                              + "JDBC_CONNECTION_URL,  CONNECTION_EXPIRATION_MINUTES, MAX_CONNECTIONS, MIN_CONNECTIONS,  "
                              + "CONNECTION_DEAD_SECONDS,  "
                              + "CASE WHEN EXTERNAL_STORAGE_ENABLED = 'Y' THEN EXTERNAL_STORAGE_ID "
                              + "                                          ELSE 0 END,  "
                              + "CASE WHEN EXTERNAL_STORAGE_ENABLED = 'Y' THEN 0 ELSE -1 END,  "
                              + "DATABASE_DELETE_DAYS, SYSTEM_DELETE_AUDIT_DAYS, DISPLAY_NAME "
                              + "FROM V330_XY_FILE_SYSTEMS");

} // step530


// Step 540 -- create xy_file_systems_u1
protected void step540(Statement p_regStmt, TableHandler p_tableHandler)
    throws SQLException
{
  // Created after the copy in step530, using the XY_FILE_SYSTEMS_U1 name that step510 freed.
  p_regStmt.execute(p_tableHandler.getCreateIndexStatement(XY_FILE_SYSTEMS.XY_FILE_SYSTEMS_U1,
                      XY_FILE_SYSTEMS.getInstance(),
                      4,
                      1,
                      0));
} // step540


// Step 550 -- create xy_ldap_domains
protected void step550(Statement p_regStmt, TableHandler p_tableHandler)
    throws SQLException
{
  // Creates XY_LDAP_DOMAINS; its sequence row was inserted earlier, by step60.
  p_regStmt.execute(p_tableHandler.getCreateStatement(XY_LDAP_DOMAINS.getInstance(),
                    4,
                    1,
                    0));
} // step550


// Step 560 -- create xy_user_template
protected void step560(Statement p_regStmt, TableHandler p_tableHandler)
    throws SQLException
{
  // Creates XY_USER_TEMPLATE from its table description.
  p_regStmt.execute(p_tableHandler.getCreateStatement(XY_USER_TEMPLATE.getInstance(),
                    4,
                    1,
                    0));
} // step560


// Step 570 -- create xy_dir_cfg
protected void step570(Statement p_regStmt, TableHandler p_tableHandler)
    throws SQLException
{
  // Creates XY_DIR_CFG; its sequence row was inserted earlier, by step80.
  p_regStmt.execute(p_tableHandler.getCreateStatement(XY_DIR_CFG.getInstance(),
                    4,
                    1,
                    0));
} // step570


// Step 650 -- process Bridelin.Log.NotificationsTrace
protected void step650(Statement p_regStmt, DatabaseInfo p_dbInfo )
    throws SQLException, NoValueException
{
  // The key looked up here is the Subscriptions trace parameter, while the step is recorded under
  // Bridelin.Log.NotificationsTrace.
  p_regStmt.execute((String)((GlobalSchemaInstaller)(((DatabaseInfoImpl)p_dbInfo).getInstaller())).getInsertBridelinRows().get("XY_SERVER_GROUP_PARAMETERS/Bridelin.Log.SubscriptionsTrace")); // add Bridelin.Log.SubscriptionsTrace server group parameter
} // step650


// Step 660 -- process Bridelin.StorageServer.SubscriptionsReportOffset
protected void step660(Statement p_regStmt, DatabaseInfo p_dbInfo )
    throws SQLException, NoValueException
{
  p_regStmt.execute((String)((GlobalSchemaInstaller)(((DatabaseInfoImpl)p_dbInfo).getInstaller())).getInsertBridelinRows().get("XY_SERVER_GROUP_PARAMETERS/Bridelin.StorageServer.NotificationReportOffsetSeconds")); //add Bridelin.StorageServer.NotificationReportOffsetSeconds server group parameter
} // step660


// Step 670 -- process Bridelin.WebUI.WebUIEnabled
protected void step670(Statement p_regStmt, DatabaseInfo p_dbInfo )
    throws SQLException, NoValueException
{
  p_regStmt.execute((String)((GlobalSchemaInstaller)(((DatabaseInfoImpl)p_dbInfo).getInstaller())).getInsertBridelinRows().get("XY_SERVER_GROUP_PARAMETERS/Bridelin.WebUI.WebUIEnabled")); // add Bridelin.WebUI.WebUIEnabled server group parameter
} // step670


// Step 680 -- process Bridelin.Log.VirusScanTrace
protected void step680(Statement p_regStmt, DatabaseInfo p_dbInfo )
    throws SQLException, NoValueException
{
  p_regStmt.execute((String)((GlobalSchemaInstaller)(((DatabaseInfoImpl)p_dbInfo).getInstaller())).getInsertBridelinRows().get("XY_SERVER_GROUP_PARAMETERS/Bridelin.Log.VirusScanTrace")); // add Bridelin.Log.VirusScanTrace server group parameter
} // step680


// Step 700 -- process Bridelin.VirusScan.Class
protected void step700(Statement p_regStmt, DatabaseInfo p_dbInfo )
    throws SQLException, NoValueException
{
  p_regStmt.execute((String)((GlobalSchemaInstaller)(((DatabaseInfoImpl)p_dbInfo).getInstaller())).getInsertBridelinRows().get("XY_SERVER_GROUP_PARAMETERS/Bridelin.VirusScan.Class")); // add Bridelin.VirusScan.Class server group parameter
} // step700


// Step 720 -- process Bridelin.VirusScan.MaxSimultaneous
protected void step720(Statement p_regStmt, DatabaseInfo p_dbInfo )
    throws SQLException, NoValueException
{
  p_regStmt.execute((String)((GlobalSchemaInstaller)(((DatabaseInfoImpl)p_dbInfo).getInstaller())).getInsertBridelinRows().get("XY_SERVER_GROUP_PARAMETERS/Bridelin.VirusScan.MaxSimultaneous")); // add Bridelin.VirusScan.MaxSimultaneous server group parameter
} // step720


// Step 740 -- process Bridelin.StorageServer.SubscriptionsReportFrequency
protected void step740(Statement p_regStmt, DatabaseInfo p_dbInfo )
    throws SQLException, NoValueException
{
  p_regStmt.execute((String)((GlobalSchemaInstaller)(((DatabaseInfoImpl)p_dbInfo).getInstaller())).getInsertBridelinRows().get("XY_SERVER_GROUP_PARAMETERS/Bridelin.StorageServer.SubscriptionsReportFrequency")); // add Bridelin.StorageServer.SubscriptionsReportFrequency server group parameter
} // step740


// Step 750 -- process Bridelin.Ldap.MemberOfInclusiveFlag
protected void step750(Statement p_regStmt, DatabaseInfo p_dbInfo )
    throws SQLException, NoValueException
{
  p_regStmt.execute((String)((GlobalSchemaInstaller)(((DatabaseInfoImpl)p_dbInfo).getInstaller())).getInsertBridelinRows().get("XY_SERVER_GROUP_PARAMETERS/Bridelin.Ldap.MemberOfInclusiveFlag")); // add Bridelin.Ldap.MemberOfInclusiveFlag server group parameter
} // step750

// Step 790 -- process Bridelin.Ldap.SearchType
protected void step790(Statement p_regStmt, DatabaseInfo p_dbInfo )
    throws SQLException, NoValueException
{
  p_regStmt.execute((String)((GlobalSchemaInstaller)(((DatabaseInfoImpl)p_dbInfo).getInstaller())).getInsertBridelinRows().get("XY_SERVER_GROUP_PARAMETERS/Bridelin.Ldap.SearchType")); // add Bridelin.Ldap.SearchType server group parameter
} // step790


// Step 810 -- add size offset sequence
protected void step810(Statement p_regStmt, DatabaseInfo p_dbInfo )
    throws SQLException, NoValueException
{
  p_regStmt.execute((String)((GlobalSchemaInstaller)(((DatabaseInfoImpl)p_dbInfo).getInstaller())).getInsertBridelinRows().get("XY_SEQUENCES/xyf_size_offset")); // add xyf_size_offset sequence
} // step810


// Step 820 -- update "xy_network_address_aliases" table
protected void step820(Statement p_regStmt )
    throws SQLException
{
  // Literal SQL adds primary_flag as a text column. Existing rows get no value from this
  // statement; step830 fills them in.
  p_regStmt.execute("alter table xy_network_address_aliases  add primary_flag text ");
} // step820


// Step 830 -- update "xy_network_address_aliases" table
protected void step830(Statement p_regStmt )
    throws SQLException
{
  // Has no WHERE clause, so every alias row present when it runs gets 'N'.
  p_regStmt.execute("update xy_network_address_aliases set primary_flag = 'N' ");
} // step830


// Step 840 -- process Bridelin.Internal.MaxPrincipalSearchResults
protected void step840(Statement p_regStmt, DatabaseInfo p_dbInfo )
    throws SQLException, NoValueException
{
  p_regStmt.execute((String)((GlobalSchemaInstaller)(((DatabaseInfoImpl)p_dbInfo).getInstaller())).getInsertBridelinRows().get("XY_SERVER_GROUP_PARAMETERS/Bridelin.Internal.MaxPrincipalSearchResults")); // add Bridelin.Internal.MaxPrincipalSearchResults server group parameter
} // step840


// Step 850 -- process Bridelin.Ldap.Enabled
protected void step850(Statement p_regStmt, DatabaseInfo p_dbInfo )
    throws SQLException, NoValueException
{
  p_regStmt.execute((String)((GlobalSchemaInstaller)(((DatabaseInfoImpl)p_dbInfo).getInstaller())).getInsertBridelinRows().get("XY_SERVER_GROUP_PARAMETERS/Bridelin.Ldap.Enabled")); // add Bridelin.Ldap.Enabled server group parameter
} // step850


// Step 860 -- add xyf_urls sequence
protected void step860(Statement p_regStmt, DatabaseInfo p_dbInfo )
    throws SQLException, NoValueException
{
  p_regStmt.execute((String)((GlobalSchemaInstaller)(((DatabaseInfoImpl)p_dbInfo).getInstaller())).getInsertBridelinRows().get("XY_SEQUENCES/xyf_urls")); // add xyf_urls sequence
} // step860


// Step 870 -- add xy_file_systems sequence
protected void step870(Statement p_regStmt, DatabaseInfo p_dbInfo )
    throws SQLException, NoValueException
{
  p_regStmt.execute((String)((GlobalSchemaInstaller)(((DatabaseInfoImpl)p_dbInfo).getInstaller())).getInsertBridelinRows().get("XY_SEQUENCES/xy_file_systems")); // add xy_file_systems sequence
} // step870


// Step 880 -- drop idg_sessions
protected void step880(Statement p_regStmt, TableHandler p_tableHandler)
    throws SQLException
{
  // The DROP text comes from TableHandler. The whole table goes, so the create in step890 starts
  // from an empty table.
  p_regStmt.execute(p_tableHandler.getDropStatement(IDG_SESSIONS.getInstance()));
} // step880


// Step 890 -- create idg_sessions
protected void step890(Statement p_regStmt, TableHandler p_tableHandler)
    throws SQLException
{

  // Creates the new IDG_SESSIONS, which step880 has just dropped; steps 900 and 910 then index it.
  p_regStmt.execute(p_tableHandler.getCreateStatement(IDG_SESSIONS.getInstance(),
                    4,
                    1,
                    0));




} // step890


// Step 900 -- create idg_sessions_u1
protected void step900(Statement p_regStmt, TableHandler p_tableHandler)
    throws SQLException
{
  // Builds the IDG_SESSIONS_U1 index on the table that step890 created.
  p_regStmt.execute(p_tableHandler.getCreateIndexStatement(IDG_SESSIONS.IDG_SESSIONS_U1,
                      IDG_SESSIONS.getInstance(),
                      4,
                      1,
                      0));
} // step900


// Step 910 -- create idg_sessions_u2
protected void step910(Statement p_regStmt, TableHandler p_tableHandler)
    throws SQLException
{

  // Builds the IDG_SESSIONS_U2 index; it has its own restart key, so a failure here does not
  // repeat U1.
  p_regStmt.execute(p_tableHandler.getCreateIndexStatement(IDG_SESSIONS.IDG_SESSIONS_U2,
                      IDG_SESSIONS.getInstance(),
                      4,
                      1,
                      0));




} // step910


// Step 920 -- add xy_deliverer sequence
protected void step920(Statement p_regStmt, DatabaseInfo p_dbInfo )
    throws SQLException, NoValueException
{
  p_regStmt.execute((String)((GlobalSchemaInstaller)(((DatabaseInfoImpl)p_dbInfo).getInstaller())).getInsertBridelinRows().get("XY_SEQUENCES/xy_deliverer")); // add xy_deliverer sequence
} // step920


// Step 1000 -- process bridelin ldap parameters
protected void step1000(Statement p_regStmt, DatabaseInfo p_dbInfo )
    throws SQLException, NoValueException
{

  // Copies the row table reference into a local before the lookup; the result is the same as the
  // one-line lookups in the earlier steps, including the String cast and the null for a key that
  // is absent.
  Hashtable l_table = ((GlobalSchemaInstaller)(((DatabaseInfoImpl)p_dbInfo).getInstaller())).getInsertBridelinRows();
  p_regStmt.execute((String)l_table.get("XY_SERVER_GROUP_PARAMETERS/Bridelin.Ldap.UseridAttributeName" ));
} // step1000


// Step 1010 -- process bridelin ldap parameters.
protected void step1010(Statement p_regStmt, DatabaseInfo p_dbInfo )
    throws SQLException, NoValueException
{

  Hashtable l_table = ((GlobalSchemaInstaller)(((DatabaseInfoImpl)p_dbInfo).getInstaller())).getInsertBridelinRows();
  p_regStmt.execute((String)l_table.get("XY_SERVER_GROUP_PARAMETERS/Bridelin.Ldap.UserDisplaynameAttributeName" ));
} // step1010


// Step 1020 -- process bridelin ldap parameters
protected void step1020(Statement p_regStmt, DatabaseInfo p_dbInfo )
    throws SQLException, NoValueException
{

  Hashtable l_table = ((GlobalSchemaInstaller)(((DatabaseInfoImpl)p_dbInfo).getInstaller())).getInsertBridelinRows();
  p_regStmt.execute((String)l_table.get("XY_SERVER_GROUP_PARAMETERS/Bridelin.Ldap.UserEmailAttributeName" ));
} // step1020


// Step 1030 -- process bridelin ldap parameters
protected void step1030(Statement p_regStmt, DatabaseInfo p_dbInfo )
    throws SQLException, NoValueException
{

  Hashtable l_table = ((GlobalSchemaInstaller)(((DatabaseInfoImpl)p_dbInfo).getInstaller())).getInsertBridelinRows();
  p_regStmt.execute((String)l_table.get("XY_SERVER_GROUP_PARAMETERS/Bridelin.Ldap.UserLanguageAttributeName" ));
} // step1030


// Step 1040 -- process bridelin ldap parameters
protected void step1040(Statement p_regStmt, DatabaseInfo p_dbInfo )
    throws SQLException, NoValueException
{

  Hashtable l_table = ((GlobalSchemaInstaller)(((DatabaseInfoImpl)p_dbInfo).getInstaller())).getInsertBridelinRows();
  p_regStmt.execute((String)l_table.get("XY_SERVER_GROUP_PARAMETERS/Bridelin.Ldap.UserTimezoneAttributeName" ));
} // step1040


// Step 1050 -- process bridelin ldap parameters
protected void step1050(Statement p_regStmt, DatabaseInfo p_dbInfo )
    throws SQLException, NoValueException
{

  Hashtable l_table = ((GlobalSchemaInstaller)(((DatabaseInfoImpl)p_dbInfo).getInstaller())).getInsertBridelinRows();
  p_regStmt.execute((String)l_table.get("XY_SERVER_GROUP_PARAMETERS/Bridelin.Ldap.UserUniqueIDAttributeName" ));
} // step1050


// Step 1060 -- process bridelin ldap parameters
protected void step1060(Statement p_regStmt, DatabaseInfo p_dbInfo )
    throws SQLException, NoValueException
{

  Hashtable l_table = ((GlobalSchemaInstaller)(((DatabaseInfoImpl)p_dbInfo).getInstaller())).getInsertBridelinRows();
  p_regStmt.execute((String)l_table.get("XY_SERVER_GROUP_PARAMETERS/Bridelin.Ldap.UserMemberOfAttributeName" ));
} // step1060


// Step 1070
protected void step1070(Statement p_regStmt, DatabaseInfo p_dbInfo )
    throws SQLException, NoValueException
{

  // Steps 1070 to 1100 follow the same lookup pattern for the virus scan and default timezone
  // parameter rows.
  Hashtable l_table = ((GlobalSchemaInstaller)(((DatabaseInfoImpl)p_dbInfo).getInstaller())).getInsertBridelinRows();
  p_regStmt.execute((String)l_table.get("XY_SERVER_GROUP_PARAMETERS/Bridelin.VirusScan.CopyingCommandLineDirectory" ));
} // step1070


// Step 1080
protected void step1080(Statement p_regStmt, DatabaseInfo p_dbInfo )
    throws SQLException, NoValueException
{

  Hashtable l_table = ((GlobalSchemaInstaller)(((DatabaseInfoImpl)p_dbInfo).getInstaller())).getInsertBridelinRows();
  p_regStmt.execute((String)l_table.get("XY_SERVER_GROUP_PARAMETERS/Bridelin.VirusScan.CopyingCommandLineTemplate" ));
} // step1080


// Step 1090
protected void step1090(Statement p_regStmt, DatabaseInfo p_dbInfo )
    throws SQLException, NoValueException
{

  Hashtable l_table = ((GlobalSchemaInstaller)(((DatabaseInfoImpl)p_dbInfo).getInstaller())).getInsertBridelinRows();
  p_regStmt.execute((String)l_table.get("XY_SERVER_GROUP_PARAMETERS/Bridelin.VirusScan.ServerGroups" ));
} // step1090


// Step 1100
protected void step1100(Statement p_regStmt, DatabaseInfo p_dbInfo )
    throws SQLException, NoValueException
{

  Hashtable l_table = ((GlobalSchemaInstaller)(((DatabaseInfoImpl)p_dbInfo).getInstaller())).getInsertBridelinRows();
  p_regStmt.execute((String)l_table.get("XY_SERVER_GROUP_PARAMETERS/Bridelin.StorageServer.DefaultTimezone" ));
} // step1100


// Step 1110 -- create xy_notices_n2
protected void step1110(Statement p_regStmt, TableHandler p_tableHandler)
    throws SQLException
{
  // Each notices index, N2 to N4, comes from its own XY_NOTIFICATIONS definition and has its own
  // restart key.
  p_regStmt.execute(p_tableHandler.getCreateIndexStatement( XY_NOTIFICATIONS.XY_NOTICES_N2,
                      XY_NOTIFICATIONS.getInstance(),
                    4,
                    1,
                    0));
} // step1110


// Step 1120 -- create xy_notices_n3
protected void step1120(Statement p_regStmt, TableHandler p_tableHandler)
    throws SQLException
{
  p_regStmt.execute(p_tableHandler.getCreateIndexStatement( XY_NOTIFICATIONS.XY_NOTICES_N3,
                      XY_NOTIFICATIONS.getInstance(),
                    4,
                    1,
                    0));
} // step1120


// Step 1130 -- create xy_notices_n4
protected void step1130(Statement p_regStmt, TableHandler p_tableHandler)
    throws SQLException
{
  p_regStmt.execute(p_tableHandler.getCreateIndexStatement( XY_NOTIFICATIONS.XY_NOTICES_N4,
                      XY_NOTIFICATIONS.getInstance(),
                    4,
                    1,
                    0));
} // step1130



    // constants for this Schema Upgrade from 3.3.0 to 4.0.0
    protected static final String RESTART_TABLE = "V330_UPGRADE_RESTART";

    // SQL statements for initial installation
    private static final String SQLSTATEMENT_CREATE_RESTART_TABLE =
        "create table v330_upgrade_restart (step text)";

    /*
     * Helper method to write out the license key to the database.
     *
     *  @param  p_license          - license key string
     *  @param  p_conn             - the JDBCConnection to write to
     *
     *********************************************************************/
    protected void writeLicenseToDB(String p_license, Connection p_conn)
         throws InstallModelException, NoValueException
    {
        // The key is parsed again here, separately from the copy that step30 validated, and a type
        // 0 key returns before any LicenseManager is made.
        LicenseKey l_key = new LicenseKey( p_license );
        // license type 0 is not written to the database
        if (l_key.getLicenseType() == 0)
        { return; }

        // LicenseManager is given the same connection the upgrade steps use.
        LicenseManager l_licenseManager = new LicenseManager(p_conn);

        try
        {
            l_licenseManager.writeLicenceToDB( p_license );
            // This commit applies to the whole transaction on p_conn, so any upgrade work still
            // pending on it is committed too.
            p_conn.commit();
        }
        catch (Exception l_e)
        {
            // Catches every exception, unchecked ones included, so any failure while writing or
            // committing fails step30 and leaves G4.0C_30 unrecorded.
            throw new InstallModelException("GlobalSchemaUpgradeFrom330To40:259", l_e);
        }
    }

}
