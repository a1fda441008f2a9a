package com.bridelin.fileSystem;

/**
 *  The container class for the exception that is thrown when a file
 *  system operation violates an ACL.
 */
public class AclException
    extends com.bridelin.common.ContextException
    implements com.bridelin.common.PreconditionException
{

    public AclException(String p_body, com.bridelin.security.api.Context p_context)
    {
        super(p_body,p_context);
        // A null body is stored as an empty string, so getPrecondition never returns null.
        m_xml = (p_body == null) ? "" : p_body;
    }

    /**
     * Always reported as HTTP 403 Forbidden.
     */
    public int getStatusCode(){return 403;}
    public String getPrecondition()
    {
        return m_xml;
    }

    private String m_xml = "";

    private static final String RCSVersion = com.bridelin.common.api.ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/AclException.java,v 42.2 2004/09/22 20:00:23 devuser1 Exp $");
}
