package com.bridelin.storageServer.api.installer.events;

/**
 * Reports one created table, with the fixed severity IMPORTANT and the table name as its only parameter.
 */
public class TableCreatedEvent extends ProgressEvent {
	public TableCreatedEvent(String p_tableName, String p_upgradeStepID) {
		super(p_upgradeStepID);
		m_tableName = p_tableName;
	}

	public int getSeverity() {
		return IMPORTANT;
	}

	public String getEventType() {
		return "CREATE_TABLE";
	}

	public String[] getParameters() {
		return new String[] {m_tableName};
	}

	public String getTableName() {
		return m_tableName;
	}

	private String m_tableName;
}
