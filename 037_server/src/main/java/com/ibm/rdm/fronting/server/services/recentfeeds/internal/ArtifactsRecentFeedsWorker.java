/*
 * Collects artifact change notices in a queue and, on a repeating timer, folds them into one XML
 * recent-artifacts feed per project that is stored on the server. Each run drains the queue and
 * loads each project's feed only once. A feed is read from the server and repaired if its XML is
 * broken, or built new when the project has none. For each item the run adds or replaces an entry
 * built from the artifact's HEAD and describe data, or removes the entry for a deletion. It then
 * trims every feed and writes it back, using PUT for feeds that already existed and POST for new
 * ones. The queue and the scheduled flag are shared state, guarded by the instance lock.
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
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.ProjectAreaUtil;
import com.ibm.rdm.fronting.server.util.RelativeUriHelper;
import com.ibm.team.jfs.app.http.util.HttpConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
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
import org.w3c.dom.Text;

public class ArtifactsRecentFeedsWorker extends TimerTask {
	
	private static Log logger = LogFactory.getLog(ArtifactsRecentFeedsWorker.class);
	/**
	 * The single task that the timer runs. Because the constructor is protected, callers are
	 * expected to feed items through this instance.
	 */
	public static final ArtifactsRecentFeedsWorker INSTANCE = new ArtifactsRecentFeedsWorker();
	/**
	 * A LinkedList is not thread-safe, so it is only touched inside the synchronized methods of
	 * this instance, which serialize producers with the timer run.
	 */
	private Queue<ArtifactRecentFeedItem> artifactRecentFeedItemQueue = new LinkedList<ArtifactRecentFeedItem>();
	/**
	 * A TimerTask may be scheduled only once, and Timer throws IllegalStateException on a second
	 * schedule, so this flag keeps schedule() to a single call.
	 */
	private boolean sheduled = false;
	/**
	 * Constructing a java.util.Timer starts its background thread, which then calls run() at fixed
	 * intervals once the task is scheduled.
	 */
	private Timer timer = new Timer();
	/**
	 * The content type sent with both the POST of a new feed and the PUT of an existing one.
	 */
	private static final String RECENTCOMMENTSFEED_CONTENT_TYPE = "application/x-com.ibm.rdm.recentfeeds.recentartifactsfeed+xml";
	private static final String ARTIFACTS_RESOURCE_NAME = "Recent Artifacts";
	private static final String ARTIFACTS_RESOURCE_DESC = "This resource saves all rhe recent artifacts.";
	/**
	 * The maximum number of entries kept per project feed, passed to saveRecentFeedDocs on every
	 * save.
	 */
	private final int maxLimit = 1000;
	
	
	protected ArtifactsRecentFeedsWorker(){
	
		
	}
	
	
	/**
	 * Queues an item for the next timer run, and schedules INSTANCE on the first call, whichever
	 * object receives the call. The first run happens one interval after scheduling and repeats
	 * every interval after that.
	 */
	public synchronized void addArtifactRecentFeedItem(ArtifactRecentFeedItem recentFeedItem){
		artifactRecentFeedItemQueue.add(recentFeedItem);
		logger.debug("Adding the artifact item to the queue" + recentFeedItem.getFeedItemURL());
		if (!sheduled){
			timer.schedule(INSTANCE,  FeedsConstants.RECENT_ARTIFACTS_FEEDS_INTERVAL , FeedsConstants.RECENT_ARTIFACTS_FEEDS_INTERVAL);
			sheduled = true;
		}
	}
	
	
	/**
	 * Holds the lock for the whole run, so items added during a run wait until it finishes and are
	 * picked up by the next tick. The item is only peeked here; polling happens in the loop below.
	 */
	public synchronized void run(){
		// Records the URLs handled in this run, so that a later non-delete item with the same URL
		// adds no second entry within the run.
		HashMap<String, String> processedArtifactWorkItems = new HashMap<String, String>();
		HashMap<String, Document> existingProjectFeedDocs = new HashMap<String, Document>();
		HashMap<String, Document> newProjectFeedDocs = new HashMap<String, Document>();
		Document recentFeedDoc = null;
		ArtifactRecentFeedItem artifactRecentItem = artifactRecentFeedItemQueue.peek(); 
		if (artifactRecentItem == null){
			return;
		}
		// Every item polled in this run, put back on the queue if the run fails as a whole.
		ArrayList<ArtifactRecentFeedItem> drainedItems = new ArrayList<ArtifactRecentFeedItem>();
		try{
			// A local 200 response and a POST request to the JFS server URL exist only to build
			// the execution context shared by every server call in this run.
			HttpResponse response = new BasicHttpResponse(new BasicStatusLine(new ProtocolVersion("https", 1, 1), 200, "OK"));
			HttpRequest request = new BasicHttpRequest(HttpConstants.HttpMethod.POST.toString(), Config.getInstance().getJFSServerURL());
			
			// Only the first queued item's extra headers are copied onto the shared request, and
			// they then apply to every item processed in this run.
			if (artifactRecentItem.getAdditionalHeaders()!=null){
				for (String key : artifactRecentItem.getAdditionalHeaders().keySet()){
					Header header = new BasicHeader(key,artifactRecentItem.getAdditionalHeaders().get(key));
					request.setHeader(header);
				}
			}
			
			IInternalHttpServiceExecutionContext context = new InternalHttpExecutionContext(Activator.getInstance(), request, response, true);
	
			ArrayList<ArtifactRecentFeedItem> failedItems = new ArrayList<ArtifactRecentFeedItem>();
			// Drains the whole queue. Every polled item is recorded first, so the outer catch can
			// put it back on the queue.
			while((artifactRecentItem = artifactRecentFeedItemQueue.poll()) != null){
				drainedItems.add(artifactRecentItem);
				try{
					String projectUrl = artifactRecentItem.getProjectURL();
					if (projectUrl == null){
						logger.debug("Project URL was not passed in, try to get the project URL for the resource: " + artifactRecentItem.getFeedItemURL());
						// When no project URL came with the item, it is looked up from the
						// resource. Items that still have none are dropped without a retry.
						projectUrl = ProjectAreaUtil.getProjectForResource(artifactRecentItem.getFeedItemURL(), context);
						if (projectUrl == null){
							logger.debug("Could not get the project URL for the resource, so skipping this artifact and will not be processed into recent artifacts feed: " + artifactRecentItem.getFeedItemURL());
							continue;
						}
					}
					recentFeedDoc = getRecentFeedDoc(existingProjectFeedDocs, newProjectFeedDocs ,projectUrl, ARTIFACTS_RESOURCE_NAME, context);
					// There is no feed yet for this project. A new document is built that already
					// contains this artifact's entry, and the URL is marked processed so the add
					// branch below skips it.
					if(recentFeedDoc == null){
						recentFeedDoc = generateRecentArtifactsFeedDoc(artifactRecentItem, context);
						processedArtifactWorkItems.put(artifactRecentItem.getFeedItemURL(), artifactRecentItem.getFeedItemURL());
						newProjectFeedDocs.put(projectUrl, recentFeedDoc);
					}
					
					// Deletions always run. Adds run only for a URL not yet handled in this run,
					// and the URL is recorded once the entry has been inserted.
					if (artifactRecentItem.isDeleteArtifact() || !processedArtifactWorkItems.containsValue(artifactRecentItem.getFeedItemURL())  ){
						if (artifactRecentItem.isDeleteArtifact()){
							removeArtifactFromRecentArtifactsFeed(recentFeedDoc, artifactRecentItem.getFeedItemURL());
						}else{
							addArtifactToRecentArtifactFeedXml(recentFeedDoc, getArtifactXML(artifactRecentItem, context, recentFeedDoc), artifactRecentItem);
							processedArtifactWorkItems.put(artifactRecentItem.getFeedItemURL(), artifactRecentItem.getFeedItemURL());
						}
						logger.debug("Recent artifacts feed completed processing the recent artifact: " + artifactRecentItem.getFeedItemURL());
					}
					
				}catch(Exception e){
					logger.debug("Exception occurred while processing the recent artifact: " + artifactRecentItem.getFeedItemURL(), e);
					// Any failure, including ArtifactNotIndexed, re-queues the item with its
					// counter incremented. Once the counter has reached 5, a further failure drops
					// the item.
					if(artifactRecentItem.getFailedAttempts() != 5){
						artifactRecentItem.incrementAttemptedCounter();
						failedItems.add(artifactRecentItem);
					}else{
						logger.debug("Tried the mximum number of attempts, skipping the artifact and removing from the queue: " + artifactRecentItem.getFeedItemURL(), e );
					}
				}
				
			}	
			
			// Feeds loaded from the server are written back with PUT (flag true), and feeds
			// created in this run are written with POST (flag false).
			saveRecentFeedDocs(existingProjectFeedDocs, true, context, ARTIFACTS_RESOURCE_NAME, ARTIFACTS_RESOURCE_DESC, RECENTCOMMENTSFEED_CONTENT_TYPE, maxLimit);
			saveRecentFeedDocs(newProjectFeedDocs, false, context, ARTIFACTS_RESOURCE_NAME, ARTIFACTS_RESOURCE_DESC, RECENTCOMMENTSFEED_CONTENT_TYPE, maxLimit);
			if (failedItems != null && !failedItems.isEmpty()){
				// Retries are appended only after both saves, so they wait for the next timer tick
				// rather than being retried within this run.
				artifactRecentFeedItemQueue.addAll(failedItems);
			}
		}catch(Exception ex){
			logger.debug("Exception occurred while running the ArtifactsRecenetFeedWorker " + ex );
			// A failure outside the per-item handling, such as an error while saving, puts back
			// every item polled in this run, including items whose feeds may already have been
			// saved.
			artifactRecentFeedItemQueue.addAll(drainedItems);
		}
	}
	
	
	
	/**
	 * Returns the recent feed document of the project, from the given maps or else read from the server
	 * @param existingProjectFeedDocs hashmap that has all the existing artifact recent feeds that we want to update
	 * @param newProjectFeedDocs hashmap that has all new artifact recent feeds that we created
	 * @param projectUrl project URL specified for the given artifact
	 * @return the feed document, or null if the project has no recent feeds resource yet
	 * @throws Exception 
	 */
	protected Document getRecentFeedDoc(HashMap<String, Document> existingProjectFeedDocs, HashMap<String, Document> newProjectFeedDocs, String projectUrl, String resourceName, IInternalHttpServiceExecutionContext context) throws Exception{
		
		// Checks the documents already loaded or created in this run first, so each project's feed
		// is fetched from the server at most once per run.
		Document recentFeedDoc = existingProjectFeedDocs.get(projectUrl);
		
		if(recentFeedDoc == null){
			recentFeedDoc = newProjectFeedDocs.get(projectUrl);
		}
		
		if (recentFeedDoc != null){
			return recentFeedDoc;
		}
		
		HttpResponse jfsResp = RecentFeedsServiceWrapper.doGetRecentFeedsResource(context, resourceName, projectUrl);
		try{
		// A null response, 404 or 410 means the project has no recent feeds resource yet, and null is
		// returned so the caller creates one. Any other error status fails the item, and any
		// other status is treated as an existing feed.
		boolean bRecentArtifactsFeedExits = RecentFeedsServiceWrapper.recentFeedsResourceExists(jfsResp);
		
		if (bRecentArtifactsFeedExits){
			
			// The body is read fully into bytes and decoded as UTF-8. parseFeedsDoc re-encodes the
			// string as UTF-8 before parsing it.
			InputStream inputStream = jfsResp.getEntity().getContent();
			byte[] recentArtifactsFeedBytes = StreamUtil.toBytes(inputStream);
			String recentArtifactsFeed = new String( recentArtifactsFeedBytes, "UTF-8");
			boolean invalidDoc = false;
			
			try{
				
				recentFeedDoc = parseFeedsDoc(recentArtifactsFeed);
			}catch(Exception ex){
				invalidDoc = true;
				logger.debug("exception occurred while parsing the feeds doc", ex  );
			}
				
			if (invalidDoc){
				String fixedRecentFeedsXML = null;
				logger.debug("Seems like an error happened while parsing the doc, check if we can fix the invalid XML: " + recentArtifactsFeed);
				// The repair only handles a last entry that was cut off. For example,
				// "<recentArtifactsFeed><entry>a</entry><entry>b" has no "</entry>" after the last
				// "<entry>". It is cut to "<recentArtifactsFeed><entry>a</entry>", and the missing
				// root end tag is then appended.
				int potentialNonMatchingEntryBeg = recentArtifactsFeed.lastIndexOf("<entry>");
				int potentialNonMatchingEntryEnd = recentArtifactsFeed.indexOf("</entry>", potentialNonMatchingEntryBeg);
				if(potentialNonMatchingEntryEnd < 0){
					logger.debug("Seems like an entry without a matching end entry, strip it out");
					fixedRecentFeedsXML = recentArtifactsFeed.substring(0, potentialNonMatchingEntryBeg);
					if(fixedRecentFeedsXML.indexOf("</recentArtifactsFeed>") < 0){
						fixedRecentFeedsXML = fixedRecentFeedsXML + "</recentArtifactsFeed>";
					}
					logger.debug("Tried to fix the XML, and the XML is: " + fixedRecentFeedsXML);
					// If this reparse fails, its exception propagates. If the repair condition did
					// not hold, the document stays null and the throw below fails the item.
					recentFeedDoc = parseFeedsDoc(fixedRecentFeedsXML);
				}
				
			}
			if (recentFeedDoc == null){
				throw new Exception("The recent feeds document could not be parsed for the project: " + projectUrl);
			}
			// Only a document that parsed successfully is cached as existing, which makes
			// saveRecentFeedDocs PUT it rather than POST it.
			existingProjectFeedDocs.put(projectUrl, recentFeedDoc);
		}
		}finally{
			if( jfsResp != null){
				// Runs on success and on error alike, so the server response is released even when
				// parsing or repair throws.
				context.getService(IPreAuthorizedHttpClientWrapperService.class).finalizeResponse(jfsResp);
			}
		}
		return recentFeedDoc;
	}
	
	/**Saves the recent feeds documents to the recent feeds resources
	 * 
	 * @param projectFeedDocs HashMap of {projectURL,recentfeeddoc}pairs that needs to be updated accordingly
	 * @param bRecentArtifactsFeedExits flag to indicate the old or new recent feeds (If the recent feeds already exists we want to do PUT on the recent feeds otherwise POST)
	 * @param maxEntries maximum number of entries kept in each feed
	 * @throws Exception
	 */
	protected void saveRecentFeedDocs(HashMap<String, Document> projectFeedDocs, boolean bRecentArtifactsFeedExits, IInternalHttpServiceExecutionContext context, String resourceName, String resourceDesc, String contentType, int maxEntries) throws Exception{
		
		for (String projectUrl : projectFeedDocs.keySet()) {
			Document recentFeedDoc = projectFeedDocs.get(projectUrl);
			
			try{
				// A failure while trimming is only logged, and the feed is still saved without the
				// limit applied.
				enforceTheMaximumNumber(recentFeedDoc, maxEntries);
			}catch(Exception ex){
				logger.debug("Exception occurred while enforcing the limit", ex);
			}
			ByteArrayOutputStream xmlOutPut = new ByteArrayOutputStream();
			Result result = new StreamResult(xmlOutPut);
			Transformer xformer = null;
			try{
				Source source = new DOMSource(recentFeedDoc.getDocumentElement());
				xformer = TransformerFactoryUtil.getInstance().checkoutTransformer();
				xformer.transform(source, result);
				
			} catch (TransformerConfigurationException e) {
				e.printStackTrace();
			} catch (TransformerException e1) {
				e1.printStackTrace();
			}finally{
				TransformerFactoryUtil.getInstance().checkinTransformer(xformer);
			}
			
			logger.info("Trying to PUT the XML of feed");
			logger.info(xmlOutPut.toString("UTF-8"));
			
			// The serialized byte count is passed as the content length for both POST and PUT.
			byte[] recentFeedsContent = xmlOutPut.toByteArray();
			if (!bRecentArtifactsFeedExits){
				RecentFeedsServiceWrapper.doPost(context, resourceName, resourceDesc, projectUrl, recentFeedsContent, contentType, recentFeedsContent.length);
			}else{
				RecentFeedsServiceWrapper.doPut(context, resourceName, projectUrl, recentFeedsContent, contentType, recentFeedsContent.length);
			}
			
		}
	}
	
	/**Enforces the maximum entries
	 * 
	 * @param recentFeedDoc the recent feed document whose entries are trimmed
	 * @param maxEntries maximum number of entries kept
	 * @throws Exception
	 */
	protected void enforceTheMaximumNumber (Document recentFeedDoc, int maxEntries) throws Exception{
		// Only direct children of the root are matched, which is why removeChild on the root
		// element can detach them.
		NodeList entries =  XPathParser.findNodes("/recentArtifactsFeed/entry", recentFeedDoc);
		int numEntries = entries.getLength();
		Node rootElement = recentFeedDoc.getDocumentElement();
		
		if ((entries != null ) && (numEntries > maxEntries)){
			logger.debug("reached the maximum limit removing the entries: current entries and the limit are" + numEntries + "and" + maxEntries);
			// New entries are always inserted at the top, so the entries at index maxEntries and
			// beyond are the oldest. For example, 1003 entries with a limit of 1000 remove indices
			// 1000, 1001 and 1002.
			for(int entryIndex = maxEntries; entryIndex < numEntries; entryIndex++){
				rootElement.removeChild(entries.item(entryIndex));
			}
		}
	}
	
	/**
	 * Gets the artifact XML details given an artifact URL
	 * @param artifactRecentFeedItem 
	 * @param context
	 * @param oDoc
	 * @return the entry element, or null if the artifact is gone
	 */
	protected Element getArtifactXML(ArtifactRecentFeedItem artifactRecentFeedItem , IInternalHttpServiceExecutionContext context, Document oDoc) throws Exception{
		// A HEAD request checks that the artifact still exists. A 410 returns null, and
		// addArtifactToRecentArtifactFeedXml then adds nothing.
		HttpResponse jfsResponse = RecentFeedsServiceWrapper.getArtifactHead(context, artifactRecentFeedItem.getFeedItemURL());
		
		if (jfsResponse.getStatusLine().getStatusCode() == 410){
			context.getService(IPreAuthorizedHttpClientWrapperService.class).finalizeResponse(jfsResponse);
			return null;
		}
		
		DescribeResult descResult = RecentFeedsServiceWrapper.getArtifactDescribe(context, artifactRecentFeedItem.getFeedItemURL());
		String lastModifiedDate = null;
		if( jfsResponse != null){
			context.getService(IPreAuthorizedHttpClientWrapperService.class).finalizeResponse(jfsResponse);
		}
		// The entry's updated value is the describe "modified" date, falling back to "created"
		// when that is missing.
		DescribeEntry descEntryLastMod = descResult.getFirstDescribeEntry("modified");
		if (descEntryLastMod != null){
			lastModifiedDate = descEntryLastMod.getValue();
		}
		if (lastModifiedDate == null){
			descEntryLastMod = descResult.getFirstDescribeEntry("created");
			if (descEntryLastMod != null){
				lastModifiedDate = descEntryLastMod.getValue();
			}
		}
		
		Element artifactEntryElement = oDoc.createElement("entry");
		Element updatedElement = oDoc.createElement("updated");
		Text updatedElementText = oDoc.createTextNode(lastModifiedDate);
		updatedElement.appendChild(updatedElementText);
		artifactEntryElement.appendChild(updatedElement);
		
		
		Element contentElement = oDoc.createElement("content");
		contentElement.setAttribute("lang", "english");
		contentElement.setAttribute("type", "application/xml");
		artifactEntryElement.appendChild(contentElement);
		
		Element artifactElement = oDoc.createElement("artifact");
		contentElement.appendChild(artifactElement);
		
		Element nameElement = oDoc.createElement("name");
		
		// The name comes from the Dublin Core terms title, falling back to a plain "name" entry,
		// and becomes an empty string if neither is present.
		DescribeEntry descNameTitle = descResult.getFirstDescribeEntryNS("title", "http://purl.org/dc/terms/");
		String artifactName = null;
		if (descNameTitle != null){
			artifactName = descNameTitle.getValue();
		}
		
		if(artifactName == null){
			descNameTitle = descResult.getFirstDescribeEntry("name");
			if (descNameTitle != null){
				artifactName = descNameTitle.getValue();
			}
		}
		
		Text nameElementText = oDoc.createTextNode(artifactName != null ? artifactName : "");
		nameElement.appendChild(nameElementText);
		artifactElement.appendChild(nameElement);
		
		Element descriptionElement = oDoc.createElement("description");
		
		String artifactDescription = null;
		DescribeEntry describeDesc = descResult.getFirstDescribeEntry("description");
		if (describeDesc != null){
			artifactDescription = describeDesc.getValue();
		}
		
		Text descriptionElementText = oDoc.createTextNode( artifactDescription!= null? artifactDescription : "");
		descriptionElement.appendChild(descriptionElementText);
		artifactElement.appendChild(descriptionElement);
		
		Element resourceUriElement = oDoc.createElement("resourceUri");
		// The wrapper URL is rewritten to the resources path and made relative to the recent feeds
		// URL. removeArtifactFromRecentArtifactsFeed computes the same value to find entries, so
		// the two must stay identical.
		Text resourceUriElementText = oDoc.createTextNode(RelativeUriUtil.getRelativeUri(getResourceNamefromWrapperResource(artifactRecentFeedItem.getFeedItemURL()),RelativeUriHelper.getRecentFeedsUrl()));
		resourceUriElement.appendChild(resourceUriElementText);
		artifactElement.appendChild(resourceUriElement);
		
		Element formatElement = oDoc.createElement("format");
		String format = null;
		DescribeEntry describeFormat = descResult.getFirstDescribeEntry("contentType");
		if (describeFormat != null){
			format = describeFormat.getValue();
		}
		if (format == null){
			describeFormat = descResult.getFirstDescribeEntry("format");
			if (describeFormat != null){
				format = describeFormat.getValue();
			}
		}
		
		
		// With no name, format or description, the describe data is treated as not yet indexed.
		// The exception makes run() re-queue the item for a later tick.
		if (artifactName== null && format == null && artifactDescription == null){
			logger.debug("Resource is created but indexing not yet done for the requested resource");
			throw new ArtifactNotIndexed("Resource is created but indexing not yet done for the requested resource");
		}
		
		// Compares the indexed modified date with the HEAD response's X-Last-Modified-XSD header,
		// parsed as UTC, or else its Last-Modified header, parsed as GMT. An indexed date earlier
		// than the header date means the index lags behind the artifact, so the item is retried
		// later.
		if ( lastModifiedDate!=null){
			try{
				Header lastModXsdHeader = jfsResponse.getFirstHeader("X-Last-Modified-XSD");
				Header lastModHeader = jfsResponse.getFirstHeader("Last-Modified");
				if (lastModXsdHeader!= null || lastModHeader!=null){
					Date parsedlastModifiedDateFromFeedItem;
					
					if (lastModXsdHeader!= null){
						String lastModifiedDateFromFeedItemStr = lastModXsdHeader.getValue();
						parsedlastModifiedDateFromFeedItem = RecentFeedsServiceWrapper.parseUTCDate( lastModifiedDateFromFeedItemStr);
					}else{
						String lastModifiedDateFromFeedItemStr = lastModHeader.getValue();
						parsedlastModifiedDateFromFeedItem = RecentFeedsServiceWrapper.parseGMTDate( lastModifiedDateFromFeedItemStr);
						
					}
					
					Date parsedLastModifiedDateFromDescribe = RecentFeedsServiceWrapper.parseUTCDate(lastModifiedDate);
					if (parsedLastModifiedDateFromDescribe.before(parsedlastModifiedDateFromFeedItem)){
						logger.debug("Resource is updated but indexing not yet completed for the requested resource");
						throw new ArtifactNotIndexed("Resource is updated but indexing not yet completed for the requested resource");
					}
					
				}
			}catch(ArtifactNotIndexed e){
				throw e;
			}catch(Exception e){
				logger.debug("Exception occurred while checking the indexing is up to date for the resource"+ jfsResponse.getFirstHeader("Last-Modified").getValue(), e);
			}
		}
		
		// The format element is appended after the index check. The artifact's children therefore
		// end up in the order name, description, resourceUri, format, contributor.
		Text formatElementText = oDoc.createTextNode( format!=null? format:"");
		formatElement.appendChild(formatElementText);
		artifactElement.appendChild(formatElement);
		
		Element contributorElement = oDoc.createElement("contributor");
		String contributor = null;
		DescribeEntry describeContributor = descResult.getFirstDescribeEntry("contributor");
		if (describeContributor != null){
			contributor = describeContributor.getValue();
		}
		
		// The contributor URI is stored relative to the recent feeds URL, the same way as
		// resourceUri.
		Text contributorElementText = oDoc.createTextNode(contributor != null ? RelativeUriUtil.getRelativeUri(contributor, RelativeUriHelper.getRecentFeedsUrl()) : "");
		contributorElement.appendChild(contributorElementText);
		artifactElement.appendChild(contributorElement);
		
		
		return 		artifactEntryElement;
	}
	
	/**Generates a recent feeds document,
	 * it creates the recentArtifactsFeed root element, adds the entry of the given artifact and returns it
	 * @param artifactRecentFeedItem the artifact whose entry is added
	 * @param context
	 * @return
	 * @throws Exception
	 */
	protected Document generateRecentArtifactsFeedDoc(ArtifactRecentFeedItem artifactRecentFeedItem, IInternalHttpServiceExecutionContext context) throws Exception{
		// Builds a fresh document whose recentArtifactsFeed root holds exactly one entry, the one
		// for the given artifact.
		Document recentFeedDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element recentArtifactsFeedElement = recentFeedDoc.createElement("recentArtifactsFeed");
		recentFeedDoc.appendChild(recentArtifactsFeedElement);
		
		Element artifactElement = getArtifactXML(artifactRecentFeedItem, context, recentFeedDoc);
		recentArtifactsFeedElement.appendChild(artifactElement);
		
		return recentFeedDoc;
	}
	
	/**Given a completely formed XML element adds it at the top of the recent feed doc passed,
	 * replacing an existing entry of the same artifact
	 * 
	 * @param recentFeedDoc
	 * @param artifactXML
	 * @param artifactRecentItem
	 */
	protected void addArtifactToRecentArtifactFeedXml(Document recentFeedDoc, Element artifactXML, ArtifactRecentFeedItem artifactRecentItem){
		if (artifactXML == null){
			return;
		}
		
		// Removing any existing entry for this artifact before inserting keeps each artifact
		// listed once, at its latest position.
		removeArtifactFromRecentArtifactsFeed(recentFeedDoc, artifactRecentItem.getFeedItemURL());
		
		try{
			Node recentFeedsElem = recentFeedDoc.getDocumentElement();
			// The first child may be a whitespace text node in a parsed feed. Inserting before it
			// still places the entry ahead of all existing entries, which keeps the newest first
			// for trimming.
			Node entry = recentFeedsElem.getFirstChild();
			
			if ( entry!= null){
				recentFeedsElem.insertBefore(artifactXML, entry);
			}else{
				logger.debug("No elements in the doc, insert it at the end");
				recentFeedsElem.appendChild(artifactXML);
			}
		}catch(Exception e1){
			logger.debug("Exception occurred while adding the entries to the recent feeds", e1);
		}
	}
	
	/**Removes the entry of the given artifact from the recent artifacts feed
	 * 
	 * @param recentFeedDoc
	 * @param artifactURL
	 */
	protected void removeArtifactFromRecentArtifactsFeed(Document recentFeedDoc, String artifactURL){
		try{
			
			String resFromWraperRes = getResourceNamefromWrapperResource(artifactURL);
			// The relative resource URI is quoted with toXPathLiteral, so quote characters in it
			// cannot break the XPath expression.
			NodeList entries =  XPathParser.findNodes("/recentArtifactsFeed/entry[content/artifact/resourceUri=" + toXPathLiteral(RelativeUriUtil.getRelativeUri(resFromWraperRes, RelativeUriHelper.getRecentFeedsUrl())) + "]", recentFeedDoc);
			if (entries == null || (entries != null && entries.getLength() == 0)){
				return;
			}
			logger.debug("entries that need to be removed are" + entries.getLength());
			// Only the first matching entry is removed. Because every add removes an old entry
			// before inserting, there is normally at most one.
			recentFeedDoc.getDocumentElement().removeChild(entries.item(0));
			
		}catch(Exception e1){
			logger.debug("Exception occurred while removing the entries from the recent feeds", e1);
		}
	}
	
	/**Quotes a value as an XPath string literal, using concat() when it contains both quote kinds
	 * 
	 * @param value
	 * @return
	 */
	private static String toXPathLiteral(String value) {
		// With no double quote, the value is wrapped in double quotes. With double quotes but no
		// single quote, it is wrapped in single quotes.
		if (value.indexOf('"') < 0) {
			return "\"" + value + "\"";
		}
		if (value.indexOf('\'') < 0) {
			return "'" + value + "'";
		}
		// Each double quote becomes its own single-quoted piece. For example, a'b"c yields
		// concat("a'b", '"', "c").
		return "concat(\"" + value.replace("\"", "\", '\"', \"") + "\")";
	}
	
	/**Given a wrapper resource URI the method returns back the resource URI
	 * 
	 * @param requestURI
	 * @return
	 */
	protected String getResourceNamefromWrapperResource(String requestURI) {
		// replaceFirst treats its first argument as a regular expression, and only the first
		// occurrence of the wrapper resources name is replaced.
		return requestURI.replaceFirst(RRCConstants.Service.WrapperResources.getName(), RRCConstants.Service.Resources.getName());
	}
	
	/**
	 * Parses the string feeds XML and returns back the document object
	 * @param feedXML
	 * @throws Exception
	 */
	protected  Document parseFeedsDoc(String feedXML) throws Exception {
		// A stored feed that contains a DOCTYPE fails here. getRecentFeedDoc then tries its
		// truncation repair before giving up.
		ByteArrayInputStream parseIS = new ByteArrayInputStream(feedXML.getBytes("UTF-8"));
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// the feed comes from the server, so no DOCTYPE and external entities are allowed
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return factory.newDocumentBuilder().parse(parseIS);
	}
}
