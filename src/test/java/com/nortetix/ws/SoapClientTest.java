/*
 * Tests the SOAP client in two ways. First, it calls a local calculator service whose WSDL is read
 * from the running server. Second, it parses canned replies against a WSDL held in a string. The
 * server is started once on port 0, which lets the system pick a free port, and it is shared
 * through static fields by every service test before being stopped after the last one. The parsing
 * tests build their own client and send nothing, feeding the reply straight to parseResult.
 */
package com.nortetix.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xml.sax.InputSource;

import soapservice.CalculatorService;

public class SoapClientTest {
    private static HttpServer server;
    private static SoapClient client;

    @BeforeClass
    public static void startService() throws Exception {
        server = CalculatorService.start(0);
        client = new SoapClient(new WsdlReader(new URL(CalculatorService.wsdlUrl(server))));
    }

    @AfterClass
    public static void stopService() {
        server.stop(0);
    }

    /**
     * Turns alternating names and values into a map that keeps their order. An odd count makes the
     * last name fail with ArrayIndexOutOfBoundsException.
     */
    private static Map<String, Object> params(Object... namesAndValues) {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        for (int n = 0; n < namesAndValues.length; n += 2)
            result.put((String) namesAndValues[n], namesAndValues[n + 1]);
        return result;
    }

    @Test
    public void addReturnsTheSum() throws Exception {
        // The result comes back as text, keyed by the name of the response element.
        assertEquals(Map.of("sum", "5"), client.invoke("Add", params("a", 2, "b", 3)));
    }

    @Test
    public void factorsReturnsTheList() throws Exception {
        // A repeated result comes back as a plain list: 60 = 2 × 2 × 3 × 5.
        assertEquals(List.of("2", "2", "3", "5"), client.invoke("Factors", params("n", 60)));
    }

    @Test
    public void divideByZeroEndsInTheServiceFault() throws Exception {
        try {
            client.invoke("Divide", params("a", 1, "b", 0));
            throw new AssertionError("no fault");
        } catch (SoapException e) {
            // The fault comes back as a SoapException whose message is the fault code and fault
            // string joined by ": ".
            assertEquals("soap:Client: Division by zero", e.getMessage());
        }
    }

    @Test
    public void operationHandleReachesSendAndParse() throws Exception {
        Operation divide = client.getOperation("Divide");
        // Runs the steps of invoke one at a time: look up the operation, send the request, parse
        // the response stream. 7 / 2 gives "3.5".
        assertEquals(Map.of("quotient", "3.5"), client.parseResult(divide, client.sendRequest(divide, params("a", 7, "b", 2))));
        assertNull(client.getOperation("Multiply"));
    }

    /**
     * A WSDL for one List operation whose response has an items element typed as a SOAP-encoded
     * array. Its service address is never contacted.
     */
    private static final String ENCODED_WSDL = "<wsdl:definitions targetNamespace='urn:t' xmlns:tns='urn:t'"
            + " xmlns:wsdl='http://schemas.xmlsoap.org/wsdl/' xmlns:soap='http://schemas.xmlsoap.org/wsdl/soap/'"
            + " xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:soapenc='http://schemas.xmlsoap.org/soap/encoding/'>"
            + "<wsdl:types><xsd:schema targetNamespace='urn:t'>"
            + "<xsd:element name='ListResponse'><xsd:complexType><xsd:sequence>"
            + "<xsd:element name='items' type='soapenc:Array'/></xsd:sequence></xsd:complexType></xsd:element>"
            + "<xsd:element name='List'><xsd:complexType/></xsd:element></xsd:schema></wsdl:types>"
            + "<wsdl:message name='In'><wsdl:part name='p' element='tns:List'/></wsdl:message>"
            + "<wsdl:message name='Out'><wsdl:part name='p' element='tns:ListResponse'/></wsdl:message>"
            + "<wsdl:portType name='PT'><wsdl:operation name='List'><wsdl:input message='tns:In'/>"
            + "<wsdl:output message='tns:Out'/></wsdl:operation></wsdl:portType>"
            + "<wsdl:binding name='B' type='tns:PT'><wsdl:operation name='List'/></wsdl:binding>"
            + "<wsdl:service name='S'><wsdl:port name='P' binding='tns:B'>"
            + "<soap:address location='http://127.0.0.1:1/'/></wsdl:port></wsdl:service></wsdl:definitions>";

    private static Object parseEncoded(String items) throws Exception {
        return parse(ENCODED_WSDL, items);
    }

    /**
     * Builds a reply whose response element holds the given items, followed by two multiRef
     * elements with ids id1 and id0, and parses it without any network call.
     */
    private static Object parse(String wsdl, String items) throws Exception {
        SoapClient encodedClient = new SoapClient(new InputSource(new StringReader(wsdl)));
        String reply = "<soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'><soap:Body>"
                + "<ListResponse xmlns='urn:t'>" + items + "</ListResponse>"
                + "<multiRef id='id1'><item>b1</item></multiRef><multiRef id='id0'><item>x</item><item>y</item></multiRef>"
                + "</soap:Body></soap:Envelope>";
        return encodedClient.parseResult(encodedClient.getOperation("List"),
                new ByteArrayInputStream(reply.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void encodedArrayFollowsHrefToItsMultiRef() throws Exception {
        // The href '#id0' is resolved to that multiRef, whose items are x and y.
        assertEquals(Map.of("items", List.of("x", "y")), parseEncoded("<items href='#id0'/>"));
        // An href that matches no multiRef reads the items of the element itself
        assertEquals(Map.of("items", List.of("z", "")), parseEncoded("<items href='#none'><item>z</item><item/></items>"));
    }

    @Test
    public void inlineTypesEmptyValuesAndNoTypesSection() throws Exception {
        // Swaps the encoded array type for an inline sequence of string items, so items are read
        // from the element itself. An empty item becomes "".
        String inline = ENCODED_WSDL.replace("type='soapenc:Array'/>", "><xsd:complexType><xsd:sequence>"
                + "<xsd:element name='item' type='xsd:string' maxOccurs='unbounded'/></xsd:sequence></xsd:complexType></xsd:element>");
        assertEquals(Map.of("items", List.of("x", "")), parse(inline, "<items><item>x</item><item></item></items>"));
        // The regex removes the whole types section. Building a client from what is left must not
        // throw.
        new SoapClient(new InputSource(new StringReader(ENCODED_WSDL.replaceAll("<wsdl:types>.*</wsdl:types>", ""))));
    }
}
