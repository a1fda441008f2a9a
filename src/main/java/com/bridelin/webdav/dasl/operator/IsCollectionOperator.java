package com.bridelin.webdav.dasl.operator;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.XSSLog;
import com.bridelin.webdav.dasl.DaslResultSetImpl;
import com.bridelin.webdav.dasl.DaslSqlConstructor;
import com.bridelin.webdav.dasl.api.UnprocessableEntityException;

import java.text.ParseException;

import org.w3c.dom.Element;

/**
* This class is the IsCollectionOperator class.  This class represents
* a clause that determines if a resource is a file (should be false) or
* a collection (should be true).
*/
public class IsCollectionOperator extends Operator
{

  // ------------------------------------
  // ------- is-collection ----------
  // ------------------------------------
/**
* This is a constructor that builds a IsCollectionOperator object.
* 
* @param	p_operator	The operator that this clause performs (const int)
* @param	p_context	The security context object (Context)
* @param	p_element	The element (Element)
* @param	p_not	If true, then we expect this clause to be the "not" of a statement (boolean)
* @throws	UnprocessableEntityException
* @throws	InternalException
* @throws	StorageServerException
*/
	public IsCollectionOperator( int p_operator, Context p_context, Element p_element, boolean p_not )
		throws UnprocessableEntityException, InternalException, StorageServerException
	{
		// Beyond the case attributes, nothing is read from the element; the clause needs no
		// property or literal.
		super(p_operator, p_not, p_element, p_context);
	}
	
/**
* This method appends the SQL statement for this clause
* to the where clause of the whole DASL query statement.
*  
* @param	p_cons	The wrapper object for the where clause, binds array, and add to from query
*/
	public void getSql(DaslSqlConstructor p_cons) throws ParseException
  {
  	// Only operator code IS_COLLECTION produces SQL, with the negation passed into isCollection rather than
  	// written as NOT. Any other code is only logged, and the where clause gets no term from this
  	// clause.
  	if (getOperator() == DaslResultSetImpl.IS_COLLECTION )
	  	p_cons.getDaslSql().isCollection(p_cons.getWhere(), getOperator(), isNot());
	  else
	  	XSSLog.log(XSSLog.WEBDAV_TRACE, "IsCollectionOperator:60", "Unsupported IsCollectionOperator");
  }

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/dasl/operator/IsCollectionOperator.java,v 1.1 2004/10/13 18:57:54 cvsuser2 Exp $");

}
