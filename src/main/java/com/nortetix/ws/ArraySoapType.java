/*
 * Reads a SOAP-encoded array from a response element into a list of strings, one per item element.
 */
package com.nortetix.ws;

import com.nortetix.ws.wsdl.Service;

import java.util.LinkedList;
import java.util.List;

import javax.xml.namespace.QName;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class ArraySoapType extends SoapType {

	protected ArraySoapType() {
		// SchemaReader keeps one shared instance of this type and returns it for any Array name in
		// the encoding or XML Schema namespace.
		super(new QName(SchemaReader.soapEncodingNs, "Array"));
	}

	@Override
	public Object extractFromElement(Service service, Element thisElement, SchemaReader schema) {
		Attr hrefNode = thisElement.getAttributeNode("href");
		if (hrefNode != null) {
			// Follow the "#id" reference to the matching multiRef element
			String href = hrefNode.getNodeValue().substring(1);
			NodeList refs = thisElement.getOwnerDocument().getElementsByTagName("multiRef");
			for (int n=0; n < refs.getLength(); n++) {
				Element eachRef = (Element)refs.item(n);
				if (href.equals(eachRef.getAttribute("id"))) {
					// The matching multiRef is read by this same method, so its items become the
					// result.
					return extractFromElement(service, eachRef, schema);
				}
			}
		}
		// When there is no href, or no multiRef has the referenced id, items are read from this
		// element itself.
		List<String> result = new LinkedList<String>();
		NodeList items = thisElement.getElementsByTagName("item");
		for (int n=0; n < items.getLength(); n++) {
			// getElementsByTagName finds item elements at any depth, in document order; an item
			// with no child gives an empty string.
			result.add(items.item(n).getFirstChild() == null ? "" : items.item(n).getFirstChild().getNodeValue());
		}

		return result;
	}

}
