package com.ibm.rqm.oslc.suite;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rqm.buildintegration.common.IBuildRecord;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultGroup;
import com.ibm.rqm.execution.common.ITestSuiteExecutionRecord;
import com.ibm.rqm.execution.common.service.IExecutionResultStateService;
import com.ibm.rqm.integration.service.IIntegrationService;
import com.ibm.rqm.integration.service.PerfLog;
import com.ibm.rqm.oslc.Messages;
import com.ibm.rqm.oslc.common.IOslcQmService;
import com.ibm.rqm.oslc.common.IOslcService;
import com.ibm.rqm.oslc.common.IOslcServiceUri;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.IVersionedTestSuite;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.service.rest.ICategoryRestService;
import com.ibm.rqm.planning.common.service.rest.ICategoryTypeRestService;
import com.ibm.rqm.planning.common.service.rest.ICustomAttributeRestService;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.util.Map;

public class TestSuiteResultLifecycleManager extends TestResultAbstractLifecycleManager {

	/*-------------------------------------------------
	 * Resource shape handling
	 -------------------------------------------------*/

	protected Model getResourceShape(IOslcServiceUri resourceShapeUri, boolean includeReadOnlyProperties) {
		String methodName = "TestSuiteResultLifecycleManager.getResourceShape"; //$NON-NLS-1$
		// Start time for the performance log entry written just before returning.
		long currentTime = System.currentTimeMillis();

		// All properties below hang off this resource, and the returned model is the one it
		// belongs to.
		Resource resourceShapeResource = createResourceShapeResource(resourceShapeUri, true);
		Model model = resourceShapeResource.getModel();
		IWorkflowService workflowService = (IWorkflowService) getService(IWorkflowService.class);
		ICategoryTypeRestService prvCatgRestSvc = (ICategoryTypeRestService) getService(ICategoryTypeRestService.class);
		ICategoryRestService prvCatRestSvc = (ICategoryRestService) getService(ICategoryRestService.class);
		IIntegrationService prvInteRestSvc = (IIntegrationService) getService(IIntegrationService.class);
		IRepositoryItemService prvrepositoryItemRestSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IExecutionResultStateService execResultStateService = (IExecutionResultStateService) getService(IExecutionResultStateService.class);
		IOslcService prvOslcrestSvc = (IOslcService) getService(IOslcQmService.class);
		IProcessServerService procServerSvc = (IProcessServerService) getService(IProcessServerService.class);
		// One project area handle serves as the scope for the workflow, status and category
		// lookups; it is taken from the request URI, so every lookup follows the project area
		// named in the request.
		IProjectAreaHandle prjAreaHandle=resourceShapeUri.getProjectAreaHandle();
		
		// The component property is only meaningful when configuration management is enabled in
		// the project area; without it the shape has no oslc_config:component at all, rather than
		// an optional one.
		boolean isFgcEnabled = isPLEEnabledInProjectArea(resourceShapeUri.getProjectAreaHandle());
		
		// Everything inside this block is read-only and server-maintained; it is emitted only when
		// the caller asks for read-only properties, so a shape used for creating or updating
		// results omits it.
		if (includeReadOnlyProperties) {

			// dcterms:identifier
			createResourceShapeProperty(true, resourceShapeResource, "dcterms:identifier", //$NON-NLS-1$
		        "http://open-services.net/ns/core#Exactly-one", true, "http://www.w3.org/2001/XMLSchema#string", null, null, true);

			// dcterms:creator
			createResourceShapeProperty(true, resourceShapeResource, "dcterms:creator",
					"http://open-services.net/ns/core#Zero-or-many", true, "http://open-services.net/ns/core#AnyResource",
					"http://open-services.net/ns/core#Either", "http://xmlns.com/foaf/0.1/Person", false, "http://xmlns.com/foaf/0.1/Person"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$  //$NON-NLS-11$

			// dcterms:created
			createResourceShapeProperty(true, resourceShapeResource, "dcterms:created",
					"http://open-services.net/ns/core#Zero-or-one", true, "http://www.w3.org/2001/XMLSchema#dateTime");

			// dcterms:modified
			createResourceShapeProperty(true, resourceShapeResource, "dcterms:modified",
					"http://open-services.net/ns/core#Zero-or-one", true, "http://www.w3.org/2001/XMLSchema#dateTime");

			// dcterms:relation
			createResourceShapeProperty(true, resourceShapeResource, "dcterms:relation",
					"http://open-services.net/ns/core#Zero-or-many", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", null, true);

			// rdf:type
			createResourceShapeProperty(true, resourceShapeResource, "rdf:type",
					"http://open-services.net/ns/core#Zero-or-many", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",
					"http://galbenia.net/ns/qm/rqm#TestSuiteResult", true); //$NON-NLS-1$

			// oslc:serviceProvider
			createResourceShapeProperty(true, resourceShapeResource, "oslc:serviceProvider",
					"http://open-services.net/ns/core#Zero-or-many", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",
					"http://open-services.net/ns/core#ServiceProvider", true, "http://open-services.net/ns/core#ServiceProvider");

			// oslc:instanceShape
			createResourceShapeProperty(true, resourceShapeResource, "oslc:instanceShape",
					"http://open-services.net/ns/core#Zero-or-one", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",
					"http://open-services.net/ns/core#ResourceShape", true, "http://open-services.net/ns/core#ResourceShape");

			// acp:accessControl
			createResourceShapeProperty(true, resourceShapeResource, "acp:accessControl", //$NON-NLS-1$
					"http://open-services.net/ns/core#Zero-or-one", true, "http://open-services.net/ns/core#Resource",
					"http://open-services.net/ns/core#Reference", null, true);

			// rqm_qm:orderIndex
			createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:orderIndex", //$NON-NLS-1$
					"http://open-services.net/ns/core#Zero-or-one", true, "http://www.w3.org/2001/XMLSchema#integer", null, null, true);

			// oslc:shortId
			createResourceShapeProperty(true, resourceShapeResource,"oslc:shortId", //$NON-NLS-1$
					"http://open-services.net/ns/core#Exactly-one", true, "http://www.w3.org/2001/XMLSchema#integer", null, null, true);

			// rqm_qm:shortIdentifier
			createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:shortIdentifier",
					"http://open-services.net/ns/core#Exactly-one", true, "http://www.w3.org/2001/XMLSchema#string");

			// process:projectArea
			createResourceShapeProperty(true, resourceShapeResource, "process:projectArea",
					"http://open-services.net/ns/core#Zero-or-one", true,"http://open-services.net/ns/core#Resource",
					"http://open-services.net/ns/core#Reference", "http://galbenia.net/ns/process#ProjectArea", false,  //$NON-NLS-1$ //$NON-NLS-2$
					"http://galbenia.net/ns/process/shapes/ProjectArea"); //$NON-NLS-1$

			// oslc_config:component
			if (isFgcEnabled) {
						// Declared exactly-one when present because a versioned project area
						// always places a result in a single component.
						createResourceShapeProperty(true, resourceShapeResource,"oslc_config:component", //$NON-NLS-1$
								"http://open-services.net/ns/core#Exactly-one", true, "http://open-services.net/ns/core#Resource",
								"http://open-services.net/ns/core#Reference", "http://open-services.net/ns/config#Component", false, //$NON-NLS-1$ //$NON-NLS-2$
								createComponentResourceShapeUri());

			}
			// oslc_qm:runsOnTestEnvironment
			createResourceShapeProperty(true, resourceShapeResource, "oslc_qm:runsOnTestEnvironment",
					"http://open-services.net/ns/core#Zero-or-one", true, "http://open-services.net/ns/core#Resource",
					"http://open-services.net/ns/core#Reference", "http://galbenia.net/ns/qm/rqm#TestEnvironment", false,  //$NON-NLS-1$ //$NON-NLS-2$
					createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(), TEST_ENVIRONMENT_ITEM_TYPE));

            // oslc_qm:reportsOnTestPlan
			createResourceShapeProperty(true, resourceShapeResource, "oslc_qm:reportsOnTestPlan", //$NON-NLS-1$
					"http://open-services.net/ns/core#Zero-or-one", true, "http://open-services.net/ns/core#Resource",
					"http://open-services.net/ns/core#Either", "http://open-services.net/ns/qm#TestPlan", false,  //$NON-NLS-1$ //$NON-NLS-2$
					createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(), IVersionedTestPlan.ITEM_TYPE));

			// rqm_qm:reportsOnTestSuite
			createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:reportsOnTestSuite",
					"http://open-services.net/ns/core#Exactly-one", true, "http://open-services.net/ns/core#Resource",
					"http://open-services.net/ns/core#Either", "http://galbenia.net/ns/qm/rqm#TestSuite", false,  //$NON-NLS-1$ //$NON-NLS-2$
					createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(), IVersionedTestSuite.ITEM_TYPE));

			// rqm_qm:testSchedule
			createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:testSchedule",
					"http://open-services.net/ns/core#Zero-or-one", true, "http://open-services.net/ns/core#AnyResource",
					"http://open-services.net/ns/core#Inline", "http://galbenia.net/ns/qm/rqm#TestPhase", false, //$NON-NLS-1$
					 createLocalResourceShapeUri(prvOslcrestSvc, resourceShapeUri, "TestPhase")); //$NON-NLS-1$

			// rqm_process:hasWorkflowState
			String defaultWorkflowStateId = null;
			String[] allowedWorkflowStateId = null;
			// A workflow lookup failure is logged as a warning and does not stop shape building:
			// the hasWorkflowState property is still created, with a null default and null allowed
			// values, so clients still see the property but without workflow constraints.
			try {
				defaultWorkflowStateId = getWorkflowDefaultValue(workflowService, prvInteRestSvc, prjAreaHandle, IWorkflowService.WorkflowType.TESTSUITERESULT);					
				// The allowed values are looked up with the shape resource passed in, so this call
				// may add statements to the model; keep it after the resource is created and
				// before the property that uses its result.
				allowedWorkflowStateId = getWorkflowAllowedValue(workflowService, prvInteRestSvc, prjAreaHandle, IWorkflowService.WorkflowType.TESTSUITERESULT,resourceShapeResource);
			} catch (Exception e) {				
					// The project area UUID in the message identifies which project area had no
					// resolvable workflow; prjAreaHandle is dereferenced here, so a null handle
					// fails inside the catch block rather than being logged.
					getLog().warn(
							Messages.getClientString("LifecycleManagerWorkflowIdNotFound", //$NON-NLS-1$
							new Object[] {IWorkflowService.WorkflowType.TESTSUITERESULT.name(),prjAreaHandle.getItemId().getUuidValue()}), e);				
			}
			createResourceShapeProperty(true, resourceShapeResource, "rqm_process:hasWorkflowState",
					"http://open-services.net/ns/core#Zero-or-one", true, "http://open-services.net/ns/core#Resource",
					"http://open-services.net/ns/core#Reference", "http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/WorkflowState", false, //$NON-NLS-1$
					"http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/WorkflowState", //$NON-NLS-1$
					defaultWorkflowStateId, allowedWorkflowStateId);

			// rqm_qm:isCurrent
			createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:isCurrent", //$NON-NLS-1$
					"http://open-services.net/ns/core#Zero-or-one", true, "http://www.w3.org/2001/XMLSchema#boolean", null, null,false);

			// rqm_qm:isCurrentForBuild
			createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:isCurrentForBuild", //$NON-NLS-1$
					"http://open-services.net/ns/core#Zero-or-one", true, "http://www.w3.org/2001/XMLSchema#boolean",
					 null, null, true);

			// rqm_qm:isRollup
			createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:isRollup", //$NON-NLS-1$
					"http://open-services.net/ns/core#Zero-or-one", true, "http://www.w3.org/2001/XMLSchema#boolean", null, null, false);

			// rqm_qm:isLocked
			createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:isLocked",
					"http://open-services.net/ns/core#Zero-or-one", true, "http://www.w3.org/2001/XMLSchema#boolean");

			// rqm_qm:eSignature
			createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:eSignature", //$NON-NLS-1$
					"http://open-services.net/ns/core#Zero-or-many", true, "http://open-services.net/ns/core#AnyResource",
					"http://open-services.net/ns/core#Inline", "http://galbenia.net/ns/qm/rqm#E-Signature", false, //$NON-NLS-1$
					createLocalResourceShapeUri(prvOslcrestSvc, resourceShapeUri, "E-Signature")); //$NON-NLS-1$

    			// rqm_qm:numberOfBlockedTestCases
    			createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:numberOfBlockedTestCases", //$NON-NLS-1$
    					"http://open-services.net/ns/core#Zero-or-one", true, "http://www.w3.org/2001/XMLSchema#integer");

    			// rqm_qm:numberOfDeferredTestCases
    			createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:numberOfDeferredTestCases", //$NON-NLS-1$
    					"http://open-services.net/ns/core#Zero-or-one", true, "http://www.w3.org/2001/XMLSchema#integer");

    			// rqm_qm:numberOfErrorTestCases
    			createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:numberOfErrorTestCases", //$NON-NLS-1$
    					"http://open-services.net/ns/core#Zero-or-one", true, "http://www.w3.org/2001/XMLSchema#integer");

    			// rqm_qm:numberOfFailedTestCases
    			createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:numberOfFailedTestCases", //$NON-NLS-1$
    					"http://open-services.net/ns/core#Zero-or-one", true, "http://www.w3.org/2001/XMLSchema#integer");

    			// rqm_qm:numberOfIncompleteTestCases
    			createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:numberOfIncompleteTestCases", //$NON-NLS-1$
    					"http://open-services.net/ns/core#Zero-or-one", true, "http://www.w3.org/2001/XMLSchema#integer");

    			// rqm_qm:numberOfInconclusiveTestCases
    			createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:numberOfInconclusiveTestCases", //$NON-NLS-1$
    					"http://open-services.net/ns/core#Zero-or-one", true, "http://www.w3.org/2001/XMLSchema#integer");

    			// rqm_qm:numberOfInprogressTestCases
    			createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:numberOfInprogressTestCases", //$NON-NLS-1$
    					"http://open-services.net/ns/core#Zero-or-one", true, "http://www.w3.org/2001/XMLSchema#integer");

    			// rqm_qm:numberOfNotStartedTestCases
    			createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:numberOfNotStartedTestCases", //$NON-NLS-1$
    					"http://open-services.net/ns/core#Zero-or-one", true, "http://www.w3.org/2001/XMLSchema#integer");

    			// rqm_qm:numberOfPartiallyBlockedTestCases
    			createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:numberOfPartiallyBlockedTestCases", //$NON-NLS-1$
    					"http://open-services.net/ns/core#Zero-or-one", true, "http://www.w3.org/2001/XMLSchema#integer");

    			// rqm_qm:numberOfPassedTestCases
    			createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:numberOfPassedTestCases", //$NON-NLS-1$
    					"http://open-services.net/ns/core#Zero-or-one", true, "http://www.w3.org/2001/XMLSchema#integer");

    			// rqm_qm:numberOfPausedTestCases
    			createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:numberOfPausedTestCases", //$NON-NLS-1$
    					"http://open-services.net/ns/core#Zero-or-one", true, "http://www.w3.org/2001/XMLSchema#integer");

    			// rqm_qm:numberOfPermFailedTestCases
    			createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:numberOfPermFailedTestCases", //$NON-NLS-1$
    					"http://open-services.net/ns/core#Zero-or-one", true, "http://www.w3.org/2001/XMLSchema#integer");

    			// rqm_qm:numberOfTotalTestCases
    			createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:numberOfTotalTestCases", //$NON-NLS-1$
    					"http://open-services.net/ns/core#Zero-or-one", true, "http://www.w3.org/2001/XMLSchema#integer");


    			// rqm_process:testsuiteWorkflowState
    			
    			String defaultWorkflowId = null;
    			String[] allowedWorkflowId = null;
				// Same recovery as for the result workflow: on failure the test suite workflow
				// state property is still emitted, with null default and null allowed values.
				try {
					defaultWorkflowId = getWorkflowDefaultValue(workflowService, prvInteRestSvc, prjAreaHandle, IWorkflowService.WorkflowType.TESTSUITE);					
					allowedWorkflowId = getWorkflowAllowedValue(workflowService, prvInteRestSvc, prjAreaHandle, IWorkflowService.WorkflowType.TESTSUITE,resourceShapeResource);
				} catch (Exception e) {					
						getLog().warn(
								Messages.getClientString("LifecycleManagerWorkflowIdNotFound", //$NON-NLS-1$
								new Object[] {IWorkflowService.WorkflowType.TESTSUITE.name(),prjAreaHandle.getItemId().getUuidValue()}), e);
				}
    	        createResourceShapeProperty(true, resourceShapeResource, "rqm_process:testsuiteWorkflowState",
				"http://open-services.net/ns/core#Zero-or-one", true, "http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Reference", "http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/WorkflowState", false, "http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/WorkflowState", //$NON-NLS-1$ //$NON-NLS-2$
				defaultWorkflowId, allowedWorkflowId);

    			// rqm_process:testplanWorkflowState
				
				String defaultWorkflowIdTestPlan = null;
    			String[] allowedWorkflowIdTestPlan = null;
				// Same recovery again for the test plan workflow; each of the three workflow
				// lookups is guarded on its own, so one failing type does not drop the constraints
				// found for the others.
				try {
					defaultWorkflowIdTestPlan = getWorkflowDefaultValue(workflowService, prvInteRestSvc, prjAreaHandle, IWorkflowService.WorkflowType.TESTPLAN);					
					allowedWorkflowIdTestPlan = getWorkflowAllowedValue(workflowService, prvInteRestSvc, prjAreaHandle, IWorkflowService.WorkflowType.TESTPLAN,resourceShapeResource);
				} catch (Exception e) {					
						getLog().warn(
								Messages.getClientString("LifecycleManagerWorkflowIdNotFound", //$NON-NLS-1$
								new Object[] {IWorkflowService.WorkflowType.TESTPLAN.name(),prjAreaHandle.getItemId().getUuidValue()}), e);
				}
    	        createResourceShapeProperty(true, resourceShapeResource, "rqm_process:testplanWorkflowState",
				"http://open-services.net/ns/core#Zero-or-one", true, "http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Reference", "http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/WorkflowState", false, "http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/WorkflowState", //$NON-NLS-1$ //$NON-NLS-2$
				defaultWorkflowIdTestPlan, allowedWorkflowIdTestPlan);
    			// acc:accessContext
    			createResourceShapeProperty(true, resourceShapeResource, "acc:accessContext",
    					"http://open-services.net/ns/core#Zero-or-one", true, "http://open-services.net/ns/core#Resource",
    					"http://open-services.net/ns/core#Reference", null, true);

    			// rqm_qm:pausedTime
    			createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:pausedTime", //$NON-NLS-1$
    					"http://open-services.net/ns/core#Zero-or-one", true, "http://www.w3.org/2001/XMLSchema#integer");
    			
    			// rqm_qm:totalRunTime
    			createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:totalRunTime", //$NON-NLS-1$
    					"http://open-services.net/ns/core#Zero-or-one", true, "http://www.w3.org/2001/XMLSchema#integer");
    			 
    			// rqm_qm:actualRunTime
    			 createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:actualRunTime", //$NON-NLS-1$
    					 "http://open-services.net/ns/core#Zero-or-one", true, "http://www.w3.org/2001/XMLSchema#integer");

    			 // Create resource shape for script steps counters
				createResourceShapeForScriptStepCounters(resourceShapeUri, resourceShapeResource);
				
   			 	// rqm_qm:totalPoints
				 createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:totalPoints", //$NON-NLS-1$ 
						 "http://open-services.net/ns/core#Zero-or-one", true, "http://www.w3.org/2001/XMLSchema#integer");  

		}

		// dcterms:title

		createResourceShapeProperty(true, resourceShapeResource, "dcterms:title", "http://open-services.net/ns/core#Exactly-one", false,  "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral"); //$NON-NLS-1$ //$NON-NLS-2$

		//dcterms:contributor
		createResourceShapeProperty(true, resourceShapeResource, "dcterms:contributor",
				"http://open-services.net/ns/core#Zero-or-many", false, "http://open-services.net/ns/core#AnyResource",
				"http://open-services.net/ns/core#Either", "http://xmlns.com/foaf/0.1/Person", false, "http://xmlns.com/foaf/0.1/Person"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$

		// oslc_qm:status

		Map<String,String> allowedStatusValues=getStatusAllowedValues(execResultStateService,prjAreaHandle);
		// The same status map feeds both oslc_qm:status, as a plain string list, and
		// rqm_qm:verdict below, so the two properties always offer the same set of states for this
		// project area.
		String[] allowedStatus=getStatusAllowedValuesArray(allowedStatusValues);
		createResourceShapeProperty(true, resourceShapeResource, "oslc_qm:status",
				 "http://open-services.net/ns/core#Zero-or-one", false, "http://www.w3.org/2001/XMLSchema#string", null, null, false, null, null, allowedStatus);

		//rqm_qm:verdict
		createAllowedVerdictsResourceShapeProperty(true, resourceShapeResource, "rqm_qm:verdict",
				"http://open-services.net/ns/core#Zero-or-one", false, "http://open-services.net/ns/core#Resource", null,
				"http://galbenia.net/ns/qm/rqm#Verdict", false, "http://galbenia.net/ns/qm/rqm#Verdict", null, allowedStatusValues); //$NON-NLS-1$
		
		// category shape property
		createCategoryShapeProperty(resourceShapeResource, resourceShapeUri,
				IExecutionResultGroup.ITEM_TYPE, prvCatgRestSvc, prvCatRestSvc, prvInteRestSvc, prvrepositoryItemRestSvc, prvOslcrestSvc, procServerSvc );

		// process:teamArea
		createResourceShapeProperty(true, resourceShapeResource, "process:teamArea",
				"http://open-services.net/ns/core#Zero-or-one", false,"http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Reference", "http://galbenia.net/ns/process#TeamArea", false, "http://galbenia.net/ns/process/shapes/TeamArea"); //$NON-NLS-1$ //$NON-NLS-2$		
				
		// rqm_qm:weight
		createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:weight", //$NON-NLS-1$
				"http://open-services.net/ns/core#Exactly-one", false, "http://www.w3.org/2001/XMLSchema#integer", null, null, false);

		// rqm_qm:producedByTestSuiteExecutionRecord
		createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:producedByTestSuiteExecutionRecord",
				"http://open-services.net/ns/core#Exactly-one", false, "http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Either", "http://galbenia.net/ns/qm/rqm#TestSuiteExecutionRecord", false,  //$NON-NLS-1$ //$NON-NLS-2$
				createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(), ITestSuiteExecutionRecord.ITEM_TYPE));
		
		
		// Custom attributes are read from the project area configuration at request time, so the
		// number of properties in the shape varies per project area.
		createCustomAttributesResourceShapeProperties(true, resourceShapeUri, resourceShapeResource, (ICustomAttributeRestService) getService(ICustomAttributeRestService.class));
		
		// rqm_qm:executedOnBuild
		createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:executedOnBuild",
				"http://open-services.net/ns/core#Zero-or-one", false, "http://open-services.net/ns/core#AnyResource",
				"http://open-services.net/ns/core#Reference", "http://galbenia.net/ns/qm/rqm#BuildRecord", false,  //$NON-NLS-1$ //$NON-NLS-2$
				createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(), IBuildRecord.ITEM_TYPE));

		
		// rqm_qm:channel
		createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:channel", //$NON-NLS-1$
		        	"http://open-services.net/ns/core#Zero-or-many", false, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", null, true);

		// rqm_qm:hasTestResult
		createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:hasTestResult", //$NON-NLS-1$
		        "http://open-services.net/ns/core#Zero-or-many", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Either", "http://open-services.net/ns/qm#TestResult", false,  //$NON-NLS-1$ //$NON-NLS-2$
				createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(), IExecutionResult.ITEM_TYPE));

		// rqm_qm:isHaltOnFailure
		createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:isHaltOnFailure", //$NON-NLS-1$
				"http://open-services.net/ns/core#Zero-or-one", false, "http://www.w3.org/2001/XMLSchema#boolean");

		// rqm_qm:hasPassedVariable
		createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:hasPassedVariable", //$NON-NLS-1$
				"http://open-services.net/ns/core#Zero-or-one", false, "http://www.w3.org/2001/XMLSchema#boolean");

		// rqm_qm:pointsAttempted
		createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:pointsAttempted", //$NON-NLS-1$
				"http://open-services.net/ns/core#Zero-or-one", false, "http://www.w3.org/2001/XMLSchema#integer");

		// rqm_qm:pointsBlocked
		createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:pointsBlocked", //$NON-NLS-1$
				"http://open-services.net/ns/core#Zero-or-one", false, "http://www.w3.org/2001/XMLSchema#integer");

		// rqm_qm:pointsFailed
		createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:pointsFailed", //$NON-NLS-1$
				"http://open-services.net/ns/core#Zero-or-one", false, "http://www.w3.org/2001/XMLSchema#integer");

		// rqm_qm:pointsInconclusive
		createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:pointsInconclusive", //$NON-NLS-1$
				"http://open-services.net/ns/core#Zero-or-one", false, "http://www.w3.org/2001/XMLSchema#integer");

		// rqm_qm:pointsPassed
		createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:pointsPassed", //$NON-NLS-1$
				"http://open-services.net/ns/core#Zero-or-one", false, "http://www.w3.org/2001/XMLSchema#integer");
		
		// rqm_qm:pointsDeferred
		createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:pointsDeferred", //$NON-NLS-1$
				"http://open-services.net/ns/core#Zero-or-one", false, "http://www.w3.org/2001/XMLSchema#integer");

		// rqm_qm:pointsSkipped
		createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:pointsSkipped", //$NON-NLS-1$
				"http://open-services.net/ns/core#Zero-or-one", false, "http://www.w3.org/2001/XMLSchema#integer");

		// rqm_qm:pointsPermFailed
		createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:pointsPermFailed", //$NON-NLS-1$
				"http://open-services.net/ns/core#Zero-or-one", false, "http://www.w3.org/2001/XMLSchema#integer");


		// rqm_qm:isSequentialExecution
		createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:isSequentialExecution", //$NON-NLS-1$
				"http://open-services.net/ns/core#Zero-or-one", false, "http://www.w3.org/2001/XMLSchema#boolean");

		// rqm_qm:variable
		createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:variable", //$NON-NLS-1$
				"http://open-services.net/ns/core#Zero-or-many", false, "http://open-services.net/ns/core#AnyResource",
				"http://open-services.net/ns/core#Inline", "http://galbenia.net/ns/qm/rqm#Variable", false, //$NON-NLS-1$
		        createLocalResourceShapeUri(prvOslcrestSvc, resourceShapeUri, "Variable")); //$NON-NLS-1$

		// rqm_qm:startTime
		createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:startTime", //$NON-NLS-1$
				"http://open-services.net/ns/core#Zero-or-one", false, "http://www.w3.org/2001/XMLSchema#dateTime");

		// rqm_qm:endTime
		createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:endTime", //$NON-NLS-1$
				"http://open-services.net/ns/core#Zero-or-one", false, "http://www.w3.org/2001/XMLSchema#dateTime");

        // rqm_qm:testExecutionSuiteElement
	    createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:testExecutionSuiteElement", //$NON-NLS-1$
		        "http://open-services.net/ns/core#Zero-or-many", false, "http://open-services.net/ns/core#AnyResource",
	            "http://open-services.net/ns/core#Inline", "http://galbenia.net/ns/qm/rqm#TestExecutionSuiteElement", false, //$NON-NLS-1$
                createLocalResourceShapeUri(prvOslcrestSvc, resourceShapeUri, "TestExecutionSuiteElement")); //$NON-NLS-1$
	    
	    // The shape properties above only point at local shape URIs for the inline element types;
	    // this call and the ones after it add those nested shapes into the same model, so the
	    // returned model carries every shape it references. Dropping one leaves a dangling shape
	    // URI in the output.
	    createTestExecutionSuiteElementResourceShape(model, prvOslcrestSvc, resourceShapeUri, includeReadOnlyProperties);

	    createFormalReviewResourceShape(model, resourceShapeResource, prvOslcrestSvc, resourceShapeUri, includeReadOnlyProperties);

        // rqm_qm:testExecutionSuiteScriptElement
        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:testExecutionSuiteScriptElement", //$NON-NLS-1$
                "http://open-services.net/ns/core#Zero-or-one", false, "http://open-services.net/ns/core#AnyResource",
                "http://open-services.net/ns/core#Inline", "http://galbenia.net/ns/qm/rqm#TestExecutionSuiteScriptElement", false, //$NON-NLS-1$
                createLocalResourceShapeUri(prvOslcrestSvc, resourceShapeUri, "TestExecutionSuiteScriptElement")); //$NON-NLS-1$

        // Builds the nested shape that the testExecutionSuiteScriptElement property above points
        // to; it honours the same read-only flag as the parent shape.
        createTestExecutionSuiteScriptElementResourceShape(model, prvOslcrestSvc, resourceShapeUri, includeReadOnlyProperties);
        
        // Adds the test cell property together with its nested shape, writing into the same model
        // as the parent shape.
        createTestCellShapeProperty(true, model, resourceShapeResource, prvOslcrestSvc, resourceShapeUri);
		
		// Elapsed time covers the whole build, including all service lookups; it is only logged
		// when OSLC performance logging is switched on.
		if (PerfLog.isOslcEnabled()) {
			PerfLog.log_oslc(getResourceType(), methodName, System.currentTimeMillis() - currentTime);
		}

		// The model owns the parent shape and all nested shapes; callers serialise it as a single
		// document.
		return model;
	}
}
