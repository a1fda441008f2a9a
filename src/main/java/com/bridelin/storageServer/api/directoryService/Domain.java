/*
 * Abstract directory-service domain with a name, description, DN and type, whose instances are
 * created, found and deleted through the static methods. Each public static method first checks
 * that the directory service is enabled and its type is known, then delegates to DomainImpl. The
 * Context-taking overloads of getUserDomains and getAllDomains ignore the context and call the
 * context-free versions.
 */
package com.bridelin.storageServer.api.directoryService;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.WFSSecurityException;
import com.bridelin.storageServer.directoryService.DirectoryServiceUtil;
import com.bridelin.storageServer.directoryService.DomainImpl;

public abstract class Domain
{ 
    /**
     * Type values; DirectoryServiceGroup compares GROUP_DOMAIN against getType to decide whether
     * principal URLs include a groups segment.
     */
    public static final String DEFAULT_USER_DOMAIN = "DEFAULT_USER_DOMAIN";
    public static final String USER_DOMAIN = "USER_DOMAIN";
    public static final String GROUP_DOMAIN = "GROUP_DOMAIN";
    public static final String ACTIVE_DIR_ROOT_DOMAIN = "ACTIVE_DIR_ROOT_DOMAIN";

    private static final String m_className =  "com.bridelin.storageServer.api.directoryService.Domain";

    /** 
     * This constructor just keeps the compiler from creating a default public constructor. We
     * don't want that, because we don't want to allow anybody to instantiate a Domain
     * manually. Instead, they should use the createDomain() and getDomain() methods of Domain
     */
    protected Domain()
    {
    }     
    
    abstract public String getName();
    abstract public void setName(String p_name, Context p_context) throws BridelinException;
    abstract public String toString();
    abstract public String getDescription();
    abstract public void setDescription(String p_desc, Context p_context) throws BridelinException;
    abstract public String    getDN();
    abstract public void setDN(String p_dn, Context p_context) throws BridelinException;
    abstract public String getType();
    abstract public void setType(String p_type, Context p_context) throws BridelinException;
    /**
     * Overloads rather than overrides Object.equals because it takes a Domain, so collections that
     * rely on Object equality will not call it.
     */
    abstract public boolean equals(Domain p_domain);

    /**
     * Throws WFSSecurityException before touching DomainImpl when the directory service is off.
     */
    public static Domain createDomain(String p_name, String p_desc, String p_DN, String p_type, Context p_context) throws BridelinException
    { 
        checkLdapEnabledAndOn();
        return DomainImpl.internalCreateDomain(p_name, p_desc, p_DN, p_type, p_context);
    }

    public static void delete(Domain p_domain, Context p_context)throws com.bridelin.common.api.BridelinException
    {
        checkLdapEnabledAndOn();
        DomainImpl.delete(p_domain, p_context);
    }

    /**
     * The context is not used; the same domains are returned with or without one.
     */
    public static Domain[] getUserDomains(Context p_context)throws BridelinException
    { 
        return getUserDomains();
    }
    public static Domain[] getUserDomains()throws BridelinException
    { 
        checkLdapEnabledAndOn();
        return DomainImpl.getUserDomains();
    }

    public static Domain getDefaultUserDomain(Context p_context)throws BridelinException
    { 
        checkLdapEnabledAndOn();
        return DomainImpl.internalGetDefaultUserDomain(p_context);
    }

    public static Domain getDomain(String p_domainName, Context p_context)throws BridelinException
    {
        checkLdapEnabledAndOn();
        return DomainImpl.getDomain(p_domainName, p_context);
    }

    public static Domain[] getAllDomains()throws com.bridelin.common.api.BridelinException
    { 
        checkLdapEnabledAndOn();
        return DomainImpl.getAllDomains();
    }
    public static Domain[] getAllDomains(Context p_context)throws com.bridelin.common.api.BridelinException
    { 
        return getAllDomains();
    }
    public static Domain[] getGroupDomains()throws com.bridelin.common.api.BridelinException
    { 
        checkLdapEnabledAndOn();
        return DomainImpl.getGroupDomains();
    }
    /**
     * Guard shared by every public static method here, so a disabled directory service never
     * reaches DomainImpl.
     */
    private static void checkLdapEnabledAndOn() throws WFSSecurityException
    {
        if (DirectoryServiceUtil.isLdapEnabledAndOn() == false)
            throw new WFSSecurityException("Domain:233  Can't manage domains until Directory Service is enabled and Directory Service type is known.");
    }

    private static final String RCSVersion = 
        ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/api/directoryService/Domain.java,v 42.1 2004/07/21 23:10:34 cwhite Exp $");
}
