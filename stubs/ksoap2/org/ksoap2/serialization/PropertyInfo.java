// Stand-in for the ksoap2 SOAP client, which no registry serves: one named request parameter.
// The type is kept but not used; values are sent as their toString() text.
package org.ksoap2.serialization;

public class PropertyInfo {
	String name;
	Object value;
	Object type;

	public void setName(String name) {
		this.name = name;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public void setType(Object type) {
		this.type = type;
	}
}
