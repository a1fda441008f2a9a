/*
 * Runs the SQL for file revisions: it inserts, reads, renumbers, relinks and deletes rows in
 * XYF_FILE_VERSIONS, and keeps the REF_COUNT, BLOB_STATE and DIGEST of XYF_BLOBS in step with how
 * many version rows point at each blob. The delete and relink methods send several
 * semicolon-separated statements through one prepared statement, so a blob update, a
 * delete-history insert and the row deletes run in a fixed order on one execute call. The order
 * matters because the blob update and the audit insert both read version rows that the later
 * DELETE removes. Read methods hand the open statement and result set to the connection's
 * getJDBCResultSet instead of closing them, while write methods close their statement in a finally
 * block. Every SQLException is wrapped in an InternalException that carries a tag string naming
 * the throw site.
 */
package com.bridelin.fileSystem.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSet;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Has no instance fields, so every method works only through the connection and values passed to
 * it, and one instance can serve any number of callers.
 */
public class RevisionSql{


    //////////////////////
    //    Methods
    //////////////////////

    /**
    removes references to the blobs from the file_version table, decrements the blob ref_counts
    inserts a record into the delete_history table for tracking
    */
    public void deleteRevisions(JDBCConnection p_dbcon, Timestamp p_deletionDate, int p_deletingUser, int p_fileID,
                                String p_fullPath, int p_virtualServerID)
        throws InternalException {
        
        // Declared before the inner try so the finally block can see it, and it stays null if
        // prepareStatement throws, which the null check in finally relies on.
        PreparedStatement l_stmt = null;

        // The outer try catches SQLException from both the statements and the close in the inner
        // finally, so a failing close is also reported as an InternalException.
        try{
            try{
   			// The first statement subtracts, from each blob used by this file, the number of this
   			// file's version rows that point to it. For example, a blob with REF_COUNT 3 that two
   			// of this file's versions share drops to 1. In a SET clause every CASE reads the old
   			// REF_COUNT, so with REF_COUNT 2 and a count of 2 the blob becomes 0, state 'D' and
   			// digest NULL. The audit INSERT must come before the final DELETE because it copies
   			// the version rows.
   			l_stmt = p_dbcon.prepareStatement(
   				"UPDATE XYF_BLOBS " +
                "SET REF_COUNT = REF_COUNT - " +
                "   (SELECT COUNT(-1) FROM XYF_FILE_VERSIONS XV WHERE XV.BLOB_ID = XYF_BLOBS.BLOB_ID AND XV.FILE_ID = ?)," +
                "                      BLOB_STATE = CASE WHEN REF_COUNT <= " +
                "   (SELECT COUNT(-1) FROM XYF_FILE_VERSIONS XV WHERE XV.BLOB_ID = XYF_BLOBS.BLOB_ID AND XV.FILE_ID = ?)" +
                "               THEN 'D' ELSE BLOB_STATE END," +
                "                      DIGEST = CASE WHEN REF_COUNT <= " +
                "   (SELECT COUNT(-1) FROM XYF_FILE_VERSIONS XV WHERE XV.BLOB_ID = XYF_BLOBS.BLOB_ID AND XV.FILE_ID = ?)" +
                "               THEN NULL ELSE DIGEST END " +
                " FROM XYF_FILE_VERSIONS XFV " +
                " WHERE XYF_BLOBS.BLOB_ID = XFV.BLOB_ID " +
                " AND FILE_ID=?;" +
                "INSERT INTO XYF_DELETE_HISTORY (FILE_VERSION_ID, FILE_ID, FULL_PATH, " +
                "VIRTUAL_SERVER, " + " REVISION, DELETION_DATE, FILE_SIZE, DELETING_PRINCIPAL_ID, " +
                " BLOB_ID, STORAGE_LOCATION_ID, STORAGE_FILENAME ) " + "SELECT V.FILE_VERSION_ID, V.FILE_ID, " + " ?, ?, " +
                " V.VERSION, ?, B.BLOB_SIZE, ?, " + " B.BLOB_ID, B.STORAGE_LOCATION, " +
                " B.STORAGE_FILENAME " + " FROM XYF_FILE_VERSIONS V, XYF_BLOBS B " +
                " WHERE V.BLOB_ID = B.BLOB_ID " + " AND V.FILE_ID = ?; " +
                "DELETE FROM XYF_FILE_VERSIONS WHERE FILE_ID = ?;");							
            // fill in XYF_BLOBS update (blob refcount and state)
			int ii=1;
			// The four binds fill the three correlated subqueries and the outer FILE_ID filter, in
			// the order their placeholders appear in the text.
			l_stmt.setInt(ii++, p_fileID);
            l_stmt.setInt(ii++, p_fileID);
            l_stmt.setInt(ii++, p_fileID);
            l_stmt.setInt(ii++, p_fileID);
			// fill in delete_history insert
            ((JDBCPreparedStatement)l_stmt).setUTF8String(ii++, p_fullPath);
            // After the full path, this value goes into the second literal column of the audit
            // SELECT, VIRTUAL_SERVER. Placeholder order across all three statements must match
            // exactly: four, then five, then one, ten in all.
            l_stmt.setInt(ii++, p_virtualServerID);
            // Fills DELETION_DATE, so every audit row written by one call carries the same
            // timestamp.
            l_stmt.setTimestamp(ii++, p_deletionDate);
            // Fills DELETING_PRINCIPAL_ID for each copied row.
            l_stmt.setInt(ii++, p_deletingUser);
            // Restricts the audit SELECT to this file's versions, joined to their blobs for size
            // and storage location.
            l_stmt.setInt(ii++, p_fileID);
			// delete xyf_file_versions
            l_stmt.setInt(ii++, p_fileID);
		
            // The whole multi-statement text runs in one execute; the boolean result is ignored
            // and any row counts are not checked.
            l_stmt.execute();

            }finally{
                // Guarded because the statement is still null when prepareStatement itself fails.
                if(l_stmt != null){
                    l_stmt.close();
                    l_stmt = null;
                }
            }
        }catch(SQLException l_sqe){
            // The tag string is carried in the exception and identifies which method failed.
            throw new InternalException("RevisionSql:50", l_sqe);
        }

    }

    /**
    removes references to the blob from the file_version table, decrements the blob ref_count
    inserts a record into the delete_history table for tracking
    */
    public boolean deleteRevision(JDBCConnection p_dbcon, Timestamp p_deletionDate, int p_deletingUser, int p_fileID, 
                                int p_version, String p_fullPath, int p_virtualServerID)
        throws InternalException {
        
        // Same close-in-finally and wrap-in-catch layout as deleteRevisions, but for one version
        // number.
        PreparedStatement l_stmt = null;

        try{
            try{

   			// Here the blob loses exactly one reference. Because the CASE tests the old REF_COUNT,
   			// a blob at 1 drops to 0 and is marked 'D' with its digest cleared, while a blob at 3
   			// drops to 2 and keeps its state. Unlike deleteRevisions, this text also deletes the
   			// version's rows from XYF_FILE_PROPERTIES and XYF_FILE_INDEXED_PROPS.
   			l_stmt = p_dbcon.prepareStatement(
                "UPDATE XYF_BLOBS " +
                "SET REF_COUNT = REF_COUNT - 1," +
                "         BLOB_STATE = CASE WHEN REF_COUNT = 1 THEN 'D' ELSE BLOB_STATE END," +
                "         DIGEST = CASE WHEN REF_COUNT = 1 THEN NULL ELSE DIGEST END " + 
                " FROM XYF_FILE_VERSIONS XFV WHERE XFV.BLOB_ID = XYF_BLOBS.BLOB_ID AND " +
                " XFV.FILE_ID = ? AND XFV.VERSION = ?; " +
    		    "INSERT INTO XYF_DELETE_HISTORY (FILE_VERSION_ID, FILE_ID, FULL_PATH, " +
                "VIRTUAL_SERVER, " +
				" REVISION, DELETION_DATE, FILE_SIZE, DELETING_PRINCIPAL_ID, " +
                " BLOB_ID, STORAGE_LOCATION_ID, STORAGE_FILENAME ) " +
                " SELECT V.FILE_VERSION_ID, V.FILE_ID, " +
                " ?, ?, " +
                " V.VERSION, ?, B.BLOB_SIZE, ?, " +
                " B.BLOB_ID, B.STORAGE_LOCATION, " +
                " B.STORAGE_FILENAME " +
                " FROM XYF_FILE_VERSIONS V, XYF_BLOBS B " +
                " WHERE     V.BLOB_ID = B.BLOB_ID " +
                " AND V.FILE_ID = ? AND V.VERSION = ?; " +
                "DELETE FROM XYF_FILE_VERSIONS WHERE FILE_ID = ? AND VERSION = ?; " + 
                "DELETE FROM XYF_FILE_PROPERTIES WHERE FILE_ID = ? AND VERSION_NUMBER = ?; " +
                "DELETE FROM XYF_FILE_INDEXED_PROPS WHERE FILE_ID = ? AND VERSION_NUMBER = ?; ");

			// fill in XYF_BLOBS update (blob refcount and state)
			int ii=1;
			// These two binds match the XFV.FILE_ID and XFV.VERSION filters of the blob update.
			l_stmt.setInt(ii++, p_fileID);
			l_stmt.setInt(ii++, p_version);
			// fill in delete_history insert
            ((JDBCPreparedStatement)l_stmt).setUTF8String(ii++, p_fullPath);
            // Fills VIRTUAL_SERVER, the second literal column in the audit SELECT.
            l_stmt.setInt(ii++, p_virtualServerID);
            l_stmt.setTimestamp(ii++, p_deletionDate);
            l_stmt.setInt(ii++, p_deletingUser);
            // This and the next bind limit the audit copy to the single version being removed.
            l_stmt.setInt(ii++, p_fileID);
			l_stmt.setInt(ii++, p_version);
			// delete xyf_file_versions and the delete properties associated
            // this version
            l_stmt.setInt(ii++, p_fileID);
			// Binds the version for the XYF_FILE_VERSIONS delete; by this point the blob update
			// and audit insert have already read that row.
			l_stmt.setInt(ii++, p_version);

            // Property rows are matched on VERSION_NUMBER rather than VERSION, but they use the
            // same file and version values.
            l_stmt.setInt(ii++, p_fileID);
			l_stmt.setInt(ii++, p_version);

            l_stmt.setInt(ii++, p_fileID);
			l_stmt.setInt(ii++, p_version);

            // Runs all five statements in order; the number of rows each one touched is not
            // checked.
            l_stmt.execute();

            }finally{
                if(l_stmt != null){
                    l_stmt.close();
                    l_stmt = null;
                }
            }
            // Reached only when no SQLException was thrown, so every normal completion returns
            // true.
            return true;
        }catch(SQLException l_sqe){
            // The wrapped exception replaces the return value, so callers see failure only as an
            // InternalException.
            throw new InternalException("RevisionSql:174", l_sqe);
        }
    }

    /**
     * Returns a file's version numbers, highest first; a file with no versions gives an empty
     * result rather than an error.
     */
    public JDBCResultSet getVersionIDs(JDBCConnection p_dbcon, int p_fileID) throws InternalException{

        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;
        
        int ii=0;

        try{

            l_stmt = p_dbcon.prepareStatement("SELECT VERSION FROM XYF_FILE_VERSIONS " +
                                         "WHERE FILE_ID = ? ORDER BY VERSION DESC");

            l_stmt.setInt(1, p_fileID);
            l_rset = l_stmt.executeQuery();

            // On success neither the statement nor the result set is closed here; both are passed
            // to getJDBCResultSet together.
            return p_dbcon.getJDBCResultSet(l_stmt, l_rset);

        }catch(SQLException l_sqe){
            // Both resources are closed and any close errors are swallowed, so the original
            // SQLException is the one that gets wrapped and thrown.
            if(l_rset != null){
                try{l_rset.close();}catch(SQLException l_sqe2){}
            }
            if(l_stmt != null){
                try{l_stmt.close();}catch(SQLException l_sqe2){}
            }
            throw new InternalException("RevisionSql:200", l_sqe);
        }
    }


    /**
    check if version p_version is valid for this file
    */
    
    public boolean isRevisionValid(JDBCConnection p_dbcon, int p_fileID, int p_version) throws InternalException{

        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;
        // Stays false unless the query returns at least one row for the given file and version.
        boolean l_bValid = false;
        
        try{
            try{
            l_stmt = p_dbcon.prepareStatement("SELECT VERSION FROM XYF_FILE_VERSIONS " +
                                         " WHERE FILE_ID = ? " +
                                         "     AND VERSION = ?");
            
            l_stmt.setInt(1, p_fileID);
            l_stmt.setInt(2, p_version);
            l_rset = l_stmt.executeQuery();

            // next() is true when a matching row exists, so any row at all makes the revision
            // valid.
            if(l_rset != null)
                l_bValid = l_rset.next();

            // The value is returned from inside the try, but the finally block still closes the
            // result set and statement before the caller receives it.
            return l_bValid;

            }finally{
                if(l_rset != null){
                    l_rset.close();
                    l_rset = null;
                }
                if(l_stmt != null){
                    l_stmt.close();
                    l_stmt = null;
                }
            }
        }catch(SQLException l_sqe){
            throw new InternalException("RevisionSql:318", l_sqe);
        }
    }



    /**
    selects the fields from the xyf_file_versions and xyf_blobs tables
    to populate the attributes of the file_version and blob objects
    
    - to retrieve a specific revision provide the file_id and version number, version number passed in as p_revisionID
    - to retrieve the highest revision p_revisionID will == -1, the query is then completed
    with a subquery.
    
    this is a SELECT only query and is intended to populate a revision object
    
    */
    public JDBCResultSet populateFromDB(JDBCConnection p_dbcon, int p_fileID, int p_revisionID) 
        throws InternalException{

        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;
        
        /*
        if you want the highest revision p_revisionID will == -1. append the subquery to retrieve
        the highest revision for the file
        */
        String l_revisionSQL;

        // -1 is the marker for "highest revision". The subquery maps a missing MAX to 0, so a file
        // with no versions is compared against version 0 and normally yields no rows.
        if (p_revisionID == -1)
            l_revisionSQL = "(SELECT CASE WHEN MAX(XFV2.VERSION) IS NULL THEN 0 ELSE MAX(XFV2.VERSION) END FROM XYF_FILE_VERSIONS XFV2 WHERE XFV2.FILE_ID = ?)";
        else
            l_revisionSQL = "?";//this will be the revision number we are looking for

        try{    
            // Each form of l_revisionSQL holds exactly one placeholder, so the finished query
            // always has two parameters: the file id, then either the file id again or the
            // version.
            l_stmt = p_dbcon.prepareStatement(
                "SELECT XFV.FILE_VERSION_ID, XFV.CREATION_DATE, XFV.CREATED_BY, " +
                "XFV.VERSION, XFV.BLOB_ID, XB.BLOB_SIZE, XB.DATA, XB.STORAGE_STATE, " +
                "XB.STORAGE_DATE, XB.STORAGE_LOCATION, XB.STORAGE_FILENAME," +
                "XB.TEMPORARY_STORAGE_LOCATION, XB.TEMPORARY_STORAGE_FILENAME," +
                "XB.DIGEST, XFV.VER_COMMENT, XB.REF_COUNT, XB.BLOB_STATE, XB.RECOVER_DATE " +
                "FROM XYF_FILE_VERSIONS XFV, XYF_BLOBS XB "+ 
                "WHERE XFV.FILE_ID = ? AND XFV.BLOB_ID = XB.BLOB_ID AND XFV.VERSION = " + l_revisionSQL);
            
			//file_id for the file
			l_stmt.setInt(1, p_fileID);
         
			// For the -1 case the second parameter is the subquery's file id. For example, file 7
			// with versions 1 to 3 binds 7 and 7 and returns the version 3 row.
			if(p_revisionID == -1){
				//this is for the subquery
				l_stmt.setInt(2, p_fileID);
			}else{
            	//specific revision they are looking for
            	l_stmt.setInt(2, p_revisionID);
			}

            l_rset = l_stmt.executeQuery();
            
            // The caller receives the open statement and result set wrapped together and reads the
            // columns in the order listed in the SELECT.
            return p_dbcon.getJDBCResultSet(l_stmt, l_rset);

        }catch(SQLException l_sqe){
            // A single try covers both closes, so if closing the result set fails the statement
            // close is skipped, and either error is dropped in favour of the original one.
            try{
                if(l_rset != null)
                    l_rset.close();
                if(l_stmt != null)
                    l_stmt.close();
            }catch(SQLException l_sqe2){}
            throw new InternalException("RevisionSql:90", l_sqe);
        }
    }

    
    /**
        updates the blob_id in file_versions with the new blob_id
        decrements the ref_count of the old blob and marks it deleted when it is no longer referenced
    */
    public void overlayRevision(JDBCConnection p_dbcon, int p_revID, int p_creatingUser, 
                                Timestamp p_creationDate, int p_blobID, int p_oldBlobID)
        throws InternalException{

        PreparedStatement l_stmt = null;

        try{
            try{

            // The first statement only decrements p_oldBlobID by id, marking it 'D' when its old
            // count was 1. The second repoints the version row and resets its creator and date.
            // This text does not change the new blob's REF_COUNT.
            l_stmt = p_dbcon.prepareStatement("UPDATE XYF_BLOBS " +
                                         "SET REF_COUNT = REF_COUNT - 1, " + 
                                         "        BLOB_STATE = CASE WHEN REF_COUNT = 1 THEN 'D' ELSE BLOB_STATE END, " +
                                         "        DIGEST = CASE WHEN REF_COUNT = 1 THEN NULL ELSE DIGEST END " +
                                         " WHERE BLOB_ID = ?; " +
                                         "UPDATE XYF_FILE_VERSIONS "+
                                         " SET CREATION_DATE = ?, "+
                                         "     CREATED_BY    = ?, "+
                                         "     BLOB_ID       = ? "+
                                         "WHERE FILE_VERSION_ID = ?; ");


            // The bind order follows the placeholders: the old blob first, then date, user, new
            // blob and the FILE_VERSION_ID key.
            l_stmt.setInt(1, p_oldBlobID);
            l_stmt.setTimestamp(2,p_creationDate);
            l_stmt.setInt(3, p_creatingUser);
            l_stmt.setInt(4, p_blobID);
            l_stmt.setInt(5, p_revID);
            
            l_stmt.execute();

            }finally{
                if(l_stmt != null){
                    l_stmt.close();
                    l_stmt = null;
                }
            }
        }catch(SQLException l_sqe){
            throw new InternalException("RevisionSql:504", l_sqe);
        }

    }

    /**
        updates the version in xyf_file_versions with the new version 
    */

        public void update(JDBCConnection p_dbcon, int p_fileID, int p_oldVer, int p_newVer)
        throws InternalException{

        PreparedStatement l_stmt = null;

        try{
            try{

            // Renumbers one version of a file without touching its blob. If no row has p_oldVer,
            // nothing is updated and no error is raised.
            l_stmt = p_dbcon.prepareStatement("UPDATE XYF_FILE_VERSIONS " +
                                         "SET VERSION = ?" +
                                         " WHERE FILE_ID = ? AND VERSION = ? ");

            // The new number is bound first because its placeholder comes before the WHERE clause.
            l_stmt.setInt(1, p_newVer);
            l_stmt.setInt(2, p_fileID);
            l_stmt.setInt(3, p_oldVer);
            
            l_stmt.execute();

            }finally{
                if(l_stmt != null){
                    l_stmt.close();
                    l_stmt = null;
                }
            }
        }catch(SQLException l_sqe){
            throw new InternalException("RevisionSql:504", l_sqe);
        }
    }

    
        /**
         * Sets the free-text comment on one version row, found by its FILE_VERSION_ID rather than
         * by file and version number.
         */
        public void setComment(JDBCConnection p_dbcon, int p_fileVerID, String p_strComment)
        throws InternalException{

        PreparedStatement l_stmt = null;

        try{
            try{

            // The comment is bound through setUTF8String on the cast statement, so the connection
            // has to supply a JDBCPreparedStatement.
            l_stmt = p_dbcon.prepareStatement("UPDATE XYF_FILE_VERSIONS "+
                                              " SET VER_COMMENT = ? WHERE FILE_VERSION_ID = ? ");

            

            ((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_strComment);
            l_stmt.setInt(2, p_fileVerID);

            l_stmt.execute();

            }finally{
                if(l_stmt != null){
                    l_stmt.close();
                    l_stmt = null;
                }
            }
        }catch(SQLException l_sqe){
            throw new InternalException("RevisionSql:504", l_sqe);
        }
    }


    /**
    set the creation_date on this fileVersion to a certain time
    */
    public void setCreationDate(JDBCConnection p_dbcon, int p_fileVersionID, Timestamp p_creationDate)
        throws InternalException {

        PreparedStatement l_stmt = null;

        try{
            try{

            // Overwrites the creation date of the one row keyed by FILE_VERSION_ID; if no row has
            // that id, nothing changes.
            l_stmt = p_dbcon.prepareStatement(
                "UPDATE XYF_FILE_VERSIONS SET CREATION_DATE = ? " +
                "WHERE FILE_VERSION_ID = ? ");

            l_stmt.setTimestamp(1, p_creationDate);
            l_stmt.setInt(2, p_fileVersionID);

            l_stmt.execute();

            }finally{
                if(l_stmt != null){
                    l_stmt.close();
                    l_stmt = null;
                }
            }
        }catch(SQLException l_sqle){
            throw new InternalException("RevisionSql:577", l_sqle);
        }
    }



    /**
    set the created_by on this fileVersion to a certain user
    */
    public void setCreatedBy(JDBCConnection p_dbcon, int p_fileVersionID, int p_createdBy)
        throws InternalException {

        PreparedStatement l_stmt = null;

        try{
            try{

            // Overwrites only CREATED_BY, leaving the blob and date unchanged.
            l_stmt = p_dbcon.prepareStatement(
                "UPDATE XYF_FILE_VERSIONS SET CREATED_BY = ? " +
                "WHERE FILE_VERSION_ID = ? ");

            l_stmt.setInt(1, p_createdBy);
            l_stmt.setInt(2, p_fileVersionID);

            l_stmt.execute();

            }finally{
                if(l_stmt != null){
                    l_stmt.close();
                    l_stmt = null;
                }
            }
        }catch(SQLException l_sqle){
            throw new InternalException("RevisionSql:602", l_sqle);
        }
    }

    /**
    gets the files and versions that point to this blob
    */
    public JDBCResultSet getAssociatedFileVersions(int p_blobID, JDBCConnection p_dbcon) 
        throws InternalException {

        // This method takes the blob id before the connection, the reverse of the other methods'
        // parameter order.
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;

        //get a list of file versions that point to this blob
        try{
            // Lists every file and version that shares a blob; the number of rows returned can be
            // compared with that blob's REF_COUNT.
            l_stmt = p_dbcon.prepareStatement("SELECT FILE_ID, VERSION FROM XYF_FILE_VERSIONS " +
                                               "WHERE BLOB_ID = ?");
            
			l_stmt.setInt(1, p_blobID);
            l_rset = l_stmt.executeQuery();
            
            // As in getVersionIDs, the statement and result set remain open inside the returned
            // wrapper.
            return p_dbcon.getJDBCResultSet(l_stmt, l_rset);

        }catch(SQLException l_sqe){

            try{
                if(l_rset != null)
                    l_rset.close();
                if(l_stmt != null)
                    l_stmt.close();
            }catch(SQLException l_sqe2){}

            throw new InternalException("RevisionSql:569", l_sqe);
        }
    }


    /**
    update the value of blob_id in the file_versions table
    */
    public void setBlobID(JDBCConnection p_dbcon, int p_fileVersionID, int p_blobID) throws InternalException {

        PreparedStatement l_stmt = null;

        try{
            try{

            // The order is required: the first statement finds the old blob through the version
            // row before the second statement repoints that row to p_blobID. The third copies the
            // new blob's size into XYF_FILES only when this version is the file's HIGHEST_VERSION.
            // For example, repointing version 2 of a file whose highest version is 3 leaves
            // FILE_SIZE unchanged.
            l_stmt = p_dbcon.prepareStatement(
                "UPDATE XYF_BLOBS SET REF_COUNT = REF_COUNT - 1," +
                "         BLOB_STATE = CASE WHEN REF_COUNT = 1 THEN 'D' ELSE BLOB_STATE END," +
                "         DIGEST = CASE WHEN REF_COUNT = 1 THEN NULL ELSE DIGEST END " +
                " FROM XYF_FILE_VERSIONS XFV WHERE XFV.BLOB_ID = XYF_BLOBS.BLOB_ID "+
                " AND XFV.FILE_VERSION_ID = ?; " +
                "UPDATE XYF_FILE_VERSIONS  SET BLOB_ID = ? " +
                " WHERE FILE_VERSION_ID = ? ;"+
		        "UPDATE XYF_FILES SET FILE_SIZE = " +
                "  (SELECT BLOB_SIZE FROM XYF_BLOBS WHERE BLOB_ID = ?) " +
			    " FROM XYF_FILE_VERSIONS XFV " +
			    " WHERE XYF_FILES.FILE_ID = XFV.FILE_ID AND " +
			    " XYF_FILES.HIGHEST_VERSION = XFV.VERSION " +
			    " AND XFV.FILE_VERSION_ID = ?;");


            // Parameter 1 selects the version whose current blob is decremented; 2 and 3 repoint
            // that same row.
            l_stmt.setInt(1, p_fileVersionID);
            l_stmt.setInt(2, p_blobID);
            l_stmt.setInt(3, p_fileVersionID);
		    // Parameters 4 and 5 feed the size subquery and the join that limits the size change
		    // to the highest version.
		    l_stmt.setInt(4, p_blobID);
		    l_stmt.setInt(5, p_fileVersionID);
            
            l_stmt.execute();

            }finally{
                if(l_stmt != null){
                    l_stmt.close();
                    l_stmt = null;
                }
            }
        }catch(SQLException l_sqle){
            throw new InternalException("RevisionSql:600", l_sqle);
        }
    }



   /**
    * Creates a new revision for this file
    */
    public void createRevision(JDBCConnection p_dbcon, int p_fileID, int p_version, int p_revID, int p_creatingUser, 
                               int p_blobID, Timestamp p_creationDate)
        throws InternalException{

        PreparedStatement l_stmt = null;

        try{
            try{
            
            // Inserts a version row with a NULL comment. p_revID is stored as FILE_VERSION_ID, the
            // key that setComment, setCreationDate, setCreatedBy and setBlobID look up. This
            // statement does not touch XYF_BLOBS.
            l_stmt  = p_dbcon.prepareStatement("INSERT INTO XYF_FILE_VERSIONS " + 
						    "(FILE_ID, VERSION, FILE_VERSION_ID, CREATION_DATE, " +
						    "CREATED_BY, BLOB_ID, VER_COMMENT) " +
						    "VALUES (?,?,?,?,?,?, NULL)");

            // The seven bind positions follow the column list; the seventh column is the literal
            // NULL, so only six are bound.
            l_stmt.setInt(1, p_fileID);
            l_stmt.setInt(2, p_version);
            l_stmt.setInt(3, p_revID);
            l_stmt.setTimestamp(4, p_creationDate);
            l_stmt.setInt(5, p_creatingUser);
            l_stmt.setInt(6, p_blobID);
            /* no comment */
            
            l_stmt.execute();

            }finally{
                if(l_stmt != null){
                    l_stmt.close();
                    l_stmt = null;
                }

            }
        }catch(SQLException l_sqe){
            throw new InternalException("RevisionSql:20", l_sqe);
        }
    }


    /**
     * The static initializer passes the header string to ClassVersionCache.addClass once, when the
     * class is loaded.
     */
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/sql/RevisionSql.java,v 42.5 2004/10/26 19:37:48 devone Exp $");
}
