/*
 * Answers link-validity requests by turning each accepted validity action into a request sequence,
 * first filling in any missing source or target content hash and then queuing the matching read,
 * update, rollup or config request. Before a batch runs, createPreRequestSequence checks
 * permissions, asks remote applications for the version and hash of remote concepts when a global
 * configuration is set, and resolves unknown local versions to revision URLs. These steps work by
 * writing into the ValidityParams of each queued request, so later steps see the values. Content
 * hashes come from a shared Guava cache keyed on concept and revision URI, and an entry is
 * reloaded when its bound artifact version no longer matches the current configuration. Two static
 * helpers convert between resource and versioned-resource fronting URLs.
 */
package com.ibm.rdm.fronting.server.services.validity;

import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.concurrent.RRSConcurrency;
import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.core.CoreServices;
import com.ibm.rdm.fronting.server.core.IRequestProcessor;
import com.ibm.rdm.fronting.server.core.IRequestType;
import com.ibm.rdm.fronting.server.core.IServiceExchange;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.jpi.internal.InternalCoreServices;
import com.ibm.rdm.fronting.server.core.jpi.internal.ServiceResponse;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.core.spi.AbstractOrdinaryService;
import com.ibm.rdm.fronting.server.core.spi.BaseServiceRequest;
import com.ibm.rdm.fronting.server.core.spi.Binding;
import com.ibm.rdm.fronting.server.core.spi.OrdinaryExecutionServiceRequest;
import com.ibm.rdm.fronting.server.core.spi.RequestSequence;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.exception.NotImplementedException;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.process.IOperationsService;
import com.ibm.rdm.fronting.server.services.process.OperationsParams;
import com.ibm.rdm.fronting.server.services.validity.isrs.HashArtifactRequest;
import com.ibm.rdm.fronting.server.services.validity.isrs.ValidityBulkUpdateRequest;
import com.ibm.rdm.fronting.server.services.validity.isrs.ValidityLinksQueryRequest;
import com.ibm.rdm.fronting.server.services.validity.isrs.ValidityReadConfigRequest;
import com.ibm.rdm.fronting.server.services.validity.isrs.ValidityReadRequest;
import com.ibm.rdm.fronting.server.services.validity.isrs.ValidityRollUpRequest;
import com.ibm.rdm.fronting.server.services.validity.isrs.ValidityUpdateRequest;
import com.ibm.rdm.fronting.server.services.validity.isrs.ValidityWriteConfigRequest;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.services.vvc.IVVCService;
import com.ibm.rdm.fronting.server.services.vvc.QueryScopeParameters;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.rdm.fronting.server.util.RepositoryRoleCheck;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.validity.IContentHashProvider;
import com.ibm.team.repository.service.validity.IValidityClientService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.apache.commons.collections.keyvalue.MultiKey;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.osgi.util.NLS;

/**
 * Service layer implementation of {@link IValidityService }.
 */
public class ValidityService extends AbstractOrdinaryService<ValidityParams> implements IValidityService, IRequestProcessor {
	
	/**
	 * Maps a MultiKey of concept URI and revision URI to the content hash plus bound concept and
	 * bound version. Being static, the same cache is read by every instance; it is assigned in the
	 * constructor.
	 */
	private static Cache<MultiKey, ValidityHashCacheEntry> hashCache;
	
	/**
	 * Size bound passed to maximumSize; Guava evicts entries as the count nears this number.
	 */
	private final static int MAX_HASH_CACHE = 10000;
	
	/**
	 * Named after the runtime class; used for debug output in addRemoteHashQuery and in the remote
	 * hash lookup.
	 */
	protected final Log logger = LogFactory.getLog(getClass());

	/**
	 * Constructs this service, registering it with some of the core services to enable automatic processing.
	 */
	public ValidityService()
	{
		InternalCoreServices.getInstance().addRequestProcessor(this);
		// recordStats turns on Guava hit and miss counting, which is otherwise not kept, before
		// the cache is handed to the concurrency registry.
		hashCache = CacheBuilder.newBuilder()
								.maximumSize(MAX_HASH_CACHE)
								.recordStats()
								.build();
		RRSConcurrency.registerLoadingCache(hashCache,"Validity content hash cache");
	}

	/* (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.core.spi.AbstractOrdinaryService#select(com.ibm.rdm.fronting.server.core.IRequestType)
	 */
	@Override
	public boolean select(IRequestType requestType) {
		// Matches by reference against eight ValidityAction constants; any other type, including
		// null, falls through to false.
		if(requestType == ValidityAction.IS_VALID
		  ||requestType == ValidityAction.READ_CONFIG
		  ||requestType == ValidityAction.UPDATE
		  ||requestType == ValidityAction.BULK_UPDATE
		  ||requestType == ValidityAction.VALIDITY_INFO
		  ||requestType == ValidityAction.VALID_SOURCE_VERSIONS
		  ||requestType == ValidityAction.VALID_TARGET_VERSIONS
		  ||requestType == ValidityAction.WRITE_CONFIG)
		{
			return true;
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.core.spi.AbstractOrdinaryService#shouldPreRequestFailureStopExecution(com.ibm.rdm.fronting.server.core.IServiceExchange)
	 */
	@Override
	public boolean shouldPreRequestFailureStopExecution(IServiceExchange preRequestExchange) {
		// Returning true means a failed pre-request step, such as the modify permission check,
		// stops the whole batch instead of letting the validity requests run.
		return true;
	}

	/* (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.core.spi.AbstractOrdinaryService#createRequestSequence(com.ibm.rdm.fronting.server.core.spi.BaseServiceRequest)
	 */
	@Override
	protected RequestSequence createRequestSequence(BaseServiceRequest<ValidityParams> isr) {
		// Hashes are resolved here, synchronously through the cache, before any request is queued,
		// so each queued request finds its hashes already set in params.
		RequestSequence seq = new RequestSequence();
		ValidityParams params = isr.getParameters();
		
		
		try{
		if (isr.getRequestType() == ValidityAction.IS_VALID ||
			isr.getRequestType() == ValidityAction.VALIDITY_INFO) {
			// A hash already present, for example one set by the remote lookup in the pre-request
			// sequence, is kept; only missing ones are computed. getContentHashEntry throws
			// not-found when the concept or version is null or empty.
			if (params.getTargetContentHash() == null) {
				setTargetParams(params, getContentHashEntry(params.getTargetConcept(), params.getTargetVersion(), params));
			}
			if (params.getSourceContentHash() == null) {
				setSourceParams(params, getContentHashEntry(params.getSourceConcept(), params.getSourceVersion(), params));
			}
			
			// IS_VALID and VALIDITY_INFO share ValidityReadRequest, which is given the request
			// type to tell them apart.
			seq.addSequential(new ValidityReadRequest(params, isr.getRequestType()));
			
		} else if (isr.getRequestType() == ValidityAction.ROLLUP) {
			
			// The links query runs first, and the binding copies its "validityLinks" output into
			// the "validityLinks" property of params, so the rollup request that follows reads the
			// query result.
			ValidityLinksQueryRequest linksQuery = new ValidityLinksQueryRequest(params);
			seq.addSequential(linksQuery);
			seq.addBinding(new Binding(linksQuery, "validityLinks", params, "validityLinks"));

			seq.addSequential(new ValidityRollUpRequest(params));
			
		} else if (isr.getRequestType() == ValidityAction.READ_CONFIG) {
			
			seq.addSequential(new ValidityReadConfigRequest(params));
						
		} else if (isr.getRequestType() == ValidityAction.VALID_TARGET_VERSIONS) {

			// Target versions are the answer of this action, so only the source side needs a hash.
			if (params.getSourceContentHash() == null) {
				setSourceParams(params, getContentHashEntry(params.getSourceConcept(), params.getSourceVersion(), params));
			}
			seq.addSequential(new ValidityReadRequest(params, isr.getRequestType()));

		} else if (isr.getRequestType() == ValidityAction.VALID_SOURCE_VERSIONS) {
			// Source versions are the answer of this action, so only the target side needs a hash.
			if (params.getTargetContentHash() == null) {
				setTargetParams(params, getContentHashEntry(params.getTargetConcept(), params.getTargetVersion(), params));
			}

			seq.addSequential(new ValidityReadRequest(params, isr.getRequestType()));
		} else if (isr.getRequestType() == ValidityAction.UPDATE) {

			// An update records validity between both sides, so both hashes are filled in when
			// absent.
			if (params.getTargetContentHash() == null) {
				setTargetParams(params, getContentHashEntry(params.getTargetConcept(), params.getTargetVersion(), params));
			}
			if (params.getSourceContentHash() == null) {
				setSourceParams(params, getContentHashEntry(params.getSourceConcept(), params.getSourceVersion(), params));
			}
			
			seq.addSequential(new ValidityUpdateRequest(params));

		} else if (isr.getRequestType() == ValidityAction.BULK_UPDATE) {
			
			// Same pattern as rollup: the queried links are bound into params before the bulk
			// update executes.
			ValidityLinksQueryRequest linksQuery = new ValidityLinksQueryRequest(params);
			seq.addSequential(linksQuery);
			seq.addBinding(new Binding(linksQuery, "validityLinks", params, "validityLinks"));

			seq.addSequential(new ValidityBulkUpdateRequest(params));

		} else if (isr.getRequestType() == ValidityAction.WRITE_CONFIG) {
			seq.addSequential(new ValidityWriteConfigRequest(params));
		} else {
			// Any action without a branch above fails here.
			throw new NotImplementedException();
		}
		} catch (ExecutionException e) {
			// Throwables.propagate rethrows the checked cache-loading failure wrapped in a
			// RuntimeException, so no sequence is returned in that case.
			Throwables.propagate(e);
		}
		return seq;
	}

	/* (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.core.spi.AbstractOrdinaryService#hasRequestSequence(com.ibm.rdm.fronting.server.core.spi.BaseServiceRequest)
	 */
	@Override
	protected boolean hasRequestSequence(BaseServiceRequest<ValidityParams> isr) {
		// Every request of this service goes through createRequestSequence.
		return true;
	}

	/* (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.services.validity.IValidityService#createPreRequestSequence(com.ibm.rdm.fronting.server.core.CoreParams, com.google.common.collect.Multimap)
	 */
	@Override
	public RequestSequence createPreRequestSequence(CoreParams coreParameters,
			Multimap<IRequestType, IServiceRequest> requestsByType) {

		// Steps are queued in order: permission check, then remote version and hash lookup, then
		// local version lookup.
		RequestSequence seq = new RequestSequence();
		// An update or bulk update triggers a "modify" permission check on the project area.
		// Write-config is checked as well, whether or not an update is present in the same batch.
		if (requestsByType.get(ValidityAction.UPDATE).size() != 0 || requestsByType.get(ValidityAction.BULK_UPDATE).size() != 0) {
			
			//Check for modification permission
			OperationsParams params = coreParameters.init(new OperationsParams());
			// The check targets the process area of the project context, with the setValidity
			// operation and the single action "modify".
			params.setProcessArea(coreParameters.getProjectContext());
			params.setOperation("com.ibm.rrs.setValidity");
			params.setActions(new String[]{"modify"});
			seq.addSequential(IOperationsService.CHECK.create(params));
			
		}
		// Unlike the modify check, this role check runs now rather than being queued, and throws a
		// forbidden exception at once; the audit message is bound with the project context.
		if (requestsByType.get(ValidityAction.WRITE_CONFIG).size() != 0) {
			//Writing the configuration requires a Jazz admin or Jazz project admin
			if (!RepositoryRoleCheck.INSTANCE.isJazzAdminOrJazzProjectAdmin("suspectlinks", 
					NLS.bind(RRSNLS.getNLS(ServerMessages.class).AuditAdminSetLinkValidity, coreParameters.getProjectContext()))){
				throw RRSException.newMethodForbiddenException(RRSNLS.getNLS(ServerMessages.class).RRSException_0);
			}
		}

		
		// Remote lookups are sent with the global configuration URI, so they are only queued when
		// one is present. Running them before the local lookup means remote concepts already have
		// a version and are skipped there.
		if (coreParameters.getGlobalConfigurationUri() != null) {
			seq.addSequential(fetchRemoteVersionsAndHashes(requestsByType,coreParameters));
		}
		
		// Always queued, so any local concept without a version is resolved before the main
		// requests run.
		seq.addSequential(fetchUnknownVersions(requestsByType,coreParameters));
		
		return seq;
	}
	
	/**
	 * Helper method for {@link #createPreRequestSequence(CoreParams, Multimap)}. 
	 * Fills in the revision URL of every source and target concept whose version is not yet known.
	 */
	private IServiceRequest fetchUnknownVersions(
			final Multimap<IRequestType, IServiceRequest> requestsByType,
			final CoreParams coreParams) {
		
		// Local class capturing the final arguments; its body runs when the sequence executes, not
		// when the request is created.
		class UnknownVersionRequest extends OrdinaryExecutionServiceRequest{

			private static final long serialVersionUID = -8658939405443684307L;

			@Override
			protected IServiceResponse executeServiceRequest() {
				// A set, so a concept shared by several requests is looked up once.
				Set<String> conceptUrls = new HashSet<String>();
				
				IServiceInfoRegistry serviceInfoRegistry = ServiceManager.getService(this, IServiceInfoRegistry.class);
				for (IServiceRequest request:requestsByType.values())
				{
					IRequestType type = request.getRequestType();
					ValidityParams params = (ValidityParams)request.getParameters();
					// A missing target version is left alone for VALID_TARGET_VERSIONS, since that
					// action asks for them. A concept is collected only if the registry maps it;
					// an IllegalArgumentException from the mapping lookup is swallowed, so that
					// concept is simply skipped.
					try
					{
						if (params.getTargetVersion() == null &&!  (type == ValidityAction.VALID_TARGET_VERSIONS))
						{
							if (params.getTargetConcept() != null && serviceInfoRegistry.getResourceMapping(params.getTargetConcept()) != null)
								conceptUrls.add(params.getTargetConcept());
						}
					}
					catch(IllegalArgumentException e) {}
					try
					{
						if (params.getSourceVersion() == null &&!  (type == ValidityAction.VALID_SOURCE_VERSIONS))
						{
							if (params.getSourceConcept() != null && serviceInfoRegistry.getResourceMapping(params.getSourceConcept()) != null)
								conceptUrls.add(params.getSourceConcept());
						}
					}
					catch(IllegalArgumentException e) {}
				}
			
				// Reverse map from version URI to concept, used to match each bulk storage
				// response back to its concept.
				Map<String,String> versionMapByVersion = Maps.newHashMap();
				
				Map<String,String> versionMapByConcept = Maps.newHashMap();
				// Any exception in the lookup is rethrown unchecked by Throwables.propagate, which
				// aborts the step.
				try
				{
					if (conceptUrls.size() > 0 )
					{
						IConfigurationCacheService configCacheService = ServiceManager.getService(this, IConfigurationCacheService.class);
						
						for (String conceptUrl : conceptUrls)
						{
							// One getVersions call per concept, each with a fresh
							// QueryScopeParameters initialised from the core parameters; results
							// merge into versionMapByConcept.
							QueryScopeParameters qsp = coreParams.init(new QueryScopeParameters());
							qsp.setConceptUris(Lists.newArrayList(conceptUrl));
							Map<String,String> tempVersionMapByConcept = configCacheService.getVersions(qsp, false);
							versionMapByConcept.putAll(tempVersionMapByConcept);
						}
						List<IServiceRequest> revisionReqs = Lists.newArrayList();
						for (String conceptUrl : versionMapByConcept.keySet())
						{
							String thisVersion = versionMapByConcept.get(conceptUrl);
							// Each version URI gets a storage CHECK request, whose response
							// carries the revision URL.
							StorageParams storageParams = coreParams.init(new StorageParams().setURI(thisVersion));
							revisionReqs.add(IStorageService.CHECK.create(storageParams));
							versionMapByVersion.put(thisVersion, conceptUrl);
						}
						
						// All checks run as one bulk call. For concept C with version V, the
						// response whose server path URI is V maps back to C, and C's entry is
						// replaced by the response URI, the revision URL.
						List<IServiceExchange> revisionExchanges = CoreServices.bulk(coreParams,revisionReqs);
						for (IServiceExchange thisExchg : revisionExchanges)
						{
							String concept = versionMapByVersion.get(thisExchg.getResponse().getServerPathURI());
							String revisionUrl = thisExchg.getResponse().getURI();
							versionMapByConcept.put(concept, revisionUrl);
						}
					}
				} catch (Exception e) { Throwables.propagate(e); }
					
				// Second pass writes results into every request under the same skip rules as the
				// first. A concept that was not resolved yields null from the map, so its version
				// stays null.
				for (IServiceRequest request:requestsByType.values())
				{
					IRequestType type = request.getRequestType();
					ValidityParams params = (ValidityParams)request.getParameters();

					if (params.getTargetVersion() == null &&!  (type == ValidityAction.VALID_TARGET_VERSIONS))
					{
						String version = versionMapByConcept.get(params.getTargetConcept());
						params.setTargetVersion(version);
					}
					if (params.getSourceVersion() == null &&!  (type == ValidityAction.VALID_SOURCE_VERSIONS))
					{
						String version = versionMapByConcept.get(params.getSourceConcept());
						params.setSourceVersion(version);
					}
				}
				
				// An empty response; the results travel through the mutated params.
				return new ServiceResponse();
			}
			
		}
		
		IServiceRequest getUnknownVersionReq = new UnknownVersionRequest();
		
		return getUnknownVersionReq;
		
	}


	/**
	 * Fetches version and hash for any remote object of a valid remote link type whose version is null,
	 * by querying the remote application the object belongs to.
	 */
	private IServiceRequest fetchRemoteVersionsAndHashes(final Multimap<IRequestType, IServiceRequest> requestsByType,final CoreParams coreParams) {
		// Same shape as the local lookup, but for concepts that live outside this server.
		class UnknownVersionRequest extends OrdinaryExecutionServiceRequest{

			private static final long serialVersionUID = -8658939405443684307L;

			@Override
			protected IServiceResponse executeServiceRequest() {

				Set<String> remoteConceptUrls = new HashSet<String>();
				
				// Supplies the front-side URL prefix: a concept not starting with it is treated as
				// remote.
				IConfig configService = (IConfig) ServiceManager.getService(this, IConfig.class);
				//Use to check the host values
					
				List<ValidityParams> containingRemoteSource = new ArrayList<ValidityParams>();
				// Params whose target or source is remote are kept apart so the responses can be
				// written back to the right side.
				List<ValidityParams> containingRemoteTarget = new ArrayList<ValidityParams>();
				// Remote concepts grouped by application context, so each remote application gets
				// one bulk query.
				Map<String,Set<String>> queryContentHashByHost = new HashMap<String,Set<String>>();
				
				for (IServiceRequest request:requestsByType.values())
				{
					ValidityParams params = (ValidityParams)request.getParameters();
					// Only link types in VALID_REMOTE_TYPES take part; other requests are left to
					// the local lookup.
					if (DefaultValidityProfile.VALID_REMOTE_TYPES.contains(params.getLinkType()))
					{
						if (params.getTargetVersion() == null && params.getTargetConcept() != null && !params.getTargetConcept().startsWith(configService.getRDMFrontSideURL()))
						{
							final String targetConcept = params.getTargetConcept();
							URIUtil.ParsedURI parsedConcept = URIUtil.parse(targetConcept);
							// Server plus context root forms the grouping key, so concepts under
							// the same server and context root share one query.
							String appContext = parsedConcept.toServer() + parsedConcept.toContextRoot();
							addRemoteHashQuery(queryContentHashByHost,appContext,targetConcept);
							remoteConceptUrls.add(targetConcept);
							containingRemoteTarget.add(params);
						}
						if (params.getSourceVersion() == null && params.getSourceConcept() != null && !params.getSourceConcept().startsWith(configService.getRDMFrontSideURL()))
						{
							final String sourceConcept = params.getSourceConcept();
							URIUtil.ParsedURI parsedConcept = URIUtil.parse(sourceConcept);
							String appContext = parsedConcept.toServer() + parsedConcept.toContextRoot();
							addRemoteHashQuery(queryContentHashByHost,appContext,sourceConcept);
							remoteConceptUrls.add(sourceConcept);
							containingRemoteSource.add(params);
						}
					}
				}

				IValidityClientService validityService = (IValidityClientService) ServiceManager.getService(this, IValidityClientService.class);
				List<IContentHashProvider.HashAndVersions> remoteHashResponses = new ArrayList<IContentHashProvider.HashAndVersions>();
				
				//Call out to the remote app(s) to get the remote hash and version
				for (String thisHost: queryContentHashByHost.keySet())
				{
					// Sized to the host's concept set and handed to toArray, which fills it with
					// the queries.
					IValidityClientService.QueryContentHash[] contentHashQueryArray = new IValidityClientService.QueryContentHash[queryContentHashByHost.get(thisHost).size()];
					// A host whose call throws contributes no responses; its params keep a null
					// version and hash.
					try {
						Set<String> remoteConceptsForHost = queryContentHashByHost.get(thisHost);
						
						List<IValidityClientService.QueryContentHash> queryContentHashList = new ArrayList<IValidityClientService.QueryContentHash>();
						for (String thisConcept : remoteConceptsForHost)
						{
							// Each query pairs the concept with the global configuration URI so
							// the remote side answers in that configuration.
							queryContentHashList.add(new IValidityClientService.QueryContentHash(thisConcept, coreParams.getGlobalConfigurationUri()));
						}
							// One bulk call per application context returns hash and version IDs
							// for its concepts.
							IContentHashProvider.HashAndVersions[] retrievedHashAndVersion = validityService.getBulkExternalContentHashAndVersion(thisHost, queryContentHashList.toArray(contentHashQueryArray));
							remoteHashResponses.addAll(Arrays.asList(retrievedHashAndVersion));
			        } catch (TeamRepositoryException e) {
			        	
			        } catch (Exception e) {
			        }
				}
				
				// Indexed by concept ID; if two responses share an ID, the later one wins.
				Map<String,IContentHashProvider.HashAndVersions> responseMapByConcept = new HashMap<String,IContentHashProvider.HashAndVersions>();
				for (IContentHashProvider.HashAndVersions thisContentHash : remoteHashResponses)
				{
					if (ValidityService.this.logger.isDebugEnabled())
					{
						ValidityService.this.logger.debug("Got remote hash for:\n \t Concept: "+thisContentHash.getConceptId()+"\n\t Hash: "+thisContentHash);
					}
					responseMapByConcept.put(thisContentHash.getConceptId(), thisContentHash);
				}
				
				for (ValidityParams params : containingRemoteTarget)
				{
					// A concept with no response is left untouched.
					IContentHashProvider.HashAndVersions thisResponse = responseMapByConcept.get(params.getTargetConcept());
					if (thisResponse != null)
					{
						//TODO:  Find the appropriate revision to bind to here.
						params.setTargetVersion(thisResponse.getVersionIds()[0]);
						// Setting the hash here makes createRequestSequence skip the local hash
						// computation for this side.
						params.setTargetContentHash(thisResponse.getContentHash());
					}
				}
				for (ValidityParams params : containingRemoteSource)
				{
					IContentHashProvider.HashAndVersions thisResponse = responseMapByConcept.get(params.getSourceConcept());
					if (thisResponse != null)
					{
						//TODO:  Find the appropriate revision to bind to here.
						params.setSourceVersion(thisResponse.getVersionIds()[0]);
						// Mirror of the target case for the source side.
						params.setSourceContentHash(thisResponse.getContentHash());
					}
				}
				
				return new ServiceResponse();
			}
			
		}
		
		// Returned unexecuted; it runs as one step of the pre-request sequence.
		IServiceRequest getUnknownVersionReq = new UnknownVersionRequest();
		
		return getUnknownVersionReq;
	}


	/**
	 * Adds the given concept to the set of concepts to look up for the given application context.
	 * 
	 * @param queryContentHashByHost The concepts to look up, grouped by application context
	 * @param appContext The application context of the resource, including protocol, host name and port
	 * @param remoteConceptUrl  The object to resolve
	 */
	private void addRemoteHashQuery(Map<String, Set<String>> queryContentHashByHost, String appContext,String remoteConceptUrl) {
				
		// Debug text is built only when debug logging is on.
		if (logger.isDebugEnabled())
		{
			logger.debug("Adding a remote concept to lookup:\n \t Concept: "+remoteConceptUrl+"\n\t Host: "+appContext);
		}
		
		// The set for a context is created on first use; adding a concept twice leaves one entry.
		if (!queryContentHashByHost.containsKey(appContext))
		{
			queryContentHashByHost.put(appContext, new HashSet<String>());
		}
		queryContentHashByHost.get(appContext).add(remoteConceptUrl);
	}

	/* (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.core.IRequestProcessor#processRequests(com.ibm.rdm.fronting.server.core.CoreParams, com.google.common.collect.ListMultimap)
	 */
	@Override
	public void processRequests(CoreParams coreParameters,
			ListMultimap<IRequestType, IServiceRequest> requestsByType) {
		
		
	}

	/* (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.core.spi.AbstractOrdinaryService#getServiceName()
	 */
	@Override
	protected String getServiceName() {
		// The simple name of the interface, not of this class, identifies the service.
		return IValidityService.class.getSimpleName();
	}

	/* (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.services.validity.IValidityService#getContentHashEntry(java.lang.String, java.lang.String, com.ibm.rdm.fronting.server.core.CoreParams)
	 */
	@Override
	public ValidityHashCacheEntry getContentHashEntry(String conceptURI, String revisionURI, final CoreParams params) throws ExecutionException {
		// Empty strings are rejected like null, so neither reaches the cache key or storage.
		if (Strings.isNullOrEmpty(conceptURI) || Strings.isNullOrEmpty(revisionURI) )
		{
			throw RRSException.newNotFoundException("Null conceptURI or null revisionURI requested; cannot compute validity");
		}
		// Final copies let the anonymous loader capture the arguments.
		final String conceptURIfinal = conceptURI;
		final String revisionURIfinal = revisionURI;
		
		// On a miss Guava runs the loader once for the key and stores its result; a checked
		// failure in the loader reaches the caller as ExecutionException.
		ValidityHashCacheEntry cacheEntry = hashCache.get(new MultiKey(conceptURI, revisionURI),
				new Callable<ValidityHashCacheEntry>() {
					@Override
					public ValidityHashCacheEntry call() throws Exception {
						StorageParams sp = params.init(new StorageParams());
						sp.setConceptUri(conceptURIfinal);
						sp.setURI(revisionURIfinal);
						// Runs the hash request synchronously; the response carries the MD5 hash
						// and the bound artifact's concept and version as properties.
						IServiceResponse hashResponse = new HashArtifactRequest(sp).execute();
						String md5 = (String) hashResponse.getProperty("md5Hash");
						String boundArtifactConcept = (String) hashResponse.getProperty("boundArtifactConcept");
						String boundArtifactVersion = (String) hashResponse.getProperty("boundArtifactVersion");
								
						return new ValidityHashCacheEntry(md5, boundArtifactConcept, boundArtifactVersion);
					}
				});
		//If we have a bound version, we need to make sure we have the proper scope before our response.
		//This might cause an invalid again because we might have a scope that is "not the latest".
		if(cacheEntry.boundConcept != null && cacheEntry.boundVersion != null)
		{
			// A cached entry with a bound artifact is checked against the version that artifact
			// has now, because a cached hash may describe an older bound version.
			IConfigurationCacheService cacheSvc = ServiceManager.getService(this, IConfigurationCacheService.class);
			CoreParams vParams = params.init(new CoreParams());
			vParams.setConceptUri(cacheEntry.boundConcept);
			
			//Fill in with the appropriate configuration uri, even if that means we get it from VVC for the current context
			if(!Strings.isNullOrEmpty(vParams.getConfigurationUri()) && !Strings.isNullOrEmpty(vParams.getGlobalConfigurationUri()))
			{
				QueryScopeParameters qsParams = vParams.init(new QueryScopeParameters());
				if (!cacheSvc.isConceptInConfiguration(qsParams))
				{
					IVVCService vvcService = (IVVCService) ServiceManager.getService(this, IVVCService.class);
					String thisConfigurationUri = vvcService.getWorkingConfiguration(vParams);
					vParams.setConfigurationUri(thisConfigurationUri);
				}
			}
			// An empty bound version ends the lookup with a not-found exception that includes the
			// parameters.
			String thisBoundVersion = cacheSvc.getVersion(vParams);
			if(Strings.isNullOrEmpty(thisBoundVersion))
				throw RRSException.newNotFoundException("Null version found for boundArtifact of: "+cacheEntry.boundConcept+" with params=\n" + vParams.toString());
			// On a mismatch the entry is dropped and the method calls itself, which reloads
			// through the loader. For cached bound version V1 and current V2, the reload stores
			// whatever the hash request now reports, and the check repeats for the new entry.
			if (!cacheEntry.boundVersion.equals(thisBoundVersion))
			{
				hashCache.invalidate(new MultiKey(conceptURI,revisionURI));
				return getContentHashEntry(conceptURI, revisionURI, params);
			}
		}

		return cacheEntry;
	}

	/**
	 * Converts a given service tier resource url to the next tier versioned url 
	 * according to RRCConstants.Service preferenced host. 
	 * 
	 * @param resourceURL The resource to convert to a versioned resource url
	 * @param boundVersion The optional bound version (can be null)
	 * @return A versioned resource url or given resourceURL
	 */
	public static String resourceToVersionedResourceURL(String resourceURL, String boundVersion) {
		// Only URLs under the front-side URL are converted; others, null and empty, come back
		// unchanged. The query is stripped and the last segment kept; with a bound version,
		// "/core/" and that version's last segment are appended before building the versioned
		// fronting URL.
		if (!Strings.isNullOrEmpty(resourceURL) && resourceURL.startsWith(RRCConstants.Service.getRDMFrontSideURL())) {
			String temp = URIUtil.parse(resourceURL).stripQuery().toLastSegment();
			if(!Strings.isNullOrEmpty(boundVersion) && resourceURL.startsWith(RRCConstants.Service.getRDMFrontSideURL()))
			{
				temp = temp + "/core/" + URIUtil.parse(boundVersion).stripQuery().toLastSegment();
			}
			return RRCConstants.Service.VersionedResources.getFrontingUrl(temp);
		}
		return resourceURL;
	}
	
	/**
	 * Converts a given service tier versioned resource url to the next tier resource url
	 * according to RRCConstants.Service preferred host.
	 * 
	 * @param versionedResourceURL The versioned resource url to convert to a resource url
	 * @return A resource url or given versionedResourceURL
	 */
	public static String versiondResourceToResourceURL(String versionedResourceURL) {
		// Inverse of the method above: after stripping the query it keeps the last segment, cuts
		// it at the first "/core/" if present, and builds the resources fronting URL.
		if (!Strings.isNullOrEmpty(versionedResourceURL) && versionedResourceURL.startsWith(RRCConstants.Service.getRDMFrontSideURL())) {
			String temp = URIUtil.parse(versionedResourceURL).stripQuery().toLastSegment();
			//TODO: Support artifacts w/in artifacts
			int idx = temp.indexOf("/core/");
			if(idx != -1)
			{
			    temp = temp.substring(0,idx);
			}
			return RRCConstants.Service.Resources.getFrontingUrl(temp);
		}
		return versionedResourceURL;
	}

	
	/**
	 * Sets the target parameters from the respective cache entry.
	 */
	private void setTargetParams(ValidityParams params, ValidityHashCacheEntry targetEntry)
	{
		// value is the content hash; the bound concept and version may be null when the artifact
		// has no bound artifact.
		params.setTargetContentHash(targetEntry.value);
		params.setTargetBoundConcept(targetEntry.boundConcept);
		params.setTargetBoundVersion(targetEntry.boundVersion);
	}
	
	
	/**
	 * Sets the source parameters from the respective cache entry.
	 */
	private void setSourceParams(ValidityParams params, ValidityHashCacheEntry sourceEntry)
	{
		// Mirrors setTargetParams for the source side.
		params.setSourceContentHash(sourceEntry.value);
		params.setSourceBoundConcept(sourceEntry.boundConcept);
		params.setSourceBoundVersion(sourceEntry.boundVersion);
	}

}
