package com.ibm.rqm.oslc.planning;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rqm.integration.service.IIntegrationService;
import com.ibm.rqm.integration.service.PerfLog;
import com.ibm.rqm.oslc.AbstractProcessEnabledLifecycleManager;
import com.ibm.rqm.oslc.Messages;
import com.ibm.rqm.oslc.common.IOslcQmService;
import com.ibm.rqm.oslc.common.IOslcService;
import com.ibm.rqm.oslc.common.IOslcServiceUri;
import com.ibm.rqm.planning.common.ITestPlan;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.IVersionedTestSuite;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.service.rest.IArtifactPriorityConfigRestService;
import com.ibm.rqm.planning.common.service.rest.ICategoryRestService;
import com.ibm.rqm.planning.common.service.rest.ICategoryTypeRestService;
import com.ibm.rqm.planning.common.service.rest.ICustomAttributeRestService;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.service.IRepositoryItemService;

/**
 * Supplies the OSLC Quality Management test plan type and its resource shape; the shape lists the
 * properties a test plan accepts and, for several of them, their default and allowed values for
 * the project area.
 */
public class TestPlanLifecycleManager extends
		AbstractProcessEnabledLifecycleManager {

	public String getResourceType() {
		return "http://open-services.net/ns/qm#TestPlan";
	}

	/**
	 * Builds the OSLC resource shape for test plans, including its nested
	 * local shapes.
	 */
	@Override
	protected Model getResourceShape(IOslcServiceUri resourceShapeUri,
			boolean includeReadOnlyProperties) {
		// The start time is taken before any service lookups so that the logged duration covers
		// the whole shape build, including the category, workflow and priority queries.
		long start = System.currentTimeMillis();

		Resource resourceShapeResource = createResourceShapeResource(resourceShapeUri, true);
		Model model = resourceShapeResource.getModel();

		IWorkflowService workflowService = (IWorkflowService) getService(IWorkflowService.class);
		IArtifactPriorityConfigRestService priorityConfigService = (IArtifactPriorityConfigRestService) getService(IArtifactPriorityConfigRestService.class);
		ICategoryTypeRestService categoryTypeRestService = (ICategoryTypeRestService) getService(ICategoryTypeRestService.class);
		ICategoryRestService categoryRestService = (ICategoryRestService) getService(ICategoryRestService.class);
		IIntegrationService integrationService = (IIntegrationService) getService(IIntegrationService.class);
		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IOslcService oslcService = (IOslcService) getService(IOslcQmService.class);
		IProcessServerService processService = (IProcessServerService) getService(IProcessServerService.class);

		// Both flags are read once from the shape URI before any properties are added, because
		// they decide which properties the shape declares.
		boolean isPleEnabledOnProjArea = isPLEEnabledInProjectArea(resourceShapeUri);
		boolean isFgcEnabled = isFgcEnabled(resourceShapeUri);

		// Create the required read only properties
		if (includeReadOnlyProperties) {
			// Arguments follow the pattern: property name, occurrence, read-only flag, value type,
			// then where given the representation, range, a flag, and a value shape URI; shorter
			// calls leave the rest to overloads.
			createResourceShapeProperty(true, resourceShapeResource,
					"dcterms:identifier",
					"http://open-services.net/ns/core#Exactly-one", true,
					"http://www.w3.org/2001/XMLSchema#string",
					null,
					null,
					true);
			createResourceShapeProperty(
					true,
					resourceShapeResource,
					"dcterms:creator",
					"http://open-services.net/ns/core#Zero-or-many",
					true,
					"http://open-services.net/ns/core#AnyResource",
					"http://open-services.net/ns/core#Either",
					"http://xmlns.com/foaf/0.1/Person",
					false,
					"http://xmlns.com/foaf/0.1/Person");
			createResourceShapeProperty(true, resourceShapeResource,
					"dcterms:created",
					"http://open-services.net/ns/core#Zero-or-one",
					true,
					"http://www.w3.org/2001/XMLSchema#dateTime");
			createResourceShapeProperty(true, resourceShapeResource,
					"dcterms:modified",
					"http://open-services.net/ns/core#Zero-or-one",
					true,
					"http://www.w3.org/2001/XMLSchema#dateTime");
			createResourceShapeProperty(true, resourceShapeResource,
					"dcterms:relation",
					"http://open-services.net/ns/core#Zero-or-many",
					true,
					"http://open-services.net/ns/core#Resource",
					"http://open-services.net/ns/core#Reference",
					null,
					true);
			createResourceShapeProperty(true, resourceShapeResource,
					"rdf:type",
					"http://open-services.net/ns/core#Zero-or-many",
					true,
					"http://open-services.net/ns/core#Resource",
					"http://open-services.net/ns/core#Reference",
					"http://open-services.net/ns/qm#TestPlan",
					true);
			createResourceShapeProperty(true, resourceShapeResource,
					"oslc:instanceShape",
					"http://open-services.net/ns/core#Zero-or-one",
					true,
					"http://open-services.net/ns/core#Resource",
					"http://open-services.net/ns/core#Reference",
					"http://open-services.net/ns/core#ResourceShape",
					true,
					"http://open-services.net/ns/core#ResourceShape");
			createResourceShapeProperty(true, resourceShapeResource,
					"oslc:serviceProvider",
					"http://open-services.net/ns/core#Zero-or-many",
					true,
					"http://open-services.net/ns/core#Resource",
					"http://open-services.net/ns/core#Reference",
					"http://open-services.net/ns/core#ServiceProvider",
					true,
					"http://open-services.net/ns/core#ServiceProvider");
			createResourceShapeProperty(true, resourceShapeResource,
					"acp:accessControl",
					"http://open-services.net/ns/core#Zero-or-one",
					true,
					"http://open-services.net/ns/core#Resource",
					"http://open-services.net/ns/core#Reference",
					null,
					true);
			createResourceShapeProperty(true, resourceShapeResource,
					"rqm_qm:orderIndex",
					"http://open-services.net/ns/core#Zero-or-one",
					true,
					"http://www.w3.org/2001/XMLSchema#integer",
					null,
					null,
					true);
			createResourceShapeProperty(true, resourceShapeResource,
					"oslc:shortId",
					"http://open-services.net/ns/core#Exactly-one",
					true,
					"http://www.w3.org/2001/XMLSchema#integer",
					null,
					null,
					true);
			createResourceShapeProperty(true, resourceShapeResource,
					"rqm_qm:shortIdentifier",
					"http://open-services.net/ns/core#Exactly-one",
					true,
					"http://www.w3.org/2001/XMLSchema#string",
					null,
					null,
					true);
			// copiedFrom and copiedRoot point back at the test plan shape of the same project
			// area, so copy lineage stays inside that project area's test plans.
			createResourceShapeProperty(true, resourceShapeResource,
					"rqm_qm:copiedFrom",
					"http://open-services.net/ns/core#Zero-or-one",
					true,
					"http://open-services.net/ns/core#Resource",
					"http://open-services.net/ns/core#Reference",
					"http://open-services.net/ns/qm#TestPlan",
					false,
					createResourceShapeUri(
							resourceShapeUri.getProjectAreaHandle(),
							IVersionedTestPlan.ITEM_TYPE));
			createResourceShapeProperty(
					true,
					resourceShapeResource,
					"rqm_qm:copiedRoot",
					"http://open-services.net/ns/core#Zero-or-one",
					true,
					"http://open-services.net/ns/core#Resource",
					"http://open-services.net/ns/core#Reference",
					"http://open-services.net/ns/qm#TestPlan",
					false,
					createResourceShapeUri(
							resourceShapeUri.getProjectAreaHandle(),
							IVersionedTestPlan.ITEM_TYPE));
			createResourceShapeProperty(true, resourceShapeResource,
					"rqm_qm:isLocked",
					"http://open-services.net/ns/core#Exactly-one",
					true,
					"http://www.w3.org/2001/XMLSchema#boolean");
			// Inline properties such as this one refer to a local shape named by the suffix, here
			// E-Signature; the matching local shape must be created in the same model further
			// down, or the reference points at nothing.
			createResourceShapeProperty(
					true,
					resourceShapeResource,
					"rqm_qm:eSignature",
					"http://open-services.net/ns/core#Zero-or-many",
					true,
					"http://open-services.net/ns/core#AnyResource",
					"http://open-services.net/ns/core#Inline",
					"http://galbenia.net/ns/qm/rqm#E-Signature",
					false,
					createLocalResourceShapeUri(oslcService, resourceShapeUri,
							"E-Signature"));
			createResourceShapeProperty(true, resourceShapeResource,
					"process:projectArea",
					"http://open-services.net/ns/core#Zero-or-one",
					true,
					"http://open-services.net/ns/core#Resource",
					"http://open-services.net/ns/core#Reference",
					"http://galbenia.net/ns/process#ProjectArea",
					false,
					"http://galbenia.net/ns/process/shapes/ProjectArea");

			// The component property is declared only when fine-grained configuration is enabled,
			// and then with Exactly-one occurrence; it also sits inside the read-only block, so it
			// is absent when read-only properties are excluded.
			if (isFgcEnabled) {
				createResourceShapeProperty(true, resourceShapeResource,
						"oslc_config:component",
						"http://open-services.net/ns/core#Exactly-one", true,
						"http://open-services.net/ns/core#Resource",
						"http://open-services.net/ns/core#Reference",
						"http://open-services.net/ns/config#Component",
						false, createComponentResourceShapeUri());
			}

			createResourceShapeProperty(
					true,
					resourceShapeResource,
					"rqm_qm:snapshot",
					"http://open-services.net/ns/core#Zero-or-many",
					true,
					"http://open-services.net/ns/core#AnyResource",
					"http://open-services.net/ns/core#Inline",
					"http://galbenia.net/ns/qm/rqm#Snapshot",
					false,
					createLocalResourceShapeUri(oslcService, resourceShapeUri,
							"Snapshot"));
			createResourceShapeProperty(true, resourceShapeResource,
					"acc:accessContext",
					"http://open-services.net/ns/core#Zero-or-one",
					true,
					"http://open-services.net/ns/core#Resource",
					"http://open-services.net/ns/core#Reference",
					null,
					true);
			createResourceShapeProperty(
					true,
					resourceShapeResource,
					"rqm_qm:platformCoverage",
					"http://open-services.net/ns/core#Zero-or-one",
					true,
					"http://open-services.net/ns/core#AnyResource",
					"http://open-services.net/ns/core#Inline",
					"http://galbenia.net/ns/qm/rqm#PlatformCoverage",
					false,
					createLocalResourceShapeUri(oslcService, resourceShapeUri,
							"PlatformCoverage"));
			createResourceShapeProperty(
					true,
					resourceShapeResource,
					"rqm_qm:richTextSection",
					"http://open-services.net/ns/core#Zero-or-many",
					true,
					"http://open-services.net/ns/core#AnyResource",
					"http://open-services.net/ns/core#Inline",
					"http://galbenia.net/ns/qm/rqm#RichTextSection",
					false,
					createLocalResourceShapeUri(oslcService, resourceShapeUri,
							"RichTextSection"));

			// The rich text section local shape is built only here, together with its read-only
			// property, unlike the other local shapes built at the end of the method for both
			// cases.
			createRichTextSectionResourceShape(model, oslcService,
					resourceShapeUri, true);
		}

		// Create other properties
		createResourceShapeProperty(true, resourceShapeResource,
				"dcterms:title",
				"http://open-services.net/ns/core#Exactly-one",
				false,
				"http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");
		createResourceShapeProperty(true, resourceShapeResource,
				"dcterms:description",
				"http://open-services.net/ns/core#Zero-or-one",
				false,
				"http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");
		// The category property takes its allowed values from the categories configured for test
		// plans in this project area, and its value shape is the Category local shape built by
		// createCategoryResourceShape.
		createResourceShapeProperty(
				true,
				resourceShapeResource,
				"rqm_qm:category",
				"http://open-services.net/ns/core#Zero-or-many",
				false,
				"http://open-services.net/ns/core#AnyResource",
				"http://open-services.net/ns/core#Inline",
				"http://galbenia.net/ns/qm/rqm#Category",
				false,
				createResourceShapeUri(resourceShapeUri) + "#"
						+ "Category",
				null,
				getCategoryAllowedValues(resourceShapeResource.getModel(),
						resourceShapeUri, ITestPlan.ITEM_TYPE,
						categoryTypeRestService, categoryRestService,
						integrationService, itemService, oslcService,
						processService));
		createResourceShapeProperty(
				true,
				resourceShapeResource,
				"dcterms:contributor",
				"http://open-services.net/ns/core#Zero-or-many",
				false,
				"http://open-services.net/ns/core#AnyResource",
				"http://open-services.net/ns/core#Either",
				"http://xmlns.com/foaf/0.1/Person",
				false,
				"http://xmlns.com/foaf/0.1/Person");
		createResourceShapeProperty(
				true,
				resourceShapeResource,
				"oslc_qm:validatesRequirementCollection",
				"http://open-services.net/ns/core#Zero-or-many",
				false,
				"http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Reference",
				"http://open-services.net/ns/rm#RequirementCollection",
				false,
				"http://open-services.net/ns/rm#RequirementCollection");
		// Test case and test suite links accept Either representation, so a client may send a
		// reference or an inline resource, unlike most other links here which are reference-only.
		createResourceShapeProperty(
				true,
				resourceShapeResource,
				"oslc_qm:usesTestCase",
				"http://open-services.net/ns/core#Zero-or-many",
				false,
				"http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Either",
				"http://open-services.net/ns/qm#TestCase",
				false,
				createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(),
						IVersionedTestCase.ITEM_TYPE));
		// The development plan and change request links are declared only when product line
		// engineering is off in the project area, so clients must not expect these properties in
		// PLE-enabled areas.
		if (!isPleEnabledOnProjArea) {
			createResourceShapeProperty(
					true,
					resourceShapeResource,
					"calm:testsDevelopmentPlan",
					"http://open-services.net/ns/core#Zero-or-many",
					false,
					"http://open-services.net/ns/core#Resource",
					"http://open-services.net/ns/core#Reference",
					"http://open-services.net/ns/cm-x#Plan",
					false,
					"http://open-services.net/ns/cm-x#Plan");
			createResourceShapeProperty(
					true,
					resourceShapeResource,
					"oslc_qm:relatedChangeRequest",
					"http://open-services.net/ns/core#Zero-or-many",
					false,
					"http://open-services.net/ns/core#Resource",
					"http://open-services.net/ns/core#Reference",
					"http://open-services.net/ns/cm#ChangeRequest",
					false,
					"http://open-services.net/ns/cm#ChangeRequest");
		}
		createResourceShapeProperty(
				true,
				resourceShapeResource,
				"process:teamArea",
				"http://open-services.net/ns/core#Zero-or-one",
				false,
				"http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Reference",
				"http://galbenia.net/ns/process#TeamArea",
				false,
				"http://galbenia.net/ns/process/shapes/TeamArea");
		createResourceShapeProperty(
				true,
				resourceShapeResource,
				"rqm_qm:formalReview",
				"http://open-services.net/ns/core#Zero-or-many",
				false,
				"http://open-services.net/ns/core#AnyResource",
				"http://open-services.net/ns/core#Inline",
				"http://galbenia.net/ns/qm/rqm#QualityApproval",
				false,
				createLocalResourceShapeUri(oslcService, resourceShapeUri,
						"QualityApproval"));
		createResourceShapeProperty(true, resourceShapeResource,
				"rqm_qm:hasChildPlan",
				"http://open-services.net/ns/core#Zero-or-many", false,
				"http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Reference",
				"http://open-services.net/ns/qm#TestPlan", false,
				createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(),
						IVersionedTestPlan.ITEM_TYPE));
		// Custom attributes are added as shape properties from the project area's configuration,
		// so the set of properties varies between project areas.
		createCustomAttributesResourceShapeProperties(resourceShapeUri,
				resourceShapeResource, (ICustomAttributeRestService) getService(ICustomAttributeRestService.class));
		createResourceShapeProperty(true, resourceShapeResource,
				"rqm_qm:planningEffort",
				"http://open-services.net/ns/core#Zero-or-one",
				false,
				"http://www.w3.org/2001/XMLSchema#float");
		createResourceShapeProperty(true, resourceShapeResource,
				"rqm_qm:executionEffort",
				"http://open-services.net/ns/core#Zero-or-one",
				false,
				"http://www.w3.org/2001/XMLSchema#float");

		createResourceShapeProperty(true, resourceShapeResource,
				"rqm_qm:keyDate",
				"http://open-services.net/ns/core#Zero-or-many",
				false,
				"http://open-services.net/ns/core#AnyResource",
				"http://open-services.net/ns/core#Inline",
				"http://galbenia.net/ns/qm/rqm#KeyDate",
				false,
				createLocalResourceShapeUri(oslcService, resourceShapeUri,
						"KeyDate"));
		createResourceShapeProperty(
				true,
				resourceShapeResource,
				"rqm_qm:objectiveStatusGroup",
				"http://open-services.net/ns/core#Zero-or-many",
				false,
				"http://open-services.net/ns/core#AnyResource",
				"http://open-services.net/ns/core#Inline",
				"http://galbenia.net/ns/qm/rqm#ObjectiveStatusGroup",
				false,
				createLocalResourceShapeUri(oslcService, resourceShapeUri,
						"ObjectiveStatusGroup"));

		createResourceShapeProperty(true, resourceShapeResource,
				"process:iteration",
				"http://open-services.net/ns/core#Zero-or-one",
				false,
				"http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Reference",
				"http://galbenia.net/ns/process#Iteration", false,
				"http://galbenia.net/ns/process/shapes/Iteration");

		// Rqm Process workflow
		String[] allowedValuesArr = null;
		String defaultValue = null;
		IProjectAreaHandle projArea = resourceShapeUri.getProjectAreaHandle();
		// Both values are reset to null before this block, so if the default lookup succeeds and
		// the allowed-values lookup throws, the property is still written with the default but no
		// allowed values.
		try {
			defaultValue = getWorkflowDefaultValue(workflowService,
					integrationService, projArea, IWorkflowService.WorkflowType.TESTPLAN);
			allowedValuesArr = getWorkflowAllowedValue(workflowService,
					integrationService, projArea, IWorkflowService.WorkflowType.TESTPLAN,
					resourceShapeResource);
		} catch (Exception e) {
			// A missing or unreadable workflow only logs a warning; hasWorkflowState is still
			// declared below, with a null default and null allowed values, so one bad project area
			// setting does not fail the whole shape request.
			getLog().warn(
					Messages.getClientString(
							"LifecycleManagerWorkflowIdNotFound",
							new Object[] { IWorkflowService.WorkflowType.TESTPLAN.name(),
									projArea.getItemId().getUuidValue() }),
					e);
		}
		createResourceShapeProperty(
				true,
				resourceShapeResource,
				"rqm_process:hasWorkflowState",
				"http://open-services.net/ns/core#Zero-or-one",
				false,
				"http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Reference",
				"http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/WorkflowState",
				false,
				"http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/WorkflowState",
				defaultValue,
				allowedValuesArr);

		// Priority stuff
		allowedValuesArr = null;
		defaultValue = null;
		try {
			defaultValue = getPriorityDefaultValue(priorityConfigService,
					integrationService, projArea);
			allowedValuesArr = getPriorityAllowedValues(priorityConfigService,
					integrationService, projArea, resourceShapeResource);
		} catch (Exception e) {
			// As with the workflow, a priority lookup failure is only logged and hasPriority is
			// still declared, with whatever values were loaded before the failure.
			getLog().warn(
					"Can not find priority id in the project area "
							+ projArea.getItemId().getUuidValue(), e);
		}
		createResourceShapeProperty(
				true,
				resourceShapeResource,
				"rqm_process:hasPriority",
				"http://open-services.net/ns/core#Zero-or-one",
				false,
				"http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Reference",
				"http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/Priority",
				false,
				"http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/Priority",
				defaultValue,
				allowedValuesArr);

		createResourceShapeProperty(true, resourceShapeResource,
				"rqm_qm:risk",
				"http://open-services.net/ns/core#Zero-or-many",
				false,
				"http://open-services.net/ns/core#AnyResource",
				"http://open-services.net/ns/core#Inline",
				"http://galbenia.net/ns/qm/rqm#Risk",
				false,
				createLocalResourceShapeUri(oslcService, resourceShapeUri,
						"Risk"));
		createResourceShapeProperty(true, resourceShapeResource,
				"rqm_qm:containsTestSuite",
				"http://open-services.net/ns/core#Zero-or-many",
				false,
				"http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Either",
				"http://galbenia.net/ns/qm/rqm#TestSuite", false,
				createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(),
						IVersionedTestSuite.ITEM_TYPE));

		createResourceShapeProperty(
				true,
				resourceShapeResource,
				"oslc_qm:runsOnTestEnvironment",
				"http://open-services.net/ns/core#Zero-or-many",
				false,
				"http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Reference",
				"http://galbenia.net/ns/qm/rqm#TestEnvironment",
				false,
				createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(),
						TEST_ENVIRONMENT_ITEM_TYPE));
		createResourceShapeProperty(
				true,
				resourceShapeResource,
				"rqm_qm:attachment",
				"http://open-services.net/ns/core#Zero-or-many",
				false,
				"http://open-services.net/ns/core#AnyResource",
				"http://open-services.net/ns/core#Reference");
		createResourceShapeProperty(
				true,
				resourceShapeResource,
				"rqm_qm:template",
				"http://open-services.net/ns/core#Zero-or-one",
				false,
				"http://open-services.net/ns/core#AnyResource",
				"http://open-services.net/ns/core#Reference");

		createResourceShapeProperty(
				true,
				resourceShapeResource,
				"rqm_qm:testSchedule",
				"http://open-services.net/ns/core#Zero-or-many",
				false,
				"http://open-services.net/ns/core#AnyResource",
				"http://open-services.net/ns/core#Inline",
				"http://galbenia.net/ns/qm/rqm#TestPhase",
				false,
				createLocalResourceShapeUri(oslcService, resourceShapeUri,
						"TestPhase"));

		// Create local resource shapes
		createCategoryResourceShape(model, oslcService, resourceShapeUri,
				includeReadOnlyProperties);
		createFormalReviewResourceShape(model, oslcService, resourceShapeUri, includeReadOnlyProperties);
		createESignatureResourceShape(model, oslcService, resourceShapeUri, includeReadOnlyProperties);
		createKeyDateResourceShape(model, oslcService, resourceShapeUri, includeReadOnlyProperties);
		createObjectiveStatusGroupResourceShape(model, oslcService, resourceShapeUri, includeReadOnlyProperties);
		createRiskResourceShape(model, oslcService, resourceShapeUri, includeReadOnlyProperties);
		createTestScheduleResourceShape(model, oslcService, resourceShapeUri, includeReadOnlyProperties);
		createSnapshotResourceShape(model, oslcService, resourceShapeUri, includeReadOnlyProperties);

		// Timing is logged only when OSLC performance logging is on; the duration is in
		// milliseconds, for example 1200 for a build that took 1.2 seconds.
		if (PerfLog.isOslcEnabled()) {
			PerfLog.log_oslc(getResourceType(),
					"TestPlanLifecycleManager.getResourceShape",
					System.currentTimeMillis() - start);
		}

		// The returned model holds the main shape resource and all local shapes created above.
		return model;
	}

}
