/*
 * Wraps one executed HTTP method. The constructor records the status code, parses the response
 * body into a DOM document, and then releases the connection. Callers then fill the remaining
 * fields, either with document details taken from that document or with an error status.
 * isErrorResponse decides which of the two paths applies.
 */
package com.ibm.rdm.integration.doors.util;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.integration.doors.DoorsIntegrationPlugin;
import com.ibm.rdm.integration.doors.op.OperationStatus;

import java.net.URL;

import org.apache.commons.httpclient.HttpMethodBase;
import org.w3c.dom.Document;

public class DoorsResponse {
	private int code;
	private Document doc;
	private URL DocumentMappingURL;
	private String DocumentDoorsLocation;
	private URL documentURL;
	private String documentURN;
	private String documentName;
	private HttpMethodBase method;
	private OperationStatus errorStatus;

	/**
	 * The method must already have been executed. If parsing the body fails, the exception is
	 * logged under the plugin id and rethrown, so no response object is created.
	 */
	public DoorsResponse(HttpMethodBase methd) throws Exception {
		this.method = methd;
		this.code = this.method.getStatusCode( );
		
		try {
			this.doc = DoorsUtil.loadDocument(this.method.getResponseBodyAsStream());
			this.method.releaseConnection();
		} catch (Exception e) {
			RDMPlatform.log(DoorsIntegrationPlugin.getPluginId(), e);
			throw e;
		}
	}
	
	/**
	 * The constructor has already released the connection after parsing, and the parsed document
	 * stays available after this call.
	 */
	public void releaseConnection() {
		this.method.releaseConnection();
	}
	
	/**
	 * 	HTTP status code
	 * 
	 * @return
	 */
	public int getCode(){
		return this.code;
	}

	/**
	 *	HTTP response document
	 * 
	 * @return
	 */
	public Document getContent(){
		return this.doc;
	}
	
	public URL getDocumentMappingURL(){
		return this.DocumentMappingURL;
	}
	
	public void setDocumentMappingURL(URL url){
		this.DocumentMappingURL=url;
	}
	
	public void setDocumentDoorsLocation(String href){
		this.DocumentDoorsLocation=href;
	}
	
	public String getDocumentDoorsLocation(){
		return this.DocumentDoorsLocation;
	}
	
	public void setDocumentURL(URL url){
		this.documentURL=url;
	}
	
	/**
	 * the new URL of the pushed document
	 * @return URL
	 */
	public URL getDocumentURL(){
		return this.documentURL;
	}
	
	public void setDocumentURN(String documentURN){
		this.documentURN = documentURN;
	}
	
	/**
	 * the URN of the pushed document
	 * @return URN
	 */
	public String getDocumentURN(){
		return this.documentURN;
	}
	
	public void setDocumentName(String documentName){
		this.documentName = documentName;
	}
	
	/**
	 * the name of the pushed document
	 * @return name
	 */
	public String getDocumentName(){
		return this.documentName;
	}
	
	/**
	 * Only 200 and 201 count as success. For example, 201 after a POST is success, while 204 or
	 * 302 counts as an error.
	 */
	public boolean isErrorResponse() {
		if( code != 200 && code != 201 )
			return true;
		return false;
	}
	
	public void setErrorStatus( OperationStatus status ) {
		this.errorStatus = status;
	}
	
	/**
	 * Null unless setErrorStatus has been called.
	 */
	public OperationStatus getErrorStatus() {
		return this.errorStatus;
	}
}
