/*
 * Holds one HTTP response from a multi-request batch (status line, headers and body), together
 * with the location and method copied from its MultiRequestInfo. It can render that response as an
 * RDF/XML MultiResponse element or as a plain-text summary. Response data arrives either through
 * the constructor that takes the response, or through setResponse after the id-only constructor.
 * setContent also writes Content-Length into the header map, so the headers and the body are kept
 * in step.
 */
package com.ibm.rdm.fronting.server.services.multiRequest;

import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public class MultiResponseInfo {

	/**
	 * Only the first constructor sets this; the response-taking constructor passes null.
	 */
	private String id;
	private String location;
	private String method;


	public MultiResponseInfo(MultiRequestInfo requestInfo, String id) {
		this.location = requestInfo.getLocation();
		this.method = requestInfo.getMethod();
		this.id = id;
	}
	
	/**
	 * Chains to the other constructor with a null id, so objects built this way report getId() as
	 * null.
	 */
	public MultiResponseInfo(HttpResponse response, MultiRequestInfo requestInfo){
		this(requestInfo, null);
		
		setResponse(response);
	}


	/**
	 * If reading the body throws, the stack trace is printed and content stays null, while the
	 * headers already copied remain. toRdfXml then leaves out responseContent.
	 */
	public void setResponse(HttpResponse response) {
		int statusCode = response.getStatusLine().getStatusCode();
		this.statusCode = String.valueOf(statusCode);
		this.reasonPhrase = response.getStatusLine().getReasonPhrase();
		// A missing reason phrase becomes "" so that the XML and text output never show the word
		// null.
		if (this.reasonPhrase == null){
			this.reasonPhrase = "";
		}
		this.httpVersion = response.getStatusLine().getProtocolVersion().toString();

		// Get response headers
		Header allHeaders[] = response.getAllHeaders();
		// HashMap.put replaces the earlier value, so when a header name repeats, only its last
		// value is kept.
		for (Header header : allHeaders) {
			headers.put(header.getName(), header.getValue().toString());
		}
		try {
			if (response.getEntity() != null){
				InputStream content = response.getEntity().getContent();
				// The whole body is read into memory here, and setContent then overrides any
				// Content-Length copied above with the real byte count.
				byte[] contentBytes = StreamUtil.toBytes(content);
				setContent(contentBytes);
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * HashMap iteration order is unspecified, so headers come out in no particular order, not in
	 * the order the response sent them.
	 */
	private HashMap<String, String> headers = new HashMap<String, String>();
	private String statusCode;
	private String reasonPhrase;
	private String httpVersion;
	private byte[] content;

	/**
	 * When escapeXml is true, location must be non-null, because escapeForXml calls replaceAll on
	 * it.
	 */
	public String getLocation(boolean escapeXml) {
		if (escapeXml){
			return escapeForXml(location);
		}
		return location;
	}

	public String getMethod() {
		return method;
	}


	public String getStatusCode() {
		return statusCode;
	}

	public String getReasonPhrase() {
		return reasonPhrase;
	}

	public String getHttpVersion() {
		return httpVersion;
	}

	/**
	 * content must be non-null; for example, a 5-byte array stores "5" under Content-Length.
	 */
	public void setContent(byte[] content) {
		this.content = content;
		headers.put("Content-Length", String.valueOf(content.length));
	}

	public byte[] getContent() {
		return content;
	}

	/**
	 * Status code, reason phrase, version and method are inserted as they are, with no escaping.
	 * Each header becomes its own parseType Resource block, with its value wrapped in CDATA.
	 */
	public String toRdfXml() throws UnsupportedEncodingException{
		String pfx = XmlNamespaces.RRMMultiRequest.getPrefix(); 
		StringBuilder responseRdfXmlBuilder = new StringBuilder();
		responseRdfXmlBuilder.append(new StringBuilder("<")
				.append(pfx).append(":MultiResponse ")
				.append(XmlNamespaces.Rdf.getPrefix())
				.append(":about=\"").append(this.getLocation(true)).append("\">\n").toString())
				.append(new StringBuilder("\t<").append(pfx).append(":statusCode>")
						.append(statusCode).append("</").append(pfx).append(":statusCode>\n").toString())
						.append(new StringBuilder("\t<").append(pfx).append(":reasonPhrase>")
								.append(reasonPhrase).append("</").append(pfx).append(":reasonPhrase>\n").toString())
								.append(new StringBuilder("\t<").append(pfx).append(":httpVersion>")
										.append(httpVersion).append("</").append(pfx).append(":httpVersion>\n").toString())
										.append(new StringBuilder("\t<").append(pfx).append(":httpMethod>")
												.append(method).append("</").append(pfx).append(":httpMethod>\n").toString());

		for (String headerName : headers.keySet()){
			responseRdfXmlBuilder.append(new StringBuilder("\t<")
					.append(pfx).append(":httpHeader ").append(XmlNamespaces.Rdf.getPrefix()).append(":parseType=\"Resource\">\n").toString())
					.append(new StringBuilder("\t\t<").append(pfx)
							.append(":httpHeaderName>").append(headerName).append("</").append(pfx).append(":httpHeaderName>\n").toString())
							.append(new StringBuilder("\t\t<").append(pfx)
									.append(":httpHeaderValue><![CDATA[").append(headers.get(headerName)).append("]]></")
									.append(pfx).append(":httpHeaderValue>\n").toString())
									.append(new StringBuilder("\t</").append(pfx).append(":httpHeader>\n").toString());
		}

		if (content != null){
			// The body is always decoded as UTF-8, whatever the response's Content-Type says.
			String contentAsString = new String(content, CharSet.Utf8.getJavaNioCanonicalForm());
			// Each "]]>" is split across two CDATA sections; for example, "a]]>b" becomes
			// "a]]]]><![CDATA[>b", which a parser reads back as "a]]>b".
			responseRdfXmlBuilder.append(new StringBuilder("\n\t<")
					.append(pfx).append(":responseContent ")
					.append(XmlNamespaces.Rdf.getPrefix())
					.append(":parseType=\"Literal\"><![CDATA[\n").toString())
					.append(contentAsString.replace("]]>", "]]]]><![CDATA[>"))
					.append(new StringBuilder("\n\t]]></").append(pfx).append(":responseContent>\n").toString());
		}
		
		responseRdfXmlBuilder.append(new StringBuilder("</").append(pfx).append(":MultiResponse>").toString());

		return responseRdfXmlBuilder.toString();
	}

	/**
	 * A summary for logging that shows only the status line and headers; location, method and body
	 * are left out.
	 */
	public String toString(){
		StringBuilder responseInfoBuilder = new StringBuilder();
		responseInfoBuilder.append("Status Line: ").append(
				new StringBuilder().append(statusCode).append(" ").append(reasonPhrase).append(" ").append(httpVersion).append("\n").toString())
				.append("Headers\n");
		for (String headerName : headers.keySet()) {
			responseInfoBuilder.append(new StringBuilder().append("\t").append(headerName).append(" : ")
					.append(headers.get(headerName)).append("\n").toString());
		}
		return responseInfoBuilder.toString();
	}

	/**
	 * Returns the live map, so any change a caller makes shows up in later toRdfXml and toString
	 * output.
	 */
	public HashMap<String, String> getHeaders() {
		return headers;
	}

	/**
	 * "&" must be replaced first so that the entities added by the later replacements are not
	 * escaped again; for example, "a<b&c" becomes "a&lt;b&amp;c".
	 */
	private String escapeForXml(String unescaped){
		return unescaped.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;");
	}

	public String getId() {
		return id;
	}
}
