package com.ibm.rdm.repository.client.query;

import com.ibm.icu.text.Collator;
import com.ibm.rdm.repository.client.Path;

import java.net.URL;
import java.util.Date;

/**
 * The properties every repository resource has. Ids are the local names of the elements the
 * server returns them in.
 */
public class ResourceProperties {

	/**
	 * XQueryResultsParser finds every public static property here by reflection and keys it by id,
	 * so ids must stay unique in this class.
	 */
	public static final QueryProperty<URL> URL = new QueryProperty.URLProperty("url"); //$NON-NLS-1$
	public static final QueryProperty<String> NAME = new NameProperty();
	public static final QueryProperty<String> TITLE = QueryProperty.newStringProperty("title"); //$NON-NLS-1$
	public static final QueryProperty<Path> PATH = new PathProperty();
	/**
	 * Its id is "format", the element the server sends, not the field name.
	 */
	public static final QueryProperty<String> MIME_TYPE = new MimeTypeProperty();
	public static final QueryProperty<String> CONTENT_TYPE = QueryProperty.newStringProperty("content-type"); //$NON-NLS-1$
	/**
	 * Its id is "owning-team".
	 */
	public static final QueryProperty<String> PROJECT = new OwningTeamProperty();
	public static final QueryProperty<String> TEAM = QueryProperty.newStringProperty("team"); //$NON-NLS-1$
	public static final QueryProperty<Date> LAST_MODIFIED = new QueryProperty.DateProperty("modified"); //$NON-NLS-1$
	public static final QueryProperty<String> LAST_MODIFIED_BY = new ModifiedByProperty();
	public static final QueryProperty<Date> CREATED = new QueryProperty.DateProperty("created"); //$NON-NLS-1$
	public static final QueryProperty<String> CREATOR = QueryProperty.newStringProperty("creator"); //$NON-NLS-1$
	public static final QueryProperty<String> DESCRIPTION = QueryProperty.newStringProperty("description"); //$NON-NLS-1$
	public static final QueryProperty<String> SUMMARY = QueryProperty.newStringProperty("summary"); //$NON-NLS-1$
	public static final QueryProperty<String> ETAG = QueryProperty.newStringProperty("etag"); //$NON-NLS-1$
	public static final QueryProperty<String> ATTRIBUTE_GROUP = QueryProperty.newStringProperty("attributeGroup"); //$NON-NLS-1$
	public static final QueryProperty<String> SELF_LINK = QueryProperty.newStringProperty("self"); //$NON-NLS-1$
	public static final QueryProperty<String> PARENT_FOLDER = QueryProperty.newStringProperty("parent"); //$NON-NLS-1$
	/**
	 * The resource a wrapper resource wraps, as the path the server gives it.
	 */
	public static final QueryProperty<java.net.URI> WRAPPED_RESOURCE = new URIProperty("wrapped-resource"); //$NON-NLS-1$
	public static final QueryProperty<String> RESOURCE_CONTEXT_ID = QueryProperty.newStringProperty("resource-context-id"); //$NON-NLS-1$

	/**
	 * The values of the attributes of the group with this namespace.
	 */
	public static QueryProperty.AttributesProperty newAttributesProperty(String namespace) {
		return new QueryProperty.AttributesProperty(namespace);
	}

	/**
	 * The types of the attributes of the group with this namespace.
	 */
	public static QueryProperty.AttributeTypesProperty newAttributeTypesProperty(String namespace) {
		// The suffix keeps this id apart from the attributes property of the same namespace, e.g.
		// "ns" gives "ns#types".
		return new QueryProperty.AttributeTypesProperty(namespace + "#types"); //$NON-NLS-1$
	}

	/**
	 * Names sort without regard to case.
	 */
	public static class NameProperty extends QueryProperty.StringProperty {
		NameProperty() {
			super("name"); //$NON-NLS-1$
		}

		int compare(Entry e1, Entry e2) {
			// Sorts by the entry's short name, not by the stored property value.
			String n1 = e1.getShortName();
			String n2 = e2.getShortName();
			if (n1 == n2)
				return 0;
			if (n1 == null)
				return -1;
			if (n2 == null)
				return 1;
			Collator collator = Collator.getInstance();
			// SECONDARY strength ignores case differences but still tells accents apart.
			collator.setStrength(Collator.SECONDARY);
			return collator.compare(n1, n2);
		}
	}

	/**
	 * A URI value kept as the server writes it, relative or not.
	 */
	public static class URIProperty extends QueryProperty<java.net.URI> {
		URIProperty(String id) {
			super(id);
		}

		/**
		 * Unlike URLProperty, this does not resolve against the result set's URL. The text is only
		 * trimmed, and invalid syntax gives null.
		 */
		java.net.URI parseValue(ResultSet results, String value) {
			if (value == null)
				return null;
			try {
				return new java.net.URI(value.trim());
			} catch (java.net.URISyntaxException e) {
				return null;
			}
		}
	}

	public static class PathProperty extends QueryProperty<Path> {
		PathProperty() {
			super("path"); //$NON-NLS-1$
		}

		Path parseValue(ResultSet results, String value) {
			// The parser never passes empty or blank text here, since it skips such elements.
			return new Path(value);
		}

		int compare(Entry e1, Entry e2) {
			// Compares paths by their text. A missing path compares as "null".
			return String.valueOf(e1.getProperty(this)).compareTo(String.valueOf(e2.getProperty(this)));
		}
	}

	public static class MimeTypeProperty extends QueryProperty.StringProperty {
		MimeTypeProperty() {
			super("format"); //$NON-NLS-1$
		}
	}

	public static class OwningTeamProperty extends QueryProperty.StringProperty {
		OwningTeamProperty() {
			super("owning-team"); //$NON-NLS-1$
		}
	}

	public static class ModifiedByProperty extends QueryProperty.StringProperty {
		ModifiedByProperty() {
			super("resource-last-modified-by"); //$NON-NLS-1$
		}
	}
}
