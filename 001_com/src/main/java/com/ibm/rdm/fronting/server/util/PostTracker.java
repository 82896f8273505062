/*
 * Tracks posts by string id in four static queues: running, finished, failed and cancelled. It
 * also answers status checks for them as HTML or plain text. startPost admits an id into the
 * running queue under a configured cap, and finishPost moves it to finished. failPost moves it to
 * failed and clears it from both running and cancelled. cancelPost only marks the id, so the task
 * itself must poll isCancelled. Every public method is synchronized on the class, which keeps the
 * shared queues consistent across these calls.
 */
package com.ibm.rdm.fronting.server.util;

import com.google.common.collect.EvictingQueue;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.http.RMRestResponse;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.services.trs.internal.TrsStatus;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class PostTracker {
    private static final String FAILED = "failed";
    private static final String FINISHED = "finished";
    private static final String RUNNING = "running";
    private static final String CANCELLED = "cancelled";
    /**
     * A check value equal to this string asks for the full listing of all four queues instead of
     * one status.
     */
    private static final String CHECK_ALL = "ALL";
    /**
     * The queue holds at most three entries; offer on a full ArrayBlockingQueue returns false.
     */
    private static BlockingQueue<String> ongoingPosts = new ArrayBlockingQueue<String>(3);
    /**
     * Each history queue keeps the latest 100 ids; adding the 101st drops the oldest, whose check
     * then answers "unknown".
     */
    private static EvictingQueue<String> finishedPosts = EvictingQueue.create(100);
    private static EvictingQueue<String> failedPosts = EvictingQueue.create(100);
    private static EvictingQueue<String> cancelledPosts = EvictingQueue.create(100);
    
    public static synchronized IServiceResponse prepareCheckResponse(RestParams p) throws UnsupportedEncodingException 
    {
        RMRestResponse response = new RMRestResponse();
        String mime = p.getAccept();
        // The response is HTML only when the Accept header contains the HTML MIME type; any other
        // or missing header gets plain text.
        boolean asHTML = mime != null && mime.contains(HttpContentTypes.HTML.getMimeType());
        String content = null;
        URIUtil.ParsedURI requestUrl = p.getURI();
        String check = requestUrl.getFirstParamValue("check");
        // Any id found in no queue keeps "unknown". The queues are tested in order, so an id that
        // is both running and cancelled reports "running", and one that is both finished and
        // failed reports "finished".
        String msg = CHECK_ALL.equals(check) ? null : "unknown";
        if (ongoingPosts.contains(check)) {
        	msg = RUNNING;
        } else if (finishedPosts.contains(check)) {
        	msg = FINISHED;
        } else if (failedPosts.contains(check)) {
        	msg = FAILED;
        } else if (cancelledPosts.contains(check)){
        	msg = CANCELLED;
        }
        
        if (asHTML) {
            content = createResponseContent(true, msg);
            response.setContentType(HttpContentTypes.HTML.getMimeType());
        } else {
            content = createResponseContent(false, msg);
            response.setContentType(HttpContentTypes.TextPlain.getMimeType());
        }
        if (content != null) {
            ByteArrayInputStream stream = new ByteArrayInputStream(content.getBytes(CharSet.Utf8.getJavaCanonicalForm()));
            response.setStream(stream);
        } else if (msg != null){
        	response.setReason(msg);
        	ByteArrayInputStream stream = new ByteArrayInputStream(msg.getBytes(CharSet.Utf8.getJavaCanonicalForm()));
            response.setStream(stream);
        }
        // The status is 200 for every outcome, including "unknown", so callers must read the body
        // to learn the state.
        response.setStatusCode(200);
        return response;
    }

    private static String createResponseContent(boolean asHtml, String singleMessage) {
        TrsStatus.TextResponseBuilder response = new TrsStatus.TextResponseBuilder(asHtml);
        response.begin();
        // A null message means the full listing: one level-2 header per state, then one paragraph
        // per id in queue order, oldest first.
        if (singleMessage == null) {
	        
	        response.headerStart(2).appendMessage(RUNNING).headerEnd(2);
	        for (String post : ongoingPosts) {
	            response.paragraphStart().appendMessage(post).paragraphEnd();
	        }

	        response.headerStart(2).appendMessage(FINISHED).headerEnd(2);
	        for (String post : finishedPosts) {
	            response.paragraphStart().appendMessage(post).paragraphEnd();
	        }

	        response.headerStart(2).appendMessage(FAILED).headerEnd(2);
	        for (String post : failedPosts) {
	            response.paragraphStart().appendMessage(post).paragraphEnd();
	        }
	        
	        response.headerStart(2).appendMessage(CANCELLED).headerEnd(2);
	        for (String post : cancelledPosts) {
	            response.paragraphStart().appendMessage(post).paragraphEnd();
	        }
        } else {
        	 response.paragraphStart().appendMessage(singleMessage).paragraphEnd();
        }
        response.complete();
        return response.toString();
    }
    
    public static synchronized boolean startPost(String postUUID){
    	int maxPosts = Config.getInstance().getMaxTRSMaintenancePosts();
    	// For example, with a cap of 2 and two ids running, 2 + 1 > 2, so the call returns false
    	// without offering. There is no duplicate check, so the same id can take two slots.
    	if ((ongoingPosts.size() + 1) > maxPosts) {
    		return false;
    	}
    	return ongoingPosts.offer(postUUID);
    	
    }
    
    public static synchronized void failPost(String postUUID){
    	ongoingPosts.remove(postUUID);
    	// Clearing the id from cancelled makes isCancelled return false after a failure; the
    	// contains test keeps failed free of duplicates.
    	cancelledPosts.remove(postUUID);
    	if (!failedPosts.contains(postUUID)){
    		failedPosts.add(postUUID);
    	}
    } 

	public static synchronized void finishPost(String postUUID) {
		// Only an id still running is recorded, so finishing an unknown, failed or already
		// finished id does nothing.
		if (ongoingPosts.remove(postUUID)){
			finishedPosts.add(postUUID);
		}
	}
	
	public static synchronized void cancelPost(String postUUID){
		// The id stays in the running queue, and repeated calls add duplicates that each use one
		// of the 100 slots.
		cancelledPosts.add(postUUID);
	}
	
	public static synchronized boolean isCancelled(String postUUID){
		return cancelledPosts.contains(postUUID);
	}
}
