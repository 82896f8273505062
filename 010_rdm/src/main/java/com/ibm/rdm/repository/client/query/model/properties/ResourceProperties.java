package com.ibm.rdm.repository.client.query.model.properties;

import com.ibm.icu.text.Collator;
import com.ibm.rdm.client.api.User;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.QueryNamespace;
import com.ibm.rdm.repository.client.query.model.Results;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The properties every repository resource has, by the predicates the server keeps them in.
 */
public class ResourceProperties {

	/**
	 * The resource itself (the "resource" binding of query results); never asked for.
	 */
	public static final QueryProperty<URI> URL = new URIProperty(QueryNamespace.JAZZ, "resource"); //$NON-NLS-1$
	/**
	 * NAME and TITLE both read dc:title, so a resource's name is its title.
	 */
	public static final QueryProperty<String> NAME = new QueryProperty<String>(QueryNamespace.DC, "title"); //$NON-NLS-1$
	public static final QueryProperty<String> TITLE = new QueryProperty<String>(QueryNamespace.DC, "title"); //$NON-NLS-1$
	/**
	 * Not optional, unlike DESCRIPTION_OPT below; asking for this one can drop resources that have
	 * no description.
	 */
	public static final QueryProperty<String> DESCRIPTION = new QueryProperty<String>(QueryNamespace.DC, "description"); //$NON-NLS-1$
	/** The named graph that holds the resource (the plain "graph" binding of query results). */
	public static final QueryProperty<String> GRAPH = new QueryProperty<String>(null, "graph"); //$NON-NLS-1$
	/** The description, asked for without dropping the resources that have none. */
	public static final QueryProperty<String> DESCRIPTION_OPT = new QueryProperty<String>(QueryNamespace.DC, "description").setOptional(true); //$NON-NLS-1$
	public static final QueryProperty<String> CONTENT_TYPE = new QueryProperty<String>(QueryNamespace.DC, "format"); //$NON-NLS-1$
	/**
	 * The content type a wrapper resource gives for the resource it wraps.
	 */
	public static final QueryProperty<String> MIME_TYPE = new QueryProperty<String>(QueryNamespace.WRAPPER, "contentType"); //$NON-NLS-1$
	/**
	 * The resource a wrapper resource wraps.
	 */
	public static final QueryProperty<URI> WRAPPED_REFERENCE = new URIProperty(QueryNamespace.WRAPPER, "reference"); //$NON-NLS-1$
	public static final QueryProperty<Date> CREATED = new DateProperty(QueryNamespace.DC, "created"); //$NON-NLS-1$
	public static final QueryProperty<User> CREATED_BY = new UserProperty(QueryNamespace.DC, "creator"); //$NON-NLS-1$
	public static final QueryProperty<Date> LAST_MODIFIED = new DateProperty(QueryNamespace.DC, "modified"); //$NON-NLS-1$
	public static final QueryProperty<User> LAST_MODIFIED_BY = new UserProperty(QueryNamespace.DC, "contributor"); //$NON-NLS-1$
	public static final QueryProperty<String> ETAG = new QueryProperty<String>(QueryNamespace.JAZZ, "etag"); //$NON-NLS-1$
	public static final QueryProperty<String> PARENT_FOLDER = new QueryProperty<String>(QueryNamespace.NAV, "parent"); //$NON-NLS-1$
	public static final QueryProperty<List<String>> TAGS = new ListProperty(QueryNamespace.NAV, "tag"); //$NON-NLS-1$
	/**
	 * The URL of the resource's project.
	 */
	public static final QueryProperty<String> RESOURCE_CONTEXT = new QueryProperty<String>(QueryNamespace.JAZZ, "resourceContext"); //$NON-NLS-1$
	/**
	 * The id of the resource's project: the last segment of its URL.
	 */
	public static final QueryProperty<String> RESOURCE_CONTEXT_ID = new QueryProperty<String>(QueryNamespace.JAZZ, "resourceContext") { //$NON-NLS-1$
		// Keeps what follows the last '/', so a value ending in "/projects/_p1" gives "_p1"; a
		// value with no '/' is kept whole, since lastIndexOf gives -1.
		public String parseValue(Results results, String value) {
			return value.substring(value.lastIndexOf('/') + 1);
		}
	};
	/**
	 * The URL of the revision of the resource that a baseline holds.
	 */
	public static final QueryProperty<URI> RESOURCE_REVISION = new URIProperty(QueryNamespace.JAZZ, "revision"); //$NON-NLS-1$
	public static final QueryProperty<Integer> COMMENT_COUNT = new QueryProperty<Integer>(QueryNamespace.JAZZ, "commentCount") { //$NON-NLS-1$
		// A value that is not a whole number, once trimmed, gives null instead of failing the
		// read.
		public Integer parseValue(Results results, String value) {
			try {
				return Integer.valueOf(value.trim());
			} catch (NumberFormatException e) {
				return null;
			}
		}
	};
	/**
	 * The namespaces of the attribute groups the resource has.
	 */
	public static final QueryProperty<List<String>> ATTRIBUTE_GROUPS = new ListProperty(QueryNamespace.ATTRIBUTE, "key"); //$NON-NLS-1$

	/**
	 * The artifact's number, the last part of its URL (Entry.getArtifactId()); the client sets it on
	 * the entries it lists, to show and sort them by it.
	 */
	public static final QueryProperty<Integer> RRCID = new QueryProperty<Integer>(QueryNamespace.JAZZ, "rrcID"); //$NON-NLS-1$

	/**
	 * The content type (dc:format), ordered and grouped by the display name of the type rather than
	 * by the type string.
	 */
	public static final QueryProperty<String> MIME_TYPE_SORT_BY_DISPLAY_NAME = new QueryProperty<String>(QueryNamespace.DC, "format") { //$NON-NLS-1$
		// Reads the value stored under CONTENT_TYPE, which has the same dc:format predicate, so
		// sorting by this property needs no value of its own.
		protected Object getValue(Entry entry) {
			return entry.getProperty(CONTENT_TYPE);
		}

		// Locale-aware order of the display names; an entry without a type shows as "" and so
		// sorts before the rest.
		public int compare(Entry e1, Entry e2) {
			return Collator.getInstance().compare(getDisplayValue(getValue(e1)), getDisplayValue(getValue(e2)));
		}

		protected String getDisplayValue(Object value) {
			return value == null ? "" : MimeTypeRegistry.findNameForMimeType(value.toString()); //$NON-NLS-1$
		}
	};

	/**
	 * One shared instance.
	 */
	private static final AttributesProperty ATTRIBUTES = new AttributesProperty();

	/**
	 * The values of the resource's attributes: by the namespace of the attribute group followed by
	 * '#', then by the attribute id; the values as the repository keeps them. Describing a resource
	 * fills it from the predicates of the attribute groups.
	 */
	public static QueryProperty<Map<String, Map<String, String>>> newAttributesProperty() {
		// Always returns the same shared instance, not a new one on each call.
		return ATTRIBUTES;
	}

	/**
	 * The properties a resource query asks for when it is given none.
	 */
	public static final QueryProperty[] ALL_PROPERTIES = new QueryProperty[] { NAME, PARENT_FOLDER, CREATED_BY, LAST_MODIFIED,
			CONTENT_TYPE, LAST_MODIFIED_BY, RESOURCE_CONTEXT_ID, CREATED };

	private ResourceProperties() {
	}

	public static class DateProperty extends QueryProperty<Date> {
		public DateProperty(QueryNamespace namespace, String id) {
			super(namespace, id);
		}

		public Date parseValue(Results results, String value) {
			return parseDate(value);
		}
	}

	/**
	 * A user, by the URI or id the server gives.
	 */
	public static class UserProperty extends QueryProperty<User> {
		public UserProperty(QueryNamespace namespace, String id) {
			super(namespace, id);
		}

		/**
		 * Whitespace around the server's value is dropped before the user is made.
		 */
		public User parseValue(Results results, String value) {
			return new User(value.trim());
		}

		/**
		 * Orders by user id, ignoring case; an entry without a user, or a user without an id,
		 * comes first.
		 */
		public int compare(com.ibm.rdm.repository.client.query.model.Entry e1, com.ibm.rdm.repository.client.query.model.Entry e2) {
			User u1 = e1.getProperty(this);
			User u2 = e2.getProperty(this);
			String s1 = u1 == null ? null : u1.getUserId();
			String s2 = u2 == null ? null : u2.getUserId();
			// Also true when both ids are null, so the null checks below only see one null.
			if (s1 == s2)
				return 0;
			if (s1 == null)
				return -1;
			if (s2 == null)
				return 1;
			return s1.compareToIgnoreCase(s2);
		}
	}

	public static class URIProperty extends QueryProperty<URI> {
		public URIProperty(QueryNamespace namespace, String id) {
			super(namespace, id);
		}

		/**
		 * A value that is not a well-formed URI gives null instead of failing the read.
		 */
		public URI parseValue(Results results, String value) {
			try {
				return new URI(value.trim());
			} catch (URISyntaxException e) {
				return null;
			}
		}
	}

	/**
	 * A property that can have several values; each value read is added to the list.
	 */
	public static class ListProperty extends QueryProperty<List<String>> {
		public ListProperty(QueryNamespace namespace, String id) {
			super(namespace, id);
		}

		/**
		 * Each value read becomes a one-element list.
		 */
		public List<String> parseValue(Results results, String value) {
			List<String> values = new ArrayList<String>();
			values.add(value.trim());
			return values;
		}
	}

	/**
	 * The attribute values of a resource; each value read adds one attribute to the map.
	 */
	public static class AttributesProperty extends QueryProperty<Map<String, Map<String, String>>> {
		/**
		 * Package-private: only the shared ATTRIBUTES instance is made, through
		 * newAttributesProperty().
		 */
		AttributesProperty() {
			super(QueryNamespace.ATTRIBUTE, "values"); //$NON-NLS-1$
		}

		/**
		 * The map holding one value of an attribute of the group with the namespace (ending in '#').
		 */
		public Map<String, Map<String, String>> newValue(String groupNamespace, String attributeId, String value) {
			// For example, ("g#", "a1", "x") gives {"g#": {"a1": "x"}}.
			Map<String, String> attributes = new HashMap<String, String>();
			attributes.put(attributeId, value);
			Map<String, Map<String, String>> values = new HashMap<String, Map<String, String>>();
			values.put(groupNamespace, attributes);
			return values;
		}

		@SuppressWarnings("unchecked")
		public Object mergeValue(Object existing, Object value) {
			// Copies the existing map, so neither input is changed; existing must not be null, as
			// the HashMap copy constructor rejects null.
			Map<String, Map<String, String>> merged = new HashMap<String, Map<String, String>>((Map<String, Map<String, String>>) existing);
			for (Map.Entry<String, Map<String, String>> group : ((Map<String, Map<String, String>>) value).entrySet()) {
				Map<String, String> attributes = merged.get(group.getKey());
				// The group's inner map is copied too, so the maps of the existing value stay
				// untouched.
				attributes = attributes == null ? new HashMap<String, String>() : new HashMap<String, String>(attributes);
				// A later value for the same attribute id replaces the earlier one; {"g#": {"a":
				// "1"}} merged with {"g#": {"b": "2"}} gives {"g#": {"a": "1", "b": "2"}}.
				attributes.putAll(group.getValue());
				merged.put(group.getKey(), attributes);
			}
			return merged;
		}
	}
}
