/*
 * Checks Query's string forms and the Results reader. One test builds a request string from
 * format, part-of and negated conditions plus properties. One runs a title search either as a
 * wildcard condition or through the text index. One reads result rows into one entry per resource.
 * Before all tests, the static facade instance is replaced with one that keeps entry properties in
 * a map, and that replacement stays for later tests in the JVM.
 */
package com.ibm.rdm.repository.client.query.model;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.rdm.client.api.Project;
import com.ibm.rdm.client.api.Repository;
import com.ibm.rdm.client.api.User;
import com.ibm.rdm.repository.client.base.facade.EntryFacade;
import com.ibm.rdm.repository.client.base.facade.RepositoryClientFacade;
import com.ibm.rdm.repository.client.query.model.parameters.QueryNode;
import com.ibm.rdm.repository.client.query.model.parameters.QueryParameter;
import com.ibm.rdm.repository.client.query.model.parameters.ResourceParameters;
import com.ibm.rdm.repository.client.query.model.properties.IQueryProperty;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class QueryTest {

	/**
	 * Entries keep their state in the facade an adapter supplies in the running client; here one
	 * that keeps the properties in a map.
	 */
	@BeforeAll
	static void installEntryFacade() throws Exception {
		// INSTANCE is written with a null target, so it is a static field, and nothing here
		// restores its earlier value.
		Field instance = RepositoryClientFacade.class.getDeclaredField("INSTANCE");
		instance.setAccessible(true);
		instance.set(null, new RepositoryClientFacade() {
			public EntryFacade createEntryFacade(Entry entry) {
				// Each entry facade has its own map, keyed by the property object.
				return new EntryFacade.AbstractEntryFacade(entry) {
					private Map<IQueryProperty, Object> values = new HashMap<IQueryProperty, Object>();

					@SuppressWarnings("unchecked")
					public <T> T getProperty(IQueryProperty<T> key) {
						return (T) values.get(key);
					}

					public <T> void setProperty(IQueryProperty<T> key, T value, boolean force) {
						// Without force the first non-null value is kept; force always replaces
						// it.
						if (force || values.get(key) == null)
							values.put(key, value);
					}

					// Every identity getter here returns null, so the tests read values through
					// getProperty.
					public URL getUrl() {
						return null;
					}

					public String getProjectName() {
						return null;
					}

					public Project getProject() {
						return null;
					}

					public String getLastModifiedBy() {
						return null;
					}

					public Date getLastModifiedDate() {
						return null;
					}

					public String getMimeType() {
						return null;
					}

					public String getShortName() {
						return null;
					}

					public IQueryProperty[] getPropertiesForDescribe() {
						return new IQueryProperty[0];
					}
				};
			}

			public Entry fetchProperties(URL url) {
				return null;
			}

			public com.ibm.rdm.client.api.RestResponse performHead(String url) {
				return null;
			}

			public int getResponseCode(com.ibm.rdm.client.api.RestResponse response) {
				return 0;
			}

			public String getContentType(com.ibm.rdm.client.api.RestResponse response) {
				return null;
			}
		});
	}

	@Test
	void buildsTheQueryServiceRequest() {
		Query query = new Query();
		// Two formats become dc:format in [...], while the single negated format becomes
		// dc:format!=.
		query.addCondition(ResourceParameters.newFormatParameter("text/plain", "text/html"));
		QueryParameter<String> partOf = ResourceParameters.newPartOfParameter("http://host/rm/resources", false);
		// Setting or on the part-of condition joins it to the next condition with union instead of
		// and; the first two conditions are still joined with and.
		partOf.setOperation(QueryNode.Operation.or);
		query.addCondition(partOf);
		// The leading true negates the condition.
		query.addCondition(ResourceParameters.newFormatParameter(true, "application/x-saved-filter"));
		// Three properties are requested but only dc:title and dc:modified appear, so URL adds no
		// property name; the dc prefix's namespace is listed once.
		query.addProperty(ResourceProperties.URL, ResourceProperties.NAME, ResourceProperties.LAST_MODIFIED);

		assertEquals("query=dc:format in [\"text/plain\",\"text/html\"] and dc:isPartOf=<http://host/rm/resources> union "
				+ "dc:format!=\"application/x-saved-filter\""
				+ "&properties=dc:title,dc:modified&namespaces=dc=http://purl.org/dc/terms/",
				query.getQueryString());
	}

	@Test
	void titleSearchUsesAWildcardConditionOrTheTextIndex() {
		Query query = new Query();
		// A plain prefix becomes a title equality with * appended, so Req gives dc:title="Req*",
		// and there is no text search.
		query.setSearchParamForTitleStartsWith("Req");
		assertEquals("dc:title=\"Req*\"", query.getStringForQueryEquals());
		assertNull(query.getTextSearchString());

		// a wildcard inside the text needs the text index; the title condition goes away
		query.setSearchParamForTitleStartsWith("Re*q");
		assertEquals("", query.getStringForQueryEquals());
		assertTrue(query.getTextSearchString().contains("weighted:Re*q*"), query.getTextSearchString());
	}

	@Test
	void readsResultRowsIntoOneEntryPerResource() throws Exception {
		// Two rows share r1 and differ only in key. They are expected to merge into one entry
		// whose ATTRIBUTE_GROUPS holds both keys in row order, so three rows give two entries.
		String xml = "<feed xmlns='http://www.w3.org/2005/Atom'><link rel='next' href='query?page=2'/>"
				+ row("http://host/rm/resources/r1", "title", "Login", "contributor", "http://host/jts/users/bob", "key", "ns.a")
				+ row("http://host/rm/resources/r1", "title", "Login", "contributor", "http://host/jts/users/bob", "key", "ns.b")
				+ row("http://host/rm/resources/r2", "title", "Logout", "contributor", "http://host/jts/users/ann", "key", "ns.a")
				+ "</feed>";
		// Binding names map to properties. The resource binding is not in the map, yet it is
		// expected as the entry's URL property, as a URI.
		Map<String, QueryProperty> properties = new HashMap<String, QueryProperty>();
		properties.put("title", ResourceProperties.NAME);
		properties.put("contributor", ResourceProperties.LAST_MODIFIED_BY);
		properties.put("key", ResourceProperties.ATTRIBUTE_GROUPS);

		// The repository is null, yet the contributor URI is still expected to become a user whose
		// id is the last segment of its path.
		Results results = new Results(new ByteArrayInputStream(xml.getBytes("UTF-8")), properties, Entry.class, (Repository) null);

		List<Entry> entries = results.getEntries();
		assertEquals(2, entries.size());
		// The feed's next link is what marks more results.
		assertTrue(results.hasMoreResults());
		Entry login = entries.get(0);
		assertEquals(URI.create("http://host/rm/resources/r1"), login.getProperty(ResourceProperties.URL));
		assertEquals("Login", login.getProperty(ResourceProperties.NAME));
		assertEquals("bob", ((User) login.getProperty(ResourceProperties.LAST_MODIFIED_BY)).getUserId());
		assertEquals(List.of("ns.a", "ns.b"), login.getProperty(ResourceProperties.ATTRIBUTE_GROUPS));
	}

	/**
	 * Writes the resource binding first, then one binding per name/value pair; values starting
	 * with http go in uri elements, others in literal elements. Bindings must come in pairs, since
	 * an odd count throws ArrayIndexOutOfBoundsException on the last name.
	 */
	private static String row(String resource, String... bindings) {
		StringBuilder sb = new StringBuilder("<entry><binding name='resource'><uri>").append(resource).append("</uri></binding>");
		for (int i = 0; i < bindings.length; i += 2) {
			String value = bindings[i + 1];
			sb.append("<binding name='").append(bindings[i]).append("'>")
					.append(value.startsWith("http") ? "<uri>" + value + "</uri>" : "<literal>" + value + "</literal>")
					.append("</binding>");
		}
		return sb.append("</entry>").toString();
	}
}
