package com.ibm.rqm.oslc.planning;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.integration.service.IIntegrationService;
import com.ibm.rqm.integration.service.PerfLog;
import com.ibm.rqm.oslc.AbstractOslcLifecycleManager;
import com.ibm.rqm.oslc.AbstractProcessEnabledLifecycleManager;
import com.ibm.rqm.oslc.Messages;
import com.ibm.rqm.oslc.common.IOslcLifecycleManager;
import com.ibm.rqm.oslc.common.IOslcQmService;
import com.ibm.rqm.oslc.common.IOslcQuerySupport;
import com.ibm.rqm.oslc.common.IOslcService;
import com.ibm.rqm.oslc.common.IOslcServiceUri;
import com.ibm.rqm.oslc.common.OslcInvalidXMLException;
import com.ibm.rqm.oslc.common.OslcLifecycleOperationException;
import com.ibm.rqm.oslc.internal.util.UriUtils;
import com.ibm.rqm.planning.common.ISection;
import com.ibm.rqm.planning.common.ITestPlan;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.editor.EditorExtensionRegistry;
import com.ibm.rqm.planning.common.editor.SectionJSONUtil;
import com.ibm.rqm.planning.common.model.ItemScope;
import com.ibm.rqm.planning.common.model.query.BaseVersionedTestPlanQueryModel;
import com.ibm.rqm.planning.common.service.ITestPlanService;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.service.rest.IArtifactPriorityConfigRestService;
import com.ibm.rqm.planning.common.service.rest.ICustomAttributeRestService;
import com.ibm.rqm.planning.common.service.rest.ITestPlanRestService;
import com.ibm.rqm.planning.common.web.editor.dto.Section;
import com.ibm.rqm.planning.common.web.rest.dto.ArtifactPriorityDTO;
import com.ibm.rqm.planning.common.web.workflow.dto.StateInfo;
import com.ibm.rqm.process.common.service.IApprovalService;
import com.ibm.rqm.process.common.service.ISizingService;
import com.ibm.rqm.process.common.service.ITestPhaseService;
import com.ibm.rqm.process.common.service.rest.IApprovalRestService;
import com.ibm.rqm.process.common.service.rest.ITestPhaseRestService;
import com.ibm.rqm.process.deployment.ICopyService;
import com.ibm.rqm.risk.common.IRisk;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.marshal.MarshallingException;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Lifecycle manager for OSLC test plan resources: create builds one post request from the RDF
 * model, then adds links, process data and schedules that need the new plan's item id; delete
 * archives the plan and removes its links; copy duplicates it on the server.
 */
public class TestPlanLifecycleManager extends AbstractProcessEnabledLifecycleManager {

	@Override
	public IOslcServiceUri create(IOslcServiceUri uri, Resource testplan) throws OslcLifecycleOperationException, TeamRepositoryException {
		ITestPlanRestService testPlanRestService = (ITestPlanRestService)getService(ITestPlanRestService.class); 
		IOslcService oslcService = (IOslcService)getService(IOslcQmService.class);
		IRepositoryItemService repositoryItemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
		IQueryService querySvc = (IQueryService)getService(IQueryService.class);
		IIntegrationService integrationService = (IIntegrationService)getService(IIntegrationService.class);
		IWorkflowService workflowService = (IWorkflowService)getService(IWorkflowService.class);
		IArtifactPriorityConfigRestService priorityConfigService = (IArtifactPriorityConfigRestService)getService(IArtifactPriorityConfigRestService.class);
		ICustomAttributeRestService attrRestSvc = (ICustomAttributeRestService)getService(ICustomAttributeRestService.class);
		ISizingService sizingService = (ISizingService)getService(ISizingService.class);
		IServerDescriptionService serverDescSvc = (IServerDescriptionService)getService(IServerDescriptionService.class);
		IApprovalRestService approvalRestSvc = (IApprovalRestService)getService(IApprovalRestService.class);
		IApprovalService approvalSvc = (IApprovalService)getService(IApprovalService.class);
		IContributorService contribSvc = (IContributorService)getService(IContributorService.class);
		ITestPhaseRestService testPhaseRestService = (ITestPhaseRestService)getService(ITestPhaseRestService.class); 
		ITestPhaseService testphaseService = (ITestPhaseService)getService(ITestPhaseService.class);
		long start = System.currentTimeMillis();
		Model model = testplan.getModel();
		
		Set<String> customAttrPropsSet = getCustomAttrPropsSet(uri, model);

		String customAttributeNSPrefix = getResourceShapeNSPrefix(uri, model);
		
		String customAttributeNS = getResourceShapeNameSpace(uri);
		
		ITestPlanRestService.ParamsPostTestPlan params = new ITestPlanRestService.ParamsPostTestPlan();
		List<? extends IItemHandle> emptyList = Collections.emptyList();
	
		StmtIterator stmtIter = model.listStatements(testplan, null, (RDFNode)null);

		boolean isPleEnabledOnProjArea = isPLEEnabledInProjectArea(uri);
		
		while (stmtIter.hasNext()) {
			Statement stmt = (Statement)stmtIter.next();
			Property property = stmt.getPredicate();
			String namespace = property.getNameSpace();
			String name = property.getLocalName();
			
			// Properties that fail validation are logged and skipped, not rejected, so a request
			// with unknown predicates still creates the plan.
			if(!isValidProperty(property, true, customAttrPropsSet, customAttributeNSPrefix, customAttributeNS)){
				getLog().info(Messages.getClientString("LifecycleManagerInvalidProperty", new Object[] {namespace+name}));
				continue;				
			}

			if ("http://purl.org/dc/terms/".equals(namespace)) {
				if ("title".equals(name)) {
					params.name = stmt.getString();
				} else if ("description".equals(name)) {
					params.description = stmt.getString();
				} else if ("contributor".equals(name)) {
					IContributorHandle contributor = getContributor(stmt);
					// A contributor statement sets the owner; if the model carries more than one,
					// the last one iterated wins.
					params.ownerId = contributor.getItemId().getUuidValue();					
				}
			} else if ("http://galbenia.net/ns/process#".equals(namespace)) {
				if ("iteration".equals(name)) {
					params.parentIteration = getParentIteration(stmt);					
				}
			}
			// Runs for every statement that passed validation, so any unsupported link type in the
			// request is checked when product-line engineering is enabled on the project area.
			checkForUnsupportedLinkTypeInRequestModelIfPLEEnabled(isPleEnabledOnProjArea, property, uri);  
		}

		List<String> categoryUuids = getCategoryUUIDs(testplan, uri.getProjectAreaHandle(), ITestPlan.ITEM_TYPE.getName(),  querySvc, integrationService);
		if (categoryUuids.size() > 0) {
			params.categories = StringUtils.join(categoryUuids.iterator(), ',') ;					
		}

		
		// Each usesTestCase object is either a URI naming an existing test case or an inline
		// resource; an inline resource is created as a new test case first, so a failure later in
		// this method can leave those test cases behind.
		Property p = model.createProperty("http://open-services.net/ns/qm#", "usesTestCase");
		List<Statement> caseStatements = model.listStatements(testplan, p, (RDFNode)null).toList();
		if (caseStatements.size() > 0) {
			IOslcLifecycleManager testCaseLifecycleManager = oslcService.getLifecycleManager(IVersionedTestCase.ITEM_TYPE);
			params.testCasesAdded = new String[caseStatements.size()];
			for (int i=0; i<caseStatements.size(); i++) {
				Statement stmt = caseStatements.get(i);
				RDFNode caseObject = stmt.getObject();
				IOslcServiceUri caseUri;
				if (caseObject.isURIResource()) {
					String caseUriStr = stmt.getResource().getURI();						
					caseUri = oslcService.createUri(caseUriStr);
					// A URI that resolves to anything other than a single resource, such as a
					// factory or query URI, is rejected as an invalid link.
					if (caseUri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE) {
						throw new OslcInvalidXMLException("invalid TestCase link "+ caseUri);
					}									
				} else {
					IOslcServiceUri caseFactoryUri = oslcService.createFactoryUri(uri.getProjectAreaHandle(), IVersionedTestCase.ITEM_TYPE);
					caseUri = testCaseLifecycleManager.create(caseFactoryUri, caseObject.asResource());
				}
				// testCasesAdded keeps the order of caseStatements; each slot i holds the UUID for
				// statement i.
				params.testCasesAdded[i] = caseUri.getItemId().getUuidValue();					
			}				
		}
		
		ITeamAreaHandle teamAreaHandle = getTeamArea(uri, testplan, model, repositoryItemService);					
		if (teamAreaHandle != null) {
			params.teamArea = teamAreaHandle.getItemId().getUuidValue();
		} 
		
		String priorityId = getPriorityId(uri, model, testplan, priorityConfigService); 
		// When the request names no priority, the project area's default is used;
		// isNullReturnSupported asks the service for null rather than a failure when no default is
		// configured.
		if (priorityId == null) {
			// Request priority configured for specific project area:
			IArtifactPriorityConfigRestService.ParamsGetConfig paramsGetConfig = new IArtifactPriorityConfigRestService.ParamsGetConfig();
			paramsGetConfig.projectArea = uri.getProjectAreaHandle().getItemId().getUuidValue();
			paramsGetConfig.isNullReturnSupported = true;

			ArtifactPriorityDTO priorityDTO = priorityConfigService.getDefaultPriority(paramsGetConfig);
			// This dereferences priorityDTO with no null check, so a null default priority causes
			// an exception here.
			params.priority = priorityDTO.getId();
		}
		
		params.customAttributesJson = getCustomAttributeJSON(uri, model, testplan, ItemScope.TEST_PLAN_LITERAL, attrRestSvc, customAttrPropsSet);
								
		
		// test plan configurations
		List<String> testEvnUUIDs = new ArrayList<String>();
		testEvnUUIDs = getTestEnvironmentsUUIDs(uri, model, testplan, oslcService);
		ITestPlanRestService.ParamsPostConfiguration paramsConf = new ITestPlanRestService.ParamsPostConfiguration();
		if (!testEvnUUIDs.isEmpty())
			paramsConf.addedConfigurations = testEvnUUIDs.toArray(new String[testEvnUUIDs.size()]);
				
		// children test plans
		p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "hasChildPlan");
		AbstractOslcLifecycleManager<Resource>.AddRemoveDetails details = getAddRemoveDetails(testplan, p, emptyList, uri.getProjectAreaHandle());
		// Child plans are sent as a JSON array of objects with an itemId field, for example
		// [{"itemId":"<uuid>"}].
		if (details.addUUIDs.length > 0) {
			
			JSONArray childrenJSON = new JSONArray();
			for (String uuid : details.addUUIDs) {
				JSONObject childJSON = new JSONObject();
				childJSON.put("itemId", uuid);
				childrenJSON.add(childJSON);
			}
		    params.childrenAdded =  childrenJSON.toString();
		    // The children are hosted in the plan's default plan-children section
		    Section defn = EditorExtensionRegistry.getInstance().getSectionDTO("com.ibm.rqm.planning.editor.testplan", "com.ibm.rqm.planning.editor.section.planChildren");
			ISection section = (ISection) ISection.HELPER_TYPE.createHelper();
			section.setId(defn.getId());
			section.setName(defn.getName());
			section.setDescription(defn.getDescription());
			List<ISection> sections = new ArrayList<>();
			sections.add(section);
				// If the section cannot be marshalled, the plan is still created without the
				// children section; the failure is only logged at debug level.
				try {
					String sectionsJson = SectionJSONUtil.createSectionsJSONString(sections);
					params.sectionJsonString = sectionsJson;
				} catch (MarshallingException e) {
					getLog().debug("No section is created for test plan.");
				}

		}

		// test suites to be executed
		p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "containsTestSuite");
		details = getAddRemoveDetails(testplan, p, emptyList, uri.getProjectAreaHandle());
		if (details.addUUIDs.length > 0) {
			params.testSuitesAdded = details.addUUIDs;					
		}		
		
		// Passing emptyList as the current items means every attachment in the model counts as an
		// addition; nothing is removed on create.
		details = getIntegrationResourceAddRemoveDetails(emptyList, testplan, "http://galbenia.net/ns/qm/rqm#", "attachment", true, integrationService);
		if (details.addUUIDs.length > 0) {
			
			List<UUID> uuidArray = new ArrayList<UUID>(details.addUUIDs.length);
			for (String uuid : details.addUUIDs) {
				try {
					uuidArray.add(UUID.valueOf(uuid));
				} catch (IllegalArgumentException e) {
					throw new OslcInvalidXMLException(e);
				}
			}
			params.attachmentsAdded = uuidArray.toArray(new UUID[uuidArray.size()]);					
		}
		
		// risk
		p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "risk");

		// A missing risk is not an error; the plan is created without one and a warning is logged.
		IRisk risk = putRisk(uri.getProjectAreaHandle(), model, testplan, null, null);
		if (risk != null) {
			params.riskItemId = risk.getItemId();
			params.riskStateId = CommonUtils.resolveStateId(risk, repositoryItemService);
		} else {
			getLog().warn(Messages.getClientString("LifecycleManagerRiskNotExisted"));
		}		
		
		params.newTestPlan = true;
		params.projectArea = uri.getProjectAreaHandle().getItemId().getUuidValue();
		String templateItemId = getTemplateItemId(uri, model, testplan, integrationService, repositoryItemService);
		// An explicit template from the request overrides the project area's default template for
		// test plans.
		params.templateItemId =  (templateItemId != null) ? templateItemId : getDefaultTemplateId(uri.getProjectAreaHandle(), ITestPlan.ITEM_TYPE);
		
		String stateId = getWorkflowStateId(uri, model, testplan, IWorkflowService.WorkflowType.TESTPLAN, workflowService);
		// With no state in the request, the workflow's initial state is used; a workflow with no
		// initial state stops the creation before anything is posted.
		if (stateId == null) {
			StateInfo initState = workflowService.getInitialStateInfo(uri.getProjectAreaHandle(), IWorkflowService.WorkflowType.TESTPLAN.name());
			if (initState == null) {
				String msg = Messages.getClientString("LifecycleManagerWorkFlowInitialStateError", new Object[] {UriUtils.getResourceName(getResourceType())});
				throw new OslcLifecycleOperationException(msg);
			}
			params.state = initState.getId();
		}
			
		// Everything before this line only fills params; the plan is created in this single call,
		// and all later steps work on the returned versioned plan.
		IVersionedTestPlan vTestplan = testPlanRestService.postTestPlan(params);
		
		// Configurations are posted only after the plan exists, because the request needs the new
		// plan's UUID; when the model names no test environment, addedConfigurations stays null
		// and no call is made.
		if (paramsConf.addedConfigurations != null) {
			paramsConf.testsPlanUUID = vTestplan.getItemId().getUuidValue();
			testPlanRestService.postConfigurations(paramsConf);
		}
		
		// Estimation, process data, schedules, key dates and links all need the persisted plan, so
		// they must stay after postTestPlan.
		this.setEstimation(uri, model, testplan, vTestplan, sizingService);
		
		
		// formal review
		p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "formalReview");
		
		// The default owner is passed to enhanceProcess together with the new plan and the
		// approval services.
		IContributorHandle defaultContributor = this.getDefaultOwner();
		this.enhanceProcess(uri, vTestplan, model, testplan, defaultContributor, repositoryItemService, serverDescSvc, approvalRestSvc, approvalSvc, contribSvc);
		
		// test schedule
		p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "testSchedule");
		updateTestSchedule(uri, vTestplan, testplan, testPhaseRestService, testphaseService, repositoryItemService, integrationService);
		
		// key date
		p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "keyDate");
		updateKeyDate(uri, vTestplan, testplan, testPhaseRestService, testphaseService, repositoryItemService, integrationService);
	
		
		// validates requirement collection
		p = model.createProperty("http://open-services.net/ns/qm#", "validatesRequirementCollection");
		// Each reconcileLinks call pairs a link type id with the RDF predicate that carries those
		// links in the request.
		reconcileLinks("com.ibm.rqm.planning.linktype.testplan.validatesRequirementSet", vTestplan, testplan, p, uri.getProjectAreaHandle(), true);
		
		// related change request
		p = model.createProperty("http://open-services.net/ns/qm#", "relatedChangeRequest");
		reconcileLinks("com.ibm.rqm.planning.linktype.testplan.relatedChangeRequest", vTestplan, testplan, p, uri.getProjectAreaHandle(), true);

		// Develops plan
		p = model.createProperty("http://galbenia.net/xmlns/prod/jazz/calm/1.0/", "testsDevelopmentPlan");
		reconcileLinks("com.ibm.rqm.planning.linktype.testplan.testsDevelopmentPlan", vTestplan, testplan, p, uri.getProjectAreaHandle(), true);

		// Child Plan
		p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "hasChildPlan");
		reconcileLinks("com.ibm.rqm.planning.linktype.referencedplan", vTestplan, testplan, p, uri.getProjectAreaHandle(), true);

		// Test Suite 
		p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "containsTestSuite");
		reconcileLinks("com.ibm.rqm.execution.linktype.relatedsuite", vTestplan, testplan, p, uri.getProjectAreaHandle(), true);

		// related test environment
		p = model.createProperty("http://open-services.net/ns/qm#", "runsOnTestEnvironment");
		reconcileLinks("com.ibm.rqm.planning.environments", vTestplan, testplan, p, uri.getProjectAreaHandle(), true);

		IOslcServiceUri newUri = oslcService.createResourceUri(uri.getProjectAreaHandle(), IVersionedTestPlan.ITEM_TYPE, vTestplan.getItemId());	
		// The returned URI carries the state id of the new plan.
		newUri.setStateId(CommonUtils.resolveStateId(vTestplan, repositoryItemService));
		
		// Elapsed time covers the whole create, including nested test case creation and all link
		// updates.
		if (PerfLog.isOslcEnabled()) {
			PerfLog.log_oslc( getResourceType() , "TestPlanLifecycleManager.create", (System.currentTimeMillis() - start)   );  // $NON-NLS-1$
		}
		return newUri;		
	}

	/**
	 * Deletion archives the plan rather than removing it, and then deletes its outgoing links.
	 */
	public void delete(IOslcServiceUri uri)
			throws OslcLifecycleOperationException, TeamRepositoryException {
		ITestPlanRestService testPlanRestService = (ITestPlanRestService)getService(ITestPlanRestService.class);
		
		long start = System.currentTimeMillis();
		
		IVersionedTestPlan vtp = getVersionedTestPlan(uri);

		ITestPlanRestService.ParamsArchive postParams = new ITestPlanRestService.ParamsArchive();
		postParams.projectArea = uri.getProjectAreaHandle().getItemId().getUuidValue();
		postParams.archive = true;  // delete 
		postParams.uuids_versionable = new String[] { vtp.getItemId().getUuidValue() };
		testPlanRestService.postArchiveTestPlans(postParams);
		
		deleteLinks("com.ibm.rqm.planning.linktype.testplan.validatesRequirementSet", vtp, "oslc_qm:validatesRequirementCollection");
		
		// The development plan and change request links are deleted only when product-line
		// engineering is off in the project area.
		if(!isPLEEnabledInProjectArea(uri)){
			deleteLinks("com.ibm.rqm.planning.linktype.testplan.testsDevelopmentPlan", vtp, "calm:testsDevelopmentPlan");
			deleteLinks("com.ibm.rqm.planning.linktype.testplan.relatedChangeRequest", vtp, "oslc_qm:relatedChangeRequest");
		}
		
		deleteLinks("com.ibm.rqm.planning.linktype.referencedplan", vtp, "rqm_qm:hasChildPlan");
		deleteLinks("com.ibm.rqm.execution.linktype.relatedsuite", vtp, "rqm_qm:containsTestSuite");
		deleteLinks("com.ibm.rqm.planning.environments", vtp, "oslc_qm:runsOnTestEnvironment");

		
		if (PerfLog.isOslcEnabled()) {
			PerfLog.log_oslc( getResourceType() , "TestPlanLifecycleManager.delete", (System.currentTimeMillis() - start)   );  // $NON-NLS-1$
		}
	}

	public IOslcServiceUri copy(IOslcServiceUri uri, String copyOptions)
			throws OslcLifecycleOperationException, TeamRepositoryException {
		
		long start = System.currentTimeMillis();
		// Backlinks are copied only when copyOptions is exactly "include-backlinks"; null or any
		// other value copies without them.
		boolean includeBacklinks = copyOptions != null && copyOptions.equals("include-backlinks");
		
		ICopyService copyService = (ICopyService)getService(ICopyService.class);
		IOslcService oslcService = (IOslcService)getService(IOslcQmService.class);
		IRepositoryItemService itemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
		IVersionedTestPlan vtp = getVersionedTestPlan(uri);
		
		// The copy runs synchronously, so the new item id is available for the returned URI.
		IVersionedTestPlan copy =  (IVersionedTestPlan) copyService.copyItemSynchronously(vtp, includeBacklinks);
				
		IOslcServiceUri newUri = oslcService.createResourceUri(uri.getProjectAreaHandle(), IVersionedTestPlan.ITEM_TYPE, copy.getItemId());
		newUri.setStateId(CommonUtils.resolveStateId(copy, itemService));	
		
		if (PerfLog.isOslcEnabled()) {
			PerfLog.log_oslc( getResourceType() , "TestPlanLifecycleManager.copy", (System.currentTimeMillis() - start)   );  // $NON-NLS-1$
		}
		return newUri;
	}


	public UUID getCurrentStateId(IOslcServiceUri uri)
			throws OslcLifecycleOperationException, TeamRepositoryException, IllegalArgumentException {
		// State ids exist only for single resources, so factory or query URIs are refused before
		// any lookup.
		if (uri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE) {
			throw new IllegalArgumentException("Request type of provided URI must be RESOURCE");
		}
		IRepositoryItemService repositoryItemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
		IVersionedTestPlan vtp = getVersionedTestPlan(uri);
		
		UUID stateId = CommonUtils.resolveStateId(vtp, repositoryItemService);
		return stateId;
	}
	
	

	/**
	 * Each call gets the services again and returns a new query support object rooted at the
	 * versioned test plan query model.
	 */
	public IOslcQuerySupport getQuerySupport() throws TeamRepositoryException {
		IOslcService oslcService = (IOslcService)getService(IOslcQmService.class);
		ITestPlanService testPlanService = (ITestPlanService)getService(ITestPlanService.class);
		IContributorService contributorService = (IContributorService)getService(IContributorService.class);
		ILinkService linkService = (ILinkService)getService(ILinkService.class);
		IIntegrationService integrationService = (IIntegrationService)getService(IIntegrationService.class);
		IWorkflowService workflowService = (IWorkflowService)getService(IWorkflowService.class);
		IArtifactPriorityConfigRestService priorityConfigRestService = (IArtifactPriorityConfigRestService)getService(IArtifactPriorityConfigRestService.class);
		ICustomAttributeRestService attrRestSvc = (ICustomAttributeRestService)getService(ICustomAttributeRestService.class);
		IRepositoryItemService itemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
		
		
		return new TestPlanQuerySupport(BaseVersionedTestPlanQueryModel.VersionedTestPlanQueryModel.ROOT, oslcService, testPlanService, contributorService, linkService, integrationService, workflowService, priorityConfigRestService, attrRestSvc, itemService );
	}
	

}
