/*
 * Adds participant identity, participant URL and review role to the review user information.
 */
package com.ibm.rdm.fronting.server.common.validation;

public interface ICurrentParticipantResultUserInfo extends ICurrentReviewUserInfo {

	public abstract boolean isParticipant();

	public abstract String getParticipantUrl();

	public abstract String getReviewRole();

}
