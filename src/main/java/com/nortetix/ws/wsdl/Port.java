/*
 * Service builds a port only for a wsdl:port with a soap:address; the port parses that address's
 * location into a URL and resolves its binding by name through the shared parser, which builds the
 * port type and operations in turn.
 */
package com.nortetix.ws.wsdl;

import java.io.IOException;
import java.net.URL;

import org.w3c.dom.Element;

/**
 * A wsdl:port: the address of a service and the binding it is called through.
 */
public class Port {
    private final Service service;
    private final String name;
    private final URL address;
    private final Binding binding;

    Port(Service service, Element port, Element soapAddress) throws IOException {
        this.service = service;
        this.name = port.getAttribute("name");
        // A malformed location throws MalformedURLException, an IOException, which fails the whole
        // parse.
        this.address = new URL(soapAddress.getAttribute("location"));
        this.binding = new Binding(service, service.getParser().find("binding", port.getAttribute("binding")));
    }

    public String getName() {
        return name;
    }

    public URL getAddress() {
        return address;
    }

    public Binding getBinding() {
        return binding;
    }

    public Service getService() {
        return service;
    }
}
