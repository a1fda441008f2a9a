/*
 * Collects the criteria of a principal-property-search request body as the document handler feeds
 * it startElement, characters and endElement calls. m_parseLocation tracks which element the
 * parser is in, and m_numPropElements counts nested DAV:prop depth, so the state changes only when
 * the outer prop closes. Each closed match or caseless-substring appends the last search property
 * and its collected text to two parallel vectors, so getSearchProps and getSearchValues line up
 * index by index. Search properties must appear in the searchable list that PrincipalManager gives
 * the constructor; any other raises a SAXParseException.
 */
package com.bridelin.webdav.xml.report;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.properties.Namespace;
import com.bridelin.fileSystem.properties.PropertyID;
import com.bridelin.security.api.InvalidSearchPropertyException;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.PropertyName;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXParseException;

public class PrincipalPropertySearchParserImpl implements Parser
{
    /**
        Parses the body of a DAV:principal-property-search report:

        <!ELEMENT principal-property-search
                 ( property-search+, prop?, apply-to-principal-collection-set? )>

        <!ELEMENT property-search (prop, match) >
        <!ELEMENT match (#PCDATA) >

        <!ELEMENT apply-to-principal-collection-set EMPTY >

        DAV:caseless-substring is accepted in place of DAV:match.
        Each property inside a DAV:property-search must be one of the
        searchable principal properties.
    */

    // parser states
    private static final int S_IGNORE=0;
    /**
     * Parse states: the root content, a DAV:prop, a property-search, match text, and the apply-to
     * element.
     */
    private static final int S_PRINCIPAL_PROPERTY_SEARCH=1;
    private static final int S_PROP=2;
    private static final int S_PROPERTY_SEARCH=3;
    private static final int S_MATCH=4;
    private static final int S_APPLY_TO_PRINCIPAL_COLLECTION_SET=5;


    // constructor
    public PrincipalPropertySearchParserImpl(Locator p_locator)
        throws SAXParseException {
        m_locator=p_locator;
        try {
            // The searchable list is fetched once per parser; a failure surfaces as a
            // SAXParseException carrying the locator and the cause.
            m_searchableUserProps=PrincipalManager.getSearchableProperties();
        }
        catch(BridelinException l_xe) {
            throw new SAXParseException("BridelinException",m_locator,l_xe);
        }
    }

    /**
     * Returns false for an element not recognised at the root and for any state without a case;
     * otherwise it returns true, including inside property-search where unknown elements are
     * passed over.
     */
    public boolean startElement(String p_namespaceName,String p_localName,
                                Attributes p_atts,boolean p_davNS)
        throws SAXParseException
    {
        switch(m_parseLocation) {

          case S_PRINCIPAL_PROPERTY_SEARCH:

            if(p_davNS&&p_localName.equals("property-search")) {
                // Marks that a property-search has been seen, so a root-level prop counts as a
                // select list only after one.
                m_seenPropertySearch=true;
                m_parseLocation=S_PROPERTY_SEARCH;            
            }
            else if(p_davNS&&p_localName.equals("prop")&&m_seenPropertySearch) {
                // select props have same parse location as search props
                m_parseLocation=S_PROP;
                // Depth starts at 1 for the outer prop; nested props raise it.
                m_numPropElements=1;
                // False sends each child of this prop to the select list instead of the search
                // criteria.
                m_isPropertySearchProp=false;
            }
            else if(p_davNS&&p_localName.equals("apply-to-principal-collection-set")) {
                m_parseLocation=S_APPLY_TO_PRINCIPAL_COLLECTION_SET;
                // The flag stays true for the rest of the parse; the state returns to root when
                // the element closes.
                m_applyToPrincipalCollectionSet=true;
            }

            else
                return false;
            break;

          case S_PROPERTY_SEARCH:
            if(p_davNS&&p_localName.equals("prop")) {
                m_parseLocation=S_PROP;
                m_numPropElements=1;
                // True sends each child of this prop through the searchable-property check.
                m_isPropertySearchProp=true;
            }
            else if(p_davNS&&
                    (p_localName.equals("caseless-substring")||
                     p_localName.equals("match"))) {
                m_parseLocation=S_MATCH;
                // Match text is reset at each opening tag, so every criterion starts from an empty
                // string.
                m_currentCaselessString="";
            }
            break;

          case S_PROP:
            if(p_davNS&&p_localName.equals("prop")) {
                // Only the depth is counted; the state is left when the outermost prop closes.
                m_numPropElements++;
            }
            else {
                if(m_isPropertySearchProp) {
                    // The property is looked up by both local name and namespace, and one that is
                    // not found fails the parse.
                    PropertyName l_prop=getUserPropertyName(p_namespaceName,p_localName);
                    if(l_prop==null)
                        throw new SAXParseException("Exception",m_locator,
                            new InvalidSearchPropertyException(p_namespaceName,p_localName));
                    // Kept until the match closes; a second property in the same prop overwrites
                    // it, so only the last one is paired with the value.
                    m_lastSearchProp=l_prop;
                }
                else {
                    // select properties get a temporary namespace
                    Namespace l_tempNamespace=Namespace.getTemporaryNamespace(p_namespaceName);
                    PropertyID l_prop=new PropertyID(l_tempNamespace,p_localName);
                    m_selectProps.add(l_prop);
                }
            }
            break;

          default:
            return false;
        }
        return true;
    }

    public void endElement(String p_namespaceName,String p_localName,
                           boolean p_davNS)
        throws SAXParseException
    {     
        switch(m_parseLocation) {
   
          case S_PROP:
            if(p_davNS&&p_localName.equals("prop")) {
                m_numPropElements--; 
                // On the outer close the state goes back to wherever the prop was opened:
                // property-search for criteria, root for the select list.
                if(m_numPropElements==0) {
                    if(m_isPropertySearchProp)
                        m_parseLocation=S_PROPERTY_SEARCH;
                    else
                        m_parseLocation=S_PRINCIPAL_PROPERTY_SEARCH;
                }
            }
            break;
   
          case S_MATCH:
            if(p_davNS&&(p_localName.equals("caseless-substring")||
                         p_localName.equals("match"))) {
                m_parseLocation=S_PROPERTY_SEARCH;
                // For example, <prop><displayname/></prop><match>bob</match> appends displayname
                // and "bob" at the same index of the two vectors.
                m_searchProps.add(m_lastSearchProp);
                m_searchValues.add(m_currentCaselessString);
            }
            // fall-through
          case S_APPLY_TO_PRINCIPAL_COLLECTION_SET:
            // Also reached by fall-through from the match state; a closing match never has this
            // name, so only the real closing tag returns the state to root.
            if(p_davNS&&p_localName.equals("apply-to-principal-collection-set")) {
                m_parseLocation=S_PRINCIPAL_PROPERTY_SEARCH;
            }
            break;
   
          case S_PROPERTY_SEARCH:
            if(p_davNS&&p_localName.equals("property-search")) {
                m_parseLocation=S_PRINCIPAL_PROPERTY_SEARCH;            
            }
            break;
        }
    }

    public void characters(char[] cbuf,int start,int len)
    {
        // Text outside a match is ignored. SAX may deliver text in chunks, so the chunks are
        // concatenated, for example "bo" then "b" gives "bob".
        if(m_parseLocation==S_MATCH) {
            m_currentCaselessString=
                m_currentCaselessString+new String(cbuf,start,len);
        }
    }

    public PropertyName[] getSearchProps()
    {
        // Copies into a new array of the current size, the same length as the array
        // getSearchValues returns.
        PropertyName[] l_searchPropArray=new PropertyName[m_searchProps.size()];
        m_searchProps.copyInto(l_searchPropArray);
        return l_searchPropArray;
    }

    public String[] getSearchValues()
    {
        String[] l_searchValueArray = new String[m_searchValues.size()];
        m_searchValues.copyInto(l_searchValueArray);
        return l_searchValueArray;
    }

    public Vector getSelectProps()
    {
        // Returns the parser's own Vector rather than a copy.
        return m_selectProps;
    }

    public boolean getApplyToPrincipalCollectionSet()
    {
        return m_applyToPrincipalCollectionSet;
    }

    private PropertyName getUserPropertyName(String p_namespace,String p_name)
    {
        // Linear search; a null searchable list means no property is accepted.
        for(int i=0;(m_searchableUserProps!=null)&&(i<m_searchableUserProps.length);i++)
        {
            if(m_searchableUserProps[i].getName().equals(p_name)&&
               m_searchableUserProps[i].getNamespaceName().equals(p_namespace))
            {
                return m_searchableUserProps[i];
            }
        }
        return null;
    }

    /**
     * Parsing begins in the root state, inside principal-property-search.
     */
    private int m_parseLocation=S_PRINCIPAL_PROPERTY_SEARCH;
    private int m_numPropElements=0;
    private Vector m_selectProps=new Vector();
    private Vector m_searchProps=new Vector();
    private Vector m_searchValues=new Vector();
    private Locator m_locator=null;
    private boolean m_seenPropertySearch=false;
    private boolean m_isPropertySearchProp=false;
    private String m_currentCaselessString="";
    private PropertyName m_lastSearchProp;
    private PropertyName[] m_searchableUserProps=null;
    private boolean m_applyToPrincipalCollectionSet=false;

    private static final String RCSVersion=ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/xml/report/PrincipalPropertySearchParserImpl.java,v 42.2 2004/09/23 19:26:37 devuser Exp $");
}
