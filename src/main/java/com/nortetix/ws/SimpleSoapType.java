package com.nortetix.ws;

import com.nortetix.ws.wsdl.Service;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;

class SimpleSoapType extends SoapType {

	protected SimpleSoapType(String namespace, Element wsdlElement) {
		this(namespace, wsdlElement.getAttribute("name"));
	}
	
	protected SimpleSoapType(String namespace, String name) {
		super(new QName(namespace, name));
	}

	@Override
	public Object extractFromElement(Service service, Element thisElement, SchemaReader schema) {
		// Returns the text of the first child. Because parsing coalesces, CDATA and adjacent text
		// arrive here as one node; an empty element gives an empty value.
		return thisElement.getFirstChild() == null ? "" : thisElement.getFirstChild().getNodeValue();
	}

}
