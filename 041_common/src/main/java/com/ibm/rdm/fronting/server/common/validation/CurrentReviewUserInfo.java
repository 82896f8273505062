/*
 * Records, for one review, the owner URL and the current user's URL, each resolved against the
 * review resource's URI by RelativeUriUtil. It also keeps whether the user holds the
 * modify-any-review role. isReviewOwner is a plain string comparison of the two resolved URLs.
 */
package com.ibm.rdm.fronting.server.common.validation;

import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.rdm.fronting.server.common.diff.IResourceDiffDescriptor;
import com.ibm.rdm.fronting.server.common.jena.core.RRMReviews;
import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;

import org.apache.commons.lang.NullArgumentException;

public class CurrentReviewUserInfo implements ICurrentReviewUserInfo {
	
	private String reviewOwnerUrl;	
	private String currentUserUrl;	
	private boolean userHasModifyAnyReviewRole = false;
	
	public CurrentReviewUserInfo(IResourceDiffDescriptor changes, 
										 String currentUserUrl, 
										 Resource reviewResource,
										 boolean userHasModifyAnyReviewRole) {
		// Both required arguments are checked before any lookup; changes is neither checked nor
		// used in this constructor.
		if (currentUserUrl == null) {
			throw new NullArgumentException("currentUserUrl");
		}				
		if (reviewResource == null) {
			throw new NullArgumentException("reviewResource");
		}
		
		Statement associatedReviewOwnerProp = reviewResource.getProperty(RRMReviews.owner);
		if (associatedReviewOwnerProp == null) {
			// A review without an owner statement cannot be described, so construction fails.
			throw new RuntimeException("The associated Review did not assert the property: <" + RRMReviews.owner.getURI() + ">" );
		}
		// Resolving the owner and the current user against the same base lets isReviewOwner
		// compare like forms.
		reviewOwnerUrl = RelativeUriUtil.resolveRelativeUri(reviewResource.getURI(), associatedReviewOwnerProp.getObject().toString());
		
		this.currentUserUrl = RelativeUriUtil.resolveRelativeUri(reviewResource.getURI(),currentUserUrl);
		this.userHasModifyAnyReviewRole = userHasModifyAnyReviewRole;
	}	
	
	/* (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.common.validation.ICurrentReviewUserInfo#isReviewOwner()
	 */
	public boolean isReviewOwner() {		
		return currentUserUrl.equals(reviewOwnerUrl);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.common.validation.ICurrentReviewUserInfo#getReviewOwnerUrl()
	 */
	public String getReviewOwnerUrl() {		
		return reviewOwnerUrl;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.common.validation.ICurrentReviewUserInfo#getCurrentUserUrl()
	 */
	public String getCurrentUserUrl() {
		return currentUserUrl;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.common.validation.ICurrentReviewUserInfo#hasModifyAnyReviewRole()
	 */
	public boolean hasModifyAnyReviewRole() {
		return this.userHasModifyAnyReviewRole;
	}
}
