package com.bridelin.common.dbAbstract;

/**
 * Describes one index for a table version. Clustering defaults to false, and include columns
 * default to null unless a constructor sets them.
 */
public class Index {

	/** Uniqueness modes for an index */
	public static final Uniqueness UNIQUE = Uniqueness.UNIQUE;
	public static final Uniqueness NOT_UNIQUE = Uniqueness.NOT_UNIQUE;

	public static final boolean CLUSTERED = true;
	public static final boolean NON_CLUSTERED = false;

	/**
	 * Creates an index in the given versions of the table on the given columns, cannot reference long string columns
	 */
	public Index(Column[] p_columnArray, Uniqueness p_unique, DbVersion p_version) {
		m_version = p_version;
		m_columnArray = p_columnArray;
		// Compared by reference, so any Uniqueness other than the UNIQUE constant makes a
		// non-unique index.
		m_unique = (p_unique == UNIQUE);
		checkValidIndexColumns();
	}

	public Index(Column p_column1, Column p_column2, Column p_column3, Uniqueness p_unique, DbVersion p_version) {
		this(new Column[]{p_column1, p_column2, p_column3}, p_unique, p_version);
	}

	public Index(Column p_column1, Column p_column2, Uniqueness p_unique, DbVersion p_version) {
		this(new Column[]{p_column1, p_column2}, p_unique, p_version);
	}

	public Index(Column p_column, Uniqueness p_unique, DbVersion p_version) {
		this(new Column[]{p_column}, p_unique, p_version);
	}

	/**
	 * Creates a unique or non-unique index that contains other "include" columns that don't participate in the index 
	 */
	public Index(Column[] p_columnArray, IndexIncludeColumns p_includeColumns, Uniqueness p_unique, DbVersion p_version) {
		this(p_columnArray, p_unique, p_version);
		// Set after the column check in the chained constructor, so include columns never go
		// through that check.
		m_includeColumns = p_includeColumns;
	}

	/**
	 * Creates a clustered or non-clustered index
	 */
	public Index(Column p_column, Uniqueness p_unique, boolean p_clustered, DbVersion p_version) {
		this(new Column[]{p_column}, p_unique, p_version);
		m_clustered = p_clustered;
	}

	public Index(Column[] p_columnArray, Uniqueness p_unique, boolean p_clustered, DbVersion p_version) {
		this(p_columnArray, p_unique, p_version);
		m_clustered = p_clustered;
	}

	/**
	 * Returns the columns that participate in the index
	 */
	public Column[] getColumns() {
		// Returns the stored array itself, so changes made by the caller change this index's
		// columns.
		return m_columnArray;
	}

	/**
	 * Returns a list of the column names
	 */
	public String getColumnList() {
		Column[] l_versionColumns = getColumns();
		String[] l_names = new String[l_versionColumns.length];
		for (int i=0;i<l_versionColumns.length;i++) {
			l_names[i] = l_versionColumns[i].getName();
		}
		// Names keep column order, joined with ", ", for example "A, B".
		return com.bridelin.common.StringUtil.stringArrayToString(l_names, ", ");
	}

	/**
	 * Gets the name of the index
	 */
	public String getName() {
		return m_name;
	}

	/**
	 * Sets the index name, which must be short enough for DB2
	 */
	public void setName(String p_name) {
		// The limit is 18 characters: a 19-character name throws an Error, and a null name throws
		// NullPointerException.
		m_name = p_name;
		if (m_name.length() > MAX_DB2_INDEX_NAME_LENGTH) {
			throw new Error("Index:78" +
					"  " +
					"Index name "+m_name+" is too long for DB2");
		}
	}

	public boolean isUnique() {
		return m_unique;
	}

	public boolean isClustered() {
		return m_clustered;
	}

	public IndexIncludeColumns getIncludeColumns() {
		return m_includeColumns;
	}

	public DbVersion getVersion() {
		return m_version;
	}

	/**
	 * Rejects any LongStringColumn among the indexed columns by throwing an Error, so no Index can
	 * be built over one. Null elements pass, and include columns are not checked here.
	 */
	private void checkValidIndexColumns() {
		for (int i=0;i<m_columnArray.length;i++) {
			if (m_columnArray[i] instanceof LongStringColumn) {
				throw new Error("Index:99" +
						"  " +
						"DB2 cannot index columns as long as a long string column");
			}
		}
	}		

	private String m_name;
	private boolean m_unique = true;
	private Column[] m_columnArray;
	private IndexIncludeColumns m_includeColumns;
	private DbVersion m_version;
	private boolean m_clustered = false;

	private static final int MAX_DB2_INDEX_NAME_LENGTH = 18;

	private static final String RCSVersion = com.bridelin.common.api.ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/dbAbstract/Index.java,v 42.6 2005/04/12 20:48:45 dev02 Exp $");

}
