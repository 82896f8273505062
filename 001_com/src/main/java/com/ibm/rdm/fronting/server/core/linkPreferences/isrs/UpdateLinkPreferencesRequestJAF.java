package com.ibm.rdm.fronting.server.core.linkPreferences.isrs;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.linkPreferences.LinkPreferences;
import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.linkPreferences.LinkPreferencesParams;
import com.ibm.rdm.fronting.server.core.linkPreferences.internal.LinkPreferencesQueryCache;
import com.ibm.rdm.fronting.server.core.linkPreferences.internal.LinkPreferencesQueryUtil;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.core.spi.OrdinaryServiceRequest;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.types.ITypeService;
import com.ibm.rdm.fronting.server.services.types.TypeParams;
import com.ibm.rdm.fronting.server.services.vvc.VersionUtils;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.team.repository.common.util.NLS;

/**
 * Implementation of the @see {@link ISRSService} for a link preferences resource.
 * <P>
 * This implementation handles update of link preferences resource.
 */
public class UpdateLinkPreferencesRequestJAF extends OrdinaryServiceRequest<LinkPreferencesParams> {

	private static final long serialVersionUID = 1L;
	private LinkPreferences linkPreferences;
	private static final String PLACEHOLDER_PATH_SEGMENT = "/placeholder";
	
	public UpdateLinkPreferencesRequestJAF(LinkPreferencesParams linkPrefParams) {
		super(linkPrefParams);
		this.linkPreferences = linkPrefParams.getLinkPreferences();
	}
		
	@Override
	protected IServiceResponse executeServiceRequest() {		
	
		// If both an artifact type and a resource context were passed as query parameters,
		// query storage for the link preference resource of that artifact type; otherwise
		// use the URI that was sent with the request.
		String artifactType = params.getArtifactType();
		String resourceContext = params.getProjectContext();
		// A storage lookup happens only when both the artifact type and the resource context are
		// given; otherwise the request URI is used as it is.
		boolean mustQuery = (artifactType != null) && (resourceContext != null);
		
		StorageParams storageParams = (StorageParams) params.init(new StorageParams());
		
		String conceptUri = null;
		String storageRequestUri;
		if (mustQuery) {
			// Query for link preferences in the resource context for the requested artifact type
			QueryParams queryParams = (QueryParams) this.params.init(new QueryParams());
			queryParams.setProjectContext(resourceContext);
			storageRequestUri = LinkPreferencesQueryUtil.getInstance().getLinkPreferencesResource(queryParams, artifactType);
			
			// A lookup that finds no resource for the type answers not found instead of creating
			// one.
			if (storageRequestUri == null) {
				throw RRSException.newNotFoundException(RRSNLS.getNLS(ServerMessages.class).LinkPreferencesPutRequest_1);
			}
		}else {
			// No query - use the request URI (which was passed in query parameters)
			storageRequestUri = params.getURI();
		}
		
		//sets the path to be stored in the storage service
		conceptUri = storageRequestUri;
		storageParams.setConceptUri(conceptUri);
		
		// If no artifact type was passed as a query parameter, take it from the RDF payload
		if (artifactType == null) {
			// Without a type parameter, the type is taken from the RDF payload, and that alone is
			// used for the change set title.
			artifactType = linkPreferences.getArtifactTypeUrl();
		}
		if (artifactType != null) {
			//retrieve title of the type and set it to the mapping description
			Model model = retrieveType((CoreParams)this.params, artifactType);
			 ResIterator it = model.listResourcesWithProperty(DCTerms.title);
             String title = null;
             // When several resources carry a title, the last one returned wins.
             while (it.hasNext()) {
                     Resource titleRes = it.next();
                     title = titleRes.getRequiredProperty(DCTerms.title).getLiteral().toString();   
             }
             
             if(title!=null)
            	 storageParams.setMappingChangeSetDescription(NLS.bind(RRSNLS.getNLS(ServerMessages.class).ChangeSetTitle_Edit_Link_Prefernce_For_Type, title));
			
		}
		
		boolean createNewVersion = storageParams.shouldCreateNewVersion();		
		// An explicit "createNewVersion" parameter overrides the storage default and must be a
		// Boolean.
		if(params.internalGetParameter("createNewVersion") != null)
			createNewVersion = ((Boolean) params.internalGetParameter("createNewVersion")).booleanValue();
		
		//stuff the correct URL and other data into the resource's payload
		if(createNewVersion){
			// A new version is created at the storage collection URL, and the payload URL becomes
			// the fronting service URL of the request URI plus "/placeholder".
			storageRequestUri = Config.getInstance().getJFSStorageUrl() + RRCConstants.Service.LinkPreferences.getStorageName();
			IServiceInfoRegistry serviceInfo = ServiceManager.getService(this, IServiceInfoRegistry.class);
			IRRSResourceMapping mapping = serviceInfo.getResourceMapping(((LinkPreferencesParams) params).getURI()); 
			linkPreferences.setUrl(mapping.getFrontingServiceUrl() + PLACEHOLDER_PATH_SEGMENT);
		} else {
			// On edit we store the modification in the same resource URI. 
			CoreParams cp = ((CoreParams) params.init(new CoreParams())).setConceptUri(conceptUri);
			// In place the update writes to the current version of the concept, while the payload
			// keeps the concept URI.
			storageRequestUri = VersionUtils.getVersion(this, cp);
			linkPreferences.setUrl(conceptUri);
		}
		
		//Create/Update link preferences resource on storage
		storageParams.setURI(storageRequestUri);
		storageParams.setModel(linkPreferences.getModel());
		storageParams.setStream(null);
		storageParams.setContentType(HttpContentTypes.RdfXml.getMimeType());
		IServiceRequest request = null;
		if (createNewVersion) {
			// Brand new resource
			request = IStorageService.CREATE.create(storageParams);
		}
		else {
			// Update in place
			request = IStorageService.UPDATE.create(storageParams);
		}
		
		IServiceResponse response = request.execute();

		// Runs after the storage write so that queries cached later see the new content.
		LinkPreferencesQueryCache.invalidateCacheForConfiguration(params.getConfigurationUri());

		return response;
	}
	
	/**
	 * Retrieves an artifact type from storage using the URI or URN, at the specified version
	 * @param coreParams parameters identifying the configuration version of the type to retrieve
	 * @param url the URI or URN of the type
	 * @return the model of the type
	 */
	private Model retrieveType(CoreParams coreParams, String url) {
		// The type is read as a preauthorized user, so the title lookup does not rely on the
		// caller's permission on the type.
		TypeParams params = (TypeParams) coreParams.init(new TypeParams());
		params.setConceptUri(url);
		params.setPreauthorizedUser();
		IServiceResponse response = ServiceManager.getService(this, ITypeService.class).retrieveType(params);
		return (Model) response.getAdapter(Model.class);
		
	}
	
}
