package com.ibm.rdm.fronting.server.services.documentConverter.internal;

import java.io.StringWriter;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * A converter of a word processor document into an XHTML document, with what was found in it
 * beside the text: images, comments, bookmarks, tables of contents and warnings about what could
 * not be converted. The converter is also the factory of new elements for its XHTML document.
 */
public abstract class AbstractWordConverter implements ElementFactory {

	/** What a conversion brings over besides the text. */
	public enum ConvertOptions {
		/** Bookmarks become named anchors and BookmarkData. */
		BOOKMARKS,
		/** Comments become CommentData. */
		COMMENTS,
		/** Pictures become img elements and ImageData. */
		IMAGES,
		/** Only simple formatting and simple lists are kept. */
		LIMITED_STYLES
	}

	/** The image formats a conversion can produce, with their MIME types and file extensions. */
	public enum ImageMimeTypes {
		PNG("image/png", "png"), //$NON-NLS-1$ //$NON-NLS-2$
		JPEG("image/jpeg", "jpeg"), //$NON-NLS-1$ //$NON-NLS-2$
		GIF("image/gif", "gif"), //$NON-NLS-1$ //$NON-NLS-2$
		BMP("image/bmp", "bmp"), //$NON-NLS-1$ //$NON-NLS-2$
		EMF("image/x-emf", "emf"), //$NON-NLS-1$ //$NON-NLS-2$
		WMF("image/x-wmf", "wmf"), //$NON-NLS-1$ //$NON-NLS-2$
		PICT("image/pict", "pict"), //$NON-NLS-1$ //$NON-NLS-2$
		UNKNOWN("application/octet-stream", "bin"); //$NON-NLS-1$ //$NON-NLS-2$

		private final String mimeType;
		private final String extension;

		private ImageMimeTypes(String mimeType, String extension) {
			this.mimeType = mimeType;
			this.extension = extension;
		}

		public String getMimeType() {
			return mimeType;
		}

		public String getExtension() {
			return extension;
		}
	}

	/** A picture of the document: its bytes and the img element that shows it. */
	public static class ImageData {
		/**
		 * The id is random for each instance, so the same picture found twice gets two ids.
		 */
		public final UUID id = UUID.randomUUID();
		/** The file extension of the format, e.g. "png". */
		public String type;
		public String mimetype;
		public byte[] data;
		public Element element;
		/** The picture's name in the document; null when it has none. */
		public String filename;

		public ImageData(ImageMimeTypes format, byte[] data, Element element, String filename) {
			// UNKNOWN gives the type "bin" with application/octet-stream.
			this.type = format.getExtension();
			this.mimetype = format.getMimeType();
			this.data = data;
			this.element = element;
			this.filename = filename;
		}
	}

	/** A comment of the document and the id of the element it is about. */
	public static class CommentData {
		public String locationId;
		public String author;
		public Date date;
		private final String content;

		public CommentData(String locationId, String content, String author, Date date) {
			this.locationId = locationId;
			this.content = content;
			this.author = author;
			this.date = date;
		}

		/** The text of the comment, its paragraphs separated by line breaks. */
		public String getContent() {
			return content;
		}
	}

	/** Something of the document that could not be converted. */
	public static class Warning {
		private final String message;

		public Warning(String message) {
			this.message = message;
		}

		@Override
		public String toString() {
			return message;
		}
	}

	/**
	 * A bookmark of the document: its name and the range of the XHTML document it covers.
	 * Bookmarks compare by name.
	 */
	public static class BookmarkData implements Comparable<BookmarkData> {
		public final String name;
		public final Range range;
		private final Document document;
		private Node replaced;

		public BookmarkData(String name, Range range, Document document) {
			this.name = name;
			this.range = range;
			this.document = document;
		}

		/**
		 * Two bookmarks with the same name compare equal and collapse into one in a sorted set. A
		 * null name throws.
		 */
		public int compareTo(BookmarkData other) {
			return name.compareTo(other.name);
		}

		/** The covered content as XHTML markup. */
		public String getContent() throws TransformerException {
			// cloneContents copies, so reading the content never changes the document.
			return serialize(range.cloneContents());
		}

		/** The covered content as plain text. */
		public String getPlainText() {
			return range.cloneContents().getTextContent();
		}

		/**
		 * Replaces the covered content by the given nodes, which get the title name where they
		 * link somewhere without a title, and returns the content taken out. A bookmark that
		 * spans table cells cannot be replaced: nothing changes and null is returned.
		 */
		public DocumentFragment replaceContent(String uri, String name, AbstractWordConverter converter, Node... newNodes) {
			// cellOf gives the nearest td or th ancestor, so ends that both lie outside any table
			// compare equal as null and may be replaced. A start and end in different cells, or
			// only one end inside a cell, leave the document untouched.
			if (cellOf(range.getStartContainer()) != cellOf(range.getEndContainer())) {
				return null;
			}
			// After extraction the range collapses to where the content was, so the later
			// insertNode puts the new nodes in its place. This must come before the insert.
			DocumentFragment removed = range.extractContents();
			// The fragment has to come from the document the range lives in, and the new nodes
			// must belong to it as well, or appending them fails.
			Document owner = document != null ? document : converter.getDocument();
			DocumentFragment insert = owner.createDocumentFragment();
			for (Node node : newNodes) {
				// A null name leaves all titles as they are; text and other non-element nodes
				// never get one.
				if (name != null && node instanceof Element) {
					setTitles((Element) node, name);
				}
				insert.appendChild(node);
			}
			// Inserting a fragment moves its children in order and leaves the fragment empty.
			range.insertNode(insert);
			return removed;
		}

		private static void setTitles(Element element, String title) {
			// An existing title is kept, and elements without href get none; descendants are still
			// visited.
			if (element.hasAttribute("href") && !element.hasAttribute("title")) { //$NON-NLS-1$ //$NON-NLS-2$
				element.setAttribute("title", title); //$NON-NLS-1$
			}
			for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (child instanceof Element) {
					setTitles((Element) child, title);
				}
			}
		}

		private static Node cellOf(Node node) {
			for (Node n = node; n != null; n = n.getParentNode()) {
				if ("td".equals(n.getNodeName()) || "th".equals(n.getNodeName())) { //$NON-NLS-1$ //$NON-NLS-2$
					return n;
				}
			}
			return null;
		}

		/** The element that replaced the bookmark's content, or null when it was not replaced. */
		public Node getReplaced() {
			return replaced;
		}

		public void setReplaced(Node replaced) {
			this.replaced = replaced;
		}
	}

	/** Releases the converted document and everything found in it. */
	public abstract void dipose();

	/** The failure of the conversion, or null when it succeeded. */
	public abstract Exception getConversionException();

	public abstract Collection<CommentData> getComments();

	/** The converted XHTML document. */
	public abstract Document getDocument();

	/** The converted XHTML document as markup. */
	public abstract String getDocumentContent();

	public abstract Collection<ImageData> getImages();

	public abstract Collection<BookmarkData> getBookmarks();

	public abstract Collection<Warning> getWarnings();

	/** The ranges of the converted document that hold tables of contents. */
	public abstract List<Range> getTableOfContents();

	public abstract Element createNewElement(String name);

	/** The document as XHTML markup, without XML declaration. */
	protected String serializeDocument(Document document) {
		try {
			return serialize(document);
		} catch (TransformerException e) {
			// This turns the checked failure into an unchecked one for callers of the abstract
			// getDocumentContent.
			throw new IllegalStateException(e);
		}
	}

	private static String serialize(Node node) throws TransformerException {
		// A new factory and transformer on each call keeps no state between serializations.
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes"); //$NON-NLS-1$
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8"); //$NON-NLS-1$
		// The xml method writes empty elements as self-closing tags, so the markup stays
		// well-formed XHTML.
		transformer.setOutputProperty(OutputKeys.METHOD, "xml"); //$NON-NLS-1$
		StringWriter out = new StringWriter();
		transformer.transform(new DOMSource(node), new StreamResult(out));
		return out.toString();
	}
}
