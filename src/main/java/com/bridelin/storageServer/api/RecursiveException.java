package com.bridelin.storageServer.api;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.RecursiveExceptionEnumeration;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This is a standard class that gets thrown by recursive methods.  For each file system
 * entry in a path that incurs an exception during the operation a new
 * exception is added to this object.  Clients of this object can extract
 * these file system exceptions for display to the user.
 */
public abstract class RecursiveException extends ContextException
{
    Context m_context;
    /**
     * The key is the virtual server name followed by the parent path. Each value is a Vector of
     * FileSystemEntryException, kept in the order they were added.
     */
    Hashtable m_errors = new Hashtable();

    public void addNewException(Exception p_FSEntryEx) throws BridelinException
    {
        // Only FileSystemEntryException is stored directly. A nested RecursiveException is
        // flattened entry by entry, and any other type is refused with StorageServerException.
        if(!(p_FSEntryEx instanceof FileSystemEntryException))
        {
          if(p_FSEntryEx instanceof RecursiveException)
          {
            Enumeration l_enum =((RecursiveException)p_FSEntryEx).elements();
            while(l_enum.hasMoreElements())
            {
              try
              {
              addNewException((FileSystemEntryException)l_enum.nextElement());
              }
              catch(BridelinException l_xe)
              {
                if(l_xe instanceof StorageServerException)
                {
                  // A StorageServerException is rethrown as it is. Any other BridelinException is
                  // wrapped, so callers only see StorageServerException.
                  throw(StorageServerException)l_xe;
                }
                else
                {
                  throw new StorageServerException("RecursiveException:137",l_xe,m_context);
                }
              }
            }
            return;
          }
          else
          {
            throw new StorageServerException("RecursiveException:10",m_context);
          }
        }

        String l_entryName = ((FileSystemEntryException)p_FSEntryEx).getEntryName();

        //
        // We aggregate by directory for easy display
        //
        StringBuffer l_parent = new StringBuffer(((FileSystemEntryException)p_FSEntryEx).getVirtualServerName());
        // Example: server "vs1" and entry "/d/f.txt" give the key "vs1/d", and an entry at the
        // root gives "vs1/". An entry name without a leading '/' makes getParentFullName throw
        // IllegalArgumentException.
        l_parent.append(FileSystemUtil.getParentFullName(l_entryName));
        Vector l_vec          = (Vector)m_errors.get(l_parent.toString());

        boolean l_found = true;

        if (l_vec == null)
        {
            l_found = false;
            l_vec   = new Vector();
        }

        l_vec.addElement(p_FSEntryEx);

        if (!l_found)
        {
            m_errors.put(l_parent.toString(), l_vec);
        }
    }
    /**
     * Enumerates the collected exceptions.
     */
    public Enumeration elements()
    {
        return new RecursiveExceptionEnumeration(m_errors,m_context);
    }

    protected RecursiveException(Context p_context)
    {
        super(p_context);
        m_context = p_context;
    }
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/api/RecursiveException.java,v 42.0 2003/12/05 01:58:28 bkorver Exp $");
}
