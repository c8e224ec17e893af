// Stand-in for the ksoap2 SOAP client, which no registry serves: the envelope base class. Only
// SOAP 1.1 is supported; SoapSerializationEnvelope does the XML work.
package org.ksoap2;

import java.io.IOException;

public abstract class SoapEnvelope {
	public static final int VER11 = 110;

	/** The reply's method element (an org.ksoap2.serialization.SoapObject) after a call. */
	public Object bodyIn;

	protected Object bodyOut;
	protected final int version;

	protected SoapEnvelope(int version) {
		if (version != VER11)
			throw new IllegalArgumentException("Only SOAP 1.1 (SoapEnvelope.VER11) is supported");
		this.version = version;
	}

	/** The whole request document, UTF-8 encoded. Used by the transport. */
	public abstract byte[] createRequestData() throws IOException;

	/** Reads a reply document into bodyIn; throws SoapFault when it holds a Fault. Used by the transport. */
	public abstract void parseResponse(byte[] reply) throws IOException;
}
