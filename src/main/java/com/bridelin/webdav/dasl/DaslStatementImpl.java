/*
 * Turns a DASL basicsearch request, already parsed into DOM elements, into SQL fragments and runs
 * them through DaslQuery.executeQuery. executeDaslQuery reads the scope depth, opens a database
 * connection, allocates a search id and temporary table, and loads the SQL template classes. It
 * then reads the select mode and selected properties, builds the WHERE text and binds from a tree
 * of logical operations and leaf operators, appends the ORDER BY text, and passes everything to
 * the query. The parsing methods share the m_where, m_from, m_orderBy and inline-view buffers and
 * their bind vectors. When a contains operator was parsed, the temporary table is cleaned up in a
 * finally block.
 */
package com.bridelin.webdav.dasl;

import com.bridelin.common.InternalException;
import com.bridelin.common.Sequence;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.StringUtil;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.URL;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.Xml;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.fileSystem.DaslQuery;
import com.bridelin.fileSystem.properties.Namespace;
import com.bridelin.fileSystem.properties.PropertyDefinitionImpl;
import com.bridelin.fileSystem.properties.PropertyID;
import com.bridelin.fileSystem.properties.sql.DaslSql;
import com.bridelin.fileSystem.properties.sql.DeadPropertySql;
import com.bridelin.security.ContextImpl;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.webdav.WebdavResource;
import com.bridelin.webdav.api.BadRequestException;
import com.bridelin.webdav.dasl.api.DaslResultSet;
import com.bridelin.webdav.dasl.api.QuerySchemaException;
import com.bridelin.webdav.dasl.api.ScopeException;
import com.bridelin.webdav.dasl.api.UnprocessableEntityException;
import com.bridelin.webdav.dasl.operation.AndOperation;
import com.bridelin.webdav.dasl.operation.LogicalOperation;
import com.bridelin.webdav.dasl.operation.OrOperation;
import com.bridelin.webdav.dasl.operation.RootOperation;
import com.bridelin.webdav.dasl.operator.CommentOperator;
import com.bridelin.webdav.dasl.operator.CompareOperator;
import com.bridelin.webdav.dasl.operator.ContentOperator;
import com.bridelin.webdav.dasl.operator.IsCollectionOperator;
import com.bridelin.webdav.dasl.operator.Operator;
import com.bridelin.webdav.dasl.operator.SpecialOperator;

import java.net.MalformedURLException;
import java.text.ParseException;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Holds one search request's DOM nodes and the SQL it builds from them. The buffers are only
 * appended to and never cleared, so each instance serves one executeDaslQuery call.
 */
public class DaslStatementImpl
	{
	//**************utility class to help us map the XML nodes to our operator codes *********
	private class XmlMap {
		/**
		 * One table entry: an element namespace URI and local name, and the operator code they
		 * stand for.
		 */
		private String m_ns;
		private String m_name;
		private int m_operator;

		private XmlMap(String p_ns, String p_name, int p_operator) {
			m_ns=p_ns;
			m_name=p_name;
			m_operator=p_operator;
		}

		/**
		 * Both parts must match exactly. A null p_ns never matches, because the stored namespace
		 * is the receiver of equals, so an element with no namespace maps to nothing.
		 */
		private boolean equals(String p_ns, String p_name) {
			return m_ns.equals(p_ns) && m_name.equals(p_name);
		}

		private int getOperator() {
			return m_operator;
		}
	}

	/**
	 * Lookup table from namespace plus local name to operator code. mapOperator returns the first
	 * match, so entries must stay unique. "is-defined" and "isdefined" are both accepted as
	 * IS_DEFINED. The codes must line up with the case labels in parseWhere.
	 */
	private XmlMap[] m_map = {
		new XmlMap("DAV:", "lt", DaslResultSetImpl.LESS_THAN),
		new XmlMap("DAV:", "lte", DaslResultSetImpl.LESS_THAN_OR_EQUAL),
		new XmlMap("DAV:", "gt", DaslResultSetImpl.GREATER_THAN),
		new XmlMap("DAV:", "gte", DaslResultSetImpl.GREATER_THAN_OR_EQUAL),
		new XmlMap("DAV:", "eq", DaslResultSetImpl.EQUAL),
		new XmlMap("DAV:", "like", DaslResultSetImpl.LIKE),
		new XmlMap("DAV:", "contains", DaslResultSetImpl.CONTAINS),

		new XmlMap("http://www.bridelin.com/namespaces/StorageServer", "some-lt", DaslResultSetImpl.SOME_LESS_THAN),
		new XmlMap("http://www.bridelin.com/namespaces/StorageServer", "some-lte", DaslResultSetImpl.SOME_LESS_THAN_OR_EQUAL),
		new XmlMap("http://www.bridelin.com/namespaces/StorageServer", "some-gt", DaslResultSetImpl.SOME_GREATER_THAN),
		new XmlMap("http://www.bridelin.com/namespaces/StorageServer", "some-gte", DaslResultSetImpl.SOME_GREATER_THAN_OR_EQUAL),
		new XmlMap("http://www.bridelin.com/namespaces/StorageServer", "some-eq", DaslResultSetImpl.SOME_EQUAL),
		new XmlMap("http://www.bridelin.com/namespaces/StorageServer", "some-like", DaslResultSetImpl.SOME_LIKE),
		new XmlMap("http://www.bridelin.com/namespaces/StorageServer", "some-ne", DaslResultSetImpl.SOME_NOT_EQUAL),

		new XmlMap("DAV:", "is-defined", DaslResultSetImpl.IS_DEFINED),
		new XmlMap("DAV:", "isdefined", DaslResultSetImpl.IS_DEFINED),
		new XmlMap("DAV:", "is-collection", DaslResultSetImpl.IS_COLLECTION),
		new XmlMap("http://www.bridelin.com/namespaces/StorageServer", "comment-contains", DaslResultSetImpl.COMMENT_CONTAINS),

		new XmlMap("DAV:", "and", AND_OPERATION),
		new XmlMap("DAV:", "or", OR_OPERATION),
		new XmlMap("DAV:", "not", NOT_OPERATION),
	};

	/**
	 * Only stores the request's nodes and context. Nothing is parsed or checked until
	 * executeDaslQuery runs.
	 */
	public DaslStatementImpl(String p_fileSystem,
							 String p_fromPath,
							 VirtualServer p_fromServer,
                             ContextImpl p_context,
							 boolean readableOnly,
							 Element p_basicSearchNode,
							 Element p_scopeNode,
							 Element p_selectNode,
                             Sequence p_tempSearchCount) {
		m_fileSystem=p_fileSystem;
		m_fromPath=p_fromPath;
		m_fromServer=p_fromServer;
		m_context=p_context;
		m_readableOnly=readableOnly;
		m_basicSearchNode = p_basicSearchNode;
		m_scopeNode = p_scopeNode;
		m_selectNode = p_selectNode;
        // Handed on to each ContentOperator built for a contains clause.
        m_tempSearchCount = p_tempSearchCount;
	}

	/**
	* Builds the SQL for the search request and runs it.
	* @return a valid result set
	*/
	public DaslResultSet executeDaslQuery(boolean p_limitQuery, int p_limit)
	throws BridelinException
		{
        // Stays empty for ALLPROP mode; only PROP mode fills it.
        Vector l_selectProperties = new Vector();
        String l_mode = null;
		// Reset here because only parseWhere sets it, and the finally block depends on it to
		// decide whether cleanup is needed.
		m_hasContainsStmt = false;
		DaslResultSet l_return = null;
		// Set only after executeQuery and the trace log succeed. The finally block uses it to tell
		// a failed cleanup after success from one during an already failing search.
		boolean l_completed = false;
		try
		{

        try
            {
            	// make sure depth is valid and set it
			try {
				// getDepth reports a missing or malformed depth element itself as a
				// ScopeException. An InternalException from getDepthCode, meaning the text was not
				// an accepted depth, is turned into an InvalidRequestException instead.
				m_depth=WebdavUtil.getDepthCode(getDepth(m_scopeNode));}
			catch(InternalException e)
				{throw new InvalidRequestException("Invalid depth element", m_context);}

            if (XSSLog.m_bWebDavTrace) XSSLog.log(XSSLog.WEBDAV_TRACE, "DaslStatementImpl:249", "Searching FromURI = "+m_fromPath+" and server = "+m_fromServer.getName()+" and depth "+m_depth);

            // The connection, search id and temp table name must exist before parseWhereNode,
            // because ContentOperator is built with m_dbcon, m_searchID, m_tempTableName and
            // m_depth.
            m_dbcon = m_context.getDBConnection(m_fileSystem);

            // Each search gets a new id from the xyf_searches sequence. The same id keys the
            // temporary table and its cleanup.
            m_searchID = SequenceGenerator.getNextval("xyf_searches");
            m_tempTableName = m_dbcon.initializeTemporaryTable("XYF_SEARCH_TEMP", m_searchID);


            //Additional SQL templates to parse the non-standard portions of the search request
            m_daslSql = (DaslSql)m_dbcon.sqlClassLookup("com.bridelin.fileSystem.properties");
			// The inline-view template is used alongside m_daslSql when the operation tree writes
			// its SQL in parseWhereNode.
			m_inlineDaslSql = (DaslSql)m_dbcon.sqlClassLookup("com.bridelin.fileSystem.properties.InlineView");
            m_deadSql= (DeadPropertySql)m_dbcon.sqlClassLookup("com.bridelin.fileSystem.properties.DeadProperty");

				// get the select mode.
            l_mode = getSelectMode(m_selectNode);

			// queryschema searches are not supported
            if(l_mode.equals("QUERYSCHEMA"))
				{
                // A queryschema select is rejected before any WHERE parsing, so no contains
                // operator exists yet and no cleanup runs.
                throw new QuerySchemaException(m_fromServer, m_fromPath, m_context);
            	}
            	// if it wasn't a query schema, we can load any selected properties
			if(l_mode.equals("PROP"))
				{
				// stores the selected properties in a vector
                l_selectProperties = getSelectProperties(m_selectNode);
				}


			// construct the WHERE and FROM clauses of the SQL string
			parseWhereNode(m_basicSearchNode);
			// Runs after parseWhereNode. ORDER BY writing receives the same from, where and bind
			// containers, so anything it adds comes after the WHERE text and its binds.
			parseOrderByNode(m_basicSearchNode);


			}
        catch (InternalException ie)
            {
            // Failures inside the application are logged and wrapped as StorageServerException.
            // Parse errors become UnprocessableEntityException. Unprocessable-entity and scope
            // errors are rethrown as they are, after an optional trace. Only the setup and parsing
            // steps above are covered; errors from the lines below pass straight through the
            // finally block.
            XSSLog.logException(XSSLog.DASL_ERROR, "DaslStatementImpl:248", ie);
            throw new StorageServerException("DaslStatementImpl:249", ie, m_context);
            }
        catch (UnprocessableEntityException uee)
            {
            if (XSSLog.m_bWebDavTrace) XSSLog.log(XSSLog.WEBDAV_TRACE, "DaslStatementImpl:251", uee.getMessage());
            throw uee;
            }
        catch (ParseException pe)
            {
            if (XSSLog.m_bInfo) XSSLog.logException(XSSLog.WEBDAV_INFO, "DaslStatementImpl:254", "Parse Exception in XML body", pe);
            throw new UnprocessableEntityException("DaslStatementImpl:256", m_context);
            }
        catch (ScopeException se)
            {
            if (XSSLog.m_bWebDavTrace) XSSLog.logException(XSSLog.DASL_INFO, "DaslStatementImpl:258", "Error finding scope for search", se);
            throw se;
            }
  		// The resource for the search root is looked up and handed to executeQuery together with
  		// all the collected SQL parts.
  		WebdavResource l_resource = WebdavResource.getWebdavResource(m_fromServer, m_fromPath, false, m_context);
        //This line executes the final SQL statement.
		l_return = DaslQuery.executeQuery( m_fileSystem,
		                                                 m_fromServer,
		                                                 m_fromPath,
		                                                 m_depth,
                                                         m_inlineViews,
		                                                 m_from.toString(),
		                                                 m_where.toString(),
		                                                 m_orderBy.toString(),
														 m_inlineViewsBinds,
		                                                 m_whereBinds,
		                                                 m_context,
		                                                 m_readableOnly,
                                                         p_limit,
		                                                 l_mode,
		                                                 l_selectProperties,
		                                                 p_limitQuery,
														 l_resource);

		// The result is cast to DaslResultSetImpl here only to log its entry count.
		if (XSSLog.m_bWebDavTrace) XSSLog.log(XSSLog.WEBDAV_TRACE, "DaslStatementImpl:317", "Where clause = "+m_where.toString()+" m_whereBinds = "+StringUtil.vectorToString(m_whereBinds)+" and number of results = "+((DaslResultSetImpl)l_return).getNumEntries());

		l_completed = true;
		}
		finally
		{
		// Cleanup runs only if parseWhere reached a CONTAINS leaf, which is the only place
		// m_hasContainsStmt is set to true.
		if (m_hasContainsStmt)
			{
			// Cleanup runs only when a contains operator was parsed, once executeQuery has
			// returned or the search has failed.
			try {m_dbcon.cleanupTemporaryTable("XYF_SEARCH_TEMP", m_searchID);}
            catch (InternalException ie)
				{
				// A cleanup failure after a completed search is thrown. During a failing search it
				// is only logged, because throwing from finally would hide the original exception.
				if (l_completed) throw new StorageServerException("DaslStatementImpl:496", ie, m_context);
				XSSLog.logException(XSSLog.DASL_ERROR, "DaslStatementImpl:496", ie);
				}
			}
		}

		// Null is never returned here: on any failure an exception leaves the method first.
		return l_return;
   		}

	//******************************************************************************
	//*******************************Begin WHERE Clause*****************************
	//******************************************************************************
    //  Take the where element in the DOM, extract the operations out of it
    //  top-level operations are collected under a RootOperation
	private void parseWhereNode(Element p_basicSearchNode)
	throws UnprocessableEntityException, StorageServerException, ScopeException, ParseException, BadRequestException, InternalException {
        	// the where element is optional
        NodeList l_allWhere = p_basicSearchNode.getElementsByTagNameNS("DAV:","where");

        // Never used below.
        int l_operationCount=0;
        // getElementsByTagNameNS searches all descendants, so a DAV:where at any depth is counted.
        // With none, the WHERE buffers and binds are left untouched.
        if(l_allWhere.getLength()==1)
            {
			// Every child element of where is parsed into the same RootOperation, so several
			// top-level conditions all become children of that root.
			Element[] l_conds = Xml.getChildElements(l_allWhere.item(0));
			// An empty where element is rejected rather than treated as "match all".
			if (l_conds.length==0) throw new UnprocessableEntityException("DaslStatementImpl:801 - where clause must have operation", m_context);
			RootOperation l_root=new RootOperation();
		    for(int i=0;i<l_conds.length;i++) {
		        parseWhere(l_conds[i], l_root, false);
			}
		    // The constructor receives the shared inline-view, from, where and order-by buffers,
		    // so getSql writes its text straight into this statement's fields.
		    DaslSqlConstructor l_cons = new DaslSqlConstructor(m_daslSql, m_inlineDaslSql, m_inlineViews, m_from, m_where, m_orderBy);
			l_root.getSql(l_cons);
		    // Binds are collected by the constructor and copied into the statement's vectors only
		    // after getSql has produced the matching SQL text.
		    m_inlineViewsBinds.addAll(l_cons.getInlineViewsBinds());
		    m_whereBinds.addAll(l_cons.getWhereBinds());

			}
        else if(l_allWhere.getLength()>1)
            throw new UnprocessableEntityException("DaslStatementImpl:715 - too many 'where' elements", m_context);
		}


	/**
	 * Builds the operation tree recursively. p_not carries the pending negation down to the leaves
	 * instead of creating a node for it.
	 */
	private void parseWhere(Element p_node, LogicalOperation p_parent, boolean p_not)
    throws InternalException, ScopeException, StorageServerException, UnprocessableEntityException	{

		// Returns -1 when no table entry matches, which ends in the default branch's exception.
		int l_op = mapOperator(p_node.getNamespaceURI(), p_node.getLocalName());

		// and/or become a logical operation holding their children;
		// under a negation and and or swap roles.
        if(l_op==AND_OPERATION || l_op==OR_OPERATION)
			{
			LogicalOperation l_opn;
		    // Negation is pushed inward by De Morgan's rule. For example, not(and(a,b)) reaches
		    // here with p_not true and becomes an OrOperation whose children a and b are built
		    // negated.
		    if (l_op==AND_OPERATION && !p_not || l_op==OR_OPERATION && p_not)
		    	l_opn=new AndOperation();
		    else
		    	l_opn=new OrOperation();
		    Element[] l_kids = Xml.getChildElements(p_node);
		    for(int i=0;i<l_kids.length;i++)
				parseWhere(l_kids[i], l_opn, p_not);
			// Rejects an and/or that ends up with no children, including one whose only children
			// were empty not elements.
			if (l_opn.getNodes().length<1)
				throw new UnprocessableEntityException(p_node.getLocalName()+" must contain at least one valid operator or operation.", m_context);
			p_parent.addOperation(l_opn);
			}
		else // Make a leaf node
			{
		    // Each leaf operator reads its own operands from p_node and receives p_not, so
		    // negation is applied inside the operator.
		    switch(l_op) {
		        case DaslResultSetImpl.EQUAL:
		        case DaslResultSetImpl.LESS_THAN:
		        case DaslResultSetImpl.LESS_THAN_OR_EQUAL:
		        case DaslResultSetImpl.GREATER_THAN:
		        case DaslResultSetImpl.GREATER_THAN_OR_EQUAL:
		        case DaslResultSetImpl.LIKE:
		        case DaslResultSetImpl.SOME_EQUAL:
		        case DaslResultSetImpl.SOME_LESS_THAN:
		        case DaslResultSetImpl.SOME_LESS_THAN_OR_EQUAL:
		        case DaslResultSetImpl.SOME_GREATER_THAN:
		        case DaslResultSetImpl.SOME_GREATER_THAN_OR_EQUAL:
		        case DaslResultSetImpl.SOME_LIKE:
		        case DaslResultSetImpl.SOME_NOT_EQUAL:
		            {
		            p_parent.addOperator(new CompareOperator(l_op, m_context, p_node, p_not));
		            break;
		            }
		        case DaslResultSetImpl.CONTAINS:
					{
					// Records that a temporary-table search was set up, so executeDaslQuery cleans
					// it up in its finally block.
					m_hasContainsStmt=true;
		            // Needs the depth, temp table name, connection and search id, which
		            // executeDaslQuery has already set by the time parsing starts.
		            p_parent.addOperator(new ContentOperator(l_op, m_context, p_node, p_not, m_fromServer, m_fromPath, m_depth, m_tempTableName, m_dbcon, m_searchID, m_tempSearchCount));
		            break;
					}
		        case DaslResultSetImpl.IS_DEFINED:
		            {
		            p_parent.addOperator(new SpecialOperator(l_op, m_context, p_node, p_not));
		            break;
		            }
		        case DaslResultSetImpl.IS_COLLECTION:
		            {
		            p_parent.addOperator(new IsCollectionOperator(l_op, m_context, p_node, p_not));
		            break;
		            }
		        case DaslResultSetImpl.COMMENT_CONTAINS:
		            {
		            p_parent.addOperator(new CommentOperator(l_op, m_context, p_node, p_not, m_dbcon));
		            break;
		            }

			// not: parse the children with the negation flipped
		        case NOT_OPERATION:
					{
					// A not adds no node of its own. Its children are attached to the current
					// parent with the flag flipped, so not(not(x)) yields plain x. A not with
					// several children adds each one, negated, to the parent's and/or. A not with
					// no children adds nothing.
					Element[] l_rghtKid = Xml.getChildElements(p_node);
		            for(int i=0;i<l_rghtKid.length;i++) {
		            	parseWhere(l_rghtKid[i], p_parent, !p_not);
					}
		            break;
					}
				// Reached for any element missing from m_map, including elements with no
				// namespace, since mapOperator returns -1 for them.
				default:
					throw new UnprocessableEntityException("Unknown operation in DASL query DAV:where ["
								+p_node.getNamespaceURI()+p_node.getLocalName()+"]", m_context);
			}
		}
	}

	//******************************************************************************
	//*********************Request structure and SELECT block***********************
	//******************************************************************************
	private void checkSearchStructure(Document p_doc)
	throws UnprocessableEntityException
		{
        // Checks the required shape of a search request one level at a time. Each
        // getElementsByTagNameNS call counts matches at any depth below its starting element.
        // Exactly one basicsearch, from, scope, href and select is required. where, orderby and
        // limit are optional, with at most one of each.
        Element l_top = p_doc.getDocumentElement();
        if("DAV:".equals(l_top.getNamespaceURI()) &&
           l_top.getLocalName().equals("searchrequest"))
            {
            NodeList l_allBasicSearch = l_top.getElementsByTagNameNS("DAV:","basicsearch");
            if(l_allBasicSearch.getLength()==1 && l_allBasicSearch.item(0) instanceof Element)
                {
                Element l_basicSearch = (Element)l_allBasicSearch.item(0);
                NodeList l_allFrom = l_basicSearch.getElementsByTagNameNS("DAV:","from");
                if(l_allFrom.getLength()==1 && l_allFrom.item(0) instanceof Element)
                    {
                    Element l_fromNode = (Element)l_allFrom.item(0);
                    NodeList l_allScope = l_fromNode.getElementsByTagNameNS("DAV:","scope");
                    if(l_allScope.getLength()==1 && l_allScope.item(0) instanceof Element)
                        {
                        Element l_scopeNode = (Element)l_allScope.item(0);
                        NodeList l_allHref = l_scopeNode.getElementsByTagNameNS("DAV:","href");
                        if(l_allHref.getLength()==1 && l_allHref.item(0) instanceof Element)
                            {
                            NodeList l_allSelect = l_basicSearch.getElementsByTagNameNS("DAV:","select");
                            if(l_allSelect.getLength()==1 && l_allSelect.item(0) instanceof Element)
                                {
                                NodeList l_allWhere = l_basicSearch.getElementsByTagNameNS("DAV:","where");
                                // Passes only when there is no where, or exactly one that is an
                                // Element.
                                if(!(l_allWhere.getLength()==0 || (l_allWhere.getLength()==1 && l_allWhere.item(0) instanceof Element)))
                                    throw new UnprocessableEntityException("DaslStatementImpl:689 - too many or incorrect 'where' elements", m_context);
                                NodeList l_allOrderBy = l_basicSearch.getElementsByTagNameNS("DAV:","orderby");
                                if(!(l_allOrderBy.getLength()==0 || (l_allOrderBy.getLength()==1 && l_allOrderBy.item(0) instanceof Element)))
                                    throw new UnprocessableEntityException("DaslStatementImpl:613 - too many or incorrect 'orderby' elements", m_context);
                                NodeList l_allLimit = l_basicSearch.getElementsByTagNameNS("DAV:","limit");
                                if(!(l_allLimit.getLength()==0 || (l_allLimit.getLength()==1 && l_allLimit.item(0) instanceof Element)))
                                    throw new UnprocessableEntityException("DaslStatementImpl:618 - too many or incorrect 'limit' elements", m_context);
                                }
                            else throw new UnprocessableEntityException("DaslStatementImpl:719 - must have one 'select' element", m_context);
                            }
                        else throw new UnprocessableEntityException("DaslStatementImpl:780 - must have single 'href' element in 'scope'", m_context);
                        }
                    else throw new UnprocessableEntityException("DaslStatementImpl:773 - must have single 'scope' element in 'from'", m_context);
                    }
                else throw new UnprocessableEntityException("DaslStatementImpl:766 - must have single 'from' element", m_context);
                }
            else throw new UnprocessableEntityException("DaslStatementImpl:574 - must have single 'searchrequest; element", m_context);
            }
		else throw new UnprocessableEntityException("DaslStatementImpl:768 - missing searchrequest", m_context);
		}

	/**
	 * Reads the scope href into a path and virtual server. Only the first Text child is used:
	 * l_found stops the loop once it has been handled.
	 */
	private void setFromURIAndFromServer(Element p_hrefNode)
	throws ScopeException
		{
        NodeList l_hrefChildList = p_hrefNode.getChildNodes();//This is a list of text nodes in practice
        boolean l_found = false;
        String l_fromPath = null;
		VirtualServer l_fromServer = null;
        for(int i=0;!l_found && i < l_hrefChildList.getLength();i++)
            {
            Node l_hrefChild = l_hrefChildList.item(i);
            if(l_hrefChild instanceof Text)
                {
				URL l_hrefURL = null;
				String l_text = l_hrefChild.getNodeValue();
                try
                    {
					// The trimmed text is parsed, and VirtualServer.find picks the server for that
					// URL. An unparseable URL becomes a ScopeException.
					l_hrefURL = new URL(l_text.trim());
					l_fromServer=VirtualServer.find(l_hrefURL);
                    if(!isURLAddressValid(l_text) || l_fromServer==null)
                        throw new ScopeException("DaslStatementImpl:642 - Invalid FROM href", m_context);
                    }
                catch (MalformedURLException mue) {throw new ScopeException("DaslStatementImpl:669 - Malformed URL in from", mue, m_context);}
				// The URL's file part is converted with httpSafe2String. Then as many leading
				// characters as the webdav servlet prefix has are dropped, so a path shorter than
				// the prefix raises StringIndexOutOfBoundsException, reported as a ScopeException.
				l_fromPath = ServletUtil.httpSafe2String(l_hrefURL.getFile());
				try
					{l_fromPath=l_fromPath.substring(Parameters.getWebdavServletOutPrefix().length());}
                catch(StringIndexOutOfBoundsException e)
					{throw new ScopeException("DaslStatementImpl:776 - Invalid FROM href", e, m_context);}
				// One trailing slash is removed. With a four-character prefix, "/dav/docs/"
				// becomes "/docs/" and then "/docs".
				if (l_fromPath.endsWith("/"))
					l_fromPath = l_fromPath.substring(0, l_fromPath.length()-1);

				l_found=true;
				}
			}
		// Reached when href has no Text child at all.
		if(l_fromPath==null)
			throw new ScopeException("DaslStatementImpl:789 - no path specified in from ", m_context);

        // The fields are overwritten only after every check has passed, so a failure leaves the
        // previous values in place.
        m_fromPath = l_fromPath;
        m_fromServer=l_fromServer;
		}

    // Reads the text of the single depth element in the scope
	private String getDepth(Element p_scopeNode)
	throws ScopeException
			{
	        NodeList l_allDepth = p_scopeNode.getElementsByTagNameNS("DAV:","depth");
    	    // With no depth element, item(0) is null, so the instanceof test also fails. Zero or
    	    // several depth elements both throw.
    	    if(l_allDepth.getLength()>1 || !(l_allDepth.item(0) instanceof Element))
        	    throw new ScopeException("DaslStatementImpl:674 - too many or incorrect 'depth' element", m_context);
        	Element l_depthNode = (Element)l_allDepth.item(0);
        	NodeList l_depthNodeList = l_depthNode.getChildNodes();
       		// The depth must be a single text node. Mixed content, comments or an empty element
       		// are rejected. The trimmed text is returned for WebdavUtil.getDepthCode to interpret.
       		if(!(l_depthNodeList.getLength()==1 && l_depthNodeList.item(0) instanceof Text))
	    			throw new ScopeException("DaslStatementImpl:781 - illegal depth node contents", m_context);
			return l_depthNodeList.item(0).getNodeValue().trim();

        }

	private String getSelectMode(Element p_selectNode)
	throws UnprocessableEntityException
		{
		String l_mode;
        // Checked in priority order: allprop, then queryschema, then prop. A select holding both
        // allprop and prop yields ALLPROP. Two allprop elements fail the first test and fall
        // through to the later ones.
        NodeList l_allAllProp = p_selectNode.getElementsByTagNameNS("DAV:","allprop");
        if(l_allAllProp.getLength()==1)
            l_mode="ALLPROP";
        else
            {
            NodeList l_allQuerySchema = p_selectNode.getElementsByTagNameNS("DAV:","queryschema");
            if(l_allQuerySchema.getLength()==1)
                l_mode="QUERYSCHEMA";
            else
                {
                NodeList l_allProp = p_selectNode.getElementsByTagNameNS("DAV:","prop");
                if(l_allProp.getLength()==1 && l_allProp.item(0) instanceof Element )
                    l_mode="PROP";
                else
                    throw new UnprocessableEntityException("DaslStatementImpl:700 - illegal prop element usage", m_context);
                }
            }
		return l_mode;
		}

    /**
     * Load all the properties listed in the prop element
     */
    private Vector getSelectProperties(Element p_selectNode)
    throws UnprocessableEntityException, InternalException, StorageServerException
        {
        Vector l_selectProperties = new Vector(5);

        // Matches prop elements at any depth under select, and requires exactly one.
        NodeList l_allProps = p_selectNode.getElementsByTagNameNS("DAV:","prop");
        if (l_allProps.getLength()!=1) throw new UnprocessableEntityException("DaslStatementImpl:786 -  >1 prop element in select", m_context);

        // The "*" search returns every descendant element, not just direct children. So
        // <prop><a:x><a:y/></a:x></prop> selects both x and y.
        NodeList l_prop = ((Element)l_allProps.item(0)).getElementsByTagName("*");
        for (int i=0; i<l_prop.getLength(); i++)
            {
            Node l_propertyNode = l_prop.item(i);

            if (l_propertyNode instanceof Element)
                {
                // see if this namespace has already been saved, if not, add it as a temporary
                    Namespace l_namespace = Namespace.find(l_propertyNode.getNamespaceURI());
                    // A namespace not already known is given a temporary Namespace, so unknown
                    // properties can still be selected.
                    if (l_namespace==null) l_namespace = Namespace.getTemporaryNamespace(l_propertyNode.getNamespaceURI());
                l_selectProperties.addElement(new PropertyID(l_namespace, l_propertyNode.getLocalName()));
                }
            }
        // A prop element with no element children is rejected.
        if (l_selectProperties.size()==0) throw new UnprocessableEntityException("DaslStatementImpl:799 - No properties found in prop in select", m_context);

        return l_selectProperties;
        }

	//******************************************************************************
	//***************************Begin ORDER BY Clause**************************
	//******************************************************************************
	private void parseOrderByNode(Element p_basicSearchNode)
	throws UnprocessableEntityException, StorageServerException, ParseException, BadRequestException, InternalException {
		// At most one orderby, at any depth under basicsearch. With none, m_orderBy stays empty.
		NodeList l_orderByNodes = p_basicSearchNode.getElementsByTagNameNS("DAV:", "orderby");
		if(l_orderByNodes.getLength()==1)
			{
			Element l_orderByNode=(Element)l_orderByNodes.item(0);
		  	// Each order element found under orderby, at any depth, adds one sort key, in document
		  	// order.
		  	NodeList l_orderNodes = l_orderByNode.getElementsByTagNameNS("DAV:", "order");

		  	// If there was a tag it needs to have one order.
		  	if(l_orderNodes.getLength()==0)
		  		throw new UnprocessableEntityException("DaslStatementImpl:801 - no order nodes found", m_context);

		  	for (int i=0; i<l_orderNodes.getLength(); i++)
				{
				Element l_order=(Element)l_orderNodes.item(i);
				boolean l_isCaseless=!Operator.isCaseLess(l_order);
			  	NodeList l_props = l_order.getElementsByTagNameNS("DAV:", "prop");
		  		// Each order needs exactly one prop, which must hold exactly one element naming
		  		// the property.
		  		if(l_props.getLength()!=1)
		  			throw new UnprocessableEntityException("DaslStatementImpl:794 - need single 'prop' element in 'order'", m_context);

				Element l_prop = (Element)l_props.item(0);
		  		Element[] l_propNameList = Xml.getChildElements(l_prop);
		  		if(l_propNameList.length!=1) throw new UnprocessableEntityException("DaslStatementImpl:798 - prop name must be element ", m_context);
		   			Element l_propNameElement = l_propNameList[0];
					String l_namespaceName=l_propNameElement.getNamespaceURI();
					// A property element whose prefix has no namespace binding is rejected here,
					// before the namespace lookup.
					if(l_namespaceName==null) throw new UnprocessableEntityException("DaslStatementImpl:815 - namespace prefix is undefined for Element "+l_propNameElement.getNodeName(), m_context);
					Namespace l_namespace = Namespace.find(l_namespaceName);
					if (l_namespace == null) l_namespace = Namespace.getTemporaryNamespace(l_namespaceName);
				PropertyID l_propID = new PropertyID(l_namespace, getPropertyName(l_propNameElement));

	  			boolean l_descending=false;
				// Any DAV:descending element inside the order, at any depth, makes that key
				// descending. Without one the key keeps the default ascending order.
				NodeList l_descendingNodes=l_order.getElementsByTagNameNS("DAV:", "descending");
				if(l_descendingNodes.getLength()>0)
					l_descending=true;
				// Keys are separated by ", " and each is followed by a space. Two keys give: key1
				// SQL [descending] " , " key2 SQL [descending] " ".
				if(i!=0) m_orderBy.append(", ");
				addOrderBySql(l_propID, l_descending, l_isCaseless);
				m_orderBy.append(" ");
				}
			}// if there's an orderby
		else if(l_orderByNodes.getLength()>1)
			throw new UnprocessableEntityException("DaslStatementImpl:793 - too many orderby nodes", m_context);

	}

	/**
	 * Writes one sort key. The property must have a definition, or the request fails with
	 * BadRequestException. The definition writes its own ORDER BY SQL and may use the from, where
	 * and bind containers it is given.
	 */
	private void addOrderBySql(PropertyID p_propID, boolean p_descending, boolean p_isCaseless)
	throws ParseException, BadRequestException, StorageServerException
		{
		try {
            PropertyDefinitionImpl l_thisProp=PropertyDefinitionImpl.find(p_propID, m_context);
            if (l_thisProp==null) throw new BadRequestException("Property In ORDER BY not defined");
			l_thisProp.orderBySql(m_daslSql, m_from, m_where, m_orderBy, p_isCaseless, m_whereBinds);
			}
        catch (InternalException ie) {throw new StorageServerException("DaslStatementImpl:837", ie, m_context);}
		// The descending keyword comes from the DaslSql template and is appended after the key's
		// SQL.
		if (p_descending)
			m_orderBy.append(m_daslSql.getDescending());
		return;
		}

	//********maps an XML element name to an operator code, or -1 if unknown **************
	private int mapOperator(String p_ns, String p_name)
	{
		// A linear search that returns the first entry with the same namespace and name, or -1
		// when none matches.
		for(int i=0;i<m_map.length;i++)
			if(m_map[i].equals(p_ns, p_name))
				return m_map[i].getOperator();
		return -1;
	}
	//************Utility routine to see if it's a valid URL.*****************
	private static boolean isURLAddressValid(String p_address)
		{
		URL l_URL = null;
		try
			{
			l_URL = new URL(p_address);
			return true;
			}
		catch (MalformedURLException e)
			{
			return false;
			}
		}

	private String getPropertyName(Element p_propertyNameElement)
		{
		// The local name is unescaped with Xml.unescapeStringForXmlElementName, and the result is
		// the property name used in ORDER BY.
		return Xml.unescapeStringForXmlElementName(p_propertyNameElement.getLocalName());
		}

	protected Element m_basicSearchNode;
	protected Element m_scopeNode;
	protected Element m_selectNode;
	private ContextImpl m_context;
	    private boolean m_readableOnly;
	    private String m_fileSystem;
		private JDBCConnection m_dbcon;
		private String m_fromPath;
    	private VirtualServer m_fromServer;
		private int m_depth;
		private String m_tempTableName;
		private int m_searchID;
        private Sequence m_tempSearchCount;

	/**
	 * SQL text buffers filled while parsing and read once by executeDaslQuery through toString.
	 */
	private StringBuffer m_where = new StringBuffer();
	/**
	 * Bind values for m_where, in the order the WHERE and ORDER BY code appended them.
	 */
	private Vector m_whereBinds = new Vector();
	private StringBuffer m_from = new StringBuffer();
	private StringBuffer m_orderBy = new StringBuffer();

	private StringBuffer m_outerFrom = new StringBuffer();
	private StringBuffer m_outerWhere = new StringBuffer();
	private Vector m_inlineViews = new Vector();
	private Vector m_outerWhereBinds = new Vector();
	private Vector m_inlineViewsBinds = new Vector();

	private DaslSql m_daslSql = null;
	private DaslSql m_inlineDaslSql = null;
	private DeadPropertySql m_deadSql = null;

	/**
	 * Set while parsing a contains clause. It decides whether the temporary table is cleaned up.
	 */
	private boolean m_hasContainsStmt;

	/**
	 * Codes for the logical elements in m_map. They must differ from every DaslResultSetImpl code
	 * in the table, because parseWhere routes on the code alone.
	 */
	private static final int AND_OPERATION = 1001;
	private static final int OR_OPERATION = 1002;
	private static final int NOT_OPERATION = 1003;

    /**
     * Registers this class's header string with ClassVersionCache when the class is loaded.
     */
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/dasl/DaslStatementImpl.java,v 42.25 2004/12/03 21:56:29 devuser Exp $");
	}
