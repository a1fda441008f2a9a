/*
 * Carries an installer message whose text also serves as its event type, with optional
 * substitution strings and a severity chosen by the caller. Both constructors hand everything to
 * the storage-server API superclass and also keep local copies, which the getters return.
 */
package com.bridelin.installer.events;

/**
 * Generic installer message with optional formatting parameters
 */
public class GenericMessageEvent extends com.bridelin.storageServer.api.installer.events.GenericMessageEvent
{
    private String m_message;
    private String[] m_formattingStrings;
    private int m_severity;

    public GenericMessageEvent (String p_formattedMessage, String[] p_formattingStrings, String p_upgradeStepID, int p_severity)
    {
        super (p_formattedMessage, p_formattingStrings, p_upgradeStepID, p_severity);
        m_message = p_formattedMessage;
        m_formattingStrings = p_formattingStrings;
        m_severity = p_severity;

    }

    /**
     * This form has no formatting parameters, so getParameters returns null rather than an empty
     * array.
     */
    public GenericMessageEvent (String p_message, String p_upgradeStepID, int p_severity)
    {
        this (p_message, null, p_upgradeStepID, p_severity);
    }

    public int getSeverity()
    {
        return m_severity;
    }

    public String getEventType()
    {
        return m_message;
    }

    public String[] getParameters()
    {
        return m_formattingStrings;
    }
}
