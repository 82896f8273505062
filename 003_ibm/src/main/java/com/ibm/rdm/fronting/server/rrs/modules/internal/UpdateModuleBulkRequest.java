/*
 * Carries out a bulk update of a module's bindings, where many HTTP sub requests arrive in one
 * multipart request. execute parses the sub requests, normalises their etags, loads the target
 * module structure and orders the operations with a dependency analyser chosen by a request
 * header. It then runs either Serial mode, where each sub request goes to the artifact services in
 * its own context, or Complete mode, where all operations are applied to the in-memory module at
 * once and every affected resource is then CHECKed to work out each operation's status. Results go
 * back as a multipart/http body or, when the URL carries multipart=true and Complete mode runs, as
 * an RDF/XML manifest; the isRmMultiPartRequest flag set at the start of execute makes that
 * choice.
 */
package com.ibm.rdm.fronting.server.rrs.modules.internal;

import com.google.common.base.Function;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.modules.Binding;
import com.ibm.rdm.fronting.server.common.modules.Module;
import com.ibm.rdm.fronting.server.common.modules.bulk.operations.BulkOperationToModuleApplication;
import com.ibm.rdm.fronting.server.common.modules.bulk.operations.BulkedOperationException;
import com.ibm.rdm.fronting.server.common.modules.bulk.operations.BulkedRequestOperation;
import com.ibm.rdm.fronting.server.common.modules.bulk.operations.BulkedUpdateRequestDependencyAnalyser;
import com.ibm.rdm.fronting.server.common.modules.bulk.operations.BulkedUpdateRequestDependencyAnalyser.SortMode;
import com.ibm.rdm.fronting.server.common.util.SecurityUtil;
import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.core.CoreServices;
import com.ibm.rdm.fronting.server.core.IServiceExchange;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.ServiceParams;
import com.ibm.rdm.fronting.server.core.artifacts.ArtifactParams;
import com.ibm.rdm.fronting.server.core.artifacts.IArtifactService;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalExecutionService;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.jpi.internal.InternalServiceExchange;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.exception.GoneException;
import com.ibm.rdm.fronting.server.exception.NotFoundException;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.BindingInfo;
import com.ibm.rdm.fronting.server.rrs.modules.internal.module.IModuleUpdater;
import com.ibm.rdm.fronting.server.rrs.modules.internal.module.impl.ModuleUpdater;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.IModuleStorage;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.impl.ModuleStorage;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.multiRequest.MultiResponseInfo;
import com.ibm.rdm.fronting.server.services.multiRequest.internal.BulkHttpResponseBuilder;
import com.ibm.rdm.fronting.server.services.multiRequest.internal.BulkUpdateRequest;
import com.ibm.rdm.fronting.server.services.requirements.ValidatingArtifactCreationCommand;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.services.vvc.IMappingService;
import com.ibm.rdm.fronting.server.services.vvc.MappingParameters;
import com.ibm.rdm.fronting.server.services.vvc.QueryScopeParameters;
import com.ibm.team.jfs.app.http.util.HttpConstants.HttpMethod;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Command object for one bulk module request; its validate step is empty, so the validation flag
 * given to the constructors only reaches the superclass.
 */
public class UpdateModuleBulkRequest extends ValidatingArtifactCreationCommand {

	protected static final Log logger = LogFactory.getLog(UpdateModuleBulkRequest.class);

	/**
	 * Status code 0 marks a sub response that has no real outcome yet; every sub response starts
	 * with it and the per-method handling replaces it.
	 */
	private static int UNINITIALISED_STATUS_CODE = 0;
	private static String UNINITIALISED_STATUS_STRING = "Uninitialised Status";
	
	/**
	 * Request header that picks the execution mode; only the exact values Serial and Complete are
	 * accepted, and any other value makes shouldSerialiseOps reject the whole request as a bad
	 * request.
	 */
	private static String EXECUTION_MODE_HEADER = "ExecutionMode";
	private static String EXECUTION_MODE_HEADER_SERIAL = "Serial";
	private static String EXECUTION_MODE_HEADER_COMPLETE = "Complete";
	/**
	 * Plain substring searched for in the raw request URI; when present, the request is the
	 * multi-request form, and Complete mode answers it with an RDF/XML manifest instead of a
	 * multipart body.
	 */
	private static String MULTIPART_QUERY_PARAM = "multipart=true";

	private static final Log perfLogger = PerfLog.getPerfLogger(UpdateModuleBulkRequest.class);
	private static final Log perfLoggerSub = PerfLog.getPerfLogger(UpdateModuleBulkRequest.class.getName() + ".sub");
	/**
	 * Timer for the whole execute call; the Complete path also starts the named sections
	 * bulkUpdate and prepareResponse on it.
	 */
	private final PerfLog  requestPerfLog = PerfLog.getInstanceForLogger(perfLogger, "execute");
	/**
	 * Written at the start of each execute and read both by the parser and by
	 * setCompleteBulkUpdateResponse when it picks the response format, so it must be set before
	 * either runs.
	 */
	private boolean isRmMultiPartRequest;

	
	/**
	 * Built from the execution context in the constructor; execute uses it to load the target
	 * module's structure.
	 */
	protected IModuleStorage storage;

	
	/**
	 * Convenience constructor that always turns validation on.
	 */
	protected UpdateModuleBulkRequest(InternalHttpExecutionContext context) {
		this(context, true);
	}

	protected UpdateModuleBulkRequest(InternalHttpExecutionContext context, boolean shouldValidate) {
		super(context, shouldValidate);
		this.storage = ModuleStorage.create(context);
		// Buffers the incoming request while the command is built, before execute later parses its
		// body.
		RequestUtils.bufferRequest(context.getRequest());
	}
	
	/**
	 * Returns true when the Content-Type contains multipart/http or the URI contains
	 * multipart=true. For example, Content-Type application/json with a URI ending in
	 * ?multipart=true gives true. A request with no Content-Type header at all gives false, even
	 * if its URL carries multipart=true.
	 */
	public static boolean isBulkModuleUpdateRequest(InternalHttpExecutionContext context) {
		Header contentTypeHeader = context.getRequest().getFirstHeader("Content-Type");
		if (contentTypeHeader == null) {
			return false;
		}
		//also handle the rm multi-request REST API, which is marked by multipart=true in the url
		String contentType = contentTypeHeader.getValue();
		String requestUrl = context.getRequest().getRequestLine().getUri();
		if (!contentType.contains("multipart/http") && !requestUrl.contains(MULTIPART_QUERY_PARAM)) {
			return false;
		}
		return true;
	}

	/**
	 * Factory used by the service layer; domainService is not consulted, and the command is always
	 * built with validation on.
	 */
	public static IRRSServiceCommand create(InternalHttpExecutionContext context, IInternalDomainService domainService) {
		return new UpdateModuleBulkRequest(context);
	}
	

	/**
	 * Empty on purpose here: no checks run before execute.
	 */
	@Override
	protected void validate() throws Exception {

	}


	@Override
	protected void execute() throws Exception {

		requestPerfLog.startTiming();
		HttpRequest request = this.getContext().getRequest();
		
		// The flag must be set before parse, because parse reads the request differently for the
		// multi-request form.
		if (request.getRequestLine().getUri().contains(MULTIPART_QUERY_PARAM)) {
			isRmMultiPartRequest = true;
		} else {
			isRmMultiPartRequest = false;
		}
		
		final BulkUpdateRequest bulkReq = BulkUpdateRequest.parse(request, isRmMultiPartRequest);
		
		//process the etags of each sub request
		for(HttpRequest req : bulkReq.getRequestMap().values()) {
			RRSRestServiceBase.processRequestEtags(req);
		}
		
		// The module is loaded from the bulk POST URL before any operation runs; Complete mode
		// applies the operations to this object and compares binding URLs against its root.
		Module targetModule = this.storage.getModuleStructureStorage().getModuleStructure(bulkReq.getBulkPostUrl(), false);
		debugTargetModule(targetModule);
		
		final BulkedUpdateRequestDependencyAnalyser requestDependencyAnalyser = createAnalyser();

		final List<BulkedRequestOperation> bulkedOps;
		// Sorts the sub requests, keyed by content id, against the resources fronting URL using
		// the mode chosen in createAnalyser.
		bulkedOps = requestDependencyAnalyser
					.sortRequests(RRCConstants.Service.Resources.getFrontingUrl(), bulkReq.getRequestMap())
					.toList();
		
		// The list passed to both modes is read back from the analyser after sorting, so
		// sortRequests must have run first.
		List<BulkedRequestOperation> bulkedModuleOps = requestDependencyAnalyser.toList();

		//Now we need to process the sorted requests.
		//There are two modes; Serial and Complete
		//Complete is used unless the ExecutionMode header asks for Serial
		if(shouldSerialiseOps()) {
			doSerialBulkModuleUpdate(bulkedModuleOps);
		} else {
			doCompleteBulkModuleUpdate(bulkedModuleOps, targetModule, RRCConstants.Service.Resources.getFrontingUrl());
		}
		
		// Reached only when neither mode threw; a failure leaves the timer open.
		requestPerfLog.endTiming();
		
	}

	/**
	 * Chooses the sort mode from the x-BulkRequest-SortMode header. sequenceHeader selects
	 * SortBySequenceHeader; auto, any other value or a missing header keeps
	 * AutoDetectDependencies. The comparison is exact and case-sensitive, so a value such as Auto
	 * falls into the unrecognised branch and keeps the default.
	 */
	private BulkedUpdateRequestDependencyAnalyser createAnalyser() {
		
		BulkedUpdateRequestDependencyAnalyser requestDependencyAnalyser =
				new BulkedUpdateRequestDependencyAnalyser(SortMode.AutoDetectDependencies);

		HttpRequest incomingRequest = this.getContext().getRequest();
		if(incomingRequest.containsHeader("x-BulkRequest-SortMode")) {
			
			String sortMode = incomingRequest.getFirstHeader("x-BulkRequest-SortMode").getValue();
			
			if(sortMode.equals("sequenceHeader")) {
				
				requestDependencyAnalyser = new BulkedUpdateRequestDependencyAnalyser(SortMode.SortBySequenceHeader);
				debugSelectedSequenceSort();
				
			} else if (sortMode.equals("auto")) {

				debugSelectedAutoSort();
				requestDependencyAnalyser = new BulkedUpdateRequestDependencyAnalyser(SortMode.AutoDetectDependencies);

			} else {
				//not recognised header supplied, default to auto detect dependencies
				debugUnrecognsedSortHeaderValue();
			}
		} else {
			//Header not specified, default to auto detect dependencies
			debugNoSortModeHeaderSupplied();
			requestDependencyAnalyser = new BulkedUpdateRequestDependencyAnalyser(SortMode.AutoDetectDependencies);
			
		}
		return requestDependencyAnalyser;
	}

	
	/**
	 * Complete mode runs these steps in order. First it deletes the bound artifacts of operations
	 * whose target carries reportUnboundArtifacts. Then it applies every operation to the
	 * in-memory module, rebuilds bindings from the root, commits the mapping and only after that
	 * builds the responses. An exception in any step before the response phase is wrapped with the
	 * whole operation sequence and rethrown, so no sub responses are written.
	 */
	private void doCompleteBulkModuleUpdate(List<BulkedRequestOperation> bulkedOps, 
			Module targetModule,
			String baseResourcesUrl) {
		
		BulkOperationToModuleApplication app = new BulkOperationToModuleApplication(bulkedOps, baseResourcesUrl);
		IModuleUpdater moduleUpdater = ModuleUpdater.create(getContext(), new NullProgressMonitor());
		
		Map<BulkedRequestOperation,Binding> bindingAffectedByOp = null;
		//Bound artifacts of bindings marked with reportUnboundArtifacts are deleted first.
		List<IServiceRequest> deleteRequests = Lists.newArrayList();
		
		try {
			StorageParams storageParams = null;
			IModuleStorage moduleStorageService = ModuleStorage.create(getContext());
			for(BulkedRequestOperation op : bulkedOps) {
				URL targetUrlObj = new URL(op.getTargetUrl());
				// getQuery returns null for a URL without a query, so that test must come first;
				// only targets whose query mentions reportUnboundArtifacts get a delete.
				if(targetUrlObj.getQuery() != null && targetUrlObj.getQuery().contains("reportUnboundArtifacts")) {
					//need to delete the bound artifact
					String bindingUri = op.getTargetUrl().substring(0,op.getTargetUrl().indexOf("?"));
					BindingInfo bindingInfo = moduleStorageService.getBindingInfo(bindingUri);
					String boundArtifactUri = bindingInfo.getBinding().getBoundArtifact();
					// The storage parameters are filled only once, from the first matching
					// operation's X-Component, vvc.configuration and vvc.mapping.changeset
					// headers; later operations only change the URI. If one of those headers is
					// absent, indexing [0] fails and the catch below wraps the error.
					if(storageParams == null) {
						storageParams = new StorageParams();
						storageParams.setPreauthorizedUser();
						storageParams.setComponent(op.getRequest().getHeaders("X-Component")[0].getValue());
						storageParams.setConfigurationUri(op.getRequest().getHeaders("vvc.configuration")[0].getValue());
						storageParams.setMappingChangeSet(op.getRequest().getHeaders("vvc.mapping.changeset")[0].getValue());
					}
					storageParams.setURI(boundArtifactUri);
					deleteRequests.add(IStorageService.DELETE.create(storageParams));
				}
			}
			// The deletes run as one bulk call before the operations are applied, with
			// IGNORE_AND_CONTINUE, so one failed delete does not stop the others.
			if(!deleteRequests.isEmpty()) {
				//run the deletes in bulk, continuing past individual failures
				CoreParams coreParams = (CoreParams)getContext().getParams().as(CoreParams.class);
				coreParams.setPreauthorizedUser();
				coreParams.setExceptionStrategy(ServiceParams.ExecutionExceptionStrategy.IGNORE_AND_CONTINUE);
				CoreServices.bulk(coreParams,deleteRequests);
			}
			
			requestPerfLog.startTiming("bulkUpdate");

			// Changes targetModule in place and returns, for each operation, the binding it
			// affected; the response phase needs this map to find where a PUT binding ended up.
			bindingAffectedByOp = app.applyOperationsTo(targetModule);

			String resourceContext = RequestUtils.getResourceContext(getContext().getRequest());

			//update the bindings of the whole module starting from the root
			moduleUpdater.updateAllModuleBindings(targetModule.getRoot(), resourceContext, true,false);

			
			//we want to commit at this point! not at the end. As we will immediately CHECK the result. 
			IMappingService mappingService = Activator.getInstance().getService(IMappingService.class);
			// Commits the mapping now, because the response phase CHECKs the results straight away
			// and must see the committed state.
			MappingParameters p = this.getContext().getRestParams().init(new MappingParameters());
			mappingService.commit(p);
			// After the commit, the change set is cleared on the params and its header is removed
			// from the request, so nothing built from them afterwards still carries the committed
			// change set.
			p.setMappingChangeSet(null);
			this.getContext().getRequest().removeHeaders("vvc.mapping.changeset");

		} catch (Exception e) {	
			
			//wrap the failure together with the whole operation sequence to help reproduce the problem
			Throwables.propagate(new BulkedOperationException("[EXECUTE BULK UPDATE] Error applying Bulked Operation Sequence", e, bulkedOps));
		} 
		
		
		// Starts the response section on the same request timer.
		requestPerfLog.startTiming("prepareResponse");
		
		//sort out the correct response code for each operation
		setCompleteBulkUpdateResponse(bulkedOps, bindingAffectedByOp, baseResourcesUrl, targetModule);
		
	}

	/**
	 * Works out one status per operation from what storage holds after the commit. It builds CHECK
	 * requests, maps their URIs to versions in the current configuration, runs the checks, indexes
	 * the results back to operations and then turns each result into a sub response. Any error in
	 * the first or last phase is wrapped with the operation and aborts the whole reply.
	 */
	private void setCompleteBulkUpdateResponse(List<BulkedRequestOperation> bulkedOps,
			Map<BulkedRequestOperation,Binding> bindingAffectedByOpMap,
			String baseResourcesUrl, Module targetModule) {

		
		Map<String,HttpResponse> subResponses = new HashMap<String,HttpResponse>();
		
		// Sized to the number of operations, although a non-root PUT adds two checks: one for its
		// binding and one for its bound artifact.
		final List<IServiceRequest> allCheckRequests = Lists.newArrayListWithCapacity(bulkedOps.size());
		final Map<IServiceRequest,BulkedRequestOperation> boundArtifactCheckToBulkedOp = new HashMap<IServiceRequest, BulkedRequestOperation>();
		final Map<IServiceRequest,BulkedRequestOperation> bindingCheckToBulkedOp = new HashMap<IServiceRequest, BulkedRequestOperation>();
		
		// Target per method: a POST checks baseResourcesUrl + "/" + Name header, e.g. base
		// .../resources with Name abc gives .../resources/abc. A PUT checks the URL it was given
		// plus, unless it is the root, the bound artifact of its affected binding. A DELETE checks
		// the URL as given.
		for(final BulkedRequestOperation bulkedOp : bulkedOps) {
			try {
				HttpMethod method = HttpMethod.valueOf(bulkedOp.getMethod());
				String targetUrl = bulkedOp.getTargetUrl();
				if(method.equals(HttpMethod.POST)) {
					// A POST without a Name header cannot be located after creation; the exception
					// thrown here is wrapped with the operation by the catch below.
					if(!bulkedOp.getRequest().containsHeader("Name")) {
						throw new RuntimeException("[EXECUTE BULK UPDATE] Module Bulk Update currently only supports Binding creation if a NAME header is supplied.");
					} else {
						String slug = bulkedOp.getRequest().getFirstHeader("Name").getValue();
						targetUrl = baseResourcesUrl + "/" + slug ;
					}

				} else if (method.equals(HttpMethod.PUT)) {
					//need to obtain the binding and get the uri from it. this is because a move/change
					//of the binding would result in the actual URL specified in the request being wrong.
					Binding updatedBinding = bindingAffectedByOpMap.get(bulkedOp);
					
					// The root binding gets no bound-artifact check. If the operation has no entry
					// in the affected-binding map, updatedBinding is null and the resulting
					// exception is wrapped by the catch.
					if(!isRootBindingUrl(targetModule,updatedBinding.getUrl())) {
						String boundUrl = updatedBinding.getBoundArtifact();
						IServiceRequest boundArtifactCheck = IStorageService.CHECK.create(getContext().getStorageParams().setURI(boundUrl));
						//save a reference so that the bound artifact etag can be combined with the binding etag later
						boundArtifactCheckToBulkedOp.put(boundArtifactCheck, bulkedOp);
						allCheckRequests.add(boundArtifactCheck);			
					}
				} 
				//__Check the new (or updated) binding exists
				IServiceRequest affectedBindingCheck = IStorageService.CHECK.create(getContext().getStorageParams().setURI(targetUrl));
				// The request object is the key used later to link each exchange back to its
				// operation.
				bindingCheckToBulkedOp.put(affectedBindingCheck, bulkedOp);
				allCheckRequests.add(affectedBindingCheck);

			} catch(Exception ex) {
				StringBuilder msg = new StringBuilder();
				msg.append("[EXECUTE BULK UPDATE] Error occurred while creating Bulk Response (creating CHECK Service Requests).");
				throw new BulkedOperationException(msg.toString(), ex, bulkedOps,bulkedOp);
			}
		}

		//Now we need to get any mappings that need to be applied.
		List<String> conceptUris = Lists.transform(allCheckRequests, 
			new Function<IServiceRequest, String>() {
				@Override
				public String apply(IServiceRequest isr) {
					return isr.getParameters().as(StorageParams.class).getURI();
				}
		});
		
		QueryScopeParameters qp = getContext().getRestParams().init(new QueryScopeParameters());
		qp.setConceptUris(conceptUris);
		IConfigurationCacheService configurationCacheService = Activator.getInstance().getService(IConfigurationCacheService.class);
		// Maps each concept URI to its version URI in the configuration of this request.
		Map<String,String> conceptToVersionMap =  configurationCacheService.getVersions(qp, false);
		
		List<IServiceRequest> checkRequestsOnMappedVersions = Lists.newArrayList();
		
		final List<IServiceExchange> allHeadExchanges = Lists.newArrayList();

		//Checks run on the mapped versions; concepts without a version are reported as gone
		for(IServiceRequest isr : allCheckRequests) {
			String conceptToCheck = isr.getParameters().as(StorageParams.class).getURI();
			
			if(conceptToVersionMap.containsKey(conceptToCheck)) {
				String versionToCheck = conceptToVersionMap.get(conceptToCheck);
				// The URI is rewritten on the same request object, so the request still matches
				// its key in the two index maps.
				isr.getParameters().as(StorageParams.class).setURI(versionToCheck);
				checkRequestsOnMappedVersions.add(isr);
			} else {
				//Need to create an internal service exchange to ensure
				//correct result returned
				allHeadExchanges.add(new InternalServiceExchange(isr, RRSException.newException(410)));
			}
		}
		
		CoreParams cp = getContext().getRestParams().init(new CoreParams());

		//Now check on mapped versions and add to result
		allHeadExchanges.addAll(CoreServices.bulk(cp, checkRequestsOnMappedVersions));
		
		//We now have all check exchanges, index them by operation so that when we're constructing the multi-part 
		//response we can draw appropriate conclusions.
		Map<BulkedRequestOperation,IServiceExchange> bulkedOpToAffectedBindingCheckExchanges = new HashMap<BulkedRequestOperation, IServiceExchange>();
		Map<BulkedRequestOperation,IServiceExchange> bulkedOpToBoundArtifactCheckExchanges = new HashMap<BulkedRequestOperation, IServiceExchange>();
	
		// Every exchange must belong to either a binding check or a bound-artifact check; any
		// other exchange aborts the whole response.
		for(IServiceExchange iServiceExchange : allHeadExchanges) {
			if(bindingCheckToBulkedOp.containsKey(iServiceExchange.getRequest())) {
				BulkedRequestOperation mappedBulkedOp = bindingCheckToBulkedOp.get(iServiceExchange.getRequest());
				bulkedOpToAffectedBindingCheckExchanges.put(mappedBulkedOp, iServiceExchange);
			} else { 
			
				if(boundArtifactCheckToBulkedOp.containsKey(iServiceExchange.getRequest())) {
	
					BulkedRequestOperation mappedBulkedOp = boundArtifactCheckToBulkedOp.get(iServiceExchange.getRequest());
					bulkedOpToBoundArtifactCheckExchanges.put(mappedBulkedOp,iServiceExchange);
	
				} else {
					StringBuilder msg = new StringBuilder();
					msg.append("[EXECUTE BULK UPDATE] Error occured while processing Bulk sub-responses. Unexpected Service Exchange (is not associated with a Binding or Bound Artifact CHECK):\n");
					msg.append(iServiceExchange.toString()).append("\n");
					throw new BulkedOperationException(msg.toString(), bulkedOps);
				}
			}
		}
		
		
		//At this point we can once again set up our responses
		for(BulkedRequestOperation bulkedOp : bulkedOps) {
			
			try {
				// Each sub response is registered under its content id with status 0 first, then
				// given its final status by the switch.
				HttpResponse subResponse = this.uninitialisedResponse();
				subResponses.put(bulkedOp.getContentId(), subResponse);
				
				HttpMethod method = HttpMethod.valueOf(bulkedOp.getMethod());
				IServiceExchange checkVersionExchange = bulkedOpToAffectedBindingCheckExchanges.get(bulkedOp);
	
				switch(method) {
					// A POST that checks successfully becomes 201 Created, with Location set to
					// the base URI of the checked version. A missing resource gives 404, and an
					// unmapped or deleted resource gives 410.
					case POST: {
	
						try {
							IServiceResponse checkResponse = checkVersionExchange.getResponse();
							String postLocation = RequestUtils.getBaseUri(checkResponse.getURI(), false);
							
							//We have a successful post and the resource was created, we will change the status to a created response
							//and pass on the location
							subResponse.setStatusLine(createdStatusLine());
							subResponse.addHeader("Location", postLocation);
							subResponse.addHeader("X-Last-Modified-XSD", checkResponse.getLastModifiedTime());
	
						} catch(NotFoundException e) {
							subResponse.setStatusLine(this.notFoundStatusLine(checkVersionExchange.getRequest().getParameters().as(StorageParams.class).getURI()));
						} catch(GoneException e) {
							//version not mapped
							subResponse.setStatusLine(
									this.goneStatusLine(checkVersionExchange.getRequest().getParameters().as(StorageParams.class).getURI())); 
						}
						
						break; 
					}
					// A PUT becomes 200 OK with location and last-modified headers copied from the
					// binding check. A 404 is reported as not found, and a Gone result still
					// counts as 200.
					case PUT: {
						
						try {
	
							IServiceResponse checkResponse = checkVersionExchange.getResponse();
							subResponse.setStatusLine(okStatusLine());
							subResponse.addHeader("Location", checkResponse.getServerPathURI());
							subResponse.addHeader("Content-Location", checkResponse.getURI());
							subResponse.addHeader("X-Last-Modified-XSD", checkResponse.getLastModifiedTime());
							subResponse.addHeader("Last-Modified", checkResponse.getLastModifiedTime());
							subResponse.addHeader("X-Last-Modified-User", checkResponse.getLastModifiedUser());

							//Except for the root binding, the ETag combines the binding etag with the bound artifact etag.
							
							if(!bulkedOpToBoundArtifactCheckExchanges.containsKey(bulkedOp) && !isRootBindingUrl(targetModule,bulkedOp.getTargetUrl())) {
									StringBuilder msg = new StringBuilder();
									msg.append("[EXECUTE BULK UPDATE] Error occured while processing Bulk sub-responses. No Bound Artifact CHECK associated with Binding PUT Operation.");
									throw new BulkedOperationException(msg.toString(), bulkedOps, bulkedOp);
							}
		
							String bindingETag = checkResponse.getEtag();
							
							if(bulkedOpToBoundArtifactCheckExchanges.containsKey(bulkedOp)
									&& !isRootBindingUrl(targetModule,bulkedOp.getTargetUrl())) {
								IServiceExchange boundArtifactCheck = bulkedOpToBoundArtifactCheckExchanges.get(bulkedOp);
								IServiceResponse checkBoundArtifactResponse = boundArtifactCheck.getResponse();
								String boundETag  = checkBoundArtifactResponse.getEtag();
								// Non-root bindings report one ETag combining the binding etag
								// with the bound artifact etag; the root reports only the binding
								// etag.
								CompositeETag compositeETag = CompositeETag.create(bindingETag,boundETag );
								subResponse.addHeader("ETag", compositeETag.getCompositeETag());
							} else {
								subResponse.addHeader("ETag", bindingETag);
							}
	
						} catch(NotFoundException e) {
							subResponse.setStatusLine(this.notFoundStatusLine(checkVersionExchange.getRequest().getParameters().as(StorageParams.class).getURI()));
						} catch(GoneException e) {
							// version not yet mapped, we return ok
							subResponse.setStatusLine(okStatusLine()); 
						}
						break; 
					}
					case DELETE: {
						
						// A DELETE succeeds only when the CHECK reports Gone, which gives 200. A
						// normal response, or a NotFound (even after its 404 was set), reaches the
						// exception below, which aborts the whole response.
						boolean isGone = false;
						try {
							checkVersionExchange.getResponse();
						} catch(NotFoundException e) {
							subResponse.setStatusLine(this.notFoundStatusLine(checkVersionExchange.getRequest().getParameters().as(StorageParams.class).getURI()));
						} catch(GoneException e) {
							isGone = true;					
						}
						if(isGone) {
							//A delete is successful if the resource subsequently is gone
							subResponse.setStatusLine(okStatusLine());
						} else {
							throw new RuntimeException("[EXECUTE BULK UPDATE] CHECK on Deleted resource was not 410.");
						}
								
						break;
					}						
					default: {
						// Any other method gets 405, with the method name in the reason phrase.
						subResponse.setStatusLine(this.unsupportedStatusLine(method));
					}
				}
			} catch(Exception ex) {
				StringBuilder sb = new StringBuilder();
				sb.append("[EXECUTE BULK UPDATE]  Error while setting bulked op responses.\n");
				sb.append("Operation: \n");
				sb.append(bulkedOp);
				sb.append("\nAffected Binding: \n");
				sb.append(bindingAffectedByOpMap.get(bulkedOp));
				// Throwables.propagate rethrows, so one failing operation stops the loop and no
				// client response is written.
				Throwables.propagate(new BulkedOperationException(sb.toString(), ex, bulkedOps, bulkedOp));
			}
		}
		
		// In the plain form, all existing response headers and the entity are cleared and replaced
		// by the multipart body, with Content-Length taken from the entity. In the multi-request
		// form, an RDF/XML manifest is written in operation order.
		if(!isRmMultiPartRequest) {
			//build bulk response into client facing response
			HttpEntity entity = BulkHttpResponseBuilder.buildMultiPartResponseEntity(subResponses);
			HttpResponse clientFacingResponse = getContext().getResponse();
			//clear the existing headers and entity before writing the multipart response
			for(Header h : getContext().getResponse().getAllHeaders()) {
				getContext().getResponse().removeHeader(h);
			}
			getContext().getResponse().setEntity(null);
			clientFacingResponse.addHeader("Content-Type", "multipart/http;msgtype=response;boundary=-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ; charset=UTF-8");
			clientFacingResponse.addHeader("Content-Length", String.valueOf(entity.getContentLength()));
			clientFacingResponse.setEntity(entity);
			
		} else {
			// Sub responses are matched to operations by content id; any operation without a sub
			// response is logged and left out of the manifest.
			Map<String,MultiResponseInfo> multiResponseMap = buildMultiResponseMap(bulkedOps, subResponses);
			StringBuilder responseManifestBuilder = buildMultiResponseManifest(multiResponseMap);
			HttpResponse clientFacingResponse = getContext().getResponse();
			// This branch adds its Content-Type without clearing headers already on the response.
			clientFacingResponse.addHeader("Content-Type", HttpContentTypes.RdfXml.getMimeType());
			try {
				clientFacingResponse.setEntity(new StringEntity(responseManifestBuilder.toString()));
			} catch (UnsupportedEncodingException e) {
				Throwables.propagate(e);
			}

		}
	}
	
	/**
	 * Exact string comparison with the root binding URL; the same address written differently,
	 * such as with a trailing slash, is not treated as the root.
	 */
	private boolean isRootBindingUrl(Module targetModule, String bindingUrl) {
		return bindingUrl.equals(targetModule.getRoot().getUrl());
	}

	/**
	 * Returns false, which means Complete mode, when the header is absent or is Complete, and true
	 * for Serial. Only the first header value is read, and the match is case-sensitive, so serial
	 * causes a 400.
	 */
	private boolean shouldSerialiseOps() {
		boolean shouldSerialiseOps = false;

		HttpRequest req = this.getContext().getRequest();
		if(req.containsHeader(EXECUTION_MODE_HEADER)) {
					
			String executionModeHeader = req.getFirstHeader(EXECUTION_MODE_HEADER).getValue(); 
			if(UpdateModuleBulkRequest.EXECUTION_MODE_HEADER_SERIAL.equals(executionModeHeader)) {
				shouldSerialiseOps = true;
				if (logger.isDebugEnabled()) {
					logger.debug("[CHECK EXECUTE MODE] Running operations in 'Serial' Mode.");
				}
			} else if (UpdateModuleBulkRequest.EXECUTION_MODE_HEADER_COMPLETE.equals(executionModeHeader)) {
				shouldSerialiseOps = false;
				if (logger.isDebugEnabled()) {
					logger.debug("[CHECK EXECUTE MODE] Running operations in 'Complete' Mode.");
				}
			} else {
				
				StringBuilder msg = new StringBuilder("[CHECK EXECUTE MODE] Invalid value for header [");
				msg.append(UpdateModuleBulkRequest.EXECUTION_MODE_HEADER);
				msg.append("], must be");
				msg.append(UpdateModuleBulkRequest.EXECUTION_MODE_HEADER_SERIAL);
				msg.append(" or ");
				msg.append(UpdateModuleBulkRequest.EXECUTION_MODE_HEADER_COMPLETE);
				msg.append(".");
				throw RRSException.newBadRequestException(msg.toString());
			}
		}
		return shouldSerialiseOps;
	}
	
	/**
	 * Serial mode runs each operation in sorted order, in its own context: POST creates with
	 * validation, PUT updates, DELETE deletes with async off, and any other method gets 405. An
	 * RRSException becomes that operation's sub response and the loop goes on; any other exception
	 * ends the timing and is rethrown, so the remaining operations do not run. This path always
	 * writes a multipart body.
	 */
	private Map<String,HttpResponse> doSerialBulkModuleUpdate(List<BulkedRequestOperation> bulkedOps) throws Exception {
		
		PerfLog subRequestPerfLog = PerfLog.getInstanceForLogger( perfLoggerSub, "doSerialBulkModuleUpdate");
		Map<String,HttpResponse> subResponses = new HashMap<String,HttpResponse>();
		int reqCount = 0;
		for (BulkedRequestOperation op : bulkedOps) {
			HttpRequest subRequest = op.getRequest();
			if(logger.isDebugEnabled()) {
				// reqCount only goes up inside this debug guard and is used only for these log
				// lines.
				logger.debug("[SERIAL EXECUTION] SubRequest_" + ++reqCount +": "+op.toString());
			}
			subRequestPerfLog.startTiming( "loop", subRequest );
			InternalHttpExecutionContext subRequestContext = createContextForSubRequest(subRequest);
			HttpMethod method = HttpMethod.valueOf(subRequest.getRequestLine().getMethod());
			RestParams restParams = subRequestContext.getRestParams();
			IServiceRequest service;
			try {
				switch (method) {
				case POST:
					service = IArtifactService.CREATE.create(restParams
							.init(new ArtifactParams()).setShouldValidate(true));
					service.execute();
					break;
				case PUT:
					service = IArtifactService.UPDATE.create(restParams
							.init(new ArtifactParams()));
					service.execute();
					break;
				case DELETE:
					restParams.setUserData("async",false);
					service = IArtifactService.DELETE.create(restParams
							.init(new ArtifactParams()));
					service.execute();
					break;
				default:
					subRequestContext.getResponse().setStatusLine(this.unsupportedStatusLine(method));
					break;
				}
			} catch (Exception ex) {
				if(!(ex instanceof RRSException)) {
					subRequestPerfLog.endTiming(ex);
					throw ex;
				} else {
					//we want to 'gobble' this error so need to manipulate the sub request context.
					subRequestContext.getResponse().setStatusLine(((RRSException)ex).getResponse().getStatusLine());
					subRequestContext.getResponse().setHeaders(((RRSException)ex).getResponse().getAllHeaders());
					subRequestContext.getResponse().setEntity(((RRSException)ex).getResponse().getEntity());
				}
			}
			if (logger.isDebugEnabled()) {
				logger.debug("[SERIAL EXECUTION] SubResponse_" + reqCount +": "+subRequestContext.getResponse().getStatusLine());
				logger.debug("------------------------");
			}
			// Stored by content id; a repeated content id replaces the earlier response in this
			// HashMap.
			subResponses.put(op.getContentId(),subRequestContext.getResponse());
		}
		subRequestPerfLog.startTiming( "buildBulkResponse");
		buildBulkResponseFrom(subResponses);
		subRequestPerfLog.endTiming();
		return subResponses;
	}

	/**
	 * Replaces all headers and the entity of the client response with the multipart body built
	 * from the sub responses, setting Content-Length to the entity length.
	 */
	private void buildBulkResponseFrom(Map<String,HttpResponse> subResponses) throws Exception {
		
		HttpEntity entity = BulkHttpResponseBuilder.buildMultiPartResponseEntity(subResponses);
		HttpResponse clientFacingResponse = getContext().getResponse();
		//clear the existing headers and entity before writing the multipart response
		for(Header h : getContext().getResponse().getAllHeaders()) {
			getContext().getResponse().removeHeader(h);
		}
		getContext().getResponse().setEntity(null);
		clientFacingResponse.addHeader("Content-Type", "multipart/http;msgtype=response;boundary=-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ; charset=UTF-8");
		clientFacingResponse.addHeader("Content-Length", String.valueOf(entity.getContentLength()));
		clientFacingResponse.setEntity(entity);
	}
	
	/**
	 * Prepares a sub request to run as an internal call. It copies the outer request's
	 * owning-context headers and its correlation id with a suffix, e.g. abc becomes
	 * abc_RM_BULK_REQUEST. It then adds the private and internal markers and pairs the request
	 * with a fresh status-0 response.
	 */
	private InternalHttpExecutionContext createContextForSubRequest(
			HttpRequest subRequest) throws Exception {

		IInternalExecutionService ex = (IInternalExecutionService) Activator.getInstance().getService(IInternalExecutionService.class);

		Header[] projectContexts = getContext().getRequest().getHeaders("net.galbenia.jfs.owning-context");
		if(projectContexts != null) {
			
			for(Header header : projectContexts) {
				subRequest.addHeader(header);
			}
		}
		
		String correlationId = ex.getCorrelationIdFromRequest(getContext().getRequest());
		if(correlationId != null) {
			subRequest.getParams().setParameter("X-com-ibm-rdm-request-correlation-id", correlationId + "_"  + "RM_BULK_REQUEST");
		}
		// Mark the sub request as private and internal
		subRequest.addHeader(new BasicHeader("DoorsRP-Request-Type", "private"));		
		subRequest.addHeader(new BasicHeader("X-com-ibm-rdm-request-internal", "true"));
		InternalHttpExecutionContext tempContext = new InternalHttpExecutionContext(subRequest, uninitialisedResponse());
		// Sharing the outer active change set means every sub request writes into the same change
		// set as the bulk request.
		tempContext.setActiveChangeSet(getContext().getActiveChangeSet());
		return tempContext;
	}
	
	/**
	 * Placeholder response with status 0, used both for Complete-mode sub responses and as the
	 * starting response of each Serial-mode sub context.
	 */
	private HttpResponse uninitialisedResponse() {

		HttpResponse httpResponse = 
				new BasicHttpResponse(
						uninitialisedStatusLine()
		);
			
		return httpResponse;
	}

	private StatusLine uninitialisedStatusLine() {
		return 
				new BasicStatusLine(
					new ProtocolVersion("http", 1, 1), 
					UNINITIALISED_STATUS_CODE,
					UNINITIALISED_STATUS_STRING
		);
	}

	/**
	 * 201 status line used for a POST whose created resource was found by its CHECK.
	 */
	private StatusLine createdStatusLine() {
		return 
				new BasicStatusLine(
					new ProtocolVersion("http", 1, 1), 
					HttpStatus.SC_CREATED,
					"Created"
		);
	}

	/**
	 * 200 status line for successful PUTs and DELETEs, and for PUTs whose version is not mapped.
	 */
	private StatusLine okStatusLine() {
		return 
				new BasicStatusLine(
					new ProtocolVersion("http", 1, 1), 
					HttpStatus.SC_OK,
					"OK"
		);
	}

	/**
	 * 405 whose reason phrase begins with the enum name of the method that was rejected.
	 */
	private StatusLine unsupportedStatusLine(HttpMethod unsupportedMethod) {

		return 
				new BasicStatusLine(
					new ProtocolVersion("http", 1, 1), 
					HttpStatus.SC_METHOD_NOT_ALLOWED,
					unsupportedMethod.name() + " not supported for Bulk Module operations"
		);
		
	}
	
	/**
	 * 404 whose reason phrase names the checked URI, which after version mapping is the version
	 * URI.
	 */
	private StatusLine notFoundStatusLine(String notFoundUrl) {

		return 
				new BasicStatusLine(
					new ProtocolVersion("http", 1, 1), 
					HttpStatus.SC_NOT_FOUND,
					notFoundUrl + " not found as it was never created."
		);
	}
	
	/**
	 * 410 used when a POST's resource was deleted or has no version in this configuration.
	 */
	private StatusLine goneStatusLine(String goneUrl) {

		return 
				new BasicStatusLine(
					new ProtocolVersion("http", 1, 1), 
					HttpStatus.SC_GONE,
					goneUrl + " was either deleted or was never mapped in this configuration."
		);
		
	}
	
	//Debugging Functions
	
	
	
	private void debugNoSortModeHeaderSupplied() {
		// Written at warn level, yet only when debug logging is enabled, like the other sort-mode
		// messages.
		if(logger.isDebugEnabled()) {
			StringBuilder msgBuilder = new StringBuilder();
			msgBuilder.append("[CREATE DEPENDENCY ANALYSER] Header not supplied (").append("x-BulkRequest-SortMode").append(").");
			msgBuilder.append(" Sort Mode will default to Auto-detect Dependencies.");
			logger.warn(msgBuilder.toString());
		}
	}
	
	private void debugUnrecognsedSortHeaderValue() {
		// Reached for any header value other than the exact strings sequenceHeader and auto.
		if(logger.isDebugEnabled()) {
			StringBuilder msgBuilder = new StringBuilder();
			msgBuilder.append("[CREATE DEPENDENCY ANALYSER] Value for ").append("x-BulkRequest-SortMode").append(" was not recognised (expected ");
			msgBuilder.append("sequenceHeader").append("or ");
			msgBuilder.append("auto").append(").");
			msgBuilder.append(" Sort Mode will default to Auto-detect Dependencies.");
			logger.warn(msgBuilder.toString());
		}
	}
	

	private void debugSelectedAutoSort() {
		// Logged when the header explicitly asks for the automatic dependency sort.
		if(logger.isDebugEnabled()) {
			StringBuilder msg = new StringBuilder();
			msg.append("[CREATE DEPENDENCY ANALYSER] Detected Header '");
			msg.append("x-BulkRequest-SortMode");
			msg.append("'=");
			msg.append("auto");
			msg.append(", requests will be sorted by internal algorithm. NOTE this algorithm is experimental.");
			logger.warn(msg.toString());
		}

	}

	private void debugSelectedSequenceSort() {
		// Logged at debug level when the header selects sorting by the sequence header.
		if(logger.isDebugEnabled()) {
			StringBuilder msg = new StringBuilder();
			msg.append("[CREATE DEPENDENCY ANALYSER] Detected Header '");
			msg.append("x-BulkRequest-SortMode");
			msg.append("'=");
			msg.append("sequenceHeader");
			msg.append(", requests will be sorted by Sequence Header.");
			logger.debug(msg.toString());
		}

	}

	private void debugTargetModule(Module targetModule) throws Exception {
		
		// Prints the whole module tree from its root, which can be large for big modules.
		if(logger.isDebugEnabled()) {
			StringBuilder msg = new StringBuilder();
			msg.append("[CREATE DEPENDENCY ANALYSER] Target Module Structure:\n");
			msg.append(targetModule.getRoot().toString());
			logger.debug(msg.toString());
		}

	}

	/**
	 * Returns a map of MultiResponseInfo keyed by contentId, in the order of the bulked operations.
	 * @param bulkedOps the operations in response order
	 * @param bulkResponseMap the sub responses keyed by contentId
	 * @return the ordered map of response info
	 */
	private Map<String, MultiResponseInfo> buildMultiResponseMap(
			List<BulkedRequestOperation> bulkedOps,
			Map<String, HttpResponse> bulkResponseMap) {
		
		// A LinkedHashMap keeps the order of bulkedOps, so the manifest lists responses in
		// execution order rather than HashMap order.
		Map<String, MultiResponseInfo> multiResponseMap = Maps.newLinkedHashMap();
		
		for(BulkedRequestOperation op : bulkedOps) {
			HttpResponse response = bulkResponseMap.get(op.getContentId());
			if(response != null) {
				MultiResponseInfo multiResponseInfo = new MultiResponseInfo(op);
				multiResponseInfo.setResponse(response);
				multiResponseMap.put(op.getContentId(), multiResponseInfo);
			} else {
				logger.warn("Did not find contentId: " + op.getContentId() + " in bulk responses: " + bulkResponseMap);
			}
		}
		
		return multiResponseMap;
	}
	
	/**
	 * Writes an RDF root that declares three namespaces, then appends each entry's own RDF/XML in
	 * the map's iteration order. The security namespace gets a fresh random string on every call,
	 * so two calls with the same input give different text.
	 */
	public static StringBuilder buildMultiResponseManifest(Map<String,MultiResponseInfo> multiResponseMap) {
		//RDF/XML
		StringBuilder responseManifestBuilder = new StringBuilder();
		
		responseManifestBuilder.append("<?xml version=\"1.0\"?> \n")
		.append("<" + XmlNamespaces.Rdf.getPrefix() + ":RDF \n")
		.append("xmlns:" + XmlNamespaces.DngSecurity.getPrefix() + "=\"" +XmlNamespaces.DngSecurity.getURL() + "/" + SecurityUtil.getRandomString() + "#\" \n")
		.append("xmlns:" + XmlNamespaces.Rdf.getPrefix() + "=\"" +XmlNamespaces.Rdf.getURL() + "\" \n")
		.append("xmlns:" + XmlNamespaces.RRMMultiRequest.getPrefix() + "=\"" +XmlNamespaces.RRMMultiRequest.getURL() + "\"> \n\n");
		
		for(String contentId : multiResponseMap.keySet()) {
			MultiResponseInfo responseInfo = multiResponseMap.get(contentId);
			String responseInfoRdf = responseInfo.toRdfXml();
			responseManifestBuilder.append(responseInfoRdf).append(" \n");
		}
		
		responseManifestBuilder.append("\n</" + XmlNamespaces.Rdf.getPrefix() + ":RDF>\n");
		return responseManifestBuilder;
	}

}
