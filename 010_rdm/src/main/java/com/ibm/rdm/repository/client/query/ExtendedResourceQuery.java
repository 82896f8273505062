/*
 * Runs XQuery queries over the extension data the repository keeps beside each resource, and reads
 * the answer feed with the extended parser instead of the plain one. The static properties name
 * what an entry can carry, and each is parsed from trimmed text by its own subclass. The
 * constructor declares the ext prefix that the attribute conditions use, and newQueryInstance lets
 * FetchProperties build a fresh copy per repository that still parses this way.
 */
package com.ibm.rdm.repository.client.query;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.RDMRepositoryClientPlugin;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * Query over the extended resources: the tags, folder, bookmarks, comments and attributes the
 * repository keeps beside a resource.
 */
public class ExtendedResourceQuery extends XQuery {

	public static ExtendedResourceQuery instance = new ExtendedResourceQuery();

	public static final QueryProperty<URL> EXTENDED_RESOURCE_URL = new QueryProperty.URLProperty("extendedResource"); //$NON-NLS-1$
	public static final QueryProperty<String> EXTENDED_RESOURCE_ETAG = QueryProperty.newStringProperty("extendedResourceEtag"); //$NON-NLS-1$
	public static final QueryProperty<URI> REFERENCE_RESOURCE = new URIProperty("reference"); //$NON-NLS-1$
	public static final QueryProperty<URI> PARENT_FOLDER = new URIProperty("parent"); //$NON-NLS-1$
	public static final URIListProperty TAGS = new URIListProperty("tag"); //$NON-NLS-1$
	public static final QueryProperty<Map<String, URI>> BOOKMARK_MAP = new QueryProperty<Map<String, URI>>("bookmark"); //$NON-NLS-1$
	public static final QueryProperty<URI> PUBLIC_BOOKMARK = new URIProperty("publicBookmark"); //$NON-NLS-1$
	public static final QueryProperty<String> PUBLIC_BOOKMARK_ETAG = QueryProperty.newStringProperty("etag"); //$NON-NLS-1$
	public static final QueryProperty<URI> WRAPPER_RESOURCE = new URIProperty("wrapperResource"); //$NON-NLS-1$
	public static final QueryProperty<String> WRAPPER_RESOURCE_ETAG = QueryProperty.newStringProperty("etag"); //$NON-NLS-1$
	public static final QueryProperty<URI> COMMENTS_COLLECTION = new URIProperty("commentsCollection"); //$NON-NLS-1$
	public static final QueryProperty<String> COMMENTS_COLLECTION_ETAG = QueryProperty.newStringProperty("etag"); //$NON-NLS-1$
	public static final QueryProperty<Integer> COMMENT_COUNT = new CountProperty("commentCount"); //$NON-NLS-1$
	public static final QueryProperty<Integer> REQ_COUNT = new CountProperty("requirementCount"); //$NON-NLS-1$
	public static final QueryProperty<Integer> OUTGOING_LINKS_COUNT = new CountProperty("outgoingLinkCount"); //$NON-NLS-1$

	public static final String ext_namespace = "declare namespace ext = \"http://com.ibm.rdm/resource/extension#\"; \n"; //$NON-NLS-1$

	public ExtendedResourceQuery() {
		addNamespace(ext_namespace);
	}

	/**
	 * Failures while reading or parsing are logged and not thrown to the caller.
	 */
	void parseResults(ResultSet results, InputStream response) {
		try {
			Node feed = JRSResultsParser.read(response);
			ExtendedResourceParser.parseFeed(feed, results);
		} catch (Exception e) {
			RDMPlatform.log(RDMRepositoryClientPlugin.getPluginId(), e);
		}
	}

	/**
	 * FetchProperties calls this to get a new query of this class for each repository group, so
	 * fetched entries are parsed as extended resources.
	 */
	public XQuery newQueryInstance() {
		return new ExtendedResourceQuery();
	}

	/**
	 * A condition on the value of an attribute, named by its group namespace and name.
	 */
	public static class ExtendedResourceAttributeParameter extends XStringParameter {
		public ExtendedResourceAttributeParameter(String attributeKey) {
			super(attributeKey);
		}
	}

	/**
	 * Resources that have the attribute group with this key.
	 */
	public static class ExtendedResourceAttributeGroupParameter extends XStringParameter {
		/**
		 * The key is fixed as the condition's value when the parameter is built, so it matches
		 * resources whose ext:attributeGroup has that key attribute.
		 */
		public ExtendedResourceAttributeGroupParameter(String groupKey) {
			super("ext:attributeGroup/@key"); //$NON-NLS-1$
			is(groupKey);
		}
	}

	static class URIProperty extends QueryProperty<URI> {
		URIProperty(String id) {
			super(id);
		}

		/**
		 * The text is trimmed first, and text that is not a valid URI gives null rather than an
		 * error; for example "a b" gives null.
		 */
		URI parseValue(ResultSet results, String value) {
			try {
				return new URI(value.trim());
			} catch (URISyntaxException e) {
				return null;
			}
		}
	}

	public static class URIListProperty extends QueryProperty<List<URI>> {
		URIListProperty(String id) {
			super(id);
		}

		/**
		 * Gives a list of at most one URI per element. The navigation parser merges repeated tag
		 * elements by adding each such list to the first one, and invalid text gives an empty
		 * list, so nothing is added.
		 */
		List<URI> parseValue(ResultSet results, String value) {
			List<URI> values = new ArrayList<URI>();
			try {
				values.add(new URI(value.trim()));
			} catch (URISyntaxException e) {
				// not a URI: no value
			}
			return values;
		}
	}

	static class CountProperty extends QueryProperty<Integer> {
		CountProperty(String id) {
			super(id);
		}

		/**
		 * Reads trimmed decimal text: " 12 " gives 12, while empty or non-numeric text gives null
		 * instead of throwing.
		 */
		Integer parseValue(ResultSet results, String value) {
			try {
				return Integer.valueOf(value.trim());
			} catch (NumberFormatException e) {
				return null;
			}
		}
	}
}
