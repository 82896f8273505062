package com.ibm.rqm.oslc;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rational.test.lm.common.util.ModeledItemTypes;
import com.ibm.rqm.common.service.ISettingsService;
import com.ibm.rqm.common.service.IStatefulItem;
import com.ibm.rqm.common.service.util.RepositoryUtils;
import com.ibm.rqm.common.service.util.TestArtifact;
import com.ibm.rqm.configmanagement.query.QueryEachNonPLEProjectPlusCurrent;
import com.ibm.rqm.configmanagement.service.IQualityManagerConfigurationService;
import com.ibm.rqm.datapool.common.IDatapool;
import com.ibm.rqm.execution.common.IExecutionElementResult;
import com.ibm.rqm.execution.common.IExecutionRequest;
import com.ibm.rqm.execution.common.IToolAdapter;
import com.ibm.rqm.execution.common.model.ExecutionResult;
import com.ibm.rqm.execution.common.model.ExecutionResultGroup;
import com.ibm.rqm.execution.common.model.TestSuiteExecutionRecord;
import com.ibm.rqm.execution.common.model.TestcaseExecutionRecord;
import com.ibm.rqm.integration.common.IIntegrationServiceURI;
import com.ibm.rqm.integration.service.IIntegrationService;
import com.ibm.rqm.integration.service.IntegrationFrameworkConstants;
import com.ibm.rqm.keyword.common.IKeyword;
import com.ibm.rqm.oslc.common.IMultivaluedPropertyManager;
import com.ibm.rqm.oslc.common.IOslcLifecycleManager;
import com.ibm.rqm.oslc.common.IOslcProperty;
import com.ibm.rqm.oslc.common.IOslcPropertyList;
import com.ibm.rqm.oslc.common.IOslcService;
import com.ibm.rqm.oslc.common.IOslcServiceUri;
import com.ibm.rqm.oslc.common.OslcServiceUriException;
import com.ibm.rqm.planning.common.IAttachment;
import com.ibm.rqm.planning.common.ICategory;
import com.ibm.rqm.planning.common.ICategoryHandle;
import com.ibm.rqm.planning.common.ICategoryType;
import com.ibm.rqm.planning.common.IExecutionElement2;
import com.ibm.rqm.planning.common.IVersionableItem;
import com.ibm.rqm.planning.common.IVersionableItemHandle;
import com.ibm.rqm.planning.common.model.TestCase;
import com.ibm.rqm.planning.common.model.TestPlan;
import com.ibm.rqm.planning.common.model.TestSuite;
import com.ibm.rqm.planning.common.model.VersionedExecutionScript;
import com.ibm.rqm.planning.common.model.VersionedTestCase;
import com.ibm.rqm.planning.common.model.VersionedTestPlan;
import com.ibm.rqm.planning.common.model.VersionedTestSuite;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.service.rest.IArtifactPriorityConfigRestService;
import com.ibm.rqm.planning.common.web.rest.dto.ArtifactPriorityDTO;
import com.ibm.rqm.planning.common.web.workflow.dto.StateInfo;
import com.ibm.rqm.process.repo.ProcessAreaRepository;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IConfigurationAwareRepositoryItemService;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/*
 * Abstract OSLC lifecycle manager. Builds reportable resource URIs and adds
 * RDF properties to a resource: service provider, access control, categories,
 * workflow state, priority, and copied-from / copied-root references.
 */
public abstract class AbstractOslcLifecycleManager<T> extends AbstractService
		implements IMultivaluedPropertyManager<T>, IOslcConstants {

	protected URI createReportableResourceUrl(IOslcServiceUri oslcUri, IItemHandle handle) {
		return createReportableResourceUrl(oslcUri, handle.getItemId().getUuidValue());
	}

	protected URI createReportableResourceUrl(IOslcServiceUri oslcUri, int id) {
		return createReportableResourceUrl(oslcUri, String.valueOf(id));
	}

	/**
	 * Example: id 42 for a test case in project area _pa gives <public repository
	 * URL>service/com.ibm.rqm.integration.service.IIntegrationService/resources/_pa/testcase/urn:com.ibm.rqm:testcase:42.
	 * The repository URL is appended as is, with no separator added before "service/".
	 */
	protected URI createReportableResourceUrl(IOslcServiceUri oslcUri, String id) {
		StringBuilder sb = new StringBuilder();
		sb.append(this.getPublicRepositoryURL());
		sb.append("service/");
		sb.append(IIntegrationService.class.getCanonicalName());
		sb.append("/resources/");
		sb.append(oslcUri.getProjectAreaHandle().getItemId().getUuidValue());
		if (VersionedTestPlan.ITEM_TYPE.equals(oslcUri.getItemType())
				|| TestPlan.ITEM_TYPE.equals(oslcUri.getItemType())) {
			sb.append("/testplan/urn:com.ibm.rqm:testplan:");
		} else if (VersionedTestCase.ITEM_TYPE.equals(oslcUri.getItemType())
				|| TestCase.ITEM_TYPE.equals(oslcUri.getItemType())) {
			sb.append("/testcase/urn:com.ibm.rqm:testcase:");
		} else if (VersionedExecutionScript.ITEM_TYPE.equals(oslcUri.getItemType())) {
			sb.append("/executionscript/urn:com.ibm.rqm:executionscript:");
		} else if (TestcaseExecutionRecord.ITEM_TYPE.equals(oslcUri.getItemType())) {
			sb.append("/executionworkitem/urn:com.ibm.rqm:executionworkitem:");
		} else if (TestSuiteExecutionRecord.ITEM_TYPE.equals(oslcUri.getItemType())) {
			sb.append("/suiteexecutionrecord/urn:com.ibm.rqm:suiteexecutionrecord:");
		} else if (ExecutionResultGroup.ITEM_TYPE.equals(oslcUri.getItemType())) {
			sb.append("/testsuitelog/urn:com.ibm.rqm:testsuitelog:");
		} else if (IExecutionRequest.ITEM_TYPE.equals(oslcUri.getItemType())) {
			sb.append("/tasks/urn:com.ibm.rqm:tasks:");
		} else if (ExecutionResult.ITEM_TYPE.equals(oslcUri.getItemType())) {
			sb.append("/executionresult/urn:com.ibm.rqm:executionresult:");
		} else if (IToolAdapter.ITEM_TYPE.equals(oslcUri.getItemType())) {
			sb.append("/adapter/urn:com.ibm.rqm:adapter:");
		} else if (ModeledItemTypes.LAB_RESOURCE_ITEM_TYPE.equals(oslcUri.getItemType())) {
			sb.append("/labresource/urn:com.ibm.rqm:labresource:");
		} else if (IAttachment.ITEM_TYPE.equals(oslcUri.getItemType())) {
			sb.append("/attachment/urn:com.ibm.rqm:attachment:");
		} else if (VersionedTestSuite.ITEM_TYPE.equals(oslcUri.getItemType())
				|| TestSuite.ITEM_TYPE.equals(oslcUri.getItemType())) {
			sb.append("/testsuite/urn:com.ibm.rqm:testsuite:");
		} else if (IKeyword.ITEM_TYPE.equals(oslcUri.getItemType())) {
			sb.append("/keyword/urn:com.ibm.rqm:keyword:");
		} else if (IExecutionElement2.ITEM_TYPE.equals(oslcUri.getItemType())) {
			sb.append("/executionscriptstep/urn:com.ibm.rqm:executionscriptstep:");
		} else if (IExecutionElementResult.ITEM_TYPE.equals(oslcUri.getItemType())) {
			sb.append("/executionelementresult/");
		} else if (IDatapool.ITEM_TYPE.equals(oslcUri.getItemType())) {
			sb.append("/datapool/");
		} else if (ModeledItemTypes.ASSET_CONFIG_ITEM_TYPE.equals(oslcUri.getItemType())) {
			sb.append("/configuration/");
		} else {
			// An unrecognized item type only logs a warning. The id is still appended and a URI is
			// still returned.
			this.getLog().warn(Messages.getClientString("LifecycleManagerUnrecognizedItemType", new Object[]{oslcUri.getItemType()}));
		}
		sb.append(id);
		Map<String, String[]> paramMap = oslcUri.getRenderParams();
		// The configuration context is copied only when exactly one value is given. With zero or
		// several values it is dropped and the URI carries no query string.
		if (paramMap != null && paramMap.containsKey("oslc_config.context")) {
			// Copy over any configuration parameter
			String[] configurations = paramMap.get("oslc_config.context");
			if (configurations != null && configurations.length == 1) {
				// The value is appended without encoding. URI.create throws
				// IllegalArgumentException if the resulting text is not valid URI syntax.
				sb.append("?oslc_config.context=" + configurations[0]);
			}
		}
		URI reportableUri = URI.create(sb.toString());
		return reportableUri;
	}

	/**
	 * Any failure, including a failed service provider lookup, is swallowed. The resource is then
	 * left without a serviceProvider property.
	 */
	protected void addServiceProvider(Resource resource, IOslcServiceUri uri, IOslcService oslcService) {
		Model model = resource.getModel();
		Property property = model.createProperty("http://open-services.net/ns/core#", "serviceProvider");
		try {
			IOslcServiceUri serviceProviderUri = oslcService.getServiceProviderUri(uri);
			Resource serviceProviderResource = model.createResource(serviceProviderUri.toString());
			resource.addProperty(property, serviceProviderResource);
		} catch (Exception e) {
			//  Failures are ignored quietly
		}
	}

	protected void addAccessControl(Resource resource, IOslcServiceUri uri, IOslcService oslcService) throws OslcServiceUriException {
		IOslcPropertyList propertyList = uri.getPropertyList();
		IOslcPropertyList select = uri.getSelect();
		//  Only add access control when it is requested, or when nothing restricts the properties
		if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("acp:accessControl")) &&
				(select == null || select.isEmpty() || select.hasProperty("acp:accessControl"))) {
			addAccessControl(resource, uri.getProjectAreaHandle(), oslcService);
		}
	}

	protected void addAccessControl(Resource resource, IProjectAreaHandle projectArea, IOslcService oslcService) throws OslcServiceUriException {
		IOslcServiceUri accessControlUri = oslcService.createAccessControlUri(projectArea);
		Model model = resource.getModel();
		Resource acResource = model.createResource(accessControlUri.toString());
		Property accessControlProperty = model.createProperty("http://galbenia.net/ns/acp#", "accessControl");
		resource.addProperty(accessControlProperty, acResource);
	}

	/**
	 * Archived categories and categories whose type is archived are skipped. categoryHandles must
	 * be non-null.
	 */
	protected void addCategoriesToResource(
			List<ICategoryHandle> categoryHandles,
			Resource resource,
			IRepositoryItemService itemSvc,
			IIntegrationService integrationSvc)
			throws TeamRepositoryException {

		// One immutable empty map is shared by every category URI.
		Map<String, String[]> emptyMap = Collections.emptyMap();
		for (ICategoryHandle categoryHandle : categoryHandles) {
			ICategory category;
			// A handle that already carries full state is used directly and not fetched again.
			if (categoryHandle.hasFullState())
				category = (ICategory) categoryHandle;
			else
				category = (ICategory) RepositoryUtils.fetchItem(itemSvc, categoryHandle, IRepositoryItemService.COMPLETE);
			if (category.isArchived()) {
				continue;
			}

			// The URI is built before the category type is checked, so an archived type still
			// costs this call but adds nothing.
			IIntegrationServiceURI categoryUri = integrationSvc.createUuidURI(category.getProjectArea(),
					"category",
					category.getItemId(),
					emptyMap);
			ICategoryType categoryType = (ICategoryType) RepositoryUtils.fetchItem(itemSvc, category.getCategoryType(), IRepositoryItemService.COMPLETE);

			if (categoryType.isArchived()) {
				continue;
			}

			Model model = resource.getModel();
			Resource categoryResource = model.createResource(categoryUri.toString());
			Property categoryProperty = model.createProperty("http://galbenia.net/ns/qm/rqm#", "category");
			resource.addProperty(categoryProperty, categoryResource);
		}
	}

	/**
	 * Returns null when the handle is null, the item cannot be read because permission is denied,
	 * or the item is not found. Other repository errors propagate.
	 */
	protected IProjectAreaHandle getProjectArea(IVersionableItemHandle versionableHandle, IRepositoryItemService itemService) throws TeamRepositoryException {
		if (versionableHandle != null) {
			try {
				IVersionableItem versionable = (IVersionableItem) RepositoryUtils.fetchItem(itemService, versionableHandle, IRepositoryItemService.COMPLETE);
				return ProcessAreaRepository.make(itemService).readProjectAreaProperty(versionable.getProcessArea());
			} catch (PermissionDeniedException e) {
				return null;
			} catch (ItemNotFoundException e) {
				return null;
			}
		}
		return null;
	}


	/**
	 * The full name, such as "rqm_process:hasWorkflowState", is only used to match the property
	 * list and select. The namespace and local name form the RDF property. A null state or
	 * resource adds nothing, and uri must be non-null.
	 */
	protected void addWorkflowStateProperty(String workflowPropertyFullName, String workflowPropertyNS, String workflowPropertyName, String state, Resource resource, IOslcServiceUri uri, IWorkflowService.WorkflowType workflowType, IIntegrationService integrationSvc, IWorkflowService workflowService, IProcessServerService processService) throws TeamRepositoryException {
		if (state == null || resource == null) {
			return;
		}

		IOslcPropertyList propertyList = uri.getPropertyList();
		IOslcPropertyList select = uri.getSelect();
		Model model = resource.getModel();
		if (
				(propertyList == null || propertyList.isEmpty() || propertyList.hasProperty(workflowPropertyFullName)) &&
						(select == null || select.isEmpty() || select.hasProperty(workflowPropertyFullName)
						)) {

			StateInfo stateInfo = workflowService.getStateInfo(uri.getProjectAreaHandle(), workflowType.name(), state);
			// A state unknown to the workflow yields no property.
			if (stateInfo != null) {
				String resourceURI = integrationSvc.createProcessResourceURI(
						uri.getProjectAreaHandle(),
						IntegrationFrameworkConstants.ProcessResourceType.workflowstate,
						new String[]{
								stateInfo.getWorkflowId(),
								stateInfo.getId()
						});
				Resource stateResource = model.createResource(resourceURI);
				Property hasWorkflowStateProp = model.createProperty(workflowPropertyNS, workflowPropertyName);
				resource.addProperty(hasWorkflowStateProp, stateResource);
			}
		}
	}

	/**
	 * The prefixed name is used for filtering. The namespace URI plus "hasWorkflowState" is the
	 * emitted property.
	 */
	protected void addHasWorkflowStateProperty(String state, Resource resource, IOslcServiceUri uri, IWorkflowService.WorkflowType workflowType, IIntegrationService integrationSvc, IWorkflowService workflowService, IProcessServerService processService) throws TeamRepositoryException {
		addWorkflowStateProperty("rqm_process:hasWorkflowState", //full name
				"http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/", "hasWorkflowState", //prop URI
				state, resource, uri, workflowType, integrationSvc, workflowService, processService);
	}

	protected void addHasWorkflowStateProperty(IStatefulItem item, Resource resource, IOslcServiceUri uri, IWorkflowService.WorkflowType workflowType, IIntegrationService integrationSvc, IWorkflowService workflowService, IProcessServerService processService) throws TeamRepositoryException {
		// A null item or resource adds nothing.
		if (item == null || resource == null) {
			return;
		}
		addHasWorkflowStateProperty(item.getState(), resource, uri, workflowType, integrationSvc, workflowService, processService);
	}

	protected void addHasPriorityProperty(String priorityId, Resource resource, IOslcServiceUri uri, IIntegrationService integrationSvc, IArtifactPriorityConfigRestService priorityConfigRestSvc, IProcessServerService processService) throws TeamRepositoryException {
		// Null, empty and whitespace-only ids are ignored. Past this check, resource and uri must
		// be non-null.
		if (priorityId == null || priorityId.trim().length() <= 0) {
			return;
		}

		Model model = resource.getModel();
		IOslcPropertyList propertyList = uri.getPropertyList();
		IOslcPropertyList select = uri.getSelect();

		// Only add the priority when it is requested, or when nothing restricts the properties
		if (
				(propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_process:hasPriority"))
						&&
						(select == null || select.isEmpty() || select.hasProperty("rqm_process:hasPriority"))) {

			IArtifactPriorityConfigRestService.ParamsGetConfig params = new IArtifactPriorityConfigRestService.ParamsGetConfig();
			params.projectArea = uri.getProjectAreaHandle().getItemId().getUuidValue();
			params.id = priorityId;
			// Asks the lookup to return null for an unknown id. The null check below handles that
			// case.
			params.isNullReturnSupported = true;

			ArtifactPriorityDTO priority = priorityConfigRestSvc.getArtifactPriority(params);
			if (priority == null) {
				// Fall back to the default priority
				priority = priorityConfigRestSvc.getDefaultPriority(params);
				// Logs the requested id and the id of the replacement, or null when no default
				// exists.
				this.getLog().warn(Messages.getClientString("LifecycleManagerReassignInvalidPriorityId", new Object[]{priorityId, priority == null ? null : priority.getId()}));
			}

			// If there is no default priority either, no hasPriority property is added.
			if (priority != null) {
				String resourceURI = integrationSvc.createProcessResourceURI(
						uri.getProjectAreaHandle(),
						IntegrationFrameworkConstants.ProcessResourceType.priority,
						new String[]{priority.getId()});
				Resource priorityResource = model.createResource(resourceURI);
				Property hasPriorityStateProp = model.createProperty("http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/", "hasPriority");
				resource.addProperty(hasPriorityStateProp, priorityResource);
			}
		}

	}

	/**
	 * Does nothing when the resource is null. Otherwise item must be non-null. Each property is
	 * added only when the property list and the select both allow it, and only when the referenced
	 * artifact is found and has a project area.
	 */
	protected void addCopiedFromAndCopiedRootProperties(IVersionableItem item, Resource resource, IOslcServiceUri uri, boolean includeReifications, IItemType itemType, IRepositoryItemService itemService, IOslcService oslcService) throws TeamRepositoryException {
		IOslcPropertyList propertyList = uri.getPropertyList();
		IOslcPropertyList select = uri.getSelect();

		if (resource != null) {
			Model model = resource.getModel();
			IOslcLifecycleManager lifecycleManager = oslcService.getLifecycleManager(itemType);
			
			// Built once and shared by the copiedFrom and copiedRoot lookups below. The lookup
			// covers each non-PLE project plus the current project area.
			QueryEachNonPLEProjectPlusCurrent eachNonPLEProject = new QueryEachNonPLEProjectPlusCurrent(
                    (IQueryService) getService(IQueryService.class), 
                    (IRepositoryItemService) getService(IRepositoryItemService.class), 
                    (IConfigurationAwareRepositoryItemService) getService(IConfigurationAwareRepositoryItemService.class), 
                    (ISettingsService) getService(ISettingsService.class), 
                    (IQualityManagerConfigurationService) getService(IQualityManagerConfigurationService.class),
                    uri.getProjectAreaHandle());

			// A null or empty list means the property is not restricted. Both lists must allow it.
			if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:copiedFrom")) &&
					(select == null || select.isEmpty() || select.hasProperty("rqm_qm:copiedFrom"))) {
				TestArtifact artifactCopiedFrom = eachNonPLEProject.findItem(item.getCopiedFrom());
				if (artifactCopiedFrom != null) {
                    try {
                        IProjectAreaHandle sourceProjectArea = artifactCopiedFrom.getProjectArea();
                        if (sourceProjectArea != null) {
                            IOslcProperty copiedFromProperty = propertyList == null ? null : propertyList.getProperty("rqm_qm:copiedFrom");
                            IOslcPropertyList nestedProperties = copiedFromProperty == null ? null : copiedFromProperty.getNestedProperties();
                            IOslcProperty copiedFromSelect = select == null ? null : select.getProperty("rqm_qm:copiedFrom");
                            IOslcPropertyList nestedSelects = copiedFromSelect == null ? null : copiedFromSelect.getNestedProperties();
                            Property copiedFromProp = model.createProperty("http://galbenia.net/ns/qm/rqm#", "copiedFrom");
                            
                            // The source URI uses the same item type as the copy.
                            IOslcServiceUri copiedFromUri = oslcService.createResourceUri(sourceProjectArea, itemType, artifactCopiedFrom.versionableItem().getItemId());
                            Resource copiedFromResource = null;
                            // With no nested property list and no nested select, only a reference
                            // to the source is added. Otherwise the source is read with those
                            // nested restrictions and its whole model is merged into this one, so
                            // the nested triples are part of the output.
                            if (nestedProperties == null && nestedSelects == null) {
                                copiedFromResource = model.createResource(copiedFromUri.toString());
                            } else {
                            	copiedFromUri.setPropertyList(nestedProperties);
                            	copiedFromUri.setSelect(nestedSelects);
                            	copiedFromResource = (Resource) lifecycleManager.read(copiedFromUri, includeReifications);
                            	model.add(copiedFromResource.getModel());
                            }
                            resource.addProperty(copiedFromProp, copiedFromResource);
                        }
                    } catch (PermissionDeniedException e) {
                        this.getLog().warn("Permission denied for copied root artifact: " + item.getCopiedFrom() + " referenced by artifact: " + item, e);
                    }
				}
			}
			if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:copiedRoot")) &&
					(select == null || select.isEmpty() || select.hasProperty("rqm_qm:copiedRoot"))) {
				TestArtifact artifactCopiedRoot = eachNonPLEProject.findItem(item.getCopiedRoot());
				if (artifactCopiedRoot != null) {
                    try {
                        IProjectAreaHandle sourceProjectArea = artifactCopiedRoot.getProjectArea();
                        if (sourceProjectArea != null) {
                            IOslcProperty copiedRootProperty = propertyList == null ? null : propertyList.getProperty("rqm_qm:copiedRoot");
                            IOslcPropertyList nestedProperties = copiedRootProperty == null ? null : copiedRootProperty.getNestedProperties();
                            IOslcProperty copiedRootSelect = select == null ? null : select.getProperty("rqm_qm:copiedRoot");
                            IOslcPropertyList nestedSelects = copiedRootSelect == null ? null : copiedRootSelect.getNestedProperties();
                            Property copiedRootProp = model.createProperty("http://galbenia.net/ns/qm/rqm#", "copiedRoot");
                            
                            IOslcServiceUri copiedRootUri = oslcService.createResourceUri(sourceProjectArea, itemType, artifactCopiedRoot.versionableItem().getItemId());
                            Resource copiedRootResource = null;
                            if (nestedProperties == null && nestedSelects == null) {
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
                        this.getLog().warn("Permission denied for copied root artifact: " + item.getCopiedRoot() + " referenced by artifact: " + item, e);
                    }
				}
			}
		}
	}
}
