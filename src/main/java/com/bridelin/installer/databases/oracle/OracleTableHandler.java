/*
 * Turns the abstract table, column and index descriptions into Oracle DDL strings.
 * getColumnTypeString maps each Column subclass to an Oracle type, getCreateStatement wraps a
 * ready column list in CREATE TABLE with optional tablespace and LOB storage clauses, and
 * getCreateIndexStatement builds CREATE [UNIQUE] INDEX. The three tablespace names given to the
 * constructor are the only state, and all statements built by one handler share them. A null or
 * empty name leaves its clause out.
 */
package com.bridelin.installer.databases.oracle;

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
 * Builds Oracle DDL text. Tables and indexes go into the given tablespaces; tables with a BLOB
 * column keep their LOB data in the BLOB tablespace when one is given. UTF-8 strings are
 * national-character columns.
 */
public class OracleTableHandler extends TableHandler
{
	/**
	 * Tablespace names; each is checked for null and for length zero before use, so either value
	 * suppresses its TABLESPACE or LOB STORE clause.
	 */
	private String m_tableTablespace;
	private String m_indexTablespace;
	private String m_blobTablespace;

	public OracleTableHandler(String p_tableTablespace, String p_indexTablespace, String p_blobTablespace)
	{
		m_tableTablespace = p_tableTablespace;
		m_indexTablespace = p_indexTablespace;
		m_blobTablespace = p_blobTablespace;
	}

	/**
	 * Example: a unique index I1 on table T with column list "A,B" and index tablespace IDX gives
	 * "CREATE UNIQUE INDEX I1 ON T (A,B) TABLESPACE IDX"; without a tablespace the statement ends
	 * at the closing parenthesis.
	 */
	public String getCreateIndexStatement(Index p_index, SqlTable p_table)
	{
		StringBuffer l_statement = new StringBuffer("CREATE");
		if (p_index.isUnique())
			l_statement.append(" UNIQUE");
		l_statement.append(" INDEX ").append(p_index.getName()).append(" ON ").append(p_table.getName());
		l_statement.append(" (").append(p_index.getColumnList()).append(")");
		if (m_indexTablespace != null && m_indexTablespace.length() > 0)
			l_statement.append(" TABLESPACE ").append(m_indexTablespace);
		return l_statement.toString();
	}

	/**
	 * The instanceof tests run in order and the first match wins; only string and raw columns
	 * carry a size into the type text.
	 */
	public String getColumnTypeString(Column p_type)
	{
		if (p_type instanceof StringColumn)
		{
			StringColumn l_column = (StringColumn) p_type;
			// A negative size means no size was set, so a default length is used: a UTF-8 column
			// of size -1 becomes NVARCHAR2(2000), a plain one VARCHAR2(4000); a size of 100 gives
			// NVARCHAR2(100) or VARCHAR2(100).
			if (l_column.isUTF8())
				return "NVARCHAR2(" + (l_column.getSize() < 0 ? 2000 : l_column.getSize()) + ")";
			return "VARCHAR2(" + (l_column.getSize() < 0 ? 4000 : l_column.getSize()) + ")";
		}
		else if (p_type instanceof IntColumn)
			return "NUMBER(10)";
		else if (p_type instanceof BigIntColumn)
			return "NUMBER(19)";
		else if (p_type instanceof TimestampColumn)
			return "DATE";
		else if (p_type instanceof RawColumn)
			return "RAW(" + ((RawColumn) p_type).getSize() + ")";
		else if (p_type instanceof DataColumn)
			return "BLOB";
		else if (p_type instanceof BlobColumn)
			return "BLOB";
		else if (p_type instanceof DecimalColumn)
			return "NUMBER";
		// Any other Column subclass is rejected here, naming the column in the message.
		throw new IllegalArgumentException("OracleTableHandler: Unknown Column Type encountered " + p_type.getName());
	}

	/**
	 * The column list is appended after the table name as given, with no parentheses added, so it
	 * must carry its own.
	 */
	protected String getCreateStatement(SqlTable p_table, String p_columnList)
	{
		StringBuffer l_statement = new StringBuffer("CREATE TABLE ");
		l_statement.append(p_table.getName()).append(" ").append(p_columnList);
		if (m_tableTablespace != null && m_tableTablespace.length() > 0)
			l_statement.append(" TABLESPACE ").append(m_tableTablespace);
		// With a BLOB tablespace, each BLOB or data column gets its own clause after the table
		// tablespace, e.g. table T in TS with a BLOB column DOC and blob tablespace LOBS gives
		// "CREATE TABLE T (...) TABLESPACE TS LOB (DOC) STORE AS (TABLESPACE LOBS)".
		if (m_blobTablespace != null && m_blobTablespace.length() > 0)
		{
			Column[] l_columns = p_table.getColumns();
			for (int i = 0; i < l_columns.length; i++)
				if (l_columns[i] instanceof BlobColumn || l_columns[i] instanceof DataColumn)
					l_statement.append(" LOB (").append(l_columns[i].getName()).append(") STORE AS (TABLESPACE ")
						.append(m_blobTablespace).append(")");
		}
		return l_statement.toString();
	}
}
