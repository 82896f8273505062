package com.ibm.rdm.repository.client.query;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;

/**
 * The entries a query or feed read returned, with the properties that were asked for (by id), the
 * feed's links and size, and the status of the run.
 */
public class ResultSet {

	private Map<String, QueryProperty> properties;
	private Class<? extends Entry> entryClass;
	private List<Entry> entries = new ArrayList<Entry>();
	private List<EntryGroup> groups;
	private Map<String, String> links = new LinkedHashMap<String, String>();
	private URL url;
	private IStatus status;
	/**
	 * -1 while the feed has not told its size.
	 */
	private int resultSize = -1;

	public ResultSet(Map<String, QueryProperty> properties, Class<? extends Entry> entryClass) {
		// A null map or class is replaced, so getProperty and newEntry never meet null here.
		this.properties = properties == null ? new HashMap<String, QueryProperty>() : properties;
		this.entryClass = entryClass == null ? Entry.class : entryClass;
	}

	public ResultSet(Map<String, QueryProperty> properties, Class<? extends Entry> entryClass, URL url) {
		this(properties, entryClass);
		this.url = url;
	}

	/**
	 * Creates an entry of the result set's entry class and adds it to the entries.
	 */
	public Entry newEntry() {
		Entry entry;
		try {
			// The entry class needs an accessible no-argument constructor. Any failure is rethrown
			// as IllegalStateException naming the class.
			entry = entryClass.newInstance();
		} catch (Exception e) {
			throw new IllegalStateException(entryClass.getName(), e);
		}
		// The entry joins the results before the caller fills it in.
		entries.add(entry);
		return entry;
	}

	public List<Entry> getEntries() {
		return entries;
	}

	/**
	 * The requested property with this id, or null.
	 */
	public QueryProperty getProperty(String id) {
		return properties.get(id);
	}

	public Map<String, QueryProperty> getProperties() {
		return properties;
	}

	public List<EntryGroup> getGroups() {
		// Null until group has run.
		return groups;
	}

	void setGroups(List<EntryGroup> groups) {
		this.groups = groups;
	}

	public void addLink(String rel, String href) {
		// A second link with the same rel replaces the first.
		links.put(rel, href);
	}

	public String getLink(String rel) {
		return links.get(rel);
	}

	public URL getURL() {
		return url;
	}

	public void setURL(URL url) {
		this.url = url;
	}

	public IStatus getStatus() {
		return status;
	}

	public void setStatus(IStatus status) {
		this.status = status;
	}

	public int getResultSize() {
		// Until setResultSize gives a size, this is the number of entries read. Setting -1 brings
		// that back.
		return resultSize == -1 ? entries.size() : resultSize;
	}

	public void setResultSize(int resultSize) {
		this.resultSize = resultSize;
	}
}
