// Stand-in for the company's server: the web service sInterfaceObject.asmx (SOAP 1.1, namespace
// http://tempuri.org/) on the JDK's HttpServer. Every answer comes from the server's base.
package stubs.server;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

final class SoapStandIn implements HttpHandler {
	static final String[] PATHS = { "/Android/sInterfaceObject.asmx", "/wsAppServerTest/sInterfaceObject.asmx" };
	private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";
	private static final String TEMPURI = "http://tempuri.org/";
	/** The app's licence check; the company answers it only for devices it registered, the stand-in never. */
	private static final Pattern LICENCE_CHECK = Pattern
			.compile("(?is)\\s*exec(ute)?\\s+(\\[?dbo\\]?\\.)?\\[?MVI_GetOperatorForAndroid\\]?(\\s.*)?");

	private final ServerBase base;
	private final List<HttpServer> servers = new ArrayList<>();
	private ExecutorService pool;

	SoapStandIn(ServerBase base) {
		this.base = base;
	}

	void start(String host, int... ports) throws IOException {
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "soap-stand-in");
			t.setDaemon(true);
			return t;
		});
		for (int port : ports) {
			HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(host), port), 0);
			for (String path : PATHS)
				server.createContext(path, this);
			server.setExecutor(pool);
			server.start();
			servers.add(server);
		}
	}

	void stop() {
		for (HttpServer server : servers)
			server.stop(0);
		servers.clear();
		if (pool != null)
			pool.shutdownNow();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			boolean known = false;
			for (String p : PATHS)
				known |= p.equalsIgnoreCase(path);
			if (!known) {
				send(exchange, 404, "text/plain; charset=utf-8", "Not found: " + path);
				return;
			}
			if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
				send(exchange, 405, "text/plain; charset=utf-8", "POST a SOAP 1.1 envelope");
				return;
			}
			byte[] body;
			try (InputStream in = exchange.getRequestBody()) {
				body = in.readAllBytes();
			}
			String method = "";
			try {
				Element call = parse(body);
				method = call.getLocalName();
				if (!TEMPURI.equals(call.getNamespaceURI()))
					throw new IllegalArgumentException("Method " + method + " is not in namespace " + TEMPURI);
				String action = exchange.getRequestHeaders().getFirst("SOAPAction");
				if (action != null) {
					action = action.trim().replace("\"", "");
					if (!action.isEmpty() && !action.equals(TEMPURI + method))
						throw new IllegalArgumentException(
								"Server did not recognize the value of HTTP Header SOAPAction: " + action + ".");
				}
				String result = call(method, parameters(call));
				send(exchange, 200, "text/xml; charset=utf-8", envelope("<" + method + "Response xmlns=\"" + TEMPURI
						+ "\"><" + method + "Result>" + escape(result) + "</" + method + "Result></" + method + "Response>"));
			} catch (Exception | LinkageError e) {
				String message = e.getMessage() == null ? e.toString() : e.getMessage();
				// Every failure, an unknown method or SOAPAction included, goes out as soap:Server
				// with the bare exception message. An ASP.NET .asmx service instead answers a
				// request it cannot dispatch with faultcode soap:Client, and its faultstring
				// starts with the exception's type name, such as
				// System.Web.Services.Protocols.SoapException.
				send(exchange, 500, "text/xml; charset=utf-8", envelope("<soap:Fault><faultcode>soap:Server</faultcode>"
						+ "<faultstring>" + escape(message) + "</faultstring><detail /></soap:Fault>"));
			}
		} finally {
			exchange.close();
		}
	}

	/** The methods of sInterfaceObject.asmx the app calls. */
	private String call(String method, Map<String, String> p) throws Exception {
		switch (method) {
		case "RunQuery": {
			String sql = required(p, "CommandText");
			if (LICENCE_CHECK.matcher(sql).matches())
				return "<QueryResults />";
			return base.runQuery(sql);
		}
		case "GetPeriod":
			return base.closingDate();
		case "RegGPS":
			return String.valueOf(base.regGps(number(p, "IDWorker"), decimal(p, "Lat"), decimal(p, "Lon"),
					required(p, "DateOfEvent"), number(p, "NrSat"), number(p, "NrCounts"), number(p, "BatteryStat"),
					p.get("ChargeStatus"), number(p, "FirstRun")));
		case "RegIndication":
			return String.valueOf(base.regIndication(number(p, "IDPlace"), requiredNumber(p, "IDIndicationType"),
					requiredNumber(p, "Indication"), requiredNumber(p, "IDCounter"), number(p, "IDControlor"),
					required(p, "DateOfRemoval"), decimal(p, "Lat"), decimal(p, "Lon"), number(p, "NrSat"),
					number(p, "NrCounts")));
		case "DelIndication":
			return String.valueOf(base.delIndication(number(p, "IDPlace"), requiredNumber(p, "IDIndicationType"),
					requiredNumber(p, "Indication"), requiredNumber(p, "IDCounter"), number(p, "IDControlor"),
					required(p, "DateOfRemoval")));
		default:
			throw new IllegalArgumentException("Server did not recognize the value of HTTP Header SOAPAction: "
					+ TEMPURI + method + ".");
		}
	}

	// ---- request ----

	/** The method element: the first element in soap:Body. */
	private static Element parse(byte[] body) throws Exception {
		// The JDK's parser; under exec:java, android-all (on the test class path) brings its own
		// javax.xml.parsers, whose parser lacks the doctype feature but reads envelopes the same.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		try {
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// a parser without the feature still reads the envelope
		}
		DocumentBuilder builder = factory.newDocumentBuilder();
		builder.setErrorHandler(new DefaultHandler());
		Document doc = builder.parse(new ByteArrayInputStream(body));
		Element envelope = doc.getDocumentElement();
		if (!SOAP_NS.equals(envelope.getNamespaceURI()) || !"Envelope".equals(envelope.getLocalName()))
			throw new IllegalArgumentException("Not a SOAP 1.1 envelope");
		for (Element part = firstElement(envelope); part != null; part = nextElement(part)) {
			if (SOAP_NS.equals(part.getNamespaceURI()) && "Body".equals(part.getLocalName())) {
				Element call = firstElement(part);
				if (call == null)
					throw new IllegalArgumentException("Empty soap:Body");
				return call;
			}
		}
		throw new IllegalArgumentException("No soap:Body");
	}

	/** Parameter values by local name; xsi:nil="true" gives null. */
	private static Map<String, String> parameters(Element call) {
		Map<String, String> values = new HashMap<>();
		for (Element p = firstElement(call); p != null; p = nextElement(p)) {
			boolean nil = "true".equals(p.getAttributeNS(XSI_NS, "nil"));
			values.put(p.getLocalName(), nil ? null : p.getTextContent());
		}
		return values;
	}

	private static String required(Map<String, String> p, String name) {
		String value = p.get(name);
		if (value == null)
			throw new IllegalArgumentException("Parameter " + name + " is missing");
		return value;
	}

	/** A whole number; "" , "NULL" or a missing parameter give null; "1250.0" gives 1250. */
	private static Long number(Map<String, String> p, String name) {
		String value = p.get(name);
		if (value == null || value.trim().isEmpty() || value.trim().equalsIgnoreCase("NULL"))
			return null;
		String v = value.trim();
		try {
			return Long.parseLong(v);
		} catch (NumberFormatException e) {
			try {
				return Math.round(Double.parseDouble(v));
			} catch (NumberFormatException e1) {
				throw new IllegalArgumentException("Parameter " + name + " is not a number: " + value);
			}
		}
	}

	private static long requiredNumber(Map<String, String> p, String name) {
		Long value = number(p, name);
		if (value == null)
			throw new IllegalArgumentException("Parameter " + name + " is missing");
		return value;
	}

	private static Double decimal(Map<String, String> p, String name) {
		String value = p.get(name);
		if (value == null || value.trim().isEmpty() || value.trim().equalsIgnoreCase("NULL"))
			return null;
		try {
			return Double.parseDouble(value.trim());
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Parameter " + name + " is not a number: " + value);
		}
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

	// ---- reply ----

	private static String envelope(String bodyContent) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SOAP_NS + "\" xmlns:xsi=\""
				+ XSI_NS + "\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>" + bodyContent
				+ "</soap:Body></soap:Envelope>";
	}

	private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.getResponseHeaders().set("Cache-Control", "private");
		exchange.getResponseHeaders().set("Connection", "close");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** XML text: &, <, > and " escaped, characters XML 1.0 cannot hold dropped. */
	static String escape(String text) {
		StringBuilder out = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\r': out.append("&#xD;"); break;
			default:
				if (c >= 0x20 || c == '\t' || c == '\n')
					out.append(c);
			}
		}
		return out.toString();
	}
}
