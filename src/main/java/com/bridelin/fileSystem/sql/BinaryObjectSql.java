/*
 * Runs the SQL behind a pipeline of blob rows in XYF_BLOBS, whose STORAGE_STATE steps through the
 * BinaryObject constants. createBinaryObject inserts a row in BO_BEGIN, updateBinaryObject moves
 * it to BO_WRITE_DONE, and each worker stage then claims one row in its input state with SELECT
 * ... FOR UPDATE LIMIT 1 and advances it through updateBinaryObjectStorageState. STORAGE_DATE,
 * which that update stamps, is the shared clock: each "Stalled" query reclaims rows left in an
 * in-process state past a cutoff. The recovery, migration, duplicate-merge and delete methods work
 * on the same row and state columns, and every method runs on the caller's JDBCConnection.
 */
package com.bridelin.fileSystem.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.DBBinaryObjectStorage;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.common.dbConnect.postgresql.PostgresqlBlob;
import com.bridelin.common.dbConnect.postgresql.PostgresqlConnection;
import com.bridelin.fileSystem.BinaryObject;

import java.sql.PreparedStatement;

public class BinaryObjectSql
{

	/**
	 * Shared column list for every row-fetching query. It ends with the table name and a trailing
	 * space, so callers can append a WHERE clause with or without a leading space.
	 */
	protected static String GET_BINARY_OBJECT_SQL = "SELECT BLOB_ID, REF_COUNT, BLOB_SIZE, BLOB_STATE, STORAGE_STATE, "
		+ "STORAGE_DATE, DIGEST, STORAGE_LOCATION, STORAGE_FILENAME, "
		+ "TEMPORARY_STORAGE_LOCATION, TEMPORARY_STORAGE_FILENAME, DATA, RECOVER_DATE FROM XYF_BLOBS ";

	/**
	 * Inserts a fresh row with REF_COUNT 0, BLOB_SIZE 0, no digest and STORAGE_STATE BO_BEGIN,
	 * stamping STORAGE_DATE with p_rightNow. removeStalledBlobs later compares that stamp, so a
	 * row that never reaches updateBinaryObject can be swept.
	 */
	public void createBinaryObject(JDBCConnection p_dbcon, int p_blobID, 
			java.sql.Timestamp p_rightNow, int p_storageLocation, String p_storageFileName,
			int p_temporaryStorageLocation, String p_temporaryStorageFileName)
	throws InternalException
	{
		PreparedStatement l_stmt = null;
		try{
			try{
				// The SQL literals fill REF_COUNT, BLOB_SIZE, DIGEST, BLOB_STATE and
				// STORAGE_STATE, so only seven placeholders remain, bound in column order below.
				l_stmt = p_dbcon.prepareStatement("INSERT INTO XYF_BLOBS "
						+ "(BLOB_ID, REF_COUNT, BLOB_SIZE, DIGEST, DATA, BLOB_STATE, "
						+ "STORAGE_STATE, STORAGE_DATE, STORAGE_LOCATION, "
						+ "STORAGE_FILENAME, TEMPORARY_STORAGE_LOCATION, TEMPORARY_STORAGE_FILENAME) "
						+ "VALUES (?,0,0,NULL,?,NULL, " 
						+ BinaryObject.BO_BEGIN  + ",?,?,?,?,?) ");
				l_stmt.setInt(1, p_blobID);
				// The DATA column receives the same integer as BLOB_ID.
				l_stmt.setInt(2, p_blobID);
				l_stmt.setTimestamp(3, p_rightNow);
				l_stmt.setInt(4, p_storageLocation);
				l_stmt.setString(5, p_storageFileName);
				l_stmt.setInt(6, p_temporaryStorageLocation);
				l_stmt.setString(7, p_temporaryStorageFileName);
				l_stmt.execute();
			} finally {
				// Closing in finally releases the statement whether execute succeeds or throws. A
				// SQLException raised by close is caught by the outer handler like any other.
				if(l_stmt != null){
					l_stmt.close();
					l_stmt = null;
				}
			}
		} catch(java.sql.SQLException l_sqe) {
			// Every SQLException, including one from close, reaches the caller only as an
			// InternalException that wraps the original cause.
			throw new InternalException("BinaryObjectSql:79 "
					+ "Error trying to insert blob " + p_blobID + " for file version ID ", l_sqe);
		}

	}

	/**
	 * Wraps the blob ID in a PostgresqlBlob. p_dbcon must really be a PostgresqlConnection, or the
	 * cast throws ClassCastException.
	 */
	public DBBinaryObjectStorage getBlob(JDBCConnection p_dbcon, int p_blobID)
			throws InternalException {
		return new PostgresqlBlob((PostgresqlConnection) p_dbcon, p_blobID);
	}
	
	/**
	 * Completes a write. REF_COUNT rises by one (0 to 1 for a row from createBinaryObject), size
	 * and digest are recorded, and the state becomes BO_WRITE_DONE, which makes the row visible to
	 * getBinaryObjectForDuplicateCheckNew.
	 */
	public void updateBinaryObject(JDBCConnection p_dbcon, long p_blobSize, 
			String p_digest, int p_blobID) throws InternalException
	{
		PreparedStatement l_stmt = null;
		try{
			try{
				l_stmt = p_dbcon.prepareStatement("UPDATE XYF_BLOBS "
						+ "SET REF_COUNT = REF_COUNT +1, BLOB_SIZE = ?, DIGEST = ?, "
						+ "STORAGE_STATE = " 
						+ BinaryObject.BO_WRITE_DONE
						+ " WHERE BLOB_ID = ? ");
				l_stmt.setLong(1, p_blobSize);
				l_stmt.setString(2, p_digest);
				l_stmt.setInt(3, p_blobID);
				l_stmt.execute();
			} finally {
				if(l_stmt != null){
					l_stmt.close();
					l_stmt = null;
				}
			}
		} catch(java.sql.SQLException l_sqe) {
			throw new InternalException("BinaryObjectSql:40", l_sqe);
		}
	}
	
	/**
	 * Adds one reference to an existing blob without touching its state, size or digest.
	 */
	public void updateRefCount(JDBCConnection p_dbcon, int p_blobID) throws InternalException
	{
		PreparedStatement l_stmt = null;
		try{
			try{
				l_stmt = p_dbcon.prepareStatement("UPDATE XYF_BLOBS "
						+ "SET REF_COUNT = REF_COUNT +1 WHERE BLOB_ID = ?");
				l_stmt.setInt(1, p_blobID);
				l_stmt.execute();
			} finally {
				if(l_stmt != null) {
					l_stmt.close();
					l_stmt = null;
				}
			}
		} catch(java.sql.SQLException l_sqe) {
			throw new InternalException("BinaryObjectSql:50", l_sqe);
		}
	}


	/**
	 * Claims one row that has finished writing, so that duplicate checking can start on it.
	 */
	public JDBCResultSet getBinaryObjectForDuplicateCheckNew(JDBCConnection p_dbcon)
	throws InternalException
	{
		java.sql.PreparedStatement l_pstmt = null;
		java.sql.ResultSet l_rset = null;
		try{
			// The connection is flagged with setNeedToCommit before the locking query. The FOR
			// UPDATE lock on the returned row lasts until the transaction on p_dbcon ends.
			p_dbcon.setNeedToCommit(true);
			// LIMIT 1 means at most one row is locked per call. An empty result means no blob is
			// waiting.
			l_pstmt = p_dbcon.prepareStatement(GET_BINARY_OBJECT_SQL
					+ " WHERE STORAGE_STATE = " + BinaryObject.BO_WRITE_DONE 
					+ " FOR UPDATE"
					+ " LIMIT 1 "
					);

			l_rset = l_pstmt.executeQuery();
			// On success the statement and result set pass to the returned JDBCResultSet, and they
			// are not closed here. They are closed here only on the failure path below.
			return p_dbcon.getJDBCResultSet(l_pstmt, l_rset);
		} catch(java.sql.SQLException l_se) {
			// Cleanup errors are swallowed so that the original SQLException is the one rethrown.
			try{
				if(l_rset != null)
					l_rset.close();
				if(l_pstmt != null)
					l_pstmt.close();
			} catch(java.sql.SQLException l_sqe2){
				;
			}
			throw new InternalException("BinaryObjectSql:60", l_se);
		}
	}

	/**
	 * Reclaims one row stuck in BO_CHK_DUPLICATE_INPROCESS whose STORAGE_DATE is older than
	 * p_timeStall. For example, with a cutoff of 10:30, a row stamped 10:00 is returned and one
	 * stamped 10:45 is not.
	 */
	public JDBCResultSet getBinaryObjectForDuplicateCheckStalled(JDBCConnection p_dbcon, 
			java.sql.Timestamp p_timeStall)
	throws InternalException
	{
		java.sql.PreparedStatement l_pstmt = null;
		java.sql.ResultSet l_rset = null;
		try{
			p_dbcon.setNeedToCommit(true);
			l_pstmt = p_dbcon.prepareStatement(GET_BINARY_OBJECT_SQL
					+ " WHERE STORAGE_STATE = " + BinaryObject.BO_CHK_DUPLICATE_INPROCESS 
					+ " AND STORAGE_DATE < ? "
					+ " FOR UPDATE"
					+ " LIMIT 1 "
					);
			l_pstmt.setTimestamp(1, p_timeStall);
			l_rset = l_pstmt.executeQuery();
			return p_dbcon.getJDBCResultSet(l_pstmt, l_rset);
		} catch(java.sql.SQLException l_se) {
			try{
				if(l_rset != null)
					l_rset.close();
				if(l_pstmt != null)
					l_pstmt.close();
			} catch(java.sql.SQLException l_sqe2){
				;
			}
			throw new InternalException("BinaryObjectSql:70", l_se);
		}
	}

	/**
	 * Claims one row whose duplicate check is complete, as input to the virus scan. Unlike its
	 * neighbours it also prints the stack trace before wrapping a failure.
	 */
	public JDBCResultSet getBinaryObjectForVirusScanNew(JDBCConnection p_dbcon)
	throws InternalException
	{
		java.sql.PreparedStatement l_pstmt = null;
		java.sql.ResultSet l_rset = null;
		try{
			p_dbcon.setNeedToCommit(true);
			l_pstmt = p_dbcon.prepareStatement(GET_BINARY_OBJECT_SQL
					+ " WHERE STORAGE_STATE = " + BinaryObject.BO_CHK_DUPLICATE_COMPLETE 
					+ " FOR UPDATE"
					+ " LIMIT 1 "
					);

			l_rset = l_pstmt.executeQuery();
			return p_dbcon.getJDBCResultSet(l_pstmt, l_rset);
		} catch(java.sql.SQLException l_se) {
			l_se.printStackTrace();
			try{
				if(l_rset != null)
					l_rset.close();
				if(l_pstmt != null)
					l_pstmt.close();
			} catch(java.sql.SQLException l_sqe2){
				;
			}
			throw new InternalException("BinaryObjectSql:60", l_se);
		}
	}

	/**
	 * Reclaims one row stuck in BO_VIRUS_SCAN_INPROCESS. The age test here uses VIRUSSCAN_DATE,
	 * not STORAGE_DATE, so the cutoff is compared with the timestamp that updateVirusScanTimestamp
	 * writes.
	 */
	public JDBCResultSet getBinaryObjectForVirusScanStalled(JDBCConnection p_dbcon, 
			java.sql.Timestamp p_timeStall)
	throws InternalException
	{
		java.sql.PreparedStatement l_pstmt = null;
		java.sql.ResultSet l_rset = null;
		try{
			p_dbcon.setNeedToCommit(true);
			l_pstmt = p_dbcon.prepareStatement(GET_BINARY_OBJECT_SQL
					+ " WHERE STORAGE_STATE = " + BinaryObject.BO_VIRUS_SCAN_INPROCESS
					+ " AND VIRUSSCAN_DATE < ? "
					+ " FOR UPDATE"
					+ " LIMIT 1 "
					);
			l_pstmt.setTimestamp(1, p_timeStall);
			l_rset = l_pstmt.executeQuery();
			return p_dbcon.getJDBCResultSet(l_pstmt, l_rset);
		} catch(java.sql.SQLException l_se) {
			try{
				if(l_rset != null)
					l_rset.close();
				if(l_pstmt != null)
					l_pstmt.close();
			} catch(java.sql.SQLException l_sqe2){
				;
			}
			throw new InternalException("BinaryObjectSql:70", l_se);
		}
	}

	
	/**
	 * Picks one scanned row, either still in BO_VIRUS_SCAN_COMPLETE or already past temporary
	 * delete, whose last scan is older than p_rescanDate.
	 */
	public JDBCResultSet getBinaryObjectForVirusRescanNew(JDBCConnection p_dbcon, 
			java.sql.Timestamp p_rescanDate)
	throws InternalException
	{
		java.sql.PreparedStatement l_pstmt = null;
		java.sql.ResultSet l_rset = null;
		try{
			p_dbcon.setNeedToCommit(true);
			// A NULL VIRUSSCAN_DATE is listed explicitly because NULL < ? is never true in SQL.
			// Without that branch, a row that was never stamped would never be rescanned.
			l_pstmt = p_dbcon.prepareStatement(GET_BINARY_OBJECT_SQL
					+ " WHERE ( STORAGE_STATE = " + BinaryObject.BO_VIRUS_SCAN_COMPLETE
					+ " OR STORAGE_STATE = " + BinaryObject.BO_TEMPORARY_DELETE_COMPLETE
					+ " ) AND ( VIRUSSCAN_DATE < ? OR VIRUSSCAN_DATE IS NULL) "
					+ " FOR UPDATE"
					+ " LIMIT 1 "
					);
			l_pstmt.setTimestamp(1, p_rescanDate);
			l_rset = l_pstmt.executeQuery();
			return p_dbcon.getJDBCResultSet(l_pstmt, l_rset);
		} catch(java.sql.SQLException l_se) {
			try{
				if(l_rset != null)
					l_rset.close();
				if(l_pstmt != null)
					l_pstmt.close();
			} catch(java.sql.SQLException l_sqe2){
				;
			}
			throw new InternalException("BinaryObjectSql:256", l_se);
		}
	}
	
	/**
	 * Reclaims one row left in either rescan in-process state, judged by VIRUSSCAN_DATE against
	 * p_timeStall.
	 */
	public JDBCResultSet getBinaryObjectForVirusRescanStalled(JDBCConnection p_dbcon, 
			java.sql.Timestamp p_timeStall)
	throws InternalException
	{
		java.sql.PreparedStatement l_pstmt = null;
		java.sql.ResultSet l_rset = null;
		try{
			p_dbcon.setNeedToCommit(true);
			l_pstmt = p_dbcon.prepareStatement(GET_BINARY_OBJECT_SQL
					+ " WHERE ( STORAGE_STATE = " + BinaryObject.BO_VIRUS_RESCAN_FROM_VIRUSSCAN_COMPLETE_INPROCESS
					+ " OR STORAGE_STATE = " + BinaryObject.BO_VIRUS_RESCAN_FROM_TEMPDEL_COMPLETE_INPROCESS 
					+ " ) AND VIRUSSCAN_DATE < ? "
					+ " FOR UPDATE"
					+ " LIMIT 1 "
					);
			l_pstmt.setTimestamp(1, p_timeStall);
			l_rset = l_pstmt.executeQuery();
			return p_dbcon.getJDBCResultSet(l_pstmt, l_rset);
		} catch(java.sql.SQLException l_se) {
			try{
				if(l_rset != null)
					l_rset.close();
				if(l_pstmt != null)
					l_pstmt.close();
			} catch(java.sql.SQLException l_sqe2){
				;
			}
			throw new InternalException("BinaryObjectSql:70", l_se);
		}
	}
	
	/**
	 * Sets any new state and stamps STORAGE_DATE with p_time. That stamp is what the
	 * STORAGE_DATE-based stalled queries measure age from, so passing an old time makes a row look
	 * stalled sooner.
	 */
	public void updateBinaryObjectStorageState(JDBCConnection p_dbcon, int p_blobID, 
			int p_newState, java.sql.Timestamp p_time)
	throws InternalException
	{
		PreparedStatement l_stmt = null;
		try{
			try{
				l_stmt = p_dbcon.prepareStatement("UPDATE XYF_BLOBS "
						+ " SET STORAGE_STATE = ?,  STORAGE_DATE = ? "
						+ " WHERE BLOB_ID = ? ");
				l_stmt.setInt(1, p_newState);
				l_stmt.setTimestamp(2, p_time);
				l_stmt.setInt(3, p_blobID);
				l_stmt.executeUpdate();
			} finally {
				if(l_stmt != null) {
					l_stmt.close();
				}
			}
		} catch(java.sql.SQLException l_se) {
			throw new InternalException("BinaryObjectSql:80", l_se);
		}
	}	
	
	/**
	 * Sets RECOVER_DATE on every row in a listed write, check, scan or data-mover state and
	 * returns how many rows changed. p_storageLocation of -1 means all locations.
	 */
	public int markForRecovery(JDBCConnection p_dbcon, java.sql.Timestamp p_time,
			int p_storageLocation)
	throws InternalException
	{
		PreparedStatement l_stmt = null;
		//if the storageLocation is provided, restrict the search to that storage location
		String l_append = "";
		// Any other value, such as 3, appends a location filter, and the second parameter is then
		// bound below. With -1 only parameter 1 exists.
		if(p_storageLocation != -1)
			l_append += " AND STORAGE_LOCATION = ? ";
		try{
			try{
				String l_sql = "UPDATE XYF_BLOBS"
					+ " SET RECOVER_DATE = ?"
					+ " WHERE (STORAGE_STATE = " + BinaryObject.BO_WRITE_DONE
					+ " OR STORAGE_STATE = " + BinaryObject.BO_CHK_DUPLICATE_INPROCESS
					+ " OR STORAGE_STATE = " + BinaryObject.BO_CHK_DUPLICATE_COMPLETE
					+ " OR STORAGE_STATE = " + BinaryObject.BO_VIRUS_SCAN_INPROCESS
					+ " OR STORAGE_STATE = " + BinaryObject.BO_VIRUS_SCAN_COMPLETE
					+ " OR STORAGE_STATE = " + BinaryObject.BO_DATA_MOVER_WRITE_DONE
					+ " OR STORAGE_STATE = " + BinaryObject.BO_DATA_MOVER_CHK_DUPLICATE_COMPLETE
					+ " OR STORAGE_STATE = " + BinaryObject.BO_DATA_MOVER_VIRUS_SCAN_COMPLETE + ")"
						+ l_append;
				l_stmt = p_dbcon.prepareStatement(l_sql);
				l_stmt.setTimestamp(1, p_time);
				// The same -1 test as above keeps the bound parameters in step with the
				// placeholders in the SQL.
				if(p_storageLocation != -1)
					l_stmt.setInt(2, p_storageLocation);
				return l_stmt.executeUpdate();
			} finally {
				if(l_stmt != null) {
					l_stmt.close();
				}
			}
		} catch(java.sql.SQLException l_se) {
			throw new InternalException("BinaryObjectSql:80", l_se);
		}
	}
	
	/**
	 * Finishes recovery of one row: it sets the new state, clears RECOVER_DATE and stamps
	 * STORAGE_DATE. Clearing the date removes the row from areBinaryObjectsRecoverable and
	 * getBinaryObjectForRecovery.
	 */
	public void recoveryDone(JDBCConnection p_dbcon, int p_blobID, 
			int p_newState, java.sql.Timestamp p_time)
	throws InternalException
		{
		PreparedStatement l_stmt = null;
		try{
			try{
				l_stmt = p_dbcon.prepareStatement("UPDATE XYF_BLOBS "
						+ " SET STORAGE_STATE = ?,  RECOVER_DATE = NULL, "
						+ " STORAGE_DATE = ? "
						+ " WHERE BLOB_ID = ? ");
				l_stmt.setInt(1, p_newState);
				l_stmt.setTimestamp(2, p_time);
				l_stmt.setInt(3, p_blobID);
				l_stmt.executeUpdate();
			} finally {
				if(l_stmt != null) {
					l_stmt.close();
				}
			}
		} catch(java.sql.SQLException l_se) {
			throw new InternalException("BinaryObjectSql:80", l_se);
		}
	} 	


	
	/**
	 * Records when a blob was scanned. The rescan and scan-stalled queries compare VIRUSSCAN_DATE,
	 * not STORAGE_DATE.
	 */
	public void updateVirusScanTimestamp(JDBCConnection p_dbcon, int p_blobID, 
			java.sql.Timestamp p_time) 
	throws InternalException
	{
		PreparedStatement l_stmt = null;
		try{
			try{
				l_stmt = p_dbcon.prepareStatement("UPDATE XYF_BLOBS "
						+ " SET VIRUSSCAN_DATE = ? "
						+ " WHERE BLOB_ID = ? ");
				l_stmt.setTimestamp(1, p_time);
				l_stmt.setInt(2, p_blobID);
				l_stmt.executeUpdate();
			} finally {
				if(l_stmt != null) {
					l_stmt.close();
				}
			}
		} catch(java.sql.SQLException l_se) {
			throw new InternalException("BinaryObjectSql:333", l_se);
		}
	}	
	
	/**
	 * Locks every other live row (BLOB_STATE NULL) with the same digest. It has no LIMIT, so all
	 * matches are returned and locked.
	 */
	public JDBCResultSet getDuplicateBinaryObjects(JDBCConnection p_dbcon, 
			String p_digest, int p_blobID)
	throws InternalException
	{
		java.sql.PreparedStatement l_pstmt = null;
		java.sql.ResultSet l_rset = null;
		try{
			p_dbcon.setNeedToCommit(true);
			// The >= test relies on the numeric order of the state constants: any state whose
			// value is at least BO_CHK_DUPLICATE_COMPLETE counts as a candidate.
			l_pstmt = p_dbcon.prepareStatement(GET_BINARY_OBJECT_SQL
					+ " WHERE DIGEST = ? "
					+ " AND BLOB_ID != ? "
					+ " AND BLOB_STATE IS NULL "
					+ " AND STORAGE_STATE >= " + BinaryObject.BO_CHK_DUPLICATE_COMPLETE
					+ " FOR UPDATE "
					);
			l_pstmt.setString(1, p_digest);
			l_pstmt.setInt(2, p_blobID);
			l_rset = l_pstmt.executeQuery();
			return p_dbcon.getJDBCResultSet(l_pstmt, l_rset);
		} catch(java.sql.SQLException l_se) {
			try{
				if(l_rset != null)
					l_rset.close();
				if(l_pstmt != null)
					l_pstmt.close();
			} catch(java.sql.SQLException l_sqe2){
				;
			}
			throw new InternalException("BinaryObjectSql:90", l_se);
		}
	}

	/**
	 * Marks with BLOB_STATE 'C', and does not delete, each row still in BO_BEGIN whose
	 * STORAGE_DATE is before p_stallTime. It returns the count, and getBinaryObjectsToDelete then
	 * picks these rows up.
	 */
	public int removeStalledBlobs(JDBCConnection p_dbcon, java.sql.Timestamp p_stallTime) throws InternalException
	{
		PreparedStatement l_stmt = null;
		try{
			try{
				l_stmt = p_dbcon.prepareStatement("UPDATE XYF_BLOBS "
						+ "SET BLOB_STATE = 'C' WHERE STORAGE_STATE = "
						+ BinaryObject.BO_BEGIN	+ " AND STORAGE_DATE < ?");
				l_stmt.setTimestamp(1, p_stallTime);
				return l_stmt.executeUpdate();
			} finally {
				if(l_stmt != null) {
					l_stmt.close();
				}
			}
		} catch(java.sql.SQLException l_se) {
			throw new InternalException("BinaryObjectSql:100", l_se);
		}
	}



	/**
	 * Merges p_blobID into p_blobID2. File versions are repointed, the reference counts are summed
	 * onto the second row, and the first row is emptied and marked 'C'.
	 */
	public void binaryObjectsEqual(JDBCConnection p_dbcon, int p_blobID, 
			int p_blobID2)
	throws InternalException
	{
		PreparedStatement l_stmt = null;
		try{
			try{
				// Several semicolon-separated statements run in order in one execute. The initial
				// FOR UPDATE locks both rows for the rest of the transaction.
				p_dbcon.setNeedToCommit(true);
				//get a database lock so that the following statements
				//are atomic operations
				l_stmt = p_dbcon.prepareStatement("SELECT BLOB_ID FROM XYF_BLOBS "
						+ "WHERE BLOB_ID IN (?, ?) FOR UPDATE; "
						+ "UPDATE XYF_FILE_VERSIONS "
						+ " SET BLOB_ID = ? "
						+ " WHERE BLOB_ID = ?; "

						+ "UPDATE XYF_BLOBS SET REF_COUNT = REF_COUNT + "
						+ "     (SELECT REF_COUNT FROM XYF_BLOBS "
						+ "     WHERE BLOB_ID = ? ), "
						+ " BLOB_STATE = NULL"
						+ " WHERE BLOB_ID = ?; "

						+ "UPDATE XYF_BLOBS SET REF_COUNT = 0,"
						+ " BLOB_STATE = 'C', STORAGE_STATE = " + BinaryObject.BO_CHK_DUPLICATE_COMPLETE
						+ ", DIGEST = NULL WHERE BLOB_ID = ?; "
						);
				// Bindings: 1 and 2 lock both IDs, 3 and 4 move file versions from p_blobID to
				// p_blobID2, and 5 and 6 add p_blobID's count to p_blobID2. The reference-count
				// update must run before the zeroing statement (7), or it would add 0. For
				// example, counts 2 and 3 end as 0 and 5.
				l_stmt.setInt(1, p_blobID);
				l_stmt.setInt(2, p_blobID2);
				l_stmt.setInt(3, p_blobID2);
				l_stmt.setInt(4, p_blobID);
				l_stmt.setInt(5, p_blobID);
				l_stmt.setInt(6, p_blobID2);
				l_stmt.setInt(7, p_blobID);
				l_stmt.execute();
			} finally {
				if(l_stmt != null) {
					l_stmt.close();
				}
			}
		} catch(java.sql.SQLException l_se) {
			throw new InternalException("BinaryObjectSql:100", l_se);
		}
	}

	/**
	 * Claims one row in BO_VIRUS_SCAN_COMPLETE whose STORAGE_DATE is before the cutoff passed in
	 * p_recoveryDays.
	 */
	public JDBCResultSet getTemporaryDataToDelete(JDBCConnection p_dbcon,
			java.sql.Timestamp p_recoveryDays)
	throws InternalException
	{
		java.sql.PreparedStatement l_pstmt = null;
		java.sql.ResultSet l_rset = null;
		try{
			p_dbcon.setNeedToCommit(true);
			l_pstmt = p_dbcon.prepareStatement(GET_BINARY_OBJECT_SQL
					+ "WHERE STORAGE_STATE = " + BinaryObject.BO_VIRUS_SCAN_COMPLETE
					+ " AND STORAGE_DATE < ? "
					+ "FOR UPDATE "
					+ "LIMIT 1 "
					);

			l_pstmt.setTimestamp(1, p_recoveryDays);
			l_rset = l_pstmt.executeQuery();
			return p_dbcon.getJDBCResultSet(l_pstmt, l_rset);
		} catch(java.sql.SQLException l_se) {
			try{
				if(l_rset != null)
					l_rset.close();
				if(l_pstmt != null)
					l_pstmt.close();
			} catch(java.sql.SQLException l_sqe2){
				;
			}
			throw new InternalException("BinaryObjectSql:110", l_se);
		}
	}

	/**
	 * Reclaims one row left in BO_TEMPORARY_DELETE_INPROCESS past p_timeStall.
	 */
	public JDBCResultSet getTemporaryDataToDeleteStalled(JDBCConnection p_dbcon,
			java.sql.Timestamp p_timeStall)
	throws InternalException
	{
		java.sql.PreparedStatement l_pstmt = null;
		java.sql.ResultSet l_rset = null;
		try{
			p_dbcon.setNeedToCommit(true);
			l_pstmt = p_dbcon.prepareStatement(GET_BINARY_OBJECT_SQL
					+ "WHERE STORAGE_STATE = " + BinaryObject.BO_TEMPORARY_DELETE_INPROCESS
					+ " AND STORAGE_DATE < ? "
					+ "FOR UPDATE "
					+ "LIMIT 1 "
					);

			l_pstmt.setTimestamp(1, p_timeStall);
			l_rset = l_pstmt.executeQuery();
			return p_dbcon.getJDBCResultSet(l_pstmt, l_rset);
		} catch(java.sql.SQLException l_se) {
			try{
				if(l_rset != null)
					l_rset.close();
				if(l_pstmt != null)
					l_pstmt.close();
			} catch(java.sql.SQLException l_sqe2){
				;
			}
			throw new InternalException("BinaryObjectSql:120", l_se);
		}
	}

	/**
	 * Removes the XYF_BLOB_STORAGE rows first and then the XYF_BLOBS row, in one execute with both
	 * placeholders bound to the same ID.
	 */
	public void deleteBinaryObject(JDBCConnection p_dbcon, int p_blobID)
	throws InternalException
	{
		PreparedStatement l_stmt = null;
		try{
			try{
				l_stmt = p_dbcon.prepareStatement(
						"DELETE FROM XYF_BLOB_STORAGE WHERE BLOB_ID = ?; "
						+ "DELETE FROM XYF_BLOBS WHERE BLOB_ID = ?; "
						);
				l_stmt.setInt(1, p_blobID);
				l_stmt.setInt(2, p_blobID);
				l_stmt.execute();
			} finally {
				if(l_stmt != null) {
					l_stmt.close();
				}
			}
		} catch(java.sql.SQLException l_se) {
			throw new InternalException("BinaryObjectSql:140", l_se);
		}
	}
	
	/**
	 * Deletes only the stored data rows for the blob. The XYF_BLOBS metadata row and its state
	 * remain.
	 */
	public void removeBlob(JDBCConnection p_dbcon, int p_blobID)
	throws InternalException
	{
		PreparedStatement l_stmt = null;
		try{
			try{
				l_stmt = p_dbcon.prepareStatement("DELETE FROM XYF_BLOB_STORAGE WHERE BLOB_ID = ?");
				l_stmt.setInt(1, p_blobID);
				l_stmt.execute();
			} finally {
				if(l_stmt != null){
					l_stmt.close();
				}
			}
		} catch(java.sql.SQLException l_sqe) {
			throw new InternalException("BinaryObjectSql:555", l_sqe);
		}

	}

	/**
	 * Overwrites all four location columns at once. A caller changing one of them must pass the
	 * current values of the others.
	 */
	public void setStorageLocations(JDBCConnection p_dbcon, int p_blobID, 
			int p_storageLocation, String p_storageName,
			int p_tempStorageLocation, String p_tempStorageName) 			
			throws InternalException
	{
		PreparedStatement l_stmt = null;
		try{
			try{
				l_stmt = p_dbcon.prepareStatement("UPDATE XYF_BLOBS "
						+ "SET STORAGE_LOCATION = ?, "
						+ "    STORAGE_FILENAME = ?, "
						+ "    TEMPORARY_STORAGE_LOCATION = ?, "
						+ "    TEMPORARY_STORAGE_FILENAME = ?  "
						+ "WHERE BLOB_ID = ?");
				l_stmt.setInt(1, p_storageLocation);
				l_stmt.setString(2, p_storageName);
				l_stmt.setInt(3, p_tempStorageLocation);
				l_stmt.setString(4, p_tempStorageName);
				l_stmt.setInt(5, p_blobID);
				
				
				l_stmt.execute();
			} finally {
				if(l_stmt != null) {
					l_stmt.close();
				}
			}
		} catch(java.sql.SQLException l_se) {
			throw new InternalException("BinaryObjectSql:130", l_se);
		}
	}


	/**
	 * Claims one row ready for deletion: either any row marked 'C', or a row marked 'D' that has
	 * finished temporary delete.
	 */
	public JDBCResultSet getBinaryObjectsToDelete(JDBCConnection p_dbcon)
	throws InternalException
	{
		java.sql.PreparedStatement l_pstmt = null;
		java.sql.ResultSet l_rset = null;
		try{
			p_dbcon.setNeedToCommit(true);
			// Because of the parentheses, a BLOB_STATE of 'C' qualifies in any STORAGE_STATE,
			// while 'D' requires BO_TEMPORARY_DELETE_COMPLETE.
			l_pstmt = p_dbcon.prepareStatement(GET_BINARY_OBJECT_SQL
					+ " WHERE ((STORAGE_STATE = " + BinaryObject.BO_TEMPORARY_DELETE_COMPLETE
					+ " AND BLOB_STATE = 'D') OR BLOB_STATE = 'C') "
					+ "FOR UPDATE "
					+ "LIMIT 1 "
					);

			l_rset = l_pstmt.executeQuery();
			return p_dbcon.getJDBCResultSet(l_pstmt, l_rset);
		} catch(java.sql.SQLException l_se) {
			try{
				if(l_rset != null)
					l_rset.close();
				if(l_pstmt != null)
					l_pstmt.close();
			} catch(java.sql.SQLException l_sqe2){
				;
			}
			throw new InternalException("BinaryObjectSql:150", l_se);
		}
	}

	/**
	 * Reclaims one row left in BO_DELETE_INPROCESS past p_timeStall.
	 */
	public JDBCResultSet getBinaryObjectsToDeleteStalled(JDBCConnection p_dbcon,
			java.sql.Timestamp p_timeStall)
	throws InternalException
	{
		java.sql.PreparedStatement l_pstmt = null;
		java.sql.ResultSet l_rset = null;
		try{
			p_dbcon.setNeedToCommit(true);
			l_pstmt = p_dbcon.prepareStatement(GET_BINARY_OBJECT_SQL
					+ "WHERE STORAGE_STATE = " + BinaryObject.BO_DELETE_INPROCESS
					+ " AND STORAGE_DATE < ? "
					+ "FOR UPDATE "
					+ "LIMIT 1 "
					);

			l_pstmt.setTimestamp(1, p_timeStall);
			l_rset = l_pstmt.executeQuery();
			return p_dbcon.getJDBCResultSet(l_pstmt, l_rset);
		} catch(java.sql.SQLException l_se) {
			try{
				if(l_rset != null)
					l_rset.close();
				if(l_pstmt != null)
					l_pstmt.close();
			} catch(java.sql.SQLException l_sqe2){
				;
			}
			throw new InternalException("BinaryObjectSql:160", l_se);
		}
	}
	
	/**
	 * Returns a result with a row if any binary object is marked for recovery.
	 */
	public JDBCResultSet areBinaryObjectsRecoverable(JDBCConnection p_dbcon)
		throws InternalException
	{
		PreparedStatement l_stmt = null;
		java.sql.ResultSet l_rset = null;
		try{
			// The selected value -1 has no meaning. Callers test only whether a row exists. No
			// lock is taken and the connection is not flagged for commit.
			l_stmt = p_dbcon.prepareStatement("SELECT -1 FROM XYF_BLOBS"
					+ " WHERE RECOVER_DATE IS NOT NULL "
					+ " LIMIT 1 "
					);
			l_rset = l_stmt.executeQuery();
			return p_dbcon.getJDBCResultSet(l_stmt, l_rset);
		} catch(java.sql.SQLException l_se) {
			l_se.printStackTrace();
			try{
				if(l_rset != null)
					l_rset.close();
				if(l_stmt != null)
					l_stmt.close();
			} catch(java.sql.SQLException l_sqe2){
				;
			}
			throw new InternalException("BinaryObjectSql:60", l_se);
		}
	}
	
	/**
	 * Claims one marked row, but only in one of three settled states. Rows marked while in an
	 * in-process or data-mover state wait here until they reach one of those states.
	 */
	public JDBCResultSet getBinaryObjectForRecovery(JDBCConnection p_dbcon)
		throws InternalException
	{
		PreparedStatement l_stmt = null;
		java.sql.ResultSet l_rset = null;
		try{
			p_dbcon.setNeedToCommit(true);
			l_stmt = p_dbcon.prepareStatement(GET_BINARY_OBJECT_SQL
					+ " WHERE (STORAGE_STATE = " + BinaryObject.BO_WRITE_DONE
					+ " OR STORAGE_STATE = " + BinaryObject.BO_CHK_DUPLICATE_COMPLETE
					+ " OR STORAGE_STATE = " + BinaryObject.BO_VIRUS_SCAN_COMPLETE
					+ ") AND RECOVER_DATE IS NOT NULL "
					+ " FOR UPDATE LIMIT 1 "
					);
			l_rset = l_stmt.executeQuery();
			return p_dbcon.getJDBCResultSet(l_stmt, l_rset);
		} catch(java.sql.SQLException l_se) {
			l_se.printStackTrace();
			try{
				if(l_rset != null)
					l_rset.close();
				if(l_stmt != null)
					l_stmt.close();
			} catch(java.sql.SQLException l_sqe2){
				;
			}
			throw new InternalException("BinaryObjectSql:60", l_se);
		}
	}
	
	public JDBCResultSet areBinaryObjectsMigratable(JDBCConnection p_dbcon,
			int p_storageLocation) 
			throws InternalException
	{
		PreparedStatement l_stmt = null;
		java.sql.ResultSet l_rset = null;
		try{
			// BLOB_STATE != 'D' is NULL when BLOB_STATE is NULL, so the IS NULL branch is what
			// keeps live rows in the check. DELETE_INPROCESS rows are excluded as well.
			l_stmt = p_dbcon.prepareStatement("SELECT -1 FROM XYF_BLOBS "
					 + "WHERE STORAGE_LOCATION != ? "
					 + " AND (BLOB_STATE != 'D' OR "
					 + "      BLOB_STATE IS NULL) AND STORAGE_STATE != "
					 + BinaryObject.BO_DELETE_INPROCESS + " LIMIT 1 "
					);
			l_stmt.setInt(1, p_storageLocation);
			l_rset = l_stmt.executeQuery();
			return p_dbcon.getJDBCResultSet(l_stmt, l_rset);
		} catch(java.sql.SQLException l_se) {
			l_se.printStackTrace();
			try{
				if(l_rset != null)
					l_rset.close();
				if(l_stmt != null)
					l_stmt.close();
			} catch(java.sql.SQLException l_sqe2){
				;
			}
			throw new InternalException("BinaryObjectSql:60", l_se);
		}
	}

	/**
	 * Locks one row outside p_storageLocation that is in one of four settled states and not marked
	 * 'D'. This is a narrower set than areBinaryObjectsMigratable counts.
	 */
	public JDBCResultSet getBinaryObjectForMigration(JDBCConnection p_dbcon, 
			int p_storageLocation)
			throws InternalException
	{
		PreparedStatement l_stmt = null;
		java.sql.ResultSet l_rset = null;
		try{
			p_dbcon.setNeedToCommit(true);
			l_stmt = p_dbcon.prepareStatement(GET_BINARY_OBJECT_SQL
					+ " WHERE (STORAGE_STATE = " + BinaryObject.BO_WRITE_DONE
					+ " OR STORAGE_STATE = " + BinaryObject.BO_CHK_DUPLICATE_COMPLETE
					+ " OR STORAGE_STATE = " + BinaryObject.BO_VIRUS_SCAN_COMPLETE
					+ " OR STORAGE_STATE = " + BinaryObject.BO_TEMPORARY_DELETE_COMPLETE
					+ ") AND STORAGE_LOCATION != ? "
					+ " AND (BLOB_STATE != 'D' OR "
					+ "      BLOB_STATE IS NULL) "
					+ " FOR UPDATE LIMIT 1 "
					);
			l_stmt.setInt(1, p_storageLocation);
			l_rset = l_stmt.executeQuery();
			return p_dbcon.getJDBCResultSet(l_stmt, l_rset);
		} catch(java.sql.SQLException l_se) {
			l_se.printStackTrace();
			try{
				if(l_rset != null)
					l_rset.close();
				if(l_stmt != null)
					l_stmt.close();
			} catch(java.sql.SQLException l_sqe2){
				;
			}
			throw new InternalException("BinaryObjectSql:60", l_se);
		}
	}	
	

	
	/**
	 * Reclaims one row left in a data-mover or recovery-manager intermediate state whose
	 * STORAGE_DATE is older than p_timeStall.
	 */
	public JDBCResultSet getBinaryObjectFailedFromOtherThreads(JDBCConnection p_dbcon,
			java.sql.Timestamp p_timeStall) 
			throws InternalException
	{
		java.sql.PreparedStatement l_pstmt = null;
		java.sql.ResultSet l_rset = null;
		try{
			p_dbcon.setNeedToCommit(true);
			l_pstmt = p_dbcon.prepareStatement(GET_BINARY_OBJECT_SQL
					+ " WHERE (STORAGE_STATE = " + BinaryObject.BO_DATA_MOVER_WRITE_DONE
					+ " OR STORAGE_STATE = " + BinaryObject.BO_DATA_MOVER_CHK_DUPLICATE_COMPLETE
					+ " OR STORAGE_STATE = " + BinaryObject.BO_DATA_MOVER_VIRUS_SCAN_COMPLETE
					+ " OR STORAGE_STATE = " + BinaryObject.BO_DATA_MOVER_TEMP_DELETE_COMPLETE
					
					+ " OR STORAGE_STATE = " + BinaryObject.BO_RECOVERY_MANAGER_WRITE_DONE
					
					+ " OR STORAGE_STATE = " + BinaryObject.BO_RECOVERY_MANAGER_CHK_DUPLICATE_COMPLETE
					+ " OR STORAGE_STATE = " + BinaryObject.BO_RECOVERY_MANAGER_VIRUS_SCAN_COMPLETE
					+ ") AND STORAGE_DATE < ? "
					+ " FOR UPDATE LIMIT 1 "
					);
			l_pstmt.setTimestamp(1, p_timeStall);
			l_rset = l_pstmt.executeQuery();
			return p_dbcon.getJDBCResultSet(l_pstmt, l_rset);
		} catch(java.sql.SQLException l_se) {
			try{
				if(l_rset != null)
					l_rset.close();
				if(l_pstmt != null)
					l_pstmt.close();
			} catch(java.sql.SQLException l_sqe2){
				;
			}
			throw new InternalException("BinaryObjectSql:919", l_se);
		}
	}


	private static final String RCSVersion =
		ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/sql/BinaryObjectSql.java,v 42.1 2005/03/30 22:41:02 devuser Exp $");

}
