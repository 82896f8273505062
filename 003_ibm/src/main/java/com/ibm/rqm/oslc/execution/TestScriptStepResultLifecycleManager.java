/*
 * Serves test script step results (execution element results) as read-only OSLC RDF resources:
 * create, update and delete each throw, and isCreationSupport and isQuerySupport report false.
 * getConceptResource fetches the step result through getExecutionElementResult and resolves its
 * parent execution result through resolveExecutionResult. It then adds triples for each property
 * that both the request's property list and its select list admit, plus a few groups that are
 * always added. resolveExecutionResult and the rqm_qm:index step share executionResultsMap, which
 * maps a step's item id to its parent result and 1-based position; when a parent is fetched from
 * the repository, entries for all of its steps are stored there. getResourceShape describes the
 * same properties as an OSLC resource shape, and getQuerySupport passes query work to
 * TestScriptStepResultQuerySupport.
 */
package com.ibm.rqm.oslc.execution;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.execution.common.IExecutionElementResult;
import com.ibm.rqm.execution.common.IExecutionElementResultHandle;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultHandle;
import com.ibm.rqm.execution.common.model.query.BaseExecutionElementResultQueryModel;
import com.ibm.rqm.execution.common.model.query.BaseExecutionResultQueryModel;
import com.ibm.rqm.execution.common.service.IExecutionResultStateService;
import com.ibm.rqm.execution.common.service.rest.IExecutionElementResultRestService;
import com.ibm.rqm.integration.service.IIntegrationService;
import com.ibm.rqm.integration.service.PerfLog;
import com.ibm.rqm.integration.service.Util;
import com.ibm.rqm.oslc.AbstractVersionResourceLifecycleManager;
import com.ibm.rqm.oslc.Messages;
import com.ibm.rqm.oslc.common.IOslcLifecycleManager;
import com.ibm.rqm.oslc.common.IOslcProperty;
import com.ibm.rqm.oslc.common.IOslcPropertyList;
import com.ibm.rqm.oslc.common.IOslcQmService;
import com.ibm.rqm.oslc.common.IOslcQuerySupport;
import com.ibm.rqm.oslc.common.IOslcService;
import com.ibm.rqm.oslc.common.IOslcServiceUri;
import com.ibm.rqm.oslc.common.OslcLifecycleOperationException;
import com.ibm.rqm.oslc.internal.util.TimeUtils;
import com.ibm.rqm.oslc.properties.OslcProperty;
import com.ibm.rqm.oslc.properties.OslcPropertyList;
import com.ibm.rqm.planning.common.IAttachmentHandle;
import com.ibm.rqm.planning.common.IManualExecutionScript;
import com.ibm.rqm.planning.common.service.rest.ICustomAttributeRestService;
import com.ibm.rqm.requirement.common.ICalmRequirement;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lifecycle manager for the resource type whose URI getResourceType returns; the rendering and
 * shape helpers it calls, such as addServiceProvider and createResourceShapeProperty, come from
 * AbstractVersionResourceLifecycleManager.
 */
public class TestScriptStepResultLifecycleManager extends AbstractVersionResourceLifecycleManager {

	/**
	 * Step results cannot be created over OSLC; every create request fails with
	 * OslcLifecycleOperationException, which matches isCreationSupport returning false.
	 */
	@Override
	public IOslcServiceUri create(IOslcServiceUri uri, Resource resource) throws OslcLifecycleOperationException {
		throw new OslcLifecycleOperationException("operation is not supported");
	}

	/**
	 * Updates are refused in the same way, so the resource is read-only through this manager.
	 */
	@Override
	public Resource update(IOslcServiceUri uri, Resource resource) throws OslcLifecycleOperationException {
		throw new OslcLifecycleOperationException("operation is not supported");
	}

	/**
	 * Deletes are refused as well; no repository call is made before the exception.
	 */
	@Override
	public void delete(IOslcServiceUri uri) throws OslcLifecycleOperationException {
		throw new OslcLifecycleOperationException("operation is not supported");
	}

	/**
	 * Only RESOURCE request URIs are accepted, because the item id and optional state id come from
	 * a single-resource URI. The step result is fetched (the current state, or the version named
	 * by the URI) and its state id is resolved through CommonUtils; a failed fetch surfaces as
	 * ItemNotFoundException.
	 */
	@Override
	public UUID getCurrentStateId(IOslcServiceUri uri) throws TeamRepositoryException, IllegalArgumentException {
		if (uri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE)
			throw new IllegalArgumentException("Request type of provided URI must be RESOURCE");
        IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IExecutionElementResult elementResult = getExecutionElementResult(uri);
		return CommonUtils.resolveStateId(elementResult, repositoryItemService);
	}
	
    /**
     * Fetches the step result and builds the reportable URL from it and the request URI;
     * getConceptResource emits the same URL as the dcterms:relation target.
     */
    @Override
    public URI resolveReportableResourceUri(IOslcServiceUri uri) throws TeamRepositoryException {
    	return createReportableResourceUrl(uri, getExecutionElementResult(uri));
    }
	
	/**
	 * Loads the step result named by the URI, either its current state or one stored version. Any
	 * exception from the fetch or the cast, including a repository error that is not a lookup
	 * failure, is replaced by ItemNotFoundException carrying only the item id, so the original
	 * cause is not kept.
	 */
	private IExecutionElementResult getExecutionElementResult(IOslcServiceUri uri) throws ItemNotFoundException {
	    IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
	    // The handle carries the state id when there is one, which is what lets fetchState return
	    // that exact version below.
	    IExecutionElementResultHandle handle = (IExecutionElementResultHandle) IExecutionElementResult.ITEM_TYPE.createItemHandle(uri.getItemId(), uri.getStateId());
	    IExecutionElementResult elementResult = null;
	    
	    try {
	    	// A missing state id means "latest", so fetchItem is used; with a state id, fetchState
	    	// returns that historical state instead.
	    	if (uri.getStateId() == null)
	    		elementResult = (IExecutionElementResult)itemService.fetchItem(handle, IRepositoryItemService.COMPLETE);
	    	else
	    		elementResult = (IExecutionElementResult)itemService.fetchState(handle, IRepositoryItemService.COMPLETE);
	    } catch (Exception e) {
	    	throw new ItemNotFoundException(new StringBuilder("ExecutionElementResult not found with itemId:").append(uri.getItemId()).toString()); //$NON-NLS-1$
	    }
	    
	    return elementResult;
	}

	/**
	 * Lists the eight properties of the partial representation: timestamps, identity, title,
	 * requirement and reportable links, shape, service provider and access control.
	 */
	@Override
	public IOslcPropertyList getPartialPropertyList() {
	    OslcPropertyList oslcPropertyList = new OslcPropertyList();
	    IOslcProperty[] plist = new OslcProperty[]{
	            new OslcProperty("dcterms:modified"),
	            new OslcProperty("dcterms:identifier"),
	            new OslcProperty("dcterms:title"),
	            new OslcProperty("oslc_qm:validatesRequirement"),
	            new OslcProperty("dcterms:relation"),
	            new OslcProperty("oslc:instanceShape"),
	            new OslcProperty("oslc:serviceProvider"),
	            new OslcProperty("acp:accessControl")
	    };
	    oslcPropertyList.addAll(Arrays.asList(plist));
	    return oslcPropertyList;
	}

	/**
	 * Only dcterms:identifier is handed to the OSLC renderer.
	 */
	@Override
	public String[] getPropertiesForOslcRenderer() {
		String[] properties = new String[]{
				"dcterms:identifier"
		};
		return properties;
	}

	/**
	 * Matching is exact and case-sensitive on prefixed names: "dcterms:title" returns true, while
	 * "DCTERMS:title" or the full namespace URI of the same term returns false. Null or empty
	 * input returns false before any comparison.
	 */
	@Override
	public boolean isSupportedProperty(String property) {
		if (property == null || property.length() <= 0)
			return false;
		if (property.equals("dcterms:identifier") || 
				property.equals("dcterms:created") || 
				property.equals("dcterms:contributor") || 
				property.equals("dcterms:modified") || 
				property.equals("dcterms:relation") || 
				property.equals("dcterms:title") || 
				property.equals("dcterms:description") || 
				property.equals("rdf:type") || 
				property.equals("oslc:serviceProvider") || 
				property.equals("oslc:instanceShape") || 
				property.equals("acp:accessControl") ||
				property.equals("process:projectArea") ||
				property.equals("process:teamArea") ||
				property.equals("oslc_qm:relatedChangeRequest") || 
				property.equals("rqm_qm:includedInTestResult") || 
				property.equals("rqm_qm:compare") || 
				property.equals("rqm_qm:comment") || 
				property.equals("rqm_qm:startTime") || 
				property.equals("rqm_qm:endTime") || 
				property.equals("rqm_qm:actualResult") || 
				property.equals("rqm_qm:expectedResult") || 
				property.equals("rqm_qm:verdict") || 
				property.equals("rqm_qm:scriptStepType") || 
				property.equals("rqm_qm:index") ||
				property.equals("rqm_qm:attachment") || 
				property.equals("rqm_qm:testedBy") || 
				property.equals("acc:accessContext") ||
				property.equals("oslc_qm:validatesRequirement")) {
			return true;
		}
		return false;
	}

	/**
	 * Looks up the six services the query support needs and passes them with the root query models
	 * for step results and for their parent execution results, so queries can filter on either
	 * level.
	 */
	@Override
	public IOslcQuerySupport getQuerySupport() throws TeamRepositoryException {
        IOslcService oslcService = (IOslcService)getService(IOslcQmService.class);
        IContributorService contributorService = (IContributorService) getService(IContributorService.class);
        ILinkService linkService = (ILinkService) getService(ILinkService.class);
        ICustomAttributeRestService attrRestSvc = (ICustomAttributeRestService) getService(ICustomAttributeRestService.class);
        IRepositoryItemService itemSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IIntegrationService integrationService = (IIntegrationService) getService(IIntegrationService.class);
        return new TestScriptStepResultQuerySupport(BaseExecutionElementResultQueryModel.ExecutionElementResultQueryModel.ROOT, BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT,
        		 oslcService,contributorService,integrationService, linkService,attrRestSvc,itemSvc);
	}

	
	/**
	 * The same type URI is used as the rdf:type object in getConceptResource and as the first key
	 * of each performance log entry here.
	 */
	@Override
	public String getResourceType(){
		return "http://galbenia.net/ns/qm/rqm#TestScriptStepResult";
	}

	/**
	 * Builds the RDF for one step result in the given model. Each gated block below runs only when
	 * propertyList is null, empty or names the property, and select is null, empty or names it
	 * too. Access control, access context, project area, team area and custom attributes skip that
	 * check and are always added.
	 */
	@Override
	protected Resource getConceptResource(Model model, IOslcServiceUri uri, boolean includeReifications)
			throws TeamRepositoryException {
	    // Start time for the optional performance log entry written just before returning.
	    long start = System.currentTimeMillis();
        IContributorService contributorService = (IContributorService) getService(IContributorService.class);
        IRepositoryItemService repoItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IOslcService oslcService = (IOslcService)getService(IOslcQmService.class);
		IProcessServerService processService = (IProcessServerService)getService(IProcessServerService.class);
		IIntegrationService integrationService = (IIntegrationService) getService(IIntegrationService.class);
		ILinkService  linkService = (ILinkService) getService(ILinkService.class);
		// The library form of the link service is used for outgoing requirement links, while the
		// plain linkService is used for incoming defect links further down.
		ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary)  linkService.getServiceLibrary(ILinkServiceLibrary.class);

		clearCache();

		
		// The step result is loaded first because every later block reads from it; a missing item
		// stops the method here with ItemNotFoundException.
		IExecutionElementResult elementResult = getExecutionElementResult(uri);
		IExecutionResult executionResult = null;
		// The parent result is required for team area, rqm_qm:includedInTestResult and the index
		// fallback, so a missing or archived parent is logged at info level and rethrown rather
		// than producing a partial resource.
		try{
			executionResult = resolveExecutionResult(elementResult);
		}catch(ItemNotFoundException ex){
			this.getLog().info(ex.getMessage());
			throw ex;
		}
		IOslcPropertyList propertyList = uri.getPropertyList();
        IOslcPropertyList select = uri.getSelect();
        
        // add [elementResultURI] rdf:type [elementResResourceType]  
        Resource elementResultResource = model.createResource(uri.getConceptResourceURI());
        Resource root = model.createResource(getResourceType()); 
        elementResultResource.addProperty(RDF.type, root);


		// add [elementResultURI] dcterms:identifier [elementResultURI]    
		if( (propertyList == null || propertyList.isEmpty() ||  propertyList.hasProperty("dcterms:identifier")) 
			&& (select == null || select.isEmpty() || select.hasProperty("dcterms:identifier")) ) {

			Property property = model.createProperty("http://purl.org/dc/terms/", "identifier"); //$NON-NLS-1$
			elementResultResource.addLiteral(property, uri.getConceptResourceURI()); 
		}
		
		// add [elementResultURI] oslc_qm:validatesRequirement [requirementURI] 
		if((propertyList == null || propertyList.isEmpty() ||  propertyList.hasProperty("oslc_qm:validatesRequirement")) &&
           (select == null || select.isEmpty()||select.hasProperty("oslc_qm:validatesRequirement"))) {  // validatesRequirement
			
			// Requirement links go out from the step result. The map keyed by requirement URI
			// removes duplicates: two links that resolve to the same URI yield one triple, and
			// because put overwrites, the later link's reference supplies the label.
			List<ILink> requirementLinks = Util.findLinksFrom("com.ibm.rqm.calmrequirement.linkType.testResultStep", elementResult, linkServiceLibrary);
			Map<String, IReference> requirementUritoReferenceMap = new HashMap<String, IReference>();
			for(ILink requirementLink : requirementLinks){
				IReference requirementReference = requirementLink.getTargetRef();
				// URI references are used as they are; item references are fetched from the
				// repository as ICalmRequirement and keyed by getCalmLink, so both kinds end up as
				// URI strings.
				if(requirementReference.isURIReference()){
					requirementUritoReferenceMap.put(requirementReference.createURI().toString(), requirementReference);
				}else{
					// item references point to requirement artifacts stored in the repository
					ICalmRequirement calmRequirement =  (ICalmRequirement) repoItemService.fetchItem((IItemHandle) requirementLink.getTargetRef().resolve(), IRepositoryItemService.COMPLETE);
					requirementUritoReferenceMap.put(calmRequirement.getCalmLink(), requirementReference);
				}
			}
		    //store the target resource URI
			for(String requirementUri : requirementUritoReferenceMap.keySet()){
				Statement requirementLinkStatement = model.createStatement(elementResultResource,
						model.createProperty("http://open-services.net/ns/qm#", "validatesRequirement"),
						model.createResource(requirementUri));
				model.add(requirementLinkStatement);
				// A link label is added only when reifications are requested, and it uses the
				// comment of the reference kept in the map for that URI.
				if(includeReifications){
					addLinkLabel(requirementLinkStatement, requirementUritoReferenceMap.get(requirementUri).getComment(), model);
				}
			}
		}
		
		// add[result] dcterms:created [creationTime]
		if( (propertyList == null || propertyList.isEmpty() ||  propertyList.hasProperty("dcterms:created")) 
			&& (select == null || select.isEmpty()||select.hasProperty("dcterms:created")) ) { //created
			 
			// dcterms:created is taken from the step's start time, not from a separate creation
			// stamp; unlike rqm_qm:startTime below, a zero start time is not skipped here.
			Property property = model.createProperty("http://purl.org/dc/terms/", "created");
		      Calendar calendar =  TimeUtils.resolveCalendar(new Date(elementResult.getStartTime()));
			elementResultResource.addLiteral(property,calendar);
		}
		
		// add [result] dcterms:contributor [contributor]
		if( (propertyList == null || propertyList.isEmpty() ||  propertyList.hasProperty("dcterms:contributor")) 
			&& (select == null || select.isEmpty()||select.hasProperty("dcterms:contributor")) ) { 

			Property property = model.createProperty("http://purl.org/dc/terms/", "contributor"); //$NON-NLS-1$
			// The contributor is the user who last modified the step result.
			addContributorToResource(elementResultResource, model, property, elementResult.getModifiedBy()); 
		}
		
		// add [result] dcterms:modified [modifiedTime]
		if( (propertyList == null || propertyList.isEmpty() ||  propertyList.hasProperty("dcterms:modified")) 
			&& (select == null || select.isEmpty()||select.hasProperty("dcterms:modified")) ) { 
			
			Property property = model.createProperty("http://purl.org/dc/terms/", "modified");
		    Calendar calendar =  TimeUtils.resolveCalendar(elementResult.modified());
			elementResultResource.addLiteral(property,calendar);
		}

		// add  [elementResultURI] dcterms:relation [reportableResourceToTestScriptStepLink]
		if( (propertyList == null || propertyList.isEmpty() ||  propertyList.hasProperty("dcterms:relation")) 
			&& (select == null || select.isEmpty()||select.hasProperty("dcterms:relation")) ) { 
			
		    // Uses the same URL that resolveReportableResourceUri returns, linking the step result
		    // to its reportable resource.
		    URI targetUri = createReportableResourceUrl(uri, elementResult);
			Resource reportableResource = model.createResource(targetUri.toString());
			Property property = model.createProperty("http://purl.org/dc/terms/", "relation");//$NON-NLS-1$
			Statement linkStatement = model.createStatement( elementResultResource, 
					property,reportableResource);
			
			model.add(linkStatement);
		}
		
		// add [elementResultURI] dcterms:title [plain text of description]
		if( (propertyList == null || propertyList.isEmpty() ||  propertyList.hasProperty("dcterms:title")) 
			&& (select == null || select.isEmpty()||select.hasProperty("dcterms:title")) ) {
			
			// The title is the plain-text form of the description; dcterms:description below keeps
			// the markup. Both read the content on their own.
			Property property = model.createProperty("http://purl.org/dc/terms/", "title"); //$NON-NLS-1$
			
			IContent desc = elementResult.getDescription();
			
			// Missing or zero-length content adds no title. The text is first URL-unescaped, then
			// Unicode-unescaped, and a null result from that chain is also skipped.
			if(desc != null && desc.getRawLength() > 0){
				String unescapedDescription = CommonUtils.unEscapeUnicode(CommonUtils.unEscapeURL(makeContentReader().readAsString(desc)));
				if (unescapedDescription != null) {
					// Converting from XML text to plain text removes the markup so the title is a
					// simple literal.
					elementResultResource.addLiteral(property, XMLString.createFromXMLText(unescapedDescription).getPlainText()); 
				}
			}

		}
		
		// add [elementResultURI] dcterms:description [representation]
		if( (propertyList == null || propertyList.isEmpty() ||  propertyList.hasProperty("dcterms:description")) 
				&& (select == null || select.isEmpty()||select.hasProperty("dcterms:description")) ) {
			
				// Same read and unescape chain as the title, but the literal keeps the XML markup,
				// which matches the XMLLiteral value type declared in the shape.
				Property property = model.createProperty("http://purl.org/dc/terms/", "description"); //$NON-NLS-1$
				
				IContent desc = elementResult.getDescription();
				
				if(desc != null && desc.getRawLength() > 0){
					String unescapedDescription = CommonUtils.unEscapeUnicode(CommonUtils.unEscapeURL(makeContentReader().readAsString(desc)));
					if (unescapedDescription != null) {
						elementResultResource.addLiteral(property, unescapedDescription); 
					}
				}

		}
		
        // add [elementResultURI] oslc:instanceShape [testScriptStepResultResourceShapeURI]
		if( (propertyList == null || propertyList.isEmpty() ||  propertyList.hasProperty("oslc:instanceShape")) 
			&& (select == null || select.isEmpty()||select.hasProperty("oslc:instanceShape")) ) {
			
			// The shape URI is derived by the OSLC service from the request URI, so it points at
			// the shape that getResourceShape produces for this type.
			Property property = model.createProperty("http://open-services.net/ns/core#", "instanceShape"); //$NON-NLS-1$
			IOslcServiceUri instanceShapeUri = oslcService.getResourceShapeUri(uri);
			Resource instanceShapeResource = model.createResource(instanceShapeUri.toString());
			elementResultResource.addProperty(property, instanceShapeResource);
		}
		
		// add [elementResultURI] oslc:serviceProvider [executionResultServiceProviderURI]
		if((propertyList == null || propertyList.isEmpty() ||  propertyList.hasProperty("oslc:serviceProvider")) 
				&& (select == null || select.isEmpty()||select.hasProperty("oslc:serviceProvider"))) {
			
			// The service provider is added by the inherited helper from the request URI.
			addServiceProvider(elementResultResource, uri, oslcService);
		}
		
		
		
		// The following four groups ignore the property and select lists and are added on every
		// call.
		addAccessControl(elementResultResource, uri, oslcService);
		
		addProjectAccessContextToResource(uri, elementResultResource, processService);
		addProjectAreaToResource(uri, elementResultResource,  processService);
		
		// The team area is added only when the parent result's process area is a team area; the
		// item types are compared by reference. A project-area owner yields no team area triple.
		IProcessAreaHandle processAreaHandle = executionResult.getProcessArea();
		if(processAreaHandle.getItemType() == ITeamArea.ITEM_TYPE){
			addTeamAreaToResource(uri, processAreaHandle, elementResultResource, processService);
		}
		
		// add [elementResultURI] oslc_qm:relatedChangeRequest [change Request URI]		
		if((propertyList == null || propertyList.isEmpty() ||  propertyList.hasProperty("oslc_qm:relatedChangeRequest")) &&
				(select == null || select.isEmpty()||select.hasProperty("oslc_qm:relatedChangeRequest"))) {
			// Defects link to the step result, so links are looked up as incoming. Each source
			// reference is cast to IURIReference and a null source is skipped.
			List<ILink> links = Util.findLinksTo("com.ibm.rqm.execution.linktype.defect.relatedToExecutionElementResult", elementResult, linkService);
			if(links != null && links.size() >0){
				Property property = model.createProperty("http://open-services.net/ns/qm#", "relatedChangeRequest"); //$NON-NLS-1$
				for(ILink link: links){
					IURIReference sourceRef = (IURIReference) link.getSourceRef();
					if(sourceRef != null){
						String defectUri = sourceRef.getURI().toString();
						Resource defectResource = model.createResource(defectUri);
						Statement linkStatement = model.createStatement( elementResultResource,property,defectResource);
						model.add(linkStatement);
						// As with requirements, the link label comes from the source reference's
						// comment and is added only when reifications are requested.
						if(includeReifications){
						    addLinkLabel(linkStatement, sourceRef.getComment(),  model);
						}					    
					}
				}
			}
		}



		
		// add [elementResultURI] rqm_qm:includedInTestResult [includedInTestResultURI]
		if((propertyList == null || propertyList.isEmpty() ||  propertyList.hasProperty("rqm_qm:includedInTestResult")) &&
				(select == null || select.isEmpty()||select.hasProperty("rqm_qm:includedInTestResult"))) { 
			
			// The parent result's URI is built from the request's project area, the execution
			// result item type and the parent's item id, so it does not depend on how the parent
			// was loaded.
			Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "includedInTestResult" ); //$NON-NLS-1$
			String resultUri = oslcService.createResourceUri(uri.getProjectAreaHandle(), IExecutionResult.ITEM_TYPE, executionResult.getItemId()).toString();
			elementResultResource.addProperty(property, model.createResource(resultUri));
		}
		
		// add [elementResultURI] rqm_qm:index [stepIndex]
		if((propertyList == null || propertyList.isEmpty() ||  propertyList.hasProperty("rqm_qm:index")) && 
				(select == null || select.isEmpty()||select.hasProperty("rqm_qm:index"))) {
			
			
			// The cached 1-based position is used when resolveExecutionResult stored one.
			// Otherwise the parent's step list is scanned: for steps [A, B, C] and this step equal
			// to B, i is 1 and the index is 2.
			Integer stepIndex = null;
			ResultWithIndex resultWithIndex = executionResultsMap.get(elementResult.getItemId());
			if (resultWithIndex != null)
				stepIndex = resultWithIndex.index;
			else {
			    for(int i = 0;i<executionResult.getStepResults().size(); i++){
		    		IExecutionElementResultHandle er = executionResult.getStepResults().get(i); 
			    	if(er.getItemId().equals(elementResult.getItemId())){
			    		stepIndex = Integer.valueOf((int)i+1);
			    		break;
			    	}
			    }
			}
			// If the step is not found in the parent's list, no index triple is written at all.
			if (stepIndex != null) {
				Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "index" ); //$NON-NLS-1$
				elementResultResource.addLiteral(property, stepIndex);
			}
		}
		
		
		// The step type is read outside the gate; when it is null or empty, no
		// rqm_qm:scriptStepType triple is written.
		String type = elementResult.getStepType();
		
		// add [elementResultURI] rqm_qm:scriptStepType [scriptStepType]
		if( (propertyList == null || propertyList.isEmpty() ||  propertyList.hasProperty("rqm_qm:scriptStepType")) 
				&& (select == null || select.isEmpty()||select.hasProperty("rqm_qm:scriptStepType"))) { 
			if(type != null && !type.isEmpty()){
				Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "scriptStepType");
				// The type string is appended straight to the namespace to form a resource URI,
				// which matches the allowed values listed in the shape.
				elementResultResource.addProperty(property, model.createResource(new StringBuilder("http://galbenia.net/ns/qm/rqm#").append(type).toString()));
			}
		}
		
		// add [elementResultURI] rqm_qm:testedBy [contributor]
		if((propertyList == null || propertyList.isEmpty() ||  propertyList.hasProperty("rqm_qm:testedBy")) && 
				(select == null || select.isEmpty()||select.hasProperty("rqm_qm:testedBy"))) {
			// A null tester adds nothing; otherwise the contributor service turns the handle into
			// a URI resource.
			IContributorHandle tester = elementResult.getTestedBy();
			if(tester != null){
				Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "testedBy");
				String targetUriStr = contributorService.getURIForContributor(tester);
				Resource testerResource = model.createResource(targetUriStr);
				elementResultResource.addProperty(property, testerResource);
			}
		}
		
		// add [elementResult] rqm_qm:startTime [startTime]
		if((propertyList == null || propertyList.isEmpty() ||  propertyList.hasProperty("rqm_qm:startTime")) &&
				(select == null || select.isEmpty()||select.hasProperty("rqm_qm:startTime"))) {
			Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "startTime");
			// A zero start time means "not set" and is omitted; any other value is converted to a
			// calendar literal.
			long startTime = elementResult.getStartTime();
			if (startTime != 0)
				elementResultResource.addLiteral(property, TimeUtils.resolveCalendar(new Date(startTime)));
		}
		
		// add [elementResult] rqm_qm:endTime [endTime]
		if((propertyList == null || propertyList.isEmpty() ||  propertyList.hasProperty("rqm_qm:endTime")) && 
				(select == null || select.isEmpty()||select.hasProperty("rqm_qm:endTime"))) {
			Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "endTime");
			// Same rule as the start time: an end time of zero adds no triple.
			long endTime = elementResult.getEndTime();
			if (endTime != 0)
				elementResultResource.addLiteral(property, TimeUtils.resolveCalendar(new Date(endTime)));
		}
		
		// add [elementResult] rqm_qm:expectedResult [expectedResultContent]
		if((propertyList == null || propertyList.isEmpty() ||  propertyList.hasProperty("rqm_qm:expectedResult")) && 
				(select == null || select.isEmpty()||select.hasProperty("rqm_qm:expectedResult"))) {
			IContent expectedResult = elementResult.getExpectedResult();
			// Expected results go through the same null, length and unescape checks as the
			// description, and the literal keeps its markup.
			if(expectedResult != null && expectedResult.getRawLength() > 0){
				
				String unescapedExpectedResult = CommonUtils.unEscapeUnicode(CommonUtils.unEscapeURL(makeContentReader().readAsString(expectedResult)));
				if (unescapedExpectedResult != null) {
					Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "expectedResult");
					elementResultResource.addLiteral(property, unescapedExpectedResult);
				}
			}
		}
		
		// add [elementResult] rqm_qm:actualResult [actualResultContent]
		if((propertyList == null || propertyList.isEmpty() ||  propertyList.hasProperty("rqm_qm:actualResult")) && 
				(select == null || select.isEmpty()||select.hasProperty("rqm_qm:actualResult"))) {
			IContent actualResult = elementResult.getActualResult();
			// Actual results use the identical pipeline; a null value after unescaping adds
			// nothing.
			if(actualResult != null && actualResult.getRawLength() > 0){
				String unescapedActualResult = CommonUtils.unEscapeUnicode(CommonUtils.unEscapeURL(makeContentReader().readAsString(actualResult)));
				if (unescapedActualResult != null) {
					Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "actualResult");
					elementResultResource.addLiteral(property, unescapedActualResult);
				}
			}
		}

		
		// add [elementResult] rqm_qm:verdict [verdict]
		if( (propertyList == null || propertyList.isEmpty() ||  propertyList.hasProperty("rqm_qm:verdict" )) 
			&& (select == null || select.isEmpty()||select.hasProperty("rqm_qm:verdict")) ) {
			// The verdict is the result state id appended to the namespace; a state id "s" yields
			// the resource namespace#s.
			String resultStateId = elementResult.getResult();
			Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "verdict" ); //$NON-NLS-1$
			StringBuilder verdictUri = new StringBuilder("http://galbenia.net/ns/qm/rqm#");
			verdictUri.append(resultStateId);
			Resource verdictResource = model.createResource(verdictUri.toString());
			elementResultResource.addProperty(property, verdictResource);
		}
			
		// add [elementResult] rqm_qm:comment [resultComment]
		if((propertyList == null || propertyList.isEmpty() ||  propertyList.hasProperty("rqm_qm:comment" )) && 
				(select == null || select.isEmpty()||select.hasProperty("rqm_qm:comment"))) {
			// The second comment field takes priority. When it is null or only whitespace, the
			// first one is used: a value of "  " for getComment2 falls back to getComment.
			String comment = elementResult.getComment2();
			if (comment == null || comment.trim().length() == 0) {
				comment = elementResult.getComment(); 
			}
			
			// The chosen comment is written untrimmed, and only when it has non-whitespace
			// content.
			if(comment != null && comment.trim().length() > 0){ 
				Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "comment"); //$NON-NLS-1$
				elementResultResource.addLiteral(property, comment);
			}
		}
		
		// add [elementResult] rqm_qm:compare [resultCompare]
		if((propertyList == null || propertyList.isEmpty() ||  propertyList.hasProperty("rqm_qm:compare")) && 
				(select == null || select.isEmpty()||select.hasProperty("rqm_qm:compare"))) { 
			String compare = elementResult.getCompare();
			// Compare text is added only when it is non-blank, and it is written untrimmed.
			if (compare != null && compare.trim().length() > 0){
				Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "compare"); //$NON-NLS-1$
				elementResultResource.addLiteral(property, compare);
			}
		}
		
		
		//add[elementResult] rqm_qm:attachment [attachments]
		if((propertyList == null || propertyList.isEmpty() ||  propertyList.hasProperty("rqm_qm:attachment")) &&
				 (select == null || select.isEmpty()||select.hasProperty("rqm_qm:attachment"))) {
			// General attachments come first and step attachments follow; the two lists are
			// concatenated without removing duplicates before the helper renders them.
			List<IAttachmentHandle> attachments = new ArrayList<IAttachmentHandle>();
			attachments.addAll(elementResult.getAttachments());						
			attachments.addAll(elementResult.getStepAttachments());						
			addAttachmentToResource(attachments, uri, elementResultResource,integrationService, repoItemService);
		}

	
		// read the customAttributes
		addCustomAttributeToResource(elementResult, uri, elementResultResource,repoItemService);

		// Fills in the resolved state id on the caller's URI when it had none, so the URI
		// afterwards names the exact version that was rendered.
		if (uri.getStateId() == null)
			uri.setStateId(CommonUtils.resolveStateId(elementResult, repoItemService));
		
		if (PerfLog.isOslcEnabled())
			PerfLog.log_oslc(getResourceType(), "TestScriptStepResultLifecycleManager.getConceptResource", 
			        System.currentTimeMillis() - start);
		return (elementResultResource);
	}

    /**
     * Finds the parent execution result of a step. On a cache hit the cached result is used as a
     * handle and fetched again in full. On a miss the REST service returns the parent handle, and
     * its full state is used when already populated. When it is not, the parent is fetched and
     * every step of it is cached with its 1-based position.
     */
    private IExecutionResult resolveExecutionResult(IItemHandle executionElementResultHandle) throws ItemNotFoundException {
        IExecutionResult executionResult = null;
        ResultWithIndex resultWithIndex = null;
  
        try {
            resultWithIndex = this.executionResultsMap.get(executionElementResultHandle.getItemId());
            if(resultWithIndex != null){
                executionResult = resultWithIndex.result;
            }
            // A null handle from the REST service leaves the result null, which the check after
            // the try block turns into ItemNotFoundException.
            if(executionResult == null){
                IExecutionElementResultRestService executionElementResultRestService = (IExecutionElementResultRestService) getService(IExecutionElementResultRestService.class);
                IExecutionResultHandle executionResultHandle = executionElementResultRestService.getExecutionResultHandleForStepResult(executionElementResultHandle);
				if (executionResultHandle != null) {
					executionResult = (IExecutionResult) executionResultHandle.getFullState();
					if(executionResult == null){
						IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
						executionResult = (IExecutionResult) itemService.fetchItem(executionResultHandle, IRepositoryItemService.COMPLETE);
						List<IExecutionElementResultHandle> steps = executionResult.getStepResults();
						for (int index = 0; index < steps.size(); index++) {
							IExecutionElementResultHandle step = steps.get(index);
							// Positions are stored 1-based so they agree with the fallback scan in
							// getConceptResource, which adds 1 to the loop index.
							resultWithIndex = new ResultWithIndex(executionResult, index + 1);
							this.executionResultsMap.put(step.getItemId(), resultWithIndex);
						}
					}
				}
            } else {
                IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
                executionResult = (IExecutionResult)itemService.fetchItem(executionResult, IRepositoryItemService.COMPLETE);
            }
        } catch (Exception e) {
           // Any failure inside the lookup becomes ItemNotFoundException with a localized message
           // naming the step's item id; the original exception is not attached.
           throw new ItemNotFoundException(Messages.getClientString("LifecycleManagerExecResultInElementNotFound", new Object[]{executionElementResultHandle.getItemId()})); //$NON-NLS-1$
        }


        // An archived parent is treated exactly like a missing one, so steps of archived results
        // are not served.
        if (executionResult == null || executionResult.isArchived()){
            throw new ItemNotFoundException(Messages.getClientString("LifecycleManagerExecResultInElementNotFound", new Object[]{executionElementResultHandle.getItemId()}));  //$NON-NLS-1$
        }
        
        return executionResult;
    }

	/**
	 * Builds the resource shape. All property definitions sit inside the includeReadOnlyProperties
	 * branch, so with false only the base shape resource from createResourceShapeResource is
	 * returned.
	 */
	@Override
	protected Model getResourceShape(IOslcServiceUri resourceShapeUri, boolean includeReadOnlyProperties) {
		long start = System.currentTimeMillis();
		
		IExecutionResultStateService resultStateService = (IExecutionResultStateService) getService(IExecutionResultStateService.class);
		// The result state service and the project area are used only for the verdict's allowed
		// values further down.
		Resource resourceShapeResource = createResourceShapeResource(resourceShapeUri, true);
		IProjectAreaHandle projectArea = resourceShapeUri.getProjectAreaHandle();
		
		if (includeReadOnlyProperties) {
			/* Required Read-Only Properties */
			createResourceShapeProperty(true, resourceShapeResource, "dcterms:identifier", "http://open-services.net/ns/core#Exactly-one", true, "http://www.w3.org/2001/XMLSchema#string", null, null, true);
			createResourceShapeProperty(true, resourceShapeResource, "dcterms:created", "http://open-services.net/ns/core#Zero-or-one", true, "http://www.w3.org/2001/XMLSchema#dateTime");
			createResourceShapeProperty(true, resourceShapeResource, "dcterms:modified", "http://open-services.net/ns/core#Zero-or-one", true, "http://www.w3.org/2001/XMLSchema#dateTime");
			createResourceShapeProperty(true, resourceShapeResource, "dcterms:contributor", "http://open-services.net/ns/core#Zero-or-many", false, "http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Either" , "http://xmlns.com/foaf/0.1/Person", false, "http://xmlns.com/foaf/0.1/Person");
			createResourceShapeProperty(true, resourceShapeResource, "dcterms:relation", "http://open-services.net/ns/core#Zero-or-many", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference" , null, true);
			createResourceShapeProperty(true, resourceShapeResource, "rdf:type", "http://open-services.net/ns/core#Zero-or-many", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference" , "http://galbenia.net/ns/qm/rqm#TestScriptStepResult", true);
			createResourceShapeProperty(true, resourceShapeResource, "oslc:instanceShape", "http://open-services.net/ns/core#Zero-or-one", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference" , "http://open-services.net/ns/core#ResourceShape", true, "http://open-services.net/ns/core#ResourceShape");
			createResourceShapeProperty(true, resourceShapeResource, "oslc:serviceProvider", "http://open-services.net/ns/core#Zero-or-many", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference" , "http://open-services.net/ns/core#ServiceProvider", true, "http://open-services.net/ns/core#ServiceProvider");
			createResourceShapeProperty(true, resourceShapeResource, "acp:accessControl", "http://open-services.net/ns/core#Zero-or-one", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference" , null, true);
			createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:orderIndex", "http://open-services.net/ns/core#Zero-or-one", true, "http://www.w3.org/2001/XMLSchema#integer", null, null, true);
			
			/* Optional Read-Only Properties */
			createResourceShapeProperty(true, resourceShapeResource, "acc:accessContext", "http://open-services.net/ns/core#Zero-or-one", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference" , null, true);
			createResourceShapeProperty(true, resourceShapeResource, "process:projectArea", "http://open-services.net/ns/core#Zero-or-one", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference" , "http://galbenia.net/ns/process#ProjectArea", false, "http://galbenia.net/ns/process/shapes/ProjectArea");
			createResourceShapeProperty(true, resourceShapeResource,"process:teamArea", "http://open-services.net/ns/core#Zero-or-one", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference" , "http://galbenia.net/ns/process#TeamArea", false, "http://galbenia.net/ns/process/shapes/TeamArea");
			
			/* RQM Properties */
			createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:index", "http://open-services.net/ns/core#Exactly-one", true, "http://www.w3.org/2001/XMLSchema#integer");
			

			// Allowed step types are the namespace plus each type constant, which is the same form
			// getConceptResource writes for rqm_qm:scriptStepType.
			String[] allowedScriptStepType = new String[]{
					"http://galbenia.net/ns/qm/rqm#" + IManualExecutionScript.KEYWORD_ELEMENT_TYPE,
					"http://galbenia.net/ns/qm/rqm#" + IManualExecutionScript.REPORTING_ELEMENT_TYPE,
					"http://galbenia.net/ns/qm/rqm#" + IManualExecutionScript.EXECUTION_ELEMENT_TYPE,
					"http://galbenia.net/ns/qm/rqm#" + IManualExecutionScript.INFORMATION_ELEMENT_TYPE,
					"http://galbenia.net/ns/qm/rqm#com.ibm.rqm.execution.common.elementtype.variable"
			};
			createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:scriptStepType", "http://open-services.net/ns/core#Exactly-one", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference" , "http://galbenia.net/ns/qm/rqm#ScriptStepType", false, "http://galbenia.net/ns/qm/rqm#ScriptStepType", null, allowedScriptStepType);
			// The range shape for the parent result is the execution result shape of the same
			// project area.
			createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:includedInTestResult", "http://open-services.net/ns/core#Exactly-one", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference" , "http://open-services.net/ns/qm#TestResult", false, createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(), IExecutionResult.ITEM_TYPE));
			createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:compare", "http://open-services.net/ns/core#Zero-or-one", true, "http://www.w3.org/2001/XMLSchema#string");
			createResourceShapeProperty(true, resourceShapeResource, "dcterms:title", "http://open-services.net/ns/core#Exactly-one", true, "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");
			createResourceShapeProperty(true, resourceShapeResource, "dcterms:description", "http://open-services.net/ns/core#Zero-or-one", true, "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");
			createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:expectedResult", "http://open-services.net/ns/core#Zero-or-one", true, "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");
			createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:startTime", "http://open-services.net/ns/core#Zero-or-one", true, "http://www.w3.org/2001/XMLSchema#dateTime");
			createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:endTime", "http://open-services.net/ns/core#Zero-or-one", true, "http://www.w3.org/2001/XMLSchema#dateTime");
			createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:testedBy", "http://open-services.net/ns/core#Zero-or-many", true, "http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Either" , "http://xmlns.com/foaf/0.1/Person", false, "http://xmlns.com/foaf/0.1/Person");
			createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:actualResult", "http://open-services.net/ns/core#Zero-or-one", true, "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");
			
			// allowed verdict values are derived from the project's result states
			Map<String,String> status = this.getStatusAllowedValues(resultStateService, projectArea);
			String[] allowedStatus =  this.getStatusAllowedValuesArray(status);
			String[] allowedVerdict = this.getVerdictAllowedValues(allowedStatus);
			createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:verdict", "http://open-services.net/ns/core#Zero-or-one", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference" , "http://galbenia.net/ns/qm/rqm#Verdict", false, "http://galbenia.net/ns/qm/rqm#Verdict", null, allowedVerdict);
			createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:comment", "http://open-services.net/ns/core#Zero-or-one", true, "http://www.w3.org/2001/XMLSchema#string");
			createResourceShapeProperty(true, resourceShapeResource, "oslc_qm:relatedChangeRequest", "http://open-services.net/ns/core#Zero-or-many", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference" , "http://open-services.net/ns/cm#ChangeRequest", false, "http://open-services.net/ns/cm#ChangeRequest");
			createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:attachment", "http://open-services.net/ns/core#Zero-or-many", true, "http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Reference");
			
			//custom attribute properties
			createCustomAttributesResourceShapeProperties(resourceShapeUri, resourceShapeResource,(ICustomAttributeRestService) getService(ICustomAttributeRestService.class), true);
			
			// Link Type Properties
			createResourceShapeProperty(true, resourceShapeResource, "oslc_qm:validatesRequirement", "http://open-services.net/ns/core#Zero-or-many", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference" , "http://open-services.net/ns/rm#Requirement", false, "http://open-services.net/ns/rm#Requirement");
		}
		
		if (PerfLog.isOslcEnabled())
			PerfLog.log_oslc(getResourceType(), "TestScriptStepResultLifecycleManager.getResourceShape", System.currentTimeMillis() - start);
		// Every definition was added to the shape resource's model, so returning that model
		// returns the whole shape.
		return resourceShapeResource.getModel();
	}

	/**
	 * Only rqm_qm:includedInTestResult is delegated, to the lifecycle manager for execution
	 * results; any other name, null or empty, returns null.
	 */
	@Override
	protected IOslcLifecycleManager<?> getPropertyLifecycleManager(String property) {
		if (property != null && property.length() > 0) {
			IOslcService oslcService = (IOslcService)getService(IOslcQmService.class);
			if (property.equals("rqm_qm:includedInTestResult"))
				return oslcService.getLifecycleManager(IExecutionResult.ITEM_TYPE);
		}
		
		return null;
	}

	@Override
	protected IOslcService getOslcService() {
		// Returns the QM OSLC service, the same service the other methods of this class look up.
		return (IOslcService)getService(IOslcQmService.class);
	}

    /**
     * Property list holding just the identifier and the requirement links, built fresh on each
     * call like getPartialPropertyList.
     */
    public IOslcPropertyList getLdxPropertyList() {
        OslcPropertyList oslcPropertyList = new OslcPropertyList();
        IOslcProperty[] plist = new OslcProperty[]{
                new OslcProperty("dcterms:identifier"),
                new OslcProperty("oslc_qm:validatesRequirement")
        };
        oslcPropertyList.addAll(Arrays.asList(plist));
        return oslcPropertyList;
    }

	@Override
	public boolean isCreationSupport() {
		// Matches create, which always throws.
		return false;
	}

	@Override
	public boolean isQuerySupport() {
		// Reports no query support even though getQuerySupport still builds a query support object
		// when called.
		return false;
	}
	

}
