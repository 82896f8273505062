/*
 * Defines the property keys for attribute group styles: four text values and two list values.
 * StyleEntry reads and writes its values under these keys, and ALL_PROPERTIES gathers them in one
 * array.
 */
package com.ibm.rdm.repository.client.query;

import java.util.List;

/**
 * Properties of attribute group styles.
 */
public class StyleProperties {

	public static final QueryProperty<String> ID_PROPERTY = QueryProperty.newStringProperty("id"); //$NON-NLS-1$
	public static final QueryProperty<String> NAMESPACE_PROPERTY = QueryProperty.newStringProperty("namespace"); //$NON-NLS-1$
	public static final QueryProperty<String> DISPLAYNAME_PROPERTY = QueryProperty.newStringProperty("displayName"); //$NON-NLS-1$
	public static final QueryProperty<String> DESCRIPTION_PROPERTY = QueryProperty.newStringProperty("description"); //$NON-NLS-1$
	/**
	 * These list values are filled by StyleEntry with copies of the attribute group's content type
	 * lists.
	 */
	public static final QueryProperty<List<String>> VALID_CONTENT_TYPE_PROPERTY = new QueryProperty<List<String>>("validContentType"); //$NON-NLS-1$
	public static final QueryProperty<List<String>> VALID_CONTENT_TYPE_DEFAULT_PROPERTY = new QueryProperty<List<String>>("validContentTypeDefault"); //$NON-NLS-1$

	/**
	 * Holds all six properties in declaration order; a new property must be added here as well to
	 * keep this array complete.
	 */
	public static final QueryProperty<?>[] ALL_PROPERTIES = new QueryProperty<?>[] { ID_PROPERTY, NAMESPACE_PROPERTY,
			DISPLAYNAME_PROPERTY, DESCRIPTION_PROPERTY, VALID_CONTENT_TYPE_PROPERTY, VALID_CONTENT_TYPE_DEFAULT_PROPERTY };

	private StyleProperties() {
	}
}
