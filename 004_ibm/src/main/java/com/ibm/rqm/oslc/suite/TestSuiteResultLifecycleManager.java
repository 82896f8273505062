/*
 * Turns a stored test suite result (an execution result group) into RDF and back again.
 * getConceptResource reads the group and writes its properties into a Jena model. getResourceShape
 * describes those properties as a resource shape. create, update and delete turn incoming RDF into
 * calls on the execution result group REST service. Most read-side properties are written only
 * when neither the request's property list nor its select list leaves them out. create and update
 * gather parsed values into one ParamsPostExecResultGroup and post it once, then run steps that
 * need the saved group: formal review, reconciliation of executed-on-build links and copying that
 * link to child test results. update works only on the statements where the request differs from a
 * fresh read of the stored result, and nested elements are sent to the service as JSON strings
 * built from the model.
 */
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
import com.ibm.rqm.oslc.Messages;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.service.rest.ICategoryRestService;
import com.ibm.rqm.planning.common.service.rest.ICategoryTypeRestService;
import com.ibm.rqm.planning.common.service.rest.ICustomAttributeRestService;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.rqm.oslc.common.IOslcLifecycleManager;
import com.ibm.rqm.oslc.common.IOslcProperty;
import com.ibm.rqm.oslc.properties.OslcProperty;
import com.ibm.rqm.oslc.properties.OslcPropertyList;
import java.util.Arrays;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.rational.test.lm.common.model.ChannelHandle;
import com.ibm.rqm.common.service.IInternalOslcService;
import com.ibm.rqm.common.service.rest.IExecutionVariableRestService;
import com.ibm.rqm.common.service.rest.IExecutionVariableValueRestService;
import com.ibm.rqm.execution.common.IExecutionResultState;
import com.ibm.rqm.execution.service.internal.rest.ExecutionBuildInfoUtil;
import com.ibm.rqm.oslc.common.OslcInvalidXMLException;
import com.ibm.rqm.oslc.common.OslcLifecycleOperationException;
import com.ibm.rqm.oslc.internal.util.Weights;
import com.ibm.rqm.oslc.properties.ParseException;
import com.ibm.rqm.planning.common.IArtifactExecutionVariable;
import com.ibm.rqm.planning.common.model.ItemScope;
import com.ibm.rqm.process.common.service.rest.IApprovalRestService;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IServerDescriptionService;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import com.ibm.rqm.execution.common.model.query.BaseExecutionResultGroupQueryModel;
import com.ibm.rqm.oslc.common.IOslcQuerySupport;
import com.ibm.rqm.buildintegration.common.model.BuildintegrationPackage;
import com.ibm.rqm.oslc.AbstractOslcLifecycleManager;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.rqm.execution.common.IExecutionResultHandle;
import com.ibm.rqm.oslc.common.OslcServiceUriException;
import com.ibm.rqm.planning.common.ItemArchivedDeletedException;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.rqm.common.service.util.RepositoryUtils;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecordHandle;
import com.ibm.rqm.execution.common.IToolAdapterHandle;
import com.ibm.team.repository.common.json.JSONObject;

/**
 * Lifecycle manager for test suite results. Helpers called on this without a definition here, such
 * as addContributorToResource, addCategoriesToResource, processVariableJsons and reconcileLinks,
 * are inherited. This class supplies the suite-specific read, shape, create, update, delete and
 * query behaviour.
 */
public class TestSuiteResultLifecycleManager extends TestResultAbstractLifecycleManager
{
    /**
     * Builds the RDF description of one stored test suite result inside the caller's model and
     * returns its root resource. The group is fetched by getTestSuiteResult, which throws for a
     * missing or archived item, so no half-empty resource is produced in those cases. A filtered
     * property is written when propList and select are each null, empty or name it. For example,
     * propList [dcterms:title] with an empty select gives the title plus the output of the helpers
     * that are called without the filter. checkAndUnresolvedLinks only decides whether the
     * executedOnBuild link gets a label.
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
        // Component data is added further down only when this is true for the project area. This
        // matches the conditional oslc_config:component entry in getResourceShape.
        boolean isFgcEnabled = isPLEEnabledInProjectArea(serviceUri.getProjectAreaHandle());
        // Start time for the PerfLog entry written just before the method returns.
        long method_start = System.currentTimeMillis();

        //Get the ExecutionResultGroup
        IExecutionResultGroup erg = getTestSuiteResult(serviceUri);

        // propList is the request's property list and select its select list. Both use the same
        // test, so a property has to pass each one to appear.
        IOslcPropertyList propList = serviceUri.getPropertyList();
        IOslcPropertyList select = serviceUri.getSelect();

        //Build the RDF
        Resource suiteresult = model.createResource(serviceUri.getConceptResourceURI());

        //Set the rdf:type 
        Resource root = model.createResource(getResourceType());
        suiteresult.addProperty(RDF.type, root);

        //Get the contributor property if necessary
        if ((propList == null || propList.isEmpty() || propList.hasProperty("dcterms:contributor"))
                && (select == null || select.isEmpty() || select.hasProperty("dcterms:contributor")))
        {
            Property contributorProp = model.createProperty("http://purl.org/dc/terms/", "contributor");
            // dcterms:contributor carries the group's owner, while dcterms:creator below carries
            // its originator, so the two can name different people.
            this.addContributorToResource(suiteresult, model, contributorProp, erg.getOwner());
        }

        //Get the created property if necessary
        if ((propList == null || propList.isEmpty() || propList.hasProperty("dcterms:created"))
                && (select == null || select.isEmpty() || select.hasProperty("dcterms:created")))
        {
            Property createdProp = model.createProperty("http://purl.org/dc/terms/", "created");
            // Dates are written as typed xsd:dateTime literals through RdfUtils, matching the
            // dateTime range that the shape declares for created and modified.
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
            // The identifier is the full concept URI, not the numeric id. The numeric id goes into
            // oslc:shortId as an integer and into rqm_qm:shortIdentifier as a string.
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
            // The OSLC service derives the shape URI from the request URI, so the link points at
            // the shape that getResourceShape builds for this project area.
            IOslcServiceUri resourceShapeUri = oslcService.getResourceShapeUri(serviceUri);
            Resource resourceShapeResource = model.createResource(resourceShapeUri.toString());
            suiteresult.addProperty(oslcshapeprop, resourceShapeResource);
        }

        //Add the serviceProvider property if necessary
        if ((propList == null || propList.isEmpty() || propList.hasProperty("oslc:serviceProvider"))
                && (select == null || select.isEmpty() || select.hasProperty("oslc:serviceProvider")))
        {
            // The same service provider helper is used later for the inline test cell and for each
            // nested element resource.
            addServiceProvider(suiteresult, serviceUri, oslcService);
        }

        //Add the relation property if necessary
        if ((propList == null || propList.isEmpty() || propList.hasProperty("dcterms:relation"))
                && (select == null || select.isEmpty() || select.hasProperty("dcterms:relation")))
        {
            // dcterms:relation points at the reportable URL built from the group's numeric id.
            // resolveReportableResourceUri builds the same URL for a request URI.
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
            suiteresult.addLiteral(idProp, new Integer(erg.getId()));
        }

        //Add the Short Identifier property if necessary
        if ((propList == null || propList.isEmpty() || propList.hasProperty("rqm_qm:shortIdentifier"))
                && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:shortIdentifier")))
        {
            Property shortIdProp = model.createProperty("http://galbenia.net/ns/qm/rqm#", "shortIdentifier");
            suiteresult.addLiteral(shortIdProp, Integer.toString(erg.getId()));
        }

        // Access control, project area and, when enabled, component are added here without the
        // property filter.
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
            // isCurrent needs three steps: fetch the suite execution record, ask it for its
            // current result, and compare item ids. If any step yields null, the property is left
            // out rather than written as false.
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
                        // true only when this group is the record's current result; an older
                        // result of the same record gives false.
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

        // Lock state and e-signature records are added without the filter in this method.
        addIsLockedToResource(erg.isLocked(), serviceUri, suiteresult);
        this.addESignatureToResource(erg.getESignatureRecords(), serviceUri, suiteresult, oslcService, processService);

        //Get the execution status counts

        if (isSelectedNumberOfTestCases(propList, select))
        {
            // Every count property below reads from this one DTO, so all counts come from the same
            // computation.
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
            // Uses the test suite workflow state id stored on the result. The namespace and local
            // name given here must stay in line with the rqm_process:testsuiteWorkflowState entry
            // in getResourceShape.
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
            // Same pattern for the test plan workflow state id stored on the result, kept in line
            // with the rqm_process:testplanWorkflowState shape entry.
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

            // A null state becomes the literal "unknown" for oslc_qm:status. The verdict block
            // below falls back to the inconclusive state id instead, so the two can differ for a
            // result that has no state.
            String state = erg.getState() != null ? erg.getState() : "unknown";
            suiteresult.addLiteral(statusProp, state);
        }

        //Get the Verdict property if necessary

        if ((propList == null || propList.isEmpty() || propList.hasProperty("rqm_qm:verdict"))
                && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:verdict")))
        {
            Property statusProp = model.createProperty("http://galbenia.net/ns/qm/rqm#", "verdict");

            String state = IExecutionResultStateService.DefaultExecutionState.INCONCLUSIVE.getId();

            if (erg.getState() != null)
            {
                state = erg.getState();
            }
            IExecutionResultStateService statusService = (IExecutionResultStateService) getService(
                    IExecutionResultStateService.class);

            // Maps state ids to verdict values for the project area. getResourceShape uses the
            // same map for the verdict's allowed values, and a state missing from the map gives a
            // null verdict lookup here.
            Map<String, String> statusAllowedValues = getStatusAllowedValues(statusService,
                    serviceUri.getProjectAreaHandle());
            String verdict = statusAllowedValues.get(state);

            Resource state2add = getVerdictPropertyForResource(model, oslcService, serviceUri, verdict, state);
            suiteresult.addProperty(statusProp, state2add);
        }

        //Get the categories property if necessary

        if ((propList == null || propList.isEmpty() || propList.hasProperty("rqm_qm:category"))
                && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:category")))
        {
            // Category links are built from the group's collections.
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

        // The suite execution record is fetched once here and reused by the environment,
        // reportsOnTestSuite and producedByTestSuiteExecutionRecord blocks. It stays null when the
        // group has no record or the fetch returns null, and each of those blocks checks for that.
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
            // Environment lookup order: the group's own configuration first, then the execution
            // record's. If both are null, nothing is written.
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
            // The test plan URI is built from the versioned plan handle's item id; the plan itself
            // is not fetched.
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
            // reportsOnTestSuite uses the record's versioned suite, so it is absent whenever the
            // record could not be fetched.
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
            // Build link lookup order: a build record handle on the group wins, otherwise the
            // first link of type suiteexecutedonbuild is used. With neither, buildUrl stays null
            // and no statement is added.
            Property targetRefProperty = model.createProperty("http://galbenia.net/ns/qm/rqm#", "executedOnBuild");
            String buildUrl = null;
            String buildLabel = "";
            ILinkService linkService = (ILinkService) getService(ILinkService.class);
            ILinkServiceLibrary sl = (ILinkServiceLibrary) linkService.getServiceLibrary(ILinkServiceLibrary.class);
            List<ILink> links = Util.findLinksFrom(itemSvc, "com.ibm.rqm.execution.linktype.suiteexecutedonbuild",
                    erg, sl);
            IBuildRecordHandle buildHandle = erg.getBuildRecord();
            if (buildHandle != null)
            {
                IOslcQmService oslcRqmService = (IOslcQmService) getService(IOslcQmService.class);
                IBuildRecord buildRec =
                        (IBuildRecord) getSubItemFromRepository(buildHandle);
                if (buildRec != null)
                {
                    IBuildDefinitionService buildDefService =
                            (IBuildDefinitionService) getService(IBuildDefinitionService.class);
                    // The build definition lookup by record id may return null; the label then has
                    // no middle part.
                    IBuildDefinition buildDef = buildDefService.findBuildDefinitionWithBuildRecordId(buildRec.getId(),
                            false, buildRec.getProjectArea());

                    buildUrl = oslcRqmService.createResourceUri(serviceUri.getProjectAreaHandle(),
                            IBuildRecord.ITEM_TYPE, buildHandle.getItemId())
                            .getConceptResourceURI();

                    // The label is the record id, the definition name and the record name joined
                    // with colons. For example, id 42, definition Nightly and name B7 give "42:
                    // Nightly : B7"; without a definition the result is "42: B7".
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
                // Only the first link of this type is published; any further links are not
                // written.
                ILink link = links.get(0);
                IReference ref = link.getTargetRef();

                if (ref != null)
                {
                    URI urlURI = ref.createURI();

                    buildUrl = urlURI.toASCIIString();
                    // For an external link the label is the reference's comment, which can be
                    // null.
                    buildLabel = ref.getComment();

                    //Convert an old-style build record link to the new OSLC link
                    buildUrl = OslcUtils.replaceOldStyleOSlcBuildRecordLink(buildUrl);
                }
            }

            if (buildUrl != null)
            {
                Resource buildLink =
                        model.createResource(buildUrl);
                Statement s = model.createStatement(suiteresult,
                        targetRefProperty,
                        buildLink);
                model.add(s);

                // The link statement is always added; the label is attached only when the caller
                // asked for it.
                if (checkAndUnresolvedLinks)
                {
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

            // One hasTestResult value per element that has a task result. Elements without one are
            // skipped, so there can be fewer values than elements.
            for (ITestExecutionSuiteElement element : erg.getElements())
            {
                IExecutionTaskResultHandle taskResultHandle = element.getTaskResult();
                if (taskResultHandle == null)
                {
                    continue;
                }
                // Every test result URI is typed as an IExecutionResult, whatever handle the
                // element returns.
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
            // pointsAttempted is written as read and is not part of the totalPoints sum below.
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
            // totalPoints is rebuilt from the seven outcome counts, which are read above even when
            // their own properties are filtered out. For example, blocked 1, failed 2,
            // inconclusive 0, passed 5, deferred 1, skipped 0 and permFailed 0 give 9;
            // pointsAttempted is not included.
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
            // The test cell is published as an inline resource with its own title, shape, type,
            // project area and service provider. This matches the hidden TestCell shape built by
            // createTestCellShapeProperty.
            ResourceCollectionHandle testCellHandle = erg.getTestCell();

            if (testCellHandle != null)
            {
                ResourceCollection testCell =
                        (ResourceCollection) getSubItemFromRepository(testCellHandle);

                if (testCell != null)
                {
                    Map<String, String[]> emptyMap = Collections.emptyMap();
                    // The test cell URI is an external-id URI of kind "testcell", built from the
                    // collection's external id with an empty parameter map.
                    IIntegrationServiceURI scriptLinkUri =
                            integrationSvc
                                    .createExternalIdURI(serviceUri.getProjectAreaHandle(),
                                            "testcell",
                                            testCell.getExternalId(), emptyMap);

                    Resource testCellResource = model.createResource(scriptLinkUri.toString());

                    Property testCellProp = model.createProperty("http://galbenia.net/ns/qm/rqm#", "testCell");
                    suiteresult.addProperty(testCellProp, testCellResource);

                    String title = testCell.getName();
                    // A null or empty name leaves the title out instead of writing an empty
                    // literal.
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
            // Zero means the time is not set, so nothing is written; endTime below follows the
            // same rule.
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
        // Both totals stay 0 unless the group is a rollup. The three time properties below read
        // them only for rollups.
        long totalTmpPause = 0;

        if (erg.isRollupResult())
        {
            // for a rollup, sum up the durations of the previous results
            List<IExecutionTaskResultHandle> taskResultList = erg.getRollupFromPreviousResults();
            // A null or empty list leaves both totals at 0, so such a rollup reports 0 for
            // pausedTime, totalRunTime and actualRunTime.
            if (taskResultList != null && taskResultList.size() > 0)
            {
                for (IExecutionTaskResultHandle taskResult : taskResultList)
                {
                    IExecutionResultGroup executionResultGroup =
                            (IExecutionResultGroup) getSubItemFromRepository(
                                    taskResult);
                    if (executionResultGroup != null)
                    {
                        // Each earlier result adds its wall time minus any positive pause, and its
                        // pause is added up separately. For example, start 1000, end 6000 and
                        // paused 1500 add 3500 to duration and 1500 to pause, giving totalRunTime
                        // 5000 and actualRunTime 3500.
                        totalTmpDuration +=
                                executionResultGroup.getEndTime() - executionResultGroup.getStartTime();

                        if (executionResultGroup.getPausedDuration() > 0)
                        {
                            totalTmpDuration -= executionResultGroup.getPausedDuration();
                        }
                        totalTmpPause += executionResultGroup.getPausedDuration();
                    }
                }
            }
        }

        //Get the pausedTime property if necessary

        if ((propList == null || propList.isEmpty() || propList.hasProperty("rqm_qm:pausedTime"))
                && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:pausedTime")))
        {
            // A rollup always writes pausedTime, even when it is 0, while a non-rollup writes it
            // only when it is nonzero.
            if (erg.isRollupResult())
            {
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
            // For a rollup the total is active time plus pause, which equals the summed wall times
            // when no pause is negative.
            if (erg.isRollupResult())
            {
                suiteresult.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "totalRunTime"),
                        totalTmpDuration + totalTmpPause);
            }
            else
            {
                long startTime = erg.getStartTime();
                long endTime = erg.getEndTime();
                // Both ends must be set; for example, start 1000 and end 6000 give a total of 5000
                // milliseconds.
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
                // For a non-rollup, actualRunTime is written only when start, end and pause are
                // all nonzero. For example, start 1000, end 6000 and pause 1500 give 3500, while a
                // pause of 0 leaves the property out.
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
            // An empty element list writes nothing for this property.
            if (elements.size() > 0)
            {
                Property elementProp = model.createProperty("http://galbenia.net/ns/qm/rqm#", "testExecutionSuiteElement");
                Property indexProp = model.createProperty("http://galbenia.net/ns/qm/rqm#", "orderIndex");
                // The group's own OSLC URI is the base from which each element's local URI is
                // built.
                IOslcServiceUri ergUri = oslcService.createResourceUri(serviceUri.getProjectAreaHandle(),
                        erg.getItemType(),
                        erg.getItemId());
                String instanceShapeUri = createLocalResourceShapeUri(oslcService,
                        serviceUri,
                        "TestExecutionSuiteElement");
                for (ITestExecutionSuiteElement element : elements)
                {
                    // Elements without an execution record are skipped with a debug message,
                    // because the local URI below is keyed by that record's UUID.
                    if (element.getExecutionRecord() == null)
                    {
                        this.getLog().debug(new StringBuilder(
                                "The test execution record of the test execution suite element #")
                                .append(element.getIndex())
                                .append(" is null in test suite result ")
                                .append(serviceUri).append(". So skipping the element.").toString());
                        continue;
                    }
                    // Local URIs are keyed by the execution record's UUID. Two elements with the
                    // same record therefore map to one resource in the model, and their properties
                    // pile up on it.
                    String localURI = createLocalResourceUri(ergUri,
                            "TestExecutionSuiteElement",
                            new String[] { element.getExecutionRecord().getItemId().getUuidValue() });
                    Resource elementResource = model.createResource(localURI);
                    elementResource.addProperty(RDF.type,
                            model.createResource("http://galbenia.net/ns/qm/rqm#TestExecutionSuiteElement"));
                    elementResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "instanceShape"),
                            model.createResource(instanceShapeUri));
                    // Each nested element gets its own service provider, project area, type and
                    // instance shape, matching the hidden element shape in getResourceShape.
                    this.addServiceProvider(elementResource, serviceUri, oslcService);
                    this.addProjectAreaToResource(serviceUri, elementResource, processService);
                    // The title is a fixed prefix plus the index, so index 3 gives
                    // TestExecutionSuiteElement_3. orderIndex carries the same number as a typed
                    // literal.
                    elementResource.addProperty(model.createProperty("http://purl.org/dc/terms/", "title"),
                            new StringBuilder("TestExecutionSuiteElement_").append(element.getIndex()).toString());

                    elementResource.addLiteral(indexProp, element.getIndex());

                    // Adapter id 0 means no adapter. Otherwise the registry is queried by project
                    // area UUID and adapter id, the first match is used, and nothing is written
                    // when there is no match.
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

                        // The element owner is written as the URI returned by the contributor
                        // service, not through addContributorToResource as on the parent.
                        String contributorURI = contribSvc.getURIForContributor(element.getOwner());
                        Resource contributorResource = model.createResource(contributorURI);
                        elementResource.addProperty(contributorProp, contributorResource);
                    }

                    if (element.getExecutionRecord() != null)
                    {
                        // producedByTestExecutionRecord is built from the element's record handle
                        // without fetching the record.
                        Property tcerProp = model.createProperty("http://open-services.net/ns/qm#", "producedByTestExecutionRecord");

                        IOslcServiceUri tcerURI =
                                oslcService.createResourceUri(serviceUri.getProjectAreaHandle(),
                                        ITestcaseExecutionRecord.ITEM_TYPE, element.getExecutionRecord().getItemId());
                        Resource tcerResource = model.createResource(tcerURI.toString());
                        elementResource.addProperty(tcerProp, tcerResource);

                        // The test case link needs the record to be a test case execution record,
                        // and its versioned test case and that version's test case must both be
                        // fetchable. The URI points at the versioned test case, while the name
                        // comes from the test case itself.
                        IExecutionRecordHandle erH = element.getExecutionRecord();
                        IExecutionRecord er = (IExecutionRecord) getSubItemFromRepository(erH);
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

                    // The script link is built from the versioned script handle without fetching
                    // the script.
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
            // There is at most one script element per group, and it is published only when it
            // carries a versioned script.
            ITestExecutionSuiteScriptElement scriptElement = erg.getScriptExecutionElement();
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
                    // This local URI is keyed by the group's own UUID, not by a record UUID as the
                    // suite elements above are.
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
                    // The title needs both the versioned script and its execution script; if
                    // either fetch returns null, the element has no title.
                    IVersionedExecutionScript vScript =
                            (IVersionedExecutionScript) getSubItemFromRepository(vScriptHandle);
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

                    // Same adapter lookup as for suite elements: id 0 skips it, otherwise the
                    // first registry match becomes executedOnAdapter.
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

        // The nine step counter values are read from the group and passed on without the filter in
        // this method.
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

        // Fills in the request URI's state id only when the caller did not give one, so a request
        // tied to a state keeps it.
        if (serviceUri.getStateId() == null)
        {
            serviceUri.setStateId(CommonUtils.resolveStateId(erg, itemSvc));
        }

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
        // Type URI written as rdf:type on every concept resource and used as the key for PerfLog
        // entries.
        return "http://galbenia.net/ns/qm/rqm#TestSuiteResult";
    }

	/*-------------------------------------------------
	 * Resource shape handling
	 -------------------------------------------------*/

	protected Model getResourceShape(IOslcServiceUri resourceShapeUri, boolean includeReadOnlyProperties) {
		// Builds the resource shape for test suite results. The read-only block is added only when
		// includeReadOnlyProperties is true. The writable entries, the nested element shapes, the
		// formal review shape and the test cell shape are always added. Entries here mirror what
		// getConceptResource writes and what isSupportedProperty accepts, so a new property
		// usually has to be added in all three places.
		String methodName = "TestSuiteResultLifecycleManager.getResourceShape"; //$NON-NLS-1$
		long currentTime = System.currentTimeMillis();

		// The shape resource owns the model that is returned, so every helper below writes into
		// that same model.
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
		IProjectAreaHandle prjAreaHandle=resourceShapeUri.getProjectAreaHandle();
		
		// oslc_config:component goes into the shape only when this is true, the same condition
		// getConceptResource uses.
		boolean isFgcEnabled = isPLEEnabledInProjectArea(resourceShapeUri.getProjectAreaHandle());
		
		// Entries in this block pass true for the fourth argument; most entries after the block
		// pass false.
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
			// Workflow lookups may throw. The exception is logged as a warning and the shape entry
			// is still created with null default and allowed values, so the shape is built either
			// way.
			String[] allowedWorkflowStateId = null;
			try {
				defaultWorkflowStateId = getWorkflowDefaultValue(workflowService, prvInteRestSvc, prjAreaHandle, IWorkflowService.WorkflowType.TESTSUITERESULT);					
				allowedWorkflowStateId = getWorkflowAllowedValue(workflowService, prvInteRestSvc, prjAreaHandle, IWorkflowService.WorkflowType.TESTSUITERESULT,resourceShapeResource);
			} catch (Exception e) {				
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
				// Same pattern for the test suite workflow type: a failure leaves both values null
				// and is only logged.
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
				// Same pattern again for the test plan workflow type.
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
		// The allowed status values are fetched once and used twice: as the string list for
		// oslc_qm:status and as the map behind the allowed verdicts.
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
		
		
		// Custom attribute entries come from the custom attribute REST service for this shape URI.
		// create and update later accept properties in the matching namespace.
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
	    
	    // Nested shapes are built as separate local, hidden shape resources in the same model. The
	    // parent entries above refer to them by the same local shape URIs.
	    createTestExecutionSuiteElementResourceShape(model, prvOslcrestSvc, resourceShapeUri, includeReadOnlyProperties);

	    createFormalReviewResourceShape(model, resourceShapeResource, prvOslcrestSvc, resourceShapeUri, includeReadOnlyProperties);

        // rqm_qm:testExecutionSuiteScriptElement
        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:testExecutionSuiteScriptElement", //$NON-NLS-1$
                "http://open-services.net/ns/core#Zero-or-one", false, "http://open-services.net/ns/core#AnyResource",
                "http://open-services.net/ns/core#Inline", "http://galbenia.net/ns/qm/rqm#TestExecutionSuiteScriptElement", false, //$NON-NLS-1$
                createLocalResourceShapeUri(prvOslcrestSvc, resourceShapeUri, "TestExecutionSuiteScriptElement")); //$NON-NLS-1$

        createTestExecutionSuiteScriptElementResourceShape(model, prvOslcrestSvc, resourceShapeUri, includeReadOnlyProperties);
        
        // The test cell entry and its hidden shape are added last, with multi-language output
        // turned on.
        createTestCellShapeProperty(true, model, resourceShapeResource, prvOslcrestSvc, resourceShapeUri);
		
		if (PerfLog.isOslcEnabled()) {
			PerfLog.log_oslc(getResourceType(), methodName, System.currentTimeMillis() - currentTime);
		}

		return model;
	}
	
	/**
	 * Adds the rqm_qm:testCell entry to a parent shape and creates the matching local TestCell
	 * shape in the given model. The local shape URI is computed once and used both as the entry's
	 * value shape and as the new shape's URI, which keeps the two linked. The shape is flagged
	 * oslc:hidden, and its entries mirror what getConceptResource writes on the inline test cell:
	 * type, instance shape, service provider, title and project area.
	 */
	public void createTestCellShapeProperty(boolean includeMultiLanguage, Model model, Resource resourceShapeResource, IOslcService oslcService, IOslcServiceUri resourceShapeUri) {
			// build test cell shape property
			String testCellShapeUri = createLocalResourceShapeUri(oslcService, resourceShapeUri, "TestCell"); //$NON-NLS-1$
			this.createResourceShapeProperty(includeMultiLanguage, resourceShapeResource, "rqm_qm:testCell", "http://open-services.net/ns/core#Zero-or-one", false, "http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Inline", "http://galbenia.net/ns/qm/rqm#TestCell", false, testCellShapeUri); //$NON-NLS-1$ //$NON-NLS-2$
	
			// build test cell shape resource
			Resource testCellShapeResource = createLocalResourceShapeResource(testCellShapeUri, model, "http://galbenia.net/ns/qm/rqm#TestCell", includeMultiLanguage); //$NON-NLS-1$
			testCellShapeResource.addLiteral(model.createProperty("http://open-services.net/ns/core#", "hidden"), true);//$NON-NLS-1$ //$NON-NLS-2$
	
			// OSLC service provider
			addServiceProvider(testCellShapeResource, resourceShapeUri, oslcService);
	
			// test cell shape properties
			this.createResourceShapeProperty(includeMultiLanguage, testCellShapeResource, "rdf:type", "http://open-services.net/ns/core#Zero-or-many", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://galbenia.net/ns/qm/rqm#TestCell", false);							//$NON-NLS-1$ //$NON-NLS-2$
			this.createResourceShapeProperty(includeMultiLanguage, testCellShapeResource, "oslc:instanceShape", "http://open-services.net/ns/core#Zero-or-one", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://open-services.net/ns/core#ResourceShape", true, "http://open-services.net/ns/core#ResourceShape");//$NON-NLS-1$ //$NON-NLS-2$
			this.createResourceShapeProperty(includeMultiLanguage, testCellShapeResource, "oslc:serviceProvider", "http://open-services.net/ns/core#Zero-or-many", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://open-services.net/ns/core#ServiceProvider", true, "http://open-services.net/ns/core#ServiceProvider");			//$NON-NLS-1$ //$NON-NLS-2$
			this.createResourceShapeProperty(includeMultiLanguage, testCellShapeResource, "dcterms:title", "http://open-services.net/ns/core#Exactly-one", false, "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral"); //$NON-NLS-1$ //$NON-NLS-2$
			// This entry always passes true for multi-language output, while the other entries
			// here use the argument.
			this.createResourceShapeProperty(true, testCellShapeResource, "process:projectArea", "http://open-services.net/ns/core#Zero-or-one", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://galbenia.net/ns/process#ProjectArea", false, "http://galbenia.net/ns/process/shapes/ProjectArea"); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	/**
	 * Test execution suite element shape
	 */
	private void createTestExecutionSuiteElementResourceShape(Model model, IOslcService oslcService, IOslcServiceUri resourceShapeUri, boolean includeMultiLanguage) {
		// build test execution suite element shape resource
		String testExecutionSuiteElementShapeUri = createLocalResourceShapeUri(oslcService, resourceShapeUri, "TestExecutionSuiteElement");//$NON-NLS-1$
		// The element shape is hidden and sits at the same local shape URI that getConceptResource
		// gives each element as oslc:instanceShape, so read output and shape agree.
		Resource testExecutionSuiteElementShapeResource = createLocalResourceShapeResource(testExecutionSuiteElementShapeUri, model, "http://galbenia.net/ns/qm/rqm#TestExecutionSuiteElement", includeMultiLanguage); //$NON-NLS-1$
		testExecutionSuiteElementShapeResource.addLiteral(model.createProperty("http://open-services.net/ns/core#", "hidden"), true);//$NON-NLS-1$ //$NON-NLS-2$

		// OSLC service provider
		addServiceProvider(testExecutionSuiteElementShapeResource, resourceShapeUri, oslcService);

		// test execution suite shape properties
		this.createResourceShapeProperty(includeMultiLanguage, testExecutionSuiteElementShapeResource, "rdf:type", "http://open-services.net/ns/core#Zero-or-many", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://galbenia.net/ns/qm/rqm#TestExecutionSuiteElement", true);									//$NON-NLS-1$ //$NON-NLS-2$
		this.createResourceShapeProperty(includeMultiLanguage, testExecutionSuiteElementShapeResource, "oslc:instanceShape", "http://open-services.net/ns/core#Zero-or-one", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://open-services.net/ns/core#ResourceShape", true, "http://open-services.net/ns/core#ResourceShape");	 //$NON-NLS-1$ //$NON-NLS-2$
		this.createResourceShapeProperty(includeMultiLanguage, testExecutionSuiteElementShapeResource, "oslc:serviceProvider", "http://open-services.net/ns/core#Zero-or-many", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://open-services.net/ns/core#ServiceProvider", true, "http://open-services.net/ns/core#ServiceProvider");	//$NON-NLS-1$ //$NON-NLS-2$
		// orderIndex is Exactly-one here; on write, serializeElementsJsonString rejects more than
		// one index per element.
		this.createResourceShapeProperty(includeMultiLanguage, testExecutionSuiteElementShapeResource, "rqm_qm:orderIndex", "http://open-services.net/ns/core#Exactly-one", true, "http://www.w3.org/2001/XMLSchema#integer"); //$NON-NLS-1$ //$NON-NLS-2$
		this.createResourceShapeProperty(includeMultiLanguage, testExecutionSuiteElementShapeResource, "rqm_qm:executedOnAdapter", "http://open-services.net/ns/core#Zero-or-one", false, "http://open-services.net/ns/core#AnyResource"); //$NON-NLS-1$ //$NON-NLS-2$
		this.createResourceShapeProperty(includeMultiLanguage, testExecutionSuiteElementShapeResource, "dcterms:contributor", "http://open-services.net/ns/core#Zero-or-one", false, "http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Either", "http://xmlns.com/foaf/0.1/Person", false, "http://xmlns.com/foaf/0.1/Person"); //$NON-NLS-1$ //$NON-NLS-2$
		this.createResourceShapeProperty(includeMultiLanguage, testExecutionSuiteElementShapeResource, "oslc_qm:producedByTestExecutionRecord", "http://open-services.net/ns/core#Zero-or-one", false, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Either", "http://open-services.net/ns/qm#TestExecutionRecord", false, createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(), ITestcaseExecutionRecord.ITEM_TYPE), "TestExecutionSuiteElement"); //$NON-NLS-1$ //$NON-NLS-2$
		this.createResourceShapeProperty(includeMultiLanguage, testExecutionSuiteElementShapeResource, "oslc_qm:executesTestScript", "http://open-services.net/ns/core#Zero-or-one", false, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Either", "http://open-services.net/ns/qm#TestScript", false, createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(), IVersionedExecutionScript.ITEM_TYPE), "TestExecutionSuiteElement"); //$NON-NLS-1$ //$NON-NLS-2$
		// runsTestCase and testCaseName are read-only. On write, serializeElementsJsonString reads
		// only orderIndex, executedOnAdapter, producedByTestExecutionRecord and
		// executesTestScript.
		this.createResourceShapeProperty(includeMultiLanguage, testExecutionSuiteElementShapeResource, "oslc_qm:runsTestCase", "http://open-services.net/ns/core#Exactly-one", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Either", "http://open-services.net/ns/qm#TestCase", false, createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(), IVersionedTestCase.ITEM_TYPE), "TestExecutionSuiteElement"); //$NON-NLS-1$ //$NON-NLS-2$
		this.createResourceShapeProperty(includeMultiLanguage, testExecutionSuiteElementShapeResource, "rqm_qm:testCaseName", "http://open-services.net/ns/core#Exactly-one", true, "http://www.w3.org/2001/XMLSchema#string"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Test execution suite script element shape
	 */
	private void createTestExecutionSuiteScriptElementResourceShape(Model model, IOslcService oslcService, IOslcServiceUri resourceShapeUri, boolean includeMultiLanguage) {
		// build test execution suite script element shape resource
		String testExecutionSuiteScriptElementShapeUri = createLocalResourceShapeUri(oslcService, resourceShapeUri, "TestExecutionSuiteScriptElement"); //$NON-NLS-1$
		// The script element shape is also hidden. Its adapter and script entries match the two
		// properties that serializeScriptElementsJsonString reads.
		Resource testExecutionSuiteScriptElementShapeResource = createLocalResourceShapeResource(testExecutionSuiteScriptElementShapeUri, model, "http://galbenia.net/ns/qm/rqm#TestExecutionSuiteScriptElement", includeMultiLanguage); //$NON-NLS-1$
		testExecutionSuiteScriptElementShapeResource.addLiteral(model.createProperty("http://open-services.net/ns/core#", "hidden"), true);//$NON-NLS-1$ //$NON-NLS-2$

		// OSLC service provider
		addServiceProvider(testExecutionSuiteScriptElementShapeResource, resourceShapeUri, oslcService);

		// test execution suite script element shape properties
		this.createResourceShapeProperty(includeMultiLanguage, testExecutionSuiteScriptElementShapeResource, "rdf:type", "http://open-services.net/ns/core#Zero-or-one", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://galbenia.net/ns/qm/rqm#TestExecutionSuiteScriptElement", true);				//$NON-NLS-1$ //$NON-NLS-2$
		this.createResourceShapeProperty(includeMultiLanguage, testExecutionSuiteScriptElementShapeResource, "oslc:instanceShape", "http://open-services.net/ns/core#Zero-or-one", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://open-services.net/ns/core#ResourceShape", true, "http://open-services.net/ns/core#ResourceShape");	 //$NON-NLS-1$ //$NON-NLS-2$
		this.createResourceShapeProperty(includeMultiLanguage, testExecutionSuiteScriptElementShapeResource, "oslc:serviceProvider", "http://open-services.net/ns/core#Zero-or-many", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://open-services.net/ns/core#ServiceProvider", true, "http://open-services.net/ns/core#ServiceProvider");	//$NON-NLS-1$ //$NON-NLS-2$
		this.createResourceShapeProperty(includeMultiLanguage, testExecutionSuiteScriptElementShapeResource, "rqm_qm:executedOnAdapter", "http://open-services.net/ns/core#Zero-or-one", false, "http://open-services.net/ns/core#AnyResource"); //$NON-NLS-1$ //$NON-NLS-2$
		this.createResourceShapeProperty(includeMultiLanguage, testExecutionSuiteScriptElementShapeResource, "oslc_qm:executesTestScript", "http://open-services.net/ns/core#Zero-or-one", false, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Either", "http://open-services.net/ns/qm#TestScript", false, createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(), IVersionedExecutionScript.ITEM_TYPE), "TestExecutionSuiteElement"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * getPartialPropertyList
	 *
	 * @return IOslcPropertyList
	 */
	@Override
	public IOslcPropertyList getPartialPropertyList() {
		// A new list is built on each call from the four property names below.
		OslcPropertyList oslcPropertyList = new OslcPropertyList();
		IOslcProperty[] plist = {
				new OslcProperty("dcterms:description"), //$NON-NLS-1$
				new OslcProperty("dcterms:identifier"), //$NON-NLS-1$
				new OslcProperty("dcterms:title"), //$NON-NLS-1$
				new OslcProperty("dcterms:created") //$NON-NLS-1$
		};
		oslcPropertyList.addAll(Arrays.asList(plist));
		return oslcPropertyList;
	}

	/**
	 * Returns the list of properties that will be used by the OSLC renderer to
	 * display an OSLC resource. The properties returned should be the property
	 * QNames of properties that are also supported by
	 * {@link #isSupportedProperty(String)}. Will never return null.
	 *
	 * @return [] all or a subset of properties from
	 *         {@link #isSupportedProperty(String)}
	 */
	@Override
	public String[] getPropertiesForOslcRenderer() {
		// A new array is returned on each call, so a caller changing it does not affect later
		// calls.
		String[] properties = {
				"dcterms:identifier", //$NON-NLS-1$
				"dcterms:modified" //$NON-NLS-1$
		};
		return properties;
	}

	/**
	 * <p>
	 * Used to determine if a property QName is supported by this lifecycle
	 * manager.
	 * </p>
	 * <p>
	 * A lifecycle manager must indicate the properties that it supports. Even
	 * if this method returns <code>true</code>, calling
	 * {@link #setProperty(String, Object)} or
	 * {@link #getProperty(String, String, String, Integer)} might throw an
	 * exception if the scenario is too complicated for the implementation to
	 * handle. For example, the lifecycle manager might return
	 * <code>true</code> for a property name "foo:bar", but throw an exception
	 * if more than one of this property is present on the instance.
	 * </p>
	 *
	 * @return returns true if the lifecycle manager supports
	 *         {@link #setProperty(String, Object)} and
	 *         {@link #getProperty(String, String, String, Integer)} for the
	 *         given property QName
	 */
	@Override
	public boolean isSupportedProperty(String property) {
		// Exact, case-sensitive matching against a fixed set of QNames; null and empty strings are
		// rejected first. isValidProperty also calls this during create so that a new custom
		// attribute cannot take a name listed here.
		if((property != null) &&
				(property.length() > 0) &&
				((property.equals("dcterms:title")) || //$NON-NLS-1$
						(property.equals("dcterms:identifier")) || //$NON-NLS-1$
						(property.equals("dcterms:creator")) || //$NON-NLS-1$
						(property.equals("dcterms:contributor")) || //$NON-NLS-1$
						(property.equals("foaf:name")) || //$NON-NLS-1$
						(property.equals("foaf:mbox")) || //$NON-NLS-1$
						(property.equals("foaf:nick")) || //$NON-NLS-1$
						(property.equals("dcterms:created")) || //$NON-NLS-1$
						(property.equals("dcterms:modified")) || //$NON-NLS-1$
						(property.equals("dcterms:relation")) || //$NON-NLS-1$
						(property.equals("rqm_qm:category")) ||	//$NON-NLS-1$
						(property.equals("rdf:type")) || //$NON-NLS-1$
						(property.equals("oslc:serviceProvider")) || //$NON-NLS-1$
						(property.equals("oslc:instanceShape")) || //$NON-NLS-1$
						(property.equals("oslc:shortId")) || //$NON-NLS-1$
						(property.equals("process:projectArea")) || //$NON-NLS-1$
						(property.equals("oslc_config:component")) || //$NON-NLS-1$
						(property.equals("acp:accessControl")) || //$NON-NLS-1$
						(property.equals("rqm_qm:isCurrent")) || //$NON-NLS-1$
						(property.equals("rqm_qm:isLocked")) || //$NON-NLS-1$
						(property.equals("rqm_qm:eSignature")) || //$NON-NLS-1$
						(property.equals("rqm_qm:numberOfBlockedTestCases")) || //$NON-NLS-1$
						(property.equals("rqm_qm:numberOfDeferredTestCases")) || //$NON-NLS-1$
						(property.equals("rqm_qm:numberOfErrorTestCases")) || //$NON-NLS-1$
						(property.equals("rqm_qm:numberOfFailedTestCases")) || //$NON-NLS-1$
						(property.equals("rqm_qm:numberOfIncompleteTestCases")) || //$NON-NLS-1$
						(property.equals("rqm_qm:numberOfInconclusiveTestCases")) || //$NON-NLS-1$
						(property.equals("rqm_qm:numberOfInprogressTestCases")) || //$NON-NLS-1$
						(property.equals("rqm_qm:numberOfNotStartedTestCases")) || //$NON-NLS-1$
						(property.equals("rqm_qm:numberOfPartiallyBlockedTestCases")) || //$NON-NLS-1$
						(property.equals("rqm_qm:numberOfPassedTestCases")) || //$NON-NLS-1$
						(property.equals("rqm_qm:numberOfPausedTestCases")) || //$NON-NLS-1$
						(property.equals("rqm_qm:numberOfPermFailedTestCases")) || //$NON-NLS-1$
						(property.equals("rqm_qm:numberOfTotalTestCases")) || //$NON-NLS-1$
						(property.equals("rqm_process:testsuiteWorkflowState")) || //$NON-NLS-1$
						(property.equals("rqm_process:testplanWorkflowState")) || //$NON-NLS-1$
						(property.equals("process:teamArea")) ||	//$NON-NLS-1$
						(property.equals("oslc_qm:status")) || //$NON-NLS-1$
						(property.equals("rqm_qm:verdict")) || //$NON-NLS-1$
						(property.equals("rqm_qm:weight")) || //$NON-NLS-1$
						(property.equals("oslc_qm:runsOnTestEnvironment")) || //$NON-NLS-1$
						(property.equals("oslc_qm:reportsOnTestPlan")) || //$NON-NLS-1$
						(property.equals("rqm_qm:reportsOnTestSuite")) || //$NON-NLS-1$
						(property.equals("rqm_qm:producedByTestSuiteExecutionRecord")) || //$NON-NLS-1$
						(property.equals("rqm_process:hasWorkflowState")) || //$NON-NLS-1$
						(property.equals("rqm_qm:executedOnBuild")) || //$NON-NLS-1$
						(property.equals("rqm_qm:channel")) || //$NON-NLS-1$
						(property.equals("rqm_qm:hasTestResult")) || //$NON-NLS-1$
						(property.equals("rqm_qm:isHaltOnFailure")) || //$NON-NLS-1$
						(property.equals("rqm_qm:hasPassedVariable")) || //$NON-NLS-1$
						(property.equals("rqm_qm:pointsAttempted")) || //$NON-NLS-1$
						(property.equals("rqm_qm:pointsBlocked")) || //$NON-NLS-1$
						(property.equals("rqm_qm:pointsFailed")) || //$NON-NLS-1$
						(property.equals("rqm_qm:pointsInconclusive")) || //$NON-NLS-1$
						(property.equals("rqm_qm:pointsPassed")) || //$NON-NLS-1$
						(property.equals("rqm_qm:pointsDeferred")) || //$NON-NLS-1$
						(property.equals("rqm_qm:pointsSkipped")) || //$NON-NLS-1$
						(property.equals("rqm_qm:pointsPermFailed")) || //$NON-NLS-1$
						(property.equals("rqm_qm:isSequentialExecution")) || //$NON-NLS-1$
						(property.equals("rqm_qm:testCell")) || //$NON-NLS-1$
						(property.equals("rqm_qm:testSchedule")) || //$NON-NLS-1$
						(property.equals("rqm_qm:variable")) || //$NON-NLS-1$
						(property.equals("rqm_qm:startTime")) || //$NON-NLS-1$
						(property.equals("rqm_qm:endTime")) || //$NON-NLS-1$
						(property.equals("rqm_qm:testExecutionSuiteElement")) || //$NON-NLS-1$
						(property.equals("rqm_qm:testExecutionSuiteScriptElement")) || //$NON-NLS-1$
						(property.equals("rqm_qm:formalReview")) || //$NON-NLS-1$
						(property.equals("acc:accessContext")) || //$NON-NLS-1$
						(property.equals("rqm_qm:scriptStepCountAttempted")) || //$NON-NLS-1$
						(property.equals("rqm_qm:scriptStepCountBlocked")) || //$NON-NLS-1$
						(property.equals("rqm_qm:scriptStepCountDeferred")) || //$NON-NLS-1$
						(property.equals("rqm_qm:scriptStepCountSkipped")) || //$NON-NLS-1$
						(property.equals("rqm_qm:scriptStepCountFailed")) || //$NON-NLS-1$
						(property.equals("rqm_qm:scriptStepCountInconclusive")) || //$NON-NLS-1$
						(property.equals("rqm_qm:scriptStepCountPassed")) || //$NON-NLS-1$
						(property.equals("rqm_qm:scriptStepCountPermFailed")) || //$NON-NLS-1$
						(property.equals("rqm_qm:scriptStepCount")) //$NON-NLS-1$
						)) {
			return true;
		}
		return false;
	}

	@Override
	protected IOslcLifecycleManager<?> getPropertyLifecycleManager(String property) {
		// Maps four link properties to the lifecycle manager of their target item type; any other
		// name, or an empty one, yields null.
		if((property != null) && (property.length() > 0)) {
			IOslcService oslcService = (IOslcService) getService(IOslcQmService.class);

			if(property.equals("rqm_qm:reportsOnTestSuite")) { //$NON-NLS-1$
				return oslcService.getLifecycleManager(IVersionedTestSuite.ITEM_TYPE);
			} else if(property.equals("oslc_qm:reportsOnTestPlan")) { //$NON-NLS-1$
				return oslcService.getLifecycleManager(IVersionedTestPlan.ITEM_TYPE);
			} else if(property.equals("rqm_qm:producedByTestSuiteExecutionRecord")) { //$NON-NLS-1$
				return oslcService.getLifecycleManager(ITestSuiteExecutionRecord.ITEM_TYPE);
			} else if(property.equals("rqm_qm:hasTestResult")) { //$NON-NLS-1$
				return oslcService.getLifecycleManager(IExecutionResult.ITEM_TYPE);
			}
		}
		return null;
	}

	/**
	 * Creates a new test suite result given an OSLC payload and a resource representing the type of document to create.
	 *
	 * @return an {@link IOslcServiceUri} representing the newly created test suite result
	 */
	@SuppressWarnings("unchecked")
	@Override
    public IOslcServiceUri create(IOslcServiceUri uri, Resource resource) throws OslcLifecycleOperationException, TeamRepositoryException
	{
		// Order of work: read the flat properties into params, settle the state from status and
		// verdict, resolve or create the suite execution record, then resolve build, team area,
		// variables, element JSON, channels, test cell and test results. After one post it runs
		// formal review, link reconciliation and the push of the build link to child results on
		// the saved group.
		long start = System.currentTimeMillis();
		Model model = resource.getModel();
	
		/*
		 * Obtain access to various services we will need
		 */
        IOslcService oslcService = (IOslcService) getService(IOslcQmService.class);
        IContributorService contribSvc = (IContributorService) getService(IContributorService.class);
        IRepositoryItemService itemSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IQueryService querySvc = (IQueryService) getService(IQueryService.class);
        IIntegrationService integrationSvc = (IIntegrationService) getService(IIntegrationService.class);
        IInternalOslcService internalOslcSvc = (IInternalOslcService) getService(IInternalOslcService.class);
        IExecutionResultGroupRestService ergRestService = (IExecutionResultGroupRestService) getService(IExecutionResultGroupRestService.class);
        IOslcService oslcAutoService = (IOslcService) getService(IOslcTestAutomationService.class);
        IExecutionResultStateService resultStateSvc = (IExecutionResultStateService) getService(IExecutionResultStateService.class);
        ICustomAttributeRestService attrRestSvc = (ICustomAttributeRestService) getService(ICustomAttributeRestService.class);
        IExecutionVariableRestService execVarRestSvc = (IExecutionVariableRestService) getService(IExecutionVariableRestService.class);
        IExecutionVariableValueRestService execVarValueRestSvc = (IExecutionVariableValueRestService) getService(IExecutionVariableValueRestService.class);
        IServerDescriptionService serverDescSvc = (IServerDescriptionService) getService(IServerDescriptionService.class);
        IApprovalRestService approvalRestSvc = (IApprovalRestService) getService(IApprovalRestService.class);
        IApprovalService approvalSvc = (IApprovalService) getService(IApprovalService.class);
        // Custom attribute names already known for this shape. isValidProperty may add to this set
        // during the loop, and getCustomAttributeJSON later reads the enlarged set.
        Set<String> customAttrPropsSet = getCustomAttrPropsSet(uri, model);
        String customAttributeNSPrefix = getResourceShapeNSPrefix(uri, model);
        String customAttributeNS = getResourceShapeNameSpace(uri);
        
		/*
		 * Copy the state of the incoming data into a parameters object. Later, we will mint a
		 * test suite result by calling the REST service with the parameters object.
		 */
		IExecutionResultGroupRestService.ParamsPostExecResultGroup params = new IExecutionResultGroupRestService.ParamsPostExecResultGroup();
		
		// Statements are read in the model's iteration order, so the first status seen wins
		// through the null check on stateId.
		StmtIterator iter = model.listStatements(resource, null, (RDFNode) null);
		String stateId = null;	// To delay execution until we are certain that both result state and result state uri are valid. 

		while (iter.hasNext()) {
			Statement s = iter.next();
			Property p = s.getPredicate();
			String ns = p.getNameSpace();
			String name = p.getLocalName();
			
			// Statements that are not accepted are logged at info level and skipped instead of
			// failing the request.
			if (!isValidProperty(p,true, customAttrPropsSet, customAttributeNSPrefix, customAttributeNS))
			{
				getLog().info(Messages.getClientString("LifecycleManagerInvalidProperty", new Object[] {ns + name}));//$NON-NLS-1$
				continue;
			}
			if ("http://purl.org/dc/terms/".equals(ns)) 
			{
				if ("title".equals(name))
				{
					params.name = s.getString();
				}
				else if("contributor".equals(name))
				{
					// The contributor handle resolved from the statement is stored as its UUID
					// string in ownerId.
					IContributorHandle contributor = getContributor(s);
					params.ownerId = contributor.getItemId().getUuidValue();
				}
			}
			else if ("http://open-services.net/ns/qm#".equals(ns))
			{
				// Only the first status statement is kept; it is checked against the verdict after
				// the loop.
				if("status".equals(name) && (stateId == null)) {
					stateId = s.getString();
				}
			}
			else if ("http://galbenia.net/ns/qm/rqm#".equals(ns))
			{
				if ("weight".equals(name))
				{
					String weight = s.getString();
					// Integer.valueOf throws NumberFormatException for a non-numeric weight and
					// never returns null. A weight that fails isValidWeight therefore always
					// raises the invalid XML error.
					Integer weightRepresentation = Integer.valueOf(weight);
					if (Weights.isValidWeight(weightRepresentation))
					{
						params.weight = weightRepresentation;
					}
					else if (weightRepresentation != null)
					{
						throw new OslcInvalidXMLException(Messages.getClientString("Integration_OslcService_23", new Object[] {"Weight"}));
				}
				}
				else if("isHaltOnFailure".equals(name))
				{
					params.isHaltOnFailure = s.getBoolean();
				}
				else if("hasPassedVariable".equals(name))
				{
					params.isPassVariables = s.getBoolean();
				}
				else if("isSequentialExecution".equals(name))
				{
					params.isSerialExecution =s.getBoolean();
				}
				//Points statistics
				else if("pointsAttempted".equals(name))
				{
					// Zero or negative counts become null, so only positive counts are sent. For
					// example, 0 passed points leaves pointsPassed unset, unlike update, which
					// accepts 0.
					params.pointsAttempted = (s.getInt() > 0)? Integer.valueOf(s.getInt()):null;
				}
				else if("pointsBlocked".equals(name))
				{
					params.pointsBlocked = (s.getInt() > 0)?Integer.valueOf(s.getInt()):null;
					
				}
				else if("pointsFailed".equals(name))
				{
					params.pointsFailed = (s.getInt() > 0)?Integer.valueOf(s.getInt()):null;
				}
				else if("pointsInconclusive".equals(name))
				{
					params.pointsInconclusive = (s.getInt() > 0)? Integer.valueOf(s.getInt()):null;
				}
				else if("pointsPassed".equals(name))
				{
					params.pointsPassed = (s.getInt() > 0)? Integer.valueOf(s.getInt()):null;
				}
				else if("pointsDeferred".equals(name))
				{
					params.pointsDeferred = (s.getInt() > 0)? Integer.valueOf(s.getInt()):null;
				}
				else if("pointsSkipped".equals(name))
				{
					params.pointsSkipped = (s.getInt() > 0)? Integer.valueOf(s.getInt()):null;
				}
				else if("pointsPermFailed".equals(name))
				{
					params.pointsPermFailed = (s.getInt() > 0)?Integer.valueOf(s.getInt()):null;
				}
				else if("startTime".equals(name))
				{
					String date = s.getString();
					// A string of digits only is taken as milliseconds, so "12345" becomes 12345.
					// Anything else, including a leading minus sign, goes through Util.parseDate.
					if(date.matches("\\d+")) //$NON-NLS-1$
					{ 
						params.startTime=Long.valueOf(date).longValue();
					}else{ 
						params.startTime=Util.parseDate(date).getTime(); 
					}
				}
				else if("endTime".equals(name))
				{
					String date = s.getString();
					if(date.matches("\\d+")) //$NON-NLS-1$
					{ 
						params.endTime=Long.valueOf(date).longValue();
					}else{ 
						params.endTime=Util.parseDate(date).getTime();
					}
				}
			}
		}

		Property p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "verdict");
		// The verdict is read outside the loop, and only its first statement is used.
		List<Statement> verdictStatements = model.listStatements(resource, p, (RDFNode) null).toList();
		if (verdictStatements.size() > 0){
			Statement s = verdictStatements.iterator().next();

			String value = s.getResource().getURI();
			// The verdict URI is turned into a state id relative to this project's shape URI; a
			// URI that does not resolve is rejected.
			String resolvedstateId = OslcUtils.resolveTestResultStateId(value, oslcService.getResourceShapeUri(uri).getConceptResourceURI());
			if (resolvedstateId == null) {
				throw new OslcInvalidXMLException("Invalid verdict URI: " + value); //$NON-NLS-1$
			}
			// A non-blank status must name the same state as the verdict. A blank or missing
			// status is replaced by the verdict's state.
			if ((stateId != null) && ((stateId.trim().length() > 0) && !stateId.equals(resolvedstateId))) {
				throw new OslcInvalidXMLException("The value provided for olsc_qm:TestSuiteResult#status and rqm_qm:TestSuiteResult#verdict must refer to the same status"); //$NON-NLS-1$
			} else {
				stateId = resolvedstateId;
			}
		}
		if (stateId != null) {
			// Whichever source gave the state, it must exist in the project area, and params.state
			// takes the id from the state that was found.
			IExecutionResultState resultState = resultStateSvc.findStateById(stateId, uri.getProjectAreaHandle());
			if (resultState == null) {
				throw new OslcInvalidXMLException("Invalid execution result state id:" + stateId); //$NON-NLS-1$
			}
			params.state = resultState.getId();
		}

		/*
		 * get Category 
		 */
		ICategoryTypeRestService categrestSvc = (ICategoryTypeRestService) getService(ICategoryTypeRestService.class);
		// Category UUIDs are joined with commas, so two categories become "uuidA,uuidB". With
		// none, params.categories stays unset.
		List<String> categoryUuids = getCategoryUUIDs(resource, uri.getProjectAreaHandle(), uri.getItemType().getName(), querySvc,integrationSvc,categrestSvc);
		if (categoryUuids.size() > 0){
			params.categories = StringUtils.join(categoryUuids.iterator(), ',');
		}

		/*
		 * Get TSER URL
		 */

		p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "producedByTestSuiteExecutionRecord");
		List<Statement> tserStatements = model.listStatements(resource, p, (RDFNode) null).toList();
		// Create requires exactly one suite execution record statement; zero or several fail
		// before anything is posted.
		if (tserStatements.size() != 1)
		{
			throw new OslcInvalidXMLException("Must be exactly one property: producedByTestSuiteExecutionRecord"); //$NON-NLS-1$
		}
		Statement s = tserStatements.get(0);
		RDFNode object = s.getObject();

		/* If the TSER URL was specified, then obtain the UUID from that; Otherwise, a TSER must be created
		 */
		IOslcServiceUri tserUri;
		// A URI object must be a RESOURCE-type OSLC URI. A blank node is treated as an inline
		// record, created through the record's own lifecycle manager, and the URI that call
		// returns supplies the item id.
		if (object.isURIResource())
		{
			String tserUriStr = s.getResource().getURI();
			tserUri = oslcService.createUri(tserUriStr);
			if (tserUri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE)
			{
				throw new OslcInvalidXMLException("invalid TestSuiteExecutionRecord link " + tserUri); //$NON-NLS-1$
			}
		}
		else 
		{
			IOslcLifecycleManager tserLifecycleManager = oslcService.getLifecycleManager(ITestSuiteExecutionRecord.ITEM_TYPE);
			IOslcServiceUri testDefFactoryUri = oslcService.createFactoryUri(uri.getProjectAreaHandle(), ITestSuiteExecutionRecord.ITEM_TYPE);
			tserUri = tserLifecycleManager.create(testDefFactoryUri, object.asResource());
		}
		// Only the item id of the record URI is kept.
		params.testSuiteItemId = tserUri.getItemId();

		/*
		 * Get Build record URL
		 */
		p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "executedOnBuild");
		List<Statement> exeOnBuildStatements = model.listStatements(resource, p, (RDFNode) null).toList();
		// At most one build is allowed. A build that cannot be resolved to a local build record,
		// or whose fetch returns null, is skipped here; reconcileLinks after the post still
		// receives the request's executedOnBuild property.
		if (exeOnBuildStatements.size() > 0)
		{
			if (exeOnBuildStatements.size() > 1)
			{
				throw new OslcInvalidXMLException("Only one instance of property allowed: rqm_qm:executedOnBuild");
			}
			Statement s1 = exeOnBuildStatements.get(0);
			RDFNode exeOnBuildObject = s1.getObject();

			/* 
			 * check if the build exist in the RQM and ignore if it does not exist
			 */
			if (exeOnBuildObject.isURIResource())
			{
				String buildURL =  s1.getResource().getURI();
				try 
				{
					URI buildURI = new URI(buildURL);

					/*
					 * Resolve build to local build record
					 */
					IBuildRecordHandle brHandle = ExecutionBuildInfoUtil.resolve2LocalBuildRec(getPublicRepositoryURL(), integrationSvc, internalOslcSvc, itemSvc, buildURI);

					if (null != brHandle)
					{
						IBuildRecord buildRecord = (IBuildRecord) getSubItemFromRepository(brHandle);
						if (null != buildRecord)
						{
							// removeBuildLink false marks this as adding the build link.
							params.buildRecordItemId = buildRecord.getItemId();
							params.removeBuildLink = false;
						}
					}
					
				}
				catch (URISyntaxException e)
				{
					throw new OslcInvalidXMLException("Build Resource URI - [" + buildURL + "]does not have the right URI format");
				}
			}
		}

		
		/*
		 * Validate and save Team Area 
		 */
		ITeamAreaHandle teamAreaHandle = getTeamArea(uri, resource, model,itemSvc);
		// The team area stays unset when the request names none or getTeamArea cannot resolve it.
		if(teamAreaHandle != null){
			params.teamArea = teamAreaHandle.getItemId().getUuidValue();
		}
		
		/*
		 * JSON to set up Execution Variables.	
		 */
		List<IArtifactExecutionVariable> aevList = new ArrayList<IArtifactExecutionVariable>();
		JSONArray addedjsonArray = new JSONArray();
		JSONArray modifiedjsonArray = new JSONArray();
		JSONArray removedjsonArray = new JSONArray();
		JSONArray variablejsonArray = new JSONArray();
		// Of the arrays filled here, only the combined variable array is sent; when it is empty an
		// empty string is sent.
		processVariableJsons(uri, model, resource, aevList, addedjsonArray, modifiedjsonArray, removedjsonArray,variablejsonArray, execVarRestSvc, execVarValueRestSvc);
		params.variableJson = (variablejsonArray.size() > 0)?(variablejsonArray.toString()):"";

		
		/*
		 * Setup elements JSON for the suite elements and the script elements
		 */
		params.suiteElementsJsonString = serializeElementsJsonString(uri, model, resource, oslcService, oslcAutoService, itemSvc);
		// Both element serializers return null when the request has no element (or, for script
		// elements, not exactly one), which leaves these params fields null.
		params.scriptElementJsonString = serializeScriptElementsJsonString(uri, model, resource, oslcService, oslcAutoService, itemSvc);

		
		/*
		 * Set channel if we're able to successfully resolve the channel 
		 */
		p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "channel");
		List<Statement> channelStatements = model.listStatements(resource, p, (RDFNode) null).toList();
		List<String> channelUuids = new ArrayList<String>();
		if (channelStatements.size() > 0) {
			for (Statement s1 : channelStatements) {
				RDFNode channelObject = s1.getObject();
				// Only URI objects are read; blank-node channels are ignored. A URI that does not
				// resolve to a channel is dropped without notice, while a malformed URI fails the
				// request.
				if (channelObject.isURIResource())	{
					try {
					    ChannelHandle channelH = null;

					    /*
					     * Resolve to channel and, if successful, save the associated UUID
					     */
					    URI channelUri = new URI(channelObject.asResource().getURI());
					    IIntegrationServiceURI channelInteUri = integrationSvc.resolveHref(channelUri);
					    channelH = (ChannelHandle) integrationSvc.resolve(channelInteUri);
					    if (null != channelH)
					    {
							channelUuids.add(channelH.getItemId().getUuidValue());
					    }
					} catch (URISyntaxException e)		{
						throw new OslcInvalidXMLException("Channel not specified as valid URI");
					}
				}
			}
		} // end if
		if (!channelUuids.isEmpty()) {
			params.addChannelItemIds = channelUuids.toArray(new String[channelUuids.size()]);
		}
		
		/*
		 * Set test cell 
		 */

		p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "testCell");
		
		List<Statement> testcellStatements = model.listStatements(resource, p, (RDFNode) null).toList();
		// At most one test cell; one that cannot be resolved leaves testCellItemId unset.
		if (testcellStatements.size() > 0){
			if (testcellStatements.size() > 1){
				throw new OslcInvalidXMLException("Only one instance of property allowed: rqm_qm:testCell");
			}
			Statement s1 = testcellStatements.get(0);
			try {
				ResourceCollectionHandle tc = null;

			    /*
			     * Resolve to test cell and, if successful, save the associated UUID
			     */
				URI testCellUri = new URI(s1.getResource().getURI());
				IIntegrationServiceURI testCellInteUri = integrationSvc.resolveHref(testCellUri);
				tc = (ResourceCollectionHandle) integrationSvc.resolve(testCellInteUri);
				if (null != tc) {
					params.testCellItemId = tc.getItemId();
				}
			} catch (URISyntaxException e){
				throw new OslcInvalidXMLException("TestCell not specified as valid URI");
			}
		}
		
		/*
		 * Test Case Result List
		 * This code is only run if suiteElementsJsonString is set
		 */
		if (null != params.suiteElementsJsonString && params.suiteElementsJsonString.trim().length() > 0)
		{
			// hasTestResult links are gathered into a set, so duplicate result URIs collapse to
			// one id. Inline blank nodes are first created as new test results through the test
			// result lifecycle manager.
			p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "hasTestResult");
			List<Statement> testResultStmts = model.listStatements(resource, p, (RDFNode) null).toList();
			Set<UUID> addResultsSet = new HashSet<UUID>();
			/* For each Test Result document, 
			 * 		(1) extract link to TestResult;
			 * 		(2) resolve link
			 */
			if (testResultStmts.size() > 0)
			{
				for (Statement s1 : testResultStmts)
				{
					RDFNode testResultObject = s1.getObject();
					IOslcServiceUri testResultUri;
					if (testResultObject.isURIResource())
					{
						String testResultUriStr = s1.getResource().getURI();
						testResultUri = oslcService.createUri(testResultUriStr);
						if (testResultUri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE)
						{
							throw new OslcInvalidXMLException("invalid TestResult link " + testResultUri); //$NON-NLS-1$
						}
					}
					else 
					{
						IOslcLifecycleManager testResultLifecycleManager = oslcService.getLifecycleManager(IExecutionResult.ITEM_TYPE);
						IOslcServiceUri testResultFactoryUri = oslcService.createFactoryUri(uri.getProjectAreaHandle(), IExecutionResult.ITEM_TYPE);
						testResultUri = testResultLifecycleManager.create(testResultFactoryUri, testResultObject.asResource());
					}

					addResultsSet.add(testResultUri.getItemId());
				}

			}
			if (!addResultsSet.isEmpty()) { 
				params.addResultItemIds = addResultsSet.toArray(new UUID[addResultsSet.size()]);
			}
		}
		
		/*
		 * Collect custom attributes
		 */
		params.customAttributesJson = getCustomAttributeJSON(uri, model, resource, ItemScope.TESTSUITE_RESULT_LITERAL, attrRestSvc, customAttrPropsSet);
		
		/*
		 * Setup project area and indicate intent to create a new item
		 */
        params.projectArea = uri.getProjectAreaHandle().getItemId().getUuidValue();
        // Marks the post as a new result; update sets this to false and supplies the id and state
        // id instead.
        params.newExecutionResult = true;

        /*
		 * Post and verify ownership
		 */
		IExecutionResultGroup erg = ergRestService.postExecutionResultGroup(params);
		// The saved group's owner is the default contributor for the formal review step; without
		// an owner, the manager's default owner is used.
		IContributorHandle defaultContributor = (erg.getOwner() != null)?erg.getOwner():getDefaultOwner();
		
		enhanceProcess(uri, erg, model, resource, defaultContributor, itemSvc, serverDescSvc, approvalRestSvc, approvalSvc, contribSvc);

		// Reconcile the executed-on-build links
		p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "executedOnBuild");
		// Link reconciliation and the push to child results run after the post because they need
		// the saved group and its elements.
		reconcileLinks("com.ibm.rqm.execution.linktype.suiteexecutedonbuild", erg, resource, p, uri.getProjectAreaHandle(), false);

		// set executed on build links on subresources
		try {
		// Copies the request's executedOnBuild link to each child test result through the test
		// result lifecycle manager. A ParseException from that step is rethrown wrapped in a
		// TeamRepositoryException.
		setTestResultExecutedOnBuildProperty(uri, erg, resource, model, p);
		} catch (ParseException e) {
			throw new TeamRepositoryException(e);
		}
		
		/*
		 * Set the URI to the URI of the newly-created TSERG
		 */
		IOslcServiceUri newUri = oslcService.createResourceUri(uri.getProjectAreaHandle(), com.ibm.rqm.execution.common.IExecutionResultGroup.ITEM_TYPE, erg.getItemId()); 
		// The returned URI carries the new group's state id.
		newUri.setStateId(CommonUtils.resolveStateId(erg, itemSvc));
		
        if (PerfLog.isOslcEnabled())
        {
		    PerfLog.log_oslc(getResourceType(), "TestSuiteResultLifecycleManager.create", System.currentTimeMillis() - start);
        }
		return newUri;
	}

    @Override
    public void delete(IOslcServiceUri uriInfo)
            throws OslcLifecycleOperationException, TeamRepositoryException
    {
        // Deletion is an archive request: the group's UUID, project area and stored state id are
        // posted with archive set. getTestSuiteResult rejects archived groups, so deleting an
        // already archived result throws before any post.
        IExecutionResultGroupRestService ergRestService = ( (IExecutionResultGroupRestService) this
                .getService(IExecutionResultGroupRestService.class) );

        long tSetversionStart = System.currentTimeMillis();

        IExecutionResultGroup erg = getTestSuiteResult(uriInfo);

        // Archive the test suite result.

        IExecutionResultGroupRestService.ParamsArchiveERG params = new IExecutionResultGroupRestService.ParamsArchiveERG();

        params.archive = true;
        params.uuid_erg = erg.getItemId().getUuidValue();
        params.projectArea = uriInfo.getProjectAreaHandle().getItemId().getUuidValue();
        // The state id comes from the fetched group, not from the request URI.
        params.stateId = erg.getStateId().getUuidValue();

        ergRestService.postArchiveERG(params);

        if( PerfLog.isOslcEnabled() )
        {
        	PerfLog.log_oslc(this.getResourceType(), "TestSuiteResultLifecycleManager.delete", System.currentTimeMillis() - tSetversionStart); //$NON-NLS-1$
        }
    }

    @Override
    public UUID getCurrentStateId(IOslcServiceUri uriInfo)
            throws OslcLifecycleOperationException, TeamRepositoryException,
            IllegalArgumentException
    {
        // Only RESOURCE-type URIs name a single item, so any other type is rejected before any
        // lookup. update uses this state id when the request carries none.
        if( uriInfo.getRequestType() != IOslcServiceUri.RequestType.RESOURCE )
        {
            throw new IllegalArgumentException(
                    "Request type of provided URI must be RESOURCE"); //$NON-NLS-1$
        }

        IRepositoryItemService repositoryItemService = ( (IRepositoryItemService) this
                .getService(IRepositoryItemService.class) );

        IExecutionResultGroup suiteresult = getTestSuiteResult(uriInfo);

        UUID stateId = CommonUtils.resolveStateId(suiteresult,
                repositoryItemService);

        return stateId;
    }

    @Override
    public IOslcQuerySupport getQuerySupport() throws TeamRepositoryException
    {
        IOslcService oslcService = (IOslcService) this.getService(IOslcQmService.class);

        IContributorService contributorService = (IContributorService) this.getService(IContributorService.class);

        ILinkService linkService = (ILinkService) this.getService(ILinkService.class);

        IIntegrationService integrationService = (IIntegrationService) this.getService(IIntegrationService.class);

        IWorkflowService workflowService = (IWorkflowService) this.getService(IWorkflowService.class);

        IProcessServerService processService = (IProcessServerService) this.getService(IProcessServerService.class);

        ICustomAttributeRestService attrRestSvc = (ICustomAttributeRestService) this.getService(ICustomAttributeRestService.class);

        IRepositoryItemService itemSvc = (IRepositoryItemService) this.getService(IRepositoryItemService.class);

        // A new query support object is built on each call, over the root execution result group
        // query model and the services it needs.
        return new TestSuiteResultQuerySupport(
                BaseExecutionResultGroupQueryModel.ExecutionResultGroupQueryModel.ROOT, oslcService,
                contributorService, linkService, integrationService,
                workflowService, processService, attrRestSvc, itemSvc);
    }

	@Override
	public Resource update(IOslcServiceUri uri, Resource suiteresult)
			throws OslcLifecycleOperationException, TeamRepositoryException {

		IOslcService oslcService = (IOslcService) getService(IOslcQmService.class);
		IContributorService contribSvc = (IContributorService) getService(IContributorService.class);
		IRepositoryItemService itemSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IQueryService querySvc = (IQueryService) getService(IQueryService.class);
		IIntegrationService integrationSvc = (IIntegrationService) getService(IIntegrationService.class);
		IInternalOslcService internalOslcSvc = (IInternalOslcService) getService(IInternalOslcService.class);
		IExecutionResultGroupRestService ergRestService = (IExecutionResultGroupRestService) getService(IExecutionResultGroupRestService.class);
		IOslcService oslcAutoService = (IOslcService) getService(IOslcTestAutomationService.class);
		IExecutionResultStateService resultStateSvc = (IExecutionResultStateService) getService(IExecutionResultStateService.class);
		ICustomAttributeRestService attrRestSvc = (ICustomAttributeRestService) getService(ICustomAttributeRestService.class);
		IExecutionVariableRestService execVarRestSvc = (IExecutionVariableRestService) getService(IExecutionVariableRestService.class);
		IExecutionVariableValueRestService execVarValueRestSvc = (IExecutionVariableValueRestService) getService(IExecutionVariableValueRestService.class);
		IServerDescriptionService serverDescSvc = (IServerDescriptionService) getService(IServerDescriptionService.class);
		IApprovalRestService approvalRestSvc = (IApprovalRestService) getService(IApprovalRestService.class);
		IApprovalService approvalSvc = (IApprovalService) getService(IApprovalService.class);

		// update compares the request with a fresh read of the stored result. diffModel holds
		// statements the request adds or changes, and reverseDiffModel holds stored statements the
		// request drops. Only diff statements that the property list lets through are turned into
		// params. resourceModified records whether any real change was found, which decides
		// whether the post only advances the state.
		long start = System.currentTimeMillis();

		Model model = suiteresult.getModel();

		IOslcPropertyList propertyList = uri.getPropertyList();
		// The property list is checked against the request model before anything else is read.
		validatePropertyList(uri, propertyList, model);

		// Naming one of these in the property list only produces an info log; this method has no
		// branch that writes any of them.
		String[] readOnlyProperties = { "dcterms:created", "dcterms:creator", "dcterms:identifier",
				"dcterms:modified", "dcterms:relation", "rdf:type", "acp:accessControl", "acc:accessContext",
				"oslc:instanceShape", "oslc:serviceProvider", "oslc:shortId", "rqm_qm:orderIndex",
				"process:projectArea", "oslc_config:component", "oslc_qm:runsOnTestEnvironment",
				"oslc_qm:reportsOnTestPlan", "rqm_qm:reportsOnTestSuite", "rqm_qm:testSchedule",
				"rqm_process:hasWorkflowState", "rqm_qm:isCurrent", "rqm_qm:isLocked", "rqm_qm:eSignature",
				"rqm_qm:numberOfBlockedTestCases", "rqm_qm:numberOfDeferredTestCases", "rqm_qm:numberOfErrorTestCases", 
				"rqm_qm:numberOfFailedTestCases", "rqm_qm:numberOfIncompleteTestCases", "rqm_qm:numberOfInconclusiveTestCases",  
				"rqm_qm:numberOfInprogressTestCases", "rqm_qm:numberOfNotStartedTestCases", "rqm_qm:numberOfPartiallyBlockedTestCases",
				"rqm_qm:numberOfPassedTestCases", "rqm_qm:numberOfPausedTestCases", "rqm_qm:numberOfPermFailedTestCases", "rqm_qm:numberOfTotalTestCases",
				"rqm_process:testsuiteWorkflowState", "rqm_process:testplanWorkflowState", 
				"rqm_qm:scriptStepCountAttempted", "rqm_qm:scriptStepCountBlocked", "rqm_qm:scriptStepCountDeferred", "rqm_qm:scriptStepCountSkipped",
				"rqm_qm:scriptStepCountFailed", "rqm_qm:scriptStepCountInconclusive", "rqm_qm:scriptStepCountPassed", "rqm_qm:scriptStepCountPermFailed",
				"rqm_qm:scriptStepCount", };

		// if caller requested readonly properties then do not throw an exception but log
		// it and ignore the request
		for (int i = 0; i < readOnlyProperties.length; i++) {
			// The check uses hasProperty on the list, so an empty list logs nothing.
			if (propertyList.hasProperty(readOnlyProperties[i])) {
				getLog().info(Messages.getClientString("LifecycleManagerReadOnlyProperty", //$NON-NLS-1$
						new Object[] { readOnlyProperties[i] }));
			}
		}

		boolean resourceModified = false;

		// The stored result is read into its own model. The two difference calls below are set
		// operations on statements between that model and the request model.
		Resource currentTestSuiteResult = read(uri, true);
		Model currentTestSuiteResultModel = currentTestSuiteResult.getModel();
		// For example, a title changed from A to B puts title B in diffModel and title A in
		// reverseDiffModel; an unchanged weight appears in neither.
		Model diffModel = model.difference(currentTestSuiteResultModel);
		Model reverseDiffModel = currentTestSuiteResultModel.difference(model);

		// diffModel is given the default prefixes plus any request prefix it still lacks before
		// getCustomAttrPropsSet reads it.
		RdfUtils.setDefaultNSValues(diffModel);

		// adding prefixes of the request model that diffModel does not have yet
		for (String prefix : model.getNsPrefixMap().keySet()) {
			if (!diffModel.getNsPrefixMap().containsKey(prefix)) {
				diffModel.setNsPrefix(prefix, model.getNsPrefixMap().get(prefix));
			}
		}

		Set<String> customAttrPropsSet = getCustomAttrPropsSet(uri, diffModel);

		IExecutionResultGroupRestService.ParamsPostExecResultGroup params = new IExecutionResultGroupRestService.ParamsPostExecResultGroup();
		// The stored item supplies the id, team area, variable map and category baseline for the
		// post.
		IExecutionResultGroup suiteResultItem = getTestSuiteResult(uri);

		// Only statements about the target resource in diffModel are walked, so unchanged
		// statements never reach the branches below.
		StmtIterator stmtIter = diffModel.listStatements(suiteresult, null, (RDFNode) null);

		// Note: order is significant here, as the status
		// must be checked for consistency with the state.
		String verdict = null;
		while (stmtIter.hasNext()) {
			Statement stmt = stmtIter.next();
			Property property = stmt.getPredicate();
			String namespace = property.getNameSpace();
			String name = property.getLocalName();
			
			// Statements that checkProperty rejects are skipped without a log, unlike create.
			if (!checkProperty(diffModel, property, customAttrPropsSet)) {
				continue;
			}

			if ("http://purl.org/dc/terms/".equals(namespace)) {
				// Each branch applies only when the property list is empty or names the property,
				// so a partial update ignores diff statements outside the list.
				if ("title".equals(name) && (propertyList.isEmpty() || propertyList.hasProperty("dcterms:title"))) {
					params.name = stmt.getString();
					resourceModified = true;
				}

				else if ("contributor".equals(name) && (propertyList.isEmpty() || propertyList.hasProperty("dcterms:contributor"))) {
					IContributorHandle contributor = getContributor(stmt);
					params.ownerId = contributor.getItemId().getUuidValue();
					resourceModified = true;
				}

			} else if ("http://open-services.net/ns/qm#".equals(namespace)) {
				// status is looked up in the property list by its local name, while title and
				// weight use prefixed names. Only the first status statement is kept.
				if ("status".equals(name) && (propertyList.isEmpty() || propertyList.hasProperty(name)) && verdict == null) {
					verdict = stmt.getString();
					resourceModified = true;
				}

			} else if ("http://galbenia.net/ns/qm/rqm#".equals(namespace)) {
				if ("weight".equals(name) && (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:weight"))) {
					// Same weight rule as create: a non-numeric value throws NumberFormatException
					// and a value that fails the check throws invalid XML.
					Integer weight = Integer.valueOf(stmt.getString());
					if (Weights.isValidWeight(weight)) {
						params.weight = weight;
						resourceModified = true;
					} else if (weight != null) {
						throw new OslcInvalidXMLException(Messages.getClientString("Integration_OslcService_23", //$NON-NLS-1$
								new Object[] { "Weight" })); //$NON-NLS-1$
					}
				} else if ("isHaltOnFailure".equals(name) && (propertyList.isEmpty() || propertyList.hasProperty(name))) {
					params.isHaltOnFailure = stmt.getBoolean();
					resourceModified = true;

				} else if ("hasPassedVariable".equals(name) && (propertyList.isEmpty() || propertyList.hasProperty(name))) {
					params.isPassVariables = stmt.getBoolean();
										resourceModified = true;

				} else if ("isSequentialExecution".equals(name) && (propertyList.isEmpty() || propertyList.hasProperty(name))) { 
					params.isSerialExecution = stmt.getBoolean();
										resourceModified = true;

				} else if ("pointsAttempted".equals(name) && (propertyList.isEmpty() || propertyList.hasProperty(name))) {
					// Unlike create, zero is accepted here, so a count can be reset to 0. Negative
					// values are ignored and do not mark a change.
					if (stmt.getInt() >= 0) {
						params.pointsAttempted = stmt.getInt();
						resourceModified = true;
					}
				} else if ("pointsBlocked".equals(name) && (propertyList.isEmpty() || propertyList.hasProperty(name))) {
					if (stmt.getInt() >= 0) {
						params.pointsBlocked = stmt.getInt();
						resourceModified = true;
					}

				} else if ("pointsFailed".equals(name) && (propertyList.isEmpty() || propertyList.hasProperty(name))) {
					if (stmt.getInt() >= 0) {
						params.pointsFailed = stmt.getInt();
						resourceModified = true;
					}

				} else if ("pointsInconclusive".equals(name) && (propertyList.isEmpty() || propertyList.hasProperty(name))) {
					if (stmt.getInt() >= 0) {
						params.pointsInconclusive = stmt.getInt();
						resourceModified = true;
					}

				} else if ("pointsPassed".equals(name) && (propertyList.isEmpty() || propertyList.hasProperty(name))) {
					if (stmt.getInt() >= 0) {
						params.pointsPassed = stmt.getInt();
						resourceModified = true;
					}

				} else if ("pointsDeferred".equals(name) && (propertyList.isEmpty() || propertyList.hasProperty(name))) {
					if (stmt.getInt() >= 0) {
						params.pointsDeferred = stmt.getInt();
						resourceModified = true;
					}

				} else if ("pointsSkipped".equals(name) && (propertyList.isEmpty() || propertyList.hasProperty(name))) {
					if (stmt.getInt() >= 0) {
						params.pointsSkipped = stmt.getInt();
						resourceModified = true;
					}

				} else if ("pointsPermFailed".equals(name) && (propertyList.isEmpty() || propertyList.hasProperty(name))) {
					if (stmt.getInt() >= 0) {
						params.pointsPermFailed = stmt.getInt();
						resourceModified = true;
					}

				} else if ("startTime".equals(name) && (propertyList.isEmpty() || propertyList.hasProperty(name))) {
					String date = stmt.getString();
					// Same date rule as create: a string of digits only is milliseconds, anything
					// else is parsed.
					if (date.matches("\\d+")) { //$NON-NLS-1$ // a long
						params.startTime = Long.valueOf(date);
					} else {
						params.startTime = Util.parseDate(date).getTime();
					}
					resourceModified = true;

				} else if ("endTime".equals(name) && (propertyList.isEmpty() || propertyList.hasProperty(name))) {
					String date = stmt.getString();
					if (date.matches("\\d+")) { // a long //$NON-NLS-1$
						params.endTime = Long.valueOf(date);
					} else {
						params.endTime = Util.parseDate(date).getTime();
					}
					resourceModified = true;

				}
			}
		}

		// The verdict is checked after the loop so it can be compared with the status found there.
		// A verdict that is present but unchanged is not in diffModel and is not checked.
		if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:verdict")) {
			Property p = diffModel.createProperty("http://galbenia.net/ns/qm/rqm#", "verdict");
			List<Statement> verdictStatements = diffModel.listStatements(suiteresult, p, (RDFNode) null).toList();

			if (verdictStatements.size() > 0) {
				String verdictUri = verdictStatements.iterator().next().getResource().getURI();
				String state = OslcUtils.resolveTestResultStateId(verdictUri,
						oslcService.getResourceShapeUri(uri).getConceptResourceURI());

				if (state == null) {
					// considered invalid XML
					throw new OslcInvalidXMLException("Invalid verdict URI: " + verdictUri);
				}

				if (verdict != null && verdict.trim().length() > 0 && !verdict.equals(state)) {
					throw new OslcInvalidXMLException("The value provided for olsc_qm:TestSuiteResult#status and rqm_qm:TestSuiteResult#verdict must refer to the same status");
				}

				verdict = state;
			}
		}
		// Any state taken from status or verdict must exist in the project area, and finding one
		// marks the resource as modified.
		if (verdict != null) {
			IExecutionResultState resultState = resultStateSvc.findStateById(verdict, uri.getProjectAreaHandle());
			if (resultState == null) {
				throw new OslcInvalidXMLException("Invalid execution result state id:" + verdict);  
			}
			params.state = resultState.getId();
			resourceModified = true;
		}

		if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:category")) {
			AbstractOslcLifecycleManager<Resource>.AddRemoveDetails details = getCategoryAddRemoveDetails(suiteResultItem, suiteresult,
					uri.getProjectAreaHandle(), uri.getItemType().getName(), querySvc, integrationSvc,
					(ICategoryTypeRestService) getService(ICategoryTypeRestService.class));
			// Categories are sent as the added UUIDs joined with commas; when there are only
			// removals, an empty string is sent instead. For example, adding X while removing Y
			// sends "X".
			if (details.addUUIDs.length > 0) {
				params.categories = StringUtils.join(details.addUUIDs, ',');
			} else if (details.removeUUIDs.length > 0) {
				// remove only if we don't have any add, as to avoid calling remove twice
				params.categories = ""; // //$NON-NLS-1$
			}
			if (details.isAddedOrRemoved) {
				resourceModified = true;
			}
		}

		if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:producedByTestSuiteExecutionRecord")) {
			Property p = diffModel.createProperty("http://galbenia.net/ns/qm/rqm#", "producedByTestSuiteExecutionRecord");
			List<Statement> tserStatements = diffModel.listStatements(suiteresult, p, (RDFNode) null).toList();			

			if (tserStatements.size() > 0) {
				IOslcServiceUri tserUri;
				// Only a changed record link reaches this point. The same rule as create applies:
				// a URI must be a RESOURCE URI, and an inline record is created first.
				if (tserStatements.size() != 1) {
					throw new OslcInvalidXMLException(
							"Must be exactly one property: producedByTestSuiteExecutionRecord");
				}

				Statement stmt = tserStatements.get(0);
				RDFNode tserObject = stmt.getObject();
				if (tserObject.isURIResource()) {
					String tserUriStr = stmt.getResource().getURI();
					tserUri = oslcService.createUri(tserUriStr);
					if (tserUri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE)
						throw new OslcInvalidXMLException("invalid TestSuiteExecutionRecord link " + tserUri);
				} else {

					IOslcLifecycleManager tserLifecycleManager = oslcService
							.getLifecycleManager(ITestSuiteExecutionRecord.ITEM_TYPE);
					IOslcServiceUri tserFactoryUri = oslcService.createFactoryUri(uri.getProjectAreaHandle(),
							ITestSuiteExecutionRecord.ITEM_TYPE);

					tserUri = tserLifecycleManager.create(tserFactoryUri, tserObject.asResource());
				}

				params.testSuiteItemId = tserUri.getItemId();
				resourceModified = true;
			}

		}
		// Build handling uses the full request model for the property and two separate steps:
		// detecting a removal, then reading the new value.
		if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:executedOnBuild")) {
			Property propertyExeOnBuild = model.createProperty("http://galbenia.net/ns/qm/rqm#", "executedOnBuild");
			// deleteModel holds stored statements that the request lacks. For example, stored
			// build A and requested build B set the remove flag here, then the block below
			// resolves B and clears the flag again.
			Model deleteModel = currentTestSuiteResult.getModel().difference(model);
			if (deleteModel.listStatements(suiteresult, propertyExeOnBuild, (RDFNode) null).hasNext()) {
				params.buildRecordItemId = null; // setting it to null so that the link is removed
				params.removeBuildLink = true; // setting the flag to remove the buildLink
				resourceModified = true;
			}
			List<Statement> exeOnBuildStatements = diffModel.listStatements(suiteresult, propertyExeOnBuild, (RDFNode) null).toList();
			if (exeOnBuildStatements.size() > 0) {
				if (exeOnBuildStatements.size() > 1) {
					throw new OslcInvalidXMLException(
							"Only one instance of property allowed: rqm_qm:executedOnBuild");
				}
				Statement stmt = exeOnBuildStatements.get(0);
				RDFNode exeOnBuildObject = stmt.getObject();
				if (exeOnBuildObject.isURIResource()) {
					String buildURL = stmt.getResource().getURI();

					try {
						URI buildURI = new URI(buildURL);
						IBuildRecordHandle brHandle = ExecutionBuildInfoUtil.resolve2LocalBuildRec(getPublicRepositoryURL(), integrationSvc, internalOslcSvc, itemSvc, buildURI);

						if (brHandle != null) {
							// Only the id and name features are fetched, and only the item id is
							// put into params.
							IBuildRecord buildRecord = (IBuildRecord) itemSvc.fetchItem(brHandle, new String[] {
									BuildintegrationPackage.eINSTANCE.getBuildRecord_Id().getName(),
									BuildintegrationPackage.eINSTANCE.getBuildRecord_Name().getName()});
							params.buildRecordItemId = buildRecord.getItemId();
							params.removeBuildLink = false; // setting the flag to add the buildLink
							resourceModified = true;
						}

					} catch (URISyntaxException e) {
						throw new OslcInvalidXMLException(
								"Build Resource URI - [" + buildURL + "]does not have the right URI format");
					}
				}
			}
		}
		
		// set existing TeamArea id
		if (suiteResultItem.getProcessArea().getItemType() == ITeamArea.ITEM_TYPE) {
			params.teamArea = suiteResultItem.getProcessArea().getItemId().getUuidValue();
		}
		// or replace it if new one is specified
		if (propertyList.isEmpty() || propertyList.hasProperty( "process:teamArea")) {
			// getTeamArea reads diffModel, so an unchanged team area keeps the stored value set
			// just above.
			ITeamAreaHandle teamAreaHandle = getTeamArea(uri, suiteresult, diffModel, itemSvc);
			if (teamAreaHandle != null) {
				params.teamArea = teamAreaHandle.getItemId().getUuidValue();
				resourceModified = true;
			}
		}
		if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:variable")) {
			List<IArtifactExecutionVariable> aevList = new ArrayList<IArtifactExecutionVariable>();
			JSONArray addedjsonArray = new JSONArray();
			JSONArray modifiedjsonArray = new JSONArray();
			JSONArray removedjsonArray = new JSONArray();
			JSONArray variablejsonArray = new JSONArray();
			processVariableJsons(uri, diffModel, suiteresult, aevList, addedjsonArray,
					modifiedjsonArray, removedjsonArray, variablejsonArray, execVarRestSvc, execVarValueRestSvc);
			// A variable change found in the diff is sent in append mode. Otherwise the full
			// request model is processed again and compared with the stored variable map; this
			// catches removals, which diffModel cannot show because they exist only in
			// reverseDiffModel.
			if (variablejsonArray.size() > 0) {
				params.variableJson = variablejsonArray.toString();
				params.appendVariableMap = true;
				resourceModified = true;
			} else {
				processVariableJsons(uri, model, suiteresult, aevList, addedjsonArray, modifiedjsonArray,
						removedjsonArray, variablejsonArray, execVarRestSvc, execVarValueRestSvc);
				// variableJson is set even when nothing changed, in which case the full variable
				// set is posted without append mode.
				params.variableJson = variablejsonArray.toString();
				resourceModified = resourceModified
						|| isExecutionVariableChanged(variablejsonArray, suiteResultItem.getVariableMap());
			}
		}
		if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:testExecutionSuiteElement")) {
			// Suite elements are read from diffModel, so a null result here means no element
			// statement changed.
			String suiteElementJsonString = serializeElementsJsonString(uri, diffModel, suiteresult, oslcService,
					oslcAutoService, itemSvc);

			if (suiteElementJsonString != null) {
				params.suiteElementsJsonString = suiteElementJsonString;
				resourceModified = true;
			}
		}
		if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:testExecutionSuiteScriptElement")) {
			// Script elements are read from the full request model, so any request that carries
			// exactly one script element sets this JSON and marks the resource as modified.
			String scriptElementJsonString = serializeScriptElementsJsonString(uri, model, suiteresult, oslcService,
					oslcAutoService, itemSvc);
			if (scriptElementJsonString != null) {
				params.scriptElementJsonString = scriptElementJsonString;
				resourceModified = true;
			}
		}
		if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:channel")) {
			// Channels found in the diff are added by id; this block passes no ids for channels
			// missing from the request.
			Property p = diffModel.createProperty("http://galbenia.net/ns/qm/rqm#", "channel");
			List<Statement> channelStatements = diffModel.listStatements(suiteresult, p, (RDFNode) null).toList();
			List<String> channelUuids = new ArrayList<String>();
			if (channelStatements.size() > 0) {
				for (Statement stmt : channelStatements) {
					RDFNode channelObject = stmt.getObject();
					if (channelObject.isURIResource()) {
						try {
							ChannelHandle channelH = null;
							URI channelUri = new URI(channelObject.asResource().getURI());
							IIntegrationServiceURI channelInteUri = integrationSvc.resolveHref(channelUri);
							channelH = (ChannelHandle) integrationSvc.resolve(channelInteUri);
							if (channelH != null) {
								channelUuids.add(channelH.getItemId().getUuidValue());
							}
						} catch (URISyntaxException e) {
							throw new OslcInvalidXMLException("Channel not specified as valid URI");
						}
					}
				}
			}
			if (!channelUuids.isEmpty()) {
				params.addChannelItemIds = channelUuids.toArray(new String[channelUuids.size()]);
				resourceModified = true;
			}
		}
		// Same test cell rule as create, applied to diffModel only.
		if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:testCell")) {
			Property p = diffModel.createProperty("http://galbenia.net/ns/qm/rqm#", "testCell");
			List<Statement> testcellStatements = diffModel.listStatements(suiteresult, p, (RDFNode) null).toList();
			if (testcellStatements.size() > 0) {
				if (testcellStatements.size() > 1) {
					throw new OslcInvalidXMLException(
							"Only one instance of property allowed: rqm_qm:testCell");
				}
				Statement stmt = testcellStatements.get(0);
				try {
					ResourceCollectionHandle resouceCollHandle = null;
					URI testCellUri = new URI(stmt.getResource().getURI());
					IIntegrationServiceURI testCellInteUri = integrationSvc.resolveHref(testCellUri);
					resouceCollHandle = (ResourceCollectionHandle) integrationSvc.resolve(testCellInteUri);
					if (resouceCollHandle != null) {
						params.testCellItemId = resouceCollHandle.getItemId();
						resourceModified = true;
					}
				} catch (URISyntaxException e) {
					throw new OslcInvalidXMLException("TestCell not specified as valid URI");
				}
			}
		}

		if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:hasTestResult")) {
			// Test results are added only when suite elements changed in this request; otherwise
			// hasTestResult statements in the diff are ignored.
			if (params.suiteElementsJsonString != null && params.suiteElementsJsonString.trim().length() > 0) {
				// test results are only added when suite elements are supplied
				Property p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "hasTestResult");
				List<Statement> testResultStmts = diffModel.listStatements(suiteresult, p, (RDFNode) null).toList();
				Set<UUID> addResultsSet = new HashSet<UUID>();
				if (testResultStmts.size() > 0) {
					for (Statement stmt : testResultStmts) {
						RDFNode testResultObject = stmt.getObject();
						IOslcServiceUri testResultUri;
						if (testResultObject.isURIResource()) {
							String testResultUriStr = stmt.getResource().getURI();
							testResultUri = oslcService.createUri(testResultUriStr);
							if (testResultUri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE)
								throw new OslcInvalidXMLException("invalid TestResult link " + testResultUri);
						} else {

							IOslcLifecycleManager testResultLifecycleManager = oslcService
									.getLifecycleManager(IExecutionResult.ITEM_TYPE);

							IOslcServiceUri testResultFactoryUri = oslcService.createFactoryUri(uri.getProjectAreaHandle(),
									IExecutionResult.ITEM_TYPE);

							testResultUri = testResultLifecycleManager.create(testResultFactoryUri,
									testResultObject.asResource());
						}
						addResultsSet.add(testResultUri.getItemId());


					}
				}
				if (!addResultsSet.isEmpty()) {
					params.addResultItemIds = addResultsSet.toArray(new UUID[addResultsSet.size()]);
					resourceModified = true;
				}
			}
		}
		


		// Custom attributes considered: those named in a non-empty property list, or every known
		// one when the list is empty.
		Set<String> modifiedAttributes = null;
		if (!propertyList.isEmpty()) {
			modifiedAttributes = new HashSet<String>();
			for (String attributeKey : customAttrPropsSet) {
				if (propertyList.hasProperty(attributeKey)) {
					modifiedAttributes.add(attributeKey);
				}
			}
		} else {
			modifiedAttributes = customAttrPropsSet;
		}
		// Added or changed values come from diffModel and removed ones from reverseDiffModel; for
		// example, stored b=2 and requested b=3 put b=3 in the first array and b=2 in the second.
		// If either array is non-empty, the stored attribute set is rebuilt, both arrays are
		// applied to it, and the whole set is posted.
		if (!modifiedAttributes.isEmpty()) {

			// we are trying to remove and edit attributes; so, check if we need to really
			// update those to the server
			JSONArray addedUpdatedCustomAttributesJSONArray = getCustomAttributeJSONArray(uri, diffModel, suiteresult,
					ItemScope.TESTSUITE_RESULT_LITERAL, attrRestSvc, modifiedAttributes);
			JSONArray removedUpdatedCustomAttributesJSONArray = getCustomAttributeJSONArray(uri, reverseDiffModel,
					suiteresult, ItemScope.TESTSUITE_RESULT_LITERAL, attrRestSvc, modifiedAttributes);

			if (!addedUpdatedCustomAttributesJSONArray.isEmpty() || !removedUpdatedCustomAttributesJSONArray.isEmpty()) {

				JSONArray customAttributesJSONArray = getCustomAttributeJSONArray(uri, currentTestSuiteResultModel,
						suiteresult, ItemScope.TESTSUITE_RESULT_LITERAL, attrRestSvc, customAttrPropsSet);

				removeCustomAttributesJSONArray(customAttributesJSONArray, removedUpdatedCustomAttributesJSONArray);
				mergeCustomAttributesJSONArray(customAttributesJSONArray, addedUpdatedCustomAttributesJSONArray);

				params.customAttributesJson = customAttributesJSONArray.size() > 0 ? customAttributesJSONArray.toString() : ""; // //$NON-NLS-1$

				resourceModified = true;
			}
		}

		params.newExecutionResult = false;
		params.projectArea = uri.getProjectAreaHandle().getItemId().getUuidValue();
		// The post is keyed by the stored numeric id, with newExecutionResult false.
		params.id = suiteResultItem.getId();

		// the UUID stateID should be the same for oslc put service to success
		// set incrementStateOnly to false if resource is modified otherwise keep the
		// stateId unchanged
		if (uri.getStateId() != null) {
			// A state id given by the caller takes precedence; when there is none,
			// getCurrentStateId fetches the group again.
			params.stateId = uri.getStateId();
		} else {
			params.stateId = getCurrentStateId(uri);
		}
		// incrementStateOnly is true exactly when no branch above set resourceModified.
		params.incrementStateOnly = !resourceModified;

		suiteResultItem = ergRestService.postExecutionResultGroup(params);
		
		// Formal review processing uses diffModel and the saved item, and runs only when the list
		// is empty or names rqm_qm:formalReview.
		if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:formalReview")) {
			IContributorHandle defaultContributor = (suiteResultItem.getOwner() != null) ? suiteResultItem.getOwner() : getDefaultOwner();
		    enhanceProcess(uri, suiteResultItem, diffModel, suiteresult, defaultContributor, itemSvc, serverDescSvc, approvalRestSvc, approvalSvc, contribSvc);
		}
		if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:executedOnBuild")) {
			Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "executedOnBuild");
			// reconcileLinks receives the request resource, whose model is the full request rather
			// than the diff.
			reconcileLinks("com.ibm.rqm.execution.linktype.suiteexecutedonbuild", suiteResultItem, suiteresult, property, uri.getProjectAreaHandle(), false);
			
			// The push to child results needs rqm_qm:hasTestResult in the property list with a
			// nested rqm_qm:executedOnBuild; without that nested entry only this group's own links
			// are reconciled.
			IOslcProperty testResultProp = propertyList.getProperty("rqm_qm:hasTestResult");
			IOslcPropertyList nestedProps = testResultProp == null ? null : testResultProp.getNestedProperties();
			if(nestedProps != null) {
				IOslcProperty nestedExecutedOnProp = nestedProps.getProperty("rqm_qm:executedOnBuild");
				if(nestedExecutedOnProp != null) {
					try {
						setTestResultExecutedOnBuildProperty(uri, suiteResultItem, suiteresult, model, property);
					} catch (ParseException e) {
						throw new TeamRepositoryException(e);
					}	
				}
			}

		}
		// After the post the request URI is given the saved item's state id.
		uri.setStateId(CommonUtils.resolveStateId(suiteResultItem, itemSvc));

		if (PerfLog.isOslcEnabled()) {
			PerfLog.log_oslc(getResourceType(), "TestSuiteResultLifecycleManager.update", System.currentTimeMillis() - start); //$NON-NLS-1$
		}

		return suiteresult;
	}
  /**
   * Copies this group's executedOnBuild link, with its label, to each child test result. It reads
   * the first executedOnBuild statement of the suite model and the dcterms:title of any
   * reification of that statement. For each element whose task result is an
   * IExecutionResultHandle, it builds a small model holding rdf:type and the link, and calls the
   * test result manager's update with a property list limited to rqm_qm:executedOnBuild. Elements
   * with other task result kinds are skipped.
   */
  private void setTestResultExecutedOnBuildProperty(IOslcServiceUri uri, IExecutionResultGroup suiteResultItem,
                                                    Resource suiteResultResource,
                                                    Model suiteResultModel,
                                                    Property executedOnProperty)
    throws OslcServiceUriException, OslcLifecycleOperationException, TeamRepositoryException, ParseException
  {
    // RDF properties
    Property titleProperty = suiteResultModel.createProperty("http://purl.org/dc/terms/", "title");

    // extract the resource string of the executedOnBuild property
    RDFNode buildResource = null;
    String reificationLabel = null;
    StmtIterator stmtIter = suiteResultModel.listStatements(suiteResultResource, executedOnProperty, (RDFNode) null);
    if (stmtIter.hasNext()) {
      // HACK ... take the first one
      Statement stmt = stmtIter.next();
      buildResource = stmt.getResource();
      // A label is found only when the statement is reified in the model and the reification has a
      // dcterms:title; otherwise reificationLabel stays null.
      Resource reified = suiteResultModel.getAnyReifiedStatement(stmt);
      if (reified != null) {
        Statement linkDescription = reified.getProperty(titleProperty);
        if (linkDescription != null) {
          reificationLabel = linkDescription.getString();
        }
      }
    }

    // Get child case results
    List<ITestExecutionSuiteElement> elements = suiteResultItem.getElements();

    // We need an instance of the test case result lifecycle manager to set the property
    IOslcLifecycleManager testResultLifecycleManager = getOslcService().getLifecycleManager(IExecutionResult.ITEM_TYPE);
    // The one-property list is parsed once and shared by every child URI, so each child update is
    // limited to executedOnBuild.
    IOslcPropertyList executedOnPropertyList = OslcPropertyList.parseRequestParameter("rqm_qm:executedOnBuild");
    for (ITestExecutionSuiteElement suiteElement : elements) {
      IExecutionTaskResultHandle taskResultHandle = suiteElement.getTaskResult();
      if (taskResultHandle != null && (taskResultHandle instanceof IExecutionResultHandle)) {
        IOslcServiceUri caseResultUri = getOslcService().createResourceUri(uri.getProjectAreaHandle(),
                                                                           IExecutionResult.ITEM_TYPE,
                                                                           taskResultHandle.getItemId());
        caseResultUri.setPropertyList(executedOnPropertyList);
        Model testResultModel = RdfUtils.getDefaultModel();
        Resource testresult =
          testResultModel.createResource(caseResultUri.toString());
        Resource root = testResultModel.createResource(testResultLifecycleManager.getResourceType());
        testresult.addProperty(RDF.type, root);
        // Without a build statement the child model carries only rdf:type, and the update still
        // runs with the executedOnBuild-only property list.
        if (buildResource != null) {
          Property testResultProperty = testResultModel.createProperty("http://galbenia.net/ns/qm/rqm#",
                                                                       "executedOnBuild");
          Statement linkStatement = testResultModel.createStatement(testresult, testResultProperty, buildResource);
          testResultModel.add(linkStatement);
          addLinkLabel(linkStatement, reificationLabel, testResultModel);
        }
        // Update the relationship
        testResultLifecycleManager.update(caseResultUri, testresult);
      }
    }
  }

  /**
   * Fetches the group to get its numeric id and builds the reportable URL from it;
   * getConceptResource writes the same URL as dcterms:relation.
   */
  public URI resolveReportableResourceUri(IOslcServiceUri uri)
    throws TeamRepositoryException
  {
    return createReportableResourceUrl(uri, getTestSuiteResult(uri).getId());
  }

  /**
   * Loads the group at the URI's item id and its state id, if one is set. Throws
   * ItemNotFoundException when the fetch returns null, and ItemArchivedDeletedException for an
   * archived group unless it was cloned for a snapshot. A ClassCastException, raised when the item
   * is of another type, is wrapped in a TeamRepositoryException.
   */
  private IExecutionResultGroup getTestSuiteResult(IOslcServiceUri uri)
    throws TeamRepositoryException
  {
    // Get the handle for the test suite result
    IExecutionResultGroupHandle resultHandle =
      (IExecutionResultGroupHandle) IExecutionResultGroup.ITEM_TYPE.createItemHandle(uri.getItemId(),
                                                                                     uri.getStateId());
    IExecutionResultGroup erg = null;
    try {
      erg = (IExecutionResultGroup) getItemFromRepository(resultHandle);
    } catch (ClassCastException cce) {
      throw new TeamRepositoryException(cce);
    }
    if (erg == null) {
      throw new ItemNotFoundException("TestSuiteResult not found with id " + uri.getItemId());
    } else if (erg.isArchived() && !erg.isClonedForSnapshot()) {
      throw new ItemArchivedDeletedException("TestSuiteResult is archived and cannot be retrieved from this request type.");
    }
    return erg;
  }

  /**
   * Gives setTestResultExecutedOnBuildProperty access to the QM OSLC service.
   */
  protected IOslcService getOslcService()
  {
    return (IOslcService) getService(IOslcQmService.class);
  }

  /**
   * Returns false when either list is non-empty and names none of the thirteen count properties; a
   * null or empty list never excludes them. For example, propList [dcterms:title] gives false,
   * while [dcterms:title, rqm_qm:numberOfPassedTestCases] with no select gives true.
   */
  private boolean isSelectedNumberOfTestCases(IOslcPropertyList propertyList, IOslcPropertyList select)
  {
    if ((propertyList != null) && !propertyList.isEmpty() &&
        !propertyList.hasProperty("rqm_qm:numberOfBlockedTestCases") &&
        !propertyList.hasProperty("rqm_qm:numberOfDeferredTestCases") &&
        !propertyList.hasProperty("rqm_qm:numberOfErrorTestCases") &&
        !propertyList.hasProperty("rqm_qm:numberOfFailedTestCases") &&
        !propertyList.hasProperty("rqm_qm:numberOfIncompleteTestCases") &&
        !propertyList.hasProperty("rqm_qm:numberOfInconclusiveTestCases") &&
        !propertyList.hasProperty("rqm_qm:numberOfInprogressTestCases") &&
        !propertyList.hasProperty("rqm_qm:numberOfNotStartedTestCases") &&
        !propertyList.hasProperty("rqm_qm:numberOfPartiallyBlockedTestCases") &&
        !propertyList.hasProperty("rqm_qm:numberOfPassedTestCases") &&
        !propertyList.hasProperty("rqm_qm:numberOfPausedTestCases") &&
        !propertyList.hasProperty("rqm_qm:numberOfPermFailedTestCases") &&
        !propertyList.hasProperty("rqm_qm:numberOfTotalTestCases"))
      return false;
    if ((select != null) && !select.isEmpty() &&
        !select.hasProperty("rqm_qm:numberOfBlockedTestCases") &&
        !select.hasProperty("rqm_qm:numberOfDeferredTestCases") &&
        !select.hasProperty("rqm_qm:numberOfErrorTestCases") &&
        !select.hasProperty("rqm_qm:numberOfFailedTestCases") &&
        !select.hasProperty("rqm_qm:numberOfIncompleteTestCases") &&
        !select.hasProperty("rqm_qm:numberOfInconclusiveTestCases") &&
        !select.hasProperty("rqm_qm:numberOfInprogressTestCases") &&
        !select.hasProperty("rqm_qm:numberOfNotStartedTestCases") &&
        !select.hasProperty("rqm_qm:numberOfPartiallyBlockedTestCases") &&
        !select.hasProperty("rqm_qm:numberOfPassedTestCases") &&
        !select.hasProperty("rqm_qm:numberOfPausedTestCases") &&
        !select.hasProperty("rqm_qm:numberOfPermFailedTestCases") &&
        !select.hasProperty("rqm_qm:numberOfTotalTestCases"))
      return false;
    return true;
  }

  /**
   * Decides which statements create reads. Namespaces are matched exactly, and every rdf property
   * is accepted. In the custom attribute namespace, a name already in customAttrPropsSet is
   * accepted. On create, an unknown name that isSupportedProperty does not list is also accepted
   * and added to that set, which changes the set the caller later passes to
   * getCustomAttributeJSON.
   */
  private boolean isValidProperty(Property p, boolean isCreate, Set<String> customAttrPropsSet,
                                  String customAttributeNSPrefix, String customAttributeNS)
  {
    boolean validProperty = false;
    String namespace = p.getNameSpace();
    String name = p.getLocalName();
    if ("http://purl.org/dc/terms/".equals(namespace)) {
      if ("title".equals(name) || "contributor".equals(name)) {
        validProperty = true;
      }
    } else if ("http://open-services.net/ns/qm#".equals(namespace)) {
      if ("status".equals(name)) {
        validProperty = true;
      }
    } else if ("http://galbenia.net/ns/qm/rqm#".equals(namespace)) {
      if ("verdict".equals(name) ||
          "category".equals(name) ||
          "runsOnDeployment".equals(name) ||
          "weight".equals(name) ||
          "producedByTestSuiteExecutionRecord".equals(name) ||
          "formalReview".equals(name) ||
          "executedOnBuild".equals(name) ||
          "channel".equals(name) ||
          "hasTestResult".equals(name) ||
          "isHaltOnFailure".equals(name) ||
          "hasPassedVariable".equals(name) ||
          "pointsAttempted".equals(name) ||
          "pointsBlocked".equals(name) ||
          "pointsFailed".equals(name) ||
          "pointsInconclusive".equals(name) ||
          "pointsPassed".equals(name) ||
          "pointsDeferred".equals(name) ||
          "pointsSkipped".equals(name) ||
          "pointsPermFailed".equals(name) ||
          "isSequentialExecution".equals(name) ||
          "testCell".equals(name) ||
          "variable".equals(name) ||
          "startTime".equals(name) ||
          "endTime".equals(name) ||
          "testExecutionSuiteElement".equals(name) ||
          "testExecutionSuiteScriptElement".equals(name)) {
        validProperty = true;
      }
    } else if ("http://galbenia.net/ns/process#".equals(namespace)) {
      // General properties
      if ("projectArea".equals(name) ||
          "teamArea".equals(name)) {
        validProperty = true;
      }
    } else if ("http://www.w3.org/1999/02/22-rdf-syntax-ns#".equals(namespace)) {
      validProperty = true;
    } else if (customAttributeNS.equals(namespace)) {
      // accept known custom attributes; on create, register ones that are not system properties
      StringBuilder fullPropName = new StringBuilder(customAttributeNSPrefix);
      // The key is the prefix and local name joined by a colon, the same form as the entries in
      // customAttrPropsSet.
      fullPropName.append(":");
      fullPropName.append(name);
      if (customAttrPropsSet.contains(fullPropName.toString())) {
        validProperty = true;
      } else if (isCreate) {
        if (!isSupportedProperty(fullPropName.toString())) {
          customAttrPropsSet.add(fullPropName.toString());
          validProperty = true;
        }
      }
    }
    return validProperty;
  }

	/**
	 * Builds by hand the JSON array of suite elements for the REST post, from the
	 * rqm_qm:testExecutionSuiteElement objects of the given resource. Each element gives an object
	 * with up to four fields in a fixed order: index, adapterId, workItemid or workItemExternalId,
	 * and testScriptId. Parts that are missing or cannot be fetched are left out, and an element
	 * with none of them still gives {}. Returns null when there is no element statement. Inline
	 * adapter, execution record and script nodes are created through their lifecycle managers
	 * before they are referenced.
	 */
	private String serializeElementsJsonString(IOslcServiceUri uri,
			Model model, Resource suiteExecRes, IOslcService oslcService,
			IOslcService oslcAutoService, IRepositoryItemService itemSvc)
			throws TeamRepositoryException {
		StringBuilder jsonBuffer = new StringBuilder();
		jsonBuffer.append("[");
		// rqm_qm:testExecutionSuiteElement
		Property testExecutionSuiteElement = model.createProperty("http://galbenia.net/ns/qm/rqm#",
				"testExecutionSuiteElement");

		List<Statement> listStmts = model.listStatements(suiteExecRes,
				testExecutionSuiteElement, (RDFNode) null).toList();
		if(listStmts.size() > 0)
		{
			for (Statement suiteElementStmt:listStmts)
			{
				RDFNode suiteElementObject = suiteElementStmt.getObject();
				Resource suiteElement = suiteElementObject.asResource();
				// Serialize each element separately
				StringBuilder internalBuf = new StringBuilder();
				internalBuf.append("{");
				
				// rqm_qm:orderIndex
				Property orderIndex = model.createProperty("http://galbenia.net/ns/qm/rqm#",
						"orderIndex");
				List<Statement> orderIndexStmts = model.listStatements(
						suiteElement, orderIndex, (RDFNode) null).toList();
				if (orderIndexStmts.size() > 0)
				{
					if (orderIndexStmts.size()>1)
					{
						throw new OslcInvalidXMLException("Only one instance of " +
								"property allowed: rqm_qm:orderIndex in rqm_qm:testExecutionSuiteElement");
					}
					
					Statement orderIndexStmt = orderIndexStmts.get(0);
					int orderIndexValue = orderIndexStmt.getInt();
					// A negative orderIndex is left out, so the element then has no index;
					// orderIndex 2 writes "index":2.
					if (orderIndexValue >= 0)
					{
						// Format is "index" : 0
						String indexProperties = new StringBuilder()
								.append('"').append("index").append('"')
								.append(":").append(orderIndexValue)
								.toString();
						
						// The index is always the first field written, so it never needs a leading
						// comma.
						internalBuf.append(indexProperties);
					}
				}
				
				// rqm_qm:executedOnAdapter
				Property executedOnAdapter = model.createProperty("http://galbenia.net/ns/qm/rqm#",
						"executedOnAdapter");
				List<Statement> adapterStmts = model.listStatements(
						suiteElement, executedOnAdapter, (RDFNode) null).toList();
				if (adapterStmts.size() > 0)
				{
					if (adapterStmts.size()>1)
					{
						throw new OslcInvalidXMLException("Only one instance of " +
								"property allowed: rqm_qm:executedOnAdapter in rqm_qm:testExecutionSuiteElement");
					}
					
					Statement adapterStmt = adapterStmts.get(0);
					RDFNode adapterObject = adapterStmt.getObject();
					IOslcServiceUri automationAdapterUri = null;
					if (adapterObject.isURIResource())
					{
						automationAdapterUri = oslcAutoService.createUri(adapterStmt.getResource().getURI());
					}
					else
					{
						// Inline adapter resource: create it through its lifecycle manager
						IOslcLifecycleManager mgr = oslcAutoService.getLifecycleManager(IToolAdapter.ITEM_TYPE);
						IOslcServiceUri createUri = oslcAutoService.createFactoryUri(uri.getProjectAreaHandle(), 
								IToolAdapter.ITEM_TYPE);	
						automationAdapterUri = mgr.create(createUri,
								adapterObject.asResource());
					}
					
					// Whether given by URI or created inline, the adapter URI must be a RESOURCE
					// URI of the tool adapter type with an item id; otherwise the request fails.
					if ((automationAdapterUri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE)
							|| (automationAdapterUri.getItemType() != IToolAdapter.ITEM_TYPE)
							|| (automationAdapterUri.getItemId() == null))
					{
						throw new OslcInvalidXMLException("invalid AutomationAdapter link "
								+ automationAdapterUri);
					}
					IToolAdapterHandle automationAdapterH = (IToolAdapterHandle)
							IToolAdapter.ITEM_TYPE.createItemHandle(automationAdapterUri.getItemId(),
									automationAdapterUri.getStateId());	
					IToolAdapter automationAdapter = (IToolAdapter) RepositoryUtils.fetchItem(itemSvc,
							automationAdapterH );
					// An adapter that cannot be fetched is left out of the element without an
					// error.
					if (automationAdapter != null)
					{
						// The comma is written before the field, and only when an earlier field
						// was already written. Keep this in mind before reordering the fields.
						if (internalBuf.length() > 1)
						{
							internalBuf.append(",");
						}
						// Format is "adapterId" : 2
						String adapterIdProperties = new StringBuilder()
									.append('"').append("adapterId").append('"')
									.append(":").append(automationAdapter.getId())
					                .toString();
						
						internalBuf.append(adapterIdProperties);
					}
				}

				// oslc_qm:producedByTestExecutionRecord
				Property executionRecord = model.createProperty("http://open-services.net/ns/qm#", 
						"producedByTestExecutionRecord");
				List<Statement> executionRecordStmts = model.listStatements(
						suiteElement, executionRecord, (RDFNode) null).toList();		
				if (executionRecordStmts.size() > 0)
				{
					if (executionRecordStmts.size()>1)
					{
						throw new OslcInvalidXMLException("Only one instance of " +
								"property allowed: oslc_qm:producedByTestExecutionRecord in rqm_qm:testExecutionSuiteElement");
					}
					
					Statement executionRecordStmt = executionRecordStmts.get(0);
					RDFNode executionRecordObject = executionRecordStmt.getObject();
					IOslcServiceUri createExecutionRecordUri = null;
					if (executionRecordObject.isURIResource())
					{
						createExecutionRecordUri = oslcService.createUri(executionRecordStmt.getResource().getURI());
					}
					else
					{
						// Inline execution record resource: create it through its lifecycle manager
						IOslcLifecycleManager mgr = oslcService.getLifecycleManager(ITestcaseExecutionRecord.ITEM_TYPE);
						IOslcServiceUri createUri = oslcService.createFactoryUri(uri.getProjectAreaHandle(), 
								ITestcaseExecutionRecord.ITEM_TYPE);							
						createExecutionRecordUri = mgr.create(
								createUri, executionRecordObject.asResource());
					}

					if ((createExecutionRecordUri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE)
							|| (createExecutionRecordUri.getItemType() != ITestcaseExecutionRecord.ITEM_TYPE)
							|| (createExecutionRecordUri.getItemId() == null))
					{
						throw new OslcInvalidXMLException("invalid TestExecutionRecord link "
								+ createExecutionRecordUri);
					}
					ITestcaseExecutionRecordHandle tcerH = (ITestcaseExecutionRecordHandle)
							ITestcaseExecutionRecord.ITEM_TYPE.createItemHandle(createExecutionRecordUri.getItemId(),
									createExecutionRecordUri.getStateId());	
					ITestcaseExecutionRecord tcer = (ITestcaseExecutionRecord) RepositoryUtils.fetchItem(itemSvc, 
							tcerH );
					if (tcer != null)
					{
						// Records with a negative id are referenced by external id instead. Id 3
						// writes "workItemid":"3", while a record with id -1 writes
						// "workItemExternalId" with its external id; both values are written as
						// JSON strings.
						boolean isIdNegative = (tcer.getId() < 0);
						if (internalBuf.length() > 1)
						{
							internalBuf.append(",");
						}
						// Format is "workItemid" : "3"
						// OR "workItemExternalId" : "tcer externalId"
						String workItemId = "workItemid";
						if (isIdNegative)
						{
							workItemId = "workItemExternalId";	
						}
						String workItemProperties = new StringBuilder()
									.append('"').append(workItemId).append('"')
									.append(":")
									.append('"')
									.append(isIdNegative ? tcer.getExternalId() : tcer.getId())
									.append('"')
					                .toString();
						
						internalBuf.append(workItemProperties);
					}
				}
				
				// oslc_qm:executesTestScript
				Property testScript = model.createProperty("http://open-services.net/ns/qm#",
						"executesTestScript");
				List<Statement> testScriptStmts = model.listStatements(
						suiteElement, testScript, (RDFNode) null).toList();
				if (testScriptStmts.size() > 0)
				{
					if (testScriptStmts.size()>1)
					{
						throw new OslcInvalidXMLException("Only one instance of " +
								"property allowed: oslc_qm:executesTestScript in rqm_qm:testExecutionSuiteElement");
					}
					
					Statement testScriptStmt = testScriptStmts.get(0);
					RDFNode testScriptObject = testScriptStmt.getObject();
					IOslcServiceUri testScriptUri = null;
					if (testScriptObject.isURIResource())
					{
						testScriptUri = oslcService.createUri(testScriptStmt.getResource().getURI());
					}
					else
					{
						// Inline script resource: create it through its lifecycle manager
						IOslcLifecycleManager mgr = oslcService.getLifecycleManager(IVersionedExecutionScript.ITEM_TYPE);
						IOslcServiceUri createUri = oslcService.createFactoryUri(uri.getProjectAreaHandle(), 
								IVersionedExecutionScript.ITEM_TYPE);	
						testScriptUri = mgr.create(createUri,
								testScriptObject.asResource());
					}
					
					if ((testScriptUri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE)
							|| (testScriptUri.getItemType() != IVersionedExecutionScript.ITEM_TYPE)
							|| (testScriptUri.getItemId() == null))
					{
						throw new OslcInvalidXMLException("invalid TestScript link "
								+ testScriptUri);
					}
					IVersionedExecutionScriptHandle scriptH = (IVersionedExecutionScriptHandle)
							IVersionedExecutionScript.ITEM_TYPE.createItemHandle(testScriptUri.getItemId(),
									testScriptUri.getStateId());	
					IVersionedExecutionScript script = (IVersionedExecutionScript)
							RepositoryUtils.fetchItem(itemSvc, scriptH);
					if (script != null)
					{
						if (internalBuf.length() > 1)
						{
							internalBuf.append(",");
						}
						// Format is "testScriptId" : "uuid"
						String testScriptProperties = new StringBuilder()
									.append('"').append("testScriptId").append('"')
									.append(":").append('"').append(script.getItemId().getUuidValue()).append('"')
					                .toString();
						
						// The script is identified by the versioned script's UUID, while the
						// adapter and the record use their numeric ids.
						internalBuf.append(testScriptProperties);
					}
				}
				
				internalBuf.append("}");
				// add each element into the array
				jsonBuffer.append(internalBuf.toString());
				// Every element is followed by a comma and the last one is removed after the loop,
				// so elements {"index":0} and {"index":1} give [{"index":0},{"index":1}].
				jsonBuffer.append(",");
			}
			// delete last comma
			jsonBuffer.deleteCharAt(jsonBuffer.length() - 1);
			jsonBuffer.append("]");
			return jsonBuffer.toString();		
		}
		else
		{
			return null;
		}
	}

	/**
	 * Builds the script element JSON with the repository JSON types instead of by hand. Only
	 * exactly one rqm_qm:testExecutionSuiteScriptElement statement is handled; zero or several
	 * return null, which leaves the params field unset. Only URI-valued adapters and scripts are
	 * read, and blank-node ones are skipped rather than created. The result is a one-element array
	 * holding adapterId and testScriptId where present, or an empty object when neither is
	 * present.
	 */
	private String serializeScriptElementsJsonString(IOslcServiceUri uri,
			Model model, Resource suiteExecRes, IOslcService oslcService,
			IOslcService oslcAutoService, IRepositoryItemService itemSvc)
			throws TeamRepositoryException {
		JSONArray array = new JSONArray();
		JSONObject description = new JSONObject();
		// rqm_qm:testExecutionSuiteScriptElement
		Property testExecutionSuiteScriptElement = model.createProperty(
				"http://galbenia.net/ns/qm/rqm#", "testExecutionSuiteScriptElement");

		List<Statement> listStmts = model.listStatements(suiteExecRes,
				testExecutionSuiteScriptElement, (RDFNode) null).toList();
		if (listStmts.size() == 1) {

			Statement suiteElementStmt = listStmts.get(0);

			RDFNode suiteElementObject = suiteElementStmt.getObject();
			Resource suiteElement = suiteElementObject.asResource();

			// rqm_qm:executedOnAdapter
			Property executedOnAdapter = model.createProperty("http://galbenia.net/ns/qm/rqm#",
					"executedOnAdapter");
			List<Statement> adapterStmts = model.listStatements(suiteElement,
					executedOnAdapter, (RDFNode) null).toList();
			if (adapterStmts.size() > 0) {
				if (adapterStmts.size() > 1) {
					throw new OslcInvalidXMLException(Messages.getClientString(
							"LifecycleManagerOnePropertyAllowed", new Object[] { "rqm_qm:executedOnAdapter" })); //$NON-NLS-1$ //$NON-NLS-2$
				}

				Statement adapterStmt = adapterStmts.get(0);
				RDFNode adapterObject = adapterStmt.getObject();
				IOslcServiceUri automationAdapterUri = null;
				if (adapterObject.isURIResource()) {
					automationAdapterUri = oslcAutoService
							.createUri(adapterStmt.getResource().getURI());

					// The URI is checked inside the URI branch, since this method has no
					// blank-node branch.
					if ((automationAdapterUri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE)
							|| (automationAdapterUri.getItemType() != IToolAdapter.ITEM_TYPE)
							|| (automationAdapterUri.getItemId() == null)) {
						throw new OslcInvalidXMLException(
								"LifecycleManagerInvalidAutomationAdapterURL"
										+ automationAdapterUri); 
					}
					IToolAdapterHandle automationAdapterH = (IToolAdapterHandle) IToolAdapter.ITEM_TYPE
							.createItemHandle(
									automationAdapterUri.getItemId(),
									automationAdapterUri.getStateId());
					IToolAdapter automationAdapter = (IToolAdapter) RepositoryUtils
							.fetchItem(itemSvc, automationAdapterH);
					description.put("adapterId", automationAdapter.getId());
				}
			}

			// oslc_qm:executesTestScript
			Property testScript = model.createProperty("http://open-services.net/ns/qm#",
					"executesTestScript");
			List<Statement> testScriptStmts = model.listStatements(
					suiteElement, testScript, (RDFNode) null).toList();
			if (testScriptStmts.size() > 0) {
				if (testScriptStmts.size() > 1) {
					throw new OslcInvalidXMLException(Messages.getClientString(
							"LifecycleManagerOnePropertyAllowed", new Object[] { "oslc_qm:executesTestScript" })); //$NON-NLS-1$ //$NON-NLS-2$
				}

				Statement testScriptStmt = testScriptStmts.get(0);
				RDFNode testScriptObject = testScriptStmt.getObject();
				IOslcServiceUri testScriptUri = null;
				if (testScriptObject.isURIResource()) {
					testScriptUri = oslcService.createUri(testScriptStmt
							.getResource().getURI());

					if ((testScriptUri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE)
							|| (testScriptUri.getItemType() != IVersionedExecutionScript.ITEM_TYPE)
							|| (testScriptUri.getItemId() == null)) {
						throw new OslcInvalidXMLException(
								Messages.getClientString("LifecycleManagerInvalidScriptURL", new Object[] { testScriptUri })); //$NON-NLS-1$
					}
					IVersionedExecutionScriptHandle scriptH = (IVersionedExecutionScriptHandle) IVersionedExecutionScript.ITEM_TYPE
							.createItemHandle(testScriptUri.getItemId(),
									testScriptUri.getStateId());
					IVersionedExecutionScript script = (IVersionedExecutionScript) RepositoryUtils
							.fetchItem(itemSvc, scriptH);
					description.put("testScriptId", script.getItemId()
							.getUuidValue());
				}
			}

			// The single description object is wrapped in an array, the same array form that
			// serializeElementsJsonString produces.
			array.add(description);
			return array.toString();
		} else {
			return null;
		}
	}
}
