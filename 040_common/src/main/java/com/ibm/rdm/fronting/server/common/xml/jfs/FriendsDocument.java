/*
 * Turns a friends-list RDF/XML response into Friend objects, each pairing a dcterms title with the
 * URI from its rootServices child. getFriends walks every Friend element in the discovery
 * namespace and builds a new list on each call.
 */
package com.ibm.rdm.fronting.server.common.xml.jfs;

import com.ibm.rdm.fronting.server.common.xml.RDFXMLDocument;
import com.ibm.rdm.fronting.server.common.xml.constants.DC;
import com.ibm.rdm.fronting.server.common.xml.constants.RDF;

import java.io.InputStream;
import java.net.URI;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;

public class FriendsDocument extends RDFXMLDocument {

	public FriendsDocument(InputStream xml) {
		super(xml);
	}

	/**
	 * Always returns null: this override replaces the base class behaviour, so the document
	 * reports no about URI.
	 */
	@Override
	public URI getAboutURI()
	{
		return null;
	}
	
	public List<Friend> getFriends() {
		List<Friend> friends = new LinkedList<Friend>();
		for (Element friend : getXMLParser().getElementsByName("http://galbenia.net/xmlns/prod/jazz/discovery/1.0/", "Friend")) {
			String title = getDefaultSubElementString(friend, DC.NAMESPACE_URI, DC.TITLE);
			// The rdf:resource of the rootServices child goes through URI.create, which throws
			// IllegalArgumentException for a value that is not a valid URI.
			URI rootServicesURI = URI.create(getXMLParser().getAttribute(getXMLParser().getSubElementByName(friend, "http://galbenia.net/xmlns/prod/jazz/discovery/1.0/", "rootServices"), RDF.NAMESPACE_URI, RDF.ATTR_RESOURCE));
			friends.add(new Friend(title, rootServicesURI));
		}
		return friends;
	}

	/**
	 * This is an inner (non-static) class, so each Friend keeps a reference to the FriendsDocument
	 * that created it.
	 */
	public class Friend {

		private String title;
		private URI rootServicesURI;

		public Friend(String title, URI rootServicesURI) {
			this.title = title;
			this.rootServicesURI = rootServicesURI;
		}

		public String getTitle() {
			return title;
		}

		public URI getRootServicesURI() {
			return rootServicesURI;
		}

	}
}
