package com.bridelin.storageServer.notification.sqlUtil;

import com.bridelin.common.api.ClassVersionCache;

import java.util.Collection;
import java.util.Vector;

/**
 * A typed wrapper over a Vector that holds SqlType fields in the order they register; that order
 * defines their select and bind positions. The accessors cast the elements back to SqlType.
 */
public class SqlTypeVector
{
    public SqlTypeVector()
    {
        m_vector = new Vector();
    }
    public SqlTypeVector(int p_initialSize)
    {
        m_vector = new Vector(p_initialSize);
    }

    public boolean add(SqlType p_notification)
    {
        // Called by SqlType.init, so each field is added once, when it is constructed.
        return m_vector.add(p_notification);
    }

    public boolean addAll(Collection p_c)
    {
        // Elements are not checked; a non-SqlType element throws ClassCastException when read
        // through elementAt or get. Fields added here keep the positions they got from their own
        // vector.
        return m_vector.addAll(p_c);
    }

    public SqlType elementAt(int p_index)
    {
        return (SqlType)m_vector.elementAt(p_index);
    }

    public SqlType get(int p_index)
    {
        return (SqlType)m_vector.get(p_index);
    }

    public boolean isEmpty()
    {
        return m_vector.isEmpty();
    }

    public int size()
    {
        return m_vector.size();
    }

    public SqlType [] toArray(SqlType [] p_a)
    {
        // Fills the given array if it is large enough, else allocates a new SqlType array, as
        // Vector.toArray does.
        return (SqlType [])m_vector.toArray(p_a);
    }

    private Vector m_vector = null;
    
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/notification/sqlUtil/SqlTypeVector.java,v 42.0 2003/12/05 01:58:33 devuser Exp $");
}
