package com.bridelin.common.dbAbstract;

/**
 * An index with include columns contains columns other than those used in the index.
 * The other columns are just along for the ride, so to speak.
 */
public class IndexIncludeColumns {

	public IndexIncludeColumns(Column p_column) {
		m_columnArray = new Column[] {p_column};
	}

	public IndexIncludeColumns(Column[] p_columnArray) {
		m_columnArray = p_columnArray;
	}

	/**
	 * Builds the comma delimited column list for the Index
	 */
	public String getColumnList() {
		String[] l_names = new String[m_columnArray.length];
		for (int i=0; i<m_columnArray.length; i++) {
			l_names[i] = m_columnArray[i].getName();
		}
		// Keeps array order, joined with ", ".
		return com.bridelin.common.StringUtil.stringArrayToString(l_names, ", ");
	}

	private Column[] m_columnArray;

	private static final String RCSVersion = com.bridelin.common.api.ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/dbAbstract/IndexIncludeColumns.java,v 42.3 2004/07/01 18:15:59 dev03 Exp $");

}
