/*
 * Reports one inserted row for an upgrade step, with fixed severity IMPORTANT and type INSERT_ROW.
 */
package com.bridelin.storageServer.api.installer.events;

public class RowInsertedEvent extends ProgressEvent {
	public RowInsertedEvent(String p_tableName, String p_rowDescription, String p_upgradeStepID) {
		super(p_upgradeStepID);
		m_tableName = p_tableName;
		m_rowDescription = p_rowDescription;
	}

	public int getSeverity() {
		return IMPORTANT;
	}

	public String getEventType() {
		return "INSERT_ROW";
	}

	public String[] getParameters() {
		// Joins table and row as "users/admin"; a null table name leaves only the row description.
		if (m_tableName != null)
			return new String[] {m_tableName + "/" + m_rowDescription};
		return new String[] {m_rowDescription};
	}

	private String m_tableName;
	private String m_rowDescription;
}
