/*
 * Reads a discovery friends list in RDF/XML. getFriends visits each Friend element in the
 * discovery namespace and builds one Friend from that element's Dublin Core title and the
 * rdf:resource of its rootServices child. The document as a whole reports no about URI, because
 * getAboutURI is overridden to return null. Friend is an inner, non-static class, so each instance
 * is bound to the document that built it.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.xml.jfs;

import java.io.InputStream;
import java.net.URI;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;

import jalvetec.com.ibm.rdm.fronting.server.common.xml.RDFXMLDocument;
import jalvetec.com.ibm.rdm.fronting.server.common.xml.constants.DC;
import jalvetec.com.ibm.rdm.fronting.server.common.xml.constants.RDF;

public class FriendsDocument extends RDFXMLDocument {

	public FriendsDocument(InputStream xml) {
		super(xml);
	}
	
	@Override
	public URI getAboutURI() {
		return null;
	}
	
	public List<Friend> getFriends() {
		List<Friend> friends = new LinkedList<FriendsDocument.Friend>();
		
		for(Element root : getXMLParser().getElementsByName("http://galbenia.net/xmlns/prod/jazz/discovery/1.0/", "Friend")) {
			String title = getDefaultSubElementString(root, DC.NAMESPACE_URI, DC.TITLE);
			// Malformed rootServices text makes URI.create throw IllegalArgumentException, which
			// aborts the whole list rather than skipping only that friend.
			URI rootServicesURI = URI.create(getXMLParser().getAttribute(getXMLParser().getSubElementByName(
					root, "http://galbenia.net/xmlns/prod/jazz/discovery/1.0/", "rootServices"), RDF.NAMESPACE_URI, RDF.ATTR_RESOURCE));
			friends.add(new Friend(title, rootServicesURI));
		}
		
		return friends;
	}
	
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
