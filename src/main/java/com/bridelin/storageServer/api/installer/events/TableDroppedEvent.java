package com.bridelin.storageServer.api.installer.events;

/**
 * Reports one dropped table, with the fixed severity IMPORTANT and the table name as its only parameter.
 */
public class TableDroppedEvent extends ProgressEvent {
	public TableDroppedEvent(String p_tableName, String p_upgradeStepID) {
		super(p_upgradeStepID);
		m_tableName = p_tableName;
	}

	public int getSeverity() {
		return IMPORTANT;
	}

	public String getEventType() {
		return "DROP_TABLE";
	}

	public String[] getParameters() {
		return new String[] {m_tableName};
	}

	public String getTableName() {
		return m_tableName;
	}

	private String m_tableName;
}
