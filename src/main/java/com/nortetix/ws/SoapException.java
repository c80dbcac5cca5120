package com.nortetix.ws;

/**
 * A soap:Fault in a reply, with its fault code and fault string.
 */
public class SoapException extends RuntimeException {
	private final String faultCode;
	private final String faultString;

	public SoapException(String faultCode, String faultString) {
		super(faultCode + ": " + faultString);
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
