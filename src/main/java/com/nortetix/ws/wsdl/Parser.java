package com.nortetix.ws.wsdl;

import com.sun.tools.xjc.api.XJC;
import com.sun.xml.bind.api.impl.NameConverter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Reads a WSDL 1.1 document into its services, the SOAP 1.1 ports of each, and their bindings,
 * port types, operations and messages.
 */
public class Parser {
    static final String WSDL_NS = "http://schemas.xmlsoap.org/wsdl/";
    static final String SOAP_NS = "http://schemas.xmlsoap.org/wsdl/soap/";
    static final String SCHEMA_NS = "http://www.w3.org/2001/XMLSchema";

    private final Element definitions;
    private final List<Element> schemas = new ArrayList<Element>();
    private final List<String> packageNames = new ArrayList<String>();
    private final List<Service> services = new ArrayList<Service>();

    /**
     * @throws SAXException if the document cannot be parsed or is no WSDL 1.1 document
     */
    public Parser(InputSource source) throws IOException, SAXException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Without namespace awareness getNamespaceURI and getLocalName return null, and no
        // children lookup would match.
        factory.setNamespaceAware(true);
        try {
            definitions = factory.newDocumentBuilder().parse(source).getDocumentElement();
        } catch (ParserConfigurationException e) {
            // A builder that can't be configured is no fault of the document, so this is not
            // reported as a SAXException.
            throw new IllegalStateException(e);
        }
        // SAXParseException is a SAXException, which keeps the constructor's declared contract.
        if (!WSDL_NS.equals(definitions.getNamespaceURI()) || !"definitions".equals(definitions.getLocalName()))
            throw new SAXParseException("Not a WSDL 1.1 document: " + definitions.getTagName(), null);

        for (Element types : children(definitions, WSDL_NS, "types")) {
            for (Element schema : children(types, SCHEMA_NS, "schema")) {
                schemas.add(schema);
                // Schemas that share a target namespace share a package. The list keeps first-seen
                // order without duplicates.
                String packageName = XJC.getDefaultPackageName(schema.getAttribute("targetNamespace"));
                if (!packageNames.contains(packageName))
                    packageNames.add(packageName);
            }
        }
        // Services are built only after all schemas are collected, because building them resolves
        // message classes through javaClassnameFor, which reads the schemas.
        for (Element service : children(definitions, WSDL_NS, "service")) {
            services.add(new Service(this, service));
        }
    }

    /**
     * Services are in document order.
     */
    public List<Service> getServiceDescriptions() {
        return services;
    }

    /**
     * The wsdl:definitions element.
     */
    public Element getDocumentElement() {
        return definitions;
    }

    List<String> getPackageNames() {
        return packageNames;
    }

    String getTargetNamespace() {
        return definitions.getAttribute("targetNamespace");
    }

    /**
     * The top-level WSDL element of the given kind (binding, portType, message) that a prefixed
     * name such as "tns:CalculatorSoap" refers to.
     */
    Element find(String kind, String prefixedName) {
        // The prefix is dropped, not resolved, so lookup is by local name only.
        // "tns:CalculatorSoap" gives "CalculatorSoap", and a name without a colon is used whole
        // because indexOf gives -1 and -1 + 1 is 0.
        String name = prefixedName.substring(prefixedName.indexOf(':') + 1);
        for (Element each : children(definitions, WSDL_NS, kind)) {
            if (name.equals(each.getAttribute("name")))
                return each;
        }
        // A dangling reference fails the whole parse, since this is reached from the Parser
        // constructor.
        throw new IllegalArgumentException("The WSDL has no " + kind + " named " + prefixedName);
    }

    /**
     * The class XJC generates for a global element: its own class when its type is anonymous,
     * else the class of the named type it refers to.
     */
    String javaClassnameFor(QName elementName) {
        // The element's own name stays when it has no type attribute (an anonymous type) or when
        // its type is a built-in XML Schema type. If several schemas declare the element, the last
        // one wins.
        QName className = elementName;
        for (Element schema : schemas) {
            if (!elementName.getNamespaceURI().equals(schema.getAttribute("targetNamespace")))
                continue;
            for (Element element : children(schema, SCHEMA_NS, "element")) {
                if (elementName.getLocalPart().equals(element.getAttribute("name")) && element.hasAttribute("type")) {
                    QName typeName = resolve(element, element.getAttribute("type"));
                    if (!SCHEMA_NS.equals(typeName.getNamespaceURI()))
                        className = typeName;
                }
            }
        }
        // The namespace gives the package as XJC derives it, and the local part gives the class
        // name; a local part such as "add" becomes "Add".
        return XJC.getDefaultPackageName(className.getNamespaceURI()) + "."
                + NameConverter.standard.toClassName(className.getLocalPart());
    }

    /**
     * A prefixed name in an attribute value, with its prefix looked up from where it stands.
     */
    static QName resolve(Element context, String prefixedName) {
        int colon = prefixedName.indexOf(':');
        // Without a colon the prefix is null, which looks up the default namespace.
        // substring(colon + 1) then takes the whole string, since colon is -1.
        String prefix = colon < 0 ? null : prefixedName.substring(0, colon);
        return new QName(context.lookupNamespaceURI(prefix), prefixedName.substring(colon + 1));
    }

    static List<Element> children(Element parent, String namespace, String localName) {
        List<Element> result = new ArrayList<Element>();
        for (Node each = parent.getFirstChild(); each != null; each = each.getNextSibling()) {
            // Only direct children are matched, in document order. Text, comments and elements of
            // other namespaces are skipped.
            if (each instanceof Element && namespace.equals(each.getNamespaceURI()) && localName.equals(each.getLocalName()))
                result.add((Element) each);
        }
        return result;
    }

    /**
     * The first such child, or null; a null parent has none.
     */
    static Element child(Element parent, String namespace, String localName) {
        // A null parent lets calls be chained through an optional element without checks.
        if (parent == null)
            return null;
        List<Element> result = children(parent, namespace, localName);
        return result.isEmpty() ? null : result.get(0);
    }
}
