// Stand-in for the ksoap2 SOAP client, which no registry serves: POSTs a SOAP 1.1 envelope over
// HttpURLConnection and reads the reply into it. A SOAP Fault throws SoapFault; any other HTTP
// error, or a reply that is not a SOAP envelope, throws IOException.
package org.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;

public class HttpTransportSE {
	private static final int CONNECT_TIMEOUT = 20 * 1000;
	private static final int READ_TIMEOUT = 60 * 1000;

	private final String url;
	private HttpURLConnection connection;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	public void call(String soapAction, SoapEnvelope envelope) throws IOException {
		call(soapAction, envelope, null);
	}

	public void call(String soapAction, SoapEnvelope envelope, List<HeaderProperty> headers) throws IOException {
		if (headers == null)
			headers = Collections.emptyList();
		byte[] request = envelope.createRequestData();
		envelope.bodyIn = null;
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		connection = conn;
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		conn.setUseCaches(false);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		conn.setRequestProperty("SOAPAction", "\"" + (soapAction == null ? "" : soapAction) + "\"");
		for (HeaderProperty header : headers)
			conn.setRequestProperty(header.getKey(), header.getValue());
		conn.setFixedLengthStreamingMode(request.length);
		OutputStream out = conn.getOutputStream();
		try {
			out.write(request);
		} finally {
			out.close();
		}

		int status = conn.getResponseCode();
		InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
		byte[] reply = readAll(in);
		if (status >= 200 && status < 300) {
			envelope.parseResponse(reply);
			return;
		}
		try {
			envelope.parseResponse(reply);
		} catch (SoapFault fault) {
			throw fault;
		} catch (IOException notSoap) {
			// not a SOAP reply: report the HTTP error below
		}
		envelope.bodyIn = null;
		String text = new String(reply, StandardCharsets.UTF_8).trim();
		if (text.length() > 300)
			text = text.substring(0, 300) + "...";
		throw new IOException("HTTP " + status + " " + conn.getResponseMessage() + " from " + url
			+ (text.length() > 0 ? ": " + text : ""));
	}

	/** Drops the connection of the last call, if it is still open. */
	public void reset() {
		if (connection != null) {
			connection.disconnect();
			connection = null;
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (in == null)
			return bytes.toByteArray();
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
				bytes.write(buffer, 0, n);
		} finally {
			in.close();
		}
		return bytes.toByteArray();
	}
}
