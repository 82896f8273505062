package com.ibm.rdm.fronting.server.rrs.publish.internal;

import com.google.common.base.Charsets;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Maps;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.RMRestClientBridge;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.discovery.IJAFProjectArea;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.link.ClientLink;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.http.IRestClient;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.internal.DirectRequestCheck;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.publish.PublishService;
import com.ibm.rdm.fronting.server.rrs.publish.utils.BadConfigurationException;
import com.ibm.rdm.fronting.server.rrs.publish.utils.DescribeInfo;
import com.ibm.rdm.fronting.server.rrs.publish.utils.PublishLinksHandler;
import com.ibm.rdm.fronting.server.rrs.publish.utils.ReportingConfiguration;
import com.ibm.rdm.fronting.server.rrs.publish.utils.RequestScope;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.calm.internal.OSLC20ContentHandler;
import com.ibm.rdm.fronting.server.services.process.IProjectAreaService;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.util.CharUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.rdm.fronting.server.util.Tracer;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class PubResourceContext {

	private final Tracer _tracer;
	private final InternalHttpExecutionContext executionContext;

    static class LinkTypeInfo {
    	public String uri;
    	public String title;
    	public String subjectToObjectLabel;
    	public String objectToSubjectLabel;
        public String sameAs;
    }
    
    static class PubAttributeDefinition {
        public String label;
        public String uri;
        public String type;
        
        public PubAttributeDefinition(String label, String uri, String type) {
            this.label = label;
            this.uri = uri;
            this.type = type;
        }

        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("URI: ");
            builder.append(uri);
            builder.append(", ");
            
            builder.append("Label: ");
            builder.append(label);
            builder.append(", ");
            
            builder.append("Type: ");
            builder.append(type);
            
            return builder.toString();
        }

        public String getLabel() {
            return label;
        }

        public String getUri() {
            return uri;
        }

        public String getType() {
            return type;
        }
    }
    
    static class PubObjectTypes {
        public String uri;
        public String name;
        public Map<String, PubAttributeDefinition> attributes = new HashMap<String, PubAttributeDefinition>();

        public PubObjectTypes(String objectUri, String name, Map<String, PubAttributeDefinition> attributes) {

            this.uri = objectUri;
            this.name = name;
            this.attributes = attributes;
        }

        public PubObjectTypes(String objectUri, String name) {

            this.uri = objectUri;
            this.name = name;
        }

        public String getUri() {
            return uri;
        }

        public String getName() {
            return name;
        }

        public Map<String, PubAttributeDefinition> getAttributes() {
            return attributes;
        }
    }
    
    private final Map<String, LinkTypeInfo> linkTypeInfoMap = new HashMap<String, LinkTypeInfo>();
    private final Map<String, List<ClientLink>> derivedLinksMap = new HashMap<String, List<ClientLink>>();
    
    private List<IJAFProjectArea> allProjectAreasList = null;       

    private boolean allResources = false;
    private final RequestScope requestScope;	

    private final Map<String, PubAttributeDefinition> attributesCache = new HashMap<String, PubAttributeDefinition>();
    private final Map<String, Document> loaded = Maps.newHashMap();
    private IProjectAreaService projectService = null;

    public LinkTypeInfo getLinkTypeInfo(final String typeUri, String resourceContext, boolean fetchOnDemand, boolean useContextConfiguration) throws Exception {
        LinkTypeInfo info = getLinkTypeInfo(typeUri);
        // Only a cache miss with fetchOnDemand set triggers a describe query; with fetchOnDemand
        // false a miss returns null.
        if (info == null && fetchOnDemand) {
        	// Project context falls back to the request scope's project when no context is given,
        	// and is left unset if both are null.
        	String prj = ((resourceContext == null) ? requestScope.getProjectURL() : resourceContext);
            RestParams restParams = new RestParams().setPreauthorizedUser();
            if(prj !=null)
            	restParams.setProjectContext(prj);
            if (useContextConfiguration) {
                getConfiguration().apply(restParams);
            } else {
            	// Without the context configuration the describe runs with no configuration URI at
            	// all.
            	restParams.setConfigurationUri(null);
            }
            
            final DescribeResult result = QueryServiceUtil.describe(typeUri, restParams).getFirstDescribeResult();
            if (result != null) {
                info = new LinkTypeInfo();
                info.uri = typeUri;
                // Assumes every described link type has a dc:terms title; a missing one fails here
                // with a NullPointerException before anything is cached.
                info.title = result.getFirstDescribeEntryNS("title", "http://purl.org/dc/terms/").getValue();
                
                DescribeEntry e = result.getFirstDescribeEntryNS("sameAs", "http://www.w3.org/2002/07/owl#");
                String sameAsUri = ((e == null) ? null : e.getValue());
                
                // No owl:sameAs means a plain generic link. Otherwise an OSLC well-known type
                // wins, then an RRM well-known type, and the generic Link is the final fallback,
                // so sameAs is never null.
                if (sameAsUri == null) {
                    info.sameAs = RRMType.WellKnownLinkType.Link.name();
                } else {
                   	OSLCLinkType lnkType = OSLCLinkType.findWellKnownType(sameAsUri);
                	info.sameAs = (lnkType == null) ? null : lnkType.name();
                    if( info.sameAs == null) {
                         RRMType.WellKnownLinkType linkType = RRMType.WellKnownLinkType.findWellKnownLinktType(sameAsUri);
                        if (linkType == null) {
                            linkType = RRMType.WellKnownLinkType.Link;
                        }
                        info.sameAs = linkType.name();
                    }
                }
                e = result.getFirstDescribeEntryNS("subjectToObjectLabel", "http://www.ibm.com/xmlns/rdm/rdf/");
                info.subjectToObjectLabel = ((e == null) ? null : e.getValue());
                
                e = result.getFirstDescribeEntryNS("objectToSubjectLabel", "http://www.ibm.com/xmlns/rdm/rdf/");
                info.objectToSubjectLabel = ((e == null) ? null : e.getValue());
                
                // Only successful describes are cached; a null describe result leaves the map
                // untouched and returns null, so the next call queries again.
                linkTypeInfoMap.put(typeUri, info);
            }
        }
        
        return info;
    }
    
    /**
     * Returns definitions keyed by slug for each URL that resolved; an empty array gives an empty
     * map, and failed URLs are logged and skipped.
     */
    public Map<String, PubAttributeDefinition> getAttributeInfo(String... urls) {
        HashMap<String, PubAttributeDefinition> attributes = new HashMap<String, PubAttributeDefinition>();
        for (String url : urls) {
            String uri = PublishServiceUtil.getSlug(url);
            // Cache key is the slug of the URL, not the full URL, so two URLs sharing a slug share
            // one cached definition.
            if (attributesCache.containsKey(uri)) {
                attributes.put(uri, attributesCache.get(uri));
            } else {
                // first query
                List<String> resourceURLs = Arrays.asList(url);
                Map<String, DescribeResult> describe = null;
                DescribeResult describeResult = null;
                try {
                    describe = QueryServiceUtil
                            .describe(resourceURLs, getExecutionContext())
                            .getDescribeResultMap();
                    describeResult = describe.get(url);
                    String label = describeResult.getFirstDescribeEntry("title").getValue();
                    String type = null;
                    // Loops until a value type is found; each pass re-describes only when the
                    // entry type ends with "AttributeDefinition", so any other type leaves type
                    // null and the loop never exits.
                    while (type == null) {
                        if (describeResult.getFirstDescribeEntry("type").getValue().endsWith("AttributeDefinition")) {
                            String range = describeResult.getFirstDescribeEntry("range").getValue();
                            resourceURLs = Arrays.asList(range);
                            describe = QueryServiceUtil.describe(resourceURLs, getExecutionContext()).getDescribeResultMap();
                            describeResult = describe.get(range);  
                            // A range with no "valueType" entry surfaces as a NullPointerException
                            // here; it is swallowed so type stays null and the loop asks again.
                            try{
                                type = describeResult.getFirstDescribeEntry("valueType").getValue();
                            }catch(NullPointerException e){
                                type = null;
                            }
                        }
                    }
                    PubAttributeDefinition attribute = new PubAttributeDefinition(label, uri, type);
                    attributes.put(uri, attribute);
                    attributesCache.put(uri, attribute);
                } catch (Exception e) {
                    PublishService.logger.warn(e.getMessage(), e);
                }
            }
        }
        return attributes;       
    }   
    
    public Map<String, PubObjectTypes> getPostResources(String url, String query, String name, Map<String, String> extraHeaders, boolean describeAttributes) throws Exception {                 
        Map<String, PubObjectTypes> objectTypes = new HashMap<String, PubObjectTypes>();          
        HttpPost post = new HttpPost(url);
        RMRestClientBridge.passThru(post, executionContext.getRequest(), name, extraHeaders);
        ByteArrayEntity e = new ByteArrayEntity(query.getBytes(Charsets.UTF_8));
        e.setContentType(HttpContentTypes.TextPlain
                .getMimeType());
        post.setEntity(e);               
        HttpResponse internalResponse = RMRestClientBridge.dispatch(post, RMRestClientBridge.createEmptyResponse());        
        if (internalResponse == null) {
            throw new RRSException("Post failed for " + url);
        }
        // A 410 (Gone) gives null rather than an error, so callers must handle a null map apart
        // from an empty one; any other non-200 status throws with the reason phrase.
        if (internalResponse.getStatusLine().getStatusCode() != 200) {            
            if(internalResponse.getStatusLine().getStatusCode() == 410)
                return null;
            else
                throw new RRSException(internalResponse.getStatusLine().getReasonPhrase());
        }       
        Model model = ModelFactory.createDefaultModel();
        InputStream in = internalResponse.getEntity().getContent();
        model.read(in, null);            
        ResIterator iter = model.listResourcesWithProperty(RRMType.hasAttribute);           
        while (iter.hasNext()) {
            Resource hasAttributeResource = iter.next();
            // Result keys are local names, not full URIs, so types whose URIs share a local name
            // overwrite each other.
            String objectUri = hasAttributeResource.getLocalName();
            String title = hasAttributeResource.getProperty(RRMType.title).getString();                                    
            // Describing attributes costs one or more describe round-trips per hasAttribute value,
            // which getAttributeInfo caches across calls.
            if (describeAttributes) {
                StmtIterator stmtIterator = hasAttributeResource.listProperties(RRMType.hasAttribute);
                Map<String, PubAttributeDefinition> attributes = new HashMap<String, PubAttributeDefinition>();
                while (stmtIterator.hasNext()) {
                    Statement hasPropertyStatement = stmtIterator.next();
                    attributes.putAll(getAttributeInfo(((Resource)hasPropertyStatement.getObject()).getURI()));
                }
                objectTypes.put(objectUri, new PubObjectTypes(objectUri, title, attributes));
            } else {
                objectTypes.put(objectUri, new PubObjectTypes(objectUri, title));
            }
        }       
        return objectTypes;
    }
    
    public Document getResourceDocument(String uri, ReportingConfiguration configuration) throws Exception {
        
        final String _source = Tracer.getSource(this, "getResourceDocument");
        _tracer.call(_source, new Object[] { uri, configuration});

        Document resourceDOM = null;
        // Check for direct request forgery
        if (DirectRequestCheck.isDirectRequestSafe(uri) == false) {
            DirectRequestCheck.handlePossibleDirectRequestAttack(uri);
        }
        // Starts from a copy of the execution context's parameters so the configuration changes
        // below do not leak into the shared context.
        RestParams params = (RestParams) getExecutionContext().getRestParams().init(new RestParams());  
        // A non-default configuration is applied as is. The global default is swapped for the
        // resource project's default configuration and leaves params unchanged when the project is
        // unknown. With no configuration both configuration URIs are cleared.
        if(configuration != null) {
            if(! configuration.isGlobalDefault()) 
                configuration.apply(params);
            else {
                String projectUri = this.getResourceProject(uri);
                if(projectUri != null) {
                    params.setConfigurationUri( this.getDefaultConfiguration(projectUri).getUri());
                    params.setProjectContext(projectUri);
                }
            }
        }else {
        	params.setConfigurationUri(null);
        	params.setGlobalConfigurationUri(null);
        }

        params.setURI(uri);
        _tracer.debug("Getting resource", new Object[] { params });
        IServiceRequest isr = IRestClient.GET.create(params);
        IServiceResponse response = isr.execute();
        InputStream stream = null;
        if (response != null
                && (stream = (InputStream) response
                        .getAdapter(InputStream.class)) != null) {
            String streamContents = StreamUtil
                    .inputStreamToString(stream);
            InputSource source = null;
            // A blank body produces a null InputSource, which is still passed to
            // loadDOMInputSource.
            if (!CharUtil.isNullOrBlank(streamContents))
                source = new InputSource(new StringReader(
                        streamContents));
            resourceDOM = PublishServiceUtil.loadDOMInputSource(source);

            _tracer.endCall(_source);
            return resourceDOM;
        }

        // A null response or a response with no stream is logged and returns null instead of
        // throwing, so callers must check for null.
        _tracer.warn("Null response for " + uri, new Object[] { uri });
        PublishService.logger.error("GET failure for the following resource : " + uri, new RRSException("Null response"));

        _tracer.endCall(_source);
        return null;
    }
    
    public Document getResourceDocument(String uri) throws Exception {
        return getResourceDocument(uri, getConfiguration());
    }
    
    public String generateImageRendering (DescribeInfo info) throws BadConfigurationException {
        return generateImageRendering(info.uri, info.format,info.eTag);
        
    }
    
    public String getCoreId(String uri) {

		Document document;
		// startHarvesting takes an array, so the single URI is wrapped; the loaded document is
		// then read from the loaded map by the same URI.
		String[] ids = new String[1];
		ids[0] = uri;
		String coreuri = "";
		try
		{
			startHarvesting(ids);
			document = loaded.get(uri);
			NodeList nodeList = PublishServiceUtil.xPathQuery(document, "/rdf:RDF/rm:Artifact/rm:boundArtifact");
			if (nodeList != null && nodeList.getLength() > 0)
			{
				// Takes the first attribute of the first boundArtifact element as the bound URI,
				// then keeps only its slug.
				coreuri =  nodeList.item(0).getAttributes().item(0).getNodeValue();
				coreuri = PublishServiceUtil.getSlug(coreuri);
			}
		}
		catch (Exception e)
		{
			PublishService.logger.warn(e.getMessage(), e);
		}
    	// Returns the empty string when nothing is bound or any step fails.
    	return coreuri;
    }

    public String generateImageRendering (String uri, String format, String eTag) throws BadConfigurationException {
        
        final String _source = Tracer.getSource(this, "generateImageRendering");
		_tracer.call(_source, new Object[] { uri, format, eTag });
		String renderStr = "";

		StringBuffer renderImg =  new StringBuffer(Config.getInstance().getRDMFrontSideURL());
		renderImg.append("/");
		renderImg.append(RRCConstants.Service.ConverterProxy.getFrontingName());
		renderImg.append("/render?resourceURL=");
		// The URI and format are appended without URL encoding; "%23" is an encoded '#' put in
		// front of the format.
		renderImg.append(uri);
		renderImg.append("&contentType=%23");
		renderImg.append(format);
		renderImg.append("&doSuppressHtmlCreation=true");

    	ReportingConfiguration configuration = getConfiguration();
    	// The global default resolves to the resource project's default configuration, and another
    	// global configuration resolves to the working configuration for this URI; a null result
    	// leaves the configuration parameter out of the URL.
    	if(configuration.isGlobalDefault())
    		configuration = getDefaultConfiguration(getResourceProject(uri));
    	else if (configuration.isGlobal())
    		configuration = getWorkingConfiguration(configuration.getGlobalUri(),uri);
	
	 	if(configuration !=null){
	 		renderImg.append("&");
	 	 	// Global configurations go under "Configuration-Context", local ones under
	 	 	// "vvc.configuration".
	 	 	if(configuration.isGlobal())
	 	 		renderImg.append("Configuration-Context");
	 	 	else
	 	 		renderImg.append("vvc.configuration");
	 	 	renderImg.append("=");
	 	 	renderImg.append(configuration.getUri());
    	 
	 	}
	 	renderImg.append("&private=true&accept=*");
	 	renderStr = renderImg.toString(); 	 
	 	
		_tracer.debug("Renderer request: " + renderStr, new Object[0]);
        
        _tracer.endCall(_source);
        return renderStr;
    }
    
    public synchronized List<IJAFProjectArea> getNonArchivedProjects()  throws Exception {
    	return getProjectService().getProjectAreas();
    }    

    private IProjectAreaService getProjectService() {
    	if(projectService == null) {
    		projectService = (IProjectAreaService) Activator.getInstance().getService(IProjectAreaService.class);
    	}
    	return projectService;
    }
    
    public boolean isArchivedProject(String projectUrl) throws Exception {    	
    	// Loaded once per context, including archived areas; later calls reuse the list even if
    	// project areas change. An unknown URL counts as not archived.
    	if(allProjectAreasList == null){
    		getExecutionContext();
    		allProjectAreasList = ((IProjectAreaService)Activator.getInstance().getService(IProjectAreaService.class)).getProjectAreasIncludeArchived();
    	}
    	for(IJAFProjectArea projectArea:allProjectAreasList) {
			if(projectArea.getUrl().equals(projectUrl)) {
				return projectArea.isArchived();
			}
		}
    	return false;
    }

    public Map<String, List<ClientLink>> getDerivedLinksMap() {
        return derivedLinksMap;
    }
    
    public void setAllResources(boolean allResources) {
    	this.allResources = allResources;
    }
    
    public boolean isAllResources () {
    	return allResources;
    }

    private PublishLinksHandler linksHandler = null;
	public void startGettingLinkInfo(final String[] artifactUris) {
		// Link fetching starts only on the first call; later calls ignore their artifact URIs.
		if(linksHandler == null) {
			linksHandler = new PublishLinksHandler(this);
			linksHandler.startGettingLinks(artifactUris);
		}
	}
	
	public List<Result> getLinkResults(String resourceUri) throws Exception {
		String _source = Tracer.getSource(this, "getLinkResults");
		_tracer.call(_source, new Object[]{resourceUri});		
				
		final String mvResourceUri = OSLC20ContentHandler.convertViewURIToMaterializedViewURI(resourceUri).toString();
		// The default GC marker URI has no project, so the project lookup is skipped for it.
		String project = ("http://DEFAULT.GC".equals(mvResourceUri)  ? null : getResourceProject(mvResourceUri));

		// ETL mode always keys the links cache by the implicit GC; only non-ETL mode uses the
		// request's configuration.
		ReportingConfiguration configuration = ReportingConfiguration.IMPLICIT_GC;
		if(isNonEtlMode())
			configuration = getConfiguration();
		final String mapToken = configuration.getUri();
		 
		// Only all-resources requests use the shared repository links map keyed by configuration
		// URI; others use linksHandler, which needs startGettingLinkInfo to have run first.
		if(isAllResources() && shouldBuildLinksCache()) {
			_tracer.debug("Generic request detected, subjects; using the repository links map", new Object[]{mapToken});
			SelfAwareLinksMap linksMap = ShortLivedAutoScrubber.getMap(mapToken, SelfAwareLinksMap.class);
			if(linksMap.requiresInitialization()) {
				if(linksMap.initializationInProgress()) {
					_tracer.warn("Links cache is being initialized; waiting...");
					long timeout = ((IConfig) Activator.getInstance().getService(IConfig.class)).getRDMPublishLinksCacheInitializationTimeout();
					Stopwatch timer = Stopwatch.createStarted();
					try {
						// Polls once a second. A negative timeout means wait forever; otherwise it
						// throws once the elapsed milliseconds pass the timeout, e.g. a timeout of
						// 30000 throws on the first check after 30 seconds.
						while(linksMap.initializationInProgress()) {
							Thread.sleep(1000);
							if( (-1 < timeout) && (timeout < timer.elapsed(TimeUnit.MILLISECONDS))) {
								_tracer.warn("Abandoning the wait for links cache initialization after " + timer.elapsed(TimeUnit.SECONDS) + " seconds ");
								throw new Exception(String.format("Links cache initialization in progress. Waiting timed out after %s seconds; retry the request later", timer.elapsed(TimeUnit.SECONDS))); 
							}
						}
					} catch (InterruptedException xcp) {
						_tracer.warn(xcp.getMessage());									
					} 
				} else {
					_tracer.warn(String.format("Unitialized/scrubbed repository links cache for token %s; rebuilding...", mapToken));
					// The ETL builder is used for a full load, or in ETL mode when the new cache
					// builder is enabled; otherwise the project-scoped query is used.
					if((isEtlMode() && ((IConfig) Activator.getInstance().getService(IConfig.class)).useNewLinksCacheBuilder()) || isFullLoad())
						etlQueryForRepositoryLinksAndInitializeTheCache(linksMap);
					else
						queryForRepositoryLinksAndInitializeTheCache(linksMap, (String)project, mapToken);
				}
			} 
			List<Result> results = linksMap.get(mvResourceUri);
			try {
				// A resource with no entry gets an empty list, never null.
				return (results != null ) ? results : new ArrayList<Result>();
			} finally {
				_tracer.endCall(_source);
			}
		} else {
			try {
				return linksHandler.getWhenAvailable(mvResourceUri);
			} finally {
				_tracer.endCall(_source);
			}
		}
	}
	
}
