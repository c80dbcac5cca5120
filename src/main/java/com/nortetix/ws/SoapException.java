package com.nortetix.ws;

/**
 * A soap:Fault in a reply, its message holding the fault code and fault string.
 */
public class SoapException extends RuntimeException {
	public SoapException(String faultCode, String faultString) {
		super(faultCode + ": " + faultString);
	}
}
