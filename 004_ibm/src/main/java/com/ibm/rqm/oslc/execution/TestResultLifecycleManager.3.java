package com.ibm.rqm.oslc.execution;

import com.hp.hpl.jena.datatypes.xsd.XSDDateTime;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.rqm.common.service.IInternalOslcService;
import com.ibm.rqm.common.service.IMappingContentService;
import com.ibm.rqm.common.service.rest.IExecutionVariableRestService;
import com.ibm.rqm.common.service.rest.IExecutionVariableValueRestService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.execution.common.IExecutionElementResult;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultRestService;
import com.ibm.rqm.execution.common.service.rest.ITestcaseExecutionRecordRestService;
import com.ibm.rqm.integration.common.DuplicateResourceException;
import com.ibm.rqm.integration.common.IIntegrationServiceURI;
import com.ibm.rqm.integration.service.IIntegrationService;
import com.ibm.rqm.integration.service.IntegrationServiceURI;
import com.ibm.rqm.integration.service.PerfLog;
import com.ibm.rqm.oslc.AbstractOslcLifecycleManager;
import com.ibm.rqm.oslc.Messages;
import com.ibm.rqm.oslc.common.IOslcQmService;
import com.ibm.rqm.oslc.common.IOslcService;
import com.ibm.rqm.oslc.common.IOslcServiceUri;
import com.ibm.rqm.oslc.common.OslcInvalidXMLException;
import com.ibm.rqm.oslc.common.OslcLifecycleOperationException;
import com.ibm.rqm.oslc.common.OslcServiceUriException;
import com.ibm.rqm.oslc.internal.util.OslcUtils;
import com.ibm.rqm.oslc.internal.util.RdfUtils;
import com.ibm.rqm.oslc.internal.util.UriUtils;
import com.ibm.rqm.oslc.internal.util.Weights;
import com.ibm.rqm.oslc.suite.TestResultAbstractLifecycleManager;
import com.ibm.rqm.planning.common.IArtifactExecutionVariable;
import com.ibm.rqm.planning.common.model.ItemScope;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.service.rest.ICategoryTypeRestService;
import com.ibm.rqm.planning.common.service.rest.ICustomAttributeRestService;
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
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class TestResultLifecycleManager extends TestResultAbstractLifecycleManager {

    /**
     * Creates an execution result from the given test result resource: reads the
     * statements of the model, resolves the linked test case, script, execution
     * record, build, timing, points, step results, weight, team area, channels,
     * custom attributes and variables, then posts the result and reconciles its links.
     */
    @Override
    public IOslcServiceUri create(IOslcServiceUri uri, Resource testresult)
        throws OslcLifecycleOperationException, TeamRepositoryException {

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
        // The start time feeds only the performance log at the end.
        long start = System.currentTimeMillis();
        Model model = testresult.getModel();

         // The custom attribute property set is used both to validate properties in the loop and
         // to build the custom attribute JSON later.
         Set<String> customAttrPropsSet = getCustomAttrPropsSet(uri, model);
         String customAttributeNSPrefix = getResourceShapeNSPrefix(uri, model);
         String customAttributeNS = getResourceShapeNameSpace(uri);

        IExecutionResultRestService.ParamsPostExecResult params = new IExecutionResultRestService.ParamsPostExecResult();
        Property p;
        StmtIterator stmtIter = model.listStatements(testresult, null, (RDFNode) null);
        boolean isPleEnabledOnProjArea = isPLEEnabledInProjectArea(uri);
        while (stmtIter.hasNext()) {
            Statement stmt = stmtIter.next();
            Property property = stmt.getPredicate();
            String namespace = property.getNameSpace(), name = property.getLocalName();
            // Properties outside the shape or custom attribute set are logged and skipped, not
            // rejected, so unknown input never aborts the create.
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
                    IContributorHandle contributorHandle = this.getContributor(stmt);
                    // The contributor item is loaded to get its user id, which is what
                    // params.owner expects.
                    IContributor contributor = (IContributor) getSubItemFromRepository(contributorHandle);
                    params.owner = contributor.getUserId();
                }
            } else if("http://open-services.net/ns/qm#".equals(namespace)) {
                if("status".equals(name)) {
                    params.state = stmt.getString();
                }
            } 
            // Runs for every valid property so that a link type unsupported under PLE is caught
            // even on predicates this loop does not map.
            checkForUnsupportedLinkTypeInRequestModelIfPLEEnabled(isPleEnabledOnProjArea, property, uri);
        }

        List<String> categoryUuids = getCategoryUUIDs(testresult, uri.getProjectAreaHandle(), uri
                .getItemType().getName(), querySvc, integrationSvc, (ICategoryTypeRestService) getService(ICategoryTypeRestService.class));
        // Category UUIDs are sent as one comma-separated string, e.g. "a,b". With no categories
        // the field is left unset.
        if(categoryUuids.size() > 0) {
            params.categories = StringUtils.join(categoryUuids.iterator(), ',');
        }

        p = model.createProperty("http://open-services.net/ns/qm#", "executesTestScript");
        List<Statement> scriptStatements = model.listStatements(testresult, p, (RDFNode) null).toList();
        if (scriptStatements.size() > 0) {
            // The script link is single-valued; two values are an error, not a choice.
            if(scriptStatements.size() > 1) {
                throw new OslcInvalidXMLException("Only one instance of property allowed: oslc_qm:executesTestScript");
            }
            Statement stmt = (Statement) scriptStatements.get(0);
            RDFNode scriptObject = stmt.getObject();
            // A literal or blank node cannot name a script, and only a resource URI yields an item
            // id.
            if (!scriptObject.isURIResource()) {
                throw new OslcInvalidXMLException("TestScript not specified as URI");
            }
            String scriptUriStr = stmt.getResource().getURI();
            IOslcServiceUri scriptUri = oslcService.createUri(scriptUriStr);
            // A collection or query URI has no single item id, so only RESOURCE request types are
            // taken.
            if (scriptUri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE) {
                throw new OslcServiceUriException("invalid TestScript link " + scriptUri);
            }
            params.script = scriptUri.getItemId().getUuidValue();
        }

        p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "verdict");
        List<Statement> verdictStatements = model.listStatements(testresult, p, (RDFNode) null).toList();
        if (verdictStatements.size() > 0) {
            // Only the first verdict statement is read; extra verdict statements are not rejected
            // here. getResource fails on a literal verdict value.
            String verdictUri = verdictStatements.iterator().next().getResource().getURI();
            String state = OslcUtils.resolveTestResultStateId(verdictUri, 
                    oslcService.getResourceShapeUri(uri).getConceptResourceURI());
            // A verdict URI that the resource shape's concept resources cannot resolve is
            // rejected, not stored as raw text.
            if (state == null) {
                throw new OslcInvalidXMLException("Invalid verdict URI: " + verdictUri);
            }
            // An explicit oslc_qm:status must name the same state the verdict resolves to. A blank
            // or whitespace-only status is treated as absent, and either way the resolved verdict
            // state overwrites params.state.
            if(params.state != null && params.state.trim().length() > 0) {
                if(!params.state.equals(state)) {
                    throw new OslcInvalidXMLException("The value provided for olsc_qm:TestResult#status and rqm_qm:TestResult#verdict must refer to the same status");
                }
            }
            params.state = state;
        }

        p = model.createProperty("http://open-services.net/ns/qm#", "reportsOnTestCase");
        List<Statement> caseStatements = model.listStatements(testresult, p, (RDFNode) null).toList();
        // Only exactly one oslc_qm:reportsOnTestCase lets creation go on; with zero or more than
        // one the whole block is skipped and the method ends in the exception at the bottom. Every
        // later step depends on the test case UUID set here.
        if (caseStatements.size() == 1) {
        	Statement stmt = (Statement) caseStatements.get(0);
        	RDFNode caseObject = stmt.getObject();
        	if (!caseObject.isURIResource()) {
        		throw new OslcInvalidXMLException("TestCase not specified as URI");
        	}
        	String caseUriStr = stmt.getResource().getURI();
        	IOslcServiceUri caseUri = oslcService.createUri(caseUriStr);
        	// As with the script, only a single-resource URI gives a usable test case UUID.
        	if (caseUri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE) {
        		throw new OslcInvalidXMLException("invalid TestCase link " + caseUri);
        	}
        	String tcUUID = caseUri.getItemId().getUuidValue();
        	// Keeps a test case already present in params; otherwise the reportsOnTestCase UUID
        	// becomes the reference the record check compares against.
        	if(params.testCase == null) {
        		params.testCase = tcUUID;
        	}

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
                // Covers both a post that returns null and a duplicate exception that carries no
                // item.
                if(ter == null) {
                    throw new OslcInvalidXMLException("Default Test Execution Record cannot be created");
                }
                params.ewiItemId = ter.getItemId().getUuidValue();
            }
            
            // The property is kept because the same predicate is used again after posting to
            // reconcile build links.
            Property propertyExeOnBuild = model.createProperty("http://galbenia.net/ns/qm/rqm#", "executedOnBuild");
            List<Statement> exeOnBuildStatements = model.listStatements(testresult, propertyExeOnBuild, (RDFNode) null).toList();
            setBuildParams(integrationSvc, repositoryItemService, internalOslcSvc, params, exeOnBuildStatements);

            String stateId = this.getWorkflowStateId(uri, model, testresult, IWorkflowService.WorkflowType.TESTCASERESULT, workflowService);
            // The initial workflow state is applied only when the request carries no state. A
            // project area with no initial state for test results cannot create one, so the
            // request fails.
            if(stateId == null) {
                StateInfo initState = workflowService.getInitialStateInfo(uri.getProjectAreaHandle(), IWorkflowService.WorkflowType.TESTCASERESULT.name());
                if(initState == null) {
                    String msg = Messages.getClientString("LifecycleManagerWorkFlowInitialStateError",
                            new Object[]{UriUtils.getResourceName(getResourceType())});
                    throw new OslcLifecycleOperationException(msg);
                }
                params.workflowState = initState.getId();
            }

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
                // A literal that is not an xsd:dateTime is accepted but silently ignored, leaving
                // endTime unset.
                if (endTime instanceof XSDDateTime) {                    
                    Calendar calendar = ((XSDDateTime) endTime).asCalendar();
                    params.endTime = calendar.getTimeInMillis();
                }
            }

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
                // Same rule as endTime: a non-dateTime literal is dropped without error.
                if (startTime instanceof XSDDateTime) {                    
                    Calendar calendar = ((XSDDateTime) startTime).asCalendar();
                    params.startTime = calendar.getTimeInMillis();
                }
            }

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
                // getInt fails on a literal whose value cannot be read as an integer, so a
                // malformed count aborts the create.
                params.iterations = stmt1.getLiteral().getInt();
            }
         
            p = model.createProperty("http://galbenia.net/ns/auto/rqm#", "executedOnMachine");
            List<Statement> labresourceStates = model.listStatements(testresult, p, (RDFNode) null).toList();
            if(labresourceStates.size() > 0) {
            	if(labresourceStates.size() > 1) {
                    throw new OslcInvalidXMLException("Only one instance of property allowed: rqm_auto:executedOnMachine");
                }
            	Statement stmt1 = (Statement) labresourceStates.get(0);
                RDFNode labresourceObject = stmt1.getObject();
                // Unlike the other links, this check accepts any resource, not only a URI
                // resource.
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
            List<IExecutionResultRestService.ParamsPostUpdateStepResult> stepResultsParams = new ArrayList<IExecutionResultRestService.ParamsPostUpdateStepResult>();
            
            IContentService contentSvc = (IContentService) getService(IContentService.class);
            IMappingContentService mapContentSvc = (IMappingContentService) getService(IMappingContentService.class);
            if(stepResultStates.size() > 0) {
                // Step results are added in the order the model lists the statements, and that
                // order is what the posted array carries.
                for(Statement stmt1 : stepResultStates) {
                    try {
                    RDFNode stepResultObject = stmt1.getObject();
                    Resource stepResultResource = model.getResource(stepResultObject.asResource().getURI());
                    
                    IExecutionElementResult stepResult = (IExecutionElementResult) IExecutionElementResult.ITEM_TYPE.createItem();
                    //actual result property                        
                    String actualResult = RdfUtils.getPropertyStringValue(stepResultResource, model.createProperty("http://galbenia.net/ns/qm/rqm#", "actualResult"));
                    if(actualResult != null && !actualResult.isEmpty()) {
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
                        IContributorHandle tester = contribSvc.getContributorForURI(testerUri);
                        stepResult.setTestedBy((IContributorHandle)tester);
                    }
                    
                    stepResultsParams.add(setStepResultParams(stepResult));
                    } catch (Exception e) {
                        throw new OslcInvalidXMLException("Invalid Step Result is specified");
                    }
                }
            }
            // Always set, as an empty array when no step results were sent.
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
                // The weight is parsed from the lexical string, so a literal such as "abc" raises
                // NumberFormatException rather than the invalid-XML message. Only values Weights
                // accepts are stored; any other value is rejected.
                Integer weight = Integer.valueOf(stmt1.getString());
                if(Weights.isValidWeight(weight)) {
                    params.weight = weight;
                } else if(weight!=null){
                    throw new OslcInvalidXMLException(Messages.getClientString("Integration_OslcService_23", new Object[] {"Weight"}));
                }
            }

            ITeamAreaHandle teamAreaHandle = getTeamArea(uri, testresult, model,
                    repositoryItemService);

            // The team area is optional; without one the result keeps the default team area
            // handling.
            if (teamAreaHandle != null)
                params.teamArea = teamAreaHandle.getItemId().getUuidValue();
            IIntegrationServiceURI integrationSvcUri = new IntegrationServiceURI(projectSvc, repositoryItemService);
            List<String> channelAddedIDs = getChannelIDs(integrationSvc, integrationSvcUri, model, testresult);
            // Always set, as an empty array when there are no channels.
            params.addChannelItemIds = channelAddedIDs.toArray(new String[channelAddedIDs.size()]);

            params.customAttributesJson = getCustomAttributeJSON(uri, model, testresult,
                    ItemScope.TESTCASE_RESULT_LITERAL, attrRestSvc, customAttrPropsSet);
            
            //variable json and value json
            List<IArtifactExecutionVariable> aevList = new ArrayList<IArtifactExecutionVariable>();
            JSONArray addedjsonArray = new JSONArray();
            JSONArray modifiedjsonArray = new JSONArray();
            JSONArray removedjsonArray = new JSONArray();
            JSONArray variablejsonArray = new JSONArray();
            processVariableJsons(uri, model, testresult, aevList, addedjsonArray, modifiedjsonArray,
                          removedjsonArray, variablejsonArray, execVarRestSvc, execVarValueRestSvc);
            // An empty string, not null, signals that there are no variables.
            params.variableJson = (variablejsonArray.size() > 0) ? variablejsonArray.toString() : "";

            /*
             * process attachments if any
             */
            List<? extends IItemHandle> emptyList = Collections.emptyList();
            // Against an empty current list every attachment in the request counts as an addition.
            AbstractOslcLifecycleManager<Resource>.AddRemoveDetails details = getIntegrationResourceAddRemoveDetails(emptyList, testresult, "http://galbenia.net/ns/qm/rqm#", "attachment", true, integrationSvc);
            // The attachment ids are set only when something is added, leaving the field unset
            // otherwise.
            if (details.addUUIDs.length > 0) {
            	params.addAttachmentItemIds = details.addUUIDs ;
            }
            // Both flags mark the post as a new item, so the service creates rather than updates.
            params.newExecutionResult = true;
            params.isNewItem = true;
            params.projectArea = uri.getProjectAreaHandle().getItemId().getUuidValue();
            // Links below need the stored item, so they can only be reconciled after this post
            // succeeds.
            IExecutionResult Testresult = testresultRestSvc.postExecutionResult(params);

            // affectedByChangeRequest links
            p = model.createProperty("http://open-services.net/ns/qm#", "affectedByChangeRequest");
            // Defect links are reconciled against the newly created result using the link type id
            // given here.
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
            // Deployment links are read from the request only at this point, unlike build links,
            // which were also used to set params.
            reconcileLinks("com.ibm.rqm.execution.linktype.executedondeployment", Testresult, testresult, property, uri.getProjectAreaHandle(), true);

            // Falls back to the default owner when no contributor gave the result an owner.
            IContributorHandle defaultContributor = (Testresult.getOwner() != null) ? Testresult.getOwner() : getDefaultOwner();
            // Process enhancements need the stored result and an owner, which is why this step
            // follows the post and the owner fallback.
            enhanceProcess(uri, Testresult, model, testresult, defaultContributor,
                    repositoryItemService,
                    serverDescSvc,
                    approvalRestSvc, approvalSvc, contribSvc);
            
            // The returned URI points at the created result, not at the request URI.
            IOslcServiceUri newUri = oslcService.createResourceUri(
                               uri.getProjectAreaHandle(), IExecutionResult.ITEM_TYPE, Testresult.getItemId());

            // The state id comes from the stored item so the caller receives the state that was
            // actually saved.
            newUri.setStateId(CommonUtils.resolveStateId(Testresult, repositoryItemService));

            // The elapsed time covers the whole create, including all lookups and the post.
            if(PerfLog.isOslcEnabled()) {
                PerfLog.log_oslc(getResourceType(), "TestResultLifecycleManager.create", System.currentTimeMillis() - start);
            }
        	return newUri;
        }
        // Reached whenever the reportsOnTestCase count is not exactly one, so a request without a
        // test case link never creates anything.
        throw new OslcInvalidXMLException("Must be exactly one property: oslc_qm:reportsOnTestCase");
 } 
}
