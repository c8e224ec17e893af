// Stand-in for the ksoap2 SOAP client, which no registry serves: the exception thrown when the
// server answers with a SOAP Fault. Its message is the fault string.
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {
	private static final long serialVersionUID = 1L;

	private final String faultcode;

	public SoapFault(String faultcode, String faultstring) {
		super(faultstring);
		this.faultcode = faultcode;
	}

	@Override
	public String toString() {
		return "SoapFault (" + faultcode + "): " + getMessage();
	}
}
