/*
 * Builds Atom feed XML by filling two string templates. serializeTagFeed turns each Entry of the
 * Feed into an entry element through serializeEntry and puts the joined text in place of
 * ${ENTRIES}. serializeEntry fills in the author and contributor URIs, the id, both times in XML
 * Schema lexical form and the tag's serialized description.
 */
package com.ibm.rdm.fronting.server.common.tagFeed;

import com.ibm.rdm.fronting.server.common.tag.TagUtil;

public class TagFeedUtil {

	private static String tagEntryXML =
		"<entry>\n" +
		"<title>Tag</title>\n" +
		"<author><uri>${TAGAUTHOR}</uri></author>\n" +
		"<contributor><uri>${TAGCONTRIB}</uri></contributor>\n" +
		"<id>${TAGID}</id>\n" +
		"<updated>${TAGMODDATE}</updated>\n" +
		"<published>${TAGCREATEDATE}</published>\n" +
		"<content type=\"application/rdf+xml\">\n${ENTRYCONTENT}\n</content>\n" +
		"</entry>\n";
	
	
	private static String tagFeedXML = 
		"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + 
		"<feed xmlns=\"http://www.w3.org/2005/Atom\">\n" + 
		"<title>Tag Feed</title>\n" + 
		"<updated>${FEEDDATE}</updated>\n" + 
		"<link rel=\"self\" " + 
		"href=\"${FEEDURL}\" " + 
		"type=\"application/atom+xml;type=feed\"/>\n" + 
		"${ENTRIES}" +
		"</feed>\n";

	
	public static String serializeTagFeed (final Feed tagFeed) {
		String tagFeedXML = TagFeedUtil.tagFeedXML;
		StringBuffer entries = new StringBuffer();
		
		// An empty entry list leaves a feed element with no entries.
		for (Entry entry : tagFeed.getEntry()) {
			String entryXML = serializeEntry(entry);
			entries.append(entryXML);
		}

		tagFeedXML = tagFeedXML.replace("${ENTRIES}", entries.toString());
			
	    return tagFeedXML;
	}
	
	private static String serializeEntry (final Entry entry) {
		String entryXML = tagEntryXML;
		// Author, contributor, id, both times, content and its tag must all be set: a null object
		// throws on its getter, and a null string throws NullPointerException from replace.
		entryXML = entryXML.replace("${TAGAUTHOR}", entry.getAuthor().getUri());
		entryXML = entryXML.replace("${TAGCONTRIB}", entry.getContributor().getUri());
		entryXML = entryXML.replace("${TAGID}", entry.getId());
		entryXML = entryXML.replace("${TAGMODDATE}", entry.getUpdated().toXMLFormat());
		entryXML = entryXML.replace("${TAGCREATEDATE}", entry.getPublished().toXMLFormat());
		// The tag text is placed inside the content element exactly as returned, with no escaping.
		String tagXML = TagUtil.serializeTagDescription(entry.getContent().getTag());
		entryXML = entryXML.replace("${ENTRYCONTENT}", tagXML);
			
	    return entryXML;
	}
	
}
