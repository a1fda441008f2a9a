/*
 * Reports that a stored function header was dropped during an upgrade step, with IMPORTANT
 * severity and the type DROP_STORED_FUNCTION_HEADER. The function name is its single parameter,
 * and there is no separate accessor for it.
 */
package com.bridelin.installer.events;

public class StoredFunctionHeaderDroppedEvent extends com.bridelin.storageServer.api.installer.events.StoredFunctionHeaderDroppedEvent
{
    private String m_storedFunction;

    public StoredFunctionHeaderDroppedEvent (String p_storedFunction, String p_upgradeStepID)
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
        return "DROP_STORED_FUNCTION_HEADER";
    }

    public String[] getParameters()
    {
        return new String[] { m_storedFunction };
    }
}
