package com.bridelin.common;

import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.common.sql.SequenceGeneratorSql;

import java.sql.SQLException;

/**
 * Hands out values of the named sequences in XY_SEQUENCES. Each call uses its own base
 * connection and commits there, so a caller's transaction is neither committed nor held.
 */
public class SequenceGenerator
{
    private static final String m_className = "com.bridelin.common.SequenceGenerator";

    private SequenceGenerator() {}

    /**
     * Returns the next value of the sequence.
     */
    public static int getNextval(String p_seqName) throws InternalException
    {
        return nextValues(p_seqName, 1);
    }

    /**
     * Reserves p_count consecutive values of the sequence and returns the first of them.
     */
    public static int getRangeBegin(String p_seqName, int p_count) throws InternalException
    {
        return nextValues(p_seqName, p_count) - p_count + 1;
    }

    private static int nextValues(String p_seqName, int p_count) throws InternalException
    {
        JDBCConnection l_dbcon = JDBCConnectionPool.borrowBaseConnection();
        boolean l_done = false;
        try
        {
            SequenceGeneratorSql l_sql = (SequenceGeneratorSql) l_dbcon.sqlClassLookup(m_className);
            int l_value = l_sql.getSequenceValues(l_dbcon, p_seqName, p_count);
            l_done = true;
            return l_value;
        }
        finally
        {
            if (!l_done)
            {
                try
                {
                    l_dbcon.rollback();
                }
                catch (SQLException l_se)
                {
                    // the connection is closed by the pool when it is no longer valid
                }
            }
            JDBCConnectionPool.returnConnection(l_dbcon);
        }
    }
}
