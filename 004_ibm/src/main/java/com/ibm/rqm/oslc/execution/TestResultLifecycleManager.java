package com.ibm.rqm.oslc.execution;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rqm.buildintegration.common.IBuildRecord;
import com.ibm.rqm.datapool.common.IDatapool;
import com.ibm.rqm.execution.common.IExecutionElementResult;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultGroup;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.execution.common.model.StepResultUpdateStatus;
import com.ibm.rqm.execution.common.service.IExecutionResultStateService;
import com.ibm.rqm.integration.service.IIntegrationService;
import com.ibm.rqm.integration.service.PerfLog;
import com.ibm.rqm.oslc.Messages;
import com.ibm.rqm.oslc.common.IOslcQmService;
import com.ibm.rqm.oslc.common.IOslcService;
import com.ibm.rqm.oslc.common.IOslcServiceUri;
import com.ibm.rqm.oslc.suite.TestResultAbstractLifecycleManager;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.service.rest.ICategoryRestService;
import com.ibm.rqm.planning.common.service.rest.ICategoryTypeRestService;
import com.ibm.rqm.planning.common.service.rest.ICustomAttributeRestService;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.util.Map;

/**
 * Builds and publishes the OSLC resource shape for a test result: the property list, the
 * occurrence limit of each property, and where possible the allowed or default values, all scoped
 * to the project area in the shape URI.
 */
public class TestResultLifecycleManager extends
		TestResultAbstractLifecycleManager {

	public String getResourceType() {
		return "http://open-services.net/ns/qm#TestResult";
	}

	/**
	 * Returns the Jena model that holds the shape resource. When needReadOnlyProperties is false,
	 * only the writable block after the if is emitted, so a shape requested for creation or update
	 * lists just the properties a client may set.
	 */
	protected Model getResourceShape(IOslcServiceUri resourceShapeUri,
			boolean needReadOnlyProperties) {
	
		long ms = System.currentTimeMillis();
		Resource resourceShapeResource = createResourceShapeResource(
				resourceShapeUri, true);
	
		Model model = resourceShapeResource.getModel();
		IWorkflowService workflowService = (IWorkflowService) getService(IWorkflowService.class);
		ICategoryTypeRestService  categoryTypeRestService = (ICategoryTypeRestService) getService(ICategoryTypeRestService.class);
		ICategoryRestService categoryRestService = (ICategoryRestService) getService(ICategoryRestService.class);
	    IIntegrationService integrationService = (IIntegrationService) getService(IIntegrationService.class);
		IRepositoryItemService itemService = (IRepositoryItemService) getService(com.ibm.team.repository.service.IRepositoryItemService.class);
		IExecutionResultStateService resultStateService = (IExecutionResultStateService) getService(IExecutionResultStateService.class);
		IOslcService oslcService = (IOslcService) getService(IOslcQmService.class);
	    IProcessServerService processService = (IProcessServerService) getService(IProcessServerService.class);
	
		// This flag and isFgcEnabled come from the same check on the same project area: one is
		// passed the URI and the other its handle. They are kept as two names because each gates a
		// different block: one adds the component property, the other removes the change request
		// links.
		boolean isPleEnabledOnProjArea = isPLEEnabledInProjectArea(resourceShapeUri);
		IProjectAreaHandle projectArea = resourceShapeUri.getProjectAreaHandle();
	
		boolean isFgcEnabled = isPLEEnabledInProjectArea(resourceShapeUri.getProjectAreaHandle());

      		if (needReadOnlyProperties) {

			createResourceShapeProperty(true, resourceShapeResource,
					"dcterms:identifier", "http://open-services.net/ns/core#Exactly-one",
					true, "http://www.w3.org/2001/XMLSchema#string", null, null, true);
			createResourceShapeProperty(true, resourceShapeResource,
					"dcterms:created", "http://open-services.net/ns/core#Zero-or-one",
					true, "http://www.w3.org/2001/XMLSchema#dateTime");
			createResourceShapeProperty(true, resourceShapeResource,
					"dcterms:modified", "http://open-services.net/ns/core#Zero-or-one",
					true, "http://www.w3.org/2001/XMLSchema#dateTime");
			createResourceShapeProperty(true, resourceShapeResource,
					"dcterms:relation", "http://open-services.net/ns/core#Zero-or-many",
					true, "http://open-services.net/ns/core#Resource",
					"http://open-services.net/ns/core#Reference", null, true);
			createResourceShapeProperty(true, resourceShapeResource,
					"rdf:type", "http://open-services.net/ns/core#Zero-or-many",
					true, "http://open-services.net/ns/core#Resource",
					"http://open-services.net/ns/core#Reference", "http://open-services.net/ns/qm#TestResult", true);
	
			createResourceShapeProperty(true, resourceShapeResource,
					"oslc:serviceProvider",
					"http://open-services.net/ns/core#Zero-or-many", true,
					"http://open-services.net/ns/core#Resource",
					"http://open-services.net/ns/core#Reference",
					"http://open-services.net/ns/core#ServiceProvider", true, "http://open-services.net/ns/core#ServiceProvider");
			
			createResourceShapeProperty(true, resourceShapeResource,
					"oslc:instanceShape",
					"http://open-services.net/ns/core#Zero-or-one", true,
					"http://open-services.net/ns/core#Resource",
					"http://open-services.net/ns/core#Reference",
					"http://open-services.net/ns/core#ResourceShape", true, "http://open-services.net/ns/core#ResourceShape");
	
			createResourceShapeProperty(true, resourceShapeResource,
					"oslc_qm:reportsOnTestPlan",
					"http://open-services.net/ns/core#Zero-or-one", true,
					"http://open-services.net/ns/core#Resource",
					"http://open-services.net/ns/core#Either",
					"http://open-services.net/ns/qm#TestPlan", false,
					createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(),
							IVersionedTestPlan.ITEM_TYPE));
			
			createResourceShapeProperty(true, resourceShapeResource,
					"acp:accessControl",
					"http://open-services.net/ns/core#Zero-or-one", true,
					"http://open-services.net/ns/core#Resource",
					"http://open-services.net/ns/core#Reference",
					null, true);

			createResourceShapeProperty(true, resourceShapeResource,
					"rqm_qm:orderIndex",
					"http://open-services.net/ns/core#Zero-or-one", true,
					"http://www.w3.org/2001/XMLSchema#integer",
					null, null, true);

			createResourceShapeProperty(true, resourceShapeResource,
					"oslc:shortId", "http://open-services.net/ns/core#Exactly-one",
					true, "http://www.w3.org/2001/XMLSchema#integer", null, null, true);

			createResourceShapeProperty(true, resourceShapeResource,
					"rqm_qm:shortIdentifier",
					"http://open-services.net/ns/core#Exactly-one",
					true, "http://www.w3.org/2001/XMLSchema#string");
			createResourceShapeProperty(true, resourceShapeResource,
					"dcterms:creator",
					"http://open-services.net/ns/core#Zero-or-many", true,
					"http://open-services.net/ns/core#AnyResource",
					"http://open-services.net/ns/core#Either", "http://xmlns.com/foaf/0.1/Person", false, "http://xmlns.com/foaf/0.1/Person");
			
			createResourceShapeProperty(true, resourceShapeResource,
					"rqm_qm:isCurrent", "http://open-services.net/ns/core#Zero-or-one",
					true, "http://www.w3.org/2001/XMLSchema#boolean", null, null, true);

			createResourceShapeProperty(true, resourceShapeResource,
					"rqm_qm:isCurrentForBuild",
					"http://open-services.net/ns/core#Zero-or-one", true,
					"http://www.w3.org/2001/XMLSchema#boolean", null, null, false);

			createResourceShapeProperty(true, resourceShapeResource,
					"rqm_qm:isRollup",
					"http://open-services.net/ns/core#Zero-or-one", true,
					"http://www.w3.org/2001/XMLSchema#boolean", null, null, false);
			
			// The same fetch pattern appears for every workflow type. If looking up the default or
			// the allowed states fails, the error is only logged and both values stay null. The
			// property is still emitted, just without a default or allowed list, so one bad
			// workflow setup does not break the whole shape.
			String[] allowedTcWorkflowIds = null;
			String defaultTcWorkflowId = null;
			try{
				// The default is fetched before the allowed list. If the allowed lookup throws,
				// the default is kept, so the property can carry a default with no allowed values.
				defaultTcWorkflowId = getWorkflowDefaultValue(workflowService,integrationService,projectArea,IWorkflowService.WorkflowType.TESTCASE);
				allowedTcWorkflowIds = getWorkflowAllowedValue(workflowService,integrationService,projectArea,IWorkflowService.WorkflowType.TESTCASE,resourceShapeResource);
			}catch(Exception e){
				getLog().warn(Messages.getClientString("LifecycleManagerWorkflowIdNotFound",
						new Object[] {IWorkflowService.WorkflowType.TESTCASE.name(),projectArea.getItemId().getUuidValue()}),e);
			}
			createResourceShapeProperty(true, resourceShapeResource,
					"rqm_process:testcaseWorkflowState",
					"http://open-services.net/ns/core#Zero-or-one", true,
					"http://open-services.net/ns/core#Resource",
					"http://open-services.net/ns/core#Reference",
					"http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/WorkflowState", false,
					"http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/WorkflowState", 
					defaultTcWorkflowId, allowedTcWorkflowIds);

			String[] allowedTpWorkflowIds = null;
			String defaultTpWorkflowId = null;
			try{
				defaultTpWorkflowId = getWorkflowDefaultValue(workflowService,integrationService,projectArea,IWorkflowService.WorkflowType.TESTPLAN);
				allowedTpWorkflowIds = getWorkflowAllowedValue(workflowService,integrationService,projectArea,IWorkflowService.WorkflowType.TESTPLAN,resourceShapeResource);
			}catch(Exception e){
				getLog().warn(Messages.getClientString("LifecycleManagerWorkflowIdNotFound",
						new Object[] {IWorkflowService.WorkflowType.TESTPLAN.name(),projectArea.getItemId().getUuidValue()}),e);
			}
			createResourceShapeProperty(true, resourceShapeResource,
					"rqm_process:testplanWorkflowState",
					"http://open-services.net/ns/core#Zero-or-one", true,
					"http://open-services.net/ns/core#Resource",
					"http://open-services.net/ns/core#Reference",
					"http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/WorkflowState", false,
					"http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/WorkflowState",
					defaultTpWorkflowId, allowedTpWorkflowIds);

			String[] allowedTsWorkflowIds = null;
			String defaultTsWorkflowId = null;
			try{
				defaultTsWorkflowId = getWorkflowDefaultValue(workflowService,integrationService,projectArea,IWorkflowService.WorkflowType.TESTSCRIPT);
				allowedTsWorkflowIds = getWorkflowAllowedValue(workflowService,integrationService,projectArea,IWorkflowService.WorkflowType.TESTSCRIPT,resourceShapeResource);
			}catch(Exception e){
				getLog().warn(Messages.getClientString("LifecycleManagerWorkflowIdNotFound",
						new Object[] {IWorkflowService.WorkflowType.TESTSCRIPT.name(),projectArea.getItemId().getUuidValue()}),e);
			}
			createResourceShapeProperty(true, resourceShapeResource,
					"rqm_process:testscriptWorkflowState",
					"http://open-services.net/ns/core#Zero-or-one", true,
					"http://open-services.net/ns/core#Resource",
					"http://open-services.net/ns/core#Reference",
					"http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/WorkflowState", false,
					"http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/WorkflowState",
					defaultTsWorkflowId, allowedTsWorkflowIds);

			createResourceShapeProperty(true, resourceShapeResource,
					"rqm_qm:testedBy",
					"http://open-services.net/ns/core#Zero-or-many", true,
					"http://open-services.net/ns/core#AnyResource",
					"http://open-services.net/ns/core#Either",
					"http://xmlns.com/foaf/0.1/Person", false,
					"http://xmlns.com/foaf/0.1/Person");
			createResourceShapeProperty(true, resourceShapeResource,
					"oslc_qm:runsOnTestEnvironment",
					"http://open-services.net/ns/core#Zero-or-one", true,
					"http://open-services.net/ns/core#Resource",
					"http://open-services.net/ns/core#Reference",
					"http://galbenia.net/ns/qm/rqm#TestEnvironment", false,
					createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(),
							TEST_ENVIRONMENT_ITEM_TYPE));
			
			createResourceShapeProperty(true, resourceShapeResource,
					"process:projectArea",
					"http://open-services.net/ns/core#Zero-or-one", true,
					"http://open-services.net/ns/core#Resource",
					"http://open-services.net/ns/core#Reference",
					"http://galbenia.net/ns/process#ProjectArea", false,
					"http://galbenia.net/ns/process/shapes/ProjectArea");
			
			// The component property is only published when configuration management is on for the
			// project area. In that case every test result must name exactly one component.
			if (isFgcEnabled){
				createResourceShapeProperty(true, resourceShapeResource,
					"oslc_config:component",
					"http://open-services.net/ns/core#Exactly-one", 								/* fgc */
					true,
					"http://open-services.net/ns/core#Resource",
					"http://open-services.net/ns/core#Reference",
					"http://open-services.net/ns/config#Component",
					false,
					createComponentResourceShapeUri() );						/* fgc */
			}
			
			// These references point at shapes created per item type in the same project area. The
			// link targets therefore resolve within the project being described.
			createResourceShapeProperty(
					true,
					resourceShapeResource,
					"rqm_qm:usesTestData",	
					"http://open-services.net/ns/core#Zero-or-one", 
					true,
					"http://open-services.net/ns/core#Resource", 
					"http://open-services.net/ns/core#Reference", 
					"http://galbenia.net/ns/qm/rqm#TestData", false,
					createResourceShapeUri( resourceShapeUri.getProjectAreaHandle(), IDatapool.ITEM_TYPE ) );
			createResourceShapeProperty(true, resourceShapeResource,
					"rqm_qm:isLocked", "http://open-services.net/ns/core#Zero-or-one",
					true, "http://www.w3.org/2001/XMLSchema#boolean");

            // The test phase, rich text sections, e-signatures and variables are inline resources.
            // Their shapes are local to this shape URI, not separate item shapes.
            createResourceShapeProperty(
                    true,
                    resourceShapeResource,
                    "rqm_qm:testSchedule",
                    "http://open-services.net/ns/core#Zero-or-one", 
                    true,
                    "http://open-services.net/ns/core#AnyResource", 
                    "http://open-services.net/ns/core#Inline", 
                    "http://galbenia.net/ns/qm/rqm#TestPhase", false,
                    createLocalResourceShapeUri(oslcService,
                            resourceShapeUri, "TestPhase"));

			createResourceShapeProperty(
					true,
					resourceShapeResource,
					"rqm_qm:includedInTestSuiteResult",
					"http://open-services.net/ns/core#Zero-or-one",
					true,
					"http://open-services.net/ns/core#Resource", 
					"http://open-services.net/ns/core#Reference", 
					"http://galbenia.net/ns/qm/rqm#TestSuiteResult", false,
					createResourceShapeUri( resourceShapeUri.getProjectAreaHandle(), IExecutionResultGroup.ITEM_TYPE ) );

			createResourceShapeProperty(true, resourceShapeResource,
					"acc:accessContext",
					"http://open-services.net/ns/core#Zero-or-one", true,
					"http://open-services.net/ns/core#Resource",
					"http://open-services.net/ns/core#Reference",
					null, true);
			
			createResourceShapeProperty(true, resourceShapeResource,
					"rqm_qm:pausedTime", "http://open-services.net/ns/core#Zero-or-one",
					true, "http://www.w3.org/2001/XMLSchema#integer");
						
			createResourceShapeProperty(true, resourceShapeResource,
					"rqm_qm:totalRunTime", "http://open-services.net/ns/core#Zero-or-one",
					true, "http://www.w3.org/2001/XMLSchema#integer");

			createResourceShapeProperty(true, resourceShapeResource,
					"rqm_qm:actualRunTime", "http://open-services.net/ns/core#Zero-or-one",
					true, "http://www.w3.org/2001/XMLSchema#integer");
			
			createResourceShapeForScriptStepCounters(resourceShapeUri,
					resourceShapeResource);

			// The step result update status defaults to the no-modification literal, resolved to
			// its URL form. This keeps the default in the same form as the allowed values it is
			// checked against.
			String stepResultUpdateStatusDefaultValue = null;
			stepResultUpdateStatusDefaultValue = resolveStepResultUpdateStatusUrl(StepResultUpdateStatus.NOMODIFICATION_LITERAL);
			
			String[] allowedStepResultUpdateStatus = null;
			// The helper both adds the status values to the shape and returns their identifiers.
			// Those identifiers are then reused as the allowed values list for the property.
			allowedStepResultUpdateStatus = createStepResultUpdateStatusProperty(resourceShapeResource, true);
			
			createResourceShapeProperty(true, resourceShapeResource,
					"rqm_qm:stepResultsUpdateStatus",
					"http://open-services.net/ns/core#Zero-or-one", 
					true,
					"http://open-services.net/ns/core#Resource", 
					null, 
					null, false, null,
					stepResultUpdateStatusDefaultValue,
					allowedStepResultUpdateStatus); 

			createResourceShapeProperty(true, resourceShapeResource,
					"rqm_qm:totalPoints", "http://open-services.net/ns/core#Zero-or-one",
					true, "http://www.w3.org/2001/XMLSchema#integer");

			createResourceShapeProperty(
					true,
					resourceShapeResource,
					"rqm_qm:richTextSection",
					"http://open-services.net/ns/core#Zero-or-many",
					true,
					"http://open-services.net/ns/core#AnyResource",
					"http://open-services.net/ns/core#Inline",
					"http://galbenia.net/ns/qm/rqm#RichTextSection", false,
					createLocalResourceShapeUri(oslcService, resourceShapeUri,
							"RichTextSection"));

			// Rich text sections are inline, so their nested shape has to be written into this
			// same model. A client reading the local shape URI can then find it in the same
			// response.
			createRichTextSectionResourceShape(model, oslcService,
					resourceShapeUri, true);

			// Custom execution properties are the one repeated read-only property here marked
			// false in the fourth argument, unlike the other read-only properties.
			createResourceShapeProperty(true, resourceShapeResource,
					"rqm_qm:executionCustomProperty",
					"http://open-services.net/ns/core#Zero-or-many", false,
					"http://www.w3.org/2001/XMLSchema#string");
			createResourceShapeProperty(true, resourceShapeResource,
					"rqm_qm:copiedFrom", "http://open-services.net/ns/core#Zero-or-one",
					true, "http://open-services.net/ns/core#Resource",
					"http://open-services.net/ns/core#Reference",
					"http://open-services.net/ns/qm#TestResult", false,
					createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(),
							IExecutionResult.ITEM_TYPE));

			createResourceShapeProperty(true, resourceShapeResource,
					"rqm_qm:copiedRoot", "http://open-services.net/ns/core#Zero-or-one",
					true,
					"http://open-services.net/ns/core#Resource",
					"http://open-services.net/ns/core#Reference",
					"http://open-services.net/ns/qm#TestResult", false,
					createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(),
							IExecutionResult.ITEM_TYPE));
		}

		// Everything from here on is emitted whether or not read-only properties were asked for.
		// These are the fields a client can write, with the title required as exactly one value.
		createResourceShapeProperty(
				true,
				resourceShapeResource,
				"dcterms:title",
				"http://open-services.net/ns/core#Exactly-one",
				false,
				"http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral" );
		
	    String[] allowedValues;
	    // A single map feeds both the status string list and the verdict resources. This keeps the
	    // two properties in step with the result states configured for the project area.
	    Map<String, String> allowedStatusValues = getStatusAllowedValues(resultStateService, projectArea);
	    allowedValues = getStatusAllowedValuesArray(allowedStatusValues);
		createResourceShapeProperty(
				true,
				resourceShapeResource,
				"oslc_qm:status",
				"http://open-services.net/ns/core#Zero-or-one",
				false,
				"http://www.w3.org/2001/XMLSchema#string", null, null, false, null, null, allowedValues );
		
		createAllowedVerdictsResourceShapeProperty(true, resourceShapeResource,
				"rqm_qm:verdict", "http://open-services.net/ns/core#Zero-or-one",
				false, "http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Reference",
				"http://galbenia.net/ns/qm/rqm#Verdict", false,
				"http://galbenia.net/ns/qm/rqm#Verdict", null, allowedStatusValues);
		
		createCategoryShapeProperty(resourceShapeResource,
				resourceShapeUri, IExecutionResult.ITEM_TYPE,
				categoryTypeRestService, categoryRestService, integrationService,itemService,oslcService,processService);

		// The change request links are left out when product line engineering is enabled. The link
		// to affectedByChangeRequest also names its inverse predicate on the change request side.
		if (!isPleEnabledOnProjArea) {
			// create the inverse triple : cm:ChangeRequest -> qm:TestResult
			createResourceShapeProperty(
					true,
					resourceShapeResource,
					"oslc_qm:affectedByChangeRequest",
					"http://open-services.net/ns/core#Zero-or-many",
					false,
					"http://open-services.net/ns/core#Resource",
					"http://open-services.net/ns/core#Reference",
					"http://open-services.net/ns/cm#ChangeRequest", false,
					"http://open-services.net/ns/cm#ChangeRequest", null, null, null,
					null, null, "http://open-services.net/ns/cm#affectsTestResult");

			createResourceShapeProperty(
					true,
					resourceShapeResource,
					"oslc_qm:relatedChangeRequest",
					"http://open-services.net/ns/core#Zero-or-many",
					false,
					"http://open-services.net/ns/core#Resource",
					"http://open-services.net/ns/core#Reference",
					"http://open-services.net/ns/cm#ChangeRequest", false,
					"http://open-services.net/ns/cm#ChangeRequest");
		}

		createResourceShapeProperty(
				true,
				resourceShapeResource,
				"oslc_qm:executesTestScript",
				"http://open-services.net/ns/core#Zero-or-one",
				false,
				"http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Either",
				"http://open-services.net/ns/qm#TestScript", false,
				createResourceShapeUri( resourceShapeUri.getProjectAreaHandle(),
						IVersionedExecutionScript.ITEM_TYPE ) );
		
		createResourceShapeProperty(
                true,
                resourceShapeResource,
				"oslc_qm:producedByTestExecutionRecord",
				"http://open-services.net/ns/core#Zero-or-one",
                false,
                "http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Either",
                "http://open-services.net/ns/qm#TestExecutionRecord", false, 
                createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(), ITestcaseExecutionRecord.ITEM_TYPE));

		// Every test result must report on exactly one test case. The test plan link, by contrast,
		// is optional and read-only.
		createResourceShapeProperty(
				true, 
				resourceShapeResource,
				"oslc_qm:reportsOnTestCase",
				"http://open-services.net/ns/core#Exactly-one", 
				false,
				"http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Either", 
				"http://open-services.net/ns/qm#TestCase", false, 
				createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(),
						IVersionedTestCase.ITEM_TYPE));
		
		createResourceShapeProperty(
				true,
				resourceShapeResource,
				"rqm_qm:executedOnBuild",
				"http://open-services.net/ns/core#Zero-or-one",
				false,
				"http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Either",
				"http://galbenia.net/ns/qm/rqm#BuildRecord", false, 
				createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(), IBuildRecord.ITEM_TYPE));
		
		createResourceShapeProperty(
				true,
				resourceShapeResource,
				"rqm_qm:executedOnDeployment",
				"http://open-services.net/ns/core#Zero-or-many",
				false,
				"http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Either",
				"http://open-services.net/ns/auto#AutomationResult", false, 
				"http://open-services.net/ns/auto#AutomationResult");
		
		createResourceShapeProperty(
				true,
				resourceShapeResource,
				"dcterms:contributor",
				"http://open-services.net/ns/core#Zero-or-many",
				false,
				"http://open-services.net/ns/core#AnyResource",
				"http://open-services.net/ns/core#Either",
				"http://xmlns.com/foaf/0.1/Person", false,
				"http://xmlns.com/foaf/0.1/Person" );

		// The test result's own workflow state uses the same tolerant lookup as the read-only
		// workflow blocks. A failure only leaves the default and allowed values null.
		String[] allowedTrWorkflowIds = null;
		String defaultTrWorkflowId = null;
		try{
			defaultTrWorkflowId = getWorkflowDefaultValue(workflowService,integrationService,projectArea,IWorkflowService.WorkflowType.TESTCASERESULT);
			allowedTrWorkflowIds = getWorkflowAllowedValue(workflowService,integrationService,projectArea,IWorkflowService.WorkflowType.TESTCASERESULT,resourceShapeResource);
		}catch(Exception e){
			getLog().warn(Messages.getClientString("LifecycleManagerWorkflowIdNotFound",
					new Object[] {IWorkflowService.WorkflowType.TESTCASERESULT.name(),projectArea.getItemId().getUuidValue()}),e);
		}
		createResourceShapeProperty(
				true,
				resourceShapeResource,
				"rqm_process:hasWorkflowState",
				"http://open-services.net/ns/core#Zero-or-one",
				false,
				"http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Reference",
				"http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/WorkflowState", false,
				"http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/WorkflowState",
				defaultTrWorkflowId, allowedTrWorkflowIds);

		createResourceShapeProperty(
				true, 
				resourceShapeResource,
				"rqm_qm:startTime", 
				"http://open-services.net/ns/core#Zero-or-one", 
				false,
				"http://www.w3.org/2001/XMLSchema#dateTime");

		createResourceShapeProperty(
				true, 
				resourceShapeResource,
				"rqm_qm:endTime", 
				"http://open-services.net/ns/core#Zero-or-one", 
				false,
				"http://www.w3.org/2001/XMLSchema#dateTime");
		
		createResourceShapeProperty(
				true, 
				resourceShapeResource,
				"rqm_qm:numberOfIterations", 
				"http://open-services.net/ns/core#Zero-or-one", 
				false,
				"http://www.w3.org/2001/XMLSchema#integer");
		
		createResourceShapeProperty(
				true, 
				resourceShapeResource,
				"rqm_qm:log", 
				"http://open-services.net/ns/core#Zero-or-one", 
				false,
				"http://www.w3.org/2001/XMLSchema#string");
	
		createResourceShapeProperty(
				true, 
				resourceShapeResource,
				"rqm_qm:pointsAttempted", 
				"http://open-services.net/ns/core#Zero-or-one", 
				false,
				"http://www.w3.org/2001/XMLSchema#integer");
		
		createResourceShapeProperty(
				true, 
				resourceShapeResource,
				"rqm_qm:pointsBlocked", 
				"http://open-services.net/ns/core#Zero-or-one", 
				false,
				"http://www.w3.org/2001/XMLSchema#integer");
		
		createResourceShapeProperty(
				true, 
				resourceShapeResource,
				"rqm_qm:pointsFailed", 
				"http://open-services.net/ns/core#Zero-or-one", 
				false,
				"http://www.w3.org/2001/XMLSchema#integer");
		
		createResourceShapeProperty(
				true, 
				resourceShapeResource,
				"rqm_qm:pointsInconclusive", 
				"http://open-services.net/ns/core#Zero-or-one", 
				false,
				"http://www.w3.org/2001/XMLSchema#integer");
		
		createResourceShapeProperty(
				true, 
				resourceShapeResource,
				"rqm_qm:pointsPassed", 
				"http://open-services.net/ns/core#Zero-or-one", 
				false,
				"http://www.w3.org/2001/XMLSchema#integer");
		
		createResourceShapeProperty(
				true, 
				resourceShapeResource,
				"rqm_qm:pointsDeferred", 
				"http://open-services.net/ns/core#Zero-or-one", 
				false,
				"http://www.w3.org/2001/XMLSchema#integer");
		
		createResourceShapeProperty(
				true, 
				resourceShapeResource,
				"rqm_qm:pointsSkipped", 
				"http://open-services.net/ns/core#Zero-or-one", 
				false,
				"http://www.w3.org/2001/XMLSchema#integer");
		
		createResourceShapeProperty(
				true, 
				resourceShapeResource,
				"rqm_qm:pointsPermFailed", 
				"http://open-services.net/ns/core#Zero-or-one", 
				false,
				"http://www.w3.org/2001/XMLSchema#integer");

		createResourceShapeProperty(
				true, 
				resourceShapeResource,
				"rqm_qm:weight", 
				"http://open-services.net/ns/core#Zero-or-one", 
				false,
				"http://www.w3.org/2001/XMLSchema#integer");
		
		createResourceShapeProperty(
			   true,
				resourceShapeResource,
				"process:teamArea",
				"http://open-services.net/ns/core#Zero-or-one",
				false,
				"http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Reference",
				"http://galbenia.net/ns/process#TeamArea", false, "http://galbenia.net/ns/process/shapes/TeamArea");

		createResourceShapeProperty(
				true, 
				resourceShapeResource,
				"rqm_qm:channel", 
				"http://open-services.net/ns/core#Zero-or-many", 
				false,
				"http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Reference",
				null, true);

		// Custom attributes are looked up from their own service at this point, so the attributes
		// defined for the project area show up as extra properties in the shape.
		createCustomAttributesResourceShapeProperties(
                true, resourceShapeUri, resourceShapeResource,
                (ICustomAttributeRestService) getService(ICustomAttributeRestService.class));

		createResourceShapeProperty(true, resourceShapeResource,
				"rqm_qm:eSignature", "http://open-services.net/ns/core#Zero-or-many", true,
				"http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Inline",
				"http://galbenia.net/ns/qm/rqm#E-Signature", false,
				createLocalResourceShapeUri(oslcService, resourceShapeUri,
						"E-Signature"));

		createResourceShapeProperty(true, resourceShapeResource,
				"rqm_qm:variable", "http://open-services.net/ns/core#Zero-or-many", false,
				"http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Inline",
				"http://galbenia.net/ns/qm/rqm#Variable", false,
				createLocalResourceShapeUri(oslcService, resourceShapeUri,
						"Variable"));

		createResourceShapeProperty(true, resourceShapeResource,
				"rqm_qm:containsStepResult", "http://open-services.net/ns/core#Zero-or-many",
				false, "http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Reference",
				"http://galbenia.net/ns/qm/rqm#TestScriptStepResult", false,
				createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(),
						IExecutionElementResult.ITEM_TYPE));

		createResourceShapeProperty(true, resourceShapeResource,
				"rqm_qm:attachment", "http://open-services.net/ns/core#Zero-or-many", false,
				"http://open-services.net/ns/core#AnyResource",  "http://open-services.net/ns/core#Reference");

        // The formal review shape is passed needReadOnlyProperties, so it applies the same
        // read-only and writable split as the rest of this method.
        createFormalReviewResourceShape(model, resourceShapeResource, oslcService, resourceShapeUri, needReadOnlyProperties);

    createExecutedOnMachineShapeProperty(true, model, resourceShapeResource, oslcService,
                resourceShapeUri);

		// The elapsed time since entry is only logged when OSLC performance logging is on. For
		// example, a start at 1000 ms and an end at 1250 ms is logged as 250.
		if (PerfLog.isOslcEnabled()) {
			PerfLog.log_oslc(getResourceType(), "TestResultLifecycleManager.getResourceShape", System.currentTimeMillis() - ms);
		}
		return model;
	}

}
