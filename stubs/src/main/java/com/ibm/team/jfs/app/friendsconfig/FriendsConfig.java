/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): the application's friends,
 * read from and written to its friends configuration (an RDF/XML document, friendsconfig.rdf).
 * Each friend is a jd:Friend (jd = http://galbenia.net/xmlns/prod/jazz/discovery/1.0/) with a
 * dcterms:title, a jd:rootServices rdf:resource, jd:oauthDomain entries and, in the private
 * document only, jd:oauthConsumerKey and jd:oauthConsumerSecret. The friends configuration read
 * last is the application's current one.
 */
package com.ibm.team.jfs.app.friendsconfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FriendsConfig {

	public static final String RDF_NS = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
	public static final String DCTERMS_NS = "http://purl.org/dc/terms/";
	public static final String JD_NS = "http://galbenia.net/xmlns/prod/jazz/discovery/1.0/";

	private static FriendsConfig current;

	private final List<IFriend> friends = new ArrayList<IFriend>();

	/** The current friends configuration, or null when none has been read. */
	public static synchronized FriendsConfig getFriendsConfig() {
		return current;
	}

	/** Reads a friends configuration, which becomes the current one. The stream is closed. */
	public static FriendsConfig getFriendsConfig(InputStream in) throws Exception {
		FriendsConfig config = new FriendsConfig();
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document document = factory.newDocumentBuilder().parse(in);
			NodeList friendElements = document.getElementsByTagNameNS(JD_NS, "Friend");
			for (int i = 0; i < friendElements.getLength(); i++) {
				Element friend = (Element) friendElements.item(i);
				String title = text(friend, DCTERMS_NS, "title");
				URI rootServices = null;
				Element rootServicesElement = child(friend, JD_NS, "rootServices");
				if (rootServicesElement != null) {
					String resource = rootServicesElement.getAttributeNS(RDF_NS, "resource");
					if (resource.length() > 0) {
						rootServices = new URI(resource);
					}
				}
				if (rootServices == null && friend.getAttributeNS(RDF_NS, "about").length() > 0) {
					rootServices = new URI(friend.getAttributeNS(RDF_NS, "about"));
				}
				List<String> domains = new ArrayList<String>();
				NodeList domainElements = friend.getElementsByTagNameNS(JD_NS, "oauthDomain");
				for (int j = 0; j < domainElements.getLength(); j++) {
					domains.add(domainElements.item(j).getTextContent().trim());
				}
				config.friends.add(IFriendFactory.INSTANCE.createFriend(title, domains, rootServices,
						text(friend, JD_NS, "oauthConsumerKey"), text(friend, JD_NS, "oauthConsumerSecret")));
			}
		} finally {
			in.close();
		}
		synchronized (FriendsConfig.class) {
			current = config;
		}
		return config;
	}

	private static Element child(Element parent, String ns, String name) {
		NodeList children = parent.getElementsByTagNameNS(ns, name);
		return children.getLength() == 0 ? null : (Element) children.item(0);
	}

	private static String text(Element parent, String ns, String name) {
		Element child = child(parent, ns, name);
		return child == null ? null : child.getTextContent().trim();
	}

	/** The friends, in the order they were read or added. */
	public synchronized List<IFriend> getFriends() {
		return new ArrayList<IFriend>(friends);
	}

	/** The first friend of that title, or null. */
	public synchronized IFriend getFriendMatchForTitle(String title) {
		for (IFriend friend : friends) {
			if (friend.getTitle() != null && friend.getTitle().equals(title)) {
				return friend;
			}
		}
		return null;
	}

	/**
	 * The friend whose OAuth domain covers the URL (the URL is the domain, or starts with it
	 * followed by "/"), the longest domain winning; null if none does. Trailing slashes are
	 * ignored.
	 */
	public synchronized IFriend getFriendMatchForOauthDomain(String url) {
		if (url == null) {
			return null;
		}
		String target = trimSlash(url);
		IFriend best = null;
		int bestLength = -1;
		for (IFriend friend : friends) {
			for (String domain : friend.getOauthDomains()) {
				String d = trimSlash(domain);
				if ((target.equals(d) || target.startsWith(d + "/")) && d.length() > bestLength) {
					best = friend;
					bestLength = d.length();
				}
			}
		}
		return best;
	}

	/**
	 * The friend whose OAuth domain covers the URI (see {@link #getFriendMatchForOauthDomain(String)}).
	 */
	public IFriend getFriendMatchForOauthDomain(URI uri) {
		return uri == null ? null : getFriendMatchForOauthDomain(uri.toString());
	}

	private static String trimSlash(String s) {
		while (s.endsWith("/")) {
			s = s.substring(0, s.length() - 1);
		}
		return s;
	}

	public synchronized void addNewFriend(IFriend friend) {
		friends.add(friend);
	}

	public synchronized void removeFriend(IFriend friend) {
		friends.remove(friend);
	}

	/** Writes the whole configuration, consumer keys and secrets included. The stream is closed. */
	public void emitPrivateDocument(OutputStream out) throws IOException {
		emit(out, true);
	}

	/** Writes the friends without their consumer keys and secrets. The stream is left open. */
	public void emitPublicFriendsDocument(OutputStream out) throws IOException {
		emit(out, false);
	}

	private synchronized void emit(OutputStream out, boolean withSecrets) throws IOException {
		Writer w = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		w.write("<rdf:RDF xmlns:rdf=\"" + RDF_NS + "\" xmlns:dcterms=\"" + DCTERMS_NS + "\" xmlns:jd=\"" + JD_NS + "\">\n");
		for (IFriend friend : friends) {
			URI rootServices = friend.getRootServicesLocation();
			w.write("  <jd:Friend" + (rootServices == null ? "" : " rdf:about=\"" + escape(rootServices.toString()) + "\"") + ">\n");
			if (friend.getTitle() != null) {
				w.write("    <dcterms:title>" + escape(friend.getTitle()) + "</dcterms:title>\n");
			}
			if (rootServices != null) {
				w.write("    <jd:rootServices rdf:resource=\"" + escape(rootServices.toString()) + "\"/>\n");
			}
			for (String domain : friend.getOauthDomains()) {
				w.write("    <jd:oauthDomain>" + escape(domain) + "</jd:oauthDomain>\n");
			}
			if (withSecrets) {
				if (friend.getOauthConsumerKey() != null) {
					w.write("    <jd:oauthConsumerKey>" + escape(friend.getOauthConsumerKey()) + "</jd:oauthConsumerKey>\n");
				}
				if (friend.getOauthConsumerSecret() != null) {
					w.write("    <jd:oauthConsumerSecret>" + escape(friend.getOauthConsumerSecret())
							+ "</jd:oauthConsumerSecret>\n");
				}
			}
			w.write("  </jd:Friend>\n");
		}
		w.write("</rdf:RDF>\n");
		w.flush();
		if (withSecrets) {
			w.close();
		}
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
