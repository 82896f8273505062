/*
 * Batches recent-requirement feed items in a queue and periodically folds them into per-project
 * recent requirements feed documents. addArtifactRecentFeedItem enqueues an item and, on its first
 * call, schedules this singleton on a repeating timer. Each timer tick runs run, which drains the
 * queue, resolves each item's project, loads or creates that project's feed document, adds or
 * removes the artifact, and then saves every touched document. Both methods synchronize on the
 * singleton, so enqueuing waits while a run is in progress. Items that fail are put back in the
 * queue for a later tick.
 */
package com.ibm.rdm.fronting.server.services.recentfeeds.internal;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.ProjectAreaUtil;
import com.ibm.team.jfs.app.http.util.HttpConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;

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

public class RequirementsRecentFeedsWorker extends
		ArtifactsRecentFeedsWorker {

	/**
	 * Single shared instance that the private constructor keeps unique; it is also the task handed
	 * to the timer.
	 */
	public static final RequirementsRecentFeedsWorker INSTANCE = new RequirementsRecentFeedsWorker();
	private Queue<ArtifactRecentFeedItem> artifactRecentFeedItemQueue = new LinkedList<ArtifactRecentFeedItem>();
	/**
	 * Set once the timer is scheduled and never cleared, so the timer is scheduled at most once
	 * for the life of the instance.
	 */
	private boolean sheduled = false;
	private Timer timer = new Timer();
	
	private static final String RECENT_REQUIREMENTS_SFEED_CONTENT_TYPE = "application/x-com.ibm.rdm.recentfeeds.recentartifactsfeed+xml";
	private static final String REQUIREMENTS_RESOURCE_NAME = "Recent Requirements";
	private static final String REQUIREMENTS_RESOURCE_DESC = "This resource saves all rhe recent requirements.";
	/**
	 * Passed as the limit argument to both saveRecentFeedDocs calls.
	 */
	private final int maxLimit = 1000;
	private static Log logger = LogFactory
	.getLog(RequirementsRecentFeedsWorker.class);

	
	private RequirementsRecentFeedsWorker(){
		
	}
	
	@Override
	synchronized public void addArtifactRecentFeedItem(ArtifactRecentFeedItem recentFeedItem){
		artifactRecentFeedItemQueue.add(recentFeedItem);
		logger.debug("Adding the recent requirements item to the queue" + recentFeedItem.getFeedItemURL());
		// Only the first added item starts the repeating schedule; later items just wait in the
		// queue for the next tick.
		if (!sheduled){
			timer.schedule(INSTANCE,
					FeedsConstants.RECENT_REQUIREMENTS_FEEDS_INTERVAL,
					FeedsConstants.RECENT_REQUIREMENTS_FEEDS_INTERVAL);
			sheduled = true;
		}
	}

	@Override
	synchronized public void run() {
		
	    // Tracks feed item URLs already written in this run so that duplicates are skipped. It is
	    // keyed by URL alone, so a URL seen for one project is also skipped for another.
	    HashMap<String, String> processedArtifactWorkItems = new HashMap<String, String>();
		HashMap<String, Document> existingProjectFeedDocs = new HashMap<String, Document>();
		HashMap<String, Document> newProjectFeedDocs = new HashMap<String, Document>();
		Document recentFeedDoc = null;
		ArtifactRecentFeedItem artifactRecentItem = artifactRecentFeedItemQueue
		.peek();
		if (artifactRecentItem != null){
			// Every item polled in this run, put back on the queue if the run fails as a whole.
			ArrayList<ArtifactRecentFeedItem> drainedItems = new ArrayList<ArtifactRecentFeedItem>();
			try {
				// The synthetic 200 response and the POST request to the JFS server URL exist only
				// to build the execution context. Headers come from the first queued item alone
				// and are used for every item in this run.
				HttpResponse response = new BasicHttpResponse(new BasicStatusLine(
						new ProtocolVersion("https", 1, 1), 200,
						"OK"));
				HttpRequest request = new BasicHttpRequest(
						HttpConstants.HttpMethod.POST.toString(), Config.getInstance()
								.getJFSServerURL());
				if(artifactRecentItem.getAdditionalHeaders() != null){
					for (String key: artifactRecentItem.getAdditionalHeaders().keySet()){
						Header header = new BasicHeader(key, artifactRecentItem.getAdditionalHeaders().get(key));
						request.setHeader(header);
					}
				}

				final IInternalHttpServiceExecutionContext context = new InternalHttpExecutionContext(
						Activator.getInstance(), request, response, true);
				
			   
				ArrayList<ArtifactRecentFeedItem> failedItems = new ArrayList<ArtifactRecentFeedItem>();
			  
				while((artifactRecentItem = artifactRecentFeedItemQueue
						.poll()) != null){
					drainedItems.add(artifactRecentItem);
					try {
						
						String projectUrl = artifactRecentItem.getProjectURL();
						if (projectUrl == null){
							logger
							.debug("Project URL was not passed in, try to get the project URL for the resource: "
									+ artifactRecentItem.getFeedItemURL());
							projectUrl = ProjectAreaUtil.getProjectForResource(artifactRecentItem
							.getFeedItemURL(), context);
							// An item whose project cannot be resolved is dropped rather than
							// requeued, unless the whole run later fails.
							if (projectUrl == null){
								logger
								.debug("Could not get the project URL for the resource, so skipping this artifact and will not be processed into recent artifacts feed: "
										+ artifactRecentItem.getFeedItemURL());
								continue;
							}
						}
						recentFeedDoc = getRecentFeedDoc(
								existingProjectFeedDocs, newProjectFeedDocs,
								projectUrl, REQUIREMENTS_RESOURCE_NAME, context);
						// A null result means no feed document was found for the project. A new
						// document is generated from this item, so its URL is marked processed and
						// the check below does not add it a second time.
						if (recentFeedDoc == null) {
						
							recentFeedDoc = generateRecentArtifactsFeedDoc(
									artifactRecentItem, context);
							processedArtifactWorkItems.put(artifactRecentItem.getFeedItemURL(), artifactRecentItem.getFeedItemURL());
							newProjectFeedDocs.put(projectUrl, recentFeedDoc);
							
						} 
						// Deletes always apply, while adds apply only to URLs not yet processed.
						// For example, if A arrives twice, only the first A is added, but a later
						// delete of A still removes it.
						if (artifactRecentItem.isDeleteArtifact() || !processedArtifactWorkItems.containsValue(artifactRecentItem.getFeedItemURL())  ){
							if (artifactRecentItem.isDeleteArtifact()){
								removeArtifactFromRecentArtifactsFeed(recentFeedDoc,
										artifactRecentItem.getFeedItemURL());
							} else {
						
								addArtifactToRecentArtifactFeedXml(recentFeedDoc,
										getArtifactXML(artifactRecentItem, context, recentFeedDoc),
										artifactRecentItem);
								processedArtifactWorkItems.put(artifactRecentItem.getFeedItemURL(), artifactRecentItem.getFeedItemURL());
							}
							logger
							.debug("Recent artifacts feed completed processing the requirement: "
									+ artifactRecentItem.getFeedItemURL());
						}
					} catch(Exception e){
						logger
						.debug("Exception occurred while processing the recent requirement: "
								+ artifactRecentItem.getFeedItemURL(), e);
						failedItems.add(artifactRecentItem);
					}
				}
				// Saving waits until the queue is fully drained. Found and newly generated
				// documents are saved from separate maps with different flags.
				saveRecentFeedDocs(existingProjectFeedDocs, true, context, REQUIREMENTS_RESOURCE_NAME,REQUIREMENTS_RESOURCE_DESC, RECENT_REQUIREMENTS_SFEED_CONTENT_TYPE, maxLimit);
				saveRecentFeedDocs(newProjectFeedDocs, false, context, REQUIREMENTS_RESOURCE_NAME,REQUIREMENTS_RESOURCE_DESC, RECENT_REQUIREMENTS_SFEED_CONTENT_TYPE, maxLimit);
				if (failedItems != null && !failedItems.isEmpty()){
					// Failed items are requeued only after the loop ends, so the poll loop cannot
					// pick them up again and spin.
					artifactRecentFeedItemQueue.addAll(failedItems);
				}
				
			} catch (Exception ex) {
				logger
						.debug("Exception occurred while running the RequirementsRecenetFeedWorker "
								+ ex);
				// An exception outside per-item handling, such as one from saving, requeues every
				// item drained in this run, including skipped ones.
				artifactRecentFeedItemQueue.addAll(drainedItems);
			}
	}
	}

}
