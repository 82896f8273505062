package com.ibm.rdm.fronting.server.services.migration;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Reads an Atom feed of the Jazz Requirements Server into JRSFeedEntry objects. Besides the Atom
 * fields, an entry's navigation elements (about, parent, tag, scope, summary in a navigation
 * namespace) are read for folders, tags and bookmarks.
 */
public class JRSFeedParser {

	/**
	 * @param nextPage receives the link of the feed's next page (rel="next"); left unchanged when
	 *            the feed has none
	 */
	public ArrayList<JRSFeedEntry> parseFeed(String feed, StringBuilder nextPage) throws SAXException, IOException, ParserConfigurationException {
		Document document = JRSXml.parse(feed);
		Element root = document.getDocumentElement();
		ArrayList<JRSFeedEntry> entries = new ArrayList<JRSFeedEntry>();

		// With a null nextPage the next-page link is not looked for.
		if (nextPage != null) {
			for (Element link : JRSXml.children(root, "link")) { //$NON-NLS-1$
				if ("next".equals(JRSXml.attribute(link, "rel"))) { //$NON-NLS-1$ //$NON-NLS-2$
					// Cleared before appending, so the last rel="next" link wins; the buffer is
					// untouched when there is none.
					nextPage.setLength(0);
					nextPage.append(JRSXml.attribute(link, "href")); //$NON-NLS-1$
				}
			}
		}

		// a single entry document is read as a feed of one
		java.util.List<Element> entryElements = "entry".equals(JRSXml.localName(root)) ? java.util.Collections.singletonList(root) //$NON-NLS-1$
				: JRSXml.children(root, "entry"); //$NON-NLS-1$
		// A root named "entry" is read as a feed of one.
		for (Element entryElement : entryElements) {
			try {
				entries.add(readEntry(entryElement));
			} catch (TransformerException e) {
				// The transformer failure from reading inner XML is wrapped so callers see only
				// the declared exceptions.
				throw new SAXException(e);
			}
		}
		return entries;
	}

	private JRSFeedEntry readEntry(Element entryElement) throws TransformerException {
		JRSFeedEntry entry = new JRSFeedEntry();
		entry.setId(JRSXml.childText(entryElement, "id")); //$NON-NLS-1$
		entry.setTitle(JRSXml.childText(entryElement, "title")); //$NON-NLS-1$
		entry.setUpdated(JRSXml.childText(entryElement, "updated")); //$NON-NLS-1$

		Element author = JRSXml.child(entryElement, "author"); //$NON-NLS-1$
		if (author != null) {
			String uri = JRSXml.childText(author, "uri"); //$NON-NLS-1$
			// The URI is preferred over the name; an empty URI falls back to the name.
			entry.setAuthor(uri != null && uri.length() > 0 ? uri : JRSXml.childText(author, "name")); //$NON-NLS-1$
		}

		Element category = JRSXml.child(entryElement, "category"); //$NON-NLS-1$
		if (category != null) {
			entry.setCategoryTerm(JRSXml.attribute(category, "term")); //$NON-NLS-1$
		}

		Element content = JRSXml.child(entryElement, "content"); //$NON-NLS-1$
		if (content != null) {
			entry.setContentSrc(JRSXml.attribute(content, "src")); //$NON-NLS-1$
			entry.setContent(JRSXml.innerXml(content));
		}

		for (Element link : JRSXml.children(entryElement, "link")) { //$NON-NLS-1$
			String rel = JRSXml.attribute(link, "rel"); //$NON-NLS-1$
			String href = JRSXml.attribute(link, "href"); //$NON-NLS-1$
			// A rel="self" link always wins. Otherwise the first edit link, or the first link
			// without rel, is kept: "edit" then "self" gives the self href.
			if (rel == null || "self".equals(rel) || "edit".equals(rel)) { //$NON-NLS-1$ //$NON-NLS-2$
				if (entry.getSelf() == null || "self".equals(rel)) { //$NON-NLS-1$
					entry.setSelf(href);
				}
			} else if ("parent".equals(rel)) { //$NON-NLS-1$
				entry.setParent(href);
			} else if ("related".equals(rel) && entry.getAbout() == null) { //$NON-NLS-1$
				entry.setAbout(href);
			}
		}
		// Without a self or edit link the content src is used; self can still end up null.
		if (entry.getSelf() == null) {
			entry.setSelf(entry.getContentSrc());
		}

		// navigation data lives outside the Atom namespace
		for (org.w3c.dom.Node child = entryElement.getFirstChild(); child != null; child = child.getNextSibling()) {
			// Any element outside the Atom namespace is read here, and later ones overwrite
			// earlier about, parent, scope and summary values.
			if (child.getNodeType() != org.w3c.dom.Node.ELEMENT_NODE || JRSXml.ATOM_NS.equals(child.getNamespaceURI())) {
				continue;
			}
			Element element = (Element) child;
			String name = JRSXml.localName(element);
			if ("about".equals(name)) { //$NON-NLS-1$
				entry.setAbout(JRSXml.value(element));
			} else if ("parent".equals(name)) { //$NON-NLS-1$
				entry.setParent(JRSXml.value(element));
			} else if ("scope".equals(name)) { //$NON-NLS-1$
				entry.setScope(JRSXml.value(element));
			} else if ("summary".equals(name) || "description".equals(name)) { //$NON-NLS-1$ //$NON-NLS-2$
				// A summary or description element's text is trimmed; the last one read wins.
				entry.setNavigationSummary(element.getTextContent().trim());
			} else if ("tag".equals(name)) { //$NON-NLS-1$
				addTag(entry, element);
			} else if ("tags".equals(name)) { //$NON-NLS-1$
				for (Element tag : JRSXml.children(element, "tag")) { //$NON-NLS-1$
					addTag(entry, tag);
				}
			}
		}
		// The Atom summary is used only when no navigation summary was found.
		if (entry.getNavigationSummary() == null) {
			entry.setNavigationSummary(JRSXml.childText(entryElement, "summary")); //$NON-NLS-1$
		}
		return entry;
	}

	private static void addTag(JRSFeedEntry entry, Element tag) {
		String value = JRSXml.value(tag);
		// Tags without a value are skipped.
		if (value != null) {
			entry.getNavigationTags().add(value);
		}
	}
}
