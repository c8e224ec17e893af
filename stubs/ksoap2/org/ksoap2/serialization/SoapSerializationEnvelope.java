// Stand-in for the ksoap2 SOAP client, which no registry serves: writes the request in the .NET
// asmx (SOAP 1.1 document/literal) form and reads the reply with the JDK's DOM parser.
package org.ksoap2.serialization;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Writes the request as a SOAP 1.1 body whose method element carries its namespace. dotNet decides
 * whether that namespace is declared as the default or under the n0 prefix. Each parameter is
 * written as escaped toString() text, or as xsi:nil when its value is null. The reply is parsed
 * with the JDK's DOM parser into nested SoapObject and SoapPrimitive values held in bodyIn.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {
	private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";

	/** true: parameters are qualified by the method's namespace (declared as the default namespace). */
	public boolean dotNet;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	/** The reply's first result: a SoapPrimitive for a text result, a SoapObject for a structured one, null when there is none. */
	public Object getResponse() throws SoapFault {
		if (!(bodyIn instanceof SoapObject))
			return null;
		SoapObject reply = (SoapObject) bodyIn;
		// Only the first result is returned. The ksoap2 class instead returns a Vector of all
		// results when the reply holds more than one.
		return reply.properties.isEmpty() ? null : reply.properties.get(0).value;
	}

	@Override
	public byte[] createRequestData() throws IOException {
		if (!(bodyOut instanceof SoapObject))
			throw new IOException("No request: call setOutputSoapObject(SoapObject) first");
		SoapObject request = (SoapObject) bodyOut;
		StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		xml.append("<soap:Envelope xmlns:xsi=\"").append(XSI_NS)
			.append("\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"").append(SOAP_NS).append("\">");
		xml.append("<soap:Body>");
		String method = dotNet ? request.name : "n0:" + request.name;
		xml.append('<').append(method).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"")
			.append(escape(request.namespace == null ? "" : request.namespace)).append("\">");
		for (PropertyInfo property : request.properties) {
			if (property.value == null) {
				xml.append('<').append(property.name).append(" xsi:nil=\"true\" />");
			} else {
				xml.append('<').append(property.name).append('>');
				xml.append(escape(property.value.toString()));
				xml.append("</").append(property.name).append('>');
			}
		}
		xml.append("</").append(method).append('>');
		xml.append("</soap:Body></soap:Envelope>");
		return xml.toString().getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public void parseResponse(byte[] reply) throws IOException {
		Document document;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setErrorHandler(new DefaultHandler()); // throw, but print nothing to stderr
			document = builder.parse(new ByteArrayInputStream(reply));
		} catch (ParserConfigurationException e) {
			throw new IOException("No XML parser: " + e.getMessage(), e);
		} catch (SAXException e) {
			throw new IOException("Reply is not well-formed XML: " + e.getMessage(), e);
		}
		Element envelope = document.getDocumentElement();
		if (!isSoap(envelope, "Envelope"))
			throw new IOException("Reply is not a SOAP 1.1 envelope: <" + envelope.getNodeName() + ">");
		Element body = null;
		for (Element child = firstElement(envelope); child != null; child = nextElement(child))
			if (isSoap(child, "Body"))
				body = child;
		if (body == null)
			throw new IOException("SOAP reply has no Body");
		Element content = firstElement(body);
		if (content == null)
			throw new IOException("SOAP reply has an empty Body");
		if (isSoap(content, "Fault"))
			throw new SoapFault(childText(content, "faultcode"), childText(content, "faultstring"));
		bodyIn = toSoapObject(content);
	}

	private static SoapObject toSoapObject(Element element) {
		SoapObject object = new SoapObject(element.getNamespaceURI(), element.getLocalName());
		for (Element child = firstElement(element); child != null; child = nextElement(child)) {
			PropertyInfo property = new PropertyInfo();
			property.setName(child.getLocalName());
			if (firstElement(child) != null)
				property.setValue(toSoapObject(child));
			else if (!"true".equals(child.getAttributeNS(XSI_NS, "nil")))
				property.setValue(new SoapPrimitive(child.getTextContent()));
			object.addProperty(property);
		}
		return object;
	}

	private static boolean isSoap(Element element, String localName) {
		return SOAP_NS.equals(element.getNamespaceURI()) && localName.equals(element.getLocalName());
	}

	private static String childText(Element parent, String localName) {
		for (Element child = firstElement(parent); child != null; child = nextElement(child))
			if (localName.equals(child.getLocalName()))
				return child.getTextContent();
		return null;
	}

	private static Element firstElement(Node parent) {
		Node node = parent.getFirstChild();
		while (node != null && node.getNodeType() != Node.ELEMENT_NODE)
			node = node.getNextSibling();
		return (Element) node;
	}

	private static Element nextElement(Node previous) {
		Node node = previous.getNextSibling();
		while (node != null && node.getNodeType() != Node.ELEMENT_NODE)
			node = node.getNextSibling();
		return (Element) node;
	}

	private static String escape(String text) {
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\r': out.append("&#13;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
}
