/*
 * Wraps one wsdl:service under a QName of the definitions' target namespace and its name, and
 * builds a Port for each port carrying a soap:address in the SOAP 1.1 namespace, skipping the
 * others. Package names come from the shared parser, so every service of one document reports the
 * same list.
 */
package com.nortetix.ws.wsdl;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;

/**
 * A wsdl:service with its SOAP 1.1 ports.
 */
public class Service {
    private final Parser parser;
    private final QName serviceName;
    private final Map<String, Port> portsByName = new LinkedHashMap<String, Port>();

    Service(Parser parser, Element service) throws IOException {
        this.parser = parser;
        this.serviceName = new QName(parser.getTargetNamespace(), service.getAttribute("name"));
        for (Element port : Parser.children(service, Parser.WSDL_NS, "port")) {
            Element address = Parser.child(port, Parser.SOAP_NS, "address");
            // Two ports of one name leave only the later one in the map.
            if (address != null)
                portsByName.put(port.getAttribute("name"), new Port(this, port, address));
        }
    }

    Parser getParser() {
        return parser;
    }

    public QName getServiceName() {
        return serviceName;
    }

    /**
     * The SOAP 1.1 ports by name, in document order.
     */
    public Map<String, Port> getPortsByName() {
        return portsByName;
    }

    /**
     * The Java packages XJC gives the schemas in wsdl:types.
     */
    public List<String> getPackageNames() {
        return parser.getPackageNames();
    }
}
