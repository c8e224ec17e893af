// Stand-in for the ksoap2 SOAP client, which no registry serves: a reply element holding only
// text. toString() is that text, already unescaped.
package org.ksoap2.serialization;

public class SoapPrimitive {
	private final String value;

	SoapPrimitive(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
