/*
 * Creates a link from a posted RDF model whose empty-URI resource carries rdf:subject, rdf:object
 * and rdf:predicate. executeServiceRequest runs checkPermissions, validate and create in that
 * order, so nothing is stored if either of the first two throws. checkPermissions rejects models
 * missing any of the three properties, then checks link creation rights in the process areas of
 * both ends and refuses cross-project links of non-system types. validate merges the errors of the
 * registered link resource validator with those of LinkCreationValidator over the creation diff.
 * create denormalizes attributes and refuses local OSLC links in opted-in projects, then stores
 * the model through the storage service. It may post a LinkCreated event and records the new link
 * as a neighbor of both endpoints.
 */
package com.ibm.rdm.fronting.server.rrs.links.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.diff.IResourceDiffDescriptor;
import com.ibm.rdm.fronting.server.common.diff.IResourceDiffService;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.history.Neighbors;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.common.validation.IResourceChangeValidator;
import com.ibm.rdm.fronting.server.common.validation.ValidationError;
import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.artifacts.ArtifactParams;
import com.ibm.rdm.fronting.server.core.changeevents.RRSEventDispatcher;
import com.ibm.rdm.fronting.server.core.changeevents.links.LinkCreated;
import com.ibm.rdm.fronting.server.core.internal.IResourceValidator;
import com.ibm.rdm.fronting.server.core.internal.IValidatorRegistry;
import com.ibm.rdm.fronting.server.core.spi.OrdinaryServiceRequest;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.links.internal.change.LinkDiffService;
import com.ibm.rdm.fronting.server.rrs.links.nls.LinkServiceMessages;
import com.ibm.rdm.fronting.server.rrs.links.validation.LinkCreationValidator;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.derivedlinks.internal.DerivedLinksRestService;
import com.ibm.rdm.fronting.server.services.history.neighbors.INeighborsService;
import com.ibm.rdm.fronting.server.services.process.permissions.IPermissionsHandler;
import com.ibm.rdm.fronting.server.services.process.permissions.LinkCreatePermissionsHandler;
import com.ibm.rdm.fronting.server.services.process.permissions.PermissionsUtil;
import com.ibm.rdm.fronting.server.services.requirements.IAttributeDenormalizerHelper;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.PubUtils;

import java.util.Arrays;
import java.util.List;

/**
 * The ISR for performing POST on a link resource
 */
public class CreateLinkRequest extends OrdinaryServiceRequest <LinkParams> {

  private static final long serialVersionUID = 1L;

  public CreateLinkRequest(LinkParams params) {
    super(params);
  }

  /**
   * Verify that the link is valid and that that the user has
   * link creation permission.
   */
	protected void checkPermissions() {

    Model createdLinkModel = this.params.getModel();
    // The resource with the empty URI is the link being posted; its three RDF reification
    // properties name the ends and the type.
    Resource linkResource = createdLinkModel.getResource("");

    Statement objStatement = linkResource.getProperty(RDF.object);
    Statement subStatement = linkResource.getProperty(RDF.subject);
    Statement linkTypeStatement = linkResource.getProperty(RDF.predicate);
    
    String project = this.params.getProjectContext();
    
    // Becomes false only when the project's type system knows the predicate neither as a
    // well-known type nor as an OSLC link type, and the cross-project check applies only in that
    // case.
    boolean isSystemLink = true;
    
  	// Without a predicate statement the type cannot be classified; the missing triple is then
  	// reported below as invalid RDF.
  	if (project != null && linkTypeStatement != null) {
      IProjectTypeSystem projectTypeSystem = (IProjectTypeSystem)Activator.getInstance().
          getService(IProjectTypeSystemProvider.class).getProjectTypesystem(project, this.params.getConfigurationUri());
  		if (projectTypeSystem != null && (projectTypeSystem.getWellKnownLinkType(linkTypeStatement.getResource().getURI()) == null) && (projectTypeSystem.getOSLCLinkType(linkTypeStatement.getResource().getURI()) == null))
  				{
  			isSystemLink = false;
  		}
  	}
  	
    // All three properties must be present, even when permission checks are skipped; otherwise the
    // request fails with Invalid_Rdf_Xml.
    if (objStatement != null && subStatement != null && linkTypeStatement != null) {
    	// The local holds the skip flag despite its name: true means every permission and
    	// cross-project check below is bypassed.
    	boolean checkPermissions = this.params.skipPermissionCheck();
    	if (!checkPermissions) {
    		String objUri = objStatement.getResource().getURI();
	    	String linkTypeUri = linkTypeStatement.getResource().getURI();
	    	String subUri = subStatement.getResource().getURI();
	
	    	PermissionsUtil.ProcessAreaDetails objProcessAreaDetails = null;
	    	// Only artifacts under the front-side resources service root resolve to process area
	    	// details; an endpoint outside it is not permission-checked.
	    	if (objUri.startsWith(Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Resources.getName())) {
	    		ArtifactParams allParams = (ArtifactParams) params.copy(new ArtifactParams());
	    		allParams.setURI(objUri);
	    		allParams.setConceptUri(objUri);
	    		objProcessAreaDetails = PermissionsUtil.getProcessAreaDetailsForArtifact(allParams);
	    	}
	    	PermissionsUtil.ProcessAreaDetails subProcessAreaDetails = null;
	    	if (subUri.startsWith(Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Resources.getName())) {
	    		ArtifactParams allParams = (ArtifactParams) params.copy(new ArtifactParams());
	    		allParams.setURI(subUri);
	    		allParams.setConceptUri(subUri);
	    		subProcessAreaDetails = PermissionsUtil.getProcessAreaDetailsForArtifact(allParams);
	    	}
	    	if (objProcessAreaDetails != null) {
	    		IPermissionsHandler handler = new LinkCreatePermissionsHandler(Activator.getInstance(), this.params.getProjectContext(), this.params.getConfigurationUri(), objProcessAreaDetails.getProcessArea(), linkTypeUri);
	    		handler.handlePermissions();
	    	}
	    	// The source's process area is checked only if it is not equal to the target's, so the
	    	// same area is not checked twice.
	    	if (subProcessAreaDetails != null && !subProcessAreaDetails.equals(objProcessAreaDetails)) {
	    		IPermissionsHandler handler = new LinkCreatePermissionsHandler(Activator.getInstance(), this.params.getProjectContext(), this.params.getConfigurationUri(), subProcessAreaDetails.getProcessArea(), linkTypeUri);
	    		handler.handlePermissions();
	    	}
	    	// Cross-project links are refused only for non-system link types and only when both
	    	// ends resolved to differing, non-null resource contexts.
	    	if (!isSystemLink && objProcessAreaDetails != null && subProcessAreaDetails != null) {
	    			String objProject = objProcessAreaDetails.getResourceContext();
	    			String subProject = subProcessAreaDetails.getResourceContext();
	    			if (objProject != null && subProject != null && ! objProject.equals(subProject))
	    				throw RRSException.newMethodForbiddenException(RRSNLS.getNLS(LinkServiceMessages.class).Error_Invalid_CrossProjectLink_Request);
	    	}
    	}
    }else{
      throw RRSException.newMethodForbiddenException(RRSNLS.getNLS(LinkServiceMessages.class).Invalid_Rdf_Xml);
    }
  }
  
  protected IServiceResponse executeServiceRequest() {

    // some checks first before executing the request
    checkPermissions();
    // Validation runs after the permission check and before create, so invalid content is never
    // stored.
    validate();

    IServiceResponse result = create();

    return result;
  }

  protected IServiceResponse create(){
    // Pre-set because they are assigned inside the try; any failure there throws, so later code
    // always sees values read from the model.
    String locationFrom = "";
    String locationTo = "";
    String linkType = "";
    try{
      Model createdLinkModel = this.params.getModel();

      IAttributeDenormalizerHelper helper = (IAttributeDenormalizerHelper)Activator.getInstance().getService(IAttributeDenormalizerHelper.class);
      // A failure here, or a missing subject, object or predicate in the lines below, is reported
      // as a bad request with Invalid_Rdf_Xml.
      helper.denormalize(this.params.getProjectContext(), this.params.getConfigurationUri(), createdLinkModel, false);

      Resource res = createdLinkModel.getResource("");
      locationFrom = res.getProperty(RDF.subject).getResource().getURI();
      locationTo = res.getProperty(RDF.object).getResource().getURI();
      linkType = res.getProperty(RDF.predicate).getResource().getURI();

    }catch(Exception e){
      throw RRSException.newBadRequestException(RRSNLS.getNLS(LinkServiceMessages.class).Invalid_Rdf_Xml);
    }

    // Taken before storage and carried by the LinkCreated event.
    String timeStamp = PubUtils.getInstance().getCurrentTimestamp();
    // create the link as defined in the incoming request
    String projectUrl = this.params.getProjectContext();
    if (projectUrl != null) {
    	if (linkType != null) {
    		List <String> unsupportedLinkTypes = DerivedLinksRestService.getUnsupportedLinkTypesIfOpt_In(projectUrl);
    		if (unsupportedLinkTypes != null && unsupportedLinkTypes.size() > 0) {
          IProjectTypeSystem projectTypeSystem = (IProjectTypeSystem)Activator.getInstance().
              getService(IProjectTypeSystemProvider.class).getProjectTypesystem(projectUrl, this.params.getConfigurationUri());
          if (projectTypeSystem != null) {
            // The predicate is mapped to the project's OSLC link type; if that type's well-known
            // URI is among the project's opted-in unsupported types, the link is refused before
            // anything is stored.
            OSLCLinkType type = projectTypeSystem.getOSLCLinkType(linkType);
            if (type != null && unsupportedLinkTypes.contains(type.getWellKnownURI()))
              throw RRSException.newBadRequestException(RRSNLS.getNLS(LinkServiceMessages.class).OptedInProjectMustNotCreateLocalOSLCLinks);
          }
    		}
    	}
    }

    // set the change set description
    this.params.setMappingChangeSetDescription(RRSNLS.getNLS(ServerMessages.class).ChangeSetTitle_Create_Link);
    // The change-set description is set on the params before they are copied for storage. The
    // create targets the links service URI as RDF/XML.
    IServiceResponse result = IStorageService.CREATE.execute(((StorageParams) this.params.copy(new StorageParams()))
        .setURI(RRCConstants.Service.Links.getServiceURI())
        .setContentType(HttpContentTypes.RdfXml.getMimeType()));

    // message out to tell the world we created a link
    if (this.params.isSendEvents()) {
      // The event uses the response's server path URI, while the neighbor records below use its
      // plain URI.
      LinkCreated linkCreated = new LinkCreated(result.getServerPathURI(), locationFrom, locationTo, linkType, projectUrl, timeStamp, this.params.getConfigurationUri());
      ((RRSEventDispatcher)Activator.getInstance().getService(RRSEventDispatcher.class)).postEvent(linkCreated);
    }
    INeighborsService neighborService = (INeighborsService) Activator.getInstance().getService(INeighborsService.class);
    String linkUri = result.getURI();

    // Each endpoint gets the new link URI as a neighbor; for subject A, object B and link L, the
    // records are A to [L] and B to [L].
    CoreParams neighborParams = (CoreParams) this.params.init(new CoreParams());
    // Add the operation to the neighbor service
    neighborService.addNeighbors (neighborParams,  new Neighbors[] { new Neighbors(locationFrom, Arrays.asList(new String[] { linkUri } )), 
                                                                     new Neighbors(locationTo, Arrays.asList(new String[] { linkUri } )) });

    return result;
  }

  /**
   * Validate the updated model.  Currently this includes validating the resource
   * contents and validating the changes.
   */
  protected void validate(){

    Model createdLinkModel = this.params.getModel();
    IValidatorRegistry validationRegistry = (IValidatorRegistry)Activator.getInstance().getService(IValidatorRegistry.class);
    // The validator is looked up by the link class, so the rules applied depend on what is
    // registered for it.
    IResourceValidator linkResourceValidator = validationRegistry.getResourceValidator(RRS30.linkClass);

    Resource linkResource = createdLinkModel.getResource("");
    List<ValidationError> errors = linkResourceValidator.validateResource(linkResource, this.params);

    IResourceDiffService linkDiffService = new LinkDiffService();
    IResourceDiffDescriptor updateDiffs = linkDiffService.getCreationDescriptor(createdLinkModel);
    IResourceChangeValidator validator = new LinkCreationValidator();
    List<ValidationError> changeErrors = validator.validateChanges(updateDiffs);

    // Resource errors and change errors are merged into the first list, which must therefore be
    // mutable.
    errors.addAll(changeErrors);

    // Two errors "x" and "y" become the message "x\ny\n", thrown as a method-forbidden exception;
    // an empty list lets creation go ahead.
    if (errors.size() > 0){
      StringBuilder errorMsgBuilder = new StringBuilder();
      for (ValidationError validationError : errors){
        errorMsgBuilder.append(String.format("%s\n", validationError.getMessage()));
      }

      throw RRSException.newMethodForbiddenException(errorMsgBuilder.toString());
    }
  }

}
