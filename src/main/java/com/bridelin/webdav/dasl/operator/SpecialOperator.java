package com.bridelin.webdav.dasl.operator;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.properties.PropertyDefinitionImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.XSSLog;
import com.bridelin.webdav.dasl.DaslResultSetImpl;
import com.bridelin.webdav.dasl.DaslSqlConstructor;
import com.bridelin.webdav.dasl.api.UnprocessableEntityException;

import java.text.ParseException;

import org.w3c.dom.Element;

/**
* This class represents the Operators for binary
* comparing clauses that require special processing.
* Examples of this type of operator are is-defined and
* is-never-defined
*/
public class SpecialOperator extends PropertyOperator
{

	public SpecialOperator( int p_operator, Context p_context, Element p_element, boolean p_not )
		throws UnprocessableEntityException, InternalException, StorageServerException
	{
		// false leaves the namespace null for unknown URIs, which getSql checks first.
		super (p_operator, p_context, p_element, p_not, false);
	}

/**
* This is a method that determines if the
* operator that extends this class is allowed
* to be used in a nested inline view.
* 
* All of the overrides for this method will
* be primarily for all the operators extending
* this class that are not allowed to be in the
* inline view.  All the operators that are 
* allowed will use the default below.
* 
* @return boolean	TRUE	if this operator is allowed in an inline view, FALSE otherwise
*/
	public boolean allowedInInlineView()
	{
		// Only a negated IS_DEFINED operator is kept out of inline views; every other case is allowed,
		// with no check of the definition type.
		if (getOperator() == DaslResultSetImpl.IS_DEFINED
			&& isNot())
				return false;
		return true;
	}

/**
* This method adds the SQL statement for this
* operator to the where clause for the whole
* DASL query statement.
*  
* @param	p_cons	The wrapper object that stores the build where clause for the DASL query statement
* @throws	ParseException
*/
	public void getSql(DaslSqlConstructor p_cons) throws ParseException
  {
  	// An unknown property always gets the is-never-defined test, with NOT written in front of it
  	// when negated.
  	if (getNamespace() == null || 
	    getPropertyDefinition() == null)
	  {
	  	//If the query is Is-Defined, the default is false, not true
	  	//Is-Never-Defined defaults to true, not false
	  	if (isNot())
	  		p_cons.getWhere().append(" NOT ");
	  	PropertyDefinitionImpl.isNeverDefinedSql(p_cons.getDaslSql(this), p_cons.getWhere());
	  }else
	  {
	  	switch (getOperator())
	  	{
	  		case DaslResultSetImpl.IS_DEFINED:
	  			getPropertyDefinition();
						// Negation selects isNotDefinedSql instead of prefixing NOT.
						if (isNot())
							getPropertyDefinition().isNotDefinedSql(p_cons.getDaslSql(this), p_cons.getFrom(), p_cons.getWhere(), p_cons.getOrderBy(), p_cons.getWhereBinds());
						else
							getPropertyDefinition().isDefinedSql(p_cons.getDaslSql(this), p_cons.getFrom(), p_cons.getWhere(), p_cons.getOrderBy(), p_cons.getWhereBinds());
						break;
					// Other operator codes are only logged and add nothing to the where clause.
					default:
						XSSLog.log(XSSLog.WEBDAV_TRACE, "SpecialOperator:52", "Unsupported SpecialOperator");
						break;
				}
			}
		}

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/dasl/operator/SpecialOperator.java,v 1.4 2004/11/01 04:42:17 cvsuser2 Exp $");
}
