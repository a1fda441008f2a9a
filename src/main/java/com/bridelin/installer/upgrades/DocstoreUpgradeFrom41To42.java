/*
 * Upgrades a docstore's schema and data from version 4.1 to 4.2 as a list of numbered steps that
 * getUpgradeSteps hands to the upgrade engine. A changed table usually follows one pattern: its
 * old table and index are renamed with the V410_ prefix, the new ones are created from the table
 * handler's definition for a given upgrade number, and the rows are then copied or converted from
 * the V410_ copy. Steps that move data use two connections: the docstore's primary connection and
 * the bridelin connection, which holds the shared tables XY_NAMESPACES, XY_PROPERTY_DEFINITIONS,
 * XY_ROOT_DIRECTORIES and XY_SEQUENCES. The long moves work in batches, commit both connections
 * after each batch, and mark or delete what they have moved, so each new batch starts on the
 * remaining rows.
 */
package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.Xml;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.installer.DatabaseInfoImpl;
import com.bridelin.installer.DocstoreInfoInternal;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.engine.CreateIndexUpgradeStep;
import com.bridelin.installer.engine.CreateTableUpgradeStep;
import com.bridelin.installer.engine.DocstoreInstaller;
import com.bridelin.installer.engine.DocstoreUpgrade;
import com.bridelin.installer.engine.NullUpgradeStep;
import com.bridelin.installer.engine.UpgradeContext;
import com.bridelin.installer.engine.UpgradeStep;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.tables.XYF_BANDWIDTH_USAGE;
import com.bridelin.storageServer.tables.XYF_DELETE_HISTORY;
import com.bridelin.storageServer.tables.XYF_FILE_INDEXED_PROPS;
import com.bridelin.storageServer.tables.XYF_FILE_PROPERTIES;
import com.bridelin.storageServer.tables.XYF_PROPERTY_NAMESPACES;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Step methods come first and the protected helpers they share come last; the announcer and the
 * step mechanism come from DocstoreUpgrade.
 */
public class DocstoreUpgradeFrom41To42
		extends DocstoreUpgrade {
	
	/**
	 * Package-private, so only classes in this package create the upgrade; the announcer goes to
	 * the superclass, where stepPropertyMoveContent reaches it as m_announcer.
	 */
	DocstoreUpgradeFrom41To42(ProgressAnnouncer p_announcer) {
		super(p_announcer);
	}
	/**
	 * Each UpgradeStep holds an upgrade number, the name of a public method of this class that
	 * does the work, a message key, usually the affected table, and a restart key. NullUpgradeStep
	 * entries fill the numbers that have no work, so every number from 0 to 33 appears. Entries
	 * that share a number depend on their order in the array. Step 12, for example, renames the
	 * property tables and indexes, recreates them, puts a helper index on the old table and only
	 * then moves the content.
	 */
	public UpgradeStep[] getUpgradeSteps() {
		UpgradeStep[] l_steps = { 
			new NullUpgradeStep(0),
			new NullUpgradeStep(1),
			new NullUpgradeStep(2),
			new UpgradeStep (3, "stepUpgradeUTF8Data", "UPGRADE_UTF8_DATA", "D4.2.3_0"),  
			new NullUpgradeStep(4),
			new NullUpgradeStep(5),
			new UpgradeStep   (6, "stepRenameBandwidthTable",   "RENAME_TABLE_STEP", 
					"XYF_BANDWIDTH_USAGE",  "D4.2.6_0"),
			new UpgradeStep   (6, "stepRecreateBandwidthTable", "RECREATE_TABLE_STEP", 
					"XYF_BANDWIDTH_USAGE",  "D4.2.6_1"),
			new UpgradeStep   (6, "stepRepopulateBandwidthTable", "REPOPULATE_TABLE_STEP", 
					"XYF_BANDWIDTH_USAGE",  "D4.2.6_2"),
			new UpgradeStep   (7, "stepAddRootDirectoryToBandwidthTable",  "PROCESS_TABLE",  
					"XYF_BANDWIDTH_USAGE", "D4.2.7_0" ), 
			new NullUpgradeStep(8),
			new UpgradeStep   (9, "stepRenameBandwidthUsageIndex1", "RENAME_INDEX", 
					new String[] { "XYF_BANDWIDTH_USAGE", "XYF_BNDWDTH_USG_U1" }, "G4.2.9_0"),
			new UpgradeStep   (9, "stepAddBandwidthUsageIndex1",  "CREATE_INDEX",
					new String[] { "XYF_BANDWIDTH_USAGE", "XYF_BNDWDTH_USG_U1" }, "G4.2.9_1"),
			new UpgradeStep   (9, "stepAddBandwidthUsageIndex2",  "CREATE_INDEX", 
					new String[] { "XYF_BANDWIDTH_USAGE", "XYF_BNDWDTH_USG_U2" }, "G4.2.9_2"),
			new UpgradeStep   (10, "stepRenameNamespaceTable",   "RENAME_TABLE_STEP", 
					"XYF_NAMESPACES", "D4.2.10_0"),
			new UpgradeStep   (10, "stepNamespaceMoveContent", "PROCESS_TABLE", 
					"XYF_NAMESPACES", "D4.2.10_1"), 
			new NullUpgradeStep(11),
			new UpgradeStep   (12, "stepRenamePropertyTable",   "RENAME_TABLE_STEP",
					"XYF_FILE_PROPERTIES", "D4.2.12_0"),
			new UpgradeStep   (12, "stepRenamePropertyIndex",   "RENAME_INDEX", 
					new String[] { "XYF_FILE_PROPERTIES", "XYF_FILE_PROPS_U1" }, "D4.2.12_1"),
			new UpgradeStep   (12, "stepRenamePropertyNamespaceTable",   "RENAME_TABLE_STEP", 
					"XYF_PROPERTY_NAMESPACES", "D4.2.12_2"),
			new UpgradeStep   (12, "stepRenamePropertyNamespaceIndex",   "RENAME_INDEX", 
					new String[] { "XYF_PROPERTY_NAMESPACES", "XYF_PROP_NSPACE_U1" }, "D4.2.12_3"),
			new UpgradeStep (12, "stepRecreatePropertyTable",   "RECREATE_TABLE_STEP", 
					"XYF_FILE_PROPERTIES", "D4.2.12_4"),
			new UpgradeStep   (12, "stepRecreatePropertyIndex",   "CREATE_INDEX", 
					new String[] { "XYF_FILE_PROPERTIES", "XYF_FILE_PROPS_U1" }, "D4.2.12_5"),
			new UpgradeStep  (12, "stepRecreatePropertyNamespaceTable", "RECREATE_TABLE_STEP", 
					"XYF_FILE_PROPERTY_NAMESPACES", "D4.2.12_6"),
			new UpgradeStep   (12, "stepRecreatePropertyNamespaceIndex",  "CREATE_INDEX",
					new String[] { "XYF_PROPERTY_NAMESPACES", "XYF_PROP_NSPACE_U1" } , "D4.2.12_7"),
			new UpgradeStep (12, "stepCreateHelperIndexOnOldPropertyTable",  "CREATE_INDEX", 
					new String[] { "410_XYF_FILE_PROPERTIES", "V410_XFP_HELPER_U1" }, "D4.2.12_7.1"),
			new UpgradeStep (12, "stepPropertyMoveContent","REPOPULATE_TABLE_STEP", 
					"XYF_FILE_PROPERTIES", "D4.2.12_8" ), 
			new NullUpgradeStep(13),
			new NullUpgradeStep(14),
			new NullUpgradeStep (15),
 		    new UpgradeStep    (16, "stepUpdateVersionedProps", "PROCESS_TABLE" , 
					"XYF_FILE_PROPERTIES", "D4.2.16_0" ),
  			new NullUpgradeStep (17),
 			new UpgradeStep    (18, "stepCreatePropIndxTable",   "CREATE_TABLE_STEP", 
					"XYF_FILE_INDEXED_PROPS", "D4.2.18_0"), 
			new UpgradeStep    (18, "stepCreatePropIndxIndx",    "CREATE_INDEX",
					new String[] { "XYF_FILE_INDEXED_PROPS", "XYF_F_IDX_PROPS_U1" }, "D4.2.18_1"),
			new NullUpgradeStep (19),
			new NullUpgradeStep (20),
			new NullUpgradeStep (21), 
			new NullUpgradeStep (22),  
			new NullUpgradeStep (23),
			new UpgradeStep(24, "stepFixSingleValueProperties", "PROCESS_TABLE", "XYF_FILE_PROPERTIES", "D4.2.24_0"),
			new UpgradeStep(25, "stepDropPropIndex", "DROP_INDEX", "XYF_FILE_PROPERTIES", "D4.2.25_0"),
			new UpgradeStep(25, "stepRecreatePropertyIndex",   "CREATE_INDEX", 
					new String[] { "XYF_FILE_PROPERTIES", "XYF_FILE_PROPS_U1" }, "D4.2.25_1"),
			new UpgradeStep(26, "stepRenameXYF_FILE_INDEXED_PROPS",   "RENAME_TABLE_STEP", 
					"XYF_FILE_INDEXED_PROPS",   "G4.2.26_0"),
			new UpgradeStep (26, "stepRenameXYF_FIPIndex1",  "RENAME_INDEX_STEP", 
							"XYF_F_IDX_PROPS_U1" , "G4.2.26_1"),
			new CreateTableUpgradeStep (26, XYF_FILE_INDEXED_PROPS.getInstance(), "G4.2.26_2"),
			new CreateIndexUpgradeStep(26, XYF_FILE_INDEXED_PROPS.getInstance(), XYF_FILE_INDEXED_PROPS.XYF_F_IDX_PROPS_U1, "G4.2.26_3"),
			new UpgradeStep(26, "stepRepopulateXYF_FIPTable", "PROCESS_TABLE", "XYF_FILE_INDEXED_PROPS", "G4.2.26_26"),   
			new UpgradeStep(27, "stepAddShortString",  "PROCESS_TABLE", "XYF_FILE_PROPERTIES" , "D4.2.27_1" ), 
			new UpgradeStep(27, "stepBooleanPropertyMoveContent", "REPOPULATE_TABLE_STEP", "XYF_FILE_PROPERTIES", "D4.2.27_3"), 
			new NullUpgradeStep(28),  
			new UpgradeStep (29, "stepDropDeleteHistoryIndex","DROP_INDEX", "XYF_DELETE_HISTORY", "D4.2.29_0"), 
			new CreateIndexUpgradeStep(29, XYF_DELETE_HISTORY.getInstance(), XYF_DELETE_HISTORY.XYF_DELETE_HIST_N2, "D4.2.29_1"),      
			new NullUpgradeStep(30),  
			new UpgradeStep(31, "stepRenameXYF_FILE_INDEXED_PROPS2", "RENAME_TABLE_STEP", 
					"XYF_FILE_INDEXED_PROPS", "G4.2.31_0" ), 
		    new UpgradeStep (31, "stepRenameXYF_FIPIndex12",  "RENAME_INDEX_STEP", 
					"XYF_F_IDX_PROPS_U1" , "G4.2.31_1"),
			new CreateTableUpgradeStep (31, XYF_FILE_INDEXED_PROPS.getInstance(), "G4.2.31_2"),
			new CreateIndexUpgradeStep(31, XYF_FILE_INDEXED_PROPS.getInstance(), XYF_FILE_INDEXED_PROPS.XYF_F_IDX_PROPS_U1, "G4.2.31_3"),    
			new UpgradeStep(31, "stepRepopulateXYF_FIPTable2",   "PROCESS_TABLE", 
								"XYF_FILE_INDEXED_PROPS", "G4.2.31_4"),   
			new UpgradeStep (32, "stepMakePropsNull",   "PROCESS_TABLE", 
					"XY_FILE_INDEXED_PROPS", "D4.2.32_0"),
			new UpgradeStep (33, "stepDropPropValueIndex","DROP_INDEX", "XYF_FILE_PROPERTIES", "D4.2.33_0"), 
			new CreateIndexUpgradeStep(33, XYF_FILE_PROPERTIES.getInstance(), XYF_FILE_PROPERTIES.XYF_FILE_PROPS_N1, "D4.2.33_1" ),
			new CreateIndexUpgradeStep(33, XYF_FILE_PROPERTIES.getInstance(), XYF_FILE_PROPERTIES.XYF_FILE_PROPS_N2,"D4.2.33_2" ), 
			new CreateIndexUpgradeStep(33, XYF_FILE_PROPERTIES.getInstance(), XYF_FILE_PROPERTIES.XYF_FILE_PROPS_N3, "D4.2.33_3" ), 
			new UpgradeStep (33, "stepUnescapeEncodedPropertyNames", "UNESCAPE_ESCAPED_PROPERTY_NAMES", "D4.2.33_4" )    

	};
		return l_steps;		
	}
	/**
	 * The prefix given to tables and indexes that are set aside before being recreated; the data
	 * steps read the old tables as V410_ followed by the table name.
	 */
	protected static final String VERSION_PREFIX = "V410_";
	protected static final String RESTART_TABLE  = "V410_UPGRADE_RESTART";
	/**
	 * The number of roots per bandwidth batch, which is also the number of sequence values
	 * reserved per batch, and the LIMIT on the DISTINCT queries in stepPropertyMoveContent.
	 */
	protected static final int    MOVE_SIZE      = 2000;
	/**
	 * The number of namespace-and-name pairs that stepPropertyMoveContent moves in one pass before
	 * it commits both connections.
	 */
	protected static final int    PROPERTY_MOVE_SIZE      = 50;
	
	
	public String getRestartTableName() {
		return RESTART_TABLE;
	}
	/**
	 * Returns major version 4 and, in the next method, minor version 2: the 4.2 that every
	 * recreate call in this class passes as 4, 2.
	 */
	public int getUpgradeMajorVersion() {
		return 4;
	}
	public int getUpgradeMinorVersion() {
		return 2;
	}
	
	/**
	 * Moves the current bandwidth table aside under its V410_ name, which
	 * stepRepopulateBandwidthTable reads as V410_XYF_BANDWIDTH_USAGE; stepRenameTable first checks
	 * that this name is on the drop-old list.
	 */
	public void stepRenameBandwidthTable(UpgradeContext p_context) 
	  throws Exception {
		stepRenameTable(p_context, XYF_BANDWIDTH_USAGE.getInstance(), VERSION_PREFIX);
	}
	/**
	 * Creates the new XYF_BANDWIDTH_USAGE from its 4.2.6 definition; it has to follow the rename,
	 * because until then the old table still holds the name.
	 */
	public void stepRecreateBandwidthTable(UpgradeContext p_context) 
	  throws Exception {
		stepRecreateTable(p_context, XYF_BANDWIDTH_USAGE.getInstance(),4,2,6);
	}
	
	/**
	 * Copies the bandwidth rows into the new table root by root, in batches of up to MOVE_SIZE
	 * roots. For each root the old rows are inserted with a new directory, quota and BANDWIDTH_ID,
	 * and the root is then marked by setting its quota to -99. Each batch commits both
	 * connections, so the query at the top of the next batch, and of any rerun, skips the marked
	 * roots. The loop ends when no unmarked root is left.
	 */
	public void stepRepopulateBandwidthTable(UpgradeContext p_context) 
	  throws SQLException, NoValueException {

		int l_noofSequenceNums =  MOVE_SIZE;
		
		
		while (true){

			// The values are reserved before the empty check, so the last pass, which finds no
			// rows, still advances the xyf_bandwidth_usage sequence by 2000.
			int l_firstSequenceNum = getNextSequenceValues(p_context, "xyf_bandwidth_usage", l_noofSequenceNums);
			String l_docstoreID = ((DocstoreInfoInternal)p_context.getDatabaseInfo()).getDocstoreId().getValue();
			ResultSet l_rootsAndBandwidths = getUnmovedRootBandwidths(p_context, l_docstoreID);
			// This next() moves to the first row; the for loop reads the current row before it
			// advances, so the first root is not skipped.
			if (! l_rootsAndBandwidths.next()) break;
			
			Connection l_conn = p_context.getPrimaryDbConnection(); //docstore conn
			Connection l_bridelinConn = p_context.getBridelinDbConnection();
			
			// Parameters 1 and 5 both hold the root name: the first is the new DIRECTORY value and
			// the second selects that root's rows from the renamed table. Parameters 2 and 6 hold
			// the virtual server in the same way.
			String l_insertSql = "INSERT INTO XYF_BANDWIDTH_USAGE ( DIRECTORY, DIRECTORY_VIRTUAL_SERVER, PERIOD_START, BYTES_THIS_PERIOD, TOTAL_START, BYTES_TOTAL, BANDWIDTH_QUOTA, BANDWIDTH_ID ) "
				+ " SELECT ?, ?,  PERIOD_START, BYTES_THIS_PERIOD, TOTAL_START, BYTES_TOTAL, ?, ?  FROM V410_XYF_BANDWIDTH_USAGE WHERE ROOT_DIRECTORY = ? AND ROOT_DIRECTORY_VIRTUAL_SERVER = ?";
			
			PreparedStatement l_stmt1 = p_context.getPreparedStatement(l_conn, l_insertSql);
			
			//update XY_ROOT_DIRECTORIES to set bandwidth_quota to a negative number to indicate
			// that we've already migrated this quota to to the new file
			String l_doneSql = "UPDATE XY_ROOT_DIRECTORIES "
				+ " SET BANDWIDTH_QUOTA = -99 "
				+ " WHERE ROOT_DIRECTORY_NAME = ? AND "
				+ " ROOT_DIRECTORY_VIRTUAL_SERVER = ?";
			PreparedStatement l_stmt2 = p_context.getPreparedStatement(l_bridelinConn, l_doneSql);
			
			// A batch handles at most 2000 roots, one for each reserved sequence value, so
			// firstSequenceNum + i stays inside the reserved range; the break at the bottom ends
			// the batch early when the rows run out.
			for (int i = 0; i < l_noofSequenceNums; i++){	
				
				long l_quota = l_rootsAndBandwidths.getLong(1);
				String l_rootDir = l_rootsAndBandwidths.getString(2);
				int l_virtualServer = l_rootsAndBandwidths.getInt(3);
				// A root with a negative quota gets no rows in the new table, but it is still
				// marked with -99 below so that later passes skip it.
				if (l_quota >= 0){	
				    // For example, firstSequenceNum 101 and i = 3 give sequence number 104, which
				    // becomes the ID 1.1041.
				    BigDecimal l_id = getNextBandwidthID(1, l_firstSequenceNum+i);
					setUTF8String(l_stmt1,1, l_rootDir);
					l_stmt1.setInt(2, l_virtualServer);
					l_stmt1.setLong(3, l_quota);
					l_stmt1.setBigDecimal(4, l_id);
					setUTF8String(l_stmt1, 5, l_rootDir);
					l_stmt1.setInt(6, l_virtualServer);
					l_stmt1.execute();
				}
				//NO USE SENDING QUOTAS THAT WE DON'T NEED TO THE FILE SYSTEM.
				
				setUTF8String(l_stmt2,1, l_rootDir);
				l_stmt2.setInt(2, l_virtualServer);
				l_stmt2.execute();
				
				if (! l_rootsAndBandwidths.next()) break;
					
			}
			// Committing the marks and the copied rows at the end of each batch fixes that batch
			// in place; the next pass's query then leaves out the roots marked here.
			l_bridelinConn.commit();
			l_conn.commit();
			
			// Releases the statements prepared through the context during this pass; the next pass
			// prepares them again.
			p_context.closePreparedStatements();
		}
	}
	
	
	
	/**
	 * Looks up the SQL text stored under the key XYF_BANDWIDTH_USAGE_1 in the installer's
	 * insert-rows map, runs it without parameters and commits it on the docstore connection.
	 */
	public void stepAddRootDirectoryToBandwidthTable (UpgradeContext p_context)
	  throws SQLException, com.bridelin.common.api.NoValueException {
		// Add our XYF_BANDWIDTH_USAGE root
		String l_sql =  (String) ((DocstoreInstaller)((DatabaseInfoImpl)p_context.getDatabaseInfo()).getInstaller()).getInsertFilesRows().get("XYF_BANDWIDTH_USAGE_1");
		Connection l_conn =  p_context.getPrimaryDbConnection();
		PreparedStatement  l_stmt = p_context.getPreparedStatement (l_conn, l_sql);
		l_stmt.execute();
		l_conn.commit();
	}
	
	
/**
 * The body is empty, so step 3 changes no data.
 */
public void stepUpgradeUTF8Data(UpgradeContext p_context) 
  throws Exception {
}
	
	
/**
 * Creates XYF_BNDWDTH_USG_U1 on the new bandwidth table from its 4.2.9 definition, after
 * stepRenameBandwidthUsageIndex1 has moved the old index's name aside.
 */
public void stepAddBandwidthUsageIndex1 (UpgradeContext p_context)
  throws SQLException, com.bridelin.common.api.NoValueException {
	stepRecreateIndex (p_context, XYF_BANDWIDTH_USAGE.getInstance(), XYF_BANDWIDTH_USAGE.XYF_BNDWDTH_USG_U1,4,2,9);
}
	/**
	 * Does the same for XYF_BNDWDTH_USG_U2, which has no rename step before it in the step list.
	 */
	public void stepAddBandwidthUsageIndex2 (UpgradeContext p_context)
	  throws SQLException, com.bridelin.common.api.NoValueException {
		stepRecreateIndex (p_context, XYF_BANDWIDTH_USAGE.getInstance(), XYF_BANDWIDTH_USAGE.XYF_BNDWDTH_USG_U2,4,2,9);
	}
	

	
	/**
	 * Gives the old U1 index the prefixed name returned by truncateIndexName, so that the new
	 * index can be created under the original name.
	 */
	public void stepRenameBandwidthUsageIndex1 (UpgradeContext p_context)
	  throws SQLException {
		stepRenameIndex(p_context, XYF_BANDWIDTH_USAGE.getInstance(), XYF_BANDWIDTH_USAGE.XYF_BNDWDTH_USG_U1, VERSION_PREFIX);
	}
	
	/**
	 * Renames XYF_NAMESPACES to its V410_ name directly, without the drop-old list check that
	 * stepRenameTable makes; stepNamespaceMoveContent then reads V410_XYF_NAMESPACES.
	 */
	public void stepRenameNamespaceTable(UpgradeContext p_context) 
	  throws Exception {
		String l_tableName = "XYF_NAMESPACES";
		p_context.getStatement().execute("ALTER TABLE "+l_tableName+" RENAME TO "+InstallerUtil.truncateTableName(l_tableName, VERSION_PREFIX));
	}
	
	/**
	 * Moves the docstore's namespaces into the shared XY_NAMESPACES table. A name that is new
	 * there is inserted with its old ID; for a name that already exists, the docstore references
	 * are switched to the existing ID. The step runs at step 10, before step 12 renames the
	 * property tables, so these updates change the 4.1 tables whose rows stepPropertyMoveContent
	 * moves later. The old table is emptied at the end and both connections are committed once.
	 */
	public void stepNamespaceMoveContent(UpgradeContext p_context) 
	  throws Exception {
		
		String l_sql = "SELECT NAMESPACE_ID, NAMESPACE_NAME FROM V410_XYF_NAMESPACES";
		Connection l_docStoreConn = p_context.getPrimaryDbConnection();
		PreparedStatement l_stmt = p_context.getPreparedStatement(l_docStoreConn, l_sql);
		ResultSet l_moveMe = l_stmt.executeQuery();
		
		Connection l_bridelinConn = p_context.getBridelinDbConnection();

		
		String l_check = "SELECT NAMESPACE_ID FROM XY_NAMESPACES WHERE NAMESPACE_NAME = ?";
		PreparedStatement l_checkStmt = p_context.getPreparedStatement(l_bridelinConn, l_check);
		
		//now update all the records with this ID
		String l_update1 = "UPDATE XYF_FILE_PROPERTIES SET PROPERTY_NAMESPACE_ID = ? WHERE PROPERTY_NAMESPACE_ID = ?";
		String l_update2 = "UPDATE XYF_PROPERTY_NAMESPACES SET PROPERTY_NAMESPACE_ID = ? WHERE PROPERTY_NAMESPACE_ID = ?";
		String l_update3 = "UPDATE XYF_PROPERTY_NAMESPACES SET NAMESPACE_ID = ? WHERE NAMESPACE_ID = ?";
		PreparedStatement l_updateStmt1 = p_context.getPreparedStatement(l_docStoreConn, l_update1);
		PreparedStatement l_updateStmt2 = p_context.getPreparedStatement(l_docStoreConn, l_update2);
		PreparedStatement l_updateStmt3 = p_context.getPreparedStatement(l_docStoreConn, l_update3);
		
		String l_insert = "INSERT INTO XY_NAMESPACES (NAMESPACE_ID, NAMESPACE_NAME) VALUES (?, ?)";
		PreparedStatement l_insertStmt = p_context.getPreparedStatement(l_bridelinConn, l_insert);

		while (l_moveMe.next()){
			int l_id = l_moveMe.getInt(1);
			String l_name = l_moveMe.getString(2);
			
			setUTF8String(l_checkStmt, 1, l_name);
			ResultSet l_checkRS = l_checkStmt.executeQuery();
			
			// The name already exists in XY_NAMESPACES. Every docstore reference to the old ID is
			// moved to the existing ID, and nothing is inserted. The move goes first to -10 minus
			// that ID, below the built-in IDs 0 to -7, so a later old row whose ID equals it does
			// not move these references again; they are turned back after the loop.
			if (l_checkRS.next()){
			
				// For example, an old ID 3 whose name already exists with ID 5 gives -10 - 5 =
				// -15; the pass after the loop turns -15 back into -10 - (-15) = 5.
				int l_dupID = -10 - l_checkRS.getInt(1);
				l_updateStmt1.setInt(1,l_dupID);
				l_updateStmt1.setInt(2, l_id);
				l_updateStmt1.execute();
				
				l_updateStmt2.setInt(1,l_dupID);
				l_updateStmt2.setInt(2, l_id);
				l_updateStmt2.execute();
				
				l_updateStmt3.setInt(1,l_dupID);
				l_updateStmt3.setInt(2, l_id);
				l_updateStmt3.execute();
				
				continue;
			}
			// A name that is not yet in XY_NAMESPACES keeps its old ID, so the docstore rows that
			// refer to it need no change.
			l_insertStmt.setInt(1, l_id);
			setUTF8String(l_insertStmt, 2, l_name);
			l_insertStmt.execute();
		}
		// Applies the same formula again to every value at or below -10, and because -10 - (-10 -
		// n) = n this restores the target ID; the three updates match the three in the loop.
		p_context.getPreparedStatement(l_docStoreConn, "UPDATE XYF_FILE_PROPERTIES SET PROPERTY_NAMESPACE_ID = -10 - PROPERTY_NAMESPACE_ID WHERE PROPERTY_NAMESPACE_ID <= -10").execute();
		p_context.getPreparedStatement(l_docStoreConn, "UPDATE XYF_PROPERTY_NAMESPACES SET PROPERTY_NAMESPACE_ID = -10 - PROPERTY_NAMESPACE_ID WHERE PROPERTY_NAMESPACE_ID <= -10").execute();
		p_context.getPreparedStatement(l_docStoreConn, "UPDATE XYF_PROPERTY_NAMESPACES SET NAMESPACE_ID = -10 - NAMESPACE_ID WHERE NAMESPACE_ID <= -10").execute();
		// Emptying the old namespace table means that a later run of this step finds no rows to
		// move again.
		l_sql = "DELETE FROM V410_XYF_NAMESPACES";
		l_stmt = p_context.getPreparedStatement(l_docStoreConn, l_sql);
		l_stmt.execute();
		
		l_bridelinConn.commit();
		l_docStoreConn.commit();
		
	}

	
	/**
	 * Renames XYF_FILE_PROPERTIES to its V410_ name; stepCreateHelperIndexOnOldPropertyTable and
	 * stepPropertyMoveContent then work on that table.
	 */
	public void stepRenamePropertyTable(UpgradeContext p_context) 
	  throws Exception {
		stepRenameTable(p_context, XYF_FILE_PROPERTIES.getInstance(), VERSION_PREFIX);
	}
	/**
	 * Moves the old U1 index name aside so that stepRecreatePropertyIndex can create the new index
	 * under it.
	 */
	public void stepRenamePropertyIndex(UpgradeContext p_context) 
	  throws Exception {
		stepRenameIndex(p_context, XYF_FILE_PROPERTIES.getInstance(), XYF_FILE_PROPERTIES.XYF_FILE_PROPS_U1, VERSION_PREFIX);
	}
	/**
	 * Indexes the old property table on (PROPERTY_NAMESPACE_ID, PROPERTY_NAME), the pair that
	 * stepPropertyMoveContent selects, copies and deletes by for each property; the step list runs
	 * it just before that move.
	 */
	public void stepCreateHelperIndexOnOldPropertyTable(UpgradeContext p_context) 
	  throws Exception {
		String l_createIndexSql = 
			  new StringBuffer(100)
			   .append("CREATE INDEX ")
			   .append("V410_XFP_HELPER_U1")
			   .append(" ON ")
			   .append(InstallerUtil.truncateTableName("XYF_FILE_PROPERTIES",VERSION_PREFIX))
			   .append(" (PROPERTY_NAMESPACE_ID, PROPERTY_NAME) ").toString();
		p_context.getStatement().execute(l_createIndexSql);
	}

	
	/**
	 * Renames XYF_PROPERTY_NAMESPACES to its V410_ name, the source from which
	 * stepPropertyMoveContent copies the namespace links.
	 */
	public void stepRenamePropertyNamespaceTable(UpgradeContext p_context) 
	  throws Exception {
		stepRenameTable(p_context, XYF_PROPERTY_NAMESPACES.getInstance(), VERSION_PREFIX);
	}
	public void stepRenamePropertyNamespaceIndex(UpgradeContext p_context) 
	  throws Exception {
		stepRenameIndex(p_context, XYF_PROPERTY_NAMESPACES.getInstance(), XYF_PROPERTY_NAMESPACES.XYF_PROP_NSPACE_U1, VERSION_PREFIX);
	}
	
	
	/**
	 * Creates the new XYF_FILE_PROPERTIES from its 4.2.12 definition; the move step's inserts fill
	 * FILE_ID, VERSION_NUMBER, PROPERTY_DEFINITION_ID, VALUE_POSITION, STRING_VALUE and
	 * VALUE_LANG.
	 */
	public void stepRecreatePropertyTable(UpgradeContext p_context) 
	  throws Exception {
		stepRecreateTable(p_context, XYF_FILE_PROPERTIES.getInstance(),4,2,12);
	}
	
	/**
	 * Creates XYF_FILE_PROPS_U1 from its 4.2.12 definition; the step list runs this method again
	 * at step 25 after stepDropPropIndex, and it still passes 4, 2, 12 then.
	 */
	public void stepRecreatePropertyIndex(UpgradeContext p_context) 
	  throws Exception {
		stepRecreateIndex(p_context, XYF_FILE_PROPERTIES.getInstance(), XYF_FILE_PROPERTIES.XYF_FILE_PROPS_U1,4,2,12);
	}
	/**
	 * Creates the new XYF_PROPERTY_NAMESPACES from its 4.2.12 definition; stepPropertyMoveContent
	 * inserts the namespace links into this table.
	 */
	public void stepRecreatePropertyNamespaceTable(UpgradeContext p_context) 
	  throws Exception {
		stepRecreateTable(p_context, XYF_PROPERTY_NAMESPACES.getInstance(),4,2,12);
	}
	public void stepRecreatePropertyNamespaceIndex(UpgradeContext p_context) 
	  throws Exception {
		stepRecreateIndex(p_context, XYF_PROPERTY_NAMESPACES.getInstance(), XYF_PROPERTY_NAMESPACES.XYF_PROP_NSPACE_U1,4,2,12);
	}
		

	/**
	 * Moves the old properties one namespace-and-name pair at a time. For each pair it finds or
	 * creates a property definition, copies the pair's versioned values, its rows with VERSION_ID
	 * -1 and its namespace links into the new tables under that definition ID, and then deletes
	 * the pair from both old tables. A pass moves at most PROPERTY_MOVE_SIZE pairs and ends with a
	 * commit on both connections; the loop stops after a pass that moves nothing.
	 */
	public void stepPropertyMoveContent(UpgradeContext p_context) 
	  throws Exception {

		int l_count = 1;	
		// Starting at -1 makes the first pass, which adds 1, announce 0. For example, 120 pairs
		// move in passes of 50, 50, 20 and 0, which announce 0, 50, 100 and 120; the pass that
		// moves nothing ends the loop.
		int l_totalCount = 0 - l_count;
		
		do {
			l_totalCount += l_count;
			l_count = 0;
			m_announcer.announceShowMessage (
					"PROPERTY_MOVE_CONTENT_PROGRESS", 
					new String [] { String.valueOf(l_totalCount)}, null);
			
			// Each moved pair is deleted below, so the DISTINCT queries only ever see unmoved
			// rows, and every pass starts from the front without keeping an offset.
			String l_sql1 =  getSelectDistinctWithLimit("PROPERTY_NAMESPACE_ID","V410_XYF_FILE_PROPERTIES","", MOVE_SIZE);
			String l_sql2 =  getSelectDistinctWithLimit("PROPERTY_NAME","V410_XYF_FILE_PROPERTIES","WHERE PROPERTY_NAMESPACE_ID = ? ",MOVE_SIZE);
			Connection l_docStoreConn = p_context.getPrimaryDbConnection();
			PreparedStatement l_stmt1 = p_context.getPreparedStatement(l_docStoreConn, l_sql1);
		
			Connection l_bridelinConn = p_context.getBridelinDbConnection();
			PreparedStatement l_stmt2 = p_context.getPreparedStatement(l_docStoreConn, l_sql2);

			// A definition is looked up by namespace ID and property name in the shared table; one
			// created here has datatype 1, is versioned, readable, writeable and case-sensitive,
			// and is not indexed.
			String l_check = "SELECT ID FROM XY_PROPERTY_DEFINITIONS WHERE NAMESPACE_ID = ? AND PROPERTY_NAME = ?";
			PreparedStatement l_checkStmt = p_context.getPreparedStatement(l_bridelinConn, l_check);
		
			String l_insert = "INSERT INTO XY_PROPERTY_DEFINITIONS (ID, NAMESPACE_ID, PROPERTY_NAME, DATATYPE, "
				+ " IS_VERSIONED, IS_READABLE, IS_WRITEABLE, "
				+ " CASE_SENSITIVE, IS_INDEXED, COLUMN_INDEX) VALUES (?, ?, ?, 1, 'Y', 'Y', 'Y', 'Y', 'N', NULL)";

			PreparedStatement l_pInsertStmt = p_context.getPreparedStatement(l_bridelinConn, l_insert);
			
			// Copies the pair's values that have a file version: the join with XYF_FILE_VERSIONS
			// turns the old VERSION_ID into a VERSION number, and every value goes to position 0.
			// The bind order is definition ID, namespace ID, name.
			String l_update1 = new StringBuffer()
				.append("INSERT INTO XYF_FILE_PROPERTIES (FILE_ID, VERSION_NUMBER, PROPERTY_DEFINITION_ID, VALUE_POSITION, STRING_VALUE, VALUE_LANG) SELECT VXFP.FILE_ID, XFV.VERSION, ")
				.append(getIntBindInSelect())
				.append(", 0, VXFP.PROPERTY_VALUE, ")
				.append("VXFP.XML_LANG ")
				.append("FROM V410_XYF_FILE_PROPERTIES VXFP, ")
				.append("     XYF_FILE_VERSIONS XFV ")
				.append("WHERE VXFP.FILE_ID = XFV.FILE_ID ")
				.append("AND   VXFP.VERSION_ID = XFV.FILE_VERSION_ID ")
				.append("AND   VXFP.PROPERTY_NAMESPACE_ID = ? ")
				.append("AND   VXFP.PROPERTY_NAME = ?")
				.toString();
			PreparedStatement l_upStmt1 = p_context.getPreparedStatement(l_docStoreConn, l_update1);
			
			// Copies the pair's rows whose VERSION_ID is -1 without the version join and stores -1
			// as VERSION_NUMBER; stepUpdateVersionedProps later sets these rows to 1.
			String l_update2 = new StringBuffer()
				.append("INSERT INTO XYF_FILE_PROPERTIES (FILE_ID, VERSION_NUMBER, PROPERTY_DEFINITION_ID, VALUE_POSITION, STRING_VALUE, VALUE_LANG) SELECT FILE_ID, -1, ")
				.append(getIntBindInSelect())
				.append(", 0, PROPERTY_VALUE, ")
				.append("XML_LANG ")
				.append("FROM V410_XYF_FILE_PROPERTIES  ")
				.append("WHERE PROPERTY_NAMESPACE_ID = ? ")
				.append("AND   PROPERTY_NAME = ? AND VERSION_ID = -1")
				.toString();
			PreparedStatement l_upStmt2 = p_context.getPreparedStatement(l_docStoreConn, l_update2);
			
			// Copies the pair's links from the old namespace table into the new one, keyed by the
			// definition ID instead of the namespace and name.
			String l_update3 = new StringBuffer()
				.append("INSERT INTO XYF_PROPERTY_NAMESPACES (FILE_ID, PROPERTY_DEFINITION_ID, NAMESPACE_ID) SELECT FILE_ID, ")
				.append(getIntBindInSelect())
				.append(", NAMESPACE_ID ")
				.append("FROM V410_XYF_PROPERTY_NAMESPACES ")
				.append("WHERE PROPERTY_NAMESPACE_ID = ? ")
				.append("AND   PROPERTY_NAME = ?")
				.toString();
			PreparedStatement l_upStmt3 = p_context.getPreparedStatement(l_docStoreConn, l_update3);
			
	
			// The pair is deleted from both old tables once it has been copied, so the DISTINCT
			// queries of later passes do not return it again.
			String l_delete = "DELETE FROM V410_XYF_FILE_PROPERTIES WHERE PROPERTY_NAMESPACE_ID = ? AND PROPERTY_NAME = ?";
			PreparedStatement l_delStmt1 = p_context.getPreparedStatement(l_docStoreConn, l_delete);
			
			String l_delete2 = "DELETE FROM V410_XYF_PROPERTY_NAMESPACES WHERE PROPERTY_NAMESPACE_ID = ? AND PROPERTY_NAME = ?";
			PreparedStatement l_delStmt2 = p_context.getPreparedStatement(l_docStoreConn, l_delete2);
			
			int l_moveSize = PROPERTY_MOVE_SIZE;
			
			ResultSet l_rs1 = l_stmt1.executeQuery();
			// The l_count test in both loops limits a pass to PROPERTY_MOVE_SIZE (50) pairs, even
			// though each query can return up to 2000 rows.
			while (l_rs1.next() && l_count < l_moveSize){
			
				int l_namespaceID = l_rs1.getInt(1);
				l_stmt2.setInt(1,l_namespaceID);	
				ResultSet l_rs2 = l_stmt2.executeQuery();
				
				while (l_rs2.next() && l_count < l_moveSize){
					
					l_count++;
					
					String l_propertyName = l_rs2.getString(1);
					
					l_checkStmt.setInt(1, l_namespaceID);
					setUTF8String(l_checkStmt, 2, l_propertyName);
					ResultSet l_checkRS = l_checkStmt.executeQuery();
					int l_propDefID;
					// A definition that already exists in XY_PROPERTY_DEFINITIONS is reused;
					// otherwise a new ID is taken from the xy_property_definitions sequence, one
					// value at a time.
					if (l_checkRS.next()){
						l_propDefID = l_checkRS.getInt(1);
					} else { 
						l_propDefID = getNextSequenceValues(p_context, "xy_property_definitions", 1);
						l_pInsertStmt.setInt(1, l_propDefID);
						l_pInsertStmt.setInt(2, l_namespaceID);
						setUTF8String(l_pInsertStmt, 3, l_propertyName);
						l_pInsertStmt.execute();
						
					}
					 	
					l_checkRS.close();
					l_checkRS = null;
					
					//values are moved here.
					l_upStmt1.setInt(1, l_propDefID); //new propID
					l_upStmt1.setInt(2, l_namespaceID);
					setUTF8String(l_upStmt1, 3, l_propertyName);
					l_upStmt1.execute();
	
					l_upStmt2.setInt(1, l_propDefID); //new propID
					l_upStmt2.setInt(2, l_namespaceID);
					setUTF8String(l_upStmt2, 3, l_propertyName);
					l_upStmt2.execute();
	
					l_upStmt3.setInt(1, l_propDefID); //new propID
					l_upStmt3.setInt(2, l_namespaceID);
					setUTF8String(l_upStmt3, 3, l_propertyName);
					l_upStmt3.execute();
				 
					l_delStmt1.setInt(1, l_namespaceID);
					setUTF8String(l_delStmt1, 2, l_propertyName);
					l_delStmt1.execute();
					
					l_delStmt2.setInt(1, l_namespaceID);
					setUTF8String(l_delStmt2, 2, l_propertyName);
					l_delStmt2.execute();
				}
				
				l_rs2.close();
				l_rs2 = null;
			}	
			
			
			
			
			// Commits the pass on both connections before the next pass queries the old table
			// again.
			l_bridelinConn.commit();
			l_docStoreConn.commit();
	
			p_context.closePreparedStatements();
		}while (l_count > 0);
			
	}
	
	/**
	 * Sets VERSION_NUMBER to 1 on every row that stepPropertyMoveContent stored with -1.
	 */
	public void stepUpdateVersionedProps(UpgradeContext p_context) 
	  throws Exception {
		String l_sql = "UPDATE XYF_FILE_PROPERTIES SET VERSION_NUMBER = 1 WHERE VERSION_NUMBER = -1";
	
		Connection l_docStoreConn = p_context.getPrimaryDbConnection();
		PreparedStatement l_stmt = p_context.getPreparedStatement(l_docStoreConn, l_sql);
		l_stmt.executeUpdate();
	}
	
	/**
	 * Creates the indexed-properties table from its 4.2.18 definition; steps 26 and 31 later set
	 * it aside and build it again.
	 */
	public void stepCreatePropIndxTable (UpgradeContext p_context)
	 throws Exception{	
		stepRecreateTable(p_context, XYF_FILE_INDEXED_PROPS.getInstance(), 4,2,18);
	}
	
	public void stepCreatePropIndxIndx (UpgradeContext p_context)
	  throws Exception{
		stepRecreateIndex(p_context, XYF_FILE_INDEXED_PROPS.getInstance(), XYF_FILE_INDEXED_PROPS.XYF_F_IDX_PROPS_U1, 4, 2, 18);
	}
	
	/**
	 * Moves values stored at position 1 to position 0, the position that stepPropertyMoveContent
	 * gives every value it copies.
	 */
	public void stepFixSingleValueProperties(UpgradeContext p_context) 
	  throws Exception {
		Connection l_docStoreConn = p_context.getPrimaryDbConnection();
		String l_updateSql = "UPDATE XYF_FILE_PROPERTIES SET VALUE_POSITION = 0 WHERE VALUE_POSITION = 1";
		PreparedStatement l_updateStmt = p_context.getPreparedStatement(l_docStoreConn, l_updateSql);
		l_updateStmt.execute();
	}
	
	/**
	 * Drops XYF_FILE_PROPS_U1 so that step 25 can create it again; if the drop fails,
	 * stepDropIndex rolls back and returns, and the step does not stop.
	 */
	public void stepDropPropIndex (UpgradeContext p_context)
	  throws Exception {
		stepDropIndex(p_context, XYF_FILE_PROPERTIES.getInstance(), XYF_FILE_PROPERTIES.XYF_FILE_PROPS_U1);
	}
	
	/**
	 * Step 26 sets the indexed-properties table aside under V410_, recreates it and its index
	 * through CreateTableUpgradeStep and CreateIndexUpgradeStep, and copies the rows back with
	 * stepRepopulateXYF_FIPTable.
	 */
	public void stepRenameXYF_FILE_INDEXED_PROPS(UpgradeContext p_context) 
	  throws Exception {
		stepRenameTable(p_context, XYF_FILE_INDEXED_PROPS.getInstance(), VERSION_PREFIX);
	}
	
	
	public void stepRenameXYF_FIPIndex1(UpgradeContext p_context) 
	  throws Exception {
		stepRenameIndex(p_context, XYF_FILE_INDEXED_PROPS.getInstance(), XYF_FILE_INDEXED_PROPS.XYF_F_IDX_PROPS_U1, VERSION_PREFIX);
	}
	
	/**
	 * Copies the rows from the V410_ copy, using the 4.2.26 column list for both the target and
	 * the source, so the old table must have every one of those columns.
	 */
	public void stepRepopulateXYF_FIPTable(UpgradeContext p_context) 
	  throws Exception {
		stepRepopulateTable(p_context, XYF_FILE_INDEXED_PROPS.getInstance(), VERSION_PREFIX,4,2,26);
	}
	
	
	/**
	 * Adds the TEXT column SHORT_STRING_VALUE, which stepBooleanPropertyMoveContent and
	 * stepMakePropsNull write; in the step list it comes before both of them.
	 */
	public void stepAddShortString (UpgradeContext p_context)
	  throws SQLException {
		p_context.getStatement().execute("ALTER TABLE XYF_FILE_PROPERTIES ADD SHORT_STRING_VALUE TEXT");
	}
	
	
	/**
	 * For each definition found, copies the value from STRING_VALUE to SHORT_STRING_VALUE and
	 * clears STRING_VALUE on the docstore connection. Both changes happen in one UPDATE, so no row
	 * is left with the value in neither column.
	 */
	public void stepBooleanPropertyMoveContent (UpgradeContext p_context)
	  throws Exception {
		Connection l_bridelinConn = p_context.getBridelinDbConnection();
		Connection l_docStoreConn= p_context.getPrimaryDbConnection();
		
		// Covers the definitions with datatype 7 or 8, which are read from the bridelin connection.
		String l_check = "SELECT ID FROM XY_PROPERTY_DEFINITIONS WHERE DATATYPE = 7 OR DATATYPE = 8";
		String l_update = "UPDATE XYF_FILE_PROPERTIES SET SHORT_STRING_VALUE = STRING_VALUE,STRING_VALUE = NULL WHERE PROPERTY_DEFINITION_ID = ?";
		
		PreparedStatement l_checkStmt = p_context.getPreparedStatement(l_bridelinConn, l_check);
		PreparedStatement l_updateStmt = p_context.getPreparedStatement(l_docStoreConn, l_update);
		
		ResultSet l_rset = l_checkStmt.executeQuery();
		
		while (l_rset.next()){
			l_updateStmt.setInt(1,l_rset.getInt(1));
			l_updateStmt.executeUpdate();
		}
		
		
	}
	
	/**
	 * Drops XYF_DELETE_HIST_N2 so that the CreateIndexUpgradeStep after it in step 29 can build
	 * the index again.
	 */
	public void stepDropDeleteHistoryIndex (UpgradeContext p_context)
	  throws Exception {
		 stepDropIndex(p_context, XYF_DELETE_HISTORY.getInstance(), XYF_DELETE_HISTORY.XYF_DELETE_HIST_N2);
	}
	
	
	
 	/**
 	 * Sets the table aside a second time under the prefix V410_2_ (VERSION_PREFIX + 2 + "_"), a
 	 * name different from the V410_ copy made at step 26; stepRepopulateXYF_FIPTable2 reads it as
 	 * V410_2_XYF_FILE_INDEXED_PROPS.
 	 */
 	public void stepRenameXYF_FILE_INDEXED_PROPS2(UpgradeContext p_context) 
 	  throws Exception {
 		stepRenameTable(p_context, XYF_FILE_INDEXED_PROPS.getInstance(), VERSION_PREFIX+2+"_");
 	}
 	
 	public void stepRenameXYF_FIPIndex12(UpgradeContext p_context) 
 	  throws Exception {
 		stepRenameIndex(p_context, XYF_FILE_INDEXED_PROPS.getInstance(), XYF_FILE_INDEXED_PROPS.XYF_F_IDX_PROPS_U1, VERSION_PREFIX+2+"_");
 	}
 	
 	/**
 	 * Copies the first three STRING, LONG and TIMESTAMP columns from the V410_2_ copy and fills
 	 * columns 4 and 5 of each kind with NULL, so the old table needs only three columns of each
 	 * kind.
 	 */
 	public void stepRepopulateXYF_FIPTable2(UpgradeContext p_context) 
 	  throws Exception {
 		String l_sql = "INSERT INTO XYF_FILE_INDEXED_PROPS (FILE_ID,VERSION_NUMBER,STRING1,STRING2,STRING3,STRING4,STRING5,LONG1,LONG2,LONG3,LONG4,LONG5,TIMESTAMP1,TIMESTAMP2,TIMESTAMP3,TIMESTAMP4,TIMESTAMP5) SELECT FILE_ID,VERSION_NUMBER,STRING1,STRING2,STRING3,NULL,NULL,LONG1,LONG2,LONG3,NULL,NULL,TIMESTAMP1,TIMESTAMP2,TIMESTAMP3,NULL,NULL FROM V410_2_XYF_FILE_INDEXED_PROPS";
 		p_context.getStatement().execute(l_sql.toString());
 	}
	
	/**
	 * Clears, for each property definition, the value columns its datatype does not use. The
	 * definitions are chosen by datatype range on the bridelin connection, and the rows are
	 * updated in XYF_FILE_PROPERTIES on the docstore connection.
	 */
	public void stepMakePropsNull(UpgradeContext p_context)
	  throws Exception {
		
		Connection l_bridelinConn = p_context.getBridelinDbConnection();
		Connection l_docStoreConn= p_context.getPrimaryDbConnection();
		
		String l_check = "SELECT ID FROM XY_PROPERTY_DEFINITIONS WHERE DATATYPE > ? AND DATATYPE < ? ";

		//each update clears every value column except the one its datatype uses
		
		String l_updateString = "UPDATE XYF_FILE_PROPERTIES SET SHORT_STRING_VALUE = NULL, NUMBER_VALUE = NULL, DATE_VALUE = NULL WHERE PROPERTY_DEFINITION_ID = ?";
		String l_updateNumber = "UPDATE XYF_FILE_PROPERTIES SET SHORT_STRING_VALUE = NULL, STRING_VALUE = NULL, DATE_VALUE = NULL WHERE PROPERTY_DEFINITION_ID = ?";
		String l_updateDate = "UPDATE XYF_FILE_PROPERTIES SET SHORT_STRING_VALUE = NULL, STRING_VALUE = NULL, NUMBER_VALUE = NULL WHERE PROPERTY_DEFINITION_ID = ?";
		String l_updateShortString = "UPDATE XYF_FILE_PROPERTIES SET DATE_VALUE = NULL, STRING_VALUE = NULL, NUMBER_VALUE = NULL WHERE PROPERTY_DEFINITION_ID = ?";
		
		
		ResultSet l_rset;
		PreparedStatement l_updateStmt;
		PreparedStatement l_checkStmt = p_context.getPreparedStatement (l_bridelinConn, l_check);
		// Both bounds are exclusive, so 6 and 11 select datatypes 7 to 10, which keep only
		// SHORT_STRING_VALUE; a definition with datatype 8, for example, loses its string, number
		// and date values.
		l_checkStmt.setInt(1, 6);
		l_checkStmt.setInt(2, 11);
		l_rset = l_checkStmt.executeQuery();
		l_updateStmt = p_context.getPreparedStatement(l_docStoreConn, l_updateShortString);
		while (l_rset.next()){
			l_updateStmt.setInt(1, l_rset.getInt(1));
			l_updateStmt.executeUpdate();
		}
		l_rset.close();
		
		// The bounds 4 and 7 select datatypes 5 and 6, which keep only DATE_VALUE.
		l_checkStmt.setInt(1, 4);
		l_checkStmt.setInt(2, 7);
		l_rset = l_checkStmt.executeQuery();
		l_updateStmt = p_context.getPreparedStatement(l_docStoreConn, l_updateDate);
		while (l_rset.next()){
			l_updateStmt.setInt(1, l_rset.getInt(1));
			l_updateStmt.executeUpdate();
		}
		l_rset.close();
		
		// The bounds 2 and 5 select datatypes 3 and 4, which keep only NUMBER_VALUE.
		l_checkStmt.setInt(1, 2);
		l_checkStmt.setInt(2, 5);
		l_rset = l_checkStmt.executeQuery();	
		l_updateStmt = p_context.getPreparedStatement(l_docStoreConn, l_updateNumber);
		while (l_rset.next()){
			l_updateStmt.setInt(1, l_rset.getInt(1));
			l_updateStmt.executeUpdate();
		}
		l_rset.close();
		
		// The bounds 0 and 3 select datatypes 1 and 2, which keep only STRING_VALUE; a datatype of
		// 0 or above 10 falls in no range, and its rows are left as they are.
		l_checkStmt.setInt(1, 0);
		l_checkStmt.setInt(2, 3);
		l_rset = l_checkStmt.executeQuery();
		l_updateStmt = p_context.getPreparedStatement(l_docStoreConn, l_updateString);
		while (l_rset.next()){
			l_updateStmt.setInt(1, l_rset.getInt(1));
			l_updateStmt.executeUpdate();
		}
		
				
						
	}
 	
 	/**
 	 * Drops XYF_FILE_PROPS_N1 before step 33 creates N1, N2 and N3 through CreateIndexUpgradeStep
 	 * entries.
 	 */
 	public void stepDropPropValueIndex (UpgradeContext p_context)
	  throws Exception{
 		stepDropIndex(p_context, XYF_FILE_PROPERTIES.getInstance(), XYF_FILE_PROPERTIES.XYF_FILE_PROPS_N1);
	}
 	
 	/**
 	 * Renames property definitions on the bridelin connection to the form returned by
 	 * Xml.unescapeStringForXmlElementName. When that name is already taken, a number is added to
 	 * the end, and every rename is committed together at the end.
 	 */
 	public void stepUnescapeEncodedPropertyNames (UpgradeContext p_context) 
 	  throws Exception {
 		
 		//select all the property names that need to be changed
 		//change them
 		//if the name already exists, append a number to the end.
 		
 		String l_sql = "SELECT PROPERTY_NAME FROM XY_PROPERTY_DEFINITIONS WHERE PROPERTY_NAME LIKE '%\\_x%\\_%' ESCAPE '\\' ";
 		// With ESCAPE '\' each \_ in the pattern is a literal underscore, so the query finds names
 		// that contain "_x" with another underscore somewhere after it.
 		PreparedStatement l_s = p_context.getBridelinDbPreparedStatement(l_sql);
 		ResultSet l_rs = l_s.executeQuery();
 
 		// The NOT EXISTS makes the update affect 0 rows when the target name is already taken.
 		// A name that unescaping leaves unchanged is therefore not tried at all, because the row
 		// itself holds it.
 		String l_update = "UPDATE XY_PROPERTY_DEFINITIONS SET PROPERTY_NAME = ? WHERE PROPERTY_NAME = ? AND NOT EXISTS (SELECT -1 FROM XY_PROPERTY_DEFINITIONS WHERE PROPERTY_NAME = ?) ";
 		PreparedStatement l_s2 = p_context.getBridelinDbPreparedStatement(l_update);
 
 		String l_before = null;
 		
 		String l_after  = null;
 		
 		while (l_rs.next()){
 			
 			int l_result = 0;
 			
 			int l_attemptCount = 0;
 			
 			l_before = l_rs.getString(1);
 			l_after = Xml.unescapeStringForXmlElementName (l_before);
 			
 			// Loops while the update changes no row: the first try uses the plain unescaped name,
 			// and later tries add 1, then 2 and so on, until a name is free.
 			while (l_result == 0 && !l_after.equals(l_before)){
 				
 				try{
 					
 				
	 				String l_newName = l_after; 
	 				// The suffix is the attempt count, so the third attempt uses the unescaped
	 				// name with 2 appended.
	 				if (l_attemptCount > 0){
	 					l_newName += l_attemptCount;
	 				}
					 				
	 				setUTF8String(l_s2, 1, l_newName);                //set the new name
	 				setUTF8String(l_s2, 2, l_before);     //for the row with the old name
	 				setUTF8String(l_s2, 3, l_newName);  //only if the new name isn't taken yet
	 				l_result = l_s2.executeUpdate();
	 				
	 					 				
	 				l_attemptCount++;
 				} catch (Exception l_e) {
 					
 					// The names involved are printed and the exception is thrown again, so the
 					// commit at the end of the method is not reached.
 					System.out.println ("GlobalSchemaUpgrade41To43 stepUnescapeEncodedPropertyNames " +
 							"failed trying to unescape " + l_before + " into " + l_after + " Exception: " 
 							+l_e.getMessage());
 					throw l_e;
 					
 				}
 				
 			}
 		}
 		// Commits every rename made by this step at once.
 		p_context.getBridelinDbConnection().commit();
 		
 	}
 	
	/**
	 * This hook and the post-upgrade hook below have empty bodies here.
	 */
	protected void preupgradehook(Connection p_filesDBCon, PreparedStatement p_pstmt, Statement p_regStmt, ResultSet p_rset, Connection p_bridelinDBCon)
	  throws SQLException {
		 
	}   
	
	protected void postupgradehook(Connection p_filesDBCon, PreparedStatement p_pstmt, Statement p_regStmt, ResultSet prset, Connection p_bridelinDBCon, String p_filesUsername)
	  throws SQLException {
	 //noop
	}
	/**
	 * Renames a table to the prefixed name from InstallerUtil.truncateTableName. That name must
	 * first be on the installer's list of old tables to drop; if it is not, InstallModelException
	 * is thrown and nothing is renamed.
	 */
	protected void stepRenameTable (UpgradeContext p_context, SqlTable p_table, String p_versionPrefix)
	  throws SQLException, NoValueException, InstallModelException {
		String l_tableName = p_table.getName();
		String l_truncatedTableName = InstallerUtil.truncateTableName(l_tableName, p_versionPrefix);
		if (!isTableInDropOldList(p_context, l_truncatedTableName)){
			throw new InstallModelException("DocstoreUpgradeFrom41To42:552", "The table "+l_truncatedTableName+" isn't on the 'old tables to be dropped' list, but it should be.");
		}
		p_context.getStatement().execute("ALTER TABLE "+l_tableName+" RENAME TO "+l_truncatedTableName);
	}
	
	/**
	 * Renames an index to the prefixed name from InstallerUtil.truncateIndexName; p_table is not
	 * used.
	 */
	protected void stepRenameIndex(UpgradeContext p_context, SqlTable p_table, Index p_index, String p_versionPrefix)
	  throws SQLException {
		Statement l_stmt = p_context.getStatement();
		String l_formerName = p_index.getName();
		l_stmt.execute("ALTER TABLE "+l_formerName+" RENAME TO "+InstallerUtil.truncateIndexName(l_formerName, p_versionPrefix));
	
	}
	
	/**
	 * Drops an index by name. An SQLException from the drop makes it roll back the statement's
	 * connection and return normally, so a missing index does not fail the step; only a failed
	 * rollback raises InstallModelException.
	 */
	protected void stepDropIndex(UpgradeContext p_context, SqlTable p_table, Index p_index)
	  throws InstallModelException{
		 
		 Statement l_stmt = null;
		 try {
			 l_stmt = p_context.getStatement();
			 l_stmt.execute("DROP INDEX "+p_index.getName());
		 } catch (SQLException l_sqe) {
			 try {
				 l_stmt.getConnection()
				 	.rollback();
			 } catch (SQLException l_se) {
				 throw new InstallModelException ("DocstoreUpgradeFrom41To42:726", l_se);
			 }
		 }	
	}
	
	/**
	 * Runs the CREATE statement that the table handler builds for the table at version
	 * p_majorVersion.p_minorVersion and upgrade p_upgradeNumber, for example 4, 2, 6 for the
	 * bandwidth table.
	 */
	protected void stepRecreateTable(UpgradeContext p_context, SqlTable p_table, int p_majorVersion, int p_minorVersion,int p_upgradeNumber)
	  throws SQLException, NoValueException {
		p_context.getStatement().execute(p_context.getTableHandler().getCreateStatement(p_table, p_majorVersion, p_minorVersion, p_upgradeNumber));	 
	}
	
	/**
	 * Runs the CREATE INDEX statement that the table handler builds for the index at the given
	 * version and upgrade number.
	 */
	protected void stepRecreateIndex(UpgradeContext p_context, SqlTable p_table, Index p_index, int p_majorVersion, int p_minorVersion,int p_upgradeNumber)
	  throws SQLException {
		p_context.getStatement().execute(p_context.getTableHandler().getCreateIndexStatement(p_index,p_table, p_majorVersion, p_minorVersion,p_upgradeNumber));
	}
	
	/**
	 * Builds INSERT INTO T (A,B,C) SELECT A,B,C FROM the prefixed T for the columns A, B and C of
	 * the given version. The same list names both the target and the source columns, and commas go
	 * only between names, so a single column gives (A).
	 */
	protected void stepRepopulateTable(UpgradeContext p_context, SqlTable p_table,String p_versionPrefix,int p_majorVersion, int p_minorVersion, int p_upgradeNumber )
	  throws SQLException {
		StringBuffer l_sql = new StringBuffer("INSERT INTO ");
		l_sql.append(p_table.getName());
		l_sql.append(" (");
		StringBuffer l_columnList = new StringBuffer();
		Column[] l_columns = p_table.getColumns(p_majorVersion, p_minorVersion,p_upgradeNumber);
		for (int i = 0; i < l_columns.length; i++){
			l_columnList.append(l_columns[i].getName());
			if (i+1 < l_columns.length){
				l_columnList.append(",");
			}
		}
		
		l_sql.append(l_columnList.toString());
		l_sql.append(") SELECT ");
		l_sql.append(l_columnList.toString());
		l_sql.append(" FROM ");
		l_sql.append(InstallerUtil.truncateTableName(p_table.getName(), p_versionPrefix));
		p_context.getStatement().execute(l_sql.toString());
	}
	
	/**
	 * Most text parameters in this class go through here; the value goes straight to setString.
	 */
	protected void setUTF8String (PreparedStatement p_stmt, int p_parameterIndex, String p_String) 
	  throws SQLException {
		p_stmt.setString(p_parameterIndex, p_String);
	}
	
	/**
	 * Returns an open result set of quota, root name and virtual server for this docstore's roots
	 * whose quota is not -99, the mark that stepRepopulateBandwidthTable sets after moving a root.
	 */
	protected ResultSet getUnmovedRootBandwidths (UpgradeContext p_context, String p_docstoreID) 
	  throws SQLException {
	
		String l_sql = "SELECT BANDWIDTH_QUOTA, ROOT_DIRECTORY_NAME, ROOT_DIRECTORY_VIRTUAL_SERVER FROM "
				+" XY_ROOT_DIRECTORIES WHERE NOT(BANDWIDTH_QUOTA = -99) AND FILE_LOCATION = ?";
		
		Connection l_conn = p_context.getBridelinDbConnection();
		
		PreparedStatement l_stmt = p_context.getPreparedStatement(l_conn, l_sql); 
		l_stmt.setString(1,p_docstoreID);
		return l_stmt.executeQuery();
	}
	
	/** creates a valid bandwidth id for this step of the database*/
	protected BigDecimal getNextBandwidthID (int p_level, int p_sequenceNum) {
		// Joins the level, a dot, the sequence number and a trailing 1, so level 1 and number 57
		// give 1.571.
		BigDecimal l_id = new BigDecimal ( new StringBuffer(20)
		      .append(p_level).append(".")
		      .append(p_sequenceNum).append("1")
		      .toString());
		
		return l_id;
	}
	
	/** Reserves a range of sequence values in XY_SEQUENCES via SQL statements.
	 * @param p_seqName 
	 * @param p_numberOfValues
	 * @return the first of the reserved sequence values
	 */
	protected int getNextSequenceValues(UpgradeContext p_context, String p_seqName, int p_numberOfValues) 
	  throws SQLException {
		
		Connection l_conn = p_context.getBridelinDbConnection();
		
		ResultSet l_rset = null;
		
		// Adds the count to NEXT_VALUE, reads the value back and returns it minus the count plus
		// 1. For example, NEXT_VALUE 100 and a count of 2000 become 2100 and return 101, and the
		// caller then uses 101 to 2100.
		PreparedStatement l_stmt = p_context.getPreparedStatement(l_conn, "UPDATE XY_SEQUENCES SET NEXT_VALUE = NEXT_VALUE + ? WHERE SEQUENCE_NAME = ? ");
		
		 
	   l_stmt.setInt(1,p_numberOfValues);  
	   l_stmt.setString (2, p_seqName);
	   l_stmt.executeUpdate();	
	   
	   l_stmt = p_context.getPreparedStatement(l_conn,"SELECT NEXT_VALUE FROM XY_SEQUENCES WHERE SEQUENCE_NAME = ? ");
	   l_stmt.setString(1,p_seqName);
	   l_rset = l_stmt.executeQuery();
	   if (l_rset.next()){
		   int l_nextValue = l_rset.getInt(1);
		   l_rset.close();
		   l_stmt.close();
		   return l_nextValue - p_numberOfValues+1;
	   }
	   
	   // No row for the sequence raises SQLException; in that case the update above changed no row
	   // either.
	   throw new SQLException("DocstoreUpgradeFrom41To42:341 Sequence '"+p_seqName+"' not found. ");
	}
	
	
	/**
	 * A null filter is treated as empty; for example, "PROPERTY_NAME", the old property table, the
	 * namespace filter and 2000 give SELECT DISTINCT(PROPERTY_NAME) FROM V410_XYF_FILE_PROPERTIES
	 * WHERE PROPERTY_NAMESPACE_ID = ?  LIMIT 2000.
	 */
	protected String getSelectDistinctWithLimit(String p_column, String p_table, String p_where, int p_limit){
		if (p_where == null) {
			p_where = "";
		}
		return "SELECT DISTINCT("+p_column + ") FROM "+p_table+" "+p_where+" LIMIT "+p_limit;
	}
	
	/**
	 * Supplies the bind placeholder in the SELECT lists of stepPropertyMoveContent's copy
	 * statements, where it carries the new definition ID as parameter 1.
	 */
	protected String getIntBindInSelect(){
		return "?";
	}
	
	/**
	 * Asks the installer behind the context's database info whether the name is on its drop-old
	 * list; stepRenameTable will not rename a table whose name is not on it.
	 */
	protected boolean isTableInDropOldList (UpgradeContext p_context, String l_truncatedTableName ) 
	  throws NoValueException{
		return ((DatabaseInfoImpl)p_context.getDatabaseInfo()).getInstaller().isTableInDropOldList(l_truncatedTableName);
	}
	
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/installer/upgrades/DocstoreUpgradeFrom41To42.java,v 1.58 2004/11/22 19:40:27 builder Exp $");	

}
