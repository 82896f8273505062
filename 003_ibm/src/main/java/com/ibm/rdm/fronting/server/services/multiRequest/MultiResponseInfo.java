package com.ibm.rdm.fronting.server.services.multiRequest;

import com.google.common.base.Charsets;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.modules.bulk.operations.BulkedRequestOperation;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.util.Config;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * Holds one sub-response of a multi-request and renders it as an RDF/XML MultiResponse element.
 */
public class MultiResponseInfo {
	private String location;
	
	private String method;
	private String id;
	
	public MultiResponseInfo(MultiRequestInfo requestInfo, String id)
	{
		this.location = requestInfo.getLocation();
		this.method = requestInfo.getMethod();
		this.id = id;
	}
	
	public MultiResponseInfo(HttpResponse response,MultiRequestInfo requestInfo)
	{
		this(requestInfo, null);
		setResponse(response);
	}
	
	public MultiResponseInfo(MultiRequestInfo requestInfo)
	{
		this(requestInfo,null);
	}
	
	/**
	 * Unlike the other constructors, id is left null here, and nothing is copied from a
	 * MultiRequestInfo.
	 */
	public MultiResponseInfo(BulkedRequestOperation bulkOp)
	{
		this.location  = bulkOp.getTargetUrl();
		this.method = bulkOp.getMethod();
	}
	
	/**
	 * Sets the response code, reason, HTTP version, headers and content from a HttpResponse
	 * @param response
	 */
	public void setResponse(HttpResponse response)
	{
		/* return code */
		int statusCode = response.getStatusLine().getStatusCode();
		this.statusCode = String.valueOf(statusCode);
		
		/* reason */
		this.reasonPhrase = response.getStatusLine().getReasonPhrase();
		// A null reason phrase becomes "OK" for 200 and an empty string for any other code, so
		// toRdfXml never escapes a null.
		if(this.reasonPhrase == null)
		{
			// Fall back to a standard reason phrase for expected response codes only.
			this.reasonPhrase = getReasonPhrase(statusCode);
		}
		
		/* http version */
		this.httpVersion = response.getStatusLine().getProtocolVersion().toString();
			
		/* headers */
		Header[] headers = response.getAllHeaders();
		// Headers go into a map keyed by name, so a repeated header keeps only its last value.
		for(Header h : headers)
		{
			if(h.getValue() != null)
			this.headers.put(h.getName(), h.getValue().toString());
		}
		
		/* 
		 * Mirror the Location header into Content-Location if the latter is missing.
		 */
		if(this.headers.containsKey("Location") && !this.headers.containsKey("Content-Location"))
		{
			// Content-Location is copied from Location only when the response did not send its
			// own.
			this.headers.put("Content-Location", this.headers.get("Location"));
		}
			
		/* content/entity */
		try{
			if(response.getEntity() != null)
			{
				InputStream content = response.getEntity().getContent();
				byte[] contentBytes = StreamUtil.toBytes(content);
				// setContent overwrites any Content-Length header from the response with the
				// buffered byte count.
				setContent(contentBytes);
			}
			
		} catch (IllegalStateException e){
			// Read failures are printed and swallowed; content stays null and the response is
			// still rendered without a body.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
		
	
	/**
	 * Returns a standard reason phrase for expected response codes,
	 * or an empty string otherwise.
	 * @param statusCode
	 * @return
	 */
	private String getReasonPhrase( int statusCode ){
		String reasonPhrase = "";
		
		switch(statusCode){
		case 200: 
		    reasonPhrase = "OK";
		}
		
		return reasonPhrase;
	}
	
	/**
	 * Headers and their values
	 */
	private HashMap<String,String> headers = new HashMap<String, String>();
	
	private String statusCode;
	
	private String reasonPhrase;
	
	private String httpVersion;
	
	private byte[] content;
	
	/**
	 * Return the original request URL, i.e. 'location'
	 * @return
	 */
	public String getLocation(boolean escapeXml){
		// toRdfXml needs the escaped form because the location goes into an rdf:about attribute.
		if (escapeXml) {
			return escapeForXml(this.location);
		}
		return this.location;
	}
	
	/**
	 * Return the request method
	 * @return
	 */
	public String getMethod(){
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
	 * Sets the content, and updates the Content-Length header.
	 * @param content
	 */
	public void setContent(byte[] content) {
		// content must not be null here, since its length is read.
		this.content = content;
		headers.put("Content-Length", String.valueOf(content.length));
	}
	
	
	public byte[] getContent() {
		return content;
	}

	public String toRdfXml(){
		String pfx = XmlNamespaces.RRMMultiRequest.getPrefix();
		
		StringBuilder responseRdfXml = new StringBuilder();
		// statusCode, httpVersion and method go in unescaped, and the header name is placed bare
		// in an element.
		responseRdfXml.append("<"+pfx+":MultiResponse "+XmlNamespaces.Rdf.getPrefix()+":about=\"" + getLocation(true) + "\">\n")
		.append("\t<"+pfx+":statusCode>"+ statusCode + "</"+pfx+":statusCode>\n")
		.append("\t<"+pfx+":reasonPhrase>"+ StringEscapeUtils.escapeXml(reasonPhrase) + "</"+pfx+":reasonPhrase>\n")
		.append("\t<"+pfx+":httpVersion>"+ httpVersion + "</"+pfx+":httpVersion>\n")
		.append("\t<"+pfx+":httpMethod>"+ method + "</"+pfx+":httpMethod>\n");
		
		for(String headerName : headers.keySet())
		{
			responseRdfXml.append("\t<"+pfx+":httpHeader "+XmlNamespaces.Rdf.getPrefix()+":parseType=\"Resource\">\n")
			.append("\t\t<"+pfx+":httpHeaderName>"+headerName+"</"+pfx+":httpHeaderName>\n")
			.append("\t\t<"+pfx+":httpHeaderValue><![CDATA[" + headers.get(headerName) + "]]></"+pfx+":httpHeaderValue>\n")
			.append("\t</"+pfx+":httpHeader>\n");
		}
		
		String wrappedResourcesUrl = Config.getInstance().getRDMFrontSideURL()+"/"+RRCConstants.Service.WrappedResources.getName();
		// content of wrapped resource responses is not included
		
		if(this.content != null && !location.startsWith(wrappedResourcesUrl))
		{
			
			// body content is UTF-8
			String resp = new String(this.content, Charsets.UTF_8);
			responseRdfXml
			.append("\n\t<"+pfx+":responseContent "+XmlNamespaces.Rdf.getPrefix()+":parseType=\"Literal\"><![CDATA[\n")
			.append(resp.replace("]]>", "]]]]><![CDATA[>"))
			.append("\n\t]]></"+pfx+":responseContent>\n");
		}
		
		responseRdfXml.append("</"+pfx+":MultiResponse>");
		return responseRdfXml.toString();		
	}
	
	/**
	 * Return a representation of this object that includes the response code,
	 * reason, HTTP version, headers and their values
	 */
	public String toString()
	{
		StringBuilder responseInfo = new StringBuilder();
		
		responseInfo.append("Status Line: ").append(this.statusCode + " " + this.reasonPhrase + " " + this.httpVersion + "\n").append("Headers\n");
		
		for(String headerName : headers.keySet())
		{
			responseInfo.append("\t"+headerName +" : " + headers.get(headerName) + "\n");
		}
		
		return responseInfo.toString();
	}

	public HashMap<String, String> getHeaders() {
		return this.headers;
	}
	
	private String escapeForXml(String unescaped) {
		// The ampersand is replaced first so the entities added afterwards are not escaped twice.
		return unescaped.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;");
	}
	
	public String getId() {
		return this.id;
	}
}
