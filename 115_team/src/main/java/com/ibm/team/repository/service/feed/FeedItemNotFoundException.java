package com.ibm.team.repository.service.feed;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * The item a feed request is about does not exist.
 */
public class FeedItemNotFoundException extends TeamRepositoryException {

	/**
	 * Kept fixed so serialized instances stay compatible across builds that leave the fields
	 * unchanged.
	 */
	private static final long serialVersionUID = 1L;

	public FeedItemNotFoundException(String message) {
		super(message);
	}

	public FeedItemNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}
