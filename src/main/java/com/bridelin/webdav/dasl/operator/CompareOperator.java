package com.bridelin.webdav.dasl.operator;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.properties.PropertyDefinitionImpl;
import com.bridelin.fileSystem.properties.PropertyID;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.XSSLog;
import com.bridelin.webdav.api.BadRequestException;
import com.bridelin.webdav.dasl.DaslSqlConstructor;
import com.bridelin.webdav.dasl.api.ScopeException;
import com.bridelin.webdav.dasl.api.UnprocessableEntityException;

import java.text.ParseException;

import org.w3c.dom.Element;

/**
* This class represents the Operators for binary
* comparing clauses that require no special processing.
* Examples of this type of operator are gt, lt, eq, etc.
*/
public class CompareOperator extends LiteralOperator
{

	public CompareOperator ( int p_operator, Context p_context, Element p_element, boolean p_not )
		throws UnprocessableEntityException, StorageServerException, ScopeException, InternalException
	{
		super (p_operator, p_context, p_element, p_not);
		// The super constructor is told to create a temporary namespace for unknown URIs, so the
		// property ID is already set here.
		if (XSSLog.m_bWebDavTrace)
		{
			PropertyID l_prop = getPropertyID();
			XSSLog.log( XSSLog.WEBDAV_TRACE, 
				"DaslStatementImpl:606", 
				"Adding compare ops for ns = " + l_prop.getNamespaceName() + 
				", prop= " + l_prop.getPropertyName() + ", literal = " + getLiteral() );
		}
	}
	
/**
* This method adds the SQL statement for this
* operator to the where clause for the whole
* DASL query statement.
*  
* @param	p_cons	The wrapper object that stores the build where clause for the DASL query statement
* @throws	InternalException
* @throws	BadRequestException
* @throws ParseException
*/
	public void getSql(DaslSqlConstructor p_cons) throws InternalException,
      BadRequestException, ParseException
  {
  	// A missing definition means the property is unknown. The clause then becomes an
  	// is-never-defined test, with NOT written in front of it when negated. In the other branch the
  	// negation is passed to whereSql rather than written here.
  	if (getPropertyDefinition() == null)
  	{
  		//add isNever ... or not isNever
  		if (isNot())
		    p_cons.getWhere().append(" NOT ");
  		PropertyDefinitionImpl.isNeverDefinedSql(p_cons.getDaslSql(this), p_cons.getWhere());
  	}
  	else
	  	getPropertyDefinition().whereSql(p_cons.getDaslSql(this), p_cons.getFrom(), p_cons.getWhere(),
	    	p_cons.getOrderBy(), p_cons.getWhereBinds(), getLiteral(), getOperator(), isCaseSensitive(),
	    	isNot() );
  }

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/dasl/operator/CompareOperator.java,v 1.3 2004/11/01 04:42:17 cvsuser2 Exp $");

}
