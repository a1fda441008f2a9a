/*
 * Parses a WebDAV ACL request body with SAX and applies each ace it contains to one directory
 * entry. parse() first records the principal id of every ace the entry already has, then feeds the
 * document to this handler. startElement walks a state machine (acl, ace, principal, grant,
 * privilege) that collects a principal and a set of privilege flags and skips unknown elements by
 * nesting count. endElement writes each ace to the entry when its closing tag arrives and strikes
 * that principal from the recorded list; the closing acl tag deletes every ace still on that list.
 * Every DAV error travels out of the callbacks as a SAXException wrapping an AclException, which
 * parse() unwraps for its caller.
 */
package com.bridelin.webdav.xml;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.Xml;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.AclException;
import com.bridelin.fileSystem.Directory;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.properties.Namespace;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.WFSSecurityException;
import com.bridelin.storageServer.api.EntryPermissionDeniedException;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.StorageServerIOException;
import com.bridelin.storageServer.permissions.api.AccessControlEntry;
import com.bridelin.storageServer.permissions.api.DirectoryAccessControlEntry;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.XmlParserFactory;
import com.bridelin.webdav.properties.SupportedPrivilegeSetProperty;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The SAX handler for parsing DAV ACL XML documents. This ensures that
 * the XML is actually a valid ACL document. Additionally, it also makes
 * the changes to the FileSystem if the access control information
 * changed.
 */
public class AclDocHandler extends DefaultHandler {

// Possible parse statuses
private static final int S_BEGIN = 1;
/**
 * States name the element the parser is currently inside; S_PROPERTY and S_HREF are sub-states of
 * principal, and S_PRIVILEGE is a sub-state of grant.
 */
private static final int S_ACL = 2;
private static final int S_ACE = 3;
private static final int S_PRINCIPAL = 4;
private static final int S_PROPERTY = 5;
private static final int S_HREF = 6;
private static final int S_GRANT = 7;
private static final int S_PRIVILEGE = 8;
private static final int S_DONE = 9;

// Principal types
private static final int PRINCIPAL_ALL = 1;
/**
 * m_principalType holds one of these codes, or 0 when no principal child has been recognized in
 * the current ace; 0 and PRINCIPAL_HREF both fall to the id-based branch in endElement.
 */
private static final int PRINCIPAL_AUTHENTICATED = 2;
private static final int PRINCIPAL_UNAUTHENTICATED = 3;
private static final int PRINCIPAL_SELF = 4;
private static final int PRINCIPAL_OWNER = 5;
private static final int PRINCIPAL_HREF = 6;

/**
 * m_parseLocation is the current state; m_oldParseLocation is the state restored once a skipped
 * element closes.
 */
private int m_parseLocation;
private int m_oldParseLocation;

private Context m_context;
private InputStream m_in;
private DirectoryEntry m_dirEnt;

// fields to hold info from the ace tag
private int m_principalType;
/**
 * Null until an href resolves to a principal, and cleared again at the start of every child of
 * principal.
 */
private String m_principalID;
/**
 * Created fresh at each href start and filled by characters(), because SAX may split one text node
 * across several calls.
 */
private StringBuffer m_hrefText;

/**
 * Creates a handler for an ACL document.
 * 
 * @param p_in The ACL document
 * @param p_dirEnt The directory entry that is having the ACL modified
 * @param p_context The user context
 */
public AclDocHandler(InputStream p_in, DirectoryEntry p_dirEnt, Context p_context){
    // Only stores its arguments; nothing is read or changed until parse() is called.
    m_in = p_in;
    m_context = p_context;
    m_dirEnt = p_dirEnt;

    m_parseLocation = S_BEGIN;
    m_oldParseLocation = S_BEGIN;
    
    // A skip count of zero means elements are being interpreted rather than skipped.
    m_iSkipCount = 0;
    m_skipElement = null;
}


/**
 * Attempts to parse the ACL document and set information for the dir entry
 * if any portion of the parser throws a dav:error then we must stop the
 * parsing and throw the error
 * 
 * If there are no errors the ACL will be set and modified accordingly 
 * 
 * @exception AclException if an error occurs that requires DAV XML information in the response
 * @exception EntryPermissionDeniedException if permission to modify the ACL is denied
 * @exception StorageServerException if any other processing error occurs
 * @exception SAXException if an error occurs parsing the XML
 *
 */
public void parse() throws AclException, EntryPermissionDeniedException, StorageServerException, SAXException{
    // The handler is registered for errors too, so DefaultHandler's behaviour applies: recoverable
    // parse errors and warnings are ignored, while fatal errors throw.
    XMLReader l_parser = XmlParserFactory.getSAXParser();

    l_parser.setContentHandler(this);
    l_parser.setErrorHandler(this);

    // Built anew on each parse; endElement removes ids from it as aces are applied and reads it at
    // the closing acl tag, so the callbacks depend on this list existing before parsing starts.
    m_principalsToRemove = new Vector();

    try {
        // Every principal that currently has an ace starts out as a deletion candidate; an ace for
        // it in the document takes it off the list.
        AccessControlEntry[] l_aces = m_dirEnt.findAllPrincipalAccessControlEntry();
        for(int i=0; i<l_aces.length; i++){
            m_principalsToRemove.add(l_aces[i].getPrincipalID());
        }
    } catch(BridelinException l_xe) {
        // A lookup failure here stops the request before any XML is read, so the entry is left
        // unchanged.
        throw new StorageServerException("AclDocHandler:102",l_xe,m_context);
    }

    try {
        // Drives startElement, endElement and characters for the whole body in document order.
        l_parser.parse(new InputSource(m_in));
    } catch(IOException l_ioe){
        throw new StorageServerIOException("AclDocHandler:82",l_ioe,m_context);
    } catch(SAXException l_se){
        // Callbacks can only throw SAXException, so DAV and permission errors are carried inside
        // it and unwrapped here; any other wrapped cause, storage errors included, reaches the
        // caller still as a SAXException.
        if(l_se.getException() instanceof AclException)
            throw (AclException)l_se.getException();
        else if(l_se.getException() instanceof EntryPermissionDeniedException)
            throw (EntryPermissionDeniedException)l_se.getException();
        else
            throw l_se;
    }
}


// Skips the given element and everything inside it
private void setSkip(int p_Loc,String p_Local,String p_NS){
    // Example: an unknown X:foo inside an ace sets the count to 1; a nested X:foo raises it to 2,
    // and the two closing tags bring it back to 0, which restores S_ACE.
    m_iSkipCount = 1;
    m_oldParseLocation = p_Loc;
    m_ignoreName = p_Local;
    m_ignoreNamespace=p_NS;
}


// start an xml element
public void startElement(String p_namespaceName, String p_localName, String qName, Attributes p_atts) throws SAXException{
    // No element is interpreted once the state is S_DONE.
    if(m_parseLocation == S_DONE)
        return;
    boolean l_bNSDav=false;
	// An element with no namespace is treated as a DAV element, so both unprefixed and DAV: names
	// are matched below.
	if (p_namespaceName == null || p_namespaceName.equals("") || p_namespaceName.equals("DAV:")){
    	p_namespaceName = "DAV:";
    	l_bNSDav = true;
	}

    // While skipping, only elements with the same name and namespace as the skipped one are
    // counted, so the matching closing tag can be found through any nesting.
    if(m_iSkipCount > 0){
        if(p_localName.equals(m_ignoreName) && p_namespaceName.equals(m_ignoreNamespace))
            m_iSkipCount++;
        return;
    } else {
        switch(m_parseLocation){
            case S_BEGIN:
                // Any root element other than acl is skipped as a whole and the state stays
                // S_BEGIN.
                if (l_bNSDav && p_localName.equals("acl")) 
                	m_parseLocation = S_ACL;
                else
                    setSkip(m_parseLocation,p_localName,p_namespaceName);
                break;
            case S_ACL:
                // Each ace starts with no principal and every privilege flag false, so flags from
                // an earlier ace never carry over.
                if (l_bNSDav && p_localName.equals("ace")) {
                        m_parseLocation = S_ACE;
                        m_principalID = null;
                        m_principalType = 0;
                        m_readable = Boolean.valueOf(false);
                        m_writeable = Boolean.valueOf(false);
                        m_deleteable = Boolean.valueOf(false);
                        m_permissionable = Boolean.valueOf(false);
                        m_inheritReadable = Boolean.valueOf(false);
                        m_inheritWriteable = Boolean.valueOf(false);
                        m_inheritDeleteable = Boolean.valueOf(false);
                        m_inheritPermissionable = Boolean.valueOf(false);
                } else
                    setSkip(m_parseLocation,p_localName,p_namespaceName);
                break;
            case S_ACE:
                // deny and invert are refused outright with their DAV precondition errors, since
                // only plain grants can be stored.
                if(l_bNSDav && p_localName.equals("principal"))
                    m_parseLocation = S_PRINCIPAL;
                else if(l_bNSDav && p_localName.equals("grant"))
                    m_parseLocation = S_GRANT;
                else if(l_bNSDav && p_localName.equals("deny"))
                    throw new SAXException(
                                    new AclException(Xml.DavElement(GRANT_ONLY), 
                                                     m_context));
                else if(l_bNSDav && p_localName.equals("invert"))
                    throw new SAXException(
                                    new AclException(Xml.DavElement(NO_INVERT), 
                                                     m_context));
                else 
                    setSkip(m_parseLocation,p_localName,p_namespaceName);
                break;
            case S_PRINCIPAL:
                {
                    // Every child of principal clears the id, so if several are given, the last
                    // one decides the principal type and id.
                    m_principalID = null;
                    if(l_bNSDav){
                        if(p_localName.equals("all"))
                            m_principalType = PRINCIPAL_ALL;
                        else if(p_localName.equals("authenticated"))
                            m_principalType = PRINCIPAL_AUTHENTICATED;
                        else if(p_localName.equals("unauthenticated"))
                            m_principalType = PRINCIPAL_UNAUTHENTICATED;
                        else if(p_localName.equals("property"))
                            m_parseLocation = S_PROPERTY;
                        else if(p_localName.equals("self"))
                            m_principalType = PRINCIPAL_SELF;
                        else if(p_localName.equals("href")){
                            // The href text is collected by characters() and resolved when the
                            // href closes.
                            m_principalType = PRINCIPAL_HREF;
                            m_parseLocation = S_HREF;
                            m_hrefText = new StringBuffer();
                        } else
                            setSkip(m_parseLocation,p_localName,p_namespaceName);
                    } else
                        setSkip(m_parseLocation,p_localName,p_namespaceName);
                }
                break;
            case S_PROPERTY:
                // Only the owner property is accepted as a principal; it returns straight to
                // S_PRINCIPAL, and any other property name becomes an allowed-principal error
                // naming that element.
                if(l_bNSDav && p_localName.equals("owner")){
                    m_principalType = PRINCIPAL_OWNER;
                    m_parseLocation = S_PRINCIPAL;
                } else
                    throw new SAXException(
                        new AclException(
                            Xml.DavElement(ALLOWED_PRINCIPAL,
                                Xml.Element(WebdavUtil.getNamespacePrefix(m_aclNS),
                                            "error",
                                            WebdavUtil.getNamespaceDeclaration(m_aclNS),
                                            "<D:"+p_localName+"/>")
                                ),
                            m_context));
                break;
            case S_GRANT:
                if(l_bNSDav && p_localName.equals("privilege"))
                    m_parseLocation = S_PRIVILEGE;
                else
                    setSkip(m_parseLocation,p_localName,p_namespaceName);
                break;
            case S_PRIVILEGE:
                {
                    // Privileges outside the DAV and Bridelin ACL namespaces keep NOT_FOUND and
                    // are rejected below as unsupported.
                    int l_privilege = SupportedPrivilegeSetProperty.NOT_FOUND;
                    
                    // look up DAV and Bridelin privileges; anything else stays unknown
                    if(l_bNSDav || p_namespaceName.equals("http://www.bridelin.com/namespaces/StorageServer/acl/")){
                        // The prefix chooses which privilege table is searched, so the same local
                        // name can map to different privileges in the two namespaces.
                        l_privilege = SupportedPrivilegeSetProperty.findPrivilege(l_bNSDav?"D:":"XA:", p_localName);
                        
                        // If abstract then throw error as this is unsupported
                        if(SupportedPrivilegeSetProperty.isAbstract(l_privilege)){
                            throw new SAXException(
                                new AclException(
                                    Xml.DavElement(
                                        NO_ABSTRACT, 
                                        Xml.Element(
                                            WebdavUtil.getNamespacePrefix(m_aclNS),
                                            "error",
                                            WebdavUtil.getNamespaceDeclaration(m_aclNS),
                                            "<"+p_localName+" xmlns=\""+p_namespaceName + "\" />")),
                                            m_context));
                        }
                    }
                    
                    
                    // Unknown privileges are not supported, and inherit privileges
                    // (X_I_READ to X_I_PERM) can only be granted on directories
                    if(l_privilege == SupportedPrivilegeSetProperty.NOT_FOUND ||
                       !(m_dirEnt instanceof Directory)
                       && (l_privilege == SupportedPrivilegeSetProperty.X_I_PERM ||
                           l_privilege == SupportedPrivilegeSetProperty.X_I_DELETE ||
                           l_privilege == SupportedPrivilegeSetProperty.X_I_WRITE ||
                           l_privilege == SupportedPrivilegeSetProperty.X_I_READ) ){
                        
                        // throw unknown privilege dav error
                        String l_xml = Xml.DavElement(
                                        SUPPORTED_PRIVILEGE,
                                        Xml.Element(WebdavUtil.getNamespacePrefix(m_aclNS),
                                                    "error",
                                                    WebdavUtil.getNamespaceDeclaration(m_aclNS),
                                                    (l_bNSDav?Xml.DavElement(p_localName):
                                                               "<"+p_localName+" xmlns=\""+ p_namespaceName + "\" />")));
                        
                        // && binds tighter than ||, so an unknown privilege is rejected on any
                        // entry, while the four inherit privileges are rejected only when the
                        // entry is not a Directory.
                        throw new SAXException(new AclException(l_xml,m_context));
                    }
                    else {
                    	// A privilege that is known but has no case here sets no flag and is
                    	// accepted without effect.
                    	switch (l_privilege){
                    	case SupportedPrivilegeSetProperty.D_READ: // read
                    		m_readable = Boolean.valueOf(true);
                    		break;
                    	case SupportedPrivilegeSetProperty.X_DELETE: // delete
                    		m_deleteable = Boolean.valueOf(true);
                    		break;
                    	case SupportedPrivilegeSetProperty.X_WRITE: // write
                    		m_writeable = Boolean.valueOf(true);
                    		break;
                    	case SupportedPrivilegeSetProperty.X_PERM: // permission
                    		m_permissionable = Boolean.valueOf(true);
                    		break;
                    	// On a plain entry all grants only the four direct flags; on a Directory
                    	// it also grants the four inherit flags.
                    	case SupportedPrivilegeSetProperty.D_ALL: // all
                    		m_readable = Boolean.valueOf(true);
                    		m_deleteable = Boolean.valueOf(true);
                    		m_writeable = Boolean.valueOf(true);
                    		m_permissionable = Boolean.valueOf(true);
                    		if(m_dirEnt instanceof Directory){
                    			m_inheritReadable = Boolean.valueOf(true);
                    			m_inheritDeleteable = Boolean.valueOf(true);
                    			m_inheritWriteable = Boolean.valueOf(true);
                    			m_inheritPermissionable = Boolean.valueOf(true);
                    		}
                    		break;
                    	case SupportedPrivilegeSetProperty.X_I_READ: // inherit read
                    		m_inheritReadable = Boolean.valueOf(true);
                    		break;
                    	case SupportedPrivilegeSetProperty.X_I_WRITE: // inherit write
                    		m_inheritWriteable = Boolean.valueOf(true);
                    		break;
                    	case SupportedPrivilegeSetProperty.X_I_DELETE: // inherit delete
                    		m_inheritDeleteable = Boolean.valueOf(true);
                    		break;
                    	case SupportedPrivilegeSetProperty.X_I_PERM: // inherit permission
                    		m_inheritPermissionable = Boolean.valueOf(true);
                    		break;
                    	}

                        // Returning to S_GRANT at once means the closing tags of the privilege
                        // name and of privilege itself are ignored, and further privilege elements
                        // in the same grant are read normally.
                        m_parseLocation = S_GRANT;
                    }
                }
                break;
            // Not reached: startElement returns early once done
            case S_DONE:
                break;
        }
    }
}


// end a tag
public void endElement(String p_namespaceName, String p_localName, String qName) throws SAXException{
    // Elements are interpreted only when nothing is being skipped; otherwise only the closing tag
    // of the skipped element is tracked.
    if(m_iSkipCount == 0){
        try{
            boolean l_bNSDav=false;
            // Same namespace rule as in startElement, so closing tags match the names the opening
            // tags were matched under.
            if (p_namespaceName == null || p_namespaceName.equals("") || p_namespaceName.equals("DAV:")){
            	p_namespaceName = "DAV:";
            	l_bNSDav=true;
            }
            
            switch (m_parseLocation){
                case S_BEGIN:
                    // already there
                    break;
                // Each ace is written to the entry as soon as its closing tag arrives. An error in
                // a later ace leaves earlier ones written and the deletions at the closing acl tag
                // unrun; the failed request then rolls the context back.
                case S_ACE:
                    // Closing tags of other elements while in S_ACE leave the state unchanged.
                    if(p_localName.equals("ace") && l_bNSDav){
                        // Take the information from the ACE and update the DirectoryEntry
                        try{
                            DirectoryAccessControlEntry l_dace;
                            AccessControlEntry l_ace;
                            // The collected flags overwrite the entry's existing ace for the
                            // principal; every branch that writes also removes that principal from
                            // the deletion list.
                            switch (m_principalType){
                                case PRINCIPAL_AUTHENTICATED:
                                    // The authenticated pseudo-principal is stored under a fixed
                                    // id.
                                    l_ace = m_dirEnt.findPrincipalAccessControlEntry("AUTHENTICATED@PUBLIC");
                                    
                                    if(l_ace instanceof DirectoryAccessControlEntry){
                                        l_dace = (DirectoryAccessControlEntry)l_ace;
                                        // Directory aces also take the four inherit flags; plain
                                        // aces take only the direct flags.
                                        l_dace.setAccessControlEntry(false,m_readable,m_writeable,m_deleteable,m_permissionable,m_inheritReadable,
                                                                      m_inheritWriteable,m_inheritDeleteable,m_inheritPermissionable);
                                    }
                                    else {
                                    	l_ace.setAccessControlEntry(m_readable,m_writeable,m_deleteable,m_permissionable);
                                    }
                                    m_principalsToRemove.remove("AUTHENTICATED@PUBLIC");
                                    break;
                                case PRINCIPAL_ALL:
                                    // The all pseudo-principal is stored under its own fixed id
                                    // and handled exactly like authenticated.
                                    l_ace = m_dirEnt.findPrincipalAccessControlEntry("ALL_PRINCIPALS@PUBLIC");
                                    
                                    if(l_ace instanceof DirectoryAccessControlEntry){
                                        l_dace = (DirectoryAccessControlEntry)l_ace;
                                        l_dace.setAccessControlEntry(false,m_readable,m_writeable,m_deleteable,m_permissionable,m_inheritReadable,
                                                                      m_inheritWriteable,m_inheritDeleteable,m_inheritPermissionable);

                                    }
                                    else{
                                    	l_ace.setAccessControlEntry(m_readable,m_writeable,m_deleteable,m_permissionable);
                                    }
                                    m_principalsToRemove.remove("ALL_PRINCIPALS@PUBLIC");
                                    break;
                                case PRINCIPAL_UNAUTHENTICATED:
                                    // Unauthenticated not supported in Bridelin
                                    throw new SAXException(new AclException(
                                            Xml.DavElement("allowed-principal",
                                                Xml.Element(WebdavUtil.getNamespacePrefix(m_aclNS),
                                                            "error",
                                                            WebdavUtil.getNamespaceDeclaration(m_aclNS),
                                                            "<D:unauthenticated/>")),
                                            m_context));
                                case PRINCIPAL_OWNER:
                                    // The owner's ace may only have write and delete changed;
                                    // asking for read or permission, or on a directory the
                                    // inherited forms, is a protected-ace conflict.
                                    l_ace = m_dirEnt.findPrincipalAccessControlEntry("OWNER@PUBLIC");
                                    if(m_readable.equals(Boolean.TRUE) ||
                                       m_permissionable.equals(Boolean.TRUE) ||
                                       ((m_dirEnt instanceof Directory) &&
                                         (m_inheritReadable.equals(Boolean.TRUE) ||
                                          m_inheritPermissionable.equals(Boolean.TRUE)))){

                                        // Owner trying to grant read or permission ace
                                        throw new SAXException(new AclException(Xml.DavElement(PROTECTED_ACE_CONFLICT),
                                                                                m_context));
                                        
                                    }
                                    else if(l_ace instanceof DirectoryAccessControlEntry){
                                        // Owner entry on a directory
                                        l_dace = (DirectoryAccessControlEntry)l_ace;
                                        // Owner read and permission settings are left untouched;
                                        // only the write and delete flags and their inherited
                                        // forms are copied.
                                        l_dace.setWriteable(m_writeable);
                                        l_dace.setDeleteable(m_deleteable);
                                        l_dace.setChildInheritWriteable(m_inheritWriteable);
                                        l_dace.setChildInheritDeleteable(m_inheritDeleteable);
                                    }
                                    else {
                                    	l_ace.setWriteable(m_writeable);
                                    	l_ace.setDeleteable(m_deleteable);
                                    }
                                    // The owner's ace is not deleted at the closing acl tag once
                                    // it appeared in the document.
                                    m_principalsToRemove.remove("OWNER@PUBLIC");
                                    break;
                                case PRINCIPAL_SELF:
                                    // self not supported in Bridelin
                                    throw new SAXException(new AclException(
                                                            Xml.DavElement("allowed-principal",
                                                                Xml.Element(WebdavUtil.getNamespacePrefix(m_aclNS),
                                                                            "error",
                                                                            WebdavUtil.getNamespaceDeclaration(m_aclNS),
                                                                            "<D:self/>")),
                                                            m_context));
                                default:
                                    // With no resolved id (for example an ace with no recognized
                                    // principal) nothing is written for this ace.
                                    if(m_principalID != null){
                                        l_ace = m_dirEnt.findPrincipalAccessControlEntry(m_principalID);
                                        if(l_ace instanceof DirectoryAccessControlEntry){
                                            l_dace = (DirectoryAccessControlEntry)l_ace;
                                            l_dace.setAccessControlEntry(false,m_readable,m_writeable,m_deleteable,m_permissionable,m_inheritReadable,
                                                                          m_inheritWriteable,m_inheritDeleteable,m_inheritPermissionable);
                                        }
                                        else{
                                        	l_ace.setAccessControlEntry(m_readable,m_writeable,m_deleteable,m_permissionable);
                                        }
                                    }
                                    
                                    // Takes the principal off the deletion list so the closing acl
                                    // tag keeps its ace.
                                    m_principalsToRemove.remove(m_principalID);
                                    break;
                            }
                        } catch(BridelinException l_xe){
                            // Rethrow storage and permission errors, wrap everything else
                            if(l_xe instanceof StorageServerException)
                                throw (StorageServerException)l_xe;
                            else if(l_xe instanceof EntryPermissionDeniedException)
                                throw (EntryPermissionDeniedException)l_xe;
                            else
                                throw new SAXException("AclDocHandler:401",l_xe);
                        }
                        
                        // Back in S_ACL the next ace, or the closing acl tag, can be handled.
                        m_parseLocation = S_ACL;
                    }
                    break;
                case S_PRINCIPAL:
                    // Closing tags of principal's children, such as all or owner, leave the state
                    // in S_PRINCIPAL until principal itself closes.
                    if(p_localName.equals("principal") && p_namespaceName.equals("DAV:"))
                        m_parseLocation = S_ACE;
                    break;
                case S_HREF:
                    // Any end tag while in S_HREF, normally the closing href, resolves the
                    // collected text and returns to S_PRINCIPAL.
                    resolveHref();
                    // Example: an href whose text is split across two characters() calls is
                    // appended into one string before resolveHref runs here.
                    m_parseLocation = S_PRINCIPAL;
                    break;
                case S_GRANT:
                    // Closing tags of privilege and its child arrive in S_GRANT and are ignored
                    // until grant itself closes.
                    if(p_localName.equals("grant") && p_namespaceName.equals("DAV:"))
                        m_parseLocation = S_ACE;
                    break;
                default:
                    // Have processed privileges - so delete any ace's still in tree
                    // that we didn't get an update too
                    Enumeration l_enum = m_principalsToRemove.elements();
                    // When the closing acl tag arrives the state is S_ACL and this branch runs:
                    // every principal that had an ace before parsing but received no ace in the
                    // document loses its ace.
                    try{
                        while(l_enum.hasMoreElements()){
                            m_dirEnt.deleteAccessControlEntry((String)l_enum.nextElement());
                            
                        }
                    } catch(InvalidRequestException l_ire){
                        // The ids were all found at the start of parsing
                        throw new SAXException(l_ire);
                    }
                    break;
            }
        }catch(EntryPermissionDeniedException l_epde){
            // These checked exceptions cannot leave a SAX callback directly, so they are wrapped
            // here and unwrapped or passed on by parse().
            throw new SAXException(l_epde);
        }catch(StorageServerException l_sse){
            throw new SAXException(l_sse);
        }
    } else if(p_localName.equals(m_ignoreName) && p_namespaceName.equals(m_ignoreNamespace)){
        // Each matching closing tag undoes one nesting level counted in startElement.
        m_iSkipCount--;
        if(m_iSkipCount == 0){
            // At zero the skipped element is fully closed and interpretation resumes in the state
            // it was skipped from.
            m_parseLocation = m_oldParseLocation;
            m_ignoreName = null;
            m_ignoreNamespace = null;
        }
    }
}


// characters
public void characters(char[] cbuf, int start, int len) throws SAXException{
    // Only care about characters if inside an href
    if(m_parseLocation == S_HREF)
        m_hrefText.append(cbuf,start,len);
}


// Resolves the collected href text to a principal id
private void resolveHref() throws SAXException{
    // Empty href text leaves the principal id null, so the ace is later ignored rather than
    // rejected.
    if(m_hrefText.length() > 0){
        // The href text is resolved to a principal id once the href ends. An unknown URL
        // becomes a DAV recognized-principal error that quotes the URL.
        String l_url = m_hrefText.toString();
        try {
            // find the principal by url
            Principal l_principal = PrincipalManager.findPrincipalByURL(l_url);
            // A null lookup is turned into the same exception a failed lookup raises, so both
            // cases end in the single error path below.
            if (l_principal == null )
                throw new WFSSecurityException("Unrecognized principal"); // error will be thrown below
            // The resolved id is what endElement uses to find and update the entry's ace.
            m_principalID = l_principal.getPrincipalID();                               
        } catch(BridelinException l_sse) {
            if(l_sse instanceof WFSSecurityException)
                throw new SAXException(
                    new AclException(Xml.DavElement(RECOGNIZED_PRINCIPAL, 
                        Xml.Element(WebdavUtil.getNamespacePrefix(m_aclNS),
                                    "error",
                                    WebdavUtil.getNamespaceDeclaration(m_aclNS), 
                                    l_url)),
                        m_context));
                else
                    throw new SAXException(l_sse);
        }
    }
}


/**
 * Direct privilege flags for the ace being read; reset to false at each ace start and set by the
 * privilege cases in startElement.
 */
private Boolean m_readable = Boolean.valueOf(false);
private Boolean m_writeable = Boolean.valueOf(false);
private Boolean m_deleteable = Boolean.valueOf(false);
private Boolean m_permissionable = Boolean.valueOf(false);

/**
 * Inherit flags for child entries; only set when the entry is a Directory, because the inherit
 * privileges are rejected on any other entry.
 */
private Boolean m_inheritReadable = Boolean.valueOf(false);
private Boolean m_inheritWriteable = Boolean.valueOf(false);
private Boolean m_inheritDeleteable = Boolean.valueOf(false);
private Boolean m_inheritPermissionable = Boolean.valueOf(false);


/**
 * Name and namespace of the element being skipped; both are cleared once its closing tag brings
 * the count back to zero.
 */
private String m_ignoreName;
private String m_ignoreNamespace;
private String m_skipElement;
/**
 * Nesting depth of the skipped element; greater than zero means startElement and endElement ignore
 * everything else.
 */
private int m_iSkipCount;

/**
 * Principal ids whose aces are deleted at the closing acl tag unless an ace in the document named
 * them.
 */
private Vector m_principalsToRemove;

/**
 * Local names of the DAV precondition elements placed in AclException bodies.
 */
private static final String PROTECTED_ACE_CONFLICT = "no-protected-ace-conflict";
private static final String GRANT_ONLY="grant-only";
private static final String NO_ABSTRACT="no-abstract";
private static final String SUPPORTED_PRIVILEGE="not-supported-privilege";
private static final String RECOGNIZED_PRINCIPAL = "recognized-principal";
private static final String ALLOWED_PRINCIPAL = "allowed-principal";
private static final String NO_INVERT="no-invert";
private static final boolean DO_NOT_RECURSE = false;
/**
 * Supplies the prefix and namespace declaration for the error element in the error bodies built by
 * the callbacks.
 */
private static final Namespace m_aclNS = Namespace.findAclNamespace();

/** CVS Version Information */
private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/xml/AclDocHandler.java,v 42.5 2004/10/08 13:58:46 devuser Exp $");
}
