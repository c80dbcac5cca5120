/*
 * Public handle for a WSDL operation, created by SoapClient.getOperation and unwrapped by
 * SoapClient's overloads through getRealOperation.
 */
package com.nortetix.ws;

public class Operation {

	private com.nortetix.ws.wsdl.Operation realOperation;
	
	Operation(com.nortetix.ws.wsdl.Operation realOperation) {
		this.realOperation = realOperation;
	}

	public com.nortetix.ws.wsdl.Operation getRealOperation() {
		return realOperation;
	}
	
}
