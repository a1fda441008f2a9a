/*
 * Aggregates failures from a recursive operation that spans remote servers. RemoteServerExceptions
 * are grouped by remote URL in a table owned here, while file system failures are handed to the
 * wrapped RecursiveException. A nested RemoteRecursiveException is flattened into this one, and
 * hasExceptions reports whether any accepted add has happened.
 */
package com.bridelin.storageServer.api;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class RemoteRecursiveException extends ContextException
{
    /**
     * Maps a remote URL string to a Vector of the RemoteServerExceptions reported for it.
     */
    protected Hashtable m_remoteServerExceptions;
    protected RecursiveException m_fileSystemExceptions;
    protected Context m_context;
    /**
     * Set by every accepted add and never cleared; unsupported types leave it unchanged.
     */
    protected boolean m_hasExceptions;

    /**
     * p_re receives the file system failures; the remote table starts empty.
     */
    public RemoteRecursiveException(Context p_context, RecursiveException p_re)
    {
        super(p_context);
        m_context = p_context;
        m_remoteServerExceptions   = new Hashtable();
        m_fileSystemExceptions     = p_re;
        m_hasExceptions            = false;
    }

    public void addNewException(Exception p_ex) throws BridelinException
    {
        if(p_ex instanceof RemoteServerException)
        {
            // URL.toString() is the grouping key, so two failures from the same URL end up in one
            // Vector under one entry.
            String l_entryName    = ((RemoteServerException) p_ex).getRemoteURL().toString();
            Vector l_vec          = (Vector)m_remoteServerExceptions.get(l_entryName);
            boolean l_found       = true;

            if (l_vec == null) {
                l_found = false;
                l_vec = new Vector();
            }

            l_vec.addElement(p_ex);
            if(!l_found)
            {
                m_remoteServerExceptions.put(l_entryName, l_vec);
            }

            m_hasExceptions = true;
        }
        else if(p_ex instanceof RemoteRecursiveException)
        {
            // When merging a nested instance, each of its remote elements is cast to
            // RemoteServerException and re-added here, and then its file system RecursiveException
            // goes through the branch below.
            Enumeration l_enum = ((RemoteRecursiveException)p_ex).remoteElements();
            while (l_enum.hasMoreElements())
            {
                addNewException((RemoteServerException)l_enum.nextElement());
            }

            RecursiveException l_re = ((RemoteRecursiveException)p_ex).getFileSystemRecursiveException();
            if(l_re != null)
            {
                try
                {
                    addNewException(l_re);
                }
                catch(BridelinException l_xe)
                {
                    if(l_xe instanceof StorageServerException)
                    {
                        throw(StorageServerException)l_xe;
                    }
                    else
                    {
                        throw new StorageServerException("RemoreRecursiveException:160",l_xe,m_context);
                    }
                }
            }

            // The flag is set even when the nested instance held no exceptions.
            m_hasExceptions = true;

            return;
        }
        else if((p_ex instanceof FileSystemEntryException) || (p_ex instanceof RecursiveException))
        {
          try
          {
          m_fileSystemExceptions.addNewException(p_ex);
          }
          catch(BridelinException l_xe)
          {
            // A StorageServerException passes through unchanged; any other BridelinException is
            // wrapped with this object's context.
            if(l_xe instanceof StorageServerException)
            {
              throw(StorageServerException)l_xe;
            }
            else
            {
              throw new StorageServerException("RemoreRecursiveException:170",l_xe,m_context);
            }
          }

          m_hasExceptions = true;
        }
        else
        {
          // Any other exception type is rejected with a StorageServerException and is not
          // recorded.
          throw new StorageServerException("RemoteRecursiveException:10",m_context);
        }
    }

    /**
     * Yields the individual RemoteServerExceptions, grouped by remote URL.
     */
    public Enumeration remoteElements()
    {
        return new com.bridelin.storageServer.RecursiveExceptionEnumeration(m_remoteServerExceptions, m_context);
    }

    public boolean hasExceptions()
    {
        return m_hasExceptions;
    }

    public RecursiveException getFileSystemRecursiveException()
    {
        return m_fileSystemExceptions;
    }
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/api/RemoteRecursiveException.java,v 42.1 2004/07/21 03:01:07 keith Exp $");
}
