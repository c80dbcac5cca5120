/*
 * Base of the schema types that SchemaReader indexes by qualified name; each subclass turns a
 * response element into a Java value, resolving nested types through the reader.
 */
package com.nortetix.ws;

import com.nortetix.ws.wsdl.Service;

import java.io.Serializable;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;

abstract class SoapType implements Serializable {

	private final QName name;

	protected SoapType(QName name) {
		this.name = name;
	}

	protected abstract Object extractFromElement(Service service, Element thisElement, SchemaReader schema);

	protected QName getName() {
		return name;
	}

	@Override
	public String toString() {
		return name.toString();
	}

}
