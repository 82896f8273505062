/*
 * Turns feed XML into object trees by streaming it through a SAX parser that is borrowed from
 * SAXParserUtil and always handed back in a finally block. Each handler keeps scratch fields that
 * are reset at an element's start tag and filled from its children's text at their end tags. Model
 * objects are built only when an enclosing end tag arrives, so child elements must close before
 * their parent does. Recognised elements are matched by name alone; unknown ones are skipped. The
 * artifact path yields an empty feed on failure, while the comment path returns null, which
 * deserializeRecentComments turns into an empty feed.
 */
package com.ibm.rdm.fronting.server.common.recentartifact;

import com.ibm.rdm.fronting.server.common.comment.Author;
import com.ibm.rdm.fronting.server.common.comment.Comment;
import com.ibm.rdm.fronting.server.common.comment.CommentEntry;
import com.ibm.rdm.fronting.server.common.comment.Link;
import com.ibm.rdm.fronting.server.common.recentcomment.RecentCommentsFeed;
import com.ibm.rdm.fronting.server.common.util.SAXParserUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Convenience methods to convert a XML feed document into recent artifact and comment objects.
 */
public class RecentFeedsUtil {

	/**
	 * Converts the passed across inputstream into a RecentArtifactsFeed object.
	 * 
	 * @param contents
	 *            An input stream containing a feed representing recent artifacts.
	 * 
	 * @return the artifacts feed; it holds no entries if contents were unparseable
	 */
	public static RecentArtifactsFeed deserializeRecentArtifacts(
			InputStream contents) {

		// The parser comes from a shared pool, so it must be returned in the finally block on
		// every path, including when parsing throws.
		SAXParser parser = SAXParserUtil.getDocumentBuilder();

		RecentArtifactsFeed feed = new RecentArtifactsFeed();

		try {
			SAXRecentArtifactsHandler handler = new SAXRecentArtifactsHandler();
			parser.parse(contents, handler);
			// Entries are copied only after the whole document parses, so a parse error part-way
			// through leaves the feed with no entries at all rather than a partial list.
			feed.getEntry().addAll(handler.getRecentArtifactEntries());
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally{
			SAXParserUtil.returnDocumentBuilder(parser);
		}
		return feed;
	}

	/**
	 * Converts the passed across inputstream into a RecentCommentsFeed object.
	 * 
	 * @param contents
	 *            An input stream containing a feed representing comments.
	 * 
	 * @return the comment feed; it holds no entries if contents were unparseable
	 */
	public static RecentCommentsFeed deserializeRecentComments(
			InputStream contents) {
		RecentCommentsFeed feed = new RecentCommentsFeed();
		// A null here means the parse failed, whereas an empty list means the XML was valid but
		// held no entry elements; both cases give an empty feed.
		List<CommentEntry> entries = deserializeCommentEntries(contents);
		if (entries != null) {
			feed.getEntry().addAll(entries);
		}
		return feed;
	}

	/**
	 * Returns the handler's entries in document order, or null on a SAXException or IOException
	 * after printing the stack trace.
	 */
	public static List<CommentEntry> deserializeCommentEntries(
			InputStream contents) {

		SAXParser parser = SAXParserUtil.getDocumentBuilder();

		try {
			SAXCommentsEntryHandler handler = new SAXCommentsEntryHandler();
			parser.parse(contents, handler);
			return handler.getCommentEntries();
		} catch (SAXException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			SAXParserUtil.returnDocumentBuilder(parser);
		}

	}

	/**
	 * XML parsing logic for the recent artifacts feed.
	 */
	public static class SAXRecentArtifactsHandler extends DefaultHandler {
		boolean inEntry;
		boolean inArtifact;

		/**
		 * Holds only the text seen since the most recent start tag, which at an end tag is the
		 * text of a leaf element.
		 */
		StringBuffer textOfElement;

		String updated;
		String artifactname;
		String description;
		String resourceUri;
		String format;
		String contributor;
		String isResolved;
		Artifact recentArtifact = null;
		Entry artifactEntry;
		List<Entry> recentArtifactEntries = new ArrayList<Entry>();

		public List<Entry> getRecentArtifactEntries() {
			return recentArtifactEntries;
		}

		/**
		 * Entry is matched on localName, which SAX fills only when the parser is namespace-aware;
		 * the other elements are matched on the qualified name.
		 */
		public void startElement(String uri, String localName, String name,
				org.xml.sax.Attributes attributes) throws SAXException {

			this.textOfElement = new StringBuffer();

			if ("entry".equals(localName)) {
				this.artifactEntry = null;
				this.inEntry = true;
				this.updated = null;
				this.recentArtifact = null;
			} else if ("artifact".equals(name)) {

				// Defaults are empty strings, so an artifact that lacks a child element such as
				// description gets "" rather than null.
				this.recentArtifact = null;
				this.artifactname = "";
				this.description = "";
				this.resourceUri = "";
				this.format = "";
				this.contributor = "";
			}
		}

		public void endElement(String uri, String localName, String name) {

			// The artifact is built at its own end tag; an entry without an artifact element gets
			// null.
			if ("entry".equals(localName)) {
				this.artifactEntry = new Entry();
				artifactEntry.setUpdated(this.updated);
				Content artifactConent = new Content();
				artifactConent.setArtifact(recentArtifact);
				artifactEntry.setContent(artifactConent);
				recentArtifactEntries.add(artifactEntry);
			} else if ("artifact".equals(name)) {
				this.recentArtifact = new Artifact();
				this.recentArtifact.setContributor(contributor);
				this.recentArtifact.setDescription(this.description);
				this.recentArtifact.setFormat(format);
				this.recentArtifact.setName(artifactname);
				this.recentArtifact.setResourceUri(resourceUri);

			} else if ("updated".equals(name)) {
				// Any updated element inside the entry sets this value, including one nested in
				// the artifact, and the last one read wins; a feed-level updated is discarded when
				// the next entry starts.
				this.updated = this.textOfElement.toString();
			} else if ("name".equals(name)) {
				this.artifactname = this.textOfElement.toString();
			} else if ("description".equals(name)) {
				this.description = this.textOfElement.toString();
			} else if ("resourceUri".equals(name)) {
				this.resourceUri = this.textOfElement.toString();
			} else if ("format".equals(name)) {
				this.format = this.textOfElement.toString();
			} else if ("contributor".equals(name)) {
				this.contributor = this.textOfElement.toString();
			}
		}

		public void characters(char[] ch, int start, int length)
				throws SAXException {
			// SAX may split one text node across several calls, so chunks are appended rather than
			// assigned.
			this.textOfElement.append(ch, start, length);
		}
	}

	/**
	 * XML parsing logic for comment entries.
	 */
	public static class SAXCommentsEntryHandler extends DefaultHandler {
		boolean inEntry;
		boolean inComment;
		boolean inContent;
		boolean inAuthor;

		StringBuffer textOfElement;

		String title;
		String updated;
		String eTag;
		Author author;
		Link link = null;
		String authorName;
		String text;
		String locationId;
		String priority;
		String parentComment;
		String rootComment;
		List <String>resourceUriList;
		List <String>directedToList;
		String isResolved;
		String reviewId;
		int commentNumber;
		Comment recentComment = null;
		com.ibm.rdm.fronting.server.common.comment.Content commentContent;
		com.ibm.rdm.fronting.server.common.comment.CommentEntry commentEntry;
		List<CommentEntry> commentEntries = new ArrayList<CommentEntry>();

		public List<CommentEntry> getCommentEntries() {
			return commentEntries;
		}

		public void startElement(String uri, String localName, String name,
				org.xml.sax.Attributes attributes) throws SAXException {

			// Resetting here also drops any text that a parent element held before this child
			// started.
			this.textOfElement = new StringBuffer();

			if ("entry".equals(localName)) {
				this.commentEntry = null;
				this.inEntry = true;
				this.title = "";
				this.updated = null;
				this.eTag = null;
				this.author = null;
				// The content object is not reset here; it is replaced only when a content start
				// tag arrives.
				this.link = null;
			} else if ("content".equals(name)) {
				this.inContent = true;
				this.commentContent = null;
				this.commentContent = new com.ibm.rdm.fronting.server.common.comment.Content();
				// Attributes are looked up by qualified name, so only unprefixed lang and type
				// attributes are read.
				this.commentContent.setLang(attributes.getValue("lang"));
				this.commentContent.setType(attributes.getValue("type"));
			} else if ("comment".equals(name)) {
				this.recentComment = null;
				this.inComment = true;
				this.locationId = null;
				this.text = "";
				this.priority = "";
				// Fresh lists per comment let repeated resourceUri and directedTo elements
				// accumulate without leaking into the next comment.
				this.resourceUriList = new ArrayList<String>();
				this.directedToList = new ArrayList<String>();
				this.parentComment = null;
				this.rootComment = null;
				this.isResolved = "";
				this.reviewId = null;
				this.commentNumber=0;
			} else if ("author".equals(name)) {
				this.author= null;
				this.authorName = "";
				this.inAuthor = true;
			} else if ("link".equals(name)) {
				// Each link element replaces the previous one, so only the last link inside an
				// entry is kept.
				this.link = new Link();
				link.setHref(attributes.getValue("href"));
				link.setRel(attributes.getValue("rel"));
				link.setType(attributes.getValue("type"));
			}
		}

		public void endElement(String uri, String localName, String name) {

			// Assembles the entry from the values gathered since its start tag; the id text goes
			// onto the comment most recently completed, not onto the entry.
			if ("entry".equals(localName)) {
				this.commentEntry = new CommentEntry();
				commentEntry.setTitle(this.title);
				commentEntry.setAuthor(this.author);
				commentEntry.setLink(this.link);
				commentEntry.setUpdated(this.updated);
				recentComment.setETag(this.eTag);
				commentEntry.setContent(commentContent);
				commentEntries.add(commentEntry);
			} else if ("content".equals(name)) {
				this.inContent = true;
				if (this.commentContent == null) {
					this.commentContent = new com.ibm.rdm.fronting.server.common.comment.Content();
				}
				// Attaches the comment built at its own end tag, so a comment element must close
				// before its enclosing content element does.
				this.commentContent.setComment(recentComment);
			} else if ("comment".equals(name)) {
				this.recentComment = new Comment();
				this.recentComment.setIsResolved(isResolved);

				this.recentComment.setLocationId(this.locationId);
				this.recentComment.setParentComment(parentComment);
				this.recentComment.setPriority(priority);
				this.recentComment.setRootComment(rootComment);
				this.recentComment.setText(text);

				this.recentComment.setReviewId(reviewId);
				this.recentComment.setCommentNumber(commentNumber);
				this.recentComment.getDirectedTo().addAll(directedToList);
				this.recentComment.getResourceUri().addAll(resourceUriList);

				this.inComment = false;
			} else if ("author".equals(name)) {
				this.author = new Author();
				this.author.setName(this.authorName);
				this.inAuthor = false;
			} else if ("updated".equals(name)) {
				this.updated = this.textOfElement.toString();
			} else if ("id".equals(name)) {
				// The text of an id element is kept as the eTag value.
				this.eTag = this.textOfElement.toString();
			} else if ("title".equals(name)) {
				this.title = this.textOfElement.toString();
			} else if ("text".equals(name)) {
				this.text = this.textOfElement.toString();
			} else if ("resourceUri".equals(name)) {
				// For example, two resourceUri elements with texts "a" and "b" give a list of
				// ["a", "b"] for the current comment.
				this.resourceUriList.add(this.textOfElement.toString());
			} else if ("directedTo".equals(name)) {
				this.directedToList.add(this.textOfElement.toString());
			} else if ("locationId".equals(name)) {
				this.locationId = this.textOfElement.toString();
			} else if ("priority".equals(name)) {
				this.priority = this.textOfElement.toString();
			} else if ("parentComment".equals(name)) {
				this.parentComment = this.textOfElement.toString();
			} else if ("rootComment".equals(name)) {
				this.rootComment = this.textOfElement.toString();
			} else if ("isResolved".equals(name)) {
				this.isResolved = this.textOfElement.toString();
			} else if ("reviewId".equals(name)) {
				this.reviewId = this.textOfElement.toString();
			}
			else if ("commentNumber".equals(name)) {
				// The text must be a plain decimal integer with no surrounding whitespace;
				// otherwise parseInt throws NumberFormatException, which the SAXException and
				// IOException handlers above do not catch.
				this.commentNumber = Integer.parseInt(this.textOfElement.toString());
			}
			else if ("name".equals(name)) {
				// A name element is used only between author tags, so names elsewhere in the entry
				// are ignored.
				if(inAuthor){
					this.authorName = this.textOfElement.toString();
				}
			}
		}

		public void characters(char[] ch, int start, int length)
				throws SAXException {
			this.textOfElement.append(ch, start, length);
		}
	}
}
