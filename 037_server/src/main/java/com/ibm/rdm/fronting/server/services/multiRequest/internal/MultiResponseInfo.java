package com.ibm.rdm.fronting.server.services.multiRequest.internal;

import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.services.multiRequest.MultiRequestInfo;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * This class holds the data from an {@link HttpResponse} instance
 * in a way that it can be easily serialized
 *
 */

public class MultiResponseInfo {
	
	/** The link back to the request.  Taken from the corresponding {@link MultiRequestInfo} object */
	private String location;
	
	/** The method used in the request.  Taken from the corresponding {@link MultiRequestInfo} object */
	private String method;
	
	/**
	 * Copies the status line and headers out of the response so they can be serialized later
	 * without it. Headers with the same name overwrite each other, so only the last value of a
	 * repeated header is kept.
	 */
	public MultiResponseInfo(HttpResponse response, MultiRequestInfo requestInfo) {
		this.location = requestInfo.getLocation();
		this.method = requestInfo.getMethod();
		int statusCode = response.getStatusLine().getStatusCode();
		this.statusCode = String.valueOf(statusCode);
		this.reasonPhrase = response.getStatusLine().getReasonPhrase();
		// The protocol name is stored with its version numbers, e.g. "HTTP/1.1".
		this.httpVersion = response.getStatusLine().getProtocolVersion().toString();
		Header [] allHeaders = response.getAllHeaders();
		for (Header header : allHeaders) {
			headers.put(header.getName(), header.getValue().toString());
		}
	}
	
	/** The headers in the corresponding http response */
	private HashMap<String, String> headers = new HashMap<String, String>();
	
	/** The status code from the corresponding http response */
	private String statusCode;
	
	/** The reason phrase from the corresponding http response */
	private String reasonPhrase;
	
	/** The http version from the corresponding http response */
	private String httpVersion;
	
	/** The content from the corresponding http response */
	private byte[] content;
	
	/**
	 * 
	 * @param escapeXml if false, then the value is returned as-is.
	 * If true, then XML escaping is done
	 * @return The link back to the request URI
	 * that this represents
	 */
	public String getLocation(boolean escapeXml) {
		if (escapeXml)
			return escapeForXml(location);
		return location;
	}
	
	/**
	 * The method used for the request.  It was taken from the 
	 * corresponding {@link MultiRequestInfo} object used to create
	 * this object.
	 */
	public String getMethod() {
		return method;
	}
	
	/**
	 * Get the status code from the http response used to create this object
	 */
	public String getStatusCode() {
		return statusCode;
	}
	
	/**
	 * Get the reason phrase from the http response used to create this object
	 */
	public String getReasonPhrase() {
		return reasonPhrase;
	}
	
	/**
	 * Get the http version of the response used to create this object
	 */
	public String getHttpVersion() {
		return httpVersion;
	}
	
	/**
	 * Set the content of the corresponding http response used to create this object
	 */
	public void setContent(byte [] content) {
		this.content = content;
		// Content-Length is rewritten from the byte array, replacing any value copied from the
		// original response; null content throws here.
		headers.put("Content-Length", String.valueOf(content.length));
	}
	
	/**
	 * Get the content from the http response used to create this object
	 */
	public byte[] getContent() {
		return content;
	}
	
	/**
	 * Builds one RDF/XML MultiResponse element. Attribute and element text is entity-escaped,
	 * while header values and the body go in CDATA sections.
	 */
	public String toRdfXml() throws UnsupportedEncodingException {	
		String pfx = XmlNamespaces.RRMMultiRequest.getPrefix();
		StringBuilder responseRdfXmlBuilder = new StringBuilder();
		responseRdfXmlBuilder.append("<" + pfx + ":MultiResponse " + XmlNamespaces.Rdf.getPrefix() + ":about=\"" + getLocation(true) + "\">\n");
		responseRdfXmlBuilder.append("\t<" + pfx + ":statusCode>" + escapeForXml(String.valueOf(statusCode)) + "</" + pfx + ":statusCode>\n");
		responseRdfXmlBuilder.append("\t<" + pfx + ":reasonPhrase>" + escapeForXml(String.valueOf(reasonPhrase)) + "</" + pfx + ":reasonPhrase>\n");
		responseRdfXmlBuilder.append("\t<" + pfx + ":httpVersion>" + escapeForXml(String.valueOf(httpVersion)) + "</" + pfx + ":httpVersion>\n");
		responseRdfXmlBuilder.append("\t<" + pfx + ":httpMethod>" + escapeForXml(String.valueOf(method)) + "</" + pfx + ":httpMethod>\n");
		// Header order follows the HashMap and is not stable between runs.
		for (String headerName : headers.keySet()) {
			responseRdfXmlBuilder.append("\t<" + pfx + ":httpHeader " + XmlNamespaces.Rdf.getPrefix() + ":parseType=\"Resource\">\n");	
			responseRdfXmlBuilder.append("\t\t<" + pfx + ":httpHeaderName>" + escapeForXml(String.valueOf(headerName)) + "</" + pfx + ":httpHeaderName>\n");
			responseRdfXmlBuilder.append("\t\t<" + pfx + ":httpHeaderValue><![CDATA[" + escapeForCData(String.valueOf(headers.get(headerName))) + "]]></" + pfx + ":httpHeaderValue>\n");
			responseRdfXmlBuilder.append("\t</" + pfx + ":httpHeader>\n");
		}
		if (content != null) {
			// The body is decoded as UTF-8 whatever charset the response declared.
			String contentAsString = new String(content, CharSet.Utf8.getMimeType());
			responseRdfXmlBuilder.append("\n\t<" + pfx + ":responseContent " + XmlNamespaces.Rdf.getPrefix() + ":parseType=\"Literal\"><![CDATA[\n");
			responseRdfXmlBuilder.append(escapeForCData(contentAsString));
			responseRdfXmlBuilder.append("\n\t]]></" + pfx + ":responseContent>\n");
		}
		responseRdfXmlBuilder.append("</" + pfx + ":MultiResponse>");
		return responseRdfXmlBuilder.toString();
	}
	
	@Override
	public String toString() {
		StringBuilder responseInfoBuilder = new StringBuilder();
		responseInfoBuilder.append ("Status Line: ");
		responseInfoBuilder.append(statusCode + " " + reasonPhrase + " " + httpVersion + "\n");
		responseInfoBuilder.append("Headers\n");
		for (String headerName : headers.keySet()) {
			responseInfoBuilder.append ("\t" + headerName + " : " + headers.get(headerName) + "\n");
		}
		return responseInfoBuilder.toString();
	}
	
	private String escapeForXml(String unescaped) {
		// A null value throws here; toRdfXml passes values through String.valueOf so a null field
		// is written as "null". The "&" replacement must come first, otherwise the "&" in the
		// entities added after it would be escaped again.
		String result =  unescaped.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;");
		return result;
	}
	
	private String escapeForCData(String text) {
		// A literal "]]>" would end the CDATA section early, so it is split across two sections:
		// "a]]>b" becomes "a]]]]><![CDATA[>b", which reads back as the original text.
		return text.replace("]]>", "]]]]><![CDATA[>");
	}
}
