/*
 * Accepts a POST that bundles many HTTP sub-requests, runs them, and returns one combined response
 * in the same encoding: multipart/http, a JSON array, or an RDF/XML manifest. Each format's parser
 * produces a map from content id to HttpRequest, and etag headers are converted before and after
 * processing. processBulkHttpRequests does the shared work. It orders the operations with a
 * dependency analyser and turns each sub-request into either a service request for
 * CoreServices.bulk or a task dispatched over HTTP on a bounded executor. It waits on a latch for
 * the dispatched tasks, runs the bulk call, maps every exchange back to an HttpResponse, and
 * restores the request order before a format-specific builder serialises the result.
 */
package com.ibm.rdm.fronting.server.services.multiRequest;

import com.google.common.base.Charsets;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.Uninterruptibles;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.RMRestClientBridge;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.modules.bulk.operations.BulkedRequestOperation;
import com.ibm.rdm.fronting.server.common.modules.bulk.operations.BulkedUpdateRequestDependencyAnalyser;
import com.ibm.rdm.fronting.server.common.util.SecurityUtil;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.common.vvc.ComponentProjectUris;
import com.ibm.rdm.fronting.server.concurrent.RRSConcurrency;
import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.core.CoreServices;
import com.ibm.rdm.fronting.server.core.IRequestType;
import com.ibm.rdm.fronting.server.core.IServiceExchange;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.ServiceParams;
import com.ibm.rdm.fronting.server.core.artifacts.IArtifactService;
import com.ibm.rdm.fronting.server.core.http.IRestClient;
import com.ibm.rdm.fronting.server.core.http.RMRestResponse;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.internal.ConfigurationResolver;
import com.ibm.rdm.fronting.server.core.internal.FakeContext;
import com.ibm.rdm.fronting.server.core.internal.FakeRequest;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.core.spi.IServiceRequestFactory;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.core.tasks.Task;
import com.ibm.rdm.fronting.server.exception.ConflictException;
import com.ibm.rdm.fronting.server.exception.ForbiddenException;
import com.ibm.rdm.fronting.server.exception.GoneException;
import com.ibm.rdm.fronting.server.exception.NotFoundException;
import com.ibm.rdm.fronting.server.exception.PreconditionFailedException;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.exception.UnauthorizedException;
import com.ibm.rdm.fronting.server.exception.UnsupportedMediaTypeException;
import com.ibm.rdm.fronting.server.rrs.modules.internal.CompositeETag;
import com.ibm.rdm.fronting.server.services.DispatchingRMRestService;
import com.ibm.rdm.fronting.server.services.IRMRestService;
import com.ibm.rdm.fronting.server.services.RMRestService;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.documentConverter.internal.RDMStatus;
import com.ibm.rdm.fronting.server.services.multiRequest.internal.BulkHttpResponseBuilder;
import com.ibm.rdm.fronting.server.services.multiRequest.internal.BulkUpdateRequest;
import com.ibm.rdm.fronting.server.services.multiRequest.internal.MultiRequestEntityParser;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectAreaService;
import com.ibm.rdm.fronting.server.services.vvc.OriginalComponentCache;
import com.ibm.rdm.fronting.server.services.vvc.VersionRequestUtils;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.ServiceUtil;
import com.ibm.rdm.fronting.server.util.UriUtil;
import com.ibm.team.jfs.app.http.util.HttpConstants;
import com.ibm.team.jfs.internal.app.servlet.IRestServiceDescriptor;
import com.ibm.team.jfs.internal.app.servlet.RestServiceRegistry;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.internal.registry.IServiceProviderElementDescriptor;
import com.ibm.team.repository.common.transport.internal.registry.ServiceProviderRegistry;
import com.ibm.team.repository.common.transport.services.IService;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpMessage;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;

/**
 * Each instance owns one executor, which every bulk call made on that instance shares;
 * getServiceInfo ties the class to the MultiRequest service entry.
 */
public class MultiRequestService extends RMRestService { 
    
	private static Log logger = LogFactory.getLog(MultiRequestService.class);
	
	/**
	 * Verbs passed to MultiRequestEntityParser.buildHttpRequests on the RDF/XML path only; the
	 * multipart and JSON parsers never consult this list, though getAction maps the same five
	 * verbs.
	 */
	private static final List<String> allowedMethods = Arrays.asList("HEAD", "DELETE", "GET", "PUT", "POST");
	
	/**
	 * The limit is twice the configured bulk-request thread maximum, so a configured maximum of 4
	 * allows 8 dispatch tasks at once across all bulk calls on this instance.
	 */
	private final ListeningExecutorService executor = RRSConcurrency.createLimitedExecutorService("MultiRequest-Executor", Config.getInstance().getRDMBulkRequestMaxThreads() * 2);
	
	/**
	* an invocation of Bulk updates is a create POST.
	*/
	public IServiceResponse doPost(RestParams params) {
		String contentType = params.getContentType();
		// A request with no Content-Type is rejected as a bad request before any of the body is
		// read.
		if (contentType == null) {
			throw RRSException.newBadRequestException("Request must specify a Content-Type Header");// make i18n
		}
		// Prefix matching lets parameters such as a boundary or charset follow the media type;
		// anything that is neither multipart/http nor application/json falls through to the
		// RDF/XML manifest parser.
		if (contentType.startsWith("multipart/http")) {
			return processMultiPartHttpRequest(params);
		} else if (contentType.startsWith("application/json")) {
			return processJsonMultiPartRequest(params);
		} else {
			return processRdfXmlRequest(params);
		} 
	}
	
	
	/**
	 * Accepts a content type of multipart/http, bundling a set of requests regardless of their method/verb.
	 */
	protected IServiceResponse processMultiPartHttpRequest(RestParams httpContext) {
		try {
			// Reads the whole multipart body into sub-requests keyed by their content ids.
			BulkUpdateRequest bulkReq = BulkUpdateRequest.parse(httpContext); 

			//Our downstream consumers have expectations about etags that don't play nicely with bulks, so we convert
			Map<String, HttpRequest> subRequests = bulkReq.getRequestMap();
			for (HttpRequest req : subRequests.values()) {
				// The conversion changes each sub-request in place, so the map handed to
				// processing already carries the converted headers.
				RRSRestServiceBase.processRequestEtags(req);
			}
			
			//Process all sub-requests, serially or in parallel
			Map<String, HttpResponse> subResponses = processBulkHttpRequests(httpContext, subRequests);

			for (HttpResponse response : subResponses.values()) {
				// Here every sub-response is converted, unlike the RDF/XML path, which converts
				// only responses of sub-requests flagged as ISR-based.
				RRSRestServiceBase.processResponseEtags(response);
			}

			return buildBulkResponseFrom(subResponses, httpContext);
		} catch (Exception e) {
			// Throwables.propagate rethrows runtime exceptions and errors unchanged and wraps
			// checked ones in a RuntimeException.
			throw Throwables.propagate(e);
		}
	}
	

	/**
	 * Process a multirequest entity in JSON format
	 */
	private IServiceResponse processJsonMultiPartRequest(RestParams httpContext) {
		
		
		// The parsed map keeps the JSON array order, and a repeated contentID replaces the earlier
		// entry.
		Map<String, HttpRequest> subRequests = parseJSONRequests(httpContext);

		//Our downstream consumers have expectations about etags that don't play nicely with bulks, so we convert
		for (HttpRequest req : subRequests.values()) {
			RRSRestServiceBase.processRequestEtags(req);
		}

		Map<String, HttpResponse> subResponses = processBulkHttpRequests(httpContext, subRequests);

		for (HttpResponse response : subResponses.values()) {
			RRSRestServiceBase.processResponseEtags(response);
		}

		// The JSON reply lists responses in the order of subResponses, which
		// processBulkHttpRequests has already re-sorted to request order.
		return buildJSONBulkResponseFrom(subResponses, httpContext);
		
	}

	private IServiceResponse processRdfXmlRequest(RestParams context) {
		// The parser yields one MultiRequestInfo per content id, and buildHttpRequests turns each
		// into an HttpRequest while keeping only verbs from allowedMethods.
		Map<String, MultiRequestInfo> multiRequestMap = MultiRequestEntityParser.parse(context.getStream());
		Map<String, HttpRequest> bulkRequestMap = MultiRequestEntityParser.buildHttpRequests(
				context, null, 
				multiRequestMap, 
				allowedMethods);
		for (org.apache.http.HttpRequest req : bulkRequestMap.values()) {
			RRSRestServiceBase.processRequestEtags(req);
		}
		
		Map<String, HttpResponse> bulkResponseMap = processBulkHttpRequests(context, bulkRequestMap);
		// Must run after processBulkHttpRequests, because that method writes the isrBased flag
		// that shouldProcessEtagOnResponse reads from each sub-request.
		for(String key : bulkResponseMap.keySet()) {
			HttpRequest req = bulkRequestMap.get(key);
			if(shouldProcessEtagOnResponse(context, req)) { 
				RRSRestServiceBase.processResponseEtags(bulkResponseMap.get(key));
			}
		}
		
		// Content ids with no matching response are logged and left out of the manifest.
		Map<String, MultiResponseInfo> multiResponseMap = buildMultiResponseMap(multiRequestMap, bulkResponseMap);
		
		StringBuilder responseManifestBuilder = buildMultiResponseManifest(multiResponseMap);
		RMRestResponse response = new RMRestResponse();
		response.setContentType(HttpContentTypes.RdfXml.getMimeType());
		// The manifest text is sent as UTF-8 bytes with the RDF/XML content type.
		response.setStream(StreamUtil.stringToUTFByteStream(responseManifestBuilder.toString()));
		return response;
	}
	
	/**
	 * The flag defaults to false, which is what sub-requests outside the front-side URL get, since
	 * processBulkHttpRequests sets it only for URIs under that URL.
	 */
	private boolean shouldProcessEtagOnResponse(RestParams context, HttpRequest req) { 
		boolean isrBased = req.getParams().getBooleanParameter("isrBased", false);
		return isrBased ;
	}
	
	/**
	 * process a map of invocations over http, in parallel or serially or a combination of both, and return the
	 * sub Responses keyed in the same way as the provided sub requests.
	 */
	protected Map<String, HttpResponse> processBulkHttpRequests(
			RestParams httpContext, 
			Map<String, HttpRequest> subRequests) {
	
		//Here to be able to have correlation between created HTTP tasks and paired request, response
		final Map<String, HttpResponse> subResponses = Maps.newConcurrentMap();
		// Synchronized because callbacks may add fallback actions from executor threads; insertion
		// order fixes the order of the list later handed to CoreServices.bulk, with dispatch
		// fallbacks after the actions created in the loop.
		Map<IServiceRequest, String> actions = Collections.synchronizedMap(new LinkedHashMap<IServiceRequest, String>());
		
		// some domain services (jts process) require pre-routing phase. we need to keep reference to those, so we
		// can route the response into the service post request activity
		Map<IServiceRequest, RMRestService> domainRMServices = Collections.synchronizedMap(new LinkedHashMap<IServiceRequest, RMRestService>());
		
//		Determine which request operation analysers to provide
		
		BulkedUpdateRequestDependencyAnalyser requestDependencyAnalyser = null;
		
		// The value "sequenceHeader" sorts by the sequence header and "auto" detects dependencies
		// between operations; with no header at all, SortMode.None is used.
		if (httpContext.getSortModeHeader() != null){
			String sortMode = httpContext.getSortModeHeader();
			if (sortMode.equals("sequenceHeader")){
				requestDependencyAnalyser = new BulkedUpdateRequestDependencyAnalyser(BulkedUpdateRequestDependencyAnalyser.SortMode.SortBySequenceHeader);
			} else if (sortMode.equals("auto")){
				requestDependencyAnalyser = new BulkedUpdateRequestDependencyAnalyser(BulkedUpdateRequestDependencyAnalyser.SortMode.AutoDetectDependencies);
			} else {
				StringBuilder msgBuilder = new StringBuilder();
				msgBuilder.append("Value for ").append("x-BulkRequest-SortMode");
				msgBuilder.append(" was not recognised (expected ").append("sequenceHeader");
				msgBuilder.append("or ").append("auto").append(").");
			}
		} else {
			requestDependencyAnalyser = new BulkedUpdateRequestDependencyAnalyser(BulkedUpdateRequestDependencyAnalyser.SortMode.None);
		}
		IServiceInfoRegistry service = (IServiceInfoRegistry)Activator.getInstance().getService(IServiceInfoRegistry.class);
		// The operations come back in execution order, and every later step walks this list rather
		// than the incoming map.
		List<BulkedRequestOperation> ops = (requestDependencyAnalyser.sortRequests(RRCConstants.Service.MultiRequest.getFrontingUrl(), subRequests)).toList();
		
		// Maps.uniqueIndex throws IllegalArgumentException if two operations share a content id;
		// the error handlers use this index to get from a content id back to the original
		// sub-request.
		final ImmutableMap<String, BulkedRequestOperation>  opById = Maps.uniqueIndex(ops, new Function<BulkedRequestOperation, String>() {

			@Override
			public String apply(BulkedRequestOperation input) {
				return input.getContentId();
			}
			
		});
		// The two lists run in parallel, so index i of dispatches and index i of callbacks belong
		// to the same operation.
		final List<Task> dispatches = Lists.newArrayList();
		final List<Runnable> callbacks = Lists.newArrayList();

		// A one-element array lets the callbacks refer to a latch that is only created after the
		// loop, once the number of dispatches is known.
		final CountDownLatch latch[] = new CountDownLatch[1];
			
		for (final BulkedRequestOperation op : ops) {
			final HttpRequest subRequest = op.getRequest();
			// Builds parameters for this sub-request alone from its own headers, body, URI and
			// method.
			RestParams subRequestContext = createContextForSubRequest(httpContext, subRequest);
			String location = subRequest.getRequestLine().getUri();
			// Only URIs under the front-side URL are looked up in the local service registries;
			// any other URI goes straight to createRunner as a REST client call.
			if (location.startsWith(Config.getInstance().getRDMFrontSideURL())) {
				boolean ISRbased = false;
				// The path is the part after the front-side URL; for example
				// <front>/resources/x?q=1 gives /resources/x?q=1, and the query is stripped before
				// each registry lookup.
				final String path = location.substring(Config.getInstance().getRDMFrontSideURL().length(), location.length());
				IRestServiceDescriptor serviceDescriptor = RestServiceRegistry.INSTANCE.getServiceDescriptor(UriUtil.stripQuery(path));
				if (serviceDescriptor != null) {
					final Object implementation = serviceDescriptor.getImplementation();
					if (implementation != null) {
						Object rmservice = implementation;
						
						// A dispatching service picks the concrete service for this context, and
						// the dispatcher itself is kept when lookupService returns null.
						if (rmservice instanceof DispatchingRMRestService) {
							RMRestService real = ((DispatchingRMRestService)rmservice).lookupService(subRequestContext);
							if (real != null) {
								rmservice = real;
							}
						}

						// ISRs from this branch are not added to domainRMServices, so their
						// results are later copied with passthru rather than serializeISR.
						if (rmservice instanceof RRSRestServiceBase) {
							
							IInternalDomainService domainService = ((RRSRestServiceBase)rmservice).getDomainService();
							FakeContext context = FakeContext.fakeContext(subRequestContext);
							// A failure to resolve the configuration is swallowed, so createISR
							// still runs with whatever configuration the context already held.
							try { //Code assumes this may be possible, but it is not likely
								if (! serviceHandlesConfigurationResolution(context)) {
									processConfiguration(ConfigurationResolver.INSTANCE, getProjectContextResolver(), context);
								}
							} catch(Exception e) {}
	
							// A null ISR leaves ISRbased false, so the sub-request is dispatched
							// over HTTP unless the alias lookup below produces an ISR.
							IServiceRequest action = domainService.createISR(context);
							
							if(action != null) {
								actions.put(action, op.getContentId());
								ISRbased = true;
							}
						} else if (rmservice instanceof RMRestService) {
							
							RMRestService domainService = (RMRestService)rmservice;
							RestParams paramsForISR = subRequestContext;
							// The project area replaces the component project URI only on a copy,
							// so subRequestContext keeps the component form for the alias lookup
							// and the dispatch path below.
							if (subRequestContext != null && subRequestContext.getProjectContext() != null) {
								if (ComponentProjectUris.isComponentProjectUri(subRequestContext.getProjectContext())) {
									// map the component project URI to its JTS project area
									paramsForISR = (RestParams) subRequestContext.copy(new RestParams());
									paramsForISR.setProjectContext(ComponentProjectUris.jtsProjectAreaFromComponentProjectUri(subRequestContext.getProjectContext()));
								}
							}
							
							FakeContext context = FakeContext.fakeContext(paramsForISR);
							try { //Code assumes this may be possible, but it is not likely
								if (! serviceHandlesConfigurationResolution(context)) {
									processConfiguration(ConfigurationResolver.INSTANCE, getProjectContextResolver(), context);
								}
							} catch(Exception e) {}
	
							IServiceRequest action = domainService.createISR(context);
							
							if(action != null) {
								actions.put(action, op.getContentId());
								ISRbased = true;
								// Keeping the service lets the later exchange be serialised
								// through its serializeISR rather than passthru.
								domainRMServices.put(action, domainService);
							}
						}
					}
				} 
				
				//If the request didn't correspond to something the Jazz registry was familiar with, try the "naked service" approach
				IPath ipath = new Path(path);
				String serviceName = ServiceProviderRegistry.INSTANCE.getServiceNameForAlias(UriUtil.stripQuery(ipath.segment(0)));
				if (serviceName != null) {
					try {
						IServiceProviderElementDescriptor descriptor =
						                ServiceProviderRegistry.INSTANCE.getServiceProviderElementDescriptorForInterface(serviceName);
						IService serviceImpl = descriptor.getImplementation();
						if (serviceImpl != null) {
							// The proxy is unwrapped so the instanceof checks below see the
							// implementing class.
							Object target = (IService) ServiceUtil.unwrapProxy(serviceImpl);
							
							if (target instanceof DispatchingRMRestService) {
								RMRestService real = ((DispatchingRMRestService)target).lookupService(subRequestContext);
								if (real != null) {
									target = real;
								}
							}
							
							if (target instanceof IRMRestService) {

								// Unlike the other branches, the resolved configuration, project
								// context and global configuration are copied back into
								// subRequestContext, so createISR and any later dispatch see the
								// resolved values.
								FakeContext context = FakeContext.fakeContext(subRequestContext);
								try { //Code assumes this may be possible, but it is not likely
									if (! serviceHandlesConfigurationResolution(context)) {
										processConfiguration(ConfigurationResolver.INSTANCE, getProjectContextResolver(), context);
										subRequestContext.setConfigurationUri(context.getConfiguration());
										subRequestContext.setProjectContext(context.getProjectContext());
										subRequestContext.setGlobalConfigurationUri(context.getGlobalConfiguration());

									}
								} catch(Exception e) {}

								IServiceRequest action = null;
		
								// A ForbiddenException while creating the ISR is only logged; the
								// action stays null and the sub-request falls through to HTTP
								// dispatch.
								try {
									action = ((IRMRestService)target).createISR(subRequestContext);
								} catch (ForbiddenException e) {
									logger.warn("Unable get action for operation");
								}
								
								if(action != null) {
									actions.put(action, op.getContentId());
									ISRbased = true;
									domainRMServices.put(action, (RMRestService)target);
								}
							}
						}
					} catch (TeamServiceRegistryException e) {
					}
				}
				
				// Every sub-request that no service turned into an ISR is sent through
				// RMRestClientBridge instead.
				if (!ISRbased) {
					// wrap the etag preconditions into composite etags led by the JPI etag
					String ifMatchHeader = subRequestContext.getIfMatches();
					// The wildcard * matches any entity and is left alone; other values are
					// rewritten on subRequestContext before FakeRequest builds the outgoing
					// request from it.
					if (ifMatchHeader != null && !"*".equals(ifMatchHeader)) {
						String currentMappingEtag = RRSRestServiceBase.getJPIEtag(); 
						CompositeETag ifMatch = CompositeETag.create(currentMappingEtag, ifMatchHeader);
						subRequestContext.setIfMatches(ifMatch.toString());
					}
					String ifNoneMatchHeader = subRequestContext.getIfDoesNotMatch();
					if (ifNoneMatchHeader != null && !"*".equals(ifNoneMatchHeader)) {
						String currentMappingEtag = RRSRestServiceBase.getJPIEtag(); 
						CompositeETag ifMatch = CompositeETag.create(currentMappingEtag, ifNoneMatchHeader);
						subRequestContext.setIfDoesNotMatch(ifMatch.toString());
					}
					
					// Built after the etag rewrite, so the dispatched request carries the
					// composite etags.
					final HttpRequest subHttpRequest = FakeRequest.create(subRequestContext);
					// The response starts as 200 OK, and the dispatch either fills it in or the
					// task sets its status to 0.
					final HttpResponse response = okResponse();
					String oslcVersionHeader = subRequestContext.getOSLCVersion();
					// A sub-request without an OSLC version header is marked with a private
					// request-type header.
					if(oslcVersionHeader==null){
						subHttpRequest.addHeader("DoorsRP-Request-Type", "private");
					}
										
					//WARNING: use of an anonymous class leaves us open to over-sharing across tasks
					//		   so be extra careful what is in scope. Do not propagate state through
					//		   some of these variables (i.e. requestContext)
					Task dispatchable = createDispatcherRunner(subHttpRequest, response);
					
					// the sub request is checked after dispatch, so every dispatched request gets a callback
						Runnable callback = new Runnable() {				
							@Override
							public void run() {
								try {
									// Status 0 means the dispatch produced no response; a URI
									// request is then retried as a REST client action run by the
									// bulk call, and any other outcome is stored directly under
									// its content id.
									if (response.getStatusLine().getStatusCode() == 0 && 
											subHttpRequest instanceof HttpUriRequest) {
										IServiceRequest action = createRunner(subRequestContext, location);
										actions.put(action, op.getContentId());
									} else {
										subResponses.put(op.getContentId(), response);
									}
								} finally {
									// Counting down in finally keeps the waiting thread from
									// hanging when createRunner or the map update throws.
									latch[0].countDown();
								}
							}
						};
						dispatches.add(dispatchable);
						callbacks.add(callback);
				}
				// Stored on the sub-request's own parameters so processRdfXmlRequest can later
				// decide per request whether to convert response etags.
				subRequest.getParams().setBooleanParameter("isrBased", ISRbased);
			} else {
				/*
				 * Sub-requests outside the front side URL are converted by createRunner()
				 * to the form expected by CoreServices.
				 */
				IServiceRequest action = createRunner(subRequestContext, location);
				// Outside the front-side URL, a verb that getAction does not map yields no action
				// and no response, so the content id maps to null in the result.
				if (action == null) continue;
				actions.put(action, op.getContentId());
			}
		}
		

		/*
		 * Two passes: the first pass above identified the operations that have a service module
		 * providing the work via the CoreServices api.
		 * The second pass runs the dispatchable branch, which runs the work on its own
		 * asynchronously (and often over HTTP).
		 */
		latch[0] = new CountDownLatch(dispatches.size());
		// The latch was just created with a count equal to the number of dispatches, for example 3
		// for three dispatched requests; with none, the count is 0 and the wait returns at once.
		for (int i = 0; i < dispatches.size(); i++ ) {
	    	Task dispatcher = dispatches.get(i);
			Runnable callback = callbacks.get(i);
			// Schedules the task on the shared executor; with sameThreadExecutor the callback runs
			// on the thread that completes the future, or right here if it has already completed.
			ListenableFuture<?> submit = dispatcher.schedule(executor);
			//One big risk to this approach is using the same thread. 
			submit.addListener(callback, MoreExecutors.sameThreadExecutor());
		}
		// Every callback must finish before the bulk call, because callbacks may still add
		// fallback actions; an interrupt does not end the wait early.
		Uninterruptibles.awaitUninterruptibly(latch[0]);

		// A fresh parameter set initialised from the outer request carries the caller's context
		// into the bulk call.
		RestParams params = new RestParams();
		httpContext.init(params);
		List<IServiceRequest> actionList = new ArrayList<IServiceRequest>();
		actionList.addAll(actions.keySet());
		Collection<IServiceExchange> bulk = CoreServices.bulk(params, actionList, true, true);
		// A size mismatch between exchanges and actions is only logged, and processing continues
		// with whatever exchanges came back.
		if (bulk.size() != actions.size()) {
			logger.warn("Bulk response size=" + bulk.size() + ", actions.size=" + actions.size());
		}
		for (IServiceExchange br : bulk) {
			// Starts at status 0, "Uninitialised Status", until serialisation, passthru or an
			// exception handler writes the real result.
			HttpResponse httpResponse = new BasicHttpResponse(uninitialisedStatusLine());
			try {
				IServiceRequest request = br.getRequest();
				IServiceResponse response = br.getResponse();
				VersionRequestUtils versionRequestUtils = new VersionRequestUtils();
				IRequestType requestType = request.getRequestType(); 
				// For READ or CHECK requests in a CM-enabled project, a resources URI whose stored
				// version is missing becomes a Gone error, which the catch below turns into a
				// response like any other service error.
				if (requestType != null
					&& (requestType.equals(IArtifactService.READ.getRequestType()) || requestType
						.equals(IArtifactService.CHECK.getRequestType()))) {
					RestParams tempRestP = (RestParams) request.getParameters().copy(new RestParams()); 
					if (ProjectAreaService.isCMEnabled(tempRestP.getProjectContext())) { 
						String requestURI = tempRestP.getURI() == null ? null : tempRestP.getURI().toString();
						if (requestURI != null && requestURI.startsWith(RRCConstants.Service.Resources.getFrontingUrl())) {
							boolean isResourceVersionPresent = versionRequestUtils.isStorageResourceVersionPresent(tempRestP, requestURI);
	
							if (!isResourceVersionPresent) {
								throw RRSException.newGoneException();
							}
						}
					}
				}

				// if there is a domain service associated with the ISR, route the request through it for post-processing
				RMRestService domainRMService = domainRMServices.get(request);
				// With a domain service, serializeISR writes into a fake context built from the
				// response's method property and URI, and that context's response replaces the
				// uninitialised one.
				if (domainRMService != null) {
					CoreParams coreParams = (CoreParams) httpContext.init(new CoreParams());
					FakeContext fakeContext = FakeContext.fakeContext(coreParams, (String) response.getProperty("method"),
							response.getURI());
					domainRMService.serializeISR(br, fakeContext);
					httpResponse = fakeContext.getResponse();

					StorageParams storage = (StorageParams) request.getParameters().copy(new StorageParams());
					String conceptUri = storage.getConceptUri();
					// The concept URI falls back to the plain URI, and headers are passed through
					// only when one of them is non-empty.
					if (conceptUri == null) conceptUri = storage.getURI();
					if(conceptUri != null && !conceptUri.isEmpty()){
						versionRequestUtils.passThruResponseHeaders(conceptUri, httpResponse);
					}
					
				} else {
					logger.debug("domainRMService is null");
					RRSRestServiceBase.passthru(response, httpResponse);
				}
								
				// Runs on both branches, after the response headers are in place, so the
				// owning-context header can be rewritten.
				postProcessContextHeaderForComponent(httpResponse, request, response);
				
			} catch ( NotFoundException |  UnauthorizedException | ForbiddenException | ConflictException | PreconditionFailedException | UnsupportedMediaTypeException |
					GoneException e) {	
				logger.debug(e);
				String opId = actions.get(br.getRequest());
				BulkedRequestOperation bulkedRequestOperation = opById.get(opId);
				
				RRSRestServiceBase.handleInternalServiceException(e, bulkedRequestOperation.getRequest() , httpResponse, LogFactory.getLog(getClass()));
			} catch (RRSException e) {
				logger.warn(e);
				String opId = actions.get(br.getRequest());
				BulkedRequestOperation bulkedRequestOperation = opById.get(opId);
				RRSRestServiceBase.handleInternalServiceException(e, bulkedRequestOperation.getRequest() , httpResponse, LogFactory.getLog(getClass()));
			}
			
			// Stores the response under the action's content id, replacing any response a dispatch
			// callback stored earlier for the same id.
			String contentId = actions.get(br.getRequest());
			logger.debug("contentId=" + contentId);
			subResponses.put(contentId, httpResponse);
		}
		
		//Finally, re-sort
		Map<String, HttpResponse> sortedResponses = Maps.newLinkedHashMap();
		// The result follows the key order of the incoming request map, and an id that got no
		// response maps to null.
		for (String requestContentId : subRequests.keySet()) {
			sortedResponses.put(requestContentId, subResponses.get(requestContentId));
		}
		return sortedResponses;
	}	
	

	/**
	 * Rewrites the owning context header of a sub response into a component project URI,
	 * so the response header keeps the component of the sub request.
	 */
	private void postProcessContextHeaderForComponent(HttpResponse httpSubResponse, IServiceRequest subRequest, IServiceResponse subResponse) { 
		// Only sub-requests with CoreParams parameters and responses that carry a project context
		// are touched.
		if (subRequest.getParameters() instanceof CoreParams && subResponse.getProjectContext() != null) {
			CoreParams cp = (CoreParams) subRequest.getParameters();
			Header componentHeader = httpSubResponse.getFirstHeader("X-Component");
			Header contextHeader = httpSubResponse.getFirstHeader("X-Jazz-Owning-Context");
			String project = contextHeader != null ? contextHeader.getValue() : null;
			String component = componentHeader != null ? componentHeader.getValue() : null;
			
			// When the response names a project but no component, the component is taken from
			// OriginalComponentCache for that project.
			if (project != null && !project.isEmpty() && component == null) {
				//if no component, but rest expects to add a response component header value that resolves to a ProjectArea, then do it.
				 component = OriginalComponentCache.getOriginalComponent(project);
			}
			
			// If either value is still missing, both come from the sub-request instead: the
			// response's project context and the parameters' component.
			if (project == null || component == null) {
				 project = subResponse.getProjectContext();
				 component = cp.getComponent();
			}
			
			String componentProjectUri = ComponentProjectUris.componentProjectUriFromJtsProjectArea(project, component);
			// The header is replaced only when it is already present, so a response without it
			// gains no owning-context header.
			if(httpSubResponse.containsHeader("X-Jazz-Owning-Context")){
				httpSubResponse.setHeader("X-Jazz-Owning-Context",  componentProjectUri);			
			}
		}
	}
	
	/**
	 * Creates a Dispatchable task that will invoke a request/response pair <br/>
	 * over http by dispatching the request to a downstream service. <br/>
	 * @param subHttpRequest
	 * @param response
	 * @return
	 */
	private Task createDispatcherRunner(final HttpRequest subHttpRequest, final HttpResponse response) {
		// The task is unmonitored, and its name is the same for every dispatch.
		return new Task() {
	
			@Override
			public String getName() {
				return "Self-Server Invocation";
			}
			
			@Override
			protected boolean isMonitored() {
				//These things will sometimes be nested. Don't wish to provide a bit to use.
				return false;
			};

			@Override
			protected RDMStatus execute(IProgressMonitor monitor) throws Exception {
				/*
				 * We don't know that subHttpRequest is an HttpUriRequest until after dispatch is called.
				 * In some cases (IRestClient) we don't know that the wrapped request is actually good.
				 */
				HttpResponse dispatchResponse = RMRestClientBridge.dispatch(subHttpRequest, response);
				if (dispatchResponse == null) {
					response.setStatusCode(0);//marks it as uninitialsed.
				}
				// Always reports OK; the outcome is seen through the response's status, and a
				// thrown exception ends up in the scheduled future.
				return RDMStatus.OK;
			}	
			
		};
	}

	/** 
	 * Creates a RestParams object which expresses input for bulk requests
	 */
	private RestParams createContextForSubRequest(RestParams httpContext, HttpRequest subRequest) {
		RestParams newParams = new RestParams();
		// Only header names known to RestParams are copied, along with the body stream when there
		// is one.
		Map<String, Object> populate = populate(RestParams.class, subRequest);
		for (Map.Entry<String, Object> e : populate.entrySet()) {
			// This key is stored under the owning-context header name, and every other key is
			// copied under its own name.
			if ("net.galbenia.jfs.owning-context".equals(e.getKey())) {
				newParams.internalSetParameter("X-Jazz-Owning-Context", e.getValue());
			} else {
				newParams.internalSetParameter(e.getKey(), e.getValue());
			}
		}
				
		//copy out the request url
		String requestURI = subRequest.getRequestLine().getUri();
		newParams.setURI(requestURI);
		newParams.setMethod(subRequest.getRequestLine().getMethod());
		
        if (newParams.getMethod() != null
                && (newParams.getMethod().equals(HttpConstants.HttpMethod.HEAD.name())
                        || newParams.getMethod()
                                .equals(HttpConstants.HttpMethod.GET.name()))) {
			if (newParams.getGlobalConfigurationUri() != null && !"http://DEFAULT.GC".equals(newParams.getGlobalConfigurationUri())) {
				if (requestURI != null && requestURI.startsWith(RRCConstants.Service.Resources.getFrontingUrl())) {
					FakeContext fake = FakeContext.fakeContext(newParams);
					String configBasedonGC = null;
					try {
						configBasedonGC = fake.getConfigurationBasedonGlobalConfiguration(newParams.getURI().toString(),
								newParams.getGlobalConfigurationUri());
					} catch (NotFoundException e) {
					}
					if (configBasedonGC != null) {
						newParams.setGlobalConfigurationUri(null);
						newParams.setConfigurationUri(configBasedonGC);
					}
				}
			} else if("http://DEFAULT.GC".equals(newParams.getGlobalConfigurationUri())) {
				if (requestURI != null && requestURI.startsWith(RRCConstants.Service.Resources.getFrontingUrl())) {
					if (subRequest != null && subRequest.getFirstHeader("vvc.useDefaultConfiguration") != null) {
						newParams.setConfigurationUri(null);
					}
				}
			}
		}
		
		// A PUT gets its concept URI from the base of its request URI.
		if ("PUT".equals(subRequest.getRequestLine().getMethod())) {
			newParams.setConceptUri(RequestUtils.getBaseUri(subRequest.getRequestLine().getUri(), false));
		}
		return newParams;
		
	}

	/**
	 * An instance of clazz is created only to list the header names it knows; for each name, the
	 * first header with a non-null value is copied.
	 */
	private Map<String, Object> populate(Class<? extends ServiceParams> clazz, HttpMessage msg) {
		try {
			ServiceParams params = clazz.newInstance();
			Map<String, Object> values = Maps.newHashMap();
			for (Iterator<String> headers = params.internalHeaderNames(); headers.hasNext();) {
				String headerName = headers.next();
				Header h = msg.getFirstHeader(headerName);
				if (h != null && h.getValue() != null) {
					values.put(headerName, h.getValue());
				}
			}
			if (msg instanceof HttpEntityEnclosingRequest) {
				final HttpEntity entity = ((HttpEntityEnclosingRequest) msg).getEntity();
				if (entity != null) {
					values.put("stream", entity.getContent());
					return values;
				}
			}
			return values;
		} catch (Exception e) {
			// Reflection and entity-read failures are rethrown unchecked.
			throw new RuntimeException(e);
		}
	}

	private HttpResponse okResponse() {
		return new BasicHttpResponse(okStatusLine());
	}
	
	private StatusLine okStatusLine() {
		return new BasicStatusLine(new ProtocolVersion("http", 1, 1), 200, "OK");
	}

	private StatusLine uninitialisedStatusLine() {
		// Status 0 is the marker for "no result yet", the same value the dispatch task sets when
		// the dispatch returns null.
		return new BasicStatusLine(new ProtocolVersion("http", 1, 1), 0, "Uninitialised Status");
	}

	/**
	 * Creates a rest client request for the given context and url, or null if the method is not supported.
	 * @param context
	 * @param url
	 */
	private IServiceRequest createRunner(RestParams context, String url) {
		// The sub-request context is copied into fresh parameters; the URI is overridden with url,
		// and the body stream and content type are carried across.
		RestParams restparams = new RestParams();
		context.init(restparams);			
		restparams.setURI(url);
		
		final InputStream stream = context.getStream();
		if (stream != null) {
			restparams.setStream(stream);
		} 
		restparams.setContentType(context.getContentType());
		IServiceRequestFactory<RestParams> action = getAction(context.getMethod());
		
		// Verbs other than the five mapped in getAction give null, and callers must handle that.
		if (action == null) return null;
		return action.create(restparams);
	}

	private IServiceRequestFactory<RestParams> getAction(String method) {
		// Matching is exact and case-sensitive, so "get" maps to nothing.
		if ("GET".equals(method)) {
			return IRestClient.GET;
		} else if ("HEAD".equals(method)) {
			return IRestClient.HEAD;
		} else if ("DELETE".equals(method)) {
			return IRestClient.DELETE;
		} else if ("PUT".equals(method)) {
			return IRestClient.PUT;
		} else if ("POST".equals(method)) {
			return IRestClient.POST;
		}
		return null;
	}

	private StatusLine errorStatusLine(RRSException e) {
		// The status line uses the exception's error code as the status and its message as the
		// reason phrase.
		return new BasicStatusLine(new ProtocolVersion("http", 1, 1), e.getErrorCode(),
				e.getMessage());
	}
	
	protected IServiceResponse buildBulkResponseFrom(Map<String, HttpResponse> subResponses, RestParams httpContext) {
		// The builder combines the sub-responses in map order, and the reply body is that entity's
		// string form, sent with the RDF/XML content type.
		HttpEntity entity = BulkHttpResponseBuilder.buildMultiPartResponseEntity(subResponses);	
		
		RMRestResponse response = new RMRestResponse();
		response.setContentType(HttpContentTypes.RdfXml.getMimeType());
		response.setStream(StreamUtil.stringToUTFByteStream(entity.toString()));
		
		return response;
	}
	
	/**
     * Parses a HttpRequestEntity and returns a Map of all of the RRM Requests in that entity keyed by 
     * the content id on that requests container
     */
	private Map<String, HttpRequest> parseJSONRequests(RestParams context) {
		try{
			Map<String, HttpRequest> requests = Maps.newLinkedHashMap();
			
			// The body is read as a UTF-8 JSON array, and items that are not JSON objects are
			// skipped.
			JSONArray jsonArray = JSONArray.parse(new InputStreamReader(context.getStream(), Charsets.UTF_8));
	
			for (int i = 0; i < jsonArray.size(); i++) {
				Object item = jsonArray.get(i);			
				if (item instanceof JSONObject) {
					JSONObject req = (JSONObject) item;
					
					// A missing method, url or contentID fails with a NullPointerException, and a
					// value that is not a string fails with a ClassCastException;
					// Throwables.propagate rethrows both unchanged.
					final String method = (String) Preconditions.checkNotNull(req.get("method"), "method can not be null");
					final String url = (String) Preconditions.checkNotNull(req.get("url"), "url can not be null");
					final String contentID = (String) Preconditions.checkNotNull(req.get("contentID"), "contentID can not be null");

					boolean entityRequest = false;
					// Only PUT and POST get an entity-enclosing request, so an entity sent with
					// any other verb is ignored.
					if ("PUT".equals(method) || "POST".equals(method)) {
						entityRequest = true;
					}	
					
					
					//Create the request object
					HttpRequest subRequest = (entityRequest)?
							(new BasicHttpEntityEnclosingRequest(method, url)):
							(new BasicHttpRequest(method, url));
					
					String contentType = null;
					Object headers = req.get("headers");
							
					if (headers instanceof JSONArray) {
						JSONArray h = (JSONArray) headers;
						for (Object object : h) {
							if (object instanceof JSONObject) {
								JSONObject nameValue = (JSONObject) object;
								// A header name must be a string, while a null value is kept as a
								// null header value; a Content-Type header is also remembered for
								// the entity.
								Preconditions.checkArgument(nameValue.get("name") instanceof String, "entity value must be string");
								final String name = (String) nameValue.get("name");
								final String value = nameValue.get("value") == null ? null : nameValue.get("value").toString();
								if (name != null) {
									if ("Content-Type".equals(name)) {
										contentType = value;
									}	
									((BasicHttpRequest) subRequest).addHeader(name, value);
								}
							}
						}
					}	
					
					if (entityRequest) {
						Object entity = req.get("entity");
						if (entity != null) {
							// The entity must be a JSON string; its text is encoded as UTF-8 and
							// labelled as such, and the content type comes from the Content-Type
							// header when one was given.
							Preconditions.checkArgument(entity instanceof String, "entity value must be string");
							BasicHttpEntity e = new BasicHttpEntity();
							e.setContent(StreamUtil.stringToUTFByteStream((String) entity));
							
							//default to UTF8 
							e.setContentEncoding(CharSet.Utf8.getJavaCanonicalForm());
							if (contentType != null) {
								e.setContentType(contentType);
							}
							
							((BasicHttpEntityEnclosingRequest) subRequest).setEntity(e);
						}	
					}	
					// A repeated contentID replaces the earlier sub-request with the same id.
					requests.put(contentID, subRequest);				
				}
			}//End loop over requests
			
			return requests;
		} catch (Exception e) {
			throw Throwables.propagate(e);
		}
	}	
	

	
	private IServiceResponse buildJSONBulkResponseFrom(Map<String, HttpResponse> subResponses, RestParams httpContext) {
		JSONArray jsonResponses = new JSONArray();
		
		// Each element holds contentID, statusCode, a headers array and, when present, the entity
		// text; the order follows the map.
		for (Map.Entry<String, HttpResponse> entry : subResponses.entrySet()) {
			String contentID = entry.getKey();
			HttpResponse response = entry.getValue();

			JSONObject jsonResponse = new JSONObject();
			jsonResponse.put("contentID", contentID);
			
			jsonResponse.put("statusCode", response.getStatusLine().getStatusCode());
			JSONArray jsonHeaders = new JSONArray();
			jsonResponse.put("headers", jsonHeaders);
			for (Header header : response.getAllHeaders()) {
				JSONObject nameValue = new JSONObject();
				nameValue.put("name", header.getName());
				nameValue.put("value", header.getValue());
				jsonHeaders.add(nameValue);
			}
			
			if (response.getEntity() != null) {
				try {
					// Reading the entity consumes its content stream.
					final String entity = StreamUtil.readStream(response.getEntity().getContent());
					jsonResponse.put("entity", entity);
				} catch (Exception e) {
					throw Throwables.propagate(e);
				}
			}
			
			jsonResponses.add(jsonResponse);
		}
	
		RMRestResponse serviceresponse = new RMRestResponse();
		serviceresponse.setStream(
		                StreamUtil.stringToUTFByteStream(jsonResponses.toString()));
		serviceresponse.setContentType(HttpContentTypes.Json.getMimeType());
		// The outer status is always 200, whatever the sub-response statuses are.
		serviceresponse.setStatusCode(200);
		
		return serviceresponse;
	}
	
	private Map<String,MultiResponseInfo> buildMultiResponseMap(
			Map<String, MultiRequestInfo> multiRequestMap,
			Map<String, HttpResponse> bulkResponseMap) {
		Map<String,MultiResponseInfo> multiResponseMap = Maps.newLinkedHashMap();
		// Walks the request map, so the manifest follows the order in which requests appeared.
		for (String contentId : multiRequestMap.keySet()) {
			HttpResponse response = bulkResponseMap.get(contentId);
			if (response != null) {
				MultiResponseInfo multiResponseInfo = new MultiResponseInfo(multiRequestMap.get(contentId));
				multiResponseInfo.setResponse(response);
				multiResponseMap.put(contentId, multiResponseInfo);
			} else {
				logger.warn("Did not find contentId: " + contentId + " in bulk responses: " + bulkResponseMap);
			}
		}
		return multiResponseMap;
	}
	
	/**
	 * Writes the RDF root element with its namespace declarations, one of which embeds a fresh
	 * SecurityUtil random string on every call, then appends each response's RDF/XML in map order
	 * and closes the root.
	 */
	public static StringBuilder buildMultiResponseManifest(Map<String,MultiResponseInfo>  multiResponseMap) {
		StringBuilder responseManifestBuilder = new StringBuilder();
		//Intro XML
		responseManifestBuilder.append("<?xml version=\"1.0\"?> \n")
			.append("<" + XmlNamespaces.Rdf.getPrefix() + ":RDF \n")
			.append("xmlns:" + XmlNamespaces.DngSecurity.getPrefix() + "=\"" + XmlNamespaces.DngSecurity.getURL() + "/" + SecurityUtil.getRandomString() + "#\" \n")			
			.append("xmlns:" + XmlNamespaces.Rdf.getPrefix() + "=\"" + XmlNamespaces.Rdf.getURL() + "\" \n")
			.append("xmlns:" + XmlNamespaces.RRMMultiRequest.getPrefix() + "=\"" + XmlNamespaces.RRMMultiRequest.getURL() + "\"> \n\n");

		//Now the manifest of responses
		for (String contentId : multiResponseMap.keySet()) {
			MultiResponseInfo responseInfo = multiResponseMap.get(contentId);
			String responseInfoRdf = responseInfo.toRdfXml();			
			responseManifestBuilder.append(responseInfoRdf).append(" \n");
		}
		
		//Ending to the manifest
		responseManifestBuilder.append("\n</" + XmlNamespaces.Rdf.getPrefix() + ":RDF>\n");
		return responseManifestBuilder;
	}


	@Override
	public RRCConstants.Service getServiceInfo() {
		return RRCConstants.Service.MultiRequest;
	}
}
