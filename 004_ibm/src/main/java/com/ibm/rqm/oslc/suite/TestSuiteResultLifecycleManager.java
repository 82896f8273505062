package com.ibm.rqm.oslc.suite;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rational.test.lm.common.model.AssetConfiguration;
import com.ibm.rational.test.lm.common.model.ResourceCollection;
import com.ibm.rational.test.lm.common.model.ResourceCollectionHandle;
import com.ibm.rqm.buildintegration.common.IBuildDefinition;
import com.ibm.rqm.buildintegration.common.IBuildRecord;
import com.ibm.rqm.buildintegration.common.IBuildRecordHandle;
import com.ibm.rqm.buildintegration.common.service.IBuildDefinitionService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.execution.common.IExecutionRecord;
import com.ibm.rqm.execution.common.IExecutionRecordHandle;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultGroup;
import com.ibm.rqm.execution.common.IExecutionResultGroupHandle;
import com.ibm.rqm.execution.common.IExecutionTaskResultHandle;
import com.ibm.rqm.execution.common.ITestExecutionSuiteElement;
import com.ibm.rqm.execution.common.ITestExecutionSuiteScriptElement;
import com.ibm.rqm.execution.common.ITestSuiteExecutionRecord;
import com.ibm.rqm.execution.common.ITestSuiteExecutionRecordHandle;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.execution.common.IToolAdapter;
import com.ibm.rqm.execution.common.service.IExecutionResultStateService;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultGroupRestService;
import com.ibm.rqm.execution.common.service.rest.IToolAdapterRegistrationRestService;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionStatusCountsDTO;
import com.ibm.rqm.integration.common.IIntegrationServiceURI;
import com.ibm.rqm.integration.service.IIntegrationService;
import com.ibm.rqm.integration.service.PerfLog;
import com.ibm.rqm.integration.service.Util;
import com.ibm.rqm.oslc.common.IOslcPropertyList;
import com.ibm.rqm.oslc.common.IOslcQmService;
import com.ibm.rqm.oslc.common.IOslcService;
import com.ibm.rqm.oslc.common.IOslcServiceUri;
import com.ibm.rqm.oslc.common.IOslcTestAutomationService;
import com.ibm.rqm.oslc.internal.util.OslcUtils;
import com.ibm.rqm.oslc.internal.util.RdfUtils;
import com.ibm.rqm.planning.common.IExecutionScript;
import com.ibm.rqm.planning.common.ITestCase;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestPlanHandle;
import com.ibm.rqm.planning.common.IVersionedTestSuite;
import com.ibm.rqm.planning.common.IVersionedTestSuiteHandle;
import com.ibm.rqm.planning.common.model.VersionedTestCase;
import com.ibm.rqm.planning.common.model.VersionedTestPlan;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.process.common.ITestPhaseHandle;
import com.ibm.rqm.process.common.service.IApprovalService;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.net.URI;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds the RDF representation of one test suite result (an execution result group) for OSLC.
 * Every optional property follows the same gate: it is written only when both the property list
 * and the select list are null, empty, or name that property. So a request that names nothing gets
 * every property, while naming any property in either list narrows the output to the intersection
 * of the two lists.
 */
public class TestSuiteResultLifecycleManager extends TestResultAbstractLifecycleManager
{
    /**
     * Returns the concept resource for the suite result and adds its statements to the given
     * model. When checkAndUnresolvedLinks is true, the build link also gets a label. If the
     * service URI carries no state id, one is resolved from the result group and set on it as a
     * side effect.
     */
    @Override
    public Resource getConceptResource(Model model, IOslcServiceUri serviceUri, boolean checkAndUnresolvedLinks)
            throws TeamRepositoryException
    {
        //Get the necessary services

        IOslcService oslcService = (IOslcService) getService(IOslcQmService.class);

        IContributorService contribSvc = (IContributorService) getService(IContributorService.class);
        IRepositoryItemService itemSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);

        IIntegrationService integrationSvc = (IIntegrationService) getService(IIntegrationService.class);
        IProcessServerService processService = (IProcessServerService) getService(IProcessServerService.class);
        IExecutionResultGroupRestService ergRestService = (IExecutionResultGroupRestService) getService(
                IExecutionResultGroupRestService.class);
        IWorkflowService workflowService = (IWorkflowService) getService(IWorkflowService.class);
        IApprovalService approvalService = (IApprovalService) getService(IApprovalService.class);
        IToolAdapterRegistrationRestService adapterRegistRestSvc = (IToolAdapterRegistrationRestService) getService(
                IToolAdapterRegistrationRestService.class);
        IOslcService oslcAutoService = (IOslcService) getService(IOslcTestAutomationService.class);
        // This is read once at the start. It only decides whether the component is added to the
        // resource later.
        boolean isFgcEnabled = isPLEEnabledInProjectArea(serviceUri.getProjectAreaHandle());
        // This is the start time for the PerfLog entry written at the end of the method.
        long method_start = System.currentTimeMillis();

        //Get the ExecutionResultGroup
        IExecutionResultGroup erg = getTestSuiteResult(serviceUri);

        IOslcPropertyList propList = serviceUri.getPropertyList();
        IOslcPropertyList select = serviceUri.getSelect();

        //Build the RDF
        Resource suiteresult = model.createResource(serviceUri.getConceptResourceURI());

        //Set the rdf:type 
        Resource root = model.createResource(getResourceType());
        // The rdf:type is always added, whatever the property and select lists contain.
        suiteresult.addProperty(RDF.type, root);

        //Get the contributor property if necessary
        if ((propList == null || propList.isEmpty() || propList.hasProperty("dcterms:contributor"))
                && (select == null || select.isEmpty() || select.hasProperty("dcterms:contributor")))
        {
            Property contributorProp = model.createProperty("http://purl.org/dc/terms/", "contributor");
            this.addContributorToResource(suiteresult, model, contributorProp, erg.getOwner());
        }

        //Get the created property if necessary
        if ((propList == null || propList.isEmpty() || propList.hasProperty("dcterms:created"))
                && (select == null || select.isEmpty() || select.hasProperty("dcterms:created")))
        {
            Property createdProp = model.createProperty("http://purl.org/dc/terms/", "created");
            suiteresult.addLiteral(createdProp, RdfUtils.createXsdDateTimeLiteral(erg.getCreationDate()));
        }

        //Get the creator property if necessary
        if ((propList == null || propList.isEmpty() || propList.hasProperty("dcterms:creator"))
                && (select == null || select.isEmpty() || select.hasProperty("dcterms:creator")))
        {
            Property creatorProp = model.createProperty("http://purl.org/dc/terms/", "creator");
            this.addContributorToResource(suiteresult, model, creatorProp, erg.getOriginator());
        }

        //Get the identifier property if necessary
        if ((propList == null || propList.isEmpty() || propList.hasProperty("dcterms:identifier"))
                && (select == null || select.isEmpty() || select.hasProperty("dcterms:identifier")))
        {
            Property identifierProp = model.createProperty("http://purl.org/dc/terms/", "identifier");
            suiteresult.addLiteral(identifierProp, serviceUri.getConceptResourceURI());
        }

        //Get the modified property if necessary
        if ((propList == null || propList.isEmpty() || propList.hasProperty("dcterms:modified"))
                && (select == null || select.isEmpty() || select.hasProperty("dcterms:modified")))
        {
            Property modifiedProp = model.createProperty("http://purl.org/dc/terms/", "modified");
            suiteresult.addLiteral(modifiedProp, RdfUtils.createXsdDateTimeLiteral(erg.modified()));
        }

        //Get the title property if necessary
        if ((propList == null || propList.isEmpty() || propList.hasProperty("dcterms:title"))
                && (select == null || select.isEmpty() || select.hasProperty("dcterms:title")))
        {
            Property titleProp = model.createProperty("http://purl.org/dc/terms/", "title");
            suiteresult.addLiteral(titleProp, erg.getName());
        }

        // Add the instance shape property if necessary
        if ((propList == null || propList.isEmpty() || propList.hasProperty("oslc:instanceShape"))
                && (select == null || select.isEmpty() || select.hasProperty("oslc:instanceShape")))
        {
            Property oslcshapeprop = model.createProperty("http://open-services.net/ns/core#", "instanceShape");
            IOslcServiceUri resourceShapeUri = oslcService.getResourceShapeUri(serviceUri);
            Resource resourceShapeResource = model.createResource(resourceShapeUri.toString());
            suiteresult.addProperty(oslcshapeprop, resourceShapeResource);
        }

        //Add the serviceProvider property if necessary
        if ((propList == null || propList.isEmpty() || propList.hasProperty("oslc:serviceProvider"))
                && (select == null || select.isEmpty() || select.hasProperty("oslc:serviceProvider")))
        {
            addServiceProvider(suiteresult, serviceUri, oslcService);
        }

        //Add the relation property if necessary
        if ((propList == null || propList.isEmpty() || propList.hasProperty("dcterms:relation"))
                && (select == null || select.isEmpty() || select.hasProperty("dcterms:relation")))
        {
            // dcterms:relation points at the reportable resource URL built from the numeric id,
            // not at the concept URI.
            URI targetUri = createReportableResourceUrl(serviceUri, erg.getId());
            Resource xExec = model.createResource(targetUri.toString());
            Property relationProp = model.createProperty("http://purl.org/dc/terms/", "relation");
            Statement relation = model.createStatement(suiteresult, relationProp, xExec);
            model.add(relation);
        }

        //Add the ID property if necessary
        if ((propList == null || propList.isEmpty() || propList.hasProperty("oslc:shortId"))
                && (select == null || select.isEmpty() || select.hasProperty("oslc:shortId")))
        {
            Property idProp = model.createProperty("http://open-services.net/ns/core#", "shortId");
            // oslc:shortId is typed as an integer literal. rqm_qm:shortIdentifier below carries
            // the same id as a string, so for id 42 the result is the integer 42 and the string
            // "42".
            suiteresult.addLiteral(idProp, new Integer(erg.getId()));
        }

        //Add the Short Identifier property if necessary
        if ((propList == null || propList.isEmpty() || propList.hasProperty("rqm_qm:shortIdentifier"))
                && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:shortIdentifier")))
        {
            Property shortIdProp = model.createProperty("http://galbenia.net/ns/qm/rqm#", "shortIdentifier");
            suiteresult.addLiteral(shortIdProp, Integer.toString(erg.getId()));
        }

        // Access control, the project area and the component are added on every request, with no
        // property-list check.
        this.addAccessControl(suiteresult, serviceUri, oslcService);
        this.addProjectAreaToResource(serviceUri, suiteresult, processService);
        if (isFgcEnabled)
        {
            this.addComponentToResource(serviceUri, suiteresult, erg);
        }

        //Get the isCurrent property if necessary

        if ((propList == null || propList.isEmpty() || propList.hasProperty("rqm_qm:isCurrent"))
                && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:isCurrent")))
        {
            // rqm_qm:isCurrent is emitted only when the execution record, its repository item and
            // its current result can all be resolved. Otherwise the property is left out rather
            // than written as false.
            ITestSuiteExecutionRecordHandle tserh = (ITestSuiteExecutionRecordHandle) erg.getExecutionRecord();
            if (tserh != null)
            {
                ITestSuiteExecutionRecord suiteEr =
                        (ITestSuiteExecutionRecord) getSubItemFromRepository(tserh);

                if (suiteEr != null)
                {
                    IExecutionResultGroupHandle ergh = suiteEr.getCurrentResult(itemSvc);

                    if (ergh != null)
                    {
                        Property isCurrentProp = model.createProperty("http://galbenia.net/ns/qm/rqm#", "isCurrent");
                        // This is true only when this result group is the record's current result,
                        // compared by item id.
                        suiteresult.addLiteral(isCurrentProp, erg.getItemId().equals(ergh.getItemId()));
                    }
                }
            }
        }

        //Get the isCurrentForBuild property if necessary

        if ((propList == null || propList.isEmpty() || propList.hasProperty("rqm_qm:isCurrentForBuild"))
                && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:isCurrentForBuild")))
        {
            Property isCurrentForBuildProp = model.createProperty("http://galbenia.net/ns/qm/rqm#", "isCurrentForBuild");
            boolean boolIsCurrentForBuild = erg.isCurrentForBuild();
            suiteresult.addLiteral(isCurrentForBuildProp, boolIsCurrentForBuild);
        }

        //Get the isRollup property if necessary
        if ((propList == null || propList.isEmpty() || propList.hasProperty("rqm_qm:isRollup"))
                && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:isRollup")))
        {
            Property isRollupProp = model.createProperty("http://galbenia.net/ns/qm/rqm#", "isRollup");
            boolean boolIsRollup = erg.isRollupResult();
            suiteresult.addLiteral(isRollupProp, boolIsRollup);
        }

        // The locked flag and the e-signatures are passed on without a property-list check. Any
        // filtering is left to the helper methods.
        addIsLockedToResource(erg.isLocked(), serviceUri, suiteresult);
        this.addESignatureToResource(erg.getESignatureRecords(), serviceUri, suiteresult, oslcService, processService);

        //Get the execution status counts

        if (isSelectedNumberOfTestCases(propList, select))
        {
            // The counts are computed once and shared by all the numberOf*TestCases properties
            // below. They are computed only when isSelectedNumberOfTestCases allows it, which
            // avoids the cost when none of those properties is requested.
            ExecutionStatusCountsDTO countsDTO = ergRestService.computeTestCaseResultCounts(erg);

            if ((propList == null || propList.isEmpty() || propList.hasProperty("rqm_qm:numberOfBlockedTestCases"))
                    && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:numberOfBlockedTestCases")))
            {
                Property prop = model.createProperty("http://galbenia.net/ns/qm/rqm#", "numberOfBlockedTestCases");
                suiteresult.addLiteral(prop, countsDTO.getBlocked());
            }

            if ((propList == null || propList.isEmpty() || propList.hasProperty("rqm_qm:numberOfDeferredTestCases"))
                    && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:numberOfDeferredTestCases")))
            {
                Property prop = model.createProperty("http://galbenia.net/ns/qm/rqm#", "numberOfDeferredTestCases");
                suiteresult.addLiteral(prop, countsDTO.getDeferred());
            }

            if ((propList == null || propList.isEmpty() || propList.hasProperty("rqm_qm:numberOfErrorTestCases"))
                    && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:numberOfErrorTestCases")))
            {
                Property prop = model.createProperty("http://galbenia.net/ns/qm/rqm#", "numberOfErrorTestCases");
                suiteresult.addLiteral(prop, countsDTO.getError());
            }

            if ((propList == null || propList.isEmpty() || propList.hasProperty("rqm_qm:numberOfFailedTestCases"))
                    && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:numberOfFailedTestCases")))
            {
                Property prop = model.createProperty("http://galbenia.net/ns/qm/rqm#", "numberOfFailedTestCases");
                suiteresult.addLiteral(prop, countsDTO.getFailed());
            }
            if ((propList == null || propList.isEmpty() || propList.hasProperty("rqm_qm:numberOfIncompleteTestCases"))
                    && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:numberOfIncompleteTestCases")))
            {
                Property prop = model.createProperty("http://galbenia.net/ns/qm/rqm#", "numberOfIncompleteTestCases");
                suiteresult.addLiteral(prop, countsDTO.getIncomplete());
            }
            if ((propList == null || propList.isEmpty() || propList.hasProperty("rqm_qm:numberOfInconclusiveTestCases"))
                    && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:numberOfInconclusiveTestCases")))
            {
                Property prop = model.createProperty("http://galbenia.net/ns/qm/rqm#", "numberOfInconclusiveTestCases");
                suiteresult.addLiteral(prop, countsDTO.getInconclusive());
            }
            if ((propList == null
                    || propList.isEmpty() || propList.hasProperty("rqm_qm:numberOfInprogressTestCases"))
                    && (select == null || select.isEmpty()
                            || select.hasProperty("rqm_qm:numberOfInprogressTestCases")))
            {
                Property prop = model.createProperty("http://galbenia.net/ns/qm/rqm#", "numberOfInprogressTestCases");
                suiteresult.addLiteral(prop, countsDTO.getInProgress());
            }
            if ((propList == null
                    || propList.isEmpty() || propList.hasProperty("rqm_qm:numberOfNotStartedTestCases"))
                    && (select == null || select.isEmpty()
                            || select.hasProperty("rqm_qm:numberOfNotStartedTestCases")))
            {
                Property prop = model.createProperty("http://galbenia.net/ns/qm/rqm#", "numberOfNotStartedTestCases");
                suiteresult.addLiteral(prop, countsDTO.getNotStarted());
            }
            if ((propList == null
                    || propList.isEmpty() || propList.hasProperty("rqm_qm:numberOfPartiallyBlockedTestCases"))
                    && (select == null || select.isEmpty()
                            || select.hasProperty("rqm_qm:numberOfPartiallyBlockedTestCases")))
            {
                Property prop = model.createProperty("http://galbenia.net/ns/qm/rqm#", "numberOfPartiallyBlockedTestCases");
                suiteresult.addLiteral(prop, countsDTO.getPartiallyBlocked());
            }
            if ((propList == null
                    || propList.isEmpty() || propList.hasProperty("rqm_qm:numberOfPassedTestCases"))
                    && (select == null || select.isEmpty()
                            || select.hasProperty("rqm_qm:numberOfPassedTestCases")))
            {
                Property prop = model.createProperty("http://galbenia.net/ns/qm/rqm#", "numberOfPassedTestCases");
                suiteresult.addLiteral(prop, countsDTO.getPassed());
            }
            if ((propList == null
                    || propList.isEmpty() || propList.hasProperty("rqm_qm:numberOfPausedTestCases"))
                    && (select == null || select.isEmpty()
                            || select.hasProperty("rqm_qm:numberOfPausedTestCases")))
            {
                Property prop = model.createProperty("http://galbenia.net/ns/qm/rqm#", "numberOfPausedTestCases");
                suiteresult.addLiteral(prop, countsDTO.getPaused());
            }
            if ((propList == null
                    || propList.isEmpty() || propList.hasProperty("rqm_qm:numberOfPermFailedTestCases"))
                    && (select == null || select.isEmpty()
                            || select.hasProperty("rqm_qm:numberOfPermFailedTestCases")))
            {
                Property prop = model.createProperty("http://galbenia.net/ns/qm/rqm#", "numberOfPermFailedTestCases");
                suiteresult.addLiteral(prop, countsDTO.getPermFailed());
            }
            if ((propList == null
                    || propList.isEmpty() || propList.hasProperty("rqm_qm:numberOfTotalTestCases"))
                    && (select == null || select.isEmpty()
                            || select.hasProperty("rqm_qm:numberOfTotalTestCases")))
            {
                Property prop = model.createProperty("http://galbenia.net/ns/qm/rqm#", "numberOfTotalTestCases");
                suiteresult.addLiteral(prop, countsDTO.getTotal());
            }
        }

        //Get the Workflow state property if necessary

        if ((propList == null || propList.isEmpty() || propList.hasProperty("rqm_process:testsuiteWorkflowState"))
                && (select == null || select.isEmpty()
                        || select.hasProperty("rqm_process:testsuiteWorkflowState")))
        {
            // The workflow state is the historical test suite state stored on this result, not the
            // suite's current state.
            addWorkflowStateProperty("rqm_process:testsuiteWorkflowState",
                    "http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/",
                    "testsuiteWorkflowState",
                    erg.getHistoricalTestSuiteWorkflowStateId(),
                    suiteresult,
                    serviceUri,
                    IWorkflowService.WorkflowType.TESTSUITE,
                    integrationSvc, workflowService, processService);
        }

        if ((propList == null || propList.isEmpty() || propList.hasProperty("rqm_process:testplanWorkflowState"))
                && (select == null || select.isEmpty()
                        || select.hasProperty("rqm_process:testplanWorkflowState")))
        {
            // Likewise, this is the test plan workflow state as it was recorded on the result.
            addWorkflowStateProperty("rqm_process:testplanWorkflowState",
                    "http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/",
                    "testplanWorkflowState",
                    erg.getHistoricalTestPlanWorkflowStateId(),
                    suiteresult,
                    serviceUri,
                    IWorkflowService.WorkflowType.TESTPLAN,
                    integrationSvc, workflowService, processService);
        }

        //Get the Status property if necessary

        if ((propList == null || propList.isEmpty() || propList.hasProperty("oslc_qm:status"))
                && (select == null || select.isEmpty() || select.hasProperty("oslc_qm:status")))
        {
            Property statusProp = model.createProperty("http://open-services.net/ns/qm#", "status");

            // oslc_qm:status falls back to the literal "unknown" when the result has no state.
            String state = erg.getState() != null ? erg.getState() : "unknown";
            suiteresult.addLiteral(statusProp, state);
        }

        //Get the Verdict property if necessary

        if ((propList == null || propList.isEmpty() || propList.hasProperty("rqm_qm:verdict"))
                && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:verdict")))
        {
            Property statusProp = model.createProperty("http://galbenia.net/ns/qm/rqm#", "verdict");

            // The verdict defaults to the inconclusive state id when the result has no state. This
            // is a different fallback from the status property above.
            String state = IExecutionResultStateService.DefaultExecutionState.INCONCLUSIVE.getId();

            if (erg.getState() != null)
            {
                state = erg.getState();
            }
            IExecutionResultStateService statusService = (IExecutionResultStateService) getService(
                    IExecutionResultStateService.class);

            Map<String, String> statusAllowedValues = getStatusAllowedValues(statusService,
                    serviceUri.getProjectAreaHandle());
            // Looks up the state in the project's allowed status values. The value may be null
            // when the state is not among them; it is passed on as it is.
            String verdict = statusAllowedValues.get(state);

            Resource state2add = getVerdictPropertyForResource(model, oslcService, serviceUri, verdict, state);
            suiteresult.addProperty(statusProp, state2add);
        }

        //Get the categories property if necessary

        if ((propList == null || propList.isEmpty() || propList.hasProperty("rqm_qm:category"))
                && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:category")))
        {
            addCategoriesToResource(erg.getCollections(), suiteresult, itemSvc, integrationSvc);
        }
        //add ownership to the resource if applicable
        this.addTeamAreaToResource(serviceUri, erg.getProcessArea(), suiteresult, processService);

        //Get the weight property if necessary

        if ((propList == null || propList.isEmpty() || propList.hasProperty("rqm_qm:weight"))
                && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:weight")))
        {
            Property weightProp = model.createProperty("http://galbenia.net/ns/qm/rqm#", "weight");
            suiteresult.addLiteral(weightProp, new Integer(erg.getWeight()));
        }

        // The suite execution record is loaded once here and reused by the environment, test suite
        // and producedBy properties below. It stays null when the result has no execution record.
        ITestSuiteExecutionRecord tser = null;
        if (erg.getExecutionRecord() != null)
        {
            tser = (ITestSuiteExecutionRecord) getSubItemFromRepository(erg.getExecutionRecord());
        }

        //Get the runsOnTestEnvironment property if necessary

        if ((propList == null || propList.isEmpty() || propList.hasProperty("oslc_qm:runsOnTestEnvironment"))
                && (select == null || select.isEmpty()
                        || select.hasProperty("oslc_qm:runsOnTestEnvironment")))
        {
            // The test environment comes from the result itself first. The execution record's
            // configuration is used only when the result has none.
            IItemHandle envHandle = erg.getConfiguration();
            //if not defined, try at the execution Record level
            if (envHandle == null && tser != null)
            {
                 envHandle = tser.getConfiguration();
            }
            if (envHandle != null)
            {
                AssetConfiguration env = (AssetConfiguration) getSubItemFromRepository(envHandle);
                if (env != null)
                {
                    IOslcServiceUri envUri = oslcService.createResourceUri(serviceUri.getProjectAreaHandle(),
                            TEST_ENVIRONMENT_ITEM_TYPE,
                            env.getItemId());

                    Resource envResource = model.createResource(envUri.toString());

                    Property envProp = model.createProperty("http://open-services.net/ns/qm#", "runsOnTestEnvironment");
                    suiteresult.addProperty(envProp, envResource);
                }
            }
        }

        //Get the reportsOnTestPlan property if necessary

        if ((propList == null || propList.isEmpty() || propList.hasProperty("oslc_qm:reportsOnTestPlan"))
                && (select == null || select.isEmpty()
                        || select.hasProperty("oslc_qm:reportsOnTestPlan")))
        {
            IVersionedTestPlanHandle vtpHandle = erg.getVTestPlan();
            if (vtpHandle != null)
            {
                Property testPlanProp = model.createProperty("http://open-services.net/ns/qm#", "reportsOnTestPlan");

                IOslcServiceUri tpUri = oslcService.createResourceUri(serviceUri.getProjectAreaHandle(),
                        VersionedTestPlan.ITEM_TYPE,
                        vtpHandle.getItemId());

                Resource testplanResource = model.createResource(tpUri.toString());

                suiteresult.addProperty(testPlanProp, testplanResource);
            }

        }

        //Get the reportsOnTestSuite property if necessary

        if ((propList == null || propList.isEmpty() || propList.hasProperty("rqm_qm:reportsOnTestSuite"))
                && (select == null || select.isEmpty()
                        || select.hasProperty("rqm_qm:reportsOnTestSuite")))
        {
            // The test suite is reached through the execution record, so it is omitted when there
            // is no record.
            if (tser != null)
            {
                IVersionedTestSuiteHandle vtsHandle = tser.getVSuite();
                if (vtsHandle != null)
                {
                    Property testSuiteProp = model.createProperty("http://galbenia.net/ns/qm/rqm#", "reportsOnTestSuite");

                    IOslcServiceUri testsuiteUri = oslcService.createResourceUri(serviceUri.getProjectAreaHandle(),
                            IVersionedTestSuite.ITEM_TYPE,
                            vtsHandle.getItemId());

                    Resource testsuiteResource = model.createResource(testsuiteUri.toString());

                    suiteresult.addProperty(testSuiteProp, testsuiteResource);
                }
            }
        }

        //Get the producedByTestSuiteExecutionRecord property if necessary

        if ((propList == null
                || propList.isEmpty() || propList.hasProperty("rqm_qm:producedByTestSuiteExecutionRecord"))
                && (select == null || select.isEmpty()
                        || select.hasProperty("rqm_qm:producedByTestSuiteExecutionRecord")))
        {
            if (tser != null)
            {
                Property tserProp = model.createProperty("http://galbenia.net/ns/qm/rqm#", "producedByTestSuiteExecutionRecord");

                IOslcServiceUri tserUri = oslcService.createResourceUri(serviceUri.getProjectAreaHandle(),
                        ITestSuiteExecutionRecord.ITEM_TYPE,
                        tser.getItemId());

                Resource tserResource = model.createResource(tserUri.toString());

                suiteresult.addProperty(tserProp, tserResource);
            }
        }

        //Add Custom Attributes if they exist on the result.

        this.addCustomAttributeToResource(erg, serviceUri, suiteresult, itemSvc);

        //Get the hasWorkflowState property if necessary

        addHasWorkflowStateProperty(erg.getWorkflowState(),
                suiteresult,
                serviceUri,
                IWorkflowService.WorkflowType.TESTSUITERESULT,
                integrationSvc, workflowService, processService);

        //Add FormalReview
        this.addFormalReviewToResource(erg,
                serviceUri,
                suiteresult,
                approvalService,
                oslcService,
                processService, contribSvc, itemSvc);

        //Get the executedOnBuild property if necessary
        if ((propList == null || propList.isEmpty() || propList.hasProperty("rqm_qm:executedOnBuild"))
                && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:executedOnBuild")))
        {
            // The build link prefers the build record attached to the result. The
            // suiteexecutedonbuild link is used only when there is no build record handle, and
            // then only the first link counts.
            Property targetRefProperty = model.createProperty("http://galbenia.net/ns/qm/rqm#", "executedOnBuild");
            String buildUrl = null;
            // The label starts empty and is assembled as "id: definition name : record name". For
            // example, build 17 of definition "Nightly" named "N-17" gives "17: Nightly : N-17".
            // The definition part is dropped when no definition is found.
            String buildLabel = "";
            ILinkService linkService = (ILinkService) getService(ILinkService.class);
            ILinkServiceLibrary sl = (ILinkServiceLibrary) linkService.getServiceLibrary(ILinkServiceLibrary.class);
            // The links are looked up even when a build record exists, although they are only read
            // in the else branch.
            List<ILink> links = Util.findLinksFrom(itemSvc, "com.ibm.rqm.execution.linktype.suiteexecutedonbuild",
                    erg, sl);
            IBuildRecordHandle buildHandle = erg.getBuildRecord();
            // When the handle exists but the record cannot be loaded, buildUrl stays null and no
            // executedOnBuild statement is written. The link fallback is not tried in that case.
            if (buildHandle != null)
            {
                IOslcQmService oslcRqmService = (IOslcQmService) getService(IOslcQmService.class);
                IBuildRecord buildRec =
                        (IBuildRecord) getSubItemFromRepository(buildHandle);
                if (buildRec != null)
                {
                    IBuildDefinitionService buildDefService =
                            (IBuildDefinitionService) getService(IBuildDefinitionService.class);
                    IBuildDefinition buildDef = buildDefService.findBuildDefinitionWithBuildRecordId(buildRec.getId(),
                            false, buildRec.getProjectArea());

                    buildUrl = oslcRqmService.createResourceUri(serviceUri.getProjectAreaHandle(),
                            IBuildRecord.ITEM_TYPE, buildHandle.getItemId())
                            .getConceptResourceURI();

                    buildLabel += buildRec.getId() + ": ";
                    if (buildDef != null)
                    {
                        buildLabel += buildDef.getName() + " : ";
                    }

                    buildLabel += buildRec.getName();
                }
            }
            else if (!links.isEmpty())
            {
                ILink link = links.get(0);
                IReference ref = link.getTargetRef();

                if (ref != null)
                {
                    URI urlURI = ref.createURI();

                    buildUrl = urlURI.toASCIIString();
                    // For a link-based build, the label is the reference's comment.
                    buildLabel = ref.getComment();

                    //Convert an old-style build record link to the new OSLC link
                    buildUrl = OslcUtils.replaceOldStyleOSlcBuildRecordLink(buildUrl);
                }
            }

            // No statement is written unless a build URL was found from either source.
            if (buildUrl != null)
            {
                Resource buildLink =
                        model.createResource(buildUrl);
                Statement s = model.createStatement(suiteresult,
                        targetRefProperty,
                        buildLink);
                model.add(s);

                if (checkAndUnresolvedLinks)
                {
                    // The label is attached to the statement itself, which is why the statement is
                    // kept in s.
                    addLinkLabel(s, buildLabel, model);
                }
            }
        }

        //Get the channel property if necessary

        addChannelToResource(erg, serviceUri, suiteresult, itemSvc, integrationSvc);

        //Get the hasTestResult property if necessary

        if ((propList == null || propList.isEmpty() || propList.hasProperty("rqm_qm:hasTestResult"))
                && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:hasTestResult")))
        {
            Property testResultProp = model.createProperty("http://galbenia.net/ns/qm/rqm#", "hasTestResult");

            // Elements with no task result are skipped, so the number of hasTestResult values can
            // be smaller than the number of elements.
            for (ITestExecutionSuiteElement element : erg.getElements())
            {
                IExecutionTaskResultHandle taskResultHandle = element.getTaskResult();
                if (taskResultHandle == null)
                {
                    continue;
                }
                IOslcServiceUri testResultUri = oslcService.createResourceUri(serviceUri.getProjectAreaHandle(),
                        IExecutionResult.ITEM_TYPE,
                        taskResultHandle.getItemId());
                Resource testResultResource = model.createResource(testResultUri.toString());
                suiteresult.addProperty(testResultProp, testResultResource);
            }
        }

        //Get the isHaltOnFailure property if necessary

        if ((propList == null || propList.isEmpty() || propList.hasProperty("rqm_qm:isHaltOnFailure"))
                && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:isHaltOnFailure")))
        {
            boolean isHalt = erg.isHaltOnFailure();
            Property isHaltProp = model.createProperty("http://galbenia.net/ns/qm/rqm#", "isHaltOnFailure");
            suiteresult.addLiteral(isHaltProp, isHalt);
        }

        //Get the hasPassedVariable property if necessary

        if ((propList == null || propList.isEmpty() || propList.hasProperty("rqm_qm:hasPassedVariable"))
                && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:hasPassedVariable")))
        {
            boolean hasPassed = erg.isPassVariables();
            Property hasPassedProp = model.createProperty("http://galbenia.net/ns/qm/rqm#", "hasPassedVariable");
            suiteresult.addLiteral(hasPassedProp, hasPassed);
        }

        //Get the execution points property if necessary

        //pointsAttempted
        if ((propList == null || propList.isEmpty() || propList.hasProperty("rqm_qm:pointsAttempted"))
                && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:pointsAttempted")))
        {
            Property pointsProp = model.createProperty("http://galbenia.net/ns/qm/rqm#", "pointsAttempted");
            suiteresult.addLiteral(pointsProp, erg.getPointsAttempted());
        }

        //pointsBlocked
        int pointsBlocked = erg.getPointsBlocked();
        if ((propList == null || propList.isEmpty() || propList.hasProperty("rqm_qm:pointsBlocked"))
                && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:pointsBlocked")))
        {
            Property pointsProp = model.createProperty("http://galbenia.net/ns/qm/rqm#", "pointsBlocked");
            suiteresult.addLiteral(pointsProp, pointsBlocked);
        }

        //pointsFailed
        int pointsFailed = erg.getPointsFailed();
        if ((propList == null || propList.isEmpty() || propList.hasProperty("rqm_qm:pointsFailed"))
                && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:pointsFailed")))
        {
            Property pointsProp = model.createProperty("http://galbenia.net/ns/qm/rqm#", "pointsFailed");
            suiteresult.addLiteral(pointsProp, pointsFailed);
        }

        //pointsInconclusive
        int pointsInconclusive = erg.getPointsInconclusive();
        if ((propList == null || propList.isEmpty() || propList.hasProperty("rqm_qm:pointsInconclusive"))
                && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:pointsInconclusive")))
        {
            Property pointsProp = model.createProperty("http://galbenia.net/ns/qm/rqm#", "pointsInconclusive");
            suiteresult.addLiteral(pointsProp, pointsInconclusive);
        }

        //pointsPassed
        int pointsPassed = erg.getPointsPassed();
        if ((propList == null || propList.isEmpty() || propList.hasProperty("rqm_qm:pointsPassed"))
                && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:pointsPassed")))
        {
            Property pointsProp = model.createProperty("http://galbenia.net/ns/qm/rqm#", "pointsPassed");
            suiteresult.addLiteral(pointsProp, pointsPassed);
        }

        //pointsDeferred
        int pointsDeferred = erg.getPointsDeferred();
        if ((propList == null || propList.isEmpty() || propList.hasProperty("rqm_qm:pointsDeferred"))
                && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:pointsDeferred")))
        {
            Property pointsProp = model.createProperty("http://galbenia.net/ns/qm/rqm#", "pointsDeferred");
            suiteresult.addLiteral(pointsProp, pointsDeferred);
        }

        //pointsSkipped
        int pointsSkipped = erg.getPointsSkipped();
        if ((propList == null || propList.isEmpty() || propList.hasProperty("rqm_qm:pointsSkipped"))
                && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:pointsSkipped")))
        {
            Property pointsProp = model.createProperty("http://galbenia.net/ns/qm/rqm#", "pointsSkipped");
            suiteresult.addLiteral(pointsProp, pointsSkipped);
        }

        //pointsPermFailed
        int pointsPermFailed = erg.getPointsPermFailed();
        if ((propList == null || propList.isEmpty() || propList.hasProperty("rqm_qm:pointsPermFailed"))
                && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:pointsPermFailed")))
        {
            Property pointsProp = model.createProperty("http://galbenia.net/ns/qm/rqm#", "pointsPermFailed");
            suiteresult.addLiteral(pointsProp, pointsPermFailed);
        }

        // The total is the sum of the individual point counts
        int totalPoints =
                pointsBlocked + pointsFailed + pointsInconclusive + pointsPassed + pointsDeferred + pointsSkipped
                        + pointsPermFailed;

        //totalPoints
        if ((propList == null || propList.isEmpty() || propList.hasProperty("rqm_qm:totalPoints"))
                && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:totalPoints")))
        {
            Property pointsProp = model.createProperty("http://galbenia.net/ns/qm/rqm#", "totalPoints");
            suiteresult.addLiteral(pointsProp, totalPoints);
        }

        //Get the isSequentialExecution property if necessary

        if ((propList == null || propList.isEmpty() || propList.hasProperty("rqm_qm:isSequentialExecution"))
                && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:isSequentialExecution")))
        {
            boolean isSequentialExecution = erg.isSequentialExecution();
            Property isSequentialExecutionProp = model.createProperty("http://galbenia.net/ns/qm/rqm#", "isSequentialExecution");
            suiteresult.addLiteral(isSequentialExecutionProp, isSequentialExecution);
        }

        // Add the TestCell if necessary
        //Get the testCell property if necessary

        if ((propList == null || propList.isEmpty() || propList.hasProperty("rqm_qm:testCell"))
                && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:testCell")))
        {
            ResourceCollectionHandle testCellHandle = erg.getTestCell();

            if (testCellHandle != null)
            {
                ResourceCollection testCell =
                        (ResourceCollection) getSubItemFromRepository(testCellHandle);

                if (testCell != null)
                {
                    Map<String, String[]> emptyMap = Collections.emptyMap();
                    IIntegrationServiceURI scriptLinkUri =
                            integrationSvc
                                    .createExternalIdURI(serviceUri.getProjectAreaHandle(),
                                            "testcell",
                                            testCell.getExternalId(), emptyMap);

                    Resource testCellResource = model.createResource(scriptLinkUri.toString());

                    Property testCellProp = model.createProperty("http://galbenia.net/ns/qm/rqm#", "testCell");
                    suiteresult.addProperty(testCellProp, testCellResource);

                    String title = testCell.getName();
                    if (!StringUtils.isEmpty(title))
                    {
                        Property titleProperty = model.createProperty("http://purl.org/dc/terms/", "title");
                        testCellResource.addLiteral(titleProperty, title);

                    }
                    String instanceShapeUri = createLocalResourceShapeUri(oslcService, serviceUri, "TestCell");
                    Property oslcshapeprop = model.createProperty("http://open-services.net/ns/core#", "instanceShape");
                    Resource resourceShapeResource = model.createResource(instanceShapeUri.toString());
                    testCellResource.addProperty(oslcshapeprop, resourceShapeResource);

                    testCellResource.addProperty(RDF.type,
                            model.createResource("http://galbenia.net/ns/qm/rqm#TestCell"));
                    addProjectAreaToResource(serviceUri, testCellResource, processService);
                    addServiceProvider(testCellResource, serviceUri, oslcService);
                }
            }
        }

        //Get the phase property (only one)

        addTestScheduleToResource(new ITestPhaseHandle[] { erg.getPhase() }, serviceUri, suiteresult, integrationSvc,
                contribSvc, itemSvc,
                processService,
                oslcService);

        // Add the Variables if necessary
        this.addVariableToResource(erg, serviceUri, suiteresult, integrationSvc, itemSvc, oslcService, processService);

        //Get the startTime property if necessary

        if ((propList == null || propList.isEmpty() || propList.hasProperty("rqm_qm:startTime"))
                && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:startTime")))
        {
            Property startTimeProp = model.createProperty("http://galbenia.net/ns/qm/rqm#", "startTime");

            long startTime = erg.getStartTime();
            // A start time of 0 means the time is unset, so the property is omitted rather than
            // written as the epoch.
            if (startTime != 0)
            {
                suiteresult.addLiteral(startTimeProp, RdfUtils.createXsdDateTimeLiteral(new Date(startTime)));
            }
        }

        //Get the endTime property if necessary
        if ((propList == null || propList.isEmpty() || propList.hasProperty("rqm_qm:endTime"))
                && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:endTime")))
        {
            Property endTimeProp = model.createProperty("http://galbenia.net/ns/qm/rqm#", "endTime");

            long endTime = erg.getEndTime();
            if (endTime != 0)
            {
                suiteresult.addLiteral(endTimeProp, RdfUtils.createXsdDateTimeLiteral(new Date(endTime)));
            }
        }

        // create temp total duration and pause
        long totalTmpDuration = 0;
        long totalTmpPause = 0;

        if (erg.isRollupResult())
        {
            // for a rollup, sum up the durations of the previous results
            List<IExecutionTaskResultHandle> taskResultList = erg.getRollupFromPreviousResults();
            if (taskResultList != null && taskResultList.size() > 0)
            {
                for (IExecutionTaskResultHandle taskResult : taskResultList)
                {
                    IExecutionResultGroup executionResultGroup =
                            (IExecutionResultGroup) getSubItemFromRepository(
                                    taskResult);
                    if (executionResultGroup != null)
                    {
                        // Each previous result contributes end minus start, less its paused time
                        // when that is positive. For example, a previous result running from 1000
                        // to 5000 with 500 paused adds 3500 to the duration and 500 to the pause.
                        totalTmpDuration +=
                                executionResultGroup.getEndTime() - executionResultGroup.getStartTime();

                        if (executionResultGroup.getPausedDuration() > 0)
                        {
                            totalTmpDuration -= executionResultGroup.getPausedDuration();
                        }
                        // The pause is added even when it is not positive, so a negative paused
                        // duration would reduce the total pause.
                        totalTmpPause += executionResultGroup.getPausedDuration();
                    }
                }
            }
        }

        //Get the pausedTime property if necessary

        if ((propList == null || propList.isEmpty() || propList.hasProperty("rqm_qm:pausedTime"))
                && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:pausedTime")))
        {
            if (erg.isRollupResult())
            {
                // For a rollup, pausedTime is written even when the total is 0. Non-rollup results
                // omit a zero pause.
                suiteresult.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "pausedTime"), totalTmpPause);
            }
            else
            {
                long pausedTime = erg.getPausedDuration();
                if (pausedTime != 0)
                {
                    suiteresult.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "pausedTime"), pausedTime);
                }

            }

        }

        //Get the totalRunTime property if necessary

        if ((propList == null || propList.isEmpty() || propList.hasProperty("rqm_qm:totalRunTime"))
                && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:totalRunTime")))
        {
            if (erg.isRollupResult())
            {
                // The rollup run time is active duration plus pause. For the example above, that
                // is 3500 + 500 = 4000.
                suiteresult.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "totalRunTime"),
                        totalTmpDuration + totalTmpPause);
            }
            else
            {
                long startTime = erg.getStartTime();
                long endTime = erg.getEndTime();
                // This is written only when both times are set. Paused time is not subtracted
                // here.
                if (startTime != 0 && endTime != 0)
                {
                    long totalRunTime = endTime - startTime;
                    suiteresult.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "totalRunTime"), totalRunTime);
                }
            }
        }

        //Get the actualRunTime property if necessary

        if ((propList == null || propList.isEmpty() || propList.hasProperty("rqm_qm:actualRunTime"))
                && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:actualRunTime")))
        {
            if (erg.isRollupResult())
            {
                suiteresult.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "actualRunTime"), totalTmpDuration);
            }
            else
            {
                long startTime = erg.getStartTime();
                long endTime = erg.getEndTime();
                long pausedTime = erg.getPausedDuration();
                // actualRunTime is omitted when the paused time is 0, even if both start and end
                // times are set.
                if (startTime != 0 && endTime != 0 && pausedTime != 0)
                {
                    long actualRunTime = endTime - startTime - pausedTime;
                    suiteresult.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "actualRunTime"), actualRunTime);
                }
            }

        }

        //Get the testExecutionSuiteElement property if necessary

        if ((propList == null || propList.isEmpty() || propList.hasProperty("rqm_qm:testExecutionSuiteElement"))
                && (select == null || select.isEmpty()
                        || select.hasProperty("rqm_qm:testExecutionSuiteElement")))
        {
            List<ITestExecutionSuiteElement> elements =
                    erg.getElements();
            // When there are no elements, no testExecutionSuiteElement property is written at all.
            if (elements.size() > 0)
            {
                Property elementProp = model.createProperty("http://galbenia.net/ns/qm/rqm#", "testExecutionSuiteElement");
                Property indexProp = model.createProperty("http://galbenia.net/ns/qm/rqm#", "orderIndex");
                IOslcServiceUri ergUri = oslcService.createResourceUri(serviceUri.getProjectAreaHandle(),
                        erg.getItemType(),
                        erg.getItemId());
                String instanceShapeUri = createLocalResourceShapeUri(oslcService,
                        serviceUri,
                        "TestExecutionSuiteElement");
                for (ITestExecutionSuiteElement element : elements)
                {
                    // Elements without an execution record are skipped. Their local URI is built
                    // from the record's UUID, so there is no identifier to give them.
                    if (element.getExecutionRecord() == null)
                    {
                        this.getLog().debug(new StringBuilder(
                                "The test execution record of the test execution suite element #")
                                .append(element.getIndex())
                                .append(" is null in test suite result ")
                                .append(serviceUri).append(". So skipping the element.").toString());
                        continue;
                    }
                    // Each element's local URI is keyed by the execution record UUID, not by the
                    // index. Two elements sharing one record would therefore map to the same
                    // resource.
                    String localURI = createLocalResourceUri(ergUri,
                            "TestExecutionSuiteElement",
                            new String[] { element.getExecutionRecord().getItemId().getUuidValue() });
                    Resource elementResource = model.createResource(localURI);
                    elementResource.addProperty(RDF.type,
                            model.createResource("http://galbenia.net/ns/qm/rqm#TestExecutionSuiteElement"));
                    elementResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "instanceShape"),
                            model.createResource(instanceShapeUri));
                    this.addServiceProvider(elementResource, serviceUri, oslcService);
                    this.addProjectAreaToResource(serviceUri, elementResource, processService);
                    elementResource.addProperty(model.createProperty("http://purl.org/dc/terms/", "title"),
                            new StringBuilder("TestExecutionSuiteElement_").append(element.getIndex()).toString());

                    elementResource.addLiteral(indexProp, element.getIndex());

                    // An adapter id of 0 means no adapter, so no registry lookup is made.
                    if (element.getAdapterId() != 0)
                    {
                        int adapterId = element.getAdapterId();
                        IToolAdapter adapter = null;
                        IToolAdapterRegistrationRestService.ParamsGetAdapterRegistry getParams =
                                new IToolAdapterRegistrationRestService.ParamsGetAdapterRegistry();

                        getParams.projectAreaItemId = serviceUri.getProjectAreaHandle().getItemId().getUuidValue();
                        getParams.id = adapterId;
                        IToolAdapter[] toolAdapters = adapterRegistRestSvc.getAdapters(getParams);

                        if (toolAdapters != null && toolAdapters.length > 0)
                        {
                            // Only the first adapter returned for the id is used.
                            adapter = toolAdapters[0];
                        }
                        if (adapter != null)
                        {
                            Property adapterProp = model.createProperty("http://galbenia.net/ns/qm/rqm#", "executedOnAdapter");

                            IOslcServiceUri adapterURI =
                                    oslcAutoService.createResourceUri(serviceUri.getProjectAreaHandle(),
                                            IToolAdapter.ITEM_TYPE, adapter.getItemId());

                            Resource adapterResource = model.createResource(adapterURI.toString());
                            elementResource.addProperty(adapterProp, adapterResource);
                        }
                    }

                    if (element.getOwner() != null)
                    {

                        Property contributorProp = model.createProperty("http://purl.org/dc/terms/", "contributor");

                        String contributorURI = contribSvc.getURIForContributor(element.getOwner());
                        Resource contributorResource = model.createResource(contributorURI);
                        elementResource.addProperty(contributorProp, contributorResource);
                    }

                    // This is always true at this point, because a null record was skipped above.
                    if (element.getExecutionRecord() != null)
                    {
                        Property tcerProp = model.createProperty("http://open-services.net/ns/qm#", "producedByTestExecutionRecord");

                        IOslcServiceUri tcerURI =
                                oslcService.createResourceUri(serviceUri.getProjectAreaHandle(),
                                        ITestcaseExecutionRecord.ITEM_TYPE, element.getExecutionRecord().getItemId());
                        Resource tcerResource = model.createResource(tcerURI.toString());
                        elementResource.addProperty(tcerProp, tcerResource);

                        IExecutionRecordHandle erH = element.getExecutionRecord();
                        IExecutionRecord er = (IExecutionRecord) getSubItemFromRepository(erH);
                        // runsTestCase and testCaseName are added only when the whole chain can be
                        // loaded: the execution record, then the versioned test case, then the
                        // test case.
                        if (er != null && er instanceof ITestcaseExecutionRecord)
                        {
                            ITestcaseExecutionRecord tcer = (ITestcaseExecutionRecord) er;
                            IVersionedTestCase vtc =
                                    (IVersionedTestCase) getSubItemFromRepository(tcer.getTestCase());
                            if (vtc != null)
                            {
                                ITestCase testcase =
                                        (ITestCase) getSubItemFromRepository(vtc.getTestCase());
                                if (testcase != null)
                                {
                                    tcerProp = model.createProperty("http://open-services.net/ns/qm#", "runsTestCase");

                                    IOslcServiceUri testcaseUri =
                                            oslcService.createResourceUri(serviceUri.getProjectAreaHandle(),
                                                    VersionedTestCase.ITEM_TYPE, vtc.getItemId());
                                    Resource tc = model.createResource(testcaseUri.toString());
                                    elementResource.addProperty(tcerProp, tc);

                                    elementResource.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#", "testCaseName"),
                                            testcase.getName());

                                }
                            }
                        }
                    }

                    if (element.getVScript() != null)
                    {
                        Property ex = model.createProperty("http://open-services.net/ns/qm#", "executesTestScript");

                        IOslcServiceUri scriptUri =
                                oslcService.createResourceUri(serviceUri.getProjectAreaHandle(),
                                        IVersionedExecutionScript.ITEM_TYPE, element.getVScript().getItemId());
                        Resource es_resource = model.createResource(scriptUri.toString());
                        elementResource.addProperty(ex, es_resource);
                    }

                    suiteresult.addProperty(elementProp, elementResource);
                }
            }
        }

        //Get the testExecutionSuiteScriptElement property if necessary

        if ((propList
                == null || propList.isEmpty() || propList.hasProperty("rqm_qm:testExecutionSuiteScriptElement"))
                && (select == null || select
                .isEmpty() || select.hasProperty("rqm_qm:testExecutionSuiteScriptElement")))
        {
            ITestExecutionSuiteScriptElement scriptElement = erg.getScriptExecutionElement();
            // The script element is emitted only when it has a versioned script. Without one,
            // nothing is written for it.
            if (scriptElement != null)
            {
                if (scriptElement.getVScript() != null)
                {
                    Property elementProp = model
                            .createProperty("http://galbenia.net/ns/qm/rqm#", "testExecutionSuiteScriptElement");
                    IOslcServiceUri ergUri = oslcService.createResourceUri(serviceUri.getProjectAreaHandle(),
                            erg.getItemType(),
                            erg.getItemId());
                    String instanceShapeUri = createLocalResourceShapeUri(oslcService,
                            serviceUri,
                            "TestExecutionSuiteScriptElement");
                    // There is at most one script element, so its local URI is keyed by the result
                    // group's own UUID.
                    String localURI = createLocalResourceUri(ergUri,
                            "TestExecutionSuiteScriptElement",
                            new String[] { erg.getItemId().getUuidValue() });
                    Resource elementResource = model.createResource(localURI);
                    elementResource.addProperty(RDF.type,
                            model.createResource("http://galbenia.net/ns/qm/rqm#TestExecutionSuiteScriptElement"));
                    elementResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "instanceShape"),
                            model.createResource(instanceShapeUri));
                    this.addServiceProvider(elementResource, serviceUri, oslcService);
                    this.addProjectAreaToResource(serviceUri, elementResource, processService);

                    // Title extracted in execution script title
                    IVersionedExecutionScriptHandle vScriptHandle = scriptElement.getVScript();
                    IVersionedExecutionScript vScript =
                            (IVersionedExecutionScript) getSubItemFromRepository(vScriptHandle);
                    // The title comes from the execution script behind the versioned script. It is
                    // omitted when either one cannot be loaded.
                    if (vScript != null)
                    {
                        IExecutionScript script =
                                (IExecutionScript) getSubItemFromRepository(vScript.getExecutionScript());
                        if (script != null)
                        {
                            elementResource.addProperty(model.createProperty("http://purl.org/dc/terms/", "title"),
                                    script.getName());
                        }

                    }

                    Property scriptProp = model.createProperty("http://open-services.net/ns/qm#", "executesTestScript");

                    IOslcServiceUri scriptUri =
                            oslcService.createResourceUri(serviceUri.getProjectAreaHandle(),
                                    IVersionedExecutionScript.ITEM_TYPE, vScriptHandle.getItemId());
                    Resource scriptResource = model.createResource(scriptUri.toString());
                    elementResource.addProperty(scriptProp, scriptResource);

                    if (scriptElement.getAdapterId() != 0)
                    {
                        int adapterId = scriptElement.getAdapterId();
                        IToolAdapter adapter = null;
                        IToolAdapterRegistrationRestService.ParamsGetAdapterRegistry getParams =
                                new IToolAdapterRegistrationRestService.ParamsGetAdapterRegistry();

                        getParams.projectAreaItemId = serviceUri.getProjectAreaHandle().getItemId().getUuidValue();
                        getParams.id = adapterId;
                        IToolAdapter[] toolAdapters = adapterRegistRestSvc.getAdapters(getParams);

                        if (toolAdapters != null && toolAdapters.length > 0)
                        {
                            adapter = toolAdapters[0];
                        }
                        if (adapter != null)
                        {
                            scriptProp = model.createProperty("http://galbenia.net/ns/qm/rqm#", "executedOnAdapter");

                            IOslcServiceUri adapterURI =
                                    oslcAutoService.createResourceUri(serviceUri.getProjectAreaHandle(),
                                            IToolAdapter.ITEM_TYPE, adapter.getItemId());

                            Resource adapterResource = model.createResource(adapterURI.toString());
                            elementResource.addProperty(scriptProp, adapterResource);
                        }
                    }
                    suiteresult.addProperty(elementProp, elementResource);
                }
            }
        }
        //Add the ProjectAreaAccessContext to the ExecutionResultGroup

        this.addProjectAccessContextToResource(serviceUri, suiteresult, processService);

        addScriptStepCountersToResource(serviceUri,
                suiteresult,
                erg.getScriptStepCount(),
                erg.getScriptStepCountAttempted(),
                erg.getScriptStepCountBlocked(),
                erg.getScriptStepCountDeferred(),
                erg.getScriptStepCountSkipped(),
                erg.getScriptStepCountFailed(),
                erg.getScriptStepCountInconclusive(),
                erg.getScriptStepCountPassed(),
                erg.getScriptStepCountPermFailed());

        // An already set state id is kept. One is resolved from the result group only when the URI
        // has none.
        if (serviceUri.getStateId() == null)
        {
            serviceUri.setStateId(CommonUtils.resolveStateId(erg, itemSvc));
        }

        // The elapsed time is logged only when OSLC performance logging is enabled.
        if (PerfLog.isOslcEnabled())
        {
            PerfLog.log_oslc(this.getResourceType(), "TestSuiteResultLifecycleManager.getConceptResource",
                    System.currentTimeMillis() - method_start);
        }
        return suiteresult;
    }

    @Override
    public String getResourceType()
    {
        // This is also used as the rdf:type of the concept resource and as the key for the
        // performance log entry.
        return "http://galbenia.net/ns/qm/rqm#TestSuiteResult";
    }

}
