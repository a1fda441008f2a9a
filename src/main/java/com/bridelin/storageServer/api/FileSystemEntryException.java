/*
 * Abstract base for exceptions about one named entry. It keeps the entry name and its
 * VirtualServer and builds its message from both.
 */
package com.bridelin.storageServer.api;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.api.Context;

public abstract class FileSystemEntryException extends ContextException
{
        public FileSystemEntryException(VirtualServer p_virtualServer, String p_entryName, Context p_context)
        {
                // The server name is read before the body runs, so a null server throws
                // NullPointerException; a server 'srv1' and entry 'docs/a.txt' give
                // 'FileSystemEntryException on entry srv1/docs/a.txt'.
                super("FileSystemEntryException on entry " + p_virtualServer.getName() + "/" + p_entryName, p_context);
                 this.m_entryName = p_entryName;
                 this.m_virtualServer = p_virtualServer;
        }

        public String getVirtualServerName()
        {
                // Falls back to m_foreignVirtualServer when no VirtualServer object is held.
                if (this.m_virtualServer == null)
                {
                    return this.m_foreignVirtualServer;
                }
                else
                {
                    return this.m_virtualServer.getName();
                }
        }

        public String getEntryName()
        {
                return this.m_entryName;
        }

        private String m_entryName = null;

        private VirtualServer m_virtualServer = null;

        private String m_foreignVirtualServer = null;

        static final private String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/api/FileSystemEntryException.java,v 42.0 2003/12/05 01:58:28 adoe Exp $");
}
