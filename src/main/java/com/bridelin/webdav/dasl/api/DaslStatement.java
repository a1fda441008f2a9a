package com.bridelin.webdav.dasl.api;

import com.bridelin.common.InternalException;
import com.bridelin.common.Sequence;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.URL;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.StorageServerIOException;
import com.bridelin.util.XSSLog;
import com.bridelin.util.XmlParserFactory;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.webdav.dasl.DaslResultSetImpl;
import com.bridelin.webdav.dasl.DaslStatementImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Used to execute DASL queries in terms of BridelinFS documentstores and files
 * (resources).
 */
public class DaslStatement
{
	/**
	 * Constructor
	 * @param p_inStream DASL query in XML form.
	 * @param p_context Current Context
	 * @param p_readableOnly Whether or not to limit query to readable files.
	 */
	public DaslStatement(InputStream p_inStream, Context p_context, boolean p_readableOnly)
	{
		// Only the String constructors keep the query text. A statement built from a stream leaves
		// m_inString null, and toString reports that.
		this(new InputSource(p_inStream), p_context, p_readableOnly);
	}

	/**
	 * Constructor
	 * @param p_inStream DASL query in XML form.
	 * @param p_context Current Context
	 */
	public DaslStatement(InputStream p_inStream, Context p_context)
	{
		this(p_inStream, p_context, true);
	}

	/**
	 * Constructor
	 * @param p_context Current Context
	 * @param p_inString DASL query in XML form.
	 */
	public DaslStatement(String p_inString, Context p_context)
	{
		this(p_inString, p_context, true);
		m_inString = p_inString;
	}

	/**
	 * Constructor
	 * @param p_inString DASL query in XML form.
	 * @param p_context Current Context
	 * @param p_readableOnly Whether or not to limit query to readable files.
	 */
	public DaslStatement(String p_inString, Context p_context, boolean p_readableOnly)
	{
		this(new InputSource(new StringReader(p_inString)), p_context, p_readableOnly);
		m_inString = p_inString;
	}
	
	/**
	 * Executes the query and returns a result.
	 * 
	 * @see #executeDaslQuery(boolean)
	 */
	public DaslResultSet executeDaslQuery() throws BridelinException
	{
		return executeDaslQuery(true);
	}

	/**
	 * Executes the query and returns a result.
	 * 
	 * @param p_limitQuery Whether the query should be limited.
	 * @return DaslResultSet
	 * @throws com.bridelin.common.api.BridelinException
	 */
	public DaslResultSet executeDaslQuery(boolean p_limitQuery) throws BridelinException
	{
		if(XSSLog.m_bWebDavTrace)
			XSSLog.log(XSSLog.WEBDAV_TRACE, "DaslStatement:170", toString());

		DaslResultSet l_return 		= null;

		try {

			DocumentBuilder l_parser = null;
			try {
				l_parser = XmlParserFactory.getDOMParser();
			}
			catch (ParserConfigurationException l_pce) {
				throw new StorageServerException("DaslStatement:10", l_pce, m_context);
			}

			// External entities are not resolved
			l_parser.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String p_publicId, String p_systemId)
				{
					// Every external entity is read as a reader with no content, so the parser
					// never opens the public or system id named in the query.
					return new InputSource(new StringReader(""));
				}
			});

			// This may throw a SAXException or IOException
			// The SAX exception may get thrown for various reasons:
			// 1. invalid XML
			// 2. duplicate elements or duplicate element attributes

			Document l_doc = l_parser.parse(m_inSource);

			// DASL searchrequests only contain a single element; should be DAV:searchrequest
			checkSearchStructure(l_doc);

			// The casts and item(0) calls here and below cannot meet a missing node.
			// checkSearchStructure has already required exactly one basicsearch, from, scope, href
			// and select. getElementsByTagNameNS matches descendants at any depth, not only direct
			// children.
			m_basicSearchNode = (Element) l_doc.getDocumentElement().getElementsByTagNameNS("DAV:", "basicsearch").item(0);

			Element l_fromNode = (Element) m_basicSearchNode.getElementsByTagNameNS("DAV:", "from").item(0);

			// DASL from element only contains a single element; should be DAV:scope
			m_scopeNode = (Element) l_fromNode.getElementsByTagNameNS("DAV:", "scope").item(0);

			Element l_hrefNode = (Element) m_scopeNode.getElementsByTagNameNS("DAV:", "href").item(0);

			// DASL SELECT element only contains properties we need to load
			m_selectNode = (Element) m_basicSearchNode.getElementsByTagNameNS("DAV:", "select").item(0);

			// This must run before the branch below, because the branch chooses between all
			// document stores and a single entry based on m_fromPath.
			setFromURIAndFromServer(l_hrefNode);

			// Query based around given resource or docstore
			if (m_fromPath.equals("") || m_fromPath.equals("/"))
			{
				{
					// Query based around searching one or more document stores
					String[] l_docStores = DocumentStore.getAllDocumentStoreNames(m_context);
					if (l_docStores.length == 0)
						throw new ScopeException("DaslStatement:190 - No Document Stores", m_context);	


					// A root scope gets one statement per document store, each with an empty path.
					// All of them share this statement's search counter.
					m_daslStatements = new DaslStatementImpl[l_docStores.length];
					for(int i = 0; i < l_docStores.length; i++)
					{
						m_daslStatements[i] = new DaslStatementImpl(l_docStores[i], "", m_fromServer, m_context, 
																														m_readableOnly, m_basicSearchNode, m_scopeNode, 
																														m_selectNode, m_tempSearchCount);
					}
				}
			}
			else // Query based around one file or directory
			{
				// The path is passed on unchanged, together with the entry's own document store. A
				// path that names nothing is a scope error, not an empty result.
				DirectoryEntry l_de = (DirectoryEntry) FileSystem.findEntry(m_fromServer, m_fromPath, false, m_context);
				if (l_de == null)
					throw new ScopeException("DaslStatementImpl:210 - No Such Resource " + m_fromPath, m_context);

				m_daslStatements = new DaslStatementImpl[1];
				m_daslStatements[0] = new DaslStatementImpl(l_de.getDocstoreName(), m_fromPath, m_fromServer, m_context, 
																												m_readableOnly, m_basicSearchNode, m_scopeNode, 
																												m_selectNode, m_tempSearchCount);
			}

			// -1 means the query gave no DAV:limit, or its nresults had no text.
			int l_limit = getDaslLimit(m_basicSearchNode);
			
			boolean l_usedInternalDaslCutoff = false;
			int l_param = Parameters.getMaxDaslQuerySize();
			// The limit is capped by the server setting. Example: nresults 5000 with a cap of 1000
			// gives 1000 and marks the internal cutoff, while nresults 50 is kept and left
			// unmarked. Any other value, including 0, passes through as given.
			if(l_limit == -1)
			{
				l_limit = l_param;
				// The internal cap was used
				l_usedInternalDaslCutoff = true;
			}
			else if(l_limit > l_param)
			{
				l_limit = l_param;
				// The internal cap was used
				l_usedInternalDaslCutoff = true;
			}
			
			boolean l_limitFound = false;
			// Stores are queried in order with whatever budget remains. Example: a limit of 100
			// and a first store returning 60 entries leaves 40 for the second. Once a store
			// reports it stopped, later stores are skipped; the loop keeps running but does
			// nothing.
			for(int i = 0; i < m_daslStatements.length; i++)
			{
				if(!l_limitFound)
				{
					DaslResultSet l_result = m_daslStatements[i].executeDaslQuery(p_limitQuery, l_limit);
					// The first result becomes the container, and later results are merged into
					// it.
					if(l_return == null)
						l_return = l_result;
					else
						((DaslResultSetImpl)l_return).add(l_result);
					
					l_limit -= ((DaslResultSetImpl)l_result).getNumEntries();
					
		      if (l_result.wasQueryStopped())
		      {
			      l_limitFound = true;
						((DaslResultSetImpl)l_return).setWasQueryStopped(l_result.wasQueryStopped());
		      }
				}
			}
			//If the result set was not cutoff because it has reached the internal cap, then we will just treat it as a
			// user cutoff
			if(!l_usedInternalDaslCutoff)
				((DaslResultSetImpl)l_return).setWasQueryStopped(false);
			
			if (l_return != null)
				((DaslResultSetImpl)l_return).setRootOfQuery(m_fromPath);
				
		} catch (SAXException l_se) {
			if (XSSLog.m_bInfo)
				XSSLog.log(XSSLog.DASL_INFO, "DaslStatement:242", "SAX parser exception in XML body: " + l_se.getMessage());

			// This is thrown from inside a catch, so the UnprocessableEntityException clause below
			// never sees it, and it leaves without the trace log.
			throw new UnprocessableEntityException("DaslStatement:267 - SAX parser error " + l_se.getMessage(), l_se, m_context);
		} catch (IOException l_ioe) {
			throw new StorageServerIOException("DaslStatement:246", l_ioe, m_context);
		} catch (InternalException l_ie) {
			// Internal errors are logged, then rewrapped as storage errors for the caller.
			XSSLog.logException(XSSLog.DASL_ERROR, "DaslStatement:248", l_ie);
			throw new StorageServerException("DaslStatement:249", l_ie, m_context);
		} catch (UnprocessableEntityException l_uee) {
			// This clause and the ScopeException clause only add trace logging and rethrow the
			// exception unchanged.
			if (XSSLog.m_bWebDavTrace)
				XSSLog.log(XSSLog.WEBDAV_TRACE, "DaslStatement:251", l_uee.getMessage());
			throw l_uee;
		} catch (ScopeException l_se) {
			if(XSSLog.m_bWebDavTrace)
  			XSSLog.logException(XSSLog.DASL_INFO, "DaslStatement:258", "Error finding scope for search", l_se);
			throw l_se;
		}

		return l_return;
	}

	/**
	 * Returns path searched for in the DAV:scope element of the search.   Returns
	 * an empty string if the search is for whole database.
	 * @return String path specified in FROM element
	 */
	public String getFromPath()
	{
		return m_fromPath;
	}	

	/**
	 * Returns a string representation of the given object
	 * @return A description of the object
	 */	
	public String toString()
	{
		String  l_query;
		// Before the first executeDaslQuery call, m_fromPath is null and is printed as the word
		// null.
		if (m_inString == null)		
			l_query = " with query constructed from input stream.";
		else
			l_query = " with query \"" + m_inString + "\"";
		return "DaslStatement query constructed to search from " + m_fromPath + l_query;
	}

	/**
	 * @param p_inSource <code>InputSource</code> of <code>DaslStatement</code> XML
	 * @param p_context Current Context
	 */
	private DaslStatement(InputSource p_inSource, Context p_context, boolean p_readableOnly)
	{
		m_inSource = p_inSource;
		m_context = (ContextImpl)p_context;
		m_readableOnly = p_readableOnly;
	}

	/** 
	 * Checks to see that the DASL <code>Document</code> contains the required elements
	 * @throws UnprocessableEntityException if the structure of the query is improper
	 * @see com.bridelin.webdav.dasl.api.UnprocessableEntityException
	 */	
	private void checkSearchStructure(Document p_doc) throws UnprocessableEntityException
	{
		// Rules enforced: the root is DAV:searchrequest; there is exactly one basicsearch, from,
		// scope, href and select; there is no include-versions; and there are zero or one where,
		// orderby and limit. Counts include nested descendants, so a DAV:href anywhere inside
		// scope counts toward the single one allowed.
		Element l_top = p_doc.getDocumentElement();
		if((!"DAV:".equals(l_top.getNamespaceURI())) || (!l_top.getLocalName().equals("searchrequest")))
			throw new UnprocessableEntityException("DaslStatement:768 - missing searchrequest", m_context);

		NodeList l_allBasicSearch = l_top.getElementsByTagNameNS("DAV:", "basicsearch");
		if(l_allBasicSearch.getLength() != 1 || (!(l_allBasicSearch.item(0) instanceof Element)))
			throw new UnprocessableEntityException("DaslStatement:574 - must have single 'searchrequest; element", m_context);

		Element l_basicSearch = (Element) l_allBasicSearch.item(0);
		NodeList l_allFrom = l_basicSearch.getElementsByTagNameNS("DAV:", "from");
		if(l_allFrom.getLength() != 1 || (!(l_allFrom.item(0) instanceof Element)))
			throw new UnprocessableEntityException("DaslStatement:766 - must have single 'from' element", m_context);

		Element l_fromNode = (Element) l_allFrom.item(0);
		NodeList l_allScope = l_fromNode.getElementsByTagNameNS("DAV:", "scope");
		if(l_allScope.getLength() != 1 || (!(l_allScope.item(0) instanceof Element)))
			throw new UnprocessableEntityException("DaslStatement:773 - must have single 'scope' element in 'from'", m_context);

		Element l_scopeNode = (Element) l_allScope.item(0);
		NodeList l_allHref = l_scopeNode.getElementsByTagNameNS("DAV:", "href");
		if(l_allHref.getLength() != 1 || (!(l_allHref.item(0) instanceof Element)))
			throw new UnprocessableEntityException("DaslStatement:780 - must have single 'href' element in 'scope'", m_context);

		NodeList l_includeVersions = l_scopeNode.getElementsByTagNameNS("DAV:", "include-versions");
		if(l_includeVersions.getLength() != 0)
			throw new UnprocessableEntityException("DaslStatement:357 - cannot have 'include-versions' element in 'scope'", m_context);

		NodeList l_allSelect = l_basicSearch.getElementsByTagNameNS("DAV:", "select");
		if(l_allSelect.getLength() != 1 || (!(l_allSelect.item(0) instanceof Element)))
			throw new UnprocessableEntityException("DaslStatement:719 - must have one 'select' element", m_context);

		NodeList l_allWhere = l_basicSearch.getElementsByTagNameNS("DAV:", "where");
		// Zero where elements is allowed. The same pattern holds for orderby and limit below.
		if(l_allWhere.getLength() != 0 && (l_allWhere.getLength() > 1 || (!(l_allWhere.item(0) instanceof Element))))
			throw new UnprocessableEntityException("DaslStatement:689 - too many or incorrect 'where' elements", m_context);

		NodeList l_allOrderBy = l_basicSearch.getElementsByTagNameNS("DAV:", "orderby");
		if(l_allOrderBy.getLength() != 0 && (l_allOrderBy.getLength() > 1 || (!(l_allOrderBy.item(0) instanceof Element))))
			throw new UnprocessableEntityException("DaslStatement:613 - too many or incorrect 'orderby' elements", m_context);

		NodeList l_allLimit = l_basicSearch.getElementsByTagNameNS("DAV:", "limit");
		if(l_allLimit.getLength() != 0 && (l_allLimit.getLength() > 1 || (!(l_allLimit.item(0) instanceof Element))))
			throw new UnprocessableEntityException("DaslStatement:618 - too many or incorrect 'limit' elements", m_context);
	}

	/**
	 * Reads the DASL nresults limit of the query.
	 * @param p_basicSearchNode The DAV:basicsearch node of the DASL query
	 * @return The limit to be used on the query, or -1 if none is given
	 */
	private int getDaslLimit(Element p_basicSearchNode) throws UnprocessableEntityException
	{
		// -1 is returned when there is no limit element, or when nresults has no text child.
		int l_limit = -1;

		NodeList l_limitNodes = p_basicSearchNode.getElementsByTagNameNS("DAV:", "limit");
		if (l_limitNodes.getLength() == 1) {
			NodeList l_nresultNodes = ((Element) l_limitNodes.item(0)).getElementsByTagNameNS("DAV:", "nresults");

			if (l_nresultNodes.getLength() != 1)
				throw new UnprocessableEntityException("DaslStatementImpl:827 - no nresult in limit element", m_context);

			NodeList l_limitValueNodes = ((Element) l_nresultNodes.item(0)).getChildNodes();
			String l_literalValue = null;

			// Every text child is parsed on its own and the last one wins, so text split by a
			// comment is not joined. Whitespace-only text, non-decimal text and text beyond the
			// int range are all rejected.
			for (int i = 0; i < l_limitValueNodes.getLength(); i++) {
				Node l_value = l_limitValueNodes.item(i);
				if (l_value instanceof Text) {
					try {
						l_limit = (new Integer(l_value.getNodeValue().trim())).intValue();
					} catch (NumberFormatException l_nfe) {
						throw new UnprocessableEntityException("DaslStatementImpl:836 - limit must be a number", m_context);
					}
				}
			}
		}
		else if (l_limitNodes.getLength() > 1)
			// Should not reach here -- already checked in checkSearchStructure().
			throw new UnprocessableEntityException("DaslStatementImpl:822 - too many limit nodes", m_context);
		
		return l_limit;
	}
	
	/**
	 * Reads the first text child of DAV:href, maps its URL to a virtual server, and reduces the
	 * URL's file part to a path below the WebDAV prefix. The fields are set only when this
	 * succeeds, so a failed call leaves earlier values in place.
	 */
	private void setFromURIAndFromServer(Element p_hrefNode) throws ScopeException
	{
		// Get the text value of DAV:href
		NodeList l_hrefChildList = p_hrefNode.getChildNodes();

		boolean l_found = false;

		String l_fromPath = null;
		VirtualServer l_fromServer = null;

		// Only the first text child is used; any later ones are ignored.
		for (int i = 0; false == l_found && i < l_hrefChildList.getLength(); i++) {
			Node l_hrefChild = l_hrefChildList.item(i);
			if (l_hrefChild instanceof Text) {
				// Make sure the value of DAV:href is valid; if not, throw a
				// ScopeException
				URL l_hrefURL = null;
				String l_text = l_hrefChild.getNodeValue().trim();
				try {
					l_hrefURL = new URL(l_text);
					l_fromServer = VirtualServer.find(l_hrefURL);
					if ((!isURLAddressValid(l_text)) || l_fromServer == null) {
						throw new ScopeException("DaslStatement:642 - Invalid FROM href", m_context);
					}
				} catch (MalformedURLException l_mue) {
					throw new ScopeException("DaslStatement:669 - Malformed URL in from", l_mue, m_context);
				}
				
				// The file part is decoded before the prefix is cut.
				l_fromPath = ServletUtil.httpSafe2String(l_hrefURL.getFile());

				try {
					// Only the prefix length is dropped; the leading characters are not compared
					// to the prefix. A file part shorter than the prefix throws, and that becomes
					// a scope error.
					l_fromPath = l_fromPath.substring(Parameters.getWebdavServletOutPrefix().length());
				} catch (StringIndexOutOfBoundsException l_sioobe) {
					throw new ScopeException("DaslStatement:776 - Invalid FROM href", l_sioobe, m_context);
				}
				
				// The path may come back with a trailing slash at this point, so we cut it off here.
				if (l_fromPath.endsWith("/"))
					l_fromPath = l_fromPath.substring(0, l_fromPath.length() - 1);

				// A scope of only the prefix plus a slash is left empty here, which
				// executeDaslQuery reads as a search of all stores.
				l_found = true;
			}
		}

		// Reached when href has no text child.
		if (l_fromPath == null)
			throw new ScopeException("DaslStatement:789 - no path specified in from ", m_context);

		m_fromPath = l_fromPath;
		m_fromServer = l_fromServer;
	}
		
	/**
	 * Return true only if the given string can be parsed as a URL.
	 * @param p_address String to verify
	 *
	 * @return boolean True if the address is a valid URL
	 */
	private static boolean isURLAddressValid(String p_address)
	{
		URL l_URL = null;
		try{
			l_URL = new URL(p_address);
			return true;
		}catch(MalformedURLException l_mue){
			return false;
		}
	}

	/**
	 * There is one counter per statement, starting at zero in the instance initializer below. It
	 * is passed to every DaslStatementImpl this statement creates, so they all share it.
	 */
	private Sequence m_tempSearchCount;
	
	private Element m_basicSearchNode = null;
	private Element m_scopeNode       = null;
	private Element m_selectNode      = null;

	private InputSource m_inSource;
	private VirtualServer m_fromServer;
	private ContextImpl m_context;
	private String m_fromPath;
	private String m_inString;
	private boolean m_readableOnly;
	
	/**
	 * Filled by executeDaslQuery: one entry per document store for a root scope, otherwise a
	 * single entry.
	 */
	private DaslStatementImpl[] m_daslStatements;

	{ m_tempSearchCount = new Sequence(0); }
	private static final String RCSVersion = 
		ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/dasl/api/DaslStatement.java,v 42.5 2004/09/24 04:45:17 asmith Exp $");
}
