/*
 * Builds one operation from a portType operation and the binding operation of the same name: the
 * portType side gives the name and which input and output messages exist, the binding side gives
 * the SOAP action, which part the body carries and an optional input header. Every message is
 * looked up through the service's parser, whose find throws IllegalArgumentException for a message
 * the document does not declare.
 */
package com.nortetix.ws.wsdl;

import org.w3c.dom.Element;

/**
 * A WSDL operation with its SOAP action, its input and output messages and the input's
 * soap:header, if any.
 */
public class Operation {
    private final Service service;
    private final String name;
    private final String soapAction;
    private final Message inputMessage;
    private final Message outputMessage;
    private final Message inputHeaderMessage;

    Operation(Service service, Element operation, Element bindingOperation) {
        Parser parser = service.getParser();
        this.service = service;
        this.name = operation.getAttribute("name");
        Element soapOperation = Parser.child(bindingOperation, Parser.SOAP_NS, "operation");
        // With no soap:operation the action is empty, and a missing soapAction attribute also
        // reads as empty, so this field is never null.
        this.soapAction = soapOperation == null ? "" : soapOperation.getAttribute("soapAction");
        // Either message is null when the portType operation lacks that direction, as a one-way
        // operation has no output.
        this.inputMessage = message(parser, operation, bindingOperation, "input");
        this.outputMessage = message(parser, operation, bindingOperation, "output");
        // Parser.child returns null for a null parent, so a binding operation without wsdl:input
        // gives no header instead of failing.
        Element header = Parser.child(Parser.child(bindingOperation, Parser.WSDL_NS, "input"), Parser.SOAP_NS, "header");
        this.inputHeaderMessage = header == null ? null
                : new Message(parser, parser.find("message", header.getAttribute("message")), header.getAttribute("part"));
    }

    /**
     * The message of the operation's input or output, read from the part that soap:body names, or
     * else from its first part.
     */
    private static Message message(Parser parser, Element operation, Element bindingOperation, String direction) {
        Element ioElement = Parser.child(operation, Parser.WSDL_NS, direction);
        if (ioElement == null)
            return null;
        Element body = Parser.child(Parser.child(bindingOperation, Parser.WSDL_NS, direction), Parser.SOAP_NS, "body");
        // Empty when there is no soap:body or no parts attribute; Message then keeps the first
        // part unless some part's name attribute equals this value.
        String part = body == null ? "" : body.getAttribute("parts");
        return new Message(parser, parser.find("message", ioElement.getAttribute("message")), part);
    }

    public String getName() {
        return name;
    }

    public String getSoapAction() {
        return soapAction;
    }

    public Message getInputMessage() {
        return inputMessage;
    }

    public Message getOutputMessage() {
        return outputMessage;
    }

    public Message getInputHeaderMessage() {
        return inputHeaderMessage;
    }

    public Service getService() {
        return service;
    }
}
