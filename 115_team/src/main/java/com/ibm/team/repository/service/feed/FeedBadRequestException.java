package com.ibm.team.repository.service.feed;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * A feed request the feed service cannot answer as asked (e.g. an unknown provider or bad parameters).
 */
public class FeedBadRequestException extends TeamRepositoryException {

	/**
	 * Kept fixed so serialized instances stay compatible across builds that leave the fields
	 * unchanged.
	 */
	private static final long serialVersionUID = 1L;

	public FeedBadRequestException(String message) {
		super(message);
	}

	public FeedBadRequestException(String message, Throwable cause) {
		super(message, cause);
	}
}
