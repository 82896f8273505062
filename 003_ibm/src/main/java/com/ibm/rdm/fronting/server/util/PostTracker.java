/*
 * Tracks maintenance posts by id in three static collections: running, the last 100 finished and
 * the last 100 failed, and answers status queries about them. startPost admits an id while the
 * running count is below the configured maximum, and finishPost or failPost move it from running
 * into the matching history. prepareCheckResponse reads the "check" query parameter and reports
 * that id's state, or with "ALL" lists every id grouped by state. Every public method is
 * synchronized on the class, so moves and lookups do not interleave.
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
	
	/**
	 * These words serve both as the single-state answer and as the section headers in the full
	 * listing.
	 */
	private static final String FAILED = "failed";
	private static final String FINISHED = "finished";
	private static final String RUNNING = "running";
	private static final String CHECK_ALL = "ALL";
	/**
	 * At most 3 posts can run at once whatever the configured maximum is, since the
	 * ArrayBlockingQueue holds at most 3 ids.
	 */
	private static BlockingQueue<String>     ongoingPosts  = new ArrayBlockingQueue<String>(3);
	/**
	 * Once 100 ids are held, adding another evicts the oldest; the same id can appear more than
	 * once.
	 */
	private static EvictingQueue<String>     finishedPosts = EvictingQueue.create(100);
	private static EvictingQueue<String>     failedPosts   = EvictingQueue.create(100);
	
	public synchronized static IServiceResponse prepareCheckResponse(RestParams params) throws UnsupportedEncodingException{
		RMRestResponse response = new RMRestResponse();
		String content = null;

		String mime = params.getAccept();
		boolean asHTML = (mime != null && mime.contains(HttpContentTypes.HTML.getMimeType()));
		
		URIUtil.ParsedURI requestUrl = params.getURI();
		String check = requestUrl.getFirstParamValue("check");
		// A null message selects the full listing; an id found nowhere keeps "unknown". Lookup
		// runs running, finished, failed, and the first match wins.
		String msg = (CHECK_ALL.equals(check)) ? null : "unknown";
		if (ongoingPosts.contains(check)){
			msg = RUNNING;
		} else if (finishedPosts.contains(check)){
			msg = FINISHED;
		} else if (failedPosts.contains(check)){
			msg = FAILED;
		} 

		if(asHTML){
			content = createResponseContent(true, msg);
			response.setContentType(HttpContentTypes.HTML.getMimeType());
		} else {
			content = createResponseContent(false, msg);
			response.setContentType(HttpContentTypes.TextPlain.getMimeType());
		}
		
		// The built report is used whenever present; the raw message as reason and body is the
		// path taken only if no content was built.
		if (content != null){
			ByteArrayInputStream stream = new ByteArrayInputStream(content.getBytes(CharSet.Utf8.getJavaCanonicalForm()));
			response.setStream(stream);				
		} else if (msg != null){
			response.setReason(msg);
			ByteArrayInputStream stream = new ByteArrayInputStream(msg.getBytes(CharSet.Utf8.getJavaCanonicalForm()));
			response.setStream(stream);				
		}
		// The status is 200 even for an unknown id, so callers read the state from the body.
		response.setStatusCode(200);
		return response;
	}
	
	/**
	 * Each section lists ids in queue order, oldest first.
	 */
	private static String createResponseContent(boolean asHtml, String singleMessage) {
		
		TrsStatus.TextResponseBuilder response = new TrsStatus.TextResponseBuilder(asHtml);
		response.begin();
		
		if (singleMessage == null){
			response.headerStart(2).appendMessage(RUNNING).headerEnd(2);
			for (String post : ongoingPosts){
				response.paragraphStart().appendMessage(post).paragraphEnd();
			}
			response.headerStart(2).appendMessage(FINISHED).headerEnd(2);
			for (String post : finishedPosts){
				response.paragraphStart().appendMessage(post).paragraphEnd();
			}
			response.headerStart(2).appendMessage(FAILED).headerEnd(2);
			for (String post : failedPosts){
				response.paragraphStart().appendMessage(post).paragraphEnd();
			}
		} else {
			response.paragraphStart().appendMessage(singleMessage).paragraphEnd();
		}
		
		response.complete();
		return response.toString();
	}
	
	/**
	 * Example: maximum 2 with 2 running gives 3 > 2, so the id is refused. offer does not block;
	 * it returns false when the queue is full.
	 */
	public synchronized static boolean startPost(String postUUID){
		int maxPosts = Config.getInstance().getMaxTRSMaintenancePosts();
		if ((ongoingPosts.size() + 1) > maxPosts){
			return false;
		} 
						
		return ongoingPosts.offer(postUUID);
	}
	
	/**
	 * If the id is not running, remove changes nothing and the id is still recorded as failed;
	 * finishPost behaves the same way.
	 */
	public synchronized static void failPost(String postUUID){
		ongoingPosts.remove(postUUID);
		failedPosts.add(postUUID);
	}
	
	public synchronized static void finishPost(String postUUID){
		ongoingPosts.remove(postUUID);
		finishedPosts.add(postUUID);
	}
}
