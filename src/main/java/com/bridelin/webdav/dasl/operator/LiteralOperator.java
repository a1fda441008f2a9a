package com.bridelin.webdav.dasl.operator;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.properties.Namespace;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.webdav.dasl.api.ScopeException;
import com.bridelin.webdav.dasl.api.UnprocessableEntityException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
* This class is the base for Operators whose clause
* carries a single DAV:literal element.
*/
public abstract class LiteralOperator extends PropertyOperator
{

	public LiteralOperator( int p_operator, Context p_context, Element p_element, boolean p_not )
		throws UnprocessableEntityException, StorageServerException, InternalException, ScopeException
	{
		// true makes unknown namespaces get a temporary namespace, so a property ID always exists.
		super (p_operator, p_context, p_element, p_not, true);
			// The search covers all descendants, so exactly one DAV:literal must appear anywhere
			// under the clause; zero or several give UnprocessableEntityException.
			NodeList l_nl = p_element.getElementsByTagNameNS("DAV:", "literal");
			if (l_nl.getLength() != 1)
				throw new UnprocessableEntityException("DASL:COMPOPS", p_context);
			// The trim applies to the rebuilt string as a whole. For example, " ab " becomes "ab",
			// while whitespace between or inside nested tags is kept.
			m_literal =internalProcessLiteral((Element)l_nl.item(0)).trim();
	}
	
	public String getLiteral()
	{
		return m_literal;
	}
	
/*
* This is a recursive method used to rebuild the value of the
* literal element as a string.  Text is kept as it is, child
* elements are written back as tags.
*/
	private String internalProcessLiteral(Element p_element)
		throws ScopeException, InternalException, StorageServerException
	{
		NodeList l_nl = p_element.getChildNodes();
		StringBuffer l_literalValue = new StringBuffer();
		//The literal may hold text and elements mixed, for example
		/*
		<literal>ab<xx/></literal>
		<literal>ab<xx>ab</xx></literal>
		<literal>ab<xx></xx>ab</literal>
		<literal>ab<xx><yy></yy></xx>ab</literal>
		<literal>abcd</literal>
		<literal><xx/></literal>
		<literal><xx><yy/></xx></literal>
		*/
		//so the string is rebuilt from the literal data.
		//Elements in DAV: get the prefix d:, all others ns<namespace id>:
		for (int i = 0; i < l_nl.getLength(); i++)
		{
			Node l_node = l_nl.item(i);
			// CDATA sections are Text nodes too and are kept; comments and processing instructions
			// are dropped.
			if (l_node instanceof Text)	
				l_literalValue.append(l_node.getNodeValue());
			else if (l_node instanceof Element)	//Get the namespace for that prop
			{
				Namespace l_ns = null;
				// The number chosen for the opening tag is reused for the closing tag. For
				// example, namespace ID 12 and element foo give "<ns12:foo>...</ns12:foo>", and an
				// unknown namespace gives ns-99.
				String l_nsNum = "-99";
				l_literalValue.append("<");
				if ("DAV:".equals(l_node.getNamespaceURI()))
					l_literalValue.append("d:");
				else
				{
					l_literalValue.append("ns");
					l_ns = (l_node.getNamespaceURI() == null) ? null : Namespace.find(l_node.getNamespaceURI());
					if (l_ns == null)
						l_nsNum = "-99";
					else	
				  	l_nsNum = new String(""+l_ns.getID());
				  l_literalValue.append(l_nsNum);
					l_literalValue.append(":");
				}
				l_literalValue.append(l_node.getLocalName());
				l_literalValue.append(">");
				// Empty elements come out as an explicit pair: <xx/> in DAV: becomes
				// "<d:xx></d:xx>". Recursion depth equals nesting depth.
				l_literalValue.append(internalProcessLiteral((Element)l_node));
				//Add the end token
				l_literalValue.append("</");
				if ("DAV:".equals(l_node.getNamespaceURI()))
					l_literalValue.append("d:");
				else
				{
					l_literalValue.append("ns");
					l_literalValue.append(l_nsNum);
					l_literalValue.append(":");
				}
				l_literalValue.append(l_node.getLocalName());
				l_literalValue.append(">");
			}//if text else if element else skip
		}
		return l_literalValue.toString();
	}
	
	private String m_literal;

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/dasl/operator/LiteralOperator.java,v 1.1 2004/09/03 22:33:33 cvsuser1 Exp $");
}
