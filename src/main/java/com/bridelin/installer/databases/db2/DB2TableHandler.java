/*
 * Turns abstract table, index and column definitions into DB2 CREATE statements. Each column class
 * maps to one DB2 type, and unsized strings get a default length. The tablespace names given to
 * the constructor decide whether CREATE TABLE gets IN and INDEX IN clauses. Index statements carry
 * no placement clause of their own.
 */
package com.bridelin.installer.databases.db2;

import com.bridelin.common.dbAbstract.BigIntColumn;
import com.bridelin.common.dbAbstract.BlobColumn;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DataColumn;
import com.bridelin.common.dbAbstract.DecimalColumn;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.RawColumn;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.StringColumn;
import com.bridelin.common.dbAbstract.TimestampColumn;
import com.bridelin.installer.databases.TableHandler;

/**
 * Builds DB2 DDL text. Tables go into the table tablespace with their indexes in the index
 * tablespace; the database is expected to use a Unicode code set.
 */
public class DB2TableHandler extends TableHandler
{
	private String m_tableTablespace;
	private String m_indexTablespace;

	public DB2TableHandler(String p_tableTablespace, String p_indexTablespace)
	{
		m_tableTablespace = p_tableTablespace;
		m_indexTablespace = p_indexTablespace;
	}

	public String getCreateIndexStatement(Index p_index, SqlTable p_table)
	{
		StringBuffer l_statement = new StringBuffer("CREATE");
		if (p_index.isUnique())
			l_statement.append(" UNIQUE");
		l_statement.append(" INDEX ").append(p_index.getName()).append(" ON ").append(p_table.getName());
		l_statement.append(" (").append(p_index.getColumnList()).append(")");
		// CLUSTER makes this the table's clustering index. For example, a unique clustered index X
		// on table T over column A yields CREATE UNIQUE INDEX X ON T (A) CLUSTER.
		if (p_index.isClustered())
			l_statement.append(" CLUSTER");
		return l_statement.toString();
	}

	public String getColumnTypeString(Column p_type)
	{
		if (p_type instanceof StringColumn)
		{
			int l_size = ((StringColumn) p_type).getSize();
			// A negative size means the column is unsized and becomes VARCHAR(900). A size of 255
			// gives VARCHAR(255).
			return "VARCHAR(" + (l_size < 0 ? 900 : l_size) + ")";
		}
		else if (p_type instanceof IntColumn)
			return "INTEGER";
		else if (p_type instanceof BigIntColumn)
			return "BIGINT";
		else if (p_type instanceof TimestampColumn)
			return "TIMESTAMP";
		else if (p_type instanceof RawColumn)
			return "VARCHAR(" + ((RawColumn) p_type).getSize() + ") FOR BIT DATA";
		else if (p_type instanceof DataColumn)
			return "BLOB(2G)";
		else if (p_type instanceof BlobColumn)
			return "BLOB(2G)";
		else if (p_type instanceof DecimalColumn)
			return "NUMERIC(20,10)";
		// Any column class not handled above stops DDL generation with an unchecked exception.
		throw new IllegalArgumentException("DB2TableHandler: Unknown Column Type encountered " + p_type.getName());
	}

	protected String getCreateStatement(SqlTable p_table, String p_columnList)
	{
		StringBuffer l_statement = new StringBuffer("CREATE TABLE ");
		l_statement.append(p_table.getName()).append(" ").append(p_columnList);
		// An empty or null table tablespace counts as unset. INDEX IN is appended only after an IN
		// clause, so an index tablespace alone is ignored. For example, TS1 and IX1 give CREATE
		// TABLE T <columns> IN TS1 INDEX IN IX1.
		if (m_tableTablespace != null && m_tableTablespace.length() > 0)
		{
			l_statement.append(" IN ").append(m_tableTablespace);
			if (m_indexTablespace != null && m_indexTablespace.length() > 0)
				l_statement.append(" INDEX IN ").append(m_indexTablespace);
		}
		return l_statement.toString();
	}
}
