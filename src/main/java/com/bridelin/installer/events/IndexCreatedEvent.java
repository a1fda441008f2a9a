/*
 * Reports that an index was created on a table during an upgrade step, with IMPORTANT severity and
 * the fixed type CREATE_INDEX. The table and index names go to the superclass and are also kept
 * locally.
 */
package com.bridelin.installer.events;

/**
 * Message for creating a database index
 */
public class IndexCreatedEvent extends com.bridelin.storageServer.api.installer.events.IndexCreatedEvent
{
    private String m_tableName;
    private String m_indexName;

    public IndexCreatedEvent (String p_tableName, String p_indexName, String p_upgradeStepID)
    {
        super (p_tableName, p_indexName, p_upgradeStepID);
        m_tableName = p_tableName;
        m_indexName = p_indexName;
    }

    public int getSeverity()
    {
        return IMPORTANT;
    }

    public String getEventType()
    {
        return "CREATE_INDEX";
    }

    public String[] getParameters()
    {
        // Table name comes first, then index name, in a new array built on each call.
        return new String[] { m_tableName, m_indexName };
    }

    public String getTableName()
    {
        return m_tableName;
    }

    public String getIndexName()
    {
        return m_indexName;
    }
}
