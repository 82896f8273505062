/*
 * Gives each migration issue a fixed string key of the form "migrationIssueReporting_<suffix>":
 * every constant passes its key literal to the constructor, which stores it in a final field, and
 * getMessageId hands it back. The keys are exact, case-sensitive strings, unique across all
 * constants.
 */
package com.ibm.rdm.repotools.internal.migration.m06.reporting.migrationissues;

/**
 * The key text does not always mirror the constant name, for example INVALID_CONTENT_RESET carries
 * "skippingRevisionInvalidTextValue", so look keys up by their string rather than deriving them
 * from names.
 */
public enum IssueMessageId {
	FOLDER_LOOKUP_ERROR("migrationIssueReporting_folderLookupFailure"),
	STATE_TRANFORMATION_FAILURE("migrationIssueReporting_stateTransformationFailure"),
	SKIP_ROOT_INVALID_STATE("migrationIssueReporting_skippingRootInvalidState"),
	SKIP_BINDING_INVALID_STATE("migrationIssueReporting_skippingBindingInvalidState"),
	SKIP_BINDING_NO_FORMAT("migrationIssueReporting_skippingBindingNoFormat"),
	INVALID_CONTENT_RESET("migrationIssueReporting_skippingRevisionInvalidTextValue"),
	MULTIPLE_MAPPING_IN_CONFIGURATION("migrationIssueReporting_multipleMappingInConfiguration"),
	HANDLE_FALLBACK_FAILURE("migrationIssueReporting_handleFallbackFailure"),
	NO_STATE_UPGRADE("migrationIssueReporting_noStateUpgrade"),
	NO_LAST_STATE_UPGRADE("migrationIssueReporting_noLastStateUpgrade"),
	FOLDER_INVALID_COMPONENT("migrationIssueReporting_folderWithInvalidComponentId"),
	/**
	 * The link constants from here through UNABLE_TO_DETERMINE_PREDICATE_URI each take a separate
	 * key, so one link problem can be reported with a specific cause.
	 */
	LINK_WITH_ILL_FORMED_URI("migrationIssueReporting_linkWithIllFormedUri"),
	UNABLE_TO_DETERMINE_LINK_HANDLE("migrationIssueReporting_unableToDetemineLinkHandle"),
	UNABLE_TO_DETERMINE_SUBJECT_URI_OF_LINK("migrationIssueReporting_unableToDetemineSubjectUriOfLink"),
	UNABLE_TO_DETERMINE_OBJECT_URI_OF_LINK("migrationIssueReporting_unableToDetemineObjectUriOfLink"),
	UNABLE_TO_DETERMINE_PREDICATE_HANDLE("migrationIssueReporting_unableToDeteminePredicateHandle"),
	UNABLE_TO_DETERMINE_PREDICATE_URI("migrationIssueReporting_unableToDeteminePredicateUri"),
	ERROR_MIGRATING_STATE("migrationIssueReporting_errorMigratingState"),
	IGNORE_TRANSFORMED_STATE("migrationIssueReporting_ignoreTransformedState"),
	/**
	 * These four come in mirrored pairs: DIAGRAM_TEXT and TEXT_DIAGRAM are distinct keys, so the
	 * word order in each pair picks a different message.
	 */
	INCONSISTENT_DIAGRAM_TEXT_FORMAT("migrationIssueReporting_inconsistentDiagramTextFormat"),
	INCONSISTENT_TEXT_DIAGRAM_FORMAT("migrationIssueReporting_inconsistentTextDiagramFormat"),
	INCONSISTENT_WRAPPER_TEXT_FORMAT("migrationIssueReporting_inconsistentWrapperTextFormat"),
	INCONSISTENT_TEXT_WRAPPER_FORMAT("migrationIssueReporting_inconsistentTextWrapperFormat"),
	ATTRIBUTE_DEFINITION_SKIPPED("migrationIssueReporting_attributeDefinitionSkipped"),
	/**
	 * This is the only key with an underscore inside its suffix and an all-lowercase tail; keep it
	 * exactly as written when matching it elsewhere.
	 */
	PRODUCER_STATE_ADD_FAILED("migrationIssueReporting_producer_stateaddfailed"),
	NO_TRANSFORMATION_RESULT("migrationIssueReporting_noTransformationResult"),
	MAP_DELETION_FAILED("migrationIssueReporting_mapDeletionFailed"),
	DELETION_QUERY_FAILED("migrationIssueReporting_deletionQueryFailed"),
	RESOURCE_FETCH_FAILED("migrationIssueReporting_resourceFetchFailed"),
	QUERY_ERROR("migrationIssueReporting_queryerror"),
	INVALID_CONFIGURATION("migrationIssueReporting_invalidConfiguration"),
	ADD_TO_QUEUE_FAILED("migrationIssueReporting_queueAddFailed"),
	CONSUMER_PROCESSING_INTERRUPTED("migrationIssueReporting_consumerProcessingInterupted"),
	CONSUMER_PROCESSING_ERROR("migrationIssueReporting_consumerProcessingError"),
	PREDECESSOR_CHECK_FAILED("migrationIssueReporting_predecessorCheckFailed"),
	UNABLE_TO_LOAD_RESOURCE("migrationIssueReporting_unableToLoadResource"),
	PARSE_TIMESTAMP_FAILED("migrationIssueReporting_parseTimpstampFailed"),
	PARSE_ATTR_TO_TIMESTAMP_FAILED("migrationIssueReporting_parseAttrToTimpstampFailed"),
	JPI_TO_URL_FAILED("migrationIssueReporting_jpiToUrlMappingFailed"),
	PRODUCER_COMPLETED_WITH_ERRORS("migrationIssueReporting_producerCompletedWithErrors"),
	CONSUMER_COMPLETED_WITH_ERRORS("migrationIssueReporting_consumerCompletedWithErrors"),
	UNKNOWN_THROWABLE("migrationIssueReporting_unknownThrowable"),
	UNABLE_TO_MIGRATE_TYPE_MODEL("migrationIssueReporting_unableToMigrateTypeModel"),
	TRUNCATION_OF_LINK_TITLE("migrationIssueReporting_truncationOfLinkTitle"),
	INVALID_PRIMARY_TEXT("migrationIssueReporting_invalidPrimaryText"),
	
	/**
	 * TMP_ERROR_MESSAGE stays last, and the semicolon below closes the constant list; new
	 * constants go above it. Reordering changes ordinal() and the values() order.
	 */
	TMP_ERROR_MESSAGE("migrationIssueReporting_tmpErrorMessage")
	; 
	
	/**
	 * This field is final and set once per constant, so it never changes after the enum is loaded.
	 */
	private final String messageId;

	/**
	 * The parameter is named errorId, but it is stored unchanged as the message key.
	 */
	private IssueMessageId(String errorId) {
		this.messageId = errorId;		
	}
	
	/**
	 * This never returns null, because every constant passes a non-null literal.
	 */
	public String getMessageId() {
		return this.messageId;
	}
}
