package com.bridelin.webdav.dasl.operator;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.webdav.api.BadRequestException;
import com.bridelin.webdav.dasl.DaslSqlConstructor;

import java.text.ParseException;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

/**
 * This is an abstract class that represents a clause.  Every clause object
 * created extends this class.
 */
public abstract class Operator implements Cloneable
{

	/**
	 * This is a utility method that determines whether the
	 * comparison of a clause ignores case.
	 *  
	 * The attribute "caseless" is checked first, in the DAV:
	 * namespace and then without a namespace; its value 'yes'
	 * means that case is ignored.
	 * 
	 * If caseless is not given, the attribute "casesensitive"
	 * is checked the same way; its value '0' means that case
	 * is ignored.
	 *  
	 * This is a static method, so it can be called during the
	 * creation of the Basic Operator, which is the root for all
	 * Operators.
	 * 
	 * @param	   p_element		This is the element being parsed for
	 * the attribute caseless in the DASL query
	 */
	public static boolean isCaseLess(Element p_element)
	{	
		boolean l_return = false;
		String l_caseSensitiveValue;
		// The namespaced caseless attribute wins over the plain one, and caseless as a whole wins
		// over casesensitive.
		Attr l_caseSensitiveAttr = p_element.getAttributeNodeNS("DAV:", "caseless");
		if (l_caseSensitiveAttr != null)
		{
			//full DOM
			l_caseSensitiveValue = l_caseSensitiveAttr.getNodeValue();
			l_return = l_caseSensitiveValue.equals("yes");
		}else
		{
			//small-DOM or Xslide DOM
			l_caseSensitiveValue = p_element.getAttribute("caseless");
			if (l_caseSensitiveValue.equals(""))
			{
				//must be casesensitive
				l_caseSensitiveAttr = p_element.getAttributeNodeNS("DAV:", "casesensitive");
				if (l_caseSensitiveAttr != null)
				{
					//full DOM
					l_caseSensitiveValue = l_caseSensitiveAttr.getNodeValue();
				}else
				{
					//small-DOM or Xslide DOM
					l_caseSensitiveValue = p_element.getAttribute("casesensitive");
				}
				//Do the logical not! i.e., caseless when casesensitive is 0
				l_return = l_caseSensitiveValue.equals("0");
			}else //it is caseless
				l_return = l_caseSensitiveValue.equals("yes");
		}
		return l_return;
	}
	
/**
 *  This is the constructor used in all classes that extend
 *  this class.
 *  
 * @param	p_operator		The const int used during factory creation
 * @param	p_not		If true, this operator is a not for the statement
 * @param	p_element		The element that represents this clause used during
 * the parsing of a DASL query
 * @param	p_context		The <code> Context</code> object
 * 
 */
	public Operator(int p_operator, boolean p_not, Element p_element, Context p_context)
	{
		m_operator = p_operator; 
		m_not = p_not;
		m_context = p_context;
		// Set before any subclass constructor body runs, so subclasses can already use the case
		// getters there.
		m_caseInsensitive = Operator.isCaseLess(p_element);
	}

/**
 *  This is the abstract method getSql that needs to be implemented
 *  for the clause object to perform its ASSIGNED duty for the
 *  DASL query.  This method constructs the where clause based on
 *  the operator type of the clause.
 * 
 * @param	p_cons	The wrapper object for the where clause, binds array, and from list of this query
 * @throws	InternalException, BadRequestException, ParseException 
 */
	public abstract void getSql(DaslSqlConstructor p_cons) throws InternalException, BadRequestException, ParseException;

/**
* This is a trivial getter used to determine if this operator
* is the negation of the select statement.
* 
* @return boolean	TRUE	if this operator is the negation, FALSE otherwise
*/
	public boolean isNot()
	{
		return m_not; 
	}

	/**
	 * Object.clone copies fields shallowly, so the clone shares the Context and any objects
	 * referenced by subclass fields.
	 */
	public Object clone() throws CloneNotSupportedException
	{
		return (Operator)super.clone();
	}

/**
 *  This trivial getter returnes the const operator value
 *  for this Operator.
*/
	public int getOperator()
	{
		return m_operator;
	}

	public Context getContext()
	{
		return m_context;
	}

/**
 *  This getter returns true if the search should be case
 *  sensitive, false otherwise.
 */
	public boolean isCaseSensitive()
	{
		// Always the opposite of isCaseInsensitive, since both read the same field.
		return !m_caseInsensitive;
	}

/**
 * This is a trivial getter that returns the CaseInsensitive
 * variable.  The value will be true if the search should be case
 * insensitive, false otherwise.
 */
	public boolean isCaseInsensitive()
	{
		return m_caseInsensitive;
	}

	private boolean m_caseInsensitive = false;
	private int m_operator;
	private boolean m_not;
	private Context m_context;

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/dasl/operator/Operator.java,v 1.2 2004/09/14 19:33:22 cvsuser4 Exp $");
}
