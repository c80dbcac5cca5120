/*
 * Models a schema complex type, or a named element with an inline type, by the child elements of
 * the first sequence (or, failing that, all) element found under it, and turns a response element
 * into a map or a list. The constructor records each child's name and type reference.
 * extractFromElement finds the matching response elements, resolves each type reference through
 * SchemaReader and recurses into that type. A child with maxOccurs above one or unbounded makes
 * the whole type a list, and such a type may have no other children.
 */
package com.nortetix.ws;

import com.nortetix.ws.wsdl.Service;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@SuppressWarnings("unchecked")
class ComplexSoapType extends SoapType {

	/**
	 * True when the single child may repeat; results are then a list instead of a map keyed by
	 * child name.
	 */
	private final boolean isList;

	private final int childrenTypeCount;

	private final String[] childrenNames;

	/**
	 * Type references as written, possibly prefixed like "tns:Foo"; they are resolved only during
	 * extraction, against SchemaReader's prefixes.
	 */
	private final String[] childrenTypeNames;

	public ComplexSoapType(String namespace, Element wsdlElement) {
		super(new QName(namespace, wsdlElement.getAttribute("name")));

		Element sequence = (Element)wsdlElement.getElementsByTagNameNS(SchemaReader.schemaNs, "sequence").item(0);
		if (sequence == null) {
			sequence = (Element)wsdlElement.getElementsByTagNameNS(SchemaReader.schemaNs, "all").item(0);
		}

		List<Element> wsdlChildren = new LinkedList<Element>();
		boolean tempIsList = false;
		if (sequence != null) {
			NodeList potentialChildren = sequence.getChildNodes();
			for (int n=0; n < potentialChildren.getLength(); n++) {
				if (potentialChildren.item(n) instanceof Element) {
					Element eachElement = (Element)potentialChildren.item(n);
					Attr maxAttr = eachElement.getAttributeNode("maxOccurs");
					// For example, maxOccurs="3" or "unbounded" marks a list, while "1" does not;
					// a value that is neither "unbounded" nor an integer makes Integer.valueOf
					// throw NumberFormatException.
					if (maxAttr != null &&
							("unbounded".equals(maxAttr.getNodeValue())
									||
									Integer.valueOf(maxAttr.getNodeValue()).intValue() > 1)) {
						tempIsList = true;
					}

					wsdlChildren.add(eachElement);
					// The check runs after each add, so a list child with any sibling element
					// throws, whichever of the two comes first.
					if (tempIsList && wsdlChildren.size() > 1) {
						throw new IllegalStateException("You cannot have mix multiple element types if one or more has multiple maxOccurs");
					}
				}
			}
		}

		this.isList = tempIsList;
		this.childrenTypeCount = wsdlChildren.size();
		this.childrenNames = new String[childrenTypeCount];
		this.childrenTypeNames = new String[childrenTypeCount];

		int n = 0;
		for (Element eachChildElement : wsdlChildren) {
			childrenNames[n] = eachChildElement.getAttribute("name");
			Attr typeNode = eachChildElement.getAttributeNode("type");
			if (typeNode != null) {
				childrenTypeNames[n] = typeNode.getNodeValue();
			} else {
				// An inline type is registered under the element's own name
				childrenTypeNames[n] = childrenNames[n];
			}
			n++;
		}
	}

	@Override
	public Object extractFromElement(Service service, Element thisElement, SchemaReader schema) {
		Object result = null;
		for (int n=0; n < childrenTypeCount; n++) {
			// getElementsByTagName matches descendants at any depth by the tag name as written, so
			// a prefixed response tag does not match an unprefixed child name.
			NodeList children = thisElement.getElementsByTagName(childrenNames[n]);
			for (int m=0; m < children.getLength(); m++) {
				QName childTypeName = qualifyAttribute(getName().getNamespaceURI(), childrenTypeNames[n], schema); 
				SoapType childType = schema.getType(childTypeName);
				if (childType == null) {
					throw new IllegalStateException("No type was found in the WSDL file named " + childrenTypeNames[n]);
				}

				Element child = (Element)children.item(m);
				if (isList) {
					// The result stays null when no child element is found in the response.
					if (result == null) {
						result = new LinkedList();
					}

					((List)result).add(childType.extractFromElement(service, child, schema));
				} else {
					if (result == null) {
						result = new HashMap();
					}

					((Map)result).put(childrenNames[n], childType.extractFromElement(service, child, schema));
				}						
			}
		}
		return result;
	}

	private QName qualifyAttribute(String defaultNamespace, String attribute, SchemaReader schema) {
		// "tns:Order" gives the URI mapped to tns plus "Order"; for "Order", colonMark is -1,
		// substring(0) keeps the whole string and this type's own namespace is used.
		int colonMark = attribute.indexOf(":");
		String namespace;
		if (colonMark == -1) {
			namespace = defaultNamespace;
		} else {
			namespace = schema.getPrefixes().get(attribute.substring(0, colonMark));
		}
		String suffix = attribute.substring(colonMark + 1);
		return new QName(namespace, suffix);

	}
}
