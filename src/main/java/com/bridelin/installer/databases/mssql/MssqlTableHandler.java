/*
 * Turns abstract table, index and column definitions into SQL Server CREATE statements. The
 * filegroup names given to the constructor become ON clauses: the table filegroup on CREATE TABLE
 * and the index filegroup on nonclustered indexes. Strings marked UTF-8 become NVARCHAR with a
 * smaller default length than plain VARCHAR.
 */
package com.bridelin.installer.databases.mssql;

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
 * Builds SQL Server DDL text. Tables and indexes go onto the given filegroups; UTF-8 strings are
 * national-character columns and clustered indexes are created as such.
 */
public class MssqlTableHandler extends TableHandler
{
	private String m_tableFilegroup;
	private String m_indexFilegroup;

	public MssqlTableHandler(String p_tableFilegroup, String p_indexFilegroup)
	{
		m_tableFilegroup = p_tableFilegroup;
		m_indexFilegroup = p_indexFilegroup;
	}

	public String getCreateIndexStatement(Index p_index, SqlTable p_table)
	{
		StringBuffer l_statement = new StringBuffer("CREATE");
		if (p_index.isUnique())
			l_statement.append(" UNIQUE");
		// Every index states CLUSTERED or NONCLUSTERED explicitly, so the server's default choice
		// never applies.
		l_statement.append(p_index.isClustered() ? " CLUSTERED" : " NONCLUSTERED");
		l_statement.append(" INDEX ").append(p_index.getName()).append(" ON ").append(p_table.getName());
		l_statement.append(" (").append(p_index.getColumnList()).append(")");
		if (!p_index.isClustered() && m_indexFilegroup != null && m_indexFilegroup.length() > 0)
			l_statement.append(" ON ").append(m_indexFilegroup);
		return l_statement.toString();
	}

	public String getColumnTypeString(Column p_type)
	{
		if (p_type instanceof StringColumn)
		{
			StringColumn l_column = (StringColumn) p_type;
			// Unsized (negative) columns get NVARCHAR(2000) when UTF-8 and VARCHAR(4000)
			// otherwise. An explicit size such as 100 is used as given in both cases.
			if (l_column.isUTF8())
				return "NVARCHAR(" + (l_column.getSize() < 0 ? 2000 : l_column.getSize()) + ")";
			return "VARCHAR(" + (l_column.getSize() < 0 ? 4000 : l_column.getSize()) + ")";
		}
		else if (p_type instanceof IntColumn)
			return "INT";
		else if (p_type instanceof BigIntColumn)
			return "BIGINT";
		else if (p_type instanceof TimestampColumn)
			return "DATETIME";
		else if (p_type instanceof RawColumn)
			return "VARBINARY(" + ((RawColumn) p_type).getSize() + ")";
		else if (p_type instanceof DataColumn)
			return "IMAGE";
		else if (p_type instanceof BlobColumn)
			return "IMAGE";
		else if (p_type instanceof DecimalColumn)
			return "NUMERIC(20,10)";
		// Any column class not handled above stops DDL generation with an unchecked exception.
		throw new IllegalArgumentException("MssqlTableHandler: Unknown Column Type encountered " + p_type.getName());
	}

	protected String getCreateStatement(SqlTable p_table, String p_columnList)
	{
		StringBuffer l_statement = new StringBuffer("CREATE TABLE ");
		l_statement.append(p_table.getName()).append(" ").append(p_columnList);
		// A null or empty table filegroup adds no ON clause, and the table goes to the database's
		// default filegroup.
		if (m_tableFilegroup != null && m_tableFilegroup.length() > 0)
			l_statement.append(" ON ").append(m_tableFilegroup);
		return l_statement.toString();
	}
}
