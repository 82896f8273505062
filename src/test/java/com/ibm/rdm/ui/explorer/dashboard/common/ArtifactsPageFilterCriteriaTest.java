/*
 * Fills an ArtifactsPageFilterCriteria by hand, turns it into resource query criteria with
 * toResourceQueryCriteria and checks the query text that ResourceQueryUtil produces. The first
 * test sends the query to a LocalServer and reads the body of the last recorded request. The
 * second test only builds the query string. Each test gets a new server, repository and empty
 * attribute group in start. The entry facade is installed once for the class, before any test
 * runs.
 */
package com.ibm.rdm.ui.explorer.dashboard.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rdm.attribute.style.AttributeGroupStyle;
import com.ibm.rdm.attribute.style.AttributeStyle;
import com.ibm.rdm.attribute.style.AttributeType;
import com.ibm.rdm.attribute.style.StyleFactory;
import com.ibm.rdm.client.api.ClientFactory;
import com.ibm.rdm.client.api.LocalServer;
import com.ibm.rdm.client.api.Repository;
import com.ibm.rdm.repository.client.base.facade.MapRepositoryClientFacade;
import com.ibm.rdm.repository.client.query.model.Query;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.ResourceQueryUtil;

import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The filters picked on a project dashboard (name, folder, type, date, attribute groups and
 * attribute values) become the conditions of the query the repository is asked.
 */
class ArtifactsPageFilterCriteriaTest {

	/**
	 * Namespace of the test's attribute group; the query is expected to name it as an att:key
	 * value and as the start of a value followed by '#'.
	 */
	private static final String GROUP = "http://com.ibm.rdm.attribute.group.G1"; //$NON-NLS-1$

	private LocalServer server;
	private Repository repository;
	private AttributeGroupStyle group;

	@BeforeAll
	static void installEntryFacade() throws Exception {
		// Installed once for the whole class, with the name and content type properties, before
		// any repository or query exists.
		MapRepositoryClientFacade.install(ResourceProperties.NAME, ResourceProperties.CONTENT_TYPE);
	}

	@BeforeEach
	void start() throws Exception {
		// A new server per test keeps server.requests limited to that test's own traffic.
		server = new LocalServer();
		repository = ClientFactory.INSTANCE.createRepository("local", server.url("/rm/"), "alice", "secret"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Each test starts from an empty group that attribute() then fills.
		group = StyleFactory.eINSTANCE.createAttributeGroupStyle();
		group.setNamespace(GROUP);
		group.setDisplayName("Planning"); //$NON-NLS-1$
	}

	@AfterEach
	void stop() {
		server.close();
	}

	/**
	 * The id doubles as display name, and the style is appended to the test's group; the returned
	 * style is what an attribute filter refers to.
	 */
	private AttributeStyle attribute(String id, AttributeType type) {
		AttributeStyle style = StyleFactory.eINSTANCE.createAttributeStyle();
		style.setId(id);
		style.setDisplayName(id);
		style.setType(type);
		group.getAttributeStyles().add(style);
		return style;
	}

	/**
	 * The condition on an attribute of the group, e.g. ag0:priority=3; the namespace prefix is the
	 * query's own.
	 */
	private static String attributeCondition(String query, String attributeId) {
		// The digits after ag are left open because the query picks its own prefix number, and the
		// value is either a quoted string or a run of characters up to a space or '&'. For
		// example, in "ag0:priority=3 & ..." the match is ag0:priority=3.
		Matcher m = Pattern.compile("ag\\d+:" + attributeId + "[<>=!]+(\"[^\"]*\"|[^ &]+)").matcher(query); //$NON-NLS-1$ //$NON-NLS-2$
		// Only the first match counts, and the result is null when the attribute has no condition.
		return m.find() ? m.group() : null;
	}

	@Test
	void theDashboardFiltersAreTheConditionsOfTheQuerySent() {
		// The multi-fetch answer is an empty RDF document, so nothing comes back and the test
		// looks only at what was sent.
		server.on("/rm/multi-fetch", 200, "<rdf:RDF xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#'/>"); //$NON-NLS-1$ //$NON-NLS-2$
		ArtifactsPageFilterCriteria filters = new ArtifactsPageFilterCriteria();
		filters.maxResultsSize = 200;
		// The name 'Log' is expected as a prefix match on the title, written as Log*.
		filters.name = "Log"; //$NON-NLS-1$
		filters.folderUrls = List.of(server.url("/rm/folders/F1")); //$NON-NLS-1$
		filters.mimeTypes = List.of(MimeTypeRegistry.REQUIREMENT);
		// Date(0) is the epoch, expected as >= 1970-01-01T00:00:00.000Z typed xsd:dateTime.
		filters.modifiedAfterDate = new Date(0);
		filters.attributeGroupFilters = List.of(new FilterByAttributeValue.AttributeGroupFilter(group));
		filters.attributeFilters = List.of(
				new FilterByAttributeValue.AttributeFilter(attribute("owner", AttributeType.STRING), "bob"), //$NON-NLS-1$ //$NON-NLS-2$
				new FilterByAttributeValue.AttributeFilter(attribute("priority", AttributeType.INTEGER), "3")); //$NON-NLS-1$ //$NON-NLS-2$

		// The results are not examined; the call is there so that a request carrying the query
		// reaches the server.
		ResourceQueryUtil.getInstance().getResources(repository, filters.toResourceQueryCriteria(), true, new Query[1]);

		// The query is expected in the last request, sent to the multi-fetch path.
		LocalServer.Request request = server.requests.get(server.requests.size() - 1);
		assertEquals("/rm/multi-fetch", request.path); //$NON-NLS-1$
		String query = request.body;
		assertTrue(query.contains("dc:title=\"Log*\""), query); //$NON-NLS-1$
		assertTrue(query.contains("nav:parent=<" + server.url("/rm/folders/F1") + ">"), query); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(query.contains("dc:format=\"application/x-com.ibm.rdm.requirement+xml\""), query); //$NON-NLS-1$
		assertTrue(query.contains("dc:modified>=\"1970-01-01T00:00:00.000Z\"^^xsd:dateTime"), query); //$NON-NLS-1$
		assertTrue(query.contains("att:key=\"" + GROUP + "\""), query); //$NON-NLS-1$ //$NON-NLS-2$
		// text values are quoted, integer values are not
		assertTrue(attributeCondition(query, "owner").endsWith(":owner=\"bob\""), query); //$NON-NLS-1$ //$NON-NLS-2$
		// Integer 3 appears without quotes, so the pattern's unquoted branch is the one that
		// matches here.
		assertTrue(attributeCondition(query, "priority").endsWith(":priority=3"), query); //$NON-NLS-1$ //$NON-NLS-2$
		// Some condition's value must begin with the group namespace followed by '#'.
		assertTrue(query.contains("=" + GROUP + "#"), query); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	void aDateRangeBoundsBothEndsAndAnUnreadableEndIsLeftOut() {
		AttributeStyle due = attribute("due", AttributeType.DATE); //$NON-NLS-1$
		ArtifactsPageFilterCriteria filters = new ArtifactsPageFilterCriteria();
		// Dates are read month/day/year: 3/05/2024 becomes the lower bound >= "2024-03-05" and
		// 3/20/2024 becomes the upper bound <= "2024-03-20".
		filters.attributeFilters = List.of(new FilterByAttributeValue.AttributeFilter(due, "3/05/2024", "3/20/2024")); //$NON-NLS-1$ //$NON-NLS-2$

		// The query is only built here and never sent, so no server route is registered.
		String query = ResourceQueryUtil.getInstance().buildResourceQuery(repository, filters.toResourceQueryCriteria(), true).getQueryString();

		assertTrue(query.matches(".*ag\\d+:due>=\"2024-03-05\".*"), query); //$NON-NLS-1$
		assertTrue(query.matches(".*ag\\d+:due<=\"2024-03-20\".*"), query); //$NON-NLS-1$

		// 'soon' cannot be read as a date, so only the >= condition is dropped while the <= bound
		// remains.
		filters.attributeFilters = List.of(new FilterByAttributeValue.AttributeFilter(due, "soon", "3/20/2024")); //$NON-NLS-1$ //$NON-NLS-2$
		query = ResourceQueryUtil.getInstance().buildResourceQuery(repository, filters.toResourceQueryCriteria(), true).getQueryString();

		assertFalse(query.contains(":due>="), query);
		assertTrue(query.matches(".*ag\\d+:due<=\"2024-03-20\".*"), query); //$NON-NLS-1$
	}
}
