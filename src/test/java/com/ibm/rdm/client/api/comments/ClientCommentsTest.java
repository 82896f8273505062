/*
 * Builds a comment entry whose text and resource URI contain characters XML must escape, and
 * compares getCommentXML output with one exact string. The comparison fixes the Atom entry wrapper
 * and element order, the escaping of &, <, >, double and single quotes, and empty elements for the
 * title, parent comment, root comment and review id that are never set.
 */
package com.ibm.rdm.client.api.comments;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.rdm.fronting.server.common.comment.Comment;
import com.ibm.rdm.fronting.server.common.comment.CommentEntry;
import com.ibm.rdm.fronting.server.common.comment.Content;

import org.junit.jupiter.api.Test;

class ClientCommentsTest {

	@Test
	void commentXmlEscapesTheTextAndLeavesAbsentLinksEmpty() {
		Comment comment = new Comment();
		// The & between query parameters must become &amp; in the resourceUri element.
		comment.getResourceUri().add("http://h/res/1?a=1&b=2");
		comment.setLocationId("loc");
		// Every escapable character appears here; the single quote is expected as the numeric
		// reference &#039;.
		comment.setText("<b>\"fine\" & 'done'</b>");
		comment.setIsResolved("false");
		comment.setPriority("Low");
		Content content = new Content();
		content.setComment(comment);
		CommentEntry entry = new CommentEntry();
		entry.setContent(content);

		String xml = ClientComments.getCommentXML(entry);

		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><entry xmlns=\"http://www.w3.org/2005/Atom\"><title></title>"
				+ "<category scheme=\"http://com.ibm.rdm/category/comment/\" term=\"comment\" />"
				+ "<content lang=\"english\" type=\"application/xml\"><comment xmlns=\"http://com.ibm.rdm.comments\">"
				+ "<resourceUri>http://h/res/1?a=1&amp;b=2</resourceUri><locationId>loc</locationId>"
				+ "<text>&lt;b&gt;&quot;fine&quot; &amp; &#039;done&#039;&lt;/b&gt;</text><priority>Low</priority>"
				+ "<parentComment></parentComment><rootComment></rootComment><isResolved>false</isResolved>"
				+ "<reviewId></reviewId></comment></content></entry>", xml);
	}
}
