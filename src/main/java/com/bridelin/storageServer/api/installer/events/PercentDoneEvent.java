/*
 * Reports installer progress as a percentage with no upgrade step ID, fixed severity IMPORTANT and
 * type PERCENT_DONE.
 */
package com.bridelin.storageServer.api.installer.events;

public class PercentDoneEvent extends ProgressEvent {
	public PercentDoneEvent(int p_percentDone) {
		super(null);
		m_percentDone = p_percentDone;
	}

	public int getSeverity() {
		return IMPORTANT;
	}

	public String getEventType() {
		return "PERCENT_DONE";
	}

	public String[] getParameters() {
		// 42 is passed as the single parameter "42".
		return new String[] {Integer.toString(m_percentDone)};
	}

	public int getPercentDone() {
		return m_percentDone;
	}

	private int m_percentDone;
}
