/*
 * Shares one ClientSideReview per URI by reference counting. checkoutEditModel loads the review on
 * first use and raises its count; checkinEditModel lowers the count and drops the entry at zero.
 */
package com.ibm.rdm.review;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.review.model.ClientSideReview;
import com.ibm.rdm.review.ui.util.ReviewUtil;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class ReviewModelManager {
	private static ReviewModelManager INSTANCE = null;
	
	public static ReviewModelManager getInstance(){
		if (INSTANCE == null){
			INSTANCE = new ReviewModelManager();
		}
		return INSTANCE;
	}
	
	private final Map<String, ReviewModelTracker> URI_TO_MODEL = new HashMap<String, ReviewModelTracker>();
	
	/**
	 * Must follow a checkoutEditModel for the same uri, since the map entry is used without a null
	 * check.
	 */
	public synchronized void checkinEditModel(String uri){
		//decrement the usage count
		ReviewModelTracker model = URI_TO_MODEL.get(uri);
		model.usageCount--;
		if (model.usageCount == 0){
			URI_TO_MODEL.remove(uri);
		}
	}
	
	/**
	 * Example: two checkouts of one uri load it once and leave the count at 2, and two checkins
	 * then remove it. If loading throws, nothing is stored.
	 */
	public synchronized ClientSideReview checkoutEditModel(String uri) throws IOException{
		ReviewModelTracker tracker = URI_TO_MODEL.get(uri);
		if (tracker == null){
			Project project = ProjectUtil.getInstance().getProject(new URL(uri));
			tracker = new ReviewModelTracker(ReviewUtil.getReview(project, uri));
			URI_TO_MODEL.put(uri, tracker);
		}
		tracker.usageCount++;
		return tracker.review;
	}
	
	private class ReviewModelTracker {
		private ClientSideReview review;
		private int usageCount = 0;
		private ReviewModelTracker(ClientSideReview review){
			this.review = review;
		}
	}
}
