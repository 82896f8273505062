package com.ibm.rdm.repository.client.query.model;

import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;

/**
 * An extended entry that is also read with the number of comments on the resource.
 */
public class ExtendedEntryWithCommentCount extends ExtendedEntry {

	/**
	 * The properties requested by a describe: those of the extended entry and the comment count.
	 */
	public static QueryProperty[] SUPPORTED_FETCH_PROPERTIES;
	static {
		// Copied once at class initialization: the extended properties in the same order, with the
		// comment count last. The 10 properties here become 11.
		QueryProperty[] extended = ExtendedEntry.SUPPORTED_FETCH_PROPERTIES;
		SUPPORTED_FETCH_PROPERTIES = new QueryProperty[extended.length + 1];
		System.arraycopy(extended, 0, SUPPORTED_FETCH_PROPERTIES, 0, extended.length);
		SUPPORTED_FETCH_PROPERTIES[extended.length] = ResourceProperties.COMMENT_COUNT;
	}

	@Override
	public QueryProperty[] getPropertiesForDescribe() {
		return SUPPORTED_FETCH_PROPERTIES;
	}
}
