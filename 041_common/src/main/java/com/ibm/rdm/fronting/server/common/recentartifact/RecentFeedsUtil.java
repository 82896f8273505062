/*
 * Builds recent-artifact and recent-comment feeds from two kinds of input: XML streams parsed with
 * SAX, and stored query results whose bindings are read by name. For streams, a parser is borrowed
 * from SAXParserUtil and handed back in a finally block. A handler collects element text and
 * assembles model objects as closing tags arrive. For query results, each Result is wrapped in a
 * helper whose getters look up named bindings, and a shared builder copies those values into
 * Artifact or Comment objects. Comment rows that share one comment URL are merged into a single
 * entry whose directedTo lists are joined.
 */
package com.ibm.rdm.fronting.server.common.recentartifact;

import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.comment.Author;
import com.ibm.rdm.fronting.server.common.comment.Comment;
import com.ibm.rdm.fronting.server.common.comment.CommentEntry;
import com.ibm.rdm.fronting.server.common.comment.Link;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.recentcomment.RecentCommentsFeed;
import com.ibm.rdm.fronting.server.common.util.SAXParserUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RecentFeedsUtil {

	/**
	 * Wraps one query Result. String getters return the literal content of a binding and URL
	 * getters return its URI; both return null when no binding has that name. The
	 * attribute-definition overloads use the local name of the definition's resource as the
	 * binding name.
	 */
	private static abstract class AbstractCreateEntryHelper {
		private Result result;
		public AbstractCreateEntryHelper(Result result) {
			this.result = result;
		}
		protected String getStringProperty(RRMType.WellKnownAttributeDefinition attrDef) {
			return getStringProperty(attrDef.getResource().getLocalName());
		}
		protected String getStringProperty(String propertyName) {
			Binding bindingByName = result.getBindingByName(propertyName);
			if (bindingByName != null) {
				return bindingByName.getLiteral().getContent();
			}
			return null;
		}
		protected String getUrlProperty(RRMType.WellKnownAttributeDefinition attrDef) {
			return getUrlProperty(attrDef.getResource().getLocalName());
		}
		protected String getUrlProperty(String propertyName) {
			Binding bindingByName = result.getBindingByName(propertyName);
			if (bindingByName != null) {
				return bindingByName.getUri();
			}
			return null;
		}
	}
	/**
	 * Entries are added only after parse returns, so on a SAX or I/O error the error is printed
	 * and an empty feed comes back, never null.
	 */
	public static RecentArtifactsFeed deserializeRecentArtifacts(InputStream inputStream) {
		SAXParser saxParser = SAXParserUtil.getDocumentBuilder();
		RecentArtifactsFeed recentArtifactsFeed = new RecentArtifactsFeed();
		try {
			SAXRecentArtifactsHandler recentArtifactResourcesHandler = new SAXRecentArtifactsHandler();
			saxParser.parse(inputStream, recentArtifactResourcesHandler);
			recentArtifactsFeed.getEntry().addAll(recentArtifactResourcesHandler.getRecentArtifactEntries());
		} catch (SAXException e) {
			e.printStackTrace();// TODO should we be swallowing these?
		} catch (IOException e) {
			e.printStackTrace();// TODO should we be swallowing these?
		} finally {
			// Runs on success and on failure, so the borrowed parser is always handed back before
			// the method returns.
			SAXParserUtil.returnDocumentBuilder(saxParser);
		}
		return recentArtifactsFeed;
	}
	/**
	 * Makes one entry per Result, in result order; unlike comments, rows are not merged.
	 */
	public static RecentArtifactsFeed deserializeRecentArtifacts(com.ibm.rdm.fronting.server.common.query.QueryResults storedQueryResults, String projectUrl) {
		RecentArtifactsFeed recentArtifactsFeed = new RecentArtifactsFeed();
		recentArtifactsFeed.getEntry().addAll(deserializeArtifactEntries(storedQueryResults, projectUrl));
		return recentArtifactsFeed;
	}
	private static Collection<? extends Entry> deserializeArtifactEntries(com.ibm.rdm.fronting.server.common.query.QueryResults storedQueryResults, String projectUrl) {
		java.util.List<Entry> artifactEntries = new java.util.ArrayList<Entry>();
		for (Result result : storedQueryResults.getResults()) {
			Entry artifactEntry = createArtifactEntry(result, projectUrl);
			artifactEntries.add(artifactEntry);
		}
		return artifactEntries;
	}
	/**
	 * Copies each helper value into a new Artifact and uses projectUrl as its resource context
	 * URI; the entry gets only content and an updated time, with no title or link.
	 */
	private static Entry createArtifactEntry(final ICreateArtifactEntryHelper helper, String projectUrl) {
		Artifact artifact = new Artifact();
		artifact.setContributor(helper.getContributor());
		artifact.setDescription(helper.getDescription());
		artifact.setFormat(helper.getFormat());
		artifact.setName(helper.getName());
		artifact.setResourceUri(helper.getResourceUri());
		artifact.setIdentifier(helper.getIdentifier());
		artifact.setResourceContextUri(projectUrl);
		Content content = new Content();
		content.setArtifact(artifact);
		Entry entry = new Entry();
		entry.setContent(content);
		entry.setUpdated(helper.getUpdated());
		return entry;
	}
	/**
	 * Reads contributor, format and resource URI as binding URIs, and description, name,
	 * identifier and updated as literal content; the resource URI comes from the binding named
	 * "resource".
	 */
	private static class CreateArtifactEntryHelper extends AbstractCreateEntryHelper implements ICreateArtifactEntryHelper {
		public CreateArtifactEntryHelper(Result result) {
			super(result);
		}
		@Override
		public String getContributor() {
			return getUrlProperty(RRMType.WellKnownAttributeDefinition.Contributor);
		}
		@Override
		public String getDescription() {
			return getStringProperty(RRMType.WellKnownAttributeDefinition.Description);
		}
		@Override
		public String getFormat() {
			return getUrlProperty(RRMType.WellKnownAttributeDefinition.ArtifactFormat);
		}
		@Override
		public String getName() {
			return getStringProperty(RRMType.WellKnownAttributeDefinition.Title);
		}
		@Override
		public String getResourceUri() {
			return getUrlProperty("resource");
		}
		@Override
		public String getIdentifier() {
			return getStringProperty(RRMType.WellKnownAttributeDefinition.Identifier);
		}
		@Override
		public String getUpdated() {
			return getStringProperty(RRMType.WellKnownAttributeDefinition.ModifiedOn);
		}
	};
	private static Entry createArtifactEntry(Result result, String projectUrl) {
		return createArtifactEntry(new CreateArtifactEntryHelper(result), projectUrl);
	}

	/**
	 * A null list, returned after a parse error, leaves the feed empty.
	 */
	public static RecentCommentsFeed deserializeRecentComments(InputStream inputStream) {
		RecentCommentsFeed recentCommentsFeed = new RecentCommentsFeed();
		List<CommentEntry> commentEntries = deserializeCommentEntries(inputStream);
		if (commentEntries != null) {
			recentCommentsFeed.getEntry().addAll(commentEntries);
		}
		return recentCommentsFeed;
	}

	/**
	 * Both return paths run the finally block first, so the parser is returned whether the
	 * handler's list or null is returned.
	 */
	public static List<CommentEntry> deserializeCommentEntries(InputStream inputStream) {
		SAXParser saxParser = SAXParserUtil.getDocumentBuilder();
		try {
			SAXCommentsEntryHandler commentResourcesHandler = new SAXCommentsEntryHandler();
			saxParser.parse(inputStream, commentResourcesHandler);
			return commentResourcesHandler.getCommentEntries();
		} catch (SAXException e) {
			e.printStackTrace();// TODO should we be swallowing these?
		} catch (IOException e) {
			e.printStackTrace();// TODO should we be swallowing these?
		} finally {
			SAXParserUtil.returnDocumentBuilder(saxParser);
		}
		return null;// TODO should we return null here?
	}
	/**
	 * Fields act as shared parse state: start tags reset them, end tags fill them, and an entry's
	 * end tag turns them into an Entry appended to the result list.
	 */
	public static class SAXRecentArtifactsHandler extends DefaultHandler {

		boolean inEntry, inArtifact;
		Artifact recentArtifact;
		Entry artifactEntry;
		/**
		 * Replaced at every start tag, so it holds only the text seen since the latest start tag;
		 * this is correct for leaf elements such as name or format.
		 */
		StringBuffer textOfElement;
		String updated;
		String artifactname, description, resourceUri, format, contributor, isResolved;
		List<Entry> recentArtifactEntries;

		public SAXRecentArtifactsHandler() {
			recentArtifact = null;
			recentArtifactEntries = new ArrayList<Entry>();
		}

		public List<Entry> getRecentArtifactEntries() {
			return recentArtifactEntries;
		}

		@Override
		public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
			textOfElement = new StringBuffer();
			// The entry element is matched by local name, while the others are compared with the
			// qualified-name argument.
			if ("entry".equals(localName)) {
				artifactEntry = null;
				inEntry = true;
				updated = null;
				// Clearing the artifact here keeps an entry without its own artifact element from
				// reusing the previous entry's artifact.
				recentArtifact = null;
			} else if ("artifact".equals(name)) {
				recentArtifact = null;
				// Defaults are empty strings, so an artifact missing a child element gets ""
				// rather than null; updated, by contrast, stays null when absent.
				artifactname = "";
				description = "";
				resourceUri = "";
				format = "";
				contributor = "";
			}
		}

		@Override
		public void endElement(String uri, String localName, String name) {

			// The entry is assembled when it closes, from the artifact built at the earlier
			// closing artifact tag. With no artifact element, the content holds null.
			if ("entry".equals(localName)) {
				artifactEntry = new Entry();
				artifactEntry.setUpdated(updated);
				Content artifactConent = new Content();
				artifactConent.setArtifact(recentArtifact);
				artifactEntry.setContent(artifactConent);
				recentArtifactEntries.add(artifactEntry);
			} else if ("artifact".equals(name)) {

				// Built from the fields collected since the artifact start tag; identifier and
				// resource context URI are never set from the stream.
				recentArtifact = new Artifact();
				recentArtifact.setContributor(contributor);
				recentArtifact.setDescription(description);
				recentArtifact.setFormat(format);
				recentArtifact.setName(artifactname);
				recentArtifact.setResourceUri(resourceUri);
			} else if ("updated".equals(name)) {
				updated = this.textOfElement.toString();
			} else if ("name".equals(name)) {
				artifactname = this.textOfElement.toString();
			} else if ("description".equals(name)) {
				description = this.textOfElement.toString();
			} else if ("resourceUri".equals(name)) {
				resourceUri = this.textOfElement.toString();
			} else if ("format".equals(name)) {
				format = this.textOfElement.toString();
			} else if ("contributor".equals(name)) {
				contributor = this.textOfElement.toString();
			}

		}

		@Override
		public void characters(char ch[], int start, int length) throws SAXException {

			// SAX may split one text node across several calls, so appending gathers the whole
			// value, e.g. "Fo" then "o" gives "Foo".
			textOfElement.append(ch, start, length);
		}
	}

	/**
	 * Follows the same pattern for comment feeds, where entry contains author, link, id and
	 * content, and content holds a comment. The comment's text element may carry XHTML, which is
	 * rebuilt as markup in a separate buffer.
	 */
	public static class SAXCommentsEntryHandler extends DefaultHandler {

		boolean inEntry, inComment, inContent, inAuthor, inText;
		Comment recentComment;
		com.ibm.rdm.fronting.server.common.comment.Content commentContent;
		CommentEntry commentEntry;
		Author author;
		Link link;
		StringBuffer textOfElement;
		StringBuffer richTextBuffer;
		String title;
		String updated;
		String eTag;
		String authorName;
		String text;
		String locationId;
		String priority;
		String parentComment;
		String rootComment;
		/**
		 * Replaced at each comment start tag, so repeated resourceUri or directedTo elements
		 * collect values only for the current comment.
		 */
		List<String> resourceUriList;
		List<String> directedToList;
		String isResolved;
		String reviewId;
		/**
		 * Reset to 0 at each comment start, so it stays 0 when no commentNumber element appears.
		 */
		int commentNumber;
		List<CommentEntry> commentEntries;

		public SAXCommentsEntryHandler() {
			recentComment = null;
			link = null;
			commentEntries = new ArrayList<CommentEntry>();
		}

		public List<CommentEntry> getCommentEntries() {
			return commentEntries;
		}

		@Override
		public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
			// Reset even for XHTML tags nested inside text, which is why rich text goes to
			// richTextBuffer instead of this buffer.
			textOfElement = new StringBuffer();
			if ("entry".equals(localName)) {
				commentEntry = null;
				inEntry = true;
				// Entry-level fields start over: title becomes empty, while updated, eTag, author
				// and link become null until their elements are read.
				title = "";
				updated = null;
				eTag = null;
				author = null;
				link = null;
			} else if ("content".equals(name)) {
				inContent = true;
				commentContent = null;
				commentContent = new com.ibm.rdm.fronting.server.common.comment.Content();
				// Attribute lookup is by qualified name; an absent attribute yields null from
				// getValue.
				commentContent.setLang(attributes.getValue("lang"));
				commentContent.setType(attributes.getValue("type"));
			} else if ("comment".equals(name)) {
				recentComment = null;
				inComment = true;
				locationId = null;
				text = "";
				priority = "";
				resourceUriList = new ArrayList<String>();
				directedToList = new ArrayList<String>();
				parentComment = null;
				rootComment = null;
				isResolved = "";
				reviewId = null;
				commentNumber = 0;
			} else if ("author".equals(name)) {
				author = null;
				authorName = "";
				inAuthor = true;
			} else if ("link".equals(name)) {
				link = new Link();
				link.setHref(attributes.getValue("href"));
				link.setRel(attributes.getValue("rel"));
				link.setType(attributes.getValue("type"));
			} else if ("text".equals(name)) {
				inText = true;
				richTextBuffer = new StringBuffer();
			}else if (XmlNamespaces.XHTML.getURL().equals(uri) && inText){
				// rebuild the XHTML start tag inside the comment text
				richTextBuffer.append("<").append(name);
				// Only the html element gets an xmlns declaration naming the XHTML namespace, so
				// the rebuilt fragment keeps its namespace.
				if("html".equals(name)){
					richTextBuffer.append(" xmlns=\"").append(XmlNamespaces.XHTML.getURL()).append("\"");
				}
				// Attributes are written by local name, with values escaped; for example, title
				// with value a"b becomes title="a&quot;b".
				for (int i = 0; i < attributes.getLength(); i++){
					String attrName = attributes.getLocalName(i);
					String attrVal = attributes.getValue(i);
					richTextBuffer.append(" ").append(attrName ).append("=\"");
					appendEscaped(richTextBuffer, attrVal.toCharArray(), 0, attrVal.length());
					richTextBuffer.append("\"");
				}
				richTextBuffer.append(">");
			}
		}

		@Override
		public void endElement(String uri, String localName, String name) {
			// Builds the entry from state collected since its start tag. The eTag from the id
			// element is stored on the comment, so a comment must have closed before this point
			// for recentComment to be non-null.
			if ("entry".equals(localName)) {
				commentEntry = new CommentEntry();
				commentEntry.setTitle(title);
				commentEntry.setAuthor(author);
				commentEntry.setLink(link);
				commentEntry.setUpdated(updated);
				recentComment.setETag(eTag);
				commentEntry.setContent(commentContent);
				commentEntries.add(commentEntry);
			} else if ("content".equals(name)) {
				inContent = true;
				// The content object made at its start tag, with its lang and type, gets the
				// finished comment; the comment must close inside the content.
				if (commentContent == null) {
					commentContent = new com.ibm.rdm.fronting.server.common.comment.Content();
				}
				commentContent.setComment(recentComment);
			} else if ("comment".equals(name)) {
				// Assembled from values gathered since the comment start tag; the two lists are
				// copied into the comment's own lists.
				recentComment = new Comment();

				recentComment.setIsResolved(isResolved);
				recentComment.setLocationId(locationId);
				recentComment.setParentComment(parentComment);
				recentComment.setPriority(priority);
				recentComment.setRootComment(rootComment);
				recentComment.setText(text);
				recentComment.setReviewId(reviewId);
				recentComment.setCommentNumber(commentNumber);
				recentComment.getDirectedTo().addAll(directedToList);
				recentComment.getResourceUri().addAll(resourceUriList);

				inComment = false;
			} else if ("author".equals(name)) {
				author = new Author();
				author.setName(authorName);
				inAuthor = false;
			} else if ("updated".equals(name)) {
				updated = this.textOfElement.toString();
			} else if ("id".equals(name)) {
				eTag = this.textOfElement.toString();
			} else if (XmlNamespaces.Atom.getURL().equals(uri) && "title".equals(name)) {
				title = this.textOfElement.toString();
			} else if ("resourceUri".equals(name)) {
				resourceUriList.add(this.textOfElement.toString());
			} else if ("directedTo".equals(name)) {
				directedToList.add(this.textOfElement.toString());
			} else if ("locationId".equals(name)) {
				locationId = this.textOfElement.toString();
			} else if ("priority".equals(name)) {
				priority = this.textOfElement.toString();
			} else if ("parentComment".equals(name)) {
				parentComment = this.textOfElement.toString();
			} else if ("rootComment".equals(name)) {
				rootComment = this.textOfElement.toString();
			} else if ("isResolved".equals(name)) {
				isResolved = this.textOfElement.toString();
			} else if ("reviewId".equals(name)) {
				reviewId = this.textOfElement.toString();
			} else if ("commentNumber".equals(name)) {
				// Non-numeric or empty text makes Integer.parseInt throw NumberFormatException,
				// which is neither a SAXException nor an IOException.
				commentNumber = Integer.parseInt(this.textOfElement.toString());
			} else if ("name".equals(name)) {
				// A name element counts only inside author; elsewhere its text is ignored.
				if (inAuthor)
					authorName = this.textOfElement.toString();
			} else if ("text".equals(name)) {
				// The result is escaped character data mixed with the rebuilt XHTML tags, e.g.
				// <p>a&lt;b</p>.
				text = richTextBuffer.toString();
				inText = false;
			} else if (XmlNamespaces.XHTML.getURL().equals(uri) && inText){
				// Closes each XHTML element opened inside text, so the rebuilt markup stays
				// balanced.
				richTextBuffer.append("</").append(name).append(">");
			}

		}

		@Override
		public void characters(char ch[], int start, int length) throws SAXException {
			if (inText){
				// character data is escaped so the rebuilt markup stays well formed
				appendEscaped(richTextBuffer, ch, start, length);
				
			}else{
				textOfElement.append(ch, start, length);
			}
		}

		/**
		 * Escapes <, >, & and " and copies every other character unchanged; for example, a<b & c
		 * becomes a&lt;b &amp; c.
		 */
		private static void appendEscaped(StringBuffer buffer, char[] ch, int start, int length) {
			for (int i = start; i < start + length; i++) {
				switch (ch[i]) {
				case '<':
					buffer.append("&lt;");
					break;
				case '>':
					buffer.append("&gt;");
					break;
				case '&':
					buffer.append("&amp;");
					break;
				case '"':
					buffer.append("&quot;");
					break;
				default:
					buffer.append(ch[i]);
				}
			}
		}
	}
	/**
	 * Unlike the stream version, this always adds the merged list, which is never null.
	 */
	public static RecentCommentsFeed deserializeRecentComments(com.ibm.rdm.fronting.server.common.query.QueryResults storedQueryResults, String projectUrl) {
		RecentCommentsFeed recentCommentsFeed = new RecentCommentsFeed();
		recentCommentsFeed.getEntry().addAll(deserializeCommentEntries(storedQueryResults, projectUrl));
		return recentCommentsFeed;
	}
	/**
	 * Rows are grouped by comment link href: the first row for a URL supplies the entry and fixes
	 * its position, and later rows only add their directedTo values. For example, two rows for one
	 * comment with directedTo A and B give one entry directed to A and B. HashMap accepts a null
	 * key, so rows without a resource binding merge into one entry.
	 */
	private static Collection<? extends CommentEntry> deserializeCommentEntries(com.ibm.rdm.fronting.server.common.query.QueryResults storedQueryResults, String projectUrl) {
		List<CommentEntry> commentEntries = new ArrayList<CommentEntry>();
		Map<String, CommentEntry> commentEntriesMap = new HashMap<String, CommentEntry>();
		for (Result result : storedQueryResults.getResults()) {
			CommentEntry commentEntry = createCommentEntry(result, projectUrl);
			String commentUrl = commentEntry.getLink().getHref();
			CommentEntry existingComment = commentEntriesMap.get(commentUrl);
			if (existingComment == null){
				commentEntriesMap.put(commentUrl, commentEntry);
				commentEntries.add(commentEntry);
			} else {
				List<String> directedTo = commentEntry.getContent().getComment().getDirectedTo();
				if (directedTo != null){
					existingComment.getContent().getComment().getDirectedTo().addAll(directedTo);
				}
			}
		}
		return commentEntries;
	}
	/**
	 * Artifact values and comment values come from the same row. The comment gets exactly one
	 * resource URI, which is null when the binding is missing, and its directedTo list is copied
	 * only when the helper returns non-null.
	 */
	private static CommentEntry createCommentEntry(final ICreateCommentEntryHelper helper, String projectUrl) {
		Artifact artifact = new Artifact();
		artifact.setFormat(helper.getArtifactFormat());
		artifact.setName(helper.getArtifactName());
		artifact.setResourceUri(helper.getArtifactResourceUri());
		artifact.setIdentifier(helper.getArtifactIdentifier());
		artifact.setResourceContextUri(projectUrl);

		// Comment number, parent comment and root comment are not set from query results.
		Comment comment = new Comment();
		
		List<String> directedTo = helper.getDirectedTo();
		if (directedTo != null){
		    comment.getDirectedTo().addAll(directedTo);
		}

		comment.setIsResolved(helper.getCommentIsResolved());
		comment.setLocationId(helper.getCommentLocationId());
		comment.setPriority(helper.getCommentPriority());
		comment.setReviewId(helper.getCommentReviewId());
		comment.setText(helper.getCommentText());
		comment.getResourceUri().add(helper.getResourceUri());

		com.ibm.rdm.fronting.server.common.comment.Content content = new com.ibm.rdm.fronting.server.common.comment.Content();
		content.setComment(comment);
		Link link = new Link();
		link.setHref(helper.getCommentUrl());

		Author author = new Author();
		author.setName(helper.getAuthorName());

		CommentEntry commentEntry = new CommentEntry();
		commentEntry.setArtifact(artifact);
		commentEntry.setContent(content);
		commentEntry.setLink(link);
		commentEntry.setAuthor(author);
		commentEntry.setUpdated(helper.getUpdated());
		commentEntry.setTitle(helper.getCommentTitle());
		
		return commentEntry;
	}
	/**
	 * Reads the author name as the URI of the creator binding and the comment URL from the
	 * resource binding; the artifact resource URI and the comment resource URI both come from the
	 * resourceUri binding.
	 */
	private static class CreateCommentEntryHelper extends AbstractCreateEntryHelper implements ICreateCommentEntryHelper {
		public CreateCommentEntryHelper(Result result) {
			super(result);
		}
		@Override
		public String getArtifactFormat() {
			return getUrlProperty(RRMType.WellKnownAttributeDefinition.ArtifactFormat);
		}
		@Override
		public String getArtifactIdentifier() {
			return getStringProperty(RRMType.WellKnownAttributeDefinition.Identifier);
		}
		@Override
		public String getArtifactName() {
			return getStringProperty(RRMType.WellKnownAttributeDefinition.Title);
		}
		@Override
		public String getArtifactResourceUri() {
			return getUrlProperty("resourceUri");
		}
		@Override
		public String getAuthorName() {
			return getUrlProperty("creator");
		}
		@Override
		public String getCommentUrl() {
			return getUrlProperty("resource");
		}
		@Override
		public List<String> getDirectedTo() {
			// Always a one-element list, which holds null when there is no directedTo binding, so
			// the caller's null check never skips it.
			return Arrays.asList(getUrlProperty("directedTo"));
		}
		@Override
		public String getUpdated() {
			return getStringProperty(RRMType.WellKnownAttributeDefinition.ModifiedOn);
		}
		@Override
		public String getCommentTitle() {
			return getStringProperty("commentTitle");
		}
		@Override
		public String getCommentIsResolved() {
			return getStringProperty("isResolved");
		}
		@Override
		public String getCommentLocationId() {
			return getStringProperty("locationId");
		}
		@Override
		public String getCommentPriority() {
			return getStringProperty("priority");
		}
		@Override
		public String getCommentReviewId() {
			return getStringProperty("reviewId");
		}
		@Override
		public String getCommentText() {
			return getStringProperty("text");
		}
		@Override
		public String getResourceUri() {
			return getUrlProperty("resourceUri");
		}
	};
	private static CommentEntry createCommentEntry(Result result, String projectUrl) {
		return createCommentEntry(new CreateCommentEntryHelper(result), projectUrl);
	}









	/**
	 * Lets createArtifactEntry read values without knowing that they come from query bindings.
	 */
	private interface ICreateArtifactEntryHelper {
		public String getContributor();
		public String getDescription();
		public String getFormat();
		public String getName();
		public String getResourceUri();
		public String getIdentifier();
		public String getUpdated();
	}

	/**
	 * Lists the values createCommentEntry needs for the artifact, the comment, its link and its
	 * author.
	 */
	private interface ICreateCommentEntryHelper {
		public String getArtifactFormat();
		public String getArtifactName();
		public String getArtifactResourceUri();
		public String getArtifactIdentifier();
		public List<String> getDirectedTo();
		public String getCommentUrl();
		public String getAuthorName();
		public String getUpdated();
		public String getCommentTitle();
		public String getCommentIsResolved();
		public String getCommentLocationId();
		public String getCommentPriority();
		public String getCommentReviewId();
		public String getCommentText();
		public String getResourceUri();
	}


}
