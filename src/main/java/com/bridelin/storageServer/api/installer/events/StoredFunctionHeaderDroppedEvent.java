/*
 * Reports one dropped stored function header for an upgrade step, with fixed severity IMPORTANT,
 * type DROP_STORED_FUNCTION_HEADER and the function name as sole parameter.
 */
package com.bridelin.storageServer.api.installer.events;

public class StoredFunctionHeaderDroppedEvent extends ProgressEvent {
	public StoredFunctionHeaderDroppedEvent(String p_storedFunction, String p_upgradeStepID) {
		super(p_upgradeStepID);
		m_storedFunction = p_storedFunction;
	}

	public int getSeverity() {
		return IMPORTANT;
	}

	public String getEventType() {
		return "DROP_STORED_FUNCTION_HEADER";
	}

	public String[] getParameters() {
		return new String[] {m_storedFunction};
	}

	private String m_storedFunction;
}
