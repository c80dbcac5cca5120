/*
 * Lets a user load a WSDL from a URL, pick a service, port and operation, fill in request objects
 * and call the web service from a Swing panel. Pressing Retrieve runs readWsdl on a worker thread.
 * It downloads the WSDL, builds the schema class loader and parses the services, then hands them
 * to the event thread. There setServices, setService, setPortString and setOperationString run as
 * a cascade: each fills the next combo box and selects its first entry. The shared fields service,
 * operationsMap, schemaClasses and invoker must be set in that order before executeOperation can
 * call the service and show the exchanged XML in a new window. exportStubs regenerates classes
 * from the last read URL, and Preferences remember the last URL and export folder.
 */
package com.nortetix.soapclient;

import com.nortetix.io.IOUtils;
import com.nortetix.soapclient.schema.Generator;
import com.nortetix.soapclient.schema.SchemaException;
import com.nortetix.swing.ObjectGraphGUI;
import com.nortetix.swing.ScrollableWrapper;
import com.nortetix.ws.execution.Invoker;
import com.nortetix.ws.execution.WSFault;
import com.nortetix.ws.wsdl.Operation;
import com.nortetix.ws.wsdl.Parser;
import com.nortetix.ws.wsdl.Port;
import com.nortetix.ws.wsdl.Service;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicComboBoxRenderer;
import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * The menu bar is built here but never added to this panel; whoever hosts the panel gets it
 * through getMenuBar.
 */
class SoapClientGUI extends JPanel
{
	private static final Logger log = Logger.getLogger(SoapClientGUI.class.getName());

	/**
	 * Selected service, set by setService and read by setPortString to look up ports and package
	 * names.
	 */
	private Service service;
	/**
	 * Operations of the selected port's port type keyed by name; replaced on every port change and
	 * read by setOperationString.
	 */
	private Map<String,Operation> operationsMap;

	/**
	 * Class loader from Generator holding the classes generated from the WSDL schema; written on
	 * the worker thread in readWsdl and used on the event thread to build the Invoker and request
	 * objects.
	 */
	private ClassLoader schemaClasses;

	/**
	 * URL of the last WSDL whose services were shown; exportStubs regenerates classes from it.
	 */
	private URL wsdlUrl;
	private Port selectedPort;
	private Operation selectedOperation;

	/**
	 * Rebuilt for every port selection; executeOperation calls through it and then reads its
	 * result header, result object and last sent and received messages.
	 */
	private Invoker invoker;
	/**
	 * Editors for the SOAP header and request body objects; both stay in the request pane, and the
	 * header editor is hidden when the operation has no header message.
	 */
	private ObjectGraphGUI headerGraph = new ObjectGraphGUI();
	private ObjectGraphGUI inputGraph = new ObjectGraphGUI();


	/**
	 * Per-user preferences node for this package, holding the keys "wsdlurl" and
	 * "exportFolderPath".
	 */
	private Preferences prefs = Preferences.userNodeForPackage(getClass());



	/**
	 * Constructor.
	 */
	SoapClientGUI()
	{
		initComponents();
	}



	/**
	 * Initialise the GUI components.
	 */
	private void initComponents()
	{
		// All components are created first because the layout code below refers to them.
		wsdlLabel = new JLabel();
		wsdlUrlField = new JTextField();
		retrieveButton = new JButton();
		serviceLabel = new JLabel();
		serviceMenu = new JComboBox<Service>();
		portLabel = new JLabel();
		selectPort = new JComboBox<String>();
		operationLabel = new JLabel();
		selectOperation = new JComboBox<String>();
		requestScrollPane = new JScrollPane();
		scrollPaneContent = new JPanel();
		executeButton = new JButton();
		statusLabel = new JLabel();
		menuBar = new JMenuBar();
		fileMenu = new JMenu();
		exportStubsMenu = new JMenuItem();


		//======== this ========
		setLayout(new GridBagLayout());
		((GridBagLayout)getLayout()).columnWidths = new int[] {0, 119, 0, 0};
		((GridBagLayout)getLayout()).rowHeights = new int[] {0, 0, 0, 0, 0, 0, 0, 0};
		((GridBagLayout)getLayout()).columnWeights = new double[] {0.0, 1.0, 0.0, 1.0E-4};
		((GridBagLayout)getLayout()).rowWeights = new double[] {0.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 1.0E-4};


		//---- wsdlLabel ----
		wsdlLabel.setText("WSDL URL");
		// Grid rows are 0 URL, 1 service, 2 port, 3 operation, 4 request pane, 5 Submit, 6 status;
		// only row 4 and column 1 have weight 1.0, so extra height goes to the request pane and
		// extra width to the fields.
		add(wsdlLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
			GridBagConstraints.EAST, GridBagConstraints.VERTICAL, new Insets(0, 0, 5, 5), 0, 0));
		add(wsdlUrlField, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));

		//---- retrieveButton ----
		retrieveButton.setText("Retrieve");
		add(retrieveButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

		//---- serviceLabel ----
		serviceLabel.setText("Service");
		add(serviceLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
			GridBagConstraints.EAST, GridBagConstraints.VERTICAL, new Insets(0, 0, 5, 5), 0, 0));

		//---- serviceMenu ----
		add(serviceMenu, new GridBagConstraints(1, 1, 2, 1, 0.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

		//---- portLabel ----
		portLabel.setText("Port");
		add(portLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
			GridBagConstraints.EAST, GridBagConstraints.VERTICAL, new Insets(0, 0, 5, 5), 0, 0));
		// Spanning two columns lets the combo boxes reach under the Retrieve button.
		add(selectPort, new GridBagConstraints(1, 2, 2, 1, 0.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

		//---- operationLabel ----
		operationLabel.setText("Operation");
		add(operationLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
			GridBagConstraints.EAST, GridBagConstraints.VERTICAL, new Insets(0, 0, 5, 5), 0, 0));
		add(selectOperation, new GridBagConstraints(1, 3, 2, 1, 0.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

		//======== requestScrollPane ========
		{
			// Minimum and preferred size are both 300x150, so the layout keeps the request pane at
			// least that large.
			requestScrollPane.setMinimumSize(new Dimension(300, 150));
			requestScrollPane.setPreferredSize(new Dimension(300, 150));

			//======== scrollPaneContent ========
			{
				scrollPaneContent.setBorder(null);
				scrollPaneContent.setLayout(new BorderLayout());
			}
			requestScrollPane.setViewportView(scrollPaneContent);
		}
		add(requestScrollPane, new GridBagConstraints(0, 4, 3, 1, 0.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

		//---- executeButton ----
		executeButton.setText("Submit");
		// Enabled only by setOperationString once a request object has been built.
		executeButton.setEnabled(false);
		add(executeButton, new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

		//---- statusLabel ----
		statusLabel.setHorizontalAlignment(SwingConstants.CENTER);
		statusLabel.setEnabled(false);
		add(statusLabel, new GridBagConstraints(0, 6, 3, 1, 0.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));


		//======== fileMenu ========
		{
			fileMenu.setText("File");

			//---- exportStubsMenu ----
			exportStubsMenu.setText("Export stubs...");
			// Uses the platform menu shortcut key with S, so Ctrl+S or Cmd+S depending on the
			// system.
			exportStubsMenu.setAccelerator(KeyStroke.getKeyStroke(
				KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
			fileMenu.add(exportStubsMenu);
		}
		menuBar.add(fileMenu);

		exportStubsMenu.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				exportStubs();
			}
		});
		// Stays disabled until readWsdl succeeds and sets wsdlUrl, which exportStubs needs.
		exportStubsMenu.setEnabled(false);
		// Takes the current viewport view, which is scrollPaneContent as set above, and installs
		// it inside a ScrollableWrapper; the graph editors added next still go into
		// scrollPaneContent.
		requestScrollPane.setViewportView(new ScrollableWrapper(requestScrollPane.getViewport().getView(), true, false));
		scrollPaneContent.add(headerGraph, BorderLayout.NORTH);
		scrollPaneContent.add(inputGraph, BorderLayout.CENTER);
		// Restores the last URL; the null default leaves the field empty on first run.
		wsdlUrlField.setText(prefs.get("wsdlurl", null));

		// Shows the local part of the service QName instead of the Service's toString; a null
		// value or a null name reaches the base renderer as null and renders blank.
		serviceMenu.setRenderer(new BasicComboBoxRenderer() {
			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
			{
				Object convertedValue;
				if (value == null)
				{
					convertedValue = null;
				}
				else
				{
					QName qName = ((Service) value).getServiceName();
					convertedValue = qName == null ? null : qName.getLocalPart();
				}

				return super.getListCellRendererComponent(list, convertedValue, index, isSelected, cellHasFocus);
			}
		});

		// Choosing a service, by the user or by setServices, starts the port and operation
		// cascade.
		serviceMenu.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				setService((Service)serviceMenu.getSelectedItem());
			}
		});

		selectPort.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				setPortString((String) selectPort.getSelectedItem());
			}
		});

		selectOperation.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				setOperationString((String) selectOperation.getSelectedItem());
			}
		});

		// Reads the field text exactly as typed.
		retrieveButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				readWsdl(wsdlUrlField.getText());
			}
		});

		executeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				executeOperation();
			}
		});
	}



	/**
	 * Retrieve the menu bar for the window.
	 */
	public JMenuBar getMenuBar()
	{
		return menuBar;
	}



	public JButton getExecuteButton() {
		return executeButton;
	}



	/**
	 * Read WSDL file from the given URL, generate classes from schema and make available to user for selecting stuff to
	 * access.
	 */
	private void readWsdl(String url)
	{
		// The URL is saved to preferences before the download, so even a URL that fails is
		// remembered.
		statusLabel.setText("Download WSDL from " + url + "...");
		prefs.put("wsdlurl", url);
		// Download, generation and parsing run off the event thread; every UI change from here
		// goes through EventQueue.invokeLater.
		new Thread("Read WSDL ")
		{
			// Failure details carried to the report after the finally block; a non-null
			// userException marks failure.
			String userErrorMessage = null;
			Throwable userException = null;


			public void run()
			{
				URLConnection conn = null;
				try
				{
					setStatusFromThread("Generating classes to represent data structures...");
					// Stored on the field once the services are shown, so exportStubs regenerates
					// classes from the URL that was read.
					final URL wsdlUrl = new URL(url);
					// The parser is given the URL as a system ID and reads the WSDL from it
					// separately from the temp file copy, so relative references resolve against
					// the original location.
					final String systemId = wsdlUrl.toExternalForm();
					log.info("System ID: " + systemId);
					final InputSource input = new InputSource(systemId);

					// Copy WSDL to a temporary file for the schema generator
					File tempFile = File.createTempFile("360SoapClient", ".xml");
					tempFile.deleteOnExit();

					// Kept in the outer variable so the IOException handler can read an HTTP error
					// body.
					conn = wsdlUrl.openConnection();
					InputStream wsdlIn = conn.getInputStream();
					FileOutputStream fileOut = new FileOutputStream(tempFile);
					try
					{
						IOUtils.writeInputToOutput(wsdlIn, fileOut, 8192);
					}
					finally
					{
						// Both streams are closed even when the copy fails.
						fileOut.close();
						wsdlIn.close();
					}

					Generator generator = new Generator();
					// Assigned on this thread before the event-thread task is queued, so
					// setPortString can pass it to the Invoker; it replaces the previous loader
					// even if parsing then fails.
					schemaClasses = generator.generateClasses(tempFile.toURL(), false);
					tempFile.delete();

					setStatusFromThread("Parsing WSDL...");

					final List<Service> serviceList = new Parser(input).getServiceDescriptions();

					// The field update and the cascade run on the event thread.
					EventQueue.invokeLater(new Runnable() {
						public void run()
						{
							try
							{
								SoapClientGUI.this.wsdlUrl = wsdlUrl;
								exportStubsMenu.setEnabled(true);
								statusLabel.setText("");
								setServices(serviceList);
							}
							catch (Exception e)
							{
								// Exceptions from the cascade are shown here; an empty service
								// list, for example, makes setSelectedIndex(0) throw.
								JOptionPane.showMessageDialog(SoapClientGUI.this, e.toString());
							}
						}
					});
				}
				catch (IOException e)
				{
					// Covers a malformed URL, temp file failures and download errors; for HTTP,
					// getErrorStream returns the server's error body when there is one, otherwise
					// null.
					userException = e;
					userErrorMessage = "Could not read WSDL file";
					if (conn instanceof HttpURLConnection)
					{
						InputStream errStream = ((HttpURLConnection)conn).getErrorStream();
						if (errStream != null)
						{
							try
							{
								String serverError = IOUtils.inputStreamAsString(errStream, "utf-8");
								serverError = serverError.replace("</p><p>", "</p>\n<p>"); // So it can be easily split over lines
								userErrorMessage += "\n\nReceived this:\n" + serverError;
							}
							catch (IOException e1)
							{
								// Ignore error from reading error stream
							}
							finally
							{
								try
								{
									errStream.close();
								}
								catch (IOException e1)
								{
									// Ignore error from closing error stream
								}
							}
						}
						else
						{
							// Non-HTTP connections add no server details.
							userErrorMessage += "\n\nNo error information available from server";
						}
					}
				}
				catch (SAXParseException e)
				{
					// Raised when the WSDL text cannot be parsed as XML.
					userErrorMessage = "Invalid WSDL file or URL";
					userException = e;
				}
				catch (Throwable e)
				{
					// Catches everything else, including Errors thrown by class generation.
					userErrorMessage = "Unexpected error";
					userException = e;
				}
				finally
				{
					// Queued after any earlier status update, so the label ends up cleared on both
					// success and failure.
					setStatusFromThread("");
				}

				if (userException != null)
				{
					// The warning is logged on this thread, but the dialog is shown on the event
					// thread.
					log.log(Level.WARNING, userErrorMessage, userException);
					EventQueue.invokeLater(new Runnable() {
						public void run()
						{
							JOptionPane.showMessageDialog(SoapClientGUI.this, userException.toString() + "\n" + userErrorMessage);
						}
					});
				}
			}
		}.start();
	}



	/**
	 * For use from the worker thread; queued updates run in the order they were posted.
	 */
	private void setStatusFromThread(final String status)
	{
		EventQueue.invokeLater(new Runnable() {
			public void run()
			{
				statusLabel.setText(status);
			}
		});

	}


	private void setServices(List<Service> list)
	{
		// The array-based model selects its first element, and setSelectedIndex(0) then fires
		// serviceMenu's listener, which calls setService.
		serviceMenu.setModel(new DefaultComboBoxModel<Service>(list.toArray(new Service[list.size()])));
		serviceMenu.setSelectedIndex(0);
	}


	private void setService(Service service)
	{
		this.service = service;
		DefaultComboBoxModel model = new DefaultComboBoxModel();

		// Port order follows the key set of the service's port map; adding the first element
		// selects it.
		Set<String> portNames = service.getPortsByName().keySet();
		for (String eachPortName : portNames)
		{
			model.addElement(eachPortName);
		}

		selectPort.setModel(model);
		// setModel does not fire selectPort's action listener, so the first port is applied
		// explicitly.
		setPortString((String) selectPort.getSelectedItem());
	}


	/**
	 * Update the display of operations based on the selected service port.
	 */
	private void setPortString(String portName)
	{
		// A name missing from the map leaves selectedPort null.
		selectedPort = service.getPortsByName().get(portName);
		try
		{
			// A new Invoker is built per port from its service's package names and schemaClasses;
			// if it fails, a dialog is shown and the operation menu keeps its old entries.
			invoker = new Invoker(selectedPort, service.getPackageNames(), schemaClasses);
			operationsMap = selectedPort.getBinding().getPortType().getOperationsByName();

			// Update operation menu
			DefaultComboBoxModel model = new DefaultComboBoxModel();
			List<String> operationNames = new ArrayList<String>(operationsMap.keySet());
			// Names are listed alphabetically: "getB" and "addA" show as "addA", "getB".
			Collections.sort(operationNames);
			for (String eachOpName : operationNames)
				model.addElement(eachOpName);

			selectOperation.setModel(model);
			// As with ports, the first operation is applied explicitly because setModel fires no
			// action event.
			setOperationString((String) selectOperation.getSelectedItem());
		}
		catch (JAXBException e)
		{
			log.log(Level.SEVERE, "Could not create Web Service Invoker", e);
			JOptionPane.showMessageDialog(this, e.toString());
		}
	}



	/**
	 * Update the display of input parameters based on the selected operation.
	 */
	private void setOperationString(String operationName)
	{
		selectedOperation = operationsMap.get(operationName);

		// The input message names a class that must be loadable from schemaClasses.
		String requestClassname = selectedOperation.getInputMessage().getJavaClassname();
		try
		{
			// Handle both header and operation objects
			if (selectedOperation.getInputHeaderMessage() == null)
			{
				// With no header message the header editor is emptied and hidden.
				headerGraph.setObjectInstance(null);
				headerGraph.setVisible(false);
			}
			else
			{
				Class<?> headerClass = schemaClasses.loadClass(selectedOperation.getInputHeaderMessage().getJavaClassname());
				// newInstance needs an accessible no-argument constructor; any failure lands in
				// the Throwable catch below.
				Object headerObject = headerClass.newInstance();
				headerGraph.setObjectInstance(headerObject, getPropertyOrder(headerClass));
				headerGraph.setVisible(true);
			}

			// Handle operation object
			Class<?> requestClass = schemaClasses.loadClass(requestClassname);
			Object requestObject = requestClass.newInstance();
			// Passing the XmlType property order lets the editor show fields in schema order.
			inputGraph.setObjectInstance(requestObject, getPropertyOrder(requestClass));

			// Enable submit button
			executeButton.setEnabled(true);
		}
		catch (Throwable t)
		{
			log.log(Level.SEVERE, "Could not create request object", t);
			JOptionPane.showMessageDialog(this, "Could not create request object: " + t.toString());
		}
	}



	/**
	 * Use JAXB annotation to get the property order, if present.
	 */
	private String[] getPropertyOrder(Class<?> theClass)
	{
		if (!theClass.isAnnotationPresent(XmlType.class))
		{
			// Classes without XmlType give a null order to the editor.
			return null;
		}
		else
		{
			return theClass.getAnnotation(XmlType.class).propOrder();
		}
	}



	/**
	 * Execute the web service and show the result or error, along with the XML that was exchanged.
	 */
	private void executeOperation()
	{
		// The outer try reports failures in building the result window itself, such as an
		// unparsable sent message; no window is shown then.
		try
		{
			Exception errorToDisplay = null;
			final JFrame resultFrame = new JFrame();
			JTabbedPane tabbedPane = new JTabbedPane();

			// A failed call is recorded rather than thrown, so the window still opens with an
			// Error tab and the XML exchanged.
			try
			{
				// Actually call the web service
				long startTime = System.currentTimeMillis();
				// Runs on the event thread, so the panel does not respond until the call returns;
				// only the call itself is timed, for example a start of 1000 and an end of 1250
				// shows 250 milliseconds.
				invoker.callWebService(
						selectedOperation.getName(),
						headerGraph.getObjectInstance(),
						inputGraph.getObjectInstance());
				long elapsedTime = System.currentTimeMillis() - startTime;

				// Display result information
				JLabel speedLabel = new JLabel("Execution time: " + elapsedTime + " milliseconds");
				speedLabel.setHorizontalAlignment(SwingConstants.CENTER);
				resultFrame.getContentPane().add(speedLabel, BorderLayout.NORTH);

				Box resultPanel = Box.createVerticalBox();
				// Header and body results are each shown only when present, stacked vertically.
				if (invoker.getResultHeader() != null)
				{
					ObjectGraphGUI resultBrowser = new ObjectGraphGUI(true);
					Object resultHeader = invoker.getResultHeader();
					resultBrowser.setObjectInstance(resultHeader, getPropertyOrder(resultHeader.getClass()));
					resultPanel.add(resultBrowser);
				}
				if (invoker.getResultObject() != null)
				{
					ObjectGraphGUI resultBrowser = new ObjectGraphGUI(true);
					Object resultObject = invoker.getResultObject();
					resultBrowser.setObjectInstance(resultObject, getPropertyOrder(resultObject.getClass()));
					resultPanel.add(resultBrowser);
				}
				tabbedPane.addTab("Result object", new JScrollPane(resultPanel));
			}
			catch (IOException e)
			{
				log.log(Level.SEVERE, "IOException", e);
				errorToDisplay = e;
			}
			catch (WSFault e)
			{
				// Faults from the server are logged with their text only, without a stack trace.
				log.log(Level.SEVERE, "Error from remote server: " + e);
				errorToDisplay = e;
			}
			catch (Exception e)
			{
				log.log(Level.SEVERE, "Unexpected error", e);
				errorToDisplay = e;
			}

			if (errorToDisplay != null)
			{
				// Newlines become HTML line breaks so a multi-line message keeps its lines in the
				// label.
				String labelString = "<html>" + errorToDisplay.toString().replaceAll("\\n", "<br>") + "<html>";
				tabbedPane.addTab("Error", new JLabel(labelString));
			}

			// The sent message is always pretty printed; if it cannot be parsed, the outer catch
			// shows a dialog instead of the window.
			String prettyXml = PrettyPrint.prettyPrint(Invoker.XmlUtils.parse(invoker.getLastMessageOut()));
			JTextArea xmlSent = new JTextArea(prettyXml);
			xmlSent.setLineWrap(true);
			xmlSent.setWrapStyleWord(true);
			tabbedPane.addTab("XML Sent", new JScrollPane(xmlSent));

			// The received tab appears only when a response was recorded; if pretty printing
			// fails, the raw text is shown.
			if (invoker.getLastMessageIn() != null)
			{
				String receivedText = invoker.getLastMessageIn();
				try
				{
					receivedText = PrettyPrint.prettyPrint(Invoker.XmlUtils.parse(receivedText));
				}
				catch (Exception e)
				{
					// Don't care if it can't parse it, just display the raw response
				}
				JTextArea xmlReceived = new JTextArea(receivedText);
				xmlReceived.setLineWrap(true);
				xmlReceived.setWrapStyleWord(true);
				tabbedPane.addTab("XML Received", new JScrollPane(xmlReceived));
			}

			resultFrame.getContentPane().add(tabbedPane);
			JButton debugButton = new JButton("debug");
			debugButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// The button does nothing but log this line.
					log.info("Set breakpoint here");
				}
			});

			resultFrame.getContentPane().add(debugButton, BorderLayout.SOUTH);
			// Each call opens a new top-level window sized to its contents.
			resultFrame.pack();
			resultFrame.setVisible(true);
		}
		catch (Exception e)
		{
			log.log(Level.SEVERE, "Web Service request failed", e);
			JOptionPane.showMessageDialog(this, "Web Service request failed: " + e.toString());
		}
	}



	public void exportStubs()
	{
		// Opens in the last export folder; a null path starts in the user's default directory.
		JFileChooser exportDirPicker = new JFileChooser(prefs.get("exportFolderPath", null));
		exportDirPicker.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (exportDirPicker.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
		{
			File exportDir = exportDirPicker.getSelectedFile();
			// Saved before the export, so the folder is remembered even if the export fails.
			prefs.put("exportFolderPath", exportDir.getAbsolutePath());
			try
			{
				// The export runs on the event thread, so a wait cursor is shown until the finally
				// block resets it to inherit the parent's.
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				Generator classGenerator = new Generator();
				// Regenerates the classes with the second flag set to true, unlike readWsdl. The
				// result only feeds the export: the current Invoker and forms keep the classes of
				// readWsdl. This relies on wsdlUrl, which readWsdl sets; the menu item is enabled
				// only after a successful read.
				classGenerator.generateClasses(wsdlUrl, true);
				// The generator's base directory holds the generated output that StubsBundle
				// writes into the chosen folder.
				File stubsFolder = classGenerator.getBasedir();
				new StubsBundle(stubsFolder).writeToDir(exportDir);
				JOptionPane.showMessageDialog(this, "Stubs have been exported to " + exportDir.getAbsolutePath());
			}
			catch (IOException e)
			{
				log.log(Level.SEVERE, "Unable to export stubs", e);
				JOptionPane.showMessageDialog(this, "Unable to export stubs: " + e, null, JOptionPane.ERROR_MESSAGE);
			}
			catch (SchemaException e)
			{
				log.log(Level.SEVERE, "Unable to read WSDL", e);
				JOptionPane.showMessageDialog(this, "<html>Unable to generate export from WSDL file<b>" + e.getMessage() + "</html>", null, JOptionPane.ERROR_MESSAGE);
			}
			finally
			{
				setCursor(null);
			}
		}
	}



	/**
	 * Component fields are all created in initComponents; the combo boxes are raw types and hold
	 * Service or String items.
	 */
	private JLabel wsdlLabel;
	private JTextField wsdlUrlField;
	private JButton retrieveButton;
	private JLabel serviceLabel;
	private JComboBox serviceMenu;
	private JLabel portLabel;
	private JComboBox selectPort;
	private JLabel operationLabel;
	private JComboBox selectOperation;
	private JScrollPane requestScrollPane;
	private JPanel scrollPaneContent;
	private JButton executeButton;
	private JLabel statusLabel;
	private JMenuBar menuBar;
	private JMenu fileMenu;
	private JMenuItem exportStubsMenu;
}
