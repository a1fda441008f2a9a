package com.bridelin.webdav.dasl.operator;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.fileSystem.sql.CommentImplSql;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.webdav.api.BadRequestException;
import com.bridelin.webdav.dasl.DaslSqlConstructor;
import com.bridelin.webdav.dasl.api.ScopeException;
import com.bridelin.webdav.dasl.api.UnprocessableEntityException;

import java.text.ParseException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
* This class is the CommentOperator class.  This class represents
* a clause that performs a string comparison search on the
* comments of a resource.  The text of the clause element is
* the value that is searched for.
*/
public class CommentOperator extends Operator
{
	private String m_literalValue;
	private CommentImplSql m_commentSql;

/**
* This is a constructor that builds a CommentOperator object.
* 
* @param	p_operator	The operator that this clause performs (const int)
* @param	p_context	The security context object (Context)
* @param	p_element	The element (Element)
* @param	p_not	If true, then we expect this clause to be the "not" of a statement (boolean)
* @param	p_dbcon	The database connection that the query is being performed against (JDBCConnection)
* @throws	UnprocessableEntityException
* @throws	StorageServerException
* @throws	ScopeException
* @throws	InternalException
*/
	public CommentOperator ( int p_operator, Context p_context,
		Element p_element, boolean p_not, JDBCConnection p_dbcon )
		throws UnprocessableEntityException, StorageServerException,
		ScopeException, InternalException
	{
		super(p_operator, p_not, p_element, p_context);
		//Need to get the text node...
		NodeList l_nl = p_element.getChildNodes();
		// Only the first child node is read. If the clause is empty (item(0) gives null) or starts
		// with an element, both fields stay null and the clause adds nothing to the query.
		Node l_node = l_nl.item(0);
		if (l_node instanceof Text)	
		{
			m_literalValue = ((Text)l_node).getNodeValue();
			// The SQL helper is looked up only when text was found, so a non-null m_commentSql
			// also means a search value exists.
			m_commentSql = (CommentImplSql)p_dbcon.sqlClassLookup("com.bridelin.fileSystem.CommentImpl"); 
		}//else do nothing
	}
	
/**
* This method appends the SQL statement for this clause
* to the where clause of the whole DASL query statement.
*  
* @param	p_cons	The wrapper object for the where clause, binds array, and add to from query
* @throws	InternalException
* @throws	BadRequestException
* @throws	ParseException
*/
	public void getSql(DaslSqlConstructor p_cons) throws InternalException,
      BadRequestException, ParseException
  {
  	// With no leading text the clause writes nothing at all, not even the NOT, so the where clause
  	// gets no term from it.
  	if (m_commentSql != null)
  	{
	    // NOT has to be written before whereSql appends the comparison so that it applies to that
	    // term.
	    if (isNot())
	      p_cons.getWhere().append(" NOT ");
		  m_commentSql.whereSql(p_cons.getFrom(), p_cons.getWhere(), p_cons.getWhereBinds(), m_literalValue, isCaseInsensitive());
  	}
  }

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/dasl/operator/CommentOperator.java,v 1.2 2004/09/03 23:01:43 cvsuser1 Exp $");

}
