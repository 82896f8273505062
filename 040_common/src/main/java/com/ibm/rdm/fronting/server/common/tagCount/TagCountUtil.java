/*
 * Converts a TagCount to and from XML in which each Count becomes a count element carrying an
 * rdf:resource attribute and its number as text. Serializing fills string templates: one count
 * element is built per Count, and the joined text replaces ${CONTENTS}. Parsing takes a
 * namespace-aware parser from SAXParserUtil and feeds the stream to a private handler, which
 * builds the TagCount as elements close.
 */
package com.ibm.rdm.fronting.server.common.tagCount;

import com.ibm.rdm.fronting.server.common.util.SAXParserUtil;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TagCountUtil {

	private static String tagCountXML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + 
		"<tagCount xmlns=\"http://com.ibm.rdm/navigation#\" xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">" +
			"${CONTENTS}" +
		"</tagCount>";
	
	private static String countXML =
		"<count rdf:resource=\"${TAG_URL}\">${TAG_COUNT}</count>\n";

	/**
	 * The resource string goes into the attribute as it stands, so characters such as & or a quote
	 * must already be escaped, and a null resource throws NullPointerException from replace.
	 * Example: resource "r1" with value 3 gives <count rdf:resource="r1">3</count> plus a newline;
	 * an empty list gives an empty tagCount element.
	 */
	public static String serializeTagCount (TagCount tagCount) {
		String tagCountXML = TagCountUtil.tagCountXML;
		
		StringBuffer contents = new StringBuffer();
		for (Count count : tagCount.getCount()) {
		
			String countXML = TagCountUtil.countXML;
			countXML = countXML.replace("${TAG_URL}", count.getResource());
			String countValue = String.valueOf(count.getValue());
			countXML = countXML.replace("${TAG_COUNT}", countValue);
			
			contents.append(countXML);
		}
		
		tagCountXML = tagCountXML.replace("${CONTENTS}", contents.toString());
			
	    return tagCountXML;
	}
	
	public static TagCount deserializeTagCount (InputStream inputStream) {
		SAXParser saxParser = SAXParserUtil.getDocumentBuilder();

		TagCount tagCount = null;
		// A SAX or I/O failure prints the stack trace and returns null rather than a partial
		// result.
		try {
			SAXTagCountHandler tagCountHandler = new SAXTagCountHandler();
			saxParser.parse( inputStream, tagCountHandler);
			tagCount = tagCountHandler.getTagCount();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return tagCount;
	}

	/**
	 * Matches count by local name and reads rdf:resource by namespace URI, so it depends on the
	 * namespace-aware parser.
	 */
	private static class SAXTagCountHandler extends DefaultHandler {
		boolean inCount;
		String url;
		StringBuffer countText = new StringBuffer();
		
		TagCount tagCount  = new TagCount();;

		public TagCount getTagCount() {
			return tagCount;
		}

		public SAXTagCountHandler() {
			super();
		}

		public void startElement(String uri, String localName, String name,
				Attributes attributes) throws SAXException {
			if ("count".equals(localName)) {
				inCount = true;
				url = attributes.getValue("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "resource");
				// Reset per element so a count with no text gets 0 instead of the previous text.
				countText.setLength(0);
			}
				
		}

		public void endElement(String uri, String localName, String name)
		 {
			if ("count".equals(localName)) {
				inCount = false;
				String text = countText.toString().trim();
				// Example: text " 7 " trims to "7" and gives 7.
				long countValue = text.length() > 0 ? Long.parseLong(text) : 0;
				// A count element with no rdf:resource attribute is dropped.
				if(url != null) {
					Count count = new Count();
					count.setValue(countValue);
					count.setResource(url);
					tagCount.getCount().add(count);
				}
			}
				
		}

		public void characters(char[] ch, int start, int length)
		throws SAXException {
			if(inCount) {
				// Text is gathered across calls and read when the element ends; text that is not a
				// whole number throws NumberFormatException out of the parse.
				countText.append(ch, start, length);
			}
		}
	}

}
