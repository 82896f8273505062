/*
 * Provides typed accessors over the CoreParams parameter store for validity requests. Each setter
 * writes one named parameter and returns this for chaining. Each getter reads the parameter back
 * with a cast, so a value must be read as the type it was written with. Target and source concepts
 * are kept as lists whose first element is the single concept, so the single-value and list
 * accessors share one entry.
 */
package com.ibm.rdm.fronting.server.services.validity;

import com.google.common.collect.Lists;
import com.ibm.rdm.fronting.server.core.CoreParams;

import java.util.List;

public class ValidityParams extends CoreParams {

	private static final long serialVersionUID = 8043767502705819468L;

	/**
	 * Inserts at index 0 of the existing list, or of a new one, so getTargetConcept returns the
	 * latest value. Setting A then B stores [B, A], and getTargetConcept gives B. The stored list
	 * is changed in place and then written back.
	 */
	public ValidityParams setTargetConcept(String conceptUrl) {
		@SuppressWarnings("unchecked")
		List<String> concepts = (List<String>) getParameter(Validity.PARAMS.TARGET_CONCEPTS);
		
		if (concepts == null) {
			concepts = Lists.newArrayList();
		}
		
		concepts.add(0, conceptUrl);
		setParameter(Validity.PARAMS.TARGET_CONCEPTS, concepts);
		return this;
	}
	
	public String getTargetConcept() {
		@SuppressWarnings("unchecked")
		List<String> concepts = (List<String>) getParameter(Validity.PARAMS.TARGET_CONCEPTS);
		
		// Returns null for an unset parameter or an empty list, for example after
		// setTargetConcepts with an empty list.
		if (concepts == null || concepts.isEmpty()) {
			return null;
		}
		
		return concepts.get(0);
	}

	/**
	 * Replaces the whole list, so any concept added earlier through setTargetConcept is dropped.
	 */
	public ValidityParams setTargetConcepts(List<String> conceptUrls) {
		setParameter(Validity.PARAMS.TARGET_CONCEPTS, conceptUrls);
		return this;
	}

	@SuppressWarnings("unchecked")
	public List<String> getTargetConcepts() {
		return (List<String>)getParameter(Validity.PARAMS.TARGET_CONCEPTS);
	}

	public ValidityParams setTargetVersion(String versionUrl) {
		setParameter(Validity.PARAMS.TARGET_VERSION, versionUrl);
		return this;
	}
	
	public String getTargetVersion() {
		return (String)getParameter(Validity.PARAMS.TARGET_VERSION);
	}
	
	public ValidityParams setTargetContentHash(String contentHash) {
		setParameter("targetContentHash", contentHash);
		return this;
	}
	
	public String getTargetContentHash() {
		return (String)getParameter("targetContentHash");
	}

	public String getTargetBoundVersion() {
		return (String)getParameter(Validity.PARAMS.TARGET_BOUND_VERSION);
	}

	public ValidityParams setTargetBoundVersion(String targetBoundVersion) {
		setParameter(Validity.PARAMS.TARGET_BOUND_VERSION, targetBoundVersion);
		return this;
	}

	public String getTargetBoundConcept() {
		return (String)getParameter(Validity.PARAMS.TARGET_BOUND_CONCEPT);
	}

	public ValidityParams setTargetBoundConcept(String targetBoundConcept) {
		setParameter(Validity.PARAMS.TARGET_BOUND_CONCEPT, targetBoundConcept);
		return this;
	}

	/**
	 * Uses the same front-insert scheme as setTargetConcept, but under the literal key
	 * "sourceConcepts". That key differs from Validity.PARAMS.SRC_CONCEPTS ("srcConcepts"), so
	 * values written here are not found under that constant.
	 */
	public ValidityParams setSourceConcept(String conceptUrl) {
		@SuppressWarnings("unchecked")
		List<String> concepts = (List<String>) getParameter("sourceConcepts");
		
		if (concepts == null) {
			concepts = Lists.newArrayList();
		}
		
		concepts.add(0, conceptUrl);
		setParameter("sourceConcepts", concepts);
		return this;
	}
	
	public String getSourceConcept() {
		@SuppressWarnings("unchecked")
		List<String> concepts = (List<String>) getParameter("sourceConcepts");
		
		if (concepts == null || concepts.isEmpty()) {
			return null;
		}
		
		return concepts.get(0);
	}

	/**
	 * Replaces the whole source list, dropping anything added through setSourceConcept.
	 */
	public ValidityParams setSourceConcepts(List<String> conceptUrl) {
		setParameter("sourceConcepts", conceptUrl);
		return this;
	}

	@SuppressWarnings("unchecked")
	public List<String> getSourceConcepts() {
		return (List<String>)getParameter("sourceConcepts");
	}

	public ValidityParams setSourceVersion(String versionUrl) {
		setParameter("sourceVersion", versionUrl);
		return this;
	}

	public String getSourceVersion() {
		return (String)getParameter("sourceVersion");
	}
	
	public ValidityParams setSourceContentHash(String contentHash) {
		setParameter("sourceContentHash", contentHash);
		return this;
	}

	public String getSourceBoundVersion() {
		return (String)getParameter(Validity.PARAMS.SOURCE_BOUND_VERSION);
	}

	public ValidityParams setSourceBoundVersion(String sourceBoundVersion) {
		setParameter(Validity.PARAMS.SOURCE_BOUND_VERSION, sourceBoundVersion);
		return this;
	}

	public String getSourceBoundConcept() {
		return (String)getParameter(Validity.PARAMS.SOURCE_BOUND_CONCEPT);
	}

	public ValidityParams setSourceBoundConcept(String sourceBoundConcept) {
		setParameter(Validity.PARAMS.SOURCE_BOUND_CONCEPT, sourceBoundConcept);
		return this;
	}
	
	public String getSourceContentHash() {
		return (String)getParameter("sourceContentHash");
	}

	public ValidityParams setLinkType(String linkType) {
		setParameter(Validity.PARAMS.LINK_TYPE, linkType);
		return this;
	}
	
	
	/**
	 * 
	 * Multiple profiles are not supported; this always returns
	 * Validity.DEFAULT_CONTEXT
	 * 
	 * @return Validity.DEFAULT_CONTEXT
	 */
	
	public String getProfileId() {
		return Validity.DEFAULT_CONTEXT;
	}
	
	
	public String getLinkType() {
		return (String)getParameter(Validity.PARAMS.LINK_TYPE);
	}

	public ValidityParams setValidityDescription(String value) {
		setParameter(Validity.PARAMS.DESCRIPTION, value);
		return this;
		
	}
	
	public String getValidityDescription() {
		return (String)getParameter(Validity.PARAMS.DESCRIPTION);
	}


	public ValidityParams setValidityStatus(int status) {
		// The int is autoboxed to Integer. Pass one of the Validity STATUS_ constants, for example
		// 2 for invalid.
		setParameter("validityStatus", status);
		return this;
		
	}

	/**
	 * Unboxes the stored Integer, so a null parameter value throws NullPointerException. Call it
	 * only after setValidityStatus.
	 */
	public int getValidityStatus() {
		return (Integer)getParameter("validityStatus");
	}

	public ValidityParams setValidityLinks(List<SimpleValidityLink> rollupLinks) {
		setParameter("validityLinks", rollupLinks);
		return this;
	}

	/**
	 * Unchecked cast of the stored list; its elements are whatever setValidityLinks stored.
	 */
	public List<SimpleValidityLink> getValidityLinks() {
		return (List<SimpleValidityLink>)getParameter("validityLinks");
	}

	public ValidityParams setValidityDetails(boolean value) {
		setParameter(Validity.PARAMS.VALIDITY_DETAILS, value);
		return this;
	}
	
	public boolean getValidityDetails() {
		// Same unboxing rule as getValidityStatus: a null value throws NullPointerException.
		// getConfigIsEnabled differs by passing false to getBoolean.
		return (Boolean)getParameter(Validity.PARAMS.VALIDITY_DETAILS);
	}
	
	
	/**
	 * Marks whether the "enabled" field of the validity configuration
	 * is being updated.
	 * 
	 * @param isEnabled
	 * @return this instance
	 */
	public ValidityParams setConfigIsEnabled(boolean isEnabled) {
		setParameter("configIsEnabled", isEnabled);
		return this;
	}
	
	public boolean getConfigIsEnabled() {
		return getBoolean("configIsEnabled", false);
	}
	
	/**
	 * Writes under the same key text as Validity.PARAMS.LINK_URI.
	 */
	public ValidityParams setLinkUri(String linkUri) {
		setParameter("linkUri", linkUri);
		return this;
	}

	public String getLinkUri() {
		return (String)getParameter("linkUri");
	}
}
