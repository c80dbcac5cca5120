/*
 * Keeps each operation that both the port type and the binding declare, keyed by name in the port
 * type's document order; a port-type operation with no binding counterpart is left out.
 */
package com.nortetix.ws.wsdl;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * A wsdl:portType: the operations, as the binding it was reached through describes them.
 */
public class PortType {
    private final Map<String, Operation> operationsByName = new LinkedHashMap<String, Operation>();

    PortType(Service service, Element portType, Element binding) {
        for (Element operation : Parser.children(portType, Parser.WSDL_NS, "operation")) {
            String name = operation.getAttribute("name");
            for (Element bindingOperation : Parser.children(binding, Parser.WSDL_NS, "operation")) {
                // Binding operations sharing a name all match, and each put replaces the last, so
                // the final one wins.
                if (name.equals(bindingOperation.getAttribute("name")))
                    operationsByName.put(name, new Operation(service, operation, bindingOperation));
            }
        }
    }

    public Map<String, Operation> getOperationsByName() {
        return operationsByName;
    }
}
