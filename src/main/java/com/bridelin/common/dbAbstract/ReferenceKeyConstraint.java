/*
 * Links one column to a column of another SqlTable, with an optional name; the getters return
 * names, not the Column or table objects.
 */
package com.bridelin.common.dbAbstract;

public class ReferenceKeyConstraint {

	/**
	 * Arguments are stored without checks; a null here fails only later, as a NullPointerException
	 * in the matching getter.
	 */
	public ReferenceKeyConstraint(Column p_constrainedColumn, SqlTable p_referencedTable, Column p_referencedColumn) {
		m_constrainedColumn = p_constrainedColumn;
		m_referencedTable = p_referencedTable;
		m_referencedColumn = p_referencedColumn;
	}

	/**
	 * The name is read on each call, so the result is whatever the Column reports at that moment.
	 */
	public String getConstrainedColumn() {
		return m_constrainedColumn.getName();
	}

	public String getReferencedColumn() {
		return m_referencedColumn.getName();
	}

	public String getReferencedTable() {
		return m_referencedTable.getName();
	}

	public String getName() {
		return m_name;
	}

	public void setName(String p_name) {
		m_name = p_name;
	}

	private String m_name;
	private Column m_constrainedColumn; // Column that has the referencekey restraint
	private SqlTable m_referencedTable; // Table and column restraint enforced against
	private Column m_referencedColumn;

	private static final String RCSVersion = com.bridelin.common.api.ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/dbAbstract/ReferenceKeyConstraint.java,v 42.0 2003/12/05 01:58:15 dev04 Exp $");
}
