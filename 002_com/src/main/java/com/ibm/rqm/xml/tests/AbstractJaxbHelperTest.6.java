package com.ibm.rqm.xml.tests;
import com.ibm.rqm.common.xml.XMLParsers;
import com.ibm.rqm.xml.tests.client.ConfigAwareJRSHttpsClient;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.bind.Unmarshaller;

import junit.framework.Assert;
import junit.framework.AssertionFailedError;

import org.apache.abdera.Abdera;
import org.apache.abdera.model.Entry;
import org.apache.abdera.model.Feed;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.junit.Test;

public abstract class AbstractJaxbHelperTest<T> {

	protected static String baseUrlProj1;
	protected static String baseUrlProj2;
	protected static String baseUrlCrossProj;
	protected static boolean FAIL_IF_NOT_IMPLEMENTED = false;
	protected static String ISPRODUCTION = "false";

	protected static String TEST_PERFORMANCE = "true";

	protected static Unmarshaller unmarshaller;
	protected static ConfigAwareJRSHttpsClient httpclient;
	protected static Map<String, String> projectAreasTeamAreasMap;
	protected static Map<String, String> projectAreasProjectDevelopmentTimelineParentIterationsMap;

	/**
	 * Matches internal IDs of the form "urn:com.ibm.rqm:<type>:<id>", ignoring case, where the id
	 * is either all digits (group 2) or an underscore plus exactly 22 word or dash characters
	 * (group 3). Only the numeric form can be turned into a web ID.
	 */
	public static final Pattern INTERNAL_ID_PATTERN = Pattern.compile(Pattern.quote("urn:com.ibm.rqm:") + "[a-zA-Z]+\\:((\\d+)|(_[\\w\\-]{22}))", Pattern.CASE_INSENSITIVE);
	/**
	 * Group 1 is everything up to and including the project alias and the next path segment, group
	 * 3 is the remaining path up to any query or fragment, and group 4 is that query or fragment.
	 * For ".../resources/proj/testcase/abc?x=1", group 1 ends in "proj/testcase", group 3 is "abc"
	 * and group 4 is "?x=1".
	 */
	protected static final Pattern INTEGRATION_SERVICE_URL_PATTERN = Pattern.compile("(.*" + Pattern.quote("service/com.ibm.rqm.integration.service.IIntegrationService/resources/") + "([^/]*/)?[^/]*)/([^\\?\\#]*)(.*)");
	/**
	 * The whole URL must end right after the project alias and a slash; group 1 is that alias,
	 * used as the key into the project area maps.
	 */
	protected static final Pattern BASE_URL_PATTERN = Pattern.compile(".*" + Pattern.quote("service/com.ibm.rqm.integration.service.IIntegrationService/resources/") + "([^/]*)/");
	
	/**
	 * The lazy "[\s\S]*?" stops at the first closing tag, so each match covers a single element
	 * rather than everything up to the last closing tag in the body.
	 */
	protected static final Pattern SERVER_CONFIGURATION_REST_SERVICE_PROPERTIES_PATTERN = Pattern.compile(MessageFormat.format("<{0}>([\\s\\S]*?)</{0}>","properties"),Pattern.DOTALL);
	protected static final Pattern SERVER_CONFIGURATION_REST_SERVICE_NAME_PATTERN = Pattern.compile(MessageFormat.format("<{0}>([\\s\\S]*?)</{0}>","name"),Pattern.DOTALL);
	protected static final Pattern SERVER_CONFIGURATION_REST_SERVICE_OVERRIDE_VALUE_PATTERN = Pattern.compile(MessageFormat.format("<{0}>([\\s\\S]*?)</{0}>","overrideValue"),Pattern.DOTALL);

	private void setMaxFeedEntriesAdvancedProperty(int maxEntries) throws Exception {
		updatedServerConfigurationProperty(
				"feed.maxentries",
				"com.ibm.rqm.integration.service.internal.IntegrationService",
				String.valueOf(maxEntries));
	}

	/**
	 * The values are put into the JSON text without escaping, so a quote or backslash in them
	 * would break the update payload.
	 */
	private void updatedServerConfigurationProperty(String name, String serviceImplementationName, String value)  throws Exception {
		PostMethod postMethod = new PostMethod(CONTEXTROOT_URL + "service/com.ibm.team.repository.service.internal.IServerConfigurationRestService/configurationUpdates");
		appendQueryString(postMethod, "fast=true");
		appendQueryString(postMethod, "updates=" +
				URLEncoder.encode(
						"[{\"name\":\"" + name + "\","
						+ "\"serviceImplementationName\":\"" + serviceImplementationName + "\","
						+ "\"value\":\"" + value + "\"}]",
						"UTF-8"));

		httpclient.executeMethod(postMethod);
		checkStatusCode(postMethod);
	}

	private static String getDatabaseVendorServerConfigurationProperty() throws Exception {
		return getServerConfigurationProperty("db.vendor", "com.ibm.team.repository.service.internal.rdb.ConnectionPoolService");
	}

	/**
	 * Scans each properties block for a name that matches after trimming, ignoring case, and
	 * returns its trimmed override value. A matching name with no override value is skipped, and
	 * the search continues with the next block.
	 */
	private static String getServerConfigurationProperty(String name, String implementationClassName) throws Exception {
		String ret = null;

		GetMethod get = new GetMethod(CONTEXTROOT_URL + "service/com.ibm.team.repository.service.internal.IServerConfigurationRestService/serviceConfiguration");
		appendQueryString(get, "implementationClassName=" + implementationClassName);

		httpclient.executeMethod(get);
		checkStatusCode(get);

		Matcher propertiesMatcher = SERVER_CONFIGURATION_REST_SERVICE_PROPERTIES_PATTERN.matcher(get.getResponseBodyAsString());
		while (propertiesMatcher.find()) {
			String properties = propertiesMatcher.group(1);

			Matcher nameMatcher = SERVER_CONFIGURATION_REST_SERVICE_NAME_PATTERN.matcher(properties);
			if (nameMatcher.find()) {
				if (name.trim().equalsIgnoreCase(nameMatcher.group(1).trim())) {
					Matcher overrideValueMatcher = SERVER_CONFIGURATION_REST_SERVICE_OVERRIDE_VALUE_PATTERN.matcher(properties);
					if (overrideValueMatcher.find()) {
						ret = overrideValueMatcher.group(1).trim();
						break;
					}
				}
			}
		}

		if (ret != null) {
			return ret;
		}

		// Assert.fail throws, so the null return below is never reached; it only satisfies the
		// compiler.
		Assert.fail("Could not find server configuration property '" + name + "' from implementation class '" + implementationClassName + "'.");
		return null;
	}

	@Test
	public void testGetResourceFeedPaged() throws Exception {
		// Creating and deleting resources is required; without both the test is skipped unless
		// FAIL_IF_NOT_IMPLEMENTED is set.
		if ((!supportsPut() || !supportsDelete()) && !FAIL_IF_NOT_IMPLEMENTED) {
			return;
		}

		// A page size of 3 with 5 resources forces the feed onto at least two pages, so
		// findEntries has to follow paging to find every ID.
		setMaxFeedEntriesAdvancedProperty(3);

		try {
			// Create 5 resources
			List<String> ids = new ArrayList<String>(5);
			for (int counter = 0; counter < 5; counter++) {
				String id = generateId();
				PutMethod putMethod = getPutMethod(getResourceUrl(baseUrlProj1), id);
				putMethod.setRequestEntity(createRequestEntity(getUniqueFirstJaxbResource()));
				httpclient.executeMethod(putMethod);
				checkStatusCode(putMethod, 201);
				Header contentLocationHeader = putMethod.getResponseHeader("Content-Location");
				if (contentLocationHeader != null) {
					id = contentLocationHeader.getValue();
				}
				// The Content-Location header, when present, takes the place of the generated ID
				// before it is turned into the ID the feed uses.
				id = resolveResourceId(baseUrlProj1, id);
				Assert.assertNotNull(id);
				Assert.assertFalse(id.trim().isEmpty());
				ids.add(id);
			}
			Assert.assertEquals(5, ids.size());

			// Verify that all ids are in the feed
			GetMethod getMethod = getGetMethod(getFeedUrl(baseUrlProj1));
			List<Entry> entries = new ArrayList<Entry>(5);
			findEntries(entries, ids.toArray(new String[5]), getMethod, true);
			Assert.assertEquals(5, entries.size());

			// Delete the 5 resources
			for (String id : ids) {
				DeleteMethod deleteMethod = new DeleteMethod(getResourceUrl(baseUrlProj1) + "/" + id);
				httpclient.executeMethod(deleteMethod);
				checkStatusCode(deleteMethod);
			}

			// Verify that all of the deleted ids are NOT in the feed
			getMethod = getGetMethod(getFeedUrl(baseUrlProj1));
			entries = new ArrayList<Entry>(5);
			findEntries(entries, ids.toArray(new String[5]), getMethod, true);
			// After deletion none of the five may appear; the same lookup that found five must now
			// find zero.
			Assert.assertEquals(0, entries.size());
		}  finally {
			// Sets the page size to 50 even when the test fails, so later tests do not see pages
			// of 3.
			setMaxFeedEntriesAdvancedProperty(50);
		}
	}

	@Test
	public void testCrossProjectGetResourceFeed() throws Exception {
		if (!supportsPut() && !FAIL_IF_NOT_IMPLEMENTED) {
			return;
		}

		String firstResourceId = generateId();
		String secondResourceId = generateId();

		// Create resource in project 1
		PutMethod putMethod = getPutMethod(getResourceUrl(baseUrlProj1), firstResourceId);
		putMethod.setRequestEntity(createRequestEntity(getFirstJaxbResource()));
		int responseCode = httpclient.executeMethod(putMethod);
		checkStatusCode(putMethod, new int[] {
				201,
				303
		});
		Header contentLocationHeader = putMethod.getResponseHeader("Content-Location");
		if (contentLocationHeader != null) {
			// A 303 returns the full resource URL, so the ID is taken from its path. A 201 header
			// value is used as the ID as it stands.
			if (responseCode == 303) {
				firstResourceId = resolveResourceIdFromResourceUrl(contentLocationHeader.getValue());
			} else {
				firstResourceId = contentLocationHeader.getValue();
			}
		}

		// Create resource in project 2
		putMethod = getPutMethod(getResourceUrl(baseUrlProj2), secondResourceId);
		putMethod.setRequestEntity(createRequestEntity(getSecondJaxbResource()));
		responseCode = httpclient.executeMethod(putMethod);
		checkStatusCode(putMethod, new int[] {
				201,
				303
		});
		contentLocationHeader = putMethod.getResponseHeader("Content-Location");
		if (contentLocationHeader != null) {
			if (responseCode == 303) {
				secondResourceId = resolveResourceIdFromResourceUrl(contentLocationHeader.getValue());
			} else {
				secondResourceId  = contentLocationHeader.getValue();
			}
		}

		// Verify that both resources are in the cross project feed
		GetMethod get = getGetMethod(getFeedUrl(baseUrlCrossProj));
		List<Entry> entries = new ArrayList<Entry>();
		findEntries(entries, new String[] {
				resolveResourceId(baseUrlProj1, firstResourceId),
		resolveResourceId(baseUrlProj2, secondResourceId) }, get, true);
		Assert.assertEquals(2, entries.size());

		// In ETL mode the feed is matched on OSLC identifiers, fetched with oslclinks, rather than
		// on resolved resource IDs.
		get = getGetMethod(getFeedUrl(baseUrlCrossProj));
		appendQueryString(get, "etlmode=true");
		entries = new ArrayList<Entry>();
		String oslcIdentifier1 = resolveResourceStringProperty(baseUrlProj1, firstResourceId, "identifier", true);
		String oslcIdentifier2 = resolveResourceStringProperty(baseUrlProj2, secondResourceId, "identifier", true);
		findEntries(entries, new String[] {
				oslcIdentifier1,
				oslcIdentifier2
		}, get, false);
		Assert.assertEquals(2, entries.size());
	}

	@Test
	public void testBulkUpload() throws Exception {
		if (!supportsBulkUpload() && !FAIL_IF_NOT_IMPLEMENTED) {
			return;
		}

		Feed postFeed = null;
		PostMethod postMethod = null;

		// POST an empty feed
		postFeed = Abdera.getNewFactory().newFeed();
		postMethod = getPostMethod(getResourceUrl(baseUrlProj1));
		postMethod.setRequestEntity(createRequestEntity(postFeed));
		postMethod.addRequestHeader("Content-Type", "application/atom+xml");

		httpclient.executeMethod(postMethod);
		// An empty feed must be rejected with 400.
		checkStatusCode(postMethod, 400);


		// POST a feed with an invalid resource in it
		postFeed = createBulkUploadFeed(2);

		// Replace the contents of the second entry with an invalid project-specific XML.
		Entry lastEntry = postFeed.getEntries().get(1);
		String lastResourceXml = lastEntry.getContent();
		String invalidResourceXml = lastResourceXml.replace(getResourceName(), "invalidResourceName");
		invalidResourceXml = scrubXmlCharacters(invalidResourceXml);
		lastEntry.setContent(invalidResourceXml, "application/xml");

		String requestUrl = null;
		String requestXml = null;
		String responseXml = null;
		try {
			requestUrl = getResourceUrl(baseUrlProj1);
			postMethod = getPostMethod(requestUrl);
			postMethod.setRequestEntity(createRequestEntity(invalidResourceXml));
			postMethod.addRequestHeader("Content-Type", "application/xml");

			// The server first gets the invalid resource posted on its own. Its status is taken as
			// the status the bulk feed holding the same content must return.
			int expectedStatusCode = httpclient.executeMethod(postMethod);

			requestXml = resolveResourceXml(postFeed);
			postMethod = getPostMethod(requestUrl);
			postMethod.setRequestEntity(createRequestEntity(requestXml));
			postMethod.addRequestHeader("Content-Type", "application/atom+xml");

			httpclient.executeMethod(postMethod);
			responseXml = postMethod.getResponseBodyAsString();

			// If the single post fails, the bulk post must fail with the same status and an Error
			// body. Otherwise the bulk post must redirect with 303.
			if (expectedStatusCode >= 400) {
				checkStatusCode(postMethod, expectedStatusCode);

				com.ibm.rqm.xml.bind.Error error = (com.ibm.rqm.xml.bind.Error) unmarshaller.unmarshal(
						XMLParsers.getSAXSource(responseXml));
				Assert.assertEquals(expectedStatusCode, error.getStatusCode().intValue());

			} else {
				checkStatusCode(postMethod, 303);
			}

			// POST a feed with resources with content that are missing value elements
			postFeed = createBulkUploadFeed(2);

			// Replace the contents of the second entry resource content by removing the value elements.
			lastEntry = postFeed.getEntries().get(1);
			lastResourceXml = lastEntry.getContent();

			// Remove the resource value
			String emptyResourceXml = scrubXmlCharacters(lastResourceXml.substring(0, lastResourceXml.indexOf(">") + 1).concat(lastResourceXml.substring(lastResourceXml.lastIndexOf("<"))));
			emptyResourceXml = scrubXmlCharacters(emptyResourceXml);
			lastEntry.setContent(emptyResourceXml, "application/xml");

			postMethod = getPostMethod(requestUrl);
			postMethod.setRequestEntity(createRequestEntity(emptyResourceXml));
			postMethod.addRequestHeader("Content-Type", "application/xml");

			expectedStatusCode = httpclient.executeMethod(postMethod);

			requestXml = resolveResourceXml(postFeed);
			postMethod = getPostMethod(requestUrl);
			postMethod.setRequestEntity(createRequestEntity(requestXml));
			postMethod.addRequestHeader("Content-Type", "application/atom+xml");

			httpclient.executeMethod(postMethod);
			responseXml = postMethod.getResponseBodyAsString();

			if (expectedStatusCode >= 400) {
				checkStatusCode(postMethod, expectedStatusCode);

				com.ibm.rqm.xml.bind.Error error = (com.ibm.rqm.xml.bind.Error) unmarshaller.unmarshal(
						XMLParsers.getSAXSource(responseXml));
				Assert.assertEquals(expectedStatusCode, error.getStatusCode().intValue());

				// Verify the feed item with the empty resource content is returned in the error response
				Assert.assertTrue("Error message '" + error.getMessage() + "' does not contain resource ID '" + lastEntry.getId().toString() + "'.", error.getMessage().startsWith("[" + lastEntry.getId().toString() + "]"));
			} else {
				checkStatusCode(postMethod, 303);
			}
		} catch (AssertionFailedError a) {
			AssertionFailedError assertionFailedError = new AssertionFailedError(a.getMessage() + " URL: " + requestUrl + " Request: " + requestXml + " Response: " + responseXml);
			assertionFailedError.setStackTrace(a.getStackTrace());
			throw assertionFailedError;
		}

		// Create a feed with 8 valid resources.
		// Measure the amount of time to create each resource individually by sending the target resource content as the POST body.
		// Measure the amount of time to create a feed with 8 resources.
		long singleResourcePostTime = -1;
		// The single-resource timing is measured only when performance testing is on; otherwise -1
		// is passed along.
		if (Boolean.parseBoolean(TEST_PERFORMANCE)) {
			singleResourcePostTime = resolveSingleResourcePostTime();
		}

		assertBulkUpload(1);

		// The 8-resource bulk upload runs only outside production.
		if (!Boolean.parseBoolean(ISPRODUCTION)) {
			assertBulkUpload(8, singleResourcePostTime);
		}
	}

	protected String resolveResourceStringProperty(String base, String externalId, String propertyName, boolean isOslc) throws Exception {
		Object property = resolveResourceProperty(base,externalId, propertyName, isOslc);
		// Any value that is not a String, including null, gives null.
		if (property instanceof String) {
			return (String) property;
		} else {
			return null;
		}
	}

	protected Object resolveResourceProperty(String base, String externalId, String propertyName, boolean isOslc) throws Exception {
		GetMethod getMethod = getGetMethod(getResourceUrl(base), externalId);
		if (isOslc) {
			appendQueryString(getMethod, "oslclinks=true");
		}
		httpclient.executeMethod(getMethod);
		checkStatusCode(getMethod, 200);
		T resource = (T) unmarshaller.unmarshal(getMethod.getResponseBodyAsStream());
		return getProperty(resource, propertyName);
	}

	protected String resolveResourceId(String base, String externalId) throws Exception {
		// When resource IDs are unique, the ID is taken from the identifier URL; otherwise the
		// external ID is used as it is.
		if (hasUniqueResourceId()) {
			String identifierProperty = resolveResourceStringProperty(base, externalId, "identifier", false);
			return resolveResourceIdFromResourceUrl(identifierProperty);
		} else {
			return externalId;
		}
	}

	/**
	 * If the webId is missing or not an integer, parseInt throws and the ID is taken from the
	 * identifier URL instead.
	 */
	protected String resolveResourceInternalId(String base, String externalId) throws Exception {
		try {
			return "urn:com.ibm.rqm:" + getResourceName() + ":" + Integer.parseInt(resolveResourceStringProperty(base, externalId, "webId", false));
		} catch (Exception e) {
			return resolveResourceIdFromResourceUrl(resolveResourceStringProperty(base, externalId, "identifier", false));
		}
	}

	/**
	 * Falls back to the identifier URL when webId does not parse. In that case only a numeric
	 * internal ID gives a result; anything else throws.
	 */
	protected int resolveResourceWebId(String base, String externalId) throws Exception {
		try {
			return Integer.parseInt(resolveResourceStringProperty(base, externalId, "webId", false));
		} catch (Exception e) {
			return resolveResourceWebIdFromResourceUrl(resolveResourceStringProperty(base, externalId, "identifier", false));
		}
	}

	protected int resolveResourceWebIdFromResourceUrl(String resourceUrl) throws Exception {
		String id = resolveResourceIdFromResourceUrl(resourceUrl);
		Matcher internalIdMatcher = INTERNAL_ID_PATTERN.matcher(id);
		if (internalIdMatcher.matches()) {
			// Group 2 is only the digits form; a 22-character ID has no group 2 and does not reach
			// this point as a number.
			return Integer.parseInt(internalIdMatcher.group(2));
		}
		throw new Exception("Invalid internal ID '" + id + "'.");
	}

	/**
	 * Adds to any query already present with "&"; a null or blank query is replaced outright.
	 * Values are added as given, without encoding.
	 */
	protected static void appendQueryString(HttpMethod httpMethod, String queryParameter) {
		String queryString = httpMethod.getQueryString();
		if (queryString == null || queryString.trim().isEmpty()) {
			queryString = queryParameter;
		} else {
			queryString += "&" + queryParameter;
		}
		httpMethod.setQueryString(queryString);
	}

	/**
	 * Fails the test unless the alias is found in the team area map with a non-blank URL.
	 */
	protected static String resolveTeamAreaUrlFromResourceUrl(String baseUrl) {
		Matcher baseUrlMatcher = BASE_URL_PATTERN.matcher(baseUrl);
		if (baseUrlMatcher.matches()) {
			String projectAreaAlias = baseUrlMatcher.group(1);
			if (projectAreaAlias != null && !(projectAreaAlias.trim().isEmpty())) {
				String teamAreaUrl = projectAreasTeamAreasMap.get(projectAreaAlias);
				if (teamAreaUrl != null && !(teamAreaUrl.trim().isEmpty())) {
					return teamAreaUrl;
				}
			}
		}

		Assert.fail("Cannot resolve the team area URL for base URL '" + baseUrl + "'.");
		return null;
	}

	protected static String resolveProjectDevelopmentLineParentIterationUrlFromResourceUrl(String baseUrl) {
		Matcher baseUrlMatcher = BASE_URL_PATTERN.matcher(baseUrl);
		if (baseUrlMatcher.matches()) {
			String projectAreaAlias = baseUrlMatcher.group(1);
			if (projectAreaAlias != null && !(projectAreaAlias.trim().isEmpty())) {
				String projectDevelopmentTimelineParentIterationUrl = projectAreasProjectDevelopmentTimelineParentIterationsMap.get(projectAreaAlias);
				if (projectDevelopmentTimelineParentIterationUrl != null && !(projectDevelopmentTimelineParentIterationUrl.trim().isEmpty())) {
					return projectDevelopmentTimelineParentIterationUrl;
				}
			}
		}

		Assert.fail("Cannot resolve the project development timeline parent iteration URL for base URL '" + baseUrl + "'.");
		return null;
	}

	/**
	 * Returns the path after the feed segment, which may itself contain slashes. A missing or
	 * blank remainder fails the test.
	 */
	protected String resolveResourceIdFromResourceUrl(String resourceUrl) {
		Matcher integrationServiceUrlMatcher = INTEGRATION_SERVICE_URL_PATTERN.matcher(resourceUrl);
		if (integrationServiceUrlMatcher.matches()) {
			String resourceId = integrationServiceUrlMatcher.group(3);
			if (resourceId != null && !resourceId.trim().isEmpty()) {
				return resourceId;
			}
		}

		Assert.fail("Cannot resolve resource ID for resource URL '" + resourceUrl + "'.");
		return null;
	}

	protected static String resolveFeedUrlFromResourceUrl(String resourceUrl) {
		Matcher integrationServiceUrlMatcher = INTEGRATION_SERVICE_URL_PATTERN.matcher(resourceUrl);
		if (integrationServiceUrlMatcher.matches()) {
			String feedUrl = integrationServiceUrlMatcher.group(1);
			if (feedUrl != null && !feedUrl.trim().isEmpty()) {
				return feedUrl;
			}
		}

		Assert.fail("Cannot feed URL for resource URL '" + resourceUrl + "'.");
		return null;
	}

	protected Entry findEntry(String id, GetMethod feed) throws Exception {
		return findEntry(id, feed, true);
	}

	protected Entry findEntry(String id, GetMethod feed, boolean isAbbreviated) throws Exception {
		return findEntry(id, feed, isAbbreviated, false);
	}

	/**
	 * A strict search for one ID must give at most one entry; finding none returns null rather
	 * than failing.
	 */
	protected Entry findEntry(String id, GetMethod feed, boolean isAbbreviated, boolean isStrict) throws Exception {
		List<Entry> entries = new ArrayList<Entry>();
		findEntries(entries, new String[] { id }, feed, isAbbreviated, isStrict);
		if (entries.isEmpty()) {
			return null;
		}
		Assert.assertEquals(1, entries.size());
		return entries.get(0);
	}

	protected void assertFeed(List<Entry> entries, String[] resourceUrls, boolean contains) throws Exception {
		for (String resourceUrl : resourceUrls) {
			// Both sides are URL-decoded before comparing, so encoded and plain forms of the same
			// URL match.
			resourceUrl = URLDecoder.decode(resourceUrl, "UTF-8");
			boolean found = false;
			for (Entry entry : entries) {
				if (resourceUrl.equals(URLDecoder.decode(getIdentifierProperty(entry, false), "UTF-8"))) {
					found = true;
					break;
				}
			}
			// Fails both when a resource that should be present is missing and when one that
			// should be absent is found.
			Assert.assertEquals("Resource '" + resourceUrl + "' was" + (contains ? " not " : " ") + "found.", contains, found);
		}
	}

	protected void findEntries(List<Entry> entries, String[] ids, GetMethod feed, boolean isAbbreviated) throws Exception {
		findEntries(entries, ids, feed, isAbbreviated, false);
	}

}
