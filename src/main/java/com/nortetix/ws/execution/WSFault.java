package com.nortetix.ws.execution;

/**
 * A soap:Fault in the reply to a call, with its fault code and fault string.
 */
public class WSFault extends Exception {
	private final String faultCode;
	private final String faultString;

	public WSFault(String faultCode, String faultString) {
		super("SOAP fault " + faultCode + ": " + faultString);
		this.faultCode = faultCode;
		this.faultString = faultString;
	}

	public String getFaultCode() {
		return faultCode;
	}

	public String getFaultString() {
		return faultString;
	}
}
