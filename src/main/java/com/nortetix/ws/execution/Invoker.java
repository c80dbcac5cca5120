package com.nortetix.ws.execution;

import com.nortetix.ws.SOAPLoggingHandler;
import com.nortetix.ws.wsdl.Message;
import com.nortetix.ws.wsdl.Operation;
import com.nortetix.ws.wsdl.Port;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.JAXBIntrospector;
import javax.xml.bind.Marshaller;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Dispatch;
import javax.xml.ws.Service;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.soap.SOAPBinding;
import javax.xml.ws.soap.SOAPFaultException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Calls the operations of one port with request and header objects of the classes generated from
 * the WSDL's schemas, and keeps the reply and the XML exchanged.
 */
public class Invoker {
	private final Port port;
	private final JAXBContext context;
	private final SOAPLoggingHandler loggingHandler = new SOAPLoggingHandler();
	private Object resultObject;
	private Object resultHeader;

	public Invoker(Port port, List<String> packageNames, ClassLoader schemaClasses) throws JAXBException {
		this.port = port;
		this.context = JAXBContext.newInstance(String.join(":", packageNames), schemaClasses);
	}

	/**
	 * Sends the request, with the header when it is not null, to the port's address.
	 *
	 * @throws WSFault     if the reply is a soap:Fault
	 * @throws IOException if no reply could be had
	 */
	public void callWebService(String operationName, Object header, Object request) throws IOException, WSFault {
		Operation operation = port.getBinding().getPortType().getOperationsByName().get(operationName);
		QName serviceName = port.getService().getServiceName();
		QName portName = new QName(serviceName.getNamespaceURI(), port.getName());
		Service service = Service.create(serviceName);
		service.addPort(portName, SOAPBinding.SOAP11HTTP_BINDING, port.getAddress().toExternalForm());
		Dispatch<SOAPMessage> dispatch = service.createDispatch(portName, SOAPMessage.class, Service.Mode.MESSAGE);
		dispatch.getRequestContext().put(BindingProvider.SOAPACTION_USE_PROPERTY, Boolean.TRUE);
		dispatch.getRequestContext().put(BindingProvider.SOAPACTION_URI_PROPERTY, operation.getSoapAction());
		List<Handler> handlerChain = new ArrayList<Handler>();
		handlerChain.add(loggingHandler);
		dispatch.getBinding().setHandlerChain(handlerChain);

		resultObject = null;
		resultHeader = null;
		loggingHandler.setLastOutboundMsg(null);
		loggingHandler.setLastInboundMsg(null);
		try {
			SOAPMessage message = MessageFactory.newInstance().createMessage();
			Marshaller marshaller = context.createMarshaller();
			if (header != null)
				marshaller.marshal(asElement(header, operation.getInputHeaderMessage()), message.getSOAPHeader());
			marshaller.marshal(asElement(request, operation.getInputMessage()), message.getSOAPBody());

			SOAPMessage reply = dispatch.invoke(message);
			resultObject = unmarshalFirstChild(reply.getSOAPBody());
			if (reply.getSOAPHeader() != null)
				resultHeader = unmarshalFirstChild(reply.getSOAPHeader());
		} catch (SOAPFaultException e) {
			throw new WSFault(e.getFault().getFaultCode(), e.getFault().getFaultString());
		} catch (WebServiceException e) {
			throw new IOException("Could not call " + port.getAddress() + ": " + e.getMessage(), e);
		} catch (SOAPException | JAXBException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The object itself when its class is a root element, else the object under the message's
	 * element name.
	 */
	@SuppressWarnings("unchecked")
	private Object asElement(Object value, Message message) {
		if (context.createJAXBIntrospector().isElement(value))
			return value;
		return new JAXBElement(message.getElementName(), value.getClass(), value);
	}

	private Object unmarshalFirstChild(SOAPElement parent) throws JAXBException {
		for (Node each = parent.getFirstChild(); each != null; each = each.getNextSibling()) {
			if (each.getNodeType() == Node.ELEMENT_NODE)
				return JAXBIntrospector.getValue(context.createUnmarshaller().unmarshal(each));
		}
		return null;
	}

	public Object getResultObject() {
		return resultObject;
	}

	/**
	 * The reply's header object, or null when the reply had none.
	 */
	public Object getResultHeader() {
		return resultHeader;
	}

	/**
	 * The XML sent by the last call.
	 */
	public String getLastMessageOut() {
		return loggingHandler.getLastOutboundMsg();
	}

	/**
	 * The XML received by the last call, or null when no reply came.
	 */
	public String getLastMessageIn() {
		return loggingHandler.getLastInboundMsg();
	}

	public static class XmlUtils {
		public static Document parse(String xml) throws SAXException, IOException, ParserConfigurationException {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		}
	}
}
