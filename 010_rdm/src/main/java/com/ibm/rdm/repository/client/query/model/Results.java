package com.ibm.rdm.repository.client.query.model;

import com.ibm.rdm.client.api.RRCRestClient;
import com.ibm.rdm.client.api.Repository;
import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.QueryResultsParser;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.eclipse.core.runtime.IStatus;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The entries a query returned, with the status of the run and what is needed to read the
 * following pages. One query result row becomes one entry: the "resource" binding is its URL and
 * every other binding the value of the requested property of that name.
 */
public class Results implements IResults {

	/**
	 * How the pages after the first are read, for queries run through the multi-fetch service.
	 */
	public interface AppendNextPageInput {
		String getNextPageUrl();

		Results getResults(String nextPageToken) throws IOException;

		Results reexecute();

		Results reexecute(int newPageSize, int newReturnResultsUpToPage);

		void setReturnResultsUpToPage(int page);
	}

	protected Class<? extends Entry> entryClass;
	protected Repository repository;
	protected Map<String, QueryProperty> properties = new HashMap<String, QueryProperty>();
	private List<Entry> entries = new ArrayList<Entry>();
	private List<EntryGroup> groups;
	private IStatus status;
	private boolean hasMoreResults;
	private String nextPageUrl;
	/**
	 * -1 for no limit.
	 */
	private int maximumResultsSize = -1;

	public Results(Class<? extends Entry> entryClass) {
		this(entryClass, null);
	}

	public Results(Class<? extends Entry> entryClass, Repository repository) {
		// A null entry class falls back to Entry, so newEntry always has a class to instantiate.
		this.entryClass = entryClass == null ? Entry.class : entryClass;
		this.repository = repository;
	}

	/**
	 * Reads a page of query results.
	 * 
	 * @param properties the requested properties by the names the server binds them to
	 */
	public Results(InputStream inputStream, Map<String, QueryProperty> properties, Class<? extends Entry> entryClass, Repository repository) {
		this(entryClass, repository);
		// With null properties the map stays empty, so every binding except the resource URL is
		// ignored.
		if (properties != null) {
			this.properties = properties;
		}
		// The page is parsed here, before the constructor returns.
		read(inputStream);
	}

	private void read(InputStream inputStream) {
		QueryResults queryResults = new QueryResultsParser(inputStream).getQueryResults();
		// If nothing is parsed, there are no entries and hasMoreResults stays false.
		if (queryResults == null) {
			return;
		}
		for (Result result : queryResults.getResults()) {
			Binding resource = result.getBindingByName("resource"); //$NON-NLS-1$
			// Rows with the same resource URL add to one entry. A row without a resource URI
			// always starts a new entry that has no URL.
			Entry entry = findEntry(resource == null ? null : resource.getUri());
			if (entry == null) {
				entry = newEntry();
				if (resource != null && resource.getUri() != null) {
					entry.setProperty(ResourceProperties.URL, ResourceProperties.URL.parseValue(this, resource.getUri()));
				}
			}
			for (Binding binding : result.getBindings()) {
				// The resource binding already gave the URL, so it is not looked up as a property.
				if (binding == resource) {
					continue;
				}
				QueryProperty property = properties.get(binding.getName());
				// A URI wins over a literal. A binding with neither gives no value.
				String value = binding.getUri() != null ? binding.getUri()
						: binding.getLiteral() != null ? binding.getLiteral().getContent() : null;
				// Bindings for properties that were not requested, or that have no value, are
				// dropped.
				if (property != null && value != null) {
					setValue(entry, property, property.parseValue(this, value));
				}
			}
		}
		nextPageUrl = queryResults.getNextPageUrl();
		// Only the presence of a next page link decides whether more results exist.
		hasMoreResults = nextPageUrl != null;
	}

	/**
	 * A resource that comes in several rows (one per value of a many-valued property) is one
	 * entry.
	 */
	private Entry findEntry(String uri) {
		if (uri == null) {
			return null;
		}
		// A linear search through the entries read so far, comparing the text form of each URL.
		for (Entry entry : entries) {
			Object url = entry.getProperty(ResourceProperties.URL);
			if (url != null && uri.equals(url.toString())) {
				return entry;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private static void setValue(Entry entry, QueryProperty property, Object value) {
		// A second value for the same property of an entry is merged with the first. The last
		// argument says whether a value was already set.
		Object existing = entry.getProperty(property);
		if (existing != null) {
			value = property.mergeValue(existing, value);
		}
		entry.setProperty(property, value, existing != null);
	}

	/**
	 * A new entry of the results' entry class, added to the entries.
	 */
	public Entry newEntry() {
		Entry entry;
		try {
			// The entry class needs an accessible no-argument constructor. Any failure becomes an
			// IllegalStateException naming the class.
			entry = entryClass.newInstance();
		} catch (Exception e) {
			throw new IllegalStateException(entryClass.getName(), e);
		}
		if (repository != null) {
			entry.setRepository(repository);
		}
		// Each call adds the entry to the results, even if the caller then drops it.
		entries.add(entry);
		return entry;
	}

	public List<Entry> getEntries() {
		return entries;
	}

	public List<EntryGroup> getGroups() {
		return groups;
	}

	public void setGroups(List<EntryGroup> groups) {
		this.groups = groups;
	}

	public Repository getRepository() {
		return repository;
	}

	public IStatus getQueryStatus() {
		return status;
	}

	public void setStatus(IStatus status) {
		this.status = status;
	}

	public boolean hasMoreResults() {
		return hasMoreResults;
	}

	public void setHasMoreResults(boolean hasMoreResults) {
		this.hasMoreResults = hasMoreResults;
	}

	public int getMaximumResultsSize() {
		return maximumResultsSize;
	}

	public void setMaximumResultsSize(int maximumResultsSize) {
		this.maximumResultsSize = maximumResultsSize;
	}

	/**
	 * Reads the next page of the query's results and adds its entries, up to the maximum size.
	 * The page comes through the query's pagination helper when it has one, else from the next
	 * page link of the last page read.
	 * 
	 * @return the number of entries added; 0 when there is no next page or it cannot be read
	 */
	public int appendNextPage(Query query) {
		Results next;
		// A null query has no helper, so the next page link of the last page read is used.
		AppendNextPageInput helper = query == null ? null : query.getPaginationHelper();
		try {
			if (helper != null) {
				String url = helper.getNextPageUrl();
				if (url == null) {
					hasMoreResults = false;
					return 0;
				}
				next = helper.getResults(url);
			} else {
				// Without a link, or without a repository to resolve it against, there is no page
				// to read.
				if (nextPageUrl == null || repository == null) {
					hasMoreResults = false;
					return 0;
				}
				// The link may be relative to the repository's query URL.
				String url = RelativeUriUtil.resolveRelativeUri(repository.getQueryUrl(), nextPageUrl);
				RestResponse response = RRCRestClient.INSTANCE.performGet(repository, url, null);
				// Only a 200 response counts as a page. Any other code ends the paging.
				if (response.getResponseCode() != 200 || response.getStream() == null) {
					hasMoreResults = false;
					return 0;
				}
				// The page is parsed with these properties and this entry class, so its entries
				// are of the same kind.
				next = new Results(response.getStream(), properties, entryClass, repository);
			}
		} catch (IOException e) {
			// A read failure ends the paging and is not thrown on.
			hasMoreResults = false;
			return 0;
		}
		int added = 0;
		for (Entry entry : next.getEntries()) {
			// Stops at the maximum. For example, with a maximum of 50 and 45 entries held, 5
			// entries of a 20-entry page are added.
			if (maximumResultsSize != -1 && entries.size() >= maximumResultsSize) {
				break;
			}
			entries.add(entry);
			added++;
		}
		// The paging state is taken from the page just read.
		nextPageUrl = next.nextPageUrl;
		hasMoreResults = next.hasMoreResults();
		return added;
	}

	/**
	 * Reads all remaining pages of the query's results, up to the maximum size.
	 * 
	 * @return the number of entries added
	 */
	public int appendAllPages(Query query) {
		int total = 0;
		while (hasMoreResults()) {
			int added = appendNextPage(query);
			// A page that adds nothing ends the loop. This also happens once the maximum is
			// reached, so the loop does not keep running while hasMoreResults is still true.
			if (added == 0) {
				break;
			}
			total += added;
		}
		return total;
	}

	/**
	 * The nodes the XPath expression selects below the node.
	 */
	protected static NodeList findNodes(String xpath, Node node) throws XPathExpressionException {
		// A new XPath is made on every call, because XPath instances are not thread-safe.
		return (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, node, XPathConstants.NODESET);
	}
}
