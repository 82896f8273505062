package com.ibm.rdm.client.api.comments;

import com.ibm.rdm.client.api.Activator;
import com.ibm.rdm.client.api.Project;
import com.ibm.rdm.client.api.RRCRestClient;
import com.ibm.rdm.client.api.Repository;
import com.ibm.rdm.client.api.util.RRCRestClientUtil;
import com.ibm.rdm.fronting.server.common.comment.Author;
import com.ibm.rdm.fronting.server.common.comment.CommentEntry;
import com.ibm.rdm.fronting.server.common.comment.Link;
import com.ibm.rdm.fronting.server.common.recentartifact.RecentFeedsUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ClientComments {

	public static final String COMMENTS_CONTENT_TYPE = "application/x-com.ibm.rdm.comment+xml";

	private static final String QUERYSTRING_CHARACTER = "?";

	private static Repository repository;
	private static Project project;

	/**
	 * Set on every createComment call and shared across all callers, so it holds the title of the
	 * last comment created.
	 */
	public static String titleOfComment = null;

	/**
	 * Shared static result of the last updateComment; a failed PUT leaves the previous value in
	 * place.
	 */
	public static int putRsponseCode;

	/**
	 * One of the init methods must be called before any request, since the static repository is
	 * used by every call.
	 */
	public static void init(Repository repository1) {
		repository = repository1;
	}

	public static void init(Repository repository1, Project project1) {
		repository = repository1;
		project = project1;
	}

	/**
	 * Each ${…} token is replaced once by getCommentXML; resource and directedTo tokens expand to
	 * zero or more whole elements.
	 */
	public static final String commentResource = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<entry xmlns=\"http://www.w3.org/2005/Atom\">"
			+ "<title>${COMMENT_TITLE}</title>"
			+ "<category scheme=\"http://com.ibm.rdm/category/comment/\" term=\"comment\" />"
			+ "<content lang=\"english\" type=\"application/xml\">"
			+ "<comment xmlns=\"http://com.ibm.rdm.comments\">"
			+ "${COMMENT_RESOURCE}<locationId>${LOCATION}</locationId><text>${COMMENT_TEXT}</text><priority>"
			+ "${COMMENT_PRIORITY}</priority>" + "${COMMENT_DIRECTEDTO}"
			+ "<parentComment>${PARENT_COMMENT}</parentComment><rootComment>${ROOT_COMMENT}</rootComment>"
			+ "<isResolved>" + "${COMMENT_IS_RESOLVED}"
			+ "</isResolved><reviewId>${REVIEW_ID}</reviewId></comment></content></entry>";

	/**
	 * Get the comment XML from the comment object.
	 * 
	 * @param newCommentEntry
	 *            the comment object
	 * @return the comment XML string
	 */
	public static String getCommentXML(CommentEntry newCommentEntry) {

		String commentXML = null;
		String resourcesXml = "";
		String directedToXml = "";

		// Tokens are replaced one after another on the whole string, so a token literal inside an
		// earlier value would also be replaced; escaping does not touch '$', '{' or '}'.
		commentXML = commentResource
				.replace(
						"${COMMENT_TITLE}",
						((newCommentEntry.getTitle() != null) ? escapeStringForXML(newCommentEntry
								.getTitle()) : ""));

		if ((newCommentEntry.getContent().getComment().getResourceUri() != null)
				&& (newCommentEntry.getContent().getComment().getResourceUri()
						.size() > 0)) {

			for (String resource : newCommentEntry.getContent().getComment()
					.getResourceUri()) {
				resourcesXml = resourcesXml + "<resourceUri>"
						+ escapeStringForXML(resource) + "</resourceUri>";

			}

		}
		// resourcesXml starts as "" and is never null, so the else branch never runs; an empty
		// list yields no resourceUri elements.
		if (resourcesXml != null) {
			commentXML = commentXML.replace("${COMMENT_RESOURCE}",
					resourcesXml);
		} else {
			commentXML = commentXML.replace("${COMMENT_RESOURCE}", "");
		}

		// Location, text, priority and isResolved are escaped without a null check, so each must
		// be non-null.
		commentXML = commentXML.replace("${LOCATION}", escapeStringForXML(
				newCommentEntry.getContent().getComment().getLocationId()));

		commentXML = commentXML.replace(
				"${COMMENT_TEXT}",
				escapeStringForXML(newCommentEntry.getContent().getComment()
						.getText()));

		commentXML = commentXML.replace("${COMMENT_PRIORITY}", escapeStringForXML(newCommentEntry
				.getContent().getComment().getPriority()));

		if ((newCommentEntry.getContent().getComment().getDirectedTo() != null)
				&& (newCommentEntry.getContent().getComment().getDirectedTo()
						.size() > 0)) {
			for (String directedToId : newCommentEntry.getContent().getComment()
					.getDirectedTo()) {
				directedToXml = directedToXml + "<directedTo>"
						+ escapeStringForXML(directedToId) + "</directedTo>";
			}
		}
		if (directedToXml != null) {
			commentXML = commentXML.replace("${COMMENT_DIRECTEDTO}",
					directedToXml);
		} else {
			commentXML = commentXML.replace("${COMMENT_DIRECTEDTO}", "");
		}

		if (newCommentEntry.getContent().getComment().getParentComment() != null) {
			commentXML = commentXML
					.replace("${PARENT_COMMENT}", escapeStringForXML(newCommentEntry
							.getContent().getComment().getParentComment()));
		} else {
			commentXML = commentXML.replace("${PARENT_COMMENT}", "");
		}

		if (newCommentEntry.getContent().getComment().getRootComment() != null) {
			commentXML = commentXML
					.replace("${ROOT_COMMENT}", escapeStringForXML(newCommentEntry
							.getContent().getComment().getRootComment()));
		} else {
			commentXML = commentXML.replace("${ROOT_COMMENT}", "");
		}

		commentXML = commentXML.replace("${COMMENT_IS_RESOLVED}",
				escapeStringForXML(newCommentEntry.getContent().getComment().getIsResolved()));

		if (newCommentEntry.getContent().getComment().getReviewId() != null) {
			commentXML = commentXML
					.replace("${REVIEW_ID}", escapeStringForXML(newCommentEntry
							.getContent().getComment().getReviewId()));
		} else {
			commentXML = commentXML.replace("${REVIEW_ID}", "");
		}

		return commentXML;
	}

	/**
	 * Escape all the reserved characters of string for XML entity
	 * 
	 * @param inputString
	 *            Input String
	 * @return the transformed string
	 */
	public static String escapeStringForXML(String inputString) {

		char xmlTextChar;
		StringBuilder result = new StringBuilder();

		StringCharacterIterator iterator = new StringCharacterIterator(
				inputString);
		for (xmlTextChar = iterator.current(); xmlTextChar != CharacterIterator.DONE; xmlTextChar = iterator
				.next()) {
			if (xmlTextChar == '<') {
				result.append("&lt;");
			} else if (xmlTextChar == '>') {
				result.append("&gt;");
			} else if (xmlTextChar == '\"') {
				result.append("&quot;");
			} else if (xmlTextChar == '\'') {
				result.append("&#039;");
			} else if (xmlTextChar == '&') {
				result.append("&amp;");
			} else {
				result.append(xmlTextChar);
			}
		}

		return result.toString();
	}

	/**
	 * Create the comment
	 * 
	 * @param newCommentEntry
	 * @return response code of the request
	 */
	public static int createComment(CommentEntry newCommentEntry)
			throws IOException {
		titleOfComment = newCommentEntry.getTitle();
		// Starts as "?resourceURI=" and each encoded URI is followed by ','.
		String requestParams = QUERYSTRING_CHARACTER + "resourceURI=";
		if ((newCommentEntry.getContent().getComment().getResourceUri() != null)
				&& (newCommentEntry.getContent().getComment().getResourceUri()
						.size() > 0)) {

			for (String resource : newCommentEntry.getContent().getComment()
					.getResourceUri()) {

				requestParams += URLEncoder.encode(resource, "UTF-8") + ",";
			}
		}
		// Drops the last character: the trailing ',' after the last URI, or the '=' when there are
		// no resources, leaving "?resourceURI".
		requestParams = requestParams.substring(0, requestParams.length() - 1);

		RRCRestClient client = new RRCRestClient();

		String commentContent = getCommentXML(newCommentEntry);
		byte[] contents;
		contents = commentContent.getBytes("UTF-8");
		Map<String, String> responseHeaders = null;
		Map<String, String> requestHeaderAttributes = new HashMap<String, String>();
		requestHeaderAttributes.put("Content-Type",
				COMMENTS_CONTENT_TYPE);
		requestHeaderAttributes.put("Content-Length",
				String.valueOf(contents.length));

		// The owning-context header is sent only when a project was given to init.
		if (project != null) {
			requestHeaderAttributes.put("net.galbenia.jfs.owning-context",
					project.getUrl());
		}

		InputStream sourceInput = new ByteArrayInputStream(contents);

		String commentsRestServiceURL = repository.getCommentsUrl();

		RRCRestClient.RestResponse response = client.performPost(repository,
				commentsRestServiceURL + requestParams, sourceInput,
				COMMENTS_CONTENT_TYPE, requestHeaderAttributes);

		responseHeaders = response.getResponseHeaders();

		String lastModifiedDate = null, lastModifiedBy = null;

		// Null headers leave the entry's updated time and author name null rather than keeping
		// earlier values.
		if (responseHeaders.get("Last-Modified") != null) {
			lastModifiedDate = responseHeaders.get("Last-Modified");
		}
		if (responseHeaders.get("X-Last-Modified-User") != null) {
			lastModifiedBy = responseHeaders
					.get("X-Last-Modified-User");
		}
		String commentUrl = responseHeaders.get("Location");
		String commentEtag = response.getETag();

		Link ln = new Link();
		ln.setHref(commentUrl);
		newCommentEntry.setLink(ln);
		newCommentEntry.setUpdated(lastModifiedDate);
		Author author = new Author();
		author.setName(lastModifiedBy);
		newCommentEntry.setAuthor(author);

		if (commentEtag != null) {
			newCommentEntry.getContent().getComment().setETag(commentEtag);
		}

		// The response body, if any, holds the comment number the server assigned; parse failures
		// are printed and the number is left unset.
		InputStream respStream = response.getStream();
		if (respStream != null) {
			try {

				SAXParserFactory factory = SAXParserFactory.newInstance();
				factory.setValidating(false);
				factory.setNamespaceAware(true);
				// External entities are turned off so the parsed body cannot pull in outside
				// resources.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

				SAXParser parser = factory.newSAXParser();
				SAXCommentNumberHandler handler = new SAXCommentNumberHandler();
				parser.parse(respStream, handler);
				newCommentEntry.getContent().getComment()
						.setCommentNumber(handler.getCommentNumber());

			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return response.getResponseCode();

	}

	/**
	 * Update the comment
	 * 
	 * @param commentURL
	 *            the url of the comment
	 * @param updatedComment
	 * @return response code of the request
	 */
	public static int updateComment(String commentURL,
			CommentEntry updatedComment, List<String> addResources,
			List<String> removeResources) throws Exception {
		String requestParams = null;
		RRCRestClient.RestResponse response = null;

		{
			// Rebuilt below only when there are resources; with none, the query keeps the empty
			// "addResourceURI=" value.
			requestParams = QUERYSTRING_CHARACTER + "addResourceURI=";
			if ((addResources != null) && (addResources.size() > 0)) {

				requestParams = QUERYSTRING_CHARACTER + "addResourceURI=";

				for (String resource : addResources) {

					requestParams += URLEncoder.encode(resource, "UTF-8") + ",";
				}
				// Removes the trailing ',' after the last added URI.
				requestParams = requestParams.substring(0,
						requestParams.length() - 1);

			}

			// Always appended, so the URL carries both parameters, e.g.
			// "?addResourceURI=a&removeResourceURI=" when nothing is removed.
			requestParams += "&removeResourceURI=";

			if ((removeResources != null) && (removeResources.size() > 0)) {

				for (String resource : removeResources) {

					requestParams += URLEncoder.encode(resource, "UTF-8") + ",";
				}
				requestParams = requestParams.substring(0,
						requestParams.length() - 1);

			}

		}
		RRCRestClient client = new RRCRestClient();

		String commentContent = getCommentXML(updatedComment);
		byte[] contents = commentContent.getBytes("UTF-8");

		Map<String, String> requestHeaderAttributes = new HashMap<String, String>();
		requestHeaderAttributes.put("Content-Type",
				COMMENTS_CONTENT_TYPE);
		requestHeaderAttributes.put("Content-Length",
				String.valueOf(contents.length));

		if (project != null) {
			requestHeaderAttributes.put("net.galbenia.jfs.owning-context",
					project.getUrl());
		}

		InputStream sourceInput = new ByteArrayInputStream(contents);

		// Any exception from the PUT is swallowed, so the caller gets the previous putRsponseCode
		// instead of an error.
		try {
			response = client.performPut(repository,
					(requestParams != null) ? commentURL + requestParams
							: commentURL, sourceInput, COMMENTS_CONTENT_TYPE,
					requestHeaderAttributes);

			putRsponseCode = response.getResponseCode();
		} catch (Exception ex) {

		}
		return putRsponseCode;
	}

	/**
	 * Delete the comment
	 * 
	 * @param deleteCommentUri
	 *            the url of the comment to be deleted
	 * @return response code of the request
	 */
	public static int deleteComment(String deleteCommentUri) throws Exception {
		RRCRestClient.RestResponse response = null;
		RRCRestClient client = new RRCRestClient();

		Map<String, String> requestHeaderAttributes = new HashMap<String, String>();

		response = client.performDelete(repository, deleteCommentUri,
				requestHeaderAttributes);

		return response.getResponseCode();
	}

	public static CommentEntry getComment(String commentURL) throws IOException {
		return getComment(commentURL, null);
	}

	/**
	 * @param commentURL
	 *            comment resource url
	 * @param baselineUrl
	 *            baseline url
	 * @return the comment, or null if it could not be read
	 * @throws IOException
	 */
	public static CommentEntry getComment(String commentURL, String baselineUrl)
			throws IOException {
		RRCRestClient restClient = new RRCRestClient();
		RRCRestClient.RestResponse restResponse = null;

		// Reads the comment as it stood in the given baseline by adding an inBaseline query
		// parameter.
		if (baselineUrl != null) {
			Map<String, String[]> queryParams = new HashMap<String, String[]>();
			queryParams.put("inBaseline", new String[] { baselineUrl });
			commentURL = commentURL
					+ RRCRestClientUtil.buildUrlQueryParameters(queryParams);
		}

		restResponse = restClient.performGet(repository, commentURL, null);

		CommentEntry resComment = null;

		// Read response data.
		if (restResponse.getResponseCode() == 200) {

			InputStream inputStream = restResponse.getStream();
			List<CommentEntry> commentEntries = RecentFeedsUtil
					.deserializeCommentEntries(inputStream);

			// Only the first entry is used; an empty feed makes this throw.
			resComment = commentEntries.get(0);

			String lastModifiedDate = null;
			String lastModifiedUser = null;

			Map<String, String> headerMap = restResponse
					.getResponseHeaders();

			if (headerMap.get("Last-Modified") != null) {
				lastModifiedDate = headerMap
						.get("Last-Modified");
			}

			if (headerMap.get("X-Last-Modified-User") != null) {
				lastModifiedUser = headerMap
						.get("X-Last-Modified-User");
			}

			String commentEtag = restResponse.getETag();

			if (commentEtag != null) {
				resComment.getContent().getComment().setETag(commentEtag);
			}
			// commentURL is never null here, since it was already used for the GET.
			String pathString = null;
			if (commentURL != null) {
				pathString = commentURL;
			}

			// Get the path without the query string
			int endPathIndex = pathString.indexOf(QUERYSTRING_CHARACTER);
			if (endPathIndex > -1) {
				pathString = commentURL.substring(0, endPathIndex);
			}

			Link ln = new Link();
			ln.setHref(pathString);
			resComment.setLink(ln);
			resComment.setUpdated(lastModifiedDate);

			if (lastModifiedUser != null) {
				Author author = new Author();
				author.setName(lastModifiedUser);
				resComment.setAuthor(author);
			}

		} else {
			Activator.LOGGER.log(
					Level.SEVERE,
					"Could not get the comments for the resource: "
							+ restResponse.getResponseCode() + "");
			Activator.LOGGER.log(
					Level.SEVERE,
					"Response messgae is: "
							+ restResponse.getStatusText() + "");
			Activator.LOGGER.log(Level.SEVERE,
					"Headers are: " + restResponse.getResponseHeaders()
							+ "");
			// Any status other than 200 is logged and returns null rather than throwing.
			return null;
		}

		return resComment;
	}

	/**
	 * Sends a HEAD request for a comment
	 * 
	 * @param commentURL
	 *            the comment resource URL
	 * @return response code of the request
	 * @throws IOException
	 */
	public static int headComment(String commentURL) throws IOException {
		RRCRestClient restClient = new RRCRestClient();
		RRCRestClient.RestResponse restResponse = null;
		restResponse = restClient.performHead(repository, commentURL);
		return restResponse.getResponseCode();
	}

	public static List<CommentEntry> getComments(String resourceUri)
			throws Exception {
		return getComments(resourceUri, null);
	}

	/**
	 * @param resourceUri
	 *            artifact resource url
	 * @param baselineUrl
	 *            baseline url
	 * @return the comments, or null if they could not be read
	 * @throws Exception
	 */
	public static List<CommentEntry> getComments(String resourceUri,
			String baselineUrl) throws Exception {
		RRCRestClient restClient = new RRCRestClient();
		RRCRestClient.RestResponse restResponse = null;

		String commentsRestServiceURL;
		List<CommentEntry> commentEntries;

		Map<String, String[]> queryParams = new HashMap<String, String[]>();
		queryParams.put("resourceURI", new String[] { resourceUri });

		if (baselineUrl != null) {
			queryParams.put("inBaseline", new String[] { baselineUrl });
		}

		commentsRestServiceURL = repository.getCommentsUrl()
				+ RRCRestClientUtil.buildUrlQueryParameters(queryParams);
		restResponse = restClient.performGet(repository,
				commentsRestServiceURL, null);
		// Only a 200 is deserialized; any other status is logged and null is returned, not an
		// empty list.
		if (restResponse.getResponseCode() == 200) {
			InputStream inputStream = restResponse.getStream();
			commentEntries = RecentFeedsUtil
					.deserializeCommentEntries(inputStream);

		} else {

			Activator.LOGGER.log(Level.SEVERE,
					"Could not get the comment: "
							+ restResponse.getResponseCode() + "");
			Activator.LOGGER.log(Level.SEVERE,
					"Response messgae is: " + restResponse.getStatusText()
							+ "");
			Activator.LOGGER.log(Level.SEVERE,
					"Headers are: " + restResponse.getResponseHeaders()
							+ "");
			return null;
		}
		return commentEntries;

	}

	public static List<String> getAllComments() throws Exception {

		List<String> commentEntries = null;
		RRCRestClient restClient = new RRCRestClient();
		RRCRestClient.RestResponse restResponse;
		String commentsRestServiceURL = repository.getCommentsUrl();
		restResponse = restClient.performGet(repository,
				commentsRestServiceURL, null);

		// Read response data.
		InputStream inputStream = restResponse.getStream();

		try {

			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setValidating(false);
			// Namespace awareness is off here, so the handler matches on the qualified name,
			// unlike the comment number handler.
			factory.setNamespaceAware(false);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			SAXParser parser = factory.newSAXParser();
			SAXAllCommentsQueryHandler handler = new SAXAllCommentsQueryHandler();
			parser.parse(inputStream, handler);
			commentEntries = handler.getAllCommentsUris();

		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return commentEntries;
	}

	/**
	 * SAX handler class
	 */
	public static class SAXAllCommentsQueryHandler extends DefaultHandler {

		List<String> AllComments = new ArrayList<String>();
		String commenturl = null;
		boolean uriString;

		/**
		 * Constructor
		 */
		public SAXAllCommentsQueryHandler() {
			AllComments = new ArrayList<String>();

		}

		/**
		 * XML start element event handler. This method is called by SAX2 parser
		 * when the beginning of an XML element is found.
		 */

		@Override
		public void startElement(String uri, String localName, String name,
				Attributes attributes) throws SAXException {

			// The flag stays true only until the next start tag, so text after a nested element
			// inside "uri" is ignored.
			if ("uri".equals(name)) {
				uriString = true;

			} else {
				uriString = false;

			}
			// Reset on every start tag so text from an earlier element is never added.
			commenturl = "";
		}

		/**
		 * XML end element event handler. This method is called by SAX2 parser
		 * when the end of an XML element is found.
		 * 
		 * @param uri
		 *            namespace for the element
		 * @param localName
		 *            name of the element
		 * @param name
		 *            the name of the element after prefix mapping is applied.
		 */
		@Override
		public void endElement(String uri, String localName, String name) {

			if ("uri".equals(name)) {
				// Keeps only URIs that contain "comments" after their first character; a value
				// starting with it is dropped.
				if (commenturl.indexOf("comments") > 0) {
					AllComments.add(commenturl);
				}
			}

		}

		/**
		 * XML character event handler. This method is called by SAX2 parser
		 * when the parser detects character data within an XML element. The
		 * data is kept as the current comment url while inside a uri element.
		 * 
		 * @param ch
		 *            array of characters
		 * @param start
		 *            start index in the array
		 * @param length
		 *            number of characters
		 */
		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {

			if (uriString) {

				// Each characters call overwrites the value, so text delivered in several chunks
				// keeps only the last chunk.
				commenturl = new String(ch, start, length);
			}
		}

		public List<String> getAllCommentsUris() {
			return AllComments;
		}
	}

	/**
	 * SAX handler class
	 */
	public static class SAXCommentNumberHandler extends DefaultHandler {

		private int commentNumber = 0;

		public int getCommentNumber() {
			return commentNumber;
		}

		private String commentNumberChars = "";

		/**
		 * XML start element event handler. This method is called by SAX2 parser
		 * when the beginning of an XML element is found.
		 */
		@Override
		public void startElement(String uri, String localName, String name,
				Attributes attributes) throws SAXException {
		}

		/**
		 * XML end element event handler. This method is called by SAX2 parser
		 * when the end of an XML element is found.
		 * 
		 * @param uri
		 *            namespace for the element
		 * @param localName
		 *            name of the element
		 * @param name
		 *            the name of the element after prefix mapping is applied.
		 */
		@Override
		public void endElement(String uri, String localName, String name) {

			// Matches on localName, which needs the namespace-aware parser used in createComment.
			if ("commentNumber".equals(localName)) {
				try {
					// Text that is not a number is printed and skipped, leaving commentNumber at
					// its last value, which starts at 0.
					commentNumber = Integer.parseInt(commentNumberChars);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}

		}

		/**
		 * XML character event handler. This method is called by SAX2 parser
		 * when the parser detects character data within an XML element. The
		 * data is kept for reading the comment number.
		 * 
		 * @param ch
		 *            array of characters
		 * @param start
		 *            start index in the array
		 * @param length
		 *            number of characters
		 */
		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			// Overwritten by every text event in the document, so only the text right before the
			// closing commentNumber tag is parsed.
			commentNumberChars = new String(ch, start, length);
		}
	}

}
