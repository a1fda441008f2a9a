/*
 * Reports a table created during an upgrade step, with IMPORTANT severity and the type
 * CREATE_TABLE. The table name is the sole parameter and can also be read through getTableName.
 */
package com.bridelin.installer.events;

public class TableCreatedEvent extends com.bridelin.storageServer.api.installer.events.TableCreatedEvent
{
    private String m_tableName;

    public TableCreatedEvent (String p_tableName, String p_upgradeStepID)
    {
        super (p_tableName, p_upgradeStepID);
        m_tableName = p_tableName;
    }

    public int getSeverity()
    {
        return IMPORTANT;
    }

    public String getEventType()
    {
        return "CREATE_TABLE";
    }

    public String[] getParameters()
    {
        return new String[] { m_tableName };
    }

    public String getTableName()
    {
        return m_tableName;
    }
}
