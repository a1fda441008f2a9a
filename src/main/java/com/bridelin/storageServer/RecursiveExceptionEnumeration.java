package com.bridelin.storageServer;

import com.bridelin.security.api.Context;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Enumerates the exceptions collected by a recursive operation. The table maps a group key (the
 * virtual server name followed by the parent path, or a remote URL) to a Vector of exceptions;
 * the groups are walked in key order and each Vector in the order its exceptions were added.
 */
public class RecursiveExceptionEnumeration implements Enumeration
{
    public RecursiveExceptionEnumeration(Hashtable p_errors, Context p_context)
    {
        m_context = p_context;
        // A snapshot, so exceptions added later do not disturb a walk in progress.
        for (java.util.Iterator l_it = new TreeMap(p_errors).values().iterator(); l_it.hasNext();)
            m_exceptions.addAll((Vector) l_it.next());
    }

    public boolean hasMoreElements()
    {
        return m_index < m_exceptions.size();
    }

    public Object nextElement()
    {
        if (!hasMoreElements())
            throw new NoSuchElementException();
        return m_exceptions.get(m_index++);
    }

    private final Vector m_exceptions = new Vector();
    private final Context m_context;
    private int m_index;
}
