/*
 * Base for events reporting one updated string under an upgrade step; subclasses inherit fixed
 * severity IMPORTANT, type UPDATE_STRING and the string as sole parameter.
 */
package com.bridelin.storageServer.api.installer.events;

public abstract class UpdateEvent extends ProgressEvent {
	public UpdateEvent(String p_stringUpdated, String p_upgradeStepID) {
		super(p_upgradeStepID);
		m_stringUpdated = p_stringUpdated;
	}

	public int getSeverity() {
		return IMPORTANT;
	}

	public String getEventType() {
		return "UPDATE_STRING";
	}

	public String[] getParameters() {
		return new String[] {m_stringUpdated};
	}

	public String getUpdatedString() {
		return m_stringUpdated;
	}

	private String m_stringUpdated;
}
