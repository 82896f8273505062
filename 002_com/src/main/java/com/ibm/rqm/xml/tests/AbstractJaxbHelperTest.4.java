package com.ibm.rqm.xml.tests;
import com.ibm.rqm.xml.tests.client.ConfigAwareJRSHttpsClient;
import java.util.List;
import java.util.Set;
import javax.xml.bind.Unmarshaller;

import junit.framework.Assert;

import org.apache.abdera.Abdera;
import org.apache.abdera.model.Entry;
import org.apache.abdera.model.Feed;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * Abstract class to help build jaxb tests
 */
public abstract class AbstractJaxbHelperTest<T> {

	/**
	 * Value key for a namespace-qualified element name; equality, hashing and ordering all agree
	 * because each is driven by the same namespace + ':' + tag text.
	 */
	protected static class FullTagName implements Comparable<FullTagName> {

		private String namespace;
		private String tag;

		public FullTagName(String ns, String tag) {
			this.namespace = ns;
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
				FullTagName compObj = (FullTagName) obj;
				// Both fields must be non-null here, since a null namespace or tag on this object
				// or the other throws NullPointerException rather than returning false.
				if (compObj.namespace.equals(namespace) && compObj.tag.equals(tag)) {
					return true;
				}
				return false;
			}
			return false;
		}

		@Override
		public int hashCode() {
			// Hashing the joined text keeps hashCode consistent with equals: two names with equal
			// namespace and tag always produce the same string and therefore the same hash.
			return toString().hashCode();
		}

		@Override
		public String toString() {
			return namespace + ':' + tag;
		}

		/**
		 * Ordering is by the joined text, so names sort first by namespace and then by tag only
		 * when namespaces share a prefix; "a:z" sorts before "ab:a".
		 */
		public int compareTo(FullTagName fullTagName) {
			return toString().compareTo(fullTagName.toString());
		}
	}

	/**
	 * When false, each test whose feature check returns false passes silently; set it to true to
	 * make unsupported features run and fail instead of being skipped.
	 */
	protected static boolean FAIL_IF_NOT_IMPLEMENTED = false;
	protected static Unmarshaller unmarshaller;
	protected static ConfigAwareJRSHttpsClient httpclient;
	protected static String baseHistoryUrlProj1;
	protected static String baseUrlProj1;
	protected static String baseUrlProj2;

	/**
	 * HttpMethodBase has no method for the LOCK verb, so this subclass supplies it only through
	 * getName; the request otherwise behaves like any other method.
	 */
	protected class LockMethod extends HttpMethodBase {
		public LockMethod() {
		}

		public LockMethod(String uri) throws IllegalArgumentException, IllegalStateException {
			super(uri);
		}

		@Override
		public String getName() {
			return "LOCK";
		}

	}

	/**
	 * Same as LockMethod but sends the UNLOCK verb.
	 */
	protected class UnlockMethod extends HttpMethodBase {
		public UnlockMethod() {
		}

		public UnlockMethod(String uri) throws IllegalArgumentException, IllegalStateException {
			super(uri);
		}

		@Override
		public String getName() {
			return "UNLOCK";
		}

	}
		
	@Test
	public void testResourceNotFound() throws Exception {
		GetMethod get = getGetMethod(getResourceUrl(baseUrlProj1), "BOGUSBOGUSBOGUS");
		httpclient.executeMethod(get);
		checkStatusCode(get, HttpStatus.SC_NOT_FOUND);
	}

	@Test
	public void testHeadResource() throws Exception {
		if (!supportsPut() && !FAIL_IF_NOT_IMPLEMENTED)
			return;

		// The resource is created first so the HEAD request targets a URI that exists; the test
		// expects HEAD itself to be rejected with 501 rather than 404.
		PutMethod putMethod = getPutMethod(getResourceUrl(baseUrlProj1), generateId());
		putMethod.setRequestEntity(createRequestEntity(getFirstJaxbResource()));
		httpclient.executeMethod(putMethod);
		checkStatusCode(putMethod, new int[] { HttpStatus.SC_CREATED, HttpStatus.SC_SEE_OTHER });
		
		HeadMethod headMethod = getHeadMethod(putMethod.getURI().toString());
		httpclient.executeMethod(headMethod);
		checkStatusCode(headMethod, HttpStatus.SC_NOT_IMPLEMENTED);
	}

	@Test
	public void testPutResource() throws Exception {
		if (!supportsPut() && !FAIL_IF_NOT_IMPLEMENTED)
			return;

		// create an RequestEntity that's stored internally
		RequestEntity reqEntity = createRequestEntity(getFirstJaxbResource());
		// This call uses the same entity that is sent again below, so the entity is sent twice and
		// must be repeatable.
		createResourceWithInternalId("PUT", reqEntity);

		String id = generateId();

		PutMethod put = getPutMethod(getResourceUrl(baseUrlProj1), id);
		put.setRequestEntity(reqEntity);
		httpclient.executeMethod(put);
		checkStatusCode(put, new int[] { HttpStatus.SC_CREATED, HttpStatus.SC_SEE_OTHER });
	}

	@Test
	public void testUpdateConflict() throws Exception {

		if (!supportsConcurrency() && !FAIL_IF_NOT_IMPLEMENTED)
			return;

		String id = generateId();

		PutMethod putMethod = getPutMethod(getResourceUrl(baseUrlProj1), id);
		putMethod.setRequestEntity(createRequestEntity(getFirstJaxbResource()));
		// The response code is kept because a 303 means the server chose its own location, which
		// must then be read from Content-Location instead of rebuilt from id.
		int responseCode = httpclient.executeMethod(putMethod);
		checkStatusCode(putMethod, new int[] { HttpStatus.SC_CREATED, HttpStatus.SC_SEE_OTHER });

		GetMethod getMethod;
		if (responseCode == HttpStatus.SC_SEE_OTHER) {
			// see other
			getMethod = new GetMethod(putMethod.getResponseHeader("Content-Location").getValue());
		} else {
			getMethod = getGetMethod(getResourceUrl(baseUrlProj1), id);
		}

		httpclient.executeMethod(getMethod);
		checkStatusCode(getMethod, HttpStatus.SC_OK);

		String firstETagHeaderValue = assertETagHeader(getMethod);

		T resource = (T) unmarshaller.unmarshal(getMethod.getResponseBodyAsStream());

		modifyResources(resource);

		putMethod = getPutMethod(getMethod.getURI().toString());
		putMethod.setRequestEntity(createRequestEntity(resource));
		// Sending the ETag from the first read makes the update conditional; the server must
		// accept it because nothing changed the resource in between.
		putMethod.setRequestHeader("If-Match", firstETagHeaderValue);
		httpclient.executeMethod(putMethod);
		checkStatusCode(putMethod, HttpStatus.SC_OK);

		httpclient.executeMethod(getMethod);
		checkStatusCode(getMethod, HttpStatus.SC_OK);

		String secondETagHeaderValue = assertETagHeader(getMethod);

		// The ETag has to change after a successful update, otherwise the stale-tag check below
		// would prove nothing.
		Assert.assertTrue("ETag after update is not different", !firstETagHeaderValue.equals(secondETagHeaderValue));

		String invalidUuid = "!@#$%^&*()";
		// Confirms the bogus value cannot accidentally be a valid UUID, so a 412 below can only
		// come from the mismatched If-Match value.
		Assert.assertFalse("UUID " + invalidUuid + " is not invalid.", isValidUUID(invalidUuid));

		modifyResources(resource);

		putMethod = getPutMethod(getMethod.getURI().toString());
		putMethod.setRequestEntity(createRequestEntity(resource));
		// The value is quoted to form a syntactically valid entity tag that matches no version, so
		// the server should answer 412 Precondition Failed.
		putMethod.setRequestHeader("If-Match", "\"" + invalidUuid + "\"");
		httpclient.executeMethod(putMethod);
		checkStatusCode(putMethod, HttpStatus.SC_PRECONDITION_FAILED);
	}

	@Test
	public void testPutResourceScopedInProjectArea() throws Exception {
		if (!supportsPut() && !FAIL_IF_NOT_IMPLEMENTED)
			return;

		String id = generateId();

		PutMethod put = getPutMethod(getResourceUrl(baseUrlProj1), id);
		put.setRequestEntity(createRequestEntity(getFirstJaxbResource()));
		int responseCode = httpclient.executeMethod(put);
		checkStatusCode(put, new int[] { HttpStatus.SC_CREATED, HttpStatus.SC_SEE_OTHER });

		GetMethod get;
		if (responseCode == HttpStatus.SC_SEE_OTHER) {
			// see other
			get = new GetMethod(put.getResponseHeader("Content-Location").getValue());
		} else {
			get = getGetMethod(getResourceUrl(baseUrlProj1), id);
		}
		httpclient.executeMethod(get);
		checkStatusCode(get, HttpStatus.SC_OK);

		// The same id must not be visible from the second project area, showing that ids are
		// scoped per project area.
		get = getGetMethod(getResourceUrl(baseUrlProj2), id);
		httpclient.executeMethod(get);
		checkStatusCode(get, HttpStatus.SC_NOT_FOUND);

		// Creating the same id in the second project area must succeed, since it does not clash
		// with the resource already created in the first one.
		put = getPutMethod(getResourceUrl(baseUrlProj2), id);
		put.setRequestEntity(createRequestEntity(getSecondJaxbResource()));
		responseCode = httpclient.executeMethod(put);
		checkStatusCode(put, new int[] { HttpStatus.SC_CREATED, HttpStatus.SC_SEE_OTHER });

		if (responseCode == HttpStatus.SC_SEE_OTHER) {
			// see other
			get = new GetMethod(put.getResponseHeader("Content-Location").getValue());
		} else {
			get = getGetMethod(getResourceUrl(baseUrlProj2), id);
		}
		httpclient.executeMethod(get);
		checkStatusCode(get, HttpStatus.SC_OK);
	}
	
	public void XXXXtestPutInvalidResourceScopedInProjectArea() throws Exception {
		if (!supportsPut() && !FAIL_IF_NOT_IMPLEMENTED)
			return;

		String id = generateId();

		T localResource = getFirstJaxbResource();
		
		PutMethod put = getPutMethod(getResourceUrl(baseUrlProj2), id);
		put.setRequestEntity(createRequestEntity(localResource));
		httpclient.executeMethod(put);
		checkStatusCode(put, new int[] { HttpStatus.SC_CREATED, HttpStatus.SC_SEE_OTHER });

		GetMethod get = getGetMethod(getResourceUrl(baseUrlProj2), id);
		httpclient.executeMethod(get);
		checkStatusCode(get, HttpStatus.SC_OK);

		T remoteResource = (T) unmarshaller.unmarshal(get.getResponseBodyAsStream());

		FullTagName templateFullTagName = new FullTagName("http://galbenia.net/xmlns/alm/qm/v0.1/", "template");
		
		Set<FullTagName> comparisonProperties = getComparisonProperties();
		// The set is changed in place, so getComparisonProperties must return a fresh, mutable set
		// each call, or later callers see the removals.
		comparisonProperties.removeAll(getOptionalReferenceProperties());
		// The template is left out of the equality check because the server fills it in; it is
		// checked separately below.
		comparisonProperties.remove(templateFullTagName);
		
		assertResourceEquals(localResource, remoteResource, comparisonProperties);
		
		if (getSupportedProperties().contains(templateFullTagName)) {
			Object templatePropertyValue = getProperty(remoteResource, templateFullTagName.tag);
			// Fails with NullPointerException rather than an assertion message if the href is
			// missing.
			Assert.assertTrue(getStringProperty(templatePropertyValue, "href").endsWith(".default"));
		}
		
		for (FullTagName optionalReferenceProperty : getOptionalReferenceProperties()) {
			Object optionalReferencePropertyValue = getProperty(remoteResource, optionalReferenceProperty.tag);
			// Optional references are expected to be dropped across project areas: list-valued
			// ones must come back empty, single ones null.
			if (optionalReferencePropertyValue instanceof List) {
				Assert.assertTrue("List property " + optionalReferenceProperty.tag + " should be empty but contains " + optionalReferencePropertyValue + ".",
						((List<?>) optionalReferencePropertyValue).isEmpty());				
			} else {
				Assert.assertNull("Property " + optionalReferenceProperty.tag + " should be null but is " + optionalReferencePropertyValue + ".", optionalReferencePropertyValue);
			}
		}
	}
	
	@Test
	public void testPostResource() throws Exception {
		if (!supportsPost() && !FAIL_IF_NOT_IMPLEMENTED)
			return;

		// create an RequestEntity that's stored internally
		RequestEntity reqEntity = createRequestEntity(getFirstJaxbResource());
		createResourceWithInternalId("POST", reqEntity);

		PostMethod post = getPostMethod(getResourceUrl(baseUrlProj1));
		post.setRequestEntity(reqEntity);
		httpclient.executeMethod(post);
		checkStatusCode(post, new int[] { HttpStatus.SC_CREATED, HttpStatus.SC_SEE_OTHER });

		// Throws NullPointerException instead of failing the assertion below when the response has
		// no Content-Location header.
		String externalid = post.getResponseHeader("Content-Location").getValue();

		Assert.assertNotNull(externalid);
	}

	@Test
	public void testPostResourceWithSlug() throws Exception {
		if (!supportsSlugHeader() && !FAIL_IF_NOT_IMPLEMENTED)
			return;

		PostMethod post = getPostMethod(getResourceUrl(baseUrlProj1));
		String slug = getSlug();
		post.setRequestHeader(new Header("Slug", slug));
		RequestEntity reqEntity = createRequestEntity(getFirstJaxbResource());
		post.setRequestEntity(reqEntity);
		int responseCode = httpclient.executeMethod(post);
		checkStatusCode(post, new int[] { HttpStatus.SC_CREATED, HttpStatus.SC_SEE_OTHER });
		String externalid = post.getResponseHeader("Content-Location").getValue();

		// With 201 the server used the Slug as given, so the location must equal it exactly; with
		// 303 the server may have picked a different location, so only its presence is checked.
		if (responseCode == HttpStatus.SC_CREATED) {
			// ok
			Assert.assertEquals(slug, externalid);
		} else {
			Assert.assertNotNull(externalid);
		}
	}

	@Test
	public void testUpdateResource() throws Exception {

		if (!supportsUpdate() && !FAIL_IF_NOT_IMPLEMENTED)
			return;

		String id = generateId();

		T localResource = getFirstJaxbResource();
		PutMethod put = getPutMethod(getResourceUrl(baseUrlProj1), id);
		RequestEntity reqEntity = createRequestEntity(localResource);
		put.setRequestEntity(reqEntity);

		int responseCode = httpclient.executeMethod(put);
		checkStatusCode(put, new int[] { HttpStatus.SC_CREATED, HttpStatus.SC_SEE_OTHER });

		GetMethod getMethod;
		if (responseCode == HttpStatus.SC_SEE_OTHER) {
			// see other
			getMethod = new GetMethod(put.getResponseHeader("Content-Location").getValue());
		} else {
			getMethod = getGetMethod(getResourceUrl(baseUrlProj1), id);
		}

		httpclient.executeMethod(getMethod);
		checkStatusCode(getMethod, HttpStatus.SC_OK);

		T resource = (T) unmarshaller.unmarshal(getMethod.getResponseBodyAsStream());

		// The created resource must read back equal to what was sent before it is modified, so a
		// later mismatch can be blamed on the update alone.
		assertResourceEquals(localResource, resource);

		modifyResources(resource);

		put = getPutMethod(getMethod.getURI().toString());
		reqEntity = createRequestEntity(resource);
		put.setRequestEntity(reqEntity);

		httpclient.executeMethod(put);
		checkStatusCode(put, HttpStatus.SC_OK);

		// The same GetMethod is executed again to fetch the state after the update from the same
		// URI.
		httpclient.executeMethod(getMethod);
		checkStatusCode(getMethod, HttpStatus.SC_OK);

		T remoteResource = (T) unmarshaller.unmarshal(getMethod.getResponseBodyAsStream());

		assertResourceEquals(resource, remoteResource);
	}

	@Test
	public void testDeleteResource() throws Exception {
		if ((!supportsDelete() || !supportsPut()) && !FAIL_IF_NOT_IMPLEMENTED)
			return;

		String id = generateId();

		PutMethod put = getPutMethod(getResourceUrl(baseUrlProj1), id);
		RequestEntity reqEntity = createRequestEntity(getFirstJaxbResource());
		put.setRequestEntity(reqEntity);
		httpclient.executeMethod(put);
		checkStatusCode(put, new int[] { HttpStatus.SC_CREATED, HttpStatus.SC_SEE_OTHER });

		DeleteMethod delete = getDeleteMethod(getResourceUrl(baseUrlProj1), id);
		httpclient.executeMethod(delete);
		checkStatusCode(delete, HttpStatus.SC_OK);

		GetMethod get = getGetMethod(getResourceUrl(baseUrlProj1), id);
		httpclient.executeMethod(get);
		checkStatusCode(get, HttpStatus.SC_NOT_FOUND);
	}

	@Test
	public void testResourceHistory() throws Exception {
		if (!supportsPut() && !FAIL_IF_NOT_IMPLEMENTED)
			return;
		String id = generateId();
		PutMethod putMethod = getPutMethod(getResourceUrl(baseUrlProj1), id);
		putMethod.setRequestEntity(createRequestEntity(getFirstJaxbResource()));
		int responseCode = httpclient.executeMethod(putMethod);
		checkStatusCode(putMethod, new int[] { HttpStatus.SC_CREATED, HttpStatus.SC_SEE_OTHER });

		Header contentLocationHeader = putMethod.getResponseHeader("Content-Location");
		// Without Content-Location the generated id stays in use; with it, a 303 carries a URL
		// from which the id must be extracted, while a 201 value is used as the id directly.
		if (contentLocationHeader != null) {
			// get the id from the content location
			if (responseCode == HttpStatus.SC_SEE_OTHER) {
				// see other
				id = resolveResourceIdFromResourceUrl(contentLocationHeader.getValue());
			} else {
				id = contentLocationHeader.getValue();
			}
		}

		GetMethod getMethod;
		if (responseCode == HttpStatus.SC_SEE_OTHER) {
			// see other
			getMethod = new GetMethod(putMethod.getResponseHeader("Content-Location").getValue());
		} else {
			getMethod = getGetMethod(getResourceUrl(baseUrlProj1), id);
		}
		httpclient.executeMethod(getMethod);
		checkStatusCode(getMethod, HttpStatus.SC_OK);

		Object resource = unmarshaller.unmarshal(getMethod.getResponseBodyAsStream());
		// The title is read now because the history feed title is built from it as "History for
		// <ui name> <title>".
		String title = getStringProperty(resource, "title");

		// History is requested by id under the separate history base URL, so id must hold the
		// server's id after the step above.
		getMethod = getGetMethod(getResourceUrl(baseHistoryUrlProj1), id);
		httpclient.executeMethod(getMethod);
		if (supportsResourceHistory()) {
			// With no expected code given this presumably accepts a success status; without
			// history support the server must answer 501.
			checkStatusCode(getMethod);
			org.apache.abdera.model.Document<Feed> getFeedDocument = Abdera.getNewParser().parse(getMethod.getResponseBodyAsStream());
			Feed getFeed = (Feed) getFeedDocument.getRoot();
			String feedTitle = getFeed.getTitle();
			if (supportsTitle()) {
				Assert.assertNotNull(feedTitle);
				Assert.assertEquals("History for " + getResourceUiName() + " " + title, feedTitle);
			} else {
				Assert.assertNull(feedTitle);
			}
			List<Entry> entries = getFeed.getEntries();
			Assert.assertFalse(entries.isEmpty());
			for (int entryIndex = 0; entryIndex < entries.size(); entryIndex++) {
				Entry entry = entries.get(entryIndex);
				Assert.assertNotNull(entry.getTitle());
				Assert.assertNotNull(entry.getUpdated());
				Assert.assertNotNull(entry.getSummary());
			}
		} else {
			checkStatusCode(getMethod, HttpStatus.SC_NOT_IMPLEMENTED);
		}
	}

	@Test
	public void testArchivedResourceHistory() throws Exception {
		if ((!supportsPut() || !supportsDelete()) && !FAIL_IF_NOT_IMPLEMENTED)
			return;
		String id = generateId();
		PutMethod putMethod = getPutMethod(getResourceUrl(baseUrlProj1), id);
		putMethod.setRequestEntity(createRequestEntity(getFirstJaxbResource()));
		int responseCode = httpclient.executeMethod(putMethod);
		checkStatusCode(putMethod, new int[] { HttpStatus.SC_CREATED, HttpStatus.SC_SEE_OTHER });

		Header contentLocationHeader = putMethod.getResponseHeader("Content-Location");
		if (contentLocationHeader != null) {
			// get the id from the content location
			if (responseCode == HttpStatus.SC_SEE_OTHER) {
				// see other
				id = resolveResourceIdFromResourceUrl(contentLocationHeader.getValue());
			} else {
				id = contentLocationHeader.getValue();
			}
		}
		DeleteMethod deleteMethod = getDeleteMethod(getResourceUrl(baseUrlProj1), id);
		httpclient.executeMethod(deleteMethod);
		checkStatusCode(deleteMethod, HttpStatus.SC_OK);

		// The archive feed is per resource type, not per id, so only the resource name is
		// appended; it must list at least the resource deleted above.
		GetMethod getMethod = new GetMethod(baseHistoryUrlProj1 + getResourceName());
		httpclient.executeMethod(getMethod);
		if (supportsArchivedHistory()) {
			checkStatusCode(getMethod);
			org.apache.abdera.model.Document<Feed> getFeedDocument = Abdera.getNewParser().parse(getMethod.getResponseBodyAsStream());
			Feed getFeed = (Feed) getFeedDocument.getRoot();
			Assert.assertEquals("Item Archive/Deletion History", getFeed.getTitle());
			List<Entry> entries = getFeed.getEntries();
			Assert.assertFalse(entries.isEmpty());
			for (int entryIndex = 0; entryIndex < entries.size(); entryIndex++) {
				Entry entry = entries.get(entryIndex);
				Assert.assertNotNull(entry.getTitle());
				Assert.assertNotNull(entry.getUpdated());
				Assert.assertNotNull(entry.getSummary());
			}
		} else {
			checkStatusCode(getMethod, HttpStatus.SC_NOT_IMPLEMENTED);
		}
	}

	@Test
	public void testLockAndUnlockResource() throws Exception {
		if (!supportsLockAndUnlock() && !FAIL_IF_NOT_IMPLEMENTED)
			return;

		String id = generateId();

		PutMethod put = getPutMethod(getResourceUrl(baseUrlProj1), id);
		T local = getFirstJaxbResource();
		RequestEntity requestEntity = createRequestEntity(local);
		put.setRequestEntity(requestEntity);
		httpclient.executeMethod(put);
		checkStatusCode(put, new int[] { HttpStatus.SC_CREATED, HttpStatus.SC_SEE_OTHER });

		LockMethod lock = new LockMethod(put.getURI().toString());
		httpclient.executeMethod(lock);
		checkStatusCode(lock, HttpStatus.SC_OK);

		// 423 Locked
		httpclient.executeMethod(put);
		checkStatusCode(put, 423);

		UnlockMethod unlock = new UnlockMethod(put.getURI().toString());
		httpclient.executeMethod(unlock);
		checkStatusCode(unlock, HttpStatus.SC_OK);

		// After unlocking, the same PUT must succeed as an update, so 200 is expected rather than
		// 201.
		httpclient.executeMethod(put);
		checkStatusCode(put, HttpStatus.SC_OK);
	}
}
