/*
 * Writes an updated review to storage as a background task and then sends a review update
 * notification. A static map lets only one locked save per review URI be in flight. lockReview
 * records a placeholder for the review, and scheduleIt then swaps that placeholder for the task's
 * monitoring URI, which getTaggedResources-style lookups read through getTaskForReview. execute
 * runs the save and unlocks the review in a finally block, whether the save succeeds or throws. A
 * helper also builds a SPARQL query for a review's participant results.
 */
package com.ibm.rdm.fronting.server.services.reviews.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.diff.IResourceDiffDescriptor;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.core.tasks.Task;
import com.ibm.rdm.fronting.server.exception.ConflictException;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.documentConverter.internal.RDMStatus;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;

public class ReviewPutTask extends Task {
	private static Log logger = LogFactory.getLog(ReviewPutTask.class);
	/**
	 * Maps each review URI to its task's monitoring URI, or to TASK_NOT_STARTED_VALUE between
	 * lockReview and scheduleIt. A key is present only while the review is locked. Check-then-put
	 * sequences are also guarded by the class lock.
	 */
	private static Map<String, String> taskMap = java.util.Collections.synchronizedMap(new HashMap<String, String>());
	
	private final String reviewUri;
	private final ReviewServiceInternal reviewServiceInternal;
	private final InternalHttpExecutionContext context;
	private final Model updatedReviewModel;
	private final IResourceDiffDescriptor resourceDiffs;
	private final HttpRequest frontingServerRequest;
	private byte[] updatedResourceBytes;
	private final String updateUri;
	private final String contentType;
	private final StorageParams storageParams;
	
	/** Placeholder task uri for a locked review whose task hasn't been scheduled yet.
	 */
	public static final String TASK_NOT_STARTED_VALUE = "TASK_URI_UNKNOWN";
	
	/**
	 * Synchronized on the class, so the lookup and the put act as one step. Of two concurrent
	 * callers for the same URI, one succeeds and the other gets a conflict naming the recorded
	 * task URI, which is the placeholder if the task is not yet scheduled.
	 */
	public static synchronized void lockReview(String reviewUri) throws ConflictException{
		String taskUri = taskMap.get(reviewUri);
		if(taskUri != null) {
			String msg = NLS.bind(RRSNLS.getNLS(ServerMessages.class).Reviews_Save_In_Progress, new String[] {reviewUri, taskUri});
			throw RRSException.newConflictException(msg);
		} else {
			taskMap.put(reviewUri, TASK_NOT_STARTED_VALUE);
		}
	}
	/**
	 * Removing an absent key does nothing, so a second unlock is harmless.
	 */
	public static synchronized void unlockReview(String reviewUri){
		taskMap.remove(reviewUri);
	}
	
	/**
	 * Returns null when the review is unlocked, the placeholder before scheduling, and the
	 * monitoring URI after it.
	 */
	public static String getTaskForReview(String reviewUri){
		return taskMap.get(reviewUri);
	}
	
	/**
	 * The updatedResourceBytes passed in are replaced in runTaskAndBlock by a fresh serialization
	 * of updatedReviewModel.
	 */
	public ReviewPutTask(ReviewServiceInternal reviewServiceInternal, InternalHttpExecutionContext context, 
								Model updatedReviewModel, String reviewUri, IResourceDiffDescriptor resourceDiffs,
								HttpRequest frontingServerRequest, byte[] updatedResourceBytes, String updateUri, String contentType, StorageParams storageParams) {
		logger.debug("Task instance has been created for review '" + reviewUri + "'");
		this.reviewServiceInternal = reviewServiceInternal;
		this.reviewUri = reviewUri;
		this.context = context;
		this.updatedReviewModel = updatedReviewModel;
		this.resourceDiffs = resourceDiffs;
		this.frontingServerRequest = frontingServerRequest;
		this.updatedResourceBytes = updatedResourceBytes;
		this.updateUri = updateUri;
		this.contentType = contentType;
		this.storageParams = storageParams;
	}
	
	/**
	 * Stores the updated review and sends the review update notification.
	 * 
	 * @return the storage response
	 */
	public IServiceResponse runTaskAndBlock() throws Exception{
		logger.debug("Entering runTaskAndBlock() for review '" + reviewUri + "'");
		updatedResourceBytes = reviewServiceInternal.transformModelToBytes(updatedReviewModel, reviewUri, false);
		// The client's If-Match value makes the storage update conditional. With no header, or a
		// header with a null value, the update is unconditional.
		Header ifMatchHeader = frontingServerRequest.getFirstHeader("If-Match");
		storageParams.setURI(updateUri);
		storageParams.setStream(StreamUtil.toStream(updatedResourceBytes));
		storageParams.setContentType(contentType);
		String eTag = null;
		if (ifMatchHeader != null) {
			eTag = ifMatchHeader.getValue();
			if (eTag != null) {
				storageParams.setIfMatches(eTag);
			}
		}
		
		// If the update throws, the exception propagates and the notification below is not sent.
		IServiceResponse jfsStorageResponse = IStorageService.UPDATE.create(storageParams).execute();
		
		reviewServiceInternal.sendReviewUpdateNotification(context, resourceDiffs);
		
		logger.debug("Exiting runTaskAndBlock() for review '" + reviewUri + "'");
		return jfsStorageResponse;
	}
	/**
	 * Selects every rrm:ParticipantResult whose rrm:associatedReview is the review. The URI is
	 * inserted verbatim, so review URI R yields the pattern ?uri rrm:associatedReview <R> .
	 */
	public static String buildResultsQueryForReview(String reviewUri) {
		StringBuilder sb = new StringBuilder();
		sb.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n");
		sb.append("PREFIX rrm: <" + XmlNamespaces.RRMReviews.getURL() + ">\n");
		sb.append("SELECT ?uri\n");
		sb.append("WHERE {\n");
		sb.append("    ?uri rrm:associatedReview <" + reviewUri + "> .\n");
		sb.append("    ?uri rdf:type rrm:ParticipantResult .\n");
		sb.append("}\n");
		return sb.toString();
	}
	@Override
	public String getName() {
		return "Review State Change Task";
	}
	@Override
	public String getComment() {
		return reviewUri;
	}

	@Override
	protected RDMStatus execute(IProgressMonitor monitor) throws Exception {
		monitor.beginTask(RRSNLS.getNLS(ServerMessages.class).Reviews_Save_Task, 100);
			try {
				logger.debug("Executing task: '" + getName() + "'");
				// Does the actual work, blocks until its done
				runTaskAndBlock();
			} finally {
				logger.debug("Scheduled task done, unlocking review '" + reviewUri + "'");
				// Unlocking in finally frees the review even after a failed save, so a later
				// lockReview for it does not keep raising conflicts.
				unlockReview(reviewUri);
				monitor.done();
			}
		logger.debug("Successfully completed executing task: '" + getName() + "'");
		
		return RDMStatus.OK;
	}
	
	/**
	 * Schedules the task, then swaps the placeholder for the monitoring uri. If execute has
	 * already finished and unlocked, no entry is created.
	 */
	public String scheduleIt() throws Exception{
		// The task is scheduled before the map is updated, so execute may already have finished
		// and unlocked the review by this point.
		schedule();
		String taskTrackerUri = getMonitoringURI().toString();
		synchronized (ReviewPutTask.class) {
			// Only a placeholder is replaced. If the entry is gone because the task already
			// finished, re-adding it would leave the review locked with nothing left to unlock it.
			if (TASK_NOT_STARTED_VALUE.equals(taskMap.get(reviewUri))) {
				taskMap.put(reviewUri, taskTrackerUri);
			}
		}
		logger.debug("Successfully scheduled task '" + getName() + "', uri '" + taskTrackerUri + "'");
		return taskTrackerUri;
	}
}
