/*
 * Reads a root services RDF/XML document: a title plus entry-point URIs for friends, OAuth, users,
 * the current user, storage, query, history, search, project areas, and the cm and qm service
 * providers. Each URI getter finds one element by namespace and local name and turns its
 * rdf:resource attribute into a URI. The title, OAuth realm name and OAuth domain are returned as
 * element text instead. Each call re-queries the parser, so the getters can be called in any
 * order.
 */
package com.ibm.rdm.fronting.server.common.xml.jfs;

import com.ibm.rdm.fronting.server.common.xml.RDFXMLDocument;
import com.ibm.rdm.fronting.server.common.xml.constants.DC;
import com.ibm.rdm.fronting.server.common.xml.constants.RDF;

import java.io.InputStream;
import java.net.URI;

public class RootServicesDocument extends RDFXMLDocument {

	public RootServicesDocument(InputStream xml) {
		super(xml);
	}
	
	public String getTitle() {
		// Unlike CompactRenderingDocument.getTitle, the title here is returned as read, with no
		// "&nbsp;" replacement.
		return getDefaultElementString(DC.NAMESPACE_URI, DC.TITLE);
	}

	public URI getFriendsURI() {
		// The friends element is in the discovery namespace. The entries below use the jfs
		// namespace, except cmServiceProviders and qmServiceProviders, which each have their own
		// namespace.
		return URI.create(getXMLParser().getAttribute(getXMLParser().getElementByName("http://galbenia.net/xmlns/prod/jazz/discovery/1.0/", "friends"), RDF.NAMESPACE_URI, RDF.ATTR_RESOURCE));
	}
	
	public URI getOAuthRequestTokenUrl() {
		// URI.create throws IllegalArgumentException when the rdf:resource value is not a valid
		// URI; this holds for every URI getter in this class.
		return URI.create(getXMLParser().getAttribute(getXMLParser().getElementByName("http://galbenia.net/xmlns/prod/jazz/jfs/1.0/", "oauthRequestTokenUrl"), RDF.NAMESPACE_URI, RDF.ATTR_RESOURCE));
	}

	public URI getOAuthAccessTokenUrl() {
		return URI.create(getXMLParser().getAttribute(getXMLParser().getElementByName("http://galbenia.net/xmlns/prod/jazz/jfs/1.0/", "oauthAccessTokenUrl"), RDF.NAMESPACE_URI, RDF.ATTR_RESOURCE));
	}

	public String getOAuthRealmName() {
		// This is read as element text rather than as an rdf:resource attribute, and is returned
		// as a plain String.
		return getXMLParser().getElementCharacterData(getXMLParser().getElementByName("http://galbenia.net/xmlns/prod/jazz/jfs/1.0/", "oauthRealmName"));
	}

	public String getOAuthDomain() {
		return getXMLParser().getElementCharacterData(getXMLParser().getElementByName("http://galbenia.net/xmlns/prod/jazz/jfs/1.0/", "oauthDomain"));
	}

	public URI getOAuthUserAuthorizationUrl() {
		return URI.create(getXMLParser().getAttribute(getXMLParser().getElementByName("http://galbenia.net/xmlns/prod/jazz/jfs/1.0/", "oauthUserAuthorizationUrl"), RDF.NAMESPACE_URI, RDF.ATTR_RESOURCE));
	}

	public URI getOAuthRequestConsumerKeyUrl() {
		return URI.create(getXMLParser().getAttribute(getXMLParser().getElementByName("http://galbenia.net/xmlns/prod/jazz/jfs/1.0/", "oauthRequestConsumerKeyUrl"), RDF.NAMESPACE_URI, RDF.ATTR_RESOURCE));
	}
	
	public URI getUsersURI() {
		return URI.create(getXMLParser().getAttribute(getXMLParser().getElementByName("http://galbenia.net/xmlns/prod/jazz/jfs/1.0/", "users"), RDF.NAMESPACE_URI, RDF.ATTR_RESOURCE));
	}

	public URI getCurrentUserURI() {
		return URI.create(getXMLParser().getAttribute(getXMLParser().getElementByName("http://galbenia.net/xmlns/prod/jazz/jfs/1.0/", "currentUser"), RDF.NAMESPACE_URI, RDF.ATTR_RESOURCE));
	}

	public URI getStorageURI() {
		return URI.create(getXMLParser().getAttribute(getXMLParser().getElementByName("http://galbenia.net/xmlns/prod/jazz/jfs/1.0/", "storage"), RDF.NAMESPACE_URI, RDF.ATTR_RESOURCE));
	}

	public URI getQueryURI() {
		return URI.create(getXMLParser().getAttribute(getXMLParser().getElementByName("http://galbenia.net/xmlns/prod/jazz/jfs/1.0/", "query"), RDF.NAMESPACE_URI, RDF.ATTR_RESOURCE));
	}

	public URI getHistoryURI() {
		return URI.create(getXMLParser().getAttribute(getXMLParser().getElementByName("http://galbenia.net/xmlns/prod/jazz/jfs/1.0/", "history"), RDF.NAMESPACE_URI, RDF.ATTR_RESOURCE));
	}

	public URI getSearchURI() {
		return URI.create(getXMLParser().getAttribute(getXMLParser().getElementByName("http://galbenia.net/xmlns/prod/jazz/jfs/1.0/", "search"), RDF.NAMESPACE_URI, RDF.ATTR_RESOURCE));
	}

	public URI getProjectAreasURI() {
		// The lookup uses the exact local name, so the hyphenated "project-areas" must match the
		// input. This differs from the camel-case names of the OAuth elements.
		return URI.create(getXMLParser().getAttribute(getXMLParser().getElementByName("http://galbenia.net/xmlns/prod/jazz/jfs/1.0/", "project-areas"), RDF.NAMESPACE_URI, RDF.ATTR_RESOURCE));
	}
	
	public URI getCMServiceProviders(){
		// Returns a URI even though the method name lacks "URI": it is the rdf:resource of the
		// cmServiceProviders element.
		return URI.create(getXMLParser().getAttribute(getXMLParser().getElementByName("http://open-services.net/xmlns/cm/1.0/","cmServiceProviders"),RDF.NAMESPACE_URI,RDF.ATTR_RESOURCE));
	}
	
	public URI getQMServiceProviders(){
		return URI.create(getXMLParser().getAttribute(getXMLParser().getElementByName("http://open-services.net/xmlns/qm/1.0/", "qmServiceProviders"), RDF.NAMESPACE_URI, RDF.ATTR_RESOURCE));
	}
}
