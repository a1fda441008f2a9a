/*
 * Moves a docstore's schema and data from release 3.3.0 to 4.0.48 as a chain of numbered steps
 * that can be restarted. The two-connection upgrade method drives the work. For each step it asks
 * isStep whether the step is already recorded in the restart table, runs the stepNN method if not,
 * and then records the step with setStep. A run that fails therefore resumes at the first
 * unrecorded step. Most steps rename an old table to a V330_ name, create the 4.0 table through
 * the TableHandler, and copy rows across in committed batches. When external storage was enabled,
 * blob bytes are also written to files.
 */
package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.BridelinException;
import com.bridelin.installer.DatabaseInfoImpl;
import com.bridelin.installer.DocstoreInfoInternal;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.databases.TableHandler;
import com.bridelin.installer.engine.DocstoreInstaller;
import com.bridelin.installer.engine.LegacyDocstoreUpgrade;
import com.bridelin.installer.engine.Upgrade;
import com.bridelin.installer.engine.UpgradeStep;
import com.bridelin.installer.engine.VersionChanger;
import com.bridelin.storageServer.api.installer.DocstoreInfo;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.tables.XYF_BLOBS;
import com.bridelin.storageServer.tables.XYF_COMMENTS;
import com.bridelin.storageServer.tables.XYF_FILE_PROPERTIES;
import com.bridelin.storageServer.tables.XYF_PROPERTY_NAMESPACES;
import com.bridelin.storageServer.tables.XYF_SIZE_OFFSET;
import com.bridelin.storageServer.tables.XYF_SUBSCRIPTIONS;
import com.bridelin.storageServer.tables.XYF_URLS;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.SyncFailedException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Upgrades a docstore from version 3.3.0 to version 4.0. Each step is recorded in a restart table so that an
 * interrupted upgrade can be resumed.
 */
public abstract class DocstoreUpgradeFrom330To40 extends LegacyDocstoreUpgrade {
	/**
	 * Name of the table that holds the identifiers of completed steps, such as D4.0C_20. step10
	 * creates it, and every isStep and setStep call in upgrade names it, so each step is recorded
	 * at most once.
	 */
	protected final static String RESTART_TABLE = "V330_UPGRADE_RESTART";

	/**
	 * Creates the upgrade with the given progress announcer.
	 */
	public DocstoreUpgradeFrom330To40(ProgressAnnouncer p_announcer) {
		// Only passes the announcer to the base class. The storage, endianness and
		// directory-number caches start as null in their field initialisers and are filled lazily
		// during the blob steps.
		super(p_announcer);
	}

	/**
	 * Runs the upgrade on the docstore connection and the global schema connection, then commits both.
	 * 
	 * @throws InstallModelException if the commit fails
	 */
	public void upgrade(DocstoreInfo p_dbInfo) throws InstallModelException, NoValueException, BridelinException {

		// Both connections are taken from the implementation class. A DocstoreInfo that is not a
		// DatabaseInfoImpl, or whose global schema info is not one, fails here with a
		// ClassCastException before any SQL runs.
		final Connection l_dbCon = ((DatabaseInfoImpl) p_dbInfo).getConnection();
		final Connection l_globalDBCon = ((DatabaseInfoImpl) p_dbInfo.getGlobalSchemaInfo()).getConnection();
		// The two-connection upgrade already commits both connections after its last step. The
		// commits below run again on the same connections and turn an SQLException into an
		// InstallModelException.
		upgrade(l_dbCon, l_globalDBCon, p_dbInfo);

		try {
			l_dbCon.commit();
			l_globalDBCon.commit();
		} catch (SQLException l_e) {
			throw new InstallModelException("DocstoreUpgradeFrom330To40:59", l_e);
		}

	}

	/**
	 * Runs the upgrade steps from 3.3.0 up to 4.0.48, skipping steps already recorded in the restart table.
	 * 
	 * @throws InstallModelException if a database error occurs
	 */
	public void upgrade(Connection p_filesDBCon, Connection p_bridelinDBCon, DocstoreInfo p_dbInfo) throws NoValueException, InstallModelException, BridelinException {
		// The handler builds the dialect-specific CREATE TABLE and CREATE INDEX texts that the
		// table and index steps execute.
		final TableHandler l_tableHandler = ((DatabaseInfoImpl) p_dbInfo).getTableHandler();
		// The value is read only for its side effect: if no username was set, getValue throws
		// NoValueException and the upgrade stops before touching either database.
		p_dbInfo.getUsername().getValue();
		try {
			// If no docstore name was set, it is filled in from the docstore id, so l_docstoreName
			// below always has a value. That name is the key for the storage-location lookup and
			// the extension of every blob file name.
			p_dbInfo.getDocstoreName().getValue();
		} catch (NoValueException l_nre) {
			// docstoreName was never set, so it must have been the default (the docstoreId)
			p_dbInfo.getDocstoreName().setValue(((DocstoreInfoInternal) p_dbInfo).getDocstoreId().getValue());
		}
		final String l_docstoreName = p_dbInfo.getDocstoreName().getValue();

		try {

			PreparedStatement l_pstmt = null;
			ResultSet l_rset = null;
			// One plain Statement is shared by step10 and all the DDL steps and is closed in the
			// finally block. The steps that move rows prepare and close their own statements.
			Statement l_regStmt = p_filesDBCon.createStatement();

			String l_step = null;
			try {

				// subclass hook run before the upgrade steps
				preupgradehook(p_filesDBCon, l_pstmt, l_regStmt, l_rset, p_bridelinDBCon);

				// create the RESTART TABLE
				step10(l_regStmt, p_filesDBCon);
				// determine the current version

				if (isCurrentVersion(3, 3, 0, p_filesDBCon, p_dbInfo)) {

					// Every block below follows the same pattern: the step runs only if its id is
					// not yet in the restart table, and it is recorded only after it returns. A
					// step that throws is therefore repeated on the next run. The action constant
					// and object names passed to setStep describe what the step touched.
					l_step = "D4.0C_20";
					if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
						// Steps 20 to 60 create the comment and subscription tables and their
						// indexes. Like every TableHandler-built statement in this class, they
						// pass 4, 1, 0 as the version triple.
						this.step20(l_regStmt, p_dbInfo);
						setStep(RESTART_TABLE, l_step, p_filesDBCon, Upgrade.CREATE_TABLE, "XYF_COMMENTS");
					}

					l_step = "D4.0C_30";
					if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
						this.step30(l_regStmt, p_dbInfo);
						setStep(RESTART_TABLE, l_step, p_filesDBCon, Upgrade.CREATE_INDEX, new String[] { "XYF_COMMENTS", "XYF_COMMENTS_U1" });
					}

					l_step = "D4.0C_40";
					if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
						this.step40(l_regStmt, l_tableHandler);
						setStep(RESTART_TABLE, l_step, p_filesDBCon, Upgrade.CREATE_INDEX, new String[] { "XYF_COMMENTS", "XYF_COMMENTS_U2" });
					}

					l_step = "D4.0C_50";
					if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
						this.step50(l_regStmt, l_tableHandler);
						setStep(RESTART_TABLE, l_step, p_filesDBCon, Upgrade.CREATE_TABLE, "XYF_SUBSCRIPTIONS");
					}

					l_step = "D4.0C_60";
					if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
						this.step60(l_regStmt, l_tableHandler);
						setStep(RESTART_TABLE, l_step, p_filesDBCon, Upgrade.CREATE_INDEX, new String[] { "XYF_SUBSCRIPTIONS", "XYF_SUBSCRIPTIONS_N1" });
					}

					l_step = "D4.0C_70";
					if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
						this.step70(l_regStmt, p_filesDBCon, l_pstmt);
						// Steps 70 to 110 rename the 3.3.0 blob table and its four indexes to
						// V330_ names. This frees the original names for the 4.0 table that step
						// 120 creates. The blob moves in steps 130 to 170 read from the renamed
						// copy.
						setStep(RESTART_TABLE, l_step, p_filesDBCon, Upgrade.PROCESS_TABLE, "XYF_BLOBS");
					}

					l_step = "D4.0C_80";
					if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
						this.step80(l_regStmt, p_filesDBCon, l_pstmt);
						setStep(RESTART_TABLE, l_step, p_filesDBCon, Upgrade.PROCESS_INDEX, "XYF_BLOBS_U1");
					}

					l_step = "D4.0C_90";
					if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
						this.step90(l_regStmt, p_filesDBCon, l_pstmt);
						setStep(RESTART_TABLE, l_step, p_filesDBCon, Upgrade.PROCESS_INDEX, "XYF_BLOBS_N1");
					}

					l_step = "D4.0C_100";
					if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
						this.step100(l_regStmt, p_filesDBCon, l_pstmt);
						setStep(RESTART_TABLE, l_step, p_filesDBCon, Upgrade.PROCESS_INDEX, "XYF_BLOBS_N2");
					}

					l_step = "D4.0C_110";
					if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
						this.step110(l_regStmt, p_filesDBCon, l_pstmt);
						setStep(RESTART_TABLE, l_step, p_filesDBCon, Upgrade.PROCESS_INDEX, "XYF_BLOBS_N3");
					}

					l_step = "D4.0C_120";
					if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
						this.step120(l_regStmt, l_tableHandler);
						setStep(RESTART_TABLE, l_step, p_filesDBCon, Upgrade.PROCESS_TABLE, "XYF_BLOBS");
					}

					// move the old blobs into the new table; if external storage was enabled,
					// the blob data is also written to disk
					l_step = "D4.0C_130";
					// The arguments are evaluated before step130 runs. The lazy getters therefore
					// query the global schema, and getExternalStorageDirectoryVersion reserves a
					// directory number on the global connection, even when external storage was
					// disabled.
					if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
						step130(
								p_filesDBCon,
								wasExternalStorageEnabled(p_bridelinDBCon, l_docstoreName),
								getExternalStorageLocationID(p_bridelinDBCon, l_docstoreName),
								getCurrentStorageLocation(p_bridelinDBCon, l_docstoreName),
								l_docstoreName,
								getExternalStorageDirectoryVersion(p_bridelinDBCon));
						setStep(RESTART_TABLE, l_step, p_filesDBCon, Upgrade.PROCESS_TABLE, "XYF_BLOBS");
					}

					l_step = "D4.0C_140";
					if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
						// Takes the same arguments as step130. Because of the cached fields, the
						// storage settings are read only once per instance, and the directory
						// number only once while the class stays loaded.
						step140(
								p_filesDBCon,
								wasExternalStorageEnabled(p_bridelinDBCon, l_docstoreName),
								getExternalStorageLocationID(p_bridelinDBCon, l_docstoreName),
								getCurrentStorageLocation(p_bridelinDBCon, l_docstoreName),
								l_docstoreName,
								getExternalStorageDirectoryVersion(p_bridelinDBCon));
						setStep(RESTART_TABLE, l_step, p_filesDBCon, Upgrade.PROCESS_TABLE, "XYF_BLOBS");
					}

					// the remaining blob steps only apply if external storage was enabled
					l_step = "D4.0C_150";
					// From here to step 210 the work is skipped when external storage was
					// disabled, yet the step is still recorded. A later run never revisits these
					// steps, even if the settings change.
					if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
						if (wasExternalStorageEnabled(p_bridelinDBCon, l_docstoreName)) {
							step150(
									p_filesDBCon,
									getExternalStorageLocationID(p_bridelinDBCon, l_docstoreName),
									getCurrentStorageLocation(p_bridelinDBCon, l_docstoreName),
									l_docstoreName,
									getExternalStorageDirectoryVersion(p_bridelinDBCon));
						}
						setStep(RESTART_TABLE, l_step, p_filesDBCon, Upgrade.PROCESS_TABLE, "XYF_BLOBS");
					}

					l_step = "D4.0C_160";
					if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
						if (wasExternalStorageEnabled(p_bridelinDBCon, l_docstoreName)) {
							// step160 and step170 copy the rows whose files already existed under
							// 3.3.0, so they write no files.
							step160(p_filesDBCon);
						}
						setStep(RESTART_TABLE, l_step, p_filesDBCon, Upgrade.PROCESS_TABLE, "XYF_BLOBS");
					}

					l_step = "D4.0C_170";
					if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
						if (wasExternalStorageEnabled(p_bridelinDBCon, l_docstoreName)) {
							step170(p_filesDBCon);
						}
						setStep(RESTART_TABLE, l_step, p_filesDBCon, Upgrade.PROCESS_TABLE, "XYF_BLOBS");
					}

					l_step = "D4.0C_180";
					if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
						if (wasExternalStorageEnabled(p_bridelinDBCon, l_docstoreName)) {
							// The four indexes on the new blob table are created only in this
							// external-storage branch, and only after all blob rows were moved.
							step180(l_regStmt, l_tableHandler);
						}
						setStep(RESTART_TABLE, l_step, p_filesDBCon, Upgrade.PROCESS_TABLE, "XYF_BLOBS");
					}

					l_step = "D4.0C_190";
					if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
						if (wasExternalStorageEnabled(p_bridelinDBCon, l_docstoreName)) {
							step190(l_regStmt, l_tableHandler);
						}
						setStep(RESTART_TABLE, l_step, p_filesDBCon, Upgrade.PROCESS_TABLE, "XYF_BLOBS");
					}

					l_step = "D4.0C_200";
					if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
						if (wasExternalStorageEnabled(p_bridelinDBCon, l_docstoreName)) {
							step200(l_regStmt, l_tableHandler);
						}
						setStep(RESTART_TABLE, l_step, p_filesDBCon, Upgrade.PROCESS_TABLE, "XYF_BLOBS");
					}

					l_step = "D4.0C_210";
					if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
						if (wasExternalStorageEnabled(p_bridelinDBCon, l_docstoreName)) {
							step210(l_regStmt, l_tableHandler);
						}
						setStep(RESTART_TABLE, l_step, p_filesDBCon, Upgrade.PROCESS_TABLE, "XYF_BLOBS");
					}

					l_step = "D4.0C_220";
					if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
						// Steps 220 and 230 add has_subscriptions to xyf_files and fill it with
						// 'N' for every existing row.
						step220(l_regStmt);
						setStep(RESTART_TABLE, l_step, p_filesDBCon, Upgrade.PROCESS_TABLE, "XYF_FILES");
					}

					l_step = "D4.0C_230";
					if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
						step230(p_filesDBCon, l_regStmt);
						setStep(RESTART_TABLE, l_step, p_filesDBCon, Upgrade.PROCESS_TABLE, "XYF_FILES");
					}

					l_step = "D4.0C_240";
					if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
						step240(l_regStmt, l_tableHandler);
						// Creates the 4.0 size-offset table. Its two indexes are dropped and
						// recreated later, in steps 480 to 510.
						setStep(RESTART_TABLE, l_step, p_filesDBCon, Upgrade.CREATE_TABLE, "XYF_SIZE_OFFSET");
					}

					l_step = "D4.0C_250";
					if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
						this.step250(p_filesDBCon, l_pstmt, l_regStmt, l_rset, p_bridelinDBCon);
						// Steps 250 to 280 rename the URL table and its indexes to v330_ names.
						// Steps 290 to 320 create the 4.0 table and indexes. Step 330 then moves
						// the rows across.
						setStep(RESTART_TABLE, l_step, p_filesDBCon, Upgrade.PROCESS_TABLE, "XYF_URLS");
					}

					l_step = "D4.0C_260";
					if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
						this.step260(p_filesDBCon, l_pstmt, l_regStmt, l_rset, p_bridelinDBCon);
						setStep(RESTART_TABLE, l_step, p_filesDBCon, Upgrade.PROCESS_INDEX, "XYF_URLS_U1");
					}

					l_step = "D4.0C_270";
					if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
						this.step270(p_filesDBCon, l_pstmt, l_regStmt, l_rset, p_bridelinDBCon);
						setStep(RESTART_TABLE, l_step, p_filesDBCon, Upgrade.PROCESS_INDEX, "XYF_URLS_U2");
					}

					l_step = "D4.0C_280";
					if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
						this.step280(p_filesDBCon, l_pstmt, l_regStmt, l_rset, p_bridelinDBCon);
						setStep(RESTART_TABLE, l_step, p_filesDBCon, Upgrade.PROCESS_INDEX, "XYF_URLS_N1");
					}

					l_step = "D4.0C_290";
					if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
						this.step290(p_filesDBCon, l_pstmt, l_regStmt, l_rset, l_tableHandler, p_bridelinDBCon);
						setStep(RESTART_TABLE, l_step, p_filesDBCon, Upgrade.PROCESS_TABLE, "XYF_URLS");
					}

					l_step = "D4.0C_300";
					if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
						this.step300(p_filesDBCon, l_pstmt, l_regStmt, l_rset, l_tableHandler, p_bridelinDBCon);
						setStep(RESTART_TABLE, l_step, p_filesDBCon, Upgrade.PROCESS_TABLE, "XYF_URLS");
					}

					l_step = "D4.0C_310";
					if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
						this.step310(p_filesDBCon, l_pstmt, l_regStmt, l_rset, l_tableHandler, p_bridelinDBCon);
						setStep(RESTART_TABLE, l_step, p_filesDBCon, Upgrade.PROCESS_TABLE, "XYF_URLS");
					}

					l_step = "D4.0C_320";
					if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
						this.step320(p_filesDBCon, l_pstmt, l_regStmt, l_rset, l_tableHandler, p_bridelinDBCon);
						setStep(RESTART_TABLE, l_step, p_filesDBCon, Upgrade.PROCESS_TABLE, "XYF_URLS");
					}

					l_step = "D4.0C_330";
					if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
						// Runs only after the new URL table and its indexes exist, so each copied
						// window is checked against those indexes as it is inserted.
						this.step330(p_filesDBCon, l_pstmt, l_regStmt, l_rset, p_bridelinDBCon);
						setStep(RESTART_TABLE, l_step, p_filesDBCon, Upgrade.PROCESS_TABLE, "XYF_URLS");
					}

					l_step = "D4.0C_340";
					if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
						this.step340(l_regStmt, p_filesDBCon, l_pstmt);
						// Steps 340 to 430 repeat the rename, create and copy pattern for file
						// properties and property namespaces. The new unique indexes are built
						// only after the data is copied.
						setStep(RESTART_TABLE, l_step, p_filesDBCon, Upgrade.PROCESS_TABLE, "XYF_FILE_PROPERTIES");
					}

					l_step = "D4.0C_350";
					if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
						this.step350(l_regStmt, p_filesDBCon, l_pstmt);
						setStep(RESTART_TABLE, l_step, p_filesDBCon, Upgrade.PROCESS_TABLE, "XYF_FILE_PROPERTIES");
					}

					l_step = "D4.0C_360";
					if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
						this.step360(l_regStmt, p_filesDBCon, l_pstmt);
						setStep(RESTART_TABLE, l_step, p_filesDBCon, Upgrade.PROCESS_TABLE, "XYF_PROPERTY_NAMESPACES");
					}

					l_step = "D4.0C_370";
					if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
						this.step370(l_regStmt, p_filesDBCon, l_pstmt);
						setStep(RESTART_TABLE, l_step, p_filesDBCon, Upgrade.PROCESS_TABLE, "XYF_PROPERTY_NAMESPACES");
					}

					l_step = "D4.0C_380";
					if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
						this.step380(l_regStmt, l_tableHandler, p_filesDBCon, l_pstmt);
						setStep(RESTART_TABLE, l_step, p_filesDBCon, Upgrade.PROCESS_TABLE, "XYF_FILE_PROPERTIES");
					}

					l_step = "D4.0C_390";
					if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
						this.step390(l_regStmt, l_tableHandler, p_filesDBCon, l_pstmt);
						setStep(RESTART_TABLE, l_step, p_filesDBCon, Upgrade.PROCESS_TABLE, "XYF_PROPERTY_NAMESPACES");
					}

					l_step = "D4.0C_400";
					if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
						this.step400(l_regStmt, p_filesDBCon, l_pstmt);
						setStep(RESTART_TABLE, l_step, p_filesDBCon, Upgrade.PROCESS_TABLE, "XYF_PROPERTY_NAMESPACES");
					}

					l_step = "D4.0C_410";
					if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
						this.step410(l_regStmt, p_filesDBCon, l_pstmt);
						setStep(RESTART_TABLE, l_step, p_filesDBCon, Upgrade.PROCESS_TABLE, "XYF_FILE_PROPERTIES");
					}

					l_step = "D4.0C_420";
					if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
						this.step420(l_regStmt, l_tableHandler, p_filesDBCon, l_pstmt);
						setStep(RESTART_TABLE, l_step, p_filesDBCon, Upgrade.PROCESS_TABLE, "XYF_FILE_PROPERTIES");
					}

					l_step = "D4.0C_430";
					if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
						this.step430(l_regStmt, l_tableHandler, p_filesDBCon, l_pstmt);
						setStep(RESTART_TABLE, l_step, p_filesDBCon, Upgrade.PROCESS_TABLE, "XYF_FILE_PROPERTIES");
					}

					l_step = "D4.0C_440";
					if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
						this.step440(l_regStmt, p_dbInfo);
						// Steps 440 and 450 replace the XYF_PERMISSIONS package body with the drop
						// and create texts that the DocstoreInstaller supplies.
						setStep(RESTART_TABLE, l_step, p_filesDBCon, Upgrade.DROP_STORED_PROCEDURE, "XYF_PERMISSIONS");
					}

					l_step = "D4.0C_450";
					if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
						this.step450(l_regStmt, p_dbInfo);
						setStep(RESTART_TABLE, l_step, p_filesDBCon, Upgrade.CREATE_STORED_PROCEDURE, "XYF_PERMISSIONS");
					}

					l_step = "D4.0C_460";
					if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
						// step460 runs after the URL rows are copied, because it raises the global
						// xyf_urls sequence past the highest path_id that was copied.
						this.step460(l_regStmt, p_bridelinDBCon);
						setStep(RESTART_TABLE, l_step, p_filesDBCon, Upgrade.PROCESS_TABLE, "XYF_URLS");
					}

					l_step = "D4.0C_470";
					if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
						this.step470(l_regStmt, l_tableHandler);
						setStep(RESTART_TABLE, l_step, p_filesDBCon, Upgrade.PROCESS_TABLE, "XYF_URLS");
					}

					// Reaching this line means every step through 470 is recorded. The version
					// becomes 4.0.47 so that the checks below pick up the remaining steps in the
					// same run.
					VersionChanger.setCurrentVersion(4, 0, 47, p_filesDBCon);

				} // if 3.3.0

				// A docstore already at 4.0.46 has no steps of its own. It is relabelled 4.0.47
				// and then falls into the next block.
				if (isCurrentVersion(4, 0, 46, p_filesDBCon, p_dbInfo)) {
					VersionChanger.setCurrentVersion(4, 0, 47, p_filesDBCon);
				} // if 4.0.46

				// Steps 480 to 510 drop and recreate the two size-offset indexes. For example, a
				// 3.3.0 docstore passes the first block, is set to 4.0.47 there, and so also runs
				// this block before ending at 4.0.48.
				if (isCurrentVersion(4, 0, 47, p_filesDBCon, p_dbInfo)) {
					l_step = "D4.0.48_480";
					if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
						// The drops go through doProtectedDrop, which swallows a failure, so steps
						// 480 and 490 are recorded even when the index did not exist.
						step480(l_regStmt, p_filesDBCon);
						setStep(RESTART_TABLE, l_step, p_filesDBCon, Upgrade.PROCESS_INDEX, "XYF_SIZE_OFFSET_N1");
					}

					l_step = "D4.0.48_490";
					if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
						step490(l_regStmt, p_filesDBCon);
						setStep(RESTART_TABLE, l_step, p_filesDBCon, Upgrade.PROCESS_INDEX, "XYF_SIZE_OFFSET_N2");
					}

					l_step = "D4.0.48_500";
					if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
						step500(l_regStmt, l_tableHandler);
						setStep(RESTART_TABLE, l_step, p_filesDBCon, Upgrade.PROCESS_INDEX, "XYF_SIZE_OFFSET_N1");
					}

					l_step = "D4.0.48_510";
					if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
						step510(l_regStmt, l_tableHandler);
						setStep(RESTART_TABLE, l_step, p_filesDBCon, Upgrade.PROCESS_INDEX, "XYF_SIZE_OFFSET_N2");
					}

					VersionChanger.setCurrentVersion(4, 0, 48, p_filesDBCon);
				}

				// subclass hook run after the upgrade steps
				postupgradehook(p_filesDBCon, l_pstmt, l_regStmt, l_rset, p_bridelinDBCon, p_dbInfo);

				// Makes the postupgradehook's work and any step work not yet committed durable on
				// both connections.
				p_filesDBCon.commit();
				p_bridelinDBCon.commit();

			} // try
			finally {

				// Always make sure result set is closed to avoid
				// hanging cursors
				if (l_rset != null) {
					// This cleanup runs whether the steps succeeded or threw. A failing close
					// raises SQLException, which is wrapped below like any step failure.
					l_rset.close();
					l_rset = null;
				}

				if (l_regStmt != null) {
					l_regStmt.close();
					l_regStmt = null;
				}

				if (l_pstmt != null) {
					l_pstmt.close();
					l_pstmt = null;
				}

			} // finally

		} catch (SQLException l_se) {

			// Every SQLException from a step, from isStep or setStep, or from cleanup reaches the
			// caller as an InstallModelException with the original as its cause.
			throw new InstallModelException("DocstoreUpgradeFrom330To40:463", l_se);

		}
	}

	public UpgradeStep[] getUpgradeSteps() {
		return null;
	}

	/**
	 * Returns the same table name that the steps record into.
	 */
	public String getRestartTableName() {
		return RESTART_TABLE;
	}

	public int getUpgradeMajorVersion() {
		return 4;
	}

	public int getUpgradeMinorVersion() {
		return 0;
	}

	// PROTECTED UTILITY METHODS-----------------------------------------------------
	protected void step10(final Statement p_regStmt, Connection p_filesDBCon) throws SQLException {
		// create the restart table in the documents schema
		try {
			// On a rerun the table already exists, so the create fails. The exception is swallowed
			// and the connection rolled back, which leaves the recorded steps intact. On success,
			// the commit makes the table exist before any step is recorded in it.
			p_regStmt.execute("create table v330_upgrade_restart (step text)");
			p_filesDBCon.commit();
		} catch (SQLException l_se) {
			p_filesDBCon.rollback();
		}
	}

	protected void step20(final Statement p_regStmt, final DocstoreInfo p_dbInfo) throws SQLException, NoValueException {
		// Takes the handler from the DocstoreInfo itself, while the later steps receive the
		// handler that upgrade already fetched.
		final TableHandler l_tableHandler = ((DatabaseInfoImpl) p_dbInfo).getTableHandler();
		p_regStmt.execute(l_tableHandler.getCreateStatement(XYF_COMMENTS.getInstance(), 4, 1, 0));
	}

	protected void step30(final Statement p_regStmt, final DocstoreInfo p_dbInfo) throws SQLException, NoValueException {
		final TableHandler l_tableHandler = ((DatabaseInfoImpl) p_dbInfo).getTableHandler();
		p_regStmt
				.execute(l_tableHandler.getCreateIndexStatement(XYF_COMMENTS.XYF_COMMENTS_U1, XYF_COMMENTS.getInstance(), 4, 1,
						0));
	}

	protected void step40(final Statement p_regStmt, final TableHandler p_tableHandler) throws SQLException, NoValueException {
		p_regStmt
				.execute(p_tableHandler.getCreateIndexStatement(XYF_COMMENTS.XYF_COMMENTS_U2, XYF_COMMENTS.getInstance(), 4, 1,
						0));
	}

	protected void step50(final Statement p_regStmt, final TableHandler p_tableHandler) throws SQLException {
		p_regStmt.execute(p_tableHandler.getCreateStatement(XYF_SUBSCRIPTIONS.getInstance(), 4, 1, 0));
	}

	protected void step60(final Statement p_regStmt, final TableHandler p_tableHandler) throws SQLException, NoValueException {
		p_regStmt.execute(p_tableHandler.getCreateIndexStatement(XYF_SUBSCRIPTIONS.XYF_SUBS_N1, XYF_SUBSCRIPTIONS.getInstance(), 4,
				1, 0));
	}

	protected void step70(final Statement p_regStmt, final java.sql.Connection p_dbcon, final PreparedStatement p_pstmt) throws SQLException {
		// After the rename, the 3.3.0 blob rows stay in V330_XYF_BLOBS until the move steps delete
		// them.
		p_regStmt.execute("ALTER TABLE XYF_BLOBS RENAME TO V330_XYF_BLOBS");
	}

	protected void step80(final Statement p_regStmt, final java.sql.Connection p_dbcon, final PreparedStatement p_pstmt) throws SQLException {
		p_regStmt.execute("ALTER TABLE XYF_BLOBS_U1 RENAME TO V330_XYF_BLOBS_U1");
	}

	protected void step90(final Statement p_regStmt, final java.sql.Connection p_dbcon, final PreparedStatement p_pstmt) throws SQLException {
		p_regStmt.execute("ALTER TABLE XYF_BLOBS_N1 RENAME TO V330_XYF_BLOBS_N1");
	}

	protected void step100(final Statement p_regStmt, final java.sql.Connection p_dbcon, final PreparedStatement p_pstmt) throws SQLException {
		p_regStmt.execute("ALTER TABLE XYF_BLOBS_N2 RENAME TO V330_XYF_BLOBS_N2");
	}

	protected void step110(final Statement p_regStmt, final java.sql.Connection p_dbcon, final PreparedStatement p_pstmt) throws SQLException {
		p_regStmt.execute("ALTER TABLE XYF_BLOBS_N3 RENAME TO V330_XYF_BLOBS_N3");
	}

	protected void step120(final Statement p_regStmt, final TableHandler p_tableHandler) throws SQLException {
		p_regStmt.execute(p_tableHandler.getCreateStatement(XYF_BLOBS.getInstance(), 4, 1, 0));
	}

	// Move blobs in storage states 5 and 7 to the new table, writing them to disk if external storage was enabled
	protected void step130(final java.sql.Connection p_filesConnection, boolean p_wasESE, int p_storageLocationID, String p_storageLocation, String p_docStoreName,
			int p_directoryName) throws SQLException, InstallModelException {
		// One timestamp is taken per call. It is used for every row's STORAGE_DATE and for the
		// date directories in each file name, so all blobs moved by one call land under the same
		// GMT day's folders.
		final long l_now = System.currentTimeMillis();
		final Timestamp l_rightNow = new Timestamp(l_now);

		// do a single SQL statement if external storage was not enabled
		if (!p_wasESE) {
			PreparedStatement l_stmt = null;
			try {
				// Without external storage, rows in states 5 and 7 are copied in a single
				// statement. Each gets state 20, this call's timestamp, storage location 0, no
				// file name and temporary location -1, and keeps its DIGEST and DATA.
				l_stmt = p_filesConnection
						.prepareStatement("INSERT INTO XYF_BLOBS (BLOB_ID, REF_COUNT, BLOB_SIZE, BLOB_STATE,"
								+ "             STORAGE_STATE, STORAGE_DATE,"
								+ "             STORAGE_LOCATION, STORAGE_FILENAME,"
								+ "             TEMPORARY_STORAGE_LOCATION, TEMPORARY_STORAGE_FILENAME,"
								+ "             DIGEST, DATA)"
								+ "  SELECT BLOB_ID, REF_COUNT, BLOB_SIZE, BLOB_STATE,"
								+ "         20, ?, 0, NULL, -1, NULL, DIGEST, DATA"
								+ "  FROM V330_XYF_BLOBS"
								+ "  WHERE STORAGE_STATE = 5 OR STORAGE_STATE = 7");
				// set the creation date
				l_stmt.setTimestamp(1, l_rightNow);
				l_stmt.executeUpdate();

				l_stmt.close();
				// The delete runs only after the insert succeeded, so each row always stays in at
				// least one table. Nothing in this branch commits.
				l_stmt = p_filesConnection.prepareStatement("DELETE FROM V330_XYF_BLOBS WHERE STORAGE_STATE = 5 OR STORAGE_STATE = 7");
				l_stmt.execute();
			} finally {
				if (l_stmt != null) {
					l_stmt.close();
				}
			}
		} else {
			// otherwise (external storage was enabled), we have to do work on a per-row basis.

			// get a calendar so we can do right conversions when computing the
			// file name
			final Calendar l_gmtCal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));

			// prepare the statements
			PreparedStatement l_stmt = null;
			ResultSet l_rset = null;
			PreparedStatement l_stmt2 = null;
			PreparedStatement l_stmt3 = null;
			try {
				// With external storage each blob is handled alone. Its bytes are written to a
				// file, a new row in state 20 points at that file through the location ID and file
				// name, and the old row is deleted, all before one commit.
				l_stmt = p_filesConnection.prepareStatement("SELECT BLOB_ID, BLOB_SIZE FROM V330_XYF_BLOBS WHERE STORAGE_STATE = 5 OR STORAGE_STATE = 7");
				l_stmt2 = p_filesConnection.prepareStatement("INSERT INTO XYF_BLOBS (BLOB_ID, REF_COUNT, BLOB_SIZE, BLOB_STATE,"
						+ "             STORAGE_STATE, STORAGE_DATE,"
						+ "             STORAGE_LOCATION, STORAGE_FILENAME,"
						+ "             TEMPORARY_STORAGE_LOCATION, TEMPORARY_STORAGE_FILENAME,"
						+ "             DIGEST, DATA)"
						+ "  SELECT BLOB_ID, REF_COUNT, BLOB_SIZE, BLOB_STATE,"
						+ "         20, ?, ?, ?, 0, NULL, DIGEST, DATA"
						+ "  FROM V330_XYF_BLOBS"
						+ "  WHERE BLOB_ID = ?");
				l_stmt3 = p_filesConnection.prepareStatement("DELETE FROM V330_XYF_BLOBS WHERE BLOB_ID = ?");

				l_rset = l_stmt.executeQuery();

				while (l_rset.next()) {
					final int l_blobID = l_rset.getInt(1);
					final long l_blobSize = l_rset.getLong(2);

					// The name is relative and begins with '/'. writeFile joins it to the storage
					// root and creates any missing directories.
					final String l_fileName = createFilename(l_blobID, p_docStoreName, l_rightNow, l_gmtCal, p_directoryName);
					// The file is written and synced before the row is inserted. If writeFile
					// fails, the blob stays only in V330_XYF_BLOBS and the next run writes it
					// again.
					writeFile(p_storageLocation, l_fileName, l_blobID, l_blobSize, p_filesConnection);

					// commit each blob's write in case we have issues with filespace
					// we don't want to lose what we've written so far
					l_stmt2.setTimestamp(1, l_rightNow);
					l_stmt2.setInt(2, p_storageLocationID);
					l_stmt2.setString(3, l_fileName);
					l_stmt2.setInt(4, l_blobID);
					l_stmt2.executeUpdate();

					l_stmt3.setInt(1, l_blobID);
					l_stmt3.execute();

					// Insert and delete share this commit. An interrupted run keeps the blobs
					// already moved, and a rerun's select no longer sees them.
					p_filesConnection.commit();
				}
			} finally {
				if (l_rset != null) {
					l_rset.close();
				}

				if (l_stmt3 != null) {
					l_stmt3.close();
				}

				if (l_stmt2 != null) {
					l_stmt2.close();
				}

				if (l_stmt != null) {
					l_stmt.close();
				}
			}
		}
	}

	// Move blobs in storage state 10 to the new table, writing them to disk if external storage was enabled
	protected void step140(final java.sql.Connection p_filesConnection, boolean p_wasESE, int p_storageLocationID, String p_storageLocation, String p_docStoreName,
			int p_directoryName) throws SQLException, InstallModelException {
		final long l_now = System.currentTimeMillis();
		final Timestamp l_rightNow = new Timestamp(l_now);

		// copy in batches of blob ids if external storage was not enabled
		if (!p_wasESE) {
			PreparedStatement l_stmt = null;
			PreparedStatement l_stmt2 = null;
			PreparedStatement l_stmt3 = null;
			ResultSet l_rset = null;
			try {

				// Without external storage, state-10 rows move in id windows. The code finds the
				// smallest remaining id above the last window, then moves and deletes ids in the
				// range (start-1, start-1+MOVE_SIZE], committing each window. Each moved row gets
				// state 60, this call's timestamp and location 0.
				l_stmt = p_filesConnection.prepareStatement("SELECT MIN(BLOB_ID) FROM V330_XYF_BLOBS WHERE BLOB_ID > ? AND STORAGE_STATE = 10");

				l_stmt2 = p_filesConnection.prepareStatement("INSERT INTO XYF_BLOBS (BLOB_ID, REF_COUNT, BLOB_SIZE, BLOB_STATE,"
						+ "             STORAGE_STATE, STORAGE_DATE,"
						+ "             STORAGE_LOCATION, STORAGE_FILENAME,"
						+ "             TEMPORARY_STORAGE_LOCATION, TEMPORARY_STORAGE_FILENAME,"
						+ "             DIGEST, DATA)"
						+ "  SELECT BLOB_ID, REF_COUNT, BLOB_SIZE, BLOB_STATE,"
						+ "         60, ?, 0, NULL, -1, NULL, DIGEST, DATA"
						+ "  FROM V330_XYF_BLOBS"
						+ "  WHERE STORAGE_STATE = 10"
						+ "  AND BLOB_ID > ? AND BLOB_ID <= ?");
				l_stmt3 = p_filesConnection.prepareStatement("DELETE FROM V330_XYF_BLOBS WHERE STORAGE_STATE = 10 AND BLOB_ID > ? AND BLOB_ID <= ?");

				int l_minID = 0;
				boolean l_moreRows = true;

				while (l_moreRows) {
					l_stmt.setInt(1, l_minID);
					l_rset = l_stmt.executeQuery();

					if (l_rset.next()) {

						// getInt returns 0 for SQL NULL, so when no row matches, the decrement
						// below yields -1 and the loop ends. For example, with ids 5 and 2100
						// left, the first query gives 5 and the window is (4, 2004]. The next
						// search starts above 2004, finds 2100, and gives the window (2099, 4099].
						l_minID = l_rset.getInt(1);
						// Subtracting one makes the found id the first id included by the
						// exclusive lower bound of the window.
						l_minID = l_minID - 1;

						if (l_minID == -1) {
							// MIN returned NULL: no rows left
							break;
						}

						l_stmt2.setTimestamp(1, l_rightNow);
						l_stmt2.setInt(2, l_minID);
						// l_minID now holds the window's upper bound and is also the next search
						// start. A long gap of missing ids therefore costs one query, not one per
						// window.
						l_minID = l_minID + MOVE_SIZE;
						l_stmt2.setInt(3, l_minID);

						l_stmt2.executeUpdate();

						// The delete uses the same window as the insert. The lower bound is
						// recovered by subtracting MOVE_SIZE back out.
						l_stmt3.setInt(1, l_minID - MOVE_SIZE);
						l_stmt3.setInt(2, l_minID);
						l_stmt3.execute();

						p_filesConnection.commit();
					} else {
						l_moreRows = false;
					}

					// The result set is closed each pass, because the next pass executes the same
					// query statement again.
					l_rset.close();
					l_rset = null;

				} // fetch all rows

			} finally {

				if (l_rset != null) {
					l_rset.close();
				}

				if (l_stmt != null) {
					l_stmt.close();
				}

				if (l_stmt2 != null) {
					l_stmt2.close();
				}

				if (l_stmt3 != null) {
					l_stmt3.close();
				}

			}
		} else {
			// otherwise (external storage was enabled), we have to do work on a per-row basis.

			// get a calendar so we can do right conversions when computing the
			// file name
			final Calendar l_gmtCal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));

			// prepare the statements
			PreparedStatement l_stmt = null;
			ResultSet l_rset = null;
			PreparedStatement l_stmt2 = null;
			PreparedStatement l_stmt3 = null;
			try {
				// With external storage, state-10 rows are written to files one blob at a time.
				// Each is inserted as state 40 with the location ID and file name, and committed
				// per blob as in step130.
				l_stmt = p_filesConnection.prepareStatement("SELECT BLOB_ID, BLOB_SIZE FROM V330_XYF_BLOBS WHERE STORAGE_STATE = 10");
				l_stmt2 = p_filesConnection.prepareStatement("INSERT INTO XYF_BLOBS (BLOB_ID, REF_COUNT, BLOB_SIZE, BLOB_STATE,"
						+ "             STORAGE_STATE, STORAGE_DATE,"
						+ "             STORAGE_LOCATION, STORAGE_FILENAME,"
						+ "             TEMPORARY_STORAGE_LOCATION, TEMPORARY_STORAGE_FILENAME,"
						+ "             DIGEST, DATA)"
						+ "  SELECT BLOB_ID, REF_COUNT, BLOB_SIZE, BLOB_STATE,"
						+ "         40, ?, ?, ?, 0, NULL, DIGEST, DATA"
						+ "  FROM V330_XYF_BLOBS"
						+ "  WHERE BLOB_ID = ?");
				l_stmt3 = p_filesConnection.prepareStatement("DELETE FROM V330_XYF_BLOBS WHERE BLOB_ID = ?");

				l_rset = l_stmt.executeQuery();

				while (l_rset.next()) {
					final int l_blobID = l_rset.getInt(1);
					final long l_blobSize = l_rset.getLong(2);

					final String l_fileName = createFilename(l_blobID, p_docStoreName, l_rightNow, l_gmtCal, p_directoryName);
					writeFile(p_storageLocation, l_fileName, l_blobID, l_blobSize, p_filesConnection);

					// commit each blob's write in case we have issues with filespace
					// we don't want to lose what we've written so far
					l_stmt2.setTimestamp(1, l_rightNow);
					l_stmt2.setInt(2, p_storageLocationID);
					l_stmt2.setString(3, l_fileName);
					l_stmt2.setInt(4, l_blobID);
					l_stmt2.executeUpdate();

					l_stmt3.setInt(1, l_blobID);
					l_stmt3.execute();

					p_filesConnection.commit();
				}
			} finally {
				if (l_rset != null) {
					l_rset.close();
				}

				if (l_stmt3 != null) {
					l_stmt3.close();
				}

				if (l_stmt2 != null) {
					l_stmt2.close();
				}

				if (l_stmt != null) {
					l_stmt.close();
				}
			}
		}

	}

	// Write blobs in storage state 20 to disk and move them to the new table
	protected void step150(final java.sql.Connection p_filesConnection, int p_storageLocationID, String p_storageLocation, String p_docStoreName, int p_directoryName)
			throws SQLException, InstallModelException {
		final long l_now = System.currentTimeMillis();
		final Timestamp l_rightNow = new Timestamp(l_now);

		// get a calendar so we can do right conversions when computing the
		// file name
		final Calendar l_gmtCal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));

		// prepare the statements
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
		PreparedStatement l_stmt2 = null;
		PreparedStatement l_stmt3 = null;
		try {
			// Called only when external storage was enabled. Old rows in state 20 are written to
			// files and inserted as state 40 with the location ID and file name, with one commit
			// per blob. A rerun therefore resumes with the blobs not yet moved.
			l_stmt = p_filesConnection.prepareStatement("SELECT BLOB_ID, BLOB_SIZE FROM V330_XYF_BLOBS WHERE STORAGE_STATE = 20");
			l_stmt2 = p_filesConnection.prepareStatement("INSERT INTO XYF_BLOBS (BLOB_ID, REF_COUNT, BLOB_SIZE, BLOB_STATE,"
					+ "             STORAGE_STATE, STORAGE_DATE,"
					+ "             STORAGE_LOCATION, STORAGE_FILENAME,"
					+ "             TEMPORARY_STORAGE_LOCATION, TEMPORARY_STORAGE_FILENAME,"
					+ "             DIGEST, DATA)"
					+ "  SELECT BLOB_ID, REF_COUNT, BLOB_SIZE, BLOB_STATE,"
					+ "         40, ?, ?, ?, 0, NULL, DIGEST, DATA"
					+ "  FROM V330_XYF_BLOBS"
					+ "  WHERE BLOB_ID = ?");
			l_stmt3 = p_filesConnection.prepareStatement("DELETE FROM V330_XYF_BLOBS WHERE BLOB_ID = ?");

			l_rset = l_stmt.executeQuery();

			while (l_rset.next()) {
				final int l_blobID = l_rset.getInt(1);
				final long l_blobSize = l_rset.getLong(2);

				final String l_fileName = createFilename(l_blobID, p_docStoreName, l_rightNow, l_gmtCal, p_directoryName);
				writeFile(p_storageLocation, l_fileName, l_blobID, l_blobSize, p_filesConnection);

				// commit each blob's write in case we have issues with filespace
				// we don't want to lose what we've written so far
				l_stmt2.setTimestamp(1, l_rightNow);
				l_stmt2.setInt(2, p_storageLocationID);
				l_stmt2.setString(3, l_fileName);
				l_stmt2.setInt(4, l_blobID);
				l_stmt2.executeUpdate();

				l_stmt3.setInt(1, l_blobID);
				l_stmt3.execute();

				p_filesConnection.commit();
			}
		} finally {
			if (l_rset != null) {
				l_rset.close();
			}

			if (l_stmt3 != null) {
				l_stmt3.close();
			}

			if (l_stmt2 != null) {
				l_stmt2.close();
			}

			if (l_stmt != null) {
				l_stmt.close();
			}
		}
	}

	// Copy blobs in storage states 30 and 40 to the new table in a single statement
	protected void step160(final java.sql.Connection p_filesConnection) throws SQLException {
		PreparedStatement l_stmt = null;
		try {
			// Rows in states 30 and 40 already carry a storage date, location ID and file name in
			// the 3.3.0 row. They are copied as state 40 in one statement without touching any
			// file, and nothing here commits.
			l_stmt = p_filesConnection.prepareStatement("INSERT INTO XYF_BLOBS (BLOB_ID, REF_COUNT, BLOB_SIZE, BLOB_STATE,"
					+ "             STORAGE_STATE, STORAGE_DATE,"
					+ "             STORAGE_LOCATION, STORAGE_FILENAME,"
					+ "             TEMPORARY_STORAGE_LOCATION, TEMPORARY_STORAGE_FILENAME,"
					+ "             DIGEST, DATA)"
					+ "  SELECT BLOB_ID, REF_COUNT, BLOB_SIZE, BLOB_STATE,"
					+ "         40, STORAGE_DATE, STORAGE_LOCATION_ID, STORAGE_FILENAME,"
					+ "         0, NULL, DIGEST, DATA"
					+ "  FROM V330_XYF_BLOBS"
					+ "  WHERE STORAGE_STATE = 30 OR STORAGE_STATE = 40");

			l_stmt.executeUpdate();

			l_stmt.close();
			l_stmt = p_filesConnection.prepareStatement("DELETE FROM V330_XYF_BLOBS WHERE STORAGE_STATE = 30 OR STORAGE_STATE = 40");
			l_stmt.execute();

		} finally {

			if (l_stmt != null) {
				l_stmt.close();
			}
		}
	}

	// Copy blobs in storage states 50 and 60 to the new table
	protected void step170(final java.sql.Connection p_filesConnection) throws SQLException {
		PreparedStatement l_stmt = null;
		PreparedStatement l_stmt2 = null;
		PreparedStatement l_stmt3 = null;
		ResultSet l_rset = null;
		try {

			// Reuses the window loop of step140, but the insert has no timestamp parameter. The
			// new state is 60, and the stored date, location ID and file name are carried over
			// from the old row.
			l_stmt = p_filesConnection.prepareStatement("SELECT MIN(BLOB_ID) FROM V330_XYF_BLOBS WHERE BLOB_ID > ?"
					+ " AND STORAGE_STATE = 50 OR STORAGE_STATE = 60");

			l_stmt2 = p_filesConnection.prepareStatement("INSERT INTO XYF_BLOBS (BLOB_ID, REF_COUNT, BLOB_SIZE, BLOB_STATE,"
					+ "             STORAGE_STATE, STORAGE_DATE,"
					+ "             STORAGE_LOCATION, STORAGE_FILENAME,"
					+ "             TEMPORARY_STORAGE_LOCATION, TEMPORARY_STORAGE_FILENAME,"
					+ "             DIGEST, DATA)"
					+ "  SELECT BLOB_ID, REF_COUNT, BLOB_SIZE, BLOB_STATE,"
					+ "         60, STORAGE_DATE, STORAGE_LOCATION_ID, STORAGE_FILENAME,"
					+ "         0, NULL, DIGEST, DATA"
					+ "  FROM V330_XYF_BLOBS"
					+ "  WHERE STORAGE_STATE = 50 OR STORAGE_STATE = 60"
					+ "  AND BLOB_ID > ? AND BLOB_ID <= ?");
			l_stmt3 = p_filesConnection.prepareStatement("DELETE FROM V330_XYF_BLOBS"
					+ "  WHERE STORAGE_STATE = 50 OR STORAGE_STATE = 60"
					+ "  AND BLOB_ID > ? AND BLOB_ID <= ?");

			int l_minID = 0;
			boolean l_moreRows = true;
			while (l_moreRows) {

				l_stmt.setInt(1, l_minID);
				l_rset = l_stmt.executeQuery();

				if (l_rset.next()) {

					l_minID = l_rset.getInt(1);
					l_minID = l_minID - 1;

					// Returns instead of breaking; the finally block still closes the result set
					// and all three statements.
					if (l_minID == -1) {
						// MIN returned NULL: no rows left
						return;
					}

					l_stmt2.setInt(1, l_minID);
					l_minID = l_minID + MOVE_SIZE;
					l_stmt2.setInt(2, l_minID);

					l_stmt2.executeUpdate();

					l_stmt3.setInt(1, l_minID - MOVE_SIZE);
					l_stmt3.setInt(2, l_minID);
					l_stmt3.execute();

					p_filesConnection.commit();

				} else {
					l_moreRows = false;
				}
			}

		} finally {

			if (l_rset != null) {
				l_rset.close();
			}
			if (l_stmt3 != null) {
				l_stmt3.close();
			}
			if (l_stmt != null) {
				l_stmt.close();
			}
			if (l_stmt2 != null) {
				l_stmt2.close();
			}
		}
	}

	protected void step180(final Statement p_regStmt, final TableHandler p_tableHandler) throws SQLException, NoValueException {
		p_regStmt.execute(p_tableHandler.getCreateIndexStatement(XYF_BLOBS.XYF_BLOBS_U1, XYF_BLOBS.getInstance(), 4, 1,
				0));
	}

	protected void step190(final Statement p_regStmt, final TableHandler p_tableHandler) throws SQLException, NoValueException {
		p_regStmt.execute(p_tableHandler.getCreateIndexStatement(XYF_BLOBS.XYF_BLOBS_N1, XYF_BLOBS.getInstance(), 4, 1,
				0));
	}

	protected void step200(final Statement p_regStmt, final TableHandler p_tableHandler) throws SQLException, NoValueException {
		p_regStmt.execute(p_tableHandler.getCreateIndexStatement(XYF_BLOBS.XYF_BLOBS_N2, XYF_BLOBS.getInstance(), 4, 1,
				0));
	}

	protected void step210(final Statement p_regStmt, final TableHandler p_tableHandler) throws SQLException {
		p_regStmt.execute(p_tableHandler.getCreateIndexStatement(XYF_BLOBS.XYF_BLOBS_N3, XYF_BLOBS.getInstance(), 4, 1,
				0));
	}

	protected void step220(final Statement p_regStmt) throws SQLException {

		// The column is added without a default, so existing rows hold NULL until step230 sets
		// them.
		p_regStmt.execute("alter table xyf_files " + " add has_subscriptions text ");

	}

	protected void step230(final java.sql.Connection p_dbcon, final Statement p_regStmt) throws SQLException {

		// Updates xyf_files in file_id windows of MOVE_SIZE and commits after each window, so a
		// large table is not changed in one transaction. For example, if the smallest file_id is
		// 1, the first window is (0, 2000]. Setting 'N' again on a rerun changes nothing.
		final String l_sql1 = "select min(file_id) from xyf_files where file_id > ? ";

		final String l_sql2 = "update xyf_files set has_subscriptions = 'N' where file_id > ? and file_id <= ? ";

		final PreparedStatement l_stmt1 = p_dbcon.prepareStatement(l_sql1);
		final PreparedStatement l_stmt2 = p_dbcon.prepareStatement(l_sql2);

		int l_minID = 0;
		boolean l_moreRows = true;
		ResultSet l_rset = null;

		try {
			while (l_moreRows) {

				l_stmt1.setInt(1, l_minID);
				l_rset = l_stmt1.executeQuery();

				if (l_rset.next()) {

					l_minID = l_rset.getInt(1);
					l_minID = l_minID - 1;

					if (l_minID == -1) {
						// MIN returned NULL: no rows left
						return;
					}

					l_stmt2.setInt(1, l_minID);
					l_minID = l_minID + MOVE_SIZE;
					l_stmt2.setInt(2, l_minID);

					l_stmt2.executeUpdate();

					p_dbcon.commit();

				} else {
					l_moreRows = false;
				}

			} // copy all rows
		} finally {
			if (l_rset != null) {
				l_rset.close();
			}

			if (l_stmt2 != null) {
				l_stmt2.close();
			}

			if (l_stmt1 != null) {
				l_stmt1.close();
			}
		}
	}

	protected void step240(final Statement p_regStmt, final TableHandler p_tableHandler) throws SQLException {
		p_regStmt.execute(p_tableHandler.getCreateStatement(XYF_SIZE_OFFSET.getInstance(), 4, 1, 0));
	}

	protected void step250(final java.sql.Connection p_dbcon, final PreparedStatement p_pstmt, final Statement p_regStmt, final ResultSet p_rset,
			final java.sql.Connection p_bridelinDBCon) throws SQLException {

		// The renames free the xyf_urls names, so the new table and indexes in steps 290 to 320
		// can take them.
		p_regStmt.execute("alter table xyf_urls rename to v330_xyf_urls");
	}

	protected void step260(final java.sql.Connection p_dbcon, final PreparedStatement p_pstmt, final Statement p_regStmt, final ResultSet p_rset,
			final java.sql.Connection p_bridelinDBCon) throws SQLException {

		p_regStmt.execute("alter table xyf_urls_u1 rename to v330_xyf_urls_u1");
	}

	protected void step270(final java.sql.Connection p_dbcon, final PreparedStatement p_pstmt, final Statement p_regStmt, final ResultSet p_rset,
			final java.sql.Connection p_bridelinDBCon) throws SQLException {

		p_regStmt.execute("alter table xyf_urls_u2 rename to v330_xyf_urls_u2");
	}

	protected void step280(final java.sql.Connection p_dbcon, final PreparedStatement p_pstmt, final Statement p_regStmt, final ResultSet p_rset,
			final java.sql.Connection p_bridelinDBCon) throws SQLException {

		p_regStmt.execute("alter table xyf_urls_n1 rename to v330_xyf_urls_n1");
	}

	protected void step290(final java.sql.Connection p_dbcon, final PreparedStatement p_pstmt, final Statement p_regStmt, final ResultSet p_rset,
			final TableHandler p_tableHandler, final java.sql.Connection p_bridelinDBCon) throws SQLException {

		// Creates the 4.0 URL table. Step330 fills it, and step470 adds a third unique index after
		// the copy.
		p_regStmt.execute(p_tableHandler.getCreateStatement(XYF_URLS.getInstance(), 4, 1, 0));

	}

	protected void step300(final java.sql.Connection p_dbcon, final PreparedStatement p_pstmt, final Statement p_regStmt, final ResultSet p_rset,
			final TableHandler p_tableHandler, final java.sql.Connection p_bridelinDBCon) throws SQLException {

		p_regStmt.execute(p_tableHandler.getCreateIndexStatement(XYF_URLS.XYF_URLS_U1, XYF_URLS.getInstance(), 4, 1,
				0));
	}

	protected void step310(final java.sql.Connection p_dbcon, final PreparedStatement p_pstmt, final Statement p_regStmt, final ResultSet p_rset,
			final TableHandler p_tableHandler, final java.sql.Connection p_bridelinDBCon) throws SQLException {

		p_regStmt.execute(p_tableHandler.getCreateIndexStatement(XYF_URLS.XYF_URLS_U2, XYF_URLS.getInstance(), 4, 1,
				0));
	}

	protected void step320(final java.sql.Connection p_dbcon, final PreparedStatement p_pstmt, final Statement p_regStmt, final ResultSet p_rset,
			final TableHandler p_tableHandler, final java.sql.Connection p_bridelinDBCon) throws SQLException {

		p_regStmt.execute(p_tableHandler.getCreateIndexStatement(XYF_URLS.XYF_URLS_N1, XYF_URLS.getInstance(), 4, 1,
				0));
	}

	protected void step330(final java.sql.Connection p_dbcon, final PreparedStatement p_pstmt, final Statement p_regStmt, final ResultSet p_rset,
			final java.sql.Connection p_bridelinDBCon) throws SQLException {

		// Copies URL rows in file_id windows and deletes each copied window from v330_xyf_urls
		// before committing. Because of the delete, a rerun resumes with only the rows not yet
		// moved.
		final String l_sql1 = "select min(file_id) from v330_xyf_urls where file_id > ? ";
		// path_id has no 3.3.0 source column, so each row's file_id is copied into it. step460
		// then aligns the sequence with these values.
		final String l_sql2 = "insert into xyf_urls (full_path, virtual_server, file_id, "
				+ "file_name, parent_id, path_id) select full_path, virtual_server, file_id, "
				+ "file_name, parent_id, file_id from v330_xyf_urls where file_id > ? and file_id <= ? ";
		final String l_sql3 = "delete from v330_xyf_urls where file_id > ? and file_id <= ? ";

		final PreparedStatement l_stmt1 = p_dbcon.prepareStatement(l_sql1);
		final PreparedStatement l_stmt2 = p_dbcon.prepareStatement(l_sql2);
		final PreparedStatement l_stmt3 = p_dbcon.prepareStatement(l_sql3);

		int l_minID = 0;
		boolean l_moreRows = true;
		ResultSet l_rset = null;
		try {
			while (l_moreRows) {

				l_stmt1.setInt(1, l_minID);
				l_rset = l_stmt1.executeQuery();

				if (l_rset.next()) {

					l_minID = l_rset.getInt(1);
					l_minID = l_minID - 1;

					// getInt reads SQL NULL as 0, so an empty source table ends the copy on the
					// first query.
					if (l_minID == -1) {
						// MIN returned NULL: no rows left
						return;
					}

					l_stmt2.setInt(1, l_minID);
					l_minID = l_minID + MOVE_SIZE;
					l_stmt2.setInt(2, l_minID);

					l_stmt2.executeUpdate();

					l_stmt3.setInt(1, l_minID - MOVE_SIZE);
					l_stmt3.setInt(2, l_minID);
					l_stmt3.execute();

					p_dbcon.commit();

				} else {
					l_moreRows = false;
				}

			} // copy all rows
		} finally {
			if (l_rset != null) {
				l_rset.close();
			}

			if (l_stmt3 != null) {
				l_stmt3.close();
			}

			if (l_stmt2 != null) {
				l_stmt2.close();
			}

			if (l_stmt1 != null) {
				l_stmt1.close();
			}
		}
	}

	protected void step340(final Statement p_regStmt, final java.sql.Connection p_dbcon, final PreparedStatement p_pstmt) throws SQLException {
		p_regStmt.execute("ALTER TABLE XYF_FILE_PROPERTIES RENAME TO V330_XYF_FILE_PROPERTIES");
	}

	protected void step350(final Statement p_regStmt, final java.sql.Connection p_dbcon, final PreparedStatement p_pstmt) throws SQLException {
		p_regStmt.execute("ALTER TABLE XYF_FILE_PROPERTIES_U1 RENAME TO V330_XYF_FILE_PROPERTIES_U1");
	}

	protected void step360(final Statement p_regStmt, final java.sql.Connection p_dbcon, final PreparedStatement p_pstmt) throws SQLException {
		p_regStmt.execute("ALTER TABLE XYF_PROPERTY_NAMESPACES RENAME TO V330_XYF_PROPERTY_NAMESPACES");
	}

	protected void step370(final Statement p_regStmt, final java.sql.Connection p_dbcon, final PreparedStatement p_pstmt) throws SQLException {
		p_regStmt.execute("ALTER TABLE XYF_PROPERTY_NAMESPACES_U1 RENAME TO V330_XF_PN_U1");
	}

	protected void step380(final Statement p_regStmt, final TableHandler p_tableHandler, final java.sql.Connection p_dbcon, final PreparedStatement p_pstmt) throws SQLException {
		// Both new property tables are created before any data is copied, so steps 400 and 410
		// insert into empty tables.
		p_regStmt.execute(p_tableHandler.getCreateStatement(XYF_FILE_PROPERTIES.getInstance(), 4, 1, 0));
	}

	protected void step390(final Statement p_regStmt, final TableHandler p_tableHandler, final java.sql.Connection p_dbcon, final PreparedStatement p_pstmt)
			throws SQLException {
		p_regStmt.execute(p_tableHandler.getCreateStatement(XYF_PROPERTY_NAMESPACES.getInstance(), 4, 1, 0));
	}

	protected void step400(final Statement p_regStmt, final java.sql.Connection p_dbcon, final PreparedStatement p_pstmt) throws SQLException {
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
		try {
			// Copies every namespace row in one insert-select and commits. Unlike the
			// file-property copy, the old namespace rows are left in place.
			l_stmt = p_dbcon.prepareStatement("INSERT INTO XYF_PROPERTY_NAMESPACES (FILE_ID, PROPERTY_NAME,"
					+ "         PROPERTY_NAMESPACE_ID, NAMESPACE_ID)"
					+ "  SELECT FILE_ID, PROPERTY_NAME, PROPERTY_NAMESPACE_ID, NAMESPACE_ID"
					+ "  FROM V330_XYF_PROPERTY_NAMESPACES ");
			l_stmt.execute();
			p_dbcon.commit();

		} finally {
			if (l_rset != null) {
				l_rset.close();
			}

			if (l_stmt != null) {
				l_stmt.close();
			}
		}
	}

	protected void step410(final Statement p_regStmt, final java.sql.Connection p_dbcon, final PreparedStatement p_pstmt) throws SQLException {

		// Copies file properties in file_id windows of MOVE_SIZE with the same loop as step330. It
		// carries version_id, the XML flag and the language, and deletes each window from the old
		// table before committing.
		final String l_sql1 = "select min(file_id) from v330_xyf_file_properties where file_id > ? ";
		final String l_sql2 = "insert into xyf_file_properties (file_id, version_id, property_name, "
				+ "property_namespace_id, property_value, is_value_xml, xml_lang) "
				+ "select file_id, version_id, property_name, property_namespace_id, property_value, "
				+ "is_value_xml, xml_lang from v330_xyf_file_properties where file_id > ? and file_id <= ? ";
		final String l_sql3 = "delete from v330_xyf_file_properties where file_id > ? and file_id <= ? ";

		final PreparedStatement l_stmt1 = p_dbcon.prepareStatement(l_sql1);
		final PreparedStatement l_stmt2 = p_dbcon.prepareStatement(l_sql2);
		final PreparedStatement l_stmt3 = p_dbcon.prepareStatement(l_sql3);

		int l_minID = 0;
		boolean l_moreRows = true;
		ResultSet l_rset = null;
		try {
			while (l_moreRows) {

				l_stmt1.setInt(1, l_minID);
				l_rset = l_stmt1.executeQuery();

				if (l_rset.next()) {

					l_minID = l_rset.getInt(1);
					l_minID = l_minID - 1;

					if (l_minID == -1) {
						// MIN returned NULL: no rows left
						return;
					}

					l_stmt2.setInt(1, l_minID);
					l_minID = l_minID + MOVE_SIZE;
					l_stmt2.setInt(2, l_minID);

					l_stmt2.executeUpdate();

					l_stmt3.setInt(1, l_minID - MOVE_SIZE);
					l_stmt3.setInt(2, l_minID);
					l_stmt3.execute();

					p_dbcon.commit();

				} else {
					l_moreRows = false;
				}

			} // copy all rows
		} finally {
			if (l_rset != null) {
				l_rset.close();
			}

			if (l_stmt3 != null) {
				l_stmt3.close();
			}

			if (l_stmt2 != null) {
				l_stmt2.close();
			}

			if (l_stmt1 != null) {
				l_stmt1.close();
			}
		}
	}

	protected void step420(final Statement p_regStmt, final TableHandler p_tableHandler, final java.sql.Connection p_dbcon, final PreparedStatement p_pstmt)
			throws SQLException {
		// The unique index is built after the copy, so the copied data must satisfy it or this
		// step fails and is retried on the next run.
		p_regStmt.execute(p_tableHandler.getCreateIndexStatement(XYF_FILE_PROPERTIES.XYF_FILE_PROPS_U1, XYF_FILE_PROPERTIES.getInstance(), 4,
				1, 0));
	}

	protected void step430(final Statement p_regStmt, final TableHandler p_tableHandler, final java.sql.Connection p_dbcon, final PreparedStatement p_pstmt)
			throws SQLException {
		p_regStmt.execute(p_tableHandler.getCreateIndexStatement(XYF_PROPERTY_NAMESPACES.XYF_PROP_NSPACE_U1, XYF_PROPERTY_NAMESPACES.getInstance(), 4,
				1, 0));
	}

	protected void step440(final Statement p_regStmt, final DocstoreInfo p_dbInfo) throws SQLException, NoValueException {
		// The installer keeps SQL texts in a map keyed by object name. The XYF_PERMISSIONS entry
		// is cast to String and executed as it is.
		final String l_sql = (String) (((DocstoreInstaller) ((DatabaseInfoImpl) p_dbInfo).getInstaller()).getDropFilesPackageBodies()).get("XYF_PERMISSIONS");
		p_regStmt.execute(l_sql);
	}

	protected void step450(final Statement p_regStmt, final DocstoreInfo p_dbInfo) throws NoValueException, SQLException {
		final String l_sql = (String) (((DocstoreInstaller) ((DatabaseInfoImpl) p_dbInfo).getInstaller()).getCreateFilesPackageBodies()).get("XYF_PERMISSIONS");
		p_regStmt.execute(l_sql);
	}

	// step for properly resetting the sequence for URLs
	protected void step460(final Statement p_regStmt, final Connection p_bridelinDBCon) throws SQLException {
		// Sets the global xyf_urls sequence to max(path_id)+1, but only when its next_value is
		// lower, so the sequence never moves backwards. For example, a max of 500 with next_value
		// 300 gives 501, while next_value 800 is left alone. An empty xyf_urls yields NULL, which
		// getInt reads as 0, so the target is 1.
		PreparedStatement l_bridelinStmt = p_bridelinDBCon
				.prepareStatement("update xy_sequences"
						+ "    set next_value = ? "
						+ " where sequence_name = 'xyf_urls'"
						+ "    and next_value < ? ");
		ResultSet l_rset = null;
		try {
			// The maximum is read through the docstore statement, while the update runs and is
			// committed on the global connection.
			l_rset = p_regStmt.executeQuery("select max(path_id) from xyf_urls ");

			if (l_rset.next()) {
				int l_nextID = l_rset.getInt(1);
				l_nextID++;
				l_bridelinStmt.setInt(1, l_nextID);
				l_bridelinStmt.setInt(2, l_nextID);
				l_bridelinStmt.executeUpdate();
				p_bridelinDBCon.commit();
			}
		} finally {
			if (l_rset != null) {
				l_rset.close();
				l_rset = null;
			}

			l_bridelinStmt.close();
			l_bridelinStmt = null;
		}
	}

	protected void step470(final Statement p_regStmt, final TableHandler p_tableHandler) throws SQLException {
		p_regStmt.execute(p_tableHandler.getCreateIndexStatement(XYF_URLS.XYF_URLS_U3, XYF_URLS.getInstance(), 4, 1,
				0));
	}

	// step for dropping size_offset_n1 index
	protected void step480(final Statement p_regStmt, final Connection p_dbcon) throws SQLException {
		// Goes through doProtectedDrop, so a missing index does not stop the upgrade.
		final String l_sql = "DROP INDEX XYF_SIZE_OFFSET_N1 ";
		doProtectedDrop(p_regStmt, p_dbcon, l_sql);
	}

	// step for dropping size_offset_n2 index
	protected void step490(final Statement p_regStmt, final Connection p_dbcon) throws SQLException {
		final String l_sql = "DROP INDEX XYF_SIZE_OFFSET_N2 ";
		doProtectedDrop(p_regStmt, p_dbcon, l_sql);
	}

	// recreate size_offset_n1 index
	protected void step500(final Statement p_regStmt, final TableHandler p_tableHandler) throws SQLException {
		p_regStmt.execute(p_tableHandler.getCreateIndexStatement(XYF_SIZE_OFFSET.XYF_SIZE_OFFSET_N1, XYF_SIZE_OFFSET.getInstance(), 4, 1,
				0));
	}

	// recreate size_offset_n2 index
	protected void step510(final Statement p_regStmt, final TableHandler p_tableHandler) throws SQLException {
		p_regStmt.execute(p_tableHandler.getCreateIndexStatement(XYF_SIZE_OFFSET.XYF_SIZE_OFFSET_N2, XYF_SIZE_OFFSET.getInstance(), 4, 1,
				0));
	}

	/**
	 * Writes a file named @param p_storageLocationFile of size @param p_size containing the blob with ID @param p_blobID from the XYF_BLOB_STORAGE table (in the @param p_fileDBCon). The @param p_storageLocation is the root directory where this file is stored.
	 */
	protected void writeFile(final String p_storageLocation, final String p_storageLocationFile, final int p_blobID, final long p_size, final Connection p_fileDBCon)
			throws InstallModelException, SQLException {
		// The relative name from createFilename already begins with '/', so the root is joined to
		// it with no separator added.
		final String l_fileName = new StringBuffer().append(p_storageLocation).append(p_storageLocationFile).toString();
		final File l_file = new File(l_fileName);

		// check to see if directory exists; if not, make it.
		final File l_dateDir = new File(l_file.getParent());
		// mkdirs creates the whole chain of year, month, day and directory-number folders. A false
		// return fails the write before any file is opened.
		if (!l_dateDir.exists()) {
			final boolean l_didit = l_dateDir.mkdirs();
			if (!l_didit) {
				throw new InstallModelException("DocstoreUpgradeFrom330To40:1351", new StringBuffer().append("Failed to create directory: ")
						.append(l_dateDir.getAbsolutePath()).toString());
			}
		}

		// prepare first statement for the cursor, which will get (up to) 10
		// blocks of data
		PreparedStatement l_stmtFull = null;
		// prepare second statement to get more data, if needed
		PreparedStatement l_stmtFetch = null;
		// statement to close the cursor
		PreparedStatement l_stmtClose = null;
		ResultSet l_rset = null;

		try {
			// Opening the stream creates or truncates the target, so a rerun after a crash
			// overwrites a partly written file.
			final FileOutputStream l_fileOut = new FileOutputStream(l_file);
			boolean l_written = false;
			try {

			long l_currentPosition = 0;
			final long l_lengthToWrite = p_size;

			int l_return = 0;
			try {

				// LAST_BYTE is the offset just past a chunk's last byte within the blob, because a
				// chunk starts at LAST_BYTE minus its length. The first statement declares the
				// cursor and fetches ten rows, and later FETCH statements continue it. The cursor
				// must therefore stay open on this connection until it is closed below.
				final String l_cursorSQL = "DECLARE XYF_BLOB_SELECT1 BINARY CURSOR "
						+ "FOR SELECT LAST_BYTE, DATA "
						+ "FROM XYF_BLOB_STORAGE "
						+ "WHERE BLOB_ID = ? AND LAST_BYTE >= ? AND LAST_BYTE < ? "
						+ "ORDER BY BLOB_ID, LAST_BYTE; ";
				final String l_fetchSQL = "FETCH FORWARD 10 FROM XYF_BLOB_SELECT1;";

				l_stmtFull = p_fileDBCon.prepareStatement(new StringBuffer().append(l_cursorSQL).append(l_fetchSQL).toString());

				l_stmtFull.setInt(1, p_blobID);
				// lower bound for last_byte is 0
				l_stmtFull.setInt(2, 0);
				// Rows are limited to LAST_BYTE at or above 0 and below the blob size plus a fixed
				// margin.
				l_stmtFull.setInt(3, (int) (p_size + 8000 + 100));

				l_stmtFetch = p_fileDBCon.prepareStatement(l_fetchSQL);

				// l_stmt starts as the declare-and-fetch statement and switches to the plain fetch
				// after the first batch, so the cursor is declared only once.
				PreparedStatement l_stmt = l_stmtFull;
				int l_srcPosition = 0;
				// Byte counts are tracked as int, so the size is narrowed here.
				int l_dstRemaining = (int) l_lengthToWrite;

				while (true) {

					l_rset = l_stmt.executeQuery();

					int l_rows = 0;

					while (l_rset.next()) {

						l_rows++;
						final byte[] l_binaryLastBytePos = l_rset.getBytes(1);
						int l_lastBytePos = 0;
						// LAST_BYTE arrives as raw binary from the binary cursor, so it is decoded
						// in the byte order detected for the server.
						l_lastBytePos = bytesToInt(l_binaryLastBytePos, p_fileDBCon);

						final byte[] l_bytes = l_rset.getBytes(2);

						// Computes where inside this chunk the next unwritten byte lies. For
						// example, an 8000-byte chunk with LAST_BYTE 16000 gives offset 0 after
						// 8000 bytes are written, and offset 500 after 8500.
						l_srcPosition = (int) l_currentPosition - (l_lastBytePos - l_bytes.length);

						// The length runs to the chunk's end and is capped at what the file still
						// needs. For example, with size 10000 and position 8000, a chunk ending at
						// 16000 offers 8000 bytes, but only 2000 remain, so 2000 are written.
						int l_length = l_lastBytePos - (int) l_currentPosition;
						if (l_length > l_dstRemaining) {
							l_length = l_dstRemaining;
						}

						l_fileOut.write(l_bytes, l_srcPosition, l_length);

						l_currentPosition += l_length;
						l_dstRemaining -= l_length;
						l_return += l_length;

						// Breaking here leaves any remaining rows of the batch unread; the check
						// below then closes the cursor.
						if (l_dstRemaining == 0) {
							break;
						}
					} // next() loop

					// The loop ends when the file is complete or a fetch returned no rows. The
					// cursor is closed explicitly because it stays open on the connection until
					// closed.
					if ((l_dstRemaining == 0) || (l_rows == 0)) {
						// we're done

						l_stmtClose = p_fileDBCon.prepareStatement("CLOSE XYF_BLOB_SELECT1 ");
						l_stmtClose.execute();
						break;
					}

					// get the next 10 blocks of data
					l_stmt = l_stmtFetch;

					// The batch's result set is closed before the next FETCH reuses the cursor.
					l_rset.close();
					l_rset = null;

				} // more records left loop
			} finally {
				if (l_rset != null) {
					l_rset.close();
				}

				if (l_stmtFull != null) {
					l_stmtFull.close();
				}

				if (l_stmtFetch != null) {
					l_stmtFetch.close();
				}

				if (l_stmtClose != null) {
					l_stmtClose.close();
				}
			}

			// flush file
			l_fileOut.flush();
			try {
				// flush only hands the bytes to the operating system, while sync forces them to
				// disk. The row that points to this file is therefore inserted only after its
				// bytes are durable.
				l_fileOut.getFD().sync();
			} catch (final SyncFailedException l_sfe) {
				// considered a write failure: file may have not been written to disk
				// appropriately
				throw new InstallModelException("DocstoreUpgradeFrom330To40:1435", l_sfe);
			}

			// close file stream
			l_fileOut.close();
			l_written = true;
			} finally {
				// Any exit before l_written is set, including a failed sync, closes the stream and
				// deletes the file. No partial file is left for a later row to reference.
				if (!l_written) {
					try {
						l_fileOut.close();
					} catch (final IOException l_ce) {
						// the original outcome stands
					}
					l_file.delete();
				}
			}
		} catch (final IOException l_ie) {
			// couldn't write file
			throw new InstallModelException("DocstoreUpgradeFrom330To40:1439", new StringBuffer().append("Cannot write to file: ").append(l_fileName).toString(), l_ie);
		}

	} // writeFile()

	private boolean getLittleEndian(final Connection p_dbcon) throws SQLException {
		// Determined once per instance and cached. The server returns the integer 1 through a
		// binary cursor, and the raw bytes are read as little-endian. Bytes 01 00 00 00 give 1 and
		// set TRUE, while 00 00 00 01 give 16777216 and set FALSE.
		if (m_littleEndian == null) {

			Statement l_stmt = null;
			ResultSet l_rset = null;

			try {

				l_stmt = p_dbcon.createStatement();

				l_rset = l_stmt.executeQuery("DECLARE XYF_ENDIAN_TEST BINARY CURSOR FOR SELECT 1; FETCH FROM XYF_ENDIAN_TEST; ");

				l_rset.next();
				final byte[] l_bytes = l_rset.getBytes(1);

				final int l_testValue = bytesToIntLE(l_bytes);

				if (l_testValue == 1) {
					m_littleEndian = Boolean.TRUE;
				} else {
					m_littleEndian = Boolean.FALSE;
				}

			} finally {
				if (l_rset != null) {
					l_rset.close();
				}

				if (l_stmt != null) {
					l_stmt.close();
				}
			}

		}
		return m_littleEndian.booleanValue();
	}

	private int bytesToInt(final byte[] p_bytes, final Connection p_filesConnection) throws SQLException {
		// Picks the decoder that matches the server's byte order, which may cost one query on
		// first use.
		if (getLittleEndian(p_filesConnection) == true) {
			return bytesToIntLE(p_bytes);
		} else {
			return bytesToIntBE(p_bytes);
		}
	}

	private int bytesToIntLE(final byte[] p_bytes) {
		int l_return = 0;

		// Walks from the last byte to the first, so the first byte ends up lowest. For example,
		// {0x40, 0x1F, 0, 0} yields 0x1F40, which is 8000. The 0xFF mask keeps negative bytes from
		// sign-extending, and only the four bytes shifted in last remain.
		for (int i = p_bytes.length - 1; i >= 0; i--) {

			l_return = l_return << 8;
			l_return = l_return | (p_bytes[i] & 0xFF);
		}

		return l_return;
	}

	private int bytesToIntBE(final byte[] p_bytes) {
		int l_return = 0;

		final int l_length = p_bytes.length;
		// Reads the first byte as the highest. For example, {0, 0, 0x1F, 0x40} yields 8000.
		for (int i = 0; i < l_length; i++) {
			l_return = l_return << 8;
			l_return = l_return | (p_bytes[i] & 0xFF);
		}

		return l_return;
	}

	private static int getExternalStorageDirectoryVersion(Connection p_baseDBCon) throws SQLException {
		// Cached in a static field, so the first call while the class is loaded reserves a number
		// and later calls from any instance reuse it. The sequence is incremented first and then
		// read: next_value 7 becomes 8, 8 is read, and 7 is used.
		if (m_directoryListingNameInt == null) {
			PreparedStatement l_stmt = null;
			ResultSet l_rset = null;
			try {
				l_stmt = p_baseDBCon.prepareStatement("UPDATE XY_SEQUENCES SET NEXT_VALUE = NEXT_VALUE + 1 WHERE SEQUENCE_NAME = 'xyf_external_storage_dirs' ");
				l_stmt.executeUpdate();
				l_stmt.close();
				l_stmt = null;
				// get latest version number
				l_stmt = p_baseDBCon.prepareStatement("SELECT NEXT_VALUE FROM XY_SEQUENCES WHERE SEQUENCE_NAME = 'xyf_external_storage_dirs' ");
				l_rset = l_stmt.executeQuery();
				l_rset.next();
				// Get the next number, then subtract 1 to get the one we want to use.
				// Since the update is done first, the row is locked until the commit,
				// so everyone gets their own unique 'next_value'.
				m_directoryListingNameInt = new Integer(l_rset.getInt(1) - 1);
				// This commit applies to everything pending on the global connection, not only the
				// sequence update.
				p_baseDBCon.commit();
				return m_directoryListingNameInt.intValue();
			} finally {
				if (l_rset != null) {
					l_rset.close();
				}
				if (l_stmt != null) {
					l_stmt.close();
				}
			}
		}
		return m_directoryListingNameInt.intValue();
	}

	private boolean wasExternalStorageEnabled(Connection p_bridelinConnection, String p_docStoreName) throws SQLException {
		// Each of the three getters loads all three storage fields through one query on first use,
		// so the query normally runs once per instance.
		if (m_wasExternalStorageEnabled == null) {
			populateStorageLocationInformation(p_bridelinConnection, p_docStoreName);
		}
		return m_wasExternalStorageEnabled.booleanValue();
	}

	private int getExternalStorageLocationID(Connection p_bridelinConnection, String p_docStoreName) throws SQLException {
		if (m_externalStorageID == null) {
			populateStorageLocationInformation(p_bridelinConnection, p_docStoreName);
		}
		return m_externalStorageID.intValue();
	}

	private String getCurrentStorageLocation(Connection p_bridelinConnection, String p_docStoreName) throws SQLException {
		if (m_storageLocation == null) {
			populateStorageLocationInformation(p_bridelinConnection, p_docStoreName);
		}
		return m_storageLocation;
	}

	private void populateStorageLocationInformation(Connection p_bridelinConnection, String p_docStoreName) throws SQLException {
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
		try {
			// prepare statement
			l_stmt = p_bridelinConnection.prepareStatement(""
					+ "SELECT VXFS.EXTERNAL_STORAGE_ENABLED, VXFS.EXTERNAL_STORAGE_ID, XSL.WINDOWS_STORAGE_LOCATION, XSL.UNIX_STORAGE_LOCATION "
					+ "FROM V330_XY_FILE_SYSTEMS VXFS, XY_STORAGE_LOCATIONS XSL "
					+ "WHERE VXFS.NAME = ? "
					+ "AND VXFS.EXTERNAL_STORAGE_ID = XSL.STORAGE_LOCATION_ID");
			l_stmt.setString(1, p_docStoreName);
			l_rset = l_stmt.executeQuery();
			if (l_rset.next()) {
				// Only the text Y means enabled; any other value reads as disabled.
				m_wasExternalStorageEnabled = new Boolean(l_rset.getString(1).equals("Y"));
				m_externalStorageID = new Integer(l_rset.getInt(2));
				String l_windowsStorageLocation = l_rset.getString(3);
				String l_unixStorageLocation = l_rset.getString(4);
				// OS name
				String l_os = System.getProperty("os.name").toLowerCase();
				if (l_os.indexOf("windows") != -1) {
					m_storageLocation = l_windowsStorageLocation;
				} else {
					m_storageLocation = l_unixStorageLocation;
				}
			} else {
				// A docstore with no matching row is treated as having external storage disabled,
				// with location ID -1 and an empty root.
				m_wasExternalStorageEnabled = Boolean.FALSE;
				m_externalStorageID = new Integer(-1);
				m_storageLocation = "";
			}
		} finally {
			if (l_rset != null) {
				l_rset.close();
			}
			if (l_stmt != null) {
				l_stmt.close();
			}
		}
	}

	/**
	 * Creates the relative filename for the blob @param p_blobID in the file system @param p_fileSystem, using the time @param p_time.
	 */
	private static String createFilename(final int p_blobID, final String p_fileSystem, final Timestamp p_time, final Calendar l_gmtCal,
			final int l_finalDirectoryName) {
		final StringBuffer l_return = new StringBuffer();

		// Setting the GMT calendar to the timestamp makes the date parts independent of the JVM's
		// default time zone.
		l_gmtCal.setTime(p_time);

		final String l_year = Integer.toString(l_gmtCal.get(Calendar.YEAR));
		// Calendar months count from zero, hence the +1. Month and day are padded to two digits,
		// so March gives 03 and the fifth day gives 05.
		final int l_monthInt = l_gmtCal.get(Calendar.MONTH) + 1;
		final String l_month = l_monthInt < 10 ? new StringBuffer().append('0').append(Integer.toString(l_monthInt)).toString() : Integer.toString(l_monthInt);
		final int l_dayInt = l_gmtCal.get(Calendar.DAY_OF_MONTH);
		final String l_day = l_dayInt < 10 ? new StringBuffer().append('0').append(Integer.toString(l_dayInt)).toString() : Integer.toString(l_dayInt);

		// result is something like
		// /2000/2000-01/2000-01-15/<directoryID>/1.<fileSystem>
		// (for the blob record with the ID 1), to be appended to the storage location.

		// 2000 is the year, 2000-01 the month and 2000-01-15 the day (GMT)
		// of p_time

		l_return.append('/');
		l_return.append(l_year);
		l_return.append('/');
		l_return.append(l_year);
		l_return.append('-');
		l_return.append(l_month);
		l_return.append('/');
		l_return.append(l_year);
		l_return.append('-');
		l_return.append(l_month);
		l_return.append('-');
		l_return.append(l_day);
		l_return.append('/');
		// The reserved directory number forms the last folder, and the file name is the blob id, a
		// dot and the docstore name. For example, blob 42 of docstore ds under directory 7 ends in
		// /7/42.ds.
		l_return.append(l_finalDirectoryName);
		l_return.append('/');
		l_return.append(new StringBuffer().append(p_blobID).append(".").append(p_fileSystem).toString());

		return l_return.toString();
	}

	/**
	 * Executes the given query, and if there is an error thrown during the execution, the transaction is rolled back.
	 */
	protected void doProtectedDrop(final Statement p_regStmt, final Connection p_dbcon, final String p_dropSql) {
		try {
			// A failing drop is rolled back and otherwise ignored, and so is a failing rollback,
			// so the caller always continues. The rollback also discards any other uncommitted
			// work on that connection.
			p_regStmt.execute(p_dropSql);
		} catch (SQLException l_sqe) {
			try {
				p_dbcon.rollback();
			} catch (SQLException l_sqe2) {
			}
		}
	} // doProtectedDrop

	/**
	 * Null until getLittleEndian first queries the server; it holds one value per instance.
	 */
	private Boolean m_littleEndian = null;

	/**
	 * Width of each id window in the batched copy loops, and the number of ids a single commit can
	 * cover.
	 */
	protected final static int MOVE_SIZE = 2000;

	/**
	 * Static, so it is shared by every instance while the class is loaded.
	 */
	private static Integer m_directoryListingNameInt = null;

	/**
	 * Filled together by populateStorageLocationInformation; null means not yet loaded.
	 */
	private Boolean m_wasExternalStorageEnabled = null;
	private Integer m_externalStorageID = null;
	private String m_storageLocation = null;

	// Version Information for this file.
	private final static String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/installer/upgrades/DocstoreUpgradeFrom330To40.java,v 1.9 2004/07/09 19:06:53 devuser Exp $");

} // class
