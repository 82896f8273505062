/*
 * Holds the validity service's shared constants: the default profile context, the integer status
 * codes, and, in PARAMS, the string keys under which request and response values are stored.
 * ValidityParams reads and writes several of these keys.
 */
package com.ibm.rdm.fronting.server.services.validity;

public final class Validity {
	/**
	 * The only profile id. ValidityParams.getProfileId always returns it.
	 */
	public static final String DEFAULT_CONTEXT = "DEFAULT_CONTEXT";
	/**
	 * Status codes: 1 valid, 2 invalid, 3 unknown, and -1 ignored. These are the ints that
	 * ValidityParams.setValidityStatus stores.
	 */
	public static final int STATUS_IGNORED = -1;
	public static final int STATUS_VALID = 1;
	public static final int STATUS_INVALID = 2;
	public static final int STATUS_UNKNOWN = 3;
	
	/**
	 * ValidityParams stores target concepts, target version, bound concepts and versions, link
	 * type, description and validity details under these keys. Its source concepts, source version
	 * and content hashes use literal keys instead.
	 */
	public static class PARAMS {
		public static final String LINK_TYPE = "linkType";
		public static final String SRC_CONCEPT = "srcConcept";
		public static final String SRC_CONCEPTS = "srcConcepts";
		public static final String CONCEPT_URI = "conceptUri";
		public static final String SRC_VERSION = "srcVersion";
		public static final String SOURCE_BOUND_VERSION = "sourceBoundVersion";
		public static final String SOURCE_BOUND_CONCEPT = "sourceBoundConcept";
		public static final String TARGET_CONCEPT = "targetConcept";
		public static final String TARGET_CONCEPTS = "targetConcepts";
		public static final String TARGET_VERSION = "targetVersion";
		public static final String TARGET_BOUND_VERSION = "targetBoundVersion";
		public static final String TARGET_BOUND_CONCEPT = "targetBoundConcept";
		public static final String VALID_TARGET_VERSIONS = "validTargetVersions";
		public static final String VALID_SOURCE_VERSIONS = "validSourceVersions";
		public static final String IS_VALID = "isValid";
		public static final String IS_ENABLED = "isEnabled";
		public static final String GET_INFO = "getInfo";
		public static final String ROLLUP = "rollup";
		public static final String VALIDITY_DETAILS = "validityDetails";
		public static final String UPDATE_VALIDITY = "updateValidity";
		public static final String BULK_UPDATE = "bulkUpdate";
		public static final String TOTAL_VALID = "totalValid";
		public static final String TOTAL_INVALID = "totalInvalid";
		public static final String TOTAL_UNKNOWN = "totalUnknown";
		public static final String STATUS = "status";
		public static final String EXCLUDED = "excludedFromRollup";
		/**
		 * Declared as Object rather than String, like TOTAL_ERRORS and TOTAL_EXCLUDED. Its text
		 * "linkUri" is the literal key used by ValidityParams.setLinkUri.
		 */
		public static final Object LINK_URI = "linkUri";
		public static final String ERROR = "error";
		public static final String ERRORS = "errors";
		public static final Object TOTAL_ERRORS = "totalErrors";
		public static final Object TOTAL_EXCLUDED = "totalExcluded";
		public static final String CONTRIBUTOR = "contributor";
		public static final String MODIFIED = "modified";
		public static final String DESCRIPTION = "validityDescription";
		public static final String VALIDITY_HISTORY = "validityHistory";
	}
}
