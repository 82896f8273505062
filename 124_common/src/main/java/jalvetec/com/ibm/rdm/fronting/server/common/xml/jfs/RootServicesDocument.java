/*
 * Reads a root services RDF/XML document that locates the friends list, the OAuth endpoints, the
 * user, storage, query, history, search and project-area resources, and the CM and QM service
 * provider catalogues. Each getter looks up one element by namespace and local name on the parser.
 * It then either returns that element's character data, as for the realm name and domain, or turns
 * the element's rdf:resource attribute into a URI. The title comes from Dublin Core, the friends
 * link from a discovery namespace, most endpoints from a jfs namespace, and the catalogues from
 * open-services namespaces. No getter depends on another, so they may be called in any order.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.xml.jfs;

import java.io.InputStream;
import java.net.URI;

import jalvetec.com.ibm.rdm.fronting.server.common.xml.RDFXMLDocument;
import jalvetec.com.ibm.rdm.fronting.server.common.xml.constants.DC;
import jalvetec.com.ibm.rdm.fronting.server.common.xml.constants.RDF;

public class RootServicesDocument extends RDFXMLDocument {

	public RootServicesDocument(InputStream xml) {
		super(xml);
	}
	
	public String getTitle() {
		// Unlike the compact rendering title, this one is returned without replacing "&nbsp;"
		// text.
		return getDefaultElementString(DC.NAMESPACE_URI, DC.TITLE);
	}
	
	/**
	 * Uses the discovery namespace rather than the jfs namespace that the OAuth and service
	 * getters use.
	 */
	public URI getFriendsURI() {
		return URI.create(getXMLParser().getAttribute(getXMLParser().getElementByName("http://galbenia.net/xmlns/prod/jazz/discovery/1.0/", "friends"), RDF.NAMESPACE_URI, RDF.ATTR_RESOURCE));
	}
	
	/**
	 * OAuth Interface: Request Token Url
	 */
	public URI getOAuthRequestTokenUrl() {
		// Each resource getter follows the same shape: find the element, read its rdf:resource
		// attribute, and let URI.create throw IllegalArgumentException on malformed text or
		// NullPointerException on null.
		return URI.create(getXMLParser().getAttribute(getXMLParser().getElementByName("http://galbenia.net/xmlns/prod/jazz/jfs/1.0/", "oauthRequestTokenUrl"), RDF.NAMESPACE_URI, RDF.ATTR_RESOURCE));
	}
	
	/**
	 * OAuth Interface: Access Token Url
	 */
	public URI getOAuthAccessTokenUrl() {
		return URI.create(getXMLParser().getAttribute(getXMLParser().getElementByName("http://galbenia.net/xmlns/prod/jazz/jfs/1.0/", "oauthAccessTokenUrl"), RDF.NAMESPACE_URI, RDF.ATTR_RESOURCE));
	}
	
	/**
	 * OAuth Interface: Realm Name
	 */
	public String getOAuthRealmName() {
		// The realm name and domain are element text, not rdf:resource links, so they come back as
		// plain strings without any URI parsing.
		return getXMLParser().getElementCharacterData(getXMLParser().getElementByName("http://galbenia.net/xmlns/prod/jazz/jfs/1.0/", "oauthRealmName"));
	}
	
	/**
	 * OAuth Interface: Domain
	 */
	public String getOAuthDomain() {
		return getXMLParser().getElementCharacterData(getXMLParser().getElementByName("http://galbenia.net/xmlns/prod/jazz/jfs/1.0/", "oauthDomain"));
	}
	
	/**
	 * OAuth Interface: User Authorization Url
	 */	
	public URI getOAuthUserAuthorizationUrl() {
		return URI.create(getXMLParser().getAttribute(getXMLParser().getElementByName("http://galbenia.net/xmlns/prod/jazz/jfs/1.0/", "oauthUserAuthorizationUrl"), RDF.NAMESPACE_URI, RDF.ATTR_RESOURCE));

	}
	
	/**
	 * OAuth Interface: Request ConsumerKey Url
	 */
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
		return URI.create(getXMLParser().getAttribute(getXMLParser().getElementByName("http://galbenia.net/xmlns/prod/jazz/jfs/1.0/", "project-areas"), RDF.NAMESPACE_URI, RDF.ATTR_RESOURCE));
	}
	
	/**
	 * The CM and QM catalogues live in their own open-services namespaces, so each is looked up
	 * there rather than in the jfs namespace. Despite their names, both getters return the
	 * catalogue URI, not a parsed list of providers.
	 */
	public URI getCMServiceProviders() {
		return URI.create(getXMLParser().getAttribute(getXMLParser().getElementByName("http://open-services.net/xmlns/cm/1.0/", "cmServiceProviders"), RDF.NAMESPACE_URI, RDF.ATTR_RESOURCE));
	}
	
	public URI getQMServiceProviders() {
		return URI.create(getXMLParser().getAttribute(getXMLParser().getElementByName("http://open-services.net/xmlns/qm/1.0/", "qmServiceProviders"), RDF.NAMESPACE_URI, RDF.ATTR_RESOURCE));
	}
}
