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
import com.ibm.rqm.oslc.AbstractProcessEnabledLifecycleManager;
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
 * Applies an OSLC PUT to a test plan by turning the request's RDF into one postTestPlan call, then
 * handling configurations, test schedule, key dates and links as separate follow-up calls.
 */
public class TestPlanLifecycleManager extends AbstractProcessEnabledLifecycleManager
{
	@Override
	public Resource update(IOslcServiceUri serviceUri, Resource testplan) throws OslcLifecycleOperationException,
			TeamRepositoryException
	{
		ITestPlanRestService testplanRestService = (ITestPlanRestService) getService(ITestPlanRestService.class);
		IOslcService oslcService = (IOslcService) getService(IOslcQmService.class);
		IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IQueryService querySvc = (IQueryService) getService(IQueryService.class);
		IIntegrationService integrationService = (IIntegrationService) getService(IIntegrationService.class);
		IWorkflowService workflowService = (IWorkflowService) getService(IWorkflowService.class);
		IArtifactPriorityConfigRestService priorityConfigService = (IArtifactPriorityConfigRestService) getService(IArtifactPriorityConfigRestService.class);
		IServerDescriptionService serverDescSvc = (IServerDescriptionService) getService(IServerDescriptionService.class);
		ICustomAttributeRestService attrRestSvc = (ICustomAttributeRestService) getService(ICustomAttributeRestService.class);
		IApprovalRestService approvalRestSvc = (IApprovalRestService) getService(IApprovalRestService.class);
		IApprovalService approvalSvc =  (IApprovalService) getService(IApprovalService.class);
		IContributorService contribSvc =  (IContributorService) getService(IContributorService.class);
		ISizingService sizingService = (ISizingService) getService(ISizingService.class);
		ITestPhaseRestService testPhaseRestService = (ITestPhaseRestService) getService(ITestPhaseRestService.class);
		ITestPhaseService testphaseService = (ITestPhaseService) getService(ITestPhaseService.class);

		long start = System.currentTimeMillis();
		
		IOslcPropertyList propertyList = serviceUri.getPropertyList();
		/*
		 * Expect the test plan resource passed in is partial resource which
		 * only contains information that needs to be modified. If the
		 * propertList in the request is not empty, then it means only some
		 * properties of the resource need to be modified.
		 */
		/*
		 * Validate the model against the requested property list.
		 */
		Model model = testplan.getModel();
		validatePropertyList(serviceUri, propertyList, model);
		
		boolean isPLEEnabledOnProjectArea = isPLEEnabledInProjectArea(serviceUri);
		/*
		 * Handle unsupported properties
		 */
		StmtIterator fullstmtIter = model.listStatements(testplan, null, (RDFNode) null);

		// With product line engineering enabled, link types that are not supported are checked
		// here before anything is written.
		checkForUnsupportedLinkTypeIfPLEEnabled(isPLEEnabledOnProjectArea, propertyList,  fullstmtIter, serviceUri);
		
		/*
		 * Read-only properties in the property list are not updated; only an
		 * info message is logged for each of them. Finally the resource from
		 * the request is returned.
		 */
		String[] readOnlyProperties = new String[] { "dcterms:created", "dcterms:creator", "dcterms:identifier", "dcterms:modified", "rdf:type",
				"acp:accessControl", "acc:accessContext", "oslc:instanceShape", "oslc:serviceProvider", "oslc:shortId", "rqm_qm:orderIndex",
				"rqm_qm:copiedFrom", "rqm_qm:copiedRoot", "rqm_qm:isLocked", "rqm_qm:eSignature", "process:projectArea", "oslc_config:component",
				"rqm_qm:snapshot", "rqm_qm:template" };
		// Read-only properties named in the list are only logged; their values in the request are
		// never applied.
		for (int i = 0; i < readOnlyProperties.length; i++)
		{
			String propertyName = readOnlyProperties[i];
			if (propertyList.hasProperty(propertyName))
			{
				getLog().info(Messages.getClientString("LifecycleManagerReadOnlyProperty", new Object[] { propertyName }));
			}
		}

		boolean resourceModified = false;

		// The stored plan is read before any write so the diff, the risk update and the category
		// details all compare against the same starting state.
		Resource currentTestPlan = read(serviceUri, true);
		/*
		 * Only take the difference from the current test plan.
		 */
		Model diffModel = model.difference(currentTestPlan.getModel());
		/*
		 * Make sure the diff model has the default namespace prefixes and
		 * those of the request model.
		 */
		RdfUtils.setDefaultNSValues(diffModel);
		// Prefixes from the request are added only when the diff lacks them, so the defaults set
		// just above take precedence.
		for (String key : model.getNsPrefixMap().keySet())
		{
			if (!diffModel.getNsPrefixMap().containsKey(key))
			{
				diffModel.setNsPrefix(key, model.getNsPrefixMap().get(key));
			}
		}

		IVersionedTestPlan vtp = getVersionedTestPlan(serviceUri);
		ITestPlan tp = getTestPlan(serviceUri);
		/*
		 * Get a set of custom attribute property names from the model.
		 */
		Set<String> customAttrPropsSet = getCustomAttrPropsSet(serviceUri, diffModel);
		
		/*
		 *  Start - Customizing the PUT for process.
		 */
		
		ITestPlanRestService.ParamsPostTestPlan params = new ITestPlanRestService.ParamsPostTestPlan();

		StmtIterator stmtIter = diffModel.listStatements(testplan, null, (RDFNode) null);
		while (stmtIter.hasNext())
		{
			Statement stmt = stmtIter.next();
			Property property = stmt.getPredicate();
			String namespace = property.getNameSpace();
			String name = property.getLocalName();
			// Statements that checkProperty rejects, including custom attribute properties in
			// customAttrPropsSet, are skipped here; custom attributes are handled later as JSON.
			if (!checkProperty(diffModel, property, customAttrPropsSet))
			{
				continue;
			}

			if ("http://purl.org/dc/terms/".equals(namespace))
			{
				// Each field is applied when the property list is empty, meaning a full update, or
				// when it names that field; this same check guards every section below.
				if ("title".equals(name) && (propertyList.isEmpty() || propertyList.hasProperty("dcterms:title")))
				{
					params.name = stmt.getString();
					resourceModified = true;
				}
				else if ("description".equals(name) && (propertyList.isEmpty() || propertyList.hasProperty("dcterms:description")))
				{
					params.description = stmt.getString();
					resourceModified = true;
				}
				else if ("contributor".equals(name) && (propertyList.isEmpty() || propertyList.hasProperty("dcterms:contributor")))
				{
					params.ownerId = getContributor(stmt).getItemId().getUuidValue();
					resourceModified = true;
				}
			}
			else if ("http://galbenia.net/ns/process#".equals(namespace))
			{
				if ("iteration".equals(name) && (propertyList.isEmpty() || propertyList.hasProperty("process:iteration")))
				{
					{
						params.parentIteration = getParentIteration(stmt);
						resourceModified = true;
					}
				}
			}
		}

		if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:category"))
		{
			AddRemoveDetails details = this.getCategoryAddRemoveDetails(tp, testplan, serviceUri.getProjectAreaHandle(), ITestPlan.ITEM_TYPE.getName(),
					querySvc, integrationService);
			// Only added category UUIDs are sent; removals from details are not passed to the
			// post.
			if (details.addUUIDs.length > 0)
			{
				params.categories = StringUtils.join(details.addUUIDs, ',');
				resourceModified = true;
			}
		}

		if (propertyList.isEmpty() || propertyList.hasProperty("oslc_qm:usesTestCase"))
		{
			Property caseProperty = model.createProperty("http://open-services.net/ns/qm#", "usesTestCase");
			AddRemoveDetails details = this.getAddRemoveDetails(testplan, caseProperty, vtp.getTestCases(), serviceUri.getProjectAreaHandle());
			if (details.addUUIDs.length > 0 || details.removeUUIDs.length > 0)
			{
				params.testCasesAdded = details.addUUIDs;
				params.testCasesRemoved = details.removeUUIDs;
				resourceModified = true;
			}
		}

		if (propertyList.isEmpty() || propertyList.hasProperty("rqm_process:hasWorkflowState"))
		{
			String state = getWorkflowStateId(serviceUri, diffModel, testplan, IWorkflowService.WorkflowType.TESTPLAN, workflowService);
			if (state != null && !state.isEmpty())
			{
				params.state = state;
				resourceModified = true;
			}
		}

		if (propertyList.isEmpty() || propertyList.hasProperty("rqm_process:hasPriority"))
		{
			String priority = getPriorityId(serviceUri, diffModel, testplan, priorityConfigService);
			if (priority != null && !priority.isEmpty())
			{
				params.priority = priority;
				resourceModified = true;
			}
		}

		// The team area defaults to the plan's current one when its process area is a team area,
		// so a post without process:teamArea keeps that assignment; a team area from the request
		// overrides it below.
		if (tp.getProcessArea().getItemType() == ITeamArea.ITEM_TYPE)
		{
			params.teamArea = tp.getProcessArea().getItemId().getUuidValue();
		}
		if (propertyList.isEmpty() || propertyList.hasProperty("process:teamArea"))
		{
			ITeamAreaHandle teamAreaHandle = getTeamArea(serviceUri, testplan, diffModel, repositoryItemService);
			if (teamAreaHandle != null)
			{
				params.teamArea = teamAreaHandle.getItemId().getUuidValue();
				resourceModified = true;
			}
		}
		if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:formalReview"))
		{
			IContributorHandle defaultContributor = tp.getOwner() != null ? tp.getOwner() : getDefaultOwner();
			boolean formalReviewChanged = enhanceProcess(serviceUri, vtp, diffModel, testplan, defaultContributor, repositoryItemService,
					serverDescSvc, approvalRestSvc, approvalSvc, contribSvc);
			if (formalReviewChanged) {
				resourceModified = true;
			}
		}

		// With a property list, only custom attributes it names are sent; with an empty list,
		// every custom attribute found in the diff is sent.
		Set<String> modifiedAttributes = null;
		if (!propertyList.isEmpty())
		{
			modifiedAttributes = new HashSet<String>();
			for (String attributeKey : customAttrPropsSet)
			{
				if (propertyList.hasProperty(attributeKey))
				{
					modifiedAttributes.add(attributeKey);
				}
			}
		}
		else
		{
			modifiedAttributes = customAttrPropsSet;
		}
		if (!modifiedAttributes.isEmpty())
		{
			String customAttributeJSON = getCustomAttributeJSON(serviceUri, diffModel, testplan, ItemScope.TEST_PLAN_LITERAL, attrRestSvc,
					modifiedAttributes);
			if (customAttributeJSON != null)
			{
				params.customAttributesJson = customAttributeJSON;
				resourceModified = true;
			}
		}
		if ((propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:planningEffort") || propertyList.hasProperty("rqm_qm:executionEffort"))
				&& setEstimation(serviceUri, diffModel, testplan, vtp, sizingService))
		{
			resourceModified = true;
		}
		
		/*
	     * End - Customizing the PUT for process.
	     */
		
		/*
		 * Handle configuration: In the oslc.proerties path, go over the
		 * adding/removing configuration elements in
		 * oslc_qm:runsOnTestEnvironment to get the configuration string in uuid.
		 */
		ITestPlanRestService.ParamsPostConfiguration paramsConf = new ITestPlanRestService.ParamsPostConfiguration();
		if (propertyList.isEmpty() || propertyList.hasProperty("oslc_qm:runsOnTestEnvironment"))
		{
			List<String> existingConfLinks = new ArrayList<String>();
			ITestPlanRestService.ParamsGetConfiguration confParam = new ITestPlanRestService.ParamsGetConfiguration();
			confParam.testsPlanUUID = vtp.getItemId().getUuidValue();
			String[] configurations = testplanRestService.getConfigurations(confParam);
			for (String config : configurations)
			{
				existingConfLinks.add(config);
			}

			ArrayList<String> confAdded = new ArrayList<String>();
			ArrayList<String> confRemaining = new ArrayList<String>();
			// Environments come from the full request model, so the request is taken as the
			// complete set: example, stored {A,B} and request {B,C} give added {C}, removed {A}.
			List<String> testEvnUUIDs = getTestEnvironmentsUUIDs(serviceUri, model, testplan, oslcService);
			for (String testEnvUUID : testEvnUUIDs)
			{
				if (existingConfLinks.contains(testEnvUUID))
					confRemaining.add(testEnvUUID);
				else
					confAdded.add(testEnvUUID);
			}
			if (!confAdded.isEmpty())
			{
				paramsConf.addedConfigurations = confAdded.toArray(new String[confAdded.size()]);
				resourceModified = true;
			}

			ArrayList<String> confsRemoved = new ArrayList<String>();
			// An existing configuration not named in the request is removed, so an empty
			// runsOnTestEnvironment list removes them all.
			for (String existingConfLink : existingConfLinks)
			{
				if (!confRemaining.contains(existingConfLink))
				{
					confsRemoved.add(existingConfLink);
				}
			}
			if (!confsRemoved.isEmpty())
			{
				paramsConf.deletedConfigurations = confsRemoved.toArray(new String[confsRemoved.size()]);
				resourceModified = true;
			}
		}

		/*
		 * Handle containment: In the oslc.properties path: send the added and
		 * removed hasChildPlan/containsTestSuite elements as arrays in the
		 * request.
		 */
		{
			// hasChildPlan
			if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:hasChildPlan"))
			{
				Property childPlanProperty = model.createProperty("http://galbenia.net/ns/qm/rqm#", "hasChildPlan");
				AddRemoveDetails details = getAddRemoveDetails(testplan, childPlanProperty, vtp.getChildren(), serviceUri.getProjectAreaHandle());
				if (details.addUUIDs.length > 0 || details.removeUUIDs.length > 0)
				{
					// Added children are sent as objects with an itemId, while removed children
					// are sent as a plain array of UUID strings.
					JSONArray childrenJSON = new JSONArray();
					for (String uuid : details.addUUIDs)
					{
						JSONObject childJSON = new JSONObject();
						childJSON.put("itemId", uuid);
						childrenJSON.add(childJSON);
					}
					params.childrenAdded = childrenJSON.toString();
					JSONArray removedJSON = new JSONArray();
					removedJSON.addAll(Arrays.asList(details.removeUUIDs));
					params.childrenRemoved = removedJSON.toString();

					// add the plan children section when the plan does not have it yet
					ISection childrenSection = findSection(tp, "com.ibm.rqm.planning.editor.section.planChildren");
					// A plan that gains or loses children without a planChildren section gets one
					// created from the editor's section definition so the children can be shown.
					if (childrenSection == null)
					{
						Section defn = EditorExtensionRegistry.getInstance().getSectionDTO("com.ibm.rqm.planning.editor.testplan",
								"com.ibm.rqm.planning.editor.section.planChildren");
						ISection section = (ISection) ISection.HELPER_TYPE.createHelper();
						section.setId(defn.getId());
						section.setName(defn.getName());
						section.setDescription(defn.getDescription());
						List<ISection> sections = new ArrayList<ISection>();
						sections.add(section);
						try
						{
							String sectionsJson = SectionJSONUtil.createSectionsJSONString(sections);
							params.sectionJsonString = sectionsJson;
						}
						catch (MarshallingException e)
						{
							// ignored
						}
					}
					resourceModified = true;
				}
			}

			// containsTestSuite
			if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:containsTestSuite"))
			{
				Property caseProperty = model.createProperty("http://galbenia.net/ns/qm/rqm#", "containsTestSuite");
				AddRemoveDetails details = this.getAddRemoveDetails(testplan, caseProperty, vtp.getTestSuites(), serviceUri.getProjectAreaHandle());
				if (details.addUUIDs.length > 0 || details.removeUUIDs.length > 0)
				{
					params.testSuitesAdded = details.addUUIDs;
					params.testSuitesRemoved = details.removeUUIDs;
					resourceModified = true;
				}
			}
		}

		/*
		 * Handle attachment
		 */
		{
			if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:attachment"))
			{
				/*
				 * Put the added and removed attachments out to the model now.
				 */
				AddRemoveDetails details = this.getIntegrationResourceAddRemoveDetails(tp.getAttachments(), testplan,
						"http://galbenia.net/ns/qm/rqm#", "attachment", true,
						integrationService);
				if (details.addUUIDs.length > 0 || details.removeUUIDs.length > 0)
				{
					// Attachment ids must parse as UUIDs; any malformed id fails the whole update
					// as invalid XML before the post is made.
					List<UUID> addUuidArray = new ArrayList<UUID>(details.addUUIDs.length);
					for (String uuid : details.addUUIDs)
					{
						try
						{
							addUuidArray.add(UUID.valueOf(uuid));
						}
						catch (IllegalArgumentException e)
						{
							throw new OslcInvalidXMLException(e);
						}
					}
					params.attachmentsAdded = addUuidArray.toArray(new UUID[addUuidArray.size()]);
					List<UUID> removeUuidArray = new ArrayList<UUID>(details.removeUUIDs.length);
					for (String uuid : details.removeUUIDs)
					{
						try
						{
							removeUuidArray.add(UUID.valueOf(uuid));
						}
						catch (IllegalArgumentException e)
						{
							throw new OslcInvalidXMLException(e);
						}
					}
					params.attachmentsRemoved = removeUuidArray.toArray(new UUID[removeUuidArray.size()]);
					resourceModified = true;
				}
			}
		}

		if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:risk"))
		{
			IRiskHandle riskHandle = null;
			if (vtp != null && vtp.getRisk() != null)
			{
				riskHandle = (IRiskHandle) IRisk.ITEM_TYPE.createItemHandle(vtp.getRisk().getItemId(), vtp.getRiskStateId());
			}
			// The risk is written before the plan post so its item id and state id can be sent
			// with it; a null result only logs a warning and leaves the risk fields unset.
			IRisk risk = this.putRisk(serviceUri.getProjectAreaHandle(), diffModel, currentTestPlan, riskHandle, null);
			if (risk != null)
			{
				params.riskItemId = risk.getItemId();
				params.riskStateId = CommonUtils.resolveStateId(risk, repositoryItemService);
				resourceModified = true;
			}
			else
			{
				getLog().warn(Messages.getClientString("LifecycleManagerRiskNotExisted"));
			}
		}

		params.newTestPlan = false;
		params.projectArea = serviceUri.getProjectAreaHandle().getItemId().getUuidValue();
		// Repeats the team area default in case params.teamArea is still null at this point.
		if (tp.getProcessArea().getItemType() == ITeamArea.ITEM_TYPE && params.teamArea == null)
		{
			params.teamArea = tp.getProcessArea().getItemId().getUuidValue();
		}

		params.itemId = serviceUri.getItemId().getUuidValue();
		// The state id from the URI is used when present, otherwise the current one, so the post
		// is made against a known plan state.
		if (serviceUri.getStateId() != null)
		{
			params.stateId = serviceUri.getStateId().getUuidValue();
		}
		else
		{
			params.stateId = getCurrentStateId(serviceUri).getUuidValue();
		}
		params.templateItemId = tp.getTemplate().getItemId().getUuidValue();

		// If nothing above set resourceModified, the post only increments the state, so every
		// branch that fills a params field must also set the flag or its change is sent as a state
		// bump only.
		params.incrementStateOnly = !resourceModified;

		IVersionedTestPlan vTestplan = testplanRestService.postTestPlan(params);
		// Configurations are posted only after the plan post succeeds and use the item id it
		// returns; if neither array was set, this call is skipped.
		if (paramsConf.addedConfigurations != null || paramsConf.deletedConfigurations != null)
		{
			paramsConf.testsPlanUUID = vTestplan.getItemId().getUuidValue();
			testplanRestService.postConfigurations(paramsConf);
		}
		
		/*
		 * Handle test phase
		 */
		
		if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:testSchedule"))
		{
			// The test schedule and key dates are updated after the post with the versioned plan
			// read before the update.
			updateTestSchedule(serviceUri, vtp, testplan, testPhaseRestService, testphaseService, repositoryItemService, integrationService);
		}
		
		/*
		 * Handle key dates
		 */
		if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:keyDate"))
		{
			updateKeyDate(serviceUri, vtp, testplan, testPhaseRestService, testphaseService, repositoryItemService, integrationService);
		}

		/*
		 * Handle links
		 */
		if (propertyList.isEmpty() || propertyList.hasProperty("oslc_qm:validatesRequirementCollection"))
		{
			Property property = model.createProperty("http://open-services.net/ns/qm#", "validatesRequirementCollection");
			// Links are reconciled against the plan returned by the post; each predicate maps to
			// its own link type id.
			reconcileLinks("com.ibm.rqm.planning.linktype.testplan.validatesRequirementSet", vTestplan, testplan, property,
					serviceUri.getProjectAreaHandle());
		}

		if (propertyList.isEmpty() || propertyList.hasProperty("calm:testsDevelopmentPlan"))
		{
			Property property = model.createProperty("http://galbenia.net/xmlns/prod/jazz/calm/1.0/", "testsDevelopmentPlan");
			reconcileLinks("com.ibm.rqm.planning.linktype.testplan.testsDevelopmentPlan", vTestplan, testplan, property,
					serviceUri.getProjectAreaHandle());
		}

		if (propertyList.isEmpty() || propertyList.hasProperty("oslc_qm:relatedChangeRequest"))
		{
			Property property = model.createProperty("http://open-services.net/ns/qm#", "relatedChangeRequest");
			reconcileLinks("com.ibm.rqm.planning.linktype.testplan.relatedChangeRequest", vTestplan, testplan, property,
					serviceUri.getProjectAreaHandle());
		}

		// hasChildPlan is handled twice: above as plan children in the post, and here as
		// referenced-plan links.
		if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:hasChildPlan"))
		{
			Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "hasChildPlan");
			reconcileLinks("com.ibm.rqm.planning.linktype.referencedplan", vTestplan, testplan, property,
					serviceUri.getProjectAreaHandle());
		}

		// The new state id is stored on the URI so later reads and responses refer to the plan as
		// posted.
		serviceUri.setStateId(CommonUtils.resolveStateId(vTestplan, repositoryItemService));

	    if (PerfLog.isOslcEnabled())
	    {
	        PerfLog.log_oslc(getResourceType(), "TestPlanLifecycleManager.update", (System.currentTimeMillis() - start));
	    }
		
		// The request resource is returned rather than a fresh read of the stored plan.
		return testplan;
	}
		
}
