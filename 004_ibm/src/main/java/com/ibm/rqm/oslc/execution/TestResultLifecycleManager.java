/*
 * Publishes test results over OSLC. It builds their resource shape, renders a stored execution
 * result as a Jena RDF resource, and turns incoming RDF into create, update and archive calls on
 * the execution result REST service. Reads go through getConceptResource, which loads the item
 * through getTestResult and adds each property only when neither the request's property list nor
 * its select leaves that property out. create and update both walk the incoming model into one
 * ParamsPostExecResult, post it once, then reconcile change-request, build and deployment links
 * against the saved item. update works only on the difference between the incoming model and a
 * fresh read of the stored result, and it marks the post as state-only when nothing it tracks has
 * changed. getTestResult also fills a step-result cache keyed by step item id, which
 * getConceptResource clears before it loads an item.
 */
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
import com.ibm.rqm.oslc.common.IOslcLifecycleManager;
import com.ibm.rqm.oslc.common.IOslcProperty;
import com.ibm.rqm.oslc.common.IOslcPropertyList;
import com.ibm.rqm.oslc.properties.OslcProperty;
import com.ibm.rqm.oslc.properties.OslcPropertyList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import com.hp.hpl.jena.datatypes.xsd.XSDDateTime;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.rqm.common.service.IInternalOslcService;
import com.ibm.rqm.common.service.IMappingContentService;
import com.ibm.rqm.common.service.rest.IExecutionVariableRestService;
import com.ibm.rqm.common.service.rest.IExecutionVariableValueRestService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultRestService;
import com.ibm.rqm.execution.common.service.rest.ITestcaseExecutionRecordRestService;
import com.ibm.rqm.integration.common.DuplicateResourceException;
import com.ibm.rqm.integration.common.IIntegrationServiceURI;
import com.ibm.rqm.integration.service.IntegrationServiceURI;
import com.ibm.rqm.oslc.AbstractOslcLifecycleManager;
import com.ibm.rqm.oslc.common.OslcInvalidXMLException;
import com.ibm.rqm.oslc.common.OslcLifecycleOperationException;
import com.ibm.rqm.oslc.common.OslcServiceUriException;
import com.ibm.rqm.oslc.internal.util.OslcUtils;
import com.ibm.rqm.oslc.internal.util.RdfUtils;
import com.ibm.rqm.oslc.internal.util.UriUtils;
import com.ibm.rqm.oslc.internal.util.Weights;
import com.ibm.rqm.planning.common.IArtifactExecutionVariable;
import com.ibm.rqm.planning.common.model.ItemScope;
import com.ibm.rqm.planning.common.web.workflow.dto.StateInfo;
import com.ibm.rqm.process.common.service.IApprovalService;
import com.ibm.rqm.process.common.service.rest.IApprovalRestService;
import com.ibm.rqm.process.deployment.IProjectAliasService;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IServerDescriptionService;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Set;
import org.apache.commons.lang3.StringUtils;
import com.ibm.rqm.defects.common.internal.rest.dto.WorkItemReference;
import com.ibm.rqm.defects.service.internal.rest.ICmIntegrationRestService;
import com.ibm.rqm.execution.common.model.query.BaseExecutionResultQueryModel;
import com.ibm.rqm.history.common.service.IAuditEventService;
import com.ibm.rqm.oslc.common.IOslcQuerySupport;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.repository.common.UUID;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rational.test.lm.common.model.AssetConfiguration;
import com.ibm.rational.test.lm.common.model.AssetConfigurationHandle;
import com.ibm.rational.test.lm.common.model.LabResource;
import com.ibm.rational.test.lm.common.model.LabResourceHandle;
import com.ibm.rational.test.lm.common.model.LmPackage;
import com.ibm.rqm.buildintegration.common.IBuildDefinition;
import com.ibm.rqm.buildintegration.common.IBuildRecordHandle;
import com.ibm.rqm.buildintegration.common.service.IBuildDefinitionService;
import com.ibm.rqm.datapool.common.IDatapoolHandle;
import com.ibm.rqm.execution.common.IExecutionElementResultHandle;
import com.ibm.rqm.execution.common.IExecutionResultHandle;
import com.ibm.rqm.execution.common.IExecutionResultState;
import com.ibm.rqm.execution.common.IExecutionResultStateHandle;
import com.ibm.rqm.execution.common.IExecutionTaskResultHandle;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecordHandle;
import com.ibm.rqm.execution.common.model.TestcaseExecutionRecord;
import com.ibm.rqm.integration.service.Util;
import com.ibm.rqm.planning.common.IPropertyEntry;
import com.ibm.rqm.planning.common.ISection;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.IVersionedTestCaseHandle;
import com.ibm.rqm.planning.common.IVersionedTestPlanHandle;
import com.ibm.rqm.planning.common.model.VersionedExecutionScript;
import com.ibm.rqm.planning.common.model.VersionedTestCase;
import com.ibm.rqm.planning.common.model.VersionedTestPlan;
import com.ibm.rqm.planning.common.model.impl.PropertyEntryImpl;
import com.ibm.rqm.process.common.ITestPhaseHandle;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.repository.common.IContent;
import java.net.URI;
import com.ibm.rqm.common.service.util.RepositoryUtils;
import java.util.HashSet;
import com.ibm.rational.test.lm.common.model.ChannelHandle;
import com.ibm.rqm.buildintegration.common.model.BuildintegrationPackage;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultGroupRestService;
import com.ibm.rqm.execution.service.internal.rest.ExecutionBuildInfoUtil;
import com.ibm.rqm.integration.common.IURIHandler;
import com.ibm.rqm.oslc.common.ITestScriptStepResultService;
import com.ibm.rqm.planning.common.IManualExecutionScript;
import com.ibm.rqm.planning.common.ItemArchivedDeletedException;
import com.ibm.team.repository.common.ItemNotFoundException;
import java.net.URISyntaxException;

/**
 * Holds no fields of its own. Every method looks up the services it needs through getService when
 * it is called, and inherited helpers do the shape, link, category, workflow and custom attribute
 * plumbing.
 */
public class TestResultLifecycleManager extends
		TestResultAbstractLifecycleManager {

	/**
	 * Type URI that getConceptResource adds as the rdf:type of every rendered test result; it also
	 * labels the PerfLog entries and goes into the workflow error message raised by create.
	 */
	public String getResourceType() {
		return "http://open-services.net/ns/qm#TestResult";
	}

	/**
	 * Builds the resource shape for test results and returns the Jena model behind the shape
	 * resource, so every property and local shape added through resourceShapeResource or model
	 * ends up in the result. Properties inside the needReadOnlyProperties block appear only when
	 * read-only members are requested. The properties after that block, starting with the title,
	 * are declared in both cases.
	 */
	protected Model getResourceShape(IOslcServiceUri resourceShapeUri,
			boolean needReadOnlyProperties) {
	
		// Start time for the PerfLog entry written just before the model is returned.
		long ms = System.currentTimeMillis();
		Resource resourceShapeResource = createResourceShapeResource(
				resourceShapeUri, true);
	
		Model model = resourceShapeResource.getModel();
		// Each service is fetched once for this call and handed to helper methods that look up
		// workflow states, categories, result states and process data for the shape's project
		// area.
		IWorkflowService workflowService = (IWorkflowService) getService(IWorkflowService.class);
		ICategoryTypeRestService  categoryTypeRestService = (ICategoryTypeRestService) getService(ICategoryTypeRestService.class);
		ICategoryRestService categoryRestService = (ICategoryRestService) getService(ICategoryRestService.class);
	    IIntegrationService integrationService = (IIntegrationService) getService(IIntegrationService.class);
		IRepositoryItemService itemService = (IRepositoryItemService) getService(com.ibm.team.repository.service.IRepositoryItemService.class);
		IExecutionResultStateService resultStateService = (IExecutionResultStateService) getService(IExecutionResultStateService.class);
		IOslcService oslcService = (IOslcService) getService(IOslcQmService.class);
	    IProcessServerService processService = (IProcessServerService) getService(IProcessServerService.class);
	
		// When this returns true, the two change-request properties further down are left out of
		// the shape. This matches how create, update and getConceptResource treat those links.
		boolean isPleEnabledOnProjArea = isPLEEnabledInProjectArea(resourceShapeUri);
		// Project area of the shape URI; the workflow and status lookups below are scoped to it.
		IProjectAreaHandle projectArea = resourceShapeUri.getProjectAreaHandle();
	
		// Same check, made with the project area handle. When it is true, the read-only block also
		// declares oslc_config:component as an exactly-one reference.
		boolean isFgcEnabled = isPLEEnabledInProjectArea(resourceShapeUri.getProjectAreaHandle());

      		// Everything in this block describes values that callers cannot set through update,
      		// which lists most of them as read-only names. A caller that passes false gets a
      		// smaller shape holding only the properties declared after the block.
      		if (needReadOnlyProperties) {

			// The identifier is exactly-one: getConceptResource writes the concept resource URI
			// under it for every selected read.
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
			// The rdf:type entry restricts values to the test result type. getConceptResource adds
			// this type on every read, whatever the selection.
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
	
			// The test plan link is declared only with the read-only members, and its value shape
			// is built from the test plan item type. reportsOnTestCase further down is declared in
			// both cases, and update lists oslc_qm:reportsOnTestPlan as read-only.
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

			// Integer order index. This file declares it but never fills it; any value comes from
			// elsewhere.
			createResourceShapeProperty(true, resourceShapeResource,
					"rqm_qm:orderIndex",
					"http://open-services.net/ns/core#Zero-or-one", true,
					"http://www.w3.org/2001/XMLSchema#integer",
					null, null, true);

			// The integer shortId and the string shortIdentifier carry the same numeric id.
			// getConceptResource writes, for example, 17 and "17".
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

			// isCurrentForBuild and isRollup are copied from the stored result's flags on read.
			// The rollup flag also decides how getConceptResource computes pausedTime,
			// totalRunTime and actualRunTime.
			createResourceShapeProperty(true, resourceShapeResource,
					"rqm_qm:isCurrentForBuild",
					"http://open-services.net/ns/core#Zero-or-one", true,
					"http://www.w3.org/2001/XMLSchema#boolean", null, null, false);

			createResourceShapeProperty(true, resourceShapeResource,
					"rqm_qm:isRollup",
					"http://open-services.net/ns/core#Zero-or-one", true,
					"http://www.w3.org/2001/XMLSchema#boolean", null, null, false);
			
			// Workflow default and allowed state ids for test cases. If either lookup throws, the
			// failure is only logged with the workflow type and project area UUID, and the
			// property below is still declared with null default and allowed values instead of
			// aborting the shape.
			String[] allowedTcWorkflowIds = null;
			String defaultTcWorkflowId = null;
			try{
				defaultTcWorkflowId = getWorkflowDefaultValue(workflowService,integrationService,projectArea,IWorkflowService.WorkflowType.TESTCASE);
				allowedTcWorkflowIds = getWorkflowAllowedValue(workflowService,integrationService,projectArea,IWorkflowService.WorkflowType.TESTCASE,resourceShapeResource);
			}catch(Exception e){
				getLog().warn(Messages.getClientString("LifecycleManagerWorkflowIdNotFound",
						new Object[] {IWorkflowService.WorkflowType.TESTCASE.name(),projectArea.getItemId().getUuidValue()}),e);
			}
			// Read-only workflow state of the test case as it stood when the result was recorded;
			// getConceptResource fills it from the result's historical test case workflow state
			// id.
			createResourceShapeProperty(true, resourceShapeResource,
					"rqm_process:testcaseWorkflowState",
					"http://open-services.net/ns/core#Zero-or-one", true,
					"http://open-services.net/ns/core#Resource",
					"http://open-services.net/ns/core#Reference",
					"http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/WorkflowState", false,
					"http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/WorkflowState", 
					defaultTcWorkflowId, allowedTcWorkflowIds);

			// Same pattern for test plan workflow states: a failed lookup leaves both values null,
			// and the property is still declared.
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

			// Same pattern for test script workflow states, which getConceptResource reads from
			// the result's historical test script state id.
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
			// The test environment reference uses TEST_ENVIRONMENT_ITEM_TYPE for its value shape,
			// the same type getConceptResource uses when it builds the environment link URI.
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
			
			// The component property exists only when the project-area check made above returned
			// true; getConceptResource adds the component under the same condition.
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
			
			// The test data link points at the datapool shape. On read it is filled only when the
			// result has a datapool that can still be fetched.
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

            // testSchedule is inline and validated by a local TestPhase shape; getConceptResource
            // fills it whenever the result has a phase, whatever the selection.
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

			// Suite result link, declared read-only here. On read only the first suite result
			// returned by the group service is linked.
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
			
			// pausedTime, totalRunTime and actualRunTime are integer millisecond counts that
			// getConceptResource derives from start, end and pause values, or sums over rolled-up
			// results.
			createResourceShapeProperty(true, resourceShapeResource,
					"rqm_qm:pausedTime", "http://open-services.net/ns/core#Zero-or-one",
					true, "http://www.w3.org/2001/XMLSchema#integer");
						
			createResourceShapeProperty(true, resourceShapeResource,
					"rqm_qm:totalRunTime", "http://open-services.net/ns/core#Zero-or-one",
					true, "http://www.w3.org/2001/XMLSchema#integer");

			createResourceShapeProperty(true, resourceShapeResource,
					"rqm_qm:actualRunTime", "http://open-services.net/ns/core#Zero-or-one",
					true, "http://www.w3.org/2001/XMLSchema#integer");
			
			// Adds the script step counter properties that getConceptResource later fills through
			// addScriptStepCountersToResource.
			createResourceShapeForScriptStepCounters(resourceShapeUri,
					resourceShapeResource);

			String stepResultUpdateStatusDefaultValue = null;
			// Default value is the enum URL built from NOMODIFICATION_LITERAL, that is the rqm_qm
			// namespace followed by '#' and that literal's name, so it is one of the allowed
			// values created next.
			stepResultUpdateStatusDefaultValue = resolveStepResultUpdateStatusUrl(StepResultUpdateStatus.NOMODIFICATION_LITERAL);
			
			String[] allowedStepResultUpdateStatus = null;
			// Creates one resource per StepResultUpdateStatus value in the shape model and returns
			// their URLs. These URLs become the allowed values of the property declared below.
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

			// totalPoints is derived on read as the sum of seven outcome counters, so it is
			// declared read-only.
			createResourceShapeProperty(true, resourceShapeResource,
					"rqm_qm:totalPoints", "http://open-services.net/ns/core#Zero-or-one",
					true, "http://www.w3.org/2001/XMLSchema#integer");

			// Rich text sections are inline resources validated by the local RichTextSection shape
			// that the next call adds to the same model.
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

			createRichTextSectionResourceShape(model, oslcService,
					resourceShapeUri, true);

			// Each executionCustomProperty value is a plain "key=value" string built by
			// getConceptResource from the result's property entries.
			createResourceShapeProperty(true, resourceShapeResource,
					"rqm_qm:executionCustomProperty",
					"http://open-services.net/ns/core#Zero-or-many", false,
					"http://www.w3.org/2001/XMLSchema#string");
			// copiedFrom and copiedRoot point at other test results, so their value shape is this
			// same execution result type.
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

		// The title is declared outside the read-only block, so it appears in every shape. It is
		// exactly-one and typed as XMLLiteral.
		createResourceShapeProperty(
				true,
				resourceShapeResource,
				"dcterms:title",
				"http://open-services.net/ns/core#Exactly-one",
				false,
				"http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral" );
		
	    String[] allowedValues;
	    // The state-id-to-name map is fetched once and used twice: its array form lists the
	    // allowed oslc_qm:status strings, and the full map drives the allowed verdict resources
	    // below.
	    Map<String, String> allowedStatusValues = getStatusAllowedValues(resultStateService, projectArea);
	    allowedValues = getStatusAllowedValuesArray(allowedStatusValues);
		// Status is a plain string restricted to the allowed state values. create and update
		// require it to name the same state as any verdict sent with it.
		createResourceShapeProperty(
				true,
				resourceShapeResource,
				"oslc_qm:status",
				"http://open-services.net/ns/core#Zero-or-one",
				false,
				"http://www.w3.org/2001/XMLSchema#string", null, null, false, null, null, allowedValues );
		
		// Verdict is a reference whose allowed resources come from the same status map, so
		// verdicts and statuses stay aligned for the project area.
		createAllowedVerdictsResourceShapeProperty(true, resourceShapeResource,
				"rqm_qm:verdict", "http://open-services.net/ns/core#Zero-or-one",
				false, "http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Reference",
				"http://galbenia.net/ns/qm/rqm#Verdict", false,
				"http://galbenia.net/ns/qm/rqm#Verdict", null, allowedStatusValues);
		
		// Category properties depend on the category types configured for execution results in
		// this project area, so the shape can differ between project areas.
		createCategoryShapeProperty(resourceShapeResource,
				resourceShapeUri, IExecutionResult.ITEM_TYPE,
				categoryTypeRestService, categoryRestService, integrationService,itemService,oslcService,processService);

		// Both change-request properties are declared only when the project-area check returns
		// false. The first one names the inverse predicate used on the change request side.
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

		// Script link; its value shape is the execution script type. create and update accept at
		// most one value and reject anything that is not a URI resource.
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

		// Exactly-one matches create, which fails unless the request carries a single
		// reportsOnTestCase statement.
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
		
		// Build link; create and update accept at most one and resolve it to a local build record
		// through setBuildParams.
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
		
		// Deployment links are zero-or-many references to automation results, reconciled as links
		// after each post rather than sent as parameters.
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

		// The result's own workflow values follow the same logging pattern. hasWorkflowState is
		// the state that create and update read through getWorkflowStateId.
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

		// Start and end times are XSD dateTime values. create and update convert them to epoch
		// milliseconds, and getConceptResource writes nothing for a stored value of zero.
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
	
		// The eight points counters are integers copied straight into the post parameters. On
		// read, all but pointsAttempted also feed the totalPoints sum.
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

		// Weight is an integer that create and update check with Weights.isValidWeight before
		// sending it.
		createResourceShapeProperty(
				true, 
				resourceShapeResource,
				"rqm_qm:weight", 
				"http://open-services.net/ns/core#Zero-or-one", 
				false,
				"http://www.w3.org/2001/XMLSchema#integer");
		
		// Team area reference. create and update resolve it through getTeamArea, and
		// getConceptResource emits it only when the result's process area is a team area.
		createResourceShapeProperty(
			   true,
				resourceShapeResource,
				"process:teamArea",
				"http://open-services.net/ns/core#Zero-or-one",
				false,
				"http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Reference",
				"http://galbenia.net/ns/process#TeamArea", false, "http://galbenia.net/ns/process/shapes/TeamArea");

		// Channels are zero-or-many references. create and update resolve them to channel item ids
		// through the channel GET handler.
		createResourceShapeProperty(
				true, 
				resourceShapeResource,
				"rqm_qm:channel", 
				"http://open-services.net/ns/core#Zero-or-many", 
				false,
				"http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Reference",
				null, true);

		// Adds one property per custom attribute defined for execution results; isValidProperty
		// and the custom attribute JSON built in create and update rely on these names.
		createCustomAttributesResourceShapeProperties(
                true, resourceShapeUri, resourceShapeResource,
                (ICustomAttributeRestService) getService(ICustomAttributeRestService.class));

		// Electronic signatures are inline resources validated by a local E-Signature shape.
		createResourceShapeProperty(true, resourceShapeResource,
				"rqm_qm:eSignature", "http://open-services.net/ns/core#Zero-or-many", true,
				"http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Inline",
				"http://galbenia.net/ns/qm/rqm#E-Signature", false,
				createLocalResourceShapeUri(oslcService, resourceShapeUri,
						"E-Signature"));

		// Variables are inline resources that create and update convert to JSON through
		// processVariableJsons.
		createResourceShapeProperty(true, resourceShapeResource,
				"rqm_qm:variable", "http://open-services.net/ns/core#Zero-or-many", false,
				"http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Inline",
				"http://galbenia.net/ns/qm/rqm#Variable", false,
				createLocalResourceShapeUri(oslcService, resourceShapeUri,
						"Variable"));

		// Step results are references to separate step result resources whose own shape is built
		// from the execution element result type.
		createResourceShapeProperty(true, resourceShapeResource,
				"rqm_qm:containsStepResult", "http://open-services.net/ns/core#Zero-or-many",
				false, "http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Reference",
				"http://galbenia.net/ns/qm/rqm#TestScriptStepResult", false,
				createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(),
						IExecutionElementResult.ITEM_TYPE));

		// Attachments are references without a declared value type; create and update turn them
		// into attachment item ids to add or remove.
		createResourceShapeProperty(true, resourceShapeResource,
				"rqm_qm:attachment", "http://open-services.net/ns/core#Zero-or-many", false,
				"http://open-services.net/ns/core#AnyResource",  "http://open-services.net/ns/core#Reference");

        // The formal approval shape receives needReadOnlyProperties too, so it can leave out its
        // own read-only members.
        createFormalReviewResourceShape(model, resourceShapeResource, oslcService, resourceShapeUri, needReadOnlyProperties);

    // Declared last and outside the read-only block, so the machine property and its local shape
    // are present in every shape.
    createExecutedOnMachineShapeProperty(true, model, resourceShapeResource, oslcService,
                resourceShapeUri);

		if (PerfLog.isOslcEnabled()) {
			PerfLog.log_oslc(getResourceType(), "TestResultLifecycleManager.getResourceShape", System.currentTimeMillis() - ms);
		}
		return model;
	}
    
    /**
     * Maps the five link properties whose targets have their own lifecycle manager (script,
     * execution record, test case, test plan and suite result) to that manager, looked up by item
     * type from the QM OSLC service. Any other name, and null or empty input, gives null.
     */
    @Override
    protected IOslcLifecycleManager<?> getPropertyLifecycleManager(String propertyName) {
        if (propertyName != null && propertyName.length() > 0) {
            IOslcService oslcservice = (IOslcService) getService(IOslcQmService.class); 
            if (propertyName.equals("oslc_qm:executesTestScript")) {
                return oslcservice.getLifecycleManager(IVersionedExecutionScript.ITEM_TYPE);
            }
            if (propertyName.equals("oslc_qm:producedByTestExecutionRecord")) {
                return oslcservice.getLifecycleManager(ITestcaseExecutionRecord.ITEM_TYPE);
            }
            if (propertyName.equals("oslc_qm:reportsOnTestCase")) {
                return oslcservice.getLifecycleManager(IVersionedTestCase.ITEM_TYPE);
            }
            if (propertyName.equals("oslc_qm:reportsOnTestPlan")) {
                return oslcservice.getLifecycleManager(IVersionedTestPlan.ITEM_TYPE);
            }
            if (propertyName.equals("rqm_qm:includedInTestSuiteResult")) {
                return oslcservice.getLifecycleManager(IExecutionResultGroup.ITEM_TYPE);
            }
        }

        return null;
    }
    
    /**
     * Exact, case-sensitive match against a fixed list; null or empty input returns false. Most
     * entries carry a prefix, but formalReview, channel, eSignature and includedInTestSuiteResult
     * are listed bare and match only in that form. isValidProperty calls this method so that a new
     * custom attribute cannot take a supported name.
     */
    @Override
    public boolean isSupportedProperty(String propertyName) {
        if (propertyName != null && propertyName.length() > 0) {
            if (propertyName.equals("dcterms:title")
                    || propertyName.equals("dcterms:identifier")
                    || propertyName.equals("dcterms:created")
                    || propertyName.equals("dcterms:modified")
                    || propertyName.equals("dcterms:relation")
                    || propertyName.equals("rqm_qm:category")
                    || propertyName.equals("rqm_qm:verdict")
                    || propertyName.equals("rdf:type")
                    || propertyName.equals("oslc:serviceProvider")
                    || propertyName.equals("oslc:shortId")
                    || propertyName.equals("acp:accessControl")
                    || propertyName.equals("oslc:instanceShape")
                    || propertyName.equals("oslc_qm:status")
                    || propertyName.equals("oslc_qm:affectedByChangeRequest")
                    || propertyName.equals("oslc_qm:relatedChangeRequest")
                    || propertyName.equals("oslc_qm:executesTestScript")
                    || propertyName.equals("oslc_qm:producedByTestExecutionRecord")
                    || propertyName.equals("oslc_qm:reportsOnTestCase")
                    || propertyName.equals("rqm_qm:executedOnBuild")
                    || propertyName.equals("rqm_qm:executedOnDeployment")
                    || propertyName.equals("oslc_qm:reportsOnTestPlan")
                    || propertyName.equals("dcterms:creator")
                    || propertyName.equals("dcterms:contributor")
                    || propertyName.equals("rqm_process:hasWorkflowState")
                    || propertyName.equals("rqm_qm:startTime")
                    || propertyName.equals("rqm_qm:endTime")
                    || propertyName.equals("rqm_qm:isCurrent")
                    || propertyName.equals("rqm_qm:numberOfIterations")
                    || propertyName.equals("rqm_qm:log")
                    || propertyName.equals("rqm_qm:pointsAttempted")
                    || propertyName.equals("rqm_qm:pointsBlocked")
                    || propertyName.equals("rqm_qm:pointsDeferred")
                    || propertyName.equals("rqm_qm:pointsSkipped")
                    || propertyName.equals("rqm_qm:pointsFailed")
                    || propertyName.equals("rqm_qm:pointsInconclusive")
                    || propertyName.equals("rqm_qm:pointsPassed")
                    || propertyName.equals("rqm_qm:pointsPermFailed")
                    || propertyName.equals("rqm_qm:containsStepResult")
                    || propertyName.equals("rqm_process:testcaseWorkflowState")
                    || propertyName.equals("rqm_process:testplanWorkflowState")
                    || propertyName.equals("rqm_process:testscriptWorkflowState")
                    || propertyName.equals("rqm_qm:stepResultsUpdateStatus")
                    || propertyName.equals("rqm_qm:weight")

                    || propertyName.equals("rqm_qm:testedBy")
                    || propertyName.equals("process:teamArea")
                    || propertyName.equals("process:projectArea")
                    || propertyName.equals("oslc_config:component")
                    || propertyName.equals("formalReview")
                    || propertyName.equals("channel")
                    || propertyName.equals("oslc_qm:runsOnTestEnvironment")
                    || propertyName.equals("rqm_qm:usesTestData")
                    || propertyName.equals("eSignature")
                    || propertyName.equals("rqm_auto:executedOnMachine")
                    || propertyName.equals("rqm_qm:isLocked")
                    || propertyName.equals("includedInTestSuiteResult")
                    || propertyName.equals("rqm_qm:variable")
                    || propertyName.equals("rqm_qm:attachment")
                    || propertyName.equals("acc:accessContext") 
                    || propertyName.equals("rqm_qm:scriptStepCountAttempted")
                    || propertyName.equals("rqm_qm:scriptStepCountBlocked")
                    || propertyName.equals("rqm_qm:scriptStepCountDeferred")
                    || propertyName.equals("rqm_qm:scriptStepCountSkipped")
                    || propertyName.equals("rqm_qm:scriptStepCountFailed")
                    || propertyName.equals("rqm_qm:scriptStepCountInconclusive")
                    || propertyName.equals("rqm_qm:scriptStepCountPassed")
                    || propertyName.equals("rqm_qm:scriptStepCountPermFailed")
                    || propertyName.equals("rqm_qm:scriptStepCount")
                    || propertyName.equals("rqm_qm:copiedFrom")
                    || propertyName.equals("rqm_qm:copiedRoot")
                    ) {
                
                return true;
            }
        }
        return false;
    }
    
    /**
     * Only identifier and modified are given to the OSLC renderer. A new array is built on every
     * call, so a caller may change it freely.
     */
    @Override
    public String[] getPropertiesForOslcRenderer() {
        String[] properties = { "dcterms:identifier",
                "dcterms:modified" };
        return properties;
    }
    
    /**
     * Property list for partial reads: identity, dates, shape and provider data, the main links
     * and categories. It includes no points, timing or workflow members.
     */
    @Override
    public IOslcPropertyList getPartialPropertyList() {
        OslcPropertyList oslcPropertyList = new OslcPropertyList();
        IOslcProperty[] plist =
            { new OslcProperty("dcterms:modified"),
                    new OslcProperty("dcterms:identifier"),
                    new OslcProperty("dcterms:title"),
                    new OslcProperty("oslc_qm:executesTestScript"),
                    new OslcProperty("oslc_qm:producedByTestExecutionRecord"),
                    new OslcProperty("oslc_qm:reportsOnTestCase"),
                    new OslcProperty("oslc_qm:reportsOnTestPlan"),
                    new OslcProperty("rqm_qm:executedOnBuild"),
                    new OslcProperty("rqm_qm:category"),
                    new OslcProperty("dcterms:created"),
                    new OslcProperty("oslc_qm:affectedByChangeRequest"),
                    new OslcProperty("oslc_qm:relatedChangeRequest"),
                    new OslcProperty("rqm_qm:executedOnDeployment"),
                    new OslcProperty("oslc:shortId"),
                    new OslcProperty("dcterms:relation"),
                    new OslcProperty("oslc:instanceShape"),
                    new OslcProperty("oslc:serviceProvider"),
                    new OslcProperty("acp:accessControl") };
        // Every entry is a plain OslcProperty with no nested list, so linked resources come back
        // as references, not expanded.
        oslcPropertyList.addAll(Arrays.asList(plist));
        return oslcPropertyList;
    }
    
    /**
     * Declares rqm_auto:executedOnMachine on the test result shape as an inline, zero-or-many
     * property and builds its local ExecutedOnMachine shape in the same model, with type, instance
     * shape, service provider and title. The same machineUri string ties the property to that
     * local shape, so both calls must use it.
     */
    public void createExecutedOnMachineShapeProperty(boolean displayMultiLanguageTitle,
            Model localResourceShapeModel, Resource localResourceShapeResource, IOslcService oslcService,
            IOslcServiceUri serviceUri) {
        String machineUri = createLocalResourceShapeUri(oslcService, serviceUri,
                "ExecutedOnMachine");
        createResourceShapeProperty(displayMultiLanguageTitle, localResourceShapeResource,
                "rqm_auto:executedOnMachine",
                "http://open-services.net/ns/core#Zero-or-many", false,
                "http://open-services.net/ns/core#Resource",
                "http://open-services.net/ns/core#Inline", "http://galbenia.net/ns/auto/rqm#ExecutedOnMachine",
                false, machineUri);
        
        // The local shape is created inside the model that was passed in, so it is returned
        // together with the main shape instead of being served separately.
        Resource machineResourceShape = createLocalResourceShapeResource(machineUri, localResourceShapeModel,
                "http://galbenia.net/ns/auto/rqm#ExecutedOnMachine", displayMultiLanguageTitle);
        addServiceProvider(machineResourceShape, serviceUri, oslcService);
        createResourceShapeProperty(displayMultiLanguageTitle, machineResourceShape,
                "rdf:type", "http://open-services.net/ns/core#Zero-or-many",
                true, "http://open-services.net/ns/core#Resource",
                "http://open-services.net/ns/core#Reference", "http://galbenia.net/ns/auto/rqm#ExecutedOnMachine",
                false);

        createResourceShapeProperty(displayMultiLanguageTitle, machineResourceShape,
                "oslc:instanceShape",
                "http://open-services.net/ns/core#Zero-or-one", true,
                "http://open-services.net/ns/core#Resource",
                "http://open-services.net/ns/core#Reference", "http://open-services.net/ns/core#ResourceShape", true,
                "http://open-services.net/ns/core#ResourceShape");

        createResourceShapeProperty(displayMultiLanguageTitle, machineResourceShape,
                "oslc:serviceProvider",
                "http://open-services.net/ns/core#Zero-or-many", true,
                "http://open-services.net/ns/core#Resource",
                "http://open-services.net/ns/core#Reference", "http://open-services.net/ns/core#ServiceProvider", true,
                "http://open-services.net/ns/core#ServiceProvider");

        createResourceShapeProperty(displayMultiLanguageTitle, machineResourceShape,
                "dcterms:title",
                "http://open-services.net/ns/core#Exactly-one", false,
                "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");
    }

    /**
     * Create Step Result Update Status resources from the StepResultUpdateStatus values
     * 
     * @param resourceShapeResource
     *            root resourceShape
     * @param displayMultiLanguageTitle
     *            internationalized label definitions required if
     *            <code>true</code>
     * @return the URLs of all step result update status values
     */
    private String[] createStepResultUpdateStatusProperty(Resource resourceShapeResource,
            boolean displayMultiLanguageTitle) {
        
        // Enum resources go into the shape's own model, so their titles are published with the
        // shape.
        Model rsModel = resourceShapeResource.getModel();
        // To keep track of all enum URLs:
        List<String> allowedValue = new ArrayList<String>();
        // One URL per value, in the order of StepResultUpdateStatus.VALUES; the returned array
        // keeps that order.
        for (StepResultUpdateStatus stepResultUpdateStatus : StepResultUpdateStatus.VALUES) {
            String enumURL = resolveStepResultUpdateStatusUrl(stepResultUpdateStatus);
            allowedValue.add(enumURL);
            Resource enumResource = rsModel.createResource(enumURL);

            // Titles are attached only when localized labels are requested. The URL is added to
            // the allowed list either way.
            if (displayMultiLanguageTitle) {
                HashMap<Locale, String> localizedTitleMap = Messages.getStringForAllLocales(
                        "ResourceShape", "TestResult", null, stepResultUpdateStatus.getName(),
                        null);
                for (Locale locale : localizedTitleMap.keySet()) {
                    String localizedTitle = localizedTitleMap.get(locale);
                    // Locales whose bundle has no entry for this status name are skipped, so a
                    // value may carry titles in only some languages, or in none.
                    if (!Messages.isMissingResourceValue(localizedTitle)) {
                            enumResource.addLiteral(
                                rsModel.createProperty("http://purl.org/dc/terms/", "title"),
                                    rsModel.createLiteral(localizedTitle, locale.toLanguageTag()));
                    }
                }
            }
        }
        return allowedValue.toArray(new String[allowedValue.size()]);
    }
    
    /**
     * Resolve enum value:
     * http://galbenia.net/ns/qm/rqm#&lt;StepResultUpdateStatusName&gt;
     * 
     * @param value
     *            the {@link StepResultUpdateStatus} to resolve
     * @return {@link StepResultUpdateStatus} as enum value
     */
    private String resolveStepResultUpdateStatusUrl(StepResultUpdateStatus value) {

        // For a value whose getName() returns X, the result is the rqm_qm namespace with '#X'
        // appended. getConceptResource uses the same helper, so values read back always match the
        // shape's allowed URLs.
        StringBuilder sb = new StringBuilder("http://galbenia.net/ns/qm/rqm#")
                .append(value.getName());

        return sb.toString();
    }

    /**
     * Creates an execution result from the given test result resource: reads the
     * statements of the model, resolves the linked test case, script, execution
     * record, build, timing, points, step results, weight, team area, channels,
     * custom attributes and variables, then posts the result and reconciles its links.
     */
    @Override
    public IOslcServiceUri create(IOslcServiceUri uri, Resource testresult)
        throws OslcLifecycleOperationException, TeamRepositoryException {

        // Services are looked up once for this create and kept only in locals. Nothing is cached
        // on the instance between requests.
        IExecutionResultRestService testresultRestSvc = (IExecutionResultRestService) getService(
                IExecutionResultRestService.class);
        IOslcService oslcService = (IOslcService) getService(IOslcQmService.class);
        IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(
                IRepositoryItemService.class);
        IQueryService querySvc = (IQueryService) getService(IQueryService.class);
        IIntegrationService integrationSvc = (IIntegrationService) getService(
                IIntegrationService.class);
        ITestcaseExecutionRecordRestService terRestSvc = (ITestcaseExecutionRecordRestService) getService(
                ITestcaseExecutionRecordRestService.class);
        IInternalOslcService internalOslcSvc = (IInternalOslcService) getService(
                IInternalOslcService.class);
        IWorkflowService workflowService = (IWorkflowService) getService(
                IWorkflowService.class);
        IProjectAliasService projectSvc = (IProjectAliasService) getService(
                IProjectAliasService.class);
        ICustomAttributeRestService attrRestSvc = (ICustomAttributeRestService) getService(
                ICustomAttributeRestService.class);
        IServerDescriptionService serverDescSvc = (IServerDescriptionService) getService(
                IServerDescriptionService.class);
        IContributorService contribSvc = (IContributorService) getService(
                IContributorService.class);
        IApprovalRestService approvalRestSvc = (IApprovalRestService) getService(
                IApprovalRestService.class);
        IApprovalService approvalSvc = (IApprovalService) getService(
                IApprovalService.class);
        IExecutionVariableRestService execVarRestSvc = (IExecutionVariableRestService) getService(
                IExecutionVariableRestService.class);
        IExecutionVariableValueRestService execVarValueRestSvc = (IExecutionVariableValueRestService) getService(
                IExecutionVariableValueRestService.class);
        // Start time for the PerfLog entry. If the method throws before the end, no entry is
        // written.
        long start = System.currentTimeMillis();
        Model model = testresult.getModel();

         // Custom attribute names already known for the shape, in prefix:name form.
         // isValidProperty may add new names to this same set during the loop below, and
         // getCustomAttributeJSON later reads the enlarged set.
         Set<String> customAttrPropsSet = getCustomAttrPropsSet(uri, model);
         String customAttributeNSPrefix = getResourceShapeNSPrefix(uri, model);
         String customAttributeNS = getResourceShapeNameSpace(uri);

        // One parameter object, filled step by step and posted once at the end. Fields that no
        // step sets keep whatever default ParamsPostExecResult gives them.
        IExecutionResultRestService.ParamsPostExecResult params = new IExecutionResultRestService.ParamsPostExecResult();
        Property p;
        StmtIterator stmtIter = model.listStatements(testresult, null, (RDFNode) null);
        boolean isPleEnabledOnProjArea = isPLEEnabledInProjectArea(uri);
        // First pass over every statement about the resource. It drops unknown predicates with an
        // info log and takes only title, contributor and status; links and the other literals are
        // read by the separate queries below.
        while (stmtIter.hasNext()) {
            Statement stmt = stmtIter.next();
            Property property = stmt.getPredicate();
            String namespace = property.getNameSpace(), name = property.getLocalName();
            if(!isValidProperty(property, true, customAttrPropsSet, customAttributeNSPrefix,
                    customAttributeNS)) {
                getLog().info(Messages.getClientString("LifecycleManagerInvalidProperty",
                        new Object[]{namespace + name}));
                continue;
            }
            if("http://purl.org/dc/terms/".equals(namespace)) {
                if("title".equals(name)) {
                    params.name = stmt.getString();
                } else if("contributor".equals(name)) {
                    // The contributor is resolved to a repository item to get its user id, which
                    // is what the REST service takes as the owner.
                    IContributorHandle contributorHandle = this.getContributor(stmt);
                    IContributor contributor = (IContributor) getSubItemFromRepository(contributorHandle);
                    params.owner = contributor.getUserId();
                }
            } else if("http://open-services.net/ns/qm#".equals(namespace)) {
                if("status".equals(name)) {
                    params.state = stmt.getString();
                }
            } 
            // Runs for each accepted property, so a link type that the project area does not
            // support fails the request before anything is stored.
            checkForUnsupportedLinkTypeInRequestModelIfPLEEnabled(isPleEnabledOnProjArea, property, uri);
        }

        // Category UUIDs are sent as one comma-separated string; two categories give
        // "uuidA,uuidB". With none, the field is left unset.
        List<String> categoryUuids = getCategoryUUIDs(testresult, uri.getProjectAreaHandle(), uri
                .getItemType().getName(), querySvc, integrationSvc, (ICategoryTypeRestService) getService(ICategoryTypeRestService.class));
        if(categoryUuids.size() > 0) {
            params.categories = StringUtils.join(categoryUuids.iterator(), ',');
        }

        // The script link is optional, but when present it must be a single URI resource that the
        // OSLC service parses as a RESOURCE request. Its item UUID becomes params.script.
        p = model.createProperty("http://open-services.net/ns/qm#", "executesTestScript");
        List<Statement> scriptStatements = model.listStatements(testresult, p, (RDFNode) null).toList();
        if (scriptStatements.size() > 0) {
            if(scriptStatements.size() > 1) {
                throw new OslcInvalidXMLException("Only one instance of property allowed: oslc_qm:executesTestScript");
            }
            Statement stmt = (Statement) scriptStatements.get(0);
            RDFNode scriptObject = stmt.getObject();
            if (!scriptObject.isURIResource()) {
                throw new OslcInvalidXMLException("TestScript not specified as URI");
            }
            String scriptUriStr = stmt.getResource().getURI();
            IOslcServiceUri scriptUri = oslcService.createUri(scriptUriStr);
            if (scriptUri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE) {
                throw new OslcServiceUriException("invalid TestScript link " + scriptUri);
            }
            params.script = scriptUri.getItemId().getUuidValue();
        }

        // The verdict is resolved to a state id against the concept URI of this project's result
        // shape, and an unresolvable URI is rejected. If a status was also given, both must name
        // the same state: status "a" with a verdict that resolves to "b" fails. The verdict's id
        // is what gets stored.
        p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "verdict");
        List<Statement> verdictStatements = model.listStatements(testresult, p, (RDFNode) null).toList();
        if (verdictStatements.size() > 0) {
            String verdictUri = verdictStatements.iterator().next().getResource().getURI();
            String state = OslcUtils.resolveTestResultStateId(verdictUri, 
                    oslcService.getResourceShapeUri(uri).getConceptResourceURI());
            if (state == null) {
                throw new OslcInvalidXMLException("Invalid verdict URI: " + verdictUri);
            }
            if(params.state != null && params.state.trim().length() > 0) {
                if(!params.state.equals(state)) {
                    throw new OslcInvalidXMLException("The value provided for olsc_qm:TestResult#status and rqm_qm:TestResult#verdict must refer to the same status");
                }
            }
            params.state = state;
        }

        // All remaining work happens inside this branch. With zero or several reportsOnTestCase
        // statements, control skips to the exception at the end of the method, so nothing is
        // created.
        p = model.createProperty("http://open-services.net/ns/qm#", "reportsOnTestCase");
        List<Statement> caseStatements = model.listStatements(testresult, p, (RDFNode) null).toList();
        if (caseStatements.size() == 1) {
        	Statement stmt = (Statement) caseStatements.get(0);
        	RDFNode caseObject = stmt.getObject();
        	if (!caseObject.isURIResource()) {
        		throw new OslcInvalidXMLException("TestCase not specified as URI");
        	}
        	String caseUriStr = stmt.getResource().getURI();
        	IOslcServiceUri caseUri = oslcService.createUri(caseUriStr);
        	if (caseUri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE) {
        		throw new OslcInvalidXMLException("invalid TestCase link " + caseUri);
        	}
        	String tcUUID = caseUri.getItemId().getUuidValue();
        	// The test case from reportsOnTestCase becomes the reference value that the execution
        	// record's test case is checked against below.
        	if(params.testCase == null) {
        		params.testCase = tcUUID;
        	}

            // With an explicit execution record link, that record's test case must equal the one
            // from reportsOnTestCase or the request fails. Without the link, a new record is
            // created for the test case.
            p = model.createProperty("http://open-services.net/ns/qm#", "producedByTestExecutionRecord");
            List<Statement> terStatements = model.listStatements(testresult, p, (RDFNode) null).toList();
            if (terStatements.size() > 0) {
                if(terStatements.size() > 1) {
                    throw new OslcInvalidXMLException("Only one instance of property allowed: oslc_qm:producedByTestExecutionRecord");
                }
                Statement stmt1 = (Statement) terStatements.get(0);
                RDFNode terObject = stmt1.getObject();
                if (!terObject.isURIResource()) {
                    throw new OslcInvalidXMLException("Test Execution Record not specified as URI");
                }
                String terUriStr = stmt1.getResource().getURI();
                IOslcServiceUri terUri = oslcService.createUri(terUriStr);
                if (terUri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE) {
                    throw new OslcInvalidXMLException("invalid Test Execution Record link " + terUri);
                }
                params.ewiItemId = terUri.getItemId().getUuidValue();
                ITestcaseExecutionRecord ter = getTestExecutionRecord(terUri);
                String tcUUID1 = ter.getTestCase().getItemId().getUuidValue();
                if(params.testCase == null) {
                	params.testCase = tcUUID1;
                } else if(!params.testCase.equals(tcUUID1)){
                    throw new OslcLifecycleOperationException("oslc_qm:reportsOnTestCase refers to different TestCase from the one found in Test Execution Record specified by oslc_qm:producedByTestExecutionRecord");
                }
            } else {
                // Asks for a new execution record for the test case in this project area. If the
                // service reports a duplicate, the existing record carried by the exception is
                // used, so repeated creates for one test case share a record.
                ITestcaseExecutionRecordRestService.ParametersPostExecWorkItem createTERParam = new ITestcaseExecutionRecordRestService.ParametersPostExecWorkItem();
                createTERParam.projectArea = uri.getProjectAreaHandle().getItemId().getUuidValue();
                createTERParam.isNewItem = true;
                createTERParam.newExecutionWorkItem = true;
                createTERParam.testCase = params.testCase;
                ITestcaseExecutionRecord ter = null;
                try {
                    ter = terRestSvc.postWorkItemEx(createTERParam);
                } catch (DuplicateResourceException dupE) {
                    ter = (ITestcaseExecutionRecord) dupE.getItem();
                }
                // Neither a new record nor a duplicate came back, so the result would have no
                // execution record to attach to; the request fails instead.
                if(ter == null) {
                    throw new OslcInvalidXMLException("Default Test Execution Record cannot be created");
                }
                params.ewiItemId = ter.getItemId().getUuidValue();
            }
            
            // The build property is kept in a local because reconcileLinks uses it again after the
            // post, to create the executedOnBuild link on the new item.
            Property propertyExeOnBuild = model.createProperty("http://galbenia.net/ns/qm/rqm#", "executedOnBuild");
            List<Statement> exeOnBuildStatements = model.listStatements(testresult, propertyExeOnBuild, (RDFNode) null).toList();
            setBuildParams(integrationSvc, repositoryItemService, internalOslcSvc, params, exeOnBuildStatements);

            // Takes the workflow state from the request, or the project's initial TESTCASERESULT
            // state when none is given. A project with no initial state cannot accept a new
            // result, so that case throws with a localized message.
            String stateId = this.getWorkflowStateId(uri, model, testresult, IWorkflowService.WorkflowType.TESTCASERESULT, workflowService);
            params.workflowState = stateId;
            if(stateId == null) {
                StateInfo initState = workflowService.getInitialStateInfo(uri.getProjectAreaHandle(), IWorkflowService.WorkflowType.TESTCASERESULT.name());
                if(initState == null) {
                    String msg = Messages.getClientString("LifecycleManagerWorkFlowInitialStateError",
                            new Object[]{UriUtils.getResourceName(getResourceType())});
                    throw new OslcLifecycleOperationException(msg);
                }
                params.workflowState = initState.getId();
            }

            // endTime accepts at most one literal. A literal whose value is not an XSDDateTime is
            // accepted but ignored, which leaves the time unset; a valid one is stored as epoch
            // milliseconds taken from its calendar.
            p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "endTime");
            List<Statement> endTimeStates = model.listStatements(testresult, p, (RDFNode) null).toList();
            if(endTimeStates.size() > 0) {
            	if(endTimeStates.size() > 1) {
                    throw new OslcInvalidXMLException("Only one instance of property allowed: rqm_qm:endTime");
                }
            	Statement stmt1 = (Statement) endTimeStates.get(0);
                RDFNode endTimeObject = stmt1.getObject();
                if (!endTimeObject.isLiteral()) {
                    throw new OslcInvalidXMLException("End Time not specified as DateTime");
                }
                Object endTime = stmt1.getLiteral().getValue();
                if (endTime instanceof XSDDateTime) {                    
                    Calendar calendar = ((XSDDateTime) endTime).asCalendar();
                    params.endTime = calendar.getTimeInMillis();
                }
            }

            // startTime follows the same rules as endTime: at most one literal, and only an
            // XSDDateTime value is converted and stored.
            p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "startTime");
            List<Statement> startTimeStates = model.listStatements(testresult, p, (RDFNode) null).toList();
            if(startTimeStates.size() > 0) {
            	if(startTimeStates.size() > 1) {
                    throw new OslcInvalidXMLException("Only one instance of property allowed: rqm_qm:startTime");
                }
            	Statement stmt1 = (Statement) startTimeStates.get(0);
                RDFNode startTimeObject = stmt1.getObject();
                if (!startTimeObject.isLiteral()) {
                    throw new OslcInvalidXMLException("Start Time not specified as DateTime");
                }
                Object startTime = stmt1.getLiteral().getValue();
                if (startTime instanceof XSDDateTime) {                    
                    Calendar calendar = ((XSDDateTime) startTime).asCalendar();
                    params.startTime = calendar.getTimeInMillis();
                }
            }

            // The iteration count must be a single literal, converted with getInt.
            p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "numberOfIterations");
            List<Statement> iterationsStates = model.listStatements(testresult, p, (RDFNode) null).toList();
            if(iterationsStates.size() > 0) {
            	if(iterationsStates.size() > 1) {
                    throw new OslcInvalidXMLException("Only one instance of property allowed: rqm_qm:numberOfIterations");
                }
            	Statement stmt1 = (Statement) iterationsStates.get(0);
                RDFNode iterationsObject = stmt1.getObject();
                if (!iterationsObject.isLiteral()) {
                    throw new OslcInvalidXMLException("Number of Iterations not specified as Integer");
                }
                params.iterations = stmt1.getLiteral().getInt();
            }
         
            // The machine link must be a single resource whose URI parses as a RESOURCE request.
            // Only its item id is kept, in labResourceItemId.
            p = model.createProperty("http://galbenia.net/ns/auto/rqm#", "executedOnMachine");
            List<Statement> labresourceStates = model.listStatements(testresult, p, (RDFNode) null).toList();
            if(labresourceStates.size() > 0) {
            	if(labresourceStates.size() > 1) {
                    throw new OslcInvalidXMLException("Only one instance of property allowed: rqm_auto:executedOnMachine");
                }
            	Statement stmt1 = (Statement) labresourceStates.get(0);
                RDFNode labresourceObject = stmt1.getObject();
                if (!labresourceObject.isResource()) {
                    throw new OslcInvalidXMLException("Labresource not specified as URI");
                }
                String lrUriStr = stmt1.getResource().getURI();
                IOslcServiceUri lrUri = oslcService.createUri(lrUriStr);
                if (lrUri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE) {
                    throw new OslcInvalidXMLException("Invalid Lab Resource link " + lrUri);
                }
                params.labResourceItemId = lrUri.getItemId();
            }

            // The log must be a single literal and is stored as plain text in params.log.
            p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "log");
            List<Statement> logStates = model.listStatements(testresult, p, (RDFNode) null).toList();
            if(logStates.size() > 0) {
            	if(logStates.size() > 1) {
                    throw new OslcInvalidXMLException("Only one instance of property allowed: rqm_qm:log");
                }
            	Statement stmt1 = (Statement) logStates.get(0);
                RDFNode logObject = stmt1.getObject();
                if (!logObject.isLiteral()) {
                    throw new OslcInvalidXMLException("Log not specified as String");
                }
                params.log = (String) stmt1.getLiteral().getString();
            }

            // Each of the eight points counters follows the same rule: at most one statement, its
            // object must be a literal, and getInt converts it. A counter that is not sent leaves
            // its field unset.
            p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "pointsAttempted");
            List<Statement> pointsAttemptedStates = model.listStatements(testresult, p, (RDFNode) null).toList();
            if(pointsAttemptedStates.size() > 0) {
            	if(pointsAttemptedStates.size() > 1) {
                    throw new OslcInvalidXMLException("Only one instance of property allowed: rqm_qm:pointsAttempted");
                }
            	Statement stmt1 = (Statement) pointsAttemptedStates.get(0);
                RDFNode pointsAttemptedObject = stmt1.getObject();
                if (!pointsAttemptedObject.isLiteral()) {
                    throw new OslcInvalidXMLException("Points Attempted not specified as Integer");
                }
                params.pointsAttempted = stmt1.getLiteral().getInt();
            }

            p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "pointsBlocked");
            List<Statement> pointsBlockedStates = model.listStatements(testresult, p, (RDFNode) null).toList();
            if(pointsBlockedStates.size() > 0) {
            	if(pointsBlockedStates.size() > 1) {
                    throw new OslcInvalidXMLException("Only one instance of property allowed: rqm_qm:pointsBlocked");
                }
            	Statement stmt1 = (Statement) pointsBlockedStates.get(0);
                RDFNode pointsBlockedObject = stmt1.getObject();
                if (!pointsBlockedObject.isLiteral()) {
                    throw new OslcInvalidXMLException("Points Blocked not specified as Integer");
                }
                params.pointsBlocked = stmt1.getLiteral().getInt();
            }

            p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "pointsFailed");
            List<Statement> pointsFailedStates = model.listStatements(testresult, p, (RDFNode) null).toList();
            if(pointsFailedStates.size() > 0) {
            	if(pointsFailedStates.size() > 1) {
                    throw new OslcInvalidXMLException("Only one instance of property allowed: rqm_qm:pointsFailed");
                }
            	Statement stmt1 = (Statement) pointsFailedStates.get(0);
                RDFNode pointsFailedObject = stmt1.getObject();
                if (!pointsFailedObject.isLiteral()) {
                    throw new OslcInvalidXMLException("Points Failed not specified as Integer");
                }
                params.pointsFailed = stmt1.getLiteral().getInt();
            }

            p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "pointsInconclusive");
            List<Statement> pointsInconclusiveStates = model.listStatements(testresult, p, (RDFNode) null).toList();
            if(pointsInconclusiveStates.size() > 0) {
            	if(pointsInconclusiveStates.size() > 1) {
                    throw new OslcInvalidXMLException("Only one instance of property allowed: rqm_qm:pointsInconclusive");
                }
            	Statement stmt1 = (Statement) pointsInconclusiveStates.get(0);
                RDFNode pointsInconclusiveObject = stmt1.getObject();
                if (!pointsInconclusiveObject.isLiteral()) {
                    throw new OslcInvalidXMLException("Points Inconclusive not specified as Integer");
                }
                params.pointsInconclusive = stmt1.getLiteral().getInt();
            }

            p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "pointsPassed");
            List<Statement> pointsPassedStates = model.listStatements(testresult, p, (RDFNode) null).toList();
            if(pointsPassedStates.size() > 0) {
            	if(pointsPassedStates.size() > 1) {
                    throw new OslcInvalidXMLException("Only one instance of property allowed: rqm_qm:pointsPassed");
                }
            	Statement stmt1 = (Statement) pointsPassedStates.get(0);
                RDFNode pointsPassedObject = stmt1.getObject();
                if (!pointsPassedObject.isLiteral()) {
                    throw new OslcInvalidXMLException("Points Passed not specified as Integer");
                }
                params.pointsPassed = stmt1.getLiteral().getInt();
            }

            p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "pointsDeferred");
            List<Statement> pointsDefferedStates = model.listStatements(testresult, p, (RDFNode) null).toList();
            if(pointsDefferedStates.size() > 0) {
            	if(pointsDefferedStates.size() > 1) {
                    throw new OslcInvalidXMLException("Only one instance of property allowed: rqm_qm:pointsDeferred");
                }
            	Statement stmt1 = (Statement) pointsDefferedStates.get(0);
                RDFNode pointsDefferedObject = stmt1.getObject();
                if (!pointsDefferedObject.isLiteral()) {
                    throw new OslcInvalidXMLException("Points Deferred not specified as Integer");
                }
                params.pointsDeferred = stmt1.getLiteral().getInt();
            }

            p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "pointsSkipped");
            List<Statement> pointsSkippedStates = model.listStatements(testresult, p, (RDFNode) null).toList();
            if(pointsSkippedStates.size() > 0) {
            	if(pointsSkippedStates.size() > 1) {
                    throw new OslcInvalidXMLException("Only one instance of property allowed: rqm_qm:pointsSkipped");
                }
            	Statement stmt1 = (Statement) pointsSkippedStates.get(0);
                RDFNode pointsSkippedObject = stmt1.getObject();
                if (!pointsSkippedObject.isLiteral()) {
                    throw new OslcInvalidXMLException("Points Skipped not specified as Integer");
                }
                params.pointsSkipped = stmt1.getLiteral().getInt();
            }

            p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "pointsPermFailed");
            List<Statement> pointsPermFailedStates = model.listStatements(testresult, p, (RDFNode) null).toList();
            if(pointsPermFailedStates.size() > 0) {
            	if(pointsPermFailedStates.size() > 1) {
                    throw new OslcInvalidXMLException("Only one instance of property allowed: rqm_qm:pointsPermFailed");
                }
            	Statement stmt1 = (Statement) pointsPermFailedStates.get(0);
                RDFNode pointsPermFailedObject = stmt1.getObject();
                if (!pointsPermFailedObject.isLiteral()) {
                    throw new OslcInvalidXMLException("Points Perm Failed not specified as Integer");
                }
                params.pointsPermFailed = stmt1.getLiteral().getInt();
            }

            p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "containsStepResult");
            List<Statement> stepResultStates = model.listStatements(testresult, p, (RDFNode) null).toList();
            // Every containsStepResult object is looked up as a resource in the incoming model.
            // Its properties build an unsaved step result item, which setStepResultParams then
            // turns into post parameters; empty strings and absent values are skipped.
            List<IExecutionResultRestService.ParamsPostUpdateStepResult> stepResultsParams = new ArrayList<IExecutionResultRestService.ParamsPostUpdateStepResult>();
            
            IContentService contentSvc = (IContentService) getService(IContentService.class);
            IMappingContentService mapContentSvc = (IMappingContentService) getService(IMappingContentService.class);
            if(stepResultStates.size() > 0) {
                for(Statement stmt1 : stepResultStates) {
                    try {
                    RDFNode stepResultObject = stmt1.getObject();
                    // The step is looked up by URI in the same model, so its properties must be
                    // sent in the request body itself. Step result URIs are not fetched from the
                    // server here.
                    Resource stepResultResource = model.getResource(stepResultObject.asResource().getURI());
                    
                    // createItem gives a new item that exists only in memory. It is never saved
                    // here, only converted into parameters.
                    IExecutionElementResult stepResult = (IExecutionElementResult) IExecutionElementResult.ITEM_TYPE.createItem();
                    //actual result property                        
                    String actualResult = RdfUtils.getPropertyStringValue(stepResultResource, model.createProperty("http://galbenia.net/ns/qm/rqm#", "actualResult"));
                    if(actualResult != null && !actualResult.isEmpty()) {
                        // Rich text fields such as actual result, description and expected result
                        // are stored as deferred XHTML content, which setStepResultParams reads
                        // back as strings.
                        stepResult.setActualResultCD(
                                CommonUtils.createContentDeferred(
                                        contentSvc, mapContentSvc, actualResult, "application/xhtml+xml", CommonUtils.ContentStorageHint.FEW_STATES_FOR_ITEM));
                    }
                                           
                    //comment property
                    String comment = RdfUtils.getPropertyStringValue(stepResultResource, model.createProperty("http://galbenia.net/ns/qm/rqm#", "comment"));
                    if(comment != null && !comment.isEmpty()) {
                        stepResult.setComment2(comment);
                    }
                    //compare property
                    String compare = RdfUtils.getPropertyStringValue(stepResultResource, model.createProperty("http://galbenia.net/ns/qm/rqm#", "compare"));
                    if(compare != null && !compare.isEmpty()) {
                        stepResult.setCompare(compare);
                    }
                    //description property
                    String desc = RdfUtils.getPropertyStringValue(stepResultResource, model.createProperty("http://purl.org/dc/terms/", "description"));
                    if(desc != null && !desc.isEmpty()) {
                        stepResult.setDescriptionCD(
                                CommonUtils.createContentDeferred(
                                        contentSvc, mapContentSvc, desc, "application/xhtml+xml", CommonUtils.ContentStorageHint.FEW_STATES_FOR_ITEM));
                    }
                    //end time property
                    Date endTime = RdfUtils.getPropertyDateValue(stepResultResource, model.createProperty("http://galbenia.net/ns/qm/rqm#", "endTime"));
                    if(endTime != null) {                            
                        stepResult.setEndTime(endTime.getTime());
                    }
                    //expected result property
                    String expectedResult = RdfUtils.getPropertyStringValue(stepResultResource, model.createProperty("http://galbenia.net/ns/qm/rqm#", "expectedResult"));
                    if(expectedResult != null && !expectedResult.isEmpty()) {
                        stepResult.setExpectedResultCD(
                                CommonUtils.createContentDeferred(
                                        contentSvc, mapContentSvc, expectedResult, "application/xhtml+xml", CommonUtils.ContentStorageHint.FEW_STATES_FOR_ITEM));                            
                    }
                    //verdict property
                    String verdictUri = RdfUtils.getPropertyResourceValue(stepResultResource, model.createProperty("http://galbenia.net/ns/qm/rqm#", "verdict"));
                    if(verdictUri != null && !verdictUri.isEmpty()) {
                        // Keeps the part after the first '#': "ns#X" gives "X". With no '#',
                        // indexOf returns -1, so the substring starts at 0 and the whole URI is
                        // kept.
                        String result = verdictUri.substring(verdictUri.indexOf("#")+1, verdictUri.length());
                        stepResult.setResult(result);
                    }
                    //start time property
                    Date startTime = RdfUtils.getPropertyDateValue(stepResultResource, model.createProperty("http://galbenia.net/ns/qm/rqm#", "startTime"));
                    if(startTime != null) {
                        stepResult.setStartTime(startTime.getTime());
                    }
                    //step type property
                    String scriptStepType = RdfUtils.getPropertyStringValue(stepResultResource, model.createProperty("http://galbenia.net/ns/qm/rqm#", "scriptStepType"));
                    if(scriptStepType != null && !scriptStepType.isEmpty()) {
                        stepResult.setStepType(scriptStepType);
                    }
                    //testedBy property
                    String testerUri = RdfUtils.getPropertyResourceValue(stepResultResource, model.createProperty("http://galbenia.net/ns/qm/rqm#", "testedBy"));
                    if(testerUri != null && !testerUri.isEmpty()) {
                        // The tester is found by contributor URI, so the value must be a
                        // contributor resource URI, not a user id.
                        IContributorHandle tester = contribSvc.getContributorForURI(testerUri);
                        stepResult.setTestedBy((IContributorHandle)tester);
                    }
                    
                    stepResultsParams.add(setStepResultParams(stepResult));
                    } catch (Exception e) {
                        throw new OslcInvalidXMLException("Invalid Step Result is specified");
                    }
                }
            }
            // An empty array is sent when no step results were given.
            params.elementResultParams = stepResultsParams.toArray(new IExecutionResultRestService.ParamsPostUpdateStepResult[stepResultsParams.size()]);
            
            p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "weight");
            List<Statement> weightStates = model.listStatements(testresult, p, (RDFNode) null).toList();
            if(weightStates.size() > 0) {
            	if(weightStates.size() > 1) {
                    throw new OslcInvalidXMLException("Only one instance of property allowed: rqm_qm:weight");
                }
            	Statement stmt1 = (Statement) weightStates.get(0);
                RDFNode weightObject = stmt1.getObject();
                if (!weightObject.isLiteral()) {
                    throw new OslcInvalidXMLException("Weight not specified as Integer");
                }
                // Weight is parsed from the literal's text, so non-numeric text makes
                // Integer.valueOf throw NumberFormatException. A number outside the range that
                // Weights accepts is rejected with the localized Integration_OslcService_23
                // message.
                Integer weight = Integer.valueOf(stmt1.getString());
                if(Weights.isValidWeight(weight)) {
                    params.weight = weight;
                } else if(weight!=null){
                    throw new OslcInvalidXMLException(Messages.getClientString("Integration_OslcService_23", new Object[] {"Weight"}));
                }
            }

            // The team area is optional; when getTeamArea finds none, the result is created
            // without one.
            ITeamAreaHandle teamAreaHandle = getTeamArea(uri, testresult, model,
                    repositoryItemService);

            if (teamAreaHandle != null)
                params.teamArea = teamAreaHandle.getItemId().getUuidValue();
            IIntegrationServiceURI integrationSvcUri = new IntegrationServiceURI(projectSvc, repositoryItemService);
            // Channel URIs are resolved through the channel GET handler. References that do not
            // resolve to a channel are dropped rather than rejected.
            List<String> channelAddedIDs = getChannelIDs(integrationSvc, integrationSvcUri, model, testresult);
            params.addChannelItemIds = channelAddedIDs.toArray(new String[channelAddedIDs.size()]);

            // Built from customAttrPropsSet, which by now includes any custom attributes
            // registered by isValidProperty during the first loop.
            params.customAttributesJson = getCustomAttributeJSON(uri, model, testresult,
                    ItemScope.TESTCASE_RESULT_LITERAL, attrRestSvc, customAttrPropsSet);
            
            //variable json and value json
            List<IArtifactExecutionVariable> aevList = new ArrayList<IArtifactExecutionVariable>();
            // processVariableJsons fills these arrays. Only the combined variable array is sent,
            // and an empty one is sent as the empty string.
            JSONArray addedjsonArray = new JSONArray();
            JSONArray modifiedjsonArray = new JSONArray();
            JSONArray removedjsonArray = new JSONArray();
            JSONArray variablejsonArray = new JSONArray();
            processVariableJsons(uri, model, testresult, aevList, addedjsonArray, modifiedjsonArray,
                          removedjsonArray, variablejsonArray, execVarRestSvc, execVarValueRestSvc);
            params.variableJson = (variablejsonArray.size() > 0) ? variablejsonArray.toString() : "";

            /*
             * process attachments if any
             */
            List<? extends IItemHandle> emptyList = Collections.emptyList();
            // Attachments are compared against an empty list of existing items, so every
            // referenced attachment counts as an addition. The field is set only when there is at
            // least one.
            AbstractOslcLifecycleManager<Resource>.AddRemoveDetails details = getIntegrationResourceAddRemoveDetails(emptyList, testresult, "http://galbenia.net/ns/qm/rqm#", "attachment", true, integrationSvc);
            if (details.addUUIDs.length > 0) {
            	params.addAttachmentItemIds = details.addUUIDs ;
            }
            params.newExecutionResult = true;
            params.isNewItem = true;
            params.projectArea = uri.getProjectAreaHandle().getItemId().getUuidValue();
            // Single call that stores the result. The link steps below need the new item, so they
            // can run only after this returns.
            IExecutionResult Testresult = testresultRestSvc.postExecutionResult(params);

            // affectedByChangeRequest links
            p = model.createProperty("http://open-services.net/ns/qm#", "affectedByChangeRequest");
            // Change-request links are reconciled against the stored item. The trailing true marks
            // this as the create path; update passes false for the same calls.
            reconcileCmIntegrationLinks(uri,
                    "com.ibm.rqm.execution.linktype.eresultrelatedtodefect",
                    Testresult, testresult, p,
                    uri.getProjectAreaHandle(), true);
            
            // relatedChangeRequest links
            p = model.createProperty("http://open-services.net/ns/qm#", "relatedChangeRequest");
            reconcileCmIntegrationLinks(uri,
                    "com.ibm.rqm.execution.linktype.relatedtestresult",
                    Testresult, testresult, p,
                    uri.getProjectAreaHandle(), true);

            //executedOnBuild property
            reconcileLinks("com.ibm.rqm.execution.linktype.executedonbuild", Testresult, testresult, propertyExeOnBuild, uri.getProjectAreaHandle(), true);
            //executedOnDeployment
            Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "executedOnDeployment");
            reconcileLinks("com.ibm.rqm.execution.linktype.executedondeployment", Testresult, testresult, property, uri.getProjectAreaHandle(), true);

            // enhanceProcess gets the new result's owner, or getDefaultOwner when the result has
            // none.
            IContributorHandle defaultContributor = (Testresult.getOwner() != null) ? Testresult.getOwner() : getDefaultOwner();
            enhanceProcess(uri, Testresult, model, testresult, defaultContributor,
                    repositoryItemService,
                    serverDescSvc,
                    approvalRestSvc, approvalSvc, contribSvc);
            
            // The new URI is built from project area and item id, then tagged with the stored
            // state id so that a later request can name this exact state.
            IOslcServiceUri newUri = oslcService.createResourceUri(
                               uri.getProjectAreaHandle(), IExecutionResult.ITEM_TYPE, Testresult.getItemId());

            newUri.setStateId(CommonUtils.resolveStateId(Testresult, repositoryItemService));

            if(PerfLog.isOslcEnabled()) {
                PerfLog.log_oslc(getResourceType(), "TestResultLifecycleManager.create", System.currentTimeMillis() - start);
            }
        	return newUri;
        }
        // Reached when reportsOnTestCase appears zero times or more than once.
        throw new OslcInvalidXMLException("Must be exactly one property: oslc_qm:reportsOnTestCase");
 }

	/**
	 * Archives the test result instead of removing it, then clears its change-request, build and
	 * deployment links. getTestResult rejects archived results, so the item and its links are
	 * looked up before the archive call.
	 */
	public void delete(IOslcServiceUri uri) throws OslcLifecycleOperationException, TeamRepositoryException {
		IExecutionResultRestService testresultRestSvc = (IExecutionResultRestService)getService(IExecutionResultRestService.class);
		ICmIntegrationRestService cmIntSvc = (ICmIntegrationRestService)getService(ICmIntegrationRestService.class);
		IAuditEventService auditSvc = (IAuditEventService)getService(IAuditEventService.class);

		long methodStartTime = System.currentTimeMillis();
		IExecutionResult testresult = getTestResult(uri);
		// get the defect and related test result links of this test result.

		ICmIntegrationRestService.ParamsGetPlanItemLinks getParms = new ICmIntegrationRestService.ParamsGetPlanItemLinks();
		// The same query parameters serve both link lookups below, and the item id is reused later
		// as testArtifactItemId for the deletes.
		getParms.testArtifactItemId = testresult.getItemId().getUuidValue();
		getParms.projectAreaItemId = uri.getProjectAreaHandle().getItemId().getUuidValue();

		// Two kinds of link are read: defect links and related test item links. Each is named by a
		// link type id and a predicate URI.
		WorkItemReference[] wiRefs = cmIntSvc.getCCMLinks(getParms, IExecutionResult.ITEM_TYPE,
				"com.ibm.rqm.execution.linktype.eresultrelatedtodefect",
				"http://open-services.net/ns/cm#affectedByDefect");
		
		WorkItemReference[] testItemRefs = cmIntSvc.getCCMLinks(getParms, IExecutionResult.ITEM_TYPE,
				"com.ibm.rqm.execution.linktype.relatedtestresult",
				"http://galbenia.net/xmlns/prod/jazz/rtc/cm/1.0/relatedTestResult");

		//////////////////////////////////////
		// archive the test result

		IExecutionResultRestService.ParamsArchive postParams = new IExecutionResultRestService.ParamsArchive();			
		// Archiving is requested through the REST service by project area and item UUID;
		// archive=true marks the direction.
		postParams.projectArea=uri.getProjectAreaHandle().getItemId().getUuidValue();
		postParams.archive=true;
		postParams.uuid_er=testresult.getItemId().getUuidValue();
		testresultRestSvc.postArchiveER(postParams);


		//////////////////////////////////////
		// delete DM-DefectRel handling

		//if we have DefectRel link
		if(wiRefs.length>0)
		{
			// When the project area check returns true, defect links stay in place. Otherwise
			// every linked work item URI is gathered, deleted in one call, and an audit event
			// records the cleared link type.
			if(isPLEEnabledInProjectArea(uri)) {
				// PLE enabled, don't delete the relationship when we delete the test result.
			}
			else {
				ICmIntegrationRestService.ParamsDeletePlanItemLinks deleteParms = new ICmIntegrationRestService.ParamsDeletePlanItemLinks();
				deleteParms.testArtifactItemId = getParms.testArtifactItemId;

				// get all change requests for this test result
				deleteParms.workItemUris = new String[wiRefs.length];
				for(int i=0;i<wiRefs.length;i++)
				{
					deleteParms.workItemUris[i]=wiRefs[i].getUri();
				}

				try{
					cmIntSvc.postDeleteCCMLinks(deleteParms,IExecutionResult.ITEM_TYPE,
								"com.ibm.rqm.execution.linktype.eresultrelatedtodefect",
								"http://open-services.net/ns/cm#affectedByDefect");		

				String eventS=
						Messages.getServerString("LifecycleManagerClearedLinks", //$NON-NLS-1$
								new Object[]{"com.ibm.rqm.execution.linktype.eresultrelatedtodefect"});


				auditSvc.createEvent(testresult, eventS);	
				}
				catch(Exception e){
					getLog().debug("failed to delete change request link");
					getLog().debug("Test result URI: " + uri.toString());
					for(WorkItemReference wiRef : wiRefs)
					{
						getLog().debug("Change Request URI: " + wiRef.getUri());
					}
					throw new TeamRepositoryException(e);
				}
			}	
		}
		//////////////////////////////////////
		// delete DM-T relationship handling


		//if we have DM-T link
		if(testItemRefs.length>0)
		{
			// Related test item links follow the same rule: left alone when the project area check
			// is true, otherwise deleted together and recorded in an audit event.
			if(isPLEEnabledInProjectArea(uri)) {
				// PLE enabled, don't delete the relationship when we delete the test result.
			}
			else {
				ICmIntegrationRestService.ParamsDeletePlanItemLinks deleteParms = new ICmIntegrationRestService.ParamsDeletePlanItemLinks();
				deleteParms.testArtifactItemId = getParms.testArtifactItemId;

				// get all test items for this test result
				deleteParms.workItemUris = new String[testItemRefs.length];
				for(int i=0;i<testItemRefs.length;i++)
				{
					deleteParms.workItemUris[i]=testItemRefs[i].getUri();
				}

				try
				{
						cmIntSvc.postDeleteCCMLinks(deleteParms,IExecutionResult.ITEM_TYPE,
								"com.ibm.rqm.execution.linktype.relatedtestresult",
								"http://galbenia.net/xmlns/prod/jazz/rtc/cm/1.0/relatedTestResult");		

						String eventS=
								Messages.getServerString("LifecycleManagerClearedLinks", //$NON-NLS-1$
										new Object[]{"com.ibm.rqm.execution.linktype.relatedtestresult"});

						auditSvc.createEvent(testresult, eventS);
				}

					catch(Exception e){

						getLog().debug("failed to delete change request link");
						getLog().debug("Test result URI: " + uri.toString());
						for(WorkItemReference wiRef : testItemRefs)
						{
							getLog().debug("Change Request URI: " + wiRef.getUri());
						}
						throw new TeamRepositoryException(e);
					}
			}
		}
		//////////////////////////////////////
		// delete executed-on build and deployment links

		deleteLinks("com.ibm.rqm.execution.linktype.executedonbuild", testresult,
				"rqm_qm:executedOnBuild");

		deleteLinks("com.ibm.rqm.execution.linktype.executedondeployment", testresult,
				"rqm_qm:executedOnDeployment");

		// Log time consumed as a perf metric:
		if( PerfLog.isOslcEnabled() )
			PerfLog.log_oslc(getResourceType(), "TestResultLifecycleManager.delete", System.currentTimeMillis() - methodStartTime); //$NON-NLS-1$

	}



	/**
	 * Accepts only a URI that addresses a single resource. It returns the stored state id of the
	 * item, which update falls back to as resultStateId when the request carries none.
	 */
	public UUID getCurrentStateId(IOslcServiceUri uri)
			throws OslcLifecycleOperationException, 
			TeamRepositoryException, IllegalArgumentException {

		if (uri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE) {
			throw new IllegalArgumentException(
					"Request type of provided URI must be RESOURCE"); //$NON-NLS-1$
		}

		IRepositoryItemService repositoryItemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
		IExecutionResult testresult = getTestResult(uri);
		UUID stateId = com.ibm.rqm.common.service.util.CommonUtils.resolveStateId(testresult, repositoryItemService);

		return stateId;
	}

	/**
	 * Builds a new TestResultQuerySupport on each call, rooted at the execution result query model
	 * and given the services it needs to resolve queries.
	 */
	@Override
	public IOslcQuerySupport getQuerySupport() throws TeamRepositoryException {

		IOslcService oslcService = (IOslcService)getService(IOslcQmService.class);
		IContributorService contributorService = (IContributorService)getService(IContributorService.class);
		ILinkService linkService = (ILinkService)getService(ILinkService.class);
		IIntegrationService integrationService = (IIntegrationService)getService(IIntegrationService.class);
		IWorkflowService workflowService = (IWorkflowService)getService(IWorkflowService.class);
		ICustomAttributeRestService attrRestSvc = (ICustomAttributeRestService)getService(ICustomAttributeRestService.class);
		IProcessServerService processService = (IProcessServerService)getService(IProcessServerService.class);
		IRepositoryItemService itemSvc = (IRepositoryItemService)getService(IRepositoryItemService.class);

		return new TestResultQuerySupport(BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT,
				oslcService,contributorService,linkService, integrationService, workflowService, attrRestSvc, processService, itemSvc);
	}
	/**
	 * Renders one stored test result into model. A property is added only when the property list
	 * is null, empty or names it, and the select passes the same test; both must pass. A link with
	 * nested properties or selects is expanded by reading its target through that target's own
	 * lifecycle manager and merging the result; otherwise only a URI reference is added.
	 */
	@Override
	public Resource getConceptResource(Model model, IOslcServiceUri uri, boolean includeReifications) throws TeamRepositoryException
	{
		ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary) ((ILinkService) getService(ILinkService.class)).getServiceLibrary(ILinkServiceLibrary.class);
		IOslcService oslcService = (IOslcService) getService(IOslcQmService.class);
		IRepositoryItemService itemSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IIntegrationService integrationSvc = (IIntegrationService) getService(IIntegrationService.class);
		IContributorService contribSvc = (IContributorService) getService(IContributorService.class);
		IApprovalService approvalSvc = (IApprovalService) getService(IApprovalService.class);
		IWorkflowService workflowService = (IWorkflowService) getService(IWorkflowService.class);
		IProcessServerService processService = (IProcessServerService) getService(IProcessServerService.class);
		IExecutionResultStateService resultStateService = (IExecutionResultStateService) getService(IExecutionResultStateService.class);
		// Clears the step-result cache so that getTestResult, called just below, refills it for
		// this result only and leaves no entries from an earlier read.
		TestScriptStepResultService.clearCache();

		boolean isFgcEnabled = isPLEEnabledInProjectArea(uri.getProjectAreaHandle());

		long start = System.currentTimeMillis();
		IExecutionResult er = getTestResult(uri);
		IOslcPropertyList propertyList = uri.getPropertyList();
		LabResource executedOn = null;
		LmPackage.eINSTANCE.getLabResource_Name().getName();
		// The execution record is loaded at most once per call: producedByTestExecutionRecord and
		// runsOnTestEnvironment both fetch it only while this local is still null.
		ITestcaseExecutionRecord ewi = null;

		IOslcPropertyList select = uri.getSelect();
		// Subject URI is the concept resource URI of the request, so the rendered resource and its
		// identifier literal match.
		Resource testresult = model.createResource(uri.getConceptResourceURI());
		Resource root = model.createResource(getResourceType());
		testresult.addProperty(RDF.type, root);

		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("dcterms:created")) &&
						(select == null || select.isEmpty() || select.hasProperty("dcterms:created")))
		{
			Property property = model.createProperty("http://purl.org/dc/terms/", "created");
			testresult.addLiteral(property, RdfUtils.createXsdDateTimeLiteral(er.getCreationDate()));
		}
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("dcterms:identifier")) &&
						(select == null || select.isEmpty() || select.hasProperty("dcterms:identifier")))
		{
			Property property = model.createProperty("http://purl.org/dc/terms/", "identifier");
			testresult.addLiteral(property, uri.getConceptResourceURI());
		}
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("dcterms:modified")) &&
						(select == null || select.isEmpty() || select.hasProperty("dcterms:modified")))
		{
			Property property = model.createProperty("http://purl.org/dc/terms/", "modified");
			testresult.addLiteral(property, RdfUtils.createXsdDateTimeLiteral(er.modified()));
		}
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("dcterms:title")) &&
						(select == null || select.isEmpty() || select.hasProperty("dcterms:title")))
		{
			Property property = model.createProperty("http://purl.org/dc/terms/", "title");
			testresult.addLiteral(property, er.getName());
		}
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("oslc:serviceProvider")) &&
						(select == null || select.isEmpty() || select.hasProperty("oslc:serviceProvider")))
		{
			// Service provider, instance shape and the type below are data about the resource
			// itself; the provider and instance shape are selectable like the other properties.
			addServiceProvider(testresult, uri, oslcService);
		}
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("oslc:instanceShape")) &&
						(select == null || select.isEmpty() || select.hasProperty("oslc:instanceShape")))
		{
			Property property = model.createProperty("http://open-services.net/ns/core#", "instanceShape");
			IOslcServiceUri instanceShapeUri = oslcService.getResourceShapeUri(uri);
			Resource instanceShapeResource = model.createResource(instanceShapeUri.toString());
			testresult.addProperty(property, instanceShapeResource);
		}
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("oslc_qm:status")) &&
						(select == null || select.isEmpty() || select.hasProperty("oslc_qm:status")))
		{
			Property property = model.createProperty("http://open-services.net/ns/qm#", "status");
			// Falls back to the INCONCLUSIVE state id when the result has no state, or its state
			// item cannot be fetched.
			String state = IExecutionResultStateService.DefaultExecutionState.INCONCLUSIVE.getId();
			IExecutionResultStateHandle stateHandle = er.getState();
			if(stateHandle != null)
			{
				IExecutionResultState erState = (IExecutionResultState) getSubItemFromRepository(stateHandle);
				if(erState != null)
					state = erState.getId();
			}

			testresult.addLiteral(property, state);
		}
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:verdict")) &&
						(select == null || select.isEmpty() || select.hasProperty("rqm_qm:verdict")))
		{
			String state = IExecutionResultStateService.DefaultExecutionState.INCONCLUSIVE.getId();
			IExecutionResultStateHandle stateHandle = er.getState();
			if(stateHandle != null)
			{
				IExecutionResultState erState = (IExecutionResultState) getSubItemFromRepository(stateHandle);
				if(erState != null)
					state = erState.getId();
			}
			// The verdict resource is built from both the state id and its display name from the
			// project's allowed status map. The name is null when the id is not in that map.
			Map<String, String> allowedStatusMap = getStatusAllowedValues(resultStateService,
							uri.getProjectAreaHandle());

			String name = allowedStatusMap.get(state);

			Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "verdict");
			Resource verdictResource = getVerdictPropertyForResource(model, oslcService, uri, name, state);

			testresult.addProperty(property, verdictResource);
		}

		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:category")) &&
						(select == null || select.isEmpty() || select.hasProperty("rqm_qm:category")))
		{
			addCategoriesToResource(er.getCollections(), testresult, itemSvc, integrationSvc);
		}
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("dcterms:relation")) &&
						(select == null || select.isEmpty() || select.hasProperty("dcterms:relation")))
		{
			// The relation points at a reportable resource URL built from the numeric result id,
			// not from the item UUID.
			URI targetUri = createReportableResourceUrl(uri, er.getId());
			Resource reportableResource = model.createResource(targetUri.toString());

			Property property2 = model.createProperty("http://purl.org/dc/terms/", "relation");
			Statement linkStatement = model.createStatement(testresult, property2, reportableResource);
			model.add(linkStatement);
		}
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("oslc:shortId")) &&
						(select == null || select.isEmpty() || select.hasProperty("oslc:shortId")))
		{
			Property property = model.createProperty("http://open-services.net/ns/core#", "shortId");
			// shortId is the numeric id as an Integer literal; shortIdentifier below carries the
			// same id as a string.
			testresult.addLiteral(property, new Integer(er.getId()));
		}
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:shortIdentifier")) &&
						(select == null || select.isEmpty() || select.hasProperty("rqm_qm:shortIdentifier")))
		{
			Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "shortIdentifier");
			testresult.addLiteral(property, Integer.toString(er.getId()));
		}
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("oslc_qm:affectedByChangeRequest")) &&
						(select == null || select.isEmpty() || select.hasProperty("oslc_qm:affectedByChangeRequest")))
		{
			// Defect links are found as links pointing at the result, so the defect URI is the
			// source reference. Only URI references with a non-null URI are added, and a reference
			// comment becomes a link label when reifications are requested.
			if(!isPLEEnabledInProjectArea(uri))
			{
				Property property = model.createProperty("http://open-services.net/ns/qm#", "affectedByChangeRequest");
				List<ILink> defectLinks = Util.findLinksTo("com.ibm.rqm.execution.linktype.eresultrelatedtodefect",
								er, linkServiceLibrary);
				for(ILink defectLink : defectLinks)
				{
					IReference defectReference = defectLink.getSourceRef();
					if(defectReference.isURIReference())
					{
						URI defectUri = ((IURIReference) defectReference).getURI();
						if(defectUri != null)
						{
							Resource changeRequestResource = model.createResource(defectUri.toString());
							Statement linkStatement = model.createStatement(testresult, property, changeRequestResource);
							model.add(linkStatement);
							String label = defectReference.getComment();
							if((includeReifications) && (label != null))
							{
								addLinkLabel(linkStatement, label.toString(), model);
							}
						}
					}
				}
			} else if(((propertyList != null) &&
							(propertyList.hasProperty("oslc_qm:affectedByChangeRequest")))
							|| ((select != null) &&
									(select.hasProperty("oslc_qm:affectedByChangeRequest"))))
			{
				// When the project area check is true, an explicit request for this property is
				// only logged as unsupported; a default read with no list or select adds nothing
				// and logs nothing.
				getLog().info(Messages.getClientString("LifecycleManagerPropertyUnsupported",
								new Object[] {"http://open-services.net/ns/qm#affectedByChangeRequest"}));
			}
		}
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("oslc_qm:relatedChangeRequest")) &&
						(select == null || select.isEmpty() || select.hasProperty("oslc_qm:relatedChangeRequest")))
		{
			if(!isPLEEnabledInProjectArea(uri))
			{
				// Related change requests follow the same pattern as defect links, but use the
				// relatedtestresult link type.
				Property property = model.createProperty("http://open-services.net/ns/qm#", "relatedChangeRequest");
				List<ILink> testItemLinks = Util.findLinksTo("com.ibm.rqm.execution.linktype.relatedtestresult",
								er, linkServiceLibrary);
				for(ILink testItemLink : testItemLinks)
				{
					IReference testItemReference = testItemLink.getSourceRef();
					if(testItemReference.isURIReference())
					{
						URI testItemUri = ((IURIReference) testItemReference).getURI();
						if(testItemUri != null)
						{
							Resource changeRequestResource = model.createResource(testItemUri.toString());
							Statement linkStatement = model.createStatement(testresult, property, changeRequestResource);
							model.add(linkStatement);
							String label = testItemReference.getComment();
							if((includeReifications) && (label != null))
							{
								addLinkLabel(linkStatement, label.toString(), model);
							}
						}
					}
				}
			} else if(((propertyList != null) &&
							(propertyList.hasProperty("oslc_qm:relatedChangeRequest")))
							|| ((select != null) &&
									(select.hasProperty("oslc_qm:relatedChangeRequest"))))
			{
				getLog().info(Messages.getClientString("LifecycleManagerPropertyUnsupported",
								new Object[] {"http://open-services.net/ns/qm#relatedChangeRequest"}));
			}
		}

		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("oslc_qm:executesTestScript")) &&
						(select == null || select.isEmpty() || select.hasProperty("oslc_qm:executesTestScript")))
		{
			Property property = model.createProperty("http://open-services.net/ns/qm#", "executesTestScript");
			IVersionedExecutionScriptHandle vtsHandle = er.getVScript();
			// The nested property list and nested select for the script come from this property's
			// entry in each list. Either may be null.
			IOslcProperty testplanProperty = propertyList == null ? null : propertyList.getProperty("oslc_qm:executesTestScript");
			IOslcPropertyList nestedProperties = testplanProperty == null ? null : testplanProperty.getNestedProperties();
			IOslcProperty testplanSelect = select == null ? null : select.getProperty("oslc_qm:executesTestScript");
			IOslcPropertyList nestedSelects = testplanSelect == null ? null : testplanSelect.getNestedProperties();
			IOslcLifecycleManager<?> scriptLifecycleManager = oslcService
							.getLifecycleManager(IVersionedExecutionScript.ITEM_TYPE);
			if(vtsHandle != null)
			{
				IOslcServiceUri scriptUri = oslcService.createResourceUri(uri.getProjectAreaHandle(),
								VersionedExecutionScript.ITEM_TYPE, vtsHandle.getItemId());
				Resource ets;
				// With no nested selections only a reference is added. With either one, the script
				// is read through its own lifecycle manager with those selections, and its whole
				// model is merged into this one.
				if((nestedProperties == null) && (nestedSelects == null))
				{
					ets = model.createResource(scriptUri.toString());
				} else
				{
					scriptUri.setPropertyList(nestedProperties);
					scriptUri.setSelect(nestedSelects);
					ets = (Resource) scriptLifecycleManager.read(scriptUri, includeReifications);
					model.add(ets.getModel());
				}

				testresult.addProperty(property, ets);
			}
		}
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("oslc_qm:producedByTestExecutionRecord")) &&
						(select == null || select.isEmpty() || select.hasProperty("oslc_qm:producedByTestExecutionRecord")))
		{
			Property property = model.createProperty("http://open-services.net/ns/qm#", "producedByTestExecutionRecord");
			if(ewi == null)
			{
				// Loads the execution record through its handle on first use; a record that cannot
				// be fetched leaves the link out.
				ITestcaseExecutionRecordHandle ewiHandle = (ITestcaseExecutionRecordHandle) er.getExecutionRecord();
				ewi = (ITestcaseExecutionRecord) getSubItemFromRepository(ewiHandle);
			}
			IOslcProperty ewiProperty = propertyList == null ? null : propertyList.getProperty("oslc_qm:producedByTestExecutionRecord");
			IOslcPropertyList nestedProperties = ewiProperty == null ? null : ewiProperty.getNestedProperties();
			IOslcProperty ewiSelect = select == null ? null : select.getProperty("oslc_qm:producedByTestExecutionRecord");
			IOslcPropertyList nestedSelects = ewiSelect == null ? null : ewiSelect.getNestedProperties();
			IOslcLifecycleManager<?> ewiLifecycleManager = oslcService
							.getLifecycleManager(ITestcaseExecutionRecord.ITEM_TYPE);
			if(ewi != null)
			{
				IOslcServiceUri terUri = oslcService.createResourceUri(uri.getProjectAreaHandle(),
								TestcaseExecutionRecord.ITEM_TYPE, ewi.getItemId());
				Resource ter;
				if((nestedProperties == null) && (nestedSelects == null))
				{
					ter = model.createResource(terUri.toString());
				} else
				{
					terUri.setPropertyList(nestedProperties);
					terUri.setSelect(nestedSelects);
					ter = (Resource) ewiLifecycleManager.read(terUri, includeReifications);
					model.add(ter.getModel());
				}

				testresult.addProperty(property, ter);
			}
		}
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("oslc_qm:reportsOnTestCase")) &&
						(select == null || select.isEmpty() || select.hasProperty("oslc_qm:reportsOnTestCase")))
		{
			Property property = model.createProperty("http://open-services.net/ns/qm#", "reportsOnTestCase");
			// The test case link is added in the same way: a reference, or an inline read with the
			// nested selections when either is given.
			IVersionedTestCaseHandle vtcHandle = er.getTestCase();
			IOslcProperty testcaseProperty = propertyList == null ? null : propertyList.getProperty("oslc_qm:reportsOnTestCase");
			IOslcPropertyList nestedProperties = testcaseProperty == null ? null : testcaseProperty.getNestedProperties();
			IOslcProperty testCaseSelect = select == null ? null : select.getProperty("oslc_qm:reportsOnTestCase");
			IOslcPropertyList nestedSelects = testCaseSelect == null ? null : testCaseSelect.getNestedProperties();
			IOslcLifecycleManager<?> testCaseLifecycleManager = oslcService
							.getLifecycleManager(IVersionedTestCase.ITEM_TYPE);
			if(vtcHandle != null)
			{
				IOslcServiceUri testcaseUri = oslcService.createResourceUri(uri.getProjectAreaHandle(),
								VersionedTestCase.ITEM_TYPE, vtcHandle.getItemId());
				Resource tc;
				if((nestedProperties == null) && (nestedSelects == null))
				{
					tc = model.createResource(testcaseUri.toString());
				} else
				{
					testcaseUri.setPropertyList(nestedProperties);
					testcaseUri.setSelect(nestedSelects);
					tc = (Resource) testCaseLifecycleManager.read(testcaseUri, includeReifications);
					model.add(tc.getModel());
				}

				testresult.addProperty(property, tc);
			}
		}
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("oslc_qm:reportsOnTestPlan")) &&
						(select == null || select.isEmpty() || select.hasProperty("oslc_qm:reportsOnTestPlan")))
		{
			Property property = model.createProperty("http://open-services.net/ns/qm#", "reportsOnTestPlan");
			// The test plan link is optional. A result without a plan gets no reportsOnTestPlan
			// statement, whatever the selection.
			IVersionedTestPlanHandle vtpHandle = er.getVTestPlan();
			IOslcProperty testplanProperty = propertyList == null ? null : propertyList.getProperty("oslc_qm:reportsOnTestPlan");
			IOslcPropertyList nestedProperties = testplanProperty == null ? null : testplanProperty.getNestedProperties();
			IOslcProperty testplanSelect = select == null ? null : select.getProperty("oslc_qm:reportsOnTestPlan");
			IOslcPropertyList nestedSelects = testplanSelect == null ? null : testplanSelect.getNestedProperties();
			IOslcLifecycleManager<?> testPlanLifecycleManager = oslcService
							.getLifecycleManager(IVersionedTestPlan.ITEM_TYPE);
			if(vtpHandle != null)
			{
				IOslcServiceUri testplanUri = oslcService.createResourceUri(uri.getProjectAreaHandle(),
								VersionedTestPlan.ITEM_TYPE, vtpHandle.getItemId());
				Resource tp;
				if((nestedProperties == null) && (nestedSelects == null))
				{
					tp = model.createResource(testplanUri.toString());
				} else
				{
					testplanUri.setPropertyList(nestedProperties);
					testplanUri.setSelect(nestedSelects);
					tp = (Resource) testPlanLifecycleManager.read(testplanUri, includeReifications);
					model.add(tp.getModel());
				}

				testresult.addProperty(property, tp);
			}
		}
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:executedOnBuild")) &&
						(select == null || select.isEmpty() || select.hasProperty("rqm_qm:executedOnBuild")))
		{
			Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "executedOnBuild");
			String label = "";
			String buildRecordUri = null;
			List<ILink> buildLinks = Util.findLinksFrom(itemSvc, "com.ibm.rqm.execution.linktype.executedonbuild",
							er, linkServiceLibrary);
			// The build link comes from the stored build record when there is one. Only when there
			// is none is the first executedOnBuild link used: its URI is passed through
			// replaceOldStyleOSlcBuildRecordLink and its comment serves as the label.
			if(er.getBuildRecord() != null)
			{
				IBuildRecordHandle buildHandle = er.getBuildRecord();
				IOslcQmService oslcRqmService = (IOslcQmService) getService(IOslcQmService.class);
				IBuildRecord buildRecord = (IBuildRecord) getSubItemFromRepository(buildHandle);
				if(buildRecord != null)
				{
					// A build record URI names the record's current state, so the link refers to a
					// version of the build record, not only to its item.
					buildRecordUri = oslcRqmService
									.createVersionResourceUri(uri.getProjectAreaHandle(),
													IBuildRecord.ITEM_TYPE, buildHandle.getItemId(),
													buildRecord.getStateId())
									.getConceptResourceURI();

					IBuildDefinition bdef = ((IBuildDefinitionService) getService(IBuildDefinitionService.class))
									.findBuildDefinitionWithBuildRecordId(buildRecord.getId(), false,
													buildRecord.getProjectArea());
					// The label is built as "id: definition : name", or "id: name" when no
					// definition is found. Record 42 of definition D named N gives "42: D : N".
					label = new StringBuilder(String.valueOf(buildRecord.getId())).append(": ").toString();
					if(bdef != null)
						label = new StringBuilder(String.valueOf(label)).append(bdef.getName()).append(" : ").toString();
					label = new StringBuilder(String.valueOf(label)).append(buildRecord.getName()).toString();
				}
			} else if(!buildLinks.isEmpty())
			{
				ILink link = buildLinks.get(0);
				IReference buildRef = link.getTargetRef();
				if(buildRef != null)
				{
					buildRecordUri = buildRef.createURI().toString();
					label = buildRef.getComment();
					buildRecordUri = OslcUtils.replaceOldStyleOSlcBuildRecordLink(buildRecordUri);
				}
			}
			if(buildRecordUri != null)
			{
				Resource buildResource = model.createResource(buildRecordUri);
				Statement linkStatement = model.createStatement(testresult, property, buildResource);
				model.add(linkStatement);
				if(includeReifications)
				{
					addLinkLabel(linkStatement, label, model);
				}
			}
		}

		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:executedOnDeployment")) &&
						(select == null || select.isEmpty() || select.hasProperty("rqm_qm:executedOnDeployment")))
		{
			List<ILink> existingLinks = Util.findLinksFrom(itemSvc, "com.ibm.rqm.execution.linktype.executedondeployment",
							er, linkServiceLibrary);
			// Each deployment link becomes one statement. The target URI is taken from the link's
			// own target reference, and the reference comment becomes the label when reifications
			// are on.
			for(ILink link : existingLinks)
			{
				IReference ref = link.getTargetRef();
				String targetUri = ref.getLink().getTargetRef().createURI().toString();
				Resource deploymentResource = model.createResource(targetUri);

				Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "executedOnDeployment");
				Statement linkStatement = model.createStatement(testresult, property, deploymentResource);
				model.add(linkStatement);
				if(includeReifications)
				{
					addLinkLabel(linkStatement, ref.getComment(), model);
				}

			}

		}

		// The state id is filled only when the request did not name one, so a state id supplied by
		// the caller is kept.
		if(uri.getStateId() == null)
		{
			uri.setStateId(CommonUtils.resolveStateId(er, itemSvc));
		}

		// Access control is added on every read, whatever the property list or select asks for.
		addAccessControl(testresult, uri, oslcService);

		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("dcterms:creator")) &&
						(select == null || select.isEmpty() || select.hasProperty("dcterms:creator")))
		{
			Property property = model.createProperty("http://purl.org/dc/terms/", "creator");
			addContributorToResource(testresult, model, property, er.getOriginator());
		}
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("dcterms:contributor")) &&
						(select == null || select.isEmpty() || select.hasProperty("dcterms:contributor")))
		{
			Property property = model.createProperty("http://purl.org/dc/terms/", "contributor");
			addContributorToResource(testresult, model, property, er.getOwner());
		}

		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_process:hasWorkflowState")) &&
						(select == null || select.isEmpty() || select.hasProperty("rqm_process:hasWorkflowState")))
		{
			addHasWorkflowStateProperty(er.getWorkflowState(), testresult, uri,
							IWorkflowService.WorkflowType.TESTCASERESULT, integrationSvc, workflowService, processService);
		}
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:endTime")) &&
						(select == null || select.isEmpty() || select.hasProperty("rqm_qm:endTime")))
		{
			Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "endTime");
			long endTime = er.getEndTime();
			// A stored end time of zero means none was recorded, so no literal is added; the same
			// holds for the start time below.
			if(endTime != 0L)
			{
				testresult.addLiteral(property, RdfUtils.createXsdDateTimeLiteral(new Date(endTime)));
			}
		}
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:startTime")) &&
						(select == null || select.isEmpty() || select.hasProperty("rqm_qm:startTime")))
		{
			Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "startTime");
			long startTime = er.getStartTime();
			if(startTime != 0L)
			{
				testresult.addLiteral(property, RdfUtils.createXsdDateTimeLiteral(new Date(startTime)));
			}
		}
		// A rollup result totals the results it was rolled up from: totalDuration sums each (end -
		// start) minus that result's pause, and totalPauseDuration sums the pauses. A 10 s run
		// with 2 s paused plus a 5 s run with no pause give 13 s and 2 s.
		long totalDuration = 0L;
		long totalPauseDuration = 0L;
		if(er.isRollupResult())
		{
			List<IExecutionTaskResultHandle> taskResultList = er.getRollupFromPreviousResults();
			if((taskResultList != null) && (taskResultList.size() > 0))
			{
				for(IExecutionTaskResultHandle taskResult : taskResultList)
				{
					IExecutionResult result = (IExecutionResult) getSubItemFromRepository(taskResult);
					if(result != null)
					{
						// Results that cannot be fetched are skipped, so they add nothing to
						// either total.
						totalDuration += result.getEndTime() - result.getStartTime();
						if(result.getPausedDuration() > 0L)
						{
							totalDuration -= result.getPausedDuration();
						}
						totalPauseDuration += result.getPausedDuration();
					}
				}
			}
		}
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:pausedTime")) &&
						(select == null || select.isEmpty() || select.hasProperty("rqm_qm:pausedTime")))
		{
			// For a rollup the summed pause is written even when it is zero. A plain result adds
			// pausedTime only when its pause is non-zero.
			if(er.isRollupResult())
			{
				testresult.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "pausedTime"),
								totalPauseDuration);
			} else
			{
				long pausedTime = er.getPausedDuration();
				if(pausedTime != 0L)
				{
					testresult.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "pausedTime"), pausedTime);
				}
			}
		}
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:totalRunTime")) &&
						(select == null || select.isEmpty() || select.hasProperty("rqm_qm:totalRunTime")))
		{
			// The rollup total adds the pauses back: 13 s + 2 s gives 15 s. A plain result needs
			// both start and end set and reports end - start.
			if(er.isRollupResult())
			{
				testresult.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "totalRunTime"),
								totalDuration + totalPauseDuration);
			} else
			{
				long startTime = er.getStartTime();
				long endTime = er.getEndTime();
				if((startTime != 0L) && (endTime != 0L))
				{
					long totalRunTime = endTime - startTime;
					testresult.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "totalRunTime"),
									totalRunTime);
				}
			}
		}
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:actualRunTime")) &&
						(select == null || select.isEmpty() || select.hasProperty("rqm_qm:actualRunTime")))
		{
			// The rollup actual time is the summed unpaused time, 13 s in the example above. A
			// plain result reports (end - start) - paused, and only when start, end and paused are
			// all non-zero.
			if(er.isRollupResult())
			{
				testresult.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "actualRunTime"),
								totalDuration);
			} else
			{
				long startTime = er.getStartTime();
				long endTime = er.getEndTime();
				long pausedTime = er.getPausedDuration();
				if((startTime != 0L) && (endTime != 0L) && (pausedTime != 0L))
				{
					long actualRunTime = (endTime - startTime) - pausedTime;
					testresult.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "actualRunTime"),
									actualRunTime);
				}
			}
		}
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:isCurrent")) &&
						(select == null || select.isEmpty() || select.hasProperty("rqm_qm:isCurrent")))
		{
			// isCurrent compares this result with the current result of its execution record. It
			// is left out when the record or its current result cannot be found.
			ITestcaseExecutionRecordHandle tcerHandle = (ITestcaseExecutionRecordHandle) er.getExecutionRecord();
			if(tcerHandle != null)
			{
				ITestcaseExecutionRecord tcer = (ITestcaseExecutionRecord) getSubItemFromRepository(tcerHandle);
				if(tcer != null)
				{
					IExecutionResultHandle curERHandle = tcer.getCurrentResult(itemSvc);
					if(curERHandle != null)
					{
						Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "isCurrent");
						testresult.addLiteral(property,
										er.getItemId().equals(curERHandle.getItemId()));
					}
				}
			}
		}
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:isCurrentForBuild")) &&
						(select == null || select.isEmpty() || select.hasProperty("rqm_qm:isCurrentForBuild")))
		{
			Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "isCurrentForBuild");
			testresult.addLiteral(property, er.isCurrentForBuild());
		}
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:isRollup")) &&
						(select == null || select.isEmpty() || select.hasProperty("rqm_qm:isRollup")))
		{
			Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "isRollup");
			testresult.addLiteral(property, er.isRollupResult());
		}
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:stepResultsUpdateStatus")) &&
						(select == null || select.isEmpty() || select.hasProperty("rqm_qm:stepResultsUpdateStatus")))
		{
			Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "stepResultsUpdateStatus");
			String stepResultUpdateStatusUrl = resolveStepResultUpdateStatusUrl(er.getStepResultsUpdateStatus());
			Resource stepResultUpdateStatusResource = model.createResource(stepResultUpdateStatusUrl);
			testresult.addProperty(property, stepResultUpdateStatusResource);
		}
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:numberOfIterations")) &&
						(select == null || select.isEmpty() || select.hasProperty("rqm_qm:numberOfIterations")))
		{
			Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "numberOfIterations");
			testresult.addLiteral(property, er.getIterations());
		}
		// The log is read only when the result has log content, and an empty string read from it
		// is not added.
		if((((propertyList == null) || (propertyList.isEmpty()) || (propertyList.hasProperty("rqm_qm:log"))) && ((select == null)
						|| (select.isEmpty()) || (select.hasProperty("rqm_qm:log")))) && (er.getLog() != null))
		{
			String logContent = makeContentReader().readAsString(er.getLog());
			if(isSet(logContent))
			{
				Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "log");
				testresult.addLiteral(property, logContent);
			}
		}
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:pointsAttempted")) &&
						(select == null || select.isEmpty() || select.hasProperty("rqm_qm:pointsAttempted")))
		{
			Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "pointsAttempted");
			testresult.addLiteral(property, er.getPointsAttempted());
		}
		// Each counter is read whether or not it is selected, because totalPoints below needs all
		// seven.
		int pointsBlocked = er.getPointsBlocked();
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:pointsBlocked")) &&
						(select == null || select.isEmpty() || select.hasProperty("rqm_qm:pointsBlocked")))
		{
			Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "pointsBlocked");
			testresult.addLiteral(property, pointsBlocked);
		}
		int pointsFailed = er.getPointsFailed();
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:pointsFailed")) &&
						(select == null || select.isEmpty() || select.hasProperty("rqm_qm:pointsFailed")))
		{
			Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "pointsFailed");
			testresult.addLiteral(property, pointsFailed);
		}
		int pointsInconclusive = er.getPointsInconclusive();
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:pointsInconclusive")) &&
						(select == null || select.isEmpty() || select.hasProperty("rqm_qm:pointsInconclusive")))
		{
			Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "pointsInconclusive");
			testresult.addLiteral(property, pointsInconclusive);
		}
		int pointsPassed = er.getPointsPassed();
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:pointsPassed")) &&
						(select == null || select.isEmpty() || select.hasProperty("rqm_qm:pointsPassed")))
		{
			Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "pointsPassed");
			testresult.addLiteral(property, pointsPassed);
		}
		int pointsDeferred = er.getPointsDeferred();
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:pointsDeferred")) &&
						(select == null || select.isEmpty() || select.hasProperty("rqm_qm:pointsDeferred")))
		{
			Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "pointsDeferred");
			testresult.addLiteral(property, pointsDeferred);
		}
		int pointsSkipped = er.getPointsSkipped();
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:pointsSkipped")) &&
						(select == null || select.isEmpty() || select.hasProperty("rqm_qm:pointsSkipped")))
		{
			Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "pointsSkipped");
			testresult.addLiteral(property, pointsSkipped);
		}
		int pointsPermFailed = er.getPointsPermFailed();
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:pointsPermFailed")) &&
						(select == null || select.isEmpty() || select.hasProperty("rqm_qm:pointsPermFailed")))
		{
			Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "pointsPermFailed");
			testresult.addLiteral(property, pointsPermFailed);
		}
		// totalPoints sums the seven outcome counters and leaves pointsAttempted out: 3 passed, 1
		// failed and 2 blocked give 6.
		int totalPoints = pointsBlocked + pointsFailed + pointsInconclusive + pointsPassed + pointsDeferred + pointsSkipped +
						pointsPermFailed;
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:totalPoints")) &&
						(select == null || select.isEmpty() || select.hasProperty("rqm_qm:totalPoints")))
		{
			Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "totalPoints");
			testresult.addLiteral(property, totalPoints);
		}
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:containsStepResult")) &&
						(select == null || select.isEmpty() || select.hasProperty("rqm_qm:containsStepResult")))
		{
			// Step results are added as references only, one per stored handle, using URIs built
			// from the execution element result type.
			List<IExecutionElementResultHandle> stepResultHandles = er.getStepResults();
			if((stepResultHandles != null) && (stepResultHandles.size() > 0))
			{
				for(IExecutionElementResultHandle stepResultHandle : stepResultHandles)
				{
					String stepResultUri = oslcService.createResourceUri(uri
									.getProjectAreaHandle(), IExecutionElementResult.ITEM_TYPE, stepResultHandle.getItemId()).toString();

					Resource stepResultResource = model.createResource(stepResultUri.toString());
					Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "containsStepResult");
					testresult.addProperty(property, stepResultResource);
				}
			}

		}
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_process:testcaseWorkflowState")) &&
						(select == null || select.isEmpty() || select.hasProperty("rqm_process:testcaseWorkflowState")))
		{
			// The test case, test plan and test script states come from historical ids stored on
			// the result, not from the current state of those artifacts.
			addWorkflowStateProperty("rqm_process:testcaseWorkflowState", "http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/",
							"testcaseWorkflowState", er.getHistoricalTestCaseWorkflowStateId(), testresult, uri,
							IWorkflowService.WorkflowType.TESTCASE, integrationSvc, workflowService, processService);
		}
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_process:testplanWorkflowState")) &&
						(select == null || select.isEmpty() || select.hasProperty("rqm_process:testplanWorkflowState")))
		{
			addWorkflowStateProperty("rqm_process:testplanWorkflowState", "http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/",
							"testplanWorkflowState", er.getHistoricalTestPlanWorkflowStateId(), testresult, uri,
							IWorkflowService.WorkflowType.TESTPLAN, integrationSvc, workflowService, processService);
		}
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_process:testscriptWorkflowState")) &&
						(select == null || select.isEmpty() || select.hasProperty("rqm_process:testscriptWorkflowState")))
		{
			addWorkflowStateProperty("rqm_process:testscriptWorkflowState", "http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/",
							"testscriptWorkflowState", er.getHistoricalTestScriptWorkflowStateId(), testresult, uri,
							IWorkflowService.WorkflowType.TESTSCRIPT, integrationSvc, workflowService, processService);
		}
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:testedBy")) &&
						(select == null || select.isEmpty() || select.hasProperty("rqm_qm:testedBy")))
		{
			// Each tester becomes one reference, its URI taken from the contributor service.
			List<IContributorHandle> testers = er.getTestedBy();
			if((testers != null) && (testers.size() > 0))
			{
				for(IContributorHandle testerHandle : testers)
				{
					Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "testedBy");
					String targetUriStr = contribSvc.getURIForContributor(testerHandle);
					Resource testerResource = model.createResource(targetUriStr);
					testresult.addProperty(property, testerResource);
				}
			}
		}

		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:weight")) &&
						(select == null || select.isEmpty() || select.hasProperty("rqm_qm:weight")))
		{
			Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "weight");
			testresult.addLiteral(property, er.getWeight());
		}
		// Project area, component, team area, approval data and channels are added without
		// checking the property list or select.
		addProjectAreaToResource(uri, testresult, processService);


		if(isFgcEnabled)
			addComponentToResource(uri, testresult, er);

		IProcessAreaHandle processAreaHandle = er.getProcessArea();
		// The team area is added only when the result's process area has the team area item type;
		// a result owned by the project area gets none.
		if(processAreaHandle.getItemType() == ITeamArea.ITEM_TYPE)
		{
			addTeamAreaToResource(uri, processAreaHandle, testresult, processService);
		}
		addFormalReviewToResource(er, uri, testresult, approvalSvc, oslcService, processService, contribSvc, itemSvc);
		addChannelToResource(er, uri, testresult, itemSvc, integrationSvc);
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("oslc_qm:runsOnTestEnvironment")) &&
						(select == null || select.isEmpty() || select.hasProperty("oslc_qm:runsOnTestEnvironment")))
		{
			// The test environment comes from the result's own configuration and falls back to the
			// execution record's configuration, reusing the record if it was already loaded above.
			AssetConfigurationHandle configurationHandle = er.getConfiguration();
			if(configurationHandle == null)
			{

				if(ewi == null)
				{
					ITestcaseExecutionRecordHandle ewiHandle = (ITestcaseExecutionRecordHandle) er.getExecutionRecord();
					ewi = (ITestcaseExecutionRecord) getSubItemFromRepository(ewiHandle);
				}
				if(ewi != null)
					configurationHandle = ewi.getConfiguration();
			}
			if(configurationHandle != null)
			{
				AssetConfiguration env = (AssetConfiguration) getSubItemFromRepository(configurationHandle);
				if(env != null)
				{
					IOslcServiceUri testEnvUri = oslcService.createResourceUri(uri.getProjectAreaHandle(),
									TEST_ENVIRONMENT_ITEM_TYPE, env.getItemId());

					Resource configurationResource = model.createResource(testEnvUri.toString());
					Property property = model.createProperty("http://open-services.net/ns/qm#", "runsOnTestEnvironment");
					testresult.addProperty(property, configurationResource);
				}
			}
		}

		// Copy links and custom attributes are added without checking the selection.
		addCopiedFromAndCopiedRootProperties(er, er.getCopiedRoot(), er.getCopiedFrom(), testresult, uri,
						includeReifications, IExecutionResult.ITEM_TYPE, itemSvc, oslcService);
		addCustomAttributeToResource(er, uri, testresult, itemSvc);
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:usesTestData")) &&
						(select == null || select.isEmpty() || select.hasProperty("rqm_qm:usesTestData")))
		{
			IDatapoolHandle datapoolHandle = er.getDatapool();
			if(datapoolHandle != null)
			{
				IDatapool datapool = (IDatapool) getSubItemFromRepository(datapoolHandle);
				if(datapool != null)
				{
					IOslcServiceUri testDataUri = oslcService.createResourceUri(uri.getProjectAreaHandle(),
									IDatapool.ITEM_TYPE, datapool.getItemId());

					Resource testDataResource = model.createResource(testDataUri.toString());
					Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "usesTestData");
					testresult.addProperty(property, testDataResource);
				}
			}
		}
		addESignatureToResource(er.getESignatureRecords(), uri, testresult, oslcService, processService);
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_auto:executedOnMachine")) &&
						(select == null || select.isEmpty() || select.hasProperty("rqm_auto:executedOnMachine")))
		{
			// The machine URI is built from the lab resource's internal id through the integration
			// service. Its name, when not empty, is added as a title on the machine resource
			// itself.
			LabResourceHandle lrHandle = er.getExecutedOn();
			if(lrHandle != null)
			{
				executedOn = (LabResource) getSubItemFromRepository(lrHandle);
			}

			if(executedOn != null)
			{
				Map<String, String[]> emptyMap = Collections.emptyMap();
				IIntegrationServiceURI labResourceUri = integrationSvc
								.createInternalIdURI(uri.getProjectAreaHandle(), "labresource",
												executedOn.getInternalId(), emptyMap);

				String title = executedOn.getName();

				Resource labresourceResource = model.createResource(labResourceUri.toString());
				Property property = model.createProperty("http://galbenia.net/ns/auto/rqm#", "executedOnMachine");
				testresult.addProperty(property, labresourceResource);
				if(!StringUtils.isEmpty(title))
				{
					labresourceResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"),
									title);
				}
			}
		}
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:executionCustomProperty")) &&
						(select == null || select.isEmpty() || select.hasProperty("rqm_qm:executionCustomProperty")))
		{
			// Only entries implemented by PropertyEntryImpl are added, each as one "key=value"
			// literal; key os with value linux gives "os=linux".
			List<IPropertyEntry> properties = er.getProperties();
			if(properties != null)
			{
				for(int i = 0; i < properties.size(); i++)
				{
					IPropertyEntry property = properties.get(i);
					if(property instanceof PropertyEntryImpl)
					{
						PropertyEntryImpl entry = (PropertyEntryImpl) property;
						String propertyName = entry.getKey();
						String propertyValue = entry.getValue();
						Property prop = model.createProperty("http://galbenia.net/ns/qm/rqm#", "executionCustomProperty");
						testresult.addLiteral(prop, new StringBuilder(String.valueOf(propertyName)).append("=")
										.append(propertyValue).toString());
					}
				}
			}
		}
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:isLocked")) &&
						(select == null || select.isEmpty() || select.hasProperty("rqm_qm:isLocked")))
		{
			Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "isLocked");
			testresult.addLiteral(property, er.isLocked());
		}
		// The test schedule is added whenever the result has a phase, whatever the selection, and
		// is passed on as a one-element array.
		ITestPhaseHandle testphaseHandle = er.getPhase();
		if(testphaseHandle != null)
		{
			ITestPhaseHandle[] phases = { testphaseHandle };
			addTestScheduleToResource(phases, uri, testresult, integrationSvc, contribSvc, itemSvc, processService,
							oslcService);
		}
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:includedInTestSuiteResult")) &&
						(select == null || select.isEmpty() || select.hasProperty("rqm_qm:includedInTestSuiteResult")))
		{
			// Only the first suite result returned by the group service is linked, even if more
			// come back.
			IExecutionResultGroup[] suiteResults = getExecutionResultGroup(er);
			if((suiteResults != null) && (suiteResults.length > 0))
			{
				IExecutionResultGroup suiteResult = suiteResults[0];
				IOslcLifecycleManager<?> testSuiteResultLifecycleManager = oslcService
								.getLifecycleManager(IExecutionResultGroup.ITEM_TYPE);
				IOslcProperty oslcProperty = propertyList == null ? null : propertyList.getProperty("rqm_qm:includedInTestSuiteResult");
				IOslcPropertyList nestedProperties = oslcProperty == null ? null : oslcProperty
								.getNestedProperties();
				IOslcProperty oslcSelect = select == null ? null : select.getProperty("rqm_qm:includedInTestSuiteResult");
				IOslcPropertyList nestedSelects = oslcSelect == null ? null : oslcSelect
								.getNestedProperties();
				IOslcServiceUri ergUri = oslcService.createResourceUri(uri.getProjectAreaHandle(),
								IExecutionResultGroup.ITEM_TYPE, suiteResult.getItemId());
				Resource ergResource = null;
				if((nestedProperties == null) && (nestedSelects == null))
				{
					ergResource = model.createResource(ergUri.toString());
				} else
				{
					ergUri.setPropertyList(nestedProperties);
					ergUri.setSelect(nestedSelects);
					ergResource = (Resource) testSuiteResultLifecycleManager.read(ergUri, includeReifications);
					model.add(ergResource.getModel());
				}

				Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "includedInTestSuiteResult");
				testresult.addProperty(property, ergResource);
			}
		}
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:richTextSection")) &&
						(select == null || select.isEmpty() || select.hasProperty("rqm_qm:richTextSection")))
		{
			List<ISection> sections = er.getSections();
			IOslcQmService qmService = (IOslcQmService) getService(IOslcQmService.class);

			// A single section shape URI is computed once and shared by all sections and the notes
			// entry.
			String sectionShapeUri = createLocalResourceShapeUri(oslcService, uri, "RichTextSection");
			if((sections != null) && (!sections.isEmpty()))
			{
				for(ISection section : sections)
				{
					IContent content = section.getContent();
					if(content != null)
					{

						String stringContent = makeContentReader().readAsString(content);
						// A section whose content is over the size limit is skipped entirely
						// rather than cut short; the notes content below follows the same rule.
						if(qmService.isRTEWithinSizeLimit(stringContent))
						{
							String sectionId = section.getId();

							// The pre-condition and post-condition section ids get fixed English
							// titles and descriptions. Any other section uses its own name and
							// description.
							if(sectionId.equals("com.ibm.rqm.planning.editor.section.testCasePreCondition"))
							{
								addRichTextSectionToResource(model, testresult, uri, sectionShapeUri,
												sectionId, "Pre-Condition",
												"Defines the items that must occur before you can begin executing this test case.  For example, another test case might have to complete before you can begin this particular test case.",
												stringContent,
												true, oslcService, processService);
							} else if(sectionId.equals("com.ibm.rqm.planning.editor.section.testCasePostCondition"))
							{
								addRichTextSectionToResource(model, testresult, uri, sectionShapeUri,
												sectionId, "Post-Condition",
												"Defines what needs to occur after the test case has been completed.  You can highlight any cleanup items here or uninstall instructions.",
												stringContent, true, oslcService, processService);
							} else
							{
								addRichTextSectionToResource(model, testresult, uri, sectionShapeUri,
												sectionId, section.getName(), section.getDescription(),
												stringContent, true, oslcService, processService);
							}
						}
					}
				}
			}

			// The result's own content is published as a further rich text section under the
			// tcResultNotes id with the title "Notes".
			if(er.getContent() != null)
			{
				IContent content = er.getContent();
				String stringContent = makeContentReader().readAsString(content);
				if(qmService.isRTEWithinSizeLimit(stringContent))
				{
					addRichTextSectionToResource(model, testresult, uri, sectionShapeUri,
									"com.ibm.rqm.execution.editor.section.tcResultNotes", "Notes",
									"Defines a detailed description for the test case result.", stringContent, true,
									oslcService, processService);
				}
			}
		}
		// Variables, attachments, access context and step counters are added on every read without
		// checking the selection.
		addVariableToResource(er, uri, testresult, integrationSvc, itemSvc, oslcService, processService);
		addAttachmentToResource(er.getAttachments(), uri, testresult, integrationSvc, itemSvc);
		addProjectAccessContextToResource(uri, testresult, processService);
		addScriptStepCountersToResource(uri, testresult, er.getScriptStepCount(),
						er.getScriptStepCountAttempted(),
						er.getScriptStepCountBlocked(),
						er.getScriptStepCountDeferred(),
						er.getScriptStepCountSkipped(), er.getScriptStepCountFailed(),
						er.getScriptStepCountInconclusive(), er.getScriptStepCountPassed(),
						er.getScriptStepCountPermFailed());

		if(PerfLog.isOslcEnabled())
		{
			PerfLog.log_oslc(getResourceType(), "TestResultLifecycleManager.getConceptResource",
							System.currentTimeMillis() - start);
		}
		return testresult;
	}

	/**
	 * Adds a rich text section resource, with its content, title and description, to the test result.
	 */
	private void addRichTextSectionToResource(final Model model, final Resource testresult, final IOslcServiceUri uri,
					final String sectionShapeUri, final String sectionId, final String sectionName,
					final String sectionDescription, final String stringContent, final boolean isReadOnly,
					final IOslcService oslcService, final IProcessServerService processService) throws TeamRepositoryException
	{
		// The section URI is local to the test result URI and keyed by section id, so two sections
		// with the same id would share one resource.
		String sectionUri = createLocalResourceUri(uri, sectionId);
		Resource sectionResource = model.createResource(sectionUri);
		sectionResource.addProperty(RDF.type, model.createResource("http://galbenia.net/ns/qm/rqm#RichTextSection"));
		sectionResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "instanceShape"),
						model.createResource(sectionShapeUri));
		// Each section carries its own service provider and project area, so it can be read as a
		// resource on its own.
		addServiceProvider(sectionResource, uri, oslcService);
		addProjectAreaToResource(uri, sectionResource, processService);
		sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "identifier"), sectionId);

		// readOnly is written from the caller's flag; every call in this file passes true.
		sectionResource.addLiteral(model.createProperty("http://open-services.net/ns/core#", "readOnly"), isReadOnly);
		sectionResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "content"), stringContent);
		testresult.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#", "richTextSection"), sectionResource);
		// Title and description are added only when non-empty, so a section with a blank name has
		// no dcterms:title.
		if (com.ibm.rqm.string.StringUtils.isSet(sectionName)){
			sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), sectionName);
		}
		if (com.ibm.rqm.string.StringUtils.isSet(sectionDescription)){
			sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"), sectionDescription);		}
	}

	/**
	 * Applies the incoming test result resource to the stored one, working out the changed
	 * properties and posting them as one execution result update.
	 */
	@Override
	public Resource update(IOslcServiceUri uri, Resource testresult)
			throws OslcLifecycleOperationException, TeamRepositoryException {
		// Services are looked up once per update and passed to the helpers below; none are stored
		// on the instance.
		IExecutionResultRestService testresultRestSvc = 
		  (IExecutionResultRestService) getService(IExecutionResultRestService.class);
		
		IOslcService oslcService = (IOslcService) getService(IOslcQmService.class);
		IQueryService querySvc = (IQueryService) getService(IQueryService.class);
		IIntegrationService integrationSvc = 
		  (IIntegrationService) getService(IIntegrationService.class);
		IRepositoryItemService repositoryItemService = 
		  (IRepositoryItemService) getService(IRepositoryItemService.class);
		IInternalOslcService internalOslcSvc = 
		  (IInternalOslcService) getService(IInternalOslcService.class);
		IWorkflowService workflowService = 
		  (IWorkflowService) getService(IWorkflowService.class);
		IProjectAliasService projectSvc =
		  (IProjectAliasService) getService(IProjectAliasService.class);
		IServerDescriptionService serverDescSvc = 
		  (IServerDescriptionService) getService(IServerDescriptionService.class);
		ICustomAttributeRestService attrRestSvc = 
		  (ICustomAttributeRestService) getService(ICustomAttributeRestService.class);
		IContributorService contribSvc = 
		  (IContributorService) getService(IContributorService.class);
		IApprovalRestService approvalRestSvc = 
		  (IApprovalRestService) getService(IApprovalRestService.class);
		IApprovalService approvalSvc = 
		  (IApprovalService) getService(IApprovalService.class);

		// add support for Artifact Execution Variable
		IExecutionVariableRestService execVarRestSvc = 
		  (IExecutionVariableRestService) getService(IExecutionVariableRestService.class);


		IExecutionVariableValueRestService execVarValueRestSvc =
		  (IExecutionVariableValueRestService) getService(IExecutionVariableValueRestService.class);

		// Start time for the PerfLog entry written after links and state id are updated.
		long start = System.currentTimeMillis();	


		Model model = testresult.getModel();
		IOslcPropertyList propertyList = uri.getPropertyList();
		// The requested property list is checked against the incoming model before any work
		// starts.
		validatePropertyList(uri, propertyList, model);
		
		boolean isPLEEnabledOnProjectArea = isPLEEnabledInProjectArea(uri);
		
		// Fail if there are statements containing unsupported link type for PLE enabled scenario
		StmtIterator fullstmtIter = model.listStatements(testresult, null, (RDFNode) null);
		// A request that carries a link type unsupported for this project area fails here, before
		// any reading or posting.
		checkForUnsupportedLinkTypeIfPLEEnabled(isPLEEnabledOnProjectArea, propertyList, fullstmtIter, uri);

		// Read-only names are not rejected: a request that lists one only gets an info log, and
		// none of the steps below copies those properties into params.
		String[] readOnlyProperties = new String[] {
				"dcterms:created", 
				"dcterms:identifier",
				"dcterms:modified", 
				"rdf:type", 
				"acp:accessControl", 
				"acc:accessContext", 
				"oslc:instanceShape", 
				"oslc:serviceProvider", 
				"oslc_qm:reportsOnTestPlan", 
				"dcterms:creator", 
				
				"isCurrent", 
				"testcaseWorkflowState",
				"testplanWorkflowState",
				"testscriptWorkflowState",
				"testedBy",
				"projectArea",
				"oslc_config:component",
				"runsOnTestEnvironment",
				"usesTestData",
				"isLocked",
				"testSchedule",
				"includedInTestSuiteResult",
				"rqm_qm:eSignature",
				"rqm_qm:stepResultsUpdateStatus",
				"rqm_qm:scriptStepCountAttempted",
				"rqm_qm:scriptStepCountBlocked", 
				"rqm_qm:scriptStepCountDeferred",
				"rqm_qm:scriptStepCountSkipped",
				"rqm_qm:scriptStepCountFailed",
				"rqm_qm:scriptStepCountInconclusive",
				"rqm_qm:scriptStepCountPassed",
				"rqm_qm:scriptStepCountPermFailed",
				"rqm_qm:scriptStepCount",
				"rqm_qm:copiedFrom",
				"rqm_qm:copiedRoot",
			};
		
		for (int i = 0; i < readOnlyProperties.length; i++) {
			if (propertyList.hasProperty(readOnlyProperties[i])) {
				getLog().info( Messages.getClientString("LifecycleManagerReadOnlyProperty", 
						new Object[] { readOnlyProperties[i] }) );
			}
		}
		
		boolean resourceModified = false;
		// Reads the stored result, with reifications, as the baseline. diffModel keeps the
		// incoming statements that the stored model lacks, that is additions and new values.
		// reverseDiffModel keeps the stored statements the request lacks, that is removals and old
		// values.
		Resource currentTestResult = read(uri, true);
		Model currentTestResultModel = currentTestResult.getModel();
		Model diffModel = model.difference( currentTestResultModel );
		
		Model reverseDiffModel = currentTestResultModel.difference( model );
		RdfUtils.setDefaultNSValues(diffModel);
		
		// Prefixes of the incoming model are copied into the diff where absent, so prefix-based
		// lookups such as getCustomAttrPropsSet see the names the client used.
		for( String prefix : model.getNsPrefixMap().keySet() )
		{
			if( diffModel.getNsPrefixMap().containsKey( prefix ) == false)
				diffModel.setNsPrefix( prefix, model.getNsPrefixMap().get( prefix ));
		}
		
		Property p = null;
		
		// Custom attribute names are taken from the diff only, so attributes the request leaves
		// unchanged are not in this set.
		Set<String> customAttrPropsSet = getCustomAttrPropsSet(uri, diffModel);
		
		IExecutionResultRestService.ParamsPostExecResult params = new IExecutionResultRestService.ParamsPostExecResult();
		StmtIterator stmtIter = diffModel.listStatements(testresult, null, (RDFNode) null);
		
		// Works like the first loop of create, but only over changed statements and only for
		// properties the list allows. A title equal to the stored one is not in the diff and so is
		// not resent.
		while( stmtIter.hasNext() ) {
			Statement stmt = stmtIter.next();
			Property property = stmt.getPredicate();
			String namespace = property.getNameSpace();
			String name =  property.getLocalName();

			// checkProperty drops statements this update does not handle, before they are matched
			// by name.
			if( checkProperty(diffModel, property, customAttrPropsSet) == false )
				continue;

			if( "http://purl.org/dc/terms/".equals(namespace) ) {
				if( "title".equals(name) && ( propertyList.isEmpty() || propertyList.hasProperty("dcterms:title") ) ) {
					params.name = stmt.getString();
					resourceModified = true;
				} 
				else if( "contributor".equals(name) && ( propertyList.isEmpty() || propertyList.hasProperty("dcterms:contributor") ) ) {
					IContributorHandle contributorHandle = getContributor(stmt);
					IContributor contributor = (IContributor) getSubItemFromRepository(contributorHandle);
					params.owner = contributor.getUserId();
					resourceModified = true;
				}
			}
			else if( "http://open-services.net/ns/qm#".equals(namespace) ) {
				if( (propertyList.isEmpty() || propertyList.hasProperty("oslc_qm:status")) && "status".equals(name) ) {
					params.state = stmt.getString();
					resourceModified = true;
				}
			}
		}

		// Stored item, used below for existing step results, attachments, process area, owner and
		// variable map.
		IExecutionResult resultItem = getTestResult(uri);
		
		// category support
		if( propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:category") ) { 
			// Category changes are worked out against the stored item. Any addition sends the add
			// list, and if there are only removals the categories string is sent empty.
			AbstractOslcLifecycleManager<Resource>.AddRemoveDetails details = getCategoryAddRemoveDetails( 
				resultItem, testresult, uri.getProjectAreaHandle(), uri.getItemType().getName(), 
				querySvc, integrationSvc, 
				(ICategoryTypeRestService) getService(ICategoryTypeRestService.class) 
			);
			if( details.addUUIDs.length > 0 ) {
				params.categories = StringUtils.join(details.addUUIDs, ',');
			} else if( details.removeUUIDs.length > 0 ) {
				// set categories as empty to remove all 
				params.categories = "";
			}				
			
			if( details.isAddedOrRemoved )
				resourceModified = true;
		}
		
		
		// Step 2 - deal with properties that have object model beyond just a simple literal or URI ref
		// State URI reference. Need to convert to a state ID
		if( propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:verdict") ) { 
			// The verdict is handled as in create, but only when it changed: it is resolved to a
			// state id, checked against any changed status, and stored as the state.
			p = diffModel.createProperty( "http://galbenia.net/ns/qm/rqm#", "verdict" );
			List<Statement> verdictStatements = diffModel.listStatements(testresult, p, (RDFNode) null).toList();
			if( verdictStatements.size() > 0 ) {
				String verdictUri = verdictStatements.iterator().next().getResource().getURI();
				String state = OslcUtils.resolveTestResultStateId(verdictUri,
											oslcService.getResourceShapeUri(uri).getConceptResourceURI());	
				if( state == null ) {
					throw new OslcInvalidXMLException("Invalid verdict URI: " + verdictUri);
				} else if( params.state!=null && params.state.trim().length()>0 ) {
					if( !params.state.equals(state) ) {
						throw new OslcInvalidXMLException("The value provided for olsc_qm:TestResult#status and rqm_qm:TestResult#verdict must refer to the same status");
					}
				}
				
				params.state = state; // test result status had to be derived from the verdict
				resourceModified = true;
			}
		}

		// A changed script link must be a single URI resource that parses as a RESOURCE request;
		// its UUID replaces the stored script.
		if( propertyList.isEmpty() || propertyList.hasProperty("oslc_qm:executesTestScript") ) { 
			p = diffModel.createProperty( "http://open-services.net/ns/qm#", "executesTestScript" );
			List<Statement> scriptStatements = diffModel.listStatements(testresult, p, (RDFNode) null).toList();
			if( scriptStatements.size() > 0 ) {
				if( scriptStatements.size() > 1 ) {
					throw new OslcInvalidXMLException("Only one instance of property allowed: oslc_qm:executesTestScript");
				}

				Statement stmt = scriptStatements.get(0);
				RDFNode scriptObject = stmt.getObject();
				if( scriptObject.isURIResource() == false ) {
					throw new OslcInvalidXMLException("TestScript not specified as URI");
				}

				String scriptUriStr = stmt.getResource().getURI();

				IOslcServiceUri scriptUri = oslcService.createUri(scriptUriStr);

				if( scriptUri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE) {
					throw new OslcServiceUriException("Invalid TestScript link " + scriptUri);
				}

				params.script = scriptUri.getItemId().getUuidValue();
				resourceModified = true;
			}
		}


		// Reset so the reportsOnTestCase check below can tell whether a changed execution record
		// supplied the test case.
		params.testCase = null;
		if( propertyList.isEmpty() || propertyList.hasProperty("oslc_qm:producedByTestExecutionRecord") ) { 
			p = diffModel.createProperty( "http://open-services.net/ns/qm#", "producedByTestExecutionRecord" );
			List<Statement> terStatements = diffModel.listStatements(testresult, p, (RDFNode) null).toList();
			if( terStatements.size() > 0 ) {
				if( terStatements.size() > 1 ) {
					throw new OslcInvalidXMLException("Only one instance of property allowed: oslc_qm:producedByTestExecutionRecord");
				}

				Statement stmt = terStatements.get(0);
				RDFNode terObject = stmt.getObject();
				if( terObject.isURIResource() == false ) {
					throw new OslcInvalidXMLException("Test Execution Record not specified as URI");
				}

				String terUriStr = stmt.getResource().getURI();

				IOslcServiceUri terUri = oslcService.createUri(terUriStr);

				if( terUri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE) {
					throw new OslcInvalidXMLException("Invalid Test Execution Record link " + terUri);
				}

				params.ewiItemId = terUri.getItemId().getUuidValue();
				resourceModified = true;
				
				// find out the testcase
				ITestcaseExecutionRecord ter = getTestExecutionRecord(terUri);
				params.testCase = ter.getTestCase().getItemId().getUuidValue();
			}
		}

		if( propertyList.isEmpty() || propertyList.hasProperty("oslc_qm:reportsOnTestCase") ) { 
			p = diffModel.createProperty( "http://open-services.net/ns/qm#", "reportsOnTestCase" );
			List<Statement> caseStatements = diffModel.listStatements(testresult, p, (RDFNode) null).toList();
			if( caseStatements.size() > 0 ) {
				if( caseStatements.size() > 1 ) {
					throw new OslcInvalidXMLException("Only one instance of property allowed: oslc_qm:reportsOnTestCase");
				}

				Statement stmt = caseStatements.get(0);
				RDFNode caseObject = stmt.getObject();
				if( caseObject.isURIResource() == false ) {
					throw new OslcInvalidXMLException("TestCase not specified as URI");
				}

				boolean tcMatch = false;

				String caseUriStr = stmt.getResource().getURI();

				IOslcServiceUri caseUri = oslcService.createUri(caseUriStr);

				if( caseUri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE) {
					throw new OslcInvalidXMLException("Invalid TestCase link " + caseUri);
				}

				String tcUUID = caseUri.getItemId().getUuidValue();
				// When the record link did not change, the incoming test case is compared,
				// ignoring case, with the test case of the record currently linked to the stored
				// result. On a match it is sent as testCase.
				if( params.testCase == null ) {
					// the test execution record is not being modified, so check the test case
					// of the test execution record that is already specified
        	    	Property terProp = model.createProperty( "http://open-services.net/ns/qm#", "producedByTestExecutionRecord" );
        	    	Statement terStmt = currentTestResult.getProperty(terProp);
        	    	
        			String terUriStr = terStmt.getResource().getURI();

        			IOslcServiceUri terUri = oslcService.createUri(terUriStr);
        				
        			ITestcaseExecutionRecord ter = getTestExecutionRecord(terUri);
        			String tcUUIDFromTER = ter.getTestCase().getItemId().getUuidValue();
        			
        			// update the testCase in the parameter if they match
        			if( tcMatch = tcUUID.equalsIgnoreCase(tcUUIDFromTER) ) {
        				params.testCase = tcUUID;
        				
        				// no change but mark it as modified so the test case is sent
        				resourceModified = true; 
        			}
				} else {
					// reportsOnTestCase is provided; check it against the one retrieved from the
					// test execution record
					if( params.testCase.equalsIgnoreCase(tcUUID) ) {
						// TestCase matches
						tcMatch = true;
					}
				}
				
				// Either way, a test case that differs from the execution record's test case fails
				// the update.
				if( tcMatch == false ) {
					// throw exception as the different testCases are specified
					throw new OslcInvalidXMLException("oslc_qm:reportsOnTestCase refers to different TestCase " +
						"from the one found in Test Execution Record specified by oslc_qm:producedByTestExecutionRecord");
 				}
			}
		}

		// A build link that is stored but absent or different in the request sets removeBuildLink.
		// A new or changed link then takes over through setBuildParams, which clears
		// removeBuildLink when the build resolves.
		if( propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:executedOnBuild") ){
			Property propertyExeOnBuild = model.createProperty( "http://galbenia.net/ns/qm/rqm#", "executedOnBuild" );

			Model deleteModel = currentTestResult.getModel().difference(model);
			//delete
			if(deleteModel.listStatements(testresult, propertyExeOnBuild, (RDFNode)null).hasNext())
			{
				params.buildId = null;
				params.buildRecordItemId = null;
				params.removeBuildLink = true;
				resourceModified = true;
			}
			//add or update
			List<Statement> exeOnBuildStatements = diffModel.listStatements(testresult, propertyExeOnBuild, (RDFNode) null).toList();
			if(setBuildParams(integrationSvc, repositoryItemService, internalOslcSvc, params, exeOnBuildStatements))
				resourceModified = true;
		}
		
		// The workflow state is sent only when the diff yields a non-empty state id; otherwise the
		// stored state is kept.
		if( propertyList.isEmpty() || propertyList.hasProperty("rqm_process:hasWorkflowState") ) { 
			String state = getWorkflowStateId(uri, diffModel, testresult, IWorkflowService.WorkflowType.TESTCASERESULT, workflowService);
			if (state != null && !state.isEmpty() ) {
				params.workflowState = state;
				resourceModified = true;
			}
		}

		// The time, iteration, machine, log and points properties below use the same single-value
		// and literal rules as create, applied only to changed statements.
		if( propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:endTime") ) { 
			p = model.createProperty( "http://galbenia.net/ns/qm/rqm#", "endTime" );
			List<Statement> endTimeStates = diffModel.listStatements(testresult, p, (RDFNode) null).toList();
			if( endTimeStates.size() > 0 ) {
				if( endTimeStates.size() > 1 ) {
					throw new OslcInvalidXMLException("Only one instance of property allowed: rqm_qm:endTime");
				}

				Statement stmt = endTimeStates.get(0);
				RDFNode endTimeObject = stmt.getObject();
				if( endTimeObject.isLiteral() == false ) {
					throw new OslcInvalidXMLException("End Time not specified as DateTime");
				}

				Object endTime = stmt.getLiteral().getValue();

				if(endTime instanceof XSDDateTime) {				

					Calendar calendar = ((XSDDateTime) endTime).asCalendar(); 
					
					params.endTime = calendar.getTimeInMillis();
					resourceModified = true;
				}
			}
		}
		
		if( propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:startTime") ) { 
			p = model.createProperty( "http://galbenia.net/ns/qm/rqm#", "startTime" );
			List<Statement> startTimeStates = diffModel.listStatements(testresult, p, (RDFNode) null).toList();
			if( startTimeStates.size() > 0 ) {
				if( startTimeStates.size() > 1 ) {
					throw new OslcInvalidXMLException("Only one instance of property allowed: rqm_qm:startTime");
				}

				Statement stmt = startTimeStates.get(0);
				RDFNode startTimeObject = stmt.getObject();
				if( startTimeObject.isLiteral() == false ) {
					throw new OslcInvalidXMLException("Start Time not specified as DateTime");
				}

				Object startTime = stmt.getLiteral().getValue();

				if(startTime instanceof XSDDateTime) {				

					Calendar calendar = ((XSDDateTime) startTime).asCalendar(); 
					
					params.startTime = calendar.getTimeInMillis();
					resourceModified = true;
				}
			}
		}

		if( propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:numberOfIterations") ) { 
			p = model.createProperty( "http://galbenia.net/ns/qm/rqm#", "numberOfIterations" );
			List<Statement> iterationsStates = diffModel.listStatements(testresult, p, (RDFNode) null).toList();
			if( iterationsStates.size() > 0 ) {
				if( iterationsStates.size() > 1 ) {
					throw new OslcInvalidXMLException("Only one instance of property allowed: rqm_qm:numberOfIterations");
				}

				Statement stmt = iterationsStates.get(0);
				RDFNode iterationsObject = stmt.getObject();
				if( iterationsObject.isLiteral() == false ) {
					throw new OslcInvalidXMLException("Number of Iterations not specified as Integer");
				}

				params.iterations = stmt.getLiteral().getInt();
				resourceModified = true;
			}
		}

		if( propertyList.isEmpty() || propertyList.hasProperty("rqm_auto:executedOnMachine") ) { 
			p = model.createProperty( "http://galbenia.net/ns/auto/rqm#", "executedOnMachine" );
			List<Statement> labresourceStates = diffModel.listStatements(testresult, p, (RDFNode) null).toList();
			if( labresourceStates.size() > 0 ) {
				if( labresourceStates.size() > 1 ) {
					throw new OslcInvalidXMLException("Only one instance of property allowed: rqm_auto:executedOnMachine");
				}

				Statement stmt = labresourceStates.get(0);
				RDFNode labresourceObject = stmt.getObject();
				if( labresourceObject.isResource() == false ) {
					throw new OslcInvalidXMLException("Labresource not specified as URI");
				}

				String lrUriStr = stmt.getResource().getURI();

				IOslcServiceUri lrUri = oslcService.createUri(lrUriStr);

				if( lrUri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE) {
					throw new OslcInvalidXMLException("Invalid Lab Resource link " + lrUri);
				}

				params.labResourceItemId = lrUri.getItemId();
				resourceModified = true;
			}
		}

		if( propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:log") ) { 
			p = model.createProperty( "http://galbenia.net/ns/qm/rqm#", "log" );
			List<Statement> logStates = diffModel.listStatements(testresult, p, (RDFNode) null).toList();
			if( logStates.size() > 0 ) {
				if( logStates.size() > 1 ) {
					throw new OslcInvalidXMLException("Only one instance of property allowed: rqm_qm:log");
				}

				Statement stmt = logStates.get(0);
				RDFNode logObject = stmt.getObject();
				if( logObject.isLiteral() == false ) {
					throw new OslcInvalidXMLException("Log not specified as String");
				}

				params.log = stmt.getLiteral().getString();
				resourceModified = true;
			}
		}

		// Each of the eight points counters is replaced only when its statement changed, and must
		// be a single literal.
		if( propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:pointsAttempted") ) { 
			p = model.createProperty( "http://galbenia.net/ns/qm/rqm#", "pointsAttempted" );
			List<Statement> pointsAttemptedStates = diffModel.listStatements(testresult, p, (RDFNode) null).toList();
			if( pointsAttemptedStates.size() > 0 ) {
				if( pointsAttemptedStates.size() > 1 ) {
					throw new OslcInvalidXMLException("Only one instance of property allowed: rqm_qm:pointsAttempted");
				}

				Statement stmt = pointsAttemptedStates.get(0);
				RDFNode pointsAttemptedObject = stmt.getObject();
				if( pointsAttemptedObject.isLiteral() == false ) {
					throw new OslcInvalidXMLException("Points Attempted not specified as Integer");
				}

				params.pointsAttempted = stmt.getLiteral().getInt();
				resourceModified = true;
			}
		}

		if( propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:pointsBlocked") ) { 
			p = model.createProperty( "http://galbenia.net/ns/qm/rqm#", "pointsBlocked" );
			List<Statement> pointsBlockedStates = diffModel.listStatements(testresult, p, (RDFNode) null).toList();
			if( pointsBlockedStates.size() > 0 ) {
				if( pointsBlockedStates.size() > 1 ) {
					throw new OslcInvalidXMLException("Only one instance of property allowed: rqm_qm:pointsBlocked");
				}

				Statement stmt = pointsBlockedStates.get(0);
				RDFNode pointsBlockedObject = stmt.getObject();
				if( pointsBlockedObject.isLiteral() == false ) {
					throw new OslcInvalidXMLException("Points Blocked not specified as Integer");
				}

				params.pointsBlocked = stmt.getLiteral().getInt();
				resourceModified = true;
			}
		}

		if( propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:pointsFailed") ) { 
			p = model.createProperty( "http://galbenia.net/ns/qm/rqm#", "pointsFailed" );
			List<Statement> pointsFailedStates = diffModel.listStatements(testresult, p, (RDFNode) null).toList();
			if( pointsFailedStates.size() > 0 ) {
				if( pointsFailedStates.size() > 1 ) {
					throw new OslcInvalidXMLException("Only one instance of property allowed: rqm_qm:pointsFailed");
				}

				Statement stmt = pointsFailedStates.get(0);
				RDFNode pointsFailedObject = stmt.getObject();
				if( pointsFailedObject.isLiteral() == false ) {
					throw new OslcInvalidXMLException("Points Failed not specified as Integer");
				}

				params.pointsFailed = stmt.getLiteral().getInt();
				resourceModified = true;
			}
		}

		if( propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:pointsInconclusive") ) { 
			p = model.createProperty( "http://galbenia.net/ns/qm/rqm#", "pointsInconclusive" );
			List<Statement> pointsInconclusiveStates = diffModel.listStatements(testresult, p, (RDFNode) null).toList();
			if( pointsInconclusiveStates.size() > 0 ) {
				if( pointsInconclusiveStates.size() > 1 ) {
					throw new OslcInvalidXMLException("Only one instance of property allowed: rqm_qm:pointsInconclusive");
				}

				Statement stmt = pointsInconclusiveStates.get(0);
				RDFNode pointsInconclusiveObject = stmt.getObject();
				if( pointsInconclusiveObject.isLiteral() == false ) {
					throw new OslcInvalidXMLException("Points Inconclusive not specified as Integer");
				}

				params.pointsInconclusive = stmt.getLiteral().getInt();
				resourceModified = true;
			}
		}

		if( propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:pointsPassed") ) { 
			p = model.createProperty( "http://galbenia.net/ns/qm/rqm#", "pointsPassed" );
			List<Statement> pointsPassedStates = diffModel.listStatements(testresult, p, (RDFNode) null).toList();
			if( pointsPassedStates.size() > 0 ) {
				if( pointsPassedStates.size() > 1 ) {
					throw new OslcInvalidXMLException("Only one instance of property allowed: rqm_qm:pointsPassed");
				}

				Statement stmt = pointsPassedStates.get(0);
				RDFNode pointsPassedObject = stmt.getObject();
				if( pointsPassedObject.isLiteral() == false ) {
					throw new OslcInvalidXMLException("Points Passed not specified as Integer");
				}

				params.pointsPassed = stmt.getLiteral().getInt();
				resourceModified = true;
			}
		}

		if( propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:pointsDeferred") ) { 
			p = model.createProperty( "http://galbenia.net/ns/qm/rqm#", "pointsDeferred" );
			List<Statement> pointsDefferedStates = diffModel.listStatements(testresult, p, (RDFNode) null).toList();
			if( pointsDefferedStates.size() > 0 ) {
				if( pointsDefferedStates.size() > 1 ) {
					throw new OslcInvalidXMLException("Only one instance of property allowed: rqm_qm:pointsDeferred");
				}

				Statement stmt = pointsDefferedStates.get(0);
				RDFNode pointsDefferedObject = stmt.getObject();
				if( pointsDefferedObject.isLiteral() == false ) {
					throw new OslcInvalidXMLException("Points Deferred not specified as Integer");
				}

				params.pointsDeferred = stmt.getLiteral().getInt();
				resourceModified = true;
			}
		}

		if( propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:pointsSkipped") ) { 
			p = model.createProperty( "http://galbenia.net/ns/qm/rqm#", "pointsSkipped" );
			List<Statement> pointsSkippedStates = diffModel.listStatements(testresult, p, (RDFNode) null).toList();
			if( pointsSkippedStates.size() > 0 ) {
				if( pointsSkippedStates.size() > 1 ) {
					throw new OslcInvalidXMLException("Only one instance of property allowed: rqm_qm:pointsSkipped");
				}

				Statement stmt = pointsSkippedStates.get(0);
				RDFNode pointsSkippedObject = stmt.getObject();
				if( pointsSkippedObject.isLiteral() == false ) {
					throw new OslcInvalidXMLException("Points Skipped not specified as Integer");
				}

				params.pointsSkipped = stmt.getLiteral().getInt();
				resourceModified = true;
			}
		}

		if( propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:pointsPermFailed") ) { 
			p = model.createProperty( "http://galbenia.net/ns/qm/rqm#", "pointsPermFailed" );
			List<Statement> pointsPermFailedStates = diffModel.listStatements(testresult, p, (RDFNode) null).toList();
			if( pointsPermFailedStates.size() > 0 ) {
				if( pointsPermFailedStates.size() > 1 ){
					throw new OslcInvalidXMLException("Only one instance of property allowed: rqm_qm:pointsPermFailed");
				}

				Statement stmt = pointsPermFailedStates.get(0);
				RDFNode pointsPermFailedObject = stmt.getObject();
				if( pointsPermFailedObject.isLiteral() == false ) {
					throw new OslcInvalidXMLException("Points Perm Failed not specified as Integer");
				}

				params.pointsPermFailed = stmt.getLiteral().getInt();
				resourceModified = true;
			}
		}

		// The list starts with every stored step result and appends each newly referenced one, so
		// the post carries the complete set. References the integration service cannot resolve are
		// skipped. elementResultParams is filled whenever this branch runs, even when no step
		// result changed.
		if( propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:containsStepResult") ) { 
			p = model.createProperty( "http://galbenia.net/ns/qm/rqm#", "containsStepResult" );
			List<Statement> stepResultStates = diffModel.listStatements(testresult, p, (RDFNode) null).toList();
			
			List<IExecutionResultRestService.ParamsPostUpdateStepResult> stepResultsParams = new ArrayList<IExecutionResultRestService.ParamsPostUpdateStepResult>();
			for(IExecutionElementResultHandle existingStepResultHandle: resultItem.getStepResults()){
			    IExecutionElementResult existingStepResult = (IExecutionElementResult)repositoryItemService.fetchItem(existingStepResultHandle, null);
			    stepResultsParams.add(setStepResultParams(existingStepResult));
			}
			
			if( stepResultStates.size() > 0 ) {

				for(Statement stmt: stepResultStates) {
					RDFNode stepResultObject = stmt.getObject();
					if( stepResultObject.isURIResource() == false ) {
						throw new OslcInvalidXMLException("Step Result not specified as URI");
					}

					// Step results are resolved from their URIs through the integration service;
					// unlike create, they are fetched from the repository, not read from the
					// request body.
					IIntegrationServiceURI stepResultUri = 
						integrationSvc.resolveHref(URI.create(stmt.getResource().getURI()));
					IItemHandle stepResultHandle = 
						integrationSvc.resolve(stepResultUri);
					
					if(stepResultHandle != null){
						IExecutionElementResult stepResult = 
							(IExecutionElementResult)RepositoryUtils.fetchItem(repositoryItemService, stepResultHandle);
						stepResultsParams.add(setStepResultParams(stepResult));
					}
				}
				resourceModified = true;
			}
			
			params.elementResultParams = 
				stepResultsParams.toArray(new IExecutionResultRestService.ParamsPostUpdateStepResult[stepResultsParams.size()]);
		}

		// Weight follows the create rules: parsed from the literal text and checked with
		// Weights.isValidWeight before it is sent.
		if( propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:weight") ) { 
			p = model.createProperty( "http://galbenia.net/ns/qm/rqm#", "weight" );
			List<Statement> weightStates = diffModel.listStatements(testresult, p, (RDFNode) null).toList();
			if( weightStates.size() > 0 ) {
				if( weightStates.size() > 1 ) {
					throw new OslcInvalidXMLException("Only one instance of property allowed: rqm_qm:weight");
				}

				Statement stmt = weightStates.get(0);
				RDFNode weightObject = stmt.getObject();
				if( weightObject.isLiteral() == false ) {
					throw new OslcInvalidXMLException("Weight not specified as Integer");
				}

				Integer weight = Integer.valueOf(stmt.getString());
				if (Weights.isValidWeight(weight)) {
					params.weight = weight;
					resourceModified = true;
				} else if (weight != null) {
					throw new OslcInvalidXMLException(
						Messages.getClientString("Integration_OslcService_23", 
						new Object[] { "Weight" }) );
				}
			}
		}

		// The current team area is put in params first, so the post carries it even when the
		// request does not change it.
		if(resultItem.getProcessArea().getItemType()==ITeamArea.ITEM_TYPE){
			params.teamArea = resultItem.getProcessArea().getItemId().getUuidValue();
		}		
		
		// A team area found in the diff replaces the stored one and marks the resource as
		// modified.
		if( propertyList.isEmpty() || propertyList.hasProperty("process:teamArea") ) { 
			ITeamAreaHandle teamAreaHandle = getTeamArea(uri, testresult, diffModel, repositoryItemService) ;
			if (teamAreaHandle != null) {
				params.teamArea = teamAreaHandle.getItemId().getUuidValue(); 
				resourceModified = true;
			}
		}
		
		if( propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:formalReview") ) { 
			// enhanceProcess gets the stored owner, or getDefaultOwner when there is none, and
			// reports whether it changed any approval data.
			IContributorHandle defaultContributor = resultItem.getOwner()!=null ? resultItem.getOwner() : getDefaultOwner();
			if (enhanceProcess(uri, resultItem, diffModel, testresult, defaultContributor, 
						repositoryItemService, serverDescSvc, approvalRestSvc, approvalSvc, contribSvc)) {
				resourceModified = true;
			}
		}

		if( propertyList.isEmpty() || 
			propertyList.hasProperty("rqm_qm:channel") ) { 

			p = model.createProperty( "http://galbenia.net/ns/qm/rqm#", "channel" );

			List<String> channelAddedIDs = null;
			List<String> channelRemovedIDs = null;
			
			IIntegrationServiceURI integrationSvcUri = 
			  new IntegrationServiceURI( projectSvc, repositoryItemService );
	
			// Additions come from diffModel and removals from the stored model minus the incoming
			// one. Both arrays are set in this branch, empty when nothing changed, so the service
			// receives explicit lists.
			Model addedModel = diffModel;
				
			channelAddedIDs = getChannelIDs(
				integrationSvc, integrationSvcUri,
				addedModel, testresult);
			
			Model removedModel = currentTestResult.getModel().difference(model);
			
			channelRemovedIDs = getChannelIDs(
				integrationSvc, integrationSvcUri,
				removedModel, testresult);
			
			if( channelAddedIDs.size() > 0 ) {
				params.addChannelItemIds = channelAddedIDs.toArray(new String[channelAddedIDs.size()]);
				resourceModified = true;
			}
			else
			{
				params.addChannelItemIds = new String[0];
			}
	
			if( channelRemovedIDs.size() > 0 ) {
				params.removeChannelItemIds = channelRemovedIDs.toArray(new String[channelRemovedIDs.size()]);
				resourceModified = true;
			}
			else
			{
				params.removeChannelItemIds = new String[0];
			}
		}
		
		Set<String> modifiedAttributes = null;
		
		// With a property list, only the custom attributes it names are considered; with an empty
		// list, every custom attribute found in the diff is.
		if( propertyList.isEmpty() == false )
		{
			modifiedAttributes = new HashSet<String> ();
			
			for(String attributeKey : customAttrPropsSet)
			{
				if(propertyList.hasProperty(attributeKey) == true)
					modifiedAttributes.add(attributeKey);
			}
		}
		else
		{
			modifiedAttributes = customAttrPropsSet;
		}
		
		// Builds the full new attribute list: start from the stored attributes, drop those in the
		// reverse diff, then merge in added or changed ones. Untouched attributes are therefore
		// kept in the post.
		if(modifiedAttributes.isEmpty() == false)
		{
			//added or updated attributes
			JSONArray addedUpdatedCustomAttributesJSONArray = getCustomAttributeJSONArray(uri, diffModel, testresult, ItemScope.TESTCASE_RESULT_LITERAL, attrRestSvc, modifiedAttributes);
			
			//removed attributes
			JSONArray removedUpdatedCustomAttributesJSONArray = getCustomAttributeJSONArray(uri, reverseDiffModel, testresult, ItemScope.TESTCASE_RESULT_LITERAL, attrRestSvc, modifiedAttributes);

			if( addedUpdatedCustomAttributesJSONArray.isEmpty() == false ||
				removedUpdatedCustomAttributesJSONArray.isEmpty() == false)
			{
					JSONArray customAttributesJSONArray = getCustomAttributeJSONArray(uri, currentTestResultModel, testresult, ItemScope.TESTCASE_RESULT_LITERAL, attrRestSvc, customAttrPropsSet);
					
					removeCustomAttributesJSONArray(customAttributesJSONArray , removedUpdatedCustomAttributesJSONArray);
					
					mergeCustomAttributesJSONArray(customAttributesJSONArray , addedUpdatedCustomAttributesJSONArray);

					params.customAttributesJson = customAttributesJSONArray.size()>0?customAttributesJSONArray.toString():"";
					resourceModified=true;
			}
		}
		
		//Artifact Execution Variable Support
		if( propertyList.isEmpty() ||
			propertyList.hasProperty("rqm_qm:variable") ) { 
			
			// If the diff holds variables they are sent with appendVariableMap, so stored
			// variables are kept. Otherwise the full incoming variable set is sent, and it counts
			// as a change only if it differs from the stored variable map.
			List<IArtifactExecutionVariable> aevList = new ArrayList<IArtifactExecutionVariable>();

			JSONArray addedjsonArray = new JSONArray();
			JSONArray modifiedjsonArray = new JSONArray();
			JSONArray removedjsonArray = new JSONArray();
			JSONArray variablejsonArray = new JSONArray();

			processVariableJsons(uri, diffModel, testresult, aevList, addedjsonArray,
	                modifiedjsonArray, removedjsonArray, variablejsonArray,execVarRestSvc, execVarValueRestSvc);
			if(variablejsonArray.size() > 0)
			{
				params.variableJson = variablejsonArray.toString();
				//sending this flag to indicate the servlet to append to existing aevs instead of replacing
				params.appendVariableMap = true;
				resourceModified = true;
			}
			//when some property (e.g. title) of the execution result is updated, we need to send over the existing variable values to avoid overwrite
			else
			{
				processVariableJsons(uri, model, testresult, aevList, 
											addedjsonArray, modifiedjsonArray, removedjsonArray, variablejsonArray,execVarRestSvc, execVarValueRestSvc);
				params.variableJson = variablejsonArray.toString();	
				resourceModified = resourceModified ||  isExecutionVariableChanged(variablejsonArray, resultItem.getVariableMap());	
			}
		}
		
		// Attachments are compared with the stored ones using the full incoming model. A request
		// with no attachment statements at all leaves attachments untouched, because this branch
		// needs at least one statement.
		if( propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:attachment") ) { 
			p = model.createProperty( "http://galbenia.net/ns/qm/rqm#", "attachment" );
			List<Statement> attachments = model.listStatements(testresult, p, (RDFNode) null).toList();
			if( attachments.size() > 0 ) {
				AbstractOslcLifecycleManager<Resource>.AddRemoveDetails details = getIntegrationResourceAddRemoveDetails(
					resultItem.getAttachments(), testresult, "http://galbenia.net/ns/qm/rqm#", "attachment", true, 
					integrationSvc);

				if( details.addUUIDs.length > 0 || details.removeUUIDs.length > 0 ) {
					params.addAttachmentItemIds = details.addUUIDs;
					params.removeAttachmentItemIds = details.removeUUIDs;
					resourceModified = true;
				}
			}
		}

		// Step Three - Make the service call				
		params.newExecutionResult = false;
		params.projectArea = uri.getProjectAreaHandle().getItemId().getUuidValue();
		// Repeats the team area default, in case a step above left teamArea null while the stored
		// process area is a team area.
		if(params.teamArea == null && resultItem.getProcessArea().getItemType()==ITeamArea.ITEM_TYPE){
			params.teamArea = resultItem.getProcessArea().getItemId().getUuidValue();
		}
		// A second load gives the numeric id that tells the service which result to update.
		params.id = getTestResult(uri).getId(); // update result
		
		// The state id named in the request is preferred; without one, the current stored state is
		// used.
		if (uri.getStateId() != null) {
			params.resultStateId = uri.getStateId();
		} else {
			params.resultStateId = getCurrentStateId(uri);
		}

		// check this at the very end after resolving params.teamArea
		params.incrementStateOnly = !resourceModified;

		// resultItem now holds the posted item, which the link steps below reconcile against.
		resultItem = testresultRestSvc.postExecutionResult(params);

		// Change-request, build and deployment links are reconciled only for properties the list
		// allows, passing false to mark the update path.
		if( propertyList.isEmpty() || propertyList.hasProperty("oslc_qm:affectedByChangeRequest") ) { 
			p = model.createProperty( "http://open-services.net/ns/qm#", "affectedByChangeRequest" );
			reconcileCmIntegrationLinks(uri, "com.ibm.rqm.execution.linktype.eresultrelatedtodefect", resultItem, testresult, p, uri.getProjectAreaHandle(), false);
		}

		if( propertyList.isEmpty() || propertyList.hasProperty("oslc_qm:relatedChangeRequest") ) { 
			p = model.createProperty( "http://open-services.net/ns/qm#", "relatedChangeRequest" );
			reconcileCmIntegrationLinks(uri, "com.ibm.rqm.execution.linktype.relatedtestresult", resultItem, testresult, p, uri.getProjectAreaHandle(), false);
		}

		if( propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:executedOnBuild") ) { 

			Property property = model.createProperty( "http://galbenia.net/ns/qm/rqm#", "executedOnBuild" );
			reconcileLinks("com.ibm.rqm.execution.linktype.executedonbuild", resultItem, testresult, property, uri.getProjectAreaHandle(), false);

		}
		if( propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:executedOnDeployment") ) { 

			Property property = model.createProperty( "http://galbenia.net/ns/qm/rqm#", "executedOnDeployment" );
			reconcileLinks("com.ibm.rqm.execution.linktype.executedondeployment", resultItem, testresult, property, uri.getProjectAreaHandle(), false);

		}
		
		// The URI receives the new state id, so the caller can report the state produced by this
		// update.
		uri.setStateId(CommonUtils.resolveStateId(resultItem, repositoryItemService));

		if (PerfLog.isOslcEnabled())
			PerfLog.log_oslc(getResourceType(), "TestResultLifecycleManager.update", 
			    System.currentTimeMillis()-start);
		
		// Returns the incoming resource, not a fresh read of the stored result.
		return testresult;
	}
	
	/**
	 * Resolves a single executedOnBuild URI to a local build record and copies its id and item id
	 * into params, clearing removeBuildLink. Returns true only when a record was found. No
	 * statement, a non-URI object or a build that does not resolve locally leaves params unchanged
	 * and returns false. Several statements, or a malformed URI, fail the request.
	 */
	private boolean setBuildParams(IIntegrationService integrationSvc, IRepositoryItemService repositoryItemService,
			IInternalOslcService internalOslcSvc, IExecutionResultRestService.ParamsPostExecResult params,
			 List<Statement> exeOnBuildStatements) throws OslcLifecycleOperationException, TeamRepositoryException, OslcServiceUriException {
		boolean resourceModified = false;
	   	if (exeOnBuildStatements.size() > 0) {
			if (exeOnBuildStatements.size() > 1) {
                throw new OslcInvalidXMLException("Only one instance of property allowed: rqm_qm:executedOnBuild");
            }
			Statement stmt = exeOnBuildStatements.get(0); 
			RDFNode exeOnBuildObject = stmt.getObject();
			if (exeOnBuildObject.isURIResource()) {
				String buildURL = stmt.getResource().getURI();
				try {
					URI buildURI = new URI(buildURL);
					IBuildRecordHandle brHandle = ExecutionBuildInfoUtil.resolve2LocalBuildRec(getPublicRepositoryURL(), integrationSvc, internalOslcSvc, repositoryItemService, buildURI);
					if (brHandle != null) {
					 // Fetches only the id and name features; the item id comes from the item
					 // without needing a feature.
					 IBuildRecord buildRecord = (IBuildRecord) repositoryItemService.fetchItem(brHandle, 
			 			new String[] { BuildintegrationPackage.eINSTANCE.getBuildRecord_Id().getName(), 
             				BuildintegrationPackage.eINSTANCE.getBuildRecord_Name().getName()});
					 
					 params.buildId = Integer.toString(buildRecord.getId());
					 params.buildRecordItemId = buildRecord.getItemId().getUuidValue();
					 params.removeBuildLink = false;
					 resourceModified = true;
					}
				} catch (URISyntaxException e) {
					throw new OslcInvalidXMLException("Build Resource URI - ["+buildURL+"]does not have the right URI format");
				} 
			}
		}
		return resourceModified;
	}
    
    /**
     * Whitelist used by create: known names in each namespace, any predicate in the RDF namespace,
     * and custom attributes. With isCreate, an unknown name in the custom attribute namespace is
     * accepted and registered in customAttrPropsSet, unless its prefix:name is already a supported
     * property.
     */
    private boolean isValidProperty(Property p, boolean isCreate, Set<String> customAttrPropsSet,
    		String customAttributeNSPrefix, String customAttributeNS) {
    	boolean validProperty = false;
    	
		// See if it is in the list of read-only and updatable properties
		String namespace = p.getNameSpace();
		String name = p.getLocalName();
		if ("http://purl.org/dc/terms/".equals(namespace)) {
			if ("title".equals(name) ||
				"contributor".equals(name)) {
				validProperty = true;
			}
		} else if ("http://open-services.net/ns/qm#".equals(namespace)) {
			if ("status".equals(name) ||
			    "affectedByChangeRequest".equals(name) ||
				"relatedChangeRequest".equals(name) ||
				"executesTestScript".equals(name) ||
				"producedByTestExecutionRecord".equals(name) ||
				"reportsOnTestCase".equals(name)) {
				validProperty = true;
			}
		} else if ("http://galbenia.net/ns/qm/rqm#".equals(namespace)) {
			if ("category".equals(name) ||
			    "verdict".equals(name) ||
				"executedOnDeployment".equals(name) ||
				"executedOnBuild".equals(name) ||
				"startTime".equals(name) ||
				"endTime".equals(name) ||
				"numberOfIterations".equals(name) ||
				"log".equals(name) ||
				"pointsAttempted".equals(name) ||
				"pointsBlocked".equals(name) ||
				"pointsFailed".equals(name) ||
				"pointsInconclusive".equals(name) ||
				"pointsPassed".equals(name) ||
				"pointsDeferred".equals(name) ||
				"pointsSkipped".equals(name) ||
				"pointsPermFailed".equals(name) ||
				"containsStepResult".equals(name) ||
				"weight".equals(name) ||
				"teamArea".equals(name) ||
				"formalReview".equals(name) ||
				"channel".equals(name) ||
				"eSignature".equals(name) ||
				"variable".equals(name) ||
				"attachment".equals(name) ||
				"rqm_qm:stepResultsUpdateStatus".equals(name) ||
				"richTextSection".equals(name) ||
				"copiedFrom".equals(name) ||
				"copiedRoot".equals(name)) {
				validProperty = true;
			}
		} else if ("http://galbenia.net/ns/auto/rqm#".equals(namespace)) {
			if ("executedOnMachine".equals(name)) {
                validProperty = true;
			}
			
		} else if ("http://www.w3.org/1999/02/22-rdf-syntax-ns#".equals(namespace)) {
			// Any predicate in the RDF namespace, such as rdf:type, is accepted.
			validProperty = true;
		} else if ("http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/".equals(namespace)) {
			if ("hasWorkflowState".equals(name)) {
				validProperty = true;
			}
		} else if ("http://galbenia.net/ns/process#".equals(namespace)) {
			if ("projectArea".equals(name) ||
					"teamArea".equals(name)) {
				validProperty = true;
			}
		} else if (customAttributeNS.equals(namespace)) {
	   		// Prefix "ca" and local name "size" give "ca:size", the form kept in
	   		// customAttrPropsSet.
	   		StringBuilder fullPropName = new StringBuilder(customAttributeNSPrefix);

			fullPropName.append(":");
			fullPropName.append(name);
			if (customAttrPropsSet.contains(fullPropName.toString())) {			
				validProperty = true;
			} else if (isCreate) {
				// On create, register a new custom attribute unless it clashes with a supported property
				if (! isSupportedProperty(fullPropName.toString())) { 
					// Changes the caller's set, so later statements with this name, and the custom
					// attribute JSON built after the loop, both see the new attribute.
					customAttrPropsSet.add(fullPropName.toString());
					validProperty = true;
				}
			}
		}
  
    	return validProperty;
    }
    
    /**
     * The URL is built from the result's numeric id, the same way getConceptResource builds
     * dcterms:relation.
     */
    public URI resolveReportableResourceUri( IOslcServiceUri uri ) throws TeamRepositoryException
    {
		return createReportableResourceUrl(uri, getTestResult(uri).getId());
    }
    
    /**
     * Loads the execution result at the URI's item id and, when given, its state id. A
     * ClassCastException from another item type becomes TeamRepositoryException, and a null item
     * becomes ItemNotFoundException.
     */
    private IExecutionResult getTestResult(IOslcServiceUri uri) throws TeamRepositoryException {
    	
		IExecutionResultHandle resultHandle = (IExecutionResultHandle)IExecutionResult.ITEM_TYPE.createItemHandle(uri.getItemId(), uri.getStateId()); 
		IExecutionResult er = null;
		try {
		  
		  er = (IExecutionResult)getItemFromRepository(resultHandle);
		} catch (ClassCastException cce)  {
			 throw new TeamRepositoryException (cce);
		}

		if (er == null) {
			throw new ItemNotFoundException("TestResult not found with id " + uri.getItemId());
		}
		
		// An archived result may still be a clone made for snapshot support; such clones
		// can be retrieved, so they are not rejected here.
		if (er.isArchived() && !er.isClonedForSnapshot()) {
			throw new ItemArchivedDeletedException("TestResult is archived and cannot be retrieved from this request type.");
		}
		
		// Cache each step result together with the result and its 1-based index
		List<IExecutionElementResultHandle> stepresults = er.getStepResults();
		// Each step is cached with the result and its 1-based index: in a result with steps s1, s2
		// and s3, s2 is stored under its item id with index 2.
		for(int index = 0; index < stepresults.size(); index++) {
			IExecutionElementResultHandle step = stepresults.get(index);
			ITestScriptStepResultService.ResultWithIndex resultWithIndex = new ITestScriptStepResultService.ResultWithIndex(er,index+1);
			TestScriptStepResultService.putOnCache(step.getItemId(), resultWithIndex);
		}
			
		
		return er;
	}
    
    /**
     * Uses the integration service's "channel" GET handler; returns null when the URI does not
     * lead to a channel.
     */
    private UUID getChannelUUID(IIntegrationServiceURI uri, IIntegrationService integrationService)
			throws TeamRepositoryException {
    	
		IURIHandler<?> channelGetHandler = integrationService.getHandler("channel", "GET");
		
        ChannelHandle channelH = (ChannelHandle) channelGetHandler.getItem(uri);
		if (channelH != null) {

			return channelH.getItemId();
		}

		return null;
	}
    
    
    /**
     * The QM OSLC service, fetched on each call.
     */
    protected IOslcService getOslcService() {
		return (IOslcService)getService(IOslcQmService.class);
	}
  
    /**
     * Asks the suite result REST service which groups contain this result, by numeric result id
     * and, when known, the UUID of the result's process area.
     */
    private IExecutionResultGroup[] getExecutionResultGroup(IExecutionResult er) throws TeamRepositoryException {
		IExecutionResultGroupRestService ergService = (IExecutionResultGroupRestService) getService(IExecutionResultGroupRestService.class);
		IExecutionResultGroupRestService.ParamsGetExecResultGroup paramsErg = new IExecutionResultGroupRestService.ParamsGetExecResultGroup();
		IProcessAreaHandle processAreaHandle = er.getProcessArea();
		if (processAreaHandle != null) {
			paramsErg.projectArea = processAreaHandle.getItemId().getUuidValue();
		}
		paramsErg.resultId = er.getId();
		return ergService.getExecutionResultGroup(paramsErg);
	}
  
    /**
     * True for any non-empty string, whitespace included; null and "" give false.
     */
    private boolean isSet(String value) {
		if (value == null || value.length() == 0) {
			return false;
		}
		
		return true;
	}

	/**
	 * Converts a step result item into update parameters. Rich text fields are read back from
	 * deferred content, step type defaults to the execution element type, and the comment falls
	 * back to the older comment field when the newer one is blank.
	 */
	private IExecutionResultRestService.ParamsPostUpdateStepResult setStepResultParams(IExecutionElementResult stepResult) throws TeamRepositoryException {
        IContentService contentService = (IContentService) getService(IContentService.class);

		IExecutionResultRestService.ParamsPostUpdateStepResult params = new IExecutionResultRestService.ParamsPostUpdateStepResult();
        params.stepResultItemId = stepResult.getItemId();
        
        params.resultElementStateTypeId = stepResult.getResult();
        
        // flatten the properties into type, key, value triples
        List<IPropertyEntry> properties = stepResult.getProperties();
	    // Properties are flattened into type, key, value triples: two entries give six strings.
	    // With no entries the field is null rather than an empty array.
	    List<String> props = new ArrayList<String>();
	    for (IPropertyEntry property : properties) {
		  props.add(property.getPropertyType());
		  props.add(property.getKey());
		  props.add(property.getValue());
	    }
	    params.addProperties = props.size() > 0 ? props.toArray(new String[props.size()]) : null;
        
        
        params.startTime = stepResult.getStartTime();
        params.endTime = stepResult.getEndTime();
        params.actualResult = CommonUtils.fromContentDeferred(contentService, stepResult.getActualResultCD());
        params.expectedResult = CommonUtils.fromContentDeferred(contentService, stepResult.getExpectedResultCD());
        params.description = CommonUtils.fromContentDeferred(contentService, stepResult.getDescriptionCD());
        params.compare = stepResult.getCompare();
        params.comment =  stepResult.getComment2();
        // getComment2 is preferred; null or whitespace-only text falls back to getComment.
        if(params.comment == null || params.comment.trim().length() == 0){
       	 params.comment = stepResult.getComment();
        }
        params.stepType = stepResult.getStepType();
        // A step with no type is sent as an execution element step.
        if (params.stepType == null) {
        	params.stepType = IManualExecutionScript.EXECUTION_ELEMENT_TYPE;
        }
        // The keyword type is sent only for keyword steps, read from the step's keyword type
        // value.
        if((stepResult.getStepType() != null) && (stepResult.getStepType().equals(IManualExecutionScript.KEYWORD_ELEMENT_TYPE) ) ) {
        	params.keywordStepType=stepResult.getKeywordType().getValue();
        }
        params.datapoolRowNumber = stepResult.getDatapoolRowNumber();
        
        return params;
	}

	// Resolves the channels referenced in the Jena model to their item ids
    protected List<String> getChannelIDs(IIntegrationService integrationSvc, IIntegrationServiceURI integrationSvcUri, Model model, Resource resource) throws TeamRepositoryException {
		// Collects the channel item ids referenced from resource in the given model. create passes
		// the request; update passes the diff for additions and the reverse difference for
		// removals. A non-resource object fails the request, and an unresolved channel is left
		// out.
		Property p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "channel");
		
	    List<String> channelIDs = new ArrayList<String>();
	     	
	    List<Statement> channelStates = model.listStatements(resource, p, (RDFNode)null).toList();
	    if (channelStates.size() > 0) {
	    	for (Statement stmt : channelStates) {
	    		RDFNode channelObject = stmt.getObject();
	    		if( !channelObject.isResource()) {
	    			throw new OslcInvalidXMLException("Channel not specified as integration URI");
	    		}

	    		String channelUriStr = stmt.getResource().getURI();
	    	    IIntegrationServiceURI channelUri = integrationSvcUri.resolveHref(channelUriStr);
	    	    UUID id = getChannelUUID(channelUri, integrationSvc);
	    	    if (id != null) {
	    	    	channelIDs.add(id.getUuidValue());
	    	    }
	    	}
	    	return channelIDs;
	    }
	    
	    return channelIDs;
    }
    
    /**
     * Stores text as repository content. XHTML types go through the mapping content service, any
     * other type through the plain content service, and a null type is stored as text/plain
     * through the plain service.
     */
    protected IContent createIContent(String content, String contentType) throws TeamRepositoryException
    {
        if(contentType == null) 
        {
        	contentType = "text/plain";
        }
        else if (CommonUtils.isXHTMLContentType(contentType)) 
        {
    	    return ((IMappingContentService)getService(IMappingContentService.class)).storeText(content, contentType);
        }
        
       
        IContentService contentService = (IContentService)getService(IContentService.class);
        return contentService.storeText(contentType, content, null);
	}
}
