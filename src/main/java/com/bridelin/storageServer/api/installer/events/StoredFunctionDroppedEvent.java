package com.bridelin.storageServer.api.installer.events;

/**
 * Reports one dropped stored function, with the fixed severity IMPORTANT and a single parameter.
 */
public class StoredFunctionDroppedEvent extends ProgressEvent {
	public StoredFunctionDroppedEvent(String p_storedFunction, String p_upgradeStepID) {
		super(p_upgradeStepID);
		m_storedFunction = p_storedFunction;
	}

	public int getSeverity() {
		return IMPORTANT;
	}

	public String getEventType() {
		return "DROP_STORED_FUNCTION";
	}

	public String[] getParameters() {
		return new String[] {m_storedFunction};
	}

	private String m_storedFunction;
}
