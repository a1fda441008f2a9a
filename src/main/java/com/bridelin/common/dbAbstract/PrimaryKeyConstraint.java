/*
 * Holds a primary key's name and hands column questions to the wrapped Index, including the list
 * of names joined with ", ". The constructor does not check that the Index is unique.
 */
package com.bridelin.common.dbAbstract;

public class PrimaryKeyConstraint {

	public PrimaryKeyConstraint(Index p_uniqueIndex) {
		m_uniqueIndex = p_uniqueIndex;
	}

	public Column[] getColumns() {
		return m_uniqueIndex.getColumns();
	}

	public String getColumnList() {
		return m_uniqueIndex.getColumnList();
	}

	public Index getUniqueIndex() {
		return m_uniqueIndex;
	}

	/**
	 * Returns null until setName is called.
	 */
	public String getName() {
		return m_name;
	}

	public void setName(String p_name) {
		m_name = p_name;
	}

	private String m_name;
	private Index m_uniqueIndex;

	private static final String RCSVersion = com.bridelin.common.api.ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/dbAbstract/PrimaryKeyConstraint.java,v 42.0 2003/12/05 01:58:15 dev04 Exp $");
}
