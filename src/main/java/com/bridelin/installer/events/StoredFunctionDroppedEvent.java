/*
 * Reports that a stored function was dropped during an upgrade step, with IMPORTANT severity and
 * the type DROP_STORED_FUNCTION. The function name is its only parameter.
 */
package com.bridelin.installer.events;

public class StoredFunctionDroppedEvent extends com.bridelin.storageServer.api.installer.events.StoredFunctionDroppedEvent
{
    private String m_storedFunction;

    public StoredFunctionDroppedEvent (String p_storedFunction, String p_upgradeStepID)
    {
        super (p_storedFunction, p_upgradeStepID);
        m_storedFunction = p_storedFunction;
    }

    public int getSeverity()
    {
        return IMPORTANT;
    }

    public String getEventType()
    {
        return "DROP_STORED_FUNCTION";
    }

    public String[] getParameters()
    {
        return new String[] { m_storedFunction };
    }
}
