/*
 * Handles a request to create a link between a source and a target resource. executeServiceRequest
 * runs checkPermissions, then validate, then create, and create depends on the model that validate
 * fills in. checkPermissions looks up the link type's sameAs in the project type system. It then
 * checks link-create permission in the process areas of the source and target and rejects
 * cross-project plain links and link-constraint violations. validate builds or reuses the link's
 * RDF model and rejects it on validator errors. create denormalizes attributes, blocks OSLC link
 * types the component does not support, stores the link, then posts a LinkCreated event and
 * records neighbor entries.
 */
package com.ibm.rdm.fronting.server.core.links.isrs;

import com.google.common.base.Optional;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.common.diff.IResourceDiffDescriptor;
import com.ibm.rdm.fronting.server.common.diff.IResourceDiffService;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.history.Neighbors;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.common.types.LinkType;
import com.ibm.rdm.fronting.server.common.validation.IResourceChangeValidator;
import com.ibm.rdm.fronting.server.common.validation.ValidationError;
import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.artifacts.ArtifactParams;
import com.ibm.rdm.fronting.server.core.changeevents.RRSEventDispatcher;
import com.ibm.rdm.fronting.server.core.changeevents.links.LinkCreated;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.internal.IResourceValidator;
import com.ibm.rdm.fronting.server.core.internal.IValidatorRegistry;
import com.ibm.rdm.fronting.server.core.links.internal.LinkConverter;
import com.ibm.rdm.fronting.server.core.links.internal.LinkParams;
import com.ibm.rdm.fronting.server.core.links.internal.LinkResource;
import com.ibm.rdm.fronting.server.core.links.internal.change.LinkDiffService;
import com.ibm.rdm.fronting.server.core.links.nls.LinkServiceMessages;
import com.ibm.rdm.fronting.server.core.links.validation.LinkCreationValidator;
import com.ibm.rdm.fronting.server.core.spi.OrdinaryServiceRequest;
import com.ibm.rdm.fronting.server.core.storage.ChangeSet;
import com.ibm.rdm.fronting.server.core.storage.DefaultChangeSetListener;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.discoveredlinks.util.DiscoveredLinksUtil;
import com.ibm.rdm.fronting.server.services.history.neighbors.INeighborsService;
import com.ibm.rdm.fronting.server.services.linkConstraints.internal.LinkConstraintsUtil;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectAreaService;
import com.ibm.rdm.fronting.server.services.process.permissions.IPermissionsHandler;
import com.ibm.rdm.fronting.server.services.process.permissions.LinkCreatePermissionsHandler;
import com.ibm.rdm.fronting.server.services.process.permissions.PermissionsUtil;
import com.ibm.rdm.fronting.server.services.requirements.IAttributeDenormalizerHelper;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.services.vvc.GlobalConfigurationParams;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.services.vvc.IDefaultConfigurationService;
import com.ibm.rdm.fronting.server.services.vvc.IGlobalConfigurationService;
import com.ibm.rdm.fronting.server.services.vvc.QueryScopeParameters;
import com.ibm.rdm.fronting.server.util.CharUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.PubUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class CreateLinkRequestJAF extends OrdinaryServiceRequest<LinkParams>{
	
	private static final long serialVersionUID = 1L;
	/**
	 * Taken from the params once, in the constructor; all three steps read the source, target and
	 * link type URIs from it.
	 */
	private LinkResource link;
	/**
	 * Static, so every request shares one converter built with the front-side URL when the class
	 * loads; validate uses it only when the params carry no model.
	 */
	private static LinkConverter linkConverter = new LinkConverter(Config.getInstance().getRDMFrontSideURL());
	/**
	 * Stays null until validate runs; create hands it to the attribute denormalizer, so create
	 * must not run before validate.
	 */
	private Model createdLinkModel = null;
	
	public CreateLinkRequestJAF(LinkParams params) {
		super(params);
		link = params.getLinkResource();
	}
	
	@Override
	protected  void checkPermissions(){
		String sourceUri = link.getSourceUri();
		String targetUri = link.getTargetUri();
		String linkTypeUri = link.getLinkTypeUri();
		// Rejecting a missing source, target or link type here lets the rest of the method call
		// startsWith on the URIs without null checks.
		if (sourceUri == null || targetUri == null || linkTypeUri == null) {
			throw RRSException.newMethodForbiddenException(((LinkServiceMessages)RRSNLS.getNLS(LinkServiceMessages.class)).Invalid_Rdf_Xml);
		}
		
		String project = ((LinkParams)params).getProjectContext();
		String sameAs = null;
		
		LinkType linkType = null;
		((LinkParams)params).getConfigurationUri();
		// sameAs is resolved only when there is a project context and its type system knows the
		// link type; otherwise it stays null and the link is treated as a plain link below.
		if(project != null){
			IProjectTypeSystemProvider provider = (IProjectTypeSystemProvider)ServiceManager.getService(this, IProjectTypeSystemProvider.class);
			IProjectTypeSystem typeSystem = provider.getProjectTypesystem(project, ((LinkParams)params).getConfigurationUri());
			if(typeSystem != null){
				
				linkType = typeSystem.getLinkType(linkTypeUri);
				if(linkType != null){
					sameAs = linkType.getSameAs();
				}
			}
		}
		
		// When the permission check is skipped, the cross-project check and the link-constraint
		// check inside this block are skipped too.
		if (!((LinkParams)params).skipPermissionCheck()){
			PermissionsUtil.ProcessAreaDetails objProcessAreaDetails = null;
			// Only a target under the front-side URL plus "/" plus the resources fronting name
			// gets process-area details; for any other URI the details stay null and that end gets
			// no permission check.
			if (targetUri.startsWith(Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Resources.getFrontingName())){
				ArtifactParams artParams = ((ArtifactParams)((LinkParams)params).copy(new ArtifactParams())).setURI(targetUri).setConceptUri(targetUri);
				objProcessAreaDetails = PermissionsUtil.getProcessAreaDetailsForArtifact(artParams);	
			}
			
			PermissionsUtil.ProcessAreaDetails subProcessAreaDetails = null;
			if (sourceUri.startsWith(Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Resources.getFrontingName())){
				ArtifactParams artParams = ((ArtifactParams)((LinkParams)params).copy(new ArtifactParams())).setURI(sourceUri).setConceptUri(sourceUri);
				subProcessAreaDetails = PermissionsUtil.getProcessAreaDetailsForArtifact(artParams);
			}
			
			// The target's area is checked first; the source's area is checked only when its
			// details are not equal to the target's, so one area is not checked twice.
			if (objProcessAreaDetails != null){			
				validatePermissions(project, objProcessAreaDetails, sameAs);
			}			
			if (subProcessAreaDetails != null && !subProcessAreaDetails.equals(objProcessAreaDetails)){
				validatePermissions(project, subProcessAreaDetails, sameAs);
			}
			
			// if the link type is not essential, verify that the source and target belong to the same process area.
			// if either type has a sameAs property, it is an essential link and we are crossing projects deliberately. 
			if(sameAs == null && objProcessAreaDetails != null && subProcessAreaDetails != null	) {
				String objProject = objProcessAreaDetails.getResourceContext();
				String subProject = subProcessAreaDetails.getResourceContext();
				// The link is rejected only when both resource contexts are known and differ; if
				// either is null, it passes.
				if(objProject != null && subProject != null && ! objProject.equals(subProject)) {
					throw RRSException.newMethodForbiddenException(((LinkServiceMessages)RRSNLS.getNLS(LinkServiceMessages.class)).Error_Invalid_CrossProjectLink_Request);
				}
			}
			
			if (!((LinkParams)params).getSkipLinkConstraintValidation()){
				LinkConstraintsUtil linkConstraintsUtil = LinkConstraintsUtil.getInstance();
				
				// The constraint check gets a RestParams initialised from this request's params
				// and fails the request with a forbidden error when the source, link type and
				// target do not satisfy the constraints.
				if (!linkConstraintsUtil.getDoesInstanceSatisfyLinkConstraints(sourceUri, linkTypeUri, targetUri, (RestParams)((LinkParams)params).init(new RestParams()))){
					throw RRSException.newMethodForbiddenException(((ServerMessages)RRSNLS.getNLS(ServerMessages.class)).Error_Invalid_Link_Request_Not_In_Schema);
				}
			}
			
		}
	}
			
	/**
	 * Checks link-create permission in the given process area. localLinkUri and configuration
	 * start as the request's link type and configuration, and are re-resolved only for an
	 * essential link into another project.
	 */
	protected void validatePermissions(String projectUri, PermissionsUtil.ProcessAreaDetails processAreaDetails, String sameAs){
		String localLinkUri= link.getLinkTypeUri();
		String configuration = ((LinkParams)params).getConfigurationUri();
		String gcUri = ((LinkParams)params).getGlobalConfigurationUri();
		// If projectUri is null or equals the area's context, both values stay as they are from
		// the request.
		if (projectUri != null && ! projectUri.equals(processAreaDetails.getResourceContext())) {
			// link type will be interpreted by the project being referenced. 
			if (sameAs != null ){
				// This is an essential link, not a plain link, 
				// and is being created between two different project types.
				// need to translate the link type from the current project to the other project
				if(!ProjectAreaService.isCMEnabled(projectUri))
				{
					// This local params shadows the field, so the request's params are reached
					// through this.params.
					RestParams params = (RestParams) ((LinkParams) this.params).init(new RestParams());
					params.setProjectContext(processAreaDetails.getResourceContext());
					IDefaultConfigurationService dcs = (IDefaultConfigurationService) Activator.getInstance().getService(IDefaultConfigurationService.class);
					// For a project that is not CM enabled, the other project's default
					// configuration is used to read its type system.
					configuration = dcs.getDefaultProjectConfiguration(params);
				}
				else
				{
				IGlobalConfigurationService gcs = (IGlobalConfigurationService) Activator.getInstance().getService(IGlobalConfigurationService.class);
				GlobalConfigurationParams params = (GlobalConfigurationParams) ((LinkParams) this.params).init(new GlobalConfigurationParams());
				params.setGlobalConfigurationUri(gcUri);
				Optional<List<String>> localConfigs = gcs.getLocalConfigURIsForGC(params);
				// Reset so that if no local configuration of the global configuration holds the
				// target concept, the type system lookup gets a null configuration.
				configuration = null;
				if(localConfigs.isPresent())
				{
					IConfigurationCacheService ccs = (IConfigurationCacheService) ServiceManager.getService(this, IConfigurationCacheService.class);
					QueryScopeParameters qsp = new QueryScopeParameters();
					// The concept looked up is always the link's target URI, whichever process
					// area this call checks.
					qsp.setConceptUri(link.getTargetUri());
					for(String currentConfiguration : localConfigs.get())
					{
						qsp.setConfigurationUri(currentConfiguration);
						if(ccs.isConceptInConfiguration(qsp))
						{
							// A baseline match falls back to the request's own configuration URI;
							// a non-baseline match uses that local configuration.
							if(ccs.getIsBaseline(currentConfiguration))
							{
								configuration = ((LinkParams) this.params).getConfigurationUri();
							}
							else
							{
								configuration = currentConfiguration;
							}
							// The first local configuration in list order that holds the concept
							// wins.
							break;
						}
					}
					
				}
				}
				IProjectTypeSystemProvider provider = (IProjectTypeSystemProvider) ServiceManager.getService(this, IProjectTypeSystemProvider.class);
				IProjectTypeSystem foreignTypeSystem = provider.getProjectTypesystemGlobal(processAreaDetails.getResourceContext(), configuration,gcUri);
				// If the other project's type system can't be found, localLinkUri keeps the
				// request's link type URI.
				if (foreignTypeSystem != null){
					localLinkUri = foreignTypeSystem.findGenericTypeDefinitionBySameAs(sameAs,RRMType.LinkType.getURI());
					// If the other project's type system has no link type matching sameAs, the
					// request's link type URI is used for the link-create permission check.
					if (localLinkUri == null)
						localLinkUri = link.getLinkTypeUri();
				}
			}
		}
		IPermissionsHandler permHandler = new LinkCreatePermissionsHandler(Activator.getInstance(),
				processAreaDetails.getResourceContext(), configuration, processAreaDetails.getProcessArea(), localLinkUri);
		// The permission handler gets the area's context and process area plus the configuration
		// and link type URI resolved above.
		permHandler.handlePermissions();
	}
	
	@Override
	protected IServiceResponse executeServiceRequest() {
		// Permissions are checked before validation, and validate must precede create because it
		// sets createdLinkModel.
		checkPermissions();
		validate();
		IServiceResponse response = create();
				
		return response;
	}

	protected IServiceResponse create(){
		
			try {
				IAttributeDenormalizerHelper attributeDenormalizerHelper = 
						(IAttributeDenormalizerHelper) ServiceManager.getService(this, IAttributeDenormalizerHelper.class);
				attributeDenormalizerHelper.denormalize(((LinkParams)params).getProjectContext(), 
						((LinkParams)params).getConfigurationUri(), 
						createdLinkModel, 
						false);

			} catch (Exception e) {
				// Any failure while denormalizing becomes a bad-request error with the
				// Invalid_Rdf_Xml message; the original exception is not passed on.
				throw RRSException.newBadRequestException(((LinkServiceMessages)RRSNLS.getNLS(LinkServiceMessages.class)).Invalid_Rdf_Xml);
			}
		
		final String locationFrom = link.getSourceUri();
		final String locationTo = link.getTargetUri();
		final String linkType = link.getLinkTypeUri();
		// The timestamp is taken before storing, so a deferred event still carries the time
		// captured here.
		final String timeStamp = PubUtils.getInstance().getCurrentTimestamp();
		String operatingContextUrl = ((LinkParams)params).getProjectContext();
		String componentUrl = ((LinkParams)params).getComponent();
		
		// A component given in the params wins; otherwise the component is looked up from the
		// configuration URI through the configuration cache.
		if (componentUrl != null) {
			operatingContextUrl = componentUrl;
		}
		else {
			IConfigurationCacheService configCacheService = (IConfigurationCacheService) Activator.getInstance().getService(IConfigurationCacheService.class);
			operatingContextUrl = configCacheService.getComponent(((LinkParams)params).getConfigurationUri());
		}
		
		if (null != operatingContextUrl && null != linkType) {
			List<String> unsupportedLinkTypes = DiscoveredLinksUtil.getUnsupportedLinkTypesIfOpt_In(operatingContextUrl);
	
			// A null or empty list of unsupported types means no restriction, so the type-system
			// lookup is skipped.
			if (null != unsupportedLinkTypes && unsupportedLinkTypes.size() > 0) {
				IProjectTypeSystemProvider provider = (IProjectTypeSystemProvider) ServiceManager.getService(this, IProjectTypeSystemProvider.class);
				IProjectTypeSystem typeSystem = provider.getProjectTypesystem(operatingContextUrl, ((LinkParams)params).getConfigurationUri());	                        

				if (typeSystem != null) {
					// The check compares the link type's well-known OSLC URI; a type with no OSLC
					// mapping, or a missing type system, lets the request through.
					OSLCLinkType oslcLinkType = typeSystem.getOSLCLinkType(linkType);
					if(oslcLinkType != null) {
						String oslcLinkTypeURI = oslcLinkType.getWellKnownURI();
						if (unsupportedLinkTypes.contains(oslcLinkTypeURI)) {
							throw RRSException.newBadRequestException(((LinkServiceMessages)RRSNLS.getNLS(LinkServiceMessages.class)).OptedInProjectMustNotCreateLocalOSLCLinks);
						}
					}
				}
			}
		}
		
		// The default change-set title is set only when the caller has not supplied one.
		if (((LinkParams) params).getMappingChangeSetDescription() == null) {
			((LinkParams) params).setMappingChangeSetDescription(((ServerMessages)RRSNLS.getNLS(ServerMessages.class)).ChangeSetTitle_Create_Link);
		}
		
		StorageParams storageParams = ((StorageParams)((LinkParams)params).copy(new StorageParams()));	

		// The storage copy of the params is pointed at the links service URI with RDF/XML content
		// type before the generic storage CREATE runs.
		storageParams.setURI(RRCConstants.Service.Links.getServiceURI())
		.setContentType(HttpContentTypes.RdfXml.getMimeType());

		IServiceResponse response = IStorageService.CREATE.execute(storageParams);

		
		if (((LinkParams)params).isSendEvents()){
			final String linkVersionUri = response.getServerPathURI();
			final String linkUri;
			// The event uses the link's own URI when it has one, else the stored version's server
			// path URI.
			if (CharUtil.isNullOrBlank(link.getUri())){
				linkUri = linkVersionUri;
			}
			else {
				linkUri = link.getUri();
			}
			final ChangeSet changeSet = ((LinkParams)params).getChangeSet();

			// Without a change set the event is posted at once; with one, posting moves to
			// postCommit so it follows the commit. The captured values are final for the anonymous
			// listener.
			if(null == changeSet){
				raiseLinkCreatedEvent(linkUri, locationFrom, locationTo, linkType, timeStamp, linkVersionUri);
			}else{
				changeSet.addListener(new DefaultChangeSetListener(){
					@Override
					public void postCommit(StorageParams params, IServiceResponse response) {
						raiseLinkCreatedEvent(linkUri, locationFrom, locationTo, linkType, timeStamp, linkVersionUri);
					}});
			}
		}

		
		// Neighbor entries are skipped for creation with a fixed concept.
		if(!((LinkParams)params).getIsCreationWithFixedConcept()){
			List<Neighbors> neighbors = new ArrayList<Neighbors>();
			// Neighbors use response.getURI(), which may differ from the server path URI used for
			// events.
			String linkUri = response.getURI();
			Neighbors fromNeighbors = new Neighbors(locationFrom, Arrays.asList(linkUri));
			neighbors.add(fromNeighbors);
			// The source always gets a neighbor entry; the target gets one only when it starts
			// with the resources service fronting URL.
			if(locationTo.startsWith(RRCConstants.Service.Resources.getServiceURI().getFrontingServiceUrl())){
				Neighbors toNeighbors = new Neighbors(locationTo, Arrays.asList(linkUri));
				neighbors.add(toNeighbors);
			}
			CoreParams neighborParams = (CoreParams)((LinkParams)params).init(new CoreParams());
			INeighborsService neighborService = (INeighborsService)ServiceManager.getService(this, INeighborsService.class);
			neighborService.addNeighbors(neighborParams, neighbors.toArray(new Neighbors[0]));
		}
		
		
		
		return response;
		
	}
	
	protected void validate(){

		// A model already on the params is preferred; otherwise the converted model is written
		// back to the params, so later steps sharing them see the same model.
		this.createdLinkModel = ((LinkParams)this.params).getModel();
		
		if (this.createdLinkModel == null) {
			this.createdLinkModel = linkConverter.convert(link);
			((LinkParams)this.params).setModel(this.createdLinkModel);
		}
		IValidatorRegistry validatorRegistry = (IValidatorRegistry)ServiceManager.getService(this, IValidatorRegistry.class);
		IResourceValidator linkResourceValidator = 
				validatorRegistry.getResourceValidator(RRS30.linkClass);
		
		Resource linkResource = this.createdLinkModel.getResource("");

		// This error list is later extended with addAll, so the validator must return a modifiable
		// list.
		List<ValidationError> errors = linkResourceValidator.validateResource(linkResource, ((CoreParams)this.params));
		
		IResourceDiffService linkDiffService = new LinkDiffService();
		// Change validation treats the whole model as a creation diff, so every statement in it is
		// checked as new.
		IResourceDiffDescriptor updateDiffs =linkDiffService.getCreationDescriptor(this.createdLinkModel);
		 
		IResourceChangeValidator validator = new LinkCreationValidator();
		List<ValidationError> changeErrors = validator.validateChanges(updateDiffs);
		
		errors.addAll(changeErrors);

		// Each message is put on its own line, e.g. errors "A" and "B" give "A\nB\n", and all are
		// thrown together as one forbidden error.
		if (errors.size() > 0){
			StringBuilder errorMsgBuilder = new StringBuilder();
			for (ValidationError validationError : errors){
				errorMsgBuilder.append(String.format("%s\n",validationError.getMessage()));
			}
			
			throw RRSException.newMethodForbiddenException(errorMsgBuilder.toString());
		}
		
	}
	
	/**
	 * The event takes the project context and configuration from the params, not the ones that
	 * validatePermissions resolved.
	 */
	protected void raiseLinkCreatedEvent(String linkUri,String locationFrom, String locationTo, String linkType, String timeStamp, String linkVersionUri) {
		LinkCreated linkCreatedEvent = new LinkCreated(linkUri,locationFrom, locationTo, 
				linkType, ((LinkParams)params).getProjectContext(), timeStamp,((LinkParams)params).getConfigurationUri(), linkVersionUri);
		RRSEventDispatcher dispatcher = (RRSEventDispatcher)ServiceManager.getService(this, RRSEventDispatcher.class);
		dispatcher.postEvent(linkCreatedEvent);
	}
}
