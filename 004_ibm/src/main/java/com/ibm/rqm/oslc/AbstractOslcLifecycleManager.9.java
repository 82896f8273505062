package com.ibm.rqm.oslc;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.rqm.common.service.ISettingsService;
import com.ibm.rqm.common.service.IStatefulItem;
import com.ibm.rqm.common.service.util.RepositoryUtils;
import com.ibm.rqm.common.service.util.TestArtifact;
import com.ibm.rqm.configmanagement.query.QueryEachNonPLEProjectPlusCurrent;
import com.ibm.rqm.configmanagement.service.IQualityManagerConfigurationService;
import com.ibm.rqm.integration.common.IntegrationServiceURIException;
import com.ibm.rqm.integration.service.IIntegrationService;
import com.ibm.rqm.integration.service.IntegrationFrameworkConstants;
import com.ibm.rqm.oslc.common.IMultivaluedPropertyManager;
import com.ibm.rqm.oslc.common.IOslcLifecycleManager;
import com.ibm.rqm.oslc.common.IOslcProperty;
import com.ibm.rqm.oslc.common.IOslcPropertyList;
import com.ibm.rqm.oslc.common.IOslcService;
import com.ibm.rqm.oslc.common.IOslcServiceUri;
import com.ibm.rqm.oslc.common.OslcInvalidXMLException;
import com.ibm.rqm.planning.common.IVersionableItem;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.service.rest.IArtifactPriorityConfigRestService;
import com.ibm.rqm.planning.common.web.rest.dto.ArtifactPriorityDTO;
import com.ibm.rqm.planning.common.web.workflow.dto.StateInfo;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IConfigurationAwareRepositoryItemService;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.util.List;

/**
 * Base for OSLC lifecycle managers that write and read shared RDF properties (workflow state,
 * priority, copy origin, project, team area, component) on a Jena resource.
 */
public abstract class AbstractOslcLifecycleManager<T> extends AbstractService implements IMultivaluedPropertyManager<T>, IOslcConstants {
	   
	protected void addWorkflowStateProperty(String workflowPropertyFullName, String workflowPropertyNS, String workflowPropertyName, 
			String state, Resource resource, IOslcServiceUri uri, IWorkflowService.WorkflowType workflowType, IIntegrationService integrationSvc, 
			IWorkflowService workflowService, IProcessServerService processService) 
		throws TeamRepositoryException {
		// A null state or resource adds nothing and makes no service calls.
		if (state != null && resource != null) {
			IOslcPropertyList propertyList = uri.getPropertyList();
			IOslcPropertyList select = uri.getSelect();
			Model model = resource.getModel();
			// A property is written only if neither the property list nor the select list excludes
			// it. A null or empty list counts as "include everything", so both filters must allow
			// the name.
			if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty(workflowPropertyFullName)) &&
				(select == null || select.isEmpty() || select.hasProperty(workflowPropertyFullName))) {
				StateInfo stateInfo = workflowService.getStateInfo(uri.getProjectAreaHandle(), workflowType.name(), state);
				// A state the workflow configuration does not know gives no statement rather than
				// a dangling URI.
				if (stateInfo != null) {
					String resourceURI = integrationSvc.createProcessResourceURI(uri.getProjectAreaHandle(), 
						IntegrationFrameworkConstants.ProcessResourceType.workflowstate, new String[] { stateInfo.getWorkflowId(), stateInfo.getId() });  
					Resource stateResource = model.createResource(resourceURI);
					Property hasWorkflowStateProp = model.createProperty(workflowPropertyNS, workflowPropertyName);
					resource.addProperty(hasWorkflowStateProp, stateResource);
				}
			}  
		}
	}
	
	/**
	 * Writes the rqm_process:hasWorkflowState property. The filter name and the namespace/local
	 * name passed on must describe the same property, or the filter test and the written triple
	 * will disagree.
	 */
	protected void addHasWorkflowStateProperty(String state, Resource resource, IOslcServiceUri uri, IWorkflowService.WorkflowType workflowType, 
		IIntegrationService integrationSvc, IWorkflowService workflowService, IProcessServerService processService) 
		throws TeamRepositoryException {
		addWorkflowStateProperty("rqm_process:hasWorkflowState", "http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/", "hasWorkflowState", 
			state, resource, uri, workflowType, integrationSvc, workflowService, processService);
	}
	
	
	/**
	 * Takes the state from the item. A null item or resource adds nothing.
	 */
	protected void addHasWorkflowStateProperty(IStatefulItem item, Resource resource, IOslcServiceUri uri, IWorkflowService.WorkflowType workflowType, 
		IIntegrationService integrationSvc, IWorkflowService workflowService, IProcessServerService processService) throws TeamRepositoryException {
		if (item != null && resource != null) {
			addHasWorkflowStateProperty(item.getState(), resource, uri, workflowType, integrationSvc, workflowService, processService);
		}
	}
	
	protected void addHasPriorityProperty(String priorityId, Resource resource, IOslcServiceUri uri, IIntegrationService integrationSvc, 
		IArtifactPriorityConfigRestService priorityConfigRestSvc, IProcessServerService processService) throws TeamRepositoryException {
		// A null or blank priority id adds nothing. Whitespace alone counts as blank.
		if (priorityId != null && priorityId.trim().length() > 0) {
			Model model = resource.getModel();
			IOslcPropertyList propertyList = uri.getPropertyList();
			IOslcPropertyList select = uri.getSelect();
			if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_process:hasPriority")) &&
				(select == null || select.isEmpty() || select.hasProperty("rqm_process:hasPriority"))) {
				IArtifactPriorityConfigRestService.ParamsGetConfig params = new IArtifactPriorityConfigRestService.ParamsGetConfig();
				params.projectArea = uri.getProjectAreaHandle().getItemId().getUuidValue();
				params.id = priorityId;
				// Asks for null on an unknown id instead of an exception, so the default-priority
				// fallback below can run.
				params.isNullReturnSupported = true;
				ArtifactPriorityDTO priority = priorityConfigRestSvc.getArtifactPriority(params);
				// An unknown priority id is replaced by the project's default priority, with a
				// warning. If there is no default either, no hasPriority statement is written.
				if (priority == null) {
					priority = priorityConfigRestSvc.getDefaultPriority(params);
					getLog().warn(Messages.getClientString("LifecycleManagerReassignInvalidPriorityId", new Object[] { priorityId, priority == null ? null : priority.getId() })); //$NON-NLS-1$
				}
				if (priority != null) {
					String resourceURI = integrationSvc.createProcessResourceURI(uri.getProjectAreaHandle(), 
						IntegrationFrameworkConstants.ProcessResourceType.priority, new String[] { priority.getId() });  
					Resource priorityResource = model.createResource(resourceURI);
					Property hasPriorityStateProp = model.createProperty("http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/", "hasPriority");
					resource.addProperty(hasPriorityStateProp, priorityResource);
				}
			}
		}
	}
	
	
	/**
	 * Reads the copy origin from the item itself. The item must be non-null, because it is
	 * dereferenced before any check.
	 */
	protected void addCopiedFromAndCopiedRootProperties(IVersionableItem item, Resource resource, IOslcServiceUri uri, boolean includeReifications,
		IItemType itemType, IRepositoryItemService itemService, IOslcService oslcService) 
		throws TeamRepositoryException {
		addCopiedFromAndCopiedRootProperties(item, item.getCopiedRoot(), item.getCopiedFrom(), resource, uri, includeReifications, 
				itemType, itemService, oslcService);
	}
	
	/**
	 * Adds rqm_qm:copiedFrom and rqm_qm:copiedRoot as links, or as inlined resources when nested
	 * properties are requested. A null resource adds nothing.
	 */
	protected void addCopiedFromAndCopiedRootProperties(IItemHandle parent, IItemHandle copiedRoot, IItemHandle copiedFrom, Resource resource, IOslcServiceUri uri, boolean includeReifications,
		IItemType itemType, IRepositoryItemService itemService, IOslcService oslcService) throws TeamRepositoryException {
		IOslcPropertyList propertyList = uri.getPropertyList();
		IOslcPropertyList select = uri.getSelect();
		if (resource != null) {
			Model model = resource.getModel();
			IOslcLifecycleManager lifecycleManager = oslcService.getLifecycleManager(itemType);
			// Lookups go through the current project plus each non-PLE project, so copy sources in
			// other project areas can be found. A handle that is not found adds no statement.
			QueryEachNonPLEProjectPlusCurrent eachNonPLEProject = new QueryEachNonPLEProjectPlusCurrent(
				(IQueryService) getService(IQueryService.class), 
				(IRepositoryItemService) getService(IRepositoryItemService.class), 
				(IConfigurationAwareRepositoryItemService)getService(IConfigurationAwareRepositoryItemService.class), 
				(ISettingsService) getService(ISettingsService.class),
				(IQualityManagerConfigurationService) getService(IQualityManagerConfigurationService.class), 
				uri.getProjectAreaHandle());
			
			if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:copiedFrom")) && 
				(select == null || select.isEmpty() || select.hasProperty("rqm_qm:copiedFrom")) )	{
				// A null copiedFrom handle is passed straight to findItem. What happens then
				// depends on that query.
				TestArtifact artifactCopiedFrom = eachNonPLEProject.findItem(copiedFrom);
				if (artifactCopiedFrom != null) {
					try {
						IProjectAreaHandle sourceProjectArea = artifactCopiedFrom.getProjectArea();
						if (sourceProjectArea != null) {
							IOslcProperty copiedFromProperty = (propertyList == null) ? null : propertyList.getProperty("rqm_qm:copiedFrom");
							IOslcPropertyList nestedProperties = (copiedFromProperty == null) ? null : copiedFromProperty.getNestedProperties();
							IOslcProperty copiedFromSelect = (select == null) ? null : select.getProperty("rqm_qm:copiedFrom");
							IOslcPropertyList nestedSelects = (copiedFromSelect == null) ? null : copiedFromSelect.getNestedProperties();
							
							Property copiedFromProp = model.createProperty("http://galbenia.net/ns/qm/rqm#", "copiedFrom");
							IOslcServiceUri copiedFromUri = oslcService.createResourceUri(sourceProjectArea, 
								itemType, artifactCopiedFrom.resolveAsVersionableElseItem().getItemId());
							Resource copiedFromResource = null;
							// With no nested property list or select, only a bare URI reference is
							// added. Otherwise the source is read through the lifecycle manager
							// with the nested filters, and its whole model is merged into this
							// model, so the nested statements come out with it.
							if (nestedProperties == null && nestedSelects == null ) {
								copiedFromResource = model.createResource(copiedFromUri.toString());
							} else {
								copiedFromUri.setPropertyList(nestedProperties);
								copiedFromUri.setSelect(nestedSelects);
								copiedFromResource = (Resource) lifecycleManager.read(copiedFromUri, includeReifications);
								// Merging the source model is required: addProperty only links the
								// resource node, not its statements.
								model.add(copiedFromResource.getModel());
							}
							resource.addProperty(copiedFromProp, copiedFromResource);
						}
					} catch (PermissionDeniedException e) {
						getLog().warn("Permission denied for copied root artifact: "+copiedFrom+" referenced by artifact: "+parent, e);
					}
					// If access to the artifact referenced by copiedFrom is denied,
					// only log a warning and add no copiedFrom statement
				}
			}
			
			if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:copiedRoot")) && 
				(select == null || select.isEmpty() || select.hasProperty("rqm_qm:copiedRoot")) )	{
				TestArtifact artifactCopiedRoot = eachNonPLEProject.findItem(copiedRoot);
				if (artifactCopiedRoot != null) {
					try {
						IProjectAreaHandle sourceProjectArea = artifactCopiedRoot.getProjectArea();
						if (sourceProjectArea != null) {
							IOslcProperty copiedRootProperty = (propertyList == null) ? null : propertyList.getProperty("rqm_qm:copiedRoot");
							IOslcPropertyList nestedProperties = (copiedRootProperty == null) ? null : copiedRootProperty.getNestedProperties();
							IOslcProperty copiedRootSelect = (select == null) ? null : select.getProperty("rqm_qm:copiedRoot");
							IOslcPropertyList nestedSelects = (copiedRootSelect == null) ? null : copiedRootSelect.getNestedProperties();
							Property copiedRootProp = model.createProperty("http://galbenia.net/ns/qm/rqm#", "copiedRoot");
							IOslcServiceUri copiedRootUri = oslcService.createResourceUri(sourceProjectArea, 
								itemType, artifactCopiedRoot.resolveAsVersionableElseItem().getItemId());
							Resource copiedRootResource = null;
							if (nestedProperties == null && nestedSelects == null ) {
								copiedRootResource = model.createResource(copiedRootUri.toString());
							} else {
								copiedRootUri.setPropertyList(nestedProperties);
								copiedRootUri.setSelect(nestedSelects);
								copiedRootResource = (Resource) lifecycleManager.read(copiedRootUri, includeReifications);
								model.add(copiedRootResource.getModel());
							}
							resource.addProperty(copiedRootProp, copiedRootResource);
						}
					} catch (PermissionDeniedException e) {
						// The message says "copied root" for both properties. Only the variable
						// that is logged differs.
						getLog().warn("Permission denied for copied root artifact: "+copiedRoot+" referenced by artifact: "+parent, e);
					}
					// If access to the artifact referenced by copiedRoot is denied,
					// only log a warning and add no copiedRoot statement
				}
			}
		}
	}
	
	/**
	 * Returns the state id from a single hasWorkflowState value, or null if the property is absent
	 * or the state is unknown in the project's workflow configuration.
	 */
	protected String getWorkflowStateId(IOslcServiceUri uri, Model model, Resource resource, IWorkflowService.WorkflowType workflowType, IWorkflowService workflowService) 
		throws TeamRepositoryException {
		String stateId = null; 
		Property p = model.createProperty("http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/", "hasWorkflowState");
		List<Statement> hasWorkflowStateStmts = model.listStatements(resource, p, (RDFNode) null).toList();
		if (hasWorkflowStateStmts.size() > 0) {
			if (hasWorkflowStateStmts.size() > 1) {
				// More than one value is rejected before any parsing.
				throw new OslcInvalidXMLException("Only one instance of property allowed: hasWorkflowState");
			}
			Statement hasWorkflowStateStmt = hasWorkflowStateStmts.get(0);
			try {
				Resource workflowStateResource = hasWorkflowStateStmt.getObject().asResource();
				if (workflowStateResource.isURIResource()) {
					String stateUri = workflowStateResource.getURI();
					// For a URI value, the id is the last path segment. For example,
					// ".../workflowstate/wf1/s.draft" gives "s.draft". A URI ending in "/" gives
					// an empty id.
					int index = stateUri.lastIndexOf("/");
					if (index > -1) {
						stateId = stateUri.substring(index+1);
					} 
				} else {
					// A blank-node value must carry dcterms:identifier. Only the first identifier
					// is used.
					Property idProperty = model.createProperty("http://purl.org/dc/terms/", "identifier");
					StmtIterator iter = model.listStatements(workflowStateResource, idProperty, (RDFNode) null);
					if (!iter.hasNext()) {
						throw new OslcInvalidXMLException("rqm_process:WorkflowState is missing a dcterms:identifier property");
					}
					stateId = iter.next().getString();
				}
				// An id that is well formed but unknown becomes null instead of an error, so
				// callers cannot tell "absent" from "unknown".
				if (stateId != null && !workflowService.isValidState(uri.getProjectAreaHandle(), workflowType.name(), stateId)) {
					// valid format, but state does not exist in configuration
					stateId = null;
				}
			} catch (Exception e) {
				throw new OslcInvalidXMLException("rqm_process:hasWorkflowState properties must either provide a resource URL or an inline " +
					"rqm_process:WorkflowState resource with a dcterms:identifier.", e);
			}
		} 
		return stateId;
	}
	
	/**
	 * Same parsing as getWorkflowStateId for hasPriority, but the id is not checked against the
	 * priority configuration here.
	 */
	protected String getPriorityId(IOslcServiceUri uri, Model model, Resource resource, IArtifactPriorityConfigRestService priorityConfigRestSvc) 
		throws TeamRepositoryException {
		String priorityId = null; 
		Property p = model.createProperty("http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/", "hasPriority");
		List<Statement> hasPriorityStmts = model.listStatements(resource, p, (RDFNode) null).toList();
		if (hasPriorityStmts.size() > 0) {
			if (hasPriorityStmts.size() > 1) {
				throw new OslcInvalidXMLException("Only one instance of property allowed: hasPriority");
			}
			Statement hasPriorityStmt = hasPriorityStmts.get(0);
			try {
				Resource priorityResource = hasPriorityStmt.getObject().asResource();
				if (priorityResource.isURIResource()) {
					String priorityUri = priorityResource.getURI();
					int index = priorityUri.lastIndexOf("/");
					if (index > -1) {
						priorityId = priorityUri.substring(index+1);
					} 
				} else {
					Property idProperty = model.createProperty("http://purl.org/dc/terms/", "identifier");
					StmtIterator iter = model.listStatements(priorityResource, idProperty, (RDFNode) null);
					if (!iter.hasNext()) {
						throw new OslcInvalidXMLException("rqm_process:Priority is missing a dcterms:identifier property");
					}
					priorityId = iter.next().getString();
				}
			} catch (Exception e) {
				throw new OslcInvalidXMLException("rqm_process:hasPriority properties must either provide a resource URL or an inline " +
					"rqm_process:Priority resource with a dcterms:identifier.", e);
			}
		} 
		return priorityId;
	}
	
	/**
	 * Resolves a team area from the last path segment of the URL, which must be a UUID. Any
	 * failure, including a parse error, a missing item or a team area in another project area, is
	 * logged and gives null. Nothing is thrown.
	 */
	protected ITeamAreaHandle getTeamArea(String url, IProjectAreaHandle expectedProjectArea, IRepositoryItemService itemSvc) {
		if (url == null) {
			return null;
		}
		try {
			// get the team area UUID from the url
			int index = url.lastIndexOf("/") + 1;
			String uuid = url.substring(index, url.length());
			ITeamAreaHandle handle = (ITeamAreaHandle)ITeamArea.ITEM_TYPE.createItemHandle(UUID.valueOf(uuid), null);
			ITeamArea teamArea = (ITeamArea)RepositoryUtils.fetchItem(itemSvc, handle, IRepositoryItemService.COMPLETE);
			// A team area from another project area is refused, and the exception is caught just
			// below and turned into a warning and null.
			if (!teamArea.getProjectArea().getItemId().equals(expectedProjectArea.getItemId())) {
				throw new IntegrationServiceURIException("Team area does not belong to the expected project area ("+
					expectedProjectArea.getItemId().getUuidValue()+").");
			}
			return teamArea;
		} catch (Exception e) {
			getLog().warn(Messages.getClientString("LifecycleManagerInvalidTeamAreaURL", new Object[] { url }), e);
		}
		return null;
	}
	
	/**
	 * Returns the team area named by the single process:teamArea value, or null. A blank-node or
	 * literal value is ignored without a warning. A value that does not resolve is logged and
	 * gives null.
	 */
	protected ITeamAreaHandle getTeamArea(IOslcServiceUri uri, Resource resource, Model model, IRepositoryItemService itemService) 
		throws TeamRepositoryException {
		Property p = model.createProperty("http://galbenia.net/ns/process#", "teamArea");
		List<Statement> teamAreaStatement = model.listStatements(resource, p, (RDFNode) null).toList();
		if (teamAreaStatement.size() > 0) {
			if (teamAreaStatement.size() > 1) {
				// Several teamArea values are a format error, not a choice of the first one.
				throw new OslcInvalidXMLException("Only one instance of property allowed: teamArea");
			}
			Statement stmt = teamAreaStatement.get(0);
			RDFNode teamAreaObject = stmt.getObject();
			if (teamAreaObject.isURIResource()) {
				String teamAreaUriStr = teamAreaObject.asResource().getURI();
				// parse team area uuid and find team area handle if valid
				ITeamAreaHandle teamAreaHandle = getTeamArea(teamAreaUriStr, uri.getProjectAreaHandle(), itemService);
				if (teamAreaHandle != null) {
					return teamAreaHandle;
				} else {
					// some exception in resolving the team area from the URI
					// just issue a warning then
					getLog().warn(Messages.getClientString("LifecycleManagerTeamAreaNotFound", new Object[] { teamAreaUriStr, resource.getURI() }));
				}
			}
		}
		return null;
	}
	
	protected void addProjectAreaToResource(IOslcServiceUri uri, Resource resource, IProcessServerService processService) throws TeamRepositoryException {	
		IOslcPropertyList propertyList = uri.getPropertyList();
		IOslcPropertyList select = uri.getSelect();
		// The project area always comes from the request URI, not from the item.
		if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("process:projectArea")) &&
			(select == null || select.isEmpty() || select.hasProperty("process:projectArea")) )	{
			Model model = resource.getModel(); 
			Property property = model.createProperty("http://galbenia.net/ns/process#", "projectArea");
			IProjectAreaHandle projectAreaHandle = uri.getProjectAreaHandle();
			String projectAreaUri = processService.getURIForProcessArea(projectAreaHandle);
			Resource projectAreaResource =  model.createResource(projectAreaUri);
			resource.addProperty(property, projectAreaResource);
		}
	}
	
	protected void addComponentToResource(IOslcServiceUri uri, Resource resource, IItemHandle itemHandle) throws TeamRepositoryException {
		IOslcPropertyList propertyList = uri.getPropertyList();
		IOslcPropertyList select = uri.getSelect();
		if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("oslc_config:component")) &&
			(select == null || select.isEmpty() || select.hasProperty("oslc_config:component")) )	{
			// A null component URI means no component is known for the item, so no
			// oslc_config:component statement is written.
			String componentUri = getOslcService().getComponentUri(itemHandle);
			if (componentUri != null) {
				// configuration management capability
				Model model = resource.getModel();
				resource.addProperty(
					model.createProperty("http://open-services.net/ns/config#", "component"), 
					model.createResource(componentUri)
				);
			}
		}
	}
	
	protected void addTeamAreaToResource(IOslcServiceUri uri, IProcessAreaHandle teamAreaHandle, Resource resource, IProcessServerService processService) 
		throws TeamRepositoryException {	
		IOslcPropertyList propertyList = uri.getPropertyList();
		IOslcPropertyList select = uri.getSelect();
		// Only real team areas are written. A null handle, or a process area of another type such
		// as a project area, is skipped.
		if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("process:teamArea")) &&
			(select == null || select.isEmpty() || select.hasProperty("process:teamArea")) && 
			(teamAreaHandle != null) && teamAreaHandle.getItemType().equals(ITeamArea.ITEM_TYPE)) {
			// Uses the fixed process-area URI here, whereas the project area uses
			// getURIForProcessArea.
			String teamAreaUri = processService.getFixedURIForProcessArea(teamAreaHandle);
			Model model = resource.getModel();
			Resource teamAreaResource =  model.createResource(teamAreaUri);
			Property property = model.createProperty("http://galbenia.net/ns/process#", "teamArea");
			resource.addProperty(property, teamAreaResource);
		}
	}	
}
