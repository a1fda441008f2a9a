package com.bridelin.storageServer.api.installer.events;

/**
 * An event about an ongoing installer or upgrade operation, optionally tied to an upgrade step.
 * Events of severity MINOR only go to the install log.
 */
public abstract class ProgressEvent {
	public static final int MINOR = 0;
	public static final int IMPORTANT = 1;
	public static final int WARNING = 2;

	protected ProgressEvent(String p_upgradeStepID) {
		m_upgradeStepID = p_upgradeStepID;
	}

	public String getUpgradeStepID() {
		return m_upgradeStepID;
	}

	public abstract int getSeverity();

	public abstract String getEventType();

	public abstract String[] getParameters();

	private String m_upgradeStepID;
}
