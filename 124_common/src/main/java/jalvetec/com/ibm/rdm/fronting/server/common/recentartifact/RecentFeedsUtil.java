/*
 * Turns XML streams of recent artifacts and of comments into model objects with SAX. Each public
 * parse method borrows a parser from SAXParserUtil, runs one of the nested handlers over the
 * stream and hands the parser back in a finally block, so it is returned even when parsing fails.
 * Both handlers keep the text of the element being read and hold child values in fields until the
 * parent element closes, then build the parent object from them. Parse errors are printed, not
 * thrown: the artifacts method then returns an empty feed and the comments method returns null.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.recentartifact;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import jalvetec.com.ibm.rdm.fronting.server.common.XmlNamespaces;
import jalvetec.com.ibm.rdm.fronting.server.common.comment.Author;
import jalvetec.com.ibm.rdm.fronting.server.common.comment.Comment;
import jalvetec.com.ibm.rdm.fronting.server.common.comment.CommentEntry;
import jalvetec.com.ibm.rdm.fronting.server.common.comment.Link;
import jalvetec.com.ibm.rdm.fronting.server.common.recentcomment.RecentCommentsFeed;
import jalvetec.com.ibm.rdm.fronting.server.common.util.SAXParserUtil;

public class RecentFeedsUtil {

	public static RecentArtifactsFeed deserializeRecentArtifacts(
			InputStream inputStream) {

		// The parser must be handed back through returnDocumentBuilder, which the finally block
		// does.
		SAXParser saxParser = SAXParserUtil.getDocumentBuilder();
		RecentArtifactsFeed recentArtifactsFeed = new RecentArtifactsFeed();
		try {
			SAXRecentArtifactsHandler recentArtifactResourcesHandler = new SAXRecentArtifactsHandler();
			saxParser.parse(inputStream, recentArtifactResourcesHandler);
			// Runs only after a successful parse, so on SAXException or IOException the returned
			// feed has no entries.
			recentArtifactsFeed.getEntry().addAll(
					recentArtifactResourcesHandler.getRecentArtifactEntries());

		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			SAXParserUtil.returnDocumentBuilder(saxParser);
		}
		return recentArtifactsFeed;
	}

	public static RecentCommentsFeed deserializeRecentComments( 
		InputStream inputStream ) 
	{
		RecentCommentsFeed recentCommentsFeed = new RecentCommentsFeed();
		List<CommentEntry> commentEntries = deserializeCommentEntries(inputStream);
		// a failed parse yields null; keep the feed empty in that case
		if (commentEntries != null) {
			recentCommentsFeed.getEntry().addAll(commentEntries);
		}
		return recentCommentsFeed;
	}

	public static List<CommentEntry> deserializeCommentEntries( 
		InputStream inputStream ) 
	{
			SAXParser saxParser = SAXParserUtil.getDocumentBuilder();
		try {
			SAXCommentsEntryHandler commentResourcesHandler = new SAXCommentsEntryHandler();
			saxParser.parse(inputStream, commentResourcesHandler);
			// The finally block still returns the parser before the caller receives this list.
			return commentResourcesHandler.getCommentEntries();

		} catch (SAXException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			SAXParserUtil.returnDocumentBuilder(saxParser);
		}
		return null;
	}

	/**
	 * SAX event handler for recent artifact entries.
	 */
	public static class SAXRecentArtifactsHandler extends DefaultHandler {

		boolean inEntry;
		boolean inArtifact;
		
		/**
		 * Holds the text since the most recent start tag; each startElement replaces it, so only
		 * leaf elements yield their full text.
		 */
		StringBuffer textOfElement;
		String updated;
		String artifactname;
		String description;
		String resourceUri;
		String format;
		String contributor;
		String isResolved;
		
		/**
		 * Built when an artifact element closes and attached to its entry when the entry closes;
		 * null if the entry had no artifact.
		 */
		Artifact recentArtifact = null;
		Entry artifactEntry;
		List<Entry> recentArtifactEntries = new ArrayList<Entry>();

		
		public List<Entry> getRecentArtifactEntries() {
			return recentArtifactEntries;
		}

		@Override
		public void startElement( String uri, String localName, String name, Attributes attributes ) 
			throws SAXException 
		{
			// Reset on every start tag, so characters of an outer element that come before a child
			// are discarded.
			textOfElement = new StringBuffer();
			// entry is matched on its local name, while artifact and the field elements are
			// matched on the qualified name, so those must appear without a prefix to be
			// recognised.
			if ( "entry".equals( localName ) ) {
				artifactEntry = null;
				inEntry = true;
				updated = null;
				recentArtifact = null;
				
			} else if ( "artifact".equals( name ) )  {
				recentArtifact = null;
				// Fields reset to empty strings, so an artifact missing a child gets an empty
				// value rather than the previous artifact's.
				artifactname = "";
				description = "";
				resourceUri = "";
				format = "";
				contributor = "";
			}
		}
		
		@Override
		public void endElement( String uri, String localName, String name ) {
			 
			if( "entry".equals( localName ) ) {
				// The entry takes the updated value and artifact collected since its start tag;
				// for example, an entry holding updated U and one artifact yields an Entry with
				// updated U and that artifact in its Content.
				artifactEntry = new Entry();
				artifactEntry.setUpdated(updated);
				Content artifactConent = new Content();
				artifactConent.setArtifact(recentArtifact);
				artifactEntry.setContent(artifactConent);
				recentArtifactEntries.add( artifactEntry );

			} else if ("artifact".equals(name)){
				recentArtifact = new Artifact();
				recentArtifact.setContributor(contributor);
				recentArtifact.setDescription(description);
				recentArtifact.setFormat(format);
				recentArtifact.setName(artifactname);
				recentArtifact.setResourceUri(resourceUri);
			} else if( "updated".equals( name )) {
				// Any element named updated sets this, so a later one within the entry overwrites
				// an earlier one.
				updated = textOfElement.toString(); 
			} else if( "name".equals( name )) {
					artifactname = textOfElement.toString(); 
			} else if( "description".equals( name )) {
				description = textOfElement.toString(); 
			} else if( "resourceUri".equals( name )) {
				resourceUri = textOfElement.toString(); 
			} else if( "format".equals( name )) {
				format = textOfElement.toString(); 
			} else if( "contributor".equals( name )) {
				contributor = textOfElement.toString(); 
			}
			
		}

		public void characters( char[] ch, int start, int length ) throws
			SAXException 
		{
			// Appends everything; startElement decides what is kept by resetting the buffer.
			textOfElement.append(ch, start, length);
		}
	}

	/**
	 * SAX event handler for comment entries.
	 */
	public static class SAXCommentsEntryHandler extends DefaultHandler {

		boolean inEntry;
		boolean inComment;
		boolean inContent;
		boolean inAuthor;
		boolean inText;
		
		/**
		 * textOfElement holds the plain text of the current element; richTextBuffer rebuilds the
		 * markup found inside a text element.
		 */
		StringBuffer textOfElement;
		StringBuffer richTextBuffer;
		
		String title;
		String updated;
		String eTag;
		Author author;
		String authorName;
		Link link = null;		
		String text;
		String locationId;
		String priority;
		String parentComment;
		String rootComment;
		
		List<String> resourceUriList;
		List<String> directedToList;
		String isResolved;
		String reviewId;
		int commentNumber;

		/**
		 * Built at comment end, attached to the Content at content end and given the id text as
		 * its eTag at entry end, so within an entry the comment must close before content and
		 * entry do.
		 */
		Comment recentComment = null;
		jalvetec.com.ibm.rdm.fronting.server.common.comment.Content commentContent;
		CommentEntry commentEntry;
		List<CommentEntry> commentEntries = new ArrayList<CommentEntry>();

		public List<CommentEntry> getCommentEntries() {
			return commentEntries;
		}

		@Override
		public void startElement( String uri, String localName, String name, Attributes attributes ) 
			throws SAXException 
		{
			textOfElement = new StringBuffer();
			if ( "entry".equals( localName ) ) {
				commentEntry = null;
				inEntry = true;
				// Per-entry values reset; title starts empty but author and link start null, so an
				// entry lacking them carries null.
				title = "";
				updated = null;
				eTag = null;
				author = null;
				link = null;
			} else if("content".equals(name)) {
				inContent = true;
				commentContent = null;
				// lang and type are read from unprefixed attributes.
				commentContent = new jalvetec.com.ibm.rdm.fronting.server.common.comment.Content();
				commentContent.setLang(attributes.getValue("lang"));
				commentContent.setType(attributes.getValue("type"));
			} else if("comment".equals(name)){
				recentComment = null;
				inComment = true;
				locationId = null;
				text = "";
				priority = "";
				// Fresh lists for each comment, so resourceUri and directedTo values do not carry
				// over; commentNumber stays 0 if absent.
				resourceUriList = new ArrayList<String>(); 
				directedToList = new ArrayList<String>();
				parentComment = null;
				rootComment = null;
				isResolved = "";
				reviewId = null;
				commentNumber = 0;
			} else if("author".equals(name)){
				author = null;
				authorName = "";
				inAuthor = true;
			} else if("link".equals(name)){
				// Each link element replaces the previous one, so the entry keeps only the last
				// link.
				link = new Link();
				link.setHref(attributes.getValue("href"));
				link.setRel(attributes.getValue("rel"));
				link.setType(attributes.getValue("type"));
			} else if ("text".equals(name)){
				inText = true;
				richTextBuffer = new StringBuffer();
			} else if (XmlNamespaces.XHTML.getURL().equals(uri) && inText){
				richTextBuffer.append("<").append(name);
				if ("html".equals(name)) {
					richTextBuffer.append(" xmlns=\"").append(XmlNamespaces.XHTML.getURL()).append("\"");
				}
				
				for( int i = 0; i < attributes.getLength(); i++ )
				{
					String attrName = attributes.getLocalName( i );
					String attrVal = attributes.getValue( i );
					// Attribute names use the local name and values are escaped so the rebuilt tag
					// stays well formed; for example title="a<b" becomes title="a&lt;b".
					richTextBuffer.append(" ").append(attrName).append("=\"");
					appendEscaped(richTextBuffer, attrVal.toCharArray(), 0, attrVal.length());
					richTextBuffer.append("\"");
				}
				richTextBuffer.append(">");
			}
		}
		
		@Override
		public void endElement( String uri, String localName, String name ) {
			
			// The id text ends up on the last comment built, not on the CommentEntry itself.
			if( "entry".equals( localName ) ) {
				commentEntry = new CommentEntry();
				commentEntry.setTitle(title);
				commentEntry.setAuthor(author);
				commentEntry.setLink(link);
				commentEntry.setUpdated(updated);
				recentComment.setETag(eTag);
				commentEntry.setContent(commentContent);
				commentEntries.add( commentEntry );
				
			} else if("content".equals(name)) {
				inContent = true;
				if (commentContent == null) {
					commentContent = new jalvetec.com.ibm.rdm.fronting.server.common.comment.Content();
				}
				// Links the most recently closed comment into the content.
				commentContent.setComment(recentComment);
			} else if("comment".equals(name)){

				recentComment = new Comment();
				recentComment.setIsResolved(isResolved);
				recentComment.setLocationId(locationId);
				recentComment.setParentComment(parentComment);
				recentComment.setPriority(priority);
				recentComment.setRootComment(rootComment);
				recentComment.setText(text);
				recentComment.setReviewId(reviewId);
				recentComment.setCommentNumber(commentNumber);
			
				// Copies the collected values into the comment's own lists.
				recentComment.getDirectedTo().addAll(directedToList);
				recentComment.getResourceUri().addAll(resourceUriList);
				inComment = false;
				
			} else if("author".equals(name)){
				author = new Author();
				author.setName(authorName);
				inAuthor = false;
			} else if( "updated".equals( name )) {
				updated = textOfElement.toString();
			} else if( "id".equals( name )) {
				// The id element's text is kept as the eTag.
				eTag = textOfElement.toString();
			} else if( XmlNamespaces.Atom.getURL().equals( uri ) && "title".equals( name )) {
				title = textOfElement.toString();
			} else if( "resourceUri".equals( name )) {
				// Each resourceUri element adds one item, so repeated elements build a list in
				// document order.
				resourceUriList.add(textOfElement.toString());
			} else if( "directedTo".equals( name )) {
				directedToList.add(textOfElement.toString());
			} else if( "locationId".equals( name )) {
				locationId = textOfElement.toString();
			} else if( "priority".equals( name )) {
				priority = textOfElement.toString();
			} else if( "parentComment".equals( name )) {
				parentComment = textOfElement.toString();
			} else if( "rootComment".equals( name )) {
				rootComment = textOfElement.toString();
			} else if( "isResolved".equals( name )) {
				isResolved = textOfElement.toString();
			} else if( "reviewId".equals( name )) {
				reviewId = textOfElement.toString();
			} else if( "commentNumber".equals( name )) {
				// The text must be a decimal integer; Integer.parseInt throws
				// NumberFormatException otherwise, for example on an empty element.
				commentNumber = Integer.parseInt(textOfElement.toString());
			} else if( "name".equals( name )) {
				// A name element outside author is ignored.
				if (inAuthor) {
					authorName = textOfElement.toString(); 
				}
			} else if("text".equals(name)) {
				// The rebuilt markup becomes the comment text; for example a p element whose text
				// SAX reports as 1 < 2 is stored as <p>1 &lt; 2</p>.
				text = richTextBuffer.toString();
				inText = false;
			} else if (XmlNamespaces.XHTML.getURL().equals(uri) && inText){
				// Closes each XHTML element in the rebuilt markup with the same qualified name as
				// its start tag.
				richTextBuffer.append("</").append(name).append(">");
			}
		}
		
		public void characters( char buf[], int offset, int len ) throws
			SAXException 
		{
			// SAX hands over unescaped text, so inside text it is escaped again before joining the
			// markup.
			if(inText) {
				appendEscaped(richTextBuffer, buf, offset, len);
			} else {
				textOfElement.append(buf, offset, len);
			}
		}

		/**
		 * Escapes the five XML special characters in buf[offset] through buf[offset+len-1] and
		 * copies the other characters as they are; for example a&b becomes a&amp;b.
		 */
		private static void appendEscaped( StringBuffer target, char[] buf, int offset, int len )
		{
			for (int i = offset; i < offset + len; i++) {
				char c = buf[i];
				switch (c) {
				case '&': target.append("&amp;"); break;
				case '<': target.append("&lt;"); break;
				case '>': target.append("&gt;"); break;
				case '"': target.append("&quot;"); break;
				case '\'': target.append("&#39;"); break;
				default: target.append(c);
				}
			}
		}
	}
}
