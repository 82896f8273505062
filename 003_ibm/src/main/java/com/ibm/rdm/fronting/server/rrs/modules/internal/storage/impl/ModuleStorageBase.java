/*
 * Stores, reads and queries module-related RM resources through the storage, artifact and query
 * services, turning artifacts into RDF/XML bytes and storage responses back into objects through
 * ModelConverter instances. Writes go from jfsPost and jfsPut down to the Core methods. These
 * build params from the shared execution context and record each response's ETag, and sometimes
 * its last-modified time, in the shared StorageState. Reads first resolve a concept to its version
 * in the current configuration. A split module is kept as two resources, a module artifact and a
 * system resource holding its created/modified/creator/contributor values:
 * jfsPutModuleResourceCore writes both and buildModuleResourceModel merges them on read. init must
 * run first, and request headers added or stripped for a call are undone in finally blocks.
 */
package com.ibm.rdm.fronting.server.rrs.modules.internal.storage.impl;

import com.google.common.base.Charsets;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.RMResource;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModules;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.modules.Binding;
import com.ibm.rdm.fronting.server.common.modules.Module;
import com.ibm.rdm.fronting.server.common.modules.parsing.BindingParser;
import com.ibm.rdm.fronting.server.common.modules.parsing.ModuleParser;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.requirements.Artifact;
import com.ibm.rdm.fronting.server.common.requirements.Attribute;
import com.ibm.rdm.fronting.server.common.util.RDFWriterUtil;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.core.CoreServices;
import com.ibm.rdm.fronting.server.core.DefaultExchangeHTTPSerializer;
import com.ibm.rdm.fronting.server.core.IServiceExchange;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.ServiceExchangeHandler;
import com.ibm.rdm.fronting.server.core.artifacts.ArtifactParams;
import com.ibm.rdm.fronting.server.core.artifacts.IArtifactService;
import com.ibm.rdm.fronting.server.core.artifacts.isrs.storage06.Read06ModuleStructure;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.internal.IInternalExecutionService;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.core.jpi.internal.ServiceResponse;
import com.ibm.rdm.fronting.server.core.query.IQueryService;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.core.storage.ChangeSet;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.exception.BadRequestException;
import com.ibm.rdm.fronting.server.exception.ForbiddenException;
import com.ibm.rdm.fronting.server.exception.GoneException;
import com.ibm.rdm.fronting.server.exception.NotFoundException;
import com.ibm.rdm.fronting.server.exception.NotModifiedException;
import com.ibm.rdm.fronting.server.exception.PreconditionFailedException;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.modules.internal.common.IUriManager;
import com.ibm.rdm.fronting.server.rrs.modules.internal.common.ModuleResourceSummary;
import com.ibm.rdm.fronting.server.rrs.modules.internal.common.impl.UriManager;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.IModuleModelConverter;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.IModuleStorage;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.IModuleStorageBase;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.impl.structure.ModuleStructureSerialiser;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.configurations.RepositoryVersion;
import com.ibm.rdm.fronting.server.services.process.permissions.PermissionsUtil;
import com.ibm.rdm.fronting.server.services.requirements.IAttributeDenormalizerHelper;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.uid.UIDService;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.services.vvc.IMappingService;
import com.ibm.rdm.fronting.server.services.vvc.MappingParameters;
import com.ibm.rdm.fronting.server.services.vvc.deliver.internal.CompareAndDeliverUtils;
import com.ibm.rdm.fronting.server.services.vvc.storage.VVCStorageTransformSettings;
import com.ibm.rdm.fronting.server.util.HttpClientUtil;
import com.ibm.rdm.fronting.server.util.IConfig;

import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

/**
 * Base class for RM Resources that get stored as JFS resources.
 */
public abstract class ModuleStorageBase implements IModuleStorageBase
{
    /**
     * The single static PerfLog logger for this class and its subclasses. The annotation silences
     * the warning that this static field hides a same-named field from a supertype.
     */
    @SuppressWarnings("hiding")
    public final static PerfLog.Logger logger  = PerfLog.getPerfLogger(ModuleStorageBase.class);
    /**
     * The same object as logger under a second name. PerfLog timing calls pass perfLogger while
     * plain log calls use logger, so both write to one destination.
     */
    public final static PerfLog.Logger perfLogger = logger;

    /**
     * Supplies the storage URL that every create is posted to and the fronting URL behind
     * getPlaceHolderUrl.
     */
    protected final static RRCConstants.Service SERVICE = RRCConstants.Service.Resources;
    /**
     * Base URL that resourceToBytes uses when it is given a null url. It is a fixed string, unlike
     * getPlaceHolderUrl, which asks SERVICE.
     */
    protected  final static String PLACE_HOLDER_URL = "https://placeholder";
    
    /**
     * Set by init. Every storage method takes its params from this context, and headers added to
     * its request stay visible to every later service call made with it until they are removed.
     */
    protected InternalHttpExecutionContext context;
    
    protected IServiceInfoRegistry serviceInfoRegistry;
    
    protected IInternalExecutionService internalExecutionService;
    protected IUriManager uriManager;
    /**
     * Passed to ModuleModelConverter by modelToBytes only. buildCoreArtifactModel passes null
     * instead, so core artifacts are converted without it.
     */
    protected IAttributeDenormalizerHelper denormaliser;

    /**
     * When true, the batch jfsPost derives no slug from a resource's URL and generates one
     * instead. Set through setIsCreationWithFixedConcepts.
     */
    protected boolean isCreationWithFixedConceptURIs = false;
    
    /**
     * Must be called before any other method, because every method reads context or storageState.
     * The services are looked up from the Activator on each call, and a fresh UriManager replaces
     * any earlier one.
     */
    protected void init(final InternalHttpExecutionContext context
                      , final StorageState storageState)
    {
        this.context = context;

        this.internalExecutionService = Activator.getInstance().getService(IInternalExecutionService.class);
        this.denormaliser = Activator.getInstance().getService(IAttributeDenormalizerHelper.class);
        this.storageState = storageState;
        this.serviceInfoRegistry = Activator.getInstance().getService(IServiceInfoRegistry.class);
        this.uriManager = new UriManager();
    }    

    /**
     * Receives the ETag, last-modified time, slugs and last identifier of storage calls. Each Core
     * method overwrites the ETag, so a caller must read it right after the call it cares about.
     */
    protected IModuleStorageBase.StorageState storageState;
    
    /**
     * Retrieves the stored resource at location and returns its body decoded as UTF-8, recording
     * the response's ETag in storageState first. With copyResponse the storage response is passed
     * through to the exchange response, and the body is then read back from that response's entity
     * rather than from the service response.
     */
    public String get(final String location, final boolean copyResponse) throws Exception
    {
        // Timing is ended in the finally block, so success and exceptions both close the PerfLog
        // entry.
        PerfLog perfLog = PerfLog.getInstanceForLogger(perfLogger, this, "get", location, true);

        try {
            StorageParams params = this.context.getStorageParams();
            IStorageService storageService = Activator.getInstance().getService(IStorageService.class);
            IServiceResponse sr = storageService.retrieveResource(params.setURI(location));

            storageState.setEtag(sr.getEtag());
    
            if (copyResponse) {
                perfLog.setExtraMsg("copyResponse");
                RRSRestServiceBase.passthru(sr, context.getResponse());
                return new String( StreamUtil.toBytes(
                        StreamUtil.copy(context.getResponse().getEntity().getContent())), Charsets.UTF_8);
            }
            return new String(StreamUtil.toBytes((InputStream)sr.getAdapter(InputStream.class)), Charsets.UTF_8);
        }
        finally {
            perfLog.endTiming();
        }
    }

    /**
     * Post
     * @param storageType Determines how the RM artifact will be wrapped and stored in JFS.
     * @param artifact The artifact to store.
     * @param requestContext Resource context of the request.
     * @param url URL used in VVC mappings; a placeholder is used when null.
     * @param isRecreate If true, the artifact is PUT to its existing concept instead of being POSTed.
     * @param copyResponse If true, response data will be copied to the exchange response.
     * @return The jfs assigned url on the jfs service.
     * @throws Exception
     */
    protected String jfsPost(final ModuleStorageType storageType
                            , final Artifact artifact
                            , final String requestContext
                            , final String url
                            , final boolean isRecreate
                            , final boolean copyResponse ) throws Exception
    {
        URL: {
            String vvcURL = url;
            
            // A null url is replaced by the fronting placeholder before serialising, because the
            // URL is used as the RDF base and must not be null.
            if(vvcURL == null) {
                vvcURL = this.getPlaceHolderUrl();
            }
            
            // Serialised before any header is touched. isRecreate is passed as false, so no
            // existing identifier is added. Values are denormalised, and no assigned identifier is
            // given.
            byte[] bytes = resourceToBytes(storageType, artifact, vvcURL, false, true, null /*assignedIdentifier*/);
            
            String retURL;
            
            // These flags record which headers this call added, so the finally block removes a
            // header only when this call put it there.
            boolean settingReqProCreator = false;
            boolean settingReproContributor = false;
            
            // Only ModuleResource storage gets user headers, taken from context.contextObjects. A
            // recreate sets just the contributor. A new post sets both X-Jazz-Creator and
            // X-Jazz-Contributor to the creator value.
            if (ModuleStorageType.ModuleResource.equals(storageType))
            {
                if (isRecreate)
                {
                    String contributorURI = (String)context.contextObjects.get("ReqProUserContributor");
                    if (null !=contributorURI)
                    {
                        context.getRequest().addHeader("X-Jazz-Contributor", contributorURI);
                        settingReproContributor = true;
                    }  
    
                    
                }
                else
                {
                    String reqProCreator = (String)context.contextObjects.get("ReqProUserCreator");
                    if (null != reqProCreator) 
                    {
                        context.getRequest().addHeader("X-Jazz-Creator", reqProCreator);
                        context.getRequest().addHeader("X-Jazz-Contributor", reqProCreator);
                        settingReqProCreator = true;
                        settingReproContributor = true;
                    }
                                                    
                }
            }
    
    
            
            try
            {
                // A recreate drops any Name header from the request and PUTs to vvcURL through
                // jfsPutCore. It sends no ETag precondition and passes createCsDependency as true.
                if (isRecreate)
                {
                    context.getRequest().removeHeaders("Name");
                    retURL = jfsPutCore(storageType, vvcURL, null, bytes, copyResponse, true);
                }
                else
                { 
                    // A fresh create goes through jfsPostCore, which takes its slug from
                    // storageState or generates one.
                    retURL = jfsPostCore(storageType, vvcURL, bytes, copyResponse);

                }
            }
            finally
            {
                // Removing the headers in finally keeps a creator or contributor for this artifact
                // from reaching later requests made with the same context request, even when the
                // store throws.
                if (settingReqProCreator)
                {
                    context.getRequest().removeHeaders("X-Jazz-Creator");
                }
                if (settingReproContributor)
                {
                    context.getRequest().removeHeaders("X-Jazz-Contributor");
                }
            }
    
            if (logger.isDebugEnabled())
            {
                // Prints "!" before "recreate" when isRecreate is false. A new module post logs
                // "jfsPost !recreate ModuleResource -> location=<url>".
                logger.debugf("jfsPost %srecreate %s -> location=%s",isRecreate?"":"!",storageType,retURL);
            }
    
            return retURL;
        }
    }

    /**
     * Creates every resource in one bulk call and returns one transformed value per resource, in
     * request order. A resource counts as a recreate only if isRecreate is true and
     * isRecreationScenario confirms it, which costs a HEAD per resource. A recreate, or
     * fixed-concept mode, gets no URL-derived slug. Every request is a CREATE against the
     * Resources service.
     */
    protected <T> List<T> jfsPost(final ModuleStorageType storageType
                                    , final List<RMResource> requests
                                    , final String requestContext
                                    , final boolean isRecreate
                                    , final boolean copyResponse
                                    , final Function<IServiceResponse,T> transform) throws Exception
    {
        // These two lists run parallel to requests by position. slugs may hold null entries, which
        // are turned into generated slugs in the second loop.
        List<byte[]> moduleArtifactBytes = new ArrayList<byte[]>();
        List<String> slugs = new ArrayList<String>();

        for(RMResource request : requests) {
            String url = request.getUrl();
            boolean isRecreateLocal = isRecreate && isRecreationScenario(request);

            String slug = null;
            if(!isRecreateLocal && !this.isCreationWithFixedConceptURIs) {
                slug = this.uriManager.uriToSlug(url);
            }

            slugs.add(slug);

            if(url == null) {
                url = this.getPlaceHolderUrl();
            }
            
            // resourceToBytes is given the resource's own URL and falls back to PLACE_HOLDER_URL
            // itself when that URL is null.
            byte[] bytes = resourceToBytes(storageType, request, request.getUrl(), false, true, null);

            if(logger.isDebugEnabled()) {
                logger.debugf("add-post %s %s", storageType, slug);
            }

            moduleArtifactBytes.add(bytes);
        }

        // One StorageParams from the context serves as the template. setConceptUri is applied to
        // it just before the per-request params are derived with as(StorageParams.class).
        StorageParams params = this.context.getStorageParams();
        List<IServiceRequest> postRequests = Lists.newArrayListWithCapacity(moduleArtifactBytes.size());

        for(int i = 0; i < moduleArtifactBytes.size(); i++)
        {
            byte[] bytes = moduleArtifactBytes.get(i);
            String slug = slugs.get(i);
            String url = requests.get(i).getUrl();

            params.setConceptUri(url);
            // A null slug means a recreate or fixed-concept creation, so a generated slug from
            // makeSlug is used as the Name. Resources with a URL-derived slug take the other
            // branch, which also marks skipVVCStorageTransform.
            if(slug == null) {
                slug = ModuleResourceUris.makeSlug(storageType, false);

                StorageParams simpleParms = params.as(StorageParams.class);

                simpleParms
                    .setContentType(HttpContentTypes.RdfXml.getMimeType())
                    .setName(slug)
                    .setStream(StreamUtil.toStream(bytes))
                    .setURI(RRCConstants.Service.Resources.getServiceURI());

                postRequests.add(IStorageService.CREATE.create(simpleParms));
            }
            else {
                // This flag is set only on this request's copy, so other requests in the batch
                // are not affected.
                StorageParams simpleParms = params.as(StorageParams.class);
                simpleParms.setUserData("skipVVCStorageTransform", Boolean.TRUE);

                simpleParms
                    .setContentType(HttpContentTypes.RdfXml.getMimeType())
                    .setName(slug)
                    .setStream(StreamUtil.toStream(bytes))
                    .setURI(RRCConstants.Service.Resources.getServiceURI());

                postRequests.add(IStorageService.CREATE.create(simpleParms));
            }
        }

        // Each exchange is matched back to requests by position through indx, so this loop relies
        // on bulk returning exchanges in the order of postRequests. For example, the third
        // exchange gets requests.get(2).getUrl() as its URI.
        List<IServiceExchange> exes = CoreServices.bulk(params.as(CoreParams.class), postRequests);
        List<T> postResponses = Lists.newArrayList();
        int indx = 0;

        for(IServiceExchange ex : exes) {
            IServiceResponse response = ex.getResponse();
            ServiceResponse srep = (ServiceResponse)response;

            // Overwrites the response URI with the request's URL before transform sees it. A
            // request whose URL was null therefore gives the transform a response with a null URI.
            srep.setURI(requests.get(indx).getUrl());
            T transformedRep = transform.apply(response);
            postResponses.add(transformedRep);

            // Overwritten for every response, so after the loop storageState holds the ETag of the
            // last exchange.
            this.storageState.setEtag(response.getEtag());

            // A stub response with a 500 status line and empty reason takes the service response
            // through passthru. processResponse then records the stub's ETag header and copies its
            // headers and status line to the exchange response.
            if(copyResponse) {
                ProtocolVersion version = new ProtocolVersion("https", 1, 1);
                StatusLine line = new BasicStatusLine(version, 500, "");

                HttpResponse httpResp = new BasicHttpResponse(line);
                RRSRestServiceBase.passthru(response, httpResp);

                processResponse(null, httpResp, copyResponse);
            }

            ++indx;
        }
        
        return postResponses;
    }

    /**
     * Splits requests with Lists.partition and runs the bulk jfsPost once per sublist, keeping
     * overall order. For example, 250 resources with batchSize 100 give sublists of 100, 100 and
     * 50 and three bulk calls. Lists.partition throws IllegalArgumentException when batchSize is
     * not positive. The result is an unmodifiable list, and storageState ends with the ETag of the
     * last response of the last batch.
     */
    protected <T> List<T> jfsBatchedPost(final ModuleStorageType storageType
                                        , final List<RMResource> requests
                                        , final String requestContext
                                        , final boolean isRecreate
                                        , final boolean copyResponse
                                        , final int batchSize
                                        , final Function<IServiceResponse,T> transform) throws Exception {

        final List<List<RMResource>> nextBatch = Lists.partition(requests, batchSize);
        final List<T> responseAccumulator = Lists.newArrayList();

        for(List<RMResource> currentbatch : nextBatch) {
            final List<T> batchResponses =  this.jfsPost(storageType, currentbatch, requestContext, isRecreate, copyResponse, transform);
            responseAccumulator.addAll(batchResponses);
        }

        return Collections.unmodifiableList(responseAccumulator);
    }
    
    /**
     * Returns true only when three things hold: the resource already carries an identity (a
     * Binding's bound identifier, or an Artifact's well-known Identifier attribute), the context
     * has no version for its URL, and a HEAD finds it in storage. A Binding that is also an
     * Artifact is checked for the attribute only when it has no bound identifier.
     */
    public boolean isRecreationScenario(RMResource artifact)
    {
        boolean isCopiedArtifact = false;

        if(artifact instanceof Binding) {
            isCopiedArtifact = ((Binding)artifact).getBoundIdentifier() != null;
        }

        if (!isCopiedArtifact && artifact instanceof Artifact) {
            isCopiedArtifact = ((Artifact)artifact).getAttributeIfExists(Activator.getInstance().getProjectTypeSystem(this.context).getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Identifier).getUrl()) != null;
        }
        if(!isCopiedArtifact) {
            return false;
        }
        
        // A version for this URL in the current configuration rules the case out before any
        // storage call is made.
        String version = context.getVersion(artifact.getUrl());
        if (null != version)
        {
            return false;
        }

        //check if binding has already a resource, i.e. check JFS
        boolean jfsUrl;
        try
        {
          // jfsHead with copyResponse false clears the conditional params and, on success, records
          // the resource's ETag in storageState. Any exception here is logged and treated as "not
          // a recreate".
          jfsUrl = jfsHead(artifact.getUrl(), false);
          if(jfsUrl)
          {
              return true;
          }
          else
          {
              return false;
          }
        }
        catch (Exception e)
        {
            logger.error(e);
            return false;
        }
    }

    

    /**
     * PUT
     * @param storageType Determines how the RM artifact will be wrapped and stored in JFS.
     * @param isRecreate Whether the existing identifier is added when converting the artifact.
     * @param params The artifact to update, its URL, the ETag used as pre-condition and whether to copy the response.
     * @return The jfs assigned url on the jfs service.
     * @throws Exception
     */
    protected String jfsPut(final ModuleStorageType storageType
            , final boolean isRecreate
            , final ModuleStorageUpdateParams<? extends Artifact> params) throws Exception
    {
        // Timing is ended on success with storage type, URL and result, and on failure through the
        // catch, which throws the exception that perf.endTiming returns.
        PerfLog perf = PerfLog.getInstanceForLogger(perfLogger, this, "jfsPut", false);
        try
        {
            // These checks sit inside the try, so a missing argument is logged through
            // perf.endTiming before its NullPointerException propagates.
            Preconditions.checkNotNull(params, "params must not be null");
            Preconditions.checkNotNull(params.artifactToUpdate, "params.artifactToUpdate must not be null");
            Preconditions.checkNotNull(params.url, "params.url must not be null");
    
            // Removes created, modified, creator, contributor and identifier from the caller's
            // artifact in place. It returns the removed identifier, or null if there was none.
            UIDService.UID uidFromArtifact = removeSystemPropertiesFromArtifactAndReturnUid(params.artifactToUpdate); 
            UIDService.UID assignedIdentifier = params.assignedIdentifier;
            // Picks the identifier to serialise. An explicit assignedIdentifier wins. Without one,
            // the artifact's own identifier is used unless this is a creation. For example,
            // assigned null, artifact 42 and not a creation gives 42, while a creation gives null.
            if(assignedIdentifier != null || uidFromArtifact == null /* No identifier in artifact */|| params.isCreation) {
                // Do not use artifactToUpdate.uid
                uidFromArtifact = null;
            }
            else {
                assignedIdentifier = uidFromArtifact;
            }
            
            String retURL;
            
            boolean settingReqProCreator = false;
            boolean settingReproContributor = false;
            // Unlike jfsPost, creator and contributor are set independently here, each only when
            // its context object is present.
            if (ModuleStorageType.ModuleResource.equals(storageType))
            {
                String reqProCreator = (String)context.contextObjects.get("ReqProUserCreator");
                String contributorURI = (String)context.contextObjects.get("ReqProUserContributor");
                if (null != reqProCreator) 
                {
                    context.getRequest().addHeader("X-Jazz-Creator", reqProCreator);
                    settingReqProCreator = true;
                }                                
                if (null !=contributorURI)
                {
                    context.getRequest().addHeader("X-Jazz-Contributor", contributorURI);
                    settingReproContributor = true;
                }  
            }
    
            try {
                // When module splitting is enabled in IConfig, a ModuleResource is stored as an
                // artifact plus a system resource. The artifact must then be a Module, or the cast
                // throws ClassCastException.
                if(ModuleStorageType.ModuleResource.equals(storageType) && ((IConfig)Activator.getInstance().getService(IConfig.class)).getRDMModuleSplitEnabled()) {
                    // Modules should always have this flag set
                    ((Module)(Object)params.artifactToUpdate).setSplitModule(true);
                    // Passes the local assignedIdentifier, so an identifier taken from the
                    // artifact is forwarded here.
                    byte[] bytes = resourceToBytes(storageType, params.artifactToUpdate, params.url, isRecreate, true, assignedIdentifier);
                    retURL = jfsPutModuleResourceCore(bytes, params);
                }
                else {
                    // Otherwise a single resource is written through jfsPutCore, with the caller's
                    // ETag as precondition and the caller's choice of change-set dependency.
                    byte[] bytes = resourceToBytes(storageType, params.artifactToUpdate, params.url, isRecreate, true, assignedIdentifier);
                    retURL = jfsPutCore(storageType, params.url, params.etag, bytes, params.copyResponse, params.createCsDependency);
                }
            }
            finally
            {
                if (settingReqProCreator)
                {
                    context.getRequest().removeHeaders("X-Jazz-Creator");
                }
                if (settingReproContributor)
                {
                    context.getRequest().removeHeaders("X-Jazz-Contributor");
                }
            }
    
            perf.endTiming("(%s, %s)-> %s", storageType, params.url, retURL);
    
            return retURL;
        }
        catch(Exception e)
        {
            // Every catch in this class uses the same pattern: perf.endTiming logs and returns the
            // exception, and that exception is thrown.
            throw perf.endTiming(logger, e,"%s.jfsPut(%s, %s)",this.getClass().getSimpleName(),storageType, params.url);
        }
    }
    
    /**
     * HEAD
     * @param url URL of the resource to be HEADed.
     * @param copyResponse If true, response data will be copied to the exchange response.
     * @return true if the resource exists.
     * @throws Exception
     */
    protected boolean jfsHead(  final String url
                              , final boolean copyResponse) throws Exception
    {
        // A thin wrapper over jfsHeadCore. It returns false both when the resource is missing and
        // when the check fails for any other reason, because jfsHeadCore swallows exceptions.
        if (logger.isDebugEnabled())
        {
            logger.debugf("HEAD from JFS: %s", url);
        }
        
        return jfsHeadCore(url, copyResponse);
    }
    
    @Override
    public Module getModuleStructureStorage( final String moduleStructureUrl
                                           , final String ifmatch
                                           , final boolean copyResponse
                                           , boolean isConcept) 
                                                                throws Exception
    {   
        // The reader depends on RepositoryVersion.is06Aware(). The 06 path reads through
        // Read06ModuleStructure and the other through the storage service. Both strip If-Match
        // when not copying the response and deserialise with ModuleStructureSerialiser.
        if(RepositoryVersion.is06Aware()) {
            return get06ModuleStructure(moduleStructureUrl, ifmatch, copyResponse, isConcept);
        }
        else {
            return jfsGetModuleStructure(moduleStructureUrl, ifmatch, copyResponse, isConcept);
        }
    }

    /**
     * ifmatch is not sent with this read. It is only recorded as the ETag when a
     * NotModifiedException arrives, and isConcept only affects the error text.
     */
    private Module get06ModuleStructure(String moduleStructureUrl, String ifmatch, boolean copyResponse, boolean isConcept) throws Exception {
        PerfLog perf = PerfLog.getInstanceForLogger(perfLogger, this, "get06ModuleStructure", moduleStructureUrl, false);

        String etag = ifmatch;
        // When copyResponse is false, the If-Match headers are taken off the shared request for
        // the duration of the read and put back in finally.
        StripConditionalHeaders stripper = new StripConditionalHeaders(context, !copyResponse);

        try {
            // The artifact params start from the context's RestParams, and only the URI is
            // replaced by the structure URL.
            ArtifactParams aparams = (ArtifactParams)context.getRestParams().init(new ArtifactParams());
            aparams.setURI(moduleStructureUrl);
            IServiceResponse sr = new Read06ModuleStructure(aparams).execute();
            InputStream is = null;

            if(copyResponse) {
                RRSRestServiceBase.passthru(sr, context.getResponse());
                is = StreamUtil.copy(context.getResponse().getEntity().getContent());
            }
            else {
                is = (InputStream)sr.getAdapter(InputStream.class);
            }
            return new ModuleStructureSerialiser().deserialise(sr, is);
        }
        catch(NotModifiedException nm) {
            storageState.setEtag(etag);
            perf.endTiming("not modified");
            throw nm;
        }
        catch(Exception e) {
            // Builds diagnostic text such as "Context:[Slug=<s>; Configuration=<c>; ]". If
            // building it fails, the failure's message is appended instead, so the original
            // exception is still the one thrown.
            String errMsg="Context:[";
            try
            {
                // Add context to the message, to assist in diagnosing anomalies in the update
                String msrSlug = ModuleResourceUris.getSlug(moduleStructureUrl);
                errMsg+="Slug=<"+msrSlug+">; ";
                if (isConcept && !ModuleResourceUris.isModuleStructureConceptSlug(msrSlug))
                    errMsg+="Slug doesn't look like a structure concept; ";
                errMsg+= "Configuration=<"+context.getConfiguration()+">; ";
            }
            catch(Exception ee)
            {
                errMsg+="Error finding MSR version from MSR-conccept: "+PerfLog.getExceptionMsg(ee);
            }
            errMsg +="]";
    
            // The label says jfsGetModuleStructure and repeats moduleStructureUrl on both sides of
            // the arrow, because this path resolves no separate version URL.
            throw perf.endTiming(logger, e, "%s.jfsGetModuleStructure(%s->%s) %s",this.getClass().getSimpleName(),moduleStructureUrl, moduleStructureUrl, errMsg);
        }
        finally {
            stripper.restoreHeaders();
            perf.endTiming(moduleStructureUrl);
        }
    }

    /**
     * Reads a module structure from storage. A concept is first resolved to its version through
     * getVersion(String), which returns the concept itself when nothing resolves. A non-concept
     * URL is used as given.
     */
    private Module jfsGetModuleStructure( String moduleStructureUrl
                                        , String ifmatch
                                        , boolean copyResponse
                                        , boolean isConcept) throws Exception {

        PerfLog perf = PerfLog.getInstanceForLogger(perfLogger, this, "jfsGetModuleStructure", moduleStructureUrl, false);
        String moduleStructureVersionUrl = null;
        String etag = ifmatch;
        StripConditionalHeaders stripper = new StripConditionalHeaders(context, !copyResponse);
        try
        {
            if(isConcept)
                moduleStructureVersionUrl = getVersion(moduleStructureUrl);
            else
                moduleStructureVersionUrl=moduleStructureUrl;

            StorageParams params = context.getStorageParams();        
            // ifmatch becomes If-None-Match on the retrieve. For example, ifmatch "abc" is sent as
            // If-None-Match "abc", and if the service answers with NotModifiedException,
            // storageState's ETag is set back to "abc".
            if (null != etag)
            {
                params.setIfDoesNotMatch(etag);
            }        
            IServiceResponse sr = ((IStorageService)Activator.getInstance().getService(IStorageService.class)).retrieveResource(params.setURI(moduleStructureVersionUrl));
            storageState.setEtag(sr.getEtag());
            InputStream is = null;
            
            if (copyResponse)
            {
                RRSRestServiceBase.passthru(sr, context.getResponse());
                is = StreamUtil.copy(
                        context.getResponse().getEntity().getContent());
            }
            else
            {
                is = (InputStream)sr.getAdapter(InputStream.class);
    
            }

            return new ModuleStructureSerialiser().deserialise(sr, is);
        }
        catch(NotModifiedException nm)
        {
            storageState.setEtag(etag);
            perf.endTiming("not modified");
            throw nm;
        }
        catch(Exception e)
        {
            String errMsg="Context:[";
            try
            {
                // Add context to the message, to assist in diagnosing anomalies in the update
                String msrSlug = ModuleResourceUris.getSlug(moduleStructureUrl);
                errMsg+="Slug=<"+msrSlug+">; ";
                if (isConcept && !ModuleResourceUris.isModuleStructureConceptSlug(msrSlug))
                    errMsg+="Slug doesn't look like a structure concept; ";
                errMsg+= "Configuration=<"+context.getConfiguration()+">; ";
            }
            catch(Exception ee)
            {
                errMsg+="Error finding MSR version from MSR-conccept: "+PerfLog.getExceptionMsg(ee);
            }
            errMsg +="]";

            throw perf.endTiming(logger, e, "%s.jfsGetModuleStructure(%s->%s) %s",this.getClass().getSimpleName(),moduleStructureUrl, moduleStructureVersionUrl, errMsg);
        }
        finally
        {
            stripper.restoreHeaders();
            // Only concept reads pass the resolved version URL to the timing log.
            perf.endTiming(isConcept?moduleStructureVersionUrl:null);
        }


    }

    // Looks up the version of the concept in the params' configuration
    private String getVersion(CoreParams params, PerfLog perf)
    {
        IConfigurationCacheService cacheService = (IConfigurationCacheService) Activator.getInstance().getService(IConfigurationCacheService.class);    
        String uri = cacheService.getVersion(params);
        if (null != perf && perf.isEnabled()) {
            perf.log("getVersion_Params(%s, %s) -> %s",params.getConfigurationUri(), params.getConceptUri(), uri);
        }
        return uri;
    }
    
    /**
     * Resolves a concept in three steps. A request that already addresses a VVC version returns
     * the URL unchanged. Otherwise the context's cached version for the configuration is used.
     * Failing that, the concept itself is returned. A BadRequestException becomes a new
     * bad-request exception naming the configuration and concept.
     */
    private String getVersion(String conceptUri) {
        RestParams params = this.context.getRestParams();

        if(params != null && params.getIsVvcVersion()) {
            logger.debugf("ModuleStorageBase.getVersion_Context(isVvcVersion, %s) -> %s", conceptUri, conceptUri);
            return conceptUri;
        }

        String configUri = context.getConfiguration();
        try {
            String version = InternalHttpExecutionContext.getVersion(configUri, conceptUri);

            if(version != null) {
                return version;
            }

            MappingParameters mapParam = new MappingParameters();

            mapParam.setMappingChangeSet(params.getMappingChangeSet());
            mapParam.setConceptUri(conceptUri);

            // Both branches return the concept; only the log level differs, debug when the mapping
            // change set holds the concept and warning otherwise.
            if(((IMappingService)Activator.getInstance().getService(IMappingService.class)).isConceptInChangeSet(mapParam)) {
                logger.debugf("ModuleStorageBase.getVersion_Context(%s, %s) [No version: Bad concept or concept not in configuration] -> %s", configUri, conceptUri, conceptUri);
            }
            else {
                logger.warnf("ModuleStorageBase.getVersion_Context(%s, %s) [No version: Bad concept or concept not in configuration] -> %s", configUri, conceptUri, conceptUri);
            }
            return conceptUri;
        }
        catch(BadRequestException bre) {
            throw RRSException.newBadRequestException(String.format("getVersion_Context(%s, %s) %s", configUri, conceptUri, bre.getMessage()));
        }
    }

    /**
     * GET
     * @param moduleStorageType Determines how the RM artifact is wrapped and stored in JFS.
     * @param concept Concept URL of the resource to GET.
     * @param modelConverter Used to extract the RM module data from the RDF graph.
     * @param copyResponse If true, response data will be copied to the exchange response.
     * @return The RM module requested.
     * @throws Exception
     */
    public <T> T jfsGet(final ModuleStorageType moduleStorageType
                        , final String concept
                        , final ModelConverter<T> modelConverter
                        , final boolean copyResponse
    ) throws Exception {

        // Structure resources are delegated to getModuleStructureStorage as a concept with no
        // ifmatch, so they skip this method's version lookup and timing.
        if(moduleStorageType == ModuleStorageType.ModuleStructureResource) {
            return (T)getModuleStructureStorage(concept, null, copyResponse, true);
        }

        PerfLog perf = PerfLog.getInstanceForLogger(perfLogger, this, "jfsGet");
        // Resolved with the full concept string, including any query string, before the stripper
        // is created.
        String version = getVersion(concept);

        // With copyResponse false, the If-Match headers are off the request for the whole read and
        // conversion, and they are restored in finally.
        StripConditionalHeaders stripper = new StripConditionalHeaders(context, !copyResponse);

        try {
            String requestURL = concept.split("\\?")[0];

            IServiceResponse sr = jfsGetCore(version, copyResponse);

            Model model;
            Header[] headers;

            // A structure-cache payload is deserialised as a Module whatever moduleStorageType
            // says. Other ModuleResource responses are merged with their system resource, and
            // everything else is read directly as a Jena Model.
            if(HttpContentTypes.ModuleStructureCache.matches(sr.getContentType())) {
                ModuleStructureSerialiser mss = new ModuleStructureSerialiser();

                Module m = mss.deserialise(sr);
                // When the request addresses a version directly, the module subject becomes the
                // resolved version. getVersion returned that as the concept string, query string
                // included.
                requestURL = context.getRestParams().getIsVvcVersion() ? version : requestURL;

                m.setUrl(requestURL);
                model = m.getModel();
                // we need to add rrm:module to the structure
                Resource r = model.getResource(requestURL);
                // Adds an rrm:module triple whose subject and object are both requestURL.
                r.addProperty(RRMModules.module, model.createResource(requestURL));
                headers = getHeaders(sr);
            }
            else if(moduleStorageType == ModuleStorageType.ModuleResource) {
                Pair<Model, Header[]> moduleAndHeaders = buildModuleResourceModel(requestURL, sr, perf);

                model = moduleAndHeaders.getLeft();
                headers = moduleAndHeaders.getRight();
            }
            else {
                model = (Model)sr.getAdapter(Model.class);
                headers = getHeaders(sr);
            }

            return modelConverter.convert(requestURL, model, headers, context);
        }
        catch(ForbiddenException fbe) {
            // The message logged is taken from two cause levels down when that exists. Otherwise a
            // generic access message is used.
            if(fbe.getCause() != null  && fbe.getCause().getCause() != null) {
                logger.warn(fbe.getCause().getCause().getMessage());
            }
            else {
                logger.warn("The current user does not have access to the project area.");
            }
            throw perf.endTiming(logger, fbe);
        }
        catch(NotFoundException nfe) {
            logger.warn("Requested resource does not exist");
            throw perf.endTiming(logger, nfe);
        }
        catch(GoneException ge) {
            logger.warn("Requested resource has been deleted or does not exist in the specified configuration");
            throw perf.endTiming(logger, ge);
        }
        catch(Exception e) {
            // Other failures are wrapped with the storage type and a printable form of the concept
            // from CompareAndDeliverUtils.
            throw perf.endTiming(logger, e,"jfsGet(%s, %s)", moduleStorageType, CompareAndDeliverUtils.toString(concept));
        }
        finally {
            stripper.restoreHeaders();
            if(perf.isEnabled()) {
                perf.endTiming("%s %s", moduleStorageType, CompareAndDeliverUtils.toString(concept));
            }
        }
    }

    /**
     * Turns a service response's headers into an array. A stub 200 response only carries the
     * headers copied by passthruHeaders, and the exchange response is left untouched.
     */
    private Header[] getHeaders(IServiceResponse sr) {
        ProtocolVersion version = new ProtocolVersion("HTTP", 1, 1);
        HttpResponse stubResponse = new BasicHttpResponse(new BasicStatusLine(version, 200, "OK"));
        DefaultExchangeHTTPSerializer.INSTANCE.passthruHeaders(sr, stubResponse);
        return stubResponse.getAllHeaders();
    }

    /** Remove conditional headers, and save/restore them later. */
    static class StripConditionalHeaders {

        private final HttpRequest request;
        private final Map<String, Header[]> removed;

        public StripConditionalHeaders(InternalHttpExecutionContext context, boolean doStrip) {
            this(context.getRequest(), doStrip);
        }

        public StripConditionalHeaders(HttpRequest r, boolean doStrip) {
            this.request = r;
            // removed stays null when stripping is off or no If-Match is present, which makes
            // restoreHeaders a no-op.
            if(doStrip && this.request.containsHeader("If-Match")) {
                this.removed = new HashMap<String, Header[]>();
                Header[] ifMatchHeaders = this.request.getHeaders("If-Match");
                this.removed.put("If-Match", ifMatchHeaders);
                this.request.removeHeaders("If-Match");
            }
            else {
                this.removed = null;
            }
        }

        public void restoreHeaders() {
            if (this.removed != null) {
                for (String name : this.removed.keySet()) {
                    Header[] removedHeaders = this.removed.get(name);
                    for (Header header : removedHeaders) {
                        this.request.addHeader(header);
                    }
                }
            }
        }
    }

    protected QueryResults jfsQuery(final String serviceUrl
                                    , final boolean copyResponse
    ) throws Exception
    {
        // Same as the three-argument form with no If-Modified-Since value.
        return jfsQuery(serviceUrl, null, copyResponse);
    }
    
    /**
     * QUERY
     * @param serviceUrl The query to run.
     * @param ifModifiedsinceXSD Optionally passed to JFS so that it can apply If-Modified-Since semantics.
     * @param copyResponse If true, response data will be copied to the exchange response.
     * @return The query results.
     * @throws Exception
     */
    public QueryResults jfsQuery(final String serviceUrl
                                , final String ifModifiedsinceXSD
                                , final boolean copyResponse
    ) throws Exception
    {
        PerfLog perf = PerfLog.getInstanceForLogger(perfLogger, this, "jfsQuery");
        if(perf.isEnabled()) {
            // Newlines in the query text are replaced with spaces so the timing context prints on
            // one line, for example "SELECT ?s\nWHERE" becomes "SELECT ?s WHERE".
            perf.setUriOrDetailedContext("(\""+serviceUrl.replace("\n", " ")+"\", "+ifModifiedsinceXSD+")");
            perf.startTiming();
        }

        String location = null;
        HttpResponse httpResponse = null;
        try
        {
            // A request URI containing "forcetimeout=true" adds X-RM-Query-Timeout-Enable: force
            // to the shared request. The header is not removed afterwards, so later calls on this
            // request carry it too.
            if(context.getRequest().getRequestLine().getUri().contains("forcetimeout=true")) {
                context.getRequest().addHeader("X-RM-Query-Timeout-Enable","force");
            }
            return jfsQueryCore(serviceUrl, ifModifiedsinceXSD);
        }
        finally {
            processResponse(location, httpResponse, copyResponse);
            perf.endTiming();
        }
    }

    /**
     * Checks that a resource exists. Without passthru, both conditional params are cleared so the
     * check is unconditional. The configuration's version is checked when there is one, and
     * otherwise the given URL. With neither, false is returned without a service call. A
     * NotFoundException, or any other exception after its timing is logged, gives false.
     */
    protected boolean jfsHeadCore(final String url
                                , final boolean passthruMetaData) throws Exception
    {
        PerfLog perf = PerfLog.getInstanceForLogger(perfLogger, this, "jfsHeadCore", url, false);
        StorageParams params = this.context.getStorageParams();
        if(!passthruMetaData) {
            params.setIfDoesNotMatch(null);
            params.setIfMatches(null);
        }

        String version = context.getVersion(url);
        String requestUrl = version !=null? version : url;
        if (requestUrl == null) {
            perf.endTiming(false);
            return false;
        }

        try
        {
            IServiceResponse sr = ((IStorageService)Activator.getInstance().getService(IStorageService.class)).checkForResource(params.setURI(requestUrl));
            // The ETag is recorded only on success. A missing resource leaves the previous value
            // in storageState.
            storageState.setEtag(sr.getEtag());
            
            if (passthruMetaData)
            {
                RRSRestServiceBase.passthru(sr, context.getResponse());
            }
            perf.endTiming(true);
            return true;
        }
        catch (NotFoundException nfe)
        {
            perf.endTiming();
        }
        catch (Exception e)
        {
            //log and ignore
            
            perf.endTiming(e);
        }
        return false;
    }
    
    /**
     * Retrieves exactly the given URL; callers resolve versions first. The body is left unread, so
     * the caller chooses the adapter, Model or InputStream. passthru runs before the ETag is
     * recorded.
     */
    protected IServiceResponse jfsGetCore(final String jfsUrl, final boolean copyResponse) throws Exception
    {
        StorageParams params = this.context.getStorageParams();
        IServiceResponse sr = ((IStorageService)Activator.getInstance().getService(IStorageService.class)).retrieveResource(params.setURI(jfsUrl));

        if (copyResponse)
        {
            RRSRestServiceBase.passthru(sr, context.getResponse());
        }
        
        storageState.setEtag(sr.getEtag());
        
        return sr;
    }
    
    /**
     * Starts from the context's StorageParams. A structure resource gets the
     * module-structure-cache MIME type and anything else gets RDF/XML. The active change set and a
     * stream over bytes are added.
     */
    private StorageParams makeParams(final ModuleStorageType jfsStorageType, final byte[] bytes)
    {
        StorageParams params = this.context.getStorageParams();

        // TODO: factory method
        if(jfsStorageType == ModuleStorageType.ModuleStructureResource) {
            params.setContentType(HttpContentTypes.ModuleStructureCache.getMimeType());
        }
        else {
            params.setContentType(HttpContentTypes.RdfXml.getMimeType());
        }
        params.setChangeSet(this.getChangeSet());
        params.setStream(StreamUtil.toStream(bytes));
        return params;

    }

    /**
     * Creates a new storage resource, named by the slug set through setSlug or a generated one.
     */
    public String jfsPostCore(final ModuleStorageType jfsStorageType
                                , final String url
                                , final byte[] bytes
                                , final boolean passthruMetaData) throws Exception {

        PerfLog perf = PerfLog.getInstanceForLogger(perfLogger, this, "jfsPostCore");

        List<String> slugs = storageState.getSlugs();
        String slug = (slugs == null || slugs.isEmpty()) ? null : slugs.get(0);
        if (slugs != null && storageState_slugCount == 0) {
            perf.logError(perfLogger, "jfsPostCore(%s, %s) reuse of slug %s", jfsStorageType, url, slug);
        }
        storageState_slugCount = 0;

        StorageParams params = makeParams(jfsStorageType, bytes);
 
        // Without a stored slug, one is generated by makeSlug with its second argument true.
        if (null == slug)
        {
            slug = ModuleResourceUris.makeSlug(jfsStorageType, true);
        }

        // Don't set slug on fixed creation concept
        if((slug != null) && !params.getIsCreationWithFixedConcept()){
            params.setName(slug);
        }
        if (perf.isEnabled()) {
            perf.setUriOrDetailedContext("("+jfsStorageType+","+passthruMetaData+", "+slug+")");
            perf.startTiming();
        }
        try {

            // Always posts to SERVICE's storage URL. It records the ETag and last-modified time,
            // and returns the server path URI rather than the response URI it logs.
            String uri = SERVICE.getStorageUrl();
            IServiceResponse sr = ((IStorageService)Activator.getInstance().getService(IStorageService.class)).createResource(params.setURI(uri));
    
            if (passthruMetaData)
            {
                RRSRestServiceBase.passthru(sr, context.getResponse());
            }
            storageState.setEtag(sr.getEtag());

            storageState.setLastModified(sr.getLastModifiedTime());
    
            perf.endTiming(sr.getURI());
            return sr.getServerPathURI();
        }
        catch (Exception e) {
            throw perf.endTiming(logger, e);
        }
    }

    public String jfsPutCore(final ModuleStorageType jfsStorageType
                                , final String url
                                , final String etag
                                , final byte[] bytes
                                , final boolean passthruMetaData
                                , final boolean createCsDependency) throws Exception
    {
        PerfLog perf = PerfLog.getInstanceForLogger(perfLogger, this, "jfsPutCore", false); 
        // This check only logs, and only when timing is enabled. A structure PUT to a non-concept
        // URL still proceeds.
        if(perf.isEnabled() &&
                jfsStorageType == ModuleStorageType.ModuleStructureResource &&
                !ModuleResourceUris.isModuleStructureConcept(url) )
        {
            perf.logError(perfLogger,"jfsPutCore(ModuleStructureResource, %s) url is not a structure concept %s", url, CompareAndDeliverUtils.toString(url));
        }

        StorageParams params = makeParams(jfsStorageType, bytes);
        // The concept URI and the caller's ETag as If-Match are set before branching, so both the
        // CREATE and the UPDATE carry them.
        params.setConceptUri(url);
        params.setIfMatches(etag);

        boolean createNew = false;
        
        try {
            // When the params call for a new version, a CREATE is posted to the storage URL with a
            // generated name. Without a change-set dependency, the mapping context's concept is
            // ignored. Otherwise the version current in this configuration, or the URL itself, is
            // updated in place.
            createNew = params.shouldCreateNewVersion();

            IServiceResponse sr;
            if (createNew) {
                String uri = SERVICE.getStorageUrl();
                ModuleResourceUris.setName(params, jfsStorageType, false);
                
                if (!createCsDependency) // we don't want to create a CS dependency
                {
                    params.setIgnoreConceptFromMappingContext(true);
                }
                sr = IStorageService.CREATE.execute(params.setURI(uri));
            }
            else {
                // Update the current version of the concept in this configuration, if there is one
                String curVersion = getVersion(params, perf);

                params.setURI(curVersion != null ? curVersion : url);
    
                sr = IStorageService.UPDATE.execute(params);
            }

            // With passthru, Location is set to the concept URI and the status line is forced to
            // 200 OK, even when a new version was created.
            if (passthruMetaData)
            {
                RRSRestServiceBase.passthru(sr, context.getResponse());
                context.getResponse().setHeader("Location", params.getConceptUri());
                StatusLine statusLine = new BasicStatusLine(new ProtocolVersion("https", 1, 1), 200, "OK");
                context.getResponse().setStatusLine(statusLine);
            }
            
            storageState.setEtag(sr.getEtag());
            storageState.setLastModified(sr.getLastModifiedTime());            
            if (perf.isEnabled()) {
                perf.endTiming("(%s, %s, %s) -> %s uri=%s etag=%s",jfsStorageType,url,etag,createNew?"CREATE":"UPDATE",sr.getURI(),sr.getEtag());
            }
            return sr.getServerPathURI();
        }
        catch(PreconditionFailedException pfe) {
            // A precondition failure is logged and rethrown unchanged; other exceptions go through
            // the usual endTiming wrapping.
            perf.endTimingOnError(logger, "jfsPutCore(%s, %s) failed %s", jfsStorageType, url, PerfLog.getExceptionMsg(pfe));
            throw pfe;
        }
        catch (Exception e)
        {
            throw perf.endTiming(logger, e, "jfsPutCore(%s, %s) failed", jfsStorageType, url);            
        }
    }
    
    /**
     * Builds, but does not execute, an ArtifactService CREATE for one artifact. The order user
     * data is the artifact's position in its batch, which the bulk handler uses to place the
     * result. The concept URI is cleared so the artifact is created as a new concept. Checked
     * exceptions leave as unchecked through Throwables.propagate.
     */
    private IServiceRequest createCoreArtifactRequest(final Artifact moduleArtifact, final String resourceContext, final String targetAssetFolder, int order) {
        final String artUrl = moduleArtifact.getUrl();
        final PerfLog perf = PerfLog.getInstanceForLogger(perfLogger, this, "createCoreArtifactRequest", artUrl, false);

        try {
            final Model model = buildCoreArtifactModel(moduleArtifact, resourceContext);
            ArtifactParams params = context.getParams().as(ArtifactParams.class);

            params.setModel(model);
            if(moduleArtifact instanceof Binding) {
                params.setModuleBindingUrl(artUrl);
            }
            // In the batch path the process area was set just before this, from
            // deriveProcessAreaForNewArtifacts, and it is passed on only when non-null.
            if (moduleArtifact.getProcessArea() != null)
                params.internalSetParameter("processarea", moduleArtifact.getProcessArea());
            params.setExplicitWrapperCreationAllowed(true);

            params.setContentType(HttpContentTypes.RdfXml.getMimeType());
            params.setFolderURI(targetAssetFolder);
            params.setPlaceholder(moduleArtifact.getUrl() == null ? "https://root" : moduleArtifact.getUrl());
            params.setArtifactFormatValidationEnabled(true);

            params.setUserData("order", Integer.valueOf(order));
            params.setConceptUri(null);
            ModuleResourceUris.setName(params, ModuleStorageType.CoreArtifactResource, true);

            final IServiceRequest bulkRequest = IArtifactService.CREATE.create(params);

            perf.setExtraMsg(resourceContext);
            perf.endTiming();

            return bulkRequest;
        }
        catch (Exception e){
            perf.endTiming(e);
            throw Throwables.propagate(e);
        }
    }

    /**
     * Creates core artifacts in batches of the configured size and returns one summary per input,
     * in input order, as a fixed-size list over the array. An empty input returns a new empty list
     * without reading the configuration. The process area is derived once for all batches.
     */
    public List<IModuleStorage.CreatedArtifactSummary> createCoreArtifacts(final List<? extends Artifact> moduleArtifacts, final String resourceContext, final String targetAssetFolder) throws Exception {

        if(moduleArtifacts.size() == 0) {
            return Lists.newArrayList();
        }

        final PerfLog perf = PerfLog.getInstanceForLogger(perfLogger, this, "createCoreArtifacts", resourceContext, false);
        perf.setExtraMsg(moduleArtifacts.size());
        perf.setShowMemoryUsage(true);
        String processArea = deriveProcessAreaForNewArtifacts(resourceContext, targetAssetFolder);

        IConfig cfg = (IConfig)Activator.getInstance().getService(IConfig.class);

        int batchSize = cfg.getRDMModuleBindingStorageBatchSize();

        List<? extends List<? extends Artifact>> nextBatch = Lists.partition(moduleArtifacts, batchSize);
        IModuleStorage.CreatedArtifactSummary[] summaries = new IModuleStorage.CreatedArtifactSummary[moduleArtifacts.size()];
        int summariesIndexOffset = 0;

        for(List<? extends Artifact> next : nextBatch) {
            IModuleStorage.CreatedArtifactSummary[] batchSummaries = createCoreArtifactsBatch(next, resourceContext, targetAssetFolder, processArea);
            System.arraycopy(batchSummaries, 0, summaries, summariesIndexOffset, batchSummaries.length);

            // Each offset steps by batchSize, which matches because every partition except the
            // last is full. For example, 250 artifacts in batches of 100 are copied to offsets 0,
            // 100 and 200, and the last batch fills slots 200 to 249.
            summariesIndexOffset += batchSize;
        }

        perf.endTiming();

        return Arrays.asList(summaries);
    }

    /**
     * Sets the process area on each caller artifact, builds requests numbered 0 to n-1, and runs
     * one bulk call whose handler fills summaries at each request's order index. A slot whose
     * exchange never reaches the handler stays null.
     */
    private IModuleStorage.CreatedArtifactSummary[] createCoreArtifactsBatch(final List<? extends Artifact> moduleArtifacts, final String resourceContext, final String targetAssetFolder, String processArea) {
        final PerfLog perf = PerfLog.getInstanceForLogger(perfLogger, this, "createCoreArtifactsBatch", resourceContext, false);
        perf.setExtraMsg(moduleArtifacts.size());
        perf.setShowMemoryUsage(true);
        perf.startTiming("requests");

        final List<IServiceRequest> requests = Lists.newArrayListWithExpectedSize(moduleArtifacts.size());
        int order = 0;
        for (final Artifact moduleArtifact : moduleArtifacts) {
            moduleArtifact.setProcessArea(processArea);
            requests.add(createCoreArtifactRequest(moduleArtifact, resourceContext, targetAssetFolder, order++));
        }

        perf.startTiming("prep");
        final IModuleStorage.CreatedArtifactSummary[] summaries = new IModuleStorage.CreatedArtifactSummary[requests.size()];
        // Handler failures are collected in a synchronized list rather than thrown from inside
        // bulk. Afterwards all of them are raised together as one RRSException, and the first is
        // recorded in the timing.
        final List<Throwable> exceptions = Collections.synchronizedList(new ArrayList<Throwable>());

        CoreParams coreParams = context.getParams().as(CoreParams.class);

        perf.startTiming("bulkPost");
        CoreServices.bulk(coreParams, requests, new ServiceExchangeHandler() {

            @Override
            public void handleExchange(IServiceExchange isx) {
                //only create exchanges are of interest
                if(isx.getRequest().getRequestType() != IArtifactService.CREATE.getRequestType()) {
                    return;
                }
                try {
                    IServiceResponse sr = isx.getResponse();
                    IModuleStorage.CreatedArtifactSummary cas = new IModuleStorage.CreatedArtifactSummary();
                    cas.setUrl(sr.getServerPathURI());
                    cas.setETag(sr.getEtag());
                    // The identifier comes from the response's UID adapter. Any failure here, such
                    // as a missing adapter, goes into exceptions instead of aborting the other
                    // exchanges.
                    cas.setIdentifier(((UIDService.UID)sr.getAdapter(UIDService.UID.class)).getId());

                    Integer order = (Integer)isx.getRequest().getParameters().getUserData("order");
                    summaries[order] = cas;
                }
                catch (Throwable e){
                    exceptions.add(e);
                }
            }

        });

        if (!exceptions.isEmpty()) {
            Throwable firstException = exceptions.get(0);
            perf.endTiming(firstException);
            throw new RRSException("Error while creating core artifacts.", exceptions);
        }

        perf.endTiming();
        return summaries;
    }

    /**
     * With a folder, this is the process area owning that folder, or null with an error logged
     * when none is found. Without a folder, it falls back to resourceContext with a warning.
     */
    private String deriveProcessAreaForNewArtifacts(String resourceContext, String targetAssetFolder) throws Exception {
        String processArea = resourceContext;
        if (targetAssetFolder != null) {
            processArea = PermissionsUtil.getProcessAreaForFolder(targetAssetFolder, this.context.getStorageParams());

            if (processArea == null && logger.isErrorEnabled()) {
                logger.error("Error locating process area for folder: " + targetAssetFolder);
            }
        }
        else {
            if(logger.isWarnEnabled()) {
                logger.warn("Could not compute Artifact processArea based on folder, falling back to Project Context.");
            }
        }

        return processArea;
    }


    /**
     * Updates an existing core artifact from a binding. A copy of the binding, with its URL set to
     * rmServicesURL and its system properties removed, is converted and sent as an UPDATE with the
     * ETag as If-Match. The request must carry a vvc.mapping.changeset header, or getFirstHeader
     * returns null and reading its value throws. Execution is synchronous, and the server path URI
     * of the response is returned.
     */
    public String updateCoreArtifact(final String rmServicesURL, final Binding moduleBinding, final String projectContext, final String etag) throws Exception {
        PerfLog perf = PerfLog.getInstanceForLogger(perfLogger, this, "updateCoreArtifact");
        if (perf.isEnabled()){
            perf.setUriOrDetailedContext(rmServicesURL + ", " + projectContext + ", " + etag);
            perf.startTiming();
        }

        Artifact coreArtifact = moduleBinding.copy();
        coreArtifact.setUrl(rmServicesURL);
        removeSystemPropertiesFromArtifact(coreArtifact);
        Model coreArtifactAsModel = buildCoreArtifactModel(coreArtifact, projectContext);

        RestParams restParams = context.getRestParams();

        ArtifactParams params = restParams.copy(new ArtifactParams());
        params.setMappingChangeSet(context.getRequest().getFirstHeader("vvc.mapping.changeset").getValue());
        params.setConceptUri(rmServicesURL);
        params.setChangeSet(context.getActiveChangeSet());
        params.setURI(rmServicesURL);
        params.setModel(coreArtifactAsModel);          
        params.setContentType(HttpContentTypes.RdfXml.getMimeType());
        params.setIfMatches(etag);
        params.setModuleUrl(moduleBinding.getModule());
        params.setModuleBindingUrl(moduleBinding.getUrl() );
        
        // Records the binding URL under originatorBinding in the params' user data, next to the
        // module and binding URLs set above.
        params.setUserData("originatorBinding", moduleBinding.getUrl() );
        
        ModuleResourceUris.setName(params, ModuleStorageType.CoreArtifactResource, false);
        
        IServiceRequest updateCoreArtifact = IArtifactService.UPDATE.create(params);
        IServiceExchange isx = updateCoreArtifact.executeWithExchange();
        
        return isx.getResponse().getServerPathURI();
    }

    /**
     * Converts without a denormaliser, without the existing identifier, without denormalising, and
     * with no assigned identifier.
     */
    private Model buildCoreArtifactModel(final Artifact moduleArtifact, final String resourceContext) throws Exception {
        IModuleModelConverter modelConverter = ModuleModelConverter.getInstance(this.context, null, ModuleStorageType.CoreArtifactResource);
        return modelConverter.convert(moduleArtifact, /*addExistingIdentifier*/   false, /*denormalise*/  false, /* assignedIdentifier */ null);
    }
    
    private ChangeSet getChangeSet()
    {
        return this.context.getActiveChangeSet();
    }
    
    protected QueryResults jfsQueryCore(final String requestUrl, final String ifmodsince) throws Exception
    {
        PerfLog perf = PerfLog.getInstanceForLogger(perfLogger, this, "jfsQueryCore");

        try {
            // Query params get the project context, the If-Modified-Since value (null is passed
            // through), and size -1, and the QueryResults adapter of the response is returned.
            QueryParams params = this.context.getQueryParams();
            params.setProjectContext(this.context.getProjectContext());
            params.setIfModifiedSinceXSD(ifmodsince);
            params.setSize(-1);
            IServiceResponse response = ((IQueryService)Activator.getInstance().getService(IQueryService.class)).query(params.setQuery(requestUrl));

            return (QueryResults)response.getAdapter(QueryResults.class);
        }
        finally {
            perf.endTiming();
        }
    }
    
    /**
     * Structure resources are serialised by ModuleStructureSerialiser, which ignores url,
     * isRecreate, denormalising and assignedId, and the resource must be a Module. Any other
     * resource is converted to a Jena model and written as RDF/XML with url, or PLACE_HOLDER_URL
     * when null, as its base.
     */
    public byte[] resourceToBytes(final ModuleStorageType jfsStorageType, final RMResource resource, final String url, boolean isRecreate, final boolean denormaliseArtifactValues, final UIDService.UID assignedId) throws Exception
    {
        String vvcUrl = url == null ? PLACE_HOLDER_URL : url;
        if(jfsStorageType == ModuleStorageType.ModuleStructureResource) {
            return ModuleStructureSerialiser.serialise((Module)(Object)resource);
        }
        return modelToBytes(jfsStorageType, vvcUrl, resource, isRecreate, denormaliseArtifactValues, assignedId);
    }

    private byte[] modelToBytes(final ModuleStorageType jfsStorageType, final String vvcUrl, final RMResource resource, final boolean isRecreate, final boolean denormaliseArtifactValues, final UIDService.UID assignedIdentifier) throws Exception
    {
        try
        {
            // The converter gets this object's denormaliser, and isRecreate decides whether the
            // existing identifier is added to the model.
            IModuleModelConverter modelConverter = ModuleModelConverter.getInstance(this.context, this.denormaliser, jfsStorageType);
            final Model model = modelConverter.convert(resource, /*addExistingIdentifier*/  isRecreate, /*denormalise*/  denormaliseArtifactValues, assignedIdentifier);
            return serialiseRdfXml(model, vvcUrl);
        }
        catch (Exception e)
        {
            // The stack trace is printed and the same exception is rethrown unchanged.
            e.printStackTrace();
            throw e;
        }
    }
    
    public String getPlaceHolderUrl()
    {
        // Built by SERVICE from "placeholder", so it can differ from PLACE_HOLDER_URL. The
        // single-artifact jfsPost uses this one.
        return SERVICE.getFrontingUrl("placeholder"); 
    }
    
    public StorageState getStorageState()
    {
        return this.storageState;
    }
    
    private byte[] serialiseRdfXml(final Model model, final String url)
    {
        // Uses the abbreviated RDF/XML writer and UTF-8 output, with url as the base URI for the
        // serialised model.
        return RDFWriterUtil.serializeModelToUTF8(model.getWriter("RDF/XML-ABBREV"), model, url);

    }
    
    protected void processResponse(final String location, final HttpResponse response, final boolean copyResponse)
    {
        // A null response leaves storageState untouched. A response without an ETag header sets
        // storageState's ETag to null, overwriting any earlier value.
        if (null == response)
        {
            return;
        }
        
        final Header etag = response.getFirstHeader("ETag");    
        storageState.setEtag(etag == null ? null : etag.getValue());
    
        if (copyResponse && null != this.context)
        {
            copyResponse(location, response, this.context.getResponse());
        }
    } 


    /**
     * Reads the Identifier attribute before removing the five well-known system attributes from
     * the artifact in place. The identifier's value is parsed as a decimal BigInteger, so "1234"
     * gives UID 1234 and a non-numeric value throws NumberFormatException.
     */
    public UIDService.UID removeSystemPropertiesFromArtifactAndReturnUid(final Artifact artifact) throws Exception
    {
        PerfLog perf = PerfLog.getInstanceForLogger(perfLogger, this, "removeSystemPropertiesFromArtifact");
        IProjectTypeSystem projectTypes = Activator.getInstance().getProjectTypeSystem(this.context);
        Attribute idAttr = artifact.getAttributeIfExists(projectTypes.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Identifier).getUrl());

        artifact.removeAttribute(projectTypes.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.CreatedOn).getUrl());
        artifact.removeAttribute(projectTypes.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.ModifiedOn).getUrl());
        artifact.removeAttribute(projectTypes.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Creator).getUrl());
        artifact.removeAttribute(projectTypes.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Contributor).getUrl());
        artifact.removeAttribute(projectTypes.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Identifier).getUrl());
        perf.endTiming();

        return idAttr != null ? new UIDService.UID(new BigInteger(idAttr.getAttrValue())) : null;
    }

    public void removeSystemPropertiesFromArtifact(final Artifact artifact) throws Exception
    {
        removeSystemPropertiesFromArtifactAndReturnUid(artifact);
    }
    
    private Pair<Model,Header[]> buildModuleResourceModel(final String url, final IServiceResponse sr, final PerfLog perf) throws Exception
    {
        // In fixed-concept creation with a source configuration override, the URIs come from the
        // request's concept and the system resource version is looked up in the override
        // configuration. Otherwise they come from url and the context's configuration.
        String configOverride = context.getRestParams().getCreationWithFixedConceptSourceConfiguration();
        
        ModuleResourceUris moduleUris = (context.getRestParams().getIsCreationWithFixedConcept() && configOverride != null)? 
                ModuleResourceUris.fromConceptUri(context.getRestParams().getConceptUri())
                : ModuleResourceUris.fromConceptUri(url);
        Model model = (Model) sr.getAdapter(Model.class);
        String systemResourceVersion = null;
        if (context.getRestParams().getIsCreationWithFixedConcept() && configOverride != null)
        {
            IConfigurationCacheService ccs = (IConfigurationCacheService)Activator.getInstance().getService(IConfigurationCacheService.class);
            CoreParams cp = (CoreParams)context.getRestParams().init(new CoreParams());
            cp.setConfigurationUri(configOverride);
            cp.setConceptUri(moduleUris.getSystemResourceUri());
            systemResourceVersion = ccs.getVersion(cp);
        }
        else
        {
            systemResourceVersion = this.context.getVersion(moduleUris.getSystemResourceUri());
        }
        
        // With no version resolved, the system resource concept URI is read directly.
        if(systemResourceVersion == null) {
            systemResourceVersion = moduleUris.getSystemResourceUri();
        }
        
        IServiceResponse systemResourceResponse;
        try
        {
            systemResourceResponse = jfsGetCore(systemResourceVersion, false);
        }
        catch(NotFoundException nfe)
        {
            // A missing module system resource is not an error: the module is returned as stored
            perf.log("Could not find Module System Resource: %s. Associated Module is %s. This may be a newly created Module or a migrated Module: %s", systemResourceVersion, moduleUris.getConceptUri(), nfe.toString());
            // Falls back to the module model as stored, with only the storage response's headers
            // and no merged system properties.
            return new ImmutablePair<Model, Header[]>(model, getHeaders(sr));
        }
        
        Model systemResourceModel = (Model) systemResourceResponse.getAdapter(Model.class);
        Resource systemResource = systemResourceModel.getResource(moduleUris.getConceptUri());

        // The system resource's created, modified, creator and contributor values are added to the
        // module as attributes and copied into four exchange response headers. The system resource
        // must carry all four properties, or the property lookups return null and the reads throw.
        Module mergedModule = Module.fromModel(model, moduleUris.getConceptUri());
        addSystemPropertiesToModule(mergedModule,
            systemResource.getProperty(DCTerms.created).getString(),
            systemResource.getProperty(DCTerms.modified).getString(),
            systemResource.getPropertyResourceValue(DCTerms.creator).getURI(),
            systemResource.getPropertyResourceValue(DCTerms.contributor).getURI());

        this.context.getResponse().setHeader("X-Jazz-Created", systemResource.getProperty(DCTerms.created).getString());
        this.context.getResponse().setHeader("X-Last-Modified-XSD", systemResource.getProperty(DCTerms.modified).getString());
        this.context.getResponse().setHeader("X-Jazz-Creator", systemResource.getPropertyResourceValue(DCTerms.creator).getURI());
        this.context.getResponse().setHeader("X-Last-Modified-User", systemResource.getPropertyResourceValue(DCTerms.contributor).getURI());

        // Returns the exchange response's headers, which now include the four set above, rather
        // than the storage response's headers.
        return new ImmutablePair<Model, Header[]>(mergedModule.getModel(), this.context.getResponse().getAllHeaders());
    }    

    /**
     * Writes a split module as two resources: the module artifact (mar), carrying the caller's
     * bytes and ETag, and the system resource (msr), rebuilt from the module's summary and the mar
     * response. Each side is separately created as a new version or updated in place. The mar
     * response supplies the returned URL, the ETag stored in storageState and the passthru data.
     */
    private String jfsPutModuleResourceCore(final byte[] bytes, final ModuleStorageUpdateParams<? extends Artifact>  mstorageUpdateParams) throws Exception
    {
        PerfLog perf = PerfLog.getInstanceForLogger(perfLogger, this, "jfsPutModuleResourceCore");
        try {
            ModuleResourceUris moduleUris = ModuleResourceUris.fromConceptUri(mstorageUpdateParams.isCreationWithFixedConceptUri ? context.getRestParams().getConceptUri() :mstorageUpdateParams.url);
    
            StorageParams msrResourceParams = context.getStorageParams();
            msrResourceParams.setContentType(HttpContentTypes.RdfXml.getMimeType());
            msrResourceParams.setChangeSet(this.getChangeSet());
            msrResourceParams.setIfMatches(null);
            msrResourceParams.setStream(null);
    
            // mar params are derived from msr before msr gets its concept, transform settings and
            // ignore-concept flag, so mar inherits none of those. Only mar carries the caller's
            // ETag precondition.
            StorageParams marResourceParams = new StorageParams(msrResourceParams);
            marResourceParams.setConceptUri(moduleUris.getConceptUri());
            marResourceParams.setIfMatches(mstorageUpdateParams.etag);
            marResourceParams.setStream(StreamUtil.toStream(bytes));
            
            msrResourceParams.setConceptUri(moduleUris.getSystemResourceUri());
            msrResourceParams.setVVCTransformParams(VVCStorageTransformSettings.create(moduleUris.getConceptUri()));
            msrResourceParams.setIgnoreConceptFromMappingContext(true);

            if (!mstorageUpdateParams.createCsDependency) // we don't want to create a CS dependency
            {
                marResourceParams.setIgnoreConceptFromMappingContext(true);
            } 
            boolean msrCreate = msrResourceParams.shouldCreateNewVersion(perf);
            // A new module artifact version is also gated by updateVersionModuleArtifact. If that
            // is false, the artifact is updated in place even when a new version would otherwise
            // be chosen.
            boolean marCreate = shouldCreateNewModResourceVersionInModuleUpdate(marResourceParams, perf) && mstorageUpdateParams.updateVersionModuleArtifact ;
            if (perf.isEnabled())
            {
                perf.log("Module:%s(%s) MSR:%s(%s)",marCreate?"create":"update",mstorageUpdateParams.url,msrCreate?"create":"update",msrResourceParams.getConceptUri());
            }
            String resourceStorageURL = SERVICE.getStorageUrl();
            IStorageService storageService = (IStorageService)Activator.getInstance().getService(IStorageService.class); 
    
            IServiceResponse marResponse;
            String moduleArtifactVersion = getVersion(marResourceParams, perf);
            ModuleResourceSummary modSummary = null;
            
            if (marCreate)
            {
                // The existing summary is read before creating, so the new version can keep the
                // original created date and creator. The summary read after the create is patched
                // with those two values.
                ModuleResourceSummary existingMarMSR = jfsGet(ModuleStorageType.ModuleResource, mstorageUpdateParams.url, moduleResourceSummaryInputStreamConverter, false);
                marResourceParams.setURI(resourceStorageURL);
                marResourceParams.setIfMatches(null);
                // New module artifact versions are named with the "MARV_" prefix, and on a
                // migration request the contributor override is cleared.
                ModuleResourceUris.setName(marResourceParams, "MARV_");
                // Handling the migration URI cloak
                if (context.getRequest().getFirstHeader("X-com-ibm-rdm-reqpro-migration-request")!=null)
                    marResourceParams.setContributorOverride(null);
    
                marResponse = storageService.createResource(marResourceParams);
                modSummary = jfsGet(ModuleStorageType.ModuleResource, mstorageUpdateParams.url, moduleResourceSummaryInputStreamConverter, false);
                modSummary.setCreated(existingMarMSR.getCreated());
                modSummary.setCreator(existingMarMSR.getCreator());
            }
            else
            {
                // An update targets the artifact's version in this configuration, or its URL when
                // none resolves. On a migration request the creator override is cleared.
                marResourceParams.setURI(moduleArtifactVersion != null ? moduleArtifactVersion : mstorageUpdateParams.url);
                // Handling the migration URI cloak 
                if (context.getRequest().getFirstHeader("X-com-ibm-rdm-reqpro-migration-request")!=null)
                    marResourceParams.setCreatorOverride(null);
                
                marResponse = storageService.updateResource(marResourceParams);
                modSummary = jfsGet(ModuleStorageType.ModuleResource, mstorageUpdateParams.url, moduleResourceSummaryInputStreamConverter, false);
            }
            if (perf.isEnabled()) {
                perf.log("Module %s %s -> %s",marCreate?"created":"updated",marResourceParams.getConceptUri(), marResponse.getURI());
            }

            /*
             * Leave the system resource alone when the module artifact was updated at a version equal to its concept
             */
            boolean doNotCreateMsr = !marCreate && versionEqualsConcept(moduleArtifactVersion, marResourceParams);
    
            // When this is skipped, for example when an in-place update resolved to a version
            // equal to the concept URI, no msrResponse exists. The module's own response is still
            // returned.
            if (!doNotCreateMsr) {
                Model sysResourceModel;
                IServiceResponse msrResponse;

                if(msrCreate) {
                    // The system resource takes created and creator from the module summary, and
                    // modified and contributor from the mar response's last-modified time and
                    // user.
                    sysResourceModel = createSplitModuleSystemResource(moduleUris, marResponse, modSummary);
                    msrResourceParams.setStream(StreamUtil.toStream(sysResourceModel));
                    msrResourceParams.setURI(resourceStorageURL);
                    // New system resource versions use the "MSRV_" prefix. On a migration request
                    // with both overrides set, the contributor override is replaced with the
                    // creator override.
                    ModuleResourceUris.setName(msrResourceParams, "MSRV_");

                    // Handling the migration URI cloak
                    if (context.getRequest().getFirstHeader("X-com-ibm-rdm-reqpro-migration-request")!=null
                        && msrResourceParams.getCreatorOverride()!=null && msrResourceParams.getContributorOverride()!=null)
                        msrResourceParams.setContributorOverride(msrResourceParams.getCreatorOverride());

                    msrResponse = storageService.createResource(msrResourceParams);                
                }
                else {
                    sysResourceModel = createSplitModuleSystemResource(moduleUris, marResponse, modSummary);
                    msrResourceParams.setStream(StreamUtil.toStream(sysResourceModel));

                    String moduleSysResourceVersion = getVersion(msrResourceParams, perf);
                    // Falls back to the system resource concept when no version resolves.
                    msrResourceParams.setURI(moduleSysResourceVersion != null ? moduleSysResourceVersion : moduleUris.getSystemResourceUri());

                    // Handling the migration URI cloak
                    if (context.getRequest().getFirstHeader("X-com-ibm-rdm-reqpro-migration-request")!=null)
                        msrResourceParams.setCreatorOverride(null);

                    msrResponse = storageService.updateResource(msrResourceParams);
                }
                if (perf.isEnabled()) {
                    perf.log("MSR %s %s -> %s -> %s",msrCreate?"created":"updated",msrResourceParams.getURI(), msrResourceParams.getConceptUri(), msrResponse == null ? null : msrResponse.getURI());
                }                    
            }
            
            // With copyResponse, the mar response is passed through, Location becomes its server
            // path URI, and the summary's created values are added. The status is forced to 200
            // OK.
            if (mstorageUpdateParams.copyResponse)
            {
                RRSRestServiceBase.passthru(marResponse, context.getResponse());
                if (marResponse != null)
                    context.getResponse().setHeader("Location", marResponse.getServerPathURI());
                else
                    context.getResponse().setHeader("Location", marResourceParams.getConceptUri());
                context.getResponse().setHeader("X-Last-Modified-XSD", marResponse.getLastModifiedTime());
                context.getResponse().setHeader("X-Last-Modified-User", marResponse.getLastModifiedUser());
    
                context.getResponse().setHeader("X-Jazz-Created", modSummary.getCreated());
                context.getResponse().setHeader("X-Jazz-Creator", modSummary.getCreator());
    
                StatusLine statusLine = new BasicStatusLine(new ProtocolVersion("https", 1, 1), 200, "OK");
                context.getResponse().setStatusLine(statusLine);
            }
            
            // The ETag recorded is the module artifact's, never the system resource's.
            storageState.setEtag(marResponse.getEtag());
            perf.endTiming();
    
            return marResponse.getServerPathURI();
        }
        catch(Exception e)
        {
            throw perf.endTiming(perfLogger, e);
        }
    }
    
    /**
     * A null version never equals the concept.
     */
    private boolean versionEqualsConcept(String moduleArtifactVersion, final StorageParams marResourceParams) {
        if(moduleArtifactVersion != null && moduleArtifactVersion.equals(marResourceParams.getConceptUri())) {
            return true;
        }
        return false;
    }

    /**
     * Returns true when the configuration is a change set whose current version of the module
     * artifact is the concept itself, or when the params' own shouldCreateNewVersion says so. The
     * second check is evaluated only if the first does not hold.
     */
    private boolean shouldCreateNewModResourceVersionInModuleUpdate(StorageParams marResourceParams, PerfLog perf) {
        boolean modifiedModuleWasCreatedInUsersChangeset = false; //see if the ModuleResource was created in the current user's changeset
        IConfigurationCacheService confCacheService = (IConfigurationCacheService) Activator.getInstance().getService(IConfigurationCacheService.class);    
        if (confCacheService.getIsChangeSet(marResourceParams.getConfigurationUri())) //outside a change set just use shouldCreateNewVersion
        {
            String curVersion = confCacheService.getVersion(marResourceParams);//check the current version
            if (versionEqualsConcept(curVersion, marResourceParams)) //the current version is the concept itself
            {
                modifiedModuleWasCreatedInUsersChangeset = true;
            }
        }
        
        if (!modifiedModuleWasCreatedInUsersChangeset && !marResourceParams.shouldCreateNewVersion( perf))
        {
            return false;
        }
        
        return true;
    }

    /**
     * Adds created and modified as XSD dateTime literals and creator and contributor as
     * resource-valued attributes, under the project type system's well-known attribute URLs.
     */
    private void addSystemPropertiesToModule(Module mergedModule, String created, String modified, String creator, String contributor) {
        IProjectTypeSystem typeSystem = Activator.getInstance().getProjectTypeSystem(this.context);
        String dcCreated = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.CreatedOn).getUrl();
        String dcModified = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.ModifiedOn).getUrl();
        String dcCreator = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Creator).getUrl();
        String dcContributor = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Contributor).getUrl();

        mergedModule.addAttrVal(new Attribute(dcCreated, created, XSDDatatype.XSDdateTime));
        mergedModule.addAttrVal(new Attribute(dcModified, modified, XSDDatatype.XSDdateTime));
        mergedModule.addAttrVal(new Attribute(dcCreator, creator, Attribute.Type.RESOURCE));
        mergedModule.addAttrVal(new Attribute(dcContributor, contributor, Attribute.Type.RESOURCE));
    }

    /**
     * Builds the system resource of a split module, keyed by the module's concept URI.
      */
    private Model createSplitModuleSystemResource(final ModuleResourceUris moduleUris, final IServiceResponse moduleArtifactResponse, final ModuleResourceSummary moduleSummary) {
        Model msr = RRMModules.initialiseRRMModel();
        Resource systemResource = msr.createResource(moduleUris.getConceptUri());
        // Marks the resource as a split-module system resource with the boolean literal true.
        systemResource.addProperty(RRMModules.isSplitModuleSystemResource, "true", XSDDatatype.XSDboolean);
        systemResource.addProperty(DCTerms.created, moduleSummary.getCreated(), XSDDatatype.XSDdateTime );
        systemResource.addProperty(DCTerms.creator, msr.createResource(moduleSummary.getCreator()));

        systemResource.addProperty(DCTerms.modified, moduleArtifactResponse.getLastModifiedTime(), XSDDatatype.XSDdateTime );
        systemResource.addProperty(DCTerms.contributor, msr.createResource(moduleArtifactResponse.getLastModifiedUser()));
        return msr;
    }    
   
    private void copyResponse(final String requestUrl, final HttpResponse sr, final HttpResponse response)
    {
        // Copies headers through HttpClientUtil with requestUrl, then copies the status line.
        HttpClientUtil.setResponseHeaders(response, sr, requestUrl);
        response.setStatusLine(sr.getStatusLine());
    }
   
   

    @Override
    public BigInteger generateIdentifier() throws Exception {
        // Fetches a new unique requirement ID from the artifact service and records it in
        // storageState as the last identifier before returning it.
        BigInteger result = ((IArtifactService)Activator.getInstance().getService(IArtifactService.class)).getUniqueRequirementID();
        this.storageState.setLastIdentifier(result);
        return result;
    }

    /**
     * Kept on this object, not in StorageState. It is 1 after setSlug and 0 after any jfsPostCore,
     * so jfsPostCore can tell a fresh slug from one left by an earlier post.
     */
    private int storageState_slugCount = 0;

    /**
     * Replaces the stored slugs with a one-element list. A null slug is allowed, and jfsPostCore
     * then generates one.
     */
    public void setSlug(String slug) {
        List<String> slugs = new ArrayList<String>();
        slugs.add(slug);
        this.storageState_slugCount = 1;
        this.storageState.setSlugs(slugs);
    }

    public void setIsCreationWithFixedConcepts(boolean value) {
        this.isCreationWithFixedConceptURIs = value;
    }

    /**
     * Ignores the headers and context and parses the model into a Binding with the given URI as
     * subject.
     */
    protected static final ModelConverter<Binding> bindingInputStreamConverter = new ModelConverter<Binding>() {
        public Binding convert(final String bindingUri, final Model model, Header[] systemProperties, InternalHttpExecutionContext context) throws Exception {
            BindingParser bp = new BindingParser();
            return bp.fromModel(model, bindingUri);
        }
    };
    
    /**
     * Ignores the headers and context and parses the model into a Module with the structure URI as
     * subject.
     */
    protected static final ModelConverter<Module> moduleInputStreamConverter = new ModelConverter<Module>(){
        public Module convert(final String structureUri, final Model model, Header[] systemProperties, InternalHttpExecutionContext context) throws Exception {
            ModuleParser mp = new ModuleParser();
            return mp.fromModel(model, structureUri);
        }
    };
    
    
    /**
     * Reads dcterms:modified before building the summary and applies it afterwards, so the model's
     * modified value overrides whatever fromModel set. The response headers are attached as the
     * summary's system properties.
     */
    protected static final ModelConverter<ModuleResourceSummary> moduleResourceSummaryInputStreamConverter = new ModelConverter<ModuleResourceSummary>() {
        public ModuleResourceSummary convert(final String resourceUri, final Model model, Header[] systemProperties, InternalHttpExecutionContext context) throws Exception {
            String modified = null;
            Resource artifactRes = model.getResource(resourceUri);
            if (artifactRes.hasProperty(DCTerms.modified)) {
                modified = artifactRes.getProperty(DCTerms.modified).getString();
            }

            ModuleResourceSummary modSummary = ModuleResourceSummary.fromModel(model, resourceUri);
            modSummary.setSystemProperties(systemProperties);
            if (modified != null) {
                modSummary.setModified(modified);
            }
            
            return modSummary;
        }
    };

	
}
