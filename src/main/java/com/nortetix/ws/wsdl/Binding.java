package com.nortetix.ws.wsdl;

import org.w3c.dom.Element;

/**
 * A wsdl:binding: the port type with the SOAP details of its operations.
 */
public class Binding {
    private final PortType portType;

    /**
     * The binding's type attribute names the port type; its operations take their SOAP details
     * from this binding.
     */
    Binding(Service service, Element binding) {
        this.portType = new PortType(service, service.getParser().find("portType", binding.getAttribute("type")), binding);
    }

    public PortType getPortType() {
        return portType;
    }
}
