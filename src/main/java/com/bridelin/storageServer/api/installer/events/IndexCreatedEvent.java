package com.bridelin.storageServer.api.installer.events;

/**
 * Reports one created index, with the fixed severity IMPORTANT and the type code CREATE_INDEX.
 */
public class IndexCreatedEvent extends ProgressEvent {
	public IndexCreatedEvent(String p_tableName, String p_indexName, String p_upgradeStepID) {
		super(p_upgradeStepID);
		m_tableName = p_tableName;
		m_indexName = p_indexName;
	}

	public int getSeverity() {
		return IMPORTANT;
	}

	public String getEventType() {
		return "CREATE_INDEX";
	}

	public String[] getParameters() {
		// Table name comes first, then index name, in a new array on each call.
		return new String[] {m_tableName, m_indexName};
	}

	public String getTableName() {
		return m_tableName;
	}

	public String getIndexName() {
		return m_indexName;
	}

	private String m_tableName;
	private String m_indexName;
}
