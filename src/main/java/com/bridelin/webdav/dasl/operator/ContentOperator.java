package com.bridelin.webdav.dasl.operator;

import com.bridelin.common.InternalException;
import com.bridelin.common.Sequence;
import com.bridelin.common.VirtualServerImpl;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.webdav.dasl.DaslSqlConstructor;
import com.bridelin.webdav.dasl.api.FullTextSearch;
import com.bridelin.webdav.dasl.api.ScopeException;
import com.bridelin.webdav.dasl.api.UnprocessableEntityException;
import com.bridelin.webdav.dasl.api.sql.DaslStatementSql;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
* This class is the ContentOperator class.  This class represents
* a clause that performs a full text search on all the documents
* in a virtual server.  The contains criterion
* is in the form:
* 
* &lt;!ELEMENT contains (#PCDATA)&gt;
* &lt;!ATTLIST contains xml:lang (xml:lang)   #IMPLIED&gt;
*/
public class ContentOperator extends Operator
{
	/**
	 * Identifies this clause's rows in the temp table; set only when a search ran.
	 */
	private int m_queryID;
	/**
	 * Kept even when no search ran, because it is assigned after the text check.
	 */
	private String m_tempTableName;

  // ------------------------------------
  // ---------------- contains ----------
  // ------------------------------------
/**
* This is a constructor that builds a ContentOperator object.
* 
* @param	p_operator	The operator that this clause performs (const int)
* @param	p_context	The security context object (Context)
* @param	p_element	The element (Element)
* @param	p_not	If true, then we expect this clause to be the "not" of a statement (boolean)
* @param	p_fromServer	The virtual server that this query is being performed against (VirtualServer)
* @param p_fromPath	The path the search is performed from (String)
* @param	p_depth	The depth of the search (int)
* @param	p_tempTableName	The name of the table that is used to store the results of this query (String)
* @param	p_dbcon	The database connection that the query is being performed against (JDBCConnection)
* @param	p_searchID	The query ID for this search being used in other searches performed for this statement (int)
* @param	p_tempSearchCount	The counter that keeps track of the queries performed in this statement (Sequence)
* @throws	UnprocessableEntityException
* @throws	InternalException
* @throws	StorageServerException
* @throws	ScopeException
*/
	public ContentOperator ( int p_operator, Context p_context,
		Element p_element, boolean p_not, VirtualServer p_fromServer,
		String p_fromPath, int p_depth, String p_tempTableName, 
		JDBCConnection p_dbcon, int p_searchID,
		Sequence p_tempSearchCount )
		throws UnprocessableEntityException, InternalException,
		StorageServerException, ScopeException
	{
		super(p_operator, p_not, p_element, p_context);
		//Need to get the text node...
		NodeList l_nl = p_element.getChildNodes();
		// Only the first child is read; if it is not text, no search runs, m_sql stays null and
		// getSql appends nothing.
		Node l_node = l_nl.item(0);
		if (l_node instanceof Text)	
		{
			String l_text = ((Text)l_node).getNodeValue();
			//The full text search class is configured, so it is loaded by name
			try
			{
				// The configured class must have a public no-argument constructor and implement
				// FullTextSearch.
				Class l_searchClass = Class.forName(Parameters.getFullTextSearchClass());
				FullTextSearch l_search = (FullTextSearch)l_searchClass.newInstance();
		
				String [] l_files = null;
				// These three are rethrown unchanged ahead of the BridelinException handler. Any of
				// them that extend BridelinException therefore keep their own type instead of being
				// wrapped.
				try
				{
					l_files = l_search.performSearch(p_context, p_fromServer,
						p_fromPath, p_depth, l_text);
				}catch (StorageServerException l_sse)
				{
					throw l_sse;
				}catch (UnprocessableEntityException l_uee)
				{
					throw l_uee;
				}catch (ScopeException l_se)
				{
					throw l_se;
				}catch (BridelinException l_xe)
				{
					throw new StorageServerException("DaslStatementImpl:412", 
						l_xe, p_context);
				}
				
				//Create the insert SQL
				m_sql = (DaslStatementSql)p_dbcon.sqlClassLookup("com.bridelin.webdav.dasl.api.DaslStatement");
				// A fresh instance holds this clause's array-insert state and is kept in m_sql for
				// getSql.
				m_sql = m_sql.getNewInstance();
				m_sql.beginArrayInsert(p_tempTableName, p_dbcon);
				// For example, search ID 3 and sequence value 7 give 307. IDs from different
				// searches stay distinct only while the sequence value stays below 100.
				m_queryID = p_searchID * 100 + p_tempSearchCount.nextValue();
				// performSearch must return an array; an empty one inserts no rows.
				for (int i = 0; i < l_files.length; i++)
					m_sql.insertRow(m_queryID, 
						((VirtualServerImpl)p_fromServer).getID(),
						l_files[i]);
				m_sql.endArrayInsert();
			}catch (ClassNotFoundException l_cnfe)
			{
				throw new StorageServerException("DaslStatementImpl:70",
				l_cnfe, p_context);
			}catch (IllegalAccessException l_iae)
			{
				throw new StorageServerException("DaslStatementImpl:80",
				l_iae, p_context);
			}catch (InstantiationException l_ie)
			{
				throw new StorageServerException("DaslStatementImpl:90",
				l_ie, p_context);
			}catch (InternalException l_ine)
			{
				throw new StorageServerException("DaslStatementImpl:100",
				l_ine, p_context);
			}
		}//else do nothing
		m_tempTableName = p_tempTableName;
	}
	
/**
* This method appends the SQL statement for this clause
* to the where clause of the whole DASL query statement.
*  
* @param	p_cons	The wrapper object for the where clause, binds array, and add to from query
*/
	public void getSql(DaslSqlConstructor p_cons)
  {
  	boolean l_canUseJoin;
  	
  	// use a join with the temp table only if inline views are
  	// enabled and this clause is not negated
	  l_canUseJoin = p_cons.areInlineViewsEnabled() && !isNot();
  	if (m_sql != null)
  	{
	    // The parentheses make the NOT cover the whole contains term built below.
	    if (isNot())
	      p_cons.getWhere().append(" (NOT ");
	    m_sql.buildContainsSql(l_canUseJoin, p_cons.getFrom(), p_cons.getWhere(), p_cons.getWhereBinds(), m_queryID,
	    	m_tempTableName);
	    if (isNot())
	      p_cons.getWhere().append(") ");  		
	      	
  	}
  }

	private DaslStatementSql m_sql = null;

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/dasl/operator/ContentOperator.java,v 1.2 2004/10/25 17:36:06 cvsuser3 Exp $");

}
