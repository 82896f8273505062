package com.ibm.rdm.repository.client.query;

import com.ibm.rdm.repository.client.utils.RepositoryList;

import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One resource of a query result: the values of the query properties read for it, keyed by
 * property, and the content sources of its feed entry.
 */
public class Entry {

	public interface ShortNameListener {

		void shortNameReceived(String name);
	}

	/**
	 * Orders entries by name, as the name property sorts them.
	 */
	public static Comparator<Entry> entryNameComparator = new Comparator<Entry>() {
		// Relies on NAME being a NameProperty; the cast fails otherwise.
		public int compare(Entry e1, Entry e2) {
			return ((ResourceProperties.NameProperty) ResourceProperties.NAME).compare(e1, e2);
		}
	};

	/**
	 * Keys are raw. setProperty stores each value as the type its property declares, which the
	 * cast in getProperty assumes.
	 */
	protected Map<QueryProperty, Object> properties = new HashMap<QueryProperty, Object>();

	/**
	 * Path of the resource within its repository, set when the entry is read from a feed.
	 */
	protected String path;

	private List<String> contentSrc = new ArrayList<String>();

	public Entry() {
	}

	/**
	 * Null when the property was never set or was set to null.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getProperty(QueryProperty<T> property) {
		return (T) properties.get(property);
	}

	public <T> void setProperty(QueryProperty<T> property, T value) {
		setProperty(property, value, false);
	}

	/**
	 * Without override a value already held for the property is kept.
	 */
	public <T> void setProperty(QueryProperty<T> property, T value, boolean override) {
		// A null value counts as unset, so a later call without override may fill it. Otherwise
		// the first non-null value wins, which the feed parsers rely on when several elements give
		// the same property.
		if (override || properties.get(property) == null) {
			properties.put(property, value);
		}
	}

	public Set<QueryProperty> getProperties() {
		// The live key set; changing it changes the entry.
		return properties.keySet();
	}

	public URL getUrl() {
		return getProperty(ResourceProperties.URL);
	}

	public String getMimeType() {
		String mimeType = getProperty(ResourceProperties.MIME_TYPE);
		if (mimeType == null) {
			mimeType = getProperty(ResourceProperties.CONTENT_TYPE);
		}
		return mimeType;
	}

	/**
	 * The name property, or the last segment of the URL when the entry has no name.
	 */
	public String getShortName() {
		String name = getProperty(ResourceProperties.NAME);
		if (name == null) {
			URL url = getUrl();
			if (url != null) {
				String s = url.getPath();
				// E.g. path "/rm/resources/doc1" gives "doc1"; a path ending in '/' gives "".
				name = s.substring(s.lastIndexOf('/') + 1);
			}
		}
		return name;
	}

	/**
	 * The title property, or, when the entry has none, the title of its feed entry (read as its
	 * name).
	 */
	public String getTitle() {
		String title = getProperty(ResourceProperties.TITLE);
		return title != null ? title : getProperty(ResourceProperties.NAME);
	}

	public String getSummary() {
		return getProperty(ResourceProperties.SUMMARY);
	}

	public String getProjectName() {
		String project = getProperty(ResourceProperties.PROJECT);
		if (project == null) {
			return null;
		}
		// Last segment of the project value, e.g. ".../projects/Alpha" gives "Alpha"; a value
		// without '/' is returned whole.
		return project.substring(project.lastIndexOf('/') + 1);
	}

	/**
	 * Who created the resource, or, when that is not known, who last changed it.
	 */
	public String getAuthor() {
		String author = getProperty(ResourceProperties.CREATOR);
		return author != null ? author : getProperty(ResourceProperties.LAST_MODIFIED_BY);
	}

	public Date getLastModifiedDate() {
		return getProperty(ResourceProperties.LAST_MODIFIED);
	}

	public String getETag() {
		return getProperty(ResourceProperties.ETAG);
	}

	public String getPath() {
		// A path set from the feed wins over the URL's path.
		if (path == null && getUrl() != null) {
			return getUrl().getPath();
		}
		return path;
	}

	public List<String> getContentSrc() {
		// The live list, in the order the sources were read.
		return contentSrc;
	}

	public void addContentSrc(String src) {
		contentSrc.add(src);
	}

	public com.ibm.rdm.repository.client.Repository getRepository() {
		return RepositoryList.getInstance().findRepositoryForResource(getUrl());
	}

	public String toString() {
		return String.valueOf(getUrl()) + properties;
	}
}
