package com.ibm.rqm.xml.tests;
import com.ibm.rqm.xml.tests.client.ConfigAwareJRSHttpsClient;
import com.ibm.rqm.xml.tests.client.IConfigAwareConstants;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import javax.xml.bind.Unmarshaller;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import junit.framework.Assert;
import junit.framework.AssertionFailedError;

import org.apache.abdera.Abdera;
import org.apache.abdera.model.Entry;
import org.apache.abdera.model.Feed;
import org.apache.abdera.model.Link;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.w3c.dom.DocumentType;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class AbstractJaxbHelperTest<T> {

	/**
	 * Namespace and tag together identify an element; equality, hashing and ordering all go
	 * through "namespace:tag", so these stay consistent.
	 */
	protected static class FullTagName implements Comparable<FullTagName> {
		private String namespace;
		private String tag;

		public FullTagName(String ns, String tag) {
			namespace = ns;
			this.tag = tag;
		}

		public String getNamespace() {
			return namespace;
		}

		public String getTag() {
			return tag;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof FullTagName) {
				FullTagName compObj = ((FullTagName) obj);
				// A null tag or a null namespace in the compared object throws here, while
				// toString tolerates a null namespace.
				if (compObj.namespace.equals(namespace) && compObj.tag.equals(tag)) return true;
				else return false;
			}
			else return false;
		}
		
		@Override
		public int hashCode() {
			return toString().hashCode();
		}
		
		@Override
		public String toString() {
			return new StringBuilder(String.valueOf(namespace)).append(':').append(tag).toString();
		}

		@Override
		public int compareTo(FullTagName fullTagName) {
			return toString().compareTo(fullTagName.toString());
		}
	}
	
	protected static Unmarshaller unmarshaller;
	protected static ConfigAwareJRSHttpsClient httpclient;
	protected static String baseUrlProj1;
	protected static String PROJECT1 = "pa1+%28Quality+Management%29";
	protected static String TEST_PERFORMANCE = "true";
	
	/*
	 * Number of hours added to each date produced by getCurrentDate()
	 */
	protected static int HOUR_COUNT = 0;

	protected static Map<String, IConfigAwareConstants.Configuration> projectAreasRootWSConfigurationMap = null;
	
	/**
	 * Builds a MAC-like value from the clock: day, hour, minute, second, then the 4-digit
	 * milliseconds split into two pairs, e.g. day 5, 14:07:09.042 gives 05:14:07:09:00:42. Calls
	 * in the same millisecond give the same value.
	 */
	protected static String generateRandomMacAddress() {
		Calendar calendar = Calendar.getInstance();
		StringBuffer macAddress = new StringBuffer();
		macAddress.append(format(calendar.get(Calendar.DAY_OF_MONTH),2));
		macAddress.append(":");
		macAddress.append(format(calendar.get(Calendar.HOUR_OF_DAY),2));
		macAddress.append(":");
		macAddress.append(format(calendar.get(Calendar.MINUTE),2));
		macAddress.append(":");
		macAddress.append(format(calendar.get(Calendar.SECOND),2));
		String milliseconds = format(calendar.get(Calendar.MILLISECOND),4);
		macAddress.append(":");
		macAddress.append(milliseconds.substring(0, 2));
		macAddress.append(":");
		macAddress.append(milliseconds.substring(2));
		return macAddress.toString();
	}
	
	/**
	 * Each part is the raw clock field, so milliseconds can reach 999 and the result is not a
	 * valid IPv4 address in general; calls in the same millisecond repeat.
	 */
	protected static String generateRandomIpAddress() {
		Calendar calendar = Calendar.getInstance();
		StringBuffer ipAddress = new StringBuffer();
		ipAddress.append(calendar.get(Calendar.HOUR_OF_DAY));
		ipAddress.append(".");
		ipAddress.append(calendar.get(Calendar.MINUTE));
		ipAddress.append(".");
		ipAddress.append(calendar.get(Calendar.SECOND));
		ipAddress.append(".");
		ipAddress.append(calendar.get(Calendar.MILLISECOND));
		return ipAddress.toString();
	}
	
	private void assertBulkUpload(int resourceCount) throws Exception {
		assertBulkUpload(resourceCount, -1);
	}

	public static void assertContains(String actual, String...expectedValues) throws AssertionFailedError {
		for (String expected : expectedValues) {
			try {
				// Passes on the first expected value that equals actual; failures from the other
				// candidates are swallowed.
				assertEquals(expected, actual);
				return;
			}
			catch (AssertionFailedError e) {}
		}

		StringBuffer serializedExpectedValues = new StringBuffer();
		for (String expected : expectedValues) {
			if (serializedExpectedValues.length() > 0) serializedExpectedValues.append(" or ");
			serializedExpectedValues.append("<").append(expected).append(">");
		}
		// Reached only when no candidate matched; an empty list of expected values always fails
		// here.
		Assert.fail(new StringBuilder("expected ").append(serializedExpectedValues.toString()).append(" but was <").append(actual).append(">").toString());
	}

	public static void assertEquals(String expected, String actual) throws AssertionFailedError {
		// Both sides are URL-decoded before comparing, so "a+b", "a%20b" and "a b" are all treated
		// as equal.
		if (expected != null) try {expected = URLDecoder.decode(expected, "UTF-8");} catch (UnsupportedEncodingException ex) {Assert.fail(ex.getMessage());}
		if (actual != null) try {actual = URLDecoder.decode(actual, "UTF-8");} catch (UnsupportedEncodingException ex) {Assert.fail(ex.getMessage());}
		Assert.assertEquals(expected, actual);
	}


	@SuppressWarnings("unchecked")
	private void assertBulkUpload(int resourceCount, long singleResourcePostTime) throws Exception {
		List<T> postResources = new ArrayList<T>(resourceCount);
		Feed postFeed = createBulkUploadFeed(resourceCount, postResources);
		String requestUrl = getResourceUrl(baseUrlProj1);
		String requestXml = resolveResourceXml(postFeed);
		PostMethod postMethod = getPostMethod(requestUrl);
		postMethod.setRequestEntity(createRequestEntity(requestXml));
		postMethod.addRequestHeader("Content-Type", "application/atom+xml");
		long startTime = System.currentTimeMillis();
		httpclient.executeMethod(postMethod);
		long endTime = System.currentTimeMillis();
		AbstractJaxbHelperTest.checkStatusCode(postMethod, HttpStatus.SC_SEE_OTHER);
		// Timing is checked only when TEST_PERFORMANCE parses as true and a single-POST time was
		// measured; -1 means no measurement.
		if (Boolean.parseBoolean(TEST_PERFORMANCE) && singleResourcePostTime > 0) {
			long singleBulkUploadPostTime = endTime - startTime;
			long multipleSingleUploadsPostTime = singleResourcePostTime * resourceCount;
			// Allowed share shrinks with the natural log of the count, truncated to an int: 10
			// resources give log 2.30, so 100 - 2*10 = 80%; 1 or 2 resources give 100%.
			int performancePercentage = 100 - ((int)Math.log(resourceCount)) * 10; //bulk should take less time
			// Integer division truncates the ratio, so a bulk time just over the limit can still
			// pass.
			Assert.assertTrue(new StringBuilder("The time for a single bulk upload POST request (").append(singleBulkUploadPostTime).append(") MUST be at most ").append(performancePercentage).append("% the time for the same number of single upload POST requests (").append(multipleSingleUploadsPostTime).append(").  Note, this assertion is invalid for servers running Derby.").toString(), (singleBulkUploadPostTime * 100) / multipleSingleUploadsPostTime <= performancePercentage);
		}
		String contentLocationUrl = postMethod.getResponseHeader("Content-Location").getValue();
		GetMethod getMethod = getGetMethod(contentLocationUrl);
		getMethod.addRequestHeader("Content-Type", "application/xml");
		getMethod.addRequestHeader("User-Agent","Jakarta Commons");
		httpclient.executeMethod(getMethod);
		AbstractJaxbHelperTest.checkStatusCode(getMethod, HttpStatus.SC_OK);
		String responseXml =  getMethod.getResponseBodyAsString();
		org.apache.abdera.model.Document<Feed> getFeedDocument = Abdera.getNewParser().parse(new StringReader(responseXml));
		Feed getFeed = getFeedDocument.getRoot();
		try {
			Assert.assertNotNull(getFeed.getTitle());
			Assert.assertNotNull(getFeed.getAlternateLink());
			Assert.assertNull(getFeed.getLink("previous"));
			Assert.assertNull(getFeed.getLink("next"));
			Assert.assertNull(getFeed.getLink("first"));
			Assert.assertNull(getFeed.getLink("last"));
			AbstractJaxbHelperTest.assertEquals(getFeedUrl(baseUrlProj1), getFeed.getSelfLink().getHref().toString());
			AbstractJaxbHelperTest.assertEquals(getFeedUrl(baseUrlProj1), getFeed.getId().toString());
			List<Entry> entries = getFeed.getEntries();
			Assert.assertEquals(resourceCount, entries.size());
			for (int entryIndex = 0; entryIndex < entries.size(); entryIndex++) {
				Entry entry = entries.get(entryIndex);
				Assert.assertNull(entry.getContent());
				String id = entry.getId().toString();
				getMethod = getResourceGetMethod(id);
				getMethod.addRequestHeader("Content-Type", "application/xml");
				httpclient.executeMethod(getMethod);
				AbstractJaxbHelperTest.checkStatusCode(getMethod, HttpStatus.SC_OK);
				T getResource = (T) unmarshaller.unmarshal(getMethod.getResponseBodyAsStream());
				// Without numerical IDs the feed order need not follow the post order, so each
				// fetched resource must match exactly one posted resource; zero or several matches
				// both fail.
				if (!supportsNumericalId()) {
					int foundResources = 0;
					for (T postResource : postResources) {
						try {
							assertResourceEquals(postResource, getResource);
							foundResources++;
						}
						catch (AssertionFailedError err) {
						}
					}
					if (foundResources == 0) Assert.fail(new StringBuilder("Resource with ID '").append(id).append("' does not exist.").toString());
					else if (foundResources > 1) Assert.fail(new StringBuilder(String.valueOf(foundResources)).append(" resources with ID '").append(id).append("' exist.").toString());
				}
				else assertResourceEquals(postResources.get(entryIndex), getResource);
				Link alternativeLink = entry.getAlternateLink();
				Assert.assertNotNull(alternativeLink);
				Assert.assertEquals(id, alternativeLink.getHref().toString());
				Assert.assertNotNull(alternativeLink.getTitle());
				Assert.assertTrue(alternativeLink.getTitle().trim().isEmpty());
				Link enclosureLink = entry.getEnclosureLink();
				if (supportsUiEditor()) {
					Assert.assertNotNull(enclosureLink);
					Assert.assertNotNull(enclosureLink.getHref());
					// Spaces become '+' so the href compares against PROJECT1, which encodes
					// spaces that way.
					String enclosureLinkHref = enclosureLink.getHref().toString().replaceAll("%20", "+"); //use the same space encoding as PROJECT1
					StringBuilder expectedBuf = new StringBuilder(AbstractJaxbHelperTest.CONTEXTROOT_URL);
					expectedBuf.append("web/console/");
					expectedBuf.append(PROJECT1);
					IConfigAwareConstants.Configuration configuration = projectAreasRootWSConfigurationMap.get(PROJECT1);
					if (configuration != null ){
						String configItemId = configuration.configItemId;
						if (configItemId != null) {
							expectedBuf.append("/");
							expectedBuf.append(configItemId);
						}
					}
					expectedBuf.append("#action=com.ibm.rqm.planning.home.actionDispatcher");
					// Everything from the last "&subAction=" onward is dropped before comparing;
					// the href must contain that marker or substring gets -1 and throws.
					Assert.assertEquals(expectedBuf.toString(), enclosureLinkHref.substring(0, enclosureLinkHref.lastIndexOf("&subAction=")));
					Assert.assertEquals("Web Console", enclosureLink.getTitle());
				}
				else {
					Assert.assertNull(enclosureLink);
				}
				String entryTitle = getEntryTitle(getResource);
				if (entryTitle != null) {
					Assert.assertEquals(entryTitle, entry.getTitle());
				}
				else {
					Assert.assertNotNull(entry.getTitle());
					Assert.assertTrue(entry.getTitle().trim().isEmpty());
				}
				String entryDescription = getEntryDescription(getResource);
				if (entryDescription != null) Assert.assertEquals(entryDescription, entry.getSummary());
				else {
					Assert.assertNotNull(entry.getSummary());
					Assert.assertTrue(entry.getSummary().trim().isEmpty());
				}
				String entryUpdated = getEntryUpdated(getResource);
				if (entryUpdated != null) Assert.assertEquals(entryUpdated, entry.getUpdated()); 
			}
		}
		catch (AssertionFailedError failure) {
			AssertionFailedError assertionFailedError = new AssertionFailedError(new StringBuilder(String.valueOf(failure.getMessage())).append(" URL: ").append(requestUrl).append(" Request: ").append(requestXml).append(" Response: ").append(responseXml).toString());
			assertionFailedError.setStackTrace(failure.getStackTrace());
			throw assertionFailedError;
		}
	}

	private Feed createBulkUploadFeed(int resourceCount) throws Exception {
		return createBulkUploadFeed(resourceCount, null);
	}

	/**
	 * A fresh unique resource is created for every entry, so no two posted resources should match
	 * the same fetched one; postResources may be null when the caller does not need them.
	 */
	private Feed createBulkUploadFeed(int resourceCount, List<T> postResources) throws Exception {
		Feed postFeed = Abdera.getNewFactory().newFeed();
		for (int resourceIndex = 0; resourceIndex < resourceCount; resourceIndex++) {
			T postResource = getUniqueFirstJaxbResource();
			if (postResources != null) postResources.add(postResource);
			String resourceXml = resolveResourceXml(postResource);
			// The serialized XML is scrubbed before being placed into the Atom entry content.
			resourceXml = scrubXmlCharacters(resourceXml);
			Entry entry = Abdera.getNewFactory().newEntry();
			entry.setId(getUniqueString());
			entry.setContent(resourceXml, "application/xml");
			postFeed.addEntry(entry);
		}
		return postFeed;
	}

	private long resolveSingleResourcePostTime() throws Exception {
		if (supportsPost()) {
			PostMethod postMethod = getPostMethod(getResourceUrl(baseUrlProj1));
			postMethod.setRequestEntity(createRequestEntity(getFirstJaxbResource()));
			postMethod.addRequestHeader("Content-Type", "application/xml");
			long startTime = System.currentTimeMillis();
			int responseCode = httpclient.executeMethod(postMethod);
			long endTime = System.currentTimeMillis();
			// A single POST may answer 201 or 303; the delete URL depends on which one came back.
			AbstractJaxbHelperTest.checkStatusCode(postMethod, new int[] {HttpStatus.SC_CREATED, HttpStatus.SC_SEE_OTHER});
			if (supportsDelete()) { //delete the newly created item
				DeleteMethod deleteMethod = null;
				if (responseCode == HttpStatus.SC_SEE_OTHER) deleteMethod = new DeleteMethod(postMethod.getResponseHeader("Content-Location").getValue());
				else deleteMethod = getDeleteMethod(getFeedUrl(baseUrlProj1), postMethod.getResponseHeader("Content-Location").getValue());
				httpclient.executeMethod(deleteMethod);
				AbstractJaxbHelperTest.checkStatusCode(deleteMethod, HttpStatus.SC_OK);
			}
			// The measured time covers only the POST, not the cleanup delete.
			return endTime - startTime;
		}
		else return -1;
	}
	
	/**
	 * Pads with leading zeros up to size, or keeps only the last size digits when longer, e.g.
	 * format(7,2) gives "07" and format(123,2) gives "23".
	 */
	private static String format(int number, int size) {
		String numberString = String.valueOf(number);
		if (numberString.length() < size)
			return String.format(new StringBuilder("%0").append(size).append("d").toString(), number);
		else if (numberString.length() > size) return numberString.substring(numberString.length() - size);
		else return numberString; 
	}
	
	/*
	 * Utilities for getting proper XMLGregorianCalendar values
	 */
	protected static final XMLGregorianCalendar getFutureDate() {
		XMLGregorianCalendar xmlGregorianCalendar = getCurrentDate();
		// February 29 is moved to the 28th before adding a year, because the next year has no 29th
		// in most cases and the result would not be a valid date.
		if (xmlGregorianCalendar.getMonth() == 2 && xmlGregorianCalendar.getDay() == 29) xmlGregorianCalendar.setDay(28);
		xmlGregorianCalendar.setYear(xmlGregorianCalendar.getYear() + 1);
		return xmlGregorianCalendar;
	}
	
	protected static final XMLGregorianCalendar getCurrentDate() {
		try {
			GregorianCalendar gregorianCalendar = new GregorianCalendar();
			// HOUR_COUNT is incremented on every call, so each date is one hour later than the
			// previous one from the same run, e.g. the third call returns now plus 2 hours;
			// 3600000L keeps the product in long arithmetic.
			gregorianCalendar.setTimeInMillis(System.currentTimeMillis() + ((HOUR_COUNT++) * 3600000L));
			gregorianCalendar.setTimeZone(TimeZone.getTimeZone("GMT"));
			return DatatypeFactory.newInstance().newXMLGregorianCalendar(gregorianCalendar);
		}
		catch (Exception e) {
			// Any failure creating the datatype factory yields null, which callers that read
			// fields of the result will not expect.
			return null;
		}
	}
	
	protected void assertXMLGregorianCalendar(XMLGregorianCalendar xmlGregorianCalendar) throws Exception {
		Assert.assertNotNull(xmlGregorianCalendar);
		Assert.assertTrue(xmlGregorianCalendar.toGregorianCalendar().getTimeInMillis() > 0);
		// The value must be strictly earlier than a fresh future date; calling getFutureDate here
		// also advances HOUR_COUNT by one.
		Assert.assertEquals(-1, xmlGregorianCalendar.compare(getFutureDate()));
		// The timezone offset must be zero minutes, matching GMT.
		Assert.assertEquals(TimeZone.getTimeZone("GMT").getRawOffset(), xmlGregorianCalendar.getTimezone());
	}
	
	/**
	 * Asserts that two nodes are equivalent
	 * @param expected
	 * @param actual
	 * @throws AssertionFailedError
	 */
	protected void assertNodes(Node expected, Node actual) throws AssertionFailedError {
		short expectedNodeType = expected.getNodeType();
		Assert.assertEquals(expectedNodeType, actual.getNodeType());
		if (expectedNodeType == Node.DOCUMENT_TYPE_NODE) {
			DocumentType expectedDocumentType = (DocumentType)expected;
			DocumentType actualDocumentType = (DocumentType)actual;
			Assert.assertEquals(expectedDocumentType.getPublicId(), actualDocumentType.getPublicId());
			Assert.assertEquals(expectedDocumentType.getSystemId(), actualDocumentType.getSystemId());
			Assert.assertEquals(expectedDocumentType.getInternalSubset(), actualDocumentType.getInternalSubset());
			assertNodeLists(expectedDocumentType.getEntities(), actualDocumentType.getEntities());
			assertNodeLists(expectedDocumentType.getNotations(), actualDocumentType.getNotations());
		}
		Assert.assertEquals(expected.getNodeName(), actual.getNodeName());
		Assert.assertEquals(expected.getLocalName(), actual.getLocalName());
		Assert.assertEquals(expected.getNamespaceURI(), actual.getNamespaceURI());
		Assert.assertEquals(expected.getPrefix(), actual.getPrefix());
		AbstractJaxbHelperTest.assertEquals(expected.getNodeValue(), actual.getNodeValue());
		assertNodeLists(expected.getAttributes(), actual.getAttributes());
		// Rich-text elements are compared by plain text instead of child by child, so markup
		// differences inside them are ignored.
		if (getRichTextProperties().contains(new FullTagName(expected.getNamespaceURI(), expected.getLocalName()))) //compare the plain text
			Assert.assertEquals(convertToPlainText(expected.getTextContent()), convertToPlainText(actual.getTextContent()));
		else assertNodeLists(expected.getChildNodes(), actual.getChildNodes());
	}
	
	protected void assertNodeLists(NamedNodeMap expected, NamedNodeMap actual) throws AssertionFailedError {
		if (expected == null || actual == null) {
			Assert.assertEquals(expected, actual);
			return;
		}
		
		List<Node> expectedNodeList = new ArrayList<Node>(expected.getLength());
		for (int expectedIndex = 0; expectedIndex < expected.getLength(); expectedIndex++) {
			Node expectedNode = expected.item(expectedIndex);
			// The filter skips a node whose namespace is RDF or whose local name is "resource".
			if (!"http://www.w3.org/1999/02/22-rdf-syntax-ns#".equals(expectedNode.getNamespaceURI()) && !"resource".equals(expectedNode.getLocalName()))
				//attributes in the RDF namespace and attributes named resource are left out of this comparison
				expectedNodeList.add(expectedNode);
		}
		List<Node> actualNodeList = new ArrayList<Node>(actual.getLength());
		for (int actualIndex = 0; actualIndex < actual.getLength(); actualIndex++) {
			Node actualNode = actual.item(actualIndex);
			if (!"http://www.w3.org/1999/02/22-rdf-syntax-ns#".equals(actualNode.getNamespaceURI()) && !"resource".equals(actualNode.getLocalName())) 
				//attributes in the RDF namespace and attributes named resource are left out of this comparison
				actualNodeList.add(actualNode);
		}
		assertNodeLists(expectedNodeList, actualNodeList);
	}
	
	/**
	 * Asserts that two node lists are equivalent
	 * @param expected
	 * @param actual
	 * @throws AssertionFailedError
	 */
	protected void assertNodeLists(NodeList expected, NodeList actual) throws AssertionFailedError {
		if (expected == null || actual == null) {
			Assert.assertEquals(expected, actual);
			return;
		}
		
		List<Node> expectedNodeList = new ArrayList<Node>(expected.getLength());
		for (int expectedIndex = 0; expectedIndex < expected.getLength(); expectedIndex++) {
			Node expectedNode = expected.item(expectedIndex);
			// Nodes named approvalStateChangedDate are skipped on both sides, so lists differing
			// only in that element still match.
			if (!"approvalStateChangedDate".equals(expectedNode.getLocalName())) { //don't compare the state changed time...
				if (getRichTextProperties().contains(new FullTagName(expectedNode.getNamespaceURI(), expectedNode.getLocalName()))) {
					// This rewrites the text of the node in the caller's DOM, not a copy, so the
					// documents stay changed after the comparison.
					expectedNode.setTextContent(convertToPlainText(expectedNode.getTextContent()));
				}
				expectedNodeList.add(expectedNode);
			}
		}
		List<Node> actualNodeList = new ArrayList<Node>(actual.getLength());
		for (int actualIndex = 0; actualIndex < actual.getLength(); actualIndex++) {
			Node actualNode = actual.item(actualIndex);
			if (!"approvalStateChangedDate".equals(actualNode.getLocalName())) { //don't compare the state changed time...
				if (getRichTextProperties().contains(new FullTagName(actualNode.getNamespaceURI(), actualNode.getLocalName()))) {
					actualNode.setTextContent(convertToPlainText(actualNode.getTextContent()));
				}
				actualNodeList.add(actualNode);
			}
		}
		assertNodeLists(expectedNodeList, actualNodeList);
	}
	
	/**
	 * Asserts that two unordered lists are equivalent
	 * @param expected
	 * @param actual
	 * @throws AssertionFailedError
	 */
	protected void assertEqualUnorderedLists(List<?> expected, List<?> actual) throws Exception {
		if (expected == null || actual == null) {
			Assert.assertEquals(expected, actual);
			return;
		}
		Assert.assertEquals(expected.size(), actual.size());
		for (Object expectedElement : expected) {
			// Every expected element must occur exactly once in actual; a null expected element
			// always fails. Since sizes are equal and each is found once, duplicates in actual are
			// only caught through the expected side.
			if (expectedElement != null) {
				int foundResources = 0;
				for (Object actualElement : actual) {
					if (expectedElement.equals(actualElement)) {
						foundResources++;
					}
				}
				if (foundResources == 0) {
					Assert.fail(new StringBuilder("Expected element '").append(expectedElement).append("' does not exist.").toString());
				}
				else if (foundResources > 1) {
					Assert.fail(new StringBuilder("Found ").append(foundResources).append(" expected elements '").append(expectedElement).append("'.").toString());
				}
			}
			else {
				Assert.fail("Found a null expected element.");
			}
		}
	}
}
