package com.ibm.rdm.repository.client.query.model;

import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;

/**
 * An entry read with the properties the repository keeps beside a resource: its folder and tags
 * as well as its common properties.
 */
public class ExtendedEntry extends Entry {

	/**
	 * The properties requested by a describe; others are ignored when parsing.
	 */
	public static QueryProperty[] SUPPORTED_FETCH_PROPERTIES = new QueryProperty[] {
		ResourceProperties.URL,
		ResourceProperties.NAME,
		ResourceProperties.CONTENT_TYPE,
		ResourceProperties.PARENT_FOLDER,
		ResourceProperties.TAGS,
		ResourceProperties.CREATED,
		ResourceProperties.CREATED_BY,
		ResourceProperties.LAST_MODIFIED,
		ResourceProperties.LAST_MODIFIED_BY,
		ResourceProperties.RESOURCE_CONTEXT_ID
	};

	/**
	 * The shared static array itself, not a copy. ExtendedEntryWithCommentCount copies it once
	 * when its class is initialized, so a later change here does not reach it.
	 */
	@Override
	public QueryProperty[] getPropertiesForDescribe() {
		return SUPPORTED_FETCH_PROPERTIES;
	}
}
