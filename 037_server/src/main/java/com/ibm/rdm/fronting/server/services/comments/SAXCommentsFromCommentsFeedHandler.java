/*
 * Collects values from a comments feed as SAX events arrive, matching elements by their prefixed
 * qualified names, so a feed is read only when it uses the prefixes rdf: and commentsfeed:. Each
 * rdf:Description with a non-empty rdf:about becomes a CommentFeedEntry, and a later
 * commentsfeed:commentNumber sets the number on the most recent entry. The text of
 * commentsfeed:commentCounter and commentsfeed:commentsCount is kept as strings, null if the
 * element never appears, and callers parse them as ints.
 */
package com.ibm.rdm.fronting.server.services.comments;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SAXCommentsFromCommentsFeedHandler extends DefaultHandler{

    private String commenturl;
    /**
     * Holds the text read since the last element start; it starts as an empty string so appending
     * works from the first chunk.
     */
    private String elementChars = "";
    private String lastUsedCommentNumber;
    private String commentsCount;
    private CommentFeedEntry commentFeedEntry;
    
    boolean uriString;

    public String getLastUsedCommentNumber() {
        return lastUsedCommentNumber;
    }
    
    
    public String getCommentsCount() {
		return commentsCount;
	}

	public void setStopParsingElement(String stopElementName){
    }
    
    /**
     * Entries are added in document order.
     */
    List<CommentFeedEntry> commentsFromCommentsFeed = new ArrayList<CommentFeedEntry>();

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
	elementChars = "";
	if("rdf:Description".equals(name))
	    { 	    	
	    	commenturl = attributes.getValue("rdf:about");
	    	if(commenturl!=null && commenturl.length()>0){
	    		commentFeedEntry = new CommentFeedEntry();
		    	commentFeedEntry.setCommentUrl(commenturl);
		    	commentsFromCommentsFeed.add(commentFeedEntry);
	    	}
	    }
	else
	    {
	    	uriString = false;
	    }
    }

    @Override
    public void endElement(String uri, String localName, String name) {
			if("commentsfeed:commentCounter".equals(name)){
				lastUsedCommentNumber = elementChars;
			}
			if("commentsfeed:commentsCount".equals(name)){
				commentsCount = elementChars;
			}
			if("commentsfeed:commentNumber".equals(name)){
				// Integer.parseInt throws for empty or non-numeric text; the number goes to the
				// entry created most recently.
				commentFeedEntry.setCommentNumber(Integer.parseInt(elementChars));
			}
		}

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
    	// Appends each chunk of text. A parser may deliver one element's text in several
    	// chunks, so the value is collected since the last element start.
    	elementChars = elementChars + new String(ch,start,length);
    }
	public List<CommentFeedEntry> getCommentsFromCommentsFeed() {
		return commentsFromCommentsFeed;
	}

	public class CommentFeedEntry
	{
		private String commentUrl;
		private int commentNumber;
		public String getCommentUrl() {
			return commentUrl;
		}
		public void setCommentUrl(String commentUrl) {
			this.commentUrl = commentUrl;
		}
		public int getCommentNumber() {
			return commentNumber;
		}
		public void setCommentNumber(int commentNumber) {
			this.commentNumber = commentNumber;
		}
	}
}
