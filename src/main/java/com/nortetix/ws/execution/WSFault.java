package com.nortetix.ws.execution;

/**
 * A soap:Fault in the reply to a call, its message holding the fault code and fault string.
 */
public class WSFault extends Exception {
	public WSFault(String faultCode, String faultString) {
		super("SOAP fault " + faultCode + ": " + faultString);
	}
}
