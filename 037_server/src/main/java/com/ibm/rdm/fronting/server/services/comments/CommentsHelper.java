/*
 * Builds and edits the per-resource comment feed as an RDF/XML string, gathers every comment of a
 * resource into one XML document, and emails the people a comment is directed to. The feed is
 * created by generateCommentFeedRDF and then changed only by text insertion and replacement in
 * addcommentsToCommentFeedRDF and removeCommentFromCommentFeedRDF, so those edits depend on the
 * exact fragments the constants below produce. getCommentsForResource reads that feed from backend
 * storage, parses the comment entries, describes and batch-fetches each comment, and stitches them
 * into one document that it caches per feed unless a baseline is requested. sendMailNotification
 * reads a posted comment, resolves its recipients and artifact details, and sends an HTML message.
 */
package com.ibm.rdm.fronting.server.services.comments;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.cache.aggregate.AggregateCacheEntry;
import com.ibm.rdm.fronting.server.cache.aggregate.AggregateCacheType;
import com.ibm.rdm.fronting.server.cache.aggregate.IAggregateCacheEntry;
import com.ibm.rdm.fronting.server.cache.aggregate.IAggregateCacheService;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.comment.Comment;
import com.ibm.rdm.fronting.server.common.comment.CommentEntry;
import com.ibm.rdm.fronting.server.common.jena.core.RRMReviews;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.common.recentartifact.RecentFeedsUtil;
import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalExecutionService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.internal.request.BatchRequestCommand;
import com.ibm.rdm.fronting.server.core.internal.request.IBatchableCommand;
import com.ibm.rdm.fronting.server.core.internal.request.RRSGetRequest;
import com.ibm.rdm.fronting.server.core.request.async.ICommandRunnerService;
import com.ibm.rdm.fronting.server.core.request.xhtml.internal.XhtmlLinkFilter;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.ServiceBase;
import com.ibm.rdm.fronting.server.services.comments.internal.CommentsURLTransformer;
import com.ibm.rdm.fronting.server.services.mail.internal.ISendMailService;
import com.ibm.rdm.fronting.server.services.mail.internal.MailServiceUtil;
import com.ibm.rdm.fronting.server.services.process.internal.IMemberService;
import com.ibm.rdm.fronting.server.services.process.internal.Member;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.reviews.internal.ReviewServiceInternal;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.rdm.fronting.server.util.RelativeUriHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.eclipse.osgi.util.NLS;

/**
 * The class has no instance fields, only a static logger and string constants; every method works
 * from its arguments, the static configuration and services taken from the execution context, so
 * an instance carries nothing between calls.
 */
public class CommentsHelper implements ICommentsHelper {

	private final static Log logger = LogFactory.getLog(CommentsHelper.class);

	/**
	 * These fragments are concatenated to write the feed, and the same strings are searched for to
	 * edit it later, so changing any of them stops existing feeds from being found and updated.
	 */
	public static final String RDF_BEGIN = "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:commentsfeed=\"http://com.ibm.rdm/commentsfeed#\">\n";
	public final static String RDF_END = "</rdf:RDF>\n";
	public final static String RDF_DESC = "<rdf:Description rdf:about=\"";
	public final static String RDF_DESC_END = "</rdf:Description>\n";
	public final static String RDF_FEED_FOR = "<commentsfeed:feedfor rdf:resource=\"";
	public final static String COMMENTS_FEED_BEGIN = "<commentsfeed:commentfor rdf:resource=\"";
	public final static String COMMENTS_FEED_END = "\"/>\n";

	/**
	 * Wraps the sequence number given to one comment entry in the feed.
	 */
	public final static String COMMENTS_NUMBER_BEGIN = "<commentsfeed:commentNumber>";
	public final static String COMMENTS_NUMBER_END = "</commentsfeed:commentNumber>";

	/**
	 * Wraps the highest comment number handed out so far; it only grows, so a number freed by a
	 * deleted comment is never reused.
	 */
	public final static String COMMENTS_COUNTER_BEGIN = "<commentsfeed:commentCounter>";
	public final static String COMMENTS_COUNTER_END = "</commentsfeed:commentCounter>";

	/**
	 * Wraps the number of comments currently in the feed; unlike the counter it goes down when a
	 * comment is removed.
	 */
	public final static String COMMENTS_COUNT = "<commentsfeed:commentsCount>";
	public final static String COMMENTS_COUNT_END = "</commentsfeed:commentsCount>";
	
	/**
	 * Query parameter read from a review's artifact URI and copied onto the web link in
	 * notification mails.
	 */
	public final static String RESOURCE_URI_REVISION_PARAM = "revision";

	/**
	 * Streams the comment XML through CommentsURLTransformer with the absolute link style and
	 * returns the result as a new in-memory stream; commentUrl is passed to the transform together
	 * with the content.
	 */
	public static InputStream processCommentResourceForURLRelativisation(InputStream content, String commentUrl) throws Exception {
		// Run the comments through a transform to relativise the response
		CommentsURLTransformer commentsUrlTransform = new CommentsURLTransformer();

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// The writer encodes the transformed output as UTF-8 into the byte buffer, which is then
		// wrapped as an input stream for the caller.
		OutputStreamWriter osw = new OutputStreamWriter(bos, CharSet.Utf8.getJavaCanonicalForm());
		commentsUrlTransform.transform(content, commentUrl, XhtmlLinkFilter.LinkStyle.absolute, new StreamResult(osw));
		return new ByteArrayInputStream(bos.toByteArray());
	}
	

	/**
	 * Creates the feed for a resource's first comment: a feed description holding the resource
	 * link and a counter of 1, one comment entry numbered 1 that points back to the resource, and
	 * a description holding a count of 1.
	 */
	public String generateCommentFeedRDF(String resourceUrl, String commentURL) {
		StringBuffer commentdFeedRDF = null;

		commentdFeedRDF = new StringBuffer("<?xml version=\"1.0\"?>");
		commentdFeedRDF.append(RDF_BEGIN);

		// Comment feed for resource
		// feed start
		commentdFeedRDF.append(RDF_DESC);
		// The first description is written with an empty rdf:about, which RDF/XML resolves against
		// the document's own base URI.
		commentdFeedRDF.append("\">\n");

		// link to the resource
		commentdFeedRDF.append("<commentsfeed:feedfor rdf:resource=\"");
		// Stored URIs are made relative to the comments feed URL and XML-escaped; later lookups in
		// the add and remove methods rebuild them the same way so the text searches match.
		commentdFeedRDF.append(ServiceBase.escapeStringForXML(RelativeUriUtil.getRelativeUri(resourceUrl, RelativeUriHelper.getResourceCommentsFeedUrl())));
		commentdFeedRDF.append("\"/>");
			
			
		// create the counter
		commentdFeedRDF.append(COMMENTS_COUNTER_BEGIN);
		// Numbering starts at 1, so the counter here and the comment number below agree with the
		// single entry created.
		commentdFeedRDF.append(1);
		commentdFeedRDF.append(COMMENTS_COUNTER_END);

		// end of feed
		commentdFeedRDF.append(RDF_DESC_END);

		// comment feed for comment in the resource
		// start of comment
		commentdFeedRDF.append(RDF_DESC);
		// The comment's own description is keyed by its relative URL;
		// removeCommentFromCommentFeedRDF finds the entry by searching for exactly this opening
		// text.
		commentdFeedRDF.append(ServiceBase.escapeStringForXML(RelativeUriUtil.getRelativeUri(commentURL, RelativeUriHelper.getResourceCommentsFeedUrl())));
		commentdFeedRDF.append("\">\n");

		// link to the resource
		commentdFeedRDF.append(COMMENTS_FEED_BEGIN);
		commentdFeedRDF.append(ServiceBase.escapeStringForXML(RelativeUriUtil.getRelativeUri(resourceUrl, RelativeUriHelper.getResourceCommentsFeedUrl())));
		commentdFeedRDF.append(COMMENTS_FEED_END);
			
		// comment number
		commentdFeedRDF.append(COMMENTS_NUMBER_BEGIN);
		commentdFeedRDF.append(1);
		commentdFeedRDF.append(COMMENTS_NUMBER_END);

		// end of comment
		commentdFeedRDF.append(RDF_DESC_END);

		// count for the feed
		commentdFeedRDF.append(RDF_DESC);
		// The comment count is kept in a separate description keyed by the resource URL rather
		// than in the feed description above.
		commentdFeedRDF.append(ServiceBase.escapeStringForXML(RelativeUriUtil.getRelativeUri(resourceUrl, RelativeUriHelper.getResourceCommentsFeedUrl())));
		commentdFeedRDF.append("\">\n");

		commentdFeedRDF.append(COMMENTS_COUNT);
		commentdFeedRDF.append(1);
		commentdFeedRDF.append(COMMENTS_COUNT_END);

		commentdFeedRDF.append(RDF_DESC_END);

		commentdFeedRDF.append(RDF_END);

		return commentdFeedRDF.toString();
	}

	/**
	 * Appends a new comment entry before the closing rdf:RDF tag and bumps both the counter and
	 * the count by one. The caller must pass the values currently in the feed: with
	 * lastUsedCommentNumber 3 and commentsCount 2 the new entry is numbered 4, the counter text 3
	 * becomes 4 and the count text 2 becomes 3.
	 */
	public String addcommentsToCommentFeedRDF(String commentsFeed, String resourceUrl, String commentURL,
			int lastUsedCommentNumber, int commentsCount) {
		StringBuffer commentdFeedRDF = null;

		commentdFeedRDF = new StringBuffer(commentsFeed);
		// Only the first occurrence of the closing tag is used; the feed is expected to hold a
		// single rdf:RDF element.
		int indexOfEndOfRDF = commentdFeedRDF.indexOf(RDF_END);

		// A feed with no closing tag, or one where it sits at position 0, is rejected with
		// IllegalStateException rather than being returned unchanged.
		if (indexOfEndOfRDF > 0) {
			StringBuffer commentEntry = new StringBuffer();
			commentEntry.append(RDF_DESC);
			commentEntry.append(ServiceBase.escapeStringForXML(RelativeUriUtil.getRelativeUri(commentURL, RelativeUriHelper.getResourceCommentsFeedUrl())));
			commentEntry.append("\">");
			commentEntry.append(COMMENTS_FEED_BEGIN);
			commentEntry.append(ServiceBase.escapeStringForXML(RelativeUriUtil.getRelativeUri(resourceUrl, RelativeUriHelper.getResourceCommentsFeedUrl())));
			commentEntry.append(COMMENTS_FEED_END);
			commentEntry.append(COMMENTS_NUMBER_BEGIN);
			// The new entry takes the number after the last one used, so numbers stay unique even
			// after deletions lowered the count.
			commentEntry.append(lastUsedCommentNumber + 1);
			commentEntry.append(COMMENTS_NUMBER_END);
			commentEntry.append(RDF_DESC_END);

			// insert the comment
			commentdFeedRDF.insert(indexOfEndOfRDF, commentEntry);

			// The old values are matched as complete element text, so the counter and count passed
			// in must equal what the feed holds for the replacements to hit the right place.
			String sCurrentCounter = COMMENTS_COUNTER_BEGIN + lastUsedCommentNumber + COMMENTS_COUNTER_END;
			String sCommentsCount = COMMENTS_COUNT + commentsCount + COMMENTS_COUNT_END;

			int indexOfCounter = commentdFeedRDF.indexOf(sCurrentCounter);
			commentdFeedRDF.replace(indexOfCounter,
					indexOfCounter + sCurrentCounter.length(),					
					COMMENTS_COUNTER_BEGIN + (lastUsedCommentNumber + 1) + COMMENTS_COUNTER_END);

			// Each search runs on the buffer after the earlier edits, so offsets shifted by the
			// insertion and the counter change are already taken into account.
			int indexOfcommentsCount = commentdFeedRDF.indexOf(sCommentsCount);
			commentdFeedRDF.replace(indexOfcommentsCount,
					indexOfcommentsCount + sCommentsCount.length(),					
					COMMENTS_COUNT + (commentsCount + 1) + COMMENTS_COUNT_END);
		}
		else {
			throw new IllegalStateException("<" + RDF_END + "> not found in comment feed.");	
		}

		return commentdFeedRDF.toString();

	}

	/**
	 * Cuts the comment's description out of the feed and lowers the count from resCommentsCount to
	 * one less, for example 3 to 2; the counter is left alone so the removed number is not handed
	 * out again. Returns null if anything in the process throws.
	 */
	public String removeCommentFromCommentFeedRDF(String commentsFeed, String commentURL, int resCommentsCount) {
		StringBuffer updatedCommentsFeed = null;

		try {
			// The entry is located by its opening tag plus the relative, escaped comment URL, the
			// same text addcommentsToCommentFeedRDF and generateCommentFeedRDF write.
			int indexOfCommentURl = commentsFeed.indexOf(RDF_DESC + ServiceBase.escapeStringForXML(RelativeUriUtil.getRelativeUri(commentURL, RelativeUriHelper.getResourceCommentsFeedUrl())));

			// The end of the entry is the first closing description tag after its start, so only
			// that one description is cut out, including its closing tag.
			int indexOfEndCommentEntry = commentsFeed.indexOf(RDF_DESC_END, indexOfCommentURl);

			// When the entry is not found the feed is copied unchanged, but the count below is
			// still adjusted.
			if (indexOfCommentURl > 0 && indexOfEndCommentEntry > 0) {
				updatedCommentsFeed = new StringBuffer(commentsFeed.substring(0,
						indexOfCommentURl) + commentsFeed.substring(indexOfEndCommentEntry + RDF_DESC_END.length()));
			} else {
				updatedCommentsFeed = new StringBuffer(commentsFeed);
			}

			// The count is only lowered when the exact current value is found; otherwise the feed
			// keeps its old count.
			String sCommentsCount = COMMENTS_COUNT + resCommentsCount + COMMENTS_COUNT_END;

			int indexOfcommentsCount = updatedCommentsFeed.indexOf(sCommentsCount);
			if (indexOfcommentsCount > 0) {
				updatedCommentsFeed.replace(indexOfcommentsCount,
						indexOfcommentsCount + sCommentsCount.length(),
						COMMENTS_COUNT + (resCommentsCount - 1) + COMMENTS_COUNT_END);
			}
		} catch (Exception e) {
			// Any exception turns the whole result into null, so callers must treat null as a
			// failed update.
			updatedCommentsFeed = null;
		}

		return updatedCommentsFeed != null ? updatedCommentsFeed.toString() : null;
	}


	/* fetches all the comments for the resource */
	public String getCommentsForResource(String resourceUrl, IHttpClientWrapperService httpClient,IInternalHttpServiceExecutionContext context) throws Exception {

		// Returns an XML string whose root element is comments and which holds one comment body
		// per stored comment, each extended with its number and Atom-style metadata; on a failure
		// in fetching the comments it returns a localized error message instead.
		StringBuffer commentsXML = new StringBuffer();
		boolean baseLineRequest=false;
		HttpRequest incomingFrontServerRequest=context.getRequest();
		// See if the request is in context of a baseline comments and act accrodingly
		String inBaseline = RequestUtils.getFirstParameterValue(incomingFrontServerRequest, "inBaseline");
		String resourceCommentsFeed="";
		// A non-empty inBaseline parameter switches both the feed location and every comment
		// location to the revisions recorded in that baseline.
		if ((inBaseline != null) && (inBaseline.length() > 0)) {
			baseLineRequest=true;
			logger.debug("User requested a comment in a particular baseline");
			//get the comment url of the resource for the baseline
			
			String commentFeedURLForBasline=null;
			// The baseline lookup is done on the front-side feed URL built from the last path
			// segment of the resource URL.
			commentFeedURLForBasline=QueryServiceUtil.getResourceRevisionForBaseLine(getFrontSideLocationForCommentsFeed(resourceUrl), inBaseline, context);
			
			// No feed revision in the baseline means the resource had no comments then, so an
			// empty comments document is returned without contacting storage.
			if(commentFeedURLForBasline==null){
				logger.debug("Couldn't find the location of the comment specifc to baseline, which means there are no comments for this resource when the baseline created");
				commentsXML.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?> <comments>");
				commentsXML.append("</comments>");
				logger.debug("As there are no comments for the resource in a given baseline, returning the empty comments");
				return commentsXML.toString();
			}
			logger.debug("found the location of the comment specifc to baseline"+commentFeedURLForBasline);
			// The backend storage location is built from the last path segment of the revision URL
			// found for the baseline.
			resourceCommentsFeed=getLocationForCommentsFeed(commentFeedURLForBasline);
		}
		else{
			resourceCommentsFeed=getLocationForCommentsFeed(resourceUrl);
		}
		
		// cache lookup
		String commentsString = null;
		IAggregateCacheService cacheService = null; 
		// Baseline results are neither read from nor written to the cache; cacheService stays null
		// for them, which also blocks the cache update further down.
		if(!baseLineRequest) {
			// Only perform a cache lookup if we're *not* processing a baseline request
			try {
				cacheService = context.getService(IAggregateCacheService.class);
				// The cache is keyed by the backend feed location; a lookup failure is treated as
				// a cache miss.
				commentsString = (String) cacheService.getResourceContent(AggregateCacheType.RESOURCE_COMMENTS_CACHE_TYPE, resourceCommentsFeed , context);		
			} catch(Exception e) {
				commentsString = null;
				logger.debug("Exception occurred while getting the cached comments",e);
			}
		}

		// On a miss the document is rebuilt from storage; elements collects a URL and ETag pair
		// for the feed and for each comment, and those pairs are stored with the result for the
		// cache.
		if (commentsString == null) {
			
			// Stored elements for the aggregate cache content list
			List<IAggregateCacheEntry.AggregateElement> elements = new ArrayList<IAggregateCacheEntry.AggregateElement>();
			HttpResponse jfsResponse = httpClient.getResource(resourceCommentsFeed, incomingFrontServerRequest);
			
			int rc = jfsResponse.getStatusLine().getStatusCode();
			commentsXML.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?> <comments>");
			// A 404 or 410 for the feed means every comment was deleted; the result is just the
			// empty comments element, and because no element was recorded nothing is cached.
			if (rc == 410 || (rc == 404) ) {
				/*all comments for the resource have been deleted*/
				//return with only the root comments node
				httpClient.finalizeResponse(jfsResponse);
			}
			else{
				List<SAXCommentsFromCommentsFeedHandler.CommentFeedEntry> commentsFromFeed=null;
				try{
									
					//get the eTag for the comments feed and add it as a part of the eTag for the resource
					elements.add(new IAggregateCacheEntry.AggregateElement(getFrontSideLocationForCommentsFeed(resourceCommentsFeed), jfsResponse.getFirstHeader("ETag").getValue()));

					//build the comments from rdf
					//parse all comments from comment feed
					InputStream commentsFromCommentsFeedsStream = jfsResponse.getEntity().getContent();
					SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
					// The feed is parsed with a plain SAX parser without namespace handling, with
					// external entities turned off and secure processing on before any content is
					// read.
					saxParserFactory.setNamespaceAware(false);
					
					// Disable external entity parsing
					saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					saxParserFactory.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true);          

					SAXParser saxParser = saxParserFactory.newSAXParser();
					SAXCommentsFromCommentsFeedHandler commentsFromCommentsFeedHandler = new SAXCommentsFromCommentsFeedHandler();
					// The handler collects one entry per comment in the feed, each holding the
					// comment URL and its number.
					saxParser.parse(commentsFromCommentsFeedsStream, commentsFromCommentsFeedHandler);
					
					commentsFromFeed=commentsFromCommentsFeedHandler.getCommentsFromCommentsFeed();
				}
				catch(Exception e){
					logger.error(e);
					throw new RuntimeException(e);
				}	
				finally {
					// The feed response is released whether parsing succeeded or not; a parse
					// failure is rethrown as RuntimeException after this runs.
					if (jfsResponse != null)
						httpClient.finalizeResponse(jfsResponse);
				}
				//build Describe Map for all comments in bulk
				Map<String, DescribeResult> commentDescribes =new HashMap<String, DescribeResult>();
				try{
					logger.debug("Getting the multi describe for comments");
					List<String> resourceURIs=new ArrayList<String>();
					for (SAXCommentsFromCommentsFeedHandler.CommentFeedEntry resourceCommentFeed : commentsFromFeed) {
						// Feed entries hold relative URLs, so each is resolved against the
						// comments feed URL; the same absolute form is used later to look up
						// describe results and to record ETags.
						resourceURIs.add(RelativeUriUtil.resolveRelativeUri(RelativeUriHelper.getResourceCommentsFeedUrl(), resourceCommentFeed.getCommentUrl()));
					}
					// Describing all comments in one call gives each comment's creator; if this
					// fails the map stays empty and authors fall back to the response header.
					commentDescribes = QueryServiceUtil.describe(resourceURIs,context);
				}
				catch(Exception e){
					logger.debug("Exception occurred while getting the multi describe for comments",e);
					// A failed describe isn't necessarily a show stopper for getting a set of comments from so continue
				}
				try {
					// Maps each batched request back to its feed entry, because the batch returns
					// commands, not feed entries, and the comment number and URL are needed for
					// each response.
					Map<IBatchableCommand, SAXCommentsFromCommentsFeedHandler.CommentFeedEntry> commentCommandFeedMap =new HashMap<IBatchableCommand, SAXCommentsFromCommentsFeedHandler.CommentFeedEntry>();
					/* get the each comment by doing multi-get */
					BatchRequestCommand batchCmd=buildMultiGetCommand(context, commentsFromFeed, inBaseline, commentCommandFeedMap);

					ICommandRunnerService commandRunner = context.getService(ICommandRunnerService.class);
					// All comment fetches run as one batch; afterwards each command holds its own
					// response in its context.
					commandRunner.runCommand(batchCmd);
					List<IBatchableCommand> executedCommands=batchCmd.getCommands();
					for(IBatchableCommand getResourceCmd:executedCommands){
						jfsResponse = getResourceCmd.getContext().getResponse();
						// A comment can be deleted after the feed was read, so a 404 or 410 for a
						// single comment leaves it out instead of failing the whole request.
						rc = jfsResponse.getStatusLine().getStatusCode();
						/*the user might get 404 on the comment if someone else deleted it between the request going out to the server
						 * and we reading the comment (after all the fronting server requests from both the users will be collapsed)
						 * so, don't send anything to the client
						 * */
						if (rc != 410 && (rc != 404)) {
							//figure out the feedForRelativeURL for the comment
							SAXCommentsFromCommentsFeedHandler.CommentFeedEntry resourceCommentFeed = commentCommandFeedMap.get(getResourceCmd);
							// This absolute URL is the key into the describe map and the href of
							// the self link written below.
							String absoluteCommentUrl=RelativeUriUtil.resolveRelativeUri(RelativeUriHelper.getResourceCommentsFeedUrl(), resourceCommentFeed.getCommentUrl());

							InputStream input = jfsResponse.getEntity().getContent();
							String lastModifiedDate = "";
							String author = "";
							String eTag = null;
							// The comment's XML declaration is removed before appending so the
							// combined document has only the one at its start.
							commentsXML.append(StreamUtil.inputStreamToString(input).replace("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", ""));

							// Last-Modified fills updated and X-Last-Modified-User gives a first
							// author value; each ETag header both sets the id and adds a cache
							// element for this comment.
							for (Header header : jfsResponse.getAllHeaders()) {

								if (header.getName().equals("Last-Modified")) {
									lastModifiedDate = header.getValue();
								}

								if (header.getName().equals("X-Last-Modified-User")) {
									author = header.getValue();
								}

								if (header.getName().equals("ETag")) {
									eTag = header.getValue();
									elements.add(new IAggregateCacheEntry.AggregateElement(absoluteCommentUrl, eTag));
								}
							}
							
							// When the describe call returned a creator for this comment, it
							// replaces the author taken from the header.
							DescribeResult describeResult = commentDescribes.get(absoluteCommentUrl);
							if(describeResult!=null){
								DescribeEntry firstDescribeEntry = describeResult.getFirstDescribeEntry("creator");
								if(firstDescribeEntry!=null)
									author = firstDescribeEntry.getValue();
							}
							
							// The number comes from the feed entry, not from the position in the
							// batch, so numbers keep their gaps after deletions.
							String sCommentNumberXML = "<commentNumber>" + resourceCommentFeed.getCommentNumber()
									+ "</commentNumber>" + "\r\n";
							// Searching from the end targets the comment just appended, since it
							// is the last one in the buffer; the number goes before its closing
							// comment tag.
							int indexOfEndOfLastComment = commentsXML.lastIndexOf("</comment>");
							// insert the comment number
							commentsXML.insert(indexOfEndOfLastComment, sCommentNumberXML);

							// set the comment metadata <updated>,
							// <id>, <author>, <link>
							// updated comment element metadata
							String commentMetaData = "<updated>" + ServiceBase.escapeStringForXML(lastModifiedDate) + "</updated>\r\n";
							// set <id>
							commentMetaData += "<id>" + ServiceBase.escapeStringForXML(eTag) + "</id>\r\n";
							// set the <author>
							commentMetaData += "<author>\r\n" + "<name>" + ServiceBase.escapeStringForXML(author != null ? author : "")
									+ "</name>\r\n" + "</author>";
							// set the <link>
							commentMetaData += "<link href=\"" + ServiceBase.escapeStringForXML(absoluteCommentUrl)
									+ "\" rel=\"self\" type=\"application/atom+xml;type=entry\"/>";

							// The metadata is inserted before the last closing entry tag, which
							// again belongs to the comment appended in this pass, after the number
							// insert above.
							int lastIndexOfCommentEntry = commentsXML.lastIndexOf("</entry>");
							commentsXML.insert(lastIndexOfCommentEntry, commentMetaData);						
						}
					}
				} catch (Exception ex) {
					logger.debug("Exception occurred while getting comments for the resource",ex);
					// Any failure while fetching or stitching comments returns a bound error
					// message string instead of XML, and no cache update happens.
					return NLS.bind(ServerMessages.CommentsService_IntErr,
							new String[] { ex.getLocalizedMessage() });
				}
			}
			// The closing root tag is added for the 404/410 case as well as the normal case.
			commentsXML.append("</comments>");
			// Update the cache for this resource
			if(cacheService != null && !baseLineRequest && elements.size() > 0) {
				// A cache write failure is only logged; the built document is still returned.
				try {
					cacheService.updateResourceContent(AggregateCacheType.RESOURCE_COMMENTS_CACHE_TYPE, new AggregateCacheEntry(resourceCommentsFeed, elements, commentsXML.toString()));                
				} catch(Exception e) {
					logger.debug("Exception occurred while setting the cache",e);
					// Ignore since aggregated cache built from elements continues to be valid
				}
			}
		} else {
			// A cache hit is returned as stored, without contacting storage.
			return commentsString;
		}		
		
		return commentsXML.toString();
	}

	/**
	 * Creates one GET command per feed entry and collects them into a single batch. Each command's
	 * context carries the caller's access token and correlation id, and each command is registered
	 * in commentCommandFeedMap so its response can be tied back to its feed entry.
	 */
	private BatchRequestCommand buildMultiGetCommand(
			IInternalHttpServiceExecutionContext context,
			List<SAXCommentsFromCommentsFeedHandler.CommentFeedEntry> commentsFromFeed, 
			String inBaseline,
			 Map<IBatchableCommand, SAXCommentsFromCommentsFeedHandler.CommentFeedEntry> commentCommandFeedMap ) throws Exception{

		HttpRequest incomingFrontServerRequest=context.getRequest();
		BatchRequestCommand batchCmd = BatchRequestCommand.create(context, null);
		IInternalExecutionService internalExecutionService = context
				.getService(IInternalExecutionService.class);
		HashMap<String, String> additionalHeaders = new HashMap<String, String>();
		// If-Modified-Since and If-None-Match from the incoming request are copied onto every
		// comment request, so each fetch uses the client's conditional headers.
		if(incomingFrontServerRequest.getFirstHeader("If-Modified-Since")!=null){
			Header header=incomingFrontServerRequest.getFirstHeader("If-Modified-Since");
			additionalHeaders.put(header.getName(), header.getValue());
		}
		if(incomingFrontServerRequest.getFirstHeader("If-None-Match")!=null){
			Header header=incomingFrontServerRequest.getFirstHeader("If-None-Match");
			additionalHeaders.put(header.getName(), header.getValue());
		}

		for (SAXCommentsFromCommentsFeedHandler.CommentFeedEntry resourceCommentFeed : commentsFromFeed) {

			// Each comment URL is turned into a backend storage location, switched to its baseline
			// revision when inBaseline is set.
			String resourceCommentFromCommentsFeed=getLocationOfRequestedCommentUri(inBaseline, resourceCommentFeed.getCommentUrl(),context);

			/* get the resource the comment refers to */
			IInternalHttpServiceExecutionContext commandContext = internalExecutionService
					.createCommandContextForGet(
							internalExecutionService.getAccessTokenFromRequest(context.getRequest()),
							RRCConstants.Service.Resources /*API name*/,  
							resourceCommentFromCommentsFeed/*resource URI*/, 
							additionalHeaders /*additional headers*/, 
							internalExecutionService.getCorrelationIdFromRequest(context.getRequest())); 
			// The same additionalHeaders map object is handed to every command context.
			RRSGetRequest getCommentCmd = (RRSGetRequest) RRSGetRequest.create(commandContext, null);
			batchCmd.addCommand(getCommentCmd);
			commentCommandFeedMap.put(getCommentCmd, resourceCommentFeed);
		}
		return batchCmd;
	}


	/**
	 * Maps a comment URI to its backend storage location: the query string is dropped, and with a
	 * non-empty baseline the comment's revision in that baseline is used instead. A baseline
	 * lookup failure is rethrown as RuntimeException.
	 */
	public String getLocationOfRequestedCommentUri(String inBaseline,String requestURI,IInternalHttpServiceExecutionContext context){
		String location=null;
		String requestURIWithoutQuery=requestURI;
		// Only the text before the first question mark is kept, so a query string cannot end up
		// inside the storage name.
		if(requestURIWithoutQuery.indexOf("?")>-1){
			requestURIWithoutQuery = requestURIWithoutQuery.substring(0,requestURIWithoutQuery.indexOf("?"));
		}
		
		if ((inBaseline != null) && (inBaseline.length() > 0)) {
			logger.debug("User requested a comment in a particular baseline");
			//get the comment url of the resource for the baseline
			String commentURLForBasline=null;
			try {
				// The relative comment URI is resolved against the comments feed URL before the
				// baseline lookup.
				commentURLForBasline = QueryServiceUtil.getResourceRevisionForBaseLine(RelativeUriUtil.resolveRelativeUri(RelativeUriHelper.getResourceCommentsFeedUrl(),requestURIWithoutQuery), inBaseline, context);
			} catch (Exception e) {
				logger.error(e);
				throw new RuntimeException(e);
			}
			logger.debug("found the location of the comment specifc to baseline"+commentURLForBasline);
			location=getLocation(commentURLForBasline);
		}
		else{
			// Without a baseline the storage name is taken straight from the last path segment of
			// the request URI.
			location=getLocation(requestURIWithoutQuery);
		}
		return location;
	}


	/**
	 * Keeps only the text after the last slash and appends it to the storage URL under the
	 * comments namespace; a URI ending in /C12 maps to the storage URL, the namespace and then
	 * /C12.
	 */
	private String getLocation(String requestURI){
		String name = requestURI.substring(requestURI.lastIndexOf("/") + 1);
		String namespace=RRCConstants.Service.Comments.getNamespace();
		return Config.getInstance().getJFSStorageUrl() + namespace + "/" + name;
	}
	/**
	 * Same rule as getLocation but under the comments feed namespace, so a resource and its feed
	 * share the final path segment.
	 */
	public String getLocationForCommentsFeed(String resourceURI){
		String name = resourceURI.substring(resourceURI.lastIndexOf("/") + 1);
		String namespace=RRCConstants.Service.CommentsFeed.getNamespace();
		return  Config.getInstance().getJFSStorageUrl() + namespace + "/" + name;
	}
	/**
	 * Builds the public form of a feed URL from the front-side base URL and the feed service name;
	 * used for baseline lookups and as the cache element key for the feed.
	 */
	private String getFrontSideLocationForCommentsFeed(String resourceURI){
		String name = resourceURI.substring(resourceURI.lastIndexOf("/") + 1);
		String namespace=RRCConstants.Service.CommentsFeed.getName();
		return  Config.getInstance().getRDMFrontSideURL() + "/"+namespace + "/" + name;
	}
	
	
	/**
	 * Send a notification email to comment receivers
	 * @param internalcontext The execution context relating to the request
	 * @param bytes The bytes in byte[] which contains the actual data for the comment
	 * @param isNew boolean <code>true</code> if the comment is freshly created, otherwise <code>false</code> if the comment is an update (reply)
	 * @throws Exception 
	 */
	public void sendMailNotification(IInternalHttpServiceExecutionContext internalcontext, byte[] bytes, boolean isNew) throws Exception {
		
		// Nothing is done unless comment notifications are turned on in configuration and the mail
		// service reports mail as enabled.
		if (!isNotificationEnabled(internalcontext))
			return;
		
		InputStream inputStream = new ByteArrayInputStream(bytes);
		// Only the first deserialized entry is used; an empty or null result ends the method
		// without sending.
		List<CommentEntry> commentEntries = RecentFeedsUtil.deserializeCommentEntries(inputStream);
		
		// Should be only one comment entry
		if (commentEntries == null || commentEntries.isEmpty())
			return;
		
		CommentEntry commentEntry = commentEntries.get(0);
		Comment comment = commentEntry.getContent().getComment();
		// A resolved comment triggers no mail.
		if ("true".equals(comment.getIsResolved()))
			return;	// don't send notification when comment is resolved
		
		List<String> directedTo = comment.getDirectedTo();	// Get the directed to member
		List<String> directedToEmailAddresses = new ArrayList<String>();
		String commentURL = "";
		// The Location header of the response, if any, gives the comment's URL; for an update with
		// no such header, the request URI is used instead.
		Header[] headers = internalcontext.getResponse().getHeaders("Location");
		if (headers != null && headers.length > 0)
			commentURL = headers[0].getValue();
		if ((commentURL == null || commentURL.length() == 0) && !isNew)
			commentURL = RequestUtils.getRequestURI(internalcontext.getRequest());
		// Any query string is removed from the comment URL so the links and relative resolutions
		// below use the bare address.
		if (commentURL != null) {
			int index = commentURL.lastIndexOf("?");							//filter any query parameters
			if (index != -1)
				commentURL = commentURL.substring(0, index);
		}
		
		// Find the email address using the directed to members
		if (directedTo != null && !directedTo.isEmpty()) {
			// Recipients are walked from last to first; with no comment URL every recipient is
			// skipped, because their relative URIs cannot be resolved.
			int i = directedTo.size() - 1;
			for (; i >= 0; i--) {
				if (commentURL == null || commentURL.length() == 0)
					continue;
				String resolveRelativeUri = RelativeUriUtil.resolveRelativeUri(commentURL, directedTo.get(i));
				IMemberService memberService = internalcontext.getService(IMemberService.class);
				Member directedToMember = null;
				try {
					// A member lookup failure aborts the whole notification with RuntimeException,
					// while a recipient resolving to no member is just skipped.
					directedToMember = memberService.getMember(resolveRelativeUri, internalcontext);
				} catch (Exception e1) {
					logger.error(e1); throw new RuntimeException(e1);
				}
				if (directedToMember == null)
					continue;
				String emailAddress = null;
				// Stored addresses are URL-decoded as UTF-8, and only values containing an at sign
				// are kept as recipients.
				if (directedToMember.getEmailAddress() != null)
					emailAddress = URLDecoder.decode(directedToMember.getEmailAddress(), CharSet.Utf8.toString());
				if (emailAddress != null && emailAddress.contains("@"))
					directedToEmailAddresses.add(emailAddress);				
			}
		}
		// With no usable address there is no mail to send, so the author and artifact lookups
		// below are skipped.
		if (directedToEmailAddresses.isEmpty()) {
			return;
		}
		
		Member author = null;

		try {
			IMemberService memberService = internalcontext.getService(IMemberService.class);
			// The author is the member making the current request, not the comment's recorded
			// creator.
			author = memberService.getMember(internalcontext);
		} catch (Exception e1) {
			logger.error(e1);
			throw new RuntimeException(e1);
		}

		String bodyTxt = null;
		// Empty or missing text becomes an empty string, and the text is trimmed before it is
		// wrapped.
		if (comment.getText() != null && comment.getText().length() > 0) {
			bodyTxt = comment.getText();
		}
		bodyTxt = bodyTxt == null ? "" : bodyTxt;
		bodyTxt = bodyTxt.trim();   //trim from beginning/end
		
		// The body text can contain html.  
		// Style the comment to look like a quoted reply
		String commentBlockQuote = "<blockquote style=\"margin: 0.5em 1em; padding: 0.5em 1em; background-color: rgb(238, 238, 238);\">\n";
		commentBlockQuote += "<p style=\"color: rgb(49, 106, 197); font-weight: bold;\">\n";
		String commentTitle = commentEntry.getTitle();
		commentBlockQuote += commentTitle != null ? ServiceBase.escapeStringForXML(commentTitle) : commentTitle;
		commentBlockQuote += "</p>\n";
		bodyTxt = commentBlockQuote + bodyTxt + "</blockquote>\n";
		
		// should have a resourceUri element
		String resourceUri = null;
		// Only the first resource URI of the comment is used, resolved against the comment URL
		// when one is known.
		List<String> resourceUriList = comment.getResourceUri();
		if (!resourceUriList.isEmpty()) {
			resourceUri = resourceUriList.get(0);
			if (commentURL != null)
				resourceUri = RelativeUriUtil.resolveRelativeUri(commentURL, resourceUri);
		}
		
		String bodyMessage = null;
		String resourceName = null;
		String resourceId = null;
		String objectTypeTitle = null;
		boolean isReview = false;
		
		// Artifact details are read from a describe of the resource; the same result map is also
		// indexed by the ids of its attribute value nodes.
		if (resourceUri != null) {
			 //get info of the resource 
			Map<String, DescribeResult> describe = QueryServiceUtil.describe(
												 Arrays.asList(new String[] { resourceUri }), null, internalcontext, true);
			DescribeResult describeResult = describe.get(resourceUri);

			if (describeResult != null) {				
				DescribeEntry[] hasAttrVal = describeResult.getDescribeEntriesNS("hasAttrVal",
						XmlNamespaces.RRS30.getURL());
								
				try {
					// The project is taken from the resource context entry and gives the type
					// system used to read the type title and the title and identifier definitions.
					DescribeEntry firstDescribeEntry = describeResult.getFirstDescribeEntry("resourceContext");
					String projectUrl = firstDescribeEntry.getValue();
					IProjectTypeSystem typeSystem = internalcontext.getProjectTypeSystem(projectUrl);
					
					// The type title becomes the first part of the mail subject when the type
					// resource has a Dublin Core title.
					DescribeEntry ofTypeEntry = describeResult.getFirstDescribeEntryNS("ofType", XmlNamespaces.RRS30.getURL());
					if (ofTypeEntry != null) {
						String ofType = ofTypeEntry.getValue();
						if (ofType != null && ofType.length() > 0) {
							Resource typeResource = typeSystem.getTypeResource(ofType, internalcontext);
							if (typeResource.hasProperty(DCTerms.title)) {
								objectTypeTitle = typeResource.getProperty(DCTerms.title).getString();
							}
						}
					}
					// Title and identifier are found by matching each attribute value's definition
					// against these two well-known definitions rather than by attribute name.
					Resource dcTitleDefinition = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Title, internalcontext);
					Resource dcIdentifierDefinition = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Identifier, internalcontext);

					if (dcTitleDefinition != null) {
						for (int i = 0; i < hasAttrVal.length; i++) {
							if (hasAttrVal[i] == null)
								continue;
							String hasArrValNodeId = hasAttrVal[i].getValue();
							DescribeResult describeResult2 = describe.get(hasArrValNodeId);
							DescribeEntry[] hasAttrDefVal = describeResult2.getDescribeEntriesNS("hasAttrDef",
									XmlNamespaces.RRS30.getURL());
							for (int j = 0; j < hasAttrDefVal.length; j++) {
								//the vale of the entry which has same hasAttrDef as dcTitle Def will be the title
								if ((hasAttrDefVal[j] != null) && hasAttrDefVal[j].getValue().equals(dcTitleDefinition.getURI())) {
									// The rdf value of an attribute node whose definition matches
									// the title definition becomes resourceName; one matching the
									// identifier definition becomes resourceId.
									DescribeEntry titleEntry = describeResult2.getFirstDescribeEntryNS("value",
											XmlNamespaces.Rdf.getURL());
									if (titleEntry != null)
										resourceName = titleEntry.getValue();
								}
								else if ((hasAttrDefVal[j] != null) && hasAttrDefVal[j].getValue().equals(dcIdentifierDefinition.getURI())) {
										DescribeEntry titleEntry = describeResult2.getFirstDescribeEntryNS("value",
												XmlNamespaces.Rdf.getURL());
										if (titleEntry != null)
											resourceId = titleEntry.getValue();								
								}
							} // inner for loop end
						}
						// For a review the plain title replaces any attribute title, the id is
						// cleared and isReview switches the subject to the title alone.
						DescribeEntry rdfTypeEntry = describeResult.getFirstDescribeEntry("type");
						if ((rdfTypeEntry != null) && rdfTypeEntry.getValue().contains(RRMReviews.reviewClass.getURI())) {
							DescribeEntry titleEntry = describeResult.getFirstDescribeEntry("title");
							resourceName = titleEntry.getValue();
							resourceId = "";
							isReview = true;
						}
					}

				} catch (Exception e) {
					// Failures while reading artifact details are only logged, so the mail still
					// goes out with whatever name, id and type were found before the failure.
					logger.error(e);
				}

			}
		}
		
		//build link for resource and add comment request parameter for 
		String artifactHTML = null;
		// The link opens the web client at the artifact with the comment selected; both URIs are
		// URL-encoded as UTF-8.
		StringBuilder webCommentUrlBuilder = new StringBuilder();
		if (resourceUri != null) {
			String reviewIdParam = comment.getReviewId();
			String webCommentUrl = null;
			// A comment with a review id gets the review-context action, and the link carries the
			// review id and, when found, the artifact revision.
			if (reviewIdParam != null && reviewIdParam.length() > 0) {
				// Only the last path segment of the review id is put in the link; a review id
				// ending in /R7 gives reviewId=R7.
				reviewIdParam = reviewIdParam.substring(reviewIdParam.lastIndexOf('/') + 1);
				// The revision comes from the review's artifact list, so the link opens the
				// version under review.
				String revision = getArtifactRevision(internalcontext, comment, commentURL, resourceUri);
				
				webCommentUrlBuilder.append(Config.getInstance().getRDMFrontSideURL()).append("/web")
					.append("#action=com.ibm.rdm.web.pages.showArtifactInReviewContext")
					.append("&artifactURI=").append(URLEncoder.encode(resourceUri, CharSet.Utf8.toString()));
				
				if (revision != null)
					webCommentUrlBuilder.append("&" + RESOURCE_URI_REVISION_PARAM + "=" + revision);
				webCommentUrlBuilder.append("&reviewId="+reviewIdParam).append("&commentURI=").append(URLEncoder.encode(commentURL, CharSet.Utf8.toString()));
			}
			else
				webCommentUrlBuilder.append(Config.getInstance().getRDMFrontSideURL()).append("/web")
					.append("#action=com.ibm.rdm.web.pages.showArtifact")
					.append("&artifactURI=").append(URLEncoder.encode(resourceUri, CharSet.Utf8.toString()))
					.append("&commentURI=").append(URLEncoder.encode(commentURL, CharSet.Utf8.toString()));
			// The whole link is XML-escaped so its ampersands are valid inside the HTML href
			// attribute.
			artifactHTML = "<a href=\"" + ServiceBase.escapeStringForXML(webCommentUrlBuilder.toString()) + "\">";
			if (resourceName != null)
				artifactHTML += ServiceBase.escapeStringForXML(resourceName);
			else 
				artifactHTML += webCommentUrl;
			artifactHTML += "</a>";
			// The identifier is shown in parentheses after the link text when one was found.
			if (resourceId != null)
				artifactHTML += " (" + ServiceBase.escapeStringForXML(resourceId) + ")";			
		}
		
		// The author appears as user name followed by user id in parentheses, escaped for the HTML
		// body.
		String authorString = ServiceBase.escapeStringForXML(author.getUserName() + " (" + author.getUserId() + ")");
		//build the message body
		if (isNew) {										//Build email for "new" comment
			if (resourceName != null)
				bodyMessage = NLS.bind(
						ServerMessages.CommentsService_EmailNotifResourceBody,
						new String[] { authorString, artifactHTML });
			else
				bodyMessage = NLS.bind(ServerMessages.CommentsService_EmailNotifBody,
						new String[] { authorString });
		} 																//Build email for "update" (reply) comment
		else if (resourceName != null)
			bodyMessage = NLS.bind(
					ServerMessages.CommentsService_EmailUpdateResourceBody,
					new String[] { authorString, artifactHTML });
		else
			bodyMessage = NLS.bind(ServerMessages.CommentsService_EmailUpdateBody,
					new String[] { authorString });
		
		// Missing parts become empty strings so the subject never contains null.
		if (resourceId == null)
			resourceId = "";
		if (resourceName == null)
			resourceName = "";
		if (objectTypeTitle == null)
			objectTypeTitle = "";

		// Subject is the type title and id in brackets followed by the name; type Requirement, id
		// 12 and name Login give "[Requirement 12] Login".
		String subject = "[" + objectTypeTitle + " " + resourceId + "] " + resourceName;
		
		// Override subject completely for a review comment
		if (isReview)
			subject = resourceName;		
		
		// The template message comes first and the quoted comment after it.
		String body = bodyMessage + "\n" + bodyTxt;
		// The message is built with an empty member as its first argument and the collected
		// addresses as recipients.
		String message = MailServiceUtil.getSMTPContents(Member.getEmptyMember(), directedToEmailAddresses, subject, body);
		ISendMailService sendMailService = internalcontext.getService(ISendMailService.class);
		try {
			// A send failure is logged and rethrown as RuntimeException to the caller.
			sendMailService.sendMail(message, internalcontext, false);
		} catch (Exception e) {
			logger.error(e);
			throw new RuntimeException(e);
		}
	}
	/**
	 * Looks up the review's target artifacts in the RRMReview model; an artifact whose URI starts with
	 * the comment's resourceUri replaces it, and the revision parameter of the result is returned
	 */
	private String getArtifactRevision(IInternalHttpServiceExecutionContext internalcontext, Comment comment,
			String commentURL, String resourceUri) throws Exception {
		// The review URL is resolved against the comment URL and fetched through the review
		// service in a fresh context carrying the caller's access token and correlation id.
		String reviewUrl = RelativeUriUtil.resolveRelativeUri(commentURL, comment.getReviewId());
		IInternalExecutionService internalExecutionService = internalcontext
				.getService(IInternalExecutionService.class);
		IInternalHttpServiceExecutionContext ctx = internalExecutionService
				.createCommandContextForGet(
						internalExecutionService.getAccessTokenFromRequest(internalcontext.getRequest()),
						RRCConstants.Service.Reviews /*API name*/,  
						reviewUrl /*resource URI*/, 
						new HashMap<String, String>() /*additional headers*/, 
						internalExecutionService.getCorrelationIdFromRequest(internalcontext.getRequest())); 
		new ReviewServiceInternal().doGetInternal(ctx);
		InputStream is = ctx.getResponse().getEntity().getContent();
		// The review response is read into an RRMReviews model with the review URL as base, so
		// relative artifact URIs become absolute.
		Model reviewModel = RRMReviews.initialiseRRMModel().read(is, reviewUrl);
		// Every artifact statement whose object is a URI is checked; when several start with
		// resourceUri, the last one listed wins.
		StmtIterator artifactProperties = reviewModel.listStatements(null, RRMReviews.artifact, (RDFNode)null);
		while(artifactProperties.hasNext()) {
			Statement artifactStmt = artifactProperties.nextStatement();
			if (artifactStmt.getObject().isURIResource()) {
				String artifactUri = artifactStmt.getResource().getURI();
				// A prefix match lets an artifact URI that carries extra query parameters, such as
				// a revision, replace the plain resource URI.
				if (artifactUri.startsWith(resourceUri)) {
					resourceUri = artifactUri;
				}
			}
		}
		String revision = null;
		// The revision is read from the query parameters of the chosen URI; a URI ending in
		// ?revision=5 gives "5", and with no such parameter the result is null.
		Map<String, String> resourceUriParams = RequestUtils.buildQueryParamsMap(resourceUri);
		if (resourceUriParams.containsKey(RESOURCE_URI_REVISION_PARAM))
			revision = resourceUriParams.get(RESOURCE_URI_REVISION_PARAM);
		return revision;
	}
	/**
	 * Checks if notification is enabled
	 */
	boolean isNotificationEnabled(IInternalHttpServiceExecutionContext context) {
		// Notifications are on only when the configured value equals "true", ignoring case; any
		// other value or null turns them off.
		String notificationsEnabled = context.getService(IConfig.class).getRDMNotificationsComments();
		if (notificationsEnabled != null && notificationsEnabled.equalsIgnoreCase("true"))
		{
			ISendMailService mailService = context.getService(ISendMailService.class);
			// Even when enabled in configuration, the mail service must also report mail as
			// enabled for the context.
			return mailService.isJfsMailEnabled(context);
		}
		return false;
	}
}
