/*
 * Reports a database update described by one string during an upgrade step, with IMPORTANT
 * severity and the type UPDATE_STRING. That string is the only parameter and is also returned by
 * getUpdatedString.
 */
package com.bridelin.installer.events;

/**
 * Message for updating the database
 */
public class UpdateEvent extends com.bridelin.storageServer.api.installer.events.UpdateEvent
{
    private String m_stringUpdated;

    public UpdateEvent (String p_stringUpdated, String p_upgradeStepID)
    {
        super (p_stringUpdated, p_upgradeStepID);
        m_stringUpdated = p_stringUpdated;
    }

    public int getSeverity()
    {
        return IMPORTANT;
    }

    public String getEventType()
    {
        return "UPDATE_STRING";
    }

    public String[] getParameters()
    {
        return new String[] { m_stringUpdated };
    }

    public String getUpdatedString()
    {
        return m_stringUpdated;
    }
}
