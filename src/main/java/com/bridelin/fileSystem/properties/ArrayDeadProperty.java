/*
 * Base for multi-valued dead properties: subclasses report their element name and size, and
 * parseStringInput turns the client's XML text into a flat String array for them to convert. The
 * value is wrapped in a DAV-namespaced root element and parsed with a DOM parser. Each child
 * element must be named p_type and lie in the XML Schema namespace. The text inside each element
 * becomes one array entry, in document order.
 */
package com.bridelin.fileSystem.properties;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.XmlParserFactory;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public abstract class ArrayDeadProperty extends DeadProperty
	{
	abstract public String getArrayDelimiter();

	abstract public int getArraySize();

	protected ArrayDeadProperty(DeadPropertyDefinition p_def, String[] p_shortStringValue, Long[] p_numberValue, Timestamp[] p_dateValue,
			String[] p_stringValue, String p_valueLang, HashSet p_valueNamespaces, DirectoryEntry p_dirent, int p_versionNumber)
		{
		// Call the super constructor with all of the parameters
		super(p_def, p_shortStringValue, p_numberValue, p_dateValue, p_stringValue, p_valueLang, p_valueNamespaces, p_dirent, p_versionNumber);
		}

	protected static String[] parseStringInput(String p_value, String p_type) throws InternalException
		{
		// Wrap the value in a DAV root element so it can be parsed as a document.
		DocumentBuilder l_parser = null;

		// p_value is inserted verbatim, so once wrapped it must be a well-formed fragment,
		// possibly several sibling elements. Otherwise parse raises a SAXException, which is
		// rethrown as an InternalException.
		String l_input = "<D:foo " + WebdavUtil.getNamespaceDeclaration(Namespace.findDavNamespace()) + ">" + p_value + "</D:foo>";

		Document l_doc;
		try
			{
			l_parser = XmlParserFactory.getDOMParser();
			l_doc = null;
			} catch (ParserConfigurationException l_pce)
			{
			throw new InternalException("PropertyInheritor:240", l_pce);
			}

		try
			{
			l_doc = l_parser.parse(new InputSource(new StringReader(l_input)));
			} catch (IOException l_ioe)
			{
			throw new InternalException("ArrayDeadProperty:81", l_ioe);
			} catch (SAXException l_se)
			{
			throw new InternalException("ArrayDeadProperty:83", l_se);
			}
		Element l_rootNode = l_doc.getDocumentElement();
		NodeList l_propNodes = l_rootNode.getChildNodes();
		Vector l_values = new Vector();
		for (int i = 0; i < l_propNodes.getLength(); i++)
			{

			Node l_propNode = l_propNodes.item(i);
			// Text directly under the root, such as whitespace between elements, is skipped. Nodes
			// at this level that are neither text nor element are ignored as well.
			if (l_propNode instanceof Text)
				{
				// it's just text separating the nodes, skip it
				} else if (l_propNode instanceof Element)
				{

				Element l_propElement = (Element) l_propNode;

				String l_propName = l_propElement.getLocalName();

				// Only the local name is matched, so p_type "boolean" accepts any prefix; the next
				// check requires that prefix to be bound to the XML Schema namespace.
				if (!l_propName.equals(p_type))
					{
					throw new InternalException("ArrayDeadProperty:120");
					}

				String l_namespaceName = l_propElement.getNamespaceURI();

				Namespace l_namespace = Namespace.find(l_namespaceName);

				if (!(l_namespace.equals(Namespace.findXmlSchemaNamespace())))
					{
					throw new InternalException("ArrayDeadProperty:123");
					}

				NodeList l_childNodes = l_propElement.getChildNodes();

				for (int j = 0; j < l_childNodes.getLength(); j++)
					{

					// make sure there are no elements inside the node. This
					// means that someone sent an array inside an array which
					// is Bad
					if ((l_childNodes.item(j) instanceof Element))
						{
						throw new InternalException("ArrayDeadProperty:139");
						} else if (!(l_childNodes.item(j) instanceof Text))
						{
						// reject any other non-text, non-element node
						throw new InternalException("ArrayDeadProperty:145 ");
						} else
						{
						// Each text child becomes its own entry, so an empty element adds nothing
						// and the array can be shorter than the number of elements. The text is
						// kept as parsed, without trimming.
						l_values.add(l_childNodes.item(j).getNodeValue());
						}
					}
				}
			}
		String[] l_return = new String[l_values.size()];
		l_values.copyInto(l_return);
		return l_return;
		}

	/**
	 * RCS version tag of this file, registered with the class version cache.
	 */
	private final static String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/properties/ArrayDeadProperty.java,v 42.6 2004/09/08 21:23:37 devuser2 Exp $");
	}
