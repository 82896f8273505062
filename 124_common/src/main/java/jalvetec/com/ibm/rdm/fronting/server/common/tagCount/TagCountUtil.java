/*
 * Converts a tag-count document between XML text and a TagCount object that holds one Count per
 * resource. Serializing fills string templates: each Count becomes a count element with its
 * escaped resource as rdf:resource and its value as decimal text, and the joined elements replace
 * the root's contents placeholder. Deserializing streams the XML through a SAX handler that
 * collects count elements into a new TagCount.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.tagCount;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import jalvetec.com.ibm.rdm.fronting.server.common.util.SAXParserUtil;

public class TagCountUtil {

	private static String tagCountXML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
			"<tagCount xmlns=\"http://com.ibm.rdm/navigation#\" xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">" +
				"${CONTENTS}" +
			"</tagCount>";

	private static String countXML = "<count rdf:resource=\"${TAG_URL}\">${TAG_COUNT}</count>\n";

	/**
	 * Returns null when the parser reports a SAXException or IOException, after printing the stack
	 * trace. Otherwise it returns whatever counts the handler collected, which may be an empty
	 * list.
	 */
	public static TagCount deserializeTagCount(InputStream inputStream) {

		SAXParser saxParser = SAXParserUtil.getDocumentBuilder();

		TagCount tagCount = null;

		try {

			SAXTagCountHandler tagCountHandler = new SAXTagCountHandler();

			saxParser.parse( inputStream, tagCountHandler );

			tagCount = tagCountHandler.getTagCount();

		}
		catch ( SAXException e ) {
			e.printStackTrace();
		}
		catch ( IOException e ) {
			e.printStackTrace();
		}

		return tagCount;
	}

	public static String serializeTagCount( TagCount tagCount ) {

		String tagCountXML = TagCountUtil.tagCountXML;

		StringBuffer contents = new StringBuffer();

		for ( Count count : tagCount.getCount() ) {

			// The resource is escaped because it lands inside a double-quoted attribute; for
			// example resource a&b with value 3 gives <count rdf:resource="a&amp;b">3</count>.
			String countXML = TagCountUtil.countXML.replace("${TAG_URL}",escapeXml(count.getResource()));

			String countValue = String.valueOf( count.getValue() );
			countXML = countXML.replace("${TAG_COUNT}",countValue);

			contents.append( countXML );
		}

		// Counts appear in list order; an empty list leaves the root element with no children.
		tagCountXML = tagCountXML.replace( "${CONTENTS}", contents.toString() );

		return tagCountXML;
	}

	/**
	 * Replaces the five XML special characters with entity references and copies every other
	 * character, so a<"b" becomes a&lt;&quot;b&quot;; null stays null.
	 */
	private static String escapeXml( String value ) {
		if ( value == null ) {
			return null;
		}
		StringBuilder sb = new StringBuilder( value.length() );
		for ( int i = 0; i < value.length(); i++ ) {
			char c = value.charAt( i );
			switch ( c ) {
				case '&': sb.append( "&amp;" ); break;
				case '<': sb.append( "&lt;" ); break;
				case '>': sb.append( "&gt;" ); break;
				case '"': sb.append( "&quot;" ); break;
				case '\'': sb.append( "&apos;" ); break;
				default: sb.append( c );
			}
		}
		return sb.toString();
	}

	private static class SAXTagCountHandler extends DefaultHandler {

		boolean inCount;

		String url;
		StringBuffer countText = new StringBuffer();

		TagCount tagCount = new TagCount();

		public TagCount getTagCount() {
			return tagCount;
		}

		@Override
		public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {	
			if ( "count".equals( localName ) ) {
				this.inCount = true;
				// The attribute is matched by namespace URI and local name, so any prefix bound to
				// the RDF namespace works; an element without it leaves url null.
				this.url = attributes.getValue("http://www.w3.org/1999/02/22-rdf-syntax-ns#","resource");
				// Reset per element so a count with no text yields 0 and never keeps the previous
				// text.
				countText.setLength(0);
			}
		}

		@Override
		public void endElement( String uri, String localName, String qname ) {
			if ( "count".equals( localName ) ) {
				this.inCount = false;
				String text = countText.toString().trim();
				long countValue = text.length() > 0 ? Long.parseLong( text ) : 0;
				// A count with no rdf:resource is dropped rather than added with a null resource.
				if ( url != null ) {
					Count count = new Count();
					count.setValue( countValue );
					count.setResource( url );
					tagCount.getCount().add( count );
				}
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			if ( inCount ) {
				// Text is gathered across calls and read when the element ends; text that is not a
				// whole number throws NumberFormatException out of the parse.
				countText.append( ch, start, length );
			}
			return;
		}

	}
}
