package com.ibm.rdm.fronting.server.compact.internal.loader;

import com.google.common.collect.Lists;
import com.hp.hpl.jena.datatypes.RDFDatatype;
import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.datatypes.xsd.XSDDuration;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.OslcConfig;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.requirements.Artifact;
import com.ibm.rdm.fronting.server.common.requirements.Attribute;
import com.ibm.rdm.fronting.server.common.types.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.types.AttributeType;
import com.ibm.rdm.fronting.server.common.types.BaseType;
import com.ibm.rdm.fronting.server.common.types.ListItem;
import com.ibm.rdm.fronting.server.common.views.GridView;
import com.ibm.rdm.fronting.server.common.views.GridViewState;
import com.ibm.rdm.fronting.server.common.views.IViewExecutionService;
import com.ibm.rdm.fronting.server.common.views.ViewNs;
import com.ibm.rdm.fronting.server.common.views.ViewQueryResults;
import com.ibm.rdm.fronting.server.common.views.ViewState;
import com.ibm.rdm.fronting.server.compact.internal.CompactParams;
import com.ibm.rdm.fronting.server.compact.internal.info.ArtifactCompactInfo;
import com.ibm.rdm.fronting.server.compact.internal.info.AttributeDefinitionDetails;
import com.ibm.rdm.fronting.server.compact.internal.info.AttributeValue;
import com.ibm.rdm.fronting.server.compact.internal.info.UserDetails;
import com.ibm.rdm.fronting.server.core.CoreServices;
import com.ibm.rdm.fronting.server.core.IServiceExchange;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.artifacts.ArtifactParams;
import com.ibm.rdm.fronting.server.core.artifacts.IArtifactService;
import com.ibm.rdm.fronting.server.core.artifacts.internal.ArtifactService;
import com.ibm.rdm.fronting.server.core.http.IRestClient;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.internal.FakeContext;
import com.ibm.rdm.fronting.server.core.internal.FakeRequest;
import com.ibm.rdm.fronting.server.core.query.IQueryService;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.exception.NotFoundException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.configurations.RepositoryVersion;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectAreaService;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.Formatter;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.rdm.rql.expr.RqlQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.osgi.util.NLS;

public abstract class DataLoader<T> {

	private static Log logger = LogFactory.getLog(DataLoader.class);
	
	public static final String REVISION_PARAM = "?revision=";
	
	public static final Log perfLoggerDL = PerfLog.getPerfLogger(DataLoader.class);
	
	/**
	 * Load the data as needed
	 * @param context The calling context - contains parameters used to 
	 * customize the response.
	 * @return A data object 
	 */
	public abstract T load(CompactParams context);

	/**
	 * Load the attribute definition details for the URI.
	 * @param context The calling context.
	 * @param attrDefUri The URI of the attribute definition to load
	 * 
	 * @return Data about the ArtifactDefinition whose URI is passed.
	 */
	protected AttributeDefinitionDetails loadAttributeDefinition(
			CompactParams context, String attrDefUri) {
		// Returns null when the project type system does not know the URI.
		AttributeDefinitionDetails ad = null;
		AttributeDefinition attributeDef = Activator.getInstance()
				.getProjectTypeSystem(
						context.getProjectContext(),context.getConfigurationUri()).getAttributeDefinition(
								attrDefUri);

		if (attributeDef != null) {
			ad = new AttributeDefinitionDetails();
			ad.setUri(attributeDef.getUrl());
			ad.setTitle(attributeDef.getTitle());
			ad.setSameAs(attributeDef.getSameAs());
			ad.setMandatory(attributeDef.isMandatory());
			ad.setMultiValued(attributeDef.isMultiValued());
			ad.setWorkflow(attributeDef.isWorkflow());
		}
		return ad;
	}
	
	/**
	 * Load an attribute type's details and descendants & ancestors
	 * @param uri The attribute type's url
	 * @return An object with all the details of the attribute type
	 */
	protected BaseType loadAttributeType(CompactParams context,
		String uri) {
		
		String configurationURI = null;
		// With a global configuration set, the component configuration is worked out from the type
		// URI. A NotFoundException is taken to mean the type is not accessible, and null is
		// returned.
		if (context.getGlobalConfigurationUri() != null ){
			// Compare called in gc context and 
			// We need to find the component configuration from the global configuration,
			// based on the attribute type's URI. This will be used in the type system. 
			// The artifact uri is fake in this case, we don't have an artifact...
			// We create a fake context only for this method.

			FakeContext tempContext = FakeContext.fakeContext(context, context.getMethod());
			try {
				configurationURI = tempContext.getConfigurationBasedonGlobalConfiguration(uri, context.getGlobalConfigurationUri());
			} catch (NotFoundException e) {
				// We don't know this attribute type, so we don't have access to it:
				return null;
			}
		} else {
			configurationURI = context.getConfigurationUri();
		}

		// The type system is keyed by the component, not the project context as in
		// loadAttributeDefinition.
		IProjectTypeSystem projecTypeSystem = Activator.getInstance()
				.getProjectTypeSystem(getTypeSystemContextKey(context),
						configurationURI);

		return projecTypeSystem.getType(uri);
	}
	
	/**
	 * The key is simply the component of the context.
	 */
	protected static String getTypeSystemContextKey(CompactParams context){
		String typeSystemContext = null;
		typeSystemContext = context.getComponent();
		return typeSystemContext;
	}

	/**
	 * Describe a resource. The described model is cached in the context.
	 * @param context The requesting context
	 * @param requestURI The URI of the resource
	 * @return The described Model containing RRM metadata about the resource.
	 */
	public static Model describeResource(CompactParams context, String requestURI) {
	    return describeResource(context, requestURI, null);
	}

	/**
	 * Retrieve a resource as a Model. The resource's model is NOT cached in the context.
	 * @param context The requesting context
	 * @param requestURI The URI of the resource
	 * @param failError error message to be logged in case of failure
	 * @return The described Model containing the data about the resource.
	 */
	public static Model getResourceAsModel(CompactParams context, String requestURI, String failError) {
	    return getResourceAsModelForURI(context, requestURI, null, failError);
	}

	public static Model describeResource(CompactParams context, String requestURI, String revision) {
		Model rrmModel = null;
		// The cache is keyed by request URI only, not by revision, so once a URI is cached every
		// later call returns that model whatever revision is asked for. A null model is stored
		// too, but is looked up as a miss and fetched again.
		if(context.getUserData(requestURI) == null){
		    if(revision != null) {
		        rrmModel = getResourceAsModelForURI(context, requestURI, revision, null);
		        context.setUserData(requestURI, rrmModel);
            } else {
                IServiceInfoRegistry registry = (IServiceInfoRegistry) Activator.getInstance().getService(IServiceInfoRegistry.class);
                IRRSResourceMapping mapping = registry.getResourceMapping(requestURI);
                
                // For a service-06-aware mapping that is not the Resources service, no branch runs
                // and rrmModel stays null; that null is cached and returned.
                if (RepositoryVersion.isService06Aware(mapping.getAssociatedServiceInfo())) {                
                    if (RRCConstants.Service.Resources.equals(mapping.getAssociatedServiceInfo())) {
                        // This read uses the parameters copied from the context, with the URI set
                        // to requestURI.
                        ArtifactParams aParams = (ArtifactParams)context.init(new ArtifactParams());               
                        aParams.setURI(requestURI);
                        IServiceResponse response = ArtifactService.READ.create(aParams).execute();
                        rrmModel = (Model) response.getAdapter(Model.class);

                    } 
                } else { // Not a resource service...
                    IQueryService queryService = (IQueryService) Activator.getInstance().getService(IQueryService.class);
                    
                    QueryParams params = (QueryParams)context.init(new QueryParams());
                    params.setIncludeVersionGraph(false);
                    params.setDontVersion(context.getDontVersion());
                    IServiceResponse response = queryService.describe(params.setURIs(new String[]{requestURI}));
                    rrmModel = (Model) response.getAdapter(Model.class);
                    // The component triple is added only when the describe actually returned the
                    // resource; otherwise the storage service is never called.
                    if (rrmModel.containsResource(rrmModel.getResource(requestURI))) {
                        
                        StorageParams sp = (StorageParams)context.init(new StorageParams());
                        IServiceResponse getResp = IStorageService.RETRIEVE.create(sp.setURI(requestURI)).execute();
                        String componentUrl = getResp.getComponentUrl();
                        Resource compResource = rrmModel.createResource(componentUrl);
                        // The component URL from storage is attached to the described resource
                        // with an oslc_config component statement, so callers can read the
                        // component from the cached model.
                        rrmModel.add(rrmModel.getResource(requestURI), OslcConfig.component, compResource);
                    } 
                }
                context.setUserData(requestURI, rrmModel);
            }
		}else{
			rrmModel = (Model) context.getUserData(requestURI);
		}	
		return rrmModel;
	}

	/**
	 * Retrieve a resource as a Model.
	  * @param context The requesting context
	 * @param requestURI The URI of the resource
	 * @param revision The revision of the resource
	 * @param failError error message to be logged in case of failure
	 * @return The described Model containing the data about the resource. null if not found. 
	 */
	public static Model getResourceAsModelForURI(CompactParams context, final String requestURI, String revision, String failError) {
	    Model model = null;
	    String modifiedRequestURI = requestURI;

	    // Any URI that contains "users" anywhere goes to the REST client, and the revision is
	    // ignored on that path.
	    if (requestURI.contains("users")) {
	        try {
	            RestParams params = (RestParams)context.init(new RestParams());               
	            IServiceResponse response = IRestClient.GET.create(params
                    .setURI(modifiedRequestURI)).execute();
	            model = (Model) response.getAdapter(Model.class);
	        } catch (Exception e) {
	            // Failures are only logged, and the method returns null. failError is the NLS
	            // pattern, with {0} bound to the URI; the callers in this class that pass a null
	            // failError rely on NLS.bind accepting it.
	            logger.warn(NLS.bind(failError, modifiedRequestURI));
	        }
	    } else {
    
    	    // The revision is added as a query parameter, e.g. ".../res1" with revision "3"
    	    // becomes ".../res1?revision=3". The same string is used in the warning.
    	    if(revision != null)
        	    modifiedRequestURI += REVISION_PARAM + revision;
    	    
    	    try {
        	    // Retrieve resource from storage
    	        StorageParams params = (StorageParams)context.init(new StorageParams());
                IServiceResponse response = IStorageService.RETRIEVE.create(params
                                .setURI(modifiedRequestURI)).execute();
    	        model = (Model) response.getAdapter(Model.class);
        	} catch (Exception e) {
        	    logger.warn(NLS.bind(failError, modifiedRequestURI));
        	}
	    }
	    
	    return model;
	}

    /**
     * Retrieve a resource as a Model.
     * @param context The requesting context
     * @param requestURIs The URIs of the resources
     * @param failError error message to be logged in case of failure
     * @return The described List of Models containing the data about the resources. An entry is null if that resource could not be fetched. 
     */
    public static List<Model> getResourcesAsModel(CompactParams context, List<String> requestURIs, String failError) {
        // The result list matches the list of exchanges position by position, and
        // requestURIs.get(i) names the failed URI. This depends on CoreServices.bulk returning one
        // exchange for each request, in the same order.
        List<Model> model = Lists.newArrayListWithExpectedSize(requestURIs.size());

        if (requestURIs.size() > 0) {
            List<IServiceRequest> batchCmd = createBatchFetchRequest(context, requestURIs);
            List<IServiceExchange> exchanges = CoreServices.bulk(context, batchCmd);
            for (int i = 0; i < exchanges.size(); i++) {
                IServiceExchange cmd = exchanges.get(i);
                try {
                    model.add((Model) cmd.getResponse().getAdapter(Model.class));
                } catch (Exception e) {
                    logger.warn(NLS.bind(failError, requestURIs.get(i)), e);
                    // A null is added instead of skipping, so position i in the result still
                    // matches requestURIs.get(i).
                    model.add(null);
                }
            }
            
            return model;
        }
        
        return model;
    }

    /**
     * Executes a view query to fetch the data needed by compact pages.
     * 
     * @param resourceUris
     * @param properties
     *            list of attribute property paths to fetch (captures and understands how the attribute value is represented)
     * @return list of query result objects. Each query result object captures all of the subject's query results (single relationship value)
     */
    public static ViewQueryResults executeViewQueryForMultipleCompactResources(
                                                                         CompactParams context,
                                                                         Collection<String> resourceUris,
                                                                         String ... properties) {
        StringBuffer rowQuery = new StringBuffer();
        // An empty properties array selects every property of R1 ("select R1, R1.*"); a null array
        // falls to the else branch, where the for-each loop throws a NullPointerException.
        if (properties != null && properties.length == 0) {
            rowQuery.append("select R1, R1.*");
        } else {
            rowQuery.append("select R1");
            for (String property: properties) {
                rowQuery.append(", R1." + "<" + property + ">");
            }
        }

        rowQuery.append("\nwhere R1 in ");
        boolean first = true;
        IConfig config = (IConfig) Activator.getInstance().getService(IConfig.class);
        for (String resourceUri: resourceUris) {
        	// Only URIs under the front-side URL go into the query; others are skipped silently. A
        	// null URI is not skipped and is written as "<null>".
        	if(resourceUri!= null && !resourceUri.startsWith(config.getRDMFrontSideURL())){
        		continue;
        	}
            if (!first) {
                rowQuery.append(",");
            }

            rowQuery.append("<" + resourceUri + ">");
            first = false;
        }

        ViewQueryResults results = null;
        // If no URI survived the filter, "first" is still true and the query would end in a bare
        // "where R1 in ", so an empty result with count 0 is returned without running it.
        if (first) {
            QueryResults emptyResults = new QueryResults();
            emptyResults.setResults(new ArrayList<>());
            results = new ViewQueryResults(emptyResults);
            results.setCount(0L);
        } else {
            results = executeViewQuery(context, rowQuery);
        }
        return results;
    }


    /**
     * Low level: executes the RQL view query
     * 
     * Most callers should use one of the exported DataLoader.xyz methods in this class rather than making RQL queries directly.
     * 
     * @param context
     * @param rowQuery
     * @return
     */
    private static ViewQueryResults executeViewQuery(CompactParams context,
    												StringBuffer rowQuery) {
    	GridView gridView = new GridView();
		Model viewModel = gridView.getModel();
		ViewNs.setPrefixes(viewModel);
		
		ViewState viewState = new GridViewState(viewModel);
		// Large fetch, full objects and counting are turned off, so the results carry no total
		// count.
		viewState.setFetchLargeEnabled(false);
		viewState.setFullObjectEnabled(false);
		viewState.setCountEnabled(false);
		
		gridView.setViewState(viewState);
		
		RqlQuery rowQueryExpr = RqlQuery.parse(viewModel, rowQuery.toString());
		gridView.setRowQuery(rowQueryExpr);
		
		// The view runs under a fake context whose request is a REST copy of the caller's
		// parameters, which lets its headers be changed below.
		FakeContext c = FakeContext.fakeContext(context);
        c.setRequestForFakeContext(FakeRequest.create((RestParams)context.copy(new RestParams())));
		
        //
        // Drop the owning context headers when a global configuration is set, or when the
        // project context has no configuration management enabled.
        //
        boolean optOut = false;
        // Opt-out applies only when a project context exists, no global configuration is set, and
        // configuration management is off for that project.
        if (context.getProjectContext() != null) {
            if ((context.getGlobalConfigurationUri() == null) && !ProjectAreaService.isCMEnabled(context.getProjectContext())) {
                optOut = true;
            }
        }
        
        // Both owning-context header names are removed from the fake request only, so the caller's
        // request keeps its headers.
        if (context.getGlobalConfigurationUri() != null || optOut) {
            c.getRequest().removeHeaders("net.galbenia.jfs.owning-context");
            c.getRequest().removeHeaders("X-Jazz-Owning-Context");
        }
                
		IViewExecutionService executionService = (IViewExecutionService) Activator.getInstance().getService(IViewExecutionService.class);
		ViewQueryResults results = executionService.createGridViewExecutor(c, gridView).executeGridViewRequest(gridView);
		
		return results;
    }

    private static List<IServiceRequest> createBatchFetchRequest(CompactParams context,
                                    List<String> requestURIs) {

        List<IServiceRequest> batchCmd = Lists.newArrayList();
        // urlMap is always null here, so no URL is ever remapped and the block below never runs.
        Map<String, String> urlMap = null; // originalURL -> newurl mapping
        for (String resourceUrl : requestURIs) {
            if (urlMap != null) {
                // remap the url if needed.
                resourceUrl = urlMap.get(resourceUrl);
            }
            // URLs on the shared JFS server are fetched directly, with user URLs through REST and
            // others through storage. Every other URL, null included, becomes an artifact read.
            if (resourceUrl != null && resourceUrl.startsWith(Config.getInstance().getSharedJFSServerURL())) {
                if(resourceUrl.contains("users")) {
                    RestParams params = ((RestParams)context.init(new RestParams())).setURI(resourceUrl);
                    batchCmd.add(IRestClient.GET.create(params));
                }
                else {
                    StorageParams params = ((StorageParams)context.init(new StorageParams())).setURI(resourceUrl);
                    batchCmd.add(IStorageService.RETRIEVE.create(params));
                }
            } else {
                ArtifactParams aparams = ((ArtifactParams)context.init(new ArtifactParams()));
                batchCmd.add(IArtifactService.READ.create(aparams.setURI(resourceUrl)));
            }
        }
        return batchCmd;
    }

	
	/**
	 * Formats attribute value using attr.datatype()
	 * @param ad
	 * @param context
	 * @param attr
	 * @param value
	 * @return
	 */
	protected AttributeValue formatValue(AttributeDefinitionDetails ad, 
										CompactParams context,
										Attribute attr,
										String value){
        RDFDatatype datatype = attr.getDatatype();
        Attribute.Type type = attr.getType();
        
		boolean isHyperlink = false;
		String formattedValue = value;
		// A null value shows as "", but removeDataType and the startsWith checks below still get
		// the null value.
		if(value == null){
			formattedValue = "";
		}
		// The raw value (with datatype removed) is kept as the value, while formattedValue becomes
		// the display text.
		value = Formatter.removeDataType(value);
		
        if (type == Attribute.Type.RESOURCE) {
			if (value.startsWith(UserDataLoader.USER_URL_PREFIX)) {
		        UserDetails user = UserDataLoader.getInstance().load(context, value);
		        isHyperlink = user.isUserHyperlink();
		        formattedValue = user.getLink();
			} else {
				formattedValue = getEnumValueName(value, context);
				// A resource that is neither a user nor a known enum entry shows as an empty
				// string.
				if(formattedValue == null){
					formattedValue = "";
				}
			}
		} else if (XSDDatatype.XSDdateTime.equals(datatype)) {
            Date date = Formatter.dateTimeFromXsdString(value);
            formattedValue = Formatter.formatCompactRenderDateTime(date);
		} else if (XSDDatatype.XSDdate.equals(datatype)) {
			Date date = Formatter.dateFromXsdString(value);
            formattedValue = Formatter.formatCompactRenderDate(date);
		} else if (XSDDatatype.XSDtime.equals(datatype)) {
			Date date = Formatter.timeFromXsdString(value);
            formattedValue = Formatter.formatCompactRenderTime(date);
		} else if (XSDDatatype.XSDduration.equals(datatype)) {
			XSDDuration duration = Formatter.durationFromXsdString(value);
            formattedValue = Formatter.formatCompactRenderDuration(duration);
		}
		return new AttributeValue(ad, formattedValue, value, isHyperlink);
	}
	
	/**
	 * Formats a string based on the provided data type and the hint provided by the query
	 * results.
	 * 
	 * In particular enumeration data is carried in the attrValBinding and the displayable
	 * string is carried in enumValBinding. This method understands that convention.
	 * 
	 * @param ad
	 * @param context
	 * @param attrValBinding
	 * @param enumValBinding
	 * @return
	 */
	protected AttributeValue formatValueFromQuery(AttributeDefinitionDetails ad, 
	                                              CompactParams context,
	                                              Binding attrValBinding, 
	                                              Binding enumValBinding) {
	    
		boolean isHyperlink = false;
		boolean isDateTime = false;
		String formattedValue = null;
		
		Binding.BINDING_TYPE bindingType = attrValBinding.getBindingType();
		
		String value = null;
		
		// Note that queries don't return a datatype for resource fields. Therefore, if the value looks like a URI assume that its a resource 
		if(bindingType == Binding.BINDING_TYPE.URI) {
			value = attrValBinding.getUri();
			formattedValue = value;
			
			if (formattedValue == null)
				return null;
			
			if (formattedValue.startsWith(UserDataLoader.USER_URL_PREFIX)) {
		        UserDetails user = UserDataLoader.getInstance().load(context, formattedValue);
		        isHyperlink = user.isUserHyperlink();
		        formattedValue = user.getLink();
			} else {
			    // hint: formatted value is stored in the enumValBinding.
			    // value only stores the URI of the enum.
		        if((enumValBinding == null) || (enumValBinding.getLiteral() == null)) {
		            return null;
		        }
				formattedValue = enumValBinding.getLiteral().getContent();
			}
	    } else {
	    	value = attrValBinding.getLiteral().getContent();
	    	String datatype = attrValBinding.getLiteral().getDatatype();
	    	
	    	formattedValue = value;
	    
	    	if (formattedValue == null) {
	    		return null;
	    	}
	    	
	    	// Datatypes are compared by URI string here, because query literals carry the datatype
	    	// as text. Only dateTime values are marked with isDateTime.
	    	if (XSDDatatype.XSDdateTime.getURI().equals(datatype)) {
	    		Date date = Formatter.dateTimeFromXsdString(value);
	    		formattedValue = Formatter.formatCompactRenderDateTime(date);
	    		isDateTime = true;
	        } else if (XSDDatatype.XSDdate.getURI().equals(datatype)) {
	        	Date date = Formatter.dateFromXsdString(value);
	        	formattedValue = Formatter.formatCompactRenderDate(date);
	        } else if (XSDDatatype.XSDtime.getURI().equals(datatype)) {
	        	Date date = Formatter.timeFromXsdString(value);
	        	formattedValue = Formatter.formatCompactRenderTime(date);
	        } else if (XSDDatatype.XSDduration.getURI().equals(datatype)) {
	        	XSDDuration duration = Formatter.durationFromXsdString(value);
	        	formattedValue = Formatter.formatCompactRenderDuration(duration);
	        }
	    }
	
		return new AttributeValue(ad, formattedValue, value, isHyperlink, isDateTime);
	}
	
    protected QueryResults queryForAttributes(CompactParams context, Artifact artifact) {

        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("PREFIX rdf:<" + XmlNamespaces.Rdf.getURL() + ">\n");
        queryBuilder.append("PREFIX jazz:<" + XmlNamespaces.Jfs.getURL() + ">\n"); 
        queryBuilder.append("PREFIX xsd:<" + XmlNamespaces.Xsd.getURL() + ">\n");
        queryBuilder.append("PREFIX dc:<" + XmlNamespaces.DcTerms.getURL() + ">\n");
        queryBuilder.append("PREFIX rm:<" + XmlNamespaces.RRS30.getURL() + ">\n");
        queryBuilder.append("PREFIX owl:<" + XmlNamespaces.OWL.getURL() + ">\n");
        queryBuilder.append("PREFIX rmattruris:<" + XmlNamespaces.RMAttrUris.getURL() + ">\n");
        queryBuilder.append("SELECT ?R1 ?attrDef ?attrDefTitle ?value ?isMultiValued ?isMandatory ?sameAs ?enumValue ?valueType WHERE {\n");
        
        // Only attributes with a value on the artifact match, because the value triple is
        // required; unset attributes produce no row.
        queryBuilder.append("<" + artifact.getUrl() + "> rm:ofType ?typeUrl. \n");
        queryBuilder.append("?typeUrl rm:hasAttribute ?attrDef. \n");
        queryBuilder.append("?attrDef rm:matchingProperty ?matchPropUrl. \n");
        queryBuilder.append("<" + artifact.getUrl() + "> ?matchPropUrl ?value. \n");
        queryBuilder.append("?attrDef dc:title ?attrDefTitle. \n");
        queryBuilder.append("OPTIONAL { ?attrDef rm:mandatory ?isMandatory }\n");
        queryBuilder.append("OPTIONAL { ?attrDef rm:multiValued ?isMultiValued }\n");
        queryBuilder.append("OPTIONAL { ?attrDef owl:sameAs ?sameAs }\n");
        queryBuilder.append("OPTIONAL { ?attrDef rm:range ?range . ?range rm:valueType ?valueType }\n");
        queryBuilder.append("OPTIONAL { ?value dc:title ?enumValue }\n");
        // ?enumValueNum is not selected but is used to sort, so the rows of a multi-valued enum
        // come in order of their rdf:value.
        queryBuilder.append("OPTIONAL { ?value rdf:value ?enumValueNum }\n");
       
        queryBuilder.append(" } \n");
        queryBuilder.append(" ORDER BY ?attrDef ?enumValueNum");
        String queryString = queryBuilder.toString();
        IQueryService queryService = (IQueryService) Activator.getInstance().getService(IQueryService.class);

        QueryParams params = (QueryParams)context.init(new QueryParams());
        params.setSyntax("ARQ").setProjectContext(context.getProjectContext());
        IServiceResponse queryResponse = queryService.query(params.setQuery(queryString));
        // autopage pulls in every page, so the caller gets all the rows and not just the first
        // page.
        QueryResults queryResults = queryService.autopage(params, queryResponse);
        
        return queryResults;
    }

	private String getEnumValueName(String url, CompactParams context) {
		String value = null;
		// Only front-side URLs containing "#" are looked up. The part before the last "#" names
		// the attribute type, e.g. ".../types/T1#v2" gives ".../types/T1".
		if (url != null) {
			String frontUrl = Config.getInstance().getRDMFrontSideURL();
			if (url.startsWith(frontUrl)) {
				// Find the attribute type
				int hashIdx = url.lastIndexOf("#");
				if(hashIdx >= 0){
					String baseUrl = url.substring(0, hashIdx);
					AttributeType typeModel = ((IProjectTypeSystemProvider) Activator
							.getInstance()
							.getService(IProjectTypeSystemProvider.class))
							.getProjectTypesystem(context.getProjectContext(), context.getConfigurationUri())
							.getAttributeType(baseUrl);
					if(typeModel != null){
						List<ListItem> entries = typeModel.getListItems();
						// Find the entry
						for(ListItem entryItem : entries){
							String url2 = entryItem.getUrl();
							if(url.equals(url2)){
								// Entries with a matching URL but no title are skipped, and the
								// search goes on.
								if(entryItem.getTitle() != null){
									// Found!
									value = entryItem.getTitle();
									break;
								}
							}
						}
					}
				}
			}
		}
		return value;
	}

	/**
	 * Build a compact attribute value for the "of type" attribute of an artifact
	 * @param context
	 * @param ofTypeUri
	 * @param info
	 * @return
	 */
	protected AttributeValue buildOfTypeAttribute(CompactParams context,
			String ofTypeUri, ArtifactCompactInfo info) {
		// Returns null when the type cannot be found or has no title, so no "of type" attribute is
		// shown.
		BaseType type = loadAttributeType(context, ofTypeUri);
		if (type != null) {
			String typeTitle = type.getTitle();
			if (typeTitle != null) {
				AttributeDefinitionDetails ofTypeAd = new AttributeDefinitionDetails();
				// The attribute uses the ofType property URI as both its URI and its sameAs, with
				// a localized title.
				ofTypeAd.setUri(RRMType.ofType.getURI());
				ofTypeAd.setSameAs(RRMType.ofType.getURI());
				ofTypeAd.setTitle(((Messages) RRSNLS.getNLS(Messages.class)).ArtifactDataLoader_1);
				AttributeValue av = new AttributeValue(ofTypeAd,typeTitle);
				av.setImage(info.getIconUrl());
				return av;
			}
		}
		return null;
	}
}
