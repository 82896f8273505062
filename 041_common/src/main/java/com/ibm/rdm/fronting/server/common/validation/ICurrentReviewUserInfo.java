/*
 * Read-only view of review ownership, the current user's URL and whether the user holds the
 * modify-any-review role.
 */
package com.ibm.rdm.fronting.server.common.validation;

public interface ICurrentReviewUserInfo {

	public abstract boolean isReviewOwner();

	public abstract String getReviewOwnerUrl();

	public abstract String getCurrentUserUrl();

	public abstract boolean hasModifyAnyReviewRole();

}
