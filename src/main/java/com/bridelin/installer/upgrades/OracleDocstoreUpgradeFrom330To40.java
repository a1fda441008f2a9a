/*
 * Holds the Oracle versions of steps in the 3.3.0 to 4.0 docstore upgrade. Old indexes are renamed
 * to V330_ names, which frees their names, and a has_subscriptions column is added to xyf_files.
 * Property namespaces and file properties are copied out of the V330_ tables, with property names
 * converted to the national character set. A blob from V330_XYF_BLOBS can be written out to a
 * file. Each step uses the statement and connection passed in, and some commit on that connection
 * themselves.
 */
package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.storageServer.api.installer.DocstoreInfo;
import com.bridelin.storageServer.api.installer.InstallModelException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.SyncFailedException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.jdbc.OracleResultSet;
import oracle.sql.BLOB;

public class OracleDocstoreUpgradeFrom330To40 extends DocstoreUpgradeFrom330To40 {

	public OracleDocstoreUpgradeFrom330To40(ProgressAnnouncer p_announcer) {

		super(p_announcer);

	}

	protected void step10(Statement p_regStmt, Connection p_filesDBCon)
			throws SQLException {

		// Any SQLException, such as the table already existing, is rolled back and ignored, so the
		// step can be run again.
		try {
			p_regStmt
					.execute("create table v330_upgrade_restart (step varchar2(100))");
			p_filesDBCon.commit();
		} catch (SQLException l_se) {
			p_filesDBCon.rollback();
		}

	}

	protected void step80(Statement p_regStmt, Connection p_dbcon,
			PreparedStatement p_pstmt) throws SQLException {

		// Moves the old index aside under a V330_ name so its name becomes free; the next three
		// steps do the same for the other XYF_BLOBS indexes.
		p_regStmt
				.execute("ALTER INDEX XYF_BLOBS_U1 RENAME TO V330_XYF_BLOBS_U1");

	}

	protected void step90(Statement p_regStmt, Connection p_dbcon,
			PreparedStatement p_pstmt) throws SQLException {

		p_regStmt.execute("ALTER INDEX XYF_BLOBS_N1 RENAME TO V330_XYF_BLOBS_N1");

	}

	protected void step100(Statement p_regStmt, Connection p_dbcon,
			PreparedStatement p_pstmt) throws SQLException {

		p_regStmt.execute("ALTER INDEX XYF_BLOBS_N2 RENAME TO V330_XYF_BLOBS_N2");

	}

	protected void step110(Statement p_regStmt, Connection p_dbcon,
			PreparedStatement p_pstmt) throws SQLException {
		
		p_regStmt.execute("ALTER INDEX XYF_BLOBS_N3 RENAME TO V330_XYF_BLOBS_N3");

	}

	protected void step220(Statement p_regStmt) throws SQLException {
		
		p_regStmt.execute("alter table xyf_files "
				+ " add has_subscriptions VARCHAR2(1) ");

	}
	
	protected void step350(Statement p_regStmt, Connection p_dbcon, PreparedStatement p_pstmt) throws SQLException {
		
		p_regStmt.execute("ALTER INDEX XYF_FILE_PROPERTIES_U1 RENAME TO V330_XYF_FILE_PROPERTIES_U1");
		
	}
	
	
	
	
	protected void step370(Statement p_regStmt, Connection p_dbcon, PreparedStatement p_pstmt) throws SQLException {
		
		// The new name is shortened: V330_XYF_PROPERTY_NAMESPACES_U1 would be 31 characters, one
		// over Oracle's classic 30-character identifier limit.
		p_regStmt.execute("ALTER INDEX XYF_PROPERTY_NAMESPACES_U1 RENAME TO V330_XF_PN_U1");
		
	}
	
	
	
	protected void step400(Statement p_regStmt, Connection p_dbcon,
			PreparedStatement p_pstmt) throws SQLException {

		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;

		try {

			// Copies every old namespace row in one INSERT ... SELECT, converting PROPERTY_NAME
			// with TRANSLATE USING NCHAR_CS, and commits the copy at once.
			l_stmt = p_dbcon
					.prepareStatement("INSERT INTO XYF_PROPERTY_NAMESPACES (FILE_ID, PROPERTY_NAME, "
							+ "        PROPERTY_NAMESPACE_ID, NAMESPACE_ID)"
							+ "  SELECT FILE_ID, TRANSLATE(PROPERTY_NAME USING NCHAR_CS), "
							+ " PROPERTY_NAMESPACE_ID, NAMESPACE_ID"
							+ "  FROM V330_XYF_PROPERTY_NAMESPACES ");
			
			l_stmt.execute();
			p_dbcon.commit();
			

		}

		finally {
			if (l_rset != null) {
				l_rset.close();
			}
			if (l_stmt != null) {
				l_stmt.close();
			}

		}

	}
	



	
	
	

	/**
	 * Moves the old file properties into the new table in batches of 2000
	 * file ids, committing after each batch.
	 */
	protected void step410(Statement p_regStmt, Connection p_dbcon,
			PreparedStatement p_pstmt) throws SQLException {

		String l_sql1 = "select min(file_id) from v330_xyf_file_properties where file_id > ? ";
		String l_sql2 = "insert into xyf_file_properties (file_id, version_id, property_name, property_namespace_id, "
				+ "property_value, is_value_xml, xml_lang) "
				+ "select file_id, version_id, translate(property_name using nchar_cs), property_namespace_id, "
				+ "property_value, is_value_xml, xml_lang "
				+ "from v330_xyf_file_properties "
				+ "where file_id > ? and file_id <= ? ";
		String l_sql3 = "delete from v330_xyf_file_properties "
				+ "where file_id > ? and file_id <= ? ";

		PreparedStatement l_stmt1 = p_dbcon.prepareStatement(l_sql1);
		PreparedStatement l_stmt2 = p_dbcon.prepareStatement(l_sql2);
		PreparedStatement l_stmt3 = p_dbcon.prepareStatement(l_sql3);

		// l_minID is the exclusive lower bound of the next window; starting at 0 means only
		// positive file ids are moved.
		int l_minID = 0;
		boolean l_moreRows = true;

		ResultSet l_rset = null;

		try {

			while (l_moreRows) {
				l_stmt1.setInt(1, l_minID);
				l_rset = l_stmt1.executeQuery();
			

				if (l_rset.next()) {
					// The window starts just below the smallest remaining id: if that id is 5,
					// rows with 4 < file_id <= 2004 are copied and deleted, and the next search
					// looks above 2004.
					l_minID = l_rset.getInt(1) - 1;

					// When no id above the bound is left, MIN returns NULL, getInt gives 0 and the
					// bound becomes -1, which ends the loop.
					if (l_minID == -1) {
						
						return;
					}
					

					l_stmt2.setInt(1, l_minID);
					// Windows span 2000 ids, not 2000 rows, so gaps in the ids make batches
					// smaller.
					l_minID += 2000;
					l_stmt2.setInt(2, l_minID);
					l_stmt2.executeUpdate();

					l_stmt3.setInt(1, l_minID - 2000);
					l_stmt3.setInt(2, l_minID);
					l_stmt3.execute();
					// Copy and delete are committed together, so a rerun after a failure finds
					// only the rows not yet moved.
					p_dbcon.commit();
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

			if (l_stmt2 != null) {
				l_stmt2.close();
			}

			if (l_stmt1 != null) {
				l_stmt1.close();
			}
		}

	}

	protected void writeFile(String p_storageLocation,
			String p_storageLocationFile, int p_blobID, long p_size,
			Connection p_fileDBCon) throws InstallModelException, SQLException {

		// The location and the file part are joined as given, with no separator added; any missing
		// parent directories are created first.
		String l_fileName = p_storageLocation + p_storageLocationFile;
		File l_file = new File(l_fileName);
		File l_dateDir = new File(l_file.getParent());

		if (!l_dateDir.exists()) {
			boolean l_didit = l_dateDir.mkdirs();
			if (!l_didit) {
				throw new InstallModelException(
						"OracleDocstoreUpgradeFrom330To40:201",
						"Failed to create directory: "
								+ l_dateDir.getAbsolutePath());
			}
		}

		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;

		try {

			FileOutputStream l_fileOut = new FileOutputStream(l_file);
			boolean l_written = false;

			try {

			BLOB l_blob = null;

			try {

				l_stmt = p_fileDBCon
						.prepareStatement("SELECT DATA FROM V330_XYF_BLOBS WHERE BLOB_ID = ?");
				l_stmt.setInt(1, p_blobID);
				l_rset = l_stmt.executeQuery();

				l_rset.next();
				// The blob locator is fetched before any bytes are copied, and the statement and
				// result set are closed right after.
				l_blob = ((OracleResultSet) l_rset).getBLOB(1);

			} finally {
				if (l_rset != null) {
					l_rset.close();
				}
				if (l_stmt != null) {
					l_stmt.close();
				}
			}

			/*
			 * OK, now we take the contenst of the blob from the DB and write it
			 * to a new file
			 */

			int l_total = 1;
			// BLOB positions are 1-based, and l_total starts at 1, so the loop runs while fewer
			// than p_size bytes have been copied.
			int l_position = 1;
			byte[] l_buf = new byte[32000];
			int l_amountToRead = 32000;

			if (p_size < 32000) {
				l_amountToRead = (int) p_size;
			}

			int l_length = -1;

			while (l_total <= p_size) {
				l_length = l_blob.getBytes(l_position, l_amountToRead, l_buf);

				l_fileOut.write(l_buf, 0, l_length);
				l_total += l_length;
				l_position += l_length;
				// Each read asks for what remains, capped at 32000. For p_size 50000 the reads are
				// 32000 and then 18000, which leaves l_total at 50001 and ends the loop. For
				// p_size 0 the loop never runs and an empty file is written.
				l_amountToRead = (int) (p_size + 1 - l_total);
				if (l_amountToRead > 32000) {
					l_amountToRead = 32000;
				}

			}

			l_fileOut.flush();
			try {
				// Forces the bytes to disk before the file counts as written; a sync failure
				// becomes InstallModelException, and the finally block then removes the file.
				l_fileOut.getFD().sync();
			} catch (SyncFailedException l_sfe) {
				throw new InstallModelException(
						"OracleDocstoreUpgradeFrom330To40:252",
						"Failed to sync file", l_sfe);
			}

			l_fileOut.close();
			l_written = true;

			} finally {
				// On any failure before l_written is set, the stream is closed and the partial
				// file deleted, so no truncated copy is left behind.
				if (!l_written) {
					try {
						l_fileOut.close();
					} catch (IOException l_closeEx) {
						// the original failure is reported instead
					}
					l_file.delete();
				}
			}

		} catch (IOException l_ie) {

			// I/O errors from opening, writing, flushing or closing the file are wrapped together
			// with the file name.
			throw new InstallModelException(
					"OracleDocstoreUpgradeFrom330To40:256",
					"Cannot write to file: " + l_fileName, l_ie);

		}

	}

	protected void step260(Connection p_dbcon, PreparedStatement p_pstmt,
			Statement p_regStmt, ResultSet p_rset, Connection p_bridelinDBCon)
			throws SQLException {

		// Moves xyf_urls_u1 aside under a V330_ name; the two following steps do the same for
		// xyf_urls_u2 and xyf_urls_n1.
		p_regStmt
				.execute("alter index xyf_urls_u1 rename to v330_xyf_urls_u1");
	}

	protected void step270(Connection p_dbcon, PreparedStatement p_pstmt,
			Statement p_regStmt, ResultSet p_rset, Connection p_bridelinDBCon)
			throws SQLException {

		p_regStmt
				.execute("alter index xyf_urls_u2 rename to v330_xyf_urls_u2");
	}

	protected void step280(Connection p_dbcon, PreparedStatement p_pstmt,
			Statement p_regStmt, ResultSet p_rset, Connection p_bridelinDBCon)
			throws SQLException {

		p_regStmt
				.execute("alter index xyf_urls_n1 rename to v330_xyf_urls_n1");
	}
	


	/**
	 * There is nothing to do for this step in the Oracle implementation.
	 */
	protected void step440(Statement p_regStmt, DocstoreInfo p_dbInfo)
			throws SQLException {

	}

	private static final String RCSVersion = ClassVersionCache
			.addClass("$Header: /usr/cvs/wfs42/com/bridelin/installer/upgrades/OracleDocstoreUpgradeFrom330To40.java,v 1.5 2004/07/02 18:43:35 builduser Exp $");

}
