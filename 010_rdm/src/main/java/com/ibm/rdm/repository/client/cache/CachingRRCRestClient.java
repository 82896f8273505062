/*
 * Wraps the shared REST client with two caches: a per-URL cache of HEAD responses, and a
 * per-repository CachingScheme that stores resource bodies with their ETags. GETs reuse a cached
 * body when the cached HEAD agrees with it. Otherwise they send If-None-Match and rebuild the
 * answer from cached bytes on a 304. Creates go through primCreate and updates through primUpdate.
 * Each takes a small helper object that supplies the request step and the event details, and
 * listeners of ResourceChangeNotifier are told about successful changes. Deletes are sent first
 * and then evicted from both caches.
 */
package com.ibm.rdm.repository.client.cache;

import com.ibm.rdm.client.api.BaseJenaServiceClient;
import com.ibm.rdm.client.api.BaseResourceServiceClient;
import com.ibm.rdm.client.api.IRequirementsRepository;
import com.ibm.rdm.client.api.RRCRestClient;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.client.api.Token;
import com.ibm.rdm.client.api.User;
import com.ibm.rdm.repository.client.ConcurrentResourceModificationException;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.listener.ResourceChangeNotifier;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.repository.client.utils.DateFormatUtil;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.RepositoryList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CachingRRCRestClient {

	/**
	 * Single shared instance; the private constructor means the caches below are reached only
	 * through it, including from the delegate.
	 */
	public static CachingRRCRestClient INSTANCE = new CachingRRCRestClient();

	/**
	 * Forwards the five HTTP verbs of BaseJenaServiceClient to INSTANCE, so Jena-based service
	 * requests read and fill the same caches as direct callers.
	 */
	public final static BaseJenaServiceClient.RRCRestClientDelegate DELEGATE_FOR_BASE_JENA_SERVICE_CLIENT = new BaseJenaServiceClient.RRCRestClientDelegate() {
		public RestResponse performGet(IRequirementsRepository repository, String resourceUrl,
				Map<String, String> requestHeaderAttributes) throws IOException {
			return CachingRRCRestClient.INSTANCE.performGet(repository, resourceUrl, requestHeaderAttributes);
		}

		public RestResponse performDelete(IRequirementsRepository repository, String url,
				Map<String, String> requestHeaderAttributes) throws IOException {
			return CachingRRCRestClient.INSTANCE.performDelete(repository, url, requestHeaderAttributes);
		}

		public RestResponse performHead(IRequirementsRepository repository, String resourceUrl,
				Map<String, String> requestHeaderAttributes) throws IOException {
			return CachingRRCRestClient.INSTANCE.performHead(repository, resourceUrl, requestHeaderAttributes);
		}

		public RestResponse performPost(IRequirementsRepository repository, String resourceUrl,
				ByteArrayInputStream in, String mimeType, Map<String, String> requestHeaderAttributes)
				throws IOException {
			return CachingRRCRestClient.INSTANCE.performPost(repository, resourceUrl, in, mimeType,
					requestHeaderAttributes);
		}

		public RestResponse performPut(IRequirementsRepository repository, String resourceUrl, InputStream contents,
				String contentType, Map<String, String> requestHeaderAttributes) throws IOException {
			return CachingRRCRestClient.INSTANCE.performPut(repository, resourceUrl, contents, contentType,
					requestHeaderAttributes);
		}
	};

	/**
	 * Keyed by URL; filled by performHead and by every non-shortcut GET, and emptied per URL by
	 * removeFromCache and by the conflict path in primUpdate.
	 */
	protected HeadCache headCache = new HeadCache();

	private CachingRRCRestClient() {
	}

	public RestResponse performGet(IRequirementsRepository repository, String url,
			Map<String, String> requestHeaderAttributes) throws IOException {

		// A URL that no known repository claims gives null, and getCachingScheme then falls back
		// to CachingScheme.create().
		Repository repo = RepositoryList.getInstance().findRepositoryForResource(url);
		CachingScheme cachingScheme = getCachingScheme(repo);

		// A null token skips both shortcuts below and makes a plain GET without a conditional
		// header.
		String token = cachingScheme.getETag(url);
		if (token != null) {
			RestResponse cachedHead = headCache.get(url);
			// When the cached HEAD carries the same ETag as the cached body, the body is served
			// with no server round trip, rebuilt onto a fresh empty response.
			if (cachedHead != null && cachedHead.getETag().equals(token)) {
				headCache.put(url, cachedHead);
				return getCachedResource(cachingScheme, RestResponse.newEmptyResponse(), url);
			}

			// A caller's map is changed in place, so the If-None-Match entry stays in it after the
			// call; a null map is replaced by a new one only for this request.
			if (requestHeaderAttributes == null) {
				requestHeaderAttributes = new HashMap<String, String>();
			}

			requestHeaderAttributes.put("If-None-Match", token);
		}
		RestResponse response = RRCRestClient.INSTANCE.performGet(repository, url, requestHeaderAttributes);
		// On 304 Not Modified, the server's response object is overwritten with the cached bytes,
		// headers and status code. The caller therefore sees the stored code (for example 200),
		// never 304, and that rebuilt response goes into the head cache.
		if (304 == response.getResponseCode()) {
			return headCache.put(url, getCachedResource(cachingScheme, response, url));
		}
		headCache.put(url, response);
		// Any other status is handed to the scheme, which stores the body and supplies the
		// response returned to the caller.
		return cachingScheme.createResource(url, response);
	}

	/**
	 * Replaces the stream, headers and status of the given response with the scheme's entry for
	 * url. Both callers reach it only after getETag produced a token for that URL, so an entry is
	 * expected to exist.
	 */
	private RestResponse getCachedResource(CachingScheme cachingScheme, RestResponse response, String url) {
		CachingScheme.CacheEntry cachedResource = cachingScheme.getResource(url);
		response.setStream(new ByteArrayInputStream(cachedResource.bytes), cachedResource.bytes.length);
		response.setResponseHeaders(cachedResource.responseHeaders);
		response.setResponseCode(cachedResource.responseCode);
		return response;
	}

	/**
	 * Same as the three-argument form with no extra request headers.
	 */
	public RestResponse performHead(IRequirementsRepository repository, String url) throws IOException {
		return performHead(repository, url, null);
	}

	public RestResponse performHead(IRequirementsRepository repository, String url,
			Map<String, String> requestHeaderAttributes) throws IOException {
		// A cached HEAD is returned regardless of the header attributes passed in; only a miss
		// reaches the server, and that answer is then cached.
		RestResponse response = headCache.get(url);
		if (response != null) {
			return response;
		}

		response = RRCRestClient.INSTANCE.performHead(repository, url, requestHeaderAttributes);
		return headCache.put(url, response);
	}

	/**
	 * Prefers the repository's own scheme; a missing repository or a repository without a scheme
	 * gets CachingScheme.create().
	 */
	private CachingScheme getCachingScheme(Repository repo) {
		CachingScheme scheme;
		if (repo == null)
			scheme = CachingScheme.create();
		else {
			scheme = repo.getCachingScheme();
			if (scheme == null)
				scheme = CachingScheme.create();
		}
		return scheme;
	}

	public RestResponse performDelete(IRequirementsRepository repository, String url,
			Map<String, String> requestHeaderAttributes) throws IOException {
		// The request is sent before eviction, and the cache entries are dropped whatever status
		// code comes back.
		RestResponse response = RRCRestClient.INSTANCE.performDelete(repository, url, requestHeaderAttributes);

		removeFromCache(url);

		// Delete events use type 1 and carry the owning-context request header, if any, as the
		// project URL.
		if (ResourceChangeNotifier.isNotifyEnabled()) {
			ResourceChangeNotifier.getInstance().notifyListeners(
					new com.ibm.rdm.repository.client.listener.ResourceEvent(new URL(url),
							requestHeaderAttributes == null ? null : requestHeaderAttributes
									.get("net.galbenia.jfs.owning-context"),
							1));
		}

		return response;
	}

	public String createResource(final byte[] contents, final String contentType, final String name,
			final com.ibm.rdm.client.api.Repository repository, final RestMethodObject restMethodObject)
			throws IOException {
		// The helper's url and resourceContext fields are set inside doCreate, so primCreate must
		// call doCreate before it asks for them.
		return primCreate(new PrimCreateHelper<String>() {
			private String url;
			private String resourceContext;

			public String doCreate() throws IOException {
				url = BaseResourceServiceClient.createResource(MimeTypeRegistry.ATTRIBUTEGROUPSTYLE.getMimeType()
						.equals(contentType) ? repository.getResourcesUrl() : repository.getResourcesUrl(), contents,
						contentType, name, repository, restMethodObject);

				// The Content-Type header is dropped from the response headers handed to the
				// scheme; the request's contentType is passed to the scheme separately instead.
				restMethodObject.getResponseHeaderAttributes().remove("Content-Type");
				Repository repo = RepositoryList.getInstance().findRepository(repository.getUrlString());

				CachingScheme cachingScheme = getCachingScheme(repo);
				// The uploaded bytes are cached under the new URL with the server's status and
				// headers, so a following GET can be answered from the cache.
				cachingScheme.createResource(url, contentType, contents, restMethodObject.getResponseCode(),
						restMethodObject.getResponseHeaderAttributes());

				// This request header holds the project URL; it feeds both the local entry's
				// context id and the project name in the create event.
				resourceContext = restMethodObject.getRequestHeaderAttributes().get(
						"net.galbenia.jfs.owning-context");

				// Seeds the local entry cache with the creation properties, parsing the response
				// Date header as an RFC 1123-style date in the US locale.
				FetchProperties
						.createLocal(
								Entry.class,
								repository,
								url,
								new QueryProperty[] { ResourceProperties.CONTENT_TYPE, ResourceProperties.LAST_MODIFIED,
										ResourceProperties.RESOURCE_CONTEXT_ID,
										ResourceProperties.LAST_MODIFIED_BY, ResourceProperties.NAME, },
								new Object[] {
										contentType,
										DateFormatUtil.parse("EEE, dd MMM yyyy kk:mm:ss z",
												restMethodObject.getResponseHeaderAttributes().get("Date"),
												Locale.US),
										ProjectUtil.getInstance().getResourceContextId(resourceContext),
										new User(repository
												.getUserName()), name, });

				return url;
			}

			public String getResourceContext() {
				return resourceContext;
			}

			public String getUrl() {
				return url;
			}

			public String getContentType() {
				return contentType;
			}

			// Only 201 Created counts as success. The cache and local-entry writes in doCreate
			// have already happened either way, but other codes suppress the create event.
			public boolean success() {
				if (restMethodObject.getResponseCode() == 201) {
					return true;
				} else
					return false;
			}

			// Event types in this class: 0 update, 1 delete, 2 create through createResource, 3
			// POST.
			public int getResourceEventType() {
				return 2;
			}

			public Repository getRepository() {
				// Looks the repository up by name, whereas the other helpers look it up by URL.
				return RepositoryList.getInstance().getRepository(repository.getName());
			}

		});
	}

	/**
	 * Records a resource that was just created on the server in the local entry cache, with the
	 * properties known from the creation (type, date, project, creator and name), so listings show
	 * it without a round trip.
	 * 
	 * @param resourceContext the URL of the resource's project
	 */
	public void createLocalResource(com.ibm.rdm.client.api.Repository repository, String url, String contentType,
			RestMethodObject restMethodObject, String resourceContext, String name) {
		// When the response has no Date header, the current time is used as the last-modified
		// value.
		String date = restMethodObject.getResponseHeaderAttributes().get("Date"); //$NON-NLS-1$
		FetchProperties.createLocal(
				Entry.class,
				repository,
				url,
				new QueryProperty[] { ResourceProperties.CONTENT_TYPE, ResourceProperties.LAST_MODIFIED,
						ResourceProperties.RESOURCE_CONTEXT_ID, ResourceProperties.LAST_MODIFIED_BY,
						ResourceProperties.NAME, },
				new Object[] {
						contentType,
						date == null ? new Date() : DateFormatUtil.parse("EEE, dd MMM yyyy kk:mm:ss z", date, Locale.US), //$NON-NLS-1$
						ProjectUtil.getInstance().getResourceContextId(resourceContext),
						new User(repository.getUserName()), name, });
	}

	/**
	 * Forgets what is cached of the resource at this URL (its HEAD answer and its content), so the
	 * next read goes to the server.
	 */
	public void removeFromCache(String url) {
		headCache.invalidateEntry(url);
		// Both caches must be cleared: clearing only the head cache would still let performGet
		// serve the old body on a 304 or a matching ETag.
		getCachingScheme(RepositoryList.getInstance().findRepositoryForResource(url)).deleteCache(url);
	}

	public RestResponse performPost(IRequirementsRepository repository, final String url, final InputStream contents,
			final String contentType, final Map<String, String> requestHeaderAttributes) throws IOException {
		// POST counts every response as success, so listeners get a type 3 event even for error
		// codes. Unlike createResource, nothing is stored in the caching scheme.
		return primCreate(new PrimCreateHelper<RestResponse>() {
			public RestResponse doCreate() throws IOException {
				RestResponse response = RRCRestClient.INSTANCE.performPost(repository, url, contents, contentType,
						requestHeaderAttributes);

				response.getResponseHeaders().remove("Content-Type");

				return response;
			}

			public String getResourceContext() {
				return requestHeaderAttributes == null ? null : requestHeaderAttributes.get("net.galbenia.jfs.owning-context");
			}

			public String getUrl() {
				return url;
			}

			public String getContentType() {
				return contentType;
			}

			public boolean success() {
				return true;
			}

			public int getResourceEventType() {
				return 3;
			}

			public Repository getRepository() {
				return RepositoryList.getInstance().findRepositoryForResource(url);
			}
		});
	}

	/**
	 * Strategy for primCreate: doCreate performs the request, and the other methods supply the
	 * event's URL, type, content type and project.
	 */
	private static interface PrimCreateHelper<T> {

		T doCreate() throws IOException;

		String getResourceContext();

		String getUrl();

		String getContentType();

		boolean success();

		int getResourceEventType();

		Repository getRepository();
	}

	/**
	 * Runs the request, then, only on success and when notification is enabled, resolves the
	 * project name from the resource context and fires one event.
	 */
	private <T> T primCreate(PrimCreateHelper<T> helper) throws IOException {
		T result = helper.doCreate();
		if (helper.success()) {
			if (ResourceChangeNotifier.isNotifyEnabled()) {
				String projectName = null;
				String resourceContext = helper.getResourceContext();
				if (resourceContext != null) {
					Repository repo = helper.getRepository();
					// Needs a repository that knows the project URL; the project name stays null
					// when no context header was sent.
					Project project = repo.getProjectFromProjectURL(new URL(resourceContext));
					projectName = project.getName();
				}
				ResourceChangeNotifier.getInstance().notifyListeners(
						new com.ibm.rdm.repository.client.listener.ResourceEvent(new URL(helper.getUrl()), helper
								.getContentType(), helper.getResourceEventType(), projectName));
			}
		}
		return result;
	}

	public void updateResource(String url, final InputStream stream, final int length, final String contentType,
			final String tag, final com.ibm.rdm.client.api.Repository repository, final RestMethodObject restMethodObject)
			throws IOException {
		primUpdate(url, contentType, stream, length, new PrimUpdateHelper() {
			// The stream received here is the one returned by cachingScheme.createResource, not
			// the caller's stream, so the body is sent through the caching scheme.
			public Object doUpdate(InputStream inputStream) throws IOException {
				BaseResourceServiceClient.updateResource(url, inputStream, length, contentType, tag, repository,
						restMethodObject);
				restMethodObject.getResponseHeaderAttributes().remove("Content-Type");
				return null;
			}

			public String getResourceContext() {
				return restMethodObject.getRequestHeaderAttributes().get(
						"net.galbenia.jfs.owning-context");
			}

			public String getContentType() {
				return contentType;
			}

			// Only 200 OK counts as success; any other code skips the update event, and 409 or 412
			// may already have thrown in primUpdate.
			public boolean success() {
				if (restMethodObject.getResponseCode() == 200) {
					return true;
				} else
					return false;
			}

			public Repository getRepository() {
				return RepositoryList.getInstance().findRepository(repository.getUrlString());
			}

			public int getResponseCode(Object doUpdateResult) {
				return restMethodObject.getResponseCode();
			}

			public Map getResponseHeaders(Object doUpdateResult) {
				return restMethodObject.getResponseHeaderAttributes();
			}

			// The X-Last-Modified-XSD response header becomes the event's date; when it is absent,
			// the event carries null.
			public Date getResponseDate(Object doUpdateResult) {
				String string = restMethodObject.getResponseHeaderAttributes().get(
						"X-Last-Modified-XSD");
				return string == null ? null : com.ibm.rdm.client.api.util.DateFormatUtil.parse(
						com.ibm.rdm.client.api.util.DateFormatUtil.DATE_FORMAT, string);
			}

		});
	}

	/**
	 * Strategy for primUpdate: doUpdate sends the content, and the accessors read status, headers
	 * and date from the request result or the shared RestMethodObject.
	 */
	private static interface PrimUpdateHelper<T> {

		T doUpdate(InputStream inputStream) throws IOException;

		String getResourceContext();

		String getContentType();

		boolean success();

		Repository getRepository();

		int getResponseCode(T doUpdateResult);

		Map<String, String> getResponseHeaders(T doUpdateResult);

		Date getResponseDate(T doUpdateResult);
	}

	public RestResponse performPut(IRequirementsRepository repository, String url, InputStream contents,
			String contentType, final Map<String, String> requestHeaderAttributes) throws IOException {

		// A content length of 0 is passed to the scheme here, unlike updateResource, which passes
		// its caller's length.
		return primUpdate(url, contentType, contents, 0, new PrimUpdateHelper<RestResponse>() {

			public RestResponse doUpdate(InputStream inputStream) throws IOException {
				RestResponse response = RRCRestClient.INSTANCE.performPut(repository, url, inputStream, contentType,
						requestHeaderAttributes);

				response.getResponseHeaders().remove("Content-Type");

				return response;
			}

			public String getResourceContext() {
				return requestHeaderAttributes == null ? null : requestHeaderAttributes.get("net.galbenia.jfs.owning-context");
			}

			public String getContentType() {
				return contentType;
			}

			public boolean success() {
				return true;
			}

			public Repository getRepository() {
				return RepositoryList.getInstance().findRepository(repository.getUrlString());
			}

			public int getResponseCode(RestResponse doUpdateResult) {
				return doUpdateResult.getResponseCode();
			}

			public Map<String, String> getResponseHeaders(RestResponse doUpdateResult) {
				return doUpdateResult.getResponseHeaders();
			}

			public Date getResponseDate(RestResponse doUpdateResult) {
				String string = doUpdateResult.getResponseHeaders().get(
						"X-Last-Modified-XSD");
				// Parses with QueryProperty.DATE_FORMAT, whereas updateResource uses the client
				// API's DATE_FORMAT.
				return string == null ? null : com.ibm.rdm.client.api.util.DateFormatUtil.parse(
						QueryProperty.DATE_FORMAT, string);
			}

		});
	}

	/**
	 * Order matters: drop the old cached body, send the new content through the scheme's wrapping
	 * stream, record the returned status and headers, handle conflicts, then notify.
	 */
	private <T> T primUpdate(String url, String contentType, InputStream inputStream, int contentLength,
			PrimUpdateHelper<T> helper) throws IOException {

		CachingScheme cachingScheme = getCachingScheme(helper.getRepository());

		cachingScheme.deleteCache(url);

		T result = helper.doUpdate(cachingScheme.createResource(url, contentType, inputStream, contentLength));

		cachingScheme.updateHeader(url, contentType, helper.getResponseCode(result), helper
				.getResponseHeaders(result));

		// 409 Conflict or 412 Precondition Failed on a resource or wrapper URL is turned into
		// ConcurrentResourceModificationException; on other URLs these codes fall through to the
		// success check.
		if (HttpURLConnection.HTTP_CONFLICT == helper.getResponseCode(result)
				|| HttpURLConnection.HTTP_PRECON_FAILED == helper.getResponseCode(result)) {

			Repository repo = RepositoryList.getInstance().findRepositoryForResource(url);

			if (repo.isResourceURL(url) || repo.isWrapperResourceURL(url)) {
				// Must run before performHead below; otherwise performHead would return the stale
				// cached HEAD instead of fetching the current token.
				headCache.invalidateEntry(url);
				throw new ConcurrentResourceModificationException(FetchProperties.fetch(repo.getJFSRepository(), url),
						Token.createForResponse(performHead(helper.getRepository().getJFSRepository(), url),
								new java.net.URL(url), contentType));
			}

		}

		if (helper.success()) {
			String projectName = null;
			String resourceContext = helper.getResourceContext();
			if (resourceContext != null) {
				Repository repo = RepositoryList.getInstance().findRepositoryForResource(url);
				Project project = repo.getProjectFromProjectURL(new URL(resourceContext));
				projectName = project.getName();
			}

			// Update events use type 0. Unlike primCreate, this path does not check
			// ResourceChangeNotifier.isNotifyEnabled before notifying.
			ResourceChangeNotifier.getInstance().notifyListeners(
					new com.ibm.rdm.repository.client.listener.ResourceEvent(new URL(url),
							helper.getContentType(),
							0, projectName, helper
									.getResponseDate(result)));
		}

		return result;
	}

}
