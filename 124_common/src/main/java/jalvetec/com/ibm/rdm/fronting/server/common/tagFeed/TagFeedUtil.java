/*
 * Renders a Feed as Atom XML text by filling string templates. Each Entry becomes an entry element
 * whose author, contributor and id are escaped, whose dates are written in XML Schema lexical
 * form, and whose content holds the tag's RDF description. The entries are joined in list order
 * into the feed template.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.tagFeed;

import jalvetec.com.ibm.rdm.fronting.server.common.tag.TagUtil;

public class TagFeedUtil {

	private static String tagFeedXML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<feed xmlns=\"http://www.w3.org/2005/Atom\">\n"
			+ "<title>Tag Feed</title>\n"
			+ "<updated>${FEEDDATE}</updated>\n"
			+ "<link rel=\"self\" href=\"${FEEDURL}\" type=\"application/atom+xml;type=feed\"/>\n"
			+ "${ENTRIES}" + "</feed>\n";

	private static String tagEntryXML = "<entry>\n"
			+ "<title>Tag</title>\n"
			+ "<author><uri>${TAGAUTHOR}</uri></author>\n"
			+ "<contributor><uri>${TAGCONTRIB}</uri></contributor>\n"
			+ "<id>${TAGID}</id>\n"
			+ "<updated>${TAGMODDATE}</updated>\n"
			+ "<published>${TAGCREATEDATE}</published>\n"
			+ "<content type=\"application/rdf+xml\">\n"
			+ "${ENTRYCONTENT}\n"
			+ "</content>\n" + "</entry>\n";

	public static String serializeTagFeed(Feed tagFeed) {

		String tagFeedXML = TagFeedUtil.tagFeedXML;

		StringBuffer entries = new StringBuffer();

		for (Entry entry : tagFeed.getEntry()) {

			String entryXML = serializeEntry(entry);

			entries.append(entryXML);
		}

		tagFeedXML = tagFeedXML.replace("${ENTRIES}", entries.toString());

		return tagFeedXML;
	}

	private static String serializeEntry(Entry entry) {

		String entryXML = TagFeedUtil.tagEntryXML;

		// Author, contributor, updated, published and content are dereferenced without checks, so
		// each must be set on the entry.
		entryXML = entryXML.replace("${TAGAUTHOR}", escapeXml(entry.getAuthor().getUri()));
		entryXML = entryXML.replace("${TAGCONTRIB}", escapeXml(entry.getContributor()
				.getUri()));
		entryXML = entryXML.replace("${TAGID}", escapeXml(entry.getId()));
		entryXML = entryXML.replace("${TAGMODDATE}", entry.getUpdated()
				.toXMLFormat());
		entryXML = entryXML.replace("${TAGCREATEDATE}", entry.getPublished()
				.toXMLFormat());
		// The returned text is inserted without escaping, so it is read as markup inside the
		// content element.
		String tagXML = TagUtil
				.serializeTagDescription(entry.getContent().getTag());

		entryXML = entryXML.replace("${ENTRYCONTENT}", tagXML);

		return entryXML;
	}

	/**
	 * Maps &, <, >, " and ' to entity references and leaves every other character as is; for
	 * example Tom & Jerry becomes Tom &amp; Jerry.
	 */
	private static String escapeXml(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
