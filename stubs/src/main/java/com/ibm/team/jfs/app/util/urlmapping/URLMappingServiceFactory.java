/*
 * Stand-in for the web-application framework (com.ibm.team.jfs): reads the mapping events of a
 * server rename from the mapping event feed of the team server, an Atom feed whose entries
 * carry the event id (atom:id), its time (atom:updated), its status (jfs:RenameStatus) and its URL
 * mappings (jfs:RenameMappings holding jfs:Mapping or jfs:DerivedMapping elements, each with a
 * jfs:MappingSource and a jfs:MappingTarget), jfs being http://galbenia.net/xmlns/foundation/1.0/.
 */
package com.ibm.team.jfs.app.util.urlmapping;

import java.io.IOException;
import java.io.InputStream;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import com.ibm.team.jfs.app.http.client.JazzHttpClient;
import com.ibm.team.jfs.app.util.jpimapping.URIPair;
import com.ibm.team.jfs.app.util.urlmapping.IURLMappingEvent.RenameStatus;
import com.ibm.team.jfs.app.util.urlmapping.internal.URLMappingEvent;

public final class URLMappingServiceFactory {

	static final String ATOM_NS = "http://www.w3.org/2005/Atom"; //$NON-NLS-1$
	static final String JFS_NS = "http://galbenia.net/xmlns/foundation/1.0/"; //$NON-NLS-1$

	private URLMappingServiceFactory() {
	}

	/**
	 * The mapping events of the feed that came after the given one (all events when it is null
	 * or not in the feed), oldest first.
	 */
	public static IURLMappingService getURLMappingService(final String feedUrl, final String lastMappingEventId)
			throws URLMappingException {
		if (feedUrl == null) {
			throw new URLMappingException("No mapping event feed is given"); //$NON-NLS-1$
		}
		return new IURLMappingService() {
			public List<IURLMappingEvent> getAllUrlMappingEvents() throws URLMappingException {
				List<IURLMappingEvent> events = readFeed(feedUrl);
				if (lastMappingEventId != null) {
					for (int i = 0; i < events.size(); i++) {
						if (lastMappingEventId.equals(events.get(i).getMappingEventId())) {
							return new ArrayList<IURLMappingEvent>(events.subList(i + 1, events.size()));
						}
					}
				}
				return events;
			}
		};
	}

	static List<IURLMappingEvent> readFeed(String feedUrl) throws URLMappingException {
		JazzHttpClient client = new JazzHttpClient();
		try {
			HttpGet get = new HttpGet(feedUrl);
			get.setHeader("Accept", "application/atom+xml"); //$NON-NLS-1$ //$NON-NLS-2$
			HttpResponse response = client.execute(get);
			try {
				int status = response.getStatusLine().getStatusCode();
				if (status != HttpStatus.SC_OK) {
					throw new URLMappingException("The mapping event feed " + feedUrl + " answered " + status); //$NON-NLS-1$ //$NON-NLS-2$
				}
				InputStream in = response.getEntity().getContent();
				try {
					return parseFeed(in);
				} finally {
					in.close();
				}
			} finally {
				EntityUtils.consume(response.getEntity());
			}
		} catch (IOException e) {
			throw new URLMappingException("The mapping event feed " + feedUrl + " could not be read", e); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	/** The events of the feed, oldest first. */
	static List<IURLMappingEvent> parseFeed(InputStream in) throws URLMappingException, IOException {
		Document document;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
			document = factory.newDocumentBuilder().parse(in);
		} catch (ParserConfigurationException e) {
			throw new URLMappingException("The mapping event feed could not be parsed", e); //$NON-NLS-1$
		} catch (SAXException e) {
			throw new URLMappingException("The mapping event feed could not be parsed", e); //$NON-NLS-1$
		}
		List<IURLMappingEvent> events = new ArrayList<IURLMappingEvent>();
		NodeList entries = document.getElementsByTagNameNS(ATOM_NS, "entry"); //$NON-NLS-1$
		for (int i = 0; i < entries.getLength(); i++) {
			Element entry = (Element) entries.item(i);
			String id = text(entry, ATOM_NS, "id"); //$NON-NLS-1$
			long updated = 0;
			String updatedText = text(entry, ATOM_NS, "updated"); //$NON-NLS-1$
			if (updatedText != null) {
				try {
					updated = OffsetDateTime.parse(updatedText).toInstant().toEpochMilli();
				} catch (DateTimeParseException e) {
					throw new URLMappingException("Bad time in the mapping event feed: " + updatedText, e); //$NON-NLS-1$
				}
			}
			RenameStatus renameStatus = RenameStatus.NOT_STARTED;
			String statusText = text(entry, JFS_NS, "RenameStatus"); //$NON-NLS-1$
			if (statusText != null) {
				try {
					renameStatus = RenameStatus.valueOf(statusText);
				} catch (IllegalArgumentException e) {
					// an unknown status counts as not started
				}
			}
			List<URIPair> mappings = new ArrayList<URIPair>();
			NodeList children = entry.getElementsByTagNameNS(JFS_NS, "*"); //$NON-NLS-1$
			for (int j = 0; j < children.getLength(); j++) {
				Element mapping = (Element) children.item(j);
				boolean derived = "DerivedMapping".equals(mapping.getLocalName()); //$NON-NLS-1$
				if (derived || "Mapping".equals(mapping.getLocalName())) { //$NON-NLS-1$
					mappings.add(new URIPair(text(mapping, JFS_NS, "MappingSource"), //$NON-NLS-1$
							text(mapping, JFS_NS, "MappingTarget"), derived)); //$NON-NLS-1$
				}
			}
			events.add(new URLMappingEvent(id, mappings, updated, renameStatus));
		}
		Collections.sort(events, new Comparator<IURLMappingEvent>() {
			public int compare(IURLMappingEvent a, IURLMappingEvent b) {
				return Long.compare(a.getModificationTime(), b.getModificationTime());
			}
		});
		return events;
	}

	private static String text(Element parent, String ns, String name) {
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element && ns.equals(child.getNamespaceURI()) && name.equals(child.getLocalName())) {
				return child.getTextContent().trim();
			}
		}
		return null;
	}
}
