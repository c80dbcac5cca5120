/*
 * Turns the SOAP Body of a response into the Java value for an operation's output, or into a
 * SoapException when the body holds a fault.
 */
package com.nortetix.ws;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;

class SchemaTranslator {

	@SuppressWarnings("unchecked")
	Object parseResponse(com.nortetix.ws.wsdl.Operation op, Element bodyElement, SchemaReader schema) {
		// First, find the part of this envelope that represents the result of the operation.
		
		QName responseElementName = op.getOutputMessage().getElementName();
		
		// This is the first descendant with the output message's element name. Its type is looked
		// up under that same name, which works because SchemaReader registers type-less elements
		// by their own name.
		Element responseElement = (Element)bodyElement.getElementsByTagNameNS(responseElementName.getNamespaceURI(), responseElementName.getLocalPart()).item(0);
		if (responseElement != null) {
			SoapType outputType = schema.getType(responseElementName);
			return outputType.extractFromElement(op.getService(), responseElement, schema);
			
		} else {
			// Apparently, the operation failed, maybe we have a soap:Fault element?
			Element soapFault = (Element)bodyElement.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Fault").item(0);
			if (soapFault != null) {
				throw parseSoapException(soapFault);
			} else {
				throw new IllegalStateException("Could not understand XML result: " + bodyElement.toString());
			}
		} 
	}
	
	private SoapException parseSoapException(Element fault) {
		// faultcode and faultstring are matched by unqualified tag name anywhere under Fault.
		String faultcode = fault.getElementsByTagName("faultcode").item(0).getTextContent();
		String faultstring = fault.getElementsByTagName("faultstring").item(0).getTextContent();
		return new SoapException(faultcode, faultstring);
	}

}
