package com.bridelin.storageServer.api.installer.events;

/**
 * A generic progress message containing a single string and associated with a
 * single upgrade step ID.
 *
 */
public class GenericMessageEvent extends ProgressEvent {
	/**
	 * Typical constructor.
	 *
	 * @param p_formattedMessage Progress message
	 * @param p_formattingStrings Array of strings to be used in message formatting (<code>null</code>
	 *	if no strings are needed)
	 * @param p_upgradeStepID Upgrade step ID with which the message is associated
	 * @param p_severity Message severity (typically, one of <code>IMPORTANT</code>,
	 *	<code>WARNING</code> or <code>MINOR</code>)
	 */
	public GenericMessageEvent(String p_formattedMessage, String[] p_formattingStrings, String p_upgradeStepID, int p_severity) {
		// The array is stored as passed, not copied, so later changes by the caller show up in
		// getParameters().
		super(p_upgradeStepID);
		m_message = p_formattedMessage;
		m_formattingStrings = p_formattingStrings;
		m_severity = p_severity;
	}

	/**
	 * Alternate constructor for which no formatting strings are needed.
	 *
	 * @param p_message Unformatted message
	 * @param p_upgradeStepID Upgrade step ID with which the message is associated
	 * @param p_severity Message severity (typically, one of <code>IMPORTANT</code>,
	 *	<code>WARNING</code> or <code>MINOR</code>)
	 */
	public GenericMessageEvent(String p_message, String p_upgradeStepID, int p_severity) {
		// Delegates with null formatting strings, so getParameters() returns null, not an empty
		// array.
		this(p_message, null, p_upgradeStepID, p_severity);
	}

	/**
	 * Method from ProgressEvent parent class.
	 */
	public int getSeverity() {
		return m_severity;
	}

	/**
	 * Method from ProgressEvent parent class.  Returns the message.
	 */
	public String getEventType() {
		// Unlike the fixed type codes of the other events, this returns the message text itself.
		return m_message;
	}

	/**
	 * Method from ProgressEvent parent class.
	 */
	public String[] getParameters() {
		return m_formattingStrings;
	}

	String	m_formattingStrings[];
	String	m_message;
	int	m_severity;
}
