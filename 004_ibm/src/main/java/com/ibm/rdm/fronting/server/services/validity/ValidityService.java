/*
 * Answers link-validity requests by turning each one into a sequence of storage and validity
 * sub-requests, after first filling its ValidityParams with the source and target versions and
 * content hashes it needs. Before the per-request sequences are built, createPreRequestSequence
 * queues a permission check when the batch holds updates. It then optionally resolves remote
 * versions and hashes, and finally bulk-resolves missing local versions, writing them straight
 * into each request's params. createRequestSequence then looks up content hashes for those
 * versions through a static bounded cache, which revalidates entries bound to another artifact
 * against that artifact's current revision. Version filling therefore has to happen before any
 * content hash lookup, because a lookup with a null or empty version fails with a not-found error.
 * Static helpers convert between resource, versioned-resource and handle forms of fronting URLs.
 */
package com.ibm.rdm.fronting.server.services.validity;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.ibm.icu.text.MessageFormat;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.RMThrowables;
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
import com.ibm.rdm.fronting.server.core.http.IRestClient;
import com.ibm.rdm.fronting.server.core.jpi.internal.InternalCoreServices;
import com.ibm.rdm.fronting.server.core.jpi.internal.ServiceResponse;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.core.spi.AbstractOrdinaryService;
import com.ibm.rdm.fronting.server.core.spi.BaseServiceRequest;
import com.ibm.rdm.fronting.server.core.spi.Binding;
import com.ibm.rdm.fronting.server.core.spi.OrdinaryExecutionServiceRequest;
import com.ibm.rdm.fronting.server.core.spi.RequestSequence;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.Storage06Params;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.exception.ForbiddenException;
import com.ibm.rdm.fronting.server.exception.GoneException;
import com.ibm.rdm.fronting.server.exception.MethodNotAllowedException;
import com.ibm.rdm.fronting.server.exception.NotImplementedException;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.modules.internal.module.impl.CLMResourceHandler;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.configurations.RepositoryVersion;
import com.ibm.rdm.fronting.server.services.discoveredlinks.util.DiscoveredLinksUtil;
import com.ibm.rdm.fronting.server.services.process.IOperationsService;
import com.ibm.rdm.fronting.server.services.process.OperationsParams;
import com.ibm.rdm.fronting.server.services.trs.TrsCommonHelper;
import com.ibm.rdm.fronting.server.services.uri.IUriToModelItemHandleConverter;
import com.ibm.rdm.fronting.server.services.validity.isrs.HashArtifactRequest;
import com.ibm.rdm.fronting.server.services.validity.isrs.ValidityBulkUpdateRequest;
import com.ibm.rdm.fronting.server.services.validity.isrs.ValidityLinksQueryRequest;
import com.ibm.rdm.fronting.server.services.validity.isrs.ValidityReadConfigRequest;
import com.ibm.rdm.fronting.server.services.validity.isrs.ValidityReadRequest;
import com.ibm.rdm.fronting.server.services.validity.isrs.ValidityRollUpRequest;
import com.ibm.rdm.fronting.server.services.validity.isrs.ValidityUpdateRequest;
import com.ibm.rdm.fronting.server.services.validity.isrs.ValidityWriteConfigRequest;
import com.ibm.rdm.fronting.server.services.vvc.IGlobalConfigurationService;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.rdm.fronting.server.util.RepositoryRoleCheck;
import com.ibm.rdm.service.provider.ILinkableHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.validity.IContentHashProvider;
import com.ibm.team.repository.service.validity.IValidityClientService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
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
 * RRS Validity Service. Manages access to Team Validity Service
 */
public class ValidityService extends AbstractOrdinaryService<ValidityParams> implements
        IValidityService, IRequestProcessor {

    // Cache of the content hashes... this is initialized in the ctor
    private static Cache<MultiKey, ValidityHashCacheEntry> hashCache;
    /**
     * Upper bound for the content hash cache; Guava evicts entries once the cache approaches this
     * many (concept, revision) keys.
     */
    private static final int MAX_HASH_CACHE = 10000;
    protected final Log logger = LogFactory.getLog(getClass());

    /**
     * Registers this instance as a request processor so select and the pre-request hooks are
     * consulted, then builds the hash cache. The cache field is static, so each construction
     * replaces the cache shared by all instances.
     */
    public ValidityService() {
        InternalCoreServices.getInstance().addRequestProcessor(this);

        // recordStats makes the cache accumulate hit, miss and eviction counts, which the
        // registration with RRSConcurrency can report under the given name.
        hashCache = CacheBuilder.newBuilder()
            .maximumSize(MAX_HASH_CACHE)
            .recordStats()
            .build();

        RRSConcurrency.registerLoadingCache(hashCache, "Validity content hash cache");
    }

    /**
     * Claims eight validity action types for this processor's pre-request handling; any other type
     * is not selected.
     */
    @Override
    public boolean select(IRequestType rt) {
        if (rt == ValidityAction.IS_VALID || rt == ValidityAction.READ_CONFIG
                || rt == ValidityAction.UPDATE || rt == ValidityAction.BULK_UPDATE
                || rt == ValidityAction.VALIDITY_INFO || rt == ValidityAction.VALID_SOURCE_VERSIONS
                || rt == ValidityAction.VALID_TARGET_VERSIONS
                || rt == ValidityAction.WRITE_CONFIG) {
            return true;
        }
        return false;
    }

    /**
     * Returning true makes a failure in the pre-request sequence, such as a denied permission
     * check, stop execution of the selected requests.
     */
    @Override
    public boolean shouldPreRequestFailureStopExecution(IServiceExchange exchange) {
        return true;
    }

    /**
     * Builds the per-request sequence by branching on the action type; most branches first copy
     * cached content hashes into the params, then queue one sub-request that reads those params.
     */
    @Override
    protected RequestSequence createRequestSequence(BaseServiceRequest<ValidityParams> isr) {
        if (logger.isDebugEnabled()) {
            String message =
                    MessageFormat.format("ISR Request Type: {0}; ValidityParams toString(): {1}", isr.getRequestType(), isr.getParameters().toString());
            logger.debug(message);
        }

        RequestSequence seq = new RequestSequence();
        ValidityParams params = isr.getParameters();

        try {
            // Validity checks and validity info compare both ends of a link, so both hashes are
            // needed; a hash already present, for example one set by the remote fetch, is kept and
            // not looked up again.
            if (isr.getRequestType() == ValidityAction.IS_VALID
                    || isr.getRequestType() == ValidityAction.VALIDITY_INFO) {
                // resolve the source and target versions
                if (params.getTargetContentHash() == null) {
                    // getContentHashEntry throws not found when the target version is null or
                    // empty, so the version must have been filled by the pre-request sequence
                    // before this runs.
                    setTargetParams(
                            params,
                            getContentHashEntry(params.getTargetConcept(),
                                    params.getTargetVersion(), params));
                }

                if (params.getSourceContentHash() == null) {
                    setSourceParams(
                            params,
                            getContentHashEntry(params.getSourceConcept(),
                                    params.getSourceVersion(), params));
                }
                // The read request sees the params after the hashes and bound concept and version
                // fields have been copied in.
                seq.addSequential(new ValidityReadRequest(params, isr.getRequestType()));
            } else if (isr.getRequestType() == ValidityAction.ROLLUP) {
                // Roll-up runs in two steps: the links query runs first and its validityLinks
                // result is bound into the same params object, which the roll-up request then
                // reads; swapping the two steps would leave the roll-up without links.
                ValidityLinksQueryRequest linksQuery = new ValidityLinksQueryRequest(params);
                seq.addSequential(linksQuery);
                seq.addBinding(new Binding(linksQuery, "validityLinks", params, "validityLinks"));
                seq.addSequential(new ValidityRollUpRequest(params));
            } else if (isr.getRequestType() == ValidityAction.READ_CONFIG) {
                seq.addSequential(new ValidityReadConfigRequest(params));
            } else if (isr.getRequestType() == ValidityAction.VALID_TARGET_VERSIONS) {
                // Asking for valid target versions leaves the target open, so only the source side
                // needs a hash.
                if (params.getSourceContentHash() == null) {
                    setSourceParams(
                            params,
                            getContentHashEntry(params.getSourceConcept(),
                                    params.getSourceVersion(), params));
                }
                seq.addSequential(new ValidityReadRequest(params, isr.getRequestType()));
            } else if (isr.getRequestType() == ValidityAction.VALID_SOURCE_VERSIONS) {
                // Mirror of the case above: the source side is what is asked for, so only the
                // target hash is needed.
                if (params.getTargetContentHash() == null) {
                    setTargetParams(
                            params,
                            getContentHashEntry(params.getTargetConcept(),
                                    params.getTargetVersion(), params));
                }

                seq.addSequential(new ValidityReadRequest(params, isr.getRequestType()));
            } else if (isr.getRequestType() == ValidityAction.UPDATE) {
                // An update records validity for one concrete source and target pair, so both
                // hashes are resolved just as for a validity read.
                if (params.getTargetContentHash() == null) {
                    setTargetParams(
                            params,
                            getContentHashEntry(params.getTargetConcept(),
                                    params.getTargetVersion(), params));
                }
                if (params.getSourceContentHash() == null) {
                    setSourceParams(
                            params,
                            getContentHashEntry(params.getSourceConcept(),
                                    params.getSourceVersion(), params));
                }

                seq.addSequential(new ValidityUpdateRequest(params));
            } else if (isr.getRequestType() == ValidityAction.BULK_UPDATE) {
                // Bulk update reuses the links query and binding used by roll-up, so the bulk
                // update request receives the links through params.
                ValidityLinksQueryRequest linksQuery = new ValidityLinksQueryRequest(params);
                seq.addSequential(linksQuery);
                seq.addBinding(new Binding(linksQuery, "validityLinks", params, "validityLinks"));
                seq.addSequential(new ValidityBulkUpdateRequest(params));
            } else if (isr.getRequestType() == ValidityAction.WRITE_CONFIG) {
                seq.addSequential(new ValidityWriteConfigRequest(params));
            } else {
                // Any type outside the handled branches, including one that passed select, ends
                // here.
                throw new NotImplementedException();
            }
        } catch (ExecutionException e) {
            // The cache loader's checked failures arrive wrapped in ExecutionException and are
            // rethrown through RMThrowables.propagate so callers get an unchecked exception.
            throw RMThrowables.propagate(e);
        }

        return seq;
    }

    @Override
    protected boolean hasRequestSequence(BaseServiceRequest<ValidityParams> isr) {
        return true;
    }

    /**
     * Builds the steps that run before the per-request sequences: a permission check, then version
     * and hash filling, which mutates the params of every request in the batch.
     */
    @Override
    public RequestSequence createPreRequestSequence(CoreParams coreParameters,
            Multimap<IRequestType, IServiceRequest> requestsByType) {
        RequestSequence seq = new RequestSequence();

        // When any update or bulk update is present, a modify check for the set-validity operation
        // in the project area is queued as the first step; in that case the write-config branch
        // below is not evaluated.
        if (requestsByType.get(ValidityAction.UPDATE).size() != 0
                || requestsByType.get(ValidityAction.BULK_UPDATE).size() != 0) {
            OperationsParams params = coreParameters.init(new OperationsParams());
            params.setProcessArea(coreParameters.getProjectContext());
            params.setOperation("com.ibm.rrs.setValidity");
            params.setActions(new String[] { "modify" });
            seq.addSequential(IOperationsService.CHECK.create(params));
        } else if (requestsByType.get(ValidityAction.WRITE_CONFIG).size() != 0) {
            // Repository or project administrators skip the operation check; the bound message
            // names the project context and goes with the role check for the suspect-links area.
            if (!RepositoryRoleCheck.INSTANCE.isJazzAdminOrJazzProjectAdmin(
                    "suspectlinks",
                    NLS.bind(RRSNLS.getNLS(ServerMessages.class).AuditAdminSetLinkValidity,
                            coreParameters.getProjectContext()))) {
                // For non-administrators the same operation check runs right away, not queued, so
                // a denial surfaces before any sequence is returned.
                OperationsParams params = coreParameters.init(new OperationsParams());
                params.setOperation("com.ibm.rrs.setValidity");
                params.setActions(new String[] { "modify" });
                params.setProcessArea(coreParameters.getProjectContext());
                try {
                    IOperationsService.CHECK.create(params).execute();
                } catch (ForbiddenException e) {
                    // A ForbiddenException from the check is replaced by a method-forbidden
                    // RRSException carrying a localized message.
                    throw RRSException
                            .newMethodForbiddenException(RRSNLS.getNLS(ServerMessages.class).RRSException_0);
                }
            }
        }

        // Remote resolution is queued only with a global configuration or when the repository is
        // 06-aware; it comes before the local step, which fills only versions still null, so
        // remote values are not overwritten.
        if (coreParameters.getGlobalConfigurationUri() != null
                || RepositoryVersion.is06Aware()) {
            seq.addSequential(fetchRemoteVersionsAndHashes(requestsByType, coreParameters));
        }
        // Local version filling is always queued, and always last.
        seq.addSequential(fetchUnknownVersions(requestsByType, coreParameters));

        return seq;
    }

    /**
     * Collects the concepts whose version is still unknown and that the service info registry maps
     * to a resource. The asked-for side of the two version queries is skipped, and an
     * IllegalArgumentException from the registry only drops that one side; the set removes
     * duplicates shared by several links.
     */
    private Set<String> getConceptUrlsFromRequestsByType(
            Multimap<IRequestType, IServiceRequest> requestsByType, CoreParams coreParams) {
        Set<String> conceptUrls = new HashSet<String>();
        IServiceInfoRegistry serviceInfoRegistry =
                ServiceManager.getService(this, IServiceInfoRegistry.class);
        for (IServiceRequest request : requestsByType.values()) {
            IRequestType type = request.getRequestType();
            ValidityParams params = request.getParameters();

            try {
                if (params.getTargetVersion() == null
                        && type != ValidityAction.VALID_TARGET_VERSIONS
                        && params.getTargetConcept() != null
                        && serviceInfoRegistry.getResourceMapping(params.getTargetConcept()) != null) {
                    conceptUrls.add(params.getTargetConcept());
                }
            } catch (IllegalArgumentException e) {
                // process next case
            }
            try {
                if (params.getSourceVersion() == null
                        && type != ValidityAction.VALID_SOURCE_VERSIONS
                        && params.getSourceConcept() != null
                        && serviceInfoRegistry.getResourceMapping(params.getSourceConcept()) != null) {
                    conceptUrls.add(params.getSourceConcept());
                }
            } catch (IllegalArgumentException e) {
                // go to next param
            }
        }
        return conceptUrls;
    }

    /**
     * This method bulk loads concepts to get Revisions, which are required for caching and other
     * purposes.
     */
    private IServiceRequest fetchUnknownVersions(
            final Multimap<IRequestType, IServiceRequest> requestsByType,
            final CoreParams coreParams) {
        // Runs when the sequence executes, not when it is created, so it sees the params as left
        // by the remote step; it captures the batch and the core params from the enclosing call.
        class UnknownVersionRequest extends OrdinaryExecutionServiceRequest {
            private static final long serialVersionUID = -8658939405443684307L;

            @Override
            protected IServiceResponse executeServiceRequest() {
                // Concepts are gathered at execution time, after remote resolution, so those
                // already given a version are not requested again.
                Set<String> conceptUrls = getConceptUrlsFromRequestsByType(requestsByType, coreParams);

                Map<String, String> versionMapByConcept = Maps.newHashMap();
                IGlobalConfigurationService service =
                        Activator.getInstance().getService(IGlobalConfigurationService.class);
                try {
                    if (conceptUrls.size() > 0) {
                        List<IServiceRequest> revisionReqs = Lists.newArrayList();
                        for (String concept : conceptUrls) {
                            Storage06Params.IConfigSpec configSpec;
                            // A non-empty global configuration takes precedence; otherwise the
                            // request's local configuration scopes the lookup. The same choice
                            // applies to every concept.
                            if (!Strings.isNullOrEmpty(coreParams
                                    .getGlobalConfigurationUri())) {
                                configSpec =
                                        Storage06Params.makeGlobalConfigSpecForUri(coreParams
                                                .getGlobalConfigurationUri());
                            } else {
                                configSpec =
                                        Storage06Params.makeConfigSpecForUri(coreParams
                                                .getConfigurationUri());
                            }

                            // Each concept becomes a storage check request; the response's URI is
                            // read as the current revision and its server path URI as the concept.
                            Storage06Params storageParams =
                                    Storage06Params
                                            .builder()
                                            .configurationUri(configSpec)
                                            .changesetId(Storage06Params.CHECK_RETRIEVE_CHANGESET)
                                            .changesetDescription(
                                                    Storage06Params.CHECK_RETRIEVE_CHANGESET)
                                            .precondition(coreParams.getPrecondition())
                                            .uri(concept)
                                            .item(Storage06Params.CHECK_RETRIEVE_ITEM)
                                            .build();
                            revisionReqs.add(IStorageService.CHECK.create(storageParams));
                        }
                        // All checks are sent in one bulk call; each exchange is read separately
                        // so one concept's failure does not lose the rest.
                        List<IServiceExchange> revisionExchanges =
                                CoreServices.bulk(coreParams, revisionReqs);
                        for (IServiceExchange thisExchg : revisionExchanges) {
                            try {
                                String concept = thisExchg.getResponse().getServerPathURI();
                                String revisionUrl = thisExchg.getResponse().getURI();
                                versionMapByConcept.put(concept, revisionUrl);
                            } catch (ForbiddenException fe) {
                                if (logger.isDebugEnabled()) {
                                    logger.debug(fe.getLocalizedMessage());
                                }
                            } catch (GoneException e) {
                                if (logger.isDebugEnabled()) {
                                    logger.debug(Throwables.getStackTraceAsString(e));
                                }
                            }

                        }
                    }
                } catch (Exception e) {
                    // Any other failure, including one from the bulk call itself, is rethrown
                    // unchecked and ends the step.
                    throw RMThrowables.propagate(e);
                }

                // Second pass writes the found revisions into the params. A concept missing from
                // the map sets a null version, which makes the later content hash lookup fail with
                // not found.
                for (IServiceRequest request : requestsByType.values()) {
                    IRequestType type = request.getRequestType();
                    ValidityParams params = request.getParameters();

                    // need to modify params before any content hash request is created
                    if (params.getTargetVersion() == null
                            && type != ValidityAction.VALID_TARGET_VERSIONS) {
                        String version = versionMapByConcept.get(params.getTargetConcept());
                        params.setTargetVersion(version);
                    }
                    if (params.getSourceVersion() == null
                            && type != ValidityAction.VALID_SOURCE_VERSIONS) {
                        String version = versionMapByConcept.get(params.getSourceConcept());
                        params.setSourceVersion(version);
                    }
                }

                // The response is empty; the work of this step is the change to the params.
                return new ServiceResponse();
            }

        }
        ;

        return new UnknownVersionRequest();
    }

    /**
     * This method bulk loads remote concepts to get remote versions and remote hashes, which are
     * needed to calculate the validity of links to remote artifacts
     * 
     */
    private IServiceRequest fetchRemoteVersionsAndHashes(
            final Multimap<IRequestType, IServiceRequest> requestsByType,
            final CoreParams coreParams) {
        // Same execution-time pattern as the local step, for link ends served by other
        // applications; it fills version and content hash together so later hash lookups are
        // skipped.
        class UnknownVersionRequest extends OrdinaryExecutionServiceRequest {
            private static final long serialVersionUID = -8658939405443684307L;

            @Override
            protected IServiceResponse executeServiceRequest() {
                Set<String> remoteConceptUrls = new HashSet<String>();

                // Buckets are built first: params needing a remote target, params needing a remote
                // source, and the set of concepts to query for each host.
                IConfig configService = ServiceManager.getService(this, IConfig.class);
                List<ValidityParams> containingRemoteSource = new ArrayList<ValidityParams>();
                List<ValidityParams> containingRemoteTarget = new ArrayList<ValidityParams>();
                //first we need to bucket all of the links that will need remote etags and contentHashes
                Map<String, Set<String>> queryContentHashByHost = new HashMap<String, Set<String>>();
                // The discoverable link types for the request's configuration are computed once
                // and reused for every request in the batch.
                List<String> linkTypesToDiscoverOnlyRM = DiscoveredLinksUtil.getLinkTypesToDiscover(coreParams.getConfigurationUri(), true);
                for (IServiceRequest request : requestsByType.values()) {
                    ValidityParams params = request.getParameters();
                    // Only links of a known remote type, or whose link type or alternate link URI
                    // is discoverable, are considered.
                    if (DefaultValidityProfile.VALID_REMOTE_TYPES.contains(params.getLinkType())
                            || linkTypesToDiscoverOnlyRM.contains(params.getLinkType())
                            || linkTypesToDiscoverOnlyRM.contains(params.getAlterLinkUri())) {

                        // The alternate link URI is preferred; the plain link type is used only
                        // when it is null.
                        String linkTypeUriToUse = params.getAlterLinkUri();
                        if (linkTypeUriToUse == null) {
                            linkTypeUriToUse = params.getLinkType();
                        }

                        // need to modify params before any content hash request is created
                        if (params.getTargetVersion() == null
                                && params.getTargetConcept() != null
                                && !params
                                        .getTargetConcept()
                                        .startsWith(configService.getRDMFrontSideURL() + "/")) {
                            // only concepts of an associated project are bucketed under their remote host
                            if (DiscoveredLinksUtil.isUriForAnAssociatedProject(linkTypeUriToUse, params.getProjectContext(),
                                    params.getTargetConcept(), params.getConfigurationUri(), true)) {

                                String targetConcept = params.getTargetConcept();
                                URIUtil.ParsedURI parsedConcept = URIUtil.parse(targetConcept);
                                // The key is the concept's server plus its context root, so every
                                // concept of one remote application shares one bulk query.
                                String appContext =
                                        parsedConcept.toServer() + parsedConcept.toContextRoot();

                                // all of a given host will be queried together
                                addRemoteHashQuery(queryContentHashByHost, appContext, targetConcept);
                                remoteConceptUrls.add(targetConcept);

                                containingRemoteTarget.add(params);
                            }
                        }
                        // Same test and bucketing for the source end, with the link type chosen
                        // above.
                        if (params.getSourceVersion() == null
                                && params.getSourceConcept() != null
                                && !params
                                        .getSourceConcept()
                                        .startsWith(configService.getRDMFrontSideURL() + "/")) {
                            // only concepts of an associated project are bucketed under their remote host
                            if (DiscoveredLinksUtil.isUriForAnAssociatedProject(linkTypeUriToUse, params.getProjectContext(),
                                    params.getSourceConcept(), params.getConfigurationUri(), true)) {

                                String sourceConcept = params.getSourceConcept();
                                URIUtil.ParsedURI parsedConcept = URIUtil.parse(sourceConcept);
                                String appContext =
                                        parsedConcept.toServer() + parsedConcept.toContextRoot();

                                // all of a given host will be queried together
                                addRemoteHashQuery(queryContentHashByHost, appContext, sourceConcept);
                                remoteConceptUrls.add(sourceConcept);

                                containingRemoteSource.add(params);
                            }
                        }
                    }
                }

                Map<String, IContentHashProvider.HashAndVersions> responseMapByConcept = new HashMap<String, IContentHashProvider.HashAndVersions>();
                // Bulk hash queries run only for a real global configuration. Without one, the map
                // stays empty and every bucketed param takes the ETag route below.
                if (isValidGCForRemoteRequest(coreParams)) {
                    IValidityClientService validityService =
                            ServiceManager.getService(this, IValidityClientService.class);
                    List<IContentHashProvider.HashAndVersions> remoteHashResponses = new ArrayList<IContentHashProvider.HashAndVersions>();

                    for (String thisHost : queryContentHashByHost.keySet()) {
                        // The array is sized to the host's concept set so toArray fills it instead
                        // of allocating a new one.
                        IValidityClientService.QueryContentHash[] contentHashQueryArray =
                                new IValidityClientService.QueryContentHash[queryContentHashByHost
                                        .get(thisHost).size()];
                        try {
                            Set<String> remoteConceptsForHost = queryContentHashByHost.get(thisHost);
                            List<IValidityClientService.QueryContentHash> queryContentHashList = new ArrayList<IValidityClientService.QueryContentHash>();
                            for (String thisConcept : remoteConceptsForHost) {
                                // Each query pairs a concept with the request's global
                                // configuration, so hashes are resolved in that configuration.
                                queryContentHashList.add(new IValidityClientService.QueryContentHash(thisConcept,
                                        coreParams.getGlobalConfigurationUri()));
                            }
                            IContentHashProvider.HashAndVersions[] responses =
                                    validityService.getBulkExternalContentHashAndVersion(
                                            thisHost,
                                            queryContentHashList.toArray(contentHashQueryArray)
                                                    );

                            // A null answer for a host only logs at debug level; those concepts
                            // fall back to the ETag route.
                            if (responses != null) {
                                remoteHashResponses.addAll(Arrays.asList(responses));
                            } else {
                                if (logger.isDebugEnabled()) {
                                    logger.debug("Could not retrieve content hash information from : "
                                            + thisHost);
                                }
                            }
                        } catch (TeamRepositoryException e1) {
                            // ignore... not much to do at this point except log a warning
                            logger.warn("Exception fetching remote versions and hashes.", e1);
                        } catch (Exception e) {
                            // ignore... not much to do at this point except log a warning
                            logger.warn("Exception fetching remote versions and hashes.", e);
                        }
                    }

                    for (IContentHashProvider.HashAndVersions thisContentHash : remoteHashResponses) {
                        if (logger.isDebugEnabled()) {
                            logger.debug(new StringBuilder(
                                    "Got remote hash for:\n \t Concept: ")
                                    .append(thisContentHash.getConceptId()).append("\n\t Hash: ")
                                    .append(thisContentHash).toString());
                        }
                        // Responses are keyed by concept id; if a concept is reported twice, the
                        // later response wins.
                        responseMapByConcept.put(thisContentHash.getConceptId(), thisContentHash);
                    }
                }

                // caches fetched eTags per uri so each remote concept is only fetched once
                Map<String, String> uriToEtagMap = new HashMap<String, String>(containingRemoteTarget.size());
                for (ValidityParams params : containingRemoteTarget) {
                    IContentHashProvider.HashAndVersions thisResponse =
                            responseMapByConcept.get(params.getTargetConcept());
                    // With a bulk answer, the first version id becomes the version and the
                    // reported hash the content hash.
                    if (thisResponse != null && thisResponse.getVersionIds() != null) { // grabs first version
                        params.setTargetVersion(thisResponse.getVersionIds()[0]);
                        params.setTargetContentHash(thisResponse.getContentHash());
                    } else {
                        try {
                            String uriToFetch = params.getTargetConcept();
                            // Without a bulk answer, the remote ETag stands in as both version and
                            // content hash; a null ETag leaves both unset.
                            String fetchedEtag = getEtagFromRemote(uriToFetch, uriToEtagMap, params);
                            if (fetchedEtag != null) {
                                params.setTargetVersion(fetchedEtag);
                                params.setTargetContentHash(fetchedEtag);
                            }
                        } catch (Exception e) {
                            logger.warn("Exception fetching remote versions and hashes, for uri = " + params.getTargetConcept(), e);
                        }
                    }
                }

                // Mirror of the target loop for source ends, sharing the same ETag map.
                for (ValidityParams params : containingRemoteSource) {
                    IContentHashProvider.HashAndVersions thisResponse =
                            responseMapByConcept.get(params.getSourceConcept());
                    if (thisResponse != null && thisResponse.getVersionIds() != null) { // grabs first version
                        params.setSourceVersion(thisResponse.getVersionIds()[0]);
                        params.setSourceContentHash(thisResponse.getContentHash());
                    } else {
                        try {
                            String uriToFetch = params.getSourceConcept();
                            String fetchedEtag = getEtagFromRemote(uriToFetch, uriToEtagMap, params);
                            if (fetchedEtag != null) {
                                params.setSourceVersion(fetchedEtag);
                                params.setSourceContentHash(fetchedEtag);
                            }
                        } catch (Exception e) {
                            logger.warn("Exception fetching remote versions and hashes, for uri = " + params.getSourceConcept(), e);
                        }
                    }
                }
                return new ServiceResponse();
            }
        }
        ;

        return new UnknownVersionRequest();
    }

    /**
     * Returns the ETag of a remote resource, using the map as a per-batch memo. Only non-null
     * ETags are stored, so a URI that gave no ETag is fetched again for the next param that needs
     * it; exceptions from the call propagate to the caller.
     */
    private String getEtagFromRemote(String uriToFetch, Map<String, String> uriToEtagMap, ValidityParams params)
    {
        String fetchedEtag = null;
        if ( uriToEtagMap.containsKey(uriToFetch) )
        {
            fetchedEtag = uriToEtagMap.get(uriToFetch);
        }
        else
        {
            // The request parameters start as a copy of this param's core values, then the local
            // project, component and configuration are cleared so they are not sent to the remote
            // server.
            CLMResourceHandler.OslcLinksRestParams paramsForHead = params.init(new CLMResourceHandler.OslcLinksRestParams());
            // the HEAD request is sent without project context, component and configuration
            paramsForHead.setProjectContext(null);
            paramsForHead.setComponent(null);
            paramsForHead.setConfigurationUri(null);
            // RDF/XML is requested with OSLC version 2.0.
            paramsForHead.setAccept(HttpContentTypes.RdfXml.getMimeType());
            paramsForHead.setOSLCVersion("2.0");
            // if default is set, clear out the global config
            if ( paramsForHead.getGlobalConfigurationUri() != null
                    && paramsForHead.getGlobalConfigurationUri().equals(
                            "http://DEFAULT.GC") )
            {
                paramsForHead.setGlobalConfigurationUri( null );
            }

            IServiceResponse response = null;

            try {
                // HEAD is tried first; only a MethodNotAllowedException triggers the GET retry,
                // and any other exception reaches the caller.
                response = IRestClient.HEAD.create(paramsForHead.setURI(uriToFetch)).execute();
            } catch (MethodNotAllowedException e) {
                // fall back to a GET when HEAD is not allowed
                response = IRestClient.GET.create(paramsForHead.setURI(uriToFetch)).execute();
            }

            // A response without an ETag is logged as a warning and yields null, which the caller
            // treats as nothing fetched.
            if (response != null && response.getEtag() != null) {
                fetchedEtag = response.getEtag();
                uriToEtagMap.put(uriToFetch, fetchedEtag);
            } else {
                logger.warn("Unexpected response fetching remote versions for uri = " + uriToFetch);
            }
        }
        return fetchedEtag;
    }

    /**
     * True only for a non-null global configuration other than the default value, so both no
     * configuration and the default skip the bulk remote hash query.
     */
    private boolean isValidGCForRemoteRequest(CoreParams params) {
        String gc = params.getGlobalConfigurationUri();
        if (gc != null && !gc.equals("http://DEFAULT.GC")) {
            return true;
        }
        return false;
    }

    /**
     * Adds a concept to its host's bucket, creating the set on first use; the set keeps each
     * concept once even when several links name it.
     */
    private void addRemoteHashQuery(Map<String, Set<String>> queryContentHashByHost,
            String appContext, String remoteConceptUrl) {
        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuilder("Adding a remote concept to lookup:\n \t Concept: ")
                    .append(remoteConceptUrl).append("\n\t Host: ").append(appContext).toString());
        }

        if (!queryContentHashByHost.containsKey(appContext)) {
            queryContentHashByHost.put(appContext, new HashSet<String>());
        }
        queryContentHashByHost.get(appContext).add(remoteConceptUrl);
    }

    @Override
    public void processRequests(CoreParams coreParameters,
            ListMultimap<IRequestType, IServiceRequest> requestsByType) {
    }

    /**
     * @see com.ibm.rdm.fronting.server.core.spi.AbstractOrdinaryService#getServiceName()
     */
    @Override
    protected String getServiceName() {
        // Uses the interface's simple name, not this class's name.
        return IValidityService.class.getSimpleName();
    }

    /**
     * Returns a content hash, using the cache to retrieve or measure the content hash for the
     * passed in concept + revision combination
     * 
     * @param conceptURI
     * @param revisionURI
     * @param params
     * @return the cached content hash entry
     * @throws ExecutionException
     */
    public ValidityHashCacheEntry getContentHashEntry(final String conceptURI, final String revisionURI,
            final CoreParams params) throws ExecutionException {
        // Both keys must be non-empty; an unresolved version from the pre-request steps ends up
        // here as a not-found error.
        if (Strings.isNullOrEmpty(conceptURI) ||
                Strings.isNullOrEmpty(revisionURI)) {
            throw RRSException.newNotFoundException("Null conceptURI or null revisionURI requested; cannot compute validity");
        }

        // The cache is keyed by the (concept, revision) pair, and the loader runs only on a miss.
        ValidityHashCacheEntry cacheEntry = hashCache.get(new MultiKey(conceptURI, revisionURI),
                        new Callable<ValidityHashCacheEntry>() {
                            @Override
                            public ValidityHashCacheEntry call() throws Exception {
                                // On a miss, a hash request for the concept and revision supplies
                                // the hash, the bound concept, revision and configuration, and an
                                // optional historic hash lookup info.
                                StorageParams sp = params.init(new StorageParams());
                                sp.setConceptUri(conceptURI);
                                sp.setURI(revisionURI);
                                IServiceResponse hashResponse =
                                        new HashArtifactRequest(sp).execute();
                                String md5 = (String) hashResponse.getProperty("md5Hash");
                                String boundConcept = (String) hashResponse.getProperty("boundArtifactConcept");
                                String boundVersion = (String) hashResponse.getProperty("boundArtifactRevision");
                                String boundConfiguration = (String) hashResponse.getProperty("boundArtifactConfiguration");
                                return new ValidityHashCacheEntry(
                                        md5, boundConcept, boundVersion, boundConfiguration,
                         (Optional<JTSHistoricHashCodeLookupInfo>) hashResponse.getProperty("discoveredJTSHashCodeLookupInfo"));
                            }
                        });

        // we have an entry; if the cache entry is out of date, we need to clear it
        if ((cacheEntry.boundConcept != null && cacheEntry.boundVersion != null && cacheEntry.boundConfiguration != null)) {
            // comparing to current state of the bound concept
            Storage06Params storageParams = Storage06Params
                .builder()
                .configurationUri(
                        Storage06Params.makeConfigSpecForUri(cacheEntry.boundConfiguration))
                .changesetId(Storage06Params.CHECK_RETRIEVE_CHANGESET)
                .changesetDescription(Storage06Params.CHECK_RETRIEVE_CHANGESET)
                .precondition(params.getPrecondition())
                .uri(cacheEntry.boundConcept)
                .item(Storage06Params.CHECK_RETRIEVE_ITEM).build();

            // An entry with all three bound fields is rechecked on every call against the bound
            // concept's current revision in its bound configuration. If the revision changed, for
            // example from r1 to r2, the entry is dropped and the recursive call reloads it.
            // Entries missing any bound field are returned without this check.
            IServiceResponse response =
                    IStorageService.CHECK.create(storageParams).execute();
            String thisBoundVersion = response.getURI();
            if (!cacheEntry.boundVersion.equals(thisBoundVersion)) {
                hashCache.invalidate(new MultiKey(conceptURI, revisionURI));
                // The recursion ends once a freshly loaded entry's bound revision matches the
                // current one, or once the reloaded entry has no binding.
                return getContentHashEntry(conceptURI, revisionURI, params);
            }

        }
        return cacheEntry;
    }

    /**
     * Converts a resource version URL under the fronting URL into a versioned resource URL,
     * bound to the given version when one is passed. Other URLs are returned unchanged.
     *
     * @param resourceVersionURL The versioned resource
     * @param boundVersion (optional) Return a resource that will bind to this version when followed
     * @return Versioned resource URL
     */
    public static String resourceToVersionedResourceURL(String resourceVersionURL,
            String boundVersion) {

        // The trailing slash keeps a URL that only shares the front-side URL as a text prefix from
        // being converted.
        String frontingURL = RRCConstants.Service.getRDMFrontSideURL() + "/";
        // only URLs under the fronting URL are converted
        if ( !Strings.isNullOrEmpty(resourceVersionURL) && resourceVersionURL.startsWith(frontingURL) )
        {
            // The revision URL is first turned into a versioned URI, then extended with a binding
            // when a bound version is given.
            String versionedResourceForBase =
                    TrsCommonHelper.resourceVersionToVersionedUri(resourceVersionURL);
            if ( !Strings.isNullOrEmpty(boundVersion) )
            {
                versionedResourceForBase = TrsCommonHelper.constructExtendedVersionedBindingUri(versionedResourceForBase, boundVersion);
            }

            return versionedResourceForBase;
        }
        else {
            // return what was passed in as-is.
            return resourceVersionURL;
        }
    }

    /**
     * Reverses the conversion for URLs under the front-side URL: cuts at the first state segment,
     * then at the first core segment, so X/state/Y becomes X. It then swaps the
     * versioned-resources fronting URL for the resources fronting URL; replaceAll reads the first
     * argument as a regular expression. Other URLs are returned unchanged.
     */
    public static String versiondResourceToResourceURL( String versionedResourceURL )
    {
        if ( !Strings.isNullOrEmpty(versionedResourceURL) && versionedResourceURL.startsWith(RRCConstants.Service.getRDMFrontSideURL() + "/") )
        {
            String temp = versionedResourceURL;
            int idx = temp.indexOf("/state/");
            if (idx != -1) {
                temp = temp.substring(0, idx);
            }

            idx = temp.indexOf("/core/");
            if (idx != -1) {
                temp = temp.substring(0, idx);
            }
            temp =
                    temp.replaceAll(RRCConstants.Service.VersionedResources.getFrontingUrl(),
                            RRCConstants.Service.Resources.getFrontingUrl());
            return temp;
        }
        return versionedResourceURL;
    }

    /**
     * Converts concept URLs to linkable handles in input order. URLs with no expected handle are
     * dropped, so the result can be shorter than the input.
     */
    @SuppressWarnings("unchecked")
    public static Collection<ILinkableHandle> stringToArtifactHandle(Iterable<String> sourceConcepts) {
        IUriToModelItemHandleConverter uriToHandle = (IUriToModelItemHandleConverter) Activator.getInstance().getService(IUriToModelItemHandleConverter.class);
        List<ILinkableHandle> handles = Lists.newLinkedList();
        for (String concept : sourceConcepts) {
            Optional<ILinkableHandle> maybeHandle = uriToHandle.getExpectedHandleFromFrontingUri(ILinkableHandle.class,  concept, null);
            if (maybeHandle.isPresent()) {
                handles.add(maybeHandle.get());
            }
        }
        return handles;
    }
    
    /**
     * Copies the target's hash, bound concept and bound version into the params. Historic lookup
     * info is set only when present and otherwise left as it was.
     */
    private void setTargetParams(ValidityParams params, ValidityHashCacheEntry targetEntry) {
        params.setTargetContentHash(targetEntry.value);
        params.setTargetBoundConcept(targetEntry.boundConcept);
        params.setTargetBoundVersion(targetEntry.boundVersion);
        if (targetEntry.historicLookupInfo.isPresent()) {
            JTSHistoricHashCodeLookupInfo jtsHistoricHashInfo = targetEntry.historicLookupInfo.get();
            params.setTargetJTSHistoricLookupInfo(jtsHistoricHashInfo);
        }
    }

    /**
     * Mirror of the target copy for the source side.
     */
    private void setSourceParams(ValidityParams params, ValidityHashCacheEntry sourceEntry) {
        params.setSourceContentHash(sourceEntry.value);
        params.setSourceBoundConcept(sourceEntry.boundConcept);
        params.setSourceBoundVersion(sourceEntry.boundVersion);
        if (sourceEntry.historicLookupInfo.isPresent()) {
            JTSHistoricHashCodeLookupInfo jtsHistoricHashInfo = sourceEntry.historicLookupInfo.get();
            params.setSourceJTSHistoricLookupInfo(jtsHistoricHashInfo);
        }
    }
}
