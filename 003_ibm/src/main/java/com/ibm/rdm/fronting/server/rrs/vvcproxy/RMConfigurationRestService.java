/*
 * Serves RM configuration resources over REST by turning each GET, PUT or POST into a deferred
 * OrdinaryServiceRequest whose executeServiceRequest does the real work when the framework runs
 * it. GET is routed by URI in a fixed order: the analyse segment first, then the metadata query
 * parameter, then the streams or baselines container segment, and otherwise a single
 * configuration. PUT and POST with the metadata parameter read JSON, store it as RDF/XML through
 * the storage service and then invalidate the VVC change management cache. A POST to a streams or
 * baselines container checks the create permission and then creates a child configuration, either
 * inline or through a scheduled task. The blocking query parameter selects both that creation path
 * and, in serializeISR, how the finished exchange is written back.
 */
package com.ibm.rdm.fronting.server.rrs.vvcproxy;

import com.google.common.base.Throwables;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.common.jena.core.LDP;
import com.ibm.rdm.fronting.server.common.jena.core.OslcConfig;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.log.PerfLog.Logger;
import com.ibm.rdm.fronting.server.common.util.RDFWriterUtil;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.IServiceExchange;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.URIUtil.ParsedURI;
import com.ibm.rdm.fronting.server.core.http.RMRestResponse;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.spi.OrdinaryServiceRequest;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.core.vvc.ConfigurationParams;
import com.ibm.rdm.fronting.server.exception.ConflictException;
import com.ibm.rdm.fronting.server.exception.InternalServerErrorException;
import com.ibm.rdm.fronting.server.exception.NotFoundException;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RMRestService;
import com.ibm.rdm.fronting.server.services.RRCConstants.Service;
import com.ibm.rdm.fronting.server.services.process.IOperationsService;
import com.ibm.rdm.fronting.server.services.process.OperationsParams;
import com.ibm.rdm.fronting.server.services.trs.Trs2UtilsHelper;
import com.ibm.rdm.fronting.server.services.vvc.ConfigContextAnalysis;
import com.ibm.rdm.fronting.server.services.vvc.ConfigContextAnalysisParams;
import com.ibm.rdm.fronting.server.services.vvc.ConfigurationMetadata;
import com.ibm.rdm.fronting.server.services.vvc.GlobalConfigurationParams;
import com.ibm.rdm.fronting.server.services.vvc.IConfigContextAnalysisService;
import com.ibm.rdm.fronting.server.services.vvc.IConfiguration;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.services.vvc.IRMConfigurationService;
import com.ibm.rdm.fronting.server.services.vvc.IVVCService;
import com.ibm.rdm.fronting.server.services.vvc.MappingParameters;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.VersionDebugInfo;
import com.ibm.rdm.fronting.server.util.VersionDebugInfo.VDIState;
import com.ibm.team.json.JSONObject;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.mapping.IGlobalServerRenameProgressService;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class RMConfigurationRestService extends RMRestService
{

	/**
	 * Last path segments that mark the two configuration containers; a URI ending in either is
	 * listed on GET and accepts child creation on POST, and "/" plus the segment is removed to
	 * recover the parent configuration.
	 */
	private static final String BASELINES_LDPC_SEGMENT = "baselines";
	private static final String STREAMS_LDPC_SEGMENT = "streams";
	/**
	 * A URI whose last segment is this is routed to context analysis, and it is the only case
	 * where serviceHandlesConfigurationResolution answers true.
	 */
	private static final String ANALYSE_SEGMENT = "analyse";
    private static final String CONTEXT_CHANGEPARAM = "contextChange";
    
    /**
     * Only the presence of this query key matters; any value, or none, sends GET, PUT and POST to
     * the metadata handlers.
     */
    private static final String METADATA = "metadata";
    private static final String MODIFY = "modify";
    private static final String CREATE = "create";
    
    /**
     * Presence alone counts, so "?blocking=false" is still treated as blocking.
     */
    private static final String BLOCKING_QUERY_PARAM = "blocking";

    /**
     * Used only by the retry loop of the metadata GET handler.
     */
    static final Logger logger = PerfLog.getLogger(RMConfigurationRestService.class);

	public Service getServiceInfo()
	{
		return Service.RmConfigurations;
	}
	
    /**
     * The order of the checks decides overlaps: an analyse URI carrying ?metadata goes to
     * analysis, and a streams container URI carrying ?metadata goes to the metadata handler rather
     * than the listing.
     */
    public IServiceRequest createGetISR(final RestParams p) {
        
    	if(p.getURI().toLastSegment().equals(ANALYSE_SEGMENT)) {
    		return getConfigAnalysis(p);
    	}
    	
    	if (p.getURI().getAllParams().containsKey(METADATA)) {
    		return handleMetadataGetRequest(p);
    	}

    	if (p.getURI().toLastSegment().equals(BASELINES_LDPC_SEGMENT) || p.getURI().toLastSegment().equals(STREAMS_LDPC_SEGMENT)) {
    	    return handleStreamsOrBaselinesContainerRequest(p);
    	}
    	
    	return getOslcConfig(p);
    }

    /**
     * Metadata updates are the only PUT this service accepts; any other PUT is rejected as method
     * not allowed.
     */
    public IServiceRequest createPutISR(RestParams p) {
    	
    	if (p.getURI().getAllParams().containsKey(METADATA)) {
    		return handleMetadataPutRequest(p);
    	}
    	
        throw RRSException.newMethodNotAllowException();
    }

    /**
     * The create permission check runs here, while the request object is being built, so a denied
     * caller fails before any request body is parsed.
     */
    public IServiceRequest createPostISR(RestParams p) {
    	
    	if (p.getURI().getAllParams().containsKey(METADATA)) {
    		return handleMetadataPostRequest(p);
    	}
    	
    	if (isConfigurationContainer(p.getURI())) {
    		
    		checkCreateBaselineOrStreamPermission(p.getURI());
    		
    		return isBlocking(p.getURI())? createChildConfigurationBlocking(p) : createChildConfigurationAsync(p);
    	}
    	
        throw RRSException.newMethodNotAllowException();
    }
    
    private static boolean isBlocking(ParsedURI submittedUri) {
        return submittedUri.getAllParamsUnique().containsKey(BLOCKING_QUERY_PARAM);
    	
    }
    
    /**
     * True only when the configuration service recognises the URI as an RM configuration URI and
     * its last segment is "streams" or "baselines"; for example ".../ABC/streams" qualifies when
     * the service accepts it, but ".../ABC" does not.
     */
    private static boolean isConfigurationContainer(ParsedURI submitedUri) {
        IRMConfigurationService rmConfigs = (IRMConfigurationService) Activator.getInstance().getService(IRMConfigurationService.class);
        boolean isConfigContainerUri = false;
        
        if (rmConfigs.isRmConfigUri(submitedUri.toString())) {
	        if (STREAMS_LDPC_SEGMENT.equals(submitedUri.toLastSegment()) || BASELINES_LDPC_SEGMENT.equals(submitedUri.toLastSegment())) {
	        	isConfigContainerUri = true;
	        }
        }
        
        return isConfigContainerUri;
    }
    
    /**
     * Creates the child configuration within the request and answers with a Location header
     * pointing at the new configuration; the status code is left at the RMRestResponse default.
     */
    private static IServiceRequest createChildConfigurationBlocking(final RestParams p) {

        IServiceRequest generatePickerRequest = new OrdinaryServiceRequest<RestParams>(p) {
            private static final long serialVersionUID = 7945700389138756486L;
            @Override
            protected IServiceResponse executeServiceRequest() {

            	IRMConfigurationService rmConfigs = (IRMConfigurationService) Activator.getInstance().getService(IRMConfigurationService.class);

            	Model submittedConfigModel = OslcConfig.initialiseRRMModel();
            	// The RDF syntax is chosen from the request content type, and the base URI is
            	// empty.
            	submittedConfigModel.read(p.getStream(), "", RRMModel.languageForMimeType(p.getContentType()));

            	ConfigurationParams cp = p.init(new ConfigurationParams());
            	cp.setModel(submittedConfigModel);
            	// The full URI, query included, is passed on here, while the async path strips the
            	// query first.
            	cp.setURI(p.getURI());
            	IConfiguration newConfig = rmConfigs.createConfigurationViaContainer(cp);
            	
            	RMRestResponse rs = new RMRestResponse();
            	rs.setLocation(newConfig.getUri());
            	 
                return rs;
            }
        };
        
        return generatePickerRequest;
    }

    
    /**
     * Handles both create baseline and create stream.
     */
    private static IServiceRequest createChildConfigurationAsync(final RestParams p) {

        // Answers 202 at once with a Location header pointing at the monitoring URI of a
        // background task, instead of the new configuration.
        IServiceRequest createChildConfigAsync = new OrdinaryServiceRequest<RestParams>(p) {
            private static final long serialVersionUID = 4046974570600001797L;
            @Override
            protected IServiceResponse executeServiceRequest() {
            	Model submittedConfigModel = OslcConfig.initialiseRRMModel();
            	// No language is given, so Jena parses the body as RDF/XML, its default, whatever
            	// the content type says.
            	submittedConfigModel.read(p.getStream(), "");
            	
            	ConfigurationParams cp = p.init(new ConfigurationParams());
            	cp.setModel(submittedConfigModel);
            	cp.setURI(p.getURI().stripQuery()); //we need to strip off the blocking parameter here
            	
                // The creation itself happens when the scheduled task runs, after this response
                // has been returned.
                CreateChildConfigTask task = new CreateChildConfigTask(cp);
                task.schedule();               
                
                RMRestResponse rs = new RMRestResponse();
                rs.setStatusCode(202);
                rs.setLocation(task.getMonitoringURI().toString());
                
                return rs;
            }
        };

        return createChildConfigAsync;
    }
    
    /**
     * Builds an LDP DirectContainer for the URI and fills it with every stream or baseline child
     * of the parent configuration, chosen by the last segment.
     */
    private static IServiceRequest handleStreamsOrBaselinesContainerRequest(final RestParams p) {
        IServiceRequest handleConfigContainerRequest = new OrdinaryServiceRequest<RestParams>(p) {
            private static final long serialVersionUID = 7148611786287332782L;

            @Override
            protected IServiceResponse executeServiceRequest() {
                RMRestResponse rs = new RMRestResponse();
                
                Model configurationsContainerModel = OslcConfig.initialiseRRMModel();
                LDP.addLDPNsPrefix(configurationsContainerModel);
                
                // The container subject is the URI-encoded request URI, so the listed members hang
                // off the same URI the client requested.
                Resource containerResource = configurationsContainerModel.createResource(p.getURI().toURIEncodedString());
                containerResource.addProperty(RDF.type, LDP.DirectContainer);
                
                IConfigurationCacheService configurationCacheService = (IConfigurationCacheService) Activator.getInstance().getService(IConfigurationCacheService.class);
                
                boolean getBaselines = false;
		        boolean getStreams = false;

                if (p.getURI().toLastSegment().equals(BASELINES_LDPC_SEGMENT)) {
                	getBaselines = true;
                } else if (p.getURI().toLastSegment().equals(STREAMS_LDPC_SEGMENT)) {
                	getStreams = true;
                }
                // The parent configuration is the encoded URI up to its last "/", so
                // ".../configs/ABC/baselines" gives ".../configs/ABC".
                String baseConfiguration = p.getURI().toURIEncodedString().substring(0, p.getURI().toURIEncodedString().lastIndexOf("/"));
                
                // The two flags are mutually exclusive here: exactly one of them is true, and only
                // children of that kind are asked for.
                List<String> childCfgs = configurationCacheService.getChildren(baseConfiguration, getStreams, getBaselines, false);
                
                IRMConfigurationService rmConfigs = (IRMConfigurationService) Activator.getInstance().getService(IRMConfigurationService.class);
                GlobalConfigurationParams gp = p.init(new GlobalConfigurationParams());
                
                List<IConfiguration> cfgs = new ArrayList<IConfiguration>();
                
                // The same GlobalConfigurationParams object is reused, with its configuration URI
                // overwritten for each child before the lookup.
                for (String cfg : childCfgs) {
                    gp.setConfigurationUri(cfg);
                    IConfiguration rmLocalConfig = rmConfigs.getConfiguration(gp);
                    cfgs.add(rmLocalConfig);   
                }
                
            	RmConfigurationSerialiser.containerToOslcModel(cfgs, containerResource, configurationsContainerModel);
                
            	rs.setModel(configurationsContainerModel);
            	
                return rs;
            }
        };
        return handleConfigContainerRequest;
    } 
    
    /**
     * Authorises a modify action on the streams operation for the configuration named by the URI
     * without query or fragment, in the project area that the configuration cache maps it to; the
     * response of execute is discarded.
     */
    private static void checkModifyPermission(RestParams p) {
	    IConfigurationCacheService configurationCacheService = (IConfigurationCacheService) Activator.getInstance().getService(IConfigurationCacheService.class);
	    
	    String configuration = p.getURI().stripQuery().stripFragment().toString();
	    String project = configurationCacheService.findProjectForConfiguration(configuration);
	    
	    OperationsParams oParams = new OperationsParams();
	    oParams.setProcessArea(project);
	    oParams.setConfigurationUri(configuration);
	    oParams.setActions(new String[]{MODIFY});
	    oParams.setOperation("com.ibm.rrs.team.cm.streams");
	    
	    IOperationsService.CHECK.create(oParams).execute();
	}
    
	/**
	 * Derives the parent configuration and the operation from the container segment, for example
	 * ".../ABC/baselines" gives ".../ABC" with the baselines operation, and then checks the create
	 * action in that configuration's project area.
	 */
	private static void checkCreateBaselineOrStreamPermission(ParsedURI submittedUri) {
	    IConfigurationCacheService configurationCacheService = (IConfigurationCacheService) Activator.getInstance().getService(IConfigurationCacheService.class);
	    
	    String configuration = submittedUri.stripQuery().stripFragment().toString();
	    
	    OperationsParams oParams = new OperationsParams();
	    oParams.setActions(new String[]{CREATE});
	    
	    if (submittedUri.toLastSegment().equals(BASELINES_LDPC_SEGMENT)) {
	    	configuration = configuration.replace("/" + BASELINES_LDPC_SEGMENT, "");
	    	oParams.setOperation("com.ibm.rrs.team.cm.baselines");
	    } else if (submittedUri.toLastSegment().equals(STREAMS_LDPC_SEGMENT)) {
	    	configuration = configuration.replace("/" + STREAMS_LDPC_SEGMENT, "");
	    	oParams.setOperation("com.ibm.rrs.team.cm.streams");
	    } else {
	    	// Reached only if no container segment is present; createPostISR never calls this
	    	// method for such URIs.
	    	throw RRSException.newBadRequestException("Missing LDPC Segment on submitted uri");
	    }
	    
	    String project = configurationCacheService.findProjectForConfiguration(configuration);
	    oParams.setProcessArea(project);
	    oParams.setConfigurationUri(configuration);
	    
	    IOperationsService.CHECK.create(oParams).execute();
	}

    
    /**
     * A PUT to ../<guid>?metadata updates metadata for a configuration
     */
    private static IServiceRequest handleMetadataPutRequest(final RestParams p) {
    	
    	IServiceRequest metadataPutRequest = new OrdinaryServiceRequest<RestParams>(p) {

			private static final long serialVersionUID = -7920829401725620251L;

			@Override
			protected IServiceResponse executeServiceRequest() {
				// A prefix test, so a type such as JSON with a charset suffix passes; any other
				// type gets a bare 400 that is returned rather than thrown.
				if ((p.getContentType() == null) || !p.getContentType().startsWith(HttpContentTypes.Json.getMimeType())){
					RMRestResponse rs = new RMRestResponse();
					rs.setStatusCode(400);
					return rs;
				}
				
				// A missing If-Match is rejected with a conflict before any permission or storage
				// work is done.
				if (p.getIfMatches() == null){
					throw RRSException.newConflictException();
				}

				checkModifyPermission(p);
            	
				String eTag = p.getIfMatches();
            	
            	String streamId = p.getURI().toLastSegment();
	        	// Storage location is the JFS storage root, the service storage name, "/" and the
	        	// configuration id; for a URI ending in "abc", that is root plus storage name plus
	        	// "/abc".
	        	String storageUrl = new StringBuilder(String.valueOf(Config.getInstance().getJFSStorageUrl())).append(Service.RmConfigurations.getStorageName()).append("/").append(streamId).toString();
	        	
	        	StorageParams storageParams = new StorageParams();
	    		p.init(storageParams);
	    		storageParams.setURI(storageUrl);
	    		
	    		// Optimistic concurrency: the etag currently in storage must equal the If-Match
	    		// value, or the update fails with precondition failed. A null response skips the
	    		// comparison.
	    		IServiceRequest check = IStorageService.CHECK.create(storageParams);
	    		IServiceResponse response = null;
	    		response = check.execute();
	    		
	    		if (response != null) {
	        		if (!response.getEtag().equals(eTag)) {
	        			throw RRSException.newPreconditionFailedException();
	        		}
	        	}
	    		
	    		JSONObject jsonData;
				try {
					// The body is decoded as UTF-8, and an IOException while reading or parsing
					// becomes a bad request that carries the cause's message.
					jsonData = JSONObject.parse(new InputStreamReader(p.getStream(), CharSet.Utf8.getJavaCanonicalForm()));
				} catch (IOException ioe) {
					String msg = new StringBuilder("Error parsing request: ").append(ioe.getMessage()).toString();
					throw RRSException.newBadRequestException(msg);
				}
				
				ConfigurationMetadata metadata = ConfigurationMetadata.fromJSON(jsonData);
				
				// Reuses the parameters already pointed at storageUrl and replaces their body with
				// the metadata as UTF-8 RDF/XML whose subject is derived from the configuration
				// id.
				storageParams.setStream(StreamUtil.toStream(RDFWriterUtil.serializeModelToUTF8(metadata.toRdfModel(streamId), "")));
				storageParams.setContentType(HttpContentTypes.RdfXml.getMimeType());
				IServiceRequest request = IStorageService.UPDATE.create(storageParams);
				response = request.execute();
				
				// The cache key is the configuration URI without fragment or query, so later reads
				// of the change management setting see the new value.
				MappingParameters mp = new MappingParameters();
				mp.setConfigurationUri(p.getURI().stripFragment().stripQuery().toString());
				IVVCService vvcService = (IVVCService)ServiceManager.getService(this, IVVCService.class);
				vvcService.invalidateChangeManagementSettingCacheForConfiguration(mp);
				
				// The storage update response goes straight back to the client, so its status and
				// etag are what the caller sees.
				return response;
			}
    	};
    	
    	return metadataPutRequest;
    }
    
    /**
     * A POST to ../<guid>?metadata initialises metadata for a configuration
     */
    private static IServiceRequest handleMetadataPostRequest(final RestParams p) {
    	
    	// Unlike the PUT handler, this one parses the JSON before the permission check, needs no
    	// If-Match, and creates the storage entry instead of updating it.
    	IServiceRequest metadataPutRequest = new OrdinaryServiceRequest<RestParams>(p) {
    		
			private static final long serialVersionUID = -6683584418774455921L;

			@Override
			protected IServiceResponse executeServiceRequest() {
				if ((p.getContentType() == null) || !p.getContentType().startsWith(HttpContentTypes.Json.getMimeType())){
					RMRestResponse rs = new RMRestResponse();
					rs.setStatusCode(400);
					return rs;
				}
				
            	JSONObject jsonData;
				try {
					jsonData = JSONObject.parse(new InputStreamReader(p.getStream(), CharSet.Utf8.getJavaCanonicalForm()));
				} catch (IOException ioe) {
					String msg = new StringBuilder("Error parsing request: ").append(ioe.getMessage()).toString();
					throw RRSException.newBadRequestException(msg);
				}
            	
				checkModifyPermission(p);
				
				ConfigurationMetadata metadata = ConfigurationMetadata.fromJSON(jsonData);
				
            	String streamId = p.getURI().toLastSegment();
            	Model model = metadata.toRdfModel(p.getURI().toLastSegment());
            	
            	// The storage location is derived by the service from the decoded request URI, not
            	// assembled by hand as in the PUT and GET handlers.
            	String storageUrl = Service.RmConfigurations.getStorageLocation(p.getURI().toDecodedString());
	        	StorageParams storageParams = new StorageParams();
	        	
	        	p.init(storageParams);
	        	storageParams.setStream(StreamUtil.toStream(RDFWriterUtil.serializeModelToUTF8(model, "")))
	        						  .setURI(storageUrl)
	        						  .setContentType(HttpContentTypes.RdfXml.getMimeType())
	        						  .setName(streamId);
	        	
	        	IServiceRequest create = IStorageService.CREATE.create(storageParams); 	    
	        	IServiceResponse response = create.execute();
	    		
	    		MappingParameters mp = new MappingParameters();
	    		mp.setConfigurationUri(p.getURI().stripFragment().stripQuery().toString());
	    		IVVCService vvcService = (IVVCService)ServiceManager.getService(this, IVVCService.class);
	    		vvcService.invalidateChangeManagementSettingCacheForConfiguration(mp);
	    		
	    		return response;
			}
    	};
    	
    	return metadataPutRequest;
    }
    
    /**
     * A GET to ../<guid>?metadata retrieves metadata (e.g. change management settings) for a configuration
     */
    private static IServiceRequest handleMetadataGetRequest(final RestParams p) {
    	
    	// Returns the stored metadata as JSON together with its etag, and creates a default entry
    	// on first access, so a GET never reports missing metadata.
    	IServiceRequest metadataGetRequest = new OrdinaryServiceRequest<RestParams>(p) {

			private static final long serialVersionUID = 6292803010868709789L;

			@Override
			protected IServiceResponse executeServiceRequest() {
            	
				String streamId = p.getURI().toLastSegment();
				String storageUrl = new StringBuilder(String.valueOf(Config.getInstance().getJFSStorageUrl())).append(Service.RmConfigurations.getStorageName()).append("/").append(streamId).toString();
				
				Exception lastException = null;
				// Up to ten attempts. Only a ConflictException, from the retrieve or from the
				// create, leads to another attempt; for example, when two first reads race, the
				// losing create conflicts and its next attempt finds the entry the other one
				// stored.
				for (int i=1; i<=10; i++) {
					try {
						  // retrieve metadata if exists
						StorageParams storageParams = new StorageParams();
						p.init(storageParams);
						storageParams.setURI(storageUrl);
						
						IServiceRequest get = IStorageService.RETRIEVE.create(storageParams);
						IServiceResponse response = null;
						try {
							response = get.execute();
							Model model = (Model)response.getAdapter(Model.class);
							ConfigurationMetadata metadata = ConfigurationMetadata.fromModel(model, streamId);
							RMRestResponse rs = new RMRestResponse();
							rs.setEtag(response.getEtag());
							rs.setStatusCode(200);
							rs.setStream(StreamUtil.toStream(metadata.toJSON().toString().getBytes(CharSet.Utf8.getJavaCanonicalForm())));
							rs.setContentType(HttpContentTypes.Json.getMimeType());
							return rs;
						} catch (NotFoundException e) {
							// metadata not yet initialised - do so now
						} catch (UnsupportedEncodingException e1) {
							// Throwables.propagate always throws, wrapping the checked exception
							// unchecked, so this branch never falls through to creation.
							Throwables.propagate(e1);
						}
						
						// The default metadata sets changeManagementSetting to "None", and that
						// same JSON object is echoed back as the response body.
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("changeManagementSetting", "None");
						ConfigurationMetadata metadata = ConfigurationMetadata.fromJSON(jsonObject);
		            	Model model = metadata.toRdfModel(p.getURI().toLastSegment());
		            	
			        	StorageParams createParams = new StorageParams();
			        	p.init(createParams);
			        	createParams.setStream(StreamUtil.toStream(RDFWriterUtil.serializeModelToUTF8(model, "")))
							    	.setURI(storageUrl)
							        .setContentType(HttpContentTypes.RdfXml.getMimeType())
							        .setName(streamId);
			        	
			        	IServiceRequest create = IStorageService.CREATE.create(createParams); 	    
			        	response = create.execute();
			        		
			        	RMRestResponse rs = new RMRestResponse();
						rs.setStatusCode(200);
						// The etag comes from the create response, so a client can use it directly
						// as If-Match on a following PUT.
						rs.setEtag(response.getEtag());
						 
						try {
							rs.setStream(StreamUtil.toStream(jsonObject.toString().getBytes(CharSet.Utf8.getJavaCanonicalForm())));
						} catch (UnsupportedEncodingException e1) {
							Throwables.propagate(e1);
						}
						
						rs.setContentType(HttpContentTypes.Json.getMimeType());
						
						return rs;
						
					} catch (ConflictException e) {
						// conflict retrieving/creating metadata - try again
						lastException = e;
						logger.debugf(e, "handleMetadataGetRequest attempt #%d failed", i);
					}
				}
				// The loop only ends after ten conflicts, so lastException is set here; propagate
				// always throws, which leaves the final return only to satisfy the compiler.
				if (lastException != null) { // e.g. still get conflict exception after 10 retries
					logger.errorf(lastException, "handleMetadataGetRequest failed on %s", p);
					Throwables.propagate(lastException);
				}
				return null;
			}
    	};
    	
    	return metadataGetRequest;
    }

	/**
	 * Runs configuration context analysis and returns its result as a JSON stream.
	 */
	private static IServiceRequest getConfigAnalysis(final RestParams p) {
        IServiceRequest analyseRequest = new OrdinaryServiceRequest<RestParams>(p) {
            private static final long serialVersionUID = -515820700865753664L;
            @Override
            protected IServiceResponse executeServiceRequest() {
            	
            	IConfigContextAnalysisService contextAnalyser = (IConfigContextAnalysisService) Activator.getInstance().getService(IConfigContextAnalysisService.class);
            	ConfigContextAnalysisParams cap = p.init(new ConfigContextAnalysisParams());
            	
            	String proposedContextChange = p.getURI().getFirstParamValue(CONTEXT_CHANGEPARAM);
            	// A proposed context comes from the contextChange query parameter; when the
            	// parameters carry no component, the component is looked up in the configuration
            	// cache for that proposed context.
            	if (proposedContextChange != null) {
            		cap.setProposedContext(proposedContextChange);
            		if (cap.getComponent() == null) {
            			IConfigurationCacheService ccs = (IConfigurationCacheService) Activator.getInstance().getService(IConfigurationCacheService.class);
            			String component = ccs.getComponent(proposedContextChange);
            			cap.setComponent(component);
            		}
            	}
            	
            	ConfigContextAnalysis analysis = contextAnalyser.analyseParameters(cap);
            	
                RMRestResponse rs = new RMRestResponse();
                rs.setContentType(HttpContentTypes.Json.getMimeType());
                rs.setStream(analysis.toJsonStream());
             
                return rs;
            }
        };
        
        return analyseRequest;
	}

    /**
     * Returns one configuration as an OSLC RDF/XML model, and treats a configuration that is
     * missing or archived as gone.
     */
    private static IServiceRequest getOslcConfig(final RestParams p) {

        IServiceRequest generatePickerRequest = new OrdinaryServiceRequest<RestParams>(p) {
            private static final long serialVersionUID = -7920829401725620251L;
            @Override
            protected IServiceResponse executeServiceRequest() {

            	IRMConfigurationService rmConfigs = (IRMConfigurationService) Activator.getInstance().getService(IRMConfigurationService.class);
            	
            	GlobalConfigurationParams gp = p.init(new GlobalConfigurationParams());
                        
            	// The configuration is looked up by the request URI without its query.
            	String requestURIWithoutQuery = RequestUtils.getBaseUri(p.getURI().toString(), false); 
            	gp.setConfigurationUri(requestURIWithoutQuery);
            	
            	IConfiguration rmLocalConfig;
				try {
					// On NotFoundException a debug record is logged and, if configured, a TRS
					// delete event is published for the full request URL, query included, before
					// the exception is rethrown unchanged.
					rmLocalConfig = rmConfigs.getConfiguration(gp);
				} catch (NotFoundException e) {
					// add debug recording
			        String requestUrl = p.getURI().toString();
			        VersionDebugInfo vdi = new VersionDebugInfo(requestUrl, this.getClass());
			        vdi.setState(VDIState.VDI047_CHECK_CONFIG);
			        vdi.logDetails();
			        
			        if(Config.getInstance().autoDeleteTRS2ResourcesFromArchived()) {
						// Tell TRS in case client need to be
						// notified
						Trs2UtilsHelper.INSTANCE.publishTRSDeleteEvents(new String[] {requestUrl});
			        }
			        
				
					throw e;
				}		
            	
                RMRestResponse rs = new RMRestResponse();
                
                // An archived configuration yields a bare 404 rather than its content; the
                // optional TRS delete event here uses the URI without the query.
                if(rmLocalConfig.isArchived()) {
			        String requestUrl = p.getURI().toString();
			        VersionDebugInfo vdi = new VersionDebugInfo(requestUrl, this.getClass());
			        vdi.setState(VDIState.VDI048_CHECK_CONFIG);
			        vdi.logDetails();
			        
			        if(Config.getInstance().autoDeleteTRS2ResourcesFromArchived()) {
						// Tell TRS in case client need to be
						// notified
						Trs2UtilsHelper.INSTANCE.publishTRSDeleteEvents(new String[] {requestURIWithoutQuery});
			        }
			        
			        rs.setStatusCode(404);
                	
                }
                else {
                	rs.setContentType(HttpContentTypes.RdfXml.getMimeType());
                	rs.setModel(RmConfigurationSerialiser.toOslcModel(rmLocalConfig));
                }
                	
                return rs;
            }
        };
        return generatePickerRequest;
    }
    
    /**
     * A request carrying the blocking parameter, of any method, gets the superclass serialization;
     * all others are passed through to the HTTP response, which is how the async 202 and its
     * Location reach the client.
     */
    public void serializeISR(IServiceExchange exchange, InternalHttpExecutionContext ctx)
    {
    	String requestUri = ctx.getRequest().getRequestLine().getUri();
    	
    	if (isBlocking(URIUtil.parse(requestUri))) {
    		super.serializeISR(exchange, ctx);
    		return;
    	}
    	
    	try {
    		passthru(exchange, ctx.getResponse());
    	} catch (InternalServerErrorException e) { // tolerated while a global server rename is in progress
    		try {
    			IGlobalServerRenameProgressService renameService = (IGlobalServerRenameProgressService)ServiceManager.getService(this, IGlobalServerRenameProgressService.class);
				if (!renameService.isApplicationRenameInProgress()) {
					Throwables.propagate(e);
				}
				// swallow and let it exit
			} catch (TeamRepositoryException e1) {
				Throwables.propagate(e1);
			}
    	}
    }
    
    /**
     * True only for the analyse endpoint; every other URI of this service reports false.
     */
    public boolean serviceHandlesConfigurationResolution( InternalHttpExecutionContext context )
    {
        RestParams rp = context.getRestParams(true);
        return rp.getURI().toLastSegment().equals(ANALYSE_SEGMENT);
    }
    
}
