/*
 * Batches comment changes into a per-project recent-comments XML feed on a timer. Callers queue
 * CommentRecentFeedItem objects on the single INSTANCE through addCommentRecentFeedItem, which
 * starts a repeating Timer on first use. Each run drains the queue, loads or creates one feed
 * Document per project, adds or removes comment entries, trims each feed to maxLimit entries, then
 * writes existing feeds back with PUT and new ones with POST. The queue method and run are both
 * synchronized on the instance, so items queued during a run wait for the next interval, and items
 * that throw are put back on the queue.
 */
package com.ibm.rdm.fronting.server.services.recentfeeds.internal;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.common.util.TransformerFactoryUtil;
import com.ibm.rdm.fronting.server.common.util.XPathParser;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IPreAuthorizedHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.ProjectAreaUtil;
import com.ibm.rdm.fronting.server.util.RelativeUriHelper;
import com.ibm.team.jfs.app.http.util.HttpConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Runs as a TimerTask: the Timer's background thread calls run at each interval, while callers on
 * other threads add items.
 */
public class CommentsRecentFeedsWorker extends TimerTask {
	/**
	 * The only instance, because the constructor is private; the queue and the timer schedule both
	 * belong to it.
	 */
	public static final CommentsRecentFeedsWorker INSTANCE = new CommentsRecentFeedsWorker();

	/**
	 * Shared between callers and the timer thread, and touched only inside the synchronized
	 * methods of this instance.
	 */
	private Queue<CommentRecentFeedItem> commentRecentFeedItemQueue = new LinkedList<CommentRecentFeedItem>();
	/**
	 * Set once the task is scheduled and never cleared, because a TimerTask can be scheduled only
	 * once; later adds just enqueue.
	 */
	private boolean sheduled = false;
	private Timer timer = new Timer();
	/**
	 * Content type sent with every PUT or POST of a feed.
	 */
	public static final String RECENTCOMMENTSFEED_CONTENT_TYPE = "application/x-com.ibm.rdm.recentfeeds.recentcommentsfeed+xml";
	/**
	 * Name under which each project's feed resource is looked up and created.
	 */
	public static final String COMMENTS_RESOURCE_NAME = "Recent Comments";
	public static final String COMMENTS_RESOURCE_DESC = "This resource saves all rhe recent comments.";
	private static Log logger = LogFactory
			.getLog(CommentsRecentFeedsWorker.class);
	/**
	 * Matched literally against the comment body, so a tag with other spacing, quotes or extra
	 * attributes is not found.
	 */
	private static final String commentWithNameSpace = "<comment xmlns=\"http://com.ibm.rdm.comments\">";
	
	/**
	 * Each saved feed keeps at most this many entries, the newest ones.
	 */
	private final int maxLimit =150;
	private CommentsRecentFeedsWorker() {
	};

	/*
	 * Add the CommentRecentFeedItem to the queue which will get picked up on
	 * the nearest scheduled interval
	 */
	public synchronized void addCommentRecentFeedItem(
			CommentRecentFeedItem recentFeedItem) {
		// The first add schedules INSTANCE with the same value as delay and period, so the first
		// run comes one interval after the first item and runs then repeat every interval even
		// while the queue is empty.
		commentRecentFeedItemQueue.add(recentFeedItem);
		logger.debug("Adding the comment feed item to the queue"
				+ recentFeedItem.getFeedItemURL());
		
		if (!sheduled) {
			timer.schedule(INSTANCE,
					FeedsConstants.RECENT_COMMENTS_FEEDS_INTERVAL,
					FeedsConstants.RECENT_COMMENTS_FEEDS_INTERVAL);
			sheduled = true;
		}
		
		
	}

	/**
	 * Holds the instance lock for the whole run, including all HTTP calls, so
	 * addCommentRecentFeedItem blocks until the run ends.
	 */
	public synchronized void run() {
		// Key and value are both the comment URL; it records which comments were already added in
		// this run.
		HashMap<String, String> processedCommentWorkItems = new HashMap<String, String>();
		HashMap<String, Document> existingProjectFeedDocs = new HashMap<String, Document>();
		HashMap<String, Document> newProjectFeedDocs = new HashMap<String, Document>();

		Document recentFeedDoc = null;
		CommentRecentFeedItem commentRecentItem = commentRecentFeedItemQueue
				.peek();
		// An empty queue means nothing to save, so no context is built and no HTTP calls are made.
		if (commentRecentItem == null) {
			return;
		}
		// Every item polled in this run, put back on the queue if the run fails as a whole.
		ArrayList<CommentRecentFeedItem> drainedItems = new ArrayList<CommentRecentFeedItem>();
		try {

			// The request and response built here are wrapped in the execution context that every
			// JFS call in this run uses; the request is a POST to the configured JFS server URL.
			HttpResponse response = new BasicHttpResponse(new BasicStatusLine(
					new ProtocolVersion("https", 1, 1),
					200, "OK"));
			HttpRequest request = new BasicHttpRequest(
					HttpConstants.HttpMethod.POST.toString(), Config
							.getInstance().getJFSServerURL());
			// Headers come from the first queued item only and apply to the whole batch, including
			// items queued by other callers.
			if (commentRecentItem.getAdditionalHeaders() != null) {
				for (String key : commentRecentItem.getAdditionalHeaders()
						.keySet()) {
					Header header = new BasicHeader(key, commentRecentItem
							.getAdditionalHeaders().get(key));
					request.setHeader(header);
				}
			}

			IInternalHttpServiceExecutionContext context = new InternalHttpExecutionContext(
					Activator.getInstance(), request, response, true);

			ArrayList<CommentRecentFeedItem> failedItems = new ArrayList<CommentRecentFeedItem>();
			// poll removes each item before it is handled, so a failure must add it back through
			// failedItems or drainedItems.
			while ((commentRecentItem = commentRecentFeedItemQueue.poll()) != null) {
				drainedItems.add(commentRecentItem);
				try {
					String projectUrl = commentRecentItem.getProjectURL();
					// A missing project URL is resolved from the comment; if that also fails, the
					// item is dropped without being retried.
					if (projectUrl == null) {
						logger
								.debug("Project URL was not passed in, try to get the project URL for the resource: "
										+ commentRecentItem.getFeedItemURL());
						projectUrl = ProjectAreaUtil.getProjectForResource(
								commentRecentItem.getFeedItemURL(), context);
						if (projectUrl == null) {
							logger
									.debug("Could not get the project URL for the resource, so skipping this comment and will not be processed into recent comments feed: "
											+ commentRecentItem.getFeedItemURL());
							continue;
						}
					}

					// Gives the cached or fetched feed for the project, or null when the project
					// has no feed yet.
					recentFeedDoc = getRecentFeedDoc(existingProjectFeedDocs,
							newProjectFeedDocs, projectUrl, COMMENTS_RESOURCE_NAME, context);

					// With no feed yet, a new one is built that already contains this comment, so
					// the URL is marked processed and the add branch below skips it; the doc is
					// saved later with POST.
					if (recentFeedDoc == null) {
						recentFeedDoc = generateRecentCommentsFeedDoc(
								commentRecentItem, context);
						processedCommentWorkItems.put(commentRecentItem.getFeedItemURL(), commentRecentItem.getFeedItemURL());
						newProjectFeedDocs.put(projectUrl, recentFeedDoc);
					}

					// An add of a URL already handled in this run is skipped, so a comment queued
					// twice is fetched once; a delete always takes the else branch.
					if ((commentRecentItem.isDeleteComment() == false)
							&& (processedCommentWorkItems.containsValue(commentRecentItem.getFeedItemURL()))) { // If
						// it is
						// not
						// a
						// removal
						// request
						// then check and see if we processed
						continue;
					} else {
						if (commentRecentItem.isDeleteComment()) {
							removeCommentFromRecentCommentsFeed(recentFeedDoc,
									commentRecentItem.getFeedItemURL());
						} else {
							// The comment is fetched from JFS again even when the feed already
							// lists it; addCommentToRecentCommentFeedXml then replaces the old
							// entry for the same URL.
							addCommentToRecentCommentFeedXml(recentFeedDoc,
									getCommentXML(recentFeedDoc,
											commentRecentItem, context),
									commentRecentItem);
							processedCommentWorkItems.put(commentRecentItem.getFeedItemURL(), commentRecentItem.getFeedItemURL());
						}
					}
					logger
							.debug("Recent comments feed completed processing the comment: "
									+ commentRecentItem.getFeedItemURL());
				} catch (Exception e) {
					logger
							.debug(
									"Exception occurred while processing the recent comment: "
											+ commentRecentItem.getFeedItemURL(),
									e);
					// Only this item fails; the loop continues, and the item is requeued after the
					// feeds are saved.
					failedItems.add(commentRecentItem);
				}

			}

			// save the feeds for this project
			saveRecentFeedDocs(existingProjectFeedDocs, true, context,
					COMMENTS_RESOURCE_NAME, COMMENTS_RESOURCE_DESC,
					RECENTCOMMENTSFEED_CONTENT_TYPE,maxLimit);

			// Existing feeds are written with PUT (true) and new ones with POST (false); a
			// project's feed sits in only one of the two maps, because getRecentFeedDoc checks
			// both before fetching.
			saveRecentFeedDocs(newProjectFeedDocs, false, context,
					COMMENTS_RESOURCE_NAME, COMMENTS_RESOURCE_DESC,
					RECENTCOMMENTSFEED_CONTENT_TYPE,maxLimit);

			//If there are anything in the failed items, then add back to the 
			//queue to be processed again
			if(failedItems != null && ! failedItems.isEmpty()){
				// Requeued items wait for the next timer tick, since this run has already emptied
				// the queue.
				commentRecentFeedItemQueue.addAll(failedItems);				
			}
			return;
		} catch (Exception ex) {
			System.out
					.println("Exception occurred while running the CommentsRecenetFeedWorker "
							+ ex);
			ex.printStackTrace();
			// An error outside the per-item handler, such as a failed save, requeues every item
			// drained so far, including items whose feed was already saved.
			commentRecentFeedItemQueue.addAll(drainedItems);
		}

	}

	/**
	 * @param existingProjectFeedDocs
	 * @param newProjectFeedDocs
	 * @param projectUrl
	 * @param resourceName
	 * @param context
	 * @return
	 * @throws Exception
	 */
	protected Document getRecentFeedDoc(
			HashMap<String, Document> existingProjectFeedDocs,
			HashMap<String, Document> newProjectFeedDocs, String projectUrl,  
			String resourceName, IInternalHttpServiceExecutionContext context)
			throws Exception {
		// Per-run cache: a project's feed is fetched from JFS at most once per run, whichever map
		// holds it.
		Document recentFeedDoc = existingProjectFeedDocs.get(projectUrl);
		if (recentFeedDoc == null) {
			recentFeedDoc = newProjectFeedDocs.get(projectUrl);
		}
		if (recentFeedDoc != null) {
			return recentFeedDoc;
		}

		// lets get the recent feeds document and see if its there.

		HttpResponse jfsResp = RecentFeedsServiceWrapper
				.doGetRecentFeedsResource(context, resourceName, projectUrl);
		try {
		// A null response, 404 or 410 all mean there is no feed yet. Any other error status fails
		// the item, and any other status is treated as a feed and its body is parsed.
		boolean bRecentArtifactsFeedExits = RecentFeedsServiceWrapper
				.recentFeedsResourceExists(jfsResp);

		// Only a feed that exists is parsed and cached in existingProjectFeedDocs; otherwise null
		// is returned and nothing is cached, leaving the caller to create it.
		if (bRecentArtifactsFeedExits) {
			InputStream inputStream = jfsResp.getEntity().getContent();
			byte[] recentArtifactsFeedBytes = StreamUtil.toBytes(inputStream);
			recentFeedDoc = parseDoc(recentArtifactsFeedBytes);
			existingProjectFeedDocs.put(projectUrl, recentFeedDoc);
		}
		} finally {
			// The response is finalized whether or not parsing succeeded; a parse error still
			// propagates and fails the item.
			if (jfsResp != null) {
				context.getService(IPreAuthorizedHttpClientWrapperService.class)
						.finalizeResponse(jfsResp);
			}
		}
		return recentFeedDoc;
	}

	/**
	 * Note: This method will always return data, because when its used that
	 * meansit could not find any feed that it have to create for the first time
	 * 
	 * @param commentRecentFeedItem
	 * @param context
	 * @return
	 * @throws Exception
	 */
	protected Document generateRecentCommentsFeedDoc(
			CommentRecentFeedItem commentRecentFeedItem,
			IInternalHttpServiceExecutionContext context) throws Exception {
		// Builds a recentCommentsFeed root with the comment's entry as its only child.
		Document recentFeedDoc = DocumentBuilderFactory.newInstance()
				.newDocumentBuilder().newDocument();

		Element recentCommentsFeedElement = recentFeedDoc
				.createElement("recentCommentsFeed");
		recentFeedDoc.appendChild(recentCommentsFeedElement);

		Node commentToAdd = getCommentXML(recentFeedDoc, commentRecentFeedItem,
				context);
		// A comment that is already gone (410) yields an empty feed root, which run still stores
		// and saves with POST.
		if (commentToAdd != null) {
			recentCommentsFeedElement.appendChild(commentToAdd);
		} else {
			logger
					.debug("Comment element is nothing, could be its deleted before got added to the feed: "
							+ commentRecentFeedItem.getFeedItemURL());

		}
		
		return recentFeedDoc;
	}

	/**
	 * Parses the whole byte array into a DOM; malformed XML or any DOCTYPE makes the parser throw,
	 * which fails the current item.
	 */
	protected Document parseDoc(byte[] feedXMLBytes) throws Exception {
		ByteArrayInputStream parseIS = new ByteArrayInputStream(feedXMLBytes);
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		// no DOCTYPE, so no external entities get resolved
		documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return documentBuilderFactory
				.newDocumentBuilder().parse(parseIS);
	}

	/*
	 * Get the comment content from the JFS, and use that to build the XML
	 * document suitable for the recent feeds.
	 */
	private Node getCommentXML(Document recentFeedDoc,
			CommentRecentFeedItem commentRecentFeedItem,
			IInternalHttpServiceExecutionContext context) throws Exception {
		// A 410 status means the comment was deleted; the null returned tells both callers to add
		// nothing.
		HttpResponse jfsResponse = RecentFeedsServiceWrapper.getComment(
				context, commentRecentFeedItem.getFeedItemURL());
		if (jfsResponse.getStatusLine().getStatusCode() == 410) {
			logger
					.debug("jfsResponse.getStatusLine().getStatusCode() ==HttpURLConnection.HTTP_GONE is true, meand the comment is gone: "
							+ commentRecentFeedItem.getFeedItemURL());
			context.getService(IPreAuthorizedHttpClientWrapperService.class)
					.finalizeResponse(jfsResponse);
			return null;
		}
		InputStream input = jfsResponse.getEntity().getContent();
		StringBuffer commentContent = new StringBuffer(StreamUtil
				.inputStreamToString(input));
		String lastModifiedDate_XSD = null;
		String author = "";

		// The updated value comes from this header; when it is absent, updated stays null.
		Header lastModifiedHeader = jfsResponse
				.getFirstHeader("X-Last-Modified-XSD");

		if (lastModifiedHeader != null) {
			lastModifiedDate_XSD = lastModifiedHeader.getValue();

		}

		Map<String, DescribeResult> commentDescribes = new HashMap<String, DescribeResult>();
		// need to get the author
		try {
			// The author lookup is best effort: a failed describe or a missing creator leaves the
			// author empty instead of failing the item.
			logger.debug("Getting the multi describe for comments");
			List<String> resourceURIs = new ArrayList<String>();
			resourceURIs.add(commentRecentFeedItem.getFeedItemURL());
			commentDescribes = QueryServiceUtil.describe(resourceURIs, context);
			DescribeResult describeResult = commentDescribes
					.get(commentRecentFeedItem.getFeedItemURL());
			if (describeResult != null) {
				DescribeEntry firstDescribeEntry = describeResult
						.getFirstDescribeEntry("creator");
				if (firstDescribeEntry != null)
					author = firstDescribeEntry.getValue();

			}

		} catch (Exception e) {
			author = "";
			logger
					.debug(
							"Exception occurred while getting the author for the comment",
							e);
		}

		// The comment response is finalized only after the describe call, so it stays open while
		// the describe runs.
		if (jfsResponse != null) {
			context.getService(IPreAuthorizedHttpClientWrapperService.class)
					.finalizeResponse(jfsResponse);
		}

		String updated = "";
		/*
		 * using the X-Last-Modified-XSD Header for updated value, Since the
		 * same variableis used for ordering of the recent feeds, we use the
		 * same value to show up in the UI as well
		 */
		updated = lastModifiedDate_XSD;

		// Builds metadata for the entry: updated, author name and a self link; author and link are
		// made relative to the recent feeds URL, and this href is what
		// removeCommentFromRecentCommentsFeed later matches.
		String commentMetaData = "<updated>"
				+ RecentFeedsServiceWrapper.escapeStringForXML(updated)
				+ "</updated>\r\n";

		commentMetaData += "<author>\r\n"
				+ "<name>"
				+ RecentFeedsServiceWrapper
						.escapeStringForXML(RelativeUriUtil.getRelativeUri(
								author, RelativeUriHelper.getRecentFeedsUrl()))
				+ "</name>\r\n" + "</author>";

		commentMetaData += "<link href=\""
				+ RecentFeedsServiceWrapper.escapeStringForXML(RelativeUriUtil
						.getRelativeUri(commentRecentFeedItem.getFeedItemURL(),
								RelativeUriHelper.getRecentFeedsUrl()))
				+ "\" rel=\"self\" type=\"application/atom+xml;type=entry\"/>";

		// This uses the namespace.
		int indexOfCommentNameSpace = commentContent
				.indexOf(commentWithNameSpace);
		// replace the <comment xmlns="http://com.ibm.rdm.comments"> with
		// <comment>
		commentContent.replace(indexOfCommentNameSpace,
				indexOfCommentNameSpace + commentWithNameSpace.length(),
				"<comment>");
		// lets append the commentMetaData as a child element of <entry>
		int lastIndexOfCommentEntry = commentContent.lastIndexOf("</entry>");
		// Inserting before the last </entry> makes the metadata the final children of the entry;
		// the body must contain both that tag and commentWithNameSpace, otherwise indexOf returns
		// -1 and replace or insert throws StringIndexOutOfBoundsException, failing the item.
		commentContent.insert(lastIndexOfCommentEntry, commentMetaData);

		// Re-parses the edited text into a DOM so its root can be moved into the feed.
		Document commentDoc = parseDoc(commentContent.toString().getBytes(
				"UTF-8"));
		Element commentRoot = commentDoc.getDocumentElement();
		// importNode copies the entry into the feed document, since a DOM node owned by commentDoc
		// cannot be inserted into recentFeedDoc directly.
		return recentFeedDoc.importNode(commentRoot, true);

	}

	/**
	 * @param commentURL
	 * @param context
	 * @return
	 */
	protected String getDescribe(String commentURL,
			IInternalHttpServiceExecutionContext context) throws Exception {
		// Builds a SPARQL DESCRIBE query for one resource, e.g. DESCRIBE <a/b> followed by a
		// newline, inserting the URL as is.
		String describeSparql = "DESCRIBE <" + commentURL + ">" + "\n";

		IPreAuthorizedHttpClientWrapperService httpClientUtil = context
				.getService(IPreAuthorizedHttpClientWrapperService.class);

		HttpResponse jfsResponse = null;
		try {

			// Sends the query to the JFS query URL with the context's request and returns the body
			// as a string; the finally block finalizes the response even when reading fails.
			jfsResponse = httpClientUtil.query(Config.getInstance()
					.getJFSQueryUrl(), describeSparql, context.getRequest());

			InputStream input = jfsResponse.getEntity().getContent();
			return StreamUtil.inputStreamToString(input);
		} finally {
			if (jfsResponse != null) {
				httpClientUtil.finalizeResponse(jfsResponse);
			}
		}

	}

	/**
	 * @param recentFeedDoc
	 * @param commentXML
	 */
	protected void addCommentToRecentCommentFeedXml(Document recentFeedDoc,
			Node commentXML, CommentRecentFeedItem commentRecentItem) {

		// Null means the comment is gone, so the feed is left unchanged.
		if (commentXML == null){
			return;
		}
		// Removing any old entry for this URL first keeps one entry per comment, so an updated
		// comment moves to the top.
		removeCommentFromRecentCommentsFeed(recentFeedDoc, commentRecentItem.getFeedItemURL());

		try {
			Node recentFeedsElem = recentFeedDoc.getDocumentElement();
			// Inserting before the first child puts the newest comment first, which is why
			// enforceTheMaximumNumber trims from the end.
			Node entry = recentFeedsElem.getFirstChild();
			if (entry != null) {
				recentFeedsElem.insertBefore(commentXML, entry);
			} else {				
				logger.debug("No elements in the doc, insert it at the end");
				recentFeedsElem.appendChild(commentXML);
			}

		} catch (Exception e1) {
			logger.debug(
					"Exception occurred while adding the entries to the recent feeds",
					e1);
		}

	}



	/**
	 * @param recentFeedDoc
	 * @param commentURL
	 */
	protected void removeCommentFromRecentCommentsFeed(Document recentFeedDoc,
			String commentURL) {
		try {
			// Finds entries by their self link href, built the same relative way as in
			// getCommentXML.
			NodeList entries = XPathParser
					.findNodes(
							"/recentCommentsFeed/entry/link[@href=\""
									+ RelativeUriUtil
											.getRelativeUri(
													commentURL,
													RelativeUriHelper
															.getRecentFeedsUrl())
									+ "\"]", recentFeedDoc);

			if (entries == null || entries.getLength() == 0) {
				return;
			}

			logger.debug("entries that need to be removed are"
					+ entries.getLength());
			// Only the first match is removed, and its entry must be a direct child of the root;
			// errors are logged and swallowed, so a failed removal never fails the item.
			recentFeedDoc.getDocumentElement().removeChild(
					entries.item(0).getParentNode());

		} catch (Exception e1) {
			logger.debug(
					"Exception occurred while removing the entries from the recent feeds",
					e1);

		}

	}

	/**
	 * @param projectFeedDocs
	 * @param bRecentArtifactsFeedExits
	 * @param context
	 * @param resourceName
	 * @param resourceDesc
	 * @param contentType
	 * @throws Exception
	 */
	protected void saveRecentFeedDocs(
			HashMap<String, Document> projectFeedDocs,
			boolean bRecentArtifactsFeedExits,
			IInternalHttpServiceExecutionContext context, String resourceName,
			String resourceDesc, String contentType, int maxEntries) throws Exception {
		// Each project's feed is trimmed, serialized and sent on its own; an exception from doPost
		// or doPut stops the loop and reaches run's outer catch.
		for (String projectUrl : projectFeedDocs.keySet()) {
			Document recentFeedDoc = projectFeedDocs.get(projectUrl);
			
			try {
				// A failure to trim is logged, and the untrimmed feed is still saved.
				enforceTheMaximumNumber(recentFeedDoc, maxEntries);
			}
			catch (Exception ex) {
				logger.debug("Exception occurred while enforcing the limit", ex);
			} 
						
			ByteArrayOutputStream xmlOutPut = new ByteArrayOutputStream();
			Result result = new StreamResult(xmlOutPut);
			Transformer xformer = null;
			try {
				// Serializes the root node; the transformer is checked out from
				// TransformerFactoryUtil and checked back in, in finally, even if transform
				// throws.
				Source source = new DOMSource(recentFeedDoc.getFirstChild());
				xformer = TransformerFactoryUtil.getInstance()
						.checkoutTransformer();
				xformer.transform(source, result);

			} catch (TransformerConfigurationException e) {
				e.printStackTrace();
			} catch (TransformerException e) {
				e.printStackTrace();
			} finally {
				TransformerFactoryUtil.getInstance().checkinTransformer(xformer);
			}

			logger.debug("Trying to PUT the XML of feed");
			// Logs the whole feed XML at info level on every save.
			logger.info(xmlOutPut.toString("UTF-8"));
			byte[] recentFeedsContent = xmlOutPut.toByteArray();

			if (!bRecentArtifactsFeedExits) {	// Resource does not exist, POST requests are coming in
				RecentFeedsServiceWrapper.doPost(context, resourceName,
						resourceDesc, projectUrl, recentFeedsContent,
						contentType, recentFeedsContent.length);
			} else { // Resource is present, PUT requests are coming in.
			
				RecentFeedsServiceWrapper.doPut(context, resourceName,
						projectUrl, recentFeedsContent, contentType,
						recentFeedsContent.length);
			}
		}
	}

	/*
	 * This method will enforce a maximum count of items for the recent feeds
	 * domain items
	 */

	protected void enforceTheMaximumNumber(Document recentFeedDoc,
			int maxEntries) throws Exception {
		// Counts the entries under the root; the first maxEntries are kept because new comments
		// are inserted at the front.
		NodeList entries =   XPathParser.findNodes("/recentCommentsFeed/entry", recentFeedDoc);
		int numEntries = entries.getLength();
		Node rootElement=recentFeedDoc.getFirstChild();
		if (entries != null && numEntries > maxEntries) {
		
			logger
					.debug("reached the maximum limit removing the entries: current entries and the limit are"
							+ numEntries + "and" + maxEntries);
			// Removes from index maxEntries up to the original count, e.g. 152 entries with a
			// limit of 150 removes items 150 and 151, the two oldest.
			for (int entryIndex = maxEntries; entryIndex < numEntries; entryIndex++) {
				rootElement.removeChild(entries.item(entryIndex));
			}
		}
	}
}
