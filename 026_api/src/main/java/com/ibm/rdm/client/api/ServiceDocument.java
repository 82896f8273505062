/*
 * Fetches a service document with no extra headers and SAX-parses it into the server versions and
 * a map from service title to URL. The two constructors do the same work for the two repository
 * types. An IOException or SAXException is printed and kept for getConnectionException. A status
 * other than 200 leaves the map empty and the versions null, with no exception recorded, so
 * callers should check both before relying on lookups.
 */
package com.ibm.rdm.client.api;

import com.ibm.rdm.fronting.server.common.util.SAXParserUtil;
import com.ibm.rdm.fronting.server.common.services.SAXProjectServiceDocumentHandler;

import java.io.IOException;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;

import org.xml.sax.SAXException;

public class ServiceDocument {

	/**
	 * Null unless a 200 response was parsed.
	 */
	private String[] serverVersions;
	/**
	 * Filled from the handler only after a successful parse, otherwise empty.
	 */
	HashMap<String, String> serviceURLMap;
	/**
	 * Null after a success and after a status other than 200.
	 */
	private Exception connectionException;

	public ServiceDocument(Repository repository, String serviceDocumentURL) {
		serviceURLMap = new HashMap<String, String>();
		RRCRestClient client = new RRCRestClient();
		RRCRestClient.RestResponse response;
		try {
			response = client.performGet(repository, serviceDocumentURL, null);
			if (200 == response.getResponseCode()) {
				SAXProjectServiceDocumentHandler handler = new SAXProjectServiceDocumentHandler();
				SAXParser documentBuilder = SAXParserUtil.getDocumentBuilder();
				documentBuilder.parse(response.getStream(), handler);
				serverVersions = handler.getServerVersions();
				serviceURLMap.putAll(handler.getServices());
			} 
		} catch (IOException e) {
			e.printStackTrace();
			this.connectionException = e;
		} catch (SAXException e) {
			e.printStackTrace();
			this.connectionException = e;
		}
	}
	
	public ServiceDocument(IRequirementsRepository repository, String serviceDocumentURL) {
		serviceURLMap = new HashMap<String, String>();
		RRCRestClient client = new RRCRestClient();
		RRCRestClient.RestResponse response;
		try {
			response = client.performGet(repository, serviceDocumentURL, null);
			if (200 == response.getResponseCode()) {
				SAXProjectServiceDocumentHandler handler = new SAXProjectServiceDocumentHandler();
				SAXParser documentBuilder = SAXParserUtil.getDocumentBuilder();
				documentBuilder.parse(response.getStream(), handler);
				serverVersions = handler.getServerVersions();
				serviceURLMap.putAll(handler.getServices());
			} 
		} catch (IOException e) {
			e.printStackTrace();
			this.connectionException = e;
		} catch (SAXException e) {
			e.printStackTrace();
			this.connectionException = e;
		}
	}

	public String[] getServerVersions() {
		return serverVersions;
	}
	
	/**
	 * Returns null for an unknown title or when nothing was loaded.
	 */
	public String getServiceURLFor(String title) {
		return serviceURLMap.get(title);
	}

	public Exception getConnectionException() {
		return connectionException;
	}

}
