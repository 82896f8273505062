/*
 * Pairs a review URL with that review's participant results; the cache matches entries on
 * reviewUrl alone.
 */
package com.ibm.rdm.review.model.util;

import com.ibm.rdm.review.model.ParticipantResult;

import java.util.List;

public class ParticipantResultModel {
	String reviewUrl;
	List<ParticipantResult> results;
	public ParticipantResultModel(String reviewUrl, List<ParticipantResult> results){
		this.reviewUrl = reviewUrl;
		this.results = results;
	}
}
