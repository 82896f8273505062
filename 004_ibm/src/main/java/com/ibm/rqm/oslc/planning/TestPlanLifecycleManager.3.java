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
import com.ibm.rqm.oslc.ILinkListener;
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
import com.ibm.rqm.planning.common.service.rest.ICategoryTypeRestService;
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

public class TestPlanLifecycleManager extends AbstractProcessEnabledLifecycleManager implements ILinkListener {
    
	/**
     * {@inheritDoc}
     * @see com.ibm.rqm.oslc.common.IOslcLifecycleManager#create(com.ibm.rqm.oslc.common.IOslcServiceUri, com.hp.hpl.jena.rdf.model.Resource)
     */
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
        ITestPhaseRestService testPhaseRestService =(ITestPhaseRestService)getService(ITestPhaseRestService.class);
        ITestPhaseService testphaseService =(ITestPhaseService)getService(ITestPhaseService.class);
        
        // Start time for the PerfLog entry written just before returning; it covers every step,
        // including nested test case creation and link reconciliation.
        long start = System.currentTimeMillis();

        Model model = testplan.getModel();
        Set<String> customAttrPropsSet = getCustomAttrPropsSet(uri, model);
        String customAttributeNSPrefix = getResourceShapeNSPrefix(uri, model);    
        String customAttributeNS = getResourceShapeNameSpace(uri);
        
        ITestPlanRestService.ParamsPostTestPlan params = new ITestPlanRestService.ParamsPostTestPlan();

        List<? extends IItemHandle> emptyList = Collections.emptyList();

        // Only statements whose subject is the test plan resource are read here. Nested resources,
        // such as inline test cases, are handled separately below.
        StmtIterator stmtIter = model.listStatements(testplan, null, (RDFNode)null);
        // Computed once before the loop because every statement's predicate is checked against it.
        boolean isPleEnabledOnProjArea = isPLEEnabledInProjectArea(uri);
        while (stmtIter.hasNext()) {
            Statement stmt = stmtIter.next();
            Property property = stmt.getPredicate();
            String namespace = property.getNameSpace();
            String name = property.getLocalName();

            // if the property is not valid, tell the user and skip it
            if (!isValidProperty(property, true, customAttrPropsSet, customAttributeNSPrefix, customAttributeNS)) {
                getLog().info(Messages.getClientString("LifecycleManagerInvalidProperty", 
                    new Object[]{(namespace + name)}));
                continue;
            }
            
            // Properties outside the Dublin Core terms namespace and the process iteration
            // property are not mapped in this loop. They still reach the unsupported link type
            // check at the bottom of the loop.
            if ("http://purl.org/dc/terms/".equals(namespace)) {
                if ("title".equals(name)) {
                    params.name = stmt.getString();
                }
                else if ("description".equals(name)) {
                    params.description = stmt.getString();
                }
                else if ("contributor".equals(name)) {
                    // The owner is stored as a UUID string. This assumes getContributor returns a
                    // handle here.
                    IContributorHandle contributor = getContributor(stmt);
                    params.ownerId = contributor.getItemId().getUuidValue();
                }
            }
            else if ("http://galbenia.net/ns/process#".equals(namespace) && "iteration".equals(name)) {
                params.parentIteration = getParentIteration(stmt);
            }
            
            // This runs for every valid property, including those already mapped above, so any
            // link type that is disallowed under PLE fails the request during this pass.
            checkForUnsupportedLinkTypeInRequestModelIfPLEEnabled(isPleEnabledOnProjArea, property, uri);
        }

        List<String> categoryUuids = getCategoryUUIDs(testplan, uri.getProjectAreaHandle(), ITestPlan.ITEM_TYPE.getName(), querySvc, integrationService, (ICategoryTypeRestService)getService(ICategoryTypeRestService.class));
        if (categoryUuids.size() > 0) {
            // Joined as a comma separated list, for example "u1,u2". When there are no categories
            // the field stays unset rather than being an empty string.
            params.categories = StringUtils.join(categoryUuids.iterator(), ',');
        }
        
        // usesTestCase
        Property p = model.createProperty("http://open-services.net/ns/qm#", "usesTestCase"); //$NON-NLS-1$
        List<Statement> caseStatements = model.listStatements(testplan, p, (RDFNode)null).toList();
        if (caseStatements.size() > 0) {
            IOslcLifecycleManager testCaseLifecycleManager = oslcService.getLifecycleManager(IVersionedTestCase.ITEM_TYPE);
            // The array has one slot per usesTestCase statement, and slot i always receives the
            // UUID for statement i.
            params.testCasesAdded = new String[caseStatements.size()];
            for (int i = 0; i < caseStatements.size(); i++) {
                Statement stmt = caseStatements.get(i);
                RDFNode caseObject = stmt.getObject();
                IOslcServiceUri caseUri;
                // A URI object refers to an existing test case and must point to a single
                // resource. A blank or inline node is created as a new test case first, through
                // the test case lifecycle manager, so that it has an item id to reference.
                if (caseObject.isURIResource()) {
                    
                    final String caseUriStr = stmt.getResource().getURI();
                    caseUri = oslcService.createUri(caseUriStr);

                    if (caseUri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE) {
                        throw new OslcInvalidXMLException("invalid TestCase link " + caseUri);
                    }
                }
                else {
                    // create Test Case
                    IOslcServiceUri caseFactoryUri = oslcService.createFactoryUri(uri.getProjectAreaHandle(), IVersionedTestCase.ITEM_TYPE);
                    caseUri = testCaseLifecycleManager.create(caseFactoryUri, caseObject.asResource());
                }

                // setup the param with the uuid of the test case
                params.testCasesAdded[i] = caseUri.getItemId().getUuidValue();
            }
        }

        // team area
        ITeamAreaHandle teamAreaHandle = getTeamArea(uri, testplan, model, repositoryItemService);
        if (teamAreaHandle != null) {
            params.teamArea = teamAreaHandle.getItemId().getUuidValue();
        }

        // priority
        String priorityId = getPriorityId(uri, model, testplan, priorityConfigService);
        // getPriorityId returned nothing, so the project's default priority is used. When a
        // priority is found, params.priority is never assigned in this method.
        if (priorityId == null) {
            // handle case where we don't pass priority as part of the RDF
            IArtifactPriorityConfigRestService.ParamsGetConfig paramsGetConfig = new IArtifactPriorityConfigRestService.ParamsGetConfig();
            paramsGetConfig.projectArea = uri.getProjectAreaHandle().getItemId().getUuidValue();
            // The default priority lookup may return null. In that case getId on a null DTO
            // throws, so this path depends on the project having a default priority configured.
            paramsGetConfig.isNullReturnSupported = true;
            ArtifactPriorityDTO priorityDTO = priorityConfigService.getDefaultPriority(paramsGetConfig);
            params.priority = priorityDTO.getId();
        }

        // custom attributes
        params.customAttributesJson = getCustomAttributeJSON(uri, model, testplan, ItemScope.TEST_PLAN_LITERAL, attrRestSvc, customAttrPropsSet);
        
        // test environment
     
        List<String> testEvnUUIDs = new ArrayList<String>();
        // This replaces the empty list allocated on the line above.
        testEvnUUIDs = getTestEnvironmentsUUIDs(uri, model, testplan, oslcService);
        
        
        
        ITestPlanRestService.ParamsPostConfiguration paramsConf = new ITestPlanRestService.ParamsPostConfiguration();
        // Configurations can only be posted once the plan exists and has an id. They are therefore
        // collected here and sent after postTestPlan, and only when at least one environment is
        // given.
        if ( !testEvnUUIDs.isEmpty() )
            paramsConf.addedConfigurations = testEvnUUIDs.toArray(new String[testEvnUUIDs.size()]);
        
        
      // reference test plan
        p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "hasChildPlan"); //$NON-NLS-1$
        
        // An empty list of current items is passed because the plan is new, so every referenced
        // child plan counts as an addition.
        AbstractOslcLifecycleManager<Resource>.AddRemoveDetails details = getAddRemoveDetails(testplan, p, emptyList, uri.getProjectAreaHandle());
        if (details.addUUIDs.length > 0) {
            
            JSONArray childrenJSON = new JSONArray();
            for (final String uuid : details.addUUIDs) {
                JSONObject childJSON = new JSONObject();
                childJSON.put("itemId", uuid);
                childrenJSON.add(childJSON);
            }
            
            // Child plans are sent as a JSON array of objects, for example
            // [{"itemId":"u1"},{"itemId":"u2"}].
            params.childrenAdded = childrenJSON.toString();
            //add the corresponding "Plan Children" section to the test plan
            Section defn = EditorExtensionRegistry.getInstance().getSectionDTO("com.ibm.rqm.planning.editor.testplan", "com.ibm.rqm.planning.editor.section.planChildren");
            
            ISection section = (ISection)ISection.HELPER_TYPE.createHelper();
            section.setId(defn.getId());
        	section.setName(defn.getName());
        	section.setDescription(defn.getDescription());
                     
        	List<ISection> sections = new ArrayList<ISection>();
        	sections.add(section);
        	
        	String sectionsJson;
			try {
				sectionsJson = SectionJSONUtil.createSectionsJSONString(sections);
				params.sectionJsonString = sectionsJson;
			} catch (MarshallingException e) {
				
				// If the section cannot be marshalled, the plan is still created with its
				// children, just without that section.
				getLog().debug("No section is created for test plan.");
			}
        	
        }
        
        // test suite
        p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "containsTestSuite"); //$NON-NLS-1$
        // Test suites are handled the same way as child plans: the current list is empty, so only
        // additions are reported.
        details = getAddRemoveDetails(testplan, p, emptyList, uri.getProjectAreaHandle());
        if (details.addUUIDs.length > 0) {
            params.testSuitesAdded = details.addUUIDs;
        }
        
        // attachments
        details = getIntegrationResourceAddRemoveDetails(emptyList, testplan, "http://galbenia.net/ns/qm/rqm#", "attachment", true, integrationService); //$NON-NLS-1$
        if (details.addUUIDs.length > 0) {
            List<UUID> uuidArray = new ArrayList<UUID>(details.addUUIDs.length);
            for (final String uuid : details.addUUIDs) {
                try {
                    uuidArray.add(UUID.valueOf(uuid));
                }
                catch (IllegalArgumentException e) {
                    throw new OslcInvalidXMLException(e);
                }
            }
            params.attachmentsAdded = uuidArray.toArray(new UUID[uuidArray.size()]);
        }
        
        // risk
        p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "risk"); //$NON-NLS-1$
        // The risk is resolved or created before the plan, so both its item id and its state id
        // can be passed in the same post.
        IRisk risk = putRisk(uri.getProjectAreaHandle(), model, testplan, null, null);
        if (risk != null) {
            params.riskItemId = risk.getItemId();
            params.riskStateId = CommonUtils.resolveStateId(risk, repositoryItemService);
        }

        params.newTestPlan = true;
        params.projectArea = uri.getProjectAreaHandle().getItemId().getUuidValue();

        // lifecycle - set the template item ID OR set the default templateID
        String templateItemId = getTemplateItemId(uri, model, testplan, integrationService, repositoryItemService);
        // When the request names no template, the project default template for test plans is used.
        params.templateItemId = templateItemId != null ? templateItemId : getDefaultTemplateId(uri.getProjectAreaHandle(), ITestPlan.ITEM_TYPE);

        // lifecycle - set the workflow state ID OR set the default state ID
        String stateId = getWorkflowStateId(uri, model, testplan, IWorkflowService.WorkflowType.TESTPLAN, workflowService);
        // When the request has no workflow state, the workflow's initial state is used. If no
        // initial state is defined, creation fails before anything is posted.
        if (stateId == null) {
            StateInfo initState = workflowService.getInitialStateInfo(uri.getProjectAreaHandle(), IWorkflowService.WorkflowType.TESTPLAN.name());
            if (initState == null)
            { 
                String msg = Messages.getClientString("LifecycleManagerWorkFlowInitialStateError", //$NON-NLS-1$ 
                    new Object[] { UriUtils.getResourceName(getResourceType()) });
                throw new OslcLifecycleOperationException(msg);
            }

            params.state = initState.getId();
        }

        // The plan is created at this point. Every step below needs its item id and works on the
        // stored plan, so a failure after this line leaves a plan that exists without the later
        // parts.
        IVersionedTestPlan vTestplan = testPlanRestService.postTestPlan(params);
        
        if ( paramsConf.addedConfigurations != null ) 
        {
            paramsConf.testsPlanUUID = vTestplan.getItemId().getUuidValue();
            testPlanRestService.postConfigurations(paramsConf);
        }

        // Estimation, the process steps, the schedule and the key dates are all applied to the
        // stored plan, not sent through params.
        setEstimation(uri, model, testplan, vTestplan, sizingService);
        
        // enhance process -- formal review
        p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "formalReview"); //$NON-NLS-1$

        // This is the fallback owner that enhanceProcess receives.
        IContributorHandle defaultContributor = getDefaultOwner();
        

        enhanceProcess(uri, vTestplan, model, testplan, defaultContributor, repositoryItemService, serverDescSvc, approvalRestSvc, approvalSvc, contribSvc);
        

        
        // test schedule
        p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "testSchedule"); //$NON-NLS-1$
        updateTestSchedule(uri, vTestplan, testplan, testPhaseRestService, testphaseService, repositoryItemService, integrationService);
        
        // key date
        p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "keyDate"); //$NON-NLS-1$
        updateKeyDate(uri, vTestplan, testplan, testPhaseRestService, testphaseService, repositoryItemService, integrationService);
        
        // validates requirement collection
        p = model.createProperty("http://open-services.net/ns/qm#", "validatesRequirementCollection"); //$NON-NLS-1$
        // The trailing true is passed for every link type on a new plan.
        reconcileLinks("com.ibm.rqm.planning.linktype.testplan.validatesRequirementSet", vTestplan, testplan, p, uri.getProjectAreaHandle(), true);
        
        // related change requests
        p = model.createProperty("http://open-services.net/ns/qm#", "relatedChangeRequest"); //$NON-NLS-1$
        reconcileLinks("com.ibm.rqm.planning.linktype.testplan.relatedChangeRequest", vTestplan, testplan, p, uri.getProjectAreaHandle(), true);

        // tests plan links
        p = model.createProperty("http://galbenia.net/xmlns/prod/jazz/calm/1.0/", "testsDevelopmentPlan"); //$NON-NLS-1$
        reconcileLinks("com.ibm.rqm.planning.linktype.testplan.testsDevelopmentPlan", vTestplan, testplan, p, uri.getProjectAreaHandle(), true);
        
        // reference test plan
        p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "hasChildPlan"); //$NON-NLS-1$
        // Child plans and test suites were sent in params and are also reconciled as links here.
        reconcileLinks("com.ibm.rqm.planning.linktype.referencedplan", vTestplan, testplan, p, uri.getProjectAreaHandle(), true);
        
        // test suite
        p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "containsTestSuite"); //$NON-NLS-1$
        reconcileLinks("com.ibm.rqm.execution.linktype.relatedsuite", vTestplan, testplan, p, uri.getProjectAreaHandle(), true);
        
        // test environments
        p = model.createProperty("http://open-services.net/ns/qm#", "runsOnTestEnvironment"); //$NON-NLS-1$
        reconcileLinks("com.ibm.rqm.planning.environments", vTestplan, testplan, p, uri.getProjectAreaHandle(), true);
        
        IOslcServiceUri newUri = oslcService.createResourceUri(uri.getProjectAreaHandle(), IVersionedTestPlan.ITEM_TYPE, vTestplan.getItemId());
        // The returned URI carries the state id of the new plan.
        newUri.setStateId(CommonUtils.resolveStateId(vTestplan, repositoryItemService));

        if (PerfLog.isOslcEnabled()) {
            PerfLog.log_oslc(getResourceType(), "TestPlanLifecycleManager.create", System.currentTimeMillis() - start); //$NON-NLS-1$
        }
        
        return newUri;
    }
    
    
  

    /**
     * Deleting archives the plan through the archive operation rather than removing it, and then
     * removes its outgoing links.
     */
    public void delete(IOslcServiceUri uri) throws OslcLifecycleOperationException, TeamRepositoryException {
        ITestPlanRestService testPlanRestService = (ITestPlanRestService)getService(ITestPlanRestService.class);
        long start = System.currentTimeMillis();

        IVersionedTestPlan vtp = getVersionedTestPlan(uri);

        // archive the test plan
        com.ibm.rqm.planning.common.service.rest.ITestPlanRestService.ParamsArchive postParams = new ITestPlanRestService.ParamsArchive();
        postParams.projectArea = uri.getProjectAreaHandle().getItemId().getUuidValue();
        postParams.archive = true;
        postParams.uuids_versionable = new String[]{vtp.getItemId().getUuidValue()};
        // The plan is archived before its links are removed. If the archive call throws, no links
        // are touched.
        testPlanRestService.postArchiveTestPlans(postParams);

        deleteLinks("com.ibm.rqm.planning.linktype.testplan.validatesRequirementSet", vtp, "oslc_qm:validatesRequirementCollection"); //$NON-NLS-1$
        // When PLE is enabled, the development plan, change request and quality task links are
        // left in place.
        if (!isPLEEnabledInProjectArea(uri)) {
            deleteLinks("com.ibm.rqm.planning.linktype.testplan.testsDevelopmentPlan", vtp, "calm:testsDevelopmentPlan"); //$NON-NLS-1$
            deleteLinks("com.ibm.rqm.planning.linktype.testplan.relatedChangeRequest", vtp, "oslc_qm:relatedChangeRequest"); //$NON-NLS-1$
            // if PLE is not enabled, allow deletion of PLE related links.
            deleteQualityTaskLinks("com.ibm.rqm.planning.linktype.relatedplan", vtp); //$NON-NLS-1$
        }
        deleteLinks("com.ibm.rqm.planning.linktype.referencedplan", vtp, "rqm_qm:hasChildPlan");  //$NON-NLS-1$//$NON-NLS-2$
        deleteLinks("com.ibm.rqm.execution.linktype.relatedsuite", vtp, "rqm_qm:containsTestSuite");  //$NON-NLS-1$//$NON-NLS-2$
        deleteLinks("com.ibm.rqm.planning.environments", vtp, "oslc_qm:runsOnTestEnvironment");

        if (PerfLog.isOslcEnabled()) {
            PerfLog.log_oslc(getResourceType(), "TestPlanLifecycleManager.delete", System.currentTimeMillis() - start); //$NON-NLS-1$
        }
    }

   
    
    /**
     * Copies the plan synchronously, so the returned URI points to an item that already exists.
     */
    public IOslcServiceUri copy(IOslcServiceUri uri, String copyOptions) throws OslcLifecycleOperationException, TeamRepositoryException {
        long start = System.currentTimeMillis();
        // Backlinks are copied only when the options are exactly "include-backlinks". A null value
        // or any other value leaves them out.
        boolean includeBacklinks = copyOptions != null && copyOptions.equals("include-backlinks"); //$NON-NLS-1$
        ICopyService copyService = (ICopyService)getService(ICopyService.class);
        IOslcService oslcService = (IOslcService)getService(IOslcQmService.class);
        IRepositoryItemService itemService = (IRepositoryItemService)getService(IRepositoryItemService.class);

        IVersionedTestPlan vtp = getVersionedTestPlan(uri);
        IVersionedTestPlan copy = (IVersionedTestPlan)copyService.copyItemSynchronously(vtp, includeBacklinks);
        IOslcServiceUri newUri = oslcService.createResourceUri(uri.getProjectAreaHandle(), IVersionedTestPlan.ITEM_TYPE, copy.getItemId());
        newUri.setStateId(CommonUtils.resolveStateId(copy, itemService));

        if (PerfLog.isOslcEnabled()) {
            PerfLog.log_oslc(getResourceType(), "TestPlanLifecycleManager.copy", System.currentTimeMillis() - start); //$NON-NLS-1$
        }
        return newUri;
    }

    /**
     * Returns the state id of the plan the resource URI points to.
     */
    public UUID getCurrentStateId(IOslcServiceUri uri) throws OslcLifecycleOperationException, TeamRepositoryException, IllegalArgumentException {
        // Factory or query URIs do not identify a single plan, so they are rejected before any
        // lookup is made.
        if (uri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE) {
            throw new IllegalArgumentException("Request type of provided URI must be RESOURCE"); //$NON-NLS-1$
        }

        IRepositoryItemService repositoryItemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
        IVersionedTestPlan vtp = getVersionedTestPlan(uri);
        UUID stateId = CommonUtils.resolveStateId(vtp, repositoryItemService);
        return stateId;
    }


    /**
     * Each call looks up the services and builds a new query support rooted at the versioned test
     * plan query model.
     */
    public IOslcQuerySupport getQuerySupport() throws TeamRepositoryException {
        IOslcService oslcService = (IOslcService)getService(IOslcQmService.class);
        ITestPlanService testPlanService = (ITestPlanService)getService(ITestPlanService.class);
        IContributorService contributorService = (IContributorService)getService(IContributorService.class);
        ILinkService linkService = (ILinkService)getService(ILinkService.class);
        IIntegrationService integrationService = (IIntegrationService)getService(IIntegrationService.class);
        IWorkflowService workflowService =  (IWorkflowService)getService(IWorkflowService.class);
        IArtifactPriorityConfigRestService priorityConfigRestService =  (IArtifactPriorityConfigRestService)getService(IArtifactPriorityConfigRestService.class);
        ICustomAttributeRestService attrRestSvc = (ICustomAttributeRestService)getService(ICustomAttributeRestService.class);
        IRepositoryItemService itemService =  (IRepositoryItemService)getService(IRepositoryItemService.class);

        return new TestPlanQuerySupport(BaseVersionedTestPlanQueryModel.VersionedTestPlanQueryModel.ROOT, oslcService, testPlanService, contributorService, linkService, integrationService, workflowService, priorityConfigRestService, attrRestSvc, itemService);
    }
    
    

}
