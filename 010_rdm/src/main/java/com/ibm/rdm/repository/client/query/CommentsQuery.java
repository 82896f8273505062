package com.ibm.rdm.repository.client.query;

/**
 * The properties of a comment, as the comments feeds carry them (the elements of the commenting
 * namespace, and the comment's own URL as its term).
 */
public class CommentsQuery {

	/**
	 * Only a holder of the property constants; never instantiated.
	 */
	private CommentsQuery() {
	}

	/** The URL of the comment. */
	public static final QueryProperty<String> TERM = QueryProperty.newStringProperty("term"); //$NON-NLS-1$
	/** The id of the element of the commented resource the comment is on. */
	public static final QueryProperty<String> LOCATION_ID = QueryProperty.newStringProperty("locationId"); //$NON-NLS-1$
	/**
	 * The comment body as the feed element carries it.
	 */
	public static final QueryProperty<String> TEXT = QueryProperty.newStringProperty("text"); //$NON-NLS-1$
	/**
	 * Kept as the string the feed carries; no ordering of priorities is applied here.
	 */
	public static final QueryProperty<String> PRIORITY = QueryProperty.newStringProperty("priority"); //$NON-NLS-1$
	/** The user the comment is directed to. */
	public static final QueryProperty<String> DIRECTED_TO = QueryProperty.newStringProperty("directedTo"); //$NON-NLS-1$
	/** The comment this one replies to. */
	public static final QueryProperty<String> PARENT = QueryProperty.newStringProperty("parentComment"); //$NON-NLS-1$
	/** The first comment of the thread. */
	public static final QueryProperty<String> ROOT = QueryProperty.newStringProperty("rootComment"); //$NON-NLS-1$
	/** "true" for a resolved comment. */
	public static final QueryProperty<String> IS_RESOLVED = QueryProperty.newStringProperty("isResolved"); //$NON-NLS-1$
	/** The commented resource. */
	public static final QueryProperty<String> RESOURCE_URI = QueryProperty.newStringProperty("resourceUri"); //$NON-NLS-1$
	/** The review the comment was made in, if any. */
	public static final QueryProperty<String> REVIEW_ID = QueryProperty.newStringProperty("reviewId"); //$NON-NLS-1$
}
