/*
 * Adapts the parent 4.1-to-4.2 docstore upgrade to DB2, with every step reaching the database
 * through the UpgradeContext's statement and connections. Old tables and indexes are moved aside
 * with RENAME TABLE and RENAME INDEX. For XYF_CACHED_PRINCIPALS, the XYF_PERMISSIONS package body
 * script runs both before the rename and after the recreate. Data steps add a column, copy indexed
 * properties into the wider layout, and move bandwidth rows in committed batches. Small helpers
 * supply DB2 SQL fragments for row limits and typed bind markers.
 */
package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.installer.DatabaseInfoImpl;
import com.bridelin.installer.DocstoreInfoInternal;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.engine.DocstoreInstaller;
import com.bridelin.installer.engine.UpgradeContext;
import com.bridelin.installer.util.InstallerUtil;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DB2DocstoreUpgradeFrom41To42 extends DocstoreUpgradeFrom41To42
{
	public DB2DocstoreUpgradeFrom41To42(ProgressAnnouncer p_announcer)
	{
		super(p_announcer);
	}

	/**
	 * Renames XYF_NAMESPACES to the name InstallerUtil.truncateTableName builds from it and the
	 * fixed prefix V410_.
	 */
	public void stepRenameNamespaceTable(UpgradeContext p_context) throws Exception
	{
		String l_tableName = "XYF_NAMESPACES";
		p_context.getStatement().execute(new StringBuffer()
				.append("RENAME TABLE ").append(l_tableName)
				.append(" TO ").append(InstallerUtil.truncateTableName(l_tableName, "V410_")).toString());
	}

	public void stepAddShortString(UpgradeContext p_context) throws SQLException
	{
	    // Adds SHORT_STRING_VALUE as VARCHAR(900) to XYF_FILE_PROPERTIES; nothing is committed
	    // here.
	    String l_createSSUSql = "ALTER TABLE XYF_FILE_PROPERTIES ADD SHORT_STRING_VALUE VARCHAR(900)";
		p_context.getStatement().execute(l_createSSUSql);

	}

	public void stepRepopulateXYF_FIPTable2(UpgradeContext p_context) throws Exception
	{
		// Copies every row of V410_2_XYF_FILE_INDEXED_PROPS, carrying STRING1-3, LONG1-3 and
		// TIMESTAMP1-3 across and filling the fourth and fifth slot of each kind with NULL. Each
		// NULL is cast to its column's type so DB2 can type the select list.
		String l_sql = 
		"INSERT INTO XYF_FILE_INDEXED_PROPS " +			
		"(FILE_ID,VERSION_NUMBER,STRING1,STRING2,STRING3,STRING4,STRING5,LONG1,LONG2,LONG3,LONG4,LONG5,TIMESTAMP1,TIMESTAMP2,TIMESTAMP3,TIMESTAMP4,TIMESTAMP5) "+
	   "SELECT FILE_ID,VERSION_NUMBER,STRING1,STRING2,STRING3,CAST(NULL AS VARCHAR(900)),CAST(NULL AS VARCHAR(900)),LONG1,LONG2,LONG3,"+
	          "CAST(NULL AS BIGINT),CAST(NULL AS BIGINT),TIMESTAMP1,TIMESTAMP2,TIMESTAMP3,CAST(NULL AS TIMESTAMP),CAST(NULL AS TIMESTAMP) "+
	   "FROM V410_2_XYF_FILE_INDEXED_PROPS";

		StringBuffer l_sqlBuffer = new StringBuffer(l_sql);
		Statement l_stmt = p_context.getStatement();
		l_stmt.execute(l_sqlBuffer.toString());
	}


	protected void stepRenameTable(UpgradeContext p_context, SqlTable p_table, String p_versionPrefix)
		throws SQLException, NoValueException
	{
		// The script is found through the context's database info cast to DatabaseInfoImpl, whose
		// installer is cast to DocstoreInstaller; any other class there fails the cast.
		if(p_table.getName().equals("XYF_CACHED_PRINCIPALS"))
		{
			// Run the XYF_PERMISSIONS package body script before the rename
			String l_sql = (String)((DocstoreInstaller)((DatabaseInfoImpl)
					p_context.getDatabaseInfo()).getInstaller()).getCreateFilesPackageBodies().get("XYF_PERMISSIONS");
			p_context.getStatement().execute(l_sql);
		}
		String l_tableName = p_table.getName();
		p_context.getStatement().execute(new StringBuffer()
				.append("RENAME TABLE ").append(l_tableName)
				.append(" TO ").append(InstallerUtil.truncateTableName(l_tableName, p_versionPrefix)).toString());
	}


	protected void stepRecreateTable(UpgradeContext p_context, SqlTable p_table, int p_major, int p_minor, int p_revision)
		throws NoValueException, SQLException
	{
		// The parent rebuilds the table first, and only then does the XYF_PERMISSIONS package body
		// script run for XYF_CACHED_PRINCIPALS.
		super.stepRecreateTable(p_context, p_table, p_major, p_minor, p_revision);

		if(p_table.getName().equals("XYF_CACHED_PRINCIPALS"))
		{
			// Create the package bodies
			String l_sql = (String)((DocstoreInstaller)((DatabaseInfoImpl)
					p_context.getDatabaseInfo()).getInstaller()).getCreateFilesPackageBodies().get("XYF_PERMISSIONS");
			p_context.getStatement().execute(l_sql);
		}
	}

	/**
	 * A failed rename is not caught here, so the SQLException propagates to the caller.
	 */
	protected void stepRenameIndex(UpgradeContext p_context, SqlTable p_table, Index p_index, String p_versionPrefix)
		throws SQLException
	{
			String l_formerName = p_index.getName();
			p_context.getStatement().execute(new StringBuffer()
					.append("RENAME INDEX ").append(l_formerName)
					.append(" TO ").append(InstallerUtil.truncateIndexName(l_formerName, p_versionPrefix)).toString());
	}

    /**
     * Works in batches of 2000. Each batch reserves 2000 sequence values and re-reads the roots
     * not yet moved, and it returns once none are left. Each processed root is marked with
     * BANDWIDTH_QUOTA = -99 on the Bridelin connection. That mark is what lets the loop end; without
     * it the same roots would be fetched forever.
     */
    public void stepRepopulateBandwidthTable (UpgradeContext p_context)  throws SQLException, NoValueException
    {
        // Bounds both the sequence values requested per pass and the number of rows handled in one
        // pass.
        int l_noofSequenceNums = 2000;

		while (true)
		{
			// just roots and bandwidths to move.
            // ignore root entries that are done

			int l_firstSequenceNum = getNextSequenceValues(p_context,"xyf_bandwidth_usage",
               /*num per batch*/                           l_noofSequenceNums);

			String l_docstoreID = ((DocstoreInfoInternal)p_context.getDatabaseInfo()).getDocstoreId().getValue();
			ResultSet l_rootsAndBandwidths = getUnmovedRootBandwidths(p_context, l_docstoreID);
			// An empty result is the only normal way out of the outer loop.
			if (!l_rootsAndBandwidths.next()) {
				return;
			}
			Connection l_conn = p_context.getPrimaryDbConnection();
			Connection l_bridelinConn = p_context.getBridelinDbConnection();

			// Row i of a pass uses sequence value l_firstSequenceNum + i, e.g. with a first value
			// of 5000 the third row uses 5002. After 2000 rows the pass ends, and any roots left
			// come back from the next query.
			for (int i = 0; i < l_noofSequenceNums; i++)
			{
        long l_quota                 = l_rootsAndBandwidths.getLong(1);
        String l_rootDir             = l_rootsAndBandwidths.getString(2);
        int l_virtualServer          = l_rootsAndBandwidths.getInt(3);

        // Roots with a negative quota are not copied, but they still get the -99 mark below.
        if(l_quota >= 0)
        {
		      // copy bandwidth usage data into new table.

            BigDecimal l_id = getNextBandwidthID(1,l_firstSequenceNum + i);

				    String l_insertSql =
				         "INSERT INTO XYF_BANDWIDTH_USAGE ( DIRECTORY, DIRECTORY_VIRTUAL_SERVER, PERIOD_START, BYTES_THIS_PERIOD, "
                  + "TOTAL_START, BYTES_TOTAL, BANDWIDTH_QUOTA, BANDWIDTH_ID )  "
				          + "SELECT CAST(? AS VARCHAR(900)), CAST (? AS INT),  PERIOD_START, BYTES_THIS_PERIOD, TOTAL_START, BYTES_TOTAL,  "
				          + "CAST(? AS BIGINT), CAST(? AS NUMERIC(20,10))  "
				          + "FROM V410_XYF_BANDWIDTH_USAGE  WHERE ROOT_DIRECTORY = ? AND ROOT_DIRECTORY_VIRTUAL_SERVER = ?";
				    // Inserts one row for each matching V410_XYF_BANDWIDTH_USAGE row of this root,
				    // keeping its period and byte columns and adding the root's quota and the new
				    // id; root name and server are bound twice, as values and in the WHERE.
				    PreparedStatement l_stmt1 = p_context.getPreparedStatement(l_conn, l_insertSql);
				    l_stmt1.setString(1, l_rootDir );
				    l_stmt1.setInt(2, l_virtualServer);
				    l_stmt1.setLong(3,l_quota);
            l_stmt1.setBigDecimal(4, l_id);
				    l_stmt1.setString(5,l_rootDir );
				    l_stmt1.setInt(6, l_virtualServer);

				    l_stmt1.execute();
        }

		      // write to the XY_ROOT_DIRECTORIES entry saying we're done so we don't pick this up again in a subsequent batch.

				String l_doneSql =
				   "UPDATE XY_ROOT_DIRECTORIES  " +
				   "SET BANDWIDTH_QUOTA = -99  " +
				   "WHERE ROOT_DIRECTORY_NAME = ? AND  " +
				   "ROOT_DIRECTORY_VIRTUAL_SERVER = ?";
				    // The done mark goes through the Bridelin connection while the insert uses the
				    // primary connection, so the two are committed separately.
				    PreparedStatement l_stmt2 = p_context.getPreparedStatement(l_bridelinConn, l_doneSql);
				    l_stmt2.setString(1, l_rootDir );
				    l_stmt2.setInt(2, l_virtualServer);

				    l_stmt2.execute();

				    // on to the next one
              
				    if (!l_rootsAndBandwidths.next()){
                  break;
				  }
      }        
				
			// Both connections commit once per pass, Bridelin first, so a pass's marks and copies
			// become permanent at the end of the pass rather than per row.
			l_bridelinConn.commit(); // commit this batch
      l_conn.commit();
		}
    }


  // DB2 limits the rows with FETCH FIRST.
  protected String getSelectDistinctWithLimit(String p_column, String p_table, String p_where, int p_limit)
  {
      // A null where clause becomes empty, so the query has no filter.
      if(p_where ==null)
          p_where = "";

        // Any limit of 1 or less, including 0, gives FETCH FIRST 1 ROW ONLY; for example ("ID",
        // "T", null, 3) yields SELECT DISTINCT(ID) FROM T followed by FETCH FIRST 3 ROWS ONLY.
        String l_fetchFirst = " FETCH FIRST 1 ROW ONLY " ;

        if(p_limit >1)
            l_fetchFirst = " FETCH FIRST " + p_limit + " ROWS ONLY ";

        return "SELECT DISTINCT(" + p_column + ") FROM " + p_table +

      " " +  p_where + l_fetchFirst ;
  }


		/**
		 * Adding zero turns the bind marker into a numeric expression, which gives it a type where
		 * it appears in a select list.
		 */
		protected String getIntBindInSelect()
		{
			return "?+0";
		}

    /**
     * Concatenating an empty string gives the bind marker a character type in the same way.
     */
    protected String getStringBindInSelect()
		{
			return "?||''";
		}

    /**
     * Registers this class's header string with ClassVersionCache when the class loads.
     */
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/installer/upgrades/DB2DocstoreUpgradeFrom41To42.java,v 1.19 2004/09/15 20:31:13 dev2 Exp $");
}
