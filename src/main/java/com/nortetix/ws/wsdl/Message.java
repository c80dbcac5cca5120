package com.nortetix.ws.wsdl;

import java.util.List;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;

/**
 * One part of a wsdl:message: the schema element it carries and the class XJC generates for it.
 */
public class Message {
    private final QName elementName;
    private final String javaClassname;

    /**
     * @param partName the part to read, or empty for the first part
     */
    Message(Parser parser, Element message, String partName) {
        // With no part of that name, the first part is used, so an empty name selects it; if
        // several parts match, the last wins. A message with no parts throws here.
        List<Element> parts = Parser.children(message, Parser.WSDL_NS, "part");
        Element part = parts.get(0);
        for (Element each : parts) {
            if (each.getAttribute("name").equals(partName))
                part = each;
        }
        // The prefix in the element attribute is resolved with the namespaces in scope at the
        // part.
        this.elementName = Parser.resolve(part, part.getAttribute("element"));
        this.javaClassname = parser.javaClassnameFor(elementName);
    }

    public QName getElementName() {
        return elementName;
    }

    public String getJavaClassname() {
        return javaClassname;
    }
}
