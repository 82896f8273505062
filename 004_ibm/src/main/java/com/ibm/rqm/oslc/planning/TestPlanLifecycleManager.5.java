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
import com.ibm.rqm.oslc.common.IOslcPropertyList;
import com.ibm.rqm.oslc.common.IOslcQmService;
import com.ibm.rqm.oslc.common.IOslcService;
import com.ibm.rqm.oslc.common.IOslcServiceUri;
import com.ibm.rqm.oslc.common.OslcInvalidXMLException;
import com.ibm.rqm.oslc.common.OslcLifecycleOperationException;
import com.ibm.rqm.oslc.internal.util.RdfUtils;
import com.ibm.rqm.planning.common.ISection;
import com.ibm.rqm.planning.common.ITestPlan;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.editor.EditorExtensionRegistry;
import com.ibm.rqm.planning.common.editor.SectionJSONUtil;
import com.ibm.rqm.planning.common.model.ItemScope;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.service.rest.IArtifactPriorityConfigRestService;
import com.ibm.rqm.planning.common.service.rest.ICategoryTypeRestService;
import com.ibm.rqm.planning.common.service.rest.ICustomAttributeRestService;
import com.ibm.rqm.planning.common.service.rest.ITestPlanRestService;
import com.ibm.rqm.planning.common.web.editor.dto.Section;
import com.ibm.rqm.process.common.service.IApprovalService;
import com.ibm.rqm.process.common.service.ISizingService;
import com.ibm.rqm.process.common.service.ITestPhaseService;
import com.ibm.rqm.process.common.service.rest.IApprovalRestService;
import com.ibm.rqm.process.common.service.rest.ITestPhaseRestService;
import com.ibm.rqm.risk.common.IRisk;
import com.ibm.rqm.risk.common.IRiskHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.repository.common.IContributorHandle;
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
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Lifecycle manager class for CRUD operations on OSLC TestPlan resources.
 *
 */
public class TestPlanLifecycleManager extends AbstractProcessEnabledLifecycleManager implements ILinkListener {

    /**
     * Applies an OSLC update to a test plan: compares the submitted RDF with the stored plan,
     * collects only the changes into one postTestPlan call, then posts configuration changes and
     * reconciles schedules, key dates and links. An empty property list means every supported
     * property is considered; a non-empty one limits the update to the listed properties. Returns
     * the submitted resource, not a re-read of the saved plan.
     */
    @Override
    public Resource update(IOslcServiceUri oslcServiceUri, Resource newResource)
            throws OslcLifecycleOperationException, TeamRepositoryException {
        ITestPlanRestService testPlanService = (ITestPlanRestService) getService(ITestPlanRestService.class);
        IOslcService oslcService = (IOslcService) getService(IOslcQmService.class);
        IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IQueryService querySvc = (IQueryService) getService(IQueryService.class);
        IIntegrationService integrationService = (IIntegrationService) getService(IIntegrationService.class);
        IWorkflowService workflowService = (IWorkflowService) getService(IWorkflowService.class);
        IArtifactPriorityConfigRestService priorityConfigService = (IArtifactPriorityConfigRestService) getService(
                IArtifactPriorityConfigRestService.class);
        IServerDescriptionService serverDescSvc = (IServerDescriptionService) getService(
                IServerDescriptionService.class);
        ICustomAttributeRestService attrRestSvc = (ICustomAttributeRestService) getService(
                ICustomAttributeRestService.class);
        IApprovalRestService approvalRestSvc = (IApprovalRestService) getService(IApprovalRestService.class);
        IApprovalService approvalSvc = (IApprovalService) getService(IApprovalService.class);
        IContributorService contribSvc = (IContributorService) getService(IContributorService.class);
        ISizingService sizingService = (ISizingService) getService(ISizingService.class);
        ITestPhaseRestService testPhaseRestService = (ITestPhaseRestService) getService(ITestPhaseRestService.class);
        ITestPhaseService testphaseService = (ITestPhaseService) getService(ITestPhaseService.class);

        // Start timing for the performance log
        long start = System.currentTimeMillis();

        IOslcPropertyList propertyList = oslcServiceUri.getPropertyList();

        Model model = newResource.getModel();

        // Validation runs before any service call that writes, so a request with a bad property
        // list fails without side effects.
        validatePropertyList(oslcServiceUri, propertyList, model);

        boolean isPLEEnabledOnProjectArea = isPLEEnabledInProjectArea(oslcServiceUri);

        StmtIterator fullstmtIter = model.listStatements(newResource, null, (RDFNode) null);

        // This consumes fullstmtIter, and the iterator is not used again afterwards.
        checkForUnsupportedLinkTypeIfPLEEnabled(isPLEEnabledOnProjectArea, propertyList, fullstmtIter, oslcServiceUri);

        String[] readOnlyProperties = {
                "dcterms:created",
                "dcterms:creator",
                "dcterms:identifier",
                "dcterms:modified",
                "rdf:type",
                "acp:accessControl",
                "acc:accessContext",
                "oslc:instanceShape",
                "oslc:serviceProvider",
                "oslc:shortId",
                "rqm_qm:orderIndex",
                "rqm_qm:copiedFrom",
                "rqm_qm:copiedRoot",
                "rqm_qm:isLocked",
                "rqm_qm:eSignature",
                "process:projectArea",
                "oslc_config:component",
                "rqm_qm:snapshot",
                "rqm_qm:template", };

        // Read-only properties in the property list are only logged, never rejected; values sent
        // for them are ignored by the branches below.
        for (int i = 0; i < readOnlyProperties.length; i++) {
            if (propertyList.hasProperty(readOnlyProperties[i])) {
                getLog().info(Messages.getClientString("LifecycleManagerReadOnlyProperty", //$NON-NLS-1$
                        new Object[] { readOnlyProperties[i] }));
            }
        }

        boolean resourceModified = false;

        // Load the base resource
        Resource currentTestPlan = (Resource) read(oslcServiceUri, true);
        Model currentTestPlanModel = currentTestPlan.getModel();
        // diffModel holds statements that are new or changed in the request, and reverseDiffModel
        // holds statements that exist only in the stored plan. Scalar fields are read from
        // diffModel so unchanged values are not re-sent, and reverseDiffModel is used to find
        // custom attributes that were removed.
        Model diffModel = model.difference(currentTestPlanModel);
        Model reverseDiffModel = currentTestPlanModel.difference(model);

        // Set the default namespace values on the diff model
        RdfUtils.setDefaultNSValues(diffModel);

        // Sync up namespace prefixes
        for (String prefix : model.getNsPrefixMap().keySet()) {
            // Prefixes already defined in diffModel, including the defaults set above, take
            // precedence over the request's prefixes.
            if (!diffModel.getNsPrefixMap().containsKey(prefix)) {
                diffModel.setNsPrefix(prefix, model.getNsPrefixMap().get(prefix));
            }
        }

        IVersionedTestPlan vtp = getVersionedTestPlan(oslcServiceUri);
        ITestPlan tp = getTestPlan(oslcServiceUri);

        // Generate a set of property keys used for custom attributes
        Set<String> customAttrPropsSet = getCustomAttrPropsSet(oslcServiceUri, diffModel);

        ITestPlanRestService.ParamsPostTestPlan params = new ITestPlanRestService.ParamsPostTestPlan();

        // Only statements about newResource itself are visited; statements on nested blank nodes
        // stay in the model for the helper methods that read them.
        StmtIterator stmtIter = diffModel.listStatements(newResource, null, (RDFNode) null);
        while (stmtIter.hasNext()) {
            Statement stmt = stmtIter.next();
            Property property = stmt.getPredicate();
            String namespace = property.getNameSpace();
            String name = property.getLocalName();

            // Properties rejected here, such as custom attribute keys, are handled by the
            // dedicated blocks further down.
            if (!checkProperty(diffModel, property, customAttrPropsSet)) {
                continue;
            }

            if ("http://purl.org/dc/terms/".equals(namespace)) { //$NON-NLS-1$
                if ("title".equals(name)) { //$NON-NLS-1$
                    if (propertyList.isEmpty() || propertyList.hasProperty("dcterms:title")) { //$NON-NLS-1$
                        params.name = stmt.getString();
                        resourceModified = true;
                    }
                } else if ("description".equals(name)) { //$NON-NLS-1$
                    if (propertyList.isEmpty() || propertyList.hasProperty("dcterms:description")) { //$NON-NLS-1$
                        params.description = stmt.getString();
                        resourceModified = true;
                    }
                } else if ("contributor".equals(name)) { //$NON-NLS-1$
                    if (propertyList.isEmpty() || propertyList.hasProperty("dcterms:contributor")) { //$NON-NLS-1$
                        params.ownerId = getContributor(stmt).getItemId().getUuidValue();
                        resourceModified = true;
                    }
                }
            } else if ("http://galbenia.net/ns/process#".equals(namespace)) { //$NON-NLS-1$
                if ("iteration".equals(name)) { //$NON-NLS-1$
                    if (propertyList.isEmpty() || propertyList.hasProperty("process:iteration")) { //$NON-NLS-1$
                        params.parentIteration = getParentIteration(stmt);
                        resourceModified = true;
                    }
                }
            }
        }

        if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:category")) { //$NON-NLS-1$
            AbstractOslcLifecycleManager<Resource>.AddRemoveDetails details = getCategoryAddRemoveDetails(tp, newResource,
                    oslcServiceUri.getProjectAreaHandle(), ITestPlan.ITEM_TYPE.getName(), querySvc, integrationService,
                    (ICategoryTypeRestService) getService(ICategoryTypeRestService.class));
            // An empty string asks the service to clear all categories. When there is nothing to
            // add and nothing to remove, categories stays null and the existing ones are kept.
            if (details.addUUIDs.length > 0) {
                params.categories = StringUtils.join(details.addUUIDs, ',');
            } else if (details.removeUUIDs.length > 0) {
                // No categories but still want to remove original categories
                params.categories = "";
            }
            if (details.isAddedOrRemoved) {
                resourceModified = true;
            }
        }

        if (propertyList.isEmpty() || propertyList.hasProperty("oslc_qm:usesTestCase")) { //$NON-NLS-1$
            Property caseProperty = model.createProperty("http://open-services.net/ns/qm#", "usesTestCase"); //$NON-NLS-1$ //$NON-NLS-2$
            AbstractOslcLifecycleManager<Resource>.AddRemoveDetails details = getAddRemoveDetails(newResource,
                    caseProperty, vtp.getTestCases(), oslcServiceUri.getProjectAreaHandle());
            // Both arrays are assigned together whenever either is non-empty, so an empty array
            // means no change on that side.
            if (details.addUUIDs.length > 0 || details.removeUUIDs.length > 0) {
                params.testCasesAdded = details.addUUIDs;
                params.testCasesRemoved = details.removeUUIDs;
                resourceModified = true;
            }
        }

        if (propertyList.isEmpty() || propertyList.hasProperty("rqm_process:hasWorkflowState")) { //$NON-NLS-1$
            String state = getWorkflowStateId(oslcServiceUri, diffModel, newResource, IWorkflowService.WorkflowType.TESTPLAN, workflowService);
            if (state != null && !state.isEmpty()) {
                params.state = state;
                resourceModified = true;
            }
        }

        if (propertyList.isEmpty() || propertyList.hasProperty("rqm_process:hasPriority")) { //$NON-NLS-1$
            String priority = getPriorityId(oslcServiceUri, diffModel, newResource, priorityConfigService);
            if (priority != null && !priority.isEmpty()) {
                params.priority = priority;
                resourceModified = true;
            }
        }

        // Copy the team area from the test plan into the parameters
        if (tp.getProcessArea().getItemType() == ITeamArea.ITEM_TYPE) {
            params.teamArea = tp.getProcessArea().getItemId().getUuidValue();
        }

        if (propertyList.isEmpty() || propertyList.hasProperty("process:teamArea")) { //$NON-NLS-1$
            ITeamAreaHandle teamAreaHandle = getTeamArea(oslcServiceUri, newResource, diffModel, repositoryItemService);
            if (teamAreaHandle != null) {
                params.teamArea = teamAreaHandle.getItemId().getUuidValue();
                resourceModified = true;
            }
        }

        if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:formalReview")) { //$NON-NLS-1$
            // The plan owner is used as the default approver contributor, and the default owner
            // only when the plan has none.
            IContributorHandle defaultContributor = (tp.getOwner() != null ? tp.getOwner() : getDefaultOwner());
            if (enhanceProcess(oslcServiceUri, vtp, diffModel, newResource, defaultContributor,
                    repositoryItemService, serverDescSvc, approvalRestSvc, approvalSvc, contribSvc)) {
                resourceModified = true;
            }
        }

        // Only process modified custom attributes that are listed in property list
        Set<String> modifiedAttributes = null;
        // With an explicit property list, custom attributes outside that list are skipped even if
        // their values changed.
        if (!propertyList.isEmpty()) {
            modifiedAttributes = new HashSet<>();
            for (String attributeKey : customAttrPropsSet) {
                if (propertyList.hasProperty(attributeKey)) {
                    modifiedAttributes.add(attributeKey);
                }
            }
        } else {
            modifiedAttributes = customAttrPropsSet;
        }

        if (!modifiedAttributes.isEmpty()) {
            // Generate JSONArrays that contain added or updated and removed custom attributes.
            JSONArray addedUpdatedCustomAttributesJSONArray = getCustomAttributeJSONArray(oslcServiceUri, diffModel,
                    newResource, ItemScope.TEST_PLAN_LITERAL, attrRestSvc, modifiedAttributes);
            JSONArray removedUpdatedCustomAttributesJSONArray = getCustomAttributeJSONArray(oslcServiceUri,
                    reverseDiffModel,
                    newResource, ItemScope.TEST_PLAN_LITERAL, attrRestSvc, modifiedAttributes);

            // The service replaces the whole custom attribute set, so the payload starts from the
            // stored attributes, drops the removed ones and then merges in the added or updated
            // ones. Removal runs before merge, so an attribute whose value changed, which appears
            // in both diffs, ends up with its new value.
            if (!addedUpdatedCustomAttributesJSONArray.isEmpty() || !removedUpdatedCustomAttributesJSONArray.isEmpty()) {
                // The JSONArray with added or updated custom attributes are not responsible for removing custom attributes.
                // This code will merge the current custom attribute with a set of filtered JSONArrays based on added,
                // removed and updated custom attributes.
                JSONArray customAttributesJSONArray = getCustomAttributeJSONArray(oslcServiceUri, currentTestPlanModel,
                        newResource, ItemScope.TEST_PLAN_LITERAL, attrRestSvc, customAttrPropsSet);
                removeCustomAttributesJSONArray(customAttributesJSONArray, removedUpdatedCustomAttributesJSONArray);
                mergeCustomAttributesJSONArray(customAttributesJSONArray, addedUpdatedCustomAttributesJSONArray);

                // An empty string is sent when every custom attribute was removed, so the service
                // clears them instead of leaving them untouched.
                params.customAttributesJson = (customAttributesJSONArray.size() > 0 ? customAttributesJSONArray.toString() : "");
                resourceModified = true;
            }
        }

        // setEstimation is called only when the guard is true because of short-circuit evaluation,
        // so it has no side effects on requests that exclude both effort properties.
        if ((propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:planningEffort") //$NON-NLS-1$
                || propertyList.hasProperty("rqm_qm:executionEffort")) //$NON-NLS-1$
                && setEstimation(oslcServiceUri, diffModel, newResource, vtp, sizingService)) {
            resourceModified = true;
        }

        ITestPlanRestService.ParamsPostConfiguration paramsConf = new ITestPlanRestService.ParamsPostConfiguration();

        if (propertyList.isEmpty() || propertyList.hasProperty("oslc_qm:runsOnTestEnvironment")) { //$NON-NLS-1$
            List<String> existingConfLinks = new ArrayList<String>();

            ITestPlanRestService.ParamsGetConfiguration confParam = new ITestPlanRestService.ParamsGetConfiguration();
            confParam.testsPlanUUID = vtp.getItemId().getUuidValue();
            String[] confs = testPlanService.getConfigurations(confParam);
            for (String config : confs) {
                existingConfLinks.add(config);
            }
            ArrayList<String> confAdded = new ArrayList<String>();
            ArrayList<String> confRemaining = new ArrayList<String>();
            // Environments are read from the full request model, not the diff, because the request
            // states the complete desired set. For example, existing {A,B} and requested {B,C}
            // gives C added, B remaining and A removed.
            List<String> testEvnUUIDs = getTestEnvironmentsUUIDs(oslcServiceUri, model, newResource, oslcService);

            for (String testEnvUUID : testEvnUUIDs) {
                if (existingConfLinks.contains(testEnvUUID)) {
                    confRemaining.add(testEnvUUID);
                } else {
                    confAdded.add(testEnvUUID);
                }
            }

            if (!confAdded.isEmpty()) {
                paramsConf.addedConfigurations = confAdded.toArray(new String[confAdded.size()]);
                resourceModified = true;
            }

            ArrayList<String> confsRemoved = new ArrayList<String>();
            // Any existing configuration that the request does not list is removed, so omitting
            // runsOnTestEnvironment from a full update clears all configurations.
            for (String existingConfLink : existingConfLinks) {
                if (confRemaining.contains(existingConfLink))
                    continue;
                confsRemoved.add(existingConfLink);
            }

            if (!confsRemoved.isEmpty()) {
                paramsConf.deletedConfigurations = confsRemoved.toArray(new String[confsRemoved.size()]);
                resourceModified = true;
            }
        }

        if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:hasChildPlan")) { //$NON-NLS-1$
            Property childPlanProperty = model.createProperty("http://galbenia.net/ns/qm/rqm#", "hasChildPlan"); //$NON-NLS-1$ //$NON-NLS-2$
            AbstractOslcLifecycleManager<Resource>.AddRemoveDetails details = getAddRemoveDetails(newResource, childPlanProperty,
                    vtp.getChildren(), oslcServiceUri.getProjectAreaHandle());
            if (details.addUUIDs.length > 0 || details.removeUUIDs.length > 0) {
                JSONArray childrenJSON = new JSONArray();
                // Children that were added are sent as objects with an itemId, while removed ones
                // are sent as a plain array of UUID strings.
                for (String uuid : details.addUUIDs) {
                    JSONObject childJSON = new JSONObject();
                    childJSON.put("itemId", uuid);
                    childrenJSON.add(childJSON);
                }
                params.childrenAdded = childrenJSON.toString();

                JSONArray removedJSON = new JSONArray();
                removedJSON.addAll(Arrays.asList(details.removeUUIDs));
                params.childrenRemoved = removedJSON.toString();

                // We're trying to add children, but there is no section.  In that case, we need to construct a default one
                ISection childrenSection = findSection(tp, "com.ibm.rqm.planning.editor.section.planChildren");
                // When child plans are added and the plan has no plan-children section, a default
                // section built from the registered editor definition is sent with the update.
                if (childrenSection == null) {
                    Section defn = (Section) EditorExtensionRegistry.getInstance().getSectionDTO(
                            "com.ibm.rqm.planning.editor.testplan", "com.ibm.rqm.planning.editor.section.planChildren");

                    ISection section = (ISection) ISection.HELPER_TYPE.createHelper();
                    section.setId(defn.getId());
                    section.setName(defn.getName());
                    section.setDescription(defn.getDescription());

                    List<ISection> sections = new ArrayList<ISection>();
                    sections.add(section);

                    try {
                        String sectionsJson = SectionJSONUtil.createSectionsJSONString(sections);
                        params.sectionJsonString = sectionsJson;
                    } catch (MarshallingException e) {
                        // Failing to build the section JSON is not fatal.
                    }
                }

                resourceModified = true;
            }
        }

        if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:containsTestSuite")) { //$NON-NLS-1$
            Property caseProperty = model.createProperty("http://galbenia.net/ns/qm/rqm#", "containsTestSuite"); //$NON-NLS-1$ //$NON-NLS-2$
            AbstractOslcLifecycleManager<Resource>.AddRemoveDetails details = getAddRemoveDetails(newResource,
                    caseProperty, vtp.getTestSuites(), oslcServiceUri.getProjectAreaHandle());
            if (details.addUUIDs.length > 0 || details.removeUUIDs.length > 0) {
                params.testSuitesAdded = details.addUUIDs;
                params.testSuitesRemoved = details.removeUUIDs;
                resourceModified = true;
            }
        }

        // Attachments
        if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:attachment")) { //$NON-NLS-1$
            AbstractOslcLifecycleManager<Resource>.AddRemoveDetails details = getIntegrationResourceAddRemoveDetails(
                    tp.getAttachments(),
                    newResource, "http://galbenia.net/ns/qm/rqm#", "attachment", true, integrationService); //$NON-NLS-1$ //$NON-NLS-2$
            if (details.addUUIDs.length > 0 || details.removeUUIDs.length > 0) {

                // An attachment id that is not a valid UUID fails the whole update with
                // OslcInvalidXMLException before anything is posted.
                List<UUID> addUuidArray = new ArrayList<>(details.addUUIDs.length);
                for (String uuid : details.addUUIDs) {
                    try {
                        addUuidArray.add(UUID.valueOf(uuid));
                    } catch (IllegalArgumentException e) {
                        throw new OslcInvalidXMLException(e);
                    }
                }
                params.attachmentsAdded = addUuidArray.toArray(new UUID[addUuidArray.size()]);

                List<UUID> removeUuidArray = new ArrayList<>(details.removeUUIDs.length);
                for (String uuid : details.removeUUIDs) {
                    try {
                        removeUuidArray.add(UUID.valueOf(uuid));
                    } catch (IllegalArgumentException e) {
                        throw new OslcInvalidXMLException(e);
                    }
                }
                params.attachmentsRemoved = removeUuidArray.toArray(new UUID[removeUuidArray.size()]);
                resourceModified = true;
            }
        }

        if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:risk")) { //$NON-NLS-1$
            IRiskHandle riskHandle = null;
            if (vtp != null && vtp.getRisk() != null) {
                riskHandle = (IRiskHandle) IRisk.ITEM_TYPE.createItemHandle(vtp.getRisk().getItemId(), vtp.getRiskStateId());
            }

            // A non-null result means the risk was created or changed, and its current state id is
            // sent so the service links that exact state.
            IRisk risk = putRisk(oslcServiceUri.getProjectAreaHandle(), diffModel, currentTestPlan, riskHandle, null);

            if (risk != null) {
                params.riskItemId = risk.getItemId();
                params.riskStateId = CommonUtils.resolveStateId(risk, repositoryItemService);
                resourceModified = true;
            }
        }

        params.newTestPlan = false;
        params.projectArea = oslcServiceUri.getProjectAreaHandle().getItemId().getUuidValue();

        // Fall back to the test plan's team area if none has been set
        if (tp.getProcessArea().getItemType() == ITeamArea.ITEM_TYPE && params.teamArea == null) {
            params.teamArea = tp.getProcessArea().getItemId().getUuidValue();
        }
        params.itemId = oslcServiceUri.getItemId().getUuidValue();

        // If a stateId has been passed in, use it.  Otherwise, use the current state id
        if (oslcServiceUri.getStateId() != null) {
            params.stateId = oslcServiceUri.getStateId().getUuidValue();
        } else {
            params.stateId = getCurrentStateId(oslcServiceUri).getUuidValue();
        }

        params.templateItemId = tp.getTemplate().getItemId().getUuidValue();
        // When nothing changed, the service is asked only to increment the state, so a no-op
        // update still produces a new state.
        params.incrementStateOnly = !resourceModified;

        IVersionedTestPlan vTestplan = testPlanService.postTestPlan(params);

        // Configurations are posted only after the plan itself is saved, using the id of the
        // returned plan.
        if (paramsConf.addedConfigurations != null || paramsConf.deletedConfigurations != null) {
            paramsConf.testsPlanUUID = vTestplan.getItemId().getUuidValue();
            testPlanService.postConfigurations(paramsConf);
        }

        // Reconcile test schedules
        if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:testSchedule")) { //$NON-NLS-1$
            updateTestSchedule(oslcServiceUri, vtp, newResource, testPhaseRestService, testphaseService, repositoryItemService, integrationService);
        }
        // Reconcile key dates
        if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:keyDate")) { //$NON-NLS-1$
            updateKeyDate(oslcServiceUri, vtp, newResource, testPhaseRestService, testphaseService, repositoryItemService, integrationService);
        }

        if (propertyList.isEmpty() || propertyList.hasProperty("oslc_qm:validatesRequirementCollection")) { //$NON-NLS-1$
            Property property = model.createProperty("http://open-services.net/ns/qm#", "validatesRequirementCollection"); //$NON-NLS-1$ //$NON-NLS-2$
            reconcileLinks("com.ibm.rqm.planning.linktype.testplan.validatesRequirementSet", //$NON-NLS-1$
                    vTestplan, newResource, property, oslcServiceUri.getProjectAreaHandle());
        }

        if (propertyList.isEmpty() || propertyList.hasProperty("calm:testsDevelopmentPlan")) { //$NON-NLS-1$
            Property property = model.createProperty("http://galbenia.net/xmlns/prod/jazz/calm/1.0/", "testsDevelopmentPlan"); //$NON-NLS-1$ //$NON-NLS-2$
            reconcileLinks("com.ibm.rqm.planning.linktype.testplan.testsDevelopmentPlan", //$NON-NLS-1$
                    vTestplan, newResource, property, oslcServiceUri.getProjectAreaHandle());
        }

        // Only this link type passes this instance as the listener, so link events are reported
        // back to this manager.
        if (propertyList.isEmpty() || propertyList.hasProperty("oslc_qm:relatedChangeRequest")) { //$NON-NLS-1$
            Property property = model.createProperty("http://open-services.net/ns/qm#", "relatedChangeRequest"); //$NON-NLS-1$ //$NON-NLS-2$
            reconcileLinks("com.ibm.rqm.planning.linktype.testplan.relatedChangeRequest", //$NON-NLS-1$
                    vTestplan, newResource, property, oslcServiceUri.getProjectAreaHandle(), false, this);
        }

        // hasChildPlan is also written as a referenced-plan link, in addition to the childrenAdded
        // and childrenRemoved parameters set earlier.
        if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:hasChildPlan")) { //$NON-NLS-1$
            Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "hasChildPlan"); //$NON-NLS-1$ //$NON-NLS-2$
            reconcileLinks("com.ibm.rqm.planning.linktype.referencedplan", //$NON-NLS-1$
                    vTestplan, newResource, property, oslcServiceUri.getProjectAreaHandle());
        }

        // update state id
        oslcServiceUri.setStateId(CommonUtils.resolveStateId(vTestplan, repositoryItemService));

        // Write the elapsed time to the performance log
        if (PerfLog.isOslcEnabled()) {
            PerfLog.log_oslc(getResourceType(), "TestPlanLifecycleManager.update", System.currentTimeMillis() - start); //$NON-NLS-1$
        }

        return newResource;
    }
}
