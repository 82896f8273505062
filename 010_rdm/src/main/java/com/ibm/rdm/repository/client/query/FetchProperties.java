package com.ibm.rdm.repository.client.query;

import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.utils.RepositoryList;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Reads the properties of given resources by a query on their URLs, one query per repository.
 */
public class FetchProperties {

	/**
	 * Fetched entries by resource URL string.
	 */
	public static class FetchPropertiesMap {

		/**
		 * Insertion order keeps the order in which the repositories' results arrived. Keys are
		 * strings, so lookups compare text rather than using URL.equals, which may resolve host
		 * names.
		 */
		private Map<String, Entry> map = new LinkedHashMap<String, Entry>();

		public void put(URL url, Entry entry) {
			map.put(url.toString(), entry);
		}

		public void put(String url, Entry entry) {
			map.put(url, entry);
		}

		public Entry get(URL url) {
			return map.get(url.toString());
		}

		public Entry get(String url) {
			return map.get(url);
		}

		public Entry remove(String url) {
			return map.remove(url);
		}

		public void putAll(FetchPropertiesMap other) {
			map.putAll(other.map);
		}

		public Set<String> keySet() {
			return map.keySet();
		}

		public Collection<Entry> values() {
			return map.values();
		}

		public int size() {
			return map.size();
		}
	}

	private FetchProperties() {
	}

	public static FetchPropertiesMap fetch(URL[] urls, IProgressMonitor monitor) {
		return fetch(urls, monitor, (Query) null);
	}

	public static Entry fetch(URL url, IProgressMonitor monitor, Query query) {
		// Null when the resource was not returned or its URL belongs to no known repository.
		return fetch(new URL[] { url }, monitor, query).get(url);
	}

	/**
	 * Reads the given properties, besides the common ones, of the resources.
	 */
	public static FetchPropertiesMap fetch(URL[] urls, IProgressMonitor monitor, QueryProperty... properties) {
		XQuery query = new XQuery();
		query.addProperty(properties);
		return fetch(urls, monitor, query);
	}

	/**
	 * Runs, for each repository the URLs belong to, a query like the given one (its entry class,
	 * properties and parsing) limited to those URLs. URLs of no known repository, and resources the query does
	 * not return, are missing from the map.
	 */
	public static FetchPropertiesMap fetch(URL[] urls, IProgressMonitor monitor, Query query) {
		FetchPropertiesMap result = new FetchPropertiesMap();
		Map<Repository, List<URL>> byRepository = new HashMap<Repository, List<URL>>();
		// An empty array runs no query and gives an empty map.
		for (URL url : urls) {
			Repository repository = RepositoryList.getInstance().findRepositoryForResource(url);
			if (repository != null) {
				List<URL> list = byRepository.get(repository);
				if (list == null) {
					list = new ArrayList<URL>();
					byRepository.put(repository, list);
				}
				list.add(url);
			}
		}
		for (Map.Entry<Repository, List<URL>> group : byRepository.entrySet()) {
			// newQueryInstance keeps the subclass's parsing; any other kind of query, or none, is
			// read as a plain XQuery.
			XQuery fetchQuery = query instanceof XQuery ? ((XQuery) query).newQueryInstance() : new XQuery();
			if (query != null) {
				fetchQuery.setEntryClass(query.getEntryClass());
				// Entry class and properties are copied but not the conditions; the URL conditions
				// below replace them.
				fetchQuery.properties.putAll(query.properties);
			}
			List<QueryNode> conditions = new ArrayList<QueryNode>();
			for (URL url : group.getValue()) {
				// One equality per URL, joined by or, so each repository needs a single request.
				// Duplicate URLs give duplicate conditions but one map entry.
				conditions.add(new XStringParameter.ResourceUrlStringParameter(url.toString()));
			}
			fetchQuery.setRootNode(new QueryNode(QueryNode.Operation.or, conditions.toArray(new QueryNode[conditions.size()])));
			// the resources are named, so no type or archive filter applies
			fetchQuery.setShouldFilter(false);
			fetchQuery.setRepository(group.getKey());
			ResultSet results = fetchQuery.run(monitor);
			for (Entry entry : results.getEntries()) {
				URL url = entry.getUrl();
				// Entries without a URL cannot be keyed and are dropped.
				if (url != null) {
					result.put(url, entry);
				}
			}
		}
		return result;
	}
}
