/*
 * Calls operations of a WSDL-described SOAP service. It builds a request envelope from a map of
 * parameter values, posts it over HTTP and converts the response body through the WSDL's schema
 * types. Construction parses the WSDL, builds a SchemaReader from it and binds the client to one
 * port of the first service. That port's address and namespace are used unless setServiceUrl or
 * setNamespace override them. invoke chains sendRequest and parseResult, which can also be called
 * separately, for example to read the raw response stream.
 */
package com.nortetix.ws;

import com.nortetix.io.IOUtils;
import com.nortetix.ws.wsdl.Parser;
import com.nortetix.ws.wsdl.Port;
import com.nortetix.ws.wsdl.Service;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SoapClient {

	private String namespace;

	private URL serviceUrl;

	private Port port;

	private SchemaReader schemaReader;

	private static final Logger log = Logger.getLogger(SoapClient.class.getName());

	public SoapClient(WsdlReader wsdlReader) throws IOException, SAXException {
		setParser(wsdlReader.getParser());
	}

	public SoapClient(URL wsdlUrl) throws IOException, SAXException {
		this(new InputSource(wsdlUrl.toExternalForm()));
	}

	public SoapClient(InputSource inputSource) throws IOException,
	SAXException {
		setInputSource(inputSource);
	}

	private void setInputSource(InputSource source) throws IOException,
	SAXException {
		Parser parser = new Parser(source);
		setParser(parser);
	}

	private void setParser(Parser parser) {
		// Only the first service description is used, and from it whichever port the port map's
		// values iterator yields first.
		Service service = parser.getServiceDescriptions().get(0);

		schemaReader = new SchemaReader(parser.getDocumentElement());
		Port firstPort = service.getPortsByName().values().iterator()
		.next();
		setPort(firstPort);
	}

	private void setPort(Port port) {
		this.port = port;
	}

	public Port getPort() {
		return port;
	}

	private URL getServiceUrl() {
		// The URL set through setServiceUrl wins; otherwise the port's WSDL address is used.
		return this.serviceUrl == null ? this.port.getAddress()
				: this.serviceUrl;
	}

	private String getNameSpace() {
		return this.namespace == null ? this.port.getService()
				.getServiceName().getNamespaceURI() : this.namespace;
	}

	void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public void setServiceUrl(URL serviceUrl) {
		this.serviceUrl = serviceUrl;
	}

	public Object invoke(String operationName, Map params) throws IOException,
	ParserConfigurationException, SAXException {

		// The name must match an operation of the bound port's port type exactly.
		com.nortetix.ws.wsdl.Operation whichOperation = port.getBinding().getPortType()
		.getOperationsByName().get(operationName);

		return parseResult(whichOperation, sendRequest(whichOperation, params));
	}

	/**
	 * The handle on the named operation of this client's port, or null if the port has none.
	 */
	public Operation getOperation(String operationName) {
		com.nortetix.ws.wsdl.Operation realOperation = port.getBinding().getPortType().getOperationsByName().get(operationName);
		return realOperation == null ? null : new Operation(realOperation);
	}

	public InputStream sendRequest(Operation whichOperation, Map params)
	throws IOException {
		return sendRequest(whichOperation.getRealOperation(), params);
	}

	public InputStream sendRequest(
			com.nortetix.ws.wsdl.Operation whichOperation, Map params)
	throws IOException {
		String operationName = whichOperation.getName();

		StringBuffer messageBuffer = new StringBuffer();
		messageBuffer
		.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		messageBuffer
		.append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:tns=\""
				+ getNameSpace() + "\" >");
		// Declaring the service namespace as the default on Body puts the operation element and
		// each parameter element into that namespace without prefixes.
		messageBuffer.append("<soap:Body xmlns=\"" + getNameSpace() + "\">");
		messageBuffer.append("<" + operationName + ">");

		// Parameters are written in the map's key iteration order, so an ordered map such as
		// LinkedHashMap is needed when the service expects a sequence; keys must be Strings.
		Iterator it = params.keySet().iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			Object value = params.get(key);

			// Values are marshalled with a simple toString().
			messageBuffer.append("<" + key + ">" + escapeXml(String.valueOf(value)) + "</" + key + ">");
		}
		messageBuffer.append("</" + operationName + ">");
		messageBuffer.append("</soap:Body>");
		messageBuffer.append("</soap:Envelope>");

		HttpURLConnection connection = (HttpURLConnection) getServiceUrl()
		.openConnection();
		connection.addRequestProperty("SOAPAction", whichOperation
				.getSoapAction());
		connection.addRequestProperty("Content-Type",
		"text/xml; charset=utf-8");
		// Host comes from the port's WSDL address even when setServiceUrl points the connection
		// elsewhere.
		connection.addRequestProperty("Host", port.getAddress().getHost());

		String soapMessage = messageBuffer.toString();

		IOUtils.postDataToUrlConnection(soapMessage, connection);
		
		log.log(Level.FINE, "Request XML:\n{0}", soapMessage);

		// A non-2xx status, such as a 500 carrying a SOAP fault, returns the error stream so that
		// parseResult can still read the fault.
		if (connection.getResponseCode() >= 200
				&& connection.getResponseCode() < 300) {
			return new BufferedInputStream(connection.getInputStream());
		} else {
			return new BufferedInputStream(connection.getErrorStream());
		}
	}

	// Escapes text content so parameter values cannot alter the XML structure.
	private static String escapeXml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public Object parseResult(com.nortetix.ws.wsdl.Operation whichOperation,
			InputStream rawStream) throws ParserConfigurationException,
			IOException, SAXException {

		if (log.isLoggable(Level.FINE)) {
			// Logging consumes the stream, so it is read fully into a string and replaced by a
			// UTF-8 copy that the parser reads instead.
			String rawResponse = IOUtils.inputStreamAsString(rawStream, "utf-8");
			log.fine("Response XML:\n" + rawResponse);
			rawStream = new ByteArrayInputStream(rawResponse.getBytes("utf-8"));
		}

		DocumentBuilderFactory documentFactory = DocumentBuilderFactory
		.newInstance();
		// SimpleSoapType reads only an element's first child node, so text must arrive as one
		// node; namespace awareness is needed for the getElementsByTagNameNS lookups downstream.
		documentFactory.setCoalescing(true);
		documentFactory.setNamespaceAware(true);
		// SOAP responses carry no DTD; refusing one blocks external entities
		documentFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder builder = documentFactory.newDocumentBuilder();
		Document resultDom;
		try {
			resultDom = builder.parse(rawStream);
		} finally {
			// The stream is closed even when parsing fails.
			rawStream.close();
		}

		Element envelope = resultDom.getDocumentElement();
		// The Body is looked up in the SOAP 1.1 envelope namespace.
		Element body = (Element) envelope.getElementsByTagNameNS(
				"http://schemas.xmlsoap.org/soap/envelope/", "Body").item(0);

		return new SchemaTranslator().parseResponse(whichOperation,
				body, schemaReader);
	}

	public Object parseResult(Operation whichOperation, InputStream rawStream)
	throws IOException, ParserConfigurationException, SAXException {
		return parseResult(whichOperation.getRealOperation(), rawStream);
	}

}
