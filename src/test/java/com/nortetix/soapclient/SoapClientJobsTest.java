/*
 * Runs the SOAP client's steps against a CalculatorService on a local HTTP server. The class setup
 * saves the WSDL to a temp file, generates classes from it into a class loader and parses the live
 * WSDL into a service and port, all kept in static fields. The tests then build forms from
 * generated classes, call operations through Invoker, check faults and an unreachable endpoint,
 * export the stubs and open the application window.
 */
package com.nortetix.soapclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nortetix.io.IOUtils;
import com.nortetix.soapclient.schema.Generator;
import com.nortetix.swing.Forms;
import com.nortetix.swing.ObjectGraphGUI;
import com.nortetix.ws.execution.Invoker;
import com.nortetix.ws.execution.WSFault;
import com.nortetix.ws.wsdl.Operation;
import com.nortetix.ws.wsdl.Parser;
import com.nortetix.ws.wsdl.Port;
import com.nortetix.ws.wsdl.Service;
import com.sun.net.httpserver.HttpServer;

import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.text.JTextComponent;
import javax.xml.bind.annotation.XmlType;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xml.sax.InputSource;

import soapservice.CalculatorService;

/**
 * The SOAP client's jobs, through the calls SoapClientGUI makes, in its order.
 */
public class SoapClientJobsTest {
    private static HttpServer server;
    private static URL wsdlUrl;
    private static ClassLoader schemaClasses;
    private static Service service;
    private static Port port;
    /**
     * Read at class load, before retrieve changes the property, so stop can put it back.
     */
    private static String tmpdir = System.getProperty("java.io.tmpdir");

    /**
     * Retrieve: the WSDL is copied to a file, classes are generated from it, then it is parsed.
     */
    @BeforeClass
    public static void retrieve() throws Exception {
        // Generated files go to a folder whose path has a space in it
        File spaced = new File("target/tmp dir").getAbsoluteFile();
        spaced.mkdirs();
        // Redirects java.io.tmpdir to the spaced folder for the rest of the class.
        System.setProperty("java.io.tmpdir", spaced.getPath());
        // Port 0 lets the system pick a free port, which wsdlUrl then reads from the server.
        server = CalculatorService.start(0);
        wsdlUrl = new URL(CalculatorService.wsdlUrl(server));
        File wsdlFile = File.createTempFile("calculator", ".xml");
        try (InputStream in = wsdlUrl.openStream()) {
            Files.write(wsdlFile.toPath(), in.readAllBytes());
        }
        // Classes come from the saved file, while the Parser below reads the WSDL from the live
        // URL.
        schemaClasses = new Generator().generateClasses(wsdlFile.toURI().toURL(), false);
        List<Service> services = new Parser(new InputSource(wsdlUrl.toExternalForm())).getServiceDescriptions();
        service = services.get(0);
        // Service keeps only ports with a SOAP 1.1 address, keyed by port name.
        port = service.getPortsByName().get("CalculatorSoap");
    }

    @AfterClass
    public static void stop() {
        System.setProperty("java.io.tmpdir", tmpdir);
        // stop(0) shuts the server without waiting for exchanges in progress.
        server.stop(0);
    }

    private static ObjectGraphGUI form(String className) throws Exception {
        Class<?> formClass = schemaClasses.loadClass(className);
        ObjectGraphGUI graph = new ObjectGraphGUI();
        // The generated class is reached only through schemaClasses; its no-argument constructor
        // gives the blank object, and its XmlType propOrder gives the property order the form
        // uses.
        graph.setObjectInstance(formClass.getDeclaredConstructor().newInstance(), formClass.getAnnotation(XmlType.class).propOrder());
        return graph;
    }

    /**
     * Types into the text field after the label, then moves the focus away to commit it.
     */
    private static void type(Container form, String label, String text) {
        JTextComponent field = (JTextComponent) Forms.fieldAfter(form, label);
        field.setText(text);
        Forms.leave(field);
    }

    private static Object property(Object bean, String getter) throws Exception {
        // Generated classes are not on the compile path, so their getters are called by name.
        return bean.getClass().getMethod(getter).invoke(bean);
    }

    @Test
    public void retrieveListsServicePortOperationsAndShowsTheForms() throws Exception {
        assertEquals("CalculatorService", service.getServiceName().getLocalPart());
        assertEquals(List.of("CalculatorSoap"), List.copyOf(service.getPortsByName().keySet()));
        // Operations keep the port type's document order.
        assertEquals(List.of("Add", "Divide", "Factors"),
                List.copyOf(port.getBinding().getPortType().getOperationsByName().keySet()));
        Operation add = port.getBinding().getPortType().getOperationsByName().get("Add");
        // Add's binding has a soap:header on its input, whose element maps to the Info class.
        assertEquals("com.example.calculator.Info", add.getInputHeaderMessage().getJavaClassname());
        ObjectGraphGUI request = form(add.getInputMessage().getJavaClassname());
        // Components alternate label and field, so index 2 is the second label.
        assertEquals("a", ((JLabel) request.getComponent(0)).getText());
        assertEquals("b", ((JLabel) request.getComponent(2)).getText());
    }

    @Test
    public void submitOfAddShowsTheSumTheEchoedHeaderAndTheXml() throws Exception {
        Invoker invoker = new Invoker(port, service.getPackageNames(), schemaClasses);
        Operation add = port.getBinding().getPortType().getOperationsByName().get("Add");
        ObjectGraphGUI header = form(add.getInputHeaderMessage().getJavaClassname());
        ObjectGraphGUI request = form(add.getInputMessage().getJavaClassname());
        type(header, "requestId", "r-17");
        type(request, "a", "2");
        type(request, "b", "40");

        // The header object goes first, then the request body.
        invoker.callWebService("Add", header.getObjectInstance(), request.getObjectInstance());

        // 2 plus 40 gives 42, and the response header echoes the request id.
        assertEquals(42, property(invoker.getResultObject(), "getSum"));
        assertEquals("r-17", property(invoker.getResultHeader(), "getRequestId"));
        String sent = PrettyPrint.prettyPrint(Invoker.XmlUtils.parse(invoker.getLastMessageOut()));
        String received = PrettyPrint.prettyPrint(Invoker.XmlUtils.parse(invoker.getLastMessageIn()));
        // The pretty-printed request shows the header value, b's value and two-space indentation.
        assertTrue(sent, sent.contains("r-17") && sent.contains(">40<") && sent.contains("\n  "));
        assertTrue(received, received.contains(">42<"));
        new ObjectGraphGUI(true).setObjectInstance(invoker.getResultObject());
    }

    @Test
    public void faultsAndFailedConnectionsAreReported() throws Exception {
        Invoker invoker = new Invoker(port, service.getPackageNames(), schemaClasses);
        // Only a is set, so b stays at its default and the server answers with a Division by zero
        // fault.
        Object divide = form("com.example.calculator.Divide").getObjectInstance();
        divide.getClass().getMethod("setA", int.class).invoke(divide, 1);
        try {
            invoker.callWebService("Divide", null, divide);
            throw new AssertionError("no fault");
        } catch (WSFault e) {
            assertTrue(e.toString(), e.toString().contains("soap:Client") && e.toString().contains("Division by zero"));
        }
        // The fault response is still kept as the last message in.
        assertTrue(invoker.getLastMessageIn().contains("Division by zero"));

        // Port 1 on the loopback has no listener here, so the call cannot connect.
        String deadWsdl = IOUtils.inputStreamAsString(wsdlUrl.openStream(), "utf-8")
                .replace("127.0.0.1:" + server.getAddress().getPort(), "127.0.0.1:1");
        Service deadService = new Parser(new InputSource(new StringReader(deadWsdl))).getServiceDescriptions().get(0);
        // The dead service has the same schemas, so the live package names and class loader serve
        // it.
        Invoker deadInvoker = new Invoker(deadService.getPortsByName().get("CalculatorSoap"), service.getPackageNames(), schemaClasses);
        try {
            deadInvoker.callWebService("Divide", null, divide);
            throw new AssertionError("no failure");
        } catch (IOException expected) {
        }
        // Nothing was received, so there is no last message in.
        assertEquals(null, deadInvoker.getLastMessageIn());
    }

    @Test
    public void exportWritesJarsAndJavadoc() throws Exception {
        Generator generator = new Generator();
        generator.generateClasses(wsdlUrl, true);
        File exportDir = Files.createTempDirectory("export").toFile();
        // The bundle writes source and class jars and a docs folder with index.html.
        new StubsBundle(generator.getBasedir()).writeToDir(exportDir);
        assertTrue(new File(exportDir, "src.jar").length() > 0);
        assertTrue(new File(exportDir, "classes.jar").length() > 0);
        assertTrue(new File(exportDir, "docs/index.html").exists());

        String javaHome = System.getProperty("java.home");
        System.setProperty("java.home", exportDir.getPath()); // a runtime without javadoc
        try {
            new StubsBundle(generator.getBasedir()).writeToDir(new File(exportDir, "again"));
        } finally {
            // Restored in finally so later code finds the real runtime.
            System.setProperty("java.home", javaHome);
        }
        assertTrue(new File(exportDir, "again/classes.jar").length() > 0);
    }

    @Test
    public void closingTheWindowEndsTheClient() {
        SoapClientApplication.main(new String[0]);
        Frame[] frames = Frame.getFrames();
        // The newest frame is taken to be the one main just opened.
        JFrame frame = (JFrame) frames[frames.length - 1];
        assertTrue(frame.getContentPane().getComponent(0) instanceof SoapClientGUI);
        // Closing that window would exit the JVM, so the test disposes it instead.
        assertEquals(JFrame.EXIT_ON_CLOSE, frame.getDefaultCloseOperation());
        frame.dispose();
    }
}
