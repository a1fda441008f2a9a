/*
 * Reports a row inserted during an upgrade step, with IMPORTANT severity and the type INSERT_ROW.
 * It keeps the table name and a row description for its parameters.
 */
package com.bridelin.installer.events;

public class RowInsertedEvent extends com.bridelin.storageServer.api.installer.events.RowInsertedEvent
{
    private String m_tableName;
    private String m_rowDescription;

    public RowInsertedEvent (String p_tableName, String p_rowDescription, String p_upgradeStepID)
    {
        super (p_tableName, p_rowDescription, p_upgradeStepID);
        m_tableName = p_tableName;
        m_rowDescription = p_rowDescription;
    }

    public int getSeverity()
    {
        return IMPORTANT;
    }

    public String getEventType()
    {
        return "INSERT_ROW";
    }

    /**
     * Exactly one parameter is returned in either case. Table XY_TIMEZONES with description GMT
     * gives "XY_TIMEZONES/GMT", and a null table gives just "GMT".
     */
    public String[] getParameters()
    {
        // The table name is optional; when present it prefixes the row description
        if (m_tableName!=null)
            return new String[] { new StringBuffer().append(m_tableName).append("/").append(m_rowDescription).toString() };
        else
            return new String[] { m_rowDescription };
    }
}
