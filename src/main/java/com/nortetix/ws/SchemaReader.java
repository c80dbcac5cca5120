/*
 * Indexes the types declared in a WSDL document's embedded XML Schemas by qualified name, so that
 * response elements can be matched to the SoapType that converts them. The constructor records the
 * namespace prefixes declared on the definitions element. It then registers named simpleType,
 * element and complexType declarations of each schema under that schema's targetNamespace. getType
 * answers built-in encoding and XML Schema names itself and looks all other names up in the index.
 * ComplexSoapType resolves its prefixed child type references through getPrefixes.
 */
package com.nortetix.ws;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class SchemaReader {

	private static final Logger log = Logger.getLogger(SchemaReader.class.getName());
	
	public static final String wsdlNs = "http://schemas.xmlsoap.org/wsdl/";
	
	public static final String soapNs = "http://schemas.xmlsoap.org/wsdl/soap/";
	
	public static final String schemaNs = "http://www.w3.org/2001/XMLSchema";
	
	public static final String soapEncodingNs = "http://schemas.xmlsoap.org/soap/encoding/";
	
	/**
	 * Shared by all readers; every built-in type except Array is read as plain text.
	 */
	private static final SimpleSoapType STRING_TYPE = new SimpleSoapType(soapEncodingNs, "String");
	
	private static final ArraySoapType ARRAY_TYPE = new ArraySoapType();
	
	/**
	 * A later registration with the same name replaces an earlier one, so a complexType outranks
	 * an element, which outranks a simpleType, of equal name.
	 */
	private Map<QName,SoapType> typesByName = new HashMap<QName,SoapType>();
	
	private Map<String,String> prefixes;
	
	@SuppressWarnings("unchecked")
	public SchemaReader(Element definitions) {
		NamedNodeMap otherNameSpaces = definitions.getAttributes();
		
		prefixes = new HashMap<String,String>();
		for (int n=0; n < otherNameSpaces.getLength(); n++) {
			Node eachAttribute = otherNameSpaces.item(n);
			// Only prefixed declarations such as xmlns:tns are kept, mapping tns to its URI; a
			// default xmlns declaration has no prefix and is skipped.
			if ("xmlns".equals(eachAttribute.getPrefix())) {
				prefixes.put(eachAttribute.getLocalName(), eachAttribute.getNodeValue());
			}
		}

		Element types = (Element)definitions.getElementsByTagNameNS(wsdlNs, "types").item(0);
		// Without a types section only built-in schema types are used
		if (types == null)
			return;
		// getElementsByTagNameNS searches all descendants, so schemas and declarations nested at
		// any depth are found.
		NodeList schemas = types.getElementsByTagNameNS(schemaNs, "schema");
		for (int m=0; m < schemas.getLength(); m++) {
			Element schema = (Element)schemas.item(m);

			String namespace = schema.getAttribute("targetNamespace");
			
			NodeList typeNodes = schema.getElementsByTagNameNS(schemaNs, "simpleType");
			for (int n=0; n < typeNodes.getLength(); n++) {
				Element typeElement = (Element)typeNodes.item(n);
				if (typeElement.getAttributeNode("name") != null) {
					SoapType newType = new SimpleSoapType(namespace, typeElement);
					typesByName.put(newType.getName(), newType);
				}
			}			
			typeNodes = schema.getElementsByTagNameNS(schemaNs, "element");
			for (int n=0; n < typeNodes.getLength(); n++) {
				Element typeElement = (Element)typeNodes.item(n);
				// An element with a type attribute only points at another type. Because nested
				// declarations are found too, an inline child inside a sequence is registered
				// under its own name, which is the name ComplexSoapType looks up for a child
				// without a type attribute.
				if (typeElement.getAttributeNode("name") != null && typeElement.getAttributeNode("type") == null) {
					SoapType newType = new ComplexSoapType(namespace, typeElement);
					typesByName.put(newType.getName(), newType);
				}
			}			

			typeNodes = schema.getElementsByTagNameNS(schemaNs, "complexType");
			for (int n=0; n < typeNodes.getLength(); n++) {
				Element typeElement = (Element)typeNodes.item(n);
				if (typeElement.getAttributeNode("name") != null) {
					SoapType newType = new ComplexSoapType(namespace, typeElement);
					typesByName.put(newType.getName(), newType);
				}
			}			
		}
	}
	
	Map<String,String> getPrefixes() {
		return prefixes;
	}
	
	SoapType getType(QName typeName) {
		// For example, xsd:int, xsd:dateTime and soapenc:string all give STRING_TYPE, so their
		// values arrive as strings.
		if (soapEncodingNs.equals(typeName.getNamespaceURI()) || schemaNs.equals(typeName.getNamespaceURI())) {
			if ("Array".equals(typeName.getLocalPart())) {
				return ARRAY_TYPE;
			}
			return STRING_TYPE;
		}
		
		SoapType result = typesByName.get(typeName);
		// The caller receives null after the warning; ComplexSoapType turns that into an
		// IllegalStateException.
		if (result == null) {
			log.warning("Could not find a type named " + typeName);
		}
		return result;
	}

}
