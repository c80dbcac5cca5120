package com.nortetix.ws;

import com.nortetix.ws.wsdl.Parser;

import java.io.IOException;
import java.net.URL;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads a WSDL from a URL and holds the parsed document.
 */
public class WsdlReader {
	private final Parser parser;

	public WsdlReader(URL wsdlUrl) throws IOException, SAXException {
		parser = new Parser(new InputSource(wsdlUrl.toExternalForm()));
	}

	public Parser getParser() {
		return parser;
	}
}
