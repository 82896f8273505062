/*
 * Runs the search view's resource query against a local HTTP server that answers the multi-fetch
 * path with a fixed RDF/XML model. It then checks how the results are grouped, their sort order
 * and the attribute values read from them. A facade is installed once for the class. Each test
 * starts its own server and creates a repository client that points at it. The server's recorded
 * requests show the path, page size and collection filter the query sent.
 */
package com.ibm.rdm.ui.search.figures;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.client.api.ClientFactory;
import com.ibm.rdm.client.api.LocalServer;
import com.ibm.rdm.client.api.Repository;
import com.ibm.rdm.repository.client.base.facade.MapRepositoryClientFacade;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.EntryGroup;
import com.ibm.rdm.repository.client.query.model.Query;
import com.ibm.rdm.repository.client.query.model.Results;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.repository.client.utils.ResourceQueryUtil;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent.GroupBy;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent.SortBy;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A search runs the query its sort and grouping choice make against the repository's multi-fetch
 * service; the results come back grouped and sorted as chosen, with the values of their attributes.
 */
class SearchResultsTest {

	/**
	 * Dublin Core terms namespace for the title and format properties that each artifact carries.
	 */
	private static final String DC = "http://purl.org/dc/terms/"; //$NON-NLS-1$
	/**
	 * Format strings of the artifacts; the results show them as type names such as "Requirement",
	 * "Rich Text" and "GIF Image".
	 */
	private static final String REQUIREMENT = "application/x-com.ibm.rdm.requirement+xml"; //$NON-NLS-1$
	private static final String RICH_TEXT = "application/x-com.ibm.rdm.richtext+xml"; //$NON-NLS-1$
	private static final String GIF = "image/gif"; //$NON-NLS-1$

	private LocalServer server;
	private Repository repository;

	@BeforeAll
	static void installEntryFacade() throws Exception {
		// Installed once for the whole class with the name, content type and last-modified
		// properties; the tests read NAME from each entry.
		MapRepositoryClientFacade.install(ResourceProperties.NAME, ResourceProperties.CONTENT_TYPE, ResourceProperties.LAST_MODIFIED,
				ResourceProperties.LAST_MODIFIED_BY);
	}

	@BeforeEach
	void start() throws Exception {
		server = new LocalServer();
		// A fresh server for each test means its request list holds only that test's calls.
		repository = ClientFactory.INSTANCE.createRepository("local", server.url("/rm/"), "alice", "secret"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@AfterEach
	void stop() {
		server.close();
	}

	private Resource artifact(Model model, String id, String title, String format) {
		// Every artifact URI lies under /rm/resources, the collection the query names in its
		// dc:isPartOf restriction.
		Resource resource = model.createResource(server.url("/rm/resources/" + id)); //$NON-NLS-1$
		resource.addProperty(model.createProperty(DC, "title"), title); //$NON-NLS-1$
		resource.addProperty(model.createProperty(DC, "format"), format); //$NON-NLS-1$
		return resource;
	}

	private static String rdf(Model model) {
		StringWriter out = new StringWriter();
		// The server answers with this RDF/XML text, which the client parses into entries.
		model.write(out, "RDF/XML"); //$NON-NLS-1$
		return out.toString();
	}

	/**
	 * The search view's query: the chosen sort, the chosen grouping, 100 results a page.
	 */
	private Results search(SortBy sortBy, GroupBy groupBy) {
		ResourceQueryUtil.ResourceQueryCriteria criteria = ResourceQueryUtil.getInstance().newResourceQueryCriteria();
		// The chosen sort and grouping become query properties; noGroup gives a null group-by, and
		// that is what leaves the results ungrouped.
		criteria.setSorts(List.of(ArtifactControlListEvent.toQueryProperty(sortBy)));
		criteria.setGroupBy(GroupBy.noGroup == groupBy ? null : List.of(ArtifactControlListEvent.toQueryProperty(groupBy)));
		// The page size appears on the request as the query string "size=100".
		criteria.setPageSize(100);
		return ResourceQueryUtil.getInstance().getResources(repository, criteria, true, new Query[1]);
	}

	private static List<String> names(List<Entry> entries) {
		List<String> names = new ArrayList<String>();
		for (Entry entry : entries) {
			names.add(entry.getProperty(ResourceProperties.NAME));
		}
		return names;
	}

	@Test
	void resultsGroupedByTypeAreSortedByNameWithinEachType() {
		Model model = ModelFactory.createDefaultModel();
		artifact(model, "r1", "Logout", REQUIREMENT); //$NON-NLS-1$ //$NON-NLS-2$
		artifact(model, "r2", "Glossary", RICH_TEXT); //$NON-NLS-1$ //$NON-NLS-2$
		artifact(model, "r3", "Login", REQUIREMENT); //$NON-NLS-1$ //$NON-NLS-2$
		artifact(model, "r4", "Agenda", RICH_TEXT); //$NON-NLS-1$ //$NON-NLS-2$
		// One canned response for the multi-fetch path, listing four artifacts of two formats in
		// mixed order.
		server.on("/rm/multi-fetch", 200, rdf(model)); //$NON-NLS-1$

		// With grouping by type and sorting by name, the result has two groups, Requirement then
		// Rich Text. Within them, Login comes before Logout and Agenda before Glossary.
		Results results = search(SortBy.name, GroupBy.type);

		List<EntryGroup> groups = results.getGroups();
		assertEquals(2, groups.size());
		assertEquals("Requirement", groups.get(0).getDisplayValue()); //$NON-NLS-1$
		assertEquals(List.of("Login", "Logout"), names(groups.get(0).getEntries())); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("Rich Text", groups.get(1).getDisplayValue()); //$NON-NLS-1$
		assertEquals(List.of("Agenda", "Glossary"), names(groups.get(1).getEntries())); //$NON-NLS-1$ //$NON-NLS-2$
		// The last recorded request is the search itself; its body must restrict results to the
		// resources collection.
		LocalServer.Request query = server.requests.get(server.requests.size() - 1);
		assertEquals("/rm/multi-fetch", query.path); //$NON-NLS-1$
		assertEquals("size=100", query.query); //$NON-NLS-1$
		assertTrue(query.body.contains("dc:isPartOf=<" + server.url("/rm/resources") + ">"), query.body); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	void ungroupedResultsSortByTypeNameAndCarryTheirAttributeValues() {
		Model model = ModelFactory.createDefaultModel();
		Resource logout = artifact(model, "r1", "Logout", REQUIREMENT); //$NON-NLS-1$ //$NON-NLS-2$
		String group = "http://com.ibm.rdm.attribute.group.G1#"; //$NON-NLS-1$
		// Attribute values are properties in a namespace ending in "#"; the entry returns them as
		// a map from that namespace to name/value pairs.
		logout.addProperty(model.createProperty(group, "priority"), "2"); //$NON-NLS-1$ //$NON-NLS-2$
		logout.addProperty(model.createProperty(group, "status"), "open"); //$NON-NLS-1$ //$NON-NLS-2$
		artifact(model, "r2", "Logo", GIF); //$NON-NLS-1$ //$NON-NLS-2$
		server.on("/rm/multi-fetch", 200, rdf(model)); //$NON-NLS-1$

		Results results = search(SortBy.type, GroupBy.noGroup);

		// Without grouping, getGroups returns null rather than an empty list.
		assertEquals(null, results.getGroups());
		// "GIF Image" before "Requirement", although the type strings order the other way
		assertEquals(List.of("Logo", "Logout"), names(results.getEntries())); //$NON-NLS-1$ //$NON-NLS-2$
		// An artifact that has no attribute properties has a null attribute map.
		assertEquals(null, results.getEntries().get(0).getProperty(ResourceProperties.newAttributesProperty()));
		Map<String, Map<String, String>> attributes = results.getEntries().get(1).getProperty(ResourceProperties.newAttributesProperty());
		assertEquals(Map.of(group, Map.of("priority", "2", "status", "open")), attributes); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}
